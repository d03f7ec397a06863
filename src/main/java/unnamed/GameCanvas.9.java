package unnamed;
import com.SmsPay;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * computeMove keeps its scan state in the instance fields cursor, direction and blocked and in the
 * static point arrays, so two moves cannot be computed at the same time.
 */
public final class GameCanvas extends BaseCanvas implements SmsPay, Runnable {

    public static long frameTime;
    public static GameCanvas instance;
    public static Bitmap commandIcon;
    private static int mapWidth;
    private static int mapRows;
    public static Bitmap bannerImage;
    public static BattleUnit[] eneSprites;
    public static PlayerState mainSprite;
    public static RecordStore recordStore;
    public static long messageStartMillis;
    public static boolean messageShowing;
    public static String message;
    /**
     * The initial value 18 matches no case in drawCommandBar, so no command icons appear until it
     * changes.
     */
    public static int background = 18;
    public static final GameFont font;
    public static boolean battleActive;
    public static boolean enhanceConfirm;
    public static int[] intTable;
    public static short[] hitBox;
    public static short[] CollisionPoint_12X;
    public static short[] moverBottomRight;
    public static short[] otherTopLeft;
    public static short[] otherBottomRight;
    public static short[] moverCenter;
    public static short[] otherCenter;

    public Vector entries = new Vector();

    /**
     * Cross-axis overlap in pixels below which a blocked unit is steered around the other unit
     * instead of stopped.
     */
    public int minGap = 10;

    public int[] attackValues;
    public int[] anchors;
    public int[] offsetX;
    public int[] extraValues;
    public boolean[] blocked;
    public int cursor;
    public int direction;

    public int sourceHalfWidth;
    public int sourceHalfHeight;
    public int targetHalfWidth;
    public int targetHalfHeight;
    public int sourceCenterX;
    public int sourceCenterY;
    public int targetCenterX;
    public int targetCenterY;
    public int centerDistX;
    public int centerDistY;
    public int halfSumX;
    public int halfSumY;

    // Returns the direction shifted into bits 12-15 and the distance the unit may move in the low bits
    private int computeMove(Unit unit, int attemptCount, int distance, boolean canTurn)
    {
        int start;
        int count;
        int line;
        int tile;
        int room;
        boolean reached;
        boolean swept;
        switch (attemptCount)
        {
            default:
                break;

            case 0:
                // The shift binds looser than the minus, so this is the tile row of (top -
                // distance). For example, a top of 37 and a distance of 10 give row 1.
                start = attackValues[1] - distance >> 4;
                if(start < 0)
                    start = 0;
                count = anchors[1] - start;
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
                    line = anchors[1] - 1 - i;
                    tile = getTileId(extraValues[0], line);
                    // Tile ids 0 and 1 stop movement. The scan ends at the first such row next to
                    // the unit.
                    if(tile == 1 || tile == 0)
                    {
                        reached = false;
                        if(cursor < line)
                            cursor = line;
                        break;
                    }
                    swept = sweepLine(extraValues[0], line, 1);
                    if(swept)
                        break;
                }

                // The unit is flush against a wall in the next row, so it cannot move straight on.
                // If only one side of the edge is obstructed, it slides one pixel toward the open
                // side instead.
                if(offsetX[1] == 0 && cursor == anchors[1] - 1 && (!reached || swept))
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
                if(cursor > anchors[1])
                    cursor = anchors[1];
                // Free pixels up to the edge of row cursor. For example, offsetX[1] 5, anchors[1]
                // 2 and cursor 1 give 5 + 16 = 21.
                room = offsetX[1] + (anchors[1] - cursor) * 16;
                if(room < distance)
                    distance = room;
                break;

            case 1:
                start = attackValues[3] + distance >> 4;
                // Clamped to the last row, mapRows - 1; case 3 clamps to mapWidth - 1 instead.
                if(start > mapRows - 1)
                    start = mapRows - 1;
                count = start - anchors[3];
                blocked[0] = blocked[1] = true;
                cursor = start;
                direction = 1;
                reached = true;
                swept = false;
                for(int i = 0; i < count; i++)
                {
                    line = anchors[3] + 1 + i;
                    tile = getTileId(extraValues[0], line);
                    if(tile == 1 || tile == 0)
                    {
                        reached = false;
                        if(cursor > line)
                            cursor = line;
                        break;
                    }
                    swept = sweepLine(extraValues[0], line, 1);
                    if(swept)
                        break;
                }

                if(offsetX[3] == 15 && cursor == anchors[3] + 1 && (!reached || swept))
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
                if(cursor < anchors[3])
                    cursor = anchors[3];
                // Mirror of the upward case, where 15 - offsetX[3] pixels remain in the unit's own
                // row. For example, offsetX[3] 10 and cursor one row past anchors[3] give 5 + 16 =
                // 21.
                room = 15 - offsetX[3] + (cursor - anchors[3]) * 16;
                if(room < distance)
                    distance = room;
                break;

            case 2:
                start = attackValues[0] - distance >> 4;
                if(start < 0)
                    start = 0;
                count = anchors[0] - start;
                blocked[0] = blocked[1] = true;
                cursor = start;
                direction = 2;
                reached = true;
                swept = false;
                for(int i = 0; i < count; i++)
                {
                    line = anchors[0] - 1 - i;
                    tile = getTileId(line, extraValues[1]);
                    if(tile == 1 || tile == 0)
                    {
                        reached = false;
                        if(cursor < line)
                            cursor = line;
                        break;
                    }
                    swept = sweepLine(line, extraValues[1], 0);
                    if(swept)
                        break;
                }

                if(offsetX[0] == 0 && cursor == anchors[0] - 1 && (!reached || swept))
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
                if(cursor > anchors[0])
                    cursor = anchors[0];
                room = offsetX[0] + (anchors[0] - cursor) * 16;
                if(room < distance)
                    distance = room;
                break;

            case 3:
                start = attackValues[2] + distance >> 4;
                if(start > mapWidth - 1)
                    start = mapWidth - 1;
                count = start - anchors[2];
                blocked[0] = blocked[1] = true;
                cursor = start;
                direction = 3;
                reached = true;
                swept = false;
                for(int i = 0; i < count; i++)
                {
                    line = anchors[2] + 1 + i;
                    tile = getTileId(line, extraValues[1]);
                    if(tile == 1 || tile == 0)
                    {
                        reached = false;
                        if(cursor > line)
                            cursor = line;
                        break;
                    }
                    swept = sweepLine(line, extraValues[1], 0);
                    if(swept)
                        break;
                }

                if(offsetX[2] == 15 && cursor == anchors[2] + 1 && (!reached || swept))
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
                if(cursor < anchors[2])
                    cursor = anchors[2];
                room = 15 - offsetX[2] + (cursor - anchors[2]) * 16;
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
        setPoint(CollisionPoint_12X, attackValues[0] + dx, attackValues[1] + dy);
        setPoint(moverBottomRight, dx + attackValues[2], dy + attackValues[3]);
        int allowed = distance;
        for(int i = 0; i < Unit.unitCount; i++)
        {
            Unit other = Unit.units[i];
            boolean candidate;
            // Units in the mover's own group never block it. The player's current sprite ignores
            // members of mainSprite, and a unit with monsterIndex >= 0 ignores members of its
            // eneSprites entry.
            if(other.disabled || other.equals(unit))
                candidate = false;
            else
            if(unit.equals(mainSprite.currentSprite))
                candidate = !mainSprite.contains(other);
            else
                candidate = unit.monsterIndex < 0 || !eneSprites[unit.monsterIndex].contains(other);
            if(!candidate)
                continue;
            System.arraycopy(other.actions.getCollisionBox(other.frameId), 0, hitBox, 0, hitBox.length);
            setPoint(otherTopLeft, other.posX + hitBox[0], other.posY + hitBox[1]);
            setPoint(otherBottomRight, other.posX + hitBox[2], other.posY + hitBox[3]);
            if(sameOrigin(otherTopLeft, otherBottomRight) || !rectsOverlap(CollisionPoint_12X, moverBottomRight, otherTopLeft, otherBottomRight))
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
            sourceHalfWidth = moverBottomRight[0] - CollisionPoint_12X[0] >> 1;
            sourceHalfHeight = moverBottomRight[1] - CollisionPoint_12X[1] >> 1;
            targetHalfWidth = otherBottomRight[0] - otherTopLeft[0] >> 1;
            targetHalfHeight = otherBottomRight[1] - otherTopLeft[1] >> 1;
            sourceCenterX = CollisionPoint_12X[0] + sourceHalfWidth;
            sourceCenterY = CollisionPoint_12X[1] + sourceHalfHeight;
            targetCenterX = otherTopLeft[0] + targetHalfWidth;
            targetCenterY = otherTopLeft[1] + targetHalfHeight;
            centerDistX = Math.abs(targetCenterX - sourceCenterX);
            centerDistY = Math.abs(targetCenterY - sourceCenterY);
            halfSumX = sourceHalfWidth + targetHalfWidth;
            halfSumY = sourceHalfHeight + targetHalfHeight;
            setPoint(moverCenter, sourceCenterX, sourceCenterY);
            setPoint(otherCenter, targetCenterX, targetCenterY);
            int centerDx = otherCenter[0] - moverCenter[0];
            int centerDy = otherCenter[1] - moverCenter[1];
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
                    int gap = otherBottomRight[1] - CollisionPoint_12X[1] + 1;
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
                    int gap = moverBottomRight[1] - otherTopLeft[1] + 1;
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
                    int gap = otherBottomRight[0] - CollisionPoint_12X[0] + 1;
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
                    int gap = moverBottomRight[0] - otherTopLeft[0] + 1;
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
            // A result whose low four bits are all zero ends the move with distance 0 and skips
            // the remaining units.
            if((result & 0xf) == 0)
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
        switch(background) {
            // Backgrounds 2, 12 and 13 draw frame 0 and then frame 1. Backgrounds 11, 15 and 16
            // draw only frame 1, and 4 depends on battle state. Any other value draws nothing.
            case 2:
            case 12:
            case 13:
                drawCommandIcon(graphics, 0, 0);
                break;
            case 4:
                // In battle with no pending redraw, frame 0 is hidden while menuState is 8 or an
                // enhancement confirm is open, and frame 1 is always drawn. Outside that state,
                // frame 1 is drawn only while enhanceConfirm is set.
                if (battleActive && !PromoDialog.needsRedraw) {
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
        if(bannerImage != null) {
            SpriteSet.drawPageAt(g, bannerImage, 0, 32, 68, 20);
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
            if(collides(entry.getAnchor(), mainSprite.currentSprite)) {
                entry.addOverlay(mainSprite.currentSprite);
                mainSprite.tryBuffItem(entry.getAnchor());
                if(!containsMarker(mainSprite))
                    addPendingActor(mainSprite);

                hit = true;
            }
        } else {
            for(i = 0; i < Entity.sortedCount; ++i) {
                if(Entity.sorted[i] instanceof Unit) {
                    Unit other = (Unit)Entity.sorted[i];
                    if(other.solid && other.fixed && !other.disabled && !other.equals(entry.getAnchor()) && collides(entry.getAnchor(), other)) {
                        entry.addOverlay(other);
                        if(other.equals(mainSprite.currentSprite)) {
                            mainSprite.tryBuffItem(entry.getAnchor());
                            if(!containsMarker(mainSprite))
                                addPendingActor(mainSprite);
                        } else if(other.monsterIndex >= 0) {
                            eneSprites[other.monsterIndex].tryBuffItem(entry.getAnchor());
                            if(!containsMarker((Combatant)eneSprites[other.monsterIndex]))
                                addPendingActor((Combatant)eneSprites[other.monsterIndex]);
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

            addPendingActor(entry);
        }

    }

    private static void loadArmyData(byte[] bytes) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            // The layout is a 4-byte count followed by that many shorts. idCapacity is set even
            // when count is zero or negative, and then collectedIds and idCount keep their old
            // values. A truncated stream throws mid-loop and leaves the rest of the new array
            // zero.
            int count = dis.readInt();
            mainSprite.idCapacity = count;
            if(count > 0) {
                mainSprite.idCount = count;
                mainSprite.collectedIds = new short[count];

                for(int i = 0; i < count; ++i) {
                    mainSprite.collectedIds[i] = dis.readShort();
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
            // Scans row line from anchors[0] up to limit, and from anchors[2] down to limit,
            // excluding limit itself; the caller tests that column. A side whose flag is already
            // false is not scanned again.
            for(i = anchors[0]; blocked[0] && i < limit; ++i) {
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

            for(i = anchors[2]; blocked[1] && i > limit; --i) {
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
            for(i = anchors[1]; blocked[0] && i < line; ++i) {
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

            for(i = anchors[3]; blocked[1] && i > line; --i) {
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
            SpriteSet.fillRect(graphics, 0, 40, 240, height);
            ArrayUtil.fillBox(graphics, 1, 41, 238, height - 2, -2656);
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
        SpriteSet.drawPage(graphics, commandIcon, index * 19, 0, 19, 19, 0, drawAlpha, 280);
    }

    private static void selectStage(String recordName) {
        try {
            // Deletion comes first. If it throws, the intTable reset and reload are skipped.
            RecordStore.delete(recordName);
            if(recordName.equals("SanGuo_1_hytx")) {
                // Only these two names reset an intTable slot to -1 and reload; any other name is
                // just deleted.
                intTable[0] = -1;
                loadRecord("Loader_hytx");
            } else if(recordName.equals("SanGuo_2_hytx")) {
                intTable[1] = -1;
                loadRecord("Loader_hytx");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
