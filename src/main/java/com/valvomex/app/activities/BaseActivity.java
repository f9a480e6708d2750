/*
 * Common base for the app's activities. It provides logout helpers that delete stored credentials
 * and return to WelcomeActivity, and language switching backed by DBHelper. It also hides the
 * keyboard, removes the Firebase instance ID in the background, and handles the banner with
 * analytics events. setNewLocal saves the language, applies it to the resources and recreates the
 * activity, so subclasses must be able to rebuild their UI.
 */
package com.valvomex.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valvomex.app.App;
import com.valvomex.app.DBHelper;
import com.valvomex.app.tracker.AnswersEventHelper;
import com.valvomex.app.tracker.CustomEventFabric;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.Locale;
import java.util.concurrent.Callable;

public class BaseActivity extends AppCompatActivity {


    /**
     * Android calls this two-argument overload only for activities set to persist across reboots;
     * the usual one-argument onCreate does not pass through it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Unlike logoutNoToast, this also empties App.activeContracts before deleting credentials.
     */
    public void logout() {

        App.activeContracts.clear();

        DBHelper.deleteUserCredentials();

        Intent intent = new Intent(this, WelcomeActivity.class);
        // CLEAR_TOP removes anything stacked above an existing WelcomeActivity, and finish() then
        // closes this activity as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public void logoutNoToast() {
        DBHelper.deleteUserCredentials();

        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Returns a fixed constant instead of reading the package info.
     */
    public int getCurrentVersion() {
        return 67;
    }

    /**
     * Returns newLang only if DBHelper.getLanguages() contains it exactly; otherwise returns
     * DBHelper.getDefaultLang(). A null or unknown tag gives the default.
     */
    public String getLangOrDefault(String newLang) {
        String lang = DBHelper.getDefaultLang();

        for (String nextLang : DBHelper.getLanguages()) {
            if(nextLang.equals(newLang)) {
                lang = nextLang;
                break;
            }
        }

        return lang;
    }

    public void setNewLocal(final String lang) {

        DBHelper.saveLang(lang);
        Locale locale;

        // Region tags use the form "lang-rREGION". For example, "pt-rBR" becomes Locale("pt",
        // "BR"), while "en" becomes Locale("en").
        if(containsRegion(lang)) {
            String[] parts = getLangRegion(lang);
            locale = new Locale(parts[0], parts[1]);
        } else {
            locale = new Locale(lang);
        }

        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;

        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        // recreate() rebuilds the activity so its views load strings for the new configuration.
        recreate();
    }

    private boolean containsRegion(String lang) {
        return lang.contains("-r");
    }

    /**
     * Only the first two pieces of the split are kept.
     */
    private String[] getLangRegion(String lang) {
        String[] parts = lang.split("-r");
        return new String[] {parts[0], parts[1]};
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Runs the blocking deleteInstanceId on a new thread. Errors are printed and swallowed, and
     * both subscriber callbacks are empty, so the caller gets no signal when it finishes.
     */
    public void disableNotifications() {
        Observable.fromCallable(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
        })
        .subscribeOn(Schedulers.newThread())
        .subscribe(new Consumer<Integer>() {
            @Override
            public void accept(@NonNull Integer integer) throws Exception {

            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {

            }
        });
    }

    /**
     * Hides the banner, then opens a fixed external URL in whichever app handles ACTION_VIEW.
     */
    protected void openBannerUrl(RelativeLayout bannerLayout) {
        bannerLayout.setVisibility(View.GONE);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.appsflyer.com/mw.org.freewallet.app?pid=MG&c=APP"));
        startActivity(intent);
    }

    /**
     * Subclasses fire these named custom events through AnswersEventHelper when the banner is
     * opened or closed.
     */
    protected void sendOpenBannerEvent() {
        AnswersEventHelper.sendEvent(CustomEventFabric.getCustomEvent(CustomEventFabric.E_OPEN_BANNER));
    }

    protected void sendCloseBannerEvent() {
        AnswersEventHelper.sendEvent(CustomEventFabric.getCustomEvent(CustomEventFabric.E_CLOSE_BANNER));
    }
}
