package com.valvomex.app.login;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvomex.app.MainLooper;
import com.valvomex.app.StandIn;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** What the log-in tests share: waiting for the app's background work, and the stand-in's view of a user. */
final class Steps {

    private Steps() {
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        MainLooper.waitFor(15000, condition);
    }

    /** The intent of the next activity of the given class that the activity starts. */
    static Intent waitForStarted(final Activity activity, final Class<?> started) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                    if (i.getComponent() != null && i.getComponent().getClassName().equals(started.getName())) found[0] = i;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The user's entry as the stand-in holds it, or null. */
    static JsonObject standInUser(String email) throws Exception {
        URL url = new URL("http://127.0.0.1:" + StandIn.port() + "/standin/login/user?email=" + URLEncoder.encode(email, "UTF-8"));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            if (con.getResponseCode() != 200) return null;
            return new JsonParser().parse(new InputStreamReader(con.getInputStream(), "UTF-8")).getAsJsonObject();
        } finally {
            con.disconnect();
        }
    }
}
