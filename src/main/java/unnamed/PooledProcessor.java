package unnamed;

import java.util.Vector;

/**
 * Provides a framework for implementing processors that generate child Actors.
 */
public abstract class PooledProcessor extends Entity
{

	/** Pool index at which the last search for a free Actor started */
	public static int poolStart = 0;

	/** Current pool index */
	public static int poolIndex = 0;

	/** Main Actor of this processor */
	public Actor current;

	/** Update delay between frames */
	public int period = 10;

	/** Child Actor collection */
	public Vector children;

	public Assets childAnimation;

	public int layer;

	/** Delay set by setPose */
	public int frameDelay;

	/** Value set by attach */
	public int animationIndex;

	/** Flag set by attach */
	public boolean visible;

	/** Flag set by attach */
	public boolean active;

	public int zOrder;

	/** Pull strength and its direction in degrees */
	public int pullStrength;

	public int pullAngle;

	/** Divisor of the update delay */
	public int rate;

	/** Frame counter */
	public int tick;

	/** Number of update() calls per step */
	public int repeatCount;

	/** Current location x */
	public int x;

	/** Current location y */
	public int y;

	/** Pool of child Actors */
	public static Actor[] pool;

	/**
	 * Retrieves a free Actor from the pool, creating it if needed. When every
	 * slot is in use, the Actor at the starting index is returned.
	 */
	public static Actor acquire()
	{
		// Created on first use with 25 slots; the array is static, so all processors share it.
		if (pool == null)
		{
			pool = new Actor[25];
		}

		// The start index lets the search stop after one full lap of busy slots.
		poolStart = poolIndex;

		while (true)
		{
			if (pool[poolIndex] == null)
			{
				pool[poolIndex] = new Actor();
				pool[poolIndex].alive = true;
				break;
			}
			else if (!pool[poolIndex].alive)
			{
				pool[poolIndex].alive = true;
				break;
			}
			else
			{
				advancePool();
				// When all 25 slots are alive, the loop stops back at the start and returns that
				// live Actor, which is still in use.
				if (poolIndex == poolStart)
				{
					break;
				}
			}

		}

		return pool[poolIndex];
	}

	/**
	 * Advances the Actor pool index, wrapping around at the end.
	 */
	public static void advancePool()
	{
		poolIndex++;
		// Wraps from 24 back to 0.
		if (poolIndex >= 25)
		{
			poolIndex = 0;
		}
	}

	/**
	 * Initializes the position of the current pose and its delay
	 */
	public final void setPose(int x, int y, int pauseDelay)
	{
		current.setPosition(x, y);
		frameDelay = pauseDelay;
	}

	/**
	 * Initializes the current pose
	 */
	public final void initFrame(int speed, int angle, int delay, int frameWidth, int frameHeight, int count)
	{
		current.setVelocity(speed, angle);

		this.period = delay;
		rate = 1;
		tick = 0;
		this.repeatCount = count;
	}

	/**
	 * Actually renders the layer for the current pose
	 */
	public abstract void paintLayer(Graphics dest, int x, int y);

	/**
	 * Actually renders a child actor
	 */
	public abstract void paintChild(Graphics dest, Actor actor, int x, int y);

	/**
	 * Prepares the specified graphical elements for rendering this pose
	 */
	public final void attach(Assets frames, int animationIndex, boolean visible, boolean active)
	{
		current.animation = frames;
		this.animationIndex = animationIndex;
		this.visible = visible;
		this.active = active;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void drawImmediate(Graphics dest, int absX, int absY)
	{
		if (current != null)
		{
			start();
		}
		Actor child;
		if (current == null || current.isDead())
		{
			return;
		}

		paintLayer(dest, absX, absY);

		if (children != null)
		{
			for (int i = 0; i < children.size(); i++)
			{
				child = (Actor) children.elementAt(i);
				if (child == null || child.isDead())
				{
					// Decrementing i keeps the index on the element that shifted into the removed
					// slot, so none is skipped.
					children.removeElementAt(i--);
				}
				else
				{
					paintChild(dest, child, absX, absY);

					// Lifecycle: 7 waits until life drops below getTimeout(), then 2 runs until
					// life is below max life, then 6 runs until life is below 0, then 3 kills and
					// removes the child.
					switch (child.getState())
					{
					case 2:
						child.step();
						onFrameAdvance();
                        child.decrementLife();

						if (child.getLife() < child.getMaxLife())
						{
							child.setState(6);
						}
						break;

					case 3:
						child.step();
						child.setState(0);
						child.kill();
						children.removeElementAt(i--);
						break;

					case 6:
						child.step();
						onFrameAdvance();
                        child.decrementLife();

						if (child.getLife() < 0)
						{
							child.setState(3);
						}
						break;

					case 7:
                        child.decrementLife();

                        if (child.getLife() < getTimeout())
						{
							child.setState(2);
						}
						break;
					default:
						child.step();
						break;
					}
				}
			}
		}
	}

	/**
	 * Updates the position of the Actor for the current pose/state
	 */
	public abstract void update();

	/**
	 * Sets the current location state
	 */
	public final void setLocation(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void drawSorted(Graphics dest, int absX, int absY)
	{
		drawImmediate(dest, absX, absY);
	}

	/**
	 * Marks the main Actor as free for reuse by the pool
	 */
	public final void release()
	{
		// acquire may hand this Actor out again from now on.
		current.alive = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void update(int cameraX, int cameraY)
	{
	}

	/**
	 * Called for a child Actor whose frame is changing
	 */
	public abstract void onFrameAdvance();

	/**
	 * Returns the frame pause timeout
	 */
	public abstract int getTimeout();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getSortKey()
	{
		return current.getY();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isVisible()
	{
		return current != null && !current.isDead();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isDepthSorted()
	{
		// Not depth sorted, so drawSorted simply draws immediately.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void remove()
	{
	}

	/**
	 * Resets this Actor and all child Actors
	 */
	public abstract void reset();

	/**
	 * Runs the updates due for this tick and ages the main Actor.
	 */
	public void start()
	{
		// rate must be nonzero; initFrame sets it to 1. With period 10 and rate 1, update runs
		// repeatCount times on every 10th tick. Results below 1 mean every tick.
		int steps = period / rate;
		if (steps <= 0)
		{
			steps = 1;
		}
			if ((tick % steps) == 0)
			{
				if (!current.isFading())
				{
					for (int i = 0; i < repeatCount; i++)
					{
						update();
					}
				}
			}

		// The main Actor ages on every call, even on ticks without updates.
		current.decrementLife();

		tick++;
	}
}
