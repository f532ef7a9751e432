/*
 * Turns timestamped log lines into a compact record of the newest connection attempt, plus a
 * frozen copy of the last failed one. observe splits each line into its stamp, an event name and
 * key=value fields, and keeps only lines with a positive request id. Values are written back only
 * through allow-lists, digit checks or country patterns, so unexpected text becomes unknown or is
 * dropped. version is incremented on each stored change, and snapshot prints the retained lines.
 */
package fun.belsabex.vpn.core;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DiagnosticContext {
    /**
     * Group 1 is the bracketed timestamp with zone offset, reused verbatim as the prefix of each
     * stored line; group 2 is the event body.
     */
    private static final Pattern STAMP = Pattern.compile(
            "^(\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} [+-]\\d{4}\\]) (.*)$");
    /**
     * A semicolon plus any spaces separates fields, so "a; b=1;c=2" splits into "a", "b=1" and
     * "c=2".
     */
    private static final Pattern FIELDS = Pattern.compile("; *");

    int version;
    private Attempt latest;
    /**
     * Independent copy taken at stop-failure, so it survives after a newer request replaces
     * latest.
     */
    private Attempt failed;

    /** Keeps sanitized context lines of the latest and the last failed connection attempt. */
    void observe(String line) {
        Matcher matcher = STAMP.matcher(line);
        if (!matcher.matches()) return;
        String[] fields = FIELDS.split(matcher.group(2));
        String event = fields[0];
        Map<String, String> values = new HashMap<>();
        boolean network = false;
        for (String field : fields) {
            // The network marker is a bare field rather than the event name, so it can appear on
            // any event.
            if ("network.snapshot".equals(field)) network = true;
            int equals = field.indexOf('=');
            // Fields with no '=' or with an empty key are skipped.
            if (equals <= 0) continue;
            // Lines with duplicate keys are ignored.
            if (values.put(field.substring(0, equals), field.substring(equals + 1)) != null) {
                return;
            }
        }
        long request = number(values.get("request"));
        if (request <= 0) return;
        boolean start = "connection.start".equals(event);
        boolean context = "connection.context".equals(event);
        boolean stopFailure = "connection.stop-failure".equals(event);
        // Only a start, context or stop-failure line can open a newer attempt; a lower request id
        // never replaces the current one.
        if (latest == null || request > latest.request) {
            if (!start && !context && !stopFailure) return;
            latest = new Attempt(request);
            version++;
        }
        // Lines for older requests are ignored, and once an attempt has ended only a stop-failure
        // is still recorded.
        if (request != latest.request || (latest.ended && !stopFailure)) return;

        String prefix = matcher.group(1) + " ";
        // Numeric sequence and monotonic-time values are carried onto whichever line gets stored.
        String carried = count(values, "diag-seq");
        carried += count(values, "diag-mono-ms");
        if (start) {
            // Only the first start line of an attempt is kept; repeats leave version unchanged,
            // and the context branch works the same way.
            if (latest.start.isEmpty()) {
                latest.start = prefix + "connection.start; request=" + request + carried;
                version++;
            }
            return;
        }
        if (context) {
            if (latest.context.isEmpty()) {
                latest.context = prefix + "connection.context; request=" + request
                        + field(values, "selection", "auto", "manual")
                        + country(values, "country", true)
                        + bool(values, "bypass-requested")
                        + bool(values, "bypass-effective")
                        + field(values, "backend", "native", "ordinary")
                        + field(values, "uplink", "wifi", "cellular", "unknown")
                        + count(values, "network-revision")
                        + count(values, "site-rules")
                        + carried;
                version++;
            }
            return;
        }
        // This check runs before the route and stop branches, so any line that carries the marker
        // is stored as a network line.
        if (network) {
            String current = prefix + "request=" + request
                    + field(values, "reason", "connect-start", "handoff",
                    "probe-rejected", "probe-deadline") + "; network.snapshot"
                    + count(values, "sdk")
                    + field(values, "captured", "wifi", "cellular", "ethernet",
                    "vpn", "other", "none")
                    + field(values, "default", "wifi", "cellular", "ethernet",
                    "vpn", "other", "none");
            String[] flags = {"captured-is-default", "captured-present", "internet",
                    "validated", "captive", "metered", "uid-blocked", "always-on",
                    "lockdown", "background-restricted", "battery-exempt"};
            for (String flag : flags) current += bool(values, flag);
            current += count(values, "vpn-networks")
                    + count(values, "dns-server-count")
                    + field(values, "data-saver", "disabled", "whitelisted", "enabled")
                    + carried;
            // The first snapshot is kept apart, and later ones overwrite network only.
            if (latest.initialNetwork.isEmpty()) latest.initialNetwork = current;
            latest.network = current;
            version++;
            return;
        }
        if ("connection.route".equals(event)) {
            latest.route = prefix + "connection.route; request=" + request
                    + country(values, "country", false)
                    + field(values, "role", "ordinary", "bypass")
                    + carried;
            version++;
            return;
        }
        if (stopFailure) {
            // A repeated stop-failure for a request that is already in failed is ignored.
            if (failed == null || failed.request != request) {
                String code = values.get("code");
                // A code must start with a known prefix and a dot, followed by 1 to 60 lowercase
                // letters, digits or hyphens; "vpn.tun-closed" passes, while "VPN.x" or "other.x"
                // become unknown.
                if (code == null || !code.matches(
                        "(?:subscription|configuration|storage|vpn|native)\\."
                                + "[a-z0-9-]{1,60}")) {
                    code = "unknown";
                }
                latest.end = prefix + "connection.stop-failure; request=" + request
                        + "; code=" + code + carried;
                latest.ended = true;
                failed = latest.copy();
                version++;
            }
            return;
        }
        // Ends the attempt without copying it to failed; a later stop-failure for the same request
        // can still replace end.
        if ("connection.stop-requested".equals(event)) {
            latest.end = prefix + "connection.stop-requested; request=" + request
                    + field(values, "reason", "failure", "service", "user",
                    "wifi-handoff", "physical-handoff", "private-renewal", "revoke",
                    "destroy")
                    + field(values, "phase", "idle", "connecting", "connected",
                    "stopping", "failed")
                    + carried;
            latest.ended = true;
            version++;
        }
    }

    String snapshot() {
        StringBuilder result = new StringBuilder();
        append(result, latest, "latest-attempt");
        // The failed attempt is printed as a separate block only when it is not also the latest
        // one.
        if (failed != null && (latest == null || failed.request != latest.request)) {
            append(result, failed, "last-failed-attempt");
        }
        return result.toString();
    }

    private static void append(StringBuilder result, Attempt attempt, String scope) {
        if (attempt == null) return;
        result.append("diagnostics.context; scope=").append(scope)
                .append("; request=").append(attempt.request)
                .append("; retained-outside-event-tail=true\n");
        // The latest network line is printed only when it differs from the first.
        String networkDelta = attempt.initialNetwork.equals(attempt.network)
                ? ""
                : attempt.network;
        String[] lines = {attempt.start, attempt.context, attempt.initialNetwork,
                networkDelta, attempt.route, attempt.end};
        for (String line : lines) {
            // Empty parts are skipped, so an attempt with only a start line prints the header plus
            // that line.
            if (!line.isEmpty()) result.append(line).append('\n');
        }
    }

    private static long number(String value) {
        // Up to 19 digits are accepted; a 19-digit value above the long range throws and is mapped
        // to -1 like any other invalid input.
        if (value == null || !value.matches("[0-9]{1,19}")) return -1;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static String count(Map<String, String> values, String key) {
        long value = number(values.get(key));
        // A negative result means missing or invalid, and the key is then left out entirely.
        return value >= 0 ? "; " + key + "=" + value : "";
    }

    private static String bool(Map<String, String> values, String key) {
        return field(values, key, "true", "false");
    }

    private static String field(Map<String, String> values, String key, String... allowed) {
        // An absent key is left out, while a present value that is not allowed is written as
        // unknown.
        if (!values.containsKey(key)) return "";
        String value = values.get(key);
        for (String item : allowed) {
            if (item.equals(value)) return "; " + key + "=" + item;
        }
        return "; " + key + "=unknown";
    }

    private static String country(
            Map<String, String> values, String key, boolean allowAuto) {
        String value = values.get(key);
        if (value == null) return "";
        // Accepts exactly two uppercase letters, plus auto when allowAuto is set; any other value
        // prints unknown.
        return "; " + key + "="
                + ((value.matches("[A-Z]{2}") || (allowAuto && "auto".equals(value)))
                ? value : "unknown");
    }

    private static final class Attempt {
        final long request;
        String start = "";
        String context = "";
        String initialNetwork = "";
        String network = "";
        String route = "";
        String end = "";
        boolean ended;

        Attempt(long request) {
            this.request = request;
        }

        /**
         * Strings are immutable, so copying the references gives an independent snapshot.
         */
        Attempt copy() {
            Attempt snapshot = new Attempt(request);
            snapshot.start = start;
            snapshot.context = context;
            snapshot.initialNetwork = initialNetwork;
            snapshot.network = network;
            snapshot.route = route;
            snapshot.end = end;
            snapshot.ended = ended;
            return snapshot;
        }
    }
}
