/*
 * Walks through the import screen the way a person adds a subscription: typing a link that is
 * rejected, expired or accepted, refreshing the locations by hand and by the ticker, and filling
 * the link from a QR photo or the camera activity. It also recovers storage that can no longer be
 * decrypted. Activity results are fed back through Robolectric's shadow, and asynchronous outcomes
 * are awaited by the text they put on screen.
 */
package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import fun.belsabex.vpn.platform.SecureStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Adding a subscription as a person does it on the first screen. */
@RunWith(RobolectricTestRunner.class)
public class ImportJobsTest {
    /**
     * The Robolectric application, which provides the cache, the no-backup files and the settings
     * the tests write to.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The link field is a TextInputLayout tagged import.link; text is read and written on the
     * EditText inside it.
     */
    private static TextView link(View screen) {
        return ((TextInputLayout) screen.findViewWithTag("import.link")).getEditText();
    }

    @Test
    public void aLinkImportsTheCataloguesLocationsAndRefreshes() throws Exception {
        View screen = Screen.english(false).get().getWindow().getDecorView();
        // A plain http link is refused with a hint asking for the full HTTPS link.
        link(screen).setText("http://vpn-provider.example/sub/demo");
        Screen.tap(screen, "Add subscription");
        assertNotNull(Screen.find(screen, "Paste the full HTTPS link from the BelsaBex bot."));
        // The lapsed path ends in the expired-subscription message, which arrives asynchronously
        // and so is awaited.
        link(screen).setText("https://vpn-provider.example/sub/lapsed");
        Screen.tap(screen, "Add subscription");
        String expired = "Your subscription expired. Renew it in the bot, then refresh.";
        Screen.await(() -> Screen.find(screen, expired) != null);
        assertNotNull(Screen.find(screen, expired));

        link(screen).setText("https://vpn-provider.example/sub/demo");
        Screen.tap(screen, "Add subscription");
        // The names come from the catalogue the import fetched.
        Screen.await(() -> Screen.find(screen, "Germany, Frankfurt") != null);
        assertNotNull(Screen.find(screen, "Netherlands, Amsterdam"));

        // While the refresh runs, its button is a cancel showing the close icon.
        Screen.find(screen, "Refresh locations").performClick();
        // The button's first child is its icon, and the shadow drawable records that it was made
        // from ic_close.
        ImageView icon = (ImageView) ((ViewGroup) Screen.find(screen, "Cancel refresh")).getChildAt(0);
        assertEquals(R.drawable.ic_close, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Screen.await(() -> Screen.find(screen, "Locations refreshed") != null);
        assertNotNull(Screen.find(screen, "Locations refreshed"));
        // Over 15 minutes on (the saved time on the wall clock, the gate on the looper's), the
        // ticker refreshes by itself.
        long refreshedAt = System.currentTimeMillis() - 16 * 60_000L;
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong("subscriptionRefreshAt", refreshedAt).commit();
        // Advancing the main looper by 16 minutes lets the ticker pass its own gate and refresh.
        ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MINUTES);
        // A refresh time later than the one written proves that the automatic refresh ran.
        assertTrue(app.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getLong("subscriptionRefreshAt", 0) > refreshedAt);
    }

    @Test
    public void aQrPhotoOrTheCameraFillsTheLink() throws Exception {
        MainActivity activity = Screen.launch().get();
        View screen = activity.getWindow().getDecorView();
        // A photo of the bot's QR code.
        BitMatrix code = new QRCodeWriter().encode("https://vpn-provider.example/sub/demo",
                BarcodeFormat.QR_CODE, 300, 300);
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 300; y++) photo.setPixel(x, y, code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        // The PNG goes under the cache's diagnostics folder, so that FileProvider.getUriForFile
        // below can hand it out through the fun.belsabex.vpn.files authority.
        File file = new File(app.getCacheDir(), "diagnostics/qr.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Screen.tap(screen, "Сканировать QR-код");
        Screen.tap(screen, "QR из фото");
        // The photo option opens the system document picker for a result; the FileProvider URI
        // returned plays the chosen photo.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(app, "fun.belsabex.vpn.files", file)));
        Screen.await(() -> Screen.find(screen, "Ссылка распознана") != null);
        assertEquals("https://vpn-provider.example/sub/demo", link(screen).getText().toString());

        // Clearing the field first shows that the camera result fills it, not the earlier photo.
        link(screen).setText("");
        Screen.tap(screen, "Сканировать QR-код");
        Screen.tap(screen, "QR камерой");
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QRCameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera activity hands its decoded link back in the qr.address extra.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("qr.address", "https://vpn-provider.example/sub/demo"));
        Screen.idle();
        assertEquals("https://vpn-provider.example/sub/demo", link(screen).getText().toString());
        Screen.tap(screen, "Добавить подписку");
        Screen.await(() -> Screen.find(screen, "Германия") != null);
        assertNotNull(Screen.find(screen, "Нидерланды"));
    }

    @Test
    public void unreadableStorageIsRecoveredEmpty() throws Exception {
        Screen.saveDemo();
        // Overwriting the sealed subscription file with 64 arbitrary bytes makes the next launch
        // fail to decrypt it.
        File sealed = new File(app.getNoBackupFilesDir(), "subscription.enc");
        Files.write(sealed.toPath(), new byte[64]);
        View screen = Screen.launch().get().getWindow().getDecorView();
        assertNotNull(Screen.find(screen, "Не удалось расшифровать сохранённые данные."));
        // Recovery takes two confirming taps, and once it is done the store holds no subscription
        // url.
        Screen.tap(screen, "Восстановить локальное хранилище…");
        Screen.tap(screen, "Восстановить");
        Screen.await(() -> Screen.find(screen, "Хранилище восстановлено.") != null);
        assertNotNull(Screen.find(screen, "Хранилище восстановлено."));
        assertFalse(new SecureStore(app).read().has("url"));
    }
}
