/*
 * Holds interleaved float vertices in a direct buffer. The constructor works out each attribute's
 * byte offset and the per-vertex stride. render points every attribute the shader declares into
 * that buffer, draws all vertices as triangles, then disables those attributes again.
 */
package graphics;

import android.opengl.GLES20;

import com.badlogic.gdx.graphics.VertexAttribute;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import shader.ShaderProgram;

/**
 * Interleaved float vertices drawn as triangles, each attribute bound by its alias.
 */
public final class MeshSource
{
	private final VertexAttribute[] attributes;
	private final int numVertices;
	/** Floats per vertex. */
	private final int stride;
	private final FloatBuffer vertices;

	public MeshSource(int numVertices, VertexAttribute... attributes)
	{
		int floats = 0;
		for (VertexAttribute attribute : attributes)
		{
			// Writes into the caller's attributes. Example: position 3 and texcoord 2 floats give
			// offsets 0 and 12 bytes and a stride of 5 floats.
			attribute.offset = floats * 4;
			floats += attribute.numComponents;
		}
		this.attributes = attributes;
		this.numVertices = numVertices;
		this.stride = floats;
		this.vertices = ByteBuffer.allocateDirect(numVertices * floats * 4)
				.order(ByteOrder.nativeOrder())
				.asFloatBuffer();
	}

	public void setVertices(float[] data)
	{
		vertices.clear();
		// data must hold at least numVertices times stride floats, or put throws; extra floats are
		// ignored.
		vertices.put(data, 0, vertices.capacity());
		vertices.flip();
	}

	public void render(ShaderProgram shader)
	{
		for (VertexAttribute attribute : attributes)
		{
			int location = shader.attributeLocation(attribute.alias);
			if (location < 0)
				continue;
			// The GLES20 pointer call reads from the buffer's current position, so moving it
			// selects the attribute's first float.
			vertices.position(attribute.offset / 4);
			GLES20.glEnableVertexAttribArray(location);
			GLES20.glVertexAttribPointer(location, attribute.numComponents, GLES20.GL_FLOAT, false,
					stride * 4, vertices);
		}
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, numVertices);
		// Disabled after drawing, so later draws with other buffers don't read this one.
		for (VertexAttribute attribute : attributes)
		{
			int location = shader.attributeLocation(attribute.alias);
			if (location >= 0)
				GLES20.glDisableVertexAttribArray(location);
		}
		vertices.position(0);
	}
}
