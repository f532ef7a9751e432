package fun.belsabex.vpn;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.SecureStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MainActivity extends AppCompatActivity {
  private LinearLayout root;
  private MaterialToolbar toolbar;
  private TextView actionFeedback;
  private LinearLayout content;
  private ScrollView pageScroll;
  private ScrollView homeScroll;
  private int homeScrollY;
  private Chronometer sessionTimer;

  private TextInputEditText urlField;
  private MaterialButton qrButton;
  private MaterialButton qrCameraButton;
  private TextView qrInfo;
  private MaterialButton importSubmit;
  private TextView diagnostics;
  private FloatingActionButton diagnosticsLatest;
  private FrameLayout diagnosticsViewport;
  private LinearLayout appRows;
  private TextView exclusionStatus;
  private MaterialButton applyExclusions;
  private TextView downloadProgress;
  private LinearProgressIndicator downloadBar;
  private BypassEdgeFeedbackView bypassEdgeFeedback;
  private List<Profiles.Profile> profiles = Collections.emptyList();
  private SecureStore store;
  private String displayedPage = "";
  private final Map<String, Integer> pageOffsets = new HashMap<>();
  private Updates.Offer availableUpdate;
  private Insets navigationInsets = Insets.NONE;
  private final Paint navigationPaint = new Paint();
  private boolean threeButtonNavigation;
  private String actionFeedbackText = "";
  private String actionFeedbackPage = "";
  private boolean restoringHomeScroll;
  private DiagnosticLogState diagnosticState;
  private DiagnosticLogPolicy diagnosticsReading;
  private boolean diagnosticsProgrammaticScroll;
  private boolean diagnosticsTouching;
  private boolean diagnosticsFlinging;
  private boolean diagnosticsJumpPending;
  private boolean diagnosticsReaderScrollPending;
  private boolean diagnosticsLatestShown;
  private int diagnosticsLatestAnimationGeneration;
  private int diagnosticAnchor = -1;
  private int diagnosticAnchorScreenY;
  private int diagnosticFallbackY;
  private ScrollView pendingPageRestore;
  private ViewTreeObserver.OnPreDrawListener pageRestoreListener;

  private String page = "home";
  private String draft = "";
  private SiteRulesEditor.State siteRulesState = new SiteRulesEditor.State();
  private MenuItem diagnosticShareAction;

  private final OnBackPressedCallback back =
      new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
          goBack();
        }
      };

  private void render() {
    // Rendering after the activity is finishing or destroyed would build views for a window that
    // is going away, so it is skipped.
    if (isFinishing() || isDestroyed()) return;
    // Feedback text belongs to the page it was shown on and is cleared once the page changes, so
    // it never carries over to another screen.
    if (!actionFeedbackPage.equals(page)) {
      actionFeedbackText = "";
      actionFeedbackPage = page;
    }
    cancelDiagnosticLatestTravel();
    if (!importSurface()) cancelQr();
    // While the built home screen is still attached, it is refreshed in place instead of being
    // rebuilt, which keeps its views and scroll position.
    if (page.equals("home") && !profiles.isEmpty() && homeScroll != null && homeScroll.isAttachedToWindow()) {
      refreshHome();
      return;
    }
    if (sessionTimer != null) {
      sessionTimer.stop();
      sessionTimer = null;
    }
    // This must run before cancelPageRestore: rememberPageOffset skips a scroll view whose restore
    // is still pending, and cancelling first would clear that marker and record the
    // not-yet-restored offset.
    rememberPageOffset();
    cancelPageRestore();
    boolean sameDestination = page.equals(displayedPage);
    displayedPage = page;
    if (!sameDestination && page.equals("logs")) {
      NetworkPathDiagnostics.refreshAutomatically("diagnostics-open");
    }
    if (homeScroll != null) {
      // While a home scroll restore is in progress, getScrollY is not the reader's position, so
      // the saved value is kept.
      if (!restoringHomeScroll) homeScrollY = homeScroll.getScrollY();
      homeScroll = null;
    }
    if (diagnosticsLatest != null) diagnosticsLatest.animate().cancel();
    // The counter changes on every rebuild, together with cancelling the running animation, so one
    // built screen can be told from the next.
    diagnosticsLatestAnimationGeneration++;
    // The typed import URL is copied to draft before the field reference is dropped, so rebuilding
    // keeps the text.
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
    ensureWindow();
    root.removeAllViews();
    diagnosticShareAction = null;

    toolbar = new MaterialToolbar(this);
    toolbar.setTitleTextAppearance(this, R.style.BelsaBex_ToolbarTitle);
    toolbar.setTitleTextColor(color(R.color.on_surface));
    toolbar.setTitle(pageTitle());
    root.addView(toolbar, new LinearLayout.LayoutParams(-1, dp(64)));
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
    if (page.equals("home") && profiles.isEmpty()) root.removeView(toolbar);

    actionFeedback = secondary(actionFeedbackText);
    actionFeedback.setTag("action.feedback");
    actionFeedback.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
    actionFeedback.setPadding(dp(20), dp(4), dp(20), dp(8));
    actionFeedback.setVisibility(actionFeedbackText.isEmpty() ? View.GONE : View.VISIBLE);
    root.addView(actionFeedback);
    back.setEnabled(!page.equals("home"));

    if (page.equals("home") && !profiles.isEmpty()) {
      pageScroll = null;
      homePage();
      return;
    }

    // The scroll view is reused when the same page is rendered again, and replaced on any change
    // of destination.
    if (!sameDestination || pageScroll == null) {
      pageScroll = page.equals("logs") ? new DiagnosticsScrollView(this) : new ScrollView(this);
      quietScroll(pageScroll);
      pageScroll.setFillViewport(true);
      pageScroll.setTag("screen.scroll");
    }
    ScrollView scroll = pageScroll;
    // A view can have only one parent, so the reused scroll view is detached before it is added
    // again.
    if (scroll.getParent() instanceof ViewGroup) {
      ((ViewGroup) scroll.getParent()).removeView(scroll);
    }
    scroll.removeAllViews();
    if (page.equals("logs")) {
      diagnosticsViewport = new FrameLayout(this);
      // Zero height with weight 1 makes the page fill whatever height the toolbar and feedback
      // line leave.
      root.addView(diagnosticsViewport, new LinearLayout.LayoutParams(-1, 0, 1));
      diagnosticsViewport.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    } else {
      root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }
    content = column();
    content.setPadding(dp(20), dp(16), dp(20), dp(24));
    content.setClipToPadding(false);
    scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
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
    // Restore order for the logs page: follow the latest line if following, else the saved text
    // anchor, else the saved pixel offset.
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
    // Posted so the viewport is checked after the new layout has been attached.
    if (page.equals("logs")) scroll.post(this::observeDiagnosticViewport);
  }

  private void sitesPage() {
    toolbar.setTitle(T("Сайты", "Sites"));
    SiteRulesEditor editor =
        new SiteRulesEditor(this, siteRulesState, ru(), store);
    content.addView(editor, new LinearLayout.LayoutParams(-1, -2));
    toolbar
        .getMenu()
        .add(T("Сохранить", "Save"))
        .setActionView(editor.saveControl())
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  private void rememberPageOffset() {
    // A pending restore or a detached view would report a scroll position the reader never saw, so
    // nothing is recorded then.
    if (pageScroll == null || pageScroll == pendingPageRestore || !pageScroll.isAttachedToWindow()) {
      return;
    }
    pageOffsets.put(displayedPage, pageScroll.getScrollY());
    // Anchor the first visible log line plus its screen inset.
    if (displayedPage.equals("logs") && diagnostics != null && diagnostics.getLayout() != null) {
      Layout layout = diagnostics.getLayout();
      // Example: scrollY 300 with the log's top at 120 gives localY 180; above the log's top the
      // value is clamped to 0.
      int localY = Math.max(0, pageScroll.getScrollY() - diagnostics.getTop());
      int line = layout.getLineForVertical(localY);
      // readingAnchor is a character offset, the first character of that line, and anchorScreenY
      // is that line's top relative to the viewport, e.g. 120 + 160 - 300 = -20.
      diagnosticState.readingAnchor = layout.getLineStart(line);
      diagnosticState.anchorScreenY =
          diagnostics.getTop() + layout.getLineTop(line) - pageScroll.getScrollY();
    }
  }

  private void cancelPageRestore() {
    if (pendingPageRestore != null && pageRestoreListener != null
        && pendingPageRestore.getViewTreeObserver().isAlive()) {
      pendingPageRestore.getViewTreeObserver().removeOnPreDrawListener(pageRestoreListener);
    }
    pendingPageRestore = null;
    pageRestoreListener = null;
    diagnosticAnchor = -1;
  }

  private void restorePageOffset(ScrollView scroll, int offset) {
    cancelPageRestore();
    pendingPageRestore = scroll;
    pageRestoreListener =
        new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            // Each listener removes itself first, so it acts on one frame only.
            scroll.getViewTreeObserver().removeOnPreDrawListener(this);
            // A newer render or restore has replaced this one, so the frame is drawn untouched.
            if (scroll != pageScroll || scroll != pendingPageRestore) return true;
            int currentOffset = scroll.getScrollY();
            scroll.scrollTo(0, offset);
            pendingPageRestore = null;
            pageRestoreListener = null;
            // Returning false drops the frame that would still show the old position; when the
            // offset did not move, drawing goes ahead.
            return currentOffset == scroll.getScrollY();
          }
        };
    scroll.getViewTreeObserver().addOnPreDrawListener(pageRestoreListener);
  }

  private void restoreDiagnosticAnchor(
      ScrollView scroll,
      TextView log,
      int line,
      int visualTop,
      int fallbackOffset) {
    cancelPageRestore();
    pendingPageRestore = scroll;
    diagnosticAnchor = line;
    diagnosticAnchorScreenY = visualTop;
    diagnosticFallbackY = fallbackOffset;
    pageRestoreListener =
        new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            // The restore applies only while this scroll view, this restore and this log view are
            // all still current.
            scroll.getViewTreeObserver().removeOnPreDrawListener(this);
            if (scroll != pageScroll || scroll != pendingPageRestore || log != diagnostics) {
              return true;
            }
            int y = diagnosticFallbackY;
            Layout layout = log.getLayout();
            if (layout != null) {
              // The saved character offset is clamped into the log's current text, which may now
              // be shorter.
              int boundedLine = Math.min(Math.max(0, diagnosticAnchor), log.length());
              // Puts the anchored line back at the same distance from the viewport top it had when
              // saved.
              y =
                  log.getTop()
                      + layout.getLineTop(layout.getLineForOffset(boundedLine))
                      - diagnosticAnchorScreenY;
            }
            // Flag the restore as a programmatic scroll rather than reader movement.
            int before = scroll.getScrollY();
            diagnosticsProgrammaticScroll = true;
            // The finally block clears the flag even if scrollTo throws, so later reader scrolling
            // is never taken for a programmatic one.
            try {
              scroll.scrollTo(0, y);
            } finally {
              diagnosticsProgrammaticScroll = false;
            }
            pendingPageRestore = null;
            pageRestoreListener = null;
            diagnosticAnchor = -1;
            scroll.post(() -> observeDiagnosticViewport());
            return before == scroll.getScrollY();
          }
        };
    scroll.getViewTreeObserver().addOnPreDrawListener(pageRestoreListener);
  }

  private void ensureWindow() {
    // The window tree is built once; later renders only replace root's children.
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
          // Below API 26 button navigation is assumed; otherwise a nonzero tappable-element inset
          // on any side is taken to mean button navigation.
          threeButtonNavigation =
              Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                  || tappable.bottom > 0
                  || tappable.left > 0
                  || tappable.right > 0;
          applySystemBars();
          view.invalidate();
          Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
          // The bottom padding uses the larger of the system bar and keyboard insets, so content
          // stays above an open keyboard.
          view.setPadding(
              system.left, system.top, system.right, Math.max(system.bottom, keyboard.bottom));
          // Insets are returned unconsumed, so child views still receive them.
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
              // super.drawChild is called directly because the overridden drawChild refuses this
              // child.
              super.drawChild(canvas, bypassEdgeFeedback, getDrawingTime());
            }
          }
        };
    contentFrame.setBackgroundColor(color(R.color.surface));
    contentFrame.addView(root, new FrameLayout.LayoutParams(-1, -1));
    bypassEdgeFeedback = new BypassEdgeFeedbackView(this);
    contentFrame.addView(bypassEdgeFeedback, new FrameLayout.LayoutParams(-1, -1));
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
          // On screens 600dp wide or more, root is capped at 600dp and centred; for example, an
          // 840dp screen leaves 120dp on each side.
          if (getResources().getConfiguration().screenWidthDp >= 600) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) root.getLayoutParams();
            params.width = dp(600);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            root.setLayoutParams(params);
          }
        });
  }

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
      // Home and any unlisted page use the app name as the title.
      default -> "BelsaBex";
    };
  }

  private LinearLayout column() {
    LinearLayout linearLayout = new LinearLayout(this);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    return linearLayout;
  }

  private TextView text(String value, int size, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color(R.color.on_surface));
    if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
    view.setLineSpacing(dp(2), 1.0f);
    return view;
  }

  private TextView secondary(String value) {
    TextView view = text(value, 14, false);
    view.setTextColor(color(R.color.secondary_text));
    return view;
  }

  private void gap(int height) {
    Space view = new Space(this);
    // gap adds to content, so content must already be built for the current page.
    content.addView(view, new LinearLayout.LayoutParams(1, dp(height)));
  }
}
