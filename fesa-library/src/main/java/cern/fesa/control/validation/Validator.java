package cern.fesa.control.validation;

import cern.fesa.control.configuration.LabParameters;
import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.control.validation.internal.FesaGrammarPool;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.document.FesaDocumentError;
import cern.fesa.model.document.FesaDocumentError.ErrorLevel;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates FESA documents against the schema of their kind (by extension) for their FESA version.
 * Operational validation also refuses a document whose own version is DEV: a document in operation
 * carries a released version.
 */
public class Validator {

  private static final Logger LOGGER = LoggerFactory.getLogger(Validator.class);

  private static final Map<String, String> SCHEMAS = new HashMap<String, String>();

  static {
    SCHEMAS.put("design", "design/design.xsd");
    SCHEMAS.put("subset", "design/design.xsd");
    SCHEMAS.put("deploy", "deployment/deployment.xsd");
    SCHEMAS.put("deploysubset", "deployment/deployment.xsd");
    SCHEMAS.put("instance", "instantiation/instantiation.xsd");
    SCHEMAS.put("instancesubset", "instantiation/instantiation.xsd");
  }

  /**
   * Validates the document. Development documents are validated as operational ones when
   * {@link LabParameters#VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL} is set.
   * @param document a FESA document
   * @param operational true to validate it as a document in operation
   * @return the problems found, empty when the document is valid; an unreadable or unknown
   *         document gives an ERROR
   */
  public List<FesaDocumentError> validate(FesaDocument document, boolean operational) {
    List<FesaDocumentError> errors = new ArrayList<FesaDocumentError>();
    String schemaPath = SCHEMAS.get(document.getExtension());
    if (schemaPath == null) {
      errors.add(new FesaDocumentError(ErrorLevel.ERROR, document.getName() + ": not a FESA document"));
      return errors;
    }
    try {
      FesaEntity entity = document.read();
      File schema = ResourceLocator.getInstance()
          .getModelResource(schemaPath, entity.getFesaVersion(), ResourceLocator.ResourceType.XML);
      javax.xml.validation.Validator validator = FesaGrammarPool.getInstance().getSchema(schema).newValidator();
      validator.setErrorHandler(new Collector(document.getName(), errors));
      validator.validate(new StreamSource(document));
      boolean strict = operational || LabParameters.VALIDATION_DEVELOPMENT_LIKE_OPERATIONAL;
      if (strict && !containsError(errors) && entity.getVersion().isDev()) {
        errors.add(new FesaDocumentError(ErrorLevel.ERROR,
            document.getName() + ": version DEV is for development only, release a version for operation"));
      }
    } catch (FesaException | SAXException | IOException e) {
      errors.add(new FesaDocumentError(ErrorLevel.ERROR, document.getName() + ": " + e.getMessage()));
    }
    LOGGER.debug("Validated {}: {}", document, errors);
    return errors;
  }

  /**
   * @param errors validation results
   * @return true if any of them is an ERROR
   */
  public static boolean containsError(List<FesaDocumentError> errors) {
    return errors.stream().anyMatch(error -> error.getLevel() == ErrorLevel.ERROR);
  }

  /** Records the schema validation's warnings and errors with their line. */
  private static final class Collector implements ErrorHandler {

    private final String name;
    private final List<FesaDocumentError> errors;

    Collector(String name, List<FesaDocumentError> errors) {
      this.name = name;
      this.errors = errors;
    }

    @Override
    public void warning(SAXParseException e) {
      errors.add(new FesaDocumentError(ErrorLevel.WARNING, message(e)));
    }

    @Override
    public void error(SAXParseException e) {
      errors.add(new FesaDocumentError(ErrorLevel.ERROR, message(e)));
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
      throw e;
    }

    private String message(SAXParseException e) {
      return name + ":" + e.getLineNumber() + ": " + e.getMessage();
    }
  }
}
