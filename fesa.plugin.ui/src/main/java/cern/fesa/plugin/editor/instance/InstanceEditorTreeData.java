package cern.fesa.plugin.editor.instance;

/**
 * An item of the tree of the instance editor's GUI page: the model object it shows, its label and its kind.
 */
public class InstanceEditorTreeData {

  private final Object object;
  private final String text;
  private final InstanceEditorTreeDataType type;

  /**
   * @param object the model object (the unit, a class, a device or event, or a collection of these)
   * @param text the label
   * @param type the kind of item, telling what the object is
   */
  public InstanceEditorTreeData(Object object, String text, InstanceEditorTreeDataType type) {
    this.object = object;
    this.text = text;
    this.type = type;
  }

  public Object getObject() {
    return object;
  }

  public String getText() {
    return text;
  }

  public InstanceEditorTreeDataType getType() {
    return type;
  }
}
