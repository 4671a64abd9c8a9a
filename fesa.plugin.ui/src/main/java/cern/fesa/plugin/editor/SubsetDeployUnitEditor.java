package cern.fesa.plugin.editor;

/**
 * The editor of deploy-unit subsets (.deploysubset).
 */
public class SubsetDeployUnitEditor extends FesaEditor {
}
