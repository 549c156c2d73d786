/*
 * Click handler that forwards a tap to the OpenApp activity's launchWallpaperPicker.
 */
package com.bradavex.tornadolivewallpaper;

import android.view.View;

final class WallpaperStartListener implements View.OnClickListener 
{
    final OpenApp app;

    WallpaperStartListener(OpenApp openApp) 
	{
        this.app = openApp;
    }

	@Override
    public void onClick(View view) 
	{
        this.app.launchWallpaperPicker();
    }
}
