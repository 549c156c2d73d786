package wallpaper.core;

import java.util.TimerTask;

/**
 * Scheduled by WallpaperRenderer.setFps; it runs once per frame period.
 */
final class RenderTimerTask extends TimerTask 
{
	@Override
	public final void run() 
	{
		c0.d.e.g();
	}
}
