/*
 * Abstract type that gathers the preference-change, libGDX application, t.TouchListener and
 * s.LifecycleListener interfaces under one name, with no members of its own.
 */
package wallpaper.core;

import android.content.SharedPreferences;

import com.badlogic.gdx.ApplicationListener;

public abstract class BaseWallpaperListener implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		ApplicationListener,
		t.TouchListener,
		s.LifecycleListener {
}
