/*
 * Builds one section per deployment unit file and lets the user check which stored instance
 * definitions to take from each. Each section has a bold unit name, a FEC-name filter field, a
 * two-level checkable tree (FEC groups above instances) and Select All / Clear All buttons. The
 * definitions come from DataBaseManager, queried by the file name without its extension. They are
 * sorted by FEC name so that populateTree can group them. createControl sets up the scrolled area
 * and the instanceTrees map, which refreshInstances refills, and getInstantiations(IFile) then
 * collects the checked leaf definitions from the tree stored for that file. Check changes cascade
 * down to children and up one level to the parent.
 */
package cern.fesa.plugin.wizard.page;

import cern.fesa.control.database.DataBaseManager;
import cern.fesa.control.instantiation.InstantiationDefinition;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.message.Message;
import cern.fesa.plugin.message.Messages;
import cern.fesa.utils.file.FileUtils;
import cern.fesa.utils.service.ServiceLocator;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wizard page containing, for each deployment unit, a tree structure of its FEC instances ({@link
 * InstantiationDefinition}).
 * 
 */
public class InstantiationUnitSelectionPage extends WizardPage {
	private static final Logger LOGGER = LoggerFactory.getLogger(InstantiationUnitSelectionPage.class);

	/**
	 * The order of this list gives the order of the sections on the page.
	 */
	private final List<IFile> fesaFiles;
	/**
	 * Keyed by deployment unit file; cleared and refilled by refreshInstances, then read by
	 * getInstantiations(IFile).
	 */
	private Map<IFile, Tree> instanceTrees;
	private ScrolledComposite scroll;

	/**
	 * Reacts only to checkbox toggles (detail CHECK), not to plain row selection. It sets the
	 * whole subtree to the new state, then recomputes the immediate parent, which is enough for
	 * the two-level FEC/instance tree.
	 */
	private class TreeCheckSelectionListener implements Listener {

		public void handleEvent(Event event) {
			if (event.detail == SWT.CHECK) {
				TreeItem item = (TreeItem) event.item;
				boolean checked = item.getChecked();
				checkItems(item, checked);
				checkPath(item.getParentItem());
			}
		}

	}

	/**
	 * Constructor.
	 * 
	 * @param fesaFiles
	 *            the deployment unit files to show the instances of
	 */
	public InstantiationUnitSelectionPage(List<IFile> fesaFiles) {
		super(Messages.get(Message.EXTRACT_INSTANCES_TITLE));
		setTitle(Messages.get(Message.EXTRACT_INSTANCES_TITLE));
		setDescription(Messages.get(Message.EXTRACT_INSTANCES_DESCRIPTION));

		this.fesaFiles = fesaFiles;
	}

	@Override
	public void createControl(Composite parent) {
		scroll = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);

		scroll.setExpandHorizontal(true);
		scroll.setExpandVertical(true);
		setControl(scroll);
		// Must exist before refreshInstances, which clears and fills it.
		instanceTrees = new HashMap<>(fesaFiles.size());

		refreshInstances();
	}

	/**
	 * Each call builds a new container and makes it the scroll content. Sections are added file by
	 * file, so an exception stops the loop and leaves the sections already built, followed by the
	 * error label.
	 */
	public void refreshInstances() {
		final Composite container = new Composite(scroll, SWT.NONE);
		scroll.setContent(container);

		// Three columns: most rows span all three, and the bottom row of each section holds a
		// spacer, Select All and Clear All.
		GridLayout layout = new GridLayout(3, false);
		layout.marginHeight = 20;
		layout.marginWidth = 20;
		container.setLayout(layout);

		instanceTrees.clear();

		final TreeCheckSelectionListener treeListener = new TreeCheckSelectionListener();

		try {
			for (IFile fesaFile : fesaFiles) {
				// The file name without extension is both the displayed unit name and the database
				// key for its instances.
				final String deployUnintName = FileUtils.getNameWithoutExtension(fesaFile.getLocation().toFile());

				final Label name = new Label(container, SWT.NONE);
				GridData dataLayout = new GridData(SWT.BEGINNING, SWT.CENTER, true, false);
				dataLayout.horizontalSpan = 3;
				name.setLayoutData(dataLayout);
				name.setText(deployUnintName);
				FontDescriptor boldDescriptor = FontDescriptor.createFrom(name.getFont()).setStyle(SWT.BOLD);
				// The bold font is shared by the unit name label and its filter field, and disposed
				// with the label.
				Font boldFont = boldDescriptor.createFont(name.getDisplay());
				name.setFont(boldFont);
				// The bold font is created per unit, so the dispose listener frees it rather than
				// leaving it for the display.
				name.addDisposeListener(e -> boldFont.dispose());

				Composite compositeFilter = new Composite(container, SWT.NONE);
				dataLayout = new GridData(SWT.FILL, SWT.FILL, true, false);
				dataLayout.horizontalSpan = 3;
				compositeFilter.setLayoutData(dataLayout);
				compositeFilter.setLayout(new GridLayout(2, false));

				Label fecFilterName = new Label(compositeFilter, SWT.NONE);
				fecFilterName.setText(Messages.get(Message.FILTER_FEC_NAME));
				dataLayout = new GridData(SWT.FILL, SWT.FILL, true, false);
				final Text fecFilter = new Text(compositeFilter, SWT.BORDER);
				fecFilter.setLayoutData(dataLayout);
				fecFilter.setFont(boldFont);

				final Tree tree = new Tree(container, SWT.FULL_SELECTION | SWT.BORDER | SWT.CHECK);
				// Registered before the tree is filled, so getInstantiations finds it even when
				// the unit has no instances.
				instanceTrees.put(fesaFile, tree);
				dataLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
				dataLayout.horizontalSpan = 3;
				dataLayout.heightHint = 200;
				tree.setLayoutData(dataLayout);
				tree.setHeaderVisible(true);
				tree.addListener(SWT.Selection, treeListener);

				TreeColumn fecName = new TreeColumn(tree, SWT.NONE);
				fecName.setText("FEC Name");
				fecName.setWidth(200);

				TreeColumn serverName = new TreeColumn(tree, SWT.NONE);
				serverName.setText("Server Name");
				serverName.setWidth(250);

				TreeColumn duVersion = new TreeColumn(tree, SWT.NONE);
				duVersion.setText("Version");
				// Packed with no items yet, so the Version column is sized to its header.
				duVersion.pack();

				final List<InstantiationDefinition> instances = ServiceLocator.getService(DataBaseManager.class)
						.getInstantiationDefinitions(deployUnintName);

				// The returned list is sorted in place. populateTree depends on equal FEC names
				// being adjacent.
				Collections.sort(instances, new Comparator<InstantiationDefinition>() {

					@Override
					public int compare(InstantiationDefinition def1, InstantiationDefinition def2) {
						return def1.getFecName().compareTo(def2.getFecName());
					}
				});

				populateTree(instances, tree);

				// Each edit removes every item and rebuilds the tree from the full sorted list, so
				// any check marks made before are lost.
				fecFilter.addModifyListener(new ModifyListener() {

					@Override
					public void modifyText(ModifyEvent event) {
						String searchString = fecFilter.getText();
						tree.removeAll();

						populateTree(filterInstances(instances, searchString), tree);
					}
				});

				// The spacer fills the first column so that the two buttons sit at the right.
				Composite emptyComposite = new Composite(container, SWT.NONE);
				dataLayout = new GridData(SWT.FILL, SWT.CENTER, true, false);
				emptyComposite.setLayoutData(dataLayout);

				Button selectAll = new Button(container, SWT.NONE);
				// The tree is stored on each button so its listener can find the tree it acts on.
				selectAll.setData(tree);
				selectAll.setText(Messages.get(Message.SELECT_ALL));
				selectAll.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event event) {
						checkTree((Tree) event.widget.getData(), true);
					}
				});

				Button deselectAll = new Button(container, SWT.NONE);
				deselectAll.setData(tree);
				deselectAll.setText(Messages.get(Message.CLEAR_ALL));
				deselectAll.addListener(SWT.Selection, new Listener() {

					@Override
					public void handleEvent(Event event) {
						checkTree((Tree) event.widget.getData(), false);
					}
				});

				// Recomputed after each unit so vertical scrolling reaches every section built so
				// far; width 0 adds no horizontal minimum.
				scroll.setMinSize(0, container.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
			}
		} catch (Exception e) {
			// Any failure, such as a database error, is logged and its message shown in the page
			// in place of the remaining sections.
			LOGGER.error("Error retrieving instances from database", e);
			Label l = new Label(container, SWT.LEFT | SWT.WRAP);
			l.setText(e.getMessage());
		}

		container.layout();
	}

	public List<InstantiationDefinition> filterInstances(List<InstantiationDefinition> instances, String searchString) {
		// An empty filter returns the same list. Otherwise the match is a case-sensitive substring
		// test: "ab" keeps "xab1" but not "AB1".
		if (searchString.isEmpty()) {
			return instances;
		} else {
			return instances.stream()
					.filter(def -> def.getFecName().contains(searchString))
					.collect(Collectors.toList());
		}
	}

	/**
	 * Expects the list sorted by FEC name and opens a new group item whenever the name differs
	 * from the previous one. Sorted A, A, B gives group A with two children and group B with one,
	 * while unsorted A, B, A would give three groups. Group items carry no data, and leaves carry
	 * their definition.
	 */
	public void populateTree(List<InstantiationDefinition> instances, Tree tree) {
		TreeItem fecItem = null;
		for (InstantiationDefinition instance : instances) {
			final String fec = instance.getFecName();

			if (fecItem == null || !(fecItem.getText().equals(fec))) {
				fecItem = new TreeItem(tree, SWT.BORDER | SWT.CHECK);
				fecItem.setText(fec);
			}

			final TreeItem item = new TreeItem(fecItem, SWT.BORDER | SWT.CHECK);
			item.setData(instance);
			item.setText(new String[] { instance.getFecName(), instance.getServerName(), instance.getVersion() });
		}
	}

	public List<InstantiationDefinition> getInstantiations(IFile fesaFile) {
		Tree tree = instanceTrees.get(fesaFile);
		// Starts at the top-level FEC groups; the recursive overload collects the checked leaves.
		return getInstantiations(tree.getItems());
	}

	private void checkTree(Tree tree, boolean checked) {
		for (TreeItem item : tree.getItems()) {
			checkItems(item, checked);
		}
	}

	/**
	 * Sets the checked state of an item and, recursively, of all its children.
	 * 
	 * @param item
	 *            TreeItem which will be checked.
	 * @param checked
	 *            The value we want to set it to.
	 */
	private void checkItems(TreeItem item, boolean checked) {
		// Any grayed state is cleared so the item shows a plain checked or unchecked box.
		item.setGrayed(false);
		item.setChecked(checked);
		for (TreeItem child : item.getItems()) {
			checkItems(child, checked);
		}
	}

	/**
	 * The parent becomes checked only if every child is checked. A top-level item has a null
	 * parent, and then nothing changes.
	 */
	private void checkPath(TreeItem parent) {
		if (parent != null) {
			for (TreeItem child : parent.getItems()) {
				if (!child.getChecked()) {
					parent.setChecked(false);
					return;
				}
			}
			parent.setChecked(true);
			return;
		}
	}

	/**
	 * Items without data are FEC groups and are searched recursively. Only checked leaves are
	 * collected, so a group's own check state does not count.
	 */
	private List<InstantiationDefinition> getInstantiations(TreeItem[] items) {
		List<InstantiationDefinition> instances = new LinkedList<>();
		for (TreeItem item : items) {
			InstantiationDefinition def = (InstantiationDefinition) item.getData();

			if (def == null) {
				instances.addAll(getInstantiations(item.getItems()));
			} else {
				if (item.getChecked()) {
					instances.add(def);
				}
			}
		}
		return instances;
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			// Refreshes the page's controls each time it is shown.
			PluginUtils.refreshControls(getControl());
		}
	}
}
