/*
 * Sets Easy, ends turn one, saves in turn two and goes back to title. It then restarts the MIDlet
 * in the same phone and sets Normal before loading. The loaded battle must be in turn two, with
 * every unit's position, HP and MP as saved. Difficulty must be back to Easy, so it comes from the
 * save and not from the settings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 10: a game saved on Easy in turn 2 comes back with Load game after the MIDlet was closed and started again. */
public class LoadGameTest extends GameDriver {
    @Test
    public void saveCloseRestartAndLoad() throws Exception {
        startToMenu();
        press(DOWN);
        press(FIRE);
        press(LEFT);
        press(RIGHT_SOFT);
        assertEquals(0, num(game(), "difficulty"));
        press(UP);
        Object battle = startFirstTurn();
        Object[] players = (Object[]) get(battle, "playerUnits");
        moveUnit(battle, players[1], UP, 1);
        pickCommand(battle, 5);
        press(FIRE);
        // Ending the turn runs the enemy turn. Scene 21 is where turn two comes back, as in the
        // other turn tests.
        await("turn 2", 60, () -> num(battle, "scene") == 21);
        press(FIRE);
        frames(8);
        int[] units = units(battle);

        saveAndBackToTitle(battle);
        press(RIGHT_SOFT);

        restartGame();
        toMenu();
        assertEquals(0, num(game(), "difficulty"));
        press(DOWN);
        press(FIRE);
        press(RIGHT);
        press(RIGHT_SOFT);
        assertEquals(1, num(game(), "difficulty"));
        press(UP);
        press(FIRE);
        String[] slots = (String[]) get(scene(), "saveSlots");
        assertEquals("Load game: Stage 1", slots[0]);
        press(FIRE);
        awaitScene(9);
        Object loaded = scene();
        await("the saved battle", 10, () -> num(loaded, "scene") == 4);
        assertEquals(2, num(loaded, "turn"));
        assertEquals(0, num(game(), "difficulty"));
        assertArrayEquals(units, units(loaded));
    }
}
