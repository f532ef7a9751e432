package fun.belsabex.vpn;

import androidx.appcompat.app.AppCompatActivity;
import fun.belsabex.vpn.platform.Profiles;
import java.util.Collections;
import java.util.List;

/**
 * Main screen activity. This part keeps the loaded profiles and turns dotted error keys into
 * localized user messages.
 */
public final class MainActivity extends AppCompatActivity {

    /**
     * Starts as an empty, immutable list rather than null, so errorText can call isEmpty before
     * any profiles are loaded.
     */
    private List<Profiles.Profile> profiles = Collections.emptyList();

    // Maps an error key to a user-facing message; T picks the Russian or English text.
    private String errorText(String raw) {
        // Checks run top to bottom and the first hit wins, so each exact key must sit above any
        // prefix test that also covers it. raw must not be null: the constant-first equals calls
        // tolerate null, but the first startsWith below would throw NullPointerException.
        if ("vpn.rtc-expired".equals(raw) || "vpn.rtc.expired".equals(raw)) {
            return T("Срок тестового RTC-сервера истёк. Запросите новую тестовую сборку. Подписка и настройки сохранены.",
                    "The test RTC server has expired. Request a new test build. Your subscription and settings are preserved.");
        }
        if ("vpn.wdtt-expired".equals(raw)) {
            return T("Срок закрытого теста истёк. Запросите новую тестовую сборку. Подписка и настройки сохранены.",
                    "The closed trial has expired. Request a new test build. Your subscription and settings are preserved.");
        }
        // The exact "vpn.wdtt-expired" test above must stay above this prefix test, because that
        // key also starts with "vpn.wdtt" and would otherwise get the generic bypass message.
        if (raw.startsWith("vpn.wdtt")) {
            return T("Не удалось подключить обход ограничений. Повторите попытку в той же сети и отправьте журнал из диагностики. Подписка и настройки сохранены.",
                    "Could not connect using restriction bypass. Retry on the same network and send the diagnostics log. Your subscription and settings are preserved.");
        }
        // Both expired spellings tested above also start with "vpn.rtc", so they must stay before
        // this line. Only the other "vpn.rtc" keys reach this line.
        if (raw.startsWith("vpn.rtc")) {
            return T("Не удалось подключиться к тестовому RTC-серверу. Проверьте интернет и повторите попытку. Если ошибка сохраняется, отправьте журнал из диагностики. Прямое подключение вместо RTC не выполняется.",
                    "Could not connect to the test RTC server. Check your connection and retry. If it persists, send the diagnostics log. The app does not fall back to a direct connection.");
        }
        if ("native.bypass-maintenance".equals(raw)) {
            return T("Обход белых списков временно недоступен. Выключите обход для обычного VPN. Если сеть пропускает только белые списки, дождитесь восстановления. Подписка и настройки сохранены.",
                    "Allowlist bypass is temporarily unavailable. Turn bypass off for regular VPN. If your network allows only allowlisted sites, wait for service restoration. Your subscription and settings are preserved.");
        }
        if ("native.update-required".equals(raw)) {
            return T("Эта версия BelsaBex больше не поддерживается. Обновите приложение в настройках. Подписка и ваши настройки сохранены.",
                    "This BelsaBex version is no longer supported. Update the app in Settings. Your subscription and settings are preserved.");
        }
        if ("native.unavailable".equals(raw)) {
            return T("Не удалось связаться с сервисом подключения — напрямую или через обход. Это возможно и при выборе страны вручную. Повторите подключение; если ошибка сохраняется, отправьте диагностику в поддержку.",
                    "Could not reach the connection service, directly or through the bypass route. This can also happen with a manually selected country. Retry the connection; if it persists, send Diagnostics to support.");
        }
        if ("native.unauthorized".equals(raw)) {
            return T("Подписка или устройство не прошли проверку доступа. Проверьте подписку; если она активна, обратитесь в поддержку.",
                    "The subscription or device was not authorized. Check your subscription; if it is active, contact support.");
        }
        if ("native.rate-limited".equals(raw)) {
            return T("Слишком много проверок подключения. Подождите минуту и попробуйте снова.",
                    "Too many connection checks. Wait a minute and try again.");
        }
        if ("native.no-route".equals(raw)) {
            return T("Рабочий маршрут не найден. Проверьте интернет или попробуйте другую страну.",
                    "No working route was found. Check your internet connection or try another country.");
        }
        // A cancelled native step and a network change during connect share one message.
        if ("native.cancelled".equals(raw) || "vpn.network-changed".equals(raw)) {
            return T("Сеть изменилась во время подключения. Подключитесь снова.",
                    "The network changed during connection. Connect again.");
        }
        // Every "native." key not matched above lands here. A new exact "native." key must go
        // before this line, or it never gets its own text.
        if (raw.startsWith("native.")) {
            return T("Маршруты устарели или не прошли проверку. Повторите подключение; если ошибка сохраняется, откройте диагностику.",
                    "Route data expired or failed validation. Connect again; if it persists, open Diagnostics.");
        }
        // "site.sniffing" must come before the "site." prefix test below, which would otherwise
        // claim it.
        if ("site.sniffing".equals(raw)) {
            return T(
                "В подписке есть ограничения распознавания доменов, несовместимые с вашими исключениями сайтов. VPN не запущен. Проверьте правила сайтов или обратитесь в поддержку.",
                "Your subscription’s domain detection restrictions conflict with your website exceptions. VPN was not started. Review website rules or contact support."
            );
        }
        // Any other "site." key lands here. The message tells the user the VPN was not started.
        if (raw.startsWith("site.")) {
            return T("Не удалось применить сохранённые правила сайтов. VPN не запущен, чтобы не изменить маршрутизацию без вашего согласия. Откройте диагностику в разделе помощи.",
                    "Could not apply saved website rules. VPN was not started to avoid changing your routing without consent. Open Diagnostics under Help.");
        }
        // The exact "vpn." keys from here down sit above the final "vpn." prefix test, which would
        // otherwise swallow them.
        if ("vpn.health-unconfirmed".equals(raw)) {
            return T("Несколько проверок HTTPS через VPN не прошли. Возможно, недоступна сеть или сами проверочные адреса. Туннель не отключён автоматически. Если сайты тоже не открываются, переподключитесь или выберите другую локацию.",
                            "Several HTTPS checks through the VPN failed. The network or the check endpoints may be unavailable. The tunnel was not disconnected automatically. If websites also fail, reconnect or select another location.");
        }
        if ("vpn.network-blocked".equals(raw)) {
            return T("Android сообщил, что ограничил BelsaBex Connect доступ к текущей сети. Проверьте ограничения фоновой работы, батареи и передачи данных для приложения. Причина ограничения не передаётся системе VPN. После снятия ограничения проверка соединения возобновится автоматически; переустанавливать приложение или удалять подписку не нужно.",
                            "Android reported that BelsaBex Connect cannot access the current network. Check the app’s background, battery and data restrictions. Android does not report the reason to the VPN. Connection checks resume automatically when the restriction is lifted; no reinstall or subscription removal is needed.");
        }
        if ("vpn.cleanup-failed".equals(raw)) {
            return T("Системный компонент не завершил работу. Новое подключение заблокировано, чтобы не запустить второй туннель. Скопируйте диагностику. Затем принудительно остановите BelsaBex Connect в настройках Android и откройте приложение снова.",
                            "The VPN component did not stop. A new connection is blocked to avoid a second tunnel. Copy diagnostics, then force stop BelsaBex Connect in Android settings and reopen the app.");
        }
        if ("subscription.device-limit".equals(raw)) {
            return T("Нет свободного места для нового приложения. При переходе с другого VPN-клиента сначала удалите подписку в нём. Затем в боте откройте «Моя подписка → Устройства», удалите запись старого клиента и повторите добавление здесь. Сбрасывать все устройства не нужно.",
                            "No free device slot for this app. If moving from another VPN client, remove the subscription from that app first. Then open My subscription → Devices in the bot, remove the old client’s entry and retry here. You do not need to reset every device.");
        }
        if ("subscription.url".equals(raw)) {
            return T("Вставьте полную HTTPS-ссылку из бота BelsaBex.",
                    "Paste the full HTTPS link from the BelsaBex bot.");
        }
        if ("subscription.expired".equals(raw)) {
            return T("Подписка недоступна. Проверьте её состояние в боте.",
                    "Subscription unavailable. Check its status in the bot.");
        }
        if ("subscription.expired".equals(raw) || "native.account-expired".equals(raw)) {
            return T("Срок подписки истёк. Продлите её в боте и обновите подписку.",
                    "Your subscription expired. Renew it in the bot, then refresh.");
        }
        if ("subscription.limited".equals(raw) || "native.account-limited".equals(raw)) {
            return T("Лимит трафика исчерпан. Проверьте тариф и дату сброса в боте.",
                    "Traffic limit reached. Check your plan and reset date in the bot.");
        }
        if ("subscription.disabled".equals(raw) || "native.account-disabled".equals(raw)) {
            return T("Подписка отключена. Обратитесь в поддержку.",
                    "Your subscription is disabled. Contact support.");
        }
        if ("subscription.access-denied".equals(raw) || "native.revoked".equals(raw)) {
            return T(
                    "Доступ отозван. Проверьте подписку и устройства в боте, затем добавьте действующую ссылку.",
                    "Access was revoked. Check your subscription and devices in the bot, then import a valid link.");
        }
        if ("subscription.http-404".equals(raw) || "subscription.http-410".equals(raw)) {
            return T("Сервер не нашёл подписку по этой ссылке. Скопируйте актуальную ссылку в боте. Если ошибка повторится, отправьте журнал в поддержку.",
                    "The server could not find a subscription at this link. Copy the current link from the bot. If this happens again, send the error log to support.");
        }
        if ("subscription.http-429".equals(raw)) {
            return T("Сервер просит подождать перед следующей попыткой. Повторите добавление позже.",
                    "The server asked you to wait before trying again. Retry later.");
        }
        // String.matches tests the whole key, so "subscription.http-503" matches while
        // "subscription.http-5031" and "subscription.http-50" do not. Only three-digit codes from
        // 500 to 599 get this message.
        if (raw.matches("subscription.http-5[0-9]{2}")) {
            return T("Сервис подписок временно не отвечает корректно. Повторите попытку позже; удалять подписку не нужно.",
                    "The subscription service is temporarily returning an error. Retry later; you do not need to remove your subscription.");
        }
        if ("subscription.format".equals(raw)) {
            return T("В ответе сервера нет подходящих локаций. Проверьте ссылку в боте; если она верная, отправьте журнал в поддержку.",
                    "The server response contains no usable locations. Check the link in the bot; if it is correct, send the error log to support.");
        }
        if ("subscription.network".equals(raw)) {
            return T("Сеть прервала загрузку подписки. Попробуйте Wi-Fi или мобильный интернет и повторите попытку.",
                    "The network interrupted the subscription download. Try Wi-Fi or mobile data, then retry.");
        }
        if ("subscription.dns".equals(raw)) {
            return T("Не удалось найти сервер подписок в этой сети. Попробуйте Wi-Fi или мобильный интернет и повторите добавление.",
                    "Could not resolve the subscription server on this network. Try Wi-Fi or mobile data, then retry.");
        }
        if ("subscription.timeout".equals(raw)) {
            return T("Сервер подписок не ответил вовремя. Проверьте интернет и повторите попытку.",
                    "The subscription server did not respond in time. Check your internet connection and retry.");
        }
        if ("subscription.tls".equals(raw)) {
            return T("Не удалось установить защищённое соединение с сервером. Проверьте дату и время устройства. Если ошибка повторится, отправьте журнал в поддержку.",
                    "Could not establish a secure connection to the server. Check the device date and time. If this happens again, send the error log to support.");
        }
        // Exact storage keys come before the "storage." catch-all below.
        if ("storage.decrypt".equals(raw)) {
            return T("Не удалось расшифровать сохранённые данные. Это локальная ошибка, не ошибка интернета. Можно восстановить хранилище ниже; сначала прочитайте предупреждение.",
                    "Saved data could not be decrypted. This is a local error, not an internet failure. You can recover storage below; read the warning first.");
        }
        // Both recovery keys share the message saying connection stays blocked until recovery
        // finishes.
        if ("storage.recovery-pending".equals(raw) || "storage.recovery".equals(raw)) {
            return T("Восстановление хранилища не завершено. Зашифрованные данные сохранены, подключение заблокировано. Повторите восстановление или отправьте диагностику в поддержку.",
                    "Storage recovery is incomplete. Encrypted data is preserved and connection is blocked. Retry recovery or send diagnostics to support.");
        }
        // Remaining "storage." keys say existing data was not replaced.
        if (raw.startsWith("storage.")) {
            return T("Не удалось прочитать или сохранить подписку. Ваши данные не заменены. Откройте диагностику.",
                    "Could not read or save the subscription. Existing data was not replaced. Open diagnostics.");
        }
        // Every "configuration." key gets one message, because no exact configuration key is
        // tested.
        if (raw.startsWith("configuration.")) {
            return T("Конфигурация не поддерживается. Обновите подписку; если ошибка повторится, обратитесь в поддержку.",
                    "Unsupported configuration. Refresh your subscription; contact support if the problem continues.");
        }
        if ("vpn.offline".equals(raw)) {
            return T("Нет доступной сети. Проверьте Wi-Fi или мобильный интернет.",
                    "No network available. Check Wi-Fi or mobile data.");
        }
        if ("vpn.https-timeout".equals(raw) || "vpn.timeout".equals(raw)) {
            return T("Сервер не ответил вовремя. Проверьте интернет или выберите другую локацию.",
                    "The server did not respond in time. Check your internet connection or try another location.");
        }
        // Exact update keys come first. Every other "update." key falls to the security-check
        // message below.
        if ("update.missing".equals(raw)) {
            return T("Android удалил временный APK. Скачайте обновление заново.",
                    "Android removed the temporary APK. Download the update again.");
        }
        if ("update.storage".equals(raw)) {
            return T("Не удалось сохранить APK. Проверьте свободное место и повторите загрузку.",
                    "Could not save the APK. Check free storage and download again.");
        }
        if ("update.network".equals(raw) || "update.timeout".equals(raw)) {
            return T("Загрузка прервалась. Повторите её или откройте релиз на GitHub.",
                    "The download was interrupted. Retry or open the release on GitHub.");
        }
        // Any "update." key not matched above is reported as a failed security check with nothing
        // installed.
        if (raw.startsWith("update.")) {
            return T("APK не прошёл проверку безопасности. Ничего не установлено. Откройте релиз на GitHub.",
                    "The APK failed security checks. Nothing was installed. Open the release on GitHub.");
        }
        // "vpn.permission-policy" also starts with "vpn.permission", so it must remain above the
        // next test.
        if ("vpn.permission-policy".equals(raw)) {
            return T("Администратор устройства или рабочего профиля запретил настройку VPN. Обратитесь к нему, чтобы разрешить BelsaBex. Приложение не может изменить эту политику.",
                            "Your device or work-profile administrator has restricted VPN configuration. Ask them to allow BelsaBex. The app cannot change this policy.");
        }
        if (raw.startsWith("vpn.permission")) {
            return T("Android не предоставил разрешение на VPN. Повторите системный запрос. Если окно не появляется, проверьте постоянный VPN другого приложения в настройках Android.",
                            "Android did not grant VPN permission. Retry the system request. If no dialog appears, check another app’s Always-on VPN in Android settings.");
        }
        // Last resort for "vpn." keys. It sits after every exact and narrower "vpn." check.
        if (raw.startsWith("vpn.")) {
            return T("Подключиться не удалось. Попробуйте другую локацию или откройте диагностику. Другой VPN может мешать подключению.",
                    "Could not connect. Try another location or open diagnostics. Another VPN may interfere.");
        }
        // Fallback for any key that no branch above matches. The extra sentence is added only when
        // profiles is non-empty: with saved profiles the message ends with the locations-preserved
        // text, and with none it ends after the retry advice.
        return T("Не удалось загрузить подписку. Проверьте сеть и ссылку и попробуйте снова.",
                "Could not load the subscription. Check your network and link, then retry.")
                + (profiles.isEmpty() ? "" : T(" Прежние локации сохранены.", " Existing locations are preserved."));
    }

}
