/*
 * Tests how Version parses text and orders versions: major, then minor, then tiny, each compared
 * as a number; DEV sorts below every release; malformed or null text throws FesaException naming
 * the text.
 */
package cern.fesa.model.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cern.fesa.model.exception.FesaException;

import org.junit.Test;

public class VersionTest {

  @Test
  public void comparesMajorThenMinorThenTiny() throws Exception {
    Version version = new Version("7.4.0");
    assertTrue(version.greaterOrEqual(new Version(7, 4, 0)));
    assertTrue(version.greaterOrEqual(new Version(6, 9, 9)));
    // 7.4.0 is below 7.10.0 because 4 < 10 as numbers, though "4" sorts after "10" as text.
    assertTrue(version.lowerThan(new Version(7, 10, 0)));
    assertTrue(version.lowerThan(new Version(7, 4, 1)));
    assertFalse(version.lowerThan(new Version(7, 3, 12)));
  }

  @Test
  public void devIsLowerThanAnyRelease() throws Exception {
    // The surrounding spaces are dropped, since toString gives "DEV".
    Version dev = new Version(" DEV ");
    assertTrue(dev.isDev());
    assertEquals("DEV", dev.toString());
    assertTrue(dev.lowerThan(new Version(0, 0, 1)));
    assertFalse(dev.equals(new Version(0, 0, 0)));
  }

  @Test
  public void invalidTextFails() {
    for (String text : new String[] {"7.4", "7.4.x", "", null}) {
      try {
        new Version(text);
        fail(text);
      } catch (FesaException e) {
        // For null, string concatenation makes the expected message end in "null".
        assertEquals("Invalid version: " + text, e.getMessage());
      }
    }
  }
}
