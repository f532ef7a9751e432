/*
 * Decides whether the log view keeps following its newest lines and times the eased scroll toward
 * a target. Following is dropped as soon as the end is hidden, a selection exists or the user
 * moves the view, and it returns only through latest() or an observe call asking to follow a
 * visible end. Travel gives a duration from distance and velocity, then yields per-frame positions
 * with a smoothstep curve.
 */
package fun.belsabex.vpn;

final class DiagnosticLogPolicy {
    static final class Travel {
        static double duration(double distance, double velocity, boolean animated) {
            // Moves of 2 pixels or less, or unanimated ones, take no time. Otherwise, distance 100
            // at velocity 100 gives 200 + sqrt(1)·60 = 260, and long or slow moves cap at 460.
            if (!animated || Math.abs(distance) <= 2) return 0;
            double byTravel = Math.sqrt(Math.abs(distance) / Math.max(1, velocity)) * 60;
            return Math.min(460, 200 + byTravel);
        }

        static double ease(double progress) {
            double value = Math.max(0, Math.min(1, progress));
            // Smoothstep: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
            return value * value * (3 - value * 2);
        }

        private double duration;
        private boolean active;
        private double previousEase;

        boolean active() { return active; }
        double duration() { return duration; }

        void start(double distance, double velocity, boolean animated) {
            duration = duration(distance, velocity, animated);
            previousEase = 0;
            active = duration > 0;
        }

        void cancel() { active = false; }

        /**
         * Returns null when idle. Each frame moves the fraction of the remaining distance that
         * matches the new ease progress, so the path stays on the curve from wherever currentY now
         * is. Ease never decreases, and the exact target is returned on the last frame.
         */
        Double advance(double elapsed, double currentY, double targetY) {
            if (!active) return null;
            double current = Math.max(previousEase, ease(elapsed / duration));
            double step = previousEase >= 1 ? 1 : (current - previousEase) / (1 - previousEase);
            previousEase = current;
            if (current >= 1) {
                active = false;
                return targetY;
            }
            return currentY + (targetY - currentY) * step;
        }
    }

    private boolean followingLatest;
    private boolean atEnd;
    private boolean selectionActive;
    private boolean interacting;

    boolean followingLatest() { return followingLatest; }
    boolean showsLatest() { return !atEnd; }

    boolean canFollow(boolean selection) {
        selectionActive = selection;
        if (selection) followingLatest = false;
        // Following needs all three: a follow state, no user movement and no selection.
        return followingLatest && !interacting && !selectionActive;
    }

    void observe(boolean endVisible, boolean selection, boolean userMoving) {
        observe(endVisible, selection, userMoving, false);
    }

    void observe(boolean endVisible, boolean selection, boolean userMoving, boolean followVisibleEnd) {
        atEnd = endVisible;
        selectionActive = selection;
        interacting = userMoving;
        if (!endVisible || selection || userMoving) followingLatest = false;
        else if (followVisibleEnd) followingLatest = true;
    }

    void latest() {
        atEnd = true;
        selectionActive = false;
        interacting = false;
        followingLatest = true;
    }

    void reset(boolean endVisible) {
        atEnd = endVisible;
        selectionActive = false;
        interacting = false;
        followingLatest = false;
    }

    static float latestHiddenScale(boolean quiet) { return quiet ? 0.96f : 1f; }

    static long latestMotionDuration(boolean hiding, boolean animated) {
        return animated ? (hiding ? 180 : 120) : 0;
    }
}
