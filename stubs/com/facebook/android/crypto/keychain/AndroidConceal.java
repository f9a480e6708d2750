/*
 * Stand-in for Facebook Conceal (served, but its crypto is a native Android library that cannot run
 * on a JVM): a small working replacement of the members utils/Utils.encrypt and decrypt call.
 * It MACs the data with HmacSHA256 (javax.crypto) under a key kept in SharedPreferences.
 */
package com.facebook.android.crypto.keychain;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.keychain.KeyChain;

public class AndroidConceal {
    private static final AndroidConceal INSTANCE = new AndroidConceal();

    public static AndroidConceal get() {
        return INSTANCE;
    }

    public Crypto createDefaultCrypto(KeyChain keyChain) {
        return new Crypto(keyChain);
    }
}
