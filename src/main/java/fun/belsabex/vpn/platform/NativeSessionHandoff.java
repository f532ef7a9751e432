/*
 * Holds at most one session together with its owner's key, so a session offered under one device,
 * path and subscription can be taken back once by a matching request. clear raises the generation
 * and empties the slot. Offers or takes carrying an older generation are ignored.
 */
package fun.belsabex.vpn.platform;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class NativeSessionHandoff {
    public static final NativeSessionHandoff SHARED = new NativeSessionHandoff();
    private String owner; private NativeApi.Session lease; private long generation;
    public synchronized long generation() { return generation; }
    /**
     * Each value is fed as a 4-byte big-endian length followed by its UTF-8 bytes, so ("ab","c")
     * and ("a","bc") give different keys. The result is 64 lowercase hex digits.
     */
    static String key(String device, String path, String subscription) throws Exception {
        if (device == null || device.isEmpty() || path == null || subscription == null)
            throw NativePolicy.error("format");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (String value : new String[] {device, path, subscription}) {
            byte[] item = value.getBytes(StandardCharsets.UTF_8);
            digest.update((byte)(item.length >>> 24)); digest.update((byte)(item.length >>> 16));
            digest.update((byte)(item.length >>> 8)); digest.update((byte)item.length);
            digest.update(item);
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) result.append(String.format("%02x", value & 0xff));
        return result.toString();
    }
    synchronized void offer(long generation, String key, NativeApi.Session session) {
        if (generation != this.generation || key == null || session == null) return;
        owner = key; lease = session;
    }
    synchronized NativeApi.Session take(long generation, String key, String device,
                                        NativeApi.Clock clock) {
        if (generation != this.generation) return null;
        // Any take with the current generation empties the slot, even when it refuses the session
        // for a wrong key, device or freshness.
        NativeApi.Session value = lease; String keyOwner = owner; owner = null; lease = null;
        boolean usable = value != null && key != null && key.equals(keyOwner)
                && value.device.equals(device) && value.fresh(clock);
        return usable ? value : null;
    }
    synchronized void clear() { generation++; owner = null; lease = null; }
    synchronized boolean holds() { return lease != null; }
}
