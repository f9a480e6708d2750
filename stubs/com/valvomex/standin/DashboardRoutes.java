/*
 * Part of the stand-in of the pool's servers (see StandInServer): the wallet dashboard feed.
 * - Socket.IO /sioweb: "auth" with a token is acknowledged with {"email"} for a user of
 *   users.json and with {"error"} otherwise. From half a second after a good "auth", and then every
 *   second while it stays connected, the client gets "channel:user.profile", "channel:user.balance"
 *   and "channel:mining.stats.changes" from the user's entry of dashboard.json (keyed by email),
 *   and, once it has sent "workers.statuses" "subscribe", "workers.statuses" from the same entry.
 * - GET /api/2.4/cc_prices: dashboard.json "prices".
 * - POST /standin/dashboard/push {"email", "balance"?, "stats"?, "workers"?, "profile"?}: each
 *   object given is merged, key by key, into the user's state, which is then pushed again to that
 *   user's authenticated clients (workers only to subscribed ones).
 */
package com.valvomex.standin;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class DashboardRoutes {
    private static final String FILE = "dashboard";
    private static final String[] AUTH_CHANNELS = {"profile", "channel:user.profile", "balance", "channel:user.balance",
            "stats", "channel:mining.stats.changes"};
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final long PUSH_DELAY_MS = 500;
    private static final long PUSH_PERIOD_MS = 1000;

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
            stopFeed(client);
            // starts a little later, so that the client's listeners, set up once the ack is read, are on
            client.set("feed", s.timer.scheduleAtFixedRate(() -> {
                if (!client.isChannelOpen()) {
                    stopFeed(client);
                    return;
                }
                pushAuthChannels(s, client);
                if (client.has("workers")) pushWorkers(s, client);
            }, PUSH_DELAY_MS, PUSH_PERIOD_MS, TimeUnit.MILLISECONDS));
        });
        sioweb.addEventListener("workers.statuses", String.class, (client, what, ack) -> {
            if ("subscribe".equals(what) && client.has("email")) client.set("workers", true);
        });
        sioweb.addDisconnectListener(DashboardRoutes::stopFeed);

        s.route("GET", "/api/2.4/cc_prices", r -> StandInServer.Response.ok(s.data.getAsJsonObject(FILE).get("prices")));

        s.route("POST", "/standin/dashboard/push", r -> {
            JsonObject body = r.json();
            JsonObject user = s.userByEmail(body.get("email").getAsString());
            if (user == null) return StandInServer.Response.error(404, "no such user");
            JsonObject state = s.userData(FILE, user);
            for (String part : new String[]{"balance", "stats", "workers", "profile"}) {
                if (!body.has(part)) continue;
                if (!state.has(part)) state.add(part, new JsonObject());
                for (Map.Entry<String, JsonElement> e : body.getAsJsonObject(part).entrySet()) {
                    state.getAsJsonObject(part).add(e.getKey(), e.getValue());
                }
            }
            int sent = 0;
            String email = user.get("email").getAsString();
            for (SocketIOClient client : sioweb.getAllClients()) {
                if (!email.equals(client.get("email"))) continue;
                pushAuthChannels(s, client);
                if (client.has("workers")) pushWorkers(s, client);
                sent++;
            }
            JsonObject o = new JsonObject();
            o.addProperty("sent", sent);
            return StandInServer.Response.ok(o);
        });
    }

    private static void stopFeed(SocketIOClient client) {
        if (!client.has("feed")) return;
        ScheduledFuture<?> feed = client.get("feed");
        feed.cancel(false);
        client.del("feed");
    }

    private static JsonObject state(StandInServer s, SocketIOClient client) {
        synchronized (s) {
            JsonObject user = s.userByEmail(client.get("email"));
            return user == null ? new JsonObject() : s.userData(FILE, user).deepCopy();
        }
    }

    private static void pushAuthChannels(StandInServer s, SocketIOClient client) {
        JsonObject state = state(s, client);
        for (int i = 0; i < AUTH_CHANNELS.length; i += 2) {
            JsonElement part = state.has(AUTH_CHANNELS[i]) ? state.get(AUTH_CHANNELS[i]) : new JsonObject();
            client.sendEvent(AUTH_CHANNELS[i + 1], toMap(part));
        }
    }

    private static void pushWorkers(StandInServer s, SocketIOClient client) {
        JsonObject state = state(s, client);
        client.sendEvent("workers.statuses", toMap(state.has("workers") ? state.get("workers") : new JsonObject()));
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
