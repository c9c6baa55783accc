import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameScreen extends GameCanvas
        implements Runnable, CommandListener {
    TextField inputField;
    Command backCommand = new Command("返回", 2, 0);
    Command confirmCommand = new Command("确定", 4, 0);
    static final String[] mainMenuItems = {"开始游戏", "帮助信息", "游戏设置", "退出游戏"};
    static final String[] onOffItems = {"开", "关"};
    static final String[] tabNames = {"人物", "装备", "技能", "任务", "互动论坛"};
    static final String[] statNames = {"经验", "等级", "金钱"};
    static final String[] attributeNames = {"力量", "敏捷", "活力", "能量"};
    static final String[] attributeItems = {"等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数"};
    static final String[] optionItems = {"音乐音效", "光影效果", "帮助提示"};
    static final String[] characterMenuItems = {"进入游戏", "删除角色"};
    static final String[] itemActions = {"使用", "丢弃"};
    static final String[] dropItems = {"卸下", "丢弃"};
    static final String[] buyItems = {"买进", "取消"};
    static final String[] sellItems = {"卖出", "取消"};
    static final String[] upgradeMessages = {"可以升级", "最高级别", "暂时不能升级"};
    static final int[] attrIndices = {3, 4, 5, 6, 7, 8, 9};
    static final byte[] byteTableA;
    static final byte[] byteTableB;
    byte[] commonDrops = {7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};
    byte[] activeSkillIds = {11, 14, 18, 19, 24, 29, 33};
    byte[] buffSkillIds = {9, 12, 15, 20, 25, 30, 34};
    byte[] legendaryDrops = {21, 31};
    static byte[] buffer;
    public static int scrollOffset;
    static byte screenState;
    GridMenu dialog;
    public static boolean battleActive;
    public static boolean downHeld;
    public static boolean chatVisible;
    public static boolean movingDown;
    public static boolean fireHeld;
    static ResourceArchive assetLoader;
    static Image backgroundImage;
    static Image iconImage;
    static Image magicIcon;
    Image helpImage;
    static Image bannerImage2;
    public static byte[] configData;
    static Unit hero;
    String currentMap;
    int tileWidth;
    int tileHeight;
    int messageTimer;
    int stepCount;
    String mapFileName;
    boolean hasSave;
    String[] itemNames;
    String[] armFiles;
    String[] characterDescriptions;
    String[] skillDescriptions;
    String playerName;
    boolean inBattle;
    boolean autoMode;
    String labelA;
    String labelB;
    int mapCellX;
    int mapCellY;
    int difficulty;
    String floatingText;
    int turnCount;
    static byte[] equipSlots;
    static byte[] bagSlots;
    static byte[] bagSlots2;
    static byte[] bagCounts;
    static byte[] equipSlots2;
    public static String playerTitle;
    GridMenu mainMenu;
    GridMenu attributeMenu;
    GridMenu levelUpMenu;
    GridMenu gameMenu;
    GridMenu actionMenu;
    GridMenu confirmPopup;
    GridMenu buyMenu;
    GridMenu bagMenu;
    GridMenu buyMenu2;
    GridMenu infoMenu;
    GridMenu characterMenu;
    GridMenu helpMenu;
    GridMenu actionPanel;
    GridMenu menuSprite;
    GridMenu itemPanel;
    GridMenu listMenu;
    GridMenu optionMenu;
    GridMenu detailMenu;
    int currentCount;
    int maxCount;
    int missionId;
    ForumCanvas subView;
    public byte menuMode2;
    String keyName;
    String keyValue;

    // Dispatches a selection made in one of the menus.
    public final void handleMenuEvent(Object source, int index, int action) {
        if ((GridMenu) source == dialog) {
            int choice;
            // Each of the three choices grants its items only when sendSms returns true. A choice
            // outside 1 to 3 grants nothing.
            if ((choice = dialog.getSelectedIndex() + 1) == 1 && sendSms(keyName, keyValue)) {
                addItem((byte) 1, false);
                addItem((byte) 1, false);
                addItem((byte) 1, false);
                messageTimer = 20;
                floatingText = new StringBuffer().append("得到:").append(itemNames[0]).toString();
            }
            if (choice == 2 && sendSms(keyName, keyValue)) {
                addItem((byte) 3, false);
                addItem((byte) 3, false);
                messageTimer = 20;
                floatingText = new StringBuffer().append("得到:").append(itemNames[2]).toString();
            }
            if (choice == 3 && sendSms(keyName, keyValue)) {
                addItem((byte) 5, false);
                messageTimer = 20;
                floatingText = new StringBuffer().append("得到:").append(itemNames[5]).toString();
            }
            System.out.println(new StringBuffer().append(" id : ").append(choice).toString());
            return;
        }
        if ((GridMenu) source == actionPanel) {
            return;
        }
        if ((GridMenu) source == optionMenu) {
            switch (action) {
                case 0:
                    // Each option toggles between 1 (on) and any other value. The menu returns to
                    // state 48 when an itemPanel exists and to state 49 otherwise.
                    if (configData[0] == 1) {
                        setSoundOption(false);
                    } else {
                        setSoundOption(true);
                    }
                    updateOptionLabels();
                    if (itemPanel != null) {
                        screenState = 48;
                        break;
                    }
                    screenState = 49;
                    break;
                case 1:
                    if (configData[1] == 1) {
                        setMusicOption(false);
                    } else {
                        setMusicOption(true);
                    }
                    updateOptionLabels();
                    if (itemPanel != null) {
                        screenState = 48;
                        break;
                    }
                    screenState = 49;
                    break;
                case 2:
                    if (configData[2] == 1) {
                        setEffectOption(false);
                    } else {
                        setEffectOption(true);
                    }
                    updateOptionLabels();
                    if (itemPanel != null) {
                        screenState = 48;
                        break;
                    }
                    screenState = 49;
                    break;
                default:
                    break;
            }
            return;
        }
        if ((GridMenu) source == mainMenu) {
            switch (action) {
                case 0:
                    attributeMenu = new GridMenu(null, getStatusLines(), 30, 35, 7, 1, 120);
                    attributeMenu.setVisible(true);
                    attributeMenu.layout();
                    attributeMenu.center();
                    attributeMenu.textColor = 16777215;
                    attributeMenu.enabled = false;
                    attributeMenu.framed = false;
                    levelUpMenu = new GridMenu(null, getStatAllocLines(), 25, GameCanvas.screenHeight / 2 - 12, 4, 1, 120);
                    levelUpMenu.layout();
                    levelUpMenu.setVisible(true);
                    levelUpMenu.framed = false;
                    screenState = 17;
                    break;
                case 1:
                    initScreen();
                    break;
                case 2:
                    iconImage = assetLoader.loadImage("/sk.png");
                    magicIcon = assetLoader.loadImage("/mk.png");
                    buildInfoPanel();
                    screenState = 28;
                    break;
                case 3:
                    showDialog(new StringBuffer().append(taskTexts[missionId]).append("\n").append(currentCount).append("/").append(maxCount).toString(), 5000, false);
                    break;
                case 4:
                    subView = new ForumCanvas(GameMidlet.display);
                    subView.openBoard(5);
                    break;
                default:
                    break;
            }
            return;
        }
        if ((GridMenu) source == listMenu) {
            scrollOffset = action;
            screenState = 51;
            return;
        }
        if ((GridMenu) source == gameMenu) {
            switch (action) {
                case 0:
                    gameMenu = null;
                    screenState = 11;
                    break;
                case 1:
                    helpImage = assetLoader.loadImage("/help.png");
                    screenState = 39;
                    break;
                case 2: {
                    int length;
                    // The menu gets its own copy of the labels, so changes to them leave the
                    // shared static array untouched.
                    String[] items = new String[length = optionItems.length];
                    for (int i = 0; i < length; i++) {
                        items[i] = optionItems[i];
                    }
                    optionMenu = new GridMenu(null, items, 22, 12, length, 1, 120);
                    updateOptionLabels();
                    optionMenu.center();
                    optionMenu.focus();
                    optionMenu.setVisible(true);
                    screenState = 49;
                    break;
                }
                case 3:
                    showDialog("正在保存数据...", 5000, false);
                    // Forces the "saving" dialog to paint before saveGame blocks the thread.
                    refreshScreen();
                    saveGame();
                    resetAfterSave();
                    break;
                default:
                    break;
            }
            return;
        }
        if ((GridMenu) source == helpMenu) {
            switch (action) {
                case 0: {
                    // Help text is wrapped 18 pixels narrower than the screen.
                    String[] lines = wrapText(helpTexts[0], GameCanvas.screenWidth - 18);
                    menuSprite = new GridMenu(null, lines, -2, 5, 12, 1, GameCanvas.screenWidth);
                    menuSprite.enabled = false;
                    menuSprite.textColor = 16777215;
                    menuSprite.framed = false;
                    menuSprite.scrolling = true;
                    screenState = 102;
                    break;
                }
                case 1:
                    helpImage = assetLoader.loadImage("/help.png");
                    screenState = 39;
                    break;
                case 2: {
                    String[] lines = wrapText(helpTexts[1], GameCanvas.screenWidth - 18);
                    menuSprite = new GridMenu(null, lines, -2, 5, 12, 1, GameCanvas.screenWidth);
                    menuSprite.enabled = false;
                    menuSprite.textColor = 16777215;
                    menuSprite.framed = false;
                    menuSprite.scrolling = true;
                    screenState = 102;
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // Points are spent only while hero.turnCount is above 0; each pick uses one.
        if ((GridMenu) source == levelUpMenu && hero.turnCount > 0) {
            switch (levelUpMenu.getSelectedIndex()) {
                case 0:
                    // Percentage gains use integer division, so small stats do not move. 33 * 103
                    // / 100 is still 33, while 34 becomes 35.
                    hero.spriteOffset = hero.spriteOffset * 103 / 100;
                    hero.cooldown++;
                    break;
                case 1:
                    hero.rowCount = hero.rowCount * 102 / 100;
                    if (hero.jumpHeight < 100) {
                        hero.jumpHeight++;
                    }
                    hero.speedLevel++;
                    break;
                case 2:
                    hero.luck = hero.luck * 104 / 100;
                    hero.maxHp = hero.luck * 104 / 100;
                    hero.delayTimer++;
                    break;
                case 3:
                    hero.agility = hero.agility * 103 / 100;
                    hero.frameOffset++;
                    break;
                default:
                    break;
            }
            hero.turnCount--;
            attributeMenu.labels = getStatusLines();
            levelUpMenu.labels = getStatAllocLines();
            return;
        }
        if ((GridMenu) source == detailMenu) {
            switch (action) {
                case 0:
                    // References to the menu screens and images are dropped and the collector is
                    // run before loading, to free heap for the game data.
                    characterMenu = null;
                    backgroundImage = null;
                    itemPanel = null;
                    detailMenu = null;
                    bannerImage2 = null;
                    System.gc();
                    loadGame(hasSave);
                    screenState = 99;
                    break;
                case 1:
                    // Deleting removes the save first, then resets to a fresh state at screen 38.
                    removeSave(playerName);
                    detailMenu = null;
                    startFresh();
                    screenState = 38;
                    break;
                default:
                    break;
            }
            return;
        }
        if ((GridMenu) source == characterMenu) {
            // Entry 0 opens a name form limited to 6 characters. Its confirm and back commands
            // arrive through the CommandListener, not through this method.
            if (characterMenu.getSelectedIndex() == 0) {
                Form form = new Form("新建角色");
                inputField = new TextField("输入玩家名字:", "", 6, 0);
                form.append(inputField);
                form.addCommand(confirmCommand);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                GameMidlet.display.setCurrent(form);
                return;
            }
            playerTitle = characterMenu.labels[characterMenu.getSelectedIndex()];
            // The player name is field 1 of the space-separated label. The save check looks for a
            // record store named "SLIST" plus that name.
            playerName = getField(playerTitle, 1, " ");
            hasSave = hasSaveRecords(new StringBuffer().append("SLIST").append(playerName).toString());
            // The menu gets its own copy of the labels, so changes to them leave the shared static
            // array untouched.
            String[] names = new String[characterMenuItems.length];
            for (int i = 0; i < characterMenuItems.length; i++) {
                names[i] = characterMenuItems[i];
            }
            detailMenu = new GridMenu(null, names, 22, 12, characterMenuItems.length, 1, 100);
            detailMenu.center();
            detailMenu.focus();
            detailMenu.setVisible(true);
            screenState = 50;
            return;
        }
        if ((GridMenu) source == buyMenu2) {
            // An index of -2 from buyMenu2 and -1 from buyMenu move focus between panels instead
            // of picking a slot. Slot entries below 0 mark empty cells and open nothing.
            if (index == -2) {
                buyMenu.focus();
                return;
            }
            if (index >= 0 && byteTableA[buyMenu2.getSelectedIndex()] >= 0) {
                showItemDialog(byteTableA[buyMenu2.getSelectedIndex()]);
                return;
            }
        } else if ((GridMenu) source == buyMenu) {
            if (index == -1) {
                // Outside inBattle, focus moves to the equipped panel (bagMenu); in inBattle mode
                // it moves to the stock list (buyMenu2).
                if (!inBattle) {
                    bagMenu.focus();
                    return;
                }
                buyMenu2.focus();
                return;
            }
            if (index >= 0 && equipSlots[buyMenu.getSelectedIndex()] >= 0) {
                showItemDialog(equipSlots[buyMenu.getSelectedIndex()]);
                return;
            }
        } else if ((GridMenu) source == bagMenu) {
            if (bagSlots2[bagMenu.getSelectedIndex()] >= 0) {
                showItemDialog(bagSlots2[bagMenu.getSelectedIndex()]);
                return;
            }
        } else {
            if ((GridMenu) source == infoMenu) {
                showItemInfo();
                return;
            }
            if ((GridMenu) source == actionMenu) {
                switch (actionMenu.getSelectedIndex()) {
                    case 0:
                        // Array equals compares references, so these tests only match because
                        // showItemDialog builds actionMenu with these same static arrays; a copied
                        // label array would match none of them.
                        if (actionMenu.labels.equals(itemActions)) {
                            int slot = buyMenu.getSelectedIndex();
                            int targetSlot = findSlotIndex((byte) segmentIndexFor(equipSlots[slot]));
                            byte itemId = equipSlots[slot];
                            // A negative targetSlot means the item has no equipment slot in
                            // byteTableB, so it is consumed in place instead of equipped.
                            if (targetSlot < 0) {
                                clearSlot(slot);
                                refreshStats();
                            } else if (hero.slotIndex < getScaledTileValue(equipSlots[slot], 3, 0)) {
                                showDialog("等级未达到", 1000, false);
                            } else {
                                byte oldItem = -1;
                                Image oldImage = null;
                                byte oldCount = 0;
                                // An occupied equipment slot is swapped back into the pack slot,
                                // keeping its quality, rather than being lost.
                                if (bagSlots2[targetSlot] > 0) {
                                    oldItem = bagSlots2[targetSlot];
                                    oldImage = bagMenu.images[targetSlot];
                                    oldCount = bagCounts[targetSlot];
                                }
                                bagSlots2[targetSlot] = equipSlots[slot];
                                bagMenu.images[targetSlot] = buyMenu.images[slot];
                                bagCounts[targetSlot] = bagSlots[slot];
                                applyItemBonus(equipSlots[slot], 1, slot);
                                if (oldItem >= 0) {
                                    equipSlots[slot] = (byte) oldItem;
                                    bagSlots[slot] = (byte) oldCount;
                                    buyMenu.images[slot] = oldImage;
                                    applyItemBonus(oldItem, -1, targetSlot);
                                } else {
                                    equipSlots[slot] = -1;
                                    buyMenu.images[slot] = null;
                                    bagSlots[slot] = 0;
                                }
                            }
                            actionMenu = null;
                            buyMenu.focus();
                            // Column 0 equal to 5 records the current map and cell in labelA,
                            // labelB, mapCellX and mapCellY before /start.s runs. The cells were
                            // just set to -1, so both position checks below always recompute from
                            // hero.posX and posY.
                            if (getScaledTileValue(itemId, 0, 0) == 5) {
                                difficulty = -1;
                                mapCellY = -1;
                                mapCellX = -1;
                                labelA = mapFileName;
                                labelB = currentMap;
                                if (mapCellX == -1) {
                                    mapCellX = hero.posX / tileWidth;
                                }
                                if (mapCellY == -1) {
                                    mapCellY = (hero.posY / tileHeight);
                                }
                                keyPressed(-7);
                                keyPressed(-7);
                                loadScriptFile(assetLoader, "/start.s");
                                difficulty = 1;
                            }
                            if (getScaledTileValue(itemId, 0, 0) == 6) {
                                autoMode = true;
                            }
                            return;
                        }
                        if (actionMenu.labels.equals(dropItems)) {
                            int slot = bagMenu.getSelectedIndex();
                            int foundSlot;
                            // addItem returns a pack slot, or a negative value when nothing was
                            // placed. Only on success is the bonus removed and the item moved with
                            // its quality.
                            if ((foundSlot = addItem(bagSlots2[slot], false)) >= 0) {
                                applyItemBonus(bagSlots2[slot], -1, slot);
                                bagSlots2[slot] = -1;
                                buyMenu.images[foundSlot] = bagMenu.images[slot];
                                bagMenu.images[slot] = null;
                                bagSlots[foundSlot] = bagCounts[slot];
                                bagCounts[slot] = 0;
                            }
                            actionMenu = null;
                            bagMenu.focus();
                            return;
                        }
                        if (actionMenu.labels.equals(buyItems)) {
                            byte itemId = byteTableA[buyMenu2.getSelectedIndex()];
                            // The affordability check and the charge both use the quality-0 price.
                            // Gold is taken only if addItem found room, and a bought item always
                            // starts at quality 0.
                            if (hero.gold >= getScaledTileValue(itemId, 2, 0)) {
                                int foundSlot;
                                if ((foundSlot = addItem(itemId, false)) >= 0) {
                                    hero.gold -= getScaledTileValue(itemId, 2, 0);
                                    bagSlots[foundSlot] = 0;
                                }
                                buyMenu.images = imagesFromIndices(equipSlots);
                            } else {
                                // Too little gold leaves the purchase and switches to state 26
                                // with menuMode2 set to 1.
                                screenState = 26;
                                menuMode2 = 1;
                            }
                            refreshStats();
                            actionMenu = null;
                            buyMenu2.focus();
                            return;
                        }
                        if (actionMenu.labels.equals(sellItems)) {
                            int slot = buyMenu.getSelectedIndex();
                            // Selling pays half the price at the item's own quality, rounded down.
                            hero.gold += getScaledTileValue(equipSlots[slot], 2, bagSlots[slot]) / 2;
                            equipSlots[slot] = -1;
                            bagSlots[slot] = 0;
                            buyMenu.images[slot] = null;
                            refreshStats();
                            actionMenu = null;
                            buyMenu.focus();
                            return;
                        }
                        break;
                    // The second button discards the item outright, with no refund and no bonus
                    // change.
                    case 1:
                        if (actionMenu.labels.equals(itemActions)) {
                            equipSlots[buyMenu.getSelectedIndex()] = -1;
                            bagSlots[buyMenu.getSelectedIndex()] = 0;
                            buyMenu.images[buyMenu.getSelectedIndex()] = null;
                            buyMenu.focus();
                            refreshStats();
                        } else if (actionMenu.labels.equals(dropItems)) {
                            bagCounts[bagMenu.getSelectedIndex()] = 0;
                            bagSlots2[bagMenu.getSelectedIndex()] = -1;
                            bagMenu.images[bagMenu.getSelectedIndex()] = null;
                            bagMenu.focus();
                        } else if (actionMenu.labels.equals(buyItems)) {
                            buyMenu2.focus();
                        } else if (actionMenu.labels.equals(sellItems)) {
                            buyMenu.focus();
                        }
                        actionMenu = null;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the first index in byteTableB holding value, or -1 when there is none.
     */
    private int findSlotIndex(int value) {
        for (int i = 0; i < byteTableB.length; i++) {
            if (value == byteTableB[i]) {
                return i;
            }
        }
        return -1;
    }

    // Adds (factor 1) or removes (factor -1) the stat bonuses of an item.
    private void applyItemBonus(int itemId, int factor, int quality) {
        // The third argument is a slot index, not a quality. Adding reads the quality from the
        // pack slot in bagSlots, removing reads it from the equipped slot in bagCounts, so the
        // caller must pass the slot the item is in at that moment.
        byte scale = bagSlots[quality];
        if (factor < 0) {
            scale = bagCounts[quality];
        }
        // Column 1 equal to 0 marks a consumable: columns 4, 5 and 9 refill current HP, stamina
        // and MP up to their caps. Any other value raises the maxima instead.
        if (getScaledTileValue(itemId, 1, 0) == 0) {
            healHp(factor * getScaledTileValue(itemId, 4, scale));
            healStamina(factor * getScaledTileValue(itemId, 5, scale));
            healMp(factor * getScaledTileValue(itemId, 9, scale));
        } else {
            hero.maxHp += factor * getScaledTileValue(itemId, 4, scale);
            hero.agility += factor * getScaledTileValue(itemId, 5, scale);
            hero.luck += factor * getScaledTileValue(itemId, 9, scale);
        }
        hero.spriteOffset += factor * getScaledTileValue(itemId, 6, scale);
        hero.rowCount += factor * getScaledTileValue(itemId, 7, scale);
        hero.jumpHeight += factor * getScaledTileValue(itemId, 8, scale);
        // jumpHeight is held to at most 100, both here and when points are spent on it.
        if (hero.jumpHeight > 100) {
            hero.jumpHeight = 100;
        }
    }

    private String getItemStatus(int itemId) {
        // The checks run in this order: hero level below column 3, then already at the column 4
        // maximum, then a missing prerequisite. So a maxed skill reads "max" even if its
        // prerequisite is unlearned.
        if (hero.slotIndex < getTileInfo(itemId, 3)) {
            return upgradeMessages[2];
        }
        if (equipSlots2[itemId] >= getTileInfo(itemId, 4)) {
            return upgradeMessages[1];
        }
        int prereq;
        // A column 2 value of 999 means no prerequisite. Any other value is the index of a skill
        // that must have at least level 1.
        if ((prereq = getTileInfo(itemId, 2)) != 999 && equipSlots2[prereq] <= 0) {
            return upgradeMessages[2];
        }
        return upgradeMessages[0];
    }

    public final int getUpgradeCost(int itemId) {
        int cost = getTileInfo(itemId, 6);
        // Cost grows by column 7 percent per level above 1, truncated at each step. With base 100,
        // growth 10 and level 3: 100, then 110, then 121. Levels 0 and 1 both cost the base.
        for (int level = 1; level < equipSlots2[itemId]; level++) {
            cost = cost * (100 + getTileInfo(itemId, 7)) / 100;
        }
        return cost;
    }

    private void showItemInfo() {
        int selected = infoMenu.getSelectedIndex();
        String description = "";
        String[] options = new String[1];
        // A skill with its own description text longer than one character shows only that text and
        // its status. The level and cost lines are built only when it has none.
        if (skillDescriptions[selected].length() > 1) {
            description = new StringBuffer().append(description).append(skillDescriptions[selected]).toString();
            options[0] = getItemStatus(selected);
        } else {
            if (equipSlots2[selected] > 0) {
                options[0] = getItemStatus(selected);
                description = new StringBuffer().append(description).append(skillLabels[1]).append(":").append(equipSlots2[selected]).append("\n").toString();
            } else {
                options = new String[2];
                options[0] = getItemStatus(selected);
                options[1] = new StringBuffer().append(skillLabels[0]).append(":").append(getTileInfo(selected, 3)).toString();
            }
            if (getTileInfo(selected, 5) > 0) {
                description = new StringBuffer().append(description).append(skillLabels[3]).append(":").append(getTileInfo(selected, 5)).toString();
            }
            int kind;
            // Column 8 selects the cost label: 0 or below uses skillLabels[4], 1 to 4 use
            // skillLabels[5] to [8]. No cost line appears when column 6 is 0 or below.
            if ((kind = getTileInfo(selected, 8)) <= 0 && getTileInfo(selected, 6) > 0) {
                description = new StringBuffer().append(description).append("\n").append(skillLabels[4]).append(":").append(getUpgradeCost(selected)).toString();
            } else if (kind == 1 && getTileInfo(selected, 6) > 0) {
                description = new StringBuffer().append(description).append("\n").append(skillLabels[5]).append(":").append(getUpgradeCost(selected)).toString();
            } else if (kind == 2 && getTileInfo(selected, 6) > 0) {
                description = new StringBuffer().append(description).append("\n").append(skillLabels[6]).append(":").append(getUpgradeCost(selected)).toString();
            } else if (kind == 3 && getTileInfo(selected, 6) > 0) {
                description = new StringBuffer().append(description).append("\n").append(skillLabels[7]).append(":").append(getUpgradeCost(selected)).toString();
            } else if (kind == 4 && getTileInfo(selected, 6) > 0) {
                description = new StringBuffer().append(description).append("\n").append(skillLabels[8]).append(":").append(getUpgradeCost(selected)).toString();
            }
        }
        confirmPopup = new GridMenu(new StringBuffer().append(characterDescriptions[selected]).append("\n").append(description).toString(), options, 0, 0, options.length, 1, 100);
        confirmPopup.textColor = 16777215;
        confirmPopup.setVisible(true);
        confirmPopup.center();
        // The popup starts with no option selected.
        confirmPopup.selected = -1;
        confirmPopup.focus();
    }

    private void showItemDialog(int itemId) {
        Object gold = null;
        byte quality = 0;
        int divisor = 1;
        String[] buttons;
        // The buttons depend on which panel has focus and on inBattle. Sell prices are halved
        // through divisor, and stock items in buyMenu2 are always shown at quality 0.
        if (buyMenu.hasFocus()) {
            if (!inBattle) {
                buttons = itemActions;
            } else {
                buttons = sellItems;
                divisor = 2;
            }
            quality = bagSlots[buyMenu.getSelectedIndex()];
        } else if (!inBattle) {
            buttons = dropItems;
            quality = bagCounts[bagMenu.getSelectedIndex()];
        } else {
            buttons = buyItems;
        }
        String statLines = "";
        int count = 0;
        for (int i = 0; i < attrIndices.length; i++) {
            int bonus;
            // attrIndices[0] is column 3, the level requirement, shown unscaled. The other columns
            // are scaled by quality. upgradeRequirements is indexed from column 3, so it needs 7
            // entries.
            if (i == 0) {
                bonus = getScaledTileValue(itemId, attrIndices[i], 0);
            } else {
                bonus = getScaledTileValue(itemId, attrIndices[i], quality);
            }
            if (bonus > 0) {
                statLines = new StringBuffer().append(statLines).append(upgradeRequirements[attrIndices[i] - 3]).append(":").append(bonus).append("\n").toString();
            }
        }
        String detailText;
        // When no stat line was built, the item's armFiles text is shown instead. Otherwise the
        // trailing newline is cut off.
        if (statLines.length() <= 1) {
            detailText = armFiles[itemId];
        } else {
            detailText = statLines.substring(0, statLines.length() - 1);
        }
        Object silver = null;
        String[] qualityNames = {"青铜装备", "水晶装备", "黄金装备", "暗金装备"};
        String panelText;
        if (!inBattle) {
            // Quality 0 gets no tier line. Qualities 1 to 4 index qualityNames, so a quality above
            // 4 would overrun it.
            if (quality == 0) {
                panelText = new StringBuffer().append(itemNames[itemId]).append('\n').append(detailText).toString();
            } else {
                panelText = new StringBuffer().append(itemNames[itemId]).append('\n').append(qualityNames[quality - 1]).append('\n').append(detailText).toString();
            }
        } else if (quality == 0) {
            panelText = new StringBuffer().append(itemNames[itemId]).append("\n").append("价格:").append(getScaledTileValue(itemId, 2, quality) / divisor).append("金币").append('\n').append(detailText).toString();
        } else {
            panelText = new StringBuffer().append(itemNames[itemId]).append("\n").append(qualityNames[quality - 1]).append('\n').append("价格:").append(getScaledTileValue(itemId, 2, quality) / divisor).append("金币").append('\n').append(detailText).toString();
        }
        actionMenu = new GridMenu(panelText, buttons, 0, 3, 2, 1, 100);
        actionMenu.center();
        actionMenu.wrapTitle();
        actionMenu.textAlign = 1;
        actionMenu.textColor = actionMenu.colorForCode(quality);
        actionMenu.focus();
    }

    /**
     * Healing is capped at the maximum, but a negative amount is not floored, so removing an item
     * can push current values below zero.
     */
    public final void healHp(int amount) {
        hero.hp += amount;
        if (hero.hp > hero.maxHp) {
            hero.hp = hero.maxHp;
        }
    }

    /**
     * MP lives in intellect and is capped by luck, which holds max MP.
     */
    public final void healMp(int amount) {
        hero.intellect += amount;
        if (hero.intellect > hero.luck) {
            hero.intellect = hero.luck;
        }
    }

    /**
     * Stamina lives in strength and is capped by agility, which holds max stamina.
     */
    public final void healStamina(int amount) {
        hero.strength += amount;
        if (hero.strength > hero.agility) {
            hero.strength = hero.agility;
        }
    }

    public final void refreshScreen() {
        repaint();
        serviceRepaints();
    }

    public final void updateGame() {
        // Only one movement runs per tick, in this priority: down, battleActive, movingDown,
        // chatVisible. Steps and turns are counted only when fire is held with no movement flag
        // set. hero.tick runs every time.
        if (downHeld) {
            moveActor(3);
        } else if (battleActive) {
            moveActor(1);
        } else if (movingDown) {
            moveActor(2);
        } else if (chatVisible) {
            moveActor(4);
        } else if (fireHeld) {
            stepCount++;
            turnCount++;
        }
        hero.tick();
    }
}
