package com;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import unnamed.BaseCanvas;
import unnamed.Connection;
import unnamed.Dispatcher;
import unnamed.FileAccess;
import unnamed.GameFont;
import unnamed.Graphics;
import unnamed.MessageConnector;
import unnamed.RecordStore;
import unnamed.Screen;
import unnamed.TextPayload;

/**
 * Full-screen SMS purchase screen driven by its own thread. States: 0 offer, 1 sending, 2 failed,
 * 3 succeeded, 5 already bought, 6 second confirmation, 7 missing ids. Most fields are static, so
 * every instance shares one purchase at a time.
 */
public class PayCanvas
extends BaseCanvas
implements Runnable {
    public static String smsAddress;
    public static String smsBody;
    public static String servicePhone;
    public static String serviceCompany;
    public static String serviceType;
    private static int screenWidth;
    private static int screenHeight;
    private static int recordIndex;
    private static int linesPerPage = 0;
    private static int scrollOffset = 0;
    private static int lineCount = 0;
    private static boolean scrollable = false;
    private static String messageText;
    private static char lineBreak;
    private static String smsCenterParam;
    private static String propCode;
    private static String propName;
    private static boolean resendPending = false;
    private static boolean billingSkipped = false;
    private static boolean sendFailed = false;
    private static int sentCount = 0;
    public static int pricePerSms = 2;	//每条短信价格
    public static int totalPrice = 4;	//商品价格
    public static int retryLimit = 0;
    private static boolean deleteOnPay = false;
    private static String propTitle = "";
    private static String propDesc = "";
    /**
     * Set to totalPrice / pricePerSms, so a price of 4 at 2 per message needs 2 messages.
     */
    private static int requiredCount = 1;	//需要发送的短信条数
    private static int textColor = 0x91CBB9;
    private static int backColor = 0x000000;
    private static GameFont font = GameFont.getFont(0, 0, 8);
    private static int charWidth = font.charWidth('\u7231');//汉字的宽度
    private static int fontHeight = font.getHeight();
    private static int margin = 30;
    private static boolean confirmMode = false; 
    private static boolean useDefaultCode = false;//是否使用默认的参数
    private static boolean skipSend = false;
    private static boolean finished = false;
    private static int sendResult = 0;
    private int waitCount;
    private int action;
    private MIDlet midlet = null;	//程序入口
    private long frameDelay = 50;
    private String appCode = "";
    private String channelCode = "";
    private String gameCode = "";
    private String smsCenter = "";
    private String recordStoreName = "";
    private Hashtable recordCache = new Hashtable();
    private int state = 0;	//状态标志
    private int buttonOffset = 20;
    public boolean stopRequested = false;
    public byte holdLimit = 5;
    public byte holdCounter = 0;
    /**
     * Vertical offsets for the bouncing sending text. bounceIndex always stays between 5 and 19,
     * so bounceIndex - ci is never negative for texts of up to 6 characters.
     */
    private int[] bounceTable = new int[]{0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0};
    private int bounceIndex = 5;
    private SmsPay host;

    public PayCanvas(MIDlet midlet, SmsPay menuScreen, String appCode, String channelCode, String gameCode, String recordStoreName, int width, int height, boolean skipSend) {
        super();
        this.midlet = midlet;
        this.host = menuScreen;
        this.appCode = appCode;
        this.channelCode = channelCode;
        this.gameCode = gameCode;
        this.recordStoreName = recordStoreName;
        // Layout is fixed at 240x300 and the pixel hit boxes in pointerPressed assume it.
        screenWidth = 240;
        screenHeight = 300;
        PayCanvas.skipSend = false;
    }

    /**
     * Returns the sent-message count stored in record idx. Record ids start at 1, and reading
     * assumes they are contiguous, since it compares idx with the record count.
     */
    private byte readRecordByte(int idx) {
    	System.out.println("dbRecord"+ idx);
        byte[] payload = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.open(this.recordStoreName, true);
            if (recordStore.getNumRecords() >= idx) {
                payload = recordStore.getRecord(idx);
            } else {
                payload = new byte[1];
                // Pads with one-byte zero records until id idx exists, so a new slot reads as 0
                // messages sent.
                while (recordStore.getNextRecordId() <= idx) {
                    recordStore.addRecord(payload, 0, payload.length);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return payload[0];
    }

    /**
     * Centers each line within maxWidth, then shifts it right by margin. Returns the number of
     * lines. Single-line text ignores yPos and is centered vertically.
     */
    private static int drawWrappedText(Graphics g, String text, int yPos, int xPos, int color, int maxWidth, char newlineChar, GameFont gameFont) {
        String[] textLines = null;
        if (gameFont.stringWidth(text) > maxWidth) {
            textLines = PayCanvas.splitText(text, gameFont, maxWidth, newlineChar);
            if (textLines.length > 0) {
                int lineCount = textLines.length;
                if (lineCount < 5) {
                    // Shift binds looser than minus, so the whole difference is halved. For
                    // example, with fontHeight 20: (300 - 100 - 40) >> 1 = 80.
                    yPos = (screenHeight - fontHeight * 5 - 40 >> 1);
                }
                g.setColor(color);
                // The bound uses the static lineCount set by splitText, not the local count. When
                // scrolling, lines are taken from scrollOffset onward.
                for (int lineIndex = 0; lineIndex < (scrollable ? linesPerPage : PayCanvas.lineCount); ++lineIndex) {
                    int xOffset = scrollable ? (maxWidth - gameFont.stringWidth(textLines[lineIndex + scrollOffset]) >> 1) : (maxWidth - gameFont.stringWidth(textLines[lineIndex]) >> 1);
                    g.drawString(textLines[lineIndex + scrollOffset], xOffset + margin, lineIndex * gameFont.getHeight() + yPos, 0);
                }
                return lineCount;
            }
            return 0;
        }
        g.setColor(color);
        int xOffset = maxWidth - gameFont.stringWidth(text) >> 1;
        yPos = (screenHeight - fontHeight - 40 >> 1);
        g.drawString(text, xOffset + margin, yPos, 0);
        return 1;
    }

    private void switchScreen(Screen targetscreen) {
        Dispatcher.getDisplay(this.midlet).setCurrent(targetscreen);
    }

    private void drawBouncedText(Graphics g, String text, int yPos) {
    	// Centers as if the text were length + 2 characters wide, but glyphs are placed every 20
    	// px. The second draw at +1,+1 makes a shadowed copy.
    	int startX = screenWidth - charWidth * (text.length() + 2) >> 1;
        g.setColor(textColor);
        for (int ci = 0; ci < text.length(); ++ci) {
            g.drawString(text.substring(ci, ci + 1), ci * 20 + startX, yPos - this.bounceTable[this.bounceIndex - ci], 0);
            g.drawString(text.substring(ci, ci + 1), startX + 1 + ci * 20, yPos + 1 - this.bounceTable[this.bounceIndex - ci], 0);
        }
    }

    // 按 short 比较，码位 >= 0x8000 的字符也算作真
    private static boolean isLatin1(char character) {
        return (short) character < 255;
    }

    /**
     * Appending newlineChar makes the last line flush through the same path as an explicit break.
     * Spaces, commas, newlines and any character that isn't Latin-1 mark break points. An overflow
     * still breaks at the character that overflowed, and that character starts the next line.
     * Newlines themselves are dropped. If an exception occurs, the lines collected so far are
     * returned.
     */
    private static String[] splitText(String input, GameFont gameFont, int maxWidth, char newlineChar) {
        Vector result = new Vector();
        try {
            String wrappedInput = input + newlineChar;
            int lineStart = 0;
            int breakPoint = 0;
            for (int i = 0; i < wrappedInput.length(); ++i) {
                char currentChar = wrappedInput.charAt(i);
                boolean isNewlineChar = currentChar == newlineChar;
                if (currentChar == ' ' || currentChar == ',' ? PayCanvas.isLatin1(currentChar) : (isNewlineChar || !PayCanvas.isLatin1(currentChar))) {
                    breakPoint = i;
                }
                boolean needWrap = gameFont.stringWidth(wrappedInput.substring(lineStart, i + 1)) > maxWidth;
                if (needWrap || isNewlineChar) {
                    if (needWrap) {
                        breakPoint = i;
                    }
                    result.addElement(wrappedInput.substring(lineStart, breakPoint));
                    if (isNewlineChar) {
                        lineStart = breakPoint + 1;
                        continue;
                    }
                    lineStart = breakPoint;
                }
            }
        }
        catch (Exception e) {
        }
        String[] resultArray = new String[result.size()];
        result.copyInto(resultArray);
        // With a height of 300: (300 - 30) / fontHeight rows. This method only ever sets
        // scrollable to true. paint clears it each frame before drawing, so the flag reflects the
        // most recently wrapped text.
        linesPerPage = (screenHeight - 30) / fontHeight;
        lineCount = result.size();
        if (lineCount > linesPerPage) {
            scrollable = true;
        }
        return resultArray;
    }
    private void clearAction() {
        this.action = 100;
        this.holdCounter = 0;
    }

    /**
     * Increments the count first, then stores it as a single byte. The cache is updated even when
     * the store is too short or the write fails, so the in-memory count can run ahead of the
     * stored one.
     */
    private void recordSent() {
        sentCount++;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.open(this.recordStoreName, true);
            System.out.println(recordStore.getNumRecords());
            System.out.println(PayCanvas.recordIndex);
            if (recordStore.getNumRecords() >= PayCanvas.recordIndex) {
                byte[] payload = new byte[]{(byte)sentCount};
                recordStore.setRecord(PayCanvas.recordIndex, payload, 0, payload.length);
            } else {
            	System.out.println("sendOK db error");
            }
            this.recordCache.put(new Integer(PayCanvas.recordIndex), new Integer(sentCount));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Zeroes the stored count and the cache so that a consumable item can be bought again.
     */
    private void deleteConsumeRecord() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.open(this.recordStoreName, true);
            if (recordStore.getNumRecords() >= PayCanvas.recordIndex) {
                byte[] payload = new byte[1];
                recordStore.setRecord(PayCanvas.recordIndex, payload, 0, payload.length);
            } else {
            	System.out.println("deleteConsumeData db error");
            }
            this.recordCache.put(new Integer(PayCanvas.recordIndex), new Integer(0));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (recordStore != null) {
                try {
                    recordStore.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * sendResult is only ever set to 1 here, never back to 0. The caller must clear it before each
     * send, otherwise an earlier success would be reported again. skipSend reports success without
     * sending anything.
     */
    private static synchronized boolean sendSms(String content) {
        boolean sendSuccess = false;
        if (skipSend) {
            sendResult = 1;
            return true;
        }
        String smsUrl = "sms://" + smsAddress;
        MessageConnector connection = null;
        try {
            connection = (MessageConnector)FileAccess.openFile(smsUrl);
            TextPayload textMessage = (TextPayload)connection.newMessage("text");
            System.out.println("address = " + smsUrl);
            textMessage.setAddress(smsUrl);
            System.out.println("content = " + content);
            textMessage.setPayload(content);
            connection.send(textMessage);
            sendResult = 1;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (connection != null) {
                try {
                    ((Connection)connection).close();
                }
                catch (Exception e) {}
            }
        }
        sendSuccess = sendResult == 1;
        return sendSuccess;
    }
    @Override
    public final void paint(Graphics g) {
        int scrollBarHeight;
        int maxScroll;
        g.setFont(font);
        //fillScreen
        g.setColor(backColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        //paintScrollbar
        if (PayCanvas.scrollable) {
            PayCanvas.scrollable = false;
            int scrollBarPos = PayCanvas.scrollOffset;
            // Number of scroll positions. For example, 20 lines with 13 per page gives 8. With
            // scrollBarHeight 236, maxScroll = 236 / 8 * 8 = 232, and the thumb is (232 + 3 - 50)
            // / 8 = 23 px tall, drawn at 42 + offset * 23.
            int scrollPositions = PayCanvas.lineCount - PayCanvas.linesPerPage + 1;
            int scrollBarX = PayCanvas.screenWidth - 16;
            scrollBarHeight = PayCanvas.screenHeight - 64;
            maxScroll = scrollBarHeight / scrollPositions * scrollPositions;
            g.setColor(9554873);
            g.fillTriangle(scrollBarX, 20, scrollBarX - 10, 35, scrollBarX + 10, 35);
            g.fillTriangle(scrollBarX + 10, maxScroll, scrollBarX - 10, maxScroll, scrollBarX, maxScroll + 15);
            g.drawRect(scrollBarX - 4, 40, 9, maxScroll + 3 - 50);
            g.fillRect(scrollBarX - 2, 42 + scrollBarPos * ((maxScroll + 3 - 50) / scrollPositions), 6, (maxScroll + 3 - 50) / scrollPositions);
        }
        switch (state) {
            case 0: {
                // Integer division. A price that isn't a multiple of pricePerSms shows a lower
                // total; for example, 5 at 2 per message gives 2 messages and 4.
                int buyCount = PayCanvas.totalPrice / PayCanvas.pricePerSms;
                // One-based number of the next message to send.
                int startIndex = PayCanvas.sentCount + 1;
                String totalPriceText = String.valueOf(PayCanvas.pricePerSms * buyCount);
                PayCanvas.messageText = "";
                PayCanvas.messageText = "" + PayCanvas.lineBreak + PayCanvas.propTitle + PayCanvas.lineBreak + PayCanvas.propDesc + PayCanvas.lineBreak;
                if (PayCanvas.billingSkipped) {
                    PayCanvas.messageText += PayCanvas.lineBreak + "尊敬的用户，点击下一步即同意向," + PayCanvas.smsAddress + "发送短信以确认购买," + "【" + PayCanvas.propTitle + "】," + "费用为【" + PayCanvas.totalPrice + "】元," + "客服【" + PayCanvas.servicePhone + "】";
                } else {
                    if (buyCount > 1) {
                        PayCanvas.messageText += "共需" + totalPriceText + "元，" + PayCanvas.pricePerSms + "元/条(不含通信费)，" + "需发送" + buyCount + "条扣费短信。请点击点播第" + startIndex + "条。" + PayCanvas.lineBreak;
                    } else {
                        PayCanvas.messageText += "共需" + totalPriceText + "元，" + PayCanvas.pricePerSms + "元/条(不含通信费)，" + "需发送" + buyCount + "条扣费短信。 " + PayCanvas.lineBreak;
                    }
                    PayCanvas.messageText += "您将选择使用由" + PayCanvas.serviceCompany + "提供的" + PayCanvas.serviceType + "，信息费" + PayCanvas.pricePerSms + "元/条(不含通信费)，继续点播开始享受服务，返回则不扣费。客服电话：" + PayCanvas.servicePhone;
                }
                PayCanvas.drawWrappedText(g, PayCanvas.messageText, 0, 0, PayCanvas.textColor, PayCanvas.screenWidth - PayCanvas.margin * 2, PayCanvas.lineBreak, PayCanvas.font);
                if (PayCanvas.confirmMode) {
                    // Left label means confirm (action 1000) and right label means cancel (1001),
                    // matching the key and pointer mapping.
                    g.drawString("是", 1, PayCanvas.screenHeight - 1, 36);
                    g.drawString("否", PayCanvas.screenWidth - 1, PayCanvas.screenHeight - 1, 40);
                    break;
                }
                g.drawString("点播", 1, PayCanvas.screenHeight - 1, 36);
                g.drawString("返回", PayCanvas.screenWidth - 1, PayCanvas.screenHeight - 1, 40);
                break;
            }
            case 1: {
                drawBouncedText(g, "发送中", (PayCanvas.screenHeight >> 1) - 50);
                drawBouncedText(g, "请勿退出游戏", (PayCanvas.screenHeight >> 1) - 20);
                drawBouncedText(g, "正常进行", (PayCanvas.screenHeight >> 1) + 40);
                drawBouncedText(g, "否则将无法", (PayCanvas.screenHeight >> 1) + 10);
                break;
            }
            case 3: {
                PayCanvas.messageText = "";
                if (PayCanvas.sendFailed) {
                    PayCanvas.messageText = PayCanvas.messageText + "感谢您使用通讯帐户支付服务,购买" + "【" + PayCanvas.propTitle + "】," + "费用" + "【" + PayCanvas.totalPrice + "】" + "元." + "客服010-55501234-100";
                } else {
                    PayCanvas.messageText = PayCanvas.messageText + "操作成功,请注意存档";
                }
                PayCanvas.drawWrappedText(g, PayCanvas.messageText, 0, 0, PayCanvas.textColor, PayCanvas.screenWidth - PayCanvas.margin * 2, PayCanvas.lineBreak, PayCanvas.font);
                g.drawString("继续", 1, PayCanvas.screenHeight - 1, 36);
                g.drawString("退出", PayCanvas.screenWidth - 1, PayCanvas.screenHeight - 1, 40);
                break;
            }
            case 2: {
                PayCanvas.messageText = "";
                if (PayCanvas.sendFailed) {
                    PayCanvas.messageText = PayCanvas.messageText + "用户您好!此手机号暂时无法完成通讯帐户支付,请稍后再试或使用其他支付方式购买,感谢您的支持,详情请咨询4005550100";
                } else {
                    PayCanvas.messageText = PayCanvas.messageText + "操作失败";
                }
                PayCanvas.drawWrappedText(g, PayCanvas.messageText, 0, 0, PayCanvas.textColor, PayCanvas.screenWidth - PayCanvas.margin * 2, PayCanvas.lineBreak, PayCanvas.font);
                if (PayCanvas.confirmMode) {
                    g.drawString("继续", 1, PayCanvas.screenHeight - 1, 36);
                } else {
                    g.drawString("重试", 1, PayCanvas.screenHeight - 1, 36);
                }
                g.drawString("退出", PayCanvas.screenWidth - 1, PayCanvas.screenHeight - 1, 40);
                break;
            }
            case 5: {
                g.setColor(PayCanvas.textColor);
                g.drawString("己购买", PayCanvas.screenWidth >> 1, PayCanvas.screenHeight - this.buttonOffset - 4 >> 1, 33);
                g.drawString("返回", PayCanvas.screenWidth - 1, PayCanvas.screenHeight - 1, 40);
                break;
            }
            case 6: {
                PayCanvas.messageText = "";
                PayCanvas.messageText = PayCanvas.messageText + PayCanvas.lineBreak;
                PayCanvas.messageText = PayCanvas.messageText + "再次点击下一步即同意向" + PayCanvas.smsAddress + "发送短信以完成支付" + "【" + PayCanvas.propTitle + "】," + "【" + PayCanvas.totalPrice + "】" + "元 " + "客服4005550100";
                PayCanvas.drawWrappedText(g, PayCanvas.messageText, 0, 0, PayCanvas.textColor, PayCanvas.screenWidth - PayCanvas.margin * 2, PayCanvas.lineBreak, PayCanvas.font);
                g.drawString("是", 1, PayCanvas.screenHeight - 1, 36);
                g.drawString("否", PayCanvas.screenWidth - 1, PayCanvas.screenHeight - 1, 40);
                break;
            }
            case 7: {
                g.setColor(PayCanvas.textColor);
                g.drawString("警告:道具ID或者机型ID为空", PayCanvas.screenWidth >> 1, PayCanvas.screenHeight - this.buttonOffset - 4 >> 1, 33);
                break;
            }
        }
        return;
    }

    /**
     * itemID becomes totalPrice, smallFont becomes propCode and payType becomes propName. The text
     * colour is always green on black whatever colours are passed.
     */
    public final void startPayment(boolean deleteAfterPurchase, int consumeRecordId, String propertyName, String propName, int itemID, int textColor1, int textColor2, char largeFont, String smallFont, String payType, boolean skipConfirmation, String smsReceipt) {
        PayCanvas.deleteOnPay = deleteAfterPurchase;
        PayCanvas.propTitle = propertyName;
        PayCanvas.propDesc = propName;
        PayCanvas.totalPrice = itemID;
        PayCanvas.textColor = 65280;
        PayCanvas.backColor = 0;
        PayCanvas.lineBreak = '\n';
        // Record ids start at 1, so slot 0 maps to record 1.
        PayCanvas.recordIndex = consumeRecordId + 1;
        PayCanvas.useDefaultCode = skipConfirmation;
        PayCanvas.smsCenterParam = smsReceipt;
        propCode = smallFont;
        PayCanvas.propName = payType;
        // When propCode or propName is null or empty, the warning state is shown and the channel
        // is not set up. run has no case for state 7.
        if (propCode != null && PayCanvas.propName != null && !"".equals(propCode) && !"".equals(PayCanvas.propName)) {
        } else {
            finished = false;
            this.state = 7;
            this.clearAction();
            new Thread(this).start();
            return;
        }
        // The caller's service centre is used only when useDefaultCode is set and it is non-empty.
        // Otherwise the system property is read, which may be null.
        if (useDefaultCode && smsCenterParam != null && !smsCenterParam.equals("")) {
            this.smsCenter = smsCenterParam;
        } else {
            this.smsCenter = System.getProperty("wireless.messaging.sms.smsc");
        }
        // 根据短信中心号码选择计费通道
        if ("".equals(this.smsCenter) || this.smsCenter == null) {
            // Only prices 4 and 2 set smsAddress and smsBody. Any other price keeps values from an
            // earlier call, or null.
            if (PayCanvas.totalPrice == 4) {
                if (PayCanvas.useDefaultCode) {
                    PayCanvas.smsAddress = "10086";
                }else {
                    PayCanvas.smsAddress = "1065800000000001";
                }
                PayCanvas.smsBody = "040#" + this.channelCode + " " + this.gameCode + " " + this.appCode + " " + propCode + " " + PayCanvas.propName;
            } else if (PayCanvas.totalPrice == 2) {
                if (PayCanvas.useDefaultCode) {
                    PayCanvas.smsAddress = "10086";
                }else {
                    PayCanvas.smsAddress = "1065800000000001";
                }
                PayCanvas.smsBody = "020#" + this.channelCode + " " + this.gameCode + " " + this.appCode + " " + propCode + " " + PayCanvas.propName;
            }
            serviceCompany = "";
            serviceType = "";
            servicePhone = "010-55501234-100";
            // One message covers the full price, so requiredCount is 1. billingSkipped turns on
            // the two-message flow in run: after the first send, a second confirmation (state 6)
            // precedes a send to another address.
            PayCanvas.pricePerSms = PayCanvas.totalPrice;
            PayCanvas.billingSkipped = true;
            PayCanvas.confirmMode = true;
        } else if (this.smsCenter.indexOf("1380010") >= 0 || this.smsCenter.indexOf("1380055") >= 0 || this.smsCenter.indexOf("1380056") >= 0 || this.smsCenter.indexOf("1380037") >= 0 || this.smsCenter.indexOf("1380039") >= 0 || this.smsCenter.indexOf("1380045") >= 0 || this.smsCenter.indexOf("1380047") >= 0 || this.smsCenter.indexOf("1380048") >= 0 || this.smsCenter.indexOf("1380085") >= 0 || this.smsCenter.indexOf("1380097") >= 0 || this.smsCenter.indexOf("1380089") >= 0) {
            if (PayCanvas.useDefaultCode) {
                PayCanvas.smsAddress = "10086";
            }else {
                PayCanvas.smsAddress = "10660000003";
            }
            PayCanvas.smsBody = "8888 " + this.channelCode + " " + this.appCode;
            serviceCompany = "示例乙信息咨询服务有限公司";
            serviceType = "游戏风云榜业务";
            servicePhone = "4005550200";
            // At 1 per message, requiredCount equals totalPrice; for example, 4 messages for a
            // price of 4.
            PayCanvas.pricePerSms = 1;
        } else if (this.smsCenter.indexOf("13010") >= 0) {
            if (PayCanvas.useDefaultCode) {
                PayCanvas.smsAddress = "10086";
            }else {
                PayCanvas.smsAddress = "10660005";
            }
            PayCanvas.smsBody = "ABNA";
            serviceCompany = "示例甲(10660005)公司";
            serviceType = "业务";
            servicePhone = "010-55502345";
            PayCanvas.pricePerSms = 2;
        } else if (this.smsCenter.indexOf("1380059") >= 0 || this.smsCenter.indexOf("1380031") >= 0 || this.smsCenter.indexOf("1380033") >= 0 || this.smsCenter.indexOf("1380021") >= 0 || this.smsCenter.indexOf("13800531") >= 0 || this.smsCenter.indexOf("13800532") >= 0 || this.smsCenter.indexOf("13800533") >= 0 || this.smsCenter.indexOf("13800534") >= 0 || this.smsCenter.indexOf("13800535") >= 0 || this.smsCenter.indexOf("13800536") >= 0 || this.smsCenter.indexOf("13800537") >= 0 || this.smsCenter.indexOf("13800538") >= 0 || this.smsCenter.indexOf("13800530") >= 0 || this.smsCenter.indexOf("1380054") >= 0 || this.smsCenter.indexOf("1380063") >= 0) {
            if (PayCanvas.useDefaultCode) {
                PayCanvas.smsAddress = "10086";
            }else {
                PayCanvas.smsAddress = "106600004";
            }
            PayCanvas.smsBody = "M08 " + this.channelCode + " " + this.gameCode + " " + this.appCode;
            serviceCompany = "示例丙公司";
            serviceType = "开心乐园 业务";
            servicePhone = "010-55503456";
            PayCanvas.pricePerSms = 2;
        }else {
        	if (PayCanvas.totalPrice == 4) {
                if (PayCanvas.useDefaultCode) {
                    PayCanvas.smsAddress = "10086";
                }else {
                    PayCanvas.smsAddress = "1065800000000001";
                }
                PayCanvas.smsBody = "040#" + this.channelCode + " " + this.gameCode + " " + this.appCode + " " + propCode + " " + PayCanvas.propName;
            } else if (PayCanvas.totalPrice == 2) {
                if (PayCanvas.useDefaultCode) {
                    PayCanvas.smsAddress = "10086";
                }else {
                    PayCanvas.smsAddress = "1065800000000001";
                }
                PayCanvas.smsBody = "020#" + this.channelCode + " " + this.gameCode + " " + this.appCode + " " + propCode + " " + PayCanvas.propName;
            }
            serviceCompany = "";
            serviceType = "";
            servicePhone = "010-55501234-100";
            PayCanvas.pricePerSms = PayCanvas.totalPrice;
            PayCanvas.billingSkipped = true;
            PayCanvas.confirmMode = true;
        }
        // The cache avoids reopening the store for slots already read in this session.
        if (this.recordCache.containsKey(new Integer(PayCanvas.recordIndex))) {
            sentCount = (Integer)this.recordCache.get(new Integer(PayCanvas.recordIndex));
        } else {
            PayCanvas.sentCount = this.readRecordByte(PayCanvas.recordIndex);
            this.recordCache.put(new Integer(PayCanvas.recordIndex), new Integer(PayCanvas.sentCount));
        }
        PayCanvas.requiredCount = PayCanvas.totalPrice / PayCanvas.pricePerSms;
        this.state = 0;
        finished = false;
        // With deleteOnPay the item is permanent. Once enough messages are counted, only "already
        // bought" is shown.
        if (PayCanvas.deleteOnPay && PayCanvas.sentCount >= PayCanvas.requiredCount) {
            this.state = 5;
        }
        this.clearAction();
        new Thread(this).start();
    }

    @Override
    public final void hideNotify() {
        this.stopRequested = true;
    }

    @Override
    public final void keyPressed(int keyCode) {
        try {
            int gameAction = BaseCanvas.getGameAction(keyCode);
            // Game actions 1, 2, 5 and 6 are kept as they are. Any other key is remapped from its
            // raw code.
            this.action = (byte)gameAction;
        }
        catch (Exception e) {
            this.action = keyCode;
        }
        switch (this.action) {
            case 1:
            case 2:
            case 5:
            case 6: {
                break;
            }
            default: {
                // Math.abs folds negative soft-key codes. 6 or 21 becomes confirm (1000), 7 or 22
                // becomes cancel (1001), and '2' and '8' scroll up and down.
                this.action = (byte)Math.abs(keyCode);
                switch (this.action) {
                    case 6:
                    case 21: {
                        this.action = 1000;
                        break;
                    }
                    case 7:
                    case 22: {
                        this.action = 1001;
                        break;
                    }
                    case 50: {
                        this.action = 1;
                        break;
                    }
                    case 56: {
                        this.action = 6;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void keyReleased(int keyCode) {
        this.stopRequested = true;
    }

    @Override
    public final void pointerPressed(int xPos, int yPos) {
        // Corner zones are a quarter of the longer side: 300 / 4 = 75 px. That gives confirm at x
        // <= 75 and cancel at x > 165 when y >= 225.
        int edgeSize = screenHeight > screenWidth ? screenHeight / 4 : screenWidth / 4;
        // Box around the scrollbar arrows, which sit at x = screenWidth - 16 = 224 ± 10.
        if (xPos > 210 && xPos < 235) {
            if (yPos > 250 && yPos < 270) {
                this.action = 6;
            }
            else if (yPos > 13 && yPos < 33) {
                this.action = 1;
            }
        }
        
        // Checked after the arrow boxes, so a corner tap overrides an arrow tap in the same spot.
        if (yPos >= screenHeight - edgeSize) {
            if (xPos <= edgeSize) {
                this.action = 1000;
            } else if (xPos > screenWidth - edgeSize) {
                this.action = 1001;
            }
        }
    }

    @Override
    public synchronized void run() {
    	try{
    		while (!finished) {
    			long startTime = System.currentTimeMillis();
    			if (this.action != 100) {
    				// An action is handled when holdCounter is 0 or has reached holdLimit.
    				// Otherwise the counter only advances.
    				if (holdCounter <= 0 || holdCounter >= holdLimit) {
    					if (scrollable) {
    						if (this.action == 1) {
    							scrollOffset = scrollOffset > 0 ? scrollOffset - 1 : 0;
    						} else if (this.action == 6) {
    							// Clamped so the last page stays full: lineCount - linesPerPage is
    							// the highest offset.
    							scrollOffset = scrollOffset < lineCount - linesPerPage ? scrollOffset + 1 : lineCount - linesPerPage;
    						} else if (this.action == 1000 || this.action == 1001) {
    							scrollOffset = 0;
    						}
    					}

    					switch (state) {

    					case 0:
    					{
    						// Cleared each time the offer screen handles input, so the failure and
    						// success texts depend only on the current attempt.
    						sendFailed = false;
    						if (this.action == 1000) {
    							this.state = 1;
    						}
    						else if (this.action == 1001) {
    							host.onOption(0);
    							switchScreen(host);
    							finished = true;
    						}
    						break;
    					}

    					case 2://失败状态
    					{
    						if (this.action == 1000) {
    							sendResult = 0;
    							this.state = 1;
    						}
    						else if (this.action == 1001) {
    							host.onOption(0);
    							switchScreen(host);
    							finished = true;
    						}
    						break;
    					}

    					case 3://成功状态
    					{
    						if (this.action == 1000) {
    							// Finishes only when all required messages are counted. Otherwise
    							// it goes back to the offer for the next message.
    							if (sentCount >= requiredCount) {
    								// Non-permanent items reset their count on completion so they
    								// can be bought again.
    								if (!deleteOnPay) {
    									this.deleteConsumeRecord();
    								}
    								host.onOption(1);
    								switchScreen(host);
    								finished = true;
    							} else {
    								this.state = 0;
    							}
    						} else if (this.action == 1001) {
    							if (sentCount >= requiredCount) {
    								if (!deleteOnPay) {
    									this.deleteConsumeRecord();
    								}
    								host.onOption(1);
    							} else {
    								host.onOption(0);
    							}
    							switchScreen(host);
    							finished = true;
    						}
    						break;
    					}

    					case 5://已购买状态
    					{
    						if (this.action == 1001) {
    							host.onOption(0);
    							switchScreen(host);
    							finished = true;
    						}
    						break;
    					}

    					case 6:
    					{
    						if (this.action == 1000) {
    							this.state = 1;//下一步执行程序
    						} else if (this.action == 1001) {
    							host.onOption(0);
    							switchScreen(host);
    							finished = true;
    						}
    						break;
    					}
    					}
    					// Soft-key actions are consumed at once, so one press can't advance two
    					// states.
    					if (this.action == 1000 || this.action == 1001) {
    						this.clearAction();
    					}
    					if (this.action != 100 && holdCounter == 0) {
    						holdCounter = 1;
    					}
    					if (this.stopRequested) {
    						this.action = 100;
    						holdCounter = 0;
    					}
    				} else {
    					++holdCounter;
    				}
    			}
    			// The send runs in the same pass that set state 1, before the sending screen is
    			// first painted, and repainting waits until sendSms returns.
    			if (this.state == 1) {
    				if (resendPending) {
    					++bounceIndex;
    					if (bounceIndex > bounceTable.length - 1) {
    						bounceIndex = 5;
    						// One wrap takes 15 frames (5 to 19). With retryLimit 5 that is 75
    						// frames, at least about 3.75 s, before the second confirmation.
    						++waitCount;
    					}
    					if (waitCount >= retryLimit) {
    						state = 6;
    						resendPending = false;
    						// Marks the two-message flow, which selects the longer failure and
    						// success texts.
    						sendFailed = true;
    						waitCount = 0;
    					}
    				} else {
    					++bounceIndex;
    					if (bounceIndex > bounceTable.length - 1) {
    						bounceIndex = 5;
    					}
    					// Must be cleared before sending because sendSms never resets it.
    					sendResult = 0;
    					if (sendSms(smsBody)) {
    						if (sendResult == 1) {
    							// First of the two messages. No count is recorded; the address
    							// switches for the second message, which needs confirmation in
    							// state 6.
    							if (billingSkipped) {
    								this.state = 1;
    								resendPending = true;
    								retryLimit = 5;
    								billingSkipped = false;
    								if (useDefaultCode) {
    									PayCanvas.smsAddress = "10086";
    								} else {
    									PayCanvas.smsAddress = "1065800000000002";
    								}
    							} else {
    								// Only a counted send moves to success. The count is what the
    								// finish check in state 3 compares with requiredCount.
    								this.recordSent();
    								this.state = 3;//完成成功状态
    							}
    						} else {
    							this.state = 2;
    						}
    					} else {
    						this.state = 2;
    					}
    				}
    			}
    			this.repaint();
    			this.serviceRepaints();
    			// Elapsed time for this frame. The sleep tops it up to frameDelay.
    			long elapsed = System.currentTimeMillis() - startTime;
    			if (elapsed < frameDelay) {
    				Thread.sleep(frameDelay - elapsed);
    			}
    		}
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    }
}
