package platform;

import android.content.res.AssetManager;

/**
 * The running wallpaper application's services, filled in by the backend when it starts.
 */
public final class AppContext
{
	public static Graphics graphics;
	public static Input input;
	/** The app's assets, where the data pack lives. */
	public static AssetManager files;
}
