/*
 * Robolectric tests for the launcher activity and the settings screen. The launcher tests click a
 * view and read the intent that the click started. The settings tests click preference rows, then
 * read the named preferences file to see what was stored.
 */
package com.bradavex.tornadolivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest
{
	/**
	 * JUnit makes a new test instance per method, so each test gets a freshly set-up activity.
	 */
	private final OpenApp dialog = Robolectric.buildActivity(OpenApp.class).setup().get();

	private Intent click(int id)
	{
		dialog.findViewById(id).performClick();
		// Pops the intent that the click started; it is null if nothing was started.
		return shadowOf(dialog).getNextStartedActivity();
	}

	@Test
	public void dialogShowsTheIconAndTheTextsForThisApiLevel()
	{
		assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_LEFT_ICON));
		assertEquals(dialog.getString(R.string.open_button), ((TextView) dialog.findViewById(R.id.wallpaper_button)).getText());
		assertEquals(dialog.getString(R.string.thx_open), ((TextView) dialog.findViewById(R.id.wallpaper_text)).getText());
	}

	@Test
	public void wallpaperButtonOpensThePickerOnThisService()
	{
		Intent intent = click(R.id.wallpaper_button);
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		// The picker must arrive with this app's wallpaper service already selected.
		assertEquals(new ComponentName(dialog, WallpaperService.class),
				intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
	}

	@Test
	public void settingsButtonOpensTheSettings()
	{
		// Only the started component's class name is compared.
		assertEquals(WallpaperSettings.class.getName(), click(R.id.wallpaper_settings).getComponent().getClassName());
	}

	@Test
	public void moreImageOpensTheMakersAppsInTheStore()
	{
		Intent intent = click(R.id.wallpaper_imageMore);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://search?q=pub:Bradavex", intent.getDataString());
	}

	private static int position(ListAdapter adapter, String key)
	{
		// Counts up from row 0 until the key matches, so the key must be in the list.
		for (int i = 0; ; i++)
			if (key.equals(((Preference) adapter.getItem(i)).getKey()))
				return i;
	}

	@Test
	public void settingsChoicesLandInTheWallpapersFile()
	{
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		ListView list = settings.getListView();
		shadowOf(list).performItemClick(position(list.getAdapter(), "cameraBox_pref"));
		SharedPreferences file = settings.getSharedPreferences("com.bradavex.tornadolivewallpaper.settings", 0);
		// Reading with default true means the assertion fails if the click wrote nothing.
		assertFalse(file.getBoolean("cameraBox_pref", true));
	}

	@Test
	public void presetListShowsPicturesAndStoresThePick()
	{
		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		ListView list = settings.getListView();
		// Row 0's view must carry an icon drawable.
		View icon = list.getAdapter().getView(0, null, list).findViewById(R.id.icon);
		assertNotNull(((ImageView) icon).getDrawable());

		shadowOf(list).performItemClick(position(list.getAdapter(), "tornado_pref"));
		ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Zero-based row 3 is labelled "Tornado 4" and stores "3".
		View row = rows.getAdapter().getView(3, null, rows);
		assertEquals("Tornado 4", ((TextView) row.findViewById(R.id.check)).getText());
		assertNotNull(((ImageView) row.findViewById(R.id.image)).getDrawable());
		shadowOf(rows).performItemClick(3);
		// The row posts the dialog's dismiss to its window, which Robolectric never runs.
		ShadowDialog.getLatestDialog().dismiss();
		// Runs the main looper's queued work so the pick is settled before the file is read.
		Harness.idle();
		assertEquals("3", settings.getSharedPreferences("com.bradavex.tornadolivewallpaper.settings", 0)
				.getString("tornado_pref", null));
	}
}
