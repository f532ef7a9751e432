/*
 * Grants a socket access only while a one-way closed flag is unset and the caller's guard holds,
 * re-checking both before bind, before protect and after protect.
 */
package fun.belsabex.vpn.platform;

import java.util.Objects;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Binds and protects a physical socket as one step, re-checking the guard
 * around each call. Once invalidated, no further socket is granted access.
 */
public final class PhysicalSocketPolicy {
    public interface Guard {
        boolean current();
    }

    public interface Binder {
        void bind(int descriptor) throws Exception;
    }

    public interface Protector {
        boolean protect(int descriptor) throws Exception;
    }

    private final Guard guard;
    private final Binder binder;
    private final Protector protector;
    /**
     * Atomic so that invalidate() on one thread is seen by current() on others; nothing ever
     * clears it.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    public PhysicalSocketPolicy(Guard guard, Binder binder, Protector protector) {
        this.guard = Objects.requireNonNull(guard);
        this.binder = Objects.requireNonNull(binder);
        this.protector = Objects.requireNonNull(protector);
    }

    private boolean current() {
        return !closed.get() && guard.current();
    }

    public boolean bindAndProtect(long descriptor) {
        // Values outside 0..Integer.MAX_VALUE are refused, so the int cast below cannot wrap;
        // 2147483648 returns false.
        if (descriptor < 0 || descriptor > Integer.MAX_VALUE) return false;
        // Any exception from the guard, binder or protector ends in false.
        try {
            if (!current()) return false;
            int nativeDescriptor = (int) descriptor;
            binder.bind(nativeDescriptor);
            // An invalidate() arriving during protect still yields false; the earlier bind is not
            // undone.
            if (current() && protector.protect(nativeDescriptor)) return current();
        } catch (Exception ignored) {
        }
        return false;
    }

    public void invalidate() {
        closed.set(true);
    }
}
