package cern.fesa.model.instance;

import java.util.List;

import org.w3c.dom.Document;

/**
 * An instantiation unit (root element instantiation-unit) as the instance editor reads it: a view over
 * the live DOM of the instance document.
 */
public interface InstantiationUnit {

  /**
   * @return the document's information block
   */
  Information getInformation();

  /**
   * @return the classes instantiated by the unit (the children of its classes element), in document order
   */
  List<FesaClassInstance> getFesaClassInstances();

  /**
   * @return the DOM this view reads
   */
  Document getXmlDocument();
}
