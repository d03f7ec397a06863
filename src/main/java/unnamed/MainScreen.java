/*
 * Runs the game's in-menu screens: a tabbed character, bag, skill, general, shop, system and
 * collection menu, plus the city map, the standalone shop, the general panel and loot prompts.
 * updateFrame() reads keys each frame and changes cursor and state fields, and paint() draws from
 * those same fields, choosing the view from GameCanvas flags and topTab. Most shared state is
 * static: menuState selects the active sub-dialog, optionTable and optionCount hold popup rows
 * written by setPopupOptions(), and shopItems holds the stock. The fourth argument given to
 * DialogPanel.openListDialog matches a menuId case in onMenuSelect(), which chains enhance, inlay,
 * forge and auto-buy flows through pendingAction, targetItemId, targetCount and pendingCost.
 * attachResources() must run before painting or input, because it sets canvas, player and panel.
 */
package unnamed;

import java.util.Vector;

public final class MainScreen implements SortOrder {
    static {
        byte[][][] sceneLinks = {{new byte[0], {-1, 4, -1, 2}, {-1, 8, 1, -1}, {-1, 6, -1, 4}, {1, 7, 3, -1}, new byte[0],
                {3, -1, -1, 7}, {4, 10, 6, 8}, {2, 11, 7, -1}, new byte[0], {7, -1, -1, 11}, {8, -1, 10, -1}},
                {new byte[0], {-1, 4, -1, -1}, new byte[0], {-1, 9, -1, 4}, {1, 10, 3, -1}, new byte[0], new byte[0],
                new byte[0], {-1, 11, -1, -1}, {3, -1, -1, 10}, {4, -1, 9, 11}, {8, -1, 10, -1}}};
        int[][] tabLayout = {{0, 16, 0}, {0, 9, 0}, {0, -1, 0}, {0, -1, 0}, {0, -1, 0}};
        String[] tabTitles = {"\u5b9d\u7269", "\u526f\u5c06", "\u8fde\u65a9", "\u653b\u51fb", "\u7b49\u7ea7"};
    }

    /**
     * Both scroll directions start off until initMapOffsets() measures a city map. The padding of
     * 10 is the margin that initMapOffsets(), drawCityMap() and the map branch of updateFrame()
     * all add to the map bounds.
     */
    public MainScreen() {
        byte[] cornerCells = {1, 3, 7, 9};
        this.canScrollH = false;
        this.canScrollV = false;
        this.scrollPaddingValue = 10;
    }

    /**
     * Draws the centred buy or sell quantity panel: a title row, the total, the quantity with
     * arrows, then one button row per opts entry, with choice highlighted. kind 9 checks against
     * the stack in selectedSlot, and kind 10 checks against the shop item in selectedItem. This
     * method only draws; handleBuyMenu() and the menuState 9 branch of handleBagMenu() change qty.
     */
    private void drawQuantityDialog(Graphics gfx, int kind, int qty, int[] opts, int choice) {
        String text;

        if (kind == 9) {
            text = GameCanvas.helpLabels[8];
        } else {
            text = GameCanvas.helpLabels[7];
        }
        // Width is the title length in characters plus 2, times glyphWidth, plus a 40 px margin.
        // For example, a 4-character title with glyphWidth 12 gives (6 * 12) + 40 = 112.
        int bodyW = text.length() + 2;
        // Every row below is lh + 3 pixels apart, so the panel height and every row's y come from
        // this one line height.
        int lh = ArrayUtil.lineHeight;
        int panelW = bodyW * GameCanvas.glyphWidth + 40;
        // Rows are the title, total, quantity and opts.length buttons. The last gap of 3 is
        // dropped and 20 px of padding is added. With lh 12 and two buttons: 15 * 5 - 3 + 20 = 92.
        int panelH = (lh + 3) * (opts.length + 3) - 3 + 20;
        // Centres the panel on the 240 x 300 screen. Shift binds more loosely than minus, so this
        // is (240 - panelW) / 2, and a 112 px panel starts at x 64.
        int px = 240 - panelW >> 1;
        int py = 300 - panelH >> 1;
        // unitPrice is the static value set when the dialog opened, so the shown total follows qty
        // on every press without a new lookup.
        int total = unitPrice * qty;
        this.panel.drawPanelStyle(gfx, 5, px, py, panelW, panelH, -1);
        // The title draws under a full-screen clip. clipScreen() is called again afterwards so
        // that later rows get the clip that Assets uses.
        gfx.setClip(0, 0, 240, 300);
        ArrayUtil.drawText(gfx, text, 0, 0, px + 5, py + 10, panelW - 10, lh, 0, 3);
        Assets.clipScreen(gfx);

        // 显示总价
        ArrayUtil.drawText(gfx, new StringBuffer().append("\u603b\u4ef7\uff1a").append(total).toString(), GameCanvas.gameState.goldAmount >= total ? 0 : 16711680, 0, px + 10, py + 10 + (lh + 3) * 1, panelW - 40, lh, 0, 6);
        // The quantity row is the third row, two line steps under the title, and the arrow buttons
        // align to it.
        int qtyRowY = py + 10 + (lh + 3) * 2;
        ArrayUtil.drawText(gfx, "\u6570\u91cf\uff1a", 0, 0, px + 10, qtyRowY, panelW - 20, lh, 0, 6);
        // The number is placed in the field that starts 46 px into the panel. The arrows below are
        // centred on this same field.
        ArrayUtil.drawText(gfx, new StringBuffer().append("").append(qty).toString(), 0, 0, px + 46, qtyRowY, panelW - 46 - 10, lh, 0, 3);
        // 左右箭头按钮
        boolean showR = true;
        boolean showL;
        // arrowOff is true on one frame in six. On that frame each arrow moves 1 px outward, which
        // makes the arrows pulse.
        boolean arrowOff = GameCanvas.frameCounter % 6 == 0;

        // Buying allows 1..99, and items blocked from stacking or selling have no arrows at all.
        // Selling is capped at the stack size. Both keep the left arrow hidden at 1. These limits
        // mirror the clamps in handleBuyMenu() and the menuState 9 branch of handleBagMenu().
        if (kind == 10) {
            // shopItems entries pack the kind times 1000 plus the id, so dividing by 1000 gives
            // the kind that the two BattleData blocks are checked against.
            if (BattleData.isStackBlocked(shopItems[selectedItem] / 1000) || BattleData.isSellBlocked(shopItems[selectedItem] / 1000)) {
                showL = false;
                showR = false;
            } else {
                if (qty >= 99) {
                    showR = false;
                }

                if (qty < 2) {
                    showL = false;
                } else {
                    showL = true;
                }
            }
        } else {
            // When selling, the right arrow disappears once qty reaches the stack count, which is
            // the same cap that the sell handler enforces.
            if (qty >= GameCanvas.gameState.getItemSlot(selectedSlot).count) {
                showR = false;
            }

            if (qty < 2) {
                showL = false;
            } else {
                showL = true;
            }
        }

        if (showL) {
            // Both arrows sit 15 px to either side of the centre of the quantity field, which
            // starts at px + 46 and is panelW - 56 wide. With panelW 112 the centre is px + 74.
            DialogPanel.drawToggleButton(gfx, (arrowOff ? -1 : 0) + px + 46 + (panelW - 46 - 10 >> 1) - 15, qtyRowY + 3, false, true, true);
        }

        if (showR) {
            DialogPanel.drawToggleButton(gfx, (arrowOff ? 1 : 0) + px + 46 + (panelW - 46 - 10 >> 1) + 15, qtyRowY + 3, false, false, true);
        }

        // 选项按钮
        Assets.clipScreen(gfx);

        for (int i = 0; i < opts.length; i++) {
            int btnY = py + 10 + (lh + 3) * (i + 3);

            // The selected button gets a filled box with two nested outlines. The drawRect sizes
            // are one pixel smaller, so the outline stays inside the filled area.
            if (choice == i) {
                gfx.setColor(16777215);
                gfx.fillRect(px + 10, btnY - 2, panelW - 20, lh + 4);
                gfx.setColor(0);
                gfx.drawRect(px + 10, btnY - 2, panelW - 21, lh + 3);
                gfx.setColor(16777215);
                gfx.drawRect(px + 11, btnY - 1, panelW - 23, lh + 1);
            }

            // Each opts value indexes GameCanvas.helpLabels. Every caller shown here passes {23,
            // 22}, with 23 as button 0, which is the one confirmYes selects.
            ArrayUtil.drawText(gfx, GameCanvas.helpLabels[opts[i]], 0, 0, px + 5, btnY, panelW - 10, lh, 0, 3);
        }
    }

    /**
     * Draws a centred panel with a title and one row per opts entry, highlighting row choice. The
     * width follows the title: length * glyphWidth + 40. Rows are lh + 5 apart, which is wider
     * spacing than in the quantity dialogs.
     */
    private void drawConfirmDialog(Graphics gfx, String title, int[] opts, int choice, int unused) {
        int length = title.length();
        int lh = ArrayUtil.lineHeight;
        int pwidth = length * GameCanvas.glyphWidth + 40;
        // The title plus opts.length rows, less the last gap, plus 20 padding. With lh 12 and two
        // options: 17 * 3 - 5 + 20 = 66.
        int pheight = (lh + 5) * (opts.length + 1) - 5 + 20;
        int px = 240 - pwidth >> 1;
        int py = 300 - pheight >> 1;
        // The panel uses style 5 with colour 4553113, the same style and colour as the system menu
        // panels.
        this.panel.drawPanelStyle(gfx, 5, px, py, pwidth, pheight, 4553113);
        gfx.setClip(0, 0, 240, 300);
        ArrayUtil.drawText(gfx, title, 0, 0, px + 5, py + 10, pwidth - 10, lh, 0, 3);

        for (int i = 0; i < opts.length; i++) {
            int y = py + 10 + (lh + 5) * (i + 1);

            if (choice == i) {
                // The highlight is drawn before clipScreen() and the label, so the text draws on
                // top of the box.
                DialogPanel.drawOutlinedRect(gfx, px + 10, y - 2, pwidth - 20, lh + 4, 0, 16777215);
            }

            Assets.clipScreen(gfx);
            ArrayUtil.drawText(gfx, GameCanvas.helpLabels[opts[i]], 0, 0, px + 5, y, pwidth - 10, lh, 0, 3);
        }
    }

    /**
     * Builds the marked-up description of an item and shows it in a text panel inset 5 px inside
     * the given box. Type 0 shows effect text, type 4 shows its description and effect, and any
     * other type is treated as gear: unit price when in a shop, each stat with its enhancement
     * bonus, and the socket.
     */
    private static void showItemDetail(BattleData equipmentItem, int x, int y, int width, int height) {
        String text;

        if (equipmentItem.enhance > 0) {
            // An enhanced item gets BattleData.enhancePrefix() before its name and the level in
            // brackets after it, for example name " (+3)" at enhance 3.
            text = new StringBuffer().append("`sH").append(BattleData.enhancePrefix(equipmentItem.enhance)).append(equipmentItem.name).append(" (+").append(equipmentItem.enhance).append(")").append("`d").toString();
        } else {
            text = new StringBuffer().append("`sH").append(equipmentItem.name).append("`d").toString();
        }

        if (equipmentItem.type == 0) {
            if (equipmentItem.effectId >= 0) {
                // Type 0 items with id 5 or above show their tier on a new line. Lower ids get
                // only the line break before the effect text.
                if (equipmentItem.itemId > 4) {
                    text = new StringBuffer().append(text).append("\n").append(equipmentItem.tier).append("\u7ea7").toString();
                } else {
                    text = new StringBuffer().append(text).append("\n").toString();
                }

                text = new StringBuffer().append(text).append(BattleData.effectText(equipmentItem.effectId)).toString();
            } else {
                text = new StringBuffer().append(text).append("\n").append(equipmentItem.desc).toString();
            }
        } else if (equipmentItem.type == 4) {
            if (equipmentItem.effectId >= 0) {
                text = new StringBuffer().append(text).append("\n").append(equipmentItem.desc).toString();
                text = new StringBuffer().append(text).append("\n`cff0000").append(BattleData.effectText(equipmentItem.effectId)).toString();
            } else {
                text = new StringBuffer().append(text).append("\n").append(equipmentItem.desc).toString();
            }
        } else {
            // Only the shop shows a price line, and it uses PlayerState.sellPrice(), the same
            // value the sell dialog multiplies by quantity.
            if (inShop) {
                text = new StringBuffer().append(text).append("\n\u5355\u4ef7:").append(PlayerState.sellPrice(equipmentItem)).append("`d").toString();
            }

            int statCount = equipmentItem.statCount();

            for (int i = 0; i < statCount; i++) {
                // Each stat name comes from getAttrName(). formatAttrValue() then adds a percent
                // sign for the rate-style stat ids.
                text = new StringBuffer().append(text).append("\n").append(getAttrName(equipmentItem.statId(i))).toString();
                text = new StringBuffer().append(text).append("`sR+").append(formatAttrValue(equipmentItem.statId(i), equipmentItem.statValue(i))).toString();

                if (equipmentItem.enhance > 0) {
                    // The bonus in brackets is the extra value BattleData.bonusValue() gives for
                    // this stat, type, tier and enhancement level, so a +0 item shows no bracket
                    // at all.
                    text = new StringBuffer().append(text).append("(+").append(BattleData.bonusValue(equipmentItem.statId(i), equipmentItem.type, equipmentItem.tier, equipmentItem.enhance)).append(")").toString();
                }

                text = new StringBuffer().append(text).append("`d").toString();
            }

            text = new StringBuffer().append(text).append("\n\u51f9\u69fd\uff1a").toString();
            // socketGem -1 marks an empty socket. Any other value is a packed id of kind * 1000 +
            // id, which is split below to look up the gem's description.
            short stoneItem = equipmentItem.socketGem;

            if (stoneItem == -1) {
                text = new StringBuffer().append(text).append("\u7a7a").toString();
            } else {
                text = new StringBuffer().append(text).append("`c9922de").append(BattleData.gemName(stoneItem)).toString();
                int cat = stoneItem / 1000;
                int id = stoneItem % 1000;
                text = new StringBuffer().append(text).append("\n").append(BattleData.describe(cat, id)).toString();
            }
        }

        // Insets 5 px on every side, so the text area is 10 px narrower and 10 px shorter than the
        // box passed in.
        DialogPanel.openTextPanel(null, text, x + 5, y + 5, width - 10, height - 10, 0, false);
    }

    /**
     * Resets a scroll bar to its first entry. trackHeight becomes the track height and entryCount
     * the number of entries. If the entries fit within visibleCount, the track gets no travel
     * (offsetY 0).
     */
    private static void initScrollBar(ScrollBar bar, int offset, int trackHeight, int visibleCount, int entryCount) {
        // Every call resets the selection to the first entry, so each tab starts with its bar at
        // the top.
        bar.selectedIndex = 0;
        bar.width = 1;
        bar.height = trackHeight;
        bar.count = entryCount;

        if (entryCount <= visibleCount) {
            bar.offsetY = 0;
        } else {
            // The usable travel is the track height less 14 px, so a 76 px track gives a travel of
            // 62.
            bar.offsetY = trackHeight - 14;
            // Travel per entry in 8.8 fixed point. With trackHeight 76 and 5 entries: offsetY 62,
            // rowHeight 62 * 256 / 4 = 3968, i.e. 15.5 px per step. Callers here pass
            // visibleCount >= 1, so entryCount - 1 is at least 1 on this path.
            bar.rowHeight = (bar.offsetY << 8) / (entryCount - 1);
        }
    }

    /**
     * Turns a stat value into display text. Ids in the case list are shown with a trailing percent
     * sign and any other id as a bare number, so statId 8 with value 15 gives "15%" and statId 1
     * gives "15".
     */
    private static String formatAttrValue(int statId, int value) {
        switch (statId) {
        case 8:
        case 11:
        case 12:
        case 16:
        case 17:
        case 18:
        case 19:
        case 21:
        case 22:
        case 23:
        case 26:
        case 27:
        case 28:
        case 29:
            return new StringBuffer().append(value).append("%").toString();

        default:
            return new StringBuffer().append("").append(value).toString();
        }
    }

    /**
     * Moves the animated cursor toward a target by 5 px per call on each axis, and snaps once it
     * is within 5 px. A cell 19 px away takes four calls: the gap goes 14, 9, 4, then snaps. With
     * snapCursor set, both axes jump at once.
     */
    private void approachCursor(int targetX, int targetY) {
        if (this.snapCursor) {
            this.cursorX = targetX;
        } else {
            // A gap of exactly 5 px or less counts as arrived, so the cursor never overshoots by
            // stepping past the target.
            if (this.cursorX < (targetX - 5)) {
                this.cursorX += 5;
            } else if (this.cursorX > (targetX + 5)) {
                this.cursorX -= 5;
            } else {
                this.cursorX = targetX;
            }

            if (this.cursorY < (targetY - 5)) {
                this.cursorY += 5;

                // While y is still moving the method returns early. X has already stepped this
                // call, so both axes advance together.
                return;
            } else if (this.cursorY > (targetY + 5)) {
                this.cursorY -= 5;

                return;
            }
        }

        // Reached when snapping or when y is within 5 px. This is the only place y snaps, so the
        // snap and slide paths both end here.
        this.cursorY = targetY;
    }

    /**
     * Draws a centred cost panel: a title row, a total or held-amount row, an amount row, then one
     * button row per opts entry. kinds 9 and 10 show price and quantity. kind 36 shows morale
     * against a fixed 100, and kind 35 shows gold against a fixed 1000. Any other kind takes
     * helpLabels[40] as its title.
     */
    private void drawCostDialog(Graphics gfx, int kind, int qty, int[] opts, int choice) {
        String text;

        if (kind == 9) {
            text = GameCanvas.helpLabels[8];
        } else if (kind == 10) {
            text = GameCanvas.helpLabels[7];
        } else if (kind == 36) {
            text = GameCanvas.helpLabels[37];
        } else {
            text = GameCanvas.helpLabels[40];
        }

        int bodyW = text.length() + 2;
        int lh = ArrayUtil.lineHeight;
        int panelW = GameCanvas.glyphWidth * bodyW + 40;
        int panelH = (lh + 3) * (opts.length + 3) - 3 + 20;
        int px = 240 - panelW >> 1;
        int py = 300 - panelH >> 1;
        // total is only shown by the default branch. kinds 35 and 36 show fixed costs instead.
        int total = unitPrice * qty;

        if (kind == 36) {
            // The width formula is the same as above, so for kind 36 the only change is moving the
            // panel 5 px left of centre.
            panelW = bodyW * GameCanvas.glyphWidth + 40;
            px = (240 - panelW >> 1) - 5;
        }

        this.panel.drawPanelStyle(gfx, 5, px, py, panelW, panelH, -1);
        gfx.setClip(0, 0, 240, 300);
        ArrayUtil.drawText(gfx, text, 0, 0, px + 5, py + 10, panelW - 10, lh, 0, 3);

        int totalRowY = py + 10 + (lh + 3) * 1;
        Assets.clipScreen(gfx);

        if (kind == 36) {
            // The morale values draw in colour 0 when moraleValue reaches 100 and in 16711680
            // otherwise. 100 is the threshold handleCharMenu() and the general panel test before
            // an upgrade.
            ArrayUtil.drawText(gfx, "\u603b\u6218\u9b42\uff1a", SubGeneral.moraleValue >= 100 ? 0 : 16711680, 0, px + 10, totalRowY, panelW - 40, lh, 0, 6);
            ArrayUtil.drawText(gfx, new StringBuffer().append("").append(SubGeneral.moraleValue).toString(), SubGeneral.moraleValue >= 100 ? 0 : 16711680, 0, px + 36, totalRowY, panelW - 40, lh, 0, 3);

            int amountRowY = py + 10 + (lh + 3) * 2;
            ArrayUtil.drawText(gfx, "\u6d88\u8017\u6218\u9b42\uff1a", 0, 0, px + 10, amountRowY, panelW - 20, lh, 0, 6);
            ArrayUtil.drawText(gfx, "100", 0, 0, px + 72, amountRowY, panelW - 46 - 10, lh, 0, 3);
        } else if (kind == 35) {
            // The gold check uses 1000, the same amount handleCharMenu() checks before
            // spendGold(1000) on a revive.
            ArrayUtil.drawText(gfx, "\u603b\u91d1\u5e01\uff1a", this.player.goldAmount >= 1000 ? 0 : 16711680, 0, px + 10, totalRowY, panelW - 40, lh, 0, 6);
            ArrayUtil.drawText(gfx, new StringBuffer().append("").append(this.player.goldAmount).toString(), this.player.goldAmount >= 1000 ? 0 : 16711680, 0, px + 36, totalRowY, panelW - 40, lh, 0, 3);

            int amountRowY = py + 10 + (lh + 3) * 2;
            ArrayUtil.drawText(gfx, "\u6d88\u8017\u91d1\u5e01\uff1a", 0, 0, px + 10, amountRowY, panelW - 20, lh, 0, 6);
            ArrayUtil.drawText(gfx, "1000", 0, 0, px + 60, amountRowY, panelW - 46 - 10, lh, 0, 3);
        } else {
            // Same total row as drawQuantityDialog(): unitPrice times qty, in colour 16711680 when
            // gold is short.
            ArrayUtil.drawText(gfx, new StringBuffer().append("\u603b\u4ef7\uff1a").append(total).toString(), GameCanvas.gameState.goldAmount >= total ? 0 : 16711680, 0, px + 10, totalRowY, panelW - 40, lh, 0, 6);

            int amountRowY = py + 10 + (lh + 3) * 2;
            ArrayUtil.drawText(gfx, "\u6570\u91cf\uff1a", 0, 0, px + 10, amountRowY, panelW - 20, lh, 0, 6);
            ArrayUtil.drawText(gfx, new StringBuffer().append("").append(qty).toString(), 0, 0, px + 46, amountRowY, panelW - 46 - 10, lh, 0, 3);
        }

        // 选项按钮
        Assets.clipScreen(gfx);

        for (int i = 0; i < opts.length; i++) {
            // Buttons start on the fourth row, (i + 3) line steps under the title, after the three
            // information rows.
            int btnY = py + 10 + (lh + 3) * (i + 3);

            if (choice == i) {
                gfx.setColor(16777215);
                gfx.fillRect(px + 10, btnY - 2, panelW - 20, lh + 4);
                gfx.setColor(0);
                gfx.drawRect(px + 10, btnY - 2, panelW - 21, lh + 3);
                gfx.setColor(16777215);
                gfx.drawRect(px + 11, btnY - 1, panelW - 23, lh + 1);
            }

            ArrayUtil.drawText(gfx, GameCanvas.helpLabels[opts[i]], 0, 0, px + 5, btnY, panelW - 10, lh, 0, 3);
        }
    }

    /**
     * Shows a collection entry's kind 5 name and description in a text panel inset 5 px inside the
     * given box. drawCollectionGrid() passes the index of a cell or a row item.
     */
    private static void showSlotDetail(int index, int x, int y, int width, int height) {
        String title = new StringBuffer().append("`sH").append(BattleData.itemName(5, index)).append(":`d").toString();
        DialogPanel.openTextPanel(null, new StringBuffer().append(title).append("\n").append(BattleData.describe(5, index)).append("`d").toString(), x + 5, y + 5, width - 10, height - 10, 0, false);
    }

    /**
     * Fills the static shopItems and shopCount from the city's shop table. Ids past the end of the
     * table fall back to the last table, so a list is always loaded.
     */
    public static void loadShopItems(int id) {
        if (id >= BattleData.shopTables.length) {
            id = BattleData.shopTables.length - 1;
        }

        shopItems = null;

        // When savedFlagB is 0, a new array one entry longer gets BattleData.discountItem at index
        // 0 and the table after it, which shifts every stock index by one. handleBuyMenu() then
        // opens a separate dialog for that first entry.
        if (GameCanvas.savedFlagB == 0) {
            shopItems = new short[BattleData.shopTables[id].length + 1];
            ArrayUtil.fillShorts(shopItems, 0, 1);
            shopItems[0] = BattleData.discountItem;
            System.arraycopy(BattleData.shopTables[id], 0, shopItems, 1, BattleData.shopTables[id].length);
        } else {
            // Here the shared table array itself is used rather than a copy, so any write through
            // shopItems would also change BattleData.shopTables.
            shopItems = BattleData.shopTables[id];
        }

        // shopCount is the bound that handleBuyMenu(), drawItemList() and drawCollectionGrid()
        // check the cursor against.
        shopCount = (short)shopItems.length;
    }

    /**
     * Maps a stat id to its display name. Several ids share a name: 1 and 18, 2 and 19, and 6, 14
     * and 17. Ids with no case return null.
     */
    public static String getAttrName(int statId) {
        switch (statId) {
        case 1:
        case 18:
            return "\u653b\u51fb";

        case 2:
        case 19:
            return "\u9632\u5fa1";

        case 3:
            return "\u4f53\u529b";

        case 4:
            return "\u529b\u91cf";

        case 5:
            return "\u654f\u6377";

        case 6:
        case 14:
        case 17:
            return "\u751f\u547d";

        case 8:
            return "\u66b4\u51fb\u7387";

        case 9:
            return "\u66b4\u51fb\u529b";

        case 10:
            return "\u5438\u8840";

        case 11:
            return "\u95ea\u907f";

        case 12:
            return "\u547d\u4e2d";

        case 13:
            return "\u94f6\u4e24";

        case 15:
            return "\u7cbe\u529b\u56de\u590d";

        case 16:
            return "\u7ecf\u9a8c";

        case 20:
            return "\u4e2d\u6bd2";

        case 21:
            return "\u51fb\u6655";

        case 22:
            return "\u4f24\u5bb3\u51cf\u514d";

        case 23:
            return "\u6301\u7eed\u4f24\u5bb3";

        case 24:
        case 26:
        case 28:
            return "\u6062\u590d\u751f\u547d";

        case 25:
        case 27:
        case 29:
            return "\u6062\u590d\u6597\u6c14";

        case 30:
            return "\u5e78\u8fd0";

        case 41:
            return "\u8bf1\u6355";
        }

        return null;
    }

    // 填充弹出菜单：每行为 {文字id, 目标状态}
    private static void setPopupOptions(int kind) {
        switch (kind) {
        // Bag popup for a usable type 0 item. Its rows lead to states 11 (use), 3 (discard
        // confirm), 7 (shortcut slot picker), 1 (swap) and 0 (close), all handled in
        // handleBagMenu().
        case 1:
            optionTable[0][0] = 12;
            optionTable[0][1] = 11;
            optionTable[1][0] = 13;
            optionTable[1][1] = 3;
            optionTable[2][0] = 11;
            optionTable[2][1] = 7;
            optionTable[3][0] = 21;
            optionTable[3][1] = 1;
            optionTable[4][0] = 16;
            optionTable[4][1] = 0;
            optionCount = 5;

            break;

        // Weapon popup used when PlayerState.soundOn is false: 5 equips, 26 opens the enhancement
        // stone list, 29 opens the inlay gem list, 3 discards and 0 closes.
        case 2:
            optionTable[0][0] = 8;
            optionTable[0][1] = 5;
            optionTable[1][0] = 19;
            optionTable[1][1] = 26;
            optionTable[2][0] = 20;
            optionTable[2][1] = 29;
            optionTable[3][0] = 13;
            optionTable[3][1] = 3;
            optionTable[4][0] = 16;
            optionTable[4][1] = 0;
            optionCount = 5;

            break;

        // Cases 3 and 4 fill the same two rows: a label leading to state 16, then close. No state
        // 16 branch appears in handleBagMenu().
        case 3:
            optionTable[0][0] = 14;
            optionTable[0][1] = 16;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;

            break;

        case 4:
            optionTable[0][0] = 14;
            optionTable[0][1] = 16;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;

            break;

        // Shortcut-only popup: state 7 opens the slot picker, then close.
        case 5:
            optionTable[0][0] = 11;
            optionTable[0][1] = 7;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;

            break;

        case 6:
            optionTable[0][0] = 16;
            optionTable[0][1] = 0;
            optionCount = 1;

            break;

        // Shop sell popup chosen when inShop. State 9 opens the sell quantity dialog that
        // drawItemList() draws.
        case 7:
            optionTable[0][0] = 18;
            optionTable[0][1] = 9;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;

            break;

        case 8:
            optionTable[0][0] = 17;
            optionTable[0][1] = 10;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;

            break;

        case 9:
            optionCount = 3;

            break;

        case 10:
            optionCount = 2;

            break;

        // Used for type 0 items that BattleData.isBagUseBlocked() rejects. Only discard and close
        // are offered, because the use row of case 1 is left out.
        case 11:
            optionTable[0][0] = 13;
            optionTable[0][1] = 3;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionCount = 2;

            break;

        // Type 4 items from id 6 up: state 27 opens the equipment choice for enhancing with the
        // stone, followed by discard and close.
        case 12:
            optionTable[0][0] = 19;
            optionTable[0][1] = 27;
            optionTable[1][0] = 13;
            optionTable[1][1] = 3;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionCount = 3;

            break;

        // Case 13 repeats the use, discard and close rows of case 1, without the shortcut and swap
        // rows.
        case 13:
            optionTable[0][0] = 12;
            optionTable[0][1] = 11;
            optionTable[1][0] = 13;
            optionTable[1][1] = 3;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionCount = 3;

            break;

        // Type 4 items below id 6: state 28 opens the equipment choice for inlaying that gem.
        case 14:
            optionTable[0][0] = 20;
            optionTable[0][1] = 28;
            optionTable[1][0] = 13;
            optionTable[1][1] = 3;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionCount = 3;

            break;

        // Weapon popup used when PlayerState.soundOn is true. It matches case 2 except that the
        // fourth row leads to state 19, the decompose confirm, instead of discard.
        case 15:
            optionTable[0][0] = 8;
            optionTable[0][1] = 5;
            optionTable[1][0] = 19;
            optionTable[1][1] = 26;
            optionTable[2][0] = 20;
            optionTable[2][1] = 29;
            optionTable[3][0] = 10;
            optionTable[3][1] = 19;
            optionTable[4][0] = 16;
            optionTable[4][1] = 0;
            optionCount = 5;

            break;

        // Popup for an equipped item chosen from the three buttons above the grid: enhance (26),
        // inlay (29), unequip (21) or close.
        case 16:
            optionTable[0][0] = 19;
            optionTable[0][1] = 26;
            optionTable[1][0] = 20;
            optionTable[1][1] = 29;
            optionTable[2][0] = 14;
            optionTable[2][1] = 21;
            optionTable[3][0] = 16;
            optionTable[3][1] = 0;
            optionCount = 4;

            break;

        // 副将菜单
        case 17:
            optionTable[0][0] = 96;
            optionTable[0][1] = 32;
            optionTable[0][2] = 1;
            optionTable[1][0] = 16;
            optionTable[1][1] = 0;
            optionTable[1][2] = 1;
            optionCount = 2;

            break;

        // Row 1 of cases 18, 50, 51 and 52 is always state 36, the upgrade. The general panel in
        // updateFrame() relies on that by treating row 1 separately.
        case 18:
            optionTable[0][0] = 52;
            optionTable[0][1] = 33;
            optionTable[1][0] = 55;
            optionTable[1][1] = 36;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionTable[5][2] = 1;
            optionCount = 3;

            break;

        // General panel options that drawGeneralMenu() sets each frame. State 38 leaves the panel
        // for the grid, which is why it appears only here.
        case 50:
            optionTable[0][0] = 53;
            optionTable[0][1] = 34;
            optionTable[1][0] = 55;
            optionTable[1][1] = 36;
            optionTable[2][0] = 92;
            optionTable[2][1] = 38;
            optionTable[3][0] = 16;
            optionTable[3][1] = 0;
            optionCount = 4;

            break;

        case 51:
            optionTable[0][0] = 54;
            optionTable[0][1] = 35;
            optionTable[1][0] = 55;
            optionTable[1][1] = 36;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionTable[5][2] = 1;
            optionCount = 3;

            break;

        case 52:
            optionTable[0][0] = 53;
            optionTable[0][1] = 34;
            optionTable[1][0] = 55;
            optionTable[1][1] = 36;
            optionTable[2][0] = 16;
            optionTable[2][1] = 0;
            optionTable[5][2] = 1;
            optionCount = 3;

            break;

        default:
            break;
        }
    }

    /**
     * Crafts the recipe in column col of row 0 of BattleData.forgeRecipes. Every ingredient must
     * be held in the needed amount and the bag must have a free slot. On success it removes the
     * materials, refreshes forgeChance, adds one crafted item and opens the equip offer (dialog
     * 17). Otherwise it shows a message and changes nothing.
     */
    private void tryForge(int col) {
        short recipe = BattleData.forgeRecipes[0][col];
        // Recipes pack kind * 1000 + type, so recipe 1012 splits into kind 1 and type 12.
        int itemKind = recipe / 1000;
        int itemType = recipe % 1000;
        short matCount = BattleData.ingredientCount(itemKind, itemType);
        boolean enough = true;

        // The loop checks every ingredient without stopping early. Any single shortfall clears
        // enough.
        for (int i = 0; i < matCount; i++) {
            int mat = BattleData.ingredientItem(itemKind, itemType, i);
            short need = BattleData.ingredientNeed(itemKind, itemType, i);

            if (this.player.countItems(mat / 1000, mat % 1000) < need) {
                enough = false;
            }
        }

        if (enough) {
            // The free-slot check comes before any removeItems() call, so a full bag never loses
            // materials.
            if (this.player.countFreeSlots() > 0) {
                short count = BattleData.ingredientCount(itemKind, itemType);

                for (int i = 0; i < count; i++) {
                    int mat = BattleData.ingredientItem(itemKind, itemType, i);
                    short amount = BattleData.ingredientNeed(itemKind, itemType, i);
                    this.player.removeItems(mat / 1000, mat % 1000, amount);
                }

                refreshCraftChances();
                // targetItemId keeps the crafted id in packed form. onMenuSelect() case 17 later
                // equips from the item's slot.
                this.targetItemId = recipe;
                this.targetCount = 1;
                // Crafted types 9 through 16 enter the bag at enhancement 5, and all others at 0.
                // Recipe 1012 has type 12, so its item starts at +5.
                int enhance = this.targetItemId % 1000 >= 9 && this.targetItemId % 1000 <= 16 ? 5 : 0;
                this.player.addItemCount(this.targetItemId / 1000, this.targetItemId % 1000, 1, enhance, -1);
                DialogPanel.openListDialog("`sH\u6b66\u5668\u6253\u9020\u6210\u529f\n`sH\u73b0\u5728\u88c5\u5907?", yesNoOptions, 156, 17, false);
            } else {
                GameCanvas.showMessage(GameCanvas.helpLabels[11], 1, 0);
            }
        } else {
            GameCanvas.showMessage("\u6750\u6599\u4e0d\u8db3", 1, 0);
        }
    }

    /**
     * Scrolls down only as far as needed to keep the cursor on the last visible row. With 7
     * visible rows and offset 0, cursor 8 gives offset 8 - 6 = 2, showing rows 2 to 8. Nothing
     * changes while the cursor is still on screen.
     */
    private void scrollDownTo(int cursor) {
        if ((cursor - this.scrollOffset) > (this.visibleRows() - 1)) {
            this.scrollOffset = cursor - (this.visibleRows() - 1);
        }
    }

    /**
     * Scrolls up so the cursor becomes the first visible row. A cursor of -1 means leaving the
     * list, so the offset is left alone then.
     */
    private void scrollUpTo(int cursor) {
        if ((cursor >= 0) && (cursor < this.scrollOffset)) {
            this.scrollOffset = cursor;

            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
    }

    /**
     * Recomputes forgeChance for every recipe whose itemSlots entry is not -1. The result is how many
     * times it can be crafted, capped at 99, or -1 when any material is short.
     */
    private static void refreshCraftChances() {
        // Walks every recipe row and column. Entries whose PlayerState.itemSlots value is -1 are
        // skipped and keep their old forgeChance.
        for (int i = 0; i < BattleData.forgeRecipes.length; i++) {
            for (int j = 0; j < BattleData.forgeRecipes[i].length; j++) {
                if (PlayerState.itemSlots[i][j] != -1) {
                    int itemKind = BattleData.forgeRecipes[i][j] / 1000;
                    int itemType = BattleData.forgeRecipes[i][j] % 1000;
                    short matCount = BattleData.ingredientCount(itemKind, itemType);
                    // Starts at 99 and takes the minimum over all materials, so the result is the
                    // number of full crafts possible, capped at 99.
                    byte craftCount = (byte)99;
                    boolean enough = true;

                    for (int k = 0; k < matCount; k++) {
                        int mat = BattleData.ingredientItem(itemKind, itemType, k);
                        short need = BattleData.ingredientNeed(itemKind, itemType, k);
                        // Integer division gives the crafts this one material supports: 7 held
                        // with 3 needed gives 2. Holding 2 of 3 gives 0, which marks the recipe as
                        // short.
                        int can = GameCanvas.gameState.countItems(mat / 1000, mat % 1000) / need;

                        if (can <= 0) {
                            enough = false;
                        } else if (can < craftCount) {
                            craftCount = (byte)can;
                        }
                    }

                    if (enough) {
                        BattleData.forgeChance[i][j] = craftCount;
                    } else {
                        BattleData.forgeChance[i][j] = -1;
                    }
                }
            }
        }
    }

    /**
     * Lists the names of the non-empty equipment slots 0 to 2 and opens a list for picking the one
     * to enhance or inlay with the stone chosen in the bag. equipSlots records which slot each row
     * stands for, so onMenuSelect() cases 13 and 14 can map the chosen row back. With slot 0
     * empty, the rows are slots 1 and 2 and equipSlots is {1, 2, 0}.
     */
    private void openEquipChoice() {
        // inputLocked makes handleBagMenu() and handleCharMenu() ignore keys until
        // closeDialogFlags() clears it after the dialog ends.
        this.inputLocked = true;

        Vector names = new Vector();
        this.equipSlots = new byte[3];
        int index;

        BattleData firstItem = this.player.getItemAt2(0);

        if (firstItem != null) {
            names.addElement(firstItem.name);
            this.equipSlots[0] = 0;
            index = 1;
        } else {
            index = 0;
        }

        BattleData secondItem = this.player.getItemAt2(1);

        if (secondItem != null) {
            names.addElement(secondItem.name);
            this.equipSlots[index] = 1;
            index++;
        }

        BattleData thirdItem = this.player.getItemAt2(2);

        if (thirdItem != null) {
            names.addElement(thirdItem.name);
            this.equipSlots[index] = 2;
        }

        String[] itemNames = new String[names.size()];

        for (int i = 0; i < names.size(); i++) {
            itemNames[i] = (String)names.elementAt(i);
        }

        names.removeAllElements();
        // The stone being applied is the bag item at selectedItem. Its packed id goes into
        // targetItemId, which the confirm texts and the consume step both read.
        this.targetItemId = GameCanvas.gameState.getItemSlot(this.selectedItem).type * 1000 + GameCanvas.gameState.getItemSlot(this.selectedItem).itemId;

        if (menuState == 28) {
            // The inlay path needs GameCanvas.pauseTicks above 0. Otherwise it offers to enable
            // inlaying (dialog 11) instead of the list.
            if (GameCanvas.pauseTicks > 0) {
                DialogPanel.openListDialog("`sH\u8bf7\u9009\u62e9\u8981\u9576\u5d4c\u7684\u88c5\u5907`d", itemNames, 156, 13, false);
            } else {
                DialogPanel.openListDialog("`sH\u672a\u5f00\u542f\u9576\u5d4c\u529f\u80fd\n`sH\u662f\u5426\u73b0\u5728\u5f00\u542f?", yesNoOptions, 156, 11, false);
            }
        } else if (menuState == 27) {
            DialogPanel.openListDialog("`sH\u8bf7\u9009\u62e9\u8981\u5f3a\u5316\u7684\u88c5\u5907`d", itemNames, 156, 14, false);
        }

        GameCanvas.resetInputFlags();
    }

    /**
     * Continues the action a purchase interrupted. onMenuSelect() case 4 calls it after an
     * auto-buy succeeds, and paint() calls it while showResultText is set. pendingAction 1 reopens
     * the enhance confirm, 2 the inlay confirm, 8 retries the forge and 17 offers to equip the
     * bought drop.
     */
    private void showResultPanel() {
        this.showResultText = false;

        if (this.pendingAction == 1) {
            openEnhanceConfirm();
        } else if (this.pendingAction == 2) {
            openInlayConfirm();
        } else if (this.pendingAction == 8) {
            tryForge(this.recipeIndex);
        } else if (this.pendingAction == 17) {
            DialogPanel.openListDialog("`sH\u8d2d\u4e70\u6210\u529f\n`sH\u73b0\u5728\u88c5\u5907?", yesNoOptions, 156, 17, false);
        }
    }

    /**
     * Builds the inlay preview for the item at equipIndex and opens the yes/no confirm as dialog
     * 3. Stats show the current total of value plus enhancement bonus. Extra lines appear only
     * when showEffectPreview is set.
     */
    private void openInlayConfirm() {
        BattleData itemSlot = GameCanvas.gameState.getItemAt(this.equipIndex);
        String text = new String();

        if (itemSlot.enhance > 0) {
            text = new StringBuffer().append(text).append("`sH").append(BattleData.enhancePrefix(itemSlot.enhance)).append(itemSlot.name).append(" (+").append(itemSlot.enhance).append(")").append("`d").toString();
        } else {
            text = new StringBuffer().append(text).append("`sH").append(itemSlot.name).append("`d").toString();
        }

        if (this.showEffectPreview) {
            text = new StringBuffer().append(text).append("\n`sH<\u9576\u5d4c\u540e\u7684\u6548\u679c>`d").toString();
        }

        int statCount = itemSlot.statCount();

        for (int i = 0; i < statCount; i++) {
            int value = itemSlot.statValue(i);
            // Inlaying does not change the enhancement level, so each stat shows one value, base
            // plus the current bonus, with no before and after arrow.
            int bonus = BattleData.bonusValue(itemSlot.statId(i), itemSlot.type, itemSlot.tier, itemSlot.enhance);
            text = new StringBuffer().append(text).append("\n").append("`c000000").append(getAttrName(itemSlot.statId(i))).append(":").toString();
            text = new StringBuffer().append(text).append(formatAttrValue(itemSlot.statId(i), value + bonus)).toString();
            text = new StringBuffer().append(text).append("`d").append("`c000000").toString();
        }

        text = new StringBuffer().append(text).append("\n\u51f9\u69fd:").toString();
        // The socket line shows targetItemId, the gem about to go in, rather than the item's
        // current socketGem.
        int stoneItem = this.targetItemId;

        if (stoneItem == -1) {
            text = new StringBuffer().append(text).append("\u7a7a").toString();
        } else {
            text = new StringBuffer().append(text).append("`cff0000(").append(BattleData.gemName(stoneItem)).append(")").toString();

            int cat = stoneItem / 1000;
            int id = stoneItem % 1000;

            if (this.showEffectPreview) {
                text = new StringBuffer().append(text).append(BattleData.describe(cat, id)).append("`d").toString();
            }
        }

        if (this.showEffectPreview) {
            text = new StringBuffer().append(text).append("\n\u6d88\u8017:`c9400f2").append(BattleData.gemName(this.targetItemId)).append("x 1`d").toString();
        }

        DialogPanel.openListDialog(new StringBuffer().append(text).append("\n`sH\u662f\u5426\u9576\u5d4c?").toString(), yesNoOptions, 176, 3, false);
    }

    /**
     * Builds the enhancement preview for the item at equipIndex and opens it as dialog 3. It shows
     * each stat before and after one more level, the socket, the stone consumed and successRate.
     */
    private void openEnhanceConfirm() {
        BattleData selEquip = GameCanvas.gameState.getItemAt(this.equipIndex);
        String text = new String();

        if (selEquip.enhance > 0) {
            text = new StringBuffer().append(text).append("`sH").append(BattleData.enhancePrefix(selEquip.enhance)).append(selEquip.name).append(" (+").append(selEquip.enhance).append(")").append("`d").toString();
        } else {
            text = new StringBuffer().append(text).append("`sH").append(selEquip.name).append("`d").toString();
        }

        if (this.showEffectPreview) {
            text = new StringBuffer().append(text).append("\n`sH<\u5f3a\u5316\u540e\u7684\u6548\u679c>`d").toString();
        }

        int statCount = selEquip.statCount();

        for (int i = 0; i < statCount; i++) {
            int value = selEquip.statValue(i);
            // Both bonuses come from BattleData.bonusValue() at the current level and the next
            // one. With base 20 and bonuses 4 then 6, the line reads 24 -> 26.
            int bonusCurrent = BattleData.bonusValue(selEquip.statId(i), selEquip.type, selEquip.tier, selEquip.enhance);
            int bonus = BattleData.bonusValue(selEquip.statId(i), selEquip.type, selEquip.tier, selEquip.enhance + 1);
            // Stats whose bonus does not change between levels keep the plain colour code. Only
            // the stats that improve get the other one.
            String color = bonusCurrent == bonus ? "`c000000" : "`cff0000";
            text = new StringBuffer().append(text).append("\n").append("`c000000").append(getAttrName(selEquip.statId(i))).append(":").toString();
            text = new StringBuffer().append(text).append(formatAttrValue(selEquip.statId(i), bonusCurrent + value)).toString();
            text = new StringBuffer().append(text).append(" -> ").toString();
            text = new StringBuffer().append(text).append(color).append("`sR").append(formatAttrValue(selEquip.statId(i), value + bonus)).toString();
            text = new StringBuffer().append(text).append("`d").append("`c000000").toString();
        }

        text = new StringBuffer().append(text).append("\n\u51f9\u69fd:").toString();
        short stoneItem = selEquip.socketGem;

        if (stoneItem == -1) {
            text = new StringBuffer().append(text).append("\u7a7a").toString();
        } else {
            text = new StringBuffer().append(text).append("`cff0000(").append(BattleData.gemName(stoneItem)).append(")").toString();

            int cat = stoneItem / 1000;
            int id = stoneItem % 1000;

            if (this.showEffectPreview) {
                text = new StringBuffer().append(text).append(BattleData.describe(cat, id)).append("`d").toString();
            }
        }

        if (this.showEffectPreview) {
            text = new StringBuffer().append(text).append("\n\u6d88\u8017:`c9400f2").append(BattleData.gemName(this.targetItemId)).append("x1`d").toString();
        }

        // successRate must already be set by the caller: onMenuSelect() cases 1 and 14, or
        // onLoot().
        text = new StringBuffer().append(text).append("\n\u6210\u529f\u7387:`cff0000").append(this.successRate).append("%`d").toString();

        DialogPanel.openListDialog(new StringBuffer().append(text).append("\n`sH\u662f\u5426\u7ee7\u7eed\u5f3a\u5316?").toString(), yesNoOptions, 176, 3, false);
    }

    /**
     * Ends a bag dialog. It clears the message, popup and lock flags and puts the grid cursor back
     * on selectedItem. In the stone flows (menuState 27 or 28) it also drops the selection and
     * returns to state 0. The cursor is copied before selectedItem is cleared, so it lands on the
     * stone's cell.
     */
    private void closeDialogFlags() {
        this.showingMessage = false;
        this.subMenuActive = false;
        this.restoreCursor = false;
        this.inputLocked = false;
        this.cursor = this.selectedItem;
        DialogPanel.reset();
        this.needsRedraw = true;
        this.player.resetInputs();

        if ((menuState == 27) || (menuState == 28)) {
            this.restoreCursor = false;
            this.selectedItem = -1;
            menuState = 0;
        }
    }

    /**
     * Ends a dialog opened from a loot drop. It clears lootMode along with GameCanvas.inBattle and
     * lootOpen, so cancel() afterwards takes the closeDialogFlags() path again.
     */
    private void closeDialog() {
        this.lootMode = false;
        GameCanvas.inBattle = false;
        GameCanvas.lootOpen = false;
        DialogPanel.reset();
        this.needsRedraw = true;
        this.player.resetInputs();
    }

    private void showNotEnoughSilver() {
        // showingMessage makes handleBuyMenu() return at once until closeSubMenu() clears it, so
        // keys cannot change the purchase underneath the dialog.
        this.showingMessage = true;
        GameCanvas.resetInputFlags();
        DialogPanel.openListDialog("`sH\u60a8\u7684\u94f6\u4e24\u4e0d\u8db3!\n`sH\u5c31\u5dee\u4e00\u70b9\u4e86", null, 156, 10, false);
    }

    /**
     * Visible list rows per tab: tab 7 shows 4, tab 1 shows 3, tab 2 shows 5 and any other tab
     * shows 7. scrollDownTo() and drawSkillList() both depend on this.
     */
    private int visibleRows() {
        return this.topTab == 7 ? 4 : (this.topTab == 1 ? 3 : (this.topTab == 2 ? 5 : 7));
    }

    /**
     * Handles shop keys. In menuState 10 it edits buyCount and settles the purchase. Otherwise it
     * moves the cursor over a grid 6 columns wide and, on confirm, opens either the quantity
     * dialog or the discount dialog.
     */
    private void handleBuyMenu() {
        if (this.showingMessage) {
            return;
        }

        if (menuState == 10) {
            if (GameCanvas.consumeKey(4112)) {
                // Key mask 4112 lowers buyCount but never below 1.
                if (--buyCount <= 0) {
                    buyCount = 1;
                }
            } else if (GameCanvas.consumeKey(8256)) {
                // For items that can stack and sell, key mask 8256 raises the count up to 99.
                // Blocked items are held at 1, matching the hidden arrows in drawQuantityDialog().
                if (!BattleData.isStackBlocked(shopItems[this.selectedItem] / 1000) && !BattleData.isSellBlocked(shopItems[this.selectedItem] / 1000)) {
                    if (++buyCount > 99) {
                        buyCount = 99;
                    }
                } else {
                    buyCount = 1;
                }
            } else if (!GameCanvas.consumeKey(131072) && !GameCanvas.consumeKey(65568)) {
                if (GameCanvas.consumeKey(262144)) {
                    menuState = 0;
                    this.selectedItem = -1;
                    buyCount = 1;
                } else if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(33024)) {
                    this.confirmYes = !this.confirmYes;
                }
            } else if (this.confirmYes) {
                // The total is PlayerState.itemCost() of the packed item times buyCount, so a
                // price of 30 with 4 bought costs 120.
                int total = PlayerState.itemCost(shopItems[this.selectedItem]) * buyCount;

                if (total > GameCanvas.gameState.goldAmount) {
                    showNotEnoughSilver();
                } else {
                    // tryAddItem() adds the items and reports whether they fitted. Gold is taken
                    // only after that succeeds, so a full bag costs nothing.
                    if (GameCanvas.gameState.tryAddItem(shopItems[this.selectedItem] / 1000, shopItems[this.selectedItem] % 1000, buyCount)) {
                        if (total > 0) {
                            GameCanvas.gameState.spendGold(total);
                        }

                        GameCanvas.showMessage("\u4ea4\u6613\u6210\u529f", 1, 0);
                    } else {
                        GameCanvas.showMessage(GameCanvas.helpLabels[11], 1, 0);
                    }

                    // After any attempt, whether it fitted or not, the count and selection reset
                    // and the grid returns to state 0.
                    buyCount = 1;
                    this.selectedItem = -1;
                    menuState = 0;
                    DialogPanel.reset();
                    this.needsRedraw = true;
                }
            } else {
                menuState = 0;
                this.selectedItem = -1;
                buyCount = 1;
            }
        } else if (GameCanvas.consumeKey(4112)) {
            // The cursor moves in rows of 6. From column 0, key mask 4112 wraps to column 5 of the
            // same row, so 12 becomes 17. snapCursor makes the cursor jump on wraps instead of
            // sliding across the row.
            if ((this.cursor % 6) == 0) {
                this.cursor = this.cursor + 5;
                this.snapCursor = true;
            } else {
                this.cursor = this.cursor - 1;
                this.snapCursor = false;
            }

            DialogPanel.reset();
            this.needsRedraw = true;
        } else if (GameCanvas.consumeKey(8256)) {
            if ((this.cursor % 6) == 5) {
                this.cursor = this.cursor - 5;
                this.snapCursor = true;
            } else {
                this.cursor = this.cursor + 1;
                this.snapCursor = false;
            }

            DialogPanel.reset();
            this.needsRedraw = true;
        } else if (GameCanvas.consumeKey(33024)) {
            // The last row is maxItemSlots / 6 - 1, and moving down from it wraps to the same
            // column of the first row. With 36 slots, cursor 32 becomes 32 - 30 = 2.
            if ((this.cursor / 6) == ((PlayerState.maxItemSlots / 6) - 1)) {
                this.cursor = this.cursor - (PlayerState.maxItemSlots - 6);
                this.snapCursor = true;
            } else {
                this.cursor = this.cursor + 6;
                this.snapCursor = false;
            }

            DialogPanel.reset();
            this.needsRedraw = true;
        } else if (GameCanvas.consumeKey(16388)) {
            // From the first row, key mask 16388 wraps to the last row only when restoreCursor is
            // set. Otherwise it leaves the grid, setting cursor to -1 and inMenu to false.
            if ((this.cursor / 6) == 0) {
                if (this.restoreCursor) {
                    this.cursor = this.cursor + (PlayerState.maxItemSlots - 6);
                } else {
                    this.cursor = -1;
                    inMenu = false;
                }

                this.snapCursor = true;
            } else {
                this.cursor = this.cursor - 6;
                this.snapCursor = false;
            }

            DialogPanel.reset();
            this.needsRedraw = true;
        } else if (!GameCanvas.consumeKey(131072) && !GameCanvas.consumeKey(65568)) {
            if (GameCanvas.consumeKey(262144)) {
                inMenu = false;
                this.cursor = -1;
                DialogPanel.reset();
                this.needsRedraw = true;
            }
        } else if ((this.cursor < shopCount) && (this.cursor >= 0)) {
            // The discount card is not bought with a quantity. It opens dialog 12, which
            // onMenuSelect() routes to PromoDialog.showDiscountPrompt().
            if (shopItems[this.cursor] == BattleData.discountItem) {
                this.selectedItem = this.cursor;
                this.showingMessage = true;
                GameCanvas.resetInputFlags();
                DialogPanel.openListDialog("`sH3\u6298\u5361\n`sH\u5b9e\u60e0\u591a\u591a!", null, 156, 12, false);
            } else {
                menuState = 10;
                this.selectedItem = this.cursor;
                buyCount = 1;
                // unitPrice is captured once here. drawQuantityDialog() multiplies it by buyCount
                // on each frame.
                unitPrice = PlayerState.itemCost(shopItems[this.selectedItem]);
                this.confirmYes = true;
            }
        }
    }

    /**
     * 背包界面按键处理
     */
    private void handleBagMenu() {
        // Handles bag keys by menuState. State 0 covers grid navigation and picking an item, 1 is
        // a pending swap, 15 is choosing a popup row, 7 the shortcut slot picker, 9 the sell
        // quantity, 2 waits for a key, 19 confirms decompose and 3 confirms discard.
        if (this.inputLocked) {
            return;
        }

        // States 0 and 1 share the plain grid navigation below. Every other state has its own
        // branch.
        if ((menuState != 0) && (menuState != 1)) {
            if (menuState == 7) {
                // 选择快捷栏位置
                if (GameCanvas.consumeKey(4112)) {
                    // subCursor covers 4 shortcut slots and wraps at both ends: slot 0 goes to 3
                    // and slot 3 goes to 0.
                    if ((this.subCursor % 4) == 0) {
                        this.subCursor = this.subCursor + 3;
                    } else {
                        this.subCursor = this.subCursor - 1;
                    }
                } else if (GameCanvas.consumeKey(8256)) {
                    if ((this.subCursor % 4) == 3) {
                        this.subCursor = this.subCursor - 3;
                    } else {
                        this.subCursor = this.subCursor + 1;
                    }
                }

                if (!GameCanvas.consumeKey(131072) && !GameCanvas.consumeKey(65568)) {
                    if (GameCanvas.consumeKey(262144)) {
                        menuState = 0;
                        this.slotPickerOpen = false;
                        this.restoreCursor = false;
                        this.selectedItem = -1;
                    }
                } else {
                    int slot = this.subCursor;
                    int item = this.cursor;
                    // The shortcut slot is emptied first, then marked as kind 2 holding the bag
                    // index. The item is unlinked from any slot it already had before being linked
                    // to the new one, so one item never keeps two links.
                    GameCanvas.gameState.releaseSlot(slot);
                    PlayerState.slotState[slot][0] = 2;
                    PlayerState.slotState[slot][1] = item;

                    if (GameCanvas.gameState.getItemSlot(item) != null) {
                        PlayerState.unlinkItem(GameCanvas.gameState.getItemSlot(item));
                        GameCanvas.gameState.getItemSlot(item).slotLink = slot;
                    }

                    GameCanvas.showMessage("\u8bbe\u7f6e\u6210\u529f", 1, 0);
                    menuState = 0;
                    this.slotPickerOpen = false;
                    this.restoreCursor = false;
                    this.selectedItem = -1;
                }
            } else if (menuState == 15) {
                this.snapCursor = false;

                // 选择弹出菜单命令
                if (GameCanvas.consumeKey(33024)) {
                    this.subCursor++;

                    // subCursor wraps over the optionCount popup rows: moving down from the last
                    // row returns to 0.
                    if (this.subCursor > (optionCount - 1)) {
                        this.subCursor = 0;
                    }
                } else if (GameCanvas.consumeKey(16388)) {
                    this.subCursor--;

                    if (this.subCursor < 0) {
                        this.subCursor = optionCount - 1;
                    }
                }

                if (!GameCanvas.consumeKey(131072) && !GameCanvas.consumeKey(65568)) {
                    if (GameCanvas.consumeKey(262144)) {
                        menuState = 0;
                        optionCount = 0;
                        this.restoreCursor = false;
                        this.selectedItem = -1;
                    }
                } else {
                    // The chosen row's target state goes straight into menuState. The checks that
                    // follow in this same call act on it, so most choices take effect on the frame
                    // they are picked.
                    menuState = optionTable[this.subCursor][1];
                    optionCount = 0;
                }

                if (menuState == 5) {
                    // 装备
                    if (GameCanvas.gameState.luck >= GameCanvas.gameState.getItemSlot(this.selectedSlot).requiredLevel) {
                        // Each gear type has one equipment index: type 1 goes to 0, 2 to 1, 3 to
                        // 2, 6 to 3 and 5 to 4. The old item is read before setItemAt() and put
                        // back into the same bag cell, which makes this a swap.
                        if (GameCanvas.gameState.getItemSlot(this.selectedSlot).type == 1) {
                            BattleData previous = GameCanvas.gameState.getItemAt2(0);
                            GameCanvas.gameState.setItemAt(this.selectedSlot, 0);
                            GameCanvas.gameState.putItem(previous, this.selectedSlot);
                        } else if (GameCanvas.gameState.getItemSlot(this.selectedSlot).type == 6) {
                            BattleData previous = GameCanvas.gameState.getItemAt2(3);
                            GameCanvas.gameState.setItemAt(this.selectedSlot, 3);
                            GameCanvas.gameState.putItem(previous, this.selectedSlot);
                        } else if (GameCanvas.gameState.getItemSlot(this.selectedSlot).type == 3) {
                            BattleData previous = GameCanvas.gameState.getItemAt2(2);
                            GameCanvas.gameState.setItemAt(this.selectedSlot, 2);
                            GameCanvas.gameState.putItem(previous, this.selectedSlot);
                        } else if (GameCanvas.gameState.getItemSlot(this.selectedSlot).type == 2) {
                            BattleData previous = GameCanvas.gameState.getItemAt2(1);
                            GameCanvas.gameState.setItemAt(this.selectedSlot, 1);
                            GameCanvas.gameState.putItem(previous, this.selectedSlot);
                        } else if (GameCanvas.gameState.getItemSlot(this.selectedSlot).type == 5) {
                            BattleData previous = GameCanvas.gameState.getItemAt2(4);
                            GameCanvas.gameState.setItemAt(this.selectedSlot, 4);
                            GameCanvas.gameState.putItem(previous, this.selectedSlot);
                        }

                        GameCanvas.gridCount = 0;
                        GameCanvas.setScreen(24);
                        DialogPanel.reset();
                        this.needsRedraw = true;
                    } else {
                        GameCanvas.showMessage(GameCanvas.helpLabels[1], 1, 0);
                    }

                    this.restoreCursor = false;
                    this.selectedItem = -1;
                    menuState = 0;
                } else if (menuState == 21) {
                    // 卸下
                    if (GameCanvas.gameState.reserveItemSlot(this.buttonCursor)) {
                        GameCanvas.gridCount = 0;
                        GameCanvas.setScreen(24);
                    } else {
                        GameCanvas.showMessage(GameCanvas.helpLabels[11], 1, 0);
                    }

                    this.restoreCursor = false;
                    this.selectedItem = -1;
                    menuState = 0;
                } else if (menuState != 3) {
                    if (menuState == 11) {
                        // 使用
                        GameCanvas.gameState.useItemSlot(this.selectedSlot, this.player);
                        this.restoreCursor = false;
                        this.selectedItem = -1;
                        menuState = 0;
                    } else if (menuState == 7) {
                        this.slotPickerOpen = true;
                        this.subCursor = 0;
                    } else if (menuState != 2) {
                        if (menuState == 9) {
                            // Captures the sell price for drawQuantityDialog(). quantity was
                            // already reset to 1 when the shop popup opened.
                            unitPrice = PlayerState.sellPrice(GameCanvas.gameState.getItemSlot(this.selectedSlot));
                        } else if (menuState == 0) {
                            optionCount = 0;
                            this.restoreCursor = false;
                            this.selectedItem = -1;
                        } else if (menuState == 29) {
                            // detailIndex is the index the drawing code passes to getItemAt():
                            // buttonCursor for an equipped button, or cursor + 3 for a bag cell.
                            this.equipIndex = this.detailIndex;

                            if (GameCanvas.pauseTicks > 0) {
                                DialogPanel.openListDialog("`sH\u8bf7\u9009\u62e9\u9576\u5d4c\u77f3`d", gemEffects, 156, 2, false);
                            } else {
                                DialogPanel.openListDialog("`sH\u672a\u5f00\u542f\u9576\u5d4c\u529f\u80fd\n`sH\u662f\u5426\u73b0\u5728\u5f00\u542f?", yesNoOptions, 156, 11, false);
                            }

                            GameCanvas.resetInputFlags();
                        } else if (menuState == 26) {
                            this.equipIndex = this.detailIndex;
                            short curEnhance = GameCanvas.gameState.getItemAt(this.equipIndex).enhance;

                            // Enhancement above 9 counts as the top level, so the stone list is
                            // not offered and the dialog flags are cleared.
                            if (curEnhance > 9) {
                                GameCanvas.showMessage("\u88c5\u5907\u5df2\u8fbe\u5230\u9876\u7ea7", 1, 0);
                                closeDialogFlags();
                            } else {
                                String[] gemOptions = new String[gemNames.length];
                                // Copies gemNames so the rate text appended to each label does not
                                // change the shared static array.
                                System.arraycopy(gemNames, 0, gemOptions, 0, gemOptions.length);
                                this.successRates = new int[gemOptions.length];

                                for (int i = 0; i < gemOptions.length; i++) {
                                    // Each stone's rate is BattleData.baseRate() * 10 minus 10 per
                                    // current level. It becomes 100 when the base rate is 100 and
                                    // is never below 0. A base of 8 at +3 gives 80 - 30 = 50%.
                                    this.successRates[i] = (BattleData.baseRate(forgeTargets[i]) * 10) - (curEnhance * 10);

                                    if (BattleData.baseRate(forgeTargets[i]) == 100) {
                                        this.successRates[i] = 100;
                                    }

                                    if (this.successRates[i] < 0) {
                                        this.successRates[i] = 0;
                                    }

                                    gemOptions[i] = new StringBuffer().append(gemOptions[i]).append("(\u6210\u529f\u7387").append(this.successRates[i]).append("%)").toString();
                                }

                                DialogPanel.openListDialog("`sH\u8bf7\u9009\u62e9\u5f3a\u5316\u77f3`d", gemOptions, 156, 1, false);
                                GameCanvas.resetInputFlags();
                            }
                        } else if (menuState == 27) {
                            openEquipChoice();
                        } else if (menuState == 28) {
                            openEquipChoice();
                        }
                    }
                }
            } else if (menuState == 9) {
                // 出售数量
                if (GameCanvas.consumeKey(4112)) {
                    // Sell quantity ranges from 1 to the stack count. Both ends stop rather than
                    // wrap.
                    if (quantity > 1) {
                        quantity--;
                    }
                } else if (GameCanvas.consumeKey(8256)) {
                    if (quantity < GameCanvas.gameState.getItemSlot(this.selectedSlot).count) {
                        quantity++;
                    }
                } else if (!GameCanvas.consumeKey(131072) && !GameCanvas.consumeKey(65568)) {
                    if (GameCanvas.consumeKey(262144)) {
                        this.restoreCursor = false;
                        this.selectedItem = -1;
                        menuState = 0;
                    } else if (GameCanvas.consumeKey(33024) || GameCanvas.consumeKey(16388)) {
                        this.confirmYes = !this.confirmYes;
                    }
                } else {
                    if (this.confirmYes) {
                        int price = PlayerState.sellPrice(GameCanvas.gameState.getItemSlot(this.selectedSlot));
                        int count = GameCanvas.gameState.getItemSlot(this.selectedSlot).count - quantity;
                        // A sell price of 0 or less counts as 1 per unit, so selling 3 units
                        // priced at 0 still gives 3 gold.
                        int totalPrice = (price <= 0 ? 1 : price) * quantity;
                        GameCanvas.gameState.gainGold(totalPrice);
                        // The stack keeps the leftover count, and the cell is removed only when
                        // nothing is left.
                        GameCanvas.gameState.getItemSlot(this.selectedSlot).setCount(count);

                        if (count <= 0) {
                            GameCanvas.gameState.removeItemAt(this.selectedSlot);
                        }

                        GameCanvas.showMessage("\u4ea4\u6613\u6210\u529f", 1, 0);
                    }

                    this.restoreCursor = false;
                    this.selectedItem = -1;
                    menuState = 0;
                    DialogPanel.reset();
                    this.needsRedraw = true;
                }
            } else if (menuState == 2) {
                if (GameCanvas.consumeKey(262144)) {
                    menuState = 0;
                    this.restoreCursor = false;
                    this.selectedItem = -1;
                    DialogPanel.reset();
                    this.needsRedraw = true;
                }
            } else if (menuState == 19) {
                // 分解确认
                if (!GameCanvas.consumeKey(131072) && !GameCanvas.consumeKey(65568)) {
                    if (GameCanvas.consumeKey(262144)) {
                        this.restoreCursor = false;
                        this.selectedItem = -1;
                        menuState = 0;
                    } else if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(33024)) {
                        this.confirmYes = !this.confirmYes;
                    }
                } else {
                    if (this.confirmYes) {
                        // Decompose takes one unit off the stack, removes the cell if it empties,
                        // and pays PlayerState.sellPrice() of that item object, which is read
                        // after its count drops.
                        int idx = this.selectedSlot;
                        BattleData item = GameCanvas.gameState.getItemSlot(idx);
                        int left = item.count - 1;
                        item.setCount(left);

                        if (left <= 0) {
                            GameCanvas.gameState.removeItemAt(idx);
                        }

                        int price = PlayerState.sellPrice(item);
                        GameCanvas.gameState.gainGold(price);
                        GameCanvas.showMessage(new StringBuffer().append("\u5206\u89e3\u83b7\u5f97:").append(price).append("\u4e24").toString(), 1, 80);
                    }

                    this.restoreCursor = false;
                    this.selectedItem = -1;
                    menuState = 0;
                }
            } else if (menuState == 3) {
                // 丢弃确认
                if (!GameCanvas.consumeKey(131072) && !GameCanvas.consumeKey(65568)) {
                    if (GameCanvas.consumeKey(262144)) {
                        menuState = 0;
                        this.restoreCursor = false;
                        this.selectedItem = -1;
                        DialogPanel.reset();
                        this.needsRedraw = true;
                    } else if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(33024)) {
                        this.confirmYes = !this.confirmYes;
                    }
                } else {
                    if (this.confirmYes) {
                        GameCanvas.gameState.removeItemAt(this.selectedSlot);
                        menuState = 0;
                        GameCanvas.showMessage("\u64cd\u4f5c\u6210\u529f", 1, 0);
                    } else {
                        menuState = 0;
                    }

                    this.restoreCursor = false;
                    this.selectedItem = -1;
                    DialogPanel.reset();
                    this.needsRedraw = true;
                }
            }
        } else if (!GameCanvas.consumeKey(131072) && !GameCanvas.consumeKey(65568)) {
            if (GameCanvas.consumeKey(262144)) {
                // Outside the swap states, key mask 262144 leaves the bag. In state 1 or 29 it
                // only cancels the selection and puts the cursor back on the picked cell.
                if ((menuState != 1) && (menuState != 29)) {
                    this.cursor = -1;
                    inMenu = false;
                    optionCount = 0;
                    this.scrollOffset = 0;
                    DialogPanel.reset();
                    this.needsRedraw = true;
                } else {
                    this.restoreCursor = false;
                    this.cursor = this.selectedItem;
                    this.selectedItem = -1;
                    this.scrollOffset = 0;
                    menuState = 0;
                    DialogPanel.reset();
                    this.needsRedraw = true;
                }

                this.subMenuActive = false;
            } else if (GameCanvas.consumeKey(4112)) {
                // A cursor of -1 means focus is above the grid. rowCursor -2 puts it on the three
                // equipped buttons, which wrap over 0 to 2; other rowCursor values cycle from -1
                // to 3.
                if (this.cursor == -1) {
                    if (this.rowCursor == -2) {
                        this.buttonCursor--;

                        if (this.buttonCursor < 0) {
                            this.buttonCursor = 2;
                        }
                    } else {
                        this.rowCursor--;

                        if (this.rowCursor < -1) {
                            this.rowCursor = 3;
                        }
                    }
                } else if (this.rowCursor == -1) {
                    if ((this.cursor % 6) == 0) {
                        this.cursor = this.cursor + 5;
                        this.snapCursor = true;
                    } else {
                        this.cursor = this.cursor - 1;
                        this.snapCursor = false;
                    }
                }

                DialogPanel.reset();
                this.needsRedraw = true;
            } else if (GameCanvas.consumeKey(8256)) {
                if (this.cursor == -1) {
                    if (this.rowCursor == -2) {
                        this.buttonCursor++;

                        if (this.buttonCursor > 2) {
                            this.buttonCursor = 0;
                        }
                    } else {
                        this.rowCursor++;

                        if (this.rowCursor > 3) {
                            this.rowCursor = -1;
                        }
                    }
                } else if (this.rowCursor == -1) {
                    if ((this.cursor % 6) == 5) {
                        this.cursor = this.cursor - 5;
                        this.snapCursor = true;
                    } else {
                        this.cursor = this.cursor + 1;
                        this.snapCursor = false;
                    }
                }

                DialogPanel.reset();
                this.needsRedraw = true;
            } else if (GameCanvas.consumeKey(33024)) {
                // Moving down from above the grid first selects button 0, and the next press
                // enters the grid at cell 0 with rowCursor -1.
                if (this.cursor == -1) {
                    if (this.buttonCursor == -1) {
                        this.buttonCursor = 0;
                    } else {
                        this.cursor = 0;
                        this.rowCursor = -1;
                    }
                } else if (this.rowCursor == -1) {
                    // Same wrap as the shop grid: from the last row, moving down returns to the
                    // first row in the same column.
                    if ((this.cursor / 6) == ((PlayerState.maxItemSlots / 6) - 1)) {
                        this.cursor = this.cursor - (PlayerState.maxItemSlots - 6);
                        this.snapCursor = true;
                    } else {
                        this.cursor = this.cursor + 6;
                        this.snapCursor = false;
                    }
                } else {
                    // List mode, where rowCursor is 0 or more, walks a plain list capped at index
                    // 8 and scrolls with scrollDownTo().
                    this.cursor++;

                    if (this.cursor > 8) {
                        this.cursor = 8;
                    }

                    if (this.cursor < -1) {
                        this.cursor = 0;
                    }

                    scrollDownTo(this.cursor);
                }

                DialogPanel.reset();
                this.needsRedraw = true;
            } else if (GameCanvas.consumeKey(16388)) {
                if (this.cursor == -1) {
                    if (this.rowCursor != -2) {
                        this.rowCursor = -2;
                    } else {
                        inMenu = false;
                    }
                } else if (this.rowCursor == -1) {
                    // Moving up from the first row either wraps to the last row (restoreCursor) or
                    // goes to the equipped buttons. In the shop or forge scene that second case
                    // also leaves the menu.
                    if ((this.cursor / 6) == 0) {
                        if (this.restoreCursor) {
                            this.cursor = this.cursor + (PlayerState.maxItemSlots - 6);
                        } else {
                            this.cursor = -1;
                            this.rowCursor = -2;

                            if (inShop || inForgeScene) {
                                inMenu = false;
                            }
                        }

                        this.snapCursor = true;
                    } else {
                        this.cursor = this.cursor - 6;
                        this.snapCursor = false;
                    }
                } else {
                    this.cursor--;
                    scrollUpTo(this.cursor);
                }

                DialogPanel.reset();
                this.needsRedraw = true;
            }
        } else if (menuState == 1) {
            // 换位
            if (this.selectedItem != this.cursor) {
                GameCanvas.gameState.moveItem(this.selectedItem, this.cursor);
            }

            this.restoreCursor = false;
            this.selectedItem = -1;
            menuState = 0;
        } else if (menuState != 1) {
            // Confirm on an occupied bag cell opens a popup chosen by context: the sell popup in a
            // shop, or a weapon, consumable or stone popup by type. An item of any other type
            // leaves optionCount at 0, so the popup draws no rows.
            if ((this.rowCursor == -1) && (this.cursor >= 0) && (GameCanvas.gameState.getItemSlot(this.cursor) != null)) {
                this.selectedItem = this.cursor;
                this.selectedSlot = this.cursor;
                this.subCursor = 0;
                optionCount = 0;

                if (inShop) {
                    quantity = 1;
                    setPopupOptions(7);
                } else {
                    BattleData item = GameCanvas.gameState.getItemSlot(this.cursor);

                    // Weapons get the long popup (15 or 2, picked by soundOn). Type 0 gets 11 or 1
                    // (by isBagUseBlocked). Type 4 gets 14 below id 6 and 12 from id 6.
                    if (PlayerState.isWeapon(item)) {
                        if (PlayerState.soundOn) {
                            setPopupOptions(15);
                        } else {
                            setPopupOptions(2);
                        }
                    } else if (item.type == 0) {
                        if (BattleData.isBagUseBlocked(item.type, item.itemId)) {
                            setPopupOptions(11);
                        } else {
                            setPopupOptions(1);
                        }
                    } else if (item.type == 4) {
                        if (item.itemId < 6) {
                            setPopupOptions(14);
                        } else {
                            setPopupOptions(12);
                        }
                    }
                }

                this.confirmYes = true;
                menuState = 15;
                this.subMenuActive = true;
            } else if ((this.rowCursor == -2) && (this.cursor == -1) && (GameCanvas.gameState.getItemAt2(this.buttonCursor) != null)) {
                this.selectedItem = this.cursor;
                this.selectedSlot = this.cursor;
                this.subCursor = 0;
                optionCount = 0;
                setPopupOptions(16);
                menuState = 15;
                this.subMenuActive = true;
            }
        }

        // The cursor snaps only in state 0, or in state 1 when subCursor is -1. Every other state
        // lets it slide.
        if ((menuState != 0) && ((menuState != 1) || (this.subCursor != -1))) {
            this.snapCursor = false;
        } else {
            this.snapCursor = true;
        }
    }

    /**
     * System menu: a list of systemMenuLabels in state 0, then volume (8), save slot (12), confirm
     * (13) and return to title (14).
     */
    private void handleSystemMenu() {
        // State 0 is the list, where topTab is the highlighted row over systemMenuLabels. Confirm
        // runs that row's action, and key mask 262144 closes the menu.
        if (menuState == 0) {
            if (!GameCanvas.consumeKey(131072) && !GameCanvas.consumeKey(65568)) {
                if (GameCanvas.consumeKey(262144)) {
                    this.topTab = -1;
                    inMenu = false;
                    GameCanvas.systemMenuOpen = false;
                    GameCanvas.inBattle = false;
                } else if (GameCanvas.consumeKey(33024)) {
                    this.topTab++;

                    // The selection wraps over the systemMenuLabels entries.
                    if (this.topTab > (systemMenuLabels.length - 1)) {
                        this.topTab = 0;
                    }
                } else if (GameCanvas.consumeKey(16388)) {
                    this.topTab--;

                    if (this.topTab < 0) {
                        this.topTab = systemMenuLabels.length - 1;
                    }
                }
            } else {
                // Row actions: 0 shows the start offer, 1 goes to confirm 13, 2 opens the city
                // map, 3 opens volume (8), 4 closes the menu and shows the quest hint, and 5 goes
                // to confirm 14.
                if (this.topTab == 1) {
                    GameCanvas.loadResource("Loader_hytx");
                    this.subCursor = 0;
                    menuState = 13;
                    this.confirmYes = true;
                } else if (this.topTab == 4) {
                    this.topTab = -1;
                    inMenu = false;
                    GameCanvas.systemMenuOpen = false;
                    GameCanvas.inBattle = false;
                    this.player.setFacing(1);

                    if (this.player.questTitle != null) {
                        GameCanvas.openScreen(new StringBuffer().append("\u63d0\u793a\uff1a").append(this.player.questTitle).toString());
                    } else {
                        GameCanvas.openScreen("\u63d0\u793a\uff1a\u4f60\u5f53\u524d\u6ca1\u6709\u63a5\u5230\u4efb\u4f55\u4efb\u52a1\uff01");
                    }
                } else if (this.topTab == 0) {
                    PromoDialog.showStartOffer();
                } else if (this.topTab == 2) {
                    GameCanvas.enhanceConfirm = true;
                    // Setting enhanceConfirm makes paint() and updateFrame() switch to the city
                    // map. initMapOffsets() must run first so the scroll limits match the current
                    // city.
                    initMapOffsets();
                } else if (this.topTab == 3) {
                    menuState = 8;
                    this.confirmYes = false;
                } else if (this.topTab == 5) {
                    menuState = 14;
                    this.confirmYes = false;
                }

                // closeRequested is set after any confirm in state 0, whatever the row.
                GameCanvas.closeRequested = true;
            }
        } else {
            if (menuState == 8) {
                // 音量设置
                if (GameCanvas.consumeKey(4112)) {
                    // Volume runs from 0 to 8. Each change replays GameCanvas.musicTrack so the
                    // new level is heard at once, and raising it also sets musicEnabled.
                    if (--GameCanvas.musicVolume < 0) {
                        GameCanvas.musicVolume = 0;
                    }

                    GameCanvas.playMusic(GameCanvas.musicTrack);
                } else if (GameCanvas.consumeKey(8256)) {
                    GameCanvas.musicEnabled = true;

                    if (GameCanvas.musicVolume < 8) {
                        GameCanvas.musicVolume++;
                        GameCanvas.playMusic(GameCanvas.musicTrack);
                    }
                }
            } else if (menuState == 12) {
                if (GameCanvas.consumeKey(131072) || GameCanvas.consumeKey(65568)) {
                    menuState = 13;

                    // subCursor picks between two fixed record names. It toggles with 1 -
                    // subCursor, so both keys flip between 0 and 1.
                    if (this.subCursor == 0) {
                        GameCanvas.loadRecord("SanGuo_1_hytx");
                    } else {
                        GameCanvas.loadRecord("SanGuo_2_hytx");
                    }

                    menuState = 0;
                    this.subCursor = 0;
                    GameCanvas.showMessage(GameCanvas.helpLabels[16], 1, 0);
                } else if (!GameCanvas.consumeKey(262144)) {
                    if (GameCanvas.consumeKey(33024)) {
                        this.subCursor = 1 - this.subCursor;
                    } else if (GameCanvas.consumeKey(16388)) {
                        this.subCursor = 1 - this.subCursor;
                    }
                } else {
                    menuState = 0;
                    this.subCursor = 0;
                    GameCanvas.closeRequested = true;
                }
            } else if (menuState == 13) {
                if (GameCanvas.consumeKey(131072) || GameCanvas.consumeKey(65568)) {
                    if (this.confirmYes) {
                        // A yes loads three records in a fixed order, starting with
                        // GameCanvas.pendingSaveKey, then shows helpLabels[16].
                        GameCanvas.loadRecord(GameCanvas.pendingSaveKey);
                        GameCanvas.loadRecord("SMS_HYTX_SGYY");
                        GameCanvas.loadRecord("KeyValue_hytx");
                        menuState = 0;
                        this.subCursor = 0;
                        GameCanvas.showMessage(GameCanvas.helpLabels[16], 1, 0);
                    }

                    menuState = 0;
                    this.subCursor = 0;
                    GameCanvas.closeRequested = true;
                }
            } else if (menuState == 14) {
                // 返回主菜单
                if (GameCanvas.consumeKey(131072) || GameCanvas.consumeKey(65568)) {
                    if (this.confirmYes) {
                        // A yes clears the menu flags and starts
                        // GameCanvas.startTransition(false). topTab is set to -1 and then to 0 in
                        // the same step.
                        this.topTab = -1;
                        GameCanvas.menuOpen = false;
                        GameCanvas.inBattle = false;
                        GameCanvas.systemMenuOpen = false;
                        this.topTab = 0;
                        tabCursor = 0;
                        inMenu = false;
                        GameCanvas.buyConfirm = true;
                        GameCanvas.startTransition(false);
                    }

                    menuState = 0;
                    this.subCursor = 0;
                }

                GameCanvas.closeRequested = true;
            }

            // Runs for every non-list state after its own branch: key mask 16388 or 33024 flips
            // confirmYes, and key mask 262144 backs out to the list.
            if (!GameCanvas.consumeKey(16388) && !GameCanvas.consumeKey(33024)) {
                if (GameCanvas.consumeKey(262144)) {
                    menuState = 0;
                    this.subCursor = 0;
                    GameCanvas.closeRequested = true;
                }
            } else {
                this.confirmYes = !this.confirmYes;
                GameCanvas.closeRequested = true;
            }
        }
    }

    /**
     * Handles the general grid of 3 x 3 cells (cursor 0 to 8) and its popup. States 35 and 36 need
     * two confirms: the first sets buttonCursor to 0 to show the cost dialog, and the second pays
     * or cancels.
     */
    private void handleCharMenu() {
        if (this.inputLocked) {
            return;
        }

        if (!GameCanvas.consumeKey(131072) && !GameCanvas.consumeKey(65568)) {
            if (GameCanvas.consumeKey(262144)) {
                if (menuState == 0) {
                    GameCanvas.menuOpen = false;
                    GameCanvas.inBattle = false;
                    tabCursor = 0;
                    this.topTab = 0;
                    optionCount = 0;
                    GameCanvas.generalPanelOpen = false;
                    this.needsRedraw = false;
                    inGeneralPanel = false;
                    this.subCursor = -1;
                    this.buttonCursor = -1;
                    DialogPanel.reset();
                    System.gc();
                    GameCanvas.pause(100);
                    inMenu = false;
                    this.cursor = -1;
                    menuState = 0;
                } else {
                    menuState = 0;
                    this.subCursor = -1;
                    this.buttonCursor = -1;
                }
            } else if (GameCanvas.consumeKey(4112)) {
                this.needsRedraw = true;

                if (menuState == 0) {
                    // Left wraps within a row of 3, so cursor 3 becomes 5.
                    if ((this.cursor % 3) > 0) {
                        this.cursor--;
                    } else {
                        this.cursor = this.cursor + 2;
                    }
                }
            } else if (GameCanvas.consumeKey(8256)) {
                this.needsRedraw = true;

                if (menuState == 0) {
                    if (((this.cursor + 1) % 3) != 0) {
                        this.cursor++;
                    } else {
                        this.cursor = this.cursor - 2;
                    }
                }
            } else if (GameCanvas.consumeKey(16388)) {
                if (menuState == 1) {
                    // In the popup, subCursor wraps over optionCount rows in both directions.
                    this.subCursor = --this.subCursor < 0 ? optionCount - 1 : this.subCursor;
                } else if ((menuState != 36) && (menuState != 35)) {
                    if (menuState == 0) {
                        this.needsRedraw = true;

                        // Up subtracts 3. With the tab menu open, going above row 0 leaves the
                        // grid. Otherwise it wraps by adding 9, so cursor 1 becomes -2 and then 7.
                        if (this.cursor >= 0) {
                            this.cursor = this.cursor - 3;
                        }

                        if (GameCanvas.menuOpen) {
                            this.needsRedraw = true;

                            if (this.cursor < 0) {
                                inMenu = false;
                                this.cursor = -1;
                            }
                        } else if (this.cursor < 0) {
                            this.cursor = this.cursor + 9;
                        }
                    }
                } else if (this.buttonCursor >= 0) {
                    this.buttonCursor = this.buttonCursor == 0 ? 1 : 0;
                }
            } else if (GameCanvas.consumeKey(33024)) {
                if (menuState == 1) {
                    this.subCursor = ++this.subCursor > optionCount - 1 ? 0 : this.subCursor;
                } else if ((menuState != 36) && (menuState != 35)) {
                    if (menuState == 0) {
                        this.needsRedraw = true;

                        if (this.cursor == -1) {
                            this.cursor = 0;
                        } else if ((this.cursor / 3) < 2) {
                            this.cursor = this.cursor + 3;
                        } else if ((this.cursor / 3) > 1) {
                            this.cursor = this.cursor % 3;
                        }
                    }
                } else if (this.buttonCursor >= 0) {
                    this.buttonCursor = this.buttonCursor == 0 ? 1 : 0;
                }
            }
        } else {
            if (menuState == 0) {
                // Column 0 of slotStates gives the general's state. States 0 and 3 only show a
                // message. Any other state opens the popup by moving subCursor from -1 to 0.
                // drawGeneralGrid() fills the rows from that state.
                if (SubGeneral.slotStates[this.cursor][0] == 0) {
                    GameCanvas.showMessage("\u672a\u83b7\u5f97\u8be5\u526f\u5c06\uff01", 1, 0);
                } else if (SubGeneral.slotStates[this.cursor][0] == 3) {
                    GameCanvas.showMessage("\u8be5\u526f\u5c06\u6682\u79bb\uff01", 1, 0);
                } else {
                    this.subCursor++;
                    menuState = 1;
                }
            } else if ((menuState = optionTable[this.subCursor][1]) == 0) {
                optionCount = 0;
                this.subCursor = -1;
            } else if (menuState == 33) {
                GameCanvas.showMessage("\u526f\u5c06\u5df2\u51fa\u5f81\uff01", 1, 0);
                SubGeneral.applyCommand(0, this.cursor);
                menuState = 0;
                optionCount = 0;
                this.subCursor = -1;
            } else if (menuState == 36) {
                // 升级确认
                if (this.buttonCursor == 0) {
                    if (SubGeneral.moraleValue >= 100) {
                        GameCanvas.showMessage("\u526f\u5c06\u5df2\u5347\u7ea7\uff01", 1, 0);
                        // An upgrade costs the morale that drawCostDialog() kind 36 shows.
                        // SubGeneral.loseMorale() is called only after the 100 check passes.
                        SubGeneral.applyCommand(3, this.cursor);
                        SubGeneral.loseMorale();
                    } else {
                        GameCanvas.showMessage("\u6218\u9b42\u4e0d\u591f\uff01", 1, 0);
                        PromoDialog.showLegendaryPrompt();
                    }

                    menuState = 0;
                    optionCount = 0;
                    this.buttonCursor = -1;
                    this.subCursor = -1;
                    this.snapCursor = true;
                } else if (this.buttonCursor < 0) {
                    this.buttonCursor = 0;
                } else {
                    menuState = 0;
                    optionCount = 0;
                    this.subCursor = -1;
                    this.buttonCursor = -1;
                    this.snapCursor = true;
                }
            } else if (menuState == 34) {
                GameCanvas.showMessage("\u526f\u5c06\u5df2\u56de\u8425\uff01", 1, 0);
                SubGeneral.applyCommand(1, this.cursor);
                menuState = 0;
                optionCount = 0;
                this.subCursor = -1;
            } else if (menuState == 35) {
                // 复活确认
                if (this.buttonCursor == 0) {
                    if (this.player.goldAmount >= 1000) {
                        GameCanvas.showMessage("\u526f\u5c06\u5df2\u590d\u6d3b\uff01", 1, 0);
                        SubGeneral.applyCommand(2, this.cursor);
                        // The 1000 gold matches the check just above and the figure
                        // drawCostDialog() kind 35 shows.
                        this.player.spendGold(1000);
                    } else {
                        GameCanvas.showMessage("\u91d1\u5e01\u4e0d\u591f\uff01", 1, 0);
                        PromoDialog.showSilverPrompt();
                    }

                    menuState = 0;
                    optionCount = 0;
                    this.buttonCursor = -1;
                    this.subCursor = -1;
                    this.snapCursor = true;
                } else if (this.buttonCursor < 0) {
                    this.buttonCursor = 0;
                } else {
                    menuState = 0;
                    optionCount = 0;
                    this.subCursor = -1;
                    this.buttonCursor = -1;
                    this.snapCursor = true;
                }
            } else {
                if (menuState == 32) {
                    SubGeneral.currentIndex = (byte)this.cursor;
                    PromoDialog.show(this.cursor);
                }

                menuState = 0;
                this.subCursor = -1;
            }

            // After any confirm with a valid cursor, recipeIndex and selectedItem follow the grid
            // cell and the detail text is rebuilt.
            if (this.cursor >= 0) {
                this.recipeIndex = this.cursor;
                this.selectedItem = this.cursor;
                this.needsRedraw = true;
            }
        }

        // confirmYes follows buttonCursor 0, so the cost dialog highlights its first button, which
        // is the one that pays.
        this.confirmYes = this.buttonCursor == 0;
    }

    /**
     * Draws the selection frame 1 px up and left of the cell. It uses DialogPanel.drawCheckbox()
     * when snapCursor is set and drawArrowPad() while the cursor slides.
     */
    private void drawCursor(Graphics g, int x, int y, int w, int h) {
        int px = x - 1;
        int py = y - 1;

        if (this.snapCursor) {
            DialogPanel.drawCheckbox(g, px, py, w, h);
        } else {
            DialogPanel.drawArrowPad(g, px, py, w, h);
        }
    }

    /**
     * Fills a black box with fillColor inset 2 px. A 50 x 50 box leaves 46 x 46 of fillColor.
     */
    private static void drawBorderBox(Graphics g, int x, int y, int w, int h, int fillColor) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
    }

    /**
     * Draws the 18 px frame for an equipment slot at a fixed y of 100, with the item icon only
     * when both gameState and player report an item in that slot.
     */
    private void drawEquipSlot(Graphics g, int x, int y, int slot) {
        Assets.clipScreen(g);
        DialogPanel.drawOutlinedRect(g, x, 100, 18, 18, 0, 13682879);

        if (GameCanvas.gameState.getItemAt2(slot) != null) {
            int ix = x + 1;

            if (this.player.getItemAt2(slot) != null) {
                this.canvas.drawSlot(g, GameCanvas.gameState.getItemAt2(slot).iconId, ix, 101, GameCanvas.gameState.getItemAt2(slot).type);
            }
        }
    }

    private void drawEquipFrame(Graphics g, int x, int y, int w, int h) {
        // The frame draws at fixed coordinates inside the clip from (32, 48) to 176 x 204.
        // drawEquipFrameAlt() draws a taller variant with different flag icons.
        Assets.setClip(g, 32, 48, 176, 204);
        DialogPanel.drawOutlinedRect(g, 40, 63, 162, 174, 0, 12559993);
        DialogPanel.drawOutlinedRect(g, 46, 67, 148, 166, 16379600, 16379600);
        DialogPanel.drawFlagIcon(g, 120, 49, 0);
        DialogPanel.drawFlagIcon(g, 120, 237, 0);
    }

    private void drawEquipFrameAlt(Graphics g, int x, int y, int w, int h) {
        Assets.setClip(g, 32, 48, 176, 204);
        DialogPanel.drawOutlinedRect(g, 40, 51, 153, 194, 0, 12559993);
        DialogPanel.drawOutlinedRect(g, 44, 67, 146, 166, 16379600, 16379600);
        DialogPanel.drawFlagIcon(g, 116, 49, 1);
        DialogPanel.drawFlagIcon(g, 116, 237, 1);
    }

    private void drawSkillList(Graphics g, int x, int y, int w, int h) {
        Assets.clipScreen(g);
        g.setFont(GameCanvas.font);

        // Draws visibleRows() rows from scrollOffset, 17 px apart starting at y 81. With
        // scrollOffset 2, cursor 4 sits at 81 + 2 * 17 = 115.
        for (int i = this.scrollOffset; i < (this.scrollOffset + visibleRows()); i++) {
            Assets.setClip(g, 59, 75, 122, 23);
            int rowY;

            if (i == this.cursor) {
                // The selected row's box is 2 px wider on each side and 1 px taller than the other
                // rows.
                rowY = (this.cursor - this.scrollOffset) * 17 + 81;
                DialogPanel.drawOutlinedRect(g, 57, rowY - 1, 126, 19, 0, 12443571);
            } else {
                rowY = (i - this.scrollOffset) * 17 + 81;
                DialogPanel.drawOutlinedRect(g, 59, rowY, 122, 18, 0, 13682879);
            }

            this.panel.drawGlyphCentered(g, BattleData.iconIds[i], 120, rowY + 3, 0, 17);
            this.canvas.drawSlot(g, SkillData.iconColumns[i], 69, rowY + 1, 5);
        }

        // The side marker follows the same row formula, so it lines up with the highlighted box.
        if (this.cursor >= 0) {
            int arrowY = (this.cursor - this.scrollOffset) * 17 + 81;
            DialogPanel.drawHeaderIcon(g, 166, arrowY + 5, true);
        }
    }

    /**
     * Places the shop grid cursor and, in state 1, the swap marker. Outside the menu it only
     * frames the shop tab label. It also sets detailIndex to cursor + 3, which drawItemList()
     * reads straight afterwards.
     */
    private void drawDetailCursor(Graphics g, int x, int y) {
        if (!inMenu) {
            if (!inShop) {
                return;
            }

            drawCursor(g, 90, 121, 63, 18);
            this.detailIndex = -1;
        } else {
            this.detailIndex = this.cursor + 3;
            int actualCursor = this.cursor;

            if (actualCursor >= 24) {
                // The grid shows 4 rows. Once the cursor passes row 3 the view scrolls with it, so
                // the cursor is drawn in the last visible row: cursor 31 draws at cell 31 % 6 + 18
                // = 19.
                actualCursor = actualCursor % 6 + 18;
            }

            int dstX = actualCursor % 6 * 19 + 61;
            int dstY = actualCursor / 6 * 19 + 140;

            approachCursor(dstX, dstY);

            if ((optionCount <= 0) && (menuState <= 1)) {
                drawCursor(g, this.cursorX, this.cursorY, 20, 20);
            }

            if (menuState == 1) {
                // The first visible row is cursor / 6 - 3 once the cursor is past row 3, otherwise
                // 0. The swap marker is the picked cell relative to it: with selectedItem 20 and
                // cursor 31, the first visible row is 2 and the marker cell is 20 - 12 = 8, which
                // is in row 1.
                int markerCell = this.selectedItem - ((this.cursor >= 24 ? this.cursor / 6 : 3) - 3) * 6;
                int markerRow = markerCell / 6;

                // The marker is hidden when the picked cell has scrolled out of the 4 visible
                // rows.
                if ((markerRow >= 0) && (markerRow < 4)) {
                    int markerX = this.gridOriginX + markerCell % 6 * 19;
                    int markerY = markerCell / 6 * 19 + this.gridOriginY;
                    DialogPanel.drawArrowPad(g, markerX, markerY, 20, 20);
                }
            } else if (menuState > 1) {
                drawCursor(g, dstX, dstY, 20, 20);
            }
        }

        this.snapCursor = true;
    }

    private void drawSubMenu(Graphics g) {
        if ((optionCount > 0) && (this.subCursor >= 0)) {
            // Popup rows are 16 px tall with 20 px of padding, centred on the 300 px screen. Five
            // rows give height 100 at y 100.
            int height = optionCount * 16 + 20;
            int y = 300 - height >> 1;

            this.panel.drawPanelStyle(g, 5, 92, y, 55, height, 14404781);
            Assets.clipScreen(g);

            for (int i = 0; i < optionCount; i++) {
                int textColor;

                if (i == this.subCursor) {
                    g.setColor(5451583);
                    g.fillRect(98, y + 10 + i * 16, 43, 16);
                    textColor = 2;
                } else {
                    textColor = 3;
                }

                // The label row for each entry is the index in column 0 of optionTable. subCursor
                // picks the highlighted row.
                this.panel.drawTextAligned(g, GameCanvas.getTableRow(optionTable[i][0]), textColor, 98, y + 10 + i * 16, 43, 16, 3, true);
            }
        }
    }

    private void drawInventoryGrid(Graphics g, int x, int y) {
        // The origin is stored 1 px up and left so that drawDetailCursor() and paint() can place
        // the swap marker on the same cell frames.
        this.gridOriginX = x - 1;
        this.gridOriginY = y - 1;
        Assets.setClip(g, x, y, 132, 75);

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                DialogPanel.drawOutlinedRect(g, x + (j * 19), y + (i * 19), 18, 18, 0, 13682879);
            }
        }

        int dx = x + 1;
        int dy = y + 1;
        int from = this.cursor / 6;
        int slot;

        // The first visible row follows the cursor the same way as drawDetailCursor(): rows 0 to 3
        // show from slot 0, and row 5 starts the view at slot 12, which keeps the cursor in the
        // bottom row.
        if (from > 3) {
            from -= 3;
            slot = from * 6;
        } else {
            slot = 0;
        }

        for (int i = 0; i < 24; i++, slot++) {
            if (GameCanvas.gameState.getItemSlot(slot) == null) {
                continue;
            }

            short iconId = GameCanvas.gameState.getItemSlot(slot).iconId;
            int cellX = dx + i % 6 * 19;
            int cellY = dy + i / 6 * 19;
            this.canvas.drawSlot(g, iconId, cellX, cellY, GameCanvas.gameState.getItemSlot(slot).type);

            if (GameCanvas.gameState.getItemSlot(slot).count < 10) {
                DialogPanel.drawNumber(g, 0, cellX + 19 - 5 + 1, cellY + 11, 0, 1);
            }

            DialogPanel.drawNumber(g, GameCanvas.gameState.getItemSlot(slot).count, cellX + 19, cellY + 11, 0, 1);
        }
    }

    /**
     * Draws the system menu by menuState: 8 shows the volume panel, 13 and 14 the yes/no confirms,
     * and any other state the row list with topTab highlighted.
     */
    private void drawSystemMenu(Graphics g) {
        Assets.clipScreen(g);

        int lineHeight = ArrayUtil.lineHeight;
        // The list height is one line step per systemMenuLabels entry, less the last gap, plus 30
        // padding, centred on the 300 px screen.
        int height = (lineHeight + 3) * systemMenuLabels.length - 3 + 30;
        int y = 300 - height >> 1;

        if (menuState == 8) {
            // 音量设置
            int rw = GameCanvas.glyphWidth * 8 + 20;
            this.panel.drawPanelStyle(g, 5, 240 - rw >> 1, 115, rw, 70, 4553113);
            Assets.clipScreen(g);
            g.setColor(0);
            g.setFont(GameCanvas.font);
            g.drawString(GameCanvas.helpLabels[6], 120, 138, 33);
            DialogPanel.drawVolumeBars(g, 120, 150, 1);
        } else if (menuState == 13) {
            // Both confirms highlight button 0 when confirmYes is set, matching the yes test in
            // handleSystemMenu().
            drawConfirmDialog(g, GameCanvas.helpLabels[36], new int[] {23, 22}, this.confirmYes ? 0 : 1, -1);
        } else if (menuState == 14) {
            drawConfirmDialog(g, GameCanvas.helpLabels[17], new int[] {23, 22}, this.confirmYes ? 0 : 1, -1);
        } else {
            this.panel.drawPanelStyle(g, 5, 78, y, 84, height, 4553113);

            for (int i = 0; i < systemMenuLabels.length; i++) {
                int rowY = (lineHeight + 3) * i + y + 15;
                Assets.clipScreen(g);
                int color;

                if (this.topTab == i) {
                    color = 6;
                    g.setColor(5451583);
                    g.fillRect(83, rowY - 2, 74, lineHeight + 4);
                } else {
                    color = 3;
                }

                // Row 0 always uses text colour 6, as if it were selected, while other rows switch
                // between 6 and 3.
                int textColor = i == 0 ? 6 : color;
                this.panel.drawTextAligned(g, GameCanvas.getTableRow(systemMenuLabels[i]), textColor, 78, rowY, 84, lineHeight, 3, true);
                Assets.setClip(g, 152, (lineHeight + 3) * this.topTab + y + 15, 20, 20);
            }
        }
    }

    /**
     * Draws the map of city GameCanvas.cityIndex inside a 126 x 95 view at (54, 83), shifted by
     * mapScrollX and mapScrollY.
     */
    private void drawCityMap(Graphics g) {
        drawEquipFrameAlt(g, 32, 48, 176, 204);

        int viewWidth = this.mapWidth;
        int viewHeight = this.mapHeight;

        Assets.setClip(g, 32, 48, 176, 204);

        // 绘制地图区
        g.setColor(12237464);
        g.fillRect(54, 83, viewWidth, viewHeight);

        int lh = ArrayUtil.lineHeight;

        if (GameCanvas.sceneName != null) {
            ArrayUtil.drawText(g, GameCanvas.sceneName, 0, 0, 55, 65, 156, lh, 0, 6);
        }

        Assets.setClip(g, 54, 83, viewWidth, viewHeight);

        int city = GameCanvas.cityIndex;
        // cityOrigins gives the city's origin in 50 px tiles: ones digit is the column, tens digit
        // the row. 23 moves it 3 tiles right and 2 down.
        int startX = this.mapScrollX + 20 + GameCanvas.cityOrigins[city] % 10 * 50;
        int startY = this.mapScrollY + 30 + GameCanvas.cityOrigins[city] / 10 * 50;

        // 绘制地图
        for (int i = 0; i < GameCanvas.stageTable.length; i++) {
            // Column 2 of each stageTable row is its city, and column 3 its tile position:
            // hundreds are the column and the rest is the row. Position 203 is column 2, row 3,
            // offset 100 px right and 150 px down.
            if (GameCanvas.stageTable[i][3] != "-1") {
                if (Integer.parseInt(GameCanvas.stageTable[i][2]) == city) {
                    int tileX = startX + 34 + Integer.parseInt(GameCanvas.stageTable[i][3]) / 100 * 50;
                    int tileY = startY + 53 + Integer.parseInt(GameCanvas.stageTable[i][3]) % 100 * 50;
                    int entryX;
                    int entryY;

                    // 入口方向：0上 1左 2下 3右
                    if (Integer.parseInt(GameCanvas.stageTable[i][5]) == 0) {
                        entryY = tileY - 50;
                        entryX = tileX;
                    } else if (Integer.parseInt(GameCanvas.stageTable[i][5]) == 1) {
                        entryY = tileY;
                        entryX = tileX - 50;
                    } else if (Integer.parseInt(GameCanvas.stageTable[i][5]) == 2) {
                        entryY = tileY + 50;
                        entryX = tileX;
                    } else if (Integer.parseInt(GameCanvas.stageTable[i][5]) == 3) {
                        entryY = tileY;
                        entryX = tileX + 50;
                    } else {
                        entryY = tileY;
                        entryX = tileX;
                    }

                    // A negative direction draws no entry box at all.
                    if (Integer.parseInt(GameCanvas.stageTable[i][5]) >= 0) {
                        drawBorderBox(g, entryX, entryY, 50, 50, 16777215);
                    }

                    // 绘制地图块
                    drawBorderBox(g, tileX, tileY, 50, 50, GameCanvas.stageTable[i][4].equals("n") ? 13731630 : (GameCanvas.stageTable[i][4].equals("b") ? 10764651 : 10184504));

                    g.setColor(0);
                    DialogPanel.drawWrappedText(g, GameCanvas.stageTable[i][0], 3, tileX + 25, tileY + 25);

                    // 出口标记
                    if (Integer.parseInt(GameCanvas.stageTable[i][6]) / 1000 == 1) {
                        drawBorderBox(g, tileX + 25 - 10, tileY - 3, 20, 6, 16777215);
                    }

                    if (Integer.parseInt(GameCanvas.stageTable[i][6]) / 100 % 10 == 1) {
                        drawBorderBox(g, tileX - 3, tileY + 25 - 10, 6, 20, 16777215);
                    }

                    if (Integer.parseInt(GameCanvas.stageTable[i][6]) / 10 % 10 == 1) {
                        drawBorderBox(g, tileX + 25 - 10, tileY + 50 - 3, 20, 6, 16777215);
                    }

                    if (Integer.parseInt(GameCanvas.stageTable[i][6]) % 10 == 1) {
                        drawBorderBox(g, tileX + 50 - 3, tileY + 25 - 10, 6, 20, 16777215);
                    }

                    // Boss stages get marker 2 above the tile centre, and the legend below labels
                    // that marker.
                    if (GameCanvas.stageTable[i][4].equals("b")) {
                        int bossX = startX + 34 + Integer.parseInt(GameCanvas.stageTable[i][3]) / 100 * 50;
                        int bossY = startY + 53 + Integer.parseInt(GameCanvas.stageTable[i][3]) % 100 * 50;
                        this.canvas.drawMargin(g, 2, bossX + 25, bossY + 12 - 4);
                    }
                }

                // Marker 1 goes on the tile of the current GameCanvas.sceneIndex, whatever city
                // the loop row belongs to.
                int px = startX + 34 + Integer.parseInt(GameCanvas.stageTable[GameCanvas.sceneIndex][3]) / 100 * 50;
                int py = startY + 53 + Integer.parseInt(GameCanvas.stageTable[GameCanvas.sceneIndex][3]) % 100 * 50;
                this.canvas.drawMargin(g, 1, px + 25, py + 12 - 4);
            }
        }

        // An arrow shows only while more map lies in that direction. The bounds are the same ones
        // updateFrame() checks before scrolling 5 px.
        if (this.canScrollV && (this.mapScrollY < this.scrollPaddingValue)) {
            DialogPanel.drawToggleButton(g, 117, 72, true, false, true);
        }

        if (this.canScrollV && (this.mapScrollY > ((this.mapHeight - this.mapMaxY) + this.scrollPaddingValue))) {
            DialogPanel.drawToggleButton(g, 117, viewHeight + 83 + 11, true, true, true);
        }

        if (this.canScrollH && (this.mapScrollX < this.scrollPaddingValue)) {
            DialogPanel.drawToggleButton(g, 52, (viewHeight >> 1) + 83 - 5, false, true, true);
        }

        if (this.canScrollH && (this.mapScrollX > ((this.mapWidth - this.mapMaxX) + this.scrollPaddingValue))) {
            DialogPanel.drawToggleButton(g, viewWidth + 54 + 2, (viewHeight >> 1) + 83 - 5, false, false, true);
        }

        // 图例
        Assets.clipScreen(g);

        this.canvas.drawMargin(g, 0, 69, 194);
        ArrayUtil.drawText(g, "\u57ce\u9547", 0, 16777215, 79, 186, 50, 20, 0, 3);
        this.canvas.drawMargin(g, 1, 125, 194);
        ArrayUtil.drawText(g, "\u5218\u5907", 0, 16777215, 132, 186, 50, 20, 0, 3);
        this.canvas.drawMargin(g, 2, 69, 218);
        ArrayUtil.drawText(g, "BOSS", 0, 16777215, 79, 210, 50, 20, 0, 3);
    }

    /**
     * Draws the 4 x 4 collection grid with a box for each row on the right. It shows the detail of
     * the cell or row under the cursor. Owned cells, where collectionCounts / 1000 is non-zero,
     * get their own sprite, and other cells get the last entry of cellSprites.
     */
    private void drawCollectionGrid(Graphics g) {
        if (!inMenu && !this.showingMessage && this.needsRedraw) {
            this.needsRedraw = false;

            if (!inShop) {
                int i = this.topTab;
            }

            DialogPanel.openTextPanel(null, "", 61, 186, 119, 41, 0, false);
        }

        if (inMenu && ((BattleData.collectionCounts[this.cursor / 4][this.cursor % 4] / 1000) > 0 || this.rowMode) && (this.cursor != -1)
            && (this.cursor < shopCount) && this.needsRedraw) {
            this.needsRedraw = false;

            int i = this.cursor;

            if (this.rowMode) {
                // Collection entries run five per row, four cells and then the row's item, so row
                // r's item is (r + 1) * 5 - 1: row 1 gives 9.
                showSlotDetail((this.rowCursor + 1) * 5 - 1, 58, 183, 129, 49);
            } else {
                // Cell i skips one row item per earlier row: cell 6 is in row 1, so it maps to 6 +
                // 1 = 7.
                showSlotDetail(i + i / 4, 58, 183, 129, 49);
            }
        }

        DialogPanel.drawOutlinedRect(g, 56, 181, 129, 51, 3099467, 13682879);
        this.panel.frame(g);

        int[] cellSprites = new int[] { 0, 1, 2, 3, 6, 4, 5, 7, 8, 9, 10, 11, 13, 12, 15, 14, 16 };

        Assets.clipScreen(g);

        int spriteIndex = 0;

        for (int i = 0; i < 4; i++) {
            DialogPanel.drawOutlinedRect(g, 56, i * 24 + 74, 81, 22, 0, 10992295);
            DialogPanel.drawOutlinedRect(g, 145, i * 24 + 78, 38, 15, 0, 13682879);

            for (int j = 0; j < 4; j++) {
                DialogPanel.drawOutlinedRect(g, j * 19 + 59, i * 24 + 76, 18, 18, 0, 13682879);

                if (BattleData.collectionCounts[i][j] / 1000 != 0) {
                    GameCanvas.drawSpriteRow(g, this.canvas.treasureImage, cellSprites[spriteIndex], j * 19 + 60, i * 24 + 77, 17);
                    spriteIndex++;
                } else {
                    GameCanvas.drawSpriteRow(g, this.canvas.treasureImage, cellSprites[cellSprites.length - 1], j * 19 + 60, i * 24 + 77, 17);
                    spriteIndex++;
                }
            }

            this.panel.drawGlyphCentered(g, i + 66, 165, i * 24 + 80, 0, 17);
        }

        Assets.clipScreen(g);
        // Reloads shopItems and shopCount on every frame. The detail check above compares the
        // cursor against shopCount.
        loadShopItems(GameCanvas.cityIndex);

        if (!inMenu) {
            if (inShop) {
                drawCursor(g, 59, 76, 63, 18);
                this.detailIndex = -1;
                this.snapCursor = true;
            }
        } else {
            if (this.rowMode) {
                drawCursor(g, 145, this.rowCursor * 24 + 76, 40, 20);
            } else {
                this.detailIndex = this.cursor + 3;
                int actualCursor = this.cursor;

                if (actualCursor >= 16) {
                    // Cursor values past the 16 cells are drawn in the last row, the same way the
                    // bag grid clamps its rows.
                    actualCursor = actualCursor % 4 + 12;
                }

                int dstX = actualCursor % 4 * 19 + 59;
                int dstY = actualCursor / 4 * 24 + 76;

                approachCursor(dstX, dstY);

                if (menuState <= 0) {
                    drawCursor(g, dstX, dstY, 20, 20);
                }
            }

            this.snapCursor = true;
        }

        if (menuState == 39) {
            // The prompt highlight moves by 20 px with subCursor: 0 puts it at y 154 and 1 at y
            // 174.
            DialogPanel.drawOutlinedRect(g, 89, 204 - (2 - this.subCursor) * 20 - 10, 62, 20, 0, 16777215);
            this.panel.drawGlyphCentered(g, 15, 120 - GameCanvas.glyphWidth, 159, 0, 20);
            this.panel.drawGlyphCentered(g, 16, 120 - GameCanvas.glyphWidth, 179, 0, 20);
        }
    }

    /**
     * Draws the shop view: the bag side when topTab is 1, otherwise the shop stock. It also draws
     * the gold bar, the discount marker, the popup and the quantity dialogs. While inShop it also
     * handles the keys, calling handleBuyMenu() or handleBagMenu(), so drawing and input run
     * together here.
     */
    private void drawItemList(Graphics g) {
        DialogPanel.drawOutlinedRect(g, 58, 137, 119, 81, 10992295, 10992295);

        int winHeight;
        int y;

        if (inShop) {
            DialogPanel.drawOutlinedRect(g, 90, 121, 61, 15, 655364, 14345392);

            if (!inMenu && ((GameCanvas.frameCounter % 3) == 0)) {
                if (this.blinkPhase > 1) {
                    this.blinkPhase = 0;
                } else {
                    this.blinkPhase++;
                }
            }

            // In the shop the detail box moves up 8 px and loses 8 px of height to make room for
            // the tab label box.
            winHeight = 48;
            y = 69;
        } else {
            winHeight = 56;
            y = 77;
        }

        DialogPanel.drawOutlinedRect(g, 58, y, 127, winHeight, 0, 13682879);
        Assets.clipScreen(g);

        if (this.topTab == 1) {
            if (inShop) {
                this.panel.drawGlyphCentered(g, 18, 120, 123, 0, 17);
            }

            // 绘制背包
            drawInventoryGrid(g, 61, 140);
            this.mainBar.draw(g, 184, 139, this.cursor / 6);
            drawDetailCursor(g, 61, 140);

            if (inMenu && (this.detailIndex != -1) && (GameCanvas.gameState.getItemAt(this.detailIndex) != null) && this.needsRedraw) {
                this.needsRedraw = false;
                showItemDetail(GameCanvas.gameState.getItemAt(this.detailIndex), 63, y + 5, 117, winHeight - 10);
            }
        } else {
            if (inShop) {
                this.panel.drawGlyphCentered(g, 17, 120, 123, 0, 17);
            }

            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 6; j++) {
                    DialogPanel.drawOutlinedRect(g, j * 19 + 61, i * 19 + 140, 18, 18, 0, 13682879);
                }
            }

            int firstRow = this.cursor / 6;
            int index;

            // The stock grid follows the same first-row rule as drawInventoryGrid(), so the cursor
            // stays in the bottom visible row once it passes row 3.
            if (firstRow > 3) {
                firstRow -= 3;
                index = firstRow * 6;
            } else {
                index = 0;
            }

            for (int i = 0; i < 24; i++) {
                // Cells past the end of the stock stay empty, while index keeps counting so each
                // cell keeps its own position.
                if ((index < shopItems.length) && (index >= 0)) {
                    short itemId = shopItems[index];
                    int dx = i % 6 * 19 + 62;
                    int dy = i / 6 * 19 + 141;
                    this.canvas.drawSlot(g, BattleData.getIconId(itemId / 1000, itemId % 1000), dx, dy, itemId / 1000);
                }

                index++;
            }

            // 绘制滚动条
            this.mainBar.draw(g, 184, 139, this.cursor / 6);
            drawDetailCursor(g, 61, 140);

            // 显示详情窗
            if (inMenu) {
                int detailY = y + 5;
                int detailHeight = winHeight - 10;

                if ((this.cursor != -1) && (this.cursor < shopCount)) {
                    detailY += 2;

                    if (this.needsRedraw) {
                        this.needsRedraw = false;
                        // The shop entry is split into kind and id and then goes through the same
                        // kind-based text rules as showItemDetail().
                        int i = shopItems[this.cursor] / 1000;
                        int j = shopItems[this.cursor] % 1000;

                        String msg = new StringBuffer().append("`sH").append(BattleData.itemName(i, j)).append("`d").toString();

                        if (i == 0) {
                            msg = new StringBuffer().append(msg).append("\n").toString();

                            if (BattleData.effectOf(i, j) >= 0) {
                                if (j > 4) {
                                    msg = new StringBuffer().append(msg).append(BattleData.tierOf(i, j)).append("\u7ea7").toString();
                                }

                                msg = new StringBuffer().append(msg).append(BattleData.effectText(BattleData.effectOf(i, j))).toString();
                            } else {
                                msg = new StringBuffer().append(msg).append(BattleData.describe(i, j)).toString();
                            }
                        } else if (i == 4) {
                            if (BattleData.effectOf(i, j) >= 0) {
                                msg = new StringBuffer().append(msg).append("\n").append(BattleData.describe(i, j)).toString();
                                msg = new StringBuffer().append(msg).append("\n`cff0000").append(BattleData.effectText(BattleData.effectOf(i, j))).toString();
                            } else {
                                msg = new StringBuffer().append(msg).append("\n").append(BattleData.describe(i, j)).toString();
                            }
                        } else {
                            if (inShop) {
                                // The unit price in the stock view comes from
                                // PlayerState.scaledDamage(i, j), not from sellPrice.
                                msg = new StringBuffer().append(msg).append("\n\u5355\u4ef7:").append(PlayerState.scaledDamage(i, j)).append("`d").toString();
                            }

                            short statCount = BattleData.attrCount(i, j);

                            for (int k = 0; k < statCount; k++) {
                                msg = new StringBuffer().append(msg).append("\n").append(getAttrName(BattleData.attrId(i, j, k))).toString();
                                msg = new StringBuffer().append(msg).append("`sR+").append(formatAttrValue(BattleData.attrId(i, j, k), BattleData.attrValue(i, j, k))).toString();
                                msg = new StringBuffer().append(msg).append("`d").toString();
                            }

                            msg = new StringBuffer().append(msg).append("\n\u51f9\u69fd\uff1a\u7a7a").toString();
                        }

                        DialogPanel.openTextPanel(null, msg, 65 + 5, detailY + 5, 117 - 10, detailHeight - 10, 0, false);
                    }
                }
            }
        }

        // 绘制标签
        if (inShop) {
            // Draws the shop tab number: 2 on the bag side and 1 on the stock side.
            DialogPanel.drawNumber(g, this.topTab == 1 ? 2 : 1, 62, 125, 0, 1);
            DialogPanel.drawNumber(g, 2, 62, 125, 0, 2);
        }

        if (!inMenu && !this.showingMessage && this.needsRedraw) {
            this.needsRedraw = false;

            String msg = new String();
            DialogPanel.openTextPanel(null, inShop ? "" : (this.topTab == 4 ? "" : msg), 63, y + 5, 117, winHeight - 10, 0, false);
        }

        // 金币栏
        this.panel.frame(g);
        DialogPanel.drawOutlinedRect(g, 107, 219, 67, 9, 13682879, 10788727);
        DialogPanel.drawNumber(g, GameCanvas.gameState.goldAmount, 171, 220, 2, 1);
        DialogPanel.drawBadge(g, 92, 218);

        if (!this.showingMessage) {
            // 折扣标记
            if ((this.cursor <= 0) && !this.showingMessage && (this.topTab != 1) && (GameCanvas.savedFlagB != 1)) {
                if (this.canvas.leftHero == null) {
                    this.canvas.leftHero = GameCanvas.loadImage("/zhe.png");
                }

                Assets.clipScreen(g);
                g.drawImage(this.canvas.leftHero, 65, 156, 20);
            }

            drawSubMenu(g);

            if (menuState == 9) {
                drawQuantityDialog(g, 9, quantity, new int[] { 23, 22 }, this.confirmYes ? 0 : 1);
            } else if (menuState == 10) {
                drawQuantityDialog(g, 10, buyCount, new int[] { 23, 22 }, this.confirmYes ? 0 : 1);
            }
        }

        // 处理按键输入
        if (inShop) {
            if (!inMenu) {
                // Outside the grid, key mask 33024 enters it at cell 0 with a fresh bar, and 4112
                // or 8256 flip topTab between 0 and 1.
                if (GameCanvas.consumeKey(33024)) {
                    inMenu = true;
                    this.needsRedraw = true;
                    this.cursor = 0;
                    this.rowCursor = -1;
                    initScrollBar(this.mainBar, 1, 76, 1, PlayerState.maxItemSlots / 6);
                } else if (GameCanvas.consumeKey(4112)) {
                    this.topTab = 1 - this.topTab;
                } else if (GameCanvas.consumeKey(8256)) {
                    this.topTab = 1 - this.topTab;
                } else if (GameCanvas.consumeKey(262144)) {
                    // Leaving the shop from the craft scene also clears inBattle before both scene
                    // flags are reset.
                    if (inCraftScene) {
                        GameCanvas.inBattle = false;
                    }

                    DialogPanel.reset();
                    this.topTab = 0;
                    this.subCursor = 0;
                    inShop = false;
                    inCraftScene = false;
                }
            } else if (this.topTab == 0) {
                handleBuyMenu();
            } else {
                handleBagMenu();
            }
        }
    }

    // ==================== 副将界面渲染 ====================

    private void drawGeneralMenu(Graphics g) {
        // The panel view re-fills optionTable from popup 50 on every frame, so the row actions
        // handled in updateFrame() always match the drawn labels.
        if (inGeneralPanel) {
            setPopupOptions(50);
            drawEquipFrameAlt(g, 32, 48, 176, 204);
            DialogPanel.drawOutlinedRect(g, 52, 176, 130, 55, 10992295, 10992295);

            int[] imgList = new int[] { 1, 2, 9, 7, 11, 13, 15, 12, 8 };

            // The banner is drawn only when PlayerState.getSelectedGeneral() returns an index of 0
            // or more.
            if (PlayerState.getSelectedGeneral() >= 0) {
                DialogPanel.drawOutlinedRect(g, 48, 68, 80, 100, 0, 10992295);
                Assets.setClip(g, 49, 69, 78, 98);
                GameCanvas.drawBanner(g, 32, 68, 0, 20);
            }

            // 绘制选项
            if (this.cursor >= 0) {
                DialogPanel.drawItemIcon(g, 142, this.cursor * 24 + 70, 1, 0, false, false);
            }

            for (int i = 0; i < optionCount; i++) {
                this.panel.drawGlyphCentered(g, optionTable[i][0], 150, i * 24 + 76, 0, 20);
            }

            // 绘制属性
            this.panel.drawGlyphCentered(g, 0, 62, 185, 0, 20);
            DialogPanel.drawNumber(g, SubGeneral.slotStates[SubGeneral.selectedIndex][1], 107, 187, 0, 1);
            this.panel.drawGlyphCentered(g, 1, 62, 210, 0, 20);
            DialogPanel.drawNumber(g, SubGeneral.statTable[SubGeneral.selectedIndex][0], 107, 212, 0, 1);
            this.panel.drawGlyphCentered(g, 3, 132, 180, 0, 20);
            DialogPanel.drawNumber(g, SubGeneral.statTable[SubGeneral.selectedIndex][1], 177, 182, 0, 1);
            this.panel.drawGlyphCentered(g, 97, 132, 198, 0, 20);
            DialogPanel.drawNumber(g, SubGeneral.statTable[SubGeneral.selectedIndex][2], 177, 200, 0, 1);
            this.panel.drawGlyphCentered(g, 94, 132, 216, 0, 20);
            DialogPanel.drawNumber(g, SubGeneral.statTable[SubGeneral.selectedIndex][3], 177, 218, 0, 1);

            // The cost dialog shows while the upgrade confirm is pending: menuState 36 with
            // subCursor set to 0 by the panel's first confirm.
            if ((this.subCursor >= 0) && (menuState == 36)) {
                drawCostDialog(g, 36, quantity, new int[] { 23, 22 }, this.confirmYes ? 0 : 1);
            }
        } else {
            drawEquipFrameAlt(g, 32, 48, 176, 204);
            drawGeneralGrid(g);
        }
    }

    private void drawGeneralGrid(Graphics g) {
        if (!inMenu && !this.showingMessage && this.needsRedraw) {
            this.needsRedraw = false;

            String msg = new String();
            DialogPanel.openTextPanel(null, inShop ? "" : msg, 58, 177, 114, 49, 0, false);
        }

        // Detail text is built only for generals whose state is not 0. Any other case resets the
        // dialog panel.
        if (inMenu && (SubGeneral.slotStates[this.cursor][0] != 0)) {
            if ((this.cursor != -1) && (this.cursor < 9) && this.needsRedraw) {
                this.needsRedraw = false;

                int i = this.cursor;

                String msg = new StringBuffer().append("`sH").append(SubGeneral.generalNames[i]).append("`d").toString();
                // The four stats come from SubGeneral.statTable row i in order, and the biography
                // follows on its own line.
                msg = new StringBuffer().append(msg).append("\n\u4f53\u529b\uff1a`cff0000").append(SubGeneral.statTable[i][0]).toString();
                msg = new StringBuffer().append(msg).append("\t`c000000\u6b66\u529b\uff1a`cff0000").append(SubGeneral.statTable[i][1]).append("`d").toString();
                msg = new StringBuffer().append(msg).append("\n\u667a\u529b\uff1a`cff0000").append(SubGeneral.statTable[i][2]).toString();
                msg = new StringBuffer().append(msg).append("`c000000\t\u9b45\u529b\uff1a`cff0000").append(SubGeneral.statTable[i][3]).append("`d").toString();

                DialogPanel.openTextPanel(null, new StringBuffer().append(msg).append("\n").append(SubGeneral.biographies[i]).append("`d").toString(), 55 + 5, 174 + 5, 124 - 10, 59 - 10, 0, false);
            }
        } else {
            DialogPanel.reset();
        }

        DialogPanel.drawOutlinedRect(g, 53, 172, 124, 59, 0, 13682879);
        this.panel.frame(g);

        int generalIndex = 0; // 当前副将索引
        Assets.clipScreen(g);

        // generalIndex walks the nine generals in grid order. Each state picks an icon and a
        // badge.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                DialogPanel.drawOutlinedRect(g, j * 44 + 57, i * 31 + 77, 29, 28, 0, 4917517);
                g.setColor(16711680);

                // State 0 draws the last entry of generalIconOrder, which is shared by every
                // general that has not been obtained.
                if (SubGeneral.slotStates[generalIndex][0] == 0) {
                    GameCanvas.drawSpriteRow(g, this.canvas.borderImage, generalIconOrder[generalIconOrder.length - 1], j * 44 + 57 + 1, i * 31 + 77 + 1, 28);
                    generalIndex++;
                } else if (SubGeneral.slotStates[generalIndex][0] == 3) {
                    GameCanvas.drawSpriteRow(g, this.canvas.borderImage, generalIconOrder[generalIndex], j * 44 + 57 + 1, i * 31 + 77 + 1, 28);
                    DialogPanel.drawItemIcon(g, j * 44 + 57 + 17, i * 31 + 77 + 3, 3, 10, false, false);
                    generalIndex++;
                } else if (SubGeneral.slotStates[generalIndex][0] == 2) {
                    // State 2 draws from lockedImage. lockedFrames maps icon 7 to frame 0, icon 6
                    // to 1 and icon 3 to 2, and any other icon to frame 0.
                    int[] lockedFrames = new int[9];
                    lockedFrames[7] = 0;
                    lockedFrames[6] = 1;
                    lockedFrames[3] = 2;
                    GameCanvas.drawSpriteRow(g, this.canvas.lockedImage, lockedFrames[generalIconOrder[generalIndex]], j * 44 + 57 + 1, i * 31 + 77 + 1, 28);
                    generalIndex++;
                } else if (SubGeneral.slotStates[generalIndex][0] == 1) {
                    GameCanvas.drawSpriteRow(g, this.canvas.borderImage, generalIconOrder[generalIndex], j * 44 + 57 + 1, i * 31 + 77 + 1, 28);
                    generalIndex++;
                } else if (SubGeneral.slotStates[generalIndex][0] == 4) {
                    GameCanvas.drawSpriteRow(g, this.canvas.borderImage, generalIconOrder[generalIndex], j * 44 + 57 + 1, i * 31 + 77 + 1, 28);
                    DialogPanel.drawItemIcon(g, j * 44 + 57 + 17, i * 31 + 77 + 3, 3, 11, false, false);
                    generalIndex++;
                } else if (SubGeneral.slotStates[generalIndex][0] == 5) {
                    GameCanvas.drawSpriteRow(g, this.canvas.borderImage, generalIconOrder[generalIndex], j * 44 + 57 + 1, i * 31 + 77 + 1, 28);
                    DialogPanel.drawItemIcon(g, j * 44 + 57 + 17, i * 31 + 77 + 3, 3, 9, false, false);
                    generalIndex++;
                }
            }
        }

        // 绘制光标
        if (this.cursor >= 0) {
            if (inMenu) {
                this.detailIndex = this.cursor + 3;
                int actualCursor = this.cursor;

                // Like the other grids, cursor values past the last row are drawn in the bottom
                // row.
                if (actualCursor >= 9) {
                    actualCursor = actualCursor % 3 + 6;
                }

                int dstX = actualCursor % 3 * 44 + 57;
                int dstY = actualCursor / 3 * 31 + 77;

                approachCursor(dstX, dstY);

                if (menuState <= 0) {
                    drawCursor(g, dstX, dstY, 32, 31);
                }
            }

            this.snapCursor = true;

            // While the popup is open its rows are rebuilt from the cursor's state each frame:
            // state 1 uses popup 18, 2 uses 17, 5 uses 51 and 4 uses 52.
            if (this.subCursor >= 0) {
                if (SubGeneral.slotStates[this.cursor][0] == 1) {
                    setPopupOptions(18);
                } else if (SubGeneral.slotStates[this.cursor][0] == 2) {
                    setPopupOptions(17);
                } else if (SubGeneral.slotStates[this.cursor][0] == 5) {
                    setPopupOptions(51);
                } else if (SubGeneral.slotStates[this.cursor][0] == 4) {
                    setPopupOptions(52);
                }

                drawSubMenu(g);
            }
        }

        // 升级/复活确认框
        if ((this.buttonCursor >= 0) && (menuState == 36)) {
            drawCostDialog(g, 36, quantity, new int[] { 23, 22 }, this.confirmYes ? 0 : 1);
        } else if ((this.buttonCursor >= 0) && (menuState == 35)) {
            drawCostDialog(g, 35, quantity, new int[] { 23, 22 }, this.confirmYes ? 0 : 1);
        }
    }

    /**
     * Draws whichever view is active. The tabbed menu takes priority, then the city map, the
     * system menu, the craft shop, loot and the general panel. Inside the menu the header strip
     * marks the tab whose SortOrder.order entry equals topTab, and a switch draws the body.
     */
    public final void paint(Graphics g) {
        if (GameCanvas.menuOpen) {
            drawEquipFrame(g, 32, 48, 176, 204);

            int[] headerIcons = new int[] { 0, 1, 2, 3, 4, 5 };

            g.setColor(0);

            for (int i = 0; i < 6; i++) {
                Assets.setClip(g, i * 26 + 40, 48, 26, 15);

                // Header position i stands for tab SortOrder.order[i]. This is the same table
                // updateFrame() uses to turn tabCursor into topTab.
                if (SortOrder.order[i] == this.topTab) {
                    DialogPanel.drawIconFrame(g, i * 26 + 42, 48, headerIcons[i]);

                    if (inMenu) {
                        DialogPanel.drawItemIcon(g, i * 26 + 50, 63, 4, 1, false, false);
                    } else {
                        DialogPanel.drawStatusItem(g, i * 26 + 50, 63, 4, false, false);
                    }
                } else {
                    this.panel.drawGlyphStringAt(g, headerIcons[i] + 86, 3, i * 26 + 47, 50, 0, 0);
                }
            }

            switch (this.topTab) {
            case 0: // 属性
                DialogPanel.drawOutlinedRect(g, 53, 74, 48, 50, 0, 8422763);
                DialogPanel.drawItemIcon(g, 53, 74, 3, 8, false, false);

                DialogPanel.drawOutlinedRect(g, 126, 73, 45, 16, 12237464, 12237464);
                DialogPanel.drawOutlinedRect(g, 112, 91, 73, 33, 12237464, 12237464);
                DialogPanel.drawOutlinedRect(g, 53, 128, 66, 70, 12237464, 12237464);
                DialogPanel.drawOutlinedRect(g, 121, 128, 66, 70, 12237464, 12237464);
                DialogPanel.drawOutlinedRect(g, 53, 201, 134, 30, 12237464, 12237464);

                Assets.clipScreen(g);
                DialogPanel.drawItemIcon(g, 104, 73, 3, 4, false, false);
                DialogPanel.drawItemIcon(g, 104, 91, 3, 5, false, false);
                DialogPanel.drawItemIcon(g, 193, 73, 3, 4, true, false);
                DialogPanel.drawItemIcon(g, 193, 91, 3, 5, true, false);

                this.panel.drawGlyphCentered(g, 0, 127, 75, 0, 20);
                this.panel.drawGlyphCentered(g, 1, 113, 94, 0, 20);
                this.panel.drawGlyphCentered(g, 97, 113, 110, 0, 20);

                // Drawn values come from gameState getters on every frame, so changes made by
                // equipping show without any refresh step.
                DialogPanel.drawNumber(g, GameCanvas.gameState.luck, 161, 77, 2, 7);
                DialogPanel.drawNumber(g, GameCanvas.gameState.hp, 160, 95, 2, 1);
                DialogPanel.drawNumber(g, GameCanvas.gameState.getMaxHp(), 160, 95, 2, 2);
                DialogPanel.drawNumber(g, GameCanvas.gameState.mp, 160, 111, 2, 1);
                DialogPanel.drawNumber(g, GameCanvas.gameState.getMaxMp(), 160, 111, 2, 2);

                this.panel.drawGlyphCentered(g, 3, 63, 143, 0, 20);
                this.panel.drawGlyphCentered(g, 4, 63, 173, 0, 20);
                DialogPanel.drawNumber(g, GameCanvas.gameState.getDefense(), 113, 145, 2, 1);
                DialogPanel.drawNumber(g, GameCanvas.gameState.getCritDamage(), 113, 175, 2, 1);

                this.panel.drawGlyphCentered(g, 5, 133, 178, 0, 20);
                this.panel.drawGlyphCentered(g, 6, 133, 158, 0, 20);
                this.panel.drawGlyphCentered(g, 7, 133, 138, 0, 20);

                DialogPanel.drawNumber(g, GameCanvas.gameState.getCritChance(), 183, 140, 2, 1);
                DialogPanel.drawNumber(g, GameCanvas.gameState.getAttack(), 183, 160, 2, 1);
                DialogPanel.drawNumber(g, GameCanvas.gameState.getEvasion(), 183, 180, 2, 1);

                DialogPanel.drawItemIcon(g, 63, 218, 3, 1, false, false);
                DialogPanel.drawItemIcon(g, 91, 218, 3, 3, false, false);
                DialogPanel.drawOutlinedRect(g, 110, 218, 70, 11, 0, 10788727);

                DialogPanel.drawItemIcon(g, 63, 202, 3, 0, false, false);
                DialogPanel.drawItemIcon(g, 91, 202, 3, 2, false, false);
                DialogPanel.drawOutlinedRect(g, 110, 203, 70, 11, 0, 10788727);

                DialogPanel.drawNumber(g, SubGeneral.moraleValue, 170, 204, 2, 1);
                DialogPanel.drawNumber(g, GameCanvas.gameState.goldAmount, 170, 219, 2, 1);
                break;

            case 1: { // 背包
                int detailTop;

                // The detail panel goes above the grid (y 65) when the cursor is below the first
                // visible row, and below it (y 179) otherwise, so it does not cover the cursor.
                if (this.rowCursor >= 0) {
                    if ((this.cursor - this.scrollOffset) > 0) {
                        detailTop = 65;
                    } else {
                        detailTop = 179;
                    }
                } else if (this.cursor > 6) {
                    detailTop = 65;
                } else {
                    detailTop = 179;
                }

                // 装备栏
                DialogPanel.drawOutlinedRect(g, 68, 83, 104, 40, 655364, 14345392);
                DialogPanel.drawOutlinedRect(g, 70, 97, 100, 24, 655364, 10992295);
                this.panel.drawGlyphCentered(g, 8, 120, 84, 0, 17);

                drawEquipSlot(g, 73, 100, 0);
                drawEquipSlot(g, 111, 100, 1);
                drawEquipSlot(g, 149, 100, 2);

                DialogPanel.drawOutlinedRect(g, 91, 126, 61, 15, 655364, 14345392);
                this.panel.drawGlyphCentered(g, 9, 121, 127, 0, 17);

                // 背包列表
                DialogPanel.drawOutlinedRect(g, 59, 144, 119, 81, 655364, 10992295);

                drawInventoryGrid(g, 62, 147);
                this.mainBar.draw(g, 186, 144, this.cursor / 6);

                if (!this.slotPickerOpen) {
                    if ((this.cursor >= 0) && (this.rowCursor == -1)) {
                        this.detailIndex = this.cursor + 3;
                        int actualCursor = this.cursor;

                        if (actualCursor >= 24) {
                            actualCursor = actualCursor % 6 + 18;
                        }

                        // The bag grid here is drawn at (62, 147). These targets land on its cells
                        // after drawCursor() subtracts 1.
                        int dstX = actualCursor % 6 * 19 + 61 + 1;
                        int dstY = actualCursor / 6 * 19 + 146 + 1;

                        approachCursor(dstX, dstY);

                        if ((optionCount <= 0) && (menuState <= 1)) {
                            drawCursor(g, this.cursorX, this.cursorY, 20, 20);
                        }

                        if (menuState == 1) {
                            int markerCell = this.selectedItem - ((this.cursor >= 24 ? this.cursor / 6 : 3) - 3) * 6;
                            int markerRow = markerCell / 6;

                            if ((markerRow >= 0) && (markerRow < 4)) {
                                int markerX = this.gridOriginX + markerCell % 6 * 19;
                                int markerY = markerCell / 6 * 19 + this.gridOriginY;
                                DialogPanel.drawArrowPad(g, markerX, markerY, 20, 20);
                            }
                        } else if (menuState > 1) {
                            drawCursor(g, dstX, dstY, 20, 20);
                        }
                    } else if ((this.cursor >= 0) && (this.rowCursor >= 0)) {
                        this.detailIndex = this.cursor;
                        drawCursor(g, 61, (this.cursor - this.scrollOffset) * 26 + 146, 132, 24);
                    } else {
                        this.detailIndex = -1;

                        if (inMenu) {
                            if (this.rowCursor > -2) {
                                drawCursor(g, 101, 127, 63, 18);
                            } else if (this.buttonCursor >= 0) {
                                this.detailIndex = this.buttonCursor;
                                // buttonCursor % 5 * 38 + 73 gives 73, 111 and 149, the x
                                // positions of the three drawEquipSlot() frames.
                                drawCursor(g, this.buttonCursor % 5 * 38 + 73, 100, 20, 20);
                            }
                        }
                    }

                    this.snapCursor = true;
                }

                if (this.slotPickerOpen) {
                    // 快捷栏选择框
                    this.panel.drawPanelStyle(g, 2, 61, 121, 118, 58, 0);
                    Assets.clipScreen(g);
                    this.panel.drawTextAligned(g, GameCanvas.getTableRow(29), 2, 66, 129, 108, 42, 17, true);

                    // The red outline shows while blinkTick is 5 or less and hides until blinkTick
                    // passes 10, when the count restarts, which makes it blink.
                    if (this.blinkTick > 5) {
                        if (this.blinkTick > 10) {
                            this.blinkTick = 0;
                        }
                    } else {
                        Assets.clipScreen(g);
                        g.setColor(16711680);
                        g.drawRect(66, 149, 106, 21);
                    }

                    this.blinkTick++;
                    // subCursor / 4 picks which group of menu items to show, and subCursor % 4
                    // places the cursor on one of four 24 px cells.
                    this.panel.drawMenuItems(g, 67, 170, this.subCursor / 4);
                    drawCursor(g, this.subCursor % 4 * 24 + 76, 149, 24, 24);
                } else if ((menuState != 29) && (menuState != 26) && (menuState != 28) && (menuState != 27) && (this.detailIndex != -1) && (GameCanvas.gameState.getItemAt(this.detailIndex) != null)) {
                    int detailY = detailTop + 5;

                    // The detail text is rebuilt only when needsRedraw is set. The bevel box and
                    // frame are drawn on every frame.
                    if (this.needsRedraw) {
                        this.needsRedraw = false;
                        showItemDetail(GameCanvas.gameState.getItemAt(this.detailIndex), 49, detailY, 144, 46);
                    }

                    this.panel.drawBevelBox(g, 44, detailTop, 154, 56, 0);
                    this.panel.frame(g);
                }

                if (!inShop) {
                    drawSubMenu(g);
                } else {
                    drawQuantityDialog(g, 9, quantity, new int[] { 23, 22 }, this.confirmYes ? 0 : 1);
                }

                if (menuState == 9) {
                    drawQuantityDialog(g, 9, quantity, new int[] { 23, 22 }, this.confirmYes ? 0 : 1);
                    break;
                }

                if (menuState == 19) {
                    drawConfirmDialog(g, GameCanvas.helpLabels[20], new int[] { 23, 22 }, this.confirmYes ? 0 : 1, -1);
                    break;
                }

                if (menuState == 3) {
                    drawConfirmDialog(g, GameCanvas.helpLabels[3], new int[] { 23, 22 }, this.confirmYes ? 0 : 1, -1);
                    break;
                }

                if ((menuState != 26) && (menuState != 29) && (menuState != 28) && (menuState != 27)) {
                    break;
                }

                // A result deferred by showResultText is shown while one of the stone or equipment
                // states (26 to 29) is active.
                if (this.showResultText) {
                    showResultPanel();
                }

                this.panel.frame(g);

                // Without an active popup, those states fall back to 0 after one frame.
                if (!this.subMenuActive) {
                    menuState = 0;
                }

                break;
            }

            case 2: // 技能
                if (this.needsRedraw && (this.cursor >= 0)) {
                    this.needsRedraw = false;
                    int i = this.cursor;
                    String title = new String();
                    this.skillInfo = "";
                    this.skillInfo = new StringBuffer().append(this.skillInfo).append(SkillData.skillNames[i]).toString();
                    // The skill line shows the current level over a fixed maximum of 9, followed
                    // by cost and cooldown from gameState.
                    this.skillInfo = new StringBuffer().append(this.skillInfo).append("`sR`c0aa90a").append(GameCanvas.gameState.skillLevels[i]).append("/").append(9).append("`d").toString();
                    this.skillInfo = new StringBuffer().append(this.skillInfo).append("\n\u6d88\u8017\uff1a`c0aa90a ").append(GameCanvas.gameState.getSkillCost(i)).append("`d").toString();
                    this.skillInfo = new StringBuffer().append(this.skillInfo).append("\t\u51b7\u5374\uff1a`c0aa90a ").append(GameCanvas.gameState.getSkillCooldown(i)).append("\u79d2").append("`d").toString();
                    this.skillInfo = new StringBuffer().append(this.skillInfo).append("\n`cff0000").append(SkillData.skillSources[i]).append("`d").toString();
                    this.skillInfo = new StringBuffer().append(this.skillInfo).append("\n").append(SkillData.skillDescriptions[i]).toString();
                    DialogPanel.openConfirmDialog(null, this.skillInfo, title, 63, 183, 113, 37, 0, false);
                }

                DialogPanel.drawOutlinedRect(g, 58, 178, 123, 47, 0, 13682879);
                this.panel.frame(g);

                if ((this.cursor == -1) && inMenu && ((GameCanvas.frameCounter % 3) == 0)) {
                    if (this.blinkPhase > 1) {
                        this.blinkPhase = 0;
                    } else {
                        this.blinkPhase++;
                    }
                }

                this.mainBar.draw(g, 186, 83, this.cursor);

                if (this.rowCursor == 1) {
                    // rowCursor 1 shows counts from partyBar. Any other rowCursor shows mainBar's
                    // count.
                    DialogPanel.drawNumber(g, this.cursor < 0 ? 0 : this.cursor + 1, 314, 224, 0, 1);
                    DialogPanel.drawNumber(g, this.partyBar.count, 314, 224, 0, 2);
                } else {
                    DialogPanel.drawNumber(g, this.cursor < 0 ? 0 : this.cursor + 1, 271, 238, 0, 1);
                    DialogPanel.drawNumber(g, this.mainBar.count, 271, 238, 0, 2);
                }

                drawSkillList(g, 59, 81, 122, 17);

                // State 20 is the forge confirm that updateFrame() opens from the skill list.
                if (menuState == 20) {
                    drawConfirmDialog(g, "\u662f\u5426\u6253\u9020\u795e\u5668?", new int[] { 23, 22 }, this.confirmYes ? 0 : 1, -1);
                }
                break;

            case 3:
                drawGeneralGrid(g);
                break;

            case 4: // 商店
                drawItemList(g);
                break;

            case 5:
                drawSystemMenu(g);
                break;

            case 8:
                drawCollectionGrid(g);
                break;

            default:
                break;
            }
        } else if (GameCanvas.enhanceConfirm) {
            drawCityMap(g);
        } else if (GameCanvas.systemMenuOpen) {
            drawSystemMenu(g);
        } else if (inCraftScene) {
            if (inShop) {
                drawEquipFrame(g, 32, 48, 176, 204);
                drawItemList(g);
            }
        } else if (GameCanvas.lootOpen) {
            if (this.showResultText) {
                showResultPanel();
            }

            this.panel.frame(g);
        } else if (GameCanvas.generalPanelOpen) {
            drawGeneralMenu(g);
        }
    }

    /**
     * Receives a dialog's choice. menuId is the fourth argument of the DialogPanel.openListDialog
     * call that opened it, and index is the chosen row (0 is the first option, such as yes). The
     * enhance, inlay, forge and buy flows pass state through pendingAction, targetItemId,
     * targetCount, pendingCost and successRate.
     */
    public final void onMenuSelect(int menuId, int index) {
        if (menuId == 18) {
            GameCanvas.enterStage(index);
        } else if (menuId == 1) {
            // 强化
            this.pendingAction = 1;

            // Stones follow the list opened from bag state 26. The row picks forgeTargets[index]
            // and the rate computed for that row.
            switch (index) {
            case 0: {
                int numID = forgeTargets[index];
                int num = GameCanvas.gameState.countItems(numID / 1000, numID % 1000);
                this.targetItemId = numID;
                this.successRate = this.successRates[index];

                if (num <= 0) {
                    // Row 0 has no auto-buy: with none held, dialog 9 sends yes to
                    // PromoDialog.showStonePrompt(). Rows 1 to 3 use dialog 4, the auto-buy, with
                    // pendingCost set to one stone.
                    DialogPanel.openListDialog("`sH\u60a8\u7684\u6750\u6599\u4e0d\u8db3`d\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70?", yesNoOptions, 156, 9, false);
                    break;
                }

                openEnhanceConfirm();
                break;
            }

            case 1:
            case 2:
            case 3: {
                int numID = forgeTargets[index];
                int num = GameCanvas.gameState.countItems(numID / 1000, numID % 1000);
                this.pendingCost = PlayerState.itemCost(numID);
                this.targetItemId = numID;
                this.targetCount = 1;
                this.successRate = this.successRates[index];

                if (num <= 0) {
                    DialogPanel.openListDialog("`sH\u60a8\u7684\u6750\u6599\u4e0d\u8db3`d\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70?", yesNoOptions, 156, 4, false);
                    break;
                }

                openEnhanceConfirm();
                break;
            }

            default:
                break;
            }
        } else if (menuId == 2) {
            // 镶嵌
            this.pendingAction = 2;
            // Inlay gems follow the gemEffects list, so row index picks enhanceTargets[index].
            int numID = enhanceTargets[index];
            int num = GameCanvas.gameState.countItems(numID / 1000, numID % 1000);
            this.pendingCost = PlayerState.itemCost(numID);
            this.targetItemId = numID;
            this.targetCount = 1;

            if (num <= 0) {
                DialogPanel.openListDialog("`sH\u60a8\u7684\u6750\u6599\u4e0d\u8db3`d\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70?", yesNoOptions, 156, 4, false);
            } else {
                openInlayConfirm();
            }
        } else if (menuId == 11) {
            if (index == 0) {
                PromoDialog.showInlayPrompt();
            } else {
                cancel();
            }
        } else if (menuId == 7) {
            // 打造
            if (index == 0) {
                refreshCraftChances();
                // Lists each material as held over needed. Each short material overwrites the
                // auto-buy target with the missing amount and its cost, so the last short one in
                // ingredient order is the one that gets bought.
                int formulaIndex = this.recipeIndex;
                int itemKind = BattleData.forgeRecipes[0][formulaIndex] / 1000;
                int itemType = BattleData.forgeRecipes[0][formulaIndex] % 1000;
                short matCount = BattleData.ingredientCount(itemKind, itemType);
                String text = BattleData.forgeChance[0][formulaIndex] <= 0 ? "`sH\u6750\u6599\u4e0d\u8db3`d" : "`sH\u9700\u8981\u6d88\u8017\u6750\u6599`d";

                for (int k = 0; k < matCount; k++) {
                    int mat = BattleData.ingredientItem(itemKind, itemType, k);
                    short need = BattleData.ingredientNeed(itemKind, itemType, k);
                    int own = GameCanvas.gameState.countItems(mat / 1000, mat % 1000);
                    text = new StringBuffer().append(text).append("\n\u9700\u8981:").append(BattleData.gemName(mat)).toString();
                    text = new StringBuffer().append(text).append("\t`c15b62c").append(own).append("/").append(need).append("`d").toString();
                    if (own < need) {
                        this.targetItemId = mat;
                        this.targetCount = need - own;
                        this.pendingCost = PlayerState.itemCost(this.targetItemId) * this.targetCount;
                    }
                }

                if (BattleData.forgeChance[0][formulaIndex] <= 0) {
                    String prompt = new StringBuffer().append(text).append("\n`sH\u662f\u5426\u81ea\u52a8\u8d2d\u4e70`d\n`sH\u7ee7\u7eed\u6253\u9020?").toString();
                    // When forgeChance says the recipe cannot be made, pendingAction 8 makes
                    // showResultPanel() retry tryForge() after the auto-buy of dialog 4.
                    this.pendingAction = 8;
                    DialogPanel.openListDialog(prompt, craftOptions, 156, 4, false);
                } else {
                    DialogPanel.openListDialog(text, craftOptions, 156, 8, false);
                }
            } else {
                closeDialog();
            }
        } else if (menuId == 17) {
            if (index == 0) {
                BattleData previous = this.player.getItemAt2(0);
                // selectedItemSlot - 3 turns the item index, where the first three are equipment,
                // back into a bag index. The slot 0 item is swapped with the one in that bag cell.
                this.player.setItemAt(this.player.selectedItemSlot - 3, 0);
                this.player.putItem(previous, this.player.selectedItemSlot - 3);
                this.player.refreshBonuses();
                GameCanvas.showMessage("\u6210\u529f\u88c5\u5907", 1, 0);
            }

            cancel();
        } else if (menuId == 8) {
            if (index == 0) {
                this.pendingAction = 8;
                tryForge(this.recipeIndex);
            } else {
                cancel();
            }
        } else {
            if (menuId == 5) {
                if (index != 0) {
                    closeDialog();
                    return;
                }

                // A yes on the loot enhance offer (dialog 5) falls through to openEnhanceConfirm()
                // at the end, using the successRate onLoot() set.
                this.pendingAction = 1;
            } else {
                if (menuId == 6) {
                    if (index == 0) {
                        this.pendingAction = 2;
                        openInlayConfirm();
                        return;
                    }

                    closeDialog();
                    return;
                }

                if (menuId == 12) {
                    PromoDialog.showDiscountPrompt();
                    return;
                }

                if (menuId == 10) {
                    PromoDialog.showSilverPrompt();
                    return;
                }

                if (menuId == 9) {
                    if (index == 0) {
                        PromoDialog.showStonePrompt();
                        return;
                    }

                    closeDialogFlags();
                    return;
                }

                if (menuId == 4) {
                    // 自动购买材料
                    if (index == 0) {
                        // Gold is checked first, and spendGold() runs only after tryAddItem()
                        // reports the items fitted, so a full bag costs nothing. On success
                        // showResultPanel() resumes the pending action.
                        if (this.player.goldAmount < this.pendingCost) {
                            showNotEnoughSilver();
                            return;
                        }

                        if (this.player.tryAddItem(this.targetItemId / 1000, this.targetItemId % 1000, this.targetCount)) {
                            this.player.spendGold(this.pendingCost);
                            showResultPanel();
                            return;
                        }

                        // A full-bag message closes through dialog 16 in loot mode and 15
                        // otherwise, matching the closeDialog() and closeDialogFlags() cases
                        // below.
                        DialogPanel.openListDialog("`sH\u80cc\u5305\u5df2\u6ee1!\n`sH\u8bf7\u9884\u7559\u81f3\u5c111\u683c\u7684\u7a7a\u95f4!", null, 156, this.lootMode ? 16 : 15, false);
                        return;
                    }

                    cancel();
                    return;
                }

                if (menuId == 3) {
                    if (index == 0) {
                        if (this.pendingAction == 1) {
                            BattleData item = GameCanvas.gameState.getItemAt(this.equipIndex);
                            int rate = this.successRate;

                            // The enhancement succeeds when GameCanvas.randomInt(0, 100) is at or
                            // below successRate. With a rate of 50, a roll of 50 succeeds and 51
                            // fails.
                            if (GameCanvas.randomInt(0, 100) <= rate) {
                                item.markEnhanced();
                                GameCanvas.gameState.refreshBonuses();
                                this.confirmYes = true;
                            } else {
                                item.markFailed();
                                this.confirmYes = false;
                            }

                            // A stone picked from the bag (27) is taken from its cell, and the
                            // cell is emptied with its last one. Otherwise one stone of that id is
                            // taken.
                            if (menuState == 27) {
                                BattleData stone = GameCanvas.gameState.getItemSlot(this.selectedItem);
                                stone.setCount(stone.count - 1);
                                if (stone.count <= 0) {
                                    GameCanvas.gameState.removeItemAt(this.selectedItem);
                                }
                            } else {
                                GameCanvas.gameState.removeItems(this.targetItemId / 1000, this.targetItemId % 1000, 1);
                            }

                            // The stone is used up whether the roll succeeds or fails. The result
                            // dialog then closes by lootMode.
                            GameCanvas.loadRecord(GameCanvas.pendingSaveKey);
                            DialogPanel.openListDialog(this.confirmYes ? "`sH\u606d\u559c\u60a8!\n`sH\u5f3a\u5316\u6210\u529f!" : "`sH\u592a\u9057\u61be\u4e86!\n`sH\u5f3a\u5316\u5931\u8d25!", null, 156, this.lootMode ? 16 : 15, false);
                            return;
                        }

                        if (this.pendingAction == 2) {
                            // The gem goes into the item at equipIndex, and one gem is then taken
                            // from the picked bag cell (state 28) or by id.
                            PlayerState.insertGem(this.targetItemId, GameCanvas.gameState.getItemAt(this.equipIndex));

                            if (menuState == 28) {
                                BattleData gem = GameCanvas.gameState.getItemSlot(this.selectedItem);
                                gem.setCount(gem.count - 1);
                                if (gem.count <= 0) {
                                    GameCanvas.gameState.removeItemAt(this.selectedItem);
                                }
                            } else {
                                GameCanvas.gameState.removeItems(this.targetItemId / 1000, this.targetItemId % 1000, 1);
                            }

                            this.confirmYes = true;
                            DialogPanel.openListDialog("`sH\u606d\u559c\u60a8!\n\u9576\u5d4c\u6210\u529f!", null, 156, this.lootMode ? 16 : 15, false);
                        }

                        return;
                    }

                    // A no on the final confirm only shows a closing message. No stone is used.
                    DialogPanel.openListDialog("\u60a8\u9519\u8fc7\u4e86\uff0c\u4f7f\u88c5\u5907\u53d8\u5f3a\u5927\u7684\u673a\u4f1a\uff0c\u592a\u53ef\u60dc\u4e86!", null, 156, this.lootMode ? 16 : 15, false);
                    return;
                }

                if (menuId == 15) {
                    closeDialogFlags();
                    return;
                }

                if (menuId == 16) {
                    closeDialog();
                    return;
                }

                if (menuId == 13) {
                    this.pendingAction = 2;
                    // equipSlots turns the chosen row of openEquipChoice() back into an equipment
                    // index.
                    this.equipIndex = this.equipSlots[index];
                    openInlayConfirm();
                    return;
                }

                if (menuId != 14) {
                    return;
                }

                this.pendingAction = 1;
                this.equipIndex = this.equipSlots[index];
                short curEnhance = GameCanvas.gameState.getItemAt(this.equipIndex).enhance;
                // Same rate rule as handleBagMenu(): base rate * 10 less 10 per level, 100 when
                // the base is 100, and never below 0.
                this.successRate = (BattleData.baseRate(this.targetItemId) * 10) - (curEnhance * 10);

                if (BattleData.baseRate(this.targetItemId) == 100) {
                    this.successRate = 100;
                }

                if (this.successRate < 0) {
                    this.successRate = 0;
                }

                if (curEnhance > 9) {
                    GameCanvas.showMessage("\u88c5\u5907\u5df2\u8fbe\u5230\u9876\u7ea7", 1, 0);
                    closeDialogFlags();
                    return;
                }
            }

            // Reached by dialogs 5 and 14 once pendingAction is 1 and the rate is set.
            openEnhanceConfirm();
        }
    }

    /**
     * Handles a drop. With displayOnly set, it only records a pending purchase of the drop (17).
     * Otherwise it takes the drop from the monster and the drop table, then offers a follow-up
     * based on the drop's category.
     */
    public final void onLoot(Unit targetMonster, int index, boolean displayOnly) {
        // With no free bag slot the drop is left where it is and the loot dialog closes.
        if (GameCanvas.gameState.countFreeSlots() <= 0) {
            GameCanvas.showMessage("\u88c5\u5907\u5df2\u8fbe\u5230\u9876\u7ea7", 1, 0);
            closeDialog();
        } else if (displayOnly) {
            // 仅显示
            this.lootMode = true;
            this.pendingAction = 17;
            this.targetItemId = BattleData.drops[index];
            this.targetCount = 1;
        } else {
            short dropId = BattleData.drops[index];

            // 移除掉落物
            targetMonster.disabled = true;
            targetMonster.params[0] = -1;
            BattleData.drops[index] = -1;
            this.targetItemId = dropId;
            this.detailIndex = 0;
            this.lootMode = true;

            int kind = dropId / 1000;
            int type = dropId % 1000;

            String text = new StringBuffer().append("`sH\u83b7\u5f97").append(BattleData.itemName(kind, type)).append("`d").toString();

            // Stones (kind 4) with type above 6 offer to enhance and lower types offer to inlay,
            // both aimed at the item getItemAt(0). Any other non-zero kind offers forging, with
            // recipeIndex from PlayerState.findItemIndex().
            if (kind != 0) {
                if (kind == 4) {
                    this.equipIndex = this.detailIndex;

                    if (type > 6) {
                        short curEnhance = GameCanvas.gameState.getItemAt(this.detailIndex).enhance;
                        this.successRate = (BattleData.baseRate(this.targetItemId) * 10) - (curEnhance * 10);

                        if (BattleData.baseRate(this.targetItemId) == 100) {
                            this.successRate = 100;
                        }

                        if (this.successRate < 0) {
                            this.successRate = 0;
                        }

                        // Above +9 only the gain message is shown, because a further enhancement
                        // would be refused anyway.
                        if (curEnhance > 9) {
                            DialogPanel.openListDialog(text, null, 156, this.lootMode ? 16 : 15, false);
                        } else {
                            DialogPanel.openListDialog(new StringBuffer().append(text).append("\n\n`sH\u662f\u5426\u5f3a\u5316\u5f53\u524d\u6b66\u5668?").toString(), yesNoOptions, 156, 5, false);
                        }

                        // The stone is added after the dialog opens. The confirm flows then find
                        // it through countItems() and removeItems().
                        this.player.tryAddItem(kind, type, 1);
                    } else {
                        DialogPanel.openListDialog(new StringBuffer().append(text).append("\n\n`sH\u662f\u5426\u9576\u5d4c\u5f53\u524d\u6b66\u5668?").toString(), yesNoOptions, 156, 6, false);
                        this.player.tryAddItem(kind, type, 1);
                    }
                } else {
                    DialogPanel.openListDialog(new StringBuffer().append(text).append("\n\n`sH\u662f\u5426\u6253\u9020\u795e\u5668?").toString(), yesNoOptions, 156, 7, false);
                    this.recipeIndex = PlayerState.findItemIndex(dropId);
                }
            }
        }
    }

    /**
     * Closes the current result dialog by mode: loot dialogs use closeDialog() and bag dialogs use
     * closeDialogFlags(). It also clears GameCanvas.busy and any deferred result.
     */
    public final void cancel() {
        this.showResultText = false;
        GameCanvas.busy = false;

        if (this.lootMode) {
            closeDialog();
        } else {
            closeDialogFlags();
        }
    }

    /**
     * Takes the shared canvas, player state and painter from GameCanvas. Every draw and input
     * method reads these fields, so this must run before paint() or updateFrame().
     */
    public final void attachResources() {
        this.canvas = GameCanvas.getInstance();
        this.player = GameCanvas.gameState;
        this.panel = GameCanvas.painter;
        this.showEffectPreview = false;
    }

    /**
     * Each frame first resets battle state and refreshes every actor, then handles input for
     * whichever view paint() will draw, checking the flags in the same order.
     */
    public final void updateFrame() {
        this.player.resetBattleState();

        for (int i = 0; i < GameCanvas.actors.length; i++) {
            BattleUnit unit = GameCanvas.actors[i];
            unit.render(unit.actor, unit.facing, false);
            unit.onTurnStart();
            unit.hide();
            this.player.clearSkillSlots();
        }

        if (GameCanvas.menuOpen) {
            if (!inMenu) {
                // 切换标签页
                if (GameCanvas.consumeKey(4112)) {
                    this.cursor = -1;
                    this.needsRedraw = true;

                    // Tab positions wrap over 0 to 5, and SortOrder.order turns the position into
                    // topTab, so the tab order follows that table rather than the topTab numbers.
                    if (--tabCursor < 0) {
                        tabCursor = 5;
                    }

                    this.topTab = SortOrder.order[tabCursor];
                } else if (GameCanvas.consumeKey(8256)) {
                    this.cursor = -1;
                    this.needsRedraw = true;

                    if (++tabCursor > 5) {
                        tabCursor = 0;
                    }

                    this.topTab = SortOrder.order[tabCursor];
                } else if (GameCanvas.consumeKey(33024)) {
                    // Tab 0 never takes focus, and tab 7 takes focus only when
                    // gameState.questCount is above 0.
                    if ((this.topTab != 0) && ((this.topTab != 7) || (GameCanvas.gameState.questCount > 0))) {
                        inMenu = true;
                        this.cursor = 0;
                    }

                    if (this.topTab == 2) {
                        this.rowCursor = 0;
                        this.cursor = 0;
                        menuState = 0;
                        this.needsRedraw = true;
                    } else if (this.topTab == 4) {
                        inMenu = true;
                        this.cursor = 0;
                        this.rowCursor = -1;
                    } else if (this.topTab == 8) {
                        this.needsRedraw = true;
                        this.subCursor = 0;
                        this.cursor = 0;
                        this.rowCursor = 0;
                        this.rowMode = false;
                    } else if (this.topTab == 3) {
                        menuState = 0;
                        this.subCursor = -1;
                        this.buttonCursor = -1;
                        this.rowCursor = -1;
                        this.cursor = 0;
                        this.needsRedraw = true;
                    }
                } else if (GameCanvas.consumeKey(262144)) {
                    GameCanvas.menuOpen = false;
                    GameCanvas.inBattle = false;
                    tabCursor = 0;
                    this.topTab = 0;
                    DialogPanel.reset();
                    System.gc();
                    GameCanvas.pause(100);
                }

                // This runs on every frame while the strip has focus, so the cursors and bars of
                // the highlighted tab are always at their start when it is entered.
                if (this.topTab == 1) {
                    this.needsRedraw = true;
                    this.buttonCursor = 0;
                    this.cursor = -1;
                    this.rowCursor = -2;
                    initScrollBar(this.mainBar, 1, 76, 1, PlayerState.maxItemSlots / 6);
                    initScrollBar(this.partyBar, 1, 76, 1, 9);
                } else if (this.topTab == 2) {
                    this.needsRedraw = true;
                    this.rowCursor = 0;
                    // The skill bar's track is 81 px with 6 visible entries over the entries of
                    // the first BattleData.menuTable row.
                    initScrollBar(this.mainBar, 1, 81, 6, BattleData.menuTable[0].length);
                } else if (this.topTab == 7) {
                    this.needsRedraw = true;
                    initScrollBar(this.mainBar, 1, 72, 4, 10);
                } else if (this.topTab == 9) {
                    DialogPanel.reset();
                    this.needsRedraw = true;
                    this.rowCursor = 0;
                    refreshCraftChances();
                    initScrollBar(this.mainBar, 1, 140, 6, BattleData.forgeRecipes[0].length);
                } else if (this.topTab == 4) {
                    loadShopItems(GameCanvas.cityIndex);
                    initScrollBar(this.mainBar, 1, 76, 1, PlayerState.maxItemSlots / 6);
                    this.needsRedraw = true;
                }
            } else {
                switch (this.topTab) {
                case 1:
                    handleBagMenu();
                    break;

                case 2: // 技能
                    if (!this.showingMessage && (menuState == 0)) {
                        if (!GameCanvas.consumeKey(131072) && !GameCanvas.consumeKey(65568)) {
                            if (GameCanvas.consumeKey(262144)) {
                                this.scrollOffset = 0;
                                this.cursor = -1;
                                inMenu = false;
                                DialogPanel.reset();
                            } else if (GameCanvas.consumeKey(33024)) {
                                this.cursor++;

                                // The cursor stops at the last entry of the row. needsRedraw is
                                // set only when it actually moved, so the detail text is not
                                // rebuilt at the end of the list.
                                if (this.cursor > (BattleData.menuTable[this.rowCursor].length - 1)) {
                                    this.cursor = BattleData.menuTable[this.rowCursor].length - 1;
                                } else {
                                    this.needsRedraw = true;
                                }

                                scrollDownTo(this.cursor);
                            } else if (GameCanvas.consumeKey(16388) && (this.cursor >= 0)) {
                                this.cursor--;
                                scrollUpTo(this.cursor);
                                this.needsRedraw = true;

                                // Moving up past the first entry leaves the list and clears the
                                // detail panel.
                                if (this.cursor == -1) {
                                    this.rowCursor = -1;
                                    inMenu = false;
                                    DialogPanel.reset();
                                }
                            }
                        } else if ((this.cursor >= 0) && (PlayerState.itemSlots[this.rowCursor][this.cursor] == 0)) {
                            this.recipeIndex = this.cursor;
                            menuState = 20;
                            this.selectedItem = this.cursor;
                            this.needsRedraw = true;
                            this.confirmYes = true;
                        }

                        GameCanvas.resetInputFlags();
                    } else if (!this.showingMessage && (menuState == 20)) {
                        // 打造确认: yes goes on as dialog 7's yes does, to the recipe's materials.
                        if (!GameCanvas.consumeKey(131072) && !GameCanvas.consumeKey(65568)) {
                            if (GameCanvas.consumeKey(262144)) {
                                menuState = 0;
                            } else if (GameCanvas.consumeKey(16388) || GameCanvas.consumeKey(33024)) {
                                this.confirmYes = !this.confirmYes;
                            }
                        } else {
                            menuState = 0;

                            if (this.confirmYes) {
                                this.showingMessage = true;
                                // showingMessage blocks this tab's keys while the material dialog
                                // from onMenuSelect() case 7 is open.
                                onMenuSelect(7, 0);
                            }
                        }

                        GameCanvas.resetInputFlags();
                    }

                    break;

                case 3:
                    handleCharMenu();
                    break;

                case 4:
                    handleBuyMenu();
                    break;

                case 5:
                    handleSystemMenu();
                    break;

                case 8:
                    if (!this.showingMessage) {
                        if (GameCanvas.consumeKey(4112)) {
                            // The row boxes act as a fifth column between column 3 and column 0:
                            // left from column 0 or right from column 3 enters rowMode, and
                            // leaving it goes to column 3 (left) or column 0 (right).
                            if (this.rowMode) {
                                this.rowMode = false;
                                this.cursor = this.rowCursor * 4 + 3;
                            } else {
                                if ((this.cursor % 4) == 0) {
                                    this.rowCursor = this.cursor / 4;
                                    this.rowMode = true;
                                } else if ((this.cursor % 4) == 0) {
                                    this.cursor = this.cursor + 3;
                                    this.snapCursor = true;
                                } else {
                                    this.cursor = this.cursor - 1;
                                    this.snapCursor = false;
                                }

                                DialogPanel.reset();
                            }

                            this.needsRedraw = true;
                            break;
                        }

                        if (GameCanvas.consumeKey(8256)) {
                            if (this.rowMode) {
                                this.rowMode = false;
                                this.cursor = this.rowCursor * 4;
                            } else {
                                if (((this.cursor + 1) % 4) == 0) {
                                    this.rowCursor = this.cursor / 4;
                                    this.rowMode = true;
                                } else if ((this.cursor % 4) == 3) {
                                    this.cursor = this.cursor - 3;
                                    this.snapCursor = true;
                                } else {
                                    this.cursor = this.cursor + 1;
                                    this.snapCursor = false;
                                }

                                DialogPanel.reset();
                            }

                            this.needsRedraw = true;
                            break;
                        }

                        if (GameCanvas.consumeKey(33024)) {
                            if (menuState == 39) {
                                this.subCursor++;
                                this.subCursor = this.subCursor > 1 ? 0 : this.subCursor;
                            } else if (this.rowMode) {
                                this.rowCursor++;
                                this.rowCursor = this.rowCursor > 3 ? 0 : this.rowCursor;
                            } else {
                                // Down from row 3 wraps to row 0 (cursor - 12), and up from row 0
                                // either wraps by adding 12 or leaves the grid.
                                if ((this.cursor / 4) == 3) {
                                    this.cursor = this.cursor - 12;
                                    this.snapCursor = true;
                                } else {
                                    this.cursor = this.cursor + 4;
                                    this.snapCursor = false;
                                }

                                DialogPanel.reset();
                            }

                            this.needsRedraw = true;
                            break;
                        }

                        if (GameCanvas.consumeKey(16388)) {
                            if (menuState == 39) {
                                this.subCursor--;
                                this.subCursor = this.subCursor < 0 ? 1 : this.subCursor;
                            } else if (this.rowMode) {
                                this.rowCursor--;
                                this.rowCursor = this.rowCursor < 0 ? 3 : this.rowCursor;
                            } else {
                                if ((this.cursor / 4) == 0) {
                                    if (this.restoreCursor) {
                                        this.cursor = this.cursor + 12;
                                    } else {
                                        this.cursor = -1;
                                        inMenu = false;
                                    }

                                    this.snapCursor = true;
                                } else {
                                    this.cursor = this.cursor - 4;
                                    this.snapCursor = false;
                                }

                                DialogPanel.reset();
                            }

                            this.needsRedraw = true;
                            break;
                        }

                        // Back from prompt 39 only closes the prompt (menuState -1). Otherwise it
                        // leaves the grid.
                        if (!GameCanvas.consumeKey(131072) && !GameCanvas.consumeKey(65568)) {
                            if (GameCanvas.consumeKey(262144)) {
                                if (menuState == 39) {
                                    menuState = -1;
                                    break;
                                }

                                inMenu = false;
                                this.cursor = -1;
                                DialogPanel.reset();
                                this.needsRedraw = true;
                            }

                            break;
                        }

                        optionCount = 0;

                        // Answering yes sets the row's flag in collectionCounts column 4.
                        if (menuState == 39) {
                            if (this.subCursor == 0) {
                                BattleData.collectionCounts[this.rowCursor][4] = 1;
                                menuState = -1;
                                break;
                            }

                            menuState = -1;
                            break;
                        }

                        // The first confirm on a cell switches to that cell's row box. A confirm
                        // on a row box opens prompt 39 only when the row's flag in column 4 is 1.
                        if (!this.rowMode) {
                            this.rowMode = true;
                            this.rowCursor = this.cursor / 4;
                            break;
                        }

                        if (BattleData.collectionCounts[this.rowCursor][4] == 1) {
                            menuState = 39;
                        }
                    }

                    break;

                default:
                    break;
                }
            }
        } else if (GameCanvas.enhanceConfirm) {
            // 地图滚动
            if (!GameCanvas.consumeKey(262144) && !GameCanvas.consumeKey(1)) {
                if (GameCanvas.isAnyFlagSet(16388)) {
                    if (this.canScrollV && (this.mapScrollY < this.scrollPaddingValue)) {
                        this.mapScrollY += 5;
                    }
                } else if (GameCanvas.isAnyFlagSet(33024)) {
                    if (this.canScrollV && (this.mapScrollY > ((this.mapHeight - this.mapMaxY) + this.scrollPaddingValue))) {
                        this.mapScrollY -= 5;
                    }
                } else if (GameCanvas.isAnyFlagSet(4112)) {
                    if (this.canScrollH && (this.mapScrollX < this.scrollPaddingValue)) {
                        this.mapScrollX += 5;
                    }
                } else if (GameCanvas.isAnyFlagSet(8256) && this.canScrollH && (this.mapScrollX > ((this.mapWidth - this.mapMaxX) + this.scrollPaddingValue))) {
                    this.mapScrollX -= 5;
                }
            } else if (GameCanvas.systemMenuOpen) {
                GameCanvas.closeRequested = true;
                GameCanvas.enhanceConfirm = false;
            } else {
                this.canvas.closeMenu();
            }
        } else if (GameCanvas.systemMenuOpen) {
            handleSystemMenu();
        } else if (GameCanvas.generalPanelOpen) {
            // Entering the panel resets its cursors and unlocks input once, so later frames keep
            // the player's position.
            if (!inMenu) {
                inMenu = true;
                menuState = 0;
                this.subCursor = -1;
                this.needsRedraw = true;
                this.rowCursor = -1;
                this.cursor = 0;
                this.inputLocked = false;
            }

            if (inGeneralPanel) {
                if (!GameCanvas.consumeKey(131072) && !GameCanvas.consumeKey(65568)) {
                    if (GameCanvas.consumeKey(262144)) {
                        if (this.subCursor >= 0) {
                            this.subCursor = -1;
                        }

                        if (menuState > 0) {
                            this.subCursor = -1;
                            optionCount = 0;
                            menuState = 0;
                        } else {
                            GameCanvas.menuOpen = false;
                            GameCanvas.inBattle = false;
                            tabCursor = 0;
                            this.topTab = 0;
                            GameCanvas.generalPanelOpen = false;
                            GameCanvas.banner = null;
                            this.needsRedraw = false;
                            optionCount = 0;
                            inGeneralPanel = false;
                            inMenu = false;
                            this.cursor = -1;
                            DialogPanel.reset();
                        }
                    } else if (GameCanvas.consumeKey(16388)) {
                        // Up and down cycle the cursor over optionCount rows while no confirm is
                        // pending. With subCursor set, they flip the confirm buttons between 0 and
                        // 1.
                        if (this.subCursor == -1) {
                            this.cursor--;
                            this.cursor = this.cursor < 0 ? optionCount - 1 : this.cursor;
                        } else {
                            this.subCursor = this.subCursor == 1 ? 0 : 1;
                        }
                    } else if (GameCanvas.consumeKey(33024)) {
                        if (this.subCursor == -1) {
                            this.cursor++;
                            this.cursor = this.cursor > (optionCount - 1) ? 0 : this.cursor;
                        } else {
                            this.subCursor = this.subCursor == 1 ? 0 : 1;
                        }
                    }
                } else if ((menuState == 0) && (this.cursor != 1)) {
                    if (this.cursor < 0) {
                        return;
                    }

                    // State 34 sends the selected general back with applyCommand(1) and closes
                    // every menu flag. State 0 closes in the same way, and 38 returns from the
                    // panel to the grid at cursor 0.
                    if ((menuState = optionTable[this.cursor][1]) == 34) {
                        // 回营
                        if (PlayerState.getSelectedGeneral() >= 0) {
                            SubGeneral.applyCommand(1, PlayerState.getSelectedGeneral());
                        }

                        GameCanvas.menuOpen = false;
                        GameCanvas.inBattle = false;
                        tabCursor = 0;
                        this.subCursor = -1;
                        this.topTab = 0;
                        GameCanvas.generalPanelOpen = false;
                        this.needsRedraw = false;
                        inGeneralPanel = false;
                        GameCanvas.banner = null;
                        inMenu = false;
                        this.cursor = -1;
                        optionCount = 0;
                        menuState = 0;
                        DialogPanel.reset();
                    } else if (menuState == 0) {
                        GameCanvas.menuOpen = false;
                        GameCanvas.inBattle = false;
                        tabCursor = 0;
                        this.subCursor = -1;
                        this.topTab = 0;
                        GameCanvas.generalPanelOpen = false;
                        this.needsRedraw = false;
                        inGeneralPanel = false;
                        GameCanvas.banner = null;
                        inMenu = false;
                        this.cursor = -1;
                        optionCount = 0;
                        menuState = 0;
                        DialogPanel.reset();
                    } else if (menuState == 38) {
                        inGeneralPanel = false;
                        this.subCursor = -1;
                        optionCount = 0;
                        this.cursor = 0;
                        menuState = 0;
                    }
                } else if (menuState != 0) {
                    // 升级确认
                    if (this.subCursor == 0) {
                        // Same upgrade rule as handleCharMenu(): moraleValue must reach 100,
                        // otherwise the legendary prompt opens.
                        if (SubGeneral.moraleValue >= 100) {
                            GameCanvas.showMessage("\u526f\u5c06\u5df2\u5347\u7ea7\uff01", 1, 0);
                            SubGeneral.applyCommand(3, SubGeneral.selectedIndex);
                            SubGeneral.loseMorale();
                        } else {
                            GameCanvas.showMessage("\u6218\u9b42\u4e0d\u591f\uff01", 1, 0);
                            PromoDialog.showLegendaryPrompt();
                        }
                    }

                    optionCount = 0;
                    this.subCursor = -1;
                    menuState = 0;
                } else if ((menuState = optionTable[this.cursor][1]) == 0) {
                    GameCanvas.menuOpen = false;
                    GameCanvas.inBattle = false;
                    tabCursor = 0;
                    this.subCursor = -1;
                    GameCanvas.generalPanelOpen = false;
                    this.needsRedraw = false;
                    inGeneralPanel = false;
                    GameCanvas.banner = null;
                    inMenu = false;
                    this.cursor = -1;
                    optionCount = 0;
                    menuState = 0;
                    DialogPanel.reset();
                } else {
                    this.subCursor = this.subCursor + 1;
                }

                // confirmYes follows subCursor 0, so the cost dialog highlights the button that
                // pays.
                this.confirmYes = this.subCursor == 0;
            } else {
                handleCharMenu();
            }
        }
    }

    /**
     * Lets input through again after a message and rebuilds the detail panel on the next draw.
     */
    public final void closeSubMenu() {
        this.showingMessage = false;
        DialogPanel.reset();
        this.needsRedraw = true;
    }

    /**
     * Sets the map view to 126 x 95 and measures the city map. It places the scroll so the current
     * scene's tile is near the view centre, and turns scrolling on for an axis only when the map
     * is larger than the view.
     */
    public final void initMapOffsets() {
        int city = GameCanvas.cityIndex;
        this.mapWidth = 126;
        this.mapHeight = 95;

        // cityMapSizes packs columns times 100 plus rows, so 304 is 3 columns and 4 rows.
        int i = GameCanvas.cityMapSizes[city] / 100;
        int j = GameCanvas.cityMapSizes[city] % 100;

        // cityMapSizes gives the map size in tiles: hundreds is columns, the rest rows. Each tile adds
        // 52 px, less 2, plus the padding on both sides. 3 columns give 3 * 52 - 2 + 20 = 174,
        // wider than 126, so horizontal scrolling is on.
        this.mapMaxX = i * 52 - 2 + this.scrollPaddingValue * 2;
        this.mapMaxY = j * 52 - 2 + this.scrollPaddingValue * 2;

        // Puts the scene's tile near the centre. With city origin column 0 and scene column 1: 0 +
        // 10 + (90 - 50 - 63) = -13.
        this.mapScrollX = -(GameCanvas.cityOrigins[city] % 10) * 50 + this.scrollPaddingValue + (90 - Integer.parseInt(GameCanvas.stageTable[GameCanvas.sceneIndex][3]) / 100 * 50 - (this.mapWidth >> 1));
        this.mapScrollY = -(GameCanvas.cityOrigins[city] / 10) * 50 + this.scrollPaddingValue + (70 - Integer.parseInt(GameCanvas.stageTable[GameCanvas.sceneIndex][3]) % 100 * 50 - (this.mapHeight >> 1));

        // A 3-column map measures 174 px, wider than 126, so horizontal scrolling turns on. A
        // 2-column map measures 122 and stays fixed.
        if (this.mapWidth < this.mapMaxX) {
            this.canScrollH = true;
        } else {
            this.canScrollH = false;
        }

        if (this.mapHeight < this.mapMaxY) {
            this.canScrollV = true;
        } else {
            this.canScrollV = false;
        }
    }

    /**
     * Opens the shop scene with the stock of the current city. It starts on topTab 0, the stock
     * side, with focus outside the grid until drawItemList() sees key mask 33024.
     */
    public final void enterShop() {
        inCraftScene = true;
        inShop = true;
        this.needsRedraw = true;
        inMenu = false;
        this.rowCursor = -1;
        this.topTab = 0;
        loadShopItems(GameCanvas.cityIndex);
    }

    /**
     * Packed kind * 1000 + id entries, loaded by loadShopItems(). It may be the shared table
     * itself or a copy with the discount item first.
     */
    public static short[] shopItems;
    /**
     * Price per unit captured when a buy or sell dialog opens. Both dialog draw methods multiply
     * it by the count.
     */
    public static int unitPrice;
    public static boolean inMenu = false;
    /** 界面所处菜单功能状态 */
    public static int menuState = 0;
    /**
     * Row labels for the stone list in handleBagMenu(). Row i uses stone forgeTargets[i] and rate
     * successRates[i].
     */
    public static final String[] gemNames = {"\u8d85\u7ea7\u5f3a\u5316\u77f3", "\u5927\u5f3a\u5316\u77f3",
            "\u4e2d\u5f3a\u5316\u77f3", "\u5c0f\u5f3a\u5316\u77f3"};
    public static final String[] gemEffects = {"\u9f99\u9cde:\u589e\u52a0\u95ea\u907f\u738715%",
            "\u7384\u6b66:\u589e\u52a0\u547d\u4e2d\u738750%", "\u6731\u96c0:\u589e\u52a0\u5438\u884010%",
            "\u767d\u864e:\u589e\u52a0\u66b4\u51fb\u738715%", "\u9752\u9f99:\u589e\u52a0\u51fb\u6655\u738720%",
            "\u91d1\u521a\uff1a\u52a0\u653b\u51fb\u529b20%"};
    public static int[][] transitionTable = new int[][] {
        { -1, 0, 1, 3, 2, -1, 5, 4, 6, -1, 8, 7 },
        { -1, 8, -1, 10, 9, -1, -1, -1, 11, 14, 12, 13 }
    };
    public static byte[][] transitionDirs = new byte[][] {
        { -1, 0, 1, 0, 0, -1, 0, 0, 1, -1, 0, 1 },
        { -1, 1, -1, 0, 1, -1, -1, -1, 1, 0, 1, 1 }
    };
    /**
     * Number of current rows in optionTable. Zero means no popup, which drawSubMenu() and the bag
     * cursor both check.
     */
    public static int optionCount = 0;
    /**
     * Popup rows filled by setPopupOptions(). Only the first optionCount rows are current.
     */
    public static byte[][] optionTable = new byte[10][3];
    /**
     * Shared labels for the yes/no dialogs. Row 0 is the yes that onMenuSelect() tests with index
     * 0.
     */
    public static final String[] yesNoOptions = { "\u662f", "\u5426" };
    public static final String[] craftOptions = { "\u6253\u9020", "\u53d6\u6d88" };
    /** 强化石 */
    public static final int[] forgeTargets = { 4009, 4008, 4007, 4006 };
    /** 镶嵌石 */
    public static final int[] enhanceTargets = { 4000, 4001, 4002, 4003, 4004, 4005 };
    /**
     * Label row ids for GameCanvas.getTableRow(). The length bounds the wrap of topTab in
     * handleSystemMenu().
     */
    public static final short[] systemMenuLabels = { 23, 24, 25, 26, 93, 27 };
    /**
     * The bound on cursor indexes into shopItems, kept equal to its length by loadShopItems().
     */
    private static short shopCount = 10;
    public static int buyCount = 1;
    public static int quantity = 1;
    public static boolean inCraftScene = false;
    public static boolean inShop = false;
    public static boolean inForgeScene = false;
    /**
     * Position in the tab strip, 0 to 5. SortOrder.order maps it to topTab.
     */
    private static int tabCursor = 0;
    /**
     * Icon per general in grid order. The final entry is the placeholder drawn for generals not
     * yet obtained.
     */
    public static int[] generalIconOrder = { 2, 1, 0, 6, 7, 8, 4, 5, 3, 9 };
    public static int[] iconOrder = { 6, 4, 3, 11, 10, 5, 7, 8, 9 };
    public static short[] spareIds =
        { 0, 1, 2, 4000, 4001, 4002, 4003, 4004, 4005, 4006, 4007, 4008, 2000, 2001, 2002, 3000, 3001, 3002 };
    public static boolean inGeneralPanel = false;

    public DialogPanel panel;
    public PlayerState player;
    public GameCanvas canvas;
    public int targetCount;
    public int successRate;
    public int recipeIndex;
    public int equipIndex;
    /**
     * Rates for the rows of the stone list, filled by handleBagMenu() and read by onMenuSelect()
     * case 1.
     */
    public int[] successRates;
    /**
     * Equipment index for each row of the list from openEquipChoice().
     */
    public byte[] equipSlots;
    public String skillInfo;
    public int mapScrollX;
    public int mapScrollY;
    public int mapMaxX;
    public int mapMaxY;
    public int mapWidth;
    public int mapHeight;
    /**
     * The index given to getItemAt() for the detail text: cursor + 3 for bag cells, buttonCursor
     * for equipped buttons, or -1 for none.
     */
    private int detailIndex;
    public int gridOriginX;
    public int gridOriginY;
    /**
     * Drawn cursor position, which approachCursor() moves toward the target cell.
     */
    private int cursorX;
    private int cursorY;
    /** 1强化 2镶嵌 8打造 17购买 */
    public int pendingAction;
    /**
     * Gold an auto-buy will cost, set together with targetItemId and targetCount.
     */
    public int pendingCost;
    /**
     * Packed kind * 1000 + id of the stone, gem, material or drop that the current flow consumes
     * or buys.
     */
    public int targetItemId;
    public boolean showEffectPreview = true;
    private ScrollBar mainBar = new ScrollBar();
    private ScrollBar partyBar = new ScrollBar();
    /**
     * First visible row of the scrolling lists, kept in range by scrollDownTo() and scrollUpTo().
     */
    public int scrollOffset = 0;
    /**
     * Set when the detail text must be rebuilt. Draw methods clear it after opening the text
     * panel.
     */
    public boolean needsRedraw = false;
    /**
     * Which confirm button is highlighted: true is button 0, the yes.
     */
    private boolean confirmYes = false;
    private boolean slotPickerOpen = false;
    public int topTab = 0;
    public int cursor = -1;
    /**
     * -2 is the equipped buttons row and -1 the bag grid. 0 or more marks a list row or a
     * collection row, depending on the tab.
     */
    private int rowCursor = -1;
    private int subCursor = -1;
    private int buttonCursor = -1;
    public boolean showingMessage = false;
    public boolean subMenuActive = false;
    public boolean inputLocked = false;
    public boolean restoreCursor = false;
    public boolean rowMode = false;
    public int selectedItem = -1;
    public int selectedSlot = -1;
    public int blinkPhase = 0;
    /**
     * Chooses between jumping and sliding for the grid cursor, and between the two cursor styles
     * in drawCursor().
     */
    private boolean snapCursor = true;
    /** 延迟显示结果的标记 */
    public boolean showResultText = false;
    public boolean lootMode = false;
    public byte blinkTick = 0;
    public boolean canScrollH;
    public boolean canScrollV;
    /**
     * Margin added around the city map. Scrolling stops at this distance past either edge.
     */
    public int scrollPaddingValue;
}
