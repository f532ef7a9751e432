package fun.belsabex.vpn;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.text.LineBreaker;
import android.net.VpnService;
import android.os.UserManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.platform.NativePolicy;
import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.SecureStore;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
	private SecureStore store;
	private List<Profiles.Profile> profiles = Collections.emptyList();
	private Profiles.Profile selected;
	private JSONObject saved = new JSONObject();

	private boolean busy;
	private BypassEdgeFeedbackView bypassEdgeFeedback;
	private String pendingProfile = "";
	private String pendingSwitch = "";
	private String error = "";
	private boolean resumed;
	private boolean awaitingVpnPermission;
	private boolean awaitingVpnSettings;
	private boolean returnedFromVpnSettings;

	private LinearLayout content;
	private LinearLayout homeGrid;

	private Map<String, Integer> latency = new HashMap<>();
	private final Map<String, Integer> pageOffsets = new HashMap<>();
	private DiagnosticLogState diagnosticState;
	private int selectedJournal = -1;
	private BottomSheetDialog vpnRecoverySheet;
	private boolean vpnRecoveryRequested;

	/**
	 * Order matters: "vpn.permission-policy" must be tested before the broader "vpn.permission"
	 * prefix. Any unmatched code, including an empty one, falls through to the generic connect
	 * message.
	 */
	private String briefError(String severe) {
		if (severe.startsWith("vpn.rtc"))
			return T("RTC-подключение не установлено",
					"RTC connection unavailable");
		if (severe.startsWith("vpn.wdtt"))
			return T("Не удалось подключить обход ограничений",
					"Could not connect using restriction bypass");
		if (severe.equals("native.bypass-maintenance"))
			return T("Обход белых списков на техработах",
					"Allowlist bypass is under maintenance");
		if (severe.equals("native.update-required"))
			return T("Обновите BelsaBex для подключения",
					"Update BelsaBex to connect");
		if (severe.equals("vpn.health-unconfirmed"))
			return T("Проверьте соединение", "Check connection");
		if (severe.equals("vpn.network-blocked"))
			return T("Android ограничил сеть",
					"Android restricted network access");
		if (severe.equals("vpn.permission-policy"))
			return T("VPN ограничен администратором",
					"VPN restricted by administrator");
		if (severe.startsWith("vpn.permission"))
			return T("Нет разрешения VPN", "VPN permission required");
		if (severe.equals("vpn.cleanup-failed"))
			return T("Не удалось отключить VPN", "Could not stop VPN");
		if (severe.equals("vpn.offline"))
			return T("Нет доступной сети", "No network available");
		if ("vpn.https-timeout".equals(severe) || "vpn.timeout".equals(severe))
			return T("Сервер не ответил", "Server did not respond");
		if (severe.startsWith("subscription."))
			return T("Подписка не обновлена", "Subscription not refreshed");
		if (severe.startsWith("storage."))
			return T("Не удалось сохранить данные", "Could not save data");
		return T("Не удалось подключиться", "Could not connect");
	}

	private boolean bypassEnabled() {
		// True only when the saved subscription URL is supported and the preference is on. A
		// missing preference counts as off.
		return NativePolicy.supportedURL(saved.optString("url"))
				&& getSharedPreferences("settings", MODE_PRIVATE).getBoolean("bypassEnabled",
						false);
	}

	private void applyBypass(boolean enabled) {
		// Runs before the guard so that toggling still stops a running subscription refresh, even
		// when the toggle itself is ignored.
		if (canCancelSubscriptionRefresh())
			cancelSubscriptionRefresh();
		// While busy, mid-switch or in a transitional phase, the toggle is dropped and the screen
		// is re-rendered to show the unchanged state.
		if (busy || !pendingSwitch.isEmpty() || (AppState.connection.phase() != ConnectionLifecycle.Phase.IDLE
				&& AppState.connection.phase() != ConnectionLifecycle.Phase.FAILED
				&& AppState.connection.phase() != ConnectionLifecycle.Phase.CONNECTED)) {
			render();
			return;
		}
		// Read before the write so the feedback check below compares the old mode with the new
		// one.
		boolean wasEnabled = bypassEnabled();
		// commit() is synchronous, so a failed write is reported at once and nothing else changes.
		if (!getSharedPreferences("settings", MODE_PRIVATE).edit()
				.putBoolean("bypassEnabled", enabled).commit()) {
			error = "storage.write";
			render();
			return;
		}
		if (!enabled && bypassEdgeFeedback != null)
			bypassEdgeFeedback.cancel();
		if (!enabled)
			TunnelService.confirmBypassWiFi(null);
		AppState.log(enabled
				? "connection.mode-requested; bypass"
				: "connection.mode-requested; direct");
		// A live tunnel is stopped, and its profile is kept in pendingSwitch so it can come back
		// up in the new mode.
		if (AppState.connection.phase() == ConnectionLifecycle.Phase.CONNECTED) {
			pendingSwitch = AppState.connection.profileId();
			TunnelService.stop(this);
		}
		render();
		if (BypassEdgeFeedbackPolicy.shouldAcknowledge(
				wasEnabled, enabled, true, resumed) && bypassEdgeFeedback != null)
			bypassEdgeFeedback.play(motionEnabled());
	}

	private void connectionIssue(String code) {
		openDiagnostics(code);
	}

	private void openDiagnostics(String source) {
		// Selection and scroll position are reset so the logs page opens at the top on the new
		// failure.
		diagnosticState.failure(source);
		selectedJournal = -1;
		diagnosticState.select(-1);
		pageOffsets.put("logs", 0);
		navigate("logs");
	}

	/**
	 * At 2^40 bytes and above, TB units are used; below that, GB units of 2^30 bytes. Whole
	 * multiples print with no decimal: 2147483648 gives "2 GB" and 1610612736 gives "1.5 GB".
	 */
	private String bytes(double value) {
		double tib = 1099511627776d;
		boolean terabytes = value >= tib;
		return String.format(ru() ? new Locale("ru") : Locale.ENGLISH,
				value % (terabytes ? tib : 1073741824d) == 0 ? "%.0f " : "%.1f ",
				value / (terabytes ? tib : 1073741824d))
				+ T(terabytes ? "ТБ" : "ГБ", terabytes ? "TB" : "GB");
	}

	private String date(long seconds) {
		// Non-positive or out-of-range values give an empty string. Inside the range, seconds *
		// 1000 cannot overflow a long.
		if (seconds <= 0 || seconds > 253_402_300_799L)
			return "";
		return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM,
						ru() ? new Locale("ru") : Locale.ENGLISH)
				.format(new Date(seconds * 1000));
	}

	private MaterialButton icon(int res, String description, Runnable action) {
		MaterialButton button = new MaterialButton(this, null,
				com.google.android.material.R.attr.materialIconButtonStyle);
		button.setIconResource(res);
		// The disabled state set comes first because ColorStateList uses the first matching entry.
		// The empty set matches every other state.
		button.setIconTint(new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, new int[0]},
				new int[] {color(fun.belsabex.vpn.R.color.disabled_icon),
						color(fun.belsabex.vpn.R.color.secondary_text)}));
		button.setIconSize(dp(24));
		button.setIconPadding(0);
		button.setPadding(dp(12), 0, dp(12), 0);
		button.setMinWidth(dp(48));
		button.setMinimumWidth(dp(48));
		button.setContentDescription(description);
		button.setOnClickListener(ignored -> action.run());
		button.setLayoutParams(new LinearLayout.LayoutParams(dp(52), dp(52)));
		return button;
	}

	private void simpleLineBreaks(TextView view) {
		view.setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE);
		view.setHyphenationFrequency(LineBreaker.HYPHENATION_FREQUENCY_NONE);
	}

	private void locationGrid() {
		// Width is capped at 600dp, and 24dp is subtracted before choosing columns. For example, a
		// 411dp screen gives 387.
		int screenWidth = Math.min(600, getResources().getConfiguration().screenWidthDp);
		int width = screenWidth - 16 - 8;
		int columns = HomeLayout.columns(width, getResources().getConfiguration().fontScale);
		LinearLayout grid = column();
		homeGrid = grid;
		grid.setTag("home.locations.grid");
		content.addView(grid);
		int span;
		// The loop advances by each row's span. A row with fewer remaining profiles is padded with
		// Space views so its tiles keep equal weight.
		for (int index = 0; index < profiles.size(); index += span) {
			// Automatic locations take a whole row of their own.
			span = profiles.get(index).nativeAutomatic
					|| profiles.get(index).legacyAutomatic() ? 1 : columns;
			LinearLayout row = new LinearLayout(this);
			row.setBaselineAligned(false);
			row.setMinimumHeight(dp(72));
			for (int column = 0; column < span; column++) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						0, -1, 1);
				if (column > 0)
					params.setMarginStart(dp(8));
				int profileIndex = index + column;
				row.addView(profileIndex < profiles.size()
						? locationTile(profiles.get(profileIndex))
						: new Space(this), params);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					-1, -2);
			params.bottomMargin = dp(10);
			grid.addView(row, params);
		}
	}

	private View locationTile(Profiles.Profile profile) {
		// Assumes selected is non-null whenever the grid is built.
		boolean isSelected = selected.id.equals(profile.id);
		LinearLayout tile = new LinearLayout(this);
		tile.setPadding(dp(12), dp(12), dp(10), dp(12));
		tile.setGravity(Gravity.CENTER_VERTICAL);
		tile.setMinimumHeight(dp(72));
		tile.setBackground(surface(isSelected
				? fun.belsabex.vpn.R.color.selection
				: fun.belsabex.vpn.R.color.surface_container,
				isSelected ? fun.belsabex.vpn.R.color.selection_outline : 0, 12));
		tile.setClipToOutline(true);
		tile.setTag("home.location." + profile.id);
		TypedValue ripple = new TypedValue();
		getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
		tile.setForeground(ContextCompat.getDrawable(this, ripple.resourceId));
		tile.setFocusable(true);
		tile.setClickable(true);
		FrameLayout emblem = new FrameLayout(this);
		emblem.setTag("home.location.emblem." + profile.id);
		emblem.setClipChildren(false);
		emblem.addView(locationEmblem(profile, 24),
				new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
		LinearLayout.LayoutParams emblemParams = new LinearLayout.LayoutParams(dp(28), dp(28));
		emblemParams.setMarginEnd(dp(6));
		tile.addView(emblem, emblemParams);
		if (isSelected) {
			ImageView check = new ImageView(this);
			check.setImageResource(fun.belsabex.vpn.R.drawable.ic_check);
			check.setImageTintList(ColorStateList.valueOf(color(fun.belsabex.vpn.R.color.on_primary)));
			check.setPadding(dp(3), dp(3), dp(3), dp(3));
			check.setBackground(surface(fun.belsabex.vpn.R.color.primary, 0, 10));
			check.setTag("home.location.selected");
			check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			emblem.addView(check,
					new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.BOTTOM | Gravity.END));
		}
		LinearLayout labels = column();
		tile.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
		LinearLayout titleRow = new LinearLayout(this);
		titleRow.setGravity(Gravity.CENTER_VERTICAL);
		TextView name = text(tileName(profile), 16, false);
		name.setTag("home.location.title." + profile.id);
		simpleLineBreaks(name);
		titleRow.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
		labels.addView(titleRow);
		if (isSelected)
			name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		String description = profile.nativeAutomatic || profile.legacyAutomatic()
				? T("По доступным ресурсам", "By available resources")
				: profile.mobile
				? T("Мобильная сеть", "Mobile network")
				: locationDescription(profile);
		LocationDetails details = new LocationDetails(this);
		details.reserveText(description);
		// A missing key shows the description, a key mapped to null shows "Unavailable", and a
		// number shows milliseconds.
		String visibleLatency = latency.containsKey(profile.id)
				? latency.get(profile.id) == null
				? T("Нет замера", "Unavailable")
				: latency.get(profile.id) + T(" мс", " ms")
				: description;
		TextView detail = secondary(visibleLatency);
		detail.setTextSize(13);
		detail.setTag("home.location.detail." + profile.id);
		simpleLineBreaks(detail);
		if (latency.containsKey(profile.id)) {
			detail.setTag("home.latency");
			// Tabular digits keep the tile text from shifting width as latency values change.
			detail.setFontFeatureSettings("tnum");
		}
		details.addView(detail);
		labels.addView(details);
		String latencyDescription = latency.containsKey(profile.id)
				? latency.get(profile.id) == null
				? T(", задержка неизвестна", ", latency unavailable")
				: ", " + latency.get(profile.id) + T(" мс", " ms")
				: "";
		tile.setContentDescription(locationName(profile)
				+ (description.isEmpty() ? "" : ", " + description)
				+ latencyDescription
				+ (isSelected ? T(", выбрано", ", selected") : ""));
		tile.setSelected(isSelected);
		tile.setOnClickListener(ignored -> choose(profile));
		// Tiles are announced as checkable radio buttons, so screen readers report which location
		// is chosen.
		ViewCompat.setAccessibilityDelegate(tile, new AccessibilityDelegateCompat() {
			@Override
			public void onInitializeAccessibilityNodeInfo(View host,
					AccessibilityNodeInfoCompat info) {
				super.onInitializeAccessibilityNodeInfo(host, info);
				info.setClassName("android.widget.RadioButton");
				info.setCheckable(true);
				info.setChecked(isSelected);
			}
		});
		// Children are hidden from accessibility so the tile reads as one node using its content
		// description.
		for (int index = 0; index < tile.getChildCount(); index++)
			tile.getChildAt(index).setImportantForAccessibility(
					View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		return tile;
	}

	private View locationEmblem(Profiles.Profile profile, int size) {
		// A flag emoji is used only for a recognised country on a non-mobile profile. Otherwise a
		// tinted icon is shown.
		if (LocationFlags.country(profile.emoji) != null && !profile.mobile) {
			TextView emoji = text(profile.emoji, 24, false);
			emoji.setIncludeFontPadding(false);
			emoji.setGravity(Gravity.CENTER);
			emoji.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			return emoji;
		}
		ImageView fallback = new ImageView(this);
		fallback.setImageResource(profile.mobile
				? fun.belsabex.vpn.R.drawable.ic_mobile
				: fun.belsabex.vpn.R.drawable.ic_globe);
		fallback.setImageTintList(ColorStateList.valueOf(color(fun.belsabex.vpn.R.color.secondary_text)));
		fallback.setPadding(0, 0, 0, 0);
		fallback.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		return fallback;
	}

	private void choose(Profiles.Profile profile) {
		// Re-selecting the current profile does nothing, so a running tunnel is not restarted.
		if (selected.id.equals(profile.id))
			return;
		ConnectionLifecycle.Phase phase = AppState.connection.phase();
		boolean connecting =
				phase == ConnectionLifecycle.Phase.CONNECTED
				|| phase == ConnectionLifecycle.Phase.STARTING
				|| phase == ConnectionLifecycle.Phase.VERIFYING
				|| phase == ConnectionLifecycle.Phase.AWAITING_PERMISSION
				|| !pendingSwitch.isEmpty();
		try {
			// The store is updated first. If it throws, selected keeps the old profile and only
			// the error is shown.
			store.select(profile.id);
			selected = profile;
			error = "";
			// While the permission dialog is open, the new choice replaces the profile that the
			// grant will start.
			if (awaitingVpnPermission)
				pendingProfile = profile.id;
			else if (connecting) {
				pendingSwitch = profile.id;
				// With a switch already pending and the tunnel stopping, a second stop is not
				// issued.
				if (phase != ConnectionLifecycle.Phase.STOPPING) TunnelService.stop(this);
			}
			render();
		} catch (Exception e) {
			error = AppState.safeError(e);
			render();
		}
	}

	private void requestVpn(String id) {
		cancelSubscriptionRefresh();
		// Ignored while any connect, permission or settings flow is already running, or when the
		// id is not among the loaded profiles.
		if (busy || active() || awaitingVpnPermission || awaitingVpnSettings) return;
		Profiles.Profile profile = null;
		for (Profiles.Profile item : profiles)
			if (item.id.equals(id)) {
				profile = item;
				break;
			}
		if (profile == null) return;
		pendingProfile = id;
		error = "";
		returnedFromVpnSettings = false;
		AppState.log("connection.requested");
		try {
			// prepare returns null when permission is already held. Otherwise it returns the
			// consent intent, which cannot be shown under a DISALLOW_CONFIG_VPN restriction.
			Intent permission = VpnService.prepare(this);
			if (permission != null) {
				if (vpnConfigurationRestricted()) {
					permissionFailed("vpn.permission-policy");
					return;
				}
				awaitingVpnPermission = true;
				AppState.log("vpn.permission-requested");
				vpnPermission.launch(permission);
			} else {
				AppState.log("vpn.permission-already-granted");
				startVpn(id);
			}
		} catch (RuntimeException e) {
			awaitingVpnPermission = false;
			AppState.log("vpn.permission-unavailable; " + e.getClass().getSimpleName());
			permissionFailed("vpn.permission-unavailable");
		}
	}

	private boolean vpnConfigurationRestricted() {
		try {
			UserManager users = (UserManager) getSystemService(USER_SERVICE);
			return users != null
					&& users.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN);
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	private void permissionFailed(String code) {
		// An active administrator restriction overrides whatever code the caller passed.
		if (vpnConfigurationRestricted()) code = "vpn.permission-policy";
		error = code;
		AppState.log(code);
		returnedFromVpnSettings = false;
		vpnRecoveryRequested = true;
		render();
		showVpnRecoveryIfNeeded();
	}

	private void showVpnRecoveryIfNeeded() {
		// Recovery is deferred until the activity is resumed and no permission, settings flow or
		// sheet is pending. vpnRecoveryRequested stays set until then.
		if (!vpnRecoveryRequested || !resumed || isFinishing() || isDestroyed()
				|| awaitingVpnSettings || awaitingVpnPermission || vpnRecoverySheet != null)
			return;
		// The request is dropped, not shown, once the tunnel is active or no profile is selected.
		if (active() || selected == null) {
			vpnRecoveryRequested = false;
			return;
		}
		vpnRecoveryRequested = false;
		openDiagnostics(error);
	}

}
