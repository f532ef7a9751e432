/*
 * Turns a picked image into one subscription address: read copies a content URI into memory under
 * a size cap, decode shrinks the bitmap and scans it for QR codes, and select reduces the decoded
 * texts to exactly one canonical address. The same CancellationSignal is passed through every step
 * and checked between the slow ones. Failures are thrown as exceptions whose message is a short
 * key.
 */
package fun.belsabex.vpn;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CancellationSignal;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import fun.belsabex.vpn.core.SubscriptionAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashSet;

final class QRImages {
    /**
     * Cap of 8 MiB (8,388,608 bytes) on the encoded image, checked against the declared length,
     * while streaming, and again in decode.
     */
    static final int MAX_BYTES = 8 * 1024 * 1024;

    static String read(Context context, Uri uri, CancellationSignal cancellation) throws Exception {
        if (uri == null || !"content".equals(uri.getScheme())) throw new Exception("qr.image");
        cancellation.throwIfCanceled();
        try (var descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r", cancellation)) {
            if (descriptor == null) throw new Exception("qr.image");
            // getLength can report an unknown length as a negative value, which passes this check,
            // so the copy loop enforces the cap as well.
            if (descriptor.getLength() > MAX_BYTES) throw new Exception("qr.size");
            try (var input = descriptor.createInputStream();
                 var output = new ByteArrayOutputStream()) {
                // Closing the stream on cancel unblocks a read that would otherwise wait without
                // seeing the signal; the listener is cleared in finally so a later cancel does not
                // touch this stream.
                cancellation.setOnCancelListener(() -> {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                        // Closing the stream only aborts the pending read.
                    }
                });
                try {
                    var buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        cancellation.throwIfCanceled();
                        // Checked before writing so the buffer never grows past the cap: with
                        // 8,388,000 bytes held, a further 8,192-byte chunk fails.
                        if (output.size() + read > MAX_BYTES) throw new Exception("qr.size");
                        output.write(buffer, 0, read);
                    }
                    cancellation.throwIfCanceled();
                    return decode(output.toByteArray(), cancellation);
                } finally {
                    cancellation.setOnCancelListener(null);
                }
            }
        }
    }

    /**
     * Needs exactly one distinct address: more than 32 codes fails outright, texts that do not
     * parse are dropped, and repeats collapse in the set, so two codes holding one address succeed
     * while two different addresses fail as ambiguous.
     */
    static String select(Collection<String> candidates) throws Exception {
        if (candidates.isEmpty()) throw new Exception("qr.empty");
        if (candidates.size() > 32) {
            throw new Exception("qr.ambiguous");
        }
        var canonical = new LinkedHashSet<String>();
        for (var candidate : candidates) {
            try {
                canonical.add(SubscriptionAddress.parse(candidate).toString());
            } catch (IllegalArgumentException ignored) {
                // Codes that are not subscription addresses are skipped.
            }
        }
        if (canonical.isEmpty()) throw new Exception("qr.address");
        if (canonical.size() != 1) throw new Exception("qr.ambiguous");
        return canonical.iterator().next();
    }

    static String decode(byte[] bytes, CancellationSignal cancellation) throws Exception {
        if (bytes == null || bytes.length == 0) throw new Exception("qr.image");
        if (bytes.length > MAX_BYTES) throw new Exception("qr.size");
        var options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so oversized images are rejected before pixel
        // memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new Exception("qr.image");
        }
        // Multiplied as long so large dimensions cannot overflow int before the 40-million-pixel
        // limit is checked.
        if ((long) options.outWidth * options.outHeight > 40_000_000L) {
            throw new Exception("qr.size");
        }
        // Doubles the sample size until the longest side fits 1,600 pixels: for 4000x3000 the side
        // goes 4000, 2000, 1000, giving sample 4 and a 1000x750 bitmap.
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > 1_600) sample *= 2;
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        cancellation.throwIfCanceled();
        var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) throw new Exception("qr.image");
        try {
            cancellation.throwIfCanceled();
            var pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0,
                    bitmap.getWidth(), bitmap.getHeight());
            var source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
            var hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            Result[] results;
            try {
                results = new QRCodeMultiReader().decodeMultiple(
                        new BinaryBitmap(new HybridBinarizer(source)), hints);
            } catch (NotFoundException first) {
                cancellation.throwIfCanceled();
                try {
                    var negative = source.invert();
                    results = new QRCodeMultiReader().decodeMultiple(
                            new BinaryBitmap(new HybridBinarizer(negative)), hints);
                } catch (NotFoundException second) {
                    throw new Exception("qr.empty");
                }
            }
            cancellation.throwIfCanceled();
            var text = new ArrayList<String>();
            for (var result : results) text.add(result.getText());
            return select(text);
        } finally {
            // Recycled in finally so pixel memory is released on success, cancellation and scan
            // errors alike.
            bitmap.recycle();
        }
    }
}
