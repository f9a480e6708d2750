/*
 * Turns server JSON into the app's models, derives mining earnings estimates, and formats numbers,
 * hash rates, dates and screen sizes for display. objToJsonArray builds the board currency list.
 * parseBalanceString and then parsePricesString fill it by name with balances and BTC and fiat
 * values. parsePrices, parseDefs and parseRewards fill RatesModel entries that calculateReward
 * then turns into hourly, daily and weekly estimates; these synchronized statics share one class
 * lock. Pool statistics and block lists become PoolStatItem and DetailedPoolItem objects, with
 * formatLongNumber and the suffixes table shortening big counts.
 */
package com.valvomex.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.keychain.KeyChain;
import com.google.gson.Gson;
import com.valvomex.app.App;
import com.valvomex.app.models.BoardCurrencies;
import com.valvomex.app.models.BoardCurrencyItem;
import com.valvomex.app.models.CurrencyHashRate;
import com.valvomex.app.models.CurrencyPrice;
import com.valvomex.app.models.DetailedPoolItem;
import com.valvomex.app.models.PoolStatItem;
import com.valvomex.app.models.RatesModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {




    /**
     * USD, EUR and BTC double as the JSON field names read from each price object in
     * parsePricesString.
     */
    public static final String USD = "usd";
    public static final String EUR = "eur";
    public static final String NONE = "none";
    public static final String BTC = "btc";

    /**
     * Lowercase codes compared by getType and parseRewards to pick a calculation path; ZEC also
     * picks the "Sol/s" unit label.
     */
    private static final String LTC = "ltc";
    private static final String ETH = "eth";
    private static final String ETC = "etc";
    private static final String ZEC = "zec";

    /**
     * Unit labels returned by hpsToString, one for each three-digit magnitude band that
     * normalizeHps divides out.
     */
    public static final String HS = "H/s";
    public static final String KHS = "kH/s";
    public static final String MHS = "MH/s";
    public static final String GHS = "GH/s";


    /**
     * Block time per lowercase currency code, read only by calculateWorldPoolHash, where it
     * divides the instant hashrate; codes absent here make that method return an empty string.
     */
    private static final Map<String, Integer> ccBlockTime = new HashMap<String, Integer>() {{

        put("bcn", 120);
        put("mro", 120);
        put("fcn", 60);
        put("duck", 240);
        put("aeon", 240);
        put("btc", 600);
        put("ltc", 150);
        put("eth", 15);
        put("etc", 15);
        put("zec", 150);

    }};

    /**
     * Values returned by getType. calculateBtc also compares BCN_TYPE against prefCurrency, so 0
     * does double duty there as the "native units" preference.
     */
    private static final int BCN_TYPE = 0;
    private static final int ZEC_TYPE = 1;
    private static final int ETH_TYPE = 2;
    private static final int FORK_TYPE = 3;

    /**
     * Keeps the fractional pixel value, unlike convertDpToPixel, which truncates to int.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }


    /**
     * Each top-level key holds an object that Gson maps to CurrencyHashRate; the key becomes its
     * name. An empty string yields an empty list, and a parse failure keeps the entries added
     * before it.
     */
    public static List<CurrencyHashRate> jsonToListHashes(String json, Gson gson) {
        List<CurrencyHashRate> res = new ArrayList<>();
        if (!json.isEmpty()) {
            try {
                JSONObject object = new JSONObject(json);
                Iterator<String> iter = object.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    CurrencyHashRate currencyHashRate = gson.fromJson(object.getJSONObject(key).toString(), CurrencyHashRate.class);
                    currencyHashRate.setName(key);
                    res.add(currencyHashRate);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Copies each key's balance string onto the board item with the same name; keys with no
     * matching item are ignored. Run this before parsePricesString, which reads these balances.
     */
    public static void parseBalanceString(String json, BoardCurrencies currentList) {
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> iter = object.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Lookup goes through getCurrencyPosition, so matching follows BoardCurrencyItem's
                // equality rather than a direct name comparison.
                int pos = getCurrencyPosition(currentList.getList(), key);
                if (pos != -1) {
                    currentList.getList().get(pos).setAccountBalance(object.getString(key));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * For each priced currency, multiplies the stored account balance by its BTC price and also
     * stores its USD and EUR values as BigDecimal.
     */
    public static void parsePricesString(String json, BoardCurrencies boardCurrencies) {
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> iter = object.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Server keys are renamed to the board's codes and lowercased before lookup, so
                // "xmr" finds the "mro" item and "xdn" finds the "duck" item.
                String boardName = key.replace("xmr", "mro").replace("xdn", "duck");
                int pos = getCurrencyPosition(boardCurrencies.getList(), boardName.toLowerCase());
                if (pos != -1) {
                    // The balance must already hold a numeric string. Otherwise valueOf throws,
                    // and the single outer catch ends processing of all remaining keys.
                    Double accBalance = Double.valueOf(boardCurrencies.getList().get(pos).getAccountBalance());
                    Double btc = Double.valueOf(object.getJSONObject(key).get(BTC).toString());
                    Double balanceInBtc = accBalance * btc;
                    // Built from the string form so the decimal digits are kept as sent, without
                    // going through a double.
                    BigDecimal btcUsd = new BigDecimal(object.getJSONObject(key).get(USD).toString());
                    BigDecimal btcEur = new BigDecimal(object.getJSONObject(key).get(EUR).toString());
                    boardCurrencies.getList().get(pos).setBalanceB(BigDecimal.valueOf(balanceInBtc));
                    boardCurrencies.getList().get(pos).setBtcToUsd(btcUsd);
                    boardCurrencies.getList().get(pos).setBtcToEur(btcEur);

                } else Log.d("MIINE2", "pos not found - " + key);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Linear search on the rate's name with exact, case-sensitive equality; returns -1 when
     * nothing matches.
     */
    public static int getRatePos(List<BoardCurrencyItem> list, String rate) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getRate().getName().equals(rate)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same search as getRatePos but on the hash rate's own name, compared case-insensitively on
     * both sides.
     */
    public static int getHashRatePos(List<CurrencyHashRate> list, String rate) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().toLowerCase().equals(rate.toLowerCase())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a throwaway item from the name and relies on indexOf, so the result is -1 unless
     * BoardCurrencyItem's equals matches on the given name.
     */
    public static int getCurrencyPosition(List<BoardCurrencyItem> list, String name) {
        BoardCurrencyItem item = new BoardCurrencyItem(name);
        return list.indexOf(item);
    }

    /**
     * Reshapes an object keyed by currency into {"currencies":[...]} so Gson can map it to
     * BoardCurrencies. Each nested object gets a "name" field holding its key, and the "ts" key is
     * skipped. On any failure the empty instance created first is returned.
     */
    public static BoardCurrencies objToJsonArray(String json, Gson gson) {
        BoardCurrencies boardCurrencies = new BoardCurrencies();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> iter = object.keys();
            JSONArray array = new JSONArray();
            while (iter.hasNext()) {
                String key = iter.next();
                if (!key.equals("ts")) {
                    JSONObject jsonObject = object.getJSONObject(key);
                    jsonObject.put("name", key);
                    array.put(jsonObject);
                }
            }

            JSONObject res = new JSONObject();
            res.put("currencies", array);
            boardCurrencies = gson.fromJson(res.toString(), BoardCurrencies.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return boardCurrencies;
    }

    /**
     * Writes the UTF-8 bytes through the library's MAC stream keyed by the entity name and returns
     * the result as Base64. decrypt must get the same entity string. Returns "" when the crypto
     * backend is unavailable.
     */
    public static String encrypt(String entity, String cleartext) throws KeyChainException, CryptoInitializationException, IOException {
        // The key chain keeps its key in shared preferences under the app context, so both methods
        // reach the same key each time they build a new Crypto.
        KeyChain keyChain = new SharedPrefsBackedKeyChain(App.getAppContext(), CryptoConfig.KEY_256);
        Crypto crypto = AndroidConceal.get().createDefaultCrypto(keyChain);
        if (!crypto.isAvailable()) {
            return "";
        }
        String cipherTextBase64 = "";
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        OutputStream cos = crypto.getMacOutputStream(byteArrayOutputStream, Entity.create(entity));
        cos.write(cleartext.getBytes("UTF-8"));
        // Closing the wrapper before reading the buffer lets it flush what it appends at the end
        // of the stream.
        cos.close();
        cipherTextBase64 = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
        byteArrayOutputStream.close();
        return cipherTextBase64;
    }

    /**
     * Reverses encrypt: decodes Base64, reads the whole stream through the MAC reader for the same
     * entity in 1024-byte chunks, and decodes the bytes as UTF-8. Returns "" when the crypto
     * backend is unavailable.
     */
    public static String decrypt(String entity, String cipherTextBase64) throws KeyChainException, CryptoInitializationException, IOException {
        KeyChain keyChain = new SharedPrefsBackedKeyChain(App.getAppContext(), CryptoConfig.KEY_256);
        Crypto crypto = AndroidConceal.get().createDefaultCrypto(keyChain);
        if (!crypto.isAvailable()) {
            return "";
        }
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(Base64.decode(cipherTextBase64, Base64.DEFAULT));
        InputStream cis = crypto.getMacInputStream(byteArrayInputStream, Entity.create(entity));
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        for (int len; (len = cis.read(buffer)) != -1; ) {
            byteArrayOutputStream.write(buffer, 0, len);
        }
        cis.close();

        String cleartext = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
        byteArrayInputStream.close();
        byteArrayOutputStream.close();

        return cleartext;
    }


    /**
     * Divides by 1, 10^3, 10^6 or 10^9 based on the digit count before the decimal point. For
     * example, 2,500,000 has log10 6.39, giving magnitude 7 and divisor 10^6, so the result is
     * 2.5. Zero or values below 1 fall in the first band and are returned unchanged.
     */
    public static double normalizeHps(double hps) {
        int magnitude = (int) Math.log10(hps) + 1;
        int denom;
        if (magnitude <= 3) {
            denom = 0;
        } else if (magnitude <= 6) {
            denom = 3;
        } else if (magnitude <= 9) {
            denom = 6;
        } else {
            denom = 9;
        }
        float radix = 1;
        for (int exponent = 0; exponent < denom; exponent++) {
            radix *= 10;
        }
        return hps / radix;
    }

    /**
     * Aims for about five significant digits: magnitude 1 gets four fraction digits (2.5 becomes
     * "2.5000"), and magnitude 3 gets two (123.4 becomes "123.40"). Intended for values already
     * reduced by normalizeHps.
     */
    public static String formatHps(double value) {
        int magnitude = (int) Math.log10(value) + 1;
        int fractionDigitN = 5 - magnitude;
        NumberFormat instance = NumberFormat.getInstance(new Locale("en-US"));
        instance.setMinimumFractionDigits(fractionDigitN);
        instance.setMaximumFractionDigits(fractionDigitN);
        return instance.format(value);
    }

    /**
     * Uses the same magnitude bands as normalizeHps, so 2,500,000 maps to "MH/s" and pairs with
     * the 2.5 that method returns.
     */
    public static String hpsToString(double value) {
        int magnitude = (int) Math.log10(value) + 1;
        if (magnitude <= 3) {
            return HS;
        } else if (magnitude <= 6) {
            return KHS;
        } else if (magnitude <= 9) {
            return MHS;
        } else {
            return GHS;
        }
    }

    /**
     * Keeps between 1 and 9 fraction digits: 2.0 becomes "2.0" and 1.23456789012 becomes
     * "1.23456789". The pattern has no grouping, so the only comma a locale can produce is the
     * decimal separator, which is swapped for a dot.
     */
    public static String doubleToString(Double value) {
        DecimalFormat decimalFormat = new DecimalFormat("####.##########");
        int fractionDigits = 9;
        decimalFormat.setMinimumFractionDigits(1);
        decimalFormat.setMaximumFractionDigits(fractionDigits);
        String formatted = "";
        try {
            formatted = decimalFormat.format(value).replace(",", ".");
        } catch (Exception e) {
            e.printStackTrace();
            formatted = value.toString();
        }
        return formatted;
    }

    /**
     * Same formatting as the one-argument version, but the caller sets the fraction digit range.
     */
    public static String doubleToString(Double value, int minDigits, int maxDigits) {
        DecimalFormat decimalFormat = new DecimalFormat("####.##########");
        decimalFormat.setMinimumFractionDigits(minDigits);
        decimalFormat.setMaximumFractionDigits(maxDigits);
        String formatted = "";
        try {
            formatted = decimalFormat.format(value).replace(",", ".");
        } catch (Exception e) {
            e.printStackTrace();
            formatted = value.toString();
        }
        return formatted;
    }

    /**
     * Concatenates the numbers with no separator. The result reads back through stringToIntArray
     * only when every element is a single digit 0–9; [1,2,3] gives "123".
     */
    public static String intArrayToString(int[] integers) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int integer : integers) {
            stringBuilder.append(integer);
        }
        return stringBuilder.toString();
    }

    /**
     * Turns each character into its own digit, so "123" gives [1,2,3]. Returns null, not an empty
     * array, for an empty string; any non-digit character throws NumberFormatException.
     */
    public static int[] stringToIntArray(String numbers) {
        if (numbers.isEmpty()) return null;
        int[] res = new int[numbers.length()];
        for (int i = 0; i < numbers.length(); i++) {
            res[i] = Integer.parseInt(Character.toString(numbers.charAt(i)));
        }
        return res;
    }




    /**
     * Scales by densityDpi / 160 and truncates toward zero; 10 dp at 480 dpi gives 30 px.
     */
    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }


    /**
     * Each key maps to an array read as BTC, EUR and USD prices at positions 0, 1 and 2, stored as
     * a CurrencyPrice on the model with the matching code. Each key has its own try, so one bad
     * entry does not stop the others.
     */
    public static synchronized void parsePrices(List<RatesModel> dicCurrFormatted,
                                                JSONObject currencies) {
        Iterator<String> iter = currencies.keys();
        while (iter.hasNext()) {
            String currencyName = iter.next();
            try {
                CurrencyPrice price = new CurrencyPrice(currencyName);
                JSONArray arr = currencies.getJSONArray(currencyName);
                price.setBtc(Double.valueOf(arr.getString(0)));
                price.setEur(Double.valueOf(arr.getString(1)));
                price.setUsd(Double.valueOf(arr.getString(2)));
                String name = price.getName();
                // Maps the server name onto model codes (mro to xmr, duck to xdn, xmo to xmc)
                // before the lookup.
                String code = name.replace("mro", "xmr").replace("duck", "xdn").replace("xmo", "xmc");
                int index = getPricesIndex(dicCurrFormatted, code);
                if (index != -1) dicCurrFormatted.get(index).setPrice(price);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sets precision and fee on each model named in the ccsDefinitions array. The loop shares one
     * try, so the first malformed entry stops processing of later ones.
     */
    public static synchronized void parseDefs(List<RatesModel> dicCurrFormatted, JSONObject defs) {
        try {
            JSONArray ccsDefinitions = defs.getJSONArray("ccsDefinitions");
            for (int i = 0; i < ccsDefinitions.length(); i++) {
                String name = ccsDefinitions.getJSONObject(i).getString("name").replace("xmo", "xmc");
                int index = getPricesIndex(dicCurrFormatted, name);
                // Read before the index check, so an entry without "precision" throws even when no
                // model matches it.
                int precision = ccsDefinitions.getJSONObject(i).getInt("precision");
                if (index != -1) {
                    dicCurrFormatted.get(index).setPrecision(precision);
                    Double fee = null;
                    // A "pplnsFee" wins over a "ppsFee"; with neither, the fee is set to 0.
                    if (ccsDefinitions.getJSONObject(i).has("pplnsFee")) {
                        fee = ccsDefinitions.getJSONObject(i).getDouble("pplnsFee");
                    } else if (ccsDefinitions.getJSONObject(i).has("ppsFee")) {
                        fee = ccsDefinitions.getJSONObject(i).getDouble("ppsFee");
                    }
                    dicCurrFormatted.get(index).setFee(fee == null ? 0 : fee);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets difficulty and block reward for each model whose code matches the renamed key. Each key
     * is handled in its own try block.
     */
    public static synchronized void parseRewards(List<RatesModel> dicCurrFormatted, JSONObject rewards) {
        Iterator<String> iter = rewards.keys();
        while (iter.hasNext()) {
            String curr = iter.next();
            try {
                JSONObject rewObj = rewards.getJSONObject(curr);
                String name = curr.replace("duck", "xdn").replace("mro", "xmr").replace("xmo", "xmc");
                int i = getPricesIndex(dicCurrFormatted, name);
                if (i != -1) {
                    dicCurrFormatted.get(i).setDifficulty(rewObj.getLong("difficulty"));
                    // For eth and etc the reward is read as a string, parsed as a double and
                    // rounded to a long; other currencies read it directly as a long.
                    if (name.equals(ETH) || name.equals(ETC)) {
                        double reward = Double.valueOf(rewObj.getString("reward"));
                        dicCurrFormatted.get(i).setReward(Math.round(reward));
                    } else {
                        dicCurrFormatted.get(i).setReward(rewObj.getLong("reward"));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Exact, case-sensitive match on the model code; returns -1 when no model has that code.
     */
    private synchronized static int getPricesIndex(List<RatesModel> items, String currencyName) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getCode().equals(currencyName)) return i;
        }
        return -1;
    }


    /**
     * Picks a formula by getType for each model and writes the estimates back into it. Prices,
     * definitions and rewards should be parsed first, since each formula reads the reward,
     * difficulty, fee and price fields.
     */
    public static synchronized void calculateReward(Double hashRate,
                                                    List<RatesModel> ratesList,
                                                    int prefCurrency) {
        for (RatesModel current : ratesList) {
            if (getType(current.getCode()) == FORK_TYPE) calculateFork(hashRate, current, prefCurrency);
            else if (getType(current.getCode()) == ETH_TYPE) calculateEth(hashRate, current, prefCurrency);
            else if (getType(current.getCode()) == ZEC_TYPE) calculateZec(hashRate, current, prefCurrency);
            else calculateBtc(hashRate, current, prefCurrency);

        }

    }

    private static void calculateZec(Double hashRate, RatesModel current, int prefCurrency) {
        // No estimate is computed for this type; the model is left unchanged.
    }

    /**
     * Earnings per hour are reward / 10^precision / difficulty × (1 − fee/100) × hashRate. With
     * reward 1,000,000, precision 6, difficulty 1000, fee 1 and hashRate 100, that is 0.099, then
     * 2.376 per day and 16.632 per week before the price factor.
     */
    private static void calculateBtc(Double hashRate, RatesModel current, int prefCurrency) {

        Double reward = (double) current.getReward();
        Double precision = Math.pow(10, current.getPrecision());
        Double difficulty = (double) current.getDifficulty();
        Double totalEarnByHour = reward / precision / difficulty * (1 - current.getFee() / 100) * hashRate;


        // Fixed rescaling by 10000 for these two codes only, applied before the day and week
        // totals.
        if(current.getCode().equals("dsh")){
            totalEarnByHour = totalEarnByHour / 10000;
        }else if(current.getCode().equals("xdn")){
            totalEarnByHour = totalEarnByHour * 10000;
        }
        Double totalEarnByDay = 24.0 * totalEarnByHour;
        Double totalEarnByWeek = 7.0 * totalEarnByDay;

        Double koef;
        // For mcn with preference 0, koef is forced to 1. That keeps the estimate even when no
        // price was parsed, where getKoefBasedOnType would return 0.
        if (current.getCode().equals("mcn") && prefCurrency == BCN_TYPE) {
            koef = 1.0;
        } else {
            koef = getKoefBasedOnType(current.getPrice(), prefCurrency);
        }
        totalEarnByHour = totalEarnByHour * koef;
        totalEarnByDay = totalEarnByDay * koef;
        totalEarnByWeek = totalEarnByWeek * koef;

        current.setHour(totalEarnByHour);
        // setHours receives the 24-hour total, while setHour receives the one-hour value.
        current.setHours(totalEarnByDay);
        current.setWeek(totalEarnByWeek);
    }

    /**
     * Same shape as calculateBtc but with no division by 10^precision: reward / difficulty × (1 −
     * fee/100) × hashRate, then ×24 for a day and ×168 for a week.
     */
    private static void calculateEth(Double hashRate, RatesModel ethModel, int prefCurrency) {
        Double reward = (double) ethModel.getReward();
        Double diff = (double) ethModel.getDifficulty();

        Double rewardPerHash = reward / diff;
        Double feeFactor = 1 - ethModel.getFee() / 100;
        Double result = rewardPerHash * feeFactor * hashRate;
        Double koef = getKoefBasedOnType(ethModel.getPrice(), prefCurrency);
        Double totalEarnByHour = result * koef;
        Double totalEarnByDay = 24 * result * koef;
        Double totalEarnByWeek = result * 24 * 7 * koef;

        ethModel.setHour(totalEarnByHour);
        ethModel.setHours(totalEarnByDay);
        ethModel.setWeek(totalEarnByWeek);
    }

    /**
     * Treats one block as needing difficulty × 2^32 hashes. A reward of 5,000,000,000 at precision
     * 8 is 50 coins; at difficulty 1 that is about 1.164e-8 per hash, or about 11.64 at a hashRate
     * of 1e9 with no fee.
     */
    private static void calculateFork(Double hashRate, RatesModel current, int prefCurrency) {
        Double blockReward = ((double) current.getReward()) / Math.pow(10, current.getPrecision());
        Double hashesPerBlock = ((double) current.getDifficulty()) * (Math.pow(2, 32));
        Double rewardPerHash = blockReward / hashesPerBlock;
        Double feeFactor = 1 - current.getFee() / 100;
        Double result = rewardPerHash * feeFactor * hashRate ;

        Double koef = getKoefBasedOnType(current.getPrice(), prefCurrency);
        Double totalEarnByHour = result * koef;
        Double totalEarnByDay = 24 * result * koef;
        Double totalEarnByWeek = result * 24 * 7 * koef;

        current.setHour(totalEarnByHour);
        current.setHours(totalEarnByDay);
        current.setWeek(totalEarnByWeek);
    }

    /**
     * Compares the code case-insensitively. zec gives ZEC_TYPE, eth and etc give ETH_TYPE, and ltc
     * and btc give FORK_TYPE; any other code gives BCN_TYPE, which calculateReward sends to
     * calculateBtc.
     */
    private static int getType(String code) {
        String lowerCase = code.toLowerCase();
                return lowerCase.equals(ZEC) ? ZEC_TYPE :
                lowerCase.equals(ETH) || lowerCase.equals(ETC) ?
                        ETH_TYPE :
                        lowerCase.equals(LTC) || lowerCase.equals(BTC) ?
                                FORK_TYPE :
                                BCN_TYPE;
    }

    /**
     * Converts native-unit estimates into the preferred currency: 0 keeps native units, 1 uses the
     * BTC price, 2 USD, and any other value EUR. With no price parsed, it returns 0, so all
     * estimates become zero.
     */
    private static Double getKoefBasedOnType(CurrencyPrice priceDef, int prefCurrency) {
        if (priceDef == null) return 0.0;
        if (prefCurrency == 0) {
            return 1.0;
        } else if (prefCurrency == 1) {
            return priceDef.getBtc();
        } else if (prefCurrency == 2) {
            return priceDef.getUsd();
        } else {
            return priceDef.getEur();
        }
    }


    /**
     * Left-pads with zeros to at least four characters, so "7" becomes "0007"; longer ids are
     * returned unchanged.
     */
    public static String formatContractId(String id) {
        StringBuilder sb = new StringBuilder(id);
        while (sb.length() < 4) {
            sb.insert(0, "0");
        }

        return sb.toString();

    }

    /**
     * Adds 21,600,000 ms (six hours) to the registration time and formats the result with the
     * default locale and time zone.
     */
    public static String getAvailableTill(Long registered) {
        SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy HH:mm");
        Long endTime = registered + (6 * 60 * 60 * 1000);
        return f.format(new Date(endTime));
    }

    /**
     * Parses only the part before the first "T" with inF and reformats it with outF; any failure
     * yields "".
     */
    public static String formatContractStartDate(String date, SimpleDateFormat inF, SimpleDateFormat outF) {
        try {
            String day = date.split("T")[0];
            return outF.format(inF.parse(day));
        } catch (Exception e) {
            return "";
        }

    }

    /**
     * Parses the whole string, shifts it by timeShift milliseconds and reformats it. On failure it
     * returns the input unchanged rather than "".
     */
    public static String formatContractStartDate(String s, SimpleDateFormat inF, SimpleDateFormat outF, long timeShift) {
        try {
            Date date = inF.parse(s);
            Date shifted = new Date(date.getTime() + timeShift);
            return outF.format(shifted);
        } catch (Exception e) {
            return s;
        }
    }

    public static String formatLongNumber(long value) {
        //Long.MIN_VALUE == -Long.MIN_VALUE so we need an adjustment here
        if (value == Long.MIN_VALUE) return formatLongNumber(Long.MIN_VALUE + 1);
        if (value < 0) return "-" + formatLongNumber(-value);
        if (value < 1000) return Long.toString(value); //deal with easy case

        // floorEntry picks the largest threshold not above the value. For 1,234,567 that is
        // 1,000,000 with " M".
        Map.Entry<Long, String> e = suffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Dividing by a tenth of the threshold keeps one extra digit. 1,234,567 / 100,000 = 12,
        // which prints as "1.2 M"; 999,999 gives 9999, which is ≥ 100 and prints as "999 k".
        long truncated = value / (divideBy / 10); //the number part of the output times 10
        // A decimal is shown only when fewer than two integer digits remain and the tenths digit
        // is non-zero, so 1000 gives 10 and prints "1 k".
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    /**
     * Each key other than "usd" maps to an array whose element 1 is the worker count and element 2
     * is a list of rates. A random rate from that list becomes the displayed current rate. Bad
     * entries are skipped one by one.
     */
    public static void parseMarryPoolStats(List<PoolStatItem> stats, JSONObject poolsJson) {
        Iterator<String> iter = poolsJson.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (!key.equals("usd")) {
                try {
                    JSONArray poolsArr = poolsJson.getJSONArray(key);
                    PoolStatItem item = new PoolStatItem(key);
                    item.setWorkers(poolsArr.getLong(1));
                    JSONArray rates = poolsArr.getJSONArray(2); // мариж пулы
                    item.setMarryPoolRates(jsonArrayToList(rates));
                    // getRandomMRateAsString indexes into the list, so it is only called when the
                    // list has at least one element.
                    if (!item.getMarryPoolRates().isEmpty())
                        item.setCurrentMarryPoolRate(getRandomMRateAsString(item));
                    stats.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Picks a uniform random index in [0, size), rounds that rate to a long and shortens it with
     * formatLongNumber. The unit is "Sol/s" for zec and "H/s" for anything else.
     */
    public static String getRandomMRateAsString(PoolStatItem item) {
        StringBuilder builder = new StringBuilder();
        List<Double> marryPoolRates = item.getMarryPoolRates();
        int index = (int) (Math.random() * item.getMarryPoolRates().size());
        builder.append(formatLongNumber(Math.round(marryPoolRates.get(index))));
        builder.append(item.getCode().equals("zec") ? "Sol/s" : "H/s");
        return builder.toString();
    }

    /**
     * Stops at the first element that is not a number and returns the values read up to that
     * point.
     */
    private static List<Double> jsonArrayToList(JSONArray jar) {
        List<Double> res = new ArrayList<>();
        try {
            for (int i = 0; i < jar.length(); i++) {
                res.add(jar.getDouble(i));

            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * For each key other than "usd", truncates the pool's instantHashrate to a long and stores it
     * shortened, with "Sol/s" for zec and "H/s" otherwise.
     */
    public static void parseWorldPoolStats(List<PoolStatItem> stats, JSONObject poolsJson) {
        Iterator<String> iter = poolsJson.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (!key.equals("usd")) {
                try {
                    JSONObject pool = poolsJson.getJSONObject(key);
                    PoolStatItem item = new PoolStatItem(key);
                    final long instantHashrate = (long) pool.getDouble("instantHashrate");
                    item.setCurrentWorldPoolRate(formatLongNumber(instantHashrate) + (key.equals(ZEC) ? "Sol/s" : "H/s"));
                    stats.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Divides the instant hashrate by the code's block time from ccBlockTime. Returns "" for codes
     * not in that map.
     */
    private static String calculateWorldPoolHash(String key, long instantHashrate) {
        Integer blockTime = ccBlockTime.get(key);
        if (blockTime == null) return "";

        if (key.equals(BTC.toLowerCase()) ||
                key.equals(ZEC.toLowerCase()) ||
                key.equals(LTC.toLowerCase())) {
            // For btc and ltc the rate is first multiplied by 2^32, and for zec by 2^9. With ltc,
            // a rate of 150 and block time 150, the result is 4,294,967,296, shown as "4.2 G".
            final double v = Math.pow(2, key.equals(ZEC) ? 9 : 32);
            double val = v * instantHashrate / blockTime;
            return formatLongNumber((long) val);
        }
        // Both operands are integral here, so the division truncates before the result is widened
        // to double.
        double val = (instantHashrate / blockTime);


        return formatLongNumber((long) val);
    }



    /**
     * Reads the "items" array into block entries: "solid" decides Unlocked or Pending, and the
     * height and id are copied. The timestamp is left empty when "unlockTimestamp" is absent. One
     * try covers the loop, so a bad item keeps the entries before it and drops the rest.
     */
    public static List<DetailedPoolItem> parseDetailedItems(String body, String cc) {
        List<DetailedPoolItem> res = new ArrayList<>();
        try {
            JSONObject objects = new JSONObject(body);
            JSONArray arr = objects.getJSONArray("items");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                DetailedPoolItem poolItem = new DetailedPoolItem();
                poolItem.setStatus(item.getBoolean("solid") ? DetailedPoolItem.STATUS.Unlocked : DetailedPoolItem.STATUS.Pending);
                poolItem.setHeight("" + item.getLong("height"));
                if (item.has("unlockTimestamp")) {
                    poolItem.setTimeStamp(getBlockTime(item.getLong("unlockTimestamp"), poolItem, cc));
                } else poolItem.setTimeStamp("");
                poolItem.setHash(item.getString("id"));

                res.add(poolItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Also stores the whole hours elapsed since the timestamp on the item as a side effect. The
     * returned text puts the date and time on two lines, followed by that hour count and the cc
     * text in parentheses.
     */
    private static String getBlockTime(long timestamp, DetailedPoolItem item, String cc) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd\nHH:mm:ss");
        Date date = new Date(timestamp);
        Date currDate = new Date(); // curr timestamp
        long hrsAgo = (currDate.getTime() - date.getTime()) / (60 * 60 * 1000);
        item.setHrsAgo("" + hrsAgo);
        return dateFormat.format(date) + " (" + hrsAgo + " " + cc + ")";
    }



    /**
     * SUFFIXES to format formatLongNumber
     */
    private static final NavigableMap<Long, String> suffixes = new TreeMap<Long, String>() {
        {
            // Thresholds for formatLongNumber; each label starts with a space, so output reads
            // like "1.2 M".
            put(1_000L, " k");
            put(1_000_000L, " M");
            put(1_000_000_000L, " G");
            put(1_000_000_000_000L, " T");
            put(1_000_000_000_000_000L, " P");
            put(1_000_000_000_000_000_000L, " E");
        }
    };
}
