package com.zalronix.connection;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/** Starts the broker stand-in (stubs/BrokerServer.java) as its own process for a test. */
public final class StandIn {

    public final int port;
    private Process process;

    public StandIn(int port) {
        this.port = port;
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public StandIn start() throws Exception {
        Path root = Path.of(System.getProperty("user.dir"));
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java,
                root.resolve("stubs/src/main/java/stubs/BrokerServer.java").toString(),
                "--port", String.valueOf(port),
                "--data", root.resolve("stubs/broker-data.json").toString())
                .redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "broker-stand-in-" + port + ".log"))
                .start();
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            try (Socket ignored = new Socket("localhost", port)) {
                return this;
            } catch (Exception notYet) {
                if (!process.isAlive()) throw new IllegalStateException("stand-in exited");
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("stand-in did not start");
    }

    public void stop() throws Exception {
        if (process != null) {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }

    public String httpBase() {
        return "http://localhost:" + port;
    }

    public String wsUrl() {
        return "ws://localhost:" + port + "/integration/ws/1";
    }
}
