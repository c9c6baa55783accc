import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    TextField inputField;
    Command okCommand = new Command("确定", 4, 0);
    static final String[] mainMenuItems = {"开始游戏", "帮助信息", "游戏设置", "退出游戏"};
    static final String[] tabNames = {"人物", "装备", "技能", "任务", "互动论坛"};
    static final String[] attributeNames = {"力量", "敏捷", "活力", "能量"};
    static final String[] helpMenuItems = {"游戏帮助", "按键操作", "游戏关于"};
    static final String[] optionItems = {"音乐音效", "光影效果", "帮助提示"};
    static final String[] itemActions = {"使用", "丢弃"};
    static final String[] dropItems = {"卸下", "丢弃"};
    static final String[] buyItems = {"买进", "取消"};
    static final String[] sellItems = {"卖出", "取消"};
    static final String[] upgradeMessages = {"可以升级", "最高级别", "暂时不能升级"};
    static final int[] levelIds;
    static final int[] expTable2;
    static final int[] expTable;
    static final byte[] shopItemIds;
    static final byte[] byteTable;
    byte[] specialIds = {7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};
    static byte[] dataBytes;
    static final String[] textTable;
    public static NetSession network;
    static byte screenState;
    GridMenu dialog;
    public static boolean battleActive;
    public static boolean downHeld;
    public static boolean chatVisible;
    public static boolean movingDown;
    public static boolean lockFlags;
    public static boolean fireHeld;
    public static boolean anyKeyHeld;
    static ResourceArchive backgroundLoader;
    static ResourceArchive assetLoader;
    static Image backgroundImage;
    static Image backgroundImage2;
    static Image iconImage;
    static Image magicIcon;
    Image helpImage;
    Image itemImage;
    Image bannerImage3;
    Image scoreTitle;
    Image equipImage;
    Image scoreRight;
    Image[] animationFrames;
    int menuCursor;
    int menuMode;
    public static byte[] configData;
    boolean attacked;
    static Unit hero;
    int blockTimer;
    boolean engaged;
    int messageTimer;
    boolean inBattle;
    boolean tabMenuOpen;
    boolean autoMode;
    int idleTicks;
    static byte[] equipSlots;
    /**
     * bagSlots[k] belongs with equipSlots[k]; the slot sort moves the two together.
     */
    static byte[] bagSlots;
    static byte[] equipSlots2;
    int quickSlotA;
    int quickSlotB;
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
    GridMenu detailMenu;
    GridMenu optionMenu;
    public static int gameMode;
    public byte menuMode2;
    String keyName;
    String keyValue;
    String confirmName;

    public final void keyPressed(int keyCode) {
        // While lockFlags is set every key press is dropped, in every screen state.
        if (lockFlags) {
            return;
        }
        int key = GameCanvas.mapKeyCode(keyCode);
        switch (screenState) {
            case 11: {
                idleTicks = 0;
                switch (key) {
                    case -7: {
                        showPauseMenu();
                        break;
                    }
                    case -6: {
                        Image[] icons;
                        tabMenuOpen = true;
                        icons = splitImages(assetLoader.loadImage("/i.png"), 16, 16);
                        // 90 is five 18-pixel cells, one per tab name, so the x offset centres the
                        // bar. Example: screenWidth 176 gives x = 43.
                        mainMenu = new GridMenu(icons, (screenWidth - 90) / 2, screenHeight - 75, 1, 5);
                        mainMenu.resetSelection();
                        mainMenu.cellWidth = 18;
                        mainMenu.cellHeight = 18;
                        mainMenu.tooltips = tabNames;
                        mainMenu.activate();
                        screenState = 16;
                        break;
                    }
                    case -5: {
                        handleTileAction();
                        break;
                    }
                    case -4: {
                        movingDown = true;
                        break;
                    }
                    case -3: {
                        chatVisible = true;
                        break;
                    }
                    case -2: {
                        downHeld = true;
                        break;
                    }
                    case -1: {
                        battleActive = true;
                        break;
                    }
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56: {
                        int slot;
                        // Keys 49..56 ('1'..'8') map to slots 0..7, so equipSlots2 needs at least
                        // eight entries. An entry of 0 or less shows the notice instead of
                        // casting.
                        slot = key - 49;
                        if (equipSlots2[slot] > 0) {
                            hero.spellSlot = slot;
                            messageTimer = 0;
                            handleTileAction();
                        } else {
                            hero.showText("魔法不足", 500);
                        }
                        break;
                    }
                    case 35: {
                        // '#' and '*' each use an item only when indexOfItem finds one in the
                        // given range.
                        if (indexOfItem(2, 3) > -1) {
                            clearSlot(quickSlotB);
                            refreshStats();
                        }
                        break;
                    }
                    case 42: {
                        if (indexOfItem(0, 1) > -1) {
                            clearSlot(quickSlotA);
                            refreshStats();
                        }
                        break;
                    }
                    case 48: {
                        autoMode = !autoMode;
                        break;
                    }
                    case 57: {
                        String[] items = {"血瓶x3 一元人民币", "蓝瓶x2 一元人民币", "炉石x1 一元人民币"};
                        dialog = new GridMenu("短信购买", items, 20, 22, 5, 1, 150);
                        dialog.centerVertically();
                        dialog.centerHorizontally();
                        dialog.activate();
                        screenState = 25;
                        break;
                    }
                    default: {
                        System.out.println("default");
                    }
                }
                return;
            }
            case 12: {
                // Any key leaves this screen and sets gameMode to 3.
                gameMode = 3;
                screenState = 11;
                return;
            }
            case 14: {
                switch (key) {
                    case -7:
                    case -6:
                    case -5:
                    case -11: {
                        advanceState();
                        return;
                    }
                }
                return;
            }
            case 16: {
                mainMenu.handleKey(key);
                // Only -7 or -11 close the menu; every key is passed to it first.
                if (key != -7 && key != -11) {
                    return;
                }
                mainMenu = null;
                screenState = 11;
                return;
            }
            case 17: {
                // visibleRows 3 means the lower part, from row 7, is shown and levelUpMenu takes
                // the moves and the confirm keys. -6 switches between that and the full seven-row
                // view from row 0.
                if (attributeMenu.visibleRows == 3) {
                    if (key == -1 || key == -2) {
                        levelUpMenu.handleKey(key);
                    }
                    if (key == -4 || key == 53 || key == -5) {
                        handleMenuEvent(levelUpMenu, 0, levelUpMenu.getSelectedIndex());
                    }
                }
                if (key == -6) {
                    if (attributeMenu.visibleRows == 7) {
                        attributeMenu.visibleRows = 3;
                        attributeMenu.firstRow = 7;
                        levelUpMenu.activate();
                    } else {
                        attributeMenu.visibleRows = 7;
                        attributeMenu.firstRow = 0;
                        attributeMenu.activate();
                    }
                    return;
                }
                if (key != -7 && key != -11) {
                    return;
                }
                attributeMenu = null;
                levelUpMenu = null;
                screenState = 16;
                mainMenu.activate();
                return;
            }
            case 18: {
                gameMenu.handleKey(key);
                if (key != -7 && key != -11) {
                    return;
                }
                gameMenu = null;
                screenState = 11;
                return;
            }

            case 24: {
                if (actionMenu != null) {
                    actionMenu.handleKey(key);
                    if (key != -7 && key != -11) {
                        return;
                    }
                    // Arrays do not override equals, so this is an identity test: it matches only
                    // when the menu holds this very array object, not an equal copy.
                    if (actionMenu.labels.equals(itemActions)) {
                        buyMenu.activate();
                    } else if (actionMenu.labels.equals(dropItems)) {
                        bagMenu.activate();
                    } else if (actionMenu.labels.equals(buyItems)) {
                        buyMenu2.activate();
                    } else if (actionMenu.labels.equals(sellItems)) {
                        buyMenu.activate();
                    }
                    actionMenu = null;
                    return;
                }
                if (!inBattle) {
	                 // inBattle decides whether bagMenu or buyMenu2 sits beside buyMenu. -4 on
	                 // bagMenu moves focus to buyMenu before bagMenu also gets the key.
	                 if (bagMenu.isActive()) {
	                 	 if (key == -4) {
	                     buyMenu.activate();
	                 }
	                 bagMenu.handleKey(key);
	                 }
                } else {
                	if ( buyMenu2.isActive()) {
                          buyMenu2.handleKey(key);
                        }
                }
                if (buyMenu.isActive()) {
                    if (key == 35) {
                        // sort slots in ascending order, empty slots (-1) last
                        int ext = 127;
                        // -1 becomes 127, the largest byte, so empty slots compare greater than
                        // every real id and end up last. They are turned back into -1 after the
                        // sort.
                        for (int k = 0; k < equipSlots.length; ++k) {
                            if (equipSlots[k] == -1) {
                                equipSlots[k] = (byte) ext;
                            }
                        }
                        // Selection sort on equipSlots; bagSlots gets the same swaps, so each
                        // bagSlots entry stays with its equipSlots entry.
                        for (int k = 0; k < equipSlots.length - 1; ++k) {
                            byte min = equipSlots[k];
                            byte ext2 = bagSlots[k];
                            int index = k;
                            for (int j = k + 1; j < equipSlots.length; ++j) {
                                if (equipSlots[j] < min) {
                                    min = equipSlots[j];
                                    index = j;
                                    ext2 = bagSlots[j];
                                }
                            }
                            bagSlots[index] = bagSlots[k];
                            bagSlots[k] = (byte) ext2;
                            equipSlots[index] = equipSlots[k];
                            equipSlots[k] = (byte) min;
                        }
                        for (int k = 0; k < equipSlots.length; ++k) {
                            if (equipSlots[k] == ext) {
                                equipSlots[k] = -1;
                            }
                        }
                        // Rebuilt so the panel shows the new slot order.
                        buyMenu = createSprite(0);
                        refreshStats();
                    }
                    buyMenu.handleKey(key);
                }
                if (key != -7 && key != -11) {
                    return;
                }
                // Leaving drops the images and panels and calls gc before returning. With
                // tabMenuOpen the tab bar is reopened; otherwise play resumes.
                backgroundImage2 = null;
                bannerImage3 = null;
                itemImage = null;
                buyMenu = null;
                bagMenu = null;
                buyMenu2 = null;
                inBattle = false;
                System.gc();
                if (mainMenu != null && !tabMenuOpen) {
                    screenState = 11;
                    mainMenu = null;
                    return;
                }
                if (mainMenu != null && tabMenuOpen) {
                    screenState = 16;
                    mainMenu.activate();
                    return;
                }
                return;
            }

            case 25: {
                dialog.handleKey(key);
                if (key != -7 && key != -11) {
                    return;
                }
                dialog = null;
                screenState = 11;
                return;
            }
            case 26: {
                switch (key) {
                    case 35: {
                        if (menuMode2 == 1) {
                            refreshStats();
                            actionMenu = null;
                            buyMenu2.activate();
                            screenState = 24;
                            menuMode2 = 0;
                        } else if (menuMode2 == 2) {
                            screenState = 11;
                            loadScriptFile(assetLoader, "/end.s");
                            if (mainMenu != null) {
                                mainMenu = null;
                            }
                            if (hero.viewWidth > 0) {
                                // Declining after defeat cuts viewWidth to two thirds each time,
                                // e.g. 90 to 60. A value of 0 or less is left as it is.
                                hero.viewWidth = hero.viewWidth * 2 / 3;
                            }
                            menuMode2 = 0;
                            super.repaint();
                        }
                        break;
                    }
                    case 42: {
                        if (menuMode2 == 1) {
                            // On a failed send the state stays 26, so the player can try again or
                            // decline.
                            if ( sendSms(keyName, keyValue)) {
                                int index;
                                // shopItemIds is indexed by the shop row, so its order must match
                                // the shop list. The new bag entry's paired value starts at 0.
                                if ((index = addItem(shopItemIds[buyMenu2.getSelectedIndex()], false)) >= 0) {
                                    bagSlots[index] = 0;
                                }
                                buyMenu.images = imagesFromIndices(equipSlots);
                                refreshStats();
                                actionMenu = null;
                                buyMenu2.activate();
                                screenState = 24;
                                menuMode2 = 0;
                            }
                            return;
                        }
                        if (menuMode2 == 2) {
                            if ( sendSms(keyName, confirmName)) {
                                // A paid revive restores full hp and resets actionState before
                                // play resumes.
                                hero.hp = hero.maxHp;
                                hero.actionState = 0;
                                screenState = 11;
                                menuMode2 = 0;
                                super.repaint();
                            }
                            return;
                        }
                    }
                }
                return;
            }
            case 28: {
                if (confirmPopup != null) {
                    // Upgrades only when a point is left and the popup's first label matches the
                    // first upgradeMessages entry; compareTo compares text, not identity.
                    if (isSoftKey(key) && hero.tileIndex > 0 && confirmPopup.labels[0].compareTo(upgradeMessages[0]) == 0) {
                        hero.tileIndex--;
                        // An entry at -1 is raised twice, -1 to 0 to 1, so an unlearned entry goes
                        // straight to level 1 for one point of tileIndex.
                        if (equipSlots2[infoMenu.getSelectedIndex()] == -1) {
                            equipSlots2[infoMenu.getSelectedIndex()]++;
                        }
                        equipSlots2[infoMenu.getSelectedIndex()]++;
                        showItemInfo();
                    }
                    if (key != -7 && key != -11) {
                        return;
                    }
                    confirmPopup = null;
                    // The selection is saved before buildInfoPanel and restored after it.
                    int selected = infoMenu.getSelectedIndex();
                    buildInfoPanel();
                    infoMenu.selected = selected;
                    infoMenu.activate();
                    return;
                } else {
                    infoMenu.handleKey(key);
                    int position = 0;
                    // Finds where the current selection sits in levelIds. With no match it stays
                    // 0; with duplicates the last match wins.
                    for (int idx = 0; idx < levelIds.length; ++idx) {
                        if (levelIds[idx] == infoMenu.getSelectedIndex()) {
                            position = idx;
                        }
                    }
                    // Sideways keys step through levelIds order, clamped at both ends, and the
                    // selection is then set from levelIds, never from a raw index.
                    if (key == -3 || key == 4) {
                        if (position > 0) {
                            --position;
                        }
                    }
                    if (key == -4 || key == 6) {
                        if (position < levelIds.length - 1) {
                            ++position;
                        }
                    }
                    infoMenu.selected = levelIds[position];
                    if (key != -7 && key != -11) {
                        return;
                    }
                    infoMenu = null;
                    iconImage = null;
                    magicIcon = null;
                    System.gc();
                    screenState = 16;
                    mainMenu.activate();
                    return;
                }
            }

            case 38: {
                characterMenu.handleKey(key);
                if (key != -7 && key != -11) {
                    return;
                }
                characterMenu = null;
                screenState = 104;
                return;
            }
            case 39: {
                // Help returns to whichever menu opened it, checked in the order gameMenu,
                // mainMenu, helpMenu. With none open, configData[2] is cleared and saved before
                // play resumes.
                if (gameMenu != null) {
                    if (key != -7 && key != -11) {
                        return;
                    }
                    helpImage = null;
                    screenState = 18;
                    gameMenu.activate();
                    return;
                } else {
                    if (mainMenu != null) {
                        if (key != -7 && key != -11) {
                            return;
                        }
                        helpImage = null;
                        screenState = 16;
                        mainMenu.activate();
                        return;
                    } else if (helpMenu != null) {
                        if (key != -7 && key != -11) {
                            return;
                        }
                        helpImage = null;
                        screenState = 41;
                        helpMenu.activate();
                        return;
                    } else if (key != -7 && key != -11) {
                        return;
                    } else {
                        configData[2] = 0;
                        saveSettings();
                        if (helpImage != null) {
                            helpImage = null;
                        }
                        screenState = 11;
                        return;
                    }
                }
            }
            case 40: {
                if (key == -6 || key == -5) {
                    network.start();
                    screenState = 45;
                }
                if (key == -7 || key == -11) {
                    animationFrames = null;
                    screenState = 16;
                    mainMenu.activate();
                }
               	super.repaint();
                return;
            }
            case 41: {
                helpMenu.handleKey(key);
                if (key != -7 && key != -11) {
                    return;
                }
                helpMenu = null;
                System.gc();
                screenState = 104;
                return;
            }
            case 42: {
                if (key != -7 && key != -11) {
                    return;
                }
                screenState = 11;
                return;
            }
            case 43: {
                actionPanel.handleKey(key);
                if (key != -7 && key != -11) {
                    return;
                }
                actionPanel = null;
                System.gc();
                screenState = 11;
                return;
            }
            case 44: {
                listMenu.handleKey(key);
                if (key != -7 && key != -11) {
                    return;
                }
                listMenu = null;
                screenState = 16;
                mainMenu.activate();
               return;
            }

            case 46: {
                if (key != -7 && key != -6 && key != -11) {
                    return;
                }

                screenState = 40;
               return;

            }
            case 47: {
                if (key != -7 && key != -11) {
                    return;
                }
                screenState = 40;
                return;
            }
            case 48: {
                detailMenu.handleKey(key);
                // detailMenu is rechecked after handleKey before it is cleared and the title menu
                // regains focus.
                if ((key == -7 || key == -11) && detailMenu != null) {
                    detailMenu = null;
                    System.gc();
                    screenState = 104;
                    itemPanel.activate();
                    return;
                }
                break;
            }
            case 49: {
                detailMenu.handleKey(key);
                if ((key == -7 || key == -11) && detailMenu != null) {
                    detailMenu = null;
                    System.gc();
                    screenState = 18;
                    gameMenu.activate();
                    return;
                }
                break;
            }
            case 50: {
                optionMenu.handleKey(key);
                if (key != -7 && key != -11) {
                    return;
                }
                optionMenu = null;
                screenState = 38;
                characterMenu.activate();
                return;
            }
            case 51: {
                if ((key != -7 && key != -11)) {
                	return;
                }
                scoreTitle = null;
                equipImage = null;
                scoreRight = null;
                screenState = 44;
                listMenu.activate();
                return;
            }
            case 52: {
                if (key == -7) {
                    closeCurrentScreen();
                }
                return;
            }
            case 101: {
                // The menu gets a fresh copy, never the static array itself.
                String[] buttons = new String[mainMenuItems.length];
                for (int idx = 0; idx < mainMenuItems.length; ++idx) {
                    buttons[idx] = mainMenuItems[idx];
                }
                // Example: screenHeight 208 gives (208 - 104) / 2 + 47 = 99, less menuOffset.
                itemPanel = new GridMenu(null, buttons, 23, (screenHeight - 104) / 2 + 47 - menuOffset, mainMenuItems.length, 1, 60);
                itemPanel.textAlign = 1;
                backgroundImage = backgroundLoader.loadImage("/bj.png");
                screenState = 104;
                return;
            }
            case 102: {
                if (menuMode == 2 || menuMode == 0) {
                    menuSprite.handleKey(key);
                    if (key == -7 || key == -11) {
                        menuSprite = null;
                        screenState = 41;
                    }
                }

                super.repaint();
                super.serviceRepaints();
                break;
            }
            case 104: {
                itemPanel.handleKey(key);
                menuCursor = itemPanel.getSelectedIndex();
                switch (key) {
                    case -6:
                    case -5:
                    case 53: {
                        switch (menuCursor) {
                            case 0: {
                                loadRoleNames();
                                screenState = 38;
                                return;
                            }
                            case 1: {
                                String[] buttons = new String[helpMenuItems.length];
                                for (int idx = 0; idx < buttons.length; ++idx) {
                                    buttons[idx] = helpMenuItems[idx];
                                }
                                helpMenu = new GridMenu(null, buttons, 22, 100, buttons.length, 1, 110);
                                helpMenu.centerHorizontally();
                                helpMenu.activate();
                                helpMenu.setVisible(true);
                                screenState = 41;
                                return;
                            }
                            case 2: {
                                String[] buttons = new String[optionItems.length];
                                for (int idx = 0; idx < buttons.length; ++idx) {
                                    buttons[idx] = optionItems[idx];
                                }
                                detailMenu = new GridMenu(null, buttons, 22, 100, buttons.length, 1, 120);
                                updateOptionLabels();
                                detailMenu.centerHorizontally();
                                detailMenu.activate();
                                detailMenu.setVisible(true);
                                screenState = 48;
                                return;
                            }
                            case 3: {
                                // State -1 matches no case, so no key is handled while the midlet
                                // quits.
                                screenState = -1;
                                GameMidlet.quit();
                            }
                            return;
                        }
                        return;
                    }
                    case -11:
                    case -7: {
                        // Back from the title menu swaps in the other background and rebuilds the
                        // menu through state 101.
                        backgroundImage = backgroundLoader.loadImage("/m.png");
                        screenState = 101;
                        return;
                    }
                    default:{
                    	return;
                    }
                }
            }
        }
    }
    private void loadRoleNames() {
        String[] list = new String[]{"新建角色"};
        try {
            RecordStore rms = RecordStore.openRecordStore("RLS", true);
            if (rms.getNumRecords() > 0) {
                list = new String[rms.getNumRecords() + 1];
                list[0] = "新建角色";
                for (int i = 0; i < rms.getNumRecords(); i++) {
                    // Records are read by id 1..n, so this assumes the ids run without gaps. Each
                    // record must begin with a readUTF name.
                    byte[] data = rms.getRecord(i + 1);
                    ByteArrayInputStream bais = new ByteArrayInputStream(data);
                    DataInputStream dis = new DataInputStream(bais);

                    list[i + 1] = dis.readUTF();

                    dis.close();
                    bais.close();
                }
            }
            rms.closeRecordStore();
        } catch (Exception e) {
        }

        // newest saved roles first, the "new role" entry stays on top
        int len = list.length;
        // Swaps entries 1..len-1 end to end, leaving entry 0 in place. Example: len 4 gives [new,
        // C, B, A] from [new, A, B, C]; with len 5 the middle entry (2) is not touched.
        for (int i = 1; i <= len / 2; i++) {
            String temp = list[i];
            list[i] = list[len - i];
            list[len - i] = temp;
        }

        int maxRows = list.length;
        // At most five rows are passed to the menu, however many roles are stored.
        if (maxRows > 5) {
            maxRows = 5;
        }
        characterMenu = new GridMenu("\u9009\u62e9\u89d2\u8272", list, 0, 0, maxRows, 1, screenWidth - 40);
        characterMenu.textAlign = 1;
        characterMenu.centerVertically();
        characterMenu.activate();
    }

    protected final void keyReleased(int keyCode) {
        // Any release clears every held flag, so releasing one key also ends any other key still
        // held.
        anyKeyHeld = false;
        chatVisible = false;
        movingDown = false;
        downHeld = false;
        battleActive = false;
        fireHeld = false;
    }

    /**
     * The factor is n2 plus a random offset strictly between -random2 and random2, in percent.
     * Example: n 200, n2 100, random2 10 gives 182..218. random2 must not be 0, since % by 0
     * throws.
     */
    private int randomizedValue(int n, int n2, int random2) {
        return  Math.abs(n *  (n2 + GameCanvas.random.nextInt() % random2) / 100);
    }

    public final void applyMonsterAttack(Unit monster) {
        Unit attacker;
        (attacker = new Unit(monster)).moveStep = attacker.moveStep * 2;

        // Acts only when the doubled step is blocked and blockTimer holds a nonzero actor id.
        if (!canMoveTo(attacker) && blockTimer > 0) {
            Unit target = getActorById(blockTimer);
            if (attacker.team == 1 && blockTimer > 0) {
                if (target.spriteOffset > 0) {
                    target.hideHpBar();
                }

                // Roll is 1..100 (abs of a value in -99..99, plus 1), so jumpHeight acts as a
                // percent hit chance: 30 hits on rolls 1..30, about 30% of the time.
                if ((Math.abs(GameCanvas.random.nextInt() % 100) + 1) <= hero.jumpHeight) {
                    target.hp -= hero.spriteOffset;
                }

                if (target.hp <= 0) {
                    onMonsterDefeated(target,blockTimer);
                    return;
                }
            } else if (hero.hp >= 0 && !engaged) {
                // Damage is the target's spriteOffset less a third of hero.rowCount; if that is
                // not positive it falls back to a third of spriteOffset. Example: 12 - 45/3 = -3,
                // so 12/3 = 4 is used.
                int val2 = target.spriteOffset - hero.rowCount / 3;
                if (val2 <= 0){
                    val2 = target.spriteOffset / 3;
                }

                    // nextInt() % 2 yields -1, 0 or 1 because nextInt is signed; only 1 skips the
                    // hit, so the hero is struck about three times in four.
                    if (GameCanvas.random.nextInt() % 2 != 1) {
                        attacked = true;
                        if (hero.spellSlot == 1){
                            // Integer division: spellSlot 1 cuts 20 damage to 4, and anything
                            // under 5 to 0.
                            hero.hp  -= val2 / 5;
                        }else 
                        hero.hp -= val2;
                    }
                   checkDefeat();
            } else {
                attacked = false;
            }
        }
    }

    public final void checkDefeat() {
        // Strictly below 0: hp of exactly 0 does not open the defeat prompt.
        if (hero.hp < 0) {
            screenState = 26;
            // menuMode2 2 makes state 26 read '#' as giving up and '*' as the paid revive.
            menuMode2 = 2;
        }
    }
}
