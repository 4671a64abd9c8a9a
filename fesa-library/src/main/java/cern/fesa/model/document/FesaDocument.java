package cern.fesa.model.document;

import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * A FESA document file. Its kind follows its extension: .design (class design), .deploy (deploy
 * unit), .instance (instantiation unit), and the subsets .subset, .deploysubset, .instancesubset.
 * Projects hold their documents in {@code <project>/src}, instances in {@code src/test/<FEC>}.
 */
public class FesaDocument extends File {

  private static final long serialVersionUID = 1L;

  public FesaDocument(String pathname) {
    super(pathname);
  }

  public FesaDocument(File file) {
    super(file.getPath());
  }

  public FesaDocument(URI uri) {
    super(uri);
  }

  public FesaDocument(File parent, String child) {
    super(parent, child);
  }

  /**
   * @return the entity of the document's content, wrapping its DOM
   * @throws FesaException when the file cannot be read or is no FESA document
   */
  @SuppressWarnings("unchecked")
  public <T extends FesaEntity> T read() throws FesaException {
    try {
      return (T) FesaEntityFactory.newFesaEntity(XmlUtils.buildDocument(this));
    } catch (FesaException e) {
      throw new FesaException(getName() + ": " + e.getMessage(), e);
    } catch (Exception e) {
      throw new FesaException("Could not read " + getAbsolutePath() + ": " + e.getMessage(), e);
    }
  }

  /**
   * Writes the entity's DOM into this file.
   * @param entity the entity
   */
  public void write(FesaEntity entity) throws FesaException {
    try (OutputStream out = new FileOutputStream(this)) {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.transform(new DOMSource(entity.getXmlDocument()), new StreamResult(out));
    } catch (Exception e) {
      throw new FesaException("Could not write " + getAbsolutePath() + ": " + e.getMessage(), e);
    }
  }

  /**
   * @return the file extension without the dot
   */
  public String getExtension() {
    int dot = getName().lastIndexOf('.');
    return dot < 0 ? getName() : getName().substring(dot + 1);
  }

  public boolean isDesignClass() {
    return getName().endsWith(".design");
  }

  public boolean isDeployUnit() {
    return getName().endsWith(".deploy");
  }

  public boolean isInstantiationClass() {
    return getName().endsWith(".instance");
  }

  /**
   * @return the folder of the project the document belongs to: the one holding its src folder
   *         (subsets: the one holding their subset folder)
   */
  public String getProjectPath() {
    File parent = getAbsoluteFile().getParentFile();
    for (File folder = parent; folder != null; folder = folder.getParentFile()) {
      if ("src".equals(folder.getName()) && folder.getParentFile() != null) {
        return folder.getParent();
      }
    }
    if ("subset".equals(parent.getName())) {
      return parent.getParent();
    }
    return parent.getPath();
  }
}
