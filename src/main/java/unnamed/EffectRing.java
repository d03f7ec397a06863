/*
 * Keeps the ten most recently pushed processors in a ring, overwriting the oldest slot; allocate
 * must run before push or updateAll.
 */
package unnamed;

public final class EffectRing
{
	public static void push(PooledProcessor emitter)
	{
		recent[nextIndex] = null;
		recent[nextIndex] = emitter;
		nextIndex++;
		if(nextIndex >= 10)
			nextIndex = 0;
	}

	public static void allocate()
	{
		recent = new PooledProcessor[10];
	}

	public static void updateAll()
	{
		for(int i = 0; i < 10; i++)
			if(recent[i] != null)
				recent[i].release();

	}

	public static PooledProcessor recent[];
	private static int nextIndex = 0;
}
