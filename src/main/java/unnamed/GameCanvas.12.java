package unnamed;

import com.PayCanvas;
import com.SmsPay;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends BaseCanvas implements SmsPay, Runnable {
  public static byte[] imageData;

  public static String[] mapFileNames;

  public static ScriptData engine;

  public static GameCanvas instance;

  public static byte pauseBlink;

  private static Player musicPlayer;

  private static boolean cursorLocked;

  public static int scriptIndex;

  public static GameObject focusObject;

  public static int cameraX;

  public static int cameraY;

  private static byte[] tileData;

  private static byte[] savedBufferB;

  private static int mapWidth;

  private static int mapRows;

  private static int tileSizeX;

  private static int tileSizeY;

  private static int tileShift;

  private static Bitmap mapSprite;

  private static int sheetColumns;

  public static Bitmap bgSprite;

  private static int sheet2Columns;

  private static int cursorIndex;

  private static int loadStep;

  public static String currentScript;

  public static long eventMask;

  public static BattleUnit[] actors;

  public static PlayerState gameState;

  public static short keyLast1;

  public static short keyLast2;

  public static short keyLast3;

  public static short keyLast4;

  public static boolean keyHeld;

  private static int menuState;

  public static int menuCount = 5;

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

  public static int maxAttempts = 1;

  private static boolean running = true;

  private static boolean paused2 = false;

  public static boolean inBattle = false;

  public static int background = 18;

  public static int shakeTicks = 0;

  public static int shakeMax = 0;

  public static int fadeStep = 4;

  public static int fadeMax2 = 4;

  public static final Config config;

  public static boolean pendingExit;

  public static boolean transitioning;

  private static int bagIndex;

  private static int inputFlagC;

  public static byte helpPage;

  public static boolean helpFlag;

  public static int goldCount;

  public static final String[][] sceneTable;

  public static byte sceneType;

  public static int sceneParam;

  public static int sceneIndex;

  public static int actionCode;

  public static boolean sceneRequested;

  public static int pendingMode;

  public static boolean dialogOpen;

  public static boolean menuOpen;

  public static boolean bypassItemLimit;

  public static boolean sceneOverride;

  public static boolean closeRequested;

  public static short[] recentList;

  public static int recentCount;

  public static boolean exitRequested;

  public static boolean flagEx;

  public static boolean forceEnd;

  public static int lastScriptArg;

  public static int hoverIndex;

  public static int levelMultiplier;

  public static int frameNo;

  public static int pauseTicks;

  public static int savedFlagB;

  public static int itemCount;

  public static int[] iVars;

  public static boolean inMenuFlag;

  public static boolean battleLocked;

  private static int eventB;

  private static int eventC;

  public static DataInputStream inputStream;

  private static int cursorX;

  private static int cursorY2;

  private static int offsetY;

  public Bitmap[] partyMembers;

  public PayCanvas payCanvas;

  public boolean paused3 = false;

  public Vector entries = new Vector();

  public MainScreen activeScene;

  private static void showDialog(String text) {
    // Ignored while menuState is 2 or 3.
    if (menuState != 3 && menuState != 2) {
      layoutDialog(text, 1, 0);
      eventC = 0;
      eventB = 3;
    }
  }

  private static void loadIntTable(byte[] data) {
    try {
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream dataStream = new DataInputStream(byteStream);
      // Needs 4 bytes per entry. Short data ends in a caught EOFException, and the remaining
      // entries keep their old values.
      for (int i = 0; i < iVars.length; i++)
        iVars[i] = dataStream.readInt(); 
      dataStream.close();
      byteStream.close();
    } catch (IOException err) {
      err.printStackTrace();
    } 
  }

  // Octagonal approximation of the vector length (x, y).
  public static int approxDistance2(int x, int y) {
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
    fadeMax2 = frames;
  }

  public static void openDataStream(String name) throws IOException {
    InputStream inStream = MIDPHelper.o(name);
    inputStream = new DataInputStream(inStream);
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
      tileId = (x >= 0 && x <= mapWidth - 1 && y >= 0 && y <= mapRows - 1) ? savedBufferB[y * mapWidth + x] : 0;
    } catch (Exception err) {}
    return tileId;
  }

  private void initGame() throws IOException {
    PromoDialog.loadConfig();
    this.payCanvas = new PayCanvas(Midlet.app, this, "23", PromoDialog.configVersion, "01", "sangfree", 240, 300, false);
    this.partyMembers = new Bitmap[maxAttempts];
    for (int i = 0; i < maxAttempts; i++)
      this.partyMembers[i] = loadImage(mapFileNames[i]); 
    // imageData gets variant + 5 entries per branch, matching menuCount. Variant 2 calls
    // nextStateCode twice to fill two slots.
    menuCount = variant + 5;
    if (variant == 1) {
      MODE_NONE = 0;
      MODE_MOVE = 2;
      MODE_MENU = 3;
      menuOptions = 4;
      maxLevel2 = 5;
      initialLives = 6;
      menuItemSix = 1;
      imageData = new byte[] { 0, nextStateCode(), 1, 2, 3, 4 };
    } else if (variant == 2) {
      MODE_NONE = 0;
      MODE_MOVE = 3;
      MODE_MENU = 4;
      menuOptions = 5;
      maxLevel2 = 6;
      initialLives = 7;
      menuItemSix = 1;
      maxLevel = 2;
      imageData = new byte[] { 0, nextStateCode(), nextStateCode(), 1, 2, 3, 4 };
    } else {
      MODE_NONE = 0;
      MODE_MOVE = 1;
      MODE_MENU = 2;
      menuOptions = 3;
      maxLevel2 = 4;
      initialLives = 5;
      imageData = new byte[] { 0, 1, 2, 3, 4 };
    } 
  }

  public static boolean isFlagSet(int flag) {
    return ((bagIndex & flag) != 0);
  }

  /**
   * Each call clears the first flag found, in this priority order, and returns its code, so two
   * calls in a row can give different codes. paused and loading both give 12; 6 means no flag was
   * set.
   */
  private static byte nextStateCode() {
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
        // Any matching bit clears all of offsetY and resets the cursor. Keys outside this list
        // only test inputFlagC.
        if ((offsetY & key) != 0) {
          offsetY = 0;
          cursorX = -1;
          cursorY2 = -1;
          consumed = true;
        } 
        break;
    } 
    return consumed ? true : ((inputFlagC & key) != 0);
  }

  private static void disableIntro() {
    running = false;
  }

  public static boolean isAnyFlagSet(int flag) {
    // Unlike isFlagSet, this also counts the bits in inputFlagC.
    return (((bagIndex | inputFlagC) & flag) != 0);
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
    switch (background) {
      case 4:
        if (activeScene == null)
          activeScene = new MainScreen(); 
        activeScene.attachResources();
        break;
    } 
  }

  public static void setScene(int scene) {
    // Negative scene numbers are ignored and goldCount keeps its value.
    if (scene < 0)
      return; 
    goldCount = scene;
    if (helpFlag) {
      releaseSceneResources();
      if (helpPage != 0)
        cursorLocked = true; 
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
      cursorIndex = -1;
      loadStep = -1;
      for (int i = 0; i < count; i++) {
        if (i == 0) {
          cursorIndex = mapStream.readByte();
        } else if (i == 1) {
          loadStep = mapStream.readByte();
        } else {
          mapStream.readByte();
        } 
      } 
      int first = cursorIndex, second = loadStep;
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
      // tileData, then one byte per cell of savedBufferB.
      mapWidth = mapStream.readShort();
      mapRows = mapStream.readShort();
      tileSizeX = 16;
      tileSizeY = 16;
      tileShift = log2Floor(tileSizeX);
      // With 16-pixel tiles tileShift is 4, so a 256-pixel-wide sheet has 16 columns.
      sheetColumns = (mapSprite.getWidth() >> tileShift);
      sheet2Columns = (bgSprite.getWidth() >> tileShift);
      tileData = new byte[mapWidth * mapRows * 2];
      savedBufferB = new byte[mapWidth * mapRows];
      mapStream.readFully(tileData);
      mapStream.readFully(savedBufferB);
      mapStream.close();
    } catch (Exception err) {}
  }

  public static void runPendingScript() {
    if (isScriptReady(scriptIndex)) {
      int index = scriptIndex;
      engine.start(index);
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
    sceneType = (byte)Integer.parseInt(sceneTable[scene][1]);
    sceneParam = (byte)Integer.parseInt(sceneTable[scene][2]);
    sceneIndex = (byte)scene;
    showDialog(currentScript = sceneTable[scene][0]);
    sceneOverride = false;
  }

  public static void setPendingMode(int mode) {
    pendingMode = mode;
  }

  public static boolean canAct() {
    return !dialogOpen && !menuOpen && !transitioning && background != 7;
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
    return (background != 9);
  }

  private static void centerCamera() {
    updateCamera();
    scrollView(cameraX, cameraY);
    Camera.centerOn(focusObject, cameraX, cameraY);
  }

  private static void setEventBit(int bit) {
    // Java masks a long shift count to 6 bits, so bit 64 sets bit 0.
    eventMask |= 1L << bit;
  }

  // Checks every registered unit except the last one.
  public static boolean isUnitPresent(int id) {
    for (int i = 0; i < Unit.all.length - 1; i++) {
      // An empty Unit.all gives a loop bound of -1 and returns false.
      if (Unit.all[i].typeId == UnitCatalog.get(id).unitTypeId)
        return true; 
    } 
    return false;
  }

  private void resetWorld() {
    for (int i = 0; i < this.entries.size(); i++) {
      Combatant combatant = (Combatant)this.entries.elementAt(i);
      for (int j = 0; j < combatant.overlays.size(); j++) {
        Unit unit = (Unit)combatant.overlays.elementAt(j);
        combatant.removeOverlayAt(j);
        if (unit.equals(gameState.currentSprite)) {
          gameState.decrementItem(combatant.getAnchor());
        } else if (unit.monsterIndex >= 0 && actors != null && unit.monsterIndex < actors.length) {
          actors[unit.monsterIndex].decrementCount(combatant.getAnchor());
        } 
      } 
      removeEntry(i);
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
    resetGame(false);
    exitRequested = true;
    // Records the action code and goldCount as they stand after the reset.
    keyLast1 = (short)actionCode;
    keyLast2 = -1;
    keyLast3 = -1;
    keyLast4 = (short)goldCount;
    keyHeld = false;
    flagEx = false;
  }

  public static void removeTarget(int target) {
    for (int i = 0; i < recentCount; i++) {
      if (target == recentList[i])
        removeRecent(i); 
    } 
  }

  @Override
  public final void onPause() {
    // Nothing is released or flagged while PromoDialog.needsRedraw is set.
    if (PromoDialog.needsRedraw)
      return; 
    releaseSceneResources();
    paused2 = true;
    this.paused3 = true;
    closeRequested = true;
  }

  @Override
  public final void onResume() {
    // Only paused2 is cleared here; paused3 is left as is.
    paused2 = false;
  }

  @Override
  public final void onOption(int choice) {
    resetInputFlags();
    if (choice == 1) {
      PromoDialog.applyReward();
    } else {
      PromoDialog.handleCancel();
    } 
  }
}
