// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.make.core;

/**
 * Entry point of the make support: gives the make target manager.
 */
public final class MakeCorePlugin {

  private static final MakeCorePlugin DEFAULT = new MakeCorePlugin();

  private final IMakeTargetManager targetManager = new MakeTargetManager();

  private MakeCorePlugin() {
  }

  /**
   * @return the shared instance
   */
  public static MakeCorePlugin getDefault() {
    return DEFAULT;
  }

  /**
   * @return the make target manager
   */
  public IMakeTargetManager getTargetManager() {
    return targetManager;
  }
}
