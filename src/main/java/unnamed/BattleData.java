/*
 * Loads the item database once, through loadTable, into static tables indexed by kind and id, and
 * answers lookups from them. Instances made by create copy one entry's display fields and carry
 * the per-item count, enhance level and socket. loadItemData then builds the state of one game
 * from the loaded start tables, and clearData drops that state again. One shared cooldown runs
 * through hidden, progress and total, advanced by updateTimers on each call.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * An instance is one owned item: its kind (type), id within the kind, stack count, enhance level
 * and socketed gem. The static part is the item database read from /ed.hy (names, texts, icons,
 * prices, stats, recipes, shops and menus) and the item state of the running game (drops,
 * treasure collection). An item code packs kind * 1000 + id, so 4002 is kind 4, id 2.
 */
public final class BattleData {

	/**
	 * Kind index into every per-kind table. Together with itemId it must stay within the loaded
	 * ranges, or the lookups throw ArrayIndexOutOfBoundsException.
	 */
	public int type;
	public int itemId;
	/**
	 * Starts at 0 after create. Callers set it with setCount or addCount, and neither checks the
	 * range.
	 */
	public int count;
	public String name;
	public String desc;
	/**
	 * Enhance level: enhancePrefix takes it as an index and bonusValue multiplies by it.
	 */
	public short enhance;
	/** Code of the gem in the socket, -1 for an empty socket. */
	public short socketGem;
	/** Index into the effect texts, -1 for none. */
	public int effectId;
	/**
	 * Copied from info value 3; bonusValue multiplies the enhance bonus by it.
	 */
	public int tier;
	/** Column in /itemicon_&lt;type&gt;.png. */
	public short iconId;
	/** Equipment set whose bonuses the item adds, -1 for none. */
	public int setId;
	/**
	 * Copied from info value 5 by create.
	 */
	public int requiredLevel;
	/** Shortcut slot linked to this item, -1 for none. */
	public int slotLink;

	/** Item kinds: bit 1 consumable, 2 not stacked, 4 not sold; shops sell 2 and 4 one at a time. */
	private static short[] kindFlags;
	/** Per kind, the enhance bonus per level and tier in tenths, indexed by stat id. */
	private static short[][] bonusSteps;
	/**
	 * Indexed [kind][id]; itemName and describe read this table and descTable.
	 */
	public static String[][] nameTable;
	public static String[][] descTable;
	/** Per kind and id: icon, price, effect, tier, set, required level, enhance rate, bag flag. */
	private static short[][][] itemInfo;
	/** Per kind and id: stat id and value pairs. */
	private static short[][][] itemStats;
	/** Per kind and id: material code and amount pairs of its forging recipe. */
	private static short[][][] itemRecipes;
	/**
	 * Indexed by an item's effectId.
	 */
	private static String[] effectTexts;
	/**
	 * Indexed by enhance level.
	 */
	private static String[] enhancePrefixes;
	/** Per equipment set: effect type and value pairs. */
	private static short[][] setBonuses;
	private static short[] weaponIcons;
	/** Item codes sold by each shop. */
	public static short[][] shopTables;
	/** The discount card, offered first in every shop until it is bought. */
	public static short discountItem;
	/** Item codes that can be forged; row 0 is the forge tab. */
	public static short[][] forgeRecipes;
	public static short[][] menuTable;
	/** Glyph rows of the skill list. */
	public static short[] iconIds;
	/** Codes of the weapon manuals, in groups; PlayerState.itemSlots has the same shape. */
	public static short[][] collectibleIds;
	/**
	 * The drop list as read from the file. loadItemData copies it, so every new game starts with
	 * all drops in place.
	 */
	private static short[] startDrops;
	/**
	 * Number of treasure groups; it sets the row count of collectionCounts and collectionProgress.
	 */
	private static int collectionGroups;
	/** Not filled by anything; PlayerState.release drops it with the text tables. */
	public static Bitmap[] imageCache;

	/** Item code each map drop holds, -1 once it is taken. Saved with the game. */
	public static short[] drops;
	/**
	 * Treasure collection: row = group, column = entry (treasure id / 5, id % 5). An entry gains
	 * 1000 each time it is collected; the menu also sets column 4 to 1. Saved with the game.
	 */
	public static int[][] collectionCounts;
	/**
	 * One entry per treasure group, zeroed by loadItemData.
	 */
	public static int[] collectionProgress;
	/** How many times each forge recipe can be made, -1 when a material is short. */
	public static int[][] forgeChance;

	/** Shared item cooldown, drawn over item shortcuts while it runs. */
	public static boolean hidden = true;
	/**
	 * Time elapsed since the cooldown started, in the units of the time passed to updateTimers.
	 */
	public static long progress;
	/**
	 * Cooldown length, in the same units as progress.
	 */
	public static long total;
	/**
	 * Kept equal to the latest time while hidden, so the cooldown is counted from the last call
	 * before it began.
	 */
	private static long startTime;

	/**
	 * Builds a new item from the tables. count and enhance stay 0, and the socket and shortcut
	 * link start at -1. loadTable must have run first, or the tables are still null.
	 */
	public static BattleData create(int kind, int id) {
		BattleData item = new BattleData();
		item.type = kind;
		item.itemId = id;
		item.name = itemName(kind, id);
		item.desc = describe(kind, id);
		item.iconId = getIconId(kind, id);
		item.effectId = effectOf(kind, id);
		item.tier = tierOf(kind, id);
		// Info values 4 and 5 are the set and the required level; the other info values come
		// through their lookup methods.
		item.setId = itemInfo[kind][id][4];
		item.requiredLevel = itemInfo[kind][id][5];
		item.socketGem = -1;
		item.slotLink = -1;
		return item;
	}

	public final int statCount() {
		// Stats come from the table, not the instance, so enhance and the socket don't change what
		// these return.
		return attrCount(type, itemId);
	}

	public final int statId(int n) {
		return attrId(type, itemId, n);
	}

	public final int statValue(int n) {
		return attrValue(type, itemId, n);
	}

	public final void addCount(int amount) {
		count += amount;
	}

	public final void setCount(int amount) {
		count = amount;
	}

	public final void setEnhance(int level) {
		enhance = (short) level;
	}

	public final void setSocket(int gemCode) {
		socketGem = (short) gemCode;
	}

	public final void markEnhanced() {
		enhance++;
	}

	/**
	 * A failed enhance leaves the item as it was; the stone is used up by the caller.
	 */
	public final void markFailed() {
	}

	public final void release() {
		name = null;
		desc = null;
	}

	/**
	 * Reads the item database. All numbers are big-endian; UTF is DataInput's modified UTF-8 with
	 * a u16 byte length. A "list" is u16 n followed by n i16 values, a "table" is u16 rows followed
	 * by that many lists.
	 * <pre>
	 * u16 K                            item kinds (kind = code / 1000)
	 * K times:
	 *   i16 flags                      1 consumable, 2 not stacked, 4 not sold (2 and 4: bought one at a time)
	 *   list bonus steps               by stat id: enhance bonus = step * tier * enhance / 10
	 *   u16 N                          items of this kind (id = code % 1000)
	 *   N times:
	 *     UTF name, UTF description
	 *     list info                    8 values: icon (column in /itemicon_&lt;kind&gt;.png), price,
	 *                                  effect text (-1 none), tier, set (-1 none), required level,
	 *                                  enhance rate (tens of percent, 100 always), 1 = no use from the bag
	 *     list stats                   stat id, value pairs
	 *     list recipe                  material code, amount pairs (forging this item)
	 * u16 E, E times UTF               effect texts
	 * u16 P, P times UTF               enhance prefixes, by enhance level
	 * table set bonuses                per set: effect type, value pairs
	 * list weapon icons                indexed by weapon id + 1, -1 none
	 * table shops                      item codes per shop
	 * i16 discount card code
	 * table forge recipes              codes of forgeable items; row 0 is the forge tab
	 * table menus                      the skill list is row 0
	 * list skill list glyph rows
	 * table weapon manual codes, in groups
	 * list map drops                   item code per drop index
	 * u16 treasure groups              five treasure ids per group
	 * </pre>
	 * A read error is printed and leaves the tables read so far.
	 */
	public static void loadTable(String path) {
		try {
			// Every section is read in file order. A change to the file layout must change these
			// reads in the same order.
			DataInputStream in = new DataInputStream(MIDPHelper.o(path));
			int kinds = in.readUnsignedShort();
			// All per-kind arrays are sized from the kind count before any kind is read.
			kindFlags = new short[kinds];
			bonusSteps = new short[kinds][];
			nameTable = new String[kinds][];
			descTable = new String[kinds][];
			itemInfo = new short[kinds][][];
			itemStats = new short[kinds][][];
			itemRecipes = new short[kinds][][];
			for (int k = 0; k < kinds; k++) {
				kindFlags[k] = in.readShort();
				bonusSteps[k] = readList(in);
				int n = in.readUnsignedShort();
				nameTable[k] = new String[n];
				descTable[k] = new String[n];
				itemInfo[k] = new short[n][];
				itemStats[k] = new short[n][];
				itemRecipes[k] = new short[n][];
				for (int i = 0; i < n; i++) {
					nameTable[k][i] = in.readUTF();
					descTable[k][i] = in.readUTF();
					itemInfo[k][i] = readList(in);
					itemStats[k][i] = readList(in);
					itemRecipes[k][i] = readList(in);
				}
			}
			effectTexts = readTexts(in);
			enhancePrefixes = readTexts(in);
			setBonuses = readTable(in);
			weaponIcons = readList(in);
			shopTables = readTable(in);
			// A single i16, not a list.
			discountItem = in.readShort();
			forgeRecipes = readTable(in);
			menuTable = readTable(in);
			iconIds = readList(in);
			collectibleIds = readTable(in);
			startDrops = readList(in);
			collectionGroups = in.readUnsignedShort();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static short[] readList(DataInputStream in) throws IOException {
		// The length is unsigned, so a list holds up to 65535 values; the values themselves are
		// signed.
		short[] list = new short[in.readUnsignedShort()];
		for (int i = 0; i < list.length; i++) {
			list[i] = in.readShort();
		}
		return list;
	}

	private static short[][] readTable(DataInputStream in) throws IOException {
		short[][] table = new short[in.readUnsignedShort()][];
		for (int i = 0; i < table.length; i++) {
			table[i] = readList(in);
		}
		return table;
	}

	private static String[] readTexts(DataInputStream in) throws IOException {
		String[] texts = new String[in.readUnsignedShort()];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = in.readUTF();
		}
		return texts;
	}

	/**
	 * Starts the item state of a game from the database: every map drop in place, no treasure
	 * collected. loadTable must have run.
	 */
	public static void loadItemData() {
		// A copy, so setting a taken drop to -1 leaves startDrops intact for the next new game.
		drops = new short[startDrops.length];
		System.arraycopy(startDrops, 0, drops, 0, startDrops.length);
		// Five columns per group, one for each treasure id in the group. id / 5 picks the row and
		// id % 5 the column, so treasure 12 is row 2, column 2.
		collectionCounts = new int[collectionGroups][5];
		collectionProgress = new int[collectionGroups];
		// Same shape as forgeRecipes: one counter per recipe entry, each starting at 0.
		forgeChance = new int[forgeRecipes.length][];
		for (int i = 0; i < forgeRecipes.length; i++) {
			forgeChance[i] = new int[forgeRecipes[i].length];
		}
	}

	/**
	 * Drops the per-game state only. The database tables stay loaded, so loadItemData can start
	 * another game.
	 */
	public static void clearData() {
		drops = null;
		collectionCounts = null;
		collectionProgress = null;
		forgeChance = null;
	}

	/**
	 * Same rule as SkillData.updateCooldown: while the cooldown runs, progress is the time since
	 * it started, and it ends once progress passes total.
	 */
	public static void updateTimers(long time) {
		// Example: hidden is cleared after a call set startTime to 1000, and total is 500. A call
		// at 1400 gives progress 400; a call at 1600 gives 600, which ends the cooldown. progress
		// keeps its last value after hidden is set.
		if (!hidden) {
			progress = time - startTime;
			if (progress > total) {
				hidden = true;
			}
		} else {
			startTime = time;
		}
	}

	public static String itemName(int kind, int id) {
		return nameTable[kind][id];
	}

	public static String describe(int kind, int id) {
		return descTable[kind][id];
	}

	public static String gemName(int code) {
		// Splits a packed code: 4002 is kind 4, id 2.
		return itemName(code / 1000, code % 1000);
	}

	public static short getIconId(int kind, int id) {
		return itemInfo[kind][id][0];
	}

	public static int getValue(int kind, int id) {
		return itemInfo[kind][id][1];
	}

	public static int getValueById(int code) {
		return getValue(code / 1000, code % 1000);
	}

	public static int effectOf(int kind, int id) {
		return itemInfo[kind][id][2];
	}

	public static int tierOf(int kind, int id) {
		return itemInfo[kind][id][3];
	}

	public static int baseRate(int code) {
		// Takes a packed code, unlike most lookups here.
		return itemInfo[code / 1000][code % 1000][6];
	}

	public static boolean isBagUseBlocked(int kind, int id) {
		return itemInfo[kind][id][7] != 0;
	}

	public static byte getWeaponIconId(int index) {
		// Narrowed to byte, so the value must fit in -128 to 127.
		return (byte) weaponIcons[index];
	}

	public static short attrCount(int kind, int id) {
		// Entries are pairs, so the count is half the list length; an odd trailing value is
		// ignored.
		return (short) (itemStats[kind][id].length / 2);
	}

	public static int attrId(int kind, int id, int n) {
		return itemStats[kind][id][n * 2];
	}

	public static short attrValue(int kind, int id, int n) {
		return itemStats[kind][id][n * 2 + 1];
	}

	/**
	 * A stat id past the kind's step list gets no bonus. Step 5 on tier 2 gives 1 per enhance
	 * level: 5 * 2 * 3 / 10 = 3 at +3.
	 */
	public static int bonusValue(int statId, int type, int tier, int enhance) {
		short[] steps = bonusSteps[type];
		// Integer division truncates: step 3 on tier 1 at +2 gives 6 / 10 = 0.
		return statId < steps.length ? steps[statId] * tier * enhance / 10 : 0;
	}

	public static short ingredientCount(int kind, int id) {
		// Half the recipe list; 0 means the item has no recipe.
		return (short) (itemRecipes[kind][id].length / 2);
	}

	public static int ingredientItem(int kind, int id, int n) {
		return itemRecipes[kind][id][n * 2];
	}

	public static short ingredientNeed(int kind, int id, int n) {
		return itemRecipes[kind][id][n * 2 + 1];
	}

	public static short setEffectCount(int set) {
		return (short) (setBonuses[set].length / 2);
	}

	public static int setEffectType(int set, int n) {
		return setBonuses[set][n * 2];
	}

	public static int setEffectValue(int set, int n) {
		return setBonuses[set][n * 2 + 1];
	}

	public static String effectText(int index) {
		return effectTexts[index];
	}

	public static String enhancePrefix(int enhance) {
		return enhancePrefixes[enhance];
	}

	public static boolean isConsumableType(int kind) {
		// The flag bits are tested one at a time, and one kind can carry several of them.
		return (kindFlags[kind] & 1) != 0;
	}

	public static boolean isStackBlocked(int kind) {
		return (kindFlags[kind] & 2) != 0;
	}

	public static boolean isSellBlocked(int kind) {
		return (kindFlags[kind] & 4) != 0;
	}
}
