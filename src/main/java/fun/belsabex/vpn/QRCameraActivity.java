/*
 * Builds a full-screen preview with a hint and a photo button, then decodes live preview frames
 * until one yields a result. onResume and a granted permission both call open(), and open() and
 * surfaceCreated both call startPreview(), which starts only once both the camera and the surface
 * exist, so either may arrive first. Frames come one at a time through a one-shot preview
 * callback; onPreviewFrame either finishes with the address or arms the callback again. The camera
 * field and the surface flag are the state these callbacks share, and onPause gives the camera
 * back.
 */
package fun.belsabex.vpn;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera scanner that the import screen starts for a result. It answers RESULT_OK with the string
 * extra "qr.address" once a preview frame holds exactly one subscription address, or with the
 * boolean extra "qr.image" when the person picks a photo instead. Back cancels.
 */
public final class QRCameraActivity extends Activity
        implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Kept so startPreview can attach the preview surface whenever the camera and surface both
     * become available.
     */
    private SurfaceHolder holder;
    /**
     * True from surfaceCreated until surfaceDestroyed; startPreview does nothing while it is
     * false.
     */
    private boolean surface;
    /**
     * Null whenever the camera is not held; open() returns early while it is set, so a resume
     * followed by a permission grant does not open it twice.
     */
    private Camera camera;
    private TextView hint;
    /**
     * True for any stored language but "en", including the "ru" default.
     */
    private boolean ru;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The preview is turned for a portrait screen, so the screen is held in portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ru = !"en".equals(getSharedPreferences("settings", MODE_PRIVATE).getString("language", "ru"));
        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        SurfaceView preview = new SurfaceView(this);
        holder = preview.getHolder();
        holder.addCallback(this);
        frame.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setGravity(Gravity.CENTER_HORIZONTAL);
        bar.setPadding(0, 0, 0, Math.round(24 * getResources().getDisplayMetrics().density));
        hint = new TextView(this);
        hint.setTextColor(Color.WHITE);
        hint.setText(ru ? "Наведите камеру на QR-код" : "Point the camera at a QR code");
        bar.addView(hint);
        Button photo = new Button(this);
        photo.setText(ru ? "QR из фото" : "QR from photo");
        photo.setTag("qr.image");
        photo.setOnClickListener(view -> {
            setResult(RESULT_OK, new Intent().putExtra("qr.image", true));
            finish();
        });
        bar.addView(photo);
        frame.addView(bar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(frame);
        // Without the permission, the open() from onResume returns at once and the camera is
        // opened from onRequestPermissionsResult instead.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        open();
    }

    @Override
    protected void onPause() {
        // The camera is shared with other apps, so it is held only while this screen is in front.
        if (camera != null) {
            // Nulling the field afterwards also stops onPreviewFrame from re-arming, because it
            // checks this.camera before asking for the next frame.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // An empty results array, as when the request is interrupted, counts as a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) open();
        else hint.setText(ru ? "Нет доступа к камере" : "No camera access");
    }

    private void open() {
        if (camera != null
                || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Camera.open returns null when the device has no back-facing camera and throws when the
        // camera is busy or cannot be opened; both cases end with the same hint.
        try {
            camera = Camera.open();
        } catch (RuntimeException busy) {
            camera = null;
        }
        if (camera == null) {
            hint.setText(ru ? "Камера недоступна" : "Camera unavailable");
            return;
        }
        // Turns the preview, which the sensor delivers in landscape, to match the portrait
        // orientation fixed in onCreate.
        camera.setDisplayOrientation(90);
        Camera.Parameters parameters = camera.getParameters();
        List<String> focus = parameters.getSupportedFocusModes();
        // Continuous focus is set only when the device lists it; otherwise the default parameters
        // stay untouched.
        if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // Armed before the preview starts, so the first frame is delivered to onPreviewFrame.
        camera.setOneShotPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        if (camera == null || !surface) return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException error) {
            hint.setText(ru ? "Камера недоступна" : "Camera unavailable");
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = false;
        // Only the preview stops here; the camera itself stays held until onPause.
        if (camera != null) camera.stopPreview();
    }

    /**
     * Preview frames are NV21, whose first width × height bytes are the luminance that zxing
     * reads. One frame is read at a time; a frame without exactly one subscription address asks
     * for the next.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The width and height bound the luminance plane, so a 640 × 480 preview reads the first
        // 307,200 bytes of the frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            var source = new PlanarYUVLuminanceSource(
                    data, size.width, size.height, 0, 0, size.width, size.height, false);
            var text = new ArrayList<String>();
            // decodeMultiple throws when the frame holds no QR code, which lands in the catch
            // below and asks for another frame.
            for (Result result : new QRCodeMultiReader().decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(source)))) {
                text.add(result.getText());
            }
            // select runs inside the try, so an exception it throws also re-arms the callback
            // instead of finishing.
            setResult(RESULT_OK, new Intent().putExtra("qr.address", QRImages.select(text)));
            finish();
        } catch (Exception unreadable) {
            // The field is checked rather than the parameter, so no frame is requested once
            // onPause has released the camera.
            if (this.camera != null) this.camera.setOneShotPreviewCallback(this);
        }
    }
}
