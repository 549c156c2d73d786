package s;

/**
 * Lifecycle notices of the wallpaper engine beside the GL lifecycle.
 */
public interface LifecycleListener
{
	void onStart();

	void onRestart();

	void onStop();

	void onDestroy();

	void onShow();

	void onHide();

	void onPostRender();
}
