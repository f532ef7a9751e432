package fun.belsabex.vpn;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

public final class MainActivity extends AppCompatActivity {
    private ScrollView pageScroll;
    private String page = "home";
    private boolean diagnosticsProgrammaticScroll;
    private boolean diagnosticsReaderScrollPending;
    private boolean diagnosticsTouching;
    private boolean diagnosticsFlinging;
    private int diagnosticAnchor = -1;
    private int diagnosticAnchorScreenY;
    private int diagnosticFallbackY;
    private ScrollView pendingPageRestore;

    private final class DiagnosticsScrollView extends ScrollView {
        DiagnosticsScrollView(Context context) {
            super(context);
            setSmoothScrollingEnabled(false);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (page.equals("logs") && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                cancelDiagnosticLatestTravel();
                diagnosticsReaderScrollPending = false;
                diagnosticsTouching = true;
                observeDiagnosticViewport();
            }
            boolean handled = super.dispatchTouchEvent(event);
            if (page.equals("logs") && (event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
                diagnosticsTouching = false;
                // Posted so it runs after this touch has been fully dispatched, including any
                // fling the release starts.
                post(MainActivity.this::finishDiagnosticUserScroll);
            }
            return handled;
        }

        @Override
        protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
            super.onScrollChanged(left, top, oldLeft, oldTop);
            // While a page restore is pending for this view, user scrolling shifts the anchor on
            // screen by the scroll delta. For example, scrolling from 100 to 160 lowers its screen
            // Y by 60, and the fallback follows the new top.
            if (pendingPageRestore == this && diagnosticAnchor >= 0 && !diagnosticsProgrammaticScroll) {
                diagnosticAnchorScreenY -= top - oldTop;
                diagnosticFallbackY = top;
            }
            if (page.equals("logs") && top != oldTop) {
                // Programmatic scrolls and scrolls during a pending restore are not counted as
                // reading.
                if (!diagnosticsProgrammaticScroll && pendingPageRestore != this) {
                    if (diagnosticsTouching || diagnosticsFlinging) diagnosticsReaderScrollPending = true;
                    observeDiagnosticViewport();
                }
            }
        }

        @Override
        public void fling(int velocityY) {
            // A zero velocity starts no motion, so the fling flag is cleared at once.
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
                    // Stops polling once this view is no longer the page scroll or the logs page
                    // is left.
                    if (pageScroll != DiagnosticsScrollView.this || !page.equals("logs")) return;
                    int current = getScrollY();
                    // Counts consecutive frames without movement; any movement resets the count to
                    // zero.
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

    private TextView diagnostics;
    private boolean diagnosticsUpdatingDocument;

    private final class DiagnosticsTextView extends AppCompatTextView {
        DiagnosticsTextView(Context context) {
            super(context);
        }

        @Override
        protected void onSelectionChanged(int selectionStart, int selectionEnd) {
            super.onSelectionChanged(selectionStart, selectionEnd);
            // Selection changes caused by document updates or by a replaced view are ignored.
            if (diagnostics != this || diagnosticsUpdatingDocument) return;
            // Only a non-empty selection cancels latest travel; moving the caret does not.
            if (selectionStart >= 0 && selectionEnd > selectionStart) cancelDiagnosticLatestTravel();
            observeDiagnosticViewport();
        }
    }

    private void refreshBypassAvailability() {}

    // Throws any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }
}
