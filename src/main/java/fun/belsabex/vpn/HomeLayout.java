/*
 * Uses two columns when the width reaches 320 pixels times the font scale. Scales below 1 count as
 * 1, and NaN or non-positive scales count as 1, so scale 1.5 needs 480.
 */
package fun.belsabex.vpn;

final class HomeLayout {
    private HomeLayout() {}

    static int columns(float widthPixels, float fontScale) {
        float safeScale = Float.isNaN(fontScale) || fontScale <= 0f ? 1f : fontScale;
        float wideThreshold = 320f * Math.max(1f, safeScale);
        return widthPixels >= wideThreshold ? 2 : 1;
    }
}
