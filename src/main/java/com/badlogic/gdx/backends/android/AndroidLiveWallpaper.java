/*
 * Backend state shared by every wallpaper engine of the service. The constructor registers this
 * object in AppContext as graphics and input, and registers the asset manager there. Engines call
 * initGl when a surface appears and resize when it changes size; the first resize also creates the
 * listener. A visibility change selects the drawing engine and requests a frame. When the last
 * engine is destroyed, release disposes the listener. frame runs on the main looper: it renders,
 * swaps and, in continuous mode, posts itself again.
 */
package com.badlogic.gdx.backends.android;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

import com.badlogic.gdx.ApplicationListener;

import graphics.GlApi;
import graphics.Gles20Api;
import platform.AppContext;
import platform.Graphics;
import platform.Input;

/**
 * The running wallpaper application: one listener, one GLES 2.0 context on the main thread,
 * shared by the service's engines. Frames are drawn on the main looper, on request.
 */
public final class AndroidLiveWallpaper implements Graphics, Input
{
	private final ApplicationListener listener;
	private final t.WallpaperConfig config;
	private final GlApi gl = new Gles20Api();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Held as one Runnable so each requestRender posts the same object.
	 */
	private final Runnable frame = this::frame;
	/**
	 * Copy-on-write, so an engine looping over the listeners while one is added iterates a
	 * snapshot instead of throwing.
	 */
	final CopyOnWriteArrayList<t.TouchListener> inputListeners = new CopyOnWriteArrayList<>();

	EGLDisplay display;
	EGLConfig eglConfig;
	EGLContext context;
	/** The engine that draws: the one shown last. */
	AndroidWallpaperEngine engine;
	/**
	 * Live engines: each engine adds one in onCreate and takes one in onDestroy; reaching zero
	 * triggers release.
	 */
	int engines;
	/**
	 * True from the first resize's listener.create() until release; dispose, pause, resume and
	 * frame all check it.
	 */
	boolean created;
	private int width;
	private int height;
	private boolean continuous;
	private long lastFrameNanos;
	private float deltaTime;

	AndroidLiveWallpaper(Context context, ApplicationListener listener, t.WallpaperConfig config)
	{
		this.listener = listener;
		this.config = config;
		this.continuous = config.continuousRendering;
		// Static registration, so the most recently constructed instance is the one the rest of
		// the code reaches.
		AppContext.graphics = this;
		AppContext.input = this;
		AppContext.files = context.getAssets();
	}

	public ApplicationListener getApplicationListener()
	{
		return listener;
	}

	/** Makes the GLES 2.0 context once, with a depth buffer when the configuration asks for one. */
	void initGl()
	{
		// One context serves all engines; later surfaces reuse it until release clears it.
		if (context != null)
			return;
		display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		// Major and minor version land in version[0] and version[1] and are not read afterwards.
		EGL14.eglInitialize(display, version, 0, version, 1);
		int[] attributes = {
				EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_DEPTH_SIZE, config.depthBuffer ? 16 : 0,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] count = new int[1];
		// Asks for at most one matching configuration; none found is fatal.
		if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0)
			throw new IllegalStateException("No EGL configuration for GLES 2.0");
		eglConfig = configs[0];
		context = EGL14.eglCreateContext(display, eglConfig, EGL14.EGL_NO_CONTEXT,
				new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
	}

	/** The last engine is gone: the listener is disposed and the context released. */
	void release()
	{
		// Dispose only if create ran, so a wallpaper that never got a size never disposes an
		// uncreated listener.
		if (created)
			listener.dispose();
		created = false;
		if (context != null)
			EGL14.eglDestroyContext(display, context);
		// Cleared so a later engine's initGl builds a fresh context.
		context = null;
	}

	void resize(int width, int height)
	{
		this.width = width;
		this.height = height;
		// create waits for the first size; the engine makes its surface current beforehand, so the
		// listener's GL setup has a context.
		if (!created)
		{
			listener.create();
			created = true;
		}
		listener.resize(width, height);
	}

	/**
	 * Called when an engine is shown, so the first deltaTime leaves out the time spent hidden.
	 */
	void resetClock()
	{
		lastFrameNanos = SystemClock.elapsedRealtimeNanos();
	}

	private void frame()
	{
		AndroidWallpaperEngine engine = this.engine;
		if (!created || engine == null || !engine.drawable())
			return;
		long now = SystemClock.elapsedRealtimeNanos();
		// Example: 16,666,667 ns between frames gives about 0.0167 s.
		deltaTime = (now - lastFrameNanos) / 1e9f;
		lastFrameNanos = now;
		engine.makeCurrent();
		listener.render();
		if (listener instanceof s.LifecycleListener)
			((s.LifecycleListener) listener).onPostRender();
		engine.swap();
		// Each frame posts the next one; the chain stops at any early return above and restarts on
		// the next requestRender.
		if (continuous)
			requestRender();
	}

	@Override
	public int width()
	{
		return width;
	}

	@Override
	public int height()
	{
		return height;
	}

	@Override
	public GlApi gl()
	{
		return gl;
	}

	@Override
	public float deltaTime()
	{
		return deltaTime;
	}

	@Override
	public void requestRender()
	{
		// Whatever thread calls this, frame itself runs on the main looper.
		handler.post(frame);
	}

	@Override
	public void setContinuousRendering(boolean continuous)
	{
		this.continuous = continuous;
		// Turning on starts the frame chain; turning off lets the pending frame run without
		// reposting.
		if (continuous)
			requestRender();
	}

	@Override
	public void addListener(t.TouchListener listener)
	{
		// A listener already added is not added twice.
		inputListeners.addIfAbsent(listener);
	}
}
