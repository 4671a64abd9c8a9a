package cern.fesa.utils.service;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Registry of the FESA services. The bindings come from every {@code fesa-services.properties} file
 * on the class path: {@code interface=implementation} binds a service type to its implementation,
 * {@code Implementation.property=value} (a lower-case last segment) is applied through the matching static or instance setter.
 * There is one shared instance per implementation class; setters whose parameter type is a
 * registered service are filled with that service, then {@link InitializingBean#afterPropertiesSet()}
 * is called.
 */
public final class ServiceLocator {

  private static final Logger LOGGER = LoggerFactory.getLogger(ServiceLocator.class);

  /** The name of the configuration files */
  public static final String CONFIGURATION = "fesa-services.properties";

  private static final Map<String, String> BINDINGS = new HashMap<String, String>();
  private static final Map<String, Map<String, String>> PROPERTIES =
      new HashMap<String, Map<String, String>>();
  private static final Map<Class<?>, Object> INSTANCES = new HashMap<Class<?>, Object>();

  static {
    loadConfiguration();
  }

  private ServiceLocator() {
  }

  /**
   * Returns the shared instance bound to the given service type.
   * @param type the service type
   * @return the service, or null when no implementation is bound to the type
   */
  @SuppressWarnings("unchecked")
  public static synchronized <T> T getService(Class<T> type) {
    String implementation = BINDINGS.get(type.getName());
    if (implementation == null) {
      LOGGER.error("No service registered for {}", type.getName());
      return null;
    }
    try {
      Class<?> implClass = Class.forName(implementation, true, type.getClassLoader());
      Object service = INSTANCES.get(implClass);
      if (service == null) {
        service = implClass.getDeclaredConstructor().newInstance();
        // Registered before the setters are filled, so that services may refer to each other.
        INSTANCES.put(implClass, service);
        configure(implClass, service);
      }
      return (T) service;
    } catch (Exception e) {
      LOGGER.error("Could not create the service " + implementation + " for " + type.getName(), e);
      return null;
    }
  }

  private static void configure(Class<?> implClass, Object service) throws Exception {
    Map<String, String> properties = PROPERTIES.get(implClass.getName());
    for (Method method : implClass.getMethods()) {
      if (!method.getName().startsWith("set") || method.getParameterTypes().length != 1) {
        continue;
      }
      Class<?> parameter = method.getParameterTypes()[0];
      String property = Character.toLowerCase(method.getName().charAt(3)) + method.getName().substring(4);
      Object target = Modifier.isStatic(method.getModifiers()) ? null : service;
      if (properties != null && properties.containsKey(property)) {
        method.invoke(target, convert(properties.get(property), parameter));
      } else if (BINDINGS.containsKey(parameter.getName())) {
        method.invoke(target, getService(parameter));
      }
    }
    if (service instanceof InitializingBean) {
      ((InitializingBean) service).afterPropertiesSet();
    }
  }

  private static Object convert(String value, Class<?> type) {
    if (type == boolean.class || type == Boolean.class) {
      return Boolean.valueOf(value);
    } else if (type == int.class || type == Integer.class) {
      return Integer.valueOf(value);
    }
    return value;
  }

  private static void loadConfiguration() {
    try {
      Enumeration<URL> files = ServiceLocator.class.getClassLoader().getResources(CONFIGURATION);
      while (files.hasMoreElements()) {
        URL file = files.nextElement();
        Properties entries = new Properties();
        try (InputStream in = file.openStream()) {
          entries.load(in);
        }
        for (String key : entries.stringPropertyNames()) {
          String value = entries.getProperty(key).trim();
          int dot = key.lastIndexOf('.');
          if (Character.isUpperCase(key.charAt(dot + 1))) {
            BINDINGS.put(key, value);
          } else {
            PROPERTIES.computeIfAbsent(key.substring(0, dot), k -> new HashMap<String, String>())
                .put(key.substring(dot + 1), value);
          }
        }
      }
    } catch (IOException e) {
      LOGGER.error("Could not read the service configuration " + CONFIGURATION, e);
    }
  }
}
