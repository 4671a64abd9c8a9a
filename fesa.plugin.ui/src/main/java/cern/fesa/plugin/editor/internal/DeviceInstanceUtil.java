package cern.fesa.plugin.editor.internal;

import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.FesaEntityFactory;
import cern.fesa.model.exception.FesaException;
import cern.fesa.plugin.core.PluginUtils;
import cern.fesa.plugin.job.ValidationJob;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;

/**
 * Helpers of the instance (device) documents.
 */
public final class DeviceInstanceUtil {

  private DeviceInstanceUtil() {
  }

  /**
   * Validates a workspace instance; its problems become FESA problem markers of its file.
   * @return true when it has no error
   */
  public static boolean checkDocumentValidity(FesaDocument doc) throws CoreException {
    return ValidationJob.validate(PluginUtils.getIFile(doc), doc);
  }

  /**
   * Writes a FESA document's DOM into a file, replacing it.
   */
  public static void persist(Document doc, File target) throws FesaException {
    new FesaDocument(target).write(FesaEntityFactory.newFesaEntity(doc));
  }
}
