/*
 * Answers only the first claim: true when appeared and connectable and not foreground; every later
 * call returns false.
 */
package fun.belsabex.vpn.core;

public final class LaunchConnectionPolicy {
    private boolean evaluated;

    public synchronized boolean claim(boolean appeared, boolean connectable,
                                      boolean foreground) {
        if (evaluated) return false;
        evaluated = true;
        return appeared && connectable && !foreground;
    }
}
