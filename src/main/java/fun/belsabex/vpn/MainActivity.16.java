package fun.belsabex.vpn;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import fun.belsabex.vpn.core.InstalledReleaseNotes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends AppCompatActivity {
    /**
     * With two threads, a check and a verification can run side by side; any further tasks queue.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private String actionFeedbackText = "";
    private String actionFeedbackPage = "";
    private String page = "home";
    private String pendingSwitch = "";
    private String updateMessage = "";
    private TextView actionFeedback;
    private LinearLayout content;
    private Updates.Offer availableUpdate;
    private long installStopDeadline;
    private TextView downloadProgress;
    private LinearProgressIndicator downloadBar;
    private boolean resumed;
    private boolean awaitingInstallPermission;
    private boolean updating;
    private boolean verifyingUpdate;
    private boolean waitingInstallStop;

    private void updatesPage() {
        Updates.Offer update = currentUpdate();
        Updates.Offer downloaded = Updates.downloaded(this);
        // A stored download only counts as installable when its version code matches the current
        // offer, so an APK left over from an older offer never shows the Install button.
        boolean readyToInstall = update != null && downloaded != null &&
                update.code == downloaded.code;
        // The running download is checked first, so the header reads "Downloading" even while an
        // older file is still stored.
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
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(4)));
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
            // Disabled while the VPN is stopping or the file is being verified, so repeated taps
            // cannot start overlapping verifications.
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
        // A local message takes precedence over a stored download error; only one is shown.
        String message = !updateMessage.isEmpty() ? updateMessage
                : UpdateDownload.error.isEmpty() ? "" : errorText(UpdateDownload.error);
        if (!message.isEmpty()) {
            gap(16);
            TextView messageView = secondary(message);
            // A polite live region makes screen readers announce the result without interrupting.
            messageView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            content.addView(messageView);
        }

        gap(24);
        content.addView(text(update == null ? T("В этой версии", "In this version")
                : T("Что нового", "What’s new"), 20, true));
        gap(12);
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
        MaterialButton check = button(updating ? T("Проверяем…", "Checking…")
                        : T("Проверить обновления", "Check for updates"),
                false, this::checkUpdate);
        // Checking is blocked during any other update step so that it cannot replace the offer
        // mid-flow.
        check.setEnabled(!updating && !UpdateDownload.running && !verifyingUpdate && !waitingInstallStop);
        content.addView(check);
        if (updating) {
            gap(16);
            progress();
        }
    }

    private void checkUpdate() {
        // Prevents a second check from starting while one is in flight or a download is running.
        if (updating || UpdateDownload.running) return;
        updating = true;
        updateMessage = "";
        render();
        // The background task holds the application context, not the activity, so a long check
        // does not keep a destroyed activity alive.
        Context context = getApplicationContext();
        io.execute(() -> {
            try {
                Updates.Offer offer = UpdateChecks.check(context, true);
                main.post(() -> {
                    // Posted results can arrive after the activity is destroyed. Without this
                    // guard, state would be written and render() called on dead views.
                    if (isDestroyed()) return;
                    updating = false;
                    availableUpdate = offer;
                    if (offer == null) updateMessage = T("Установлена актуальная версия",
                            "You are up to date");
                    render();
                });
            } catch (Exception ignored) {
                main.post(() -> {
                    if (isDestroyed()) return;
                    updating = false;
                    updateMessage = T("Не удалось проверить обновления. Повторите попытку или откройте GitHub.",
                            "Could not check updates. Retry or open GitHub.");
                    render();
                });
            }
        });
    }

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
                        // elapsedRealtime is monotonic, so changes to the wall clock don't move
                        // this 20-second deadline.
                        installStopDeadline = SystemClock.elapsedRealtime() + 20_000;
                        // Clears any queued switch request before the tunnel is stopped for the
                        // install.
                        pendingSwitch = "";
                        TunnelService.stop(this);
                        render();
                    })
                    .show();
            return;
        }
        requestInstall();
    }

    private boolean canInstallPackages() {
        // Before API 26 there is no per-app install permission to check, and
        // canRequestPackageInstalls exists only from API 26.
        return Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls();
    }

    private void requestInstall() {
        // The guards are repeated here because this method is also reached directly, not only
        // through confirmInstall.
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
                // The flag is set before launching so the result can be matched to this request.
                // It is cleared again if the settings screen cannot be opened.
                awaitingInstallPermission = true;
                // The package: URI opens the unknown-sources setting for this app rather than the
                // general list.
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
                    // Verification can finish after the user has left the screen or reconnected
                    // the VPN. The installer is launched only while the activity is resumed and
                    // the VPN is off; otherwise the user has to tap Install again.
                    if (!resumed || active()) {
                        updateMessage = T("Файл готов. Нажмите «Установить», чтобы продолжить.",
                                "The file is ready. Tap Install to continue.");
                        render();
                        return;
                    }
                    try {
                        // If no installer can handle the intent, startActivity throws, and the
                        // user is offered a retry or GitHub.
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
                // The error is passed through safeError before it is logged and shown. The stored
                // download is then forgotten, so a file that fails verification is not offered as
                // ready to install again.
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

    private void open(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            message(T("Не найдено приложение для открытия ссылки", "No app available to open this link"));
        }
    }

    private String installedReleaseNotes() {
        try (InputStream source = getAssets().open("release-notes.properties");
             Reader reader = new InputStreamReader(source, StandardCharsets.UTF_8)) {
            Properties notes = new Properties();
            notes.load(reader);
            // The version string here must stay in step with the one shown on the page. A missing
            // or unreadable asset yields "", which falls back to the GitHub notice.
            return InstalledReleaseNotes.select(notes, "1.0.43", 93, ru());
        } catch (IOException ignored) {
            return "";
        }
    }

    private void message(String text) {
        // Feedback is dropped after destroy. The page is recorded with the text so the feedback
        // stays tied to the page where it arose.
        if (isDestroyed()) return;
        actionFeedbackText = text;
        actionFeedbackPage = page;
        if (actionFeedback != null) {
            actionFeedback.setText(text);
            actionFeedback.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

}
