package app.tornado;

import graphics.ViewCamera;
import shader.ShaderProgram;

/**
 * A shader and the camera whose view it draws in.
 */
public final class ShaderBinding
{
	public final ViewCamera camera;
	public final ShaderProgram shader;

	public ShaderBinding(ViewCamera camera, ShaderProgram shader)
	{
		this.camera = camera;
		this.shader = shader;
	}
}
