import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class GameScreen extends BaseCanvas implements Runnable, CommandListener {
    TextField inputField;

    /** 确认命令 */
    Command confirmCommand = new Command("确定", 4, 0);

    // ---- Menu item arrays ----
    /** 主菜单项 */
    static final String[] mainMenuItems = {"开始游戏", "帮助信息", "游戏设置", "退出游戏"};
    /** 系数菜单项 */
    static final String[] attributeNames = {"力量", "敏捷", "活力", "能量"};
    /** 属性菜单项 */
    static final String[] attributeItems = {"等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数"};
    /** 角色菜单项 */
    static final String[] characterMenuItems = {"进入游戏", "删除角色"};
    /** 动作选项 */
    static final String[] itemActions = {"使用", "丢弃"};
    /** 卸下选项 */
    static final String[] dropItems = {"卸下", "丢弃"};
    /** 购买选项 */
    static final String[] buyItems = {"买进", "取消"};
    /** 卖出选项 */
    static final String[] sellItems = {"卖出", "取消"};
    /** 升级提示 */
    static final String[] upgradeMessages = {"可以升级", "最高级别", "暂时不能升级"};
    static final int[] attrIndices = {3, 4, 5, 6, 7, 8, 9};
    /** 物品分组大小 */
    static final int[] groupSizes = {7, 3, 3, 3, 6, 4, 6, 3};

    static final int[] expTable;

    // ---- Item ID tables ----
    /** 普通掉落物品ID */
    byte[] commonDrops = {7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};
    /** 第二档掉落物品ID */
    byte[] activeSkillIds = {11, 14, 18, 19, 24, 29, 33};
    /** 第三档掉落物品ID */
    byte[] buffSkillIds = {9, 12, 15, 20, 25, 30, 34};
    /** 传奇掉落ID */
    byte[] legendaryDrops = {21, 31};

    static final int[] slotY;

    // ---- Game state variables ----
    /** 界面状态 */
    static byte screenState;

    byte prevMode;

    /** 背景加载器 */
    static ResourceArchive backgroundLoader;
    /** 图片资源加载器 */
    static ResourceArchive assetLoader;
    static Image backgroundImage2;

    /** 界面图片 */
    public Image[] frameImages;

    /** 主角 */
    static Unit hero;

    /** 特效数组 */
    static Vector effects;

    /** 相机X坐标 */
    int cameraX;
    /** 相机Y坐标 */
    int cameraY;
    /** 提示文字显示计时 */
    int messageTimer;

    /** 装备数据 */
    static byte[] armData;
    static byte infoColCount;
    static byte infoBytes;
    static byte tileColCount;
    static byte tileBytes;
    /** 物品名称 */
    String[] itemNames;
    /** 道具数据 */
    static byte[] skillData;
    boolean inBattle;
    boolean playerReady;
    /** 焦点模式 */
    int focusMode;
    /** 焦点X坐标（世界坐标） */
    int focusX;
    /** 焦点Y坐标（世界坐标） */
    int focusY;
    /** 悬浮文字（提示信息） */
    String floatingText;
    /** 背包数据 */
    static byte[] bagSlots;
    GridMenu buyMenu;
    GridMenu bagMenu;
    GridMenu infoMenu;
    int killCount;
    int currentCount;
    int maxCount;

    int missionId;
    int gsValue;

    /**
     * Called once per defeated monster. It advances kill missions, rolls a drop, grants
     * experience, queues the death effect, removes the entity, then checks for a level-up, in that
     * order.
     */
    public final void onMonsterDefeated(Unit entity, int entityIndex) {
        // 1. 检查任务击杀进度（killCount vs maxCount）
        gsValue = getVariableValue("gs");
        maxCount = getVariableValue("num");
        missionId = getVariableValue("missid");
        setVariable("is",0);
        if(gsValue==1){
            if(entity.unitType==5){
                killCount++;
                currentCount++;
                System.out.println("npcNum="+killCount);
                // On completion killCount resets to 0 for the next mission, while currentCount is
                // pinned at maxCount for display. The stage moves to the next even value and
                // "state" is set to 1.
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

        playerReady = true;
        focusMode = 0;
        // The focus point is kept in world coordinates: the entity centre plus the camera offset.
        // For example, posX 40, cameraX 100 and width 20 give focusX 150.
        focusX = entity.posX + cameraX + entity.width / 2;    // 跟随entity位置
        focusY = entity.posY + cameraY + entity.height / 2;


        // unitType >= 13
        if (entity.unitType >= 13) {
            if (random.nextInt() % 100 > 30) {
                dropItemId = legendaryDrops[Math.abs(random.nextInt() % legendaryDrops.length)];
                if (random.nextInt() % 100 < 40) {
                    dropTier = 4;
                }
                // The tier is written only when addItem returns a slot of zero or more. A negative
                // slot leaves bagSlots untouched, but the pickup text is still shown.
                int slot = addItem(dropItemId, false);
                if (slot >= 0) {
                    bagSlots[slot] = (byte) dropTier;
                }
                messageTimer = 20;
                floatingText = new StringBuffer().append("得到:").append(itemNames[dropItemId]).toString();
            }
        }
        // unitType 10~12
        else if (entity.unitType >= 10) {
            if (random.nextInt() % 100 > 50) {
                dropItemId = buffSkillIds[Math.abs(random.nextInt() % buffSkillIds.length)];
                if (random.nextInt() % 100 < 50) {
                    dropTier = 3;
                }
                int slot = addItem(dropItemId, false);
                if (slot >= 0) {
                    bagSlots[slot] = (byte) dropTier;
                }
                messageTimer = 20;
                floatingText = new StringBuffer().append("得到:").append(itemNames[dropItemId]).toString();
            }
        }
        // unitType < 10
        else {
            // Math.abs keeps dropRoll in 0..99. So 90..99 is a 10% item branch, 0..9 is a 10% gold
            // branch, and 10..89 gives nothing.
            int dropRoll = Math.abs(random.nextInt() % 100);
            if (dropRoll >= 90) {
                // 10%掉落
                int subRoll = Math.abs(random.nextInt() % 100);
                // Within the item branch, subRoll below 10 gives a group-0 item and above 95 gives
                // a tiered item. Overall that is 1% and 0.4% per kill; 10..95 drops nothing.
                if (subRoll < 10) {
                    messageTimer = 20;
                    // Group 0 starts at offset 0, so this yields item ids 0..5. The group's sixth
                    // entry (index 6) is never picked here.
                    dropItemId = (byte) getGroupOffset(0, Math.abs(random.nextInt() % 6));
                    addItem((byte) dropItemId, false);
                    floatingText = new StringBuffer().append("得到:").append(itemNames[dropItemId]).toString();
                } else if (subRoll > 95) {
                    // 根据角色等级分层掉落
                    int tierRoll = Math.abs(random.nextInt() % 100);
                    int rarityTier = 0;
                    // hero.slotIndex is the value shown as the level in getStatusLines. Tier
                    // splits by bracket (common/second/third/legendary) are: up to 10: 80/12/5/3;
                    // up to 25: 65/20/10/5; up to 45: 40/30/20/10; above: 30/30/25/15.
                    if (hero.slotIndex <= 10) {
                        // 等级 10及以下
                        if (tierRoll < 80) {
                            dropItemId = commonDrops[Math.abs(random.nextInt() % commonDrops.length)];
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
                    } else if (hero.slotIndex <= 25) {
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
                    } else if (hero.slotIndex <= 45) {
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
                        bagSlots[slot] = (byte) rarityTier;
                    }
                    messageTimer = 20;
                    floatingText = new StringBuffer().append("得到:").append(itemNames[dropItemId]).toString();
                }
            }
            // 10%给金币
            else if (dropRoll < 10) {
                int goldAmount = randomizedValue(entity.spriteOffset, 60, 30);
                // Gold is accumulated in hero.viewWidth.
                hero.viewWidth += goldAmount;
                messageTimer = 20;
                floatingText = new StringBuffer().append("得到:").append(goldAmount).append("金币").toString();
            }
        }

        // 3. 奖励经验
        hero.slotCount += entity.maxHp/2;

        // 4. 加载掉落脚本
        if (entity != null) {
            loadScriptFile(backgroundLoader, entity.label);
        }

        // 5. 怪物死亡特效
        entity.spellSlot = -1;

        SkillEffect effect = new SkillEffect((byte) 0, entity, this, entity.posX + entity.width / 2, entity.posY + entity.height / 2);
        effects.addElement(effect);

        hero.actionState = 0;
        removeEntity(entityIndex);

         //6. 升级检查
        if (hero.slotCount >= getNextLevelCost()) {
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
    public static final int getScaledTileValue(int row, int col, int mode) {
        // Records are tileBytes wide, tileColCount per row, and one record is skipped at the
        // start. With 4 columns and 2 bytes, row 1 col 2 starts at 8 + 4 + 2 = 14.
        int offset = row * tileColCount * tileBytes + col * tileBytes + 1 * tileBytes;
        // Big-endian 16-bit value; the high byte keeps its sign.
        int rawValue = (armData[offset] << 8) | (armData[offset + 1] & 0xff);

        // Modes 1..4 scale by 110/118/130/150 percent with truncation, so a raw value of 100
        // becomes 110, 118, 130 and 150. Any other mode returns the raw value.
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
    /** 获取 道具数据 */
    public static final int getTileInfo(int row, int col) {
        // Same layout as getScaledTileValue, but driven by infoColCount/infoBytes over skillData,
        // and with no scaling.
        int offset = row * infoColCount * infoBytes + col * infoBytes + 1 * infoBytes;
        return (skillData[offset] << 8) | (skillData[offset + 1] & 0xff);
    }
    /** 加载信息面板 */
    private void buildInfoPanel() {
        Image[] cellImgs = this.frameImages;
        int[] cols = new int[8];
        // Eight columns on one row, each cell 15 wide and 15 high.
        for (int i = 0; i < cols.length; i++) cols[i] = 15;

        infoMenu = new GridMenu(cellImgs, 0, 0, cols.length, 1);
        infoMenu.setCellBounds(expTable, slotY, cols, cols);
        infoMenu.resetSelection();
        infoMenu.framed = false;
        infoMenu.highlightPulse = true;
        infoMenu.setVisible(true);
        infoMenu.activate();
    }

    /** 获取完整的属性 */
    private String[] getStatusLines() {
        // Each line pairs with attributeItems at the same index, so the two arrays must keep the
        // same order and length.
        String[] lines = new String[attributeItems.length];

        lines[0] = new StringBuffer().append(attributeItems[0]).append(":").append(hero.slotIndex).toString();
        lines[1] = new StringBuffer().append(attributeItems[1]).append(":").append(hero.slotCount).toString();
        lines[2] = new StringBuffer().append(attributeItems[2]).append(":").append(getNextLevelCost()).toString();
        lines[3] = new StringBuffer().append(attributeItems[3]).append(":").append(hero.hp).append("/").append(hero.maxHp).toString();
        lines[4] = new StringBuffer().append(attributeItems[4]).append(":").append(hero.strength).append("/").append(hero.agility).toString();
        lines[5] = new StringBuffer().append(attributeItems[5]).append(":").append(hero.intellect).append("/").append(hero.luck).toString();

        int bonus = 0;
        // The bonus applies only when column 1 of the hero's spellSlot record equals 2.
        if (getTileInfo(hero.spellSlot, 1) == 2) {
            bonus = getUpgradeCost(hero.spellSlot);
        }
        // Damage is shown as 80%..120% of spriteOffset, each end plus the bonus. For example, 50
        // with bonus 5 shows 45-65.
        lines[6] = new StringBuffer().append(attributeItems[6]).append(":")
                .append(hero.spriteOffset * 80 / 100 + bonus).append("-")
                .append(hero.spriteOffset * 120 / 100 + bonus).toString();

        lines[7] = new StringBuffer().append(attributeItems[7]).append(":").append(hero.rowCount).toString();
        lines[8] = new StringBuffer().append(attributeItems[8]).append(":").append(hero.jumpHeight).append("%").toString();
        lines[9] = new StringBuffer().append(attributeItems[9]).append(":").append(hero.turnCount).toString();

        return lines;
    }

    /** 获取系数增减 */
    private String[] getStatAllocLines() {
        // Lines follow attributeNames order: cooldown, speedLevel, delayTimer, frameOffset.
        String[] lines = new String[attributeNames.length];

        lines[0] = new StringBuffer().append(attributeNames[0]).append(" - ").append(hero.cooldown).toString();
        lines[1] = new StringBuffer().append(attributeNames[1]).append(" - ").append(hero.speedLevel).toString();
        lines[2] = new StringBuffer().append(attributeNames[2]).append(" - ").append(hero.delayTimer).toString();
        lines[3] = new StringBuffer().append(attributeNames[3]).append(" - ").append(hero.frameOffset).toString();

        return lines;
    }

    /** 初始化界面 */
    private void initScreen() {
        // The p.png background and the bag menu are loaded only outside battle. buyMenu is rebuilt
        // every time.
        if (!inBattle) {
            backgroundImage2 = assetLoader.loadImage("/p.png");
        }
        buyMenu = createSprite(0);
        if (!inBattle) {
            bagMenu = createFallbackSprite();
        }
        // The state is set last, after the menus it depends on have been created.
        screenState = 24;
    }

}
