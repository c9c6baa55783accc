/*
 * Plays through the world of a new game made for 行者: loading the camp and its HUD, walking against
 * walls, scrolling the view, doors between the camp /1.s and the field /2.s, NPC scripts, the
 * first quest, pausing when hidden, weather, and saving then continuing. place, col, row, pixels
 * and walkThrough set and read the hero's cell, with cells 16 pixels wide, and RulesTest and
 * SmsTest use place as well. The tests run in name order because e needs gs at 0 as a new game
 * leaves it and h saves the state left by the earlier tests; both c_ tests sort on their full
 * names, so the door test runs before the rain test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game world: a new game, maps, NPCs, the first quest, save and continue (issue "The game world"). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame("行者");
    }

    static void place(int col, int row) throws Exception {
        // Moves the hero to the cell, then runs two frames before the caller goes on.
        Phone.call("resetMapPosition", col, row);
        Phone.frames(2);
    }

    static int col() throws Exception {
        // A cell comes from the centre of the hero's hit box divided by 16; for example posX 60,
        // hitOffsetX 2 and hitWidth 12 give (60 + 2 + 6) / 16 = 4.
        return (Phone.hero("posX") + Phone.hero("hitOffsetX") + Phone.hero("hitWidth") / 2) / 16;
    }

    static int row() throws Exception {
        return (Phone.hero("posY") + Phone.hero("hitOffsetY") + Phone.hero("hitHeight") / 2) / 16;
    }

    /** Walks into the door cell beside the hero and waits for the other map's script to finish. */
    static void walkThrough(int key, String map) throws Exception {
        // Holds the key for four frames, enough to step into the door cell next to the hero;
        // Phone.arrived then waits for the named map.
        Phone.hold(key, 4);
        Phone.arrived(map);
    }

    @Test
    public void a_newGameOpensTheCampWithTheHud() throws Exception {
        assertEquals("/1.s", Phone.get("currentMap"));
        assertEquals("法师营地", Phone.get("sceneName"));
        assertEquals(30, ((Number) Phone.get("mapWidth")).intValue());
        assertTrue("the loading screen was shown", Phone.sawLoading);
        assertEquals(4, col());
        assertEquals(8, row());
        // the HUD: potions counted, skills 0 and 2 known
        assertEquals(0, ((Number) Phone.call("countByValue", 0)).intValue());
        byte[] skills = (byte[]) Phone.get("skillLevels");
        assertEquals(1, skills[0]);
        assertEquals(1, skills[2]);
    }

    @Test
    public void b_arrowsWalkWallsBlockAndTheViewScrolls() throws Exception {
        place(4, 8);
        int x = Phone.hero("posX");
        // Forty frames of RIGHT must cover more than 80 pixels, and cameraX goes negative as the
        // view follows the hero.
        Phone.hold(Phone.RIGHT, 40);
        assertTrue("walked right", Phone.hero("posX") > x + 80);
        assertTrue("the view scrolled", ((Number) Phone.get("cameraX")).intValue() < 0);
        Phone.hold(Phone.DOWN, 3);
        assertTrue("walked down", row() > 8);
        // the house fills columns 8 to 13 of rows 12 to 16
        place(6, 14);
        Phone.hold(Phone.RIGHT, 20);
        assertEquals(7, col());
        place(10, 10);
        Phone.hold(Phone.DOWN, 20);
        assertEquals(11, row());
        // a diagonal step of the view (in 人物, which leaves the map's buffer alone): the column
        // that comes in beside the house lines up with the rows that shift under it
        Phone.keys(Phone.SOFT_LEFT, Phone.FIRE);
        Phone.set("cameraX", -10 * 16);
        Phone.set("cameraY", -2 * 16);
        Phone.call("redrawMap");
        Phone.set("cameraX", -9 * 16);
        Phone.set("cameraY", -3 * 16);
        Phone.call("updateViewport");
        int[] stepped = pixels((Image) Phone.get(Phone.screen, "mapBuffer"));
        Phone.call("redrawMap");
        assertArrayEquals(pixels((Image) Phone.get(Phone.screen, "mapBuffer")), stepped);
        // Leaves the menu and puts the hero back on open ground at (10, 10).
        Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        place(10, 10);
    }

    static int[] pixels(Image image) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        // Reads every pixel into one array, row by row, using the image width as the scan length.
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    @Test
    public void c_aDoorCellLeadsToTheFieldAndBack() throws Exception {
        // The door at (27, 12) leads into the field, which is 40 cells wide, with the hero
        // arriving in column 3; walking left from (2, 10) leads back to column 4 of the camp.
        place(27, 12);
        walkThrough(Phone.RIGHT, "/2.s");
        assertEquals("荒芜大地", Phone.get("sceneName"));
        assertEquals(40, ((Number) Phone.get("mapWidth")).intValue());
        assertEquals(3, col());
        // More than eight actors in the field's actor list show that its monsters were loaded.
        assertTrue("monsters in the field", ((java.util.Vector<?>) Phone.get(Phone.screen, "actorList")).size() > 8);
        place(2, 10);
        walkThrough(Phone.LEFT, "/1.s");
        assertEquals(4, col());
    }

    @Test
    public void c_enteringTheFieldRainsOnSomeEntries() throws Exception {
        // the field's script sets s to 2, and initMap rolls the rain on about one entry in two
        boolean rained = false;
        // Up to 20 round trips, stopping at the first rain; hp is set to 1000 each time so that
        // the field's monsters cannot end the game. At one chance in two per entry, 20 dry entries
        // in a row happen with odds of 0.5^20, about one in a million.
        for (int i = 0; i < 20 && !rained; i++) {
            Phone.hero("hp", 1000);
            place(27, 12);
            walkThrough(Phone.RIGHT, "/2.s");
            rained = ((Number) Phone.get("bonusType")).intValue() == 1;
            place(2, 10);
            walkThrough(Phone.LEFT, "/1.s");
        }
        assertTrue("rain on one of 20 entries", rained);
    }

    @Test
    public void d_walkingIntoAnNpcRunsItsScript() throws Exception {
        // the scene keeper stands at (6, 4)
        place(6, 5);
        // Walking up from (6, 5) into the scene keeper opens its dialog (state 14); SOFT_RIGHT
        // leads to the list of visited scenes (state 43), which by now names both the camp and the
        // field.
        Phone.hold(Phone.UP, 6);
        Phone.waitFor("its words", () -> Phone.state() == 14);
        assertTrue(String.join("", Phone.labels("dialogBox")).contains("去过的地方"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitFor("the scene list", () -> Phone.state() == 43);
        assertEquals("法师营地荒芜大地", String.join("", Phone.labels("actionPanel")));
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(11, Phone.state());
    }

    static void talkToTheGiver() throws Exception {
        // Walks up from (11, 5) into the quest giver and waits for its dialog.
        place(11, 5);
        Phone.hold(Phone.UP, 6);
        Phone.waitFor("the giver's words", () -> Phone.state() == 14);
    }

    @Test
    public void e_theFirstQuest() throws Exception {
        assertEquals(0, Phone.call("getVariableValue", "gs"));
        // Accepting the quest moves gs from 0 to 1 and sets state to 2, and the script ends with
        // gameMode 5.
        talkToTheGiver();
        assertTrue(String.join("", Phone.labels("dialogBox")).contains("8个丑陋的僵尸"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the script's end", () -> ((Number) Phone.get("gameMode")).intValue() == 5);
        assertEquals(1, Phone.call("getVariableValue", "gs"));
        assertEquals(2, Phone.call("getVariableValue", "state"));
        // 任务 in the tab menu
        Phone.key(Phone.SOFT_LEFT);
        // Three RIGHT presses then FIRE in the tab menu open the quest entry, which shows the
        // count as 0/8.
        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(14, Phone.state());
        assertEquals("暗影牧师萨维斯让你杀掉8个丑陋的僵尸0/8", String.join("", Phone.labels("dialogBox")));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(11, Phone.state());
        // eight zombies fall; no drop message on the last one (a roll of 50 drops nothing)
        for (int i = 0; i < 8; i++) {
            Object zombie = Phone.call("addEntity", 5, 1, 20, 20, 0);
            // Only the eighth defeat runs under a roll of 50; for the others, the current source
            // is read and written back unchanged.
            Object dice = i == 7 ? RulesTest.dice(50) : Phone.get(Phone.type("GameCanvas"), "random");
            Phone.call("onMonsterDefeated", zombie, Phone.get(zombie, "id"));
            Phone.set(Phone.type("GameCanvas"), "random", dice);
            // After seven defeats gs is still 1; the eighth raises it to 2, sets currentCount to 8
            // and shows the completion text, which no drop message covers up.
            if (i == 6) {
                assertEquals(1, Phone.call("getVariableValue", "gs"));
            }
        }
        assertEquals("此任务已完成", Phone.get("floatingText"));
        assertEquals(2, Phone.call("getVariableValue", "gs"));
        assertEquals(8, ((Number) Phone.get("currentCount")).intValue());
        Phone.frames(3);
        // Speaking to the giver again offers the reward; once it is received, item 22 is in the
        // bag and missid is 0.
        talkToTheGiver();
        assertTrue(String.join("", Phone.labels("dialogBox")).contains("奖励"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the reward", () -> Phone.state() == 14 && String.join("", Phone.labels("dialogBox")).startsWith("得到"));
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitFor("the script's end", () -> ((Number) Phone.get("gameMode")).intValue() == 5);
        assertEquals(0, ((Number) Phone.call("indexOfItem", 22, 22)).intValue() >= 0 ? 0 : 1);
        assertEquals(0, Phone.call("getVariableValue", "missid"));
    }

    @Test
    public void f_hidingTheGamePausesIt() throws Exception {
        Object display = Phone.midlet("display");
        // Making a Form current hides the canvas, and the game opens its pause menu (state 18);
        // showing the canvas again keeps it paused.
        display.getClass().getMethod("setCurrent", javax.microedition.lcdui.Displayable.class).invoke(display, new Form("电话"));
        Phone.frames(3);
        assertEquals("the pause menu", 18, Phone.state());
        display.getClass().getMethod("setCurrent", javax.microedition.lcdui.Displayable.class).invoke(display, Phone.game);
        Phone.frames(3);
        assertEquals(18, Phone.state());
        // a tap on 返回游戏 selects it, and a tap beside the menu then does not choose it
        Object menu = Phone.get("gameMenu");
        int left = ((Number) Phone.get(menu, "left")).intValue();
        int top = ((Number) Phone.get(menu, "top")).intValue();
        // The first tap lands 12 pixels inside the menu's top-left corner, and the second at (1,
        // 1).
        Phone.callOn(menu, "handlePointer", left + 12, top + 12);
        Phone.callOn(menu, "handlePointer", 1, 1);
        assertEquals(18, Phone.state());
        // SOFT_RIGHT then goes back to the map (state 11).
        Phone.key(Phone.SOFT_RIGHT);
        assertEquals(11, Phone.state());
    }

    /** Paints the game into an image and counts the pixels of that colour. */
    static int shown(int color) throws Exception {
        // Paints one frame into a 240 by 320 image and counts the pixels whose RGB matches,
        // ignoring alpha.
        Image image = Image.createImage(240, 320);
        Phone.call("paint", image.getGraphics());
        int count = 0;
        for (int pixel : pixels(image)) {
            if ((pixel & 0xffffff) == (color & 0xffffff)) {
                count++;
            }
        }
        return count;
    }

    static int colour(Image image) {
        int[] pixel = new int[1];
        // Reads only the top-left pixel, the colour taken here as typical of that image.
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0];
    }

    static void weather(int s, int bonus) throws Exception {
        // Sets the map variable s and bonusType, sets fadeTimer to 200, and places the cloud at x
        // 40; cloudY is offset by the view, so cameraY -48 would give 88.
        Phone.call("setVariable", "s", s);
        Phone.set("bonusType", (byte) bonus);
        Phone.set("fadeTimer", 200);
        Phone.set("cloudX", 40);
        Phone.set("cloudY", 40 - ((Number) Phone.get("cameraY")).intValue());
    }

    @Test
    public void g_weatherFollowsTheMapsVariable() throws Exception {
        // The colours of the first rain frame and of the cloud image are the ones counted in
        // painted frames.
        int drop = colour(((Image[]) Phone.get(Phone.screen, "rainFrames"))[0]);
        int cloud = colour((Image) Phone.get("cloudImage"));
        // The counts with s at 0 are the baseline; rain and clouds must add pixels of their
        // colours, and sparks must add white while leaving the cloud count at the baseline.
        weather(0, 0);
        int dry = shown(drop);
        int clear = shown(cloud);
        int dark = shown(0xffffff);
        // s from 1 to 3: rain (on the maps that draw it), birds and clouds; 9 to 12: sparks
        weather(2, 1);
        assertTrue("rain", shown(drop) > dry);
        assertTrue("clouds", shown(cloud) > clear);
        weather(10, 2);
        assertTrue("sparks", shown(0xffffff) > dark);
        assertTrue("no clouds", shown(cloud) == clear);
        // Sets the weather back to s 0 and bonusType 0 for the tests that follow.
        weather(0, 0);
    }

    @Test
    public void h_saveAndContinue() throws Exception {
        // Moves to (20, 15) in the field, sets level 3, adds item 1 and sets labelB to a path with
        // Chinese characters, then saves through the pause menu (UP, FIRE) and returns to the
        // title.
        place(27, 12);
        walkThrough(Phone.RIGHT, "/2.s");
        place(20, 15);
        Phone.hero("level", 3);
        int bag = ((Number) Phone.call("addItem", (byte) 1, false)).intValue();
        Phone.set("labelB", "/营地.s");
        Phone.key(Phone.SOFT_RIGHT);
        Phone.keys(Phone.UP, Phone.FIRE);
        Phone.waitFor("the title", () -> Phone.state() == 101);
        // Continuing the role from the role list must bring back the map, the cell, the level, the
        // bag slot and labelB; gs then reads -1.
        StartTest.mainMenu(0);
        Phone.waitFor("the role list", () -> Phone.state() == 38);
        Phone.chooseRole("行者");
        Phone.enterGame();
        assertEquals("/2.s", Phone.get("currentMap"));
        assertEquals(20, col());
        assertEquals(15, row());
        assertEquals(3, Phone.hero("level"));
        assertEquals(1, ((byte[]) Phone.get(Phone.screen, "bagItems"))[bag]);
        assertEquals(-1, Phone.call("getVariableValue", "gs"));
        assertEquals("a name in Chinese comes back whole", "/营地.s", Phone.get("labelB"));
    }
}
