package graphics;

import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.math.Vector3;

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

	/** Turns direction and up about the Y axis. */
	public void rotate(float degrees)
	{
		rotate(Vector3.Y, degrees);
	}

	/** Points the camera at the given point, keeping its position. */
	public void setPosition(float x, float y, float z)
	{
		lookAt(x, y, z);
	}
}
