/*
 * Works on a copy made by a JSON round trip, so the input is never changed, turning on parallel
 * queries in its dns block and giving each HTTP or HTTPS server a timeoutMs of 4500.
 */
package fun.belsabex.vpn.platform;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Returns a copy of a config with parallel DNS queries enabled and a timeout
 * set on every HTTP(S) DNS server.
 */
public final class NativeCarrierDns {
    public static final int ROUTED_TIMEOUT_MS = 4500;

    private NativeCarrierDns() {}

    public static JSONObject paced(JSONObject authorized) throws Exception {
        JSONObject config = new JSONObject(authorized.toString());
        JSONObject dns = config.optJSONObject("dns");
        // Without a dns block the copy is returned as it is; a dns block without servers still
        // gets the parallel flag.
        if (dns == null) return config;
        dns.put("enableParallelQuery", true);
        JSONArray servers = dns.optJSONArray("servers");
        if (servers == null) return config;
        for (int index = 0; index < servers.length(); index++) {
            Object value = servers.get(index);
            // A string entry is replaced by an object holding its address; any other non-object
            // entry is treated as an empty address and skipped.
            JSONObject server = value instanceof JSONObject ? (JSONObject) value : null;
            String address = server == null ? (value instanceof String ? (String) value : "")
                    : server.optString("address");
            // Entries that are not HTTP or HTTPS URLs are left unchanged.
            if (!address.startsWith("https://") && !address.startsWith("http://")) continue;
            JSONObject paced = server != null ? server : new JSONObject().put("address", address);
            paced.put("timeoutMs", ROUTED_TIMEOUT_MS);
            servers.put(index, paced);
        }
        return config;
    }
}
