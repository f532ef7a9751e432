package fun.belsabex.vpn.platform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapts an xray config written for the Go core so the Rust in-process core can
 * start from a copy of it rather than the original.
 *
 * <p>The copy loses the {@code env}, {@code burstObservatory} and {@code stats}
 * sections and {@code dns.useSystemHosts}. Each tun inbound gets an empty
 * {@code settings} object. In {@code finalmask.tcp}, fragment masks are moved to
 * the head when one followed a {@code header-custom} mask. A {@code vless}
 * outbound with a {@code ForceIPv4} sockopt strategy loses that strategy when all
 * its vnext addresses map to IPv4 literals in {@code dns.hosts}. In fakeDns mode a
 * {@code dns.fakeIp} pool is added if missing and
 * {@code routing.domainStrategy} is set to {@code IPOnDemand}.</p>
 */
public final class RustCoreConfig {
    public static final int MIN_API = 24;

    /**
     * Result of {@link #adapt}: the adapted JSON plus the tun fd and asset
     * directory read from {@code env} (-1 and empty when absent).
     */
    public static final class Adapted {
        public final String json;
        public final int tunFd;
        public final String assetDir;
        /** Whether a tun inbound was found and its settings emptied. */
        public final boolean tun;

        Adapted(String json, int tunFd, String assetDir, boolean tun) {
            this.json = json;
            this.tunFd = tunFd;
            this.assetDir = assetDir;
            this.tun = tun;
        }

        /**
         * True when a tun inbound is present exactly when a positive tun fd was
         * given.
         */
        public boolean consistent() {
            // The == compares two booleans, since > binds tighter: no tun inbound with fd -1 is
            // consistent, but a tun inbound with fd 0 is not.
            return tun == tunFd > 0;
        }
    }

    public static boolean supported(int apiLevel) {
        return apiLevel >= MIN_API;
    }

    public static Adapted adapt(JSONObject doc) throws Exception {
        return adapt(doc, false);
    }

    /**
     * @param fakeDns also install a {@code dns.fakeIp} pool (when missing) and set
     *                {@code routing.domainStrategy} to {@code IPOnDemand}
     */
    public static Adapted adapt(JSONObject doc, boolean fakeDns) throws Exception {
        // The round trip through text gives an independent copy, so every edit below leaves the
        // caller's doc unchanged.
        JSONObject out = new JSONObject(doc.toString());
        int tunFd = -1;
        String assetDir = "";
        JSONObject env = out.optJSONObject("env");
        if (env != null) {
            // Anything but plain digits, such as "-1" or "+3", leaves tunFd at -1.
            String raw = env.optString("xray.tun.fd", "");
            // At most nine digits, so the value always fits in an int.
            if (raw.matches("[0-9]{1,9}")) tunFd = Integer.parseInt(raw);
            assetDir = env.optString("xray.location.asset", "");
        }
        // Top-level sections dropped from the copy.
        String[] stale = {"env", "burstObservatory", "stats"};
        // env is read above before it is removed here; swapping the two steps would always yield
        // -1 and an empty asset dir.
        for (String key : stale) out.remove(key);
        JSONObject dns = out.optJSONObject("dns");
        if (dns != null) dns.remove("useSystemHosts");
        JSONArray inbounds = out.optJSONArray("inbounds");
        boolean tun = false;
        if (inbounds != null) {
            for (int i = 0; i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.optJSONObject(i);
                if (inbound != null && "tun".equals(inbound.optString("protocol"))) {
                    // Replaces any existing settings wholesale, and every tun inbound is emptied,
                    // not only the first.
                    inbound.put("settings", new JSONObject());
                    tun = true;
                }
            }
        }
        JSONArray outbounds = out.optJSONArray("outbounds");
        JSONObject hosts = dns == null ? null : dns.optJSONObject("hosts");
        if (outbounds != null) {
            for (int i = 0; i < outbounds.length(); i++) {
                // Non-object entries come back null, and both helpers return at once on null.
                fragmentFirst(outbounds.optJSONObject(i));
                pinnedByHosts(outbounds.optJSONObject(i), hosts);
            }
        }
        if (fakeDns) {
            if (dns == null) {
                dns = new JSONObject();
                out.put("dns", dns);
            }
            // An existing fakeIp block is kept as it is, even one with enabled set to false.
            if (!dns.has("fakeIp")) {
                dns.put("fakeIp", new JSONObject()
                        .put("enabled", true)
                        .put("ipv4Pool", FAKE_POOL)
                        .put("poolSize", FAKE_POOL_SIZE)
                        .put("ttl", FAKE_TTL_SECONDS));
            }
            JSONObject routing = out.optJSONObject("routing");
            if (routing == null) {
                routing = new JSONObject();
                out.put("routing", routing);
            }
            // Overwrites whatever domainStrategy the config already had.
            routing.put("domainStrategy", "IPOnDemand");
        }
        return new Adapted(out.toString(), tunFd, assetDir, tun);
    }

    /** FakeDNS pool installed in fakeDns mode when the config has none. */
    static final String FAKE_POOL = "198.19.0.0/16";
    /**
     * Half of the 65,536 addresses in the /16 pool above.
     */
    static final int FAKE_POOL_SIZE = 32768;
    static final int FAKE_TTL_SECONDS = 60;

    /**
     * Removes the {@code ForceIPv4} sockopt strategy from a {@code vless} outbound
     * when every vnext address is mapped in {@code hosts} to IPv4 literals only;
     * an emptied {@code sockopt} is removed as well. Anything else is left as it
     * came in.
     */
    private static void pinnedByHosts(JSONObject obj, JSONObject hosts) throws JSONException {
        if (obj == null || hosts == null || !"vless".equals(obj.optString("protocol"))) return;
        JSONObject stream = obj.optJSONObject("streamSettings");
        JSONObject sockopt = stream == null ? null : stream.optJSONObject("sockopt");
        if (sockopt == null
                || !"ForceIPv4".equals(sockopt.optString("domainStrategy"))) return;
        JSONObject settings = obj.optJSONObject("settings");
        JSONArray servers = settings == null ? null : settings.optJSONArray("vnext");
        if (servers == null || servers.length() == 0) return;
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.optJSONObject(i);
            Object mapped = server == null ? null : hosts.opt(server.optString("address"));
            // A single string is wrapped so both shapes of a hosts entry go through the same
            // check; any other value keeps the strategy.
            JSONArray addresses = mapped instanceof JSONArray ? (JSONArray) mapped
                    : mapped instanceof String ? new JSONArray().put(mapped) : null;
            // One unmapped or empty vnext server is enough to keep ForceIPv4.
            if (addresses == null || addresses.length() == 0) return;
            for (int j = 0; j < addresses.length(); j++) {
                if (!String.valueOf(addresses.opt(j)).matches("([0-9]{1,3}\\.){3}[0-9]{1,3}")) return;
            }
        }
        sockopt.remove("domainStrategy");
        // stream cannot be null here, since sockopt was found inside it.
        if (sockopt.length() == 0) stream.remove("sockopt");
    }

    /**
     * Moves the {@code fragment} entries of {@code finalmask.tcp} to its head,
     * keeping the order of the rest, when a fragment followed a
     * {@code header-custom} mask.
     */
    private static void fragmentFirst(JSONObject obj) throws JSONException {
        JSONObject stream = obj == null ? null : obj.optJSONObject("streamSettings");
        JSONObject mask = stream == null ? null : stream.optJSONObject("finalmask");
        JSONArray tcp = mask == null ? null : mask.optJSONArray("tcp");
        if (tcp == null) return;
        JSONArray fragments = new JSONArray();
        JSONArray rest = new JSONArray();
        boolean fragmentAfterMask = false;
        boolean seenMask = false;
        for (int i = 0; i < tcp.length(); i++) {
            JSONObject entry = tcp.optJSONObject(i);
            // Non-object entries get an empty type and stay in rest at their position.
            String type = entry == null ? "" : entry.optString("type");
            if ("fragment".equals(type)) {
                fragments.put(tcp.get(i));
                // Fragments ahead of the first header-custom are already in front. [fragment,
                // header-custom] stays as it is, while [header-custom, noise, fragment] becomes
                // [fragment, header-custom, noise].
                if (seenMask) fragmentAfterMask = true;
            } else {
                rest.put(tcp.get(i));
                if ("header-custom".equals(type)) seenMask = true;
            }
        }
        // Only rewrite when the move actually changes the order.
        if (!fragmentAfterMask) return;
        for (int i = 0; i < rest.length(); i++) fragments.put(rest.get(i));
        mask.put("tcp", fragments);
    }

    private RustCoreConfig() {}
}
