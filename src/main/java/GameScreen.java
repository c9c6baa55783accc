import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Also the CommandListener of the new-role Form built in handleMenuEvent. Its run loop, started by
 * the constructor, is the game thread, while key, pointer and paint callbacks arrive from the
 * platform and read and write the same fields without locking.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    /**
     * Created each time the new-role Form is built; commandAction reads the typed name from it
     * when the confirm command fires.
     */
    TextField inputField;
    /**
     * Attached to the new-role Form; commandAction treats any command other than confirmCommand as
     * cancel and just shows the canvas again.
     */
    Command backCommand = new Command("返回", Command.BACK, 0);
    Command confirmCommand = new Command("确定", Command.OK, 0);
    /**
     * Entry 0 is wrapped into the scrolling help page and entry 1 into the about page, both chosen
     * from helpMenu in handleMenuEvent and shown in screen state 102.
     */
    static final String[] helpTexts = { "\n\n           燃烧远征\n\n      部落与联盟的摩擦越演越烈，兵戎相见，为了部落的利益，身为大法师的你再次举起法仗，成为真正的英雄，利用魔法去挑战幕后的阴影。\n\n           - 游戏说明 -\n\n     游戏中装备分为5种属性:粗制品质、普通品质、精致品质、珍稀品质、史诗，分别以5种颜色来表示:灰色、白色、绿色、蓝色、紫色，这5种有色装备各提升5%、10%、20%、50%、70%的能力。\n\n           - 按键说明 -\n\n*键:使用红瓶\n#键:使用蓝瓶\n0键:显示缩微地图\n1-8数字键:发魔法\n方向键:4方向行走\n左软键:系统菜单\n右软键:游戏菜单\n\n",

            "\n\n           燃烧远征\n\n版本号：1.0\n示例游戏工作室\n示例工作室版权所有\n\n公司网址：\nwap.example\n\n\n\n"

    };
    /**
     * Copied into the title menu; pointerPressed and keyPressed in state 104 act on the selected
     * index 0..3, so the order of these labels fixes what each row does.
     */
    static final String[] mainMenuItems = { "开始游戏", "帮助信息", "游戏设置", "退出游戏" };
    /**
     * updateOptionLabels appends entry 0 when the matching configData flag is nonzero and entry 1
     * when it is 0.
     */
    static final String[] onOffItems = { "开", "关" };
    /**
     * Tooltips of the five-icon tab bar opened with key -6 during play; handleMenuEvent treats the
     * selected index 0..4 as status, bag, skills, task and forum, in this order.
     */
    static final String[] tabNames = { "人物", "装备", "技能", "任务", "互动论坛" };
    /**
     * Row labels of the score screen (state 40), drawn beside scoreFigures in the same order, and
     * the choices of the board list built in state 47, whose selected index becomes boardIndex.
     */
    static final String[] statNames = { "经验", "等级", "金钱" };
    static final String[] attributeNames = { "力量", "敏捷", "活力", "能量" };
    /**
     * getStatusLines fills each index with one fixed statistic, so the order here must match the
     * order of its assignments.
     */
    static final String[] attributeItems = { "等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数" };
    /**
     * handleMenuEvent reads gameMenu actions 0..3 as resume, help image, options and
     * save-and-quit.
     */
    static final String[] pauseMenuItems = { "返回游戏", "游戏帮助", "游戏设置", "保存退出" };
    static final String[] helpMenuItems = { "游戏帮助", "按键操作", "游戏关于" };
    static final String[] optionItems = { "音乐音效", "光影效果", "帮助提示" };
    static final String[] characterMenuItems = { "进入游戏", "删除角色" };
    static final String[] itemActions = { "使用", "丢弃" };
    static final String[] dropItems = { "卸下", "丢弃" };
    static final String[] buyItems = { "买进", "取消" };
    static final String[] sellItems = { "卖出", "取消" };
    /**
     * Indexed by the script variable missid when the task tab opens its dialog, so missid must
     * stay between 0 and 6.
     */
    static final String[] taskTexts = { "现在没有任务", "暗影牧师萨维斯让你杀掉8个丑陋的僵尸", "杀掉12个断骨骷髅，然后回到亡灵墓穴的暗影牧师萨维斯那里", "杀掉10个淤泥怪，然后回到亡灵墓穴的暗影牧师萨维斯那里", "去暮色森林消灭血色信徒和血色新兵15个", "去杀掉派瑞恩队长！顺便尽可能的多杀些血色十字军狂热者然后向我回报", "女王陛下派你去给魔王送信" };
    /**
     * getItemStatus returns one of these; keyPressed in state 28 spends a skill point only while
     * the popup's first label equals entry 0.
     */
    static final String[] upgradeMessages = { "可以升级", "最高级别", "暂时不能升级" };
    /**
     * Indexed by attrIndices[i] - 3 in showItemDialog, so entry k labels item column k + 3.
     */
    static final String[] upgradeRequirements = { "等级要求", "增加生命", "增加法力", "增加攻击", "增加防御", "增加命中率", "增加耐力" };
    static final String[] skillLabels = { "要求等级", "技能等级", "最高", "消耗法力", "攻击伤害", "恢复生命", "恢复魔法", "恢复体力", "恢复所有" };
    /**
     * Item table columns listed in showItemDialog, in display order; column 3 is the level
     * requirement and is shown without quality scaling.
     */
    static final int[] attrIndices = { 3, 4, 5, 6, 7, 8, 9 };
    /**
     * Sizes of consecutive item id groups, 35 ids in all; segmentIndexFor maps an id to its group
     * and getGroupOffset maps a group and position back to an id.
     */
    static final int[] groupSizes = { 7, 3, 3, 3, 6, 4, 6, 3 };
    static final int[] skillOrder;
    /**
     * wornCellXs to wornCellHeights give the screen rectangle of each equipped slot; all four need
     * wornSlotCount entries because createWornGrid passes them to setCellBounds together.
     */
    static final int[] wornCellXs;
    static final int[] wornCellYs;
    static final int[] wornCellWidths;
    static final int[] wornCellHeights;
    /**
     * Cell positions of the eight skill icons in buildInfoPanel, also used by paint state 28 to
     * place the lock icon over each unlearned skill.
     */
    static final int[] skillCellXs;
    static final int[] skillCellYs;
    /**
     * Item id shown in each shop cell, read by shop index in handleMenuEvent and keyPressed; -1
     * marks an empty cell that gets no icon and opens nothing.
     */
    static final byte[] shopItems;
    /**
     * Maps an item group (from segmentIndexFor) to an equipped slot by position: group 3 goes to
     * slot 0, group 1 to slot 1. A group missing from the table, such as group 0, gives -1 in
     * findSlotIndex, so using such an item consumes it.
     */
    static final byte[] byteTableB;
    /**
     * Pools that onMonsterDefeated picks loot ids from at random; in the level-tiered drop
     * commonDrops comes with rarity 1, activeSkillIds with 2, buffSkillIds with 3 and
     * legendaryDrops with 4.
     */
    byte[] commonDrops = { 7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32 };
    byte[] activeSkillIds = { 11, 14, 18, 19, 24, 29, 33 };
    byte[] buffSkillIds = { 9, 12, 15, 20, 25, 30, 34 };
    byte[] legendaryDrops = { 21, 31 };
    /**
     * The tint mode (tintColor) of each skill kind's glow, read by SkillEffect.drawOverlay.
     */
    static final int[] tintTable = { 0, 5, 4, 4, 5, 3, 2, 5 };
    /**
     * The bytes of one unit record in x.spr, read by the Unit constructor.
     */
    static final int unitRecordSize = 44;
    /**
     * One flag per place in placeNames, set to 1 when script command '8' stores a positive value
     * and persisted in the SCENE record of the current role.
     */
    static byte[] sceneFlags;
    /**
     * Labels of the scene-select menu; showSceneSelect lists the first entries, one per set flag.
     */
    static final String[] placeNames;
    int sceneId;
    /**
     * Three values shown on the score screen; keyPressed in state 16 fills them with experience,
     * level and gold before switching to state 40.
     */
    public static int[] scoreFigures;
    /**
     * Which of the three leaderboards state 51 draws; set from the board list selection.
     */
    public static int boardIndex;
    /**
     * Filled by handleCommand case 1 from the server reply: playerRanks holds this player's rank
     * on each board, boardNames and boardScores ten rows per board, all as text.
     */
    String[] playerRanks = new String[3];
    String[][] boardNames = new String[3][10];
    String[][] boardScores = new String[3][10];
    public static Network network;
    /**
     * The current screen. run, paint and the key and pointer handlers each switch on it; -1 ends
     * the run loop, 100 is the splash load, 101 and 104 the title, 13 loading, 11 play, 14 a timed
     * dialog and 52 the paused screen, and the other numbers belong to the menus.
     */
    static byte screenState;
    /**
     * The screen showing when showDialog opened a dialog; advanceState returns to it.
     */
    byte prevMode;
    /**
     * Saved by hideNotify and restored by restoreState; it is not overwritten while the paused
     * screen 52 shows, so a second hide keeps the first saved state.
     */
    byte savedState;
    GridMenu dialog;
    /**
     * Movement and fire flags set by keyPressed in state 11 and cleared all together by
     * keyReleased; updateGame reads them each frame.
     */
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    /**
     * Set by enterScene while a scene loads and cleared by resumeGame and finishEvent; while set,
     * keyPressed and pointerPressed drop every event.
     */
    public static boolean inputLocked;
    public static boolean fireHeld;
    public static boolean anyKeyHeld;
    private Thread worker;
    /**
     * Target length of one frame in milliseconds; run waits until it has passed, and state 14 adds
     * it to pendingTimer each frame to time dialogs.
     */
    public static int frameDelay;
    /**
     * Archive of the title or the current map; enterMap replaces it with the map's own archive,
     * and loadScriptFile falls back to assetLoader for scripts it does not hold.
     */
    static ResourceArchive backgroundLoader;
    static ResourceArchive assetLoader;
    static ResourceArchive audioLoader;
    static ResourceArchive splashLoader;
    static Image splashImage;
    static Image backgroundImage;
    static Image adImage;
    static Image[] frameParts;
    static Image paperDollImage;
    static Image iconImage;
    static Image magicIcon;
    public Image[] spellIcons;
    public Image[] deadImages;
    public static Image[] rainFrames;
    public static Image[] birdImages;
    public static Image[] arrowFrames;
    Image helpImage;
    Image statusBarImage;
    Image statusBarAltImage;
    Image goldIcon;
    Image frameImage;
    Image scoreTitle;
    Image equipImage;
    Image scoreRight;
    Image numberFont;
    Image buttonImage;
    Image loadingImage;
    Image spellBarImage;
    Image bluePotionIcon;
    Image redPotionIcon;
    Image cloudImage;
    static Image menuBannerImage;
    static Image mapBuffer;
    static Image lightImage;
    Image[] animationFrames;
    /**
     * Per light sprite (six of them): the mask pixels of ma0..ma5.png, a work buffer of the same
     * size, and the size; filled once during the splash load and used by drawTintedRegion.
     */
    static int[][] lightMasks;
    static int[][] lightBuffers;
    static int[] lightWidths;
    static int[] lightHeights;
    public static int[] slotTypes;
    int menuCursor;
    int menuMode;
    int adBounce;
    /**
     * Option flags from record 1 of the ST store: [0] music, [1] light effects, [2] help hints; 1
     * means on.
     */
    public static byte[] configData;
    public static int frameColor;
    /**
     * Rain layer advanced each play frame by updateRain and drawn through drawSparks when
     * bonusType is set.
     */
    public SkillEffect effectLayer;
    /**
     * The cloud and bird positions are map coordinates; drawHud adds cameraX and cameraY when
     * drawing them.
     */
    int cloudX;
    int cloudY;
    int cloudGapX;
    int cloudGapY;
    int birdX;
    int birdY;
    int loneBirdX;
    int loneBirdY;
    /**
     * Index of the first of two flap frames in birdImages for each birdType; drawHud alternates
     * between that frame and the next one.
     */
    int[] birdFrameOffsets = { 0, 2, 4 };
    int birdType;
    /**
     * Set when a monster's hit lands on the hero, making drawHud alternate the two status bar
     * images.
     */
    boolean attacked;
    /**
     * windSpeed is added to the flock's y each frame and windDrift to the lone bird's y.
     */
    int windSpeed;
    int windDrift;
    boolean windReverse;
    /**
     * Raw tile map: four header bytes, two bytes per cell, then the trigger records and the
     * empty-tile byte.
     */
    byte[] mapData;
    public static byte[] spriteData;
    public static byte fillAlpha;
    Image[] tileImages;
    /**
     * The player unit; after initMap it is also element 0 of actorList.
     */
    static Unit hero;
    /**
     * All units of the loaded map, hero first; clearImageCache empties it.
     */
    static Vector actorList;
    /**
     * Live spell and death effects; run updates them and drops the finished ones.
     */
    static Vector effects;
    /**
     * Bytes per cell in mapData; initMap skips mapWidth * mapHeight * stepSize bytes and
     * isWalkable checks that many bytes of each cell.
     */
    byte stepSize = 2;
    /**
     * Map scroll offset in pixels, 0 at the top-left and negative as the view moves right or down;
     * a map position plus the camera gives a screen position.
     */
    int cameraX;
    int cameraY;
    String currentMap;
    /**
     * Script name and cell index of each trigger of the map, paired by index.
     */
    String[] triggerScripts;
    int[] triggerCells;
    int mapWidth;
    int mapHeight;
    int tileWidth;
    int tileHeight;
    /**
     * viewCols and maxScroll are the whole tiles that fit across and down the screen.
     */
    int viewCols;
    int maxScroll;
    /**
     * A fixed table of cached image strips: names in cacheKeys, strips in cacheImages, cacheCount
     * entries used.
     */
    static byte cacheCount;
    static byte cacheCapacity;
    static String[] cacheKeys;
    static Image[][] cacheImages;
    /**
     * Id of the unit that last blocked a move in canMoveTo; -1 when the hero hit the map edge or
     * after removeActor.
     */
    int blockerId;
    /**
     * Cell that canMoveTo probed last; -1 when the move was refused at the map edge.
     */
    int cursorIndex;
    /**
     * Set by canMoveTo when terrain blocked the move.
     */
    boolean engaged;
    /**
     * Set by canMoveTo when a non-hero unit bumped into the hero while no script ran.
     */
    boolean alerted;
    /**
     * Read cursor into mapData for readByte.
     */
    int readPos;
    /**
     * Frame counter reset by enterScene; drives the splash load steps, blinking and regeneration
     * timing.
     */
    int fadeTimer;
    /**
     * Frames since the last message or spell pick; paint chooses the bottom text by its value.
     */
    int messageTimer;
    int stepCount;
    String pendingMap = null;
    /**
     * Cell the hero's centre was in after the last move, so a trigger fires only when its cell is
     * entered.
     */
    int encounterCount;
    String mapFileName;
    int entityCounter;
    boolean hasSave;
    /**
     * Hero level when the map was loaded; updateEnemy strengthens enemies by the levels gained
     * since.
     */
    int baseLevel;
    /**
     * Camera and hero placement read from a save; resumeGame applies them once after the map has
     * loaded, then hasSave is cleared.
     */
    int savedCameraX;
    int savedCameraY;
    int savedHeroX;
    int savedHeroY;
    int savedHeroS;
    int savedHeroT;
    byte savedHeroFlag;
    /**
     * Spawn requests recorded by spawnUnits: type and count per entry, queueSize entries, never
     * more than maxQueue - 1.
     */
    int maxQueue;
    int[] queuedIds;
    int[] queuedCounts;
    int queueSize;
    /**
     * Cell byte value marking open ground; read as the last byte of the map and used for spawning
     * and the minimap.
     */
    int emptyTile;
    /**
     * Item and skill tables read from arm.g and sk.g, laid out as rows of columns of values of the
     * given byte width.
     */
    static byte[] itemData;
    static byte skillColumns;
    static byte skillValueBytes;
    static byte itemColumns;
    static byte itemValueBytes;
    /**
     * Item names and item texts from arm.ini, indexed by item id.
     */
    String[] itemNames;
    String[] armFiles;
    static byte[] skillData;
    /**
     * Skill names and texts from sk.ini, indexed by skill id; paint shows the name of the hero's
     * current spell.
     */
    String[] characterDescriptions;
    String[] skillDescriptions;
    Image[] itemIcons;
    public static int selectedSpell;
    String playerName;
    String[] saveNames;
    /**
     * When set, the bag screen shows shopGrid instead of the equipped slots and item dialogs offer
     * buy and sell; startBattle sets it and closing the bag screen clears it.
     */
    boolean inBattle;
    /**
     * Set by enterScene and cleared by script command 'f'; handleTileAction checks it to decide
     * which spells are allowed.
     */
    public static boolean inCombat;
    /**
     * Set when the tab bar is opened by key; when false, as after startBattle, closing the bag
     * screen returns straight to play.
     */
    boolean cursorLocked;
    /**
     * While set, paint plays the death animation at focusX, focusY, with focusMode as its frame
     * counter.
     */
    boolean playerReady;
    /**
     * Toggled by key 0 and by using an item whose column 0 is 6; paint draws the minimap while it
     * is set.
     */
    boolean autoMode;
    /**
     * Weather chosen by initMap: 0 none, 1 rain with drawSparks mode 2, 2 drawSparks mode 1.
     */
    byte bonusType;
    int focusMode;
    int focusX;
    int focusY;
    /**
     * Archive and script of the map marked as the return point; mapCellX and mapCellY hold its
     * cell.
     */
    String labelA;
    String labelB;
    int mapCellX;
    int mapCellY;
    /**
     * Return-point step: -1 none, 0 marker placed, 1 and 2 while travelling out, 3 when the return
     * trip must place the hero at mapCellX, mapCellY. resumeGame, command 'g' and the return item
     * move it along.
     */
    int difficulty;
    /**
     * Bottom-line message shown while messageTimer is between 20 and 39.
     */
    String floatingText;
    /**
     * Counts the paints of the screen shake started when flagged is set.
     */
    int flashTick;
    boolean flagged;
    int turnCount;
    int actionCounter;
    /**
     * Thirty bag slots: item id or -1 when empty, with the paired quality 0..4 in bagQualities.
     */
    static byte[] bagItems;
    static byte[] bagQualities;
    static byte wornSlotCount;
    static byte[] wornItems;
    static byte[] wornQualities;
    /**
     * Experience threshold of the previous level; getNextLevelCost scales it to get the next one.
     */
    int baseCost;
    /**
     * Level of each skill by id; 0 or less means not learned.
     */
    static byte[] skillLevels;
    /**
     * Role label as stored in RLS, a name followed by a level; its first space-separated field is
     * the role name.
     */
    public static String playerTitle;
    /**
     * First bag slot holding item 0 or 1 (prevTabIndex) or item 2 or 3 (nextTabIndex), kept by
     * updateEquipStats for the * and # keys.
     */
    int prevTabIndex;
    int nextTabIndex;
    GridMenu mainMenu;
    GridMenu attributeMenu;
    GridMenu levelUpMenu;
    GridMenu gameMenu;
    GridMenu dialogBox;
    GridMenu actionMenu;
    GridMenu confirmPopup;
    GridMenu bagGrid;
    GridMenu wornGrid;
    GridMenu shopGrid;
    GridMenu infoMenu;
    GridMenu characterMenu;
    GridMenu helpMenu;
    GridMenu actionPanel;
    GridMenu helpPanel;
    GridMenu itemPanel;
    GridMenu listMenu;
    GridMenu optionMenu;
    GridMenu detailMenu;
    /**
     * Display time of the open dialog in milliseconds, compared with pendingTimer.
     */
    int dialogIndex;
    int pendingTimer;
    static String[] dialogLines;
    String sceneName;
    /**
     * Index of the next script line for stepScript; paint state 13 also draws it as loading
     * progress.
     */
    private static int loadProgress;
    /**
     * Line count that fills the loading bar: the index of the first '4' or 'I' line, or the whole
     * script when it has none.
     */
    public int labelIndex;
    /**
     * Script lines waiting to run, consumed from index loadProgress.
     */
    private static Vector pendingLines;
    /**
     * Script variables declared by command '7', each a name and an int; saveGame stores their
     * values by position.
     */
    public static Vector recordList;
    /**
     * Script runner state: 3 runs one line per frame, 4 pauses while something loads or a dialog
     * shows, 5 means the script is finished or none is active, which also lets bumps and triggers
     * start new scripts.
     */
    public static int gameMode;
    String currentScriptPath;
    boolean resistFlash;
    int resistX;
    int resistY;
    int resistTimer;
    /**
     * Quest kill counters: killCount counts towards maxCount (variable num) for missionId, and
     * currentCount is the figure shown in the task dialog.
     */
    int killCount;
    int currentCount;
    int maxCount;
    int missionId;
    /**
     * Copies of the script variables gs, state and is, taken by showDialog and onMonsterDefeated.
     */
    int gsValue;
    int stateValue;
    int isValue;
    /**
     * Set when the whole mapBuffer must be repainted, as after loading a map; updateViewport
     * clears it.
     */
    public boolean needsFullRedraw;
    /**
     * Set while loadVariables steps the script itself, so run does not step the same queue at the
     * same time.
     */
    boolean loading;
    /**
     * Tile column and row at which mapBuffer currently starts.
     */
    public int lastMapX;
    public int lastMapY;
    ForumCanvas subView;
    /**
     * Which purchase prompt state 26 shows: 1 not enough gold in the shop, 2 after the hero falls.
     */
    public byte menuMode2;
    /**
     * Destination number and the two message texts that sendSms uses for purchases.
     */
    String keyName;
    String keyValue;
    String confirmName;
    Image itemImage;

    static {
        int[] widthsA = { 12, 14, 12, 13, 12, 16, 13, 13 };
        int[] widthsB = { 12, 14, 8, 10, 16, 16, 16, 16 };
        // A permutation of 0..7, one entry per position. skillCellXs and skillCellYs also have 8
        // entries each.
        skillOrder = new int[] { 2, 0, 3, 5, 1, 4, 6, 7 };
        // Seven equipped-slot rectangles over the paper doll image, in slot order.
        wornCellXs = new int[] { 57, 73, 92, 57, 72, 90, 73 };
        wornCellYs = new int[] { 111, 100, 109, 144, 124, 145, 178 };
        wornCellWidths = new int[] { 13, 15, 14, 14, 17, 16, 15 };
        wornCellHeights = new int[] { 13, 15, 14, 19, 19, 16, 15 };
        skillCellXs = new int[] { 81, 81, 130, 117, 117, 143, 143, 143 };
        skillCellYs = new int[] { 139, 165, 109, 138, 165, 138, 165, 192 };
        // Eighteen shop cells; the two trailing -1 entries leave the last cells empty.
        shopItems = new byte[] { 0, 1, 2, 3, 4, 5, 7, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1 };
        // findSlotIndex returns the position of a group id here, which is the equipped slot.
        byteTableB = new byte[] { 3, 1, 2, 4, 5, 6, 7 };
        // Fifteen entries, one per place name; command '8' and showSceneSelect rely on that count.
        sceneFlags = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        placeNames = new String[] { "法师营地", "荒芜大地", "空旷大地", "血腥大地", "地之阴影", "暗黑洞穴",
                "群魔乱舞", "恐怖之源", "黄沙平原", "丘陵高地", "寂静之岭", "高原之巅",
                "空旷大厅", "风暴大厅", "邪恶王座" };
        // One value per statNames entry.
        scoreFigures = new int[3];
        network = new Network();
        // Placeholder rows; the splash load replaces each with arrays sized to its mask image.
        lightMasks = new int[6][1];
        lightBuffers = new int[6][1];
        lightWidths = new int[6];
        lightHeights = new int[6];
        slotTypes = new int[] { 2, 1, 3, 0, 1, 3, 1, 1, 0 };
        // Four flag bytes, replaced by the stored record when one exists.
        configData = new byte[4];
        frameColor = -2063597568;
        fillAlpha = 44;
        actorList = new Vector();
        effects = new Vector();
        // At most twenty distinct image strips can be cached between clearImageCache calls.
        cacheCapacity = 20;
        cacheKeys = new String[cacheCapacity];
        cacheImages = new Image[cacheCapacity][1];
        // Ten columns of two-byte signed values per row in both the skill and the item table.
        skillColumns = 10;
        skillValueBytes = 2;
        itemColumns = 10;
        itemValueBytes = 2;
        // wornItems and wornQualities are sized from wornSlotCount, so changing it changes both
        // lengths.
        wornSlotCount = 7;
        wornItems = new byte[wornSlotCount];
        wornQualities = new byte[wornSlotCount];
        playerTitle = "player";
    }

    /**
     * Builds the canvas in splash state: reads or creates the settings record, opens the resource
     * archives, loads the first splash image and starts the run loop, which loads the rest over
     * the following frames.
     */
    public GameScreen() {
        new String(" ");
        // Room for up to five spawn requests; see spawnUnits.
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
            // getRecord(1) relies on the first record of a store having id 1; this constructor
            // adds that only record when the store is new.
            RecordStore store = RecordStore.openRecordStore("ST", true);
            if (store.getNumRecords() > 0) {
                configData = store.getRecord(1);
            } else {
                configData[0] = 1;
                configData[1] = 1;
                configData[2] = 1;
                configData[3] = 1;
                store.addRecord(configData, 0, configData.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        // If the store cannot be opened the flags stay at zero, so every option reads as off.
        // These three archives stay open; backgroundLoader is opened later by loadAssets.
        assetLoader = new ResourceArchive("/co.pak", true);
        splashLoader = new ResourceArchive("/ma.pak", true);
        audioLoader = new ResourceArchive("/au.pak", true);
        splashImage = splashLoader.loadImage("/mo.png");
        // State 100 is the splash screen; run loads the remaining startup assets at fixed
        // fadeTimer values.
        screenState = 100;
        frameDelay = 80;
        // The thread starts before effectLayer is assigned; the splash state that runs first does
        // not use effectLayer.
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
        effectLayer = new SkillEffect(50);
    }

    /**
     * Each option setter flips one configData flag, applies it at once and rewrites the ST record
     * through saveSettings.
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
     * Overwrites record 1 of ST, which the constructor created; failures are ignored, and the
     * change then lasts only until the app exits.
     */
    private void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("ST", true);
            store.setRecord(1, configData, 0, configData.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Handles the new-role Form. A blank or already used name returns without leaving the Form;
     * otherwise the name becomes a new RLS record and the role list is rebuilt. Any other command
     * goes straight back to the canvas.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == confirmCommand) {
            String name = inputField.getString();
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
                    // Each RLS record is one UTF string whose first space-separated field is the
                    // role name, so "abc 3级" compares as "abc".
                    if (getField(data, 1, " ").equals(name)) {
                        store.closeRecordStore();
                        return;
                    }
                }
                store.closeRecordStore();
            } catch (Exception e) {}
            // The new record holds just the name; saveGame later rewrites it as name and level.
            saveRole(name, false, 0);
            loadRoleNames();
        }
        GameMidlet.display.setCurrent(this);
    }

    /**
     * Rewrites with data every RLS record whose first space-separated field equals name; saveGame
     * uses it to keep the level shown in the role list current. All records are read first, then
     * updated in place by id index + 1.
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
                    if (getField(roles[index], 1, " ").equals(name)) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        DataOutputStream dataOutput = new DataOutputStream(output);
                        dataOutput.writeUTF(data);
                        byte[] bytes = output.toByteArray();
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
     * Stores data as one UTF string: appended as a new record, or written over recordId when
     * update is set; errors are ignored.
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

    /**
     * Deletes a role: its RLS entry and its SCENE and SLIST stores. RLS is dropped entirely and
     * rebuilt from the remaining names, so those records get ids from 1 again in their old order.
     */
    public final void removeSave(String s1) {
        int kept = 0;
        try {
            RecordStore store;
            int numRecords;
            if ((numRecords = (store = RecordStore.openRecordStore("RLS", true)).getNumRecords()) <= 0) {
                store.closeRecordStore();
                return;
            }
            // saveNames has one slot fewer than the records read, so exactly one record must match
            // s1; the copy keeps every other record in order.
            saveNames = new String[numRecords - 1];
            for (int recordIndex = 0; recordIndex < numRecords; recordIndex++) {
                byte[] data = store.getRecord(recordIndex + 1);
                ByteArrayInputStream input = new ByteArrayInputStream(data);
                DataInputStream reader;
                String name = (reader = new DataInputStream(input)).readUTF();
                reader.close();
                input.close();
                if (!getField(name, 1, " ").equals(s1)) {
                    saveNames[kept] = name;
                    kept++;
                }
            }
            store.closeRecordStore();
            // Dropping the whole store rather than one record lets the rebuilt store use ids 1..n
            // again, which the loops here and in loadRoleNames read as consecutive.
            RecordStore.deleteRecordStore("RLS");
            try {
                RecordStore sceneStore;
                if ((sceneStore = RecordStore.openRecordStore(new StringBuffer().append("SCENE").append(s1).toString(),
                        true)).getNumRecords() <= 0) {
                    sceneStore.closeRecordStore();
                } else {
                    // The record is deleted before the store; an empty store is only closed.
                    sceneStore.deleteRecord(1);
                    sceneStore.closeRecordStore();
                    RecordStore.deleteRecordStore(new StringBuffer().append("SCENE").append(s1).toString());
                }
            } catch (Exception ex) {
                Exception exCopy = ex;
                ex.printStackTrace();
            }
            try {
                RecordStore sceneStore;
                (sceneStore = RecordStore.openRecordStore(new StringBuffer().append("SLIST").append(s1).toString(), true))
                        .closeRecordStore();
                // Opening with create set makes the store exist, so the delete that follows also
                // works for a role that never saved.
                RecordStore.deleteRecordStore(new StringBuffer().append("SLIST").append(s1).toString());
            } catch (Exception ex) {
                Exception exCopy = ex;
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            Exception exCopy = ex;
            ex.printStackTrace();
        }
        // Runs even when the deletion part failed; saveNames then holds what was copied before the
        // failure, and a null saveNames ends in the catch.
        try {
            RecordStore store = RecordStore.openRecordStore("RLS", true);
            for (int nameIndex = 0; nameIndex < saveNames.length; nameIndex++) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataOutputStream writer;
                (writer = new DataOutputStream(output)).writeUTF(saveNames[nameIndex]);
                byte[] bytes = output.toByteArray();
                store.addRecord(bytes, 0, bytes.length);
                writer.close();
                output.close();
            }
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Enters the title screen: creates the music player once and starts or stops it per the music
     * flag, reopens oe.pak, and loads the HUD and title images. Images already loaded are kept, so
     * after releaseResources has nulled them they are read again here.
     */
    public final void loadAssets() {
        if (GameCanvas.music == null) {
            GameCanvas.music = new SoundPlayer("/bg.mid", "audio/midi");
        }
        if (configData[0] == 1) {
            GameCanvas.music.play(true);
        } else {
            GameCanvas.music.stopPlayback();
        }
        if (backgroundLoader != null) {
            backgroundLoader = null;
        }
        // backgroundLoader may point at a map archive after play, so the title archive is opened
        // again on every call.
        backgroundLoader = new ResourceArchive("/oe.pak", true);
        backgroundImage = backgroundLoader.loadImage("/m.png");
        if (adImage == null) {
            adImage = backgroundLoader.loadImage("/ad.png");
        }
        if (statusBarImage == null) {
            statusBarImage = backgroundLoader.loadImage("/bar.png");
        }
        if (statusBarAltImage == null) {
            statusBarAltImage = backgroundLoader.loadImage("/bar1.png");
        }
        if (bluePotionIcon == null) {
            bluePotionIcon = backgroundLoader.loadImage("/blue.png");
        }
        if (redPotionIcon == null) {
            redPotionIcon = backgroundLoader.loadImage("/red.png");
        }
        if (cloudImage == null) {
            cloudImage = backgroundLoader.loadImage("/yun.png");
        }
        if (birdImages == null) {
            // Bird sheet cut into 20x15 frames; drawHud picks two frames per bird type.
            birdImages = splitImages(backgroundLoader.loadImage("/niao.png"), 20, 15);
        }
        if (buttonImage == null) {
            buttonImage = backgroundLoader.loadImage("/l.png");
        }
        statusBarImage.getHeight();
        if (itemIcons == null) {
            // Item icons, 16x16, indexed by item id in imagesFromIndices.
            itemIcons = splitImages(backgroundLoader.loadImage("/a.png"), 16, 16);
        }
        menuCursor = 0;
        // 101 is the title screen; the next key or tap builds the title menu.
        screenState = 101;
    }

    /**
     * Frame loop of the worker thread. Each pass steps the script (unless loadVariables is
     * stepping it), advances the three frame counters, does the work of the current state and
     * repaints synchronously, then yields until frameDelay ms have passed since the pass began. It
     * ends when screenState becomes -1.
     */
    public final void run() {
        while (screenState != -1) {
            long start = System.currentTimeMillis();
            // loadVariables steps the same queue on the thread that called loadGame; skipping here
            // keeps a line from being run twice.
            if (!loading) {
                stepScript();
            }
            fadeTimer++;
            messageTimer++;
            focusMode++;
            switch (screenState) {
                // Play: ambient motion, hero movement, rain, regeneration, effects and enemy AI,
                // in that order.
                case 11:
                    {
                        actionCounter++;
                        // While the flock is in the right half of the screen width windSpeed falls
                        // by 1 per frame, in the left half it rises by 2, and anywhere else it is
                        // reset to 0.
                        if (birdX > GameCanvas.screenWidth >> 1 && birdX < GameCanvas.screenWidth) {
                            windSpeed--;
                        } else if (birdX > 0 && birdX < GameCanvas.screenWidth >> 1) {
                            windSpeed += 2;
                        } else {
                            windSpeed = 0;
                        }
                        // windDrift swings back and forth while the birds are on screen. At the end
                        // of a frame it lies between -4 and 5, because the frame that reaches 6
                        // also turns it round.
                        if (birdX < GameCanvas.screenWidth && birdX > 0) {
                            if (!windReverse) {
                                windDrift++;
                                if (windDrift > 5) {
                                    windReverse = true;
                                }
                            }
                            if (windReverse) {
                                windDrift--;
                                if (windDrift < -3) {
                                    windReverse = false;
                                }
                            }
                        } else {
                            windDrift = 0;
                        }
                        // The cloud pair crosses from x -104 to 500 one pixel per frame; on wrap
                        // it gets a new height of 0..99 in map terms and a new offset for the
                        // second cloud of -79..79 across and -49..49 down.
                        if (cloudX > 500) {
                            cloudX = -104;
                            cloudY = (GameCanvas.random.nextInt() >>> 1) % 100 - cameraY;
                            cloudGapX = GameCanvas.random.nextInt() % 80;
                            cloudGapY = GameCanvas.random.nextInt() % 50;
                        } else {
                            cloudX++;
                        }
                        if (birdX < -300) {
                            // birdType 0..2 picks the flap frames through birdFrameOffsets; type 2
                            // also shows the lone bird.
                            birdType = (GameCanvas.random.nextInt() >>> 1) % 3;
                            // The birds respawn at the right screen edge in world coordinates,
                            // which is why cameraX is subtracted.
                            birdX = GameCanvas.screenWidth - cameraX;
                            birdY = (GameCanvas.random.nextInt() >>> 1) % GameCanvas.screenHeight - cameraY;
                        } else {
                            // The flock moves 10 px left per frame and drifts down by windSpeed.
                            birdX -= 10;
                            birdY += windSpeed;
                        }
                        // The lone bird moves half as fast and drifts by windDrift.
                        if (loneBirdX < 0) {
                            loneBirdX = GameCanvas.screenWidth - cameraX;
                            loneBirdY = (GameCanvas.random.nextInt() >>> 1) % GameCanvas.screenHeight - cameraY;
                        } else {
                            loneBirdX -= 5;
                            loneBirdY += windDrift;
                        }
                        updateGame();
                        effectLayer.updateRain();
                        // frameDelay must be at least 2, because frameDelay / 2 is used as a
                        // modulus. With frameDelay 100, MP is healed every 50 frames by
                        // hero.level + 1.
                        if (fadeTimer % (frameDelay / 2) == 0) {
                            healMp(hero.level + 1);
                        }
                        if (fadeTimer % 3 == 0) {
                            // Runs every third frame; an agility of 25 heals stamina by 3.
                            healStamina(hero.agility / 10 + 1);
                        }
                        // index-- after a removal makes the loop look at the element that slid
                        // into this position.
                        for (int index = 0; index < effects.size(); index++) {
                            SkillEffect effect;
                            if ((effect = (SkillEffect) effects.elementAt(index)).finished) {
                                effects.removeElementAt(index--);
                                System.gc();
                            } else {
                                effect.update();
                            }
                        }
                        try {
                            // index 0 is skipped
                            for (int index = 1; index < actorList.size(); index++) {
                                // Element 0 is the hero, which updateGame already ticked; only
                                // enemies on screen get their AI step. An exception ends the pass
                                // for this frame and the remaining units wait until the next one.
                                Unit unit = (Unit) actorList.elementAt(index);
                                if (isOnScreen(unit)) {
                                    updateEnemy(unit);
                                }
                            }
                            break;
                        } catch (Exception ex) {
                            break;
                        }
                    }
                // Case 11 ends with a break on both its normal and exception paths, so it never
                // falls into this case. pendingTimer counts the milliseconds the dialog has shown:
                // at 80 ms per frame a 1000 ms dialog closes on the 13th frame, at 1040 ms.
                case 14:
                    pendingTimer += frameDelay;
                    dialogBox.scroll();
                    if (pendingTimer >= dialogIndex) {
                        advanceState();
                    }
                    break;
                // Holds the loop for two seconds per pass while the connecting text shows;
                // handleCommand moves the screen on from this state.
                case 45:
                    try {
                        Thread.sleep(2000L);
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                case 100:
                    // resources are loaded step by step over several frames
                    if (fadeTimer == 10) {
                        splashImage = splashLoader.loadImage("/m8.png");
                    }
                    // Loads the six spell sheets m2..m7.png through the strip cache with their own
                    // cell sizes; sheets 4 and 6 are kept unrotated, the others with three turned
                    // copies each.
                    if (fadeTimer == 1) {
                        for (int spriteIndex = 2; spriteIndex < 8; spriteIndex++) {
                            boolean useFrame;
                            if (spriteIndex != 4 && spriteIndex != 6) {
                                useFrame = true;
                            } else {
                                useFrame = false;
                            }
                            SkillEffect.frameCache[spriteIndex] = loadTiles(assetLoader, new StringBuffer().append("/m").append(spriteIndex).append(".png").toString(),
                                    SkillEffect.sheetCellWidths[spriteIndex - 2], SkillEffect.sheetCellHeights[spriteIndex - 2], useFrame);
                        }
                    }
                    // Copies each light mask image into lightMasks as ARGB ints and allocates a
                    // matching work buffer in lightBuffers.
                    if (fadeTimer == 6) {
                        spellIcons = splitImages(assetLoader.loadImage("/mf.png"), 16, 16);
                        rainFrames = splitImages(assetLoader.loadImage("/rain.png"), 6, 12);
                        deadImages = splitImages(assetLoader.loadImage("/dead.png"), 39, 39);
                        for (int imageIndex = 0; imageIndex < 6; imageIndex++) {
                            Image image = assetLoader.loadImage(new StringBuffer().append("/ma").append(imageIndex).append(".png").toString());
                            lightWidths[imageIndex] = image.getWidth();
                            lightHeights[imageIndex] = image.getHeight();
                            lightMasks[imageIndex] = new int[lightWidths[imageIndex] * lightHeights[imageIndex]];
                            lightBuffers[imageIndex] = new int[lightWidths[imageIndex] * lightHeights[imageIndex]];
                            image.getRGB(lightMasks[imageIndex], 0, lightWidths[imageIndex], 0, 0, lightWidths[imageIndex], lightHeights[imageIndex]);
                        }
                    }
                    // Frees the splash image and its archive before loadAssets opens the title.
                    if (fadeTimer == 16) {
                        splashImage = null;
                        splashLoader = null;
                        loadAssets();
                    }
                    break;
                // The help text scrolls one step per frame only in menuMode 0 or 2.
                case 102:
                    if (menuMode != 2 && menuMode != 0) {
                        break;
                    }
                    helpPanel.scroll();
                    break;
                default:
                    break;
            }
            refreshScreen();
            // Busy wait that yields to other threads; a pass that took longer than frameDelay
            // simply lets the next one start at once.
            while (System.currentTimeMillis() - start < frameDelay) {
                Thread.yield();
            }
        }
    }

    /**
     * Width of s1 in pixels as the sum of each character's width in font.
     */
    public static final int measureText(String s1, Font font) {
        int width = 0;
        for (int index = 0; index < s1.length(); index++) {
            width += font.charWidth(s1.charAt(index));
        }
        return width;
    }

    /**
     * Skips null images, which images loaded on demand can still be.
     */
    public static final void drawImageIfPresent(Graphics graphics, Image image, int x, int y) {
        if (image != null) {
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // angle is 90, 180 or 270 degrees, or 8192 / 16384 for a horizontal / vertical flip
    public static final Image rotateImage(Image image, int angle) {
        // Each case copies the pixels out, moves them and builds a new image with alpha. For 90,
        // pixel (col,row) lands at (row, width-1-col) in an image height wide and width high, so
        // the top-right corner becomes the top-left; 270 sends (col,row) to (height-1-row, col).
        // Any other angle returns the input image.
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        int[] rotated = new int[width * height];
        switch (angle) {
            case 90:
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        rotated[(width - 1 - col) * height + row] = pixels[row * width + col];
                    }
                }
                image = Image.createRGBImage(rotated, height, width, true);
                break;
            case 180:
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                // Reversing the pixel order turns the image half round: index 0 ends at index
                // width*height-1.
                for (int row = 0; row < width * height; row++) {
                    rotated[width * height - row - 1] = pixels[row];
                }
                image = Image.createRGBImage(rotated, width, height, true);
                break;
            case 270:
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        rotated[col * height + (height - 1 - row)] = pixels[row * width + col];
                    }
                }
                image = Image.createRGBImage(rotated, height, width, true);
                break;
            // Flips in place by swapping mirrored pixels; with an odd width the middle column
            // stays put, and 16384 does the same for rows.
            case 8192:
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width / 2; col++) {
                        int temp = pixels[row * width + col];
                        pixels[row * width + col] = pixels[row * width + (width - col - 1)];
                        pixels[row * width + (width - col - 1)] = temp;
                    }
                }
                image = Image.createRGBImage(pixels, width, height, true);
                break;
            case 16384:
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int col = 0; col < width; col++) {
                    for (int row = 0; row < height / 2; row++) {
                        int temp = pixels[row * width + col];
                        pixels[row * width + col] = pixels[(height - 1 - row) * width + col];
                        pixels[(height - 1 - row) * width + col] = temp;
                    }
                }
                image = Image.createRGBImage(pixels, width, height, true);
                break;
            default:
                break;
        }
        return image;
    }

    /**
     * Rotates again on every call; nothing is cached.
     */
    public static final void drawRotatedImage(Graphics graphics, Image image, int x, int y, int angle) {
        graphics.drawImage(rotateImage(image, angle), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Walks the running total of groupSizes and returns the first group whose end passes value: 9
     * falls in group 1 (ids 7..9), 16 in group 4 (16..21). Values of 35 or more give -1, negative
     * ones group 0.
     */
    public final int segmentIndexFor(int value) {
        int total = 0;
        for (int index = 0; index < groupSizes.length; index++) {
            if ((total += groupSizes[index]) > value) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Builds the bag (kind 0) or the shop (any other kind) grid of 17-px cells inside the two
     * 64-px panels that paint state 24 draws either side of the screen centre: the bag on the
     * right with per-slot quality colours, the shop on the left.
     */
    private GridMenu createItemGrid(int kind) {
        GridMenu menu;
        if (kind == 0) {
            (menu = new GridMenu(imagesFromIndices(bagItems), GameCanvas.screenWidth / 2 + 5, (GameCanvas.screenHeight - 139) / 2 + 2, 5, 3)).colorCodes = bagQualities;
        } else {
            menu = new GridMenu(imagesFromIndices(shopItems), GameCanvas.screenWidth / 2 - 64 - 6, (GameCanvas.screenHeight - 139) / 2 + 2, 5, 3);
        }
        menu.cellWidth = 17;
        menu.cellHeight = 17;
        menu.border = 1;
        menu.framed = false;
        menu.autoCenter = false;
        menu.activate();
        menu.wrapAround = true;
        menu.resetSelection();
        return menu;
    }

    /**
     * Equipped-slot grid whose cells are placed by setCellBounds over the paper doll and coloured
     * by wornQualities.
     */
    private GridMenu createWornGrid() {
        GridMenu menu;
        (menu = new GridMenu(imagesFromIndices(wornItems), 0, 0, wornSlotCount, 1)).colorCodes = wornQualities;
        menu.setCellBounds(wornCellXs, wornCellYs, wornCellWidths, wornCellHeights);
        menu.framed = false;
        menu.autoCenter = false;
        menu.setVisible(true);
        menu.wrapAround = true;
        menu.highlightPulse = true;
        menu.resetSelection();
        return menu;
    }

    /**
     * Maps item ids to their icons; a negative id leaves a null cell. Every id must be below
     * itemIcons.length.
     */
    private Image[] imagesFromIndices(byte[] indices) {
        Image[] images = new Image[indices.length];
        for (int index = 0; index < indices.length; index++) {
            if (indices[index] >= 0) {
                images[index] = itemIcons[indices[index]];
            }
        }
        return images;
    }

    /**
     * Number of bag slots holding the id; drawHud adds ids 0 and 1, and ids 2 and 3, for the two
     * potion counters.
     */
    private int countByValue(int value) {
        int count = 0;
        for (int index = 0; index < bagItems.length; index++) {
            if (bagItems[index] == value) {
                count++;
            }
        }
        return count;
    }

    /**
     * Draws the text four times in outlineColor, shifted one pixel left, right, up and down, then
     * once in textColor on top.
     */
    public static final void drawOutlinedString(Graphics graphics, String s1, int x, int y, int outlineColor, int textColor) {
        graphics.setColor(outlineColor);
        graphics.drawString(s1, x - 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(s1, x + 1, y, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(s1, x, y - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(s1, x, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(textColor);
        graphics.drawString(s1, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // cuts a sheet into cells; pixels of the key colour become transparent
    public static final Image[] splitImages(Image image, int cellWidth, int cellHeight) {
        if (image == null) {
            return null;
        }
        // offset falls by cellWidth per cell, and cell n is drawn at srcX = offset % width, srcY =
        // offset / width * cellHeight, both zero or negative, so the sheet slides under the
        // scratch image until cell n sits at its origin. Width 64, cell 16: cell 5 has offset -80,
        // srcX -16 and srcY -cellHeight, which shows column 1 of row 1. The sheet width must be a
        // multiple of cellWidth.
        int offset = 0;
        int cols = image.getWidth() / cellWidth;
        int rows = image.getHeight() / cellHeight;
        Image[] images = new Image[cols * rows];
        int[] cellPixels = new int[cellWidth * cellHeight];
        // One scratch image serves every cell; it is filled white before each draw so no pixels of
        // the previous cell remain.
        Image cellImage = Image.createImage(cellWidth, cellHeight);
        int cellNo = 0;
        while (cellNo < cols * rows) {
            int srcX = offset % image.getWidth();
            int srcY = offset / image.getWidth() * cellHeight;
            Graphics graphics;
            (graphics = cellImage.getGraphics()).setColor(16777215);
            graphics.fillRect(0, 0, cellImage.getWidth(), cellImage.getHeight());
            graphics.drawImage(image, srcX, srcY, Graphics.TOP | Graphics.LEFT);
            cellImage.getRGB(cellPixels, 0, cellWidth, 0, 0, cellWidth, cellHeight);
            // Unrolled by ten; the loop after it handles the last length % 10 pixels.
            for (int group = 0; group < cellPixels.length / 10; group++) {
                int pixel = 10 * group;
                if (cellPixels[pixel] == GameCanvas.keyColor) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.keyColor) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.keyColor) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.keyColor) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.keyColor) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.keyColor) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.keyColor) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.keyColor) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.keyColor) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.keyColor) {
                    cellPixels[pixel] = 0;
                }
            }
            for (int index = cellPixels.length / 10 * 10; index < cellPixels.length; index++) {
                if (cellPixels[index] == GameCanvas.keyColor) {
                    cellPixels[index] = 0;
                }
            }
            images[cellNo] = Image.createRGBImage(cellPixels, cellWidth, cellHeight, true);
            cellNo++;
            offset -= cellWidth;
        }
        return images;
    }

    /**
     * Splits s1 into lines narrower than maxWidth in GameCanvas.font. Every '\n' ends a line and
     * is dropped; a character that brings the width to maxWidth or more starts the next line. With
     * 6-px characters and maxWidth 20, "abcd" gives "abc" and "d". An empty string gives one empty
     * line.
     */
    public static final String[] wrapText(String s1, int maxWidth) {
        int lineStart = 0;
        int lineWidth = 0;
        Vector vector = new Vector();
        // The added newline flushes the last line.
        String text = new StringBuffer().append(s1).append('\n').toString();
        for (int index = 0; index < text.length(); index++) {
            if ((lineWidth += GameCanvas.font.charWidth(text.charAt(index))) >= maxWidth || text.charAt(index) == '\n') {
                vector.addElement(new String(text.substring(lineStart, index)));
                lineStart = index;
                if (text.charAt(index) == '\n') {
                    lineStart++;
                }
                // The carried character is the first of the next line and counts toward it.
                lineWidth = lineStart > index ? 0 : GameCanvas.font.charWidth(text.charAt(index));
            }
        }
        String[] lines = new String[vector.size()];
        for (int index = 0; index < vector.size(); index++) {
            lines[index] = (String) vector.elementAt(index);
        }
        return lines;
    }

    /**
     * Starts a session for playerName: loads the sound effects once, reads the item and skill
     * tables and names, resets bag, equipped slots and skills, runs var.s to declare the script
     * variables, then restores the SLIST save and queues its map commands or queues start.s. The
     * run loop executes the queued lines afterwards.
     */
    public final void loadGame(boolean fromSave) {
        if (GameCanvas.spellSound1 == null) {
            GameCanvas.spellSound1 = new SoundPlayer("/m1.wav", "audio/x-wav");
        }
        if (GameCanvas.spellSound2 == null) {
            GameCanvas.spellSound2 = new SoundPlayer("/m2.wav", "audio/x-wav");
        }
        if (GameCanvas.spellSound3 == null) {
            GameCanvas.spellSound3 = new SoundPlayer("/m3.wav", "audio/x-wav");
        }
        if (GameCanvas.deathSound == null) {
            GameCanvas.deathSound = new SoundPlayer("/de.wav", "audio/x-wav");
        }
        if (audioLoader != null) {
            audioLoader = null;
            System.gc();
        }
        // Loading screen with an empty name while the tables are read; enterScene also locks input
        // until a script starts play.
        enterScene("");
        spriteData = backgroundLoader.readBytes("/x.spr");
        // The hero is rebuilt from the first unit record on every session.
        hero = new Unit(0, 0, 0);
        hero.team = 1;
        // Seeds the level-cost chain for the hero's starting level.
        baseCost = getNextLevelCost();
        itemData = backgroundLoader.readBytes("/arm.g");
        // The first two bytes of arm.g are the big-endian item count; getItemValue skips them.
        int armCount = itemData[0] << 8 | itemData[1] & 0xff;
        itemNames = new String[armCount];
        armFiles = new String[armCount];
        parseLabels("/arm.ini", armCount, itemNames, armFiles);
        skillData = backgroundLoader.readBytes("/sk.g");
        int skillCount = skillData[0] << 8 | skillData[1] & 0xff;
        characterDescriptions = new String[skillCount];
        skillDescriptions = new String[skillCount];
        parseLabels("/sk.ini", skillCount, characterDescriptions, skillDescriptions);
        cameraY = 0;
        cameraX = 0;
        difficulty = -1;
        mapCellY = -1;
        mapCellX = -1;
        // One level per skill id; skills 0 and 2 start learned and 2 is the selected spell.
        skillLevels = new byte[characterDescriptions.length];
        bagItems = new byte[30];
        bagQualities = new byte[30];
        for (int index = 0; index < bagItems.length; index++) {
            bagItems[index] = -1;
            bagQualities[index] = 0;
        }
        for (int index = 0; index < wornItems.length; index++) {
            wornItems[index] = -1;
            wornQualities[index] = 0;
        }
        for (int index = 1; index < characterDescriptions.length; index++) {
            skillLevels[index] = 0;
        }
        skillLevels[0] = 1;
        skillLevels[2] = 1;
        selectedSpell = 2;
        screenState = 13;
        refreshScreen();
        // Must run before restoreFromBytes, which writes saved values into the variable entries
        // that var.s declares.
        loadVariables();
        if (fromSave) {
            try {
                RecordStore store;
                // With no save record nothing is restored or queued and the method returns here.
                if ((store = RecordStore.openRecordStore(new StringBuffer().append("SLIST").append(playerName).toString(), true))
                        .getNumRecords() <= 0) {
                    gameMode = 3;
                    store.closeRecordStore();
                    return;
                }
                gameMode = 5;
                // Drops anything var.s left queued; restoreFromBytes then queues the map commands
                // M and 6.
                pendingLines.removeAllElements();
                enterScene("");
                refreshScreen();
                restoreFromBytes(store.getRecord(1));
                store.closeRecordStore();
            } catch (Exception ex) {}
            System.gc();
            gameMode = 3;
        } else {
            // New game: start.s comes from the shared asset archive and runs from its first line.
            loadScriptFile(assetLoader, "/start.s");
            gameMode = 3;
        }
        // The hero casts whichever spell selectedSpell names, from the save or the default 2.
        hero.spellSlot = selectedSpell;
    }

    // Splits a comma separated resource into alternating entries of the two arrays
    private void parseLabels(final String path, final int count, final String[] names, final String[] texts) {
        // names and texts must have room for every pair in the file; they are sized from the count
        // at the start of the matching .g table.
        final String text = GameScreen.backgroundLoader.readString(path);
        int field = 0;
        int start = 0;
        // Only text ending in a comma is kept. Even-numbered entries go to names and odd ones to
        // texts, so "a,b,c,d," gives names {a,c} and texts {b,d}.
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == ',') {
                if (field % 2 == 0) {
                    names[field / 2] = new String(text.substring(start, i));
                }
                else {
                    texts[field / 2] = new String(text.substring(start, i));
                }
                ++field;
                start = i + 1;
            }
        }
    }

    /**
     * Writes the whole session as one DataOutputStream blob to record 1 of SLIST+playerName, after
     * updating the role label with the level. The field order is a format shared with
     * restoreFromBytes: any field added, removed or moved here must change there at the same
     * place.
     */
    public final void saveGame() {
        this.replaceRole(String.valueOf(this.playerName) + " " + GameScreen.hero.level + "级", this.playerName);
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // Variable values are stored by position only, as a short count and one int each, so
            // var.s must declare the same variables in the same order when the save is read.
            dataOutputStream.writeShort(GameScreen.recordList.size());
            for (int i = 0; i < GameScreen.recordList.size(); ++i) {
                dataOutputStream.writeInt(((RecordEntry) GameScreen.recordList.elementAt(i)).value);
            }
            dataOutputStream.writeShort(this.cameraX);
            dataOutputStream.writeShort(this.cameraY);
            dataOutputStream.writeShort(GameScreen.hero.level);
            dataOutputStream.writeInt(GameScreen.hero.experience);
            dataOutputStream.writeInt(GameScreen.hero.gold);
            dataOutputStream.writeInt(this.baseCost);
            dataOutputStream.writeInt(GameScreen.hero.hp);
            dataOutputStream.writeInt(GameScreen.hero.maxHp);
            dataOutputStream.writeInt(GameScreen.hero.mp);
            dataOutputStream.writeInt(GameScreen.hero.maxMp);
            dataOutputStream.writeInt(GameScreen.hero.attack);
            dataOutputStream.writeInt(GameScreen.hero.defense);
            dataOutputStream.writeShort(GameScreen.hero.posX);
            dataOutputStream.writeShort(GameScreen.hero.posY);
            dataOutputStream.writeShort(GameScreen.hero.shiftX);
            dataOutputStream.writeShort(GameScreen.hero.shiftY);
            // Byte fields keep only the low 8 bits of the value.
            dataOutputStream.writeByte(GameScreen.hero.pose);
            dataOutputStream.writeInt(GameScreen.hero.stamina);
            dataOutputStream.writeInt(GameScreen.hero.maxStamina);
            dataOutputStream.writeShort(GameScreen.hero.attributePoints);
            dataOutputStream.writeShort(GameScreen.hero.skillPoints);
            dataOutputStream.writeShort(GameScreen.hero.strength);
            dataOutputStream.writeShort(GameScreen.hero.agility);
            dataOutputStream.writeShort(GameScreen.hero.vitality);
            dataOutputStream.writeShort(GameScreen.hero.energy);
            dataOutputStream.writeByte(GameScreen.hero.hitRate);

            // difficulty is written here and again after the map cell; restoreFromBytes reads both
            // and keeps the second.
            dataOutputStream.writeByte(this.difficulty);
            dataOutputStream.writeByte(GameScreen.selectedSpell);
            // One byte per skill with no count stored; restore reads skillLevels.length bytes,
            // which comes from sk.g.
            for (int j = 0; j < GameScreen.skillLevels.length; ++j) {
                dataOutputStream.writeByte(GameScreen.skillLevels[j]);
            }
            // Always exactly 30 equip/bag pairs, interleaved. bagItems and bagQualities must have
            // at least 30 entries.
            for (int k = 0; k < 30; ++k) {
                dataOutputStream.writeByte(GameScreen.bagItems[k]);
                dataOutputStream.writeByte(GameScreen.bagQualities[k]);
            }
            // Seven equipped slots, item then quality.
            for (int l = 0; l < GameScreen.wornItems.length; ++l) {
                dataOutputStream.writeByte(GameScreen.wornItems[l]);
                dataOutputStream.writeByte(GameScreen.wornQualities[l]);
            }
            // Strings are a length byte and then the bytes in the platform's default encoding; the
            // length is read back as a signed byte, so each string must stay at most 127 bytes.
            dataOutputStream.writeByte(this.mapFileName.getBytes().length);
            dataOutputStream.write(this.mapFileName.getBytes());
            dataOutputStream.writeByte(this.currentMap.getBytes().length);
            dataOutputStream.write(this.currentMap.getBytes());
            dataOutputStream.writeShort(this.mapCellX);
            dataOutputStream.writeShort(this.mapCellY);
            dataOutputStream.writeByte(this.difficulty);
            dataOutputStream.writeByte(this.labelA.getBytes().length);
            dataOutputStream.write(this.labelA.getBytes());
            dataOutputStream.writeByte(this.labelB.getBytes().length);
            dataOutputStream.write(this.labelB.getBytes());
            // Overwrites the save when one exists, otherwise creates it.
            final RecordStore open = RecordStore.openRecordStore("SLIST" + this.playerName, true);
            if (open.getNumRecords() > 0) {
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
     * Reads the saveGame blob back field by field into the hero, camera, tables and return-point
     * fields, keeps the saved camera and hero placement for resumeGame, and queues the commands
     * that reload the saved map. A read error stops the restore where it happened and is ignored.
     */
    public final void restoreFromBytes(final byte[] array) {
        try {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            final int short1 = dataInputStream.readShort();
            // Values go into existing entries by position; the stored count must not exceed
            // recordList.size().
            for (int i = 0; i < short1; ++i) {
                ((RecordEntry) GameScreen.recordList.elementAt(i)).value = dataInputStream.readInt();
            }
            this.cameraX = dataInputStream.readShort();
            this.cameraY = dataInputStream.readShort();
            GameScreen.hero.level = dataInputStream.readShort();
            GameScreen.hero.experience = dataInputStream.readInt();
            GameScreen.hero.gold = dataInputStream.readInt();
            this.baseCost = dataInputStream.readInt();
            GameScreen.hero.hp = dataInputStream.readInt();
            GameScreen.hero.maxHp = dataInputStream.readInt();
            GameScreen.hero.mp = dataInputStream.readInt();
            GameScreen.hero.maxMp = dataInputStream.readInt();
            GameScreen.hero.attack = dataInputStream.readInt();
            GameScreen.hero.defense = dataInputStream.readInt();
            GameScreen.hero.posX = dataInputStream.readShort();
            GameScreen.hero.posY = dataInputStream.readShort();
            GameScreen.hero.shiftX = dataInputStream.readShort();
            GameScreen.hero.shiftY = dataInputStream.readShort();
            GameScreen.hero.pose = dataInputStream.readByte();
            GameScreen.hero.stamina = dataInputStream.readInt();
            GameScreen.hero.maxStamina = dataInputStream.readInt();
            GameScreen.hero.attributePoints = dataInputStream.readShort();
            GameScreen.hero.skillPoints = dataInputStream.readShort();
            GameScreen.hero.strength = dataInputStream.readShort();
            GameScreen.hero.agility = dataInputStream.readShort();
            GameScreen.hero.vitality = dataInputStream.readShort();
            GameScreen.hero.energy = dataInputStream.readShort();
            GameScreen.hero.hitRate = dataInputStream.readByte();

            this.difficulty = dataInputStream.readByte();
            GameScreen.selectedSpell = dataInputStream.readByte();
            for (int j = 0; j < GameScreen.skillLevels.length; ++j) {
                GameScreen.skillLevels[j] = dataInputStream.readByte();
            }
            for (int k = 0; k < 30; ++k) {
                GameScreen.bagItems[k] = dataInputStream.readByte();
                GameScreen.bagQualities[k] = dataInputStream.readByte();
            }
            // Refreshes the cached potion slots once the bag is filled.
            this.updateEquipStats();
            for (int l = 0; l < GameScreen.wornItems.length; ++l) {
                GameScreen.wornItems[l] = dataInputStream.readByte();
                GameScreen.wornQualities[l] = dataInputStream.readByte();
            }
            final byte[] mapFileBytes = new byte[dataInputStream.readByte()];
            dataInputStream.read(mapFileBytes);
            this.mapFileName = new String(mapFileBytes);
            final byte[] mapPathBytes = new byte[dataInputStream.readByte()];
            dataInputStream.read(mapPathBytes);
            final String mapPath = new String(mapPathBytes);
            // initMap and the map script move the camera and hero while the map loads; these
            // copies let resumeGame put them back once hasSave is set.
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
            this.difficulty = dataInputStream.readByte();
            final byte[] labelABytes = new byte[dataInputStream.readByte()];
            dataInputStream.read(labelABytes);
            this.labelA = new String(labelABytes);
            final byte[] labelBBytes = new byte[dataInputStream.readByte()];
            dataInputStream.read(labelBBytes);
            this.labelB = new String(labelBBytes);
            // Restarts the queue: M reopens the saved map archive through enterMap and 6 starts
            // the saved map script.
            GameScreen.loadProgress = 0;
            this.addScriptLine("M" + this.mapFileName);
            this.addScriptLine("6" + mapPath);
            dataInputStream.close();
            byteArrayInputStream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Empties actorList too, so the hero must be added again, as initMap does, before units are
     * used. The cache arrays are dropped before gc so their images can be collected, then
     * recreated empty.
     */
    public static final void clearImageCache() {
        GameScreen.actorList.removeAllElements();
        GameScreen.cacheKeys = null;
        GameScreen.cacheImages = null;
        System.gc();
        GameScreen.cacheKeys = new String[GameScreen.cacheCapacity];
        GameScreen.cacheImages = new Image[GameScreen.cacheCapacity][1];
        GameScreen.cacheCount = 0;
    }

    /**
     * Image strips are cached by resource name. A hit returns the first stored entry whatever
     * cellWidth, cellHeight and rotated are now. There is no eviction, so more than cacheCapacity
     * distinct names overflows cacheKeys.
     */
    public static final Image[] loadTiles(final ResourceArchive archive, final String path, final int cellWidth, final int cellHeight, final boolean rotated) {
        int found = -1;
        byte index = 0;
        search:
        {
            while (index < GameScreen.cacheCount) {
                if (path.compareTo(GameScreen.cacheKeys[index]) == 0) {
                    found = index;
                    break search;
                }
                ++index;
            }
        }
        if (found == -1) {
            GameScreen.cacheKeys[GameScreen.cacheCount] = path;
            GameScreen.cacheImages[GameScreen.cacheCount] = splitImages(archive.loadImage(path), cellWidth, cellHeight);
            if (rotated) {
                // also keep copies rotated by 90, 180 and 270 degrees
                final int length = GameScreen.cacheImages[GameScreen.cacheCount].length;
                // The strip becomes four times as long: frames 0..n-1 unturned, then each turned
                // set in blocks of n, so frame i at k quarter turns sits at i + k * n.
                final Image[] turns = new Image[length * 4];
                for (int i = 0; i < length; ++i) {
                    turns[i] = GameScreen.cacheImages[GameScreen.cacheCount][i];
                    turns[i + length] = rotateImage(turns[i], 90);
                    turns[i + length * 2] = rotateImage(turns[i], 180);
                    turns[i + length * 3] = rotateImage(turns[i], 270);
                }
                GameScreen.cacheImages[GameScreen.cacheCount] = turns;
            }
            ++GameScreen.cacheCount;
            return GameScreen.cacheImages[GameScreen.cacheCount - 1];
        }
        return GameScreen.cacheImages[found];
    }

    /**
     * True only when the store holds a record; opening with create set leaves an empty store
     * behind for a name that had none.
     */
    private boolean hasSaveRecords(final String s) {
        try {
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
     * Experience needed for the next level. Levels 0..2 use fixed thresholds; later ones are a
     * falling percentage of baseCost, the previous threshold, which levelUp stores. With baseCost
     * 1000 at level 3 the cost is 1000*200/105 = 1904; at level 4 it is 1904*190/105 = 3445.
     */
    public final int getNextLevelCost() {
        if (GameScreen.hero.level == 0) {
            return 100;
        }
        if (GameScreen.hero.level == 1) {
            return 400;
        }
        if (GameScreen.hero.level == 2) {
            return 1000;
        }
        if (GameScreen.hero.level > 2 && GameScreen.hero.level < 7) {
            return this.baseCost * (200 - (GameScreen.hero.level - 3) * 10) / 105;
        }
        if (GameScreen.hero.level >= 7 && GameScreen.hero.level <= 10) {
            return this.baseCost * (170 - (GameScreen.hero.level - 6) * 8) / 105;
        }
        if (GameScreen.hero.level >= 11 && GameScreen.hero.level < 20) {
            return this.baseCost * (150 - (GameScreen.hero.level - 10) * 5) / 102;
        }
        if (GameScreen.hero.level >= 20 && GameScreen.hero.level < 30) {
            return this.baseCost * (130 - (GameScreen.hero.level - 19) * 2) / 105;
        }
        // From level 30 each threshold is 2% above the last.
        return this.baseCost * 102 / 100;
    }

    /**
     * Applies one level: stores this level's threshold as baseCost, raises the maxima and refills
     * them, grants 5 attribute points and 1 skill point, and saves.
     */
    public final void levelUp() {
        // Computed before level is incremented, so the cost uses the old level.
        this.baseCost = this.getNextLevelCost();
        // 3% more max HP, truncated: 100 becomes 103, while 20 stays 20.
        GameScreen.hero.maxHp = GameScreen.hero.maxHp * 103 / 100;
        GameScreen.hero.hp = GameScreen.hero.maxHp;
        GameScreen.hero.maxMp = GameScreen.hero.maxMp * 103 / 100;
        // mp is overwritten with the new maxMp, and stamina likewise with maxStamina.
        GameScreen.hero.mp = GameScreen.hero.maxMp;
        GameScreen.hero.maxStamina = GameScreen.hero.maxStamina * 105 / 100;
        GameScreen.hero.stamina = GameScreen.hero.maxStamina;
        GameScreen.hero.attributePoints += 5;
        ++GameScreen.hero.skillPoints;
        ++GameScreen.hero.level;
        if (GameScreen.hero.hitRate > 100) {
            GameScreen.hero.hitRate = 100;
        }
        // Every level-up writes the save at once.
        this.saveGame();
    }

    /**
     * Switches to another map archive: loading screen, drops tiles, effects, the strip cache and
     * actorList, and opens pendingMap as backgroundLoader so the following map commands read from
     * it. mapFileName keeps the name for saveGame.
     */
    public final void enterMap(final String pendingMap) {
        GameScreen.screenState = 13;
        this.pendingMap = pendingMap;
        this.clearTileCache();
        clearImageCache();
        GameScreen.backgroundLoader = null;
        System.gc();
        this.mapFileName = pendingMap;
        GameScreen.backgroundLoader = new ResourceArchive(pendingMap, true);
    }

    /**
     * First tile column in view: cameraX is zero or negative, so -50 with 16-px tiles gives column
     * 3. Before a map is loaded the tile width is 0 and the result 0; getViewRow works the same
     * way.
     */
    public final int getViewColumn() {
        if (this.tileWidth <= 0) {
            return 0;
        }
        return Math.abs(this.cameraX) / this.tileWidth;
    }

    public final int getViewRow() {
        if (this.tileHeight <= 0) {
            return 0;
        }
        return Math.abs(this.cameraY) / this.tileHeight;
    }

    /**
     * Columns to draw: one more than fit on screen, to cover a partly scrolled tile, except when
     * the map's right edge meets the screen edge exactly; getEndRow does the same for rows.
     */
    public final int getEndColumn() {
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

    /**
     * Row-major: cell index = mapWidth * row + column.
     */
    public final byte getCellByte(final int column, final int row, final int layer) {
        return this.getMapByte(this.mapWidth * row + column, layer);
    }

    public final byte getMapByte(final int cell, final int layer) {
        // The map data has a 4-byte header (width, height, tile width, tile height), then 2 bytes
        // per cell. layer picks byte 0 or 1 of the cell. Math.abs on -128 gives 128, which casts
        // back to -128.
        return (byte)Math.abs(this.mapData[cell * 2 + layer + 4]);
    }

    /**
     * Sequential reader used by initMap, advancing readPos.
     */
    public final byte readByte() {
        return this.mapData[this.readPos++];
    }

    /**
     * Loads a tile map from backgroundLoader and sets up the view: weather, an actorList holding
     * only the hero, header, trigger table, tileset and the two scroll buffers. gameMode is 4
     * while it runs and 3 after, so the script goes on with its next line.
     */
    public final boolean initMap(final String mapPath, final String tilesetPath) {
        GameScreen.gameMode = 4;
        this.cameraX = (this.cameraY = 0);
        this.needsFullRedraw = true;
        // The map is named after the script that issued the command; saveGame stores it and
        // command 'g' restarts it.
        this.currentMap = this.currentScriptPath;
        this.actionPanel = null;
        // On half the loads, depending on variable s, rain (s 1..3) or the other spark kind (s
        // 9..12) is turned on.
        final int variableValue = this.getVariableValue("s");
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
        this.triggerScripts = null;
        clearImageCache();
        this.entityCounter = 0;
        GameScreen.actorList.addElement(GameScreen.hero);
        GameScreen.hero.resetState();
        // Enemies are later scaled by the levels gained after this point.
        this.baseLevel = GameScreen.hero.level;
        this.readPos = 0;
        this.mapData = GameScreen.backgroundLoader.readBytes(mapPath);
        // Header bytes are signed, so width, height and tile sizes must each stay below 128.
        this.mapWidth = this.readByte();
        this.mapHeight = this.readByte();
        this.tileWidth = this.readByte();
        this.tileHeight = this.readByte();
        // Skips the cell grid. stepSize must stay 2 to match the fixed *2 in getMapByte.
        this.readPos += this.mapWidth * this.mapHeight * this.stepSize;
        final byte triggerCount = this.readByte();
        this.triggerScripts = new String[triggerCount];
        this.triggerCells = new int[triggerCount];
        int slot = 0;
        for (int i = 0; i < triggerCount; ++i) {
            // Each trigger: cell index as a big-endian 16-bit value, a name length byte, then the
            // name's bytes.
            final int cell = this.readByte() << 8 | (this.readByte() & 0xFF);
            final byte nameLength = this.readByte();
            this.triggerCells[slot] = cell;
            final String scriptName = new String(this.mapData, this.readPos, nameLength);
            this.readPos += nameLength;
            this.triggerScripts[slot] = scriptName;
            ++slot;
        }
        this.emptyTile = this.readByte();
        this.loadTileset(tilesetPath);
        // Both buffers are one tile larger than the screen so a part-scrolled edge tile fits;
        // lightImage is the one-row strip used while scrolling.
        this.viewCols = GameCanvas.screenWidth / this.tileWidth;
        this.maxScroll = GameCanvas.screenHeight / this.tileHeight;
        GameScreen.mapBuffer = Image.createImage((this.viewCols + 1) * this.tileWidth, (this.maxScroll + 1) * this.tileHeight);
        GameScreen.lightImage = Image.createImage((this.viewCols + 1) * this.tileWidth, this.tileHeight);
        GameScreen.gameMode = 3;
        return true;
    }

    /**
     * Drops effects and tile images before a new tileset is cut.
     */
    public final void clearTileCache() {
        GameScreen.effects.removeAllElements();
        this.tileImages = null;
        System.gc();
    }

    public final void loadTileset(final String path) {
        this.clearTileCache();
        this.tileImages = splitImages(GameScreen.backgroundLoader.loadImage(path), this.tileWidth, this.tileHeight);
        System.gc();
    }

    /**
     * First trigger bound to cell that has a script, or -1.
     */
    public final int findTrigger(final int cell) {
        for (int i = 0; i < this.triggerCells.length; ++i) {
            if (cell == this.triggerCells[i] && this.triggerScripts[i] != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True for key codes -6, KEY_NUM5 and -5, the keys that confirm a skill upgrade in state 28.
     */
    public static final boolean isSoftKey(final int key) {
        return key == -6 || key == KEY_NUM5 || key == -5;
    }

    /**
     * The action key: talk to a blocking unit outside combat, or use the spell in hero.spellSlot.
     * canMoveTo is called for its side effects: it sets blockerId, cursorIndex and engaged, which
     * the rest of the first test reads.
     */
    private void handleTileAction() {
        // Spells 5 and 7 in combat start the screen shake in paint.
        if ((GameScreen.hero.spellSlot == 5 || GameScreen.hero.spellSlot == 7) && GameScreen.inCombat) {
            this.flagged = true;
        }
        if (GameScreen.hero.actionState == 0) {
            // Facing a unit rather than terrain, outside combat, with a valid probed cell: that
            // unit's actionScript runs instead of a spell.
            if (!this.canMoveTo(GameScreen.hero) && !GameScreen.inCombat && !this.engaged && this.getActorById(this.blockerId) != null && this.cursorIndex >= 0 && this.cursorIndex < this.mapWidth * this.mapHeight) {
                if (this.getActorById(this.blockerId).actionScript != null) {
                    this.loadScriptFile(GameScreen.backgroundLoader, this.getActorById(this.blockerId).actionScript);
                }
                GameScreen.gameMode = 3;
                return;
            }
            // Outside combat only spells whose column 1 is 0 may be used.
            if (!GameScreen.inCombat && getSkillValue(GameScreen.hero.spellSlot, 1) != 0) {
                GameScreen.hero.showText("\u8fd9\u8fb9\u4e0d\u884c", 500);
                return;
            }
            if (GameScreen.hero.spellSlot >= 0) {
                final int tileInfo = getSkillValue(GameScreen.hero.spellSlot, 8);
                final int skillPower = this.getSkillPower(GameScreen.hero.spellSlot);
                // Column 8 equal to 1 marks a healing spell; it heals by the spell's power when mp
                // covers the cost in column 5.
                if (GameScreen.hero.mp >= getSkillValue(GameScreen.hero.spellSlot, 5) && tileInfo == 1) {
                    this.healHp(skillPower);
                }
                if (GameScreen.hero.spellSlot == 0 && GameScreen.hero.hp >= GameScreen.hero.maxHp) {
                    GameScreen.hero.showText("生命值已满", 500);
                }
                if (GameScreen.hero.spellSlot == 1 && !GameScreen.inCombat) {
                    GameScreen.hero.showText("\u8fd9\u8fb9\u4e0d\u884c", 500);
                }
                // In combat any spell starts the casting action; outside combat only spell 0. The
                // value passed with it comes from column 9.
                if (GameScreen.inCombat && GameScreen.hero.spellSlot != 0 || GameScreen.hero.spellSlot == 0) {
                    GameScreen.hero.startAction((byte)3, getSkillValue(GameScreen.hero.spellSlot, 9));
                }
            }
        }
    }

    /**
     * Uses up a bag slot: applies the item's bonus at the slot's quality, then empties the slot,
     * its icon and its quality.
     */
    public final void clearSlot(final int slot) {
        this.applyItemBonus(GameScreen.bagItems[slot], 1, slot);
        GameScreen.bagItems[slot] = -1;
        if (this.bagGrid != null) {
            this.bagGrid.images[slot] = null;
        }
        GameScreen.bagQualities[slot] = 0;
    }

    /**
     * Opens the pause menu in state 18 over the running map.
     */
    public final void showPauseMenu() {
        // Labels are copied so a menu never writes into the shared static array;
        // updateOptionLabels writes into option menu labels in place.
        final String[] array = new String[GameScreen.pauseMenuItems.length];
        for (int i = 0; i < GameScreen.pauseMenuItems.length; ++i) {
            array[i] = GameScreen.pauseMenuItems[i];
        }
        (this.gameMenu = new GridMenu(null, array, 22, 12, GameScreen.pauseMenuItems.length, 1, 110)).centerVertically();
        this.gameMenu.activate();
        this.gameMenu.setVisible(true);
        GameScreen.screenState = 18;
    }

    /**
     * Touch input, by screen state. A tap that leaves an open menu not hovered closes it; on the
     * title a tap opens the title menu, and title rows act like keyPressed in state 104.
     */
    public final void pointerPressed(final int menuCursor, final int n) {
        if (GameScreen.inputLocked) {
            return;
        }
        switch (GameScreen.screenState) {
            case 18: {
                this.gameMenu.handlePointer(menuCursor, n);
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
                final String[] array = new String[GameScreen.mainMenuItems.length];
                for (int i = 0; i < GameScreen.mainMenuItems.length; ++i) {
                    array[i] = GameScreen.mainMenuItems[i];
                }
                // Fixed position for touch; the key path in keyPressed 101 derives y from the
                // screen height.
                this.itemPanel = new GridMenu(null, array, 83, 191, GameScreen.mainMenuItems.length, 1, 60);
                this.itemPanel.textAlign = 1;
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
                    this.characterMenu.activate();
                    return;
                }
                break;
            }
            // A tap on the start-of-play help closes it and turns the help hint option off for
            // good.
            case 39: {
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

    public final void keyPressed(int keyCode) {
        // While inputLocked is set every key press is dropped, in every screen state.
        if (inputLocked) {
            return;
        }
        // Key codes are normalised by mapKeyCode; -1..-4 set the movement flags, -5 acts, -6 and
        // -7 open menus, and -7 or -11 close most menus.
        int key = GameCanvas.mapKeyCode(keyCode);
        switch (screenState) {
            case 11: {
                actionCounter = 0;
                switch (key) {
                    case -7: {
                        showPauseMenu();
                        break;
                    }
                    case -6: {
                        Image[] icons;
                        cursorLocked = true;
                        icons = splitImages(assetLoader.loadImage("/i.png"), 16, 16);
                        // Tab bar of five icons near the bottom; its selection reaches
                        // handleMenuEvent as mainMenu.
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
                        rightHeld = true;
                        break;
                    }
                    case -3: {
                        leftHeld = true;
                        break;
                    }
                    case -2: {
                        downHeld = true;
                        break;
                    }
                    case -1: {
                        upHeld = true;
                        break;
                    }
                    case KEY_NUM1:
                    case KEY_NUM2:
                    case KEY_NUM3:
                    case KEY_NUM4:
                    case KEY_NUM5:
                    case KEY_NUM6:
                    case KEY_NUM7:
                    case KEY_NUM8: {
                        int slot;
                        // Keys 49..56 ('1'..'8') map to slots 0..7, so skillLevels needs at least
                        // eight entries. An entry of 0 or less shows the notice instead of
                        // casting.
                        slot = key - KEY_NUM1;
                        if (skillLevels[slot] > 0) {
                            hero.spellSlot = slot;
                            messageTimer = 0;
                            handleTileAction();
                        } else {
                            hero.showText("魔法不足", 500);
                        }
                        break;
                    }
                    // # uses the first bag slot holding item 2 or 3, * the first holding 0 or 1;
                    // the slot indexes come from updateEquipStats, which runs again after each
                    // use.
                    case KEY_POUND: {
                        if (indexOfItem(2, 3) > -1) {
                            clearSlot(nextTabIndex);
                            updateEquipStats();
                        }
                        break;
                    }
                    case KEY_STAR: {
                        if (indexOfItem(0, 1) > -1) {
                            clearSlot(prevTabIndex);
                            updateEquipStats();
                        }
                        break;
                    }
                    // Key 0 toggles the minimap.
                    case KEY_NUM0: {
                        autoMode = !autoMode;
                        break;
                    }
                    // Key 9 opens the three-entry SMS purchase list in state 25.
                    case KEY_NUM9: {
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
            // State 12: any key returns to play.
            case 12: {
                gameMode = 3;
                screenState = 11;
                return;
            }
            // Timed dialog: these keys close it before its time runs out.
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
            // Tab bar: # shows the score screen with the current experience, level and gold; -7 or
            // -11 closes the bar.
            case 16: {
                mainMenu.handleKey(key);
                if (key == KEY_POUND) {
                    scoreFigures[0] = hero.experience;
                    scoreFigures[1] = hero.level;
                    scoreFigures[2] = hero.gold;
                    screenState = 40;
                    return;
                }
                if (key != -7 && key != -11) {
                    return;
                }
                mainMenu = null;
                screenState = 11;
                return;
            }
            // Status screen. attributeMenu shows either rows 0..6 (visibleRows 7) or rows 7..9
            // with the four allocation lines under them (visibleRows 3), and -6 switches. Only the
            // second layout takes up and down and spends a point.
            case 17: {
                if (attributeMenu.visibleRows == 3) {
                    if (key == -1 || key == -2) {
                        levelUpMenu.handleKey(key);
                    }
                    if (key == -4 || key == KEY_NUM5 || key == -5) {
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

            // Bag screen. An open item dialog takes every key; closing it gives focus back to the
            // grid it came from, found by comparing its labels with the static arrays by
            // reference, which works because showItemDialog passes those arrays themselves.
            case 24: {
                if (actionMenu != null) {
                    actionMenu.handleKey(key);
                    if (key != -7 && key != -11) {
                        return;
                    }
                    if (actionMenu.labels.equals(itemActions)) {
                        bagGrid.activate();
                    } else if (actionMenu.labels.equals(dropItems)) {
                        wornGrid.activate();
                    } else if (actionMenu.labels.equals(buyItems)) {
                        shopGrid.activate();
                    } else if (actionMenu.labels.equals(sellItems)) {
                        bagGrid.activate();
                    }
                    actionMenu = null;
                    return;
                }
                if (!inBattle) {
	                 // inBattle decides whether wornGrid or shopGrid sits beside bagGrid. -4 on
	                 // wornGrid moves focus to bagGrid before wornGrid also gets the key.
	                 if (wornGrid.isActive()) {
	                 	 if (key == -4) {
	                     bagGrid.activate();
	                 }
	                 wornGrid.handleKey(key);
	                 }
                } else {
                	if ( shopGrid.isActive()) {
                          shopGrid.handleKey(key);
                        }
                }
                if (bagGrid.isActive()) {
                    if (key == KEY_POUND) {
                        // sort slots in ascending order, empty slots (-1) last
                        int ext = 127;
                        // Empty slots become 127 so they sort after every real id, then turn back
                        // to -1 below; no item id may be 127. [5,-1,2] ends as [2,5,-1].
                        for (int k = 0; k < bagItems.length; ++k) {
                            if (bagItems[k] == -1) {
                                bagItems[k] = (byte) ext;
                            }
                        }
                        // Selection sort on bagItems; bagQualities gets the same swaps, so each
                        // bagQualities entry stays with its bagItems entry.
                        for (int k = 0; k < bagItems.length - 1; ++k) {
                            byte min = bagItems[k];
                            byte ext2 = bagQualities[k];
                            int index = k;
                            for (int j = k + 1; j < bagItems.length; ++j) {
                                if (bagItems[j] < min) {
                                    min = bagItems[j];
                                    index = j;
                                    ext2 = bagQualities[j];
                                }
                            }
                            bagQualities[index] = bagQualities[k];
                            bagQualities[k] = (byte) ext2;
                            bagItems[index] = bagItems[k];
                            bagItems[k] = (byte) min;
                        }
                        for (int k = 0; k < bagItems.length; ++k) {
                            if (bagItems[k] == ext) {
                                bagItems[k] = -1;
                            }
                        }
                        // The grid is rebuilt from the sorted arrays so icons and colours follow
                        // their items.
                        bagGrid = createItemGrid(0);
                        updateEquipStats();
                    }
                    bagGrid.handleKey(key);
                }
                if (key != -7 && key != -11) {
                    return;
                }
                // Leaving drops the images and panels and calls gc before returning. With
                // cursorLocked the tab bar is reopened; otherwise play resumes.
                paperDollImage = null;
                goldIcon = null;
                itemImage = null;
                bagGrid = null;
                wornGrid = null;
                shopGrid = null;
                inBattle = false;
                System.gc();
                if (mainMenu != null && !cursorLocked) {
                    screenState = 11;
                    mainMenu = null;
                    return;
                }
                if (mainMenu != null && cursorLocked) {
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
            // Purchase prompt: 35 (#) declines and 42 (*) sends the message. menuMode2 1 came from
            // the shop without enough gold, 2 from the hero falling.
            case 26: {
                switch (key) {
                    case 35: {
                        if (menuMode2 == 1) {
                            updateEquipStats();
                            actionMenu = null;
                            shopGrid.activate();
                            screenState = 24;
                            menuMode2 = 0;
                        } else if (menuMode2 == 2) {
                            screenState = 11;
                            loadScriptFile(assetLoader, "/end.s");
                            if (mainMenu != null) {
                                mainMenu = null;
                            }
                            if (hero.gold > 0) {
                                // Declining after defeat cuts gold to two thirds each time,
                                // e.g. 90 to 60. A value of 0 or less is left as it is.
                                hero.gold = hero.gold * 2 / 3;
                            }
                            menuMode2 = 0;
                            super.repaint();
                        }
                        break;
                    }
                    case 42: {
                        // After a sent message the selected shop item is added without paying and
                        // the bag icons are refreshed; if sendSms fails the prompt stays.
                        if (menuMode2 == 1) {
                            if ( sendSms(keyName, keyValue)) {
                                int index;
                                // shopItems is indexed by the shop row, so its order must match
                                // the shop list. The new bag entry's paired value starts at 0.
                                if ((index = addItem(shopItems[shopGrid.getSelectedIndex()], false)) >= 0) {
                                    bagQualities[index] = 0;
                                }
                                bagGrid.images = imagesFromIndices(bagItems);
                                updateEquipStats();
                                actionMenu = null;
                                shopGrid.activate();
                                screenState = 24;
                                menuMode2 = 0;
                            }
                            return;
                        }
                        // After a sent message the hero is revived on the spot at full HP.
                        if (menuMode2 == 2) {
                            if ( sendSms(keyName, confirmName)) {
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
            // Skills screen. With a popup open, a confirm key spends a skill point if the popup
            // says the skill can be raised; otherwise keys move the selection through skillOrder.
            case 28: {
                if (confirmPopup != null) {
                    if (isSoftKey(key) && hero.skillPoints > 0 && confirmPopup.labels[0].compareTo(upgradeMessages[0]) == 0) {
                        hero.skillPoints--;
                        // An entry at -1 is raised twice, -1 to 0 to 1, so an unlearned entry goes
                        // straight to level 1 for one skill point.
                        if (skillLevels[infoMenu.getSelectedIndex()] == -1) {
                            skillLevels[infoMenu.getSelectedIndex()]++;
                        }
                        skillLevels[infoMenu.getSelectedIndex()]++;
                        // Rebuilds the popup so it shows the new level and status.
                        showItemInfo();
                    }
                    if (key != -7 && key != -11) {
                        return;
                    }
                    confirmPopup = null;
                    // buildInfoPanel resets the selection, so it is saved and put back.
                    int selected = infoMenu.getSelectedIndex();
                    buildInfoPanel();
                    infoMenu.selected = selected;
                    infoMenu.activate();
                    return;
                } else {
                    infoMenu.handleKey(key);
                    int position = 0;
                    // Finds where the current selection sits in skillOrder. With no match it stays
                    // 0; with duplicates the last match wins.
                    for (int idx = 0; idx < skillOrder.length; ++idx) {
                        if (skillOrder[idx] == infoMenu.getSelectedIndex()) {
                            position = idx;
                        }
                    }
                    // Sideways keys step through skillOrder, clamped at both ends, and the
                    // selection is then set from skillOrder, never from a raw index.
                    if (key == -3 || key == KEY_NUM4) {
                        if (position > 0) {
                            --position;
                        }
                    }
                    if (key == -4 || key == KEY_NUM6) {
                        if (position < skillOrder.length - 1) {
                            ++position;
                        }
                    }
                    infoMenu.selected = skillOrder[position];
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
            // Help image: closing returns to whichever menu opened it; with none open it was shown
            // at the start of play, and closing then also turns the hint option off.
            case 39: {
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
                    // 45 before the exchange starts: a quick answer must not be overwritten
                    screenState = 45;
                    network.start();
                }
                // Leaving drops the score frames and returns to the tab bar.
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
                optionMenu.handleKey(key);
                // optionMenu is rechecked after handleKey before it is cleared and the title menu
                // regains focus.
                if ((key == -7 || key == -11) && optionMenu != null) {
                    optionMenu = null;
                    System.gc();
                    screenState = 104;
                    itemPanel.activate();
                    return;
                }
                break;
            }
            // Options opened from the pause menu return to it.
            case 49: {
                optionMenu.handleKey(key);
                if ((key == -7 || key == -11) && optionMenu != null) {
                    optionMenu = null;
                    System.gc();
                    screenState = 18;
                    gameMenu.activate();
                    return;
                }
                break;
            }
            case 50: {
                detailMenu.handleKey(key);
                if (key != -7 && key != -11) {
                    return;
                }
                detailMenu = null;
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
                    restoreState();
                }
                return;
            }
            case 101: {
                String[] buttons = new String[mainMenuItems.length];
                for (int idx = 0; idx < mainMenuItems.length; ++idx) {
                    buttons[idx] = mainMenuItems[idx];
                }
                // Example: screenHeight 208 gives (208 - 104) / 2 + 47 = 99, less baseOffset.
                itemPanel = new GridMenu(null, buttons, 23, (screenHeight - 104) / 2 + 47 - baseOffset, mainMenuItems.length, 1, 60);
                itemPanel.textAlign = 1;
                // bj.png replaces the title picture while the menu shows; leaving the menu loads
                // m.png again.
                backgroundImage = backgroundLoader.loadImage("/bj.png");
                screenState = 104;
                return;
            }
            // Help text: keys reach it only in menuMode 0 or 2; -7 or -11 returns to the help
            // list.
            case 102: {
                if (menuMode == 2 || menuMode == 0) {
                    helpPanel.handleKey(key);
                    if (key == -7 || key == -11) {
                        helpPanel = null;
                        screenState = 41;
                    }
                }

                super.repaint();
                super.serviceRepaints();
                break;
            }
            // Title menu: -6, -5 or 5 acts on the row under the cursor.
            case 104: {
                itemPanel.handleKey(key);
                menuCursor = itemPanel.getSelectedIndex();
                switch (key) {
                    case -6:
                    case -5:
                    case KEY_NUM5: {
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
                                optionMenu = new GridMenu(null, buttons, 22, 100, buttons.length, 1, 120);
                                updateOptionLabels();
                                optionMenu.centerHorizontally();
                                optionMenu.activate();
                                optionMenu.setVisible(true);
                                screenState = 48;
                                return;
                            }
                            case 3: {
                                screenState = -1;
                                GameMidlet.quit();
                            }
                            return;
                        }
                        return;
                    }
                    case -11:
                    case -7: {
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
    /**
     * Builds the role list: a new-role row, then one row per RLS record holding a name and level
     * label. On any store error only the new-role row remains.
     */
    private void loadRoleNames() {
        String[] list = new String[]{"新建角色"};
        try {
            RecordStore rms = RecordStore.openRecordStore("RLS", true);
            if (rms.getNumRecords() > 0) {
                list = new String[rms.getNumRecords() + 1];
                list[0] = "新建角色";
                for (int i = 0; i < rms.getNumRecords(); i++) {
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
        // Swapping list[i] with list[len - i] up to len / 2 reverses entries 1..len-1 and leaves
        // entry 0 alone: [new, a, b, c] becomes [new, c, b, a].
        for (int i = 1; i <= len / 2; i++) {
            String temp = list[i];
            list[i] = list[len - i];
            list[len - i] = temp;
        }

        // At most five rows show at once.
        int maxRows = list.length;
        if (maxRows > 5) {
            maxRows = 5;
        }
        characterMenu = new GridMenu("\u9009\u62e9\u89d2\u8272", list, 0, 0, maxRows, 1, screenWidth - 40);
        characterMenu.textAlign = 1;
        characterMenu.centerVertically();
        characterMenu.activate();
    }

    /**
     * Any release clears every movement and fire flag, even if another key is still down.
     */
    protected final void keyReleased(int keyCode) {
        anyKeyHeld = false;
        leftHeld = false;
        rightHeld = false;
        downHeld = false;
        upHeld = false;
        fireHeld = false;
    }

    /**
     * The factor is percent plus a random offset strictly between -spread and spread, in percent.
     * Example: value 200, percent 100, spread 10 gives 182..218. spread must not be 0, since % by 0
     * throws.
     */
    private int randomizedValue(int value, int percent, int spread) {
        return  Math.abs(value *  (percent + GameCanvas.random.nextInt() % spread) / 100);
    }

    /**
     * Resolves a melee contact for monster, which may be a hero-side unit. A copy with double
     * moveStep probes whether it touches another unit, and canMoveTo names that unit in blockerId.
     * A hero-side unit hits it with hero.attack; any other unit hurts the hero unless terrain
     * stopped the probe.
     */
    public final void applyMonsterAttack(Unit monster) {
        Unit attacker;
        (attacker = new Unit(monster)).moveStep = attacker.moveStep * 2;

        // Acts only when the doubled step is blocked and blockerId holds a nonzero actor id.
        if (!canMoveTo(attacker) && blockerId > 0) {
            Unit target = getActorById(blockerId);
            if (attacker.team == 1 && blockerId > 0) {
                if (target.attack > 0) {
                    // Hides the HP bar of a unit that can fight back.
                    target.hideHpBar();
                }

                // Roll is 1..100 (abs of a value in -99..99, plus 1), so hitRate acts as a
                // percent hit chance: 30 hits on rolls 1..30, about 30% of the time.
                if ((Math.abs(GameCanvas.random.nextInt() % 100) + 1) <= hero.hitRate) {
                    target.hp -= hero.attack;
                }

                if (target.hp <= 0) {
                    onMonsterDefeated(target,blockerId);
                    return;
                }
            } else if (hero.hp >= 0 && !engaged) {
                // Damage is the target's attack less a third of hero.defense; if that is
                // not positive it falls back to a third of attack. Example: 12 - 45/3 = -3,
                // so 12/3 = 4 is used.
                int val2 = target.attack - hero.defense / 3;
                if (val2 <= 0){
                    val2 = target.attack / 3;
                }

                    // nextInt() % 2 is -1, 0 or 1, so the hit lands unless the remainder is
                    // exactly 1, about three times in four. Spell 1 cuts the damage to a fifth: 20
                    // becomes 4.
                    if (GameCanvas.random.nextInt() % 2 != 1) {
                        attacked = true;
                        if (hero.spellSlot == 1){
                            hero.hp  -= val2 / 5;
                        }else 
                        hero.hp -= val2;
                    }
                   checkDefeat();
            } else {
                // The hero is already down or terrain stopped the probe: the hit flash stops.
                attacked = false;
            }
        }
    }

    /**
     * Only hp below 0 opens the revive prompt (state 26, menuMode2 2); exactly 0 does not.
     */
    public final void checkDefeat() {
        if (hero.hp < 0) {
            screenState = 26;
            menuMode2 = 2;
        }
    }

    /**
     * Handles a kill: quest progress, the death animation, a random drop or gold, experience, the
     * unit's script, a death effect, removal and a possible level-up. The variables gs, num,
     * missid, is and state must be declared by var.s, since setVariable fails on unknown names.
     */
    public final void onMonsterDefeated(Unit entity, int entityIndex) {
        // 1. 检查任务击杀进度（killCount vs maxCount）
        gsValue = getVariableValue("gs");
        maxCount = getVariableValue("num");
        missionId = getVariableValue("missid");
        setVariable("is",0);
        // Quest stages are the odd gs values 1, 3, 5, 7 and 9, each counting one unit type (5, 8,
        // 20, 25, 26); reaching num kills moves gs to the next even value and sets state to 1.
        // With gs 1 and num 8 the eighth type-5 kill sets gs to 2.
        if(gsValue==1){
            if(entity.unitType==5){
                killCount++;
                currentCount++;
                System.out.println("npcNum="+killCount);
                if(killCount>=maxCount){
                    killCount = 0;
                    currentCount = maxCount;
                    setVariable("gs",2);
                    setVariable("state",1);
                    messageTimer = 20;
                    floatingText = "此任务已完成";
                }
            }
        }
        if(gsValue==3){
            if(entity.unitType==8){
                killCount++;
                currentCount++;
                System.out.println("npcNum=="+killCount);
                if(killCount>=maxCount){
                    killCount = 0;
                    currentCount = maxCount;
                    setVariable("gs",4);
                    setVariable("state",1);
                    messageTimer = 20;
                    floatingText = "此任务已完成";
                }
            }
        }
        if(gsValue==5){
            if(entity.unitType==20){
                killCount++;
                currentCount++;
                System.out.println("npcNum=="+killCount);
                if(killCount>=maxCount){
                    killCount = 0;
                    currentCount = maxCount;
                    setVariable("gs",6);
                    setVariable("state",1);
                    messageTimer = 20;
                    floatingText = "此任务已完成";
                }
            }
        }
        if(gsValue==7){
            if(entity.unitType==25){
                killCount++;
                currentCount++;
                System.out.println("npcNum=="+killCount);
                if(killCount>=maxCount){
                    killCount = 0;
                    currentCount = maxCount;
                    setVariable("gs",8);
                    setVariable("state",1);
                    messageTimer = 20;
                    floatingText = "此任务已完成";
                }
            }
        }
        if(gsValue==9){
            if(entity.unitType==26){
                killCount++;
                currentCount++;
                System.out.println("npcNum=="+killCount);
                if(killCount>=maxCount){
                    killCount = 0;
                    currentCount = maxCount;
                    setVariable("gs",10);
                    setVariable("state",1);
                    messageTimer = 20;
                    floatingText = "此任务已完成";
                }
            }
        }
        // 2. 随机掉落（按unitType分层）
        byte dropItemId = 0;
        int dropTier = 0;

        // Death animation at the unit's screen centre; focusMode restarts at 0 as its frame
        // counter.
        playerReady = true;
        focusMode = 0;
        focusX = entity.posX + cameraX + entity.width / 2;    // 跟随entity位置
        focusY = entity.posY + cameraY + entity.height / 2;


        // unitType >= 13
        if (entity.unitType >= 13) {
            // Units of type 13 and up drop on rolls 31..99 a legendary item, at tier 4 on second
            // rolls below 40.
            if (Math.abs(random.nextInt() % 100) > 30) {
                dropItemId = legendaryDrops[Math.abs(random.nextInt() % legendaryDrops.length)];
                if (Math.abs(random.nextInt() % 100) < 40) {
                    dropTier = 4;
                }
                // The tier is written only when addItem returns a slot of zero or more. A negative
                // slot leaves bagQualities untouched, but the pickup text is still shown.
                int slot = addItem(dropItemId, false);
                if (slot >= 0) {
                    bagQualities[slot] = (byte) dropTier;
                }
                messageTimer = 20;
                floatingText = new StringBuffer().append("得到:").append(itemNames[dropItemId]).toString();
            }
        }
        // unitType 10~12
        else if (entity.unitType >= 10) {
            // Types 10..12 drop on rolls 51..99 an item from buffSkillIds, at tier 3 on second
            // rolls below 50.
            if (Math.abs(random.nextInt() % 100) > 50) {
                dropItemId = buffSkillIds[Math.abs(random.nextInt() % buffSkillIds.length)];
                if (Math.abs(random.nextInt() % 100) < 50) {
                    dropTier = 3;
                }
                int slot = addItem(dropItemId, false);
                if (slot >= 0) {
                    bagQualities[slot] = (byte) dropTier;
                }
                messageTimer = 20;
                floatingText = new StringBuffer().append("得到:").append(itemNames[dropItemId]).toString();
            }
        }
        // unitType < 10
        else {
            // Below type 10: rolls 90..99 may give an item, 0..9 give gold and the rest nothing.
            // In the item band a second roll below 10 gives one of the first six ids of group 0
            // and one above 95 a level-tiered item.
            int dropRoll = Math.abs(random.nextInt() % 100);
            if (dropRoll >= 90) {
                // 10%掉落
                int subRoll = Math.abs(random.nextInt() % 100);
                if (subRoll < 10) {
                    messageTimer = 20;
                    dropItemId = (byte) getGroupOffset(0, Math.abs(random.nextInt() % 6));
                    addItem(dropItemId, false);
                    floatingText = new StringBuffer().append("得到:").append(itemNames[dropItemId]).toString();
                } else if (subRoll > 95) {
                    // 根据角色等级分层掉落
                    int tierRoll = Math.abs(random.nextInt() % 100);
                    int rarityTier = 0;
                    // hero.level is the value shown as the level in getStatusLines. Tier
                    // splits by bracket (common/second/third/legendary) are: up to 10: 80/12/5/3;
                    // up to 25: 65/20/10/5; up to 45: 40/30/20/10; above: 30/30/25/15.
                    if (hero.level <= 10) {
                        // 等级 10及以下
                        if (tierRoll < 80) {
                            dropItemId = commonDrops[Math.abs(random.nextInt() % commonDrops.length)];
                            // Without Math.abs any negative remainder also passes, so this holds
                            // for about 70 rolls in 100.
                            if (random.nextInt() % 100 < 40) rarityTier = 1;
                        } else if (tierRoll < 92) {
                            dropItemId = activeSkillIds[Math.abs(random.nextInt() % activeSkillIds.length)];
                            if (random.nextInt() % 100 < 40) rarityTier = 2;
                        } else if (tierRoll < 97) {
                            dropItemId = buffSkillIds[Math.abs(random.nextInt() % buffSkillIds.length)];
                            if (random.nextInt() % 100 < 40) rarityTier = 3;
                        } else {
                            dropItemId = legendaryDrops[Math.abs(random.nextInt() % legendaryDrops.length)];
                            if (random.nextInt() % 100 < 40) rarityTier = 4;
                        }
                    } else if (hero.level <= 25) {
                        // 等级 11-25
                        if (tierRoll < 65) {
                            dropItemId = commonDrops[Math.abs(random.nextInt() % commonDrops.length)];
                            if (random.nextInt() % 100 < 40) rarityTier = 1;
                        } else if (tierRoll < 85) {
                            dropItemId = activeSkillIds[Math.abs(random.nextInt() % activeSkillIds.length)];
                            if (random.nextInt() % 100 < 40) rarityTier = 2;
                        } else if (tierRoll < 95) {
                            dropItemId = buffSkillIds[Math.abs(random.nextInt() % buffSkillIds.length)];
                            if (random.nextInt() % 100 < 40) rarityTier = 3;
                        } else {
                            dropItemId = legendaryDrops[Math.abs(random.nextInt() % legendaryDrops.length)];
                            if (random.nextInt() % 100 < 40) rarityTier = 4;
                        }
                    } else if (hero.level <= 45) {
                        // 等级 26-45
                        if (tierRoll < 40) {
                            dropItemId = commonDrops[Math.abs(random.nextInt() % commonDrops.length)];
                            if (random.nextInt() % 100 < 40) rarityTier = 1;
                        } else if (tierRoll < 70) {
                            dropItemId = activeSkillIds[Math.abs(random.nextInt() % activeSkillIds.length)];
                            if (random.nextInt() % 100 < 40) rarityTier = 2;
                        } else if (tierRoll < 90) {
                            dropItemId = buffSkillIds[Math.abs(random.nextInt() % buffSkillIds.length)];
                            if (random.nextInt() % 100 < 40) rarityTier = 3;
                        } else {
                            dropItemId = legendaryDrops[Math.abs(random.nextInt() % legendaryDrops.length)];
                            if (random.nextInt() % 100 < 40) rarityTier = 4;
                        }
                    } else {
                        // 等级 46+
                        if (tierRoll < 30) {
                            dropItemId = commonDrops[Math.abs(random.nextInt() % commonDrops.length)];
                            if (random.nextInt() % 100 < 40) rarityTier = 1;
                        } else if (tierRoll < 60) {
                            dropItemId = activeSkillIds[Math.abs(random.nextInt() % activeSkillIds.length)];
                            if (random.nextInt() % 100 < 40) rarityTier = 2;
                        } else if (tierRoll < 85) {
                            dropItemId = buffSkillIds[Math.abs(random.nextInt() % buffSkillIds.length)];
                            if (random.nextInt() % 100 < 40) rarityTier = 3;
                        } else {
                            dropItemId = legendaryDrops[Math.abs(random.nextInt() % legendaryDrops.length)];
                            if (random.nextInt() % 100 < 40) rarityTier = 4;
                        }
                    }
                    int slot = addItem(dropItemId, false);
                    if (slot >= 0) {
                        bagQualities[slot] = (byte) rarityTier;
                    }
                    messageTimer = 20;
                    floatingText = new StringBuffer().append("得到:").append(itemNames[dropItemId]).toString();
                }
            }
            // 10%给金币
            else if (dropRoll < 10) {
                int goldAmount = randomizedValue(entity.attack, 60, 30);
                // Gold is accumulated in hero.gold.
                hero.gold += goldAmount;
                messageTimer = 20;
                floatingText = new StringBuffer().append("得到:").append(goldAmount).append("金币").toString();
            }
        }

        // 3. 奖励经验
        hero.experience += entity.maxHp/2;

        // 4. 加载掉落脚本
        if (entity != null) {
            loadScriptFile(backgroundLoader, entity.actionScript);
        }

        // 5. 怪物死亡特效
        entity.spellSlot = -1;

        SkillEffect effect = new SkillEffect((byte) 0, entity, this, entity.posX + entity.width / 2, entity.posY + entity.height / 2);
        effects.addElement(effect);

        hero.actionState = 0;
        removeActor(entityIndex);

         //6. 升级检查
        if (hero.experience >= getNextLevelCost()) {
            levelUp();
        }
    }
    /** 获取分组偏移 */
    private int getGroupOffset(int group, int index) {
        int offset = 0;
        for (int g = 0; g < group; g++) {
            offset += groupSizes[g];
        }
        return offset + index;
    }
    /** 获取 装备数据 */
    public static final int getItemValue(int row, int col, int mode) {
        // Records are itemValueBytes wide, itemColumns per row, and one record is skipped at the
        // start. With 4 columns and 2 bytes, row 1 col 2 starts at 8 + 4 + 2 = 14.
        int offset = row * itemColumns * itemValueBytes + col * itemValueBytes + 1 * itemValueBytes;
        int rawValue = (itemData[offset] << 8) | (itemData[offset + 1] & 0xff);

        switch (mode) {
            case 1:
                return rawValue * 110 / 100;
            case 2:
                return rawValue * 118 / 100;
            case 3:
                return rawValue * 130 / 100;
            case 4:
                return rawValue * 150 / 100;
            default:
                return rawValue;
        }
    }
    /** 获取 技能数据 */
    public static final int getSkillValue(int row, int col) {
        // Same layout as getItemValue, but driven by skillColumns/skillValueBytes over skillData,
        // and with no scaling.
        int offset = row * skillColumns * skillValueBytes + col * skillValueBytes + 1 * skillValueBytes;
        return (skillData[offset] << 8) | (skillData[offset + 1] & 0xff);
    }
    /** 加载信息面板 */
    private void buildInfoPanel() {
        Image[] cellImgs = this.spellIcons;
        int[] cols = new int[8];
        for (int i = 0; i < cols.length; i++) cols[i] = 15;

        infoMenu = new GridMenu(cellImgs, 0, 0, cols.length, 1);
        infoMenu.setCellBounds(skillCellXs, skillCellYs, cols, cols);
        infoMenu.resetSelection();
        infoMenu.framed = false;
        infoMenu.highlightPulse = true;
        infoMenu.setVisible(true);
        infoMenu.activate();
    }

    /** 获取完整的属性 */
    private String[] getStatusLines() {
        String[] lines = new String[attributeItems.length];

        lines[0] = new StringBuffer().append(attributeItems[0]).append(":").append(hero.level).toString();
        lines[1] = new StringBuffer().append(attributeItems[1]).append(":").append(hero.experience).toString();
        lines[2] = new StringBuffer().append(attributeItems[2]).append(":").append(getNextLevelCost()).toString();
        lines[3] = new StringBuffer().append(attributeItems[3]).append(":").append(hero.hp).append("/").append(hero.maxHp).toString();
        lines[4] = new StringBuffer().append(attributeItems[4]).append(":").append(hero.mp).append("/").append(hero.maxMp).toString();
        lines[5] = new StringBuffer().append(attributeItems[5]).append(":").append(hero.stamina).append("/").append(hero.maxStamina).toString();

        int bonus = 0;
        if (getSkillValue(hero.spellSlot, 1) == 2) {
            bonus = getSkillPower(hero.spellSlot);
        }
        // Damage is shown as 80%..120% of attack, each end plus the bonus. For example, 50
        // with bonus 5 shows 45-65.
        lines[6] = new StringBuffer().append(attributeItems[6]).append(":")
                .append(hero.attack * 80 / 100 + bonus).append("-")
                .append(hero.attack * 120 / 100 + bonus).toString();

        lines[7] = new StringBuffer().append(attributeItems[7]).append(":").append(hero.defense).toString();
        lines[8] = new StringBuffer().append(attributeItems[8]).append(":").append(hero.hitRate).append("%").toString();
        lines[9] = new StringBuffer().append(attributeItems[9]).append(":").append(hero.attributePoints).toString();

        return lines;
    }

    /** 获取系数增减 */
    private String[] getStatAllocLines() {
        // Lines follow attributeNames order: strength, agility, vitality, energy.
        String[] lines = new String[attributeNames.length];

        lines[0] = new StringBuffer().append(attributeNames[0]).append(" - ").append(hero.strength).toString();
        lines[1] = new StringBuffer().append(attributeNames[1]).append(" - ").append(hero.agility).toString();
        lines[2] = new StringBuffer().append(attributeNames[2]).append(" - ").append(hero.vitality).toString();
        lines[3] = new StringBuffer().append(attributeNames[3]).append(" - ").append(hero.energy).toString();

        return lines;
    }

    /** 初始化界面 */
    private void initScreen() {
        // The p.png background and the bag menu are loaded only outside battle. bagGrid is rebuilt
        // every time.
        if (!inBattle) {
            paperDollImage = assetLoader.loadImage("/p.png");
        }
        bagGrid = createItemGrid(0);
        if (!inBattle) {
            wornGrid = createWornGrid();
        }
        screenState = 24;
    }

    // Dispatches a selection made in one of the menus.
    public final void handleMenuEvent(Object source, int index, int action) {
        if ((GridMenu) source == dialog) {
            int choice;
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
        if (source == actionPanel) {
            return;
        }
        if (source == optionMenu) {
            switch (action) {
                case 0:
                    if (configData[0] == 1) {
                        setSoundEnabled(false);
                    } else {
                        setSoundEnabled(true);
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
                        setLightEnabled(false);
                    } else {
                        setLightEnabled(true);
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
                        setHintsEnabled(false);
                    } else {
                        setHintsEnabled(true);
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
        if (source == mainMenu) {
            switch (action) {
                case 0:
                    attributeMenu = new GridMenu(null, getStatusLines(), 30, 35, 7, 1, 120);
                    attributeMenu.setVisible(true);
                    attributeMenu.centerHorizontally();
                    attributeMenu.centerHorizontally();
                    attributeMenu.centerVertically();
                    attributeMenu.textColor = 16777215;
                    attributeMenu.enabled = false;
                    attributeMenu.framed = false;
                    levelUpMenu = new GridMenu(null, getStatAllocLines(), 25, GameCanvas.screenHeight / 2 - 12, 4, 1, 120);
                    levelUpMenu.centerHorizontally();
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
        if (source == listMenu) {
            boardIndex = action;
            screenState = 51;
            return;
        }
        if (source == gameMenu) {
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
                    String[] items = new String[length = optionItems.length];
                    for (int i = 0; i < length; i++) {
                        items[i] = optionItems[i];
                    }
                    optionMenu = new GridMenu(null, items, 22, 12, length, 1, 120);
                    updateOptionLabels();
                    optionMenu.centerHorizontally();
                    optionMenu.centerVertically();
                    optionMenu.activate();
                    optionMenu.setVisible(true);
                    screenState = 49;
                    break;
                }
                case 3:
                    showDialog("正在保存数据...", 5000, false);
                    refreshScreen();
                    saveGame();
                    resetAfterSave();
                    break;
                default:
                    break;
            }
            return;
        }
        if (source == helpMenu) {
            switch (action) {
                case 0: {
                    String[] lines = wrapText(helpTexts[0], GameCanvas.screenWidth - 18);
                    helpPanel = new GridMenu(null, lines, -2, 5, 12, 1, GameCanvas.screenWidth);
                    helpPanel.enabled = false;
                    helpPanel.textColor = 16777215;
                    helpPanel.framed = false;
                    helpPanel.scrolling = true;
                    screenState = 102;
                    break;
                }
                case 1:
                    helpImage = assetLoader.loadImage("/help.png");
                    screenState = 39;
                    break;
                case 2: {
                    String[] lines = wrapText(helpTexts[1], GameCanvas.screenWidth - 18);
                    helpPanel = new GridMenu(null, lines, -2, 5, 12, 1, GameCanvas.screenWidth);
                    helpPanel.enabled = false;
                    helpPanel.textColor = 16777215;
                    helpPanel.framed = false;
                    helpPanel.scrolling = true;
                    screenState = 102;
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // Points are spent only while hero.attributePoints is above 0; each pick uses one.
        if (source == levelUpMenu && hero.attributePoints > 0) {
            switch (levelUpMenu.getSelectedIndex()) {
                case 0:
                    hero.attack = hero.attack * 103 / 100;
                    hero.strength++;
                    break;
                case 1:
                    hero.defense = hero.defense * 102 / 100;
                    if (hero.hitRate < 100) {
                        hero.hitRate++;
                    }
                    hero.agility++;
                    break;
                case 2:
                    hero.maxStamina = hero.maxStamina * 104 / 100;
                    hero.maxHp = hero.maxHp * 104 / 100;
                    hero.vitality++;
                    break;
                case 3:
                    hero.maxMp = hero.maxMp * 103 / 100;
                    hero.energy++;
                    break;
                default:
                    break;
            }
            hero.attributePoints--;
            attributeMenu.labels = getStatusLines();
            levelUpMenu.labels = getStatAllocLines();
            return;
        }
        if (source == detailMenu) {
            switch (action) {
                case 0:
                    characterMenu = null;
                    backgroundImage = null;
                    itemPanel = null;
                    detailMenu = null;
                    menuBannerImage = null;
                    System.gc();
                    loadGame(hasSave);
                    screenState = 99;
                    break;
                case 1:
                    removeSave(playerName);
                    detailMenu = null;
                    loadRoleNames();
                    screenState = 38;
                    break;
                default:
                    break;
            }
            return;
        }
        if (source == characterMenu) {
            if (characterMenu.getSelectedIndex() == 0) {
                Form form = new Form("新建角色");
                inputField = new TextField("输入玩家名字:", "", 6, TextField.ANY);
                form.append(inputField);
                form.addCommand(confirmCommand);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                GameMidlet.display.setCurrent(form);
                return;
            }
            playerTitle = characterMenu.labels[characterMenu.getSelectedIndex()];
            playerName = getField(playerTitle, 1, " ");
            hasSave = hasSaveRecords(new StringBuffer().append("SLIST").append(playerName).toString());
            String[] names = new String[characterMenuItems.length];
            for (int i = 0; i < characterMenuItems.length; i++) {
                names[i] = characterMenuItems[i];
            }
            detailMenu = new GridMenu(null, names, 22, 12, characterMenuItems.length, 1, 100);
            detailMenu.centerHorizontally();
            detailMenu.centerVertically();
            detailMenu.activate();
            detailMenu.setVisible(true);
            screenState = 50;
            return;
        }
        if (source == shopGrid) {
            // An index of -2 from shopGrid and -1 from bagGrid move focus between panels instead
            // of picking a slot. Slot entries below 0 mark empty cells and open nothing.
            if (index == -2) {
                bagGrid.activate();
                return;
            }
            if (index >= 0 && shopItems[shopGrid.getSelectedIndex()] >= 0) {
                showItemDialog(shopItems[shopGrid.getSelectedIndex()]);
                return;
            }
        } else if (source == bagGrid) {
            if (index == -1) {
                // Outside inBattle, focus moves to the equipped panel (wornGrid); in inBattle mode
                // it moves to the stock list (shopGrid).
                if (!inBattle) {
                    wornGrid.activate();
                    return;
                }
                shopGrid.activate();
                return;
            }
            if (index >= 0 && bagItems[bagGrid.getSelectedIndex()] >= 0) {
                showItemDialog(bagItems[bagGrid.getSelectedIndex()]);
                return;
            }
        } else if (source == wornGrid) {
            if (wornItems[wornGrid.getSelectedIndex()] >= 0) {
                showItemDialog(wornItems[wornGrid.getSelectedIndex()]);
                return;
            }
        } else {
            if (source == infoMenu) {
                showItemInfo();
                return;
            }
            if (source == actionMenu) {
                switch (actionMenu.getSelectedIndex()) {
                    case 0:
                        if (actionMenu.labels.equals(itemActions)) {
                            int slot = bagGrid.getSelectedIndex();
                            int targetSlot = findSlotIndex((byte) segmentIndexFor(bagItems[slot]));
                            byte itemId = bagItems[slot];
                            if (targetSlot < 0) {
                                clearSlot(slot);
                                updateEquipStats();
                            } else if (hero.level < getItemValue(bagItems[slot], 3, 0)) {
                                showDialog("等级未达到", 1000, false);
                            } else {
                                byte oldItem = -1;
                                Image oldImage = null;
                                byte oldCount = 0;
                                if (wornItems[targetSlot] > 0) {
                                    oldItem = wornItems[targetSlot];
                                    oldImage = wornGrid.images[targetSlot];
                                    oldCount = wornQualities[targetSlot];
                                    // Taken off at its own quality, before the new item's is
                                    // written over it.
                                    applyItemBonus(oldItem, -1, targetSlot);
                                }
                                wornItems[targetSlot] = bagItems[slot];
                                wornGrid.images[targetSlot] = bagGrid.images[slot];
                                wornQualities[targetSlot] = bagQualities[slot];
                                applyItemBonus(bagItems[slot], 1, slot);
                                if (oldItem >= 0) {
                                    bagItems[slot] = (byte) oldItem;
                                    bagQualities[slot] = (byte) oldCount;
                                    bagGrid.images[slot] = oldImage;
                                } else {
                                    bagItems[slot] = -1;
                                    bagGrid.images[slot] = null;
                                    bagQualities[slot] = 0;
                                }
                            }
                            actionMenu = null;
                            bagGrid.activate();
                            if (getItemValue(itemId, 0, 0) == 5) {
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
                            if (getItemValue(itemId, 0, 0) == 6) {
                                autoMode = true;
                            }
                            return;
                        }
                        if (actionMenu.labels.equals(dropItems)) {
                            int slot = wornGrid.getSelectedIndex();
                            int foundSlot;
                            if ((foundSlot = addItem(wornItems[slot], false)) >= 0) {
                                applyItemBonus(wornItems[slot], -1, slot);
                                wornItems[slot] = -1;
                                bagGrid.images[foundSlot] = wornGrid.images[slot];
                                wornGrid.images[slot] = null;
                                bagQualities[foundSlot] = wornQualities[slot];
                                wornQualities[slot] = 0;
                            }
                            actionMenu = null;
                            wornGrid.activate();
                            return;
                        }
                        if (actionMenu.labels.equals(buyItems)) {
                            byte itemId = shopItems[shopGrid.getSelectedIndex()];
                            if (hero.gold >= getItemValue(itemId, 2, 0)) {
                                int foundSlot;
                                if ((foundSlot = addItem(itemId, false)) >= 0) {
                                    hero.gold -= getItemValue(itemId, 2, 0);
                                    bagQualities[foundSlot] = 0;
                                }
                                bagGrid.images = imagesFromIndices(bagItems);
                            } else {
                                screenState = 26;
                                menuMode2 = 1;
                            }
                            updateEquipStats();
                            actionMenu = null;
                            shopGrid.activate();
                            return;
                        }
                        if (actionMenu.labels.equals(sellItems)) {
                            int slot = bagGrid.getSelectedIndex();
                            hero.gold += getItemValue(bagItems[slot], 2, bagQualities[slot]) / 2;
                            bagItems[slot] = -1;
                            bagQualities[slot] = 0;
                            bagGrid.images[slot] = null;
                            updateEquipStats();
                            actionMenu = null;
                            bagGrid.activate();
                            return;
                        }
                        break;
                    case 1:
                        if (actionMenu.labels.equals(itemActions)) {
                            bagItems[bagGrid.getSelectedIndex()] = -1;
                            bagQualities[bagGrid.getSelectedIndex()] = 0;
                            bagGrid.images[bagGrid.getSelectedIndex()] = null;
                            bagGrid.activate();
                            updateEquipStats();
                        } else if (actionMenu.labels.equals(dropItems)) {
                            wornQualities[wornGrid.getSelectedIndex()] = 0;
                            wornItems[wornGrid.getSelectedIndex()] = -1;
                            wornGrid.images[wornGrid.getSelectedIndex()] = null;
                            wornGrid.activate();
                        } else if (actionMenu.labels.equals(buyItems)) {
                            shopGrid.activate();
                        } else if (actionMenu.labels.equals(sellItems)) {
                            bagGrid.activate();
                        }
                        actionMenu = null;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private int findSlotIndex(int value) {
        for (int i = 0; i < byteTableB.length; i++) {
            if (value == byteTableB[i]) {
                return i;
            }
        }
        return -1;
    }

    // Adds (factor 1) or removes (factor -1) the stat bonuses of an item.
    private void applyItemBonus(int itemId, int factor, int slot) {
        // Adding reads the quality from the pack slot in bagQualities, removing reads it from the
        // equipped slot in wornQualities, so the caller must pass the slot the item is in at that
        // moment.
        byte scale = bagQualities[slot];
        if (factor < 0) {
            scale = wornQualities[slot];
        }
        // Column 1 equal to 0 marks a consumable: columns 4, 5 and 9 refill current HP, MP
        // and stamina up to their caps. Any other value raises the maxima instead.
        if (getItemValue(itemId, 1, 0) == 0) {
            healHp(factor * getItemValue(itemId, 4, scale));
            healMp(factor * getItemValue(itemId, 5, scale));
            healStamina(factor * getItemValue(itemId, 9, scale));
        } else {
            hero.maxHp += factor * getItemValue(itemId, 4, scale);
            hero.maxMp += factor * getItemValue(itemId, 5, scale);
            hero.maxStamina += factor * getItemValue(itemId, 9, scale);
        }
        hero.attack += factor * getItemValue(itemId, 6, scale);
        hero.defense += factor * getItemValue(itemId, 7, scale);
        hero.hitRate += factor * getItemValue(itemId, 8, scale);
        // hitRate is held to at most 100, both here and when points are spent on it.
        if (hero.hitRate > 100) {
            hero.hitRate = 100;
        }
    }

    private String getItemStatus(int itemId) {
        if (hero.level < getSkillValue(itemId, 3)) {
            return upgradeMessages[2];
        }
        if (skillLevels[itemId] >= getSkillValue(itemId, 4)) {
            return upgradeMessages[1];
        }
        int prereq;
        if ((prereq = getSkillValue(itemId, 2)) != 999 && skillLevels[prereq] <= 0) {
            return upgradeMessages[2];
        }
        return upgradeMessages[0];
    }

    public final int getSkillPower(int skillId) {
        int power = getSkillValue(skillId, 6);
        // Power grows by column 7 percent per level above 1, truncated at each step. With base
        // 100, growth 10 and level 3: 100, then 110, then 121. Levels 0 and 1 both give the base.
        for (int level = 1; level < skillLevels[skillId]; level++) {
            power = power * (100 + getSkillValue(skillId, 7)) / 100;
        }
        return power;
    }

    private void showItemInfo() {
        int selected = infoMenu.getSelectedIndex();
        String description = "";
        String[] options = new String[1];
        if (skillDescriptions[selected].length() > 1) {
            description = new StringBuffer().append(description).append(skillDescriptions[selected]).toString();
            options[0] = getItemStatus(selected);
        } else {
            if (skillLevels[selected] > 0) {
                options[0] = getItemStatus(selected);
                description = new StringBuffer().append(description).append(skillLabels[1]).append(":").append(skillLevels[selected]).append("\n").toString();
            } else {
                options = new String[2];
                options[0] = getItemStatus(selected);
                options[1] = new StringBuffer().append(skillLabels[0]).append(":").append(getSkillValue(selected, 3)).toString();
            }
            if (getSkillValue(selected, 5) > 0) {
                description = new StringBuffer().append(description).append(skillLabels[3]).append(":").append(getSkillValue(selected, 5)).toString();
            }
            int kind;
            if ((kind = getSkillValue(selected, 8)) <= 0 && getSkillValue(selected, 6) > 0) {
                description = new StringBuffer().append(description).append("\n").append(skillLabels[4]).append(":").append(getSkillPower(selected)).toString();
            } else if (kind == 1 && getSkillValue(selected, 6) > 0) {
                description = new StringBuffer().append(description).append("\n").append(skillLabels[5]).append(":").append(getSkillPower(selected)).toString();
            } else if (kind == 2 && getSkillValue(selected, 6) > 0) {
                description = new StringBuffer().append(description).append("\n").append(skillLabels[6]).append(":").append(getSkillPower(selected)).toString();
            } else if (kind == 3 && getSkillValue(selected, 6) > 0) {
                description = new StringBuffer().append(description).append("\n").append(skillLabels[7]).append(":").append(getSkillPower(selected)).toString();
            } else if (kind == 4 && getSkillValue(selected, 6) > 0) {
                description = new StringBuffer().append(description).append("\n").append(skillLabels[8]).append(":").append(getSkillPower(selected)).toString();
            }
        }
        confirmPopup = new GridMenu(new StringBuffer().append(characterDescriptions[selected]).append("\n").append(description).toString(), options, 0, 0, options.length, 1, 100);
        confirmPopup.textColor = 16777215;
        confirmPopup.setVisible(true);
        confirmPopup.centerHorizontally();
        confirmPopup.centerVertically();
        confirmPopup.selected = -1;
        confirmPopup.activate();
    }

    private void showItemDialog(int itemId) {
        Object gold = null;
        byte quality = 0;
        int divisor = 1;
        String[] buttons;
        // The buttons depend on which panel has focus and on inBattle. Sell prices are halved
        // through divisor, and stock items in shopGrid are always shown at quality 0.
        if (bagGrid.isActive()) {
            if (!inBattle) {
                buttons = itemActions;
            } else {
                buttons = sellItems;
                divisor = 2;
            }
            quality = bagQualities[bagGrid.getSelectedIndex()];
        } else if (!inBattle) {
            buttons = dropItems;
            quality = wornQualities[wornGrid.getSelectedIndex()];
        } else {
            buttons = buyItems;
        }
        String statLines = "";
        int count = 0;
        for (int i = 0; i < attrIndices.length; i++) {
            int bonus;
            if (i == 0) {
                bonus = getItemValue(itemId, attrIndices[i], 0);
            } else {
                bonus = getItemValue(itemId, attrIndices[i], quality);
            }
            if (bonus > 0) {
                statLines = new StringBuffer().append(statLines).append(upgradeRequirements[attrIndices[i] - 3]).append(":").append(bonus).append("\n").toString();
            }
        }
        String detailText;
        if (statLines.length() <= 1) {
            detailText = armFiles[itemId];
        } else {
            detailText = statLines.substring(0, statLines.length() - 1);
        }
        Object silver = null;
        String[] qualityNames = {"青铜装备", "水晶装备", "黄金装备", "暗金装备"};
        String panelText;
        if (!inBattle) {
            if (quality == 0) {
                panelText = new StringBuffer().append(itemNames[itemId]).append('\n').append(detailText).toString();
            } else {
                panelText = new StringBuffer().append(itemNames[itemId]).append('\n').append(qualityNames[quality - 1]).append('\n').append(detailText).toString();
            }
        } else if (quality == 0) {
            panelText = new StringBuffer().append(itemNames[itemId]).append("\n").append("价格:").append(getItemValue(itemId, 2, quality) / divisor).append("金币").append('\n').append(detailText).toString();
        } else {
            panelText = new StringBuffer().append(itemNames[itemId]).append("\n").append(qualityNames[quality - 1]).append('\n').append("价格:").append(getItemValue(itemId, 2, quality) / divisor).append("金币").append('\n').append(detailText).toString();
        }
        actionMenu = new GridMenu(panelText, buttons, 0, 3, 2, 1, 100);
        actionMenu.centerHorizontally();
        actionMenu.centerVertically();
        actionMenu.textAlign = 1;
        actionMenu.textColor = actionMenu.colorForCode(quality);
        actionMenu.activate();
    }

    public final void healHp(int amount) {
        hero.hp += amount;
        if (hero.hp > hero.maxHp) {
            hero.hp = hero.maxHp;
        }
    }

    /**
     * Stamina is capped by maxStamina.
     */
    public final void healStamina(int amount) {
        hero.stamina += amount;
        if (hero.stamina > hero.maxStamina) {
            hero.stamina = hero.maxStamina;
        }
    }

    /**
     * MP is capped by maxMp.
     */
    public final void healMp(int amount) {
        hero.mp += amount;
        if (hero.mp > hero.maxMp) {
            hero.mp = hero.maxMp;
        }
    }

    public final void refreshScreen() {
        repaint();
        serviceRepaints();
    }

    public final void updateGame() {
        // Only one movement runs per tick, in this priority: down, up, right, left. Steps and
        // turns are counted only when fire is held with no movement flag set. hero.tick runs
        // every time.
        if (downHeld) {
            moveActor(3);
        } else if (upHeld) {
            moveActor(1);
        } else if (rightHeld) {
            moveActor(2);
        } else if (leftHeld) {
            moveActor(4);
        } else if (fireHeld) {
            stepCount++;
            turnCount++;
        }
        hero.tick();
    }
    /**
     * Per-tick AI for one enemy. It returns true only when the enemy is blocked, alerted, not
     * engaged and blockerId names a unit. It returns false in every other case, including
     * when tick() leaves the unit dead, in which case nothing else runs.
     */
    public final boolean updateEnemy(Unit la) {
        la.tick();
        if (!la.alive)
            return false;
        int dxTiles = Math.abs(la.posX - hero.posX) / tileWidth;
        int dyTiles = Math.abs(la.posY - hero.posY) / tileHeight;
        byte poseBefore = la.pose;
        int levelGap = hero.level - baseLevel;
        if (la.ready && levelGap > 0) {
            if (levelGap <= 3) {
                la.hp = 102 * la.hp / 100;
                la.attack = 102 * la.attack / 100;
                la.defense = 102 * la.defense / 100;
            } else if (levelGap <= 5) {
                la.hp = 105 * la.hp / 100;
                la.attack = 105 * la.attack / 100;
                la.defense = 105 * la.defense / 100;
            } else {
                la.hp = 110 * la.hp / 100;
                la.attack = 110 * la.attack / 100;
                la.defense = 110 * la.defense / 100;
            }
            la.ready = false;
        }
        if (dxTiles <= 4 && dxTiles > 0) {
            if (la.posX > hero.posX)
                la.setFacing(2);
            else if (la.posX < hero.posX)
                la.setFacing(4);
            // Random.nextInt() can be negative, and Java's % keeps the sign of the dividend, so "%
            // 3 == 1" holds for only about one roll in six and "% 2 == 1" below for about one in
            // four. The action length 2000 - attack * 2 shrinks as attack grows:
            // attack 300 gives 1400.
            if (GameCanvas.random.nextInt() % 3 == 1 && la.attack > 0 && la.hp >= 1000) {
                la.startAction((byte) 3, 2000 - la.attack * 2);
            }
        } else if (dyTiles <= 4 && dyTiles > 0) {
            if (la.posY > hero.posY)
                la.setFacing(3);
            else if (la.posY < hero.posY)
                la.setFacing(1);
            if (GameCanvas.random.nextInt() % 2 == 1 && la.attack > 0 && la.hp >= 5000) {
                la.startAction((byte) 3, 2000 - la.attack * 2);
            }
        }
        // When the unit cannot move: if it is alerted but not engaged, it holds position and
        // returns true while blockerId names a unit, then restores its pose and rerolls its action
        // without the later roll. In every other blocked case it rerolls and animates only if the
        // new choice can move.
        if (!canMoveTo(la)) {
            if (!engaged && alerted) {
                if (blockerId > 0) {
                    if (GameCanvas.random.nextInt() % 3 == 1 && la.attack > 0)
                        la.startAction((byte) 1, 200);
                    return true;
                }
                la.pose = (byte) poseBefore;
                triggerRandomAction(la, 1);
                return false;
            }
            triggerRandomAction(la, 1);
            if (canMoveTo(la))
                advanceAnimation(la);
        } else {
            advanceAnimation(la);
        }
        if (la.alive)
            triggerRandomAction(la, 30);
        return false;
    }
    private void advanceState() {
        pendingTimer = 0;
        dialogBox = null;
        gameMode = 3;
        if (screenState == prevMode) {
            screenState = 11;
        } else {
            screenState = prevMode;
        }
        refreshScreen();
    }

    public final void drawPurchasePrompt(Graphics graphics) {
        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;

        graphics.setColor(29502);
        graphics.fillRect(5, 5, screenW - 10, screenH - 10);
        graphics.setColor(7196662);
        graphics.fillRect(8, 8, screenW - 16, screenH - 16);
        graphics.setColor(0xff0000);

        if (menuMode2 == 1) {
            graphics.drawString("金币不够？不想回城？", screenW / 2, screenH / 2 - 65, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString("按*键可发送短信", screenW / 2, screenH / 2 - 45, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString("立刻购买你需要的物品.", screenW / 2, screenH / 2 - 25, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString("短信资费: 1元/条.", screenW / 2, screenH / 2 - 5, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString("按#键取消并返回游戏", screenW / 2, screenH / 2 + 15, Graphics.HCENTER | Graphics.BOTTOM);
        } else if (menuMode2 == 2) {
            graphics.drawString("刚才的地图再跑一遍？烦！", screenW / 2, screenH / 2 - 65, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString("按*键可发送短信", screenW / 2, screenH / 2 - 45, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString("从原地复活继续杀怪.", screenW / 2, screenH / 2 - 25, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString("短信资费: 1元/条.", screenW / 2, screenH / 2 - 5, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString("按#键取消并退出游戏", screenW / 2, screenH / 2 + 15, Graphics.HCENTER | Graphics.BOTTOM);
        }

        graphics.drawString("加入qq群12345678", screenW / 2, screenH / 2 + 40, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.drawString("有机会获取更多游戏!", screenW / 2, screenH / 2 + 56, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public final void paint(Graphics graphics) {
        int[] sortKeys;
        int i;
        graphics.setFont(GameCanvas.font);
        switch (screenState) {
            case 11:
            case 16:
            case 18:
            case 25:
            case 42:
            case 43:
            case 49:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                try {
                    if (tileWidth != 0 && tileHeight != 0 && screenState != 13) {
                        if (flagged)
                            flashTick++;
                        if (flashTick >= 20) {
                            flagged = false;
                            flashTick = 0;
                        }
                        updateViewport();
                        paintMap(graphics);
                        SkillEffect effect;
                        i = 0;
                        for (; i < effects.size(); i++) {
                            effect = (SkillEffect) effects.elementAt(i);
                            effect.drawOverlay(graphics, cameraX, cameraY);
                        }
                        sortKeys = new int[actorList.size()];
                        int[] sortIndices = new int[actorList.size()];
                        int visibleCount = 0;
                        for (int idx = 0; idx < sortKeys.length; idx++) {
                            Unit unit = (Unit) actorList.elementAt(idx);
                            if (!isOnScreen(unit))
                                continue;
                            sortKeys[visibleCount] = unit.posY + unit.height;
                            sortIndices[visibleCount] = idx;
                            visibleCount++;
                        }
                        // Sort visible units by their foot line so lower ones are drawn last.
                        for (int p = 0; p < visibleCount - 1; p++) {
                            int minKey = sortKeys[p];
                            int minIdx = sortIndices[p];
                            int minPos = p;
                            for (int q = p + 1; q < visibleCount; q++) {
                                if (sortKeys[q] < minKey) {
                                    minKey = sortKeys[q];
                                    minIdx = sortIndices[q];
                                    minPos = q;
                                }
                            }
                            sortKeys[minPos] = sortKeys[p];
                            sortKeys[p] = minKey;
                            sortIndices[minPos] = sortIndices[p];
                            sortIndices[p] = minIdx;
                        }
                        for (int j = 0; j < visibleCount; j++) {
                            Unit unit = (Unit) actorList.elementAt(sortIndices[j]);
                            unit.draw(graphics, cameraX, cameraY);
                        }
                        for (int j = 0; j < actorList.size(); j++) {
                            Unit unit = (Unit) actorList.elementAt(j);
                            unit.drawText(graphics);
                        }
                        for (int j = 0; j < effects.size(); j++) {
                            effect = (SkillEffect) effects.elementAt(j);
                            effect.drawEntries(graphics, cameraX, cameraY);
                        }
                        if (bonusType == 1 && fadeTimer >= 100) {
                            effectLayer.drawSparks(graphics, 2);
                        } else if (bonusType == 2 && fadeTimer >= 100) {
                            effectLayer.drawSparks(graphics, 1);
                        }
                    }
                } catch (Exception ex) {
                }
                graphics.setFont(GameCanvas.font);
                drawOutlinedString(graphics, sceneName, 140, 2, 0, 0xff0000);
                if (playerReady) {
                    if (focusMode >= 2 * deadImages.length)
                        playerReady = false;
                    graphics.drawImage(deadImages[focusMode / 2 % deadImages.length],
                            focusX - deadImages[0].getWidth() / 2,
                            focusY - deadImages[0].getHeight() / 2,
                            Graphics.TOP | Graphics.LEFT);
                }
                if (resistFlash) {
                    drawOutlinedString(graphics, "抵抗", resistX + 10, resistY - 20, 0, 0xff0000);
                    if (resistTimer++ > 10) {
                        resistTimer = 0;
                        resistFlash = false;
                    }

                }

                drawHud(graphics);

                if (mainMenu != null && cursorLocked)
                    mainMenu.paint(graphics);
                if (gameMenu != null)
                    gameMenu.paint(graphics);
                if (actionPanel != null)
                    actionPanel.paint(graphics);
                if (optionMenu != null)
                    optionMenu.paint(graphics);
                if (dialog != null)
                    dialog.paint(graphics);
                // messageTimer bands: below 20 shows the hero's spell-slot description centred;
                // from 20 to 39 shows floatingText right-aligned; from 40 up clears floatingText.
                // Both text positions sit above the height of statusBarImage.
                if (messageTimer < 20) {
                    graphics.setColor(0xffffff);

                    graphics.drawString(characterDescriptions[hero.spellSlot],
                            (GameCanvas.screenWidth - measureText(characterDescriptions[hero.spellSlot],
                                    GameCanvas.font))
                                    / 2,
                            GameCanvas.screenHeight - statusBarImage.getHeight() - GameCanvas.baseOffset - 4,
                            Graphics.TOP | Graphics.LEFT);
                } else if (messageTimer >= 20 && messageTimer < 40) {
                    drawOutlinedString(graphics, floatingText,
                            GameCanvas.screenWidth - measureText(floatingText, GameCanvas.font) - 10,
                            GameCanvas.screenHeight - statusBarImage.getHeight() - 10, 0, 0xffffff);
                } else {
                    floatingText = "";
                }

                if (autoMode) {
                    int originX = (GameCanvas.screenWidth - mapWidth * 2) / 2 + 45;
                    int originY = (GameCanvas.screenHeight - mapHeight * 2) / 2 - 60;
                    for (int row = 0; row < mapHeight; row++) {
                        for (int col = 0; col < mapWidth; col++) {
                            if (getCellByte(col, row, 1) == emptyTile) {
                                graphics.setColor(0xffffff);
                                graphics.fillRect(col * 2 + originX, row * 2 + originY, 1, 1);
                            }
                        }
                    }
                    graphics.setColor(0xff0000);
                    graphics.fillRect(hero.posX / 16 * 2 + originX, hero.posY / 16 * 2 + originY, 3, 3);
                }
                break;
            case 13:
                if (loadingImage == null) {
                    try {
                        loadingImage = Image.createImage("/load.png");
                    } catch (Exception ex) {
                    }
                }
                if (labelIndex <= 0)
                    return;
                int barWidth = (loadProgress * 118) / labelIndex;
                if (barWidth > 118)
                    barWidth = 118;

                graphics.drawImage(loadingImage, 0, 0,
                        Graphics.LEFT | Graphics.TOP);

                graphics.setColor(31, 25, 13);

                graphics.fillRect(64 + barWidth, 259, 118 - barWidth, 7);
                return;
            case 14:
                if (dialogBox != null) {
                    dialogBox.paint(graphics);
                    return;
                }
                break;
            case 17:
                paintMap(graphics);
                drawHud(graphics);
                if (mainMenu != null)
                    mainMenu.paint(graphics);
                if (adBounce++ >= 3) {
                    adBounce = 0;
                }
                drawPanel(graphics, (GameCanvas.screenWidth - 128) / 2,
                        (GameCanvas.screenHeight - 138) / 2, 128, 138, false);
                attributeMenu.paint(graphics);
                if (attributeMenu.firstRow == 7) {
                    levelUpMenu.paint(graphics);
                }
                if (adImage == null) {
                    adImage = backgroundLoader.loadImage("/ad.png");
                }
                if (adImage != null) {
                    graphics.drawImage(adImage, (GameCanvas.screenWidth - 128) / 2 + 3,
                            (GameCanvas.screenHeight + 138) / 2 - 10 + adBounce,
                            Graphics.TOP | Graphics.LEFT);
                    return;
                }
                break;

            case 24:
                goldIcon = assetLoader.loadImage("/mn.png");
                frameImage = assetLoader.loadImage("/tt.png");
                paintMap(graphics);
                drawHud(graphics);
                if (mainMenu != null && cursorLocked)
                    mainMenu.paint(graphics);
                drawPanel(graphics, GameCanvas.screenWidth / 2 - 64 - 6, (GameCanvas.screenHeight - 139) / 2, 64, 139,
                        false);
                drawPanel(graphics, GameCanvas.screenWidth / 2 + 6, (GameCanvas.screenHeight - 139) / 2, 64, 139, false);
                drawImageIfPresent(graphics, paperDollImage, GameCanvas.screenWidth / 2 - 64 - 6 + 7,
                        (GameCanvas.screenHeight - 139) / 2 + 11);
                graphics.setColor(0xffff00);
                graphics.drawImage(frameImage, GameCanvas.screenWidth / 2 + 15, 194, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(goldIcon, GameCanvas.screenWidth / 2 - 64 - 6 + 4, 210,
                        Graphics.TOP | Graphics.LEFT);

                graphics.drawString(String.valueOf(hero.gold), GameCanvas.screenWidth / 2
                        - 64
                        - 6
                        + 4
                        + 18, 212, Graphics.TOP | Graphics.LEFT);
                bagGrid.paint(graphics);
                if (wornGrid != null)
                    wornGrid.paint(graphics);
                if (shopGrid != null)
                    shopGrid.paint(graphics);
                if (actionMenu != null) {
                    actionMenu.paint(graphics);
                    return;
                }
                break;
            case 26:
                drawPurchasePrompt(graphics);
                return;
            case 28:
                paintMap(graphics);
                drawHud(graphics);
                if (mainMenu != null)
                    mainMenu.paint(graphics);
                drawPanel(graphics, (GameCanvas.screenWidth - 128) / 2,
                        (GameCanvas.screenHeight - 138) / 2, 128, 138, false);
                drawImageIfPresent(graphics, iconImage,
                        (GameCanvas.screenWidth - iconImage.getWidth()) / 2,
                        (GameCanvas.screenHeight - iconImage.getHeight()) / 2);
                graphics.setColor(0xffffff);
                graphics.drawString("技能点:" + hero.skillPoints, 65, 210, Graphics.TOP | Graphics.LEFT);
                infoMenu.paint(graphics);
                // For each slot at or below zero, the icon is drawn with its x taken from
                // skillCellXs and its y from skillCellYs. Both arrays need at least
                // skillLevels.length entries.
                for (int slot = 0; slot < skillLevels.length; slot++) {
                    if (skillLevels[slot] <= 0) {
                        drawImageIfPresent(graphics, magicIcon, skillCellXs[slot], skillCellYs[slot]);

                    }

                }
                if (confirmPopup != null) {
                    confirmPopup.paint(graphics);
                    return;
                }
                break;
            case 38:
            case 41:
            case 48:
            case 50:
            case 104:
                drawTitle(graphics);
                if (screenState == 104) {
                    itemPanel.paint(graphics);
                }
                if (helpMenu != null)
                    helpMenu.paint(graphics);
                if (optionMenu != null)
                    optionMenu.paint(graphics);
                if (characterMenu != null)
                    characterMenu.paint(graphics);
                if (detailMenu != null) {
                    detailMenu.paint(graphics);
                    return;
                }
                break;

            case 39:
                if (mainMenu == null && gameMenu == null) {
                    if (helpMenu != null) {
                        drawTitle(graphics);
                        drawOverlay(graphics, true);
                        return;
                    } else {
                        paintMap(graphics);
                        drawOverlay(graphics, true);
                        return;
                    }
                } else {
                    paintMap(graphics);
                    if (mainMenu != null)
                        mainMenu.paint(graphics);
                    if (gameMenu != null)
                        gameMenu.paint(graphics);
                    drawOverlay(graphics, true);
                    return;
                }
            case 40:
                animationFrames = splitImages(assetLoader.loadImage("/uc.png"), 27, 18);
                paintMap(graphics);
                if (mainMenu != null)
                    mainMenu.paint(graphics);
                drawPanel(graphics, 25, 18, 128, 148, false);
                graphics.setColor(0xff0000);
                String text = "的得分情况";
                graphics.drawString(getField(playerTitle, 1, " "), (GameCanvas.screenWidth - GameCanvas.font.stringWidth(getField(playerTitle, 1, " "))) / 2,
                        25, Graphics.TOP | Graphics.LEFT);
                graphics.drawString(text, (GameCanvas.screenWidth - GameCanvas.font.stringWidth(text)) / 2, 43,
                        Graphics.TOP | Graphics.LEFT);
                graphics.drawLine(27, 62, 150, 62);
                graphics.setColor(0xffffff);
                // The first three scoreFigures entries are the values shown beside the three stat
                // names.
                for (i = 0; i < 3; i++) {
                    graphics.drawString(statNames[i], 33, 70 + i * 20,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(Integer.toString(scoreFigures[i]), 100,
                            70 + i * 20, Graphics.TOP | Graphics.LEFT);
                }
                // framesSwapped swaps which of the two frames sits on the left and which on the
                // right.
                if (GameCanvas.framesSwapped) {
                    graphics.drawImage(animationFrames[1], 33, 142, Graphics.TOP
                            | Graphics.LEFT);
                    graphics.drawImage(animationFrames[0], 120, 142,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(animationFrames[0], 33, 142, Graphics.TOP
                            | Graphics.LEFT);
                    graphics.drawImage(animationFrames[1], 120, 142,
                            Graphics.TOP | Graphics.LEFT);
                }
                drawHud(graphics);
                return;
            case 44:
                paintMap(graphics);
                drawHud(graphics);
                if (mainMenu != null)
                    mainMenu.paint(graphics);

                if (listMenu != null) {
                    listMenu.paint(graphics);
                    return;
                }
                break;
            case 45:
                String text1 = "网络连接中...";
                drawPanel(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.baseOffset,
                        false);
                graphics.setColor(0xffffff);
                graphics.drawString(text1, (GameCanvas.screenWidth - measureText(text1, GameCanvas.font)) / 2,
                        GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                this.repaint();
                return;
            case 46:
                drawPanel(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.baseOffset,
                        false);
                text1 = "网络连接失败！";
                graphics.setColor(0xffffff);
                graphics.drawString(text1, (GameCanvas.screenWidth - measureText(text1, GameCanvas.font)) / 2,
                        GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                this.repaint();
                return;
            case 47:
                drawPanel(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.baseOffset,
                        false);
                String[] items = new String[statNames.length];
                for (i = 0; i < items.length; i++) {
                    items[i] = statNames[i];
                }
                listMenu = new GridMenu("请选择", items, 22, 25, items.length, 1, 42 + GameCanvas.menuWidthExtra);

                listMenu.centerHorizontally();
                listMenu.activate();
                listMenu.setVisible(true);
                screenState = 44;
                return;
            case 51:
                scoreTitle = assetLoader.loadImage("/scte.png");
                equipImage = assetLoader.loadImage("/scli.png");
                scoreRight = assetLoader.loadImage("/scre.png");
                numberFont = assetLoader.loadImage("/num.png");
                drawPanel(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.baseOffset,
                        false);
                graphics.drawImage(scoreRight, (GameCanvas.screenWidth - scoreRight.getWidth()) / 2, 10,
                        Graphics.LEFT | Graphics.TOP);
                for (i = 0; i < GameCanvas.screenWidth / equipImage.getWidth(); i++) {
                    drawImageIfPresent(graphics, equipImage, 2
                            + i * (equipImage.getWidth() + 2), 24);
                }
                graphics.drawImage(scoreTitle, 18, 28, Graphics.LEFT
                        | Graphics.TOP);

                // Ten rows at a 14-px pitch from y 42. boardIndex selects one of the three
                // ranking tables and must be between 0 and 2.
                for (i = 0; i < 10; i++) {
                    drawNumber(graphics, numberFont, (i + 1) + "", 23, 42 + i * 14,
                            6, 0);
                    drawNumber(graphics, numberFont, boardNames[boardIndex][i], 50, 42 + i * 14,
                            6, 0);
                    drawNumber(graphics, numberFont, boardScores[boardIndex][i], 128, 42 + i
                                    * 14,
                            6, 0);

                }
                for (i = 0; i < GameCanvas.screenWidth / equipImage.getWidth(); i++) {
                    drawImageIfPresent(graphics, equipImage, 2
                            + i * (equipImage.getWidth() + 2), 178);
                }
                graphics.setColor(0xffffff);
                // The footer line moves up as GameCanvas.textOffset grows.
                graphics.drawString(playerName + "  第" + playerRanks[boardIndex] + "名  ", 23,
                        186 - GameCanvas.textOffset, Graphics.LEFT | Graphics.TOP);
                return;
            case 52:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                String[] lines = wrapText(
                        "游戏暂停按右软键返回\n\n\n如果您在打电话，请在\n挂断电话后返回游戏！\n",
                        GameCanvas.screenWidth);
                graphics.setFont(GameCanvas.font);
                for (i = 0; i < lines.length; i++) {
                    drawOutlinedString(graphics, lines[i],
                            (GameCanvas.screenWidth - GameCanvas.font.stringWidth(lines[i])) / 2, 80 + i * 15, 0xffff00,
                            0);

                }
                return;
            case 100:
                if (fadeTimer < 30) {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                if (splashImage != null) {
                    graphics.drawImage(splashImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;
            case 101:
                drawTitle(graphics);
                if (adBounce++ >= 3) {
                    adBounce = 0;
                }
                if (adImage != null)
                    graphics.drawImage(adImage, GameCanvas.screenWidth - 10, GameCanvas.screenHeight + adBounce - 18,
                            Graphics.TOP | Graphics.LEFT);
                graphics.setColor(0xffffff);
                graphics.setFont(GameCanvas.font);
                if (menuBannerImage == null) {
                    menuBannerImage = backgroundLoader.loadImage("/mbg.png");
                }
                if (frameParts == null) {
                    frameParts = splitImages(backgroundLoader.loadImage("/r.png"), 8, 8);
                }
                return;
            case 102:
                if (menuMode == 0 || menuMode == 2) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    helpPanel.paint(graphics);
                }

                this.repaint();
                return;
            default:
                break;
        }
    }

	/**
	 * Reads a sprite-sized block from image at (x+offsetX, y+offsetY) and tints it using the
	 * per-pixel alpha held in lightMasks[index]. Returns null if the sprite would not lie fully
	 * on screen or the source block falls outside image. It returns a new image only when
	 * returnImage is set; otherwise it draws and returns null.
	 */
	public static final Image drawTintedRegion(Graphics graphics, Image image, Image overlay, int x, int y, int offsetX, int offsetY, int tintMode,
			int index, boolean returnImage) {
		int spriteW = lightWidths[index];
		int spriteH = lightHeights[index];
		if (x < 0 || y < 0 || x > GameCanvas.screenWidth - spriteW - 1 || y > GameCanvas.screenHeight - spriteH - 1) {
			return null;
		}
		if (x + offsetX < 0 || y + offsetY < 0 || x + offsetX + spriteW > image.getWidth() || y + offsetY + spriteH > image.getHeight()) {
			return null;
		}
		// The lightBuffers[index] array is the working buffer and is overwritten on every call for
		// that sprite.
		int[] pixels = lightBuffers[index];
		image.getRGB(pixels, 0, spriteW, x + offsetX, y + offsetY, spriteW, spriteH);

		int[] mask = lightMasks[index];
		// unrolled by ten; pixels whose mask holds the key colour become transparent
		for (int p = 0; p < spriteW * spriteH / 10 * 10; p +=10) {
			if (mask[p] != GameCanvas.maskKey)
				pixels[p] = tintColor(pixels[p], tintMode, mask[p] >> 16);
			else
				pixels[p] = 0;
			if (mask[p + 1] != GameCanvas.maskKey)
				pixels[p + 1] = tintColor(pixels[p + 1], tintMode, mask[p + 1] >> 16);
			else
				pixels[p + 1] = 0;
			if (mask[p + 2] != GameCanvas.maskKey)
				pixels[p + 2] = tintColor(pixels[p + 2], tintMode, mask[p + 2] >> 16);
			else
				pixels[p + 2] = 0;
			if (mask[p + 3] != GameCanvas.maskKey)
				pixels[p + 3] = tintColor(pixels[p + 3], tintMode, mask[p + 3] >> 16);
			else
				pixels[p + 3] = 0;
			if (mask[p + 4] != GameCanvas.maskKey)
				pixels[p + 4] = tintColor(pixels[p + 4], tintMode, mask[p + 4] >> 16);
			else
				pixels[p + 4] = 0;
			if (mask[p + 5] != GameCanvas.maskKey)
				pixels[p + 5] = tintColor(pixels[p + 5], tintMode, mask[p + 5] >> 16);
			else
				pixels[p + 5] = 0;
			if (mask[p + 6] != GameCanvas.maskKey)
				pixels[p + 6] = tintColor(pixels[p + 6], tintMode, mask[p + 6] >> 16);
			else
				pixels[p + 6] = 0;
			if (mask[p + 7] != GameCanvas.maskKey)
				pixels[p + 7] = tintColor(pixels[p + 7], tintMode, mask[p + 7] >> 16);
			else
				pixels[p + 7] = 0;
			if (mask[p + 8] != GameCanvas.maskKey)
				pixels[p + 8] = tintColor(pixels[p + 8], tintMode, mask[p + 8] >> 16);
			else
				pixels[p + 8] = 0;
			if (mask[p + 9] != GameCanvas.maskKey)
				pixels[p + 9] = tintColor(pixels[p + 9], tintMode, mask[p + 9] >> 16);
			else
				pixels[p + 9] = 0;

		}

		if (returnImage)
			return Image.createRGBImage(pixels, spriteW, spriteH, true);
		else
		{
			graphics.drawRGB(pixels, 0, spriteW, x, y, spriteW, spriteH, true);
		}
		return null;
	}

	public static final void drawCameraOffset(Graphics graphics, Image image, Image overlay, int x, int y, int tintMode, int index, boolean enabled) {
		if (enabled) {
			drawTintedRegion(graphics, image, overlay, x, y, -1 * (GameMidlet.game.cameraX + Math.abs(GameMidlet.game.cameraX / GameMidlet.game.tileWidth * GameMidlet.game.tileWidth)), -1 * (GameMidlet.game.cameraY + Math.abs(GameMidlet.game.cameraY
					/
					GameMidlet.game.tileHeight *
					GameMidlet.game.tileHeight)), tintMode, index, false);
		}
	}


	public static final int tintColor(int color, int mode, int alpha) {
		int red = (byte) (color >> 16) & 0xff;
		int green = (byte) (color >> 8) & 0xff;
		int blue = color & 0xff;
		int outBlue = 0;
		int outGreen = 0;
		int outRed = 0;
		int strength;
		if ((strength = alpha & 0xff) < 5) {
			return 0;
		}

		switch (mode) {
		case 0:
			outRed = red + 5;
			outGreen = green + 100;
			outBlue = blue + 10;
			break;

		case 1:
			outRed = red + 5;
			outGreen = green + 80;
			outBlue = blue + 5;
			break;

		case 2:
			outRed = red + 5;
			outGreen = green + 5;
			outBlue = blue + 80;
			break;

		case 3:
			outRed = red + 30;
			outGreen = green + 10;
			outBlue = blue + 140;
			break;

		case 4:
			outRed = red + 80;
			outGreen = green + 10;
			outBlue = blue + 5;
			break;

		case 5:
			outRed = red + 80;
			outGreen = green + 80;
			outBlue = blue;
			break;

		case 6:
			outRed = red + 250;
			outGreen = green + 250;
			outBlue = blue + 250;
			break;
		}
		if (outRed > 255)
			outRed = 255;
		if (outGreen > 255)
			outGreen = 255;
		if (outBlue > 255)
			outBlue = 255;
		return 0xff000000 | (outRed * strength + red * (255 - strength)) / 255 << 16 | (outGreen * strength + green * (255 - strength)) / 255 << 8 | (outBlue * strength + blue * (255 - strength)) / 255;
	}


	public final void drawHud(Graphics graphics) {
		int state;
		if ((state = getVariableValue("s")) > 0 && state < 4) {
			if (birdFrameOffsets[birdType] == 4)
				graphics.drawImage(birdImages[fadeTimer % 2 + 4], loneBirdX + cameraX, loneBirdY + cameraY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(birdImages[fadeTimer % 2 + birdFrameOffsets[birdType]], birdX + cameraX, birdY + cameraY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(cloudImage, cloudX + cameraX, cloudY + cameraY, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(cloudImage, cloudX + cameraX + cloudGapX, cloudY + cloudGapY + cameraY, Graphics.TOP | Graphics.LEFT);
			drawCameraOffset(graphics, mapBuffer, null, cloudX + cameraX, cloudY + cameraY + 20, 6, 5, GameCanvas.lightEnabled);
		}

		if (numberFont == null)
			numberFont = assetLoader.loadImage("/num.png");
		if (spellBarImage == null)
			spellBarImage = assetLoader.loadImage("/mf.png");
		if(arrowFrames==null)
			arrowFrames = splitImages(assetLoader.loadImage("/k.png"), 15, 14);
		if (attacked) {
			if (fadeTimer % 2 == 0)
				graphics.drawImage(statusBarAltImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			else
				graphics.drawImage(statusBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawImage(statusBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		graphics.drawImage(buttonImage, 58, 8, Graphics.TOP | Graphics.LEFT);
		// Clamping keeps the cover bar from growing past its 55 px track. maxHp and maxStamina must be
		// nonzero.
		if (hero.hp <= 0)
			hero.hp = 0;
		if (hero.stamina <= 0)
			hero.stamina = 0;
		graphics.setColor(55, 39, 40);
		graphics.fillRect(32 + (hero.hp * 55) / hero.maxHp, 14, 55 - (hero.hp * 55) / hero.maxHp, 5);
		graphics.fillRect(32 + (hero.stamina * 55) / hero.maxStamina, 20, 55 - (hero.stamina * 55) / hero.maxStamina, 5);
		drawNumber(graphics, numberFont, hero.hp + "", 38, 7, 6, 0);
		drawNumber(graphics, numberFont, hero.maxHp + "", 62, 7, 6, 0);
		drawNumber(graphics, numberFont, hero.level + "", 3, 24, 6, 0);
		graphics.drawImage(redPotionIcon, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 18
				+ GameCanvas.barOffset, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(bluePotionIcon, GameCanvas.screenWidth - 38, GameCanvas.screenHeight - 18
				+ GameCanvas.barOffset, Graphics.TOP | Graphics.LEFT);
		drawNumber(graphics, numberFont, (countByValue(0) + countByValue(1)) + "", GameCanvas.screenWidth - 11, GameCanvas.screenHeight + GameCanvas.barOffset - 10, 6, 0);
		drawNumber(graphics, numberFont, (countByValue(2) + countByValue(3)) + "", GameCanvas.screenWidth - 29, GameCanvas.screenHeight + GameCanvas.barOffset - 10, 6, 0);
		graphics.drawImage(spellBarImage, 3, GameCanvas.screenHeight - (18 - GameCanvas.barOffset), Graphics.TOP | Graphics.LEFT);

		graphics.drawImage(arrowFrames[fadeTimer % 2], 3 + 16 * hero.spellSlot, GameCanvas.screenHeight - (18 - GameCanvas.barOffset), Graphics.TOP | Graphics.LEFT);
		for (int slot = 0; slot < 8; slot++) {
			drawNumber(graphics, numberFont, (slot + 1) + "", slot * 16 + 5, GameCanvas.screenHeight - (18 - GameCanvas.barOffset), 6, 0);
		}

	}

	public final void moveActor(int quadrant) {
		hero.applyMove(quadrant);
		int cell = tileIndex(hero.posX + hero.hitOffsetX + hero.hitWidth / 2, hero.posY + hero.hitOffsetY + hero.hitHeight / 2), lookup;
		if ((lookup = findTrigger(cell)) != -1 && encounterCount != cell && gameMode == 5) {
			loadScriptFile(backgroundLoader, "/" + triggerScripts[lookup]);
			gameMode =3;
		}
		encounterCount = cell;
		if (screenState == 11) {
			// Each fast step costs one stamina. Once stamina is at or below maxStamina/5 (10 when
			// maxStamina is 50), moveStep drops to 4.
			if (hero.stamina > 0 && hero.moveStep == 6)
				hero.stamina--;
			if (hero.stamina > hero.maxStamina / 5)
				hero.moveStep = 6;
			else
				hero.moveStep = 4;
		}
		if (quadrant <= 4) {
			hero.moveDirection = quadrant;
			if (canMoveTo(hero))
				tryMoveActor(quadrant);
		} else {
			hero.moveDirection = quadrant;
			for (int dir = 0; dir < hero.facingPair.length; dir++) {
				hero.applyMove(hero.facingPair[dir]);
				if (canMoveTo(hero))
					tryMoveActor(hero.facingPair[dir]);
			}

			hero.applyMove(hero.moveDirection);
		}
	}

	public final boolean canMoveTo(Unit actor) {
		cursorIndex = -1;
		engaged = false;
		alerted = false;
		int goodInt = 0;
		int left = actor.posX + actor.hitOffsetX;
		int top = actor.posY + actor.hitOffsetY;
		int baseX = actor.posX;
		int baseY = actor.posY;
		int step = actor.moveStep;
		if (actor.moveDirection > 4) {
			step /= 2;

		}
		switch (actor.pose) {
		case 1:
			top += step;
			baseY += step;
			break;
		case 2:
			left -= actor.moveStep;
			baseX -= actor.moveStep;
			break;
		case 3:
			top -= step;
			baseY -= step;
			break;
		case 4:
			left += actor.moveStep;
			baseX += actor.moveStep;
			break;
		}
		// The moved box must stay strictly inside the map's pixel size. For the actor whose
		// id is 0, blockerId becomes -1.
		if (baseX < 0 || baseY < 0 || baseX + actor.width >= mapWidth * tileWidth || baseY + actor.height >= mapHeight * tileHeight)
			if (actor.id == 0) {
				blockerId = -1;
				return false;
			} else {
				return false;
			}
		// probe the edges, corners and centre of the hit box against the tile map
		int midTop = tileIndex(left + actor.hitWidth / 2, top);
		cursorIndex = midTop;
		if (!isWalkable(midTop)) {
			engaged = true;
			return false;
		}
		int midBottom = tileIndex(left + actor.hitWidth / 2, top + actor.hitHeight);
		cursorIndex = midBottom;
		if (!isWalkable(midBottom)) {
			engaged = true;
			return false;
		}

		int leftMid = tileIndex(left, top + actor.hitHeight / 2);
		cursorIndex = leftMid;
		if (!isWalkable(leftMid)) {
			engaged = true;
			return false;
		}
		int rightMid = tileIndex(left + actor.hitWidth, top + actor.hitHeight / 2);
		cursorIndex = rightMid;
		if (!isWalkable(rightMid)) {
			engaged = true;
			return false;
		}

		int topLeft = tileIndex(left, top);
		cursorIndex = topLeft;
		if (!isWalkable(topLeft)) {
			engaged = true;
			return false;
		}
		int topRight = tileIndex(left + actor.hitWidth, top);
		cursorIndex = topRight;
		if (!isWalkable(topRight)) {
			engaged = true;
			return false;
		}

		int bottomRight = tileIndex(left + actor.hitWidth, top + actor.hitHeight);
		cursorIndex = bottomRight;
		if (!isWalkable(bottomRight)) {
			engaged = true;
			return false;
		}

		int bottomLeft = tileIndex(left, top + actor.hitHeight);
		cursorIndex = bottomLeft;
		if (!isWalkable(bottomLeft)) {
			engaged = true;
			return false;
		}

		int center = tileIndex(left + actor.hitWidth / 2, top + actor.hitHeight / 2);
		cursorIndex = center;
		if (!isWalkable(center)) {
			engaged = true;
			return false;
		}
		goodInt = 1;
		try {
			for (int idx = 0; idx < actorList.size(); idx++) {
				Unit other;
				int dx = Math.abs((other = (Unit) actorList.elementAt(idx)).posX - actor.posX) / tileWidth;
				int dy = Math.abs(other.posY - actor.posY) / tileHeight;
				if (other.id != actor.id && dx < 2 && dy < 2) {
					if (other.isInHitBox(left, top))
						goodInt = 0;
					else if (other.isInHitBox(left + actor.hitWidth, top))
						goodInt = 0;
					else if (other.isInHitBox(left, top + actor.hitHeight))
						goodInt = 0;
					else if (other.isInHitBox(left + actor.hitWidth, top + actor.hitHeight))
						goodInt = 0;
					else if (other.isInHitBox(left + actor.hitWidth / 2, top + actor.hitHeight / 2))
						goodInt = 0;
					if (goodInt == 0) {
						if (actor.team != 1 && idx == 0 && actor.flipped && actor.hp > 0 && gameMode == 5) {
							alerted = true;
							blockerId = actor.id;
							if (hero.hp > 0)
								loadScriptFile(backgroundLoader, actor.bumpScript);
							gameMode =3;
						}
						if (actor.team == 1) {
							blockerId = ((Unit) actorList.elementAt(idx)).id;
							if (getActorById(blockerId) != null && gameMode ==5)
								if (getActorById(blockerId).flipped) {
									getActorById(blockerId).applyMove(hero.pose);
									if (hero.hp > 0)
										loadScriptFile(backgroundLoader, getActorById(blockerId).bumpScript);
									gameMode =3;
									return false;
								}
						}
						return false;
					}
				}
			}

			return true;
		} catch (Exception ex) {
			return true;
		}
	}

	public final void updateOptionLabels() {
		String soundState = onOffItems[0];
		if (configData[0] == 0)
			soundState = onOffItems[1];
		optionMenu.labels[0] = (new StringBuffer()).append(optionItems[0]).append(soundState).toString();
		String lightState = onOffItems[0];
		if (configData[1] == 0)
			lightState = onOffItems[1];
		optionMenu.labels[1] = (new StringBuffer()).append(optionItems[1]).append(lightState).toString();
		String hintState = onOffItems[0];
		if (configData[2] == 0)
			hintState = onOffItems[1];
		optionMenu.labels[2] = (new StringBuffer()).append(optionItems[2]).append(hintState).toString();
	}

	public final void triggerRandomAction(Unit actor, int chance) {
		int action = 0;
		if (GameCanvas.random.nextInt() % chance == 0)
			action = Math.abs(GameCanvas.random.nextInt() % 4) + 1;
		switch (action) {
		case 1:
			actor.applyMove(1);
			break;
		case 2:
			actor.applyMove(2);
			break;
		case 3:
			actor.applyMove(3);
			break;
		case 4:
			actor.applyMove(4);
			break;
		}
	}

	public final void advanceAnimation(Unit actor) {
		if (actor.alive && actor.clickable) {
			switch (actor.pose) {
			case 1:
				actor.posY += actor.moveStep;
				break;
			case 2:
				actor.posX -= actor.moveStep;
				break;
			case 3:
				actor.posY -= actor.moveStep;
				break;
			case 4:
				actor.posX += actor.moveStep;
				break;
			}
			if (++actor.frameIndex >= actor.frameCount)
				actor.frameIndex = 0;
		}
	}

	public final boolean isWalkable(int cell) {
		try {
			if (mapData[cell * 2 + 4] == 0)
				return false;
			for (int layer = 0; layer < stepSize; layer++) {
				if (mapData[cell * 2 + layer + 4] < 0)
					return false;
			}

			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public final int tileIndex(int x, int y) {
		return (y / tileHeight) * mapWidth + x / tileWidth;
	}

	public final boolean isOnScreen(Unit actor) {
		if (actor.posX + actor.width > Math.abs(cameraX) && actor.posY + actor.height > Math.abs(cameraY) && actor.posX < Math.abs(cameraX) + GameCanvas.screenWidth && actor.posY < Math.abs(cameraY) + GameCanvas.screenHeight)
			return true;
		else
			return false;
	}

	public final boolean isInDirection(int dir) {
		int centerX = hero.shiftX + hero.width / 2;
		int centerY = hero.shiftY + hero.height / 2;
		int halfW = GameCanvas.screenWidth / 2;
		int halfH = GameCanvas.screenHeight / 2;
		if (dir == 2) {
			if (centerX < halfW)
				return false;
			else
				return true;
		}
		if (dir == 4) {
			if (centerX > halfW)
				return false;
			else
				return true;
		}
		if (dir == 3) {
			if (centerY < halfH)
				return false;
			else
				return true;
		}
		if (dir == 1) {
			if (centerY > halfH)
				return false;
			else
				return true;
		} else {
			return true;
		}
	}

	public final Unit getActorById(int id) {
		try {
			int index = indexOfActor(id);
			return (Unit) actorList.elementAt(index);
		} catch (Exception ex) {
			return null;
		}
	}

	public final int indexOfActor(int id) {
		for (int index = 0; index < actorList.size(); index++)
			if (((Unit) actorList.elementAt(index)).id == id)
				return index;
		return -1;
	}

	public final boolean moveCamera(int dir, int distance) {
		int step = distance;
		if (hero.moveDirection > 4)
			step = distance / 2;
		switch (dir) {
		case 1:
			if (cameraY < 0) {
				cameraY += step;
				return true;
			} else {
				return false;
			}
		case 2:
			if (cameraX - distance > GameCanvas.screenWidth - mapWidth * tileWidth - distance) {
				cameraX -= distance;
				return true;
			} else {
				return false;
			}
		case 3:
			if (cameraY - step > GameCanvas.screenHeight - mapHeight * tileHeight - step) {
				cameraY -= step;
				return true;
			} else {
				return false;
			}
		case 4:
			if (cameraX < 0) {
				cameraX += distance;
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	private void tryMoveActor(int dir) {
		if (isInDirection(dir)) {
			if (moveCamera(dir, hero.moveStep))
				hero.stepInDirection(dir);
			else
				hero.walk(dir, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		} else {
			hero.walk(dir, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
	}

	public final void resetMapPosition(int tileX, int tileY) {
		gameMode =4;
		cameraY = 0;
		cameraX = 0;
		hero.resetState();
		hero.moveDirection = 1;
		int savedMoveStep = hero.moveStep;
		hero.moveStep = tileWidth;
		for (int offset = 0; offset < tileX * tileWidth; offset += hero.moveStep)
			tryMoveActor(2);

		hero.moveStep = tileHeight;
		for (int offset = 0; offset < tileY * tileHeight; offset += hero.moveStep)
			tryMoveActor(3);

		hero.moveStep = savedMoveStep;
		gameMode =3;
	}

	public final void showDialog(String text, int dialogIndex, boolean withPadding) {
		gsValue = getVariableValue("gs");
		maxCount = getVariableValue("num");
		missionId = getVariableValue("missid");
		stateValue = getVariableValue("state");
		isValue = getVariableValue("is");
		if (stateValue == 2 && isValue == 1)
			currentCount = 0;
		this.dialogIndex = dialogIndex;
		if (withPadding)
			text = "\n\n" + text;
		dialogLines = wrapText(text, GameCanvas.screenWidth - 40);
		int length;
		if ((length = dialogLines.length) >= 5)
			length = 4;
		dialogBox = new GridMenu(null, dialogLines, 8, (GameCanvas.screenHeight - dialogLines.length * 17) / 2, length, 1, GameCanvas.screenWidth - 26);
		dialogBox.enabled = false;
		dialogBox.scrolling = withPadding;
		dialogBox.setVisible(true);
		dialogBox.centerVertically();
		prevMode = screenState;
		screenState = 14;
		gameMode =4;
	}


    public final void releaseResources() {
        effects.removeAllElements();
        tileImages = null;
        triggerScripts = null;
        releaseStaticResources();

        mapData = null;
        gameMenu = null;
        lightImage = null;
        mapBuffer = null;
        rainFrames = null;
        statusBarImage = null;
        statusBarAltImage = null;
        bluePotionIcon = null;

        redPotionIcon = null;
        itemIcons = null;
        adImage = null;
        numberFont = null;
        spellBarImage = null;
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
        if (queueSize + 1 < maxQueue) {
            queuedIds[queueSize] = unitType;
            queuedCounts[queueSize] = count;
            queueSize = queueSize + 1;
        }
        for (int i = 0; i < count; i++) {
            // pick random cells until a free, walkable two-cell column is found
            while (!valid) {
                position = Math.abs(GameCanvas.random.nextInt() % mapWidth);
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

    public final Unit addEntity(int type, int direction, int posX, int posY, int resistKind) {
        int newX;
        int newY;
        Unit replacement;
        entityCounter = entityCounter + 1;
        gameMode = 4;
        Unit newActor = new Unit(type, entityCounter, resistKind);
        newActor.setFacing(direction);
        newActor.posX = posX * tileWidth;
        newActor.posY = posY * tileHeight;
        // A unit with hp 30000 and attack 0 that starts blocked is tried below, above,
        // right, then left. Offsets are measured from the actor named by blockerId, or from the
        // unit's own start if there is none. Each step is one hitbox size, and the left position
        // is kept even if still blocked.
        if (newActor.hp == 30000 && newActor.attack == 0) {
            if (!canMoveTo(newActor)) {
                if ((replacement = getActorById(blockerId)) != null) {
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
        blockerId = -1;
        actorList.removeElementAt(indexOfActor(id));
    }


    public final void startBattle() {
        mainMenu = new GridMenu(null, null, 1, 1, 1, 1, 0);
        mainMenu.selected = 1;
        inBattle = true;
        handleMenuEvent(mainMenu, 0, 1);
        shopGrid = createItemGrid(1);
        cursorLocked = false;
    }


    public final int addItem(byte itemId, boolean showDialog) {
        int targetSlot = -1;
        for (int i = 0; i < bagItems.length; i++) {
            if (bagItems[i] == -1) {
                targetSlot = i;
                break;
            }
        }
        if (targetSlot >= 0) {
            bagItems[targetSlot] = itemId;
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
        prevTabIndex = indexOfItem(0, 1);
        nextTabIndex = indexOfItem(2, 3);
    }


    public final void enterScene(String sceneName) {
        this.sceneName = sceneName;
        fadeTimer = 0;
        screenState = 13;
        inputLocked = true;
        inCombat = true;
    }


    public final void resumeGame() {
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
        recordList = new Vector();
        pendingLines = new Vector();
        loadScriptFile(backgroundLoader, "/var.s");
        gameMode = 3;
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
        if (archive.indexOf(scriptPath) < 0) {
            archive = assetLoader;
        }
        gameMode = 4;
        currentScriptPath = scriptPath;
        String fileContent = new StringBuffer().append(archive.readString(scriptPath)).append('\r').toString();
        String lineBuffer = null;
        loadProgress = 0;
        pendingLines.removeAllElements();
        labelIndex = -1;

        int start = 0;
        for (int index = 0; index < fileContent.length(); index++) {
            int c = fileContent.charAt(index);
            if (c == 13) {
                lineBuffer = new String(fileContent.substring(start, index).trim());
                start = index;
                if (lineBuffer.trim().length() > 0) {
                    if ((lineBuffer.charAt(0) == '4' || lineBuffer.charAt(0) == 'I') && labelIndex < 0) {
                        labelIndex = pendingLines.size();
                    }
                    addScriptLine(lineBuffer);
                }
            }
        }

        if (labelIndex < 0) {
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
        if (cmd.charAt(cmd.length() - 1) == ':') {
            return true;
        }

        RecordEntry entry = new RecordEntry();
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
                if (param2 <= 0) {
                    param2 = 1000;
                }
                showDialog(message, param2, getBoolArg(cmd, 3));
                break;

            case '6':
                startScript(getArg(cmd, 1));
                break;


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
                RecordEntry varEntry = (RecordEntry) recordList.elementAt(findVariable(varName2));
                varEntry.value = newValue;
                sceneId = varEntry.value;
                if (sceneId > 0) {
                    try {
                        RecordStore newStore;
                        if ((newStore = RecordStore.openRecordStore(new StringBuffer().append("SCENE").append(playerName).toString(), true)).getNumRecords() <= 0) {
                            // Only the first 15 bytes are cleared, but all of sceneFlags is stored.
                            // sceneFlags therefore needs at least 15 entries, and sceneId must lie
                            // in 1..sceneFlags.length.
                            for (int idx = 0; idx < 15; idx++) {
                                sceneFlags[idx] = 0;
                            }
                            sceneFlags[sceneId - 1] = 1;
                            newStore.addRecord(sceneFlags, 0, sceneFlags.length);
                        } else {
                            byte sceneData[] = newStore.getRecord(1);
                            sceneData[sceneId - 1] = 1;
                            int matchCount = 0;
                            for (int idx = 0; idx < sceneData.length; idx++) {
                                if (sceneData[idx] == 1) {
                                    matchCount++;
                                }
                            }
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
                int resistKind = getIntArg(cmd, 5);
                addEntity(type, direction, posX, posY, resistKind);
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
                enterMap(getArg(cmd, 1));
                break;


            case 'O': {
                byte itemType = (byte) getIntArg(cmd, 1);
                boolean removeAfter = getBoolArg(cmd, 2);
                addItem(itemType, removeAfter);
                break;
            }


            case 'V':
                healHp(hero.maxHp);
                healMp(hero.maxMp);
                healStamina(hero.maxStamina);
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

            case 'g':
                if (difficulty == 0) {
                    startScript("/start.s");
                    difficulty = 1;
                } else {
                    enterMap(labelA);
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
            // Names are the first matchCount entries of placeNames, not the placeNames at the set
            // flag positions. Flags at 1 and 3 list placeNames[0] and placeNames[1]. placeNames
            // must hold at least matchCount entries.
            String sceneNames[] = new String[matchCount];
            for (int idx = 0; idx < matchCount; idx++) {
                sceneNames[idx] = placeNames[idx];
            }

            actionPanel = new GridMenu("选择场景", sceneNames, 22, 12, 6, 1, 66);
            actionPanel.centerVertically();
            actionPanel.resetSelection();
            actionPanel.setVisible(true);
            actionPanel.activate();
            screenState = 43;
        } catch (Exception exception) {
        }
    }


    private void markReturnPoint() {
        labelA = mapFileName;
        labelB = currentMap;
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


    public final int findVariable(String name) {
        for (int index = 0; index < recordList.size(); index++) {
            if (((RecordEntry) recordList.elementAt(index)).name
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
                return hero.level;
            }
        }
        for (int index = 0; index < recordList.size(); index++) {
            RecordEntry entry;
            String entryName;
            if ((entryName = (entry = (RecordEntry) recordList.elementAt(index)).name.toLowerCase()).compareTo(name.toLowerCase()) == 0) {
                return entry.value;
            }
        }
        return 0;
    }


    public final void setVariable(String name, int value) {
        int index = findVariable(name);
        RecordEntry entry;
        (entry = (RecordEntry) recordList.elementAt(index)).value = value;
    }


    public final String getArg(String input, int fieldIndex) {
        try {
            String trimmed = new String(input.substring(1, input.length()).trim());
            String padded;
            return getField(padded = new StringBuffer().append(trimmed).append(",").toString(), fieldIndex, ",");
        } catch (Exception exception) {
            return null;
        }
    }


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


    public static final int parseIntSafe(String s) {
        try {
            return Integer.valueOf(s);
        } catch (Exception exception) {
            return 0;
        }
    }

    public final void updateViewport()
    {
        if(needsFullRedraw)
        {
            redrawMap();
            needsFullRedraw = false;
            return;
        }
        int viewColumn = getViewColumn();
        int viewRow = getViewRow();
        int endColumn = getEndColumn();
        int endRow = getEndRow();
        if(lastMapX != viewColumn || lastMapY != viewRow)
        {
            Graphics mapGraphics = mapBuffer.getGraphics();
            Graphics scrollGraphics = lightImage.getGraphics();
            scrollGraphics.setColor(0);
            int rowEnd = viewRow + endRow - 1;
            int colEnd = viewColumn + endColumn - 1;
            // Each branch shifts the buffer by exactly one tile, then repaints only the column or
            // row that came into view. A new column is drawn at the rows the buffer still shows
            // (lastMapY), so that a vertical step in the same call shifts it with the rest.
            if(lastMapX < viewColumn)
            {
                drawImageIfPresent(mapGraphics, mapBuffer, -tileWidth, 0);
                int row = lastMapY;
                do
                {
                    if(row >= lastMapY + endRow)
                        break;
                    drawTile(mapGraphics, colEnd, row, viewColumn, lastMapY);
                    row++;
                }
                while(true);
                lastMapX = viewColumn;
            } else
            if(lastMapX > viewColumn)
            {
                for(int i = maxScroll; i >= 0; i--)
                {
                    scrollGraphics.fillRect(0, 0, lightImage.getWidth(), lightImage.getHeight());
                    drawImageIfPresent(scrollGraphics, mapBuffer, 0, -i * tileHeight);
                    drawImageIfPresent(mapGraphics, lightImage, tileWidth, i * tileHeight);
                }

                int row = lastMapY;
                do
                {
                    if(row >= lastMapY + endRow)
                        break;
                    drawTile(mapGraphics, viewColumn, row, viewColumn, lastMapY);
                    row++;
                }
                while(true);
                lastMapX = viewColumn;
            }
            if(lastMapY < viewRow)
            {
                drawImageIfPresent(mapGraphics, mapBuffer, 0, -tileHeight);
                int column = viewColumn;
                do
                {
                    if(column >= viewColumn + endColumn)
                        break;
                    drawTile(mapGraphics, column, rowEnd, viewColumn, viewRow);
                    column++;
                }
                while(true);
                lastMapY = viewRow;
            } else
            if(lastMapY > viewRow)
            {
                for(int i = maxScroll; i >= 0; i--)
                {
                    scrollGraphics.fillRect(0, 0, lightImage.getWidth(), lightImage.getHeight());
                    drawImageIfPresent(scrollGraphics, mapBuffer, 0, -i * tileHeight);
                    drawImageIfPresent(mapGraphics, lightImage, 0, (i + 1) * tileHeight);
                }

                int column = viewColumn;
                do
                {
                    if(column >= viewColumn + endColumn)
                        break;
                    drawTile(mapGraphics, column, viewRow, viewColumn, viewRow);
                    column++;
                }
                while(true);
                lastMapY = viewRow;
            }
        }
    }

    public final void drawTile(Graphics g, int col, int row, int viewColumn, int viewRow)
    {
        if(col >= mapWidth || row >= mapHeight || col < 0 || row < 0)
            return;
        g.setColor(0);
        g.fillRect((col - viewColumn) * tileWidth, (row - viewRow) * tileHeight, tileWidth, tileHeight);
        if(getCellByte(col, row, 0) != 0)
            drawImageIfPresent(g, tileImages[getCellByte(col, row, 0) - 1], (col - viewColumn) * tileWidth, (row - viewRow) * tileHeight);
        if(getCellByte(col, row, 1) > 0)
            drawImageIfPresent(g, tileImages[getCellByte(col, row, 1) - 1], (col - viewColumn) * tileWidth, (row - viewRow) * tileHeight);
    }

    public final void redrawMap()
    {
        Graphics g = mapBuffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());
        int viewColumn = getViewColumn();
        int viewRow = getViewRow();
        int endColumn = getEndColumn();
        int endRow = getEndRow();
        for(int row = viewRow; row < viewRow + endRow; row++)
        {
            for(int col = viewColumn; col < viewColumn + endColumn; col++)
                drawTile(g, col, row, viewColumn, viewRow);

        }

        lastMapX = viewColumn;
        lastMapY = viewRow;
    }

    public final void paintMap(Graphics g)
    {
        int x = cameraX + Math.abs(cameraX / tileWidth * tileWidth);
        int y = cameraY + Math.abs(cameraY / tileHeight * tileHeight);
        // when flagged, the map is drawn with a small random jitter (screen shake)
        if(flagged)
            drawImageIfPresent(g, mapBuffer, x + GameCanvas.random.nextInt() % 4, y + GameCanvas.random.nextInt() % 4);
        else
            drawImageIfPresent(g, mapBuffer, x, y);
    }

    /**
     * Only the first 30 slots are searched, so bagItems must hold at least 30 entries. Returns
     * the first slot matching either id, or -1.
     */
    public final int indexOfItem(int itemId, int alternateId)
    {
        int i = 0;
        do
        {
            if(i >= 30)
                break;
            if(bagItems[i] == itemId || bagItems[i] == alternateId)
                return i;
            i++;
        } while(true);
        return -1;
    }

    public static final void drawNumber(Graphics g, Image digitImage, String text, int x, int y, int digitWidth, int spacing)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        for(int i = 0; i < text.length(); i++)
        {
            String ch = text.substring(i, i + 1);
            // hash code of a one-character string is its character code; '*' uses the ':' glyph
            int value = ch.hashCode();
            int charX = i * (digitWidth + spacing) + x;
            int charY = y;
            if(value == 42)
                value = 58;
            int frame = value - 48;
            g.setClip(charX, charY, digitWidth, digitImage.getHeight());
            drawImageIfPresent(g, digitImage, charX - frame * digitWidth, charY);
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final void drawTitle(Graphics g)
    {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawOverlay(Graphics g, boolean mirror)
    {
        drawPanel(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.baseOffset, mirror);
        g.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public final void handleCommand(int selectedIndex, int itemIndex)
    {
        switch(selectedIndex)
        {
        default:
            return;

        case 0: // '\0'
            screenState = 45;
            repaint();
            return;

        case 101: // 'e'
        case 3: // '\003'
            if(!Network.requestSent)
            {
                Network.requestSent = true;
                network.sendRequest();
                return;
            }
            screenState = 46;
            return;

        case 1: // '\001'
            String msg = new String(network.responseData, 0, network.responseData.length).trim();
            String ranks[] = new String[3];
            for(int i = 0; i < 3; i++)
            {
                ranks[i] = getField(msg, i + 2, ";");
                for(int j = 0; j < 10; j++)
                {
                    boardNames[i][j] = "***";
                    boardScores[i][j] = "0";
                }

                for(int j = 0; j < 10; j++)
                {
                    boardNames[i][j] = getField(ranks[i], j * 2 + 2, ",");
                    if(boardNames[i][j] != null && boardNames[i][j].compareTo("null") == 0)
                        boardNames[i][j] = "***";
                    boardScores[i][j] = getField(ranks[i], j * 2 + 3, ",");
                }

                ranks[i] = getField(msg, 5, ";");
                playerRanks[0] = getField(ranks[i], 1, ",");
                playerRanks[1] = getField(ranks[i], 2, ",");
                playerRanks[2] = getField(ranks[i], 3, ",");
            }

            screenState = 47;
            return;
        }
    }

    protected final void hideNotify()
    {
        if(characterMenu != null)
            return;
        if(screenState != 52)
            savedState = screenState;
        fireHeld = false;
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        if(screenState == 11)
            showPauseMenu();
        if(screenState == 101 || screenState == 104 || itemPanel != null)
            screenState = 52;
        stopSounds();
        refreshScreen();
    }

    protected final void showNotify()
    {
        // Only a repaint: MicroEmulator calls showNotify before the canvas is current, and
        // serviceRepaints then fails on its event thread.
        repaint();
    }

    public final void restoreState()
    {
        screenState = savedState;
        if(configData[0] == 1)
            GameCanvas.music.play(true);
        refreshScreen();
    }

    public final boolean sendSms(String phone, String message)
    {
        String dest = (new StringBuffer()).append("sms://").append(phone).toString();
        javax.wireless.messaging.MessageConnection conn = null;
        boolean result = true;
        try
        {
            conn = (javax.wireless.messaging.MessageConnection)Connector.open(dest);
            if(conn.newMessage("text") == null)
                return sendSms(phone, message);
            javax.wireless.messaging.TextMessage msg = (javax.wireless.messaging.TextMessage)conn.newMessage("text");
            msg.setAddress(dest);
            msg.setPayloadText((new StringBuffer()).append("").append(message).toString());
            conn.send(msg);
        }
        catch(IOException ex)
        {
            return sendSms(phone, message);
        }
        catch(Throwable th)
        {
            result = false;
        }
        if(conn != null)
            try
            {
                conn.close();
                return result;
            }
            catch(Exception e)
            {
                return false;
            }
        return false;
    }

    /**
     * No key stays held: what any key's release does.
     */
    public final void resetKeys() {
        keyReleased(0);
    }

    /**
     * The map's static images go with it: the image cache, and with it actorList.
     */
    public final void releaseStaticResources() {
        clearImageCache();
    }

    /**
     * Back to a map not yet scrolled, with no monsters queued.
     */
    public final void resetState() {
        cameraX = 0;
        cameraY = 0;
        queueSize = 0;
        needsFullRedraw = true;
    }

    /**
     * After 保存退出 the world is released and the title is shown again.
     */
    public final void resetAfterSave() {
        releaseResources();
        loadAssets();
    }

    /**
     * The key help shown as play starts returns to play, so no menu may be open behind it.
     */
    public final void prepareHelp() {
        gameMenu = null;
        mainMenu = null;
        helpMenu = null;
    }

    /**
     * Script command ']': the event is over; its script stops and play goes on.
     */
    public final void finishEvent() {
        loadProgress = pendingLines.size();
        gameMode = 5;
        inputLocked = false;
        screenState = 11;
    }

    public final void stopMusic() {
        GameCanvas.music.stopPlayback();
    }
}
