/*
 * Parses a carrier description object and checks it against a fixed format and expiry window. It
 * also rewrites a copied JSON proxy config so that every vless outbound dials through a local
 * socks outbound, and UDP from the tun inbound is blackholed. parse must succeed to get an
 * instance, and fresh can be called later with a newer time to reject an expired one. chain is
 * static and uses only the base config and the endpoint's port and password, not a parsed
 * instance.
 */
package fun.belsabex.vpn.platform;

import java.net.URI;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RtcCarrier {
    /**
     * Upper bound on how far past now expiresAt may lie: 86400, in the same units as the now
     * argument.
     */
    public static final long MAX_TTL_SECONDS = 24 * 60 * 60;
    public final String provider, transport, room, key, dns;
    public final long expiresAt;
    private RtcCarrier(
            String provider,
            String transport,
            String room,
            String key,
            String dns,
            long expiresAt
    ) {
        this.provider = provider;
        this.transport = transport;
        this.room = room;
        this.key = key;
        this.dns = dns;
        this.expiresAt = expiresAt;
    }

    /**
     * Returns an instance only when every check passes. Rejections throw what NativePolicy.error
     * builds, with "expired" for the time window and "format" for every other check.
     */
    public static RtcCarrier parse(JSONObject candidate, long now) throws Exception {
        NativePolicy.keys(candidate, "format", "schemaVersion", "provider", "transport", "room", "key", "dns", "expiresAt");
        if (
                !"belsabex-rtc-carrier".equals(candidate.get("format"))
                        || NativePolicy.integer(candidate.get("schemaVersion")) != 1
        ) {
            throw NativePolicy.error("format");
        }
        String provider = NativePolicy.string(candidate.get("provider"));
        String transport = NativePolicy.string(candidate.get("transport"));
        String room = NativePolicy.string(candidate.get("room"));
        String key = NativePolicy.string(candidate.get("key"));
        String dns = NativePolicy.string(candidate.get("dns"));
        long expiresAt = NativePolicy.integer(candidate.get("expiresAt"));
        // Accepts expiresAt only in (now, now + 86400]. With now = 1000, values 1001 through 87400
        // pass, while 1000 and 87401 throw.
        if (expiresAt <= now || expiresAt > now + MAX_TTL_SECONDS) {
            throw NativePolicy.error("expired");
        }
        // Only two provider/transport pairs are allowed: jitsi with datachannel and telemost with
        // vp8channel. Any other pairing is rejected below.
        boolean jitsi = provider.equals("jitsi") && transport.equals("datachannel");
        boolean telemost = provider.equals("telemost") && transport.equals("vp8channel");
        // key must be exactly 64 lowercase hex characters, and dns must equal the one fixed
        // string.
        if (!(jitsi || telemost) || !key.matches("[a-f0-9]{64}") || !dns.equals("77.88.8.8:53")) {
            throw NativePolicy.error("format");
        }
        // The URI constructor throws on a room string it cannot parse, and that exception ends
        // parse.
        URI roomUri = new URI(room);
        // The && operands bind before ?:. So the jitsi branch needs an allowed host and the path
        // pattern, and the telemost branch needs its host and a /j/ path of 14 to 64 digits.
        boolean roomMatches = jitsi
                ? Arrays.asList("meet.carrier-a.example", "meet.carrier-b.example").contains(roomUri.getHost())
                && roomUri.getRawPath().matches("/subvostcanary[a-z0-9]{24,64}")
                : "telemost.yandex.ru".equals(roomUri.getHost())
                && roomUri.getRawPath().matches("/j/[0-9]{14,64}");
        // Besides host and path, the room must be https with no explicit port, user info, query or
        // fragment, so the stored string holds only scheme, host and path.
        if (
                !"https".equals(roomUri.getScheme())
                        || !roomMatches
                        || roomUri.getPort() != -1
                        || roomUri.getRawUserInfo() != null
                        || roomUri.getRawQuery() != null
                        || roomUri.getRawFragment() != null
        ) {
            throw NativePolicy.error("format");
        }
        return new RtcCarrier(provider, transport, room, key, dns, expiresAt);
    }

    public void fresh(long now) throws Exception {
        // Unlike parse, which only requires expiresAt > now, this also rejects when now equals
        // expiresAt.
        if (now >= expiresAt) {
            throw NativePolicy.error("expired");
        }
    }

    /**
     * Works on a reparsed copy of base, so the caller's object is left unchanged. Throws "format"
     * whenever the endpoint or the config does not fit.
     */
    public static JSONObject chain(JSONObject base, NativeRuntime.Endpoint endpoint) throws Exception {
        // The port must be 1025 through 65535, and the password 32 to 255 characters of letters,
        // digits, underscore or hyphen.
        if (
                endpoint.port <= 1024
                        || endpoint.port > 65535
                        || !endpoint.password.matches("[A-Za-z0-9_-]{32,255}")
        ) {
            throw NativePolicy.error("format");
        }
        JSONObject runtime = new JSONObject(base.toString());
        JSONArray outbounds = runtime.getJSONArray("outbounds");
        JSONObject dns = runtime.optJSONObject("dns");
        // Parallel DNS querying is switched off in the chained config whenever a dns section
        // exists.
        if (dns != null) dns.put("enableParallelQuery", false);
        int transports = 0;
        for (int index = 0; index < outbounds.length(); index++) {
            JSONObject outbound = outbounds.getJSONObject(index);
            // The two tags this method adds must not already exist, so the added outbounds and the
            // dialerProxy target stay unambiguous.
            if (
                    outbound.optString("tag").equals("belsabex-rtc-carrier")
                            || outbound.optString("tag").equals("belsabex-rtc-udp-deny")
            ) {
                throw NativePolicy.error("format");
            }
            if (!"vless".equals(outbound.optString("protocol"))) continue;
            // An outbound that already has proxySettings or a dialerProxy is rejected instead of
            // being chained a second time.
            if (outbound.has("proxySettings")) throw NativePolicy.error("format");
            JSONObject stream = outbound.getJSONObject("streamSettings");
            JSONObject options = stream.optJSONObject("sockopt");
            if (options == null) {
                options = new JSONObject();
                stream.put("sockopt", options);
            }
            if (options.has("dialerProxy")) throw NativePolicy.error("format");
            // Points each vless outbound's dialer at the socks outbound added below, so its
            // connections pass through the local endpoint.
            options.put("dialerProxy", "belsabex-rtc-carrier");
            transports++;
        }
        // A config with no vless outbound has nothing to carry and is rejected.
        if (transports == 0) throw NativePolicy.error("format");
        // The socks server is the loopback address with user "native" and the endpoint's port and
        // password.
        outbounds.put(new JSONObject()
                .put("tag", "belsabex-rtc-carrier")
                .put("protocol", "socks")
                .put("settings", new JSONObject().put("servers", new JSONArray().put(new JSONObject()
                        .put("address", "127.0.0.1")
                        .put("port", endpoint.port)
                        .put("users", new JSONArray().put(new JSONObject()
                                .put("user", "native")
                                .put("pass", endpoint.password)))))));
        outbounds.put(new JSONObject()
                .put("tag", "belsabex-rtc-udp-deny")
                .put("protocol", "blackhole")
                .put("settings", new JSONObject()));
        JSONObject routing = runtime.getJSONObject("routing");
        JSONArray rules = routing.getJSONArray("rules");
        JSONArray ordered = new JSONArray();
        boolean inserted = false;
        for (int index = 0; index < rules.length(); index++) {
            JSONObject rule = rules.getJSONObject(index);
            ordered.put(rule);
            // The UDP deny rule goes right after the first rule that targets belsabex-dns. DNS to
            // that address still reaches the dns outbound, while all other UDP from the tun
            // inbound is blackholed before any later rule can route it.
            if (!inserted && "belsabex-dns".equals(rule.optString("outboundTag"))) {
                ordered.put(new JSONObject()
                        .put("type", "field")
                        .put("inboundTag", new JSONArray().put("belsabex-tun"))
                        .put("network", "udp")
                        .put("outboundTag", "belsabex-rtc-udp-deny"));
                inserted = true;
            }
        }
        // If no belsabex-dns rule was found but the serialized inbounds mention the tun tag, fail
        // rather than return a config without the UDP deny rule.
        if (!inserted && runtime.getJSONArray("inbounds").toString().contains("belsabex-tun")) {
            throw NativePolicy.error("format");
        }
        routing.put("rules", ordered);
        return runtime;
    }
}
