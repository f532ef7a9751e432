package fun.belsabex.vpn.platform;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-memory record of recent carrier failures, bounded to the 16 most
 * recently used identities.
 */
public final class CsqFallback {
  public static final long COOL_MS = 10 * 60 * 1000;
  public static final long CAPTCHA_COOL_MS = 60 * 60 * 1000;

  /**
   * Access order with a limit of 16 evicts the identity least recently looked up or recorded.
   */
  private static final Map<String, long[]> failed = new LinkedHashMap<String, long[]>(16, 0.75f, true) {
    @Override protected boolean removeEldestEntry(Map.Entry<String, long[]> eldest) { return size() > 16; }
  };

  private CsqFallback() {}

  public static synchronized boolean shouldTry(String identity, long now) {
    // A null identity is never held back.
    if (identity == null) return true;
    final long[] value = failed.get(identity);
    if (value == null) return true;
    // value holds {cool-down end, failure time}; a clock before the failure also ends the cool-down.
    if (now < value[0] && now >= value[1]) return false;
    failed.remove(identity);
    return true;
  }

  public static synchronized void failed(String identity, long now, boolean captcha) {
    // A captcha failure cools for an hour and any other for ten minutes. A later failure replaces
    // the earlier record.
    if (identity != null) failed.put(identity, new long[]{now + (captcha ? CAPTCHA_COOL_MS : COOL_MS), now});
  }

  public static synchronized void succeeded(String identity) {
    if (identity != null) failed.remove(identity);
  }

  static synchronized void forgetAll() { failed.clear(); }
}
