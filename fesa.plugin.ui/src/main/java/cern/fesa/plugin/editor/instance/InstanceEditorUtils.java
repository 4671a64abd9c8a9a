package cern.fesa.plugin.editor.instance;

import cern.fesa.model.xml.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utilities specific to instance handling.
 *
 */
public class InstanceEditorUtils {
	
	/** Class-logger */
	private static final Logger LOGGER = LoggerFactory.getLogger(InstanceEditorUtils.class);
	
	/**
	 * This method parses the timing domain values from the xsd schema for instance files.
	 * 
	 * @param schemaLocation path of the instance xsd schema
	 * @return the timing domain values, or null if the schema location is null or the schema could not be parsed
	 */
	public static String[] parseTimingDomainValues(String schemaLocation) {
		// This stays null unless parsing gets all the way through, so every caught failure returns
		// null.
		String[] timingDomainValues = null;
		if (schemaLocation == null) {
			return null;
		}
        try {
        	Document d = XmlUtils.buildDocument(new File(schemaLocation));
        	// Get values of xsd:simpleType with name equal to TimingDomainNamesListType
        	NodeList nl = d.getElementsByTagName("xsd:simpleType");
        	Element eTimingNames = null;
        	// The match is on the literal qualified name "xsd:simpleType", so a schema that binds
        	// another prefix finds nothing.
        	for (int i = 0; i < nl.getLength(); i++) {
        		Element e = (Element)nl.item(i);
        		if (e.getAttribute("name").equals("TimingDomainNamesListType")) {
        			eTimingNames = e;
        			break;
        		}
        	}
        	if (eTimingNames == null) {
        		// A missing type is raised as this checked exception so it falls into the same
        		// catch and returns null.
        		throw new ParserConfigurationException();
        	}
        	List<String> timingNames = new ArrayList<>();
        	// The names are all inside a xsd:enumeration tag
        	nl = eTimingNames.getElementsByTagName("xsd:enumeration");
        	for (int i = 0; i < nl.getLength(); i++) {
        		Element e = (Element)nl.item(i);
        		timingNames.add(e.getAttribute("value"));
        	}
        	// Values keep document order. A type with no enumerations gives an empty array, not
        	// null.
        	timingDomainValues = timingNames.toArray(new String[timingNames.size()]);
        } catch (ParserConfigurationException | SAXException | IOException e) {
			LOGGER.warn("Unable to parse timing domain values from xsd instance schema, try to re-synchronize the code");
		}
        return timingDomainValues;
	}
}
