package cern.fesa.model.instance.mutable;

import org.w3c.dom.Element;

/**
 * A thread element of the prio-management block; its priority and CPU affinity mask are the
 * element's attributes (the mask in hexadecimal). A null value means the attribute is absent.
 */
public class MutableThread {

  private static final String PRIORITY = "priority";
  private static final String AFFINITY = "affinity";

  private final Element thread;

  MutableThread(Element thread) {
    this.thread = thread;
  }

  /**
   * @return the thread name
   */
  public String getName() {
    return thread.getAttribute("name");
  }

  /**
   * @return the priority, null when none is set
   * @throws NumberFormatException when the attribute is no integer
   */
  public Integer getPriority() {
    return thread.hasAttribute(PRIORITY) ? Integer.valueOf(thread.getAttribute(PRIORITY).trim()) : null;
  }

  /**
   * @param priority the priority, null to remove it
   */
  public void setPriority(Integer priority) {
    if (priority == null) {
      thread.removeAttribute(PRIORITY);
    } else {
      thread.setAttribute(PRIORITY, priority.toString());
    }
  }

  /**
   * @return the affinity mask (64 bits), null when none is set
   * @throws NumberFormatException when the attribute is no hexadecimal number
   */
  public Long getAffinity() {
    if (!thread.hasAttribute(AFFINITY)) {
      return null;
    }
    return Long.parseUnsignedLong(thread.getAttribute(AFFINITY).trim(), 16);
  }

  /**
   * @param affinity the affinity mask, written in hexadecimal (as unsigned 64 bits); null to remove it
   */
  public void setAffinity(Long affinity) {
    if (affinity == null) {
      thread.removeAttribute(AFFINITY);
    } else {
      thread.setAttribute(AFFINITY, Long.toHexString(affinity));
    }
  }
}
