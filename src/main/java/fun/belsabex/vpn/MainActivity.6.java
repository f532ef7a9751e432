package fun.belsabex.vpn;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.platform.NativePolicy;
import fun.belsabex.vpn.platform.SubscriptionClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Activity that builds its views in code. The home screen is patched in place, and each block is
 * rebuilt only when its signature string changes.
 */
public final class MainActivity extends AppCompatActivity {
    private String page = "home";
    private LinearLayout content;
    private LinearLayout root;
    private boolean busy;
    private boolean subscriptionRefresh;
    private SubscriptionClient.Request subscriptionRequest;
    private long latencyDeadline, latencyGeneration;
    private int latencySeconds;
    private boolean pinging;
    private Map<String, Integer> latency = new HashMap<>();
    private LinearLayout homeDock, homeSummary, homeGrid, homeBody;
    private FrameLayout homeRefresh, homePing;
    private TextView homeCount;
    private Chronometer sessionTimer;
    private JSONObject saved = new JSONObject();
    private String summarySignature = "", gridSignature = "", dockSignature = "";
    private String pendingSwitch = "";

    // Обновляет домашний экран на месте и пересобирает только те блоки, чья сигнатура изменилась.
    private void refreshHome() {
        ConnectionLifecycle.Phase phase = AppState.connection.phase();
        // While a subscription request is in flight, the refresh button shows a close icon and
        // acts as cancel.
        paintHomeIcon(homeRefresh, subscriptionRequest != null ? R.drawable.ic_close : R.drawable.ic_refresh, false);
        homeRefresh.setContentDescription(subscriptionRequest != null
                ? T("Отменить обновление", "Cancel refresh")
                : T("Обновить локации", "Refresh locations"));
        // The button stays enabled during a request even when busy, so cancel is always reachable.
        homeRefresh.setEnabled(subscriptionRequest != null || !busy && canRefreshSubscription());
        paintHomePing();
        // Ping is blocked while busy, while already pinging, and during the STARTING, VERIFYING
        // and STOPPING phases.
        homePing.setEnabled(!pinging && !busy && phase != ConnectionLifecycle.Phase.STARTING
                && phase != ConnectionLifecycle.Phase.VERIFYING && phase != ConnectionLifecycle.Phase.STOPPING);
        String count = String.valueOf(locationCount());
        if (!count.contentEquals(homeCount.getText())) homeCount.setText(count);
        updateHomeBanner();
        // The new summary takes the old one's index, layout params and padding, so its place in
        // the parent is unchanged.
        if (!summaryState().equals(summarySignature)) {
            LinearLayout parent = (LinearLayout) homeSummary.getParent();
            int index = parent.indexOfChild(homeSummary);
            ViewGroup.LayoutParams params = homeSummary.getLayoutParams();
            LinearLayout summary = subscriptionSummary();
            summary.setPadding(homeSummary.getPaddingLeft(), homeSummary.getPaddingTop(),
                    homeSummary.getPaddingRight(), homeSummary.getPaddingBottom());
            parent.removeView(homeSummary);
            parent.addView(summary, index, params);
            homeSummary = summary;
        }
        if (!gridState().equals(gridSignature)) {
            // The old grid is removed before the rebuild, with content aimed at the home body.
            content = homeBody;
            content.removeView(homeGrid);
            locationGrid();
        }
        if (!dockState().equals(dockSignature)) {
            CompoundButton oldBypass = (CompoundButton) homeDock.findViewWithTag("home.bypass");
            View oldConnect = homeDock.findViewWithTag("home.connect");
            // Capture the press scale of the old connect button before it is removed, so the new
            // one can finish scaling back. Defaults to 1 when there was no button.
            float scaleX = oldConnect == null ? 1.0F : oldConnect.getScaleX();
            float scaleY = oldConnect == null ? 1.0F : oldConnect.getScaleY();
            // The old chronometer is stopped so a detached timer does not keep ticking. The field
            // is cleared before the dock is rebuilt.
            Chronometer timer = sessionTimer;
            if (timer != null) {
                timer.stop();
                sessionTimer = null;
            }
            root.removeView(homeDock);
            connectionDock();
            // Неизменившийся переключатель переносится в новую панель, чтобы не сбивать его анимацию и фокус.
            CompoundButton newBypass = (CompoundButton) homeDock.findViewWithTag("home.bypass");
            // The old switch is kept only if its checked state, enabled state and label all match
            // the new one. Otherwise the new switch stays.
            if (oldBypass != null && newBypass != null && oldBypass.isChecked() == newBypass.isChecked()
                    && oldBypass.isEnabled() == newBypass.isEnabled()
                    && oldBypass.getText().toString().equals(newBypass.getText().toString())) {
                ViewGroup parent = (ViewGroup) newBypass.getParent();
                int index = parent.indexOfChild(newBypass);
                ViewGroup.LayoutParams params = newBypass.getLayoutParams();
                ((ViewGroup) oldBypass.getParent()).removeView(oldBypass);
                parent.removeView(newBypass);
                parent.addView(oldBypass, index, params);
            }
            // Animate only if the old button was caught mid-press, scaled below 1. It eases back
            // to 1 over 240 ms.
            if (motionEnabled() && (scaleX < 1.0F || scaleY < 1.0F)) {
                View connect = homeDock.findViewWithTag("home.connect");
                connect.setScaleX(scaleX);
                connect.setScaleY(scaleY);
                connect.animate().scaleX(1.0F).scaleY(1.0F).setDuration(240L)
                        .setInterpolator(new DecelerateInterpolator()).start();
            }
        }
        // Enabled state and alpha are applied on every call, whether or not the dock was rebuilt.
        // A disabled button is drawn at half opacity.
        View connect = homeDock.findViewWithTag("home.connect");
        connect.setEnabled(connectionActionEnabled());
        connect.setAlpha(!connect.isEnabled() ? 0.5F : 1.0F);
        View bypass = homeDock.findViewWithTag("home.bypass");
        // The switch may be absent from the dock.
        if (bypass != null) bypass.setEnabled(bypassControlEnabled());
        rememberHomeState();
    }

    private View homeIcon(int icon, String description, Runnable action) {
        return homeIcon(icon, description, action, false);
    }

    /**
     * 48 dp touch target. A corner radius of 24 dp on a 48 dp box makes the ripple background a
     * circle.
     */
    private View homeIcon(int icon, String description, Runnable action, boolean loading) {
        FrameLayout button = new FrameLayout(this);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(48.0F), dp(48.0F)));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(color(R.color.outline_soft)),
                surface(R.color.surface_container, 0, 24), null));
        paintHomeIcon(button, icon, loading);
        button.setContentDescription(description);
        button.setFocusable(true);
        button.setOnClickListener(view -> action.run());
        button.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                // Reported as a button so screen readers announce it as one, not as a plain
                // layout.
                info.setClassName("android.widget.Button");
            }
        });
        return button;
    }

    // Тег хранит текущее состояние загрузки, чтобы не пересоздавать содержимое без нужды.
    private void paintHomeIcon(FrameLayout button, int icon, boolean loading) {
        // Repaints only when the loading state differs from the tag. A tag of another type, such
        // as the Integer seconds set by paintHomePing, never matches, so the icon is rebuilt.
        if (Boolean.valueOf(loading).equals(button.getTag())) return;
        button.setTag(Boolean.valueOf(loading));
        button.removeAllViews();
        if (loading) {
            button.addView(spinner(24), new FrameLayout.LayoutParams(dp(24.0F), dp(24.0F), Gravity.CENTER));
        } else {
            ImageView image = new ImageView(this);
            image.setImageResource(icon);
            // The image follows the enabled state of its parent button.
            image.setDuplicateParentStateEnabled(true);
            // The first matching entry wins: the disabled colour goes first, and the empty array
            // matches every other state.
            int[][] states = {{-android.R.attr.state_enabled}, new int[0]};
            int[] colors = {color(R.color.disabled_icon), color(R.color.primary)};
            image.setImageTintList(new ColorStateList(states, colors));
            button.addView(image, new FrameLayout.LayoutParams(dp(24.0F), dp(24.0F), Gravity.CENTER));
        }
        // The child is hidden from accessibility so only the parent's description is read.
        button.getChildAt(0).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private View spinner(int size) {
        CircularProgressIndicator indicator = new CircularProgressIndicator(this);
        indicator.setIndicatorSize(dp(size));
        indicator.setIndicatorInset(0);
        indicator.setTrackThickness(dp(2.0F));
        // Track colour 0 is transparent, so only the spinning arc is drawn.
        indicator.setTrackColor(0);
        indicator.setIndicatorColor(color(R.color.primary));
        indicator.setIndeterminate(true);
        return indicator;
    }

    // Пока окно измерения открыто, кнопка показывает оставшиеся секунды вместо значка.
    private void paintHomePing() {
        if (homePing == null) return;
        if (latencySeconds > 0) {
            // The number view is rebuilt only when the seconds value changes.
            if (!Integer.valueOf(latencySeconds).equals(homePing.getTag())) {
                homePing.setTag(Integer.valueOf(latencySeconds));
                homePing.removeAllViews();
                TextView seconds = text(String.valueOf(latencySeconds), 20, true);
                seconds.setGravity(Gravity.CENTER);
                // Tabular figures keep the width steady as the digits change.
                seconds.setFontFeatureSettings("tnum");
                seconds.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                homePing.addView(seconds, new FrameLayout.LayoutParams(-1, -1));
            }
            homePing.setContentDescription(T("Пинг, осталось ", "Latency, remaining ")
                    + latencySeconds + T(" с", " s"));
            return;
        }
        paintHomeIcon(homePing, R.drawable.ic_latency, pinging);
        homePing.setContentDescription(pinging
                ? T("Измеряем задержку", "Measuring latency")
                : T("Измерить задержку", "Measure latency"));
    }

    private void updateLatencyWindow() {
        int remaining = LatencyWindow.remaining(latencyDeadline, SystemClock.elapsedRealtime());
        // No-op while the whole seconds are unchanged, so render() runs at most once per change.
        if (remaining == latencySeconds) return;
        latencySeconds = remaining;
        if (remaining == 0) {
            // Окно истекло: результаты сбрасываются, а поздние ответы старого поколения игнорируются.
            latencyDeadline = 0L;
            latencyGeneration++;
            pinging = false;
            latency.clear();
        }
        // Rendering is skipped when another page is shown.
        if (page.equals("home")) render();
    }

    private void quietScroll(ScrollView view) {
        view.setScrollBarSize(dp(2.0F));
        view.setScrollbarFadingEnabled(true);
        view.setScrollBarDefaultDelayBeforeFade(350);
        // The thumb drawable setter exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            view.setVerticalScrollbarThumbDrawable(surface(R.color.outline, 0, 1));
        }
    }

    private GradientDrawable surface(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color(fill));
        drawable.setCornerRadius(dp(radius));
        // A stroke of 0 means no border.
        if (stroke != 0) drawable.setStroke(dp(1.0F), color(stroke));
        return drawable;
    }

    private LinearLayout bypassControl() {
        LinearLayout box = column();
        MaterialSwitch toggle = new MaterialSwitch(this);
        toggle.setTag("home.bypass");
        toggle.setText(T("Обход белых списков", "Allowlist bypass"));
        toggle.setTextColor(color(R.color.on_surface));
        toggle.setTextSize(16.0F);
        toggle.setMinHeight(dp(48.0F));
        toggle.setChecked(bypassEnabled());
        toggle.setEnabled(bypassControlEnabled());
        toggle.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                boolean maintenance = AppState.bypassMaintenance;
            }
            // Any toggle first cancels a refresh that can still be cancelled.
            if (canCancelSubscriptionRefresh()) cancelSubscriptionRefresh();
            // При активном подключении сначала проверяется, работает ли обычный маршрут без обхода.
            if (checked && AppState.connection.phase() == ConnectionLifecycle.Phase.CONNECTED && !AppState.nativeBypass) {
                // The switch is reset to the stored setting while the route check runs. busy keeps
                // the controls locked until the callback.
                button.setChecked(bypassEnabled());
                busy = true;
                render();
                String url = saved.optString("url");
                String profileId = AppState.connection.profileId();
                TunnelService.checkOrdinaryRoute((Boolean ordinaryWorks) -> {
                    // The callback may arrive after the activity is gone.
                    if (isDestroyed()) return;
                    busy = false;
                    render();
                    // The result is dropped if the subscription URL, the profile or the connected
                    // phase changed during the check.
                    if (!url.equals(saved.optString("url")) || !Objects.equals(profileId, AppState.connection.profileId())
                            || AppState.connection.phase() != ConnectionLifecycle.Phase.CONNECTED) return;
                    // If the regular route fails, bypass is applied without asking.
                    if (!ordinaryWorks) {
                        applyBypass(true);
                        return;
                    }
                    new MaterialAlertDialogBuilder(this)
                            .setTitle(T("Обычное подключение работает", "Your regular connection works"))
                            .setMessage(T("Проверка VPN без обхода прошла успешно. Сейчас обход не требуется и может снизить скорость. Всё равно включить?",
                                    "The VPN check without bypass succeeded. Bypass is not needed right now and may reduce speed. Enable it anyway?"))
                            .setNegativeButton(T("Отмена", "Cancel"), (dialog, which) -> render())
                            .setPositiveButton(T("Включить", "Enable"), (dialog, which) -> applyBypass(true))
                            .show();
                });
                return;
            }
            applyBypass(checked);
        });
        box.addView(toggle, new LinearLayout.LayoutParams(-1, -2));
        if (AppState.bypassMaintenance) {
            TextView notice = text(bypassEnabled()
                    ? T("Обход белых списков на техработах. Выключите обход для обычного VPN. В сети с белыми списками подключение пока недоступно.",
                    "Allowlist bypass is under maintenance. Turn bypass off to use regular VPN. Connections on allowlisted-only networks are temporarily unavailable.")
                    : T("Обход белых списков на техработах. Обычный VPN можно подключать без обхода. В сети с белыми списками подключение пока недоступно.",
                    "Allowlist bypass is under maintenance. You can try regular VPN without bypass. Connections on allowlisted-only networks are temporarily unavailable."),
                    14, false);
            notice.setTag("home.bypass.maintenance");
            // A polite live region lets screen readers announce the notice without interrupting.
            notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            box.addView(notice);
        }
        return box;
    }

    private boolean bypassControlEnabled() {
        ConnectionLifecycle.Phase phase = AppState.connection.phase();
        // Enabled only for a supported URL, with no pending switch, and when not busy unless the
        // busy work is a cancellable refresh. The phase must then be IDLE, FAILED or CONNECTED.
        if (NativePolicy.supportedURL(saved.optString("url")) && (!busy || canCancelSubscriptionRefresh())
                && pendingSwitch.isEmpty()) {
            if (AppState.bypassMaintenance) {
                bypassEnabled();
            }
            return phase == ConnectionLifecycle.Phase.IDLE || phase == ConnectionLifecycle.Phase.FAILED
                    || phase == ConnectionLifecycle.Phase.CONNECTED;
        }
        return false;
    }

    private boolean canCancelSubscriptionRefresh() {
        // A refresh counts as cancellable only while both the flag and the request are set.
        return subscriptionRefresh && subscriptionRequest != null;
    }
}
