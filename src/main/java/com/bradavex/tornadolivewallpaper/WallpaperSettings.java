/*
 * Names the preferences file before inflating R.xml.settings, because the preferences read and
 * save through the manager's file once inflated; every choice therefore lands in that named file.
 */
package com.bradavex.tornadolivewallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen on the preferences file that WallpaperService reads.
 */
public class WallpaperSettings extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("com.bradavex.tornadolivewallpaper.settings");
		addPreferencesFromResource(R.xml.settings);
	}
}
