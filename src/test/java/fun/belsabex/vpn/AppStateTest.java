/*
 * Robolectric tests of AppState's log journal and its mapping of exceptions to error codes. The
 * first test calls startHistory twice to simulate a restart, then checks that the earlier run
 * appears in previousLogs with a header line, a timestamp, redaction and a sequence number, and
 * that it is gone from diagnostics. The second checks that code-like messages pass through
 * safeError and subscriptionError, and that other messages collapse to one generic code. It also
 * checks that subscription network exceptions map by type.
 */
package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    @Test
    public void journalListsTheEarlierRunRedactedAfterARestart() {
        AppState.startHistory(RuntimeEnvironment.getApplication());
        // The token segment should come back as "[redacted]", with diag-seq=1 appended.
        AppState.log("connection.start; request=7; token=abcdef123456");
        // The second startHistory begins a new run, which moves the first run into previousLogs.
        AppState.startHistory(RuntimeEnvironment.getApplication());

        List<String> previous = AppState.previousLogs();
        String earlier = previous.get(0);
        // The first line of an earlier run's entry is its header.
        assertTrue(earlier.split("\n", 2)[0].contains(" · BelsaBex Android"));
        // The timestamp is expected as [yyyy-MM-dd HH:mm:ss ±zzzz], followed by the redacted line
        // as the run's first entry.
        assertTrue(earlier.matches("(?s).*\\n\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} [+-]\\d{4}\\] "
                + "connection\\.start; request=7; \\[redacted\\]; diag-seq=1.*"));
        assertFalse(earlier.contains("abcdef123456"));
        // The new run's diagnostics do not carry lines from the earlier run.
        assertFalse(AppState.diagnostics().contains("request=7"));
    }

    @Test
    public void errorsBecomeTheCodesErrorTextRenders() {
        assertEquals("site.limit", AppState.safeError(new IllegalArgumentException("site.limit")));
        assertEquals("native.rate-limited", AppState.safeError(new Exception("native.rate-limited")));
        // A message that is not a code, here a URL, becomes the generic code, which must not leak
        // the host.
        String generic = AppState.safeError(new IllegalStateException("https://host.example/abc"));
        assertFalse(generic.contains("host") || generic.startsWith("update."));
        // An unrelated message maps to the same generic code.
        assertEquals(generic, AppState.safeError(new IOException("vpn offline")));

        assertEquals("subscription.http-503",
                AppState.subscriptionError(new IOException("subscription.http-503")));
        assertEquals("subscription.dns",
                AppState.subscriptionError(new UnknownHostException("dns.timeout")));
        assertEquals("subscription.tls",
                AppState.subscriptionError(new SSLHandshakeException("chain")));
        assertEquals("subscription.timeout",
                AppState.subscriptionError(new SocketTimeoutException("connect timed out")));
        assertEquals("subscription.network",
                AppState.subscriptionError(new ConnectException("refused")));
        // Any other exception falls back to the same generic code that safeError gives.
        assertEquals(generic, AppState.subscriptionError(new IllegalStateException("parse")));
    }
}
