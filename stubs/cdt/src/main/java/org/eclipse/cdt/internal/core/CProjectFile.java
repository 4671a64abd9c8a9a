// Stand-in for Eclipse CDT, with only the members the FESA plug-in calls (see stubs/cdt/plugin.xml).
package org.eclipse.cdt.internal.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ILock;
import org.eclipse.core.runtime.jobs.Job;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The project's {@code .cproject} file: one {@code storageModule} element per settings area (make
 * targets, managed build info), each read and replaced on its own.
 */
public final class CProjectFile {

  private static final String FILE_NAME = ".cproject";

  private static final String ROOT = "cproject";

  private static final String MODULE = "storageModule";

  private static final String MODULE_ID = "moduleId";

  /** Serializes the accesses; a job manager lock, so that a deadlock with a scheduling rule is resolved. */
  private static final ILock LOCK = Job.getJobManager().newLock();

  private CProjectFile() {
  }

  /**
   * @param project a project
   * @param moduleId the settings area
   * @return the module element of the project's file, null when the file or the module is missing
   * @throws CoreException when the file cannot be read
   */
  public static Element readModule(IProject project, String moduleId) throws CoreException {
    LOCK.acquire();
    try {
      Document document = read(project.getFile(FILE_NAME));
      return document == null ? null : findModule(document, moduleId);
    } finally {
      LOCK.release();
    }
  }

  /**
   * Replaces the module of the project's file (creating the file when missing) with a new one filled by
   * {@code content}, and writes the file.
   *
   * @param project a project
   * @param moduleId the settings area
   * @param content fills the new, empty module element (second argument), given the module it replaces
   *        (first argument, null when there was none)
   * @throws CoreException when the file cannot be read or written
   */
  public static void writeModule(IProject project, String moduleId, BiConsumer<Element, Element> content)
      throws CoreException {
    IFile file = project.getFile(FILE_NAME);
    LOCK.acquire();
    try {
      Document document = read(file);
      if (document != null) {
        // the transformer indents anew
        removeBlankText(document.getDocumentElement());
      } else {
        document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(document.createElement(ROOT));
      }
      Element old = findModule(document, moduleId);
      if (old != null) {
        old.getParentNode().removeChild(old);
      }
      Element module = addChild(document.getDocumentElement(), MODULE, MODULE_ID, moduleId);
      content.accept(old, module);

      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
      transformer.transform(new DOMSource(document), new StreamResult(bytes));
      InputStream stream = new ByteArrayInputStream(bytes.toByteArray());
      if (file.exists()) {
        file.setContents(stream, IResource.FORCE, null);
      } else {
        file.create(stream, IResource.FORCE, null);
      }
    } catch (CoreException e) {
      throw e;
    } catch (Exception e) {
      throw new CoreException(Status.error("Cannot write " + file.getFullPath(), e));
    } finally {
      LOCK.release();
    }
  }

  /**
   * Appends a new element to {@code parent}.
   *
   * @param parent parent element
   * @param name element name
   * @param attributes attribute names and values, alternating; null values are left out
   * @return the new element
   */
  public static Element addChild(Element parent, String name, String... attributes) {
    Element child = parent.getOwnerDocument().createElement(name);
    for (int i = 0; i < attributes.length; i += 2) {
      if (attributes[i + 1] != null) {
        child.setAttribute(attributes[i], attributes[i + 1]);
      }
    }
    parent.appendChild(child);
    return child;
  }

  /**
   * @param parent parent element
   * @param name element name
   * @return the child elements of that name, in document order
   */
  public static List<Element> children(Element parent, String name) {
    List<Element> result = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && node.getNodeName().equals(name)) {
        result.add((Element) node);
      }
    }
    return result;
  }

  private static Document read(IFile file) throws CoreException {
    if (!file.exists()) {
      return null;
    }
    try (InputStream in = file.getContents(true)) {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    } catch (CoreException e) {
      throw e;
    } catch (Exception e) {
      throw new CoreException(Status.error("Cannot read " + file.getFullPath(), e));
    }
  }

  private static void removeBlankText(Node node) {
    Node child = node.getFirstChild();
    while (child != null) {
      Node next = child.getNextSibling();
      if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().isBlank()) {
        node.removeChild(child);
      } else {
        removeBlankText(child);
      }
      child = next;
    }
  }

  private static Element findModule(Document document, String moduleId) {
    for (Element module : children(document.getDocumentElement(), MODULE)) {
      if (module.getAttribute(MODULE_ID).equals(moduleId)) {
        return module;
      }
    }
    return null;
  }
}
