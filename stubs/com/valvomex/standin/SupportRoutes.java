/*
 * Part of the stand-in of the pool's servers (see StandInServer): support requests and the
 * affiliate program, from data support.json (links and profit keyed by the user's email).
 */
package com.valvomex.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.regex.Pattern;

class SupportRoutes {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    static void register(StandInServer s) {
        // Stores the request; one without a valid email, a name or a description is refused.
        s.route("POST", "/api/2.4/support/request", r -> {
            JsonObject m = r.json();
            String email = text(m, "email");
            if (!EMAIL.matcher(email).matches()) return StandInServer.Response.error(400, "email required");
            if (text(m, "name").isEmpty()) return StandInServer.Response.error(400, "name required");
            if (text(m, "description").isEmpty()) return StandInServer.Response.error(400, "description required");
            JsonObject stored = new JsonObject();
            stored.addProperty("id", support(s).getAsJsonArray("requests").size() + 1);
            for (String key : new String[]{"name", "email", "subject", "description"}) {
                stored.addProperty(key, text(m, key));
            }
            support(s).getAsJsonArray("requests").add(stored);
            JsonObject o = new JsonObject();
            o.addProperty("id", stored.get("id").getAsInt());
            return StandInServer.Response.ok(o);
        });

        // {affiliateId: {...}} of the signed-in user, {} when the user has none.
        s.route("GET", "/api/2.4/userlinks", r -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) return StandInServer.Response.error(401, "unauthorized");
            return StandInServer.Response.ok(perUser(s, "links", user));
        });

        // {coin: profit} of the signed-in user, {} when there is none.
        s.route("GET", "/api/2.4/affiliate/profit", r -> {
            JsonObject user = s.userByToken(r.token());
            if (user == null) return StandInServer.Response.error(401, "unauthorized");
            return StandInServer.Response.ok(perUser(s, "profit", user));
        });

        // Control routes for tests: the stored requests; credit {email, coin, amount} to a user's profit.
        s.route("GET", "/standin/support/requests", r -> StandInServer.Response.ok(support(s).get("requests")));
        s.route("POST", "/standin/support/profit", r -> {
            JsonObject m = r.json();
            JsonObject user = s.userByEmail(text(m, "email"));
            if (user == null) return StandInServer.Response.error(404, "no such user");
            JsonObject profit = perUser(s, "profit", user);
            String coin = text(m, "coin");
            double before = profit.has(coin) ? profit.get(coin).getAsDouble() : 0;
            profit.addProperty(coin, before + m.get("amount").getAsDouble());
            return StandInServer.Response.ok(profit);
        });
    }

    private static JsonObject support(StandInServer s) {
        return s.data.getAsJsonObject("support");
    }

    private static JsonObject perUser(StandInServer s, String key, JsonObject user) {
        JsonObject all = support(s).getAsJsonObject(key);
        String email = user.get("email").getAsString();
        if (!all.has(email)) all.add(email, new JsonObject());
        return all.getAsJsonObject(email);
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString().trim();
    }
}
