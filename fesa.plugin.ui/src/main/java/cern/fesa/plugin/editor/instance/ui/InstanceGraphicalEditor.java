package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.control.creation.FesaProjectUtils;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.instance.DeviceInstance;
import cern.fesa.model.instance.mutable.MutableInstantiationUnit;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.plugin.editor.instance.InstanceEditorContentProvider;
import cern.fesa.plugin.editor.instance.InstanceEditorLabelProvider;
import cern.fesa.plugin.editor.instance.InstanceEditorTreeData;
import cern.fesa.plugin.editor.instance.InstanceEditorTreeDataType;
import cern.fesa.plugin.editor.instance.InstanceEditorUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.EditorPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The GUI page of the instance editor: the tree of the instantiation unit (classes, events, global device,
 * devices) with the timing domain of the selected device beside the form of the unit's information and thread
 * priorities. The edits change the unit's DOM; the multi-page editor writes it to the source page.
 */
public class InstanceGraphicalEditor extends EditorPart {

  private static final Logger LOGGER = LoggerFactory.getLogger(InstanceGraphicalEditor.class);

  private static final String INSTANCE_SCHEMA = "instantiation/instantiation.xsd";

  private MutableInstantiationUnit instance;
  private boolean dirty;
  private FormToolkit toolkit;
  private TreeViewer tree;
  private Composite devicePanel;
  private Composite formPanel;
  private InstantiationUnitForm form;
  private String[] timingDomains;

  @Override
  public void init(IEditorSite site, IEditorInput input) throws PartInitException {
    setSite(site);
    setInput(input);
    try {
      instance = new MutableInstantiationUnit(
          XmlUtils.buildDocument(((IFileEditorInput) input).getFile().getLocation().toFile()));
    } catch (SAXException | IOException | ParserConfigurationException e) {
      throw new PartInitException("Could not read the instance file " + input.getName(), e);
    }
  }

  @Override
  public void createPartControl(Composite parent) {
    toolkit = new FormToolkit(parent.getDisplay());
    Composite body = toolkit.createComposite(parent);
    body.setLayout(new GridLayout(2, false));
    Composite left = toolkit.createComposite(body);
    left.setLayout(new GridLayout());
    tree = new TreeViewer(left, SWT.SINGLE | SWT.BORDER);
    tree.setContentProvider(new InstanceEditorContentProvider());
    tree.setLabelProvider(new InstanceEditorLabelProvider());
    tree.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
    tree.addSelectionChangedListener(event -> showDevice(
        (InstanceEditorTreeData) ((IStructuredSelection) event.getSelection()).getFirstElement()));
    devicePanel = toolkit.createComposite(left);
    devicePanel.setLayout(new GridLayout());
    devicePanel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    formPanel = toolkit.createComposite(body);
    formPanel.setLayout(new FillLayout());
    setGridDataSplitPanels(body, left, formPanel, 0.3);
    showInstance();
  }

  /**
   * @return the instantiation unit being edited
   */
  public MutableInstantiationUnit getInstance() {
    return instance;
  }

  /**
   * @return the schema location of the instance document (its xsi:noNamespaceSchemaLocation), kept when the
   *         unit is written back
   */
  public String getInstanceSchemaLocation() {
    String location = instance.getXmlDocument().getDocumentElement()
        .getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "noNamespaceSchemaLocation");
    return location.isEmpty() ? FesaProjectUtils.SCHEMA_BASE + INSTANCE_SCHEMA : location;
  }

  /**
   * Reads the unit anew from the text of the source page and shows it; text that is no XML is logged and leaves
   * the page as it is.
   * @param xmlText the instance document
   */
  public void setDocument(String xmlText) {
    try {
      instance = new MutableInstantiationUnit(XmlUtils.buildDocument(xmlText));
      showInstance();
    } catch (SAXException | IOException | ParserConfigurationException e) {
      LOGGER.warn("The GUI page keeps the last readable instance: {}", e.getMessage());
    }
  }

  /**
   * Marks the page as changed.
   */
  public void setDirtyFlag() {
    if (!dirty) {
      dirty = true;
      firePropertyChange(PROP_DIRTY);
    }
  }

  @Override
  public boolean isDirty() {
    return dirty;
  }

  /**
   * The multi-page editor has written the unit through the source page before: the page is only marked saved.
   */
  @Override
  public void doSave(IProgressMonitor monitor) {
    dirty = false;
    firePropertyChange(PROP_DIRTY);
  }

  @Override
  public void doSaveAs() {
    doSave(null);
  }

  @Override
  public boolean isSaveAsAllowed() {
    return false;
  }

  @Override
  public void setFocus() {
    tree.getControl().setFocus();
  }

  @Override
  public void dispose() {
    if (toolkit != null) {
      toolkit.dispose();
    }
    super.dispose();
  }

  /**
   * Gives a scrolled form the look of the forms of the toolkit.
   * @param form the form
   * @param toolkit the toolkit
   */
  public static void initializeForm(ScrolledForm form, FormToolkit toolkit) {
    form.setExpandHorizontal(true);
    form.setExpandVertical(true);
    form.setBackground(toolkit.getColors().getBackground());
    form.setForeground(toolkit.getColors().getColor(IFormColors.TITLE));
    form.setFont(JFaceResources.getHeaderFont());
  }

  /**
   * Shares the width of a body of two columns (grid layout) between its panels, anew at each resize.
   * @param body the body
   * @param left its left panel
   * @param right its right panel
   * @param ratio the part of the width the left panel gets
   */
  public static void setGridDataSplitPanels(Composite body, Composite left, Composite right, double ratio) {
    GridData leftData = new GridData(SWT.FILL, SWT.FILL, false, true);
    GridData rightData = new GridData(SWT.FILL, SWT.FILL, false, true);
    left.setLayoutData(leftData);
    right.setLayoutData(rightData);
    body.addControlListener(new ControlAdapter() {
      @Override
      public void controlResized(ControlEvent e) {
        GridLayout layout = (GridLayout) body.getLayout();
        int width = body.getClientArea().width - 2 * layout.marginWidth - layout.horizontalSpacing;
        leftData.widthHint = (int) (width * ratio);
        rightData.widthHint = width - leftData.widthHint;
        body.layout();
      }
    });
  }

  /** Shows the unit in the tree and the form */
  private void showInstance() {
    timingDomains = readTimingDomains();
    tree.setInput(instance);
    tree.expandToLevel(2);
    if (form != null) {
      form.dispose();
    }
    form = new InstantiationUnitForm(instance, formPanel, toolkit, this);
    formPanel.layout();
    showDevice(null);
  }

  /** @return the timing domains the instance schema of the unit's FESA version allows, null if unknown */
  private String[] readTimingDomains() {
    try {
      Version version = new Version(instance.getInformation().getFesaVersion());
      return InstanceEditorUtils.parseTimingDomainValues(ResourceLocator.getInstance()
          .getModelResource(INSTANCE_SCHEMA, version, ResourceLocator.ResourceType.XML).getPath());
    } catch (FesaException e) {
      LOGGER.warn("No timing domains for the instance: {}", e.getMessage());
      return null;
    }
  }

  /** Shows the timing domain of the device of the tree item, nothing for other items */
  private void showDevice(InstanceEditorTreeData item) {
    for (Control control : devicePanel.getChildren()) {
      control.dispose();
    }
    if (item != null && (item.getType() == InstanceEditorTreeDataType.DEVICE
        || item.getType() == InstanceEditorTreeDataType.GLOBAL_DEVICE)) {
      Element device = findDevice(((DeviceInstance) item.getObject()).getName());
      Section section = toolkit.createSection(devicePanel, Section.TITLE_BAR);
      section.setText(item.getText());
      section.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      Composite composite = toolkit.createComposite(section);
      composite.setLayout(new GridLayout(2, false));
      section.setClient(composite);
      toolkit.createLabel(composite, Messages.get(Message.TIMING_DOMAIN));
      Combo timingDomain = new Combo(composite, SWT.DROP_DOWN | SWT.BORDER);
      timingDomain.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      if (timingDomains != null) {
        timingDomain.setItems(timingDomains);
      }
      Element current = firstChild(device, "timingDomain");
      timingDomain.setText(current == null ? "" : current.getAttribute("value"));
      timingDomain.addModifyListener(event -> {
        setTimingDomain(device, timingDomain.getText());
        setDirtyFlag();
      });
    }
    devicePanel.getParent().layout(true, true);
  }

  /** @return the device or global device of that name */
  private Element findDevice(String name) {
    for (String tag : new String[] {"device-instance", "global-instance"}) {
      NodeList devices = instance.getXmlDocument().getElementsByTagName(tag);
      for (int i = 0; i < devices.getLength(); i++) {
        if (name.equals(((Element) devices.item(i)).getAttribute("name"))) {
          return (Element) devices.item(i);
        }
      }
    }
    return null;
  }

  /** Writes the device's timing domain, adding the element at its place when the device has none */
  private static void setTimingDomain(Element device, String value) {
    Element timingDomain = firstChild(device, "timingDomain");
    if (timingDomain == null) {
      timingDomain = device.getOwnerDocument().createElement("timingDomain");
      // before the children that follow it in the schema's order: configuration, setting
      Element next = firstChild(device, "configuration");
      device.insertBefore(timingDomain, next == null ? firstChild(device, "setting") : next);
    }
    timingDomain.setAttribute("value", value);
  }

  private static Element firstChild(Element parent, String tag) {
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element && tag.equals(child.getNodeName())) {
        return (Element) child;
      }
    }
    return null;
  }
}
