/*
 * Stands in for Google Play services' SafetyNet entry point (com.google.android.gms.safetynet),
 * which can't be had here: it gives the reCAPTCHA client of the stand-in.
 */
package com.google.android.gms.safetynet;

import android.app.Activity;

public final class SafetyNet {

    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient(activity);
    }
}
