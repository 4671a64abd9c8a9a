/*
 * Reads a FESA document once in the constructor, picks its kind (class design, deploy unit,
 * otherwise instance) and fills a title, information lines and a list of tables from its DOM.
 * write then renders that same state either as HTML tables or as column-aligned plain text. Tables
 * appear in the order the describe methods register them through section(), so changing that order
 * changes the output. Construction must succeed before write, and html() and text() only read the
 * collected state.
 */
package cern.fesa.control.synchronization;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.DeployUnit;
import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.entity.FesaEntity;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.entity.header.DesignClassHeader;
import cern.fesa.model.exception.FesaException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The documentation of a FESA document's content, written as HTML or as plain text into
 * {@code P/docs/<name>}: a class's properties with their items, fields and actions; a deploy unit's
 * classes and executables; an instance's devices and their values.
 */
class Documentation {

  /** A table of the documentation */
  private static final class Section {
    /**
     * Heading printed above the table in both output formats.
     */
    final String title;
    /**
     * Column names; text() sizes its column widths from this array, so each row may have at most
     * this many cells.
     */
    final String[] header;
    final List<String[]> rows = new ArrayList<String[]>();

    Section(String title, String... header) {
      this.title = title;
      this.header = header;
    }
  }

  private final FesaDocument doc;
  private final String name;
  private final String title;
  private final List<String> information = new ArrayList<String>();
  private final List<Section> sections = new ArrayList<Section>();

  /**
   * Information starts with the FESA version; for instances the deploy unit and FEC lines follow,
   * and description texts are appended last.
   */
  Documentation(FesaDocument doc) throws FesaException {
    this.doc = doc;
    FesaEntity entity = doc.read();
    name = entity.getName();
    information.add("FESA version " + entity.getFesaVersion());
    if (entity instanceof DesignClass) {
      title = "FESA class " + name + " " + entity.getVersion();
      describeClass((DesignClass) entity);
    } else if (entity instanceof DeployUnit) {
      title = "FESA deploy unit " + name + " " + entity.getVersion();
      describeDeployUnit((DeployUnit) entity);
    } else {
      // Any entity that is neither a class design nor a deploy unit is cast as an instance.
      InstantiationClass instance = (InstantiationClass) entity;
      title = "FESA instance " + name;
      information.add("Deploy unit " + instance.getDeployUnitName() + " " + instance.getDeployUnitVersion());
      information.add("FEC " + instance.getFecName());
      describeInstance(instance);
    }
    // Each description element becomes its own information line, trimmed of surrounding
    // whitespace.
    for (Node description : entity.getNodes("/*/information/description")) {
      information.add(description.getTextContent().trim());
    }
  }

  private void describeClass(DesignClass design) throws FesaException {
    Section properties = section("Properties", "Property", "Interface", "Kind", "Items", "Actions");
    // Properties sit two levels below an interface element, as interface-kind/group/property;
    // device and global properties share one table.
    for (Node node : design.getNodes("/equipment-model/interface/device-interface/*/* | "
        + "/equipment-model/interface/global-interface/*/*")) {
      Element property = (Element) node;
      List<String> items = new ArrayList<String>();
      List<String> actions = new ArrayList<String>();
      for (Element child : children(property)) {
        // Suffix match takes in every tag ending in "item", such as value-item or state-item.
        if (child.getTagName().endsWith("item")) {
          items.add(child.getAttribute("name") + " (" + type(child) + ", " + child.getAttribute("direction")
              + ")");
        } else if (child.getTagName().endsWith("-action")) {
          for (Element ref : children(child)) {
            // The first three letters of the action tag name the step, so a "get-action" referring
            // to Acquire gives "get Acquire".
            actions.add(child.getTagName().substring(0, 3) + " " + ref.getAttribute("server-action-name-ref"));
          }
        }
      }
      // The grandparent is the interface element, so "device-interface" is shown as "device".
      String anInterface = ((Element) property.getParentNode().getParentNode()).getTagName();
      properties.rows.add(new String[] {property.getAttribute("name"), anInterface.replace("-interface", ""),
          property.getTagName(), String.join(", ", items), String.join(", ", actions)});
    }
    Section fields = section("Fields", "Field", "Data", "Category", "Type");
    // Fields sit three levels below data, as kind-data/category/field; "setting-data" is shown as
    // "setting".
    for (Node node : design.getNodes("/equipment-model/data/*/*/*")) {
      Element field = (Element) node;
      Element category = (Element) field.getParentNode();
      String data = ((Element) category.getParentNode()).getTagName().replace("-data", "");
      fields.rows.add(new String[] {field.getAttribute("name"), data, category.getTagName(), type(field)});
    }
    Section actions = section("Actions", "Action", "Kind", "Implementation");
    for (Node node : design.getNodes("/equipment-model/actions/*")) {
      Element action = (Element) node;
      actions.rows.add(new String[] {action.getAttribute("name"), action.getTagName(),
          action.getAttribute("implementation")});
    }
  }

  private void describeDeployUnit(DeployUnit deployUnit) throws FesaException {
    Section classes = section("Classes", "Class", "Version");
    for (DesignClassHeader header : deployUnit.getClasses()) {
      classes.rows.add(new String[] {header.getName(), header.getVersion().toString()});
    }
    Section executables = section("Executables", "Executable", "Program");
    for (String executable : deployUnit.getExecutables()) {
      // The program name is derived as in Synchronizer, for example deploy unit Demo with
      // executable server gives Demo_S.
      executables.rows.add(new String[] {executable, Synchronizer.executableName(name, executable)});
    }
  }

  private void describeInstance(InstantiationClass instance) throws FesaException {
    Section devices = section("Devices", "Device", "Class", "Kind", "Values");
    for (Element device : instance.getAllDeviceElements()) {
      List<String> values = new ArrayList<String>();
      // Starts with an empty path, so top-level values appear as bare tag names.
      values(device, "", values);
      devices.rows.add(new String[] {device.getAttribute("name"), ((Element) device.getParentNode()).getTagName(),
          device.getTagName().replace("-instance", ""), String.join(", ", values)});
    }
  }

  /**
   * Lists the values below an element as path=value: value attributes, the value children of an
   * array, and element texts.
   */
  private static void values(Element element, String path, List<String> values) {
    for (Element child : children(element)) {
      String childPath = path + child.getTagName();
      List<Element> grandChildren = children(child);
      // The first matching case wins: a value attribute, then an array, then nesting, then text. A
      // child with none of these, such as an empty leaf, adds nothing.
      if (child.hasAttribute("value")) {
        values.add(childPath + "=" + child.getAttribute("value"));
      } else if (!grandChildren.isEmpty() && "value".equals(grandChildren.get(0).getTagName())) {
        List<String> array = new ArrayList<String>();
        for (Element value : grandChildren) {
          array.add(value.hasAttribute("value") ? value.getAttribute("value") : value.getTextContent().trim());
        }
        values.add(childPath + "=[" + String.join(", ", array) + "]");
      } else if (!grandChildren.isEmpty()) {
        // Nested elements extend the path, so event value X inside timing gives "timing/event=X".
        values(child, childPath + "/", values);
      } else if (!child.getTextContent().isBlank()) {
        values.add(childPath + "=" + child.getTextContent().trim());
      }
    }
  }

  /** @return the type of a field or item: its scalar type with the array dimensions */
  private static String type(Element typed) {
    // Uses the first child carrying a type attribute; its own children are the dimensions, so type
    // double with one dimension 2 gives "double[2]".
    for (Element type : children(typed)) {
      if (type.hasAttribute("type")) {
        StringBuilder text = new StringBuilder(type.getAttribute("type"));
        for (Element dimension : children(type)) {
          text.append('[').append(dimension.getTextContent().trim()).append(']');
        }
        return text.toString();
      }
    }
    // An element without any typed child has an empty type cell.
    return "";
  }

  private static List<Element> children(Element element) {
    List<Element> children = new ArrayList<Element>();
    // Keeps only element nodes in document order, skipping whitespace text and comments between
    // them.
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof Element) {
        children.add((Element) child);
      }
    }
    return children;
  }

  /**
   * Registering the table on creation fixes its output position; callers then add rows to the
   * returned table.
   */
  private Section section(String sectionTitle, String... header) {
    Section section = new Section(sectionTitle, header);
    sections.add(section);
    return section;
  }

  /**
   * @param html true for HTML, false for plain text
   * @return the file written, {@code P/docs/<name>.html} or {@code .txt}
   */
  File write(boolean html) throws FesaException {
    // The file name comes from the entity name read in the constructor, not from the document
    // file.
    File file = new File(new File(doc.getProjectPath(), "docs"), name + (html ? ".html" : ".txt"));
    // Synchronizer.write creates the docs folder when it is missing.
    Synchronizer.write(file, html ? html() : text());
    return file;
  }

  private String html() {
    // The title is escaped once for the head title and once for the h1 heading.
    StringBuilder out = new StringBuilder("<!DOCTYPE html>\n<html>\n<head><meta charset=\"UTF-8\"><title>")
        .append(escape(title)).append("</title></head>\n<body>\n<h1>").append(escape(title)).append("</h1>\n");
    for (String line : information) {
      out.append("<p>").append(escape(line)).append("</p>\n");
    }
    for (Section section : sections) {
      out.append("<h2>").append(escape(section.title)).append("</h2>\n<table border=\"1\">\n");
      // Header cells use th and data rows use td, both escaped by row().
      row(out, "th", section.header);
      for (String[] row : section.rows) {
        row(out, "td", row);
      }
      out.append("</table>\n");
    }
    return out.append("</body>\n</html>\n").toString();
  }

  private static void row(StringBuilder out, String cell, String[] values) {
    out.append("<tr>");
    for (String value : values) {
      out.append('<').append(cell).append('>').append(escape(value)).append("</").append(cell).append('>');
    }
    out.append("</tr>\n");
  }

  private static String escape(String text) {
    // The ampersand is replaced first so that the entities added by the later replacements are not
    // escaped a second time.
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private String text() {
    // The underline repeats "=" once per title character, as a setext-style heading.
    StringBuilder out = new StringBuilder(title).append('\n').append("=".repeat(title.length())).append('\n');
    for (String line : information) {
      out.append(line).append('\n');
    }
    for (Section section : sections) {
      out.append('\n').append(section.title).append('\n').append("-".repeat(section.title.length())).append('\n');
      // The header is measured with the rows so that every column is at least as wide as its name.
      int[] widths = new int[section.header.length];
      List<String[]> rows = new ArrayList<String[]>();
      rows.add(section.header);
      rows.addAll(section.rows);
      for (String[] row : rows) {
        for (int i = 0; i < row.length; i++) {
          widths[i] = Math.max(widths[i], row[i].length());
        }
      }
      for (String[] row : rows) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
          // Each cell is left-justified to its column width plus two spaces, for example width 5
          // gives the format "%-7s".
          line.append(String.format("%-" + (widths[i] + 2) + "s", row[i]));
        }
        // Stripping removes the padding after the last column so that lines end without trailing
        // blanks.
        out.append(line.toString().stripTrailing()).append('\n');
      }
    }
    return out.toString();
  }
}
