/*
 * Part of the stand-in of the pool's servers (see StandInServer): cloud-mining contracts and
 * pay-in addresses, kept per user in contracts.json ("users" keyed by email), with the coins open
 * for contracts ("enabled") and their settings ("settings").
 */
package com.valvomex.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Iterator;

class ContractRoutes {

    private static final long DAY_MS = 24L * 3600 * 1000;

    static void register(StandInServer s) {
        s.route("GET", "/api/2.4/cm/contracts", r -> {
            JsonObject account = account(s, r);
            if (account == null) return StandInServer.Response.error(401, "Unauthorized");
            return StandInServer.Response.ok(account.getAsJsonArray("contracts"));
        });
        s.route("GET", "/api/2.4/cm/settings/*", r -> {
            if (account(s, r) == null) return StandInServer.Response.error(401, "Unauthorized");
            String cc = r.path.substring("/api/2.4/cm/settings/".length()).toLowerCase();
            JsonObject settings = contracts(s).getAsJsonObject("settings");
            if (!settings.has(cc)) return StandInServer.Response.error(404, "No contracts for " + cc);
            return StandInServer.Response.ok(settings.get(cc));
        });
        s.route("GET", "/api/2.4/cm/enabled", r -> {
            if (account(s, r) == null) return StandInServer.Response.error(401, "Unauthorized");
            return StandInServer.Response.ok(contracts(s).getAsJsonArray("enabled"));
        });
        s.route("POST", "/api/2.4/cm/contract", r -> buy(s, r));
        s.route("POST", "/api/2.4/cm/delete/*", r -> {
            JsonObject account = account(s, r);
            if (account == null) return StandInServer.Response.error(401, "Unauthorized");
            String id = r.path.substring("/api/2.4/cm/delete/".length());
            for (Iterator<JsonElement> it = account.getAsJsonArray("contracts").iterator(); it.hasNext(); ) {
                if (id.equals(it.next().getAsJsonObject().get("gId").getAsString())) {
                    it.remove();
                    return StandInServer.Response.ok(new JsonObject());
                }
            }
            return StandInServer.Response.error(400, "Contract not found: " + id);
        });
        s.route("GET", "/api/2.4/user/payin_addr/*", r -> {
            JsonObject account = account(s, r);
            if (account == null) return StandInServer.Response.error(401, "Unauthorized");
            String cc = r.path.substring("/api/2.4/user/payin_addr/".length()).toLowerCase();
            JsonObject payin = account.getAsJsonObject("payin");
            if (!payin.has(cc)) return StandInServer.Response.error(404, "No address for " + cc);
            JsonObject reply = new JsonObject();
            reply.add("address", payin.get(cc));
            return StandInServer.Response.ok(reply);
        });
    }

    static JsonObject contracts(StandInServer s) {
        return s.data.getAsJsonObject("contracts");
    }

    /** The contracts.json entry of the user whose token the request carries, or null. */
    static JsonObject account(StandInServer s, StandInServer.Request r) {
        JsonObject user = s.userByToken(r.token());
        if (user == null) return null;
        JsonObject users = contracts(s).getAsJsonObject("users");
        String email = user.get("email").getAsString();
        if (!users.has(email)) {
            JsonObject fresh = new JsonObject();
            fresh.addProperty("nextId", 1);
            fresh.add("payin", new JsonObject());
            fresh.add("contracts", new JsonArray());
            users.add(email, fresh);
        }
        return users.getAsJsonObject(email);
    }

    /** Body {"hr", "cc", "source"}: an enabled coin and a hash rate within its settings' min and max. */
    private static StandInServer.Response buy(StandInServer s, StandInServer.Request r) {
        JsonObject account = account(s, r);
        if (account == null) return StandInServer.Response.error(401, "Unauthorized");
        JsonObject body = r.json();
        if (!body.has("hr") || !body.has("cc")) return StandInServer.Response.error(400, "hr and cc are required");
        double hr = body.get("hr").getAsDouble();
        String cc = body.get("cc").getAsString().toLowerCase();
        JsonObject settings = contracts(s).getAsJsonObject("settings").getAsJsonObject(cc);
        boolean enabled = false;
        for (JsonElement e : contracts(s).getAsJsonArray("enabled")) enabled |= e.getAsString().equals(cc);
        if (!enabled || settings == null) {
            return StandInServer.Response.error(400, "Cloud mining is not available for " + cc.toUpperCase());
        }
        long min = settings.get("min").getAsLong();
        long max = settings.get("max").getAsLong();
        if (hr < min || hr > max) {
            return StandInServer.Response.error(400, "Hash rate must be between " + min + " and " + max);
        }
        int id = account.get("nextId").getAsInt();
        account.addProperty("nextId", id + 1);
        long now = System.currentTimeMillis();
        JsonObject contract = new JsonObject();
        contract.addProperty("cc", cc);
        contract.addProperty("dayCost", hr * settings.get("cost").getAsDouble());
        contract.addProperty("error", "");
        contract.addProperty("gId", "c-" + id);
        contract.addProperty("hps", hr * settings.get("unit").getAsDouble());
        contract.addProperty("hr", hr);
        contract.addProperty("price", hr * Double.parseDouble(settings.get("price").getAsString()));
        contract.addProperty("priceUsd", 0);
        contract.addProperty("start", Instant.ofEpochMilli(now).toString());
        contract.addProperty("status", "active");
        contract.addProperty("totalEarned", 0);
        contract.addProperty("totalEarnedUsd", 0);
        contract.addProperty("tillTs", now + 30 * DAY_MS);
        account.getAsJsonArray("contracts").add(contract);
        return StandInServer.Response.ok(contract);
    }
}
