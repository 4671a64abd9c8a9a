package cern.fesa.plugin.editor;

/**
 * The editor of deploy units (.deploy).
 */
public class DeployUnitEditor extends FesaEditor {
}
