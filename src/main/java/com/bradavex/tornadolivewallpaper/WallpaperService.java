/*
 * libGDX live wallpaper service. onCreateApplication starts a WallpaperRenderer over the private
 * settings file, with the depth buffer on and continuous rendering off in the config.
 * onCreateEngine gives each wallpaper instance a LiveWallpaperEngine, which asks that renderer for
 * theme colours.
 */
package com.bradavex.tornadolivewallpaper;

import android.content.SharedPreferences;

import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;

import wallpaper.core.WallpaperRenderer;

public class WallpaperService extends AndroidLiveWallpaperService 
{
	@Override 
	public final void onCreateApplication() 
	{
		t.WallpaperConfig cfg = new t.WallpaperConfig();
		cfg.depthBuffer = true;
        cfg.continuousRendering = false;
        SharedPreferences prefs = getSharedPreferences(
				"com.bradavex.tornadolivewallpaper.settings",
				MODE_PRIVATE
		);

		// The renderer registers itself for changes to these preferences in its own constructor.
		initialize(new WallpaperRenderer(prefs), cfg);
	}

	@Override
	public final Engine onCreateEngine() 
	{
		return new LiveWallpaperEngine(this);
	}
}
