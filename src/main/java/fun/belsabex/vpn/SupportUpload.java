/*
 * Sends one JSON support report as a raw HTTP/1.1 POST over TLS on a chosen network, retrying once
 * on a fallback network when the first failure allows it. check() runs between steps and throws
 * support.cancelled once the instance is cancelled, the thread is interrupted or the shared
 * deadline has passed. Each raw socket is registered through own(), so cancel() from another
 * thread can close it and abort blocking I/O. send always ends by cancelling, so an instance
 * serves one send.
 */
package fun.belsabex.vpn;

import android.net.Network;

import fun.belsabex.vpn.platform.LegacyTls;
import fun.belsabex.vpn.platform.NativeDialer;
import fun.belsabex.vpn.platform.SupportReport;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

/** One support report POST within a fixed deadline. */
final class SupportUpload {
    /**
     * 25 seconds from construction, shared by both attempts.
     */
    private final long deadline = System.nanoTime() + 25_000_000_000L;
    private volatile boolean cancelled;
    private volatile boolean viaTunnel;
    private Socket socket;

    /** Whether the report was sent through the fallback network. */
    boolean viaTunnel() {
        return viaTunnel;
    }

    static boolean retryThroughTunnel(String classifiedError, boolean hasFallback,
                                      boolean cancelled) {
        // Retries only on a distinct fallback network and not for rate limiting, an oversized body
        // or cancellation; support.offline from a null bound network does retry.
        return hasFallback && !cancelled && !"support.rate-limited".equals(classifiedError)
                && !"support.size".equals(classifiedError)
                && !"support.cancelled".equals(classifiedError);
    }

    void check() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted() ||
                System.nanoTime() > deadline) throw new IOException("support.cancelled");
    }

    /**
     * If the upload is already cancelled or past its deadline, the new socket is closed before the
     * exception goes out, so it is not left open without an owner.
     */
    synchronized Socket own(Socket value) throws IOException {
        try {
            check();
        } catch (IOException failed) {
            value.close();
            throw failed;
        }
        socket = value;
        return value;
    }

    synchronized void cancel() {
        cancelled = true;
        if (socket != null) try { socket.close(); } catch (IOException ignored) {}
    }

    String send(Network bound, Network fallback, byte[] json) throws Exception {
        // The body must be between 1 byte and 512 KiB (524288 bytes).
        if (json.length < 1 || json.length > 512 * 1024)
            throw new IOException("support.size");
        try {
            if (bound == null) throw new IOException("support.offline");
            return attempt(bound, json);
        } catch (Exception firstFailure) {
            if (!retryThroughTunnel(firstFailure.getMessage(),
                    fallback != null && !fallback.equals(bound), cancelled)) {
                throw firstFailure;
            }
            // Closes the first attempt's socket before dialing again, so cancel only reaches the
            // new one.
            release();
            check();
            String receipt = attempt(fallback, json);
            viaTunnel = true;
            return receipt;
        } finally {
            // Runs on success and on failure, closing any socket still registered and setting
            // cancelled, so any later check on this instance throws.
            cancel();
        }
    }

    private synchronized void release() {
        if (socket != null) try { socket.close(); } catch (IOException ignored) {}
        socket = null;
    }

    private String attempt(Network selected, byte[] json) throws Exception {
        SSLSocket secure = null;
        try {
            check();
            // Resolves the host by DNS on the selected network with a 1500 ms limit and dials port
            // 443 with that network's socket factory; own registers each socket it creates.
            Socket raw = NativeDialer.connect(NativeDialer.resolveOperator(SupportReport.HOST,
                    name -> NetworkDns.resolve(selected, name, 1500),
                    this::check, server -> {}), 443,
                    () -> own(selected.getSocketFactory().createSocket()), this::check);
            // Each blocking read may wait at most 6 seconds.
            raw.setSoTimeout(6000);
            check();
            secure = (SSLSocket) LegacyTls.socketFactory().createSocket(raw,
                    SupportReport.HOST, 443, true);
            secure.setSoTimeout(6000);
            LegacyTls.prepareNativeSocket(secure, SupportReport.HOST);
            secure.startHandshake();
            check();
            // Checks the host name against the TLS session with the platform's default verifier; a
            // mismatch fails as support.tls.
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(SupportReport.HOST,
                    secure.getSession())) throw new SSLException("support.tls");
            // Asks for no compression and a closed connection after the reply; Content-Length is
            // the byte length of json.
            String request = "POST " + SupportReport.PATH + " HTTP/1.1\r\nHost: " +
                    SupportReport.HOST + "\r\n" +
                    "Content-Type: application/json\r\nAccept: application/json\r\n" +
                    "Accept-Encoding: identity\r\nConnection: close\r\nContent-Length: " +
                    json.length + "\r\n\r\n";
            OutputStream output = secure.getOutputStream();
            output.write(request.getBytes(StandardCharsets.US_ASCII));
            output.write(json);
            output.flush();
            check();
            String receipt = SupportReport.readReceipt(new BufferedInputStream(
                    secure.getInputStream()));
            check();
            return receipt;
        } finally {
            // The TLS socket was layered with autoClose true, so closing it also closes the raw
            // socket.
            if (secure != null) try { secure.close(); } catch (IOException ignored) {}
        }
    }
}
