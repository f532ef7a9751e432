/*
 * Turns a routing mode and the selected packages into an unmodifiable set: empty for all,
 * otherwise the selection without the own package, which is then re-added only in only-selected
 * mode.
 */
package fun.belsabex.vpn.core;

import java.util.Collections;

import java.util.HashSet;
import java.util.Set;

public final class ApplicationRouting {
    public static final String ALL = "all", BYPASS = "bypass", ONLY = "only_selected";

    private ApplicationRouting() {}

    public static String validate(String mode) {
        if (ALL.equals(mode) || BYPASS.equals(mode) || ONLY.equals(mode)) return mode;
        throw new IllegalArgumentException("apps.mode");
    }

    public static Set<String> packages(String mode, Set<String> selected, String ownPackage) {
        validate(mode);
        Set<String> active = new HashSet<>();
        if (!ALL.equals(mode)) active.addAll(selected);
        active.remove(ownPackage);
        if (ONLY.equals(mode)) active.add(ownPackage);
        return Collections.unmodifiableSet(active);
    }
}
