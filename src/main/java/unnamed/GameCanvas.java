package unnamed;

import com.PayCanvas;
import com.SmsPay;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Player;

/**
 * The only canvas type of the game. Almost all of its state is static, so it is shared by every
 * instance and outlives any one of them. It implements Runnable, so a run loop on another thread
 * can read these fields while input and paint callbacks write them, and nothing here synchronizes
 * that access.
 */
public final class GameCanvas extends BaseCanvas implements SmsPay, Runnable{
    public static byte[] imageData;
    public static String[] mapFileNames;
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
    private static byte[][] dataBlocks;
    private static Player musicPlayer;
    private static boolean cursorLocked;
    public static int battleCode;
    public static Graphics screenBuffer;
    public static int phaseArg;
    public static Bitmap commandIcon;
    private static Graphics currentState2;
    private static int bufferWidth;
    private static int bufferHeight;
    public static boolean bufferReady;
    private static int viewLeft;
    private static int viewTop;
    private static int cursorY;
    private static int scrollX;
    private static int scrollX2;
    private static int scrollY;
    private static int fitWidth;
    private static int fitHeight;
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
    private static byte[] savedBufferB;
    private static int mapWidth;
    private static int mapRows;
    private static int tileSizeX;
    private static int cursorOffset;
    private static int tileShift;
    private static Bitmap mapSprite;
    private static int sheetColumns;
    public static Bitmap bgSprite;
    private static int sheet2Columns;
    private static int cursorIndex;
    private static int loadStep;
    public static String currentScript;
    private static Bitmap bufferImage;
    public static Bitmap banner;
    public static long eventMask;
    public static Combatant[] bosses;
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
    public static short[] partyStats;
    public static short[] stageCounters;
    public static int saveSlotA;
    public static int saveSlotB;
    public static int saveSlotC;
    public static boolean paused5;
    public static int activeStage;
    public static int sceneOffsetY;
    public static int messageKey;
    public static String heroName;
    public static WorldScene ownerSprite;
    public static SpinEmitter otherSprite;
    public static int gold2;
    public static short[][][] animFrames;
    public static long messageStartMillis;
    public static boolean messageShowing;
    public static String message;
    public static short keyLast1;
    public static short keyLast2;
    public static short keyLast3;
    public static short keyLast4;
    public static boolean keyHeld;
    public static short[][] tableData;
    public static int foundCount;
    public static short[] foundX;
    private static int fadeDirection;
    private static int stepIndex;
    public static int slideOffset;
    private static int menuState;
    public static int menuCount = 5;
    /**
     * These mode values are public static but not final. Other classes can reassign them, and any
     * comparison against them uses whatever value they hold at that moment, not a compile-time
     * constant.
     */
    public static int MODE_NONE = 0;
    public static int MODE_MOVE = 1;
    public static int MODE_MENU = 2;
    public static int menuOptions = 3;
    public static int maxLevel2 = 4;
    public static int initialLives = 5;
    public static int menuItemSix = 6;
    public static int maxLevel = 7;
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
    public static int maxAttempts = 1;
    public static int attemptIndex = 0;
    /**
     * Both arrays have exactly five entries, indices 0 to 4. attemptIndex and any index derived
     * from maxAttempts must stay below 5, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static byte[] attemptDelays = new byte[5];
    public static int[] wordIds = new int[5];
    /**
     * Starts true, so the loop can run as soon as the thread starts. Another thread must clear it
     * to stop the loop.
     */
    private static boolean running = true;
    private static boolean paused2 = false;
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
    public static int background = 18;
    public static int shakeTicks = 0;
    public static int shakeMax = 0;
    public static int fadeStep = 4;
    public static int fadeMax2 = 4;
    /**
     * These static finals have no initializer. Java requires each to be assigned exactly once in a
     * static initializer, and the class fails to compile if any is left unassigned or assigned
     * twice.
     */
    public static final GameFont font;
    public static final int fontHeight2;
    public static final int fontHeight;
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
    private static long[] expTable;
    private static long[] goldTable;
    private static int bagIndex;
    private static int inputFlagB;
    private static int inputFlagC;
    public static byte helpPage;
    public static boolean helpFlag;
    public static int goldCount;
    public static String[] cityNames;
    public static int[][] attackTable;
    public static int[] cityIds;
    public static int[] cityLevels;
    public static final String[][] stageTable;
    public static byte mode;
    public static int attackBonus;
    public static int cursorIndex2;
    public static int targetCameraX;
    public static int actionCode;
    public static boolean sceneRequested;
    public static int cameraMax;
    private static Random random;
    public static boolean lootOpen;
    public static boolean systemMenuOpen;
    public static boolean enhanceConfirm;
    public static boolean bagVisible;
    public static boolean inDialog;
    public static boolean busy;
    public static boolean inputLocked;
    public static boolean aboutOpen;
    public static boolean helpVisible;
    public static int[] configCounts;
    public static boolean[] configFlags;
    public static boolean bypassItemLimit;
    public static final int[] defaultSettings;
    public static int[] configValues;
    public static final int[] DEFAULT_KEY_MASKS;
    private static int crcReady;
    public static int focusIndex;
    public static boolean sceneOverride;
    public static boolean closeRequested;
    public static short[] mapTiles;
    public static int pendingCapacity;
    public static short[] recentList;
    public static int recentCount;
    public static boolean autoSave2;
    private static boolean actionLocked;
    public static boolean dragOnBoard;
    public static boolean exitRequested;
    public static boolean flagEx;
    public static final byte[][] charMap;
    public static int fadeLevel;
    public static int dragStrength;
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
    public static int[] intTable;
    private static final byte[] barWidths;
    private static boolean drawFlag;
    private static int fadeMode;
    private static int lineHeight;
    private static int lineGap;
    private static int bgColor;
    public static boolean busy2;
    public static int idleTicks;
    public static boolean loadingVisible;
    private static int animFrame2;
    private static int animTick;
    public static boolean autoTickEnabled;
    public static boolean inMenuFlag;
    public static boolean battleLocked;
    public static boolean payFailed;
    /**
     * Vector makes each single call synchronized. A check-then-act sequence such as testing size()
     * and then removing an element can still interleave with another thread unless the caller
     * locks the Vector around it.
     */
    public static Vector messageQueue;
    private static int eventA;
    private static int eventB;
    private static int eventC;
    private static boolean eventFlag;
    public static boolean cacheValid;
    private static int[] itemCounts;
    private static int[] cursorSlots;
    public static int fadeStep2;
    public static int activeIndex2;
    public static int animOffset2;
    public static int animPos;
    public static DataInputStream inputStream;
    private static int headerA;
    private static int headerB;
    private static int headerC;
    public static short[] gridA;
    public static short[] gridB;
    public static short[] gridC;
    public static short[] collisionA1;
    public static short[] collisionA2;
    public static short[] boundsA;
    public static short[] boundsB;
    public static short[] gateX;
    public static short[] gateY;
    public static short[] gateType;
    public static short[] gateState;
    public static int gridCount;
    private static Bitmap backgroundImage;
    private static final int[] ITEM_TYPE_MASKS;
    private static final byte ITEM_TYPE_COUNT;
    private static final byte ITEM_TAB_WIDTH;
    private static int cursorX;
    private static int cursorY2;
    private static int backColor;
    private static int offsetY;
    public static int fadeLevel2;
    public Bitmap[] partyMembers;
    public byte[] activeCells;
    public int fadeHeight;
    public byte activeCount;
    public int activeIndex;
    private int viewOffsetX;
    private int frameCounter2;
    public Bitmap statusIcon;
    public Bitmap bannerImage;
    public Bitmap[] bgFrames;
    public Bitmap borderImage;
    public Bitmap itemData;
    public Bitmap lockedImage;
    public String tipText;
    public boolean tipShowing;
    public long tipTime;
    public int tipStartX;
    private Combatant activeParty;
    public Bitmap leftHero;
    public Bitmap menuBox;
    private int playerKind;
    private boolean drawPending;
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
    public int fadeMax = 20;
    public boolean paused3 = false;
    /**
     * Each Bitmap array starts with every slot null. A slot stays null until something stores an
     * image there, so drawing code must load a slot first or skip a null one.
     */
    public Bitmap[] hudSprites = new Bitmap[6];
    public Bitmap[] marginSprites = new Bitmap[3];
    public Bitmap[] backgroundSprites = new Bitmap[10];
    public Bitmap[] actionSlots = new Bitmap[5];
    public Bitmap[] buttonImages = new Bitmap[2];
    /**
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
    private int flashStep = 0;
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
    public int minGap = 10;
    public int[] attackValues;
    public int[] anchors;
    public int[] offsetX;
    public int[] extraValues;
    public boolean[] blocked;
    /**
     * Not initialized here, so it is null until assigned.
     */
    public MainScreen activeScene;
}
