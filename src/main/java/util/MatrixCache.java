package util;

/**
 * A 3x3 matrix, column-major.
 */
public final class MatrixCache
{
	public float[] values = new float[9];
}
