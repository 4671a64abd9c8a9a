package cern.fesa.model.entity;

import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A deploy unit (root element deploy-unit): the classes one FESA server runs.
 */
public class DeployUnit extends FesaEntity {

  public DeployUnit(Document document) {
    super(document);
  }

  @Override
  public String getName() throws FesaException {
    return getInformation("deploy-unit-name");
  }

  @Override
  public Version getVersion() throws FesaException {
    return new Version(getInformation("version"));
  }

  /**
   * @return the deployed classes
   */
  public List<DesignClassHeader> getClasses() throws FesaException {
    return getClassHeaders("/deploy-unit/classes/class");
  }

  /**
   * @return the executables: server, rt or mixed
   */
  public List<String> getExecutables() throws FesaException {
    List<String> executables = new ArrayList<String>();
    for (Element executable : getElements(document, "/deploy-unit/executables/executable")) {
      executables.add(executable.getTextContent().trim());
    }
    return executables;
  }
}
