package fun.belsabex.vpn.platform;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CDN transport: VLESS over TLS and XHTTP to a host name, so that a CDN in front of the server
 * routes it by SNI and Host. Allowlist (mobile) profiles use it, and the native coordinator takes
 * such a profile as its bootstrap relay. The older CDN forms over WebSocket, HTTPUpgrade and gRPC
 * are retired: nothing builds them any more.
 */
public final class CdnTransportPolicy {
    private static final List<String> RETIRED = Arrays.asList("ws", "httpupgrade", "grpc");
    private static final String NAME =
            "(?=.{1,253}$)(?:[A-Za-z0-9](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?\\.)+[A-Za-z](?:[A-Za-z0-9-]{0,61}[A-Za-z0-9])?";

    private CdnTransportPolicy() {
    }

    /**
     * A VLESS outbound over TLS on XHTTP with one server, which has a host name either as its
     * address or as its TLS server name.
     */
    public static boolean accepts(JSONObject outbound) {
        JSONObject stream = tls(outbound);
        return stream != null && "xhttp".equals(stream.optString("network"))
                && !serverName(outbound, stream).isEmpty();
    }

    /** True when any outbound uses a retired CDN form, which RuntimeConfig.build would refuse. */
    public static boolean retired(JSONObject config) {
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds != null) for (int index = 0; index < outbounds.length(); index++) {
            JSONObject stream = tls(outbounds.optJSONObject(index));
            if (stream != null && RETIRED.contains(stream.optString("network"))) return true;
        }
        return false;
    }

    /** For configuration text, as Profiles.bootstrap gives it; null or unreadable text is unusable. */
    public static boolean retired(String config) {
        if (config == null) return true;
        try {
            return retired(new JSONObject(config));
        } catch (JSONException error) {
            return true;
        }
    }

    /**
     * A subscription item without "config" is itself the configuration. TLS outbounds that still
     * use SplitHTTP, XHTTP's former name, are renamed in a copy, so the item itself is unchanged.
     */
    public static JSONObject subscriptionConfig(JSONObject item) throws JSONException {
        JSONObject config = null;
        JSONArray outbounds = item.optJSONArray("outbounds");
        if (outbounds != null) for (int index = 0; index < outbounds.length(); index++) {
            JSONObject stream = tls(outbounds.optJSONObject(index));
            if (stream == null || !"splithttp".equals(stream.optString("network"))) continue;
            if (config == null) {
                config = new JSONObject(item.toString());
                outbounds = config.getJSONArray("outbounds");
                stream = tls(outbounds.getJSONObject(index));
            }
            stream.put("network", "xhttp");
            Object settings = stream.remove("splithttpSettings");
            if (settings != null && !stream.has("xhttpSettings")) stream.put("xhttpSettings", settings);
        }
        return config == null ? item : config;
    }

    /**
     * Writes the TLS server name and the XHTTP Host of every CDN outbound into its settings, so
     * that they stay when a carrier later points the address at a local relay or an IP.
     */
    public static void pin(JSONObject config) throws JSONException {
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null) return;
        for (int index = 0; index < outbounds.length(); index++) {
            JSONObject outbound = outbounds.optJSONObject(index);
            if (!accepts(outbound)) continue;
            JSONObject stream = outbound.getJSONObject("streamSettings");
            String name = serverName(outbound, stream);
            settings(stream, "tlsSettings").put("serverName", name);
            JSONObject xhttp = settings(stream, "xhttpSettings");
            if (xhttp.optString("host").isEmpty()) xhttp.put("host", name);
        }
    }

    private static JSONObject tls(JSONObject outbound) {
        if (outbound == null || !"vless".equals(outbound.optString("protocol"))) return null;
        JSONObject stream = outbound.optJSONObject("streamSettings");
        return stream != null && "tls".equals(stream.optString("security")) ? stream : null;
    }

    /**
     * The configured server name, else the server's address when that is a host name, else the
     * XHTTP Host; "" when none is a host name.
     */
    private static String serverName(JSONObject outbound, JSONObject stream) {
        JSONObject tls = stream.optJSONObject("tlsSettings");
        JSONObject xhttp = stream.optJSONObject("xhttpSettings");
        JSONObject settings = outbound.optJSONObject("settings");
        JSONArray servers = settings == null ? null : settings.optJSONArray("vnext");
        String address = servers != null && servers.length() == 1
                && servers.optJSONObject(0) != null
                ? servers.optJSONObject(0).optString("address") : "";
        for (String name : new String[] {
                tls == null ? "" : tls.optString("serverName"),
                address,
                xhttp == null ? "" : xhttp.optString("host")
        }) {
            if (name.matches(NAME)) return name;
        }
        return "";
    }

    private static JSONObject settings(JSONObject stream, String key) throws JSONException {
        JSONObject settings = stream.optJSONObject(key);
        if (settings == null) {
            settings = new JSONObject();
            stream.put(key, settings);
        }
        return settings;
    }
}
