/*
 * Builds a 2D texture from a bitmap's pixels and sets its sampling by small integer codes. Each
 * method binds the texture itself, so callers need no bind first. Every call needs a current GL
 * context.
 */
package graphics;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * A GL texture made from a decoded image. Format 4 uploads RGBA, 5 RGB.
 */
public final class MeshBuffer
{
	/** GL values of the filter codes 1 nearest, 2 linear, 3 linear with mipmaps. */
	private static final int[] FILTERS = {0, GLES20.GL_NEAREST, GLES20.GL_LINEAR, GLES20.GL_LINEAR_MIPMAP_LINEAR};
	/** GL values of the wrap codes 1 mirrored repeat, 2 clamp to edge, 3 repeat. */
	private static final int[] WRAPS = {0, GLES20.GL_MIRRORED_REPEAT, GLES20.GL_CLAMP_TO_EDGE, GLES20.GL_REPEAT};

	private final int handle;

	public MeshBuffer(Bitmap bitmap, int format)
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// Any format other than 5 gets an alpha channel, not only 4.
		boolean alpha = format != 5;
		ByteBuffer data = ByteBuffer.allocateDirect(pixels.length * (alpha ? 4 : 3));
		for (int pixel : pixels)
		{
			// getPixels gives ARGB ints; bytes go out as R, G, B, then A. Example: 0x80FF4020
			// becomes FF 40 20 80.
			data.put((byte) (pixel >> 16)).put((byte) (pixel >> 8)).put((byte) pixel);
			if (alpha)
				data.put((byte) (pixel >>> 24));
		}
		data.flip();

		int[] ids = new int[1];
		GLES20.glGenTextures(1, ids, 0);
		handle = ids[0];
		int glFormat = alpha ? GLES20.GL_RGBA : GLES20.GL_RGB;
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
		// Alignment 1 because RGB rows need not be multiples of four bytes; a 5-pixel RGB row is
		// 15 bytes.
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, glFormat, width, height, 0, glFormat,
				GLES20.GL_UNSIGNED_BYTE, data);
	}

	public void setFilter(int min, int mag)
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
		// The mipmap chain must exist before trilinear minification samples it.
		if (min == 3)
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
		// Codes index the tables directly; a code outside 0 to 3 throws
		// ArrayIndexOutOfBoundsException.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, FILTERS[min]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, FILTERS[mag]);
	}

	public void setWrap(int s, int t)
	{
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, WRAPS[s]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, WRAPS[t]);
	}

	public void bind(int unit)
	{
		// unit counts from GL_TEXTURE0; unit 0 matches the sampler value ParticleBatch sets.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, handle);
	}

	public void dispose()
	{
		GLES20.glDeleteTextures(1, new int[]{handle}, 0);
	}
}
