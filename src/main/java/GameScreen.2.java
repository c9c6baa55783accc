import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Main game screen. run() drives the frame loop by switching on screenState, and the class holds
 * the shared images, save-slot data and menus.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    TextField inputField;
    static final String[] mainMenuItems = {"开始游戏", "帮助信息", "游戏设置", "退出游戏"};
    static final String[] onOffItems = {"开", "关"};
    static final String[] tabNames = {"人物", "装备", "技能", "任务", "互动论坛"};
    static final String[] statNames = {"经验", "等级", "金钱"};
    static final String[] attributeNames = {"力量", "敏捷", "活力", "能量"};
    static final String[] characterMenuItems = {"进入游戏", "删除角色"};
    static final String[] itemActions = {"使用", "丢弃"};
    static final String[] dropItems = {"卸下", "丢弃"};
    static final String[] buyItems = {"买进", "取消"};
    static final int[] attrIndices = {3, 4, 5, 6, 7, 8, 9};
    static final int[] groupSizes = {7, 3, 3, 3, 6, 4, 6, 3};
    static final int[] cellXValues;
    static final int[] cellYValues;
    static final int[] cellWidthValues;
    static final int[] cellHeightValues;
    static final int[] cellRows;
    static final byte[] byteTableA;
    static final String[] labels;
    static byte screenState;
    public static int frameDelay;
    static ResourceArchive backgroundLoader;
    static ResourceArchive assetLoader;
    static ResourceArchive imageLoaderThird;
    static ResourceArchive imageLoaderFourth;
    static Image splashImage;
    static Image backgroundImage;
    static Image adImage;
    public Image[] frameImages;
    public Image[] deadImages;
    public static Image[] rainFrames;
    public static Image[] birdImages;
    Image backgroundImage3;
    Image backgroundAltImage;
    Image buttonImage;
    Image blueImage;
    Image mapIconRight;
    Image cloudImage;
    static int[][] monsterPixels;
    static int[][] monsterMask;
    static int[] monsterWidths;
    static int[] monsterHeights;
    int menuCursor;
    int menuMode;
    public static byte[] configData;
    public SkillEffect effectLayer;
    int slotX;
    int slotY2;
    int cloudX;
    int cloudY;
    int cloudPosX;
    int cloudPosY;
    int altIconX;
    int altIconY;
    int cloudType;
    int windSpeed;
    int windDrift;
    boolean windReverse;
    public static byte[] spriteData;
    static Unit hero;
    static Vector actorList;
    static Vector effects;
    int cameraX;
    int cameraY;
    int fadeTimer;
    int messageTimer;
    static byte[] armData;
    String[] itemNames;
    String[] armFiles;
    static byte[] skillData;
    String[] characterDescriptions;
    String[] skillDescriptions;
    Image[] cachedImages;
    public static int sceneId2;
    String playerName;
    String[] saveNames;
    int focusMode;
    int mapCellX;
    int mapCellY;
    int difficulty;
    int actionCounter;
    static byte[] equipSlots;
    static byte[] bagSlots;
    static byte sprite2Flag;
    static byte[] bagSlots2;
    static byte[] bagCounts;
    int baseCost;
    static byte[] equipSlots2;
    GridMenu battleSprite;
    GridMenu menuSprite;
    int dialogIndex;
    int pendingTimer;
    private static Vector pendingLines;
    public static int gameMode;
    boolean loading;

    public final void removeSave(String s1) {
        int unusedIndex = 0;
        int kept = 0;
        try {
            RecordStore store;
            int numRecords;
            // Records are read by id 1..numRecords, so ids in this store must run from 1 without
            // gaps. Rebuilding the store below keeps them that way.
            if ((numRecords = (store = RecordStore.openRecordStore("RLS", true)).getNumRecords()) <= 0) {
                store.closeRecordStore();
                return;
            }
            // Sized for exactly one entry being dropped, the save whose getField(name, 1, " ")
            // equals s1.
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
            // A record store must be closed before deleteRecordStore will remove it.
            store.closeRecordStore();
            RecordStore.deleteRecordStore("RLS");
            try {
                RecordStore sceneStore;
                // Opening with create set to true makes sure the store exists when
                // deleteRecordStore runs. Each store has its own try, so a failure on one does not
                // skip the other.
                if ((sceneStore = RecordStore.openRecordStore(new StringBuffer().append("SCENE").append(s1).toString(),
                        true)).getNumRecords() <= 0) {
                    sceneStore.closeRecordStore();
                } else {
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
                RecordStore.deleteRecordStore(new StringBuffer().append("SLIST").append(s1).toString());
            } catch (Exception ex) {
                Exception exCopy = ex;
                ex.printStackTrace();
            }
        } catch (Exception ex) {
            Exception exCopy = ex;
            ex.printStackTrace();
        }
        // This runs even if the block above failed. It writes whatever saveNames holds into a
        // fresh RLS store, with ids starting from 1 again.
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

    public final void loadAssets() {
        // The player is created once and reused on later calls.
        if (GameCanvas.fifthSprite == null) {
            GameCanvas.fifthSprite = new SoundPlayer("/bg.mid", "audio/midi");
        }
        if (configData[0] == 1) {
            GameCanvas.fifthSprite.play(true);
        } else {
            GameCanvas.fifthSprite.stop();
        }
        if (backgroundLoader != null) {
            backgroundLoader = null;
        }
        // The archive and /m.png are reloaded on every call; the other images are loaded only
        // while still null.
        backgroundLoader = new ResourceArchive("/oe.pak", true);
        backgroundImage = backgroundLoader.loadImage("/m.png");
        if (adImage == null) {
            adImage = backgroundLoader.loadImage("/ad.png");
        }
        if (backgroundImage3 == null) {
            backgroundImage3 = backgroundLoader.loadImage("/bar.png");
        }
        if (backgroundAltImage == null) {
            backgroundAltImage = backgroundLoader.loadImage("/bar1.png");
        }
        if (blueImage == null) {
            blueImage = backgroundLoader.loadImage("/blue.png");
        }
        if (mapIconRight == null) {
            mapIconRight = backgroundLoader.loadImage("/red.png");
        }
        if (cloudImage == null) {
            cloudImage = backgroundLoader.loadImage("/yun.png");
        }
        if (birdImages == null) {
            birdImages = splitImages(backgroundLoader.loadImage("/niao.png"), 20, 15);
        }
        if (buttonImage == null) {
            buttonImage = backgroundLoader.loadImage("/l.png");
        }
        backgroundImage3.getHeight();
        if (cachedImages == null) {
            cachedImages = splitImages(backgroundLoader.loadImage("/a.png"), 16, 16);
        }
        menuCursor = 0;
        // Hands control to state 101 with the cursor on the first item.
        screenState = 101;
    }

    /**
     * Loops until screenState becomes -1. Each pass updates the current state, repaints, and then
     * waits out the rest of the frame.
     */
    public final void run() {
        while (screenState != -1) {
            long start = System.currentTimeMillis();
            if (!loading) {
                stepScript();
            }
            fadeTimer++;
            messageTimer++;
            focusMode++;
            switch (screenState) {
                case 11:
                    {
                        actionCounter++;
                        // In the right half of the screen the wind slows by 1 per frame, in the
                        // left half it grows by 2, and off screen it is reset to 0.
                        if (cloudPosX > GameCanvas.screenWidth >> 1 && cloudPosX < GameCanvas.screenWidth) {
                            windSpeed--;
                        } else if (cloudPosX > 0 && cloudPosX < GameCanvas.screenWidth >> 1) {
                            windSpeed += 2;
                        } else {
                            windSpeed = 0;
                        }
                        // windDrift swings back and forth while the cloud is on screen. At the end
                        // of a frame it lies between -4 and 5, because the frame that reaches 6
                        // also turns it round.
                        if (cloudPosX < GameCanvas.screenWidth && cloudPosX > 0) {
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
                        if (slotX > 500) {
                            slotX = -104;
                            // >>> 1 clears the sign bit, so this offset is 0..99. The plain % on
                            // the next two lines gives -79..79 and -49..49.
                            slotY2 = (GameCanvas.random.nextInt() >>> 1) % 100 - cameraY;
                            cloudX = GameCanvas.random.nextInt() % 80;
                            cloudY = GameCanvas.random.nextInt() % 50;
                        } else {
                            slotX++;
                        }
                        if (cloudPosX < -300) {
                            cloudType = (GameCanvas.random.nextInt() >>> 1) % 3;
                            // The cloud respawns at the right screen edge in world coordinates,
                            // which is why cameraX is subtracted.
                            cloudPosX = GameCanvas.screenWidth - cameraX;
                            cloudPosY = (GameCanvas.random.nextInt() >>> 1) % GameCanvas.screenHeight - cameraY;
                        } else {
                            cloudPosX -= 10;
                            cloudPosY += windSpeed;
                        }
                        if (altIconX < 0) {
                            altIconX = GameCanvas.screenWidth - cameraX;
                            altIconY = (GameCanvas.random.nextInt() >>> 1) % GameCanvas.screenHeight - cameraY;
                        } else {
                            altIconX -= 5;
                            altIconY += windDrift;
                        }
                        updateGame();
                        effectLayer.updateRain();
                        // frameDelay must be at least 2, because frameDelay / 2 is used as a
                        // modulus. With frameDelay 100, stamina is healed every 50 frames by
                        // hero.slotIndex + 1.
                        if (fadeTimer % (frameDelay / 2) == 0) {
                            healStamina(hero.slotIndex + 1);
                        }
                        if (fadeTimer % 3 == 0) {
                            // Runs every third frame; a speedLevel of 25 heals by 3.
                            healMp(hero.speedLevel / 10 + 1);
                        }
                        Object placeholder = null;
                        for (int index = 0; index < effects.size(); index++) {
                            SkillEffect effect;
                            if ((effect = (SkillEffect) effects.elementAt(index)).finished) {
                                effects.removeElementAt(index);
                                System.gc();
                            } else {
                                effect.update();
                            }
                        }
                        try {
                            Object placeholder2 = null;
                            // index 0 is skipped
                            for (int index = 1; index < actorList.size(); index++) {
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
                case 14:
                    pendingTimer += frameDelay;
                    battleSprite.scroll();
                    // pendingTimer counts roughly the elapsed milliseconds. With frameDelay 50 and
                    // dialogIndex 1000, the state advances after 20 frames.
                    if (pendingTimer >= dialogIndex) {
                        advanceState();
                    }
                    break;
                case 45:
                    try {
                        // This state waits two seconds per frame, on top of the normal frame
                        // delay.
                        Thread.sleep(2000L);
                        break;
                    } catch (Exception ex) {
                        break;
                    }
                case 100:
                    // resources are loaded step by step over several frames
                    if (fadeTimer == 10) {
                        splashImage = imageLoaderFourth.loadImage("/m8.png");
                    }
                    if (fadeTimer == 1) {
                        int unused = 0;
                        // Loads sheets m2..m7. spriteIndex - 2 maps them to offset entries 0..5,
                        // and m4 and m6 are loaded with useFrame false.
                        for (int spriteIndex = 2; spriteIndex < 8; spriteIndex++) {
                            boolean useFrame;
                            if (spriteIndex != 4 && spriteIndex != 6) {
                                useFrame = true;
                            } else {
                                useFrame = false;
                            }
                            SkillEffect.frameCache[spriteIndex] = loadTiles(assetLoader, new StringBuffer().append("/m").append(spriteIndex).append(".png").toString(),
                                    SkillEffect.offsetsA[spriteIndex - 2], SkillEffect.offsetsB[spriteIndex - 2], useFrame);
                        }
                    }
                    if (fadeTimer == 6) {
                        frameImages = splitImages(assetLoader.loadImage("/mf.png"), 16, 16);
                        rainFrames = splitImages(assetLoader.loadImage("/rain.png"), 6, 12);
                        deadImages = splitImages(assetLoader.loadImage("/dead.png"), 39, 39);
                        for (int imageIndex = 0; imageIndex < 6; imageIndex++) {
                            Image image = assetLoader.loadImage(new StringBuffer().append("/ma").append(imageIndex).append(".png").toString());
                            monsterWidths[imageIndex] = image.getWidth();
                            monsterHeights[imageIndex] = image.getHeight();
                            // Each buffer holds width * height ARGB values for one sheet,
                            // ma0..ma5. The mask is only allocated here.
                            monsterPixels[imageIndex] = new int[monsterWidths[imageIndex] * monsterHeights[imageIndex]];
                            monsterMask[imageIndex] = new int[monsterWidths[imageIndex] * monsterHeights[imageIndex]];
                            image.getRGB(monsterPixels[imageIndex], 0, monsterWidths[imageIndex], 0, 0, monsterWidths[imageIndex], monsterHeights[imageIndex]);
                        }
                    }
                    // Last loading step: the splash is released and loadAssets moves the screen to
                    // state 101.
                    if (fadeTimer == 16) {
                        splashImage = null;
                        imageLoaderFourth = null;
                        loadAssets();
                    }
                    break;
                case 102:
                    // The menu only scrolls in menu modes 0 and 2.
                    if (menuMode != 2 && menuMode != 0) {
                        break;
                    }
                    menuSprite.scroll();
                    break;
                default:
                    break;
            }
            refreshScreen();
            // Each frame is padded to at least frameDelay ms; time lost in a slow frame is not
            // made up later.
            while (System.currentTimeMillis() - start < frameDelay) {
                Thread.yield();
            }
        }
    }

    /**
     * Adds up single character widths; an empty string measures 0.
     */
    public static final int measureText(String s1, Font font) {
        int width = 0;
        for (int index = 0; index < s1.length(); index++) {
            width += font.charWidth(s1.charAt(index));
        }
        return width;
    }

    public static final void drawImageIfPresent(Graphics graphics, Image image, int x, int y) {
        if (image != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(image, x, y, 20);
        }
    }

    // angle is 90, 180 or 270 degrees, or 8192 / 16384 for a horizontal / vertical flip
    public static final Image rotateImage(Image image, int angle) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Each call allocates two width * height arrays and a new image, so drawRotatedImage pays
        // this cost on every draw.
        int[] pixels = new int[width * height];
        int[] rotated = new int[width * height];
        switch (angle) {
            case 90:
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        // The result is height by width. The source top-right pixel ends at the
                        // top-left, which is a quarter turn anticlockwise.
                        rotated[(width - 1 - col) * height + row] = pixels[row * width + col];
                    }
                }
                image = Image.createRGBImage(rotated, height, width, true);
                break;
            case 180:
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                // Reversing the flat pixel array turns the image half way round.
                for (int row = 0; row < width * height; row++) {
                    rotated[width * height - row - 1] = pixels[row];
                }
                image = Image.createRGBImage(rotated, width, height, true);
                break;
            case 270:
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        // The source top-left pixel ends at the top-right, which is a quarter turn
                        // clockwise.
                        rotated[col * height + (height - 1 - row)] = pixels[row * width + col];
                    }
                }
                image = Image.createRGBImage(rotated, height, width, true);
                break;
            case 8192:
                image.getRGB(pixels, 0, width, 0, 0, width, height);
                for (int row = 0; row < height; row++) {
                    // Columns are swapped in place; with an odd width the middle column stays
                    // where it is.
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
            // Any other angle returns the image unchanged.
            default:
                break;
        }
        return image;
    }

    public static final void drawRotatedImage(Graphics graphics, Image image, int x, int y, int angle) {
        graphics.drawImage(rotateImage(image, angle), x, y, 20);
    }

    public final int segmentIndexFor(int value) {
        int total = 0;
        for (int index = 0; index < groupSizes.length; index++) {
            // The running totals are 7, 10, 13, 16, 22, 26, 32 and 35. A value of 8 gives 1, any
            // negative value gives 0, and 35 or more gives -1.
            if ((total += groupSizes[index]) > value) {
                return index;
            }
        }
        return -1;
    }

    private GridMenu createSprite(int kind) {
        GridMenu menu;
        if (kind == 0) {
            (menu = new GridMenu(imagesFromIndices(equipSlots), GameCanvas.screenWidth / 2 + 5, (GameCanvas.screenHeight - 139) / 2 + 2, 5, 3)).colorCodes = bagSlots;
        } else {
            // This grid sits 70 px left of centre and the first one 5 px right of it. Both are
            // centred vertically in a 139-px band.
            menu = new GridMenu(imagesFromIndices(byteTableA), GameCanvas.screenWidth / 2 - 64 - 6, (GameCanvas.screenHeight - 139) / 2 + 2, 5, 3);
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

    private GridMenu createFallbackSprite() {
        GridMenu menu;
        (menu = new GridMenu(imagesFromIndices(bagSlots2), 0, 0, sprite2Flag, 1)).colorCodes = bagCounts;
        // Cell positions come from the static tables rather than from a grid layout.
        menu.setCellBounds(cellXValues, cellYValues, cellWidthValues, cellHeightValues);
        menu.framed = false;
        menu.autoCenter = false;
        menu.setVisible(true);
        menu.wrapAround = true;
        menu.highlightPulse = true;
        menu.resetSelection();
        return menu;
    }

    private Image[] imagesFromIndices(byte[] indices) {
        Image[] images = new Image[indices.length];
        for (int index = 0; index < indices.length; index++) {
            // A negative entry, -1 for an empty slot, leaves a null image. The result always has
            // the same length as indices.
            if (indices[index] >= 0) {
                images[index] = cachedImages[indices[index]];
            }
        }
        return images;
    }

    private int countByValue(int value) {
        int count = 0;
        for (int index = 0; index < equipSlots.length; index++) {
            // Counting -1 gives the number of empty slots, since loadGame fills the array with -1.
            if (equipSlots[index] == value) {
                count++;
            }
        }
        return count;
    }

    public static final void drawOutlinedString(Graphics graphics, String s1, int x, int y, int outlineColor, int textColor) {
        graphics.setColor(outlineColor);
        // Copies offset by one pixel to the left, right, above and below form the outline. The
        // text is drawn last, on top, and the colour is left at textColor.
        graphics.drawString(s1, x - 1, y, 20);
        graphics.drawString(s1, x + 1, y, 20);
        graphics.drawString(s1, x, y - 1, 20);
        graphics.drawString(s1, x, y + 1, 20);
        graphics.setColor(textColor);
        graphics.drawString(s1, x, y, 20);
    }

    // cuts a sheet into cells; pixels of the key colour become transparent
    public static final Image[] splitImages(Image image, int cellWidth, int cellHeight) {
        // A null sheet gives null.
        if (image == null) {
            return null;
        }
        int offset = 0;
        // The sheet width must be an exact multiple of cellWidth, or later cells land on the wrong
        // row; pixels beyond the last full cell on the right or bottom are dropped.
        int cols = image.getWidth() / cellWidth;
        int rows = image.getHeight() / cellHeight;
        Image[] images = new Image[cols * rows];
        int[] cellPixels = new int[cellWidth * cellHeight];
        Image cellImage = Image.createImage(cellWidth, cellHeight);
        int cellNo = 0;
        while (cellNo < cols * rows) {
            int srcX = offset % image.getWidth();
            // Offset drops by cellWidth per cell, and Java's % and / keep the sign, so cells are
            // taken left to right and then row by row. With a 32-px-wide sheet and 16-px cells,
            // offsets 0, -16, -32 and -48 give draw positions (0,0), (-16,0), (0,-16) and
            // (-16,-16).
            int srcY = offset / image.getWidth() * cellHeight;
            Graphics graphics;
            (graphics = cellImage.getGraphics()).setColor(16777215);
            graphics.fillRect(0, 0, cellImage.getWidth(), cellImage.getHeight());
            graphics.drawImage(image, srcX, srcY, 20);
            cellImage.getRGB(cellPixels, 0, cellWidth, 0, 0, cellWidth, cellHeight);
            int unused = 0;
            // The check is unrolled ten pixels at a time; the loop after this one handles the last
            // length % 10 pixels.
            for (int group = 0; group < cellPixels.length / 10; group++) {
                int pixel = 10 * group;
                if (cellPixels[pixel] == GameCanvas.lastKey) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.lastKey) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.lastKey) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.lastKey) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.lastKey) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.lastKey) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.lastKey) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.lastKey) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.lastKey) {
                    cellPixels[pixel] = 0;
                }
                pixel++;
                if (cellPixels[pixel] == GameCanvas.lastKey) {
                    cellPixels[pixel] = 0;
                }
            }
            for (int index = cellPixels.length / 10 * 10; index < cellPixels.length; index++) {
                if (cellPixels[index] == GameCanvas.lastKey) {
                    cellPixels[index] = 0;
                }
            }
            images[cellNo] = Image.createRGBImage(cellPixels, cellWidth, cellHeight, true);
            cellNo++;
            offset -= cellWidth;
        }
        return images;
    }

    public static final String[] wrapText(String s1, int maxWidth) {
        int lineStart = 0;
        int unused = 0;
        int lineWidth = 0;
        int unused2 = 0;
        Vector vector = new Vector();
        // The appended newline makes sure the last line is always emitted; an empty string gives
        // one empty line.
        String text = new StringBuffer().append(s1).append('\n').toString();
        for (int index = 0; index < text.length(); index++) {
            // The character that reaches maxWidth starts the next line. An explicit newline ends
            // the current line and is not kept.
            if ((lineWidth += GameCanvas.font.charWidth(text.charAt(index))) >= maxWidth || text.charAt(index) == '\n') {
                vector.addElement(new String(text.substring(lineStart, index)));
                lineStart = index;
                if (text.charAt(index) == '\n') {
                    lineStart++;
                }
                lineWidth = 0;
            }
        }
        String[] lines = new String[vector.size()];
        for (int index = 0; index < vector.size(); index++) {
            lines[index] = (String) vector.elementAt(index);
        }
        return lines;
    }

    public final void loadGame(boolean fromSave) {
        if (GameCanvas.firstSprite == null) {
            GameCanvas.firstSprite = new SoundPlayer("/m1.wav", "audio/x-wav");
        }
        if (GameCanvas.secondSprite == null) {
            GameCanvas.secondSprite = new SoundPlayer("/m2.wav", "audio/x-wav");
        }
        if (GameCanvas.thirdSprite == null) {
            GameCanvas.thirdSprite = new SoundPlayer("/m3.wav", "audio/x-wav");
        }
        if (GameCanvas.fourthSprite == null) {
            GameCanvas.fourthSprite = new SoundPlayer("/de.wav", "audio/x-wav");
        }
        if (imageLoaderThird != null) {
            imageLoaderThird = null;
            System.gc();
        }
        loadScene("");
        spriteData = backgroundLoader.readBytes("/x.spr");
        hero = new Unit(0, 0, 0);
        hero.team = 1;
        baseCost = getNextLevelCost();
        armData = backgroundLoader.readBytes("/arm.g");
        // The first two bytes hold the entry count, high byte first: 0x01 followed by 0x2C gives
        // 300.
        int armCount = armData[0] << 8 | armData[1] & 0xff;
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
        equipSlots2 = new byte[characterDescriptions.length];
        // All thirty slots start empty, with item -1 and count 0.
        equipSlots = new byte[30];
        bagSlots = new byte[30];
        for (int index = 0; index < equipSlots.length; index++) {
            equipSlots[index] = -1;
            bagSlots[index] = 0;
        }
        for (int index = 0; index < bagSlots2.length; index++) {
            bagSlots2[index] = -1;
            bagCounts[index] = 0;
        }
        for (int index = 1; index < characterDescriptions.length; index++) {
            equipSlots2[index] = 0;
        }
        // Needs at least three skill entries. Entries 0 and 2 start at 1 and the rest at 0.
        equipSlots2[0] = 1;
        equipSlots2[2] = 1;
        sceneId2 = 2;
        screenState = 13;
        refreshScreen();
        runScript();
        if (fromSave) {
            try {
                RecordStore store;
                if ((store = RecordStore.openRecordStore(new StringBuffer().append("SLIST").append(playerName).toString(), true))
                        .getNumRecords() <= 0) {
                    gameMode = 3;
                    store.closeRecordStore();
                    return;
                }
                gameMode = 5;
                // Queued lines are cleared and the scene is reloaded before the saved bytes are
                // applied.
                pendingLines.removeAllElements();
                loadScene("");
                refreshScreen();
                restoreFromBytes(store.getRecord(1));
                store.closeRecordStore();
            } catch (Exception ex) {}
            System.gc();
            gameMode = 3;
        } else {
            loadScriptFile(assetLoader, "/start.s");
            gameMode = 3;
        }
        hero.spellSlot = sceneId2;
    }
}
