/*
 * Stand-in for Facebook Conceal (served, but its crypto is a native Android library that cannot run
 * on a JVM): a small working replacement of the members utils/Utils.encrypt and decrypt call.
 * It MACs the data with HmacSHA256 (javax.crypto) under a key kept in SharedPreferences.
 */
package com.facebook.crypto.exception;

public class CryptoInitializationException extends Exception {
    public CryptoInitializationException(Throwable cause) {
        super(cause);
    }
}
