/*
 * Part of the stand-in of the pool's servers (see StandInServer): withdrawals. Each user's balances
 * ("balance", keyed by the server's coin codes: mro for xmr, duck for xdn, xmo for xmc) and
 * withdrawal records ("withdrawals") are kept in withdraw.json keyed by email; "walletsDown" lists
 * the coins whose wallet answers a withdrawal with 502. That balance is the user's only one: the
 * dashboard feed pushes it again when a withdrawal or a cancel changes it. The app names Monero
 * Classic xmc in the withdraw, history and balance calls, which take and give that code. The
 * withdrawal limits are those of the pool's mobile config (coins.json).
 */
package com.valvomex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class WithdrawRoutes {

    private static final String HISTORY = "/api/2.2/user/withdrawals/";

    static void register(StandInServer s) {
        s.route("GET", "/api/2.2/pool/config", r -> {
            if (s.userByToken(r.token()) == null) return StandInServer.Response.error(401, "Unauthorized");
            return StandInServer.Response.ok(config(s));
        });
        s.route("GET", "/api/2.3/user/balance", r -> {
            JsonObject account = account(s, r);
            if (account == null) return StandInServer.Response.error(401, "Unauthorized");
            JsonObject reply = account.getAsJsonObject("balance").deepCopy();
            if (reply.has("xmo")) reply.add("xmc", reply.remove("xmo"));
            return StandInServer.Response.ok(reply);
        });
        s.route("GET", HISTORY + "*", r -> {
            JsonObject account = account(s, r);
            if (account == null) return StandInServer.Response.error(401, "Unauthorized");
            String cc = serverCode(r.path.substring(HISTORY.length()).toLowerCase());
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement e : account.getAsJsonArray("withdrawals")) {
                JsonObject w = e.getAsJsonObject();
                if (cc.isEmpty() || cc.equals(w.get("cc").getAsString())) list.add(w);
            }
            list.sort((a, b) -> Double.compare(b.get("created").getAsDouble(), a.get("created").getAsDouble()));
            JsonArray reply = new JsonArray();
            for (JsonObject w : list) reply.add(w);
            return StandInServer.Response.ok(reply);
        });
        s.route("GET", "/api/2.4/user/withdraw/cancelWithdraw", r -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) return StandInServer.Response.error(401, "Unauthorized");
            JsonObject account = account(s, user);
            JsonObject w = unconfirmed(account, r.query.get("hash"));
            if (w == null) return StandInServer.Response.error(400, "No unconfirmed withdrawal with this hash");
            w.addProperty("status", "failed");
            JsonObject balance = account.getAsJsonObject("balance");
            String cc = w.get("cc").getAsString();
            BigDecimal refund = new BigDecimal(w.get("amount").getAsString()).add(new BigDecimal(w.get("fee").getAsString()));
            balance.addProperty(cc, amount(balance.has(cc) ? balance.get(cc).getAsBigDecimal().add(refund) : refund));
            DashboardRoutes.push(s, user);
            return StandInServer.Response.ok(new JsonObject());
        });
        s.route("GET", "/api/2.4/user/withdraw/repeatWithdrawConfirmationEmail", r -> {
            JsonObject account = account(s, r);
            if (account == null) return StandInServer.Response.error(401, "Unauthorized");
            JsonObject w = unconfirmed(account, r.query.get("hash"));
            if (w == null) return StandInServer.Response.error(400, "No unconfirmed withdrawal with this hash");
            w.addProperty("emailsSent", (w.has("emailsSent") ? w.get("emailsSent").getAsInt() : 1) + 1);
            return StandInServer.Response.ok(new JsonObject());
        });
        s.route("POST", "/api/2.2/user/withdraw", r -> withdraw(s, r));
    }

    private static StandInServer.Response withdraw(StandInServer s, StandInServer.Request r) {
        JsonObject user = s.userByToken(r.token());
        if (user == null) return StandInServer.Response.error(401, "Unauthorized");
        JsonObject account = account(s, user);
        JsonObject body = r.json();
        String cc = serverCode(body.has("currency") ? body.get("currency").getAsString() : "");
        JsonObject limits = config(s).getAsJsonObject(cc);
        if (limits == null) return StandInServer.Response.error(400, "Unknown currency: " + cc);
        String code = display(cc).toUpperCase();
        String address = body.has("address") ? body.get("address").getAsString().trim() : "";
        if (address.isEmpty()) return StandInServer.Response.error(400, "The address is required");
        BigDecimal amount;
        BigDecimal fee;
        try {
            amount = new BigDecimal(body.get("amount").getAsString());
            fee = body.has("fee") ? body.get("fee").getAsBigDecimal() : BigDecimal.ZERO;
        } catch (RuntimeException e) {
            return StandInServer.Response.error(400, "Invalid amount");
        }
        if (body.has("password") && !AuthRoutes.reLoginMatches(user, body.get("password").getAsString())) {
            return StandInServer.Response.error(400, "Wrong password");
        }
        String totp = body.has("totp") ? body.get("totp").getAsString() : "";
        if (user.has("totp") && !totp.equals(user.get("totp").getAsString())) {
            return StandInServer.Response.error(400, totp.isEmpty() ? "Verification required" : "Wrong verification code");
        }
        if (fee.compareTo(limits.get("withdrawalFee").getAsBigDecimal()) < 0) {
            return StandInServer.Response.error(400, "The fee is below " + number(limits.get("withdrawalFee").getAsBigDecimal()) + " " + code);
        }
        if (amount.compareTo(limits.get("withdrawalMin").getAsBigDecimal()) < 0) {
            return StandInServer.Response.error(400, "The minimum withdrawal is " + number(limits.get("withdrawalMin").getAsBigDecimal()) + " " + code);
        }
        if (amount.compareTo(fee) <= 0) return StandInServer.Response.error(400, "The amount does not cover the fee");
        JsonObject balance = account.getAsJsonObject("balance");
        BigDecimal available = balance.has(cc) ? balance.get(cc).getAsBigDecimal() : BigDecimal.ZERO;
        if (amount.compareTo(available) > 0) return StandInServer.Response.error(400, "Insufficient funds: the balance is " + number(available) + " " + code);
        for (JsonElement down : s.data.getAsJsonObject("withdraw").getAsJsonArray("walletsDown")) {
            if (cc.equals(down.getAsString())) return StandInServer.Response.error(502, "The " + code + " wallet is not available, try again later");
        }
        JsonObject w = new JsonObject();
        w.addProperty("cc", cc);
        w.addProperty("address", address);
        w.addProperty("transactionHash", "");
        w.addProperty("amount", number(amount.subtract(fee)));
        w.addProperty("fee", number(fee));
        w.addProperty("paymentId", body.has("paymentId") ? body.get("paymentId").getAsString() : "");
        w.addProperty("transactionIdHash", "");
        w.addProperty("status", "unconfirmed");
        w.addProperty("created", System.currentTimeMillis() / 1000.0);
        w.addProperty("opHash", UUID.randomUUID().toString().replace("-", ""));
        account.getAsJsonArray("withdrawals").add(w);
        balance.addProperty(cc, amount(available.subtract(amount)));
        DashboardRoutes.push(s, user);
        JsonObject ok = new JsonObject();
        ok.addProperty("status", "ok");
        return StandInServer.Response.ok(ok);
    }

    /** {server code: {"withdrawalMin", "withdrawalFee"}} from the mobile config. */
    static JsonObject config(StandInServer s) {
        JsonObject reply = new JsonObject();
        for (Map.Entry<String, JsonElement> coin : s.data.getAsJsonObject("coins").entrySet()) {
            JsonObject c = coin.getValue().getAsJsonObject();
            JsonObject limits = new JsonObject();
            limits.add("withdrawalMin", c.get("withdrawalMin"));
            limits.add("withdrawalFee", c.get("withdrawalFee"));
            reply.add(coin.getKey().replace("xmr", "mro").replace("xdn", "duck").replace("xmc", "xmo"), limits);
        }
        return reply;
    }

    /** The withdraw.json entry of the request's user (with empty lists when missing), or null. */
    private static JsonObject account(StandInServer s, StandInServer.Request r) {
        JsonObject user = s.userByToken(r.token());
        return user == null ? null : account(s, user);
    }

    private static JsonObject account(StandInServer s, JsonObject user) {
        JsonObject account = s.userData("withdraw", user);
        if (!account.has("balance")) account.add("balance", new JsonObject());
        if (!account.has("withdrawals")) account.add("withdrawals", new JsonArray());
        return account;
    }

    /** The user's balances, by server code. */
    static JsonObject balance(StandInServer s, JsonObject user) {
        return account(s, user).getAsJsonObject("balance");
    }

    /** The server's code of a coin code the app sends. */
    private static String serverCode(String cc) {
        return cc.equals("xmc") ? "xmo" : cc;
    }

    private static JsonObject unconfirmed(JsonObject account, String hash) {
        for (JsonElement e : account.getAsJsonArray("withdrawals")) {
            JsonObject w = e.getAsJsonObject();
            if (w.get("opHash").getAsString().equals(hash) && "unconfirmed".equals(w.get("status").getAsString())) return w;
        }
        return null;
    }

    private static String display(String cc) {
        return cc.replace("mro", "xmr").replace("duck", "xdn").replace("xmo", "xmc");
    }

    private static BigDecimal amount(BigDecimal value) {
        return new BigDecimal(number(value));
    }

    private static String number(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }
}
