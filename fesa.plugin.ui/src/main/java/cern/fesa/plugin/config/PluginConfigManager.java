package cern.fesa.plugin.config;

/**
 * Plugin Config Manager
 */
public class PluginConfigManager {

  /**
   * Both flags start as false, so the Insert Fields and Expose actions stay disabled until a
   * setter is called.
   */
  private boolean enableInsertFieldAction;
  private boolean enableExposeFieldAction;
  
  /**
   * Gets the value of the flag enabling element exposing Action Handler.
   * @return enableExposeFieldAction True if element exposing Action Handler is enabled.
   */
  public boolean isEnableExposeFieldAction() {
    return enableExposeFieldAction;
  }

  /**
   * Sets the value of the flag enabling element exposing Action Handler.
   * @param enableExposeFieldAction True if the Expose Action Handler is enabled.
   */
  public void setEnableExposeFieldAction(boolean enableExposeFieldAction) {
    this.enableExposeFieldAction = enableExposeFieldAction;
  }

  /**
   * Gets the value of the flag enabling Insert Fields Action Handler
   * @return enableInsertFieldAction True if Insert Fields Action Handler is enabled.
   */
  public boolean isEnableInsertFieldAction() {
    return enableInsertFieldAction;
  }

  /**
   * Sets the value of the flag enabling Insert Fields Action Handler.
   * @param enableInsertFieldAction True if Insert Fields Action Handler is enabled.
   */
  public void setEnableInsertFieldAction(boolean enableInsertFieldAction) {
    this.enableInsertFieldAction = enableInsertFieldAction;
  }
}
