/*
 * Touch registration; AndroidLiveWallpaper keeps each listener once, and engines feed them
 * touches.
 */
package platform;

public interface Input
{
	void addListener(t.TouchListener listener);
}
