package unnamed;
import com.SmsPay;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

public final class GameCanvas extends BaseCanvas implements SmsPay, Runnable {

    public static long frameTime;
    public static ScriptData engine;
    public static DialogPanel painter;
    public static GameCanvas instance;
    public static byte pauseBlink;
    private static boolean stateFlag;
    public static int battleCode;
    public static GameGraphics screenBuffer;
    public static int previousScreen;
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
    private static int marginX;
    private static int marginY;
    private static int tileShift;
    private static GameImage bufferImage;
    public static PlayerState gameState;
    public static Actor currentActor;
    public static SaveStore recordStore;
    public static int savedPosX;
    public static int savedPosY;
    public static int slideOffset;
    private static int menuState;
    public static int MODE_NONE = 0;
    public static int MODE_MOVE = 1;
    public static int MODE_MENU = 2;
    public static int MAXLEVEL = 7;
    public static boolean statusFlag = false;
    public static boolean readyFlag = false;
    public static boolean busyFlag = false;
    public static boolean doneFlag = false;
    public static int[] lastSelection = new int[2];
    public static int currentState = 0;
    public static int previousState = -1;
    public static int currentScreen = 18;
    public static final GameFont font;
    public static final int fontHeight2;
    public static final int fontHeight;
    public static int screenTimer;
    public static int frameCounter;
    private static Random random;
    public static int focusIndex;
    public static boolean closeRequested;
    private static boolean pendingResume;
    public static int[] intTable;
    private static int animFrame2;
    private static int animTick;
    public static boolean autoTickEnabled;
    public static boolean inMenuFlag;
    public static boolean battleLocked;
    public static Vector messageQueue;
    private static int eventA;
    private static int eventB;
    private static int eventC;
    private static boolean eventFlag;
    private static GameImage backgroundImage;
    private static int backColor;
    public byte[] activeCells;
    public GameImage borderImage;
    public String tipText;
    public boolean tipShowing;
    public long tipTime;
    public int tipStartX;
    public PromoDialog dialogSource = null;
    public GameImage[] buttonImages = new GameImage[2];
    private int flashStep = 0;
    
    
    /**
     * Despite the name, this writes the current game state into the named store. The three fixed
     * names each hold one record at id 1. Any other name is treated as a save slot and gets
     * records 1 to 8. It always returns true; failures are only printed.
     */
    public static boolean loadRecord(String name) {
        try {
            recordStore = SaveStore.open(name, true);
            int recordCount = recordStore.getNumRecords();
            // A store with no records is filled with addRecord; otherwise record 1 is overwritten
            // in place.
            boolean isNew = recordCount <= 0;
            if (name.equals("KeyValue_hytx")) {
                byte[] data = encodeStats();
                if (isNew) {
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } else if (name.equals("Loader_hytx")) {
                byte[] data = encodeIntArray();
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
                            data = serializeSlots();
                            break;
                        case 2:
                            data = serializeStats();
                            break;
                        case 3:
                            data = serializeInventory();
                            break;
                        case 4:
                            data = encodeStages();
                            break;
                        case 5:
                            // The position is captured right before encodeSettings runs, and the
                            // short cast cuts it to 16 bits.
                            savedPosX = (short) gameState.currentSprite.posX;
                            savedPosY = (short) gameState.currentSprite.posY;
                            data = encodeSettings();
                            break;
                        case 6:
                            data = encodeMapTable();
                            break;
                        case 7:
                            data = encodeFlags();
                            break;
                        case 8:
                            data = encodeBattleTable();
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
            // Saving slot 1 or 2 also records its level in intTable and rewrites the shared loader
            // store.
            if (name.equals("SanGuo_1_hytx")) {
                intTable[0] = gameState.level2;
                loadRecord("Loader_hytx");
            } else if (name.equals("SanGuo_2_hytx")) {
                intTable[1] = gameState.level2;
                loadRecord("Loader_hytx");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Fills BattleData.battleTable row by row from big-endian ints, so data needs four bytes per
     * cell. Short data ends in an EOFException that is only printed, and the remaining cells keep
     * their old values.
     */
    private static void loadPaTable(byte[] data) {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(byteStream);
            for (int i = 0; i < BattleData.battleTable.length; i++) {
                for (int j = 0; j < BattleData.battleTable[i].length; j++) {
                    BattleData.battleTable[i][j] = dis.readInt();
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
    private static void loadMsTable(byte[] data) {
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
    private static void loadTeamState(byte[] data) {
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
            // A stored index of zero or more also switches PlayerState.debugMode on. A negative
            // one leaves it as it was.
            if ((SubGeneral.selectedIndex = dis.readInt()) >= 0) {
                PlayerState.debugMode = true;
            }
            gameState.setSkillTier(dis.readInt());
            SubGeneral.moraleValue = dis.readInt();
            PlayerState.comboCounter = dis.readInt();
            dis.close();
            byteStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Redraws the tile rows/columns that scrolled into view, then copies the wrapped buffer to the screen.
    private static void resetScript(int x, int y) {
        // These are tile indices of the visible area; right and bottom come from the view extents
        // scrollX2 and scrollY. cursorY and scrollX keep the last drawn right column and bottom
        // row.
        int left = x >> tileShift;
        int top = y >> tileShift;
        int right = x + scrollX2 >> tileShift;
        int bottom = y + scrollY >> tileShift;
        // A pending full redraw paints every visible tile and resets the tracked edges.
        if (bufferReady) {
            bufferReady = false;
            drawTiles(left, top, right, bottom);
            viewLeft = left;
            viewTop = top;
            cursorY = right;
            scrollX = bottom;
        } else {
            if (viewLeft != left || cursorY != right) {
                // Only newly exposed columns are drawn. After a move left these are the ones left
                // of the old left edge; otherwise they are the ones past the old right column.
                if (viewLeft >= left && cursorY >= right) {
                    drawTiles(left, top, viewLeft - 1, bottom);
                } else {
                    drawTiles(cursorY + 1, top, right, bottom);
                }
                viewLeft = left;
                cursorY = right;
            }
            if (viewTop != top || scrollX != bottom) {
                if (viewTop >= top && scrollX >= bottom) {
                    drawTiles(left, top, right, viewTop - 1);
                } else {
                    drawTiles(left, scrollX + 1, right, bottom);
                }
                viewTop = top;
                scrollX = bottom;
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
        int endX = (x + scrollX2) % width;
        int endY = (y + scrollY) % height;
        if (endX > srcX) {
            if (endY > srcY) {
                SpriteSet.drawPage(screenBuffer, bufferImage, srcX, srcY, 240, 300, 0, 0, 0);
            } else {
                SpriteSet.drawPage(screenBuffer, bufferImage, srcX, srcY, 240, 300 - endY, 0, 0, 0);
                SpriteSet.drawPage(screenBuffer, bufferImage, srcX, 0, 240, endY, 0, 0, 300 - endY);
            }
        } else if (endY > srcY) {
            SpriteSet.drawPage(screenBuffer, bufferImage, srcX, srcY, 240 - endX, 300, 0, 0, 0);
            SpriteSet.drawPage(screenBuffer, bufferImage, 0, srcY, endX, 300, 0, 240 - endX, 0);
        } else {
            SpriteSet.drawPage(screenBuffer, bufferImage, srcX, srcY, 240 - endX, 300 - endY, 0, 0, 0);
            SpriteSet.drawPage(screenBuffer, bufferImage, srcX, 0, 240 - endX, endY, 0, 0, 300 - endY);
            SpriteSet.drawPage(screenBuffer, bufferImage, 0, srcY, endX, 300 - endY, 0, 240 - endX, 0);
            SpriteSet.drawPage(screenBuffer, bufferImage, 0, 0, endX, endY, 0, 240 - endX, 300 - endY);
        }
        // A negative camera offset means the map is smaller than the screen, so the bands on both
        // sides are filled.
        if (fitWidth == 1) {
            fillRect(screenBuffer, 0, 0, -cameraX, 300, 0);
            fillRect(screenBuffer, cameraX + 240, 0, -cameraX, 300, 0);
        }
        if (fitHeight == 1) {
            fillRect(screenBuffer, 0, 0, 240, -cameraY, 0);
            fillRect(screenBuffer, 0, cameraY + 300, 240, -cameraY, 0);
        }

    }

    /**
     * Layout by eventB: 1 is centered at the top, 2 is centered with its bottom at y 266, and 3
     * sits at the top right. Any other value is centered and widens 8 px per frame until it passes
     * eventA, then snaps to full width. Width is eventA plus 20, at least 75 for the fixed
     * placements. Height is 20 px per line plus 10, so three lines give 70.
     */
    private static void drawMessagePanel(GameGraphics graphics) {
        int textLength = eventA + 20;
        int panelHeight = (20 * messageQueue.size()) + 10;
        int startX;
        int startY;
        if (eventB == 1) {
            if (textLength < 75) {
                textLength = 75;
            }
            startX = (240 - textLength) >> 1;
            animTick = textLength;
            startY = 5;
        } else if (eventB == 2) {
            if (textLength < 75) {
                textLength = 75;
            }
            startX = (240 - textLength) >> 1;
            startY = 266 - panelHeight;
            animTick = textLength;
        } else if (eventB == 3) {
            if (textLength < 75) {
                textLength = 75;
            }
            startX = (240 - textLength) - 2;
            animTick = textLength;
            startY = 2;
        } else {
            animTick += 8;
            if (animTick > eventA) {
                animTick = textLength;
            }
            startX = (240 - animTick) >> 1;
            startY = (300 - panelHeight) >> 1;
        }
        int textColor = eventC == 1 ? 16259353 : eventC == 2 ? 10104319 : 0;
        int textTop;
        if (eventB == 3) {
            painter.drawPanelStyle(graphics, 4, startX, startY, animTick, fontHeight2 + 4, -1);
            textColor = 16777215;
            textTop = startY - 6;
        } else {
            painter.drawPanelStyle(graphics, 2, startX, startY, animTick, panelHeight, -1);
            textTop = startY;
        }
        SpriteSet.fillRect(graphics, startX, startY, animTick, panelHeight);
        graphics.setColor(textColor);
        graphics.setFont(font);
        for (int i = 0; i < messageQueue.size(); i++) {
            // Empty lines are not drawn but still take their 20 px row.
            if (!((String) messageQueue.elementAt(i)).equals("")) {
                graphics.drawString((String) messageQueue.elementAt(i), (textLength >> 1) + startX, textTop + 7 + (i * 20) + ((20 - TextUtil.lineHeight) >> 1), 17);
            }
        }
        // Setting eventFlag jumps the counter to 30 but blocks closing for this frame, so the
        // panel closes on the next fully open frame.
        if (eventFlag) {
            animFrame2 = 30;
        }
        if (animTick == textLength) {
            animFrame2++;
        }
        // Once fully open, the panel closes itself after about 30 frames, except while menuState
        // is 2 or 3.
        if (animFrame2 > 30 && !eventFlag && menuState != 2 && menuState != 3) {
            animFrame2 = 0;
            autoTickEnabled = false;
            closeRequested = true;
            menuState = 0;
            messageQueue.removeAllElements();
        }
        eventFlag = false;
    }

    

    public static void openScreen(String str) {
        // The offset starts at minus the 300 px view height.
        slideOffset = -300;
        DialogPanel.openImageDialog(null, str, -1);
        inMenuFlag = true;
        battleLocked = true;
        if (PlayerState.hasItems) {
            gameState.markerState = 1;
            gameState.isDefending = false;
            gameState.isAttacking = false;
            pendingResume = true;
            showTurnHint();
        }
    }

    

    /**
     * Returns a random int between the two arguments inclusive, in either order; clampInt(0, 10)
     * gives 0 to 10. Equal arguments return at once without drawing from the generator.
     */
    public static int clampInt(int min, int max) {
        if (min == max) {
            return min;
        }
        int low = max;
        int high = min;
        if (min >= max) {
            high = max;
            low = min;
        }
        int rand = random.nextInt();
        return (rand < 0 ? -rand : rand) % ((low - high) + 1) + high;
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
        screenTimer = 0;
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
            setTimer(0);
        }
        // The previous battle script is closed before the selection becomes the new battleCode.
        closeScript(battleCode);
        battleCode = lastSelection[0];
        engine.selectScript(lastSelection[0]);
        engine.setScriptArg(lastSelection[0], PlayerState.questIdName(activeCells[index]));
    }
    private static void drawBackdrop(GameGraphics graphics) {
        graphics.setColor(backColor);
        // Covers the 20 px band below the 300 px play area.
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 300, 240, 20);
        SpriteSet.drawPageAt(graphics, backgroundImage, 0, 120, 300, 17);
    }
    
    public static void showPanel(String message) {
        // Ignored while menuState is 2 or 3, the same states that keep a panel from closing.
        if (menuState != 3 && menuState != 2) {
            layoutDialog(message, 1, 0);
            eventC = 0;
            eventB = 1;
        }
    }

    

    private void drawHud(GameGraphics graphics) {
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
                tipText = tips[clampInt(0, tips.length - 1)];
                // The tip starts at x 240 and moves left 1 px per frame until it has fully left
                // the screen.
                this.flashStep = 240;
                tipStartX = -(TextUtil.textWidth(tipText) + 10);
            }
            if (tipShowing && tipText != null) {
                this.flashStep--;
                if (this.flashStep < tipStartX) {
                    tipShowing = false;
                }
                int tipHeight = TextUtil.lineHeight + 8;
                int tipTop = (300 - tipHeight) - 34;
                SpriteSet.fillRect(graphics, 0, tipTop, 240, tipHeight);
                TextUtil.fillBand(graphics, 1, tipTop + 1, 238, tipHeight - 2, -2656);
                graphics.setColor(11579565);
                graphics.fillRect(1, tipTop + 1, 238, 1);
                graphics.fillRect(1, (tipTop + tipHeight) - 2, 238, 1);
                graphics.setColor(0);
                graphics.drawRect(0, tipTop, 239, tipHeight - 1);
                TextUtil.drawClippedText(graphics, tipText, 0, 0, this.flashStep, tipTop, 0, tipHeight, 0, 6);
            }
            if (gameState.currentTrigger != null && !gameState.currentTrigger.dead && !gameState.currentTrigger.currentSprite.disabled) {
                int triggerHp = gameState.currentTrigger.hp;
                int triggerMaxHp = gameState.currentTrigger.maxHp;
                SpriteSet.fillScreen(graphics);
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
                SpriteSet.fillRect(graphics, 0, 250, 240, 50);
                painter.drawItemIcon(graphics, 0, 283, 1, 1, false, false);
                painter.drawItemIcon(graphics, 240, 283, 1, 1, true, false);
                painter.drawItemIcon(graphics, 47, 281, 1, 6, false, false);
                painter.drawItemIcon(graphics, 172, 277, 1, 7, false, false);
                painter.drawItemIcon(graphics, 120, 300, 1, 5, false, false);
                // Bar widths are in pixels, up to 70 for HP and 66 for MP. Example: 50 of 200 hp
                // gives 50 * 7000 / 200 / 100 = 17.
                int hpRatio = gameState.hp * 70 * 100 / gameState.getMaxHp() / 100;
                int mpRatio = gameState.currentMp * 66 * 100 / gameState.getMaxMp() / 100;
                DialogPanel.drawOutlinedRect(graphics, 35, 16, 74, 19, 0, 16777215);
                DialogPanel.drawOutlinedRect(graphics, 36, 4, 38, 12, 0, 16777215);
                DialogPanel.drawOutlinedRect(graphics, 38, 6, 34, 8, 0, 3080192);
                DialogPanel.drawOutlinedRect(graphics, 37, 18, 70, 7, 0, 3080192);
                DialogPanel.drawOutlinedRect(graphics, 37, 20, hpRatio, 3, 16713216, 16713216);
                DialogPanel.drawOutlinedRect(graphics, 37, 21, hpRatio, 2, 9573120, 9573120);
                DialogPanel.drawOutlinedRect(graphics, 37, 26, 66, 7, 0, 3080192);
                DialogPanel.drawOutlinedRect(graphics, 37, 28, mpRatio, 3, 21759, 21759);
                DialogPanel.drawOutlinedRect(graphics, 37, 29, mpRatio, 2, 1245439, 1245439);
                SpriteSet.fillRect(graphics, 0, 0, 240, 50);
                painter.drawItemIcon(graphics, 0, 0, 1, 4, false, false);
                painter.drawItemIcon(graphics, 0, 0, 1, 8, false, false);
                // The low-HP marker shows below 25 of 70 px, about a third of maximum, but not at
                // zero.
                if (hpRatio < 25 && hpRatio > 0) {
                    painter.drawStatusItem(graphics, 36, 16, 10, false, false);
                }
                SpriteSet.fillRect(graphics, 46, 7, 50, 10);
                painter.drawItemIcon(graphics, 46, 7, 3, 12, false, false);
                DialogPanel.drawNumber(graphics, gameState.level2, 64, 6, 0, 7);
                if (PlayerState.selectedGeneralId() >= 0 && PlayerState.debugMode) {
                    // The ally bar is 37 px wide. It follows the field ally if present, otherwise
                    // the selected sub-general, and otherwise stays empty.
                    int progress = gameState.allyFighter != null ? gameState.allyFighter.hp * 37 / gameState.allyFighter.maxHp
                            : SubGeneral.getSubGeneral(SubGeneral.selectedIndex) != null ? SubGeneral.getSubGeneral(SubGeneral.selectedIndex).hp * 37 / SubGeneral.getSubGeneral(SubGeneral.selectedIndex).maxHp : 0;
                    DialogPanel.drawOutlinedRect(graphics, 5, 53, 25, 23, 0, 16777215);
                    DialogPanel.drawOutlinedRect(graphics, 29, 70, 38, 6, 0, 16777215);
                    graphics.setClip(29, 72, 37, 2);
                    DialogPanel.drawOutlinedRect(graphics, 29, 72, progress, 2, 13705216, 13705216);
                    SpriteSet.fillRect(graphics, 5, 53, 25, 23);
                    drawSpriteRow(graphics, borderImage, MainScreen.generalFrames[PlayerState.selectedGeneralId()], 5, 53, 28);
                }
                SpriteSet.fillRect(graphics, 12, 280, 216, 20);
                SpriteSet.drawPageAt(graphics, buttonImages[0], 0, 12, 298, 36);
                SpriteSet.drawPageAt(graphics, buttonImages[1], 0, 228, 298, 40);
                int range = gameState.expLevelRange();
                // A level range of zero or less is replaced by 1, so the bar never divides by
                // zero.
                int divisor = range <= 0 ? 1 : range;
                int expBar = gameState.expIntoLevel() * 152 * 100 / divisor / 100;
                DialogPanel.drawOutlinedRect(graphics, 44, 297, 152, 3, 0, 8092539);
                SpriteSet.fillRect(graphics, 70, 296, expBar, 3);
                DialogPanel.drawOutlinedRect(graphics, 44, 298, expBar, 1, 16715764, 16715764);
                SpriteSet.fillScreen(graphics);
                for (int slot = 0; slot < 4; slot++) {
                    int[] row = PlayerState.slotState[slot + 0];
                    int used = row[0];
                    int skill = row[1];
                    // Slots sit at x 72, 92, 132 and 152, leaving a 20 px gap after the second.
                    int slotX = slot * 20 + 72 + (slot > 1 ? 20 : 0);
                    if (used == 1) {
                        // Slot 3 shows the selected sub-general instead of a skill.
                        if (slot == 3 && SubGeneral.selectedIndex >= 0) {
                            drawSlot(graphics, MainScreen.itemFrames[SubGeneral.selectedIndex], slotX, 278, 5);
                        } else if (skill >= 0) {
                            drawSlot(graphics, skill, slotX, 278, 5);
                        }
                        if (skill >= 0 && !gameState.skillList[skill].isHidden) {
                            painter.drawStatBar(graphics, slotX, 290, gameState.skillList[skill].iconId, gameState.skillList[skill].iconFrame);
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

}
