/*
 * Stands in for com.telritro.passcodeview.interfaces.AuthenticationListener (the PIN pad library is
 * not served): told whether an entered PIN matched.
 */
package com.telritro.passcodeview.interfaces;

public interface AuthenticationListener {
    void onAuthenticationSuccessful();

    void onAuthenticationFailed();
}
