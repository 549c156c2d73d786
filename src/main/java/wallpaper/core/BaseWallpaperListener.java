package wallpaper.core;

import android.content.SharedPreferences;

/**
 * Groups the preference listener with the engine callback interfaces; it declares no members of
 * its own.
 */
public abstract class BaseWallpaperListener implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		s.c_2,
		t.g,
		s.d {
}
