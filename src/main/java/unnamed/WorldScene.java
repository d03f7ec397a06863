/*
 * Runs one actor through the PooledProcessor cycle. Each paintLayer steps the actor and then draws
 * it unflipped at the given offset. update, onFrameAdvance and getTimeout do nothing, and reset
 * empties children and marks the actor alive again.
 */
package unnamed;

import java.util.Vector;

/**
 * The first effect of the ring, GameCanvas's worldScene: a single actor that moves by its own
 * velocity and is drawn with its animation (a square of its colour without one). It spawns no
 * children. While its actor fades, GameCanvas checks it for hits.
 */
public final class WorldScene extends PooledProcessor
{
	public WorldScene()
	{
		// reset empties children, so the list must exist first.
		children = new Vector();
		current = new Actor();
		reset();
	}

	@Override
	public final void paintLayer(Graphics g, int x, int y)
	{
		current.step();
		current.draw(g, x, y, false, false);
	}

	@Override
	public final void paintChild(Graphics g, Actor p, int x, int y)
	{
		p.draw(g, x, y, false, false);
	}

	@Override
	public final void update()
	{
	}

	@Override
	public final void onFrameAdvance()
	{
	}

	@Override
	public final int getTimeout()
	{
		return 0;
	}

	@Override
	public final void reset()
	{
		children.removeAllElements();
		current.alive = true;
	}
}
