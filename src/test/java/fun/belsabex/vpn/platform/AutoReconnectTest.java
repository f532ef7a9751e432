/*
 * Tests AutoReconnect's delay table, its jitter through an injected random source, and its step
 * machine. A restore is only scheduled after connected has recorded a live connection, and final
 * codes or a user stop end eligibility. Offline holds the restore, and a returning network adds a
 * short wait before START.
 */
package fun.belsabex.vpn.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AutoReconnectTest {
    @Test
    public void delaysGrowToTheSteadyOneAndALongOutageWaitsLonger() {
        // Base delays rise from 5 s at the first attempt to 40 s at the fourth and hold at 60 s
        // from the fifth; a 30-minute outage raises the second attempt to 300 s.
        assertEquals(5_000L, AutoReconnect.baseDelay(1, 0));
        assertEquals(40_000L, AutoReconnect.baseDelay(4, 0));
        assertEquals(60_000L, AutoReconnect.baseDelay(5, 0));
        assertEquals(300_000L, AutoReconnect.baseDelay(2, 30 * 60_000L));
        // A factor of 0 takes a fifth off; a rate limit waits at least a minute.
        AutoReconnect reconnect = new AutoReconnect(() -> 0d);
        reconnect.connected(0);
        // 5,000 ms less a fifth is 4,000 ms, and a rate limit is held at 60,000 ms.
        assertEquals(4_000L, reconnect.schedule("vpn.offline", true, 0));
        assertEquals(60_000L, reconnect.schedule("native.rate-limited", true, 0));
    }

    @Test
    public void onlyAConnectionThatWasUpIsRestoredAndFinalCodesEndIt() {
        AutoReconnect reconnect = new AutoReconnect(() -> 0.5d);
        // Before any connected call there is nothing to restore, so the result is -1.
        assertEquals(-1L, reconnect.schedule("vpn.timeout", true, 0));
        reconnect.connected(0);
        assertEquals(5_000L, reconnect.schedule("vpn.timeout", false, 1_000));
        // Offline holds the restore; the network's return adds a settling second.
        assertEquals(AutoReconnect.Step.HOLD, reconnect.step(9_000));
        reconnect.network(true, 9_000);
        assertEquals(AutoReconnect.Step.WAIT, reconnect.step(9_500));
        assertEquals(AutoReconnect.Step.START, reconnect.step(10_000));

        reconnect.connected(11_000);
        // A user stop schedules nothing and clears eligibility.
        assertEquals(-1L, reconnect.schedule("user", true, 12_000));
        assertFalse(reconnect.eligible());
        for (String code : new String[] {"vpn.profile", "native.vpn.cleanup-failed",
                "subscription.expired", "site.invalid", "vpn.permission"}) {
            assertFalse(code, AutoReconnect.transientFailure(code));
        }
        // A physical handoff counts as transient.
        assertTrue(AutoReconnect.transientFailure("physical-handoff"));
    }
}
