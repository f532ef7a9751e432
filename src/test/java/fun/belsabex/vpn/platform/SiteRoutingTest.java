/*
 * Checks SiteRouting's stored form and how it merges site rules into a routing configuration.
 * encode and decode must round-trip a list of SiteRule, and decode must throw on altered entries.
 * apply returns a new configuration with one direct route per enabled rule, inserted at the given
 * index among the existing routing rules. It also adds a matching outbound and widens sniffing.
 */
package fun.belsabex.vpn.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import fun.belsabex.vpn.core.SiteRule;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SiteRoutingTest {
    /**
     * A domain, an IP range and a disabled rule, so apply must skip the last one.
     */
    private static final List<SiteRule> RULES = List.of(SiteRule.parse("example.com", true),
            SiteRule.parse("10.0.0.0/8", true), SiteRule.parse("=off.example", true).enabled(false));

    @Test public void storedRulesRoundTripAndRejectAlteredEntries() throws Exception {
        assertEquals(RULES, SiteRouting.decode(SiteRouting.encode(RULES)));
        // Each stored array differs from what encode writes in one way: a boolean stored as a
        // string, an upper-case letter in the value, or the same host listed twice.
        for (String stored : new String[] {
                "[{\"kind\":\"DOMAIN\",\"value\":\"example.com\",\"enabled\":\"true\"}]",
                "[{\"kind\":\"DOMAIN\",\"value\":\"Example.com\",\"enabled\":true}]",
                "[{\"kind\":\"HOST\",\"value\":\"example.com\",\"enabled\":true},"
                        + "{\"kind\":\"HOST\",\"value\":\"example.com\",\"enabled\":false}]"}) {
            assertThrows(stored, Exception.class, () -> SiteRouting.decode(new JSONArray(stored)));
        }
    }

    @Test public void enabledRulesBecomeDirectRoutesBeforeTheMainRule() throws Exception {
        JSONObject base = new JSONObject("{\"inbounds\":[{\"tag\":\"belsabex-tun\",\"sniffing\":"
                + "{\"destOverride\":[\"http\",\"fakedns\"],\"routeOnly\":false}}],"
                + "\"outbounds\":[{\"tag\":\"proxy\"},{\"tag\":\"belsabex-user-direct\"}],"
                + "\"routing\":{\"rules\":[{\"n\":0},{\"n\":1}]}}");
        // The serialized copy lets the test prove that apply leaves its input untouched.
        String before = base.toString();
        JSONObject config = SiteRouting.apply(base, RULES, 1);
        assertEquals(before, base.toString());
        JSONArray rules = config.getJSONObject("routing").getJSONArray("rules");
        // Index 1 places the two enabled rules between the original n=0 and n=1 rules, giving
        // four.
        assertEquals(4, rules.length());
        assertEquals(0, rules.getJSONObject(0).getInt("n"));
        assertEquals("[\"domain:example.com\"]", rules.getJSONObject(1).getJSONArray("domain").toString());
        assertEquals("[\"10.0.0.0\\/8\"]", rules.getJSONObject(2).getJSONArray("ip").toString());
        assertEquals(1, rules.getJSONObject(3).getInt("n"));
        // The new routes and the added third outbound share the tag belsabex-user-direct-1,
        // distinct from the existing belsabex-user-direct outbound.
        assertEquals("belsabex-user-direct-1", rules.getJSONObject(1).getString("outboundTag"));
        assertEquals("belsabex-user-direct-1", config.getJSONArray("outbounds").getJSONObject(2).getString("tag"));
        JSONObject sniffing = config.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing");
        // tls and quic are appended after the existing overrides, routeOnly stays false, and
        // sniffing is switched on.
        assertEquals("[\"http\",\"fakedns\",\"tls\",\"quic\"]", sniffing.getJSONArray("destOverride").toString());
        assertEquals(false, sniffing.getBoolean("routeOnly"));
        assertEquals(true, sniffing.getBoolean("enabled"));

        // With only the disabled rule there is nothing to add, so apply returns the very same
        // object.
        assertSame(base, SiteRouting.apply(base, List.of(RULES.get(2)), 0));
        // Index 3 is past the end of the two-entry rules array and is rejected.
        assertThrows(Exception.class, () -> SiteRouting.apply(base, RULES, 3));
        JSONObject excluding = new JSONObject(before);
        excluding.getJSONArray("inbounds").getJSONObject(0).getJSONObject("sniffing")
                .put("domainsExcluded", new JSONArray().put("example.org"));
        // A sniffing block that excludes domains makes apply fail with the message site.sniffing.
        assertEquals("site.sniffing", assertThrows(Exception.class,
                () -> SiteRouting.apply(excluding, RULES, 0)).getMessage());
    }
}
