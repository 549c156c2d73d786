package platform;

import graphics.GlApi;

public interface Graphics
{
	int width();

	int height();

	GlApi gl();

	/** Seconds since the previous frame. */
	float deltaTime();

	/** Asks for one frame; may be called from any thread. */
	void requestRender();

	void setContinuousRendering(boolean continuous);
}
