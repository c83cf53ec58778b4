/*
 * A loopback server for the tests. A daemon thread accepts connections one after another and reads
 * each until 300 ms pass with no data or the peer closes. It records that text in received and, if
 * a reply was given, writes it once. Later bytes on a kept connection are never read, because the
 * thread goes back to accept. request polls received for the nth entry, and close ends the thread
 * by closing the listening socket.
 */
package com.valtano.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A loopback server for the tests: records what each connection sends until
 * it pauses, then answers with the reply, if any, and keeps the connection
 * open until the test ends.
 */
class LocalServer implements AutoCloseable {
    final ServerSocket socket;
    /**
     * Filled by the server thread and read by the test thread, in order of connection; a
     * copy-on-write list needs no extra locking.
     */
    final List<String> received = new CopyOnWriteArrayList<>();
    private final List<Socket> accepted = new CopyOnWriteArrayList<>();

    LocalServer(String reply) throws IOException {
        // Port 0 asks the system for a free port; it binds the loopback address only, with a
        // backlog of 50.
        this(reply, new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
    }

    LocalServer(String reply, ServerSocket socket) {
        this.socket = socket;
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Socket connection = socket.accept();
                    accepted.add(connection);
                    // The 300 ms read timeout is what marks the end of a request, since no length
                    // or headers are parsed.
                    connection.setSoTimeout(300);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    try {
                        for (int n; (n = connection.getInputStream().read(buffer)) > 0;)
                            bytes.write(buffer, 0, n);
                    } catch (SocketTimeoutException pause) {
                        // the request is complete
                    }
                    // ISO-8859-1 maps each byte to one char, so the recorded text keeps the exact
                    // bytes.
                    received.add(bytes.toString("ISO-8859-1"));
                    // With a null reply nothing is written, and the client is left waiting.
                    if (reply != null)
                        connection.getOutputStream().write(reply.getBytes("ISO-8859-1"));
                }
            } catch (IOException closed) {
                // the test ended
            }
        });
        // Daemon, so a server left open cannot keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    String url(String path) {
        return "http://localhost:" + socket.getLocalPort() + path;
    }

    // Waits for the request of the nth connection
    String request(int n) throws InterruptedException {
        // Waits up to about 5 seconds. If the entry never arrives, get throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 100 && received.size() <= n; i++)
            Thread.sleep(50);
        return received.get(n);
    }

    public void close() throws IOException {
        // Closing the listening socket makes accept throw, which ends the thread. The accepted
        // sockets are then closed so clients see the connection end.
        socket.close();
        for (Socket connection : accepted)
            connection.close();
    }
}
