/*
 * Tests the wallpaper service and engine glue under Robolectric: the service passes its renderer
 * to the backend and creates engines, a sized surface builds the scene, and timer ticks draw only
 * while the engine is visible. They also check frame timing, touch forwarding to input listeners,
 * the colours the engine reports, and that the scene is disposed only when the last engine is
 * destroyed.
 */
package com.bradavex.tornadolivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperColors;
import android.graphics.Color;
import android.view.MotionEvent;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.AppContext;
import wallpaper.core.WallpaperRenderer;

@RunWith(RobolectricTestRunner.class)
public class WallpaperEngineTest
{
	private final Harness wallpaper = new Harness();

	@After
	public void stop()
	{
		wallpaper.stop();
	}

	@Test
	public void serviceHandsItsRendererToTheBackendAndMakesEngines()
	{
		assertTrue(wallpaper.service.app.getApplicationListener() instanceof WallpaperRenderer);
		assertTrue(wallpaper.service.onCreateEngine() instanceof LiveWallpaperEngine);
	}

	@Test
	public void sizedSurfaceCreatesTheSceneAndTimerTicksDrawOnlyWhileVisible() throws Exception
	{
		wallpaper.engine.onCreate(wallpaper.holder);
		wallpaper.engine.onSurfaceCreated(wallpaper.holder);
		// Creating the surface alone must not build the scene; it appears only once show gives the
		// surface a size.
		assertNull(wallpaper.scene());
		wallpaper.show(720, 1280);
		assertTrue(wallpaper.<Boolean>field("ready"));
		wallpaper.tick(200);
		assertTrue(wallpaper.frames() >= 2);

		wallpaper.engine.onVisibilityChanged(false);
		// Lets pending work from the visibility change finish before the frame count is taken as
		// the baseline.
		Harness.idle();
		int frames = wallpaper.frames();
		wallpaper.tick(200);
		assertEquals(frames, wallpaper.frames());

		wallpaper.engine.onVisibilityChanged(true);
		wallpaper.tick(200);
		assertTrue(wallpaper.frames() > frames);
	}

	@Test
	public void deltaTimeIsTheTimeSinceTheLastFrame()
	{
		wallpaper.show(720, 1280).holdTimer();
		wallpaper.frame(250);
		// A 250 ms frame is reported as a delta of 0.25 s.
		assertEquals(0.25f, AppContext.graphics.deltaTime(), 1e-4f);
	}

	@Test
	public void touchesReachTheInputListeners()
	{
		wallpaper.show(720, 1280);
		List<String> events = new ArrayList<>();
		// The proxy logs only calls declared on the touch listener, each as the method name
		// followed by its arguments.
		AppContext.input.addListener((t.TouchListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{t.TouchListener.class},
				(proxy, method, args) -> method.getDeclaringClass() == t.TouchListener.class
						&& events.add(method.getName() + (args == null ? "" : Arrays.toString(args)))));
		wallpaper.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		wallpaper.engine.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 25, 0));
		wallpaper.engine.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 25, 0));
		assertEquals(Arrays.asList("onTouchDown[10, 20, 0, 0]", "onDrag[60, 25, 0]", "onTouchUp"), events);
	}

	@Test
	public void engineReportsTheRenderersColoursOrTheBlackDrawables()
	{
		// Checked before show, so the colours come from the renderer and not from a built scene.
		WallpaperColors colors = wallpaper.engine.onComputeColors();
		assertEquals(Color.parseColor("#049DD9"), colors.getPrimaryColor().toArgb());
		assertEquals(Color.parseColor("#082640"), colors.getTertiaryColor().toArgb());

		wallpaper.service.app = null;
		// With no app set, the engine falls back to black.
		assertEquals(Color.BLACK, wallpaper.engine.onComputeColors().getPrimaryColor().toArgb());
	}

	@Test
	public void destroyingTheLastEngineDisposesTheScene()
	{
		LiveWallpaperEngine preview = (LiveWallpaperEngine) wallpaper.service.onCreateEngine();
		preview.onCreate(wallpaper.holder);
		wallpaper.show(720, 1280);
		preview.onDestroy();
		// A second engine is alive, so destroying the preview must leave the scene ready; only
		// destroying the last engine disposes it and drops its preferences.
		assertTrue(wallpaper.<Boolean>field("ready"));

		wallpaper.engine.onDestroy();
		assertFalse(wallpaper.<Boolean>field("ready"));
		assertNull(wallpaper.field("prefs"));
	}
}
