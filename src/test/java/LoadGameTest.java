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
        assertEquals(0, num(game(), "level"));
        press(UP);
        Object battle = startFirstTurn();
        Object[] players = (Object[]) get(battle, "playerUnits");
        PlayerTurnTest.selectUnit(battle, players[1]);
        press(FIRE);
        press(UP);
        press(FIRE);
        await("the knight to move", 5, () -> num(battle, "phase") == 6);
        PlayerTurnTest.pickCommand(battle, 5);
        press(FIRE);
        await("turn 2", 60, () -> num(battle, "scene") == 21);
        press(FIRE);
        frames(8);
        int[] units = units(battle);

        press(RIGHT_SOFT);
        press(DOWN, 4);
        press(FIRE);
        await("Game saved.", 5, () -> num(battle, "phase") == 20);
        press(FIRE);
        press(UP, 5);
        press(FIRE);
        assertEquals("Back to title", 3, sceneId());
        press(RIGHT_SOFT);

        restartGame();
        press(RIGHT_SOFT);
        awaitScene(2);
        press(FIRE);
        assertEquals(0, num(game(), "level"));
        press(DOWN);
        press(FIRE);
        press(RIGHT);
        press(RIGHT_SOFT);
        assertEquals(1, num(game(), "level"));
        press(UP);
        press(FIRE);
        String[] slots = (String[]) get(scene(), "saveSlots");
        assertEquals("Load game: Stage 1", slots[0]);
        press(FIRE);
        awaitScene(9);
        Object loaded = scene();
        await("the saved battle", 10, () -> num(loaded, "scene") == 4);
        assertEquals(2, num(loaded, "turn"));
        assertEquals(0, num(game(), "level"));
        assertArrayEquals(units, units(loaded));
    }

    /** Position, HP and MP of every unit on both sides. */
    static int[] units(Object battle) throws Exception {
        Object[] players = (Object[]) get(battle, "playerUnits");
        Object[] enemies = (Object[]) get(battle, "enemyUnits");
        int[] state = new int[4 * (players.length + enemies.length)];
        for (int i = 0; i < players.length + enemies.length; i++) {
            Object unit = i < players.length ? players[i] : enemies[i - players.length];
            state[4 * i] = num(unit, "posX");
            state[4 * i + 1] = num(unit, "posY");
            state[4 * i + 2] = num(unit, "feedTime");
            state[4 * i + 3] = num(unit, "playTime");
        }
        return state;
    }
}
