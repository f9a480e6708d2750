/*
 * Part of the stand-in of the pool's servers (see StandInServer): a plain WebSocket server whose
 * behaviour the route classes add.
 */
package com.valvomex.standin;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class WsFeed extends WebSocketServer {
    private final List<Consumer<WebSocket>> openHandlers = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<WebSocket, String>> messageHandlers = new CopyOnWriteArrayList<>();

    public WsFeed(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public void onOpen(Consumer<WebSocket> handler) {
        openHandlers.add(handler);
    }

    public void onMessage(BiConsumer<WebSocket, String> handler) {
        messageHandlers.add(handler);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        for (Consumer<WebSocket> h : openHandlers) h.accept(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        for (BiConsumer<WebSocket, String> h : messageHandlers) h.accept(conn, message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
