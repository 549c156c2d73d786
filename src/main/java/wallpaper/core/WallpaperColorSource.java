/*
 * Supplies wallpaper theme colours; LiveWallpaperEngine reads them from the running application
 * listener.
 */
package wallpaper.core;

import android.app.WallpaperColors;

public interface WallpaperColorSource 
{
	WallpaperColors computeColors();
}
