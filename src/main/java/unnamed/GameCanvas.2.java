package unnamed;
import com.SmsPay;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * Almost all game state here is static and is set once, when the class loads. Building another
 * GameCanvas does not reset it; resetGame clears only the popup flags and what it passes on to
 * gameState.
 */
public final class GameCanvas extends BaseCanvas implements SmsPay, Runnable {
    public static long time;
    public static int currentLevelIndex;
    public static DialogPanel painter;
    public static GameCanvas instance;
    public static Actor[] actors;
    public static Emitter effectManager;
    public static PlayerState gameState;
    public static WorldScene worldScene;
    public static SpinEmitter otherSprite;
    public static final GameFont FONT;
    public static final int FONT_HEIGHT;
    public static final int CHAR_WIDTH;
    private static final String[] MENU_ITEMS;
    public static final String[] PROMPTS;
    public static String messageText;
    public static int messageTimer;
    private static int pendingAction;
    public static int selectedSlot;
    public static boolean paused;
    public static Unit[] partyUnits;
    public static int partyCount;
    public static boolean battleActive;
    public static boolean battleWon;
    public static boolean battleLost;
    public static int targetIndex;
    private static long[] timerStarts;
    private static long[] timerDurations;
    private static int frameCounter;
    private static int tickCounter;
    private static int idleCounter;
    public static byte gameMode;
    public static boolean musicEnabled;
    public static int currentMap;
    public static String[] stageNames;
    public static int[][] stagePositions;
    public static int[] stageEntryMaps;
    public static int[] stageFlags;
    public static final String[][] MAP_TABLE;
    public static byte chapter;
    public static int cameraX;
    public static int cameraY;
    public static int targetCameraX;
    public static int targetCameraY;
    public static boolean cameraMoving;
    public static int moveSpeed;
    private static Random random;
    public static boolean dialogVisible;
    public static boolean menuVisible;
    public static boolean shopVisible;
    public static boolean bagVisible;
    public static boolean mapVisible;
    public static boolean statusVisible;
    public static boolean skillVisible;
    public static boolean saveVisible;
    public static boolean helpVisible;
    public static int[] questIds;
    public static boolean[] questDone;
    public static boolean questsChecked;
    public static final int[] KEY_MASKS;
    public static int[] keyBindings;
    public static final int[] DEFAULT_KEY_MASKS;
    private static int keyState;
    public static int lastKey;
    public static boolean keyRepeat;
    public static boolean inputEnabled;
    public static short[] shortcutItems;
    public static int shortcutCount;
    public static short[] recentList;
    public static int recentCount;
    public static boolean firstRun;
    private static boolean loading;
    public static boolean saving;
    public static boolean gameOver;
    public static boolean victory;
    public static final byte[][] SLOT_PAIRS;
    public static int tileWidth;
    public static int tileHeight;
    public static boolean shaking;
    public static int shakeTarget;
    public static int shakeOffset;
    public static int stepX;
    public static int stepY;
    public static int shiftX;
    public static int shiftY;
    public static int[] slotValues;
    public static int highlightIndex;
    public static int[] selectionPair;
    private static final byte[] ROW_HEIGHTS;
    private static boolean blinkOn;
    private static int blinkStep;
    private static int blinkPeriod;
    private static int blinkDirection;
    private static int fadeColor;
    public static boolean fading;
    public static int fadeLevel;
    public static boolean fadeIn;
    private static int scrollX;
    private static int scrollY;
    public static boolean autoBattle;
    public static boolean popupActive;
    public static boolean popupPending;
    public static boolean tutorialShown;
    public static Vector messageQueue;
    private static int queueIndex;
    private static int textScroll;
    private static int textLine;
    private static boolean textDone;
    public static boolean textVisible;
    private static int[] statBuffer;
    private static int[] rectBuffer;
    public static int panelSelection;
    public static int panelTop;
    public static int panelWidth;
    public static int panelScroll;
    public static DataInputStream dataStream;
    private static int pngMagicHigh;
    private static int pngMagicLow;
    private static int ihdrTag;
    public static short[] pathX;
    public static short[] pathY;
    public static short[] pathDir;
    public static short[] markerX;
    public static short[] markerY;
    public static short[] markerType;
    public static short[] markerState;
    public static short[] gateX;
    public static short[] gateY;
    public static short[] gateType;
    public static short[] gateState;
    public static int markerCount;
    private static Bitmap backgroundImage;
    private static final int[] ITEM_TYPE_MASKS;
    private static final byte ITEM_TYPE_COUNT;
    private static final byte ITEM_TAB_WIDTH;
    private static int tabSelection;
    private static int itemSelection;
    private static int tabScroll;
    private static int itemScroll;
    public static int introOffset;
    public PromoDialog dialogSource = null;
    private boolean needInit = false;
    public Bitmap[] effectFrames = new Bitmap[6];
    public int[] attackValues;
    public int[] anchors;
    public int[] offsetX;
    public int[] extraValues;
    public boolean[] blocked;
    public MainScreen activeScene;

    static {
        // GameFont.init must come before any getFont call. FONT must exist before FONT_HEIGHT and
        // CHAR_WIDTH are measured from it.
        GameFont.init();
        FONT = GameFont.getFont(0, 0, 8);
        GameFont.getFont(0, 0, 0);
        GameFont.getFont(0, 0, 16);
        FONT_HEIGHT = FONT.getHeight();
        // Measured once, from a single fixed character, and kept as a constant.
        CHAR_WIDTH = FONT.charWidth('\u6211');
        MENU_ITEMS = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u9009\u62e9\u5b58\u6863", "\u6e38\u620f\u8bbe\u7f6e",
                "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u66f4\u591a\u7cbe\u5f69",
                "\u9000\u51fa\u6e38\u620f"};
        PROMPTS = new String[]{"\u63d0\u793a\uff1a\u6ca1\u6709\u8db3\u591f\u7684|\u5ba0\u7269\u5c4b",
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
        messageText = null;
        messageTimer = 0;
        // -1 means "none" here and in selectedSlot, targetIndex, currentMap, lastKey,
        // highlightIndex, selectionPair, panelSelection, tabSelection, itemSelection and
        // shakeTarget, so code must check for it before using any of them as an index.
        pendingAction = -1;
        selectedSlot = -1;
        paused = false;
        partyUnits = new Unit[3];
        partyCount = 0;
        battleActive = false;
        battleWon = false;
        battleLost = false;
        targetIndex = -1;
        // timerStarts and timerDurations are parallel arrays indexed by the same timer number, 0
        // to 18.
        timerStarts = new long[19];
        timerDurations = new long[19];
        frameCounter = 0;
        tickCounter = 0;
        idleCounter = 0;
        gameMode = 0;
        musicEnabled = true;
        currentMap = -1;
        stageNames = new String[]{"\u864e\u7262", "\u535a\u671b", "\u6c5f\u9675", "\u957f\u5742", "\u534e\u5bb9",
                "\u5b9a\u519b", "\u5357\u86ee", "\u5317\u4f10"};
        // stageNames, stagePositions, stageEntryMaps and stageFlags each have eight entries and
        // are read by the same stage index. Each stagePositions row has five values.
        stagePositions = new int[][]{{0, 145, 90, 1, 3}, {5, 305, 90, 1, 2}, {11, 400, 80, 1, 3}, {17, 395, 390, 0, 2},
                {23, 260, 400, 0, 3}, {29, 180, 90, 1, 2}, {35, 150, 90, 1, 2}, {41, 225, 415, 0, 3}};
        stageEntryMaps = new int[]{604, 804, 806, 706, 706, 807, 806, 505};
        String[] passMarks = {"pass", "pass", "no", "no"};
        stageFlags = new int[]{0, 10, 11, 0, 0, 1, 10, 0};
        // Every row has seven string columns, so any numeric field has to be parsed where it is
        // read. The third column only runs from 0 to 7, the same range as the eight stage arrays
        // above. Codes like "001" keep their leading zeros because they are strings, and "-1"
        // appears in the fourth and sixth columns.
        MAP_TABLE = new String[][]{{"\u697c\u6851", "1", "0", "401", "n", "-1", "0111"},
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
        chapter = 0;
        cameraX = 0;
        cameraY = 0;
        targetCameraX = 0;
        targetCameraY = 0;
        cameraMoving = false;
        moveSpeed = 4;
        random = new Random();
        dialogVisible = false;
        menuVisible = false;
        shopVisible = false;
        bagVisible = false;
        mapVisible = false;
        statusVisible = false;
        skillVisible = false;
        saveVisible = false;
        helpVisible = false;
        // questIds and questDone are parallel, with 16 entries each; a quest's done flag sits at
        // the same index as its id.
        questIds = new int[]{5000, 5001, 5002, 5003, 5005, 5006, 5007, 5008, 5010, 5011, 5012, 5013, 5015, 5016, 5017, 5018};
        questDone = new boolean[16];
        questsChecked = false;
        // KEY_MASKS and DEFAULT_KEY_MASKS hold the same twelve single-bit values in different
        // orders, so each can be OR-ed into one int without clashing. keyBindings has the same
        // length, twelve.
        KEY_MASKS = new int[]{4, 256, 16, 64, 32, 2, 8, 128, 512, 2048, 1, 1024};
        keyBindings = new int[12];
        DEFAULT_KEY_MASKS = new int[]{2, 4, 8, 16, 32, 64, 128, 256, 512, 2048, 1, 1024};
        keyState = 0;
        lastKey = -1;
        keyRepeat = false;
        inputEnabled = true;
        // shortcutCount starts equal to the array length, 5, so every shortcut slot counts as in
        // use from the start.
        shortcutItems = new short[5];
        shortcutCount = 5;
        recentList = new short[20];
        recentCount = 0;
        firstRun = true;
        loading = false;
        saving = false;
        gameOver = false;
        victory = false;
        // Six pairs, matching the six entries of slotValues. In every pair the second value is the
        // first plus 45, for example {1, 46}.
        SLOT_PAIRS = new byte[][]{{1, 46}, {2, 47}, {3, 48}, {4, 49}, {5, 50}, {6, 51}};
        tileWidth = 64;
        tileHeight = 64;
        shaking = false;
        shakeTarget = -1;
        shakeOffset = 0;
        stepX = 1;
        stepY = 1;
        shiftX = 0;
        shiftY = 0;
        slotValues = new int[6];
        highlightIndex = -1;
        selectionPair = new int[]{-1, -1};
        // Eight row heights, read by row index.
        ROW_HEIGHTS = new byte[]{8, 10, 10, 16, 16, 8, 8, 8};
        blinkOn = true;
        blinkStep = -2;
        blinkPeriod = 16;
        blinkDirection = 1;
        // -16777216 is 0xFF000000: the top byte is all ones and the lower three bytes are zero.
        fadeColor = -16777216;
        fading = false;
        fadeLevel = 0;
        fadeIn = true;
        scrollX = 0;
        scrollY = 0;
        autoBattle = false;
        popupActive = false;
        popupPending = false;
        tutorialShown = false;
        messageQueue = new Vector<>();
        queueIndex = 0;
        textScroll = 0;
        textLine = 0;
        textDone = false;
        textVisible = false;
        statBuffer = new int[5];
        rectBuffer = new int[4];
        panelSelection = -1;
        panelTop = 0;
        panelWidth = 124;
        panelScroll = 0;
        dataStream = null;
        // PNG file signature (two words) and the IHDR chunk tag
        pngMagicHigh = -1991225785;
        pngMagicLow = 218765834;
        ihdrTag = 1229472850;
        pathX = new short[4];
        pathY = new short[4];
        pathDir = new short[4];
        markerX = new short[2];
        markerY = new short[2];
        markerType = new short[2];
        markerState = new short[2];
        gateX = new short[2];
        gateY = new short[2];
        gateType = new short[2];
        gateState = new short[2];
        markerCount = 0;
        backgroundImage = null;
        ITEM_TYPE_MASKS = new int[]{131072, 2048, 1, 2, 8, 128, 512, 262144};
        ITEM_TYPE_COUNT = (byte) ITEM_TYPE_MASKS.length;
        // 240 / 8 = 30. The width comes from the number of masks, so adding a mask narrows every
        // tab, for example 240 / 9 = 26 with integer division. Each mask is a single bit.
        ITEM_TAB_WIDTH = (byte) (240 / ITEM_TYPE_COUNT);
        tabSelection = -1;
        itemSelection = -1;
        tabScroll = 0;
        itemScroll = 0;
        // Starts below zero.
        introOffset = -50;
    }

    /**
     * Construction order matters. The static worldScene, otherSprite and effectManager are
     * assigned inside the push arguments, and their init calls run only after all six pushes.
     * instance is set only after that, so calls made earlier in this constructor still see the
     * previous value, which is null on the first construction. painter is built after instance is
     * set, and loadMapData runs last on it.
     */
    public GameCanvas() throws IOException {
        new CanvasListener(this);
        attackValues = new int[4];
        anchors = new int[4];
        offsetX = new int[4];
        extraValues = new int[2];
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
        EffectRing.push(otherSprite = new SpinEmitter());
        EffectRing.push(effectManager = new Emitter());
        worldScene.init();
        otherSprite.init();
        effectManager.init();
        instance = this;
        painter = new DialogPanel(this);
        activeScene = new MainScreen();
        painter.loadMapData();
    }

    /**
     * Needs gameState set and currentLevelIndex a valid index into Unit.units. The popup flags are
     * cleared before DialogPanel.reset.
     */
    public static void resetGame() {
        popupActive = false;
        popupPending = false;
        DialogPanel.reset();
        gameState.phase = 0;
        resetRoundState();
        gameState.resetBattleState();
        gameState.resetInputs();
        gameState.restoreHp();
        // Copies the canvas-wide clock into the player state before the unit is started.
        gameState.time = time;
        byte frame = PlayerState.animFrames[10][0];
        gameState.startUnit(Unit.units[currentLevelIndex], frame, true);
    }

    /**
     * Removes entry index from recentList by moving the later entries down one slot; index must be
     * below recentCount. The hard-coded 19 is recentList.length - 1: index 3 copies the 16 entries
     * at 4..19 into 3..18, and index 19 copies nothing. Slot 19 keeps its old value after the
     * shift, so only the first recentCount entries mean anything.
     */
    private static void removeRecent(int index) {
        // Runs before the shift, while recentList[index] still names the actor being removed; each
        // entry is an index into actors.
        actors[recentList[index]].clearSelection();
        if (index < 19) {
            System.arraycopy(recentList, index + 1, recentList, index, 19 - index);
        }
        recentCount--;
    }
}
