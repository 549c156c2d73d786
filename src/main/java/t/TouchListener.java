package t;

/**
 * Touch events of the wallpaper, in surface pixels.
 */
public interface TouchListener
{
	void onTouchDown(int x, int y, int pointer, int button);

	void onDrag(int x, int y, int pointer);

	void onTouchUp();
}
