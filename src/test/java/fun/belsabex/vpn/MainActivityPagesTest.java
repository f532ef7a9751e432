/*
 * Opens every page that MainActivity can navigate to and checks that each shows its toolbar title,
 * a line of its own and real pixels. A subscription is fetched and stored first so home renders
 * its own page. Then, for each page id, the private navigate method is called through reflection,
 * the looper is idled, the visible texts are collected and the window is drawn into a bitmap.
 */
package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import fun.belsabex.vpn.platform.SecureStore;
import fun.belsabex.vpn.platform.SubscriptionClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes drawing produce real pixels, which the bitmap check depends on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityPagesTest {
    @Test public void everyPageThatRenderKnowsOpensAndDraws() throws Exception {
        // A subscription from the local provider (stubs/server), imported as the import page does,
        // so home shows its own page rather than the import form.
        Application app = RuntimeEnvironment.getApplication();
        SecureStore store = new SecureStore(app);
        Network network = app.getSystemService(ConnectivityManager.class).getActiveNetwork();
        SubscriptionClient.Result imported = SubscriptionClient.fetchWithFallback(network, null,
                "https://vpn-provider.example/sub/demo", store.deviceId(), "1.0.43", true,
                new SubscriptionClient.Request());
        store.saveSubscription(imported.address, imported.body, imported.usage, imported.reset, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // navigate is private, so reflection reaches it; it takes the page id as its only
        // argument.
        Method navigate = MainActivity.class.getDeclaredMethod("navigate", String.class);
        navigate.setAccessible(true);
        // Each page with its toolbar title (none on home) and a line of its own.
        String[][] pages = {
                {"home", null, "Локации"},
                {"import", "Подписка", "Добавить подписку"},
                {"settings", "Настройки", "Подключение"},
                {"updates", "Обновления", "Проверять обновления автоматически"},
                {"about", "О приложении", "Приложение"},
                {"sites", "Сайты", "Добавить в список"},
                {"routing", "Раздельное туннелирование", "Сайты без VPN"},
                {"logs", "Диагностика", "Текущий запуск"},
                {"apps", "Маршрутизация приложений", "Показывать системные и скрытые приложения"}};
        for (String[] page : pages) {
            navigate.invoke(activity, page[0]);
            shadowOf(Looper.getMainLooper()).idle();
            View screen = activity.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            shown(screen, texts);
            // The title is the first visible text in depth-first order, so it is compared with
            // texts.get(0).
            if (page[1] != null) assertEquals(page[0], page[1], texts.get(0));
            assertTrue(page[0] + ": " + texts, texts.contains(page[2]));
            // Drawn, the page is more than the window's background: some pixel differs from it.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            boolean drawn = false;
            // The page counts as drawn if any pixel differs from the top-left one, so a blank
            // single-colour window fails.
            for (int pixel : pixels) drawn |= pixel != pixels[0];
            assertTrue(page[0] + " draws", drawn);
        }
    }

    /**
     * Collects the non-empty texts of shown views depth first; a view that is not shown is skipped
     * along with its children.
     */
    private static void shown(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView text && text.getText().length() > 0) texts.add(text.getText().toString());
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) shown(group.getChildAt(i), texts);
    }
}
