/*
 * Part of the stand-in of the pool's servers (see StandInServer): the pool statistics feeds.
 * - pool WebSocket: a client sending [2,"sub"] gets [2, {coin: [time, workers, [rates]]}] from
 *   data pool.pool (answered to each subscriber, again after /standin/pool/push).
 * - Socket.IO /ccsio: "subscribe" "_all.status" joins the room and gets a "blockchainStatus"
 *   object {coin: {"instantHashrate": n}} from data pool.network.
 * - Socket.IO /sioweb: "client.info" names the client; "channel:block.changes" {cc, count, order}
 *   is acknowledged with {"items": [...]} built from data pool.blocks of that coin.
 */
package com.valvomex.standin;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class PoolRoutes {
    private static final String STATUS_ROOM = "_all.status";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static void register(StandInServer s) {
        List<WebSocket> subscribers = new CopyOnWriteArrayList<>();

        s.pool.onMessage((conn, message) -> {
            JsonArray request = new JsonParser().parse(message).getAsJsonArray();
            if (request.size() == 2 && request.get(0).getAsInt() == 2 && "sub".equals(request.get(1).getAsString())) {
                subscribers.add(conn);
                conn.send(poolPayload(s));
            }
        });

        SocketIONamespace ccsio = s.ccsio.addNamespace("/ccsio");
        ccsio.addEventListener("subscribe", String.class, (client, room, ack) -> {
            if (!STATUS_ROOM.equals(room)) return;
            client.joinRoom(room);
            client.sendEvent("blockchainStatus", toMap(s.data.getAsJsonObject("pool").get("network")));
        });

        SocketIONamespace sioweb = s.sioweb.addNamespace("/sioweb");
        sioweb.addEventListener("client.info", Object.class, (client, info, ack) -> {
            JsonObject o = new JsonParser().parse(asText(info)).getAsJsonObject();
            client.set("clientName", o.get("name").getAsString());
        });
        sioweb.addEventListener("channel:block.changes", Object.class, (client, query, ack) -> {
            if (ack.isAckRequested()) ack.sendAckData(toMap(blocks(s, client, asText(query))));
        });

        // Pushes the current pool figures again to every WebSocket subscriber still open.
        s.route("POST", "/standin/pool/push", r -> {
            int sent = 0;
            for (WebSocket conn : subscribers) {
                if (conn.isOpen()) {
                    conn.send(poolPayload(s));
                    sent++;
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("sent", sent);
            return StandInServer.Response.ok(o);
        });
        s.onReset(subscribers::clear);
    }

    /** [2, {coin: [time, workers, [rates]]}] from the pool's state; "usd" is passed as it is. */
    private static String poolPayload(StandInServer s) {
        JsonObject stats = new JsonObject();
        for (Map.Entry<String, JsonElement> e : s.data.getAsJsonObject("pool").getAsJsonObject("pool").entrySet()) {
            if (!e.getValue().isJsonObject()) {
                stats.add(e.getKey(), e.getValue());
                continue;
            }
            JsonObject coin = e.getValue().getAsJsonObject();
            JsonArray entry = new JsonArray();
            entry.add(System.currentTimeMillis());
            entry.add(coin.get("workers"));
            entry.add(coin.get("rates"));
            stats.add(e.getKey(), entry);
        }
        JsonArray payload = new JsonArray();
        payload.add(2);
        payload.add(stats);
        return payload.toString();
    }

    /** The last blocks of the coin asked for, highest first unless order is "asc", at most count. */
    private static JsonObject blocks(StandInServer s, SocketIOClient client, String queryText) {
        JsonObject answer = new JsonObject();
        if (client.get("clientName") == null) {
            answer.addProperty("error", "client.info first");
            return answer;
        }
        JsonObject query = new JsonParser().parse(queryText).getAsJsonObject();
        JsonArray all = s.data.getAsJsonObject("pool").getAsJsonObject("blocks").getAsJsonArray(query.get("cc").getAsString());
        List<JsonObject> list = new ArrayList<>();
        if (all != null) for (JsonElement b : all) list.add(b.getAsJsonObject());
        boolean asc = query.has("order") && "asc".equals(query.get("order").getAsString());
        list.sort((a, b) -> Long.compare(a.get("height").getAsLong(), b.get("height").getAsLong()) * (asc ? 1 : -1));
        int count = query.has("count") ? query.get("count").getAsInt() : list.size();
        JsonArray items = new JsonArray();
        long now = System.currentTimeMillis();
        for (JsonObject b : list.subList(0, Math.min(count, list.size()))) {
            JsonObject item = new JsonObject();
            item.add("id", b.get("id"));
            item.add("height", b.get("height"));
            item.add("solid", b.get("solid"));
            // the seed keeps the unlock time as minutes before now
            if (b.has("unlockedMinutesAgo")) {
                item.addProperty("unlockTimestamp", now - b.get("unlockedMinutesAgo").getAsLong() * 60_000L);
            }
            items.add(item);
        }
        answer.add("items", items);
        return answer;
    }

    /** A payload sent as a JSON string or as an object, as text. */
    private static String asText(Object data) {
        try {
            return data instanceof String ? (String) data : MAPPER.writeValueAsString(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Gson JSON as plain maps and lists, which the Socket.IO server's Jackson writes as JSON. */
    private static Object toMap(JsonElement json) {
        try {
            return MAPPER.readValue(json.toString(), Object.class);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
