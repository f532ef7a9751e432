/*
 * Validates a small JSON status snapshot and renders it as a fixed-order line of key=value pairs,
 * or derives a remaining lifetime from it. format parses with org.json, checks the keys against
 * KEYS with NativePolicy.keys, and checks each number against a range and each word against an
 * allowed list. Any mismatch throws IllegalArgumentException. lifetime calls format only as a
 * validator before reading two fields itself.
 */
package fun.belsabex.vpn.platform;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

public final class NativePathSnapshot {
    private static final String[] KEYS = {
            "schemaVersion", "state", "activePaths", "readyPaths", "retainedPaths", "failedPaths",
            "connectingPaths", "lastRxAgeMs", "lastTxAgeMs", "rxPackets", "txPackets",
            "signedRemainingSec", "receiptRemainingSec", "reconnectAvailable",
            "providerStage", "providerReason", "lastRelaySocketTransport"};

    private NativePathSnapshot() { }

    public static String format(String json) throws Exception {
        // The 2048 limit is measured in UTF-8 bytes, and a null input fails with the same error.
        if (json == null || json.getBytes(StandardCharsets.UTF_8).length > 2048) {
            throw new IllegalArgumentException("snapshot.invalid");
        }
        JSONObject source = new JSONObject(json);
        NativePolicy.keys(source, KEYS);
        if (number(source, "schemaVersion", 1, 1) != 1
                || !Boolean.FALSE.equals(source.get("reconnectAvailable"))) {
            throw new IllegalArgumentException("snapshot.invalid");
        }
        String state = word(source, "state", "idle", "cold", "paid", "stopping");
        String providerStage = word(source, "providerStage", "unknown", "provider-auth",
                "provider-preview", "provider-token", "provider-login", "provider-join");
        String providerReason = word(source, "providerReason", "unknown", "timeout",
                "cancelled", "transport", "denied", "protocol", "pin", "cleanup");
        String relaySocketTransport = word(source, "lastRelaySocketTransport", "unknown", "udp", "tcp");
        // Fields are checked in append order, so the first out-of-range one raises the error. Path
        // counts allow 0 to 288, ages -1 to 86,400,000 and the remaining-seconds fields -1 to
        // 86,400.
        return "state=" + state + "; active-paths=" + number(source, "activePaths", 0, 288)
                + "; ready-paths=" + number(source, "readyPaths", 0, 288)
                + "; retained-paths=" + number(source, "retainedPaths", 0, 288)
                + "; failed-paths=" + number(source, "failedPaths", 0, 288)
                + "; connecting-paths=" + number(source, "connectingPaths", 0, 288)
                + "; last-rx-age-ms=" + number(source, "lastRxAgeMs", -1, 86_400_000)
                + "; last-tx-age-ms=" + number(source, "lastTxAgeMs", -1, 86_400_000)
                + "; rx-packets=" + number(source, "rxPackets", 0, Integer.MAX_VALUE)
                + "; tx-packets=" + number(source, "txPackets", 0, Integer.MAX_VALUE)
                + "; signed-remaining-sec=" + number(source, "signedRemainingSec", -1, 86_400)
                + "; receipt-remaining-sec=" + number(source, "receiptRemainingSec", -1, 86_400)
                + "; reconnect-available=false; provider-stage=" + providerStage
                + "; provider-reason=" + providerReason
                + "; last-relay-socket-transport=" + relaySocketTransport
                + "; relay-socket-not-readiness-proof=true"
                + "; carrier-datagrams-not-traffic-proof=true";
    }

    /**
     * Returns -1 if format rejects the input or state is not paid. Otherwise a negative field
     * yields to the other one. For example, signed -1 with receipt 120 gives 120, signed 300 with
     * receipt 120 gives 120, and both -1 gives -1.
     */
    public static long lifetime(String json) {
        try {
            format(json);
            // Parsed a second time because format returns only the rendered text, not the object.
            JSONObject source = new JSONObject(json);
            if (!"paid".equals(source.get("state"))) return -1;
            long signed = source.getLong("signedRemainingSec");
            long receipt = source.getLong("receiptRemainingSec");
            if (signed < 0) return receipt;
            if (receipt < 0) return signed;
            return Math.min(signed, receipt);
        } catch (Exception ignored) {
            return -1;
        }
    }

    private static long number(JSONObject source, String name, long minimum, long maximum)
            throws Exception {
        Object value = source.get(name);
        // Only Integer or Long pass, so a value org.json read as a decimal, such as 5.5, is
        // rejected rather than truncated.
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IllegalArgumentException("snapshot.invalid");
        }
        long result = ((Number) value).longValue();
        if (result < minimum || result > maximum) throw new IllegalArgumentException("snapshot.invalid");
        return result;
    }

    private static String word(JSONObject source, String name, String... accepted) throws Exception {
        Object value = source.get(name);
        // List.contains compares with equals, so matching is case-sensitive and "Paid" fails.
        if (!(value instanceof String) || !Arrays.asList(accepted).contains(value)) {
            throw new IllegalArgumentException("snapshot.invalid");
        }
        return (String) value;
    }
}
