/*
 * Stands in for com.telritro.passcodeview.interfaces.NewPasswordListener (the PIN pad library is
 * not served): the steps of entering a new PIN twice.
 */
package com.telritro.passcodeview.interfaces;

public interface NewPasswordListener {
    /** The first entry is done; the same PIN is asked again. */
    void newPasswordRepeat();

    /** The second entry differed from the first; entry starts over. */
    void onWrongSecondPassword();
}
