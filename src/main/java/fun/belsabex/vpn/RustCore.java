/*
 * Loads the native library once, caches whether that worked, and drives at most one native core
 * instance through its handle: create, load config, log warnings, then start. start refuses to run
 * while a handle is set or a stop thread is still pending. stop hands native stop and free to a
 * daemon thread and waits up to a timeout, so a hung native stop shows up as an exception. The
 * handle stays set until that thread has freed it. stats reads counters only while an instance is
 * live and not stopping.
 */
package fun.belsabex.vpn;

import android.os.Build;
import android.util.Log;

import fun.belsabex.vpn.platform.RustFallback;

/** JNI bridge to the native Rust core library. */
final class RustCore {
    interface Protector { boolean protect(int fd); }

    static final String COMMIT = "3cef7c42+tun-sniff";
    static final int MTU = 1400;
    static final int NO_TUN = -1;

    private static final Object LOCK = new Object();
    /**
     * Null until the first load attempt, then true or false for the rest of the process, so a
     * failed load is not retried.
     */
    private static Boolean loaded;
    /**
     * Native instance pointer, where 0 means none; only the stop thread sets it back to 0, and
     * only after nativeFree.
     */
    private static long handle;
    /**
     * A stop thread that is running, or that has finished but not been collected yet; while it is
     * set, start refuses and stats returns no data.
     */
    private static Thread stopper;
    /**
     * Read without LOCK; it becomes true only after a successful start and false as soon as a stop
     * begins, before native stop finishes.
     */
    private static volatile boolean running;
    /**
     * Replaceable load step; any Throwable it throws marks the library as missing.
     */
    static Runnable loader = () -> System.loadLibrary("belsabex_rustcore");

    static boolean available() {
        return available(null);
    }

    static boolean available(RustFallback fallback) {
        synchronized (LOCK) {
            if (loaded == null) {
                // The fallback hears only about the first attempt, and loadReturned runs in
                // finally even if loading throws, so the two calls come in pairs.
                if (fallback != null) fallback.loading();
                try {
                    loader.run();
                    loaded = true;
                } catch (Throwable ignored) {
                    loaded = false;
                    AppState.log("core.engine; name=go; reason=rust-library-missing; abi=" + primaryAbi());
                } finally {
                    if (fallback != null) fallback.loadReturned();
                }
            }
            return loaded;
        }
    }

    private static String primaryAbi() {
        try {
            String[] abis = Build.SUPPORTED_ABIS;
            String abi = abis != null && abis.length > 0 ? abis[0] : null;
            // Only a short name made of lowercase letters, digits, underscore and hyphen is
            // logged; anything else is logged as unknown.
            return abi != null && abi.matches("[a-z0-9_-]{1,24}") ? abi : "unknown";
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    private static void load() {
        // Turns a cached load failure into the same error type the library load throws, so callers
        // handle a single path.
        if (!available()) throw new UnsatisfiedLinkError("belsabex_rustcore");
    }

    static String version() {
        try {
            load();
            String commit = nativeVersion();
            // The native string is passed on only if it is 1 to 64 characters from the allowed
            // set, otherwise "unknown"; any throw, including a missing library, gives
            // "unavailable".
            return commit == null || !commit.matches("[0-9a-f.;=A-Za-z]{1,64}") ? "unknown"
                    : commit;
        } catch (Throwable ignored) {
            return "unavailable";
        }
    }

    static boolean running() { return running; }

    /** @param tunFd a positive tunnel descriptor, or NO_TUN to run without a tunnel. */
    static void start(String config, int tunFd, String name, String address, Protector protector)
            throws Exception {
        synchronized (LOCK) {
            // A stop thread that outlived its timeout in stop() but has since freed the handle is
            // dropped here, so a new start can go ahead.
            if (stopper != null && !stopper.isAlive() && handle == 0L) stopper = null;
            // A live instance, a pending stop and a null protector all fail with the same code.
            if (handle != 0 || stopper != null || protector == null)
                throw new Exception("vpn.core-runxray");
            long created = 0;
            // Zero and negative descriptors both run without a tunnel and pass NO_TUN to native
            // code.
            boolean tun = tunFd > 0;
            try {
                load();
                created = nativeCreate(protector, tun ? tunFd : NO_TUN, MTU,
                        name == null || name.isEmpty() ? null : name, address);
                nativeLoad(created, config);
                String warnings = nativeWarnings(created);
                if (warnings != null && !warnings.isEmpty()) {
                    debug(tun ? "warnings" : "warnings-no-tun", warnings);
                }
                nativeStart(created);
                // The handle is stored only after nativeStart succeeds; if any earlier step fails,
                // handle stays 0 and the partly built instance is freed below.
                handle = created;
                running = true;
            } catch (Throwable t) {
                if (created != 0) {
                    try { nativeFree(created); } catch (Throwable ignored) {}
                }
                debug(tun ? "start" : "start-no-tun", String.valueOf(t.getMessage()));
                // The native message goes only to the debug log, and callers get just the fixed
                // code.
                throw new Exception("vpn.core-runxray");
            }
        }
    }

    static void stop(long timeoutMs) throws Exception {
        Thread work;
        synchronized (LOCK) {
            long current = handle;
            if (current == 0 && stopper == null) return;
            // A second stop during a pending stop waits on the existing thread instead of starting
            // another.
            if (stopper == null) {
                stopper = new Thread(() -> {
                    try {
                        nativeStop(current);
                    } catch (Throwable t) {
                        debug("stop", String.valueOf(t.getMessage()));
                    }
                    try {
                        nativeFree(current);
                    } catch (Throwable t) {
                        debug("free", String.valueOf(t.getMessage()));
                    }
                    synchronized (LOCK) { handle = 0; }
                }, "rust-core-stop");
                stopper.setDaemon(true);
                running = false;
                stopper.start();
            }
            work = stopper;
        }
        // Waits at least 1 ms even for a zero or negative timeout, and waits outside LOCK so the
        // stop thread can take LOCK to clear the handle.
        work.join(Math.max(1, timeoutMs));
        synchronized (LOCK) {
            // On timeout stopper stays set, which blocks start until the thread finishes.
            if (work.isAlive()) throw new Exception("vpn.core-stopxray");
            if (stopper == work) stopper = null;
        }
    }

    static long[] stats() {
        synchronized (LOCK) {
            // Six -1 values mean no data: no instance, a stop in progress, or a failed native
            // call.
            if (handle == 0 || stopper != null) return new long[] {-1, -1, -1, -1, -1, -1};
            try {
                return nativeStats(handle);
            } catch (Throwable ignored) {
                return new long[] {-1, -1, -1, -1, -1, -1};
            }
        }
    }

    private static void debug(String operation, String message) {
        // Output appears only when the BelsaBexCore tag is enabled at DEBUG.
        if (Log.isLoggable("BelsaBexCore", Log.DEBUG)) {
            Log.d("BelsaBexCore", "rust " + operation + ": " + message);
        }
    }

    private RustCore() {}

    private static native long nativeCreate(
            Protector protector, int tunFd, int mtu, String name, String address);
    private static native void nativeLoad(long handle, String config);
    private static native String nativeWarnings(long handle);
    private static native void nativeStart(long handle);
    private static native void nativeStop(long handle);
    private static native long[] nativeStats(long handle);
    private static native String nativeVersion();
    private static native void nativeFree(long handle);
}
