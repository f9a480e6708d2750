/*
 * Stands in for Google Play services' SafetyNetClient (com.google.android.gms.safetynet): the
 * reCAPTCHA sign-in service can't be had here, so verifyWithRecaptcha passes the user at once and
 * answers with a token naming the site key ("rc.<site key>.<random>"), which the stand-in server
 * accepts once for that key. A blank site key fails as the real service does, with an ApiException.
 */
package com.google.android.gms.safetynet;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class SafetyNetClient {

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Activity activity;

    SafetyNetClient(Activity activity) {
        this.activity = activity;
    }

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        if (activity == null || siteKey == null || siteKey.trim().isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "no site key")));
        }
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse(
                "rc." + siteKey + "." + Long.toHexString(RANDOM.nextLong())));
    }
}
