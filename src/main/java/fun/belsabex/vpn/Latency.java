/*
 * Measures direct TCP connect time from the physical network to the first supported server of each
 * eligible profile. measure queues one probe per profile on a shared pool and waits for all of
 * them within a single 45-second budget. It then confirms that the physical network has not
 * changed. Profiles that the pool rejects, or whose probes time out or fail, map to null instead
 * of being left out.
 */
package fun.belsabex.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;

import fun.belsabex.vpn.platform.Profiles;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

final class Latency {
    /**
     * The pool runs four daemon threads and holds up to 64 queued probes. Beyond that, submit
     * throws and the profile keeps its null.
     */
    private static final ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), action -> {
        Thread thread = new Thread(action, "belsabex-latency");
        thread.setDaemon(true);
        return thread;
    });

    static {
        // Core threads also exit after 30 idle seconds.
        pool.allowCoreThreadTimeOut(true);
    }

    private Latency() {
    }

    static Map<String, Integer> measure(ConnectivityManager connectivity, List<Profiles.Profile> profiles) throws Exception {
        Network underlying = TunnelService.findPhysical(connectivity);
        if (underlying == null) {
            throw new Exception("vpn.offline");
        }
        // Removes tasks cancelled by an earlier call that still occupy queue slots.
        pool.purge();
        Map<String, Future<Integer>> active = new LinkedHashMap<>();
        Map<String, Integer> result = new HashMap<>();
        try {
            for (Profiles.Profile profile : profiles) {
                if (profile.mobile || profile.nativeAutomatic) {
                    continue;
                }
                // Seeded with null so that profiles which were rejected or never awaited still
                // appear in the result.
                result.put(profile.id, null);
                try {
                    active.put(profile.id, pool.submit(() -> probe(underlying, profile)));
                } catch (RejectedExecutionException ignored) {
                }
            }
            // One budget is shared by every wait, not 45 seconds each. Entries still left when it
            // runs out keep null.
            long deadline = SystemClock.elapsedRealtime() + 45_000;
            for (Map.Entry<String, Future<Integer>> entry : active.entrySet()) {
                long remaining = deadline - SystemClock.elapsedRealtime();
                if (remaining <= 0) {
                    break;
                }
                try {
                    result.put(entry.getKey(), entry.getValue().get(remaining, TimeUnit.MILLISECONDS));
                } catch (ExecutionException | TimeoutException ignored) {
                    result.put(entry.getKey(), null);
                }
            }
            // If the physical network changed during the wait, the results are discarded by
            // throwing.
            if (!underlying.equals(TunnelService.findPhysical(connectivity))) {
                throw new Exception("vpn.network-changed");
            }
            return result;
        } finally {
            // Interrupts probes that are still running, which check the interrupt flag before each
            // attempt. purge then drops the queued ones.
            for (Future<Integer> future : active.values()) future.cancel(true);
            pool.purge();
        }
    }

    private static Integer probe(Network underlying, Profiles.Profile profile) {
        try {
            JSONArray outbounds = profile.config.getJSONArray("outbounds");
            JSONObject server = null;
            for (int index = 0; index < outbounds.length(); index++) {
                if (!Profiles.supported(outbounds.getJSONObject(index))) continue;
                server = outbounds.getJSONObject(index).getJSONObject("settings");
                JSONArray vnext = server.optJSONArray("vnext");
                // When settings hold a vnext list, only its first server is probed.
                if (vnext != null) server = vnext.getJSONObject(0);
                break;
            }
            if (server == null) return null;
            String address = server.getString("address");
            int port = server.optInt("port", 443);
            // A port outside 1..65535 or a host longer than 253 characters yields null before any
            // lookup.
            if (port < 1 || port > 65535 || address.length() > 253) return null;
            InetAddress[] addresses = underlying.getAllByName(address);
            if (addresses.length == 0) return null;
            int best = Integer.MAX_VALUE;
            String error = "";
            for (int attempt = 0; attempt < 3 && !Thread.currentThread().isInterrupted(); attempt++) {
                try (Socket socket = TunnelService.directSocket(underlying)) {
                    long started = SystemClock.elapsedRealtime();
                    // Attempts rotate through the resolved addresses. With two addresses, the
                    // three connects use the first, the second, then the first again, and each
                    // times out after 1.8 seconds.
                    socket.connect(new InetSocketAddress(addresses[attempt % addresses.length], port), 1_800);
                    // Clamped to at least 1 ms so that a sub-millisecond connect still counts as a
                    // result.
                    best = Math.min(best, (int) Math.max(1, SystemClock.elapsedRealtime() - started));
                } catch (Exception e) {
                    error = e.getClass().getSimpleName();
                }
            }
            if (best == Integer.MAX_VALUE) {
                if (!error.isEmpty()) {
                    AppState.log("latency.direct.unavailable; " + error);
                }
                return null;
            }
            return best;
        } catch (Exception e) {
            AppState.log("latency.direct.unavailable; " + e.getClass().getSimpleName());
            return null;
        }
    }
}
