package fun.belsabex.vpn;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import fun.belsabex.vpn.core.DiagnosticHistory;
import fun.belsabex.vpn.platform.SupportPending;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// This file shows part 12 of 18 of the MainActivity class. This part holds the support
// report submission, the logs page, and the diagnostic share and copy controls.
// Members of the class used here, declared in other parts:
//   private String displayedJournal()
//   private String T(String s, String s1)
//   private int color(int i)
//   private void navigate(String page)
//   private void render()
//   private TextView text(String s, int i, boolean z)
//   private TextView secondary(String s)
//   private void gap(int i)
//   private MaterialButton button(String s, boolean z, Runnable runnable)
//   private String briefError(String s)
//   private boolean bypassEnabled()
//   private void applyBypass(boolean z)
//   private void addVpnRecoveryActions()
//   private String supportTitle()
//   private void toggleDiagnosticDetails()
//   private void scrollDiagnosticsToBeginning()
//   private void shareDiagnostics()
//   private void addDiagnosticDocument()
//   private void selectDiagnosticJournal(int selectedJournal)
//   private Updates.Offer currentUpdate()
//   private void checkUpdate()
//   private void open(String s)
//   private void message(String actionFeedbackText)
//   private String errorText(String s)
public final class MainActivity extends AppCompatActivity {
  private LinearLayout content;
  private boolean diagnosticExportFailed;
  private MenuItem diagnosticShareAction;
  private DiagnosticLogState diagnosticState;
  private boolean preparingDiagnostics;
  private Runnable supportDeadline;
  private long supportNextAttempt;
  private SupportUpload supportUpload;
  private MaterialToolbar toolbar;
  private final Handler main = new Handler(Looper.getMainLooper());
  private int selectedJournal = -1;
  private String page = "home";
  private final ExecutorService supportIo = Executors.newSingleThreadExecutor();
  private String supportReceipt = "";
  private String supportFailure = "";

  /**
   * Only one upload runs at a time. A non-null supportUpload means one is in flight, and a second
   * call returns silently.
   */
  private void submitSupport() {
    if (supportUpload != null) {
      return;
    }
    // The cooldown is set when each attempt finishes: 5 minutes after a rate limit, 5 seconds
    // after another failure, 60 seconds after success.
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
    // The journal and both networks are read on the main thread before the background task starts,
    // so the task sends what was displayed at submission time.
    final var journal = displayedJournal();
    final var connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    final Network physical = TunnelService.findPhysical(connectivity);
    final Network vpn = TunnelService.ownVpn(connectivity);
    final var upload = new SupportUpload();
    // Set before render() so the page redraws with Send disabled and the cancel button shown.
    supportUpload = upload;
    supportFailure = "";
    supportReceipt = "";
    render();
    // Hard deadline: the upload is cancelled if it has not finished in time.
    final Runnable deadline = upload::cancel;
    // Kept in a field so the completion callback can tell whether this deadline is still the
    // current one.
    supportDeadline = deadline;
    // Cancels the upload after 25 seconds if it is still running.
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
            // Runs only after send returned a receipt. A failure in prepare, check or send skips
            // it.
            pending.received(report);
            failure = "";
          } catch (Exception e) {
            // Only the exact message "support.rate-limited" counts as a rate limit. Every other
            // exception, including one with a null message, becomes "unavailable".
            failure = "support.rate-limited".equals(e.getMessage()) ? "rate" : "unavailable";
          }
          final var sentReceipt = receipt;
          final var sentFailure = failure;
          // Results go back to the main thread, and the support fields are changed only there.
          main.post(
              () -> {
                // Removing the deadline keeps a finished upload from being cancelled later. The
                // field is cleared only if it still points to this deadline.
                main.removeCallbacks(deadline);
                if (supportDeadline == deadline) {
                  supportDeadline = null;
                }
                // The result is dropped if the activity is destroyed or supportUpload no longer
                // refers to this upload.
                if (!isDestroyed() && supportUpload == upload) {
                  supportUpload = null;
                  supportReceipt = sentReceipt;
                  supportFailure = sentFailure;
                  // For example, a rate limit gives now + 300000 ms, an empty receipt gives now +
                  // 5000 ms, and a receipt gives now + 60000 ms.
                  supportNextAttempt =
                      SystemClock.elapsedRealtime()
                          + (sentFailure.equals("rate")
                              ? 300000
                              : sentReceipt.isEmpty() ? 5000 : 60000);
                  if (!sentReceipt.isEmpty()) {
                    // Persisted so the receipt button can still show it later, when supportReceipt
                    // is empty.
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

  private void logsPage() {
    var previous = AppState.previousLogs();
    // choices[0] is the current launch, and choices[i + 1] is previous.get(i). The dialog passes
    // which - 1, so -1 means the current launch.
    final String[] choices = new String[1 + previous.size()];
    choices[0] = T("Текущий запуск", "Current launch");
    for (var i = 0; i < previous.size(); i++) {
      choices[i + 1] = previous.get(i).split("\n", 2)[0];
    }
    // The history can shrink between renders. An index past the end falls back to the current
    // launch.
    if (selectedJournal >= previous.size()) {
      selectedJournal = -1;
      diagnosticState.select(selectedJournal);
    }
    // The label shows only the part before " · ". Math.min keeps the index within choices.
    var request =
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
    request.setTextSize(14);
    request.setIconResource(R.drawable.ic_chevron);
    request.setIconGravity(MaterialButton.ICON_GRAVITY_END);
    request.setTag("diagnostics.history");
    content.addView(request);
    gap(8);
    var send = button(supportTitle(), true, this::submitSupport);
    send.setTag("diagnostics.upload");
    // Disabled while an upload runs. submitSupport also returns early in that case.
    send.setEnabled(supportUpload == null);
    content.addView(send);
    gap(10);
    if (supportUpload != null) {
      content.addView(
          button(
              T("Отменить отправку", "Cancel upload"),
              false,
              () -> {
                // Read at click time, because the upload may already have finished and cleared the
                // field.
                var upload = supportUpload;
                if (upload != null) {
                  upload.cancel();
                }
              }));
      gap(10);
    }
    // Falls back to the stored receipt for the copy button. The status text below uses only this
    // session's result.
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
    // The copy button appears only for a receipt of "SV-" plus 20 uppercase hex characters, so an
    // empty value shows nothing.
    if (visibleReceipt.matches("SV-[0-9A-F]{20}")) {
      gap(8);
      final var receipt = visibleReceipt;
      content.addView(
          button(
              T("Отчёт ", "Report ") + visibleReceipt,
              false,
              () -> {
                final var clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (clipboard != null) {
                  clipboard.setPrimaryClip(ClipData.newPlainText("Northwind report", receipt));
                  message(T("Номер отчёта скопирован", "Report number copied"));
                }
              }));
    }
    gap(12);
    // The failure code is shown only for the current launch, not for older logs.
    final var diagnosticFailure =
        selectedJournal < 0 ? diagnosticState.failureCode : "";
    // The expanded log view returns early and skips all controls below it. Its share and jump
    // actions go in the toolbar menu instead.
    if (diagnosticState.expanded && !diagnosticExportFailed) {
      final var hide =
          button(
              T("Скрыть технический журнал", "Hide technical log"),
              false,
              this::toggleDiagnosticDetails);
      hide.setTag("diagnostics.details");
      content.addView(hide);
      gap(12);
      // Kept in a field so updateDiagnosticExportControls can change its title and enabled state
      // without a full render.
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
      // A lambda cannot use the variable it initializes, so the button gets a no-op action first.
      // The real listener, which changes copy's text, is attached afterwards.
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
              // A missing clipboard is turned into an exception so it shows the same retry label
              // as a failed copy.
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
    // Shown only when the selected failure matches the app's current error, so older logs never
    // show this hint.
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
    // The prefix match covers every failure code that starts with "vpn.permission".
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

  private String diagnosticShareTitle() {
    return T(
        preparingDiagnostics ? "Подготавливаем файл…" : "Сохранить или поделиться файлом",
        preparingDiagnostics ? "Preparing file…" : "Export or share a file");
  }

  /**
   * Updates the share button and menu item in place while a file is being prepared, without
   * rebuilding the page. Off the logs page there is nothing to update.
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
}
