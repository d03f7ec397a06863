/*
 * Launches particle actors and draws them. spawn sorts the launch angle into one of eight
 * directions and stores it in the particle's color field. selectFrame turns the particle's layer
 * or direction into an animation part. paintChild draws each particle and frees particles on
 * one-shot layers when their part wraps. Layer painting, update, frame advance and start do
 * nothing here.
 */
package unnamed;

import java.util.Vector;

public final class Emitter extends PooledProcessor
{
	public int duration;

	@Override
	public final void paintLayer(Graphics g, int x, int y)
	{
	}

	private static int selectFrame(Actor particle)
	{
		int i;
		// Layers 21, 11 and 24 use part 18, layer 14 part 19 and layer 33 part 3; any other layer
		// uses direction plus 18, so direction 3 gives part 21.
		if(particle.animation.layerIndex == 21)
			i = 3 + 15;
		else if(particle.animation.layerIndex == 11)
			i = 3 + 15;
		else if(particle.animation.layerIndex == 24)
			i = 3 + 15;
		else
		if(particle.animation.layerIndex == 14)
			i = 3 + 16;
		else
		if(particle.animation.layerIndex == 33)
		{
			// Reaching frame 9 on layer 33 resets GameCanvas timer 2 and sets its frame count to
			// 1.
			if(particle.getFrame() == 9)
			{
				GameCanvas.resetTimer(2);
				GameCanvas.setFrameCount(1);
			}
			i = 3;
		} else
		{
			i = particle.color + 18;
		}
		return i;
	}

	@Override
	public final void paintChild(Graphics g, Actor p, int x, int y)
	{
		// Particles in state 7, the state spawn gives them, are not drawn here.
		if(p.getState() != 7)
		{
			if(p.animation != null)
			{
				p.setAnimation(selectFrame(p), false);
				p.draw(g, x, y, false, false);
				if(p.frameEnded)
				{
					p.frameEnded = false;
					// On these four layers the particle is freed after one pass of its part; other
					// layers loop.
					if(p.animation.layerIndex == 33 || p.animation.layerIndex == 14 || p.animation.layerIndex == 24 || p.animation.layerIndex == 11)
						p.alive = false;
				}
			} else
			{
				if(p.getState() == 6)
					g.setColor(TextUtil.fadeColor(p.color, p.getLife() * 100));
				else
					g.setColor(p.color);
				// A particle without animation is drawn as a line from the emitter's own actor to
				// the particle.
				g.drawLine(current.getX(), current.getY(), p.getX(), p.getY());
			}
		}
	}

	public Emitter()
	{
		children = new Vector();
		current = new Actor();
		reset();
	}

	public final void spawn(Combatant combatant, int x, int y, int angle, int speed, int defaultDirection, Assets animationSet)
	{
		Actor p = acquire();
		advancePool();
		// Scales speed to the sixteenths that Actor velocity uses, so speed 3 becomes 48.
		speed <<= 4;
		p.shooter = combatant;
		if(animationSet == null)
			p.animation = childAnimation;
		else
			p.animation = animationSet;
		// pick one of eight directions from the angle
		int direction;
		// For example, 45 gives 4, 90 gives 0 and 200 gives 2; the exact edges 30 and 60 give 3
		// and 0. Angles below 0 or above 360 take defaultDirection.
		if(angle > 30 && angle < 60)
			direction = 4;
		else
		if(angle > 120 && angle < 150)
			direction = 5;
		else
		if(angle > 210 && angle < 240)
			direction = 6;
		else
		if(angle > 300 && angle < 330)
			direction = 7;
		else
		if(angle >= 60 && angle <= 120)
			direction = 0;
		else
		if(angle >= 240 && angle <= 300)
			direction = 1;
		else
		if(angle >= 150 && angle <= 210)
			direction = 2;
		else
		if((angle >= 0 && angle <= 30) || (angle >= 330 && angle <= 360))
			direction = 3;
		else
			direction = defaultDirection;
		// The direction goes into the color field for selectFrame to read back, with size 1.
		p.setColor(direction, 1);
		if(p.animation != null)
			p.setAnimation(selectFrame(p), true);
		// Without a childAnimation set, the particle gets zero velocity and stays at its spawn point.
		if(childAnimation == null)
		{
			p.setPosition(x, y);
			p.setVelocity(0, angle);
			p.setAcceleration(0, angle);
		} else
		{
			p.setPosition(x, y);
			p.setVelocity(speed, angle);
			p.setAcceleration(0, angle);
		}
		p.resetJitter(0);
		// Max life becomes spread and life becomes duration, which are 3 and 60 after reset.
		p.setLife(spread, duration);
		p.setState(7);
		// When the special is ready, reset clears all earlier children, so only this particle
		// remains.
		if(BattleUnit.specialReady)
			reset();
		children.addElement(p);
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
		return duration;
	}

	@Override
	public final void reset()
	{
		children.removeAllElements();
		pullStrength = 0;
		pullAngle = -120;
		initFrame(20, 30, 3, 1, 0, 0);
		setLocation(32, 16);
		duration = 60;
		spread = 3;
		// The child animation is copied from the emitter's own actor each time the emitter is
		// reset.
		childAnimation = current.animation;
		kind = 1;
		current.alive = true;
	}

	@Override
	public final void start()
	{
	}

	public int spread;
}
