package unnamed;
import com.SmsPay;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// This file is one excerpt of the class GameCanvas. It holds the sprite drawing helpers,
// the key and pointer handlers, the background run loop and the level reload routine.
// Members used here but declared in other parts of the class:
//   public static void resetInputFlags()
//   public static void releaseSceneResources()
//   private static void createBuffer()
//   private static void computeViewBounds()
//   public static void initPendingEvents()
//   public static void showTurnHint()
//   private static void updateStatusFlags()
//   public static void updateSelectableTiles()
//   private static void resetRoundState()
//   private static void triggerVisibleObjects()
//   public static void updateWorldObjects()
//   private int prepareCollision(Unit unit, int x, int y, boolean check)
//   public static Bitmap loadImage(String path)
//   private static boolean isScriptLoaded(int index)
//   private void openScript(int slot, int mode) throws IOException
//   private static void closeScript(int index)
//   public static void setBackground(int background)
//   private void refreshHelper()
//   private static int mapKeyCode(int key)
//   public static void setScene(int scene)
//   private static void applyVolume(int volume)
//   private static void loadMap(int mapId)
//   private static void selectItem(int index)
//   private static int log2Floor(int value)
public final class GameCanvas extends BaseCanvas implements SmsPay, Runnable {
    public static byte[] rawBytes;
    public static long frameTime;
    public static int currentLevelIndex;
    public static int frameCounter;
    public static Engine engine;
    public static GameCanvas instance;
    private static byte[][] dataBlocks;
    private static Player musicPlayer;
    private static boolean cursorLocked;
    public static int battleCode;
    private static int storedIndex;
    public static int selectedOption;
    private static byte[] tileData;
    private static byte[] savedBufferB;
    private static Bitmap mapSprite;
    public static Bitmap bgSprite;
    public static Combatant[] bosses;
    public static Actor[] actors;
    public static EffectManager effectManager;
    public static PlayerState gameState;
    public static int saveSlotA;
    public static boolean paused5;
    public static int gold2;
    public static short keyLast1;
    public static short keyLast2;
    public static short keyLast3;
    public static short keyLast4;
    public static boolean keyHeld;
    public static int defaultCount = 5;
    public static int maxAttempts = 1;
    public static int attemptIndex = 0;
    public static byte[] attemptDelays = new byte[5];
    private static boolean running = true;
    private static boolean paused2 = false;
    private static long tickCounter = 0L;
    public static boolean inBattle = false;
    public static boolean menuOpen = false;
    public static int currentState = 0;
    public static int previousState = -1;
    public static int background = 18;
    public static int pendingValue;
    private static int spareValue;
    public static byte helpPage;
    public static int goldCount;
    public static boolean enhanceConfirm;
    public static boolean optionFlag;
    public static boolean extraFlag;
    public static short[] mapTiles;
    public static int recentCount;
    public static boolean savedDisabled;
    public static short[] extraTable;

    private static final int[] keyCodes;
    private static final byte keyCount;
    public static final GameFont font;
    private static long[] expTable;
    private static long[] goldTable;
    private static int bagIndex;
    public static int cursorIndex2;
    public static boolean exitRequested;
    private static int cursorX;
    private static int cursorY2;
    private static int offsetY;
    private static final byte keyWidth;
    public int fadeHeight;
    public Bitmap statusIcon;
    private Combatant activeParty;
    public PromoDialog dialogSource = null;
    public Bitmap[] hudSprites = new Bitmap[6];
    public Bitmap[] marginSprites = new Bitmap[3];
    public Bitmap[] backgroundSprites = new Bitmap[10];
    public MainScreen activeScene;
    public Vector entries = new Vector();

    /**
     * Draws one 14x14 cell of a strip of 16-pixel cells: the clip skips a 1-pixel border and the
     * shift by column * 16 brings the chosen cell under it, so column 2 at x 40 draws the image
     * from x 8.
     */
    public final void drawSlot(GameGraphics g, int column, int x, int y, int index) {
        g.setClip(x + 1, y + 1, 14, 14);
        g.drawImage(hudSprites[index], x - column * 16, y, 20);
    }

    public final void copyScreen(Combatant from, Combatant to) {
        to.setAnimation(8);
        // The direction comes from the collision probe run without its check, from the target's
        // anchor toward the source's current frame.
        int direction = findSpriteIndex(to.getAnchor(), from.getCurrentFrame(), to.getAnchor().lives);
        to.clearShield();
        moveEntityByDirection(to, direction);
    }

    @Override
    public final void resetTouch() {
        // A value of -1 on both axes marks that no pointer position is held.
        cursorX = -1;
        cursorY2 = -1;
    }

    public final void handleExit() {
        SubGeneral.currentIndex = -1;
        releaseSceneResources();
        exitRequested = false;
        // The four keyLast values are copied before any teardown runs; the reload below uses these
        // copies.
        short stage = keyLast1;
        short posX = keyLast2;
        short posY = keyLast3;
        short scene = keyLast4;
        resetInputFlags();
        Entity.releaseAll();
        recentCount = 0;
        if (actors != null) {
            for (int i = 0; i < actors.length; ++i) {
                actors[i].release();
            }
        }

        this.activeParty = null;
        actors = null;
        EffectRing.updateAll();
        this.entries.removeAllElements();
        gameState.currentTrigger = null;
        gameState.clearEvents();
        gameState.clearSkillSlots();
        mapSprite = null;
        bgSprite = null;
        tileData = null;
        savedBufferB = null;
        gameState.resetBattleState();
        effectManager.reset();
        PooledProcessor.pool = null;

        for (int i = 0; i < marginSprites.length; ++i) {
            marginSprites[i] = null;
        }

        SpriteSet.unloadAll();
        // Runs the collector and waits 100 ms after dropping every scene reference, before the
        // next stage's images and tables are loaded; an interrupted sleep is ignored.
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        gameState.isMoving = false;
        saveSlotA = stage;
        // paused5 keeps the auto-use setting held on entry before keyHeld replaces it.
        paused5 = PlayerState.autoUseItems;
        PlayerState.autoUseItems = keyHeld;
        // The stage is loaded first because loadMap reads Unit.mode, and the view bounds are
        // computed only after the buffer exists.
        Unit.loadStage(stage);
        selectItem(stage);
        updateStatusFlags();
        triggerVisibleObjects();
        updateWorldObjects();
        loadMap(Unit.mode);
        createBuffer();
        computeViewBounds();
        if (bosses == null) {
            bosses = new Combatant[2];
        }

        // Slot 0 is always the player; slot 1 is cleared and only refilled with the ally fighter
        // when auto-use is on and a sub-general is selected.
        bosses[0] = gameState;
        bosses[1] = null;
        currentLevelIndex = 0;
        gameState.attachSprite(Unit.units[PlayerState.selectedSlot]);
        gameState.currentSprite.disabled = savedDisabled;
        // A stored position of -1, -1 means spawn at the selected unit's own coordinates.
        if (posX == -1 && posY == -1) {
            gameState.setPosition(Unit.units[PlayerState.selectedSlot].posX, Unit.units[PlayerState.selectedSlot].posY);
        } else {
            gameState.setPosition(posX, posY);
        }

        gameState.facing = 0;
        setFocus(gameState.currentSprite, false, true);
        updateSelectableTiles();
        showTurnHint();
        resetRoundState();
        spawnUnits(gold2, mapTiles);
        initPendingEvents();
        resetGame(true);
        resetInputFlags();
        setScene(scene);
        if (PlayerState.autoUseItems) {
            gameState.ensureTempSprite();
            if (SubGeneral.selectedIndex >= 0) {
                if (bosses[1] == null) {
                    bosses[1] = gameState.allyFighter;
                }

                PlayerState.debugMode = true;
                SubGeneral.revivePending = false;
            }

            SubGeneral.currentIndex = (byte)SubGeneral.selectedIndex;
        }

    }

    public final int findSpriteIndex(Unit unit, int x, int y) {
        return prepareCollision(unit, x, y, false);
    }

    public final void drawBackground(GameGraphics g, int index, int x, int y) {
        if (this.backgroundSprites[index] == null) {
            // Backgrounds load on first use and stay cached; index must be below 10.
            this.backgroundSprites[index] = loadImage("/b/b" + index + ".png");
        }

        SpriteSet.fillScreen(g);
        SpriteSet.drawPageAt(g, this.backgroundSprites[index], 0, x, y, 33);
    }

    public final void drawMargin(GameGraphics g, int index, int x, int y) {
        if (marginSprites[index] == null) {
            // Margin images are cached the same way; index must be below 3.
            marginSprites[index] = loadImage("/mp" + index + ".png");
        }
        SpriteSet.drawPageAt(g, marginSprites[index], 0, x + 3, y, 3);
    }

    public final void drawStatusIcon(GameGraphics g, int index, int x, int y, int frame) {
        if (statusIcon == null) {
            statusIcon = loadImage("/status_icon.png");
        }

        // Icons sit on a 5-column grid of 9x9 cells, so index 7 reads from x 18, y 9.
        SpriteSet.drawPage(g, statusIcon, index % 5 * 9, index / 5 * 9, 9, 9, frame, x, y);
    }

    public final void setTimer(int timer) {
        // The timer argument is not used; the script opened is slot 0 with the current state, and
        // a failure is only printed.
        menuOpen = false;

        try {
            this.openScript(0, currentState);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void pressKey(int key) {
        int mask = mapKeyCode(key);
        // bagIndex holds one bit per held key, and the bit's position picks the timing slot.
        bagIndex |= mask;
        int slot = log2Floor(mask);
        // goldTable stores ticks since the previous press of the same key, and expTable the tick
        // of the last press: presses at ticks 100 and 112 leave 12.
        goldTable[slot] = tickCounter - expTable[slot];
        expTable[slot] = tickCounter;
    }

    @Override
    public final void releaseKey(int key) {
        // Clears only this key's bit; the timing slots keep their values.
        bagIndex = ~mapKeyCode(key) & bagIndex;
    }

    @Override
    public final void pointerPressed(int x, int y) {
        GameCanvas.cursorX = x;
        GameCanvas.cursorY2 = y;
        // The small rectangle is tested first and wins with code 1024; otherwise the first button
        // in the row at y 300, each keyWidth wide from x 0, sets its code. A miss leaves offsetY
        // unchanged.
        if (!inRange(GameCanvas.cursorX, GameCanvas.cursorY2, 5, 53, 25, 23)) {
            for (int i = 0; i < keyCount; ++i) {
                if (inRange(GameCanvas.cursorX, GameCanvas.cursorY2, keyWidth * i + 0, 300, keyWidth, 20)) {
                    offsetY = keyCodes[i];
                    return;
                }
            }

        } else {
            offsetY = 1024;
        }
    }

    public final void refreshCanvas() {
        refreshHelper();
        this.activeScene.enterShop();
    }

    @Override
    public final void run() {
        System.getProperty("wireless.messaging.sms.smsc");

        while (running) {
            if (paused2) {
                Thread.yield();
            } else {
                // The engine advances only while the script for battleCode is not loaded.
                if (engine != null && !isScriptLoaded(battleCode)) {
                    engine.step(10);
                }

                frameTime = System.currentTimeMillis();
                // Each frame is held to at least 33 ms by yielding until frameEnd.
                long frameEnd = frameTime + 33L;
                advanceAnimFrame();
                advanceAnimStep();
                if (cursorLocked) {
                    try {
                        InputStream in = new ByteArrayInputStream(dataBlocks[goldCount]);
                        musicPlayer = Manager.createPlayer(in, "audio/midi");
                        musicPlayer.bR();
                        // A nonzero helpPage sets the volume to helpPage * 12, so 5 gives 60, then
                        // falls through to start; 0 starts at the current volume. The player loops
                        // without end.
                        switch (helpPage) {
                            default:
                                applyVolume(helpPage * 12);
                            case 0:
                                musicPlayer.setLoopCount(-1);
                                musicPlayer.start();
                                in.close();
                        }
                    } catch (Exception ignored) {
                    }

                    // The request is cleared even when creating or starting the player fails.
                    cursorLocked = false;
                }

                while (System.currentTimeMillis() < frameEnd) {
                    Thread.yield();
                }

                ++tickCounter;
                ++frameCounter;
                if (PromoDialog.needsRedraw) {
                    dialogSource.update();
                }

                if (background == 18) {
                    // Each attempt waits attemptDelays[attemptIndex] seconds, or 2000 ms once
                    // maxAttempts is reached; after the last attempt the background switches to
                    // 23.
                    long attemptEnd = System.currentTimeMillis() + (long)(attemptIndex < maxAttempts ? attemptDelays[attemptIndex] * 1000 : 2000);

                    advanceAnimFrame();
                    advanceAnimStep();

                    while (System.currentTimeMillis() < attemptEnd) {
                        Thread.yield();
                    }

                    ++attemptIndex;
                    if (attemptIndex >= maxAttempts) {
                        setBackground(23);
                    }
                }
            }
        }

        // Reached only after running turns false.
        Midlet.instance.shutdown();
        Midlet.instance = null;
    }

    public final void closeMenu() {
        if (!inBattle) {
            refreshHelper();
            enhanceConfirm = true;
            ((MainScreen)this.activeScene).initMapOffsets();
        } else {
            inBattle = false;
            enhanceConfirm = false;
        }
    }

    public final void openQueuedMenu() {
        // A previousState of -1 means no menu is queued; it is reset so the menu opens once.
        if (previousState != -1) {
            currentState = previousState;
            previousState = -1;
            setTimer(0);
        }
    }

    public final void resetIdle() {
        closeScript(battleCode);
        fadeHeight = 0;
    }
}
