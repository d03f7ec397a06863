/*
 * Moves its own actor from baseAngle with a fixed speed and acceleration, and spawns still
 * children at that actor's position. reset clears the children and restarts the actor.
 * onFrameAdvance bends the actor's velocity toward pullAngle and moves it, but only while
 * pullStrength is not zero. update adds one red child at the actor's position with zero speed.
 * paintChild draws children with part animationIndex unless spinMode is 1, where it only picks a
 * color. start does nothing once the actor is dead.
 */
package unnamed;

import java.util.Vector;

public final class SpinEmitter extends PooledProcessor
{
	@Override
	public final void paintLayer(Graphics g, int x, int y)
	{
		Assets.clipScreen(g);
		current.step();
		Assets.clipScreen(g);
		// In spin mode 1 the counter rises while life is above max life and falls otherwise; it
		// stops at 15 going up, and falling past 0 jumps straight to -1.
		if(spinMode == 1) {
			if(current.getLife() > current.getMaxLife())
			{
				spinCounter++;
				if(spinCounter > 15)
					spinCounter = 15;
			} else
			{
				spinCounter--;
				if(spinCounter < 0)
					spinCounter = -1;
			}
		}
	}

	@Override
	public final void paintChild(Graphics g, Actor p, int x, int y)
	{
		if(spinMode == 1)
		{
			Assets.clipScreen(g);
			if(p.getState() == 6)
				g.setColor(TextUtil.fadeColor(p.color, p.getLife() * 100));
			else
				g.setColor(p.color);
		} else
		if(p.animation != null) {
			Assets.clipScreen(g);
			p.setAnimation(animationIndex, false);
			p.draw(g, x, y, false, false);
		}
	}

	public SpinEmitter()
	{
		children = new Vector();
		current = new Actor();
		reset();
	}

	@Override
	public final void update()
	{
		Actor p = acquire();
		advancePool();
		int angle = GameCanvas.randomInt(0, 360);
		GameCanvas.randomInt(-range, range);
		int startX = current.getX();
		int startY = current.getY();
		period = 5;
		p.animation = childAnimation;
		p.setColor(0xff0000, 1);
		p.setAnimation(animationIndex, true);
		if(spinMode == 1)
		{
			p.setPosition(startX, current.getY());
			p.setVelocity(0, angle);
			p.setAcceleration(0, angle);
		} else
		{
			p.setPosition(startX, startY);
			p.setVelocity(0, angle);
			p.setAcceleration(0, angle);
		}
		p.resetJitter(0);
		// Max life becomes spread and life becomes duration, 0 and 10 after reset.
		p.setLife(spread, duration);
		p.setState(2);
		children.addElement(p);
	}

	@Override
	public final void onFrameAdvance()
	{
		// A pullStrength of 0 turns the pull off. Only an axis that already moves or accelerates is
		// pulled, so a still axis stays still.
		if(pullStrength != 0)
		{
			// pullAngle is -120 after reset, and reset also sets pullStrength to 0, so the pull
			// stays off until a caller sets a strength.
			if(current.getVelX() != 0 || current.getAccelX() != 0)
				current.accelerateX((pullStrength * TextUtil.cos(pullAngle)) / 100);
			if(current.getVelY() != 0 || current.getAccelY() != 0)
				current.accelerateY((-pullStrength * TextUtil.sin(pullAngle)) / 100);
			// Moves the actor by its velocity in sixteenths on top of any movement from step.
			current.translate(current.getVelX() >> 4, current.getVelY() >> 4);
		}
	}

	@Override
	public final int getTimeout()
	{
		return duration;
	}

	@Override
	public final void reset()
	{
		children.removeAllElements();
		// Speed 96 moves 6 per step along an axis at full strength; the square size is 4.
		int i = baseAngle;
		pullStrength = 0;
		pullAngle = -120;
		initFrame(0, 45, GameCanvas.randomInt(8, 12), 1, 0, 2);
		setLocation(0, 0);
		duration = 10;
		spread = 0;
		childAnimation = current.animation;
		current.alive = true;
		current.setVelocity(96, i);
		current.setAcceleration(4, i);
		current.resetJitter(0);
		current.setColor(0xff00, 4);
		current.setAnimation(animationIndex, true);
	}

	@Override
	public final void start()
	{
		// isDead also holds while life is 0, and reset sets alive but not life, so start runs only
		// after life is set above 0.
		if(current == null || current.isDead())
			return;
		else
			super.start();
	}

	public int duration;
	public int spread;
	public int spinMode;
	public int spinCounter;
	// launch direction of the emitter's actor, and the spread of each child's angle
	public int baseAngle;
	public int range;
}
