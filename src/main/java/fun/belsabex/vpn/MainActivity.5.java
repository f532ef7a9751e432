package fun.belsabex.vpn;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.platform.NativePolicy;
import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.SubscriptionClient;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    /**
     * A decode still running after 12 seconds is abandoned and reported as "qr.timeout".
     */
    private static final long QR_DECODE_TIMEOUT_MILLISECONDS = 12_000L;

    /**
     * Two background threads, shared by QR decoding and other I/O work.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());

    private MaterialToolbar toolbar;
    private LinearLayout root;
    private LinearLayout content;
    private LinearLayout homeBody;
    private LinearLayout homeUpdates;
    private LinearLayout homeSummary;
    private TextView homeCount;
    private ScrollView homeScroll;
    private FrameLayout homeRefresh;
    private FrameLayout homePing;
    private TextInputEditText urlField;
    private MaterialButton importSubmit;
    private MaterialButton qrButton;
    private MaterialButton qrCameraButton;
    private TextView qrInfo;

    private boolean busy;
    private boolean pinging;
    private boolean restoringHomeScroll;
    private boolean draftInitialized;
    private int homeScrollY;
    private String summarySignature = "";
    private String gridSignature = "";
    private String dockSignature = "";
    private String bannerSignature = "";
    private Updates.Offer availableUpdate;
    private JSONObject saved = new JSONObject();
    private List<Profiles.Profile> profiles = Collections.emptyList();
    private Profiles.Profile selected;
    private String pendingSwitch = "";

    private SubscriptionClient.Request subscriptionRequest;
    private long qrGeneration;
    private CancellationSignal qrCancellation;
    private boolean qrReading;
    private String qrStatus = "";

    private String draft = "";
    private String error = "";

    private Map<String, Integer> latency = new HashMap<>();
    private final ActivityResultLauncher<Intent> qrImage = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // A cancelled picker or an empty result leaves the current status untouched.
                if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) return;
                if (result.getData().getData() != null) readQr(result.getData().getData());
            });

    private void pickQrImage() {
        if (!importSurface() || busy || active() || qrReading) return;
        hideKeyboard();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try {
            qrImage.launch(intent);
        } catch (ActivityNotFoundException | SecurityException errorValue) {
            qrStatus = "qr.picker";
            refreshQr();
        }
    }

    private void cancelQr() {
        // Bumping the generation makes the pending result and timeout callbacks no-ops. The signal
        // also asks the decoder to stop early. The UI is not refreshed here.
        qrGeneration++;
        qrReading = false;
        if (qrCancellation != null) {
            qrCancellation.cancel();
            qrCancellation = null;
        }
    }

    private void refreshQr() {
        if (qrButton != null) {
            qrButton.setEnabled(!busy && !active() && !qrReading);
            qrButton.setText(T(qrReading ? "Читаем QR…" : "QR из фото", qrReading ? "Reading QR…" : "QR from photo"));
        }
        if (qrCameraButton != null) {
            qrCameraButton.setEnabled(!busy && !active() && !qrReading);
        }
        if (importSubmit != null) {
            // Import also needs a non-blank link. Whitespace alone keeps the button disabled.
            importSubmit.setEnabled(!busy && canRefreshSubscription() && !qrReading && !storageRecoveryError()
                    && urlField != null && !urlField.getText().toString().trim().isEmpty());
        }
        if (urlField != null) urlField.setEnabled(!busy && !qrReading && !active());
        if (qrInfo != null) {
            // The info line is hidden only when there is no status and no read is running.
            qrInfo.setVisibility(qrStatus.isEmpty() && !qrReading ? View.GONE : View.VISIBLE);
            qrInfo.setText(qrReading
                    ? T("Читаем QR…", "Reading QR…")
                    : qrMessage(qrStatus));
            // Every status except "qr.ready" is an error and is shown in the error color.
            qrInfo.setTextColor(color(!qrStatus.isEmpty()
                    && !qrStatus.equals("qr.ready") ? R.color.error : R.color.secondary_text));
        }
    }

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
            // An empty status lands here as an on-device privacy note. Unknown keys do too.
            default:
                return T(
                        "QR распознаётся на устройстве. Камера и фото не отправляются на сервер.",
                        "QR codes are read on this device. Camera frames and photos are never uploaded.");
        }
    }

    private void readQr(Uri uri) {
        if (!importSurface() || busy || active() || qrReading) return;
        // Each read takes a new generation number. The timeout and the result callback both
        // compare against it, so anything still in flight after a cancel or a newer read is
        // ignored.
        long generation = ++qrGeneration;
        CancellationSignal cancellation = new CancellationSignal();
        qrCancellation = cancellation;
        qrReading = true;
        qrStatus = "";
        refreshQr();
        Runnable timeout = () -> {
            // The read may already have finished, been cancelled or been replaced by the time this
            // runs, so only the matching generation that is still reading times out.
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
                // Only the known status codes are passed through from the exception message. Any
                // other failure text becomes "qr.image", so qrMessage always gets a key it has
                // text for.
                errorValue = message != null && message.matches("qr\\.(size|empty|address|ambiguous)")
                        ? message
                        : "qr.image";
            } catch (OutOfMemoryError exhausted) {
                errorValue = "qr.size";
            }
            // Effectively final copies are needed so the main-thread lambda can capture them.
            String imported = decoded;
            String importError = errorValue;
            main.post(() -> {
                // Without this, the timeout could still fire after the result has arrived and
                // report "qr.timeout" on a read that finished.
                main.removeCallbacks(timeout);
                // Drop the result if the read was cancelled, timed out or replaced, if the
                // activity is going away, or if the import screen is no longer shown. qrReading is
                // left for whoever bumped the generation to reset.
                if (generation != qrGeneration || isDestroyed() || isFinishing() || !importSurface()) return;
                qrReading = false;
                qrCancellation = null;
                // A decoded link fills the draft only while nothing is connecting or busy.
                // Otherwise it is discarded and the status stays empty, as it was set before the
                // read.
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

    private void homePage() {
        root.removeView(toolbar);
        // Short screens and large fonts scroll the summary and header together with the locations.
        boolean compact = getResources().getConfiguration().screenHeightDp < 500
                || getResources().getConfiguration().fontScale > 1.3f;
        if (!compact) {
            homeSummary = subscriptionSummary();
            LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(-1, -2);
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
        homeScroll.addView(content, new FrameLayout.LayoutParams(-1, -2));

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
        // Above 1.2× font scale the count goes under the title instead of beside it.
        if (getResources().getConfiguration().fontScale > 1.2f) {
            title.setOrientation(LinearLayout.VERTICAL);
        }
        header.addView(
                title,
                new LinearLayout.LayoutParams(0, -2, 1f));

        ConnectionLifecycle.Phase phase = AppState.connection.phase();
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
        // While a refresh is running the button turns into a cancel, so it stays enabled even when
        // a new refresh would not be allowed.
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
        // Latency checks are blocked while a ping runs, while busy, and during the transitional
        // connection phases.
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
                    new LinearLayout.LayoutParams(-1, -2);
            headerParams.setMargins(dp(12), 0, dp(12), dp(8));
            root.addView(header, headerParams);
        }
        locationGrid();
        root.addView(homeScroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        // These are captured locals, so the listener restores the ScrollView built by this call to
        // the offset saved before it.
        ScrollView nativeScroll = homeScroll;
        int restoredScroll = homeScrollY;
        restoringHomeScroll = true;
        nativeScroll.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        // Removing the listener first makes the restore run once, on the first
                        // layout pass, when the content height is known.
                        nativeScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // The page may have been rebuilt with a new ScrollView before the first
                        // layout. A stale listener must not scroll it or clear the restore flag.
                        if (homeScroll == nativeScroll) {
                            nativeScroll.scrollTo(0, restoredScroll);
                            restoringHomeScroll = false;
                        }
                    }
                });
        connectionDock();
        // Snapshot the signatures of the state the page was just built from, so later updates can
        // compare against them.
        rememberHomeState();
    }

    private String summaryState() {
        return saved.optString("usage") + "|" + saved.optString("reset") + "|"
                + bypassEnabled() + "|" + AppState.bypassMaintenance + "|"
                + NativePolicy.supportedURL(saved.optString("url")) + "|"
                + AppState.connection.phase() + "|" + busy + "|" + pendingSwitch;
    }

    private String gridState() {
        // selected must be non-null here and in dockState. The latency map's toString is part of
        // the signature, so any new measurement changes it.
        return saved.optString("body") + "|" + selected.id + "|" + latency;
    }

    private int locationCount() {
        int count = 0;
        for (Profiles.Profile profile : profiles) {
            // Automatic and mobile entries are not counted as locations.
            if (!profile.nativeAutomatic && !profile.legacyAutomatic() && !profile.mobile) {
                count++;
            }
        }
        return count;
    }

    private boolean motionEnabled() {
        // From API 26 the system reports this directly. Older versions read the animator duration
        // scale, which counts as enabled (1) when unset and disabled at 0.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? ValueAnimator.areAnimatorsEnabled()
                : Settings.Global.getFloat(
                                getContentResolver(),
                                Settings.Global.ANIMATOR_DURATION_SCALE,
                                1f)
                        > 0f;
    }

    private String dockState() {
        return AppState.connection.phase() + "|" + AppState.connection.profileId() + "|"
                + AppState.location + "|" + AppState.nativeBypass + "|"
                + AppState.connectedAt + "|" + selected.id + "|" + pendingSwitch
                + "|" + error + "|" + AppState.error + "|" + AppState.routeHealth
                + "|" + bypassEnabled() + "|" + AppState.bypassMaintenance
                + "|" + NativePolicy.supportedURL(saved.optString("url"));
    }

    private void rememberHomeState() {
        summarySignature = summaryState();
        gridSignature = gridState();
        dockSignature = dockState();
    }

    private void updateHomeBanner() {
        // The banner shows when an offer is known or an update is already downloaded. An empty
        // message clears it.
        String message = availableUpdate == null && Updates.downloaded(this) == null
                ? ""
                : updateLabel();
        // Same text with the banner already present means nothing to rebuild.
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
                    -1,
                    -2);
            buttonParams.bottomMargin = dp(12);
            homeUpdates.addView(button, buttonParams);
        }
    }
}
