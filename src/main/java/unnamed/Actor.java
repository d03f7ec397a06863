/*
 * Holds one moving sprite whose numbers all live in a fourteen-slot short array, with the
 * animation set, color and alive flag kept as fields. Callers set position, velocity,
 * acceleration, life and an animation part. Each call to step then adds acceleration less jitter
 * to velocity and moves the position by velocity in sixteenths. The same call walks the animation
 * part frame by frame and sets frameEnded when the part wraps. Without an animation, slot 11 holds
 * the size of the square that draw fills.
 */
package unnamed;

public final class Actor {

	public Actor()
	{
		alive = false;
		// Slots: 0 life, 1 and 2 position, 3 and 4 velocity, 5 and 6 acceleration, 7 state, 8 max
		// life, 9 part, 10 frame index, 11 frame in part or square size, 12 ticks in frame, 13
		// jitter.
		state = new short[Actor.stateCount];
		animation = null;
		frameEnded = false;
	}

	public final void resetJitter(int i)
	{
		// Clears the jitter that step subtracts from accelerating axes; the argument is not read.
		state[13] = 0;
	}

	public final void accelerateX(int inc)
	{
		state[3] += inc;
	}

	public final void accelerateY(int inc)
	{
		state[4] += inc;
	}

	public final void setState(int newState)
	{
		state[7] = (short)newState;
	}

	public final void setAnimation(int partIndex, boolean force)
	{
		// Without an animation nothing changes; asking for the current part again restarts it only
		// when force is set.
		if(animation != null && (force || state[9] != partIndex))
		{
			state[9] = (short)partIndex;
			state[11] = 0;
			state[10] = (short)animation.getPartIndex(state[9], 0);
			state[12] = 0;
			frameEnded = false;
		}
	}

	public final void draw(Graphics g, int xInc, int yInc, boolean flip, boolean flipY)
	{
		if(animation == null)
		{
			g.setColor(color);
			// Slot 11 here is the size given to setColor, so setColor(rgb, 4) fills a 4 by 4
			// square.
			g.fillRect((state[1] - xInc) + 0, (state[2] - yInc) + 0, state[11], state[11]);
		} else
		{
			animation.drawFrame(g, (state[1] - xInc) + 0, (state[2] - yInc) + 0, flip, flipY, state[10], 0, true);
		}
	}

	public final int getX()
	{
		return state[1];
	}

	public final int getY()
	{
		return state[2];
	}

	public final int getAccelX()
	{
		return state[5];
	}

	public final int getAccelY()
	{
		return state[6];
	}

	public final int getMaxLife()
	{
		return state[8];
	}

	public final int getLife()
	{
		return state[0];
	}

	public final int getVelX()
	{
		return state[3];
	}

	public final int getVelY()
	{
		return state[4];
	}

	public final int getFrameIndex()
	{
		return state[10];
	}

	public final boolean isDead()
	{
		return state[0] <= 0 || !alive;
	}

	public final boolean isFading()
	{
		return state[0] < state[8];
	}

	public final void kill()
	{
		state[0] = 0;
		alive = false;
	}

	public final void decrementLife()
	{
		state[0]--;
	}

	public final int getFrame()
	{
		return state[11];
	}

	public final void step()
	{
		// An axis with zero velocity and zero acceleration is skipped, so jitter never starts a
		// still axis moving.
		if(state[3] != 0 || state[5] != 0)
			state[3] += state[5] - state[13];
		if(state[4] != 0 || state[6] != 0)
			state[4] += state[6] - state[13];
		// Velocity is in sixteenths: 40 moves 2 per step, and -1 moves -1 because the shift rounds
		// down.
		state[1] += state[3] >> 4;
		state[2] += state[4] >> 4;
		if(animation != null)
		{
			state[12]++;
			// Once a frame has lasted its duration, the next frame starts; wrapping to frame 0
			// sets frameEnded, which stays set until a caller clears it.
			if(state[12] >= animation.getPartDuration(state[9], state[11]))
			{
				state[11]++;
				if(state[11] >= animation.getPartCount(state[9]))
				{
					state[11] = 0;
					frameEnded = true;
				}
				state[10] = (short)animation.getPartIndex(state[9], state[11]);
				state[12] = 0;
			}
		}
	}

	public final int getState()
	{
		return state[7];
	}

	public final void setPosition(int x, int y)
	{
		state[1] = (short)x;
		state[2] = (short)y;
	}

	public final void translate(int dx, int dy)
	{
		state[1] += dx;
		state[2] += dy;
	}

	public final void setVelocity(int speed, int angle)
	{
		state[3] = (short)((TextUtil.cos(angle) * speed) / 100);
		// Sine is negated, so angles between 0 and 180 give a negative y velocity.
		state[4] = (short)((-speed * TextUtil.sin(angle)) / 100);
	}

	public final void setAcceleration(int speed, int angle)
	{
		state[5] = (short)((TextUtil.cos(angle) * speed) / 100);
		state[6] = (short)((-speed * TextUtil.sin(angle)) / 100);
	}

	public final void setLife(int maxLife, int life)
	{
		state[8] = (short)maxLife;
		state[0] = (short)life;
	}

	public final void setColor(int rgb, int size)
	{
		color = rgb;
		state[11] = (short)size;
	}

	public Combatant shooter;
	public boolean alive;
	public int color;
	private short state[];
	public static byte stateCount = 14;
	public Assets animation;
	public boolean frameEnded;
}
