/*
 * Builds an Apache HttpClient whose https connections check the server against pinned SHA-256
 * fingerprints and can present a client certificate. When the client creates its connection
 * manager, createSocketFactory loads a key store: a PKCS12 file if a path is given, otherwise an
 * empty store. It then builds a PinnedSocketFactory, whose own TLS context wraps a custom trust
 * manager. That trust manager uses the platform's default checks when both pin lists are empty;
 * otherwise each non-empty list must match a certificate in the chain. All settings are read from
 * the outer fields when the manager is created.
 */
package com.milerel.kclientlibv40;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class PinnedHttpClient extends DefaultHttpClient {

    /**
     * Only stores settings. Each fingerprint list holds hex SHA-256 values read with \r as the
     * separator, and an empty list turns that check off.
     */
    public PinnedHttpClient(Context context, String keyStorePath, String keyStorePassword, String certFingerprints, String publicCertFingerprints) {
        this.context = context;
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
        this.certFingerprints = certFingerprints;
        this.publicKeyFingerprints = publicCertFingerprints;
    }

    public PinnedHttpClient(Context context, String keyStorePath, String keyStorePassword, String certFingerprints, String publicCertFingerprints, HttpParams params) {
        super(params);
        this.context = context;
        this.keyStorePath = keyStorePath;
        this.keyStorePassword = keyStorePassword;
        this.certFingerprints = certFingerprints;
        this.publicKeyFingerprints = publicCertFingerprints;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        // Plain http on port 80 is not pinned; only the https scheme uses the pinned factory.
        registry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", createSocketFactory(), 443));
        return new SingleClientConnManager(getParams(), registry);
    }

    /**
     * These initializers run before the constructor bodies, which then overwrite every one of
     * them.
     */
    Context context = null;
    String keyStorePath = "";
    String keyStorePassword = "";
    String certFingerprints = "";
    String publicKeyFingerprints = "";

    private PinnedSocketFactory createSocketFactory() {
        try {
            KeyStore trustStore = null;
            FileInputStream fileStream = null;
            // With no path, no file is opened and an empty BKS store is used, so no client
            // certificate is offered.
            if (!keyStorePath.equals("")) {
                fileStream = new FileInputStream(keyStorePath);
            }
            if (fileStream != null) {
                trustStore = KeyStore.getInstance("PKCS12");
                try {
                    trustStore.load(fileStream, keyStorePassword.toCharArray());
                } finally {
                    // The stream is closed even when loading fails, for example on a wrong
                    // password.
                    fileStream.close();
                }
            } else {
                trustStore = KeyStore.getInstance("BKS");
                trustStore.load(null, null);
            }

            PinnedSocketFactory factory = new PinnedSocketFactory(trustStore, certFingerprints, publicKeyFingerprints);
            // With or without pins the host name must match the certificate.
            factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            return factory;
        } catch (Exception e) {
            // Any failure, such as a missing file or a wrong password, surfaces as an
            // AssertionError, which is an Error, so catch blocks for Exception do not see it.
            throw new AssertionError(e);
        }
    }

    public class PinnedSocketFactory extends SSLSocketFactory {
        /**
         * This factory's own TLS context; the createSocket overrides build sockets from it rather
         * than through the superclass.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public PinnedSocketFactory(KeyStore truststore, final String certFingerprints, final String publicKeyFingerprints) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            super(truststore);

            // Platform validation, used when no fingerprints are pinned.
            TrustManagerFactory defaultFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            defaultFactory.init((KeyStore) null);
            // Taking element 0 expects the platform's first trust manager to be an
            // X509TrustManager.
            final X509TrustManager defaultTrustManager = (X509TrustManager) defaultFactory.getTrustManagers()[0];

            TrustManager tm = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] arg0, String arg1) {}

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                    // When both lists are empty, ordinary platform chain validation applies and
                    // nothing is pinned.
                    if (certFingerprints.equals("") && publicKeyFingerprints.equals("")) {
                        defaultTrustManager.checkServerTrusted(chain, authType);
                        return;
                    }
                    // When both lists are set, both blocks run and each must find its own match,
                    // so the server must satisfy the certificate pins and the key pins together.
                    if (!certFingerprints.equals("")) {
                        try {
                            boolean fingerPrintMatches = false;
                            for (int c = 0; c < chain.length; c++) {
                                X509Certificate cert = chain[c];
                                byte[] der = cert.getEncoded();
                                // The fingerprint is SHA-256 over the whole DER-encoded
                                // certificate, written as uppercase hex with no separators.
                                MessageDigest md = MessageDigest.getInstance("SHA256");
                                byte[] digest = md.digest(der);

                                StringBuilder hexString = new StringBuilder(2 * digest.length);
                                for (int i = 0; i < digest.length; i++) {
                                    // toHexString sign-extends negative bytes: 0x9A gives
                                    // ffffff9a, which is trimmed to its last two characters 9a;
                                    // 0x0A gives a, which is padded to 0a.
                                    String byteHex = Integer.toHexString(digest[i]);
                                    if (byteHex.length() == 1) byteHex = "0" + byteHex;
                                    if (byteHex.length() > 2)
                                        byteHex = byteHex.substring(byteHex.length() - 2, byteHex.length());
                                    hexString.append(byteHex.toUpperCase());
                                }
                                String fingerprint = hexString.toString();
                                CMyToken token = new CMyToken(certFingerprints, "\r");
                                while (token.HasTokens()) {
                                    String pinnedCert = token.GetNextToken();
                                    // A pin matching chain[c] counts only if the leaf links to it
                                    // by signatures; a pin on the leaf itself (c = 0) needs no
                                    // link check.
                                    if (pinnedCert.equalsIgnoreCase(fingerprint) && chainLeadsTo(chain, c)) {
                                        fingerPrintMatches = true;
                                        break;
                                    }
                                }
                                if (fingerPrintMatches) break;
                            }
                            if (!fingerPrintMatches) {
                                throw new CertificateException("Server certificate validation falied!\r\nCertificate fingerprint not in accepted list!");
                            }
                        } catch (Exception e) {
                            throw new CertificateException(e.getMessage());
                        }
                    }
                    if (!publicKeyFingerprints.equals("")) {
                        try {
                            boolean fingerPrintMatches= false;
                            for (int c = 0; c < chain.length; c++) {
                                X509Certificate cert = chain[c];
                                SubjectPublicKeyInfo certInfo = SubjectPublicKeyInfo.getInstance(new ASN1InputStream(cert.getPublicKey().getEncoded()).readObject());
                                // Only the key's bit string inside SubjectPublicKeyInfo is hashed,
                                // not the whole encoded structure, so pins must be computed from
                                // those raw key bytes.
                                byte[] der = certInfo.getPublicKeyData().getBytes() ;
                                MessageDigest md = MessageDigest.getInstance("SHA256");
                                byte[] digest = md.digest(der);

                                StringBuilder hexString = new StringBuilder(2 * digest.length);
                                for (int i = 0; i < digest.length; i++) {
                                    String byteHex = Integer.toHexString(digest[i]);
                                    if (byteHex.length() == 1) byteHex = "0" + byteHex;
                                    if (byteHex.length() > 2)
                                        byteHex = byteHex.substring(byteHex.length() - 2, byteHex.length());
                                    hexString.append(byteHex.toUpperCase());
                                }
                                String fingerprint = hexString.toString();
                                CMyToken token = new CMyToken(publicKeyFingerprints, "\r");
                                while (token.HasTokens()) {
                                    String pinnedPublicKey = token.GetNextToken();
                                    if (pinnedPublicKey.equalsIgnoreCase(fingerprint) && chainLeadsTo(chain, c)) {
                                        fingerPrintMatches = true;
                                        break;
                                    }
                                }
                                if(fingerPrintMatches) break;
                            }
                            if(!fingerPrintMatches) {
                                throw new CertificateException("Server certificate validation falied!\r\nPublic Key fingerprint not in accepted list!");
                            }
                        } catch (Exception e) {
                            throw new CertificateException(e.getMessage());
                        }
                    }
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            KeyManager[] keyManagers = null;
            // Reads the outer keyStorePath: the same PKCS12 store and password supply the client
            // key, which is offered only when a file was given.
            if (!keyStorePath.equals("")) {
                KeyManagerFactory keyFactory = KeyManagerFactory.getInstance("X509");
                keyFactory.init(truststore, keyStorePassword.toCharArray());
                keyManagers = keyFactory.getKeyManagers();
            }
            // Only the custom trust manager is installed; passing null lets the provider choose
            // its default SecureRandom.
            sslContext.init(keyManagers, new TrustManager[] { tm }, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return enableSupportedProtocols(sslContext.getSocketFactory().createSocket(socket, host, port,
                    autoClose));
        }

        @Override
        public Socket createSocket() throws IOException {
            return enableSupportedProtocols(sslContext.getSocketFactory().createSocket());
        }

        /**
         * Checks that chain[0] is signed by chain[1], chain[1] by chain[2], and so on up to
         * chain[index - 1] by chain[index]; index 2 does two verifications. Any failure returns
         * false, and index 0 returns true with no check.
         */
        private boolean chainLeadsTo(X509Certificate[] chain, int index) {
            for (int i = 0; i < index; i++) {
                try {
                    chain[i].verify(chain[i + 1].getPublicKey());
                } catch (Exception e) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Null and non-TLS sockets pass through unchanged; a TLS socket gets exactly the context's
         * default protocols and cipher suites enabled.
         */
        private Socket enableSupportedProtocols(Socket socket) {
            if (socket == null || !(socket instanceof SSLSocket)) {
                return socket;
            }

            SSLSocket sslSocket = (SSLSocket)socket;
            sslSocket.setEnabledProtocols(sslContext.getDefaultSSLParameters().getProtocols());
            sslSocket.setEnabledCipherSuites(sslContext.getDefaultSSLParameters().getCipherSuites());
            return socket;
        }
    }
}
