/*
 * Builds the list of apps offered for selection from the installed packages, flagging entries that
 * cannot be chosen, then appends previously selected packages absent from that list.
 */
package fun.belsabex.vpn;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import fun.belsabex.vpn.core.AppSelection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class RoutingAppInventory {
    static List<AppSelection.Entry> load(PackageManager packages, String ownPackage,
            Set<String> selected) {
        // Packages with a launcher activity; apps without one are flagged disabled below.
        var launchers = new HashSet<String>();
        for (var resolve : packages.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            if (resolve.activityInfo != null) launchers.add(resolve.activityInfo.packageName);
        }
        var result = new ArrayList<AppSelection.Entry>();
        var seen = new HashSet<String>();
        for (var application : packages.getInstalledApplications(PackageManager.MATCH_DISABLED_COMPONENTS)) {
            var packageName = application.packageName;
            // The app's own package is left out and a package listed twice is kept once.
            if (packageName.equals(ownPackage) || !seen.add(packageName)) continue;
            // An app counts as offline when it is disabled or lacks the INTERNET permission.
            var networkUnavailable = !application.enabled
                    || packages.checkPermission(Manifest.permission.INTERNET, packageName)
                    != PackageManager.PERMISSION_GRANTED;
            String label;
            try {
                var loaded = application.loadLabel(packages);
                // A missing, blank or failing label falls back to the package name.
                label = loaded == null || loaded.toString().trim().isEmpty()
                        ? packageName : loaded.toString();
            } catch (RuntimeException ignored) {
                label = packageName;
            }
            // System and updated system apps, offline apps and apps without a launcher entry are
            // listed but flagged disabled.
            var disabled = (application.flags
                    & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
                    || networkUnavailable
                    || !launchers.contains(packageName);
            result.add(new AppSelection.Entry(packageName, label, disabled));
        }
        return includeSelected(result, ownPackage, selected);
    }

    static List<AppSelection.Entry> includeSelected(List<AppSelection.Entry> installed,
            String ownPackage, Set<String> selected) {
        var result = new ArrayList<>(installed);
        var seen = new HashSet<String>();
        for (var entry : installed) seen.add(entry.packageName);
        // Selected packages that are null, the own package or already listed are skipped; the rest
        // are added flagged disabled and labelled with their package name.
        for (var packageName : selected) {
            if (packageName == null || packageName.equals(ownPackage)
                    || !seen.add(packageName)) continue;
            result.add(new AppSelection.Entry(packageName, packageName, true));
        }
        return result;
    }

    private RoutingAppInventory() {
    }
}
