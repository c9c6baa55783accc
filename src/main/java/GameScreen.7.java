import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The game's main canvas: a single paint method switches on the static screenState, whose numbers
 * select the screens.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    TextField inputField;
    Command okCommand = new Command("确定", 4, 0);
    static final String[] mainMenuItems = {"开始游戏", "帮助信息", "游戏设置", "退出游戏"};
    static final String[] statNames = {"经验", "等级", "金钱"};
    static final String[] attributeNames = {"力量", "敏捷", "活力", "能量"};
    static final String[] roleMenuItems = {"进入游戏", "删除角色"};
    static final int[] menuLengths = {7, 3, 3, 3, 6, 4, 6, 3};
    static final int[] expTable;
    static final int[] slotY;
    static final String[] stringTable;
    public static int[] frameIndexes;
    public static int scrollOffset;

    String[] rankTitles = new String[3];
    String[][] rankNames = new String[3][10];
    String[][] scoreTable = new String[3][10];

    static byte screenState;
    byte prevMode;
    GridMenu dialog;
    static ResourceArchive backgroundLoader;
    static ResourceArchive assetLoader;
    static Image splashImage;
    static Image adImage;
    static Image[] frameParts;
    static Image backgroundImage2;
    static Image iconImage;
    static Image magicIcon;
    public Image[] deadImages;

    Image backgroundImage3;
    Image bannerImage3;
    Image frameImage;
    Image scoreTitle;
    Image equipImage;
    Image scoreRight;
    Image numberFont;
    Image loadingImage;
    static Image bannerImage2;
    Image[] animationFrames;

    int menuMode;
    int adBounce;
    public SkillEffect effectLayer;
    static Unit hero;

    static Vector actorList;
    static Vector effects;
    int cameraX;
    int cameraY;
    int mapWidth;
    int mapHeight;
    int tileWidth;
    int tileHeight;
    int blockTimer;
    boolean engaged;
    boolean alerted;
    int fadeTimer;
    int messageTimer;
    int baseLevel;
    int emptyTile;
    String[] characterDescriptions;
    String playerName;
    boolean cursorLocked;
    boolean playerReady;
    boolean autoMode;
    byte bonusType;
    int focusMode;
    int focusX;
    int focusY;
    String floatingText;
    int flashTick;
    boolean flagged;
    static byte[] equipSlots2;
    public static String playerTitle;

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

    int pendingTimer;
    String sceneName;
    private static int loadProgress;
    public int labelIndex;
    public static int gameMode;
    boolean resistFlash;
    int resistX;
    int resistY;
    int resistTimer;
    public byte menuMode2;
    /**
     * Per-tick AI for one enemy. It returns true only when the enemy is blocked, alerted, not
     * engaged and blockTimer is still running. It returns false in every other case, including
     * when tick() leaves the unit dead, in which case nothing else runs.
     */
    public final boolean updateEnemy(Unit la) {
        la.tick();
        if (!la.alive)
            return false;
        // Distances are counted in whole tiles by integer division, so tileWidth and tileHeight
        // must be nonzero. For example, a gap of 70 px with 16-px tiles gives 4.
        int dxTiles = Math.abs(la.posX - hero.posX) / tileWidth;
        int dyTiles = Math.abs(la.posY - hero.posY) / tileHeight;
        byte poseBefore = la.pose;
        int levelGap = hero.slotIndex - baseLevel;
        // The one-time level scaling runs only while la.ready is set, and ready is cleared at the
        // end. Multiplication comes before the division, so the result truncates: at a gap of 2,
        // hp 1000 becomes 1020 but hp 49 stays 49 (4998 / 100). At a gap of 4 the factor is 105%,
        // and at 6 or more it is 110%.
        if (la.ready && levelGap > 0) {
            if (levelGap <= 3) {
                la.hp = 102 * la.hp / 100;
                la.spriteOffset = 102 * la.spriteOffset / 100;
                la.rowCount = 102 * la.rowCount / 100;
            } else if (levelGap <= 5) {
                la.hp = 105 * la.hp / 100;
                la.spriteOffset = 105 * la.spriteOffset / 100;
                la.rowCount = 105 * la.rowCount / 100;
            } else {
                la.hp = 110 * la.hp / 100;
                la.spriteOffset = 110 * la.spriteOffset / 100;
                la.rowCount = 110 * la.rowCount / 100;
            }
            la.ready = false;
        }
        // The horizontal check wins. The vertical branch is reached only when dxTiles is 0 (same
        // column) or greater than 4.
        if (dxTiles <= 4 && dxTiles > 0) {
            if (la.posX > hero.posX)
                la.setFacing(2);
            else if (la.posX < hero.posX)
                la.setFacing(4);
            // Random.nextInt() can be negative, and Java's % keeps the sign of the dividend, so "%
            // 3 == 1" holds for only about one roll in six and "% 2 == 1" below for about one in
            // four. The action length 2000 - spriteOffset * 2 shrinks as spriteOffset grows:
            // spriteOffset 300 gives 1400.
            if (GameCanvas.random.nextInt() % 3 == 1 && la.spriteOffset > 0 && la.hp >= 1000) {
                la.startAction((byte) 3, 2000 - la.spriteOffset * 2);
            }
        } else if (dyTiles <= 4 && dyTiles > 0) {
            if (la.posY > hero.posY)
                la.setFacing(3);
            else if (la.posY < hero.posY)
                la.setFacing(1);
            if (GameCanvas.random.nextInt() % 2 == 1 && la.spriteOffset > 0 && la.hp >= 5000) {
                la.startAction((byte) 3, 2000 - la.spriteOffset * 2);
            }
        }
        // When the unit cannot move: if it is alerted but not engaged, it holds position and
        // returns true while blockTimer runs, then restores its pose and rerolls its action
        // without the later roll. In every other blocked case it rerolls and animates only if the
        // new choice can move.
        if (!canMoveTo(la)) {
            if (!engaged && alerted) {
                if (blockTimer > 0) {
                    if (GameCanvas.random.nextInt() % 3 == 1 && la.spriteOffset > 0)
                        la.startAction((byte) 1, 200);
                    return true;
                }
                // This undoes any pose change made earlier in this call, by the facing logic
                // above, before the reroll.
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
    /**
     * Leaves the pending state and returns to prevMode. If the screen is already in prevMode it
     * falls back to state 11 instead, so it never lands on the same state.
     */
    private void advanceState() {
        pendingTimer = 0;
        battleSprite = null;
        gameMode = 3;
        if (screenState == prevMode) {
            screenState = 11;
        } else {
            screenState = prevMode;
        }
        refreshScreen();
    }

    /**
     * The outer fill inset by 5 px and the inner fill inset by 8 px leave a 3-px border. Mode 1
     * offers items and mode 2 offers a revive in place; any other value draws only the two footer
     * lines.
     */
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

    /**
     * Dispatches on screenState. Most cases return straight after their top layer, and cases that
     * break fall out with nothing more drawn.
     */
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
                // If world drawing throws, the rest of that layer is skipped, but the scene name,
                // HUD and menus below are still drawn.
                try {
                    // A zero tile size means no map has been set up yet, so no world is drawn.
                    if (tileWidth != 0 && tileHeight != 0 && screenState != 13) {
                        if (flagged)
                            flashTick++;
                        // flashTick counts paints while flagged, and both reset after 20.
                        if (flashTick >= 20) {
                            flagged = false;
                            flashTick = 0;
                        }
                        updateViewport();
                        paintMap(graphics);
                        Object unusedObject1 = null;
                        SkillEffect effect;
                        i = 0;
                        // Effect overlays go beneath the units, and effect entries are drawn after
                        // units and their text.
                        for (; i < effects.size(); i++) {
                            effect = (SkillEffect) effects.elementAt(i);
                            effect.drawOverlay(graphics, cameraX, cameraY);
                        }
                        // The arrays are sized for every actor, but only the first visibleCount
                        // slots are filled, with on-screen units.
                        sortKeys = new int[actorList.size()];
                        int[] sortIndices = new int[actorList.size()];
                        int visibleCount = 0;
                        Object unusedObject2 = null;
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
                            // The key and the actor index are swapped together so that each index
                            // stays paired with its own key.
                            sortKeys[minPos] = sortKeys[p];
                            sortKeys[p] = minKey;
                            sortIndices[minPos] = sortIndices[p];
                            sortIndices[p] = minIdx;
                        }
                        for (int j = 0; j < visibleCount; j++) {
                            Unit unit = (Unit) actorList.elementAt(sortIndices[j]);
                            unit.draw(graphics, cameraX, cameraY);
                        }
                        // Text is drawn for every actor, visible or not, and after all bodies so
                        // that no sprite covers a label.
                        for (int j = 0; j < actorList.size(); j++) {
                            Unit unit = (Unit) actorList.elementAt(j);
                            unit.drawText(graphics);
                        }
                        for (int j = 0; j < effects.size(); j++) {
                            effect = (SkillEffect) effects.elementAt(j);
                            effect.drawEntries(graphics, cameraX, cameraY);
                        }
                        // Sparks appear only once fadeTimer reaches 100. Bonus type 1 passes 2 and
                        // type 2 passes 1.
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
                    // Each dead image covers two consecutive focusMode values (index focusMode /
                    // 2, wrapped by the count). Once focusMode reaches twice the count the flag
                    // clears, but this paint still draws: with 4 images, values 0..7 animate and 8
                    // draws image 0 once more. The image is centred with the size of image 0, so
                    // all images are taken as the same size.
                    if (focusMode >= 2 * deadImages.length)
                        playerReady = false;
                    graphics.drawImage(deadImages[focusMode / 2 % deadImages.length],
                            focusX - deadImages[0].getWidth() / 2,
                            focusY - deadImages[0].getHeight() / 2,
                            Graphics.TOP | Graphics.LEFT);
                }
                if (resistFlash) {
                    drawOutlinedString(graphics, "抵抗", resistX + 10, resistY - 20, 0, 0xff0000);
                    // The post-increment compares the old value, so the resist text shows on 12
                    // paints (timer 0 through 11) before it is cleared.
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
                // Both text positions sit above the height of backgroundImage3.
                if (messageTimer < 20) {
                    graphics.setColor(0xffffff);

                    graphics.drawString(characterDescriptions[hero.spellSlot],
                            (GameCanvas.screenWidth - measureText(characterDescriptions[hero.spellSlot],
                                    GameCanvas.font))
                                    / 2,
                            GameCanvas.screenHeight - backgroundImage3.getHeight() - GameCanvas.menuOffset - 4,
                            Graphics.TOP | Graphics.LEFT);
                } else if (messageTimer >= 20 && messageTimer < 40) {
                    drawOutlinedString(graphics, floatingText,
                            GameCanvas.screenWidth - measureText(floatingText, GameCanvas.font) - 10,
                            GameCanvas.screenHeight - backgroundImage3.getHeight() - 10, 0, 0xffffff);
                } else {
                    floatingText = "";
                }

                if (autoMode) {
                    // The minimap uses 2 px per tile, centred, then shifted 45 px right and 60 px
                    // up. Only layer-1 cells equal to emptyTile get a dot.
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
                    // Hero pixel position / 16 gives the tile, which is then doubled: posX 160
                    // gives tile 10 and an offset of 20 px.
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
                // labelIndex is the total and must be positive, which the return above ensures
                // before the division. For example, progress 30 of 60 gives 59 px. The dark
                // rectangle covers the unfilled right part of the loading image, so a full bar
                // draws a zero-width rectangle.
                int barWidth = (loadProgress * 118) / labelIndex;
                if (barWidth > 118)
                    barWidth = 118;

                graphics.drawImage(loadingImage, 0, 0,
                        Graphics.LEFT | Graphics.TOP);

                graphics.setColor(31, 25, 13);

                graphics.fillRect(64 + barWidth, 259, 118 - barWidth, 7);
                return;
            case 14:
                if (battleSprite != null) {
                    battleSprite.paint(graphics);
                    return;
                }
                break;
            case 17:
                paintMap(graphics);
                drawHud(graphics);
                if (mainMenu != null)
                    mainMenu.paint(graphics);
                // adBounce goes 1, 2, 3, 0 over four paints, bobbing the ad image down by up to 3
                // px.
                if (adBounce++ >= 3) {
                    adBounce = 0;
                }
                drawPanel(graphics, (GameCanvas.screenWidth - 128) / 2,
                        (GameCanvas.screenHeight - 138) / 2, 128, 138, false);
                attributeMenu.paint(graphics);
                // The level-up menu is drawn only while the attribute menu's firstRow is 7.
                if (attributeMenu.firstRow == 7) {
                    levelUpMenu.paint(graphics);
                }
                // The ad image is loaded on first use. If loading yields null, this case breaks
                // and tries again on the next paint.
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
                bannerImage3 = assetLoader.loadImage("/mn.png");
                frameImage = assetLoader.loadImage("/tt.png");
                paintMap(graphics);
                drawHud(graphics);
                if (mainMenu != null && cursorLocked)
                    mainMenu.paint(graphics);
                drawPanel(graphics, GameCanvas.screenWidth / 2 - 64 - 6, (GameCanvas.screenHeight - 139) / 2, 64, 139,
                        false);
                drawPanel(graphics, GameCanvas.screenWidth / 2 + 6, (GameCanvas.screenHeight - 139) / 2, 64, 139, false);
                drawImageIfPresent(graphics, backgroundImage2, GameCanvas.screenWidth / 2 - 64 - 6 + 7,
                        (GameCanvas.screenHeight - 139) / 2 + 11);
                graphics.setColor(0xffff00);
                graphics.drawImage(frameImage, GameCanvas.screenWidth / 2 + 15, 194, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(bannerImage3, GameCanvas.screenWidth / 2 - 64 - 6 + 4, 210,
                        Graphics.TOP | Graphics.LEFT);

                graphics.drawString(String.valueOf(hero.viewWidth), GameCanvas.screenWidth / 2
                        - 64
                        - 6
                        + 4
                        + 18, 212, Graphics.TOP | Graphics.LEFT);
                buyMenu.paint(graphics);
                if (bagMenu != null)
                    bagMenu.paint(graphics);
                if (buyMenu2 != null)
                    buyMenu2.paint(graphics);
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
                graphics.drawString("技能点:" + hero.tileIndex, 65, 210, Graphics.TOP | Graphics.LEFT);
                infoMenu.paint(graphics);
                // For each slot at or below zero, the icon is drawn with its x taken from expTable
                // and its y from slotY. Both arrays need at least equipSlots2.length entries.
                for (int slot = 0; slot < equipSlots2.length; slot++) {
                    if (equipSlots2[slot] <= 0) {
                        drawImageIfPresent(graphics, magicIcon, expTable[slot], slotY[slot]);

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
                // Only state 104 adds the item panel. The other states share the title and the
                // optional menus, with detailMenu on top.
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
                // The background is the title only when no in-game menu is open and helpMenu
                // exists; otherwise it is the map. The overlay is always drawn last.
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
                animationFrames = splitImage(assetLoader.loadImage("/uc.png"), 27, 18);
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
                // The first three frameIndexes entries are the values shown beside the three stat
                // names.
                for (i = 0; i < 3; i++) {
                    graphics.drawString(statNames[i], 33, 70 + i * 20,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(Integer.toString(frameIndexes[i]), 100,
                            70 + i * 20, Graphics.TOP | Graphics.LEFT);
                }
                // The paused flag swaps which of the two frames sits on the left and which on the
                // right.
                if (GameCanvas.paused) {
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
                drawPanel(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.menuOffset,
                        false);
                graphics.setColor(0xffffff);
                graphics.drawString(text1, (GameCanvas.screenWidth - measureText(text1, GameCanvas.font)) / 2,
                        GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                // Requesting a repaint from paint keeps this screen redrawing for as long as the
                // state holds; states 46 and 102 do the same.
                this.repaint();
                return;
            case 46:
                drawPanel(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.menuOffset,
                        false);
                text1 = "网络连接失败！";
                graphics.setColor(0xffffff);
                graphics.drawString(text1, (GameCanvas.screenWidth - measureText(text1, GameCanvas.font)) / 2,
                        GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.LEFT);
                this.repaint();
                return;
            case 47:
                drawPanel(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.menuOffset,
                        false);
                String[] items = new String[statNames.length];
                for (i = 0; i < items.length; i++) {
                    items[i] = statNames[i];
                }
                // The menu is built here once, and the state switches to 44, so the next paint
                // only draws it and does not rebuild it.
                listMenu = new GridMenu("请选择", items, 22, 25, items.length, 1, 42 + GameCanvas.frame);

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
                drawPanel(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight - GameCanvas.menuOffset,
                        false);
                graphics.drawImage(scoreRight, (GameCanvas.screenWidth - scoreRight.getWidth()) / 2, 10,
                        Graphics.LEFT | Graphics.TOP);
                for (i = 0; i < GameCanvas.screenWidth / equipImage.getWidth(); i++) {
                    drawImageIfPresent(graphics, equipImage, 2
                            + i * (equipImage.getWidth() + 2), 24);
                }
                graphics.drawImage(scoreTitle, 18, 28, Graphics.LEFT
                        | Graphics.TOP);

                // Ten rows at a 14-px pitch from y 42. scrollOffset selects one of the three
                // ranking tables and must be between 0 and 2.
                for (i = 0; i < 10; i++) {
                    drawNumber(graphics, numberFont, (i + 1) + "", 23, 42 + i * 14,
                            6, 0);
                    drawNumber(graphics, numberFont, rankNames[scrollOffset][i], 50, 42 + i * 14,
                            6, 0);
                    drawNumber(graphics, numberFont, scoreTable[scrollOffset][i], 128, 42 + i
                                    * 14,
                            6, 0);

                }
                for (i = 0; i < GameCanvas.screenWidth / equipImage.getWidth(); i++) {
                    drawImageIfPresent(graphics, equipImage, 2
                            + i * (equipImage.getWidth() + 2), 178);
                }
                graphics.setColor(0xffffff);
                // The footer line moves up as GameCanvas.tick grows.
                graphics.drawString(playerName + "  第" + rankTitles[scrollOffset] + "名  ", 23,
                        186 - GameCanvas.tick, Graphics.LEFT | Graphics.TOP);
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
                // The white backdrop shows only while fadeTimer is under 30. With no splash image
                // the case breaks, having drawn at most that fill.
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
                // Both images are loaded once into static fields; r.png is cut into 8x8 pieces.
                if (bannerImage2 == null) {
                    bannerImage2 = backgroundLoader.loadImage("/mbg.png");
                }
                if (frameParts == null) {
                    frameParts = splitImage(backgroundLoader.loadImage("/r.png"), 8, 8);
                }
                return;
            case 102:
                // Only menu modes 0 and 2 clear the screen and draw the sprite, but a repaint is
                // requested in every mode.
                if (menuMode == 0 || menuMode == 2) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    menuSprite.paint(graphics);
                }

                this.repaint();
                return;
            default:
                break;
        }
    }

}
