/*
 * Stands in for the org.mindrot.BCrypt the code imports: it hands on to the served jBCrypt
 * (org.mindrot.jbcrypt.BCrypt). A salt that is not a bcrypt salt ("$2a$NN$" and 22 characters)
 * is turned into one deterministically (bcrypt's own gensalt over a SHA1PRNG seeded with the given
 * salt), so the same password with the same salt always hashes the same.
 */
package org.mindrot;

import java.nio.charset.StandardCharsets;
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
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            // Seeding before the first use makes SHA1PRNG give the same bytes for the same seed.
            random.setSeed(seed.getBytes(StandardCharsets.UTF_8));
            return org.mindrot.jbcrypt.BCrypt.gensalt(LOG_ROUNDS, random);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
