/*
 * Drives the settings page through Screen taps as a person would. Each test checks what a choice
 * stores in the settings preferences or SecureStore and what it changes on screen: language,
 * connect on launch, the support link, the Quick Settings tile request, removing the subscription,
 * the light and OLED themes, and the notification title following the language. TileRequestShadow
 * holds the tile request the page makes. After each test, any TunnelService a test started is
 * stopped.
 */
package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import fun.belsabex.vpn.platform.SecureStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/** The settings page, as a person changes each setting. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TileRequestShadow.class)
public class SettingsJobsTest {
    /**
     * Runs after every test, including those that never start the service; Screen.stopService
     * returns at once when none was started.
     */
    @After
    public void stop() throws Exception {
        Screen.stopService();
    }

    @Test
    public void settingsChangeLanguageLaunchTileLinksAndForget() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        Screen.saveDemo();
        MainActivity activity = Screen.launch().get();
        View screen = activity.getWindow().getDecorView();
        // No language is stored before this launch, and the screen shows Russian labels, so the
        // first taps use them.
        Screen.tap(screen, "Настройки");

        Screen.tap(screen, "Язык");
        Screen.tap(screen, "English");
        assertEquals("en", settings.getString("language", ""));
        // The English Theme label shows that the page was redrawn in the new language, not only
        // that the preference was written.
        assertNotNull(Screen.find(screen, "Theme"));

        Screen.tap(screen, "Connect on launch");
        assertTrue(settings.getBoolean("autoConnect", false));

        Screen.tap(screen, "Support");
        Intent chat = shadowOf(app).getNextStartedActivity();
        // The support choice starts an external activity, and its intent's data is checked instead
        // of being followed.
        assertEquals("https://t.me/example_helpdesk", chat.getDataString());

        Screen.tap(screen, "Quick Settings");
        assertEquals(VpnTileService.class.getName(), TileRequestShadow.requested.getClassName());
        assertNotNull(Screen.find(screen, "Tile added."));

        Screen.tap(screen, "Remove subscription");
        Screen.tap(screen, "Remove");
        // After confirming removal, the stored record no longer has a url key, and the screen
        // offers adding a subscription again.
        assertFalse(new SecureStore(app).read().has("url"));
        assertNotNull(Screen.find(screen, "Add subscription"));
    }

    @Test
    public void aThemeIsApplied() throws Exception {
        SharedPreferences settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("settings", Context.MODE_PRIVATE);
        View screen = Screen.english(true).get().getWindow().getDecorView();
        Screen.tap(screen, "Settings");
        Screen.tap(screen, "Theme");
        Screen.tap(screen, "Light");
        assertEquals("light", settings.getString("appearance", ""));
        // Choosing Light both stores light and sets the process-wide night mode to NO.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void theOledThemeRecreatesTheActivity() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("appearance", "dark").commit();
        ActivityController<MainActivity> opened = Screen.english(true);
        MainActivity before = opened.get();
        View screen = before.getWindow().getDecorView();
        Screen.tap(screen, "Settings");
        Screen.tap(screen, "Theme");
        Screen.tap(screen, "Black (OLED)");
        assertTrue(opened.get() != before);
        assertEquals((Integer) R.style.Theme_BelsaBex_OLED, shadowOf(opened.get()).callGetThemeResId());
    }

    @Test
    public void theNotificationFollowsTheLanguage() throws Exception {
        View screen = Screen.connected();
        ShadowNotificationManager notices = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class));
        // TunnelService's notification.
        assertEquals("Подключено", notices.getNotification(2400).extras
                .getCharSequence(Notification.EXTRA_TITLE).toString());
        // Notification 2400 starts with the Russian title, and after the language switch the same
        // notification id must carry the English one.
        Screen.tap(screen, "Настройки");
        Screen.tap(screen, "Язык");
        Screen.tap(screen, "English");
        assertEquals("Connected", notices.getNotification(2400).extras
                .getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
