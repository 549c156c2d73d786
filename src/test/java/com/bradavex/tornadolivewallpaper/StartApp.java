package com.bradavex.tornadolivewallpaper;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as Android would (README): the launcher's dialog, then the
 * wallpaper on a visible surface for a few seconds of frames.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.bradavex.tornadolivewallpaper");
		Activity dialog = Robolectric.buildActivity(OpenApp.class, launch).setup().get();
		System.out.println("Dialog: " + dialog.getTitle());
		for (int id : new int[]{R.id.wallpaper_text, R.id.wallpaper_button, R.id.wallpaper_settings})
			System.out.println("  " + ((TextView) dialog.findViewById(id)).getText());

		Harness wallpaper = new Harness().show(1080, 1920);
		wallpaper.tick(3000);
		System.out.println("Wallpaper drew " + wallpaper.frames() + " frames in 3 s");
		wallpaper.engine.onVisibilityChanged(false);
		wallpaper.engine.onSurfaceDestroyed(wallpaper.holder);
		wallpaper.engine.onDestroy();
		wallpaper.stop();
	}
}
