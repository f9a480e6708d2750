/*
 * Checks DBHelper's local store directly: the defaults on a first start, saving and deleting the
 * token, moving a plain token written under the older keys into the encrypted entry, and refusing
 * a stored token whose bytes were altered. Some tests read and write the SharedPreferences file
 * behind DBHelper themselves. Those tests depend on the file name "valvomex" and on the "login",
 * "token" and "tokenEnc" keys.
 */
package com.valvomex.app.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.valvomex.app.DBHelper;
import com.valvomex.app.StandIn;
import com.valvomex.app.models.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules of the local store that the start and log-in screens depend on. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Before
    public void setUp() {
        StandIn.reset();
    }

    /** DBHelper's own store and the key it keeps the token under. */
    private static SharedPreferences prefs() {
        // Opens the same private preferences file that DBHelper's getters read, so edits made here
        // are seen by them.
        return RuntimeEnvironment.getApplication().getSharedPreferences("valvomex", Context.MODE_PRIVATE);
    }

    @Test
    public void firstStartDefaults() {
        UserSettings settings = DBHelper.getUserSettings(false);
        assertTrue(settings.isUseNotific());
        assertEquals("", settings.getLogin());
        assertEquals("", settings.getToken());
        // On a first start no PIN is set, and that is reported as null, not as an empty array.
        assertNull(DBHelper.getPincode());
    }

    @Test
    public void tokenRoundTripsAndIsDeleted() {
        DBHelper.saveUserCredentials("tok-miner-1", "miner@example.com");
        assertEquals("tok-miner-1", DBHelper.getTokenEnc());
        assertEquals("tok-miner-1", DBHelper.getUserSettings(false).getToken());

        DBHelper.deleteUserCredentials();
        // After deletion getTokenEnc returns an empty string rather than null.
        assertEquals("", DBHelper.getTokenEnc());
    }

    @Test
    public void plainTokenOfAnOlderVersionIsMovedToTheEncryptedOne() {
        // commit() writes synchronously, so both values are in place before setTokenEnc reads
        // them.
        prefs().edit().putString("login", "miner@example.com").putString("token", "tok-miner-1").commit();
        DBHelper.setTokenEnc();
        // setTokenEnc must run before deleteUnsafeToken; in the other order the plain token would
        // be gone before it could be copied.
        DBHelper.deleteUnsafeToken();

        assertEquals("tok-miner-1", DBHelper.getTokenEnc());
        assertEquals("", DBHelper.getUserSettings(true).getToken());
    }

    @Test
    public void tamperedStoredTokenIsRejected() {
        DBHelper.saveUserCredentials("tok-miner-1", "miner@example.com");
        byte[] stored = Base64.decode(prefs().getString("tokenEnc", ""), Base64.DEFAULT);
        // Flipping the lowest bit of the first stored byte changes the content but keeps it valid
        // Base64, so the rejection comes from the altered bytes and not from unreadable text.
        stored[0] ^= 1;
        prefs().edit().putString("tokenEnc", Base64.encodeToString(stored, Base64.DEFAULT)).commit();

        // A token that cannot be read back gives an empty string, the same as having no token.
        assertEquals("", DBHelper.getTokenEnc());
    }
}
