/*
 * Exercises the tornado scene through the wallpaper engine under Robolectric: each test shows the
 * engine on a sized surface, changes settings by committing to the same shared preferences the
 * scene reads, drives frames or touches, and then reads the scene's private fields or the recorded
 * GL call log. Settings are expected to act as soon as they are committed, without a frame in
 * between, except for mesh rebuilds, which are checked after a frame. Tests that need exact frame
 * timing hold the timer and step frames by hand, so each frame(ms) call stands for one frame of
 * that length.
 */
package com.bradavex.tornadolivewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.view.MotionEvent;

import com.badlogic.gdx.math.Vector3;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import light.LightSource;
import util.RandomUtil;
import wallpaper.core.WallpaperRenderer;

@RunWith(RobolectricTestRunner.class)
public class TornadoSceneTest
{
	/**
	 * JUnit builds a new instance for each test, so every test gets its own engine, service and
	 * preferences.
	 */
	private final Harness wallpaper = new Harness();
	private final SharedPreferences prefs =
			wallpaper.service.getSharedPreferences("com.bradavex.tornadolivewallpaper.settings", 0);

	@After
	public void stop()
	{
		wallpaper.stop();
	}

	/**
	 * Only Boolean and String values are expected; any other type fails the String cast. commit()
	 * writes synchronously, so the tests can assert right after calling this.
	 */
	private void set(String key, Object value)
	{
		if (value instanceof Boolean)
			prefs.edit().putBoolean(key, (Boolean) value).commit();
		else
			prefs.edit().putString(key, (String) value).commit();
	}

	/**
	 * Counts exact matches in the GL log, whose entries read as the call name followed by its
	 * bracketed arguments.
	 */
	private long calls(String call)
	{
		return wallpaper.gl.stream().filter(call::equals).count();
	}

	/**
	 * A horizontal swipe at y = 500 with event times 0, 10 and 20 ms, so only the x distance (to −
	 * from) matters for the spin.
	 */
	private void drag(int from, int to)
	{
		wallpaper.engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 500, 0));
		wallpaper.engine.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, 500, 0));
		wallpaper.engine.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, 500, 0));
	}

	@Test
	public void sceneIsBuiltFromThePack()
	{
		wallpaper.show(720, 1280);
		for (String name : new String[]{"mainShader", "ringShader", "tornadoShader", "particleShader", "lightningShader",
				"tornadoMesh", "groundMesh", "skyMesh", "floorMesh", "lightningMesh", "ringMesh", "dustMesh",
				"cloudShadowMesh", "cloudMesh", "sunMesh", "dustFx", "rainTexture", "boltTexture",
				"leftCamera", "rightCamera", "sunEmitter", "emitterE", "particleBatch", "lightSource"})
			assertNotNull(name, wallpaper.field(name));
	}

	@Test
	public void packChunksStartWhereTheSizesBeforeThemEnd()
	{
		wallpaper.show(720, 1280);
		// The numbers are chunk indices in the pack; finding known text or a known vertex count
		// shows each chunk starts at the right offset.
		assertTrue(WallpaperRenderer.readText(WallpaperRenderer.openCompressedStream(66)).contains("u_Y"));
		assertTrue(WallpaperRenderer.readText(WallpaperRenderer.openCompressedStream(9)).contains("attribute float a_weight"));
		assertEquals(6, (int) ReflectionHelpers.getField(WallpaperRenderer.loadMesh(68, false, false), "numVertices"));
	}

	@Test
	public void chunkIsReadWholeFromAStreamThatGivesAFewBytesAtATime()
	{
		byte[] pack = new byte[200];
		for (int i = 0; i < pack.length; i++)
			pack[i] = (byte) i;
		// The stream hands out at most 7 bytes per read and reports 0 available, so readChunk has
		// to keep reading until it has the whole length and must not close the stream before then.
		InputStream trickle = new ByteArrayInputStream(pack)
		{
			private boolean closed;

			@Override
			public synchronized int read(byte[] buffer, int offset, int length)
			{
				assertFalse("read after close", closed);
				return super.read(buffer, offset, Math.min(length, 7));
			}

			@Override
			public synchronized int available()
			{
				return 0;
			}

			@Override
			public void close()
			{
				closed = true;
			}
		};
		// Offset 10 and length 100 should return bytes 10 to 109 of the pack.
		assertArrayEquals(Arrays.copyOfRange(pack, 10, 110), WallpaperRenderer.readChunk(10, 100, trickle));
	}

	@Test
	public void framesDrawThePassesTheCheckBoxesLeaveOn()
	{
		wallpaper.show(720, 1280).holdTimer();
		// The log is cleared after show so the counts cover only the single 20 ms frame.
		wallpaper.gl.clear();
		wallpaper.frame(20);
		// With every pass on, three front-face calls and one of each blend mode are expected; with
		// the four boxes off, one front-face call and no blending remain.
		assertEquals(3, calls("glFrontFace[2305]"));
		assertEquals(1, calls("glBlendFunc[770, 1]"));
		assertEquals(1, calls("glBlendFunc[1, 1]"));

		for (String box : new String[]{"groundBox_pref", "cloudsBox_pref", "sunBox_pref", "thundersTornadoBox_pref"})
			set(box, false);
		wallpaper.gl.clear();
		wallpaper.frame(20);
		assertEquals(1, calls("glFrontFace[2305]"));
		assertEquals(0, calls("glBlendFunc[770, 1]") + calls("glBlendFunc[1, 1]"));
	}

	@Test
	public void cameraSwaysAndLightningFlashesOnlyWhenSwitchedOn()
	{
		wallpaper.show(720, 1280).holdTimer();
		wallpaper.frame(20);
		Vector3 up = new Vector3(wallpaper.<com.badlogic.gdx.graphics.Camera>field("activeCamera").up);
		wallpaper.frame(100);
		assertNotEquals(up, wallpaper.<com.badlogic.gdx.graphics.Camera>field("activeCamera").up);
		// Either form of activity is accepted, since a flash may be fading or building at the
		// moment of the check.
		assertTrue(wallpaper.<Float>field("fluctuation") > 0 || wallpaper.<Float>field("power") > 1);

		set("cameraBox_pref", false);
		set("thundersBox_pref", false);
		set("thundersTornadoBox_pref", false);
		// Cleared by hand so the final check shows nothing new starts while thunders are off, not
		// just that an earlier flash has faded.
		ReflectionHelpers.setField(wallpaper.scene(), "fluctuation", 0f);
		wallpaper.frame(20);
		up.set(wallpaper.<com.badlogic.gdx.graphics.Camera>field("activeCamera").up);
		wallpaper.frame(100);
		assertEquals(up, wallpaper.<com.badlogic.gdx.graphics.Camera>field("activeCamera").up);
		assertEquals(0f, wallpaper.<Float>field("fluctuation"), 0f);
	}

	@Test
	public void draggingSpinsTheViewScaledBySpeedOnlyWhenOn()
	{
		wallpaper.show(720, 1280).holdTimer();
		drag(100, 150);
		// A 50 px drag to the right gives a spin velocity of −8.
		assertEquals(-8f, wallpaper.<Float>field("spinVelocity"), 1e-4f);
		wallpaper.frame(100);
		// −8 over a 0.1 s frame gives −0.8.
		assertEquals(-0.8f, wallpaper.<Float>field("rotation"), 1e-4f);

		set("animLRSpeed_pref", "4");
		ReflectionHelpers.setField(wallpaper.scene(), "spinVelocity", 0f);
		drag(100, 150);
		// Speed "4" scales the same drag to −10, 1.25 times the default.
		assertEquals(-10f, wallpaper.<Float>field("spinVelocity"), 1e-4f);

		set("animLR_pref", false);
		float rotation = wallpaper.field("rotation");
		drag(100, 150);
		wallpaper.frame(100);
		// With left-right animation off, a drag followed by a frame leaves the rotation unchanged.
		assertEquals(rotation, wallpaper.<Float>field("rotation"), 0f);
	}

	@Test
	public void rotationIsHeldBetweenMinus60And310()
	{
		wallpaper.show(720, 1280).holdTimer();
		ReflectionHelpers.setField(wallpaper.scene(), "spinVelocity", -1000f);
		// −1000 over 0.1 s would reach −100; the rotation stops at −60.
		wallpaper.frame(100);
		assertEquals(-60f, wallpaper.<Float>field("rotation"), 0f);
		ReflectionHelpers.setField(wallpaper.scene(), "rotation", 300f);
		ReflectionHelpers.setField(wallpaper.scene(), "spinVelocity", 500f);
		// 300 + 500 × 0.1 = 350, held at 310.
		wallpaper.frame(100);
		assertEquals(310f, wallpaper.<Float>field("rotation"), 0f);
	}

	@Test
	public void changedSettingsTakeEffectLive()
	{
		wallpaper.show(720, 1280).holdTimer();
		set("tornadoSpeed_pref", "4");
		assertEquals(1.4f, wallpaper.<Float>field("speedScale"), 0f);

		Object tornado = wallpaper.field("ringMesh");
		Object dust = wallpaper.field("dustMesh");
		set("tornado_pref", "3");
		// The tornado mesh is only checked after a frame; the dust mesh object must stay the same.
		wallpaper.frame(20);
		assertNotEquals(tornado, wallpaper.field("ringMesh"));
		assertSame(dust, wallpaper.field("dustMesh"));

		set("back_pref", "2");
		assertEquals(30f, wallpaper.<LightSource>field("lightSource").target.y, 0f);
		assertEquals(30f, ReflectionHelpers.<Vector3>getField(wallpaper.field("sunEmitter"), "position").y, 0f);

		wallpaper.frame(100);
		set("cameraSpeed_pref", "0");
		// The frame before this swayed the camera; speed "0" is expected to put up back to (0, 1,
		// 0) straight away.
		assertEquals(new Vector3(0, 1, 0), wallpaper.<com.badlogic.gdx.graphics.Camera>field("leftCamera").up);
		assertEquals(0.3f, wallpaper.<Float>field("sunDistance"), 0f);

		set("tornadoPredef_pref", "6");
		// Preset "6" writes its own tornado choice, "5", back into the preferences as well as
		// setting the distance and shape chunk.
		assertEquals("5", prefs.getString("tornado_pref", null));
		assertEquals(15f, wallpaper.<Float>field("cameraDistance"), 0f);
		assertEquals(48, (int) wallpaper.<Integer>field("tornadoShapeTexture"));
	}

	@Test
	public void batteryChoiceSetsTheFrameRate()
	{
		wallpaper.show(720, 1280);
		// Each row is a battery setting and the frame-rate limit it should give.
		String[][] table = {{"1", "60"}, {"25", "50"}, {"30", "40"}, {"40", "30"}};
		for (String[] row : table)
		{
			set("battery_pref", row[0]);
			assertEquals(Float.parseFloat(row[1]), wallpaper.<Float>field("fpsLimit"), 0f);
		}
	}

	@Test
	public void presetsMapToTheirChunks()
	{
		wallpaper.show(720, 1280);
		set("floor_pref", "1");
		set("tornadoDust_pref", "13");
		set("sun_pref", "1");
		set("back_pref", "3");
		assertEquals(28, (int) wallpaper.<Integer>field("floorTexture"));
		assertEquals(27, (int) wallpaper.<Integer>field("dustTexture"));
		assertEquals(54, (int) wallpaper.<Integer>field("sunHighIndex"));
		assertEquals(62, (int) wallpaper.<Integer>field("sunLowIndex"));
		assertEquals(40, (int) wallpaper.<Integer>field("backTexture"));
	}

	@Test
	public void resumeDrawsNewRandomPresetsOnceTheIntervalHasPassed()
	{
		wallpaper.show(720, 1280);
		set("random_count_pref", "0");
		set("tornado_rand_box_pref", true);
		set("clouds_rand_box_pref", true);
		wallpaper.engine.onVisibilityChanged(false);
		wallpaper.engine.onVisibilityChanged(true);
		int tornado = Integer.parseInt(prefs.getString("tornado_pref", "0"));
		// The drawn tornado must lie in 1..10 and the background in 1..5, both ends included.
		assertTrue(tornado >= 1 && tornado <= 10);
		int back = Integer.parseInt(prefs.getString("back_pref", "0"));
		assertTrue(back >= 1 && back <= 5);
	}

	@Test
	public void randomIntIncludesBothEnds()
	{
		boolean[] seen = new boolean[5];
		for (int i = 0; i < 500; i++)
			seen[RandomUtil.randomInt(4)] = true;
		assertTrue(seen[0] && seen[4]);
	}

	@Test
	public void turningTheDevicePicksTheCamera()
	{
		wallpaper.show(720, 1280);
		assertSame(wallpaper.field("leftCamera"), wallpaper.field("activeCamera"));
		// Width greater than height selects the second camera.
		wallpaper.engine.onSurfaceChanged(wallpaper.holder, PixelFormat.RGBA_8888, 1280, 720);
		assertSame(wallpaper.field("rightCamera"), wallpaper.field("activeCamera"));
	}

	@Test
	public void disposedSceneStopsListening()
	{
		wallpaper.show(720, 1280);
		Object scene = wallpaper.scene();
		wallpaper.engine.onDestroy();
		set("animLR_pref", false);
		// The scene object captured before destroy must keep its old value, which shows it no
		// longer reacts to preference changes.
		assertTrue(ReflectionHelpers.<Boolean>getField(scene, "animateLeftRight"));
	}
}
