/*
 * Stand-in for Facebook Conceal (served, but its crypto is a native Android library that cannot run
 * on a JVM): a small working replacement of the members utils/Utils.encrypt and decrypt call.
 * It MACs the data with HmacSHA256 (javax.crypto) under a key kept in SharedPreferences.
 */
package com.facebook.crypto;

import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * getMacOutputStream writes the data followed by HmacSHA256(key, entity || data);
 * getMacInputStream gives the data back and throws IOException when the MAC does not match.
 */
public class Crypto {
    private static final String ALGORITHM = "HmacSHA256";
    private static final int MAC_LENGTH = 32;

    private final KeyChain keyChain;

    public Crypto(KeyChain keyChain) {
        this.keyChain = keyChain;
    }

    public boolean isAvailable() {
        try {
            Mac.getInstance(ALGORITHM);
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private Mac mac(Entity entity) throws KeyChainException, CryptoInitializationException {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(keyChain.getMacKey(), ALGORITHM));
            mac.update(entity.getBytes());
            return mac;
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
    }

    public OutputStream getMacOutputStream(OutputStream out, Entity entity)
            throws IOException, KeyChainException, CryptoInitializationException {
        final Mac mac = mac(entity);
        return new FilterOutputStream(out) {
            @Override
            public void write(int b) throws IOException {
                mac.update((byte) b);
                out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                mac.update(b, off, len);
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                out.write(mac.doFinal());
                super.close();
            }
        };
    }

    public InputStream getMacInputStream(InputStream in, Entity entity)
            throws IOException, KeyChainException, CryptoInitializationException {
        Mac mac = mac(entity);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int len; (len = in.read(buffer)) != -1; ) {
            all.write(buffer, 0, len);
        }
        byte[] bytes = all.toByteArray();
        if (bytes.length < MAC_LENGTH) throw new IOException("data too short for its MAC");
        byte[] data = Arrays.copyOf(bytes, bytes.length - MAC_LENGTH);
        byte[] expected = mac.doFinal(data);
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(bytes, data.length, bytes.length))) {
            throw new IOException("MAC check failed");
        }
        return new ByteArrayInputStream(data);
    }
}
