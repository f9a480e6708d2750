/*
 * Part of the stand-in of the pool's servers (see StandInServer): the chat server.
 * State in chat.json: "rooms" [[name, code]], "users" keyed by email {name, level, messageLimit,
 * muteExpiresOn, banExpiresOn} (ms, 0 = none), "messages" keyed by room code, each a list of rows
 * [id, sender, level, text] (a fifth element marks an announced row), oldest first; "pageSize".
 * - Socket.IO (default path, port BASE+3), every reply an ack (error or null, result):
 *   s24 token -> the user of users.json with that token, its chat entry as {messageLimit, userName,
 *   muteExpiresOn, banExpiresOn} ("unauthorized" for an unknown token); s35 -> rooms; s32 code ->
 *   the client joins that room (and leaves its last one), ack: the room's member count; s30 code ->
 *   the newest page of the room; s15 code, anchorId -> the page just older than anchorId ([] at
 *   the end); s47 text, code -> stores the row and answers it, and pushes s19 {type: s49,
 *   payload: row} to the room's other members ("muted" / "banned" / "too long" refused).
 * - Control: POST /standin/chat/post {email, room, text} (another user writes);
 *   /standin/chat/delete {room, id} (s45 {messageId}); /standin/chat/flush {room}
 *   (s29 {payload: {channelId}}); /standin/chat/mute|ban {email, ms} (s8 {timestamp} /
 *   s12 [{userName}, {type, timestamp}]) and /standin/chat/unmute|unban {email} (s10 / s14), pushed to
 *   that user's clients.
 */
package com.valvomex.standin;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ChatRoutes {
    private static final String FILE = "chat";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static void register(StandInServer s) {
        SocketIOServer chat = s.chat;
        chat.addEventListener("s24", String.class, (client, token, ack) -> {
            synchronized (s) {
                JsonObject user = s.userByToken(token);
                JsonObject info = user == null ? null : chatUser(s, user.get("email").getAsString());
                if (info == null) {
                    client.del("email");
                    ack.sendAckData("unauthorized", null);
                    return;
                }
                client.set("email", user.get("email").getAsString());
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("messageLimit", info.get("messageLimit").getAsInt());
                reply.put("userName", info.get("name").getAsString());
                reply.put("muteExpiresOn", info.get("muteExpiresOn").getAsLong());
                reply.put("banExpiresOn", info.get("banExpiresOn").getAsLong());
                ack.sendAckData(null, reply);
            }
        });
        chat.addEventListener("s35", Object.class, (client, none, ack) -> {
            synchronized (s) {
                if (refused(client, ack)) return;
                ack.sendAckData(null, toMap(chat(s).get("rooms")));
            }
        });
        chat.addEventListener("s32", String.class, (client, code, ack) -> {
            synchronized (s) {
                if (refused(client, ack)) return;
                client.set("room", code);
                int members = 0;
                for (SocketIOClient c : chat.getAllClients()) {
                    if (code.equals(c.get("room"))) members++;
                }
                ack.sendAckData(members);
            }
        });
        chat.addEventListener("s30", String.class, (client, code, ack) -> {
            synchronized (s) {
                if (refused(client, ack)) return;
                ack.sendAckData(null, toMap(page(s, code, Long.MAX_VALUE)));
            }
        });
        chat.addMultiTypeEventListener("s15", (client, args, ack) -> {
            synchronized (s) {
                if (refused(client, ack)) return;
                ack.sendAckData(null, toMap(page(s, args.get(0), ((Number) args.get(1)).longValue())));
            }
        }, String.class, Long.class);
        chat.addMultiTypeEventListener("s47", (client, args, ack) -> {
            synchronized (s) {
                if (refused(client, ack)) return;
                String text = args.get(0);
                String code = args.get(1);
                JsonObject user = chatUser(s, client.get("email"));
                long now = System.currentTimeMillis();
                if (user.get("banExpiresOn").getAsLong() > now) {
                    ack.sendAckData("banned");
                } else if (user.get("muteExpiresOn").getAsLong() > now) {
                    ack.sendAckData("muted");
                } else if (text == null || text.isEmpty() || text.length() > user.get("messageLimit").getAsInt()) {
                    ack.sendAckData("too long");
                } else {
                    JsonArray row = post(s, client.get("email"), code, text);
                    ack.sendAckData(null, toMap(row));
                }
            }
        }, String.class, String.class);

        s.route("POST", "/standin/chat/post", r -> {
            JsonObject body = r.json();
            JsonArray row = post(s, body.get("email").getAsString(), body.get("room").getAsString(),
                    body.get("text").getAsString());
            return StandInServer.Response.ok(row);
        });
        s.route("POST", "/standin/chat/delete", r -> {
            JsonObject body = r.json();
            String code = body.get("room").getAsString();
            long id = body.get("id").getAsLong();
            JsonArray rows = messages(s, code);
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getAsJsonArray().get(0).getAsLong() == id) {
                    rows.remove(i);
                    Map<String, Object> push = event("s45");
                    push.put("messageId", String.valueOf(id));
                    pushToRoom(s, code, null, push);
                    return StandInServer.Response.ok(new JsonObject());
                }
            }
            return StandInServer.Response.error(404, "no message " + id);
        });
        s.route("POST", "/standin/chat/flush", r -> {
            String code = r.json().get("room").getAsString();
            chat(s).getAsJsonObject("messages").add(code, new JsonArray());
            Map<String, Object> push = event("s29");
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("channelId", code);
            push.put("payload", payload);
            pushToRoom(s, code, null, push);
            return StandInServer.Response.ok(new JsonObject());
        });
        s.route("POST", "/standin/chat/*", r -> {
            String action = r.path.substring("/standin/chat/".length());
            JsonObject body = r.json();
            String email = body.get("email").getAsString();
            JsonObject user = chatUser(s, email);
            if (user == null) return StandInServer.Response.error(404, "no chat user " + email);
            long until = body.has("ms") ? System.currentTimeMillis() + body.get("ms").getAsLong() : 0L;
            Object push;
            switch (action) {
                case "mute":
                case "unmute":
                    user.addProperty("muteExpiresOn", until);
                    Map<String, Object> mute = event(action.equals("mute") ? "s8" : "s10");
                    mute.put("timestamp", until);
                    push = mute;
                    break;
                case "ban":
                case "unban":
                    user.addProperty("banExpiresOn", until);
                    Map<String, Object> ban = event(action.equals("ban") ? "s12" : "s14");
                    ban.put("timestamp", until);
                    if (action.equals("ban")) {
                        List<Object> pair = new ArrayList<>();
                        Map<String, Object> who = new LinkedHashMap<>();
                        who.put("userName", user.get("name").getAsString());
                        pair.add(who);
                        pair.add(ban);
                        push = pair;
                    } else {
                        push = ban;
                    }
                    break;
                default:
                    return StandInServer.Response.error(404, "not found: " + r.path);
            }
            for (SocketIOClient c : chat.getAllClients()) {
                if (email.equals(c.get("email"))) c.sendEvent("s19", push);
            }
            return StandInServer.Response.ok(user);
        });
        s.onReset(() -> {
            for (SocketIOClient c : chat.getAllClients()) c.disconnect();
        });
    }

    private static JsonObject chat(StandInServer s) {
        return s.data.getAsJsonObject(FILE);
    }

    private static JsonObject chatUser(StandInServer s, String email) {
        JsonObject users = chat(s).getAsJsonObject("users");
        return email != null && users.has(email) ? users.getAsJsonObject(email) : null;
    }

    private static JsonArray messages(StandInServer s, String code) {
        JsonObject all = chat(s).getAsJsonObject("messages");
        if (!all.has(code)) all.add(code, new JsonArray());
        return all.getAsJsonArray(code);
    }

    /** Answers "unauthorized" to a client that has not logged in with s24. */
    private static boolean refused(SocketIOClient client, AckRequest ack) {
        if (client.has("email")) return false;
        if (ack.isAckRequested()) ack.sendAckData("unauthorized");
        return true;
    }

    /** The newest pageSize rows of the room with an id below anchor, oldest first. */
    private static JsonArray page(StandInServer s, String code, long anchor) {
        JsonArray rows = messages(s, code);
        int end = 0;
        while (end < rows.size() && rows.get(end).getAsJsonArray().get(0).getAsLong() < anchor) end++;
        int start = Math.max(0, end - chat(s).get("pageSize").getAsInt());
        JsonArray page = new JsonArray();
        for (int i = start; i < end; i++) page.add(rows.get(i));
        return page;
    }

    /** Stores a row by the chat user of that email and pushes it to the room's other members. */
    private static JsonArray post(StandInServer s, String email, String code, String text) {
        long next = 1;
        for (Map.Entry<String, JsonElement> room : chat(s).getAsJsonObject("messages").entrySet()) {
            for (JsonElement row : room.getValue().getAsJsonArray()) {
                next = Math.max(next, row.getAsJsonArray().get(0).getAsLong() + 1);
            }
        }
        JsonObject user = chatUser(s, email);
        JsonArray row = new JsonArray();
        row.add(next);
        row.add(user.get("name").getAsString());
        row.add(user.get("level").getAsInt());
        row.add(text);
        messages(s, code).add(row);
        Map<String, Object> push = event("s49");
        push.put("payload", toMap(row));
        pushToRoom(s, code, email, push);
        return row;
    }

    private static Map<String, Object> event(String type) {
        Map<String, Object> push = new LinkedHashMap<>();
        push.put("type", type);
        return push;
    }

    /** Sends s19 to the clients in the room, but not to those of exceptEmail. */
    private static void pushToRoom(StandInServer s, String code, String exceptEmail, Object push) {
        for (SocketIOClient c : s.chat.getAllClients()) {
            if (code.equals(c.get("room")) && (exceptEmail == null || !exceptEmail.equals(c.get("email")))) {
                c.sendEvent("s19", push);
            }
        }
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
