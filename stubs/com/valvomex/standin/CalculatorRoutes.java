/*
 * Part of the stand-in of the pool's servers (see StandInServer): the calculator's sources, from
 * stubs/data/calculator.json. The ccapi status gives each coin's difficulty and block reward; the
 * rates WebSocket answers [1,"sub"] with the prices (channel 1) and [0,"index"] with the pool's
 * coin definitions (channel 0); /data/histohour and /data/histoday stand in for CryptoCompare's
 * history, computed from each coin's price, its 30-day change and the current time, the last
 * point closing at the current price.
 */
package com.valvomex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

class CalculatorRoutes {
    private static final long MONTH = 2592000L;

    static void register(StandInServer s) {
        s.route("GET", "/ccapi/1.0/status", r -> {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : calc(s).getAsJsonObject("rewards").entrySet()) {
                out.add(poolName(s, e.getKey()), e.getValue());
            }
            return StandInServer.Response.ok(out);
        });
        s.route("GET", "/data/histohour", r -> history(s, r, 3600L));
        s.route("GET", "/data/histoday", r -> history(s, r, 86400L));
        s.rates.onMessage((conn, message) -> {
            JsonArray in = s.gson.fromJson(message, JsonArray.class);
            JsonArray out = new JsonArray();
            out.add(in.get(0).getAsInt());
            if (in.get(0).getAsInt() == 1 && "sub".equals(in.get(1).getAsString())) {
                out.add(prices(s));
            } else if (in.get(0).getAsInt() == 0 && "index".equals(in.get(1).getAsString())) {
                JsonObject defs = new JsonObject();
                defs.add("ccsDefinitions", calc(s).get("definitions"));
                out.add(defs);
            } else {
                return;
            }
            conn.send(out.toString());
        });
    }

    private static JsonObject calc(StandInServer s) {
        return s.data.getAsJsonObject("calculator");
    }

    private static String poolName(StandInServer s, String code) {
        JsonObject names = calc(s).getAsJsonObject("poolNames");
        return names.has(code) ? names.get(code).getAsString() : code;
    }

    /** The coin's price now in the given currency (btc, usd or eur), or null for an unknown pair. */
    private static Double price(StandInServer s, String coin, String currency) {
        JsonObject coins = calc(s).getAsJsonObject("coins");
        if (!coins.has(coin)) return null;
        double usd = coins.getAsJsonObject(coin).get("usd").getAsDouble();
        switch (currency) {
            case "usd":
                return usd;
            case "eur":
                return usd * calc(s).get("eurPerUsd").getAsDouble();
            case "btc":
                return usd / calc(s).get("btcUsd").getAsDouble();
            default:
                return null;
        }
    }

    /** Channel 1: per coin (under the pool's name) [btc, eur, usd] as strings. */
    private static JsonObject prices(StandInServer s) {
        JsonObject out = new JsonObject();
        for (String coin : calc(s).getAsJsonObject("coins").keySet()) {
            JsonArray arr = new JsonArray();
            arr.add(String.valueOf(price(s, coin, "btc")));
            arr.add(String.valueOf(price(s, coin, "eur")));
            arr.add(String.valueOf(price(s, coin, "usd")));
            out.add(poolName(s, coin), arr);
        }
        return out;
    }

    /**
     * limit points (60 unless asked otherwise) of time (seconds) and close, aggregate units apart,
     * the last at the current hour or day. The close follows the coin's 30-day change with a small
     * wave, and equals the current price at the last point.
     */
    private static StandInServer.Response history(StandInServer s, StandInServer.Request r, long unit) {
        String coin = r.query.getOrDefault("fsym", "").toLowerCase();
        String currency = r.query.getOrDefault("tsym", "").toLowerCase();
        Double price = price(s, coin, currency);
        JsonObject out = new JsonObject();
        if (price == null) {
            out.addProperty("Response", "Error");
            out.addProperty("Message", "There is no data for the symbol " + coin.toUpperCase() + " / " + currency.toUpperCase());
            return StandInServer.Response.ok(out);
        }
        int limit = Integer.parseInt(r.query.getOrDefault("limit", "60"));
        long step = unit * Long.parseLong(r.query.getOrDefault("aggregate", "1"));
        long end = System.currentTimeMillis() / 1000 / unit * unit;
        double change = calc(s).getAsJsonObject("coins").getAsJsonObject(coin).get("change").getAsDouble() / 100;
        JsonArray points = new JsonArray();
        for (int i = limit - 1; i >= 0; i--) {
            long time = end - i * step;
            double age = (double) (time - end);
            double close = price * Math.exp(change * age / MONTH) * (1 + 0.03 * Math.sin(2 * Math.PI * age / (5 * 86400)));
            JsonObject point = new JsonObject();
            point.addProperty("time", time);
            point.addProperty("close", close);
            points.add(point);
        }
        out.addProperty("Response", "Success");
        out.add("Data", points);
        return StandInServer.Response.ok(out);
    }
}
