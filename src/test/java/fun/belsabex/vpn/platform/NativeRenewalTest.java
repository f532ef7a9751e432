package fun.belsabex.vpn.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The private carrier's lifetime: when it is read, when it is due, and when a renewal may begin. */
@RunWith(RobolectricTestRunner.class)
public class NativeRenewalTest {
    private static final long MINUTE = 60_000L;

    private static String snapshot(long signed, long receipt) throws Exception {
        return new JSONObject().put("schemaVersion", 1).put("state", "paid").put("activePaths", 1)
                .put("readyPaths", 1).put("retainedPaths", 0).put("failedPaths", 0)
                .put("connectingPaths", 0).put("lastRxAgeMs", -1).put("lastTxAgeMs", -1)
                .put("rxPackets", 0).put("txPackets", 0).put("signedRemainingSec", signed)
                .put("receiptRemainingSec", receipt).put("reconnectAvailable", false)
                .put("providerStage", "unknown").put("providerReason", "unknown")
                .put("lastRelaySocketTransport", "udp").toString();
    }

    @Test
    public void theLifetimeIsReadAtItsPaceAndDueWithinTheThreshold() throws Exception {
        NativeCarrierExpiry expiry = new NativeCarrierExpiry();
        assertTrue(expiry.beginRead(0));
        assertFalse(expiry.beginRead(1_000));
        // 150 s left, 30 above the threshold: the next read comes in 15 s.
        expiry.observe(snapshot(150, 400), 0);
        assertEquals(-1, expiry.due(0));
        assertFalse(expiry.beginRead(14_999));
        assertTrue(expiry.beginRead(15_000));
        assertEquals(120, expiry.due(30_000));
        // A declined renewal is quiet for 30 s; only the first decline is told.
        assertTrue(expiry.declined(30_000));
        assertEquals(-1, expiry.due(59_999));
        assertEquals(90, expiry.due(60_000));
        assertFalse(expiry.declined(60_000));
        // A clock set back drops the reading and allows a read at once.
        assertEquals(-1, expiry.due(-1));
        assertTrue(expiry.beginRead(-1));
        // An unreadable snapshot waits a minute.
        expiry.observe("{}", 100_000);
        assertFalse(expiry.beginRead(159_999));
        assertTrue(expiry.beginRead(160_000));
        expiry.observe(snapshot(10, -1), 160_000);
        expiry.requested();
        assertEquals(-1, expiry.due(160_000));
        assertFalse(expiry.beginRead(500_000));
    }

    @Test
    public void twoRenewalsAnHourEachTakenOnItsOwnRevisionWithinThirtySeconds() {
        NativeRenewal renewal = new NativeRenewal();
        assertFalse(renewal.begin(0, 1, true, true, true, false));
        assertTrue(renewal.begin(0, 1, true, true, true, true));
        assertFalse(renewal.begin(1, 1, true, true, true, true));
        assertTrue(renewal.take(29_999, 1, true, true, true));
        assertFalse(renewal.pending());
        assertTrue(renewal.begin(10 * MINUTE, 1, true, true, true, true));
        assertFalse(renewal.take(10 * MINUTE + 1, 2, true, true, true));
        assertFalse(renewal.begin(20 * MINUTE, 1, true, true, true, true));
        assertTrue(renewal.begin(60 * MINUTE, 3, true, true, true, true));
        assertFalse(renewal.take(60 * MINUTE + 30_000, 3, true, true, true));
    }
}
