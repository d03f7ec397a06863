/*
 * Walks a new game's hero across the first map, triggering each kind of map object in turn and
 * checking its state afterwards. It then stops the loop and calls two routines by name through
 * GameDriver.call. The objects are looked up once, before any move, by event and sprite kind, and
 * the same Unit references are read as their fields change. Each stop's end position is the next
 * stop's start, so the moves must stay in this order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 9: the objects on the first map. A touch plate starts a scripted scene (camera pan, a line,
 * the hero walked); the floor switch flips; the chest opens on confirm; the loot stand offers its
 * stone; the chapter gate tells its chapter; the battlefield picker takes the hero to a
 * battlefield.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapObjectsTest {

    @After
    public void tearDown() {
        GameDriver.stop();
    }

    /** The map object with this event (params[0]) and kind. */
    private static Unit object(int event, int kind) {
        // Scans only the selectable units through selectableIds and returns the first whose
        // params[0] and spriteKey both match. It returns null if none does, and the later field
        // reads on that object would then throw.
        for (int i = 0; i < Unit.selectableCount; i++) {
            Unit unit = Unit.units[Unit.selectableIds[i]];
            if (unit.params[0] == event && unit.spriteKey == kind) {
                return unit;
            }
        }
        return null;
    }

    @Test
    public void plateSwitchChestStandGateAndPickerEachDoTheirPart() throws Exception {
        GameDriver game = new GameDriver();
        game.newGameToField();
        Unit hero = GameCanvas.gameState.currentSprite;
        // The objects are looked up before the hero moves because the plate and the stand have
        // params[0] set to -1 once used, after which this search would no longer match them.
        Unit plate = object(0, 8);
        Unit floorSwitch = object(17, 37);
        Unit chest = object(2, 16);
        Unit stand = object(40, 16);

        game.press(KeyEvent.KEYCODE_DPAD_UP, "up the road, above the weapon rack", () -> hero.posY <= 212);
        // Stepping onto the plate sets its params[0] to -1. The scene then pans the camera to y 0
        // and shows a line in DialogPanel mode 2.
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "east onto the plate", () -> plate.params[0] == -1);
        GameDriver.await("camera on the north gate, a line", 5000, () -> GameCanvas.cameraY == 0 && DialogPanel.mode == 2);
        // confirmAll clears the scene's lines. The script leaves the hero at (280, 256) with the
        // camera back on him.
        game.confirmAll();
        assertEquals("walked by the script", 280, hero.posX);
        assertEquals(256, hero.posY);
        assertTrue("camera back on the hero", GameCanvas.cameraY > 0);

        // The switch's actionId becomes 1 as the hero crosses it, and it must still be 1 after he
        // walks off.
        game.press(KeyEvent.KEYCODE_DPAD_LEFT, "west over the switch", () -> floorSwitch.actionId == 1);
        game.press(KeyEvent.KEYCODE_DPAD_LEFT, "off the switch", () -> hero.posX <= 228);
        assertEquals(1, floorSwitch.actionId);

        game.press(KeyEvent.KEYCODE_DPAD_UP, "up to the chest", () -> hero.posY <= 116);
        // The chest opens on confirm: it becomes disabled with actionId 9.
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "chest opened", () -> chest.disabled);
        assertEquals(9, chest.actionId);

        game.press(KeyEvent.KEYCODE_DPAD_LEFT, "west of the chest", () -> hero.posX <= 200);
        game.press(KeyEvent.KEYCODE_DPAD_UP, "up beside the roof", () -> hero.posY <= 100);
        // Walking into the stand opens its loot offer. Closing it with the right soft key leaves
        // the stand disabled with params[0] at -1.
        game.press(KeyEvent.KEYCODE_DPAD_LEFT, "west to the loot stand", () -> GameCanvas.lootOpen);
        GameDriver.await("its offer", 2000, () -> DialogPanel.mode == 5);
        game.press(KeyEvent.KEYCODE_SOFT_RIGHT, "offer closed", () -> !GameCanvas.lootOpen);
        assertTrue("the stand is emptied", stand.disabled && stand.params[0] == -1);

        game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "back to the road", () -> hero.posX >= 168);
        game.press(KeyEvent.KEYCODE_DPAD_UP, "up to the gatekeeper", () -> hero.posY <= 84);
        // The gatekeeper's text is npcTextIndex 8. Up to ten confirms page through it until
        // DialogPanel closes with mode -1.
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "the chapter's text", () -> DialogPanel.mode == 2);
        assertEquals(8, PlayerState.npcTextIndex);
        for (int page = 0; page < 10 && DialogPanel.mode != -1; page++) {
            game.tap(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        assertEquals("text read", -1, DialogPanel.mode);

        game.press(KeyEvent.KEYCODE_DPAD_DOWN, "down the road", () -> hero.posY >= 168);
        // The picker opens a list in mode 5. Confirming fades to map 1, where the hero is placed
        // at that map's entry in cityEntryPoints[1].
        game.press(KeyEvent.KEYCODE_DPAD_RIGHT, "east to the picker", () -> DialogPanel.mode == 5);
        game.press(KeyEvent.KEYCODE_DPAD_CENTER, "a battlefield chosen", () -> GameCanvas.fading);
        GameDriver.await("on the battlefield", 15000, () -> Unit.mapId == 1 && GameCanvas.currentScreen == 4 && !GameCanvas.fading);
        assertEquals(GameCanvas.cityEntryPoints[1][1], GameCanvas.gameState.currentSprite.posX);
        assertEquals(GameCanvas.cityEntryPoints[1][2], GameCanvas.gameState.currentSprite.posY);

        // The run loop stopped, object rules called directly. A quest giver with one open quest
        // of two (state 3 is done) starts that quest's chapter.
        GameDriver.stop();
        Thread.sleep(300);
        // lastChapter is reset to -1 first, so the check below shows that collectActiveCells set
        // it.
        PlayerState.lastChapter = -1;
        // The cast to Object keeps the byte[][] a single argument; as an Object[] it would
        // otherwise be spread over a varargs parameter.
        GameDriver.call("collectActiveCells", (Object) new byte[][]{{0, 1}, {0, 3}});
        assertEquals(PlayerState.chapterRewards[0][0], PlayerState.lastChapter);

        // A frame whose body box is a point (both corners equal) touches nothing.
        Assets empty = new Assets();
        // Reflection sets frames to one frame of eight zero shorts, so every corner of the body
        // box is 0 and the box is a point.
        java.lang.reflect.Field frames = Assets.class.getDeclaredField("frames");
        frames.setAccessible(true);
        frames.set(empty, new short[][]{new short[8]});
        Unit actor = new Unit();
        actor.actions = empty;
        // The other unit gets a box from x -8 to 8 and y -16 to its constructed boundBottom.
        // checkCellOverlap on frame 0 must still report no contact.
        Unit other = new Unit();
        other.boundLeft = -8;
        other.boundTop = -16;
        other.boundRight = 8;
        assertFalse((Boolean) GameDriver.call("checkCellOverlap", actor, other, 0));
    }
}
