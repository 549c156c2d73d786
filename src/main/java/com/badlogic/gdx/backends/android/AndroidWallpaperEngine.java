/*
 * Connects one wallpaper engine to the shared AndroidLiveWallpaper. Each engine owns an EGL window
 * surface from onSurfaceCreated to onSurfaceDestroyed. initGl must run before that surface is
 * made, because the surface needs the shared display and config. A surface change makes the
 * surface current, then resizes the app. Visibility makes this engine the drawing one and pauses
 * or resumes the listener. Touches go to the app's input listeners. The last onDestroy releases
 * the app.
 */
package com.badlogic.gdx.backends.android;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.badlogic.gdx.ApplicationListener;

/**
 * Wallpaper engine: gives the application its surface, size, visibility and touches.
 */
public class AndroidWallpaperEngine extends WallpaperService.Engine
{
	private final AndroidLiveWallpaperService service;
	private EGLSurface surface;
	private boolean visible;

	public AndroidWallpaperEngine(AndroidLiveWallpaperService service)
	{
		// An inner class of WallpaperService needs its outer instance for the super call.
		service.super();
		this.service = service;
	}

	/**
	 * Read on each use, because service.app is only set once initialize has run.
	 */
	private AndroidLiveWallpaper app()
	{
		return service.app;
	}

	boolean drawable()
	{
		// frame skips an engine with no surface or one that is hidden.
		return surface != null && visible;
	}

	void makeCurrent()
	{
		AndroidLiveWallpaper app = app();
		EGL14.eglMakeCurrent(app.display, surface, surface, app.context);
	}

	void swap()
	{
		EGL14.eglSwapBuffers(app().display, surface);
	}

	@Override
	public void onCreate(SurfaceHolder holder)
	{
		super.onCreate(holder);
		app().engines++;
		// Without this, onTouchEvent is never called.
		setTouchEventsEnabled(true);
	}

	@Override
	public void onSurfaceCreated(SurfaceHolder holder)
	{
		super.onSurfaceCreated(holder);
		AndroidLiveWallpaper app = app();
		app.initGl();
		surface = EGL14.eglCreateWindowSurface(app.display, app.eglConfig, holder,
				new int[]{EGL14.EGL_NONE}, 0);
	}

	@Override
	public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		super.onSurfaceChanged(holder, format, width, height);
		// Current first, so GL calls in the listener's create and resize act on this surface.
		makeCurrent();
		app().resize(width, height);
	}

	@Override
	public void onVisibilityChanged(boolean visible)
	{
		super.onVisibilityChanged(visible);
		// Repeated notices are ignored, so each pause is matched by one resume.
		if (this.visible == visible)
			return;
		this.visible = visible;
		AndroidLiveWallpaper app = app();
		ApplicationListener listener = app.getApplicationListener();
		if (visible)
		{
			// The engine shown last is the one frame draws with.
			app.engine = this;
			app.resetClock();
			// Before the first resize there is nothing to resume; onShow still fires.
			if (app.created)
				listener.resume();
			if (listener instanceof s.LifecycleListener)
				((s.LifecycleListener) listener).onShow();
			app.requestRender();
		}
		else
		{
			if (app.created)
				listener.pause();
			if (listener instanceof s.LifecycleListener)
				((s.LifecycleListener) listener).onHide();
		}
	}

	@Override
	public void onTouchEvent(MotionEvent event)
	{
		super.onTouchEvent(event);
		// The action index only identifies a pointer for down and pointer-down events.
		int index = event.getActionIndex();
		for (t.TouchListener listener : app().inputListeners)
		{
			switch (event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					// Coordinates are truncated to whole pixels, and the button is always 0.
					listener.onTouchDown((int) event.getX(index), (int) event.getY(index),
							event.getPointerId(index), 0);
					break;
				case MotionEvent.ACTION_MOVE:
					// A move event carries every pointer, so each pointer gets its own onDrag.
					for (int i = 0; i < event.getPointerCount(); i++)
						listener.onDrag((int) event.getX(i), (int) event.getY(i), event.getPointerId(i));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL:
					// Up, pointer-up and cancel all give the same call, which names no pointer.
					listener.onTouchUp();
					break;
			}
		}
	}

	@Override
	public void onSurfaceDestroyed(SurfaceHolder holder)
	{
		AndroidLiveWallpaper app = app();
		if (surface != null)
			EGL14.eglDestroySurface(app.display, surface);
		// A null surface makes drawable() false, so frames already posted skip this engine.
		surface = null;
		super.onSurfaceDestroyed(holder);
	}

	@Override
	public void onDestroy()
	{
		AndroidLiveWallpaper app = app();
		if (app.engine == this)
			app.engine = null;
		// Last engine gone: the listener is disposed, and only then does it get
		// LifecycleListener.onDestroy.
		if (--app.engines == 0)
		{
			app.release();
			if (app.getApplicationListener() instanceof s.LifecycleListener)
				((s.LifecycleListener) app.getApplicationListener()).onDestroy();
		}
		super.onDestroy();
	}
}
