package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Key pairs for the tests' TLS peers on loopback, made by the JDK's keytool. The servers' key pair is
 * made once per run, and the device trusts it: it is the javax.net.ssl trust store, set before the
 * run's first TLS connection, because the default trust is read once.
 */
class LoopbackKeys {
	static final String SERVER_PASSWORD = "serverpw";
	private static File server;

	/** The servers' key pair (alias "server"), trusted by the device's default trust. */
	static synchronized File server() throws Exception {
		if (server == null) {
			File folder = Files.createTempDirectory("loopback-keys").toFile();
			server = make(new File(folder, "server.p12"), "server", SERVER_PASSWORD);
			System.setProperty("javax.net.ssl.trustStore", server.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", SERVER_PASSWORD);
			server.deleteOnExit();
			folder.deleteOnExit();
		}
		return server;
	}

	/** A key pair and its self-signed certificate for 127.0.0.1 (localhost) in the PKCS12 file given. */
	static File make(File file, String alias, String password) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", alias, "-keyalg", "RSA",
				"-keysize", "2048", "-dname", "CN=" + alias, "-validity", "2", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
				"-keystore", file.getPath(), "-storepass", password, "-keypass", password).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		return file;
	}

	/** An SSL context with the servers' key pair that takes any client certificate. */
	static SSLContext serverContext() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(load(server(), SERVER_PASSWORD), SERVER_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return context;
	}

	static KeyStore load(File file, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file)) {
			ks.load(in, password.toCharArray());
		}
		return ks;
	}
}
