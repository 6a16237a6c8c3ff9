/*
 * Runs the scripts' network commands through CommandForm's chained actions against servers started
 * on free loopback ports: a TCP and a UDP echo thread, JDK HttpServer and HttpsServer, an Apache
 * FtpServer with and without TLS, and an Apache SSHD SFTP server. Each test reads the form's
 * controls with out and compares them with what the server recorded. Helper methods build the long
 * field lists of the HTTP request and the remote file commands. The HTTPS and FTPS tests use
 * LoopbackKeys.server(), whose first call makes the key pair the device's default trust store.
 */
package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The network commands of the scripts, run from the SAMPLE form's button against peers on loopback:
 * socket slots, HTTP and HTTPS requests, FTP and SFTP sessions and the host probe; and the error a
 * script reads when the peer refuses the connection.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkCommandsTest extends CommandForm {
	// FormRunner's numbers of the network commands
	static final int CLOSE_SOCKET = 13, WRITE_SOCKET = 14, READ_SOCKET = 15, CONNECT_SOCKET = 132;
	/**
	 * The remote file commands act on the session opened by CONNECT_SERVER until
	 * DISCONNECT_SERVER.
	 */
	static final int CONNECT_SERVER = 33, DISCONNECT_SERVER = 34, CHANGE_DIR = 35, DOWNLOAD = 36, UPLOAD = 37;
	static final int EXISTS = 38, MAKE_DIR = 39, DELETE = 40, RENAME = 41, LIST = 42, PROBE_HOST = 45, HTTP_REQUEST = 78;
	static final int SOAP_REQUEST = 177;
	/**
	 * PAIR joins the parts of one SOAP mapping entry, and ITEM separates the entries.
	 */
	static final String ITEM = CDadosCarregados.fieldSeparator, PAIR = CDadosCarregados.recordSeparator;
	static final String PASSWORD = "secret";

	/** A password as the designer stores it in a command (encrypted with the last host). */
	static String password(String plain) {
		// Passwords in command fields are encrypted with CDadosCarregados.lastHost, as the
		// designer stores them. Plain text would not match what the servers expect.
		return CUtil.encryptText(plain, CDadosCarregados.lastHost, true);
	}

	@Test
	public void socketSlotSendsToALoopbackPeerAndReadsItsAnswer() throws Exception {
		// A backlog of 1 is enough for the single connection the script makes.
		final ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread echo = new Thread(new Runnable() {
			public void run() {
				try (Socket s = peer.accept()) {
					// ISO-8859-1 maps each byte to one char, so the line is echoed back with its
					// bytes unchanged.
					String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
					s.getOutputStream().write(("pong " + line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
					s.getOutputStream().flush();
					// The socket stays open for two seconds after answering, so the script's read
					// gets the answer before the connection closes.
					Thread.sleep(2000);
				} catch (Exception e) {
				}
			}
		});
		echo.start();
		// SOCK(4) names a socket slot; the fourth field, 1, selects TCP, in contrast with 2 for
		// UDP below.
		action(CONNECT_SOCKET, "SOCK(4)", text("127.0.0.1"), String.valueOf(peer.getLocalPort()), "1", "5")
				.action(WRITE_SOCKET, "SOCK(4)", "1", text("ping<13><10>"), "", "", text(""), "0")
				.action(READ_SOCKET, "SOCK(4)", "1", "3000", "CTRL(10)", "", "")
				.show(11, "ERRORMSG")
				.action(CLOSE_SOCKET, "SOCK(4)")
				.run();
		peer.close();
		assertEquals("", out(11));
		// The tokens <13><10> came back as literal text, so the peer received them unconverted.
		// The CR LF the peer appended is not in the target.
		assertEquals("pong ping<13><10>", out(10));
	}

	@Test
	public void udpSocketSlotExchangesDatagramsWithALoopbackPeer() throws Exception {
		final DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		// The port is kept so the sender port reported by READ_SOCKET can be compared with it.
		int port = peer.getLocalPort();
		Thread echo = new Thread(new Runnable() {
			public void run() {
				try {
					DatagramPacket in = new DatagramPacket(new byte[100], 100);
					peer.receive(in);
					// Only in.getLength() bytes are used, because the 100-byte buffer is longer
					// than the datagram.
					byte[] answer = ("got " + new String(in.getData(), 0, in.getLength(), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
					peer.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
				} catch (Exception e) {
				}
			}
		});
		echo.start();
		// protocol 2 (UDP); the answer's sender goes to the address and port targets
		action(CONNECT_SOCKET, "SOCK(10)", text("127.0.0.1"), String.valueOf(port), "2", "5")
				.action(WRITE_SOCKET, "SOCK(10)", "0", text("hello"), "", "", text(""), "0")
				.action(READ_SOCKET, "SOCK(10)", "0", "3000", "CTRL(10)", "CTRL(11)", "CTRL(12)")
				.show(13, "ERRORMSG")
				.action(CLOSE_SOCKET, "SOCK(10)")
				.run();
		// Joining waits for the echo thread to finish before its socket is closed.
		echo.join(5000);
		peer.close();
		assertEquals("", out(13));
		assertEquals("got hello", out(10));
		assertEquals("127.0.0.1", out(11));
		assertEquals(String.valueOf(port), out(12));
	}

	@Test
	public void refusedConnectionIsTheErrorTheScriptReads() throws Exception {
		// Binding and then closing gives a port with no listener, so the connect is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int port = closed.getLocalPort();
		closed.close();
		action(CONNECT_SOCKET, "SOCK(1)", text("127.0.0.1"), String.valueOf(port), "1", "5")
				.show(10, "ERRORCODE")
				.show(11, "ERRORMSG")
				.action(WRITE_SOCKET, "SOCK(1)", "0", text("lost"), "", "", text(""), "0")
				.show(12, "ERRORCODE")
				.run();
		// A refused connect gives -703. A later write to the slot that never opened gives -706.
		assertEquals("-703", out(10));
		assertTrue(out(11), out(11).startsWith("Error connecting the socket!"));
		assertEquals("-706", out(12));
	}

	/** The fields of an HTTP request command, in their order, with the given ones set. */
	static String[] request(String host, String path, int port, String user, String password, int method, String body, boolean pinnedClient,
			String certificate, String certificatePassword, String pinnedCertificates) {
		// Field order of HTTP_REQUEST. The answer's body goes to control 10, its status to 11, its
		// reason to 12 and its headers to 13. The timeout is 5000, and the client certificate, its
		// password and the pins come last. Even an empty password is passed through password().
		return new String[] { text(host), text(path), String.valueOf(port), "1", text(user), password(password), String.valueOf(method),
				text(""), text(body), "CTRL(10)", "", "0", "CTRL(13)", "CTRL(11)", "CTRL(12)", "0", "5000",
				pinnedClient ? "1" : "0", "", text(certificate), password(certificatePassword), text(pinnedCertificates), text("") };
	}

	@Test
	public void httpRequestWithBasicAuthenticationSetsTheResponseTargets() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		final String[] seen = new String[2];
		server.createContext("/orders", (HttpExchange ex) -> {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// The first request carries no credentials and gets a 401 Basic challenge. The client
			// must retry with the Authorization header that is recorded below.
			if (auth == null) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"orders\"");
				ex.sendResponseHeaders(401, -1);
			} else {
				seen[0] = auth;
				seen[1] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				byte[] answer = ("received " + seen[1]).getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().add("X-Order", "42");
				ex.sendResponseHeaders(201, answer.length);
				ex.getResponseBody().write(answer);
			}
			ex.close();
		});
		server.start();
		try {
			action(HTTP_REQUEST, request("http://127.0.0.1", "/orders", server.getAddress().getPort(), "ann", PASSWORD, 2, "n=1&item=A1",
					false, "", "", ""))
					.show(14, "ERRORMSG")
					.run();
		} finally {
			server.stop(0);
		}
		assertEquals("", out(14));
		// The Basic header is the Base64 of user:password, here the user and "secret" joined by a
		// colon.
		assertEquals("Basic " + java.util.Base64.getEncoder().encodeToString("ann:secret".getBytes(StandardCharsets.UTF_8)), seen[0]);
		assertEquals("n=1&item=A1", seen[1]);
		assertEquals("received n=1&item=A1", out(10));
		assertEquals("201", out(11));
		// Status 201 carries the reason phrase Created, which the client passes on to control 12.
		assertEquals("Created", out(12));
		// Header names are compared in lower case, because the server may change their case.
		assertTrue(out(13), out(13).toLowerCase().contains("x-order: 42"));
	}

	@Test
	public void soapRequestMapsTheAnswerOntoTargets() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		final String[] seen = new String[2];
		server.createContext("/prices", (HttpExchange ex) -> {
			seen[0] = ex.getRequestHeaders().getFirst("Content-Type");
			seen[1] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer = ("<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><GetPriceResponse>"
					+ "<Price currency='EUR'>12.50</Price></GetPriceResponse></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		String envelope = "<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><GetPrice><Item>A1</Item>"
				+ "</GetPrice></soap:Body></soap:Envelope>";
		// element paths (WS_PARN steps, then the text WS_PARNC or an attribute WS_ATTN), each with its target
		String path = "WS_PARN(Body);1,WS_PARN(GetPriceResponse);1,";
		// Two entries, each a path, a target and 1. The first follows Body and GetPriceResponse to
		// Price's text, 12.50, into control 10. The second takes Price's currency attribute, EUR,
		// into control 11.
		String mapping = path + "WS_PARNC(Price);1" + PAIR + "CTRL(10)" + PAIR + "1" + ITEM
				+ path + "WS_PARN(Price);1,WS_ATTN(currency)" + PAIR + "CTRL(11)" + PAIR + "1";
		try {
			// fields: method 1 (POST), address, port, body type, user, password, headers, body, mapping, the
			// answer's target, the text of an element not found, SYN(), wait, targets of the headers, status
			// and reason, status check, timeout, client of its own, PRJ() twice, certificate, password, pins
			action(SOAP_REQUEST, "", "1", "", text("http://127.0.0.1/prices"), String.valueOf(server.getAddress().getPort()), "1",
							text(""), password(""), text("Content-Type: text/xml; charset=utf-8"), text(envelope), mapping, "CTRL(13)",
							text("none"), "", "", "", "", "0", "", "CTRL(12)", "", "1", "5000", "0", "", "", text(""), password(""),
							text(""), text(""))
					.show(14, "ERRORMSG")
					.run();
		} finally {
			server.stop(0);
		}
		assertEquals("", out(14));
		assertEquals("text/xml; charset=utf-8", seen[0]);
		assertEquals(envelope, seen[1]);
		// The HTTP status reaches the status target, control 12.
		assertEquals("200", out(12));
		assertEquals("12.50", out(10));
		assertEquals("EUR", out(11));
		// The raw answer goes to control 13 alongside the mapped values.
		assertTrue(out(13), out(13).contains("<GetPriceResponse>"));
	}

	@Test
	public void httpsRequestOfTheDefaultClientTrustsTheDevicesCertificates() throws Exception {
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The client trusts this server because LoopbackKeys.server() sets the javax.net.ssl trust
		// store to the same key pair. No pins or client certificate are given.
		server.setHttpsConfigurator(new HttpsConfigurator(LoopbackKeys.serverContext()));
		server.createContext("/stock", (HttpExchange ex) -> {
			byte[] answer = "12 left".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		try {
			// The path is given without a leading slash and must still reach the /stock context.
			action(HTTP_REQUEST, request("https://127.0.0.1", "stock", server.getAddress().getPort(), "", "", 1, "", false, "", "", ""))
					.show(14, "ERRORMSG")
					.run();
		} finally {
			server.stop(0);
		}
		assertEquals("", out(14));
		assertEquals("12 left", out(10));
	}

	/**
	 * Two HTTPS requests with a client certificate, through PinnedHttpClient (pinnedClient) or the default
	 * client with PinningHostnameVerifier: the first pins the server's certificate and gets the name of the
	 * client's, the second pins another and fails.
	 */
	void runPinnedRequests(boolean pinnedClient) throws Exception {
		// A fresh client key pair is made in this test's temporary folder; the server answers with
		// its subject.
		File clientKeys = LoopbackKeys.make(new File(tmp.getRoot(), "client.p12"), "client", "clientpw");
		X509Certificate serverCertificate = (X509Certificate) LoopbackKeys.load(LoopbackKeys.server(), LoopbackKeys.SERVER_PASSWORD)
				.getCertificate("server");
		StringBuilder pin = new StringBuilder();
		// The pin is the SHA-256 of the server certificate's DER bytes, written as uppercase hex
		// pairs, each followed by a colon. For example, bytes 0x0A and 0xFF give "0A:FF:",
		// trailing colon included.
		for (byte b : MessageDigest.getInstance("SHA-256").digest(serverCertificate.getEncoded()))
			pin.append(String.format("%02X:", b));

		// the test's server takes any client certificate and answers with its name
		SSLContext context = LoopbackKeys.serverContext();
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// configure is overridden to demand a client certificate. Without it the client would
		// never present its certificate, and /who would have no peer to name.
		server.setHttpsConfigurator(new HttpsConfigurator(context) {
			public void configure(HttpsParameters params) {
				SSLParameters ssl = context.getDefaultSSLParameters();
				ssl.setNeedClientAuth(true);
				params.setSSLParameters(ssl);
			}
		});
		server.createContext("/who", (HttpExchange ex) -> {
			// The server's trust manager accepts any certificate, so what the test checks is that
			// the client presented one.
			byte[] answer = ((X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0]).getSubjectX500Principal()
					.getName().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		try {
			action(HTTP_REQUEST, request("https://127.0.0.1", "who", server.getAddress().getPort(), "", "", 1, "",
					pinnedClient, clientKeys.getPath(), "clientpw", pin.toString()))
					.show(14, "ERRORMSG")
					// a pin that is not the server's fails the request
					.action(HTTP_REQUEST, request("https://127.0.0.1", "who", server.getAddress().getPort(), "", "", 1, "",
							pinnedClient, clientKeys.getPath(), "clientpw", "00:11"))
					.show(15, "ERRORCODE")
					.show(16, "ERRORMSG")
					.run();
		} finally {
			server.stop(0);
		}
		assertEquals("", out(14));
		assertEquals("CN=client", out(10));
		assertEquals("-1903", out(15));
		assertTrue(out(16), out(16).contains("fingerprint not in accepted list"));
	}

	@Test
	public void httpsRequestOfThePinnedClientShowsTheClientCertificate() throws Exception {
		runPinnedRequests(true);
	}

	@Test
	public void httpsRequestOfTheDefaultClientPinsThroughItsHostnameVerifier() throws Exception {
		runPinnedRequests(false);
	}

	/**
	 * The remote file commands over a session of the given protocol (1 FTP, 4 SFTP): a folder is made and
	 * entered, a file goes up, is found, renamed, listed, comes back down and is deleted.
	 */
	void runRemoteFileCommands(int port, int protocol, File remoteRoot) throws Exception {
		File local = new File(tmp.getRoot(), "up.txt");
		Files.write(local.toPath(), "to the server".getBytes(StandardCharsets.US_ASCII));
		File back = new File(tmp.getRoot(), "back.txt");
		// The sixth field is the protocol: 1 FTP, 2 FTP with explicit TLS, 4 SFTP. Connect errors
		// go to control 10.
		action(CONNECT_SERVER, text("127.0.0.1"), String.valueOf(port), text("ann"), password(PASSWORD), "2", String.valueOf(protocol),
						text(""), "1", "", text(""))
				.show(10, "ERRORMSG")
				.action(MAKE_DIR, text("inbox"))
				.action(CHANGE_DIR, text("inbox"))
				.action(UPLOAD, text(local.getPath()), text("up.txt"), "1", "1")
				.action(EXISTS, text("up.txt"), "CTRL(11)")
				.action(RENAME, text("up.txt"), text("kept.txt"))
				.action(LIST, text("*.txt"), "0", "CTRL(12)", "CTRL(13)", text(";"))
				.action(DOWNLOAD, text("kept.txt"), text(back.getPath()), "1", "1")
				.action(DELETE, text("kept.txt"))
				.action(EXISTS, text("kept.txt"), "CTRL(14)")
				.show(15, "ERRORMSG")
				.action(DISCONNECT_SERVER, "")
				.run();
		assertEquals("", out(10));
		// EXISTS writes 1 or 0: the file exists after the upload (1) and is gone after the delete
		// (0).
		assertEquals("1", out(11));
		assertEquals("kept.txt", out(12));
		assertEquals("1", out(13));
		assertEquals("0", out(14));
		assertEquals("", out(15));
		assertEquals("to the server", new String(Files.readAllBytes(back.toPath()), StandardCharsets.US_ASCII));
		// These checks read the server's own folder: the made folder stays and the deleted file is
		// gone.
		assertTrue(new File(remoteRoot, "inbox").isDirectory());
		assertFalse(new File(remoteRoot, "inbox/kept.txt").exists());
	}

	/** An FTP server on loopback for the user ann with the folder root, over TLS when ssl is given. */
	static FtpServerFactory ftpServer(File root, SslConfigurationFactory ssl) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the listener choose a free port, read back through getListener("default")
		// once the server has started.
		listener.setPort(0);
		if (ssl != null)
			listener.setSslConfiguration(ssl.createSslConfiguration());
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("ann");
		user.setPassword(PASSWORD);
		user.setHomeDirectory(root.getPath());
		// Without WritePermission the upload, make-folder, rename and delete commands would be
		// refused.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		return factory;
	}

	@Test
	public void ftpSessionCarriesTheRemoteFileCommands() throws Exception {
		File root = tmp.newFolder("ftp");
		FtpServerFactory factory = ftpServer(root, null);
		FtpServer server = factory.createServer();
		server.start();
		try {
			runRemoteFileCommands(factory.getListener("default").getPort(), 1, root);
		} finally {
			server.stop();
		}
	}

	@Test
	public void ftpsSessionProtectsItsTransfers() throws Exception {
		File root = tmp.newFolder("ftps");
		// The file is placed before the server starts, so the session only has to find it and
		// download it.
		Files.write(new File(root, "ready.txt").toPath(), "over TLS".getBytes(StandardCharsets.US_ASCII));
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		// This is the same key pair the device's default trust store holds, so the TLS handshake
		// can succeed without pins.
		ssl.setKeystoreFile(LoopbackKeys.server());
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword(LoopbackKeys.SERVER_PASSWORD);
		FtpServerFactory factory = ftpServer(root, ssl);
		FtpServer server = factory.createServer();
		server.start();
		File back = new File(tmp.getRoot(), "ready.txt");
		try {
			// protocol 2: explicit TLS (AUTH TLS), then PBSZ 0 and PROT P
			action(CONNECT_SERVER, text("127.0.0.1"), String.valueOf(factory.getListener("default").getPort()), text("ann"),
							password(PASSWORD), "2", "2", text(""), "1", "", text(""))
					.show(10, "ERRORMSG")
					.action(EXISTS, text("ready.txt"), "CTRL(11)")
					.action(DOWNLOAD, text("ready.txt"), text(back.getPath()), "1", "1")
					.show(12, "ERRORMSG")
					.action(DISCONNECT_SERVER, "")
					.run();
		} finally {
			server.stop();
		}
		assertEquals("", out(10));
		assertEquals("1", out(11));
		assertEquals("", out(12));
		// The downloaded bytes match, so the protected data connection carried the file intact.
		assertEquals("over TLS", new String(Files.readAllBytes(back.toPath()), StandardCharsets.US_ASCII));
	}

	@Test
	public void sftpSessionCarriesTheRemoteFileCommands() throws Exception {
		File root = tmp.newFolder("sftp");
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(0);
		// The host key is generated at start; the SFTP client is expected to accept it, since
		// nothing else registers it.
		server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		server.setPasswordAuthenticator((user, password, session) -> user.equals("ann") && password.equals(PASSWORD));
		server.setSubsystemFactories(Arrays.asList(new SftpSubsystemFactory()));
		// The virtual file system roots the session at the test folder, so the inbox the commands
		// make lands in root.
		server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		server.start();
		try {
			runRemoteFileCommands(server.getPort(), 4, root);
		} finally {
			server.stop(true);
		}
	}

	@Test
	public void hostProbeCountsTheAnswersOfLoopback() throws Exception {
		// name, count, size, wait (ms), targets of the answers, of their times and of the mean time, separator
		action(PROBE_HOST, text("127.0.0.1"), "2", "32", "2000", "CTRL(10)", "CTRL(11)", "CTRL(12)", text(";"))
				.run();
		assertEquals("2", out(10));
		// Each of the two answers adds one time to control 11, joined by ";".
		assertEquals(2, out(11).split(";").length);
	}
}
