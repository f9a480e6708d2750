/*
 * Checked exception with an optional detail message; the no-argument form leaves the message null.
 */
package com.valvomex.app;

public class NoAuthException extends Exception {

    public NoAuthException() {
    }

    public NoAuthException(String detailMessage) {
        super(detailMessage);
    }

}
