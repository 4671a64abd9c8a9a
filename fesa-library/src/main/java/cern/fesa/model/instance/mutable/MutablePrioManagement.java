package cern.fesa.model.instance.mutable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The prio-management block of an instantiation unit: the server's threads by category.
 */
public class MutablePrioManagement {

  /** the prio-management element, null when the document has none */
  private final Element prioManagement;

  MutablePrioManagement(Element prioManagement) {
    this.prioManagement = prioManagement;
  }

  /**
   * @return the threads of the concurrency layers
   */
  public List<MutableThread> getConcurrencyLayerThreads() {
    return threads("concurrency-layers");
  }

  /**
   * @return the threads of the common event sources
   */
  public List<MutableThread> getCommonEventSourceThreads() {
    return threads("common-event-sources");
  }

  /**
   * @return the common management threads
   */
  public List<MutableThread> getCommonManagementThreads() {
    return threads("common-management");
  }

  private List<MutableThread> threads(String category) {
    List<MutableThread> threads = new ArrayList<>();
    for (Element thread : ChildElements.of(ChildElements.first(prioManagement, category), "thread")) {
      threads.add(new MutableThread(thread));
    }
    return threads;
  }
}
