/*
 * Plays the game through GameDriver under Robolectric and checks battle rules against static game
 * state, where GameCanvas.gameState is the hero and its luck field holds the level. The first test
 * runs on the live loop, then stops it and calls private frame steps through GameDriver.call to
 * check healing and the turn queue. The second test builds units and effects directly, with no
 * loop running. Name ordering runs the live-loop test first, and tearDown stops the driver after
 * each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 10: real-time battle on the battlefield south of the first map: a skill on '1', the attack
 * on fire, the captain's death, his reward's EXP and the level up it brings.
 */
// The game's test comes first by name: after the other, tearDown's stop would keep a game from running.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {

    @After
    public void tearDown() {
        // The driver's state is static, so it is stopped after each test to leave the next one a
        // clean start.
        GameDriver.stop();
    }

    @Test
    public void skillAndAttackBeatTheCaptainWhoseRewardLevelsTheHeroUp() throws Exception {
        GameDriver game = new GameDriver();
        game.newGameToField();
        PlayerState hero = GameCanvas.gameState;
        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "the exit to the battlefield", () -> Unit.mapId == 1);
        GameDriver.await("on the battlefield", 10000, () -> GameCanvas.currentScreen == 4 && !GameCanvas.fading);
        // luck holds the level here: level 1 with 10 EXP before the fight.
        assertEquals(1, hero.luck);
        assertEquals(10, hero.expPoints);

        // Skill slot 1 holds skill 0: it costs its MP and cools down.
        int mp = hero.mp;
        game.press(KeyEvent.KEYCODE_1, "skill 0 cast", () -> !hero.skillList[0].ready);
        assertTrue("its MP spent", hero.mp < mp);

        // The hero's currentTrigger is taken as the captain, and team 4 is asserted to make sure.
        BattleUnit captain = hero.currentTrigger;
        assertEquals(4, captain.team);
        game.press(KeyEvent.KEYCODE_DPAD_UP, "up to the captain's camp", () -> hero.currentSprite.posY < 112);
        // Taps fire until he falls or 10 s pass, so a stalled fight fails at the assertion instead
        // of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!captain.dead && System.currentTimeMillis() < end) {
            game.tap(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        assertTrue("the captain fell", captain.dead);
        // The hit's damage number was shown (slot active, or -1 once its frames ran out).
        boolean shown = false;
        // Any of the three damage slots that is active with a positive number counts.
        for (int slot = 0; slot < 3; slot++) {
            shown |= captain.slotActive[slot] != 0 && captain.damageSlots[slot] > 0;
        }
        assertTrue("his damage number shows", shown);

        // His script's reward (500 silver, 200 EXP) takes a confirm, then field play goes on.
        GameDriver.await("the captain's scene", 5000, () -> GameCanvas.currentScreen == 9);
        end = System.currentTimeMillis() + 15000;
        while ((GameCanvas.currentScreen != 4 || GameCanvas.messagePanelOpen || PromoDialog.needsRedraw) && System.currentTimeMillis() < end) {
            // When PromoDialog wants a redraw, an offer is up and the right soft key backs out of
            // it; otherwise fire confirms.
            game.tap(PromoDialog.needsRedraw ? KeyEvent.KEYCODE_SOFT_RIGHT : KeyEvent.KEYCODE_DPAD_CENTER);
        }
        GameDriver.await("field play again", 5000, () -> GameCanvas.currentScreen == 4 && !GameCanvas.messagePanelOpen);
        // 2000 starting silver plus 500, and 10 EXP plus 200.
        assertEquals(2500, hero.goldAmount);
        assertEquals(210, hero.expPoints);
        // 210 EXP is level 4 (150 to 250): its stats, a full life (more than level 1's whole
        // 1050, whatever blow came since) and the EXP bar's range.
        assertEquals(4, hero.luck);
        assertFalse(hero.hasLevelUps());
        assertTrue(hero.hp > 1050);
        // 210 - 150 = 60 into level 4, whose range is 250 - 150 = 100.
        assertEquals(60, hero.expIntoLevel());
        assertEquals(100, hero.expLevelRange());

        // Skill 21 keeps its timer in row 21 of the timer tables.
        hero.performAction(21, 16, true);
        assertEquals(21, PlayerState.skillTimers[21][0]);

        // The run loop stopped, frame steps called directly. In scene 8 a pending sprite at the
        // hero heals him (a 60th to an 80th of his life).
        GameDriver.stop();
        // The sleep lets the loop thread finish its last frame before fields are changed under it.
        Thread.sleep(300);
        hero.slotKind = 8;
        GameCanvas.heroes = new Combatant[]{hero, null};
        Unit mark = new Unit();
        // The mark shares the hero's actions and position, so it sits on him.
        mark.actions = hero.currentSprite.actions;
        mark.posX = hero.currentSprite.posX;
        mark.posY = hero.currentSprite.posY;
        PlayerState.pendingSpriteList().addElement(mark);
        // At half life there is room for a heal of a 60th to an 80th to show.
        int half = hero.getMaxHp() / 2;
        hero.hp = half;
        GameDriver.call("drawSceneObjects", Bitmap.create(240, 320).getGraphics());
        assertTrue("healed", hero.hp > half);

        // The turn queue: a null entry is dropped; a reset releases every entry and its overlays.
        java.util.Vector entries = GameCanvas.getInstance().entries;
        // The queue is emptied first, so only the entries added here are resolved.
        entries.removeAllElements();
        entries.addElement(null);
        GameDriver.call("resolveTurnQueue");
        assertEquals(0, entries.size());
        // Two queued states with two overlays each; resetWorld must empty the queue and both
        // overlay lists.
        PlayerState[] queued = {new PlayerState(), new PlayerState()};
        for (PlayerState entry : queued) {
            entry.addOverlay(new Unit());
            entry.addOverlay(new Unit());
            entries.addElement(entry);
        }
        GameDriver.call("resetWorld");
        assertEquals(0, entries.size());
        assertEquals(0, queued[0].overlays.size() + queued[1].overlays.size());
    }

    /**
     * A unit made without an actor takes the one render gives it; effects lacking an animation
     * or a main actor don't crash.
     */
    @Test
    public void unitAndEffectsWithoutActorOrAnimation() {
        // Built with a null actor: render attaches the given Unit and links it back to the battle
        // unit.
        BattleUnit unit = new BattleUnit(null);
        Unit actor = new Unit();
        unit.render(actor, 0, false);
        assertSame(actor, unit.actor);
        assertSame(unit, actor.combatant);

        Emitter emitter = new Emitter();
        // A null actor and animation still add exactly one child.
        emitter.spawn(null, 10, 20, 90, 1, 0, null);
        assertEquals(1, emitter.children.size());

        WorldScene scene = new WorldScene();
        // Removing the main actor checks that drawImmediate copes with it, given a null Graphics.
        scene.current = null;
        scene.drawImmediate(null, 0, 0);
    }
}
