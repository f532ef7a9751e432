/*
 * Checks that SubscriptionAddress.parse trims its input and accepts a provider subdomain with
 * explicit port 443, and that it refuses with subscription.url a null, plain http, lookalike
 * hosts, user info, a fragment, another port, a space and an over-long path.
 */
package fun.belsabex.vpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SubscriptionAddressTest {
    @Test public void importAcceptsOnlyHttpsLinksOfTheProvider() {
        assertEquals("vpn-provider.example",
                SubscriptionAddress.parse("https://vpn-provider.example/sub/abc").getHost());
        assertEquals("/x", SubscriptionAddress.parse(" https://EU.vpn-provider.example:443/x ").getPath());
        for (String refused : new String[] {null, "http://vpn-provider.example/sub",
                "https://othervpn-provider.example/sub", "https://vpn-provider.example.evil/sub",
                "https://user@vpn-provider.example/sub", "https://vpn-provider.example/sub#frag",
                "https://vpn-provider.example:8443/sub", "https://vpn-provider.example/a b",
                "https://vpn-provider.example/" + "a".repeat(8192)}) {
            // The refused input serves as the failure message, and String.valueOf makes it
            // readable for null.
            assertEquals(String.valueOf(refused), "subscription.url", assertThrows(
                    IllegalArgumentException.class, () -> SubscriptionAddress.parse(refused)).getMessage());
        }
    }
}
