/*
 * Turns connection events and errors into short diagnostic strings whose fields come from fixed
 * word lists or numbers. Error chains are walked up to five causes deep and mapped to a reason
 * word, or parsed from messages of the form prefix/stage/reason. The context and route builders
 * clamp negative numbers to zero and replace unrecognized values with "unknown" or "other". The
 * nested Physical class keeps per-host DNS and socket counters that CapturedPhysicalHost updates
 * and reads through snapshot().
 */
package fun.belsabex.vpn;

import fun.belsabex.vpn.platform.NativePolicy;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

final class ConnectionEvidence {
    private ConnectionEvidence() {
    }

    /**
     * Accepts exactly two Unicode regional indicator code points and maps each to a letter:
     * 0x1F1E9 and 0x1F1EA give 'A' + 3 and 'A' + 4, so "DE"; the plain letters "DE" are out of
     * range and give "unknown".
     */
    static String country(String value) {
        if (value == null || value.codePointCount(0, value.length()) != 2) return "unknown";
        int first = value.codePointAt(0);
        // The offset of the second code point depends on whether the first took one or two chars.
        int second = value.codePointAt(Character.charCount(first));
        if (first < 0x1F1E6 || first > 0x1F1FF || second < 0x1F1E6 || second > 0x1F1FF) {
            return "unknown";
        }
        return "" + (char) ('A' + first - 0x1F1E6)
            + (char) ('A' + second - 0x1F1E6);
    }

    /**
     * A matched stage and reason pair; the private constructor means only the message parser below
     * creates one.
     */
    static final class NativeFailure {
        final String stage;
        final String reason;

        private NativeFailure(String stage, String reason) {
            this.stage = stage;
            this.reason = reason;
        }
    }

    /**
     * Walks at most five causes, which also ends a cycle in the cause chain. The first definite
     * match wins, while "socket" and "io" are only provisional and may be replaced deeper in the
     * chain; for example a RuntimeException wrapping a ConnectException gives "connect".
     */
    static String reason(Throwable error) {
        String reason = "unknown";
        for (int i = 0; error != null && i < 5; i++, error = error.getCause()) {
            if (error instanceof NativePolicy.Failure &&
                "cancelled".equals(((NativePolicy.Failure) error).code)) {
                return "cancelled";
            } else if (error instanceof CancellationException
                || error instanceof InterruptedException) {
                return "cancelled";
            } else if (error instanceof TimeoutException
                || error instanceof SocketTimeoutException) {
                return "timeout";
            } else if (error instanceof UnknownHostException) {
                return "dns";
            } else if (error instanceof SSLException) {
                return "tls";
            } else if (error instanceof ConnectException) {
                return "connect";
            } else if (error instanceof NoRouteToHostException) {
                return "no-route";
            } else if (error instanceof SecurityException) {
                return "permission";
            } else if (error instanceof RejectedExecutionException) {
                return "worker-busy";
            } else if (error instanceof EOFException) {
                return "eof";
            } else if (error instanceof SocketException) {
                reason = "socket";
            } else if (error instanceof IOException && reason.equals("unknown")) {
                reason = "io";
            }
        }
        return reason;
    }

    /**
     * Parses messages such as "protected-control/v1/dtls/timeout" into stage "dtls" and reason
     * "timeout"; returns null when no cause matches.
     */
    static NativeFailure controlFailure(Throwable error) {
        return nativeFailure(error, "protected-control/v1/", new String[] {
            "provider-auth", "provider-preview", "provider-token", "provider-login",
            "provider-join", "relay-allocation", "dtls", "control-reply"
        });
    }

    static NativeFailure startFailure(Throwable error) {
        return nativeFailure(error, "protected-start/v1/", new String[] {
            "bootstrap-validation", "admission", "relay-allocation", "dtls",
            "config-reply", "keepalive", "paid-start"
        });
    }

    /**
     * Messages longer than 40 characters or naming a stage outside the six listed are skipped, and
     * the walk moves on to the next cause.
     */
    static String stopStage(Throwable error) {
        for (int i = 0; error != null && i < 5; i++, error = error.getCause()) {
            String message = error.getMessage();
            if (message == null ||
                !message.startsWith("protected-stop/v1/") ||
                message.length() > 40) continue;
            String stage = message.substring("protected-stop/v1/".length());
            switch (stage) {
                case "stop-start":
                case "stop-provider":
                case "stop-control":
                case "stop-cold-provider":
                case "stop-owner":
                case "stop-physical":
                    return stage;
            }
        }
        return "unknown";
    }

    private static NativeFailure nativeFailure(Throwable error,
                                               String prefix,
                                               String[] stages) {
        for (int i = 0; error != null && i < 5; i++, error = error.getCause()) {
            String message = error.getMessage();
            if (message == null || message.length() > 80 || !message.startsWith(prefix)) continue;
            // The -1 limit keeps empty trailing parts, so "dtls/" splits into two parts with an
            // empty reason, which then matches no reason word.
            String[] parts = message.substring(prefix.length()).split("/", -1);
            if (parts.length != 2) continue;
            String stage = null;
            for (String candidate : stages) {
                if (candidate.equals(parts[0])) stage = candidate;
            }
            String reason = null;
            String[] reasons = new String[] {
                "timeout", "cancelled", "transport", "denied",
                "protocol", "pin", "cleanup", "unknown"
            };
            for (String candidate : reasons) {
                if (candidate.equals(parts[1])) reason = candidate;
            }
            // Both parts must be known words; otherwise the walk continues with the next cause.
            if (stage != null && reason != null) return new NativeFailure(stage, reason);
        }
        return null;
    }

    /**
     * Cancellation is kept as it is; any other reason becomes "deadline" when the caller says its
     * time ran out, for example a ConnectException with timeout true.
     */
    static String directReason(Throwable error, boolean timeout) {
        String reason = reason(error);
        return !"cancelled".equals(reason) && timeout ? "deadline" : reason;
    }

    /**
     * Maps the three known operation names to hyphenated labels and any other value, null
     * included, to "other".
     */
    static String operation(String value) {
        return "bootstrap".equals(value) ? "bootstrap" :
            "importChallenge".equals(value) ? "import-challenge" :
                "importCommit".equals(value) ? "import-commit" : "other";
    }

    /**
     * Builds the base context line; negative counters print as 0, and a network type other than
     * "WIFI" or "CELLULAR" prints as "unknown".
     */
    static String context(long request,
                          boolean automatic,
                          String selectedCountry,
                          boolean bypassRequested,
                          boolean bypassEffective,
                          boolean nativeBackend,
                          String networkType,
                          long networkRevision,
                          int siteRules) {
        // Manual selections must be given as a pair of regional indicator code points to show a
        // country code.
        String country = automatic ? "auto" : country(selectedCountry);
        String uplink = "WIFI".equals(networkType) ? "wifi" :
            "CELLULAR".equals(networkType) ? "cellular" : "unknown";
        return "connection.context; request=" + Math.max(0L, request) +
            "; selection=" + (automatic ? "auto" : "manual") +
            "; country=" + country +
            "; bypass-requested=" + bypassRequested +
            "; bypass-effective=" + bypassEffective +
            "; backend=" + (nativeBackend ? "native" : "ordinary") +
            "; uplink=" + uplink +
            "; network-revision=" + Math.max(0L, networkRevision) +
            "; site-rules=" + Math.max(0, siteRules);
    }

    /**
     * Extends the base line with the apps mode, limited to the three listed values, and a
     * selected-app count of at least zero.
     */
    static String context(long request,
                          boolean automatic,
                          String selectedCountry,
                          boolean bypassRequested,
                          boolean bypassEffective,
                          boolean nativeBackend,
                          String networkType,
                          long networkRevision,
                          int siteRules,
                          String appsMode,
                          int selectedApps) {
        String mode = "all".equals(appsMode) || "bypass".equals(appsMode) ||
            "only_selected".equals(appsMode) ? appsMode : "unknown";
        return context(request, automatic, selectedCountry, bypassRequested, bypassEffective,
            nativeBackend, networkType, networkRevision, siteRules) +
            "; apps-mode=" + mode +
            "; apps-selected=" + Math.max(0, selectedApps);
    }

    /**
     * Extends the previous overload with an engine field chosen by the boolean.
     */
    static String context(long request,
                          boolean automatic,
                          String selectedCountry,
                          boolean bypassRequested,
                          boolean bypassEffective,
                          boolean nativeBackend,
                          String networkType,
                          long networkRevision,
                          int siteRules,
                          String appsMode,
                          int selectedApps,
                          boolean rustCore) {
        return context(request, automatic, selectedCountry, bypassRequested, bypassEffective,
            nativeBackend, networkType, networkRevision, siteRules, appsMode, selectedApps) +
            "; engine=" + (rustCore ? "rust" : "go");
    }

    /**
     * Unlike context(), the country here must already be two upper-case ASCII letters.
     */
    static String route(long request,
                        String selectedCountry,
                        boolean bypassRole) {
        String country = selectedCountry == null || !selectedCountry.matches("[A-Z]{2}") ?
            "unknown" : selectedCountry;
        return "connection.route; request=" + Math.max(0L, request) +
            "; country=" + country +
            "; role=" + (bypassRole ? "bypass" : "ordinary");
    }

    /**
     * Counters that only ever go up, plus the most recent DNS outcome. Each field is read on its
     * own, so a snapshot taken during a lookup may mix values from before and after it.
     */
    static final class Physical {
        private final AtomicInteger resolves = new AtomicInteger();
        private final AtomicInteger answers4 = new AtomicInteger();
        private final AtomicInteger answers6 = new AtomicInteger();
        private final AtomicInteger dnsFailures = new AtomicInteger();
        private final AtomicInteger dnsTimeouts = new AtomicInteger();
        private final AtomicInteger socketOK = new AtomicInteger();
        private final AtomicInteger socketDenied = new AtomicInteger();
        private volatile String lastDNS = "none";
        private volatile String dnsSource = "none";
        private volatile String dnsOrigin = "none";
        private volatile long dnsElapsed;

        /**
         * The source is limited to the five known words, and elapsed time is clamped to 0 through
         * 60000 ms.
         */
        void dnsPath(String host, String source, long elapsedMillis) {
            dnsOrigin = PhysicalApiDns.label(host);
            dnsSource = "system".equals(source) || "cache".equals(source) ||
                "fallback-tcp".equals(source) || "fallback-udp".equals(source) ||
                "failed".equals(source) ? source : "unknown";
            dnsElapsed = Math.max(0L, Math.min(60_000L, elapsedMillis));
        }

        void resolveStarted() {
            resolves.incrementAndGet();
        }

        void answers(InetAddress[] addresses) {
            if (addresses == null) return;
            for (InetAddress address : addresses) {
                if (address instanceof Inet6Address) {
                    answers6.incrementAndGet();
                } else if (address instanceof Inet4Address) {
                    answers4.incrementAndGet();
                }
            }
        }

        /**
         * An empty answer counts as a DNS failure as well as setting the last state.
         */
        void resolved(boolean empty) {
            lastDNS = empty ? "empty" : "ok";
            if (empty) dnsFailures.incrementAndGet();
        }

        /**
         * Timeouts add to both the failure and the timeout counters.
         */
        void failed(Throwable error) {
            String reason = reason(error);
            lastDNS = reason;
            dnsFailures.incrementAndGet();
            if ("timeout".equals(reason)) dnsTimeouts.incrementAndGet();
        }

        /**
         * Used when a lookup is refused before running, for bad input, cancellation or a guard
         * that is no longer current.
         */
        void stale() {
            lastDNS = "stale";
            dnsFailures.incrementAndGet();
        }

        void socket(boolean protectedSocket) {
            (protectedSocket ? socketOK : socketDenied).incrementAndGet();
        }

        String snapshot() {
            return "resolve-calls=" + resolves.get() +
                "; dns-last=" + lastDNS +
                "; dns-failures=" + dnsFailures.get() +
                "; dns-timeouts=" + dnsTimeouts.get() +
                "; answers-v4=" + answers4.get() +
                "; answers-v6=" + answers6.get() +
                "; physical-sockets-protected=" + socketOK.get() +
                "; physical-sockets-denied=" + socketDenied.get() +
                "; dns-origin=" + dnsOrigin +
                "; dns-source=" + dnsSource +
                "; dns-elapsed-ms=" + dnsElapsed;
        }
    }
}
