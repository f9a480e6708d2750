/*
 * Keeps a single app-wide list of Currency entries built from pool config JSON. The constructor
 * reads the raw resource "pool_config" as the fallback, prefers a "poolConfig" string saved in
 * default SharedPreferences, and parses that. reset() fetches a new config on its own thread,
 * parses it and saves it under "poolConfig", so the next construction starts from it. parseConfig
 * rebuilds and sorts the list and then notifies subscribers. It and the lookups are synchronized
 * on the instance.
 */
package com.valvomex.app.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valvomex.app.App;
import com.valvomex.app.NoAuthException;
import com.valvomex.app.ServerApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the raw ArrayList, so elements come back as Object and each lookup casts them to
 * Currency.
 */
public class CurrencyModel extends ArrayList {
    /**
     * Caps the decimal precision taken from config; for example, a coin giving precision 18 is
     * stored with 12.
     */
    static final int MAX_ACCURACY = 12;
    /**
     * Built eagerly when the class loads, so the constructor needs App.getAppContext() to return a
     * usable context at that moment.
     */
    public static final CurrencyModel instance = new CurrencyModel();

    /**
     * Empty while the constructor runs, because the constructor's parse happens before anyone can
     * subscribe, so that first parse notifies no one.
     */
    private ArrayList<Callback> callbacks = new ArrayList<>();

    private CurrencyModel() {
        Context context = App.getAppContext();
        int poolConfigId = context.getResources().getIdentifier("pool_config", "raw", context.getPackageName());
        String default_pool_config;
        try (InputStream inputStream = context.getResources().openRawResource(poolConfigId)) {
            // Reads the whole resource in one read call into a buffer sized by available(), then
            // decodes it with the default charset.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            default_pool_config = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            // Returning here leaves the list empty, so byCode and byTicker give null and
            // indexByCode gives -1 until a reset succeeds.
            return;     // can not open pool config - doesnt work without config
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A config saved by an earlier reset wins, and the bundled text is used only when the
        // "poolConfig" key is absent.
        String poolConfigJsonString = prefs.getString("poolConfig", default_pool_config);
        try {
            parseConfig(new JSONObject(poolConfigJsonString));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public interface Callback {
        /**
         * Invoked at the end of every parseConfig while the model lock is held. When the parse
         * comes from reset, that happens on the background thread.
         */
        void modelReseted();
    }

    public synchronized void subscribeOnChanges(Callback callback) {
        callbacks.add(callback);
    }

    /**
     * Returns at once. If the fetch fails with an IO or auth error, the list, the saved config and
     * the subscribers are all left untouched.
     */
    public void reset() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject config;
                try {
                    config = ServerApi.getJson("/api/2.5/pool/mobile-config");
                } catch (IOException | NoAuthException e) {
                    e.printStackTrace();
                    return;
                }
                // Locks the model, as parseConfig and the lookups do.
                synchronized (CurrencyModel.this) {
                    CurrencyModel.this.parseConfig(config);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    // Saves the whole response, skipped codes included, so the next start filters
                    // the same codes again. apply() writes to storage asynchronously.
                    editor.putString("poolConfig", config.toString());
                    editor.apply();
                }
            }
        }).start();
    }

    private synchronized void parseConfig(JSONObject config) {
        // Clears before parsing; the lookups hold the lock too, so they never see a partial list.
        clear();

        // JSONObject does not define its key order, which is why the list is sorted after this
        // loop.
        for (Iterator<String> i = config.keys(); i.hasNext(); ) {
            String code = i.next();
            // skip excluded codes
            if (code.equals("btc") || code.equals("ltc") || code.equals("aeon") || code.equals("devFeeCC") || code.equals("eth")) {
                continue;
            }

            String name, ticker, address, family;
            int precision, port;
            boolean visible;
            double wdFee, wdMin;
            try {
                JSONObject coin = config.getJSONObject(code);
                JSONObject server;
                name = coin.getString("name");
                ticker = coin.getString("ticker");
                precision = coin.getInt("precision");
                if (precision > MAX_ACCURACY) precision = MAX_ACCURACY;
                family = coin.getString("family");
                visible = coin.getBoolean("showByDefault");
                wdFee = coin.getDouble("withdrawalFee");
                wdMin = coin.getDouble("withdrawalMin");
                server = coin.getJSONObject("server");
                address = server.getString("ip");
                port = server.getInt("stratumPort");
            } catch (JSONException e) {
                e.printStackTrace();
                /* likely inappropriate response format */
                continue;
            }
            Currency currency;
            try {
                currency = new Currency(code, ticker, name, address, port, precision, family, visible, wdFee, wdMin);
            } catch (IllegalArgumentException e) {
                Log.d("CurrencyModel", "Currency is not supported: " + ticker);
                continue;
            }
            add(currency);
            Log.d("MIINE", code + " added");
        }

        Collections.sort(this, new Comparator<Currency>() {
            @Override
            public int compare(Currency x, Currency y) {
                if (x == null || x.code == null || y == null || y.code == null) return 0;
                // Orders by code with String.compareTo, which is case-sensitive; for example,
                // "etn" sorts before "xmr".
                return x.code.compareTo(y.code);
            }
        });

        // Callbacks run while the lock is held. Because Java monitors are reentrant, a callback
        // can call byCode on this same thread, while lookups from other threads wait until this
        // loop finishes.
        for (Callback callback : callbacks) {
            callback.modelReseted();
        }
    }

    /**
     * Linear scan that returns the first Currency whose code matches, or null.
     */
    public synchronized Currency byCode(String code) {
        for (Object object : this) {
            if (((Currency) object).code.equals(code)) {
                return (Currency) object;
            }
        }
        return null;
    }

    public synchronized Currency byTicker(String ticker) {
        for (Object object : this) {
            if (((Currency) object).ticker.equals(ticker)) {
                return (Currency) object;
            }
        }
        return null;
    }

    /**
     * Returns the position in the code-sorted list, or -1 when absent. That position holds only
     * until the next parseConfig rebuilds the list.
     */
    public synchronized int indexByCode(String code) {
        for (int i = 0; i < size(); i++) {
            if (((Currency) this.get(i)).code.equals(code))
                return i;
        }
        return -1;
    }
}
