package com.valvomex.app.main;

import com.valvomex.app.DBHelper;
import com.valvomex.app.MainLooper;

import java.util.concurrent.Callable;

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
        MainLooper.waitFor(10000, condition);
    }
}
