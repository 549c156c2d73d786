package com.bradavex.tornadolivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
	public void startsAndDrawsFramesWhileVisible() throws Exception
	{
		assertTrue(wallpaper.service.a.h() instanceof WallpaperRenderer);
		wallpaper.show(720, 1280);
		assertNotNull(wallpaper.scene());
		wallpaper.tick(300);
		assertTrue("frames: " + wallpaper.frames(), wallpaper.frames() >= 2);
	}
}
