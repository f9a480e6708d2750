/*
 * Stand-in for Crashlytics Answers (com.crashlytics.android.answers.Answers), which can't be had
 * here: it writes each custom event to the log and keeps it in memory, so the host can see which
 * events were sent.
 */
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    private final List<CustomEvent> logged = new ArrayList<>();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public synchronized void logCustom(CustomEvent event) {
        Log.i("Answers", "custom event " + event);
        logged.add(event);
    }

    /** The events logged so far, oldest first. */
    public synchronized List<CustomEvent> getLogged() {
        return new ArrayList<>(logged);
    }
}
