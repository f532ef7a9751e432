package fun.belsabex.vpn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Full-window glow along the screen edges that acknowledges turning bypass on. It is hidden while
 * idle and takes no touches; MainActivity draws it above every other view.
 */
final class BypassEdgeFeedbackView extends View {
    private static final long DURATION_MILLISECONDS = 900L;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable hide = this::cancel;
    private long start;
    private boolean animated;

    BypassEdgeFeedbackView(Context context) {
        super(context);
        setVisibility(GONE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    /**
     * Shows the glow once and hides it after 900 ms. Animated, it rises and fades; otherwise it
     * holds steady for that time.
     */
    void play(boolean animated) {
        this.animated = animated;
        start = SystemClock.uptimeMillis();
        removeCallbacks(hide);
        postDelayed(hide, DURATION_MILLISECONDS);
        setVisibility(VISIBLE);
        invalidate();
    }

    void cancel() {
        removeCallbacks(hide);
        setVisibility(GONE);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        paint.setShader(new LinearGradient(0, 0, width, height,
                ContextCompat.getColor(getContext(), R.color.bypass_edge_blue),
                ContextCompat.getColor(getContext(), R.color.bypass_edge_teal),
                Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float progress = Math.min(1f,
                (SystemClock.uptimeMillis() - start) / (float) DURATION_MILLISECONDS);
        paint.setAlpha(animated ? (int) (255 * Math.sin(Math.PI * progress)) : 255);
        float inset = paint.getStrokeWidth() / 2;
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, paint);
        if (animated) postInvalidateOnAnimation();
    }
}
