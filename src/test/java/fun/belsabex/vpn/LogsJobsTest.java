/*
 * Exercises the diagnostics page on a Robolectric application: the automatic DNS check writing
 * into this run's journal, showing and scrolling the technical log, choosing an earlier run,
 * exporting through the share sheet, and copying a redacted log when nothing can receive the
 * share. Journals and diagnostics text come from the static AppState, so each test reads what
 * earlier steps in the same process logged.
 */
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
        Screen.await("earlier checks", () -> !NetworkPathDiagnostics.automaticPending());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        View screen = Screen.diagnostics();
        Screen.tap(screen, "Show technical log");
        Screen.await("the DNS check in the log", () -> Screen.text(screen)
                .contains("dns.doh-google-host; result=ok; answer-count=1"));
        assertTrue(Screen.text(screen).contains("dns.system; result=ok"));
        ScrollView scroll = (ScrollView) Screen.find(screen, "screen.scroll");
        // The shown log is taller than its ScrollView, so it can scroll down, which the jumps need
        // in order to prove anything.
        assertTrue(scroll.canScrollVertically(1));
        Screen.tap(screen, "Jump to latest");
        // The jump to the end is awaited until the view can no longer scroll down; the jump to the
        // beginning is asserted directly at scrollY 0.
        Screen.await("the end of the log", () -> !scroll.canScrollVertically(1));
        Screen.tap(screen, "Jump to beginning");
        assertEquals(0, scroll.getScrollY());
        Screen.tap(screen, "Hide technical log");
        // Hiding the log removes the diagnostics.text view, and the DNS comparison lines go with
        // it.
        assertNull(Screen.find(screen, "diagnostics.text"));
        assertFalse(Screen.text(screen).contains("dns.compare"));
    }

    @Test
    public void anEarlierRunIsChosenFromTheHistory() throws Exception {
        AppState.log("vpn.earlier-run-marker");
        // The process starts again: this run's journal becomes the earlier one.
        AppState.startHistory(app);
        String earlier = AppState.previousLogs().get(0);
        View screen = Screen.diagnostics();
        Screen.tap(screen, "Current launch");
        // The entry's first line is its label in the run picker; the part before " · " then shows
        // as the selected run.
        Screen.tap(screen, earlier.split("\n", 2)[0]);
        assertTrue(Screen.text(screen).contains(earlier.split(" · ", 2)[0]));
        Screen.tap(screen, "Show technical log");
        assertTrue(Screen.text(screen).contains("vpn.earlier-run-marker"));
        Screen.tap(screen, earlier.split(" · ", 2)[0]);
        Screen.tap(screen, "Current launch");
        assertFalse(Screen.text(screen).contains("vpn.earlier-run-marker"));
    }

    @Test
    public void theJournalIsExportedThroughTheFileProvider() throws Exception {
        View screen = Screen.diagnostics();
        Screen.tap(screen, "Export or share a file");
        // The share goes through a chooser, whose EXTRA_INTENT carries the ACTION_SEND with the
        // file as EXTRA_STREAM.
        Intent chooser = Screen.await("the share sheet",
                () -> shadowOf(app).getNextStartedActivity());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(app.getPackageName() + ".files", file.getAuthority());
        try (InputStream input = app.getContentResolver().openInputStream(file)) {
            String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            // The exported file starts with the same first line as the live diagnostics text.
            assertTrue(text.startsWith(AppState.diagnostics().split("\n", 2)[0]));
        }
    }

    @Test
    public void withNoAppToShareWithTheLogIsCopiedRedacted() throws Exception {
        View screen = Screen.diagnostics();
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves, so the share fails and the page offers to copy instead.
        shadowOf(app).checkActivities(true);
        Screen.tap(screen, "Export or share a file");
        Screen.await("the copy offer", () -> Screen.find(screen, "Copy log") != null);
        // This is logged after the offer appears, yet it still ends up in the copy, so the copy is
        // built at the tap; its address must come out as [redacted].
        AppState.log("import.link https://vpn-provider.example/s/demo");
        Screen.tap(screen, "Copy log");
        assertEquals("Log copied", ((android.widget.TextView) Screen.find(screen,
                "diagnostics.copy")).getText().toString());
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString();
        assertTrue(copied.contains("import.link [redacted]"));
        assertFalse(copied.contains("vpn-provider.example"));
    }
}
