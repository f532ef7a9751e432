/*
 * Remembers a true or false result for at most 16 subscriptions and drops the least recently read
 * or written one when full. It also names the failure reasons that allow another attempt. All map
 * access is synchronized, and learned returns null for an unknown or null subscription.
 */
package fun.belsabex.vpn.platform;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NativeServerFirstPolicy {
    private static final Map<String, Boolean> learned = new LinkedHashMap<String, Boolean>(16, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> item) { return size() > 16; } };
    private NativeServerFirstPolicy() {}
    public static boolean retryOther(String reason) {
        return "no-route".equals(reason) || "selection-expired".equals(reason)
                || "no-admission".equals(reason); }
    static synchronized Boolean learned(String subscription) {
        return subscription == null ? null : learned.get(subscription); }
    static synchronized void learn(String subscription, boolean result) {
        if (subscription != null) learned.put(subscription, result); }
    static synchronized void forgetAll() { learned.clear(); }
}
