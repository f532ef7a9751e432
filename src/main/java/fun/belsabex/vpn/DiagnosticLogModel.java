/*
 * Keeps one diagnostic log state in an Android ViewModel so it survives configuration changes.
 */
package fun.belsabex.vpn;

import androidx.lifecycle.ViewModel;

public final class DiagnosticLogModel extends ViewModel {
    final DiagnosticLogState state = new DiagnosticLogState();
}
