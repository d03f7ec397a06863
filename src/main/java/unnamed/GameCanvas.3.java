package unnamed;
import com.SmsPay;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends BaseCanvas implements SmsPay, Runnable {

    public static int actorUnitIndex;
    public static FramePainter painter;

    private static byte[][] dataBlocks;
    
    private static Player musicPlayer;
    public static Bitmap commandIcon;
    
    private static Graphics currentState2;

    private static int bufferWidth;
    private static int bufferHeight;
    public static boolean bufferDirty;
    private static int scrollX2;
    private static int scrollY;

    private static int fitWidth;
    private static int fitHeight;

    /**
     * Top-left of the view in map pixels. It is negative on an axis where the map is smaller than
     * the view.
     */
    public static int cameraX;
    public static int cameraY;
    private static int cameraMinX;
    private static int cameraMaxX;
    private static int cameraMinY;
    private static int cameraMaxY;
    private static int cameraMode;
    private static boolean cameraLocked;

    private static Unit cameraTarget;
    private static int targetX;
    private static int targetY;
    private static int cameraLimit;

    private static int mapCols;
    private static int mapRows;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileShift;
    
    private static Bitmap backBuffer;
    
    public static long eventMask;

    public static Combatant[] bosses;

    public static BattleUnit[] actors;
    
    public static GameState gameState;

    public static Unit dialogA;
    public static Unit dialogB;
    public static Unit selectedTile;
    public static Unit dialogC;
    public static Unit dialogD;
    public static Unit dialogE;
    public static Unit dialogF;
    public static short[] partyStats;
    public static short[] stageCounters;
    
    public static int gold2;

    public static short[][][] animFrames;
    
    public Bitmap[] partyMembers;
    public static short keyLast1;
    public static short keyLast2;
    public static short keyLast3;
    public static short keyLast4;
    
    public static boolean keyHeld;
	
	public static short[][] tableData;
	public Bitmap[] hudSprites = new Bitmap[6];
	public Bitmap[] actionSlots = new Bitmap[5];
	public Bitmap[] buttonImages = new Bitmap[2];
	public static int maxLevel2 = 4;
	public static boolean dirty = false;
	public Bitmap statusIcon;
	public static int maxAttempts = 1;
	public Bitmap itemData;
	public Vector entries = new Vector();
	public Bitmap lockedImage;
	public static int[] lastSelection = new int[2];
	public static int currentState = 0;
	private static int bagIndex;
	private static int inputFlagB;
	private static int inputFlagC;
	public boolean initialized = false;
	public static int[][] attackTable;
	public Bitmap[] bgFrames;
	public Bitmap bannerImage;
	public static int cameraMax;
	public static boolean busy;
	public static boolean returnToStart;
	public Bitmap menuBox;
	public static final int[] defaultSettings;
	public static int[] configValues;
	public static int focusIndex;
	public static short[] mapTiles;
	public static int pendingCapacity;
	public static boolean autoSave2;
	private static boolean actionLocked;
	public static boolean dragOnBoard;
	public static boolean stageEntered;
	public static boolean stageFinished;
	private static int cursorX;
	private static int cursorY2;
	private static int offsetY;
	public static final byte[][] charMap;
	public static int fadeLevel;
	public Bitmap borderImage;
	private static int[] itemCounts;
	private static int[] cursorSlots;
	public static int fadeStep2;
	public static int activeIndex2;

    /**
     * BattleData.loadItemData must run first because the slot arrays copy the shape of itemTable.
     * Every slot starts at -1 instead of Java's default 0.
     */
    private static void initStaticData(){
        partyStats = new short[]{0, 1000, 8, -1, 1, 1, 2000, 0, -1, 1, 2, 3000, 0, -1, 1, 3, 0, 0, -1, 20};
        stageCounters = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        BattleData.loadItemData();
        GameState.itemSlots = new byte[BattleData.itemTable.length][];
        
        for (int j = 0; j < GameState.itemSlots.length; j++) {
            GameState.itemSlots[j] = new byte[BattleData.itemTable[j].length];
            for (int i = 0; i < GameState.itemSlots[j].length; i++) {
                GameState.itemSlots[j][i] = -1;
            }
        }
        gameState = new GameState();
        gameState.resetState();
    }

    /**
     * Most action types do nothing while actionLocked is set, and they set it themselves. A second
     * action therefore cannot start over one in progress. Types 16, 17 and 25 skip this guard.
     * dirIndex is expected in 0..3, and any other value falls back to sprite 0.
     */
    private void onAction(int type) {
        byte direction;
        switch (type) {
            case 0:
                if (actionLocked) {
                    return;
                }
                switch (gameState.dirIndex) {
                    case 0:
                        // Sprite ids step by 9 per direction: 2, 11, 20 and 29 here, and 4, 13, 22
                        // and 31 in the next case.
                        direction = 2;
                        break;
                    case 1:
                        direction = 11;
                        break;
                    case 2:
                        direction = 20;
                        break;
                    case 3:
                        direction = 29;
                        break;
                    default:
                        direction = 0;
                        break;
                }
                gameState.setSprite(Unit.units[actorUnitIndex], direction, true);
                actionLocked = true;
                gameState.facing = -4;
                gameState.markTriggerFlag(1);
                int dir1 = 0;
                switch (gameState.dirIndex) {
                    case 0:
                        // Directions 0 to 3 map to effect angles 90, -90, 180 and 0.
                        dir1 = 90;
                        break;
                    case 1:
                        dir1 = -90;
                        break;
                    case 2:
                        dir1 = 180;
                        break;
                    case 3:
                        dir1 = 0;
                        break;
                }
                EffectRing.recent[4].setPosition(gameState.posX, gameState.posY + 1, dir1);
                EffectRing.recent[4].play(Unit.units[GameState.playerSlot].actions, 9, false, false);
                EffectRing.recent[4].reset();
                
                // Every actor is re-enabled, which happens only for this action type.
                if (actors != null) {
                    for (int i = 0; i < actors.length; i++) {
                        actors[i].disabled = false;
                    }
                }
                return;

            case 1:
                if (actionLocked) {
                    return;
                }
                byte direction2;
                switch (gameState.dirIndex) {
                    case 0:
                        direction2 = 4;
                        break;
                    case 1:
                        direction2 = 13;
                        break;
                    case 2:
                        direction2 = 22;
                        break;
                    case 3:
                        direction2 = 31;
                        break;
                    default:
                        direction2 = 0;
                        break;
                }
                gameState.setSprite(Unit.units[actorUnitIndex], direction2, true);
                actionLocked = true;
                gameState.facing = -4;
                // fadeLevel and dragOnBoard are set before updateScene is called. Type 10 follows
                // the same order with a fade of 0.
                fadeLevel = 96;
                dragOnBoard = true;
                updateScene();
                gameState.markTriggerFlag(2);
                return;

            case 2:
                if (actionLocked) {
                    return;
                }
                gameState.setPose(27, 16, true);
                gameState.setPose(2, 5, false);
                byte direction3 = GameState.animFrames[10][0];
                gameState.setSprite(Unit.units[actorUnitIndex], direction3, true);
                actionLocked = true;
                gameState.facing = -4;
                return;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 13:
                if (actionLocked) {
                    return;
                }
                // The action type itself is kept as the state code for types 3 to 8 and 13.
                gameState.stateCode = type;
                gameState.setPose(13, 0, false);
                byte direction4 = GameState.animFrames[10][0];
                gameState.setSprite(Unit.units[actorUnitIndex], direction4, true);
                actionLocked = true;
                gameState.facing = -4;
                return;
            case 9:
                if (actionLocked) {
                    return;
                }
                byte direction5;
                switch (gameState.dirIndex) {
                    case 0:
                        direction5 = 38;
                        break;
                    case 1:
                        direction5 = 39;
                        break;
                    case 2:
                        direction5 = 40;
                        break;
                    case 3:
                        direction5 = 41;
                        break;
                    default:
                        direction5 = 0;
                        break;
                }
                gameState.setSprite(Unit.units[actorUnitIndex], direction5, true);
                actionLocked = true;
                gameState.facing = -4;
                gameState.markTriggerFlag(9);
                gameState.setPose(27, 16, true);
                return;
            case 10:
                if (actionLocked) {
                    return;
                }
                byte direction6;
                switch (gameState.dirIndex) {
                    case 0:
                        direction6 = 42;
                        break;
                    case 1:
                        direction6 = 43;
                        break;
                    case 2:
                        direction6 = 44;
                        break;
                    case 3:
                        direction6 = 45;
                        break;
                    default:
                        direction6 = 0;
                        break;
                }
                gameState.setSprite(Unit.units[actorUnitIndex], direction6, true);
                actionLocked = true;
                gameState.facing = -4;
                fadeLevel = 0;
                dragOnBoard = true;
                updateScene();
                gameState.markTriggerFlag(5);
                return;
            case 11:
                if (actionLocked) {
                    return;
                }
                gameState.setPose(27, 16, true);
                gameState.setPose(11, 6, false);
                byte direction7 = GameState.animFrames[10][0];
                gameState.setSprite(Unit.units[actorUnitIndex], direction7, true);
                actionLocked = true;
                gameState.facing = -4;
                return;
            case 16:
                gameState.playAnimation(0, 12, true);
                return;
            case 17:
                gameState.playAnimation(0, 12, true);
                // The second boss plays the same animation only when that slot is filled.
                if (bosses[1] != null) {
                    ((BattleUnit) bosses[1]).playAnimation(0, 12, true);
                    return;
                }
                return;
            case 21:
                if (actionLocked) {
                    return;
                }
                int dir2 = 0;
                switch (gameState.dirIndex) {
                    case 0:
                        dir2 = 90;
                        break;
                    case 1:
                        dir2 = -90;
                        break;
                    case 2:
                        dir2 = 180;
                        break;
                    case 3:
                        dir2 = 0;
                        break;
                }
                byte direction8 = GameState.animFrames[10][0];
                gameState.setSprite(Unit.units[actorUnitIndex], direction8, true);
                actionLocked = true;
                gameState.facing = -4;
                EffectRing.recent[4].setPosition(gameState.posX, gameState.posY - 2, dir2);
                EffectRing.recent[4].play(Unit.units[GameState.playerSlot].actions, 9, false, false);
                EffectRing.recent[4].reset();
                gameState.setPose(11, 16, true);
                return;
            case 25:
                gameState.setPose(25, 3, false);
                gameState.playAnimation(0, 12, true);
                return;
            case 126:
                if (actionLocked) {
                    return;
                }
                switch (gameState.dirIndex) {
                    case 0:
                        direction = GameState.animFrames[7][0];
                        break;
                    case 1:
                        direction = GameState.animFrames[7][1];
                        break;
                    case 2:
                        direction = GameState.animFrames[7][2];
                        break;
                    case 3:
                        direction = GameState.animFrames[7][3];
                        break;
                    default:
                        direction = 0;
                        break;
                }
                gameState.setSprite(Unit.units[actorUnitIndex], direction, true);
                actionLocked = true;
                gameState.facing = -4;
                return;

            default:
                return;
        }
    }

    private static void resetFlags() {
        cursorSlots[3] = 2;
    }

    /**
     * A request for the current layer does nothing, and a layer past the end of charMap falls back
     * to 0. Each charMap row holds pairs whose odd-index items are sprite-set ids. The old layer's
     * sets are unloaded before the new one's are loaded. For example, a row of length 6 gives ids
     * at 1, 3 and 5, which is 3 sets.
     */
    public static void switchScene(int newLayer) {
        if (newLayer != Unit.layer) {
            int i = 0;
            if (newLayer > charMap.length - 1) {
                i = 0;
            } else {
                i = newLayer;
            }
            int length = charMap[Unit.layer].length;
            for (int k = 1; k < length; k += 2) {
                SpriteSet.unload(charMap[Unit.layer][k]);
            }
            Unit.layer = i;
            int length2 = charMap[Unit.layer].length;
            int[] array = new int[length2 / 2];
            int n = 0;
            for (int n2 = 1; n2 < length2; n2 += 2) {
                array[n] = charMap[Unit.layer][n2];
                n++;
            }
            SpriteSet.loadSubset(array);
        }
    }

    public static void resetSelection() {
        cursorSlots[3] = 2;
        fadeStep2 = -1;
    }

    /**
     * Vector throws ArrayIndexOutOfBoundsException when n is outside 0 to size - 1.
     */
    private void removeEntry(int n) {
        entries.removeElementAt(n);
    }

    /**
     * Row 0 of attackTable is the start entry, so a target index n reads row n + 1 unless
     * returnToStart is set. The columns are x, y, z, facing and a flag. Facing is applied before
     * resetGame runs. The other four values are left in keyLast1 to keyLast4 with keyHeld set.
     */
    public static void enterStage(int targetIndex) {
        busy = false;
        setCamera(cameraX, cameraY, cameraMax, false);
        int n;
        if (returnToStart) {
            n = 0;
        } else {
            n = targetIndex + 1;
        }
        int stageX = attackTable[n][0];
        int stageY = attackTable[n][1];
        int stageZ = attackTable[n][2];
        int stageFacing = attackTable[n][3];
        int stageFlag = attackTable[n][4];
        gameState.setFacing(stageFacing);
        resetGame(false);
        stageEntered = true;
        keyLast1 = (short) stageX;
        keyLast2 = (short) stageY;
        keyLast3 = (short) stageZ;
        keyLast4 = (short) stageFlag;
        keyHeld = true;
        stageFinished = false;
    }

    public static short[] getTableRow(int index) {
        return tableData[index];
    }

    /**
     * Returns true when a pending item offset was just cleared. In that case the cursor is reset
     * to -1, -1. Otherwise the result only reports inputFlagC.
     */
    public static boolean cancelItemPrompt() {
        int v = 0;
        if (offsetY != 0) {
            offsetY = 0;
            cursorX = -1;
            cursorY2 = -1;
            v = 1;
        }
        if (v != 0) {
            return true;
        }
        return inputFlagC != 0;
    }

    public static void resetInputFlags() {
        bagIndex = 0;
        inputFlagB = 0;
        inputFlagC = 0;
    }

    public static void clearInputBuffers() {
        bagIndex = 0;
        inputFlagB = 0;
        inputFlagC = 0;
    }

    /**
     * Layout: a compact count N, then N + 1 unsigned offsets, then the blocks back to back. Block
     * j spans offset[j] to offset[j + 1]. For example, offsets 0, 10, 25 give blocks of 10 and 15
     * bytes. Any exception is swallowed, which can leave dataBlocks null or only partly filled.
     */
    private static void loadDataBlocks() {
        try {
            InputStream stream = MIDPHelper.o("/sd.hy");
            DataInputStream dataInputStream = new DataInputStream(stream);
            int readCompactShort = readCompactShort(dataInputStream);
            int[] array = new int[readCompactShort + 1];
            for (int i = 0; i <= readCompactShort; i++) {
                array[i] = dataInputStream.readUnsignedShort();
            }
            dataBlocks = new byte[readCompactShort][];
            for (int j = 0; j < readCompactShort; j++) {
                int n = array[j + 1] - array[j];
                dataBlocks[j] = new byte[n];
                dataInputStream.read(dataBlocks[j], 0, n);
            }
            dataInputStream.close();
        } catch (Exception ex) {
        }
    }

    public static void releaseSceneResources() {
        try {
            // 400 is Player.STARTED, and only a started player is stopped before close. The field
            // is nulled so that later calls do nothing.
            if (musicPlayer != null) {
                if (musicPlayer.getState() == 400) {
                    musicPlayer.stop();
                }
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (MediaException ex) {
        }
    }

    private static void createBuffer() {
        if (backBuffer == null) {
            // Screen size plus a two-tile margin, rounded up to a multiple of the tile size
            bufferWidth = 239 + (tileWidth << 1) & (tileWidth - 1 ^ 0xFFFFFFFF);
            // With 16-pixel tiles the width is 239 + 32 = 271 and the height 299 + 32 = 331, which
            // the masks cut to 256 and 320. Because + binds tighter than &, the margin is added
            // before masking. The mask only rounds to a tile multiple when the tile size is a
            // power of two.
            bufferHeight = 299 + (tileHeight << 1) & (tileHeight - 1 ^ 0xFFFFFFFF);
            // The buffer is built only once while backBuffer is null. bufferDirty forces the first
            // frame to redraw it in full.
            currentState2 = (backBuffer = Bitmap.create(bufferWidth, bufferHeight)).getGraphics();
            bufferDirty = true;
        }
    }

    private static void computeViewBounds() {
        cameraMinX = 0;
        cameraMinY = 0;
        // The largest top-left that still keeps the view inside the map, measured in pixels.
        cameraMaxX = (mapCols << tileShift) - 240 - 1;
        cameraMaxY = (mapRows << tileShift) - 300 - 1;
        if (mapCols << 4 <= 240) {
            scrollX2 = mapCols << 4;
            // A map narrower than the 240-pixel view is centred by pinning the camera at a
            // negative offset. For example, 10 columns give 160 pixels, (240 - 160) >> 1 = 40, and
            // cameraX = -40. Setting min and max to the same value keeps clampCamera from moving
            // it.
            int n = (240 - scrollX2 >> 1) * -1;
            cameraMaxX = n;
            cameraMinX = n;
            cameraX = n;
            fitWidth = 1;
        } else {
            scrollX2 = 240;
            fitWidth = 0;
        }
        if (mapRows << 4 <= 300) {
            scrollY = mapRows << 4;
            // Same centring for the 300-pixel view height. For example, 12 rows give 192 pixels,
            // so cameraY = -54.
            int n2 = (300 - scrollY >> 1) * -1;
            cameraMaxY = n2;
            cameraMinY = n2;
            cameraY = n2;
            fitHeight = 1;
        } else {
            scrollY = 300;
            fitHeight = 0;
        }
        drawPanelBackground(currentState2, 0);
    }

    private static void clampCamera() {
        cameraX = clampValue(cameraX, cameraMinX, cameraMaxX);
        cameraY = clampValue(cameraY, cameraMinY, cameraMaxY);
    }

    public static void resetCameraSpeed() {
        cameraLimit = cameraMax;
    }

    private static void updateCamera() {
        if (cameraMode == 0) {
            // Mode 0 follows the target so that it sits at the centre of the 240x300 view.
            targetX = cameraTarget.posX - 120;
            targetY = cameraTarget.posY - 150;
            cameraLimit = cameraMax;
        }
        // A lock is a one-shot jump straight to the target. It is cleared at once, and the whole
        // buffer is marked for redraw because the view may have moved by more than a tile.
        if (cameraLocked) {
            cameraLocked = false;
            cameraX = targetX;
            cameraY = targetY;
            bufferDirty = true;
        } else {
            boolean autoSave = autoSave2;
            // Otherwise the camera moves at most cameraLimit pixels per axis on each call, so it
            // glides toward the target.
            cameraX = clampValue(targetX, cameraX - cameraLimit, cameraX + cameraLimit);
            cameraY = clampValue(targetY, cameraY - cameraLimit, cameraY + cameraLimit);
        }
        // Runs last so that neither the jump nor the glide can leave the map bounds.
        clampCamera();
    }

    /**
     * configValues must be at least as long as defaultSettings, or arraycopy throws.
     */
    private static void resetConfig() {
        System.arraycopy(defaultSettings, 0, configValues, 0, defaultSettings.length);
    }

    /**
     * eventMask is cleared and then bits 44, 41 and 54 are set before loadMasked reads it. The
     * mask is a long, so bit numbers must stay below 64.
     */
    private void initSceneObjects() {
        painter.loadFrameData();

        for (int i = 0; i < maxAttempts; ++i) {
            partyMembers[i] = null;
        }
        
        bannerImage = loadImage("/yun.png");
        menuBox = loadImage("/title_logo.png");
        bannerImage = loadImage("/yun.png");

        dialogA = new Unit();
        dialogC = new Unit();
        dialogD = new Unit();
        dialogE = new Unit();
        dialogB = new Unit();
        GameCanvas.eventMask = 0L;
        setFlagBit(44);
        setFlagBit(41);
        selectedTile = new Unit();
        setFlagBit(54);
        SpriteSet.loadMasked(GameCanvas.eventMask | 0L);
        clearCache();
    }

    private void startGame() {
        activeIndex2 = -1;
        this.bgFrames = new Bitmap[2];
        for (int i = 0; i < 2; ++i) {
            this.bgFrames[i] = loadImage(new StringBuffer().append("/inset").append(i).append(".png").toString());
        }
        // A failure opening the first script is only printed. Setup carries on so that the static
        // data and game reset below still run.
        try {
            lastSelection[0] = -1;
            lastSelection[1] = -1;
            currentState = 0;
            this.openScript(0, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        cursorSlots[0] = 0;
        cursorSlots[1] = 0;
        cursorSlots[2] = 0;
        cursorSlots[3] = 0;
        focusIndex = 1;
        this.initialized = true;
        // Static data must exist before resetGame(false) runs.
        GameCanvas.initStaticData();
        GameCanvas.resetGame(false);
    }

    /**
     * The table file holds a count, an index of count shorts that is skipped, and then per row a
     * compact length followed by that many compact values. A read error is ignored and the image
     * loading below still runs.
     */
    private void loadImages() {
        try {
            InputStream stream = MIDPHelper.o("/fo.hy");
            DataInputStream dataInputStream = new DataInputStream(stream);
            final short readShort = dataInputStream.readShort();
            GameCanvas.tableData = new short[readShort][];
            dataInputStream.skip(readShort * 2);
            int i = 0;
            while (i < readShort) {
                final short readCompactShort = GameCanvas.readCompactShort(dataInputStream);
                GameCanvas.tableData[i] = new short[readCompactShort];
                for (int j = 0; j < readCompactShort; ++j) {
                    GameCanvas.tableData[i][j] = GameCanvas.readCompactShort(dataInputStream);
                }
                ++i;
            }
            dataInputStream.close();
        } catch (Exception ex) {
        }
        GameCanvas.loadAnimFrames();
        this.actionSlots[0] = GameCanvas.loadImage("/num_small.png");
        this.actionSlots[1] = GameCanvas.loadImage("/num_large.png");
        this.actionSlots[2] = GameCanvas.loadImage("/num_mid.png");
        this.actionSlots[3] = GameCanvas.loadImage("/num_level.png");
        this.actionSlots[4] = this.actionSlots[3];
        this.borderImage = GameCanvas.loadImage("/9tou.png");
        this.itemData = GameCanvas.loadImage("/baowu.png");
        this.lockedImage = GameCanvas.loadImage("/weijihuo.png");
        this.buttonImages[0] = loadImage("/c1.png");
        this.buttonImages[1] = loadImage("/c2.png");
        this.statusIcon = GameCanvas.loadImage("/status_icon.png");
        for (int l = 0; l < this.hudSprites.length; ++l) {
            this.hudSprites[l] = GameCanvas.loadImage(new StringBuffer().append("/itemicon_").append(l).append(".png").toString());
        }
        BattleData.loadTable("/ed.hy");
        GameCanvas.dialogF = new Unit();
        this.loadMagnetImages();
    }

    /**
     * Sprite sets are unloaded while the units still exist, because their typeId is read before
     * the references are nulled. The collection and the short sleep run before itemCounts is
     * reallocated at 5 entries.
     */
    private void releaseResources() {
        SpriteSet.unload(dialogB.typeId);
        SpriteSet.unload(selectedTile.typeId);
        SpriteSet.unload(dialogA.typeId);
        SpriteSet.unload(dialogC.typeId);
        painter.releaseFrameData();
        dialogB = null;
        selectedTile = null;
        dialogA = null;
        dialogC = null;
        menuBox = null;
        commandIcon = null;
        bannerImage = null;
        bgFrames = null;
        itemCounts = null;
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
        itemCounts = new int[5];
    }

    /**
     * pendingCapacity must match the length of the new mapTiles array.
     */
    public static void initPendingEvents() {
        mapTiles = null;
        GameCanvas.mapTiles = new short[5];
        GameCanvas.pendingCapacity = 5;
        GameCanvas.gold2 = 0;
    }

    public static void clearActorFlags() {
        if (GameCanvas.actors != null) {
            for (int i = 0; i < GameCanvas.actors.length; ++i) {
                actors[i].wasHit = false;
            }
        }
    }

    public static SpriteSet getRenderer() {
        return Unit.units[GameState.playerSlot].actions;
    }

    /**
     * Same layout as the table file, with one more nesting level: each entry is a list of frames,
     * and each frame is a list of compact values.
     */
    private static void loadAnimFrames() {
        try {
            InputStream stream = MIDPHelper.o("/ai.hy");
            DataInputStream dataInputStream = new DataInputStream(stream);
            final short readShort = dataInputStream.readShort();
            GameCanvas.animFrames = new short[readShort][][];
            dataInputStream.skip(readShort * 2);
            for (int i = 0; i < readShort; ++i) {
                final short readCompactShort = GameCanvas.readCompactShort(dataInputStream);
                GameCanvas.animFrames[i] = new short[readCompactShort][];
                for (int j = 0; j < readCompactShort; ++j) {
                    final short readCompactShort2 = GameCanvas.readCompactShort(dataInputStream);
                    GameCanvas.animFrames[i][j] = new short[readCompactShort2];
                    for (int k = 0; k < readCompactShort2; ++k) {
                        GameCanvas.animFrames[i][j][k] = GameCanvas.readCompactShort(dataInputStream);
                    }
                }
            }
            dataInputStream.close();
        } catch (Exception ex) {
        }
    }
}
