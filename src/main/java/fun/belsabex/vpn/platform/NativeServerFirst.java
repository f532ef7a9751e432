/*
 * Reads per-outbound variants, each a port and a random prefix length. It rewrites a configuration
 * so that matching VLESS Reality outbounds connect to that port, with a custom TCP header placed
 * ahead of any existing fragment masks. variants checks the exact JSON shape, the same shape mask
 * produces, and returns an ordered, unmodifiable map keyed by outbound tag. apply rewrites the
 * primary outbound first and then the others. If the primary cannot be found, has no variant or
 * does not qualify, apply returns the original text unchanged.
 */
package fun.belsabex.vpn.platform;

import java.util.Collections;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeServerFirst {
    public static final int MIN_PREFIX = 16, MAX_PREFIX = 64;
    private static final List<String> NETWORKS = Arrays.asList(
            "raw", "tcp", "xhttp", "splithttp");
    public static final class Variant {
        public final int port, prefix; Variant(int port, int prefix) {
            this.port=port; this.prefix=prefix; } }
    /**
     * Requires 1 to 8 ids, each non-empty and at most 128 UTF-8 bytes. Each maps to a port from 1
     * to 65535 and a finalmask with exactly one header-custom tcp entry. That entry has an empty
     * clients list and servers holding one group with one rand value from 16 to 64. Any deviation
     * throws "format", so one bad id rejects the whole map.
     */
    public static Map<String, Variant> variants(Object value) throws Exception {
        if (!(value instanceof JSONObject)) throw NativePolicy.error("format");
        JSONObject object = (JSONObject)value;
        if (object.length() < 1 || object.length() > 8) {
            throw NativePolicy.error("format"); }
        Map<String, Variant> result = new LinkedHashMap<>();
        for (Iterator<String> keys=object.keys(); keys.hasNext();) {
            String id=keys.next();
            if (id.isEmpty() || id.getBytes(StandardCharsets.UTF_8).length > 128) {
                throw NativePolicy.error("format"); }
            JSONObject item=object(object.get(id));
            NativePolicy.keys(item, "port", "finalmask");
            long port=NativePolicy.integer(item.get("port"));
            if (port < 1 || port > 65535) throw NativePolicy.error("format");
            JSONObject mask=object(item.get("finalmask"));
            NativePolicy.keys(mask, "tcp");
            JSONArray entries=array(mask.get("tcp"));
            if (entries.length()!=1) throw NativePolicy.error("format");
            JSONObject entry=object(entries.get(0));
            NativePolicy.keys(entry, "type", "settings");
            if (!"header-custom".equals(entry.get("type"))) throw NativePolicy.error("format");
            JSONObject settings=object(entry.get("settings"));
            NativePolicy.keys(settings, "clients", "servers");
            if (array(settings.get("clients")).length()!=0) throw NativePolicy.error("format");
            JSONArray servers=array(settings.get("servers"));
            if (servers.length()!=1) throw NativePolicy.error("format");
            JSONArray group=array(servers.get(0));
            if (group.length()!=1) throw NativePolicy.error("format");
            JSONObject randEntry=object(group.get(0));
            NativePolicy.keys(randEntry, "rand");
            long prefix=NativePolicy.integer(randEntry.get("rand"));
            if (prefix<MIN_PREFIX || prefix>MAX_PREFIX) {
                throw NativePolicy.error("format"); }
            result.put(id, new Variant((int)port, (int)prefix));
        }
        return Collections.unmodifiableMap(result);
    }
    private static JSONObject object(Object value) throws Exception {
        if (!(value instanceof JSONObject)) throw NativePolicy.error("format");
        return (JSONObject)value;
    }
    private static JSONArray array(Object value) throws Exception {
        if (!(value instanceof JSONArray)) throw NativePolicy.error("format");
        return (JSONArray)value;
    }
    public static String apply(String configuration, Map<String, Variant> variants) throws Exception {
        JSONObject root = new JSONObject(configuration);
        JSONObject primary;
        // Only a Failure from NativePolicy.primary is absorbed. Other exceptions, such as those
        // from invalid JSON, reach the caller.
        try { primary = NativePolicy.primary(root); }
        catch (NativePolicy.Failure ignored) { return configuration; }
        Variant variant = variants.get(primary.optString("tag"));
        if (variant == null || !move(primary, variant)) return configuration;
        // Other outbounds are rewritten only after the primary succeeds, and if they do not
        // qualify that is ignored. Only this path re-serializes through NativeJson.canonical.
        JSONArray outbounds = root.getJSONArray("outbounds");
        for (int index = 0; index < outbounds.length(); index++) {
            JSONObject outbound = outbounds.optJSONObject(index);
            if (outbound == null || outbound == primary) continue;
            Variant other = variants.get(outbound.optString("tag"));
            if (other == null) continue;
            move(outbound, other);
        }
        return NativeJson.canonical(root);
    }
    /**
     * Checks every condition before changing anything, so a false result leaves the outbound
     * untouched. It qualifies only VLESS over Reality on raw, tcp, xhttp or splithttp (raw when
     * network is absent). There must be no dialerProxy and no downloadSettings in the HTTP
     * transport settings or their extra. Any existing finalmask may hold only tcp fragment
     * entries.
     */
    private static boolean move(JSONObject outbound, Variant variant) throws Exception {
        if (!"vless".equals(outbound.optString("protocol"))) return false;
        JSONObject stream = outbound.optJSONObject("streamSettings");
        if (stream == null || !"reality".equals(stream.optString("security"))) return false;
        if (!NETWORKS.contains(stream.optString("network", "raw"))) return false;
        if (stream.optJSONObject("sockopt") != null
                && stream.optJSONObject("sockopt").has("dialerProxy")) return false;
        JSONObject transport = stream.optJSONObject("xhttpSettings");
        if (transport == null) transport = stream.optJSONObject("splithttpSettings");
        if (transport != null && (transport.has("downloadSettings")
                || transport.optJSONObject("extra") != null
                && transport.optJSONObject("extra").has("downloadSettings"))) return false;
        JSONObject mask = stream.optJSONObject("finalmask");
        if (mask != null) {
            if (mask.length()!=1 || !mask.has("tcp")) return false;
            JSONArray existing=mask.getJSONArray("tcp");
            for (int index=0; index<existing.length(); index++) {
                if (!"fragment".equals(existing.getJSONObject(index).optString("type"))) return false;
            }
        }
        JSONObject settings = outbound.optJSONObject("settings");
        if (settings == null) return false;
        // The port sits either in the single vnext server or directly in settings. More than one
        // vnext server disqualifies the outbound.
        JSONArray vnext = settings.optJSONArray("vnext");
        if (vnext != null) {
            if (vnext.length()!=1 || !vnext.getJSONObject(0).has("port")) return false;
            settings = vnext.getJSONObject(0);
        } else if (!settings.has("port")) return false;
        // Only port 443 is moved. For example, 443 with variant port 8443 and prefix 32 becomes
        // port 8443, with tcp masks holding header-custom rand 32 followed by the old fragments in
        // order.
        if (settings.optInt("port", -1)!=443) return false;
        settings.put("port", variant.port);
        JSONArray tcp=new JSONArray().put(mask(variant.prefix));
        if (mask != null) {
            JSONArray existing=mask.getJSONArray("tcp");
            for (int index=0; index<existing.length(); index++) tcp.put(existing.get(index));
        }
        stream.put("finalmask", new JSONObject().put("tcp", tcp));
        return true;
    }
    /**
     * Builds the single-entry shape that variants accepts: no clients, and one server group
     * holding the rand prefix length.
     */
    static JSONObject mask(int prefix) throws JSONException {
        return new JSONObject().put("type", "header-custom").put("settings",
                new JSONObject().put("clients", new JSONArray())
                        .put("servers", new JSONArray()
                                .put(new JSONArray().put(new JSONObject().put("rand", prefix)))));
    }
    private NativeServerFirst() {}
}
