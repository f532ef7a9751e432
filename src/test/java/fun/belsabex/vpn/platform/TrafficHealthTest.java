package fun.belsabex.vpn.platform;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrafficHealthTest {
    @Test
    public void checksFollowTheScreenAndTheTrafficSinceTheLastCheck() {
        TrafficHealth traffic = new TrafficHealth();
        traffic.checked(0, 0, 0, 0);
        assertEquals(30_000L, traffic.next(true, 0));
        // Idle: a minute with the screen on, five with it off.
        assertEquals(TrafficHealth.Verdict.WAIT, traffic.decide(0, 0, 0, false, true, 60_000));
        assertEquals(TrafficHealth.Verdict.IDLE, traffic.decide(0, 0, 0, true, true, 60_000));
        // Received traffic that the app did not ask for confirms the route.
        assertEquals(TrafficHealth.Verdict.PASSIVE,
                traffic.decide(4_096, 0, 0, true, true, 61_000));
        assertEquals(TrafficHealth.Verdict.STALLED, traffic.decide(4_096, 100, 0, true, true, 62_000));
        // The app's own requests prove nothing either way.
        assertEquals(TrafficHealth.Verdict.WAIT, traffic.decide(4_096, 200, 1, true, true, 63_000));
        assertEquals(TrafficHealth.Verdict.CHECK, traffic.decide(4_096, 200, 1, true, false, 63_000));
        assertEquals(TrafficHealth.Verdict.LEGACY, traffic.decide(-1, -1, 1, true, true, 64_000));
        assertEquals(21_000L, traffic.next(true, 100_000));
    }
}
