/*
 * Walks the role list reached through the main menu's first entry: creating roles, refusing blank
 * and repeated names, deleting a role together with its record store, and finally quitting. The
 * order is fixed by name because each test builds on the last: b expects the two roles a made, c
 * saves 甲 and then deletes it, and d ends the MIDlet, so it must come last. State 38 is the role
 * list, and StartTest.mainMenu is the way back into it from the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 开始游戏: the role list, new roles, deleting a role (issue "Build the game"); and 退出游戏. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RolesTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        StartTest.mainMenu(0);
        // Loading the role list takes frames, so the test waits for state 38.
        Phone.waitFor("the role list", () -> Phone.state() == 38);
    }

    @Test
    public void a_newRoleIsListed() throws Exception {
        // With no roles made yet, the list holds only the entry for a new role.
        assertEquals(Arrays.asList("新建角色"), Arrays.asList(Phone.labels("characterMenu")));
        Phone.createRole("甲");
        Phone.createRole("乙");
        // newest first, under 新建角色
        assertEquals(Arrays.asList("新建角色", "乙", "甲"), Arrays.asList(Phone.labels("characterMenu")));
        assertEquals(38, Phone.state());
    }

    @Test
    public void b_blankAndTakenNamesAreRefused() throws Exception {
        Phone.createRole("  ");
        // Reads the display's current Displayable by reflection; if it is still not the game
        // canvas, the blank name was refused and the name form stayed open.
        assertFalse("the name form stays", Phone.midlet("display").getClass().getMethod("getCurrent")
                .invoke(Phone.midlet("display")) == Phone.game);
        Phone.command("backCommand");
        // 甲 already exists from a, so this name is refused too, and the back command leaves the
        // list exactly as it was.
        Phone.createRole("甲");
        Phone.command("backCommand");
        assertEquals(Arrays.asList("新建角色", "乙", "甲"), Arrays.asList(Phone.labels("characterMenu")));
    }

    @Test
    public void c_deletingARoleRemovesItAndItsSave() throws Exception {
        Phone.chooseRole("甲");
        Phone.enterGame();
        // 保存退出 in the pause menu
        Phone.key(Phone.SOFT_RIGHT);
        // UP then FIRE in the pause menu picks the save-and-quit entry, which returns to the title
        // (state 101).
        Phone.keys(Phone.UP, Phone.FIRE);
        Phone.waitFor("the title", () -> Phone.state() == 101);
        // Opening with create set to false only succeeds if the save store exists; the store is
        // named SLIST followed by the role's name.
        assertTrue(RecordStore.openRecordStore("SLIST甲", false).getNumRecords() > 0);
        StartTest.mainMenu(0);
        Phone.waitFor("the role list", () -> Phone.state() == 38);
        // Once saved, the role is listed with its level after its name, here 0级.
        assertEquals(Arrays.asList("新建角色", "乙", "甲 0级"), Arrays.asList(Phone.labels("characterMenu")));
        Phone.chooseRole("甲");
        // After the role is chosen, DOWN then FIRE picks its delete entry, and the game stays on
        // the role list.
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(38, Phone.state());
        assertEquals(Arrays.asList("新建角色", "乙"), Arrays.asList(Phone.labels("characterMenu")));
        // openRecordStore with create false throws RecordStoreNotFoundException for a missing
        // store, so reaching fail means the save survived the deletion.
        try {
            RecordStore.openRecordStore("SLIST甲", false);
            fail("the save is still there");
        } catch (RecordStoreNotFoundException e) {
            // removed with the role
        }
    }

    @Test
    public void d_quitEndsTheMidlet() throws Exception {
        // SOFT_RIGHT leaves the role list, and mainMenu(3) then opens the quit entry.
        Phone.key(Phone.SOFT_RIGHT);
        StartTest.mainMenu(3);
        Phone.waitFor("the end", () -> Phone.midlet("instance") == null);
        // After the quit, the emulator's current MIDlet is no longer GameMidlet.
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"));
    }
}
