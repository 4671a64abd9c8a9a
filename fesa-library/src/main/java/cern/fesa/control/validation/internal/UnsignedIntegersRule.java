package cern.fesa.control.validation.internal;

import cern.fesa.model.exception.FesaException;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of an unsigned integer type are held in items of the next wider signed type (e.g. the
 * min and max items of an unsigned value-item), so that every value fits.
 */
public final class UnsignedIntegersRule {

  private static final Map<String, String> SIGNED_TYPES = new HashMap<String, String>();

  static {
    SIGNED_TYPES.put("uint8_t", "int16_t");
    SIGNED_TYPES.put("uint16_t", "int32_t");
    SIGNED_TYPES.put("uint32_t", "int64_t");
  }

  private UnsignedIntegersRule() {
  }

  /**
   * @param unsignedType an unsigned integer type, e.g. uint16_t
   * @return the signed type that holds all its values, e.g. int32_t
   * @throws FesaException when there is no such type (uint64_t) or the type is no unsigned integer type
   */
  public static String getSignedType(String unsignedType) throws FesaException {
    String signedType = SIGNED_TYPES.get(unsignedType);
    if (signedType == null) {
      throw new FesaException("No signed type holds the values of " + unsignedType);
    }
    return signedType;
  }
}
