package s;

/**
 * Lifecycle of the scene that the wallpaper backend drives on its GL thread.
 */
public interface c_2
{
	void create();

	void onResize(int width, int height);

	void render();

	void pause();

	void onResume();

	void dispose();
}
