/*
 * Adapts a SharedPreferences file to the long-valued key store that RustFallback uses, treating 0
 * as absent.
 */
package fun.belsabex.vpn;

import android.content.SharedPreferences;

import fun.belsabex.vpn.platform.RustFallback;

final class RustFallbackPreferences implements RustFallback.Store {
    static final String FILE = "rust-core";

    private final SharedPreferences preferences;

    RustFallbackPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public long get(String key) {
        // A value stored under another type reads as 0 instead of throwing.
        try { return this.preferences.getLong(key, 0L); }
        catch (ClassCastException ignored) { return 0L; }
    }

    @Override
    public void put(String key, long value) {
        SharedPreferences.Editor editor = this.preferences.edit();
        // Writing 0 deletes the key, which get then reads back as 0; commit writes synchronously.
        if (value == 0L) editor.remove(key);
        else editor.putLong(key, value);
        editor.commit();
    }
}
