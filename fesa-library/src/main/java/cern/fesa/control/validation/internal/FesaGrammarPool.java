package cern.fesa.control.validation.internal;

import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Keeps the XML schemas the validation has read, one per schema file.
 */
public class FesaGrammarPool {

  private static final FesaGrammarPool INSTANCE = new FesaGrammarPool();

  private final Map<File, Schema> schemas = new HashMap<File, Schema>();

  private boolean locked;

  private FesaGrammarPool() {
  }

  /**
   * @return the grammar pool
   */
  public static FesaGrammarPool getInstance() {
    return INSTANCE;
  }

  /**
   * Keeps no further schemas: each validation reads its schema anew.
   */
  public synchronized void lockPool() {
    locked = true;
  }

  /**
   * @param schemaFile an XML schema file
   * @return its schema: the kept one, or else read from the file (and kept unless the pool is locked)
   * @throws FesaException when the file is no readable schema
   */
  public synchronized Schema getSchema(File schemaFile) throws FesaException {
    File key = schemaFile.getAbsoluteFile();
    Schema schema = locked ? null : schemas.get(key);
    if (schema == null) {
      try {
        schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(key);
      } catch (SAXException e) {
        throw new FesaException("Could not read the schema " + key + ": " + e.getMessage(), e);
      }
      if (!locked) {
        schemas.put(key, schema);
      }
    }
    return schema;
  }
}
