package com.valvomex.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Starts the stand-in server (stubs/) once per test run, in its own JVM on the port the build
 * gives (standin.port, which valvomex.hosts points at), and resets its state.
 */
public final class StandIn {
    private static Process process;
    private static boolean androidHttp;

    private StandIn() {
    }

    public static int port() {
        return Integer.parseInt(System.getProperty("standin.port", "18480"));
    }

    public static synchronized void start() {
        useAndroidHttp();
        if (process != null && process.isAlive()) return;
        // another Robolectric sandbox of this run may have started it already
        try (java.net.Socket probe = new java.net.Socket("127.0.0.1", port())) {
            return;
        } catch (IOException notRunning) {
            // start it below
        }
        try {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            ProcessBuilder pb = new ProcessBuilder(java, "-cp", cp, "com.valvomex.standin.StandInServer",
                    String.valueOf(port()), "--watch-stdin");
            pb.redirectErrorStream(true);
            process = pb.start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.startsWith("stand-in ready")) {
                System.out.println("[stand-in] " + line);
            }
            if (line == null) throw new IllegalStateException("stand-in server did not start");
            Thread drain = new Thread(() -> {
                try {
                    String l;
                    while ((l = out.readLine()) != null) System.out.println("[stand-in] " + l);
                } catch (IOException ignored) {
                }
            });
            drain.setDaemon(true);
            drain.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives http URLs Android's own HttpURLConnection (com.android.okhttp, in android-all), as on a
     * device: the JVM's keeps no body of a 401 reply to a fixed-length request. Once per JVM.
     */
    private static void useAndroidHttp() {
        if (androidHttp) return;
        androidHttp = true;
        try {
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
            // another Robolectric sandbox of this run installed it
        }
    }

    /** Starts the server if needed and reloads its seed data. */
    public static void reset() {
        start();
        try {
            HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + "/standin/reset").openConnection();
            con.setRequestMethod("POST");
            if (con.getResponseCode() != 200) throw new IllegalStateException("reset failed");
            con.disconnect();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
