package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;

import java.time.Duration;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Send to support, from the diagnostics page, to the local report server. The server's rate
 * limit is shared, so the test that reaches it runs last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SupportJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String send(ScreenDriver screen) throws Exception {
        screen.tap("Send to support");
        return ScreenDriver.await("the upload's end",
                () -> screen.find("Send to support") == null ? null : screen.text());
    }

    @Test
    public void aReportIsSentAfterTheNoticeAndItsReceiptCopied() throws Exception {
        ScreenDriver screen = ScreenDriver.diagnostics();
        screen.tap("Send to support");
        assertTrue(screen.text().contains("Send a report?"));
        screen.tap("Send");
        ScreenDriver.await("the receipt", () -> screen.text().contains("Report received."));
        String receipt = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("lastSupportReceipt", "");
        assertTrue(receipt, receipt.matches("SV-[0-9A-F]{20}"));
        screen.tap("Report " + receipt);
        assertEquals(receipt, app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());
        assertTrue(AppState.diagnostics().contains("support.upload.received"));
    }

    @Test
    public void cancellingStopsTheUpload() throws Exception {
        ScreenDriver screen = ScreenDriver.diagnostics();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("manualSupportNoticeV1", true).commit();
        screen.tap("Send to support");
        screen.tap("Cancel upload");
        ScreenDriver.await("the cancelled upload", () -> screen.text().contains("Could not send."));
        assertTrue(AppState.diagnostics().contains("support.upload.failed"));
    }

    @Test
    public void theServersRateLimitHoldsFurtherReports() throws Exception {
        ScreenDriver screen = ScreenDriver.diagnostics();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("manualSupportNoticeV1", true).commit();
        String shown = "";
        for (int i = 0; i < 7 && !shown.contains("Too many reports."); i++) {
            shown = send(screen);
            assertTrue(shown, shown.contains("Report received.") || shown.contains("Too many"));
            // Past the app's own minute between reports.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        }
        assertTrue(shown, shown.contains("Too many reports. Try again in 5 minutes."));
        screen.tap("Send to support");
        assertTrue(screen.text().contains("Wait a moment before trying again"));
    }
}
