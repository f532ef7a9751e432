/*
 * Drives two settings pages. In the site rules editor it checks rejected, duplicate, wildcard and
 * over-limit input, editing and deleting rows through their popup menus, and the prompt for
 * unsaved edits. It then checks that the saved rule reaches the configuration GoCoreShadow records
 * on connect. On the application routing page it checks hidden apps, sort order, search filtering
 * and the three routing modes. Apply and reconnect must leave the chosen app and mode in AppState
 * once the tunnel is back up.
 */
package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import fun.belsabex.vpn.core.ConnectionLifecycle.Phase;
import fun.belsabex.vpn.platform.SecureStore;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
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
        // The input is polled through Screen.await because it may turn enabled only after the page
        // is shown.
        Screen.await(() -> input.isEnabled());
        input.setText("not an address!");
        Screen.tap(screen, "Добавить в список");
        // Invalid input adds no rule.
        assertEquals(0, new SecureStore(app).siteRules().size());
        input.setText("example.org");
        Screen.tap(screen, "Добавить в список");
        input.setText("example.org");
        Screen.tap(screen, "Добавить в список");
        // Adding a host already in the list reports that no new addresses were found.
        assertNotNull(Screen.find(screen, "Новых адресов нет"));
        input.setText("*.com");
        Screen.tap(screen, "Добавить в список");
        // A wildcard over a bare top-level domain is refused with a prompt to check the address.
        assertNotNull(Screen.find(screen, "Проверьте адрес."));
        StringBuilder many = new StringBuilder();
        // 128 new hosts on top of example.org would make 129 rules, one over the limit. The whole
        // batch is therefore refused with the limit message, and none of it is kept.
        for (int i = 0; i < 128; i++) many.append("host").append(i).append(".example.net\n");
        input.setText(many);
        Screen.tap(screen, "Добавить в список");
        assertNotNull(Screen.find(screen, "Не более 128 правил."));
        // The row's menu: edit the rule, then add another and remove it.
        Screen.tap(screen, "Действия: example.org");
        // Menu item 1 edits the row and opens a dialog whose input is tagged sites.edit.input.
        menu(1);
        TextView edited = ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewWithTag("sites.edit.input");
        edited.setText("example.net");
        Screen.tap(screen, "Готово");
        input.setText("example.com");
        Screen.tap(screen, "Добавить в список");
        Screen.tap(screen, "Действия: example.com");
        // Menu item 2 removes the row, so its actions label disappears.
        menu(2);
        assertNull(Screen.find(screen, "Действия: example.com"));
        input.setText("");
        // Back with unsaved edits asks first.
        Screen.tap(screen, "Назад");
        // Continuing to edit dismisses the prompt and stays on the page, so Save can still be
        // tapped.
        Screen.tap(screen, "Продолжить редактирование");
        Screen.tap(screen, "Сохранить");
        Screen.await(() -> Screen.find(screen, "Сохранённые правила применяются") != null);
        // One rule remains: example.org became example.net, example.com was removed, and the
        // invalid, duplicate, wildcard and 128-host inputs were never added.
        assertEquals(1, new SecureStore(app).siteRules().size());

        // A null prepare result stands for VPN consent already given, so Connect goes straight to
        // starting the service.
        ShadowVpnService.setPrepareResult(null);
        Screen.tap(screen, "Назад");
        Screen.tap(screen, "Назад");
        Screen.tap(screen, "Подключиться");
        Screen.serve();
        Screen.await(Phase.CONNECTED);
        // The saved rule reaches the core configuration as a quoted domain: entry.
        assertTrue(GoCoreShadow.configuration.contains("\"domain:example.net\""));
    }

    /** Taps the latest popup menu's item of this id. */
    private static void menu(int id) {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
        Screen.idle();
    }

    /**
     * Registers a package through the package manager shadow with only a PackageInfo and
     * ApplicationInfo, putting the label into ApplicationInfo.name.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void chosenAppsApplyOnReconnect() throws Exception {
        install("com.example.browser", "Browser");
        install("com.example.atlas", "Atlas");
        View screen = Screen.connected();
        Screen.tap(screen, "Настройки");
        Screen.tap(screen, "Маршрутизация приложений");
        // Without a launcher activity the browser counts as hidden.
        Screen.tap(screen, "Показывать системные и скрытые приложения");
        // The row may not exist right after the tap, so its tag is polled before it is clicked to
        // select the browser.
        Screen.await(() -> screen.findViewWithTag("apps.com.example.browser") != null);
        ((View) screen.findViewWithTag("apps.com.example.browser")).performClick();
        // By name, then the selected first.
        assertTrue(row(screen, "com.example.atlas") < row(screen, "com.example.browser"));
        // Sorting by name puts Atlas ahead of Browser, and switching to selected-first moves the
        // selected browser ahead.
        Screen.tap(screen, "Сортировка: по названию");
        Screen.tap(screen, "Сначала выбранные");
        assertTrue(row(screen, "com.example.browser") < row(screen, "com.example.atlas"));
        View sort = Screen.find(screen, "Сортировка: сначала выбранные");
        // The search field sits two children before the sort control in the same parent, so it is
        // reached by index. Typing atl leaves only the Atlas row.
        ViewGroup page = (ViewGroup) sort.getParent();
        ((TextInputLayout) page.getChildAt(page.indexOfChild(sort) - 2)).getEditText().setText("atl");
        Screen.idle();
        assertNull(screen.findViewWithTag("apps.com.example.browser"));
        assertNotNull(screen.findViewWithTag("apps.com.example.atlas"));
        // The three modes: bypass (the default), none, only the selected through the VPN.
        Screen.tap(screen, "Выбранные приложения напрямую");
        // Tapping the current mode opens the choice. With no app rules, the list is kept but a
        // notice says it is not applied.
        Screen.tap(screen, "Без правил приложений");
        assertNotNull(Screen.find(screen, "Список сохранён, но не применяется."));
        Screen.tap(screen, "Без правил приложений");
        Screen.tap(screen, "Только выбранные через VPN");
        assertNotNull(Screen.find(screen, "Только выбранные приложения следуют правилам VPN."));
        Screen.tap(screen, "Применить и переподключиться");
        Screen.tap(screen, "Переподключиться");
        // Reconnecting sends two commands. The first is served and the phase must reach IDLE, and
        // only after a second started service appears is it served for CONNECTED.
        Screen.serve();
        Screen.await(Phase.IDLE);
        Screen.await(() -> shadowOf(app).peekNextStartedService() != null);
        Screen.serve();
        Screen.await(Phase.CONNECTED);
        // AppState holds what the reconnected tunnel actually applied: the browser selected
        // earlier, in only_selected mode.
        assertEquals(Collections.singleton("com.example.browser"), AppState.appliedExclusions);
        assertEquals("only_selected", AppState.appliedApplicationMode);
    }

    /**
     * The row's position among its siblings, found by the tag apps. plus the package name, so two
     * positions compare display order.
     */
    private static int row(View screen, String packageName) {
        View row = screen.findViewWithTag("apps." + packageName);
        return ((ViewGroup) row.getParent()).indexOfChild(row);
    }
}
