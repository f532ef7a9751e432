/*
 * Turns one JSON flow event into a short semicolon-separated summary line, choosing the format
 * from its "side" field. The three handled kinds are pacing, ingress queue and delivery. Anything
 * unknown, over 4096 characters, malformed or internally inconsistent yields "" instead of an
 * error.
 */
package fun.belsabex.vpn.platform;

import java.util.Arrays;

import org.json.JSONObject;

public final class WdttFlowSample {
    public static String describe(String event) {
        if (event == null || event.length() > 4096) return "";
        try {
            // Every exception below, including a missing or mistyped field or a failed count, ends
            // in the catch and returns "".
            JSONObject value = new JSONObject(event); String kind = value.optString("side");
            if (kind.equals("uplink_pacing")) {
                double rate = value.getDouble("mbps"); long expected = count(value, "expected"), received = count(value, "received");
                // The rate must be finite and in (0, 512]. The limit is printed in kbit, so 1.5
                // becomes 1500 and 0.0004 becomes 0.
                if (!Double.isFinite(rate) || rate <= 0 || rate > 512 || received > expected) return "";
                return "pacing; limit-kbit=" + Math.round(rate * 1000) + "; expected=" + expected + "; received=" + received;
            }
            if (kind.equals("client_uplink_ingress")) {
                long depth = count(value, "depth"), capacity = count(value, "capacity");
                // Capacity must be exactly 512 and depth cannot exceed it. The other counters are
                // only checked to be non-negative integers.
                if (capacity != 512 || depth > capacity) return "";
                return "queue; depth=" + depth + "; dropped=" + count(value, "dropped") + "; expired=" + count(value, "expired") +
                    "; accepted=" + count(value, "accepted") + "; dispatched=" + count(value, "dispatched");
            }
            if (kind.equals("uplink_delivery")) {
                String state = value.optString("event");
                if (!Arrays.asList("loss", "no_progress", "fallback", "recovered", "replace").contains(state)) return "";
                long sent = count(value, "sent"), expected = count(value, "expected"), received = count(value, "received");
                // Counters must satisfy received ≤ expected ≤ sent. For example, sent=10,
                // expected=8, received=9 is rejected.
                if (received > expected || expected > sent) return "";
                return "delivery; event=" + state + "; sent=" + sent + "; expected=" + expected + "; received=" + received;
            }
            return "";
        } catch (Exception error) {
            return "";
        }
    }
    // Reads a non-negative integral metric; floating-point values are rejected.
    private static long count(JSONObject value, String name) throws Exception {
        // A missing key makes get throw JSONException, which describe also turns into "".
        Object item = value.get(name); if (!(item instanceof Integer) && !(item instanceof Long)) throw new IllegalArgumentException("metric-integer");
        long result = ((Number) item).longValue(); if (result < 0) throw new IllegalArgumentException("metric-negative"); return result;
    }
    private WdttFlowSample() {}
}
