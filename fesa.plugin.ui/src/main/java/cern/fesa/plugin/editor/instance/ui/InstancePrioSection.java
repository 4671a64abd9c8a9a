/*
 * Builds the priority-management section by asking one ThreadSection to add a titled group for
 * each of three thread collections of the model, stacked in a single column. A group is created
 * only when its collection is non-empty, and the groups always appear in the same order:
 * concurrency layers, common event sources, then common management threads.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.mutable.MutablePrioManagement;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class InstancePrioSection {

  private MutablePrioManagement prio;
  private Composite parent;
  private FormToolkit toolkit;
  private Section section;
  private InstanceGraphicalEditor editor;

  public InstancePrioSection(final MutablePrioManagement prio,
      final Composite parent,
      final FormToolkit toolkit,
      final InstanceGraphicalEditor editor) {
    this.prio = prio;
    this.parent = parent;
    this.toolkit = toolkit;
    this.editor = editor;
    this.section = createSection();
  }

  public Section getSection() {
    return this.section;
  }

  private Section createSection() {
    Section s = toolkit.createSection(parent, Section.TITLE_BAR);
    s.setText(Messages.get(Message.PRIO_MANAGEMENT));
    s.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    Composite comp = toolkit.createComposite(s);
    comp.setLayout(new GridLayout());
    s.setClient(comp);

    // One helper instance is reused for all three groups; each call adds its widgets under comp,
    // and the returned sections are not kept.
    ThreadSection ts = new ThreadSection(toolkit, editor);

    if (!prio.getConcurrencyLayerThreads().isEmpty()) {
      ts.threadGroup(Messages.get(Message.CONCURRENCY_LAYERS),
          prio.getConcurrencyLayerThreads(), comp);
    }

    if (!prio.getCommonEventSourceThreads().isEmpty()) {
      ts.threadGroup(Messages.get(Message.COMMON_EVENT_SOURCES),
          prio.getCommonEventSourceThreads(), comp);
    }

    if (!prio.getCommonManagementThreads().isEmpty()) {
      ts.threadGroup(Messages.get(Message.COMMON_MANAGEMENT),
          prio.getCommonManagementThreads(), comp);
    }

    return s;
  }
}
