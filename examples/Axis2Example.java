/*
 * Starts a loopback server on a daemon thread, then uses Axis2's ServiceClient to send one echo
 * element to it and print the reply. The configuration is built from the axis2.xml resource beside
 * the library's sender class, and main prints which sender class that configuration binds to http.
 * The server prints every request it gets, with line endings made visible, and answers with a
 * fixed SOAP echo response. When the exchange fails, main prints the whole cause chain instead.
 */
import com.valtano.http.axis2.OaklandHTTPTransportSender2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;

/**
 * Sends a small SOAP message with Axis2's own client, whose http transport out
 * is the library's sender (the axis2.xml shipped beside it), to a local server
 * that prints the bytes it receives (see README.md).
 */
public class Axis2Example {

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort reads back below; binding to
        // loopback keeps the server off other interfaces.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread serverThread = new Thread(() -> serve(server));
        // A daemon thread does not keep the JVM alive, so the endless accept loop ends when main
        // returns.
        serverThread.setDaemon(true);
        serverThread.start();

        try {
            // Class.getResource finds axis2.xml relative to the sender class's package. The second
            // argument, a repository location, is left null.
            ConfigurationContext context = ConfigurationContextFactory.createConfigurationContextFromURIs(
                    OaklandHTTPTransportSender2.class.getResource("axis2.xml"), null);
            System.out.println("transport out: " + context.getAxisConfiguration()
                    .getTransportOut("http").getSender().getClass().getName());

            // A null service makes the client use an anonymous service on this configuration, so
            // its http transport is the sender printed above.
            ServiceClient client = new ServiceClient(context, null);
            Options options = client.getOptions();
            options.setTo(new EndpointReference("http://localhost:" + server.getLocalPort() + "/services/Echo"));
            options.setAction("urn:echo");
            options.setTimeOutInMilliSeconds(5000);

            OMFactory factory = OMAbstractFactory.getOMFactory();
            OMElement echo = factory.createOMElement("echo", factory.createOMNamespace("urn:example", "ex"));
            echo.setText("hello");
            // sendReceive sends the envelope and blocks until the response arrives or the
            // five-second timeout passes.
            System.out.println("reply: " + client.sendReceive(echo));
        } catch (Throwable e) {
            System.out.println("ended with: " + e);
            // Each cause is printed with its first stack frame from the library's package, or null
            // when there is none, to show where in the library the failure arose.
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause())
                System.out.println("  caused by: " + cause + " at " + java.util.Arrays.stream(cause.getStackTrace())
                        .filter(frame -> frame.getClassName().startsWith("com.valtano.http")).findFirst().orElse(null));
        }
        Thread.sleep(1500); // let the server print what it received
    }

    // Prints what each connection sends until it pauses, then answers it
    static void serve(ServerSocket server) {
        while (true) {
            try (Socket socket = server.accept()) {
                // The client keeps the connection open while it waits for the answer, so no end of
                // stream comes. A read that blocks for one second is taken as the end of the
                // request.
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
                String reply = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                        + "<soapenv:Body><ex:echoResponse xmlns:ex=\"urn:example\">hello</ex:echoResponse>"
                        + "</soapenv:Body></soapenv:Envelope>";
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=UTF-8\r\n"
                        + "Content-Length: " + reply.length() + "\r\nConnection: close\r\n\r\n" + reply).getBytes());
            } catch (Exception e) {
                System.out.println("server: " + e);
                return;
            }
        }
    }
}
