import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless and once per test JVM, and works it as a player
 * does: keys go through the emulator's display to the game's canvas. The game's classes come
 * from the emulator's MIDlet class loader, so they are reached by reflection.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            STAR = 42, POUND = 35;
    static Class<?> screen;
    static Object game;
    /** Whether the last enterGame saw the loading screen. */
    static boolean sawLoading;

    private Phone() {
    }

    /** Starts the phone with these MIDlet attributes ("Name: value") and waits for the title. */
    static synchronized void start(String... attributes) throws Exception {
        if (game != null) {
            return;
        }
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: Game, , GameMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0\n");
            for (String attribute : attributes) {
                out.write(attribute + "\n");
            }
        }
        Headless.main(new String[] { "--resizableDevice", "240", "320", "GameMidlet", "--propertiesjad", jad.getPath() });
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet")) {
            pause(end);
        }
        screen = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameScreen");
        game = midlet("game");
        waitFor("the title", () -> state() == 101);
    }

    static Class<?> type(String name) throws ClassNotFoundException {
        return screen.getClassLoader().loadClass(name);
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    static void key(int code) {
        press(code);
        release(code);
    }

    static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        frames(2);
    }

    static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        frames(2);
    }

    /** Holds a key for that many frames. */
    static void hold(int code, int count) {
        press(code);
        frames(count);
        release(code);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    static void frames(int count) {
        try {
            Thread.sleep(count * 80L + 40);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen state " + state() + ")");
            }
            Thread.sleep(40);
        }
    }

    private static void pause(long end) throws InterruptedException {
        if (System.currentTimeMillis() > end) {
            throw new AssertionError("the MIDlet did not start");
        }
        Thread.sleep(50);
    }

    /**
     * Waits for play on that map: its script has run to the 'I' that unlocks the keys. (gameMode
     * is no sign there: a monster walking into the hero runs a script of its own every frame.)
     */
    static void arrived(String map) throws Exception {
        waitFor("the map " + map, () -> map.equals(get("currentMap")) && state() == 11 && !(Boolean) get("inputLocked"));
    }

    /** Stops a stand-in server and waits until its port refuses connections. */
    static void stopServer(int port, Runnable stop) throws Exception {
        stop.run();
        waitFor("the port to close", () -> {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
                return false;
            } catch (java.io.IOException refused) {
                return true;
            }
        });
    }

    static int state() throws Exception {
        return ((Number) get("screenState")).intValue();
    }

    static Object get(String name) throws Exception {
        return get(game, name);
    }

    static Object get(Object owner, String name) throws Exception {
        Field field = find(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name);
        return field.get(owner instanceof Class ? null : owner);
    }

    static void set(String name, Object value) throws Exception {
        set(game, name, value);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = find(owner instanceof Class ? (Class<?>) owner : owner.getClass(), name);
        field.set(owner instanceof Class ? null : owner, value);
    }

    static Object midlet(String name) throws Exception {
        return get(type("GameMidlet"), name);
    }

    static int hero(String name) throws Exception {
        return ((Number) get(get("hero"), name)).intValue();
    }

    static void hero(String name, int value) throws Exception {
        set(get("hero"), name, value);
    }

    static Object call(String name, Object... args) throws Exception {
        return callOn(game, name, args);
    }

    static Object callOn(Object owner, String name, Object... args) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && fits(method.getParameterTypes(), args)) {
                    method.setAccessible(true);
                    try {
                        return method.invoke(owner instanceof Class ? null : owner, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Field find(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static String[] labels(String menu) throws Exception {
        return (String[]) get(get(menu), "labels");
    }

    /** From the title: a new role of that name, chosen, and 进入游戏; waits for play. */
    static void newGame(String name) throws Exception {
        key(FIRE);
        waitFor("the main menu", () -> state() == 104);
        key(FIRE);
        waitFor("the role list", () -> state() == 38);
        createRole(name);
        chooseRole(name);
        enterGame();
    }

    /** On a role's menu: 进入游戏, then past the key help that the map's script shows. */
    static void enterGame() throws Exception {
        sawLoading = false;
        key(FIRE);
        waitFor("the loading bar", () -> (sawLoading |= state() == 13 && get("loadingImage") != null) && state() != 13);
        waitFor("the map's script", () -> !(Boolean) get("inputLocked") && (state() == 11 || state() == 39));
        frames(1);
        if (state() == 39) {
            key(SOFT_RIGHT);
        }
        waitFor("play", () -> state() == 11);
    }

    /** On the role list: 新建角色, the name typed, 确定. */
    static void createRole(String name) throws Exception {
        set(get("characterMenu"), "selected", 0);
        key(FIRE);
        Object field = get("inputField");
        field.getClass().getMethod("setString", String.class).invoke(field, name);
        command("confirmCommand");
    }

    static void command(String name) throws Exception {
        Object command = get(name);
        Object display = midlet("display");
        Object current = display.getClass().getMethod("getCurrent").invoke(display);
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((javax.microedition.lcdui.Command) command,
                (javax.microedition.lcdui.Displayable) current);
        frames(3);
    }

    /** On the role list: moves the cursor to that role and opens its menu. */
    static void chooseRole(String name) throws Exception {
        String[] roles = labels("characterMenu");
        int index = -1;
        for (int i = 0; i < roles.length; i++) {
            if (roles[i].startsWith(name + " ") || roles[i].equals(name)) {
                index = i;
            }
        }
        if (index < 0) {
            throw new AssertionError("no role " + name);
        }
        set(get("characterMenu"), "selected", 0);
        for (int i = 0; i < index; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor("the role's menu", () -> state() == 50);
    }
}
