package gsi.fesa.plugin.message;

/**
 * Keys of the texts of the lab's plug-in parts, read with {@link MessagesGSI#get}. The texts are in the bundle
 * messages.properties of this package.
 */
public enum MessageGSI {
  EXPORT_INSTANCE_TO_DATABASE,
  UPDATE_FEC_CONFIGURATION,
  UPDATE_FEC_CONFIGURATION_DESCRIPTION,
  UPDATE_FEC_CONFIGURATION_STARTFILE,
  UPDATE_FEX_ZIP_FILE_ON_SERVER
}
