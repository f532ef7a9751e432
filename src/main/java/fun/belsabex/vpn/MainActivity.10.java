package fun.belsabex.vpn;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import fun.belsabex.vpn.core.ConnectionLifecycle;
import fun.belsabex.vpn.core.SubscriptionAddress;
import fun.belsabex.vpn.platform.NativeControlPolicy;
import fun.belsabex.vpn.platform.Profiles;
import fun.belsabex.vpn.platform.SecureStore;
import fun.belsabex.vpn.platform.SubscriptionClient;
import fun.belsabex.vpn.platform.SubscriptionNetworks;

import j$.util.Objects;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends AppCompatActivity {
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private SecureStore store;
    private JSONObject saved = new JSONObject();
    private List<Profiles.Profile> profiles = Collections.emptyList();
    private SubscriptionClient.Request subscriptionRequest;
    private boolean subscriptionRefresh;
    private boolean subscriptionAutomatic;
    private boolean busy;
    private boolean pinging;
    private boolean awaitingVpnPermission;
    private String page = "home";
    private String draft = "";
    private boolean draftInitialized;
    private String error = "";
    private final ArrayDeque<String> history = new ArrayDeque<>();
    private Map<String, Integer> latency = new HashMap<>();
    private int latencySeconds;
    private long latencyDeadline;
    private long latencyGeneration;
    private Profiles.Profile selected;
    private LinearLayout root;
    private LinearLayout content;
    private String dockSignature = "";

    /**
     * Only one subscription fetch runs at a time; a second call while busy is dropped without any
     * message.
     */
    private void fetch(String address, boolean isRefresh, boolean interactive) {
        if (busy) return;
        if (!canRefreshSubscription()) {
            if (interactive) message(T("Дождитесь завершения подключения", "Wait for the connection to finish"));
            return;
        }
        // While the tunnel is up, only the saved link may be refreshed, so the running connection
        // never loses its subscription.
        if (active() && !address.trim().equals(saved.optString("url").trim())) {
            message(T("Сначала отключите VPN, чтобы изменить ссылку подписки", "Disconnect VPN before replacing the subscription link"));
            return;
        }
        // The refresh is recorded as unsuccessful before parsing, so an invalid address still
        // counts as an attempt.
        recordSubscriptionRefresh(false);
        try {
            SubscriptionAddress.parse(address);
        } catch (Exception badAddress) {
            error = "subscription.url";
            render();
            return;
        }
        SubscriptionClient.Request request =
                new SubscriptionClient.Request(detail -> AppState.log("subscription.request; " + detail));
        // The response handler compares against this field and ignores any request that is no
        // longer the current one.
        subscriptionRequest = request;
        subscriptionRefresh = isRefresh;
        subscriptionAutomatic = !interactive;
        SubscriptionNetworks networks = TunnelService.subscriptionNetworks(
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
        boolean underVpn = networks.throughVpn;
        Network network = (Network) networks.primary;
        Network alternate = (Network) networks.backup;
        // The protected import path is only allowed for a first import with no tunnel running,
        // never for a refresh.
        boolean protectImport = !isRefresh && !active();
        String importPage = page;
        if (interactive) message("");
        draft = address;
        busy = true;
        error = "";
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(root.getWindowToken(), 0);
        render();
        io.execute(() -> {
            SubscriptionClient.Result result = null;
            String failure = "";
            try {
                result = SubscriptionClient.fetchWithFallback(
                        network, alternate, address, store.deviceId(), "1.0.43",
                        protectImport, request);
            } catch (Exception primaryError) {
                // The protected fallback is only tried when the direct fetch failed in a retryable
                // way; other failures are reported as they are.
                if (protectImport && NativeControlPolicy.retryable(primaryError)) {
                    try {
                        result = ProtectedImport.fetch(
                                this, address, store.deviceId(), request);
                    } catch (Exception protectedError) {
                        failure = AppState.subscriptionError(protectedError);
                    }
                } else {
                    failure = AppState.subscriptionError(primaryError);
                }
            }
            // These final copies let the main-thread lambda capture the outcome of the worker
            // thread.
            SubscriptionClient.Result imported = result;
            String fetchError = failure;
            main.post(() -> {
                // A newer request supersedes this one
                if (isDestroyed() || subscriptionRequest != request) return;
                String errorCode = fetchError;
                if (errorCode.isEmpty()) {
                    try {
                        // The response is validated as fresh before anything is written to the
                        // store, so a stale body never replaces the saved one.
                        imported.validateFresh();
                        store.saveSubscription(imported.address, imported.body, imported.usage, imported.reset, protectImport);
                    } catch (Exception e) {
                        errorCode = AppState.subscriptionError(e);
                    }
                }
                boolean removed = false;
                // For a restricted error, the tunnel is only stopped when the stored link is the
                // one just fetched.
                if (!errorCode.isEmpty() && SubscriptionClient.restricted(errorCode)) {
                    try {
                        if (store.read().optString("url").trim().equals(address.trim())) {
                            startService(new Intent(this, TunnelService.class).setAction("fun.belsabex.vpn.STOP"));
                        }
                    } catch (Exception ignored) {
                        AppState.log("vpn.stop-failed");
                    }
                }
                if (errorCode.equals("subscription.device-limit")
                        || errorCode.equals("subscription.access-denied")) {
                    // Drop the stored subscription and stop the tunnel when it belongs to this link
                    try {
                        // removed is set before revoking, so the tunnel is still stopped in the
                        // finally block even if the revoke throws.
                        removed = store.read().optString("url").trim().equals(address.trim());
                        if (removed) store.revokeSubscription(address);
                    } catch (Exception ignored) {
                        AppState.log("storage.revoke-failed");
                    } finally {
                        if (removed) {
                            try {
                                startService(new Intent(this, TunnelService.class).setAction("fun.belsabex.vpn.STOP"));
                            } catch (Exception ignored) {
                                AppState.log("vpn.stop-failed");
                            }
                        }
                    }
                }
                // The request fields are cleared before success work is queued, so later fetches
                // are no longer treated as superseded.
                subscriptionRequest = null;
                subscriptionRefresh = false;
                subscriptionAutomatic = false;
                if (errorCode.isEmpty()) {
                    recordSubscriptionRefresh(true);
                    // The location catalog is refreshed on the same primary network used for the
                    // fetch. It runs off the main thread, then forces the dock to rebuild by
                    // clearing its signature.
                    io.execute(() -> {
                        RemoteLocationCatalog.refresh(getApplicationContext(), network);
                        main.post(() -> {
                            if (!isDestroyed()) {
                                dockSignature = "";
                                render();
                            }
                        });
                    });
                }
                busy = false;
                error = errorCode;
                // After a revoke, in-memory profiles, selection, latency and draft are reset to
                // match the emptied store.
                if (removed) {
                    reload();
                    profiles = Collections.emptyList();
                    selected = null;
                    latency.clear();
                    draft = "";
                    draftInitialized = false;
                }
                if (errorCode.isEmpty()) {
                    reload();
                    // Only a first import made from an import screen goes back to home and drops
                    // the back history.
                    if (!isRefresh && importSurface()) {
                        page = "home";
                        history.clear();
                    }
                    draft = "";
                    draftInitialized = false;
                    AppState.log("subscription.updated; " +
                            (underVpn ? "vpn-network" : "direct-network") +
                            "; locations=" + profiles.size());
                } else {
                    AppState.log(errorCode);
                }
                render();
                // The confirmation is skipped if the user left the page that started the refresh.
                if (errorCode.isEmpty() && isRefresh && interactive && page.equals(importPage)) {
                    message(T("Локации обновлены", "Locations refreshed"));
                }
            });
        });
    }

    private void ping() {
        if (pinging || busy) return;
        long generation = beginLatencyMeasurement();
        // The profile list and subscription state are copied now, so the worker measures a fixed
        // list and the result can be checked for staleness.
        List<Profiles.Profile> originalProfiles = new ArrayList<>(profiles);
        String originalUrl = saved.optString("url");
        String originalBody = saved.optString("body");
        ConnectionLifecycle.Phase originalPhase = AppState.connection.phase();
        String originalProfile = AppState.connection.profileId();
        io.execute(() -> {
            Map<String, Integer> result;
            try {
                result = Latency.measure((ConnectivityManager)
                        getSystemService(CONNECTIVITY_SERVICE), originalProfiles);
            } catch (Exception failed) {
                // A null result means the measurement failed as a whole. This differs from an
                // empty or partial map.
                result = null;
            }
            Map<String, Integer> measured = result;
            main.post(() -> finishLatencyMeasurement(generation, originalUrl, originalBody,
                    originalPhase, originalProfile, measured));
        });
    }

    private long beginLatencyMeasurement() {
        message("");
        pinging = true;
        latency.clear();
        latencySeconds = 0;
        latencyDeadline = 0;
        // Each measurement gets a new generation, and results carrying an older generation are
        // ignored.
        latencyGeneration += 1;
        render();
        return latencyGeneration;
    }

    private void finishLatencyMeasurement(long generation, String originalUrl, String originalBody,
            ConnectionLifecycle.Phase originalPhase, String originalProfile,
            Map<String, Integer> result) {
        // A superseded or late result leaves pinging and the display untouched for the newer run.
        if (isDestroyed() || generation != latencyGeneration) return;
        pinging = false;
        // Discard results measured against a subscription or connection that has since changed
        if (!originalUrl.equals(saved.optString("url"))
                || !originalBody.equals(saved.optString("body"))
                || originalPhase != AppState.connection.phase()
                || !Objects.equals(originalProfile, AppState.connection.profileId())) {
            latency.clear();
            render();
            return;
        }
        // Latency values are kept for a 10-second countdown, which only starts when at least one
        // entry was returned.
        latency = result == null ? new HashMap<>() : result;
        if (!latency.isEmpty()) {
            latencyDeadline = SystemClock.elapsedRealtime() + 10_000;
            latencySeconds = 10;
        }
        render();
        int available = 0;
        // Entries with null values are servers that could not be reached. For example, 3 non-null
        // values in a map of 5 gives "3 / 5".
        if (result != null) for (Integer value : result.values()) if (value != null) ++available;
        if (page.equals("home")) message(result == null
                ? T("Сеть недоступна или изменилась. Повторите замер.", "The network is unavailable or changed. Measure again.")
                : available == 0
                ? T("Не удалось измерить пинг напрямую. В этой сети доступ к серверам может быть ограничен; VPN всё ещё может работать.", "Direct ping could not be measured. This network may restrict server access; the VPN may still work.")
                : T("Пинг измерен: ", "Ping measured: ") + available + " / " + result.size());
    }

    private void settingsPage() {
        settingsGroup(T("Подключение", "Connection"), () -> {
            setting(R.drawable.ic_globe, T("Исключения сайтов", "Website exceptions"),
                    "", () -> navigate("sites")).setTag("settings.sites");
            setting(R.drawable.ic_mobile, T("Маршрутизация приложений", "Application routing"),
                    T("Три режима", "Three modes"), () -> navigate("apps"));
        });
        settingsGroup(T("Приложение", "Application"), () -> {
            setting(R.drawable.ic_settings, T("Тема", "Theme"), appearanceLabel(),
                    () -> {
                // Changing the theme is refused while a fetch, ping or VPN permission request is
                // pending.
                if (busy || pinging || awaitingVpnPermission) {
                    message(T("Дождитесь завершения текущей операции", "Wait for the current operation to finish"));
                    return;
                }
                new MaterialAlertDialogBuilder(this)
                        .setTitle(T("Тема", "Theme"))
                        .setSingleChoiceItems(new String[]{
                                T("Тёмная", "Dark"),
                                T("Светлая", "Light"),
                                T("Чёрная (OLED)", "Black (OLED)"),
                                T("Как на устройстве", "System default")},
                                "system".equals(BelsaBexApplication.appearance(this)) ? 3
                                        : BelsaBexApplication.oled(this) ? 2
                                        : BelsaBexApplication.light(this) ? 1 : 0,
                                (dialog, which) -> {
                            dialog.dismiss();
                            chooseAppearance(which);
                        })
                        .setNegativeButton(T("Отмена", "Cancel"), null)
                        .show();
            });
            setting(R.drawable.ic_globe, T("Язык", "Language"),
                    ru() ? "Русский" : "English",
                    () -> new MaterialAlertDialogBuilder(this)
                            .setTitle(T("Язык", "Language"))
                            .setSingleChoiceItems(new String[]{"Русский", "English"},
                                    ru() ? 0 : 1, (dialog, which) -> {
                                // The language is saved before the notification refresh, so the
                                // notification reads the new value.
                                getSharedPreferences("settings", MODE_PRIVATE).edit()
                                        .putString("language", which == 0 ? "ru" : "en").apply();
                                TunnelService.refreshNotification();
                                dialog.dismiss();
                                render();
                            })
                            .setNegativeButton(T("Отмена", "Cancel"), null)
                            .show());
            settingToggle(R.drawable.ic_refresh, T("Подключаться при запуске", "Connect on launch"),
                    "settings.autoConnect", "autoConnect");
            // The Quick Settings tile API exists only from Android API 24.
            if (Build.VERSION.SDK_INT >= 24) {
                setting(R.drawable.ic_settings, T("Быстрое управление", "Quick Settings"),
                        T("Кнопка VPN в шторке", "VPN tile in the system panel"), this::addQuickTile);
            }
        });
        settingsGroup(T("Помощь", "Help"), () -> {
            setting(R.drawable.ic_latency, T("Диагностика", "Diagnostics"),
                    T("Журнал подключения", "Connection log"), () -> openDiagnostics(""));
            setting(R.drawable.ic_mobile, T("Поддержка", "Support"),
                    T("Связаться в Telegram", "Contact us on Telegram"),
                    () -> open("https://t.me/example_helpdesk"));
            setting(R.drawable.ic_vpn, T("Бот и подписка", "Bot and subscription"),
                    T("Продление и управление устройствами", "Renew and manage devices"),
                    () -> open("https://t.me/example_assistant"));
        });
        settingsGroup(T("О приложении", "About"), () ->
                setting(R.drawable.ic_vpn, T("О приложении", "About"), "1.0.43 (93)",
                        () -> navigate("about")).setTag("settings.about"));
        MaterialButton remove = button(T("Удалить подписку", "Remove subscription"), false, this::forget);
        remove.setTag("settings.remove");
        remove.setTextColor(color(R.color.error));
        // Removing is disabled while connected, during a fetch, or when there are no profiles to
        // remove.
        remove.setEnabled(!active() && !busy && !profiles.isEmpty());
        content.addView(remove);
        gap(8);
        content.addView(secondary(T("Удаляется только локальная копия. Устройствами можно управлять в боте.", "Only the local copy is removed. Manage devices in the bot.")));
    }

}
