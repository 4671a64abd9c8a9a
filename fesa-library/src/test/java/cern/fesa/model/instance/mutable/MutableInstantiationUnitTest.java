/*
 * Tests the mutable model of an instance document: views over the information block and the thread
 * priority settings, and the tree of class, event and device instances. Each test builds a fresh
 * unit from the sample file on the classpath and edits it through the views or directly in the
 * DOM. It then checks that XmlSerializer output, which takes the schema location to write, is
 * deterministic, valid against the schema and reads back to the same values. The views read from
 * and write to the unit's own DOM, as the test that removes nodes from getXmlDocument shows.
 */
package cern.fesa.model.instance.mutable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cern.fesa.model.instance.FesaClassInstance;
import cern.fesa.model.instance.serialize.XmlSerializer;
import cern.fesa.model.xml.XmlUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The instance editor's model over the sample instance document, and its serialization.
 */
public class MutableInstantiationUnitTest {

  /**
   * Classpath path of the schema that every serialized output is validated against.
   */
  private static final String SCHEMA = "/fesa-resources/xml/instantiation/instantiation.xsd";
  private static final String SAMPLE = "/workspace/Demo_DU/src/test/fec01/DeviceData_Demo_DU.instance";
  /**
   * The schema location the sample carries. An unchanged unit reproduces the file text only when
   * this same location is passed to the serializer.
   */
  private static final String SAMPLE_LOCATION = "https://fesa.example/xml/instantiation/instantiation.xsd";

  private File sample;
  private MutableInstantiationUnit unit;

  @Before
  public void readSample() throws Exception {
    // Loaded as a classpath resource and turned into a File, so the resource must sit in a
    // directory rather than inside a jar.
    sample = new File(getClass().getResource(SAMPLE).toURI());
    unit = new MutableInstantiationUnit(XmlUtils.buildDocument(sample));
  }

  @Test
  public void editsThroughTheViewsAreSerializedAndValid() throws Exception {
    MutableInformation info = unit.getInformation();
    ZonedDateTime sampleTime = LocalDateTime.of(2026, 11, 2, 10, 15).atZone(ZoneId.systemDefault());
    // A timestamp without an offset is read as local time in the system zone and returned as epoch
    // milliseconds.
    assertEquals(sampleTime.toInstant().toEpochMilli(), info.getTimestamp());
    MutableThread measure = unit.getPrioManagement().getConcurrencyLayerThreads().get(0);
    assertEquals(Long.valueOf(1), measure.getAffinity());
    measure.setPriority(60);
    // 0x1f (31) is expected back as 31 and written as lowercase hex with no prefix, as "1f".
    measure.setAffinity(0x1fL);
    MutableThread timer = unit.getPrioManagement().getCommonEventSourceThreads().get(0);
    // -1 is stored as given and read back as -1.
    timer.setAffinity(-1L);
    // A null priority clears the attribute. The sample's server thread has no affinity either, so
    // both read back as null.
    unit.getPrioManagement().getCommonManagementThreads().get(0).setPriority(null);
    info.setDeployUnitVersion("1.2.0");
    long time = Instant.parse("2027-03-04T05:06:07.890Z").toEpochMilli();
    info.setTimestamp(time);

    byte[] text = serialize(unit, "file:/schemas/instantiation.xsd");
    // Two serializations of the same unit must be byte for byte identical.
    assertArrayEquals("deterministic", text, serialize(unit, "file:/schemas/instantiation.xsd"));
    Document written = validDocument(text);
    // The location passed in goes into the output's noNamespaceSchemaLocation, while the unit's
    // own DOM keeps the original one.
    assertEquals("file:/schemas/instantiation.xsd", written.getDocumentElement().getAttributeNS(
        XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "noNamespaceSchemaLocation"));
    assertEquals("the unit is not changed", SAMPLE_LOCATION, unit.getXmlDocument().getDocumentElement()
        .getAttribute("xsi:noNamespaceSchemaLocation"));

    // A new unit over the written document checks that each edit survived the round trip and that
    // untouched values, such as the deploy unit name and the framework version, are kept.
    MutableInstantiationUnit read = new MutableInstantiationUnit(written);
    MutablePrioManagement prio = read.getPrioManagement();
    MutableThread measureRead = prio.getConcurrencyLayerThreads().get(0);
    assertEquals(Integer.valueOf(60), measureRead.getPriority());
    assertEquals(Long.valueOf(0x1f), measureRead.getAffinity());
    // Attributes are written in name order, so affinity comes before name.
    assertTrue(new String(text, StandardCharsets.UTF_8).contains("<thread affinity=\"1f\" name=\"MeasureUnit"));
    assertEquals(Long.valueOf(-1), prio.getCommonEventSourceThreads().get(0).getAffinity());
    MutableThread server = prio.getCommonManagementThreads().get(0);
    assertNull(server.getPriority());
    assertNull(server.getAffinity());
    assertEquals("1.2.0", read.getInformation().getDeployUnitVersion());
    assertEquals(time, read.getInformation().getTimestamp());
    assertEquals("Demo_DU", read.getInformation().getDeployUnitName());
    assertEquals("7.4.0", read.getInformation().getFesaVersion());
  }

  @Test
  public void anUnchangedDocumentSerializesToItsText() throws Exception {
    // the DOM keeps attributes in name order
    String text = Files.readString(sample.toPath()).replace("name=\"MeasureUnit\" priority=\"40\" affinity=\"1\"",
        "affinity=\"1\" name=\"MeasureUnit\" priority=\"40\"");
    // With the original location passed back, an unedited unit serializes to exactly the file's
    // text, apart from the attribute order.
    assertEquals(text, new String(serialize(unit, SAMPLE_LOCATION), StandardCharsets.UTF_8));
  }

  @Test
  public void missingOptionalBlocks() throws Exception {
    // Nodes are removed from the unit's own DOM, and the views are expected to reflect that at
    // once.
    Document document = unit.getXmlDocument();
    Node timestamp = document.getElementsByTagName("timestamp").item(0);
    timestamp.getParentNode().removeChild(timestamp);
    Node prio = document.getElementsByTagName("prio-management").item(0);
    prio.getParentNode().removeChild(prio);

    // A missing timestamp reads as 0, and a missing prio block gives empty thread lists.
    assertEquals(0, unit.getInformation().getTimestamp());
    assertTrue(unit.getPrioManagement().getConcurrencyLayerThreads().isEmpty());
    assertTrue(unit.getPrioManagement().getCommonManagementThreads().isEmpty());

    // a new timestamp goes to its place in the schema's order
    unit.getInformation().setTimestamp(0);
    // Setting 0 and then 1000 must still leave a single timestamp element, so the second call
    // updates the element the first one created.
    unit.getInformation().setTimestamp(1000);
    validDocument(serialize(unit, SAMPLE_LOCATION));
    assertEquals(1000, unit.getInformation().getTimestamp());
    assertEquals(1, document.getElementsByTagName("timestamp").getLength());

    // a timestamp with an offset is read in that offset
    document.getElementsByTagName("timestamp").item(0).setTextContent("2026-11-02T10:15:00+02:00");
    // The +02:00 offset is taken off, so 10:15 at that offset reads as 08:15 UTC.
    assertEquals(Instant.parse("2026-11-02T08:15:00Z").toEpochMilli(), unit.getInformation().getTimestamp());
  }

  @Test
  public void treeOfClassesEventsAndDevices() {
    List<FesaClassInstance> classes = unit.getFesaClassInstances();
    assertEquals(1, classes.size());
    FesaClassInstance demo = classes.get(0);
    assertEquals("Demo", demo.getName());
    // The sample holds one class with one event and two devices besides its global device, whose
    // name has the FEC appended.
    assertEquals(List.of("timer"),
        demo.getEventInstances().stream().map(e -> e.getName()).collect(Collectors.toList()));
    assertEquals("DemoGlobal.fec01", demo.getGlobalDeviceInstance().getName());
    assertEquals(List.of("PS01", "PS02"),
        demo.getDeviceInstances().stream().map(d -> d.getName()).collect(Collectors.toList()));
  }

  /**
   * Serializes into memory through a fresh XmlSerializer. The location argument is what ends up as
   * the output's schema location.
   */
  private static byte[] serialize(MutableInstantiationUnit unit, String location) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new XmlSerializer(location).serialize(out, unit);
    return out.toByteArray();
  }

  private Document validDocument(byte[] text) throws Exception {
    // Validates against the classpath schema first and throws on any violation, then parses the
    // same bytes into a DOM for further checks.
    SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(getClass().getResource(SCHEMA))
        .newValidator().validate(new StreamSource(new ByteArrayInputStream(text)));
    return XmlUtils.buildDocument(new String(text, StandardCharsets.UTF_8));
  }
}
