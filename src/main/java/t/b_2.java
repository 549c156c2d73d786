package t;

/**
 * Configuration that the wallpaper service hands to the backend.
 */
public class b_2
{
	/** The surface gets a depth buffer. */
	public boolean a;
	/** Frames are drawn continuously; when false, only on request. */
	public boolean b = true;
}
