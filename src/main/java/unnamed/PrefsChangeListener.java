/*
 * Asks every observer of the launcher's content URI to requery on any preference change, whichever
 * key changed.
 */
package unnamed;

import android.content.SharedPreferences;

import com.example.kdd_android_clean.LauncherProvider;

/** Tells the launcher to requery when the app's saved data changes. */
public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final LauncherProvider provider;

    public PrefsChangeListener(LauncherProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // A null observer leaves no registered observer out of the notification.
        provider.getContext().getContentResolver().notifyChange(LauncherProvider.CONTENT_URI, null);
    }
}
