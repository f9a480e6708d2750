/*
 * Stands in for the org.mindrot.BCrypt the code imports: it hands on to the served jBCrypt
 * (org.mindrot.jbcrypt.BCrypt). A salt that is not a bcrypt salt ("$2a$NN$" and 22 characters)
 * is turned into one deterministically (its 16 bytes are the first of the salt's SHA-256), so the
 * same password with the same salt always hashes the same, whichever security provider is in use.
 */
package org.mindrot;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Pattern;

public class BCrypt {

    private static final int LOG_ROUNDS = 10;
    private static final Pattern BCRYPT_SALT = Pattern.compile("^\\$2a?\\$\\d\\d\\$[./A-Za-z0-9]{22}.*");

    public static String hashpw(String password, String salt) {
        if (!BCRYPT_SALT.matcher(salt).matches()) {
            salt = deriveSalt(salt);
        }
        return org.mindrot.jbcrypt.BCrypt.hashpw(password, salt);
    }

    private static String deriveSalt(String seed) {
        final byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // gensalt takes its salt bytes from nextBytes
        return org.mindrot.jbcrypt.BCrypt.gensalt(LOG_ROUNDS, new SecureRandom() {
            @Override
            public void nextBytes(byte[] bytes) {
                System.arraycopy(digest, 0, bytes, 0, bytes.length);
            }
        });
    }
}
