/*
 * Builds a JSON configuration that keeps an optional active configuration and adds a local SOCKS
 * probe for each plan entry. probes reserves a loopback port and random password for each catalog
 * route, plus one for an optional bootstrap configuration, and returns a Plan with nothing active.
 * activating keeps those entries under a chosen active configuration. build merges each entry's
 * outbound into the result behind a password-protected inbound and routing rules that confine it.
 * endpoint and bootstrap look up the port and password an entry received.
 */
package fun.belsabex.vpn.platform;

import fun.belsabex.vpn.core.SiteRule;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class NativeRuntime {
    private NativeRuntime() {}
    public static final class Endpoint {
        public final int port;
        public final String password;
        public Endpoint(int port, String password) { this.port = port; this.password = password; }
        /**
         * Binds an ephemeral loopback port only to learn its number, then closes it, so the port
         * is chosen but not held. Ports up to 1024, or already in used, are skipped, and each
         * accepted port joins used. After 32 misses it throws "unavailable". The password is two
         * 36-character UUID strings, 72 hex digits and hyphens, which fits the pattern build
         * checks.
         */
        static Endpoint reserve(Set<Integer> used) throws Exception {
            for (int attempt = 0; attempt < 32; attempt++) {
                try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                    int port = socket.getLocalPort();
                    if (port <= 1024 || !used.add(port)) continue;
                    return new Endpoint(port, UUID.randomUUID().toString() + UUID.randomUUID());
                }
            }
            throw NativePolicy.error("unavailable");
        }
    }
    public static final class Entry {
        public final String id;
        public final String configuration;
        public final Endpoint endpoint;
        /**
         * Set only through probes, from the route. When true, build first asks
         * RuntimeConfig.selectedProxy for the outbound and falls back to NativePolicy.primary only
         * if that returns null.
         */
        private final boolean ordinary;
        public Entry(String id, String configuration, Endpoint endpoint) {
            this(id, configuration, endpoint, false);
        }
        private Entry(String id, String configuration, Endpoint endpoint, boolean ordinary) {
            this.id = id;
            this.configuration = configuration;
            this.endpoint = endpoint;
            this.ordinary = ordinary;
        }
    }
    public static final class Plan {
        public final String active;
        public final List<Entry> entries;
        public Plan(String active, List<Entry> entries) {
            this.active = active;
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        }
        public Plan activating(String configuration) { return new Plan(configuration, entries); }
        /**
         * Matches on both id and configuration text, so a route whose configuration changed after
         * the plan was made gets null, not an old endpoint.
         */
        public Endpoint endpoint(NativePolicy.Route route) {
            for (Entry entry : entries) {
                if (entry.id.equals(route.id) && entry.configuration.equals(route.configuration)) {
                    return entry.endpoint;
                }
            }
            return null;
        }
        public Endpoint bootstrap() {
            for (Entry entry : entries) if (entry.id.equals("__bootstrap")) return entry.endpoint;
            return null;
        }
        public JSONObject build(int fd, String assets, List<SiteRule> rules)
                throws Exception {
            // With nothing active and no entries there is nothing to build, and more than 65
            // entries is refused.
            if ((active == null && entries.isEmpty()) || entries.size() > 65) {
                throw NativePolicy.error("format"); }
            JSONObject configuration;
            // With nothing active the result starts as an empty skeleton with logging off, so its
            // only inbounds are the probes added below.
            if (active == null) {
                configuration = new JSONObject()
                        .put("inbounds", new JSONArray()).put("outbounds", new JSONArray())
                        .put("routing", new JSONObject().put("rules", new JSONArray()))
                        .put("env", new JSONObject().put("xray.location.asset", assets))
                        .put("log", new JSONObject().put("loglevel", "none").put("access", "none"));
            } else {
                configuration = RuntimeConfig.build(new JSONObject(active), fd, assets);
                configuration = SiteRouting.apply(configuration, rules, 3);
            }
            // Without entries the result comes back as built: no deny outbound, no rule
            // reordering, no CdnTransportPolicy.pin call and no size check.
            if (entries.isEmpty()) return configuration;
            JSONArray inbounds = configuration.getJSONArray("inbounds");
            JSONArray outbounds = configuration.getJSONArray("outbounds");
            JSONArray restricted = new JSONArray();
            JSONArray ids = new JSONArray();
            Set<String> tags = new HashSet<>();
            Set<Integer> ports = new HashSet<>();
            for (int index = 0; index < entries.size(); index++) {
                Entry entry = entries.get(index); Endpoint endpoint = entry.endpoint;
                // Any of these fails the whole build, not just the entry: a duplicate entry id or
                // port, a port outside 1025 to 65535, or a password that is not 32 to 255 letters,
                // digits, underscores or hyphens.
                if (!tags.add(entry.id) || !ports.add(endpoint.port) || endpoint.port <= 1024
                        || endpoint.port > 65535 || !endpoint.password.matches("[A-Za-z0-9_-]{32,255}")) {
                    throw NativePolicy.error("format"); }
                // Each entry is built on its own with fd 0, and only one outbound is taken from
                // it.
                JSONObject source = RuntimeConfig.build(
                        new JSONObject(entry.configuration), 0, assets);
                JSONObject outbound = entry.ordinary ? RuntimeConfig.selectedProxy(
                        source.getJSONArray("outbounds"), source.getJSONObject("routing").getJSONArray("rules"))
                        : null;
                if (outbound == null) outbound = NativePolicy.primary(source);
                // Tags come from the position, e.g. index 2 gives "belsabex-native-2" and
                // "belsabex-native-2-out".
                String inbound = "belsabex-native-" + index, selected = inbound + "-out";
                outbound.put("tag", selected); outbounds.put(outbound); ids.put(inbound);
                // Each probe listens only on loopback at its reserved port and accepts only user
                // "native" with the entry password. UDP is off.
                inbounds.put(new JSONObject().put("tag", inbound).put("listen", "127.0.0.1")
                        .put("port", endpoint.port).put("protocol", "socks")
                        .put("settings", new JSONObject().put("auth", "password")
                                .put("accounts", new JSONArray()
                                        .put(new JSONObject()
                                        .put("user", "native").put("pass", endpoint.password)))
                                .put("udp", false)));
                // Each probe inbound may only reach the service hosts over TCP 443.
                restricted.put(new JSONObject().put("type", "field")
                        .put("inboundTag", new JSONArray().put(inbound))
                        .put("domain", new JSONArray()
                                .put("full:sub.service.example").put("full:vk-origin.video.service.example"))
                        .put("network", "tcp").put("port", "443").put("outboundTag", selected));
            }
            outbounds.put(new JSONObject().put("tag", "belsabex-native-deny")
                    .put("protocol", "blackhole").put("settings", new JSONObject()));
            // Placed after every allow rule, it sends any other traffic from the probe inbounds to
            // the blackhole.
            restricted.put(new JSONObject().put("type", "field").put("inboundTag", ids)
                    .put("outboundTag", "belsabex-native-deny"));
            JSONArray routingRules = configuration.getJSONObject("routing").getJSONArray("rules");
            // The configuration's own rules are appended after the probe rules, so probe inbounds
            // meet their allow and deny rules before any rule from the active configuration.
            for (int index = 0; index < routingRules.length(); index++) restricted.put(routingRules.get(index));
            configuration.getJSONObject("routing").put("rules", restricted);
            CdnTransportPolicy.pin(configuration);
            if (configuration.toString().getBytes(StandardCharsets.UTF_8).length > 10_000_000) {
                throw NativePolicy.error("format"); }
            return configuration;
        }
    }
    /**
     * All reservations share one port set, so no two entries get the same port. A null catalog or
     * bootstrap is skipped. If both are null the plan is empty and its build throws "format". The
     * bootstrap entry is never ordinary, and Plan.bootstrap finds it by its fixed id.
     */
    public static Plan probes(NativePolicy.Catalog catalog, String bootstrap) throws Exception {
        List<Entry> entries = new ArrayList<>(); HashSet<Integer> ports = new HashSet<>();
        if (catalog != null) for (NativePolicy.Route route : catalog.routes) {
            entries.add(new Entry(route.id, route.configuration, Endpoint.reserve(ports),
                    route.ordinary()));
        }
        if (bootstrap != null) {
            entries.add(new Entry("__bootstrap", bootstrap, Endpoint.reserve(ports)));
        }
        return new Plan(null, entries);
    }
    /**
     * Uses a fresh set, so the port is not checked against ports reserved for any plan.
     */
    public static Endpoint reserveEndpoint() throws Exception { return Endpoint.reserve(new HashSet<>()); }
}
