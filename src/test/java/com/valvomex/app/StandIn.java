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

    private StandIn() {
    }

    public static int port() {
        return Integer.parseInt(System.getProperty("standin.port", "18480"));
    }

    public static synchronized void start() {
        if (process != null && process.isAlive()) return;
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
