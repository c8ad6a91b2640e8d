package io.galritix.example;

// Xorshift pseudo random number generator.
// Allows 'seeding' as we need that
public class Random
{
	private static long x = 123456789;

	public static void seed(long s)
	{
		// A seed of 0 makes every later value 0.
		x = s;
	}

	public static long next()
	{
		x ^= (x << 21);
		x ^= (x >>> 35);
		x ^= (x << 4);
		return x;
	}

	public static int next(int N)
	{
		// The remainder keeps the sign of next(); negating gives 0..N-1. N of 0 throws.
		int result = (int) (next() % N);
		if (result < 0)
			result = -result;
		return result;
	}
}
