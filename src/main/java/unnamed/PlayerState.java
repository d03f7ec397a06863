/*
 * Holds the player's state: static tables and Unit.units slot indices shared across the game, plus
 * per-instance stats, equipment and bag, quests, skill timers and animation steps. itemList keeps
 * the three equipped items at indices 0 to 2 and the bag from index 3. refreshBonuses rebuilds the
 * bonus fields from the equipped items, their sets and completed collections, mostly through
 * applyEffect, then recomputes the base stats. Skills spawn effect units through performAction and
 * triggerAction and store their timing in the static skillTimers and skillTimes rows.
 * processEvents reads those rows and the trigger flags to fill the event queue that getSkillCount,
 * getSkillId and getSkillParam expose. Adding items runs countFreeSlots first, and quests are
 * built on currentQuest, filled by the setQuest methods and addRewardItem, then committed by
 * addQuest.
 */
package unnamed;

import java.util.Vector;

public final class PlayerState extends Combatant {

    /**
     * When set, applyEffect type 31 calls GameCanvas.resetStage instead of refusing, and autoHeal
     * shows its message and animation after it has used an item.
     */
    public static boolean autoUseItems;
    /**
     * findItemIndex zeroes the cell at the same row and column as the matched
     * BattleData.collectibleIds code.
     */
    public static byte[][] itemSlots;
    /**
     * Row of npcTexts read by npcName, npcPortrait and startNpcDialog; it must be a valid row
     * index.
     */
    public static int npcTextIndex;
    /**
     * Set by refreshBonuses: true when itemList[0] holds an item.
     */
    public static boolean weaponEquipped;
    /**
     * Unit.units index whose action set playTempAction borrows for source 1.
     */
    public static int leaderSlot;
    /**
     * Unit.units index of the player's own unit: triggerAction reuses it for self actions and
     * copies it into newly created spawn units.
     */
    public static int playerSlot;
    /**
     * First Unit.units index for spawned units: triggerAction resets spawnSlot to it after each
     * spawn, and resetBattleState disables every unit from here up to spriteCapacity.
     */
    public static int firstEnemySlot;
    /**
     * Search position for triggerAction; applyTriggerState reads it as the unit being configured,
     * so it names that unit only during the call.
     */
    public static int spawnSlot;
    /**
     * Length of Unit.units as tracked here; triggerAction grows it by 5 when spawnSlot reaches
     * spriteCapacity - 1.
     */
    public static int spriteCapacity;
    /**
     * Units handed off by addPendingSprite; created lazily, then drained and set to null by
     * resetBattleState.
     */
    public static Vector pendingSprites;
    /**
     * StateReset records for the units spawned by skill 13; processEvents walks them and
     * resetBattleState resets and drops them.
     */
    public static Vector activeEffects;
    public static int startLevel = 1;
    /**
     * Unit.units index that selectDirection passes to render.
     */
    public static int selectedSlot = 0;
    // the unit whose name the script's last dialog showed
    public static int speakerIndex;

    /**
     * Each row is a name, a text and an optional third entry that npcPortrait parses as an integer
     * portrait id; startNpcDialog opens a dialog only for rows with a second entry.
     */
    public static final String[][] npcTexts = {{"\u5218\u5907", "", "0"}, {"\u5173\u7fbd", "", "1"},
            {"\u5f20\u98de", "", "2"},
            {"\u6751\u6c11",
            "\u73b0\u5728\u5929\u4e0b\u5927\u4e71\uff0c\u4ec0\u4e48\u65f6\u5019\u624d\u80fd\u7ed3\u675f\u554a\uff01"},
            {"\u6751\u6c11",
            "\u6211\u7684\u5f1f\u5f1f\u53bb\u5f53\u5175\u4e86\uff0c\u5df2\u7ecf\u4e09\u5e74\u6ca1\u6d88\u606f\u4e86\uff0c\u4e0d\u77e5\u662f\u6b7b\u662f\u6d3b\u3002"},
            {"\u5987\u4eba",
            "\u73b0\u5728\u5230\u5904\u90fd\u5728\u6253\u4ed7\uff0c\u4ec0\u4e48\u65f6\u5019\u662f\u4e2a\u5934\u554a\u3002"},
            {"\u5973\u5b69",
            "\u4f60\u8bf4\u662f\u6211\u6f02\u4eae\u8fd8\u662f\u90a3\u8fb9\u7684\u8001\u677f\u5a18\u6f02\u4eae\uff1f\u5f53\u7136\u662f\u6211\u4e86\u3002\u54c8\u54c8\uff01"},
            {"\u544a\u793a",
            "\u56e0\u9ec4\u5dfe\u4e71\u8d3c\u7316\u7357\uff0c\u805a\u4f17\u6ecb\u6270\u56db\u65b9\uff0c\u4eca\u62db\u52df\u4e61\u91cc\u58ee\u58eb\u7ec4\u6210\u4e49\u519b\uff0c\u5171\u527f\u8d3c\u5bc7\uff0c\u4ee5\u4fdd\u5dde\u53bf\u767e\u59d3\u3002\u5e7d\u5dde\u592a\u5b88  \u5218\u7109"},
            {"\u5173\u5361", "\u524d\u65b9\u7531\u5f20\u89d2\u628a\u5b88\uff0c\u5efa\u8bae\u7b49\u7ea75\u7ea7\u3002"},
            {"\u5173\u5361",
            "\u524d\u65b9\u7531\u5415\u5e03\u628a\u5b88\uff0c\u5efa\u8bae\u7b49\u7ea712\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u96cc\u96c4\u53cc\u80a1\u5251\u3002"},
            {"\u5173\u5361",
            "\u672c\u7ae0\u8282\u5c06\u906d\u9047\u4e09\u4f4d\u5404\u5177\u7279\u8272\u7684BOSS\uff0c\u524d\u65b9\u7531\u4e8e\u7981\u628a\u5b88\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a15\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u9634\u9633\u53cc\u80a1\u5251\u3002"},
            {"\u5546\u4eba", "\u7ae5\u53df\u65e0\u6b3a\uff0c\u4ef7\u683c\u516c\u9053\u3002", "3"}, {"\u5f20\u89d2", ""},
            {"\u8463\u5353", "", "4"},
            {"\u767e\u59d3",
            "\u88c5\u5907\u53ef\u4ee5\u7528\u5f3a\u5316\u77f3\u8fdb\u884c\u5f3a\u5316\uff0c\u5f3a\u5316\u7b49\u7ea7\u8d8a\u9ad8\u8d8a\u5f3a\u3002"},
            {"\u767e\u59d3",
            "\u542c\u8bf4\u9ec4\u5dfe\u8d3c\u9996\u9886\u5f20\u89d2\u6709\u672c\u5929\u4e66\u53eb\u300a\u592a\u5e73\u8981\u672f\u300b\uff0c\u4e0d\u77e5\u4f60\u83b7\u5f97\u4e86\u6ca1\u6709\u3002"},
            {"\u767e\u59d3",
            "\u88c5\u5907\u53ef\u4ee5\u9576\u5d4c\u4e0a\u9576\u5d4c\u77f3\uff0c\u66b4\u51fb\u3001\u5438\u8840\u3001\u7729\u6655\u7b49\u7279\u6b8a\u6548\u679c\u90fd\u5f88\u5f3a\u5927\u3002"},
            {"\u767e\u59d3",
            "\u5c0f\u6c9b\u3001\u5f90\u5dde\u548c\u4e0b\u90b3\u662f\u4e09\u5ea7\u76f8\u8fde\u7684\u57ce\u3002"},
            {"\u767e\u59d3",
            "\u6bcf\u6b21\u6253\u4ed7\u4e4b\u524d\u6700\u597d\u6362\u4e0a\u6700\u5f3a\u7684\u88c5\u5907\uff0c\u8fd9\u6837\u4f1a\u6bd4\u8f83\u987a\u5229\u3002"},
            {"\u8881\u7ecd",
            "\u8fdb\u653b\u8fd8\u662f\u540e\u9000\u5462\uff1f\u8fdb\u653b\uff01\u5168\u519b\u8fdb\u653b\uff01\u54e6\uff0c\u8fd8\u662f\u540e\u9000\u5427\u3002\u54ce\u5440\uff0c\u505a\u4e2a\u51b3\u5b9a\u53ef\u771f\u96be\uff01",
            "5"},
            {"\u66f9\u64cd",
            "\u73b0\u5728\u662f\u76df\u53cb\uff0c\u5c06\u6765\u53ef\u5c31\u4e0d\u4e00\u5b9a\u4e86\uff0c\u4e00\u5207\u90fd\u662f\u4e3a\u4e86\u751f\u5b58\uff0c\u7384\u5fb7\u516c\uff0c\u5982\u679c\u6211\u4eec\u4ee5\u540e\u6210\u4e86\u654c\u4eba\uff0c\u4f60\u53ef\u4e0d\u8981\u602a\u6211\u3002",
            "6"},
            {"\u516c\u5b59\u74d2",
            "\u867d\u7136\u73b0\u5728\u7684\u8054\u76df\u5f88\u677e\u6563\uff0c\u4f46\u662f\u65e2\u7136\u662f\u8054\u76df\u7684\u4e00\u5458\uff0c\u6211\u5c31\u4f1a\u5168\u529b\u4ee5\u8d74\u7684\u3002\u7384\u5fb7\uff0c\u4f60\u4e5f\u8981\u52aa\u529b\u3002"},
            {"\u9676\u8c26",
            "\u957f\u5e74\u6218\u4e71\uff0c\u6700\u82e6\u7684\u662f\u5dde\u90e1\u7684\u767e\u59d3\u554a\uff0c\u8981\u8d76\u5feb\u7ed3\u675f\u8fd9\u6218\u4e71\u3002"},
            {"\u8bf8\u4faf",
            "\u5929\u4e0b\u7b2c\u4e00\u7684\u5415\u5e03\u504f\u504f\u662f\u6211\u4eec\u7684\u654c\u4eba\uff0c\u54ce\u5440\uff0c\u8fd9\u4ed7\u6ca1\u6cd5\u6253\u4e86\u3002"},
            {"\u8bf8\u4faf",
            "\u542c\u8bf4\u5415\u5e03\u6240\u9a91\u7684\u662f\u5929\u4e0b\u7b2c\u4e00\u540d\u9a6c---\u8d64\u5154\u3002\u6211\u8981\u662f\u80fd\u6709\u4e00\u5339\u5c31\u597d\u4e86\u3002"},
            {"\u8bf8\u4faf",
            "\u96c6\u9f50\u56db\u79cd\u4e66\u7c4d\u4f1a\u6709\u989d\u5916\u5956\u52b1\u3002\u54c8\u54c8\uff0c\u6211\u4e5f\u8981\u53bb\u6536\u96c6\u4e86\u3002"},
            {"\u534e\u96c4", ""}, {"\u5415\u5e03", "", "7"}, {"\u8c82\u8749", "", "8"}, {"\u4e8e\u7981", ""},
            {"\u767e\u59d3",
            "\u542c\u8bf4\u4e16\u95f4\u6d41\u4f20\u7740\u56db\u5757\u795e\u5947\u7684\u5b9d\u7389\uff0c\u5982\u679c\u90fd\u83b7\u5f97\u4e86\uff0c\u4f1a\u6709\u9644\u52a0\u5956\u52b1\u3002"},
            {"\u767e\u59d3",
            "\u5f90\u5dde\u662f\u6218\u7565\u8981\u5730\uff0c\u4e00\u5b9a\u662f\u8bf8\u4faf\u4e89\u593a\u7684\u7126\u70b9\uff0c\u8fd9\u91cc\u7684\u767e\u59d3\u53ef\u8981\u906d\u6b83\u4e86\u3002"},
            {"\u767e\u59d3",
            "\u5929\u4e0b\u7b2c\u4e00\u6b66\u5c06\u5f53\u7136\u662f\u5415\u5e03\uff0c\u5982\u679c\u8c01\u80fd\u6536\u670d\u4ed6\u505a\u526f\u5c06\u7684\u8bdd\uff0c\u8fd8\u6101\u5929\u4e0b\u4e0d\u5b9a\uff01"},
            {"\u767e\u59d3",
            "\u5929\u4e0b\u7b2c\u4e00\u7f8e\u5973\u5f53\u7136\u662f\u8c82\u8749\u4e86\uff0c\u4e0d\u8fc7\u597d\u50cf\u5979\u548c\u5415\u5e03\u5931\u6563\u4e86\uff0c\u4e0d\u77e5\u5979\u957f\u4ec0\u4e48\u6837\u5b50\uff0c\u6211\u82e5\u80fd\u770b\u4e0a\u4e00\u773c\uff0c\u5c31\u662f\u6b7b\u4e5f\u503c\u4e86\u3002"},
            {"\u767e\u59d3",
            "\u5929\u4e0b\u6709\u56db\u4efd\u79d8\u5b9d\uff0c\u4e0d\u8fc7\u6211\u53ea\u77e5\u9053\u5176\u4e2d\u4e00\u4efd\u53eb\u6731\u96c0\u7ffc\uff0c\u5177\u4f53\u5730\u70b9\u561b\uff0c\u5475\u5475\uff0c\u600e\u4e48\u80fd\u544a\u8bc9\u4f60\u5462\u3002"},
            {"\u767e\u59d3",
            "\u5929\u4e0b\u6709\u56db\u4efd\u79d8\u5b9d\uff0c\u4e0d\u8fc7\u6211\u53ea\u77e5\u9053\u5176\u4e2d\u4e00\u4efd\u53eb\u9752\u9f99\u80c6\uff0c\u5177\u4f53\u5730\u70b9\u6211\u4e5f\u4e0d\u77e5\u9053\u3002\u5475\u5475\uff0c\u60f3\u8981\u7684\u8bdd\u5c31\u8981\u7ec6\u5fc3\u5bfb\u627e\u4e86\u3002"},
            {"\u767e\u59d3",
            "\u4e3b\u516c\u8981\u548c\u66f9\u64cd\u51b3\u6218\u4e86\uff0c\u53ea\u662f\u4e3b\u516c\u603b\u662f\u4e3e\u68cb\u4e0d\u5b9a\uff0c\u54ce\uff0c\u6211\u4f30\u8ba1\u8fd9\u4ed7\u8981\u8f93\u3002"},
            {"\u7eaa\u7075", ""}, {"\u8bb8\u891a", ""}, {"\u8340\u5f67", ""},
            {"\u7530\u4e30",
            "\u4e3b\u516c\u4e0d\u542c\u6211\u7684\u529d\u544a\uff0c\u975e\u8981\u548c\u66f9\u64cd\u786c\u62fc\uff0c\u6211\u4f5c\u4e3a\u4e3b\u516c\u7684\u8c0b\u58eb\u771f\u7684\u6ca1\u529e\u6cd5\u3002"},
            {"\u6cae\u6388",
            "\u8fd9\u6b21\u8fdb\u653b\u5982\u679c\u4e3b\u516c\u5168\u542c\u6211\u7684\u5c31\u4f1a\u5927\u529f\u544a\u6210\u4e86\uff0c\u4e0d\u8981\u542c\u7530\u4e30\u8001\u5934\u7684\uff0c\u54c8\u54c8\u3002"},
            {"\u90ed\u56fe",
            "\u5f20\u5408\u548c\u9ad8\u89c8\u4e24\u4e2a\u4eba\u603b\u548c\u6211\u8fc7\u4e0d\u53bb\uff0c\u5f97\u60f3\u4e2a\u529e\u6cd5\u89e3\u51b3\u6389\u4ed6\u4eec\uff0c\u54fc\u54fc..."},
            {"\u5ba1\u914d",
            "\u6211\u770b\u8fd9\u6b21\u548c\u66f9\u64cd\u6253\u4e00\u5b9a\u4f1a\u5931\u8d25\u7684\uff0c\u8fd8\u662f\u65e9\u70b9\u5b89\u6392\u4ee5\u540e\u7684\u4e8b\u5427\uff0c\u54e6\uff0c\u4f60\u53ef\u522b\u544a\u8bc9\u6211\u5bb6\u4e3b\u516c\u3002"},
            {"\u9022\u7eaa",
            "\u8981\u8ba9\u6211\u6253\u4ed7\uff0c\u5176\u5b9e\u6211\u6839\u672c\u5c31\u4e0d\u61c2\u3002"},
            {"\u5f20\u5408",
            "\u4e3a\u4e86\u4e3b\u516c\u7684\u9738\u4e1a\uff0c\u6211\u4f1a\u5168\u529b\u4ee5\u8d74\u7684\u3002"},
            {"\u9ad8\u89c8",
            "\u6211\u548c\u5f20\u5408\u5c06\u519b\u4e3a\u4e3b\u516c\u5356\u547d\uff0c\u53ea\u662f\u603b\u6709\u4eba\u5728\u80cc\u5730\u91cc\u8bf4\u6211\u4eec\u7684\u574f\u8bdd\u3002\u54ce\uff0c\u771f\u8ba9\u4eba\u65e0\u5948\u3002"},
            {"\u989c\u826f", ""}, {"\u6587\u4e11", ""},
            {"\u6df3\u4e8e\u743c",
            "\u8981\u8bf4\u559d\u9152\uff1f\u54c8\u54c8\uff0c\u6211\u53ef\u4ece\u6765\u6ca1\u6015\u8fc7\u8c01\uff0c\u4e0d\u4fe1\u54b1\u4fe9\u8bd5\u8bd5\u3002"},
            {"\u5b88\u5c06", ""}, {"\u8d75\u4e91", "", "9"},
            {"\u767e\u59d3",
            "\u5929\u4e0b\u7684\u540d\u9a6c\u5417\uff1f\u6211\u53ef\u4e0d\u61c2\uff0c\u4f60\u8981\u60f3\u83b7\u5f97\u6700\u65b0\u7684\u6d88\u606f\uff0c\u5c31\u8981\u5411\u5927\u57ce\u5e02\u524d\u8fdb\uff0c\u6211\u4eec\u8fd9\u662f\u5c0f\u5730\u65b9\u3002"},
            {"\u767e\u59d3",
            "\u65b0\u91ce\u662f\u4e2a\u5c0f\u57ce\uff0c\u8981\u60f3\u4e45\u5b88\uff0c\u80af\u5b9a\u662f\u5b88\u4e0d\u4f4f\u7684\u3002"},
            {"\u767e\u59d3",
            "\u6c5f\u590f\u662f\u957f\u6c5f\u8fb9\u4e0a\u7684\u91cd\u9547\uff0c\u5411\u4e0a\u53ef\u4ee5\u653b\u8346\u5dde\uff0c\u5411\u4e0b\u53ef\u4ee5\u53d6\u4e1c\u5434\uff0c\u8bf8\u4faf\u4e3a\u4e86\u4e89\u593a\u5730\u76d8\u4f1a\u4e0d\u4f1a\u6253\u5230\u8fd9\u91cc\u5462\uff01"},
            {"\u5f90\u5eb6", ""}, {"\u66f9\u4ec1", ""}, {"\u590f\u4faf\u6566", "", "10"}, {"\u95e8\u7ae5", ""},
            {"\u8bf8\u845b\u4eae", "", "11"}, {"\u9ec4\u5fe0", "", "12"}, {"\u9a6c\u8d85", "", "13"},
            {"\u5b59\u6743",
            "\u7384\u5fb7\u516c\uff0c\u8fdc\u9053\u800c\u6765\uff0c\u54c8\u54c8\uff0c\u597d\u597d\u5728\u6211\u4e1c\u5434\u73a9\u73a9\u5427\u3002",
            "14"}, {"\u5b59\u5c1a\u9999", "", "15"},
            {"\u767e\u59d3",
            "\u5929\u4e0b\u6709\u56db\u4efd\u79d8\u5b9d\uff0c\u4e0d\u8fc7\u6211\u53ea\u77e5\u9053\u5176\u4e2d\u4e00\u4efd\u53eb\u767d\u864e\u7259\uff0c\u96c6\u9f50\u56db\u4efd\u79d8\u5b9d\u4f1a\u6709\u7279\u6b8a\u5c5e\u6027\u5956\u52b1\u3002"},
            {"\u767e\u59d3",
            "\u540d\u9a6c\u201c\u7684\u5362\u201d\u4f60\u5df2\u7ecf\u83b7\u5f97\u4e86\u5417\uff1f\u54e6\uff0c\u771f\u8ba9\u4eba\u7fa1\u6155\u554a\u3002"},
            {"\u58eb\u5175", ""},
            {"\u5c06\u9886",
            "\u522b\u5728\u6211\u9762\u524d\u6643\u6765\u6643\u53bb\u7684\uff0c\u6211\u53ef\u662f\u8bf4\u771f\u7684\u3002"},
            {"\u9c81\u8083", ""}, {"\u5218\u7426", ""},
            {"\u5468\u745c", "\u7384\u5fb7\u516c\uff0c\u522b\u6765\u65e0\u6059\u554a\u3002"}, {"\u5f20\u662d", ""},
            {"\u8c0b\u58eb", ""},
            {"\u865e\u7ffb", "\u6211\u662f\u4e3b\u516c\u91cd\u8981\u8c0b\u58eb\uff0c\u54c8\u54c8\u3002"},
            {"\u859b\u7efc", "\u6211\u624d\u662f\u4e3b\u516c\u91cd\u8981\u8c0b\u58eb\uff0c\u5475\u5475\u3002"},
            {"\u9646\u7ee9",
            "\u4e3b\u516c\u7684\u8c0b\u58eb\u561b\uff0c\u6211\u53ef\u662f\u5f88\u91cd\u8981\u7684\u54e6\u3002"},
            {"\u9ec4\u76d6", ""}, {"\u5218\u748b", ""}, {"\u53f8\u9a6c\u61ff", ""},
            {"\u767e\u59d3",
            "\u5929\u4e0b\u6709\u56db\u4efd\u79d8\u5b9d\uff0c\u4e0d\u8fc7\u6211\u53ea\u77e5\u9053\u5176\u4e2d\u4e00\u4efd\u53eb\u7384\u6b66\u7532\uff0c\u96c6\u9f50\u56db\u4efd\u79d8\u5b9d\u4f1a\u6709\u7279\u6b8a\u5c5e\u6027\u5956\u52b1\u3002"},
            {"\u767e\u59d3",
            "\u56db\u4efd\u5b9d\u7389\u5206\u522b\u662f\u9634\u7389\u3001\u9633\u7389\u3001\u51b0\u7389\u548c\u708e\u7389\uff0c\u6069\uff0c\u6211\u5c31\u77e5\u9053\u8fd9\u4e48\u591a\u4e86\u3002"},
            {"\u767e\u59d3",
            "\u9ec4\u5fe0\u662f\u8fdc\u8fd1\u95fb\u540d\u7684\u540d\u5c06\uff0c\u8981\u662f\u80fd\u6536\u670d\u4ed6\uff0c\u4f60\u4e00\u5b9a\u80fd\u6210\u5c31\u4e00\u756a\u4e8b\u4e1a\u3002"},
            {"\u767e\u59d3",
            "\u8bf8\u4faf\u4eec\u53ea\u77e5\u9053\u4e89\u9738\uff0c\u6211\u4eec\u8fd9\u4e9b\u767e\u59d3\u771f\u53ef\u601c\u554a\u3002"},
            {"\u767e\u59d3",
            "\u5434\u4faf\u4e4b\u59b9\u5f88\u6f02\u4eae\uff0c\u4f60\u89c1\u8fc7\u4e86\u6ca1\u6709\u3002"},
            {"\u767e\u59d3", "\u54c8\u54c8\uff0c\u6211\u4eec\u4e1c\u5434\u5f88\u7f8e\u5427\u3002"},
            {"\u767e\u59d3", "\u6211\u4ec0\u4e48\u4e5f\u4e0d\u4f1a\u8bf4\u7684\u3002"},
            {"\u767e\u59d3",
            "\u4e0d\u77e5\u4f60\u53d1\u73b0\u4e86\u6ca1\u6709\uff0c\u8fd9\u57ce\u91cc\u5230\u5904\u9690\u85cf\u7740\u5371\u673a\u3002\u54c8\u54c8\uff0c\u9a97\u4f60\u7684\u3002"},
            {"\u767e\u59d3", "\u8fd9\u91cc\u5df2\u7ecf\u662f\u897f\u5ddd\u7684\u5730\u754c\u4e86\u3002"},
            {"\u5415\u8303", ""}, {"\u590f\u4faf\u6770", ""}, {"\u5f20\u8fbd", ""}, {"\u590f\u4faf\u6e0a", ""},
            {"\u767e\u59d3",
            "\u6b22\u8fce\u6765\u5230\u6210\u90fd\uff0c\u5218\u5907\u5927\u4eba\u662f\u8d24\u5fb7\u4e4b\u4eba\uff0c\u6210\u90fd\u767e\u59d3\u5f88\u6b22\u8fce\u60a8\u3002"},
            {"\u767e\u59d3",
            "\u4f60\u80fd\u6765\u5230\u8fd9\u91cc\uff0c\u60f3\u5fc5\u5df2\u7ecf\u7ecf\u5386\u5f88\u957f\u65f6\u95f4\u7684\u5192\u9669\u4e86\u5427\u3002"},
            {"\u767e\u59d3",
            "\u8fd9\u91cc\u8fdc\u79bb\u6218\u4e71\uff0c\u770b\u770b\u8fd9\u91cc\u6f02\u4eae\u4e0d\uff1f"},
            {"\u767e\u59d3", "\u522b\u95ee\u6211\uff0c\u6211\u4ec0\u4e48\u90fd\u4e0d\u77e5\u9053\u3002"},
            {"\u767e\u59d3", "\u6253\u602a\u7ec3\u7ea7\u624d\u662f\u738b\u9053\u3002"},
            {"\u5173\u5361",
            "\u672c\u7ae0\u8282\u5c06\u906d\u9047\u4e24\u4f4d\u5404\u5177\u7279\u8272\u7684BOSS\uff0c\u524d\u65b9\u7531\u66f9\u4ec1\u628a\u5b88\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a30\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u4e7e\u5764\u53cc\u80a1\u5251\u3002"},
            {"\u5173\u5361",
            "\u672c\u7ae0\u8282\u5c06\u906d\u9047\u4e09\u4f4d\u5404\u5177\u7279\u8272\u7684BOSS\uff0c\u524d\u65b9\u7531\u66f9\u64cd\u628a\u5b88\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a38\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u5929\u5730\u53cc\u80a1\u5251\u3002"},
            {"\u5173\u5361",
            "\u672c\u7ae0\u8282\u5c06\u906d\u9047\u4e03\u4f4d\u5404\u5177\u7279\u8272\u7684BOSS\uff0c\u524d\u65b9\u7531\u590f\u4faf\u6566\u628a\u5b88\u3002\u5efa\u8bae\u7b49\u7ea7\uff1a50\u7ea7\u3002\u63a8\u8350\u6b66\u5668\uff1a\u7ec8\u6781\u53cc\u80a1\u5251\u3002"}};
    public static int lastChapter = -1;
    public static short[][] chapterRewards = {{0, -1, 0, 9}};
    /**
     * applyQuestProgress indexes this by a quest's need id to name the gained item in its message,
     * so need ids with needMarks 1 must be valid indexes here.
     */
    public static String[] generalNames = {
        ""
    };
    public static boolean deputyDeployed = false;
    /**
     * 48 bag slots follow the three equipment slots, so itemSlotCount is 51 and bag index i lives
     * at itemList[i + 3].
     */
    public static int maxItemSlots = 48;
    public static int itemSlotCount = maxItemSlots + 3;
    public static boolean soundOn = true;

    /**
     * Eight rows of {kind, index}. initMapSlots fills rows 0 to 3 with kind 1; a kind-2 row names
     * a bag index whose item's slotLink points back at the row, and unlinkItem resets a row to {0,
     * -1}.
     */
    public static int[][] slotState = new int[8][2];
    public static int autoHealPercent = 40;
    /**
     * Entries are int[3] {kind, id, count}; flushPendingItems adds them through tryAddItem.
     */
    public static Vector pendingItems = new Vector();
    /**
     * One row per skill id: [0] holds the id while the timer runs and 0 when idle, [1] the
     * Unit.units index of its effect unit or -1. Rows 3 and 6 also serve skills 2 and 11.
     */
    public static int[][] skillTimers = new int[26][2];
    /**
     * Matching rows of {start frameTime, duration in ms}; processEvents clears rows 3, 6, 13, 21
     * and 25 once the elapsed time exceeds the duration.
     */
    public static long[][] skillTimes = new long[26][2];
    /**
     * Hits since the last 3-second pause; addCombo grants MP from it and updateTimers resets it.
     */
    public static int hitCounter = 0;
    public static int comboCounter = 0;
    /**
     * Set from System.currentTimeMillis by addCombo and compared with the now passed to
     * updateTimers.
     */
    public static long lastComboTime = 0L;
    /**
     * Both set from itemList[0].enhance by refreshBonuses; highLevel is powerLevel > 7.
     */
    public static boolean highLevel = false;
    /**
     * Picks the animation tier: above 7 uses the five-entry rows 11 to 14, above 4 the four-entry
     * rows 15 to 18, otherwise the three-entry rows 0 to 3.
     */
    public static byte powerLevel = 0;
    /**
     * Indexed by row: getAnimFrame reads rows 0 to 3 and 11 to 18 by facing and tier, getMaxFrame
     * reads row 4, and onDeath reads row 8.
     */
    public static final byte[][] animFrames = {{2, 3, 5}, {11, 12, 14}, {20, 21, 23}, {29, 30, 32}, {8, 17, 26, 35},
            {37, 37, 37, 37}, {6, 15, 24, 33}, {37, 37, 37, 37}, {36}, {37}, {37}, {46, 3, 5, 4, 50},
            {47, 12, 14, 13, 51}, {48, 21, 23, 22, 52}, {49, 30, 32, 31, 53}, {2, 3, 4, 7}, {11, 12, 13, 16},
            {20, 21, 22, 25}, {29, 30, 31, 34}};
    /**
     * -1 means none; otherwise an index into skillOrder that initMapSlots and applySelectedGeneral
     * place in slotState row 3.
     */
    private static int selectedGeneral = -1;

    /**
     * Total experience, compared with expForLevel thresholds, not experience within the current
     * level.
     */
    public int expPoints;
    // base max mp, strength, vitality and agility; normalPace is the value that pace returns to
    public int baseMaxMp;
    public int strength;
    public int vitality;
    public int agility;
    public byte normalPace;
    // GameCanvas's state: the HUD marker, the chapter-entry block, steps of a move, and the hit
    // that passes its crit to addCombo (consumed by Combatant.takeDamage)
    public int markerState;
    public boolean bypassItem;
    public int moveSteps;
    public boolean comboHit;
    public static boolean dashing;
    public Unit targetSprite;
    /**
     * Time of the last once-per-second pass in updateTimers.
     */
    private long lastTickTime;
    /**
     * Target of applyEffect type 39.
     */
    public Combatant partner;
    /**
     * Per-tick amount and remaining ticks set by applyEffect type 39 for the partner.
     */
    public int partnerPoisonAmount;
    public int partnerPoisonTurns;
    public Unit currentSprite;
    /**
     * The player's position; moveByX, moveByY and setPosition copy it onto currentSprite.
     */
    public int posX;
    public int posY;
    public BattleUnit currentTrigger;
    public boolean isMoving;
    public boolean isAttacking;
    public boolean isDefending;
    public int baseCritChance;
    public int baseCritDamage;
    /**
     * expForLevel of the current level and of the next, set by updateExpRange for expIntoLevel and
     * expLevelRange.
     */
    public int levelExpStart;
    public int levelExpEnd;
    public Quest currentQuest;
    public String questTitle;
    /**
     * Set by applyEffect type 41; processEvents records it as the level of event 26.
     */
    public int pendingValue;
    /**
     * applyEffect sets it to 0, then to the effect type for types 26, 27, 28, 39, 40 and 41.
     */
    public int lastActionType;
    /**
     * The bonus fields are zeroed and rebuilt by refreshBonuses; applyEffect adds to them.
     */
    public int bonusHp;
    public int bonusMaxMp;
    public int bonusStrength;
    public int bonusDefense;
    public int bonusVitality;
    public int bonusAgility;
    public int bonusAttack;
    public int bonusAccuracy;
    public int bonusEvasion;
    public int bonusCritChance;
    public int bonusCritDamage;
    /**
     * Per-tick amount and remaining ticks; updateTimers passes -poisonAmount to takeDamage at most
     * once per second while poisonTurns is above 0.
     */
    public int poisonAmount;
    public int poisonTurns;
    /**
     * Select the variant applyTriggerState builds for skill 13: slotKind picks placement and
     * timing, slotIndex is stored in moveData[3] for the follow-up action.
     */
    public int slotKind;
    public int slotIndex;
    /**
     * Overlay unit drawn by draw at the player's position; tempSpriteMode 0 places it at the feet,
     * any other mode at mid-height.
     */
    private Unit tempSprite;
    private int tempSpriteMode;
    /**
     * Start of the hit window checked by isWithinHitWindow.
     */
    public long time;
    public boolean isHurt = false;
    public boolean isBlocking = false;
    /**
     * Levels gained since the last clearLevelUps, accumulated by gainExp.
     */
    private int levelUps = 0;
    public boolean dead2 = false;
    /**
     * monsterIndex values of hit units, packed in the first hitUnitCount entries; hitUnitCapacity
     * tracks the length as recordTarget grows it by 10.
     */
    private int[] hitUnitIds = new int[10];
    private int hitUnitCapacity = 10;
    public int hitUnitCount = 0;
    /**
     * Length of the hit window in ms.
     */
    private long hitWindow = 5000L;
    private int[] stats = new int[5];
    public int tick = 0;
    public byte mode = 0;
    /**
     * Indices 0 to 2 are the equipped items read by refreshBonuses; the bag starts at 3 and is
     * addressed by bag index through getItemSlot, putItem and removeItemAt, or by absolute index
     * through getItemAt and removeItemSlot.
     */
    public BattleData itemList[] = new BattleData[PlayerState.itemSlotCount];
    /**
     * Absolute itemList index that setItemSlot writes to; adding methods set it to itemSlotCount
     * minus the free count right after countFreeSlots.
     */
    public int selectedItemSlot = 0;
    public int mode2 = 0;
    /**
     * Maps selectedGeneral to the skill id placed in slotState row 3.
     */
    public int skillOrder[] = {4, 3, 5, 10, 9, 7, 8, 6, 11};
    /**
     * Indexed by skill id - 1; loadSkills replaces it with GameCanvas.skillLevels.
     */
    public short skillLevels[] = new short[12];
    public SkillData skillList[] = new SkillData[12];
    public short skillCooldown[] = new short[12];
    public short skillDamage[] = new short[12];
    public int goldAmount = 2000;
    public int attackBonus = 1;
    public int defenseBonus = 1;
    public int dropBonus = 0;
    public int goldBonus = 0;
    public int expBonus = 0;
    /**
     * Set by applyEffect type 15; while it is set getSkillCost returns 0.
     */
    public boolean hasRevive = false;
    /**
     * Elemental totals from effect types 20 to 23; processEvents uses them as event levels for
     * 105, 109 and 112.
     */
    public int fireDamage = 0;
    public int iceDamage = 0;
    public int windDamage = 0;
    public int thunderDamage = 0;
    /**
     * The first questCount entries are live; addQuest grows the array by 5 when it is full.
     */
    public Quest quests[] = new Quest[5];
    /**
     * Ids from collected quest rewards and from addCollectedId; appendCollected grows it by 5.
     */
    public short collectedIds[] = new short[5];
    public int questCapacity = 5;
    public int questCount = 0;
    public int idCapacity = 5;
    public int idCount = 0;
    /**
     * Set by findQuestValue; addQuest's pending branch and collectQuestReward act on the quest it
     * names.
     */
    public int activeQuestIndex = -1;
    /**
     * Set when updateQuest finds an existing quest, so the next addQuest only updates that quest's
     * stage instead of appending currentQuest.
     */
    public boolean questPending = false;
    /**
     * 17 entries of {skill id, level}, filled by recordEvent during processEvents.
     */
    private int eventQueue[][];
    private int eventQueueSize;
    /**
     * Set by markTriggerFlag; processEvents reads indices 0 to 14, and clearTriggerFlags clears
     * all of them.
     */
    private boolean triggerFlags[];
    /**
     * canMove, canAct, canUseItem and canSave are cleared by onEffectTick for effects 104, 105 and
     * 107 and restored by onTurnStart.
     */
    public boolean canMove;
    public boolean canAct;
    public boolean canUseItem;
    public boolean canSave;
    /**
     * Shared buffer returned by getDirectionOffset and reused for skill 27; each call overwrites
     * it, so both entries must be read before the next call.
     */
    private short tmpOffset[];
    /**
     * Index into the current animFrames row; stopAnim sets it to -1.
     */
    private int animStep;
    private int animTimer;
    /**
     * Stays true until the third tickAnim call after startAnim.
     */
    private boolean animating;
    /**
     * Keeps isAnimPeak true until the next startAnim.
     */
    private boolean animForced;
    public int maxLevel;

    /**
     * The field setup here is repeated in the Unit constructor below; a field initialised here
     * needs the same line there.
     */
    public PlayerState() {
        eventQueue = new int[17][2];
        eventQueueSize = 0;
        triggerFlags = new boolean[17];
        canMove = true;
        canAct = true;
        canUseItem = true;
        canSave = true;
        tmpOffset = new short[2];
        animStep = 0;
        animTimer = 0;
        animating = false;
        animForced = false;
        maxLevel = 16;
    }

    /**
     * Attaches the unit and derives facing from its action id: the idle actions 0, 9, 18 and 27
     * that selectDirection uses give facings 0, 1, 2 and 3 under % 4.
     */
    public PlayerState(Unit unit) {
        eventQueue = new int[17][2];
        eventQueueSize = 0;
        triggerFlags = new boolean[17];
        canMove = true;
        canAct = true;
        canUseItem = true;
        canSave = true;
        tmpOffset = new short[2];
        animStep = 0;
        animTimer = 0;
        animating = false;
        animForced = false;
        maxLevel = 16;
        attachSprite(unit);
        unitType = 0;
        facing = (byte) (unit.actionId % 4);
    }

    /**
     * Price for type i and id j: with GameCanvas.savedFlagB at 1 it is 30% of BattleData.getValue
     * with integer division, so 200 becomes 60.
     */
    public static int scaledDamage(int i, int j) {
        return GameCanvas.savedFlagB == 1 ? BattleData.getValue(i, j) * 30 / 100 : BattleData.getValue(i, j);
    }

    /**
     * Both branches give 12 per level step: level 0 gives 12, level 2 gives 36. Unlisted skills cost
     * 1000.
     */
    public static int skillCost(int skill, int level) {
        switch (skill) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
                return (level + 1) * 12;
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
                return (level + 1) * 12;
        }
        return 1000;
    }

    /**
     * Applies one stat effect by type id and returns false only when type 31 is refused or type
     * 40's revive fails; unknown types do nothing and return true. Types 18 and 19 read getAttack
     * and getDefense as they stand, so their result depends on the effects applied before them.
     */
    private boolean applyEffect(int type, int value) {
        boolean flag = true;
        lastActionType = 0;
        switch (type) {
            case 1: // '\001'
                bonusAttack += value;
                break;

            case 2: // '\002'
                bonusDefense += value;
                break;

            case 3: // '\003'
                bonusVitality += value;
                break;

            case 4: // '\004'
                bonusStrength += value;
                break;

            case 5: // '\005'
                bonusAgility += value;
                break;

            case 6: // '\006'
                bonusHp += value;
                break;

            case 7: // '\007'
                bonusMaxMp += value;
                break;

            case 8: // '\b'
                bonusCritChance += value;
                break;

            case 9: // '\t'
                bonusCritDamage += value;
                break;

            case 10: // '\n'
                power += value;
                break;

            case 11: // '\013'
                bonusEvasion += value;
                break;

            case 12: // '\f'
                bonusAccuracy += value;
                break;

            case 13: // '\r'
                goldBonus += value;
                break;

            case 14: // '\016'
            case 24: // '\030'
                takeDamage(-value);
                // The indicator sits at half the player's height, 37 >> 1 = 18 above the position.
                addDamageIndicator(-2, -(37 >> 1));
                break;

            case 15: // '\017'
                hasRevive = true;
                break;

            case 16: // '\020'
                addExpBonus(value);
                break;

            case 18: // '\022'
                addAttackDamage(value);
                break;

            case 19: // '\023'
                // Adds value percent of the current defense: defense 20 with value 50 adds 10.
                bonusDefense += getDefense() * value / 100;
                break;

            case 20: // '\024'
                iceDamage += value;
                break;

            case 21: // '\025'
                fireDamage += value;
                break;

            case 22: // '\026'
                thunderDamage += value;
                break;

            case 23: // '\027'
                windDamage += value;
                break;

            case 25: // '\031'
                addMp(value);
                break;

            case 26: // '\032'
                lastActionType = 26;
                takeDamage(-value * getMaxHp() / 100);
                addDamageIndicator(-2, -(37 >> 1));
                break;

            case 27: // '\033'
                lastActionType = 27;
                addMp(getMaxMp() * value / 100);
                break;

            case 28: // '\034'
                lastActionType = 28;
                // Blends what is left of the old effect with the new one over 5 ticks: with
                // nothing left, max HP 1050 and value 10, each tick passes 105 / 5 = 21.
                poisonAmount = (poisonAmount * poisonTurns + getMaxHp() * value / 100) / 5;
                poisonTurns = 5;
                break;

            case 30: // '\036'
                dropBonus += value;
                break;

            case 31: // '\037'
                if (autoUseItems) {
                    // With autoUseItems clear the false return makes useItemSlot stop before it
                    // reduces the count, so the item is kept.
                    GameCanvas.resetStage(GameCanvas.actionCode, -1, -1, -1, false, false);
                    flag = true;
                    break;
                }
                GameCanvas.showTimedMessage("提示:无需使用！", 2);
                flag = false;
                break;

            case 39: // '\''
                lastActionType = 39;
                if (partner != null) {
                    // Same blend as type 28, spread over 8 ticks for the partner.
                    partnerPoisonAmount = (partnerPoisonAmount * partnerPoisonTurns + partner.getMaxHp() * value / 100) / 8;
                    partnerPoisonTurns = 8;
                }
                break;

            case 40: // '('
                lastActionType = 40;
                // A failed revive returns false, so useItemSlot keeps the item.
                flag = SubGeneral.reviveSubGeneral();
                break;

            case 41: // ')'
                lastActionType = 41;
                pendingValue = value;
                break;

            default:
                break;
        }
        return flag;
    }

    // 记录事件
    private void recordEvent(int skillId, int level) {
        // Skill 25 is recorded only when its skill value at this level is at least the random
        // roll, so that value acts as a percent chance; skill 114 compares the roll with 100; any
        // other id is recorded unconditionally.
        if (skillId == 25 ? SkillData.skillValue(skillId, level) >= GameCanvas.randomInt(0, 100) : skillId != 114 || 100 >= GameCanvas.randomInt(0, 100)) {
            eventQueue[eventQueueSize][0] = skillId;
            eventQueue[eventQueueSize][1] = level;
            eventQueueSize++;
            // The queue has 17 entries. The 17th write wraps the size back to 0, so later entries
            // overwrite from the start and getSkillCount reports only those.
            if (eventQueueSize >= 17) {
                eventQueueSize = 0;
            }
        }
    }

    // 触发器应用状态
    private void applyTriggerState(int skillId, int action, StateReset state) {
        // Configures Unit.units[spawnSlot] for a skill and starts its timer row. triggerAction
        // calls it before enabling the unit and resetting spawnSlot; skill 21 also comes through
        // the reuseSelf path with a null state.
        switch (skillId) {
            case 2: // '\002'
                if (action == 5) {
                    // One skill-2 effect unit at a time: the unit held in row 3 is disabled before
                    // the new one takes the row. Row 3 is shared with releaseSkillSlot and
                    // processEvents.
                    if (skillTimers[3][1] > 0) {
                        Unit.units[skillTimers[3][1]].disabled = true;
                    }
                    skillTimers[3][1] = spawnSlot;
                    Unit.units[spawnSlot].loop = true;
                    Unit.units[spawnSlot].kind = 0;
                    Unit.units[spawnSlot].startTime = GameCanvas.frameTime;
                    // The same 35000 ms goes on the unit and the timer row, so processEvents drops
                    // the row when the unit's time is up.
                    Unit.units[spawnSlot].timer = 35000L;
                    setSkillTimer(3, 35000L);
                    // skillLevels is indexed from 0, so skillId reads entry skillId - 1.
                    armor = SkillData.skillValue(skillId, skillLevels[skillId - 1]);
                }
                break;

            case 11: // '\013'
                if (action == 6) {
                    if (skillTimers[6][1] > 0) {
                        Unit.units[skillTimers[6][1]].disabled = true;
                    }
                    skillTimers[6][1] = spawnSlot;
                    Unit.units[spawnSlot].loop = true;
                    Unit.units[spawnSlot].kind = 0;
                    Unit.units[spawnSlot].startTime = GameCanvas.frameTime;
                    Unit.units[spawnSlot].timer = 35000L;
                    setSkillTimer(6, 35000L);
                }
                break;

            case 13: // '\r'
                if (action == 0) {
                    // The 2000 ms default stays for slotKind 1, 2 or above 8, which also leave the
                    // unit's position unset.
                    long duration = 2000L;
                    Unit unit = Unit.units[spawnSlot];
                    unit.kind = 0;
                    unit.loop = false;
                    int distance = GameCanvas.dashDistance;
                    // slotKind 0 places the unit dashDistance steps along the facing and lasts 8
                    // s. It stores slotIndex so processEvents can choose the follow-up action.
                    if (slotKind == 0) {
                        duration = 8000L;
                        short offset[] = getDirectionOffset(facing);
                        int dx = offset[0] * distance;
                        int dy = distance * offset[1];
                        unit.posX = posX + dx;
                        unit.posY = dy + posY;
                        unit.startTime = GameCanvas.frameTime;
                        unit.timer = 8000L;
                        unit.moveData = new int[4];
                        unit.moveData[2] = 1;
                        unit.moveData[3] = slotIndex;
                    } else if (slotKind == 3) {
                        short offset[] = getDirectionOffset(facing);
                        unit.posX = posX + offset[0] * 20;
                        unit.posY = posY - 4 + offset[1] * 16;
                        unit.startTime = GameCanvas.frameTime;
                        unit.timer = 5000L;
                        unit.moveData = new int[4];
                        unit.moveData[0] = offset[0] * 16;
                        unit.moveData[1] = offset[1] * 16;
                        unit.moveData[2] = 0;
                        unit.moveData[3] = 36;
                        duration = 5000L;
                    } else if (slotKind == 4) {
                        short offset[] = getDirectionOffset(facing);
                        unit.posX = posX + offset[0] * 20;
                        unit.posY = posY - 4 + offset[1] * 16;
                        unit.startTime = GameCanvas.frameTime;
                        unit.timer = 5000L;
                        unit.moveData = new int[4];
                        unit.moveData[0] = offset[0] * 16;
                        unit.moveData[1] = offset[1] * 16;
                        unit.moveData[2] = 0;
                        unit.moveData[3] = 32;
                        duration = 5000L;
                    } else if (slotKind == 5) {
                        short offset[] = getDirectionOffset(facing);
                        unit.posX = posX + offset[0] * 20;
                        unit.posY = posY - 4 + offset[1] * 16;
                        unit.startTime = GameCanvas.frameTime;
                        unit.timer = 5000L;
                        unit.moveData = new int[4];
                        unit.moveData[0] = offset[0] * 16;
                        unit.moveData[1] = offset[1] * 16;
                        unit.moveData[2] = 0;
                        unit.moveData[3] = 31;
                        duration = 5000L;
                    } else if (slotKind == 6) {
                        short offset[] = getDirectionOffset(facing);
                        unit.posX = posX + offset[0] * 20;
                        unit.posY = posY - 4 + offset[1] * 16;
                        unit.startTime = GameCanvas.frameTime;
                        unit.timer = 5000L;
                        unit.moveData = new int[4];
                        unit.moveData[0] = offset[0] * 16;
                        unit.moveData[1] = offset[1] * 16;
                        unit.moveData[2] = 0;
                        unit.moveData[3] = 33;
                        duration = 5000L;
                    } else if (slotKind == 7) {
                        short offset[] = getDirectionOffset(facing);
                        unit.posX = posX + offset[0] * 20;
                        unit.posY = posY - 4 + offset[1] * 16;
                        unit.startTime = GameCanvas.frameTime;
                        unit.timer = 5000L;
                        unit.moveData = new int[4];
                        unit.moveData[0] = offset[0] * 16;
                        unit.moveData[1] = offset[1] * 16;
                        unit.moveData[2] = 0;
                        unit.moveData[3] = 34;
                        duration = 5000L;
                    } else if (slotKind == 8) {
                        short offset[] = getDirectionOffset(facing);
                        unit.posX = posX + offset[0] * 20;
                        unit.posY = posY - 4 + offset[1] * 16;
                        unit.startTime = GameCanvas.frameTime;
                        unit.timer = 5000L;
                        unit.moveData = new int[4];
                        unit.moveData[0] = offset[0] * 16;
                        unit.moveData[1] = offset[1] * 16;
                        unit.moveData[2] = 0;
                        unit.moveData[3] = 35;
                        duration = 5000L;
                    }
                    // The row's duration matches the unit timer, but processEvents keeps row 13
                    // until activeEffects is also empty.
                    setSkillTimer(13, duration);
                    if (activeEffects == null) {
                        activeEffects = new Vector();
                    }
                    // The StateReset record is what processEvents later uses to trigger this
                    // unit's follow-up.
                    activeEffects.addElement(new StateReset(unit));
                } else {
                    // Any action other than 0 is the follow-up step: the unit loops with no timeout and
                    // is placed where the spawning effect unit stands.
                    Unit unit = Unit.units[spawnSlot];
                    if (slotKind == 0) {
                        unit.kind = 0;
                        unit.loop = true;
                        unit.timer = -1L;
                    } else if (slotKind == 3) {
                        unit.kind = 0;
                        unit.loop = true;
                        unit.timer = -1L;
                    } else if (slotKind == 4) {
                        unit.kind = 3;
                        unit.loop = true;
                        unit.timer = -1L;
                    } else if (slotKind == 5) {
                        unit.kind = 3;
                        unit.loop = true;
                        unit.timer = -1L;
                    } else if (slotKind == 6) {
                        unit.kind = 0;
                        unit.loop = true;
                        unit.timer = -1L;
                    } else if (slotKind == 7) {
                        unit.kind = 0;
                        unit.loop = true;
                        unit.timer = -1L;
                    } else if (slotKind == 8) {
                        unit.kind = 1;
                        unit.loop = true;
                        unit.timer = -1L;
                    }
                    // state must be non-null here. Only the processEvents path passes one,
                    // and only with action other than 0.
                    state.previous = unit;
                    state.previous.posX = state.current.posX;
                    state.previous.posY = state.current.posY;
                    addPendingSprite(unit);
                }
                break;

            case 21: // '\025'
                // Lasts level + 5 seconds: skill level 3 gives 8000 ms.
                setSkillTimer(21, (skillLevels[skillId - 1] + 5) * 1000);
                break;

            case 25: // '\031'
                if (action == 3) {
                    // Same single-unit rule as skill 2, on row 25 with 30000 ms.
                    if (skillTimers[25][1] > 0) {
                        Unit.units[skillTimers[25][1]].disabled = true;
                    }
                    skillTimers[25][1] = spawnSlot;
                    Unit.units[spawnSlot].loop = true;
                    Unit.units[spawnSlot].kind = 3;
                    Unit.units[spawnSlot].startTime = GameCanvas.frameTime;
                    Unit.units[spawnSlot].timer = 30000L;
                    setSkillTimer(25, 30000L);
                }
                break;

            default:
                break;
        }
    }

    private void triggerAction(int skillId, int action, boolean reuseSelf, StateReset state) {
        // With reuseSelf false, a spawned unit is used. The search starts at spawnSlot for the first
        // disabled unit, creating units as copies of the player unit when needed. With reuseSelf true,
        // the player unit is reused directly.
        while (!reuseSelf) {
            // Grows Unit.units by 5 one slot early, so spawnSlot + 1 stays in range;
            // Unit.deadUnits is replaced by an empty array of the new size rather than copied.
            if (spawnSlot >= spriteCapacity - 1) {
                Unit aunit[] = new Unit[spriteCapacity + 5];
                System.arraycopy(Unit.units, 0, aunit, 0, spriteCapacity);
                Unit.units = new Unit[spriteCapacity + 5];
                Unit.units = aunit;
                Unit.deadUnits = new Unit[spriteCapacity + 5];
                spriteCapacity += 5;
            }
            // An empty slot gets a disabled copy of the player unit, which the disabled check
            // below then accepts.
            if (Unit.units[spawnSlot] == null) {
                Unit.units[spawnSlot] = new Unit();
                Unit.units[spawnSlot].copyFrom(Unit.units[playerSlot]);
                Unit.units[spawnSlot].disabled = true;
            }
            if (!Unit.units[spawnSlot].disabled) {
                spawnSlot++;
                continue;
            }
            // applyTriggerState must run while spawnSlot still names the chosen unit; the reset to
            // firstEnemySlot afterwards makes the next search start from the first spawn slot
            // again.
            applyTriggerState(skillId, action, state);
            Unit.units[spawnSlot].disabled = false;
            Unit.units[spawnSlot].setAction(action, true);
            spawnSlot = firstEnemySlot;
            return;
        }
        // Skill 10 moves the player unit dashDistance along lastFacing and hands it to the pending
        // sprites: with dashDistance 30, facing right places it at posX + 30.
        if (skillId == 10) {
            short offset[] = getDirectionOffset(lastFacing);
            int distance = GameCanvas.dashDistance;
            Unit.units[playerSlot].posX = posX + offset[0] * distance;
            Unit.units[playerSlot].posY = offset[1] * distance + posY;
            Unit.units[playerSlot].disabled = false;
            Unit.units[playerSlot].setAction(action, true);
            Unit.units[playerSlot].timer = -2L;
            Unit.units[playerSlot].kind = 3;
            addPendingSprite(Unit.units[playerSlot]);
        } else {
            if (skillId == 21) {
                // The reuseSelf path otherwise skips applyTriggerState, so skill 21 starts its
                // timer row here.
                applyTriggerState(skillId, action, null);
            }
            Unit.units[playerSlot].posX = posX;
            Unit.units[playerSlot].posY = posY;
            Unit.units[playerSlot].disabled = false;
            Unit.units[playerSlot].setAction(action, true);
            Unit.units[playerSlot].timer = -2L;
            Unit.units[playerSlot].kind = 0;
            // Skill 27 shifts the unit by a per-facing offset above the player and draws it as
            // kind 1; a lastFacing outside 0..3 keeps whatever tmpOffset last held.
            if (skillId == 27) {
                switch (lastFacing) {
                    case 0: // '\0'
                        tmpOffset[0] = 5;
                        tmpOffset[1] = -35;
                        break;

                    case 1: // '\001'
                        tmpOffset[0] = -6;
                        tmpOffset[1] = -33;
                        break;

                    case 2: // '\002'
                        tmpOffset[0] = -2;
                        tmpOffset[1] = -39;
                        break;

                    case 3: // '\003'
                        tmpOffset[0] = 2;
                        tmpOffset[1] = -39;
                        break;

                    default:
                        break;
                }
                short offset[] = tmpOffset;
                Unit.units[playerSlot].posX = posX + offset[0];
                Unit.units[playerSlot].posY = offset[1] + posY;
                Unit.units[playerSlot].kind = 1;
            }
        }
    }

    public static void insertGem(int gemCode, BattleData item) {
        item.setSocket(gemCode);
    }

    /**
     * Uses the first type-0 bag stack with this item id on the combatant; the first parameter is
     * ignored. Returns false when no stack matches or the use fails.
     */
    private boolean useMatchingItem(int unused, int itemId, Combatant combatant) {
        boolean used = false;
        // Starts at 3 to skip the equipped items, and l - 3 converts back to the bag index
        // useItemSlot expects.
        for (int l = 3; l < itemSlotCount; l++) {
            BattleData battledata = itemList[l];
            if (battledata != null && battledata.type == 0 && itemId == battledata.itemId) {
                used = useItemSlot(l - 3, combatant);
                break;
            }
        }

        return used;
    }

    public static boolean isConsumable(BattleData battledata) {
        boolean flag = false;
        if (BattleData.isConsumableType(battledata.type)) {
            flag = true;
        }
        return flag;
    }

    /**
     * A quest with no need arrays counts as complete.
     */
    private static boolean isQuestComplete(Quest quest) {
        if (quest.needMax != null) {
            for (int i = 0; i < quest.needMax.length; i++) {
                if (quest.haveCount[i] < quest.needMax[i]) {
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Same 30% scaling as scaledDamage, looked up by id only.
     */
    public static int itemCost(int i) {
        return GameCanvas.savedFlagB == 1 ? (BattleData.getValueById(i) * 30) / 100 : BattleData.getValueById(i);
    }

    // A bag item sells for the price the shop shows for its kind and id
    public static int sellPrice(BattleData battledata) {
        return scaledDamage(battledata.type, battledata.itemId);
    }

    // Every kind with an equipment slot (see the equip menu): 1, 2, 3, 5 and 6
    public static boolean isWeapon(BattleData battledata) {
        return battledata.type == 1 || battledata.type == 2 || battledata.type == 3 || battledata.type == 5 || battledata.type == 6;
    }

    /**
     * Looks the code up in BattleData.collectibleIds and returns its column, or -1. A match also
     * zeroes the same cell of itemSlots, so the lookup changes state.
     */
    public static int findItemIndex(int i) {
        for (int j = 0; j < BattleData.collectibleIds.length; j++) {
            for (int k = 0; k < BattleData.collectibleIds[j].length; k++) {
                if (i == BattleData.collectibleIds[j][k]) {
                    itemSlots[j][k] = 0;
                    return k;
                }
            }

        }

        return -1;
    }

    /**
     * The last three digits of i name the item: group (i % 1000) / 5 and member (i % 1000) % 5, so
     * 1007 is group 1, member 2, which gains 1000 in collectionCounts. Group progress stops at 4;
     * from then on every call shows the group's message and refreshes bonuses.
     */
    public static void recordCollection(int i) {
        int j = i % 1000;
        BattleData.collectionCounts[j / 5][j % 5] += 1000;
        if (BattleData.collectionProgress[j / 5] < 4) {
            BattleData.collectionProgress[j / 5]++;
        }
        if (BattleData.collectionProgress[j / 5] >= 4) {
            PlayerState player = GameCanvas.gameState;
            switch (j / 5) {
                case 0: // '\0'
                    GameCanvas.showTimedMessage("书籍已集齐!", 2);
                    break;

                case 1: // '\001'
                    GameCanvas.showTimedMessage("秘宝已集齐!", 2);
                    break;

                case 2: // '\002'
                    GameCanvas.showTimedMessage("名马已集齐!", 2);
                    break;

                case 3: // '\003'
                    GameCanvas.showTimedMessage("玉石已集齐!", 2);
                    break;

                default:
                    break;
            }
            player.refreshBonuses();
        }
    }

    /**
     * Applies every effect of a set through applyEffect; its false return is ignored here.
     */
    private void applyItemEffects(int setId) {
        short effectCount = BattleData.setEffectCount(setId);
        for (int j = 0; j < effectCount; j++) {
            applyEffect(BattleData.setEffectType(setId, j), BattleData.setEffectValue(setId, j));
        }

    }

    /**
     * Adds percent of the current attack, bonuses applied so far included: attack 50 at 20% adds
     * 10.
     */
    private void addAttackDamage(int percent) {
        bonusAttack += (getAttack() * percent) / 100;
    }

    private void addExpBonus(int percent) {
        expBonus += percent;
    }

    /**
     * Grows to idCount + 5 when full, so a capacity of 5 becomes 10.
     */
    private void appendCollected(int id) {
        if (idCount >= idCapacity) {
            short grown[] = new short[idCount + 5];
            System.arraycopy(collectedIds, 0, grown, 0, idCount);
            collectedIds = new short[idCount + 5];
            collectedIds = grown;
            idCapacity = idCount + 5;
        }
        collectedIds[idCount] = (short) id;
        idCount++;
    }

    /**
     * Total experience needed for level i: level 1 needs 2 * 1 * 6 * 5 / 6 = 10 and level 2 needs
     * 3 * 2 * 7 * 5 / 6 = 35. i(i + 1)(i + 5) is always a multiple of 6, so the division is exact.
     */
    public static int expForLevel(int i) {
        return (i + 1) * i * (i + 5) * 5 / 6;
    }

    /**
     * Zero-pads to two digits: index 0 gives Q01 and index 9 gives Q10.
     */
    public static String questIdName(int index) {
        return index < 9 ? new StringBuffer().append("Q0").append(index + 1).toString() : new StringBuffer().append("Q").append(index + 1).toString();
    }

    public static String enemyIdName(int index) {
        return index < 9 ? new StringBuffer().append("E0").append(index + 1).toString() : new StringBuffer().append("E").append(index + 1).toString();
    }

    public static int shiftedId(int id) {
        return id + 1000;
    }

    public static int collectionGroup(BattleData battledata) {
        return battledata.itemId / 5;
    }

    /**
     * Marks row skillId active and stamps its start with GameCanvas.frameTime; the caller sets the
     * unit slot in column 1.
     */
    private static void setSkillTimer(int skillId, long duration) {
        skillTimers[skillId][0] = skillId;
        skillTimes[skillId][0] = GameCanvas.frameTime;
        skillTimes[skillId][1] = duration;
    }

    /**
     * Ignores its argument and releases only row 3, the skill-2 effect: its unit stops looping and
     * is disabled, and the row goes idle.
     */
    public static void releaseSkillSlot(int i) {
        if (skillTimers[3][1] >= 0) {
            Unit.units[skillTimers[3][1]].loop = false;
            Unit.units[skillTimers[3][1]].timer = -1L;
            Unit.units[skillTimers[3][1]].disabled = true;
            skillTimes[3][0] = GameCanvas.frameTime;
            skillTimes[3][1] = 0L;
            skillTimers[3][1] = -1;
            skillTimers[3][0] = 0;
        }
    }

    /**
     * Unit vector for a facing: 0 gives (0, -1), 1 gives (0, 1), 2 gives (-1, 0), 3 gives (1, 0),
     * anything else (0, 0). It returns the shared tmpOffset, not a new array.
     */
    private short[] getDirectionOffset(int direction) {
        switch (direction) {
            case 0: // '\0'
                tmpOffset[0] = 0;
                tmpOffset[1] = -1;
                break;

            case 1: // '\001'
                tmpOffset[0] = 0;
                tmpOffset[1] = 1;
                break;

            case 2: // '\002'
                tmpOffset[0] = -1;
                tmpOffset[1] = 0;
                break;

            case 3: // '\003'
                tmpOffset[0] = 1;
                tmpOffset[1] = 0;
                break;

            default:
                tmpOffset[0] = 0;
                tmpOffset[1] = 0;
                break;
        }
        return tmpOffset;
    }

    public static void setSelectedGeneral(int index) {
        PlayerState.selectedGeneral = index;
    }

    /**
     * Clears the slotState row the item points at; slotLink -1 means no row. The item's own
     * slotLink is left as it is.
     */
    public static void unlinkItem(BattleData battledata) {
        if (battledata.slotLink != -1) {
            slotState[battledata.slotLink][0] = 0;
            slotState[battledata.slotLink][1] = -1;
        }
    }

    /**
     * agility plus its bonus; getCritChance and getDefense both build on it.
     */
    private int currentLevelTotal() {
        return agility + bonusAgility;
    }

    /**
     * Uses luck as the level: at level 1 the range runs from 10 to 35.
     */
    private void updateExpRange() {
        levelExpStart = expForLevel(luck);
        levelExpEnd = expForLevel(luck + 1);
    }

    public static String npcName() {
        return npcTexts[npcTextIndex][0];
    }

    // 获取当前的对话部分的播放图片
    public static int npcPortrait() {
        // The third entry must parse as an integer, or parseInt throws NumberFormatException.
        return npcTexts[npcTextIndex].length > 2 && npcTexts[npcTextIndex][2] != null ? Integer.parseInt(npcTexts[npcTextIndex][2]) : -1;
    }

    public static void startNpcDialog() {
        // slideOffset is set whether or not a dialog opens.
        GameCanvas.slideOffset = -101;
        if (npcTexts[npcTextIndex].length > 1) {
            DialogPanel.openImageDialog(npcName(), npcTexts[npcTextIndex][1], npcPortrait());
            GameCanvas.lootOpen = true;
            GameCanvas.dialogWaiting = true;
            if (npcName().equals("商人")) {     // 如果对话人物是商人
                GameCanvas.payFailed = true;
            }
        }
    }

    /**
     * Uses a stack of item id 0, or if that fails item id 1, on the combatant. Items are used
     * whether or not autoUseItems is set; the flag only gates the message and the animation.
     */
    private void autoHeal(Combatant combatant) {
        boolean flag = useMatchingItem(0, 0, combatant);
        if ((!flag ? useMatchingItem(0, 1, combatant) : flag) && autoUseItems) {
            GameCanvas.showTimedMessage("自动补给", 2);
            playTempAction(0, 12, true);
        }
    }

    /**
     * Creates the list when needed, so the result is never null.
     */
    public static Vector pendingSpriteList() {
        if (pendingSprites == null) {
            pendingSprites = new Vector();
        }
        return pendingSprites;
    }

    /**
     * Last valid animStep for the current tier: 4, 3 or 2, matching the five, four and three
     * entries of the rows getAnimFrame reads.
     */
    private static int maxAnimStep() {
        return powerLevel > 7 ? 4 : (powerLevel > 4 ? 3 : 2);
    }

    public static int getSelectedGeneral() {
        return selectedGeneral;
    }

    private static void addPendingSprite(Unit unit) {
        if (pendingSprites == null) {
            pendingSprites = new Vector();
        }
        pendingSprites.addElement(unit);
    }

    /**
     * Returns true when count went onto an existing stack; callers then skip creating a new item.
     */
    private boolean tryStackItem(int kind, int id, int count, int limit) {
        if (kind == 0) {
            for (int slot = 3; slot < limit; slot++) {
                BattleData battledata = itemList[slot];
                // Stacks only type 0, and only while the result stays at 99 or below. The search
                // ends at limit, which is one past the first free slot.
                if (battledata != null && battledata.type == 0 && id == battledata.itemId && battledata.count + count < 100) {
                    battledata.addCount(count);
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * Writes a new item into itemList[selectedItemSlot], an absolute index, so callers set
     * selectedItemSlot first. Kind 1 takes the weapon icon for id + 1 when it is non-negative and
     * the default icon otherwise; other kinds keep the icon BattleData.create gave them.
     */
    public void setItemSlot(int kind, int id) {
        BattleData battledata = BattleData.create(kind, id);
        short defaultIcon = BattleData.getIconId(kind, id);
        if (kind == 1) {
            byte weaponIcon = BattleData.getWeaponIconId(id + 1);
            if (weaponIcon >= 0) {
                battledata.iconId = weaponIcon;
            } else {
                battledata.iconId = defaultIcon;
            }
        }
        itemList[selectedItemSlot] = battledata;
    }

    /**
     * Copies the reference at bag index slot to absolute index index, as when equipping; the bag
     * entry is not cleared here.
     */
    public void setItemAt(int slot, int index) {
        itemList[index] = getItemSlot(slot);
    }

    /**
     * Sums counts over all matching bag stacks: stacks of 60 and 40 give 100.
     */
    public int countItems(int type, int id) {
        int total = 0;
        for (int i = 3; i < itemSlotCount; i++) {
            BattleData battledata = itemList[i];
            if (battledata != null && type == battledata.type && id == battledata.itemId) {
                total += battledata.count;
            }
        }
        return total;
    }

    // Stacks consumables of the same kind up to 99, otherwise swaps the two bag slots
    public void moveItem(int from, int to) {
        // Both arguments are bag indexes and from must hold an item. Matching items that cannot
        // stack, or a target already at 99, leave both slots unchanged.
        if (getItemSlot(to) != null && getItemSlot(from).itemId == getItemSlot(to).itemId && getItemSlot(from).type == getItemSlot(to).type) {
            if (getItemSlot(from).type == 0 && getItemSlot(to).count < 99) {
                // Example: a target of 90 and a source of 15 give room 9; the target becomes 99
                // and 6 stay in the source.
                int room = 99 - getItemSlot(to).count;
                if (getItemSlot(from).count <= room) {
                    BattleData source = getItemSlot(from);
                    BattleData target = getItemSlot(to);
                    if (target.slotLink == -1) {
                        target.slotLink = source.slotLink;
                        if (target.slotLink != -1) {
                            slotState[target.slotLink][1] = to;
                        }
                    }
                    getItemSlot(to).addCount(getItemSlot(from).count);
                    removeItemAt(from);
                } else {
                    getItemSlot(to).addCount(room);
                    getItemSlot(from).setCount(getItemSlot(from).count - room);
                }
            }
        } else {
            // A different item or an empty target swaps the two slots.
            BattleData swap = itemList[to + 3];
            itemList[to + 3] = itemList[from + 3];
            itemList[from + 3] = swap;
        }
    }

    public void setQuestValue(int questId, int progress) {
        for (int index = 0; index < questCount; index++) {
            if (quests[index].questId == questId) {
                quests[index].progress = progress;
                return;
            }
        }

    }

    /**
     * Adds amount, at least 1, to the first need matching needId in the first quest that has it.
     * Returns 1 if the count is still within its maximum, 0 if it overshot and was clamped, and -1
     * if no quest needs the id: with max 5 and count 4, amount 1 returns 1 and amount 3 returns 0.
     */
    public int applyQuestProgress(int needId, int amount) {
        int step = amount > 0 ? amount : 1;
        for (int l = 0; l < questCount; l++) {
            if (quests[l].needIds == null) {
                continue;
            }
            Quest quest = quests[l];
            for (int i1 = 0; i1 < quest.needIds.length; i1++) {
                if (quest.needIds[i1] == needId) {
                    quest.haveCount[i1] += step;
                    int result;
                    if (quest.haveCount[i1] > quest.needMax[i1]) {
                        quest.haveCount[i1] = quest.needMax[i1];
                        result = 0;
                    } else {
                        result = 1;
                    }
                    if (result == 1 && quest.needMarks[i1] == 1) {
                        GameCanvas.showMessageIfDue(new StringBuffer().append("获得|").append(generalNames[quest.needIds[i1]]).toString(), 2);
                    }
                    // Runs the first time all needs are met after completed was cleared,
                    // refreshing world objects and showing the completion message once.
                    if (!quest.completed && isQuestComplete(quest)) {
                        quest.completed = true;
                        GameCanvas.updateWorldObjects();
                        GameCanvas.showMessageIfDue("任务完成", 3);
                    }
                    return result;
                }
            }

        }

        return -1;
    }

    /**
     * Entry point for skills without a StateReset; reuseSelf false gives the effect its own
     * spawned unit, true uses the player unit.
     */
    public void performAction(int skillId, int action, boolean reuseSelf) {
        triggerAction(skillId, action, reuseSelf, null);
    }

    /**
     * Starts a fresh currentQuest with no need arrays, so it counts as completed until
     * setQuestData supplies them; addQuest later stores it. flag also shows the description as
     * questTitle.
     */
    public void createQuest(int questId, String title, String description, boolean flag) {
        currentQuest = new Quest();
        currentQuest.completed = true;
        currentQuest.questId = questId;
        currentQuest.title = title;
        currentQuest.description = description;
        if (flag) {
            questTitle = description;
        }
    }

    /**
     * Replaces the needs of the quest with this id and marks it incomplete. The arrays are kept by
     * reference and indexed in parallel by need position, so each must be at least as long as
     * needIds.
     */
    public void setQuestArrays(int id, int needIds[], int needMarks[], int needMax[], int haveCount[]) {
        int i = 0;
        for (;
                i < questCount;
                i++) {
            if (quests[i].questId == id) {
                quests[i].completed = false;
                quests[i].count = needIds.length;
                quests[i].needIds = needIds;
                quests[i].needMarks = needMarks;
                quests[i].needMax = needMax;
                quests[i].haveCount = haveCount;
                break;
            }
        }

    }

    /**
     * Bag index; overwrites the slot without unlinking its old item.
     */
    public void putItem(BattleData item, int index) {
        itemList[index + 3] = item;
    }

    @Override
    public void render(Unit unit, int action, boolean restart) {
        // Switches the player to another unit when needed: the old one is disabled and the new one
        // attached at the player's position, then the action goes to whichever unit is current.
        if (currentSprite != unit) {
            currentSprite.disabled = true;
            unit.disabled = false;
            attachSprite(unit);
            currentSprite.posX = posX;
            currentSprite.posY = posY;
        }
        currentSprite.setAction(action, restart);
    }

    /**
     * Fills the need arrays of currentQuest, so createQuest or updateQuest must have created it.
     */
    public void setQuestData(int needIds[], int needMarks[], int needMax[], int haveCount[]) {
        currentQuest.completed = false;
        currentQuest.count = needIds.length;
        currentQuest.needIds = needIds;
        currentQuest.needMarks = needMarks;
        currentQuest.needMax = needMax;
        currentQuest.haveCount = haveCount;
    }

    /**
     * Uses one item from a bag index on target and returns whether it was used. If applyEffect
     * refuses any effect the method returns false at once: effects before it stay applied and the
     * count is unchanged. Otherwise the count drops by one and an emptied stack is removed along
     * with its slotState link.
     */
    public boolean useItemSlot(int index, Combatant target) {
        BattleData item = getItemSlot(index);
        boolean used;
        if (item != null && item.count > 0) {
            for (int j = 0; j < item.statCount(); j++) {
                // Only the player runs the full applyEffect table. For any other target, such as
                // the deputy, only types 14, 24 and 26 have an effect.
                if (target == this) {
                    if (!applyEffect(item.statId(j), item.statValue(j))) {
                        return false;
                    }
                } else {
                    switch (item.statId(j)) {
                        case 14:
                        case 24:
                            target.takeDamage(-item.statValue(j));
                            target.addDamageIndicator(-2, -(target.getHeight() >> 1));
                            break;
                        case 26:
                            lastActionType = 26;
                            target.takeDamage(-item.statValue(j) * target.getMaxHp() / 100);
                            target.addDamageIndicator(-2, -(target.getHeight() >> 1));
                            break;
                        default:
                            break;
                    }
                }
            }
            item.setCount(item.count - 1);
            if (item.count <= 0) {
                removeItemAt(index);
            }
            used = true;
        } else {
            used = false;
        }
        return used;
    }

    /**
     * Bag index; the slotState row is unlinked first so no row keeps pointing at the emptied slot.
     */
    public void removeItemAt(int index) {
        unlinkItem(itemList[index + 3]);
        itemList[index + 3] = null;
    }

    /**
     * Same as removeItemAt, with an absolute index.
     */
    public void removeItemSlot(int slot) {
        unlinkItem(itemList[slot]);
        itemList[slot] = null;
    }

    /**
     * For a kind-2 row, clears the slotLink of the bag item the row names; the row itself is left
     * unchanged.
     */
    public void releaseSlot(int slot) {
        if (slotState[slot][0] == 2) {
            int itemIndex = slotState[slot][1];
            if (itemIndex >= 0) {
                getItemSlot(itemIndex).slotLink = -1;
            }
        }
    }

    public int getSkillCost(int skill) {
        // Reads skillList, so loadSkills must have run.
        return hasRevive ? 0 : skillList[skill].mpCost;
    }

    public int getSkillCooldown(int skill) {
        // Divides cooldownLimit by 1000 with integer division: 2500 gives 2.
        return (int) (skillList[skill].cooldownLimit / 1000L);
    }

    public int getSkillLevel(int skill) {
        return skillLevels[skill];
    }

    /**
     * Scales amount by expBonus percent and GameCanvas.frameNo: expBonus 50, amount 20 and frameNo
     * 1 give 150 * 20 / 100 = 30. From level 1 with 10 points that makes 40, which reaches
     * expForLevel(2) = 35 but not 80, so the level becomes 2. At level 99 or above the player
     * gains nothing, but the deputy share and the return value still apply.
     */
    public int gainExp(int amount) {
        int gain = (expBonus + 100) * amount / 100 * GameCanvas.frameNo;
        if (luck < 99) {
            expPoints += Math.abs(gain);
            int pending = levelUps;
            int gained;
            if (luck < 99) {
                int oldLevel = luck;
                // One gain can pass several thresholds; each level is counted into levelUps.
                while (expPoints >= expForLevel(luck + 1)) {
                    luck++;
                }
                if (oldLevel < luck) {
                    gained = luck - oldLevel;
                } else {
                    gained = 0;
                }
            } else {
                gained = 0;
            }
            levelUps = pending + gained;
        }
        // The sub-general receives 80% of the gain only while deputyDeployed is set.
        if (deputyDeployed && SubGeneral.getCurrent() != null && !SubGeneral.revivePending && SubGeneral.getCurrent().level < 99) {
            SubGeneral.getCurrent().addExperience((gain * 80) / 100);
        }
        return gain;
    }

    public void gainGold(int amount) {
        // Same scaling as experience, using goldBonus and goldRate. The gain is always added as
        // a positive amount.
        int gain = (goldBonus + 100) * amount / 100 * GameCanvas.levelMultiplier;
        // Example: goldBonus 20, amount 100 and levelMultiplier 1 give 120.
        goldAmount = Math.abs(gain) + goldAmount;
    }

    public void spendGold(int amount) {
        // The sign of amount is ignored, so spending -50 also subtracts 50.
        goldAmount -= Math.abs(amount);
    }

    /**
     * Swaps the absolute slot with the first free bag slot, which moves an item into the bag.
     */
    public boolean reserveItemSlot(int slot) {
        // countFreeSlots compacts the bag first, so selectedItemSlot becomes the first free bag
        // slot; with a full bag nothing moves and false is returned.
        int free = countFreeSlots();
        boolean reserved;
        if (free > 0) {
            selectedItemSlot = itemSlotCount - free;
            BattleData swapped = itemList[selectedItemSlot];
            itemList[selectedItemSlot] = itemList[slot];
            itemList[slot] = swapped;
            reserved = true;
        } else {
            reserved = false;
        }
        return reserved;
    }

    public void gainExpScaled(int amount) {
        // Adds a quarter before gainExp's own scaling: 100 becomes 125.
        gainExp((amount * 5) / 4);
    }

    @Override
    public void changeHp(int amount) {
        // Capped at getMaxHp; there is no lower bound here.
        hp += amount;
        int max = getMaxHp();
        if (hp >= max) {
            hp = max;
        }
    }

    public void addMp(int amount) {
        // Capped at getMaxMp; there is no lower bound here.
        mp += amount;
        int max = getMaxMp();
        if (mp >= max) {
            mp = max;
        }
    }

    public void setQuestGold(int amount) {
        currentQuest.rewardGold = amount;
    }

    public void setQuestExp(int amount) {
        currentQuest.rewardExp = amount;
    }

    /**
     * Commits the quest being edited. Normally currentQuest is appended with this stage, growing
     * the array by 5 when full; after updateQuest found an existing quest only
     * quests[activeQuestIndex] gets the stage, so findQuestValue must have selected that quest.
     */
    public void addQuest(int value) {
        if (!questPending) {
            currentQuest.stage = value;
            Quest quest = currentQuest;
            if (questCount >= questCapacity) {
                Quest aquest[] = new Quest[questCount + 5];
                System.arraycopy(quests, 0, aquest, 0, questCount);
                quests = new Quest[questCount + 5];
                quests = aquest;
                questCapacity = questCount + 5;
            }
            quests[questCount] = quest;
            questCount++;
        } else {
            quests[activeQuestIndex].stage = value;
            questPending = false;
        }
    }

    public void addCollectedId(int id) {
        appendCollected(id);
    }

    public int findQuestIndex(int questId) {
        for (int j = 0; j < questCount; j++) {
            if (quests[j].questId == questId) {
                return j;
            }
        }

        return -1;
    }

    /**
     * Like findQuestIndex but returns the quest's progress and also selects it as activeQuestIndex
     * for addQuest and collectQuestReward.
     */
    public int findQuestValue(int questId) {
        for (int j = 0; j < questCount; j++) {
            if (quests[j].questId == questId) {
                activeQuestIndex = j;
                return quests[j].progress;
            }
        }

        return -1;
    }

    @Override
    public void slowBy(int amount) {
        // Lowers pace and mirrors it into the sprite's lives: pace 5 slowed by 2 becomes 3 and the
        // camera follows. An amount of pace or more stops at 0 without updating the camera speed.
        if (amount < pace) {
            currentSprite.lives = pace -= amount;
            GameCanvas.setCameraSpeed(currentSprite.lives);
        } else {
            pace = 0;
            currentSprite.lives = pace;
        }
    }

    @Override
    public void setPushStep(int step) {
        // The step argument is ignored; lives is set to 8.
        currentSprite.lives = 8;
    }

    public void removeHitUnit(int index) {
        // Shifts later entries left so the ids stay packed in the first hitUnitCount entries.
        if (index < hitUnitCount - 1) {
            hitUnitIds[index] = -1;
            System.arraycopy(hitUnitIds, index + 1, hitUnitIds, index, hitUnitCount - index - 1);
            hitUnitIds[hitUnitCount - 1] = -1;
            hitUnitCount--;
        } else {
            hitUnitIds[index] = -1;
            hitUnitCount--;
        }
    }

    public int getHitUnit(int index) {
        return hitUnitIds[index];
    }

    public int getStat(int index) {
        return stats[index];
    }

    public void selectDirection(int direction) {
        // Facings 0 to 3 show the matching idle action, 0, 9, 18 or 27, on the unit at
        // selectedSlot; other values do nothing.
        switch (direction) {
            case 0: // '\0'
                setFacing(0);
                render(Unit.units[selectedSlot], 0, true);
                break;

            case 1: // '\001'
                setFacing(1);
                render(Unit.units[selectedSlot], 9, true);
                break;

            case 2: // '\002'
                setFacing(2);
                render(Unit.units[selectedSlot], 18, true);
                break;

            case 3: // '\003'
                setFacing(3);
                render(Unit.units[selectedSlot], 27, true);
                break;

            default:
                break;
        }
    }

    public void setFacing(int direction) {
        // Changing facing resets mode to 0 and also updates lastFacing, which skills and getFacing
        // read.
        mode = 0;
        facing = (byte) direction;
        lastFacing = facing;
    }

    @Override
    public void moveByX(int dx) {
        posX += dx;
        currentSprite.posX = posX;
    }

    @Override
    public void moveByY(int dy) {
        posY += dy;
        currentSprite.posY = posY;
    }

    /**
     * getItemAt and getItemAt2 both take absolute indexes; 0 to 2 are the equipped items.
     */
    public BattleData getItemAt(int index) {
        return itemList[index];
    }

    public BattleData getItemAt2(int index) {
        return itemList[index];
    }

    /**
     * Bag index: 0 reads itemList[3].
     */
    public BattleData getItemSlot(int index) {
        return itemList[index + 3];
    }

    public void playTempAction(int source, int action, boolean restart) {
        // Plays an action on the overlay unit with the action set of the leader unit for source 1
        // or the player unit otherwise. Nothing happens before ensureTempSprite has created the
        // overlay or when the borrowed unit is missing.
        if (tempSprite != null) {
            tempSpriteMode = source;
            if (source == 1) {
                if (Unit.units[leaderSlot] == null) {
                    return;
                }
                tempSprite.actions = Unit.units[leaderSlot].actions;
            } else {
                if (Unit.units[playerSlot] == null) {
                    return;
                }
                tempSprite.actions = Unit.units[playerSlot].actions;
            }
            tempSprite.disabled = false;
            tempSprite.setAction(action, restart);
        }
    }

    public void updateQuest(int questId, String title, String description, boolean flag) {
        // For an existing quest, replaces non-null title and description, marks it completed and
        // sets questPending so the next addQuest only changes its stage. An unknown id falls back
        // to createQuest.
        for (int j = 0; j < questCount; j++) {
            if (quests[j].questId != questId) {
                continue;
            }
            if (title != null) {
                quests[j].title = title;
            }
            if (description != null) {
                quests[j].description = description;
                if (flag) {
                    questTitle = description;
                }
            }
            quests[j].completed = true;
            questPending = true;
            return;
        }
        createQuest(questId, title, description, flag);
    }

    public boolean addItemCount(int slot, int j, int k, int l, int i1) {
        // Adds one item of kind slot and id j; k is ignored. Enhance level l and socket i1 are
        // applied only when above 0 and only to a new item, since a stack hit skips them.
        boolean flag = false;
        int j1 = countFreeSlots();
        if (j1 > 0) {
            selectedItemSlot = itemSlotCount - j1;
            if (!tryStackItem(slot, j, 1, selectedItemSlot + 1)) {
                setItemSlot(slot, j);
                itemList[selectedItemSlot].setCount(1);
                if (l > 0) {
                    itemList[selectedItemSlot].setEnhance(l);
                }
                if (i1 > 0) {
                    itemList[selectedItemSlot].setSocket(i1);
                }
            }
            flag = true;
        }
        return flag;
    }

    public boolean isWithinHitWindow(long now) {
        // True for 5000 ms after time: with time 10000, 15000 is still inside and 15001 is
        // outside.
        return now - time <= hitWindow;
    }

    public int findCollectedId(int id) {
        for (int j = 0; j < idCount; j++) {
            if (collectedIds[j] == id) {
                return j;
            }
        }

        return -1;
    }

    public boolean isQuestDone(int index) {
        // Same check as isQuestComplete, by index into quests.
        Quest quest = quests[index];
        if (quest.needMax != null) {
            for (int j = 0; j < quest.needMax.length; j++) {
                if (quest.haveCount[j] < quest.needMax[j]) {
                    return false;
                }
            }

        }
        return true;
    }

    public boolean isQuestActive(int index) {
        // completed means no outstanding needs; index -1 from findQuestIndex gives false.
        return index < 0 ? false : quests[index].completed;
    }

    @Override
    public int getSkillId(int index) {
        // The index must be below getSkillCount; entries are {skill id, level} from recordEvent.
        return eventQueue[index][0];
    }

    @Override
    public int getSkillParam(int index) {
        return eventQueue[index][1];
    }

    @Override
    public void onEffectTick(int effectId) {
        // Only ids 104, 105 and 107 restrict anything; the flags stay cleared until onTurnStart.
        if (effectId == 104) {
            canMove = false;
            canAct = false;
        } else if (effectId == 105) {
            canMove = false;
            canAct = false;
            canUseItem = false;
            canSave = false;
        } else if (effectId == 107) {
            canUseItem = false;
        }
    }

    public void markTriggerFlag(int skillId) {
        // Maps skill ids to triggerFlags indexes 0 to 14 for processEvents to record later; ids
        // not listed are ignored.
        if (skillId == 2) {
            triggerFlags[0] = true;
        } else if (skillId == 1) {
            triggerFlags[1] = true;
        } else if (skillId == 4) {
            triggerFlags[2] = true;
        } else if (skillId == 5) {
            triggerFlags[3] = true;
        } else if (skillId == 113) {
            triggerFlags[4] = true;
        } else if (skillId == 114) {
            triggerFlags[5] = true;
        } else if (skillId == 26) {
            triggerFlags[6] = true;
        } else if (skillId == 14) {
            triggerFlags[7] = true;
        } else if (skillId == 15) {
            triggerFlags[8] = true;
        } else if (skillId == 16) {
            triggerFlags[9] = true;
        } else if (skillId == 17) {
            triggerFlags[10] = true;
        } else if (skillId == 18) {
            triggerFlags[11] = true;
        } else if (skillId == 106) {
            triggerFlags[12] = true;
        }
        if (skillId == 105) {
            triggerFlags[13] = true;
        }
        if (skillId == 109) {
            triggerFlags[14] = true;
        }
    }

    public void updateTimers(long now) {
        // Runs once more than 1000 ms have passed since the last pass: one poison tick, then the
        // auto-heal checks for the player and heroes[1]. The combo reset below compares now with a
        // System.currentTimeMillis value from addCombo, so now must come from the same clock.
        if (now - lastTickTime > 1000L) {
            if (poisonTurns > 0) {
                poisonTurns--;
                takeDamage(-poisonAmount);
                addDamageIndicator(-2, -(37 >> 1));
            }
            lastTickTime = now;
            // Checked at most once per second. With autoHealPercent 40 the player heals below 40%
            // HP, and the party partner below 40 * 5 / 6 = 33%.
            if (((hp * 100) / getMaxHp()) < autoHealPercent) {
                autoHeal(this);
            }
            if (!SubGeneral.revivePending && GameCanvas.heroes[1] != null && (((GameCanvas.heroes[1].hp * 100) / GameCanvas.heroes[1].maxHpStat) < (autoHealPercent * 5) / 6)) {
                autoHeal(GameCanvas.heroes[1]);
            }
        }
        if (now - lastComboTime > 3000L) {
            hitCounter = 0;
            lastComboTime = now;
        }
    }

    public boolean addItemWithMessage(int type, int itemIndex, int count, boolean collectible) {
        boolean added = false;
        // Collectibles are not placed in the bag when collectible is set; only the message is shown.
        // findItemIndex also clears their itemSlots entry.
        if (collectible && findItemIndex(type * 1000 + itemIndex) >= 0) {
            GameCanvas.showItemMessage(type, itemIndex, count, true);
            added = true;
        } else {
            // Otherwise the same path as tryAddItem: compact, stack onto a matching kind-0 stack,
            // or create a new item in the first free slot.
            int freeSlots = countFreeSlots();
            if (freeSlots > 0) {
                selectedItemSlot = itemSlotCount - freeSlots;
                if (!tryStackItem(type, itemIndex, count, selectedItemSlot + 1)) {
                    setItemSlot(type, itemIndex);
                    itemList[selectedItemSlot].setCount(count);
                }
                added = true;
            }
        }
        return added;
    }

    public void applySelectedGeneral() {
        // Puts the selected general's skill into slotState row 3; with no selection the row is
        // left as it is.
        if (selectedGeneral >= 0) {
            slotState[3][0] = 1;
            slotState[3][1] = skillOrder[selectedGeneral];
        }
    }

    public void flushPendingItems() {
        if (pendingItems.size() > 0) {
            for (int i = 0; i < pendingItems.size(); i++) {
                int[] entry = (int[]) pendingItems.elementAt(i);
                tryAddItem(entry[0], entry[1], entry[2]);
            }
            // Cleared even when some entries found no room, so those items are dropped.
            pendingItems.removeAllElements();
        }
    }

    // Compacts the bag slots and returns how many are free
    public int countFreeSlots() {
        // Scans with a read and a write index; at each item after a gap the rest of the bag is
        // copied down over the gap and as many tail slots set to null. With itemSlotCount 6, [A,
        // null, B] at 3..5 becomes [A, B, null] and 1 is returned, so itemSlotCount - free is the
        // first free slot.
        int gapFound = 0;
        int writeIndex = 3;
        int readIndex = 3;
        for (int n = 3; n < itemSlotCount; n++) {
            if (itemList[readIndex] == null) {
                gapFound = 1;
            } else {
                if (gapFound != 0) {
                    System.arraycopy(itemList, readIndex, itemList, writeIndex, itemSlotCount - readIndex);
                    int last;
                    int top = last = itemSlotCount - 1;
                    for (; last > top - (readIndex - writeIndex); last--) {
                        itemList[last] = null;
                    }
                    gapFound = 0;
                    readIndex = writeIndex;
                }
                writeIndex++;
            }
            readIndex++;
        }
        return itemSlotCount - writeIndex;
    }

    @Override
    public int getCritDamage() {
        // Accuracy above 100 spills into this rate: bonusAccuracy 30 gives 110 accuracy and adds 10.
        return baseCritDamage + bonusCritDamage + (bonusAccuracy + 80 > 100 ? bonusAccuracy + 80 - 100 : 0);
    }

    @Override
    public int getCritChance() {
        // With agility 9 and no bonuses this adds 9 / 4 = 2.
        return baseCritChance + currentLevelTotal() / 4 + bonusCritChance;
    }

    public boolean hasLevelUps() {
        return levelUps > 0;
    }

    public void clearLevelUps() {
        levelUps = 0;
    }

    public int expIntoLevel() {
        // Experience past the current level's threshold, clamped to 0.
        int j = expPoints - levelExpStart;
        return j >= 0 ? j : 0;
    }

    public int expLevelRange() {
        // At level 1 this is 35 - 10 = 25.
        return levelExpEnd - levelExpStart;
    }

    public void applyLevelUpBonus() {
        // Applies pending level-ups: attackBonus gains 4 per level and defenseBonus 1, since k
        // reduces to levelUps. Two level-ups add 8 and 2; levelUps itself is kept until
        // clearLevelUps.
        int i = levelUps;
        attackBonus += i * 4;
        int j = luck - i;
        int k = (luck + 1) - (j + 1);
        if (k > 0) {
            defenseBonus = k + defenseBonus;
        }
    }

    public void resetState() {
        // New-game values: level 1 with exactly expForLevel(1) = 10 points, 2000 gold, base crit
        // chance 0 and crit damage 150, pace 5. Bonuses and max HP are not recomputed here.
        luck = 1;
        goldAmount = 2000;
        expPoints = expForLevel(luck);
        updateExpRange();
        attackBonus = 1;
        defenseBonus = 1;
        vitality = 10;
        agility = 1;
        strength = 5;
        baseCritChance = 0;
        baseCritDamage = 150;
        pace = 5;
        normalPace = 5;
        GameCanvas.setCameraSpeed(pace);
    }

    public void clearSkillSlots() {
        for (int i = 0; i < 3; i++) {
            slotActive[i] = -1;
        }

    }

    public void resetStats() {
        // Returns stats and skills to their start while keeping the level, which becomes
        // attackBonus and defenseBonus. After loadSkills, skillLevels is GameCanvas.skillLevels,
        // so the zeroing reaches that array too.
        vitality = 10;
        agility = 1;
        strength = 5;
        baseCritChance = 2;
        baseCritDamage = 150;
        attackBonus = luck;
        defenseBonus = luck;
        for (int i = 0; i < skillLevels.length; i++) {
            skillLevels[i] = 0;
        }

        refreshBonuses();
    }

    @Override
    public int getMaxHp() {
        return maxHpStat + bonusHp;
    }

    public int getMaxMp() {
        return baseMaxMp + bonusMaxMp;
    }

    @Override
    public int getAttack() {
        return attackStat + bonusAttack;
    }

    /**
     * With agility 1 and no bonuses this gives 20.
     */
    @Override
    public int getDefense() {
        return (currentLevelTotal() - 1) * 15 + defenseStat + bonusDefense;
    }

    @Override
    public int getAccuracy() {
        return bonusAccuracy + 80;
    }

    @Override
    public int getEvasion() {
        return bonusEvasion + 10;
    }

    // 主要一些状态加成
    public void refreshBonuses() {
        // The bonus fields, power and the elemental totals are zeroed first so equipment effects
        // do not pile up across calls; slots 0, 1 and 2 are applied in that order, then completed
        // collections, then the base stats.
        bonusHp = 0;
        bonusMaxMp = 0;
        bonusStrength = 0;
        bonusDefense = 0;
        bonusVitality = 0;
        bonusAgility = 0;
        bonusAttack = 0;
        bonusAccuracy = 0;
        bonusEvasion = 0;
        bonusCritChance = 0;
        bonusCritDamage = 0;
        dropBonus = 0;
        goldBonus = 0;
        expBonus = 0;
        power = 0;
        hasRevive = false;
        fireDamage = 0;
        iceDamage = 0;
        windDamage = 0;
        thunderDamage = 0;
        // Only the weapon slot sets powerLevel, the layer and weaponEquipped; with it empty
        // powerLevel keeps its previous value.
        BattleData battledata = itemList[0];
        if (battledata != null) {
            powerLevel = (byte) battledata.enhance;
            if (powerLevel > 7) {
                highLevel = true;
            } else {
                highLevel = false;
            }
            GameCanvas.switchLayer(battledata.iconId);
            for (int j = 0; j < battledata.statCount(); j++) {
                // Each effect gets its base value plus an enhancement bonus that depends on type,
                // tier and enhance level.
                int l = BattleData.bonusValue(battledata.statId(j), battledata.type, battledata.tier, battledata.enhance);
                applyEffect(battledata.statId(j), l + battledata.statValue(j));
            }

            if (battledata.setId >= 0) {
                applyItemEffects(battledata.setId);
            }
            weaponEquipped = true;
        } else {
            weaponEquipped = false;
        }

        BattleData battledata1 = itemList[1];
        if (battledata1 != null) {
            for (int k = 0; k < battledata1.statCount(); k++) {
                int bonus = BattleData.bonusValue(battledata1.statId(k), battledata1.type, battledata1.tier, battledata1.enhance);
                applyEffect(battledata1.statId(k), bonus + battledata1.statValue(k));
            }

            if (battledata1.setId >= 0) {
                applyItemEffects(battledata1.setId);
            }
        }

        BattleData battledata2 = itemList[2];
        if (battledata2 != null) {
            for (int i = 0; i < battledata2.statCount(); i++) {
                int bonus = BattleData.bonusValue(battledata2.statId(i), battledata2.type, battledata2.tier, battledata2.enhance);
                applyEffect(battledata2.statId(i), bonus + battledata2.statValue(i));
            }

            if (battledata2.setId >= 0) {
                applyItemEffects(battledata2.setId);
            }
        }

        // A group grants its bonus when member 4's count is at least 4000: group 0 +50%
        // experience, group 1 +50% attack, group 2 +50% of current accuracy (40 with no other
        // bonus), group 3 +50 to SubGeneral.statBonusPercent.
        for (int k1 = 0; k1 < BattleData.collectionCounts.length; k1++) {
            if (BattleData.collectionCounts[k1][4] >= 4000) {
                switch (k1) {
                    case 0: // '\0'
                        addExpBonus(50);
                        break;

                    case 1: // '\001'
                        addAttackDamage(50);
                        break;

                    case 2: // '\002'
                        bonusAccuracy += ((bonusAccuracy + 80) * 50) / 100;
                        break;

                    case 3: // '\003'
                        SubGeneral.statBonusPercent += 50;
                        break;

                    default:
                        break;
                }
            }
        }

        // Base stats are computed after the bonuses. With vitality 10 max HP starts at 1050, and
        // with strength 5 attack starts at 50.
        maxHpStat = (vitality + bonusVitality) * 100 + 50;
        baseMaxMp = 100;
        attackStat = (strength + bonusStrength) * 10;
        defenseStat = 20;
        // hp and mp are only clamped down; a raised maximum does not refill them.
        if (hp > getMaxHp()) {
            hp = getMaxHp();
        }
        if (mp > getMaxMp()) {
            mp = getMaxMp();
        }
    }

    /**
     * skillLevels becomes the saved array itself, so later writes go into
     * GameCanvas.skillLevels.
     */
    public void loadSkills() {
        skillLevels = GameCanvas.skillLevels;
        // Builds the 12 SkillData entries from the SkillData tables; getSkillCost,
        // getSkillCooldown and updateBuffs depend on them.
        for (int i = 0; i < 12; i++) {
            SkillData skilldata = new SkillData();
            skilldata.iconColumn = SkillData.iconColumns[i];
            skilldata.mpCost = SkillData.skillCosts[i];
            skilldata.cooldownLimit = SkillData.skillCooldowns[i];
            skillList[i] = skilldata;
        }

    }

    /**
     * Base stats grow with level: level 5 gives vitality 14, agility 5, strength 13.
     */
    public void restoreLevel() {
        vitality = (luck - 1) + 10;
        agility = (luck - 1) + 1;
        strength = (luck - 1) * 2 + 5;
        // refreshBonuses must run before restoreHp, which fills hp and mp to the new maximums.
        refreshBonuses();
        restoreHp();
        updateExpRange();
    }

    public void restoreHp() {
        hp = getMaxHp();
        mp = getMaxMp();
    }

    public void collectQuestReward() {
        // Pays out the quest selected by findQuestValue when the bag has at least rewardCount free
        // slots, then records its id with appendCollected and removes it, shifting later quests
        // left. With too few slots it only shows a message and the quest stays.
        if (activeQuestIndex >= 0) {
            if (countFreeSlots() >= quests[activeQuestIndex].rewardCount) {
                Quest quest = quests[activeQuestIndex];
                StringBuffer stringbuffer = new StringBuffer();
                gainExp(quest.rewardExp);
                gainGold(quest.rewardGold);
                if (quest.rewardExp > 0) {
                    stringbuffer.append("经验 +");
                    stringbuffer.append(quest.rewardExp);
                    stringbuffer.append("|");
                }
                if (quest.rewardGold > 0) {
                    stringbuffer.append("金钱 +");
                    stringbuffer.append(quest.rewardGold);
                    stringbuffer.append("|");
                }
                for (int i = 0; i < quest.rewardCount; i++) {
                    tryAddItem(quest.rewardItems[i][0], quest.rewardItems[i][1], quest.rewardItems[i][2]);
                    stringbuffer.append(BattleData.itemName(quest.rewardItems[i][0], quest.rewardItems[i][1]));
                    stringbuffer.append(" x");
                    stringbuffer.append(quest.rewardItems[i][2]);
                    stringbuffer.append("|");
                }

                appendCollected(quests[activeQuestIndex].questId);
                int j = activeQuestIndex;
                if (j < questCount - 1) {
                    quests[j] = null;
                    System.arraycopy(quests, j + 1, quests, j, (questCount - j) - 1);
                    quests[questCount - 1] = null;
                    questCount--;
                } else {
                    quests[j] = null;
                    questCount--;
                }
            } else {
                GameCanvas.showTimedMessage("提示:背包已满！", 1);
            }
        }
    }

    @Override
    public int getFollowX() {
        // A point beside the player, across the facing: facing down (0, 1) gives posX - 20 here
        // and posY from getFollowY; facing right (1, 0) gives posX here and posY - 10.
        short offset[] = getDirectionOffset(facing);
        return posX - (offset[1] * 20);
    }

    @Override
    public int getFollowY() {
        short offset[] = getDirectionOffset(facing);
        return posY - (offset[0] * 10);
    }

    @Override
    public Unit getAnchor() {
        return currentSprite;
    }

    @Override
    public void restorePace() {
        if (currentSprite != null) {
            // Restores lives from normalPace, 5 after resetState.
            currentSprite.lives = pace = normalPace;
            GameCanvas.setCameraSpeed(pace);
        }
    }

    public void clearHitUnits() {
        hitUnitCount = 0;
    }

    public void clearEvents() {
        tick = 0;
    }

    /**
     * A facing outside 0..3 falls back to lastFacing.
     */
    public byte getActiveDirection() {
        byte direction = 0;
        switch (facing) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
                direction = facing;
                break;

            default:
                direction = lastFacing;
                break;
        }
        return direction;
    }

    @Override
    public Unit getSprite() {
        return currentSprite;
    }

    @Override
    public int getMoveType() {
        // the player has one move type, BattleUnit's moveType 0
        return 0;
    }

    @Override
    public int getFacing() {
        return lastFacing;
    }

    @Override
    public int getMaxFrame() {
        // Row 4 holds one action per facing: 8, 17, 26 or 35.
        return animFrames[4][getActiveDirection()];
    }

    public void initMapSlots() {
        // Rebuilds slotState from scratch: rows 0 to 2 as kind 1 with indices 0 to 2, row 3 from
        // selectedGeneral or {0, -1}, rows 4 to 7 as {0, 0}. slotLink values on bag items are not
        // touched.
        slotState = new int[8][2];
        slotState[0][0] = 1;
        slotState[0][1] = 0;
        slotState[1][0] = 1;
        slotState[1][1] = 1;
        slotState[2][0] = 1;
        slotState[2][1] = 2;
        if (selectedGeneral >= 0) {
            slotState[3][0] = 1;
            slotState[3][1] = skillOrder[selectedGeneral];
        } else {
            slotState[3][0] = 0;
            slotState[3][1] = -1;
        }
    }

    public void release() {
        // Tears the player down: quest data, items and BattleData's shared tables are dropped and
        // resetBattleState clears the battle state. itemList, quests and skillList are null
        // afterwards.
        for (int i = 0; i < quests.length; i++) {
            if (quests[i] != null) {
                Quest quest = quests[i];
                quest.needMax = null;
                quest.haveCount = null;
                quest.needIds = null;
                quest.needMarks = null;
                quest.title = null;
                quest.description = null;
                quest.count = 0;
                quest.rewardExp = 0;
                quest.rewardGold = 0;
                quest.rewardCount = 0;
                quest.rewardItems = null;
            }
        }

        quests = null;
        collectedIds = null;
        currentQuest = null;
        questTitle = null;
        currentSprite = null;
        hitUnitIds = null;
        stats = null;
        currentTrigger = null;
        targetSprite = null;
        skillLevels = null;
        skillList = null;
        for (int j = 0; j < itemList.length; j++) {
            if (itemList[j] != null) {
                itemList[j].release();
            }
        }

        itemList = null;
        BattleData.imageCache = null;
        BattleData.nameTable = null;
        BattleData.descTable = null;
        resetBattleState();
    }

    public void updateBuffs(long now) {
        // Advances the 12 skill cooldowns and BattleData's timers; skillList must be loaded.
        for (int i = 0; i < 12; i++) {
            skillList[i].updateCooldown(now);
        }

        BattleData.updateTimers(now);
    }

    public void bindSprite(Unit unit) {
        attachSprite(unit);
        // facing comes from actionId % 4, as in the Unit constructor.
        facing = (byte) (unit.actionId % 4);
    }

    public void addCombo(boolean critical) {
        // Each hit gives 2 MP, or 4 on a crit; every tenth hit in a run also gives MP equal to the
        // counter, so the tenth non-crit hit gives 10 + 2 = 12 and the twentieth 20 + 2.
        lastComboTime = System.currentTimeMillis();
        if ((++hitCounter) % 10 == 0) {
            addMp(hitCounter);
        }
        if (critical) {
            addMp(4);
        } else {
            addMp(2);
        }
    }

    @Override
    public int getSkillCount() {
        return eventQueueSize;
    }

    @Override
    public void onTurnStart() {
        canMove = true;
        canAct = true;
        canUseItem = true;
        canSave = true;
    }

    public void updateStatusFlags() {
        // Flag 4 (skill 113) is set when animStep is 2.
        if (animStep != 1 && animStep == 2) {
            markTriggerFlag(113);
        }
        if (iceDamage > 0) {
            markTriggerFlag(109);
        }
        if (fireDamage > 0) {
            markTriggerFlag(105);
        }
        // Flag 12 (skill 106) is set on every call.
        markTriggerFlag(106);
    }

    public void processEvents() {
        // Rebuilds the queue from scratch each call: events from power, the trigger flags and
        // thunder damage first, then one per active timer row. Since the queue wraps after 17
        // entries, this order decides which entries getSkillCount reports when there are more.
        eventQueueSize = 0;
        if (power > 0) {
            recordEvent(110, 1);
        }
        if (triggerFlags[4]) {
            recordEvent(113, 1);
        }
        if (triggerFlags[5]) {
            recordEvent(114, 1);
        }
        if (triggerFlags[6]) {
            recordEvent(26, pendingValue);
        }
        if (triggerFlags[12]) {
            recordEvent(106, 1);
        }
        if (triggerFlags[13]) {
            recordEvent(105, fireDamage);
        }
        if (triggerFlags[14]) {
            recordEvent(109, iceDamage);
        }
        if (thunderDamage > 0) {
            recordEvent(112, thunderDamage);
        }
        if (triggerFlags[7]) {
            recordEvent(14, skillLevels[13]);
        }
        if (triggerFlags[8]) {
            recordEvent(15, skillLevels[14]);
        }
        if (triggerFlags[9]) {
            recordEvent(16, skillLevels[15]);
        }
        if (triggerFlags[10]) {
            recordEvent(17, skillLevels[16]);
        }
        if (triggerFlags[11]) {
            recordEvent(18, skillLevels[17]);
        }
        if (triggerFlags[0]) {
            recordEvent(2, skillLevels[1]);
        }
        if (triggerFlags[1]) {
            recordEvent(1, skillLevels[0]);
        }
        if (triggerFlags[2]) {
            recordEvent(4, skillLevels[3]);
        }
        if (triggerFlags[3]) {
            recordEvent(5, skillLevels[4]);
        }

        for (int i = 0; i < 26; i++) {
            int j = skillTimers[i][0];
            switch (j) {
                case 3: // '\003'
                case 6: // '\006'
                case 25: // '\031'
                    // Rows 3, 6 and 25 keep their effect unit on the player sprite and record an
                    // event on every call while active.
                    Unit.units[skillTimers[i][1]].posX = currentSprite.posX;
                    Unit.units[skillTimers[i][1]].posY = currentSprite.posY;
                    recordEvent(j, skillLevels[j - 1]);
                    // Expires once the elapsed time exceeds the duration: started at 1000 with
                    // 35000, the row clears when frameTime passes 36000.
                    if (skillTimes[i][1] < GameCanvas.frameTime - skillTimes[i][0]) {
                        skillTimes[i][0] = GameCanvas.frameTime;
                        skillTimes[i][1] = 0L;
                        skillTimers[i][1] = -1;
                        skillTimers[i][0] = 0;
                    }
                    break;

                case 13: // '\r'
                    // activeEffects is created in the same step that starts row 13, so it is set
                    // while the row is active.
                    for (int k = 0; k < activeEffects.size(); k++) {
                        StateReset statereset = (StateReset) activeEffects.elementAt(k);
                        // A record whose current unit has timer -1 is reset and removed; k-- keeps
                        // the loop on the element that moved into its place.
                        if (statereset.current.timer == -1L) {
                            statereset.reset();
                            activeEffects.removeElementAt(k);
                            k--;
                        } else if (!statereset.current.disabled && statereset.current.actionDone && statereset.current.actionId == 0) {
                            statereset.current.kind = 0;
                            statereset.current.setAction(1, true);
                            statereset.current.loop = true;
                            // moveData[2] == 1 marks a unit from the slotKind 0 branch, whose
                            // action is offset by 27 from the stored slotIndex. Other kinds store
                            // the action id directly.
                            if (statereset.current.moveData[2] == 0) {
                                triggerAction(13, statereset.current.moveData[3], false, statereset);
                            } else {
                                triggerAction(13, statereset.current.moveData[3] + 26 + 1, false, statereset);
                            }
                        }
                    }

                    // Row 13 ends only when every record is gone and the duration has passed.
                    if (activeEffects.size() == 0 && skillTimes[i][1] < GameCanvas.frameTime - skillTimes[i][0]) {
                        skillTimes[i][0] = GameCanvas.frameTime;
                        skillTimes[i][1] = 0L;
                        skillTimers[i][1] = -1;
                        skillTimers[i][0] = 0;
                    }
                    break;

                case 21: // '\025'
                    if (skillTimes[i][1] < GameCanvas.frameTime - skillTimes[i][0]) {
                        skillTimes[i][0] = GameCanvas.frameTime;
                        skillTimes[i][1] = 0L;
                        skillTimers[i][1] = -1;
                        skillTimers[i][0] = 0;
                    }
                    break;

                default:
                    break;
            }
        }

    }

    public void clearTriggerFlags() {
        for (int i = 0; i < triggerFlags.length; i++) {
            triggerFlags[i] = false;
        }

    }

    public void resetBattleState() {
        // Clears all battle-time state: every timer row goes idle, effect records are reset,
        // pending and spawned units are disabled, the overlay, flags and event queue are cleared,
        // and pace is restored.
        for (int i = 0; i < 26; i++) {
            skillTimers[i][0] = 0;
            skillTimers[i][1] = -1;
        }

        if (activeEffects != null) {
            for (int j = 0; j < activeEffects.size(); j++) {
                ((StateReset) activeEffects.elementAt(j)).reset();
            }

        }
        activeEffects = null;
        for (int k = 0; k < pendingSpriteList().size(); k++) {
            Unit pending = (Unit) pendingSpriteList().elementAt(k);
            pending.disabled = true;
            // Removing with k-- drains the list before it is dropped.
            pendingSpriteList().removeElementAt(k);
            k--;
        }

        pendingSprites = null;
        clearTempSprite();
        clearTriggerFlags();
        eventQueueSize = 0;
        // Spawned units from firstEnemySlot upward are disabled but stay in Unit.units, where
        // triggerAction can reuse them.
        for (int l = PlayerState.firstEnemySlot; l < spriteCapacity; l++) {
            Unit unit = Unit.units[l];
            if (unit != null && !unit.disabled) {
                unit.disabled = true;
            }
        }

        clearEffects();
        restorePace();
    }

    public void resetInputs() {
        onTurnStart();
    }

    /**
     * Spawns five effect units with slotKind 0 and slotIndex -1 to 3. Each one goes through the action
     * == 0 branch of applyTriggerState.
     */
    public void initSkillSlots() {
        // Their follow-up actions are slotIndex + 27, so slotIndex -1 to 3 gives actions 26 to 30.
        slotKind = 0;
        slotIndex = -1;
        performAction(13, 0, false);
        slotIndex = 0;
        performAction(13, 0, false);
        slotIndex = 1;
        performAction(13, 0, false);
        slotIndex = 2;
        performAction(13, 0, false);
        slotIndex = 3;
        performAction(13, 0, false);
    }

    public void ensureTempSprite() {
        // Creates the overlay once and gives it the player unit's action set; it starts disabled
        // until playTempAction.
        if (tempSprite == null) {
            tempSprite = new Unit();
        }
        if (Unit.units[playerSlot] != null) {
            tempSprite.actions = Unit.units[playerSlot].actions;
        }
        tempSprite.disabled = true;
    }

    public void clearTempSprite() {
        if (tempSprite != null) {
            tempSprite.actionDone = false;
            tempSprite.disabled = true;
        }
    }

    public int getAnimFrame() {
        // Advances the step while animating, wrapping past maxAnimStep to 0, and otherwise holds
        // step 0; then reads the frame from the row for the facing and tier. With powerLevel 5
        // facing down, row 16 gives 11, 12, 13, 16 for steps 0 to 3.
        if (animating) {
            animStep++;
            if (animStep > maxAnimStep()) {
                animStep = 0;
            }
        } else {
            animStep = 0;
        }
        byte frame;
        switch (facing) {
            case 0: // '\0'
                frame = powerLevel > 7 ? animFrames[11][animStep] : (powerLevel > 4 ? animFrames[15][animStep] : animFrames[0][animStep]);
                break;

            case 1: // '\001'
                frame = powerLevel > 7 ? animFrames[12][animStep] : (powerLevel > 4 ? animFrames[16][animStep] : animFrames[1][animStep]);
                break;

            case 2: // '\002'
                frame = powerLevel > 7 ? animFrames[13][animStep] : (powerLevel > 4 ? animFrames[17][animStep] : animFrames[2][animStep]);
                break;

            case 3: // '\003'
                frame = powerLevel > 7 ? animFrames[14][animStep] : (powerLevel > 4 ? animFrames[18][animStep] : animFrames[3][animStep]);
                break;

            default:
                // A facing outside 0..3 gives frame 0.
                frame = 0;
                break;
        }
        return frame;
    }

    public boolean isAnimPeak() {
        // True at the last step once animating has stopped, or whenever forceAnim has been called
        // since the last startAnim.
        return (animStep == maxAnimStep() && !animating) || animForced;
    }

    public boolean isAnimStep() {
        return animStep == maxAnimStep();
    }

    public boolean isAnimLast() {
        // Only the top tier has this check: with powerLevel 8 it is true at step 3.
        return powerLevel > 7 && animStep == maxAnimStep() - 1;
    }

    public void forceAnim() {
        animForced = true;
    }

    public void stopAnim() {
        animating = false;
        animTimer = 0;
        // -1 keeps isAnimStep false until getAnimFrame next runs.
        animStep = -1;
    }

    public void startAnim() {
        animTimer = 0;
        animating = true;
        animForced = false;
    }

    public void tickAnim() {
        // Counts calls after startAnim: animating turns false on the third call.
        if (animating) {
            animTimer++;
            if (animTimer > 2) {
                animTimer = 0;
                animating = false;
            }
        }
    }

    @Override
    public void onDeath() {
        // Plays action 36 from animFrames row 8 without restarting it and sets dead2.
        GameCanvas.showTimedMessage("死亡", 2);
        dead2 = true;
        currentSprite.setAction(animFrames[8][0], false);
    }

    public void attachSprite(Unit unit) {
        // Links the unit back to this combatant, gives it priority 1 and copies pace into its
        // lives, which slowBy and restorePace keep in step.
        currentSprite = unit;
        currentSprite.combatant = this;
        currentSprite.priority = 1;
        currentSprite.lives = pace;
    }

    public void draw(Graphics g, int gx, int gy) {
        // Draws the status icons, then the overlay one pixel below the player for mode 0 or 18 px
        // up otherwise, advancing its frame; a finished overlay is hidden.
        drawStatusIcons(g, 0 - gx + 0, 0 - gy + 0);
        if (tempSprite != null && !tempSprite.disabled) {
            if (tempSpriteMode == 0) {
                tempSprite.posX = posX;
                tempSprite.posY = posY + 1;
            } else {
                tempSprite.posX = posX;
                tempSprite.posY = posY - (37 >> 1);
            }
            tempSprite.drawImmediate(g, gx, gy);
            tempSprite.advanceFrame();
        }
        boolean flag = tempSprite == null ? false : tempSprite.actionDone;
        if (flag) {
            clearTempSprite();
        }
        // During the hit window action 12 is replayed on the overlay each frame without restarting
        // it.
        if (isWithinHitWindow(GameCanvas.frameTime)) {
            playTempAction(0, 12, false);
        }
        if (isAnimStep() && currentSprite.frameIndex == 9) {
            GameCanvas.pause(3);
            GameCanvas.setFrameCount(1);
        }
    }

    public void recordTarget(BattleUnit unit) {
        // Records the hit unit's monsterIndex only while outside the hit window, growing the array
        // by 10 when full.
        if (!isWithinHitWindow(GameCanvas.frameTime)) {
            if (hitUnitCount >= hitUnitCapacity) {
                hitUnitIds = ArrayUtil.grow(hitUnitIds, hitUnitCount, 10);
                hitUnitCapacity = hitUnitCount + 10;
            }
            hitUnitIds[hitUnitCount] = unit.actor.monsterIndex;
            hitUnitCount++;
        }
    }

    public boolean tryAddItem(int slot, int j, int k) {
        // Adds count items of kind slot and id j: compacts the bag, tries stacking, else creates a
        // new item in the first free slot. Returns false only with a full bag; a stack that lacks
        // room falls through to a new item.
        boolean flag = false;
        int l = countFreeSlots();
        if (l > 0) {
            selectedItemSlot = itemSlotCount - l;
            if (!tryStackItem(slot, j, k, selectedItemSlot + 1)) {
                setItemSlot(slot, j);
                itemList[selectedItemSlot].setCount(k);
            }
            flag = true;
        }
        return flag;
    }

    @Override
    public int getHeight() {
        // Half of this height, 18, places damage indicators and the mid-height overlay.
        return 37;
    }

    /**
     * The amount is taken from the matching stacks in bag order, as far as they reach.
     */
    public void removeItems(int type, int id, int amount) {
        // Example: stacks of 5 and 10 with amount 8: the first drops to -3 and is removed, 3 carry
        // over and the second ends at 7. If all matching stacks hold less than amount, the rest is
        // ignored.
        int i = 3;
        while (i < itemSlotCount) {
            BattleData battledata = itemList[i];
            if (battledata == null || type != battledata.type || id != battledata.itemId) {
                i++;
                continue;
            }
            battledata.setCount(battledata.count - amount);
            if (battledata.count <= 0) {
                removeItemSlot(i);
            }
            // removeItemSlot has already nulled the slot, but battledata still holds the negative
            // count that gives the remainder.
            if (battledata.count < 0) {
                amount = -battledata.count;
                i++;
                continue;
            }
            break;
        }
    }

    public void setBaseStats(int vitality, int agility, int strength) {
        // Unlike restoreLevel this does not call refreshBonuses, so maxHpStat and attackStat keep
        // their old values until the next refresh.
        this.vitality = vitality;
        this.agility = agility;
        this.strength = strength;
        baseCritChance = 2;
        baseCritDamage = 150;
        pace = 5;
        normalPace = 5;
        GameCanvas.setCameraSpeed(pace);
        updateExpRange();
    }

    public void addRewardItem(int kind, int id, int count) {
        // Appends {kind, id, count} to currentQuest's rewards, growing the array by one entry each
        // time.
        Quest quest = currentQuest;
        if (quest.rewardItems == null) {
            quest.rewardItems = new int[1][3];
        } else {
            int grown[][] = new int[quest.rewardCount + 1][3];
            System.arraycopy(quest.rewardItems, 0, grown, 0, quest.rewardCount);
            quest.rewardItems = new int[quest.rewardCount + 1][3];
            quest.rewardItems = grown;
        }
        quest.rewardItems[quest.rewardCount][0] = kind;
        quest.rewardItems[quest.rewardCount][1] = id;
        quest.rewardItems[quest.rewardCount][2] = count;
        quest.rewardCount++;
    }

    @Override
    public void setPosition(int x, int y) {
        posX = x;
        currentSprite.posX = x;
        posY = y;
        currentSprite.posY = y;
    }

}
