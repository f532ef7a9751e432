package fun.belsabex.vpn;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.core.LocationLabels;
import fun.belsabex.vpn.core.RouteHealth;
import fun.belsabex.vpn.core.SubscriptionMetadata;
import fun.belsabex.vpn.platform.Profiles;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    private JSONObject saved = new JSONObject();
    private List<Profiles.Profile> profiles = Collections.emptyList();
    private Profiles.Profile selected;
    private LinearLayout root;
    private LinearLayout homeDock;
    private Chronometer sessionTimer;
    private Integer powerFill;
    private ValueAnimator powerTintAnimator;
    private String pendingProfile = "";
    private String pendingSwitch = "";
    private String error = "";

    /**
     * Seconds, not milliseconds, because expiresAt is compared against it as epoch seconds.
     */
    private LinearLayout subscriptionSummary() { long now = System.currentTimeMillis() / 1000;
        LinearLayout line = new LinearLayout(this); line.setGravity(Gravity.CENTER_VERTICAL);
        line.setTag("home.subscription");
        LinearLayout card = new LinearLayout(this); card.setGravity(Gravity.CENTER_VERTICAL);
        card.setTag("home.subscription.card");
        card.setPadding(dp(12), dp(14), dp(12), dp(14));
        card.setBackground(surface(R.color.surface_container, R.color.outline_soft, 20));
        // Zero width with weight 1 lets the card fill the row.
        line.addView(card, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.brand);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.setContentDescription("BelsaBex Connect");
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(34), dp(40)); markParams.setMarginEnd(dp(12));
        card.addView(mark, markParams);
        LinearLayout details = column(); card.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
        SubscriptionMetadata usage = SubscriptionMetadata.parse(saved.optString("usage", null), saved.optString("reset", null));
        // The cast makes the sum a double, so two large counters add without integer wraparound.
        if (usage != null) { double used = (double) usage.uploaded + usage.downloaded;
            TextView traffic = text(bytes(used) + (usage.total > 0 ? T(" из ", " of ") + bytes(usage.total) : T(" · без лимита", " · unlimited")), 16, true);
            traffic.setTag("home.subscription.usage"); traffic.setFontFeatureSettings("tnum");
            traffic.setContentDescription(T("Использовано трафика: ", "Data used: ") + traffic.getText());
            traffic.setTextColor(color(usage.total > 0 && used >= usage.total ? R.color.error : R.color.on_surface));
            details.addView(traffic);
            if (usage.total > 0) { LinearProgressIndicator bar = new LinearProgressIndicator(this);
                // Progress is in tenths of a percent and capped at 1000 once over quota; for
                // example, 1.5 GB used of 2 GB gives 750.
                bar.setMax(1000); bar.setProgress((int) Math.min(1000, used * 1000 / usage.total));
                bar.setIndicatorColor(color(used >= usage.total ? R.color.error : R.color.primary));
                bar.setTrackColor(color(R.color.outline_soft)); bar.setTrackThickness(dp(3));
                bar.setTrackCornerRadius(dp(2)); bar.setIndicatorTrackGapSize(0); bar.setTrackStopIndicatorSize(0);
                bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, dp(3)); bp.topMargin = dp(6); bp.bottomMargin = dp(6); details.addView(bar, bp); }
            // An expiresAt of zero or less means no expiry date, so it never counts as expired.
            boolean expired = usage.expiresAt > 0 && usage.expiresAt < now;
            String date = shortDate(usage.expiresAt); TextView expiry = secondary(expired ? T("Подписка истекла", "Subscription expired") : date.isEmpty() ? T("Срок не указан", "Expiry unavailable") : T("Подписка до ", "Subscription until ") + date);
            expiry.setTag("home.subscription.expiry"); expiry.setTextSize(12); if (expired) expiry.setTextColor(color(R.color.error)); details.addView(expiry);
        } else details.addView(secondary(T("Данные о трафике не переданы", "Usage information unavailable")));
        View settings = homeIcon(R.drawable.ic_settings, T("Настройки", "Settings"), () -> navigate("settings"));
        settings.setTag("home.settings");
        // The mask limits the ripple to the rounded 24dp shape.
        settings.setBackground(new RippleDrawable(ColorStateList.valueOf(color(R.color.outline_soft)), null, surface(R.color.on_surface, 0, 24)));
        LinearLayout.LayoutParams gear = new LinearLayout.LayoutParams(dp(48), dp(48)); gear.setMarginStart(dp(8)); card.addView(settings, gear); return line; }
    private LinearLayout subscriptionDate(String label, String value, boolean alert, String tag) { LinearLayout line = column();
        TextView title = secondary(label); title.setTextSize(12); line.addView(title);
        TextView date = text(value, 14, false); date.setTag(tag); if (alert) date.setTextColor(color(R.color.error));
        line.addView(date); return line; }
    // Accepts epoch seconds up to the end of year 9999.
    private String shortDate(long seconds) { if (seconds <= 0 || seconds > 253402300799L) return "";
        // The upper bound in the check above keeps seconds * 1000 inside long range.
        Calendar then = Calendar.getInstance(); then.setTimeInMillis(seconds * 1000);
        // Dates in the current year are shown without the year.
        boolean currentYear = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        // The skeleton is reordered by the platform to suit the locale, so Russian and English get
        // their own field order.
        String pattern = DateFormat.getBestDateTimePattern(ru() ? new Locale("ru") : Locale.ENGLISH, currentYear ? "dMMMM" : "dMMMy");
        return new SimpleDateFormat(pattern, ru() ? new Locale("ru") : Locale.ENGLISH).format(then.getTime()); }
    private Profiles.Profile activeProfile() { String activeId = AppState.connection.profileId();
        // Returns null when no loaded profile matches the active id.
        for (Profiles.Profile profile : profiles) if (profile.id.equals(activeId)) return profile; return null; }
    /**
     * Automatic profiles take precedence over the mobile bypass label, which takes precedence over
     * the location name.
     */
    private String tileName(Profiles.Profile profile) { return (profile.nativeAutomatic || profile.legacyAutomatic()) ? T("Авто-выбор", "Auto-select")
        : profile.mobile ? T("Обход БС", "Bypass") : locationName(profile); }
    private void connectionDock() { LinearLayout dock = column(); homeDock = dock; dock.setTag("home.connection.dock"); dock.setPadding(dp(20), dp(8), dp(20), dp(12)); ConnectionLifecycle.Phase phase = AppState.connection.phase();
        // While a connection is active, the dock names the connected profile rather than the
        // current selection.
        Profiles.Profile activeProfile = active() ? activeProfile() : selected;
        String destination = active() && !AppState.location.isEmpty() ? LocationLabels.name(AppState.location, AppState.mobileLocation, ru(), AppState.locationCountry)
            : activeProfile == null ? "" : tileName(activeProfile);
        // A cleanup failure outranks the screen's own error. AppState.error is otherwise shown
        // only while no connection is active.
        String issue = AppState.error.equals("vpn.cleanup-failed") || !error.isEmpty()
            ? (AppState.error.equals("vpn.cleanup-failed") ? AppState.error : error) : active() ? "" : AppState.error;
        // A failed phase with no recorded error still gets a generic key, so the failure is never
        // silent.
        if (phase == ConnectionLifecycle.Phase.FAILED && issue.isEmpty()) issue = "vpn.connection";
        // Route health only matters once connected and when nothing more specific is already
        // reported.
        if (issue.isEmpty() && phase == ConnectionLifecycle.Phase.CONNECTED)
            issue = AppState.routeHealth == RouteHealth.State.OFFLINE ? "vpn.offline"
                : AppState.routeHealth == RouteHealth.State.BLOCKED ? "vpn.network-blocked"
                    : AppState.routeHealth == RouteHealth.State.DEGRADED ? "vpn.health-unconfirmed" : "";
        // The lambda needs an effectively final copy because issue is reassigned above.
        if (!issue.isEmpty()) { String issueKey = issue; MaterialButton problem = button(briefError(issue) + T(" · Подробнее", " · Details"), false, () -> connectionIssue(issueKey));
            problem.setTag("home.connection.issue"); problem.setTextColor(color(R.color.error)); problem.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            dock.addView(problem, new LinearLayout.LayoutParams(-1, -2)); }
        LinearLayout bypass = bypassControl(); bypass.setPadding(dp(16), dp(4), dp(12), dp(4));
        bypass.setBackground(surface(R.color.surface_container, R.color.outline_soft, 20));
        LinearLayout.LayoutParams by = new LinearLayout.LayoutParams(-1, -2); by.bottomMargin = dp(12); dock.addView(bypass, by);
        // Checks run in this order: connected, stopping, restoring, idle, and anything else reads
        // as connecting. Restoring only applies while no switch is pending.
        boolean connected = phase == ConnectionLifecycle.Phase.CONNECTED; String mainButtonText = connected ? T("VPN включён · Отключить", "VPN on · Disconnect") : phase == ConnectionLifecycle.Phase.STOPPING ? T("Отключение…", "Disconnecting…") : AppState.restoring && pendingSwitch.isEmpty() && (phase == ConnectionLifecycle.Phase.STARTING || phase == ConnectionLifecycle.Phase.VERIFYING)
                ? T("Восстанавливаем подключение · Остановить", "Restoring the connection · Stop") : !active() && pendingSwitch.isEmpty() ? T("Подключиться", "Connect") : T("Подключение · Остановить", "Connecting · Stop");
        LinearLayout main = column();
        main.setTag("home.connect");
        main.setGravity(Gravity.CENTER);
        main.setMinimumHeight(dp(76));
        main.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable connectSurface = surface(connected ? R.color.connected_surface : R.color.surface_container,
                connected ? R.color.primary : R.color.outline_soft, 24);
        int targetFill = color(connected ? R.color.connected_surface : R.color.surface_container);
        // Cancel any running fade first. Otherwise it would keep overwriting powerFill and
        // painting a surface that is no longer shown.
        if (powerTintAnimator != null) powerTintAnimator.cancel();
        // Start from the colour last on screen, so rebuilding the dock does not flash the new
        // colour before the fade.
        connectSurface.setColor(powerFill == null ? targetFill : powerFill);
        int rippleColor = color(connected ? R.color.on_connected : R.color.primary);
        main.setBackground(new RippleDrawable(ColorStateList.valueOf(ColorUtils.setAlphaComponent(rippleColor, 32)), connectSurface, surface(R.color.on_surface, 0, 24)));
        // Fade the fill from the previously shown colour to the new state's colour.
        if (powerFill != null && powerFill != targetFill && motionEnabled()) {
            powerTintAnimator = ValueAnimator.ofArgb(powerFill, targetFill);
            powerTintAnimator.setDuration(320);
            powerTintAnimator.setInterpolator(new FastOutSlowInInterpolator());
            powerTintAnimator.addUpdateListener(animation -> {
                // powerFill tracks every frame, so a rebuild mid-fade resumes from the current
                // colour.
                powerFill = (Integer) animation.getAnimatedValue();
                connectSurface.setColor(powerFill);
            });
            powerTintAnimator.start();
        } else {
            powerFill = targetFill; connectSurface.setColor(powerFill);
        }
        LinearLayout mainLabel = new LinearLayout(this); mainLabel.setGravity(Gravity.CENTER);
        FrameLayout mainIconSlot = new FrameLayout(this);
        mainIconSlot.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // While starting or verifying, a spinner replaces the icon. Stopping shows the power icon
        // instead.
        if (active() && !connected && phase != ConnectionLifecycle.Phase.STOPPING) {
            mainIconSlot.addView(spinner(20), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        } else {
            ImageView icon = new ImageView(this); icon.setImageResource(connected ? R.drawable.ic_check : R.drawable.ic_power);
            icon.setImageTintList(ColorStateList.valueOf(color(connected ? R.color.on_connected : R.color.primary)));
            mainIconSlot.addView(icon, new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
        }
        LinearLayout.LayoutParams iconSlotParams = new LinearLayout.LayoutParams(dp(24), dp(24));
        iconSlotParams.setMarginEnd(dp(8)); mainLabel.addView(mainIconSlot, iconSlotParams);
        TextView title = text(mainButtonText, 16, true); title.setTextColor(color(connected ? R.color.on_connected : R.color.primary));
        title.setGravity(Gravity.CENTER); mainLabel.addView(title, new LinearLayout.LayoutParams(-2, -2)); main.addView(mainLabel);
        LinearLayout targetLine = new LinearLayout(this); targetLine.setGravity(Gravity.CENTER);
        int destinationColor = color(connected ? R.color.on_connected_secondary : R.color.secondary_text);
        TextView targetName = secondary(destination); targetName.setTextColor(destinationColor); targetName.setTextSize(13);
        targetName.setTag("home.connection.destination");
        targetLine.addView(targetName);
        // Chronometer bases are on the SystemClock.elapsedRealtime() clock, so connectedAt must
        // use that clock as well.
        if (connected && AppState.connectedAt > 0) {
            TextView separator = secondary(" · "); separator.setTextColor(destinationColor);
            targetLine.addView(separator);
            sessionTimer = new Chronometer(this); sessionTimer.setTextColor(destinationColor);
            sessionTimer.setTextSize(13); sessionTimer.setFontFeatureSettings("tnum");
            sessionTimer.setBase(AppState.connectedAt);
            sessionTimer.setContentDescription(T("Длительность подключения", "Connection duration"));
            sessionTimer.start(); targetLine.addView(sessionTimer);
        }
        LinearLayout.LayoutParams targetLineParams = new LinearLayout.LayoutParams(-1, -2); targetLineParams.topMargin = dp(4);
        main.addView(targetLine, targetLineParams);
        // A disabled button is dimmed to half opacity as a visual cue.
        main.setEnabled(connectionActionEnabled()); main.setAlpha(main.isEnabled() ? 1f : 0.5f);
        main.setFocusable(true); main.setContentDescription(mainButtonText + ", " + destination);
        // Accessibility services then announce the layout as a button.
        main.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
        // A tap connects only when idle with no switch pending, and that path reads selected.id,
        // so selected must be set then. Any other tap drops pending switch state and stops the
        // tunnel.
        main.setOnClickListener(ignored -> { if (!active() && pendingSwitch.isEmpty()) requestVpn(selected.id);
            else { pendingSwitch = ""; pendingProfile = ""; TunnelService.stop(this); } });
        if (motionEnabled()) {
            StateListAnimator motion = new StateListAnimator();
            // The pressed state must be added first, because the empty state set matches every
            // state and would shadow it.
            for (boolean pressed : new boolean[] { true, false }) {
                AnimatorSet animation = new AnimatorSet();
                animation.playTogether(
                        ObjectAnimator.ofFloat(main, View.SCALE_X, pressed ? 0.975f : 1f),
                        ObjectAnimator.ofFloat(main, View.SCALE_Y, pressed ? 0.95f : 1f));
                // Press feedback is quick and the release settles more slowly.
                animation.setDuration(pressed ? 100 : 240);
                animation.setInterpolator(new DecelerateInterpolator());
                motion.addState(
                        pressed ? new int[] { android.R.attr.state_pressed,
                                android.R.attr.state_enabled } : new int[0],
                        animation);
            }
            main.setStateListAnimator(motion);
        }
        dock.addView(main, new LinearLayout.LayoutParams(-1, -2)); root.addView(dock, new LinearLayout.LayoutParams(-1, -2)); }
}
