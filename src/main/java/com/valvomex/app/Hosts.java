package com.valvomex.app;

import java.net.URI;

/**
 * The one setting that points the outside hosts the code names at a server on this machine.
 * With the system property "valvomex.hosts" set to "HOST:PORT", every URL passed through map()
 * is sent to HOST: REST and page URLs to PORT, the Socket.IO paths /sioweb and /ccsio to PORT+1
 * and PORT+2, the chat host to PORT+3, the rates WebSocket to PORT+4 and the pool WebSocket to
 * PORT+5. Unset, the code's own hosts stay.
 */
public final class Hosts {

    public static final String PROPERTY = "valvomex.hosts";

    private Hosts() {
    }

    public static String map(String url) {
        String local = System.getProperty(PROPERTY);
        if (local == null || local.isEmpty()) return url;
        URI uri = URI.create(url);
        String host = local.substring(0, local.lastIndexOf(':'));
        int port = Integer.parseInt(local.substring(local.lastIndexOf(':') + 1));
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        boolean webSocket = uri.getScheme().startsWith("ws");
        if (webSocket) {
            port += uri.getHost().startsWith("rates") ? 4 : 5;
        } else if (path.startsWith("/sioweb")) {
            port += 1;
        } else if (path.startsWith("/ccsio")) {
            port += 2;
        } else if (url.startsWith(SocketActions.CHAT_URL)) {
            port += 3;
        }
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        return (webSocket ? "ws" : "http") + "://" + host + ":" + port + path + query;
    }
}
