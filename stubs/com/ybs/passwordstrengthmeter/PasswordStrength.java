/*
 * Stands in for com.ybs.passwordstrengthmeter.PasswordStrength (a password strength meter that is
 * not served). It rates a password by its length and by the kinds of characters it mixes.
 */
package com.ybs.passwordstrengthmeter;

public enum PasswordStrength {
    WEAK, MEDIUM, STRONG, VERY_STRONG;

    private static final int MIN_LENGTH = 6;

    /**
     * One point each for a length of 8 or more, of 12 or more, both letter cases, a digit and a
     * character that is neither letter nor digit: up to 1 point WEAK, 2 MEDIUM, 3 STRONG, more
     * VERY_STRONG. Anything shorter than 6 is WEAK.
     */
    public static PasswordStrength calculateStrength(String password) {
        if (password.length() < MIN_LENGTH) {
            return WEAK;
        }
        boolean lower = false, upper = false, digit = false, special = false;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            if (Character.isLowerCase(c)) lower = true;
            else if (Character.isUpperCase(c)) upper = true;
            else if (Character.isDigit(c)) digit = true;
            else special = true;
        }
        int score = 0;
        if (password.length() >= 8) score++;
        if (password.length() >= 12) score++;
        if (lower && upper) score++;
        if (digit) score++;
        if (special) score++;
        if (score <= 1) return WEAK;
        if (score == 2) return MEDIUM;
        if (score == 3) return STRONG;
        return VERY_STRONG;
    }
}
