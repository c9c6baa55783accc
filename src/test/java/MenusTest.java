/*
 * Exercises the tab menu's character, equipment and skill tabs, and then the shop, on one role
 * created once for the class. The tests run in name order on that shared game, and each ends back
 * in play (state 11) or the tab menu, so the next can reopen it. Keys go through Phone as a
 * player's would. Fields such as the hero's level, gold and the bag arrays are set by reflection
 * so each case starts from known numbers. The checks read screen states (16 for the tab menu, 17
 * for stats, 24 for the bag or shop, 28 for skills) and the hero's derived stats.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tab menu's 人物, 装备 and 技能, and the shop (issue "Play"). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame("学徒");
    }

    /** Opens tab n of the tab menu. */
    static void tab(int n) throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        // Soft left must land on the tab menu. From the first tab, n RIGHT presses move along, so
        // tab(0) opens the first tab and tab(2) the third.
        assertEquals(16, Phone.state());
        for (int i = 0; i < n; i++) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.FIRE);
    }

    static byte[] bag() throws Exception {
        return (byte[]) Phone.get(Phone.screen, "bagItems");
    }

    static byte[] worn() throws Exception {
        return (byte[]) Phone.get(Phone.screen, "wornItems");
    }

    static int give(int item) throws Exception {
        // Returns the slot addItem chose; the tests use it both as the grid cell and as an index
        // into bagItems.
        return ((Number) Phone.call("addItem", (byte) item, false)).intValue();
    }

    /** Chooses a cell of that menu and its first or second button. */
    static void use(String menu, int cell, int button) throws Exception {
        // Setting selected skips cursor moves. FIRE opens that cell's buttons, and each DOWN moves
        // one button down, so button 1 is the second.
        Phone.set(Phone.get(menu), "selected", cell);
        Phone.key(Phone.FIRE);
        for (int i = 0; i < button; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    @Test
    public void a_statsAndAttributePoints() throws Exception {
        tab(0);
        assertEquals(17, Phone.state());
        assertEquals("等级:0", Phone.labels("attributeMenu")[0]);
        assertEquals("生命:200/200", Phone.labels("attributeMenu")[3]);
        // Two points, one for each choice below; the third FIRE then finds none left.
        Phone.hero("attributePoints", 2);
        Phone.key(Phone.SOFT_LEFT);
        assertEquals(3, ((Number) Phone.get(Phone.get("attributeMenu"), "visibleRows")).intValue());
        // 活力: stamina and life
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // One point of 活力 takes max life from 200 to 208 and max stamina to 104.
        assertEquals(208, Phone.hero("maxHp"));
        assertEquals(104, Phone.hero("maxStamina"));
        assertEquals(1, Phone.hero("attributePoints"));
        assertEquals("活力 - 1", Phone.labels("levelUpMenu")[2]);
        // 力量: damage
        Phone.keys(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(20, Phone.hero("attack"));
        assertEquals(1, Phone.hero("strength"));
        assertEquals(0, Phone.hero("attributePoints"));
        Phone.key(Phone.FIRE);
        assertEquals("no points left", 1, Phone.hero("strength"));
        // The first soft right leaves the stats and the second leaves the tab menu, ending in
        // play.
        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(11, Phone.state());
    }

    @Test
    public void b_theBagAndTheWornSlots() throws Exception {
        // Level 2 is set before items 13 and 14 are worn; hp 100 leaves room for the potion: 100 +
        // 50 = 150.
        Phone.hero("level", 2);
        Phone.hero("hp", 100);
        int potion = give(0);
        int staff = give(13);
        int better = give(14);
        tab(1);
        assertEquals(24, Phone.state());
        use("bagGrid", potion, 0);
        assertEquals(150, Phone.hero("hp"));
        assertEquals(-1, bag()[potion]);
        int attack = Phone.hero("attack");
        // the staff at quality 2: 118% of 8
        ((byte[]) Phone.get(Phone.screen, "bagQualities"))[staff] = 2;
        use("bagGrid", staff, 0);
        assertEquals(13, worn()[0]);
        assertEquals(-1, bag()[staff]);
        // With integer division, quality 2 adds 8 * 118 / 100 = 944 / 100 = 9 attack.
        assertEquals(attack + 8 * 118 / 100, Phone.hero("attack"));
        // a worn one swaps back into the bag, and comes off at its own quality
        use("bagGrid", better, 0);
        assertEquals(14, worn()[0]);
        assertEquals(13, bag()[better]);
        // The staff's 9 comes off with it, and only item 14's 16 remains.
        assertEquals(attack + 16, Phone.hero("attack"));
        // take it off: left from the bag's first column goes to the worn slots
        Phone.set(Phone.get("bagGrid"), "selected", 0);
        Phone.key(Phone.LEFT);
        // The cursor must now be in the worn grid, not the bag.
        assertEquals(true, Phone.callOn(Phone.get("wornGrid"), "isActive"));
        use("wornGrid", 0, 0);
        assertEquals(-1, worn()[0]);
        assertEquals(attack, Phone.hero("attack"));
        // discard, then # sorts the bag
        Phone.call("addItem", (byte) 3, false);
        Phone.key(Phone.RIGHT);
        use("bagGrid", better, 1);
        assertEquals(-1, bag()[better]);
        Phone.key(Phone.POUND);
        // After the sort, items 3 and 14 are packed from the start, with an empty cell (-1) after
        // them.
        assertArrayEquals(new byte[] { 3, 14, -1 }, new byte[] { bag()[0], bag()[1], bag()[2] });
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(16, Phone.state());
        Phone.key(Phone.SOFT_RIGHT);
    }

    static String skill(int n) throws Exception {
        // Opens skill n's confirmation and returns its first label, which says whether the skill
        // can be raised now.
        Phone.set(Phone.get("infoMenu"), "selected", n);
        Phone.key(Phone.FIRE);
        return Phone.labels("confirmPopup")[0];
    }

    @Test
    public void c_skillsAreLearnedWithPoints() throws Exception {
        byte[] known = (byte[]) Phone.get(Phone.screen, "skillLevels");
        Phone.hero("level", 5);
        Phone.hero("skillPoints", 2);
        tab(2);
        assertEquals(28, Phone.state());
        // Skill 6 is refused while skill 5 is still at level 0, so FIRE on the refusal must leave
        // its level at 0.
        assertEquals("its prerequisite is unknown", "暂时不能升级", skill(6));
        Phone.key(Phone.FIRE);
        assertEquals(0, known[6]);
        Phone.key(Phone.SOFT_RIGHT);
        // Raising skill 5 spends one of the two points, after which skill 6 becomes available.
        assertEquals("可以升级", skill(5));
        Phone.key(Phone.FIRE);
        assertEquals(1, known[5]);
        assertEquals(1, Phone.hero("skillPoints"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals("可以升级", skill(6));
        Phone.key(Phone.SOFT_RIGHT);
        // Skill 7 stays refused at level 5 even with a point left.
        assertEquals("too high", "暂时不能升级", skill(7));
        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(11, Phone.state());
    }

    @Test
    public void d_theShopSellsBuysAndAsksForMoreGold() throws Exception {
        WorldTest.place(16, 5);
        // Placed at 16,5 and holding UP for six frames walks the hero into the shop, which opens
        // with its stock grid active.
        Phone.hold(Phone.UP, 6);
        Phone.waitFor("the shop", () -> Phone.state() == 24);
        assertEquals(true, Phone.callOn(Phone.get("shopGrid"), "isActive"));
        Phone.hero("gold", 300);
        use("shopGrid", 0, 0);
        // Stock cell 0 costs 20 of the 300 gold, and indexOfItem then finds the item in the bag.
        assertEquals(280, Phone.hero("gold"));
        int slot = ((Number) Phone.call("indexOfItem", 0, 0)).intValue();
        assertTrue(slot >= 0);
        // right from the stock's last column goes to the bag
        Phone.set(Phone.get("shopGrid"), "selected", 2);
        Phone.key(Phone.RIGHT);
        use("bagGrid", slot, 0);
        // Selling it back returns 10 of the 20 paid: 280 becomes 290.
        assertEquals(290, Phone.hero("gold"));
        assertEquals(-1, bag()[slot]);
        Phone.hero("gold", 5);
        Phone.set(Phone.get("bagGrid"), "selected", 0);
        Phone.key(Phone.LEFT);
        // With only 5 gold, stock cell 4 opens a prompt (state 26, menuMode2 1) instead of a sale;
        // # closes it without taking gold.
        use("shopGrid", 4, 0);
        assertEquals(26, Phone.state());
        assertEquals(1, ((Number) Phone.get("menuMode2")).intValue());
        Phone.key(Phone.POUND);
        assertEquals(24, Phone.state());
        assertEquals(5, Phone.hero("gold"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(11, Phone.state());
    }
}
