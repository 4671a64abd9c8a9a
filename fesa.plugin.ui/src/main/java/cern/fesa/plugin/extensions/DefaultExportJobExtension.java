package cern.fesa.plugin.extensions;

import cern.fesa.model.document.FesaDocument;

import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What the export job does after each exported document (the lab binds its own in fesa-services.properties).
 */
public class DefaultExportJobExtension {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultExportJobExtension.class);

  /**
   * Called after the file's document is exported to the database.
   * @param file the exported file
   * @param fesaDocument its document
   */
  public void afterSingleExport(IFile file, FesaDocument fesaDocument) {
    LOGGER.debug("{} exported", file.getFullPath());
  }
}
