package fun.belsabex.vpn;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Network;
import android.net.VpnService;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;

import fun.belsabex.vpn.core.AppSelection;
import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.core.LocationLabels;
import fun.belsabex.vpn.core.VpnConsent;
import fun.belsabex.vpn.platform.LocationCatalog;
import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.SecureStore;
import fun.belsabex.vpn.platform.SubscriptionClient;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    /**
     * Static so the refresh schedule outlives activity recreation; volatile because more than one
     * thread can touch it.
     */
    private static volatile long nextSubscriptionRefresh;
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private SecureStore store;
    private JSONObject saved = new JSONObject();
    private List<Profiles.Profile> profiles = Collections.emptyList();
    private Profiles.Profile selected;
    private boolean busy;
    private String page = "home";
    private String displayedPage = "";
    private final Map<String, Integer> pageOffsets = new HashMap<>();
    private String draft = "";
    private boolean draftInitialized;
    private String pendingProfile = "";
    private String pendingSwitch = "";
    private String error = "";
    private String lastSignature = "";
    private boolean resumed;
    private boolean awaitingVpnPermission;
    private boolean awaitingVpnSettings;
    private boolean returnedFromVpnSettings;
    private boolean vpnRecoveryRequested;
    private BottomSheetDialog vpnRecoverySheet;
    private boolean pinging;
    private boolean autoChecking;
    private boolean updating;
    private boolean verifyingUpdate;
    private boolean waitingInstallStop;
    private long installStopDeadline;
    private final ArrayDeque<String> history = new ArrayDeque<>();
    private Map<String, Integer> latency = new HashMap<>();
    private long latencyGeneration;
    private long latencyDeadline;
    private int latencySeconds;
    private Updates.Offer availableUpdate;
    private String updateMessage = "";
    private String updateSignature = "";
    private LinearLayout root;
    private MaterialToolbar toolbar;
    private boolean threeButtonNavigation;
    private ScrollView homeScroll;
    private boolean restoringHomeScroll;
    private LinearLayout homeBody;
    private LinearLayout homeSummary;
    private FrameLayout homeRefresh;
    private FrameLayout homePing;
    private LinearLayout homeGrid;
    private TextView homeCount;
    private LinearLayout homeUpdates;
    private LinearLayout homeDock;
    private MaterialButton importSubmit;
    private FloatingActionButton diagnosticsLatest;
    private int diagnosticsLatestAnimationGeneration;
    private boolean diagnosticsLatestShown;
    private boolean diagnosticsProgrammaticScroll;
    private boolean diagnosticsUpdatingDocument;
    private boolean diagnosticsTouching;
    private boolean diagnosticsFlinging;
    private boolean diagnosticsJumpPending;
    private FrameLayout diagnosticsViewport;
    private final DiagnosticLogPolicy.Travel diagnosticsTravel = new DiagnosticLogPolicy.Travel();
    private ValueAnimator diagnosticsTravelAnimator;
    private int diagnosticsTravelGeneration;
    private DiagnosticLogPolicy diagnosticsReading;
    private boolean diagnosticsReaderScrollPending;
    private int diagnosticFallbackY;
    private int diagnosticAnchor = -1;
    private int diagnosticAnchorScreenY;
    private boolean diagnosticExportFailed;
    private boolean preparingDiagnostics;
    /**
     * -1 shows the current session's log; 0 and up index AppState.previousLogs().
     */
    private int selectedJournal = -1;
    private String summarySignature = "";
    private String gridSignature = "";
    private String dockSignature = "";
    private String bannerSignature = "";
    private Integer powerFill;
    private ValueAnimator powerTintAnimator;
    private Chronometer sessionTimer;
    private DiagnosticLogState diagnosticState;
    private MenuItem diagnosticShareAction;
    private TextView diagnostics;
    private TextView exclusionStatus;
    private MaterialButton applyExclusions;
    private LinearLayout appRows;
    private List<AppSelection.Entry> installedApps;
    private boolean appsLoadFailed;
    private String appQuery = "";
    /**
     * sizeOf is not overridden, so the limit is 64 icons, not 64 bytes.
     */
    private final LruCache<String, Bitmap> appIcons = new LruCache<>(64);
    private final RoutingInventoryLoad inventoryLoad = new RoutingInventoryLoad();
    private TextView downloadProgress;
    private LinearProgressIndicator downloadBar;
    private SiteRulesModel siteRulesModel;
    private SiteRulesEditor.State siteRulesState = new SiteRulesEditor.State();
    private volatile long appRowsGeneration;
    private MaterialButton qrButton;
    private MaterialButton qrCameraButton;
    private TextView qrInfo;
    private String qrStatus = "";
    private boolean subscriptionAutomatic;
    private boolean subscriptionRefresh;
    private SubscriptionClient.Request subscriptionRequest;

    private String displayedJournal() {
        // A negative index selects the current session's log.
        if (selectedJournal < 0) {
            return AppState.diagnostics();
        }
        List<String> logs = AppState.previousLogs();
        // An index past the end of the saved logs falls back to the current session's log.
        return selectedJournal < logs.size() ? logs.get(selectedJournal) : AppState.diagnostics();
    }
    private String actionFeedbackText = "";
    private String actionFeedbackPage = "";
    private TextView actionFeedback;
    private TextInputEditText urlField;
    private ScrollView pageScroll;
    private ScrollView pendingPageRestore;
    private ViewTreeObserver.OnPreDrawListener pageRestoreListener;
    private int homeScrollY;
    private long nextBypassStatusCheck;
    private static String bypassAvailabilityKey() {
        return "privateBypassMaintenanceV2";
    }

    private BypassEdgeFeedbackView bypassEdgeFeedback;

    private long qrGeneration;

    private Insets navigationInsets = Insets.NONE;
    private final Paint navigationPaint = new Paint();
    private boolean qrReading;
    private CancellationSignal qrCancellation;

    private boolean awaitingInstallPermission;

    /**
     * Starts disabled so system back works normally until in-app history exists.
     */
    private final OnBackPressedCallback back = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            goBack();
        }
    };
    private final Runnable ticker = new Runnable(){public void run(){
        refreshBypassAvailability();
        if(!resumed)return;
        // The subscription refreshes on its own only when nothing else is in flight, the user is
        // on home, access is not revoked and a URL is stored. The fetch is not started while a
        // connection is being set up or torn down.
        if(!busy&&!pinging&&!awaitingVpnPermission&&pendingSwitch.isEmpty()&&canRefreshSubscription()&&page.equals("home")&&!saved.optBoolean("accessRevoked")&&!saved.optString("url").isEmpty()&&subscriptionRefreshDue()){fetch(saved.optString("url"),true,false);}
        updateLatencyWindow();
        if(waitingInstallStop){
            // Installing waits until the VPN has fully stopped. If it is still active after
            // installStopDeadline, the wait is dropped and the user must tap Install again.
            if(!active()){waitingInstallStop=false;requestInstall();}
            else if(SystemClock.elapsedRealtime()>installStopDeadline){waitingInstallStop=false;updateMessage=T("VPN ещё отключается. Дождитесь отключения и нажмите «Установить» снова.","VPN is still disconnecting. Wait, then tap Install again.");render();}
        }
        String downloadSignature=UpdateDownload.running+"|"+UpdateDownload.error+"|"+(Updates.downloaded(MainActivity.this)!=null);
        // The signature changes only when the download state changes, so these pages re-render
        // once per change and not on every tick.
        if(!downloadSignature.equals(MainActivity.this.updateSignature)){MainActivity.this.updateSignature=downloadSignature;if(page.equals("updates")||page.equals("settings")||page.equals("home"))render();}
        // The bar is refreshed every tick, even when the signature is unchanged, so percent
        // progress stays live.
        if(downloadBar!=null){downloadBar.setProgressCompat(UpdateDownload.percent,true);downloadProgress.setText(UpdateDownload.percent+" %");}
        // A failed connection drops any queued switch. A queued switch starts only once the old
        // connection reaches IDLE. The slot is cleared before selecting, so a failure is reported
        // once in error and not retried every tick.
        if(AppState.connection.phase()==ConnectionLifecycle.Phase.FAILED){pendingSwitch="";} if(!pendingSwitch.isEmpty()&&AppState.connection.phase()==ConnectionLifecycle.Phase.IDLE){String next=pendingSwitch;pendingSwitch="";try{store.select(next);reload();requestVpn(next);}catch(Exception e){error=AppState.safeError(e);}}
        // Home re-renders only when phase, restore flag, error or route health changes.
        String signature=AppState.connection.phase()+"|"+AppState.restoring+"|"+AppState.error+"|"+AppState.routeHealth;
        if(!signature.equals(lastSignature)){
            // Reload the stored subscription once access has been revoked.
            if (AppState.error.equals("subscription.access-denied")) reload();
            lastSignature=signature;
            if(page.equals("home"))render(); else if(page.equals("apps"))exclusionState();
        }
        if(diagnostics!=null&&page.equals("logs"))refreshDiagnostics();
        // The ticker re-posts itself every 600 ms only while resumed. The early return above ends
        // the loop, so it has to be posted again on resume.
        main.postDelayed(this,600);
    }};
    private Runnable supportDeadline;
    private long supportNextAttempt;
    private final ActivityResultLauncher<Intent> vpnPermission = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),r->{
        // A result with no request in flight is ignored, so a stale result cannot start a VPN.
        if(!awaitingVpnPermission)return;
        awaitingVpnPermission=false;
        // Consent counts only when VpnService.prepare returns null, meaning permission is now
        // held. The result code is passed to VpnConsent together with that check. The catch turns
        // a throwing prepare into the same failure path.
        try{boolean granted=VpnService.prepare(this)==null;VpnConsent.Outcome outcome=VpnConsent.outcome(granted,r.getResultCode()==RESULT_OK);AppState.log("vpn.permission-result; code="+r.getResultCode()+"; "+outcome.name().toLowerCase(Locale.ROOT));if(outcome==VpnConsent.Outcome.GRANTED&&!pendingProfile.isEmpty())startVpn(pendingProfile);else permissionFailed("vpn.permission");
        }catch(RuntimeException e){
            AppState.log("vpn.permission-unavailable; "+e.getClass().getSimpleName());
            permissionFailed("vpn.permission-unavailable");
        }
    });
    private final ActivityResultLauncher<Intent> vpnSettings = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),r->{
        if(!awaitingVpnSettings)return;
        awaitingVpnSettings=false;
        AppState.log("vpn.settings-returned");
        returnedFromVpnSettings=true;
        vpnRecoveryRequested=true;
        showVpnRecoveryIfNeeded();
    });
    /**
     * The outcome is ignored; without the permission, notifications are simply not shown.
     */
    private final ActivityResultLauncher<String> notifications = registerForActivityResult(new ActivityResultContracts.RequestPermission(),ok->{});

    private final ActivityResultLauncher<Intent> qrImage = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result->{
        if(result.getResultCode()==RESULT_OK&&result.getData()!=null&&result.getData().getData()!=null){readQr(result.getData().getData());}
    });
    private final ActivityResultLauncher<Intent> qrCamera = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result->{
        // A scan result is dropped if the user has left the import page, an operation is running
        // or a connection is active. This keeps a late result from overwriting the draft.
        if(result.getResultCode()!=RESULT_OK||result.getData()==null||!importSurface()||busy||active())return;
        Intent data=result.getData();
        // The camera screen may ask to pick a gallery image instead.
        if(data.getBooleanExtra("qr.image",false)){pickQrImage();return;}
        // A scanned value that QRImages rejects leaves the draft untouched and only sets the
        // status to "qr.address".
        try{draft=QRImages.select(Collections.singletonList(data.getStringExtra("qr.address")));draftInitialized=true;if(urlField!=null)urlField.setText(draft);qrStatus="qr.ready";}
        catch(Exception error){qrStatus="qr.address";}
        refreshQr();
    });
    private final ActivityResultLauncher<Intent> installPermission = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),r->{
        if(!awaitingInstallPermission)return;
        awaitingInstallPermission=false;
        if(canInstallPackages())requestInstall();else{updateMessage=T("Разрешение не выдано. Файл сохранён: нажмите «Установить», когда будете готовы.","Permission was not granted. The file is saved; tap Install when ready.");render();}
    });

    private final ExecutorService supportIo = Executors.newSingleThreadExecutor();
    private SupportUpload supportUpload;
    private String supportReceipt = "";
    private String supportFailure = "";

    /**
     * Runs off the main thread because it does network I/O. The result is applied on the main
     * thread, skipped once the activity is destroyed, and persisted so it survives restarts. On
     * failure the previous value stays.
     */
    private void readBypassMaintenance(Network network){
        try{
            boolean maintenance=SubscriptionClient.bypassMaintenance(network);
            main.post(()->{
                if(isDestroyed())return;
                AppState.bypassMaintenance=maintenance;
                getSharedPreferences("settings",MODE_PRIVATE).edit().putBoolean("bypassMaintenance",maintenance).apply();
                render();
            });
        }catch(Exception ignored){}
    }

    private boolean ru() {
        // A missing or unrecognized language value yields Russian; only "en" selects English.
        return !"en".equals(getSharedPreferences("settings", MODE_PRIVATE).getString("language", "ru"));
    }

    private String T(String ru, String en) {
        return ru() ? ru : en;
    }

    // Labels follow the app-language preference, not the device locale.
    private String locationName(Profiles.Profile profile) {
        // Mobile and automatic profiles use the built-in labels; all others take their name from
        // the remote catalog.
        return profile.mobile || profile.nativeAutomatic || profile.legacyAutomatic()
                ? LocationLabels.name(profile.name, profile.mobile, ru())
                : RemoteLocationCatalog.name(profile, ru());
    }

    private String locationDescription(Profiles.Profile profile) {
        LocationCatalog.Entry entry = RemoteLocationCatalog.entry(profile);
        if (profile.nativeAutomatic) return T("По доступным ресурсам", "By available resources");
        if (profile.mobile) return T("Только для мобильной сети", "Mobile networks only");
        // Without a catalog entry, the profile's own description is shown.
        return entry == null ? profile.description : entry.detail(ru(), profile.description);
    }

    private int dp(float v) {
        // Rounds to whole pixels. For example, 16 dp at density 2.75 gives 44 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private int color(int resource) {
        // OLED mode swaps surface colors for their OLED counterparts; other resources pass through
        // unchanged.
        if (BelsaBexApplication.oled(this)) {
            if (resource == R.color.surface || resource == R.color.navigation_surface) resource = R.color.oled_surface;
            else if (resource == R.color.surface_container) resource = R.color.oled_container;
        }
        return ContextCompat.getColor(this, resource);
    }

    private String appearanceLabel() {
        String identity;
        String label;
        if ("system".equals(BelsaBexApplication.appearance(this))) {
            identity = "Как на устройстве";
            label = "System default";
        } else if (BelsaBexApplication.oled(this)) {
            identity = "Чёрная (OLED)";
            label = "Black (OLED)";
        } else if (BelsaBexApplication.light(this)) {
            identity = "Светлая";
            label = "Light";
        } else {
            identity = "Тёмная";
            label = "Dark";
        }
        return T(identity, label);
    }

    private void chooseAppearance(int choice) {
        String current = BelsaBexApplication.appearance(this);
        // Choice 1 is light, 2 is OLED, 3 follows the system, and any other value means dark.
        String next = choice == 1 ? "light" : choice == 2 ? "oled" : choice == 3 ? "system" : "dark";
        if (current.equals(next)) return;
        getSharedPreferences("settings", MODE_PRIVATE).edit()
                .putString("appearance", next).apply();
        // Recreate only when applying the appearance left the night mode unchanged.
        int currentMode = AppCompatDelegate.getDefaultNightMode();
        BelsaBexApplication.applyAppearance(this);
        // A changed default night mode makes AppCompat recreate the activity by itself, so
        // recreating here as well would restart it twice. A theme change that keeps the same night
        // mode gets no automatic restart, so it needs this explicit one.
        if (currentMode == AppCompatDelegate.getDefaultNightMode()) recreate();
    }

    private boolean active() {
        ConnectionLifecycle.Phase phase=AppState.connection.phase();
        // STOPPING and every other phase except IDLE and FAILED count as active.
        return phase!=ConnectionLifecycle.Phase.IDLE&&phase!=ConnectionLifecycle.Phase.FAILED;
    }

    /**
     * Refresh is allowed when disconnected or fully connected, never while connecting or stopping.
     */
    private boolean canRefreshSubscription(){return !active()||AppState.connection.phase()==ConnectionLifecycle.Phase.CONNECTED;}

    /**
     * While stopping, the action stays disabled unless a switch is queued to follow the stop.
     */
    private boolean connectionActionEnabled(){return (!busy||subscriptionRequest!=null||active())&&(AppState.connection.phase()!=ConnectionLifecycle.Phase.STOPPING||!pendingSwitch.isEmpty());}

}
