package wallpaper.core;

// Styleable attribute sets read by the custom preferences
public final class WallpaperIds 
{
    /**
     * Each array holds a single attribute id, so readers use index 0 or the last index.
     */
    public static final int[] primaryIcons = {2130837517};
    public static final int[] secondaryIcons = {2130837506};
}
