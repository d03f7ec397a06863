/*
 * Unit tests with no running game. setUp loads the item table from the test resource and clears
 * the discount flag, and each test then calls static table, bag, battle and deputy methods
 * directly and checks their numbers. Several tests set GameCanvas.gameState or heroes themselves,
 * because the methods under test read them. The last test reads the real /sc.hy and /ad.hy both
 * through a stream that gives at most 8 bytes a call and through a plain one, and checks that they
 * end at the same place.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 14 and 15 as far as the item tables go, read from a small table in the /ed.hy layout
 * (src/test/resources/ed-test.hy: potion 0 and discount card 1 of kind 0, sword 1000 of kind 1;
 * shops {0, 1000} and {0}); beside them, rules of the battle and the deputies that the bag's
 * potion and the hero's state rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemTablesTest {

    @Before
    public void setUp() {
        GameFont.init();
        BattleData.loadTable("/ed-test.hy");
        BattleData.loadItemData();
        // 0 is the state with no discount card; the shop test sets it to 1 partway through.
        GameCanvas.savedFlagB = 0;
    }

    /** The shop lists the discount card, then its table; prices drop to 30% once the card is bought. */
    @Test
    public void shopListsItsTableAndPrices() {
        MainScreen.loadShopItems(0);
        // The card's id 1 comes first, followed by shop 0's table {0, 1000}.
        assertArrayEquals(new short[]{1, 0, 1000}, MainScreen.shopItems);
        // A shop past the end of the tables falls back to the last one.
        MainScreen.loadShopItems(9);
        assertArrayEquals(new short[]{1, 0}, MainScreen.shopItems);
        // Without the card, scaledDamage(1, 0) and itemCost(1000) both give 300.
        assertEquals(300, PlayerState.scaledDamage(1, 0));
        assertEquals(300, PlayerState.itemCost(1000));

        GameCanvas.savedFlagB = 1;
        MainScreen.loadShopItems(0);
        // With the card bought, shopItems is table 0 itself, the same array, with no card in
        // front.
        assertSame(BattleData.shopTables[0], MainScreen.shopItems);
        // 90 is 30% of 300.
        assertEquals(90, PlayerState.scaledDamage(1, 0));
        assertEquals(90, PlayerState.itemCost(1000));
    }

    /** Items put into the bag stack by kind and carry the table's attributes and enhance bonus. */
    @Test
    public void bagItemsStackAndCarryTheirAttributes() {
        PlayerState player = new PlayerState();
        // Two adds of 5 potions share one cell, which holds 10, so the sword added next lands in
        // cell 1.
        assertTrue(player.tryAddItem(0, 0, 5));
        assertTrue(player.tryAddItem(0, 0, 5));
        assertTrue(player.tryAddItem(1, 0, 1));
        assertEquals(10, player.getItemSlot(0).count);

        BattleData sword = player.getItemSlot(1);
        assertEquals("Sword", sword.name);
        assertEquals(3, sword.requiredLevel);
        // -1 means no gem is set.
        assertEquals(-1, sword.socketGem);
        assertEquals(2, sword.statCount());
        assertEquals(1, sword.statId(0));
        assertEquals(40, sword.statValue(0));
        // Three enhances give the +3 used in the bonus below.
        sword.markEnhanced();
        sword.markEnhanced();
        sword.markEnhanced();
        // Stat 1 steps 5 tenths per level and tier: 5 * tier 2 * +3 / 10.
        assertEquals(3, BattleData.bonusValue(sword.statId(0), sword.type, sword.tier, sword.enhance));
        // Stat 2 has no step for this kind.
        assertEquals(0, BattleData.bonusValue(sword.statId(1), sword.type, sword.tier, sword.enhance));

        // 10 - 4 leaves 6.
        player.removeItems(0, 0, 4);
        assertEquals(6, player.countItems(0, 0));
        // Weapons don't stack: an amount larger than the first cell goes on to the next.
        player.tryAddItem(1, 0, 1);
        // Removing 2 takes one sword from each of the two cells, so none are left.
        player.removeItems(1, 0, 2);
        assertEquals(0, player.countItems(1, 0));
    }

    /** A potion used on the deputy (as the automatic potion does) heals him, not the hero. */
    @Test
    public void aPotionUsedOnTheDeputyHealsHim() {
        PlayerState hero = new PlayerState();
        GameCanvas.gameState = hero;
        BattleUnit deputy = new BattleUnit(null);
        deputy.hp = 100;
        deputy.maxHpStat = 1000;
        hero.tryAddItem(0, 0, 1);
        // The potion raises the deputy's hp by 50, from 100 to 150, and the bag's only potion is
        // gone.
        assertTrue(hero.useItemSlot(0, deputy));
        assertEquals(150, deputy.hp);
        assertEquals(0, hero.countItems(0, 0));
    }

    /**
     * Job 10's rules: skill 4 scales a landed hit to 155% at level 1, and a battle reset disables
     * the pending sprites but keeps the hero's own.
     */
    @Test
    public void skillFourScalesTheHitAndAResetKeepsTheHerosSprite() {
        PlayerState hero = new PlayerState();
        GameCanvas.gameState = hero;
        BattleUnit attacker = new BattleUnit(null);
        BattleUnit target = new BattleUnit(null);
        attacker.status = 4;
        // Both units are on side 1.
        attacker.side = target.side = 1;
        attacker.attackStat = 50;
        // Full accuracy and no critical chance: every hit lands, for 40 to 50 (62 to 77 with
        // the skill).
        attacker.accuracy = 100;
        target.hp = target.maxHpStat = 1000;
        // Even the lowest scaled hit, 62 (155% of 40), leaves hp at 938 or less.
        target.attack(null, attacker);
        assertTrue(target.hp <= 1000 - 62);

        Unit own = new Unit();
        hero.currentSprite = own;
        Unit effect = new Unit();
        // An effect sprite left in the pending list. The reset must disable it but keep
        // currentSprite as it is.
        PlayerState.pendingSpriteList().addElement(effect);
        hero.resetBattleState();
        assertSame(own, hero.currentSprite);
        assertTrue(effect.disabled);
    }

    /**
     * Job 12's bookkeeping without auto-use: the level a deployed deputy gains is stored for his
     * slot at once, and once dismissed he is no longer the current one.
     */
    @Test
    public void aGainedLevelIsStoredAndADismissedDeputyIsNoLongerCurrent() {
        GameCanvas.gameState = new PlayerState();
        GameCanvas.heroes = new Combatant[2];
        // Nine deputy slots; findFreeSlot and then applyCommand(0, 0) deploy deputy 0 and make him
        // the current one.
        SubGeneral.allocSlots(9);
        SubGeneral.findFreeSlot();
        SubGeneral.applyCommand(0, 0);
        SubGeneral deputy = SubGeneral.getCurrent();
        // 35 experience takes him from level 1 to 2, and slot 0's second column holds the new
        // level straight away.
        deputy.addExperience(35);
        assertEquals(2, deputy.level);
        assertEquals(2, SubGeneral.slotStates[0][1]);
        // Command 1 on slot 0 dismisses him.
        SubGeneral.applyCommand(1, 0);
        assertNull(SubGeneral.getCurrent());
    }

    /** A new game puts every map drop back, whatever the last game took. */
    @Test
    public void newGameRestoresTheDrops() {
        // Marks drop 1 as taken; loadItemData must restore both drops to the table's values.
        BattleData.drops[1] = -1;
        BattleData.loadItemData();
        assertArrayEquals(new short[]{0, 1000}, BattleData.drops);
    }

    /** Reads and skips at most 8 bytes a call, as a buffered or compressed resource stream may. */
    private static DataInputStream trickle(String path) {
        return new DataInputStream(new FilterInputStream(MIDPHelper.o(path)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Each read gives at most 8 bytes and each skip passes at most 8, so a reader
                // needs several calls to get or pass more.
                return super.read(b, off, Math.min(len, 8));
            }

            @Override
            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 8));
            }
        });
    }

    /**
     * The other tables a map loads, its stage (/sc.hy) and its sprites (/ad.hy), come whole from
     * such a stream.
     */
    @Test
    public void stageAndSpriteRecordsAreReadWholeFromAStreamThatGivesLess() throws Exception {
        DataInputStream plain = new DataInputStream(MIDPHelper.o("/sc.hy"));
        DataInputStream stage = trickle("/sc.hy");
        // Entry 5 read both ways must be equal, and the two streams must then have the same bytes
        // left.
        assertEquals(GameCanvas.readTableEntry(plain, 5), GameCanvas.readTableEntry(stage, 5));
        assertEquals("at the stage's data", plain.available(), stage.available());

        // readSprite reads from the static inputStream. The plain stream gives the count of bytes
        // left after one record.
        GameCanvas.inputStream = new DataInputStream(MIDPHelper.o("/ad.hy"));
        GameCanvas.readSprite();
        int left = GameCanvas.inputStream.available();
        GameCanvas.inputStream = trickle("/ad.hy");
        // The same record read through the trickling stream must leave exactly as many bytes.
        GameCanvas.readSprite();
        assertEquals("past the first sprite record", left, GameCanvas.inputStream.available());
    }
}
