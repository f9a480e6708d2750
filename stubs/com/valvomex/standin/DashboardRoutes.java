/*
 * Part of the stand-in of the pool's servers (see StandInServer): the wallet dashboard feed.
 * - Socket.IO /sioweb: "auth" with a token is acknowledged with {"email"} for a user of
 *   users.json and with {"error"} otherwise. Half a second after a good "auth" the client gets
 *   "channel:user.profile" (from the user's entry of users.json: 2FA on when it has a "totp",
 *   "verified", "verifyEmailSent"), "channel:user.balance" (the user's balance, kept by
 *   WithdrawRoutes) and "channel:mining.stats.changes" (the user's entry of dashboard.json, keyed
 *   by email), and, when it sends "workers.statuses" "subscribe", "workers.statuses" from the same
 *   entry. They are sent again only when they change.
 * - GET /api/2.4/cc_prices: dashboard.json "prices".
 * - POST /standin/dashboard/push {"email", "balance"?, "stats"?, "workers"?}: each object given is
 *   merged, key by key, into the user's state, which is then pushed again to that user's
 *   authenticated clients (workers only to subscribed ones).
 */
package com.valvomex.standin;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class DashboardRoutes {
    private static final String FILE = "dashboard";
    private static final String[] AUTH_CHANNELS = {"profile", "channel:user.profile", "balance", "channel:user.balance",
            "stats", "channel:mining.stats.changes"};
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final long PUSH_DELAY_MS = 500;

    static void register(StandInServer s) {
        SocketIONamespace sioweb = s.sioweb.addNamespace("/sioweb");
        // screens left open by earlier runs stop getting pushes
        s.onReset(() -> {
            for (SocketIOClient c : sioweb.getAllClients()) c.disconnect();
        });
        sioweb.addEventListener("auth", String.class, (client, token, ack) -> {
            JsonObject reply = new JsonObject();
            String email;
            synchronized (s) {
                JsonObject user = s.userByToken(token);
                email = user == null ? null : user.get("email").getAsString();
            }
            if (email == null) {
                reply.addProperty("error", "Unauthorized");
            } else {
                client.set("email", email);
                reply.addProperty("email", email);
            }
            if (ack.isAckRequested()) ack.sendAckData(toMap(reply));
            if (email == null) return;
            for (int i = 1; i < AUTH_CHANNELS.length; i += 2) client.del("sent:" + AUTH_CHANNELS[i]);
            // a little later, so that the client's listeners, set up once the ack is read, are on
            s.timer.schedule(() -> {
                if (client.isChannelOpen()) pushAuthChannels(state(s, client), client);
            }, PUSH_DELAY_MS, TimeUnit.MILLISECONDS);
        });
        sioweb.addEventListener("workers.statuses", String.class, (client, what, ack) -> {
            if (!"subscribe".equals(what) || !client.has("email")) return;
            client.set("workers", true);
            client.del("sent:workers.statuses");
            pushWorkers(state(s, client), client);
        });

        s.route("GET", "/api/2.4/cc_prices", r -> StandInServer.Response.ok(s.data.getAsJsonObject(FILE).get("prices")));

        s.route("POST", "/standin/dashboard/push", r -> {
            JsonObject body = r.json();
            JsonObject user = s.userByEmail(body.get("email").getAsString());
            if (user == null) return StandInServer.Response.error(404, "no such user");
            JsonObject state = s.userData(FILE, user);
            for (String part : new String[]{"balance", "stats", "workers"}) {
                if (!body.has(part)) continue;
                JsonObject target;
                if (part.equals("balance")) {
                    target = WithdrawRoutes.balance(s, user);
                } else {
                    if (!state.has(part)) state.add(part, new JsonObject());
                    target = state.getAsJsonObject(part);
                }
                for (Map.Entry<String, JsonElement> e : body.getAsJsonObject(part).entrySet()) {
                    target.add(e.getKey(), e.getValue());
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("sent", push(s, user));
            return StandInServer.Response.ok(o);
        });
    }

    /** Pushes what changed of the user's state to the user's authenticated clients; how many there are. */
    static int push(StandInServer s, JsonObject user) {
        int sent = 0;
        String email = user.get("email").getAsString();
        for (SocketIOClient client : s.sioweb.getNamespace("/sioweb").getAllClients()) {
            if (!email.equals(client.get("email"))) continue;
            JsonObject state = state(s, client);
            pushAuthChannels(state, client);
            if (client.has("workers")) pushWorkers(state, client);
            sent++;
        }
        return sent;
    }

    private static JsonObject state(StandInServer s, SocketIOClient client) {
        synchronized (s) {
            JsonObject user = s.userByEmail(client.get("email"));
            if (user == null) return new JsonObject();
            JsonObject state = s.userData(FILE, user).deepCopy();
            state.add("balance", WithdrawRoutes.balance(s, user).deepCopy());
            JsonObject profile = new JsonObject();
            JsonObject totp = new JsonObject();
            totp.addProperty("state", user.has("totp") ? "enabled" : "disabled");
            profile.add("totp", totp);
            profile.addProperty("verified", user.has("verified") && user.get("verified").getAsBoolean());
            profile.addProperty("verifyEmailSent", user.has("verifyEmailSent") && user.get("verifyEmailSent").getAsBoolean());
            state.add("profile", profile);
            return state;
        }
    }

    private static void pushAuthChannels(JsonObject state, SocketIOClient client) {
        for (int i = 0; i < AUTH_CHANNELS.length; i += 2) {
            send(client, AUTH_CHANNELS[i + 1], state.has(AUTH_CHANNELS[i]) ? state.get(AUTH_CHANNELS[i]) : new JsonObject());
        }
    }

    private static void pushWorkers(JsonObject state, SocketIOClient client) {
        send(client, "workers.statuses", state.has("workers") ? state.get("workers") : new JsonObject());
    }

    /** Sends the event unless the client got the same payload last time. */
    private static void send(SocketIOClient client, String event, JsonElement payload) {
        String text = payload.toString();
        synchronized (client) {
            if (text.equals(client.get("sent:" + event))) return;
            client.set("sent:" + event, text);
        }
        client.sendEvent(event, toMap(payload));
    }

    /** The JSON as plain maps and lists, which the Socket.IO server writes out as JSON. */
    private static Object toMap(JsonElement json) {
        try {
            return MAPPER.readValue(json.toString(), Object.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
