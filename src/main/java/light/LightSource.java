package light;

import com.badlogic.gdx.math.Vector3;

/**
 * A light at a position, shining at a target; both vectors are kept, not copied.
 */
public final class LightSource
{
	public final Vector3 position;
	public final Vector3 target;

	public LightSource(Vector3 position, Vector3 target)
	{
		this.position = position;
		this.target = target;
	}
}
