/*
 * Moves the knight, rests, and records every unit's position, HP and MP. The test then leaves with
 * the left soft key to the menu, whose first entry becomes Resume game. Resuming must bring back
 * the same battle object, with the units unchanged and the knight's status still 2 from Rest.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 11: after Back to title the menu's first entry, Resume game, returns to the same battle as it was. */
public class ResumeGameTest extends GameDriver {
    @Test
    public void backToTitleAndResume() throws Exception {
        startToMenu();
        Object battle = startFirstTurn();
        moveUnit(battle, ((Object[]) get(battle, "playerUnits"))[1], UP, 1);
        pickCommand(battle, 3);
        press(FIRE);
        int[] units = units(battle);

        press(LEFT_SOFT);
        assertEquals(3, sceneId());
        String[] items = (String[]) get(scene(), "items");
        assertEquals("Resume game", items[0]);
        press(UP);
        press(FIRE);
        awaitScene(9);
        assertSame(battle, scene());
        await("the battle", 10, () -> num(battle, "scene") == 6 && num(game(), "battleState") == 1);
        assertArrayEquals(units, units(battle));
        assertEquals(2, num(((Object[]) get(battle, "playerUnits"))[1], "status"));
    }
}
