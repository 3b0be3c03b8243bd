import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Drives the real GameMidlet in MicroEmulator's headless phone: keys in, the game's fields out. */
public abstract class GameDriver {
    /**
     * Negative codes are the soft, fire and arrow keys; the digits and '#' use their character
     * codes, e.g. 48 for '0'.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    public static final int KEY_0 = 48, KEY_5 = 53, KEY_9 = 57, POUND = 35;
    /**
     * Milliseconds per frame for frames(). This is only a sleep and is not synchronized with the
     * game loop.
     */
    static final int FRAME = 80;

    /**
     * Static so that it outlives one test; a later test reuses the running phone through it.
     */
    protected static Object screen;

    /** Starts the phone with an empty memory record store and the game in it. */
    protected static void startPhone() throws Exception {
        // The game is loaded from target/classes, so it must be compiled before the tests run.
        Headless.main(new String[] {"--appclasspath", "target/classes", "GameMidlet"});
        awaitGame();
    }

    /** Starts the game again in the same phone, its record stores kept. */
    protected static void restartGame() throws Exception {
        // The old screen is kept so the wait below does not mistake it for the restarted game's
        // screen.
        Object old = screen;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        screen = null;
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Object current = currentScreen();
            if (current != null && current != old && current.getClass().getName().equals("MainScreen")) {
                screen = current;
                // Let the new game draw a few frames before the first key arrives.
                frames(3);
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the game did not start again");
    }

    private static Object currentScreen() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Null until a MIDlet is running.
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    private static void awaitGame() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Poll every 50 ms, for at most 10 s, until the game's MainScreen is shown.
        while ((screen = currentScreen()) == null || !screen.getClass().getName().equals("MainScreen")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            Thread.sleep(50);
        }
        frames(3);
    }

    /** Starts the phone, answers the sound prompt and opens the main menu. */
    protected static void startToMenu() throws Exception {
        startPhone();
        toMenu();
    }

    /** From the sound prompt, with sound off, past the splash and the title to the main menu. */
    protected static void toMenu() throws Exception {
        // RIGHT_SOFT answers the sound prompt with Off; scene 2 is the title.
        press(RIGHT_SOFT);
        awaitScene(2);
        press(FIRE);
    }

    /** From the main menu: Start game, Story mode, skip the intro and wait for the battle's opening dialog. */
    protected static Object startStory() throws Exception {
        press(FIRE);
        press(FIRE);
        assertScene(7);
        // LEFT_SOFT skips the intro (scene 7).
        press(LEFT_SOFT);
        awaitScene(9);
        Object battle = scene();
        await("the opening dialog", 10, () -> num(battle, "scene") == 3);
        return battle;
    }

    /** Reads the opening dialog, the mini-map, the mission and the hints up to the player's first move. */
    protected static Object startFirstTurn() throws Exception {
        Object battle = startStory();
        while (num(battle, "scene") != 6) {
            press(FIRE);
        }
        // A few frames more, so the turn is under way before the first key.
        frames(8);
        return battle;
    }

    /** Puts the cursor on a unit of the player with '9' and opens its command menu. */
    protected static void selectUnit(Object battle, Object unit) throws Exception {
        // '9' steps the cursor from one player unit to the next. After four tries FIRE is pressed
        // anyway, and the phase check fails if the unit was not reached.
        for (int i = 0; i < 4 && (num(battle, "cursorX") != num(unit, "posX") || num(battle, "cursorY") != num(unit, "posY")); i++) {
            press(KEY_9);
        }
        press(FIRE);
        if (num(battle, "phase") != 3) {
            throw new AssertionError("no command menu");
        }
    }

    protected static void pickCommand(Object battle, int index) throws Exception {
        // RIGHT steps the command menu. If six presses don't reach the index, it is unreachable.
        for (int i = 0; i < 6 && num(battle, "menuIndex") != index; i++) {
            press(RIGHT);
        }
        if (num(battle, "menuIndex") != index) {
            throw new AssertionError("command " + index + " can't be picked");
        }
    }

    /** Selects a unit and moves it by pressing a direction key, up to the command menu after the move. */
    protected static void moveUnit(Object battle, Object unit, int key, int steps) throws Exception {
        selectUnit(battle, unit);
        // This relies on the command menu opening on Move (index 0).
        press(FIRE);
        press(key, steps);
        press(FIRE);
        // Phase 6 is the command menu after a move.
        await("the unit to move", 5, () -> num(battle, "phase") == 6);
    }

    /** Pause menu: Save, then Back to title. */
    protected static void saveAndBackToTitle(Object battle) throws Exception {
        press(RIGHT_SOFT);
        // Four DOWNs reach Save in the pause menu.
        press(DOWN, 4);
        press(FIRE);
        await("Game saved.", 5, () -> num(battle, "phase") == 20);
        press(FIRE);
        // Five UPs from Save reach Back to title; scene 3 is the main menu.
        press(UP, 5);
        press(FIRE);
        assertScene(3);
    }

    /** Position, HP and MP of every unit on both sides. */
    protected static int[] units(Object battle) throws Exception {
        Object[] players = (Object[]) get(battle, "playerUnits");
        Object[] enemies = (Object[]) get(battle, "enemyUnits");
        // Four ints per unit (x, y, HP, MP), players first and then enemies: three players and two
        // enemies give 20.
        int[] state = new int[4 * (players.length + enemies.length)];
        for (int i = 0; i < players.length + enemies.length; i++) {
            Object unit = i < players.length ? players[i] : enemies[i - players.length];
            state[4 * i] = num(unit, "posX");
            state[4 * i + 1] = num(unit, "posY");
            state[4 * i + 2] = num(unit, "hp");
            state[4 * i + 3] = num(unit, "mp");
        }
        return state;
    }

    protected static void assertScene(int id) throws Exception {
        if (sceneId() != id) {
            throw new AssertionError("scene " + sceneId() + ", expected " + id);
        }
    }

    /** Presses and releases a key, then lets the game run: in a battle, until the cursor stands on a tile again. */
    protected static void press(int key) throws Exception {
        Object before = scene();
        // Only a battle scene has a tick; elsewhere 0 stands in for it.
        int tick = before.getClass().getName().equals("BattleScene") ? num(before, "tick") : 0;
        // Press and release come at once, so the game must register the key on press.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(2);
        // && binds tighter than ||. Waiting for three ticks with the cursor on the 16-pixel grid
        // means the cursor has stopped sliding between tiles.
        await("the battle to run on", 5, () -> scene() != before || !before.getClass().getName().equals("BattleScene")
                || num(game(), "battleState") > 2 || num(before, "tick") >= tick + 3
                && num(before, "cursorX") % 16 == 0 && num(before, "cursorY") % 16 == 0);
    }

    protected static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    protected static void frames(int count) throws InterruptedException {
        Thread.sleep(FRAME * count);
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    protected static void await(String what, int seconds, Condition condition) throws Exception {
        // The timeout is computed in long milliseconds; the condition is polled every 20 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    protected static Object get(Object target, String name) throws Exception {
        // Walks up the superclasses, so inherited private fields are found; a field in a subclass
        // wins over one of the same name higher up.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    protected static int num(Object target, String name) throws Exception {
        // Any Number field is read as an int, so byte and short fields work too.
        return ((Number) get(target, name)).intValue();
    }

    protected static int sceneId() throws Exception {
        return num(screen, "sceneId");
    }

    protected static Object scene() throws Exception {
        // The scene objects are indexed by sceneId.
        return ((Object[]) get(screen, "scenes"))[sceneId()];
    }

    protected static Object game() throws Exception {
        return get(screen, "saveData");
    }

    /** A record of the phone's record store, as the game's own RecordStoreUtil reads it. */
    protected static byte[] record(String store, int id) throws Exception {
        // Loaded through the game's own class loader, so the call reaches the same class the
        // running game uses.
        Class<?> util = screen.getClass().getClassLoader().loadClass("RecordStoreUtil");
        Method read = util.getMethod("readRecord", String.class, int.class);
        return (byte[]) read.invoke(null, store, id);
    }

    protected static void awaitScene(int id) throws Exception {
        await("scene " + id, 10, () -> sceneId() == id);
    }
}
