/*
 * A mutable pair of float coordinates with public fields.
 */
package util;

public final class TouchPoint
{
	public float x;
	public float y;
}
