package com.bradavex.tornadolivewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import app.tornado.TornadoScene;
import graphics.GlApi;
import platform.AppContext;
import platform.Graphics;
import wallpaper.core.WallpaperRenderer;

/** Starts the wallpaper as Android does and records the scene's GL calls. */
final class Harness
{
	final WallpaperService service = Robolectric.setupService(WallpaperService.class);
	final LiveWallpaperEngine engine = (LiveWallpaperEngine) service.onCreateEngine();
	final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
	final List<String> gl = new ArrayList<>();

	Harness()
	{
		Graphics real = AppContext.graphics;
		GlApi recorder = (GlApi) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{GlApi.class},
				(proxy, method, args) -> gl.add(method.getName() + Arrays.toString(args)));
		AppContext.graphics = (Graphics) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Graphics.class},
				(proxy, method, args) -> method.getName().equals("gl") ? recorder : method.invoke(real, args));
	}

	Harness show(int width, int height)
	{
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		engine.onVisibilityChanged(true);
		idle();
		return this;
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for real timer ticks, then runs the frames they asked for. */
	void tick(long millis) throws InterruptedException
	{
		Thread.sleep(millis);
		idle();
	}

	/** Stops the timer's ticks, so that only frame() draws. */
	void holdTimer()
	{
		TimerTask task = ReflectionHelpers.getStaticField(WallpaperRenderer.class, "renderTask");
		task.cancel();
		// A tick that was already running may still post a frame: wait until the timer's thread is past it.
		CountDownLatch passed = new CountDownLatch(1);
		WallpaperRenderer.timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				passed.countDown();
			}
		}, 0);
		try
		{
			passed.await();
		}
		catch (InterruptedException e)
		{
			throw new IllegalStateException(e);
		}
		idle();
	}

	/** Lets millis pass on the clock, then draws one frame. */
	void frame(long millis)
	{
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		AppContext.graphics.requestRender();
		idle();
	}

	int frames()
	{
		return (int) gl.stream().filter(call -> call.startsWith("glClear[")).count();
	}

	TornadoScene scene()
	{
		return ReflectionHelpers.getField(service.app.getApplicationListener(), "delegate");
	}

	<T> T field(String name)
	{
		return ReflectionHelpers.getField(scene(), name);
	}

	void stop()
	{
		if (WallpaperRenderer.timer != null)
			WallpaperRenderer.timer.cancel();
	}
}
