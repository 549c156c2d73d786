/*
 * Compiles and links a vertex and fragment shader in the constructor, throwing
 * IllegalStateException with GL's log if either step fails. Attribute and uniform locations are
 * looked up lazily and cached by name. The setters don't select the program, so begin must come
 * first because glUniform acts on the program in use. Every method needs a current GL context.
 */
package shader;

import android.opengl.GLES20;

import com.badlogic.gdx.math.Matrix4;

import java.util.HashMap;
import java.util.Map;

import util.MatrixCache;

/**
 * A linked GLSL program. Its matrices go to the uniforms u_projTrans (4x4) and u_normalMatrix
 * (3x3).
 */
public final class ShaderProgram
{
	/** When true, setting a uniform the program lacks throws; when false it is skipped. */
	public static boolean pedantic = true;

	private final int program;
	private final int vertexShader;
	private final int fragmentShader;
	/**
	 * Negative answers are cached too, so a missing name is asked of GL only once.
	 */
	private final Map<String, Integer> uniforms = new HashMap<>();
	private final Map<String, Integer> attributes = new HashMap<>();

	public ShaderProgram(String vertex, String fragment)
	{
		// If the vertex shader fails, the fragment shader is never compiled and no program is
		// created.
		vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertex);
		fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragment);
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0)
			throw new IllegalStateException("Shader link failed: " + GLES20.glGetProgramInfoLog(program));
	}

	private static int compile(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0)
			throw new IllegalStateException("Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
		return shader;
	}

	public void begin()
	{
		GLES20.glUseProgram(program);
	}

	/**
	 * Static: it clears whichever program is current, not only this one.
	 */
	public static void unbind()
	{
		GLES20.glUseProgram(0);
	}

	public void dispose()
	{
		// Unbinding first, since GL only frees a program once it is no longer in use.
		GLES20.glUseProgram(0);
		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
		GLES20.glDeleteProgram(program);
	}

	/** The attribute's location, or -1 when the program has none of that name. */
	public int attributeLocation(String name)
	{
		Integer location = attributes.get(name);
		if (location == null)
			attributes.put(name, location = GLES20.glGetAttribLocation(program, name));
		return location;
	}

	private int uniformLocation(String name)
	{
		Integer location = uniforms.get(name);
		if (location == null)
			uniforms.put(name, location = GLES20.glGetUniformLocation(program, name));
		// Checked on every call, cached answers included: in pedantic mode a missing uniform
		// throws each time; otherwise -1 comes back and the setters do nothing.
		if (location < 0 && pedantic)
			throw new IllegalArgumentException("No uniform " + name + " in shader");
		return location;
	}

	public void setProjectionMatrix(Matrix4 matrix)
	{
		int location = uniformLocation("u_projTrans");
		if (location >= 0)
			GLES20.glUniformMatrix4fv(location, 1, false, matrix.val, 0);
	}

	public void setNormalMatrix(MatrixCache matrix)
	{
		int location = uniformLocation("u_normalMatrix");
		// Nine floats, read column-major as MatrixCache stores them.
		if (location >= 0)
			GLES20.glUniformMatrix3fv(location, 1, false, matrix.values, 0);
	}

	public void setUniform1f(String name, float value)
	{
		int location = uniformLocation(name);
		if (location >= 0)
			GLES20.glUniform1f(location, value);
	}

	public void setUniform3f(String name, float x, float y, float z)
	{
		int location = uniformLocation(name);
		if (location >= 0)
			GLES20.glUniform3f(location, x, y, z);
	}

	public void setSampler(int unit, String name)
	{
		int location = uniformLocation(name);
		// A sampler takes the texture unit number, not a texture handle; ParticleBatch passes 0
		// and binds to unit 0.
		if (location >= 0)
			GLES20.glUniform1i(location, unit);
	}
}
