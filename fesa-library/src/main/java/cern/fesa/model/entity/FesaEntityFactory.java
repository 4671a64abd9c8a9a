package cern.fesa.model.entity;

import cern.fesa.model.exception.FesaException;

import org.w3c.dom.Document;

/**
 * Wraps a FESA document's DOM in the entity of its kind, told by the root element.
 */
public final class FesaEntityFactory {

  private FesaEntityFactory() {
  }

  /**
   * @param document the DOM of a class design, deploy unit or instantiation unit
   * @return the entity wrapping it
   * @throws FesaException when the document is none of these
   */
  public static FesaEntity newFesaEntity(Document document) throws FesaException {
    String root = document.getDocumentElement() == null ? "" : document.getDocumentElement().getNodeName();
    switch (root) {
      case "equipment-model":
        return new DesignClass(document);
      case "deploy-unit":
        return new DeployUnit(document);
      case "instantiation-unit":
        return new InstantiationClass(document);
      default:
        throw new FesaException("Not a FESA document: root element " + root);
    }
  }
}
