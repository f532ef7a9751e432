package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ScrollView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The diagnostics page: journals, details, jumps, export and copy, the DNS check. */
@RunWith(RobolectricTestRunner.class)
public class LogsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theDnsCheckLandsInThisRunsJournalShownWithJumps() throws Exception {
        // Past the 30 s between automatic checks that an earlier test's page opening started.
        ScreenDriver.await("earlier checks", () -> !NetworkPathDiagnostics.automaticPending());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        ScreenDriver screen = ScreenDriver.diagnostics();
        screen.tap("Show technical log");
        ScreenDriver.await("the DNS check in the log", () -> screen.text()
                .contains("dns.doh-google-host; result=ok; answer-count=1"));
        assertTrue(screen.text().contains("dns.system; result=ok"));
        ScrollView scroll = (ScrollView) screen.find("screen.scroll");
        assertTrue(scroll.canScrollVertically(1));
        screen.tap("Jump to latest");
        ScreenDriver.await("the end of the log", () -> !scroll.canScrollVertically(1));
        screen.tap("Jump to beginning");
        assertEquals(0, scroll.getScrollY());
        screen.tap("Hide technical log");
        assertNull(screen.find("diagnostics.text"));
        assertFalse(screen.text().contains("dns.compare"));
    }

    @Test
    public void anEarlierRunIsChosenFromTheHistory() throws Exception {
        AppState.log("vpn.earlier-run-marker");
        // The process starts again: this run's journal becomes the earlier one.
        AppState.startHistory(app);
        String earlier = AppState.previousLogs().get(0);
        ScreenDriver screen = ScreenDriver.diagnostics();
        screen.tap("Current launch");
        screen.tap(earlier.split("\n", 2)[0]);
        assertTrue(screen.text().contains(earlier.split(" · ", 2)[0]));
        screen.tap("Show technical log");
        assertTrue(screen.text().contains("vpn.earlier-run-marker"));
        screen.tap(earlier.split(" · ", 2)[0]);
        screen.tap("Current launch");
        assertFalse(screen.text().contains("vpn.earlier-run-marker"));
    }

    @Test
    public void theJournalIsExportedThroughTheFileProvider() throws Exception {
        ScreenDriver screen = ScreenDriver.diagnostics();
        screen.tap("Export or share a file");
        Intent chooser = ScreenDriver.await("the share sheet",
                () -> shadowOf(app).getNextStartedActivity());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(app.getPackageName() + ".files", file.getAuthority());
        try (InputStream input = app.getContentResolver().openInputStream(file)) {
            String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text.startsWith(AppState.diagnostics().split("\n", 2)[0]));
        }
    }

    @Test
    public void withNoAppToShareWithTheLogIsCopiedRedacted() throws Exception {
        ScreenDriver screen = ScreenDriver.diagnostics();
        shadowOf(app).checkActivities(true);
        screen.tap("Export or share a file");
        ScreenDriver.await("the copy offer", () -> screen.find("Copy log") != null);
        AppState.log("import.link https://vpn-provider.example/s/demo");
        screen.tap("Copy log");
        assertEquals("Log copied", ((android.widget.TextView) screen.find("diagnostics.copy"))
                .getText().toString());
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString();
        assertTrue(copied.contains("import.link [redacted]"));
        assertFalse(copied.contains("vpn-provider.example"));
    }
}
