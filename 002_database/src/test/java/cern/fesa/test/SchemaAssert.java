package cern.fesa.test;

import java.io.File;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

/**
 * Validates FESA documents against the library's schemas.
 */
public final class SchemaAssert {

  private SchemaAssert() {
  }

  /**
   * @param document a .design, .deploy or .instance file
   * @throws Exception when it is not valid against the schema of its kind
   */
  public static void assertValid(File document) throws Exception {
    String name = document.getName();
    String schema = name.endsWith(".design") ? "design/design.xsd"
        : name.endsWith(".deploy") ? "deployment/deployment.xsd" : "instantiation/instantiation.xsd";
    URL xsd = SchemaAssert.class.getResource("/fesa-resources/xml/" + schema);
    SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd).newValidator()
        .validate(new StreamSource(document));
  }
}
