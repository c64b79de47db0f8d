/*
 * Checks SimpleTools.isNumeric against the signed decimals the calibration boxes accept, and
 * checks the unit sign returned for each unit letter.
 */
package com.valbenia.engbird.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SimpleToolsTest {

    @Test
    public void calibrationBoxesTakeSignedDecimalsOnly() {
        // The sign, the digits before the point and the fractional part are each optional. At
        // least one digit is needed and at most one point is allowed, and a comma does not count
        // as a decimal point.
        assertTrue(SimpleTools.isNumeric("-1.5"));
        assertTrue(SimpleTools.isNumeric("+2"));
        assertTrue(SimpleTools.isNumeric(".5"));
        assertFalse(SimpleTools.isNumeric(""));
        assertFalse(SimpleTools.isNumeric("-"));
        assertFalse(SimpleTools.isNumeric("1.2.3"));
        assertFalse(SimpleTools.isNumeric("1,5"));
    }

    @Test
    public void unitSignFollowsTheSavedUnit() {
        assertEquals("\u2109", SimpleTools.getTemperatureUnitString("F"));
        assertEquals("\u2103", SimpleTools.getTemperatureUnitString("C"));
    }
}
