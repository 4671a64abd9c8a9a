package cern.fesa.model.instance.mutable;

import cern.fesa.model.instance.Information;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.TemporalAccessor;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The information block of an instantiation unit. Each value is the text of a child element of
 * information; a setter creates a missing element at its place in the schema's order.
 */
public class MutableInformation implements Information {

  /** the children of information, in the schema's order */
  private static final List<String> CHILDREN = List.of("deploy-unit-name", "deploy-unit-version", "fec-name",
      "server-name", "timestamp", "fesa-version", "description");

  /** xsd:dateTime: a local date and time with an optional offset */
  private static final DateTimeFormatter DATE_TIME = new DateTimeFormatterBuilder()
      .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME).optionalStart().appendOffsetId().toFormatter();

  private final Element information;

  MutableInformation(Element information) {
    this.information = information;
  }

  @Override
  public String getDeployUnitName() {
    return getText("deploy-unit-name");
  }

  public String getDeployUnitVersion() {
    return getText("deploy-unit-version");
  }

  public void setDeployUnitVersion(String version) {
    setText("deploy-unit-version", version);
  }

  @Override
  public String getFecName() {
    return getText("fec-name");
  }

  public void setFecName(String fecName) {
    setText("fec-name", fecName);
  }

  /**
   * @return the server name, {@code <deploy-unit>_<executable>.<fec>}
   */
  public String getServerName() {
    return getText("server-name");
  }

  public void setServerName(String serverName) {
    setText("server-name", serverName);
  }

  /**
   * @return the timestamp in milliseconds since the epoch, 0 when the document has none; a timestamp
   *         without offset is taken in the default time zone
   * @throws java.time.format.DateTimeParseException when the timestamp is no xsd:dateTime
   */
  public long getTimestamp() {
    String text = getText("timestamp");
    if (text.isEmpty()) {
      return 0;
    }
    TemporalAccessor time = DATE_TIME.parseBest(text, OffsetDateTime::from, LocalDateTime::from);
    if (time instanceof OffsetDateTime) {
      return ((OffsetDateTime) time).toInstant().toEpochMilli();
    }
    return ((LocalDateTime) time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  /**
   * @param timestamp milliseconds since the epoch, written as xsd:dateTime with the default time zone's
   *          offset
   */
  public void setTimestamp(long timestamp) {
    OffsetDateTime time = OffsetDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
    setText("timestamp", DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(time));
  }

  /**
   * @return the FESA framework version of the instance
   */
  public String getFesaVersion() {
    return getText("fesa-version");
  }

  /**
   * @return the trimmed text of the child element, empty when it is missing
   */
  private String getText(String child) {
    Element element = ChildElements.first(information, child);
    return element == null ? "" : element.getTextContent().trim();
  }

  private void setText(String child, String value) {
    Element element = ChildElements.first(information, child);
    if (element == null) {
      element = information.getOwnerDocument().createElement(child);
      Element next = null;
      for (Element sibling : ChildElements.of(information, null)) {
        if (CHILDREN.indexOf(sibling.getNodeName()) > CHILDREN.indexOf(child)) {
          next = sibling;
          break;
        }
      }
      // the new element keeps the indentation: it gets a copy of the whitespace before the next one
      Node indent = next == null ? null : next.getPreviousSibling();
      information.insertBefore(element, next);
      if (indent != null && indent.getNodeType() == Node.TEXT_NODE && indent.getNodeValue().isBlank()) {
        information.insertBefore(indent.cloneNode(false), next);
      }
    }
    element.setTextContent(value);
  }
}
