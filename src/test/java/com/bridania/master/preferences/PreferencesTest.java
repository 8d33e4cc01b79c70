/*
 * Checks two preference rules. First, clearing the active app's preferences ends the sync login
 * but keeps the sync password, and that password never appears as plain text in the
 * "SecurePreferences" store. Second, the active app id falls back to the master app id until
 * another id is put, and again after the global preferences are wiped.
 */
package com.bridania.master.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Test
    public void syncPasswordOutlivesAClearOfTheAppStoreAndIsNotKeptInClearText() {
        AppPreferences prefs = PreferencesFactory.getActiveAppPreferences();
        prefs.setSyncUsername("fan");
        prefs.setSyncPassword("s3cret-pass");
        prefs.setSyncLoggedIn(true);
        assertTrue(prefs.isSyncLoggedInWithUserPass());

        // Clearing must reset the logged-in flag but leave the password readable through the
        // getter.
        prefs.clear();

        assertFalse(prefs.isSyncLoggedIn());
        assertEquals("s3cret-pass", prefs.getSyncPassword());
        // Dumps every entry of the private "SecurePreferences" file so the raw stored form can be
        // searched for the password.
        String file = RuntimeEnvironment.getApplication()
                .getSharedPreferences("SecurePreferences", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(file.contains("s3cret-pass"));
    }

    @Test
    public void theActiveAppIsTheMasterAppUntilAnotherIsPutEvenAfterAWipe() {
        GlobalPreferences global = PreferencesFactory.getGlobalPreferences();
        assertEquals(global.getMasterAppId(), global.getActiveAppId());
        global.putActiveAppId(40);
        assertEquals(40, PreferencesFactory.getActiveAppPreferences().getAppId());
        global.clear();
        // Once the global store is cleared, the factory must hand back the master app's
        // preferences again.
        assertEquals(global.getMasterAppId(), PreferencesFactory.getActiveAppPreferences().getAppId());
    }
}
