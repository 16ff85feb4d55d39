/*
 * Starts a separate JVM that runs stubs/DispatchServer.java on a port chosen free beforehand. A
 * daemon thread collects its merged output line by line into a queue. Tests point preferences at
 * url, then call next with a prefix to wait up to 30 seconds for a matching line; lines with other
 * prefixes are consumed and dropped on the way. start itself waits for a "listening" line, so
 * requests sent after it reach a ready server.
 */
package com.cyrora.dispatchdriver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Runs stubs/DispatchServer.java as the README starts it, on a free port, and reads what it prints. */
class StandIn {

    final int port;
    final String url;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private Process process;

    StandIn() throws Exception {
        // Binding port 0 lets the system pick a free port. The socket is closed at once so the
        // child process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port + "/";
    }

    StandIn start() throws Exception {
        // The java launcher of the running JVM executes the single source file directly. The path
        // is relative to the working directory.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DispatchServer.java", "" + port)
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
            }
        });
        // As a daemon, the reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        next("listening");
        return this;
    }

    /** The next line it prints that starts with prefix. */
    String next(String prefix) throws InterruptedException {
        // One deadline covers the whole search, not each line. poll returns null once the
        // remaining time is used up.
        long end = System.currentTimeMillis() + 30000;
        for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        throw new AssertionError("the stand-in printed no line starting " + prefix);
    }

    void stop() throws InterruptedException {
        if (process != null) {
            // waitFor after destroy makes sure the process has ended before the next test starts
            // its own.
            process.destroy();
            process.waitFor();
        }
    }
}
