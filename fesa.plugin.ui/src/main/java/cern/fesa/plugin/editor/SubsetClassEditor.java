package cern.fesa.plugin.editor;

/**
 * The editor of class subsets (.subset).
 */
public class SubsetClassEditor extends FesaEditor {
}
