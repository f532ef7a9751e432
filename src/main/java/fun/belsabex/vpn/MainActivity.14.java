package fun.belsabex.vpn;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.LruCache;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fun.belsabex.vpn.core.AppSelection;
import fun.belsabex.vpn.core.ConnectionLifecycle;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends AppCompatActivity {

    private final RoutingInventoryLoad inventoryLoad = new RoutingInventoryLoad();

    private LinearLayout appRows;

    private MaterialButton applyExclusions;

    private boolean appsLoadFailed;

    private LinearLayout content;

    private DiagnosticLogPolicy diagnosticsReading;

    private TextView exclusionStatus;

    private List<AppSelection.Entry> installedApps;

    /**
     * Background work for the app inventory query; two threads.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);

    private final Handler main = new Handler(Looper.getMainLooper());

    private final DiagnosticLogPolicy.Travel diagnosticsTravel = new DiagnosticLogPolicy.Travel();

    private String page = "home";

    private String pendingSwitch = "";

    /**
     * Without a sizeOf override, LruCache counts entries, so at most 64 icons are held.
     */
    private final LruCache<String, Bitmap> appIcons = new LruCache<>(64);

    private String appQuery = "";

    private TextView diagnostics;

    private ScrollView pageScroll;

    private ScrollView pendingPageRestore;

    /**
     * Set while the document is being edited, so refreshDiagnostics does not re-enter itself.
     */
    private boolean diagnosticsUpdatingDocument;

    /**
     * -1 means no saved restore anchor.
     */
    private int diagnosticAnchor = -1;

    private boolean diagnosticsTouching;

    private boolean diagnosticsFlinging;

    private boolean diagnosticsJumpPending;

    private int diagnosticFallbackY;

    private int diagnosticAnchorScreenY;

    /**
     * Refreshes the log page in place. It runs only on the "logs" page and never while its own
     * edit below is in progress. Edits go through the Editable so that scroll position and
     * selection can be carried over.
     */
    private void refreshDiagnostics() {
        if (diagnostics == null || !page.equals("logs") || diagnosticsUpdatingDocument) return;
        boolean selectionActive = diagnosticSelectionActive();
        // Reading state is sampled only when the page is laid out, no jump is pending, and no
        // restore is pending for this scroll view. Otherwise the scroll position is still in flux
        // and would be misread as user intent.
        if (!diagnosticsJumpPending && pageScroll != null
                && pageScroll.getHeight() > 0 && diagnostics.getLayout() != null
                && pendingPageRestore != pageScroll) {
            diagnosticsReading.observe(!pageScroll.canScrollVertically(1), selectionActive,
                    diagnosticsTouching || diagnosticsFlinging);
        }
        String next = DiagnosticLogState.bounded(displayedJournal());
        String previous = diagnostics.getText().toString();
        if (!previous.equals(next)) {
            // Decided before the text changes, because the edits alter the scroll range that
            // canScrollVertically depends on.
            boolean followLatest = !diagnosticsTravel.active()
                    && diagnosticsReading.canFollow(selectionActive);
            DiagnosticDocumentDelta delta = new DiagnosticDocumentDelta(previous, next);
            int previousY = pageScroll == null ? 0 : pageScroll.getScrollY();
            int anchor = diagnosticState.readingAnchor;
            int screenDelta = diagnosticState.anchorScreenY;
            Layout layout = diagnostics.getLayout();
            // While a page restore is pending, the current scrollY has not settled yet. The saved
            // anchor, its screen offset and the fallback Y are used instead.
            if (pendingPageRestore == pageScroll && diagnosticAnchor >= 0) {
                anchor = diagnosticAnchor;
                screenDelta = diagnosticAnchorScreenY;
                previousY = diagnosticFallbackY;
            } else if (layout != null) {
                // Anchors to the first visible line and records its screen offset. For example,
                // with top 200, scrollY 500 and that line's top at 280, the offset is 200 + 280 -
                // 500 = -20, so the line starts 20px above the viewport.
                int instantLine = layout.getLineForVertical(
                        Math.max(0, previousY - diagnostics.getTop()));
                anchor = layout.getLineStart(instantLine);
                screenDelta = diagnostics.getTop()
                        + layout.getLineTop(instantLine) - previousY;
            }
            // The stored anchor can be negative (-1 means none), so it is clamped to 0 before
            // going through the delta.
            anchor = delta.anchor(Math.max(0, anchor), previous, next);

            int savedStart = diagnostics.getSelectionStart();
            int savedEnd = diagnostics.getSelectionEnd();
            // Start and end are -1 without a selection. A selection dragged backwards has start >
            // end, so it is normalised to min/max first.
            int[] selection = savedStart >= 0 && savedEnd >= 0
                    ? delta.selection(Math.min(savedStart, savedEnd),
                    Math.max(savedStart, savedEnd), previous, next) : null;

            // Cleared in finally so that a failing edit does not block every later refresh.
            diagnosticsUpdatingDocument = true;
            try {
                // Converted once. Later refreshes edit this buffer in place, because setText would
                // reset the selection and scroll.
                if (!(diagnostics.getText() instanceof Editable)) {
                    diagnostics.setText(styledDiagnosticText(previous), TextView.BufferType.EDITABLE);
                }
                Editable text = (Editable) diagnostics.getText();
                // Replace from the last edit backwards so the offsets of earlier edits stay valid.
                for (int edit = delta.edits.size() - 1; edit >= 0; edit--)
                    text.replace(delta.edits.get(edit).start, delta.edits.get(edit).end,
                            styledDiagnosticText(delta.edits.get(edit).replacement));

                // Edit offsets refer to the previous text. The running shift converts them to
                // positions in next. For example, after an edit that turns 5 chars into 8 (shift
                // +3), an edit at 40 lands at 43.
                int changeShift = 0;
                for (DiagnosticDocumentDelta.Edit edit : delta.edits) {
                    int insertionStart = Math.min(next.length(), Math.max(0, edit.start + changeShift));
                    // When insertionStart is 0, lastIndexOf gets -1 and returns -1, so lineStart
                    // becomes 0.
                    int lineStart = next.lastIndexOf('\n', insertionStart - 1) + 1;
                    int lookup = Math.min(next.length(), insertionStart + edit.replacement.length());
                    int newline = next.indexOf('\n', lookup);
                    // The end includes the trailing newline, or reaches the end of the text on the
                    // last line.
                    int lineEnd = newline < 0 ? next.length() : newline + 1;
                    // Recolor the timestamps on every line touched by this edit.
                    ForegroundColorSpan[] existing = text.getSpans(
                            lineStart, lineEnd, ForegroundColorSpan.class);
                    // Old tints on these lines are dropped first, so colours neither stack nor
                    // stay on text that moved.
                    for (ForegroundColorSpan oldTint : existing) text.removeSpan(oldTint);
                    for (int[] timestamp : DiagnosticTimestampRanges.in(
                            next.substring(lineStart, lineEnd))) {
                        // The ranges are relative to the line substring, so lineStart is added
                        // back.
                        text.setSpan(new ForegroundColorSpan(color(R.color.primary)),
                                timestamp[0] + lineStart, timestamp[1] + lineStart,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    changeShift += edit.replacement.length() - (edit.end - edit.start);
                }

                // The selection is reapplied only when the edits moved it.
                if (selection != null && (diagnostics.getSelectionStart() != selection[0]
                        || diagnostics.getSelectionEnd() != selection[1]))
                    Selection.setSelection(text, selection[0], selection[1]);
                diagnosticState.updateSnapshot(next);
                diagnosticState.readingAnchor = anchor;
                diagnosticState.anchorScreenY = screenDelta;
            } finally {
                diagnosticsUpdatingDocument = false;
            }

            // Following the latest line cancels any pending restore, which would otherwise pull
            // the view back to the old anchor.
            if (followLatest) {
                cancelPageRestore();
                scrollDiagnosticsToLatest();
            } else if (pageScroll != null) {
                restoreDiagnosticAnchor(pageScroll, diagnostics, anchor, screenDelta, previousY);
            }
        }
        // The snapshot is kept equal to next even when the visible text did not change.
        if (!diagnosticState.snapshot().equals(next)) {
            diagnosticState.updateSnapshot(next);
        }
        setDiagnosticLatestVisible(pageScroll != null && pageScroll.getHeight() > 0
                && diagnostics.getLayout() != null && !diagnosticsJumpPending
                && diagnosticsReading.showsLatest());
    }

    private void appsPage() {
        String[] modeValues = {"all", "bypass", "only_selected"};
        String[] modeLabels = {
                T("Без правил приложений", "No application rules"),
                T("Выбранные приложения напрямую", "Selected apps direct"),
                T("Только выбранные через VPN", "Only selected apps through VPN")
        };
        // A stored mode outside modeValues gives -1. The button then falls back to the first
        // label, and the dialog opens with nothing checked.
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
                            // Acts only on a CONNECTED session with a profile. Otherwise
                            // confirming does nothing.
                            String active = AppState.connection.profileId();
                            if (active != null && AppState.connection.phase()
                                    == ConnectionLifecycle.Phase.CONNECTED) {
                                pendingSwitch = active;
                                TunnelService.stop(this);
                                exclusionState();
                            }
                        })
                        .show());
        content.addView(applyExclusions);
        exclusionState();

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
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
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
        // Only the rows are redrawn, so the search field and this checkbox keep their state and
        // focus.
        showSystemBox.setOnCheckedChangeListener((button, on) -> {
            getSharedPreferences("settings", MODE_PRIVATE).edit()
                    .putBoolean("appsShowSystem", on).apply();
            renderAppRows();
        });
        content.addView(showSystemBox);

        gap(12);
        appRows = column();
        content.addView(appRows);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                appQuery = s.toString();
                renderAppRows();
                LinearLayout rows = appRows;
                // A full render replaces appRows. The identity check skips callbacks queued for a
                // list that is no longer shown.
                rows.post(() -> {
                    if (field.hasFocus() && page.equals("apps") && rows == appRows
                            && rows.isAttachedToWindow())
                        rows.requestRectangleOnScreen(new Rect(0, 0, rows.getWidth(),
                                Math.min(rows.getHeight(), dp(96))), false);
                });
            }

            @Override public void afterTextChanged(Editable value) {}
        });
        // Rows are drawn from any list already loaded, then a fresh load is requested.
        renderAppRows();
        loadRoutingApps();
    }

    private void loadRoutingApps() {
        // request() decides whether a query starts now. A false result starts nothing here.
        if (inventoryLoad.request()) queryRoutingApps();
    }

    private void queryRoutingApps() {
        // The failure flag is cleared and the rows redrawn before the background query starts.
        appsLoadFailed = false;
        renderAppRows();
        // Read on the main thread before the task is submitted, so the query uses the exclusions
        // current at submit time.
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
                // The activity may be destroyed before this posted result runs.
                if (isDestroyed()) return;
                boolean rerun = inventoryLoad.complete(page.equals("apps"));
                appsLoadFailed = finalLoaded == null;
                if (finalLoaded != null) {
                    installedApps = finalLoaded;
                    // Cached icons belong to the previous list and are dropped with it.
                    appIcons.evictAll();
                }
                // When complete() asks for a rerun, a new query replaces this result instead of
                // rendering it.
                if (rerun) queryRoutingApps();
                else if (page.equals("apps")) renderAppRows();
            });
        });
    }

    private Set<String> excluded() {
        // Copied because the set returned by SharedPreferences must not be modified.
        return new HashSet<>(getSharedPreferences("settings", MODE_PRIVATE)
                .getStringSet("excludedApps", Collections.emptySet()));
    }

    private boolean selectedFirst() {
        return getSharedPreferences("settings", MODE_PRIVATE).getBoolean("appsSelectedFirst", false);
    }

    private boolean showSystemApps() {
        return getSharedPreferences("settings", MODE_PRIVATE).getBoolean("appsShowSystem", false);
    }

    private String applicationMode() {
        // Without a saved choice the mode is "bypass", not the first option.
        return getSharedPreferences("settings", MODE_PRIVATE).getString("appRoutingMode", "bypass");
    }
    private DiagnosticLogState diagnosticState;

}
