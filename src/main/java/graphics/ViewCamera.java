package graphics;

import com.badlogic.gdx.graphics.PerspectiveCamera;

/**
 * Perspective camera with a 67 degree field of view over the given viewport.
 */
public final class ViewCamera extends PerspectiveCamera
{
	public ViewCamera(float viewportWidth, float viewportHeight)
	{
		this.fieldOfView = 67;
		this.viewportWidth = viewportWidth;
		this.viewportHeight = viewportHeight;
	}
}
