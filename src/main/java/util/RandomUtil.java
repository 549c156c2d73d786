package util;

import java.util.Random;

public final class RandomUtil
{
	public static final Random random = new Random();

	/** A whole number from 0 to max, both included. */
	public static int randomInt(int max)
	{
		return random.nextInt(max + 1);
	}
}
