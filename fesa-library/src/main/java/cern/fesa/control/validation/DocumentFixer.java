package cern.fesa.control.validation;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Repairs in place what a FESA document must hold because of its place in its project, then
 * validates it. For an instance in the FEC folder {@code <project>/src/test/<FEC>/} (the folder
 * holding {@code <FEC>Timing.xml}): fec-name is the FEC, server-name ends with {@code .<FEC>}, and
 * deploy-unit-name and deploy-unit-version are those of the project's deploy unit
 * ({@code <project>/src/<DU>.deploy}). Other documents are only validated.
 */
public class DocumentFixer {

  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentFixer.class);

  private static final String INFORMATION = "/instantiation-unit/information/";

  private final Validator validator = new Validator();

  /**
   * Repairs the document, writes it when anything changed, and validates it.
   * @param document a FESA document
   * @return the validation results of the repaired document
   */
  public FixReport fix(FesaDocument document) {
    if (document.isInstantiationClass()) {
      try {
        FesaEntity entity = document.read();
        if (entity instanceof InstantiationClass && repairInstance(document, (InstantiationClass) entity)) {
          document.write(entity);
          LOGGER.info("Fixed {}", document);
        }
      } catch (FesaException e) {
        LOGGER.warn("Could not fix {}: {}", document, e.getMessage());
      }
    }
    return new FixReport(validator.validate(document, false));
  }

  private static boolean repairInstance(FesaDocument document, InstantiationClass instance)
      throws FesaException {
    File fecFolder = document.getAbsoluteFile().getParentFile();
    String fec = fecFolder.getName();
    if (!new File(fecFolder, fec + "Timing.xml").isFile()) {
      return false;
    }
    File[] deployUnits =
        new File(document.getProjectPath(), "src").listFiles((dir, name) -> name.endsWith(".deploy"));
    DeployUnit deployUnit =
        deployUnits != null && deployUnits.length == 1 ? new FesaDocument(deployUnits[0]).read() : null;

    boolean changed = setInformation(instance, "fec-name", fec);
    String server = instance.getServerName();
    if (!server.isEmpty()) {
      int dot = server.lastIndexOf('.');
      String executable = dot < 0 ? server : server.substring(0, dot);
      changed |= setInformation(instance, "server-name", executable + "." + fec);
    }
    if (deployUnit != null) {
      changed |= setInformation(instance, "deploy-unit-name", deployUnit.getName());
      changed |= setInformation(instance, "deploy-unit-version", deployUnit.getVersion().toString());
    }
    return changed;
  }

  /** Sets the text of an information element that holds another one. */
  private static boolean setInformation(InstantiationClass instance, String child, String value)
      throws FesaException {
    List<Element> elements = instance.getElements(INFORMATION + child);
    if (elements.isEmpty() || value.equals(elements.get(0).getTextContent().trim())) {
      return false;
    }
    LOGGER.info("Instance information {} set to {}", child, value);
    elements.get(0).setTextContent(value);
    return true;
  }
}
