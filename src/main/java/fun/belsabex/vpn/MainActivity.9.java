package fun.belsabex.vpn;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.LinearLayout;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.SubscriptionClient;

public final class MainActivity extends AppCompatActivity {
  /**
   * 0 means no in-process gate until the first refresh is recorded.
   */
  private static volatile long nextSubscriptionRefresh;
  private LinearLayout content;
  private boolean busy;
  private String error = "";
  private DiagnosticLogState diagnosticState;
  private Profiles.Profile selected;
  private BottomSheetDialog vpnRecoverySheet;
  private boolean vpnRecoveryRequested;
  private boolean awaitingVpnSettings;
  private boolean returnedFromVpnSettings;
  private boolean subscriptionRefresh;
  private boolean subscriptionAutomatic;
  private SubscriptionClient.Request subscriptionRequest;

  private final ActivityResultLauncher<String> notifications = registerForActivityResult(
      new ActivityResultContracts.RequestPermission(), granted -> {});

  private void addVpnRecoveryActions() {
    boolean denied = vpnConfigurationRestricted() ||
        diagnosticState.failureCode.equals("vpn.permission-policy");
    var section = column();
    section.setTag("vpn.recovery");
    content.addView(section);
    String instructions = denied
        ? errorText("vpn.permission-policy")
        : returnedFromVpnSettings
            ? T("Если у другого приложения выключен «Постоянный VPN» / Always-on, нажмите «Продолжить» и подтвердите запрос Android. Пока вы не продолжите, BelsaBex не подключается.",
                "If Always-on VPN is off for the other app, tap Continue and accept Android’s request. BelsaBex will not connect until you continue.")
            : T("Системный запрос был закрыт или Android не смог его показать.\n\nЕсли окна не было: откройте настройки VPN, выберите прежнее приложение и выключите «Постоянный VPN» / Always-on. Затем вернитесь сюда. Удалять приложение не нужно.",
                "The system request was closed, or Android could not show it.\n\nIf no dialog appeared: open VPN settings, select your previous app and turn off Always-on VPN. Then return here. You do not need to uninstall the app.");
    // Always-on VPN for apps exists only from API 24, so older devices get instructions without
    // it.
    if (!denied && Build.VERSION.SDK_INT < 24) {
      instructions = returnedFromVpnSettings
          ? T("Нажмите «Продолжить» и подтвердите системный запрос VPN. До этого BelsaBex не подключается.",
              "Tap Continue and accept the system VPN request. BelsaBex will not connect before that.")
          : T("Системный запрос был закрыт или Android не смог его показать. Повторите запрос и подтвердите подключение. Если окна нет, проверьте раздел VPN в системных настройках.",
              "The system request was closed, or Android could not show it. Retry and accept the connection. If no dialog appears, check VPN in system settings.");
    }
    String explanation = !denied && diagnosticState.failureCode.equals("vpn.permission-settings-unavailable")
        ? T("Не удалось открыть системные настройки. Откройте настройки Android вручную и найдите раздел VPN.",
            "Could not open system settings. Open Android settings manually and find VPN.") +
            (Build.VERSION.SDK_INT >= 24 ? T(" Если другой клиент назначен постоянным VPN, выключите этот режим у него и вернитесь сюда.",
                " If another app is assigned as Always-on VPN, turn that mode off for it and return here.") : "")
        : instructions;
    var text = text(explanation, 16, false);
    text.setTextColor(color(R.color.secondary_text));
    text.setTag("vpn.recovery.explanation");
    var explanationLayout = new LinearLayout.LayoutParams(-1, -2);
    explanationLayout.topMargin = dp(12);
    explanationLayout.bottomMargin = dp(20);
    section.addView(text, explanationLayout);
    if (!denied) {
      var settings = button(T("Открыть настройки VPN", "Open VPN settings"), !returnedFromVpnSettings,
          () -> {
            dismissVpnRecovery();
            openVpnSettings();
          });
      settings.setTag("vpn.recovery.settings");
      var retry = button(returnedFromVpnSettings
              ? T("Продолжить", "Continue")
              : T("Повторить запрос", "Retry permission request"),
          returnedFromVpnSettings, () -> {
        dismissVpnRecovery();
        // With no selected profile, retry only dismisses the sheet.
        Profiles.Profile profile = selected;
        if (profile != null) {
          requestVpn(profile.id);
        }
      });
      retry.setTag("vpn.recovery.retry");
      // Whichever button has the true flag is added first, with no top margin. That is Continue
      // after returning from settings, and Open VPN settings otherwise.
      section.addView(returnedFromVpnSettings ? retry : settings);
      var retryLayout = new LinearLayout.LayoutParams(-1, -2);
      retryLayout.topMargin = dp(8);
      section.addView(returnedFromVpnSettings ? settings : retry, retryLayout);
    }
  }

  private void dismissVpnRecovery() {
    // Both fields are cleared before dismissing, and the listener is removed, so dismissing here
    // runs no dismiss listener and leaves no stale sheet or pending recovery flag.
    var sheet = vpnRecoverySheet;
    vpnRecoverySheet = null;
    vpnRecoveryRequested = false;
    if (sheet != null) {
      sheet.setOnDismissListener(null);
      sheet.dismiss();
    }
  }

  private void openVpnSettings() {
    String[] targets = Build.VERSION.SDK_INT >= 24
        ? new String[] {Settings.ACTION_VPN_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS}
        : new String[] {Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS};
    // Targets are tried from most to least specific; only when every one throws does this report
    // permission-settings-unavailable.
    for (String action : targets) {
      try {
        // The flag is set before launch because launch can throw; the catch resets it, so it stays
        // true only for the target that actually opened.
        awaitingVpnSettings = true;
        vpnSettings.launch(new Intent(action));
        AppState.log("vpn.settings-opened; " + action);
        return;
      } catch (ActivityNotFoundException | SecurityException e) {
        awaitingVpnSettings = false;
        AppState.log("vpn.settings-unavailable; " + e.getClass().getSimpleName());
      }
    }
    permissionFailed("vpn.permission-settings-unavailable");
  }

  private void startVpn(String id) {
    try {
      ContextCompat.startForegroundService(this,
          new Intent(this, TunnelService.class).setAction("fun.belsabex.vpn.START").putExtra("profile", id));
      // The notification request follows the service start, and its result is ignored: the tunnel
      // starts whether or not it is granted. Only API 33+ needs this runtime permission.
      if (Build.VERSION.SDK_INT >= 33 &&
          ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
              PackageManager.PERMISSION_GRANTED) {
        notifications.launch(Manifest.permission.POST_NOTIFICATIONS);
      }
    } catch (Exception e) {
      error = "vpn.foreground";
      AppState.log(error + "; " + e.getClass().getSimpleName());
      render();
    }
  }

  private void cancelSubscriptionRefresh() {
    var request = subscriptionRequest;
    if (request == null) {
      return;
    }
    // State is cleared before request.cancel(), so anything that runs during cancellation finds no
    // request in flight. A second call returns early.
    subscriptionRequest = null;
    subscriptionRefresh = false;
    subscriptionAutomatic = false;
    busy = false;
    // A cancelled refresh counts as not completed, so the next automatic attempt waits 2 minutes
    // rather than 15.
    recordSubscriptionRefresh(false);
    request.cancel();
    AppState.log("subscription.cancelled");
    render();
  }

  private boolean subscriptionRefreshDue() {
    var state = getSharedPreferences("settings", MODE_PRIVATE);
    long updatedAt = state.getLong("subscriptionRefreshAt", 0);
    long delay = state.getLong("subscriptionRefreshDelay", 0);
    // Both gates must pass. The in-memory one uses the monotonic clock and is static, so it
    // outlives this activity but not the process. The stored one uses wall time, so it survives
    // restarts. Missing preferences read as 0.
    return SystemClock.elapsedRealtime() >= nextSubscriptionRefresh &&
        SubscriptionRefreshSchedule.due(System.currentTimeMillis(), updatedAt, delay);
  }

  private void recordSubscriptionRefresh(boolean immediate) {
    // 15 minutes after a completed refresh, 2 minutes otherwise
    long delay = immediate
        ? 900_000L
        : 120_000L;
    // For example, a completed refresh at elapsedRealtime 1,000,000 blocks automatic refreshes
    // until 1,900,000.
    nextSubscriptionRefresh = SystemClock.elapsedRealtime() + delay;
    getSharedPreferences("settings", MODE_PRIVATE).edit()
        .putLong("subscriptionRefreshAt", System.currentTimeMillis())
        .putLong("subscriptionRefreshDelay", delay)
        .apply();
  }

  private void fetch(String draft, boolean refresh) {
    fetch(draft, refresh, true);
  }

}
