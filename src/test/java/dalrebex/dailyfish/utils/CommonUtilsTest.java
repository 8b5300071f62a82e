/*
 * Checks the three validators in CommonUtils on accepted and rejected sample inputs, including
 * null, for which each must return false rather than throw.
 */
package dalrebex.dailyfish.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The validators the forms and the reply parsing use.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void isValidStringRejectsAbsentBlankAndJsonNull() {
        assertTrue(CommonUtils.isValidString("Kochi"));
        assertFalse(CommonUtils.isValidString(null));
        assertFalse(CommonUtils.isValidString(""));
        // Whitespace alone counts as blank, so the check does more than test for an empty string.
        assertFalse(CommonUtils.isValidString("   "));
        // The text "null" is rejected as well, because a JSON null read as a string can come out
        // as that text.
        assertFalse(CommonUtils.isValidString("null"));
    }

    @Test
    public void isValidEmailTakesTheTextAsTyped() {
        assertTrue(CommonUtils.isValidEmail("asha@mail.example"));
        assertFalse(CommonUtils.isValidEmail("asha@"));
        // A space where the @ belongs makes the address invalid; the text is checked exactly as
        // typed.
        assertFalse(CommonUtils.isValidEmail("asha mail.example"));
        assertFalse(CommonUtils.isValidEmail(null));
    }

    @Test
    public void isValidPhoneTakesTenDigitsOnly() {
        assertTrue(CommonUtils.isValidPhone("9876543210"));
        assertFalse(CommonUtils.isValidPhone("987654321"));
        assertFalse(CommonUtils.isValidPhone("98765432101"));
        // Ten digits with a space among them is still rejected: the whole text must be exactly ten
        // digits, and this one is eleven characters long.
        assertFalse(CommonUtils.isValidPhone("98765 43210"));
        assertFalse(CommonUtils.isValidPhone(null));
    }
}
