/*
 * Passes each GlApi call unchanged to the matching static GLES20 method. Scene code reaches GL
 * through AppContext.graphics.gl(), so another GlApi can take its place, as the test harness does
 * with a recording proxy. Every call needs a GL context current on the calling thread.
 */
package graphics;

import android.opengl.GLES20;

public final class Gles20Api implements GlApi
{
	@Override
	public void glClearColor(float red, float green, float blue, float alpha)
	{
		GLES20.glClearColor(red, green, blue, alpha);
	}

	@Override
	public void glClear(int mask)
	{
		GLES20.glClear(mask);
	}

	@Override
	public void glClearDepthf(float depth)
	{
		GLES20.glClearDepthf(depth);
	}

	@Override
	public void glEnable(int cap)
	{
		GLES20.glEnable(cap);
	}

	@Override
	public void glDisable(int cap)
	{
		GLES20.glDisable(cap);
	}

	@Override
	public void glDepthFunc(int func)
	{
		GLES20.glDepthFunc(func);
	}

	@Override
	public void glDepthMask(boolean flag)
	{
		GLES20.glDepthMask(flag);
	}

	@Override
	public void glFrontFace(int mode)
	{
		GLES20.glFrontFace(mode);
	}

	@Override
	public void glBlendFunc(int sfactor, int dfactor)
	{
		GLES20.glBlendFunc(sfactor, dfactor);
	}
}
