/*
 * Launcher screen that offers to set the live wallpaper or open its settings. onCreate picks the
 * button and text strings by API level and wires three click listeners, each holding this
 * activity. The wallpaper button leads to launchWallpaperPicker. On API 16 and later that opens
 * the system preview for WallpaperService directly; below that it opens the general chooser and
 * shows a toast naming the app to pick.
 */
package com.bradavex.tornadolivewallpaper;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

public class OpenApp extends FragmentActivity 
{
	/**
	 * Filled in onCreate and used for the toast text, so launchWallpaperPicker relies on onCreate
	 * having run first.
	 */
	private String appName;

    public final void launchWallpaperPicker() 
	{
        Intent intent = new Intent();
        if (android.os.Build.VERSION.SDK_INT >= 16) 
		{
            // The component extra makes the system open the preview for this one wallpaper instead
            // of a list.
            intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            intent.putExtra(
					WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    new ComponentName(this, WallpaperService.class)
			);

            startActivity(intent);
        } 
		else 
		{
            // The older chooser cannot be pointed at a single wallpaper, so the toast tells the
            // user which entry to pick.
            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            startActivity(intent);
            Toast
					.makeText(
							this,
							"\n\nPlease select:\n\n" + this.appName + "\n\n",
							Toast.LENGTH_LONG
					)
					.show();

        }
    }

	@Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
        // Starts whatever Intent a returning activity hands back, whatever its request or result
        // code.
        startActivity(data);
    }

	@Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);  
		this.appName = this.getResources().getString(R.string.app_name);
		
        // requestWindowFeature must be called before setContentView, or Android throws. The icon
        // drawable can only be set after the content view exists.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.dialog_activity);
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.icon);

        Button wallpaperButton = ((Button) findViewById(R.id.wallpaper_button));
        TextView wallpaperText = ((TextView) findViewById(R.id.wallpaper_text));
        Button settingsButton = ((Button) findViewById(R.id.wallpaper_settings));
        ImageView moreImage = ((ImageView) findViewById(R.id.wallpaper_imageMore));

        // Uses the same API 16 split as launchWallpaperPicker, so the labels match what the button
        // will actually do.
        if (Build.VERSION.SDK_INT >= 16) 
		{
            wallpaperButton.setText(R.string.open_button);
            wallpaperText.setText(R.string.thx_open);
        } 
		else 
		{
            wallpaperButton.setText(R.string.select_button);
            wallpaperText.setText(R.string.thx_select);
        }
        wallpaperButton.setOnClickListener(new WallpaperStartListener(this));
        settingsButton.setOnClickListener(new SettingsClickListener(this));
        moreImage.setOnClickListener(new MoreClickListener(this));
    }
}
