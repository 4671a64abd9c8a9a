package cern.fesa.control.resource;

import cern.fesa.model.entity.header.DesignClassHeader;

import java.io.File;

/**
 * Finds the files of released FESA classes. A class released in a version for a CPU lives in
 * {@value #RELEASED_CLASSES}/&lt;Class&gt;/&lt;version&gt;/&lt;cpu&gt;/, with its headers in include/ and its
 * libraries in lib/.
 */
public final class ClassProjectLocator {

  /** The folder of the released classes */
  public static final String RELEASED_CLASSES = "/common/export/fesa/classes";

  private ClassProjectLocator() {
  }

  /**
   * @param releasedClass the name and version of a released class
   * @param cpu a CPU
   * @return the folder of that release for that CPU (it need not exist)
   */
  public static File getReleasedClassPath(DesignClassHeader releasedClass, String cpu) {
    return new File(RELEASED_CLASSES + File.separator + releasedClass.getName() + File.separator
        + releasedClass.getVersion() + File.separator + cpu);
  }

  /**
   * @param composedHeader a class the project's class is composed of
   * @param cpu the CPU built for
   * @param className the class a relative include path (../&lt;className&gt;/...) of the build names
   * @return the include folder of the released composed class for the CPU (it need not exist),
   *         null when the include path names another class
   */
  public static File getReleasedClassIncludePath(DesignClassHeader composedHeader, String cpu, String className) {
    if (!composedHeader.getName().equals(className)) {
      return null;
    }
    return new File(getReleasedClassPath(composedHeader, cpu), "include");
  }
}
