/*
 * Exercises Send to support on the Diagnostics page against a local report server. The tests cover
 * the first-send notice and copying the receipt, sending through the tunnel when the physical
 * network loses internet, cancelling an upload, and the server's rate limit. Methods run in name
 * order, which puts the rate limit test last. The tests that skip the notice first mark it as seen
 * in the settings preferences.
 */
package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import fun.belsabex.vpn.core.ConnectionLifecycle.Phase;

import java.time.Duration;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Send to support, from the diagnostics page, to the local report server. The server's rate
 * limit is shared, so the test that reaches it runs last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SupportJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() throws Exception {
        Screen.stopService();
    }

    /**
     * While an upload runs the Send to support button is not shown, so null keeps the wait going.
     * Once the button is back, the page text holding the outcome is returned.
     */
    private String send(View screen) throws Exception {
        Screen.tap(screen, "Send to support");
        return Screen.await("the upload's end",
                () -> Screen.find(screen, "Send to support") == null ? null : Screen.text(screen));
    }

    @Test
    public void aReportIsSentAfterTheNoticeAndItsReceiptCopied() throws Exception {
        View screen = Screen.diagnostics();
        Screen.tap(screen, "Send to support");
        assertTrue(Screen.text(screen).contains("Send a report?"));
        Screen.tap(screen, "Send");
        Screen.await("the receipt", () -> Screen.text(screen).contains("Report received."));
        String receipt = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("lastSupportReceipt", "");
        // The receipt is SV- followed by 20 uppercase hexadecimal digits and is kept in the
        // settings preferences.
        assertTrue(receipt, receipt.matches("SV-[0-9A-F]{20}"));
        // The receipt is shown as a tappable Report line, and tapping it copies only the receipt
        // to the clipboard.
        Screen.tap(screen, "Report " + receipt);
        assertEquals(receipt, app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());
        assertTrue(AppState.diagnostics().contains("support.upload.received"));
    }

    @Test
    public void reportsGoThroughTheVpnWhenThePhysicalNetworkFails() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        View screen = Screen.english(true).get().getWindow().getDecorView();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("manualSupportNoticeV1", true).commit();
        Screen.tap(screen, "Connect");
        Screen.serve();
        Screen.await(Phase.CONNECTED);
        // The Wi-Fi no longer reaches the internet; the tunnel's own network still does.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // An empty capability set on the active network takes away its internet capability, so the
        // report must go through the tunnel, which the via=tunnel log entry confirms.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(),
                ShadowNetworkCapabilities.newInstance());
        Screen.tap(screen, "Settings");
        Screen.tap(screen, "Diagnostics");
        assertTrue(send(screen).contains("Report received."));
        assertTrue(AppState.diagnostics().contains("support.upload.received; via=tunnel"));
    }

    @Test
    public void cancellingStopsTheUpload() throws Exception {
        View screen = Screen.diagnostics();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("manualSupportNoticeV1", true).commit();
        // The main looper is not run between the two taps, so the upload's answer can't land first.
        Screen.find(screen, "Send to support").performClick();
        // Cancelling must end with the could-not-send message and a failed upload entry in
        // diagnostics.
        Screen.tap(screen, "Cancel upload");
        Screen.await("the cancelled upload", () -> Screen.text(screen).contains("Could not send."));
        assertTrue(AppState.diagnostics().contains("support.upload.failed"));
    }

    @Test
    public void theServersRateLimitHoldsFurtherReports() throws Exception {
        View screen = Screen.diagnostics();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putBoolean("manualSupportNoticeV1", true).commit();
        String shown = "";
        // There are at most seven sends, and each must be either received or limited. The loop
        // stops at the first answer that says too many reports.
        for (int i = 0; i < 7 && !shown.contains("Too many reports."); i++) {
            shown = send(screen);
            assertTrue(shown, shown.contains("Report received.") || shown.contains("Too many"));
            // Past the app's own minute between reports.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        }
        // The server's limit must be reached within those seven sends, with the five-minute wait
        // named.
        assertTrue(shown, shown.contains("Too many reports. Try again in 5 minutes."));
        // The clock is not advanced this time, so the app's own minute between reports holds this
        // tap back with a wait message.
        Screen.tap(screen, "Send to support");
        assertTrue(Screen.text(screen).contains("Wait a moment before trying again"));
    }
}
