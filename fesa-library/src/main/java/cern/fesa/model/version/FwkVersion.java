package cern.fesa.model.version;

import java.util.HashSet;
import java.util.Set;

/**
 * A FESA framework version as the library supports it: the version and the CPUs it is built for.
 */
public class FwkVersion {

  private final Version version;
  private final Set<String> cpus;

  /**
   * @param version the framework version
   * @param cpus the CPUs the framework is built for
   */
  public FwkVersion(Version version, Set<String> cpus) {
    this.version = version;
    this.cpus = new HashSet<String>(cpus);
  }

  public Version getVersion() {
    return version;
  }

  /**
   * @param cpu a CPU name, e.g. x86_64
   * @return true if the framework is built for that CPU
   */
  public boolean isCpuCompatible(String cpu) {
    return cpus.contains(cpu);
  }

  @Override
  public String toString() {
    return version + " " + cpus;
  }
}
