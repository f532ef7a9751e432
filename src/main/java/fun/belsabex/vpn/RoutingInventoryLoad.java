/*
 * Coalesces load requests so one load runs at a time and requests arriving during it cause a
 * single rerun.
 */
package fun.belsabex.vpn;

final class RoutingInventoryLoad {
    private boolean loading;
    private boolean rerun;

    boolean loading() { return loading; }

    boolean request() {
        if (loading) {
            rerun = true;
            return false;
        }
        loading = true;
        rerun = false;
        return true;
    }

    boolean complete(boolean current) {
        loading = false;
        // Reruns only when the finished load is still current.
        var restart = rerun && current;
        rerun = false;
        return restart && request();
    }
}
