package fun.belsabex.vpn;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.SecureStore;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    private SecureStore store;
    /**
     * Two worker threads, so one slow task does not block the next one queued.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout content;
    private boolean busy;
    private boolean awaitingVpnPermission;
    private boolean qrReading;
    private boolean draftInitialized;
    private JSONObject saved = new JSONObject();
    private List<Profiles.Profile> profiles = Collections.emptyList();
    private Profiles.Profile selected;
    private String page = "home";
    private String draft = "";
    private String pendingProfile = "";
    private String pendingSwitch = "";
    private String error = "";
    private final ArrayDeque<String> history = new ArrayDeque<>();
    private Map<String, Integer> latency = new HashMap<>();
    private TextInputEditText urlField;
    private TextView qrInfo;
    private MaterialButton qrButton;
    private MaterialButton qrCameraButton;
    private MaterialButton importSubmit;

    /**
     * Only these three codes offer recovery; while any is set, the submit button stays disabled
     * and the recovery button is shown.
     */
    private boolean storageRecoveryError() {
        return error.equals("storage.decrypt")
                || error.equals("storage.recovery-pending")
                || error.equals("storage.recovery");
    }

    private void confirmStorageRecovery() {
        // Recovery is refused while busy, connected or reading a QR code, or when the current
        // error is not a storage one.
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

    private void recoverStorage() {
        // Checked again because the dialog is confirmed later, and a connection, a QR read or
        // another task may have started since it was shown.
        if (busy || active() || qrReading || !storageRecoveryError()) return;
        // The field's text is copied into draft before render(), because importPage rebuilds the
        // field from draft and unsaved typing would otherwise be lost.
        if (urlField != null) {
            draft = urlField.getText().toString();
            draftInitialized = true;
        }
        // Kept aside and put back into draft after reload(), so the form still shows the link the
        // user typed before recovery.
        String enteredLink = draft;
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
            // failure is assigned in two branches, so it is not effectively final; this copy lets
            // the posted lambda capture it.
            String result = failure;
            main.post(() -> {
                // The background task can finish after the activity is gone; no state or views are
                // touched then.
                if (isDestroyed() || isFinishing()) return;
                busy = false;
                // An empty result means success; any other value is the error code shown on the
                // import page.
                if (result.isEmpty()) {
                    // On success every in-memory copy of subscription data is dropped, so nothing
                    // from the unreadable store outlives recovery.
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
                    // Back history is cleared so navigation cannot return to pages built for the
                    // discarded profiles.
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

    private void showQrMethods() {
        if (busy || active() || qrReading) return;
        hideKeyboard();
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        LinearLayout sheet = column();
        sheet.setPadding(dp(24), dp(24), dp(24), dp(24));
        sheet.addView(text(T("Добавить по QR-коду", "Add with QR code"), 20, true));
        // The sheet is dismissed before the camera starts so it is not left open behind the
        // scanner.
        qrCameraButton = button(T("QR камерой", "Scan QR"), true, () -> {
            dialog.dismiss();
            qrCamera.launch(new Intent(this, QRCameraActivity.class));
        });
        qrCameraButton.setTag("import.qr.camera");
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = dp(20);
        sheet.addView(qrCameraButton, layout);
        qrButton = button(T("QR из фото", "QR from photo"), false, () -> {
            dialog.dismiss();
            pickQrImage();
        });
        qrButton.setTag("import.qr");
        layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = dp(12);
        sheet.addView(qrButton, layout);
        TextView status = secondary(qrMessage(""));
        status.setPadding(0, dp(16), 0, 0);
        sheet.addView(status);
        dialog.setContentView(sheet);
        dialog.show();
    }

    private MaterialButton button(String label, boolean primary, Runnable action) {
        // The default style attribute chooses a filled button for primary actions and an outlined
        // one otherwise.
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

    private void progress() {
        LinearProgressIndicator indicator = new LinearProgressIndicator(this);
        indicator.setIndeterminate(true);
        content.addView(indicator, new LinearLayout.LayoutParams(-1, dp(4)));
        gap(16);
    }

    private void showInlineError(String failure) {
        // An empty failure adds no view and no gap.
        if (failure.isEmpty()) return;
        TextView view = text(errorText(failure), 14, false);
        view.setTextColor(color(R.color.error));
        // The polite live region makes accessibility services announce the error when it appears.
        view.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(view);
        gap(12);
    }

    private void importPage() {
        if (profiles.isEmpty()) {
            int screenHeight = getResources().getConfiguration().screenHeightDp;
            // Top spacing is 18% of screen height in dp, clamped to 24..140. For example, 600 dp
            // gives 108, 800 dp gives 140 and 100 dp gives 24.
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
            header.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
            content.addView(header);
            gap(28);
        }
        TextInputLayout field = new TextInputLayout(this);
        field.setHint(T("Ссылка подписки", "Subscription link"));
        field.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        field.setBoxCornerRadii(dp(12), dp(12), dp(12), dp(12));
        // The draft is seeded from the saved link only once, and left empty when access was
        // revoked, so later renders keep what the user typed.
        if (!draftInitialized) {
            draft = saved.optBoolean("accessRevoked") ? "" : saved.optString("url");
            draftInitialized = true;
        }
        // While connected, the field always shows the saved link: it can only be refreshed, not
        // replaced, until VPN is disconnected.
        if (active()) draft = saved.optString("url");
        urlField = new TextInputEditText(field.getContext());
        urlField.setSingleLine(true);
        urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlField.setText(draft);
        urlField.setEnabled(!busy);
        // setImportantForAutofill exists only on API 26 and later.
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
        MaterialButton submit = button(busy
                ? T("Подождите…", "Please wait…")
                : active()
                ? T("Обновить подписку", "Refresh subscription")
                : T("Добавить подписку", "Add subscription"), true,
                () -> fetch(urlField.getText().toString(), false));
        // Submit needs no running task, canRefreshSubscription(), no QR read in progress and no
        // pending storage error.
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
        // qrInfo is recreated on every render, so refreshQr() runs right away and again on each
        // text change to keep it current.
        qrInfo = secondary("");
        qrInfo.setTag("import.qr.status");
        qrInfo.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(qrInfo);
        refreshQr();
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
        if (profiles.isEmpty()) {
            // With no profiles, this weighted Space takes the leftover height and pushes the bot
            // button to the bottom.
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
            // Removal is blocked while connected or while another task runs.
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

}
