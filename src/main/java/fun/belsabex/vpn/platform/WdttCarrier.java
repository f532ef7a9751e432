/*
 * Checks carrier descriptors that arrive as JSON and turns an accepted one into request and
 * routing-configuration JSON. A descriptor is either a time-limited carrier, read by parse, or a
 * subscription bootstrap, read by subscription. The instance keeps the checked fields. startup
 * builds the handshake object, and wireguard checks a WireGuard text config against the stored
 * server key and emits the outbound tagged TAG. bootstrap and chain then splice that outbound into
 * a new or existing config through control. control adds a password-protected local SOCKS inbound
 * whose traffic may only reach two fixed-address outbounds dialed through TAG.
 */
package fun.belsabex.vpn.platform;

import java.util.Base64;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WdttCarrier {
    /**
     * Tag given to the outbound built by wireguard. The two fixed control outbounds, and every
     * vless outbound touched by chain, set it as their dialerProxy.
     */
    public static final String TAG = "belsabex-wdtt-carrier";
    /**
     * Tag of the loopback SOCKS inbound added by control; the routing rules that confine control
     * traffic match on it.
     */
    public static final String CONTROL = "belsabex-wdtt-control";
    public static final String DOMESTIC = "belsabex-wdtt-control-domestic";
    public static final String ORIGIN = "belsabex-wdtt-control-origin";
    public static final String DENY = "belsabex-wdtt-control-deny";

    public final String room;
    public final String password;
    public final String peer;
    public final String serverPublicKey;
    /**
     * Zero for carriers built by subscription; parse stores the checked expiry here.
     */
    public final long expiresAt;
    public final int channels;
    /**
     * True exactly when a non-empty certificate pin was supplied, and only subscription supplies
     * one. startup relies on it to decide whether to add the subscription fields.
     */
    public final boolean subscriptionScoped;
    public final String serverCertificateSHA256;

    private WdttCarrier(String room, String password, String peer, String serverPublicKey, long expiresAt, int channels) {
        // An empty pin makes the carrier non-subscription-scoped.
        this(room, password, peer, serverPublicKey, expiresAt, channels, "");
    }
    private WdttCarrier(String room, String password, String peer, String serverPublicKey, long expiresAt, int channels, String serverCertificateSHA256) {
        this.room = room; this.password = password; this.peer = peer; this.serverPublicKey = serverPublicKey; this.expiresAt = expiresAt; this.channels = channels;
        this.serverCertificateSHA256 = serverCertificateSHA256;
        subscriptionScoped = !serverCertificateSHA256.isEmpty();
    }

    /**
     * The "password" field of a subscription carrier holds the bootstrap key. The channel checks
     * leave only 9 or 18. The pin must be 64 lowercase hex characters and not all zeros.
     */
    public static WdttCarrier subscription(JSONObject value) throws Exception {
        NativePolicy.keys(value, "format", "schemaVersion", "room", "peer", "bootstrapKey", "serverCertificateSHA256", "serverPublicKey", "channels", "credentialMode");
        if (!"belsabex-bypass-bootstrap".equals(value.get("format")) ||
            NativePolicy.integer(value.get("schemaVersion")) != 1 || !"registered-subscription".equals(value.get("credentialMode"))) throw NativePolicy.error("format");
        String room = NativePolicy.string(value.get("room")), peer = NativePolicy.string(value.get("peer")), bootstrap = NativePolicy.string(value.get("bootstrapKey")),
            key = NativePolicy.string(value.get("serverPublicKey")), tlsPin = NativePolicy.string(value.get("serverCertificateSHA256"));
        // channels stays a long until the range check, so the later cast to int cannot truncate.
        long channels = NativePolicy.integer(value.get("channels")); key(key); invitation(room);
        // Example: channels 27 passes the multiple-of-9 test but fails the upper bound of 18, so
        // it is rejected.
        if (!peer.equals("203.0.113.5:56080") || !bootstrap.matches("[a-f0-9]{64}") || !tlsPin.matches("[a-f0-9]{64}") || tlsPin.matches("0{64}") ||
            channels < 9 || channels > 18 || channels % 9 != 0) throw NativePolicy.error("format");
        return new WdttCarrier(room, bootstrap, peer, key, 0, (int) channels, tlsPin);
    }

    /**
     * installationId must be 32 lowercase hex characters. vk_hashes is the text after the room
     * URL's last '/', which invitation guarantees is the join identifier.
     */
    public JSONObject startup(String subscriptionToken, String installationId) throws Exception {
        if (installationId == null || !installationId.matches("[a-f0-9]{32}")) throw NativePolicy.error("format");
        JSONObject startup = new JSONObject().put("vk_hashes", room.substring(room.lastIndexOf('/') + 1)).put("connection_password", password);
        if (subscriptionScoped) {
            // Any failure while normalising the token is rethrown as a plain "format" error, so
            // callers never see the underlying cause.
            try { subscriptionToken = NativePolicy.subscriptionToken(subscriptionToken); }
            catch (Exception error) { throw NativePolicy.error("format"); }
            startup.put("subscription_token", subscriptionToken).put("installation_id", installationId).put("server_certificate_sha256", serverCertificateSHA256);
        }
        return startup;
    }

    /**
     * Requires https, the fixed host, no explicit port, user info, query or fragment. The path
     * must be "/call/join/" followed by 24 to 128 characters from [A-Za-z0-9_-].
     */
    private static void invitation(String value) throws Exception {
        URI uri;
        try { uri = new URI(value); } catch (Exception error) { throw NativePolicy.error("format"); }
        if (!"https".equals(uri.getScheme()) || !"vk.ru".equals(uri.getHost()) || uri.getPort() != -1 ||
            uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null || uri.getRawPath() == null ||
            !uri.getRawPath().matches("/call/join/[A-Za-z0-9_-]{24,128}")) throw NativePolicy.error("format");
    }

    /**
     * The expiry must fall after now and at most 86400 later. With now=1000, values 1001 to 87400
     * pass. Channels may be 9, 18, 27 or 36.
     */
    public static WdttCarrier parse(JSONObject value, long now) throws Exception {
        NativePolicy.keys(value, "format", "schemaVersion", "room", "password", "peer", "serverPublicKey", "expiresAt", "channels");
        if (!"belsabex-wdtt-carrier".equals(value.get("format")) || NativePolicy.integer(value.get("schemaVersion")) != 1) throw NativePolicy.error("format");
        String room = NativePolicy.string(value.get("room")), password = NativePolicy.string(value.get("password")),
            peer = NativePolicy.string(value.get("peer")), key = NativePolicy.string(value.get("serverPublicKey"));
        key(key); long expires = NativePolicy.integer(value.get("expiresAt")), channels = NativePolicy.integer(value.get("channels"));
        // Expiry is checked after the key but before the room, password and peer, so a stale
        // carrier reports "expired" even when those fields are also bad.
        if (expires <= now || expires > now + 86400) throw NativePolicy.error("expired");
        invitation(room);
        if (!password.matches("[a-f0-9]{64}") || !peer.equals("203.0.113.5:56070") || channels < 9 || channels > 36 || channels % 9 != 0)
            throw NativePolicy.error("format");
        return new WdttCarrier(room, password, peer, key, expires, (int) channels);
    }

    // Accepts only a canonical base64 32-byte key that is not all zeros.
    private static void key(String value) throws Exception {
        // 43 base64 characters plus one '=' always decode to exactly 32 bytes. The regex also
        // rejects null and line-wrapped input.
        if (value == null || !value.matches("[A-Za-z0-9+/]{43}=")) throw NativePolicy.error("format");
        try {
            byte[] bytes = Base64.getDecoder().decode(value); int accumulator = 0;
            // OR-ing every byte leaves zero only when all 32 bytes are zero.
            for (byte item : bytes) accumulator |= item;
            // Re-encoding and comparing rejects a final character whose unused low bits are
            // non-zero. Such a string decodes fine but is not canonical.
            if (bytes.length != 32 || accumulator == 0 || !Base64.getEncoder().encodeToString(bytes).equals(value)) throw NativePolicy.error("format");
        } catch (IllegalArgumentException error) { throw NativePolicy.error("format"); }
    }

    public JSONObject wireguard(String config, int serverPort) throws Exception {
        // serverPort must be above 1024, and the config is capped at 8192 characters before any
        // parsing.
        if (config == null || config.length() > 8192 || serverPort <= 1024 || serverPort > 65535) throw NativePolicy.error("format");
        // Keys are stored as section header + option name, e.g. "[Peer]PublicKey".
        Map<String, String> values = new HashMap<>(); String section = "";
        for (String raw : config.split("\n", -1)) { String line = raw.trim();
            // Apart from this one marker line, any other comment line fails. A line without '='
            // fails the split check, and one with '=' adds an unexpected key.
            if (line.isEmpty() || line.equals("# WDTT_TRANSPORTS=uplink2")) continue;
            // Headers go into the same map with the value "seen", so a repeated header is caught
            // as a duplicate and the exact key-set check also demands both sections.
            if (line.equals("[Interface]") || line.equals("[Peer]")) { section = line; if (values.put(line, "seen") != null) throw NativePolicy.error("format"); continue; }
            // split < 1 rejects lines without '=' or with an empty name. An option before any
            // header, or a repeated option, is also rejected.
            int split = line.indexOf('='); if (split < 1 || section.isEmpty() || values.put(section + line.substring(0, split).trim(), line.substring(split + 1).trim()) != null) throw NativePolicy.error("format");
        }
        Set<String> expected = new HashSet<>(Arrays.asList("[Interface]", "[Peer]", "[Interface]PrivateKey", "[Interface]Address", "[Interface]DNS", "[Interface]MTU", "[Peer]PublicKey", "[Peer]AllowedIPs", "[Peer]Endpoint", "[Peer]PersistentKeepalive"));
        // Exact set equality means any missing or extra option rejects the whole config.
        if (!values.keySet().equals(expected)) throw NativePolicy.error("format");
        String privateKey = values.get("[Interface]PrivateKey"); key(privateKey); key(values.get("[Peer]PublicKey"));
        String address = values.get("[Interface]Address"), dns = values.get("[Interface]DNS");
        if (!address.matches("10\\.66\\.66\\.(?:[2-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-4])/32") || !serverPublicKey.equals(values.get("[Peer]PublicKey")) ||
            !"1280".equals(values.get("[Interface]MTU")) || !"0.0.0.0/0".equals(values.get("[Peer]AllowedIPs")) || !("127.0.0.1:" + serverPort).equals(values.get("[Peer]Endpoint")) ||
            !values.get("[Peer]PersistentKeepalive").matches("(?:[1-9]|[12][0-9]|30)") ||
            !dns.matches("(?:77\\.88\\.8\\.[18]|1\\.1\\.1\\.1)(?:, *(?:77\\.88\\.8\\.[18]|1\\.1\\.1\\.1))*"))
            throw NativePolicy.error("format");
        // Only the private key and address come from the config text. The MTU, allowedIPs and
        // keepAlive are emitted as fixed values, and DNS is not copied.
        return new JSONObject().put("tag", TAG).put("protocol", "wireguard").put("settings", new JSONObject()
            .put("secretKey", privateKey).put("address", new JSONArray().put(address)).put("mtu", 1280).put("noKernelTun", true)
            .put("peers", new JSONArray().put(new JSONObject().put("publicKey", serverPublicKey).put("endpoint", "127.0.0.1:" + serverPort)
                .put("allowedIPs", new JSONArray().put("0.0.0.0/0")).put("keepAlive", 15))));
    }

    /**
     * Works on a copy made by re-parsing config's text, so the caller's object is not modified.
     * Requires "outbounds", "inbounds" and "routing.rules" to exist, or JSONException escapes. The
     * password must be 32 to 255 characters from [A-Za-z0-9_-].
     */
    private static JSONObject control(JSONObject config, JSONObject proxy, NativeRuntime.Endpoint local) throws Exception {
        if (local == null || local.port <= 1024 || local.port > 65535 || !local.password.matches("[A-Za-z0-9_-]{32,255}")) throw NativePolicy.error("format");
        JSONObject copy = new JSONObject(config.toString()); JSONArray outbounds = copy.getJSONArray("outbounds"), inbounds = copy.getJSONArray("inbounds");
        // Rejects any existing outbound that already uses one of the four reserved tags, so the
        // appended ones are the only holders.
        for (int i = 0; i < outbounds.length(); i++) if (Arrays.asList(TAG, DENY, DOMESTIC, ORIGIN).contains(outbounds.getJSONObject(i).optString("tag"))) throw NativePolicy.error("format");
        // Rejects an existing inbound with the control tag or on the local port, which would clash
        // with the SOCKS listener.
        for (int i = 0; i < inbounds.length(); i++) if (CONTROL.equals(inbounds.getJSONObject(i).optString("tag")) || local.port == inbounds.getJSONObject(i).optInt("port")) throw NativePolicy.error("format");
        outbounds.put(new JSONObject(proxy.toString())); outbounds.put(new JSONObject().put("tag", DENY).put("protocol", "blackhole").put("settings", new JSONObject()));
        outbounds.put(fixedControl(DOMESTIC, "203.0.113.5")); outbounds.put(fixedControl(ORIGIN, "203.0.113.101"));
        inbounds.put(new JSONObject().put("tag", CONTROL).put("listen", "127.0.0.1").put("port", local.port).put("protocol", "socks")
            .put("settings", new JSONObject().put("auth", "password").put("accounts", new JSONArray().put(new JSONObject().put("user", "native").put("pass", local.password))).put("udp", false)));
        // Creates "dns" and "dns.hosts" when absent so the two pinned names always resolve to the
        // fixed addresses.
        JSONObject dns = copy.optJSONObject("dns"); if (dns == null) { dns = new JSONObject(); copy.put("dns", dns); }
        JSONObject hosts = dns.optJSONObject("hosts"); if (hosts == null) { hosts = new JSONObject(); dns.put("hosts", hosts); }
        hosts.put("origin.vpn-provider.example", "203.0.113.101").put("media-origin.vpn-provider.example", "203.0.113.5");
        // Control traffic may only reach the two pinned hosts; everything else from it is dropped.
        JSONArray rules = new JSONArray().put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put(CONTROL))
            .put("domain", new JSONArray().put("full:media-origin.vpn-provider.example")).put("network", "tcp").put("port", "443").put("outboundTag", DOMESTIC))
            .put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put(CONTROL))
                .put("domain", new JSONArray().put("full:origin.vpn-provider.example")).put("network", "tcp").put("port", "443").put("outboundTag", ORIGIN))
            .put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put(CONTROL)).put("outboundTag", DENY));
        // The three control rules come first and the config's own rules follow, so control traffic
        // is matched before any existing rule.
        JSONArray existingRules = copy.getJSONObject("routing").getJSONArray("rules");
        for (int i = 0; i < existingRules.length(); i++) rules.put(existingRules.get(i));
        copy.getJSONObject("routing").put("rules", rules);
        return copy;
    }
    /**
     * Builds a freedom outbound that sends every connection to address port 443 and dials it
     * through the TAG outbound.
     */
    private static JSONObject fixedControl(String tag, String address) throws Exception {
        return new JSONObject().put("tag", tag).put("protocol", "freedom")
            .put("settings", new JSONObject().put("redirect", address + ":443"))
            .put("streamSettings", new JSONObject().put("sockopt", new JSONObject().put("dialerProxy", TAG)));
    }
    /**
     * Starts from a config with no inbounds, outbounds or rules and logging off, so control
     * supplies everything.
     */
    public static JSONObject bootstrap(JSONObject proxy, NativeRuntime.Endpoint local) throws Exception {
        return control(new JSONObject().put("inbounds", new JSONArray()).put("outbounds", new JSONArray()).put("log", new JSONObject().put("loglevel", "none").put("access", "none"))
            .put("routing", new JSONObject().put("rules", new JSONArray())), proxy, local);
    }
    /**
     * Every vless outbound gets dialerProxy set to TAG. One that already has proxySettings or a
     * dialerProxy is rejected, and a config with no vless outbound is rejected. Each vless
     * outbound must have streamSettings, or getJSONObject throws.
     */
    public static JSONObject chain(JSONObject config, JSONObject proxy, NativeRuntime.Endpoint local) throws Exception {
        JSONObject copy = new JSONObject(config.toString()); JSONArray outbounds = copy.getJSONArray("outbounds"); int routed = 0;
        for (int i = 0; i < outbounds.length(); i++) { JSONObject outbound = outbounds.getJSONObject(i);
            if (!"vless".equals(outbound.optString("protocol"))) continue;
            if (outbound.has("proxySettings")) throw NativePolicy.error("format");
            JSONObject stream = outbound.getJSONObject("streamSettings"), sockopt = stream.optJSONObject("sockopt");
            if (sockopt == null) { sockopt = new JSONObject(); stream.put("sockopt", sockopt); }
            if (sockopt.has("dialerProxy")) throw NativePolicy.error("format");
            sockopt.put("dialerProxy", TAG); routed++;
        }
        if (routed == 0) throw NativePolicy.error("format");
        JSONObject dns = copy.optJSONObject("dns");
        if (dns != null) {
            // Parallel DNS queries are turned off whenever a dns block exists.
            dns.put("enableParallelQuery", false);
            JSONArray servers = dns.optJSONArray("servers");
            if (servers != null) for (int i = 0; i < servers.length(); i++) { Object server = servers.get(i);
                String address = server instanceof JSONObject ? ((JSONObject) server).optString("address") : server instanceof String ? (String) server : "";
                // HTTP(S) DNS servers get a 10000 timeoutMs. A plain string entry is replaced in
                // place by an object holding its address.
                if (address.startsWith("https://") || address.startsWith("http://")) { JSONObject encrypted = server instanceof JSONObject ? (JSONObject) server : new JSONObject().put("address", address); encrypted.put("timeoutMs", 10000); servers.put(i, encrypted); }
            }
        }
        return control(copy, proxy, local);
    }
}
