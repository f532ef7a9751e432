package fun.belsabex.vpn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import fun.belsabex.vpn.platform.SecureStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity as a person uses it: taps on what the screen shows, reads what it shows. */
final class ScreenDriver {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    /** Opens the app in English, with the demo subscription imported when asked. */
    ScreenDriver(boolean subscribed) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("language", "en").commit();
        if (subscribed) {
            new SecureStore(app).saveSubscription("https://vpn-provider.example/s/demo",
                    new String(Files.readAllBytes(Paths.get(
                            "stubs/server/data/profiles/servers.json")), StandardCharsets.UTF_8),
                    "", "", true);
        }
        HostStandIns.wifi();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Opens the app with a subscription and goes to Settings, Diagnostics. */
    static ScreenDriver diagnostics() throws Exception {
        ScreenDriver screen = new ScreenDriver(true);
        screen.tap("home.settings");
        screen.tap("Diagnostics");
        return screen;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, letting the screen run, until the condition holds (at most 30 s). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, () -> condition.getAsBoolean() ? true : null);
    }

    /** Waits, letting the screen run as time passes, until the value is there (at most 30 s). */
    static <T> T await(String what, Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T current = value.get();
            if (current != null) return current;
            Thread.sleep(50L);
        }
        fail("timed out waiting for " + what);
        return null;
    }

    private View top() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    /** The shown view whose text or description is the label (or its tag), else null. */
    View find(String label) {
        return find(top(), label);
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (label.equals(String.valueOf(view.getContentDescription()))
                || label.equals(view.getTag())
                || view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the labelled view (or the row holding it). */
    void tap(String label) {
        View view = find(label);
        assertNotNull("no '" + label + "' on the screen:\n" + text(), view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) view.getParent();
                list.performItemClick(view, list.getPositionForView(view), 0);
                idle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /** All text the screen (or the dialog on top) shows. */
    String text() {
        StringBuilder out = new StringBuilder();
        text(top(), out);
        return out.toString();
    }

    private static void text(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
