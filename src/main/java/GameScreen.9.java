import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Canvas holding the map, actors and menus. It also runs a line script in which the first
 * character of each line picks the command.
 */
public final class GameScreen extends GameCanvas implements Runnable,
        CommandListener {

    TextField inputField;
    Command confirmCommand = new Command("确定", Command.OK, 0);

    static final String mainMenuItems[] = {"开始游戏", "帮助信息", "游戏设置", "退出游戏"};
    static final String onOffItems[] = {"开", "关"};
    static final String tabNames[] = {"人物", "装备", "技能", "任务", "互动论坛"};
    static final String statNames[] = {"经验", "等级", "金钱"};
    static final String attributeNames[] = {"力量", "敏捷", "活力", "能量"};
    static final String charStatLabels[] = {"等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数"};
    static final String helpMenuItems[] = {"游戏帮助", "按键操作", "游戏关于"};
    static final String optionItems[] = {"音乐音效", "光影效果", "帮助提示"};
    static final String characterMenuItems[] = {"进入游戏", "删除角色"};
    static final String dropItems[] = {"卸下", "丢弃"};
    static final String buyItems[] = {"买进", "取消"};
    static final String sellItems[] = {"卖出", "取消"};
    static final String upgradeMessages[] = {"可以升级", "最高级别", "暂时不能升级"};    // upgrade status messages
    static final int attrIndices[] = {3, 4, 5, 6, 7, 8, 9};
    static byte keyBytes[];
    static String labels[];
    int sceneId;
    static byte screenState;
    public static boolean inputLocked;
    static ResourceArchive backgroundLoader;

    static ResourceArchive assetLoader;

    static Image adImage;

    static Image frameParts[];
    public static Image rainFrames[];
    public static Image birdImages[];
    public static Image arrowFrames[];

    Image helpImage;
    Image backgroundImage3;
    Image backgroundAltImage;
    Image numberFont;
    Image buttonImage;
    Image loadingImage;
    Image bannerImage;
    Image blueImage;
    Image mapIconRight;
    Image cloudImage;

    static Image mapBuffer;
    static Image lightImage;
    public static byte configData[];
    public static int frameColor;

    byte mapData[];
    Image tileImages[];
    static Unit hero;
    static Vector actorList;
    static Vector effects;

    int cameraX;
    int cameraY;
    String currentMap;
    String mapNames[];
    int mapWidth;
    int mapHeight;
    int tileWidth;       // tile pixel width
    int tileHeight;       // tile pixel height
    int blockTimer;     // actor ID
    int fadeTimer;
    int messageTimer;
    String pendingMap = null;
    String mapFileName;
    int entityCounter;
    boolean hasSave;
    int savedCameraX;   // backup of cameraX
    int savedCameraY;   // backup of cameraY
    int savedHeroX;     // backup of hero.posX
    int savedHeroY;     // backup of hero.posY
    int savedHeroS;     // backup of hero.shiftX
    int savedHeroT;     // backup of hero.shiftY
    byte savedHeroFlag;   // backup of hero.pose
    int maxQueue;       // max queue depth
    int queuedIds[];    // queued unit types
    int queuedCounts[]; // queued unit counts
    int queueSize;       // current queue size
    int emptyTile;       // tile index value meaning "empty/walkable"
    String itemNames[];
    Image cachedImages[];
    String playerName;
    boolean inBattle;
    public static boolean inCombat;
    boolean cursorLocked;
    String labelA;
    String labelB;
    /**
     * -1 means no saved cell.
     */
    int mapCellX;   // saved hero cell X
    int mapCellY;   // saved hero cell Y
    /**
     * Stage used by 'g' and resumeGame: 0 return point marked, 1 then 2 after the start script, 3
     * return to the saved cell, -1 done.
     */
    int difficulty;
    String floatingText;
    /**
     * -1 marks an empty slot.
     */
    static byte equipSlots[];
    int prevTabIndex;
    int nextTabIndex;
    GridMenu mainMenu;
    GridMenu gameMenu;
    GridMenu buyMenu2;
    GridMenu actionPanel;
    String sceneName;
    private static int loadProgress;
    public int labelIndex;
    private static Vector pendingLines;
    public static Vector recordList;
    /**
     * stepScript executes lines only at 3. It is 4 while loading or adding an actor, and 5 when
     * the script has stopped.
     */
    public static int gameMode;
    String currentScriptPath;
    boolean loading;
    public int lastMapX;
    public int lastMapY;


    public final void releaseResources() {
        effects.removeAllElements();
        tileImages = null;
        mapNames = null;
        releaseStaticResources();

        mapData = null;
        gameMenu = null;
        lightImage = null;
        mapBuffer = null;
        rainFrames = null;
        backgroundImage3 = null;
        backgroundAltImage = null;
        blueImage = null;

        mapIconRight = null;
        cachedImages = null;
        adImage = null;
        numberFont = null;
        bannerImage = null;
        arrowFrames = null;
        cloudImage = null;
        birdImages = null;
        buttonImage = null;

        System.gc();
        lastMapX = lastMapY = 0;
        resetState();
    }


    public final void spawnUnits(int unitType, int count) {
        int position = 0;
        int count1 = 0;
        boolean valid = false;
        // At most maxQueue-1 entries are ever recorded. Once the queue is full, units are still
        // spawned but no longer queued.
        if (queueSize + 1 < maxQueue) {
            queuedIds[queueSize] = unitType;
            queuedCounts[queueSize] = count;
            queueSize = queueSize + 1;
        }
        for (int i = 0; i < count; i++) {
            // pick random cells until a free, walkable two-cell column is found
            while (!valid) {
                position = Math.abs(GameCanvas.random.nextInt() % mapWidth);
                // Row is 1..mapHeight-3, so the cell below (row+1) also lies inside the map;
                // mapHeight 20 gives rows 1..17. mapHeight must exceed 3.
                count1 = Math.abs(GameCanvas.random.nextInt() % (mapHeight - 3)) + 1;
                if (getCellByte(position, count1, 0) == emptyTile
                        && getCellByte(position, count1 + 1, 0) == emptyTile
                        && isWalkable(count1 * mapWidth + position)
                        && isWalkable((count1 + 1) * mapWidth + position)
                        && !isOccupied(position, count1)) {
                    valid = true;
                }
            }

            addEntity(unitType, Math.abs(GameCanvas.random.nextInt() % 4) + 1, position, count1, 0);
            valid = false;
        }

    }

    /**
     * Pixel positions map to cells by integer division: tileWidth 16 and posX 37 give cell 2. Both
     * the cell and the one below it count.
     */
    private boolean isOccupied(int cellX, int cellY) {
        final int size = actorList.size();
        for (int x = 0; x < size; x++) {
            Unit actor = (Unit) actorList.elementAt(x);
            if (actor.posX / tileWidth == cellX && actor.posY / tileHeight == cellY) {
                return true;
            }
            if (actor.posX / tileWidth == cellX && actor.posY / tileHeight == cellY + 1) {
                return true;
            }
        }
        return false;
    }

    public final Unit addEntity(int type, int direction, int posX, int posY, int teamSide) {
        int newX;
        int newY;
        Unit replacement;
        // The counter is incremented before use, so every new actor gets a fresh id.
        entityCounter = entityCounter + 1;
        // gameMode is 4 while the actor is built and is always 3 on return, whatever it was
        // before.
        gameMode = 4;
        Unit newActor = new Unit(type, entityCounter, teamSide);
        newActor.setFacing(direction);
        newActor.posX = posX * tileWidth;
        newActor.posY = posY * tileHeight;
        // A unit with hp 30000 and spriteOffset 0 that starts blocked is tried below, above,
        // right, then left. Offsets are measured from the actor named by blockTimer, or from the
        // unit's own start if there is none. Each step is one hitbox size, and the left position
        // is kept even if still blocked.
        if (newActor.hp == 30000 && newActor.spriteOffset == 0) {
            if (!canMoveTo(newActor)) {
                if ((replacement = getActorById(blockTimer)) != null) {
                    newActor.posY = replacement.posY + newActor.hitHeight;
                    if (!canMoveTo(newActor)) {
                        newActor.posY = replacement.posY - newActor.hitHeight;
                    }
                    if (!canMoveTo(newActor)) {
                        newActor.posX = replacement.posX + newActor.hitWidth;
                        newActor.posY = replacement.posY;
                    }
                    if (!canMoveTo(newActor)) {
                        newActor.posX = replacement.posX - newActor.hitWidth;
                        newActor.posY = replacement.posY;
                    }

                } else {
                    newX = newActor.posX;
                    newY = newActor.posY;
                    newActor.posY = newY + newActor.hitHeight;
                    if (!canMoveTo(newActor)) {
                        newActor.posY = newY - newActor.hitHeight;
                    }
                    if (!canMoveTo(newActor)) {
                        newActor.posX = newX + newActor.hitWidth;
                        newActor.posY = newY;
                    }
                    if (!canMoveTo(newActor)) {
                        newActor.posX = newX - newActor.hitWidth;
                        newActor.posY = newY;
                    }
                }
            }
        } else if (newActor.team != 1) {
            if (newActor.isInHitBox(savedHeroX + hero.hitOffsetX, savedHeroY + hero.hitOffsetY)
                    || newActor.isInHitBox(savedHeroX + hero.hitOffsetX, savedHeroY + hero.hitOffsetY + hero.hitHeight)
                    || newActor.isInHitBox(savedHeroX + hero.hitOffsetX + hero.hitWidth, savedHeroY + hero.hitOffsetY + hero.hitHeight)
                    || newActor.isInHitBox(savedHeroX + hero.hitOffsetX + hero.hitWidth, savedHeroY + hero.hitOffsetY)) {
                newActor.posY = newActor.posY + tileHeight;
                if (!canMoveTo(newActor)) {
                    newActor.posY = newActor.posY - tileHeight * 2;
                }
                if (!canMoveTo(newActor)) {
                    newActor.posX = newActor.posX + tileWidth;
                    newActor.posY = hero.posY;
                }
                if (!canMoveTo(newActor)) {
                    newActor.posX = newActor.posX - tileWidth * 2;
                    newActor.posY = hero.posY;
                }
            }
        }
        actorList.addElement(newActor);
        gameMode = 3;
        return newActor;
    }


    public final void removeActor(int id) {
        // Clears the anchor id that addEntity uses to place blocked units.
        blockTimer = -1;
        actorList.removeElementAt(indexOfActor(id));
    }


    public final void startBattle() {
        mainMenu = new GridMenu(null, null, 1, 1, 1, 1, 0);
        mainMenu.selected = 1;
        inBattle = true;
        handleMenuEvent(mainMenu, 0, 1);
        buyMenu2 = createSprite(1);
        cursorLocked = false;
    }


    /**
     * The first slot holding -1 is used. The result is that slot, or -1 when all slots are full;
     * stats are recomputed either way.
     */
    public final int addItem(byte itemId, boolean showDialog) {
        int targetSlot = -1;
        for (int i = 0; i < equipSlots.length; i++) {
            if (equipSlots[i] == -1) {
                targetSlot = i;
                break;
            }
        }
        if (targetSlot >= 0) {
            equipSlots[targetSlot] = itemId;
            if (showDialog) {
                showDialog(new StringBuffer().append("得到:").append(itemNames[itemId]).toString(), 1000, false);
            }
        } else {
            showDialog("物品箱已满", 1000, false);
        }
        updateEquipStats();
        return targetSlot;
    }


    public final void updateEquipStats() {
        prevTabIndex = sumSlotValues(0, 1);
        nextTabIndex = sumSlotValues(2, 3);
    }


    public final void enterScene(String sceneName) {
        this.sceneName = sceneName;
        fadeTimer = 0;
        screenState = 13;
        inputLocked = true;
        inCombat = true;
    }


    public final void resumeGame() {
        // The saved camera and hero state are restored once; hasSave is cleared first.
        if (hasSave) {
            hasSave = false;
            cameraX = savedCameraX;
            cameraY = savedCameraY;
            hero.posX = savedHeroX;
            hero.posY = savedHeroY;
            hero.shiftX = savedHeroS;
            hero.shiftY = savedHeroT;
            hero.pose = savedHeroFlag;
        }
        if (difficulty == 0 && currentMap.compareTo(labelB) == 0) {
            markReturnPoint();
        }
        // Difficulty 1 becomes 2 here and falls into the next check in the same call.
        if (difficulty == 1) {
            difficulty = 2;
        }
        if (difficulty == 2 && currentMap.compareTo("/1.s") == 0) {
            Unit replacement = addEntity(4, 1, hero.posX / tileWidth - 1, hero.posY / tileHeight, 0);
            replacement.alive = false;
        }
        if (difficulty == 3) {
            resetMapPosition(mapCellX, mapCellY);
            difficulty = -1;
            mapCellX = -1;
            mapCellY = -1;
        }
        // hp never stays negative after resuming.
        if (hero.hp < 0) {
            hero.hp = 0;
        }
        resetKeys();
        screenState = 11;
        inputLocked = false;
        messageTimer = 20;
        floatingText = "1-8键为魔法攻击";
    }


    public final void loadVariables() {
        loading = true;
        // Fresh vectors, so variables from any earlier run are discarded.
        recordList = new Vector();
        pendingLines = new Vector();
        loadScriptFile(backgroundLoader, "/var.s");
        gameMode = 3;
        // Runs /var.s to completion at once. stepScript sets gameMode 5 when the lines run out.
        do {
            stepScript();
        } while (gameMode != 5);
        loading = false;
    }


    private void addScriptLine(String line) {
        pendingLines.addElement(line);
    }


    private boolean loadScriptFile(ResourceArchive archive, String scriptPath) {
        labelIndex = 0;
        if (scriptPath == null) {
            return false;
        }
        // Paths missing from the given archive are read from assetLoader.
        if (archive.indexOf(scriptPath) < 0) {
            archive = assetLoader;
        }
        gameMode = 4;
        currentScriptPath = scriptPath;
        // The trailing '\r' ends the last line. Each line keeps the previous '\r' and any '\n' at
        // its start, and trim removes them. Blank lines are dropped.
        String fileContent = new StringBuffer().append(archive.readString(scriptPath)).append('\r').toString();
        String lineBuffer = null;
        loadProgress = 0;
        pendingLines.removeAllElements();

        int start = 0;
        for (int index = 0; index < fileContent.length(); index++) {
            int c = fileContent.charAt(index);
            if (c == 13) {
                lineBuffer = new String(fileContent.substring(start, index).trim());
                start = index;
                if (lineBuffer.trim().length() > 0) {
                    if ((lineBuffer.charAt(0) == '4' || lineBuffer.charAt(0) == 'I') && labelIndex == 0) {
                        labelIndex = pendingLines.size();
                    }
                    addScriptLine(lineBuffer);
                }
            }
        }

        // labelIndex is the position of the first line starting with '4' or 'I', or the line count
        // when there is none.
        if (labelIndex == 0) {
            labelIndex = pendingLines.size();
        }
        System.gc();
        gameMode = 3;
        return true;
    }


    private void startScript(String scriptPath) {
        mapFileName = pendingMap;
        gameMode = 5;
        loadScriptFile(backgroundLoader, scriptPath);
        loadProgress = -1;
    }


    // the first character of a script line selects the command
    public final boolean executeCommand(String cmd) {
        // Lines ending in ':' are labels and do nothing.
        if (cmd.charAt(cmd.length() - 1) == ':') {
            return true;
        }

        SaveSlot entry = new SaveSlot();
        switch (cmd.charAt(0)) {
            case '0':
                resetMapPosition(getIntArg(cmd, 1), getIntArg(cmd, 2));
                break;

            case '2':
                resetKeys();
                releaseResources();
                break;

            case '3':
                initMap(getArg(cmd, 1), getArg(cmd, 2));
                break;

            case '4':
                int param2;
                String message = getArg(cmd, 1);
                param2 = getIntArg(cmd, 2);
                // A duration of zero or less becomes 1000.
                if (param2 <= 0) {
                    param2 = 1000;
                }
                showDialog(message, param2, getBoolArg(cmd, 3));
                break;

            case '6':
                startScript(getArg(cmd, 1));
                break;


            // A repeated name adds a second entry, but findVariable always returns the first one.
            case '7':
                String varName = getArg(cmd, 1);
                int defaultValue = getIntArg(cmd, 2);
                entry.name = varName;
                entry.value = defaultValue;
                recordList.addElement(entry);
                break;


            case '8':
                String varName2 = getArg(cmd, 1);
                int newValue = getIntArg(cmd, 2);
                SaveSlot varEntry = (SaveSlot) recordList.elementAt(findVariable(varName2));
                varEntry.value = newValue;
                sceneId = varEntry.value;
                if (sceneId > 0) {
                    try {
                        RecordStore newStore;
                        if ((newStore = RecordStore.openRecordStore(new StringBuffer().append("SCENE").append(playerName).toString(), true)).getNumRecords() <= 0) {
                            // Only the first 15 bytes are cleared, but all of keyBytes is stored.
                            // keyBytes therefore needs at least 15 entries, and sceneId must lie
                            // in 1..keyBytes.length.
                            for (int idx = 0; idx < 15; idx++) {
                                keyBytes[idx] = 0;
                            }
                            keyBytes[sceneId - 1] = 1;
                            newStore.addRecord(keyBytes, 0, keyBytes.length);
                        } else {
                            byte sceneData[] = newStore.getRecord(1);
                            sceneData[sceneId - 1] = 1;
                            int matchCount = 0;
                            for (int idx = 0; idx < sceneData.length; idx++) {
                                if (sceneData[idx] == 1) {
                                    matchCount++;
                                }
                            }
                            // The record is rewritten only when sceneId is at least the number of
                            // set flags after marking. With flags 1 and 2 and sceneId 3 there are
                            // 3 flags, so it is saved; with flags 2, 3 and 4 and sceneId 1 there
                            // are 4, so it is not.
                            if (sceneId >= matchCount) {
                                newStore.setRecord(1, sceneData, 0, sceneData.length);
                            }
                        }
                        newStore.closeRecordStore();
                    } catch (Exception exception) {
                    }
                }
                break;

            case '9':
                String cond = getArg(cmd, 1);
                if (!evaluateCondition(cond)) {
                    // loadProgress still points at this '9' line. It is moved to the first line
                    // that equals "a", and the increment in stepScript then resumes after that
                    // line. Blocks do not nest: the first "a" ends the skip, and with no "a" the
                    // rest of the script is skipped.
                    for (int index = loadProgress;
                         index < pendingLines.size()
                                 && (cmd = (String) pendingLines.elementAt(index)).compareTo("a") != 0; index++) {
                        loadProgress++;
                    }
                }
                break;

            case ';':
                gameMode = 5;
                loadProgress = pendingLines.size();
                break;


            case '<':
                int type = getIntArg(cmd, 1);
                int direction = parseDirection(getArg(cmd, 2).toLowerCase());
                int posX = getIntArg(cmd, 3);
                int posY = getIntArg(cmd, 4);
                int teamSide = getIntArg(cmd, 5);
                addEntity(type, direction, posX, posY, teamSide);
                break;


            case '>':
                String dirStr = getArg(cmd, 1);
                int newDir = parseDirection(dirStr.toLowerCase());
                hero.setFacing(newDir);
                break;

            case 'C':
                int uid;
                uid = getIntArg(cmd, 1);
                boolean alive;
                alive = getBoolArg(cmd, 2);
                Unit actor = getActorById(uid);
                actor.alive = alive;
                break;

            case 'G':
                startBattle();
                break;

            case 'H':
                String scenePath = getArg(cmd, 1);
                enterScene(scenePath);
                break;


            case 'I':
                resumeGame();
                if (configData[2] == 1) {
                    prepareHelp();
                    if (helpImage == null) {
                        helpImage = assetLoader.loadImage("/help.png");
                    }
                    screenState = 39;
                }
                if (loadingImage != null) {
                    loadingImage = null;
                }
                break;

            case 'M':
                loadMap(getArg(cmd, 1));
                break;


            case 'O': {
                byte itemType = (byte) getIntArg(cmd, 1);
                boolean removeAfter = getBoolArg(cmd, 2);
                addItem(itemType, removeAfter);
                break;
            }


            case 'V':
                healHp(hero.maxHp);
                healStamina(hero.agility);
                healMp(hero.luck);
                break;


            case ']':
                finishEvent();
                break;


            case 'd':
                int spawnType = getIntArg(cmd, 1);
                int spawnCount = getIntArg(cmd, 2);
                spawnUnits(spawnType, spawnCount);
                break;


            case 'f':
                inCombat = false;
                break;

            // On the first use this runs /start.s. Later uses reload the stored return map and
            // script, and difficulty 3 makes resumeGame put the hero back on the saved cell.
            case 'g':
                if (difficulty == 0) {
                    startScript("/start.s");
                    difficulty = 1;
                } else {
                    loadMap(labelA);
                    startScript(labelB);
                    difficulty = 3;
                }
                break;


            case 'i':
                showSceneSelect();
                break;

            default:
                break;
        }
        return true;
    }


    public final void showSceneSelect() {
        try {
            RecordStore newStore;
            if ((newStore = RecordStore.openRecordStore(new StringBuffer().append("SCENE").append(playerName).toString(), true)).getNumRecords() <= 0) {
                newStore.closeRecordStore();
                return;
            }

            byte sceneData[] = newStore.getRecord(1);
            int matchCount = 0;
            for (int index = 0; index < sceneData.length; index++) {
                if (sceneData[index] == 1) {
                    matchCount++;
                }
            }

            newStore.closeRecordStore();
            // Names are the first matchCount entries of labels, not the labels at the set flag
            // positions. Flags at 1 and 3 list labels[0] and labels[1]. labels must hold at least
            // matchCount entries.
            String sceneNames[] = new String[matchCount];
            for (int idx = 0; idx < matchCount; idx++) {
                sceneNames[idx] = labels[idx];
            }

            actionPanel = new GridMenu("选择场景", sceneNames, 22, 12, 6, 1, 66);
            actionPanel.build();
            actionPanel.reset();
            actionPanel.setVisible(true);
            actionPanel.open();
            screenState = 43;
        } catch (Exception exception) {
        }
    }


    private void markReturnPoint() {
        labelA = mapFileName;
        labelB = currentMap;
        // A cell that is already set is kept; only -1 is replaced by the hero's current cell.
        if (mapCellX == -1) {
            mapCellX = hero.posX / tileWidth;
        }
        if (mapCellY == -1) {
            mapCellY = hero.posY / tileHeight;
        }
        difficulty = 0;
        Unit replacement = addEntity(4, 1, mapCellX, mapCellY, 0);
        replacement.alive = false;
    }


    /**
     * Only the first character matters; an empty token has no first character.
     */
    public final int parseDirection(String token) {
        char firstChar = token.charAt(0);
        if (firstChar == 'l') {
            return 2;
        }
        if (firstChar == 'r') {
            return 4;
        }
        if (firstChar == 'u') {
            return 3;
        }
        return 1;
    }


    public final boolean evaluateCondition(String comparison) {
        // Operators are single characters tried in this order, first match wins. So "hp!=3" splits
        // at '=' and tests a variable named "hp!" for equality; write "hp!3" instead. There is no
        // "<=" or ">=".
        String comparisons[] = {"<", "=", ">", "!"};
        int operatorIndex = 0;
        int operatorPos = 0;
        for (int index = 0; index < comparisons.length; index++) {
            if ((operatorPos = comparison.indexOf(comparisons[index])) >= 0) {
                operatorIndex = index;
                break;
            }
        }
        if (operatorPos < 0) {
            return false;
        }
        int leftVal = getVariableValue(comparison.substring(0, operatorPos));
        int rightVal = parseIntSafe(comparison.substring(operatorPos + 1, comparison.length()));
        switch (operatorIndex) {
            case 0:
                if (leftVal < rightVal) {
                    return true;
                }
                return false;
            case 1:
                if (leftVal == rightVal) {
                    return true;
                }
                return false;
            case 2:
                if (leftVal > rightVal) {
                    return true;
                }
                return false;
            case 3:
                if (leftVal != rightVal) {
                    return true;
                }
                return false;
        }
        return true;
    }


    /**
     * Case-insensitive, returns the first match, and -1 when the name is absent.
     */
    public final int findVariable(String name) {
        for (int index = 0; index < recordList.size(); index++) {
            if (((SaveSlot) recordList.elementAt(index)).name
                    .toLowerCase().compareTo(name.toLowerCase()) == 0) {
                return index;
            }
        }
        return -1;
    }


    public final int getVariableValue(String name) {
        if (name != null && name.length() > 1 && name.charAt(0) == '@') {
            name = name.toLowerCase();
            if (name.substring(1, name.length()).compareTo("level") == 0) {
                return hero.slotIndex;
            }
        }
        for (int index = 0; index < recordList.size(); index++) {
            SaveSlot entry;
            String entryName;
            if ((entryName = (entry = (SaveSlot) recordList.elementAt(index)).name.toLowerCase()).compareTo(name.toLowerCase()) == 0) {
                return entry.value;
            }
        }
        return 0;
    }


    /**
     * The name must already be declared with a '7' line.
     */
    public final void setVariable(String name, int value) {
        int index = findVariable(name);
        SaveSlot entry;
        (entry = (SaveSlot) recordList.elementAt(index)).value = value;
    }


    public final String getArg(String input, int fieldIndex) {
        try {
            String trimmed = new String(input.substring(1, input.length()).trim());
            String padded;
            // The appended "," closes the last field. Fields are 1-based and are not trimmed one
            // by one. In "<2,left,5,7,0" field 2 is "left", but "3, 4" yields " 4", which
            // parseIntSafe turns into 0.
            return getField(padded = new StringBuffer().append(trimmed).append(",").toString(), fieldIndex, ",");
        } catch (Exception exception) {
            return null;
        }
    }


    /**
     * Only "true" in any case counts as true; a missing field gives false.
     */
    public final boolean getBoolArg(String argString, int fieldIndex) {
        try {
            if (getArg(argString, fieldIndex).toLowerCase().compareTo("true") != 0) {
                return false;
            }
            return true;
        } catch (Exception exception) {
            return false;
        }
    }


    public final int getIntArg(String argString, int fieldIndex) {
        try {
            return parseIntSafe(getArg(argString, fieldIndex));
        } catch (Exception exception) {
            return 0;
        }
    }


    /**
     * Runs one line per call, and only while gameMode is 3. After the last line it sets 5 and
     * drops the lines.
     */
    public final void stepScript() {
        if (gameMode == 3) {
            if (loadProgress < pendingLines.size()) {
                executeCommand((String) pendingLines.elementAt(loadProgress));
                loadProgress++;
            } else {
                gameMode = 5;
                pendingLines.removeAllElements();
                labelIndex = 0;
            }
        }
    }


    public static final void drawPanel(Graphics g, int x, int y, int w, int h,
                                       boolean noAlpha) {
        // noAlpha selects a drawRGB fill with alpha, clamped to at least 8x16, instead of two
        // opaque rectangles.
        if (!noAlpha) {
            g.setColor(7929856);
            g.fillRect(x, y, w, h);
        }
        if (!noAlpha) {
            g.setColor(63, 63, 63);
            g.fillRect(x + 3, y + 3, w - 6, h - 6);
        }
        if (noAlpha) {
            if (w < 8) {
                w = 8;
            }
            if (h < 16) {
                h = 16;
            }
            frameColor = -2063597568;
            fillColorBlock(g, frameColor, x + 3, y + 3, w - 6, h - 6);
        }
        g.setClip(x - 3, y, w - 4, h);
        // One extra tile covers the remainder. frameParts is laid out 3x3: 0-2 top, 3 and 5 sides,
        // 6-8 bottom.
        int repeatCount = w / frameParts[1].getWidth() + 1;
        for (int idx = 0; idx < repeatCount; idx++) {
            drawImageIfPresent(g, frameParts[1], x
                            + frameParts[1].getWidth() * idx + 4,
                    y);
            drawImageIfPresent(g, frameParts[7], x
                            + frameParts[1].getWidth() * idx + 4,
                    y + h - frameParts[7].getHeight());
        }
        g.setClip(x, y + 3, w, h - 6);
        int vCount = h / frameParts[3].getHeight() + 1;
        for (int idx = 0; idx < vCount; idx++) {
            drawImageIfPresent(g, frameParts[3], x, y
                    + frameParts[3].getHeight() * idx);
            drawImageIfPresent(g, frameParts[5], x + w
                            - frameParts[5].getWidth(),
                    y + frameParts[5].getHeight() * idx);
        }
        // The corners are drawn last, over the edges. The clip is left at the full screen.
        g.setClip(0, 0, screenWidth, screenHeight);
        drawImageIfPresent(g, frameParts[0], x, y);
        drawImageIfPresent(g, frameParts[2], x + w - frameParts[2].getWidth(), y);
        drawImageIfPresent(g, frameParts[6], x, y + h - frameParts[6].getHeight());
        drawImageIfPresent(g, frameParts[8], x + w - frameParts[8].getWidth(), y
                + h - frameParts[8].getHeight());
    }


    public static final void fillColorBlock(Graphics g, int color, int x, int y,
                                            int width, int height) {
        int pixels[] = null;
        // Allocates width*height ints on every call; 100x20 is 2000. With processAlpha true, the
        // alpha byte of color applies.
        pixels = new int[width * height];
        int idx = pixels.length;
        while (--idx >= 0) {
            pixels[idx] = color;
        }
        g.drawRGB(pixels, 0, width, x, y, width, height, true);
    }


    public static final String getField(String str, int index, String delimiter) {
        int start;
        if ((start = findFieldStart(str, index, delimiter)) == -1) {
            return null;
        }
        return new String(str.substring(start, findFieldEnd(str, index,
                delimiter)));
    }


    /**
     * Fields are 1-based. For getField("a,b,c,", 2, ",") the start is 2 and the end is 3, giving
     * "b". Too few delimiters give null.
     */
    public static final int findFieldStart(String str, int index, String delimiter) {
        if (index == 1) {
            return 0;
        }
        int fields = 1;
        int lastPos = 0;
        do {
            int pos = str.indexOf(delimiter, lastPos);
            fields++;
            if (pos == -1) {
                return -1;
            }
            lastPos = pos + delimiter.length();
            if (fields == index) {
                return lastPos;
            }
        } while (true);
    }


    public static final int findFieldEnd(String str, int index, String delimiter) {
        int fields = 0;
        int lastPos = 0;
        do {
            int pos = str.indexOf(delimiter, lastPos);
            fields++;
            if (pos == -1) {
                return str.length();
            }
            if (fields == index) {
                return pos;
            }
            lastPos = pos + delimiter.length();
        } while (true);
    }


    /**
     * Null or non-numeric text gives 0, the same as "0".
     */
    public static final int parseIntSafe(String s) {
        try {
            return Integer.valueOf(s);
        } catch (Exception exception) {
            return 0;
        }
    }

}
