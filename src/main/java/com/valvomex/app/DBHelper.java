/*
 * Persists the app's settings, login, session token, PIN, language, last-used screen values and
 * dashboard layout as entries of one private SharedPreferences file, each write committed
 * synchronously with commit. Every method is static and goes through prefs(), which depends on
 * App.onCreate having set the app context. The token is written by saveUserCredentials or
 * setTokenEnc and read by getTokenEnc, which getUserSettings calls unless asked for the plain
 * entry. The dashboard list is held as one Gson JSON string.
 */
package com.valvomex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valvomex.app.models.BoardCurrencyItem;
import com.valvomex.app.models.UserSettings;
import com.valvomex.app.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's local store of settings and credentials, kept in SharedPreferences. The session token
 * is kept only through Utils.encrypt / decrypt ("tokenEnc"); a plain "token" left by an older
 * version is moved there by setTokenEnc and removed by deleteUnsafeToken.
 */
public class DBHelper {

    private static final String PREFS = "valvomex";
    private static final String TOKEN_ENTITY = "token";

    /**
     * Keys of the stored entries; renaming one leaves the value saved under the old key unread.
     * K_TOKEN and TOKEN_ENTITY share their text, but one is a preference key and the other an
     * argument to Utils.encrypt and Utils.decrypt.
     */
    private static final String K_LOGIN = "login";
    private static final String K_TOKEN = "token";
    private static final String K_TOKEN_ENC = "tokenEnc";
    private static final String K_LAST_LOGIN = "lastLogin";
    private static final String K_LANG = "lang";
    private static final String K_NOTIFIC = "useNotific";
    private static final String K_KEEP_SCREEN = "keepScreen";
    private static final String K_PIN = "pincode";
    private static final String K_PIN_CANCELED = "pincodeCanceled";
    private static final String K_BANNER_CLOSED = "bannerClosed";
    private static final String K_LAST_SCREEN = "lastScreen";
    private static final String K_LAST_CHAT = "lastChat";
    private static final String K_LAST_COIN = "lastCoin";
    private static final String K_LAST_COIN2 = "lastCoin2";
    private static final String K_LAST_RATE = "lastRate";
    private static final String K_LAST_HASH = "lastHash";
    private static final String K_LAST_SELECTED_COIN = "lastSelectedCoin";
    private static final String K_BALANCE_TYPE = "balanceType";
    private static final String K_DASHBOARD = "dashboard";

    /**
     * The first entry is the fallback from getDefaultLang, and Chinese codes are "zh-r" plus the
     * lower-case country, the form deviceLang builds. Arrays.asList makes a fixed-size list that
     * getLanguages returns as is, so add or remove on it throws UnsupportedOperationException.
     */
    private static final List<String> LANGUAGES = Arrays.asList("en", "ru", "pt", "zh-rcn", "zh-rtw", "zh-rhk", "hi");

    private static SharedPreferences prefs() {
        return App.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // credentials

    public static void saveUserCredentials(String token, String email) {
        // One commit stores the login and the encrypted token and drops any plain token. If
        // encryption fails, encryptToken gives "", which is stored and later read by getTokenEnc
        // as no token.
        prefs().edit()
                .putString(K_LOGIN, email)
                .putString(K_TOKEN_ENC, encryptToken(token))
                .remove(K_TOKEN)
                .commit();
    }

    public static void deleteUserCredentials() {
        // Clears the login and both token forms; last login, language, PIN and screen values
        // remain.
        prefs().edit().remove(K_LOGIN).remove(K_TOKEN).remove(K_TOKEN_ENC).commit();
    }

    /**
     * The stored token, or "" when there is none or the stored value does not pass its MAC.
     */
    public static String getTokenEnc() {
        String enc = prefs().getString(K_TOKEN_ENC, "");
        if (enc.isEmpty()) return "";
        // Every exception from Utils.decrypt is caught and turned into "", so callers cannot tell
        // a missing token from a rejected one.
        try {
            return Utils.decrypt(TOKEN_ENTITY, enc);
        } catch (Exception e) {
            Log.d("DBHelper", "stored token rejected: " + e);
            return "";
        }
    }

    /**
     * Moves a plain token stored by an older version to the encrypted store.
     */
    public static void setTokenEnc() {
        // With no plain token nothing is written. The plain entry itself stays, so
        // deleteUnsafeToken has to run after this call, or the token is removed without having
        // been moved.
        String plain = prefs().getString(K_TOKEN, "");
        if (!plain.isEmpty()) {
            prefs().edit().putString(K_TOKEN_ENC, encryptToken(plain)).commit();
        }
    }

    public static void deleteUnsafeToken() {
        prefs().edit().remove(K_TOKEN).commit();
    }

    private static String encryptToken(String token) {
        try {
            return Utils.encrypt(TOKEN_ENTITY, token);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * @param unsafeToken true to read the plain token of an older version instead of the
     *                    encrypted one
     */
    public static UserSettings getUserSettings(boolean unsafeToken) {
        SharedPreferences p = prefs();
        UserSettings settings = new UserSettings();
        settings.setLogin(p.getString(K_LOGIN, ""));
        // With unsafeToken true the plain entry is returned as stored; otherwise getTokenEnc
        // supplies it, "" on any failure.
        settings.setToken(unsafeToken ? p.getString(K_TOKEN, "") : getTokenEnc());
        // With no saved choice the language follows the device locale on every call, until
        // saveLang stores one. Notifications default to on and keep-screen to off.
        settings.setLangCode(p.getString(K_LANG, deviceLang()));
        settings.setUseNotific(p.getBoolean(K_NOTIFIC, true));
        settings.setKeepScreen(p.getBoolean(K_KEEP_SCREEN, false));
        return settings;
    }

    public static String getLastLogin() {
        return prefs().getString(K_LAST_LOGIN, "");
    }

    public static void setLastLogin(String login) {
        prefs().edit().putString(K_LAST_LOGIN, login).commit();
    }

    public static void setUseNotific(boolean use) {
        prefs().edit().putBoolean(K_NOTIFIC, use).commit();
    }

    public static boolean isKeepScreen() {
        return prefs().getBoolean(K_KEEP_SCREEN, false);
    }

    public static void setKeepScreen(boolean keep) {
        prefs().edit().putBoolean(K_KEEP_SCREEN, keep).commit();
    }

    // PIN

    public static int[] getPincode() {
        // The PIN lives as one string written by Utils.intArrayToString and read by
        // Utils.stringToIntArray, so the two must stay inverse to each other.
        return Utils.stringToIntArray(prefs().getString(K_PIN, ""));
    }

    public static void setPincode(int[] pin) {
        prefs().edit().putString(K_PIN, Utils.intArrayToString(pin)).commit();
    }

    public static boolean getPincodeCanceled() {
        return prefs().getBoolean(K_PIN_CANCELED, false);
    }

    public static void setPincodeCanceled() {
        // Only sets the flag to true; nothing in this class clears it, and setBannerClosed works
        // the same way.
        prefs().edit().putBoolean(K_PIN_CANCELED, true).commit();
    }

    // language

    public static String getDefaultLang() {
        return LANGUAGES.get(0);
    }

    public static List<String> getLanguages() {
        return LANGUAGES;
    }

    public static void saveLang(String lang) {
        prefs().edit().putString(K_LANG, lang).commit();
    }

    private static String deviceLang() {
        // Example: zh_TW gives "zh", then "zh-rtw", which is listed; zh_SG gives "zh-rsg", not
        // listed, so "en" is returned; pt_BR gives "pt", listed.
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage().toLowerCase();
        if (lang.equals("zh")) lang = "zh-r" + locale.getCountry().toLowerCase();
        return LANGUAGES.contains(lang) ? lang : getDefaultLang();
    }

    // screens

    public static boolean isBannerClosed() {
        return prefs().getBoolean(K_BANNER_CLOSED, false);
    }

    public static void setBannerClosed() {
        prefs().edit().putBoolean(K_BANNER_CLOSED, true).commit();
    }

    public static int getLastScreen() {
        // This and the other int screen values default to 0 when never stored; no meaning is given
        // to the numbers here.
        return prefs().getInt(K_LAST_SCREEN, 0);
    }

    public static void setLastScreen(int screen) {
        prefs().edit().putInt(K_LAST_SCREEN, screen).commit();
    }

    public static String getLastChat() {
        return prefs().getString(K_LAST_CHAT, "");
    }

    public static void setLastChat(String code) {
        prefs().edit().putString(K_LAST_CHAT, code).commit();
    }

    public static int getLastCoin() {
        return prefs().getInt(K_LAST_COIN, 0);
    }

    public static void setLastCoin(int coin) {
        prefs().edit().putInt(K_LAST_COIN, coin).commit();
    }

    public static int getLastCoin2() {
        return prefs().getInt(K_LAST_COIN2, 0);
    }

    public static void setLastCoin2(int coin) {
        prefs().edit().putInt(K_LAST_COIN2, coin).commit();
    }

    public static int getLastRate() {
        return prefs().getInt(K_LAST_RATE, 0);
    }

    public static void setLastRate(int rate) {
        prefs().edit().putInt(K_LAST_RATE, rate).commit();
    }

    public static String getLastHash() {
        return prefs().getString(K_LAST_HASH, "");
    }

    public static void setLastHash(String hash) {
        prefs().edit().putString(K_LAST_HASH, hash).commit();
    }

    public static int getLastSelectedCoin() {
        return prefs().getInt(K_LAST_SELECTED_COIN, 0);
    }

    public static void setLastSelectedCoin(int coin) {
        prefs().edit().putInt(K_LAST_SELECTED_COIN, coin).commit();
    }

    public static int getBalanceType() {
        return prefs().getInt(K_BALANCE_TYPE, 0);
    }

    public static void setBalanceType(int type) {
        prefs().edit().putInt(K_BALANCE_TYPE, type).commit();
    }

    // dashboard cards, with their order and visibility

    public static List<BoardCurrencyItem> getDashboard() {
        String json = prefs().getString(K_DASHBOARD, "");
        if (json.isEmpty()) return new ArrayList<>();
        // Malformed JSON makes Gson throw a RuntimeException, which is logged and answered with an
        // empty list.
        try {
            List<BoardCurrencyItem> list = new Gson().fromJson(json, new TypeToken<List<BoardCurrencyItem>>() {}.getType());
            // Gson gives null for the JSON text "null"; that too becomes an empty list.
            return list == null ? new ArrayList<BoardCurrencyItem>() : list;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static boolean setDashboard(List<BoardCurrencyItem> list) {
        // Returns commit's result, true only once the JSON string is written to storage.
        return prefs().edit().putString(K_DASHBOARD, new Gson().toJson(list)).commit();
    }
}
