/*
 * Stand-in for Facebook Conceal (served, but its crypto is a native Android library that cannot run
 * on a JVM): a small working replacement of the members utils/Utils.encrypt and decrypt call.
 * It MACs the data with HmacSHA256 (javax.crypto) under a key kept in SharedPreferences.
 */
package com.facebook.crypto;

import java.nio.charset.Charset;

/** Names what the data belongs to; the name is bound into the MAC. */
public class Entity {
    private final byte[] bytes;

    private Entity(String name) {
        bytes = name.getBytes(Charset.forName("UTF-8"));
    }

    public static Entity create(String name) {
        return new Entity(name);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
