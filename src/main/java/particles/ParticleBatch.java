/*
 * Collects sprites with add and draws them all with draw, which then empties the queue, so sprites
 * must be added again every frame. Each sprite becomes two triangles around its position, spanned
 * by its right and up axes. The vertices are written into one shared quad mesh and drawn with the
 * sprite's texture and blend factors.
 */
package particles;

import android.opengl.GLES20;

import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;

import app.tornado.ShaderBinding;
import graphics.MeshSource;

/**
 * Queues sprites and draws them with the binding's shader in its camera's view.
 */
public final class ParticleBatch
{
	/** Two triangles over the corners (-1,-1) (1,-1) (1,1) and (-1,-1) (1,1) (-1,1). */
	private static final int[] CORNERS = {-1, -1, 1, -1, 1, 1, -1, -1, 1, 1, -1, 1};

	private final ShaderBinding binding;
	private final ArrayList<ParticleEffect> queue = new ArrayList<>();
	private final MeshSource quad = new MeshSource(6,
			new VertexAttribute(1, 3, "a_position"), new VertexAttribute(16, 2, "a_texCoord0"));
	/**
	 * Six corners of five floats each: x, y, z, u, v.
	 */
	private final float[] vertices = new float[6 * 5];
	private final Vector3 corner = new Vector3();

	public ParticleBatch(ShaderBinding binding)
	{
		this.binding = binding;
	}

	public void add(ParticleEffect effect)
	{
		queue.add(effect);
	}

	public void draw()
	{
		binding.shader.begin();
		// The program must be in use before its uniforms are set.
		binding.shader.setProjectionMatrix(binding.camera.combined);
		binding.shader.setSampler(0, "u_texture0");
		GLES20.glEnable(GLES20.GL_BLEND);
		for (ParticleEffect effect : queue)
		{
			for (int i = 0; i < 6; i++)
			{
				int sx = CORNERS[i * 2];
				int sy = CORNERS[i * 2 + 1];
				// Example: width 4 and sx = 1 move the corner 2 units along right from position.
				corner.set(effect.position)
						.mulAdd(effect.right, sx * effect.width / 2)
						.mulAdd(effect.up, sy * effect.height / 2);
				vertices[i * 5] = corner.x;
				vertices[i * 5 + 1] = corner.y;
				vertices[i * 5 + 2] = corner.z;
				vertices[i * 5 + 3] = (sx + 1) / 2f;
				// v is flipped so the top corners (sy = 1) sample v = 0 and the bottom corners
				// sample v = 1.
				vertices[i * 5 + 4] = (1 - sy) / 2f;
			}
			quad.setVertices(vertices);
			effect.source.texture.bind(0);
			GLES20.glBlendFunc(effect.srcBlend, effect.dstBlend);
			// One draw call per sprite, since the quad's vertices are rewritten for each.
			quad.render(binding.shader);
		}
		queue.clear();
	}
}
