package com.badlogic.gdx.backends.android;

import android.service.wallpaper.WallpaperService;

import com.badlogic.gdx.ApplicationListener;

/**
 * Wallpaper service that runs one application; its engines (AndroidWallpaperEngine) draw that application's frames.
 */
public abstract class AndroidLiveWallpaperService extends WallpaperService
{
	/** The running application, made by initialize(). */
	public AndroidLiveWallpaper app;

	@Override
	public void onCreate()
	{
		super.onCreate();
		onCreateApplication();
	}

	/** Called once the service exists: a subclass hands its listener to initialize() here. */
	public abstract void onCreateApplication();

	public void initialize(ApplicationListener listener, t.WallpaperConfig cfg)
	{
		this.app = new AndroidLiveWallpaper(this, listener, cfg);
	}
}
