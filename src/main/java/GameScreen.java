import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    TextField inputField;
    /**
     * Command types 2 and 4 are the MIDP constants Command.BACK and Command.OK.
     */
    Command backCommand = new Command("返回", 2, 0);
    Command confirmCommand = new Command("确定", 4, 0);
    static final String[] helpTexts = { "\n\n           燃烧远征\n\n      部落与联盟的摩擦越演越烈，兵戎相见，为了部落的利益，身为大法师的你再次举起法仗，成为真正的英雄，利用魔法去挑战幕后的阴影。\n\n           - 游戏说明 -\n\n     游戏中装备分为5种属性:粗制品质、普通品质、精致品质、珍稀品质、史诗，分别以5种颜色来表示:灰色、白色、绿色、蓝色、紫色，这5种有色装备各提升5%、10%、20%、50%、70%的能力。\n\n           - 按键说明 -\n\n*键:使用红瓶\n#键:使用蓝瓶\n0键:显示缩微地图\n1-8数字键:发魔法\n方向键:4方向行走\n左软键:系统菜单\n右软键:游戏菜单\n\n",

            "\n\n           燃烧远征\n\n版本号：1.0\n示例游戏工作室\n示例工作室版权所有\n\n公司网址：\nwap.example\n\n\n\n"

    };
    static final String[] mainMenuItems = { "开始游戏", "帮助信息", "游戏设置", "退出游戏" };
    static final String[] onOffItems = { "开", "关" };
    static final String[] tabNames = { "人物", "装备", "技能", "任务", "互动论坛" };
    static final String[] statNames = { "经验", "等级", "金钱" };
    static final String[] attributeNames = { "力量", "敏捷", "活力", "能量" };
    static final String[] attributeItems = { "等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数" };
    static final String[] pauseMenuItems = { "返回游戏", "游戏帮助", "游戏设置", "保存退出" };
    static final String[] helpMenuItems = { "游戏帮助", "按键操作", "游戏关于" };
    static final String[] optionItems = { "音乐音效", "光影效果", "帮助提示" };
    static final String[] characterMenuItems = { "进入游戏", "删除角色" };
    static final String[] itemActions = { "使用", "丢弃" };
    static final String[] dropItems = { "卸下", "丢弃" };
    static final String[] buyItems = { "买进", "取消" };
    static final String[] sellItems = { "卖出", "取消" };
    /**
     * Index 0 is the no-task text; the quest texts start at index 1.
     */
    static final String[] taskTexts = { "现在没有任务", "暗影牧师萨维斯让你杀掉8个丑陋的僵尸", "杀掉12个断骨骷髅，然后回到亡灵墓穴的暗影牧师萨维斯那里", "杀掉10个淤泥怪，然后回到亡灵墓穴的暗影牧师萨维斯那里", "去暮色森林消灭血色信徒和血色新兵15个", "去杀掉派瑞恩队长！顺便尽可能的多杀些血色十字军狂热者然后向我回报", "女王陛下派你去给魔王送信" };
    static final String[] upgradeMessages = { "可以升级", "最高级别", "暂时不能升级" };
    static final String[] upgradeRequirements = { "等级要求", "增加生命", "增加法力", "增加攻击", "增加防御", "增加命中率", "增加耐力" };
    static final String[] skillLabels = { "要求等级", "技能等级", "最高", "消耗法力", "攻击伤害", "恢复生命", "恢复魔法", "恢复体力", "恢复所有" };
    static final int[] attrIndices = { 3, 4, 5, 6, 7, 8, 9 };
    /**
     * The group sizes add up to 7+3+3+3+6+4+6+3 = 35.
     */
    static final int[] groupSizes = { 7, 3, 3, 3, 6, 4, 6, 3 };
    static final int[] levelIds;
    static final int[] expTable2;
    static final int[] spriteParamsB;
    static final int[] spriteParamsC;
    static final int[] spriteParamsD;
    static final int[] expTable;
    static final int[] slotY;
    static final byte[] byteTableA;
    static final byte[] byteTableB;
    byte[] commonDrops = { 7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32 };
    byte[] activeSkillIds = { 11, 14, 18, 19, 24, 29, 33 };
    byte[] buffSkillIds = { 9, 12, 15, 20, 25, 30, 34 };
    byte[] legendaryDrops = { 21, 31 };
    static byte[] keyBytes;
    static final String[] labels;
    int sceneId;
    public static int[] frameIndexes;
    public static int scrollOffset;
    String[] rankTitles = new String[3];
    String[][] subLabels = new String[3][10];
    String[][] scoreTable = new String[3][10];
    public static Network network;
    static byte screenState;
    byte prevMode;
    byte savedState;
    GridMenu dialog;
    public static boolean battleActive;
    public static boolean downHeld;
    public static boolean chatVisible;
    public static boolean movingDown;
    public static boolean inputLocked;
    public static boolean fireHeld;
    public static boolean anyKeyHeld;
    private Thread worker;
    public static int frameDelay;
    static ResourceArchive backgroundLoader;
    static ResourceArchive assetLoader;
    static ResourceArchive imageLoaderThird;
    static ResourceArchive imageLoaderFourth;
    static Image splashImage;
    static Image backgroundImage;
    static Image adImage;
    static Image[] frameParts;
    static Image backgroundImage2;
    static Image iconImage;
    static Image magicIcon;
    public Image[] frameImages;
    public Image[] deadImages;
    public static Image[] rainFrames;
    public static Image[] birdImages;
    public static Image[] arrowFrames;
    Image helpImage;
    Image backgroundImage3;
    Image backgroundAltImage;
    Image bannerImage3;
    Image frameImage;
    Image scoreTitle;
    Image equipImage;
    Image scoreRight;
    Image numberFont;
    Image buttonImage;
    Image loadingImage;
    Image bannerImage;
    Image blueImage;
    Image mapIconRight;
    Image cloudImage;
    static Image bannerImage2;
    static Image mapBuffer;
    static Image lightImage;
    Image[] animationFrames;
    static int[][] monsterPixels;
    static int[][] monsterMask;
    static int[] monsterWidths;
    static int[] monsterHeights;
    public static int[] slotTypes;
    int menuCursor;
    int menuMode;
    int spriteCount;
    public static byte[] configData;
    public static int frameColor;
    public EffectLayer effectLayer;
    int slotX;
    int slotY2;
    int cloudX;
    int cloudY;
    int cloudPosX;
    int cloudPosY;
    int altIconX;
    int altIconY;
    int[] cursorOffsets = { 0, 2, 4 };
    int cloudType;
    boolean attacked;
    int windSpeed;
    int windDrift;
    boolean windReverse;
    byte[] mapData;
    public static byte[] spriteData;
    public static byte fillAlpha;
    Image[] tileImages;
    static Unit hero;
    static Vector actorList;
    static Vector effects;
    byte stepSize = 2;
    int cameraX;
    int cameraY;
    String currentMap;
    String[] mapNames;
    int[] mapIds;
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
    boolean alerted;
    int readPos;
    int fadeTimer;
    int messageTimer;
    int stepCount;
    String pendingMap = null;
    int encounterCount;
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
    int maxQueue;
    int[] queuedIds;
    int[] queuedCounts;
    int queueSize;
    int emptyTile;
    static byte[] armData;
    static byte infoColCount;
    static byte infoBytes;
    static byte tileColCount;
    static byte tileBytes;
    String[] itemNames;
    String[] armFiles;
    static byte[] skillData;
    String[] characterDescriptions;
    String[] skillDescriptions;
    Image[] cachedImages;
    public static int sceneId2;
    String playerName;
    String[] saveNames;
    boolean inBattle;
    public static boolean inCombat;
    boolean cursorLocked;
    boolean playerReady;
    boolean autoMode;
    byte bonusType;
    int focusMode;
    int focusX;
    int focusY;
    String labelA;
    String labelB;
    int mapCellX;
    int mapCellY;
    int difficulty;
    String floatingText;
    int flashTick;
    boolean flagged;
    int turnCount;
    int actionCounter;
    static byte[] equipSlots;
    static byte[] bagSlots;
    static byte sprite2Flag;
    static byte[] bagSlots2;
    static byte[] bagCounts;
    int baseCost;
    static byte[] equipSlots2;
    public static String playerTitle;
    int prevTabIndex;
    int nextTabIndex;
    GridMenu mainMenu;
    GridMenu attributeMenu;
    GridMenu levelUpMenu;
    GridMenu gameMenu;
    GridMenu battleSprite;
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
    int dialogIndex;
    int pendingTimer;
    static String[] dialogLines;
    String sceneName;
    private static int loadProgress;
    public int labelIndex;
    private static Vector pendingLines;
    public static Vector recordList;
    public static int gameMode;
    String currentScriptPath;
    boolean resistFlash;
    int resistX;
    int resistY;
    int resistTimer;
    int killCount;
    int currentCount;
    int maxCount;
    int missionId;
    int gsValue;
    int stateValue;
    int isValue;
    public boolean needsFullRedraw;
    boolean loading;
    public int lastMapX;
    public int lastMapY;
    ForumCanvas subView;
    public byte menuMode2;
    String keyName;
    String keyValue;
    String confirmName;

    static {
        int[] widthsA = { 12, 14, 12, 13, 12, 16, 13, 13 };
        int[] widthsB = { 12, 14, 8, 10, 16, 16, 16, 16 };
        // A permutation of 0..7, one entry per position. expTable and slotY also have 8 entries
        // each.
        levelIds = new int[] { 2, 0, 3, 5, 1, 4, 6, 7 };
        expTable2 = new int[] { 57, 73, 92, 57, 72, 90, 73 };
        spriteParamsB = new int[] { 111, 100, 109, 144, 124, 145, 178 };
        spriteParamsC = new int[] { 13, 15, 14, 14, 17, 16, 15 };
        spriteParamsD = new int[] { 13, 15, 14, 19, 19, 16, 15 };
        expTable = new int[] { 81, 81, 130, 117, 117, 143, 143, 143 };
        slotY = new int[] { 139, 165, 109, 138, 165, 138, 165, 192 };
        byteTableA = new byte[] { 0, 1, 2, 3, 4, 5, 7, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1 };
        byteTableB = new byte[] { 3, 1, 2, 4, 5, 6, 7 };
        keyBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        labels = new String[] { "法师营地", "荒芜大地", "空旷大地", "血腥大地", "地之阴影", "暗黑洞穴",
                "群魔乱舞", "恐怖之源", "黄沙平原", "丘陵高地", "寂静之岭", "高原之巅",
                "空旷大厅", "风暴大厅", "邪恶王座" };
        frameIndexes = new int[3];
        network = new Network();
        monsterPixels = new int[6][1];
        monsterMask = new int[6][1];
        monsterWidths = new int[6];
        monsterHeights = new int[6];
        slotTypes = new int[] { 2, 1, 3, 0, 1, 3, 1, 1, 0 };
        configData = new byte[4];
        // Same bits as 0x85000000.
        frameColor = -2063597568;
        fillAlpha = 44;
        actorList = new Vector();
        effects = new Vector();
        // cacheCapacity must be set before the two cache arrays below, which take their length
        // from it.
        cacheCapacity = 20;
        cacheKeys = new String[cacheCapacity];
        cacheImages = new Image[cacheCapacity][1];
        infoColCount = 10;
        infoBytes = 2;
        tileColCount = 10;
        tileBytes = 2;
        // bagSlots2 and bagCounts are sized from sprite2Flag, so changing it changes both lengths.
        sprite2Flag = 7;
        bagSlots2 = new byte[sprite2Flag];
        bagCounts = new byte[sprite2Flag];
        playerTitle = "player";
    }

    public GameScreen() {
        new String(" ");
        // queuedIds and queuedCounts are sized from maxQueue, so it must be assigned first.
        maxQueue = 5;
        queuedIds = new int[maxQueue];
        queuedCounts = new int[maxQueue];
        cursorLocked = true;
        playerReady = false;
        autoMode = false;
        bonusType = 0;
        focusMode = 0;
        labelA = " ";
        labelB = " ";
        difficulty = -1;
        floatingText = "";
        needsFullRedraw = true;
        menuMode2 = 0;
        keyName = "SERVICE_NUMBER";
        keyValue = "SERVICE_CODE_1";
        confirmName = "SERVICE_CODE_2";
        // settings store: one record holding the option flags, all on by default
        try {
            RecordStore store = RecordStore.openRecordStore("ST", true);
            if (store.getNumRecords() > 0) {
                configData = store.getRecord(1);
            } else {
                configData[0] = 1;
                configData[1] = 1;
                configData[2] = 1;
                configData[3] = 1;
                // Creating the record on first run is what lets saveSettings call setRecord(1)
                // later. If this step fails, every later save fails silently too.
                store.addRecord(configData, 0, configData.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        assetLoader = new ResourceArchive("/co.pak", true);
        imageLoaderFourth = new ResourceArchive("/ma.pak", true);
        imageLoaderThird = new ResourceArchive("/au.pak", true);
        splashImage = imageLoaderFourth.loadImage("/mo.png");
        screenState = 100;
        frameDelay = 80;
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
        effectLayer = new EffectLayer(50);
    }

    /**
     * The flag is set before the music call, and is persisted either way.
     */
    public final void setSoundEnabled(boolean enabled) {
        if (enabled) {
            configData[0] = 1;
            GameCanvas.music.play(true);
        } else {
            configData[0] = 0;
            stopMusic();
        }
        saveSettings();
    }

    public final void setLightEnabled(boolean enabled) {
        if (enabled) {
            configData[1] = 1;
            GameCanvas.lightEnabled = true;
        } else {
            configData[1] = 0;
            GameCanvas.lightEnabled = false;
        }
        saveSettings();
    }

    public final void setHintsEnabled(boolean enabled) {
        if (enabled) {
            configData[2] = 1;
        } else {
            configData[2] = 0;
        }
        saveSettings();
    }

    /**
     * Writes the whole flag array back over record 1 on every toggle, so the stored record always
     * mirrors configData.
     */
    private void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("ST", true);
            store.setRecord(1, configData, 0, configData.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == confirmCommand) {
            String name = inputField.getString();
            // A blank or whitespace-only name returns at once, with the same effect: no record and
            // no screen change.
            if (name.trim().length() <= 0) {
                return;
            }
            // refuse a role name that already exists
            try {
                RecordStore store = RecordStore.openRecordStore("RLS", true);
                for (int index = 1; index <= store.getNumRecords(); index++) {
                    byte[] record = store.getRecord(index);
                    ByteArrayInputStream input = new ByteArrayInputStream(record);
                    DataInputStream dataInput = new DataInputStream(input);
                    String data = dataInput.readUTF();
                    dataInput.close();
                    input.close();
                    if (getToken(data, 1, " ").equals(name)) {
                        // On a duplicate, the method returns before setCurrent, so the name-entry
                        // screen stays shown and nothing is added.
                        return;
                    }
                }
                store.closeRecordStore();
            } catch (Exception e) {}
            // A newly created role is stored as just the entered name, appended as a new record
            // (update false, so recordId 0 is ignored).
            saveRole(name, false, 0);
            loadRoleList();
        }
        GameMIDlet.display.setCurrent(this);
    }

    /**
     * Every matching record is overwritten, not just the first. All records are read into memory
     * before any is rewritten. Record ids are taken to run 1..getNumRecords(); a gap makes
     * getRecord throw, and the call then ends silently in the catch.
     */
    public final void replaceRole(String data, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore("RLS", true);
            if (store.getNumRecords() > 0) {
                int count = store.getNumRecords();
                String[] roles = new String[count];
                for (int index = 0; index < count; index++) {
                    byte[] record = store.getRecord(index + 1);
                    ByteArrayInputStream input = new ByteArrayInputStream(record);
                    DataInputStream dataInput = new DataInputStream(input);
                    roles[index] = dataInput.readUTF();
                    dataInput.close();
                    input.close();
                }
                for (int index = 0; index < roles.length; index++) {
                    if (getToken(roles[index], 1, " ").equals(name)) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        DataOutputStream dataOutput = new DataOutputStream(output);
                        dataOutput.writeUTF(data);
                        byte[] bytes = output.toByteArray();
                        // RMS record ids start at 1, so array slot index maps to record id index +
                        // 1.
                        store.setRecord(index + 1, bytes, 0, bytes.length);
                        dataOutput.close();
                        output.close();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * With update false the bytes are appended and recordId is unused; with update true they
     * overwrite that existing id. writeUTF fails for strings over 65535 encoded bytes, and that
     * failure, like any store error, is swallowed with nothing written.
     */
    public final void saveRole(String data, boolean update, int recordId) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(output);
            RecordStore store = RecordStore.openRecordStore("RLS", true);
            dataOutput.writeUTF(data);
            byte[] bytes = output.toByteArray();
            if (!update) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(recordId, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            dataOutput.close();
            output.close();
        } catch (Exception e) {
        }
    }
}
