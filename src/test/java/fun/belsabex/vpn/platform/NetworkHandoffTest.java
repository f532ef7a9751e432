/*
 * Drives NetworkHandoff through a request, an observed replacement network and repeated afterJoin
 * calls, checking which Action each call returns as the time and four flags change. afterJoin
 * keeps waiting for a settled replacement, restarts when allowed, and reports offline once no
 * replacement arrives within the window.
 */
package fun.belsabex.vpn.platform;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NetworkHandoffTest {
    @Test
    public void aReplacementRestartsOnceSettledAndOnlyWhileItMayRestart() {
        NetworkHandoff handoff = new NetworkHandoff();
        // With no request pending, the first join finishes at once.
        assertEquals(NetworkHandoff.Action.FINISH, handoff.afterJoin(0, true, true, true, true));
        handoff.request(1_000);
        handoff.observe(1_000, "cellular");
        assertEquals(NetworkHandoff.Action.WAIT, handoff.afterJoin(2_000, true, true, true, true));
        // With the last flag false at 3 s the handoff keeps waiting; with every flag true at the
        // same time it restarts.
        assertEquals(NetworkHandoff.Action.WAIT, handoff.afterJoin(3_000, true, true, true, false));
        assertEquals(NetworkHandoff.Action.RESTART,
                handoff.afterJoin(3_000, true, true, true, true));
        // With the screen off nothing is restarted.
        assertEquals(NetworkHandoff.Action.FINISH,
                handoff.afterJoin(3_000, true, false, true, true));
    }

    @Test
    public void noReplacementInTimeIsOffline() {
        NetworkHandoff handoff = new NetworkHandoff();
        // No observe call follows, so no replacement network is ever seen.
        handoff.request(0);
        // The first join at 14 s leaves LATE_JOIN_MS, to 17 s.
        assertEquals(NetworkHandoff.Action.WAIT, handoff.afterJoin(14_000, true, true, true, true));
        assertEquals(NetworkHandoff.Action.OFFLINE,
                handoff.afterJoin(17_000, true, true, true, true));
    }
}
