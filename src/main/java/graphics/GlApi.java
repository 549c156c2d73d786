package graphics;

/**
 * The GL calls the scene makes; Gles20Api runs them on OpenGL ES 2.0.
 */
public interface GlApi
{
	void glClearColor(float red, float green, float blue, float alpha);

	void glClear(int mask);

	void glClearDepthf(float depth);

	void glEnable(int cap);

	void glDisable(int cap);

	void glDepthFunc(int func);

	void glDepthMask(boolean flag);

	void glFrontFace(int mode);

	void glBlendFunc(int sfactor, int dfactor);
}
