/*
 * Stands in for Google Play services' SafetyNetApi (com.google.android.gms.safetynet): only the
 * reCAPTCHA answer the code reads.
 */
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class RecaptchaTokenResponse {
        private final String tokenResult;

        public RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
