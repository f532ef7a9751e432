package fun.belsabex.vpn;

import androidx.lifecycle.ViewModel;

/** Keeps the site rules editor state across configuration changes. */
public final class SiteRulesModel extends ViewModel {
    /**
     * Survives configuration changes; it stays null until the editor stores a state.
     */
    SiteRulesEditor.State state;
}
