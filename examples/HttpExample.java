/*
 * A server thread on a free loopback port prints the raw bytes of each request and gives every
 * request the same short reply. Meanwhile main sends a GET with a query and then a form POST to
 * it. Each send sets a custom header, writes any body into the connection's output stream, and
 * reads the status and the body. The printed request therefore shows exactly what the library put
 * on the wire.
 */
import com.valtano.http.HttpURLConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Sends a GET and a POST through the library to a local server that prints
 * the bytes it receives. Run with -Djava.protocol.handler.pkgs=com.valtano,
 * so that http URLs open the library's connections (see README.md).
 */
public class HttpExample {

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread serverThread = new Thread(() -> serve(server));
        serverThread.setDaemon(true);
        serverThread.start();

        String base = "http://localhost:" + server.getLocalPort();
        send(new URL(base + "/hello?name=example"), "GET", null);
        send(new URL(base + "/echo"), "POST", "greeting=hello&count=2");
    }

    static void send(URL url, String method, String body) {
        try {
            // The cast holds only when the handler property is set. Otherwise the JDK's own
            // connection comes back, and the catch below prints the ClassCastException.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Example", "library example");
            if (body != null) {
                // setDoOutput must come before getOutputStream, which otherwise refuses. In the
                // default buffered mode, the written bytes go out with the request once the status
                // is asked for.
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes());
            }
            System.out.println(method + " status: " + connection.getResponseCode());
            System.out.println(method + " body: " + new String(connection.getInputStream().readAllBytes()));
        } catch (Exception e) {
            System.out.println(method + " ended with: " + e);
        }
    }

    // Prints what each connection sends until it pauses, then answers it
    static void serve(ServerSocket server) {
        while (true) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(1000);
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[4096];
                try {
                    for (int n; (n = in.read(buffer)) > 0;)
                        received.write(buffer, 0, n);
                } catch (SocketTimeoutException pause) {
                    // the request is complete
                }
                System.out.println("server received:\n" + received.toString()
                        .replace("\r", "\\r").replace("\n", "\\n\n"));
                // Content-Length 5 matches the five bytes of the body. Connection: close tells the
                // client not to reuse this socket, which try-with-resources then closes.
                socket.getOutputStream().write(
                        "HTTP/1.1 200 OK\r\nContent-Length: 5\r\nConnection: close\r\n\r\nhello".getBytes());
            } catch (Exception e) {
                System.out.println("server: " + e);
                return;
            }
        }
    }
}
