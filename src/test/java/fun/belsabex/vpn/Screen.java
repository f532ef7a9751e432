package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import android.content.Intent;

import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.SecureStore;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/** Finds what a person sees on MainActivity's screen (or its latest dialog) and taps it. */
final class Screen {
    private Screen() { }

    /** Opens the app as its launcher does, on a device whose Wi-Fi reaches the local server. */
    static ActivityController<MainActivity> launch() {
        HostStandIns.wifi();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Opens the app in English, after an earlier import of the provider's locations if asked. */
    static ActivityController<MainActivity> english(boolean subscribed) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("language", "en").commit();
        if (subscribed) saveDemo();
        ActivityController<MainActivity> opened = launch();
        idle();
        return opened;
    }

    /** Opens the app in English with a subscription and goes to Settings, Diagnostics. */
    static View diagnostics() throws Exception {
        View screen = english(true).get().getWindow().getDecorView();
        tap(screen, "home.settings");
        tap(screen, "Diagnostics");
        return screen;
    }

    /** The provider's two locations (stubs/server/data/profiles), saved as an earlier import. */
    static List<Profiles.Profile> saveDemo() throws Exception {
        return saveDemo("https://vpn-provider.example/sub/demo");
    }

    /** The same two locations, saved as an earlier import from link. */
    static List<Profiles.Profile> saveDemo(String link) throws Exception {
        String body = new String(Files.readAllBytes(
                Paths.get("stubs/server/data/profiles/servers.json")), StandardCharsets.UTF_8);
        new SecureStore(RuntimeEnvironment.getApplication()).saveSubscription(
                link, body, "", "", true);
        return Profiles.parse(body);
    }

    /** Home with the demo subscription, connected as a person connects: consent given, Connect tapped. */
    static View connected() throws Exception {
        saveDemo();
        ShadowVpnService.setPrepareResult(null);
        View screen = launch().get().getWindow().getDecorView();
        tap(screen, "Подключиться");
        serve();
        await(ConnectionLifecycle.Phase.CONNECTED);
        return screen;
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
    static void stopService() throws Exception {
        if (service == null) return;
        destroy(service);
        service = null;
    }

    /**
     * Destroys the service and lets its worker finish the cleanup and its last post to the main
     * looper, which would otherwise land in the next test.
     */
    static void destroy(ServiceController<TunnelService> controller) throws Exception {
        controller.destroy();
        Field worker = TunnelService.class.getDeclaredField("worker");
        worker.setAccessible(true);
        assertTrue(((ExecutorService) worker.get(controller.get()))
                .awaitTermination(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        AppState.error = "";
    }

    static void await(ConnectionLifecycle.Phase phase) throws InterruptedException {
        await(() -> AppState.connection.phase() == phase
                && (phase != ConnectionLifecycle.Phase.CONNECTED || settled()));
        assertEquals(AppState.error, phase, AppState.connection.phase());
    }

    /**
     * TunnelService's notification shows the connected phase: its last step after the verified
     * connection moves the phase on its worker thread.
     */
    static boolean settled() {
        Notification shown = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getNotification(2400);
        return shown != null && Arrays.asList("Подключено", "Connected").contains(
                String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    /** The top dialog's view tree while one is up, else root's. */
    private static View top(View root) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : root;
    }

    /**
     * The first shown view on the top dialog (else on root) whose text, content description or
     * tag is label, else whose text or description starts with it.
     */
    static View find(View root, String label) {
        View exact = find(top(root), label, true);
        return exact != null ? exact : find(top(root), label, false);
    }

    private static View find(View root, String label, boolean exact) {
        CharSequence text = root instanceof TextView ? ((TextView) root).getText() : null;
        CharSequence said = root.getContentDescription();
        if (root.getVisibility() != View.VISIBLE) return null;
        if (text != null && (exact ? text.toString().equals(label) : text.toString().startsWith(label))
                || said != null && (exact ? said.toString().equals(label)
                        : said.toString().startsWith(label))
                || exact && label.equals(root.getTag())) return root;
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the labelled view (or the list row holding it), or its nearest clickable ancestor. */
    static void tap(View root, String label) {
        View view = find(root, label);
        assertNotNull("no '" + label + "' on the screen:\n" + text(root), view);
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)
                && view.getParent() instanceof View parent) view = parent;
        if (view.getParent() instanceof AdapterView<?> list) {
            list.performItemClick(view, list.getPositionForView(view), 0);
        } else {
            view.performClick();
        }
        idle();
    }

    /** All text shown on the top dialog, else on root, a line each. */
    static String text(View root) {
        StringBuilder out = new StringBuilder();
        text(top(root), out);
        return out.toString();
    }

    private static void text(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView shown) out.append(shown.getText()).append('\n');
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) text(group.getChildAt(i), out);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        await("the condition", done);
    }

    /** Runs the main looper (and its 600 ms ticker) until done holds, up to 30 s. */
    static void await(String what, BooleanSupplier done) throws InterruptedException {
        await(what, () -> done.getAsBoolean() ? true : null);
        idle();
        assertTrue(what, done.getAsBoolean());
    }

    /** Runs the main looper until value gives something, up to 30 s, and returns it. */
    static <T> T await(String what, Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            T current = value.get();
            if (current != null) return current;
            Thread.sleep(100L);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
