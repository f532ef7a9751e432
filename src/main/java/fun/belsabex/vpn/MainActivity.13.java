package fun.belsabex.vpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends AppCompatActivity {

    private final class DiagnosticsTextView extends AppCompatTextView {

        DiagnosticsTextView(Context context) {
            super(context);
        }

        @Override
        protected void onSelectionChanged(int selectionStart, int selectionEnd) {
            super.onSelectionChanged(selectionStart, selectionEnd);
            // setText runs before `diagnostics` points at this view, and document updates set
            // their own flag, so neither counts as a user selection.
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
     * Exports run here, off the main thread; results return through `main`.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Integer> pageOffsets = new HashMap<>();
    private final DiagnosticLogPolicy.Travel diagnosticsTravel = new DiagnosticLogPolicy.Travel();
    private DiagnosticLogState diagnosticState;
    private int selectedJournal = -1;
    private String page = "home";
    private LinearLayout content;
    private ScrollView pageScroll;
    private ScrollView pendingPageRestore;
    private boolean preparingDiagnostics;
    private boolean diagnosticExportFailed;
    private TextView diagnostics;
    private FloatingActionButton diagnosticsLatest;
    private FrameLayout diagnosticsViewport;
    private DiagnosticLogPolicy diagnosticsReading;
    private boolean diagnosticsTouching;
    private boolean diagnosticsFlinging;
    private boolean diagnosticsReaderScrollPending;
    private boolean diagnosticsUpdatingDocument;
    private boolean diagnosticsLatestShown;
    private boolean diagnosticsProgrammaticScroll;
    private boolean diagnosticsJumpPending;
    private int diagnosticsLatestAnimationGeneration;
    private int diagnosticsTravelGeneration;
    private ValueAnimator diagnosticsTravelAnimator;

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
        // Runs after render so the restore applies to the rebuilt page.
        restorePageOffset(pageScroll, 0);
    }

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
            // Marks the scroll as self-caused so observeDiagnosticViewport ignores it; the finally
            // clears the flag even if scrolling throws.
            diagnosticsProgrammaticScroll = true;
            try {
                pageScroll.scrollTo(0, 0);
                // fling(0) halts any fling still running from before.
                pageScroll.fling(0);
            } finally {
                diagnosticsProgrammaticScroll = false;
            }
            // Posted so the reading state is read after the scroll has been laid out.
            pageScroll.post(this::observeDiagnosticViewport);
        }
    }

    private void shareDiagnostics() {
        // Ignores repeat taps while an export is still being prepared.
        if (preparingDiagnostics) return;
        // The text is read on the main thread, before the work moves to the pool.
        final String text = displayedJournal();
        preparingDiagnostics = true;
        diagnosticExportFailed = false;
        updateDiagnosticExportControls();
        io.execute(() -> {
            AppState.flushJournal();
            try {
                File directory = new File(getCacheDir(), "diagnostics");
                // A cache directory that cannot be created takes the failure path below.
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
                File[] old = directory.listFiles();
                if (old != null) for (File file : old) {
                    // 604_800_000 ms is 7 × 24 × 3600 × 1000. Only files with the export prefix
                    // and suffix are considered.
                    if (file.getName().startsWith("BelsaBex-Android-") && file.getName().endsWith(".txt")
                            && System.currentTimeMillis() - file.lastModified() > 604_800_000L) {
                        // Best-effort cleanup of exports older than a week.
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
                // A unique temp name keeps concurrent exports from overwriting each other; its
                // prefix and suffix match the cleanup filter above.
                File export = File.createTempFile("BelsaBex-Android-", ".txt", directory);
                try (FileOutputStream stream = new FileOutputStream(export)) {
                    stream.write(text.getBytes(StandardCharsets.UTF_8));
                }
                // The authority has to match a FileProvider registered for this package. Otherwise
                // an exception takes the failure path.
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", export);
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Putting the URI in ClipData as well lets the read grant reach the app picked in
                // the chooser.
                send.setClipData(ClipData.newRawUri("BelsaBex diagnostics", uri));
                main.post(() -> {
                    // The flag is reset before the destroyed check, so it never stays set.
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
        // EDITABLE keeps getText() a Spannable, which clearDiagnosticSelection needs to remove the
        // selection.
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
                dp(48), dp(48), 0x800055);
        latestParams.setMarginEnd(dp(20));
        latestParams.bottomMargin = dp(16);
        diagnosticsViewport.addView(diagnosticsLatest, latestParams);
        refreshDiagnostics();
    }

    private void selectDiagnosticJournal(int journalIndex) {
        cancelDiagnosticLatestTravel();
        cancelPageRestore();
        // The text view is replaced together with its document.
        diagnostics = null;
        selectedJournal = journalIndex;
        diagnosticState.select(journalIndex);
        pageOffsets.put("logs", 0);
        render();
        // Written again after render, so the newly selected journal opens at the top even if
        // rendering recorded another offset.
        diagnosticState.readingAnchor = -1;
        pageOffsets.put("logs", 0);
        restorePageOffset(pageScroll, 0);
    }

    private void clearDiagnosticSelection() {
        if (diagnostics != null && diagnostics.getText() instanceof Spannable) {
            Selection.removeSelection((Spannable) diagnostics.getText());
        }
    }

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
        // Holds off viewport observation until the jump settles, so intermediate positions do not
        // change the reading state.
        diagnosticsJumpPending = true;
        clearDiagnosticSelection();
        diagnosticsReading.observe(false, false, true);
        refreshDiagnostics();
        final int generation = diagnosticsTravelGeneration;
        scroll.post(() -> {
            // The post may run after a cancel, a re-render or a page change; any mismatch means
            // this travel is stale and must not scroll.
            if (generation != diagnosticsTravelGeneration || scroll != pageScroll
                    || log != diagnostics || !page.equals("logs")) return;
            diagnosticsTravel.start(
                    diagnosticEndOffset(scroll) - scroll.getScrollY(),
                    scroll.getHeight(),
                    motionEnabled());
            // When the policy declines to animate, it jumps to the end immediately.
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
                // A touch or a text selection hands control back to the reader, so the travel
                // stops at once.
                if (diagnosticsTouching || diagnosticSelectionActive()) {
                    cancelDiagnosticLatestTravel();
                    observeDiagnosticViewport();
                    return;
                }
                // If motion is turned off mid-travel, it jumps straight to the end.
                if (!motionEnabled()) {
                    finishDiagnosticLatestTravel(scroll, log, generation);
                    return;
                }
                // Frames are skipped while a page-offset restore is pending for this scroll view.
                if (pendingPageRestore == scroll) return;
                // Elapsed time is the duration times the animated fraction. The end offset is
                // measured again on every frame because the log can grow during travel. A null
                // target skips the frame.
                Double target = diagnosticsTravel.advance(
                        diagnosticsTravel.duration() * ((Float) animation.getAnimatedValue()).floatValue(),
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
                    // Also runs after a cancel, because Animator calls onAnimationEnd then too;
                    // the generation check inside turns that call into a no-op.
                    finishDiagnosticLatestTravel(scroll, log, generation);
                }
            });
            travel.start();
        });
    }

    /**
     * Bottom scroll offset, floored at 0. For example, a 3000 px child, 16 px top and bottom
     * padding and a 1200 px viewport give 3000 + 32 - 1200 = 1832.
     */
    private int diagnosticEndOffset(ScrollView scroll) {
        if (scroll.getChildCount() == 0) return 0;
        View child = scroll.getChildAt(0);
        return Math.max(0, child.getHeight() + scroll.getPaddingTop() + scroll.getPaddingBottom()
                - scroll.getHeight());
    }

    private void cancelDiagnosticLatestTravel() {
        // Bumping the generation before cancelling the animator is what makes this safe: cancel()
        // still delivers onAnimationEnd, and the stale generation then makes
        // finishDiagnosticLatestTravel return instead of jumping to the end.
        diagnosticsTravelGeneration++;
        ValueAnimator travel = diagnosticsTravelAnimator;
        diagnosticsTravelAnimator = null;
        diagnosticsTravel.cancel();
        diagnosticsJumpPending = false;
        if (travel != null) travel.cancel();
    }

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

    private void scrollDiagnosticsToLatest() {
        ScrollView scroll = pageScroll;
        TextView log = diagnostics;
        // An automatic scroll never interrupts an animated travel.
        if (scroll == null || log == null || diagnosticsTravel.active()) return;
        diagnosticsJumpPending = true;
        // Scroll to the bottom after the pending layout pass.
        scroll.post(() -> {
            if (!page.equals("logs") || scroll != pageScroll || log != diagnostics) return;
            // It follows new lines only while the reader is at the latest lines and not touching,
            // flinging or selecting.
            if (!diagnosticsTravel.active() && diagnosticsReading.followingLatest()
                    && !diagnosticsTouching && !diagnosticsFlinging
                    && !diagnosticSelectionActive()) {
                diagnosticsProgrammaticScroll = true;
                try { scroll.fullScroll(View.FOCUS_DOWN); }
                finally { diagnosticsProgrammaticScroll = false; }
            }
            // Cleared whether or not the scroll happened, so observation resumes.
            diagnosticsJumpPending = false;
            observeDiagnosticViewport();
        });
    }

    private boolean diagnosticSelectionActive() {
        // A start or end of -1 means there is no selection. Equal ends are only a caret.
        return diagnostics != null && diagnostics.getSelectionStart() >= 0
                && diagnostics.getSelectionEnd() >= 0
                && diagnostics.getSelectionEnd() != diagnostics.getSelectionStart();
    }

    private void finishDiagnosticUserScroll() {
        // A fling is reported only after it ends. The pending reader flag is consumed exactly
        // once.
        if (diagnosticsFlinging) return;
        observeDiagnosticViewport(diagnosticsReaderScrollPending);
        diagnosticsReaderScrollPending = false;
    }

    private void observeDiagnosticViewport() {
        observeDiagnosticViewport(false);
    }

    private void observeDiagnosticViewport(boolean readerScroll) {
        // Scrolls caused by the code itself, document updates, pending restores and pending jumps
        // are not reader actions and are ignored.
        if (!page.equals("logs") || pageScroll == null || diagnostics == null
                || diagnosticsUpdatingDocument || diagnosticsProgrammaticScroll
                || pendingPageRestore == pageScroll || diagnosticsJumpPending) {
            return;
        }
        // canScrollVertically(1) is false once the view cannot move further down, which counts as
        // being at the bottom.
        boolean bottom = !pageScroll.canScrollVertically(1);
        diagnosticsReading.observe(
                bottom,
                diagnosticSelectionActive(),
                diagnosticsTouching || diagnosticsFlinging,
                readerScroll);
        setDiagnosticLatestVisible(diagnosticsReading.showsLatest());
        if (diagnosticsReading.followingLatest()) refreshDiagnostics();
    }

    private void setDiagnosticLatestVisible(boolean visible) {
        View control = diagnosticsLatest;
        // Unchanged visibility is a no-op, so repeated observations do not restart the animation.
        if (control == null || diagnosticsLatestShown == visible) return;
        diagnosticsLatestShown = visible;
        // Each show or hide takes a new generation, so the end action of an older hide cannot set
        // GONE on a control that has since been shown again.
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
            // The control starts from the hidden pose only when it is not already visible. A
            // reversal mid-hide animates from its current alpha and scale.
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
                    // Only the latest hide of the current control may make it GONE.
                    if (control != diagnosticsLatest
                            || generation != diagnosticsLatestAnimationGeneration
                            || diagnosticsLatestShown) return;
                    control.setVisibility(View.GONE);
                })
                .start();
    }

    private CharSequence styledDiagnosticText(String text) {
        SpannableString spannable = new SpannableString(text);
        // Each range is a [start, end) pair of character offsets into `text`.
        for (int[] timestamp : DiagnosticTimestampRanges.in(text)) {
            spannable.setSpan(
                    new ForegroundColorSpan(color(R.color.primary)),
                    timestamp[0],
                    timestamp[1],
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
