package particles;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Vector3;

import effects.ParticleSourceAdapter;
import util.RandomUtil;

/**
 * A textured quad that can be turned to face a point.
 */
public final class ParticleEffect
{
	final float width;
	final float height;
	final ParticleSourceAdapter source;
	final Vector3 position = new Vector3();
	/** Half-size axes of the quad in world space; the quad faces +Z until follow turns it. */
	final Vector3 right = new Vector3(1, 0, 0);
	final Vector3 up = new Vector3(0, 1, 0);
	int srcBlend = GLES20.GL_SRC_ALPHA;
	int dstBlend = GLES20.GL_ONE_MINUS_SRC_ALPHA;
	private final Vector3 direction = new Vector3();
	private final Vector3 offset = new Vector3();

	private ParticleEffect(float width, float height, ParticleSourceAdapter source)
	{
		this.width = width;
		this.height = height;
		this.source = source;
	}

	public static ParticleEffect create(float width, float height, ParticleSourceAdapter source)
	{
		return new ParticleEffect(width, height, source);
	}

	public void setPosition(float x, float y, float z)
	{
		position.set(x, y, z);
	}

	/** Sets the height of the quad's centre. */
	public void setY(float y)
	{
		position.y = y;
	}

	public void setBlendFunction(int src, int dst)
	{
		this.srcBlend = src;
		this.dstBlend = dst;
	}

	/** Turns the quad to face point, with upHint giving its up side. */
	public void follow(Vector3 point, Vector3 upHint)
	{
		direction.set(point).sub(position).nor();
		right.set(upHint).crs(direction).nor();
		up.set(direction).crs(right).nor();
	}

	/** A fresh random jitter of up to half a unit on each axis. */
	public Vector3 nextOffset()
	{
		return offset.set(RandomUtil.random.nextFloat() - 0.5f, RandomUtil.random.nextFloat() - 0.5f,
				RandomUtil.random.nextFloat() - 0.5f);
	}
}
