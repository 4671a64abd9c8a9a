package cern.fesa.model.type;

/**
 * The kinds of FESA projects.
 */
public enum ProjectType {
  /** A project holding the design of one FESA class */
  CLASS_PROJECT,
  /** A project holding a deploy unit and its instances per FEC */
  DEPLOY_UNIT_PROJECT
}
