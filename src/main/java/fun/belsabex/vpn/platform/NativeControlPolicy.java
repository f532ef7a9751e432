/*
 * Orders the control hosts for a request and decides whether a failed attempt may move on to the
 * next host. run tries the hosts in order, records one diagnostic line per attempt, returns the
 * first success, and rethrows once the last host fails or an error is not retryable. retryable
 * classifies errors, and category turns an error into the short result label that run records.
 */
package fun.belsabex.vpn.platform;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.CharacterCodingException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/** Control ingress ordering and retry classification for control requests. */
public final class NativeControlPolicy {
    public static final String DOMESTIC = "ingress.vpn.example";

    private NativeControlPolicy() {}
    public interface Attempt<T> { T run(String host, int attempt) throws Exception; }
    public interface Diagnostic { void record(String value); }

    /**
     * Only 502 and 504 are accepted, and the message prefix shows whether a subscription request
     * or a gateway call failed.
     */
    static final class GatewayFailure extends IOException {
        final int status;

        GatewayFailure(int status, boolean subscription) {
            super((subscription ? "subscription.http-" : "native.gateway-") + status);
            if (status != 502 && status != 504) {
                throw new IllegalArgumentException("gateway-status");
            }
            this.status = status;
        }
    }

    /**
     * True for the two control hosts and for SupportReport.HOST.
     */
    public static boolean trustedHost(String host) {
        return "control.vpn.example".equals(host) || DOMESTIC.equals(host)
                || SupportReport.HOST.equals(host);
    }

    /**
     * A gateway retry needs status 502 or 504 and either no Retry-After value or "0".
     */
    static boolean gatewayRetryAllowed(int status, String retryAfter) {
        return (status == 502 || status == 504)
                && (retryAfter == null || "0".equals(retryAfter));
    }

    public static boolean retryable(Exception error) {
        // Interruption ends retrying, but SocketTimeoutException, a subclass of
        // InterruptedIOException, stays retryable.
        if (Thread.currentThread().isInterrupted()
                || (error instanceof InterruptedIOException && !(error instanceof SocketTimeoutException))) {
            return false;
        }
        Throwable cursor = error;
        // Walks up to 12 levels of causes; a certificate, unverified-peer or character-decoding
        // error at any level makes the error final.
        for (int depth = 0; depth < 12 && cursor != null; depth++, cursor = cursor.getCause()) {
            if (cursor instanceof CertificateException
                    || cursor instanceof SSLPeerUnverifiedException
                    || cursor instanceof CharacterCodingException) return false;
        }
        if (error instanceof NativePolicy.Failure) {
            // A policy failure is retryable only when coded unavailable with an IOException as its
            // direct cause.
            if (!"unavailable".equals(((NativePolicy.Failure) error).code)) return false;
            return error.getCause() instanceof IOException;
        }
        return error instanceof IOException || "vpn.offline".equals(error.getMessage())
                || "subscription.timeout".equals(error.getMessage());
    }

    public static <T> T run(String method, Attempt<T> operation,
                            Diagnostic diagnostic) throws Exception {
        return run(method, false, operation, diagnostic);
    }

    static <T> T run(String method, boolean observation, Attempt<T> operation,
                     Diagnostic diagnostic) throws Exception {
        // probe tries the origin host first, then the domestic host for observations or the origin
        // host again otherwise; every other method tries the domestic host first, then the origin
        // host.
        String[] order = "probe".equals(method)
                ? new String[]{"control.vpn.example",
                        observation ? DOMESTIC : "control.vpn.example"}
                : new String[]{DOMESTIC, "control.vpn.example"};
        for (int index = 0; index < order.length; index++) {
            long started = System.nanoTime();
            boolean origin = "control.vpn.example".equals(order[index]);
            String ingress = origin ? "origin" : "domestic";
            try {
                T value = operation.run(order[index], index + 1);
                diagnostic.record("attempt=" + (index + 1) + "; ingress=" + ingress
                        + "; result=ok; elapsed-ms=" + elapsed(started));
                return value;
            } catch (Exception error) {
                diagnostic.record("attempt=" + (index + 1) + "; ingress=" + ingress
                        + "; result=" + category(error)
                        + "; elapsed-ms=" + elapsed(started));
                // Rethrows the original error, not a wrapped one, so callers see the exact
                // failure.
                if (index == order.length - 1 || !retryable(error)) throw error;
            }
        }
        throw NativePolicy.error("unavailable");
    }

    private static long elapsed(long started) {
        // Clamped at zero so the recorded elapsed time is never negative.
        return Math.max(0, (System.nanoTime() - started) / 1_000_000);
    }

    static String category(Exception error) {
        // A policy failure with a cause is labelled by that cause: an unavailable failure wrapping
        // a SocketTimeoutException records "timeout".
        Throwable cause = error instanceof NativePolicy.Failure && error.getCause() != null
                ? error.getCause() : error;
        if (!retryable(error)) return "non-retryable";
        if (cause instanceof GatewayFailure) {
            return "http-" + ((GatewayFailure) cause).status;
        }
        if (cause instanceof SocketTimeoutException) return "timeout";
        if (cause instanceof UnknownHostException) return "dns";
        if (cause instanceof SSLException) return "tls-transport";
        if (cause instanceof EOFException) return "closed";
        if (cause instanceof SocketException) return "socket";
        return "transport";
    }
}
