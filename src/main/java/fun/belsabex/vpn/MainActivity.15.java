package fun.belsabex.vpn;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.LruCache;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import fun.belsabex.vpn.core.AppSelection;
import fun.belsabex.vpn.core.ConnectionLifecycle;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends AppCompatActivity {
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean resumed;
    private boolean updating;
    private boolean autoChecking;
    private String page = "home";
    private String appQuery = "";

    private List<AppSelection.Entry> installedApps;
    private final RoutingInventoryLoad inventoryLoad = new RoutingInventoryLoad();
    private boolean appsLoadFailed;
    /**
     * With the default sizeOf, the limit counts entries: at most 64 icons are kept.
     */
    private final LruCache<String, Bitmap> appIcons = new LruCache<>(64);
    private volatile long appRowsGeneration;

    private Updates.Offer availableUpdate;

    private LinearLayout appRows;

    private MaterialButton applyExclusions;
    private TextView exclusionStatus;

    private void exclusionState() {
        if (exclusionStatus == null) return;
        boolean tunnelActive = active();
        // Changes are pending only while the tunnel is active and the saved list or mode differs
        // from the applied one.
        boolean pending = tunnelActive
                && (!excluded().equals(AppState.appliedExclusions)
                || !applicationMode().equals(AppState.appliedApplicationMode));
        exclusionStatus.setText(pending
                ? T("Изменения сохранены и применятся при следующем подключении.", "Changes saved. They will apply on your next connection.")
                : T("Можно менять список, не отключая VPN.", "You can edit the list without disconnecting VPN."));
        // Apply is offered only when changes are pending and the connection is fully established.
        if (applyExclusions != null) applyExclusions.setVisibility(!pending
                        || AppState.connection.phase() != ConnectionLifecycle.Phase.CONNECTED
                ? View.GONE : View.VISIBLE);
    }

    private void renderAppRows() {
        if (appRows == null) return;
        // Each rebuild bumps the generation. Icon jobs capture it and drop their result once a
        // newer rebuild has replaced these rows. The field is volatile because io threads read it.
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
        // Without any inventory, only the loading and error messages are shown.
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
        // Computed over every selectable app, not just the filtered ones, so whether a package
        // name is shown does not depend on the query.
        Set<String> ambiguousLabels = AppSelection.ambiguousPackages(selectable);
        for (AppSelection.Entry app : visible) {
            MaterialCheckBox row = new MaterialCheckBox(MainActivity.this);
            row.setTextSize(16);
            row.setMinHeight(dp(64));
            row.setPadding(0, dp(8), 0, dp(8));
            row.setChecked(selected.contains(app.packageName));
            String labelText = ambiguousLabels.contains(app.packageName) || app.systemOrHidden
                    ? app.label + "\n" + app.packageName : app.label;
            if (labelText.equals(app.label)) row.setText(app.label);
            else {
                SpannableString text = new SpannableString(labelText);
                // The spans start after the label and its newline, so only the package name line
                // is shrunk and dimmed.
                text.setSpan(new RelativeSizeSpan(0.8f), app.label.length() + 1, text.length(), 0);
                text.setSpan(new ForegroundColorSpan(color(R.color.secondary_text)), app.label.length() + 1, text.length(), 0);
                row.setText(text);
            }
            row.setTag("apps." + app.packageName);
            row.setCompoundDrawablePadding(dp(12));
            setAppIcon(row, ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_mobile));
            Bitmap cached = appIcons.get(app.packageName);
            if (cached != null) {
                setAppIcon(row, new BitmapDrawable(getResources(), cached));
            } else if (!inventoryLoad.loading()) io.execute(() -> {
                // Checked on the io thread before the icon is loaded, so jobs for discarded rows
                // or a page that was left do no work.
                if (generation != appRowsGeneration || !page.equals("apps")) return;
                try {
                    Drawable raw = getPackageManager().getApplicationIcon(app.packageName);
                    // The bitmap is at most 96 px square, or dp(32) if smaller. setAppIcon then
                    // sizes it to dp(32) bounds, so the cache never holds full-size artwork.
                    int size = Math.min(96, dp(32));
                    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    raw.setBounds(0, 0, size, size);
                    raw.draw(new Canvas(bitmap));
                    appIcons.put(app.packageName, bitmap);
                    main.post(() -> {
                        // Checked again on the main thread, because a rebuild or page change can
                        // happen while the bitmap is drawn.
                        if (isDestroyed() || generation != appRowsGeneration || !page.equals("apps")) return;
                        setAppIcon(row, new BitmapDrawable(getResources(), bitmap));
                    });
                } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                    // The inventory may change while it is visible; missing artwork is harmless.
                }
            });
            row.setOnCheckedChangeListener((button, checked) -> {
                Set<String> updated = excluded();
                if (checked) updated.add(app.packageName);
                else updated.remove(app.packageName);
                getSharedPreferences("settings", MODE_PRIVATE).edit()
                        .putStringSet("excludedApps", updated).apply();
                exclusionState();
            });
            appRows.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private void setAppIcon(MaterialCheckBox row, Drawable icon) {
        if (icon != null) icon.setBounds(0, 0, dp(32), dp(32));
        row.setCompoundDrawablesRelative(icon, null, null, null);
    }
    private void discoverUpdate() {
        // Only one check runs at a time. The flag is cleared on the main thread once the result
        // has been applied.
        if (autoChecking || updating) return;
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
                // A destroyed activity returns without clearing autoChecking, because no further
                // checks can come from it.
                if (isDestroyed()) return;
                autoChecking = false;
                Updates.Offer previous = availableUpdate;
                // A missing offer counts as code 0. Going from code 12 to no offer is a change,
                // and so is going from no offer to 12.
                boolean changed = (previous == null ? 0 : previous.code)
                        != (discovered == null ? 0 : discovered.code);
                availableUpdate = discovered;
                // Re-render only on pages that show update state. In the background, the user is
                // notified instead.
                if (changed && resumed
                        && (page.equals("home") || page.equals("settings") || page.equals("updates"))) {
                    render();
                } else if (!resumed) {
                    UpdateChecks.notifyAvailable(app, discovered);
                }
            });
        });
    }

    private Updates.Offer currentUpdate() {
        Updates.Offer downloaded = Updates.downloaded(this);
        // A running download takes priority. Otherwise the downloaded offer wins when its code is
        // at least the discovered one: downloaded 12 against available 12 gives the download,
        // against 13 gives 13.
        if (UpdateDownload.running) return UpdateDownload.offer;
        if (downloaded != null && (availableUpdate == null
                || downloaded.code >= availableUpdate.code)) return downloaded;
        return availableUpdate;
    }

    private String updateLabel() {
        Updates.Offer offer = currentUpdate();
        if (UpdateDownload.running) return T("Скачиваем обновление…", "Downloading update…");
        if (offer != null) {
            Updates.Offer download = Updates.downloaded(this);
            // "Install" is shown only when the downloaded file matches the offered code.
            return T(download != null && download.code == offer.code
                            ? "Установить обновление " : "Доступно обновление ",
                    download != null && download.code == offer.code
                            ? "Install update " : "Update available: ")
                    + offer.version;
        }
        return T("Проверить обновления", "Check for updates");
    }

    private void offerUpdate(Updates.Offer offer) {
        // A null offer keeps the one already known.
        if (offer != null) availableUpdate = offer;
        navigate("updates");
    }

}
