/*
 * Wallpaper engine that reports theme colours to the system. onComputeColors asks the service's
 * running application listener for colours. Before a listener exists, it falls back to colours
 * derived from the black drawable. onCreate asks the system to recompute colours on API 27 and
 * later.
 */
package com.bradavex.tornadolivewallpaper;

import android.app.WallpaperColors;
import android.os.Build;
import android.view.SurfaceHolder;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidWallpaperEngine;

import wallpaper.core.WallpaperColorSource;

public final class LiveWallpaperEngine extends AndroidWallpaperEngine 
{
	final WallpaperService service;

	public LiveWallpaperEngine(WallpaperService wallpaperService)
	{
		super(wallpaperService);
		this.service = wallpaperService;
	}

	@Override
	public final WallpaperColors onComputeColors()
	{
		WallpaperService wallpaperService = this.service;
		// The fallback is built on every call, even when the listener's colours are the ones
		// returned.
		WallpaperColors fromDrawable = WallpaperColors.fromDrawable(
				wallpaperService.getDrawable(R.drawable.black)
		);

		ApplicationListener listener;
		if (wallpaperService.app != null)
			listener = wallpaperService.app.getApplicationListener();
		else
			listener = null;

		// The cast holds for WallpaperRenderer, the listener that WallpaperService installs in
		// onCreateApplication.
		return (listener != null)
				? ((WallpaperColorSource) listener).computeColors()
				: fromDrawable;
	}

	@Override
	public final void onCreate(SurfaceHolder holder)
	{
		super.onCreate(holder);
		// notifyColorsChanged and WallpaperColors exist only from API 27, hence the guard.
		if (Build.VERSION.SDK_INT >= 27)
			notifyColorsChanged();
	}
}
