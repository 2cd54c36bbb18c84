/*
 * Checks under Robolectric that a boolean preference kept by UtilityFunctions reads false before
 * any save, follows each value saved, and reads false again once deleteSdkSharedPrefs removes its
 * key.
 */
package com.pelvinex.cbp.sdk.facade.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The once-only flags (root detection clean-up, session binding) that the SDK keeps in the app's
 * preferences, and the reset that clears them.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityFunctionsTest {

    @Test
    public void flagReadsFalseUntilSavedAndFalseAgainAfterItIsDeleted() {
        // Runs before any UtilityFunctions call and passes the Robolectric application to
        // ContextHelper.
        ContextHelper.getInstance(RuntimeEnvironment.getApplication());
        // A key built from this class's name keeps the flag apart from the other keys in the
        // preferences.
        String flag = UtilityFunctionsTest.class.getName() + ".flag";

        // A key that was never saved must read false.
        assertFalse(UtilityFunctions.retrieveBooleanFromPreference(flag));
        UtilityFunctions.saveBooleanInSharedPreference(flag, true);
        assertTrue(UtilityFunctions.retrieveBooleanFromPreference(flag));
        // Saving false after true checks that a stored value is overwritten.
        UtilityFunctions.saveBooleanInSharedPreference(flag, false);
        assertFalse(UtilityFunctions.retrieveBooleanFromPreference(flag));
        UtilityFunctions.saveBooleanInSharedPreference(flag, true);
        // The flag is set to true first, so the false read after the delete can only come from
        // removing the key.
        UtilityFunctions.deleteSdkSharedPrefs(flag);
        assertFalse(UtilityFunctions.retrieveBooleanFromPreference(flag));
    }
}
