/*
 * Narrows a list of installed-app entries by a case-insensitive substring query and sorts the
 * matches by selection and then by locale-aware label. Entries flagged as system or hidden can be
 * dropped, but only when they are not selected. A separate method finds packages whose trimmed,
 * lowercased label is shared with another entry. Both methods are static and only read their
 * inputs, and filter returns a new list.
 */
package fun.belsabex.vpn.core;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Filtering, ordering and label-ambiguity checks for installed applications. */
public final class AppSelection {
    private AppSelection() {
    }

    public static final class Entry {
        public final String packageName;
        public final String label;
        public final boolean systemOrHidden;

        /**
         * Defaults systemOrHidden to false, so such entries always pass the hidden check in
         * filter.
         */
        public Entry(String packageName, String label) {
            this(packageName, label, false);
        }

        public Entry(String packageName, String label, boolean systemOrHidden) {
            this.packageName = packageName;
            this.label = label;
            this.systemOrHidden = systemOrHidden;
        }
    }

    public static List<Entry> filter(List<Entry> applications, String rawQuery,
            Set<String> selected, boolean selectedFirst, Locale locale) {
        // Keeps system and hidden entries.
        return filter(applications, rawQuery, selected, selectedFirst, locale, true);
    }

    public static List<Entry> filter(List<Entry> applications, String rawQuery,
            Set<String> selected, boolean selectedFirst, Locale locale, boolean includeHidden) {
        // The query, labels and package names are all lowercased with Locale.ROOT, so matching
        // does not depend on the device locale; the query may match anywhere in either the label
        // or the package name.
        final String query = rawQuery.trim().toLowerCase(Locale.ROOT);
        final List<Entry> visible = new ArrayList<>();
        for (Entry application : applications) {
            // A selected hidden entry stays in the result even when hidden entries are excluded.
            if (!includeHidden && application.systemOrHidden
                    && !selected.contains(application.packageName)) continue;
            if (application.label.toLowerCase(Locale.ROOT).contains(query)
                    || application.packageName.toLowerCase(Locale.ROOT).contains(query)) {
                visible.add(application);
            }
        }
        final Collator collator = Collator.getInstance(locale);
        // PRIMARY strength ignores case and accent differences, so "apple" and "Äpple" compare
        // equal and fall through to the package-name tie-break.
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(visible, (left, right) -> {
            if (selectedFirst) {
                boolean leftSelected = selected.contains(left.packageName);
                boolean rightSelected = selected.contains(right.packageName);
                if (leftSelected != rightSelected) return leftSelected ? -1 : 1;
            }
            int label = collator.compare(left.label, right.label);
            // Plain String order on package names settles equal labels and gives a total order.
            return label != 0 ? label : left.packageName.compareTo(right.packageName);
        });
        return visible;
    }

    /**
     * Counts entries per normalized label in one pass, then collects every package whose label
     * count is above one; for example " Mail" and "mail" both become "mail", so both packages are
     * returned.
     */
    public static Set<String> ambiguousPackages(List<Entry> applications) {
        final Map<String, Integer> labelCounts = new HashMap<>();
        final Set<String> ambiguous = new HashSet<>();
        for (Entry application : applications) {
            String key = application.label.trim().toLowerCase(Locale.ROOT);
            labelCounts.put(key, 1 + (labelCounts.containsKey(key) ? labelCounts.get(key) : 0));
        }
        for (Entry application : applications) {
            String key = application.label.trim().toLowerCase(Locale.ROOT);
            if (labelCounts.get(key) > 1) ambiguous.add(application.packageName);
        }
        return ambiguous;
    }
}
