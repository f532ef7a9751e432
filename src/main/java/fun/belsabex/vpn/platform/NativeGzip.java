/*
 * Decodes one gzip member entirely in memory, with strict checks and an output size cap. header
 * walks the gzip header defined by RFC 1952 and returns the offset where the raw deflate data
 * begins. decode inflates from that offset, then checks the CRC32 and length trailer and requires
 * that it be the last eight bytes. Every malformed input surfaces as a NativePolicy "format"
 * error, and thread interruption as "cancelled".
 */
package fun.belsabex.vpn.platform;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

final class NativeGzip {

    private NativeGzip() {
    }

    /**
     * Reads width bytes as an unsigned little-endian number, rejecting ranges that run past the
     * array. For example, bytes 1f 8b give 0x8b1f, the value of GZIPInputStream.GZIP_MAGIC.
     */
    private static long little(byte[] bytes, int offset, int width)
            throws Exception {
        if (offset < 0 || width > bytes.length - offset) {
            throw NativePolicy.error("format");
        }
        long value = 0;
        for (int index = 0; index < width; index++) {
            value |= ((long) bytes[offset + index] & 0xffL) << (index * 8);
        }
        return value;
    }

    private static int header(byte[] bytes) throws Exception {
        // Eighteen bytes is the fixed ten-byte header plus the eight-byte trailer. The three top
        // flag bits are reserved and must be zero.
        if (bytes.length < 18
                || little(bytes, 0, 2) != GZIPInputStream.GZIP_MAGIC
                || bytes[2] != Deflater.DEFLATED
                || (bytes[3] & 0xe0) != 0) {
            throw NativePolicy.error("format");
        }
        int flags = bytes[3] & 0xff;
        int offset = 10;
        // The extra field is limited to 4096 bytes, and the check against bytes.length - 12
        // ensures its two-byte length and the data both fit in the array.
        if ((flags & 0x04) != 0) {
            int length = (int) little(bytes, 10, 2);
            if (length > 4096 || length > bytes.length - 12) {
                throw NativePolicy.error("format");
            }
            offset += 2 + length;
        }
        // The name and comment fields are zero-terminated. Each may hold at most 4096 bytes before
        // its terminator, and a missing terminator is rejected.
        int[] fields = {0x08, 0x10};
        for (int field : fields) {
            if ((flags & field) != 0) {
                int end = offset;
                while (end < bytes.length && bytes[end] != 0
                        && end - offset <= 4096) {
                    end++;
                }
                if (end == bytes.length || end - offset > 4096) {
                    throw NativePolicy.error("format");
                }
                offset = end + 1;
            }
        }
        // The header CRC is the low 16 bits of a CRC32 over every header byte read so far.
        if ((flags & 0x02) != 0) {
            CRC32 crc = new CRC32();
            crc.update(bytes, 0, offset);
            if ((crc.getValue() & 0xffffL) != little(bytes, offset, 2)) {
                throw NativePolicy.error("format");
            }
            offset += 2;
        }
        // Room must remain for the eight-byte trailer after the header.
        if (offset > bytes.length - 8) {
            throw NativePolicy.error("format");
        }
        return offset;
    }

    static byte[] decode(byte[] compressed, int maximum)
            throws Exception {
        int start = header(compressed);
        // The true argument makes the Inflater read raw deflate data, since header has already
        // consumed the gzip wrapper.
        Inflater inflater = new Inflater(true);
        CRC32 crc = new CRC32();
        try {
            inflater.setInput(compressed, start,
                    compressed.length - start);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                // Testing the interrupt flag on each pass lets a long decompression be cancelled;
                // the flag is left set.
                if (Thread.currentThread().isInterrupted()) {
                    throw NativePolicy.error("cancelled");
                }
                int produced = inflater.inflate(buffer);
                // The cap is checked before writing. With maximum 10000, 8192 bytes already
                // written and 2000 produced, 2000 exceeds the 1808 left, so decoding fails.
                if (produced > maximum - output.size()) {
                    throw NativePolicy.error("format");
                }
                if (produced > 0) {
                    output.write(buffer, 0, produced);
                    crc.update(buffer, 0, produced);
                } else if (inflater.finished()) {
                    break;
                } else {
                    // Zero output while not finished means the input ran out or a preset
                    // dictionary was asked for, so the data is truncated or unusable.
                    throw NativePolicy.error("format");
                }
            }
            // Whatever the Inflater did not consume begins right after the deflate stream. Exactly
            // eight bytes must remain, holding the CRC32 and the output length, so trailing data
            // or a second member is rejected.
            int trailer = compressed.length - inflater.getRemaining();
            if (trailer + 8 != compressed.length
                    || little(compressed, trailer, 4) != crc.getValue()
                    || little(compressed, trailer + 4, 4)
                    != output.size()) {
                throw NativePolicy.error("format");
            }
            return output.toByteArray();
        } catch (DataFormatException error) {
            throw NativePolicy.error("format");
        } finally {
            // end releases the Inflater's native memory on every path, including errors.
            inflater.end();
        }
    }
}
