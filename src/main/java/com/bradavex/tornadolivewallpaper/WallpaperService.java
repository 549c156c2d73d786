package com.bradavex.tornadolivewallpaper;

import android.content.SharedPreferences;

import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;

import wallpaper.core.WallpaperRenderer;

public class WallpaperService extends AndroidLiveWallpaperService 
{
	@Override 
	public final void c() 
	{
		t.b_2 cfg = new t.b_2();
		cfg.a = true;
        cfg.b = false;
        SharedPreferences prefs = getSharedPreferences(
				"com.bradavex.tornadolivewallpaper.settings",
				MODE_PRIVATE
		);

		// The renderer registers itself as a listener on this private settings file.
		b(new WallpaperRenderer(prefs), cfg);
	}

	@Override
	public final Engine onCreateEngine() 
	{
		return new LiveWallpaperEngine(this);
	}
}
