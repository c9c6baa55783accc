import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas that loads maps from resource archives, saves and restores the hero, and routes
 * pointer input by screenState.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    TextField inputField;
	Command confirmCommand = new Command("确定", 4, 0);  
	static final String[] mainMenuItems = {"开始游戏", "帮助信息", "游戏设置", "退出游戏"};
	static final String[] onOffItems = {"开", "关"};
	static final String[] tabNames = {"人物", "装备", "技能", "任务", "互动论坛"};
	static final String[] statNames = {"经验", "等级", "金钱"};
	static final String[] attributeNames = {"力量", "敏捷", "活力", "能量"};
	static final String[] attributeItems = {"等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数"};
	static final String[] pauseMenuItems = {"返回游戏", "游戏帮助", "游戏设置", "保存退出"};
	static final String[] helpMenuItems = {"游戏帮助", "按键操作", "游戏关于"};
	static final String[] optionItems = {"音乐音效", "光影效果", "帮助提示"};
	static final String[] dropItems = {"卸下", "丢弃"};
	static final int[] expTable2;
	static final int[] expTable;
	final static byte[] byteTableA;
	final static byte[] byteTableB;
	static byte screenState;
	public static boolean inputLocked;
	static ResourceArchive backgroundLoader;
	static ResourceArchive assetLoader;
	static Image backgroundImage;
	public static Image[] rainFrames;
	Image helpImage;
	static Image mapBuffer;
	static Image lightImage;
	int menuCursor;
	public static byte[] configData;
	byte[] mapData;
	Image[] tileImages;
	static Unit hero;
	static Vector actorList;
	static Vector effects;
	byte bytesPerTile = 2;
	int cameraX;
	int cameraY;
	String currentMap;
	String[] mapNames;
	int[] tileCodes;
	int mapWidth;
	int mapHeight;
	int tileWidth;
	int tileHeight;
	int viewCols;
	int maxScroll;
	static byte cacheCount;
	static byte cacheCapacity;
	static String[] cacheKeys;
	static Image[][] cacheImages;
	int blockTimer;
	int cursorIndex;
	boolean engaged;
	int readPos;
	String pendingMap = null;
	String mapFileName;
	int entityCounter;
	boolean hasSave;
	int baseLevel;
	int savedCameraX;
	int savedCameraY;
	int savedHeroX;
	int savedHeroY;
	int savedHeroS;
	int savedHeroT;
	byte savedHeroFlag;
	int emptyTile;
	public static int sceneId2;
	String playerName;
	public static boolean inCombat;
	byte bonusType;
	String labelA;
	String labelB;
	int mapCellX;
	int mapCellY;
	int difficulty;
	boolean flagged;
	static byte[] equipSlots;
	static byte[] bagSlots;
	static byte[] bagSlots2;
	static byte[] bagCounts;
	int baseCost;
	static byte[] equipSlots2;
	GridMenu gameMenu;
	GridMenu buyMenu;
	GridMenu characterMenu;
	GridMenu helpMenu;
	GridMenu actionPanel;
	GridMenu itemPanel;
	GridMenu optionMenu;
	GridMenu detailMenu;
	private static int loadProgress;
	public static Vector recordList;
	public static int gameMode;
	String currentScriptPath;
	public boolean needsFullRedraw;

    // Splits a comma separated resource into alternating entries of the two arrays
    private void parseLabels(final String s, final int n, final String[] array, final String[] array2) {
        final String readString = GameScreen.backgroundLoader.readString(s);
        int b = 0;
        int substring = 0;
        // Only text ending in a comma is kept. Even-numbered entries go to array and odd ones to
        // array2, so "a,b,c,d," gives array {a,c} and array2 {b,d}.
        for (int i = 0; i < readString.length(); ++i) {
            if (readString.charAt(i) == ',') {
                if (b % 2 == 0) {
                    array[b / 2] = new String(readString.substring(substring, i));
                }
                else {
                    array2[b / 2] = new String(readString.substring(substring, i));
                }
                ++b;
                substring = i + 1;
            }
        }
    }

    /**
     * The write order here is the save format. restoreFromBytes reads the same fields in the same
     * order and widths, so any change must be made in both places.
     */
    public final void saveGame() {
        this.updateRecord(String.valueOf(this.playerName) + " " + GameScreen.hero.slotIndex + "级", this.playerName);
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // The entry count is stored first. On restore, recordList must already hold at least
            // this many entries.
            dataOutputStream.writeShort(GameScreen.recordList.size());
            for (int i = 0; i < GameScreen.recordList.size(); ++i) {
                dataOutputStream.writeInt(((RecordEntry) GameScreen.recordList.elementAt(i)).value);
            }
            dataOutputStream.writeShort(this.cameraX);
            dataOutputStream.writeShort(this.cameraY);
            dataOutputStream.writeShort(GameScreen.hero.slotIndex);
            dataOutputStream.writeInt(GameScreen.hero.slotCount);
            dataOutputStream.writeInt(GameScreen.hero.viewWidth);
            dataOutputStream.writeInt(this.baseCost);
            dataOutputStream.writeInt(GameScreen.hero.hp);
            dataOutputStream.writeInt(GameScreen.hero.maxHp);
            dataOutputStream.writeInt(GameScreen.hero.strength);
            dataOutputStream.writeInt(GameScreen.hero.agility);
            dataOutputStream.writeInt(GameScreen.hero.spriteOffset);
            dataOutputStream.writeInt(GameScreen.hero.rowCount);
            dataOutputStream.writeShort(GameScreen.hero.posX);
            dataOutputStream.writeShort(GameScreen.hero.posY);
            dataOutputStream.writeShort(GameScreen.hero.shiftX);
            dataOutputStream.writeShort(GameScreen.hero.shiftY);
            dataOutputStream.writeByte(GameScreen.hero.pose);
            dataOutputStream.writeInt(GameScreen.hero.intellect);
            dataOutputStream.writeInt(GameScreen.hero.luck);
            dataOutputStream.writeShort(GameScreen.hero.turnCount);
            dataOutputStream.writeShort(GameScreen.hero.tileIndex);
            dataOutputStream.writeShort(GameScreen.hero.cooldown);
            dataOutputStream.writeShort(GameScreen.hero.speedLevel);
            dataOutputStream.writeShort(GameScreen.hero.delayTimer);
            dataOutputStream.writeShort(GameScreen.hero.frameOffset);
            dataOutputStream.writeByte(GameScreen.hero.jumpHeight);

            // Difficulty is written here and again after the map coordinates. The reader expects
            // both bytes.
            dataOutputStream.writeByte(this.difficulty);
            dataOutputStream.writeByte(GameScreen.sceneId2);
            for (int j = 0; j < GameScreen.equipSlots2.length; ++j) {
                dataOutputStream.writeByte(GameScreen.equipSlots2[j]);
            }
            // Always exactly 30 equip/bag pairs, interleaved. equipSlots and bagSlots must have at
            // least 30 entries.
            for (int k = 0; k < 30; ++k) {
                dataOutputStream.writeByte(GameScreen.equipSlots[k]);
                dataOutputStream.writeByte(GameScreen.bagSlots[k]);
            }
            for (int l = 0; l < GameScreen.bagSlots2.length; ++l) {
                dataOutputStream.writeByte(GameScreen.bagSlots2[l]);
                dataOutputStream.writeByte(GameScreen.bagCounts[l]);
            }
            // Each string is stored as a one-byte length followed by its bytes. The reader sizes
            // its buffer from that byte.
            dataOutputStream.writeByte(this.mapFileName.length());
            dataOutputStream.write(this.mapFileName.getBytes());
            dataOutputStream.writeByte(this.currentMap.length());
            dataOutputStream.write(this.currentMap.getBytes());
            dataOutputStream.writeShort(this.mapCellX);
            dataOutputStream.writeShort(this.mapCellY);
            dataOutputStream.writeByte(this.difficulty);
            dataOutputStream.writeByte(this.labelA.length());
            dataOutputStream.write(this.labelA.getBytes());
            dataOutputStream.writeByte(this.labelB.length());
            dataOutputStream.write(this.labelB.getBytes());
            // There is one store per player name, holding a single save record.
            final RecordStore open = RecordStore.openRecordStore("SLIST" + this.playerName, true);
            if (open.getNumRecords() > 0) {
                // Record id 1 is overwritten, so the store never grows past one save.
                open.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            else {
                open.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
            }
            open.closeRecordStore();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Inverse of saveGame. Fields must be read in exactly the order they were written.
     */
    public final void restoreFromBytes(final byte[] array) {
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            final int short1 = dataInputStream.readShort();
            // The count comes from the data. A count larger than recordList makes elementAt throw,
            // and the rest of the restore is skipped.
            for (int i = 0; i < short1; ++i) {
                ((RecordEntry) GameScreen.recordList.elementAt(i)).value = dataInputStream.readInt();
            }
            this.cameraX = dataInputStream.readShort();
            this.cameraY = dataInputStream.readShort();
            GameScreen.hero.slotIndex = dataInputStream.readShort();
            GameScreen.hero.slotCount = dataInputStream.readInt();
            GameScreen.hero.viewWidth = dataInputStream.readInt();
            this.baseCost = dataInputStream.readInt();
            GameScreen.hero.hp = dataInputStream.readInt();
            GameScreen.hero.maxHp = dataInputStream.readInt();
            GameScreen.hero.strength = dataInputStream.readInt();
            GameScreen.hero.agility = dataInputStream.readInt();
            GameScreen.hero.spriteOffset = dataInputStream.readInt();
            GameScreen.hero.rowCount = dataInputStream.readInt();
            GameScreen.hero.posX = dataInputStream.readShort();
            GameScreen.hero.posY = dataInputStream.readShort();
            GameScreen.hero.shiftX = dataInputStream.readShort();
            GameScreen.hero.shiftY = dataInputStream.readShort();
            GameScreen.hero.pose = dataInputStream.readByte();
            GameScreen.hero.intellect = dataInputStream.readInt();
            GameScreen.hero.luck = dataInputStream.readInt();
            GameScreen.hero.turnCount = dataInputStream.readShort();
            GameScreen.hero.tileIndex = dataInputStream.readShort();
            GameScreen.hero.cooldown = dataInputStream.readShort();
            GameScreen.hero.speedLevel = dataInputStream.readShort();
            GameScreen.hero.delayTimer = dataInputStream.readShort();
            GameScreen.hero.frameOffset = dataInputStream.readShort();
            GameScreen.hero.jumpHeight = dataInputStream.readByte();

            this.difficulty = dataInputStream.readByte();
            GameScreen.sceneId2 = dataInputStream.readByte();
            for (int j = 0; j < GameScreen.equipSlots2.length; ++j) {
                GameScreen.equipSlots2[j] = dataInputStream.readByte();
            }
            for (int k = 0; k < 30; ++k) {
                GameScreen.equipSlots[k] = dataInputStream.readByte();
                GameScreen.bagSlots[k] = dataInputStream.readByte();
            }
            // Stats are recomputed once equipment is back and before the bag is read.
            this.refreshStats();
            for (int l = 0; l < GameScreen.bagSlots2.length; ++l) {
                GameScreen.bagSlots2[l] = dataInputStream.readByte();
                GameScreen.bagCounts[l] = dataInputStream.readByte();
            }
            final byte[] array2 = new byte[dataInputStream.readByte()];
            dataInputStream.read(array2);
            this.mapFileName = new String(array2);
            final byte[] array3 = new byte[dataInputStream.readByte()];
            dataInputStream.read(array3);
            // This is the map path saved as currentMap. It is replayed through the script queue
            // below instead of being assigned directly.
            final String s = new String(array3);
            // The snapshot uses camera and hero values that were just read.
            this.savedCameraX = this.cameraX;
            this.savedCameraY = this.cameraY;
            this.savedHeroX = GameScreen.hero.posX;
            this.savedHeroY = GameScreen.hero.posY;
            this.savedHeroS = GameScreen.hero.shiftX;
            this.savedHeroT = GameScreen.hero.shiftY;
            this.savedHeroFlag = GameScreen.hero.pose;
            this.hasSave = true;
            this.mapCellX = dataInputStream.readShort();
            this.mapCellY = dataInputStream.readShort();
            // This second difficulty byte overrides the one read earlier.
            this.difficulty = dataInputStream.readByte();
            final byte[] array4 = new byte[dataInputStream.readByte()];
            dataInputStream.read(array4);
            this.labelA = new String(array4);
            final byte[] array5 = new byte[dataInputStream.readByte()];
            dataInputStream.read(array5);
            this.labelB = new String(array5);
            GameScreen.loadProgress = 0;
            // The archive load is queued before the map entry, so the map is read from the
            // restored archive.
            this.addScriptLine("M" + this.mapFileName);
            this.addScriptLine("6" + s);
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Also empties actorList. Callers that need the hero in it must add it again afterwards.
     */
    public static final void clearImageCache() {
        GameScreen.actorList.removeAllElements();
        GameScreen.cacheKeys = null;
        GameScreen.cacheImages = null;
        System.gc();
        // cacheCapacity must be set before the first call, or the arrays are zero length.
        GameScreen.cacheKeys = new String[GameScreen.cacheCapacity];
        GameScreen.cacheImages = new Image[GameScreen.cacheCapacity][1];
        GameScreen.cacheCount = 0;
    }

    /**
     * Image strips are cached by resource name. A hit returns the first stored entry whatever n,
     * n2 and b are now. There is no eviction, so more than cacheCapacity distinct names overflows
     * cacheKeys.
     */
    public static final Image[] loadTiles(final ResourceArchive resourceArchive, final String anObject, final int n, final int n2, final boolean b) {
        int n3 = -1;
        byte b2 = 0;
        Block_6:
        {
            while (b2 < GameScreen.cacheCount) {
                if (anObject.compareTo(GameScreen.cacheKeys[b2]) == 0) {
                    n3 = b2;
                    break Block_6;
                }
                ++b2;
            }
        }
        if (n3 == -1) {
            GameScreen.cacheKeys[GameScreen.cacheCount] = anObject;
            GameScreen.cacheImages[GameScreen.cacheCount] = splitImages(resourceArchive.loadImage(anObject), n, n2);
            if (b) {
                // also keep copies rotated by 90, 180 and 270 degrees
                final int length = GameScreen.cacheImages[GameScreen.cacheCount].length;
                // Layout is original frames in [0,len), then 90° at +len, 180° at +2len and 270°
                // at +3len. With 6 frames, frame 2 rotated 180° sits at index 14.
                final Image[] cacheImages = new Image[length * 4];
                for (int i = 0; i < length; ++i) {
                    cacheImages[i] = GameScreen.cacheImages[GameScreen.cacheCount][i];
                    cacheImages[i + length] = rotateImage(cacheImages[i], 90);
                    cacheImages[i + length * 2] = rotateImage(cacheImages[i], 180);
                    cacheImages[i + length * 3] = rotateImage(cacheImages[i], 270);
                }
                GameScreen.cacheImages[GameScreen.cacheCount] = cacheImages;
            }
            ++GameScreen.cacheCount;
            return GameScreen.cacheImages[GameScreen.cacheCount - 1];
        }
        return GameScreen.cacheImages[n3];
    }

    private boolean hasSaveRecords(final String s) {
        try {
            // Opening with create=true makes an empty store when none exists. That still returns
            // false.
            final RecordStore open = RecordStore.openRecordStore(s, true);
            if (open.getNumRecords() > 0) {
                open.closeRecordStore();
                return true;
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {
            return false;
        }
        return false;
    }

    /**
     * Cost of the next level from the current level. Levels 0–2 are fixed, and later levels scale
     * the previous cost. With baseCost 1000: level 3 gives 1000*200/105 = 1904, level 7 gives
     * 1000*162/105 = 1542, level 11 gives 1000*145/102 = 1421, level 20 gives 1000*128/105 = 1219.
     * From level 30 on it is +2%. Integer division truncates. A baseCost above about 10 million
     * overflows int in the multiply.
     */
    public final int getNextLevelCost() {
        if (GameScreen.hero.slotIndex == 0) {
            return 100;
        }
        if (GameScreen.hero.slotIndex == 1) {
            return 400;
        }
        if (GameScreen.hero.slotIndex == 2) {
            return 1000;
        }
        if (GameScreen.hero.slotIndex > 2 && GameScreen.hero.slotIndex < 7) {
            return this.baseCost * (200 - (GameScreen.hero.slotIndex - 3) * 10) / 105;
        }
        if (GameScreen.hero.slotIndex >= 7 && GameScreen.hero.slotIndex <= 10) {
            return this.baseCost * (170 - (GameScreen.hero.slotIndex - 6) * 8) / 105;
        }
        if (GameScreen.hero.slotIndex >= 11 && GameScreen.hero.slotIndex < 20) {
            return this.baseCost * (150 - (GameScreen.hero.slotIndex - 10) * 5) / 102;
        }
        if (GameScreen.hero.slotIndex >= 20 && GameScreen.hero.slotIndex < 30) {
            return this.baseCost * (130 - (GameScreen.hero.slotIndex - 19) * 2) / 105;
        }
        return this.baseCost * 102 / 100;
    }

    public final void levelUp() {
        // Computed before slotIndex is incremented, so the cost uses the old level.
        this.baseCost = this.getNextLevelCost();
        // +3% truncated: 200 becomes 206. Small values like 30 stay 30.
        GameScreen.hero.maxHp = GameScreen.hero.maxHp * 103 / 100;
        GameScreen.hero.hp = GameScreen.hero.maxHp;
        GameScreen.hero.agility = GameScreen.hero.agility * 103 / 100;
        // strength is overwritten with the new agility, and intellect likewise with luck.
        GameScreen.hero.strength = GameScreen.hero.agility;
        GameScreen.hero.luck = GameScreen.hero.luck * 105 / 100;
        GameScreen.hero.intellect = GameScreen.hero.luck;
        final Unit hero = GameScreen.hero;
        hero.turnCount += 5;
        final Unit hero2 = GameScreen.hero;
        ++hero2.tileIndex;
        final Unit hero3 = GameScreen.hero;
        ++hero3.slotIndex;
        if (GameScreen.hero.jumpHeight > 100) {
            GameScreen.hero.jumpHeight = 100;
        }
        // Every level-up is persisted at once.
        this.saveGame();
    }

    public final void enterMap(final String pendingMap) {
        GameScreen.screenState = 13;
        this.pendingMap = pendingMap;
        // Caches and the old archive are released before the new archive is opened, so both are
        // not held in memory together.
        this.clearTileCache();
        clearImageCache();
        GameScreen.backgroundLoader = null;
        System.gc();
        this.mapFileName = pendingMap;
        GameScreen.backgroundLoader = new ResourceArchive(pendingMap, true);
    }

    public final int getViewColumn() {
        if (this.tileWidth <= 0) {
            return 0;
        }
        // The camera moves negative as the map scrolls. cameraX -70 with 16-pixel tiles gives
        // column 4.
        return Math.abs(this.cameraX) / this.tileWidth;
    }

    public final int getViewRow() {
        if (this.tileHeight <= 0) {
            return 0;
        }
        return Math.abs(this.cameraY) / this.tileHeight;
    }

    public final int getEndColumn() {
        // No extra column is needed only when the map's right edge lands exactly on the screen
        // edge. Otherwise a partly visible column is added.
        if (this.mapWidth * this.tileWidth + this.cameraX == GameCanvas.screenWidth) {
            return this.viewCols;
        }
        return this.viewCols + 1;
    }

    public final int getEndRow() {
        if (this.mapHeight * this.tileHeight + this.cameraY == GameCanvas.screenHeight) {
            return this.maxScroll;
        }
        return this.maxScroll + 1;
    }

    public final byte getCellByte(final int n, final int n2, final int n3) {
        return this.getMapByte(this.mapWidth * n2 + n, n3);
    }

    public final byte getMapByte(final int n, final int n2) {
        // The map data has a 4-byte header (width, height, tile width, tile height), then 2 bytes
        // per cell. n2 picks byte 0 or 1 of cell n. Math.abs on -128 gives 128, which casts back
        // to -128.
        return (byte)Math.abs(this.mapData[n * 2 + n2 + 4]);
    }

    public final byte readByte() {
        // Sequential cursor over mapData, used only while initMap parses it.
        return this.mapData[this.readPos++];
    }

    public final boolean initMap(final String anObject, final String s) {
        // Mode 4 while loading. Mode 3 is set only after parsing succeeds.
        GameScreen.gameMode = 4;
        this.cameraX = (this.cameraY = 0);
        this.needsFullRedraw = true;
        this.currentMap = this.currentScriptPath;
        this.actionPanel = null;
        final int variableValue = this.getVariableValue("s");
        // nextInt() can be negative, so % 2 yields -1, 0 or 1. The effect branch runs when it is
        // 0.
        if (GameCanvas.random.nextInt() % 2 == 0) {
            if (variableValue >= 1 && variableValue <= 3) {
                this.bonusType = 1;
                GameScreen.rainFrames = splitImages(GameScreen.assetLoader.loadImage("/rain.png"), 6, 12);
            }
            else if (variableValue >= 9 && variableValue <= 12) {
                this.bonusType = 2;
            }
            else {
                this.bonusType = 0;
            }
        }
        else {
            this.bonusType = 0;
        }
        this.mapNames = null;
        clearImageCache();
        this.entityCounter = 0;
        // clearImageCache just emptied actorList, so the hero is re-added first.
        GameScreen.actorList.addElement(GameScreen.hero);
        GameScreen.hero.resetState();
        this.baseLevel = GameScreen.hero.slotIndex;
        this.readPos = 0;
        this.mapData = GameScreen.backgroundLoader.readBytes(anObject);
        this.mapWidth = this.readByte();
        this.mapHeight = this.readByte();
        this.tileWidth = this.readByte();
        this.tileHeight = this.readByte();
        // Skips the cell grid. bytesPerTile must stay 2 to match the fixed *2 in getMapByte.
        this.readPos += this.mapWidth * this.mapHeight * this.bytesPerTile;
        final byte byte1 = this.readByte();
        // The count is a signed byte. Values above 127 become negative and the array allocation
        // throws.
        this.mapNames = new String[byte1];
        this.tileCodes = new int[byte1];
        int b = 0;
        for (int i = 0; i < byte1; ++i) {
            // Big-endian 16-bit code. Only the low byte is masked, so bytes 0x01,0x2C give 300.
            final int n = this.readByte() << 8 | (this.readByte() & 0xFF);
            final byte byte2 = this.readByte();
            this.tileCodes[b] = n;
            // Bytes are decoded with the platform default encoding.
            final String string = new String(this.mapData, this.readPos, (int)byte2);
            this.readPos += byte2;
            this.mapNames[b] = string;
            ++b;
        }
        this.emptyTile = this.readByte();
        this.loadTileset(s);
        // tileWidth and tileHeight must be non-zero here, or these divisions throw.
        this.viewCols = GameCanvas.screenWidth / this.tileWidth;
        this.maxScroll = GameCanvas.screenHeight / this.tileHeight;
        // One extra tile in each direction holds the partly scrolled edge tiles.
        GameScreen.mapBuffer = Image.createImage((this.viewCols + 1) * this.tileWidth, (this.maxScroll + 1) * this.tileHeight);
        GameScreen.lightImage = Image.createImage((this.viewCols + 1) * this.tileWidth, this.tileHeight);
        GameScreen.gameMode = 3;
        return true;
    }

    public final void clearTileCache() {
        GameScreen.effects.removeAllElements();
        this.tileImages = null;
        System.gc();
    }

    public final void loadTileset(final String s) {
        this.clearTileCache();
        // tileWidth and tileHeight must already be read from the map header.
        this.tileImages = splitImages(GameScreen.backgroundLoader.loadImage(s), this.tileWidth, this.tileHeight);
        System.gc();
    }

    public final int findTileIndex(final int n) {
        for (int i = 0; i < this.tileCodes.length; ++i) {
            // Entries with a null name are skipped. -1 means no match.
            if (n == this.tileCodes[i] && this.mapNames[i] != null) {
                return i;
            }
        }
        return -1;
    }

    public static final boolean isSoftKey(final int n) {
        // 53 is the MIDP key code for '5'.
        return n == -6 || n == 53 || n == -5;
    }

    private void handleTileAction() {
        if ((GameScreen.hero.spellSlot == 5 || GameScreen.hero.spellSlot == 7) && GameScreen.inCombat) {
            this.flagged = true;
        }
        if (GameScreen.hero.actionState == 0) {
            // Blocked outside combat by an actor that has a script: that script runs instead of
            // the item action.
            if (!this.canMoveTo(GameScreen.hero) && !GameScreen.inCombat && !this.engaged && this.getActorById(this.blockTimer) != null && this.cursorIndex >= 0 && this.cursorIndex < this.mapWidth * this.mapHeight) {
                if (this.getActorById(this.blockTimer).scriptName != null) {
                    this.loadScriptFile(GameScreen.backgroundLoader, this.getActorById(this.blockTimer).scriptName);
                }
                GameScreen.gameMode = 3;
                return;
            }
            if (!GameScreen.inCombat && getTileInfo(GameScreen.hero.spellSlot, 1) != 0) {
                GameScreen.hero.showText("\u8fd9\u8fb9\u4e0d\u884c", 500);
                return;
            }
            if (GameScreen.hero.spellSlot >= 0) {
                final int tileInfo = getTileInfo(GameScreen.hero.spellSlot, 8);
                final int upgradeCost = this.getUpgradeCost(GameScreen.hero.spellSlot);
                if (GameScreen.hero.strength >= getTileInfo(GameScreen.hero.spellSlot, 5) && tileInfo == 1) {
                    this.healHp(upgradeCost);
                }
                // The message alone does not stop the action. For slot 0 the action below still
                // starts.
                if (GameScreen.hero.spellSlot == 0 && GameScreen.hero.hp >= GameScreen.hero.maxHp) {
                    GameScreen.hero.showText("生命值已满", 500);
                }
                if (GameScreen.hero.spellSlot == 1 && !GameScreen.inCombat) {
                    GameScreen.hero.showText("\u8fd9\u8fb9\u4e0d\u884c", 500);
                }
                // Outside combat only slot 0 starts the action. In combat any slot does.
                if (GameScreen.inCombat && GameScreen.hero.spellSlot != 0 || GameScreen.hero.spellSlot == 0) {
                    GameScreen.hero.startAction((byte)3, getTileInfo(GameScreen.hero.spellSlot, 9));
                }
            }
        }
    }

    public final void clearSlot(final int n) {
        // The item's bonus is removed while its id is still in the slot, and only then is the slot
        // cleared.
        this.applyItemBonus(GameScreen.equipSlots[n], 1, n);
        GameScreen.equipSlots[n] = -1;
        if (this.buyMenu != null) {
            this.buyMenu.images[n] = null;
        }
        GameScreen.bagSlots[n] = 0;
    }

    public final void showPauseMenu() {
        // The menu gets a copy, so label changes leave pauseMenuItems untouched.
        final String[] array = new String[GameScreen.pauseMenuItems.length];
        for (int i = 0; i < GameScreen.pauseMenuItems.length; ++i) {
            array[i] = GameScreen.pauseMenuItems[i];
        }
        (this.gameMenu = new GridMenu(null, array, 22, 12, GameScreen.pauseMenuItems.length, 1, 110)).centerVertically();
        this.gameMenu.activate();
        this.gameMenu.setVisible(true);
        GameScreen.screenState = 18;
    }

    public final void pointerPressed(final int menuCursor, final int n) {
        // All taps are ignored while input is locked.
        if (GameScreen.inputLocked) {
            return;
        }
        switch (GameScreen.screenState) {
            case 18: {
                this.gameMenu.handlePointer(menuCursor, n);
                // A tap that leaves the menu unhovered closes it and returns to state 11.
                if (!this.gameMenu.hovered) {
                    this.gameMenu = null;
                    GameScreen.screenState = 11;
                    return;
                }
                break;
            }
            case 38: {
                this.characterMenu.handlePointer(menuCursor, n);
                this.menuCursor = -1;
                this.menuCursor = this.itemPanel.getSelectedIndex();
                if (!this.characterMenu.hovered) {
                    this.characterMenu = null;
                    GameScreen.screenState = 104;
                    return;
                }
                break;
            }
            case 101: {
                // Any tap on state 101 builds the main menu and switches to 104. backgroundLoader
                // must already be open for the image load.
                final String[] array = new String[GameScreen.mainMenuItems.length];
                for (int i = 0; i < GameScreen.mainMenuItems.length; ++i) {
                    array[i] = GameScreen.mainMenuItems[i];
                }
                this.itemPanel = new GridMenu(null, array, 83, 191, GameScreen.mainMenuItems.length, 1, 60);
                this.itemPanel.layoutMode = 1;
                GameScreen.backgroundImage = GameScreen.backgroundLoader.loadImage("/bj.png");
                GameScreen.screenState = 104;
                return;
            }
            case 104: {
                this.itemPanel.handlePointer(menuCursor, n);
                this.menuCursor = this.itemPanel.getSelectedIndex();
                switch (this.menuCursor) {
                    case 0: { // 开始游戏
                        this.loadRoleNames();
                        GameScreen.screenState = 38;
                        return;
                    }
                    case 1: { // 帮助信息
                        final String[] array2 = new String[GameScreen.helpMenuItems.length];
                        for (int i = 0; i < array2.length; ++i) {
                            array2[i] = GameScreen.helpMenuItems[i];
                        }
                        this.helpMenu = new GridMenu(null, array2, 22, 100, array2.length, 1, 110);
                        this.helpMenu.centerHorizontally();
                        this.helpMenu.activate();
                        this.helpMenu.setVisible(true);
                        GameScreen.screenState = 41;
                        return;
                    }
                    case 2: { // 游戏设置
                        final String[] array3 = new String[GameScreen.optionItems.length];
                        for (int i = 0; i < array3.length; ++i) {
                            array3[i] = GameScreen.optionItems[i];
                        }
                        this.optionMenu = new GridMenu(null, array3, 22, 100, array3.length, 1, 120);
                        // Labels are rewritten on the copied array, not on optionItems.
                        this.updateOptionLabels();
                        this.optionMenu.centerHorizontally();
                        this.optionMenu.activate();
                        this.optionMenu.setVisible(true);
                        GameScreen.screenState = 48;
                        return;
                    }
                    case 3: { // 退出游戏
                        GameScreen.screenState = -1;
                        GameMidlet.quit();
                        return;
                    }
                    default:
                        return;
                }
            }
            case 43: {
                this.actionPanel.handlePointer(menuCursor, n);
                if (!this.actionPanel.hovered) {
                    this.actionPanel = null;
                    System.gc();
                    GameScreen.screenState = 11;
                    return;
                }
                break;
            }
            case 50: {
                this.detailMenu.handlePointer(menuCursor, n);
                if (!this.detailMenu.hovered) {
                    this.detailMenu = null;
                    GameScreen.screenState = 38;
                    // Closing the detail view hands input back to the character menu.
                    this.characterMenu.activate();
                    return;
                }
                break;
            }
            case 39: {
                // The cleared flag is saved at once, so it persists across sessions.
                GameScreen.configData[2] = 0;
                this.saveSettings();
                if (this.helpImage != null) {
                    this.helpImage = null;
                }
                GameScreen.screenState = 11;
                return;
            }
            case 52: {
                this.restoreState();
                return;
            }
        }
    }
}
