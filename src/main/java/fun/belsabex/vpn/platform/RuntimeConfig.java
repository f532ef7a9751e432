/*
 * Builds a runtime proxy config from a user-supplied one. It copies only selected top-level
 * sections and checks them recursively for blocked keys and file-like values. It then adds its own
 * tun inbound, DNS outbound, backup DoH servers and routing rules around the user's rules. build
 * drives the work: validate, validateMask, validateServerFirst and exactKeys reject shapes outside
 * the accepted set, cleanSockets strips socket binding options, and selectedProxy picks the vless
 * outbound for catch-all traffic. Tags starting with belsabex- are kept for the entries build
 * adds, and failures throw messages such as configuration.tags.
 */
package fun.belsabex.vpn.platform;

import java.util.Collections;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class RuntimeConfig {
    public static final String ADDRESS = "172.29.255.1";
    /**
     * The address that the first routing rule intercepts on port 53 from the tun inbound and sends
     * to the belsabex-dns outbound.
     */
    public static final String DNS = "172.29.255.2";
    public static final String IPV6 = "fd71:7376:6f73::1";
    /**
     * Hosts whose TCP 443 traffic from the tun goes to the catch-all target, ahead of the user's
     * rules.
     */
    public static final List<String> HEALTH_HOSTS = Collections.unmodifiableList(
            Arrays.asList("cp.cloudflare.com", "www.gstatic.com")
    );
    /**
     * A rule whose keys are all in this list can be the catch-all rule that selectedProxy looks
     * for.
     */
    private static final List<String> DEFAULT_RULE_FIELDS = Arrays.asList(
            "type", "ruleTag", "network", "outboundTag"
    );

    /**
     * Takes the first field rule that has a network and no keys beyond DEFAULT_RULE_FIELDS, and
     * returns the vless outbound its outboundTag names. That first candidate alone decides the
     * result. If its network is not exactly tcp and udp, or its tag names no vless outbound, null
     * is returned without looking further. Rules without a type count as field rules.
     */
    static JSONObject selectedProxy(JSONArray outbounds, JSONArray rules) throws JSONException {
        ruleLoop:
        for (int index = 0; index < rules.length(); index++) {
            JSONObject rule = rules.getJSONObject(index);
            if (!"field".equals(rule.optString("type", "field")) || !rule.has("network")) continue;
            // Rules carrying any other field are not the catch-all proxy rule.
            for (Iterator<String> fields = rule.keys(); fields.hasNext(); ) {
                if (!DEFAULT_RULE_FIELDS.contains(fields.next())) continue ruleLoop;
            }
            // split with limit -1 keeps empty parts, so "tcp,udp," gives three parts and is
            // refused. "udp, tcp" passes after trimming.
            String[] networks = rule.optString("network").split(",", -1);
            if (
                    networks.length != 2
                            || !Arrays
                            .asList(networks[0].trim(), networks[1].trim())
                            .containsAll(Arrays.asList("tcp", "udp"))
            ) {
                return null;
            }
            String selected = rule.optString("outboundTag");
            for (int candidate = 0; candidate < outbounds.length(); candidate++) {
                JSONObject outbound = outbounds.getJSONObject(candidate);
                if (
                        selected.equals(outbound.optString("tag"))
                                && "vless".equals(outbound.optString("protocol"))
                ) return outbound;
            }
            return null;
        }
        return null;
    }

    /**
     * Returns a new object. The six sections are reparsed from text, so later edits leave source
     * untouched. Inbounds are never copied, only read for tags and sniffing.
     */
    public static JSONObject build(JSONObject source, int fd, String assetPath) throws Exception {
        JSONObject output = new JSONObject();
        for (String key : new String[] {
                "outbounds", "dns", "routing", "policy", "observatory", "burstObservatory"
        }) {
            if (source.has(key)) {
                output.put(key, new JSONTokener(source.get(key).toString()).nextValue());
            }
        }
        // Validation runs before any belsabex entries are added, so it sees only user content.
        validate(output, 0);
        JSONArray outbounds = output.optJSONArray("outbounds");
        // Between 1 and 128 outbounds are accepted.
        if (outbounds == null || outbounds.length() == 0 || outbounds.length() > 128) {
            throw new Exception("configuration.outbounds");
        }
        Set<String> tags = new HashSet<>();
        String fallback = null;
        for (int index = 0; index < outbounds.length(); index++) {
            JSONObject outbound = outbounds.getJSONObject(index);
            if (!Arrays.asList("vless", "freedom", "blackhole", "dns", "loopback")
                    .contains(outbound.optString("protocol"))) {
                throw new Exception("configuration.protocol");
            }
            // An untagged outbound gets out-<index>, so the third gets out-2. The tag is written
            // back so that routing can name it.
            String tag = outbound.optString("tag", "out-" + index);
            if (tag.startsWith("belsabex-") || !tags.add(tag)) {
                throw new Exception("configuration.tags");
            }
            outbound.put("tag", tag);
            cleanSockets(outbound);
            if ("vless".equals(outbound.optString("protocol"))) {
                if (!Profiles.supported(outbound)) throw new Exception("configuration.transport");
                // The first supported vless outbound becomes the fallback target when no catch-all
                // rule selects one.
                if (fallback == null) fallback = tag;
            }
        }
        if (fallback == null) throw new Exception("configuration.transport");
        // These inbound tags in user rules are rewritten to belsabex-tun. Source
        // tun/socks/http/mixed inbound tags are added here.
        Set<String> reserved = new HashSet<>(Arrays.asList(
                "tun", "socks", "http", "mixed", "tun-in", "socks-in", "http-in", "mixed-in"
        ));
        // Only source inbounds of these four protocols add their tags and supply sniffing
        // settings. The first one with a sniffing object wins.
        JSONArray inbounds = source.optJSONArray("inbounds");
        JSONObject originalSniffing = null;
        if (inbounds != null) for (int index = 0; index < inbounds.length(); index++) {
            JSONObject inbound = inbounds.optJSONObject(index);
            if (
                    inbound != null
                            && Arrays.asList("tun", "socks", "http", "mixed").contains(inbound.optString("protocol"))
            ) {
                if (inbound.has("tag")) reserved.add(inbound.getString("tag"));
                if (originalSniffing == null && inbound.optJSONObject("sniffing") != null) {
                    originalSniffing = new JSONObject(inbound.getJSONObject("sniffing").toString());
                }
            }
        }
        JSONObject dns = output.optJSONObject("dns");
        if (dns == null) {
            dns = new JSONObject().put("servers", new JSONArray());
            output.put("dns", dns);
        }
        JSONArray servers = dns.optJSONArray("servers");
        if (servers == null) {
            servers = new JSONArray();
            dns.put("servers", servers);
        }
        // Tags that name DNS traffic or a loopback target are removed from reserved. User rules
        // that match them keep their tag instead of being moved to belsabex-tun.
        if (!dns.has("tag")) dns.put("tag", "belsabex-dns-query");
        reserved.remove(dns.getString("tag"));
        for (int index = 0; index < servers.length(); index++) {
            if (servers.optJSONObject(index) != null) {
                reserved.remove(servers.getJSONObject(index).optString("tag"));
            }
        }
        for (int index = 0; index < outbounds.length(); index++) {
            if ("loopback".equals(outbounds.getJSONObject(index).optString("protocol"))) {
                JSONObject settings = outbounds.getJSONObject(index).optJSONObject("settings");
                if (settings != null) reserved.remove(settings.optString("inboundTag"));
            }
        }
        // Two DoH backups are appended after the user's servers under one shared tag, so a single
        // rule below routes their queries.
        for (String address : new String[] {
                "https://1.1.1.1/dns-query", "https://8.8.8.8/dns-query"
        }) {
            servers.put(new JSONObject()
                    .put("address", address)
                    .put("tag", "belsabex-dns-backup")
                    .put("timeoutMs", 4500));
        }
        // With fallback and parallel queries enabled, the appended backups are queried alongside
        // the user's servers.
        dns.put("disableFallback", false)
                .put("disableFallbackIfMatch", false)
                .put("enableParallelQuery", true);
        JSONObject routing = output.optJSONObject("routing");
        if (routing == null) {
            routing = new JSONObject();
            output.put("routing", routing);
        }
        JSONArray baseRules = routing.optJSONArray("rules");
        if (baseRules == null) baseRules = new JSONArray();
        JSONObject selected = selectedProxy(outbounds, baseRules);
        // vpnRule sends traffic tagged with the DNS tag to the selected vless outbound, or to the
        // fallback when none was selected.
        String tag = selected == null ? fallback : selected.getString("tag");
        JSONObject vpnRule = new JSONObject()
                .put("type", "field")
                .put("inboundTag", new JSONArray().put(dns.getString("tag")))
                .put("outboundTag", tag);
        JSONArray balancers = routing.optJSONArray("balancers");
        // A balancer tagged location is preferred over Super_Balancer. When either exists, vpnRule
        // uses balancerTag in place of outboundTag.
        if (balancers != null) for (String balancer : new String[] {
                "location", "Super_Balancer"
        }) {
            boolean found = false;
            for (int index = 0; index < balancers.length(); index++) {
                found |= balancer.equals(balancers.getJSONObject(index).optString("tag"));
            }
            if (found) {
                vpnRule.remove("outboundTag");
                vpnRule.put("balancerTag", balancer);
                break;
            }
        }
        // Final rule order: tun DNS to belsabex-dns, then backup DNS queries, then health and
        // probe hosts on TCP 443, then the user's rules, with vpnRule last as the catch-all.
        JSONArray rules = new JSONArray()
                .put(new JSONObject()
                        .put("type", "field")
                        .put("inboundTag", new JSONArray().put("belsabex-tun"))
                        .put("ip", new JSONArray().put(DNS))
                        .put("port", "53")
                        .put("outboundTag", "belsabex-dns"));
        // Copies of vpnRule keep its outbound or balancer target, while their own inboundTag
        // replaces the DNS tag.
        rules.put(new JSONObject(vpnRule.toString())
                .put("inboundTag", new JSONArray().put("belsabex-dns-backup")));
        JSONArray probeDomains = new JSONArray();
        for (String host : HEALTH_HOSTS) probeDomains.put("full:" + host);
        for (String host : Arrays.asList(
                "sub.provider.example",
                "vk-origin.video.provider.example",
                "vk-cdn.video.provider.example"
        )) probeDomains.put("full:" + host);
        rules.put(new JSONObject(vpnRule.toString())
                .put("inboundTag", new JSONArray().put("belsabex-tun"))
                .put("domain", probeDomains)
                .put("network", "tcp")
                .put("port", "443"));
        for (int index = 0; index < baseRules.length(); index++) {
            JSONObject rule = baseRules.getJSONObject(index);
            JSONArray ruleInbounds = rule.optJSONArray("inboundTag");
            // Reserved inbound tags are rewritten in place, so a user rule written for a tun-in or
            // socks inbound now matches the single tun inbound.
            if (ruleInbounds != null) for (int item = 0; item < ruleInbounds.length(); item++) {
                if (reserved.contains(ruleInbounds.getString(item))) {
                    ruleInbounds.put(item, "belsabex-tun");
                }
            }
            rules.put(rule);
        }
        rules.put(vpnRule);
        routing.put("rules", rules);
        // Added after the tag checks, so its belsabex- tag does not trip the reserved-prefix rule.
        outbounds.put(new JSONObject()
                .put("tag", "belsabex-dns")
                .put("protocol", "dns")
                .put("settings", new JSONObject()));
        JSONObject defaultSniffing = new JSONObject()
                .put("enabled", true)
                .put("routeOnly", true)
                .put("destOverride", new JSONArray().put("http").put("tls").put("quic"));
        // Sniffing taken from source inbounds was never part of output when it was validated, so
        // it is checked here before use.
        JSONObject configuredSniffing = originalSniffing == null ? defaultSniffing : originalSniffing;
        validate(configuredSniffing, 0);
        output.put("inbounds", new JSONArray().put(new JSONObject()
                .put("tag", "belsabex-tun")
                .put("protocol", "tun")
                .put("settings", new JSONObject()
                        .put("name", "BelsaBexVPN")
                        .put("mtu", 1400))
                .put("sniffing", configuredSniffing)));
        output.put("env", new JSONObject()
                .put("xray.tun.fd", String.valueOf(fd))
                .put("xray.location.asset", assetPath));
        output.put("log", new JSONObject()
                .put("loglevel", "warning")
                .put("access", "none"));
        CdnTransportPolicy.pin(output);
        return output;
    }

    /**
     * Removes interface, mark, bindAddress and bindPort from every sockopt object at any depth.
     * User settings for binding interfaces, marks and local addresses are therefore dropped.
     */
    private static void cleanSockets(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            JSONObject sockets = object.optJSONObject("sockopt");
            if (sockets != null) {
                for (String key : new String[] {
                        "interface", "mark", "bindAddress", "bindPort"
                }) {
                    sockets.remove(key);
                }
            }
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                cleanSockets(object.get(keys.next()));
            }
        } else if (value instanceof JSONArray) {
            for (int index = 0; index < ((JSONArray) value).length(); index++) {
                cleanSockets(((JSONArray) value).get(index));
            }
        }
    }

    /**
     * Walks every value, adding one to depth per object or array level, so nesting deeper than 33
     * levels is refused. Keys are folded with coreFieldName before the blocklist check, so KeyFile
     * matches keyfile.
     */
    private static void validate(Object value, int depth) throws Exception {
        if (depth > 32) throw new Exception("configuration.depth");
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String raw = keys.next();
                String key = coreFieldName(raw);
                if (Arrays.asList(
                        "certificatefile",
                        "keyfile",
                        "masterkeylog",
                        "browserforwarder",
                        "unixsocket"
                ).contains(key)) {
                    throw new Exception("configuration.file");
                }
                // A non-null finalmask, under any folded spelling, must also pass the mask rules
                // in addition to the general walk.
                if ("finalmask".equals(key) && !object.isNull(raw)) {
                    validateMask(object.get(raw));
                }
                validate(object.get(raw), depth + 1);
            }
        } else if (value instanceof JSONArray) {
            for (int index = 0; index < ((JSONArray) value).length(); index++) {
                validate(((JSONArray) value).get(index), depth + 1);
            }
        } else if (value instanceof String) {
            String text = (String) value;
            // Refuses strings over 8192 characters, strings containing a NUL, and strings starting
            // with ext:, ext-ip:, file: or unix: in any case.
            if (
                    text.length() > 8192
                            || text.indexOf(0) >= 0
                            || text.toLowerCase(Locale.ROOT).matches("^(ext:|ext-ip:|file:|unix:).*")
            ) {
                throw new Exception("configuration.file");
            }
        }
    }

    /**
     * Accepts only an object whose sole key is tcp. That key holds a list of fragment entries and
     * at most one header-custom entry.
     */
    private static void validateMask(Object value) throws Exception {
        if (!(value instanceof JSONObject)) throw new Exception("configuration.mask");
        JSONObject finalmask = (JSONObject) value;
        JSONArray tcp = finalmask.optJSONArray("tcp");
        if (finalmask.length() != 1 || tcp == null) {
            throw new Exception("configuration.mask");
        }
        int serverFirst = 0;
        for (int index = 0; index < tcp.length(); index++) {
            JSONObject mask = tcp.optJSONObject(index);
            if (mask == null) throw new Exception("configuration.mask");
            int type = 0;
            // Counting folded keys catches a duplicate such as type plus Type. An entry keyed only
            // TYPE passes the count, but optString("type") finds nothing, so it fails as an
            // unknown type.
            for (Iterator<String> keys = mask.keys(); keys.hasNext(); ) {
                if ("type".equals(coreFieldName(keys.next()))) type++;
            }
            if (type != 1) throw new Exception("configuration.mask");
            if ("header-custom".equals(mask.optString("type"))) {
                serverFirst++;
                validateServerFirst(mask);
            } else if (!"fragment".equals(mask.optString("type"))) {
                throw new Exception("configuration.mask");
            }
        }
        if (serverFirst > 1) throw new Exception("configuration.mask");
    }

    /**
     * The header-custom entry must be exactly {type, settings: {clients: [], servers: [[{rand:
     * n}]]}}, with n an Integer from 1 to 256. A string "5" or the number 0 fails.
     */
    private static void validateServerFirst(JSONObject mask) throws Exception {
        if (!exactKeys(mask, "type", "settings")) throw new Exception("configuration.mask");
        JSONObject settings = mask.optJSONObject("settings");
        if (settings == null || !exactKeys(settings, "clients", "servers")) {
            throw new Exception("configuration.mask");
        }
        JSONArray clients = settings.optJSONArray("clients");
        JSONArray servers = settings.optJSONArray("servers");
        if (clients == null || clients.length() != 0 || servers == null || servers.length() != 1) {
            throw new Exception("configuration.mask");
        }
        JSONArray group = servers.optJSONArray(0);
        if (group == null || group.length() != 1) {
            throw new Exception("configuration.mask");
        }
        JSONObject randEntry = group.optJSONObject(0);
        if (randEntry == null || !exactKeys(randEntry, "rand")) {
            throw new Exception("configuration.mask");
        }
        Object value = randEntry.opt("rand");
        if (!(value instanceof Integer) || ((Integer) value) < 1 || ((Integer) value) > 256) {
            throw new Exception("configuration.mask");
        }
    }

    /**
     * True only when the folded keys are exactly the expected set. An extra key, a key repeated
     * after folding, or a missing key gives false.
     */
    private static boolean exactKeys(JSONObject object, String... expected) {
        Set<String> allowed = new HashSet<>(Arrays.asList(expected));
        Set<String> seen = new HashSet<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = coreFieldName(keys.next());
            if (!allowed.contains(key) || !seen.add(key)) return false;
        }
        return seen.equals(allowed);
    }

    // Lowercases ASCII letters and folds the long s and Kelvin sign to "s" and "k".
    private static String coreFieldName(String value) {
        StringBuilder output = new StringBuilder(value.length());
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character >= 'A' && character <= 'Z') {
                character = (char) (character + ('a' - 'A'));
            } else if (character == '\u017F') {
                character = 's';
            } else if (character == '\u212A') {
                character = 'k';
            }
            output.append(character);
        }
        return output.toString();
    }

    private RuntimeConfig() {
    }
}
