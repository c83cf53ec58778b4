/*
 * Keeps one client connection to an HTTP host, made directly or through a proxy, along with its
 * socket, buffered streams, owner thread, list of using threads, per-slot credentials and usage
 * counters. open checks that the connection is free and calls connectAndSecure. That method runs
 * openSocket, and for secure connections it first tunnels through any proxy, then layers SSL and
 * checks the certificate name. initStreams then wraps the socket streams, and the state becomes
 * CONNECTED. Threads bracket their use with enterUse and exitUse; shutdown closes the socket and
 * destroy runs once the last user leaves. probeConnection tests connections that have sat idle
 * longer than maxIdleTime.
 */
package com.valtano.http;


import com.valtano.util.BufferingOutputStream;
import com.valtano.util.InputBuffer;
import com.valtano.util.Log;
import com.valtano.util.LogUtils;
import com.valtano.util.Util;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import java.security.cert.X509Certificate;

/**
 * <p>
 * Internal class that contains the state and logic of the connection to the hosts or proxy.
 */
public class HttpConnection {
	private static final Log log;
	/**
	 * Connection states held in state; stateName maps each one to a name.
	 */
	static final int STATE_FREE = 0;
	static final int STATE_CLOSED = 3;
	static final int STATE_CLOSING = 2;
	static final int STATE_CONNECTED = 1;
	static final boolean traceEnabled = true;
	private static final Log wireLog;
	public static final String connLogName;
	public String host;
	String auxName;
	public HostConnectionPool pool;
	boolean secure;
	/**
	 * -1 means the scheme's default port, which getPort resolves to 443 or 80.
	 */
	public int port = -1;
	String label;
	String proxyHost;
	/**
	 * -1 means unset, and toString then omits the proxy port.
	 */
	int proxyPort = -1;
	boolean ipv6Literal;
	/**
	 * Host and resolved port, for example [::1]:443 for an IPv6 literal on a secure connection;
	 * rebuilt by buildHostStrings.
	 */
	String hostAuthority;
	/**
	 * Host header value sent by probeConnection; it carries the port only when the port is set and
	 * is not the scheme's default.
	 */
	String hostHeader;
	public static final String wireLogName;
	HttpConnectionManager manager;
	ConnectionReaperThread worker;
	/**
	 * Handed to the socket factory by openSocket and then cleared.
	 */
	HttpURLConnection ownerConnection;
	int state;
	/**
	 * setSoTimeout skips the socket call when this already matches, and initStreams applies it to
	 * each new socket.
	 */
	int soTimeout;
	/**
	 * Read by openSocket when connecting, so it must be set before open.
	 */
	int connectTimeout;
	long createdTime;
	long lastUsedTime;
	/**
	 * 0 disables probing in probeConnection.
	 */
	long maxIdleTime;
	Socket socket;
	private Exception lastError;
	/**
	 * Consulted only when the certificate common name does not match the expected host; while it
	 * is null, a mismatch fails the connection.
	 */
	HostnameVerifier hostnameVerifier;
	SSLSocketFactory sslSocketFactory;
	AbstractSocketFactory socketFactory;
	InputBuffer input;
	BufferingOutputStream output;
	/**
	 * Two slots indexed by auth type through setCredential; credentialSchemes holds each slot's
	 * scheme and stays -1 while the slot is unset.
	 */
	UserCredential credentials[] = new UserCredential[2];
	int credentialSchemes[] = new int[] { -1, -1, };
	Thread ownerThread;
	/**
	 * Counts only the extra acquire calls made by the owning thread, not the first one.
	 */
	int reentrantCount;
	HttpRequestConnection proxyTunnel;
	/**
	 * Set once the tunnel request through the proxy returns 200 and cleared by destroy; until it
	 * is set, a proxied connection is not transparent and a secure proxied one is not probed.
	 */
	boolean tunnelEstablished;
	/**
	 * Saved by shutdown so that a deferred destroy from exitUse uses the same flag.
	 */
	boolean forceClose;
	boolean usesNtlm;
	boolean reservedB;
	/**
	 * Cleared only by a forced destroy.
	 */
	BlockingQueue pendingRequests;
	/**
	 * Changed only through setReleased, which notifies the manager on each change.
	 */
	boolean released;
	/**
	 * When set, openSocket sleeps for connectTimeout and then fails as a timeout.
	 */
	public static boolean simulateTimeout;
	/**
	 * Threads between enterUse and exitUse; a thread that enters twice appears twice, and each
	 * remove takes out one entry.
	 */
	List usingThreads;
	// Count the active operations in progress for this
	// connection
	int activeCount;
	/**
	 * Highest activeCount seen; adjustActiveCount also raises manager.stats[9] to match it.
	 */
	int peakActive;
	int totalCount;
	int successCount;
	// Identifies the proxy connection a request expects
	int proxyId;
	// Authentication headers sent on this connection to the host and the proxy, -1 before the first
	int attemptCounts[] = new int[] { -1, -1, };
	// Requests sent and responses read on this connection
	int requestCount;
	int responseCount;
	/**
	 * Byte patterns for probeConnection, converted with the platform default charset.
	 */
	private static final byte PROBE_REQUEST_START[];
	private static final byte PROBE_SUCCESS[];
	private static final int PROBE_SUCCESS_LEN;
	private static final byte PROBE_HEADER_NAME[];
	private static final int PROBE_HEADER_NAME_LEN;
	private static final byte PROBE_HEADER_VALUE[];
	private static final int PROBE_HEADER_VALUE_LEN;
	private static final Log flowLog;
	/**
	 * Static, so it is set once any connection has sent a probe.
	 */
	public static boolean probeSent;
	/**
	 * When true, verifyCertificate appends a fixed suffix to the expected host name before
	 * comparing.
	 */
	public static boolean matchSuffix;
	/**
	 * Text table filled by the static initializer; the code below picks entries by fixed index.
	 */
	private static final String strings[] = new String[97];
	static {
		wireLogName = decodeChars(prepareChars(""));
		connLogName = decodeChars(prepareChars(""));
		strings[0] = decodeChars(prepareChars(""));
		strings[1] = decodeChars(prepareChars(""));
		strings[2] = decodeChars(prepareChars(""));
		strings[3] = decodeChars(prepareChars(""));
		strings[4] = decodeChars(prepareChars(""));
		strings[5] = decodeChars(prepareChars(""));
		strings[6] = decodeChars(prepareChars(""));
		strings[7] = decodeChars(prepareChars(""));
		strings[8] = decodeChars(prepareChars(""));
		strings[9] = decodeChars(prepareChars(""));
		strings[10] = decodeChars(prepareChars(""));
		strings[11] = decodeChars(prepareChars(""));
		strings[12] = decodeChars(prepareChars(""));
		strings[13] = decodeChars(prepareChars(""));
		strings[14] = decodeChars(prepareChars(""));
		strings[15] = decodeChars(prepareChars(""));
		strings[16] = decodeChars(prepareChars(""));
		strings[17] = decodeChars(prepareChars(""));
		strings[18] = decodeChars(prepareChars(""));
		strings[19] = decodeChars(prepareChars(""));
		strings[20] = decodeChars(prepareChars(""));
		strings[21] = decodeChars(prepareChars(""));
		strings[22] = decodeChars(prepareChars(""));
		strings[23] = decodeChars(prepareChars(""));
		strings[24] = decodeChars(prepareChars(""));
		strings[25] = decodeChars(prepareChars(""));
		strings[26] = decodeChars(prepareChars(""));
		strings[27] = decodeChars(prepareChars(""));
		strings[28] = decodeChars(prepareChars(""));
		strings[29] = decodeChars(prepareChars(""));
		strings[30] = decodeChars(prepareChars(""));
		strings[31] = decodeChars(prepareChars(""));
		strings[32] = decodeChars(prepareChars(""));
		strings[33] = decodeChars(prepareChars(""));
		strings[34] = decodeChars(prepareChars(""));
		strings[35] = decodeChars(prepareChars(""));
		strings[36] = decodeChars(prepareChars(""));
		strings[37] = decodeChars(prepareChars(""));
		strings[38] = decodeChars(prepareChars(""));
		strings[39] = decodeChars(prepareChars(""));
		strings[40] = decodeChars(prepareChars(""));
		strings[41] = decodeChars(prepareChars(""));
		strings[42] = decodeChars(prepareChars(""));
		strings[43] = decodeChars(prepareChars(""));
		strings[44] = decodeChars(prepareChars(""));
		strings[45] = decodeChars(prepareChars(""));
		strings[46] = decodeChars(prepareChars(""));
		strings[47] = decodeChars(prepareChars(""));
		strings[48] = decodeChars(prepareChars(""));
		strings[49] = decodeChars(prepareChars(""));
		strings[50] = decodeChars(prepareChars(""));
		strings[51] = decodeChars(prepareChars(""));
		strings[52] = decodeChars(prepareChars(""));
		strings[53] = decodeChars(prepareChars(""));
		strings[54] = decodeChars(prepareChars(""));
		strings[55] = decodeChars(prepareChars(""));
		strings[56] = decodeChars(prepareChars(""));
		strings[57] = decodeChars(prepareChars(""));
		strings[58] = decodeChars(prepareChars(""));
		strings[59] = decodeChars(prepareChars(""));
		strings[60] = decodeChars(prepareChars(""));
		strings[61] = decodeChars(prepareChars(""));
		strings[62] = decodeChars(prepareChars(""));
		strings[63] = decodeChars(prepareChars(""));
		strings[64] = decodeChars(prepareChars(""));
		strings[65] = decodeChars(prepareChars(""));
		strings[66] = decodeChars(prepareChars(""));
		strings[67] = decodeChars(prepareChars(""));
		strings[68] = decodeChars(prepareChars(""));
		strings[69] = decodeChars(prepareChars(""));
		strings[70] = decodeChars(prepareChars(""));
		strings[71] = decodeChars(prepareChars(""));
		strings[72] = decodeChars(prepareChars(""));
		strings[73] = decodeChars(prepareChars(""));
		strings[74] = decodeChars(prepareChars(""));
		strings[75] = decodeChars(prepareChars(""));
		strings[76] = decodeChars(prepareChars(""));
		strings[77] = decodeChars(prepareChars(""));
		strings[78] = decodeChars(prepareChars(""));
		strings[79] = decodeChars(prepareChars(""));
		strings[80] = decodeChars(prepareChars(""));
		strings[81] = decodeChars(prepareChars(""));
		strings[82] = decodeChars(prepareChars(""));
		strings[83] = decodeChars(prepareChars(""));
		strings[84] = decodeChars(prepareChars(""));
		strings[85] = decodeChars(prepareChars(""));
		strings[86] = decodeChars(prepareChars(""));
		strings[87] = decodeChars(prepareChars(""));
		strings[88] = decodeChars(prepareChars(""));
		strings[89] = decodeChars(prepareChars(""));
		strings[90] = decodeChars(prepareChars(""));
		strings[91] = decodeChars(prepareChars(""));
		strings[92] = decodeChars(prepareChars(""));
		strings[93] = decodeChars(prepareChars(""));
		strings[94] = decodeChars(prepareChars(""));
		strings[95] = decodeChars(prepareChars(""));
		strings[96] = decodeChars(prepareChars(""));
		// The loggers are made only after their names above are set, and the probe patterns come
		// after them.
		flowLog = LogUtils.makeLogger();
		wireLog = LogUtils.makeLogger(wireLogName);
		log = LogUtils.makeLogger(connLogName);
		PROBE_REQUEST_START = decodeChars(prepareChars("")).getBytes();
		PROBE_SUCCESS = decodeChars(prepareChars("")).getBytes();
		PROBE_SUCCESS_LEN = PROBE_SUCCESS.length;
		PROBE_HEADER_NAME = decodeChars(prepareChars("")).getBytes();
		PROBE_HEADER_NAME_LEN = PROBE_HEADER_NAME.length;
		PROBE_HEADER_VALUE = decodeChars(prepareChars("")).getBytes();
		PROBE_HEADER_VALUE_LEN = PROBE_HEADER_VALUE.length;
	}

	/**
	 * Return a name for a connection state.
	 * 
	 * @param state
	 *            a state constant
	 * @return name for connection state
	 */
	static String stateName(int state) {
		String result = null;
		switch (state) {
		case STATE_FREE:
			result = strings[85];
			break;
		case STATE_CONNECTED:
			result = strings[81];
			break;
		case STATE_CLOSING:
			result = strings[83];
			break;
		case STATE_CLOSED:
			result = strings[82];
			break;
		default:
			// An unknown state goes to Util.impossible, and the method returns null if that call
			// returns.
			Util.impossible(new StringBuffer(strings[84]).append(state).toString());
			break;
		}
		return result;
	}

	/**
	 * Makes the calling thread the owner, reentrantly: acquire, acquire, release leaves the thread
	 * as owner with a count of 0, and the next release clears ownership. A different thread
	 * calling while the connection is owned is reported through Util.impossible.
	 */
	void acquire() {
		if (ownerThread != null) {

			if (ownerThread != Thread.currentThread())
				Util.impossible(
						new StringBuffer(strings[94]).append(this).append(strings[95]).append(ownerThread)
								.append(strings[58]).append(Thread.currentThread()).toString());

		}

		if (ownerThread == Thread.currentThread()) {
			reentrantCount++;
		}

		ownerThread = Thread.currentThread();
	}

	/**
	 * Only the owner may release; each extra acquire is undone first, so only the final release
	 * clears ownerThread.
	 */
	void release() {
		if (ownerThread == null || ownerThread != Thread.currentThread()) {
			Util.impossible(new StringBuffer(strings[57]).append(ownerThread).append(strings[58])
					.append(Thread.currentThread()).toString());
		}

		if (reentrantCount > 0) {
			reentrantCount--;
			return;
		}

		ownerThread = null;
	}

	/**
	 * The socket factory is taken from conn when one is given, and a null host is rejected after
	 * the debug log.
	 */
	public HttpConnection(HttpURLConnection conn, String proxyHost, int proxyPort, String host, int port,
			boolean isSecure, boolean ipv6Literal, String label) {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer(strings[37]).append(host).append("").append(port).append(strings[39])
					.append(proxyHost).append("").append(proxyPort).append(strings[36]).append(label).toString());
		}

		if (host == null) {
			throw new NullPointerException(strings[38]);
		}

		ownerConnection = conn;
		if (ownerConnection != null) {
			socketFactory = ownerConnection.socketFactory;
		}
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.host = host;
		this.port = port;
		this.secure = isSecure;
		this.label = label;
		this.ipv6Literal = ipv6Literal;

		// Host strings depend on host, port, secure and ipv6Literal, so they are built after all
		// four are assigned.
		buildHostStrings();
		pendingRequests = new LinkedBlockingQueue();
		usingThreads = new ArrayList();
	}

	/**
	 * Like the other setters that call checkNotConnected, this is refused while the connection is
	 * CONNECTED.
	 */
	void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		checkNotConnected();
		this.sslSocketFactory = sslSocketFactory;
	}

	void setHostnameVerifier(HostnameVerifier verifier) {
		checkNotConnected();
		hostnameVerifier = verifier;
	}

	void setIpv6Literal(boolean ipv6) {
		ipv6Literal = ipv6;
	}

	/**
	 * Throws IllegalStateException when the connection is not connected or the socket is plain
	 * rather than an SSLSocket.
	 */
	String getCipherSuite() {
		checkConnected();
		if (!(socket instanceof SSLSocket)) {
			throw new IllegalStateException(strings[40]);
		}

		return ((SSLSocket) socket).getSession().getCipherSuite();
	}

	Certificate[] getLocalCertificates() {
		checkConnected();
		if (!(socket instanceof SSLSocket)) {
			throw new IllegalStateException(strings[40]);
		}

		return ((SSLSocket) socket).getSession().getLocalCertificates();
	}

	Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
		checkConnected();
		if (!(socket instanceof SSLSocket)) {
			throw new IllegalStateException(strings[40]);
		}

		// The session call throws SSLPeerUnverifiedException when the peer was not authenticated.
		return ((SSLSocket) socket).getSession().getPeerCertificates();
	}

	/**
	 * Set the host.
	 * 
	 * @param host
	 *            Host name (no protocol)
	 * @throws IllegalStateException
	 *             If the HttpConnection is already connected.
	 */
	void setHost(String host) throws IllegalStateException {
		if (host == null) {
			throw new NullPointerException(strings[38]);
		}
		checkNotConnected();
		this.host = host;
		buildHostStrings();
	}

	/**
	 * Get port number. Note that port of -1 will be resolved to 80 if
	 * <code>isSecure()</code> is false, and 443 otherwise.
	 * 
	 * @return Port portion of URL, in numeric form
	 */
	public int getPort() {
		if (port < 0) {
			return isSecure() ? 443 : 80;
		}
		return port;
	}

	/**
	 * Set the port number for the HTTP server.
	 * <p>
	 * A value of -1 will cause the port number to be determined based on the protocol specified in the URL.
	 * </p>
	 * <p>
	 * Use this method before opening a connection. If called while a connection is active, it will throw an
	 * IllegalStateException.
	 * </p>
	 * 
	 * @param port
	 *            the port of the HTTP server
	 * @throws IllegalStateException
	 *             If the HttpConnection is already connected.
	 */
	void setPort(int port) throws IllegalStateException {
		checkNotConnected();
		this.port = port;
		buildHostStrings();
	}

	/**
	 * Example: host example.org with port 8080 and secure false gives hostAuthority
	 * example.org:8080 and a header that includes 8080. Port 80 with secure false, or port -1,
	 * gives the header example.org alone, while hostAuthority still ends in :80.
	 */
	private void buildHostStrings() {
		String authorityHost = host;
		if (ipv6Literal) {
			authorityHost = new StringBuffer(String.valueOf('[')).append(authorityHost).append(']').toString();
		}
		hostAuthority = new StringBuffer(String.valueOf(authorityHost)).append(':').append(getPort()).toString();

		if (port >= 0 && (port != 80 || secure) && (port != 443 || !secure)) {
			hostHeader = new StringBuffer(String.valueOf(authorityHost)).append("").append(port).toString();
		} else {
			hostHeader = authorityHost;
		}
	}

	/**
	 * Mark the last time the connection was used
	 */
	void markLastUsed() {
		// probeConnection measures idle time from this value; 0 means never marked or reset after
		// tunnelling, and probing is then skipped.
		lastUsedTime = System.currentTimeMillis();
	}

	// Reads the next character that is not a space, lower-cased
	private final int readLowerChar() throws IOException {
		for (;;) {
			int b = input.read();
			if (b < 0) {
				// End of stream here means the response ended in the middle of a header.
				throw new IOException(strings[43]);
			}
			if (b != ' ') {
				return Character.toLowerCase((char) b);
			}
		}
	}

	/**
	 * index picks the host or proxy slot; a value other than 0 or 1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	void setCredential(int scheme, int index, UserCredential cred) {
		if (log.isDebugEnabled())
			log.debug(new StringBuffer(strings[52]).append(HttpRequestConnection.authSchemeName(scheme))
					.append(strings[53]).append(cred).append(strings[51]).append(HttpURLConnection.authTypeName(index))
					.toString());

		credentials[index] = cred;
		credentialSchemes[index] = scheme;
	}

	/**
	 * Flushes buffered output, clears released and records manager event 10; a connection without
	 * streams is left unchanged.
	 */
	void finishRequest() throws IOException {
		flowLog.debug(strings[50]);
		if (output == null) {
			return;
		}

		output.flush();
		setReleased(false);
		manager.recordEvent(10);
	}

	/**
	 * When the manager allows more than one connection and the pool judges this connection
	 * incompatible with conn, it is marked released and event 12 is recorded instead of flushing.
	 * With a maximum of 1, the compatibility check is skipped.
	 */
	void finishResponse(HttpURLConnection conn) throws IOException {
		int max = manager.getMaxConnections();
		if (max > 1 && !pool.isCompatible(this, conn)) {
			setReleased(true);
			manager.recordEvent(12);
			if (flowLog.isDebugEnabled()) {
				flowLog.debug(new StringBuffer(strings[80]).append(max).toString());
			}
			return;
		}

		finishRequest();
	}

	/**
	 * The manager hears only of real changes, so repeated calls with the same value do nothing.
	 */
	protected void setReleased(boolean rel) {
		if (rel != released) {
			released = rel;
			manager.releasedChanged(this);
		}
	}

	/**
	 * Checks a connection that has been idle longer than the maximum idle time by sending a probe request on it and
	 * reading the response.
	 * 
	 * @exception IOException
	 *                if the connection needs to be re-established.
	 */
	public void probeConnection() throws IOException {
		// Skipped when there are no streams, when the connection has never been marked used, when
		// idling is unlimited, or when a secure proxied connection has no tunnel yet.
		if (output == null || lastUsedTime == 0 || maxIdleTime == 0 || (isSecure() && isProxied() && !tunnelEstablished)) {
			flowLog.debug(strings[42]);
			return;
		}

		long idleMs = System.currentTimeMillis() - lastUsedTime;

		// Example: with maxIdleTime 30000, a last use 20000 ms ago returns here, while one 31000
		// ms ago sends the probe.
		if (idleMs <= maxIdleTime) {
			flowLog.debug(strings[47]);
			return;
		}

		log.debug(strings[41]);

		// Connection has been idle for too long, send a probe request on it
		OutputStream os = output;
		// The request is the fixed start bytes, then the host header value, then CRLF to end that
		// line and a second CRLF to end the headers.
		os.write(PROBE_REQUEST_START);
		os.write(hostHeader.getBytes());
		os.write(Util.CRLF_BYTES);
		os.write(Util.CRLF_BYTES);
		os.flush();

		probeSent = true;

		// Two separate match positions, one in the success pattern and one in the header name, so
		// a single byte can advance both.
		int okIdx = 0;
		int headerIdx = 0;

		// Read the response until the success marker is seen; the connection
		// is rejected if the watched header carries the watched value.
		stream_read_loop: for (;;) {
			int c = input.read();
			if (c < 0) {
				throw new IOException(strings[45]);
			}
			if (c == PROBE_SUCCESS[okIdx]) {
				// Once the whole success pattern is matched, reading stops and any later response
				// bytes stay unread in input.
				if (++okIdx >= PROBE_SUCCESS_LEN) {
					break stream_read_loop;
				}
			} else {
				okIdx = 0;
			}
			// Lower-cased input is compared with the name bytes, so only lower-case pattern bytes
			// can match.
			if (Character.toLowerCase((char) c) == PROBE_HEADER_NAME[headerIdx++]) {
				if (headerIdx >= PROBE_HEADER_NAME_LEN) {
					// After the full name, spaces are skipped and a colon is required; the value
					// is then compared in lower case until a mismatch or the end of the pattern.
					if (readLowerChar() == ':') {
						c = readLowerChar();
						int valIdx = 0;
						while (true) {
							if (valIdx >= PROBE_HEADER_VALUE_LEN || c != PROBE_HEADER_VALUE[valIdx++]) {
								break;
							}

							c = input.read();
							if (c < 0) {
								throw new IOException(strings[43]);
							}

							c = Character.toLowerCase((char) c);
						}

						// Only a complete value match rejects the connection; otherwise the header
						// match resets and scanning goes on.
						if (valIdx >= PROBE_HEADER_VALUE_LEN) {
							log.debug(strings[46]);
							throw new IOException(strings[44]);
						}
					}
					// Reset so that a later occurrence of the header name is matched from the
					// start.
					headerIdx = 0;
				}
			} else {
				headerIdx = 0;
			}
		}

		// A successful probe counts as use, so the next probe waits a further maxIdleTime.
		markLastUsed();
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) throws IllegalStateException {
		checkNotConnected();
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) throws IllegalStateException {
		checkNotConnected();
		this.proxyPort = proxyPort;
	}

	public boolean isSecure() {
		return secure;
	}

	public String getProtocol() {
		return isSecure() ? strings[30] : strings[31];
	}

	public void setSecure(boolean secure) throws IllegalStateException {
		checkNotConnected();
		this.secure = secure;
		// Secure changes the default port, so the host strings are rebuilt.
		buildHostStrings();
	}

	public boolean isProxied() {
		if (proxyHost != null) {
			return true;
		}
		return false;
	}

	/**
	 * Stored even without a socket; initStreams applies the stored value to the next socket.
	 */
	public void setSoTimeout(int timeout) throws SocketException, IllegalStateException {
		if (soTimeout == timeout) {
			return; // already set, don't need to call setSoTimeout again
		}

		soTimeout = timeout;
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer(strings[90]).append(timeout).append("").toString());
		}
		if (socket != null)
			socket.setSoTimeout(timeout);
	}

	public void setConnectTimeout(int timeout) throws SocketException, IllegalStateException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer(strings[79]).append(timeout).append("").toString());
		}
		// Only stored; a change made after openSocket has connected does not affect the current
		// socket.
		connectTimeout = timeout;
	}

	/**
	 * Open the connection if it does not have a socket yet. The connect timeout must be set <i>before</i> this call
	 * is made.
	 * 
	 * @exception IOException
	 *                if the connection is not free or the open fails.
	 */
	public void open(HttpURLConnection conn) throws IOException {
		// The free-state check holds the manager's lock, the same lock connectAndSecure holds when
		// it sets CONNECTED; a socket is opened only when none exists.
		synchronized (manager) {
			if (state != STATE_FREE) {
				throw new IOException(new StringBuffer(strings[48]).append(stateName(state)).toString());
			}
		}

		log.debug(strings[49]);

		if (socket == null) {
			connectAndSecure(conn);
		}
	}

	void openSocket() throws IOException {
		// The proxy is dialled when one is set, otherwise the host at its resolved port.
		String connectHost = proxyHost == null ? host : proxyHost;
		int connectPort = proxyHost == null ? getPort() : proxyPort;

		// The name is resolved once here, and the numeric address is used for both the factory and
		// connect.
		String connectHostAddr = InetAddress.getByName(connectHost).getHostAddress();

		socket = socketFactory.createSocket(ownerConnection, connectHostAddr, connectPort);

		// Dropped after the factory call, so the connection keeps no reference to the request that
		// created it.
		ownerConnection = null;

		try {
			if (simulateTimeout) {
				// We are simulating a timeout on the connection so
				// sleep for the connect timeout then indicate timeout
				Thread.sleep(connectTimeout);
				throw new SocketTimeoutException(strings[0]);
			}
			// Always use connect with timeout.
			socket.connect(new InetSocketAddress(connectHostAddr, connectPort), connectTimeout);
		} catch (SocketTimeoutException ste) {
			// A connect timeout, real or simulated, is turned into HttpTimeoutException.
			log.debug(new StringBuffer(strings[1]).append(connectTimeout).toString());
			throw new HttpTimeoutException();
		} catch (Exception e) {
			// Other IOExceptions and runtime exceptions pass through unchanged; anything else,
			// such as an interrupt during the simulated sleep, is wrapped in an IOException.
			if (e instanceof IOException)
				throw (IOException) e;
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;

			log.error(e);
			throw new IOException(new StringBuffer(strings[2]).append(e).toString());
		}

		// Streams are built on the plain socket first, which the tunnel request below writes
		// through.
		initStreams();
	}

	private final void connectAndSecure(HttpURLConnection conn) throws IOException {
		openSocket();

		// A secure connection through a proxy first sets up a tunnel through
		// the proxy, then the socket is secured using SSL.
		if (isSecure()) {
			if (isProxied()) {
				log.debug(strings[27]);
				// The tunnel request takes conn's URL and settings when a request is given.
				proxyTunnel = new HttpRequestConnection(conn != null ? conn.getURL() : null);
				if (conn != null) {
					proxyTunnel.copySettingsFrom(conn);
				}
				proxyTunnel.configure(strings[23]);

				proxyTunnel.setConnection(this, false);

				// State is CONNECTED only while the tunnel request runs, then goes back to FREE
				// until the secure socket is ready.
				state = STATE_CONNECTED;
				proxyTunnel.execute();
				// Any status other than 200 aborts the open with an IOException that carries the
				// code.
				if (200 != proxyTunnel.getResponseCode()) {
					throw new IOException(new StringBuffer(strings[26]).append(proxyTunnel.getResponseCode())
							.toString());
				}
				state = STATE_FREE;
				tunnelEstablished = true;

				log.debug(strings[18]);

				// Setting this to 0 stops probeConnection from probing until the connection is
				// marked used again.
				lastUsedTime = 0;
			}
			if (log.isDebugEnabled()) {
				log.debug(new StringBuffer(strings[14]).append(hostAuthority).toString());
			}
			if (sslSocketFactory == null) {
				// We can't proceed without a factory to build the
				// secure socket.
				log.error(strings[22]);
				throw new IOException(strings[22]);
			}
			// The SSL socket is layered over the existing socket with autoClose true, so closing
			// it also closes the underlying socket.
			socket = sslSocketFactory.createSocket(socket, host, port, true);
			if (log.isDebugEnabled())
				log.debug(new StringBuffer(strings[25]).append(socket).toString());
			if (socket == null) {
				// Shouldn't happen
				throw new IOException(new StringBuffer(strings[28]).append(sslSocketFactory).append(strings[20])
						.append(sslSocketFactory.getClass()).append(strings[29]).append(host).append(strings[19])
						.append(port).toString());
			}

			SSLSocket sslSocket = (SSLSocket) socket;

			if (log.isDebugEnabled())
				log.debug(new StringBuffer(strings[17]).append(sslSocket.getSession()).toString());
			if (sslSocket.getSession() == null) {
				// Shouldn't happen
				throw new IOException(new StringBuffer(strings[28]).append(sslSocketFactory).append(strings[20])
						.append(sslSocketFactory.getClass()).append(strings[15]).append(host).append(strings[19])
						.append(port).toString());
			}

			if (sslSocket.getSession().getPeerCertificates() == null) {
				// Shouldn't happen
				throw new IOException(new StringBuffer(strings[28]).append(sslSocketFactory).append(strings[20])
						.append(sslSocketFactory.getClass()).append(strings[13]).append(strings[21]).append(host)
						.append(strings[19]).append(port).toString());
			}
			// Only the first peer certificate, the server's own, is checked against the host name.
			verifyCertificate((X509Certificate) sslSocket.getSession().getPeerCertificates()[0], host);
		}

		// Streams are rebuilt over the SSL socket, replacing those made by openSocket.
		initStreams();
		synchronized (manager) {
			state = STATE_CONNECTED;
		}

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer(strings[24]).append(this).append(strings[16]).append(socket).toString());
		}
	}

	public Socket getSocket() {
		return socket;
	}

	/**
	 * Takes the common name from the subject DN and compares it, lower-cased, with the expected
	 * name. If it does not match or cannot be read, the hostnameVerifier decides, and without a
	 * verifier the connection fails.
	 */
	private final void verifyCertificate(X509Certificate cert, final String expectedName) throws IOException {
		String commonName = null;

		try {
			Principal principal = cert.getSubjectDN();
			String subjectName = principal.getName();
			int startCN = subjectName.indexOf(strings[75]);
			if (startCN == -1) {
				// Shouldn't happen
				log.error(new StringBuffer(strings[71]).append(subjectName).toString());
			} else {
				// Moves 3 characters past the position where the searched prefix starts.
				startCN += 3;
				int endCN = subjectName.indexOf("", startCN);
				String name;
				if (endCN > -1)
					name = subjectName.substring(startCN, endCN);
				else
					name = subjectName.substring(startCN);
				commonName = name.toLowerCase();
				if (log.isDebugEnabled())
					log.debug(new StringBuffer(strings[76]).append(commonName).append(strings[70])
							.append(principal.getName()).toString());
			}
		} catch (Exception e) {
			// Any failure while reading the subject leaves commonName null, which sends the
			// decision to the verifier.
			log.error(strings[69], e);
			commonName = null;
		}

		String hostname = expectedName;
		if (matchSuffix) {
			hostname = new StringBuffer(String.valueOf(hostname)).append(strings[67]).toString();
		}

		if (commonName == null || !commonName.equals(hostname.toLowerCase())) {
			if (hostnameVerifier == null) {
				log.debug(strings[73]);
				throw new IOException(strings[68]);
			}
			if (hostnameVerifier != null) {
				if (log.isInfoEnabled())
					log.info(new StringBuffer(strings[77]).append(commonName).append(strings[78]).append(hostname)
							.toString());
				SSLSession ssl = ((SSLSocket) socket).getSession();
				boolean result;
				try {
					if (log.isDebugEnabled()) {
						log.debug(new StringBuffer(strings[74]).append(hostnameVerifier).toString());
					}
					// An exception from the verifier becomes an IOException, and a false result
					// fails the connection.
					result = hostnameVerifier.verify(hostname, ssl);
				} catch (Exception e) {
					// Shouldn't happen
					log.error(strings[66], e);
					throw new IOException(new StringBuffer(strings[66]).append(e).toString());
				}

				if (!result) {
					log.debug(strings[73]);
					throw new IOException(strings[68]);
				}

				log.debug(strings[72]);
			}
		}
	}

	/**
	 * Layers the socket streams: wire logging when its debug level is on, then the manager's
	 * stream listener, then buffers sized from the socket.
	 */
	private void initStreams() throws IOException, SocketException {

		InputStream is = socket.getInputStream();
		OutputStream os = socket.getOutputStream();

		if (wireLog.isDebugEnabled()) {
			wireLog.debug(strings[65]);
			is = new LoggingInputStream(is);
			os = new LoggingOutputStream(os);
		}

		if (manager.streamListener != null) {
			is = new ConnectionInputStream(is, manager.streamListener, this, null);
			os = new ConnectionOutputStream(os, manager.streamListener, this, null);
		}

		// Take the size from the manager
		HttpConnectionParams parms = manager.params;
		int size;

		// -1 in the params leaves the system default; either way the size read back from the
		// socket sizes the buffer, so a 65536-byte send buffer gives a 65536-byte output buffer.
		if (parms.sendBufferSize != -1) {
			socket.setSendBufferSize(parms.sendBufferSize);
		}
		size = socket.getSendBufferSize();
		if (log.isDebugEnabled())
			log.debug(new StringBuffer(strings[64]).append(size).toString());

		output = new ConnectionBufferStream(this, os, size);

		if (parms.receiveBufferSize != -1) {
			socket.setReceiveBufferSize(parms.receiveBufferSize);
		}
		size = socket.getReceiveBufferSize();
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer(strings[63]).append(size).toString());
		}
		input = new InputBuffer(is, size);

		// Linger off so that close returns at once, Nagle's delay off, and the read timeout taken
		// from soTimeout.
		socket.setSoLinger(false, 0);
		socket.setTcpNoDelay(true);
		socket.setSoTimeout(soTimeout);
	}

	public boolean isTransparent() {
		// A proxied connection becomes transparent only once a tunnel exists; a direct connection
		// always is.
		if (isProxied() && !tunnelEstablished) {
			return false;
		}
		return true;
	}

	public OutputStream getOutputStream() throws IOException {
		flowLog.debug(strings[35]);
		// Fails before open and after destroy, when the streams have not been built or have been
		// cleared.
		if (output == null) {
			throw new IOException(strings[12]);
		}
		return output;
	}

	public InputBuffer getInputStream() throws IOException {
		flowLog.debug(strings[96]);
		if (input == null) {
			throw new IOException(strings[12]);
		}
		return input;
	}

	void adjustActiveCount(int amount) {

		// The counter and peak are updated under this object's lock. Example: activeCount 2 and
		// peak 2 plus 1 gives 3, raising peak to 3, and manager.stats[9] too if it was below 3.
		synchronized (this) {
			activeCount += amount;
			if (flowLog.isDebugEnabled()) {
				flowLog.debug(new StringBuffer(strings[92]).append(this).append(strings[91]).append(activeCount)
						.append(strings[93]).append(amount).toString());
			}
			if (activeCount > peakActive) {
				peakActive = activeCount;
				// Always keep the manager peak as the largest of the connection
				// peaks
				if (peakActive > manager.stats[9]) {
					manager.stats[9] = peakActive;
				}
			}
		}
		// Every negative adjustment notifies the manager, outside this object's lock.
		if (amount < 0) {
			manager.connectionFreed();
		}
	}

	int getActiveCount() {
		synchronized (this) {
			return activeCount;
		}
	}

	void enterUse() throws IOException {
		synchronized (this) {
			flowLog.debug(strings[56]);
			// The thread is added before the connected check, so a caller that gets the exception
			// stays listed until exitUse or shutdown removes it.
			usingThreads.add(Thread.currentThread());

			if (!isConnected()) {
				throw new IOException(new StringBuffer(strings[55]).append(this).append(strings[54]).toString());
			}
		}
	}

	void exitUse() {
		boolean shutdown = false;
		synchronized (this) {
			flowLog.debug(strings[10]);
			usingThreads.remove(Thread.currentThread());

			// While other threads are still listed, nothing more happens; the last one out of a
			// CLOSING connection destroys it.
			if (usingThreads.size() > 0) {
				// Can't shutdown yet since others are still using it
				return;
			}

			if (state == STATE_CLOSING) {
				shutdown = true;
			}
		}
		if (shutdown) {
			// destroy runs outside the lock, using the flag saved by shutdown.
			destroy(forceClose);
		}
	}

	/**
	 * Close the connection. It is destroyed once no other thread is using it.
	 */

	public void close() throws InterruptedException {
		shutdown(false);
	}

	/**
	 * Closes the socket; the connection is destroyed now if no other thread is using it, otherwise it is marked as
	 * closing.
	 */

	void shutdown(boolean force) throws InterruptedException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer(strings[5]).append(this).append(strings[32]).append(force).toString());
		}
		synchronized (this) {
			forceClose = force;
			try {
				// Close errors are only logged, and socket is cleared either way.
				if (socket != null)
					socket.close();
			} catch (Exception e) {
				log.debug(strings[34], e);
			}
			socket = null;

			// The caller's own entry is removed first so that it does not hold up its own
			// shutdown.
			usingThreads.remove(Thread.currentThread());

			if (usingThreads.size() > 0) {
				// Can't shutdown yet since others are still using it
				log.debug(strings[33]);
				state = STATE_CLOSING;
				return;
			}
		}
		destroy(force);
	}

	protected void destroy(boolean force) {
		// A forced destroy interrupts the reaper worker and drops queued requests before the
		// common teardown.
		if (force) {
			if (worker != null) {
				worker.interrupt();
			}
			pendingRequests.clear();

			if (log.isDebugEnabled())
				log.debug(strings[8]);
		}

		tunnelEstablished = false;
		// CLOSED is set without the manager's lock; the socket itself is not touched here.
		state = STATE_CLOSED;
		log.debug(new StringBuffer(strings[3]).append(describe(0)).toString());

		setReleased(false);

		// Each stream is closed with failures only logged, then cleared so the stream getters fail
		// afterwards.
		if (input != null) {
			try {
				input.close();
			} catch (Exception e) {
				log.warn(strings[4], e);
			}
			input = null;
		}
		if (output != null) {
			try {
				output.close();
			} catch (Exception e) {
				log.debug(strings[6], e);
			}
			output = null;
		}

		if (log.isDebugEnabled()) {
			log.debug(new StringBuffer(strings[5]).append(this).append(strings[7]).toString());
		}
	}

	/**
	 * Determine if we are connected or not.
	 * 
	 * @return true if the connection is in the connected state.
	 */

	boolean isConnected() {
		if (state == STATE_CONNECTED) {
			return true;
		}
		return false;
	}

	/**
	 * Only CONNECTED is refused; FREE, CLOSING and CLOSED all allow reconfiguration.
	 */
	protected void checkNotConnected() throws IllegalStateException {
		if (state == STATE_CONNECTED) {
			throw new IllegalStateException(strings[9]);
		}
	}

	/**
	 * Checks that the connection is connected and its socket is still usable.
	 * 
	 * @exception IllegalStateException
	 *                if the HttpConnection is not connected.
	 */

	public void checkConnected() throws IllegalStateException {
		if (state != STATE_CONNECTED) {
			throw new IllegalStateException(strings[12]);
		}

		// Fails if someone else closed the socket out from under us.
		try {
			// getSoTimeout throws once the socket is closed, and a null socket fails here too
			// because any exception is caught.
			socket.getSoTimeout();
		} catch (Exception e) {
			throw new IllegalStateException(strings[11]);
		}
	}

	public int hashCode() {
		// Identity semantics that match equals: connections with the same settings stay distinct
		// in collections.
		return System.identityHashCode(this);
	}

	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		return false;
	}

	public String toString() {
		// The socket is read once into a local so that a concurrent shutdown clearing it cannot
		// break the string building partway.
		Socket sock = socket;

		StringBuffer s = new StringBuffer();
		s.append(new StringBuffer(String.valueOf(Util.id(this))).append(" ").toString());
		s.append(hostAuthority);
		s.append(" ");
		if (sock != null) {
			s.append(new StringBuffer("").append(sock.getLocalPort()).append(strings[62]).toString());
		}
		s.append(new StringBuffer(String.valueOf(stateName(state))).append(" ").toString());
		// A scheme section appears only for a positive value, so the -1 default and 0 are left
		// out.
		if (credentialSchemes[0] > 0) {
			s.append(new StringBuffer(strings[59]).append(credentialSchemes[0]).append(strings[62]).toString());
		}
		if (credentialSchemes[1] > 0) {
			s.append(new StringBuffer(strings[61]).append(credentialSchemes[1]).append(strings[62]).toString());
		}
		if (proxyHost != null) {
			s.append(new StringBuffer(strings[60]).append(proxyHost).toString());
			if (proxyPort != -1) {
				s.append(new StringBuffer("").append(proxyPort).toString());
			}
			s.append("");
		}
		return s.toString();
	}

	/**
	 * Connection stats in a string for logging purposes.
	 * 
	 * @param indentation
	 *            an indentation level for describing the connection.
	 */

	public String describe(int indentation) {
		StringBuffer s = new StringBuffer();

		// One line per counter, each indented by Util.indent(indentation).
		s.append(Util.indent(indentation));
		s.append(new StringBuffer(strings[88]).append(totalCount).append("\n").toString());
		s.append(Util.indent(indentation));
		s.append(new StringBuffer(strings[87]).append(successCount).append("\n").toString());
		s.append(Util.indent(indentation));
		s.append(new StringBuffer(strings[89]).append(activeCount).append("\n").toString());
		s.append(Util.indent(indentation));
		s.append(new StringBuffer(strings[86]).append(peakActive).append("\n").toString());
		return s.toString();
	}

	// Decoding of the XOR-encoded string table
	private static char[] prepareChars(String s) {
		// A single-character input gets an extra XOR here before decodeChars runs.
		char[] chars = s.toCharArray();
		if (chars.length == 1)
			chars[0] = (char) (chars[0] ^ 0x3b);
		return chars;
	}

	private static String decodeChars(char[] ca) {
		// Each char is XORed with one of five key values chosen by index mod 5; for example, index
		// 7 uses the third key because 7 mod 5 is 2. The result is interned, so equal entries
		// share one instance.
		for (int i = 0, n = ca.length; i < n; i++)
			ca[i] = (char) (ca[i] ^ (i % 5 == 0 ? 0x69 : i % 5 == 1 ? 0x32 : i % 5 == 2 ? 0x7d : i % 5 == 3 ? 0x69 : 0x3b));
		return new String(ca).intern();
	}
}
