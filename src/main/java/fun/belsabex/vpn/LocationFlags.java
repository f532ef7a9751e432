/*
 * Maps a flag emoji to a lowercase two-letter country code and loads the matching bundled flag
 * image. Up to 32 decoded bitmaps are kept in an LRU cache.
 */
package fun.belsabex.vpn;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

final class LocationFlags {
    private static final LruCache<String, Bitmap> cache = new LruCache<>(32);

    static String country(String flag) {
        if (flag == null || flag.codePointCount(0, flag.length()) != 2) return null;
        int first = flag.codePointAt(0);
        int second = flag.codePointAt(Character.charCount(first));
        // Both code points must be regional indicator letters. Each maps by offset to a-z, so
        // 0x1F1E6 becomes a.
        if (first < 0x1F1E6 || first > 0x1F1FF || second < 0x1F1E6 || second > 0x1F1FF) return null;
        return "" + (char) (first - 0x1F1E6 + 'a') + (char) (second - 0x1F1E6 + 'a');
    }

    static Bitmap bitmap(Context context, String country) {
        if (country == null || !country.matches("[a-z]{2}")) return null;
        Bitmap cached = cache.get(country);
        if (cached != null) return cached;
        try (InputStream input = context.getAssets().open("flags/" + country + ".png")) {
            Bitmap decoded = BitmapFactory.decodeStream(input);
            // Failed decodes are not cached, so they are retried on the next call.
            if (decoded != null) cache.put(country, decoded);
            return decoded;
        } catch (IOException ignored) {
            return null;
        }
    }
}
