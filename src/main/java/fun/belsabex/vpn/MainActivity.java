/*
 * Builds the whole interface of a VPN client in code: a home screen of locations with a connection
 * dock, a subscription import form, and pages for settings, split tunnelling, app routing, updates
 * and diagnostics. Navigation changes a string page key and calls render. render either patches
 * the home screen in place or empties the root and rebuilds the toolbar, the feedback line and a
 * scrolling page whose helpers append to the shared content field. A 600 ms ticker on the main
 * handler polls the shared connection state, schedules subscription refreshes, drives queued
 * profile switches and repaints when a state signature changes. Network, storage, QR, update and
 * support work runs on executors and posts back to the main handler, where generation counters or
 * request identity checks drop stale results.
 */
package fun.belsabex.vpn;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.StatusBarManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.RippleDrawable;
import android.graphics.text.LineBreaker;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fun.belsabex.vpn.core.AppSelection;
import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.core.DiagnosticHistory;
import fun.belsabex.vpn.core.InstalledReleaseNotes;
import fun.belsabex.vpn.core.LocationLabels;
import fun.belsabex.vpn.core.RouteHealth;
import fun.belsabex.vpn.core.SubscriptionAddress;
import fun.belsabex.vpn.core.SubscriptionMetadata;
import fun.belsabex.vpn.core.VpnConsent;
import fun.belsabex.vpn.platform.LocationCatalog;
import fun.belsabex.vpn.platform.NativeControlPolicy;
import fun.belsabex.vpn.platform.NativePolicy;
import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.SecureStore;
import fun.belsabex.vpn.platform.SubscriptionClient;
import fun.belsabex.vpn.platform.SubscriptionNetworks;
import fun.belsabex.vpn.platform.SupportPending;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Activity that builds its views in code. The home screen is patched in place, and each block is
 * rebuilt only when its signature string changes. Helpers add views to whatever `content`
 * currently points at, and `history` holds pages to go back to.
 */
public final class MainActivity extends AppCompatActivity {
    /**
     * Static so the refresh schedule outlives activity recreation; volatile because more than one
     * thread can touch it.
     * 0 means no in-process gate until the first refresh is recorded.
     */
    private static volatile long nextSubscriptionRefresh;
    /**
     * Two worker threads shared by storage recovery, subscription fetches, QR decoding, latency
     * probes, the bypass status query, the app inventory and icons, update checks and diagnostic
     * exports. Each of these tasks hands its result back through main before it touches views.
     * onDestroy calls shutdownNow on this pool.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    /**
     * Handler on the main looper. The ticker, the QR and support deadlines and the worker results
     * are posted here, so the activity's state fields change on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Encrypted subscription storage. reload reads its JSON, choose and the ticker persist the
     * selected profile, fetch saves or revokes a link, forget and recoverStorage clear it, and its
     * deviceId is sent with every fetch and support-free request.
     */
    private SecureStore store;
    /**
     * Last snapshot read from the store. The code reads the keys url, body, usage, reset, selected
     * and accessRevoked from it. An empty object means nothing has been loaded yet, which reload
     * uses to skip invalidating restored latency readings.
     */
    private JSONObject saved = new JSONObject();
    /**
     * Display list parsed from the saved body and link. An empty list turns home into the import
     * form and removes the toolbar. The home builders (grid, tiles, dock) only run while it is
     * non-empty.
     */
    private List<Profiles.Profile> profiles = Collections.emptyList();
    /**
     * Profile whose id matches the saved selection, or else the first profile. After a successful
     * reload it is null only when profiles is empty, so the home code that reads selected.id runs
     * only while profiles exist.
     */
    private Profiles.Profile selected;
    /**
     * True while a subscription fetch, a storage recovery or an ordinary-route check is running.
     * It disables the import button, refresh, ping, the bypass switch and new connections, and
     * fetch returns at once while it is set.
     */
    private boolean busy;
    /**
     * Key of the page on screen: home, settings, import, updates, about, sites, routing, logs or
     * apps. render falls back to home, or to the import form when there are no profiles, for any
     * other key.
     */
    private String page = "home";
    /**
     * Page last built by the full render path. render compares it with page to decide whether
     * pageScroll can be reused. rememberPageOffset stores offsets under this key rather than under
     * page, because page has already changed by the time navigation re-renders.
     */
    private String displayedPage = "";
    /**
     * Scroll offsets by page key, saved into the instance bundle so each page reopens where it was
     * left. Entering logs from another page resets its entry to 0.
     */
    private final Map<String, Integer> pageOffsets = new HashMap<>();
    /**
     * Text of the subscription link field, kept across rebuilds because urlField is recreated on
     * every render. render, onSaveInstanceState and recoverStorage copy the live field into it
     * first.
     */
    private String draft = "";
    /**
     * False means importPage seeds draft from the saved link on its next build. It turns false
     * again after a successful fetch or a removal, so the field refills from storage.
     */
    private boolean draftInitialized;
    /**
     * Profile id waiting for the VPN consent result; the permission callback starts this one.
     * Choosing another tile while the dialog is open retargets it.
     */
    private String pendingProfile = "";
    /**
     * Profile id to start once the current tunnel reaches IDLE. It is used for switching
     * locations, reapplying bypass or app rules and reconnecting. The ticker consumes it, a FAILED
     * phase clears it, and tapping the connect button while it is set cancels it.
     */
    private String pendingSwitch = "";
    /**
     * Activity-level error code, not display text: errorText turns it into a paragraph and
     * briefError into a short label. An empty string means no error.
     */
    private String error = "";
    /**
     * Connection signature the ticker saw last (phase, restoring flag, shared error code, route
     * health). A difference triggers a repaint.
     */
    private String lastSignature = "";
    private boolean resumed;
    /**
     * Set while the system VPN consent dialog is open. It is saved in the bundle, so a result
     * arriving after recreation is still accepted, and it blocks new VPN requests meanwhile.
     */
    private boolean awaitingVpnPermission;
    /**
     * Set while settings opened by openVpnSettings are in front. The vpnSettings callback ignores
     * results when it is false.
     */
    private boolean awaitingVpnSettings;
    /**
     * Records that the user came back from VPN settings. Recovery actions then put Continue first
     * and use different instructions. requestVpn and permissionFailed clear it.
     */
    private boolean returnedFromVpnSettings;
    /**
     * Asks showVpnRecoveryIfNeeded to open the recovery path once the activity is resumed. It
     * survives recreation through the bundle.
     */
    private boolean vpnRecoveryRequested;
    /**
     * Recovery bottom sheet, if one is shown. A non-null value stops another recovery attempt.
     * onDestroy and dismissVpnRecovery detach its listener before dismissing it.
     */
    private BottomSheetDialog vpnRecoverySheet;
    /**
     * True from beginLatencyMeasurement until finishLatencyMeasurement or the expiry of the
     * window. It shows a spinner on the ping button and blocks another measurement.
     */
    private boolean pinging;
    /**
     * Guards discoverUpdate so only one background discovery runs at a time, and none while a
     * manual check is in progress.
     */
    private boolean autoChecking;
    /**
     * Set during a user-started update check. It disables the check button and shows a progress
     * bar on the updates page.
     */
    private boolean checkingUpdate;
    /**
     * Set while the downloaded APK is verified on a worker before the installer opens. The install
     * and check buttons are disabled meanwhile.
     */
    private boolean verifyingUpdate;
    /**
     * Marks an install that waits for the tunnel to stop. The ticker calls requestInstall once the
     * connection is inactive, or gives up after installStopDeadline, an elapsed-realtime time 20 s
     * after the request.
     */
    private boolean waitingInstallStop;
    private long installStopDeadline;
    /**
     * Back stack of page keys. navigate pushes the page being left and leavePage pops the most
     * recent one, falling back to home when the stack is empty. It is saved to the bundle and
     * cleared when the tile shortcut or a completed import resets navigation.
     */
    private final ArrayDeque<String> history = new ArrayDeque<>();
    /**
     * Latest ping results by profile id. A key mapped to null means the profile was measured but
     * gave no value, and its tile then shows Unavailable; an absent key leaves the tile showing
     * its description. Null values are saved as -1.
     */
    private Map<String, Integer> latency = new HashMap<>();
    /**
     * Incremented when a measurement starts and when its display window expires. A result carrying
     * an older generation is dropped in finishLatencyMeasurement.
     */
    private long latencyGeneration;
    /**
     * Elapsed-realtime end of the 10 s window in which results stay visible, or 0 when no window
     * is open. It is saved so the countdown continues across recreation.
     */
    private long latencyDeadline;
    /**
     * Whole seconds left in the latency window as LatencyWindow.remaining reports them. A positive
     * value replaces the ping icon with the countdown, and 0 means no window is open.
     */
    private int latencySeconds;
    /**
     * Update offer from the cache or the latest check; null when none is known.
     */
    private Updates.Offer availableUpdate;
    /**
     * Translated status sentence for the updates page. When non-empty it is shown instead of the
     * download error.
     */
    private String updateMessage = "";
    /**
     * Download state the ticker saw last: running flag, error and whether a downloaded file
     * exists. A change re-renders the pages that show update status.
     */
    private String updateSignature = "";
    /**
     * Vertical root built once by ensureWindow. Each full render removes all its children and
     * refills it. The home path also adds the summary, the header, the scroll and the dock
     * directly to it.
     */
    private LinearLayout root;
    /**
     * Toolbar rebuilt by every full render. Page builders such as sitesPage and logsPage add menu
     * items to it, so it must exist before they run.
     */
    private MaterialToolbar toolbar;
    /**
     * True when the system navigation has tappable buttons, or on releases before O. The content
     * frame then paints solid strips behind the buttons, and the light navigation-icon appearance
     * is turned off.
     */
    private boolean threeButtonNavigation;
    /**
     * Scroll of the home locations; non-null only while home is built. render treats an attached
     * homeScroll as the sign that home can be patched in place by refreshHome.
     */
    private ScrollView homeScroll;
    /**
     * True from homePage until the first layout pass applies homeScrollY. Meanwhile render and
     * onSaveInstanceState keep the stored value instead of the scroll position, which is still 0.
     */
    private boolean restoringHomeScroll;
    /**
     * Column inside homeScroll holding the update banner, the header and summary on compact
     * screens, and the locations grid. refreshHome points content at it before rebuilding the
     * grid.
     */
    private LinearLayout homeBody;
    /**
     * Subscription card, placed in root above the list or inside homeBody on compact screens.
     * refreshHome replaces it at the same index in whichever parent holds it.
     */
    private LinearLayout homeSummary;
    /**
     * Refresh button in the header; it acts as a cancel button while a subscription request is in
     * flight.
     */
    private FrameLayout homeRefresh;
    /**
     * Ping button; it shows a spinner while measuring and the remaining seconds while results are
     * displayed.
     */
    private FrameLayout homePing;
    /**
     * Current locations grid inside homeBody, removed and rebuilt when gridState changes.
     */
    private LinearLayout homeGrid;
    /**
     * Counter next to the Locations heading; refreshHome resets its text only when the number
     * differs.
     */
    private TextView homeCount;
    /**
     * Holder for the update banner at the top of the home list.
     */
    private LinearLayout homeUpdates;
    /**
     * Bottom dock with the issue button, the bypass switch and the connect button. refreshHome
     * removes and recreates it when dockState changes.
     */
    private LinearLayout homeDock;
    /**
     * Submit button of the import form, kept so refreshQr can re-evaluate whether it is enabled as
     * the link text changes.
     */
    private MaterialButton importSubmit;
    /**
     * Floating jump-to-latest control over the log viewport. addDiagnosticDocument creates it and
     * render clears it.
     */
    private FloatingActionButton diagnosticsLatest;
    /**
     * Incremented on each visibility change and by render, so the end action of an older hide
     * animation does not set GONE after the control was shown again.
     */
    private int diagnosticsLatestAnimationGeneration;
    /**
     * Whether the jump control is currently meant to be visible; setDiagnosticLatestVisible
     * returns early when asked for the same state.
     */
    private boolean diagnosticsLatestShown;
    /**
     * True while code scrolls the log itself. onScrollChanged and observeDiagnosticViewport then
     * ignore the movement, so it is not taken for the reader scrolling away from the end.
     */
    private boolean diagnosticsProgrammaticScroll;
    /**
     * True while refreshDiagnostics edits the log text, so selection callbacks and viewport
     * observation do not react to intermediate states.
     */
    private boolean diagnosticsUpdatingDocument;
    /**
     * True from touch down to release or cancel on the log scroll; it cancels jumps and counts as
     * reader movement.
     */
    private boolean diagnosticsTouching;
    /**
     * True while a fling started on the log scroll has not settled. DiagnosticsScrollView polls
     * animation frames to clear it.
     */
    private boolean diagnosticsFlinging;
    /**
     * Set while a scroll to the end is queued or animating. Viewport observation is suspended
     * until it finishes, so intermediate positions are not recorded.
     */
    private boolean diagnosticsJumpPending;
    /**
     * Frame that stacks the log scroll and the floating jump control; created only for the logs
     * page.
     */
    private FrameLayout diagnosticsViewport;
    /**
     * Planner for the animated jump to the latest lines. start takes the distance, the viewport
     * height and the motion flag, and advance yields the next target offset.
     */
    private final DiagnosticLogPolicy.Travel diagnosticsTravel = new DiagnosticLogPolicy.Travel();
    /**
     * Running jump animator, cancelled through cancelDiagnosticLatestTravel.
     */
    private ValueAnimator diagnosticsTravelAnimator;
    /**
     * Incremented on every cancellation of the jump. The jump's callbacks compare their captured
     * value with it and stop once it has moved on.
     */
    private int diagnosticsTravelGeneration;
    /**
     * Reader-position policy shared with the view-model state, so whether the log follows new
     * lines survives recreation.
     */
    private DiagnosticLogPolicy diagnosticsReading;
    /**
     * Marks that a touch or fling moved the log. finishDiagnosticUserScroll passes it on as the
     * readerScroll flag once motion settles, then clears it.
     */
    private boolean diagnosticsReaderScrollPending;
    /**
     * Scroll offset to fall back on during a log restore when the text view has no layout to
     * measure the anchor line.
     */
    private int diagnosticFallbackY;
    /**
     * Character offset of the line kept in place during a pending log restore, or -1 when none is
     * pending. cancelPageRestore resets it.
     */
    private int diagnosticAnchor = -1;
    /**
     * Distance in pixels from the top of the scroll viewport to the anchor line. onScrollChanged
     * adjusts it while a restore is pending, so movement made in the meantime is kept.
     */
    private int diagnosticAnchorScreenY;
    /**
     * Set when preparing or sharing the export file failed. logsPage then shows the copy fallback
     * in the collapsed view.
     */
    private boolean diagnosticExportFailed;
    /**
     * True while an export file is being written. It disables the share controls and turns
     * repeated share taps into no-ops.
     */
    private boolean preparingDiagnostics;
    /**
     * Journal shown on the logs page: -1 for the current launch, otherwise an index into
     * AppState.previousLogs.
     */
    private int selectedJournal = -1;
    /**
     * This signature and the three below it describe the summary, grid, dock and update banner now
     * on screen. refreshHome rebuilds a block only when its freshly computed state string differs.
     */
    private String summarySignature = "";
    private String gridSignature = "";
    private String dockSignature = "";
    private String bannerSignature = "";
    /**
     * Fill colour currently painted on the connect button, null until the first dock is built. A
     * new dock starts from it and fades to the colour of the new state.
     */
    private Integer powerFill;
    /**
     * Colour fade of the connect button, cancelled before each new dock and in onDestroy.
     */
    private ValueAnimator powerTintAnimator;
    /**
     * Session timer in the dock, based on AppState.connectedAt. It is stopped before the dock or
     * the page holding it is replaced.
     */
    private Chronometer sessionTimer;
    /**
     * View-model state of the logs page (journal, failure code, expansion, snapshot, reading
     * anchor), which outlives configuration changes. onCreate initialises it only once.
     */
    private DiagnosticLogState diagnosticState;
    /**
     * Overflow share item added to the toolbar while the technical log is expanded.
     */
    private MenuItem diagnosticShareAction;
    /**
     * Log text view; non-null only while the expanded technical log is on the logs page, which
     * several diagnostics methods use as their guard.
     */
    private TextView diagnostics;
    /**
     * Status line on the apps page telling whether rule changes wait for a reconnect.
     */
    private TextView exclusionStatus;
    private MaterialButton applyExclusions;
    /**
     * Column of app checkboxes. renderAppRows rebuilds it and returns early when it is null.
     */
    private LinearLayout appRows;
    /**
     * Last successfully loaded app list. It is null until the first load succeeds, and a later
     * failure keeps the old list.
     */
    private List<AppSelection.Entry> installedApps;
    /**
     * Whether the most recent inventory load failed; renderAppRows then shows an error and a retry
     * button.
     */
    private boolean appsLoadFailed;
    /**
     * Search text on the apps page, saved in the bundle.
     */
    private String appQuery = "";
    /**
     * Up to 64 app icons rendered to bitmaps, keyed by package name and filled from worker
     * threads. A completed inventory load evicts them all.
     */
    private final LruCache<String, Bitmap> appIcons = new LruCache<>(64);
    /**
     * Coalesces inventory loads: request reports whether a query must start, and complete reports
     * whether another one should run.
     */
    private final RoutingInventoryLoad inventoryLoad = new RoutingInventoryLoad();
    /**
     * Percentage label of the update download, refreshed by the ticker.
     */
    private TextView downloadProgress;
    /**
     * Update download bar; the ticker pushes UpdateDownload.percent into it on every tick.
     */
    private LinearProgressIndicator downloadBar;
    /**
     * View model holding the site rules editor state across recreation.
     */
    private SiteRulesModel siteRulesModel;
    /**
     * Current site rules draft, the same object as siteRulesModel.state. Replacing it requires
     * updating the model as well, as resetSiteRulesDraft does.
     */
    private SiteRulesEditor.State siteRulesState = new SiteRulesEditor.State();
    /**
     * Generation of the app row list. It is volatile because icon loaders read it on worker
     * threads and drop their work when a newer rebuild has started.
     */
    private volatile long appRowsGeneration;
    /**
     * Camera button in the QR method sheet. refreshQr updates it while the sheet is open, and
     * render clears it.
     */
    private MaterialButton qrButton;
    private MaterialButton qrCameraButton;
    /**
     * QR status line under the import form.
     */
    private TextView qrInfo;
    /**
     * Result code of the last QR attempt (qr.ready, qr.size, qr.timeout, qr.empty, qr.address,
     * qr.ambiguous, qr.picker or qr.image), or empty for none. qrMessage turns it into text.
     */
    private String qrStatus = "";
    /**
     * True when the in-flight fetch was started by the ticker; onPause cancels only such a fetch.
     */
    private boolean subscriptionAutomatic;
    /**
     * True when the in-flight fetch refreshes the saved link; only then can the bypass controls
     * cancel it.
     */
    private boolean subscriptionRefresh;
    /**
     * Handle of the in-flight subscription fetch, null when none. Results posted by an older
     * request are dropped by comparing against it, and the refresh button turns into a cancel
     * button while it is set.
     */
    private SubscriptionClient.Request subscriptionRequest;

    /**
     * Returns the text of the journal chosen on the logs page. An index past the previous logs
     * falls back to the current session, so with two saved logs an index of 2 shows the current
     * one instead of throwing.
     */
    private String displayedJournal() {
        // A negative index selects the current session's log.
        if (selectedJournal < 0) {
            return AppState.diagnostics();
        }
        List<String> logs = AppState.previousLogs();
        return selectedJournal < logs.size() ? logs.get(selectedJournal) : AppState.diagnostics();
    }
    /**
     * Feedback sentence under the toolbar and the page it was shown on. render clears it when the
     * page changes, so messages do not follow navigation.
     */
    private String actionFeedbackText = "";
    private String actionFeedbackPage = "";
    /**
     * Live-region text view that message updates in place without a re-render.
     */
    private TextView actionFeedback;
    /**
     * Link field of the import form; null whenever the form is not on screen.
     */
    private TextInputEditText urlField;
    /**
     * Scroll container of non-home pages. It is reused when the same page renders again, which
     * keeps the scroll position and the diagnostics scroll subclass.
     */
    private ScrollView pageScroll;
    /**
     * Scroll view waiting for a pre-draw listener to restore its offset. While it is set, offset
     * saving and log viewport observation skip it.
     */
    private ScrollView pendingPageRestore;
    /**
     * The pending pre-draw listener, kept so cancelPageRestore can remove it.
     */
    private ViewTreeObserver.OnPreDrawListener pageRestoreListener;
    /**
     * Home scroll position kept across full renders and recreation.
     */
    private int homeScrollY;
    /**
     * Elapsed-realtime time before which refreshBypassAvailability does not query again.
     */
    private long nextBypassStatusCheck;
    /**
     * Preference key holding the last bypass maintenance flag. readBypassMaintenance writes it and
     * onResume reads it, so the switch starts from the last known value before a fresh query.
     */
    private static String bypassAvailabilityKey() {
        return "privateBypassMaintenanceV2";
    }

    /**
     * Full-window overlay that plays edge feedback when bypass is turned on. The content frame
     * draws it last, above the navigation strips.
     */
    private BypassEdgeFeedbackView bypassEdgeFeedback;

    /**
     * Incremented on each QR decode and on cancellation; a decode result or timeout carrying an
     * older value is ignored.
     */
    private long qrGeneration;

    /**
     * Navigation bar insets from the latest inset pass, used to paint the strips behind button
     * navigation.
     */
    private Insets navigationInsets = Insets.NONE;
    private final Paint navigationPaint = new Paint();
    /**
     * True while an image decode runs. The QR buttons, the link field and the import submit button
     * are disabled meanwhile.
     */
    private boolean qrReading;
    /**
     * Cancels the running decode when the user leaves the import surface or the timeout fires.
     */
    private CancellationSignal qrCancellation;

    /**
     * Set while the install-source permission screen is open. It is saved so the callback still
     * continues installation after recreation.
     */
    private boolean awaitingInstallPermission;

    /**
     * Back callback that render enables only off home, so on home the dispatcher's default back
     * handling runs. goBack may stop to confirm discarding site rules.
     */
    private final OnBackPressedCallback back = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            goBack();
        }
    };
    /**
     * Main-thread poll every 600 ms. The bypass status check runs first (it limits itself to once
     * a minute); without resumed the poll then stops and does not reschedule. Otherwise it handles
     * automatic refresh, the latency window, a waiting install, download state, queued switches
     * and connection changes, in that order.
     */
    private final Runnable ticker = new Runnable(){public void run(){
        refreshBypassAvailability();
        if(!resumed)return;
        // Automatic refresh of the saved link: only on home, idle or connected, with no fetch,
        // ping, permission dialog or queued switch, a link that is not revoked, and a due
        // schedule. interactive=false marks it automatic, so no messages are shown and onPause
        // cancels it.
        if(!busy&&!pinging&&!awaitingVpnPermission&&pendingSwitch.isEmpty()&&canRefreshSubscription()&&page.equals("home")&&!saved.optBoolean("accessRevoked")&&!saved.optString("url").isEmpty()&&subscriptionRefreshDue()){fetch(saved.optString("url"),true,false);}
        // Counts the latency window down and clears results when it ends.
        updateLatencyWindow();
        // Install waiting for disconnect: once the tunnel is inactive the installer is requested;
        // past the 20 s deadline the user is asked to tap Install again.
        if(waitingInstallStop){
            if(!active()){waitingInstallStop=false;requestInstall();}
            else if(SystemClock.elapsedRealtime()>installStopDeadline){waitingInstallStop=false;updateMessage=T("VPN ещё отключается. Дождитесь отключения и нажмите «Установить» снова.","VPN is still disconnecting. Wait, then tap Install again.");render();}
        }
        // Download signature. When a download finishes, the running flag turns false and a file
        // appears, so the string changes and the updates, settings or home page re-renders to
        // offer Install.
        String downloadSignature=UpdateDownload.running+"|"+UpdateDownload.error+"|"+(Updates.downloaded(MainActivity.this)!=null);
        if(!downloadSignature.equals(updateSignature)){updateSignature=downloadSignature;if(page.equals("updates")||page.equals("settings")||page.equals("home"))render();}
        // Progress is pushed every tick instead of re-rendering, so the bar moves without
        // rebuilding the page.
        if(downloadBar!=null){downloadBar.setProgressCompat(UpdateDownload.percent,true);downloadProgress.setText(UpdateDownload.percent+" %");}
        // A failed connection abandons any queued switch. Otherwise, once the old tunnel is IDLE,
        // the queued profile is stored as selected, the list reloaded and a new VPN request made;
        // a storage failure becomes the page error instead.
        if(AppState.connection.phase()==ConnectionLifecycle.Phase.FAILED){pendingSwitch="";} if(!pendingSwitch.isEmpty()&&AppState.connection.phase()==ConnectionLifecycle.Phase.IDLE){String next=pendingSwitch;pendingSwitch="";try{store.select(next);reload();requestVpn(next);}catch(Exception e){error=AppState.safeError(e);}}
        // Change detector for the connection: phase, restoring flag, shared error code and route
        // health.
        String signature=AppState.connection.phase()+"|"+AppState.restoring+"|"+AppState.error+"|"+AppState.routeHealth;
        if(!signature.equals(lastSignature)){
            // Reload the stored subscription once access has been revoked.
            if (AppState.error.equals("subscription.access-denied")) reload();
            lastSignature=signature;
            // On the apps page only the exclusion status depends on the connection, so it alone is
            // refreshed.
            if(page.equals("home"))render(); else if(page.equals("apps"))refreshExclusionStatus();
        }
        // Pulls new journal lines into the open log while the logs page is shown.
        if(diagnostics!=null&&page.equals("logs"))refreshDiagnostics();
        // Reschedules itself; onPause removes the pending callback and onResume posts it again.
        main.postDelayed(this,600);
    }};
    private Runnable supportDeadline;
    private long supportNextAttempt;
    /**
     * Result of the system VPN consent dialog. Results nobody waits for are ignored. VpnConsent
     * combines whether prepare now returns null with the result code. Only GRANTED with a pending
     * profile starts the tunnel; every other case, including a missing profile, goes through
     * permissionFailed.
     */
    private final ActivityResultLauncher<Intent> vpnPermission = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),r->{
        if(!awaitingVpnPermission)return;
        awaitingVpnPermission=false;
        try{boolean granted=VpnService.prepare(this)==null;VpnConsent.Outcome outcome=VpnConsent.outcome(granted,r.getResultCode()==RESULT_OK);AppState.log("vpn.permission-result; code="+r.getResultCode()+"; "+outcome.name().toLowerCase(Locale.ROOT));if(outcome==VpnConsent.Outcome.GRANTED&&!pendingProfile.isEmpty())startVpn(pendingProfile);else permissionFailed("vpn.permission");
        }catch(RuntimeException e){
            AppState.log("vpn.permission-unavailable; "+e.getClass().getSimpleName());
            permissionFailed("vpn.permission-unavailable");
        }
    });
    /**
     * Return from VPN settings: it is logged, the return is recorded so recovery offers Continue,
     * and the recovery path is requested again.
     */
    private final ActivityResultLauncher<Intent> vpnSettings = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),r->{
        if(!awaitingVpnSettings)return;
        awaitingVpnSettings=false;
        AppState.log("vpn.settings-returned");
        returnedFromVpnSettings=true;
        vpnRecoveryRequested=true;
        showVpnRecoveryIfNeeded();
    });
    /**
     * Notification permission request made after the first tunnel start on Android 13 and later;
     * the answer is not used here.
     */
    private final ActivityResultLauncher<String> notifications = registerForActivityResult(new ActivityResultContracts.RequestPermission(),ok->{});

    /**
     * Image chosen in the document picker. Cancelled or empty results are ignored, and readQr
     * checks again that importing is still possible.
     */
    private final ActivityResultLauncher<Intent> qrImage = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                if (result.getData().getData() != null) readQr(result.getData().getData());
            });
    /**
     * Result of the camera scanner, dropped unless the import form is showing and idle. A scanned
     * address passes through QRImages.select as a one-item list and, if accepted, fills the field;
     * a rejected one sets the qr.address status.
     */
    private final ActivityResultLauncher<Intent> qrCamera = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),result->{
        if(result.getResultCode()!=RESULT_OK||result.getData()==null||!importSurface()||busy||active())return;
        Intent data=result.getData();
        // The camera screen may ask to pick a gallery image instead.
        if(data.getBooleanExtra("qr.image",false)){pickQrImage();return;}
        try{draft=QRImages.select(Collections.singletonList(data.getStringExtra("qr.address")));draftInitialized=true;if(urlField!=null)urlField.setText(draft);qrStatus="qr.ready";}
        catch(Exception error){qrStatus="qr.address";}
        refreshQr();
    });
    /**
     * Return from the install-source settings. With the permission granted installation continues;
     * otherwise the saved file is kept and the user is told to tap Install later.
     */
    private final ActivityResultLauncher<Intent> installPermission = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),r->{
        if(!awaitingInstallPermission)return;
        awaitingInstallPermission=false;
        if(canInstallPackages())requestInstall();else{updateMessage=T("Разрешение не выдано. Файл сохранён: нажмите «Установить», когда будете готовы.","Permission was not granted. The file is saved; tap Install when ready.");render();}
    });

    /**
     * Single thread for support reports, so expiring pending reports in onCreate and sending a
     * report run one after another. onDestroy shuts it down.
     */
    private final ExecutorService supportIo = Executors.newSingleThreadExecutor();
    /**
     * Upload in progress, or null. Its presence changes the send button label and adds a cancel
     * button.
     */
    private SupportUpload supportUpload;
    /**
     * Receipt of the last upload in this activity; empty when none arrived.
     */
    private String supportReceipt = "";
    /**
     * Failure of the last upload: "rate", "unavailable", or empty when none.
     */
    private String supportFailure = "";

    /**
     * Asks the service over the given network whether bypass is under maintenance. On success the
     * flag is set on the main thread, persisted under bypassAvailabilityKey and the screen
     * re-rendered; any failure leaves the previous flag unchanged.
     */
    private void readBypassMaintenance(Network network){
        try{
            boolean maintenance=SubscriptionClient.bypassMaintenance(network);
            main.post(()->{
                if(isDestroyed())return;
                AppState.bypassMaintenance=maintenance;
                getSharedPreferences("settings",MODE_PRIVATE).edit().putBoolean(bypassAvailabilityKey(),maintenance).apply();
                render();
            });
        }catch(Exception ignored){}
    }

    /**
     * Russian unless the language preference is exactly "en"; a missing preference counts as
     * Russian.
     */
    private boolean ru() {
        return !"en".equals(getSharedPreferences("settings", MODE_PRIVATE).getString("language", "ru"));
    }

    /**
     * Returns one of two literal translations according to ru(); the user-facing strings of this
     * activity go through it.
     */
    private String T(String ru, String en) {
        return ru() ? ru : en;
    }

    // Labels follow the app-language preference, not the device locale.
    private String locationName(Profiles.Profile profile) {
        return profile.mobile || profile.nativeAutomatic || profile.legacyAutomatic()
                ? LocationLabels.name(profile.name, profile.mobile, ru())
                : RemoteLocationCatalog.name(profile, ru());
    }

    /**
     * Subtitle of a location. The automatic check precedes the mobile one; a catalogued location
     * gets its catalog detail in the chosen language with the profile description as fallback, and
     * any other location gets the profile description.
     */
    private String locationDescription(Profiles.Profile profile) {
        LocationCatalog.Entry entry = RemoteLocationCatalog.entry(profile);
        if (profile.nativeAutomatic) return T("По доступным ресурсам", "By available resources");
        if (profile.mobile) return T("Только для мобильной сети", "Mobile networks only");
        return entry == null ? profile.description : entry.detail(ru(), profile.description);
    }

    /**
     * Converts density-independent pixels to rounded pixels; at density 2.75, dp(16) is 44 and
     * dp(4) is 11.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Resolves a colour resource, swapping the surface, navigation surface and container colours
     * for their OLED variants while the black theme is active.
     */
    private int color(int resource) {
        if (BelsaBexApplication.oled(this)) {
            if (resource == R.color.surface || resource == R.color.navigation_surface) resource = R.color.oled_surface;
            else if (resource == R.color.surface_container) resource = R.color.oled_container;
        }
        return ContextCompat.getColor(this, resource);
    }

    /**
     * Name of the appearance setting. The system choice is tested first, so it is reported even
     * though it may currently produce a light or dark theme.
     */
    private String appearanceLabel() {
        String ru;
        String en;
        if ("system".equals(BelsaBexApplication.appearance(this))) {
            ru = "Как на устройстве";
            en = "System default";
        } else if (BelsaBexApplication.oled(this)) {
            ru = "Чёрная (OLED)";
            en = "Black (OLED)";
        } else if (BelsaBexApplication.light(this)) {
            ru = "Светлая";
            en = "Light";
        } else {
            ru = "Тёмная";
            en = "Dark";
        }
        return T(ru, en);
    }

    /**
     * Stores a theme choice from the dialog index: 1 light, 2 OLED, 3 system, anything else dark.
     * Picking the current choice changes nothing.
     */
    private void chooseAppearance(int choice) {
        String current = BelsaBexApplication.appearance(this);
        String next = choice == 1 ? "light" : choice == 2 ? "oled" : choice == 3 ? "system" : "dark";
        if (current.equals(next)) return;
        getSharedPreferences("settings", MODE_PRIVATE).edit()
                .putString("appearance", next).apply();
        // Recreate only when applying the appearance left the night mode unchanged.
        int currentMode = AppCompatDelegate.getDefaultNightMode();
        BelsaBexApplication.applyAppearance(this);
        if (currentMode == AppCompatDelegate.getDefaultNightMode()) recreate();
    }

    /**
     * True for every connection phase except IDLE and FAILED, so starting, verifying, connected
     * and stopping all count as active.
     */
    private boolean active() {
        ConnectionLifecycle.Phase phase=AppState.connection.phase();
        return phase!=ConnectionLifecycle.Phase.IDLE&&phase!=ConnectionLifecycle.Phase.FAILED;
    }

    /**
     * The subscription can be fetched when no tunnel is active or over an established connection,
     * but not while one is starting, verifying or stopping.
     */
    private boolean canRefreshSubscription(){return !active()||AppState.connection.phase()==ConnectionLifecycle.Phase.CONNECTED;}

    /**
     * The connect button works unless a task other than a fetch is busy, and during STOPPING only
     * when a switch is queued. For example, busy with no request and the tunnel idle disables it,
     * while busy with a running fetch still allows it, since requestVpn cancels the fetch first.
     */
    private boolean connectionActionEnabled(){return (!busy||subscriptionRequest!=null||active())&&(AppState.connection.phase()!=ConnectionLifecycle.Phase.STOPPING||!pendingSwitch.isEmpty());}

  /**
   * Creates the activity in a fixed order: theme, restored flags, view-model state, store,
   * navigation, site rules, update state, offsets and latency, then the first reload and render.
   * The auto-connect claim comes last because it needs the selected profile.
   */
  @Override public void onCreate(Bundle state) {
    // Apply the OLED palette before inflating any activity view.
    if (BelsaBexApplication.oled(this)) {
      setTheme(R.style.Theme_BelsaBex_OLED);
    }
    super.onCreate(state);
    // Expires old pending support reports on the support thread, away from the UI thread.
    supportIo.execute(() -> new SupportPending(getNoBackupFilesDir())
        .expire(System.currentTimeMillis()));
    // Draws edge to edge; ensureWindow pads root with the system bar insets instead.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    // The permission flag is read apart from the other recovery flags because it must default to
    // false when there is no saved state.
    awaitingVpnPermission = state != null && state.getBoolean("vpnPermission");
    if (state != null) {
      awaitingVpnSettings = state.getBoolean("vpnSettings");
      vpnRecoveryRequested = state.getBoolean("vpnRecovery");
      returnedFromVpnSettings = state.getBoolean("vpnSettingsReturned");
    }
    // Restores the UI error code so the import page and the dock show the same issue after
    // recreation.
    error = state == null ? "" : state.getString("uiError", "");
    // The logs state lives in a view model. The bundle is consulted only when that model is new,
    // for example after the process was killed, while a configuration change keeps the model and
    // skips this block.
    diagnosticState = new ViewModelProvider(this).get(DiagnosticLogModel.class).state;
    if (!diagnosticState.initialized) {
      if (state != null) diagnosticState.failure(state.getString("diagnosticFailure", ""));
      diagnosticState.select(state == null ? -1 : state.getInt("diagnosticJournal", -1));
      diagnosticState.initialized = true;
    }
    // Mirrors the view-model selection into the fields the rest of the code reads.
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
    // The site rules draft is restored from the bundle only when the view model has none, so an
    // in-memory draft wins over the saved one.
    siteRulesModel = new ViewModelProvider(this).get(SiteRulesModel.class);
    if (siteRulesModel.state == null) {
      siteRulesModel.state = SiteRulesEditor.State.restore(state == null
          ? null : state.getBundle("siteRulesDraft"));
    }
    siteRulesState = siteRulesModel.state;
    // Registering with this activity as lifecycle owner lets the dispatcher drop the callback when
    // the activity is destroyed.
    getOnBackPressedDispatcher().addCallback(this, back);
    if (state != null) {
      appQuery = state.getString("appQuery", "");
      awaitingInstallPermission = state.getBoolean("installPermission");
      updateMessage = state.getString("updateMessage", "");
    }
    // Shows any cached update offer at once and schedules background checks.
    availableUpdate = UpdateChecks.cached(this);
    UpdateChecks.schedule(this);
    if (state != null) {
      homeScrollY = state.getInt("homeScrollY");
      Bundle offsets = state.getBundle("pageOffsets");
      // Offsets and latency readings come back from nested bundles; a latency saved as -1 becomes
      // a null entry, meaning measured but unavailable.
      if (offsets != null) for (String key : offsets.keySet()) pageOffsets.put(key, offsets.getInt(key));
      Bundle values = state.getBundle("latency");
      if (values != null) for (String key : values.keySet()) {
        int value = values.getInt(key);
        latency.put(key, value < 0 ? null : value);
      }
    }
    if (state != null) {
      latencyDeadline = state.getLong("latencyDeadline", 0);
      // Recomputes the countdown from the saved deadline. If the window already ended, for example
      // with a deadline 10 s in the past, remaining is 0 and the restored readings are dropped.
      latencySeconds = LatencyWindow.remaining(latencyDeadline, SystemClock.elapsedRealtime());
      if (latencySeconds == 0) latency.clear();
    }
    // A launch through the Quick Settings tile preferences action opens home at the top before the
    // first render.
    openTileHome(getIntent());
    reload();
    render();
    // Auto-connect asks launchConnection.claim with the preference, whether a profile is selected
    // and whether a tunnel is active. When it grants, the request is posted after the first layout
    // and checks its conditions again, because the activity may have changed by then.
    if (BelsaBexApplication.launchConnection.claim(
        getSharedPreferences("settings", MODE_PRIVATE).getBoolean("autoConnect", false),
        selected != null, active())) {
      root.post(() -> {
        if (!isFinishing() && !isDestroyed() && selected != null && !active())
          requestVpn(selected.id);
      });
    }
  }

  /**
   * Saves transient UI state for recreation. The page offset is remembered first so the current
   * scroll ends up in the bundle, null latencies are stored as -1, and the draft is refreshed from
   * the live field before it is written.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    state.putLong("latencyDeadline", latencyDeadline);
    state.putBoolean("vpnPermission", awaitingVpnPermission);
    state.putBoolean("vpnSettings", awaitingVpnSettings);
    state.putBoolean("vpnRecovery", vpnRecoveryRequested);
    state.putBoolean("vpnSettingsReturned", returnedFromVpnSettings);
    state.putString("diagnosticFailure", diagnosticState.failureCode);
    state.putString("uiError", error);
    state.putBundle("siteRulesDraft", siteRulesState.bundle());
    rememberPageOffset();
    Bundle offsets = new Bundle();
    for (Map.Entry<String, Integer> entry : pageOffsets.entrySet())
      offsets.putInt(entry.getKey(), entry.getValue());
    state.putBundle("pageOffsets", offsets);
    Bundle values = new Bundle();
    for (Map.Entry<String, Integer> entry : latency.entrySet()) {
      values.putInt(entry.getKey(), entry.getValue() == null ? -1 : entry.getValue());
    }
    state.putBundle("latency", values);
    // While home scroll is still being restored its position reads 0, so the pending value is
    // saved instead.
    state.putInt("homeScrollY",
        homeScroll == null || restoringHomeScroll ? homeScrollY : homeScroll.getScrollY());
    state.putBoolean("installPermission", awaitingInstallPermission);
    state.putString("updateMessage", updateMessage);
    state.putInt("diagnosticJournal", selectedJournal);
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

  /**
   * On each resume the app list reloads if it is open, the saved maintenance flag is applied
   * before a fresh query, the bars are restyled, the ticker restarts and update discovery runs. An
   * intent extra asking to show the update is consumed once.
   */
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
      // The extra is removed so a later resume does not act on it again.
      getIntent().removeExtra("showUpdate");
      // Without a known offer a fresh check is started; with one, the updates page opens.
      if (availableUpdate == null) checkUpdate(); else offerUpdate(availableUpdate);
    }
  }

  /**
   * The recovery flow needs resumed, which onResume has set by now, so a request raised while
   * paused is acted on here.
   */
  @Override protected void onPostResume() {
    super.onPostResume();
    showVpnRecoveryIfNeeded();
  }

  /**
   * The new intent replaces the stored one so onResume sees its extras; a tile-preferences intent
   * also resets navigation to home.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    if (openTileHome(intent)) render();
  }

  /**
   * Returns true and resets to the top of home with an empty back stack when the intent carries
   * the Quick Settings tile preferences action; any other intent leaves state alone.
   */
  private boolean openTileHome(Intent intent) {
    if (!"android.service.quicksettings.action.QS_TILE_PREFERENCES".equals(intent.getAction())) return false;
    page = "home";
    history.clear();
    homeScrollY = 0;
    if (homeScroll != null) homeScroll.scrollTo(0, 0);
    return true;
  }

  /**
   * Bar styling is applied again whenever the window regains focus.
   */
  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) applySystemBars();
  }

  /**
   * Styles the system bars: dark icons on light themes, a transparent navigation bar from O on
   * (filled with the navigation surface before O) and no forced contrast scrim from Q on. Light
   * navigation icons are turned off with button navigation, whose strips are painted.
   */
  private void applySystemBars() {
    boolean light = (getResources().getConfiguration().uiMode
        & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES;
    WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(
        getWindow(), getWindow().getDecorView());
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      getWindow().setNavigationBarColor(color(R.color.navigation_surface));
    } else {
      getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      getWindow().setNavigationBarContrastEnforced(false);
    }
    bars.setAppearanceLightStatusBars(light);
    bars.setAppearanceLightNavigationBars(light && !threeButtonNavigation);
  }

  /**
   * Stops the log jump, marks the activity paused, cancels only an automatic subscription refresh,
   * stops the ticker and cancels edge feedback, all before the superclass call.
   */
  @Override protected void onPause() {
    cancelDiagnosticLatestTravel();
    resumed = false;
    if (subscriptionAutomatic) cancelSubscriptionRefresh();
    main.removeCallbacks(ticker);
    if (bypassEdgeFeedback != null) bypassEdgeFeedback.cancel();
    super.onPause();
  }

  /**
   * Releases everything that could call back later: the log jump, the fetch (cleared before cancel
   * so its posted result fails the identity check), QR decoding, animations, the recovery sheet,
   * the support deadline and upload, and both executors, then flushes the journal.
   */
  @Override protected void onDestroy() {
    cancelDiagnosticLatestTravel();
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
    supportIo.shutdownNow();
    io.shutdownNow();
    AppState.flushJournal();
    super.onDestroy();
  }

  /**
   * Re-reads the store into saved and derives profiles and selected from it. On an error the
   * fields keep their previous values and the error code is shown and logged.
   */
  private void reload() {
    try {
      JSONObject current = store.read();
      boolean revoked = current.optBoolean("accessRevoked");
      // Latency readings belong to the old subscription, so a change of URL or body invalidates
      // them. The first load has nothing to compare with and keeps the readings restored.
      if (saved.length() > 0 && (!saved.optString("url").equals(current.optString("url"))
          || !saved.optString("body").equals(current.optString("body")))) {
        latency.clear();
      }
      if (!saved.optBoolean("accessRevoked") && revoked) {
        // Access was just revoked: drop the draft and any pending profile or VPN request.
        draft = "";
        draftInitialized = true;
        pendingProfile = "";
        pendingSwitch = "";
        awaitingVpnPermission = false;
      }
      saved = current;
      // Profiles come from the stored body together with the link; without a body the list is
      // empty and home shows the import form.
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
      // Falls back to the first profile when the saved id is missing or unknown, for example after
      // a refresh removed the chosen location.
      if (selected == null && !profiles.isEmpty()) selected = profiles.get(0);
    } catch (Exception exception) {
      error = AppState.safeError(exception);
      AppState.log(error);
    }
  }

  /**
   * Hides the soft keyboard using the root window token; before the first render there is no root
   * and nothing happens.
   */
  private void hideKeyboard() {
    if (root != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(root.getWindowToken(), 0);
  }

  /**
   * Opens a page and records the current one for Back. Navigating to the page already shown only
   * re-renders, without pushing history.
   */
  private void navigate(String next) {
    if (!page.equals(next)) {
      hideKeyboard();
      history.push(page);
      // Entering the logs page starts from its top.
      if (next.equals("logs")) {
        diagnosticState.reenter();
        pageOffsets.put("logs", 0);
      }
    }
    page = next;
    render();
  }

  /**
   * Handles the toolbar and system Back. The sites page blocks leaving while rules are saving and
   * asks before discarding unsaved changes; otherwise its draft is reset so the next visit starts
   * from the saved rules.
   */
  private void goBack() {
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

  /**
   * Replaces the site rules draft in both the field and the view model, so the editor built next
   * starts clean.
   */
  private void resetSiteRulesDraft() {
    siteRulesState = new SiteRulesEditor.State();
    siteRulesModel.state = siteRulesState;
  }

  /**
   * Pops the previous page, or home when the stack is empty, and re-renders.
   */
  private void leavePage() {
    hideKeyboard();
    page = history.isEmpty() ? "home" : history.pop();
    render();
  }

  /**
   * Container that helpers such as gap, progress, showInlineError and setting append to. render
   * points it at the page column, homePage at the home body, and settingsGroup briefly at a card.
   */
  private LinearLayout content;

  /**
   * Rebuilds the screen for page. Home with profiles and an attached home scroll is patched by
   * refreshHome. Otherwise the page view references are cleared, root is emptied, the toolbar, the
   * feedback line and the body are built again, and the saved scroll offset or log anchor is
   * restored.
   */
  private void render() {
    // Worker results can arrive after the activity began finishing; nothing is built then.
    if (isFinishing() || isDestroyed()) return;
    // Feedback belongs to one page, so moving to another page clears it.
    if (!actionFeedbackPage.equals(page)) {
      actionFeedbackText = "";
      actionFeedbackPage = page;
    }
    cancelDiagnosticLatestTravel();
    // Leaving the import surface cancels any QR decode so its result is not applied elsewhere.
    if (!importSurface()) cancelQr();
    if (page.equals("home") && !profiles.isEmpty() && homeScroll != null && homeScroll.isAttachedToWindow()) {
      refreshHome();
      return;
    }
    // The dock timer is stopped before the views holding it are discarded.
    if (sessionTimer != null) {
      sessionTimer.stop();
      sessionTimer = null;
    }
    // The outgoing page's offset is saved and any pending restore dropped before its scroll is
    // detached.
    rememberPageOffset();
    cancelPageRestore();
    // Same destination means a refresh of the page on screen, for example after a setting changed,
    // so pageScroll and its offset are reused.
    boolean sameDestination = page.equals(displayedPage);
    displayedPage = page;
    // Opening diagnostics from another page triggers an automatic network path check.
    if (!sameDestination && page.equals("logs")) {
      NetworkPathDiagnostics.refreshAutomatically("diagnostics-open");
    }
    if (homeScroll != null) {
      // The home scroll position is saved unless it has not been restored yet, in which case
      // homeScrollY already holds the right value.
      if (!restoringHomeScroll) homeScrollY = homeScroll.getScrollY();
      homeScroll = null;
    }
    // Cancelling the jump control animation and bumping its generation keeps an old end action
    // from touching a control of the discarded page.
    if (diagnosticsLatest != null) diagnosticsLatest.animate().cancel();
    diagnosticsLatestAnimationGeneration++;
    // Views of the old page are forgotten so callbacks and the ticker do not update detached
    // views; the link text is saved first.
    if (urlField != null) draft = urlField.getText().toString();
    urlField = null;
    qrButton = null;
    qrCameraButton = null;
    qrInfo = null;
    importSubmit = null;
    diagnostics = null;
    diagnosticsLatest = null;
    diagnosticsLatestShown = false;
    diagnosticsViewport = null;
    diagnosticsTouching = false;
    diagnosticsFlinging = false;
    diagnosticsJumpPending = false;
    diagnosticsReaderScrollPending = false;
    appRows = null;
    exclusionStatus = null;
    applyExclusions = null;
    downloadProgress = null;
    downloadBar = null;
    // ensureWindow creates root only on the first call; later renders reuse it.
    ensureWindow();
    root.removeAllViews();
    diagnosticShareAction = null;

    toolbar = new MaterialToolbar(this);
    toolbar.setTitleTextAppearance(this, R.style.BelsaBex_ToolbarTitle);
    toolbar.setTitleTextColor(color(R.color.on_surface));
    toolbar.setTitle(pageTitle());
    root.addView(toolbar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(64)));
    if (!page.equals("home")) {
      toolbar.setNavigationIcon(R.drawable.ic_back);
      toolbar.setNavigationIconTint(color(R.color.on_surface));
      toolbar.setNavigationContentDescription(T("Назад", "Back"));
      toolbar.setNavigationOnClickListener(ignored -> goBack());
    } else if (!profiles.isEmpty()) {
      MenuItem settings =
          toolbar.getMenu().add(T("Настройки", "Settings"));
      settings.setIcon(R.drawable.ic_settings);
      settings.getIcon().setTint(color(R.color.on_surface));
      settings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      toolbar.setOnMenuItemClickListener(
          item -> {
            navigate("settings");
            return true;
          });
    }
    // The empty home, which shows the import form, has no toolbar at all.
    if (page.equals("home") && profiles.isEmpty()) root.removeView(toolbar);

    // The feedback line is rebuilt from actionFeedbackText, so a message set before this render
    // stays visible.
    actionFeedback = secondary(actionFeedbackText);
    actionFeedback.setTag("action.feedback");
    actionFeedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    actionFeedback.setPadding(dp(20), dp(4), dp(20), dp(8));
    actionFeedback.setVisibility(actionFeedbackText.isEmpty() ? View.GONE : View.VISIBLE);
    root.addView(actionFeedback);
    // Back is intercepted only off home.
    back.setEnabled(!page.equals("home"));

    // Home with profiles is built directly in root by homePage, not inside a page scroll.
    if (page.equals("home") && !profiles.isEmpty()) {
      pageScroll = null;
      homePage();
      return;
    }

    // The scroll is recreated when the destination changes; the logs page uses the subclass that
    // tracks touches and flings.
    if (!sameDestination || pageScroll == null) {
      pageScroll = page.equals("logs") ? new DiagnosticsScrollView(this) : new ScrollView(this);
      quietScroll(pageScroll);
      pageScroll.setFillViewport(true);
      pageScroll.setTag("screen.scroll");
    }
    ScrollView scroll = pageScroll;
    // A reused scroll may still be attached to the old viewport frame, so it is detached before it
    // is added to the new parent.
    if (scroll.getParent() instanceof ViewGroup) {
      ((ViewGroup) scroll.getParent()).removeView(scroll);
    }
    scroll.removeAllViews();
    // On the logs page the scroll sits inside a frame so the floating jump control can overlay it.
    if (page.equals("logs")) {
      diagnosticsViewport = new FrameLayout(this);
      root.addView(diagnosticsViewport, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
      diagnosticsViewport.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    } else {
      root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }
    content = column();
    content.setPadding(dp(20), dp(16), dp(20), dp(24));
    content.setClipToPadding(false);
    scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    // This branch runs only for home without profiles, since the other home case returned earlier,
    // so an update button appears above the import form.
    if (page.equals("home") && (availableUpdate != null || Updates.downloaded(this) != null)) {
      content.addView(
          button(updateLabel(), false, () -> navigate("updates")));
      gap(20);
    }

    switch (page) {
      case "settings" -> settingsPage();
      case "import" -> importPage();
      case "updates" -> updatesPage();
      case "about" -> aboutPage();
      case "sites" -> sitesPage();
      case "routing" -> routingPage();
      case "logs" -> logsPage();
      case "apps" -> appsPage();
      default -> {
        if (profiles.isEmpty()) importPage();
        else homePage();
      }
    }
    // After the page is built the log follows the newest lines if the reader was following;
    // otherwise its saved line anchor, or else the plain saved offset, is restored before the next
    // draw.
    if (page.equals("logs") && diagnostics != null && diagnosticsReading.followingLatest()) {
      scrollDiagnosticsToLatest();
      return;
    } else if (page.equals("logs") && diagnostics != null && diagnosticState.readingAnchor >= 0) {
      restoreDiagnosticAnchor(
          scroll,
          diagnostics,
          diagnosticState.readingAnchor,
          diagnosticState.anchorScreenY,
          pageOffsets.containsKey(page) ? pageOffsets.get(page) : 0);
    } else {
      restorePageOffset(scroll, pageOffsets.containsKey(page) ? pageOffsets.get(page) : 0);
    }
    // After layout the log viewport is observed so the jump control matches the restored position.
    if (page.equals("logs")) scroll.post(this::observeDiagnosticViewport);
  }

  /**
   * Adds the site rules editor and places its save control in the toolbar as an always-visible
   * action view.
   */
  private void sitesPage() {
    toolbar.setTitle(T("Сайты", "Sites"));
    SiteRulesEditor editor =
        new SiteRulesEditor(this, siteRulesState, ru(), store);
    content.addView(editor, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    toolbar
        .getMenu()
        .add(T("Сохранить", "Save"))
        .setActionView(editor.saveControl())
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  /**
   * Saves the scroll position of the page on screen under displayedPage. A scroll whose restore is
   * still pending is skipped, since its offset has not been applied yet. On the logs page it also
   * saves the first visible line's start offset and its distance from the viewport top.
   */
  private void rememberPageOffset() {
    if (pageScroll == null || pageScroll == pendingPageRestore || !pageScroll.isAttachedToWindow()) {
      return;
    }
    pageOffsets.put(displayedPage, pageScroll.getScrollY());
    // Anchor the first visible log line plus its screen inset.
    if (displayedPage.equals("logs") && diagnostics != null && diagnostics.getLayout() != null) {
      Layout layout = diagnostics.getLayout();
      int localY = Math.max(0, pageScroll.getScrollY() - diagnostics.getTop());
      int line = layout.getLineForVertical(localY);
      diagnosticState.readingAnchor = layout.getLineStart(line);
      diagnosticState.anchorScreenY =
          diagnostics.getTop() + layout.getLineTop(line) - pageScroll.getScrollY();
    }
  }

  /**
   * Removes a pending pre-draw restore if the observer is still alive and clears the log anchor;
   * callers run it before starting another scroll operation.
   */
  private void cancelPageRestore() {
    if (pendingPageRestore != null && pageRestoreListener != null
        && pendingPageRestore.getViewTreeObserver().isAlive()) {
      pendingPageRestore.getViewTreeObserver().removeOnPreDrawListener(pageRestoreListener);
    }
    pendingPageRestore = null;
    pageRestoreListener = null;
    diagnosticAnchor = -1;
  }

  /**
   * Applies a scroll offset just before the next draw, once the new content has been measured. The
   * listener removes itself and does nothing if the page has changed since. Returning false
   * cancels the frame when the position moved, say from 0 to 300, so the page is never drawn at
   * the old position first.
   */
  private void restorePageOffset(ScrollView scroll, int offset) {
    cancelPageRestore();
    pendingPageRestore = scroll;
    pageRestoreListener =
        new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            scroll.getViewTreeObserver().removeOnPreDrawListener(this);
            if (scroll != pageScroll || scroll != pendingPageRestore) return true;
            int currentOffset = scroll.getScrollY();
            scroll.scrollTo(0, offset);
            pendingPageRestore = null;
            pageRestoreListener = null;
            return currentOffset == scroll.getScrollY();
          }
        };
    scroll.getViewTreeObserver().addOnPreDrawListener(pageRestoreListener);
  }

  /**
   * Restores the log so the anchored line sits at the same distance from the viewport top as
   * before. With a text top of 120, an anchor line top of 900 and a saved distance of 40, the
   * scroll goes to 980; without a layout the fallback offset is used.
   */
  private void restoreDiagnosticAnchor(
      ScrollView scroll,
      TextView log,
      int anchorOffset,
      int anchorScreenY,
      int fallbackOffset) {
    cancelPageRestore();
    pendingPageRestore = scroll;
    diagnosticAnchor = anchorOffset;
    diagnosticAnchorScreenY = anchorScreenY;
    diagnosticFallbackY = fallbackOffset;
    pageRestoreListener =
        new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            scroll.getViewTreeObserver().removeOnPreDrawListener(this);
            if (scroll != pageScroll || scroll != pendingPageRestore || log != diagnostics) {
              return true;
            }
            int y = diagnosticFallbackY;
            Layout layout = log.getLayout();
            if (layout != null) {
              // The anchor is clamped into the current text, since the log may be shorter than
              // when the offset was recorded.
              int boundedOffset = Math.min(Math.max(0, diagnosticAnchor), log.length());
              y =
                  log.getTop()
                      + layout.getLineTop(layout.getLineForOffset(boundedOffset))
                      - diagnosticAnchorScreenY;
            }
            // Flag the restore as a programmatic scroll rather than reader movement.
            int before = scroll.getScrollY();
            diagnosticsProgrammaticScroll = true;
            try {
              scroll.scrollTo(0, y);
            } finally {
              diagnosticsProgrammaticScroll = false;
            }
            pendingPageRestore = null;
            pageRestoreListener = null;
            diagnosticAnchor = -1;
            // Reader state is observed again after the restore, outside the draw pass.
            scroll.post(() -> observeDiagnosticViewport());
            return before == scroll.getScrollY();
          }
        };
    scroll.getViewTreeObserver().addOnPreDrawListener(pageRestoreListener);
  }

  /**
   * Builds the window once: a content frame that holds root and the bypass edge overlay. The inset
   * listener pads root for system bars, cutouts and the keyboard, and records the navigation
   * insets and whether the navigation takes touches.
   */
  private void ensureWindow() {
    if (root != null) return;
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(color(R.color.surface));
    root.setTag("screen.root");
    ViewCompat.setOnApplyWindowInsetsListener(
        root,
        (view, insets) -> {
          Insets system =
              insets.getInsets(
                  WindowInsetsCompat.Type.systemBars()
                      | WindowInsetsCompat.Type.displayCutout());
          navigationInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
          Insets tappable = insets.getInsets(WindowInsetsCompat.Type.tappableElement());
          // Tappable insets are non-zero only for navigation that takes touches, such as a
          // three-button bar; gesture navigation reports none. Before O button navigation is
          // assumed.
          threeButtonNavigation =
              Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                  || tappable.bottom > 0
                  || tappable.left > 0
                  || tappable.right > 0;
          applySystemBars();
          view.invalidate();
          Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
          // The bottom padding is the larger of the system bar and the keyboard, so a 48 px bar
          // with an 800 px keyboard gives 800.
          view.setPadding(
              system.left, system.top, system.right, Math.max(system.bottom, keyboard.bottom));
          return insets;
        });
    // With button navigation, the navigation-bar areas are painted with the
    // navigation surface color.
    FrameLayout contentFrame =
        new FrameLayout(this) {
          @Override
          protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
            // The edge feedback view is drawn separately at the end of dispatchDraw.
            if (child == bypassEdgeFeedback) return false;
            return super.drawChild(canvas, child, drawingTime);
          }

          @Override
          protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (threeButtonNavigation) {
              navigationPaint.setColor(color(R.color.navigation_surface));
              if (navigationInsets.bottom > 0) {
                canvas.drawRect(
                    0,
                    getHeight() - navigationInsets.bottom,
                    getWidth(),
                    getHeight(),
                    navigationPaint);
              }
              if (navigationInsets.left > 0) {
                canvas.drawRect(0, 0, navigationInsets.left, getHeight(), navigationPaint);
              }
              if (navigationInsets.right > 0) {
                canvas.drawRect(
                    getWidth() - navigationInsets.right, 0, getWidth(), getHeight(), navigationPaint);
              }
            }
            // Draw the edge feedback on top of everything, including the navigation strips.
            if (bypassEdgeFeedback != null && bypassEdgeFeedback.getVisibility() == View.VISIBLE) {
              super.drawChild(canvas, bypassEdgeFeedback, getDrawingTime());
            }
          }
        };
    contentFrame.setBackgroundColor(color(R.color.surface));
    contentFrame.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    bypassEdgeFeedback = new BypassEdgeFeedbackView(this);
    contentFrame.addView(bypassEdgeFeedback, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    setContentView(contentFrame);
    applySystemBars();
    root.post(
        () -> {
          // Reapply insets once laid out.
          ViewCompat.requestApplyInsets(root);
          applySystemBars();
        });
    root.post(
        () -> {
          // On screens at least 600 dp wide root is capped at 600 dp and centred. This runs posted
          // because root's layout parameters exist only after addView.
          if (getResources().getConfiguration().screenWidthDp >= 600) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root.getLayoutParams();
            params.width = dp(600);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            root.setLayoutParams(params);
          }
        });
  }

  /**
   * Toolbar title per page; home and unknown keys show the app name.
   */
  private String pageTitle() {
    return switch (page) {
      case "settings" -> T("Настройки", "Settings");
      case "import" -> T("Подписка", "Subscription");
      case "updates" -> T("Обновления", "Updates");
      case "about" -> T("О приложении", "About");
      case "sites" -> T("Исключения сайтов", "Website exceptions");
      case "routing" -> T("Раздельное туннелирование", "Split tunneling");
      case "logs" -> T("Диагностика", "Diagnostics");
      case "apps" -> T("Маршрутизация приложений", "Application routing");
      default -> "BelsaBex";
    };
  }

  /**
   * Vertical LinearLayout used as the basic column throughout.
   */
  private LinearLayout column() {
    LinearLayout linearLayout = new LinearLayout(this);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    return linearLayout;
  }

  /**
   * Text in the theme colour with a size in sp and 2 dp of extra line spacing.
   */
  private TextView text(String value, int size, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color(R.color.on_surface));
    if (bold) view.setTypeface(null, Typeface.BOLD);
    view.setLineSpacing(dp(2), 1.0f);
    return view;
  }

  /**
   * 14 sp text in the secondary colour.
   */
  private TextView secondary(String value) {
    TextView view = text(value, 14, false);
    view.setTextColor(color(R.color.secondary_text));
    return view;
  }

  /**
   * Vertical spacer, in dp, added to the current content container.
   */
  private void gap(int height) {
    Space view = new Space(this);
    content.addView(view, new LinearLayout.LayoutParams(1, dp(height)));
  }

    /**
     * Error codes for which the import page offers local storage recovery and disables submitting.
     */
    private boolean storageRecoveryError() {
        return error.equals("storage.decrypt")
                || error.equals("storage.recovery-pending")
                || error.equals("storage.recovery");
    }

    /**
     * Asks before recovering unreadable storage. It is offered only while idle, with no tunnel or
     * QR decode running and a recovery error showing.
     */
    private void confirmStorageRecovery() {
        if (busy || active() || qrReading || !storageRecoveryError()) return;
        hideKeyboard();
        new MaterialAlertDialogBuilder(this)
                .setTitle(T("Восстановить хранилище?", "Recover local storage?"))
                .setMessage(T(
                        "Приложение не может открыть сохранённые данные. Их зашифрованные оригиналы останутся на устройстве; ключи не удаляются.\n\nПодписку потребуется добавить заново. Старый идентификатор устройства восстановить не удалось: новый импорт создаст новый и может занять ещё один слот в подписке. При необходимости удалите только старую запись этого приложения в боте.\n\nПравила сайтов будут сброшены. Настройки приложений сохранятся. Восстановление ничего не отправляет на сервер.",
                        "The app cannot open its saved data. Encrypted originals will remain on this device; keys are not deleted.\n\nYou will need to add the subscription again. The old device identity could not be recovered: the next import will create a new one and may use another device slot. If necessary, remove only this app’s old device entry in the bot.\n\nWebsite rules will be reset. Application settings stay unchanged. Recovery sends nothing to the server."))
                .setNegativeButton(T("Отмена", "Cancel"), null)
                .setPositiveButton(T("Восстановить", "Recover"), (dialog, which) -> recoverStorage())
                .show();
    }

    /**
     * Recovers unreadable storage on a worker. The link being typed is kept so it can be imported
     * again. On success all subscription state is reset and the import page opens with an empty
     * back stack and a message; on failure the new error is shown.
     */
    private void recoverStorage() {
        if (busy || active() || qrReading || !storageRecoveryError()) return;
        if (urlField != null) {
            draft = urlField.getText().toString();
            draftInitialized = true;
        }
        String enteredLink = draft;
        // busy makes the import page show progress and disables other actions during recovery.
        busy = true;
        render();
        io.execute(() -> {
            String failure;
            try {
                store.recoverUnreadableSubscription();
                failure = "";
            } catch (Exception exception) {
                failure = AppState.safeError(exception);
            }
            String result = failure;
            main.post(() -> {
                if (isDestroyed() || isFinishing()) return;
                busy = false;
                if (result.isEmpty()) {
                    saved = new JSONObject();
                    profiles = Collections.emptyList();
                    selected = null;
                    latency.clear();
                    pendingProfile = "";
                    pendingSwitch = "";
                    awaitingVpnPermission = false;
                    error = "";
                    reload();
                    draft = enteredLink;
                    draftInitialized = true;
                    page = "import";
                    history.clear();
                    AppState.log("storage.recovered; explicit=true; reimport-required=true");
                    render();
                    message(T("Хранилище восстановлено. Добавьте ссылку ещё раз.",
                            "Storage recovered. Add your subscription link again."));
                } else {
                    error = result;
                    AppState.log(result);
                    render();
                }
            });
        });
    }

    /**
     * Opens a sheet offering the camera scanner or a photo. Its buttons are stored in the QR
     * fields so refreshQr keeps their state current while the sheet is open.
     */
    private void showQrMethods() {
        if (busy || active() || qrReading) return;
        hideKeyboard();
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        LinearLayout sheet = column();
        sheet.setPadding(dp(24), dp(24), dp(24), dp(24));
        sheet.addView(text(T("Добавить по QR-коду", "Add with QR code"), 20, true));
        qrCameraButton = button(T("QR камерой", "Scan QR"), true, () -> {
            dialog.dismiss();
            qrCamera.launch(new Intent(this, QRCameraActivity.class));
        });
        qrCameraButton.setTag("import.qr.camera");
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layout.topMargin = dp(20);
        sheet.addView(qrCameraButton, layout);
        qrButton = button(T("QR из фото", "QR from photo"), false, () -> {
            dialog.dismiss();
            pickQrImage();
        });
        qrButton.setTag("import.qr");
        layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layout.topMargin = dp(12);
        sheet.addView(qrButton, layout);
        TextView status = secondary(qrMessage(""));
        status.setPadding(0, dp(16), 0, 0);
        sheet.addView(status);
        dialog.setContentView(sheet);
        dialog.show();
    }

    /**
     * Material button, filled when primary and outlined otherwise, full width, 52 dp minimum
     * height without vertical insets, running the action on click.
     */
    private MaterialButton button(String label, boolean primary, Runnable action) {
        MaterialButton button = new MaterialButton(this, null,
                primary ? com.google.android.material.R.attr.materialButtonStyle
                        : com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(label);
        button.setTextSize(16);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setAllCaps(false);
        button.setCornerRadius(dp(12));
        button.setMinHeight(dp(52));
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setOnClickListener(view -> action.run());
        button.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return button;
    }

    /**
     * Indeterminate progress bar followed by a 16 dp gap.
     */
    private void progress() {
        LinearProgressIndicator indicator = new LinearProgressIndicator(this);
        indicator.setIndeterminate(true);
        content.addView(indicator, new LinearLayout.LayoutParams(MATCH_PARENT, dp(4)));
        gap(16);
    }

    /**
     * Shows the message for a non-empty error code in the error colour as a polite live region.
     */
    private void showInlineError(String failure) {
        if (failure.isEmpty()) return;
        TextView view = text(errorText(failure), 14, false);
        view.setTextColor(color(R.color.error));
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(view);
        gap(12);
    }

    /**
     * Builds the link form, used as its own page and as home when there are no profiles. Without
     * profiles it starts with a gap of 18% of the screen height clamped to 24–140 dp: 126 dp on a
     * 700 dp screen, 140 on a 900 dp one.
     */
    private void importPage() {
        if (profiles.isEmpty()) {
            int screenHeight = getResources().getConfiguration().screenHeightDp;
            gap(Math.max(24, Math.min(140, (int) (screenHeight * 0.18))));
            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            ImageView brand = new ImageView(this);
            brand.setImageResource(R.drawable.brand);
            brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
            brand.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams logo = new LinearLayout.LayoutParams(dp(52), dp(52));
            logo.setMarginEnd(dp(14));
            header.addView(brand, logo);
            LinearLayout titles = column();
            titles.addView(text("BelsaBex Connect", 22, true));
            TextView subtitle = secondary(T("Добавьте подписку из бота", "Add your subscription from the bot"));
            subtitle.setPadding(0, dp(8), 0, 0);
            titles.addView(subtitle);
            header.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            content.addView(header);
            gap(28);
        }
        TextInputLayout field = new TextInputLayout(this);
        field.setHint(T("Ссылка подписки", "Subscription link"));
        field.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        field.setBoxCornerRadii(dp(12), dp(12), dp(12), dp(12));
        if (!draftInitialized) {
            draft = saved.optBoolean("accessRevoked") ? "" : saved.optString("url");
            draftInitialized = true;
        }
        // While a tunnel is active the field shows the saved link, since only a refresh of that
        // same link is allowed then.
        if (active()) draft = saved.optString("url");
        urlField = new TextInputEditText(field.getContext());
        urlField.setSingleLine(true);
        urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlField.setText(draft);
        urlField.setEnabled(!busy);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            urlField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        field.addView(urlField);
        field.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        field.setEndIconDrawable(R.drawable.ic_qr);
        field.setEndIconContentDescription(T("Сканировать QR-код", "Scan QR code"));
        field.setEndIconOnClickListener(ignored -> showQrMethods());
        field.setTag("import.link");
        content.addView(field);
        gap(14);
        showInlineError(error);
        // The button label follows the state; the action calls fetch interactively with the field
        // text.
        MaterialButton submit = button(busy
                ? T("Подождите…", "Please wait…")
                : active()
                ? T("Обновить подписку", "Refresh subscription")
                : T("Добавить подписку", "Add subscription"), true,
                () -> fetch(urlField.getText().toString(), false));
        // refreshQr below also requires non-empty text, so an empty field keeps the button
        // disabled.
        submit.setEnabled(!busy && canRefreshSubscription() && !qrReading && !storageRecoveryError());
        importSubmit = submit;
        content.addView(submit);
        gap(12);
        if (busy) progress();
        if (storageRecoveryError() && !busy) {
            MaterialButton recovery = button(T("Восстановить локальное хранилище…",
                    "Recover local storage…"), false, this::confirmStorageRecovery);
            recovery.setTag("import.storage.recovery");
            recovery.setEnabled(!active() && !qrReading);
            content.addView(recovery);
            gap(12);
        }
        if (!error.isEmpty() && !busy) {
            MaterialButton logs = button(T("Открыть диагностику", "Open diagnostics"), false,
                    () -> openDiagnostics(error));
            logs.setTag("import.logs");
            content.addView(logs);
            gap(12);
        }
        if (active()) {
            content.addView(secondary(T(
                    "Обновление идёт напрямую и не отключает VPN. Сменить ссылку можно после отключения.",
                    "Refreshing uses the direct network without stopping VPN. Disconnect to replace the link.")));
            gap(12);
        }
        qrInfo = secondary("");
        qrInfo.setTag("import.qr.status");
        qrInfo.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(qrInfo);
        refreshQr();
        // Each edit re-evaluates the QR controls and the submit button.
        urlField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                refreshQr();
            }
            @Override
            public void afterTextChanged(Editable text) { }
        });
        // Without profiles a weighted spacer takes the remaining height, pushing the bot button
        // toward the bottom of the fill-viewport scroll.
        if (profiles.isEmpty()) {
            content.addView(new Space(this), new LinearLayout.LayoutParams(1, dp(28), 1));
        } else {
            gap(24);
        }
        MaterialButton bot = button(T("Получить ссылку в боте", "Get a link in the bot"), false,
                () -> open("https://t.me/example_helper"));
        bot.setTag("welcome.bot");
        content.addView(bot);
        if (!profiles.isEmpty()) {
            gap(32);
            TextView heading = text(T("Это устройство", "This device"), 18, true);
            ViewCompat.setAccessibilityHeading(heading, true);
            content.addView(heading);
            gap(12);
            content.addView(secondary(T(
                    "Удаление уберёт ссылку и локации только из приложения. Слот устройства управляется отдельно в боте.",
                    "Removal clears the link and locations only from this app. Manage the device slot separately in the bot.")));
            gap(16);
            MaterialButton remove = button(T("Удалить подписку с устройства", "Remove subscription from this device"), false, this::forget);
            remove.setTextColor(color(R.color.error));
            remove.setEnabled(!active() && !busy);
            content.addView(remove);
            if (active()) {
                gap(8);
                content.addView(secondary(T(
                        "Для удаления сначала отключите VPN.",
                        "Disconnect VPN before removing the subscription.")));
            }
        }
    }

    // The import form is shown on its own page, or on home while no profiles exist.
    private boolean importSurface() {
        return page.equals("import") || page.equals("home") && profiles.isEmpty();
    }

    /**
     * Longest wait for an image decode before the attempt is cancelled and reported as a timeout.
     */
    private static final long QR_DECODE_TIMEOUT_MILLISECONDS = 12_000L;

    /**
     * Opens the system document picker for local images; if no picker can be launched the
     * qr.picker status asks the user to paste the link.
     */
    private void pickQrImage() {
        if (!importSurface() || busy || active() || qrReading) return;
        hideKeyboard();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try {
            qrImage.launch(intent);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            qrStatus = "qr.picker";
            refreshQr();
        }
    }

    /**
     * Invalidates any decode in progress together with its timeout, and signals its cancellation.
     */
    private void cancelQr() {
        qrGeneration++;
        qrReading = false;
        if (qrCancellation != null) {
            qrCancellation.cancel();
            qrCancellation = null;
        }
    }

    /**
     * Synchronises the QR buttons, link field, submit button and status line with the current
     * flags. The status is hidden when empty and idle, and coloured as an error unless it reports
     * a recognised link.
     */
    private void refreshQr() {
        if (qrButton != null) {
            qrButton.setEnabled(!busy && !active() && !qrReading);
            qrButton.setText(T(qrReading ? "Читаем QR…" : "QR из фото", qrReading ? "Reading QR…" : "QR from photo"));
        }
        if (qrCameraButton != null) {
            qrCameraButton.setEnabled(!busy && !active() && !qrReading);
        }
        if (importSubmit != null) {
            importSubmit.setEnabled(!busy && canRefreshSubscription() && !qrReading && !storageRecoveryError()
                    && urlField != null && !urlField.getText().toString().trim().isEmpty());
        }
        if (urlField != null) urlField.setEnabled(!busy && !qrReading && !active());
        if (qrInfo != null) {
            qrInfo.setVisibility(qrStatus.isEmpty() && !qrReading ? View.GONE : View.VISIBLE);
            qrInfo.setText(qrReading
                    ? T("Читаем QR…", "Reading QR…")
                    : qrMessage(qrStatus));
            qrInfo.setTextColor(color(!qrStatus.isEmpty()
                    && !qrStatus.equals("qr.ready") ? R.color.error : R.color.secondary_text));
        }
    }

    /**
     * Message for a QR status code; the empty code and any unknown one explain that decoding
     * happens on the device.
     */
    private String qrMessage(String status) {
        switch (status) {
            case "qr.ready":
                return T("Ссылка распознана. Проверьте её и нажмите «Добавить подписку».",
                        "Link recognized. Review it and tap Add subscription.");
            case "qr.size":
                return T("Изображение слишком большое. Уменьшите его до 8 МБ и 40 Мп.",
                        "The image is too large. Reduce it to 8 MB and 40 MP or less.");
            case "qr.timeout":
                return T("Чтение изображения заняло слишком долго. Выберите локальный файл.",
                        "Reading the image took too long. Choose a local file.");
            case "qr.empty":
                return T("QR-код не найден. Попробуйте более чёткое изображение.",
                        "No QR code found. Try a clearer image.");
            case "qr.address":
                return T("В QR-коде нет поддерживаемой HTTPS-ссылки BelsaBex.",
                        "The QR code contains no supported BelsaBex HTTPS link.");
            case "qr.ambiguous":
                return T("На изображении несколько подписок. Обрежьте его до одного QR-кода.",
                        "The image contains multiple subscriptions. Crop it to one QR code.");
            case "qr.picker":
                return T("Системный выбор изображения недоступен. Вставьте ссылку вручную.",
                        "The system image picker is unavailable. Paste the link manually.");
            case "qr.image":
                return T("Не удалось прочитать изображение. Выберите другой файл.",
                        "Could not read the image. Choose another file.");
            default:
                return T(
                        "QR распознаётся на устройстве. Камера и фото не отправляются на сервер.",
                        "QR codes are read on this device. Camera frames and photos are never uploaded.");
        }
    }

    /**
     * Decodes a QR image on a worker. The generation and a cancellation signal are captured and a
     * 12 s timeout cancels the attempt. The result is applied on the main thread only while the
     * attempt is current and the import form is still showing.
     */
    private void readQr(Uri uri) {
        if (!importSurface() || busy || active() || qrReading) return;
        long generation = ++qrGeneration;
        CancellationSignal cancellation = new CancellationSignal();
        qrCancellation = cancellation;
        qrReading = true;
        qrStatus = "";
        refreshQr();
        Runnable timeout = () -> {
            if (generation != qrGeneration || !qrReading) return;
            cancelQr();
            qrStatus = "qr.timeout";
            refreshQr();
        };
        main.postDelayed(timeout, QR_DECODE_TIMEOUT_MILLISECONDS);
        io.execute(() -> {
            String decoded = "";
            String errorValue = "";
            try {
                decoded = QRImages.read(getApplicationContext(), uri, cancellation);
            } catch (Exception failure) {
                String message = failure.getMessage();
                // Only the known status codes carried in exception messages are kept; anything
                // else becomes the generic qr.image.
                errorValue = message != null && message.matches("qr\\.(size|empty|address|ambiguous)")
                        ? message
                        : "qr.image";
            } catch (OutOfMemoryError exhausted) {
                errorValue = "qr.size";
            }
            String imported = decoded;
            String importError = errorValue;
            main.post(() -> {
                // The timeout is removed even when the result itself is discarded.
                main.removeCallbacks(timeout);
                if (generation != qrGeneration || isDestroyed() || isFinishing() || !importSurface()) return;
                qrReading = false;
                qrCancellation = null;
                // A successful decode fills the field only when no tunnel or task started
                // meanwhile; otherwise the status stays empty.
                if (!active() && !busy && importError.isEmpty()) {
                    draft = imported;
                    draftInitialized = true;
                    if (urlField != null) urlField.setText(imported);
                    qrStatus = "qr.ready";
                } else if (!importError.isEmpty()) {
                    qrStatus = importError;
                    AppState.log("qr.import-failed; " + importError);
                }
                refreshQr();
            });
        });
    }

    /**
     * Builds home for a non-empty profile list. On normal screens the summary and header sit in
     * root above the scrolling grid; on compact ones, under 500 dp tall or with font scale above
     * 1.3, they scroll with it. The dock is added to root below, and the signatures are recorded
     * last.
     */
    private void homePage() {
        root.removeView(toolbar);
        // Short screens and large fonts scroll the summary and header together with the locations.
        boolean compact = getResources().getConfiguration().screenHeightDp < 500
                || getResources().getConfiguration().fontScale > 1.3f;
        if (!compact) {
            homeSummary = subscriptionSummary();
            LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            summaryParams.setMargins(dp(16), dp(8), dp(16), dp(16));
            root.addView(homeSummary, summaryParams);
        }

        content = column();
        content.setPadding(dp(12), 0, dp(12), dp(12));
        homeBody = content;
        homeScroll = new ScrollView(this);
        homeScroll.setTag("home.locations.scroll");
        homeScroll.setFillViewport(true);
        homeScroll.setClipToPadding(false);
        quietScroll(homeScroll);
        homeScroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        if (compact) {
            homeSummary = subscriptionSummary();
            content.addView(homeSummary);
            gap(24);
        }
        homeUpdates = column();
        content.addView(homeUpdates);
        updateHomeBanner();

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(8), 0, dp(4), dp(8));
        header.setMinimumHeight(dp(56));
        LinearLayout title = new LinearLayout(this);
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView locations = text(
                T("Локации", "Locations"),
                26,
                true);
        ViewCompat.setAccessibilityHeading(locations, true);
        title.addView(locations);
        homeCount = secondary(String.valueOf(locationCount()));
        homeCount.setPadding(dp(10), 0, 0, 0);
        title.addView(homeCount);
        // Above 1.2 font scale the count moves under the heading.
        if (getResources().getConfiguration().fontScale > 1.2f) {
            title.setOrientation(LinearLayout.VERTICAL);
        }
        header.addView(
                title,
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

        ConnectionLifecycle.Phase phase = AppState.connection.phase();
        // The refresh button cancels a running fetch instead of starting another; it stays enabled
        // for cancelling even while busy.
        homeRefresh = (FrameLayout) homeIcon(
                subscriptionRequest != null
                        ? R.drawable.ic_close
                        : R.drawable.ic_refresh,
                T(
                        subscriptionRequest != null
                                ? "Отменить обновление"
                                : "Обновить локации",
                        subscriptionRequest != null
                                ? "Cancel refresh"
                                : "Refresh locations"),
                () -> {
                    if (subscriptionRequest != null) {
                        cancelSubscriptionRefresh();
                    } else {
                        fetch(saved.optString("url"), true);
                    }
                },
                false);
        homeRefresh.setEnabled(
                subscriptionRequest != null || (!busy && canRefreshSubscription()));

        header.addView(homeRefresh);
        header.addView(
                new Space(this),
                new LinearLayout.LayoutParams(dp(8), 1));
        homePing = (FrameLayout) homeIcon(
                R.drawable.ic_latency,
                T(
                        pinging ? "Измеряем задержку" : "Измерить задержку",
                        pinging ? "Measuring latency" : "Measure latency"),
                this::ping,
                pinging);
        paintHomePing();
        // Measuring is blocked while starting, verifying or stopping, and while busy or already
        // measuring.
        homePing.setEnabled(!pinging
                && !busy
                && phase != ConnectionLifecycle.Phase.STARTING
                && phase != ConnectionLifecycle.Phase.STOPPING
                && phase != ConnectionLifecycle.Phase.VERIFYING);
        header.addView(homePing);

        if (compact) {
            content.addView(header);
        } else {
            LinearLayout.LayoutParams headerParams =
                    new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            headerParams.setMargins(dp(12), 0, dp(12), dp(8));
            root.addView(header, headerParams);
        }
        locationGrid();
        root.addView(homeScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        ScrollView scroll = homeScroll;
        int restoredScroll = homeScrollY;
        // The saved position is applied after the first layout, when the grid has height;
        // restoringHomeScroll keeps other code from reading 0 until then.
        restoringHomeScroll = true;
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        scroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // A listener whose scroll has since been replaced does nothing.
                        if (homeScroll == scroll) {
                            scroll.scrollTo(0, restoredScroll);
                            restoringHomeScroll = false;
                        }
                    }
                });
        connectionDock();
        rememberHomeState();
    }

    /**
     * Inputs that change the summary card: usage, reset, bypass setting and maintenance, link
     * support, phase, busy and the queued switch.
     */
    private String summaryState() {
        return saved.optString("usage") + "|" + saved.optString("reset") + "|"
                + bypassEnabled() + "|" + AppState.bypassMaintenance + "|"
                + NativePolicy.supportedURL(saved.optString("url")) + "|"
                + AppState.connection.phase() + "|" + busy + "|" + pendingSwitch;
    }

    /**
     * Inputs that change the grid: body, selected id and the latency map's text, so a new reading
     * or a cleared window rebuilds the tiles.
     */
    private String gridState() {
        return saved.optString("body") + "|" + selected.id + "|" + latency;
    }

    /**
     * Counts fixed locations only, leaving out automatic and mobile entries.
     */
    private int locationCount() {
        int count = 0;
        for (Profiles.Profile profile : profiles) {
            if (!profile.nativeAutomatic && !profile.legacyAutomatic() && !profile.mobile) {
                count++;
            }
        }
        return count;
    }

    /**
     * Whether animations are enabled; before O the global animator duration scale is read, with 1
     * assumed when unset.
     */
    private boolean motionEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ValueAnimator.areAnimatorsEnabled()
                : Settings.Global.getFloat(
                                getContentResolver(),
                                Settings.Global.ANIMATOR_DURATION_SCALE,
                                1f)
                        > 0f;
    }

    /**
     * Inputs that change the dock: phase, connected profile, location, bypass mode, start time,
     * selection, queued switch, both error codes, route health and bypass availability.
     */
    private String dockState() {
        return AppState.connection.phase() + "|" + AppState.connection.profileId() + "|"
                + AppState.location + "|" + AppState.nativeBypass + "|"
                + AppState.connectedAt + "|" + selected.id + "|" + pendingSwitch
                + "|" + error + "|" + AppState.error + "|" + AppState.routeHealth
                + "|" + bypassEnabled() + "|" + AppState.bypassMaintenance
                + "|" + NativePolicy.supportedURL(saved.optString("url"));
    }

    /**
     * Records the three signatures right after building or patching, so the next refresh compares
     * against what is on screen.
     */
    private void rememberHomeState() {
        summarySignature = summaryState();
        gridSignature = gridState();
        dockSignature = dockState();
    }

    /**
     * Shows an update button when an offer or a downloaded file exists, rebuilding it only when
     * its label changed or the holder is empty.
     */
    private void updateHomeBanner() {
        String message = availableUpdate == null && Updates.downloaded(this) == null
                ? ""
                : updateLabel();
        if (message.equals(bannerSignature)
                && homeUpdates.getChildCount() > 0) {
            return;
        }
        homeUpdates.removeAllViews();
        bannerSignature = message;
        if (!message.isEmpty()) {
            MaterialButton button = button(
                    message,
                    false,
                    () -> navigate("updates"));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    MATCH_PARENT,
                    WRAP_CONTENT);
            buttonParams.bottomMargin = dp(12);
            homeUpdates.addView(button, buttonParams);
        }
    }

    // Обновляет домашний экран на месте и пересобирает только те блоки, чья сигнатура изменилась.
    private void refreshHome() {
        ConnectionLifecycle.Phase phase = AppState.connection.phase();
        paintHomeIcon(homeRefresh, subscriptionRequest != null ? R.drawable.ic_close : R.drawable.ic_refresh, false);
        homeRefresh.setContentDescription(subscriptionRequest != null
                ? T("Отменить обновление", "Cancel refresh")
                : T("Обновить локации", "Refresh locations"));
        homeRefresh.setEnabled(subscriptionRequest != null || !busy && canRefreshSubscription());
        paintHomePing();
        homePing.setEnabled(!pinging && !busy && phase != ConnectionLifecycle.Phase.STARTING
                && phase != ConnectionLifecycle.Phase.VERIFYING && phase != ConnectionLifecycle.Phase.STOPPING);
        String count = String.valueOf(locationCount());
        if (!count.contentEquals(homeCount.getText())) homeCount.setText(count);
        updateHomeBanner();
        // The summary is swapped at the same index with the same padding and layout parameters, so
        // it stays in place whether it lives in root or in the home body.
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
        // The grid is rebuilt inside the home body; content is pointed there because locationGrid
        // appends to content.
        if (!gridState().equals(gridSignature)) {
            content = homeBody;
            content.removeView(homeGrid);
            locationGrid();
        }
        // The dock is recreated. The pressed scale of the old connect button is read first, so a
        // tap that triggered the change does not make the button jump.
        if (!dockState().equals(dockSignature)) {
            CompoundButton oldBypass = (CompoundButton) homeDock.findViewWithTag("home.bypass");
            View oldConnect = homeDock.findViewWithTag("home.connect");
            float scaleX = oldConnect == null ? 1.0F : oldConnect.getScaleX();
            float scaleY = oldConnect == null ? 1.0F : oldConnect.getScaleY();
            Chronometer timer = sessionTimer;
            if (timer != null) {
                timer.stop();
                sessionTimer = null;
            }
            root.removeView(homeDock);
            connectionDock();
            // Неизменившийся переключатель переносится в новую панель, чтобы не сбивать его анимацию и фокус.
            CompoundButton newBypass = (CompoundButton) homeDock.findViewWithTag("home.bypass");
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
            // If the old button was shrunk by its press animation, the new one starts from that
            // scale and eases back to full size in 240 ms.
            if (motionEnabled() && (scaleX < 1.0F || scaleY < 1.0F)) {
                View connect = homeDock.findViewWithTag("home.connect");
                connect.setScaleX(scaleX);
                connect.setScaleY(scaleY);
                connect.animate().scaleX(1.0F).scaleY(1.0F).setDuration(240L)
                        .setInterpolator(new DecelerateInterpolator()).start();
            }
        }
        // busy is not part of dockState, so the enabled states are applied on every refresh, for
        // example when a fetch finishes without changing the connection.
        View connect = homeDock.findViewWithTag("home.connect");
        connect.setEnabled(connectionActionEnabled());
        connect.setAlpha(connect.isEnabled() ? 1.0F : 0.5F);
        View bypass = homeDock.findViewWithTag("home.bypass");
        if (bypass != null) bypass.setEnabled(bypassControlEnabled());
        rememberHomeState();
    }

    /**
     * Round 48 dp icon button without a loading state.
     */
    private View homeIcon(int icon, String description, Runnable action) {
        return homeIcon(icon, description, action, false);
    }

    /**
     * 48 dp round button with a ripple, a tinted icon or spinner, a content description and Button
     * semantics for accessibility.
     */
    private View homeIcon(int icon, String description, Runnable action, boolean loading) {
        FrameLayout button = new FrameLayout(this);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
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
                info.setClassName("android.widget.Button");
            }
        });
        return button;
    }

    // Тег хранит текущее состояние загрузки, чтобы не пересоздавать содержимое без нужды.
    private void paintHomeIcon(FrameLayout button, int icon, boolean loading) {
        // Repaints only when the loading state or the icon differs from the tag. A tag of another
        // type, such as the Integer seconds set by paintHomePing, never matches, so the icon is
        // rebuilt.
        String state = loading ? "loading" : "icon " + icon;
        if (state.equals(button.getTag())) return;
        button.setTag(state);
        button.removeAllViews();
        if (loading) {
            button.addView(spinner(24), new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        } else {
            ImageView image = new ImageView(this);
            image.setImageResource(icon);
            image.setDuplicateParentStateEnabled(true);
            int[][] states = {{-android.R.attr.state_enabled}, new int[0]};
            int[] colors = {color(R.color.disabled_icon), color(R.color.primary)};
            image.setImageTintList(new ColorStateList(states, colors));
            button.addView(image, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        }
        // The icon or spinner is hidden from accessibility because the button itself carries the
        // description.
        button.getChildAt(0).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private View spinner(int size) {
        CircularProgressIndicator indicator = new CircularProgressIndicator(this);
        indicator.setIndicatorSize(dp(size));
        indicator.setIndicatorInset(0);
        indicator.setTrackThickness(dp(2));
        // The track is transparent, so only the spinning arc is drawn.
        indicator.setTrackColor(Color.TRANSPARENT);
        indicator.setIndicatorColor(color(R.color.primary));
        indicator.setIndeterminate(true);
        return indicator;
    }

    // Пока окно измерения открыто, кнопка показывает оставшиеся секунды вместо значка.
    private void paintHomePing() {
        if (homePing == null) return;
        if (latencySeconds > 0) {
            // The Integer tag lets the digits be rebuilt only when the seconds change.
            if (!Integer.valueOf(latencySeconds).equals(homePing.getTag())) {
                homePing.setTag(latencySeconds);
                homePing.removeAllViews();
                TextView seconds = text(String.valueOf(latencySeconds), 20, true);
                seconds.setGravity(Gravity.CENTER);
                seconds.setFontFeatureSettings("tnum");
                seconds.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                homePing.addView(seconds, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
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

    /**
     * Called by the ticker; it does nothing until the whole-second countdown changes. For a
     * deadline 10 s ahead the values go 10, 9, … 0, and each change re-renders home to repaint the
     * ping button.
     */
    private void updateLatencyWindow() {
        int remaining = LatencyWindow.remaining(latencyDeadline, SystemClock.elapsedRealtime());
        if (remaining == latencySeconds) return;
        latencySeconds = remaining;
        if (remaining == 0) {
            // Окно истекло: результаты сбрасываются, а поздние ответы старого поколения игнорируются.
            latencyDeadline = 0L;
            latencyGeneration++;
            pinging = false;
            latency.clear();
        }
        if (page.equals("home")) render();
    }

    /**
     * Thin fading scroll bar with a short fade delay; from Q on its thumb uses the outline colour.
     */
    private void quietScroll(ScrollView view) {
        view.setScrollBarSize(dp(2));
        view.setScrollbarFadingEnabled(true);
        view.setScrollBarDefaultDelayBeforeFade(350);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setVerticalScrollbarThumbDrawable(surface(R.color.outline, 0, 1));
        }
    }

    /**
     * Rounded rectangle filled with a colour resource, with a 1 dp stroke when stroke is not 0.
     */
    private GradientDrawable surface(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color(fill));
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), color(stroke));
        return drawable;
    }

    /**
     * Builds the bypass switch and, under maintenance, a notice worded by whether bypass is on.
     * Turning bypass on while connected without native bypass first checks whether the ordinary
     * route works.
     */
    private LinearLayout bypassControl() {
        LinearLayout box = column();
        MaterialSwitch toggle = new MaterialSwitch(this);
        toggle.setTag("home.bypass");
        toggle.setText(T("Обход белых списков", "Allowlist bypass"));
        toggle.setTextColor(color(R.color.on_surface));
        toggle.setTextSize(16.0F);
        toggle.setMinHeight(dp(48));
        toggle.setChecked(bypassEnabled());
        toggle.setEnabled(bypassControlEnabled());
        toggle.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                // Bypass is not turned on under maintenance: the switch goes back to the setting.
                if (AppState.bypassMaintenance) {
                    button.setChecked(bypassEnabled());
                    return;
                }
            }
            // Changing mode cancels a running refresh of the saved link.
            if (canCancelSubscriptionRefresh()) cancelSubscriptionRefresh();
            // При активном подключении сначала проверяется, работает ли обычный маршрут без обхода.
            if (checked && AppState.connection.phase() == ConnectionLifecycle.Phase.CONNECTED && !AppState.nativeBypass) {
                // The switch is put back until the check decides, and busy blocks the screen
                // meanwhile.
                button.setChecked(bypassEnabled());
                busy = true;
                render();
                String url = saved.optString("url");
                String profileId = AppState.connection.profileId();
                TunnelService.checkOrdinaryRoute((Boolean ordinaryWorks) -> {
                    if (isDestroyed()) return;
                    busy = false;
                    render();
                    // The check result is ignored if the link, the connected profile or the
                    // connected state changed while it ran.
                    if (!url.equals(saved.optString("url")) || !Objects.equals(profileId, AppState.connection.profileId())
                            || AppState.connection.phase() != ConnectionLifecycle.Phase.CONNECTED) return;
                    // If the ordinary route fails bypass is applied at once; if it works the user
                    // is asked to confirm.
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
        box.addView(toggle, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        if (AppState.bypassMaintenance) {
            TextView notice = text(bypassEnabled()
                    ? T("Обход белых списков на техработах. Выключите обход для обычного VPN. В сети с белыми списками подключение пока недоступно.",
                    "Allowlist bypass is under maintenance. Turn bypass off to use regular VPN. Connections on allowlisted-only networks are temporarily unavailable.")
                    : T("Обход белых списков на техработах. Обычный VPN можно подключать без обхода. В сети с белыми списками подключение пока недоступно.",
                    "Allowlist bypass is under maintenance. You can try regular VPN without bypass. Connections on allowlisted-only networks are temporarily unavailable."),
                    14, false);
            notice.setTag("home.bypass.maintenance");
            notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            box.addView(notice);
        }
        return box;
    }

    /**
     * The switch is usable only for links that support native policy, with no queued switch and no
     * busy task except a cancellable refresh, while idle, failed or connected. Under maintenance
     * it is enabled only while bypass is on, so it can be turned off.
     */
    private boolean bypassControlEnabled() {
        ConnectionLifecycle.Phase phase = AppState.connection.phase();
        if (NativePolicy.supportedURL(saved.optString("url")) && (!busy || canCancelSubscriptionRefresh())
                && pendingSwitch.isEmpty()) {
            // Under maintenance the switch only serves to turn bypass off.
            if (AppState.bypassMaintenance && !bypassEnabled()) return false;
            return phase == ConnectionLifecycle.Phase.IDLE || phase == ConnectionLifecycle.Phase.FAILED
                    || phase == ConnectionLifecycle.Phase.CONNECTED;
        }
        return false;
    }

    /**
     * Only a refresh of the saved link can be cancelled by other controls; a first import cannot.
     */
    private boolean canCancelSubscriptionRefresh() {
        return subscriptionRefresh && subscriptionRequest != null;
    }

    /**
     * Builds the card with traffic, a usage bar, expiry and a settings button. For 3 GiB used of a
     * 10 GiB plan the bar shows 300 of 1000; at or above the limit the text and bar use the error
     * colour.
     */
    private LinearLayout subscriptionSummary() { long now = System.currentTimeMillis() / 1000;
        LinearLayout line = new LinearLayout(this); line.setGravity(Gravity.CENTER_VERTICAL);
        line.setTag("home.subscription");
        LinearLayout card = new LinearLayout(this); card.setGravity(Gravity.CENTER_VERTICAL);
        card.setTag("home.subscription.card");
        card.setPadding(dp(12), dp(14), dp(12), dp(14));
        card.setBackground(surface(R.color.surface_container, R.color.outline_soft, 20));
        line.addView(card, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.brand);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.setContentDescription("BelsaBex Connect");
        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(34), dp(40)); markParams.setMarginEnd(dp(12));
        card.addView(mark, markParams);
        LinearLayout details = column(); card.addView(details, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        SubscriptionMetadata usage = SubscriptionMetadata.parse(saved.optString("usage", null), saved.optString("reset", null));
        if (usage != null) { double used = (double) usage.uploaded + usage.downloaded;
            TextView traffic = text(bytes(used) + (usage.total > 0 ? T(" из ", " of ") + bytes(usage.total) : T(" · без лимита", " · unlimited")), 16, true);
            traffic.setTag("home.subscription.usage"); traffic.setFontFeatureSettings("tnum");
            traffic.setContentDescription(T("Использовано трафика: ", "Data used: ") + traffic.getText());
            traffic.setTextColor(color(usage.total > 0 && used >= usage.total ? R.color.error : R.color.on_surface));
            details.addView(traffic);
            if (usage.total > 0) { LinearProgressIndicator bar = new LinearProgressIndicator(this);
                bar.setMax(1000); bar.setProgress((int) Math.min(1000, used * 1000 / usage.total));
                bar.setIndicatorColor(color(used >= usage.total ? R.color.error : R.color.primary));
                bar.setTrackColor(color(R.color.outline_soft)); bar.setTrackThickness(dp(3));
                bar.setTrackCornerRadius(dp(2)); bar.setIndicatorTrackGapSize(0); bar.setTrackStopIndicatorSize(0);
                bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(3)); bp.topMargin = dp(6); bp.bottomMargin = dp(6); details.addView(bar, bp); }
            // Expiry is in epoch seconds and compared with the current time in seconds; 0 means it
            // was not provided.
            boolean expired = usage.expiresAt > 0 && usage.expiresAt < now;
            String date = shortDate(usage.expiresAt); TextView expiry = secondary(expired ? T("Подписка истекла", "Subscription expired") : date.isEmpty() ? T("Срок не указан", "Expiry unavailable") : T("Подписка до ", "Subscription until ") + date);
            expiry.setTag("home.subscription.expiry"); expiry.setTextSize(12); if (expired) expiry.setTextColor(color(R.color.error)); details.addView(expiry);
        } else details.addView(secondary(T("Данные о трафике не переданы", "Usage information unavailable")));
        View settings = homeIcon(R.drawable.ic_settings, T("Настройки", "Settings"), () -> navigate("settings"));
        settings.setTag("home.settings");
        // The ripple has no content drawable and uses the second one as its mask, so the gear
        // shows only the press effect.
        settings.setBackground(new RippleDrawable(ColorStateList.valueOf(color(R.color.outline_soft)), null, surface(R.color.on_surface, 0, 24)));
        LinearLayout.LayoutParams gear = new LinearLayout.LayoutParams(dp(48), dp(48)); gear.setMarginStart(dp(8)); card.addView(settings, gear); return line; }
    /**
     * Column with a small secondary label above a value that can be coloured as an alert; the
     * value carries the given tag.
     */
    private LinearLayout subscriptionDate(String label, String value, boolean alert, String tag) { LinearLayout line = column();
        TextView title = secondary(label); title.setTextSize(12); line.addView(title);
        TextView date = text(value, 14, false); date.setTag(tag); if (alert) date.setTextColor(color(R.color.error));
        line.addView(date); return line; }
    // Accepts epoch seconds up to the end of year 9999.
    private String shortDate(long seconds) { if (seconds <= 0 || seconds > 253402300799L) return "";
        // The pattern drops the year when the date falls in the current year.
        Calendar then = Calendar.getInstance(); then.setTimeInMillis(seconds * 1000);
        boolean currentYear = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
        String pattern = DateFormat.getBestDateTimePattern(ru() ? new Locale("ru") : Locale.ENGLISH, currentYear ? "dMMMM" : "dMMMy");
        return new SimpleDateFormat(pattern, ru() ? new Locale("ru") : Locale.ENGLISH).format(then.getTime()); }
    /**
     * Profile matching the connection's profile id, or null when it is not in the current list.
     */
    private Profiles.Profile activeProfile() { String activeId = AppState.connection.profileId();
        for (Profiles.Profile profile : profiles) if (profile.id.equals(activeId)) return profile; return null; }
    /**
     * Tile label: fixed names for automatic and mobile entries, the location name otherwise.
     */
    private String tileName(Profiles.Profile profile) { return (profile.nativeAutomatic || profile.legacyAutomatic()) ? T("Авто-выбор", "Auto-select")
        : profile.mobile ? T("Обход БС", "Bypass") : locationName(profile); }
    /**
     * Builds the bottom dock with an optional issue button, the bypass switch and the connect
     * button, and adds it to root. While active the destination follows the reported location or
     * the active profile; otherwise it shows the selected profile.
     */
    private void connectionDock() { LinearLayout dock = column(); homeDock = dock; dock.setTag("home.connection.dock"); dock.setPadding(dp(20), dp(8), dp(20), dp(12)); ConnectionLifecycle.Phase phase = AppState.connection.phase();
        Profiles.Profile activeProfile = active() ? activeProfile() : selected;
        String destination = active() && !AppState.location.isEmpty() ? LocationLabels.name(AppState.location, AppState.mobileLocation, ru(), AppState.locationCountry)
            : activeProfile == null ? "" : tileName(activeProfile);
        // Issue priority: a cleanup failure first, then the activity's own error, then the shared
        // error only while inactive. A failed phase without a code shows a generic connection
        // issue; when connected, route health can add offline, blocked or unconfirmed.
        String issue = AppState.error.equals("vpn.cleanup-failed") || !error.isEmpty()
            ? (AppState.error.equals("vpn.cleanup-failed") ? AppState.error : error) : active() ? "" : AppState.error;
        if (phase == ConnectionLifecycle.Phase.FAILED && issue.isEmpty()) issue = "vpn.connection";
        if (issue.isEmpty() && phase == ConnectionLifecycle.Phase.CONNECTED)
            issue = AppState.routeHealth == RouteHealth.State.OFFLINE ? "vpn.offline"
                : AppState.routeHealth == RouteHealth.State.BLOCKED ? "vpn.network-blocked"
                    : AppState.routeHealth == RouteHealth.State.DEGRADED ? "vpn.health-unconfirmed" : "";
        if (!issue.isEmpty()) { String issueKey = issue; MaterialButton problem = button(briefError(issue) + T(" · Подробнее", " · Details"), false, () -> connectionIssue(issueKey));
            problem.setTag("home.connection.issue"); problem.setTextColor(color(R.color.error)); problem.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            dock.addView(problem, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }
        LinearLayout bypass = bypassControl(); bypass.setPadding(dp(16), dp(4), dp(12), dp(4));
        bypass.setBackground(surface(R.color.surface_container, R.color.outline_soft, 20));
        LinearLayout.LayoutParams by = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); by.bottomMargin = dp(12); dock.addView(bypass, by);
        // Label order: connected, stopping, restoring when no switch is queued, connect when idle
        // with no switch, and connecting in every other case, such as a queued switch after the
        // tunnel went idle.
        boolean connected = phase == ConnectionLifecycle.Phase.CONNECTED; String mainButtonText = connected ? T("VPN включён · Отключить", "VPN on · Disconnect") : phase == ConnectionLifecycle.Phase.STOPPING ? T("Отключение…", "Disconnecting…") : AppState.restoring && pendingSwitch.isEmpty() && (phase == ConnectionLifecycle.Phase.STARTING || phase == ConnectionLifecycle.Phase.VERIFYING)
                ? T("Восстанавливаем подключение · Остановить", "Restoring the connection · Stop") : !active() && pendingSwitch.isEmpty() ? T("Подключиться", "Connect") : T("Подключение · Остановить", "Connecting · Stop");
        LinearLayout connect = column();
        connect.setTag("home.connect");
        connect.setGravity(Gravity.CENTER);
        connect.setMinimumHeight(dp(76));
        connect.setPadding(dp(16), dp(12), dp(16), dp(12));
        GradientDrawable connectSurface = surface(connected ? R.color.connected_surface : R.color.surface_container,
                connected ? R.color.primary : R.color.outline_soft, 24);
        int targetFill = color(connected ? R.color.connected_surface : R.color.surface_container);
        // A running fade is cancelled and the new surface starts from the last painted colour.
        if (powerTintAnimator != null) powerTintAnimator.cancel();
        connectSurface.setColor(powerFill == null ? targetFill : powerFill);
        int rippleColor = color(connected ? R.color.on_connected : R.color.primary);
        connect.setBackground(new RippleDrawable(ColorStateList.valueOf(ColorUtils.setAlphaComponent(rippleColor, 32)), connectSurface, surface(R.color.on_surface, 0, 24)));
        // Fade the fill from the previously shown colour to the new state's colour.
        if (powerFill != null && powerFill != targetFill && motionEnabled()) {
            powerTintAnimator = ValueAnimator.ofArgb(powerFill, targetFill);
            powerTintAnimator.setDuration(320);
            powerTintAnimator.setInterpolator(new FastOutSlowInInterpolator());
            powerTintAnimator.addUpdateListener(animation -> {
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
        // A spinner is shown while starting or verifying; idle, connected and stopping show an
        // icon.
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
        title.setGravity(Gravity.CENTER); mainLabel.addView(title, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)); connect.addView(mainLabel);
        LinearLayout targetLine = new LinearLayout(this); targetLine.setGravity(Gravity.CENTER);
        int destinationColor = color(connected ? R.color.on_connected_secondary : R.color.secondary_text);
        TextView targetName = secondary(destination); targetName.setTextColor(destinationColor); targetName.setTextSize(13);
        targetName.setTag("home.connection.destination");
        targetLine.addView(targetName);
        // The timer appears only when connected with a known start time.
        if (connected && AppState.connectedAt > 0) {
            TextView separator = secondary(" · "); separator.setTextColor(destinationColor);
            targetLine.addView(separator);
            sessionTimer = new Chronometer(this); sessionTimer.setTextColor(destinationColor);
            sessionTimer.setTextSize(13); sessionTimer.setFontFeatureSettings("tnum");
            sessionTimer.setBase(AppState.connectedAt);
            sessionTimer.setContentDescription(T("Длительность подключения", "Connection duration"));
            sessionTimer.start(); targetLine.addView(sessionTimer);
        }
        LinearLayout.LayoutParams targetLineParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); targetLineParams.topMargin = dp(4);
        connect.addView(targetLine, targetLineParams);
        // The disabled look is half alpha, since the column has no disabled styling of its own.
        connect.setEnabled(connectionActionEnabled()); connect.setAlpha(connect.isEnabled() ? 1f : 0.5f);
        connect.setFocusable(true); connect.setContentDescription(mainButtonText + ", " + destination);
        connect.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName("android.widget.Button");
            }
        });
        // Tapping starts the selected profile when idle with nothing queued; otherwise it drops
        // any queued switch and permission target and stops the tunnel.
        connect.setOnClickListener(ignored -> { if (!active() && pendingSwitch.isEmpty()) requestVpn(selected.id);
            else { pendingSwitch = ""; pendingProfile = ""; TunnelService.stop(this); } });
        // Pressing shrinks the button to 97.5% by 95% in 100 ms and releasing restores it in 240
        // ms; with animations off no animator is attached.
        if (motionEnabled()) {
            StateListAnimator motion = new StateListAnimator();
            for (boolean pressed : new boolean[] { true, false }) {
                AnimatorSet animation = new AnimatorSet();
                animation.playTogether(
                        ObjectAnimator.ofFloat(connect, View.SCALE_X, pressed ? 0.975f : 1f),
                        ObjectAnimator.ofFloat(connect, View.SCALE_Y, pressed ? 0.95f : 1f));
                animation.setDuration(pressed ? 100 : 240);
                animation.setInterpolator(new DecelerateInterpolator());
                motion.addState(
                        pressed ? new int[] { android.R.attr.state_pressed,
                                android.R.attr.state_enabled } : new int[0],
                        animation);
            }
            connect.setStateListAnimator(motion);
        }
        dock.addView(connect, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); root.addView(dock, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); }

	/**
	 * Short label for an error code. Order matters: the exact vpn.permission-policy check comes
	 * before the vpn.permission prefix, and unknown codes fall through to a generic failure.
	 */
	private String briefError(String code) {
		if (code.startsWith("vpn.rtc"))
			return T("RTC-подключение не установлено",
					"RTC connection unavailable");
		if (code.startsWith("vpn.wdtt"))
			return T("Не удалось подключить обход ограничений",
					"Could not connect using restriction bypass");
		if (code.equals("native.bypass-maintenance"))
			return T("Обход белых списков на техработах",
					"Allowlist bypass is under maintenance");
		if (code.equals("native.update-required"))
			return T("Обновите BelsaBex для подключения",
					"Update BelsaBex to connect");
		if (code.equals("vpn.health-unconfirmed"))
			return T("Проверьте соединение", "Check connection");
		if (code.equals("vpn.network-blocked"))
			return T("Android ограничил сеть",
					"Android restricted network access");
		if (code.equals("vpn.permission-policy"))
			return T("VPN ограничен администратором",
					"VPN restricted by administrator");
		if (code.startsWith("vpn.permission"))
			return T("Нет разрешения VPN", "VPN permission required");
		if (code.equals("vpn.cleanup-failed"))
			return T("Не удалось отключить VPN", "Could not stop VPN");
		if (code.equals("vpn.offline"))
			return T("Нет доступной сети", "No network available");
		if ("vpn.https-timeout".equals(code) || "vpn.timeout".equals(code))
			return T("Сервер не ответил", "Server did not respond");
		if (code.startsWith("subscription."))
			return T("Подписка не обновлена", "Subscription not refreshed");
		if (code.startsWith("storage."))
			return T("Не удалось сохранить данные", "Could not save data");
		return T("Не удалось подключиться", "Could not connect");
	}

	/**
	 * Bypass counts as on only for links that support native policy and when the stored preference
	 * is true.
	 */
	private boolean bypassEnabled() {
		return NativePolicy.supportedURL(saved.optString("url"))
				&& getSharedPreferences("settings", MODE_PRIVATE).getBoolean("bypassEnabled",
						false);
	}

	/**
	 * Persists a bypass choice. It refuses while busy, with a switch queued or during transitional
	 * phases. The preference is committed synchronously; a connected tunnel is then stopped and
	 * queued to restart on the same profile, and edge feedback plays when the policy accepts the
	 * change.
	 */
	private void applyBypass(boolean enabled) {
		if (canCancelSubscriptionRefresh())
			cancelSubscriptionRefresh();
		if (busy || !pendingSwitch.isEmpty() || (AppState.connection.phase() != ConnectionLifecycle.Phase.IDLE
				&& AppState.connection.phase() != ConnectionLifecycle.Phase.FAILED
				&& AppState.connection.phase() != ConnectionLifecycle.Phase.CONNECTED)) {
			render();
			return;
		}
		boolean wasEnabled = bypassEnabled();
		// commit returning false means the value was not stored; the storage error is shown and
		// nothing else changes.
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

	/**
	 * Opens diagnostics on the current launch, at the top, with the given failure code (empty for
	 * none).
	 */
	private void openDiagnostics(String source) {
		diagnosticState.failure(source);
		selectedJournal = -1;
		diagnosticState.select(-1);
		pageOffsets.put("logs", 0);
		navigate("logs");
	}

	/**
	 * Formats bytes in binary GB or TB, without decimals when the value is a whole number of the
	 * unit. 1610612736 bytes gives 1.5 GB and 2147483648 gives 2 GB; from 1099511627776 on, TB is
	 * used.
	 */
	private String bytes(double value) {
		double tib = 1099511627776d;
		boolean terabytes = value >= tib;
		return String.format(ru() ? new Locale("ru") : Locale.ENGLISH,
				value % (terabytes ? tib : 1073741824d) == 0 ? "%.0f " : "%.1f ",
				value / (terabytes ? tib : 1073741824d))
				+ T(terabytes ? "ТБ" : "ГБ", terabytes ? "TB" : "GB");
	}

	/**
	 * Medium-style date for epoch seconds, or empty for zero, negative or out-of-range values.
	 */
	private String date(long seconds) {
		if (seconds <= 0 || seconds > 253_402_300_799L)
			return "";
		return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM,
						ru() ? new Locale("ru") : Locale.ENGLISH)
				.format(new Date(seconds * 1000));
	}

	/**
	 * Icon-only button, 52 dp square, with disabled and secondary tints.
	 */
	private MaterialButton icon(int res, String description, Runnable action) {
		MaterialButton button = new MaterialButton(this, null,
				com.google.android.material.R.attr.materialIconButtonStyle);
		button.setIconResource(res);
		button.setIconTint(new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, new int[0]},
				new int[] {color(R.color.disabled_icon),
						color(R.color.secondary_text)}));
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

	/**
	 * Simple line breaking without hyphenation, so short labels wrap only at word boundaries.
	 */
	private void simpleLineBreaks(TextView view) {
		view.setBreakStrategy(LineBreaker.BREAK_STRATEGY_SIMPLE);
		view.setHyphenationFrequency(LineBreaker.HYPHENATION_FREQUENCY_NONE);
	}

	/**
	 * Lays out profiles in rows. The width is the screen width capped at 600 dp minus 24 dp of
	 * padding, and HomeLayout picks the column count from it and the font scale. A row starting
	 * with an automatic profile holds it alone; other rows hold up to columns tiles, padded with
	 * spaces so tiles keep equal widths.
	 */
	private void locationGrid() {
		int screenWidth = Math.min(600, getResources().getConfiguration().screenWidthDp);
		int width = screenWidth - 16 - 8;
		int columns = HomeLayout.columns(width, getResources().getConfiguration().fontScale);
		LinearLayout grid = column();
		homeGrid = grid;
		grid.setTag("home.locations.grid");
		content.addView(grid);
		int span;
		for (int index = 0; index < profiles.size(); index += span) {
			// Automatic locations take a whole row of their own.
			span = profiles.get(index).nativeAutomatic
					|| profiles.get(index).legacyAutomatic() ? 1 : columns;
			LinearLayout row = new LinearLayout(this);
			row.setBaselineAligned(false);
			row.setMinimumHeight(dp(72));
			for (int column = 0; column < span; column++) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						0, MATCH_PARENT, 1);
				if (column > 0)
					params.setMarginStart(dp(8));
				int profileIndex = index + column;
				row.addView(profileIndex < profiles.size()
						? locationTile(profiles.get(profileIndex))
						: new Space(this), params);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					MATCH_PARENT, WRAP_CONTENT);
			params.bottomMargin = dp(10);
			grid.addView(row, params);
		}
	}

	/**
	 * Builds one location tile: emblem with a check on the selected one, the name, and either the
	 * latency or the description. The whole tile is announced as one checkable radio button with
	 * name, description, latency and selection.
	 */
	private View locationTile(Profiles.Profile profile) {
		boolean isSelected = selected.id.equals(profile.id);
		LinearLayout tile = new LinearLayout(this);
		tile.setPadding(dp(12), dp(12), dp(10), dp(12));
		tile.setGravity(Gravity.CENTER_VERTICAL);
		tile.setMinimumHeight(dp(72));
		tile.setBackground(surface(isSelected
				? R.color.selection
				: R.color.surface_container,
				isSelected ? R.color.selection_outline : 0, 12));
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
			check.setImageResource(R.drawable.ic_check);
			check.setImageTintList(ColorStateList.valueOf(color(R.color.on_primary)));
			check.setPadding(dp(3), dp(3), dp(3), dp(3));
			check.setBackground(surface(R.color.primary, 0, 10));
			check.setTag("home.location.selected");
			check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			emblem.addView(check,
					new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.BOTTOM | Gravity.END));
		}
		LinearLayout labels = column();
		tile.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		LinearLayout titleRow = new LinearLayout(this);
		titleRow.setGravity(Gravity.CENTER_VERTICAL);
		TextView name = text(tileName(profile), 16, false);
		name.setTag("home.location.title." + profile.id);
		simpleLineBreaks(name);
		titleRow.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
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
		// Latency text: a reading in ms, Unavailable for a null reading, or the description when
		// the profile was not measured.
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
		// Children are hidden from accessibility so the tile reads as a single node.
		for (int index = 0; index < tile.getChildCount(); index++)
			tile.getChildAt(index).setImportantForAccessibility(
					View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		return tile;
	}

	/**
	 * A country emoji that LocationFlags recognises is shown as text; mobile entries and anything
	 * else use an icon.
	 */
	private View locationEmblem(Profiles.Profile profile, int size) {
		if (LocationFlags.country(profile.emoji) != null && !profile.mobile) {
			TextView emoji = text(profile.emoji, 24, false);
			emoji.setIncludeFontPadding(false);
			emoji.setGravity(Gravity.CENTER);
			emoji.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			return emoji;
		}
		ImageView fallback = new ImageView(this);
		fallback.setImageResource(profile.mobile
				? R.drawable.ic_mobile
				: R.drawable.ic_globe);
		fallback.setImageTintList(ColorStateList.valueOf(color(R.color.secondary_text)));
		fallback.setPadding(0, 0, 0, 0);
		fallback.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		return fallback;
	}

	/**
	 * Selects a location and stores the choice first. While the consent dialog is open it
	 * retargets the pending request; while connecting or connected it queues a switch and stops
	 * the current tunnel unless it is already stopping. A storage failure becomes the page error.
	 */
	private void choose(Profiles.Profile profile) {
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
			store.select(profile.id);
			selected = profile;
			error = "";
			if (awaitingVpnPermission)
				pendingProfile = profile.id;
			else if (connecting) {
				pendingSwitch = profile.id;
				if (phase != ConnectionLifecycle.Phase.STOPPING) TunnelService.stop(this);
			}
			render();
		} catch (Exception e) {
			error = AppState.safeError(e);
			render();
		}
	}

	/**
	 * Starts the connect flow. Any fetch is cancelled first; nothing happens when busy, active, a
	 * permission or settings screen is pending, or the id is not in the list. When consent is
	 * needed the system dialog opens, unless policy forbids configuring VPN.
	 */
	private void requestVpn(String id) {
		cancelSubscriptionRefresh();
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

	/**
	 * Whether a user restriction forbids configuring VPN; a failing query counts as not
	 * restricted.
	 */
	private boolean vpnConfigurationRestricted() {
		try {
			UserManager users = (UserManager) getSystemService(USER_SERVICE);
			return users != null
					&& users.hasUserRestriction(UserManager.DISALLOW_CONFIG_VPN);
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	/**
	 * Records a permission failure, replacing the code with the policy code when VPN is
	 * restricted, and requests the recovery path.
	 */
	private void permissionFailed(String code) {
		if (vpnConfigurationRestricted()) code = "vpn.permission-policy";
		error = code;
		AppState.log(code);
		returnedFromVpnSettings = false;
		vpnRecoveryRequested = true;
		render();
		showVpnRecoveryIfNeeded();
	}

	/**
	 * Acts on a recovery request once resumed, with no permission dialog, settings screen or sheet
	 * pending. It is dropped when a tunnel is active or nothing is selected; otherwise diagnostics
	 * open with the current error, where the recovery actions appear.
	 */
	private void showVpnRecoveryIfNeeded() {
		if (!vpnRecoveryRequested || !resumed || isFinishing() || isDestroyed()
				|| awaitingVpnSettings || awaitingVpnPermission || vpnRecoverySheet != null)
			return;
		if (active() || selected == null) {
			vpnRecoveryRequested = false;
			return;
		}
		vpnRecoveryRequested = false;
		openDiagnostics(error);
	}

  /**
   * Adds permission recovery help to the logs page. Under a policy restriction only the
   * explanation is shown. Otherwise it offers VPN settings and a retry; after returning from
   * settings the retry is primary, labelled Continue and listed first.
   */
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
    // Before N there is no always-on VPN setting to mention, so shorter instructions are used.
    if (!denied && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
      instructions = returnedFromVpnSettings
          ? T("Нажмите «Продолжить» и подтвердите системный запрос VPN. До этого BelsaBex не подключается.",
              "Tap Continue and accept the system VPN request. BelsaBex will not connect before that.")
          : T("Системный запрос был закрыт или Android не смог его показать. Повторите запрос и подтвердите подключение. Если окна нет, проверьте раздел VPN в системных настройках.",
              "The system request was closed, or Android could not show it. Retry and accept the connection. If no dialog appears, check VPN in system settings.");
    }
    // When settings could not be opened, that explanation replaces the usual instructions.
    String explanation = !denied && diagnosticState.failureCode.equals("vpn.permission-settings-unavailable")
        ? T("Не удалось открыть системные настройки. Откройте настройки Android вручную и найдите раздел VPN.",
            "Could not open system settings. Open Android settings manually and find VPN.") +
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? T(" Если другой клиент назначен постоянным VPN, выключите этот режим у него и вернитесь сюда.",
                " If another app is assigned as Always-on VPN, turn that mode off for it and return here.") : "")
        : instructions;
    var text = text(explanation, 16, false);
    text.setTextColor(color(R.color.secondary_text));
    text.setTag("vpn.recovery.explanation");
    var explanationLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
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
        Profiles.Profile profile = selected;
        if (profile != null) {
          requestVpn(profile.id);
        }
      });
      retry.setTag("vpn.recovery.retry");
      section.addView(returnedFromVpnSettings ? retry : settings);
      var retryLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      retryLayout.topMargin = dp(8);
      section.addView(returnedFromVpnSettings ? settings : retry, retryLayout);
    }
  }

  /**
   * Forgets the recovery request and dismisses any sheet without running its listener.
   */
  private void dismissVpnRecovery() {
    var sheet = vpnRecoverySheet;
    vpnRecoverySheet = null;
    vpnRecoveryRequested = false;
    if (sheet != null) {
      sheet.setOnDismissListener(null);
      sheet.dismiss();
    }
  }

  /**
   * Opens the most specific settings screen available: VPN settings from N on, then wireless, then
   * general settings. The awaiting flag is set before each launch so its result is accepted; if
   * none opens, the failure code leads back to recovery.
   */
  private void openVpnSettings() {
    String[] targets = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        ? new String[] {Settings.ACTION_VPN_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS}
        : new String[] {Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SETTINGS};
    for (String action : targets) {
      try {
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

  /**
   * Starts the tunnel service in the foreground for the profile, then on Android 13 and later asks
   * for notification permission if it is missing. A failure to start is reported as
   * vpn.foreground.
   */
  private void startVpn(String id) {
    try {
      ContextCompat.startForegroundService(this,
          new Intent(this, TunnelService.class).setAction("fun.belsabex.vpn.START").putExtra("profile", id));
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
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

  /**
   * Cancels a running subscription fetch. The request field is cleared before cancel so its posted
   * result is dropped, and the next automatic attempt waits the 2-minute retry interval.
   */
  private void cancelSubscriptionRefresh() {
    var request = subscriptionRequest;
    if (request == null) {
      return;
    }
    subscriptionRequest = null;
    subscriptionRefresh = false;
    subscriptionAutomatic = false;
    busy = false;
    recordSubscriptionRefresh(false);
    request.cancel();
    AppState.log("subscription.cancelled");
    render();
  }

  /**
   * An automatic refresh is due when the in-process gate has passed and the persisted schedule,
   * given the last attempt time and its delay, allows it.
   */
  private boolean subscriptionRefreshDue() {
    var state = getSharedPreferences("settings", MODE_PRIVATE);
    long updatedAt = state.getLong("subscriptionRefreshAt", 0);
    long delay = state.getLong("subscriptionRefreshDelay", 0);
    return SystemClock.elapsedRealtime() >= nextSubscriptionRefresh &&
        SubscriptionRefreshSchedule.due(System.currentTimeMillis(), updatedAt, delay);
  }

  /**
   * Records when the next automatic refresh may happen, in memory and in preferences.
   */
  private void recordSubscriptionRefresh(boolean completed) {
    // 15 minutes after a completed refresh, 2 minutes otherwise
    long delay = completed
        ? 900_000L
        : 120_000L;
    nextSubscriptionRefresh = SystemClock.elapsedRealtime() + delay;
    getSharedPreferences("settings", MODE_PRIVATE).edit()
        .putLong("subscriptionRefreshAt", System.currentTimeMillis())
        .putLong("subscriptionRefreshDelay", delay)
        .apply();
  }

  /**
   * Interactive fetch; messages are shown to the user.
   */
  private void fetch(String address, boolean isRefresh) {
    fetch(address, isRefresh, true);
  }

    /**
     * Downloads and stores a subscription. It refuses while busy, while connecting or stopping,
     * and while active with a different link. The attempt is recorded before validation, so even a
     * malformed link delays the next automatic refresh by 2 minutes.
     */
    private void fetch(String address, boolean isRefresh, boolean interactive) {
        if (busy) return;
        if (!canRefreshSubscription()) {
            if (interactive) message(T("Дождитесь завершения подключения", "Wait for the connection to finish"));
            return;
        }
        if (active() && !address.trim().equals(saved.optString("url").trim())) {
            message(T("Сначала отключите VPN, чтобы изменить ссылку подписки", "Disconnect VPN before replacing the subscription link"));
            return;
        }
        recordSubscriptionRefresh(false);
        try {
            SubscriptionAddress.parse(address);
        } catch (Exception badAddress) {
            error = "subscription.url";
            render();
            return;
        }
        SubscriptionClient.Request request =
                new SubscriptionClient.Request(detail -> AppState.log("subscription.request; " + detail));
        // This request becomes current; results of any older request are ignored.
        subscriptionRequest = request;
        subscriptionRefresh = isRefresh;
        subscriptionAutomatic = !interactive;
        // Networks for the fetch: a primary, a backup and whether traffic would go through the
        // VPN.
        SubscriptionNetworks<Network> networks = TunnelService.subscriptionNetworks(
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
        boolean underVpn = networks.throughVpn;
        Network network = networks.primary;
        Network alternate = networks.backup;
        // A first import with no tunnel is protected, and may retry through ProtectedImport when
        // the primary error is retryable.
        boolean protectImport = !isRefresh && !active();
        // The page at start, compared later to decide whether to show the success message.
        String importPage = page;
        if (interactive) message("");
        draft = address;
        busy = true;
        error = "";
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(root.getWindowToken(), 0);
        render();
        io.execute(() -> {
            SubscriptionClient.Result result = null;
            String failure = "";
            try {
                result = SubscriptionClient.fetchWithFallback(
                        network, alternate, address, store.deviceId(), "1.0.43",
                        protectImport, request);
            } catch (Exception primaryError) {
                if (protectImport && NativeControlPolicy.retryable(primaryError)) {
                    try {
                        result = ProtectedImport.fetch(
                                this, address, store.deviceId(), request);
                    } catch (Exception protectedError) {
                        failure = AppState.subscriptionError(protectedError);
                    }
                } else {
                    failure = AppState.subscriptionError(primaryError);
                }
            }
            SubscriptionClient.Result imported = result;
            String fetchError = failure;
            main.post(() -> {
                // A newer request supersedes this one
                if (isDestroyed() || subscriptionRequest != request) return;
                String errorCode = fetchError;
                if (errorCode.isEmpty()) {
                    try {
                        // The result must pass validateFresh before it is saved; a failure becomes
                        // the error code and nothing is stored.
                        imported.validateFresh();
                        store.saveSubscription(imported.address, imported.body, imported.usage, imported.reset, protectImport);
                    } catch (Exception e) {
                        errorCode = AppState.subscriptionError(e);
                    }
                }
                boolean removed = false;
                // A restricting error for the stored link stops the tunnel.
                if (!errorCode.isEmpty() && SubscriptionClient.restricted(errorCode)) {
                    try {
                        if (store.read().optString("url").trim().equals(address.trim())) {
                            startService(new Intent(this, TunnelService.class).setAction("fun.belsabex.vpn.STOP"));
                        }
                    } catch (Exception ignored) {
                        AppState.log("vpn.stop-failed");
                    }
                }
                if (errorCode.equals("subscription.device-limit")
                        || errorCode.equals("subscription.access-denied")) {
                    // Drop the stored subscription and stop the tunnel when it belongs to this link
                    try {
                        removed = store.read().optString("url").trim().equals(address.trim());
                        if (removed) store.revokeSubscription(address);
                    } catch (Exception ignored) {
                        AppState.log("storage.revoke-failed");
                    } finally {
                        if (removed) {
                            try {
                                startService(new Intent(this, TunnelService.class).setAction("fun.belsabex.vpn.STOP"));
                            } catch (Exception ignored) {
                                AppState.log("vpn.stop-failed");
                            }
                        }
                    }
                }
                // The request is finished whatever the outcome.
                subscriptionRequest = null;
                subscriptionRefresh = false;
                subscriptionAutomatic = false;
                // Success schedules the next refresh in 15 minutes and refreshes the location
                // catalog on the same network; clearing dockSignature then forces the dock to
                // rebuild with the new names.
                if (errorCode.isEmpty()) {
                    recordSubscriptionRefresh(true);
                    io.execute(() -> {
                        RemoteLocationCatalog.refresh(getApplicationContext(), network);
                        main.post(() -> {
                            if (!isDestroyed()) {
                                dockSignature = "";
                                render();
                            }
                        });
                    });
                }
                busy = false;
                error = errorCode;
                // A revoked link leaves no profiles; the draft is emptied and will be seeded from
                // storage again.
                if (removed) {
                    reload();
                    profiles = Collections.emptyList();
                    selected = null;
                    latency.clear();
                    draft = "";
                    draftInitialized = false;
                }
                if (errorCode.isEmpty()) {
                    reload();
                    // A first import from the import form returns to home with an empty back
                    // stack.
                    if (!isRefresh && importSurface()) {
                        page = "home";
                        history.clear();
                    }
                    draft = "";
                    draftInitialized = false;
                    AppState.log("subscription.updated; " +
                            (underVpn ? "vpn-network" : "direct-network") +
                            "; locations=" + profiles.size());
                } else {
                    AppState.log(errorCode);
                }
                render();
                // The confirmation appears only for a manual refresh that succeeded while the same
                // page is still showing.
                if (errorCode.isEmpty() && isRefresh && interactive && page.equals(importPage)) {
                    message(T("Локации обновлены", "Locations refreshed"));
                }
            });
        });
    }

    /**
     * Measures latency to every profile on a worker. The subscription, phase and connected profile
     * are captured so results taken under other conditions can be discarded.
     */
    private void ping() {
        if (pinging || busy) return;
        long generation = beginLatencyMeasurement();
        List<Profiles.Profile> originalProfiles = new ArrayList<>(profiles);
        String originalUrl = saved.optString("url");
        String originalBody = saved.optString("body");
        ConnectionLifecycle.Phase originalPhase = AppState.connection.phase();
        String originalProfile = AppState.connection.profileId();
        io.execute(() -> {
            Map<String, Integer> result;
            try {
                result = Latency.measure((ConnectivityManager)
                        getSystemService(CONNECTIVITY_SERVICE), originalProfiles);
            } catch (Exception failed) {
                result = null;
            }
            Map<String, Integer> measured = result;
            main.post(() -> finishLatencyMeasurement(generation, originalUrl, originalBody,
                    originalPhase, originalProfile, measured));
        });
    }

    /**
     * Starts a measurement: clears the message, readings and any open window, and returns the new
     * generation.
     */
    private long beginLatencyMeasurement() {
        message("");
        pinging = true;
        latency.clear();
        latencySeconds = 0;
        latencyDeadline = 0;
        latencyGeneration += 1;
        render();
        return latencyGeneration;
    }

    /**
     * Applies a measurement. Stale generations are ignored, and if the subscription or connection
     * changed meanwhile the readings are dropped. Non-empty readings stay visible for 10 s. With
     * readings {a: 42, b: null} the message reads "Ping measured: 1 / 2"; a null result means the
     * network failed.
     */
    private void finishLatencyMeasurement(long generation, String originalUrl, String originalBody,
            ConnectionLifecycle.Phase originalPhase, String originalProfile,
            Map<String, Integer> result) {
        if (isDestroyed() || generation != latencyGeneration) return;
        pinging = false;
        // Discard results measured against a subscription or connection that has since changed
        if (!originalUrl.equals(saved.optString("url"))
                || !originalBody.equals(saved.optString("body"))
                || originalPhase != AppState.connection.phase()
                || !Objects.equals(originalProfile, AppState.connection.profileId())) {
            latency.clear();
            render();
            return;
        }
        latency = result == null ? new HashMap<>() : result;
        if (!latency.isEmpty()) {
            latencyDeadline = SystemClock.elapsedRealtime() + 10_000;
            latencySeconds = 10;
        }
        render();
        int available = 0;
        if (result != null) for (Integer value : result.values()) if (value != null) ++available;
        if (page.equals("home")) message(result == null
                ? T("Сеть недоступна или изменилась. Повторите замер.", "The network is unavailable or changed. Measure again.")
                : available == 0
                ? T("Не удалось измерить пинг напрямую. В этой сети доступ к серверам может быть ограничен; VPN всё ещё может работать.", "Direct ping could not be measured. This network may restrict server access; the VPN may still work.")
                : T("Пинг измерен: ", "Ping measured: ") + available + " / " + result.size());
    }

    /**
     * Builds settings in four groups (connection, application, help, about) plus the remove
     * button, enabled only with profiles, no tunnel and no task running.
     */
    private void settingsPage() {
        settingsGroup(T("Подключение", "Connection"), () -> {
            setting(R.drawable.ic_globe, T("Исключения сайтов", "Website exceptions"),
                    "", () -> navigate("sites")).setTag("settings.sites");
            setting(R.drawable.ic_mobile, T("Маршрутизация приложений", "Application routing"),
                    T("Три режима", "Three modes"), () -> navigate("apps"));
        });
        settingsGroup(T("Приложение", "Application"), () -> {
            setting(R.drawable.ic_settings, T("Тема", "Theme"), appearanceLabel(),
                    () -> {
                // Changing the theme may recreate the activity, so it is refused during a fetch, a
                // measurement or a permission request.
                if (busy || pinging || awaitingVpnPermission) {
                    message(T("Дождитесь завершения текущей операции", "Wait for the current operation to finish"));
                    return;
                }
                new MaterialAlertDialogBuilder(this)
                        .setTitle(T("Тема", "Theme"))
                        .setSingleChoiceItems(new String[]{
                                T("Тёмная", "Dark"),
                                T("Светлая", "Light"),
                                T("Чёрная (OLED)", "Black (OLED)"),
                                T("Как на устройстве", "System default")},
                                "system".equals(BelsaBexApplication.appearance(this)) ? 3
                                        : BelsaBexApplication.oled(this) ? 2
                                        : BelsaBexApplication.light(this) ? 1 : 0,
                                (dialog, which) -> {
                            dialog.dismiss();
                            chooseAppearance(which);
                        })
                        .setNegativeButton(T("Отмена", "Cancel"), null)
                        .show();
            });
            setting(R.drawable.ic_globe, T("Язык", "Language"),
                    ru() ? "Русский" : "English",
                    () -> new MaterialAlertDialogBuilder(this)
                            .setTitle(T("Язык", "Language"))
                            .setSingleChoiceItems(new String[]{"Русский", "English"},
                                    ru() ? 0 : 1, (dialog, which) -> {
                                // The language takes effect through the re-render; the tunnel
                                // notification is refreshed so it switches language too.
                                getSharedPreferences("settings", MODE_PRIVATE).edit()
                                        .putString("language", which == 0 ? "ru" : "en").apply();
                                TunnelService.refreshNotification();
                                dialog.dismiss();
                                render();
                            })
                            .setNegativeButton(T("Отмена", "Cancel"), null)
                            .show());
            settingToggle(R.drawable.ic_refresh, T("Подключаться при запуске", "Connect on launch"),
                    "settings.autoConnect", "autoConnect");
            // Quick Settings tiles exist only from N on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setting(R.drawable.ic_settings, T("Быстрое управление", "Quick Settings"),
                        T("Кнопка VPN в шторке", "VPN tile in the system panel"), this::addQuickTile);
            }
        });
        settingsGroup(T("Помощь", "Help"), () -> {
            setting(R.drawable.ic_latency, T("Диагностика", "Diagnostics"),
                    T("Журнал подключения", "Connection log"), () -> openDiagnostics(""));
            setting(R.drawable.ic_mobile, T("Поддержка", "Support"),
                    T("Связаться в Telegram", "Contact us on Telegram"),
                    () -> open("https://t.me/example_helpdesk"));
            setting(R.drawable.ic_vpn, T("Бот и подписка", "Bot and subscription"),
                    T("Продление и управление устройствами", "Renew and manage devices"),
                    () -> open("https://t.me/example_assistant"));
        });
        settingsGroup(T("О приложении", "About"), () ->
                setting(R.drawable.ic_vpn, T("О приложении", "About"), "1.0.43 (93)",
                        () -> navigate("about")).setTag("settings.about"));
        MaterialButton remove = button(T("Удалить подписку", "Remove subscription"), false, this::forget);
        remove.setTag("settings.remove");
        remove.setTextColor(color(R.color.error));
        remove.setEnabled(!active() && !busy && !profiles.isEmpty());
        content.addView(remove);
        gap(8);
        content.addView(secondary(T("Удаляется только локальная копия. Устройствами можно управлять в боте.", "Only the local copy is removed. Manage devices in the bot.")));
    }

    /**
     * About page: an updates row that starts a check when no offer is known, and notes on devices
     * and connection.
     */
    private void aboutPage() {
        settingsGroup(T("Приложение", "Application"), () -> setting(
                R.drawable.ic_refresh,
                T("Обновления", "Updates"),
                "1.0.43 (93)",
                () -> {
                    navigate("updates");
                    if (currentUpdate() == null) checkUpdate();
                }));
        content.addView(secondary(T(
                "Каждая установка считается отдельным устройством в подписке. Удаление подписки из приложения не отключает её в боте.",
                "Each installation counts as a separate device. Removing a subscription from the app does not deactivate it in the bot.")));

        gap(24);
        content.addView(text(T("Подключение", "Connection"), 18, true));
        gap(8);
        content.addView(secondary(T(
                "Системный VPN Android. Исключения сайтов и приложений применяются при следующем подключении.",
                "Android system VPN. Website and app exceptions apply on the next connection.")));
    }

    /**
     * Split tunnelling overview; the app count is the size of the saved selection.
     */
    private void routingPage() {
        settingsGroup(T("Раздельное туннелирование", "Split tunneling"), () -> {
            setting(R.drawable.ic_globe, T("Сайты без VPN", "Sites outside VPN"), T("Домены, маски и IP-адреса", "Domains, wildcards and IP addresses"), () -> navigate("sites"));
            setting(R.drawable.ic_mobile, T("Маршрутизация приложений", "Application routing"), T("Выбрано: ", "Selected: ") + excluded().size(), () -> navigate("apps"));
        });

        TextView explanation = secondary(T(
                "Остальной трафик — по правилам подписки. Основные правила и резервные серверы обновляются вместе с локациями. Ваши исключения сохраняются отдельно и применяются при следующем подключении.",
                "Other traffic follows your subscription rules. Main rules and fallback servers refresh with locations. Your exceptions are stored separately and apply on the next connection."));
        explanation.setTag("routing.explanation");
        content.addView(explanation);
    }

    /**
     * Adds a heading and a rounded card, runs the builder with content pointing at the card, then
     * restores content and adds spacing. A builder must not keep a reference to content beyond its
     * run.
     */
    private void settingsGroup(String title, Runnable children) {
        TextView heading = text(title, 14, false);
        heading.setTextColor(color(R.color.secondary_text));
        ViewCompat.setAccessibilityHeading(heading, true);
        heading.setPadding(dp(4), 0, 0, dp(8));
        content.addView(heading);

        LinearLayout card = column();
        card.setBackground(surface(R.color.surface_container, 0, 16));
        card.setClipToOutline(true);
        content.addView(card, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Rows built by children are added to the card instead of the page.
        LinearLayout parent = content;
        content = card;
        children.run();
        content = parent;
        gap(26);
    }

    /**
     * Adds a tappable row with icon, title, optional detail and chevron to content, preceded by a
     * separator unless it is the first row in its card. The row is announced as a button with
     * title and detail.
     */
    private View setting(int icon, String title, String detail, Runnable action) {
        if (content.getChildCount() > 0) {
            View separator = new View(this);
            separator.setBackgroundColor(color(R.color.outline_soft));
            LinearLayout.LayoutParams separatorLayout = new LinearLayout.LayoutParams(MATCH_PARENT, dp(1));
            separatorLayout.setMarginStart(dp(52));
            separatorLayout.setMarginEnd(dp(16));
            content.addView(separator, separatorLayout);
        }

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(detail.isEmpty() ? 52 : 64));
        row.setPadding(dp(16), dp(10), dp(12), dp(10));
        ImageView lead = new ImageView(this);
        lead.setImageResource(icon);
        lead.setImageTintList(ColorStateList.valueOf(color(R.color.secondary_text)));
        lead.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams leadLayout = new LinearLayout.LayoutParams(dp(22), dp(22));
        leadLayout.setMarginEnd(dp(14));
        row.addView(lead, leadLayout);

        LinearLayout labels = column();
        TextView label = text(title, 16, false);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        labels.addView(label);
        if (!detail.isEmpty()) {
            TextView value = secondary(detail);
            value.setTextSize(13);
            labels.addView(value);
        }
        row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        ImageView navigate = new ImageView(this);
        navigate.setImageResource(R.drawable.ic_chevron);
        navigate.setImageTintList(ColorStateList.valueOf(color(R.color.secondary_text)));
        navigate.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams navigateLayout = new LinearLayout.LayoutParams(dp(18), dp(20));
        navigateLayout.setMarginStart(dp(12));
        row.addView(navigate, navigateLayout);

        TypedValue ripple = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        row.setBackgroundResource(ripple.resourceId);
        row.setFocusable(true);
        row.setClickable(true);
        row.setContentDescription(title + (detail.isEmpty() ? "" : ", " + detail));
        row.setOnClickListener(view -> action.run());
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        for (int i = 0; i < row.getChildCount(); i++) row.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        content.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    /**
     * Row with a switch bound to a boolean preference. Tapping the row toggles the switch, which
     * writes the preference and announces the change.
     */
    private void settingToggle(int icon, String title, String testTag, String preference) {
        MaterialSwitch toggle = new MaterialSwitch(this);
        toggle.setChecked(getSharedPreferences("settings", MODE_PRIVATE).getBoolean(preference, false));
        LinearLayout row = (LinearLayout) setting(icon, title, "", () -> toggle.setChecked(!toggle.isChecked()));
        row.setTag(testTag + ".row");
        toggle.setTag(testTag);
        // The switch takes the place of the chevron.
        row.removeViewAt(row.getChildCount() - 1);
        toggle.setMinHeight(dp(48));
        toggle.setMinimumWidth(dp(48));
        toggle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(toggle, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(android.widget.Switch.class.getName());
                info.setCheckable(true);
                info.setChecked(toggle.isChecked());
            }
        });
        toggle.setOnCheckedChangeListener((ignored, checked) ->
        {
            getSharedPreferences("settings", MODE_PRIVATE).edit().putBoolean(preference, checked).apply();
            row.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        });
    }

    /**
     * Asks Android 13 and later to add the Quick Settings tile; older systems, a missing service
     * or a failed request show manual instructions instead.
     */
    private void addQuickTile() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            quickTileHelp();
            return;
        }
        StatusBarManager manager = getSystemService(StatusBarManager.class);
        if (manager == null) {
            quickTileHelp();
            return;
        }
        try {
            manager.requestAddTileService(
                    new ComponentName(this, VpnTileService.class),
                    "BelsaBex Connect",
                    Icon.createWithResource(this, R.drawable.ic_vpn),
                    getMainExecutor(),
                    result -> onQuickTileResult(result));
        } catch (RuntimeException error) {
            AppState.log("tile.add-request-failed");
            quickTileHelp();
        }
    }

    /**
     * Handles the tile request result: already added shows specific help, added confirms, not
     * added stays silent and any other code shows general help.
     */
    void onQuickTileResult(int result) {
        AppState.log("tile.add-result=" + result);
        if (isFinishing() || isDestroyed()) return;
        if (result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED) {
            quickTileHelp(true);
        } else if (result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED) {
            message(T(
                    "Кнопка добавлена. Найдите BelsaBex Connect на страницах шторки.",
                    "Tile added. Look for BelsaBex Connect on the Quick Settings pages."));
        } else if (result != StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_NOT_ADDED) {
            quickTileHelp();
        }
    }

    private void quickTileHelp() {
        quickTileHelp(false);
    }

    /**
     * Help dialog whose text differs when the tile is already added.
     */
    private void quickTileHelp(boolean alreadyAdded) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(T("Кнопка VPN в шторке", "VPN in Quick Settings"))
                .setMessage(alreadyAdded
                        ? T(
                                "Android сообщает, что BelsaBex Connect уже добавлена. Разверните шторку полностью и пролистайте все страницы.\n\nВ режиме «Изменить» ищите её среди уже добавленных кнопок, обычно сверху, а не среди доступных снизу. Её можно перетащить на первую страницу.\n\nЕсли её нет в обоих списках, отправьте в поддержку журнал из настроек, модель телефона и версию Android.",
                                "Android reports that BelsaBex Connect is already added. Fully expand Quick Settings and swipe through all pages.\n\nIn Edit, look among the added tiles, usually at the top, not the available tiles below. You can drag it to the first page.\n\nIf it is missing from both lists, send support the diagnostics from Settings, your phone model and Android version.")
                        : T(
                                "Разверните шторку полностью, нажмите «Изменить» и найдите BelsaBex Connect среди доступных кнопок. Перетащите её на первую страницу. Первое подключение выполните в приложении, чтобы разрешить VPN.",
                                "Fully expand Quick Settings, tap Edit and find BelsaBex Connect among the available tiles. Drag it to the first page. Connect in the app once to grant VPN permission."))
                .setPositiveButton(T("Понятно", "Got it"), null)
                .show();
    }

    /**
     * Removes the local subscription after confirmation, refused while a tunnel is active or a
     * task runs. Afterwards the draft is seeded from storage again and home shows the import form.
     */
    private void forget() {
        if (active() || busy) {
            message(T("Сначала отключите VPN", "Disconnect VPN first"));
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(T("Удалить подписку?", "Remove subscription?"))
                .setMessage(T(
                        "Локации и ссылка будут удалены только из приложения. Подписка в боте останется.",
                        "The link and locations will be removed only from this app. Your subscription stays in the bot."))
                .setNegativeButton(T("Отмена", "Cancel"), null)
                .setPositiveButton(T("Удалить", "Remove"), (dialog, which) -> {
                    try {
                        store.forgetSubscription();
                        draft = "";
                        draftInitialized = false;
                        reload();
                        page = "home";
                        history.clear();
                        render();
                    } catch (Exception error) {
                        message(errorText("storage.write"));
                    }
                })
                .show();
    }

    /**
     * Send button label, which changes while an upload runs.
     */
    private String supportTitle() {
        return T(supportUpload == null ? "Отправить в поддержку" : "Отправляем…", supportUpload == null ? "Send to support" : "Sending…");
    }

  /**
   * Sends the displayed journal to support. Repeated sends are throttled, the first send requires
   * accepting a notice, and the upload is cancelled after 25 s. The next attempt then waits 5
   * minutes when rate-limited, 5 s after another failure and 60 s after success.
   */
  private void submitSupport() {
    if (supportUpload != null) {
      return;
    }
    if (SystemClock.elapsedRealtime() < supportNextAttempt) {
      message(
          T(
              "Подождите немного перед повторной отправкой",
              "Wait a moment before trying again"));
      return;
    }
    // The upload notice is confirmed once before the first report is sent.
    if (!getSharedPreferences("settings", MODE_PRIVATE).getBoolean("manualSupportNoticeV1", false)) {
      new MaterialAlertDialogBuilder(this)
          .setTitle(T("Отправить отчёт?", "Send a report?"))
          .setMessage(
              T(
                  "Отправим технический журнал на сервер Northwind в России. VPN и Telegram для этого не нужны. Ссылку подписки, ключи и IP-адреса уберём. Отчёт удалится через 7 дней. Автоматически журналы не отправляются.",
                  "Send the technical log to Northwind’s server in Russia. VPN and Telegram are not required. Subscription links, keys and IP addresses are removed. The report is deleted after 7 days. Logs are never sent automatically."))
          .setNegativeButton(T("Отмена", "Cancel"), null)
          .setPositiveButton(
              T("Отправить", "Send"),
              (dialog, which) -> {
                getSharedPreferences("settings", MODE_PRIVATE)
                    .edit()
                    .putBoolean("manualSupportNoticeV1", true)
                    .apply();
                submitSupport();
              })
          .show();
      return;
    }
    // The journal and the networks are captured on the main thread before the work starts.
    final var journal = displayedJournal();
    final var connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    final Network physical = TunnelService.findPhysical(connectivity);
    final Network vpn = TunnelService.ownVpn(connectivity);
    final var upload = new SupportUpload();
    supportUpload = upload;
    supportFailure = "";
    supportReceipt = "";
    render();
    // Hard deadline: the upload is cancelled if it has not finished in time.
    final Runnable deadline = upload::cancel;
    supportDeadline = deadline;
    main.postDelayed(deadline, 25000L);
    supportIo.execute(
        () -> {
          var receipt = "";
          AppState.flushJournal();
          String failure;
          try {
            final var pending = new SupportPending(getNoBackupFilesDir());
            final byte[] report =
                pending.prepare(journal, "1.0.43 (93)", System.currentTimeMillis());
            upload.check();
            receipt = upload.send(physical, vpn, report);
            pending.received(report);
            failure = "";
          } catch (Exception e) {
            // Only a rate-limit message is told apart; any other exception counts as unavailable.
            failure = "support.rate-limited".equals(e.getMessage()) ? "rate" : "unavailable";
          }
          final var sentReceipt = receipt;
          final var sentFailure = failure;
          main.post(
              () -> {
                main.removeCallbacks(deadline);
                // A newer deadline is left in place.
                if (supportDeadline == deadline) {
                  supportDeadline = null;
                }
                // Results of an upload that is no longer current, or that arrive after destroy,
                // are not applied.
                if (!isDestroyed() && supportUpload == upload) {
                  supportUpload = null;
                  supportReceipt = sentReceipt;
                  supportFailure = sentFailure;
                  supportNextAttempt =
                      SystemClock.elapsedRealtime()
                          + (sentFailure.equals("rate")
                              ? 300000
                              : sentReceipt.isEmpty() ? 5000 : 60000);
                  // The receipt is kept in preferences so later visits can still show and copy it.
                  if (!sentReceipt.isEmpty()) {
                    getSharedPreferences("settings", MODE_PRIVATE)
                        .edit()
                        .putString("lastSupportReceipt", sentReceipt)
                        .apply();
                  }
                  AppState.log(
                      sentReceipt.isEmpty()
                          ? "support.upload.failed"
                          : upload.viaTunnel()
                              ? "support.upload.received; via=tunnel"
                              : "support.upload.received");
                  if (page.equals("logs")) {
                    render();
                  }
                }
              });
        });
  }

  /**
   * Builds diagnostics. The journal picker and support sending come first. Then either the
   * expanded technical log with toolbar actions, or the failure summary, export, support chat,
   * copy fallback and context actions followed by the details toggle.
   */
  private void logsPage() {
    var previous = AppState.previousLogs();
    final String[] choices = new String[1 + previous.size()];
    choices[0] = T("Текущий запуск", "Current launch");
    for (var i = 0; i < previous.size(); i++) {
      // Each previous log is labelled by its first line.
      choices[i + 1] = previous.get(i).split("\n", 2)[0];
    }
    // A selection past the available logs, for example after logs were pruned, falls back to the
    // current launch.
    if (selectedJournal >= previous.size()) {
      selectedJournal = -1;
      diagnosticState.select(selectedJournal);
    }
    // The button shows the part of the label before " · ".
    var historyButton =
        button(
            selectedJournal < 0
                ? choices[0]
                : choices[Math.min(selectedJournal + 1, previous.size())].split(" · ", 2)[0],
            false,
            () ->
                new MaterialAlertDialogBuilder(this)
                    .setTitle(T("История журналов", "Log history"))
                    .setSingleChoiceItems(
                        choices,
                        selectedJournal + 1,
                        (dialog, which) -> {
                          dialog.dismiss();
                          selectDiagnosticJournal(which - 1);
                        })
                    .setNegativeButton(T("Отмена", "Cancel"), null)
                    .show());
    historyButton.setTextSize(14);
    historyButton.setIconResource(R.drawable.ic_chevron);
    historyButton.setIconGravity(MaterialButton.ICON_GRAVITY_END);
    historyButton.setTag("diagnostics.history");
    content.addView(historyButton);
    gap(8);
    var send = button(supportTitle(), true, this::submitSupport);
    send.setTag("diagnostics.upload");
    send.setEnabled(supportUpload == null);
    content.addView(send);
    gap(10);
    if (supportUpload != null) {
      content.addView(
          button(
              T("Отменить отправку", "Cancel upload"),
              false,
              () -> {
                var upload = supportUpload;
                if (upload != null) {
                  upload.cancel();
                }
              }));
      gap(10);
    }
    final var visibleReceipt =
        supportReceipt.isEmpty()
            ? getSharedPreferences("settings", MODE_PRIVATE).getString("lastSupportReceipt", "")
            : supportReceipt;
    if (!supportReceipt.isEmpty()) {
      content.addView(
          secondary(
              T(
                  "Отчёт получен. Поддержка увидит его без отправки в Telegram.",
                  "Report received. Support can review it without Telegram.")));
    } else if (!supportFailure.isEmpty()) {
      content.addView(
          secondary(
              T(
                  supportFailure.equals("rate")
                      ? "Слишком много отправок. Попробуйте через 5 минут."
                      : "Не удалось отправить. Можно повторить отправку или сохранить журнал в файл.",
                  supportFailure.equals("rate")
                      ? "Too many reports. Try again in 5 minutes."
                      : "Could not send. Try again or export the log to a file.")));
    } else {
      content.addView(
          secondary(
              T(
                  "Отправка напрямую в Northwind. VPN и Telegram не нужны.",
                  "Send directly to Northwind. VPN and Telegram are not required.")));
    }
    // Only a receipt of SV- followed by 20 hexadecimal digits is offered for copying.
    if (visibleReceipt.matches("SV-[0-9A-F]{20}")) {
      gap(8);
      content.addView(
          button(
              T("Отчёт ", "Report ") + visibleReceipt,
              false,
              () -> {
                final var clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                  clipboard.setPrimaryClip(ClipData.newPlainText("Northwind report", visibleReceipt));
                  message(T("Номер отчёта скопирован", "Report number copied"));
                }
              }));
    }
    gap(12);
    // The failure code is shown only for the current launch, not for older logs.
    final var diagnosticFailure =
        selectedJournal < 0 ? diagnosticState.failureCode : "";
    // Expanded view: hide button, share and jump-to-beginning toolbar actions, then the log text;
    // nothing else is added.
    if (diagnosticState.expanded && !diagnosticExportFailed) {
      final var hide =
          button(
              T("Скрыть технический журнал", "Hide technical log"),
              false,
              this::toggleDiagnosticDetails);
      hide.setTag("diagnostics.details");
      content.addView(hide);
      gap(12);
      diagnosticShareAction = toolbar.getMenu().add(diagnosticShareTitle());
      diagnosticShareAction.setEnabled(!preparingDiagnostics);
      diagnosticShareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
      diagnosticShareAction.setOnMenuItemClickListener(
          item -> {
            shareDiagnostics();
            return true;
          });
      final var beginning = toolbar.getMenu().add(T("К началу", "Jump to beginning"));
      beginning.setIcon(R.drawable.ic_first);
      beginning.getIcon().setTint(color(R.color.on_surface));
      beginning.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      beginning.setOnMenuItemClickListener(
          item -> {
            scrollDiagnosticsToBeginning();
            return true;
          });
      addDiagnosticDocument();
      return;
    }
    // The failure code is shown as a heading with its explanation.
    if (!diagnosticFailure.isEmpty()) {
      final var reason = text(briefError(diagnosticFailure), 22, true);
      reason.setTag("diagnostics.failure");
      ViewCompat.setAccessibilityHeading(reason, true);
      content.addView(reason);
      gap(8);
      content.addView(secondary(errorText(diagnosticFailure)));
      gap(16);
    }
    final var share = button(diagnosticShareTitle(), false, this::shareDiagnostics);
    share.setTag("diagnostics.share");
    share.setEnabled(!preparingDiagnostics);
    content.addView(share);
    gap(12);
    final var shareHint =
        secondary(
            T(
                "Файл можно сохранить или отправить удобным способом.",
                "Save the file or share it using any available app."));
    shareHint.setTag("diagnostics.instructions");
    content.addView(shareHint);
    gap(12);
    content.addView(
        button(
            T("Открыть чат поддержки", "Open support chat"),
            false,
            () -> open("https://t.me/northwind_help")));
    gap(12);
    if (diagnosticExportFailed) {
      content.addView(
          secondary(
              T(
                  "Не удалось подготовить файл. Попробуйте ещё раз или скопируйте журнал и отправьте его в чат поддержки.",
                  "Could not prepare the file. Try again, or copy the log and send it to the support chat.")));
      // Copying is the fallback after export failed; the button label reports whether it worked.
      final MaterialButton copy =
          button(
              T("Скопировать журнал", "Copy log"),
              false,
              () -> {});
      copy.setTag("diagnostics.copy");
      copy.setOnClickListener(
          ignored -> {
            final var clipboard =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            try {
              if (clipboard == null) {
                throw new IllegalStateException();
              }
              clipboard.setPrimaryClip(
                  ClipData.newPlainText(
                      "Northwind diagnostics", DiagnosticHistory.redact(displayedJournal())));
              copy.setText(T("Журнал скопирован", "Log copied"));
            } catch (RuntimeException ignoredFailure) {
              copy.setText(T("Не удалось скопировать. Повторить", "Could not copy. Retry"));
            }
          });
      content.addView(copy);
      gap(12);
    }
    // The restart hint after an app update appears only when it belongs to the failure shown.
    if (AppState.postUpdateNetworkHint
        && diagnosticFailure.equals(AppState.error)) {
      content.addView(
          secondary(
              T(
                  "После обновления приложения в Android 16 возможен системный сбой VPN. Попробуйте перезагрузить телефон. Подписку, настройки и кэш очищать не нужно.",
                  "Android 16 can have a system VPN issue after an app update. Try restarting your phone. You do not need to clear your subscription, settings or cache.")));
      gap(12);
    }
    if (diagnosticFailure.equals("native.bypass-maintenance") && bypassEnabled()) {
      content.addView(
          button(
              T("Выключить обход", "Turn bypass off"),
              false,
              () -> applyBypass(false)));
    }
    if (diagnosticFailure.equals("native.update-required")) {
      content.addView(
          button(
              T("Обновить приложение", "Update app"),
              false,
              () -> {
                navigate("updates");
                if (currentUpdate() == null) {
                  checkUpdate();
                }
              }));
    }
    // Permission failures get recovery actions.
    if (diagnosticFailure.startsWith("vpn.permission")) {
      addVpnRecoveryActions();
    }
    gap(16);
    final var details =
        button(
            diagnosticState.expanded
                ? T("Скрыть технический журнал", "Hide technical log")
                : T("Показать технический журнал", "Show technical log"),
            false,
            this::toggleDiagnosticDetails);
    details.setTag("diagnostics.details");
    content.addView(details);
  }

  /**
   * Export label, which changes while the file is being prepared.
   */
  private String diagnosticShareTitle() {
    return T(
        preparingDiagnostics ? "Подготавливаем файл…" : "Сохранить или поделиться файлом",
        preparingDiagnostics ? "Preparing file…" : "Export or share a file");
  }

  /**
   * Updates the export controls in place on the logs page, without a re-render.
   */
  private void updateDiagnosticExportControls() {
    if (!page.equals("logs")) {
      return;
    }
    final View button = content.findViewWithTag("diagnostics.share");
    if (button instanceof MaterialButton) {
      ((MaterialButton) button).setText(diagnosticShareTitle());
      button.setEnabled(!preparingDiagnostics);
    }
    if (diagnosticShareAction != null) {
      diagnosticShareAction.setTitle(diagnosticShareTitle());
      diagnosticShareAction.setEnabled(!preparingDiagnostics);
    }
  }

    /**
     * Log text view that reports selection changes; it ignores them while edits are applied or
     * once it has been replaced.
     */
    private final class DiagnosticsTextView extends AppCompatTextView {

        DiagnosticsTextView(Context context) {
            super(context);
        }

        @Override
        protected void onSelectionChanged(int selectionStart, int selectionEnd) {
            super.onSelectionChanged(selectionStart, selectionEnd);
            if (diagnostics != this || diagnosticsUpdatingDocument) {
                return;
            }
            // A non-empty user selection stops any running jump to the latest lines.
            if (selectionStart >= 0 && selectionEnd > selectionStart) {
                cancelDiagnosticLatestTravel();
            }
            observeDiagnosticViewport();
        }
    }

    /**
     * Expands or collapses the log. The old view and selection are dropped, reading state reset
     * and the page rebuilt at the top.
     */
    private void toggleDiagnosticDetails() {
        cancelDiagnosticLatestTravel();
        cancelPageRestore();
        clearDiagnosticSelection();
        // The page is rebuilt; drop the old text view before rendering.
        diagnostics = null;
        diagnosticState.expanded = !diagnosticState.expanded;
        diagnosticState.resetReader();
        pageOffsets.put("logs", 0);
        render();
        restorePageOffset(pageScroll, 0);
    }

    /**
     * Jumps to the start of the log and forgets the reading anchor. The scroll is marked as
     * programmatic, and fling(0) stops any inertia.
     */
    private void scrollDiagnosticsToBeginning() {
        cancelDiagnosticLatestTravel();
        cancelPageRestore();
        clearDiagnosticSelection();
        if (pageScroll != null && diagnostics != null) {
            diagnosticsReaderScrollPending = false;
            diagnosticsTouching = false;
            diagnosticsFlinging = false;
            diagnosticsReading.reset(false);
            diagnosticState.readingAnchor = -1;
            pageOffsets.put("logs", 0);
            diagnosticsProgrammaticScroll = true;
            try {
                pageScroll.scrollTo(0, 0);
                pageScroll.fling(0);
            } finally {
                diagnosticsProgrammaticScroll = false;
            }
            pageScroll.post(this::observeDiagnosticViewport);
        }
    }

    /**
     * Writes the displayed journal to a cache file on a worker and offers it through a share
     * chooser with read permission. Exports older than a week are deleted first. Any failure,
     * including no app to receive it, sets diagnosticExportFailed and collapses the log so the
     * copy option appears.
     */
    private void shareDiagnostics() {
        if (preparingDiagnostics) return;
        final String text = displayedJournal();
        preparingDiagnostics = true;
        diagnosticExportFailed = false;
        updateDiagnosticExportControls();
        io.execute(() -> {
            AppState.flushJournal();
            try {
                File directory = new File(getCacheDir(), "diagnostics");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
                File[] old = directory.listFiles();
                if (old != null) for (File file : old) {
                    // Only files with the export prefix and suffix are considered.
                    if (file.getName().startsWith("BelsaBex-Android-") && file.getName().endsWith(".txt")
                            && System.currentTimeMillis() - file.lastModified() > DateUtils.WEEK_IN_MILLIS) {
                        // Best-effort cleanup of exports older than a week.
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
                File export = File.createTempFile("BelsaBex-Android-", ".txt", directory);
                try (FileOutputStream stream = new FileOutputStream(export)) {
                    stream.write(text.getBytes(StandardCharsets.UTF_8));
                }
                // The file is shared through the app's FileProvider authority, and the clip data
                // carries the read grant to the receiving app.
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", export);
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                send.setClipData(ClipData.newRawUri("BelsaBex diagnostics", uri));
                main.post(() -> {
                    preparingDiagnostics = false;
                    if (isDestroyed() || isFinishing()) return;
                    try {
                        startActivity(Intent.createChooser(
                                send,
                                T("Отправить журнал", "Share diagnostics")));
                    } catch (RuntimeException unavailable) {
                        diagnosticExportFailed = true;
                        diagnosticState.expanded = false;
                    }
                    if (page.equals("logs")) render();
                });
            } catch (Exception failure) {
                main.post(() -> {
                    preparingDiagnostics = false;
                    if (isDestroyed() || isFinishing()) return;
                    diagnosticExportFailed = true;
                    diagnosticState.expanded = false;
                    if (page.equals("logs")) render();
                });
            }
        });
    }

    /**
     * Creates the log text view and the floating jump control. The snapshot seeds the text; the
     * buffer is editable so later refreshes can patch it in place, with timestamps coloured.
     */
    private void addDiagnosticDocument() {
        // Fallback when no snapshot has been published yet.
        if (diagnosticState.snapshot().isEmpty()) {
            diagnosticState.updateSnapshot(displayedJournal());
        }
        TextView logs = new DiagnosticsTextView(this);
        logs.setTextSize(12);
        logs.setTextColor(color(R.color.on_surface));
        logs.setLineSpacing(dp(2), 1);
        logs.setTag("diagnostics.text");
        logs.setTypeface(Typeface.MONOSPACE);
        logs.setTextIsSelectable(true);
        logs.setText(styledDiagnosticText(diagnosticState.snapshot()), TextView.BufferType.EDITABLE);
        content.addView(logs);
        diagnostics = logs;
        diagnosticsLatest = new FloatingActionButton(this);
        diagnosticsLatest.setSize(FloatingActionButton.SIZE_MINI);
        diagnosticsLatest.setCustomSize(dp(48));
        diagnosticsLatest.setImageResource(R.drawable.ic_latest);
        diagnosticsLatest.setBackgroundTintList(
                ColorStateList.valueOf(color(R.color.surface_container)));
        diagnosticsLatest.setImageTintList(
                ColorStateList.valueOf(color(R.color.primary)));
        // The jump control starts hidden, disabled and out of the accessibility tree.
        diagnosticsLatest.setContentDescription(T("К последним строкам", "Jump to latest"));
        diagnosticsLatest.setTag("diagnostics.latest");
        diagnosticsLatest.setVisibility(View.GONE);
        diagnosticsLatest.setAlpha(0f);
        diagnosticsLatest.setEnabled(false);
        diagnosticsLatest.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        diagnosticsLatest.setOnClickListener(view -> startDiagnosticLatestTravel());
        FrameLayout.LayoutParams latestParams = new FrameLayout.LayoutParams(
                dp(48), dp(48), Gravity.BOTTOM | Gravity.END);
        latestParams.setMarginEnd(dp(20));
        latestParams.bottomMargin = dp(16);
        diagnosticsViewport.addView(diagnosticsLatest, latestParams);
        refreshDiagnostics();
    }

    /**
     * Switches journals, rebuilds the page and scrolls to the top. The anchor and offset are reset
     * again after render, because render may have recorded the old position.
     */
    private void selectDiagnosticJournal(int journalIndex) {
        cancelDiagnosticLatestTravel();
        cancelPageRestore();
        // The text view is replaced together with its document.
        diagnostics = null;
        selectedJournal = journalIndex;
        diagnosticState.select(journalIndex);
        pageOffsets.put("logs", 0);
        render();
        diagnosticState.readingAnchor = -1;
        pageOffsets.put("logs", 0);
        restorePageOffset(pageScroll, 0);
    }

    /**
     * Clears any selection in the log text.
     */
    private void clearDiagnosticSelection() {
        if (diagnostics != null && diagnostics.getText() instanceof Spannable) {
            Selection.removeSelection((Spannable) diagnostics.getText());
        }
    }

    /**
     * Animates to the end of the log. The fling is stopped, reading is marked as following and the
     * text refreshed; after layout the planner decides whether to animate. Touching or selecting
     * cancels the jump, and turning animations off finishes it immediately.
     */
    private void startDiagnosticLatestTravel() {
        cancelDiagnosticLatestTravel();
        setDiagnosticLatestVisible(false);
        cancelPageRestore();
        final ScrollView scroll = pageScroll;
        final TextView log = diagnostics;
        if (scroll == null || log == null) return;
        // Stop the current fling before measuring the end offset.
        scroll.fling(0);
        diagnosticsReaderScrollPending = false;
        diagnosticsTouching = false;
        diagnosticsJumpPending = true;
        clearDiagnosticSelection();
        diagnosticsReading.observe(false, false, true);
        refreshDiagnostics();
        final int generation = diagnosticsTravelGeneration;
        scroll.post(() -> {
            if (generation != diagnosticsTravelGeneration || scroll != pageScroll
                    || log != diagnostics || !page.equals("logs")) return;
            diagnosticsTravel.start(
                    diagnosticEndOffset(scroll) - scroll.getScrollY(),
                    scroll.getHeight(),
                    motionEnabled());
            if (!diagnosticsTravel.active()) {
                finishDiagnosticLatestTravel(scroll, log, generation);
                return;
            }
            ValueAnimator travel = ValueAnimator.ofFloat(0f, 1f);
            diagnosticsTravelAnimator = travel;
            travel.setDuration(Math.round(diagnosticsTravel.duration()));
            travel.setInterpolator(new LinearInterpolator());
            travel.addUpdateListener(animation -> {
                if (generation != diagnosticsTravelGeneration || scroll != pageScroll
                        || log != diagnostics || !page.equals("logs")) return;
                if (diagnosticsTouching || diagnosticSelectionActive()) {
                    cancelDiagnosticLatestTravel();
                    observeDiagnosticViewport();
                    return;
                }
                if (!motionEnabled()) {
                    finishDiagnosticLatestTravel(scroll, log, generation);
                    return;
                }
                if (pendingPageRestore == scroll) return;
                // advance returns the next scroll target for the elapsed time, or null when no
                // move is needed this frame.
                Double target = diagnosticsTravel.advance(
                        diagnosticsTravel.duration() * (Float) animation.getAnimatedValue(),
                        scroll.getScrollY(),
                        diagnosticEndOffset(scroll));
                if (target == null) return;
                diagnosticsProgrammaticScroll = true;
                try {
                    scroll.scrollTo(scroll.getScrollX(), (int) Math.round(target));
                } finally {
                    diagnosticsProgrammaticScroll = false;
                }
            });
            travel.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    finishDiagnosticLatestTravel(scroll, log, generation);
                }
            });
            travel.start();
        });
    }

    /**
     * Greatest scroll offset: child height plus padding minus viewport height, never below 0. A
     * 5000 px child in a 1800 px viewport without padding gives 3200.
     */
    private int diagnosticEndOffset(ScrollView scroll) {
        if (scroll.getChildCount() == 0) return 0;
        View child = scroll.getChildAt(0);
        return Math.max(0, child.getHeight() + scroll.getPaddingTop() + scroll.getPaddingBottom()
                - scroll.getHeight());
    }

    /**
     * Cancels the jump; bumping the generation turns its queued callbacks into no-ops.
     */
    private void cancelDiagnosticLatestTravel() {
        diagnosticsTravelGeneration++;
        ValueAnimator travel = diagnosticsTravelAnimator;
        diagnosticsTravelAnimator = null;
        diagnosticsTravel.cancel();
        diagnosticsJumpPending = false;
        if (travel != null) travel.cancel();
    }

    /**
     * Lands a jump that is still current at the end of the log and records that the reader now
     * follows it.
     */
    private void finishDiagnosticLatestTravel(ScrollView scroll, TextView log, int generation) {
        if (generation != diagnosticsTravelGeneration || scroll != pageScroll || log != diagnostics
                || !page.equals("logs")) return;
        cancelDiagnosticLatestTravel();
        cancelPageRestore();
        diagnosticsProgrammaticScroll = true;
        try { scroll.scrollTo(scroll.getScrollX(), diagnosticEndOffset(scroll)); }
        finally { diagnosticsProgrammaticScroll = false; }
        diagnosticsReading.latest();
        observeDiagnosticViewport();
    }

    /**
     * Scrolls to the bottom after the next layout, but only if still following and not animating,
     * touching, flinging or selecting. Viewport observation is paused until then.
     */
    private void scrollDiagnosticsToLatest() {
        ScrollView scroll = pageScroll;
        TextView log = diagnostics;
        if (scroll == null || log == null || diagnosticsTravel.active()) return;
        diagnosticsJumpPending = true;
        // Scroll to the bottom after the pending layout pass.
        scroll.post(() -> {
            if (!page.equals("logs") || scroll != pageScroll || log != diagnostics) return;
            if (!diagnosticsTravel.active() && diagnosticsReading.followingLatest()
                    && !diagnosticsTouching && !diagnosticsFlinging
                    && !diagnosticSelectionActive()) {
                diagnosticsProgrammaticScroll = true;
                try { scroll.fullScroll(View.FOCUS_DOWN); }
                finally { diagnosticsProgrammaticScroll = false; }
            }
            diagnosticsJumpPending = false;
            observeDiagnosticViewport();
        });
    }

    /**
     * Whether a non-empty range of the log text is selected.
     */
    private boolean diagnosticSelectionActive() {
        return diagnostics != null && diagnostics.getSelectionStart() >= 0
                && diagnostics.getSelectionEnd() >= 0
                && diagnostics.getSelectionEnd() != diagnostics.getSelectionStart();
    }

    /**
     * Runs after a touch release or fling end; a fling still running defers it.
     */
    private void finishDiagnosticUserScroll() {
        if (diagnosticsFlinging) return;
        observeDiagnosticViewport(diagnosticsReaderScrollPending);
        diagnosticsReaderScrollPending = false;
    }

    /**
     * Observes without counting the change as reader movement.
     */
    private void observeDiagnosticViewport() {
        observeDiagnosticViewport(false);
    }

    /**
     * Records whether the reader is at the bottom, selecting or moving, shows or hides the jump
     * control and, when following, refreshes the text. It is skipped during programmatic scrolls,
     * pending restores, document updates and queued jumps.
     */
    private void observeDiagnosticViewport(boolean readerScroll) {
        if (!page.equals("logs") || pageScroll == null || diagnostics == null
                || diagnosticsUpdatingDocument || diagnosticsProgrammaticScroll
                || pendingPageRestore == pageScroll || diagnosticsJumpPending) {
            return;
        }
        boolean bottom = !pageScroll.canScrollVertically(1);
        diagnosticsReading.observe(
                bottom,
                diagnosticSelectionActive(),
                diagnosticsTouching || diagnosticsFlinging,
                readerScroll);
        setDiagnosticLatestVisible(diagnosticsReading.showsLatest());
        if (diagnosticsReading.followingLatest()) refreshDiagnostics();
    }

    /**
     * Shows or hides the jump control, with a fade and scale when animations are on. A hidden
     * control is also disabled and removed from accessibility; the end action sets GONE only if no
     * newer change came after it.
     */
    private void setDiagnosticLatestVisible(boolean visible) {
        View control = diagnosticsLatest;
        if (control == null || diagnosticsLatestShown == visible) return;
        diagnosticsLatestShown = visible;
        final int generation = ++diagnosticsLatestAnimationGeneration;
        control.animate().cancel();
        boolean animated = motionEnabled();
        float hiddenScale = DiagnosticLogPolicy.latestHiddenScale(animated);
        // A hidden control is disabled and kept out of touch and accessibility.
        control.setEnabled(visible);
        control.setClickable(visible);
        control.setFocusable(visible);
        control.setImportantForAccessibility(visible
                ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        if (visible) {
            if (control.getVisibility() != View.VISIBLE) {
                control.setAlpha(0f);
                control.setScaleX(hiddenScale);
                control.setScaleY(hiddenScale);
            }
            control.setVisibility(View.VISIBLE);
        }
        if (!animated) {
            control.setAlpha(visible ? 1f : 0f);
            control.setScaleX(1f);
            control.setScaleY(1f);
            control.setVisibility(visible ? View.VISIBLE : View.GONE);
            return;
        }
        control.animate()
                .alpha(visible ? 1f : 0f)
                .scaleX(visible ? 1f : hiddenScale)
                .scaleY(visible ? 1f : hiddenScale)
                .setDuration(DiagnosticLogPolicy.latestMotionDuration(visible, true))
                .setInterpolator(new LinearOutSlowInInterpolator())
                .withEndAction(() -> {
                    if (control != diagnosticsLatest
                            || generation != diagnosticsLatestAnimationGeneration
                            || diagnosticsLatestShown) return;
                    control.setVisibility(View.GONE);
                })
                .start();
    }

    /**
     * Colours the timestamp ranges that DiagnosticTimestampRanges finds in the text with the
     * primary colour.
     */
    private CharSequence styledDiagnosticText(String text) {
        SpannableString spannable = new SpannableString(text);
        for (int[] timestamp : DiagnosticTimestampRanges.in(text)) {
            spannable.setSpan(
                    new ForegroundColorSpan(color(R.color.primary)),
                    timestamp[0],
                    timestamp[1],
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    /**
     * Pulls the latest journal into the log view. The change is applied as edits computed by
     * DiagnosticDocumentDelta rather than by replacing the text, which keeps the selection and the
     * reading position. Afterwards it either follows the end or restores the anchor line to its
     * screen position.
     */
    private void refreshDiagnostics() {
        if (diagnostics == null || !page.equals("logs") || diagnosticsUpdatingDocument) return;
        boolean selectionActive = diagnosticSelectionActive();
        if (!diagnosticsJumpPending && pageScroll != null
                && pageScroll.getHeight() > 0 && diagnostics.getLayout() != null
                && pendingPageRestore != pageScroll) {
            diagnosticsReading.observe(!pageScroll.canScrollVertically(1), selectionActive,
                    diagnosticsTouching || diagnosticsFlinging);
        }
        String next = DiagnosticLogState.bounded(displayedJournal());
        String previous = diagnostics.getText().toString();
        if (!previous.equals(next)) {
            boolean followLatest = !diagnosticsTravel.active()
                    && diagnosticsReading.canFollow(selectionActive);
            DiagnosticDocumentDelta delta = new DiagnosticDocumentDelta(previous, next);
            int previousY = pageScroll == null ? 0 : pageScroll.getScrollY();
            int anchor = diagnosticState.readingAnchor;
            int anchorScreenY = diagnosticState.anchorScreenY;
            Layout layout = diagnostics.getLayout();
            // While a restore is pending its anchor is used; otherwise the first visible line is
            // measured.
            if (pendingPageRestore == pageScroll && diagnosticAnchor >= 0) {
                anchor = diagnosticAnchor;
                anchorScreenY = diagnosticAnchorScreenY;
                previousY = diagnosticFallbackY;
            } else if (layout != null) {
                int firstVisibleLine = layout.getLineForVertical(
                        Math.max(0, previousY - diagnostics.getTop()));
                anchor = layout.getLineStart(firstVisibleLine);
                anchorScreenY = diagnostics.getTop()
                        + layout.getLineTop(firstVisibleLine) - previousY;
            }
            // The anchor is mapped into the new text, so the same line stays anchored even when
            // text before it changed.
            anchor = delta.anchor(Math.max(0, anchor), previous, next);

            int savedStart = diagnostics.getSelectionStart();
            int savedEnd = diagnostics.getSelectionEnd();
            int[] selection = savedStart >= 0 && savedEnd >= 0
                    ? delta.selection(Math.min(savedStart, savedEnd),
                    Math.max(savedStart, savedEnd), previous, next) : null;

            diagnosticsUpdatingDocument = true;
            try {
                // A non-editable buffer is rebuilt as editable before the edits are applied.
                if (!(diagnostics.getText() instanceof Editable)) {
                    diagnostics.setText(styledDiagnosticText(previous), TextView.BufferType.EDITABLE);
                }
                Editable text = (Editable) diagnostics.getText();
                // Replace from the last edit backwards so the offsets of earlier edits stay valid.
                for (int edit = delta.edits.size() - 1; edit >= 0; edit--)
                    text.replace(delta.edits.get(edit).start, delta.edits.get(edit).end,
                            styledDiagnosticText(delta.edits.get(edit).replacement));

                // Timestamp colours are redone on each edited line. changeShift maps edit
                // positions, given in the old text, onto the new text: after a first edit replaces
                // 5 characters with 12, later edit starts move by 7.
                int changeShift = 0;
                for (DiagnosticDocumentDelta.Edit edit : delta.edits) {
                    int insertionStart = Math.min(next.length(), Math.max(0, edit.start + changeShift));
                    int lineStart = next.lastIndexOf('\n', insertionStart - 1) + 1;
                    int lookup = Math.min(next.length(), insertionStart + edit.replacement.length());
                    int newline = next.indexOf('\n', lookup);
                    int lineEnd = newline < 0 ? next.length() : newline + 1;
                    // Recolor the timestamps on every line touched by this edit.
                    ForegroundColorSpan[] existing = text.getSpans(
                            lineStart, lineEnd, ForegroundColorSpan.class);
                    for (ForegroundColorSpan oldTint : existing) text.removeSpan(oldTint);
                    for (int[] timestamp : DiagnosticTimestampRanges.in(
                            next.substring(lineStart, lineEnd))) {
                        text.setSpan(new ForegroundColorSpan(color(R.color.primary)),
                                timestamp[0] + lineStart, timestamp[1] + lineStart,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    changeShift += edit.replacement.length() - (edit.end - edit.start);
                }

                // The selection is mapped through the same edits and applied again if it moved.
                if (selection != null && (diagnostics.getSelectionStart() != selection[0]
                        || diagnostics.getSelectionEnd() != selection[1]))
                    Selection.setSelection(text, selection[0], selection[1]);
                diagnosticState.updateSnapshot(next);
                diagnosticState.readingAnchor = anchor;
                diagnosticState.anchorScreenY = anchorScreenY;
            } finally {
                diagnosticsUpdatingDocument = false;
            }

            if (followLatest) {
                cancelPageRestore();
                scrollDiagnosticsToLatest();
            } else if (pageScroll != null) {
                restoreDiagnosticAnchor(pageScroll, diagnostics, anchor, anchorScreenY, previousY);
            }
        }
        // The snapshot is refreshed even when the text was unchanged.
        if (!diagnosticState.snapshot().equals(next)) {
            diagnosticState.updateSnapshot(next);
        }
        setDiagnosticLatestVisible(pageScroll != null && pageScroll.getHeight() > 0
                && diagnostics.getLayout() != null && !diagnosticsJumpPending
                && diagnosticsReading.showsLatest());
    }

    /**
     * Builds application routing: mode picker, explanation, pending-change status with reconnect,
     * search, sort, system-app toggle and the app list. The list is shown from the last load at
     * once and the inventory is reloaded.
     */
    private void appsPage() {
        String[] modeValues = {"all", "bypass", "only_selected"};
        String[] modeLabels = {
                T("Без правил приложений", "No application rules"),
                T("Выбранные приложения напрямую", "Selected apps direct"),
                T("Только выбранные через VPN", "Only selected apps through VPN")
        };
        // An unknown stored mode falls back to the first label.
        int modeIndex = Arrays.asList(modeValues).indexOf(applicationMode());
        content.addView(button(modeLabels[Math.max(0, modeIndex)], false, () ->
                new MaterialAlertDialogBuilder(this)
                        .setTitle(T("Маршрутизация приложений", "Application routing"))
                        .setSingleChoiceItems(modeLabels,
                                Arrays.asList(modeValues).indexOf(applicationMode()),
                                (dialog, which) -> {
                                    getSharedPreferences("settings", MODE_PRIVATE).edit()
                                            .putString("appRoutingMode", modeValues[which]).apply();
                                    dialog.dismiss();
                                    render();
                                })
                        .setNegativeButton(T("Отмена", "Cancel"), null)
                        .show()));
        gap(12);
        content.addView(secondary(applicationMode().equals("all")
                ? T("Список сохранён, но не применяется. Все приложения следуют правилам сайтов и подписки.",
                "Your list is saved but inactive. All apps follow site and subscription rules.")
                : applicationMode().equals("only_selected")
                ? T("Только выбранные приложения следуют правилам VPN. Остальные — напрямую. Пустой список — все приложения напрямую. Проверки BelsaBex остаются в туннеле.",
                "Only selected apps follow VPN rules. Other apps go direct. An empty list sends all apps direct. BelsaBex checks stay in the tunnel.")
                : T("Выбранные приложения будут подключаться напрямую, без защиты VPN.",
                "Selected apps will connect directly, without VPN protection.")));
        gap(12);
        exclusionStatus = secondary("");
        exclusionStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(exclusionStatus);
        gap(12);
        applyExclusions = button(T("Применить и переподключиться", "Apply and reconnect"), false, () ->
                new MaterialAlertDialogBuilder(this)
                        .setTitle(T("Применить изменения?", "Apply changes?"))
                        .setMessage(T("VPN переподключится к текущей локации. Соединение ненадолго прервётся.",
                                "VPN will reconnect to the current location. Your connection will briefly pause."))
                        .setNegativeButton(T("Позже", "Later"), null)
                        .setPositiveButton(T("Переподключиться", "Reconnect"), (dialog, which) -> {
                            // Reconnects by stopping the connected tunnel and queueing the same
                            // profile.
                            String active = AppState.connection.profileId();
                            if (active != null && AppState.connection.phase()
                                    == ConnectionLifecycle.Phase.CONNECTED) {
                                pendingSwitch = active;
                                TunnelService.stop(this);
                                refreshExclusionStatus();
                            }
                        })
                        .show());
        content.addView(applyExclusions);
        refreshExclusionStatus();

        gap(16);
        TextInputLayout searchLayout = new TextInputLayout(this);
        searchLayout.setHint(T("Поиск приложений", "Search apps"));
        searchLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        searchLayout.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
        TextInputEditText field = new TextInputEditText(searchLayout.getContext());
        field.setSingleLine(true);
        field.setTextSize(16);
        field.setText(appQuery);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        searchLayout.addView(field);
        content.addView(searchLayout);

        gap(12);
        MaterialButton sortButton = new MaterialButton(this, null,
                androidx.appcompat.R.attr.borderlessButtonStyle);
        sortButton.setText(T("Сортировка: ", "Sort: ") + T(
                selectedFirst() ? "сначала выбранные" : "по названию",
                selectedFirst() ? "selected first" : "by name"));
        sortButton.setAllCaps(false);
        sortButton.setTextSize(14);
        sortButton.setMinHeight(dp(48));
        sortButton.setIconResource(R.drawable.ic_sort);
        sortButton.setIconSize(dp(20));
        sortButton.setIconPadding(dp(8));
        sortButton.setLayoutParams(new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT));
        sortButton.setOnClickListener(view -> new MaterialAlertDialogBuilder(this)
                .setTitle(T("Сортировка", "Sort apps"))
                .setSingleChoiceItems(new String[]{
                                T("По названию", "By name"),
                                T("Сначала выбранные", "Selected first")},
                        selectedFirst() ? 1 : 0, (dialog, which) -> {
                            getSharedPreferences("settings", MODE_PRIVATE).edit()
                                    .putBoolean("appsSelectedFirst", which == 1).apply();
                            dialog.dismiss();
                            render();
                        })
                .setNegativeButton(T("Отмена", "Cancel"), null)
                .show());
        content.addView(sortButton);

        gap(12);
        MaterialCheckBox showSystemBox = new MaterialCheckBox(this);
        showSystemBox.setTag("apps.showSystem");
        showSystemBox.setText(T("Показывать системные и скрытые приложения",
                "Show system and hidden apps"));
        showSystemBox.setTextSize(16);
        showSystemBox.setMinHeight(dp(48));
        showSystemBox.setChecked(showSystemApps());
        showSystemBox.setOnCheckedChangeListener((button, on) -> {
            getSharedPreferences("settings", MODE_PRIVATE).edit()
                    .putBoolean("appsShowSystem", on).apply();
            renderAppRows();
        });
        content.addView(showSystemBox);

        gap(12);
        appRows = column();
        content.addView(appRows);
        // Each keystroke filters the list again and, while the field has focus, scrolls the top of
        // the list into view.
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                appQuery = s.toString();
                renderAppRows();
                LinearLayout rows = appRows;
                rows.post(() -> {
                    if (field.hasFocus() && page.equals("apps") && rows == appRows
                            && rows.isAttachedToWindow())
                        rows.requestRectangleOnScreen(new Rect(0, 0, rows.getWidth(),
                                Math.min(rows.getHeight(), dp(96))), false);
                });
            }

            @Override public void afterTextChanged(Editable value) {}
        });
        renderAppRows();
        loadRoutingApps();
    }

    /**
     * Starts an inventory query unless one is already running.
     */
    private void loadRoutingApps() {
        if (inventoryLoad.request()) queryRoutingApps();
    }

    /**
     * Loads installed apps on a worker. A failure keeps the previous list; success empties the
     * icon cache. If more requests arrived meanwhile and the apps page is showing, another query
     * runs.
     */
    private void queryRoutingApps() {
        appsLoadFailed = false;
        renderAppRows();
        Set<String> excluded = excluded();
        io.execute(() -> {
            List<AppSelection.Entry> loaded = null;
            try {
                loaded = RoutingAppInventory.load(getPackageManager(), getPackageName(), excluded);
            } catch (RuntimeException ignored) {
                AppState.log("routing.apps-load-failed");
            }
            List<AppSelection.Entry> finalLoaded = loaded;
            main.post(() -> {
                if (isDestroyed()) return;
                boolean rerun = inventoryLoad.complete(page.equals("apps"));
                appsLoadFailed = finalLoaded == null;
                if (finalLoaded != null) {
                    installedApps = finalLoaded;
                    appIcons.evictAll();
                }
                if (rerun) queryRoutingApps();
                else if (page.equals("apps")) renderAppRows();
            });
        });
    }

    /**
     * A mutable copy of the saved package set; callers edit the copy and write it back.
     */
    private Set<String> excluded() {
        return new HashSet<>(getSharedPreferences("settings", MODE_PRIVATE)
                .getStringSet("excludedApps", Collections.emptySet()));
    }

    private boolean selectedFirst() {
        return getSharedPreferences("settings", MODE_PRIVATE).getBoolean("appsSelectedFirst", false);
    }

    private boolean showSystemApps() {
        return getSharedPreferences("settings", MODE_PRIVATE).getBoolean("appsShowSystem", false);
    }

    /**
     * Stored routing mode; defaults to bypass.
     */
    private String applicationMode() {
        return getSharedPreferences("settings", MODE_PRIVATE).getString("appRoutingMode", "bypass");
    }

    /**
     * Changes are pending when a tunnel is active and the saved list or mode differs from what it
     * applied. Reconnect is offered only when pending and connected.
     */
    private void refreshExclusionStatus() {
        if (exclusionStatus == null) return;
        boolean tunnelActive = active();
        boolean pending = tunnelActive
                && (!excluded().equals(AppState.appliedExclusions)
                || !applicationMode().equals(AppState.appliedApplicationMode));
        exclusionStatus.setText(pending
                ? T("Изменения сохранены и применятся при следующем подключении.", "Changes saved. They will apply on your next connection.")
                : T("Можно менять список, не отключая VPN.", "You can edit the list without disconnecting VPN."));
        if (applyExclusions != null) applyExclusions.setVisibility(!pending
                        || AppState.connection.phase() != ConnectionLifecycle.Phase.CONNECTED
                ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds the list: loading and failure notices, then the filtered entries. Ambiguous labels
     * and system or hidden apps also show their package name. Icons come from the cache or are
     * rendered on a worker; a newer rebuild or leaving the page discards that work.
     */
    private void renderAppRows() {
        if (appRows == null) return;
        long generation = ++appRowsGeneration;
        appRows.removeAllViews();
        if (inventoryLoad.loading()) {
            TextView loading = secondary(T("Обновляем список приложений…", "Refreshing app list…"));
            loading.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            appRows.addView(loading);
        }
        if (appsLoadFailed) {
            TextView message = secondary(T(
                    installedApps == null
                            ? "Не удалось загрузить приложения."
                            : "Не удалось обновить список. Показаны предыдущие данные.",
                    installedApps == null
                            ? "Could not load apps."
                            : "Could not refresh apps. Showing the previous list."));
            message.setTextColor(color(R.color.error));
            message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            appRows.addView(message);
            MaterialButton retry = button(T("Повторить загрузку", "Retry loading"), false, this::loadRoutingApps);
            retry.setTag("apps.retry");
            appRows.addView(retry);
        }
        if (installedApps == null) return;
        Set<String> selected = excluded();
        List<AppSelection.Entry> selectable = RoutingAppInventory.includeSelected(installedApps, getPackageName(), selected);
        List<AppSelection.Entry> visible = AppSelection.filter(selectable, appQuery, selected, selectedFirst(),
                ru() ? new Locale("ru") : Locale.ENGLISH, showSystemApps());
        if (visible.isEmpty()) {
            appRows.addView(secondary(T(appQuery.trim().isEmpty() ? "Нет доступных приложений" : "Ничего не найдено. Попробуйте другое название.",
                    appQuery.trim().isEmpty() ? "No apps available" : "No matches. Try a different name.")));
            return;
        }
        Set<String> ambiguousPackages = AppSelection.ambiguousPackages(selectable);
        for (AppSelection.Entry app : visible) {
            MaterialCheckBox row = new MaterialCheckBox(this);
            row.setTextSize(16);
            row.setMinHeight(dp(64));
            row.setPadding(0, dp(8), 0, dp(8));
            row.setChecked(selected.contains(app.packageName));
            String labelText = ambiguousPackages.contains(app.packageName) || app.systemOrHidden
                    ? app.label + "\n" + app.packageName : app.label;
            if (labelText.equals(app.label)) row.setText(app.label);
            else {
                SpannableString text = new SpannableString(labelText);
                text.setSpan(new RelativeSizeSpan(0.8f), app.label.length() + 1, text.length(), 0);
                text.setSpan(new ForegroundColorSpan(color(R.color.secondary_text)), app.label.length() + 1, text.length(), 0);
                row.setText(text);
            }
            row.setTag("apps." + app.packageName);
            row.setCompoundDrawablePadding(dp(12));
            setAppIcon(row, ContextCompat.getDrawable(this, R.drawable.ic_mobile));
            Bitmap cached = appIcons.get(app.packageName);
            if (cached != null) {
                setAppIcon(row, new BitmapDrawable(getResources(), cached));
            } else if (!inventoryLoad.loading()) io.execute(() -> {
                if (generation != appRowsGeneration || !page.equals("apps")) return;
                try {
                    Drawable raw = getPackageManager().getApplicationIcon(app.packageName);
                    // Icons are rendered at 32 dp capped at 96 px, so 88 px at density 2.75.
                    int size = Math.min(96, dp(32));
                    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    raw.setBounds(0, 0, size, size);
                    raw.draw(new Canvas(bitmap));
                    appIcons.put(app.packageName, bitmap);
                    main.post(() -> {
                        if (isDestroyed() || generation != appRowsGeneration || !page.equals("apps")) return;
                        setAppIcon(row, new BitmapDrawable(getResources(), bitmap));
                    });
                } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                    // The inventory may change while it is visible; missing artwork is harmless.
                }
            });
            // Every toggle writes the whole selection back and refreshes the pending status.
            row.setOnCheckedChangeListener((button, checked) -> {
                Set<String> updated = excluded();
                if (checked) updated.add(app.packageName);
                else updated.remove(app.packageName);
                getSharedPreferences("settings", MODE_PRIVATE).edit()
                        .putStringSet("excludedApps", updated).apply();
                refreshExclusionStatus();
            });
            appRows.addView(row, new LinearLayout.LayoutParams(
                    MATCH_PARENT, WRAP_CONTENT));
        }
    }

    /**
     * Sets a 32 dp start icon on a row.
     */
    private void setAppIcon(MaterialCheckBox row, Drawable icon) {
        if (icon != null) icon.setBounds(0, 0, dp(32), dp(32));
        row.setCompoundDrawablesRelative(icon, null, null, null);
    }
    /**
     * Checks for an update in the background; a failure keeps the cached offer. If the offer
     * changed and the activity shows a page that displays it, that page re-renders; while paused a
     * notification is requested instead.
     */
    private void discoverUpdate() {
        if (autoChecking || checkingUpdate) return;
        autoChecking = true;
        Context app = getApplicationContext();
        io.execute(() -> {
            // A failed check keeps the cached offer; a successful empty
            // check replaces it.
            Updates.Offer found = UpdateChecks.cached(app);
            try {
                found = UpdateChecks.check(app, false);
            } catch (Exception ignored) {
                // Discovery is opportunistic.
            }
            Updates.Offer discovered = found;
            main.post(() -> {
                if (isDestroyed()) return;
                autoChecking = false;
                Updates.Offer previous = availableUpdate;
                boolean changed = (previous == null ? 0 : previous.code)
                        != (discovered == null ? 0 : discovered.code);
                availableUpdate = discovered;
                if (changed && resumed
                        && (page.equals("home") || page.equals("settings") || page.equals("updates"))) {
                    render();
                } else if (!resumed) {
                    UpdateChecks.notifyAvailable(app, discovered);
                }
            });
        });
    }

    /**
     * Offer to show: the running download, else a downloaded file at least as new as the known
     * offer, else the known offer.
     */
    private Updates.Offer currentUpdate() {
        Updates.Offer downloaded = Updates.downloaded(this);
        if (UpdateDownload.running) return UpdateDownload.offer;
        if (downloaded != null && (availableUpdate == null
                || downloaded.code >= availableUpdate.code)) return downloaded;
        return availableUpdate;
    }

    /**
     * Label for the update button: downloading, install when the downloaded file matches the
     * offer, available, or check.
     */
    private String updateLabel() {
        Updates.Offer offer = currentUpdate();
        if (UpdateDownload.running) return T("Скачиваем обновление…", "Downloading update…");
        if (offer != null) {
            Updates.Offer download = Updates.downloaded(this);
            return T(download != null && download.code == offer.code
                            ? "Установить обновление " : "Доступно обновление ",
                    download != null && download.code == offer.code
                            ? "Install update " : "Update available: ")
                    + offer.version;
        }
        return T("Проверить обновления", "Check for updates");
    }

    private void offerUpdate(Updates.Offer offer) {
        if (offer != null) availableUpdate = offer;
        navigate("updates");
    }

    /**
     * Builds the updates page: status, automatic check switch, offer details, download progress or
     * an install or download action, messages, release notes, release link and manual check.
     */
    private void updatesPage() {
        Updates.Offer update = currentUpdate();
        Updates.Offer downloaded = Updates.downloaded(this);
        boolean readyToInstall = update != null && downloaded != null &&
                update.code == downloaded.code;
        content.addView(text(UpdateDownload.running ? T("Скачиваем обновление", "Downloading update")
                : readyToInstall ? T("Готово к установке", "Ready to install")
                : update == null ? T("BelsaBex Connect", "BelsaBex Connect")
                : T("Доступна новая версия", "A new version is available"), 24, true));
        gap(8);
        content.addView(secondary(T("Установлена версия ", "Installed version: ") + "1.0.43"));

        gap(24);
        MaterialSwitch automaticCheck = new MaterialSwitch(this);
        automaticCheck.setText(T("Проверять обновления автоматически", "Automatically check for updates"));
        automaticCheck.setMinHeight(dp(48));
        automaticCheck.setChecked(UpdateChecks.enabled(this));
        automaticCheck.setTag("updates.automatic");
        automaticCheck.setOnCheckedChangeListener((button, enabled) ->
                UpdateChecks.setEnabled(this, enabled));
        content.addView(automaticCheck);
        gap(8);
        content.addView(secondary(T(
                "Загрузка и установка — с вашим подтверждением. Проверка доступна и при включённом VPN.",
                "Download and installation require your confirmation. Checks also work while VPN is on.")));

        gap(24);
        if (update != null) {
            content.addView(text(update.version, 20, true));
            gap(8);
            // Size in decimal megabytes with one decimal place.
            content.addView(secondary(String.format(ru() ? new Locale("ru") : Locale.ENGLISH,
                    "APK · %.1f MB", update.size / 1_000_000d)));
            gap(24);
        }
        if (UpdateDownload.running) {
            downloadBar = new LinearProgressIndicator(this);
            downloadBar.setIndeterminate(false);
            downloadBar.setMax(100);
            downloadBar.setProgressCompat(UpdateDownload.percent, false);
            content.addView(downloadBar, new LinearLayout.LayoutParams(
                    MATCH_PARENT, dp(4)));
            gap(12);
            downloadProgress = secondary(UpdateDownload.percent + " %");
            content.addView(downloadProgress);
            gap(12);
            content.addView(secondary(T(
                    "Можно вернуться к VPN. После загрузки здесь появится кнопка установки.",
                    "You can return to VPN. The install button will appear here when the download finishes.")));
        } else if (readyToInstall) {
            content.addView(secondary(T(
                    "APK сохранён в приложении — искать его в папках не нужно. Установку подтвердит Android.",
                    "The APK is saved in the app — no need to find it in a folder. Android will ask you to confirm installation.")));
            gap(16);
            if (active()) {
                content.addView(secondary(T("Перед установкой потребуется отключить VPN.",
                        "VPN must be disconnected before installation.")));
                gap(12);
            }
            MaterialButton install = button(waitingInstallStop
                    ? T("Отключаем VPN…", "Disconnecting VPN…")
                    : verifyingUpdate ? T("Проверяем файл…", "Verifying file…")
                    : T("Установить", "Install"), true, this::confirmInstall);
            install.setEnabled(!waitingInstallStop && !verifyingUpdate);
            content.addView(install);
        } else if (update != null) {
            content.addView(secondary(T(
                    "Скачайте APK, затем подтвердите установку. Подписка и настройки сохранятся.",
                    "Download the APK, then confirm installation. Your subscription and settings are kept.")));
            gap(16);
            content.addView(button(T("Скачать обновление", "Download update"), true,
                    () -> {
                        updateMessage = "";
                        UpdateDownload.start(this, update);
                        render();
                    }));
        }
        String message = !updateMessage.isEmpty() ? updateMessage
                : UpdateDownload.error.isEmpty() ? "" : errorText(UpdateDownload.error);
        if (!message.isEmpty()) {
            gap(16);
            TextView messageView = secondary(message);
            messageView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            content.addView(messageView);
        }

        gap(24);
        content.addView(text(update == null ? T("В этой версии", "In this version")
                : T("Что нового", "What’s new"), 20, true));
        gap(12);
        // Without an offer, notes for the installed version are read from assets.
        String notes = update == null ? installedReleaseNotes()
                : ru() ? update.notesRu : update.notesEn;
        TextView notesView = secondary(notes.isEmpty()
                ? T("Список изменений этого выпуска доступен на GitHub.",
                "Release notes for this version are available on GitHub.") : notes);
        notesView.setTextIsSelectable(true);
        notesView.setTag("updates.notes");
        content.addView(notesView);

        gap(28);
        content.addView(button(T("Открыть релиз на GitHub", "Open release on GitHub"), false,
                () -> open(Updates.releasePage(update))));
        gap(12);
        MaterialButton check = button(checkingUpdate ? T("Проверяем…", "Checking…")
                        : T("Проверить обновления", "Check for updates"),
                false, this::checkUpdate);
        check.setEnabled(!checkingUpdate && !UpdateDownload.running && !verifyingUpdate && !waitingInstallStop);
        content.addView(check);
        if (checkingUpdate) {
            gap(16);
            progress();
        }
    }

    /**
     * User-started check; it reports when up to date and shows an error on failure.
     */
    private void checkUpdate() {
        if (checkingUpdate || UpdateDownload.running) return;
        checkingUpdate = true;
        updateMessage = "";
        render();
        Context context = getApplicationContext();
        io.execute(() -> {
            try {
                Updates.Offer offer = UpdateChecks.check(context, true);
                main.post(() -> {
                    if (isDestroyed()) return;
                    checkingUpdate = false;
                    availableUpdate = offer;
                    if (offer == null) updateMessage = T("Установлена актуальная версия",
                            "You are up to date");
                    render();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (isDestroyed()) return;
                    checkingUpdate = false;
                    updateMessage = T("Не удалось проверить обновления. Повторите попытку или откройте GitHub.",
                            "Could not check updates. Retry or open GitHub.");
                    render();
                });
            }
        });
    }

    /**
     * Starts installation. With a tunnel active the user confirms disconnecting, and the ticker
     * then waits up to 20 s for the tunnel to stop before requesting the install.
     */
    private void confirmInstall() {
        if (verifyingUpdate || waitingInstallStop || UpdateDownload.running) return;
        if (active()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(T("Отключить VPN и установить?", "Disconnect VPN and install?"))
                    .setMessage(T("Подключение прервётся. После обновления можно подключиться снова.",
                            "Your connection will stop. You can reconnect after the update."))
                    .setNegativeButton(T("Отмена", "Cancel"), null)
                    .setPositiveButton(T("Продолжить", "Continue"), (dialog, which) -> {
                        waitingInstallStop = true;
                        installStopDeadline = SystemClock.elapsedRealtime() + 20_000;
                        pendingSwitch = "";
                        TunnelService.stop(this);
                        render();
                    })
                    .show();
            return;
        }
        requestInstall();
    }

    /**
     * Before O, installing from an app needs no special permission.
     */
    private boolean canInstallPackages() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Installs the downloaded APK. Without install permission the user is sent to grant it;
     * otherwise the file is verified on a worker and the installer opened. A verification failure
     * forgets the download. If the activity is paused or a tunnel active once verification ends,
     * the user is asked to tap Install again.
     */
    private void requestInstall() {
        if (active() || verifyingUpdate || UpdateDownload.running) return;
        Updates.Offer update = Updates.downloaded(this);
        if (update == null) {
            updateMessage = errorText("update.missing");
            render();
            return;
        }
        if (!canInstallPackages()) {
            updateMessage = T(
                    "Разрешите установку из BelsaBex Connect в открывшихся настройках Android, затем вернитесь сюда.",
                    "Allow installs from BelsaBex Connect in Android settings, then return here.");
            render();
            try {
                awaitingInstallPermission = true;
                installPermission.launch(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (RuntimeException ignored) {
                awaitingInstallPermission = false;
                updateMessage = T(
                        "Не удалось открыть разрешение на установку. Можно скачать APK через GitHub ниже.",
                        "Could not open install permission settings. " +
                                "You can download the APK via GitHub below.");
                render();
            }
            return;
        }
        verifyingUpdate = true;
        updateMessage = "";
        render();
        Context context = getApplicationContext();
        io.execute(() -> {
            try {
                File file = Updates.verifiedDownload(context, update);
                main.post(() -> {
                    if (isDestroyed()) return;
                    verifyingUpdate = false;
                    if (!resumed || active()) {
                        updateMessage = T("Файл готов. Нажмите «Установить», чтобы продолжить.",
                                "The file is ready. Tap Install to continue.");
                        render();
                        return;
                    }
                    try {
                        startActivity(Updates.installIntent(this, file));
                        updateMessage = T(
                                "Если установка была отменена, её можно запустить снова этой кнопкой.",
                                "If installation was cancelled, you can start it again with this button.");
                    } catch (RuntimeException ignored) {
                        updateMessage = T(
                                "Android не открыл установщик. Попробуйте ещё раз или скачайте APK через GitHub ниже.",
                                "Android could not open the installer. Retry or download the APK via GitHub below.");
                    }
                    render();
                });
            } catch (Exception error) {
                String text = AppState.safeError(error);
                AppState.log(text);
                Updates.forgetDownload(context);
                main.post(() -> {
                    if (isDestroyed()) return;
                    verifyingUpdate = false;
                    updateMessage = errorText(text);
                    render();
                });
            }
        });
    }

    /**
     * Opens a link in another app, showing a message when none can handle it.
     */
    private void open(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            message(T("Не найдено приложение для открытия ссылки", "No app available to open this link"));
        }
    }

    /**
     * Reads release notes for the installed version from an asset properties file; a missing or
     * unreadable file yields empty text.
     */
    private String installedReleaseNotes() {
        try (InputStream source = getAssets().open("release-notes.properties");
             Reader reader = new InputStreamReader(source, StandardCharsets.UTF_8)) {
            Properties notes = new Properties();
            notes.load(reader);
            return InstalledReleaseNotes.select(notes, "1.0.43", 93, ru());
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Shows feedback on the current page without rebuilding it; empty text hides the line, and
     * render keeps it while the page stays the same.
     */
    private void message(String text) {
        if (isDestroyed()) return;
        actionFeedbackText = text;
        actionFeedbackPage = page;
        if (actionFeedback != null) {
            actionFeedback.setText(text);
            actionFeedback.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    // Maps an error key to a user-facing message; T picks the Russian or English text.
    private String errorText(String raw) {
        // Exact codes are tested before their prefixes, such as vpn.wdtt-expired before vpn.wdtt
        // and the specific native codes before the general native prefix; the final fallback adds
        // a note when locations already exist.
        if ("vpn.rtc-expired".equals(raw) || "vpn.rtc.expired".equals(raw)) {
            return T("Срок тестового RTC-сервера истёк. Запросите новую тестовую сборку. Подписка и настройки сохранены.",
                    "The test RTC server has expired. Request a new test build. Your subscription and settings are preserved.");
        }
        if ("vpn.wdtt-expired".equals(raw)) {
            return T("Срок закрытого теста истёк. Запросите новую тестовую сборку. Подписка и настройки сохранены.",
                    "The closed trial has expired. Request a new test build. Your subscription and settings are preserved.");
        }
        if (raw.startsWith("vpn.wdtt")) {
            return T("Не удалось подключить обход ограничений. Повторите попытку в той же сети и отправьте журнал из диагностики. Подписка и настройки сохранены.",
                    "Could not connect using restriction bypass. Retry on the same network and send the diagnostics log. Your subscription and settings are preserved.");
        }
        if (raw.startsWith("vpn.rtc")) {
            return T("Не удалось подключиться к тестовому RTC-серверу. Проверьте интернет и повторите попытку. Если ошибка сохраняется, отправьте журнал из диагностики. Прямое подключение вместо RTC не выполняется.",
                    "Could not connect to the test RTC server. Check your connection and retry. If it persists, send the diagnostics log. The app does not fall back to a direct connection.");
        }
        if ("native.bypass-maintenance".equals(raw)) {
            return T("Обход белых списков временно недоступен. Выключите обход для обычного VPN. Если сеть пропускает только белые списки, дождитесь восстановления. Подписка и настройки сохранены.",
                    "Allowlist bypass is temporarily unavailable. Turn bypass off for regular VPN. If your network allows only allowlisted sites, wait for service restoration. Your subscription and settings are preserved.");
        }
        if ("native.update-required".equals(raw)) {
            return T("Эта версия BelsaBex больше не поддерживается. Обновите приложение в настройках. Подписка и ваши настройки сохранены.",
                    "This BelsaBex version is no longer supported. Update the app in Settings. Your subscription and settings are preserved.");
        }
        if ("native.unavailable".equals(raw)) {
            return T("Не удалось связаться с сервисом подключения — напрямую или через обход. Это возможно и при выборе страны вручную. Повторите подключение; если ошибка сохраняется, отправьте диагностику в поддержку.",
                    "Could not reach the connection service, directly or through the bypass route. This can also happen with a manually selected country. Retry the connection; if it persists, send Diagnostics to support.");
        }
        if ("native.unauthorized".equals(raw)) {
            return T("Подписка или устройство не прошли проверку доступа. Проверьте подписку; если она активна, обратитесь в поддержку.",
                    "The subscription or device was not authorized. Check your subscription; if it is active, contact support.");
        }
        if ("native.rate-limited".equals(raw)) {
            return T("Слишком много проверок подключения. Подождите минуту и попробуйте снова.",
                    "Too many connection checks. Wait a minute and try again.");
        }
        if ("native.no-route".equals(raw)) {
            return T("Рабочий маршрут не найден. Проверьте интернет или попробуйте другую страну.",
                    "No working route was found. Check your internet connection or try another country.");
        }
        if ("native.cancelled".equals(raw) || "vpn.network-changed".equals(raw)) {
            return T("Сеть изменилась во время подключения. Подключитесь снова.",
                    "The network changed during connection. Connect again.");
        }
        if ("site.sniffing".equals(raw)) {
            return T(
                "В подписке есть ограничения распознавания доменов, несовместимые с вашими исключениями сайтов. VPN не запущен. Проверьте правила сайтов или обратитесь в поддержку.",
                "Your subscription’s domain detection restrictions conflict with your website exceptions. VPN was not started. Review website rules or contact support."
            );
        }
        if (raw.startsWith("site.")) {
            return T("Не удалось применить сохранённые правила сайтов. VPN не запущен, чтобы не изменить маршрутизацию без вашего согласия. Откройте диагностику в разделе помощи.",
                    "Could not apply saved website rules. VPN was not started to avoid changing your routing without consent. Open Diagnostics under Help.");
        }
        if ("vpn.health-unconfirmed".equals(raw)) {
            return T("Несколько проверок HTTPS через VPN не прошли. Возможно, недоступна сеть или сами проверочные адреса. Туннель не отключён автоматически. Если сайты тоже не открываются, переподключитесь или выберите другую локацию.",
                            "Several HTTPS checks through the VPN failed. The network or the check endpoints may be unavailable. The tunnel was not disconnected automatically. If websites also fail, reconnect or select another location.");
        }
        if ("vpn.network-blocked".equals(raw)) {
            return T("Android сообщил, что ограничил BelsaBex Connect доступ к текущей сети. Проверьте ограничения фоновой работы, батареи и передачи данных для приложения. Причина ограничения не передаётся системе VPN. После снятия ограничения проверка соединения возобновится автоматически; переустанавливать приложение или удалять подписку не нужно.",
                            "Android reported that BelsaBex Connect cannot access the current network. Check the app’s background, battery and data restrictions. Android does not report the reason to the VPN. Connection checks resume automatically when the restriction is lifted; no reinstall or subscription removal is needed.");
        }
        if ("vpn.cleanup-failed".equals(raw)) {
            return T("Системный компонент не завершил работу. Новое подключение заблокировано, чтобы не запустить второй туннель. Скопируйте диагностику. Затем принудительно остановите BelsaBex Connect в настройках Android и откройте приложение снова.",
                            "The VPN component did not stop. A new connection is blocked to avoid a second tunnel. Copy diagnostics, then force stop BelsaBex Connect in Android settings and reopen the app.");
        }
        if ("subscription.device-limit".equals(raw)) {
            return T("Нет свободного места для нового приложения. При переходе с другого VPN-клиента сначала удалите подписку в нём. Затем в боте откройте «Моя подписка → Устройства», удалите запись старого клиента и повторите добавление здесь. Сбрасывать все устройства не нужно.",
                            "No free device slot for this app. If moving from another VPN client, remove the subscription from that app first. Then open My subscription → Devices in the bot, remove the old client’s entry and retry here. You do not need to reset every device.");
        }
        if ("subscription.url".equals(raw)) {
            return T("Вставьте полную HTTPS-ссылку из бота BelsaBex.",
                    "Paste the full HTTPS link from the BelsaBex bot.");
        }
        if ("subscription.unavailable".equals(raw)) {
            return T("Подписка недоступна. Проверьте её состояние в боте.",
                    "Subscription unavailable. Check its status in the bot.");
        }
        if ("subscription.expired".equals(raw) || "native.account-expired".equals(raw)) {
            return T("Срок подписки истёк. Продлите её в боте и обновите подписку.",
                    "Your subscription expired. Renew it in the bot, then refresh.");
        }
        if ("subscription.limited".equals(raw) || "native.account-limited".equals(raw)) {
            return T("Лимит трафика исчерпан. Проверьте тариф и дату сброса в боте.",
                    "Traffic limit reached. Check your plan and reset date in the bot.");
        }
        if ("subscription.disabled".equals(raw) || "native.account-disabled".equals(raw)) {
            return T("Подписка отключена. Обратитесь в поддержку.",
                    "Your subscription is disabled. Contact support.");
        }
        if ("subscription.access-denied".equals(raw) || "native.revoked".equals(raw)) {
            return T(
                    "Доступ отозван. Проверьте подписку и устройства в боте, затем добавьте действующую ссылку.",
                    "Access was revoked. Check your subscription and devices in the bot, then import a valid link.");
        }
        if (raw.startsWith("native.")) {
            return T("Маршруты устарели или не прошли проверку. Повторите подключение; если ошибка сохраняется, откройте диагностику.",
                    "Route data expired or failed validation. Connect again; if it persists, open Diagnostics.");
        }
        if ("subscription.http-404".equals(raw) || "subscription.http-410".equals(raw)) {
            return T("Сервер не нашёл подписку по этой ссылке. Скопируйте актуальную ссылку в боте. Если ошибка повторится, отправьте журнал в поддержку.",
                    "The server could not find a subscription at this link. Copy the current link from the bot. If this happens again, send the error log to support.");
        }
        if ("subscription.http-429".equals(raw)) {
            return T("Сервер просит подождать перед следующей попыткой. Повторите добавление позже.",
                    "The server asked you to wait before trying again. Retry later.");
        }
        if (raw.matches("subscription.http-5[0-9]{2}")) {
            return T("Сервис подписок временно не отвечает корректно. Повторите попытку позже; удалять подписку не нужно.",
                    "The subscription service is temporarily returning an error. Retry later; you do not need to remove your subscription.");
        }
        if ("subscription.format".equals(raw)) {
            return T("В ответе сервера нет подходящих локаций. Проверьте ссылку в боте; если она верная, отправьте журнал в поддержку.",
                    "The server response contains no usable locations. Check the link in the bot; if it is correct, send the error log to support.");
        }
        if ("subscription.network".equals(raw)) {
            return T("Сеть прервала загрузку подписки. Попробуйте Wi-Fi или мобильный интернет и повторите попытку.",
                    "The network interrupted the subscription download. Try Wi-Fi or mobile data, then retry.");
        }
        if ("subscription.dns".equals(raw)) {
            return T("Не удалось найти сервер подписок в этой сети. Попробуйте Wi-Fi или мобильный интернет и повторите добавление.",
                    "Could not resolve the subscription server on this network. Try Wi-Fi or mobile data, then retry.");
        }
        if ("subscription.timeout".equals(raw)) {
            return T("Сервер подписок не ответил вовремя. Проверьте интернет и повторите попытку.",
                    "The subscription server did not respond in time. Check your internet connection and retry.");
        }
        if ("subscription.tls".equals(raw)) {
            return T("Не удалось установить защищённое соединение с сервером. Проверьте дату и время устройства. Если ошибка повторится, отправьте журнал в поддержку.",
                    "Could not establish a secure connection to the server. Check the device date and time. If this happens again, send the error log to support.");
        }
        if ("storage.decrypt".equals(raw)) {
            return T("Не удалось расшифровать сохранённые данные. Это локальная ошибка, не ошибка интернета. Можно восстановить хранилище ниже; сначала прочитайте предупреждение.",
                    "Saved data could not be decrypted. This is a local error, not an internet failure. You can recover storage below; read the warning first.");
        }
        if ("storage.recovery-pending".equals(raw) || "storage.recovery".equals(raw)) {
            return T("Восстановление хранилища не завершено. Зашифрованные данные сохранены, подключение заблокировано. Повторите восстановление или отправьте диагностику в поддержку.",
                    "Storage recovery is incomplete. Encrypted data is preserved and connection is blocked. Retry recovery or send diagnostics to support.");
        }
        if (raw.startsWith("storage.")) {
            return T("Не удалось прочитать или сохранить подписку. Ваши данные не заменены. Откройте диагностику.",
                    "Could not read or save the subscription. Existing data was not replaced. Open diagnostics.");
        }
        if (raw.startsWith("configuration.")) {
            return T("Конфигурация не поддерживается. Обновите подписку; если ошибка повторится, обратитесь в поддержку.",
                    "Unsupported configuration. Refresh your subscription; contact support if the problem continues.");
        }
        if ("vpn.offline".equals(raw)) {
            return T("Нет доступной сети. Проверьте Wi-Fi или мобильный интернет.",
                    "No network available. Check Wi-Fi or mobile data.");
        }
        if ("vpn.https-timeout".equals(raw) || "vpn.timeout".equals(raw)) {
            return T("Сервер не ответил вовремя. Проверьте интернет или выберите другую локацию.",
                    "The server did not respond in time. Check your internet connection or try another location.");
        }
        if ("update.missing".equals(raw)) {
            return T("Android удалил временный APK. Скачайте обновление заново.",
                    "Android removed the temporary APK. Download the update again.");
        }
        if ("update.storage".equals(raw)) {
            return T("Не удалось сохранить APK. Проверьте свободное место и повторите загрузку.",
                    "Could not save the APK. Check free storage and download again.");
        }
        if ("update.network".equals(raw) || "update.timeout".equals(raw)) {
            return T("Загрузка прервалась. Повторите её или откройте релиз на GitHub.",
                    "The download was interrupted. Retry or open the release on GitHub.");
        }
        if (raw.startsWith("update.")) {
            return T("APK не прошёл проверку безопасности. Ничего не установлено. Откройте релиз на GitHub.",
                    "The APK failed security checks. Nothing was installed. Open the release on GitHub.");
        }
        if ("vpn.permission-policy".equals(raw)) {
            return T("Администратор устройства или рабочего профиля запретил настройку VPN. Обратитесь к нему, чтобы разрешить BelsaBex. Приложение не может изменить эту политику.",
                            "Your device or work-profile administrator has restricted VPN configuration. Ask them to allow BelsaBex. The app cannot change this policy.");
        }
        if (raw.startsWith("vpn.permission")) {
            return T("Android не предоставил разрешение на VPN. Повторите системный запрос. Если окно не появляется, проверьте постоянный VPN другого приложения в настройках Android.",
                            "Android did not grant VPN permission. Retry the system request. If no dialog appears, check another app’s Always-on VPN in Android settings.");
        }
        if (raw.startsWith("vpn.")) {
            return T("Подключиться не удалось. Попробуйте другую локацию или откройте диагностику. Другой VPN может мешать подключению.",
                    "Could not connect. Try another location or open diagnostics. Another VPN may interfere.");
        }
        return T("Не удалось загрузить подписку. Проверьте сеть и ссылку и попробуйте снова.",
                "Could not load the subscription. Check your network and link, then retry.")
                + (profiles.isEmpty() ? "" : T(" Прежние локации сохранены.", " Existing locations are preserved."));
    }

    /**
     * Scroll view for the logs page that reports touches, flings and scrolls to the reader state
     * and stops jumps while the reader moves. Smooth scrolling is turned off so programmatic
     * scrolls land at once.
     */
    private final class DiagnosticsScrollView extends ScrollView {
        DiagnosticsScrollView(Context context) {
            super(context);
            setSmoothScrollingEnabled(false);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // A touch down cancels any jump and marks the reader as touching.
            if (page.equals("logs") && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                cancelDiagnosticLatestTravel();
                diagnosticsReaderScrollPending = false;
                diagnosticsTouching = true;
                observeDiagnosticViewport();
            }
            boolean handled = super.dispatchTouchEvent(event);
            // The settle check is posted after release, so a fling started by this release is
            // recorded first.
            if (page.equals("logs") && (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
                diagnosticsTouching = false;
                post(MainActivity.this::finishDiagnosticUserScroll);
            }
            return handled;
        }

        @Override
        protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
            super.onScrollChanged(left, top, oldLeft, oldTop);
            // While a restore waits, scrolling shifts the anchor's screen distance, so the restore
            // keeps the new position; scrolling down 50 px lowers the distance by 50.
            if (pendingPageRestore == this && diagnosticAnchor >= 0 && !diagnosticsProgrammaticScroll) {
                diagnosticAnchorScreenY -= top - oldTop;
                diagnosticFallbackY = top;
            }
            // Reader scrolls count as movement; programmatic scrolls and pending restores are
            // ignored.
            if (page.equals("logs") && top != oldTop) {
                if (!diagnosticsProgrammaticScroll && pendingPageRestore != this) {
                    if (diagnosticsTouching || diagnosticsFlinging) diagnosticsReaderScrollPending = true;
                    observeDiagnosticViewport();
                }
            }
        }

        @Override
        public void fling(int velocityY) {
            // fling(0) is used by this code to stop inertia, and it clears the fling flag.
            if (velocityY == 0) {
                diagnosticsFlinging = false;
                super.fling(0);
                return;
            }
            diagnosticsFlinging = true;
            diagnosticsReaderScrollPending = true;
            super.fling(velocityY);
            // Polls each frame until the scroll position has stayed unchanged for two frames.
            postOnAnimation(new Runnable() {
                private int previous = getScrollY();
                private int stable;

                @Override
                public void run() {
                    // Polling stops once the page or the scroll has changed.
                    if (pageScroll != DiagnosticsScrollView.this || !page.equals("logs")) return;
                    int current = getScrollY();
                    stable = current == previous ? stable + 1 : 0;
                    previous = current;
                    if (stable < 2) postOnAnimation(this);
                    else {
                        diagnosticsFlinging = false;
                        finishDiagnosticUserScroll();
                    }
                }
            });
        }
    }

    /**
     * Reads the bypass maintenance status in the background, at most once a minute.
     */
    private void refreshBypassAvailability() {
        // Asked at most once a minute, over the physical network, on the I/O threads.
        long now = SystemClock.elapsedRealtime();
        if (now < nextBypassStatusCheck) return;
        nextBypassStatusCheck = now + 60_000L;
        Network physical = TunnelService.findPhysical(
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
        io.execute(() -> readBypassMaintenance(physical));
    }

    // Throws any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }
}
