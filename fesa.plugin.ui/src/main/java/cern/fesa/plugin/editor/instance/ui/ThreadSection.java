/*
 * Renders thread settings as form widgets: threadGroup makes a titled section and calls thread
 * once per entry of the given collection, in its iteration order. Each thread gets a bold heading,
 * a separator and a two-column grid with priority and affinity text fields. Typing into a field
 * decodes the text and stores the number, or null when it cannot be decoded, into the
 * MutableThread, then marks the editor dirty; losing focus clears any text that does not decode.
 */
package cern.fesa.plugin.editor.instance.ui;

import cern.fesa.model.instance.mutable.MutableThread;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class ThreadSection {

  private FormToolkit toolkit;
  private InstanceGraphicalEditor editor;

  public ThreadSection(final FormToolkit toolkit,
      final InstanceGraphicalEditor editor) {
    this.toolkit = toolkit;
    this.editor = editor;
  }

  public Section threadGroup(final String name,
      final Collection<MutableThread> threads,
      final Composite p) {
    // An empty collection still yields a titled section with no content; the caller filters empty
    // groups out.
    Section s = toolkit.createSection(p, Section.TITLE_BAR);
    s.setText(name);
    s.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Composite composite = toolkit.createComposite(s);
    composite.setLayout(new GridLayout());
    s.setClient(composite);

    for (MutableThread thread : threads) {
      thread(thread, composite);
    }

    return s;
  }

  public void thread(final MutableThread thread, final Composite p) {
    // Takes the first entry of the parent font's data for its family name.
    FontData fontData = p.getFont().getFontData()[0];
    // The heading font uses the parent font's family at 11 point bold, and a new Font is made for
    // every thread and disposed with its label.
    Font font = new Font(p.getDisplay(), new FontData(fontData.getName(), 11, SWT.BOLD));

    Label lThreadName = toolkit.createLabel(p, thread.getName());
    lThreadName.addDisposeListener(e -> font.dispose());
    lThreadName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    lThreadName.setFont(font);
    lThreadName.setForeground(toolkit.getColors().getColor(
        IFormColors.TB_TOGGLE));
    new Label(p, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(new GridData(
        GridData.FILL_HORIZONTAL));

    Composite comp = toolkit.createComposite(p);
    // Equal-width columns, so the labels get as much room as the text fields.
    comp.setLayout(new GridLayout(2, true));
    comp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    Label lPriority = new Label(comp, SWT.NONE);
    lPriority.setText(Messages.get(Message.PRIORITY));
    lPriority.setLayoutData(new GridData());
    final Text fPriority = new Text(comp, SWT.SINGLE | SWT.BORDER);
    // A missing priority leaves the field empty; no listener is attached yet, so this does not
    // mark the editor dirty.
    if (thread.getPriority() != null) {
      fPriority.setText(thread.getPriority().toString());
    }
    fPriority.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    fPriority.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent evt) {
        try {
          // Integer.decode accepts decimal, hex and octal forms: "0x10" and "#10" give 16, "010"
          // gives 8, and "-3" gives -3; an empty or non-numeric text throws and clears the
          // priority instead.
          Integer priority = Integer.decode(fPriority.getText());
          thread.setPriority(priority);
        } catch (NumberFormatException e) {
          thread.setPriority(null);
        }
        editor.setDirtyFlag();
      }
    });
    fPriority.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
      }

      public void focusLost(FocusEvent e) {
        try {
          Integer.decode(fPriority.getText());
        } catch (NumberFormatException ex) {
          // Clearing the field fires the modify listener above, which stores null again and marks
          // the editor dirty.
          fPriority.setText(""); //$NON-NLS-1$
        }
      }
    });

    Label lAffinity = new Label(comp, SWT.NONE);
    lAffinity.setText(Messages.get(Message.AFFINITY));
    lAffinity.setLayoutData(new GridData());
    final Text fAffinity = new Text(comp, SWT.SINGLE | SWT.BORDER);
    if (thread.getAffinity() != null) {
      // Shown in hex so that it round-trips through Long.decode below: an affinity of 5 displays
      // as "0x5" and decodes back to 5.
      fAffinity.setText("0x" + Long.toHexString(thread.getAffinity())); //$NON-NLS-1$
    }
    fAffinity.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    fAffinity.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent evt) {
        try {
          // Any text Long.decode rejects, including an empty field, sets the affinity to null
          // rather than keeping the previous value.
          Long affinity = Long.decode(fAffinity.getText());
          thread.setAffinity(affinity);
        } catch (NumberFormatException e) {
          thread.setAffinity(null);
        }
        editor.setDirtyFlag();
      }
    });
    fAffinity.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
      }

      public void focusLost(FocusEvent e) {
        try {
          Long.decode(fAffinity.getText());
        } catch (NumberFormatException ex) {
          // As for priority, this clears the field, and the resulting modify event records a null
          // affinity.
          fAffinity.setText(""); //$NON-NLS-1$
        }
      }
    });
  }

}
