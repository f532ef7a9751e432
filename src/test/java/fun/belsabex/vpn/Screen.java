package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import android.content.Intent;

import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.SecureStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Finds what a person sees on MainActivity's screen (or its latest dialog) and taps it. */
final class Screen {
    private Screen() { }

    /** Opens the app as its launcher does, on a device whose Wi-Fi reaches the local server. */
    static ActivityController<MainActivity> launch() {
        HostStandIns.wifi();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }


    /** The provider's two locations (stubs/server/data/profiles), saved as an earlier import. */
    static List<Profiles.Profile> saveDemo() throws Exception {
        String body = new String(Files.readAllBytes(
                Paths.get("stubs/server/data/profiles/servers.json")), StandardCharsets.UTF_8);
        new SecureStore(RuntimeEnvironment.getApplication()).saveSubscription(
                "https://vpn-provider.example/sub/demo", body, "", "", true);
        return Profiles.parse(body);
    }

    private static ServiceController<TunnelService> service;

    /** The system runs the command the app last sent to TunnelService. */
    static void serve() {
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(command);
        if (service == null) service = Robolectric.buildService(TunnelService.class).create();
        service.withIntent(command).startCommand(0, 1);
    }

    /** Ends the tunnel a test left running. */
    static void stopService() throws InterruptedException {
        if (service == null) return;
        service.destroy();
        service = null;
        await(() -> AppState.connection.phase() == ConnectionLifecycle.Phase.IDLE
                || AppState.connection.phase() == ConnectionLifecycle.Phase.FAILED);
        AppState.error = "";
    }

    static void await(ConnectionLifecycle.Phase phase) throws InterruptedException {
        await(() -> AppState.connection.phase() == phase);
        assertEquals(AppState.error, phase, AppState.connection.phase());
    }

    /** The first shown view whose text or content description is label, else starts with it. */
    static View find(View root, String label) {
        View exact = find(root, label, true);
        return exact != null ? exact : find(root, label, false);
    }

    private static View find(View root, String label, boolean exact) {
        CharSequence text = root instanceof TextView ? ((TextView) root).getText() : null;
        CharSequence said = root.getContentDescription();
        if (root.getVisibility() != View.VISIBLE) return null;
        if (text != null && (exact ? text.toString().equals(label) : text.toString().startsWith(label))
                || said != null && (exact ? said.toString().equals(label)
                        : said.toString().startsWith(label))) return root;
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view labelled so, or its nearest clickable ancestor; on the dialog if one is up. */
    static void tap(View root, String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing()
                ? find(dialog.getWindow().getDecorView(), label) : null;
        if (view == null) view = find(root, label);
        assertNotNull(label, view);
        if (view.getParent() instanceof AdapterView<?> list) {
            list.performItemClick(view, list.getPositionForView(view), 0);
            idle();
            return;
        }
        while (!view.isClickable() && view.getParent() instanceof View parent) view = parent;
        view.performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its 600 ms ticker) until done holds, up to 30 s. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100L);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
