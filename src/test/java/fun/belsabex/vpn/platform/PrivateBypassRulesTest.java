/*
 * Tests NativeBypassRetry and BypassAvailabilityReports. permits decides from a failed stage, a
 * reason, the attempt number and the remaining milliseconds whether a start may be tried again.
 * run loops over attempts, passing each one a flag and reporting every retry through a Host.
 * report tells whether availability should be reported for a connection id.
 */
package fun.belsabex.vpn.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The private bypass: which failed starts are tried again, and which availability is reported. */
public class PrivateBypassRulesTest {
    @Test
    public void onlyTransientStagesAreRetriedWhileTimeRemains() {
        // dtls timeouts and transport errors are retried on attempts 1 and 2 when at least 20 000
        // ms remain; 19 999 ms or a third attempt is refused, and so is a denied reason.
        assertTrue(NativeBypassRetry.permits("dtls", "timeout", 1, 20_000));
        assertTrue(NativeBypassRetry.permits("dtls", "transport", 2, 20_000));
        assertFalse(NativeBypassRetry.permits("dtls", "timeout", 1, 19_999));
        assertFalse(NativeBypassRetry.permits("dtls", "timeout", 3, 60_000));
        assertFalse(NativeBypassRetry.permits("dtls", "denied", 1, 60_000));
        // control retries only a timeout, relay-allocation allows one retry whatever the reason,
        // and cleanup allows none.
        assertTrue(NativeBypassRetry.permits("control", "timeout", 1, 60_000));
        assertFalse(NativeBypassRetry.permits("control", "transport", 1, 60_000));
        assertTrue(NativeBypassRetry.permits("relay-allocation", "unknown", 1, 60_000));
        assertFalse(NativeBypassRetry.permits("relay-allocation", "unknown", 2, 60_000));
        assertFalse(NativeBypassRetry.permits("cleanup", "timeout", 1, 60_000));
    }

    /**
     * Fake host with a minute left that is never cancelled and whose direct path is unavailable;
     * retire can be switched so a test can refuse to retire an attempt, and each diagnostic is
     * kept for comparison.
     */
    private static final class Host implements NativeBypassRetry.Host {
        final List<String> reports = new ArrayList<>();
        boolean retire = true;
        public boolean cancelled() { return false; }
        public long remainingMs() { return 60_000; }
        public void check() { }
        public boolean directUnavailable() { return true; }
        public boolean retire() { return retire; }
        public void report(String diagnostic) { reports.add(diagnostic); }
    }

    @Test
    public void aRetriedStartAlternatesTheDirectBootstrapAndStopsAtThree() throws Exception {
        Host host = new Host();
        // Records the flag given to each attempt, which alternates false, true, false over the
        // three attempts.
        List<Boolean> cooling = new ArrayList<>();
        NativeBypassRetry.Failure timeout = new NativeBypassRetry.Failure("dtls", "timeout");
        try {
            NativeBypassRetry.run(direct -> { cooling.add(direct); throw timeout; }, host);
            fail();
        } catch (NativeBypassRetry.Failure error) {
            // After the last attempt the same Failure instance is rethrown, not a wrapped one.
            assertSame(timeout, error);
        }
        assertEquals(Arrays.asList(false, true, false), cooling);
        // Only retries are reported, so three attempts give two lines. Attempt 2, run with true,
        // says skipped, and attempt 3, run with false, says first.
        assertEquals(Arrays.asList(
                "connection.bypass-retry; attempt=2; stage=dtls; reason=timeout; direct-bootstrap=skipped",
                "connection.bypass-retry; attempt=3; stage=dtls; reason=timeout; direct-bootstrap=first"),
                host.reports);
        // An attempt the host cannot retire, or any other error, is not retried.
        host.retire = false;
        // Cleared so the count below covers this run only.
        cooling.clear();
        try {
            NativeBypassRetry.run(direct -> { cooling.add(direct); throw timeout; }, host);
            fail();
        } catch (NativeBypassRetry.Failure error) {
            // With retire false, the first failure ends the run after a single attempt.
            assertEquals(1, cooling.size());
        }
        // An IllegalStateException is not a NativeBypassRetry.Failure, so it escapes after one
        // attempt; the list is not cleared, which brings its size to two.
        host.retire = true;
        try {
            NativeBypassRetry.run(direct -> { cooling.add(direct); throw new IllegalStateException(); }, host);
            fail();
        } catch (IllegalStateException error) {
            assertEquals(2, cooling.size());
        }
    }

    @Test
    public void availabilityIsReportedOnANewConnectionOrAChange() {
        BypassAvailabilityReports reports = new BypassAvailabilityReports();
        // The first report on connection 1 is told, and an identical repeat is not.
        assertTrue(reports.report(1, true, true));
        assertFalse(reports.report(1, true, true));
        // An observation that differs from the persisted availability is a change.
        assertTrue(reports.report(1, false, true));
        // No observation: the last persisted availability stands in, on the same connection.
        assertFalse(reports.report(1, null, true));
        // With no observation, a change in the last flag on the same connection is still reported,
        // and so is the new connection 2.
        assertTrue(reports.report(1, null, false));
        assertTrue(reports.report(2, null, true));
    }
}
