/*
 * Part of the stand-in of the pool's servers (see StandInServer): the main screen's
 * /api/2.4/user_contracts_stats, counted from the user's active contracts in contracts.json.
 */
package com.valvomex.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class MainRoutes {
    static void register(StandInServer s) {
        s.route("GET", "/api/2.4/user_contracts_stats", r -> {
            JsonObject account = ContractRoutes.account(s, r);
            if (account == null) return StandInServer.Response.error(401, "Unauthorized");
            // The server names Monero "mro"; contracts name it "xmr".
            String[][] keys = {{"mro", "xmr"}, {"btc", "btc"}, {"eth", "eth"}};
            JsonObject reply = new JsonObject();
            for (String[] key : keys) {
                int accs = 0;
                double hr = 0;
                for (JsonElement e : account.getAsJsonArray("contracts")) {
                    JsonObject c = e.getAsJsonObject();
                    if (c.get("cc").getAsString().equals(key[1]) && c.get("status").getAsString().equals("active")) {
                        accs++;
                        hr += c.get("hr").getAsDouble();
                    }
                }
                JsonObject stats = new JsonObject();
                stats.addProperty("accs", String.valueOf(accs));
                stats.addProperty("hr", hr);
                reply.add(key[0], stats);
            }
            return StandInServer.Response.ok(reply);
        });
    }
}
