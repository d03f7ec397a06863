/*
 * Runs the in-game purchase offer flow. A caller picks an offer type, the matching offer text is
 * built and stripped of its markup, and requestPayment hands it, with an item code and name, to
 * the payment canvas and makes that canvas current. All state is static and shared: promoType
 * selects the offer, dialogState selects which dialog update() opens and which keys it reads, and
 * resultCode with retryTicks drives an SMS send that update() performs after a short tick delay.
 * applyReward grants the goods for the current promoType, and advanceAfterReward then either
 * closes the flow or returns to the tier menu. paint draws the panel, the per-state label rows
 * and, when an SMS cap is set, a scrolling cap notice. loadConfig fills the SMS address and
 * message body from a bundled resource, so it must run before any send.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

/**
 * Holds no instance state: update() is the only instance method and everything else is static.
 */
public final class PromoDialog {

    // === 状态字段 ===
    private static String dialogText;   // 当前显示的对话框文本
    public static int resultCode;       // 发送结果: -1=发送中, -2=成功, -3=失败
    private static int dialogState;     // 当前对话框状态
    /**
     * Set by showBuyPrompt. For item types 10 to 14, applyReward disables this unit, sets its
     * params[0] to -1 and clears its drop entry.
     */
    public static Unit pendingTarget;
    /**
     * Filled by loadConfig when its SMS flag is set; update() sends it as the message body.
     */
    public static String smsText;
    /**
     * Set by buildItemText as kind*1000+index, so 1014 splits into kind 1 and index 14.
     * applyReward relies on the value left by the last buildItemText call.
     */
    public static int itemId;
    /**
     * Passed to addItemCount as the socket content. buildItemText resets it to -1, which its slot
     * line renders as empty.
     */
    public static int itemParam;
    /**
     * Script argument that advanceAfterReward uses when type 9 succeeds.
     */
    public static int selectX;
    /**
     * Script argument that closeAfterSms uses when type 9 is backed out of.
     */
    public static int selectY;
    public static String smsAddress;
    /**
     * Menu entries that update() opens in state 1, with promoType as the initial selection.
     */
    public static final String[] tierNames = {"2\u4e07\u94f6\u4e24", "\u81f3\u5c0a\u5957\u88c5", "1\u5343\u6218\u9b42",
            "\u53cc\u500d\u7ecf\u9a8c", "\u8d85\u7ea7\u5f3a\u5316\u77f3\u5927\u793c\u5305"};
    /**
     * Also used as an index into maxCounts and sentCounts by incrementSent and by the state-9
     * prompt.
     */
    private static int promoType = 0;   // 当前促销类型
    /**
     * Row ids that paint passes to drawLabelRow; only indices 0 to 3 and 6 to 8 are read here.
     */
    public static final int[] iconIds = {30, 31, 32, 16, 33, 34, 35, 36, 37, 15};
    // 每种消费类型的短信最大可发送次数
    public static final byte[] maxCounts = {1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 2, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1};
    // 每种消费类型已发送的短信次数
    public static byte[] sentCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Counts update() calls while resultCode is -1. resetRound zeroes it, and the send fires once
     * it exceeds 1.
     */
    public static int retryTicks = 0;
    /**
     * Raised when an offer opens and lowered on the close paths; it is not read in this class.
     */
    public static boolean needsRedraw = false;
    /**
     * One-shot flag: update() opens the dialog for the current state only while it is set, then
     * clears it, so each state change must set it again.
     */
    public static boolean needsRepaint = true;
    /**
     * Marks an offer opened from within another flow. cancel then closes through cancelPurchase,
     * and advanceAfterReward closes types 4 and 0 instead of returning to the tier menu.
     */
    public static boolean isChained = false;
    /**
     * Cap on sends. Zero or a negative value disables both isSmsCapped and the notice bar in
     * paint.
     */
    public static byte smsLimit = 0;
    /**
     * Compared against smsLimit; paint shows both values halved.
     */
    public static int smsSent = 0;
    /**
     * Horizontal scroll of the notice bar: advanced by 2 per paint and reset to 0 once it passes
     * 740.
     */
    private static short scrollOffset = 0;
    /**
     * Prefix that buildPromoText puts before every text it returns.
     */
    public static String headerText = "";
    public static int smsResult = 0;    // 短信发送结果(0=空闲,1=成功)
    public static boolean smsEnabled = false;
    /**
     * First UTF string of the config resource; the value 97 raises two loaded flags in loadConfig.
     */
    public static String configVersion = "";
    /**
     * itemCode and itemName are set by requestPayment from promoType and passed to startPayment.
     */
    public static String itemCode = "";
    public static String itemName = "";
    /**
     * autoSend and extraText are passed unchanged to startPayment by each requestPayment caller.
     */
    public static boolean autoSend = false;
    public static String extraText = null;
    /**
     * Passed as the first argument to startPayment.
     */
    public static boolean showBorder = false;
    /**
     * True while a selectPromo notice (types 19 to 22) is up. The show methods that check it then
     * skip requestPayment, and any key in state 5 clears it.
     */
    private static boolean suspended = false;

    /**
     * Builds the offer text, strips its markup, picks the billing code and display name for
     * promoType, then hands everything to the payment canvas. The type argument goes to
     * startPayment as given, but the code and name come from promoType, so callers set promoType
     * first.
     */
    private static void requestPayment(int type, boolean auto, String extra) {
        String text = buildPromoText();
        int length = text.length();
        StringBuffer buffer = new StringBuffer();
        // 去掉 `c 颜色码与 `s、`d 等样式码，得到纯文本
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            // A backtick starts a markup code. For c, the six hex colour digits are skipped; for
            // s, one size letter; for any other letter such as d, only that letter. The loop's own
            // increment then steps past the last skipped char, so "`c9de32e`sHabc`d" leaves "abc".
            if (c == '`') {
                i++;
                char code = text.charAt(i);
                if (code == 'c') {
                    i += 6;
                } else if (code == 's') {
                    i++;
                }
            } else {
                buffer.append(c);
            }
        }
        String plainText = buffer.toString();
        // Codes repeat across types: 3 and 104 both use 08, 7 and 11 use 17, and 6 and 16 use 15.
        // Types 7 and 15 set only the code, and types with no case leave both fields as they were.
        switch (promoType) {
            case 0:
                itemCode = "05";
                itemName = "2\u4e07\u94f6\u4e24 ";
                break;
            case 1:
                itemCode = "06";
                itemName = "\u81f3\u5c0a\u5957\u88c5";
                break;
            case 2:
                itemCode = "07";
                itemName = "1000\u6218\u9b42";
                break;
            case 3:
                itemCode = "08";
                itemName = "\u53cc\u500d\u7ecf\u9a8c";
                break;
            case 4:
                itemCode = "09";
                itemName = "\u8d85\u7ea7\u5f3a\u5316\u77f3\u5927\u793c\u5305";
                break;
            case 5:
                itemCode = "14";
                itemName = "\u83b7\u5f97\u526f\u5c06\u5415\u5e03";
                break;
            case 6:
                itemCode = "15";
                itemName = "\u8fde\u53473\u7ea7";
                break;
            case 7:
                itemCode = "17";
                break;
            case 8:
                itemCode = "13";
                itemName = "\u539f\u5730\u590d\u6d3b";
                break;
            case 9:
                itemCode = "02";
                itemName = "\u6b63\u7248\u6fc0\u6d3b";
                break;
            case 10:
                itemCode = "16";
                itemName = "\u5730\u72f1\u6781\u4e50\u67aa";
                break;
            case 11:
                itemCode = "17";
                itemName = "\u771f\u7a7a\u96f7\u97e7\u67aa";
                break;
            case 12:
                itemCode = "18";
                itemName = "\u6731\u96c0\u5929\u5347\u67aa";
                break;
            case 13:
                itemCode = "19";
                itemName = "\u7384\u6b66\u5486\u54ee\u67aa";
                break;
            case 14:
                itemCode = "20";
                itemName = "\u767d\u864e\u7360\u7259\u67aa";
                break;
            case 15:
                itemCode = "22";
                break;
            case 16:
                itemCode = "15";
                itemName = "\u83b7\u5f97\u526f\u5c06\u8bf8\u845b\u4eae";
                break;
            case 17:
                itemName = "\u9576\u5d4c\u529f\u80fd";
                itemCode = "10";
                break;
            case 18:
                itemCode = "12";
                itemName = "\u4e09\u6298\u5361";
                break;
            case 23:
                itemCode = "11";
                itemName = "\u5f00\u7bb1\u672f";
                break;
            case 104:
                itemCode = "08";
                itemName = "\u53cc\u500d\u91d1\u5e01";
                break;
            case 114:
                itemCode = "21";
                itemName = "\u8fd8\u9b42\u4e39";
                break;
            default:
                break;
        }
        // The arguments 2, 65280 (0x00FF00), 0, a newline and "39" are the same on every request;
        // only the border flag, type, name, text, code, auto flag and extra text vary.
        GameCanvas.getInstance().payCanvas.startPayment(showBorder, type, itemName, plainText, 2, 65280, 0, '\n', itemCode, "39",
                auto, extra);
        // The payment canvas becomes the current screen only after startPayment has been given its
        // data.
        Dispatcher.getDisplay(Midlet.instance).setCurrent(GameCanvas.getInstance().payCanvas);
    }

    /**
     * Always closes through cancelPurchase whatever promoType is, unlike cancel(), which routes by
     * type.
     */
    public static void dismiss() {
        cancelPurchase();
    }

    /**
     * Routes a back action by offer type. Type 9 leaves the SMS prompt; 8 sets the exit flag; 23,
     * chained offers and item types 10 to 14 cancel the purchase; 2 forwards to the scene's result
     * view; anything else returns to the tier menu. Checks run in this order, so type 2 forwards
     * even when isChained is set.
     */
    public static void cancel() {
        if (promoType == 9) {
            closeAfterSms();
        } else if (promoType == 8) {
            leave();
        } else if (promoType == 23) {
            cancelPurchase();
        } else if (promoType == 2) {
            forward();
        } else if (isChained) {
            cancelPurchase();
        } else if (isItemStage(promoType)) {
            cancelPurchase();
        } else {
            needsRepaint = true;
            dialogState = 1;
            GameCanvas.clearInputBuffers();
        }
    }

    /**
     * Called once per tick. It first opens the dialog for dialogState when needsRepaint is set,
     * then advances a pending send, then reads keys for the current state. States 2, 3 and 5 open
     * the offer text, 4 and 8 the send status, 9 the continue prompt, and 1 the tier menu.
     */
    public final void update() {
        // === 档位选择菜单 ===
        if (dialogState == 1) {
            if (needsRepaint) {
                needsRepaint = false;
                DialogPanel.openMenu(tierNames, promoType, 0);
            }
        }
        else if (dialogState == 2 || dialogState == 5) {
            if (needsRepaint) {
                needsRepaint = false;
                // States 2 and 5 share this text; in state 5 promoType holds a notice type, so the
                // notice is what gets shown.
                DialogPanel.openInfoDialog(buildPromoText(), 220, 262, 0, true);
            }
        }
        // === 普通文本框 ===
        else if (dialogState == 3) {
            if (needsRepaint) {
                needsRepaint = false;
                DialogPanel.openInfoDialog(buildPromoText(), 220, 262, 0, true);
            }
        }
        // === 发送确认对话 ===
        else if (dialogState == 4 || dialogState == 8) {
            if (needsRepaint) {
                needsRepaint = false;
                dialogText = "";
                // resultCode picks the status text: -1 in progress (with different wording once
                // capped), -2 success, -3 failure. Any other value opens an empty dialog.
                switch (resultCode) {
                    case -1:
                        if (isSmsCapped()) {
                            dialogText = "`c9de32e" + "`sH\u64cd\u4f5c\u4e2d...`d";
                            dialogText += "\n";
                            dialogText += "\n`sH\u8bf7\u7a0d\u5019!`d";
                            dialogText += "\n";
                        } else {
                            dialogText = "`c9de32e" + "`sH\u53d1\u9001\u4e2d...`d";
                            dialogText += "\n";
                            dialogText += "\n`sH\u8bf7\u7a0d\u5019!`d";
                            dialogText += "\n";
                        }
                        break;
                    case -2:
                        dialogText = "`c9de32e" + "`sH\u64cd\u4f5c\u6210\u529f`d";
                        dialogText += "\n";
                        dialogText += "\n`cff0000`sH\u8bf7\u6ce8\u610f\u5b58\u6863!`d";
                        dialogText += "\n";
                        break;
                    case -3:
                        dialogText = "`c9de32e" + "`sH\u64cd\u4f5c\u5931\u8d25`d";
                        dialogText += "\n";
                        break;
                }
                DialogPanel.openInfoDialog(dialogText, 220, 262, 0, true);
            }
        }
        else if (dialogState == 9) {
            if (needsRepaint) {
                needsRepaint = false;
                // Shows the next send number against this type's cap. For example, type 9 (cap 2)
                // after one counted send reads 2/2; once the overall SMS cap is reached, different
                // wording is used instead.
                int eff = maxCounts[promoType];
                int cur = sentCounts[promoType] + 1;
                dialogText = "";
                dialogText = "`c9de32e" + "`sH\u64cd\u4f5c\u6210\u529f`d";
                if (isSmsCapped()) {
                    dialogText += "\n\n`cff0000`sH\u7ee7\u7eed\u64cd\u4f5c\u60a8\u5c06\u514d\u8d39\u83b7\u5f97";
                } else {
                    dialogText += "\n\n`cff0000`sH\u7ee7\u7eed\u53d1\u9001\u7b2c" + cur + "/" + eff + "\u6761?";
                }
                DialogPanel.openInfoDialog(dialogText, 220, 262, 0, true);
            }
        }
        // === 发送确认处理 ===
        if (resultCode == -1) {
            if (retryTicks > 1) {
                String sms = smsText;
                needsRepaint = true;
                // Cleared here because sendSms only ever sets smsResult to 1 and returns it;
                // without this, an earlier success would read as a new one.
                smsResult = 0;
                // Once the overall cap is reached, no message is sent, but the round is still
                // counted and treated as a success.
                if (isSmsCapped()) {
                    incrementSent();
                    resultCode = -2;
                    recordSmsUsage();
                } else if (sendSms(sms)) {
                    incrementSent();
                    resultCode = -2;
                    recordSmsUsage();
                } else {
                    resultCode = -3;
                }
            }
            retryTicks++;
        }
        // === 按键处理 ===
        switch (dialogState) {
            case 2:
                // In states 2, 3, 9, and 4 after a failure, the first key code starts a fresh send
                // round via resetRound.
                if (GameCanvas.consumeKey(131072)) {
                    resetRound();
                    return;
                }
                // The second key code leaves the switch and falls through to the tier-menu reset
                // at the end of the method.
                if (GameCanvas.consumeKey(262144)) {
                    break;
                }
                return;
            case 3:
            case 9:
                if (GameCanvas.consumeKey(131072)) {
                    resetRound();
                    return;
                }
                // Same routing, in the same order, as cancel().
                if (GameCanvas.consumeKey(262144)) {
                    if (promoType == 9) {
                        closeAfterSms();
                    } else if (promoType == 8) {
                        leave();
                    } else if (promoType == 23) {
                        cancelPurchase();
                    } else if (promoType == 2) {
                        forward();
                    } else if (isChained) {
                        cancelPurchase();
                    } else if (isItemStage(promoType)) {
                        cancelPurchase();
                    } else {
                        needsRepaint = true;
                        dialogState = 1;
                        GameCanvas.clearInputBuffers();
                    }
                }
                return;
            case 4:
                // In state 4, keys are read only after a failure; while a send is pending or after
                // success, input is ignored here.
                if (resultCode == -3) {
                    if (GameCanvas.consumeKey(131072)) {
                        resetRound();
                        return;
                    }
                    if (GameCanvas.consumeKey(262144)) {
                        if (promoType == 9) {
                            closeAfterSms();
                        } else if (promoType == 8) {
                            leave();
                        } else if (promoType == 23) {
                            cancelPurchase();
                        } else if (promoType == 2) {
                            forward();
                        } else if (isChained) {
                            cancelPurchase();
                        } else if (isItemStage(promoType)) {
                            cancelPurchase();
                        } else {
                            needsRepaint = true;
                            dialogState = 1;
                            GameCanvas.clearInputBuffers();
                        }
                    }
                    return;
                }
                return;
            case 5:
                // Any key dismisses a selectPromo notice: promoType goes back to 0, suspended is
                // cleared and the tier menu reopens.
                if (GameCanvas.consumeAnyKey()) {
                    needsRepaint = true;
                    promoType = 0;
                    suspended = false;
                    dialogState = 1;
                    GameCanvas.clearInputBuffers();
                }
                return;
            case 8:
                // In state 8, any key continues the flow exactly as a granted reward would, but
                // without calling applyReward.
                if (GameCanvas.consumeAnyKey()) {
                    advanceAfterReward();
                }
                return;
            default:
                return;
        }
        // Reached only from state 2 with the second key code.
        needsRepaint = true;
        dialogState = 1;
        GameCanvas.clearInputBuffers();
    }

    /**
     * Item offer types 10 to 14; type 15, which showBuyPrompt can also set, is not included.
     */
    private static boolean isItemStage(int promoType) {
        return promoType == 10 || promoType == 11 || promoType == 12 || promoType == 13 || promoType == 14;
    }

    /**
     * Closes a chained offer back into the main scene: requests the close, turns on the scene's
     * result text, closes its sub-menu and resumes the stored music track. Clears isChained so the
     * next offer starts unchained unless its opener sets it again.
     */
    private static void forward() {
        isChained = false;
        needsRepaint = false;
        needsRedraw = false;
        GameCanvas.closeRequested = true;
        MainScreen activeScene = (MainScreen) GameCanvas.getInstance().activeScene;
        activeScene.showResultText = true;
        activeScene.closeSubMenu();
        GameCanvas.playMusic(GameCanvas.musicTrack);
    }

    /**
     * Like forward, but calls the scene's cancel instead of showing result text. Both cast
     * activeScene to MainScreen, so that scene must be the active one.
     */
    private static void cancelPurchase() {
        isChained = false;
        needsRepaint = false;
        needsRedraw = false;
        GameCanvas.closeRequested = true;
        ((MainScreen) GameCanvas.getInstance().activeScene).cancel();
        GameCanvas.playMusic(GameCanvas.musicTrack);
    }

    /**
     * Sets pendingExit rather than closing through the scene; this is the back path for the revive
     * offer, type 8.
     */
    private static void leave() {
        needsRepaint = false;
        needsRedraw = false;
        GameCanvas.pendingExit = true;
        GameCanvas.clearInputBuffers();
        GameCanvas.playMusic(GameCanvas.musicTrack);
    }

    /**
     * Leaves the SMS prompt by switching script with selectY and resetting the dialog panel;
     * advanceAfterReward uses selectX on success instead.
     */
    private static void closeAfterSms() {
        needsRedraw = false;
        GameCanvas.switchScript(0, selectY);
        GameCanvas.playMusic(GameCanvas.musicTrack);
        DialogPanel.reset();
        GameCanvas.clearInputBuffers();
    }

    /**
     * Only for type 9: once its count reaches maxCounts the script argument is zeroed, and
     * loadRecord is called with the SMS key after each counted send.
     */
    private static void recordSmsUsage() {
        if (promoType == 9) {
            if (sentCounts[promoType] >= maxCounts[promoType]) {
                GameCanvas.lastScriptArg = 0;
            }
            GameCanvas.loadRecord("SMS_HYTX_SGYY");
        }
    }

    private static synchronized boolean sendSms(String msg) {
        MessageConnector mc = null;
        String url = "sms://" + smsAddress;
        try {
            mc = (MessageConnector) FileAccess.openFile(url);
            TextPayload msg2 = (TextPayload) mc.newMessage("text");
            msg2.setAddress(url);
            msg2.setPayload(msg);
            mc.send(msg2);
            smsResult = 1;
        } catch (Exception ex) {

        } finally {
            try {
                if (mc != null) mc.close();
            } catch (Exception ignored) {
            }
        }
        return smsResult == 1;

    }

    /**
     * Stores the two script arguments used when the type-9 prompt is left or succeeds, then opens
     * the payment screen directly, without checking suspended.
     */
    public static void openSmsPrompt(int x, int y) {
        selectX = x;
        selectY = y;
        needsRepaint = true;
        needsRedraw = true;
        promoType = 9;
        requestPayment(9, autoSend, extraText);
        GameCanvas.stopMusic();
    }

    /**
     * Maps index 0 to 5 onto types 10 to 15; any other index keeps the previous promoType. Marks
     * the flow chained, so the later close goes through forward or cancelPurchase.
     */
    public static void showBuyPrompt(Unit target, int index) {
        if (index == 0) promoType = 10;
        else if (index == 1) promoType = 11;
        else if (index == 2) promoType = 12;
        else if (index == 3) promoType = 13;
        else if (index == 4) promoType = 14;
        else if (index == 5) promoType = 15;
        pendingTarget = target;
        needsRepaint = true;
        needsRedraw = true;
        isChained = true;
        // suspended holds only while a notice of selectPromo is up: dismissing it clears it.
        if (!suspended) {
            requestPayment(promoType, autoSend, extraText);
        }
        // Music is stopped even when suspended keeps the payment screen from opening.
        GameCanvas.stopMusic();
    }

    /**
     * Index 3 selects type 5 and every other index type 16. applyReward treats both alike,
     * switching SubGeneral.slotStates for currentIndex from 2 to 1.
     */
    public static void show(int index) {
        needsRepaint = true;
        needsRedraw = true;
        if (index == 3) promoType = 5;
        else promoType = 16;
        if (!suspended) {
            requestPayment(promoType, autoSend, extraText);
        }
        GameCanvas.stopMusic();
    }

    /**
     * Entry point from the tier menu. Some types are first checked against game state; when
     * blocked, they are replaced by a notice type (19 to 22) shown in state 5 with suspended set,
     * and no payment screen opens. For example, after type 3 succeeds, applyReward sets frameNo
     * and levelMultiplier to 2, so choosing 3, 103 or 104 again shows notice 21.
     */
    public static void selectPromo(int type) {
        needsRepaint = true;
        promoType = type;
        // 背包不足、已开启或等级已满时改为显示提示
        switch (type) {
            case 1:
                // Type 1 adds two items in applyReward, so two free slots are required.
                if (GameCanvas.gameState.countFreeSlots() < 2) {
                    suspended = true;
                    promoType = 19;
                    dialogState = 5;
                    GameCanvas.clearInputBuffers();
                    break;
                }
                suspended = false;
                break;
            case 3:
                // Type 3 stays available only while both frameNo and levelMultiplier are at most
                // 1.
                if (GameCanvas.frameNo <= 1 && GameCanvas.levelMultiplier <= 1) {
                    suspended = false;
                    break;
                }
                suspended = true;
                promoType = 21;
                dialogState = 5;
                GameCanvas.clearInputBuffers();
                break;
            case 4:
                // Type 4 adds three items, so three free slots are needed; applyReward checks the
                // same count again.
                if (GameCanvas.gameState.countFreeSlots() < 3) {
                    suspended = true;
                    promoType = 20;
                    dialogState = 5;
                    GameCanvas.clearInputBuffers();
                    break;
                }
                suspended = false;
                break;
            case 6:
                // levelUp caps luck at 99, so type 6 is refused once that cap is reached.
                if (GameCanvas.gameState.luck >= 99) {
                    suspended = true;
                    promoType = 22;
                    dialogState = 5;
                    GameCanvas.clearInputBuffers();
                    break;
                }
                suspended = false;
                break;
            case 103:
                if (GameCanvas.frameNo > 1) {
                    suspended = true;
                    promoType = 21;
                    dialogState = 5;
                    GameCanvas.clearInputBuffers();
                    break;
                }
                suspended = false;
                break;
            case 104:
                if (GameCanvas.levelMultiplier > 1) {
                    suspended = true;
                    promoType = 21;
                    dialogState = 5;
                    GameCanvas.clearInputBuffers();
                    break;
                }
                suspended = false;
                break;
            default:
                suspended = false;
                break;
        }
        if (!suspended) {
            requestPayment(promoType, autoSend, extraText);
        }
    }

    /**
     * Grants the goods for the current promoType, calls loadRecord for the SMS key and for
     * pendingSaveKey, then continues with advanceAfterReward. promoType must still hold the
     * purchased type, because every step here branches on it.
     */
    public static void applyReward() {
        switch (promoType) {
            case 0:
                PlayerState playerState = GameCanvas.gameState;
                playerState.gainGold(20000);
                break;
            case 1:
                GameCanvas.gameState.tryAddItem(2, 9, 1);
                GameCanvas.gameState.tryAddItem(3, 9, 1);
                break;
            case 2:
                SubGeneral.moraleValue += 1000;
                break;
            case 3:
                // Type 3 sets both values that types 103 and 104 each set on their own.
                GameCanvas.levelMultiplier = 2;
                GameCanvas.frameNo = 2;
                break;
            case 4:
                // Re-checks space at grant time; with fewer than three free slots, nothing is
                // added.
                if (GameCanvas.gameState.countFreeSlots() >= 3) {
                    GameCanvas.gameState.tryAddItem(4, 9, 1);
                    GameCanvas.gameState.tryAddItem(4, 9, 1);
                    GameCanvas.gameState.tryAddItem(4, 9, 1);
                }
                break;
            case 5:
            case 16:
                // Only a slot in state 2 is switched to 1; any other state is left unchanged.
                if (SubGeneral.slotStates[SubGeneral.currentIndex][0] == 2) {
                    SubGeneral.slotStates[SubGeneral.currentIndex][0] = 1;
                }
                break;
            case 6:
                levelUp();
                break;
            case 7:
                GameCanvas.gameState.resetStats();
                break;
            case 8:
                levelUp();
                break;
            // advanceAfterReward repeats these two resets before switching script with selectX.
            case 9:
                GameCanvas.forceEnd = false;
                GameCanvas.lastScriptArg = 0;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                // Uses the itemId and itemParam left by buildItemText, which requestPayment ran
                // when the offer opened. For example, itemId 1015 adds kind 1, index 15, with 8
                // matching the (+8) shown in the offer. pendingTarget must be the unit given to
                // showBuyPrompt.
                GameCanvas.gameState.addItemCount(itemId / 1000, itemId % 1000, 1, 8, itemParam);
                pendingTarget.disabled = true;
                pendingTarget.params[0] = -1;
                short k = pendingTarget.params[2];
                // -1 in params[2] means the target has no entry in BattleData.drops.
                if (k != -1) {
                    BattleData.drops[k] = -1;
                }
                break;
            case 17:
                GameCanvas.pauseTicks = 1;
                break;
            case 18:
                GameCanvas.savedFlagB = 1;
                MainScreen.loadShopItems(GameCanvas.cityIndex);
                break;
            case 23:
                GameCanvas.bypassItemLimit = true;
                break;
            case 103:
                GameCanvas.frameNo = 2;
                break;
            case 104:
                GameCanvas.levelMultiplier = 2;
                break;
            default:
                break;
        }
        GameCanvas.loadRecord("SMS_HYTX_SGYY");
        GameCanvas.loadRecord(GameCanvas.pendingSaveKey);
        advanceAfterReward();
    }

    /**
     * Decides where the flow goes after a reward or a key in state 8. Checks run in order, so
     * types 4 and 0 close only when chained; unchained, they fall to the final tier-menu branch.
     */
    private static void advanceAfterReward() {
        if (promoType == 4 && isChained) {
            forward();
        } else if (promoType == 0 && isChained) {
            cancelPurchase();
        } else if (promoType == 9) {
            // These resets also run when a state-8 key reaches this point without applyReward.
            GameCanvas.forceEnd = false;
            GameCanvas.lastScriptArg = 0;
            needsRedraw = false;
            GameCanvas.switchScript(0, selectX);
            GameCanvas.playMusic(GameCanvas.musicTrack);
            DialogPanel.reset();
        } else if (promoType == 23) {
            forward();
        } else if (promoType == 5) {
            showPromo();
        } else if (promoType == 16) {
            showPromo();
        } else if (promoType == 8) {
            // Type 8 restarts play through resetGame, setScreen(4) and setRunning(true).
            needsRepaint = false;
            needsRedraw = false;
            GameCanvas.resetGame();
            GameCanvas.setScreen(4);
            GameCanvas.setRunning(true);
            GameCanvas.playMusic(GameCanvas.musicTrack);
        } else if (promoType == 17) {
            cancelPurchase();
        } else if (promoType == 18) {
            cancelPurchase();
        } else if (promoType == 10 || promoType == 11 || promoType == 12
                || promoType == 13 || promoType == 14 || promoType == 15) {
            forward();
        } else {
            needsRepaint = true;
            dialogState = 1;
            GameCanvas.clearInputBuffers();
        }
    }

    /**
     * Adds 5 to luck, capped at 99 (96 becomes 99, not 101). After restoreLevel and clearLevelUps,
     * it sets expPoints to expForLevel of the new value.
     */
    private static void levelUp() {
        GameCanvas.gameState.luck += 5;
        if (GameCanvas.gameState.luck >= 99) {
            GameCanvas.gameState.luck = 99;
        }
        GameCanvas.gameState.restoreLevel();
        GameCanvas.gameState.clearLevelUps();
        PlayerState playerState = GameCanvas.gameState;
        playerState.expPoints = PlayerState.expForLevel(GameCanvas.gameState.luck);
    }

    /**
     * Starts a send round: state 4, resultCode -1 and retryTicks 0. update() then opens the
     * in-progress text and sends on its third call.
     */
    private static void resetRound() {
        dialogState = 4;
        GameCanvas.clearInputBuffers();
        resultCode = -1;
        needsRepaint = true;
        retryTicks = 0;
        GameCanvas.clearInputBuffers();
    }

    /**
     * A limit of zero or less means uncapped; otherwise the cap applies once smsSent reaches the
     * limit, for example 10 sent against a limit of 10.
     */
    private static boolean isSmsCapped() {
        if (smsLimit <= 0) return false;
        return smsSent >= smsLimit;
    }

    /**
     * Counts one send for promoType, clamped at maxCounts; for type 9 with cap 2, successive calls
     * give 1, 2, 2.
     */
    private static void incrementSent() {
        sentCounts[promoType]++;
        if (sentCounts[promoType] >= maxCounts[promoType]) {
            sentCounts[promoType] = maxCounts[promoType];
        }
    }

    /**
     * Returns headerText followed by the marked-up text for promoType. Types 10 to 14 delegate to
     * buildItemText, which also sets itemId and itemParam. Notice types 19 to 22 use the ff0000
     * colour code instead of the offer colour. Types without a case, such as 15, yield headerText
     * alone.
     */
    private static String buildPromoText() {
        dialogText = "";
        switch (promoType) {
            case 0:
                dialogText = dialogText + "`c9de32e";
                dialogText = dialogText + "`sH\u7acb\u5373\u83b7\u5f972\u4e07\u4e24`d";
                break;
            case 1:
                dialogText = dialogText + "`c9de32e";
                dialogText = dialogText + "`sH\u81f3\u5c0a\u5957\u88c5,\n`sH\u72ec\u4e00\u65e0\u4e8c\u7684\u6781\u54c1\u88c5\u5907`d";
                break;
            case 2:
                dialogText = dialogText + "`c9de32e";
                dialogText = dialogText + "`sH\u7acb\u5373\u83b7\u5f971\u5343\u6218\u9b42\n`sH\u526f\u5c06\u8f7b\u677e\u534710\u7ea7`d";
                break;
            case 3:
                dialogText = dialogText + "`c9de32e";
                dialogText = dialogText + "`sH\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c\u9644\u8d60\u53cc\u500d\u91d1\u94b1\n`sH\u5feb\u901f\u5347\u7ea7\uff0c\u5feb\u901f\u81f4\u5bcc\n`sH(\u8d2d\u4e70\u91d1\u94b1\u4e5f\u4f1a\u53d8\u6210\u53cc\u500d\u54df!)`d";
                break;
            case 4:
                dialogText = dialogText + "`c9de32e";
                dialogText = dialogText + "`sH\u83b7\u5f973\u9897\u8d85\u7ea7\u5f3a\u5316\u77f3\n`sH100%\u5f3a\u5316\u6210\u529f\u7387\u88c5\u5907\u7684\u798f\u97f3!`d";
                break;
            case 5:
                dialogText = dialogText + "`c9de32e";
                dialogText = dialogText + "`sH\u6fc0\u6d3b\u5415\u5e03\u4e3a\u526f\u5c06\uff0c\u5929\u4e0b\u7b2c\u4e00\u731b\u5c06\u542c\u4ece\u8c03\u9063!`d";
                break;
            case 6:
                dialogText = dialogText + "`c9de32e";
                dialogText = dialogText + "`sH\u82cd\u9f99\u89c9\u9192,\u8fde\u53473\u7ea7\n`\u590d\u6d3b\u5e76\u8fde\u53475\u7ea7`d";
                break;
            case 7:
                dialogText = dialogText + "`c9de32e";
                dialogText = dialogText + "`sH\u91cd\u65b0\u914d\u7f6e\u5c5e\u6027\u6280\u80fd\u70b9,\u4f53\u9a8c\u522b\u6837\u6e38\u620f\u4e50\u8da3!`d";
                break;
            case 8:
                dialogText = dialogText + "`c9de32e";
                dialogText = dialogText + "`sH\u7acb\u5373\u539f\u5730\u590d\u6d3b,\u5e76\u8fde\u53475\u7ea7" + "`d";
                break;
            case 9:
                dialogText = dialogText + "`c9de32e";
                dialogText = dialogText + "`sH\u662f\u5426\u89e3\u6551\u5929\u4e0b\u7b2c\u4e00\u7f8e\u5973\u8c82\u8749,\n`sH\u4ece\u6b64\u8e0f\u4e0a\u82f1\u96c4\u4e4b\u8def?\n`sH(\u5f00\u542f\u6240\u6709\u5173\u5361)`d" + "`d";
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                dialogText = dialogText + buildItemText(promoType);
                break;
            case 16:
                dialogText = dialogText + "`c9de32e";
                dialogText = dialogText + "`sH\u6fc0\u6d3b\u8bf8\u845b\u4eae\u4e3a\u526f\u5c06\uff0c\u5929\u4e0b\u7b2c\u4e00\u8c0b\u58eb\u542c\u4ece\u8c03\u9063!`d";
                break;
            case 17:
                dialogText = dialogText + "`c9de32e";
                dialogText = dialogText + "`sH\u5f00\u542f\u529f\u80fd\u540e,\u5f3a\u5927\u5b9d\u77f3\u4efb\u4f60\u9576\u5d4c\uff01`d";
                break;
            case 18:
                dialogText = dialogText + "`c9de32e";
                dialogText = dialogText + "`sH\u5546\u5e97\u5185\u6240\u6709\u7269\u54c1\u4e00\u5f8b\u4e09\u6298\n`sH\u4e09\u6298\u5361\u5b9e\u60e0\u591a\u591a!`d";
                break;
            case 19:
                dialogText = "`cff0000" + "`sH\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3`d";
                dialogText += "\n";
                dialogText += "\n`sH\u8bf7\u7a7a\u51fa2\u4e2a\u4ee5\u4e0a\u8db3\u591f\u7684\u7a7a\u95f4!`d";
                dialogText += "\n";
                break;
            case 20:
                dialogText = "`cff0000" + "`sH\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3`d";
                dialogText += "\n";
                dialogText += "\n`sH\u8bf7\u7a7a\u51fa3\u4e2a\u4ee5\u4e0a\u8db3\u591f\u7684\u7a7a\u95f4!`d";
                dialogText += "\n";
                break;
            case 21:
                dialogText = "`cff0000" + "`sH\u5df2\u5f00\u542f`d";
                dialogText += "\n";
                break;
            case 22:
                dialogText = "`cff0000" + "`sH\u60a8\u7b49\u7ea7\u5df2\u8fbe\u5230\u4e0a\u9650`d";
                dialogText += "\n";
                break;
            case 23:
                dialogText = dialogText + "`c9de32e";
                dialogText = dialogText + "`sH\u5b66\u4e60\u5f00\u7bb1\u672f\uff0c\u6240\u6709\u5b9d\u7bb1\u4efb\u4f60\u5f00`d";
                break;
            case 103:
                dialogText = dialogText + "`c9de32e";
                dialogText = dialogText + "`sH\u4e8b\u534a\u529f\u500d,\u5feb\u901f\u5347\u7ea7\n`sH\u6e38\u620f\u4e2d\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c`d";
                break;
            case 104:
                dialogText = dialogText + "`c9de32e";
                dialogText = dialogText + "`sH\u83b7\u5f97\u53cc\u500d\u91d1\u94b1\n`sH(\u8d2d\u4e70\u91d1\u94b1\u4e5f\u4f1a\u53d8\u6210\u53cc\u500d\u54df!)`d";
                break;
            default:
                break;
        }
        return headerText + dialogText;
    }

    /**
     * Draws one table row, fetched by id from GameCanvas, as text inside a 230 by 290 box at 5,5
     * with the given alignment.
     */
    private static void drawLabelRow(Graphics g, int rowId, int textAlign) {
        GameCanvas.painter.drawTextAligned(g, GameCanvas.getTableRow(rowId), 1, 5, 5, 230, 290, textAlign, true);
    }

    /**
     * Draws the 240 by 300 panel and its frame, then label rows chosen by dialogState (and by
     * resultCode in state 4), then the scrolling cap notice when smsLimit is positive.
     */
    public static void paint(Graphics g) {
        Assets.clipScreen(g);
        // 中央对话框区域
        GameCanvas.painter.drawPanelStyle(g, 2, 0, 0, 240, 300, 2653542);
        GameCanvas.painter.frame(g);
        // 根据状态绘制背景图标和精灵
        switch (dialogState) {
            case 1:
                drawLabelRow(g, iconIds[0], 36);
                drawLabelRow(g, iconIds[2], 40);
                break;
            case 2:
            case 3:
                drawLabelRow(g, iconIds[1], 36);
                drawLabelRow(g, iconIds[2], 40);
                break;
            case 4:
                if (resultCode == -3) {
                    drawLabelRow(g, iconIds[6], 36);
                    drawLabelRow(g, iconIds[3], 40);
                } else if (resultCode == -2) {
                    drawLabelRow(g, iconIds[2], 40);
                }
                break;
            case 5:
                drawLabelRow(g, iconIds[2], 40);
                break;
            case 6:
                drawLabelRow(g, iconIds[7], 36);
                drawLabelRow(g, iconIds[2], 40);
                break;
            case 7:
                drawLabelRow(g, iconIds[7], 36);
                drawLabelRow(g, iconIds[8], 40);
                break;
            case 8:
                drawLabelRow(g, iconIds[2], 40);
                break;
            case 9:
                drawLabelRow(g, iconIds[1], 36);
                drawLabelRow(g, iconIds[2], 40);
                break;
        }
        if (smsLimit > 0) {
            g.setFont(GameCanvas.font);
            g.setClip(0, 0, 240, 300);
            // 绘制滚动文字
            int barY = 0;
            // The bar sits at the top of the panel and is one font line tall plus 4 pixels.
            int frameH = GameCanvas.fontHeight + 4;
            g.setColor(0x000);
            g.fillRect(0, barY, 240, frameH);
            if (isSmsCapped()) {
                g.setColor(65280);
                g.drawString("\u60a8\u5df2\u8fbe\u5230\u6700\u9ad8\u6d88\u8d39\u91d1\u989d,\u672c\u6e38\u620f\u5c06\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u5f62\u5f0f\u7684\u8d39\u7528.",
                        240 - scrollOffset, barY + 2, 20);
            } else {
                g.setColor(16711680);
                // Both counts are shown halved, so a limit of 20 with 6 sent reads 10 and 3.
                String info = new StringBuffer().append(smsLimit / 2)
                        .append("\u6761\u77ed\u4fe1\u5c01\u9876,\u60a8\u5df2\u53d1\u9001")
                        .append(smsSent / 2)
                        .append("\u6761,\u8fbe\u5230\u6d88\u8d39\u4e0a\u9650\u540e\u4e0d\u518d\u6536\u53d6\u4efb\u4f55\u5f62\u5f0f\u7684\u8d39\u7528.")
                        .toString();
                g.drawString(info, 240 - scrollOffset, barY + 2, 20);
            }
            // The text starts at x=240 and moves 2 pixels left per paint. After the draw at offset
            // 740 (x=-500) the offset wraps to 0, giving 371 positions per cycle.
            scrollOffset += 2;
            if (scrollOffset > 740) {
                scrollOffset = 0;
            }
        }
    }

    /**
     * Reads /config.hy in a fixed order: version, one skipped string, two texts, an int, a logo
     * flag, a skipped byte, then an SMS flag followed by address, body and one more skipped
     * string. Any IOException ends reading silently and leaves the remaining fields untouched,
     * while the version check after the try still runs.
     */
    public static void loadConfig() throws IOException {
        InputStream inputStream = MIDPHelper.o("/config.hy");
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            configVersion = dataInputStream.readUTF();
            dataInputStream.readUTF();
            String feeLevelText2 = dataInputStream.readUTF();
            String feeLevelText = dataInputStream.readUTF();
            int soulLevel = dataInputStream.readInt();
            // When the second-read text is non-empty, it becomes urlPrimary and raises
            // flagsLoaded, and a non-empty first-read text becomes promptText. Otherwise the
            // first-read text alone becomes urlPrimary. variant grows by one per text stored, so
            // setting both adds 2.
            if (!feeLevelText.equals("")) {
                GameCanvas.urlPrimary = feeLevelText;
                GameCanvas.flagsLoaded = true;
                GameCanvas.variant++;
                if (!feeLevelText2.equals("")) {
                    GameCanvas.promptText = feeLevelText2;
                    GameCanvas.variant++;
                }
            } else if (!feeLevelText2.equals("")) {
                GameCanvas.urlPrimary = feeLevelText2;
                GameCanvas.variant++;
                if (!feeLevelText.equals("")) {
                    GameCanvas.promptText = feeLevelText;
                    GameCanvas.flagsLoaded = true;
                    GameCanvas.variant++;
                }
            }
            // With the flag false, one logo entry fills an array sized by the current logoCount.
            // With it true, two entries are used, and the int read above becomes the first logoColors
            // value.
            if (!dataInputStream.readBoolean()) {
                GameCanvas.logoPaths = new String[GameCanvas.logoCount];
                GameCanvas.logoPaths[0] = "/logo/hytx.png";
                GameCanvas.logoSeconds[0] = 2;
                GameCanvas.logoColors[0] = 16777215;
            } else {
                GameCanvas.logoCount = 2;
                GameCanvas.logoSeconds[0] = 2;
                GameCanvas.logoSeconds[1] = 2;
                GameCanvas.logoColors[0] = soulLevel;
                GameCanvas.logoColors[1] = 16777215;
                GameCanvas.logoPaths = new String[GameCanvas.logoCount];
                GameCanvas.logoPaths[0] = "/logo/sp.png";
                GameCanvas.logoPaths[1] = "/logo/hytx.png";
            }
            // The skipped byte keeps the following reads aligned with the file layout.
            dataInputStream.readByte();
            if (dataInputStream.readBoolean()) {
                smsAddress = dataInputStream.readUTF();
                smsText = dataInputStream.readUTF();
                // The third SMS string is read only to advance the stream.
                dataInputStream.readUTF().toString();
            }
            dataInputStream.close();
        } catch (IOException ex) {

        }
        // configVersion keeps its earlier value if reading failed before it was set.
        if (configVersion.equals("97")) {
            GameCanvas.flagsLoaded = true;
            GameCanvas.battleLoaded = true;
        }
    }

    /**
     * Opens the tier menu directly with type 0 preselected, without going through the payment
     * screen.
     */
    public static void showStartOffer() {
        needsRepaint = true;
        needsRedraw = true;
        promoType = 0;
        dialogState = 1;
        GameCanvas.clearInputBuffers();
        GameCanvas.stopMusic();
    }

    /**
     * Type 8 goes straight to payment even while suspended is set, because it skips that check.
     */
    public static void showRevive() {
        needsRepaint = true;
        needsRedraw = true;
        promoType = 8;
        requestPayment(8, autoSend, extraText);
        GameCanvas.stopMusic();
    }

    /**
     * Closes after types 5 and 16 through the scene's cancel, then sets promoType to -1, so no
     * offer type remains current.
     */
    private static void showPromo() {
        needsRepaint = false;
        needsRedraw = false;
        GameCanvas.closeRequested = true;
        MainScreen activeScene = (MainScreen) GameCanvas.getInstance().activeScene;
        activeScene.cancel();
        needsRepaint = false;
        needsRedraw = false;
        promoType = -1;
        GameCanvas.playMusic(GameCanvas.musicTrack);
    }

    /**
     * Chained type 4; on success, advanceAfterReward forwards to the scene's result view.
     */
    public static void showStonePrompt() {
        needsRepaint = true;
        needsRedraw = true;
        isChained = true;
        promoType = 4;
        if (!suspended) {
            requestPayment(promoType, autoSend, extraText);
        }
        GameCanvas.stopMusic();
    }

    /**
     * Chained type 17; on success, applyReward sets pauseTicks and the flow closes via
     * cancelPurchase.
     */
    public static void showInlayPrompt() {
        needsRepaint = true;
        needsRedraw = true;
        isChained = true;
        promoType = 17;
        if (!suspended) {
            requestPayment(promoType, autoSend, extraText);
        }
        GameCanvas.stopMusic();
    }

    /**
     * Chained type 0; on success it closes via cancelPurchase, whereas the unchained menu path for
     * type 0 returns to the tier menu.
     */
    public static void showSilverPrompt() {
        needsRepaint = true;
        needsRedraw = true;
        isChained = true;
        promoType = 0; // 2万银两
        if (!suspended) {
            requestPayment(promoType, autoSend, extraText);
        }
        GameCanvas.stopMusic();
    }

    /**
     * Chained type 18; applyReward sets savedFlagB and reloads the shop items for cityIndex before
     * closing via cancelPurchase.
     */
    public static void showDiscountPrompt() {
        needsRepaint = true;
        needsRedraw = true;
        isChained = true;
        promoType = 18; // 三折卡
        if (!suspended) {
            requestPayment(promoType, autoSend, extraText);
        }
        GameCanvas.stopMusic();
    }

    /**
     * Type 23 is not chained, yet cancel closes it via cancelPurchase and a success closes it via
     * forward.
     */
    public static void showChestPrompt() {
        needsRepaint = true;
        needsRedraw = true;
        promoType = 23; // 开箱术
        if (!suspended) {
            requestPayment(promoType, autoSend, extraText);
        }
        GameCanvas.stopMusic();
    }

    /**
     * Type 2 is unchained; its reward adds 1000 to SubGeneral.moraleValue, and backing out
     * forwards to the scene's result view.
     */
    public static void showLegendaryPrompt() {
        needsRepaint = true;
        needsRedraw = true;
        promoType = 2; // 1千战魂
        if (!suspended) {
            requestPayment(promoType, autoSend, extraText);
        }
        GameCanvas.stopMusic();
    }

    /**
     * Builds the item offer text for types 10 to 14 and, as a side effect, sets itemId to 1014
     * through 1018 and itemParam to -1 for applyReward. Each id splits into itemId/1000 and
     * itemId%1000, so 1016 gives kind 1, index 16. Any other type yields no name line but still
     * lists the attributes of kind 1, index 14.
     */
    private static String buildItemText(int promoType) {
        String content;
        itemId = 1014;
        itemParam = -1;
        int j = 1;
        int k;

        if (promoType == 10) {
            itemId = 1014;
            j = 1014 / 1000;
            k = itemId % 1000;
            content = "`cffb128" + "`sH" + BattleData.itemName(j, k)
                    + "(+8)"
                    + "`d";
        } else if (promoType == 11) {
            itemId = 1015;
            j = 1015 / 1000;
            k = itemId % 1000;
            content = "`cffb128" + "`sH" + BattleData.itemName(j, k)
                    + "(+8)"
                    + "`d";
        } else if (promoType == 12) {
            itemId = 1016;
            j = 1016 / 1000;
            k = itemId % 1000;
            content = "`cffb128" + "`sH" + BattleData.itemName(j, k)
                    + "(+8)"
                    + "`d";
        } else if (promoType == 13) {
            itemId = 1017;
            j = 1017 / 1000;
            k = itemId % 1000;
            content = "`cffb128" + "`sH" + BattleData.itemName(j, k)
                    + "(+8)"
                    + "`d";
            // Only type 13 gets an extra line after its name.
            content = content + "`cffb128" + "\n`sH<\u5929\u5730\u95f4\u65e0\u654c\u7684\u534e\u4e3d\u53cc\u5251>";
        } else if (promoType == 14) {
            itemId = 1018;
            j = 1018 / 1000;
            k = itemId % 1000;
            content = "`cffb128" + "`sH" + BattleData.itemName(j, k)
                    + "(+8)"
                    + "`d";
        } else {
            content = "";
            k = 14;
        }

        // 逐条列出属性：基础值加 +8 强化加成
        short count = BattleData.attrCount(j, k);
        // Each attribute line shows the base value plus the bonus computed for level 8 at the
        // item's tier, matching the (+8) on the name line.
        for (int i = 0; i < count; i++) {
            short baseStat = BattleData.attrValue(j, k, i);
            int slotStat = BattleData.bonusValue(BattleData.attrId(j, k, i), j, BattleData.tierOf(j, k), 8);
            content = content + "`cff00c6" + "\n`sH" + MainScreen.getAttrName(BattleData.attrId(j, k, i))
                    + ":" + (baseStat + slotStat) + "`d";
        }

        content += "\n`sH\u51f9\u69fd:";
        // With itemParam set to -1 at the top of this method, the slot line shows the empty
        // marker.
        if (itemParam == -1) {
            content = content + "\u7a7a`d";
        } else {
            content = content + "(" + BattleData.gemName(itemParam) + ")";
            content = content + BattleData.describe(itemParam / 1000, itemParam % 1000) + "`d";
        }
        return content;
    }
}
