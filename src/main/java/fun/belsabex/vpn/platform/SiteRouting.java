/*
 * Converts site rules to and from the stored JSON array of kind, value and enabled, checking them
 * on both paths, and splices the enabled rules into an Xray configuration as direct routes.
 * SecureStore encodes through encode before encrypting and decodes through decode after
 * decrypting. apply works on a copy of the configuration: it adds a freedom outbound under a free
 * tag, extends sniffing on the belsabex-tun inbound when domain rules exist, and inserts at most
 * two routing rules at mainIndex.
 */
package fun.belsabex.vpn.platform;

import fun.belsabex.vpn.core.SiteRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON encoding of site rules and their insertion as direct routes into an
 * Xray configuration.
 */
public final class SiteRouting {
    /**
     * SiteRule.validated runs first, so an invalid list throws before any JSON is built.
     */
    public static JSONArray encode(List<SiteRule> rules) throws Exception {
        JSONArray array = new JSONArray();
        for (SiteRule rule : SiteRule.validated(rules)) {
            array.put(new JSONObject().put("kind", rule.kind.name()).put("value", rule.value)
                    .put("enabled", rule.enabled));
        }
        return array;
    }

    public static List<SiteRule> decode(JSONArray array) throws Exception {
        // At most 128 entries are accepted; a null or longer array counts as unreadable saved
        // rules.
        if (array == null || array.length() > 128) throw new Exception("site.saved");
        List<SiteRule> rules = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject raw = array.getJSONObject(index);
            Object enabled = raw.get("enabled");
            // Only a real JSON boolean is accepted; the string "true" is rejected.
            if (!(enabled instanceof Boolean)) throw new Exception("site.saved");
            String kind = raw.getString("kind");
            String value = raw.getString("value");
            // HOST values get a leading "=" and the flag is true only for DOMAIN, so that parse
            // yields the stored kind back.
            SiteRule rule = SiteRule.parse("HOST".equals(kind) ? "=" + value : value, "DOMAIN".equals(kind))
                    .enabled((Boolean) enabled);
            // The round trip must give back the stored kind name and the same value, so any entry
            // that parse would change is rejected.
            if (!rule.kind.name().equals(kind) || !rule.value.equals(value)) throw new Exception("site.saved");
            rules.add(rule);
        }
        // The whole list is validated again, the same check encode applies before saving.
        return SiteRule.validated(rules);
    }

    /**
     * Returns a copy of the configuration with a direct outbound and direct
     * routing rules for the enabled site rules inserted at mainIndex.
     */
    public static JSONObject apply(JSONObject base, List<SiteRule> rules, int mainIndex) throws Exception {
        List<SiteRule> validated = SiteRule.validated(rules);
        JSONArray domains = new JSONArray();
        JSONArray ips = new JSONArray();
        for (SiteRule rule : validated) {
            // Disabled rules are skipped; IP values go to the ip list, and every other kind goes
            // to the domain list in its xrayDomain form.
            if (!rule.enabled) continue;
            if (rule.kind == SiteRule.Kind.IP) ips.put(rule.value);
            else domains.put(rule.xrayDomain());
        }
        // With nothing enabled, base itself is returned, not a copy.
        if (domains.length() == 0 && ips.length() == 0) return base;
        // Round-tripping through text gives a deep copy, so the changes below never touch base.
        JSONObject config = new JSONObject(base.toString());
        JSONArray outbounds = config.getJSONArray("outbounds");
        JSONArray inbounds = config.getJSONArray("inbounds");
        JSONObject routing = config.getJSONObject("routing");
        JSONArray existing = routing.getJSONArray("rules");
        // mainIndex may equal the rule count; with 3 existing rules, 3 puts the new rules last.
        if (mainIndex < 0 || mainIndex > existing.length()) throw new Exception("site.configuration");
        Set<String> outboundTags = new HashSet<>();
        for (int index = 0; index < outbounds.length(); index++) {
            // Outbounds without a tag add "", which only matters if the chosen tag is empty.
            outboundTags.add(outbounds.getJSONObject(index).optString("tag"));
        }
        String directTag = "belsabex-user-direct";
        // Picks the first free tag. For example, if "belsabex-user-direct" and "-1" are taken,
        // "belsabex-user-direct-2" is used.
        for (int suffix = 1; outboundTags.contains(directTag); suffix++) {
            directTag = "belsabex-user-direct-" + suffix;
        }
        outbounds.put(new JSONObject().put("tag", directTag).put("protocol", "freedom")
                .put("settings", new JSONObject().put("domainStrategy", "AsIs")));
        if (domains.length() > 0) {
            JSONObject tun = null;
            // If several inbounds carry this tag, the last one found is used.
            for (int index = 0; index < inbounds.length(); index++) {
                if ("belsabex-tun".equals(inbounds.getJSONObject(index).optString("tag"))) {
                    tun = inbounds.getJSONObject(index);
                }
            }
            // Domain rules need the TUN inbound for sniffing; without it the configuration is
            // refused.
            if (tun == null) throw new Exception("site.configuration");
            // Domain rules need sniffing on the TUN inbound; the existing
            // sniffing settings are extended, not replaced.
            JSONObject sniffing = tun.optJSONObject("sniffing");
            if (sniffing == null) {
                // A present but non-object value is rejected.
                if (tun.has("sniffing")) throw new Exception("site.sniffing");
                sniffing = new JSONObject();
            }
            // Non-empty exclusion filters could let traffic skip the domain
            // rules, so only absent or empty filters are accepted.
            for (String filter : new String[] {"domainsExcluded", "ipsExcluded"}) {
                if (!sniffing.has(filter)) continue;
                JSONArray entries = sniffing.optJSONArray(filter);
                if (entries == null || entries.length() != 0) throw new Exception("site.sniffing");
            }
            JSONArray destination = sniffing.optJSONArray("destOverride");
            if (destination == null) {
                if (sniffing.has("destOverride")) throw new Exception("site.sniffing");
                destination = new JSONArray();
            }
            // A present routeOnly value must be a boolean.
            if (sniffing.has("routeOnly") && !(sniffing.get("routeOnly") instanceof Boolean)) {
                throw new Exception("site.sniffing");
            }
            // Existing protocols keep their order and duplicates collapse: ["tls","fakedns"]
            // becomes ["tls","fakedns","http","quic"].
            LinkedHashSet<String> protocols = new LinkedHashSet<>();
            for (int index = 0; index < destination.length(); index++) {
                protocols.add(destination.getString(index));
            }
            // Keep the existing protocols and add the ones needed here.
            protocols.addAll(Arrays.asList("http", "tls", "quic"));
            // enabled and metadataOnly are overwritten whatever their earlier values were.
            sniffing.put("enabled", true).put("metadataOnly", false)
                    .put("destOverride", new JSONArray(protocols));
            // An existing routeOnly value is kept.
            if (!sniffing.has("routeOnly")) sniffing.put("routeOnly", true);
            // Stored back because sniffing may be a new object that is not yet attached to the
            // inbound.
            tun.put("sniffing", sniffing);
        }
        // Existing [A,B] with mainIndex 1 becomes [A, domain rule, ip rule, B]; each new rule
        // matches only traffic from belsabex-tun and sends it to the direct outbound.
        JSONArray rewritten = new JSONArray();
        for (int index = 0; index < mainIndex; index++) rewritten.put(existing.get(index));
        if (domains.length() > 0)
            rewritten.put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put("belsabex-tun"))
                    .put("domain", domains).put("outboundTag", directTag));
        if (ips.length() > 0)
            rewritten.put(new JSONObject().put("type", "field").put("inboundTag", new JSONArray().put("belsabex-tun"))
                    .put("ip", ips).put("outboundTag", directTag));
        for (int index = mainIndex; index < existing.length(); index++) rewritten.put(existing.get(index));
        routing.put("rules", rewritten);
        return config;
    }

    /**
     * Only static helpers, so no instances are made.
     */
    private SiteRouting() {}
}
