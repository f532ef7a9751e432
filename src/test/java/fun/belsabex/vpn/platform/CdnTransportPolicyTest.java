/*
 * Tests how subscription profiles and the runtime configuration treat CDN transports, using small
 * JSON builders for VLESS outbounds, configurations and their stream settings. Parsing keeps three
 * of the four configurations and rewrites the older splithttp transport as xhttp. The bootstrap is
 * the canonical form of the first profile. RuntimeConfig.build pins the CDN name into TLS and into
 * the xhttp host, and refuses the other TLS forms with configuration.transport.
 */
package fun.belsabex.vpn.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CdnTransportPolicyTest {
    /**
     * One VLESS outbound with a single server on port 443, one user id, and the given security and
     * network.
     */
    private static JSONObject vless(String tag, String address, String security, String network)
            throws Exception {
        return new JSONObject().put("tag", tag).put("protocol", "vless")
                .put("settings", new JSONObject().put("vnext", new JSONArray().put(new JSONObject()
                        .put("address", address).put("port", 443)
                        .put("users", new JSONArray().put(new JSONObject().put("id", "u"))))))
                .put("streamSettings", new JSONObject().put("security", security)
                        .put("network", network));
    }

    /**
     * A configuration carries its name in remarks and its outbounds in order.
     */
    private static JSONObject config(String name, JSONObject... outbounds) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject outbound : outbounds) list.put(outbound);
        return new JSONObject().put("remarks", name).put("outbounds", list);
    }

    /**
     * The stream settings of the outbound at the given index.
     */
    private static JSONObject stream(JSONObject config, int index) throws Exception {
        return config.getJSONArray("outbounds").getJSONObject(index).getJSONObject("streamSettings");
    }

    @Test
    public void subscriptionKeepsCdnProfilesAndBootstrapsFromTheOneNotRetired() throws Exception {
        JSONObject cdn = vless("proxy", "edge.cdn.example", "tls", "splithttp");
        cdn.getJSONObject("streamSettings").put("splithttpSettings", new JSONObject().put("path", "/up"));
        String body = new JSONArray()
                .put(config("White list", cdn))
                .put(config("White list old", vless("proxy", "old.cdn.example", "tls", "ws"),
                        vless("backup", "203.0.113.7", "reality", "xhttp")))
                .put(config("Germany", vless("proxy", "203.0.113.9", "reality", "xhttp")))
                .put(config("Plain", vless("proxy", "203.0.113.10", "none", "tcp")))
                .toString();

        List<Profiles.Profile> profiles = Profiles.parse(body);
        // Four configurations go in and three profiles come out.
        assertEquals(3, profiles.size());
        JSONObject normalised = stream(profiles.get(0).config, 0);
        // The splithttp network becomes xhttp, and its path moves to the xhttp settings.
        assertEquals("xhttp", normalised.getString("network"));
        assertEquals("/up", normalised.getJSONObject("xhttpSettings").getString("path"));
        // The bootstrap equals the canonical JSON of the first profile.
        assertEquals(NativeJson.canonical(profiles.get(0).config), Profiles.bootstrap(profiles));
    }

    @Test
    public void runtimeConfigPinsCdnNamesAndRefusesOtherTlsForms() throws Exception {
        // Built with outbound index 0; the address name is copied into the TLS server name and the
        // xhttp host.
        JSONObject built = RuntimeConfig.build(
                config("White list", vless("proxy", "edge.cdn.example", "tls", "xhttp")), 0, "/assets");
        JSONObject stream = stream(built, 0);
        assertEquals("edge.cdn.example", stream.getJSONObject("tlsSettings").getString("serverName"));
        assertEquals("edge.cdn.example", stream.getJSONObject("xhttpSettings").getString("host"));

        // TLS over ws, and TLS over xhttp to a bare IP address, are both refused.
        for (JSONObject outbound : new JSONObject[] {
                vless("proxy", "old.cdn.example", "tls", "ws"),
                vless("proxy", "203.0.113.9", "tls", "xhttp")}) {
            try {
                RuntimeConfig.build(config("x", outbound), 0, "/assets");
                // fail throws an AssertionError, which is not an Exception, so the catch below
                // lets it through and a build that succeeds still fails the test.
                fail();
            } catch (Exception expected) {
                assertEquals("configuration.transport", expected.getMessage());
            }
        }
    }
}
