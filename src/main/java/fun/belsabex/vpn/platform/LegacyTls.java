/*
 * Chooses the TLS socket factory for HTTPS connections and native sockets, and hardens native
 * sockets before their handshake. Below API 26, a lazily built, cached factory trusts the system
 * store and falls back to a key store holding two bundled roots when the system rejects a chain.
 * prepareNativeSocket must run before the handshake, since it sets protocols, SNI and, where
 * available, hostname verification.
 */
package fun.belsabex.vpn.platform;

import android.os.Build;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** TLS authority selection and native socket preparation.
 *  From API 26 the platform validator is kept. Older versions trust the system store
 *  first, then the two bundled public roots. */
public final class LegacyTls {
    /**
     * Built once by factory() under the class lock; it stays null after a failed build, so the
     * next call retries.
     */
    private static SSLSocketFactory factory;

    public static void configure(HttpsURLConnection connection) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            connection.setSSLSocketFactory(factory());
        }
    }

    public static SSLSocketFactory socketFactory() throws Exception {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? factory()
                : (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    public static void prepareNativeSocket(SSLSocket socket) throws Exception {
        // Uses the built-in default server name.
        prepareNativeSocket(socket, "sub.vpnapp.example");
    }
    public static void prepareNativeSocket(SSLSocket socket, String serverName) throws Exception {
        // The name must pass NativeControlPolicy.trustedHost before anything on the socket is
        // changed.
        if (!NativeControlPolicy.trustedHost(serverName)) {
            throw new SSLException("tls.authority-unavailable");
        }
        ArrayList<String> protocols = new ArrayList<>();
        // Keeps only TLSv1.2 and TLSv1.3 among the protocols the socket supports; a socket
        // offering neither is refused instead of using older versions.
        for (String protocol : socket.getSupportedProtocols()) {
            if (protocol.equals("TLSv1.2") || protocol.equals("TLSv1.3")) protocols.add(protocol);
        }
        if (protocols.isEmpty()) throw new SSLException("tls.protocol-unavailable");
        socket.setEnabledProtocols(protocols.toArray(new String[0]));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setServerNames(Collections.singletonList(new SNIHostName(serverName)));
            // HTTPS endpoint identification makes the handshake itself check the certificate
            // against serverName.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(parameters);
        } else {
            try {
                // Before API 24 there is no SNI parameter API, so the implementation's own
                // setHostname is looked up reflectively; a socket class without it fails with
                // tls.sni-unavailable.
                socket.getClass().getMethod("setHostname", String.class).invoke(socket, serverName);
            } catch (ReflectiveOperationException error) {
                throw new SSLException("tls.sni-unavailable", error);
            }
        }
    }

    private static synchronized SSLSocketFactory factory() throws Exception {
        if (factory != null) return factory;
        // A null key store gives the system default trust anchors.
        X509TrustManager system = manager((KeyStore) null);
        KeyStore local = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) initialises an empty store to receive the bundled roots.
        local.load(null);
        addRoot(local, "isrg-root-x1.pem",
                "96bcec06264976f37460779acf28c5a7cfe8a3c0aae11a8ffcee05c0bddf08c6");
        addRoot(local, "usertrust-ecc.pem",
                "4ff460d54b9c86dabfbcfc5712e0400d2bed3fbc4d4fbdaa86e06adcd2a9ad7a");
        X509TrustManager supplement = manager(local);
        X509TrustManager trust = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type)
                    throws CertificateException { system.checkClientTrusted(chain, type); }
            // A chain is accepted if either manager accepts it. The supplement is asked only after
            // the system manager throws, and the supplement's exception is the one reported.
            @Override public void checkServerTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                try {
                    system.checkServerTrusted(chain, type);
                } catch (CertificateException error) {
                    supplement.checkServerTrusted(chain, type);
                }
            }
            @Override public X509Certificate[] getAcceptedIssuers() {
                // Reports the issuers of both managers, system ones first.
                X509Certificate[] first = system.getAcceptedIssuers();
                X509Certificate[] second = supplement.getAcceptedIssuers();
                X509Certificate[] all = Arrays.copyOf(first, first.length + second.length);
                System.arraycopy(second, 0, all, first.length, second.length);
                return all;
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers and the default random source; only trust is customised.
        context.init(null, new TrustManager[] { trust }, null);
        return factory = context.getSocketFactory();
    }

    private static void addRoot(KeyStore store, String resource, String fingerprint)
            throws Exception {
        // Relative resource names resolve against this class's package.
        try (InputStream input = LegacyTls.class.getResourceAsStream(resource)) {
            if (input == null) throw new CertificateException("tls.root-missing");
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(input);
            StringBuilder digest = new StringBuilder();
            // The lowercase hex SHA-256 of the DER encoding must equal the pinned fingerprint, so
            // a swapped resource fails with tls.root-integrity.
            for (byte value : MessageDigest.getInstance("SHA-256").digest(
                    certificate.getEncoded())) {
                digest.append(String.format(Locale.ROOT, "%02x", value));
            }
            if (!digest.toString().equals(fingerprint)) {
                throw new CertificateException("tls.root-integrity");
            }
            // An expired or not yet valid root throws here, which makes the whole factory build
            // fail.
            certificate.checkValidity();
            // Stored under its resource name as alias.
            store.setCertificateEntry(resource, certificate);
        }
    }

    private static X509TrustManager manager(KeyStore store) throws Exception {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        // Returns the first X509 manager the factory yields.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
        }
        throw new CertificateException("tls.trust-manager");
    }

    private LegacyTls() { }
}
