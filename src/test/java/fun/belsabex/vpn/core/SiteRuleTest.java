/*
 * Unit tests of SiteRule: classification and normalisation, the core's domain forms, rejection
 * keys, and merging with limits. With children set, a plain name parses as DOMAIN; without
 * children, or with a leading equals sign, it parses as HOST. Each rejection is an
 * IllegalArgumentException whose message is a key under site.
 */
package fun.belsabex.vpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SiteRuleTest {
    /**
     * Parses with children set and expects the message site. plus the key; the input text serves
     * as the failure message.
     */
    private static void rejected(String key, String text) {
        assertEquals(text, "site." + key,
                assertThrows(IllegalArgumentException.class, () -> SiteRule.parse(text, true)).getMessage());
    }

    /**
     * Renders a parsed rule as its kind and value separated by a space.
     */
    private static String parsed(String text, boolean children) {
        SiteRule rule = SiteRule.parse(text, children);
        return rule.kind + " " + rule.value;
    }

    @Test public void parseClassifiesAndNormalizes() {
        // Spaces are trimmed, case is lowered and the trailing dot is dropped.
        assertEquals("DOMAIN example.com", parsed(" Example.COM. ", true));
        assertEquals("HOST example.com", parsed("example.com", false));
        assertEquals("HOST sub.example.com", parsed("=sub.example.com", true));
        // A single-label name stays HOST even with children set.
        assertEquals("HOST localhost", parsed("localhost", true));
        // A URL is cut down to its host; scheme, port, path and query go.
        assertEquals("DOMAIN example.com", parsed("https://Example.com:8443/path?q=1", true));
        // A non-ASCII name is stored in its ASCII xn-- form.
        assertEquals("DOMAIN xn--bcher-kva.de", parsed("bücher.de", true));
        assertEquals("IP 10.1.0.0/16", parsed("10.1.0.0/16", true));
        // IPv6 addresses are stored in compressed form, and brackets are removed.
        assertEquals("IP 2001:db8::1:0:0:1", parsed("2001:db8:0:0:1:0:0:1", true));
        assertEquals("IP ::1", parsed("[::1]", true));
        SiteRule wildcard = SiteRule.parse("*.Example.com", true);
        assertEquals("WILDCARD *.example.com", wildcard.kind + " " + wildcard.value);
        // A wildcard becomes a case-insensitive regexp that needs at least one label before the
        // base domain.
        assertEquals("regexp:^(?i:(?:[a-z0-9-]+\\.)+example\\.com)$", wildcard.xrayDomain());
        assertEquals("full:sub.example.com", SiteRule.parse("=sub.example.com", true).xrayDomain());
    }

    @Test public void parseRejectsMalformedAddresses() {
        rejected("address", "");
        rejected("address", "a b.example");
        rejected("address", "a..example");
        rejected("address", "under_score.example");
        // An octet with a leading zero is refused.
        rejected("address", "010.0.0.1");
        rejected("address", "ftp://example.com");
        rejected("address", "https://user@example.com");
        rejected("address", "https://example.com:0");
        // A wildcard over a bare top-level name, a wildcard behind the equals sign, and a doubled
        // star are all refused as masks.
        rejected("mask", "*.com");
        rejected("mask", "=*.example.com");
        rejected("mask", "**.example.com");
        // A network address with host bits set under its mask is refused.
        rejected("network", "10.1.0.1/16");
        rejected("network", "10.0.0.0/33");
        rejected("network", "10.0.0.0/8/8");
    }

    @Test public void mergeKeepsOrderAndSkipsCommentsAndRepeats() {
        List<SiteRule> existing = List.of(SiteRule.parse("a.example", true));
        // Comment lines, blank lines and repeats are skipped, and CRLF, CR and LF all split lines;
        // the equals line adds a HOST rule distinct from the DOMAIN one.
        List<SiteRule> merged = SiteRule.merge("# note\r\nexample.com\n\nexample.com\r=example.com",
                existing, true);
        assertEquals(List.of("DOMAIN:a.example", "DOMAIN:example.com", "HOST:example.com"),
                merged.stream().map(SiteRule::id).toList());
        // Two rules with the same id count as duplicates even when one is disabled.
        List<SiteRule> repeated = List.of(SiteRule.parse("a.example", true),
                SiteRule.parse("a.example", true).enabled(false));
        assertEquals("site.duplicate", assertThrows(IllegalArgumentException.class,
                () -> SiteRule.validated(repeated)).getMessage());
        StringBuilder many = new StringBuilder();
        // 129 new rules go over the cap, and the merge throws site.limit.
        for (int index = 0; index < 129; index++) many.append("host").append(index).append(".example\n");
        assertEquals("site.limit", assertThrows(IllegalArgumentException.class,
                () -> SiteRule.merge(many.toString(), new ArrayList<>(), true)).getMessage());
    }
}
