package fun.belsabex.vpn.platform;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolves the operator control host and opens a TCP socket to its answers, recording each stage
 * through NativeControlPolicy.Diagnostic. DNS lookup, socket creation and cancellation are
 * supplied by the caller as Resolver, Factory and Check. Check.run is called between steps so a
 * cancellation stops work before the next lookup or connect. resolveOperator feeds its answers to
 * connectOperator. Each method has one fallback: resolveOperator returns a single fixed reserve
 * address when the lookup reports an unknown host. connectOperator tries a fixed reserve address
 * once when the origin host cannot be reached.
 */
public final class NativeDialer {

    public interface Resolver {
        InetAddress[] resolve(String operatorHost) throws IOException;
    }

    public interface Factory {
        Socket create() throws IOException;
    }

    public interface Check {
        void run() throws Exception;
    }

    private NativeDialer() {
    }

    public static InetAddress[] resolveOperator(
            String operatorHost,
            Resolver resolver,
            Check check,
            NativeControlPolicy.Diagnostic diagnostic) throws Exception {
        // The host is rejected before Check runs or any lookup starts.
        if (!NativeControlPolicy.trustedHost(operatorHost)) {
            throw NativePolicy.error("format");
        }
        check.run();
        long started = System.nanoTime();
        // The ingress label only tags diagnostic lines, marking whether the origin host or another
        // trusted host was asked.
        String ingress = "control.operator.example".equals(operatorHost)
                ? "origin" : "domestic";
        diagnostic.record("native.control-dns; ingress=" + ingress
                + "; result=started");
        try {
            InetAddress[] resolved = resolver.resolve(operatorHost);
            check.run();
            diagnostic.record("native.control-dns; ingress=" + ingress
                    + "; result=ok; " + NativeDialEvidence.addresses(resolved)
                    + "; elapsed-ms=" + elapsed(started));
            return resolved;
        } catch (UnknownHostException error) {
            // Check runs and the interrupt flag is tested before falling back, so a cancelled
            // lookup surfaces as a cancellation rather than as the reserve answer.
            check.run();
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("cancelled");
            }
            diagnostic.record("native.control-dns; ingress=" + ingress
                    + "; result=failed; error=dns; elapsed-ms="
                    + elapsed(started));
            InetAddress[] reserved = {InetAddress.getByAddress(
                    new byte[]{})};
            diagnostic.record("native.control-dns-reserve;"
                    + " operator-ru; tls-authority-preserved");
            return reserved;
        } catch (IOException error) {
            diagnostic.record("native.control-dns; ingress=" + ingress
                    + "; result=failed; "
                    + NativeDialEvidence.failure(error)
                    + "; elapsed-ms=" + elapsed(started));
            throw error;
        }
    }

    /**
     * Connects with a diagnostic that discards every record, under the ingress label "unscoped".
     */
    public static Socket connect(
            InetAddress[] answers,
            int port,
            Factory factory,
            Check check) throws Exception {
        return connect(
                answers, port, factory, check,
                diagnostic -> {
                },
                "unscoped");
    }

    private static Socket connect(
            InetAddress[] answers,
            int port,
            Factory factory,
            Check check,
            NativeControlPolicy.Diagnostic diagnostic,
            String ingress) throws Exception {
        // Null or empty answers fail with "unavailable" before any socket is made.
        if (answers == null || answers.length == 0) {
            throw NativePolicy.error("unavailable");
        }
        List<InetAddress> preferred = new ArrayList<>();
        List<InetAddress> secondary = new ArrayList<>();
        Set<InetAddress> seen = new HashSet<>();
        // The family of the first answer decides which family is preferred. If that first answer
        // is null, instanceof is false and IPv4 is preferred. Nulls and repeated addresses are
        // dropped through the seen set.
        boolean primaryIpv6 = answers[0] instanceof Inet6Address;
        for (InetAddress answer : answers) {
            if (answer == null || !seen.add(answer)) {
                continue;
            }
            boolean ipv6 = answer instanceof Inet6Address;
            (ipv6 == primaryIpv6 ? preferred : secondary).add(answer);
        }

        // Interleave both address families, at most four candidates.
        List<InetAddress> candidates = new ArrayList<>();
        // With preferred A1, A2, A3 and secondary B1 the order is A1, B1, A2, A3. With three of
        // each it stops at A1, B1, A2, B2.
        for (int index = 0; candidates.size() < 4
                && (index < preferred.size() || index < secondary.size());
                index++) {
            if (index < preferred.size()) {
                candidates.add(preferred.get(index));
            }
            if (index < secondary.size() && candidates.size() < 4) {
                candidates.add(secondary.get(index));
            }
        }
        IOException lastError = null;
        int attempt = 0;
        for (InetAddress answer : candidates) {
            check.run();
            attempt++;
            long started = System.nanoTime();
            String family = answer instanceof Inet6Address ? "ipv6" : "ipv4";
            String prefix = "native.control-connect; ingress=" + ingress
                    + "; candidate=" + attempt
                    + "; candidates=" + candidates.size()
                    + "; family=" + family;
            Socket socket;
            try {
                // A socket-creation failure is not a per-address problem, so it aborts the whole
                // dial instead of moving on to the next candidate.
                socket = factory.create();
            } catch (IOException error) {
                diagnostic.record(prefix + "; stage=socket-create"
                        + "; result=failed; "
                        + NativeDialEvidence.failure(error));
                throw error;
            }
            // Only a socket that reached the return keeps connected set. In every other case,
            // including when a Check after the connect throws, the finally block closes it.
            boolean connected = false;
            try {
                check.run();
                diagnostic.record(prefix + "; stage=tcp; result=started;"
                        + " timeout-ms=1500");
                // The connect is limited to 1500 ms per candidate. After success, reads on the
                // returned socket time out after 6000 ms.
                socket.connect(new InetSocketAddress(answer, port), 1500);
                check.run();
                socket.setSoTimeout(6000);
                connected = true;
                diagnostic.record(prefix + "; stage=tcp; result=ok;"
                        + " elapsed-ms=" + elapsed(started));
                return socket;
            } catch (IOException error) {
                lastError = error;
                diagnostic.record(prefix + "; stage=tcp; result=failed; "
                        + NativeDialEvidence.failure(error)
                        + "; elapsed-ms=" + elapsed(started));
            } finally {
                if (!connected) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                        // The failed candidate will not be used further.
                    }
                }
            }
        }
        // Once all candidates fail, the last connect error is rethrown. If there were no
        // candidates, because every answer was null, the failure is "unavailable".
        check.run();
        if (lastError != null) {
            throw lastError;
        }
        throw NativePolicy.error("unavailable");
    }

    /**
     * Only trusted hosts on port 443 are accepted.
     */
    public static Socket connectOperator(
            String operatorHost,
            InetAddress[] answers,
            int port,
            Factory factory,
            Check check,
            NativeControlPolicy.Diagnostic diagnostic) throws Exception {
        if (!NativeControlPolicy.trustedHost(operatorHost) || port != 443) {
            throw NativePolicy.error("format");
        }
        String ingress = "control.operator.example".equals(operatorHost)
                ? "origin" : "domestic";
        try {
            return connect(answers, port, factory, check, diagnostic, ingress);
        } catch (IOException error) {
            // The fallback applies only to the origin host, only when the thread is not
            // interrupted, and only for timeout, refused-connect or no-route errors. Any other
            // failure propagates as is.
            if (!"control.operator.example".equals(operatorHost)
                    || Thread.currentThread().isInterrupted()
                    || (!(error instanceof SocketTimeoutException)
                    && !(error instanceof ConnectException)
                    && !(error instanceof NoRouteToHostException))) {
                throw error;
            }
            InetAddress reserved =
                    InetAddress.getByAddress(new byte[]{});
            // If the reserve address is already among the answers, it was a candidate of the
            // failed dial, so the original error is rethrown instead of dialing it again.
            if (answers != null
                    && Arrays.asList(answers).contains(reserved)) {
                throw error;
            }
            check.run();
            diagnostic.record("native.control-tcp-reserve;"
                    + " operator-origin; tls-authority-preserved");
            // This second dial calls the private connect directly, so a failure here propagates
            // with no further fallback.
            return connect(
                    new InetAddress[]{reserved}, 443, factory, check,
                    diagnostic, "origin-reserve");
        }
    }

    /**
     * Converts nanoseconds to whole milliseconds and clamps the result at zero.
     */
    private static long elapsed(long started) {
        return Math.max(0L, (System.nanoTime() - started) / 1_000_000L);
    }
}
