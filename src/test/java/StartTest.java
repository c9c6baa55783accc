/*
 * Checks the start of the game: the resources ready once loading ends, the title (state 101), the
 * main menu (state 104), the help screens, and the settings, which toggle and are written to the
 * record store ST. mainMenu reaches any main menu entry from either the title or the main menu,
 * and the other test classes use it too. The tests run in name order because a moves from the
 * title to the main menu, and b and c each start from the main menu that the test before left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start and the title's menus (issue "Build the game"). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Opens entry n of the main menu from the title or the main menu. */
    static void mainMenu(int entry) throws Exception {
        // FIRE is pressed only on the title; on the main menu the helper goes straight to
        // choosing.
        if (Phone.state() == 101) {
            Phone.key(Phone.FIRE);
        }
        Phone.waitFor("the main menu", () -> Phone.state() == 104);
        // Resets the selection to the top by its field, so that entry DOWN presses land on entry n
        // whatever the cursor held before.
        Phone.set(Phone.get("itemPanel"), "selected", 0);
        for (int i = 0; i < entry; i++) {
            Phone.key(Phone.DOWN);
        }
        Phone.key(Phone.FIRE);
    }

    @Test
    public void a_loadingThenTitleThenMainMenu() throws Exception {
        // Skill frame kinds 2 to 7 must have their first frame cached when the title appears.
        Object[] cache = (Object[]) Phone.get(Phone.type("SkillEffect"), "frameCache");
        for (int kind = 2; kind < 8; kind++) {
            assertNotNull("skill frames " + kind, ((Object[]) cache[kind])[0]);
        }
        assertEquals(6, ((int[]) Phone.get("lightWidths")).length);
        assertNotNull(Phone.get("backgroundImage"));
        Phone.key(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.state() == 104);
        assertArrayEquals(new String[] { "开始游戏", "帮助信息", "游戏设置", "退出游戏" }, Phone.labels("itemPanel"));
    }

    @Test
    public void b_helpEntriesAndBack() throws Exception {
        // Help opens a list (state 41): its first entry is a text panel (state 102), its second an
        // image (state 39), and its third a text panel with the version.
        mainMenu(1);
        assertEquals(41, Phone.state());
        Phone.key(Phone.FIRE);
        assertEquals(102, Phone.state());
        assertTrue(String.join("", Phone.labels("helpPanel")).contains("游戏说明"));
        int row = ((Number) Phone.get(Phone.get("helpPanel"), "firstRow")).intValue();
        // Twenty frames with no input must move the text panel's firstRow down.
        Phone.frames(20);
        assertTrue("the help text scrolls", ((Number) Phone.get(Phone.get("helpPanel"), "firstRow")).intValue() > row);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(41, Phone.state());
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(39, Phone.state());
        assertNotNull(Phone.get("helpImage"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(41, Phone.state());
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(102, Phone.state());
        assertTrue(String.join("", Phone.labels("helpPanel")).contains("版本号"));
        Phone.key(Phone.SOFT_RIGHT);
        // The first SOFT_RIGHT leaves the text panel and the second leaves the help list for the
        // main menu.
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(104, Phone.state());
    }

    @Test
    public void c_settingsSwitchAndAreStored() throws Exception {
        mainMenu(2);
        assertEquals(48, Phone.state());
        assertArrayEquals(new String[] { "音乐音效开", "光影效果开", "帮助提示开" }, Phone.labels("optionMenu"));
        // FIRE on each of the three rows switches all three off; the light setting is the static
        // lightEnabled on GameCanvas.
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertArrayEquals(new String[] { "音乐音效关", "光影效果关", "帮助提示关" }, Phone.labels("optionMenu"));
        assertEquals(false, Phone.get(Phone.type("GameCanvas"), "lightEnabled"));
        // the record that the constructor reads at the next start
        RecordStore store = RecordStore.openRecordStore("ST", false);
        // The stored record is compared byte for byte with the expected four bytes, and the store
        // is closed again after the read.
        assertArrayEquals(new byte[] { 0, 0, 0, 1 }, store.getRecord(1));
        store.closeRecordStore();
        // UP then FIRE switches the middle row back on, which sets lightEnabled to true again.
        Phone.keys(Phone.UP, Phone.FIRE);
        assertEquals("光影效果开", Phone.labels("optionMenu")[1]);
        assertEquals(true, Phone.get(Phone.type("GameCanvas"), "lightEnabled"));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(104, Phone.state());
        // Leaving the settings clears optionMenu.
        assertEquals(null, Phone.get("optionMenu"));
    }
}
