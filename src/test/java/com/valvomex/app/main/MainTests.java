package com.valvomex.app.main;

import android.os.Looper;

import com.valvomex.app.DBHelper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the main-area tests. */
final class MainTests {
    static final String EMAIL = "miner@example.com";
    static final String TOKEN = "tok-miner-1";

    private MainTests() {
    }

    /** A user logged in before, who has already answered the set-PIN prompt. */
    static void loggedIn() {
        DBHelper.saveUserCredentials(TOKEN, EMAIL);
        DBHelper.setPincodeCanceled();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
