/*
 * Hands a prepared custom event to the shared Answers instance for logging, without changing it.
 */
package com.valvomex.app.tracker;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class AnswersEventHelper {

    public static void sendEvent(CustomEvent customEvent) {
        Answers.getInstance().logCustom(customEvent);
    }
}
