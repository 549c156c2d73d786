/*
 * Click handler that starts the WallpaperSettings activity from the OpenApp activity it was given.
 */
package com.bradavex.tornadolivewallpaper;

import android.content.Context;
import android.content.Intent;
import android.view.View;

final class SettingsClickListener implements View.OnClickListener 
{
	final OpenApp openApp;

    SettingsClickListener(OpenApp openApp) 
	{
        this.openApp = openApp;
    }

    @Override
	public void onClick(View view)
	{
		Context openApp = this.openApp;
		openApp.startActivity(new Intent(openApp, WallpaperSettings.class));
    }
}
