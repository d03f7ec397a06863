package unnamed;

import com.PayCanvas;
import com.SmsPay;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Random;
import java.util.Vector;
import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The only canvas type of the game. Almost all of its state is static, so it is shared by every
 * instance and outlives any one of them. It implements Runnable, so a run loop on another thread
 * can read these fields while input and paint callbacks write them, and nothing here synchronizes
 * that access.
 *
 * Almost all game state here is static and is set once, when the class loads. Building another
 * GameCanvas does not reset it; resetGame clears only the popup flags and what it passes on to
 * gameState.
 *
 * Main canvas: draws the intro, panels and fades, and serialises game state into byte arrays;
 * static fields hold the shared state those steps use.
 */
public final class GameCanvas extends BaseCanvas implements SmsPay, Runnable{
    public static byte[] titleItems;
    public static String[] logoPaths;
    public static long frameTime;
    public static int actorUnitIndex;
    public static int frameCounter;
    public static ScriptData engine;
    public static DialogPanel painter;
    /**
     * Static, so it holds one canvas at a time. Assigning a second instance replaces the first for
     * every reader.
     */
    public static GameCanvas instance;
    public static int targetIndex;
    public static byte pauseBlink;
    public static byte pauseCount;
    private static byte[][] musicData;
    private static Player musicPlayer;
    private static boolean musicStartPending;
    public static int battleCode;
    public static Graphics screenBuffer;
    public static int previousScreen;
    public static Bitmap commandIcon;
    private static Graphics bufferGraphics;
    private static int bufferWidth;
    private static int bufferHeight;
    public static boolean fullRedraw;
    private static int drawnLeft;
    private static int drawnTop;
    private static int drawnRight;
    private static int drawnBottom;
    private static int viewWidth;
    private static int viewHeight;
    private static int mapNarrower;
    private static int mapShorter;
    /**
     * Top-left of the view in map pixels. It is negative on an axis where the map is smaller than
     * the view.
     */
    public static int cameraX;
    public static int cameraY;
    private static int cameraMinX;
    private static int cameraMinY;
    private static int cameraMaxX;
    private static int cameraMaxY;
    private static int cameraMode;
    private static boolean cameraLocked;
    private static Unit cameraTarget;
    private static boolean focusFollow;
    private static int targetX;
    private static int targetY;
    private static int cameraLimit;
    private static byte[] tileData;
    private static byte[] cellTypes;
    private static int mapWidth;
    private static int mapRows;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileShift;
    private static Bitmap mapSprite;
    private static int sheetColumns;
    public static Bitmap bgSprite;
    private static int bgSheetColumns;
    private static int mapSheetIndex;
    private static int bgSheetIndex;
    public static String sceneName;
    private static Bitmap bufferImage;
    public static Bitmap banner;
    public static long eventMask;
    public static Combatant[] heroes;
    public static BattleUnit[] actors;
    public static Emitter effectManager;
    public static PlayerState gameState;
    public static Unit dialogA;
    public static Unit dialogB;
    public static Unit selectedTile;
    public static Unit dialogC;
    public static Unit dialogD;
    public static Unit dialogE;
    public static Unit dialogF;
    private static int lastPlayerY;
    public static RecordStore recordStore;
    public static String pendingSaveKey;
    public static short[] bagData;
    public static short[] skillLevels;
    public static int currentStageId;
    public static int savedPosX;
    public static int savedPosY;
    public static boolean savedAutoUse;
    public static int activeStage;
    public static int sceneOffsetY;
    public static int messageKey;
    public static String heroName;
    public static WorldScene worldScene;
    public static SpinEmitter spinEmitter;
    public static int actorUnitCount;
    public static short[][][] animFrames;
    public static long messageStartMillis;
    public static boolean messageShowing;
    public static String message;
    public static short exitStage;
    public static short exitX;
    public static short exitY;
    public static short exitMusic;
    public static boolean exitAutoUse;
    public static short[][] tableData;
    public static int foundCount;
    public static short[] foundX;
    private static int fadeDirection;
    private static int stepIndex;
    public static int slideOffset;
    private static int messageMode;
    public static int titleItemCount = 5;
    /**
     * These title menu positions are public static but not final. Other classes can reassign them, and any
     * comparison against them uses whatever value they hold at that moment, not a compile-time
     * constant.
     */
    public static int titleStartPos = 0;
    public static int titleLoadPos = 1;
    public static int titleSettingsPos = 2;
    public static int titleHelpPos = 3;
    public static int titleAboutPos = 4;
    public static int titleEndPos = 5;
    public static int titleExtraPos = 6;
    public static int titleSecondExtraPos = 7;
    public static int variant = 0;
    public static boolean hasSaveData = false;
    public static boolean battleLoaded = false;
    public static boolean flagsLoaded = false;
    public static boolean debugOn = false;
    public static boolean autoSave = false;
    public static boolean dirty = false;
    public static boolean paused = false;
    public static boolean gameOver = false;
    public static boolean loading = false;
    public static String urlPrimary = "";
    public static String promptText = "";
    public static int logoCount = 1;
    public static int logoIndex = 0;
    /**
     * Both arrays have exactly five entries, indices 0 to 4. logoIndex and any index derived
     * from logoCount must stay below 5, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static byte[] logoSeconds = new byte[5];
    public static int[] logoColors = new int[5];
    /**
     * Starts true, so the loop can run as soon as the thread starts. Another thread must clear it
     * to stop the loop.
     */
    private static boolean running = true;
    private static boolean canvasHidden = false;
    private static long tickCounter = 0L;
    public static boolean inBattle = false;
    public static boolean menuOpen = false;
    /**
     * Two entries, indices 0 and 1.
     */
    public static int[] lastSelection = new int[2];
    public static int currentState = 0;
    /**
     * Starts at -1 while currentState starts at 0, so the two never begin equal.
     */
    public static int previousState = -1;
    /**
     * The initial value 18 matches no case in drawCommandBar, so no command icons appear until it
     * changes.
     */
    public static int currentScreen = 18;
    public static int shakeTicks = 0;
    public static int shakeMax = 0;
    public static int fadeStep = 4;
    public static int fadeFrames = 4;
    /**
     * These static finals have no initializer. Java requires each to be assigned exactly once in a
     * static initializer, and the class fails to compile if any is left unassigned or assigned
     * twice.
     */
    public static final GameFont font;
    public static final int fontHeight;
    public static final int glyphWidth;
    private static final String[] MENU_ITEMS;
    public static final String[] helpLabels;
    public static String currentTip;
    public static int slotOption;
    private static int slotIndex;
    public static int activeCell;
    public static boolean dialogOpen;
    public static Unit[] movingUnits;
    public static int movingCount;
    public static boolean buyConfirm;
    public static boolean pendingExit;
    public static boolean pendingRedraw;
    public static int returnState;
    private static long[] lastPressTick;
    private static long[] pressInterval;
    private static int keysDown;
    private static int keysBefore;
    private static int keysPressed;
    public static byte musicVolume;
    public static boolean musicEnabled;
    public static int musicTrack;
    public static String[] cityNames;
    public static int[][] cityEntryPoints;
    public static int[] cityMapSizes;
    public static int[] cityOrigins;
    public static final String[][] stageTable;
    public static byte mode;
    public static int cityIndex;
    public static int sceneIndex;
    public static int targetCameraX;
    public static int actionCode;
    public static boolean sceneRequested;
    public static boolean charging;
    public static int chargePower;
    public static int cameraSpeed;
    private static Random random;
    public static boolean lootOpen;
    public static boolean systemMenuOpen;
    public static boolean fieldMenuShown;
    public static boolean firstFieldOnly;
    public static boolean enhanceConfirm;
    public static boolean generalPanelOpen;
    public static boolean bagVisible;
    public static boolean inDialog;
    public static boolean busy;
    public static boolean returnToStart;
    public static boolean inputLocked;
    public static boolean aboutOpen;
    public static boolean helpVisible;
    public static int[] treasureIds;
    public static boolean[] treasureTaken;
    public static boolean bypassItemLimit;
    public static final int[] defaultKeyBindings;
    public static int[] keyBindings;
    public static final int[] DEFAULT_KEY_MASKS;
    /** CRC 計算表を作成済みなら 1 */
    private static int crcReady;
    public static int focusIndex;
    public static boolean sceneOverride;
    public static boolean closeRequested;
    public static short[] actorUnitIds;
    public static int actorUnitCapacity;
    public static short[] dropList;
    public static int dropCount;
    public static boolean savedDisabled;
    public static boolean autoSave2;
    private static boolean actionLocked;
    public static boolean dashInProgress;
    public static boolean exitRequested;
    public static boolean flagEx;
    public static final byte[][] charMap;
    public static int dashReach;
    /**
     * Free distance in pixels ahead of the player's leading edge, set by updateScene. dashReach is
     * the farthest it looks.
     */
    public static int dashDistance;
    public static boolean forceEnd;
    public static int shakeTarget;
    public static int lastScriptArg;
    public static int hoverIndex;
    public static int levelMultiplier;
    public static int frameNo;
    public static int pauseTicks;
    public static int savedFlagB;
    public static int[] hpValues;
    public static int itemCount;
    public static int[] slotLevels;
    private static final byte[] fadeStepCounts;
    private static boolean randomFadeMode;
    private static int fadeMode;
    private static int fadeSteps;
    private static int fadeStepSize;
    private static int fadeFillColor;
    public static boolean fading;
    public static int idleTicks;
    public static boolean loadingVisible;
    private static int messageOpenFrames;
    private static int messagePanelWidth;
    public static boolean messagePanelOpen;
    public static boolean inMenuFlag;
    public static boolean battleLocked;
    public static boolean payFailed;
    public static boolean dialogWaiting;
    public static int choiceIndex;
    public static int screenEffect;
    public static boolean effectPending;
    public static boolean screenLocked;
    /**
     * Vector makes each single call synchronized. A check-then-act sequence such as testing size()
     * and then removing an element can still interleave with another thread unless the caller
     * locks the Vector around it.
     */
    public static Vector messageQueue;
    private static int messageWidth;
    private static int messageLayout;
    private static int messageColor;
    private static boolean messageHeld;
    public static boolean cacheValid;
    private static int[] itemCounts;
    private static int[] cursorSlots;
    public static int fadeStep2;
    public static int titleCursor;
    public static int animOffset2;
    public static int animPos;
    public static DataInputStream inputStream;
    /** PNG シグネチャ前半 */
    private static int headerA;
    /** PNG シグネチャ後半 */
    private static int headerB;
    /** IHDR チャンク種別 */
    private static int headerC;
    /**
     * These six arrays are shared scratch buffers. Every collision helper overwrites them, so a
     * result has to be used before the next helper call. The order inside each is [x, y].
     */
    public static short[] boxA;
    public static short[] boxB;
    public static short[] boxC;
    public static short[] rectAMin;
    public static short[] rectAMax;
    public static short[] rectBMin;
    public static short[] rectBMax;
    public static short[] attackBoxMin;
    public static short[] attackBoxMax;
    public static short[] gateType;
    public static short[] gateState;
    public static int gridCount;
    private static Bitmap backgroundImage;
    private static final int[] TOUCH_KEY_MASKS;
    private static final byte TOUCH_KEY_COUNT;
    private static final byte TOUCH_KEY_WIDTH;
    private static int pointerX;
    private static int pointerY;
    private static int backColor;
    private static int touchKeys;
    public static int titleLogoY;
    public Bitmap[] logoImages;
    public byte[] activeCells;
    public int letterboxHeight;
    public byte activeCount;
    public int activeIndex;
    private int viewOffsetX;
    private int frameCounter2;
    public Bitmap statusIcon;
    public Bitmap bannerImage;
    public Bitmap[] bgFrames;
    public Bitmap borderImage;
    public Bitmap treasureImage;
    public Bitmap lockedImage;
    public String tipText;
    public boolean tipShowing;
    public long tipTime;
    public int tipEndX;
    private Combatant activeParty;
    public Bitmap leftHero;
    public Bitmap titleLogo;
    private int playerKind;
    private boolean drawPending;
    private boolean confirmDelete;
    public int sourceCenterX;
    public int sourceCenterY;
    public int targetCenterX;
    public int targetCenterY;
    public int centerDistX;
    public int centerDistY;
    public int halfSumX;
    public int halfSumY;
    public PayCanvas payCanvas;
    public int pendingIndex;
    public int cursor;
    public int direction;
    public int sourceHalfWidth;
    public int sourceHalfHeight;
    public int targetHalfWidth;
    public int targetHalfHeight;
    /**
     * Null until assigned, so code reading it before then must handle null.
     */
    public PromoDialog dialogSource = null;
    public Bitmap introImage = null;
    public int animOffset = 0;
    private boolean needInit = false;
    /**
     * The concatenated pieces are all string literals. The compiler folds them into one constant,
     * so building this text costs nothing at run time. "\n" breaks lines and "\t" indents.
     */
    public String helpText = "`sH<\u6e38\u620f\u63cf\u8ff0>`d\n\t\u5343\u4e07\u73a9\u5bb6\u7fd8\u9996\u671f\u76fc\u7684\u5927\u578b\u53f2\u8bd7\u52a8\u753b\u300a\u4e09\u56fd\u6f14\u4e49\u300b\u540c\u540d\u7248\u6743\u6e38\u620f\u9686\u91cd\u767b\u573a\u3002\u5218\u5907\u4ece\u4e00\u4ecb\u8349\u6c11\uff0c\u7ecf\u5386\u5e73\u9ec4\u5dfe\u3001\u6218\u864e\u7262\u3001\u6551\u5f90\u5dde\u3001\u95ef\u6cb3\u5317\u3001\u5954\u65b0\u91ce\u3001\u70e7\u8d64\u58c1\u3001\u636e\u8346\u8944\u3001\u5b9a\u897f\u8700\u8fd9\u4e00\u6ce2\u6f9c\u58ee\u9614\u7684\u521b\u4e1a\u4e4b\u8def\uff0c\u6700\u7ec8\u6210\u957f\u4e3a\u4e00\u4ee3\u67ad\u96c4\u3002\u5144\u5f1f\u7684\u805a\u6563\u3001\u4e3b\u4ec6\u7684\u79bb\u5408\u3001\u541b\u81e3\u7684\u751f\u6b7b\u4e3a\u4f60\u6f14\u7ece\u4e09\u56fd\u65f6\u4ee3\u90a3\u4e9b\u611f\u4eba\u7684\u6545\u4e8b\u3002\n\u5168\u65b0\u7684\u5f15\u64ce\u5e26\u6765\u72ec\u7279\u7684\u526f\u5c06\u7cfb\u7edf\uff0c\u5b9d\u7269\u7684\u6536\u96c6\u66f4\u662f\u4e50\u8da3\u4e0d\u65ad\u3002\n\n" + "`sH<\u8fc7\u5173\u653b\u7565>`d\n" + "`sH\u5e8f  \u7ae0 \u4e00\u4e2aBOSS`d\n" + "\u63a8\u8350\u6b66\u5668\uff1a\u53cc\u80a1\u5251\n" + "`sH\u7b2c\u4e00\u7ae0 \u4e00\u4e2aBOSS`d\n" + "\u63a8\u8350\u6b66\u5668\uff1a\u96cc\u96c4\u53cc\u80a1\u5251\n" + "`sH\u7b2c\u4e8c\u7ae0 \u4e09\u4e2aBOSS`d\n" + "\u63a8\u8350\u6b66\u5668\uff1a\u9634\u9633\u53cc\u80a1\u5251\n" + "`sH\u7b2c\u4e09\u7ae0 \u4e00\u4e2aBOSS`d\n" + "`sH\u7b2c\u56db\u7ae0 \u4e24\u4e2aBOSS`d\n" + "\u63a8\u8350\u6b66\u5668\uff1a\u4e7e\u5764\u53cc\u80a1\u5251\n" + "`sH\u7b2c\u4e94\u7ae0 \u4e09\u4e2aBOSS`d\n" + "\u63a8\u8350\u6b66\u5668\uff1a\u5929\u5730\u53cc\u80a1\u5251\n" + "`sH\u7b2c\u516d\u7ae0 \u4e00\u4e2aBOSS`d\n" + "`sH\u6700\u7ec8\u7ae0 \u4e03\u4e2aBOSS`d\n" + "\u63a8\u8350\u6b66\u5668\uff1a\u7ec8\u6781\u53cc\u80a1\u5251\n\n" + "`sH<\u7279\u6b8a\u529f\u80fd\u4ecb\u7ecd>`d\n" + "\u81ea\u52a8\u4f7f\u7528\u836f\u54c1\uff1a\u5f53\u4e3b\u89d2\u751f\u547d\u503c\u4e0d\u8db3\u65f6\uff0c\u7cfb\u7edf\u4f1a\u81ea\u52a8\u4f7f\u7528\u80cc\u5305\u5185\u7684\u836f\u54c1\u4e3a\u4e3b\u89d2\u6062\u590d\u751f\u547d\u3002\n" + "\u9576\u5d4c\uff1a\u73a9\u5bb6\u53ef\u4ee5\u4e3a\u88c5\u5907\u9576\u5d4c\u4e0a\u5408\u9002\u7684\u9576\u5d4c\u77f3\uff0c\u6bcf\u4e2a\u9576\u5d4c\u77f3\u90fd\u4f1a\u5bf9\u6b66\u5668\u4ea7\u751f\u9644\u52a0\u6548\u679c\uff0c\u6bcf\u4ef6\u88c5\u5907\u53ea\u80fd\u9576\u5d4c\u4e00\u4e2a\u9576\u5d4c\u77f3\u3002\n" + "\u5f3a\u5316\uff1a\u901a\u8fc7\u5f3a\u5316\u77f3\u53ef\u5bf9\u6b66\u5668\u7684\u5a01\u529b\u8fdb\u884c\u5f3a\u5316\uff0c\u4ece\u800c\u4f7f\u6b66\u5668\u5a01\u529b\u7ffb\u500d\u3002\u4f46\u662f\u5f3a\u5316\u662f\u4f1a\u6709\u4e00\u5b9a\u6982\u7387\u5931\u8d25\u7684\uff0c\u4e00\u65e6\u5f3a\u5316\u5931\u8d25\uff0c\u6b66\u5668\u7b49\u7ea7\u5c06\u4f1a\u4e0b\u964d\u4e00\u7ea7\u3002\n\n" + "`sH<\u6e38\u620f\u64cd\u4f5c>`d\n" + "\u5de6\u8f6f\u952e\uff1a\u7cfb\u7edf\u83dc\u5355\uff0c\u786e\u5b9a\n" + "\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\n" + "\u884c\u8d70\uff1a\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2468\n" + "\u653b\u51fb\uff1a\u786e\u8ba4\u952e\u62165\u952e\n" + "\u89e6\u53d1\u5bf9\u8bdd\uff1a\u786e\u8ba4\u952e\u62165\u952e\n" + "\u5f00\u542f\u5c0f\u5730\u56fe\uff1a0\u952e\n" + "\u6280\u80fd\u5feb\u6377\u952e\uff1a\u6570\u5b57\u952e1379\n";
    public String aboutText = "<\u6e38\u620f\u540d\u79f0>\n\u4e09\u56fd\u6f14\u4e49\n<\u7248\u672c>1.0.0\n\n<\u5ba2\u670d\u7535\u8bdd>\n010-00000000-000\n\n<\u5ba2\u670d\u90ae\u7bb1>\nsupport@mail.example\n\n<\u5f00\u53d1\u5546>\n\u6837\u4f8b\u8f6f\u4ef6\u5de5\u4f5c\u5ba4\n\u6837\u4f8b\u5f71\u4e1a\u6388\u6743\u5236\u4f5c";
    private boolean dialogPending = false;
    public int letterboxMax = 20;
    public boolean wasHidden = false;
    /**
     * Each Bitmap array starts with every slot null. A slot stays null until something stores an
     * image there, so drawing code must load a slot first or skip a null one.
     */
    public Bitmap[] hudSprites = new Bitmap[6];
    public Bitmap[] marginSprites = new Bitmap[3];
    public Bitmap[] backgroundSprites = new Bitmap[10];
    public Bitmap[] digitImages = new Bitmap[5];
    public Bitmap[] buttonImages = new Bitmap[2];
    /**
     * CRC-32 の計算表
     *
     * Holds 256 entries, one per possible byte value 0 to 255. Every long starts at 0, so the
     * table means nothing until it is filled.
     */
    private long[] crcTable = new long[256];
    public Bitmap[] effectSlots = new Bitmap[2];
    /**
     * Four bytes, all 0 at construction.
     */
    private byte[] chargeOffset = new byte[4];
    public Vector entries = new Vector();
    private boolean canInteract = true;
    private int tipX = 0;
    public boolean initialized = false;
    /**
     * Instance field initializers run in declaration order before the constructor body. panelX and
     * panelY must stay declared above panelWidth and panelHeight. If they were moved below, those
     * two would be computed while panelX and panelY were still 0.
     */
    private int panelX = 23;
    private int panelY = 35;
    /**
     * A margin of panelX on both sides. With panelX = 23 the width is 240 - 46 = 194. It is
     * computed once, so a later change to panelX does not change it.
     */
    private int panelWidth = 240 - this.panelX * 2;
    /**
     * A margin of panelY at top and bottom plus 2 more. With panelY = 35 the height is 300 - 70 -
     * 2 = 228. Like panelWidth, it is fixed at construction.
     */
    private int panelHeight = 300 - this.panelY * 2 - 2;
    /**
     * Cross-axis overlap in pixels below which a blocked unit is steered around the other unit
     * instead of stopped.
     */
    public int minGap = 10;
    public int[] bodyBounds;
    public int[] bodyCells;
    public int[] cellOffsets;
    public int[] centerCell;
    public boolean[] blocked;
    /**
     * Not initialized here, so it is null until assigned.
     */
    public MainScreen activeScene;

    static {
        // GameFont.init must come before any getFont call. font must exist before fontHeight and
        // glyphWidth are measured from it.
        GameFont.init();
        font = GameFont.getFont(0, 0, 8);
        GameFont.getFont(0, 0, 0);
        GameFont.getFont(0, 0, 16);
        fontHeight = font.getHeight();
        // Measured once, from a single fixed character, and kept as a constant.
        glyphWidth = font.charWidth('\u6211');
        MENU_ITEMS = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u9009\u62e9\u5b58\u6863", "\u6e38\u620f\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u66f4\u591a\u7cbe\u5f69",
                "\u9000\u51fa\u6e38\u620f"};
        helpLabels = new String[]{"\u63d0\u793a\uff1a\u6ca1\u6709\u8db3\u591f\u7684|\u5ba0\u7269\u5c4b",
                "\u63d0\u793a\uff1a\u7b49\u7ea7\u4e0d\u591f",
                "\u63d0\u793a\uff1a\u9009\u62e9\u5ba0\u7269\u86cb|\u624d\u53ef\u4ee5\u5b75\u5316",
                "\u786e\u5b9a\u8981\u4e22\u5f03\uff1f", "\u662f", "\u5426", "\u5f00\u542f\u97f3\u4e50\uff1f",
                "\u8d2d\u4e70\u7269\u54c1", "\u51fa\u552e\u7269\u54c1", "\u786e\u5b9a\u8981\u5356\uff1f",
                "\u786e\u5b9a\u8981\u4e70\u5165?", "\u63d0\u793a\uff1a\u80cc\u5305\u5df2\u6ee1",
                "\u63d0\u793a\uff1a\u91d1\u94b1\u4e0d\u591f", "\u8fd8\u6709\u5269\u4f59\u7684\u70b9\u6570",
                "\u662f\u5426\u4f7f\u7528\uff1f", "\u51c6\u5907\u51fa\u53d1\uff1f", "\u4fdd\u5b58\u6210\u529f",
                "\u786e\u8ba4\u9000\u51fa\u6e38\u620f?", "\u8bbe\u7f6e\u5feb\u6377\u952e",
                "\u5c5e\u6027\u70b9\u5206\u914d\u5b8c\u6bd5\uff1f", "\u786e\u5b9a\u8981\u5206\u89e3\uff1f",
                "\u5408\u6210", "\u53d6\u6d88", "\u786e\u5b9a", "\u5f00\u542f", "\u5173\u95ed",
                "\u63d0\u793a\uff1a\u8fd9\u4ef6\u7269\u54c1|\u4e0d\u80fd\u5f3a\u5316",
                "\u63d0\u793a\uff1a\u8bf7\u9009\u62e9\u5f3a\u5316\u77f3",
                "\u786e\u5b9a\u5f3a\u5316\u8fd9\u4ef6\u88c5\u5907\uff1f", "\u662f\u5426\u8981\u5f3a\u5316\uff1f",
                "\u8bf7\u9009\u62e9\u60f3\u8981\u5f3a\u5316\u7684\u88c5\u5907",
                "\u8bf7\u9009\u62e9\u60f3\u8981\u4f7f\u7528\u7684\u5f3a\u5316\u77f3",
                "\u8bf7\u9009\u62e9\u6709\u51f9\u69fd\u7684|\u88c5\u5907\u8fdb\u884c\u9576\u5d4c",
                "\u786e\u5b9a\u8981\u9576\u5d4c\uff1f",
                "\u66ff\u6362\u539f\u5148\u795e\u77f3\uff0c\u662f\u5426\u7ee7\u7eed\uff1f",
                "\u786e\u5b9a\u8981\u5220\u9664\u5b58\u6863\uff1f", "\u662f\u5426\u5b58\u6863\uff1f",
                "\u526f\u5c06\u5347\u7ea7\uff1f", "Q\u5e01\u652f\u4ed8", "\u76f4\u63a5\u652f\u4ed8",
                "\u590d\u6d3b\u526f\u5c06"};
        currentTip = null;
        slotOption = 0;
        // -1 means "none" here and in activeCell, returnState, musicTrack, focusIndex,
        // itemCount, slotLevels, fadeStep2, pointerX, pointerY and
        // shakeTarget, so code must check for it before using any of them as an index.
        slotIndex = -1;
        activeCell = -1;
        dialogOpen = false;
        movingUnits = new Unit[3];
        movingCount = 0;
        buyConfirm = false;
        pendingExit = false;
        pendingRedraw = false;
        returnState = -1;
        // lastPressTick and pressInterval are parallel arrays indexed by the same timer number, 0
        // to 18.
        lastPressTick = new long[19];
        pressInterval = new long[19];
        keysDown = 0;
        keysBefore = 0;
        keysPressed = 0;
        musicVolume = 0;
        musicEnabled = true;
        musicTrack = -1;
        cityNames = new String[]{"\u864e\u7262", "\u535a\u671b", "\u6c5f\u9675", "\u957f\u5742", "\u534e\u5bb9",
                "\u5b9a\u519b", "\u5357\u86ee", "\u5317\u4f10"};
        // cityNames, cityEntryPoints, cityMapSizes and cityOrigins each have eight entries and
        // are read by the same stage index. Each cityEntryPoints row has five values.
        cityEntryPoints = new int[][]{{0, 145, 90, 1, 3}, {5, 305, 90, 1, 2}, {11, 400, 80, 1, 3}, {17, 395, 390, 0, 2},
                {23, 260, 400, 0, 3}, {29, 180, 90, 1, 2}, {35, 150, 90, 1, 2}, {41, 225, 415, 0, 3}};
        cityMapSizes = new int[]{604, 804, 806, 706, 706, 807, 806, 505};
        String[] passMarks = {"pass", "pass", "no", "no"};
        cityOrigins = new int[]{0, 10, 11, 0, 0, 1, 10, 0};
        // Every row has seven string columns, so any numeric field has to be parsed where it is
        // read. The third column only runs from 0 to 7, the same range as the eight stage arrays
        // above. Codes like "001" keep their leading zeros because they are strings, and "-1"
        // appears in the fourth and sixth columns.
        stageTable = new String[][]{{"\u697c\u6851", "1", "0", "401", "n", "-1", "0111"},
                {"\u57ce\u5916", "1", "0", "501", "b", "-1", "0100"},
                {"\u6843\u56ed", "1", "0", "-1", "w", "-1", "0000"},
                {"\u6218\u573a", "1", "0", "301", "w", "-1", "0101"},
                {"\u6218\u573a", "2", "0", "201", "w", "-1", "0101"},
                {"\u6218\u573a", "2", "0", "101", "w", "-1", "0101"},
                {"\u6218\u573a", "3", "0", "001", "w", "-1", "1001"},
                {"\u5de8\u9e7f", "3", "0", "000", "b", "-1", "0010"},
                {"\u6218\u573a", "5", "0", "402", "w", "2", "1010"},
                {"\u6218\u573a", "5", "1", "600", "w", "0", "1010"},
                {"\u5e73\u539f", "1", "1", "601", "n", "-1", "1110"},
                {"\u6218\u573a", "6", "1", "501", "w", "-1", "0101"},
                {"\u6218\u573a", "7", "1", "401", "w", "-1", "0101"},
                {"\u6218\u573a", "8", "1", "301", "w", "-1", "0101"},
                {"\u6218\u573a", "9", "1", "201", "w", "-1", "1101"},
                {"\u8425\u5730", "1", "1", "200", "n", "-1", "0010"},
                {"\u6c5c\u6c34", "10", "1", "101", "w", "-1", "0101"},
                {"\u864e\u7262", "10", "1", "001", "b", "-1", "0001"},
                {"\u6c5c\u6c34", "1", "1", "-1", "n", "-1", "0101"},
                {"\u5bab\u6bbf", "1", "1", "-1", "n", "-1", "0101"},
                {"\u6218\u573a", "11", "1", "602", "w", "3", "1001"},
                {"\u6218\u573a", "11", "2", "001", "w", "1", "0101"},
                {"\u6218\u573a", "12", "2", "101", "w", "-1", "0101"},
                {"\u6218\u573a", "13", "2", "201", "w", "-1", "0101"},
                {"\u9635\u5730", "13", "2", "301", "b", "-1", "0101"},
                {"\u5c0f\u6c9b", "1", "2", "401", "n", "-1", "0101"},
                {"\u5f90\u5dde", "1", "2", "501", "n", "-1", "1111"},
                {"\u4e0b\u90b3", "16", "2", "601", "b", "-1", "0100"},
                {"\u6218\u573a", "14", "2", "502", "w", "-1", "1010"},
                {"\u6218\u573a", "14", "2", "503", "w", "-1", "1010"},
                {"\u5bff\u6625", "15", "2", "504", "b", "-1", "1000"},
                {"\u6218\u573a", "16", "2", "500", "w", "0", "1010"},
                {"\u5bab\u5ef7", "1", "2", "-1", "b", "-1", "0010"},
                {"\u6218\u573a", "17", "3", "602", "w", "2", "1010"},
                {"\u6218\u573a", "18", "3", "601", "w", "-1", "0110"},
                {"\u6218\u573a", "19", "3", "501", "w", "-1", "0101"},
                {"\u519b\u8425", "1", "3", "401", "n", "-1", "1011"},
                {"\u5180\u5dde", "1", "3", "400", "n", "-1", "0110"},
                {"\u6218\u573a", "20", "3", "300", "w", "-1", "0101"},
                {"\u6218\u573a", "20", "3", "200", "w", "-1", "0101"},
                {"\u6218\u573a", "21", "3", "100", "w", "-1", "0101"},
                {"\u6821\u573a", "22", "3", "000", "b", "-1", "0001"},
                {"\u6218\u573a", "23", "3", "402", "w", "-1", "1010"},
                {"\u6218\u573a", "24", "3", "403", "w", "-1", "1010"},
                {"\u6218\u573a", "25", "3", "404", "w", "2", "1010"},
                {"\u6218\u573a", "1", "3", "-1", "n", "-1", "0111"},
                {"\u5173\u9698", "1", "3", "-1", "n", "-1", "0100"},
                {"\u53e4\u57ce", "1", "4", "601", "n", "0", "1100"},
                {"\u6218\u573a", "26", "4", "501", "w", "-1", "0101"},
                {"\u6218\u573a", "27", "4", "401", "w", "-1", "0101"},
                {"\u6218\u573a", "28", "4", "301", "w", "-1", "1011"},
                {"\u6218\u573a", "28", "4", "302", "w", "-1", "1010"},
                {"\u65b0\u91ce", "1", "4", "303", "n", "-1", "1111"},
                {"\u6218\u573a", "29", "4", "403", "w", "-1", "0101"},
                {"\u6218\u573a", "29", "4", "503", "w", "-1", "0101"},
                {"\u519b\u9635", "30", "4", "603", "b", "-1", "0100"},
                {"\u6218\u573a", "31", "4", "203", "w", "-1", "0101"},
                {"\u6218\u573a", "31", "4", "103", "w", "-1", "0101"},
                {"\u9686\u4e2d", "1", "4", "003", "n", "-1", "0001"},
                {"\u535a\u671b", "33", "4", "300", "b", "-1", "0010"},
                {"\u6218\u573a", "33", "4", "304", "w", "-1", "1010"},
                {"\u5f53\u9633", "1", "4", "305", "n", "-1", "1001"},
                {"\u6218\u573a", "34", "4", "405", "w", "-1", "0101"},
                {"\u6218\u573a", "35", "4", "505", "w", "3", "0101"},
                {"\u6c5f\u590f", "1", "5", "300", "n", "1", "0110"},
                {"\u6218\u573a", "36", "5", "301", "w", "-1", "1010"},
                {"\u6218\u573a", "37", "5", "302", "w", "-1", "1010"},
                {"\u6218\u573a", "37", "5", "303", "w", "-1", "1101"},
                {"\u4e4c\u6797", "38", "5", "203", "b", "-1", "0101"},
                {"\u534e\u5bb9", "39", "5", "103", "w", "-1", "0101"},
                {"\u6c5f\u9675", "1", "5", "003", "n", "1", "0111"},
                {"\u96f6\u9675", "39", "5", "004", "w", "-1", "1010"},
                {"\u6b66\u9675", "40", "5", "005", "w", "-1", "1010"},
                {"\u957f\u6c99", "41", "5", "006", "b", "-1", "1000"},
                {"\u6218\u573a", "41", "5", "403", "w", "-1", "0101"},
                {"\u6218\u573a", "42", "5", "503", "w", "-1", "1100"},
                {"\u67f4\u6851", "1", "5", "502", "n", "-1", "1011"},
                {"\u5bab\u6bbf", "1", "5", "501", "n", "-1", "0010"},
                {"\u64c2\u53f0", "43", "5", "602", "b", "-1", "0100"},
                {"\u5ba4\u5185", "1", "5", "-1", "n", "-1", "0100"},
                {"\u534e\u5bb9", "1", "5", "103", "n", "-1", "0101"},
                {"\u6218\u573a", "44", "6", "601", "w", "3", "0101"},
                {"\u6218\u573a", "45", "6", "501", "w", "-1", "0101"},
                {"\u6218\u573a", "46", "6", "401", "n", "-1", "0101"},
                {"\u6218\u573a", "46", "6", "301", "w", "-1", "0101"},
                {"\u6218\u573a", "47", "6", "201", "w", "-1", "0101"},
                {"\u846d\u840c", "1", "6", "101", "n", "-1", "1101"},
                {"\u6218\u573a", "48", "6", "001", "w", "-1", "0011"},
                {"\u6218\u573a", "49", "6", "002", "w", "-1", "1010"},
                {"\u57ce\u4e0b", "50", "6", "003", "b", "-1", "1010"},
                {"\u6210\u90fd", "1", "6", "004", "n", "-1", "1000"},
                {"\u5173\u5916", "51", "6", "100", "b", "0", "1010"},
                {"\u9635\u524d", "20", "7", "003", "n", "2", "1010"},
                {"\u4e00\u9635", "51", "7", "002", "b", "-1", "1010"},
                {"\u4e8c\u9635", "52", "7", "001", "b", "-1", "1010"},
                {"\u4e09\u9635", "53", "7", "000", "b", "-1", "0011"},
                {"\u56db\u9635", "54", "7", "100", "b", "-1", "0101"},
                {"\u4e94\u9635", "55", "7", "200", "b", "-1", "0101"},
                {"\u516d\u9635", "56", "7", "300", "b", "-1", "0101"},
                {"\u4e03\u9635", "60", "7", "400", "b", "-1", "0100"}};
        mode = 0;
        cityIndex = 0;
        sceneIndex = 0;
        targetCameraX = 0;
        actionCode = 0;
        sceneRequested = false;
        cameraSpeed = 4;
        random = new Random();
        lootOpen = false;
        systemMenuOpen = false;
        enhanceConfirm = false;
        bagVisible = false;
        inDialog = false;
        busy = false;
        inputLocked = false;
        aboutOpen = false;
        helpVisible = false;
        // treasureIds and treasureTaken are parallel, with 16 entries each; a treasure's taken flag sits at
        // the same index as its id.
        treasureIds = new int[]{5000, 5001, 5002, 5003, 5005, 5006, 5007, 5008, 5010, 5011, 5012, 5013, 5015, 5016, 5017, 5018};
        treasureTaken = new boolean[16];
        bypassItemLimit = false;
        // defaultKeyBindings and DEFAULT_KEY_MASKS hold the same twelve single-bit values in different
        // orders, so each can be OR-ed into one int without clashing. keyBindings has the same
        // length, twelve.
        defaultKeyBindings = new int[]{4, 256, 16, 64, 32, 2, 8, 128, 512, 2048, 1, 1024};
        keyBindings = new int[12];
        DEFAULT_KEY_MASKS = new int[]{2, 4, 8, 16, 32, 64, 128, 256, 512, 2048, 1, 1024};
        crcReady = 0;
        focusIndex = -1;
        sceneOverride = false;
        closeRequested = true;
        // actorUnitCapacity starts equal to the array length, 5, so every shortcut slot counts as in
        // use from the start.
        actorUnitIds = new short[5];
        actorUnitCapacity = 5;
        dropList = new short[20];
        dropCount = 0;
        autoSave2 = true;
        actionLocked = false;
        dashInProgress = false;
        exitRequested = false;
        flagEx = false;
        // Six pairs, matching the six entries of hpValues. In every pair the second value is the
        // first plus 45, for example {1, 46}.
        charMap = new byte[][]{{1, 46}, {2, 47}, {3, 48}, {4, 49}, {5, 50}, {6, 51}};
        dashReach = 64;
        dashDistance = 64;
        forceEnd = false;
        shakeTarget = -1;
        // The full game is not bought until PromoDialog's unlock sets 0 (saved in SMS_HYTX_SGYY).
        lastScriptArg = -1;
        hoverIndex = 1;
        levelMultiplier = 1;
        frameNo = 1;
        pauseTicks = 0;
        hpValues = new int[6];
        itemCount = -1;
        slotLevels = new int[]{-1, -1};
        // Eight row heights, read by row index.
        fadeStepCounts = new byte[]{8, 10, 10, 16, 16, 8, 8, 8};
        randomFadeMode = true;
        fadeMode = -2;
        fadeSteps = 16;
        fadeStepSize = 1;
        // -16777216 is 0xFF000000: the top byte is all ones and the lower three bytes are zero.
        fadeFillColor = -16777216;
        fading = false;
        idleTicks = 0;
        loadingVisible = true;
        messageOpenFrames = 0;
        messagePanelWidth = 0;
        messagePanelOpen = false;
        inMenuFlag = false;
        battleLocked = false;
        payFailed = false;
        messageQueue = new Vector<>();
        messageWidth = 0;
        messageLayout = 0;
        messageColor = 0;
        messageHeld = false;
        cacheValid = false;
        itemCounts = new int[5];
        cursorSlots = new int[4];
        fadeStep2 = -1;
        titleCursor = 0;
        animOffset2 = 124;
        animPos = 0;
        inputStream = null;
        // PNG file signature (two words) and the IHDR chunk tag
        headerA = -1991225785;
        headerB = 218765834;
        headerC = 1229472850;
        boxA = new short[4];
        boxB = new short[4];
        boxC = new short[4];
        rectAMin = new short[2];
        rectAMax = new short[2];
        rectBMin = new short[2];
        rectBMax = new short[2];
        attackBoxMin = new short[2];
        attackBoxMax = new short[2];
        gateType = new short[2];
        gateState = new short[2];
        gridCount = 0;
        backgroundImage = null;
        TOUCH_KEY_MASKS = new int[]{131072, 2048, 1, 2, 8, 128, 512, 262144};
        TOUCH_KEY_COUNT = (byte) TOUCH_KEY_MASKS.length;
        // 240 / 8 = 30. The width comes from the number of masks, so adding a mask narrows every
        // tab, for example 240 / 9 = 26 with integer division. Each mask is a single bit.
        TOUCH_KEY_WIDTH = (byte) (240 / TOUCH_KEY_COUNT);
        pointerX = -1;
        pointerY = -1;
        backColor = 0;
        touchKeys = 0;
        // Starts below zero.
        titleLogoY = -50;
    }

    /**
     * Construction order matters. The static worldScene, spinEmitter and effectManager are
     * assigned inside the push arguments, and their init calls run only after all six pushes.
     * instance is set only after that, so calls made earlier in this constructor still see the
     * previous value, which is null on the first construction. painter is built after instance is
     * set, and loadMapData runs last on it.
     */
    public GameCanvas() throws IOException {
        new CanvasListener(this);
        bodyBounds = new int[4];
        bodyCells = new int[4];
        cellOffsets = new int[4];
        centerCell = new int[2];
        blocked = new boolean[2];
        dialogSource = new PromoDialog();
        initGame();
        // Set only after initGame has returned, so an exception thrown from initGame leaves it
        // false.
        needInit = true;
        // backgroundImage is static, so every new GameCanvas replaces the image loaded by the one
        // before.
        backgroundImage = loadImage("/cb.png");
        EffectRing.allocate();
        EffectRing.push(worldScene = new WorldScene());
        EffectRing.push(new SpinEmitter());
        EffectRing.push(new SpinEmitter());
        EffectRing.push(new SpinEmitter());
        EffectRing.push(spinEmitter = new SpinEmitter());
        EffectRing.push(effectManager = new Emitter());
        worldScene.reset();
        spinEmitter.reset();
        effectManager.reset();
        instance = this;
        painter = new DialogPanel(this);
        activeScene = new MainScreen();
        painter.loadMapData();
    }

    /**
     * Needs gameState set and actorUnitIndex a valid index into Unit.units. The popup flags are
     * cleared before DialogPanel.reset.
     */
    public static void resetGame() {
        inMenuFlag = false;
        battleLocked = false;
        DialogPanel.reset();
        gameState.facing = 0;
        resetRoundState();
        gameState.resetBattleState();
        gameState.resetInputs();
        gameState.restoreHp();
        // Copies the canvas-wide clock into the player state before the unit is started.
        gameState.time = frameTime;
        byte frame = PlayerState.animFrames[10][0];
        gameState.render(Unit.units[actorUnitIndex], frame, true);
    }

    /**
     * Removes entry index from dropList by moving the later entries down one slot; index must be
     * below dropCount. The hard-coded 19 is dropList.length - 1: index 3 copies the 16 entries
     * at 4..19 into 3..18, and index 19 copies nothing. Slot 19 keeps its old value after the
     * shift, so only the first dropCount entries mean anything.
     */
    private static void removeDrop(int index) {
        // Runs before the shift, while dropList[index] still names the actor being removed; each
        // entry is an index into actors.
        actors[dropList[index]].clearSelection();
        if (index < 19) {
            System.arraycopy(dropList, index + 1, dropList, index, 19 - index);
        }
        dropCount--;
    }


  private static void showDialog(String text) {
    // Ignored while messageMode is 2 or 3.
    if (messageMode != 3 && messageMode != 2) {
      showMessage(text, 1, 0);
      messageColor = 0;
      messageLayout = 3;
    }
  }

  private static void loadSlotLevels(byte[] data) {
    try {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream dataStream = new DataInputStream(byteStream);
      // Needs 4 bytes per entry. Short data ends in a caught EOFException, and the remaining
      // entries keep their old values.
      for (int i = 0; i < slotLevels.length; i++)
        slotLevels[i] = dataStream.readInt(); 
      dataStream.close();
      byteStream.close();
    } catch (IOException err) {
      err.printStackTrace();
    } 
  }

  // Octagonal approximation of the vector length (x, y).
  public static int octagonalDistance(int x, int y) {
    if (x < 0)
      x = -x; 
    if (y < 0)
      y = -y; 
    // Equals max + min - min/2 - min/4 + min/8, about max + 3/8 of min after truncation. For (8,
    // 6) it gives 8 + 6 - 3 - 1 + 0 = 10, the exact length.
    return x + y - ((x > y) ? (y >> 1) : (x >> 1)) - ((x > y) ? (y >> 2) : (x >> 2)) + ((x > y) ? (y >> 3) : (x >> 3));
  }

  public static final InputStream openResource(String name) throws IOException {
    return MIDPHelper.o(name);
  }

  public static void resetTimer(int ticks) {
    shakeTicks = 0;
    // The limit is twice the given count: 5 ticks gives 10.
    shakeMax = ticks << 1;
  }

  private static void loadSettings(byte[] data) {
    try {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream dataStream = new DataInputStream(byteStream);
      // Fields are gated by the stored version, but smsEnabled and the sent counts come last and
      // are read for every version.
      int version = dataStream.readInt();
      if (version > 3) {
        lastScriptArg = dataStream.readInt();
        // This depends on itemCount being set before the settings are loaded.
        if (itemCount > lastScriptArg)
          forceEnd = true; 
        hoverIndex = dataStream.readInt();
        levelMultiplier = dataStream.readInt();
        frameNo = dataStream.readInt();
        bypassItemLimit = dataStream.readBoolean();
      } 
      if (version > 4)
        pauseTicks = dataStream.readInt(); 
      if (version > 5)
        savedFlagB = dataStream.readInt(); 
      PromoDialog.smsEnabled = dataStream.readBoolean();
      // A negative count reads nothing. A count larger than sentCounts throws an index exception,
      // and that is not caught here.
      byte count = dataStream.readByte();
      for (int i = 0; i < count; i++)
        PromoDialog.sentCounts[i] = dataStream.readByte(); 
      dataStream.close();
      byteStream.close();
    } catch (IOException err) {}
  }

  public static int getAngle(int dx, int dy) {
    int dist = approxDistance(dx, dy);
    int quadrant = getQuadrant(dx, dy);
    int angle = ArrayUtil.angleOf(dist, dy);
    // Quadrant 1 and the (0, 0) case use the raw angle.
    switch (quadrant) {
      case 2:
        return 180 - angle;
      case 3:
        return 180 + angle;
      case 4:
        return 360 - angle;
    } 
    return angle;
  }

  public static void setFrameCount(int frames) {
    fadeStep = 0;
    fadeFrames = frames;
  }

  public static void openDataStream(String name) throws IOException {
    inputStream = new DataInputStream(MIDPHelper.o(name));
  }

  /**
   * When |x| equals |y| the vertical code wins. (0, 0) has no direction and returns -1.
   */
  public static int getDirection(int x, int y) {
    if (x == 0 && y == 0)
      return -1; 
    if (Math.abs(x) > Math.abs(y))
      return (x > 0) ? 3 : 2; 
    return (y > 0) ? 1 : 0;
  }

  public static GameCanvas getInstance() {
    return instance;
  }

  // Body of a PNG IHDR chunk: width, height, bit depth 8, indexed colour.
  private static byte[] buildHeader(int first, int second) {
    // 17 bytes hold the 4-byte chunk type and then the 13-byte IHDR data, so every offset here is
    // shifted by 4.
    byte[] header = new byte[17];
    writeIntBigEndian(header, 0, 1229472850);
    writeIntBigEndian(header, 4, first);
    writeIntBigEndian(header, 8, second);
    header[12] = 8;
    writeIntBigEndian(header, 13, 50331648);
    return header;
  }

  /**
   * Off-map cells read as 0. -1 comes back only when the lookup throws, such as before any map is
   * loaded.
   */
  private static int getTileId(int x, int y) {
    byte tileId = -1;
    try {
      tileId = (x >= 0 && x <= mapWidth - 1 && y >= 0 && y <= mapRows - 1) ? cellTypes[y * mapWidth + x] : 0;
    } catch (Exception err) {}
    return tileId;
  }

  private void initGame() throws IOException {
    PromoDialog.loadConfig();
    this.payCanvas = new PayCanvas(Midlet.app, this, "23", PromoDialog.configVersion, "01", "sangfree", 240, 300, false);
    this.logoImages = new Bitmap[logoCount];
    for (int i = 0; i < logoCount; i++)
      this.logoImages[i] = loadImage(logoPaths[i]); 
    // titleItems gets variant + 5 entries per branch, matching titleItemCount. Variant 2 calls
    // nextTitleItem twice to fill two slots.
    titleItemCount = variant + 5;
    if (variant == 1) {
      titleStartPos = 0;
      titleLoadPos = 2;
      titleSettingsPos = 3;
      titleHelpPos = 4;
      titleAboutPos = 5;
      titleEndPos = 6;
      titleExtraPos = 1;
      titleItems = new byte[] { 0, nextTitleItem(), 1, 2, 3, 4 };
    } else if (variant == 2) {
      titleStartPos = 0;
      titleLoadPos = 3;
      titleSettingsPos = 4;
      titleHelpPos = 5;
      titleAboutPos = 6;
      titleEndPos = 7;
      titleExtraPos = 1;
      titleSecondExtraPos = 2;
      titleItems = new byte[] { 0, nextTitleItem(), nextTitleItem(), 1, 2, 3, 4 };
    } else {
      titleStartPos = 0;
      titleLoadPos = 1;
      titleSettingsPos = 2;
      titleHelpPos = 3;
      titleAboutPos = 4;
      titleEndPos = 5;
      titleItems = new byte[] { 0, 1, 2, 3, 4 };
    } 
  }

  public static boolean isFlagSet(int flag) {
    return ((keysDown & flag) != 0);
  }

  /**
   * Each call clears the first flag found, in this priority order, and returns its code, so two
   * calls in a row can give different codes. paused and loading both give 12; 6 means no flag was
   * set.
   */
  private static byte nextTitleItem() {
    int code;
    if (hasSaveData) {
      hasSaveData = false;
      code = 7;
    } else if (battleLoaded) {
      battleLoaded = false;
      code = 8;
    } else if (flagsLoaded) {
      flagsLoaded = false;
      code = 5;
    } else if (debugOn) {
      debugOn = false;
      code = 9;
    } else if (autoSave) {
      autoSave = false;
      code = 10;
    } else if (gameOver) {
      gameOver = false;
      code = 13;
    } else if (dirty) {
      dirty = false;
      code = 11;
    } else if (paused) {
      paused = false;
      code = 12;
    } else if (loading) {
      loading = false;
      code = 12;
    } else {
      code = 6;
    } 
    return (byte)code;
  }

  /**
   * Every nonzero vector lands in exactly one quadrant, with each half-axis assigned to one of
   * them; only (0, 0) returns 0.
   */
  private static int getQuadrant(int x, int y) {
    if (x >= 0 && y < 0)
      return 1; 
    if (x < 0 && y <= 0)
      return 2; 
    if (x <= 0 && y > 0)
      return 3; 
    if (x > 0 && y >= 0)
      return 4; 
    return 0;
  }

  public static boolean consumeKey(int key) {
    boolean consumed = false;
    switch (key) {
      case 512:
      case 1:
      case 2:
      case 8:
      case 128:
      case 1024:
      case 2048:
      case 131072:
      case 262144:
        // Any matching bit clears all of touchKeys and resets the cursor. Keys outside this list
        // only test keysPressed.
        if ((touchKeys & key) != 0) {
          touchKeys = 0;
          pointerX = -1;
          pointerY = -1;
          consumed = true;
        } 
        break;
    } 
    return consumed ? true : ((keysPressed & key) != 0);
  }

  private static void stopRunLoop() {
    running = false;
  }

  public static void setRunning(boolean run) {
    running = run;
  }

  public static boolean isAnyFlagSet(int flag) {
    // Unlike isFlagSet, this also counts the bits in keysPressed.
    return (((keysDown | keysPressed) & flag) != 0);
  }

  private static int mapKeyCode(int keyCode) {
    // Digit, '*' and '#' key codes and both groups of direction codes map to single bit flags.
    // Unknown codes give 0 and set no bit.
    switch (keyCode) {
      case 49:
        return 2;
      case 50:
        return 4;
      case 51:
        return 8;
      case 52:
        return 16;
      case 56:
        return 256;
      case 55:
        return 128;
      case 54:
        return 64;
      case 53:
        return 32;
      case 57:
        return 512;
      case 48:
        return 1;
      case 42:
        return 2048;
      case 35:
        return 1024;
      case -5:
      case 20:
        return 65536;
      case -4:
      case 5:
        return 8192;
      case -3:
      case 2:
        return 4096;
      case -6:
      case 21:
        return 131072;
      case -2:
      case 6:
        return 32768;
      case -1:
      case 1:
        return 16384;
      case -7:
      case 22:
        return 262144;
    } 
    return 0;
  }

  private void refreshHelper() {
    inBattle = true;
    switch (currentScreen) {
      case 4:
        if (activeScene == null)
          activeScene = new MainScreen(); 
        activeScene.attachResources();
        break;
    } 
  }

  public static void playMusic(int track) {
    // Negative track numbers are ignored and musicTrack keeps its value.
    if (track < 0)
      return; 
    musicTrack = track;
    if (musicEnabled) {
      stopMusic();
      if (musicVolume != 0)
        musicStartPending = true; 
    } 
  }

  private static void applyVolume(int level) {
    try {
      if (musicPlayer != null) {
        // Any exception is swallowed. Setting a level also unmutes the player.
        VolumeControl control = (VolumeControl)musicPlayer.getControl("VolumeControl");
        if (control != null) {
          control.setLevel(level);
          control.setMute(false);
        } 
      } 
    } catch (Exception err) {}
  }

  private static void loadMap(int id) {
    try {
      DataInputStream mapStream = new DataInputStream(openResource(new StringBuffer()
            .append("/m/map").append(id).append(".hy").toString()));
      // The header is a count byte and then that many bytes. Only the first two are kept, as sheet
      // indices; the rest are skipped. If count is 0 both indices stay -1.
      byte count = mapStream.readByte();
      mapSheetIndex = -1;
      bgSheetIndex = -1;
      for (int i = 0; i < count; i++) {
        if (i == 0) {
          mapSheetIndex = mapStream.readByte();
        } else if (i == 1) {
          bgSheetIndex = mapStream.readByte();
        } else {
          mapStream.readByte();
        } 
      } 
      int first = mapSheetIndex, second = bgSheetIndex;
      boolean reversed = false;
      int[] indices;
      // loadSprites gets the indices in ascending order, so the results are mapped back to the map
      // and background sheets below.
      if (first > second) {
        indices = new int[] { second, first };
        reversed = true;
      } else if (first == second) {
        indices = new int[] { first };
      } else {
        indices = new int[] { first, second };
      } 
      Bitmap[] sprites = loadSprites("/ti.hy", indices, 18);
      if (indices.length == 1) {
        mapSprite = sprites[0];
        bgSprite = sprites[0];
      } else if (reversed) {
        bgSprite = sprites[0];
        mapSprite = sprites[1];
      } else {
        mapSprite = sprites[0];
        bgSprite = sprites[1];
      } 
      // The reads after the header must keep this order: width, rows, then two bytes per cell of
      // tileData, then one byte per cell of cellTypes.
      mapWidth = mapStream.readShort();
      mapRows = mapStream.readShort();
      tileWidth = 16;
      tileHeight = 16;
      tileShift = log2Floor(tileWidth);
      // With 16-pixel tiles tileShift is 4, so a 256-pixel-wide sheet has 16 columns.
      sheetColumns = (mapSprite.getWidth() >> tileShift);
      bgSheetColumns = (bgSprite.getWidth() >> tileShift);
      tileData = new byte[mapWidth * mapRows * 2];
      cellTypes = new byte[mapWidth * mapRows];
      mapStream.readFully(tileData);
      mapStream.readFully(cellTypes);
      mapStream.close();
    } catch (Exception err) {}
  }

  public static void runPendingScript() {
    if (isScriptLoaded(battleCode)) {
      engine.activate(battleCode);
    }
  }

  private static void enterScene(int scene) {
    // actionCode records the scene only for a requested entry that is not overridden. Both flags
    // end up cleared either way.
    if (sceneRequested && !sceneOverride) {
      sceneRequested = false;
      actionCode = scene;
    }
    sceneRequested = false;
    // Columns 1 and 2 must be decimal integers, or parseInt throws. The byte casts wrap: 200
    // becomes -56.
    mode = (byte)Integer.parseInt(stageTable[scene][1]);
    cityIndex = (byte)Integer.parseInt(stageTable[scene][2]);
    sceneIndex = (byte)scene;
    showDialog(sceneName = stageTable[scene][0]);
    sceneOverride = false;
  }

  public static void setCameraSpeed(int speed) {
    cameraSpeed = speed;
  }

  public static boolean canAct() {
    return !lootOpen && !systemMenuOpen && !pendingRedraw && currentScreen != 7;
  }

  // Integer base-2 logarithm, rounded down.
  private static int log2Floor(int value) {
    // Narrows the range by 16, 8, 4, 2 and then 1 bit. For 16 it returns 4. Zero and negative
    // values return 0.
    int bits, threshold, step2;
    if (value >= 65536) {
      bits = 16;
      threshold = 16777216;
    } else {
      bits = 0;
      threshold = 256;
    } 
    if (value >= threshold) {
      bits += 8;
      step2 = threshold << 4;
    } else {
      step2 = threshold >> 4;
    } 
    int step3;
    if (value >= step2) {
      bits += 4;
      step3 = step2 << 2;
    } else {
      step3 = step2 >> 2;
    } 
    int step4;
    if (value >= step3) {
      bits += 2;
      step4 = step3 << 1;
    } else {
      step4 = step3 >> 1;
    } 
    if (value >= step4)
      bits++; 
    return bits;
  }

  public static boolean isNotPaused() {
    return (currentScreen != 9);
  }

  public static void centerCamera() {
    updateCamera();
    drawMapView(cameraX, cameraY);
    Entity.renderAll(screenBuffer, cameraX, cameraY);
  }

  private static void setEventBit(int bit) {
    // Java masks a long shift count to 6 bits, so bit 64 sets bit 0.
    eventMask |= 1L << bit;
  }

  // Checks every registered unit except the last one.
  public static boolean isUnitPresent(int id) {
    for (int i = 0; i < Unit.all.length - 1; i++) {
      // An empty Unit.all gives a loop bound of -1 and returns false.
      if (((Unit) Unit.all[i]).typeId == SubGeneral.getSubGeneral(id).portraitId)
        return true; 
    } 
    return false;
  }

  private void resetWorld() {
    for (int i = 0; i < this.entries.size(); i++) {
      Combatant combatant = (Combatant)this.entries.elementAt(i);
      for (int j = 0; j < combatant.overlays.size(); j++) {
        Unit unit = (Unit)combatant.overlays.elementAt(j);
        combatant.removeOverlayAt(j--);
        if (unit.equals(gameState.currentSprite)) {
          gameState.removeOverlay(combatant.getAnchor());
        } else if (unit.monsterIndex >= 0 && actors != null && unit.monsterIndex < actors.length) {
          actors[unit.monsterIndex].removeOverlay(combatant.getAnchor());
        } 
      } 
      removeEntry(i--);
    } 
    inMenuFlag = false;
    battleLocked = false;
    DialogPanel.reset();
    gameState.facing = 0;
    resetRoundState();
    pendingExit = false;
    gameState.resetBattleState();
    gameState.resetInputs();
    gameState.restoreHp();
    startTransition(false);
    exitRequested = true;
    // Records the action code and musicTrack as they stand after the reset.
    exitStage = (short)actionCode;
    exitX = -1;
    exitY = -1;
    exitMusic = (short)musicTrack;
    exitAutoUse = false;
    flagEx = false;
  }

  public static void removeDropsOf(int target) {
    for (int i = 0; i < dropCount; i++) {
      if (target == dropList[i])
        removeDrop(i--); 
    } 
  }

  @Override
  public final void hideNotify() {
    // Nothing is released or flagged while PromoDialog.needsRedraw is set.
    if (PromoDialog.needsRedraw)
      return; 
    stopMusic();
    canvasHidden = true;
    this.wasHidden = true;
    closeRequested = true;
  }

  @Override
  public final void showNotify() {
    // Only canvasHidden is cleared here; wasHidden is left as is.
    canvasHidden = false;
  }

  @Override
  public final void onOption(int choice) {
    resetInputFlags();
    if (choice == 1) {
      PromoDialog.applyReward();
    } else {
      PromoDialog.cancel();
    } 
  }


    /**
     * Draws one 14x14 cell of a strip of 16-pixel cells: the clip skips a 1-pixel border and the
     * shift by column * 16 brings the chosen cell under it, so column 2 at x 40 draws the image
     * from x 8.
     */
    public final void drawSlot(Graphics g, int column, int x, int y, int index) {
        g.setClip(x + 1, y + 1, 14, 14);
        g.drawImage(hudSprites[index], x - column * 16, y, 20);
    }

    public final void pushBack(Combatant from, Combatant to) {
        to.setPushStep(8);
        // The move comes from the collision probe run without its slide, from the target's
        // anchor toward the source's current frame.
        int move = planMove(to.getAnchor(), from.getFacing(), to.getAnchor().lives);
        to.restorePace();
        applyMove(to, move);
    }

    @Override
    public final void pointerReleased(int x, int y) {
        // A value of -1 on both axes marks that no pointer position is held.
        pointerX = -1;
        pointerY = -1;
    }

    public final void handleExit() {
        SubGeneral.currentIndex = -1;
        stopMusic();
        exitRequested = false;
        // The four exit values are copied before any teardown runs; the reload below uses these
        // copies.
        short stage = exitStage;
        short posX = exitX;
        short posY = exitY;
        short track = exitMusic;
        resetInputFlags();
        Entity.releaseAll();
        dropCount = 0;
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
        cellTypes = null;
        gameState.resetBattleState();
        effectManager.reset();
        PooledProcessor.pool = null;

        for (int i = 0; i < marginSprites.length; ++i) {
            marginSprites[i] = null;
        }

        Assets.unloadAll();
        // Runs the collector and waits 100 ms after dropping every scene reference, before the
        // next stage's images and tables are loaded; an interrupted sleep is ignored.
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }
        gameState.isMoving = false;
        currentStageId = stage;
        // savedAutoUse keeps the auto-use setting held on entry before exitAutoUse replaces it.
        savedAutoUse = PlayerState.autoUseItems;
        PlayerState.autoUseItems = exitAutoUse;
        // The stage is loaded first because loadMap reads Unit.mapId, and the view bounds are
        // computed only after the buffer exists.
        Unit.loadStage(stage);
        enterScene(stage);
        updateStatusFlags();
        triggerVisibleObjects();
        updateWorldObjects();
        loadMap(Unit.mapId);
        createBuffer();
        computeViewBounds();
        if (heroes == null) {
            heroes = new Combatant[2];
        }

        // Slot 0 is always the player; slot 1 is cleared and only refilled with the ally fighter
        // when auto-use is on and a sub-general is selected.
        heroes[0] = gameState;
        heroes[1] = null;
        actorUnitIndex = 0;
        gameState.attachSprite(Unit.units[PlayerState.selectedSlot]);
        gameState.currentSprite.disabled = savedDisabled;
        // A stored position of -1, -1 means spawn at the selected unit's own coordinates.
        if (posX == -1 && posY == -1) {
            gameState.setPosition(Unit.units[PlayerState.selectedSlot].posX, Unit.units[PlayerState.selectedSlot].posY);
        } else {
            gameState.setPosition(posX, posY);
        }

        gameState.facing = 0;
        focusOn(gameState.currentSprite, false, true);
        prepareStageUnits();
        setIdleFrame();
        resetRoundState();
        spawnUnits(actorUnitCount, actorUnitIds);
        resetActorUnitList();
        startTransition(true);
        resetInputFlags();
        playMusic(track);
        if (PlayerState.autoUseItems) {
            gameState.ensureTempSprite();
            if (SubGeneral.selectedIndex >= 0) {
                if (heroes[1] == null) {
                    heroes[1] = gameState.partner;
                }

                PlayerState.deputyDeployed = true;
                SubGeneral.revivePending = false;
            }

            SubGeneral.currentIndex = (byte)SubGeneral.selectedIndex;
        }

    }

    public final int planMove(Unit unit, int dir, int distance) {
        return prepareCollision(unit, dir, distance, false);
    }

    public final void drawBackground(Graphics g, int index, int x, int y) {
        if (this.backgroundSprites[index] == null) {
            // Backgrounds load on first use and stay cached; index must be below 10.
            this.backgroundSprites[index] = loadImage("/b/b" + index + ".png");
        }

        Assets.clipScreen(g);
        Assets.drawPageAt(g, this.backgroundSprites[index], 0, x, y, 33);
    }

    public final void drawMargin(Graphics g, int index, int x, int y) {
        if (marginSprites[index] == null) {
            // Margin images are cached the same way; index must be below 3.
            marginSprites[index] = loadImage("/mp" + index + ".png");
        }
        Assets.drawPageAt(g, marginSprites[index], 0, x + 3, y, 3);
    }

    public final void drawStatusIcon(Graphics g, int index, int x, int y, int frame) {
        if (statusIcon == null) {
            statusIcon = loadImage("/status_icon.png");
        }

        // Icons sit on a 5-column grid of 9x9 cells, so index 7 reads from x 18, y 9.
        Assets.drawPage(g, statusIcon, index % 5 * 9, index / 5 * 9, 9, 9, frame, x, y);
    }

    public final void openStateScript(int unused) {
        // The argument is not used; the script opened is slot 0 with the current state, and
        // a failure is only printed.
        menuOpen = false;

        try {
            this.openScript(0, currentState);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void keyPressed(int key) {
        int mask = mapKeyCode(key);
        // keysDown holds one bit per held key, and the bit's position picks the timing slot.
        keysDown |= mask;
        int slot = log2Floor(mask);
        // pressInterval stores ticks since the previous press of the same key, and lastPressTick the tick
        // of the last press: presses at ticks 100 and 112 leave 12.
        pressInterval[slot] = tickCounter - lastPressTick[slot];
        lastPressTick[slot] = tickCounter;
    }

    @Override
    public final void keyReleased(int key) {
        // Clears only this key's bit; the timing slots keep their values.
        keysDown = ~mapKeyCode(key) & keysDown;
    }

    @Override
    public final void pointerPressed(int x, int y) {
        GameCanvas.pointerX = x;
        GameCanvas.pointerY = y;
        // The small rectangle is tested first and wins with code 1024; otherwise the first button
        // in the row at y 300, each TOUCH_KEY_WIDTH wide from x 0, sets its code. A miss leaves touchKeys
        // unchanged.
        if (!inRange(GameCanvas.pointerX, GameCanvas.pointerY, 5, 53, 25, 23)) {
            for (int i = 0; i < TOUCH_KEY_COUNT; ++i) {
                if (inRange(GameCanvas.pointerX, GameCanvas.pointerY, TOUCH_KEY_WIDTH * i + 0, 300, TOUCH_KEY_WIDTH, 20)) {
                    touchKeys = TOUCH_KEY_MASKS[i];
                    return;
                }
            }

        } else {
            touchKeys = 1024;
        }
    }

    public final void refreshCanvas() {
        refreshHelper();
        this.activeScene.enterShop();
    }

    /**
     * One frame: the keys pressed since the last frame go into keysPressed for consumeKey, then the
     * screen that currentScreen selects takes its keys, updates and draws; fades, messages and the
     * soft-key bar go on top. A purchase dialog covers the whole frame while it is up.
     */
    @Override
    public final void paint(Graphics g) {
        screenBuffer = g;
        keysPressed = keysDown & ~keysBefore;
        keysBefore = keysDown;
        g.setClip(0, 0, 240, 320);
        if (currentScreen == 18) {
            // Splash: the current logo, centred on its colour.
            g.setColor(logoColors[logoIndex < logoCount ? logoIndex : logoCount - 1]);
            g.fillRect(0, 0, 240, 320);
            if (logoIndex < logoCount && logoImages[logoIndex] != null) {
                g.drawImage(logoImages[logoIndex], 120, 160, 3);
            }
            return;
        }
        if (currentScreen == 23) {
            // Loading after the logos: music blocks, title objects and music (as the return to
            // the title sets them), the key, slot and SMS stores, then the title.
            fillArea(g, 0, 0, 240, 320, 0);
            loadMusicData();
            initSceneObjects();
            playMusic(0);
            loadResource("KeyValue_hytx");
            loadResource("Loader_hytx");
            loadResource("SMS_HYTX_SGYY");
            setScreen(3);
            return;
        }
        Assets.clipScreen(g);
        if (PromoDialog.needsRedraw) {
            PromoDialog.paint(g);
        } else {
            switch (currentScreen) {
                case 3:
                    updateTitle();
                    if (currentScreen == 3) {
                        drawIntroScene(g, 1);
                        Assets.clipScreen(g);
                        ArrayUtil.drawText(g, MENU_ITEMS[titleItems[titleCursor]], 16777215, 0xff000000, 0, 229, 240, 63, 0, 3);
                    }
                    break;
                case 1:
                case 2:
                case 12:
                    // The save slots and their dialogs stand on the title's picture.
                    drawIntroScene(g, 1);
                case 11:
                case 15:
                case 16:
                    updateMenuScreen();
                    drawMenuScreen(g, MENU_ITEMS[currentScreen == 11 ? 2 : currentScreen == 15 ? 3 : 4]);
                    break;
                case 8:
                    // The prologue runs while entering play; the first map load ends it in field
                    // play (drawFade, currentScreen 7). Falls through.
                    setScreen(7);
                case 7:
                    fillArea(g, 0, 0, 240, 300, 0);
                    drawDialogs(g);
                    break;
                case 24:
                    // An equipment change in the bag takes effect: its bonuses and the weapon's
                    // costume.
                    gameState.refreshBonuses();
                    setScreen(4);
                case 4:
                case 9:
                    updateField(g);
                    break;
            }
        }
        drawFade(g);
        if (messagePanelOpen) {
            dismissMessageOnKey();
            drawMessagePanel(g);
        }
        drawCommandBar(g);
        drawBackdrop(g);
    }

    /** Title menu: the items of titleItems, moved with up/down or left/right. */
    private void updateTitle() {
        if (titleCursor < 0 || titleCursor >= titleItemCount) {
            titleCursor = 0;
        }
        if (consumeKey(16388) || consumeKey(4112)) {
            titleCursor = (titleCursor + titleItemCount - 1) % titleItemCount;
        } else if (consumeKey(33024) || consumeKey(8256)) {
            titleCursor = (titleCursor + 1) % titleItemCount;
        } else if (consumeKey(65568) || consumeKey(131072)) {
            switch (titleItems[titleCursor]) {
                case 0:
                case 1:
                    slotIndex = 0;
                    setScreen(12);
                    break;
                case 2:
                    setScreen(11);
                    break;
                case 3:
                case 4:
                    dialogPending = true;
                    setScreen(titleItems[titleCursor] == 3 ? 15 : 16);
                    break;
                case 6:
                    stopRunLoop();
                    break;
            }
        }
    }

    /**
     * Settings (11), help (15), about (16), the save slots (12), a used slot's choice (2) and the
     * delete confirm (1). The right soft key goes back one screen.
     */
    private void updateMenuScreen() {
        boolean back = consumeKey(262144);
        boolean up = consumeKey(16388);
        boolean down = consumeKey(33024);
        boolean ok = consumeKey(65568) || consumeKey(131072);
        switch (currentScreen) {
            case 11:
                // Volume 0 to 8, as the system menu sets it.
                if (consumeKey(4112)) {
                    if (--musicVolume < 0) {
                        musicVolume = 0;
                    }
                    playMusic(musicTrack);
                } else if (consumeKey(8256)) {
                    musicEnabled = true;
                    if (musicVolume < 8) {
                        musicVolume++;
                        playMusic(musicTrack);
                    }
                }
                // falls through to the way back
            case 15:
            case 16:
                if (back) {
                    DialogPanel.reset();
                    setScreen(3);
                }
                break;
            case 12:
                if (up || down) {
                    slotIndex = 1 - slotIndex;
                } else if (back) {
                    setScreen(3);
                } else if (ok) {
                    pendingSaveKey = new StringBuffer().append("SanGuo_").append(slotIndex + 1).append("_hytx").toString();
                    if (slotLevels[slotIndex] < 0) {
                        releaseResources();
                        loadImages();
                        startGame();
                        gameState.loadSkills();
                        gameState.initMapSlots();
                        SubGeneral.loadSlots();
                        gameState.restoreLevel();
                    } else {
                        setScreen(2);
                    }
                }
                break;
            case 2:
                if (up || down) {
                    slotOption = 1 - slotOption;
                } else if (back) {
                    setScreen(12);
                } else if (ok && slotOption == 1) {
                    confirmDelete = false;
                    setScreen(1);
                } else if (ok) {
                    continueGame();
                }
                break;
            case 1:
                if (up || down) {
                    confirmDelete = !confirmDelete;
                } else if (back) {
                    setScreen(2);
                } else if (ok) {
                    if (confirmDelete) {
                        deleteSave(pendingSaveKey);
                    }
                    setScreen(12);
                }
                break;
        }
    }

    /**
     * Continue from the slot in pendingSaveKey: the saved records go into fresh static data, the
     * chapter script is opened, and the fade to the saved stage and position ends in field play.
     */
    private void continueGame() {
        releaseResources();
        loadImages();
        initStaticData();
        loadResource(pendingSaveKey);
        // Record 1 (bagData) holds the bag, five shorts an item.
        restoreBag(bagData);
        gameState.loadSkills();
        gameState.restoreLevel();
        try {
            lastSelection[0] = -1;
            lastSelection[1] = -1;
            openScript(0, currentState);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        setScreen(7);
        startTransition(false);
        exitRequested = true;
        exitStage = (short) currentStageId;
        exitX = (short) savedPosX;
        exitY = (short) savedPosY;
        exitMusic = -1;
        exitAutoUse = savedAutoUse;
        flagEx = false;
    }

    /**
     * Field play (4) and a scripted scene (9): the player's keys and the world's updates, then
     * the map, units, HUD and whatever is open on top.
     */
    private void updateField(Graphics g) {
        if (inBattle) {
            activeScene.updateFrame();
        } else if (currentScreen != 9 && !fading && !lootOpen && DialogPanel.mode == -1 && !(messagePanelOpen && (messageMode == 2 || messageMode == 3))) {
            // Map objects first: a key that starts a talk, a script, a menu or an exit does not
            // also act in the field. A notice that waits for a key (messageMode 2, 3; it may hold
            // the script) takes that key first.
            processObjectEvents();
            if (activeCell != -2 && !fading && !inBattle && !lootOpen && DialogPanel.mode == -1) {
                updateFieldKeys();
            }
        }
        if (!inBattle) {
            // The player's action ends with its animation.
            if (actionLocked && gameState.currentSprite.actionDone) {
                gameState.facing = gameState.getActiveDirection();
                resetRoundState();
                setIdleFrame();
            }
            gameState.tickAnim();
            gameState.updateTimers(frameTime);
            gameState.updateBuffs(frameTime);
            // Items a script handed out (ScriptRunner.grantRewards) go into the bag.
            gameState.flushPendingItems();
            updateUnits();
            moveAllUnits();
            moveUnitsAndRemoveDead();
            resolveTurnQueue();
            pickUpDrop();
            if (gameState.hasLevelUps()) {
                // Levels gained from EXP: their bonus, then the stats, life and EXP range of the
                // new level.
                gameState.applyLevelUpBonus();
                gameState.restoreLevel();
                gameState.clearLevelUps();
            }
            if (pendingRedraw && !PromoDialog.needsRedraw) {
                // The player has fallen (Combatant.takeDamage): revive in place is offered by SMS.
                // Revived, play goes on; declined (pendingExit), the player starts again from the
                // town with full life.
                if (gameState.hp <= 0 && !pendingExit) {
                    PromoDialog.showRevive();
                } else {
                    pendingRedraw = false;
                    if (pendingExit) {
                        resetWorld();
                    }
                }
            }
        }
        if (shakeTicks < shakeMax) {
            shakeTicks++;
        }
        updateCutscene(false);
        drawSceneObjects(g);
        drawUnits();
        drawGreyFade(g);
        drawLetterbox(g, currentScreen == 9);
        if (currentScreen != 9) {
            drawHud(g);
        }
        drawMessage(g);
        if (inBattle) {
            activeScene.paint(g);
        } else {
            drawDialogs(g);
        }
    }

    /** A script or chapter dialog; lootOpen ends with it, so a waiting script goes on. */
    private void drawDialogs(Graphics g) {
        if (DialogPanel.mode != -1) {
            Assets.clipScreen(g);
            painter.frame(g);
        }
        if (lootOpen && DialogPanel.mode == -1) {
            lootOpen = false;
        }
    }

    /**
     * Field keys, through the bindings in keyBindings (up, down, left, right, confirm, the four
     * skill slots, '*', '0', '#') and the arrows and fire: walk, attack, skills or shortcut items,
     * the deputy, the minimap and the menus (left soft key the system menu, right soft key the
     * tabbed menu).
     */
    private void updateFieldKeys() {
        if (consumeKey(131072)) {
            refreshHelper();
            activeScene.topTab = 0;
            systemMenuOpen = true;
            return;
        }
        if (consumeKey(262144)) {
            refreshHelper();
            menuOpen = true;
            return;
        }
        if (consumeKey(keyBindings[10])) {
            closeMenu();
            return;
        }
        // '*' while the deputy is dying opens the generals, where it is revived; '#' (a tap on
        // the HUD portrait) opens the deployed deputy's panel.
        boolean revive = consumeKey(keyBindings[9]) && SubGeneral.revivePending;
        if (revive || consumeKey(keyBindings[11]) && PlayerState.getSelectedGeneral() >= 0 && PlayerState.deputyDeployed) {
            refreshHelper();
            MainScreen.inGeneralPanel = !revive;
            generalPanelOpen = true;
            return;
        }
        if (actionLocked) {
            return;
        }
        if ((consumeKey(keyBindings[4]) || consumeKey(65536)) && gameState.canAct) {
            gameState.startAnim();
            beginRound();
            return;
        }
        for (int slot = 0; slot < 4; slot++) {
            if (consumeKey(keyBindings[5 + slot]) && gameState.canAct) {
                int[] row = PlayerState.slotState[slot];
                if (row[0] == 1 && row[1] >= 0 && gameState.skillList[row[1]].ready && gameState.mp >= gameState.getSkillCost(row[1])) {
                    gameState.mp -= gameState.getSkillCost(row[1]);
                    gameState.skillList[row[1]].ready = false;
                    onAction(row[1]);
                } else if (row[0] == 2) {
                    gameState.useItemSlot(row[1], gameState);
                }
                return;
            }
        }
        int dir = isFlagSet(keyBindings[0] | 16384) ? 0 : isFlagSet(keyBindings[1] | 32768) ? 1 : isFlagSet(keyBindings[2] | 4096) ? 2 : isFlagSet(keyBindings[3] | 8192) ? 3 : -1;
        if (dir >= 0 && gameState.canMove) {
            if (gameState.facing != dir || gameState.currentSprite.actionId != dir * 9) {
                gameState.selectDirection(dir);
            }
            applyMove(gameState, planSlidingMove(gameState.currentSprite, dir, gameState.currentSprite.lives, true));
        } else if (gameState.facing >= 0 && gameState.currentSprite.actionId == gameState.facing * 9) {
            setIdleFrame();
        }
    }

    @Override
    public final void run() {
        System.getProperty("wireless.messaging.sms.smsc");

        while (running) {
            if (canvasHidden) {
                Thread.yield();
            } else {
                // The engine advances only while the script for battleCode is not loaded.
                if (engine != null && !isScriptLoaded(battleCode)) {
                    engine.run(10);
                }

                frameTime = System.currentTimeMillis();
                // Each frame is held to at least 33 ms by yielding until frameEnd.
                long frameEnd = frameTime + 33L;
                repaint();
                serviceRepaints();
                if (musicStartPending) {
                    try {
                        InputStream in = new ByteArrayInputStream(musicData[musicTrack]);
                        musicPlayer = Manager.createPlayer(in, "audio/midi");
                        musicPlayer.bR();
                        // A nonzero musicVolume sets the volume to musicVolume * 12, so 5 gives 60, then
                        // falls through to start; 0 starts at the current volume. The player loops
                        // without end.
                        switch (musicVolume) {
                            default:
                                applyVolume(musicVolume * 12);
                            case 0:
                                musicPlayer.setLoopCount(-1);
                                musicPlayer.start();
                                in.close();
                        }
                    } catch (Exception ignored) {
                    }

                    // The request is cleared even when creating or starting the player fails.
                    musicStartPending = false;
                }

                while (System.currentTimeMillis() < frameEnd) {
                    Thread.yield();
                }

                ++tickCounter;
                ++frameCounter;
                if (PromoDialog.needsRedraw) {
                    dialogSource.update();
                }

                if (currentScreen == 18) {
                    // Each logo waits logoSeconds[logoIndex] seconds, or 2000 ms once
                    // logoCount is reached; after the last logo the currentScreen switches to
                    // 23.
                    long logoEnd = System.currentTimeMillis() + (long)(logoIndex < logoCount ? logoSeconds[logoIndex] * 1000 : 2000);

                    repaint();
                    serviceRepaints();

                    while (System.currentTimeMillis() < logoEnd) {
                        Thread.yield();
                    }

                    ++logoIndex;
                    if (logoIndex >= logoCount) {
                        setScreen(23);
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
            this.activeScene.initMapOffsets();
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
            openStateScript(0);
        }
    }

    public final void resetIdle() {
        closeScript(battleCode);
        letterboxHeight = 0;
    }


    /**
     * Record layout: a quest count, then for each quest the id, type, two UTF strings, goal and
     * repeat flag, a reward count followed by four ints per reward, start and end values, and an
     * event count followed by three ints per event. The field order must match whatever wrote the
     * record.
     */
    private static void loadQuests(byte[] data) {
        try {
            ByteArrayInputStream buf = new ByteArrayInputStream(data);
            DataInputStream reader = new DataInputStream(buf);
            int count = reader.readInt();
            // questCapacity takes the count even when it is zero or negative. In that case
            // questCount and quests keep their previous values.
            gameState.questCapacity = count;
            if (count > 0) {
                gameState.questCount = count;
                gameState.quests = new Quest[count];
                for (int i = 0; i < count; i++) {
                    gameState.quests[i] = new Quest();
                    gameState.quests[i].questId = reader.readInt();
                    gameState.quests[i].progress = reader.readInt();
                    gameState.quests[i].title = reader.readUTF();
                    gameState.quests[i].description = reader.readUTF();
                    gameState.quests[i].stage = reader.readInt();
                    gameState.quests[i].completed = reader.readBoolean();
                    int maxRewards = reader.readInt();
                    gameState.quests[i].count = maxRewards;
                    if (maxRewards > 0) {
                        gameState.quests[i].needIds = new int[maxRewards];
                        gameState.quests[i].needMarks = new int[maxRewards];
                        gameState.quests[i].needMax = new int[maxRewards];
                        gameState.quests[i].haveCount = new int[maxRewards];
                        for (int m = 0; m < maxRewards; m++) {
                            gameState.quests[i].needIds[m] = reader.readInt();
                            gameState.quests[i].needMarks[m] = reader.readInt();
                            gameState.quests[i].needMax[m] = reader.readInt();
                            gameState.quests[i].haveCount[m] = reader.readInt();
                        }
                    }
                    gameState.quests[i].rewardExp = reader.readInt();
                    gameState.quests[i].rewardGold = reader.readInt();
                    int maxEvents = reader.readInt();
                    gameState.quests[i].rewardCount = maxEvents;
                    // With zero events, events is not allocated and the loop below does not run.
                    if (maxEvents > 0) {
                        gameState.quests[i].rewardItems = new int[maxEvents][3];
                    }
                    for (int m = 0; m < maxEvents; m++) {
                        gameState.quests[i].rewardItems[m][0] = reader.readInt();
                        gameState.quests[i].rewardItems[m][1] = reader.readInt();
                        gameState.quests[i].rewardItems[m][2] = reader.readInt();
                    }
                }
            }
            reader.close();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    public static byte readByte(DataInputStream input) throws IOException {
        return input.readByte();
    }

    /**
     * The engine is created on first use. Type 0 swaps the chapter script held in slot 0, type 1
     * loads the common script into slot 1, and any other type only ensures the engine exists.
     */
    private void openScript(int type, int chapter) throws IOException {
        if (engine == null) {
            engine = new ScriptData(this);
            engine.init();
            engine.registerRunners();
        }

        if (type == 0) {
            // A negative slot 0 means no chapter script is held yet, so there is nothing to stop
            // or unload.
            if (lastSelection[0] >= 0) {
                engine.deactivate(lastSelection[0]);
                engine.clearConfig(lastSelection[0]);
            }
            lastSelection[0] = engine.load(
                "/SCRIPT_" + chapter + ".XSE", 0);
            // The script is stopped right after loading, so it does not run until switchScript
            // plays it.
            engine.deactivate(lastSelection[0]);
        }
        else if (type == 1) {
            lastSelection[1] = engine.load(
                "/COMMON.XSE", 0);
            engine.deactivate(lastSelection[1]);
        }

    }

    private void drawSceneObjects(Graphics g) {
        gameState.processEvents();

        for (int i = 0; i < PlayerState.pendingSpriteList().size(); i++) {
            Unit spr = (Unit) PlayerState.pendingSpriteList().elementAt(i);
            if (spr.disabled) {
                PlayerState.pendingSpriteList().removeElementAt(i--);
            } else {
                checkAttack(spr, (Combatant) null);
                if (actors != null && spr != null) {
                    short[] sfBox = boxC;
                    short[] trBox = boxA;
                    boolean isAlly = false;
                    short[] attackMin = attackBoxMin;
                    short[] attackMax = attackBoxMax;
                    short[] targetMin = rectBMin;
                    short[] targetMax = rectBMax;
                    System.arraycopy(spr.actions.getAttackBox(spr.frameId), 0, sfBox, 0, sfBox.length);
                    setPoint(attackMin, spr.posX + sfBox[0], spr.posY + sfBox[1]);
                    setPoint(attackMax, spr.posX + sfBox[2], spr.posY + sfBox[3]);
                    Combatant[] targets = gameState.slotKind == 8 ? heroes : actors;
                    for (int index = 0; index < targets.length; index++) {
                        if (targets[index] != null) {
                            Unit sprite = targets[index].getAnchor();
                            // The test below is x²/70² + y²/32² ≤ 1 multiplied through by 70²·32²:
                            // 1024 is 32², 4900 is 70² and 5017600 is 70²·32². The two Math.abs
                            // checks reject far targets before the products are computed.
                            int xdiff = spr.posX - sprite.posX;
                            int ydiff = spr.posY - sprite.posY;
                            // inside an ellipse of radii 70 x 32 around the target
                            if (Math.abs(xdiff) < 70 && Math.abs(ydiff) < 32 && xdiff * xdiff * 1024 + ydiff * ydiff * 4900 <= 5017600) {
                                if (targets[index] instanceof PlayerState) {
                                    PlayerState player = (PlayerState) targets[index];
                                    if (gameState.hp < gameState.getMaxHp() && gameState.slotKind == 8) {
                                        int heal = gameState.getMaxHp() / randomInt(60, 80);
                                        if (player.hp + heal > gameState.getMaxHp()) {
                                            gameState.restoreHp();
                                        } else {
                                            gameState.playTempAction(0, 12, false);
                                            player.hp += heal;
                                        }
                                    }
                                } else {
                                    BattleUnit act = (BattleUnit) targets[index];
                                    // In scene 8 this branch heals instead of hitting, and the
                                    // continue skips both the hurt-box test and setting isAlly.
                                    // Once spr.hasHit is set, the same sprite takes this branch on
                                    // every later contact in scene 8.
                                    if ((act.side == 0 || spr.hasHit || act.dead || sprite.disabled || !sprite.fixed) && gameState.slotKind == 8) {
                                        int newHp = act.maxHpStat / randomInt(60, 80) + act.hp;
                                        if (newHp > act.maxHpStat) {
                                            newHp = act.maxHpStat;
                                            act.changeHp(act.maxHpStat);
                                        } else {
                                            act.playAnimation(0, 12, false);
                                        }
                                        // newHp is capped at maxHpStat, so hp never ends above
                                        // that value here.
                                        act.hp = newHp;
                                        continue;
                                    }
                                    // The hurt-box overlap is tested only for targets already
                                    // inside the ellipse. The hit box was copied into boxC once
                                    // per sprite, and both boxes are offset by their owner's
                                    // position.
                                    System.arraycopy(sprite.actions.getBodyBox(sprite.frameId), 0, trBox, 0, trBox.length);
                                    setPoint(targetMin, sprite.posX + trBox[0], sprite.posY + trBox[1]);
                                    setPoint(targetMax, sprite.posX + trBox[2], sprite.posY + trBox[3]);
                                    if (!rectsOverlap(attackMin, attackMax, targetMin, targetMax)) {
                                        continue;
                                    }
                                    // Four frames is the timer used when no attack animation is
                                    // started. Otherwise the timer follows the frame count of the
                                    // chosen action.
                                    int frames = 4;
                                    if (act.tier != 4 && act.tier != 9 && act.canAttackNow() && act.side == 1) {
                                        int action = act.getMaxFrame();
                                        sprite.setAction(action, true);
                                        frames = sprite.actions.getTotalDuration(action);
                                    }
                                    act.setTimer(frames);
                                    BattleUnit.acquireSlot();
                                    act.engaged = true;
                                    if (act.side == 1) {
                                        act.playAnimation(1, BattleUnit.defaultAnimationId(), true);
                                    }
                                    int lastAction = gameState.lastActionType;
                                    // Kinds 10 and 13 use fixed effect ids with damage from
                                    // getSkillLevel. Any other non-negative kind indexes
                                    // skillCooldown, and a negative kind applies no skill.
                                    if (playerKind == 10) {
                                        act.applySkill(this, gameState, 114, 0, gameState.getSkillLevel(9));
                                    }
                                    else if (playerKind == 13) {
                                        act.applySkill(this, gameState, 102, 0, gameState.getSkillLevel(12));
                                    }
                                    else if (playerKind >= 0) {
                                        act.applySkill(this, gameState, Combatant.effectIdFor(playerKind), 0, gameState.skillCooldown[playerKind]);
                                    }
                                }
                                isAlly = true;
                            }
                        }
                    }
                    // The flag is set if any target came within the ellipse this frame, whether it
                    // was hit, healed or missed the hurt box.
                    if (isAlly) {
                        spr.hasHit = true;
                    }
                }
                // Screen position is world position minus the camera. The marker is a red
                // (0xFF0000) 120×60 ellipse centred on the sprite, with a 30° white arc whose
                // start angle follows animOffset.
                int ellipseX = spr.posX - cameraX;
                int ellipseY = spr.posY - cameraY;
                Assets.clipScreen(g);
                g.setColor(16711680);
                g.fillArc(ellipseX - 60, ellipseY - 30, 120, 60, 0, 360);
                int arcX = spr.posX - cameraX;
                int arcY = spr.posY - cameraY;
                int arcStart = animOffset + 0;
                Assets.clipScreen(g);
                g.setColor(0xffffff);
                g.drawArc(arcX - 60, arcY - 30, 120, 60, arcStart, 30);
            }
        }
        checkAttack(gameState.currentSprite, gameState);
        if (gameState.partner != null) {
            checkAttack(gameState.partner.getSprite(), gameState.partner);
        }
        if (worldScene != null && worldScene.current != null && worldScene.current.getLife() < worldScene.current.getMaxLife()) {
            checkProjectileHit(worldScene.current, gameState, 0);
        }
        if (spinEmitter != null && spinEmitter.current != null && frameCounter % 1 == 0) {
            checkProjectileHit(spinEmitter.current, gameState, 0);
        }
        if (effectManager != null) {
            for (int i = 0; i < effectManager.children.size(); i++) {
                Actor fx = (Actor) effectManager.children.elementAt(i);
                if (checkEffectHit(fx.shooter, fx)) {
                    effectManager.children.removeElementAt(i--);
                }
            }
        }
    }

    /**
     * Fields are read strictly in write order (encodePlayerRecord), and the lengths of savedValues
     * and treasureTaken fix how many values the record holds.
     */
    private static void loadPlayerRecord(byte[] data) {
        try {
            ByteArrayInputStream buf = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(buf);
            currentStageId = input.readInt();
            savedPosX = input.readInt();
            savedPosY = input.readInt();
            savedAutoUse = input.readBoolean();
            // The max life written here is recomputed from the level (restoreLevel) on continue.
            input.readInt();
            gameState.mp = input.readInt();
            gameState.luck = input.readInt();
            gameState.vitality = input.readInt();
            gameState.agility = input.readInt();
            gameState.strength = input.readInt();
            gameState.attackBonus = input.readInt();
            gameState.defenseBonus = input.readInt();
            gameState.expPoints = input.readInt();
            currentState = input.readInt();
            cityIndex = input.readInt();
            actionCode = input.readInt();
            gameState.goldAmount = input.readInt();
            // This int is read and discarded only to keep the stream aligned with the fields that
            // follow.
            input.readInt();
            itemCount = input.readInt();
            for (int j = 0; j < BattleData.drops.length; j++) {
                BattleData.drops[j] = input.readShort();
            }
            for (int j = 0; j < treasureTaken.length; j++) {
                treasureTaken[j] = input.readBoolean();
            }
            heroName = input.readUTF();
            // An empty stored name becomes null.
            if (heroName.equals("")) {
            heroName = null;
            }
            input.close();
            buf.close();
        } catch (IOException e) {
        e.printStackTrace();
        }
    }


    /**
     * With no engine, no script counts as loaded.
     */
    private static boolean isScriptLoaded(int scriptNo) {
        return engine == null ? false : !ScriptData.isRunning(scriptNo);
    }

    /**
     * The named tables read only record 1. Any other table dispatches records 1 to 8 to their
     * loaders by record id, and ids above 8 are ignored. The method returns true even when an
     * exception occurs; the store is then still closed, but the sleep is skipped.
     */
    public static boolean loadResource(String table) {
        long delay;
        try {
            recordStore = RecordStore.open(table, true);
            // When the store has no records, only KeyValue_hytx is given defaults. The other
            // tables are left as they are.
            if (recordStore.getNumRecords() <= 0) {
                if (table.equals("KeyValue_hytx"))
                    resetKeyBindings();
            }
            else if (table.equals("KeyValue_hytx")) {
                if (recordStore.getRecordSize(1) != 0) {
                    byte[] buf = recordStore.getRecord(1);
                try {
                    ByteArrayInputStream bin = new ByteArrayInputStream(buf);
                    DataInputStream din = new DataInputStream(bin);
                    // Record 1 of KeyValue_hytx holds exactly 12 ints.
                    for (int i = 0; i < 12; i++) {
                        keyBindings[i] = din.readInt();
                    }
                    din.close();
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                }
            }
            else if (table.equals("Loader_hytx")) {
                if (recordStore.getRecordSize(1) != 0) {
                    loadSlotLevels(recordStore.getRecord(1));
                }
            }
            else if (table.equals("SMS_HYTX_SGYY")) {
                if (recordStore.getRecordSize(1) != 0) {
                    loadSettings(recordStore.getRecord(1));
                }
            }
            else {
                byte[] buf;
                // Record ids start at 1, so the loop runs from 1 to getNumRecords() inclusive.
                // Empty records are skipped.
                for (int i = 1; i < recordStore.getNumRecords() + 1; i++) {
                    if (recordStore.getRecordSize(i) != 0) {
                        buf = recordStore.getRecord(i);
                        switch (i) {
                            case 1: {
                            loadBagData(buf);
                            break;
                        }
                            case 2: {
                                loadSkillStats(buf);
                                break;
                            }
                            case 3: {
                                loadCollectedIds(buf);
                                break;
                            }
                            case 4: {
                                loadQuests(buf);
                                break;
                            }
                            case 5: {
                                loadPlayerRecord(buf);
                                break;
                            }
                            case 6: {
                                loadSlotState(buf);
                                break;
                            }
                            case 7: {
                                loadSubGenerals(buf);
                                break;
                            }
                            case 8:
                                loadCollectionCounts(buf);
                        }
                    }
                }
            }
            recordStore.close();
            // The 100 ms pause after the store is closed and gc is requested applies only on the
            // success path.
            System.gc();
            delay = 100;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                recordStore.close();
            } catch (Exception ex) {
            }
            return true;
        }
        try {
            Thread.sleep(delay);
        } catch (Exception e) {
        }
        return true;
    }

    public static int readUnsignedByte(DataInputStream input) throws IOException {
        return input.readUnsignedByte();
    }

    private static void closeScript(int n) {
        if (engine != null) {
            engine.deactivate(n);
        }
    }

    /**
     * The running battle script is stopped, and the chapter script in slot 0 becomes the battle
     * script and jumps to the label named for chapter. Without an engine, only the chapter number
     * and activeCell change.
     */
    public static void switchScript(int account, int chapter) {
        PlayerState.lastChapter = chapter;
        activeCell = -2;
        if (engine != null) {
            closeScript(battleCode);
            battleCode = lastSelection[0];
            engine.activate(lastSelection[0]);
            engine.jumpToName(lastSelection[0], PlayerState.enemyIdName(chapter));
        }
    }

    private void drawFade(Graphics g) {
        if (fading) {
            Assets.clipScreen(g);
            switch (fadeMode) {
                // An unknown mode jumps straight to the last step, so the transition completes on
                // this frame.
                default: {
                    stepIndex = fadeSteps;
                    break;
                }
                case 7: {
                    // The cell size is 240 / fadeSteps rounded up, so the cells cover the full
                    // width. For example, fadeSteps 7 gives 34 with a remainder, so cell is 35.
                    int cell = 240 / fadeSteps;
                    if (240 % fadeSteps != 0) {
                        cell++;
                    }
                    for (int row = fadeSteps; --row >= 0; ) {
                        for (int col = 0; col <= 300 / cell + 1; col++) {
                            int size;
                            if (fadeDirection == 0) {
                                int grow = -stepIndex * 2;
                                int inner = cell - grow - ((fadeSteps - row) << 1);
                                size = cell - (inner < 0 ? 0 : inner);
                            } else {
                                int grow = stepIndex * 2;
                                int outer = grow - (row << 1);
                                size = outer < 0 ? 0 : outer;
                            }
                            g.clipRect((cell >> 1) + row * cell - (size >> 1), (cell >> 1) + col * cell - (size >> 1), size, size);
                        }
                    }
                    // falls through into the grid wipe
                }
                case 0: {
                    int size;
                    if (fadeDirection == 0) {
                        size = 24 * (fadeSteps - stepIndex) / fadeSteps;
                    } 
                    else {                        
                        size = 24 * stepIndex / fadeSteps;
                    }
                    // 11 columns × 13 rows of 24 px cells (264×312) cover the 240×300 screen. With
                    // fadeSteps 12 and stepIndex 6, each square is 12 px in either direction.
                    for (int i = 12; i >= 0; i--) {
                        for (int j = 10; j >= 0; j--) {
                            ArrayUtil.fillRect(g, j * 24 + (24 - size) / 2, i * 24 + (24 - size) / 2, size, size, fadeFillColor);
                        }
                    }
                    break;
                }
                case 1: {
                    int band;
                    if (fadeDirection == 0) {
                        // Each band grows to half the 300 px height plus one pixel, so the top and
                        // bottom bands meet with no gap.
                        band = 300 * (fadeSteps - stepIndex) / (fadeSteps << 1) + 1;
                    } 
                    else {
                        band = 300 * stepIndex / (fadeSteps << 1) + 1;
                    }
                    ArrayUtil.fillRect(g, 0, 0, 240, band, fadeFillColor);
                    ArrayUtil.fillRect(g, 0, 300 - band, 240, band, fadeFillColor);
                    break;
                }
                case 2: {
                    int band;
                    if (fadeDirection == 0) {
                        // Each side band grows to half the 240 px width, so the left and right
                        // bands meet in the middle.
                        band = 240 * (fadeSteps - stepIndex) / (fadeSteps << 1);
                    } 
                    else {
                        band = 240 * stepIndex / (fadeSteps << 1);
                    }
                    ArrayUtil.fillRect(g, 0, 0, band, 300, fadeFillColor);
                    ArrayUtil.fillRect(g, 240 - band, 0, band, 300, fadeFillColor);
                    break;
                }
                case 3: {
                    for (int strip = 0; strip <= 10; strip++) {
                        // Strips are staggered by index, so strip n starts n steps later. The
                        // divisor fadeSteps - 10 means this mode needs fadeSteps above 10; at
                        // exactly 10 it divides by zero.
                        int part = 30 * (stepIndex - strip) / (fadeSteps - 10);
                        if (fadeDirection == 0) {
                            ArrayUtil.fillRect(g, 0, strip * 30 + part, 240, 30 - part, fadeFillColor);
                        }
                        else {
                            ArrayUtil.fillRect(g, 0, strip * 30, 240, part, fadeFillColor);
                        }
                    }
                    break;
                }
                case 4: {
                    for (int strip = 0; strip <= 10; strip++) {
                        int part = 24 * (stepIndex - strip) / (fadeSteps - 10);
                        if (fadeDirection == 0) {
                            ArrayUtil.fillRect(g, strip * 24 + part, 0, 24 - part, 300, fadeFillColor);
                        }
                        else {
                            ArrayUtil.fillRect(g, strip * 24, 0, part, 300, fadeFillColor);
                        }
                    }
                    break;
                }
                case 5: {
                    int alpha;
                    if (fadeDirection == 0) {
                        alpha = 255 * (fadeSteps - stepIndex) / fadeSteps;
                    }
                    else {
                        alpha = 255 * stepIndex / fadeSteps;
                    }
                    // alpha is clamped to 0–255 before being shifted into the top byte of the ARGB
                    // colour.
                    if (alpha < 0) {
                        alpha = 0;
                    }
                    else if (alpha > 255) {
                        alpha = 255;
                    }
                    ArrayUtil.fillRect(g, 0, 0, 240, 300, alpha << 24 | (fadeFillColor & 0xffffff));
                    break;
                }
                case 6: {
                    int width;
                    int height;
                    if (fadeDirection == 0) {
                        width = 720 * (fadeSteps - stepIndex) / (fadeSteps << 1);
                        height = 900 * (fadeSteps - stepIndex) / (fadeSteps << 1);
                    }
                    else {
                        width = 720 * stepIndex / (fadeSteps << 1);
                        height = 900 * stepIndex / (fadeSteps << 1);
                    }
                    g.setColor(fadeFillColor);
                    // Shift has lower precedence than minus, so this is (240 - width) >> 1, which
                    // centres the ellipse. At the last step the outline is 360×450, larger than
                    // the 240×300 screen.
                    g.drawArc(240 - width >> 1, 300 - height >> 1, width, height, 0, 360);
                    break;
                }
            }
            // The dialog panel is drawn over the transition only after stepIndex passes 8, or 4
            // when the fade has 8 or fewer steps.
            if (fadeDirection == 1 && stepIndex > ((fadeSteps > 8) ? 8 : 4)) {
                Assets.clipScreen(g);
                painter.paint(g);
            }
            if (loadingVisible) {
                Assets.clipScreen(g);
                ArrayUtil.drawText(g, "载入中", 15302662, 0, 120, 290, 0, 0, 0, 33);
            }
            // The transition is finished only once stepIndex has moved past fadeSteps. Each
            // direction then takes its own completion path.
            if (stepIndex > fadeSteps) {
                if (fadeDirection == 1) {
                    if (currentScreen == 22) {
                        setScreen(previousScreen);
                    }
                    if (exitRequested) {
                        this.handleExit();
                    }
                    // This full teardown runs only at the end of a direction-1 fade. Each
                    // release() call must come before its field is nulled. Every entry of actors
                    // must be non-null here, and cursorSlots needs at least four entries.
                    if (buyConfirm) {
                        buyConfirm = false;
                        stopMusic();
                        musicTrack = -1;
                        inMenuFlag = false;
                        DialogPanel.reset();
                        // The engine is destroyed and nulled, so openScript creates a fresh one
                        // the next time it is called.
                        engine.dispose();
                        engine = null;
                        this.statusIcon = null;
                        tableData = null;
                        animFrames = null;
                        for (int l = 0; l < this.digitImages.length; l++) {
                            this.digitImages[l] = null;
                        }
                        for (int slot = 0; slot < this.hudSprites.length; slot++) {
                            this.hudSprites[slot] = null;
                        }
                        this.leftHero = null;
                        banner = null;
                        dialogF = null;
                        for (int j = 0; j < this.effectSlots.length; j++) {
                            this.effectSlots[j] = null;
                        }
                        Assets.unloadAll();
                        Entity.releaseAll();
                        cameraTarget = null;
                        mapSprite = null;
                        bgSprite = null;
                        tileData = null;
                        cellTypes = null;
                        dropCount = 0;
                        for (int i = 0; i < actors.length; i++) {
                            actors[i].release();
                        }
                        BattleData.clearData();
                        actors = null;
                        SubGeneral.resetState();
                        gameState.release();
                        heroes = null;
                        gameState = null;
                        bufferGraphics = null;
                        bufferImage = null;
                        fullRedraw = false;
                        System.gc();
                        long millis = 100L;
                        try {
                            Thread.sleep(millis);
                        }
                        catch (Exception ex) {}
                        this.tipX = 0;
                        initSceneObjects();
                        playMusic(0);
                        setScreen(3);
                        BattleData.loadItemData();
                        clearCache();
                        cursorSlots[0] = 0;
                        cursorSlots[1] = 0;
                        cursorSlots[2] = 0;
                        cursorSlots[3] = 0;
                        itemCount = -1;
                        // Loader_hytx is reloaded before startTransition, so startTransition sees the table
                        // values just read.
                        loadResource("Loader_hytx");
                        startTransition(true);
                    }    
                    else {
                        if (currentScreen == 7) {
                            startTransition(true);
                            setScreen(4);
                        }
                        if (this.initialized) {
                            animPos = 0;
                            setScreen(8);
                            this.initialized = false;
                            startTransition(true);
                            switchScript(0, 0);
                        } 
                        else {
                            cursorSlots[3] = 2;
                        }
                        if (menuOpen) {
                            openStateScript(0);
                        }
                    }
                }
                else {
                    // At the end of a direction-0 fade, fading is cleared, which stops drawFade
                    // from drawing until fading is set again.
                    runPendingScript();
                    fading = false;
                    focusIndex = -1;
                    resetInputFlags();
                }
            }
            else {
                // stepIndex advances by fadeStepSize each frame. fadeSteps is the step count, and the
                // fade ends on the first frame where stepIndex exceeds it.
                stepIndex += fadeStepSize;
            }
            try {
                // The 20 ms sleep runs on every frame of a transition and paces it.
                Thread.sleep(20L);
            }
            catch (Exception ex) {}
        }
    }

    
    
    /**
     * Despite the name, this writes the current game state into the named store. The three fixed
     * names each hold one record at id 1. Any other name is treated as a save slot and gets
     * records 1 to 8. A failure is printed, closes the store and returns false; else it returns
     * true.
     */
    public static boolean loadRecord(String name) {
        try {
            recordStore = RecordStore.open(name, true);
            int recordCount = recordStore.getNumRecords();
            // A store with no records is filled with addRecord; otherwise record 1 is overwritten
            // in place.
            boolean isNew = recordCount <= 0;
            if (name.equals("KeyValue_hytx")) {
                byte[] data = encodeKeyBindings();
                if (isNew) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } else if (name.equals("Loader_hytx")) {
                byte[] data = encodeSlotLevels();
                if (isNew) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } else if (name.equals("SMS_HYTX_SGYY")) {
                byte[] data = encodeSaveData();
                if (isNew) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } else {
                for (int i = 1; i < 9; i++) {
                    byte[] data = null;
                    switch (i) {
                        case 1:
                            data = encodeBag();
                            break;
                        case 2:
                            data = encodeSkillStats();
                            break;
                        case 3:
                            data = encodeCollectedIds();
                            break;
                        case 4:
                            data = encodeQuests();
                            break;
                        case 5:
                            // The position is captured right before encodePlayerRecord runs, and the
                            // short cast cuts it to 16 bits.
                            savedPosX = (short) gameState.currentSprite.posX;
                            savedPosY = (short) gameState.currentSprite.posY;
                            data = encodePlayerRecord();
                            break;
                        case 6:
                            data = encodeSlotState();
                            break;
                        case 7:
                            data = encodeSubGenerals();
                            break;
                        case 8:
                            data = encodeCollectionCounts();
                            break;
                        default:
                            break;
                    }
                    if (data != null) {
                        // Records up to the existing count are replaced and later ones appended,
                        // so a store holding fewer than eight records grows to eight.
                        if (i <= recordCount) {
                            recordStore.setRecord(i, data, 0, data.length);
                        } else {
                            recordStore.addRecord(data, 0, data.length);
                        }
                    }
                }
            }
            // The store is closed before the recursive call below, which reopens recordStore for
            // the loader table.
            recordStore.close();
            // Saving slot 1 or 2 also records its level in slotLevels and rewrites the shared loader
            // store.
            if (name.equals("SanGuo_1_hytx")) {
                slotLevels[0] = gameState.luck;
                loadRecord("Loader_hytx");
            } else if (name.equals("SanGuo_2_hytx")) {
                slotLevels[1] = gameState.luck;
                loadRecord("Loader_hytx");
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                recordStore.close();
            } catch (Exception ex) {
            }
            return false;
        }
        return true;
    }

    /**
     * Fills BattleData.collectionCounts row by row from big-endian ints, so data needs four bytes
     * per cell. Short data ends in an EOFException that is only printed, and the remaining cells
     * keep their old values.
     */
    private static void loadCollectionCounts(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(byteStream);
            for (int i = 0; i < BattleData.collectionCounts.length; i++) {
                for (int j = 0; j < BattleData.collectionCounts[i].length; j++) {
                    BattleData.collectionCounts[i][j] = dis.readInt();
                }
            }
            dis.close();
            byteStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same layout for slotState: four bytes per cell, row by row, and cells past short data are
     * left unchanged.
     */
    private static void loadSlotState(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(byteStream);
            for (int i = 0; i < PlayerState.slotState.length; i++) {
                for (int j = 0; j < PlayerState.slotState[i].length; j++) {
                    PlayerState.slotState[i][j] = dis.readInt();
                }
            }
            dis.close();
            byteStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read order must match the writer: two bytes per slot row, an int for allocSlots, a boolean,
     * then four ints (selected index, skill tier, morale, combo).
     */
    private static void loadSubGenerals(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(byteStream);
            for (int i = 0; i < SubGeneral.slotStates.length; i++) {
                SubGeneral.slotStates[i][0] = dis.readByte();
                SubGeneral.slotStates[i][1] = dis.readByte();
            }
            SubGeneral.allocSlots(dis.readInt());
            // Recreates sub-generals from the second byte of the first nine slot rows; a row is
            // skipped when findFreeSlot returns a negative index.
            for (int i = 0; i < 9; i++) {
                int slot = SubGeneral.findFreeSlot();
                if (slot >= 0) {
                    SubGeneral.initSlot(slot, SubGeneral.slotStates[i][1], i);
                }
            }
            SubGeneral.revivePending = dis.readBoolean();
            // A stored index of zero or more also switches PlayerState.deputyDeployed on. A negative
            // one leaves it as it was.
            if ((SubGeneral.selectedIndex = dis.readInt()) >= 0) {
                PlayerState.deputyDeployed = true;
            }
            PlayerState.setSelectedGeneral(dis.readInt());
            SubGeneral.moraleValue = dis.readInt();
            PlayerState.comboCounter = dis.readInt();
            dis.close();
            byteStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Redraws the tile rows/columns that scrolled into view, then copies the wrapped buffer to the screen.
    private static void drawMapView(int x, int y) {
        // These are tile indices of the visible area; right and bottom come from the view extents
        // viewWidth and viewHeight. drawnRight and drawnBottom keep the last drawn right column and bottom
        // row.
        int left = x >> tileShift;
        int top = y >> tileShift;
        int right = x + viewWidth >> tileShift;
        int bottom = y + viewHeight >> tileShift;
        // A pending full redraw paints every visible tile and resets the tracked edges.
        if (fullRedraw) {
            fullRedraw = false;
            drawTiles(left, top, right, bottom);
            drawnLeft = left;
            drawnTop = top;
            drawnRight = right;
            drawnBottom = bottom;
        } else {
            if (drawnLeft != left || drawnRight != right) {
                // Only newly exposed columns are drawn. After a move left these are the ones left
                // of the old left edge; otherwise they are the ones past the old right column.
                if (drawnLeft >= left && drawnRight >= right) {
                    drawTiles(left, top, drawnLeft - 1, bottom);
                } else {
                    drawTiles(drawnRight + 1, top, right, bottom);
                }
                drawnLeft = left;
                drawnRight = right;
            }
            if (drawnTop != top || drawnBottom != bottom) {
                if (drawnTop >= top && drawnBottom >= bottom) {
                    drawTiles(left, top, right, drawnTop - 1);
                } else {
                    drawTiles(left, drawnBottom + 1, right, bottom);
                }
                drawnTop = top;
                drawnBottom = bottom;
            }
        }
        int width = bufferWidth;
        int height = bufferHeight;
        // The buffer wraps, so the view origin is taken modulo its size. x and y must be
        // non-negative, since % keeps the sign. When the end wraps past the start, the copy splits
        // into two or four pieces. Example with width 256, x 200 and a 240 extent: srcX is 200 and
        // endX is 184, so 56 columns come from column 200 onward and 184 from column 0, placed at
        // screen x 56.
        int srcX = x % width;
        int srcY = y % height;
        int endX = (x + viewWidth) % width;
        int endY = (y + viewHeight) % height;
        if (endX > srcX) {
            if (endY > srcY) {
                Assets.drawPage(screenBuffer, bufferImage, srcX, srcY, 240, 300, 0, 0, 0);
            } else {
                Assets.drawPage(screenBuffer, bufferImage, srcX, srcY, 240, 300 - endY, 0, 0, 0);
                Assets.drawPage(screenBuffer, bufferImage, srcX, 0, 240, endY, 0, 0, 300 - endY);
            }
        } else if (endY > srcY) {
            Assets.drawPage(screenBuffer, bufferImage, srcX, srcY, 240 - endX, 300, 0, 0, 0);
            Assets.drawPage(screenBuffer, bufferImage, 0, srcY, endX, 300, 0, 240 - endX, 0);
        } else {
            Assets.drawPage(screenBuffer, bufferImage, srcX, srcY, 240 - endX, 300 - endY, 0, 0, 0);
            Assets.drawPage(screenBuffer, bufferImage, srcX, 0, 240 - endX, endY, 0, 0, 300 - endY);
            Assets.drawPage(screenBuffer, bufferImage, 0, srcY, endX, 300 - endY, 0, 240 - endX, 0);
            Assets.drawPage(screenBuffer, bufferImage, 0, 0, endX, endY, 0, 240 - endX, 300 - endY);
        }
        // A negative camera offset means the map is smaller than the screen, so the bands on both
        // sides are filled.
        if (mapNarrower == 1) {
            fillArea(screenBuffer, 0, 0, -cameraX, 300, 0);
            fillArea(screenBuffer, cameraX + 240, 0, -cameraX, 300, 0);
        }
        if (mapShorter == 1) {
            fillArea(screenBuffer, 0, 0, 240, -cameraY, 0);
            fillArea(screenBuffer, 0, cameraY + 300, 240, -cameraY, 0);
        }

    }

    /**
     * Layout by messageLayout: 1 is centered at the top, 2 is centered with its bottom at y 266, and 3
     * sits at the top right. Any other value is centered and widens 8 px per frame until it passes
     * messageWidth, then snaps to full width. Width is messageWidth plus 20, at least 75 for the fixed
     * placements. Height is 20 px per line plus 10, so three lines give 70.
     */
    private static void drawMessagePanel(Graphics graphics) {
        int textLength = messageWidth + 20;
        int panelHeight = (20 * messageQueue.size()) + 10;
        int startX;
        int startY;
        if (messageLayout == 1) {
            if (textLength < 75) {
                textLength = 75;
            }
            startX = (240 - textLength) >> 1;
            messagePanelWidth = textLength;
            startY = 5;
        } else if (messageLayout == 2) {
            if (textLength < 75) {
                textLength = 75;
            }
            startX = (240 - textLength) >> 1;
            startY = 266 - panelHeight;
            messagePanelWidth = textLength;
        } else if (messageLayout == 3) {
            if (textLength < 75) {
                textLength = 75;
            }
            startX = (240 - textLength) - 2;
            messagePanelWidth = textLength;
            startY = 2;
        } else {
            messagePanelWidth += 8;
            if (messagePanelWidth > messageWidth) {
                messagePanelWidth = textLength;
            }
            startX = (240 - messagePanelWidth) >> 1;
            startY = (300 - panelHeight) >> 1;
        }
        int textColor = messageColor == 1 ? 16259353 : messageColor == 2 ? 10104319 : 0;
        int textTop;
        if (messageLayout == 3) {
            painter.drawPanelStyle(graphics, 4, startX, startY, messagePanelWidth, fontHeight + 4, -1);
            textColor = 16777215;
            textTop = startY - 6;
        } else {
            painter.drawPanelStyle(graphics, 2, startX, startY, messagePanelWidth, panelHeight, -1);
            textTop = startY;
        }
        Assets.setClip(graphics, startX, startY, messagePanelWidth, panelHeight);
        graphics.setColor(textColor);
        graphics.setFont(font);
        for (int i = 0; i < messageQueue.size(); i++) {
            // Empty lines are not drawn but still take their 20 px row.
            if (!((String) messageQueue.elementAt(i)).equals("")) {
                graphics.drawString((String) messageQueue.elementAt(i), (textLength >> 1) + startX, textTop + 7 + (i * 20) + ((20 - ArrayUtil.lineHeight) >> 1), 17);
            }
        }
        // Setting messageHeld jumps the counter to 30 but blocks closing for this frame, so the
        // panel closes on the next fully open frame.
        if (messageHeld) {
            messageOpenFrames = 30;
        }
        if (messagePanelWidth == textLength) {
            messageOpenFrames++;
        }
        // Once fully open, the panel closes itself after about 30 frames, except while messageMode
        // is 2 or 3.
        if (messageOpenFrames > 30 && !messageHeld && messageMode != 2 && messageMode != 3) {
            messageOpenFrames = 0;
            messagePanelOpen = false;
            closeRequested = true;
            messageMode = 0;
            messageQueue.removeAllElements();
        }
        messageHeld = false;
    }

    

    public static void openScreen(String str) {
        // The offset starts at minus the 300 px view height.
        slideOffset = -300;
        DialogPanel.openImageDialog(null, str, -1);
        inMenuFlag = true;
        battleLocked = true;
        if (PlayerState.weaponEquipped) {
            gameState.markerState = 1;
            gameState.isDefending = false;
            gameState.isAttacking = false;
            actionLocked = true;
            setIdleFrame();
        }
    }

    

    /**
     * Returns a random int between the two arguments inclusive, in either order; randomInt(0, 10)
     * gives 0 to 10. Equal arguments return at once without drawing from the generator.
     */
    public static int randomInt(int min, int max) {
        if (min == max) {
            return min;
        }
        int upper = max;
        int lower = min;
        if (min >= max) {
            lower = max;
            upper = min;
        }
        int rand = random.nextInt();
        return (rand < 0 ? -rand : rand) % ((upper - lower) + 1) + lower;
    }

    // Approximates sqrt(dx * dx + dy * dy) with shifts only.
    private static int approxDistance(int dx, int dy) {
        int x = dx;
        int y = dy;
        if (x < 0) {
            x = -x;
        }
        if (y < 0) {
            y = -y;
        }
        if (x >= y) {
            int swap = y;
            y = x;
            x = swap;
        }
        // y now holds the larger magnitude. The shifts give (246 * y + 102 * x) >> 8, about 0.96 *
        // max + 0.40 * min, and the final shift applies to the whole sum. Example: 3 and 4 give
        // (984 + 306) >> 8 = 5.
        return (y << 8) + (y << 3) - (y << 4) - (y << 1) + (x << 7) - (x << 5) + (x << 3) - (x << 1) >> 8;
    }

    /**
     * Records the screen being left and restarts the screen timer.
     */
    public static void setScreen(int screen) {
        previousScreen = currentScreen;
        currentScreen = screen;
        slotOption = 0;
    }

    // Reads a one- or two-byte signed value; bit 7 of the first byte selects the long form.
    public static short readSignedShort(DataInputStream dataInputStream) throws IOException {
        int read = dataInputStream.readUnsignedByte();
        // The short form keeps bits 0 to 5 with bit 6 as the sign, giving -64 to 63, so 0x41 reads
        // as -63. The long form joins the low six bits with the next byte, and bit 6 sets the top
        // two bits. So 0x81 0x02 reads 258 and 0xC0 0x01 reads -16383.
        return (read & 128) == 0 ? (read & 64) == 0 ? (short) (read & 63) : (short) ((read & 63) + 65472) : (short) (((read & Byte.MAX_VALUE) << 8) + ((read & 64) << 9) + dataInputStream.readUnsignedByte());
    }

    // Reads a one- or two-byte unsigned value; bit 7 of the first byte selects the long form.
    public static short readCompactShort(DataInputStream dataInputStream) throws IOException {
        int read = dataInputStream.readUnsignedByte();
        // The short form gives 0 to 127. The long form joins the low seven bits with the next
        // byte, so 0x81 0x02 reads 258 and the maximum is 32767.
        return (read & 128) == 0 ? (short) (read & 127) : (short) (((read & Byte.MAX_VALUE) << 8) + dataInputStream.readUnsignedByte());
    }

    private void selectSlot(int index) {
        PlayerState.lastChapter = PlayerState.chapterRewards[activeCells[index]][0];
        short state = PlayerState.chapterRewards[activeCells[index]][2];
        // The timer restarts only when the selection moves to a different state.
        if (currentState != state) {
            previousState = currentState;
            currentState = state;
            openStateScript(0);
        }
        // The previous battle script is closed before the selection becomes the new battleCode.
        closeScript(battleCode);
        battleCode = lastSelection[0];
        engine.activate(lastSelection[0]);
        engine.jumpToName(lastSelection[0], PlayerState.questIdName(activeCells[index]));
    }
    private static void drawBackdrop(Graphics graphics) {
        graphics.setColor(backColor);
        // Covers the 20 px band below the 300 px play area.
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 300, 240, 20);
        Assets.drawPageAt(graphics, backgroundImage, 0, 120, 300, 17);
    }
    
    public static void showPanel(String message) {
        // Ignored while messageMode is 2 or 3, the same states that keep a panel from closing.
        if (messageMode != 3 && messageMode != 2) {
            showMessage(message, 1, 0);
            messageColor = 0;
            messageLayout = 1;
        }
    }

    

    private void drawHud(Graphics graphics) {
        if (focusIndex == -1) {
            // A new random tip is picked once frameTime has advanced more than 200000 since the
            // last one.
            if (frameTime - tipTime > 200000L) {
                tipShowing = true;
                tipTime = frameTime;
                String[] tips = {"\u9053\u5177\u5546\u5e97\u4e2d\u53ef\u8d2d\u4e70\u94f6\u4e24\u3002",
                        "\u9053\u5177\u5546\u5e97\u4e2d\u53ef\u8d2d\u4e70\u53cc\u500d\u7ecf\u9a8c\u3002",
                        "\u9053\u5177\u5546\u5e97\u4e2d\u53ef\u8d2d\u4e70\u8d85\u7ea7\u5f3a\u5316\u77f3\u3002",
                        "\u62e5\u6709\u4e09\u6298\u5361\uff0c\u5546\u5e97\u7269\u54c1\u4e00\u5f8b\u4e09\u6298\u51fa\u552e\u3002",
                        "\u81f3\u5c0a\u5957\u88c5\u53ef\u5728\u9053\u5177\u5546\u5e97\u8d2d\u4e70\u3002",
                        "\u8d85\u7ea7\u5f3a\u5316\u77f3\u53ef\u4ee5100%\u5f3a\u5316\u6210\u529f\u3002",
                        "\u9576\u5d4c\u77f3\u3001\u5f3a\u5316\u77f3\u53ef\u5728\u968f\u8eab\u5546\u5e97\u8d2d\u4e70\u3002",
                        "\u9632\u5177\u53ef\u5728\u968f\u8eab\u5546\u5e97\u4e2d\u8d2d\u4e70\u3002",
                        "\u9576\u5d4c\u77f3\u201c\u6731\u96c0\u201d\u53ef\u4ee5\u4f7f\u88c5\u5907\u83b7\u5f97\u5438\u8840\u80fd\u529b\u3002",
                        "\u9576\u5d4c\u77f3\u201c\u9752\u9f99\u201d\u53ef\u4ee5\u5927\u5e45\u589e\u52a0\u51fb\u6655\u7387\u3002",
                        "\u9576\u5d4c\u77f3\u201c\u767d\u864e\u201d\u53ef\u4ee5\u5927\u5e45\u589e\u52a0\u66b4\u51fb\u7387\u3002"};
                tipText = tips[randomInt(0, tips.length - 1)];
                // The tip starts at x 240 and moves left 1 px per frame until it has fully left
                // the screen.
                this.tipX = 240;
                tipEndX = -(ArrayUtil.textWidth(tipText) + 10);
            }
            if (tipShowing && tipText != null) {
                this.tipX--;
                if (this.tipX < tipEndX) {
                    tipShowing = false;
                }
                int tipHeight = ArrayUtil.lineHeight + 8;
                int tipTop = (300 - tipHeight) - 34;
                Assets.setClip(graphics, 0, tipTop, 240, tipHeight);
                ArrayUtil.fillRect(graphics, 1, tipTop + 1, 238, tipHeight - 2, -2656);
                graphics.setColor(11579565);
                graphics.fillRect(1, tipTop + 1, 238, 1);
                graphics.fillRect(1, (tipTop + tipHeight) - 2, 238, 1);
                graphics.setColor(0);
                graphics.drawRect(0, tipTop, 239, tipHeight - 1);
                ArrayUtil.drawText(graphics, tipText, 0, 0, this.tipX, tipTop, 0, tipHeight, 0, 6);
            }
            if (gameState.currentTrigger != null && !gameState.currentTrigger.dead && !gameState.currentTrigger.actor.disabled) {
                int triggerHp = gameState.currentTrigger.hp;
                int triggerMaxHp = gameState.currentTrigger.getMaxHp();
                Assets.clipScreen(graphics);
                // The bar fills up to 168 px of the 170 px frame in proportion to the trigger's
                // hp.
                drawPanel(graphics, 35, 258, 170, 5, triggerHp * 168 / triggerMaxHp);
            }
            int threshold = cameraY + 300 - 30;
            // The rest of the HUD is drawn only while the player is above the bottom 30 px of the
            // view.
            if (gameState.currentSprite.posY <= threshold) {
                drawFramedBox(graphics, 4, 280, 40, 22, 16777215, 7234655);
                DialogPanel.drawOutlinedRect(graphics, 8, 291, 32, 9, 2825752, 2825752);
                drawFramedBox(graphics, 196, 280, 40, 22, 16777215, 7234655);
                DialogPanel.drawOutlinedRect(graphics, 200, 291, 32, 9, 2825752, 2825752);
                drawFramedBox(graphics, 41, 275, 158, 28, 16777215, 2825752);
                Assets.setClip(graphics, 0, 250, 240, 50);
                painter.drawItemIcon(graphics, 0, 283, 1, 1, false, false);
                painter.drawItemIcon(graphics, 240, 283, 1, 1, true, false);
                painter.drawItemIcon(graphics, 47, 281, 1, 6, false, false);
                painter.drawItemIcon(graphics, 172, 277, 1, 7, false, false);
                painter.drawItemIcon(graphics, 120, 300, 1, 5, false, false);
                // Bar widths are in pixels, up to 70 for HP and 66 for MP. Example: 50 of 200 hp
                // gives 50 * 7000 / 200 / 100 = 17.
                int hpRatio = gameState.hp * 70 * 100 / gameState.getMaxHp() / 100;
                int mpRatio = gameState.mp * 66 * 100 / gameState.getMaxMp() / 100;
                DialogPanel.drawOutlinedRect(graphics, 35, 16, 74, 19, 0, 16777215);
                DialogPanel.drawOutlinedRect(graphics, 36, 4, 38, 12, 0, 16777215);
                DialogPanel.drawOutlinedRect(graphics, 38, 6, 34, 8, 0, 3080192);
                DialogPanel.drawOutlinedRect(graphics, 37, 18, 70, 7, 0, 3080192);
                DialogPanel.drawOutlinedRect(graphics, 37, 20, hpRatio, 3, 16713216, 16713216);
                DialogPanel.drawOutlinedRect(graphics, 37, 21, hpRatio, 2, 9573120, 9573120);
                DialogPanel.drawOutlinedRect(graphics, 37, 26, 66, 7, 0, 3080192);
                DialogPanel.drawOutlinedRect(graphics, 37, 28, mpRatio, 3, 21759, 21759);
                DialogPanel.drawOutlinedRect(graphics, 37, 29, mpRatio, 2, 1245439, 1245439);
                Assets.setClip(graphics, 0, 0, 240, 50);
                painter.drawItemIcon(graphics, 0, 0, 1, 4, false, false);
                painter.drawItemIcon(graphics, 0, 0, 1, 8, false, false);
                // The low-HP marker shows below 25 of 70 px, about a third of maximum, but not at
                // zero.
                if (hpRatio < 25 && hpRatio > 0) {
                    painter.drawStatusItem(graphics, 36, 16, 10, false, false);
                }
                Assets.setClip(graphics, 46, 7, 50, 10);
                painter.drawItemIcon(graphics, 46, 7, 3, 12, false, false);
                DialogPanel.drawNumber(graphics, gameState.luck, 64, 6, 0, 7);
                if (PlayerState.getSelectedGeneral() >= 0 && PlayerState.deputyDeployed) {
                    // The ally bar is 37 px wide. It follows the field ally if present, otherwise
                    // the selected sub-general, and otherwise stays empty.
                    int progress = gameState.partner != null ? gameState.partner.hp * 37 / gameState.partner.getMaxHp()
                            : SubGeneral.getSubGeneral(SubGeneral.selectedIndex) != null ? SubGeneral.getSubGeneral(SubGeneral.selectedIndex).hp * 37 / SubGeneral.getSubGeneral(SubGeneral.selectedIndex).maxHp : 0;
                    DialogPanel.drawOutlinedRect(graphics, 5, 53, 25, 23, 0, 16777215);
                    DialogPanel.drawOutlinedRect(graphics, 29, 70, 38, 6, 0, 16777215);
                    graphics.setClip(29, 72, 37, 2);
                    DialogPanel.drawOutlinedRect(graphics, 29, 72, progress, 2, 13705216, 13705216);
                    Assets.setClip(graphics, 5, 53, 25, 23);
                    drawSpriteRow(graphics, borderImage, MainScreen.generalIconOrder[PlayerState.getSelectedGeneral()], 5, 53, 28);
                }
                Assets.setClip(graphics, 12, 280, 216, 20);
                Assets.drawPageAt(graphics, buttonImages[0], 0, 12, 298, 36);
                Assets.drawPageAt(graphics, buttonImages[1], 0, 228, 298, 40);
                int range = gameState.expLevelRange();
                // A level range of zero or less is replaced by 1, so the bar never divides by
                // zero.
                int divisor = range <= 0 ? 1 : range;
                int expBar = gameState.expIntoLevel() * 152 * 100 / divisor / 100;
                DialogPanel.drawOutlinedRect(graphics, 44, 297, 152, 3, 0, 8092539);
                Assets.setClip(graphics, 70, 296, expBar, 3);
                DialogPanel.drawOutlinedRect(graphics, 44, 298, expBar, 1, 16715764, 16715764);
                Assets.clipScreen(graphics);
                for (int slot = 0; slot < 4; slot++) {
                    int[] row = PlayerState.slotState[slot + 0];
                    int used = row[0];
                    int skill = row[1];
                    // Slots sit at x 72, 92, 132 and 152, leaving a 20 px gap after the second.
                    int slotX = slot * 20 + 72 + (slot > 1 ? 20 : 0);
                    if (used == 1) {
                        // Slot 3 shows the selected sub-general instead of a skill.
                        if (slot == 3 && SubGeneral.selectedIndex >= 0) {
                            drawSlot(graphics, MainScreen.iconOrder[SubGeneral.selectedIndex], slotX, 278, 5);
                        } else if (skill >= 0) {
                            drawSlot(graphics, skill, slotX, 278, 5);
                        }
                        if (skill >= 0 && !gameState.skillList[skill].ready) {
                            DialogPanel.drawProgressRing(graphics, slotX, 290, gameState.skillList[skill].elapsed, gameState.skillList[skill].cooldownLimit);
                        }
                    }
                    int keyOffset = 0;
                    if (slot > 1) {
                        keyOffset = 0 + 2;
                    }
                    // Key labels come out as 1, 3, 7 and 9.
                    DialogPanel.drawNumber(graphics, slot * 2 + 1 + keyOffset, slotX + 11, 287, 0, 7);
                }
            }
        }
    }


   private static void loadBagData(byte[] input) {
      try {
         ByteArrayInputStream bais = new ByteArrayInputStream(input);
         DataInputStream dis = new DataInputStream(bais);
         int size = dis.readInt();
         // A size of zero or less leaves bagData unchanged. A read error after the allocation
         // leaves a partly filled table.
         if (size > 0) {
            bagData = new short[size];
            for (int i = 0; i < size; i++) {
               bagData[i] = dis.readShort();
            }
         }
         dis.close();
         bais.close();
      } catch (IOException e) {}
   }

   /** 整数をビッグエンディアンの4バイトとして書き込む */
   private static void writeIntBigEndian(byte[] dst, int offset, int value) {
      // Example: 0x12345678 becomes 12 34 56 78. Index offset+3 must be inside dst.
      dst[offset] = (byte) ((value >>> 24) & 0xFF);
      dst[offset + 1] = (byte) ((value >>> 16) & 0xFF);
      dst[offset + 2] = (byte) ((value >>> 8) & 0xFF);
      dst[offset + 3] = (byte) ((value >>> 0) & 0xFF);
   }

   private void collectActiveCells(byte[][] buttons) {
      activeCells = new byte[buttons.length];
      activeCount = 0;
      for (int i = 0; i < buttons.length; i++) {
         // Each button is [id, state], and state 3 excludes it.
         if (buttons[i][1] != 3) {
            activeCells[activeCount++] = buttons[i][0];
         }
      }
      if (activeCount > 1) {
         activeIndex = 0;
         inDialog = true;
      } else if (activeCount == 1) {
         selectSlot(0);
      } else {
         PlayerState.startNpcDialog();
      }
   }

   /**
    * 攻撃判定
    *
    * @param attacker 攻撃側のユニット
    * @param attackerSprite 攻撃側のスプライト
    * @return 当たったかどうか
    */
   private boolean checkUnitHit(BattleUnit attacker, Unit attackerSprite) {
      boolean hit = false;
      short[] attackBox = boxB;
      short[] bodyBox = boxA;
      short[] attackMin = rectAMin;
      short[] attackMax = rectAMax;
      short[] targetMin = rectBMin;
      short[] targetMax = rectBMax;
      // flag is set on the first hit, so one swing can hit only during a single call. Within that
      // call it may still strike several heroes.
      if (attackerSprite.disabled || attackerSprite.hasHit) {
         return false;
      }
      // Attack and body boxes hold offsets [left, top, right, bottom] from the sprite position.
      System.arraycopy(attackerSprite.actions.getAttackBox(attackerSprite.frameId), 0, attackBox, 0, attackBox.length);
      setPoint(attackMin, attackerSprite.posX + attackBox[0], attackerSprite.posY + attackBox[1]);
      setPoint(attackMax, attackerSprite.posX + attackBox[2], attackerSprite.posY + attackBox[3]);
      // A box whose two corners coincide means the current frame has no attack.
      if (sameOrigin(attackMin, attackMax)) {
         return false;
      }
      for (int idx = 0; idx < heroes.length; idx++) {
         if (heroes[idx] != null && !heroes[idx].getAnchor().disabled) {
            Unit target = heroes[idx].getAnchor();
            // Move type 2 tests against the target's per-frame body box; every other type uses the
            // target's fixed bounds.
            if (attacker.moveType == 2) {
               System.arraycopy(target.actions.getBodyBox(target.frameId), 0, bodyBox, 0, bodyBox.length);
               setPoint(targetMin, target.posX + bodyBox[0], target.posY + bodyBox[1]);
               setPoint(targetMax, target.posX + bodyBox[2], target.posY + bodyBox[3]);
            } else {
               setPoint(targetMin, target.posX + target.boundLeft, target.posY + target.boundTop);
               setPoint(targetMax, target.posX + target.boundRight, target.posY + target.boundBottom);
            }
            // Unless facing is non-zero, a hit needs the attacker's posY to be at or below the
            // target's bottom edge.
            if (attacker.facing != 0 || attackerSprite.posY >= targetMax[1]) {
               if (rectsOverlap(attackMin, attackMax, targetMin, targetMax)) {
                  heroes[idx].attack(this, attacker);
                  heroes[idx].addDamageIndicator(target.posX + 0, target.posY + (0 - 30));
                  attackerSprite.hasHit = true;
                  int maxFrame = heroes[idx].getMaxFrame();
                  // Slot 0 is handled as the player. Every other slot is cast to BattleUnit, so
                  // only BattleUnit instances may occupy it.
                  if (idx == 0) {
                     gameState.playTempAction(1, 1, true);
                     if (gameState.facing != -4) {
                        gameState.isAttacking = true;
                        heroes[idx].render(target, maxFrame, true);
                     }
                  } else {
                     // For tier 4, threat is credited to the current trigger instead of the
                     // attacking unit.
                     if (attacker.tier == 4) {
                        gameState.currentTrigger.threat = 2;
                        ((BattleUnit)heroes[idx]).addThreat(gameState.currentTrigger);
                     } else {
                        attacker.threat = 2;
                        ((BattleUnit)heroes[idx]).addThreat(attacker);
                     }

                     int delay = target.actions.getTotalDuration(maxFrame);
                     ((BattleUnit)heroes[idx]).setTimer(delay);
                     BattleUnit.acquireSlot();
                     ((BattleUnit)heroes[idx]).engaged = true;
                     ((BattleUnit)heroes[idx]).playAnimation(1, 1, true);
                     if (((BattleUnit)heroes[idx]).canAttackNow()) {
                        heroes[idx].render(target, maxFrame, true);
                     }
                  }

                  hit = true;
               }
            }
         }
      }

      return hit;
   }

   /**
    * 攻撃判定
    *
    * @param source 攻撃の発生元
    * @param effect 攻撃判定を持つオブジェクト
    * @return 当たったかどうか
    */
   private boolean checkEffectHit(Combatant source, Actor effect) {
      boolean hit = false;
      short[] attackBox = boxB;
      short[] attackMin = rectAMin;
      short[] attackMax = rectAMax;
      short[] targetMin = rectBMin;
      short[] targetMax = rectBMax;
      if (effect.animation == null) {
         return false;
      }
      try {
         System.arraycopy(effect.animation.getAttackBox(effect.getFrameIndex()), 0, attackBox, 0, attackBox.length);
      } catch (Exception e) {
         return false;
      }

      setPoint(attackMin, effect.getX() + attackBox[0], effect.getY() + attackBox[1]);
      setPoint(attackMax, effect.getX() + attackBox[2], effect.getY() + attackBox[3]);
      if (sameOrigin(attackMin, attackMax)) {
         return false;
      }
      // Side 0 attacks strike actors and all other sides strike heroes. Same-side targets are
      // skipped below.
      Combatant[] targets = source.side == 0 ? actors : heroes;
      // While the player is invulnerable, no attack from a non-zero side lands on anyone.
      if (source.side != 0 && gameState.isWithinHitWindow(frameTime)) {
         return false;
      }

      for (int idx = 0; idx < targets.length; idx++) {
         if (targets[idx] != null && !targets[idx].getAnchor().disabled && source.side != targets[idx].side) {
            Unit target = targets[idx].getAnchor();
            setPoint(targetMin, target.posX + target.boundLeft, target.posY + target.boundTop);
            setPoint(targetMax, target.posX + target.boundRight, target.posY + target.boundBottom);
            if (rectsOverlap(attackMin, attackMax, targetMin, targetMax) && !dashInProgress) {
               targets[idx].attack(this, source);
               targets[idx].addDamageIndicator(target.posX + 0, target.posY + (0 - 30));
               // Animation 43 is removed as soon as it connects.
               if (effect.animation.layerIndex == 43) {
                  effect.kill();
               }

               int maxFrame = targets[idx].getMaxFrame();
               if (targets[idx] instanceof PlayerState) {
                  gameState.playTempAction(1, 1, true);
                  // At the animation peak, the player takes the hit but the hit reaction is not
                  // rendered.
                  if (gameState.isAnimPeak()) {
                     gameState.stopAnim();
                     hit = true;
                     continue;
                  }
                  gameState.stopAnim();
                  gameState.isAttacking = true;
                  targets[idx].render(target, maxFrame, true);
               } else {
                  source.threat = 2;
                  ((BattleUnit)targets[idx]).addThreat(source);
                  int delay = target.actions.getTotalDuration(maxFrame);
                  ((BattleUnit)targets[idx]).setTimer(delay);
                  BattleUnit.acquireSlot();
                  ((BattleUnit)targets[idx]).engaged = true;
                  ((BattleUnit)targets[idx]).playAnimation(1, 1, true);
                  if (((BattleUnit)targets[idx]).canAttackNow()) {
                     targets[idx].render(target, maxFrame, true);
                  }
               }

               hit = true;
            }
         }
      }

      return hit;
   }

   private static boolean checkCellOverlap(Unit actor, Unit other, int side) {
      short[] bodyBox = boxB;
      short[] actorMin = rectAMin;
      short[] actorMax = rectAMax;
      short[] otherMin = rectBMin;
      short[] otherMax = rectBMax;
      System.arraycopy(actor.actions.getBodyBox(actor.frameId), 0, bodyBox, 0, bodyBox.length);
      setPoint(actorMin, actor.posX + bodyBox[0], actor.posY + bodyBox[1]);
      setPoint(actorMax, actor.posX + bodyBox[2], actor.posY + bodyBox[3]);
      if (sameOrigin(actorMin, actorMax)) {
         return false;
      }
      if (side == 0) {
         setPoint(otherMin, other.posX + other.boundLeft, other.posY + other.boundTop);
         setPoint(otherMax, other.posX + other.boundRight, other.posY + other.boundBottom);
      } else {
         short[] attackBox = boxA;
         System.arraycopy(other.actions.getAttackBox(other.frameId), 0, attackBox, 0, attackBox.length);
         setPoint(otherMin, other.posX + attackBox[0], other.posY + attackBox[1]);
         setPoint(otherMax, other.posX + attackBox[2], other.posY + attackBox[3]);
      }

      return rectsOverlap(actorMin, actorMax, otherMin, otherMax);
   }

   private static boolean sameOrigin(short[] p1, short[] p2) {
      return p1[0] == p2[0] && p1[1] == p2[1];
   }

   private static boolean rectsOverlap(short[] aMin, short[] aMax, short[] bMin, short[] bMax) {
      // Edges are inclusive, so boxes that merely touch count as overlapping. For example, x 0..10
      // and x 10..20 overlap.
      return bMax[1] >= aMin[1] && bMin[1] <= aMax[1] && bMax[0] >= aMin[0] && bMin[0] <= aMax[0];
   }

   /**
    * 18 件の画像レコードのうち、指定されたインデックスの画像だけを読み込む
    */
   private static Bitmap[] loadSprites(String path, int[] indices, int total) throws IOException {
      Bitmap[] result = new Bitmap[indices.length];
      openDataStream(path);
      // Exactly 18 records are walked in order. Each one is either read or skipped, which keeps
      // the stream aligned with the next record's length field.
      for (int i = 0; i < 18; ++i) {
         int dest = -1;
         // If an index appears twice, only its first position is filled. Indices outside 0..17
         // leave their slot null.
         for (int j = 0; j < indices.length; ++j) {
            if (i != indices[j]) continue;
            dest = j;
            break;
         }
         if (dest != -1) {
            result[dest] = readSprite();
            continue;
         }
         skipSpriteRecord();
      }
      closeSpriteStream();
      return result;
   }

   /**
    * システム情報を保存用バイト配列にエンコードする
    */
   private static byte[] encodeSaveData() {
      ByteArrayOutputStream buffer = null;
      try {
         buffer = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(buffer);
         output.writeInt(6);
         output.writeInt(lastScriptArg);
         output.writeInt(hoverIndex);
         output.writeInt(levelMultiplier);
         output.writeInt(frameNo);
         output.writeBoolean(bypassItemLimit);
         // Field order defines the save format, and a reader must follow it exactly. pauseTicks
         // and savedFlagB are reduced to 0 or 1, so their actual values are not kept.
         output.writeInt(pauseTicks == 0 ? 0 : 1);
         output.writeInt(savedFlagB == 0 ? 0 : 1);
         output.writeBoolean(PromoDialog.smsEnabled);
         // The count and each entry are written as single bytes, keeping only their low 8 bits.
         output.writeByte(PromoDialog.sentCounts.length);
         for (int i = 0; i < PromoDialog.sentCounts.length; ++i) {
            output.writeByte(PromoDialog.sentCounts[i]);
         }
      } catch (IOException exception) {
      }
      return buffer.toByteArray();
   }

   private static void dismissMessageOnKey() {
      if (messagePanelOpen && messageLayout == 0 && consumeAnyKey()) {
         // The first press jumps the tick to messageWidth + 10; a later press sets messageOpenFrames to 30.
         if (messagePanelWidth < messageWidth + 10) {
            messagePanelWidth = messageWidth + 10;
         } else {
            messageOpenFrames = 30;
         }
         if (messageMode == 2 || messageMode == 3) {
            messageMode = 0;
            runPendingScript();
         }
         resetInputFlags();
      }
   }

   /**
    * カウンタ配列をゼロクリアし、フラグを下ろす。
    */
   private static void clearCache() {
      for (int i = 0; i < itemCounts.length; ++i) {
         itemCounts[i] = 0;
      }
      cacheValid = false;
   }

   /**
    * 長さ付きの画像レコードを1件読み飛ばす
    */
   public static void skipSpriteRecord() {
      try {
         byte[] lenBytes = new byte[4];
         inputStream.readFully(lenBytes);
         int dataLength = GameCanvas.decodeInt(lenBytes, 0);
         // The skip distance is the record's length prefix, the same value readSprite uses.
         inputStream.skipBytes(dataLength);
      } catch (Exception exception) {
      }
   }

   /**
    * ストリームから画像データを読み、PNG のヘッダとチャンクを組み立てて画像を生成する。
    */
   public static Bitmap readSprite() {
      Bitmap result = null;
      byte[] lenBytes = new byte[4];
      try {
         inputStream.readFully(lenBytes);
         int dataLength = GameCanvas.decodeInt(lenBytes, 0);
         short flashFrame = inputStream.readShort();
         short subMenuState = inputStream.readShort();
         int paletteCount = inputStream.readByte() & 0xFF;
         // The record length counts the two shorts and the palette byte already read, so
         // dataLength - 5 bytes remain. With dataLength 100, outLen is 148 and 95 bytes are read
         // into offsets 41..135, leaving the last 12 bytes for the closing chunk.
         int outLen = dataLength + 48;
         byte[] png = new byte[outLen];
         inputStream.readFully(png, 41, outLen - 41 - 12);
         // The PNG header is assembled around the stream bytes: 0..7 signature, 8 chunk length 13,
         // 12 chunk type, 16 width, 20 height, 24 bit depth 8, 25 colour type 3 followed by three
         // zero bytes, and 29 that chunk's CRC.
         GameCanvas.writeIntBigEndian(png, 0, headerA);
         GameCanvas.writeIntBigEndian(png, 4, headerB);
         GameCanvas.writeIntBigEndian(png, 8, 0xD);
         GameCanvas.writeIntBigEndian(png, 12, headerC);
         GameCanvas.writeIntBigEndian(png, 16, flashFrame);
         GameCanvas.writeIntBigEndian(png, 20, subMenuState);
         png[24] = 8;
         GameCanvas.writeIntBigEndian(png, 25, 0x3000000);
         byte[] crcInput = GameCanvas.buildHeader(flashFrame, subMenuState);
         GameCanvas self = GameCanvas.instance;
         int crcLen = crcInput.length;
         // The CRC table lives on GameCanvas.instance and is built on first use, so instance must
         // be set before the first sprite is read.
         if (GameCanvas.crcReady == 0) {
            for (int n = 0; n < 256; ++n) {
               long c = n;
               for (int k = 0; k < 8; ++k) {
                  if ((int)(1L & c) != 0) {
                     c = 0xEDB88320L ^ c >> 1;
                     continue;
                  }
                  c >>= 1;
               }
               self.crcTable[n] = c;
            }
            GameCanvas.crcReady = 1;
         }
         // This is standard CRC-32: start with all ones, shift right through the table, and invert
         // at the end. The (int) cast keeps the low 32 bits for writing.
         long crc = 4294967295L;
         for (int i = 0; i < crcLen; ++i) {
            crc = self.crcTable[(int)(crc ^ (long)(crcInput[i] & 0xFF)) & 0xFF] ^ crc >> 8;
         }
         GameCanvas.writeIntBigEndian(png, 29, (int)(crc ^ 0xFFFFFFFFL));
         // The next chunk's length is three bytes per palette entry, so 16 colours give 48. Its
         // data, its CRC and the chunks after it come from the stream unchanged.
         GameCanvas.writeIntBigEndian(png, 33, paletteCount * 3);
         GameCanvas.writeIntBigEndian(png, 37, 1347179589);
         // The final 12 bytes form a chunk with zero data length: its length, its type, and a
         // fixed CRC.
         GameCanvas.writeIntBigEndian(png, outLen - 12, 0);
         GameCanvas.writeIntBigEndian(png, outLen - 8, 1229278788);
         GameCanvas.writeIntBigEndian(png, outLen - 4, -1371381630);
         result = Bitmap.createImage(png, 0, outLen);
      } catch (Exception e) {
      }
      return result;
   }

   /**
    * 画像読み込み用ストリームを閉じる
    */
   public static void closeSpriteStream() {
      try {
         inputStream.close();
         // If close throws, inputStream stays set and the collection and pause are skipped.
         inputStream = null;
         System.gc();
         long waitTime = 100;
         try {
            Thread.sleep(waitTime);
         } catch (Exception e) {
         }
      } catch (IOException e) {
         return;
      }
   }

   /**
    * プレイヤーと重なった最初の対象を処理する
    */
   private static void pickUpDrop() {
      short[] bodyBox = boxA;
      int i = 0;

      while (true) {
         BattleUnit item;
         if (i >= dropCount) {
            return;
         }

         item = actors[dropList[i]];
         System.arraycopy(gameState.currentSprite.actions.getBodyBox(gameState.currentSprite.frameId), 0, bodyBox, 0, bodyBox.length);
         short[] playerMin = rectAMin;
         short[] playerMax = rectAMax;
         short[] itemMin = rectBMin;
         short[] itemMax = rectBMax;
         setPoint(playerMin, gameState.currentSprite.posX + bodyBox[0], gameState.currentSprite.posY + bodyBox[1]);
         setPoint(playerMax, gameState.currentSprite.posX + bodyBox[2], gameState.currentSprite.posY + bodyBox[3]);
         // The pickup box is 16 wide and 16 tall, standing on the spare point: x from -8 to +8, y
         // from -16 to 0.
         setPoint(itemMin, item.dropX - 8, item.dropY - 16);
         setPoint(itemMax, item.dropX + 8, item.dropY);
         if (rectsOverlap(playerMin, playerMax, itemMin, itemMax)) {
            // A negative dropCode is gold. Otherwise dropCode encodes group*1000 + index, so 2015
            // gives group 2, index 15.
            if (item.dropCode < 0) {
               gameState.gainGold(item.spawnCount);
               removeDrop(i);
               showItemMessage(item.dropCode, item.dropCode, item.spawnCount, false);
            } else if (gameState.addItemWithMessage(item.dropCode / 1000, item.dropCode % 1000, item.spawnCount, item.visible)) {
               removeDrop(i);
               if (!item.visible) {
                  showItemMessage(item.dropCode / 1000, item.dropCode % 1000, item.spawnCount, false);
               }

               item.visible = false;
            } else {
               // When addItem refuses, the item stays in the list and a notice is shown.
               showTimedMessage(helpLabels[11], 1);
            }
            // Only the first overlapping item is handled per call.
            break;
         }

         ++i;
      }

   }

   /**
    * /mag_ 画像の読み込み
    */
   private void loadMagnetImages() {
      for (int i = 0; i < this.effectSlots.length; ++i) {
         // One image per slot: /mag_0.png and /mag_1.png for the two slots.
         this.effectSlots[i] = loadImage(new StringBuffer().append("/mag_").append(i).append(".png").toString());
      }
   }

   private void beginRound() {
      int currentFrame = gameState.getAnimFrame();
      gameState.render(Unit.units[actorUnitIndex], currentFrame, true);
      actionLocked = true;
      gameState.facing = -4;
      gameState.updateStatusFlags();
      // isAnimLast takes precedence over isAnimStep. The two cases differ in dash reach (16 vs 32)
      // and in the skill-slot setup above power level 9.
      if (gameState.isAnimLast()) {
         dashInProgress = true;
         dashReach = 16;
         updateScene();
      } else if (gameState.isAnimStep()) {
         dashInProgress = true;
         dashReach = 32;
         updateScene();
         if (PlayerState.powerLevel > 9) {
            gameState.initSkillSlots();
         }
      }

   }

   /**
    * 表示中の各ユニットとプレイヤーのダメージ表示を描画する
    */
   private static void drawUnits() {
      if (actors != null) {
         for (int i = 0; i < actors.length; ++i) {
            // Every actors entry must be non-null. The player's numbers are drawn last, so they
            // appear on top.
            if (!actors[i].hidden) {
               actors[i].drawDamageNumbers(screenBuffer, cameraX, cameraY);
            }
         }
         gameState.drawDamageNumbers(screenBuffer, cameraX, cameraY);
      }
   }

   private boolean moveAllUnits() {
      boolean result = false;
      for (int i = 0; i < gameState.tick; ++i) {
         BattleUnit unit = actors[gameState.getStat(i)];
         // Every unit is tried; one hit does not stop the loop.
         if (checkUnitHit(unit, unit.getSprite())) {
            result = true;
         }
      }
      return result;
   }

   private boolean moveUnitsAndRemoveDead() {
      boolean result = false;
      for (int i = 0; i < gameState.hitUnitCount; ++i) {
         BattleUnit actor = actors[gameState.getHitUnit(i)];
         Unit unit = actor.getSprite();
         if (unit.actionDone) {
            if (!actor.dead) {
               actor.chooseWait(actor.facing);
               actor.actor.loop = true;
            }
            actor.turnOver = true;
            actor.setIdle(true);
            gameState.removeHitUnit(i);
            // Stepping i back after removeHitUnit keeps the element that shifted down from being
            // skipped. At index 0 the call returns, leaving later units for the next call.
            if (i <= 0) {
               return result;
            }
            --i;
         }
         if (checkUnitHit(actor, unit)) {
            result = true;
         }
      }
      return result;
   }

   /**
    * 向きに応じた待機フレームをプレイヤーに設定する
    */
   public static void setIdleFrame() {
      if (gameState.isAttacking || gameState.facing == -4) {
         return;
      }
      // facing 0..3 maps to frames 1, 10, 19 and 28, nine apart. Other values leave the frame as it
      // is.
      if (gameState.facing == 3) {
         gameState.render(Unit.units[PlayerState.selectedSlot], 28, false);
      } else if (gameState.facing == 2) {
         gameState.render(Unit.units[PlayerState.selectedSlot], 19, false);
      } else if (gameState.facing == 0) {
         gameState.render(Unit.units[PlayerState.selectedSlot], 1, false);
      } else if (gameState.facing == 1) {
         gameState.render(Unit.units[PlayerState.selectedSlot], 10, false);
      }
   }

   private static void updateStatusFlags() {
      // The mask is rebuilt from scratch on each call. Bits 40 and 44 are always set.
      eventMask = 0l;
      setEventBit(40);
      setEventBit(44);
      if (Unit.layer < 0) {
         Unit.layer = 0;
      }

      int length = charMap[Unit.layer].length;
      // Each charMap row holds pairs, and only the second value of each pair is a flag bit.
      for (int i = 1; i < length; i += 2) {
         setEventBit(charMap[Unit.layer][i]);
      }

      if (PlayerState.autoUseItems) {
         setEventBit(16);
         setEventBit(42);
         if (SubGeneral.selectedIndex >= 0) {
            setEventBit(SubGeneral.getSubGeneral(SubGeneral.selectedIndex).portraitId);
         }
      }

      Assets.loadMasked(Unit.layerMask | eventMask);
      Unit.linkActions();
   }

   public static void prepareStageUnits() {
      int i;
      for(i = 0; i < Unit.unitCount; ++i) {
         if (PlayerState.autoUseItems && Unit.units[i].solid && Unit.units[i].fixed && Unit.units[i].spriteKey != 0) {
            // Capacity grows to actorUnitCount + 5, so a full list of 5 grows to 10. actorUnitCount is not reset
            // here, so entries accumulate across calls.
            if (actorUnitCount >= actorUnitCapacity) {
               short[] grown = new short[actorUnitCount + 5];
               System.arraycopy(actorUnitIds, 0, grown, 0, actorUnitCount);
               actorUnitIds = new short[actorUnitCount + 5];
               actorUnitIds = grown;
               actorUnitCapacity = actorUnitCount + 5;
            }

            actorUnitIds[actorUnitCount] = (short)i;
            ++actorUnitCount;
         }

         if (Unit.units[i].solid && Unit.units[i].disabled && Unit.units[i].params != null) {
            if (Unit.units[i].params[0] == 16) {
               // A param value of -1 means no id, and such units stay disabled.
               if (gameState.findCollectedId(Unit.units[i].params[6]) < 0 && Unit.units[i].params[6] != -1) {
                  Unit.units[i].disabled = false;
               }
            } else if (Unit.units[i].params[0] == 15) {
               if (gameState.findCollectedId(PlayerState.shiftedId(Unit.units[i].params[3])) < 0 && Unit.units[i].params[3] != -1) {
                  Unit.units[i].disabled = false;
               }
            } else if (Unit.units[i].params[0] == 11) {
               if (gameState.findCollectedId(Unit.units[i].params[2]) < 0 && Unit.units[i].params[2] != -1) {
                  // Code 11 is converted to code 1 when re-enabled.
                  Unit.units[i].params[0] = 1;
                  Unit.units[i].disabled = false;
               }
            } else if (Unit.units[i].params[0] == 1017 && gameState.findCollectedId(PlayerState.shiftedId(Unit.units[i].params[5])) >= 0) {
               Unit.units[i].disabled = false;
            }
         }

         if (Unit.units[i].actions != null) {
            Unit.units[i].setAction(Unit.units[i].actionId, true);
         }
      }

   }

   private static void resetRoundState() {
      gameState.isMoving = false;
      gameState.isAttacking = false;
      gameState.clearHitUnits();
      gameState.resetBattleState();
      actionLocked = false;
      dashInProgress = false;
      // The dash reach chosen by beginRound carries over into dashDistance.
      dashDistance = dashReach;
      autoSave2 = true;
      cameraLimit = cameraSpeed;
   }

   /**
    * 重なりが外れたオーバーレイを外し、空になったエントリを取り除く
    */
   private void resolveTurnQueue() {
      for (int i = 0; i < entries.size(); ++i) {
         Combatant owner = (Combatant) entries.elementAt(i);
         if (owner == null) {
            removeEntry(i--);
            continue;
         }
         for (int j = 0; j < owner.overlays.size(); ++j) {
            Unit overlay = (Unit) owner.overlays.elementAt(j);
            if (!collides(owner.getAnchor(), overlay)) {
               owner.removeOverlayAt(j--);
               if (overlay != null) {
                  // An overlay that is the player's sprite decrements the player's item. A monster
                  // overlay is released from that actor instead.
                  if (overlay.equals(gameState.currentSprite)) {
                     gameState.removeOverlay(owner.getAnchor());
                  } else if (overlay.monsterIndex >= 0) {
                     actors[overlay.monsterIndex].removeOverlay(owner.getAnchor());
                  }
               }
            }
         }
         if (owner.overlays.size() == 0) {
            removeEntry(i--);
         }
      }
   }


   // Finds the free distance ahead of the player in its facing direction,
   // stopping at blocked map cells (value 1) and at other solid units.
   private static void updateScene() {
      // The frame box goes into shared scratch arrays, so this method must not be reentered.
      // Offsets 0 and 1 are the min corner and 2 and 3 the max corner, and the box must hold at
      // least boxA.length values.
      short[] boxA = GameCanvas.boxA;
      System.arraycopy(gameState.currentSprite.actions.getBodyBox(gameState.currentSprite.frameId)
         , 0, boxA, 0, boxA.length);
      short[] boxB = GameCanvas.boxB;
      short[] rectAMin = GameCanvas.rectAMin;
      short[] rectAMax = GameCanvas.rectAMax;
      short[] rectBMin = GameCanvas.rectBMin;
      short[] rectBMax = GameCanvas.rectBMax;
      lastPlayerY = gameState.currentSprite.posY;
      // Facing 2 looks toward smaller x, 3 toward larger x, 0 toward smaller y and 1 toward larger
      // y. Any other value leaves dashDistance and foundCount unchanged. The look-ahead is at most
      // dashReach pixels and is clamped to the map, whose cells are 16 pixels square with blocked
      // cells marked 1 in cellTypes.
      if (gameState.facing == 2) {
         int px = gameState.posX + boxA[0];
         int py = gameState.posY + boxA[3];
         int limitX = gameState.posX + boxA[0] - dashReach;
         int posY = gameState.posY;
         int limitY = boxA[1] + posY;
         if (limitX < 0) {
            limitX = 0;
         }

         int minCellX = limitX / 16;
         int minCellY = limitY / 16;
         int cellX = px / 16;
         // An edge lying exactly on a cell boundary belongs to the lower cell, so py = 32 starts
         // the scan in row 1, not row 2. Every exclusive far edge below uses the same rule.
         int cellY = py % 16 == 0 ? py / 16 - 1 : py / 16;
         int hit = 0;

         for (; cellX >= minCellX; cellX--) {
            for (int j = cellY; j >= minCellY; j--) {
               if (cellTypes[mapWidth * j + cellX] == 1) {
                  // The limit snaps to the near side of the first blocked cell. Example: posX 100,
                  // boxA[0] -8 and dashReach 40 give px 92 and a scan of columns 5 down to 3. A
                  // blocked cell in column 4 sets limitX to 80, so dashDistance becomes 12.
                  limitX = (cellX + 1) * 16;
                  hit = 1;
                  break;
               }
            }

            if (hit == 1) {
               break;
            }
         }

         // Every other enabled unit with an aura is tested against the swept strip. For each hit
         // the unit's edge facing the player is recorded. The nearest one replaces the map limit
         // only when it is closer.
         foundCount = 0;

         for (int k = 0; k < Unit.unitCount; k++) {
            Unit unit = Unit.units[k];
            if (!unit.disabled && unit.hasAura && !unit.equals(gameState.currentSprite)) {
               System.arraycopy(unit.actions.getBodyBox(unit.frameId), 0, boxB, 0, boxB.length);
               setPoint(rectAMin, limitX, limitY);
               setPoint(rectAMax, px, py);
               setPoint(rectBMin, unit.posX + boxB[0], unit.posY + boxB[1]);
               setPoint(rectBMax, unit.posX + boxB[2], unit.posY + boxB[3]);
               if (!sameOrigin(rectBMin, rectBMax)) {
                  boolean result = rectsOverlap(rectAMin, rectAMax, rectBMin, rectBMax);
                  if (result == true) {
                     // foundX must have room for every unit that can overlap, up to Unit.unitCount
                     // entries.
                     foundX[foundCount] = (short)(unit.posX + boxB[2]);
                     foundCount++;
                  }
               }
            }
         }

         int dist = px - limitX;

         for (int m = 0; m < foundCount; m++) {
            short result = foundX[m];
            int ds = Math.abs(result - px);
            if (ds < dist) {
               dist = ds;
               limitX = result;
            }
         }

         dashDistance = px - limitX;
      } else if (gameState.facing == 3) {
         int px = gameState.posX + boxA[2];
         int py = gameState.posY + boxA[1];
         int limitX = gameState.posX + boxA[2] + dashReach;
         int posY = gameState.posY;
         int limitY = boxA[3] + posY;
         if (limitX > mapWidth * 16) {
            limitX = mapWidth * 16;
         }

         int minCellX = limitX % 16 == 0 ? limitX / 16 - 1 : limitX / 16;
         int minCellY = limitY % 16 == 0 ? limitY / 16 - 1 : limitY / 16;
         int cellX = px % 16 == 0 ? px / 16 - 1 : px / 16;
         int cellY = py / 16;
         int hit = 0;

         for (; cellX <= minCellX; cellX++) {
            for (int j = cellY; j <= minCellY; j++) {
               if (cellTypes[mapWidth * j + cellX] == 1) {
                  limitX = cellX * 16;
                  hit = 1;
                  break;
               }
            }

            if (hit == 1) {
               break;
            }
         }

         foundCount = 0;

         for (int k = 0; k < Unit.unitCount; k++) {
            Unit unit = Unit.units[k];
            if (!unit.disabled && unit.hasAura && !unit.equals(gameState.currentSprite)) {
               System.arraycopy(unit.actions.getBodyBox(unit.frameId), 0, boxB, 0, boxB.length);
               setPoint(rectAMin, px, py);
               setPoint(rectAMax, limitX, limitY);
               setPoint(rectBMin, unit.posX + boxB[0], unit.posY + boxB[1]);
               setPoint(rectBMax, unit.posX + boxB[2], unit.posY + boxB[3]);
               if (!sameOrigin(rectBMin, rectBMax)) {
                  boolean result = rectsOverlap(rectAMin, rectAMax, rectBMin, rectBMax);
                  if (result == true) {
                     foundX[foundCount] = (short)(unit.posX + boxB[0]);
                     foundCount++;
                  }
               }
            }
         }

         int dist = limitX - px;

         for (int m = 0; m < foundCount; m++) {
            short result = foundX[m];
            int ds = Math.abs(result - px);
            if (ds < dist) {
               dist = ds;
               limitX = result;
            }
         }

         dashDistance = limitX - px;
      } else if (gameState.facing == 0) {
         int px = gameState.posX + boxA[2];
         int py = gameState.posY + boxA[1];
         int qx = gameState.posX + boxA[0];
         int posY = gameState.posY;
         int limitY = boxA[1] + posY - dashReach;
         if (limitY < 0) {
            limitY = 0;
         }

         int minCellX = qx / 16;
         int minCellY = limitY / 16;
         int cellX = px % 16 == 0 ? px / 16 - 1 : px / 16;
         int cellY = py / 16;
         int hit = 0;

         for (; cellY >= minCellY; cellY--) {
            for (int j = cellX; j >= minCellX; j--) {
               if (cellTypes[mapWidth * cellY + j] == 1) {
                  limitY = (cellY + 1) * 16;
                  hit = 1;
                  break;
               }
            }

            if (hit == 1) {
               break;
            }
         }

         foundCount = 0;

         for (int k = 0; k < Unit.unitCount; k++) {
            Unit unit = Unit.units[k];
            if (!unit.disabled && unit.hasAura && !unit.equals(gameState.currentSprite)) {
               System.arraycopy(unit.actions.getBodyBox(unit.frameId), 0, boxB, 0, boxB.length);
               setPoint(rectAMin, qx, limitY);
               setPoint(rectAMax, px, py);
               setPoint(rectBMin, unit.posX + boxB[0], unit.posY + boxB[1]);
               setPoint(rectBMax, unit.posX + boxB[2], unit.posY + boxB[3]);
               if (!sameOrigin(rectBMin, rectBMax)) {
                  boolean result = rectsOverlap(rectAMin, rectAMax, rectBMin, rectBMax);
                  if (result == true) {
                     foundX[foundCount] = (short)(unit.posY + boxB[3]);
                     foundCount++;
                  }
               }
            }
         }

         int dist = py - limitY;

         for (int m = 0; m < foundCount; m++) {
            short result = foundX[m];
            int ds = Math.abs(result - py);
            if (ds < dist) {
               dist = ds;
               limitY = result;
            }
         }

         dashDistance = py - limitY;
      } else if (gameState.facing == 1) {
         int px = gameState.posX + boxA[0];
         int py = gameState.posY + boxA[3];
         int qx = gameState.posX + boxA[2];
         int posY = gameState.posY;
         int limitY = boxA[3] + posY + dashReach;
         if (limitY > mapRows * 16) {
            limitY = mapRows * 16;
         }

         int minCellX = qx % 16 == 0 ? qx / 16 - 1 : qx / 16;
         int minCellY = limitY % 16 == 0 ? limitY / 16 - 1 : limitY / 16;
         int cellX = px / 16;
         int cellY = py % 16 == 0 ? py / 16 - 1 : py / 16;
         int hit = 0;

         for (; cellY <= minCellY; cellY++) {
            for (int j = cellX; j <= minCellX; j++) {
               if (cellTypes[mapWidth * cellY + j] == 1) {
                  limitY = cellY * 16;
                  hit = 1;
                  break;
               }
            }

            if (hit == 1) {
               break;
            }
         }

         foundCount = 0;

         for (int k = 0; k < Unit.unitCount; k++) {
            Unit unit = Unit.units[k];
            if (!unit.disabled && unit.hasAura && !unit.equals(gameState.currentSprite)) {
               System.arraycopy(unit.actions.getBodyBox(unit.frameId), 0, boxB, 0, boxB.length);
               setPoint(rectAMin, px, py);
               setPoint(rectAMax, qx, limitY);
               setPoint(rectBMin, unit.posX + boxB[0], unit.posY + boxB[1]);
               setPoint(rectBMax, unit.posX + boxB[2], unit.posY + boxB[3]);
               if (!sameOrigin(rectBMin, rectBMax)) {
                  boolean result = rectsOverlap(rectAMin, rectAMax, rectBMin, rectBMax);
                  if (result == true) {
                     foundX[foundCount] = (short)(unit.posY + boxB[1]);
                     foundCount++;
                  }
               }
            }
         }

         int dist = limitY - py;

         for (int m = 0; m < foundCount; m++) {
            short result = foundX[m];
            int ds = Math.abs(result - py);
            if (ds < dist) {
               dist = ds;
               limitY = result;
            }
         }

         dashDistance = limitY - py;
      }
   }

   private static void triggerVisibleObjects() {
      // Does nothing until rewardTable is set.
      if (PlayerState.chapterRewards != null) {
         for (int i = 0; i < Unit.selectableCount; i++) {
            Unit unit = Unit.units[Unit.selectableIds[i]];
            if (isMountedUnit(unit)) {
               // Every rewardTable row whose column 3 equals this unit's params[1] is flagged, so
               // several rows can match one unit.
               for (int j = 0; j < PlayerState.chapterRewards.length; j++) {
                  if (PlayerState.chapterRewards[j][3] == unit.params[1]) {
                     setProperty(unit, j, 0);
                  }
               }
            }
         }
      }
   }

   public static void updateWorldObjects() {
      for (int u = 0; u < Unit.selectableCount; u++) {
         Unit unit = Unit.units[Unit.selectableIds[u]];
         if (isMountedUnit(unit) && unit.properties != null) {
            for (int f = 0; f < getFrameCount(unit); f++) {
               byte rewardIndex = unit.properties[f][0];
               short rewardA = PlayerState.chapterRewards[rewardIndex][0];
               short rewardB = PlayerState.chapterRewards[rewardIndex][1];
               // Column 0 of a frame row indexes rewardTable and column 1 is recomputed on every
               // pass. The row is removed once reward A is active. It is set to 3 while a required
               // reward B is not active, set to 1 while A has not been collected, and left at 0
               // otherwise.
               unit.properties[f][1] = 0;
               if (rewardB != -1 && gameState.findCollectedId(rewardB) < 0 || gameState.findCollectedId(rewardA) >= 0) {
                  if (gameState.findCollectedId(rewardA) >= 0) {
                     int count = getFrameCount(unit);
                     if (count == 1 && f == 0) {
                        // The last remaining row clears the table to null rather than leaving an
                        // empty array.
                        unit.properties = null;
                     } else {
                        // drop entry f and shrink the table by one row
                        int[] sizes = new int[]{count - 1, 2};
                        byte[][] rebuilt = (byte[][])Array.newInstance(byte.class, sizes);
                        // arraycopy within one array behaves as if it went through a temporary
                        // copy, so shifting rows f + 1 onward down by one is correct although the
                        // ranges overlap. Only the first count - 1 rows then go into the new
                        // table, and the row arrays are shared rather than copied.
                        System.arraycopy(unit.properties, f + 1, unit.properties, f, count - f - 1);
                        System.arraycopy(unit.properties, 0, rebuilt, 0, rebuilt.length);
                        unit.properties = null;
                        unit.properties = rebuilt;
                        f--;
                     }
                  } else {
                     unit.properties[f][1] = 3;
                  }
               } else if (gameState.findCollectedId(rewardA) < 0) {
                  unit.properties[f][1] = 1;
               }
            }
         }
      }

      for (int q = 0; q < gameState.questCount; q++) {
         if (gameState.quests[q].completed) {
            int questTarget = gameState.quests[q].progress;
            // unit stays null when no mounted selectable unit matches the quest target, and
            // setProperty is then called with null.
            Unit unit = null;

            for (int w = 0; w < Unit.selectableCount; w++) {
               unit = Unit.units[Unit.selectableIds[w]];
               if (isMountedUnit(unit) && questTarget == unit.params[1]) {
                  break;
               }

               unit = null;
            }

            setProperty(unit, gameState.quests[q].stage, 2);
         }
      }
   }

   /**
    * Runs the touch and confirm events of on-screen selectable units, with params[0] selecting the
    * event type. Starting a script breaks out of the loop, so the remaining units wait for the
    * next call. Nothing runs while fading is set or the forge scene is shown.
    */
   private void processObjectEvents() {
      if (!fading && !MainScreen.inForgeScene) {
         int blocked = 0;

         for (int u = 0; u < Unit.selectableCount; u++) {
            Unit unit = Unit.units[Unit.selectableIds[u]];
            if (unit.onScreen) {
               if (unit.params[0] == 0) {
                  if (checkCellOverlap(gameState.currentSprite, unit, 0)
                     && (unit.params[3] == -1 || gameState.findCollectedId(unit.params[3]) >= 0)) {
                     // Type 0 fires on contact without a key and is disarmed before the script
                     // check, so it never fires twice, even when the script is skipped.
                     unit.params[0] = -1;
                     if (gameState.findCollectedId(PlayerState.shiftedId(unit.params[1])) < 0) {
                        PlayerState.lastChapter = unit.params[1];
                        gameState.facing = gameState.getActiveDirection();
                        setIdleFrame();
                        battleLocked = false;
                        switchScript(0, PlayerState.lastChapter);
                        break;
                     }
                  }
               } else if (unit.params[0] == 2 && !unit.disabled) {
                  if (!consumeKey(keyBindings[4]) && !consumeKey(65536)) {
                     continue;
                  }

                  boolean result = checkCellOverlap(gameState.currentSprite, unit, 0);
                  if (result != true) {
                     continue;
                  }

                  short code = unit.params[3];
                  // Item codes pack kind * 1000 + id, so 5017 is kind 5, id 17. encodeBag
                  // writes the same packing.
                  int kind = code / 1000;
                  int id = code % 1000;
                  if (unit.spriteKey == 16 && unit.actionId != 9) {
                     if (kind == 5) {
                        if ((id == 8 || id == 16 || id == 17) && !bypassItemLimit) {
                           // The purchase's end closes MainScreen's dialogs, which act on the player.
                           activeScene.attachResources();
                           PromoDialog.showChestPrompt();
                        } else {
                           unit.setAction(9, true);
                           unit.loop = false;
                           unit.disabled = true;
                           showTimedMessage(new StringBuffer().append("你获得宝物:").append(BattleData.gemName(code)).
                              toString(), 2);
                           PlayerState.recordCollection(code);

                           // Every treasure entry holding this code is flagged, not only the first.
                           for (int k = 0; k < treasureIds.length; k++) {
                              if (treasureIds[k] == code) {
                                 treasureTaken[k] = true;
                              }
                           }
                        }
                     } else if (code == 7) {
                        gameState.tryAddItem(kind, id, 1);
                     }
                  }

                  if (gameState.findCollectedId(PlayerState.shiftedId(unit.params[1])) < 0) {
                     PlayerState.lastChapter = unit.params[1];
                     gameState.facing = gameState.getActiveDirection();
                     setIdleFrame();
                     battleLocked = false;
                     switchScript(0, PlayerState.lastChapter);
                     break;
                  }
               } else if (unit.params[0] == 1) {
                  boolean result = checkCellOverlap(gameState.currentSprite, unit, 1);
                  if (result != true) {
                     continue;
                  }

                  // Opening the chapter needs a confirm key, unlocked input, no bypassItem and the
                  // battle script loaded. Otherwise, unless input is locked or busy is set, the
                  // chapter name is only shown as a notice.
                  if ((consumeKey(keyBindings[4]) || consumeKey(65536))
                     && !inputLocked
                     && !gameState.bypassItem
                     && isScriptLoaded(battleCode)) {
                     PlayerState.npcTextIndex = unit.params[1];
                     if (unit.properties == null) {
                        PlayerState.startNpcDialog();
                     } else {
                        // With frames present the chapter is not started here. Instead the active
                        // cells are collected and this unit becomes the target.
                        collectActiveCells(unit.properties);
                        gameState.targetSprite = unit;
                        gameState.facing = gameState.getActiveDirection();
                     }
                  } else if (!inputLocked && !busy) {
                     messageHeld = true;
                     PlayerState.npcTextIndex = unit.params[1];
                     showPanel(PlayerState.npcName());
                  }
               } else {
                  if (unit.params[0] == 3 && !unit.disabled) {
                     if (!checkCellOverlap(gameState.currentSprite, unit, 0)) {
                        continue;
                     }

                     if (canInteract) {
                        fieldMenuShown = true;
                        String[] options;
                        if (firstFieldOnly) {
                           options = new String[1];
                           System.arraycopy(cityNames, 0, options, 0, 1);
                        } else {
                           // The list takes cityIndex names starting at cityNames[1], and index
                           // 0 is used only in first-field mode. cityNames therefore needs
                           // cityIndex + 1 entries.
                           options = new String[cityIndex];
                           System.arraycopy(cityNames, 1, options, 0, cityIndex);
                        }

                        if (activeScene == null) {
                           activeScene = new MainScreen();
                        }

                        activeScene.attachResources();
                        DialogPanel.openListDialog("`sH请选择战场", options, 156, 18, false);
                        blocked = 1;
                        continue;
                     }
                  } else {
                     if (unit.params[0] == 40 && !unit.disabled) {
                        if (!checkCellOverlap(gameState.currentSprite, unit, 0)) {
                           continue;
                        }

                        if (canInteract) {
                           if (unit.spriteKey == 53) {
                              short slot = unit.params[2];
                              refreshHelper();
                              lootOpen = true;
                              activeScene.onLoot(unit, slot, true);
                              PromoDialog.showBuyPrompt(unit, slot);
                              blocked = 1;
                              continue;
                           }

                           if (canInteract && unit.spriteKey == 16) {
                              short slot = unit.params[2];
                              refreshHelper();
                              lootOpen = true;
                              activeScene.onLoot(unit, slot, false);
                              blocked = 1;
                              continue;
                           }
                        }

                        blocked = 1;
                        continue;
                     }

                     if (unit.params[0] == 4) {
                        if (!consumeKey(keyBindings[4]) && !consumeKey(65536)) {
                           continue;
                        }

                        boolean result = checkCellOverlap(gameState.currentSprite, unit, 0);
                        // Setting params[0] to -1 once the quest step is accepted retires this
                        // unit from further events.
                        if (result == true && unit.params[0] == 4 && gameState.applyQuestProgress(unit.params[1], 1) == 1) {
                           unit.params[0] = -1;
                           unit.setAction(0, true);
                           unit.loop = false;
                        }
                        continue;
                     }

                     if (unit.params[0] == 6 && !unit.disabled) {
                        boolean result = checkCellOverlap(gameState.currentSprite, unit, 0);
                        if (result == true) {
                           if (forceEnd) {
                              continue;
                           }

                           // The exit data is latched into exitStage to exitMusic and exitAutoUse for a
                           // later step. While forceEnd is set, standing on the exit does nothing.
                           setCamera(cameraX, cameraY, cameraSpeed, false);
                           gameState.setFacing(unit.params[4]);
                           startTransition(false);
                           exitRequested = true;
                           exitStage = unit.params[1];
                           exitX = unit.params[2];
                           exitY = unit.params[3];
                           exitMusic = unit.params[5];
                           exitAutoUse = unit.hasShield;
                           flagEx = false;
                        }
                        continue;
                     }

                     if (unit.params[0] == 17 && !unit.disabled) {
                        boolean result = checkCellOverlap(gameState.currentSprite, unit, 0);
                        if (result == true) {
                           // params[2] is a latch. 0 means armed, 1 means the switch already
                           // toggled and stays put until the player steps off, and -1 only ever
                           // turns action 0 into 1.
                           if (unit.params[2] == 0) {
                              if (unit.spriteKey == 37 && unit.actionId == 0) {
                                 unit.setAction(1, true);
                              } else if (unit.spriteKey == 37 && unit.actionId == 1) {
                                 unit.setAction(0, true);
                              }

                              unit.params[2] = 1;
                           } else if (unit.params[2] == -1 && unit.spriteKey == 37 && unit.actionId == 0) {
                              unit.setAction(1, true);
                           }
                        } else if (unit.params[2] == 1) {
                           unit.params[2] = 0;
                        }
                        continue;
                     }

                     continue;
                  }

                  blocked = 1;
               }
            }
         }

         // canInteract drops for the next pass whenever the player stands on a menu or loot unit,
         // whether or not a menu opened. A menu therefore opens once on arrival, and again only
         // after a pass with no such overlap.
         if (blocked != 0) {
            canInteract = false;
         } else {
            canInteract = true;
         }
      }
   }

   // Occupied item slots: index followed by four values each.
   private static byte[] encodeBag() {
      byte[] bytes = null;

      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         int freeSlots = gameState.countFreeSlots();
         int count = PlayerState.itemSlotCount - freeSlots;

         for (int s = 0; s < 3; s++) {
            if (gameState.itemList[s] == null) {
               count--;
            }
         }

         // The header counts shorts, five per slot, so four slots give 20. It must equal five
         // times the number of non-null slots the loop below writes, or a reader will misparse the
         // stream.
         out.writeInt(count * 5);

         for (int s = 0; s < PlayerState.itemSlotCount; s++) {
            if (gameState.itemList[s] != null) {
               out.writeShort(s);
               // writeShort keeps only the low 16 bits, so a packed code above 32767 reads back
               // negative through readShort.
               out.writeShort(gameState.itemList[s].type * 1000 + gameState.itemList[s].itemId);
               out.writeShort(gameState.itemList[s].enhance);
               out.writeShort(gameState.itemList[s].count);
               out.writeShort(gameState.itemList[s].socketGem);
            }
         }

         bytes = byteStream.toByteArray();
      } catch (Exception e) {
      }

      return bytes;
   }

   private static byte[] encodeSkillStats() {
      ByteArrayOutputStream byteStream = null;

      try {
         byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);

         // Cooldowns come first, then damages, with no length prefix, so the reader must already
         // know both array lengths.
         for (int i = 0; i < gameState.skillCooldown.length; i++) {
            out.writeShort(gameState.skillCooldown[i]);
         }

         for (int i = 0; i < gameState.skillDamage.length; i++) {
            out.writeShort(gameState.skillDamage[i]);
         }
      } catch (IOException e) {
      }

      // On IOException the bytes written so far are returned.
      return byteStream.toByteArray();
   }

   private static byte[] encodeCollectedIds() {
      byte[] bytes;
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         // A count prefix is followed by one short per id. Ids outside the short range lose their
         // high bits.
         out.writeInt(gameState.idCount);

         for (int i = 0; i < gameState.idCount; i++) {
            out.writeShort(gameState.collectedIds[i]);
         }

         bytes = byteStream.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
         bytes = null;
      }

      return bytes;
   }


   /**
    * Readers must consume this exact order: stage count, then per stage its fixed fields, count
    * groups of four ints, prev/next, and branchCount triples. Returns null if any write throws.
    */
   private static byte[] encodeQuests() {
      byte[] data;
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeInt(gameState.questCount);

         for(int q = 0; q < gameState.questCount; ++q) {
            out.writeInt(gameState.quests[q].questId);
            out.writeInt(gameState.quests[q].progress);
            out.writeUTF(gameState.quests[q].title);
            out.writeUTF(gameState.quests[q].description);
            out.writeInt(gameState.quests[q].stage);
            out.writeBoolean(gameState.quests[q].completed);
            // Only the first count entries of each parallel array are written, so all four arrays
            // need at least count elements.
            int count = gameState.quests[q].count;
            out.writeInt(count);

            for(int i = 0; i < count; ++i) {
               out.writeInt(gameState.quests[q].needIds[i]);
               out.writeInt(gameState.quests[q].needMarks[i]);
               out.writeInt(gameState.quests[q].needMax[i]);
               out.writeInt(gameState.quests[q].haveCount[i]);
            }

            out.writeInt(gameState.quests[q].rewardExp);
            out.writeInt(gameState.quests[q].rewardGold);
            int branchCount = gameState.quests[q].rewardCount;
            out.writeInt(branchCount);

            for(int i = 0; i < branchCount; ++i) {
               out.writeInt(gameState.quests[q].rewardItems[i][0]);
               out.writeInt(gameState.quests[q].rewardItems[i][1]);
               out.writeInt(gameState.quests[q].rewardItems[i][2]);
            }
         }

         data = buffer.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
         data = null;
      }

      return data;
   }

   private static byte[] encodePlayerRecord() {
      byte[] data;
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeInt(currentStageId);
         out.writeInt(savedPosX);
         out.writeInt(savedPosY);
         out.writeBoolean(savedAutoUse);
         out.writeInt(gameState.getMaxHp());
         out.writeInt(gameState.mp);
         out.writeInt(gameState.luck);
         out.writeInt(gameState.vitality);
         out.writeInt(gameState.agility);
         out.writeInt(gameState.strength);
         out.writeInt(gameState.attackBonus);
         out.writeInt(gameState.defenseBonus);
         out.writeInt(gameState.expPoints);
         out.writeInt(currentState);
         out.writeInt(cityIndex);
         out.writeInt(actionCode);
         out.writeInt(gameState.goldAmount);
         out.writeInt(musicTrack);
         out.writeInt(itemCount);

         // Array lengths are not written, so a reader must already know progressTable's and
         // treasureTaken's sizes.
         for(int i = 0; i < BattleData.drops.length; ++i) {
            out.writeShort(BattleData.drops[i]);
         }

         for(int i = 0; i < treasureTaken.length; ++i) {
            out.writeBoolean(treasureTaken[i]);
         }

         // A null title becomes "" so the reader always finds a UTF string at this position.
         if (gameState.questTitle != null) {
            out.writeUTF(gameState.questTitle);
         } else {
            out.writeUTF("");
         }

         data = buffer.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
         data = null;
      }

      return data;
   }

   /**
    * Flattened row by row with no row lengths; the reader must rebuild the same shape.
    */
   private static byte[] encodeSlotState() {
      ByteArrayOutputStream buffer = null;

      try {
         buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);

         for(int row = 0; row < PlayerState.slotState.length; ++row) {
            for(int col = 0; col < PlayerState.slotState[row].length; ++col) {
               out.writeInt(PlayerState.slotState[row][col]);
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      // buffer is assigned before any write, so it is non-null here even after a caught
      // IOException.
      return buffer.toByteArray();
   }

   private static byte[] encodeCollectionCounts() {
      ByteArrayOutputStream buffer = null;

      try {
         buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);

         for(int row = 0; row < BattleData.collectionCounts.length; ++row) {
            for(int col = 0; col < BattleData.collectionCounts[row].length; ++col) {
               out.writeInt(BattleData.collectionCounts[row][col]);
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return buffer.toByteArray();
   }

   private static byte[] encodeSubGenerals() {
      int i = 0;
      ByteArrayOutputStream buffer = null;

      try {
         buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);

         // Each slot contributes two bytes; writeByte keeps only the low 8 bits of each value.
         for(; i < SubGeneral.slotStates.length; ++i) {
            out.writeByte(SubGeneral.slotStates[i][0]);
            out.writeByte(SubGeneral.slotStates[i][1]);
         }

         out.writeInt(SubGeneral.slotCount);
         out.writeBoolean(SubGeneral.revivePending);
         out.writeInt(SubGeneral.selectedIndex);
         out.writeInt(PlayerState.getSelectedGeneral());
         out.writeInt(SubGeneral.moraleValue);
         out.writeInt(PlayerState.comboCounter);
      } catch (IOException e) {
         e.printStackTrace();
      }

      return buffer.toByteArray();
   }

   private static byte[] encodeKeyBindings() {
      ByteArrayOutputStream buffer = null;

      try {
         buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);

         // Exactly 12 values; a shorter keyBindings throws an index exception, which this catch
         // does not handle.
         for(int i = 0; i < 12; ++i) {
            out.writeInt(keyBindings[i]);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return buffer.toByteArray();
   }

   private static byte[] encodeSlotLevels() {
      ByteArrayOutputStream buffer = null;

      try {
         buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);

         for(int i = 0; i < slotLevels.length; ++i) {
            out.writeInt(slotLevels[i]);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return buffer.toByteArray();
   }

   private static int clampValue(int value, int min, int max) {
      return value > max ? max : (value < min ? min : value);
   }

   private static int getFrameCount(Unit unit) {
      return unit.properties == null ? 0 : unit.properties.length;
   }

   /**
    * Turns the frame's box offsets into absolute bounds, then splits each into a 16-unit cell (>>
    * 4) and an offset within it (& 15). Example: 37 gives cell 2, offset 5. For negatives, -1
    * gives cell -1, offset 15.
    */
   private int prepareCollision(Unit unit, int dir, int distance, boolean canTurn) {
      // The frame region must hold at least boxA.length values; boxA is a shared buffer
      // overwritten here.
      System.arraycopy(unit.actions.getBodyBox(unit.frameId), 0, boxA, 0, boxA.length);
      this.bodyBounds[0] = unit.posX + boxA[0];
      this.bodyBounds[1] = unit.posY + boxA[1];
      this.bodyBounds[2] = unit.posX + boxA[2];
      this.bodyBounds[3] = unit.posY + boxA[3];
      int rightRemainder = this.bodyBounds[2] & 15;
      int bottomRemainder = this.bodyBounds[3] & 15;
      this.bodyCells[0] = this.bodyBounds[0] >> 4;
      this.bodyCells[1] = this.bodyBounds[1] >> 4;
      this.bodyCells[2] = this.bodyBounds[2] >> 4;
      this.bodyCells[3] = this.bodyBounds[3] >> 4;
      this.centerCell[0] = unit.posX >> 4;
      // Addition binds before the shift: posY plus half the top offset, then divided into cells.
      // posY 40 with top -16 gives (40 - 8) >> 4 = 2.
      this.centerCell[1] = unit.posY + (boxA[1] >> 1) >> 4;
      this.cellOffsets[0] = this.bodyBounds[0] & 15;
      this.cellOffsets[1] = this.bodyBounds[1] & 15;
      this.cellOffsets[2] = rightRemainder;
      this.cellOffsets[3] = bottomRemainder;
      return this.computeMove(unit, dir, distance, canTurn);
   }

   public static long readLong(DataInputStream stream) throws IOException {
      return stream.readLong();
   }

   public static Bitmap loadImage(String path) {
      try {
         return Bitmap.load(path);
      } catch (Exception e) {
         return null;
      }
   }

   public static void showItemMessage(int itemType, int itemId, int amount, boolean isManual) {
      messageShowing = true;
      messageStartMillis = frameTime;
      // A negative itemType means a currency amount; itemId is then ignored.
      if (itemType < 0) {
         message = new StringBuffer().append("获得 银两").append(amount).toString();
      } else if (isManual) {
         message = new StringBuffer().append("获得 ").append(BattleData.itemName(itemType, itemId)).append("兵器谱 x").append(amount).append("个").toString();
      } else {
         message = new StringBuffer().append("获得 ").append(BattleData.itemName(itemType, itemId)).append(" x").append(amount).append("个").toString();
      }

   }

   // Fills the screen with a grey that darkens by one step per call until the fade is complete.
   private static void drawGreyFade(Graphics g) {
      if (fadeStep < fadeFrames) {
         // Equal red, green and blue give a grey; fadeStep 10 gives 235, 0xEBEBEB. Both counters
         // start at 4, so nothing draws until fadeStep is lowered.
         int level = 255 - fadeStep * 2;
         if (level < 0) {
            level = 0;
         }

         drawPanelBackground(g, level | (level << 16 | level << 8));
         fadeStep++;
      }

   }

   private void drawIntroScene(Graphics g, int mode) {
      Assets.clipScreen(g);
      GameCanvas.painter.drawPanelStyle(g, 2, 0, 0, 240, 300, 3558784);
      Assets.drawPageAt(g, this.introImage, 0, 120, 150, 3);
      // Post-increment compares the old value, so the box scrolls from y -50 to 291 before
      // wrapping.
      if (titleLogoY++ > 290) {
         titleLogoY = -50;
      }

      Assets.drawPageAt(g, this.titleLogo, 0, titleLogoY, 20, 3);
      DialogPanel.drawSplash(g, 120, 150);
      if (mode == 0) {
         // Mode 0 advances dialogA by one frame per call.
         dialogA.setAction(0, false);
         dialogA.drawFrame(g, 120, 150, false, false, dialogA.frameId, 0);
         dialogA.actionDone = false;
         dialogA.advanceFrame();
      } else {
         dialogC.setAction(1, false);
         int bottomFrame = dialogC.actions.getPartIndex(1, 1);
         dialogA.drawFrame(g, 120, 228, false, false, bottomFrame, 0);
         DialogPanel.drawOutlinedRect(g, 0, 229, 240, 63, 0, 0);
         int lowerFrame = dialogC.actions.getPartIndex(1, 1);
         dialogA.drawFrame(g, 120, 292, false, false, lowerFrame, 0);
         int leftFrame = dialogC.actions.getPartIndex(1, 2);
         dialogA.drawFrame(g, 0, 229, false, false, leftFrame, 0);
         int rightFrame = dialogC.actions.getPartIndex(1, 2);
         dialogA.drawFrame(g, 240, 229, true, false, rightFrame, 0);
      }

   }

   public static void drawOverlay(Graphics g, int x, int y, int width, int height) {
      if (banner != null) {
         Assets.drawPageAt(g, banner, 0, x, y, 36);
      }

   }

   private static void fillArea(Graphics g, int x, int y, int width, int height, int color) {
      Assets.clipScreen(g);
      g.setColor(color);
      g.fillRect(x, y, width, height);
   }

   private static void drawFramedBox(Graphics g, int x, int y, int width, int height, int style, int fillColor) {
      DialogPanel.drawOutlinedRect(g, x, y, width, height, 0, 16777215);
      DialogPanel.drawOutlinedRect(g, x + 2, y + 2, width - 4, height - 4, 0, fillColor);
   }

   private void drawTitledPanel(Graphics g, String title) {
      DialogPanel.drawOutlinedRect(g, 0, 0, 240, 300, 16777215, 0);
      DialogPanel.drawOutlinedRect(g, 14, 21, 212, 256, 16768651, 0);
      DialogPanel.drawOutlinedRect(g, 12, 266, 222, 3, 0, 0);
      DialogPanel.drawOutlinedRect(g, 82, 11, 74, 20, 16768651, 0);
      DialogPanel.drawCounterBox(g, 79, 10, 78, 1, 3);
      DialogPanel.drawMiniIcon(g, 223, 5, 1, 4, false, false);
      Assets.clipScreen(g);
      g.setColor(3281418);
      g.fillRect(this.panelX, this.panelY, this.panelWidth, this.panelHeight);
      ArrayUtil.drawText(g, title, 16777215, 16711926, 73, 6, 95, 30, 0, 3);
   }

   private static void setDefaultStats(BattleUnit unit) {
      // Example: luck 6 gives 10. Luck 0 or 1 gives 0, raised to 1 so the count is never zero from
      // this term.
      int base = unit.luck * 5 / 3;
      if (base <= 0) {
         base = 1;
      }

      if (unit.team == 4) {
         base *= 3;
      }

      // goldBonus is a percentage added to 100 and truncated before multiplying. Example: base
      // 10, bonus 20, multiplier 2 gives 12 * 2 = 24.
      int count = (base * (gameState.goldBonus + 100) / 100) * levelMultiplier;
      unit.dropCode = -1;
      unit.spawnCount = count;
      unit.visible = false;
      unit.showStatus(unit.dropCode, true);
   }

   public static void playAction(Unit unit, int action) {
      // gameState.leader must be non-null; the leader's action goes through gameState instead of
      // the unit directly.
      if (gameState.currentSprite.equals(unit)) {
         gameState.render(unit, action, true);
      } else {
         unit.setAction(action + 0, true);
      }

   }

   public static void showMessageIfDue(String text, int priority) {
      // Only messages whose priority reaches the current messageMode are shown.
      if (priority >= messageMode) {
         showMessage(text, priority, 0);
      }

   }

   public static void startTransition(boolean skipTip) {
      fading = true;
      if (!skipTip) {
         // A tip dialog opens only when nothing is focused.
         if (focusIndex == -1) {
            String[] tips = new String[]{"超级强化石可以100%强化成功。", "拥有三折卡，商店物品一律三折出售。", "至尊套装可以在道具商店里购买。", "1，3，7，9键为技能的快捷键。", "0键查看小地图。", "技能需要一段冷却时间，期间无法使用。", "主角技能很强大，注意使用。", "宝物可通过剧情和宝箱获得。", "集齐一类宝物会有附加奖励。", "小地图中白色框可通往相邻章节", "武器强化到10级，可获得终极攻击招式。"};
            currentTip = tips[randomInt(0, tips.length - 1)];
            DialogPanel.openTitledDialog("三国演义", currentTip, 5, 20, 230, 300, 11534202, false);
         }

         setScreen(22);
      } else {
         DialogPanel.reset();
      }

      if (skipTip) {
         idleTicks = 0;
      }

      fadeDirection = skipTip ? 0 : 1;
      fading = true;
      stepIndex = 0;
      if (randomFadeMode) {
         fadeMode = randomInt(0, 4);
      }

      // -1 skips the lookup; any other fadeMode must be a valid fadeStepCounts index.
      if (fadeMode != -1) {
         fadeSteps = fadeStepCounts[fadeMode];
      }

   }

   /**
    * Expects 24 shorts: 12 cooldowns, then 12 damage values. Shorter data stops at the first
    * missing value, keeping those already read.
    */
   private static void loadSkillStats(byte[] data) {
      try {
         ByteArrayInputStream buffer = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(buffer);

         for(int i = 0; i < 12; ++i) {
            gameState.skillCooldown[i] = in.readShort();
         }

         for(int i = 0; i < 12; ++i) {
            gameState.skillDamage[i] = in.readShort();
         }

         in.close();
         buffer.close();
      } catch (IOException e) {
      }

   }

   /**
    * Records are five shorts: item index, slot code, value, extra, flag. The length must be a
    * multiple of 5.
    */
   private static void restoreBag(short[] bag) {
      int length = bag.length;

      for(int i = 0; i < length; i += 5) {
         GameCanvas.gameState.selectedItemSlot = bag[i];
         short slotCode = bag[i + 1];
         short value = bag[i + 2];
         short extra = bag[i + 3];
         // The slot code splits by thousands: 2005 gives (2, 5).
         GameCanvas.gameState.setItemSlot(slotCode / 1000, slotCode % 1000);
         GameCanvas.gameState.itemList[bag[i]].setEnhance(value);
         GameCanvas.gameState.itemList[bag[i]].setCount(extra);
         GameCanvas.gameState.itemList[bag[i]].setSocket(bag[i + 4]);
      }

   }

   /**
    * Edges are inclusive, so a zero width still matches x == left.
    */
   private static boolean inRange(int x, int y, int left, int top, int width, int height) {
      return x - left >= 0 && x - left <= width && y - top >= 0 && y - top <= height;
   }

   /**
    * Compares with equals, and every entry must be a Combatant or the cast throws.
    */
   private boolean containsMarker(Combatant target) {
      for(int i = 0; i < this.entries.size(); ++i) {
         if (((Combatant)this.entries.elementAt(i)).equals(target)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Null or disabled units never collide. Region values are left, top, right, bottom offsets from
    * the unit's position.
    */
   private static boolean collides(Unit first, Unit second) {
      boolean result = false;
      if (first != null && second != null) {
         if (!first.disabled && !second.disabled) {
            // These static buffers are shared and overwritten on every call.
            short[] firstRegion = boxA;
            short[] secondRegion = boxB;
            System.arraycopy(first.actions.getBodyBox(first.frameId), 0, firstRegion, 0, firstRegion.length);
            System.arraycopy(second.actions.getBodyBox(second.frameId), 0, secondRegion, 0, secondRegion.length);
            short[] firstTopLeft = rectAMin;
            setPoint(firstTopLeft, first.posX + firstRegion[0], first.posY + firstRegion[1]);
            short[] firstBottomRight = rectAMax;
            setPoint(firstBottomRight, first.posX + firstRegion[2], first.posY + firstRegion[3]);
            short[] secondTopLeft = rectBMin;
            setPoint(secondTopLeft, second.posX + secondRegion[0], second.posY + secondRegion[1]);
            short[] secondBottomRight = rectBMax;
            setPoint(secondBottomRight, second.posX + secondRegion[2], second.posY + secondRegion[3]);
            result = rectsOverlap(firstTopLeft, firstBottomRight, secondTopLeft, secondBottomRight);
         }

         return result;
      } else {
         return result;
      }
   }


    // computeMove keeps its scan state in the instance fields cursor, direction and blocked and in the
    // static point arrays, so two moves cannot be computed at the same time.
    // Returns the direction shifted into bits 12-15 and the distance the unit may move in the low bits
    private int computeMove(Unit unit, int dir, int distance, boolean canTurn)
    {
        int start;
        int count;
        int line;
        int tile;
        int room;
        boolean reached;
        boolean swept;
        switch (dir)
        {
            default:
                break;

            case 0:
                // The shift binds looser than the minus, so this is the tile row of (top -
                // distance). For example, a top of 37 and a distance of 10 give row 1.
                start = bodyBounds[1] - distance >> 4;
                if(start < 0)
                    start = 0;
                count = bodyCells[1] - start;
                // Both flags start true, and sweepLine clears one when its side of the edge meets
                // a wall. cursor starts at the farthest row the move could reach and is pulled
                // back toward the unit by the nearest wall.
                blocked[0] = blocked[1] = true;
                cursor = start;
                direction = 0;
                reached = true;
                swept = false;
                for(int i = 0; i < count; i++)
                {
                    line = bodyCells[1] - 1 - i;
                    tile = getTileId(centerCell[0], line);
                    // Tile ids 0 and 1 stop movement. The scan ends at the first such row next to
                    // the unit.
                    if(tile == 1 || tile == 0)
                    {
                        reached = false;
                        if(cursor < line)
                            cursor = line;
                        break;
                    }
                    swept = sweepLine(centerCell[0], line, 1);
                    if(swept)
                        break;
                }

                // The unit is flush against a wall in the next row, so it cannot move straight on.
                // If only one side of the edge is obstructed, it slides one pixel toward the open
                // side instead.
                if(cellOffsets[1] == 0 && cursor == bodyCells[1] - 1 && (!reached || swept))
                {
                    if(canTurn && reached && blocked[0] && !blocked[1])
                    {
                        direction = 2;
                        return computeMove(unit, direction, 1, false);
                    }
                    if(canTurn && reached && !blocked[0] && blocked[1])
                    {
                        direction = 3;
                        return computeMove(unit, direction, 1, false);
                    }
                    return 0;
                }
                // A wall row cannot be entered, so cursor steps back one row toward the unit.
                if(!reached || swept)
                    cursor++;
                if(cursor > bodyCells[1])
                    cursor = bodyCells[1];
                // Free pixels up to the edge of row cursor. For example, cellOffsets[1] 5, bodyCells[1]
                // 2 and cursor 1 give 5 + 16 = 21.
                room = cellOffsets[1] + (bodyCells[1] - cursor) * 16;
                if(room < distance)
                    distance = room;
                break;

            case 1:
                start = bodyBounds[3] + distance >> 4;
                // Clamped to the last row, mapRows - 1; case 3 clamps to mapWidth - 1 instead.
                if(start > mapRows - 1)
                    start = mapRows - 1;
                count = start - bodyCells[3];
                blocked[0] = blocked[1] = true;
                cursor = start;
                direction = 1;
                reached = true;
                swept = false;
                for(int i = 0; i < count; i++)
                {
                    line = bodyCells[3] + 1 + i;
                    tile = getTileId(centerCell[0], line);
                    if(tile == 1 || tile == 0)
                    {
                        reached = false;
                        if(cursor > line)
                            cursor = line;
                        break;
                    }
                    swept = sweepLine(centerCell[0], line, 1);
                    if(swept)
                        break;
                }

                if(cellOffsets[3] == 15 && cursor == bodyCells[3] + 1 && (!reached || swept))
                {
                    if(canTurn && reached && blocked[0] && !blocked[1])
                    {
                        direction = 2;
                        return computeMove(unit, direction, 1, false);
                    }
                    if(canTurn && reached && !blocked[0] && blocked[1])
                    {
                        direction = 3;
                        return computeMove(unit, direction, 1, false);
                    }
                    return 0;
                }
                if(!reached || swept)
                    cursor--;
                if(cursor < bodyCells[3])
                    cursor = bodyCells[3];
                // Mirror of the upward case, where 15 - cellOffsets[3] pixels remain in the unit's own
                // row. For example, cellOffsets[3] 10 and cursor one row past bodyCells[3] give 5 + 16 =
                // 21.
                room = 15 - cellOffsets[3] + (cursor - bodyCells[3]) * 16;
                if(room < distance)
                    distance = room;
                break;

            case 2:
                start = bodyBounds[0] - distance >> 4;
                if(start < 0)
                    start = 0;
                count = bodyCells[0] - start;
                blocked[0] = blocked[1] = true;
                cursor = start;
                direction = 2;
                reached = true;
                swept = false;
                for(int i = 0; i < count; i++)
                {
                    line = bodyCells[0] - 1 - i;
                    tile = getTileId(line, centerCell[1]);
                    if(tile == 1 || tile == 0)
                    {
                        reached = false;
                        if(cursor < line)
                            cursor = line;
                        break;
                    }
                    swept = sweepLine(line, centerCell[1], 0);
                    if(swept)
                        break;
                }

                if(cellOffsets[0] == 0 && cursor == bodyCells[0] - 1 && (!reached || swept))
                {
                    if(canTurn && reached && blocked[0] && !blocked[1])
                    {
                        direction = 0;
                        return computeMove(unit, direction, 1, false);
                    }
                    if(canTurn && reached && !blocked[0] && blocked[1])
                    {
                        direction = 1;
                        return computeMove(unit, direction, 1, false);
                    }
                    return 0;
                }
                if(!reached || swept)
                    cursor++;
                if(cursor > bodyCells[0])
                    cursor = bodyCells[0];
                room = cellOffsets[0] + (bodyCells[0] - cursor) * 16;
                if(room < distance)
                    distance = room;
                break;

            case 3:
                start = bodyBounds[2] + distance >> 4;
                if(start > mapWidth - 1)
                    start = mapWidth - 1;
                count = start - bodyCells[2];
                blocked[0] = blocked[1] = true;
                cursor = start;
                direction = 3;
                reached = true;
                swept = false;
                for(int i = 0; i < count; i++)
                {
                    line = bodyCells[2] + 1 + i;
                    tile = getTileId(line, centerCell[1]);
                    if(tile == 1 || tile == 0)
                    {
                        reached = false;
                        if(cursor > line)
                            cursor = line;
                        break;
                    }
                    swept = sweepLine(line, centerCell[1], 0);
                    if(swept)
                        break;
                }

                if(cellOffsets[2] == 15 && cursor == bodyCells[2] + 1 && (!reached || swept))
                {
                    if(canTurn && reached && blocked[0] && !blocked[1])
                    {
                        direction = 0;
                        return computeMove(unit, direction, 1, false);
                    }
                    if(canTurn && reached && !blocked[0] && blocked[1])
                    {
                        direction = 1;
                        return computeMove(unit, direction, 1, false);
                    }
                    return 0;
                }
                if(!reached || swept)
                    cursor--;
                if(cursor < bodyCells[2])
                    cursor = bodyCells[2];
                room = 15 - cellOffsets[2] + (cursor - bodyCells[2]) * 16;
                if(room < distance)
                    distance = room;
                break;
        }
        // Packing assumes distance stays below 4096; a larger value would spill into the direction
        // bits.
        int dirBits = direction << 12;
        if(distance == 0)
        {
            return distance | dirBits;
        }
        int dx;
        int dy;
        switch (dirBits)
        {
            case 0:
                dx = 0;
                dy = -distance;
                break;

            case 4096:
                dx = 0;
                dy = distance;
                break;

            case 8192:
                dx = -distance;
                dy = 0;
                break;

            case 12288:
                dx = distance;
                dy = 0;
                break;

            default:
                dx = 0;
                dy = 0;
                break;
        }

        // The box is shifted by the trial move. setPoint truncates to short, so coordinates must
        // stay within -32768..32767.
        setPoint(boxB, bodyBounds[0] + dx, bodyBounds[1] + dy);
        setPoint(boxC, dx + bodyBounds[2], dy + bodyBounds[3]);
        int allowed = distance;
        for(int i = 0; i < Unit.unitCount; i++)
        {
            Unit other = Unit.units[i];
            boolean candidate;
            // Units in the mover's own group never block it. The player's current sprite ignores
            // members of gameState, and a unit with monsterIndex >= 0 ignores members of its
            // actors entry.
            if(other.disabled || other.equals(unit))
                candidate = false;
            else
            if(unit.equals(gameState.currentSprite))
                candidate = !gameState.hasOverlay(other);
            else
                candidate = unit.monsterIndex < 0 || !actors[unit.monsterIndex].hasOverlay(other);
            if(!candidate)
                continue;
            System.arraycopy(other.actions.getBodyBox(other.frameId), 0, boxA, 0, boxA.length);
            setPoint(rectAMin, other.posX + boxA[0], other.posY + boxA[1]);
            setPoint(rectAMax, other.posX + boxA[2], other.posY + boxA[3]);
            if(sameOrigin(rectAMin, rectAMax) || !rectsOverlap(boxB, boxC, rectAMin, rectAMax))
                continue;
            boolean blocks;
            if(other.hasAura)
            {
                blocks = true;
            } else
            if(other.solid && unit.priority >= 0 && other.priority >= 0)
            {
                // Aura units always block. Otherwise only solid units block, and only when both
                // priorities are non-negative and differ.
                blocks = unit.priority != other.priority && !(unit.priority == 2 && other.priority == 2);
            } else
            {
                blocks = false;
            }
            if(!blocks)
                continue;
            // Half sizes round down. For example, a box spanning 0..15 gets a half width of 7 and
            // a centre at 7.
            sourceHalfWidth = boxC[0] - boxB[0] >> 1;
            sourceHalfHeight = boxC[1] - boxB[1] >> 1;
            targetHalfWidth = rectAMax[0] - rectAMin[0] >> 1;
            targetHalfHeight = rectAMax[1] - rectAMin[1] >> 1;
            sourceCenterX = boxB[0] + sourceHalfWidth;
            sourceCenterY = boxB[1] + sourceHalfHeight;
            targetCenterX = rectAMin[0] + targetHalfWidth;
            targetCenterY = rectAMin[1] + targetHalfHeight;
            centerDistX = Math.abs(targetCenterX - sourceCenterX);
            centerDistY = Math.abs(targetCenterY - sourceCenterY);
            halfSumX = sourceHalfWidth + targetHalfWidth;
            halfSumY = sourceHalfHeight + targetHalfHeight;
            setPoint(rectBMin, sourceCenterX, sourceCenterY);
            setPoint(rectBMax, targetCenterX, targetCenterY);
            int centerDx = rectBMax[0] - rectBMin[0];
            int centerDy = rectBMax[1] - rectBMin[1];
            // Uses the dirBits encoding for where the other box's centre lies: 8192 up-right,
            // 12288 up-left, 0 down-left, 4096 down-right. It is -1 when the centres share a row
            // or column, and no case matches -1, so no slide is asked for.
            int quadrant;
            if(centerDx > 0 && centerDy < 0)
                quadrant = 8192;
            else
            if(centerDx < 0 && centerDy < 0)
                quadrant = 12288;
            else
            if(centerDx < 0 && centerDy > 0)
                quadrant = 0;
            else
            if(centerDx > 0 && centerDy > 0)
                quadrant = 4096;
            else
                quadrant = -1;
            // Slide requests are stored as (direction + 1) << 12 so that direction 0 still sets
            // the high bits. After result - 4096 >> 12, a result of 12288 means direction 2 and
            // 16384 means direction 3. Plain distances stay below 4096.
            int result;
            switch (dirBits)
            {
                case 0:
                {
                    // This is the overlap depth after the trial move. A gap smaller than distance
                    // leaves distance - gap pixels of travel. For example, with distance 6, the
                    // other's bottom at 20 and the mover's new top at 17, the gap is 4 and 2
                    // pixels are allowed.
                    int gap = rectAMax[1] - boxB[1] + 1;
                    // If the boxes overlap sideways by less than minGap pixels (half sizes summed
                    // minus centre distance), the mover is sent round the corner instead of being
                    // stopped.
                    if(gap < distance)
                        result = distance - gap;
                    else
                    if(quadrant == 8192 && halfSumX - centerDistX < minGap)
                        result = 12288;
                    else
                    if(quadrant == 12288 && halfSumX - centerDistX < minGap)
                        result = 16384;
                    else
                        result = 0;
                    break;
                }

                case 4096:
                {
                    int gap = boxC[1] - rectAMin[1] + 1;
                    if(gap < distance)
                        result = distance - gap;
                    else
                    if(quadrant == 0 && halfSumX - centerDistX < minGap)
                        result = 16384;
                    else
                    if(quadrant == 4096 && halfSumX - centerDistX < minGap)
                        result = 12288;
                    else
                        result = 0;
                    break;
                }

                case 8192:
                {
                    int gap = rectAMax[0] - boxB[0] + 1;
                    if(gap < distance)
                        result = distance - gap;
                    else
                    if(quadrant == 12288 && halfSumY - centerDistY < minGap)
                        result = 8192;
                    else
                    if(quadrant == 0 && halfSumY - centerDistY < minGap)
                        result = 4096;
                    else
                        result = 0;
                    break;
                }

                case 12288:
                {
                    int gap = boxC[0] - rectAMin[0] + 1;
                    if(gap < distance)
                        result = distance - gap;
                    else
                    if(quadrant == 8192 && halfSumY - centerDistY < minGap)
                        result = 8192;
                    else
                    if(quadrant == 4096 && halfSumY - centerDistY < minGap)
                        result = 4096;
                    else
                        result = 0;
                    break;
                }

                default:
                    result = 0;
                    break;
            }
            // A value in the high bits asks to slide around the obstacle in another direction
            if((result & 0xf000) != 0)
            {
                // A slide retries only once, with distance 1 and canTurn false, so recursion is
                // one level deep. The retry overwrites cursor, direction, blocked and the shared
                // point arrays, which works only because its result is returned directly.
                if(canTurn)
                    return computeMove(unit, result - 4096 >> 12, 1, false);
                return dirBits;
            }
            // A result whose low twelve bits are all zero ends the move with distance 0 and skips
            // the remaining units.
            if((result & 0xfff) == 0)
            {
                return dirBits;
            }
            // With several blockers, the smallest free distance wins.
            if(result < allowed)
                allowed = result;
        }

        return allowed | dirBits;
    }

    private static int decodeInt(byte[] bytes, int i)
    {
        // Reads big-endian from bytes 0..3. The masks undo byte sign extension, so {0, 0, 1, -1}
        // gives 511, not -1.
        return bytes[0] << 24 & 0xff000000 | bytes[1] << 16 & 0xff0000 | bytes[2] << 8 & 0xff00 | bytes[3] & 0xff;
    }

    public static short readShort(DataInputStream dis) throws IOException {
        return dis.readShort();
    }

    private static void drawCommandBar(Graphics graphics) {
        switch(currentScreen) {
            // Backgrounds 2, 12 and 13 draw frame 0 and then frame 1. Backgrounds 11, 15 and 16
            // draw only frame 1, and 4 depends on battle state. Any other value draws nothing.
            case 2:
            case 12:
            case 13:
                drawCommandIcon(graphics, 0, 0);
                break;
            case 4:
                // In battle with no pending redraw, frame 0 is hidden while MainScreen.menuState is 8 or an
                // enhancement confirm is open, and frame 1 is always drawn. Outside that state,
                // frame 1 is drawn only while enhanceConfirm is set.
                if (systemMenuOpen && !PromoDialog.needsRedraw) {
                    if (MainScreen.menuState != 8 && !enhanceConfirm) {
                        drawCommandIcon(graphics, 0, 0);
                    }

                    drawCommandIcon(graphics, 1, 1);
                    return;
                }
                if (enhanceConfirm) {
                    break;
                }
                return;
            case 11:
            case 15:
            case 16:
                break;
            default:
                return;
        }
        drawCommandIcon(graphics, 1, 1);
    }

    public static void drawBanner(Graphics g, int x, int y, int width, int height) {
        if(banner != null) {
            Assets.drawPageAt(g, banner, 0, 32, 68, 20);
        }

    }

    private static void drawPanel(Graphics graphics, int x, int y, int width, int height, int barWidth) {
        // The clip is left at this 5-pixel strip, so later drawing must reset it. A barWidth over
        // width - 2 paints over the right border.
        graphics.setClip(x, y, width, 5);
        graphics.setColor(530710);
        graphics.drawRect(x, y, width - 1, 4);
        graphics.setColor(16777215);
        graphics.fillRect(x + 1, y + 1, width - 2, 3);
        graphics.setColor(16057857);
        graphics.fillRect(x + 1, y + 1, barWidth, 3);
    }

    private void assignSelector(Combatant entry) {
        boolean hit = false;
        int i;
        // Side 1 entries are tested only against the player's current sprite. Other entries are
        // tested against every solid, fixed, enabled unit in Entity.sorted except their own
        // anchor.
        if(entry.side == 1) {
            if(collides(entry.getAnchor(), gameState.currentSprite)) {
                entry.addOverlay(gameState.currentSprite);
                gameState.addOverlay(entry.getAnchor());
                if(!containsMarker(gameState))
                    addEntity(gameState);

                hit = true;
            }
        } else {
            for(i = 0; i < Entity.sortedCount; ++i) {
                if(Entity.sorted[i] instanceof Unit) {
                    Unit other = (Unit)Entity.sorted[i];
                    if(other.solid && other.fixed && !other.disabled && !other.equals(entry.getAnchor()) && collides(entry.getAnchor(), other)) {
                        entry.addOverlay(other);
                        if(other.equals(gameState.currentSprite)) {
                            gameState.addOverlay(entry.getAnchor());
                            if(!containsMarker(gameState))
                                addEntity(gameState);
                        } else if(other.monsterIndex >= 0) {
                            actors[other.monsterIndex].addOverlay(entry.getAnchor());
                            if(!containsMarker((Combatant)actors[other.monsterIndex]))
                                addEntity((Combatant)actors[other.monsterIndex]);
                        }

                        hit = true;
                    }
                }
            }
        }

        if(hit) {
            // entry is queued at most once; if it is already in entries, nothing more is added.
            for(i = 0; i < this.entries.size(); ++i) {
                if(((Combatant)this.entries.elementAt(i)).equals(entry)) {
                    return;
                }
            }

            addEntity(entry);
        }

    }

    private static void loadCollectedIds(byte[] bytes) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            // The layout is a 4-byte count followed by that many shorts. idCapacity is set even
            // when count is zero or negative, and then collectedIds and idCount keep their old
            // values. A truncated stream throws mid-loop and leaves the rest of the new array
            // zero.
            int count = dis.readInt();
            gameState.idCapacity = count;
            if(count > 0) {
                gameState.idCount = count;
                gameState.collectedIds = new short[count];

                for(int i = 0; i < count; ++i) {
                    gameState.collectedIds[i] = dis.readShort();
                }
            }

            dis.close();
            bais.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private static void setPoint(short[] point, int x, int y) {
        point[0] = (short)x;
        point[1] = (short)y;
    }

    // Looks for a blocking tile across the unit's width (axis 1) or height (otherwise) at the given line
    private boolean sweepLine(int limit, int line, int axis) {
        boolean result = false;
        int i;
        if(axis == 1) {
            // Scans row line from bodyCells[0] up to limit, and from bodyCells[2] down to limit,
            // excluding limit itself; the caller tests that column. A side whose flag is already
            // false is not scanned again.
            for(i = bodyCells[0]; blocked[0] && i < limit; ++i) {
                int tile = getTileId(i, line);
                if (tile == 1 || tile == 0) {
                    blocked[0] = false;
                    // Moving up, the nearest wall has the largest row index, so cursor keeps the
                    // maximum; otherwise it keeps the minimum. The column branch does the same
                    // with directions 2 and 3.
                    if (direction == 0) {
                        if (this.cursor < line) {
                            this.cursor = line;
                        }
                    } else if (this.cursor > line) {
                        this.cursor = line;
                    }

                    result = true;
                    break;
                }
            }

            for(i = bodyCells[2]; blocked[1] && i > limit; --i) {
                int tile = getTileId(i, line);
                if (tile == 1 || tile == 0) {
                    blocked[1] = false;
                    if (direction == 0) {
                        if (this.cursor < line) {
                            this.cursor = line;
                        }
                    } else if (this.cursor > line) {
                        this.cursor = line;
                    }

                    result = true;
                    break;
                }
            }

        } else {
            for(i = bodyCells[1]; blocked[0] && i < line; ++i) {
                int tile = getTileId(limit, i);
                if (tile == 1 || tile == 0) {
                    blocked[0] = false;
                    if (direction == 2) {
                        if (this.cursor < limit) {
                            this.cursor = limit;
                        }
                    } else if (this.cursor > limit) {
                        this.cursor = limit;
                    }

                    result = true;
                    break;
                }
            }

            for(i = bodyCells[3]; blocked[1] && i > line; --i) {
                int tile = getTileId(limit, i);
                if (tile == 1 || tile == 0) {
                    blocked[1] = false;
                    if (direction == 2) {
                        if (this.cursor < limit) {
                            this.cursor = limit;
                        }
                    } else if (this.cursor > limit) {
                        this.cursor = limit;
                    }

                    result = true;
                    break;
                }
            }

        }
        return result;
    }

    private static boolean isMountedUnit(Unit unit) {
        return unit.params[0] == 1 || unit.params[0] == 11;
    }

    private static boolean hasRecord(String recordName) {
        boolean exists;

        try {
            // Opening with create set to true means checking a missing store creates an empty one,
            // and the answer is then false. Any exception also gives false.
            recordStore = RecordStore.open(recordName, true);
            exists = recordStore.getNumRecords() > 0;
        } catch (Exception e) {
            exists = false;
        } finally {
            try {
                // If the open threw, recordStore still holds its previous value, and any failure
                // closing it is ignored.
                recordStore.close();
            } catch (Exception e) {
            }
        }

        return exists;
    }

    public static int readUnsignedShort(DataInputStream dis) throws IOException {
        return dis.readUnsignedShort();
    }

    public static void pause(int millis) {
        try {
            // An interrupt ends the wait early and is swallowed.
            Thread.sleep(millis);
        } catch (Exception e) {
        }

    }

    private static void drawMessage(Graphics graphics) {
        if(messageShowing) {
            // The frame that passes the 2000 ms mark is still drawn, and the message disappears
            // from the next frame. The time runs on frameTime, not the clock.
            if(frameTime - messageStartMillis > 2000L) {
                messageShowing = false;
            }

            int height = ArrayUtil.lineHeight + 8;
            Assets.setClip(graphics, 0, 40, 240, height);
            ArrayUtil.fillRect(graphics, 1, 41, 238, height - 2, -2656);
            graphics.setColor(11579565);
            graphics.fillRect(1, 41, 238, 1);
            graphics.fillRect(1, height + 40 - 2, 238, 1);
            graphics.setColor(0);
            graphics.drawRect(0, 40, 239, height - 1);
            ArrayUtil.drawText(graphics, message, 0, 0, 0, 40, 240, height, 0, 3);
        }

    }

    private static void drawCommandIcon(Graphics graphics, int index, int alpha) {
        // The image is loaded on first use and kept in the static field.
        if(commandIcon == null) {
            commandIcon = loadImage("/command.png");
        }

        int drawAlpha = alpha == 0?1:220;
        // Frames are 19x19 side by side, so index 1 starts at x=19.
        Assets.drawPage(graphics, commandIcon, index * 19, 0, 19, 19, 0, drawAlpha, 280);
    }

    private static void deleteSave(String recordName) {
        try {
            // Deletion comes first. If it throws, the slotLevels reset and reload are skipped.
            RecordStore.delete(recordName);
            if(recordName.equals("SanGuo_1_hytx")) {
                // Only these two names reset a slotLevels slot to -1 and reload; any other name is
                // just deleted.
                slotLevels[0] = -1;
                loadRecord("Loader_hytx");
            } else if(recordName.equals("SanGuo_2_hytx")) {
                slotLevels[1] = -1;
                loadRecord("Loader_hytx");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * BattleData.loadItemData must run first because the slot arrays copy the shape of itemTable.
     * Every slot starts at -1 instead of Java's default 0.
     */
    private static void initStaticData(){
        bagData = new short[]{0, 1000, 8, -1, 1, 1, 2000, 0, -1, 1, 2, 3000, 0, -1, 1, 3, 0, 0, -1, 20};
        skillLevels = new short[26];
        BattleData.loadItemData();
        PlayerState.itemSlots = new byte[BattleData.collectibleIds.length][];
        
        for (int j = 0; j < PlayerState.itemSlots.length; j++) {
            PlayerState.itemSlots[j] = new byte[BattleData.collectibleIds[j].length];
            for (int i = 0; i < PlayerState.itemSlots[j].length; i++) {
                PlayerState.itemSlots[j][i] = -1;
            }
        }
        gameState = new PlayerState();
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
                switch (gameState.getActiveDirection()) {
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
                gameState.render(Unit.units[actorUnitIndex], direction, true);
                actionLocked = true;
                gameState.facing = -4;
                gameState.markTriggerFlag(1);
                int dir1 = 0;
                switch (gameState.getActiveDirection()) {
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
                EffectRing.recent[4].setPose(gameState.posX, gameState.posY + 1, dir1);
                EffectRing.recent[4].attach(Unit.units[PlayerState.playerSlot].actions, 9, false, false);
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
                switch (gameState.getActiveDirection()) {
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
                gameState.render(Unit.units[actorUnitIndex], direction2, true);
                actionLocked = true;
                gameState.facing = -4;
                // dashReach and dashInProgress are set before updateScene is called. Type 10 follows
                // the same order with a fade of 0.
                dashReach = 96;
                dashInProgress = true;
                updateScene();
                gameState.markTriggerFlag(2);
                return;

            case 2:
                if (actionLocked) {
                    return;
                }
                gameState.performAction(27, 16, true);
                gameState.performAction(2, 5, false);
                gameState.render(Unit.units[actorUnitIndex], PlayerState.animFrames[10][0], true);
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
                gameState.slotKind = type;
                gameState.performAction(13, 0, false);
                gameState.render(Unit.units[actorUnitIndex], PlayerState.animFrames[10][0], true);
                actionLocked = true;
                gameState.facing = -4;
                return;
            case 9:
                if (actionLocked) {
                    return;
                }
                byte direction5;
                switch (gameState.getActiveDirection()) {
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
                gameState.render(Unit.units[actorUnitIndex], direction5, true);
                actionLocked = true;
                gameState.facing = -4;
                gameState.markTriggerFlag(9);
                gameState.performAction(27, 16, true);
                return;
            case 10:
                if (actionLocked) {
                    return;
                }
                byte direction6;
                switch (gameState.getActiveDirection()) {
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
                gameState.render(Unit.units[actorUnitIndex], direction6, true);
                actionLocked = true;
                gameState.facing = -4;
                dashReach = 0;
                dashInProgress = true;
                updateScene();
                gameState.markTriggerFlag(5);
                return;
            case 11:
                if (actionLocked) {
                    return;
                }
                gameState.performAction(27, 16, true);
                gameState.performAction(11, 6, false);
                gameState.render(Unit.units[actorUnitIndex], PlayerState.animFrames[10][0], true);
                actionLocked = true;
                gameState.facing = -4;
                return;
            case 16:
                gameState.playTempAction(0, 12, true);
                return;
            case 17:
                gameState.playTempAction(0, 12, true);
                // The second boss plays the same animation only when that slot is filled.
                if (heroes[1] != null) {
                    ((BattleUnit) heroes[1]).playAnimation(0, 12, true);
                    return;
                }
                return;
            case 21:
                if (actionLocked) {
                    return;
                }
                int dir2 = 0;
                switch (gameState.getActiveDirection()) {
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
                gameState.render(Unit.units[actorUnitIndex], PlayerState.animFrames[10][0], true);
                actionLocked = true;
                gameState.facing = -4;
                EffectRing.recent[4].setPose(gameState.posX, gameState.posY - 2, dir2);
                EffectRing.recent[4].attach(Unit.units[PlayerState.playerSlot].actions, 9, false, false);
                EffectRing.recent[4].reset();
                gameState.performAction(11, 16, true);
                return;
            case 25:
                gameState.performAction(25, 3, false);
                gameState.playTempAction(0, 12, true);
                return;
            case 126:
                if (actionLocked) {
                    return;
                }
                switch (gameState.getActiveDirection()) {
                    case 0:
                        direction = PlayerState.animFrames[7][0];
                        break;
                    case 1:
                        direction = PlayerState.animFrames[7][1];
                        break;
                    case 2:
                        direction = PlayerState.animFrames[7][2];
                        break;
                    case 3:
                        direction = PlayerState.animFrames[7][3];
                        break;
                    default:
                        direction = 0;
                        break;
                }
                gameState.render(Unit.units[actorUnitIndex], direction, true);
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
    public static void switchLayer(int newLayer) {
        if (newLayer != Unit.layer) {
            int i = 0;
            if (newLayer > charMap.length - 1) {
                i = 0;
            } else {
                i = newLayer;
            }
            int length = charMap[Unit.layer].length;
            for (int k = 1; k < length; k += 2) {
                Assets.unload(charMap[Unit.layer][k]);
            }
            Unit.layer = i;
            int newLength = charMap[Unit.layer].length;
            int[] array = new int[newLength / 2];
            int n = 0;
            for (int k = 1; k < newLength; k += 2) {
                array[n] = charMap[Unit.layer][k];
                n++;
            }
            Assets.loadSubset(array);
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
     * Row 0 of cityEntryPoints is the start entry, so a target index n reads row n + 1 unless
     * returnToStart is set. The columns are stage, x, y, facing and music track. Facing is applied before
     * startTransition runs. The other four values are left in exitStage to exitMusic with exitAutoUse set.
     */
    public static void enterStage(int targetIndex) {
        busy = false;
        setCamera(cameraX, cameraY, cameraSpeed, false);
        int n;
        if (returnToStart) {
            n = 0;
        } else {
            n = targetIndex + 1;
        }
        int stage = cityEntryPoints[n][0];
        int posX = cityEntryPoints[n][1];
        int posY = cityEntryPoints[n][2];
        int stageFacing = cityEntryPoints[n][3];
        int stageMusic = cityEntryPoints[n][4];
        gameState.setFacing(stageFacing);
        startTransition(false);
        exitRequested = true;
        exitStage = (short) stage;
        exitX = (short) posX;
        exitY = (short) posY;
        exitMusic = (short) stageMusic;
        exitAutoUse = true;
        flagEx = false;
    }

    public static short[] getTableRow(int index) {
        return tableData[index];
    }

    /**
     * Returns true when a pending touch was just cleared. In that case the cursor is reset
     * to -1, -1. Otherwise the result only reports keysPressed.
     */
    public static boolean consumeAnyKey() {
        int touched = 0;
        if (touchKeys != 0) {
            touchKeys = 0;
            pointerX = -1;
            pointerY = -1;
            touched = 1;
        }
        if (touched != 0) {
            return true;
        }
        return keysPressed != 0;
    }

    public static void resetInputFlags() {
        keysDown = 0;
        keysBefore = 0;
        keysPressed = 0;
    }

    public static void clearInputBuffers() {
        keysDown = 0;
        keysBefore = 0;
        keysPressed = 0;
    }

    /**
     * Layout: a compact count N, then N + 1 unsigned offsets, then the blocks back to back. Block
     * j spans offset[j] to offset[j + 1]. For example, offsets 0, 10, 25 give blocks of 10 and 15
     * bytes. Any exception is swallowed, which can leave musicData null or only partly filled.
     */
    private static void loadMusicData() {
        try {
            DataInputStream dataInputStream = new DataInputStream(MIDPHelper.o("/sd.hy"));
            int trackCount = readCompactShort(dataInputStream);
            int[] offsets = new int[trackCount + 1];
            for (int i = 0; i <= trackCount; i++) {
                offsets[i] = dataInputStream.readUnsignedShort();
            }
            musicData = new byte[trackCount][];
            for (int j = 0; j < trackCount; j++) {
                int n = offsets[j + 1] - offsets[j];
                musicData[j] = new byte[n];
                dataInputStream.readFully(musicData[j], 0, n);
            }
            dataInputStream.close();
        } catch (Exception ex) {
        }
    }

    public static void stopMusic() {
        try {
            // Only a started player is stopped before close. The field
            // is nulled so that later calls do nothing.
            if (musicPlayer != null) {
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (MediaException ex) {
        }
    }

    private static void createBuffer() {
        if (bufferImage == null) {
            // Screen size plus a two-tile margin, rounded up to a multiple of the tile size
            bufferWidth = 239 + (tileWidth << 1) & (tileWidth - 1 ^ 0xFFFFFFFF);
            // With 16-pixel tiles the width is 239 + 32 = 271 and the height 299 + 32 = 331, which
            // the masks cut to 256 and 320. Because + binds tighter than &, the margin is added
            // before masking. The mask only rounds to a tile multiple when the tile size is a
            // power of two.
            bufferHeight = 299 + (tileHeight << 1) & (tileHeight - 1 ^ 0xFFFFFFFF);
            // The buffer is built only once while bufferImage is null. fullRedraw forces the first
            // frame to redraw it in full.
            bufferGraphics = (bufferImage = Bitmap.create(bufferWidth, bufferHeight)).getGraphics();
            fullRedraw = true;
        }
    }

    private static void computeViewBounds() {
        cameraMinX = 0;
        cameraMinY = 0;
        // The largest top-left that still keeps the view inside the map, measured in pixels.
        cameraMaxX = (mapWidth << tileShift) - 240 - 1;
        cameraMaxY = (mapRows << tileShift) - 300 - 1;
        if (mapWidth << 4 <= 240) {
            viewWidth = mapWidth << 4;
            // A map narrower than the 240-pixel view is centred by pinning the camera at a
            // negative offset. For example, 10 columns give 160 pixels, (240 - 160) >> 1 = 40, and
            // cameraX = -40. Setting min and max to the same value keeps clampCamera from moving
            // it.
            int centredX = (240 - viewWidth >> 1) * -1;
            cameraMaxX = centredX;
            cameraMinX = centredX;
            cameraX = centredX;
            mapNarrower = 1;
        } else {
            viewWidth = 240;
            mapNarrower = 0;
        }
        if (mapRows << 4 <= 300) {
            viewHeight = mapRows << 4;
            // Same centring for the 300-pixel view height. For example, 12 rows give 192 pixels,
            // so cameraY = -54.
            int centredY = (300 - viewHeight >> 1) * -1;
            cameraMaxY = centredY;
            cameraMinY = centredY;
            cameraY = centredY;
            mapShorter = 1;
        } else {
            viewHeight = 300;
            mapShorter = 0;
        }
        drawPanelBackground(bufferGraphics, 0);
    }

    private static void clampCamera() {
        cameraX = clampValue(cameraX, cameraMinX, cameraMaxX);
        cameraY = clampValue(cameraY, cameraMinY, cameraMaxY);
    }

    public static void resetCameraSpeed() {
        cameraLimit = cameraSpeed;
    }

    private static void updateCamera() {
        if (cameraMode == 0) {
            // Mode 0 follows the target so that it sits at the centre of the 240x300 view.
            targetX = cameraTarget.posX - 120;
            targetY = cameraTarget.posY - 150;
            cameraLimit = cameraSpeed;
        }
        // A lock is a one-shot jump straight to the target. It is cleared at once, and the whole
        // buffer is marked for redraw because the view may have moved by more than a tile.
        if (cameraLocked) {
            cameraLocked = false;
            cameraX = targetX;
            cameraY = targetY;
            fullRedraw = true;
        } else {
            // Otherwise the camera moves at most cameraLimit pixels per axis on each call, so it
            // glides toward the target.
            cameraX = clampValue(targetX, cameraX - cameraLimit, cameraX + cameraLimit);
            cameraY = clampValue(targetY, cameraY - cameraLimit, cameraY + cameraLimit);
        }
        // Runs last so that neither the jump nor the glide can leave the map bounds.
        clampCamera();
    }

    /**
     * keyBindings must be at least as long as defaultKeyBindings, or arraycopy throws.
     */
    private static void resetKeyBindings() {
        System.arraycopy(defaultKeyBindings, 0, keyBindings, 0, defaultKeyBindings.length);
    }

    /**
     * eventMask is cleared and then bits 44, 41 and 54 are set before loadMasked reads it. The
     * mask is a long, so bit numbers must stay below 64.
     */
    private void initSceneObjects() {
        painter.loadFrameData();

        for (int i = 0; i < logoCount; ++i) {
            logoImages[i] = null;
        }
        
        introImage = loadImage("/yun.png");
        titleLogo = loadImage("/title_logo.png");
        bannerImage = loadImage("/yun.png");

        dialogA = new Unit();
        dialogC = new Unit();
        dialogD = new Unit();
        dialogE = new Unit();
        dialogB = new Unit();
        GameCanvas.eventMask = 0L;
        setEventBit(44);
        setEventBit(41);
        selectedTile = new Unit();
        setEventBit(54);
        Assets.loadMasked(GameCanvas.eventMask | 0L);
        clearCache();
    }

    private void startGame() {
        titleCursor = -1;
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
        // Static data must exist before startTransition(false) runs.
        GameCanvas.initStaticData();
        GameCanvas.startTransition(false);
    }

    /**
     * The table file holds a count, an index of count shorts that is skipped, and then per row a
     * compact length followed by that many compact values. A read error is ignored and the image
     * loading below still runs.
     */
    private void loadImages() {
        try {
            DataInputStream dataInputStream = new DataInputStream(MIDPHelper.o("/fo.hy"));
            final short readShort = dataInputStream.readShort();
            GameCanvas.tableData = new short[readShort][];
            dataInputStream.skipBytes(readShort * 2);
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
        this.digitImages[0] = GameCanvas.loadImage("/num_small.png");
        this.digitImages[1] = GameCanvas.loadImage("/num_large.png");
        this.digitImages[2] = GameCanvas.loadImage("/num_mid.png");
        this.digitImages[3] = GameCanvas.loadImage("/num_level.png");
        this.digitImages[4] = this.digitImages[3];
        this.borderImage = GameCanvas.loadImage("/9tou.png");
        this.treasureImage = GameCanvas.loadImage("/baowu.png");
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
        Assets.unload(dialogB.typeId);
        Assets.unload(selectedTile.typeId);
        Assets.unload(dialogA.typeId);
        Assets.unload(dialogC.typeId);
        painter.releaseFrameData();
        dialogB = null;
        selectedTile = null;
        dialogA = null;
        dialogC = null;
        titleLogo = null;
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
     * actorUnitCapacity must match the length of the new actorUnitIds array.
     */
    public static void resetActorUnitList() {
        actorUnitIds = null;
        GameCanvas.actorUnitIds = new short[5];
        GameCanvas.actorUnitCapacity = 5;
        GameCanvas.actorUnitCount = 0;
    }

    public static void clearActorFlags() {
        if (GameCanvas.actors != null) {
            for (int i = 0; i < GameCanvas.actors.length; ++i) {
                actors[i].wasHit = false;
            }
        }
    }

    public static Assets getRenderer() {
        return Unit.units[PlayerState.playerSlot].actions;
    }

    /**
     * Same layout as the table file, with one more nesting level: each entry is a list of frames,
     * and each frame is a list of compact values.
     */
    private static void loadAnimFrames() {
        try {
            DataInputStream dataInputStream = new DataInputStream(MIDPHelper.o("/ai.hy"));
            final short groupCount = dataInputStream.readShort();
            GameCanvas.animFrames = new short[groupCount][][];
            dataInputStream.skipBytes(groupCount * 2);
            for (int i = 0; i < groupCount; ++i) {
                final short animCount = GameCanvas.readCompactShort(dataInputStream);
                GameCanvas.animFrames[i] = new short[animCount][];
                for (int j = 0; j < animCount; ++j) {
                    final short frameCount = GameCanvas.readCompactShort(dataInputStream);
                    GameCanvas.animFrames[i][j] = new short[frameCount];
                    for (int k = 0; k < frameCount; ++k) {
                        GameCanvas.animFrames[i][j][k] = GameCanvas.readCompactShort(dataInputStream);
                    }
                }
            }
            dataInputStream.close();
        } catch (Exception ex) {
        }
    }


    private void updateUnits() {
        if (actors == null)
            return;

        for (int idx = 0; idx < actors.length; idx++) {
            if (actors[idx] == null)
                continue;
            actors[idx].updateEffects(frameTime);
            updateTrigger(actors[idx]);
            BattleUnit unit = actors[idx];
            unit.tickLifetime();
            boolean runAi;
            // The block decides whether this unit runs its AI this frame. A unit that is alive
            // runs it, a unit that has just been killed is put down, and a unit that is already
            // dead waits to respawn.
            resolve: {
                if (unit.hp > 0 && !unit.dead) {
                    runAi = true;
                } else if (unit.hp <= 0) {
                    if (unit.side == 0) {
                        // A side 0 unit is put down only on a later frame. Unless its hp is
                        // restored first, revivePending is then already set and this branch is
                        // passed over.
                        if (SubGeneral.selectedIndex >= 0
                            && !SubGeneral.revivePending) {
                            SubGeneral.revivePending = true;
                            int slot = SubGeneral.selectedIndex;
                            SubGeneral.applyCommand(1,
                                    SubGeneral.selectedIndex);
                            SubGeneral.slotStates[slot][0] = 5;
                            showTimedMessage(
                                    "\u526f\u5c06\u6fd2\u6b7b,\u70b9*\u952e\u590d\u6d3b\u526f\u5c06\uff01",
                                    2);
                            runAi = false;
                            break resolve;
                        }
                    } else {
                        SubGeneral.addMorale(unit);
                    }
                    // Refilling hp while setting dead makes later frames take the final branch,
                    // which tells a dead unit apart by the flag.
                    unit.hp = unit.getMaxHp();
                    unit.dead = true;
                    unit.engaged = false;
                    unit.clearEffects();
                    unit.clearThreats();
                    unit.hide();
                    if (unit.tier == 4) {
                        unit.actor.loop = false;
                    } else {
                        unit.actor.loop = false;
                        unit.render(unit.actor,
                                unit.getShadowY(), false);
                    }
                    // This stops activeParty from pointing at a unit that has just died.
                    if (unit.equals(activeParty))
                        activeParty = null;
                    runAi = false;
                } else {
                    // Dead unit: once its death action finishes, drop loot and trigger scripts,
                    // then respawn it when its timer runs out.
                    if (unit.actor.actionDone) {
                        // Clearing actionDone makes the scripts and rewards below run once per
                        // death, not every frame.
                        unit.actor.disabled = true;
                        unit.actor.actionDone = false;
                        // Side 0 units get no scripts, loot or respawn timer.
                        if (unit.side == 0) {
                            runAi = false;
                            break resolve;
                        }

                        short actionParam = unit.actor.params[0];

                        // Action 6 runs its script only if auxA is not yet collected. Action 9
                        // always runs it.
                        if (unit.actor.params[0] == 6) {
                            if (gameState.findCollectedId(
                                    PlayerState.shiftedId(unit.auxA)) < 0) {
                                short auxA = unit.auxA;
                                gameState.facing = gameState.getActiveDirection();
                                setIdleFrame();
                                gameState.clearTriggerFlags();
                                busy = false;
                                switchScript(0, auxA);
                            }
                        } else if (unit.actor.params[0] == 9) {
                            short auxA = unit.auxA;
                            gameState.facing = gameState.getActiveDirection();
                            setIdleFrame();
                            busy = false;
                            switchScript(0, auxA);
                        } else if (unit.team == 4) {
                            short auxA = unit.auxA;
                            int collected = gameState.findCollectedId(
                                    PlayerState.shiftedId(auxA));
                            if (auxA < 0 || collected >= 0)
                                ;
                            else {
                                if (auxA == 2) {
                                    if (lastScriptArg < 0) {
                                        itemCount = 0;
                                        forceEnd = true;
                                    }
                                }
                                // While aboutOpen is set, the reward block below is skipped for
                                // this death. It is cleared again after that block.
                                aboutOpen = true;
                                setScreen(9);
                                resetIdle();
                                gameState.facing = gameState.getActiveDirection();
                                setIdleFrame();
                                busy = false;
                                gameState.facing = 0;
                                gameState.isAttacking = false;
                                gameState.resetBattleState();
                                setIdleFrame();
                                switchScript(0, auxA);
                            }
                        }
                        if (!aboutOpen && unit.side == 1 && unit.tier != 15) {
                            short questId = unit.actor.params[3];
                            gameState.applyQuestProgress(questId, 1);
                            if (unit.expReward > 0) {
                                gameState.gainExpScaled(unit.expReward);
                            }
                            if (unit.auxA < 0
                                || unit.actor.params[0] != 6
                                || gameState.findCollectedId(
                                        PlayerState.shiftedId(unit.auxA)) >= 0) {
                                short rangeParam = unit.actor.params[1];
                                // A drop happens only when randomInt(0, 100) is at most dropChance +
                                // dropBonus * 10. With a sum of 30, only results 0..30 let it
                                // through.
                                if (!(randomInt(0, 100) > unit.dropChance
                                        + gameState.dropBonus * 10)) {
                                    int originX = unit.actor.posX;
                                    int originY = unit.actor.posY;
                                    int roll = randomInt(0, 1000);
                                    // A team 4 unit with a positive params[1] gets four bands of
                                    // roll. Below 600 gives default stats, below 700 gives 4000
                                    // plus randomInt(6, 8), below 950 - luck * 4 gives presetDrop,
                                    // and the rest gives 4000 plus randomInt(0, 5).
                                    boolean limitAssault = unit.team == 4
                                        && rangeParam > 0;
                                    if (limitAssault) {
                                        if (roll < 600)
                                            setDefaultStats(unit);
                                        else if (roll < 700) {
                                            unit.dropCode = (short) (randomInt(6, 8) + 4000);
                                            unit.spawnCount = 1;
                                            unit.visible = false;
                                            unit.showStatus(
                                                    unit.dropCode, true);
                                        } else if (roll < 950 - unit.luck * 4) {
                                            unit.dropCode = unit.presetDrop;
                                            unit.spawnCount = 1;
                                            unit.visible = true;
                                            unit.showStatus(
                                                    unit.dropCode, true);
                                        } else {
                                            unit.dropCode = (short) (randomInt(0, 5) + 4000);
                                            unit.spawnCount = 1;
                                            unit.visible = false;
                                            unit.showStatus(
                                                    unit.dropCode, true);
                                        }
                                    } else if (unit.team == 4)
                                        setDefaultStats(unit);
                                    else if (roll < 700)
                                        setDefaultStats(unit);
                                    else {
                                        unit.dropCode = (short) (randomInt(0, 1) + 0);
                                        unit.spawnCount = (byte) randomInt(1, 2);
                                        unit.visible = false;
                                        unit.showStatus(
                                                unit.dropCode, true);
                                    }
                                    unit.dropX = (short) originX;
                                    unit.dropY = (short) originY;
                                    unit.lifeCount = 20;
                                    unit.lastLifeTick = frameTime;
                                    unit.fireRate = 17;
                                    unit.fireTimer = 17;
                                    unit.actor.skipDraw = true;
                                    short monster = unit.actor.monsterIndex;
                                    // Once dropList holds 20 entries, further monster indices
                                    // are not recorded.
                                    if (dropCount < 20) {
                                        dropList[dropCount] = monster;
                                        dropCount++;
                                    }
                                }
                            }
                        }
                        aboutOpen = false;
                        // For these action params, or a negative timeout, the respawn timer is not
                        // restarted.
                        if (actionParam == 3 || actionParam == 4
                                || actionParam == 5 || actionParam == 9
                                || actionParam == 200 || unit.timeout < 0L) {
                            runAi = false;
                            break resolve;
                        }
                        unit.setTime(frameTime);
                    }
                    // Dead units respawn when their timer runs out, except tiers 4 and 9.
                    if (unit.timed && unit.isTimedOut(frameTime)
                            && unit.tier != 4 && unit.tier != 9) {
                        unit.clearSelection();
                        unit.actor.disabled = false;
                        unit.resetToSpawn();
                        unit.dead = false;
                        unit.selected = true;
                        unit.render(unit.actor, 17, false);
                        // A respawned trigger unit leaves team 4 and gets fresh level stats, so it
                        // does not fire its script again.
                        if (unit.team == 4) {
                            unit.team = -1;
                            SubGeneral
                                    .applyLevelStats(
                                            unit,
                                            BattleUnit.randomLevel(),
                                            unit.spriteType);
                        }
                        runAi = true;
                    } else {
                        runAi = false;
                    }
                }
            }
            if (!runAi)
                continue;
            // A disabled unit skips its AI unless it is tier 9.
            if (actors[idx].actor.disabled && actors[idx].tier != 9)
                continue;
            // A selected unit waits for its current action to finish before it loops and gets a
            // selector.
            if (actors[idx].selected) {
                if (!actors[idx].actor.actionDone)
                    continue;
                actors[idx].selected = false;
                actors[idx].actor.loop = true;
                actors[idx].render(actors[idx].actor, actors[idx].initialAction,
                        false);
                assignSelector(actors[idx]);
            }
            // A commanded or non-controllable unit does nothing of its own. It only picks a wait
            // action once the current action ends.
            if (actors[idx].commanded || !actors[idx].controllable) {
                if (!actors[idx].actor.actionDone)
                    continue;
                actors[idx].chooseWait(actors[idx].facing);
                continue;
            }
            // While the timer is above zero it counts down and the unit skips its AI. resetTimer
            // below runs only after a full AI step.
            if (actors[idx].timer > 0) {
                actors[idx].tickTimer();
                continue;
            }
            if (actors[idx].tryHeal()) {
                continue;
            }
            switch (actors[idx].tier) {
                // Tier 16 waits while the unit at index chargeRate has actionId 1. Otherwise it
                // fires at a target within 150, spawning the effect at the target offset by
                // randomInt(-15, 15).
                case 16: {
                    Combatant shooter = actors[idx];
                    if (shooter.getAnchor().actionDone) {
                        shooter.getAnchor().actionDone = false;
                        shooter.getAnchor().setAction(
                                ((BattleUnit) shooter)
                                        .walkFrame(shooter.facing),
                                false);
                    }
                    short chargeIdx = ((BattleUnit) shooter).chargeRate;
                    if (chargeIdx >= 0
                            && Unit.units[chargeIdx].actionId == 1)
                        ;
                    else {
                        for (int targetIndex = 0;
                                targetIndex < heroes.length;
                                targetIndex++) {
                            if (heroes[targetIndex] == null
                                    || heroes[targetIndex].getAnchor().disabled)
                                continue;
                            if (((BattleUnit) shooter).checkInterval(frameTime)) {
                                Unit other = heroes[targetIndex].getAnchor();
                                int dx = other.posX
                                    - shooter.getAnchor().posX;
                                int dy = other.posY
                                    - shooter.getAnchor().posY;
                                if (octagonalDistance(dx, dy) < 150) {
                                    gameState.isMoving = true;
                                    shooter.getAnchor()
                                            .setAction(
                                                    ((BattleUnit) shooter)
                                                            .attackFrame(shooter.facing),
                                                    false);
                                    Emitter emitter = effectManager;
                                    int spawnX = other.posX
                                        + randomInt(-15, 15);
                                    int spawnY = other.posY;
                                    int angle = getAngle(dx, dy);
                                    int kind = randomInt(-15,
                                            15);
                                    emitter.spawn(shooter, spawnX, spawnY,
                                            angle + kind, 0, 0,
                                            shooter.getAnchor().actions);
                                }
                            }
                            // This break means only the first non-null, enabled boss is ever
                            // checked.
                            break;
                        }
                    }
                    break;
                }
                // Tier 15 fires within 100 from 40 above its anchor. It aims with dy + 40 so the
                // angle starts at that raised point.
                case 15: {
                    Combatant shooter = actors[idx];
                    if (shooter.getAnchor().actionDone) {
                        shooter.getAnchor().actionDone = false;
                        shooter.getAnchor().setAction(
                                ((BattleUnit) shooter)
                                        .walkFrame(shooter.facing),
                                false);
                    }
                    short chargeIdx = ((BattleUnit) shooter).chargeRate;
                    if (chargeIdx >= 0
                            && Unit.units[chargeIdx].actionId == 1)
                        ;
                    else {
                        for (int targetIndex = 0;
                                targetIndex < heroes.length;
                                targetIndex++) {
                            if (heroes[targetIndex] == null
                                    || heroes[targetIndex].getAnchor().disabled)
                                continue;
                            if (((BattleUnit) shooter).checkInterval(frameTime)) {
                                Unit other = heroes[targetIndex].getAnchor();
                                int dx = other.posX
                                    - shooter.getAnchor().posX;
                                int dy = other.posY
                                    - shooter.getAnchor().posY;
                                if (octagonalDistance(dx, dy) < 100) {
                                    gameState.isMoving = true;
                                    Emitter emitter = effectManager;
                                    int shotX = shooter.getAnchor().posX;
                                    int shotY = shooter.getAnchor().posY - 40;
                                    int angle = getAngle(
                                            dx, dy + 40);
                                    emitter.spawn(shooter, shotX, shotY,
                                            angle, 6, 0,
                                            getRenderer());
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                // Tiers form a state machine. Tier 2 looks for a target, tier 1 fights its top
                // threat and tier 3 walks back to its saved position.
                case 2:
                    // Side 0 units search actors and all other units search heroes.
                    if (actors[idx].tryAttackNearest(this,
                            actors[idx].side == 0 ? actors : heroes, 2,
                            false)) {
                        actors[idx].tier = 1;
                        actors[idx].resetDelay();
                    } else if (actors[idx].side == 0)
                        actors[idx].engageTarget(this, actors[idx].partner,
                                true);
                    else
                        actors[idx].updateBehavior(this);
                    break;
                case 1: {
                    Combatant threat = actors[idx].getTopThreat();
                    if (threat == null
                            || !actors[idx].tryAttack(this, threat, 2,
                                    true)) {
                        if (actors[idx].side == 1) {
                            // The walk back is the Manhattan distance to the saved position. An
                            // offset of (30, -40) gives a pathLength of 70.
                            int pathLength = Math
                                    .abs(actors[idx].actor.posX
                                            - actors[idx].savedX) + Math
                                    .abs(actors[idx].actor.posY
                                            - actors[idx].savedY);
                            actors[idx].pathLength = pathLength;
                            actors[idx].setDelay(2);
                            actors[idx].tier = 3;
                        } else {
                            actors[idx].pathLength = 0;
                            actors[idx].setDelay(1);
                            actors[idx].tier = 2;
                            actors[idx].lastHitTime = frameTime;
                        }
                        actors[idx].engaged = false;
                    } else
                        actors[idx].engageTarget(this, threat, false);
                    break;
                }
                case 3:
                    // When the budget is used up, the unit snaps to its saved position, because
                    // steps of getPace() can overshoot.
                    if (actors[idx].pathLength <= 0) {
                        actors[idx].tier = 2;
                        actors[idx].needsRethink = true;
                        actors[idx].snapToSaved();
                        actors[idx].resetDelay();
                    } else {
                        actors[idx].stepTowardGoal(this);
                        actors[idx].pathLength -= actors[idx].pace;
                        // Being engaged during the walk back switches the unit straight to
                        // fighting.
                        if (actors[idx].engaged)
                            actors[idx].tier = 1;
                    }
                    break;
            }
            actors[idx].resetTimer();
        }
    }

    private int planSlidingMove(Unit unit, int dir, int distance,boolean x1) {
        return prepareCollision(unit, dir, distance, true);
    }

    /** Angle in degrees (0..360) from one unit to another. */
    public static int angleBetween(Unit from,Unit to) {
    	Unit f = from,t = to;
        int dx = t.posX - f.posX;
        int dy = t.posY - f.posY;

        // The base angle from ArrayUtil is folded into its quadrant. Any quadrant value other than
        // 1..4 leaves it as it is.
        int dist = approxDistance(dx, dy);
        int quadrant = getQuadrant(dx, dy);
        int angle = ArrayUtil.angleOf(dist, dy);
        switch (quadrant) {
            case 1:
                break;
            case 2:
                angle = 180 - angle;
                break;
            case 3:
                angle += 180;
                break;
            case 4:
                angle = 360 - angle;
                break;
        }
        return angle;
    }

    public static int readInt(DataInputStream stream) throws IOException {
        return stream.readInt();
    }

    /** Reads the offset table, skips to the entry's data and returns its length. */
    public static int readTableEntry(DataInputStream stream, int index)throws IOException {
        // The stream starts with a row count and then rows+1 four-byte start offsets, one past the
        // last entry. The offsets count from the first byte after the table. The index must be in
        // 0..rows-1.
        int rows = stream.readInt();
        stream.skipBytes(index * 4);
        int start = stream.readInt();
        // The length is the next entry's offset minus this one's.
        int delta = stream.readInt() - start;
        // This skips the offsets not yet read, so the skip below lands on the entry's data. For
        // rows 3 and index 1: skip 4, read two offsets, then skip 4 more (3 - 1 - 1 entries).
        stream.skipBytes((rows - index - 1) * 4);
        stream.skipBytes(start);
        return delta;
    }

    public static int toArgbColor(short value) {
        // Zero maps to 0, not to opaque black. Any other value has its low twelve bits spread out
        // as 0xRGB to 0xRRGGBB with full alpha: 0xABC becomes 0xFFAABBCC. The four terms never
        // overlap when added, and bits above 0xFFF are dropped.
        return value == 0 ? 0 : 0xFF000000 + ((value & 0xF00) << 12) + ((value & 0xFF0) << 8)
                + ((value & 0xFF) << 4) + (value & 0xF);
    }

    /**
     * Draws the map cells in the given range. Each cell holds two bytes (ground and
     * overlay tile); 255 means empty, the top two bits are flip flags.
     */
    private static void drawTiles(int x0, int y0, int x1, int y1) {
        int lo;
        int rowStart;
        int rowSkip;
        if (x1 < 0) {
            x1 = 0;
        }
        // If the range starts left of the map, x1 moves right by the same amount, so the column
        // count x1 - x0 + 1 stays the same. The rows below work the same way.
        if (x0 < 0) {
            x1 -= x0;
        }
        if (y1 < 0)
            y1 = 0;
        if (y0 < 0)
            y1 -= y0;
        if (x0 < 0)
            x0 = 0;
        if (y0 < 0)
            y0 = 0;
        // Each cell takes two bytes, so this is the byte offset of cell (x0, y0).
        rowStart = (mapWidth * y0 + x0) * 2;
        // These are the bytes from past x1 to x0 of the next row. With mapWidth 20, x0 2 and x1
        // 11, it reads 20 bytes and skips 20, which is one 40-byte row.
        rowSkip = (mapWidth - 1 - x1 + x0) * 2;
        int bufferWidth = GameCanvas.bufferWidth;
        int bufferHeight = GameCanvas.bufferHeight;
        // The target is a ring buffer. Positions are taken modulo its size and wrap as drawing
        // advances.
        int yOffset = (y0 << tileShift) % bufferHeight;
        int xOffset = (x0 << tileShift) % bufferWidth;
        for (; y0 <= y1; y0++) {
            int dstX = xOffset;
            for (int cx = x0; cx <= x1; cx++) {
                // Cells past the end of tileData are not drawn.
                if (rowStart < tileData.length) {
                    lo = tileData[rowStart++] & 0xFF;
                    if (rowStart < tileData.length) {
                        int hi = tileData[rowStart++] & 0xFF;
                        // Because 255 marks an empty cell, tile 63 with both flip bits set cannot
                        // be stored.
                        if (lo != 255) {
                            int flags = Assets.flagsToIndex(
                                (lo & 0x80) != 0,
                                (lo & 0x40) != 0);
                            // The low six bits select one of 64 tiles. Its column and row in the
                            // sheet are shifted by tileShift into pixels.
                            int index = lo & 0x3f, srcX = index % sheetColumns << tileShift;
                            int srcY = index / sheetColumns << tileShift;
                            Assets.drawPage(bufferGraphics,
                                mapSprite, srcX, srcY, tileWidth,
                                tileHeight, flags, dstX, yOffset);
                        }
                        if (hi != 255) {
                            int flags = Assets.flagsToIndex(
                                (hi & 0x80) != 0,
                                (hi & 0x40) != 0);
                            int index = hi & 0x3f, srcX = index % bgSheetColumns << tileShift;
                            int srcY = index / bgSheetColumns << tileShift;
                            Assets.drawPage(bufferGraphics,
                                bgSprite, srcX, srcY, tileWidth,
                                tileHeight, flags, dstX, yOffset);
                        }
                        dstX += tileWidth;
                        if (dstX >= bufferWidth)
                            dstX -= bufferWidth;
                    }
                }
            }
            rowStart += rowSkip;
            yOffset += tileHeight;
            if (yOffset >= bufferHeight)

                yOffset -= bufferHeight;
        }

    }

    public static void resetStage(int stage, int arg1, int arg2,
            int arg3, boolean flagA, boolean flagB) {
        startTransition(false);
        exitRequested = true;
        exitStage = (short) stage;
        exitX = -1;
        exitY = -1;
        exitMusic = -1;
        exitAutoUse = false;
        flagEx = false;
    }

    public static void setCamera(int x, int y, int limit,
            boolean flag) {
        cameraMode = 1;
        targetX = x;
        targetY = y;
        cameraLimit = limit;
        cameraLocked = false;
    }

    private static void spawnUnits(int count, short[] unitIds) {
        // unitIds must hold at least count entries, each a valid index into Unit.units.
        actors = new BattleUnit[count];
        effectManager.attach(getRenderer(), 0, true, true);
        effectManager.reset();
        for (int idx = 0; idx < actors.length; idx++) {
            Unit unit = Unit.units[unitIds[idx]];
            unit.loop = true;
            // monsterIndex is the slot in actors. The death handling records it in dropList.
            unit.monsterIndex = (short) idx;
            actors[idx] = new BattleUnit(unit);
            actors[idx].tier = 2;
            actors[idx].actor.priority = 2;
            actors[idx].setFacing(unit.actionId % 4);
            // The last unit id is the deputy. It fights on side 0 and is stored in heroes[1], so
            // heroes needs at least two slots.
            if (unitIds[idx] == Unit.unitCount - 1) {
                // It starts enabled only when all three flags are set.
                if (PlayerState.autoUseItems && PlayerState.deputyDeployed && autoSave2) {
                    unit.disabled = false;
                } else {
                    unit.disabled = true;
                }
                SubGeneral.assignToDeputy(actors[idx]);
                actors[idx].applyBounds();
                actors[idx].side = 0;
                actors[idx].tier = 2;
                actors[idx].partner = gameState;
                actors[idx].dead = false;
                actors[idx].actor.priority = 0;
                heroes[1] = actors[idx];
                if (SubGeneral.revivePending) {
                    heroes[1].getAnchor().disabled = true;
                }
                // The deputy keeps the hp of the previous allyFighter before it replaces it.
                if (gameState.partner != null) {
                    heroes[1].hp = gameState.partner.hp;
                    actors[idx].hp = gameState.partner.hp;
                }
                gameState.partner = heroes[1];
            } else {
                actors[idx].side = 1;
                // A negative params[1] marks a trigger unit with level -(n + 1). It is stored back
                // as n, so -1 gives 0 and -3 gives 2.
                if (actors[idx].actor.params[1] < 0) {
                    actors[idx].team = 4;
                    // currentTrigger holds the last trigger unit spawned.
                    gameState.currentTrigger = actors[idx];
                    actors[idx].actor.params[1] = (short) Math
                            .abs(actors[idx].actor.params[1] + 1);
                }
                actors[idx].actor.priority = 2;
                actors[idx].setSavedPosition(unit.posX, unit.posY);
                actors[idx].setBehavior(unit.params[0]);
                actors[idx].setChargeRate(unit.params[2]);
                actors[idx].setAuxA(unit.params[5]);
                actors[idx].setAuxB(unit.params[6]);
                SubGeneral.initBattleUnit(
                        actors[idx],
                        BattleUnit.randomLevel(), unit.params[1]);
                if (gameState.partner != null)
                    if (actors[idx].side == 0) {
                        actors[idx].hp = gameState.partner.hp;
                    }
                actors[idx].applyBounds();
                actors[idx].setInitialAction(actors[idx].actor.actionId);
                BattleUnit battle = actors[idx];
                short spriteId = unit.params[4];
                if (spriteId >= 0) {
                    battle.waypoints = animFrames[spriteId];
                }
                updateTrigger(actors[idx]);
            }
        }
    }

    private static void drawPanelBackground(Graphics g,int color) {
        Assets.clipScreen(g);
        g.setColor(color);
        g.fillRect(0, 0, 240, 300);
    }

    private static void drawLabeledButton(Graphics g,int x, int y, int w, int h, boolean enabled,
        String label) {
        // The button body is inset 2 px on each side and is always 28 px high, whatever h is.
        Assets.setClip(g, x + 2, y, w - 4, 28);
        ArrayUtil.drawText(g, label, !enabled ?
            16777215
            : 16711926,
            16777215, x + 5, y + 5, w - 10, 18, 0, 3);
    }

    public static void drawSpriteRow(Graphics g, Bitmap sprite, int index, int x, int y,int step) {
        // The whole sheet is drawn shifted left by index * step, so frame index lands at x. Its
        // neighbours are drawn too unless a clip limits the width.
        g.drawImage(sprite, x - index * step, y, 20);
    }


    private void drawMenuScreen(Graphics g, String title) {
        Assets.clipScreen(g);
        Assets.drawPageAt(g, introImage, 0, 120, 150, 3);
        if (currentScreen == 11) {
            drawTitledPanel(g, title);
            Assets.clipScreen(g);
            // "Music control"
            ArrayUtil.drawText(g, "\u97f3\u4e50\u63a7\u5236", 16777215, 16777215, 120, 151, 0, 0, 0, 33);
            DialogPanel.drawVolumeBars(g, 120, 156, 0);
        } else if (currentScreen == 15) {
            drawTitledPanel(g, title);
            // The text is laid out only on the first draw after dialogPending is set, not on every
            // frame.
            if (dialogPending) {
                dialogPending = false;
                DialogPanel.openTextPanel(null, helpText, panelX + 5, panelY + 5, panelWidth - 10, panelHeight - 10, 16777215, true);
            }
            GameCanvas.painter.frame(g);
        } else if (currentScreen == 16) {
            drawTitledPanel(g, title);
            if (dialogPending) {
                dialogPending = false;
                DialogPanel.openTextPanel(null, aboutText, panelX + 5, panelY + 5, panelWidth - 10, panelHeight - 10, 16777215, true);
            }
            GameCanvas.painter.frame(g);
        } else if (currentScreen == 12) {
            // Save slots: "New game" or "Level n"
            GameCanvas.painter.drawPanelStyle(g, 6, 60, 116, 120, 68, 4553113);
            int firstLevel = slotLevels[0];
            // A negative level marks an empty slot.
            String firstLabel = firstLevel < 0 ? "\u65b0\u6e38\u620f" : new StringBuffer().append("\u7b49\u7ea7 ").append(firstLevel).toString();
            drawLabeledButton(g, 74, 120, 92, 28, slotIndex == 0, firstLabel);
            int secondLevel = slotLevels[1];
            String secondLabel = secondLevel < 0 ? "\u65b0\u6e38\u620f" : new StringBuffer().append("\u7b49\u7ea7 ").append(secondLevel).toString();
            drawLabeledButton(g, 74, 154, 92, 28, slotIndex == 1, secondLabel);
        } else if (currentScreen == 1) {
            GameCanvas.painter.drawPanelStyle(g, 5, 40, 95, 160, 110, 4553113);
            Assets.clipScreen(g);
            ArrayUtil.drawText(g, helpLabels[35], 0, 0, 45, 110, 150, 80, 0, 17);
            drawLabeledButton(g, 80, 140, 80, 28, confirmDelete, helpLabels[23]);
            drawLabeledButton(g, 80, 170, 80, 28, !confirmDelete, helpLabels[22]);
            if (dialogA != null) {
                dialogA.setAction(6, false);
                // The cursor's Y of 150 or 180 puts it 10 below the top of the selected button
                // (140 or 170). confirmDelete true selects the first button.
                dialogA.drawFrame(g, 152, (confirmDelete ? 0 : 30) + 150, true, false, dialogA.frameId, 0);
                dialogA.advanceFrame();
            }
        } else if (currentScreen == 2) {
            // "Enter game" / "Delete save"
            GameCanvas.painter.drawPanelStyle(g, 6, 60, 116, 120, 68, 4553113);
            drawLabeledButton(g, 76, 121, 92, 28, slotOption == 0, "\u8fdb\u5165\u6e38\u620f");
            drawLabeledButton(g, 76, 154, 92, 28, slotOption == 1, "\u5220\u9664\u5b58\u6863");
        }
    }

    // Black bars at top and bottom that grow while closing and shrink otherwise
    private void drawLetterbox(Graphics g, boolean closing) {
        g.setClip(0, 0, 240, 300);
        g.setColor(0);
        // The bars are drawn before letterboxHeight changes, so each step shows on the next call.
        g.fillRect(0, 0, 240, letterboxHeight);
        g.fillRect(0, 300 - letterboxHeight, 240, letterboxHeight);
        if (closing) {
            // The bars change by one pixel per call, so with letterboxMax 20 they fully close in 20
            // calls.
            if (letterboxHeight < letterboxMax) {
                letterboxHeight++;
            }
        } else if (letterboxHeight > 0) {
            letterboxHeight--;
        }
    }

    private static void updateTrigger(BattleUnit npc) {
        byte type = npc.behavior;
        // Every trigger type makes the sprite visible, whether or not its condition holds.
        npc.actor.onScreen = true;
        switch (type) {
            case 2:
                // Type 2 follows the NPC at sprite.npcIndex and becomes triggered as soon as that
                // NPC is.
                if (npc.actor.disabled && npc.triggerValue > 0) {
                    short index = npc.actor.monsterIndex;
                    if (actors[index].engaged) {
                        npc.engaged = true;
                        npc.tier = 1;
                    }
                }
                break;
            case 3:
                // Types 3 and 4 revive a dormant NPC once the linked NPC is triggered and its
                // animation has finished. They differ only in the last startAnimation argument.
                if (!npc.dead && npc.actor.disabled) {
                    short index = npc.actor.monsterIndex;
                    if (actors[index].engaged && actors[index].actor.actionDone) {
                        npc.actor.disabled = false;
                        npc.resetToSpawn();
                        npc.dead = false;
                        npc.selected = true;
                        npc.render(npc.actor, 17, false);
                        npc.tier = 1;
                    }
                }
                break;
            case 4:
                if (npc.actor.disabled) {
                    short index = npc.actor.monsterIndex;
                    if (actors[index].engaged && actors[index].actor.actionDone) {
                        npc.actor.disabled = false;
                        npc.resetToSpawn();
                        npc.dead = false;
                        npc.selected = true;
                        npc.render(npc.actor, 17, true);
                        npc.tier = 1;
                    }
                }
                break;
            case 5:
                if (!npc.dead) {
                    int questIndex = gameState.findQuestIndex(npc.auxA);
                    if (questIndex >= 0 && !gameState.isQuestDone(questIndex)) {
                        // Types 5, 6, 7 and 9 switch to type 1 when they fire, so they fire only
                        // once.
                        npc.behavior = 1;
                        npc.actor.onScreen = true;
                        npc.actor.disabled = false;
                        npc.resetToSpawn();
                        npc.dead = false;
                        npc.selected = true;
                        npc.render(npc.actor, 17, false);
                        npc.tier = 2;
                    }
                }
                break;
            case 6:
                if (!npc.dead && !npc.actor.disabled) {
                    // Unlike the other types, type 6 does not set awake or start action 17.
                    npc.behavior = 1;
                    npc.actor.onScreen = true;
                    npc.actor.disabled = false;
                    npc.resetToSpawn();
                    npc.dead = false;
                    npc.tier = 2;
                }
                break;
            case 7:
                if (gameState.findCollectedId(npc.auxB) >= 0) {
                    npc.behavior = 1;
                    npc.actor.onScreen = true;
                    npc.actor.disabled = false;
                    npc.resetToSpawn();
                    npc.dead = false;
                    npc.selected = true;
                    npc.render(npc.actor, 17, false);
                    npc.tier = 2;
                }
                break;
            case 9:
                if (!npc.dead && !npc.actor.disabled) {
                    // Type 9 activates only while the player lacks the quest's item. Otherwise the
                    // NPC goes dormant.
                    if (gameState.findCollectedId(PlayerState.shiftedId(npc.auxA)) < 0) {
                        npc.behavior = 1;
                        npc.actor.onScreen = true;
                        npc.actor.disabled = false;
                        npc.resetToSpawn();
                        npc.dead = false;
                        npc.tier = 2;
                        break;
                    }
                    npc.actor.disabled = true;
                }
                break;
            default:
                break;
        }
    }

    private void addEntity(Combatant entity) {
        entries.addElement(entity);
    }

    // Upper 4 bits select the direction, lower 12 bits the distance
    public static void applyMove(Combatant entity, int command) {
        // Example: command 0x3010 gives direction 3 and distance 0x010 = 16, so the entity moves
        // by +16 on X. Direction values above 3 do nothing.
        int distance = command & 0xfff;
        switch ((0xf000 & command) >> 12) {
            case 0:
                entity.moveByY(-distance);
                break;
            case 1:
                entity.moveByY(distance);
                break;
            case 2:
                entity.moveByX(-distance);
                break;
            case 3:
                entity.moveByX(distance);
                break;
            default:
                break;
        }
    }

    public static void addMovingUnit(Unit unit) {
        // At most three units are held. Further calls are silently ignored until slots free up.
        if (movingCount <= 2) {
            movingUnits[movingCount] = unit;
            movingCount++;
        }
    }

    public static void faceUnit(Unit unit, int direction) {
        if (gameState.currentSprite.equals(unit)) {
            // The player is turned through its own state and then refreshed, rather than by
            // setting the sprite action.
            gameState.setFacing(direction);
            setIdleFrame();
        } else if (unit.kind == 38) {
            unit.setAction(direction, true);
        } else {
            unit.setAction(direction + 4, true);
        }
    }

    // Sets a key/value pair, growing the table when the key is new
    private static void setProperty(Unit unit, int key, int value) {
        if (unit != null) {
            if (unit.properties != null) {
                byte[][] properties = unit.properties;
                int found = 0;
                while (true) {
                    if (found >= properties.length) {
                        found = -1;
                        break;
                    }
                    if (properties[found][0] == key) {
                        break;
                    }
                    found++;
                }
                if (found >= 0) {
                    // Key and value are stored as bytes, so a value such as 300 is kept as 44.
                    unit.properties[found][1] = (byte) value;
                    return;
                }
                // New keys are appended as one extra row. Existing rows are copied by reference
                // into the larger table.
                int[] dimensions = {unit.properties.length + 1, 2};
                byte[][] grown = (byte[][]) Array.newInstance(byte.class, dimensions);
                System.arraycopy(unit.properties, 0, grown, 0, unit.properties.length);
                grown[unit.properties.length][0] = (byte) key;
                grown[unit.properties.length][1] = (byte) value;
                unit.properties = null;
                unit.properties = grown;
                return;
            }
            // A unit with no table yet gets a single-row table.
            int[] dimensions = {1, 2};
            unit.properties = (byte[][]) Array.newInstance(byte.class, dimensions);
            unit.properties[0][0] = (byte) key;
            unit.properties[0][1] = (byte) value;
        }
    }

    private void checkAttack(Unit attacker, Combatant source) {
        if (actors != null && attacker != null) {
            // The hit boxes are shared static scratch arrays that checkProjectileHit also writes,
            // so neither method is reentrant and no caller may rely on their contents after a
            // call.
            short[] attackFrame = GameCanvas.boxB;
            short[] bodyFrame = GameCanvas.boxA;
            int hit = 0;
            short[] attackMin = GameCanvas.rectAMin;
            short[] attackMax = GameCanvas.rectAMax;
            short[] targetMin = GameCanvas.rectBMin;
            short[] targetMax = GameCanvas.rectBMax;
            System.arraycopy(attacker.actions.getAttackBox(attacker.frameId), 0, attackFrame, 0, attackFrame.length);
            // Once an NPC-driven attack animation ends, the NPC is marked struck and hurt instead
            // of being tested for hits.
            if (source != null && source instanceof BattleUnit && attacker.actionDone) {
                BattleUnit npc = (BattleUnit) source;
                if (!npc.dead) {
                    npc.chooseWait(npc.facing);
                    npc.actor.onScreen = true;
                }
                npc.turnOver = true;
                npc.setIdle(true);
            } else if (attackFrame[0] != attackFrame[2] || attackFrame[1] != attackFrame[3]) {
                // The plain frame box is used unless the source is the player while charging or
                // dashing.
                if (!charging && !PlayerState.dashing || source == null || !gameState.equals(source)) {
                    setPoint(attackMin, attacker.posX + attackFrame[0], attacker.posY + attackFrame[1]);
                    int maxX = attacker.posX + attackFrame[2];
                    int posY = attacker.posY;
                    setPoint(attackMax, maxX, attackFrame[3] + posY);
                } else {
                    byte[] offset = this.chargeOffset;
                    if (charging) {
                        // A charged attack reaches further in the facing direction
                        byte reach = (byte) (chargePower * 64 / 100);
                        // Facing 0 pushes the max Y edge out, 1 the min Y edge, 2 the max X edge
                        // and 3 the min X edge.
                        switch (gameState.facing) {
                            case 0:
                                offset[0] = 0;
                                offset[1] = 0;
                                offset[2] = 0;
                                offset[3] = reach;
                                break;
                            case 1:
                                offset[0] = 0;
                                offset[1] = (byte) -reach;
                                offset[2] = 0;
                                offset[3] = 0;
                                break;
                            case 2:
                                offset[0] = 0;
                                offset[1] = 0;
                                offset[2] = reach;
                                offset[3] = 0;
                                break;
                            case 3:
                                offset[0] = (byte) -reach;
                                offset[1] = 0;
                                offset[2] = 0;
                                offset[3] = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    setPoint(attackMin, attacker.posX + attackFrame[0] + offset[0], attacker.posY + attackFrame[1] + offset[1]);
                    int maxX = attacker.posX + attackFrame[2] + offset[2];
                    int posY = attacker.posY;
                    setPoint(attackMax, maxX, attackFrame[3] + posY + offset[3]);
                }
                for (int index = 0; index < actors.length; index++) {
                    BattleUnit npc = actors[index];
                    Unit sprite = npc.actor;
                    // hitDone is only set after the loop, so one swing hits every overlapping NPC
                    // in the same frame, but no NPC on later frames of that swing.
                    if (npc.hp != 0 && !attacker.hasHit && !npc.dead && !sprite.disabled && sprite.solid) {
                        // Sources of kind 2 are tested against the target's per-frame body box.
                        // All others use the sprite's fixed box.
                        if (source != null && source.getMoveType() == 2) {
                            System.arraycopy(sprite.actions.getBodyBox(sprite.frameId), 0, bodyFrame, 0, bodyFrame.length);
                            setPoint(targetMin, sprite.posX + bodyFrame[0], sprite.posY + bodyFrame[1]);
                            setPoint(targetMax, sprite.posX + bodyFrame[2], sprite.posY + bodyFrame[3]);
                        } else {
                            setPoint(targetMin, sprite.posX + sprite.boundLeft, sprite.posY + sprite.boundTop);
                            setPoint(targetMax, sprite.posX + sprite.boundRight, sprite.posY + sprite.boundBottom);
                        }
                        // When the player faces 0, a target is skipped if its max Y edge lies past
                        // the attacker's Y, or past lastPlayerY while charging.
                        if (gameState.currentSprite.equals(attacker) && gameState.facing == 0) {
                            if (charging) {
                                if (lastPlayerY < targetMax[1]) {
                                    continue;
                                }
                            } else if (attacker.posY < targetMax[1]) {
                                continue;
                            }
                        }
                        // A guarding NPC only loses its guard and plays action 26 on this hit; it
                        // takes no damage until the next overlapping hit.
                        if (rectsOverlap(attackMin, attackMax, targetMin, targetMax)) {
                            if (npc.guarding) {
                                npc.guarding = false;
                                npc.render(sprite, 26, false);
                                npc.setTimer(sprite.actions.getTotalDuration(26));
                                npc.engaged = true;
                            } else {
                                // NPCs in mode 4 or 9, or that cannot flinch, keep their current
                                // action and are stunned for a fixed 4 ticks.
                                int duration = 4;
                                if (npc.tier != 4 && npc.tier != 9 && npc.canAttackNow()) {
                                    int hurtAction = npc.getMaxFrame();
                                    sprite.setAction(hurtAction, true);
                                    duration = sprite.actions.getTotalDuration(hurtAction);
                                }
                                npc.setTimer(duration);
                                BattleUnit.acquireSlot();
                                npc.engaged = true;
                                if (source != null && source instanceof BattleUnit) {
                                    npc.playAnimation(1, 1, true);
                                } else {
                                    npc.playAnimation(1, BattleUnit.defaultAnimationId(), true);
                                }
                                if (source != null) {
                                    source.threat = 2;
                                    npc.addThreat(source);
                                    activeParty = npc;
                                }
                                // In this branch the first qualifying NPC at full hp ends the
                                // loop, so only that one hit is counted and the rest of the NPCs
                                // are not tested.
                                if (gameState.lastActionType == 41 && source != null && gameState.equals(source)) {
                                    if (npc.hp == npc.getMaxHp() && npc.tier != 4) {
                                        gameState.lastActionType = -1;
                                        npc.applySkill(this, gameState, 26, 0, gameState.pendingValue);
                                        hit = 1;
                                        break;
                                    }
                                    hit = 1;
                                } else {
                                    if (source == null) {
                                        if (playerKind == 10) {
                                            npc.applySkill(this, gameState, 114, 0, gameState.getSkillLevel(9));
                                        } else {
                                            npc.applySkill(this, gameState, 13, 0, gameState.getSkillLevel(12));
                                            npc.addDamageIndicator(sprite.posX + 0, sprite.posY + 0 - npc.height);
                                        }
                                    } else {
                                        gameState.isAttacking = true;
                                        npc.attack(this, source);
                                        npc.addDamageIndicator(sprite.posX + 0, sprite.posY + 0 - npc.height);
                                    }
                                    hit = 1;
                                }
                            }
                        }
                    }
                }
                if (hit != 0) {
                    attacker.hasHit = true;
                }
                return;
            }
        }
    }

    public static void focusOn(Unit unit, boolean follow, boolean snap) {
        // Resetting the timer restarts the camera's move towards the new unit.
        cameraMode = 0;
        GameCanvas.cameraTarget = unit;
        GameCanvas.focusFollow = follow;
        GameCanvas.cameraLocked = snap;
    }

    public static void showTimedMessage(String text, int color) {
        // A timed message is dropped while a mode 2 or 3 message is showing.
        if (messageMode != 3 && messageMode != 2) {
            showMessage(text, 1, 0);
            // showMessage resets messageColor to 0, so the colour must be set after that call.
            GameCanvas.messageColor = color;
            messageLayout = 2;
        }
    }

    // Splits the text at '|' into lines and remembers the widest one
    public static void showMessage(String text, int mode, int width) {
        messageQueue.removeAllElements();
        GameCanvas.messageMode = mode;
        messageOpenFrames = 0;
        messagePanelWidth = 0;
        messagePanelOpen = true;
        char[] chars = text.toCharArray();
        int start = 0;
        // Example: "ab||cd" gives "ab", "" and "cd". A trailing '|' adds no empty line. Empty text
        // adds no lines and keeps the passed width, which acts as a minimum.
        for (int pos = 0; pos < chars.length; pos++) {
            if (chars[pos] == '|') {
                String line = String.valueOf(chars, start, pos - start);
                messageQueue.addElement(line);
                if (ArrayUtil.textWidth(line) > width) {
                    width = ArrayUtil.textWidth(line);
                }
                if (pos >= chars.length - 1) {
                    break;
                }
                start = pos + 1;
            }
            if (pos == chars.length - 1) {
                String line = String.valueOf(chars, start, pos - start + 1);
                messageQueue.addElement(line);
                if (ArrayUtil.textWidth(line) > width) {
                    width = ArrayUtil.textWidth(line);
                }
            }
        }
        GameCanvas.messageWidth = width;
        messageColor = 0;
        messageLayout = 0;
    }

    private void checkProjectileHit(Actor projectile, Combatant source, int hitType) {
        if (actors != null && !projectile.isDead()) {
            short[] attackFrame = GameCanvas.boxB;
            short[] bodyFrame = GameCanvas.boxA;
            short[] attackMin = GameCanvas.rectAMin;
            short[] attackMax = GameCanvas.rectAMax;
            short[] targetMin = GameCanvas.rectBMin;
            short[] targetMax = GameCanvas.rectBMax;
            if (projectile.animation != null) {
                System.arraycopy(projectile.animation.getAttackBox(projectile.getFrame()), 0, attackFrame, 0, attackFrame.length);
                if (attackFrame[0] != attackFrame[2] || attackFrame[1] != attackFrame[3]) {
                    setPoint(attackMin, projectile.getX() + attackFrame[0], projectile.getY() + attackFrame[1]);
                    int maxX = projectile.getX() + attackFrame[2];
                    int posY = projectile.getY();
                    setPoint(attackMax, maxX, attackFrame[3] + posY);
                    for (int index = 0; index < actors.length; index++) {
                        BattleUnit npc = actors[index];
                        Unit sprite = npc.actor;
                        // hitByProjectile is set on a hit and never cleared here, so each NPC can
                        // take at most one projectile hit until something else resets it.
                        if (npc.hp != 0 && !npc.hitByProjectile && !npc.dead && !sprite.disabled && sprite.solid) {
                            setPoint(targetMin, sprite.posX + sprite.boundLeft, sprite.posY + sprite.boundTop);
                            setPoint(targetMax, sprite.posX + sprite.boundRight, sprite.posY + sprite.boundBottom);
                            if (rectsOverlap(attackMin, attackMax, targetMin, targetMax)) {
                                if (npc.guarding) {
                                    npc.guarding = false;
                                    npc.render(sprite, 26, false);
                                    npc.setTimer(sprite.actions.getTotalDuration(26));
                                    npc.engaged = true;
                                } else {
                                    int duration = 4;
                                    if (npc.tier != 4 && npc.tier != 9 && npc.canAttackNow()) {
                                        int hurtAction = npc.getMaxFrame();
                                        sprite.setAction(hurtAction, true);
                                        duration = sprite.actions.getTotalDuration(hurtAction);
                                    }
                                    npc.setTimer(duration);
                                    BattleUnit.acquireSlot();
                                    npc.engaged = true;
                                    npc.hitByProjectile = true;
                                    if (source != null && source instanceof BattleUnit) {
                                        npc.playAnimation(1, 1, true);
                                    } else {
                                        npc.playAnimation(1, BattleUnit.defaultAnimationId(), true);
                                    }
                                    if (source != null) {
                                        source.threat = 2;
                                        npc.addThreat(source);
                                        activeParty = npc;
                                    }
                                    // Unlike checkAttack, onStruck runs here even when source is
                                    // null.
                                    npc.attack(this, source);
                                    npc.addDamageIndicator(sprite.posX + 0, sprite.posY + 0 - npc.height);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Advances the camera and the current scripted wait, ending it once its condition holds
    private static void updateCutscene(boolean instant) {
        updateCamera();
        drawMapView(cameraX, cameraY);
        // The player is stopped on every tick, so it cannot move by input during a scripted wait.
        if (gameState != null) {
            gameState.resetInputs();
        }
        Entity.renderAll(screenBuffer, cameraX, cameraY);
        switch (activeCell) {
            // This state runs once. It halts the player and resets the pose of every active NPC,
            // then clears activeCell without setting dialogOpen, so runPendingScript is not called.
            case -2:
                if (gameState != null) {
                    gameState.moveSteps = 0;
                    gameState.isMoving = false;
                    gameState.resetInputs();
                    setIdleFrame();
                }
                for (int i = 0; i < Unit.unitCount; i++) {
                    if (Unit.units[i].monsterIndex >= 0) {
                        BattleUnit npc = actors[Unit.units[i].monsterIndex];
                        npc.chooseWait(npc.facing);
                    }
                }
                activeCell = -1;
                break;
            case 0:
                dialogF.advanceFrame();
                if (dialogF.actionDone) {
                    dialogOpen = true;
                }
                break;
            case 1:
                {
                    // The target is clamped to the camera bounds first, so a target outside them
                    // still completes once the camera reaches the edge.
                    int targetX = clampValue(GameCanvas.targetX, cameraMinX, cameraMaxX);
                    int targetY = clampValue(GameCanvas.targetY, cameraMinY, cameraMaxY);
                    if (cameraX == targetX && cameraY == targetY) {
                        dialogOpen = true;
                    }
                    break;
                }
            case 2:
                for (int i = 0; i < movingCount; i++) {
                    Unit unit = movingUnits[i];
                    if (unit.moveData[0] == unit.posX && unit.moveData[1] == unit.posY) {
                        if (i < movingCount - 1) {
                            movingUnits[i] = null;
                            System.arraycopy(movingUnits, i + 1, movingUnits, i, movingCount - i - 1);
                            movingUnits[movingCount - 1] = null;
                            movingCount--;
                        } else {
                            movingUnits[i] = null;
                            movingCount--;
                        }
                        if (unit.equals(gameState.currentSprite)) {
                            gameState.setPosition(unit.posX, unit.posY);
                            sceneRequested = false;
                            setIdleFrame();
                        } else if (unit.combatant != null) {
                            unit.combatant.setPosition(unit.posX, unit.posY);
                            unit.setAction(unit.combatant.facingDir + 4, true);
                        } else if (gameState.currentSprite.equals(unit)) {
                            setIdleFrame();
                        }
                    }
                    // Step towards the target by at most the unit's speed
                    unit.posX = clampValue(unit.moveData[0], unit.posX - unit.moveData[2], unit.posX + unit.moveData[2]);
                    unit.posY = clampValue(unit.moveData[1], unit.posY - unit.moveData[2], unit.posY + unit.moveData[2]);
                }
                // The wait ends only when every unit has arrived and been removed.
                if (movingCount <= 0) {
                    dialogOpen = true;
                }
                break;
            case 4:
                {
                    Unit unit = Unit.units[targetIndex];
                    // The wait ends when the unit's animation has finished or the unit has gone
                    // dormant.
                    if (!unit.actionDone && !unit.disabled) {
                        break;
                    }
                    dialogOpen = true;
                    break;
                }
            case 5:
                if (shakeTicks >= shakeMax) {
                    dialogOpen = true;
                }
                break;
            case 6:
                if (fadeStep >= fadeFrames) {
                    dialogOpen = true;
                }
                break;
            default:
                break;
        }
        if (dialogOpen) {
            // activeCell is cleared before runPendingScript, so a new wait set inside
            // runPendingScript is kept. The wait is over once: the script goes on once.
            activeCell = -1;
            dialogOpen = false;
            runPendingScript();
        }
    }
}
