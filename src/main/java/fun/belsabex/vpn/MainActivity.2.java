package fun.belsabex.vpn;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.ViewModelProvider;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.SecureStore;
import fun.belsabex.vpn.platform.SubscriptionClient;
import fun.belsabex.vpn.platform.SupportPending;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
  private final ExecutorService io = Executors.newFixedThreadPool(2);
  private final Handler main = new Handler(Looper.getMainLooper());
  private SecureStore store;
  private LinearLayout root;
  private ScrollView homeScroll;
  private int homeScrollY;
  private boolean restoringHomeScroll;
  private boolean resumed;
  private TextInputEditText urlField;
  private JSONObject saved = new JSONObject();
  private List<Profiles.Profile> profiles = Collections.emptyList();
  private Profiles.Profile selected;
  private final Map<String, Integer> pageOffsets = new HashMap<>();
  private DiagnosticLogState diagnosticState;
  private int selectedJournal = -1;
  private DiagnosticLogPolicy diagnosticsReading;
  private String page = "home";
  private String draft = "";
  private boolean draftInitialized;
  private String pendingProfile = "";
  private String pendingSwitch = "";
  private boolean awaitingVpnPermission;
  private boolean awaitingVpnSettings;
  private boolean vpnRecoveryRequested;
  private boolean returnedFromVpnSettings;
  private String error = "";
  private final ArrayDeque<String> history = new ArrayDeque<>();
  private SubscriptionClient.Request subscriptionRequest;
  private boolean subscriptionAutomatic;
  private Map<String, Integer> latency = new HashMap<>();
  private int latencySeconds;
  private long latencyDeadline;
  private boolean threeButtonNavigation;
  private BottomSheetDialog vpnRecoverySheet;
  private BypassEdgeFeedbackView bypassEdgeFeedback;
  private ValueAnimator powerTintAnimator;
  private Updates.Offer availableUpdate;
  private String updateMessage = "";
  private boolean awaitingInstallPermission;
  private String appQuery = "";
  private SiteRulesModel siteRulesModel;
  private SiteRulesEditor.State siteRulesState = new SiteRulesEditor.State();
  private Runnable supportDeadline;
  private SupportUpload supportUpload;
  private final ExecutorService supportIo = Executors.newSingleThreadExecutor();
  /**
   * The callback starts disabled, so system back falls through to default handling until it is
   * enabled.
   */
  private final OnBackPressedCallback back = new OnBackPressedCallback(false) {
    @Override public void handleOnBackPressed() {
      goBack();
    }
  };

  @Override public void onCreate(Bundle state) {
    // Apply the OLED palette before inflating any activity view.
    if (BelsaBexApplication.oled(this)) {
      setTheme(R.style.Theme_BelsaBex_OLED);
    }
    super.onCreate(state);
    // Old pending support records are expired off the main thread, on the single-thread support
    // executor.
    supportIo.execute(() -> new SupportPending(getNoBackupFilesDir())
        .expire(System.currentTimeMillis()));
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    awaitingVpnPermission = state != null && state.getBoolean("vpnPermission");
    if (state != null) {
      awaitingVpnSettings = state.getBoolean("vpnSettings");
      vpnRecoveryRequested = state.getBoolean("vpnRecovery");
      returnedFromVpnSettings = state.getBoolean("vpnSettingsReturned");
    }
    error = state == null ? "" : state.getString("uiError", "");
    diagnosticState = new ViewModelProvider(this).get(DiagnosticLogModel.class).state;
    // The ViewModel outlives configuration changes, so it is seeded from the saved bundle only the
    // first time. After process death it is new again and takes the bundle values.
    if (!diagnosticState.initialized) {
      if (state != null) diagnosticState.failure(state.getString("diagnosticFailure", ""));
      diagnosticState.select(state == null ? -1 : state.getInt("diagnosticJournal", -1));
      diagnosticState.initialized = true;
    }
    selectedJournal = diagnosticState.journal;
    diagnosticsReading = diagnosticState.reading;
    store = new SecureStore(this);
    if (state != null) {
      draft = state.getString("draft", "");
      draftInitialized = state.getBoolean("draftInitialized");
      page = state.getString("page", "home");
      pendingProfile = state.getString("pending", "");
      pendingSwitch = state.getString("switch", "");
      ArrayList<String> previousPages = state.getStringArrayList("history");
      if (previousPages != null) history.addAll(previousPages);
    }
    siteRulesModel = new ViewModelProvider(this).get(SiteRulesModel.class);
    // Same rule as the diagnostics state: only a fresh model is filled from the saved draft.
    if (siteRulesModel.state == null) {
      siteRulesModel.state = SiteRulesEditor.State.restore(state == null
          ? null : state.getBundle("siteRulesDraft"));
    }
    siteRulesState = siteRulesModel.state;
    getOnBackPressedDispatcher().addCallback(this, back);
    if (state != null) {
      appQuery = state.getString("appQuery", "");
      awaitingInstallPermission = state.getBoolean("installPermission");
      updateMessage = state.getString("updateMessage", "");
    }
    availableUpdate = UpdateChecks.cached(this);
    UpdateChecks.schedule(this);
    if (state != null) {
      homeScrollY = state.getInt("homeScrollY");
      Bundle offsets = state.getBundle("pageOffsets");
      if (offsets != null) for (String key : offsets.keySet()) pageOffsets.put(key, offsets.getInt(key));
      Bundle values = state.getBundle("latency");
      if (values != null) for (String key : values.keySet()) {
        int value = values.getInt(key);
        // A stored value below zero stands for a server with no reading, so it comes back as null
        // rather than as a number.
        latency.put(key, value < 0 ? null : value);
      }
    }
    if (state != null) {
      latencyDeadline = state.getLong("latencyDeadline", 0);
      // The deadline is on the elapsedRealtime clock, which keeps counting during sleep. When no
      // seconds are left, the restored readings are stale and are dropped.
      latencySeconds = LatencyWindow.remaining(latencyDeadline, SystemClock.elapsedRealtime());
      if (latencySeconds == 0) latency.clear();
    }
    openTileHome(getIntent());
    reload();
    render();
    // The launch auto-connect is claimed through shared application state, so a recreated activity
    // does not start it a second time.
    if (BelsaBexApplication.launchConnection.claim(
        getSharedPreferences("settings", MODE_PRIVATE).getBoolean("autoConnect", false),
        selected != null, active())) {
      root.post(() -> {
        // State can change before the posted task runs, so the activity, the selection and the VPN
        // state are checked again.
        if (!isFinishing() && !isDestroyed() && selected != null && !active())
          requestVpn(selected.id);
      });
    }
  }

  @Override protected void onSaveInstanceState(Bundle state) {
    state.putLong("latencyDeadline", latencyDeadline);
    state.putBoolean("vpnPermission", awaitingVpnPermission);
    state.putBoolean("vpnSettings", awaitingVpnSettings);
    state.putBoolean("vpnRecovery", vpnRecoveryRequested);
    state.putBoolean("vpnSettingsReturned", returnedFromVpnSettings);
    state.putString("diagnosticFailure", diagnosticState.failureCode);
    state.putString("uiError", error);
    state.putBundle("siteRulesDraft", siteRulesState.bundle());
    // The current page's offset is stored first, so the copy below includes it.
    rememberPageOffset();
    Bundle offsets = new Bundle();
    for (Map.Entry<String, Integer> entry : pageOffsets.entrySet())
      offsets.putInt(entry.getKey(), entry.getValue());
    state.putBundle("pageOffsets", offsets);
    Bundle values = new Bundle();
    for (Map.Entry<String, Integer> entry : latency.entrySet()) {
      // A Bundle cannot hold a null int, so a missing reading is written as -1 and turned back
      // into null on restore.
      values.putInt(entry.getKey(), entry.getValue() == null ? -1 : entry.getValue());
    }
    state.putBundle("latency", values);
    // While a restore of the home scroll is still pending, the view's position is not final yet,
    // so the remembered value is kept.
    state.putInt("homeScrollY",
        homeScroll == null || restoringHomeScroll ? homeScrollY : homeScroll.getScrollY());
    state.putBoolean("installPermission", awaitingInstallPermission);
    state.putString("updateMessage", updateMessage);
    state.putInt("diagnosticJournal", selectedJournal);
    // The live field text is newer than draft, so it is captured before saving.
    if (urlField != null) draft = urlField.getText().toString();
    state.putString("appQuery", appQuery);
    state.putString("draft", draft);
    state.putBoolean("draftInitialized", draftInitialized);
    state.putString("page", page);
    state.putString("pending", pendingProfile);
    state.putString("switch", pendingSwitch);
    state.putStringArrayList("history", new ArrayList<>(history));
    super.onSaveInstanceState(state);
  }

  @Override protected void onResume() {
    super.onResume();
    resumed = true;
    if (page.equals("apps")) loadRoutingApps();
    AppState.bypassMaintenance =
        getSharedPreferences("settings", MODE_PRIVATE).getBoolean(bypassAvailabilityKey(), false);
    refreshBypassAvailability();
    applySystemBars();
    main.post(ticker);
    discoverUpdate();
    if (getIntent().getBooleanExtra("showUpdate", false)) {
      // The extra is removed so a later resume does not show the update offer again.
      getIntent().removeExtra("showUpdate");
      if (availableUpdate == null) checkUpdate(); else offerUpdate(availableUpdate);
    }
  }

  @Override protected void onPostResume() {
    super.onPostResume();
    // The recovery sheet is shown only after the resume has fully finished.
    showVpnRecoveryIfNeeded();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (openTileHome(intent)) render();
  }

  private boolean openTileHome(Intent intent) {
    // Opening from the quick settings tile's preferences always lands on home with an empty back
    // stack and the scroll at the top.
    if (!"android.service.quicksettings.action.QS_TILE_PREFERENCES".equals(intent.getAction())) return false;
    page = "home";
    history.clear();
    homeScrollY = 0;
    if (homeScroll != null) homeScroll.scrollTo(0, 0);
    return true;
  }

  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) applySystemBars();
  }

  private void applySystemBars() {
    boolean light = (getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES;
    WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(
        getWindow(), getWindow().getDecorView());
    // Before API 26 the navigation bar icons cannot be switched to dark, so a transparent bar over
    // light content would be unreadable. A solid surface color is used there instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      getWindow().setNavigationBarColor(color(R.color.navigation_surface));
    } else {
      getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Without this, API 29+ may draw a contrast scrim over the transparent navigation bar.
      getWindow().setNavigationBarContrastEnforced(false);
    }
    bars.setAppearanceLightStatusBars(light);
    // With three-button navigation the navigation bar icons always stay light.
    bars.setAppearanceLightNavigationBars(light && !threeButtonNavigation);
  }

  @Override protected void onPause() {
    cancelDiagnosticLatestTravel();
    resumed = false;
    // Only an automatic refresh stops on pause. One the user started keeps running.
    if (subscriptionAutomatic) cancelSubscriptionRefresh();
    main.removeCallbacks(ticker);
    if (bypassEdgeFeedback != null) bypassEdgeFeedback.cancel();
    super.onPause();
  }

  @Override protected void onDestroy() {
    cancelDiagnosticLatestTravel();
    // The field is cleared before the cancel, so nothing that reads it afterwards sees a request
    // that was already cancelled.
    SubscriptionClient.Request request = subscriptionRequest;
    subscriptionRequest = null;
    if (request != null) request.cancel();
    cancelQr();
    if (bypassEdgeFeedback != null) bypassEdgeFeedback.cancel();
    if (powerTintAnimator != null) powerTintAnimator.cancel();
    // Detach before dismissing so the dialog does not call back into a
    // destroyed activity.
    if (vpnRecoverySheet != null) {
      vpnRecoverySheet.setOnDismissListener(null);
      vpnRecoverySheet.dismiss();
      vpnRecoverySheet = null;
    }
    if (supportDeadline != null) main.removeCallbacks(supportDeadline);
    if (supportUpload != null) supportUpload.cancel();
    // shutdownNow interrupts running tasks and drops queued ones, so no background work outlives
    // the activity.
    supportIo.shutdownNow();
    io.shutdownNow();
    AppState.flushJournal();
    super.onDestroy();
  }

  private void reload() {
    try {
      JSONObject current = store.read();
      boolean revoked = current.optBoolean("accessRevoked");
      // Latency readings belong to the old subscription, so a change of URL or body invalidates
      // them.
      if (!saved.optString("url").equals(current.optString("url"))
          || !saved.optString("body").equals(current.optString("body"))) {
        latency.clear();
      }
      // This reacts only to the change from not revoked to revoked, not to every reload while
      // access stays revoked.
      if (!saved.optBoolean("accessRevoked") && revoked) {
        // Access was just revoked: drop the draft and any pending profile or VPN request.
        draft = "";
        draftInitialized = true;
        pendingProfile = "";
        pendingSwitch = "";
        awaitingVpnPermission = false;
      }
      saved = current;
      profiles = current.has("body")
          ? Profiles.display(Profiles.parse(saved.getString("body")), saved.optString("url"))
          : Collections.emptyList();
      String selectedId = saved.optString("selected");
      selected = null;
      for (Profiles.Profile profile : profiles) {
        if (profile.id.equals(selectedId)) {
          selected = profile;
          break;
        }
      }
      // If the saved id no longer matches any profile, the first profile is selected. With no
      // profiles, the selection stays null.
      if (selected == null && !profiles.isEmpty()) selected = profiles.get(0);
    } catch (Exception exception) {
      error = AppState.safeError(exception);
      AppState.log(error);
    }
  }

  private void hideKeyboard() {
    if (root != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(root.getWindowToken(), 0);
  }

  private void navigate(String next) {
    // Navigating to the current page pushes no history entry but still re-renders.
    if (!page.equals(next)) {
      hideKeyboard();
      history.push(page);
      // Entering the logs page starts from its top.
      if (next.equals("logs")) {
        // Entering the logs page always starts it from the top.
        diagnosticState.reenter();
        pageOffsets.put("logs", 0);
      }
    }
    page = next;
    render();
  }

  private void goBack() {
    // Leaving the site rules page is blocked while a save runs. Unsaved edits need confirmation
    // first.
    if (page.equals("sites")) {
      if (siteRulesState.saving) {
        message(T("Дождитесь сохранения правил",
            "Wait for the rules to finish saving"));
        return;
      }
      if (siteRulesState.dirty()) {
        new MaterialAlertDialogBuilder(this)
            .setTitle(T("Не сохранять изменения?", "Discard changes?"))
            .setMessage(T("Сохранённые правила останутся прежними.",
                "Your saved rules will stay unchanged."))
            .setNegativeButton(T("Продолжить редактирование", "Keep editing"), null)
            .setPositiveButton(T("Не сохранять", "Discard"), (dialog, which) -> {
              resetSiteRulesDraft();
              leavePage();
            })
            .show();
        return;
      }
      resetSiteRulesDraft();
    }
    leavePage();
  }

  private void resetSiteRulesDraft() {
    // The model's state is replaced too, so a recreate does not bring back a discarded draft.
    siteRulesState = new SiteRulesEditor.State();
    siteRulesModel.state = siteRulesState;
  }

  private void leavePage() {
    hideKeyboard();
    // With an empty back stack, back goes to home instead of leaving the activity.
    page = history.isEmpty() ? "home" : history.pop();
    render();
  }

}
