package com.badlogic.gdx.backends.android;

import android.service.wallpaper.WallpaperService;

import com.badlogic.gdx.ApplicationListener;

/**
 * Wallpaper service that runs one application; its engines (m) draw that application's frames.
 */
public abstract class AndroidLiveWallpaperService extends WallpaperService
{
	/** The running application, made by b(). */
	public AndroidLiveWallpaper a;

	@Override
	public void onCreate()
	{
		super.onCreate();
		c();
	}

	/** Called once the service exists: a subclass hands its listener to b() here. */
	public abstract void c();

	public void b(ApplicationListener listener, t.b_2 cfg)
	{
		this.a = new AndroidLiveWallpaper(this, listener, cfg);
	}
}
