/*
 * Calls the running game's own methods through Phone's reflection helpers to check the rules
 * beneath the screens: archive lookup and decoding, colour tints, script variables and conditions,
 * walkable cells and triggers, level costs, item and skill values, monster blows, drops, unit
 * frames, menu movement and URL encoding. No method order is fixed, so each test that changes
 * shared state, such as the hero's level, a bag slot or GameCanvas's static random, puts it back
 * afterwards. dice and drop swap in a fixed roll and hand back the old source so that callers can
 * restore it in finally.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs, on the running game's own code. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame("规则");
    }

    static int call(String name, Object... args) throws Exception {
        // Unwraps any numeric result to int, so methods that return byte, short or int can all be
        // compared with int literals.
        return ((Number) Phone.call(name, args)).intValue();
    }

    /** Rolls that always come up with that number. */
    static Object dice(int roll) throws Exception {
        // Keeps the old random source so it can be restored. The replacement overrides only
        // nextInt(), so code that calls nextInt with a bound or any other Random method still gets
        // varying values.
        Object old = Phone.get(Phone.type("GameCanvas"), "random");
        Phone.set(Phone.type("GameCanvas"), "random", new Random() {
            public int nextInt() {
                return roll;
            }
        });
        return old;
    }

    @Test
    public void archivesFindEntriesByPathAndDecodeText() throws Exception {
        Object archive = Phone.get(Phone.screen, "assetLoader");
        // Lookups need the leading slash: /start.s is found, while start.s with the same name
        // gives -1.
        assertTrue(((Number) Phone.callOn(archive, "indexOf", "/start.s")).intValue() >= 0);
        assertEquals(-1, ((Number) Phone.callOn(archive, "indexOf", "start.s")).intValue());
        // the byte order mark is dropped, the lines end in \r, and nothing follows the entry's text
        String start = (String) Phone.callOn(archive, "readString", "/start.s");
        assertTrue(start.startsWith("M/t.pak\r\n6/1.s\r"));
        assertFalse(start.endsWith("\0"));
        // an LZ entry: 'a', 'b', then 4 bytes copied from the window's start
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Phone.callOn(archive, "decompressLz", new ByteArrayInputStream(new byte[] { 3, 'a', 'b', (byte) 0xEE, (byte) 0xF1 }), out, 0, 1);
        assertEquals("ababab", out.toString("ASCII"));
    }

    /**
     * The 20 second timeout stops the test if reading a 40000 byte entry never finishes.
     */
    @Test(timeout = 20000)
    public void archivesHoldLargeEntriesAndCutText() throws Exception {
        // an entry of 40000 bytes before a text entry, beside the game's archives for a moment
        File file = new File("target/classes/big.pak");
        // Layout written here: a total size, the index length, the entry count, then for each
        // entry its length as an int and its path ending in \r, then the entry data in index
        // order. Worked through: the header is 3 ints = 12 bytes, the index is 4 + 6 ("b.bin\r") +
        // 4 + 4 ("s.s\r") = 18, and the data is 40000 + 5 = 40005, which gives the first int.
        try (DataOutputStream pak = new DataOutputStream(new FileOutputStream(file))) {
            pak.writeInt(12 + 18 + 40005);
            pak.writeInt(18);
            pak.writeInt(2);
            pak.writeInt(40000);
            pak.writeBytes("b.bin\r");
            pak.writeInt(5);
            pak.writeBytes("s.s\r");
            // 40000 zero bytes for b.bin, then the 5 bytes of s.s: a three-byte UTF-8 byte order
            // mark followed by ok.
            pak.write(new byte[40000]);
            pak.write(new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'o', 'k' });
        }
        Object archive;
        try {
            // The file is written under target/classes so the archive can open it from the class
            // path as /big.pak; it is deleted in finally once the constructor has run, even if
            // construction fails.
            archive = Phone.type("ResourceArchive").getConstructor(String.class, boolean.class).newInstance("/big.pak", true);
        } finally {
            file.delete();
        }
        assertEquals(40000, ((byte[]) Phone.callOn(archive, "readBytes", "/b.bin")).length);
        assertEquals("ok", Phone.callOn(archive, "readString", "/s.s"));
        // a sequence cut off by the end of the data ends the text
        assertEquals("a", Phone.callOn(Phone.type("ResourceArchive"), "decodeString",
                new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a', (byte) 0xE8 }, 0, 5));
    }

    @Test
    public void tintsKeepEachColourInItsByte() throws Exception {
        // mode 5 adds 80 to red and green and leaves blue
        assertEquals(0xff607080, call("tintColor", 0xff102080, 5, 255));
    }

    @Test
    public void scriptConditionsAndVariables() throws Exception {
        // Setting GS and reading gs gives the same variable, so names match without regard to
        // case.
        Phone.call("setVariable", "GS", 3);
        assertEquals(3, call("getVariableValue", "gs"));
        // Each condition is a name, an operator and a number: = is equality, < and > compare, and
        // ! means not equal, so gs!2 holds for 3.
        assertTrue((Boolean) Phone.call("evaluateCondition", "gs=3"));
        assertTrue((Boolean) Phone.call("evaluateCondition", "gs<4"));
        assertFalse((Boolean) Phone.call("evaluateCondition", "gs>3"));
        assertTrue((Boolean) Phone.call("evaluateCondition", "gs!2"));
        assertFalse("no operator", (Boolean) Phone.call("evaluateCondition", "gs"));
        assertEquals(-1, call("findVariable", "nothing"));
        // Fields are separated by commas and counted from 1, with <2 as field 1: field 2 is left
        // and field 4 is 7.
        assertEquals("left", Phone.call("getArg", "<2,left,5,7,0", 2));
        assertEquals(7, call("getIntArg", "<2,left,5,7,0", 4));
        assertEquals(2, call("parseDirection", "left"));
        assertEquals(3, call("parseDirection", "up"));
        // Puts gs back to 0, the value a new game has, because the game is shared with the other
        // tests.
        Phone.call("setVariable", "gs", 0);
    }

    @Test
    public void mapCellsWallsAndDoors() throws Exception {
        // Cells are addressed as row * mapWidth + col; the hero is placed on the floor cell (4, 8)
        // of the camp.
        WorldTest.place(4, 8);
        int w = ((Number) Phone.get("mapWidth")).intValue();
        assertTrue("floor", (Boolean) Phone.call("isWalkable", 8 * w + 4));
        assertFalse("the border wall", (Boolean) Phone.call("isWalkable", 8 * w));
        assertFalse("the house", (Boolean) Phone.call("isWalkable", 13 * w + 9));
        // 9999 lies beyond the last cell of the map, and it is reported as not walkable.
        assertFalse("outside the map", (Boolean) Phone.call("isWalkable", 9999));
        assertTrue("the door", (Boolean) Phone.call("isWalkable", 12 * w + 28));
        // The door cell (28, 12) holds trigger 0, while the cell to its left holds none (-1).
        assertEquals(0, call("findTrigger", 12 * w + 28));
        assertEquals(-1, call("findTrigger", 12 * w + 27));
        // Pixels map to cells by dividing by 16: (4*16+3, 8*16+15) = (67, 143) falls in column 4,
        // row 8, so any pixel inside a cell gives that cell's index.
        assertEquals(8 * w + 4, call("tileIndex", 4 * 16 + 3, 8 * 16 + 15));
    }

    @Test
    public void levelCosts() throws Exception {
        // Records the cost at levels 0 to 4 with the default base cost; only the first three are
        // asserted, at the end.
        int[] costs = new int[5];
        for (int level = 0; level < 5; level++) {
            Phone.hero("level", level);
            costs[level] = call("getNextLevelCost");
        }
        // With baseCost set to 1000, level 3 costs 1904 and level 20 costs 1219.
        Phone.set("baseCost", 1000);
        Phone.hero("level", 3);
        assertEquals(1904, call("getNextLevelCost"));
        Phone.hero("level", 20);
        assertEquals(1219, call("getNextLevelCost"));
        // Sets the hero's level back to 0 for the tests that follow.
        Phone.hero("level", 0);
        assertArrayEquals(new int[] { 100, 400, 1000 }, new int[] { costs[0], costs[1], costs[2] });
    }

    @Test
    public void itemBonusesScaleWithQualityAndComeOffAgain() throws Exception {
        byte[] qualities = (byte[]) Phone.get(Phone.screen, "bagQualities");
        int hp = Phone.hero("maxHp");
        int attack = Phone.hero("attack");
        // addItem returns the bag slot that now holds item 27; that slot's quality is then set to
        // 2.
        int slot = call("addItem", (byte) 27, false);
        qualities[slot] = 2;
        // the ring: attack 6, magic 30, stamina 30 at quality 0; quality 2 is 118%
        Phone.call("applyItemBonus", 27, 1, slot);
        // Worked through: 6 * 118 / 100 = 708 / 100 = 7 in integer division, so attack rises by 7,
        // and the ring leaves maxHp alone.
        assertEquals(attack + 6 * 118 / 100, Phone.hero("attack"));
        assertEquals(hp, Phone.hero("maxHp"));
        ((byte[]) Phone.get(Phone.screen, "wornQualities"))[0] = 2;
        Phone.call("applyItemBonus", 27, -1, 0);
        assertEquals(attack, Phone.hero("attack"));
        // Worked through: 80 * 118 / 100 = 94 and 94 / 2 = 47, which is what half of
        // getItemValue(27, 2, 2) has to match.
        assertEquals("selling pays half the price at the item's quality", 80 * 118 / 100 / 2,
                call("getItemValue", 27, 2, 2) / 2);
        // Frees the bag slot that addItem filled.
        Phone.call("clearSlot", slot);
    }

    @Test
    public void skillsNeedTheirLevelRoomAndPrerequisite() throws Exception {
        byte[] known = (byte[]) Phone.get(Phone.screen, "skillLevels");
        // Skill 3 is refused at hero level 1 and allowed at level 2.
        Phone.hero("level", 1);
        assertEquals("暂时不能升级", Phone.call("getItemStatus", 3));
        Phone.hero("level", 2);
        assertEquals("可以升级", Phone.call("getItemStatus", 3));
        // With skill 2 at level 0, skill 3 is refused again even at hero level 2; at level 10,
        // skill 2 reports its top level.
        known[2] = 0;
        assertEquals("暂时不能升级", Phone.call("getItemStatus", 3));
        known[2] = 10;
        assertEquals("最高级别", Phone.call("getItemStatus", 2));
        // the fireball: 25, then 10% a level
        known[2] = 3;
        // Worked through with truncation at each step: 25 * 110 / 100 = 27 and 27 * 110 / 100 =
        // 29, two 10% steps for level 3.
        assertEquals(25 * 110 / 100 * 110 / 100, call("getSkillPower", 2));
        // Puts skill 2 back to level 1 and the hero back to level 0, as a new game has them.
        known[2] = 1;
        Phone.hero("level", 0);
    }

    @Test
    public void blowsLessDefenceAndTheShield() throws Exception {
        WorldTest.place(3, 10);
        // Adds a type 5 monster 14 pixels to the right of the hero, on the same posY, with alive
        // set to false.
        Object zombie = Phone.call("addEntity", 5, 1, 20, 20, 0);
        Phone.set(zombie, "posX", Phone.hero("posX") + 14);
        Phone.set(zombie, "posY", Phone.hero("posY"));
        Phone.set(zombie, "alive", false);
        Phone.hero("defense", 9);
        Phone.hero("hp", 200);
        // With a roll of 0, each blow below works out from a base of 12.
        Object old = dice(0);
        try {
            Phone.set("blockerId", Phone.get(zombie, "id"));
            Phone.call("applyMonsterAttack", zombie);
            // Worked through: 12 less 9 / 3 = 3 gives 9, so hp goes from 200 to 191.
            assertEquals("12 less a third of 9", 200 - 9, Phone.hero("hp"));
            Phone.hero("defense", 60);
            Phone.set("blockerId", Phone.get(zombie, "id"));
            Phone.call("applyMonsterAttack", zombie);
            // Defence 60 is far above 12, so the blow is 12 / 3 = 4 and hp goes from 191 to 187.
            assertEquals("a third of 12 when defence wins", 191 - 4, Phone.hero("hp"));
            Phone.hero("spellSlot", 1);
            Phone.hero("defense", 0);
            Phone.set("blockerId", Phone.get(zombie, "id"));
            Phone.call("applyMonsterAttack", zombie);
            // With spellSlot set to 1 and defence 0, only 12 / 5 = 2 gets through, leaving 185.
            assertEquals("the shield takes four fifths", 187 - 12 / 5, Phone.hero("hp"));
        } finally {
            // Restores the random source, sets spellSlot to 2 and removes the monster even when an
            // assertion fails.
            Phone.set(Phone.type("GameCanvas"), "random", old);
            Phone.hero("spellSlot", 2);
            Phone.call("removeActor", Phone.get(zombie, "id"));
        }
    }

    /**
     * Adds a monster of the given type, defeats it under a fixed roll, and returns the
     * floatingText that the defeat left; the random source is restored even if the defeat throws.
     */
    static String drop(int type, int roll) throws Exception {
        Object monster = Phone.call("addEntity", type, 1, 20, 20, 0);
        Object old = dice(roll);
        try {
            Phone.call("onMonsterDefeated", monster, Phone.get(monster, "id"));
        } finally {
            Phone.set(Phone.type("GameCanvas"), "random", old);
        }
        return (String) Phone.get("floatingText");
    }

    @Test
    public void dropsFollowTheMonstersRank() throws Exception {
        // Starting from 0 gold makes the amount of the drop readable straight off the hero.
        Phone.hero("gold", 0);
        // a weak monster: 10 in 100 gold, 12 x (60 + 5) / 100
        assertEquals("得到:7金币", drop(5, 5));
        assertEquals(7, Phone.hero("gold"));
        // The text is cleared first, so an empty result really means that the roll of 50 produced
        // no message.
        Phone.set("floatingText", "");
        assertEquals("nothing on 50", "", drop(5, 50));
        // types 10 to 12: a better item; 13 and up: a legendary one
        assertEquals("得到:银法袍", drop(10, 60));
        // Each item named by the drop is then found in the bag with indexOfItem.
        assertTrue(call("indexOfItem", 25, 25) >= 0);
        assertEquals("得到:龙手套", drop(13, 50));
        assertTrue(call("indexOfItem", 21, 21) >= 0);
    }

    @Test
    public void everyUnitTypeGetsItsFramesFromTheArchives() throws Exception {
        byte[] records = (byte[]) Phone.get(Phone.screen, "spriteData");
        // The type count is the first two bytes of spriteData read as an unsigned big-endian
        // 16-bit number; & 0xff stops the low byte's sign from spreading over the high byte.
        for (int type = 0; type < (records[0] << 8 | records[1] & 0xff); type++) {
            // Builds one Unit of each type, passing 0 for the other two constructor arguments, and
            // requires a non-empty frames array whose last entry is set.
            Object unit = Phone.type("Unit").getConstructor(int.class, int.class, int.class).newInstance(type, 0, 0);
            Object[] frames = (Object[]) Phone.get(unit, "frames");
            assertTrue("type " + type, frames != null && frames.length > 0 && frames[frames.length - 1] != null);
        }
    }

    @Test
    public void menusWrapAndUrlsAreEncoded() throws Exception {
        // A three-item text menu made with the arguments 0, 0, 3, 1, 50; UP from index 0 wraps to
        // 2 and DOWN from 2 wraps back to 0.
        Object menu = Phone.type("GridMenu").getConstructor(String.class, String[].class, int.class, int.class, int.class,
                int.class, int.class).newInstance(null, new String[] { "a", "b", "c" }, 0, 0, 3, 1, 50);
        Phone.callOn(menu, "handleKey", Phone.UP);
        assertEquals("up from the top", 2, ((Number) Phone.callOn(menu, "getSelectedIndex")).intValue());
        Phone.callOn(menu, "handleKey", Phone.DOWN);
        assertEquals("down from the bottom", 0, ((Number) Phone.callOn(menu, "getSelectedIndex")).intValue());
        // Only the non-ASCII character is percent-encoded, as its three UTF-8 bytes in lower-case
        // hex, while ? and = are kept as they are.
        assertEquals("%e8%ae%ba?a=1", Phone.callOn(Phone.type("ForumCanvas"), "encodeUrl", "论?a=1"));
        // without wrapping: up from the first row and left from the first item go to the last
        // item, and a view with rows to spare starts at the top
        Object grid = Phone.type("GridMenu").getConstructor(String.class, String[].class, int.class, int.class, int.class,
                int.class, int.class).newInstance(null, new String[] { "a", "b", "c", "d", "e" }, 0, 0, 4, 2, 50);
        // Five items built with the arguments 4 and 2: UP from index 0 and LEFT from index 0 both
        // select the last item, 4, and firstRow stays 0.
        Phone.callOn(grid, "handleKey", Phone.UP);
        assertEquals(4, ((Number) Phone.callOn(grid, "getSelectedIndex")).intValue());
        Phone.set(grid, "selected", 0);
        Phone.callOn(grid, "handleKey", Phone.LEFT);
        assertEquals(4, ((Number) Phone.callOn(grid, "getSelectedIndex")).intValue());
        assertEquals(0, ((Number) Phone.get(grid, "firstRow")).intValue());
        // The icon constructor with three empty images: UP keeps firstRow at 0.
        Object icons = Phone.type("GridMenu").getConstructor(Image[].class, int.class, int.class, int.class, int.class)
                .newInstance(new Image[3], 0, 0, 4, 1);
        Phone.callOn(icons, "handleKey", Phone.UP);
        assertEquals(0, ((Number) Phone.get(icons, "firstRow")).intValue());
        // a centred text menu with a row to spare
        Phone.set(menu, "textAlign", (byte) 1);
        Phone.set(menu, "visibleRows", 4);
        Phone.callOn(menu, "paint", Image.createImage(240, 320).getGraphics());
    }
}
