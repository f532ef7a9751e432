/*
 * Holds the request for a tcp-first transport policy, allows it only on a cellular network, and
 * checks the reply.
 */
package fun.belsabex.vpn.platform;

import org.json.JSONObject;

public final class NativeTransportPolicy {
    public static final String REQUEST = "{\"op\":\"configureTransport\",\"policy\":\"tcp-first\"}";
    private NativeTransportPolicy() {}
    public static boolean tcpFirst(boolean available, String networkType) {
        return available && "CELLULAR".equals(networkType);
    }
    public static void accepted(String response) throws Exception {
        // Replies longer than 256 characters throw before any parsing.
        if (response == null || response.length() > 256)
            throw new IllegalArgumentException("transport-policy.rejected");
        JSONObject root = new JSONObject(response);
        NativePolicy.keys(root, "schemaVersion", "configured", "policy");
        Object version = root.get("schemaVersion");
        // schemaVersion must parse as the Integer 1, so 1.0 is rejected. configured must be the
        // boolean true, not a string.
        if (!(version instanceof Integer) || (Integer) version != 1 ||
                !Boolean.TRUE.equals(root.get("configured")) ||
                !"tcp-first".equals(root.get("policy")))
            throw new IllegalArgumentException("transport-policy.rejected");
    }
}
