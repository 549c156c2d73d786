/*
 * Timer task that asks the graphics backend to render one frame each time it runs; setFps
 * schedules it.
 */
package wallpaper.core;

import java.util.TimerTask;

import platform.AppContext;

final class RenderTimerTask extends TimerTask 
{
	@Override
	public final void run() 
	{
		AppContext.graphics.requestRender();
	}
}
