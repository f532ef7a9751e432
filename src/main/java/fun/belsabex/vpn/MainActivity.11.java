package fun.belsabex.vpn;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import fun.belsabex.vpn.platform.SecureStore;
import java.util.ArrayDeque;

/**
 * Screen that builds its pages in code. Helpers add views to whatever `content` currently points
 * at, and `history` holds pages to go back to.
 */
public final class MainActivity extends AppCompatActivity {
    private final ArrayDeque<String> history = new ArrayDeque<>();
    private SecureStore store;
    private SupportUpload supportUpload;

    private String page = "home";
    private LinearLayout content;
    private boolean busy;
    private boolean draftInitialized;
    private String draft = "";

    private void aboutPage() {
        settingsGroup(T("Приложение", "Application"), () -> setting(
                R.drawable.ic_refresh,
                T("Обновления", "Updates"),
                "1.0.43 (93)",
                () -> {
                    navigate("updates");
                    // The updates page opens right away, and a check starts only if no update is
                    // known yet.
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

    private void routingPage() {
        settingsGroup(T("Раздельное туннелирование", "Split tunneling"), () -> {
            setting(R.drawable.ic_globe, T("Сайты без VPN", "Sites outside VPN"), T("Домены, маски и IP-адреса", "Domains, wildcards and IP addresses"), () -> navigate("sites"));
            setting(R.drawable.ic_mobile, T("Маршрутизация приложений", "Application routing"), T("Выбрано: ", "Selected: ") + excluded().size(), () -> navigate("apps"));
        });

        TextView explanation = secondary(T(
                "Остальной трафик — по правилам подписки. Основные правила и резервные серверы обновляются вместе с локациями. Ваши исключения сохраняются отдельно и применяются при следующем подключении.",
                "Other traffic follows your subscription rules. Main rules and fallback servers refresh with locations. Your exceptions are stored separately and apply on the next connection."));
        // The tag lets this view be found by tag.
        explanation.setTag("routing.explanation");
        content.addView(explanation);
    }

    private void settingsGroup(String title, Runnable children) {
        TextView heading = text(title, 14, false);
        heading.setTextColor(color(R.color.secondary_text));
        ViewCompat.setAccessibilityHeading(heading, true);
        heading.setPadding(dp(4), 0, 0, dp(8));
        content.addView(heading);

        LinearLayout card = column();
        card.setBackground(surface(R.color.surface_container, 0, 16));
        card.setClipToOutline(true);
        content.addView(card, new LinearLayout.LayoutParams(-1, -2));

        // Rows built by children are added to the card instead of the page.
        LinearLayout parent = content;
        content = card;
        children.run();
        // Restored before `gap`, so the spacing goes below the card on the page, not inside the
        // card.
        content = parent;
        gap(26);
    }

    private View setting(int icon, String title, String detail, Runnable action) {
        // A divider goes before every row except the first in its container. Each card starts
        // empty, so its first row never gets one.
        if (content.getChildCount() > 0) {
            View separator = new View(this);
            separator.setBackgroundColor(color(R.color.outline_soft));
            LinearLayout.LayoutParams separatorLayout = new LinearLayout.LayoutParams(-1, dp(1));
            separatorLayout.setMarginStart(dp(52));
            separatorLayout.setMarginEnd(dp(16));
            content.addView(separator, separatorLayout);
        }

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Rows with a detail line get extra height for the second line of text.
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
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));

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
        // Icons and labels are hidden from screen readers, so the row is read once, through its
        // combined description, as a single button.
        for (int i = 0; i < row.getChildCount(); i++) row.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        content.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    private void settingToggle(int icon, String title, String testTag, String preference) {
        MaterialSwitch toggle = new MaterialSwitch(this);
        // A preference that was never saved shows as off.
        toggle.setChecked(getSharedPreferences("settings", MODE_PRIVATE).getBoolean(preference, false));
        // Tapping the row only flips the switch. The change listener below saves the value, so row
        // taps and direct switch taps persist the same way.
        LinearLayout row = (LinearLayout) setting(icon, title, "", () -> toggle.setChecked(!toggle.isChecked()));
        row.setTag(testTag + ".row");
        toggle.setTag(testTag);
        // The switch takes the place of the chevron.
        row.removeViewAt(row.getChildCount() - 1);
        // A 48dp minimum gives the switch a touch target of at least 48×48dp.
        toggle.setMinHeight(dp(48));
        toggle.setMinimumWidth(dp(48));
        // The hiding loop in `setting` ran before the switch was added, so it has to be hidden
        // here. The row's delegate reports the checked state instead.
        toggle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(toggle, new LinearLayout.LayoutParams(-2, -2));
        // This replaces the Button delegate set by `setting`, so the row is announced as a
        // checkable switch.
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
            // Screen readers are told the content changed, so they re-read the row's checked
            // state.
            row.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        });
    }

    private void addQuickTile() {
        // `requestAddTileService` is only on API 33 and later. Older devices get manual
        // instructions instead.
        if (Build.VERSION.SDK_INT < 33) {
            quickTileHelp();
            return;
        }
        StatusBarManager manager = getSystemService(StatusBarManager.class);
        if (manager == null) {
            quickTileHelp();
            return;
        }
        // If the request itself throws, the failure is logged and the user still gets the manual
        // steps.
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
     * Runs on the main executor after the system prompt closes. It logs first, so the result is
     * recorded even if the activity has gone and no dialog can be shown.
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

    private void forget() {
        // Removal is refused while connected or while another operation is running.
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
                    // If `forgetSubscription` throws, the draft, page and history are left
                    // untouched and only an error is shown.
                    try {
                        store.forgetSubscription();
                        draft = "";
                        // Cleared so that an edit draft is set up again from scratch after
                        // `reload`.
                        draftInitialized = false;
                        reload();
                        page = "home";
                        // Back navigation must not return to pages of the removed subscription.
                        history.clear();
                        render();
                    } catch (Exception error) {
                        message(errorText("storage.write"));
                    }
                })
                .show();
    }

    private String supportTitle() {
        // A non-null `supportUpload` means a send is in progress, so the label shows the sending
        // state.
        return T(supportUpload == null ? "Отправить в поддержку" : "Отправляем…", supportUpload == null ? "Send to support" : "Sending…");
    }
}
