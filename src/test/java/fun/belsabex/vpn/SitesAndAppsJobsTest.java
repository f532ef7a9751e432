package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import fun.belsabex.vpn.core.ConnectionLifecycle.Phase;
import fun.belsabex.vpn.platform.SecureStore;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/** The site rules editor and the application routing page. */
@RunWith(RobolectricTestRunner.class)
public class SitesAndAppsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() throws Exception {
        Screen.stopService();
    }

    @Test
    public void siteRulesAreValidatedSavedAndReachTheTunnel() throws Exception {
        Screen.saveDemo();
        View screen = Screen.launch().get().getWindow().getDecorView();
        Screen.tap(screen, "Настройки");
        Screen.tap(screen, "Исключения сайтов");
        TextView input = screen.findViewWithTag("sites.input");
        Screen.await(() -> input.isEnabled());
        input.setText("not an address!");
        Screen.tap(screen, "Добавить в список");
        assertEquals(0, new SecureStore(app).siteRules().size());
        input.setText("example.org");
        Screen.tap(screen, "Добавить в список");
        input.setText("example.org");
        Screen.tap(screen, "Добавить в список");
        assertNotNull(Screen.find(screen, "Новых адресов нет"));
        input.setText("");
        // Back with unsaved edits asks first.
        Screen.tap(screen, "Назад");
        Screen.tap(screen, "Продолжить редактирование");
        Screen.tap(screen, "Сохранить");
        Screen.await(() -> Screen.find(screen, "Сохранённые правила применяются") != null);
        assertEquals(1, new SecureStore(app).siteRules().size());

        ShadowVpnService.setPrepareResult(null);
        Screen.tap(screen, "Назад");
        Screen.tap(screen, "Назад");
        Screen.tap(screen, "Подключиться");
        Screen.serve();
        Screen.await(Phase.CONNECTED);
        assertTrue(GoCoreShadow.configuration.contains("\"domain:example.org\""));
    }

    @Test
    public void chosenAppsApplyOnReconnect() throws Exception {
        PackageInfo browser = new PackageInfo();
        browser.packageName = "com.example.browser";
        browser.applicationInfo = new android.content.pm.ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        browser.applicationInfo.name = "Browser";
        shadowOf(app.getPackageManager()).installPackage(browser);
        Screen.saveDemo();
        ShadowVpnService.setPrepareResult(null);
        View screen = Screen.launch().get().getWindow().getDecorView();
        Screen.tap(screen, "Подключиться");
        Screen.serve();
        Screen.await(Phase.CONNECTED);
        Screen.tap(screen, "Настройки");
        Screen.tap(screen, "Маршрутизация приложений");
        // Without a launcher activity the browser counts as hidden.
        Screen.tap(screen, "Показывать системные и скрытые приложения");
        Screen.await(() -> screen.findViewWithTag("apps.com.example.browser") != null);
        ((View) screen.findViewWithTag("apps.com.example.browser")).performClick();
        Screen.tap(screen, "Применить и переподключиться");
        Screen.tap(screen, "Переподключиться");
        Screen.serve();
        Screen.await(Phase.IDLE);
        Screen.await(() -> shadowOf(app).peekNextStartedService() != null);
        Screen.serve();
        Screen.await(Phase.CONNECTED);
        assertEquals(Collections.singleton("com.example.browser"), AppState.appliedExclusions);
        assertEquals("bypass", AppState.appliedApplicationMode);
    }
}
