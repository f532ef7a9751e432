/*
 * Drives the QR scanner activity under Robolectric with camera permission granted. A blank preview
 * frame must leave it open, and a frame with a drawn QR code must finish it with the decoded text
 * as its OK result. Pausing it must then release the camera. A second test taps the photo option
 * and expects an OK result that flags an image request instead of an address.
 */
package fun.belsabex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QRCameraActivityTest {
    @Test public void aCameraFrameHoldingAQrCodeAnswersItsAddress() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<QRCameraActivity> controller =
                Robolectric.buildActivity(QRCameraActivity.class).setup();
        QRCameraActivity activity = controller.get();
        // The activity's private camera field is read so the test can set the preview size and
        // fire the shadow's preview callback by hand.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Parameters parameters = camera.getParameters();
        // 320x240 must match the buffers below, which hold width*height luma bytes plus half as
        // much again: 320*240*3/2 = 115200 bytes.
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        ShadowActivity result = shadowOf(activity);

        // A frame with no code leaves the scanner waiting for the next one.
        byte[] blank = new byte[320 * 240 * 3 / 2];
        // All bytes at 255 make the luma plane uniformly white, so the scanner finds no code and
        // keeps waiting.
        Arrays.fill(blank, (byte) 255);
        shadowOf(camera).invokePreviewCallback(blank);
        assertTrue(!activity.isFinishing());

        BitMatrix code = new QRCodeWriter().encode(
                "https://sub.vpn-provider.example/s/token", BarcodeFormat.QR_CODE, 200, 200);
        byte[] frame = blank.clone();
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Only luma bytes are written, and dark modules become 0 at (y+20)*320 + x+60.
                // This places the 200x200 code at 60 px from the left and 20 px from the top, so
                // it ends at 260 and 220, inside the frame with a white margin around it.
                if (code.get(x, y)) frame[(y + 20) * 320 + x + 60] = 0;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("https://sub.vpn-provider.example/s/token",
                result.getResultIntent().getStringExtra("qr.address"));
        // Pausing must release the camera, which the shadow records.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test public void thePhotoChoiceAnswersQrImage() {
        QRCameraActivity activity = Robolectric.buildActivity(QRCameraActivity.class).setup().get();
        // The photo option is found by its view tag rather than its text, so the lookup does not
        // depend on the language.
        activity.getWindow().getDecorView().findViewWithTag("qr.image").performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("qr.image", false));
    }
}
