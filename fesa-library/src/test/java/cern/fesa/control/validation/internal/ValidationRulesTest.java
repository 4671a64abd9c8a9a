/*
 * Tests static helpers of two validation rules and the shared schema pool. An unsigned integer
 * maps to the signed type twice its width, which holds every value of the unsigned one. uint64_t
 * has no wider type and a signed type has no mapping, so both throw with the type in the message.
 */
package cern.fesa.control.validation.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;
import cern.fesa.model.xml.XmlUtils;

import java.io.File;

import org.junit.Test;
import org.w3c.dom.Element;

public class ValidationRulesTest {

  @Test
  public void unsignedTypesMapToTheNextWiderSignedType() throws Exception {
    assertEquals("int16_t", UnsignedIntegersRule.getSignedType("uint8_t"));
    assertEquals("int32_t", UnsignedIntegersRule.getSignedType("uint16_t"));
    assertEquals("int64_t", UnsignedIntegersRule.getSignedType("uint32_t"));
    for (String type : new String[] {"uint64_t", "int8_t"}) {
      try {
        UnsignedIntegersRule.getSignedType(type);
        fail(type);
      } catch (FesaException e) {
        assertTrue(e.getMessage().contains(type));
      }
    }
  }

  /**
   * Builds a standalone value-item element around the given child markup. Single quotes avoid
   * escaping inside the Java string.
   */
  private static Element valueItem(String type) throws Exception {
    return XmlUtils.buildDocument("<value-item name='v' direction='IN'>" + type + "</value-item>")
        .getDocumentElement();
  }

  @Test
  public void onlyScalarNumericValueItems() throws Exception {
    assertTrue(MinMaxValueItemRule.isScalarNumeric(valueItem("<scalar type='uint16_t'/>")));
    // Whitespace before the scalar and an element after it do not stop the item from counting as
    // scalar numeric.
    assertTrue(MinMaxValueItemRule.isScalarNumeric(valueItem("\n  <scalar type='double'/><data-field-ref/>")));
    // bool and char are scalars but not numeric, and an array is not a scalar at all.
    assertFalse(MinMaxValueItemRule.isScalarNumeric(valueItem("<scalar type='bool'/>")));
    assertFalse(MinMaxValueItemRule.isScalarNumeric(valueItem("<scalar type='char'/>")));
    assertFalse(MinMaxValueItemRule.isScalarNumeric(valueItem("<array type='int32_t'><dim>2</dim></array>")));
  }

  @Test
  public void poolKeepsOneSchemaPerFile() throws Exception {
    File schema = ResourceLocator.getInstance()
        .getModelResource("deployment/deployment.xsd", new Version(7, 4, 0), ResourceLocator.ResourceType.XML);
    FesaGrammarPool pool = FesaGrammarPool.getInstance();
    // Two distinct File objects for one path must give the same schema instance. File equality is
    // by path, so the pool is expected to key on the path.
    assertSame(pool.getSchema(schema), pool.getSchema(new File(schema.getPath())));
  }
}
