/*
 * Caps time budgets for traffic checks, with larger caps when rtc is set and per-endpoint shares
 * when health checks are paced.
 */
package fun.belsabex.vpn.platform;

import fun.belsabex.vpn.core.ConnectionDeadline;

public final class NativeTrafficBudget {
    public static final long STANDARD_MS = 8_000L;
    public static final long RTC_MS = 30_000L;
    public static final long SELECTION_STANDARD_MS = 45_000L;
    public static final long SELECTION_RTC_MS = 75_000L;

    private NativeTrafficBudget() {}

    public static boolean pacedCarrier(boolean carrierEligible, boolean ordinaryVkPaced) {
        return carrierEligible || ordinaryVkPaced;
    }

    public static long healthEndpointBudget(boolean paced, int endpointCount) {
        if (endpointCount < 1) throw new IllegalArgumentException("health-endpoints");
        // For example, 4 paced endpoints get 7500 ms each, and more than 30000 endpoints still get
        // 1 ms.
        if (!paced) return STANDARD_MS;
        // Paced campaigns split the whole allowance across all endpoints.
        return Math.max(1L, RTC_MS / endpointCount);
    }

    /**
     * Clamps between 0 and the cap, so a negative request gives 0 and 20000 with rtc unset gives
     * 8000.
     */
    public static long limit(long requested, boolean rtc) {
        return Math.max(0, Math.min(requested, rtc ? RTC_MS : STANDARD_MS));
    }

    public static long selectionLimit(long requested, boolean rtc) {
        return Math.max(0, Math.min(requested, rtc ? SELECTION_RTC_MS : SELECTION_STANDARD_MS));
    }

    public static int socketTimeout(long remainingMillis, boolean rtc) {
        // Half the remaining time, kept between 1 and 10000 ms: 5000 remaining gives 2500, and
        // 40000 gives 10000.
        if (rtc) return (int)Math.max(1, Math.min(10_000L, remainingMillis / 2L));
        return ConnectionDeadline.socketTimeout(remainingMillis);
    }
}
