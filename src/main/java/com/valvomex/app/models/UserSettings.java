/*
 * Plain mutable settings bean for a language code, token, thread count, login and two switches. No
 * field has an initializer, so the strings read as null, the count as 0 and both booleans as false
 * until their setters run. The setters store values without checking them.
 */
package com.valvomex.app.models;

public class UserSettings {
    private String langCode;
    private String token;
    private int threadCount;
    private String login;
    private boolean useNotific;
    private boolean keepScreen;

    public String getLangCode() {
        return langCode;
    }

    public void setLangCode(String lang_code) {
        this.langCode = lang_code;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setThreadCount(int thread_count) {
        this.threadCount = thread_count;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public boolean isUseNotific() {
        return useNotific;
    }

    public void setUseNotific(boolean use_notific) {
        this.useNotific = use_notific;
    }

    public boolean isKeepScreen() {
        return keepScreen;
    }

    public void setKeepScreen(boolean keep_screen) {
        this.keepScreen = keep_screen;
    }
}
