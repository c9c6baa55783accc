/*
 * Plays one role in the second field: spells and their mana, a monster that chases and dies, a
 * level-up, potions on the star and pound keys, death and its prompt, the hearthstone and its
 * portal, and draw order. The class setup creates the role, walks it from the first map into /2.s
 * and clears that map's actors, so only the monsters each test adds are present. The tests run in
 * name order and share the hero's state, so known skills, mana and experience carry from one to
 * the next. Monsters come from addEntity, and setting alive to false makes them hold still.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play in the field: spells, monsters, potions, death, the hearthstone (issue "Play"). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.newGame("法师");
        WorldTest.place(27, 12);
        // From cell 27,12, walking right crosses into /2.s.
        WorldTest.walkThrough(Phone.RIGHT, "/2.s");
        onlyTheHero();
    }

    /** Only the monsters of each test: the field's own are taken away. */
    static void onlyTheHero() throws Exception {
        Vector<?> actors = (Vector<?>) Phone.get(Phone.screen, "actorList");
        // Index 0 is kept as the hero, and index 1 is removed until nothing else is left.
        while (actors.size() > 1) {
            actors.removeElementAt(1);
        }
    }

    /** A monster of that type that holds still, its body two cells right of the hero. */
    static Object target(int type) throws Exception {
        WorldTest.place(3, 10);
        // setFacing(4) turns the hero toward column 5, where addEntity puts the monster on the
        // same row 10.
        Phone.callOn(Phone.get("hero"), "setFacing", 4);
        Object monster = Phone.call("addEntity", type, 1, 5, 10, 0);
        Phone.set(monster, "alive", false);
        return monster;
    }

    static String said() throws Exception {
        String[] lines = (String[]) Phone.get(Phone.get("hero"), "textLines");
        // Joins the hero's speech lines; it is "" when he says nothing, so a missing message shows
        // up in the assertion.
        return lines == null ? "" : String.join("", lines);
    }

    static Vector<?> effects() throws Exception {
        return (Vector<?>) Phone.get(Phone.screen, "effects");
    }

    @Test
    public void a_spellsCostManaAndHitThroughTheirEffects() throws Exception {
        byte[] known = (byte[]) Phone.get(Phone.screen, "skillLevels");
        // Keys are '1' + kind, so '4' is kind 3, which is still unknown here.
        Phone.key('4');
        assertEquals("an unknown spell", "魔法不足", said());
        // Level 1 in the first eight skills, with mana and hit rate high enough that each cast is
        // paid for and lands.
        for (int k = 0; k < 8; k++) {
            known[k] = 1;
        }
        Phone.hero("maxMp", 1000);
        Phone.hero("mp", 1000);
        Phone.hero("hitRate", 100);
        Object monster = target(5);
        Phone.set(monster, "hp", 30000);
        // Each of these kinds must lower the target's 30000 hp. The wait is on the drop, not on a
        // fixed time.
        for (int kind : new int[] { 2, 3, 6, 7 }) {
            int hp = ((Number) Phone.get(monster, "hp")).intValue();
            int mana = Phone.hero("mp");
            Phone.key('1' + kind);
            Phone.waitFor("the spell " + kind + " to hit", () -> ((Number) Phone.get(monster, "hp")).intValue() < hp);
            // its cost, less a point that the magic may have come back meanwhile
            int spent = mana - Phone.hero("mp");
            int cost = ((Number) Phone.call("getSkillValue", kind, 5)).intValue();
            assertTrue("spent " + spent + " of " + cost, spent == cost || spent == cost - 1);
            Phone.frames(12);
        }
        // Kinds 4 and 5 are checked through their effect instead: one of that kind with entries
        // appears, then leaves the list.
        for (int kind : new int[] { 4, 5 }) {
            Phone.key('1' + kind);
            Object[] cast = new Object[1];
            Phone.waitFor("the spell " + kind, () -> {
                for (Object effect : effects()) {
                    if (((Number) Phone.get(effect, "kind")).intValue() == kind && Phone.get(effect, "entries") != null) {
                        cast[0] = effect;
                        return true;
                    }
                }
                return false;
            });
            Phone.waitFor("the end of spell " + kind, () -> !effects().contains(cast[0]));
        }
        // the orbs of spell 5 are drawn to the last tick of their life
        Object orbs = Phone.type("SkillEffect").getConstructor(byte.class, Phone.type("Unit"), Phone.screen, int.class, int.class)
                .newInstance((byte) 0, Phone.get("hero"), Phone.game, 0, 0);
        Phone.set(orbs, "tick", 17);
        // Drawing at tick 17 fills hitX. For the sixth orb, 40 * 500 / 1000 = 20 pixels right of
        // the hero.
        Phone.callOn(orbs, "drawEntries", Image.createImage(240, 320).getGraphics(), 0, 0);
        // the sixth at step 44 of the orbit: cos 500 at radius 40
        assertEquals(Phone.hero("posX") + 20, ((int[]) Phone.get(orbs, "hitX"))[5]);
        // healing and the shield
        Phone.hero("hp", 50);
        Phone.key('1');
        // Healing is immediate: 50 + 30 = 80.
        assertEquals(50 + 30, Phone.hero("hp"));
        Phone.frames(6);
        Phone.key('2');
        // The shield is seen through sparkTimer, which must be under 30 after one key press.
        assertTrue(Phone.hero("sparkTimer") < 30);
        Phone.frames(6);
        Phone.hero("mp", 2);
        int before = effects().size();
        // With 2 mana, kind 2 is refused: mana stays at 2 and no effect is added.
        Phone.key('3');
        assertEquals("魔法不足", said());
        assertEquals(2, Phone.hero("mp"));
        assertTrue(effects().size() <= before);
        // The frozen target is removed by id, and mana is refilled for the tests after.
        Phone.call("removeActor", Phone.get(monster, "id"));
        Phone.hero("mp", 1000);
    }

    @Test
    public void b_monstersTurnChaseStrikeAndDie() throws Exception {
        WorldTest.place(3, 10);
        Object zombie = Phone.call("addEntity", 5, 1, 6, 10, 0);
        Phone.callOn(zombie, "setFacing", 4);
        // No blocker is recorded before the single updateEnemy call, which must turn the zombie to
        // pose 2.
        Phone.set("blockerId", 0);
        // dice that roll no random turn of their own, for this one step
        Object dice = RulesTest.dice(2);
        Phone.call("updateEnemy", zombie);
        Phone.set(Phone.type("GameCanvas"), "random", dice);
        assertEquals("it turns to the hero", 2, ((Number) Phone.get(zombie, "pose")).intValue());
        int x = ((Number) Phone.get(zombie, "posX")).intValue();
        int hp = Phone.hero("hp");
        boolean[] flash = new boolean[1];
        // attacked only needs to be true once during the wait (flash keeps it), together with a
        // loss of life.
        Phone.waitFor("its blows", () -> (flash[0] |= (Boolean) Phone.get("attacked")) && Phone.hero("hp") < hp);
        assertTrue("it came closer", ((Number) Phone.get(zombie, "posX")).intValue() < x);
        // a fireball kills it: the death effect, experience
        Phone.set(zombie, "hp", 1);
        Phone.set(zombie, "alive", false);
        Phone.callOn(Phone.get("hero"), "setFacing", 4);
        Phone.set(zombie, "posX", Phone.hero("posX") + 32);
        Phone.set(zombie, "posY", Phone.hero("posY"));
        int exp = Phone.hero("experience");
        Phone.frames(10);
        Phone.key('3');
        Phone.waitFor("its death", () -> !((Vector<?>) Phone.get(Phone.screen, "actorList")).contains(zombie));
        // The kill gives 30 experience.
        assertEquals(exp + 30, Phone.hero("experience"));
        boolean burst = false;
        for (Object effect : effects()) {
            // Death effects have kind -1.
            burst |= ((Number) Phone.get(effect, "kind")).intValue() == -1;
        }
        assertTrue("the death effect", burst);
    }

    @Test
    public void c_enoughExperienceLevelsUp() throws Exception {
        // From 99 experience, one kill reaches level 1.
        Phone.hero("experience", 99);
        int maxHp = Phone.hero("maxHp");
        int points = Phone.hero("attributePoints");
        Object zombie = Phone.call("addEntity", 5, 1, 20, 20, 0);
        Phone.call("onMonsterDefeated", zombie, Phone.get(zombie, "id"));
        assertEquals(1, Phone.hero("level"));
        // Max life grows by 3% with integer division, for example 200 * 103 / 100 = 206. The
        // level-up also gives 5 attribute points and 1 skill point.
        assertEquals(maxHp * 103 / 100, Phone.hero("maxHp"));
        assertEquals(points + 5, Phone.hero("attributePoints"));
        assertEquals(1, Phone.hero("skillPoints"));
    }

    static int potions(int a, int b) throws Exception {
        // Counts bag items of two values together.
        return ((Number) Phone.call("countByValue", a)).intValue() + ((Number) Phone.call("countByValue", b)).intValue();
    }

    @Test
    public void d_starAndPoundDrinkPotionsZeroShowsTheMap() throws Exception {
        // none that a kill before may have dropped
        for (int slot; (slot = ((Number) Phone.call("indexOfItem", 0, 3)).intValue()) >= 0
                || (slot = ((Number) Phone.call("indexOfItem", 1, 2)).intValue()) >= 0;) {
            // indexOfItem gives -1 when nothing matches, so the loop ends only when both searches
            // come back empty.
            Phone.call("clearSlot", slot);
        }
        Phone.call("addItem", (byte) 0, false);
        Phone.call("addItem", (byte) 3, false);
        Phone.hero("hp", 10);
        Phone.hero("stamina", 0);
        assertEquals(1, potions(0, 1));
        Phone.key(Phone.STAR);
        // * drinks from items 0 and 1: 10 + 50 = 60. Only one of them is in the bag, so the count
        // drops to 0.
        assertEquals(60, Phone.hero("hp"));
        assertEquals(0, potions(0, 1));
        assertEquals(1, potions(2, 3));
        Phone.key(Phone.POUND);
        // # drinks from items 2 and 3 and restores stamina to at least 100.
        assertTrue(Phone.hero("stamina") >= 100);
        assertEquals(0, potions(2, 3));
        // '0' switches autoMode on, and a second press switches it off.
        Phone.key('0');
        assertEquals(true, Phone.get("autoMode"));
        Phone.key('0');
        assertEquals(false, Phone.get("autoMode"));
    }

    @Test
    public void e_deathOffersARevivePoundGivesUp() throws Exception {
        WorldTest.place(3, 10);
        Phone.hero("gold", 90);
        Phone.hero("hp", 1);
        Object zombie = Phone.call("addEntity", 5, 1, 5, 10, 0);
        // With 1 hp and a monster at column 5, the hero dies and the prompt opens with mode 2.
        Phone.waitFor("the revive prompt", () -> Phone.state() == 26);
        assertEquals(2, ((Number) Phone.get("menuMode2")).intValue());
        Phone.key(Phone.STAR);
        assertEquals("a refused payment revives no one", 26, Phone.state());
        // # gives up: the hero wakes on /1.s at full life with 30 gold less, 90 going to 60.
        Phone.key(Phone.POUND);
        Phone.arrived("/1.s");
        assertEquals(Phone.hero("maxHp"), Phone.hero("hp"));
        assertEquals(60, Phone.hero("gold"));
    }

    @Test
    public void f_theHearthstoneGoesHomeAndThePortalBack() throws Exception {
        WorldTest.place(27, 12);
        WorldTest.walkThrough(Phone.RIGHT, "/2.s");
        // Cell 20,15 is where the portal must bring the hero back to.
        WorldTest.place(20, 15);
        int slot = ((Number) Phone.call("addItem", (byte) 5, false)).intValue();
        // 装备, the stone, 使用
        Phone.key(Phone.SOFT_LEFT);
        Phone.keys(Phone.RIGHT, Phone.FIRE);
        assertEquals(24, Phone.state());
        Phone.set(Phone.get("bagGrid"), "selected", slot);
        // The first FIRE opens the stone's buttons and the second takes the first of them.
        Phone.keys(Phone.FIRE, Phone.FIRE);
        Phone.arrived("/1.s");
        Object portal = null;
        for (Object unit : (Vector<?>) Phone.get(Phone.screen, "actorList")) {
            // The portal is the actor of unitType 4; if there are several, the last one found is
            // kept.
            if (((Number) Phone.get(unit, "unitType")).intValue() == 4) {
                portal = unit;
            }
        }
        assertTrue("a portal beside the hero", portal != null);
        // The stone is used up.
        assertEquals(-1, Phone.call("indexOfItem", 5, 5));
        // Walking left into the portal returns to /2.s at exactly 20,15.
        Phone.hold(Phone.LEFT, 6);
        Phone.arrived("/2.s");
        assertEquals(20, WorldTest.col());
        assertEquals(15, WorldTest.row());
    }

    @Test
    public void g_theDemonIsDrawnAndSoIsTheHeroAfterIt() throws Exception {
        onlyTheHero();
        WorldTest.place(10, 10);
        // colour samples the hero's first frame and shown counts it on screen; that count must not
        // change when the demon is added.
        int hero = WorldTest.colour(((Image[]) Phone.get(Phone.get("hero"), "frames"))[0]);
        int heroShown = WorldTest.shown(hero);
        // three cells above the hero, so it is drawn before him
        Object demon = Phone.call("addEntity", 13, 1, 10, 7, 0);
        Phone.set(demon, "alive", false);
        assertEquals("the hero", heroShown, WorldTest.shown(hero));
        int colour = WorldTest.colour(((Image[]) Phone.get(demon, "frames"))[0]);
        assertTrue("the demon", WorldTest.shown(colour) > 0);
    }
}
