package t;

/**
 * Configuration that the wallpaper service hands to the backend.
 */
public class WallpaperConfig
{
	/** The surface gets a depth buffer. */
	public boolean depthBuffer;
	/** Frames are drawn continuously; when false, only on request. */
	public boolean continuousRendering = true;
}
