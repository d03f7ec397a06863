/*
 * Base type for world objects that renderAll draws each frame. It copies the unit array and the
 * ten-slot effect ring into one buffer and updates every entry that is not null and not kind 5.
 * Kind 2 entries are drawn at once, and invisible entries are removed. The rest are
 * insertion-sorted and drawn in order: kind 3 first by sortKey, then the others by getSortKey,
 * then kind 1. The unit update runs last.
 */
package unnamed;

public abstract class Entity {
	
	public static void releaseAll()
	{
		Unit.releaseAll();
		all = null;
		sorted = null;
	}

	public static void renderAll(Graphics g, int xOff, int yOff)
	{
		// The ten extra slots are for the effect ring; the buffers are only rebuilt when they are
		// too small.
		int capacity = PlayerState.spriteCapacity + 10;
		if(all == null || all.length < capacity)
		{
			all = null;
			all = new Entity[capacity];
			sorted = new Entity[capacity];
		}
		totalCount = capacity;
		int spriteCount = PlayerState.spriteCapacity;
		// Unit.units must hold at least spriteCapacity entries and EffectRing.recent must hold
		// ten.
		System.arraycopy(Unit.units, 0, all, 0, spriteCount);
		System.arraycopy(EffectRing.recent, 0, all, spriteCount, 10);
		sortedCount = 0;
		for(int i = 0; i < totalCount; i++)
		{
			Entity entity = all[i];
			if(entity != null && entity.kind != 5)
			{
				entity.update(xOff, yOff);
				if(entity.isVisible())
				{
					if(entity.kind == 2)
					{
						entity.drawImmediate(g, xOff, yOff);
						continue;
					}
					// find the first slot this entity has to be drawn before
					int pos;
					for(pos = 0; pos < sortedCount; pos++)
					{
						Entity other = sorted[pos];
						boolean after;
						// A kind 3 entity passes only kind 3 entries with a smaller sortKey, so it
						// lands ahead of every other kind. Other kinds pass every kind 3 entry and
						// stop at the first kind 1. A kind 1 entity passes every entry that is not
						// kind 1.
						if(entity.kind == 3)
							after = other.kind == 3 && other.sortKey < entity.sortKey;
						else if(other.kind == 3)
							after = true;
						else if(other.kind != 1)
						{
							if(entity.kind == 1)
								after = true;
							else if(entity.isDepthSorted())
								after = other.getSortKey() < entity.getSortKey();
							else
								after = other.getSortKey() <= entity.getSortKey();
						} else
							after = false;
						if(!after)
							break;
					}

					// Shifts the tail right by one; each entity is inserted once, so sortedCount
					// never exceeds the buffer length.
					System.arraycopy(sorted, pos, sorted, pos + 1, sortedCount - pos);
					sorted[pos] = entity;
					sortedCount++;
				} else
				{
					entity.remove();
				}
			}
		}

		// Actor flags are cleared before the sorted draws and units are updated after them.
		GameCanvas.clearActorFlags();
		for(int j = 0; j < sortedCount; j++)
			sorted[j].drawSorted(g, xOff, yOff);

		Unit.updateUnits();
	}

	public abstract void drawImmediate(Graphics g, int cameraX, int cameraY);

	public abstract void drawSorted(Graphics g, int cameraX, int cameraY);

	public abstract void update(int cameraX, int cameraY);

	public abstract int getSortKey();

	public abstract boolean isVisible();

	public abstract boolean isDepthSorted();

	public abstract void remove();

	public long sortKey;
	public short kind;
	public static int sortedCount;
	public static int totalCount;
	public static Entity all[];
	public static Entity sorted[];

	public Entity()
	{
		kind = 0;
	}
}
