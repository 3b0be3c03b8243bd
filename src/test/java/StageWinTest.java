import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: stage 1 won by defeating all enemies (a 2x2 Blaze), the victory dialog, stage 2 won by reaching the flag, the ending. */
public class StageWinTest extends GameDriver {
    @Test
    public void winBothStagesToTheEnding() throws Exception {
        startToMenu();
        Object battle = startFirstTurn();
        Object[] enemies = (Object[]) get(battle, "enemyUnits");
        winStageOne(battle);
        // A status of 3 or more counts as defeated.
        assertTrue(num(enemies[0], "status") >= 3 && num(enemies[1], "status") >= 3);
        int[] experienceByClass = experienceByClass(battle);
        await("the victory dialog", 5, () -> num(battle, "scene") == 18);
        assertTrue(((String[]) get(battle, "dialogLines"))[0].startsWith("The scouts of Clay"));
        while (num(battle, "scene") == 18) {
            press(FIRE);
        }

        await("stage 2", 10, () -> num(battle, "scene") == 3);
        assertEquals(2, num(game(), "stage"));
        // The heroes are compared by class, because their order in playerUnits can differ between
        // stages.
        assertArrayEquals("each hero keeps its own level and EXP", experienceByClass, experienceByClass(battle));
        Object clay = ((Object[]) get(battle, "enemyUnits"))[0];
        // Type 7 is Clay; the cursor opens on him.
        assertEquals(7, num(clay, "type"));
        assertEquals(num(clay, "posX"), num(battle, "cursorX"));
        while (num(battle, "scene") != 6) {
            press(FIRE);
        }
        frames(8);
        winStageTwo(battle);
        while (sceneId() == 9) {
            press(FIRE);
        }
        assertEquals(8, sceneId());
        assertEquals(1, num(game(), "storyClears"));
        // Byte 0 of record 2 is set once the story is cleared.
        assertEquals(1, record("FB", 2)[0]);
        press(LEFT_SOFT);
        assertEquals(3, sceneId());
    }

    /** The wizard steps up and burns the 2x2 block where both enemies stand. */
    static void winStageOne(Object battle) throws Exception {
        Object[] enemies = (Object[]) get(battle, "enemyUnits");
        // The wizard moves two tiles right to bring the block into reach; DOWN picks the second
        // spell.
        moveUnit(battle, ((Object[]) get(battle, "playerUnits"))[2], RIGHT, 2);
        pickCommand(battle, 2);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(11, num(battle, "phase"));
        // The target cursor opens on the first enemy, so the 2x2 area covers both enemies.
        assertEquals(num(enemies[0], "posX"), num(battle, "cursorX"));
        press(FIRE);
        // Both enemies are hit.
        assertEquals(2, ((byte[]) get(battle, "targets")).length);
        await("YOU WIN", 10, () -> num(battle, "scene") == 16);
    }

    /** Level and EXP (experience) of the player's units, indexed by class. */
    static int[] experienceByClass(Object battle) throws Exception {
        // Class type is used as the index, so it must stay below 8.
        int[] experience = new int[8];
        for (Object unit : (Object[]) get(battle, "playerUnits")) {
            experience[num(unit, "type")] = num(unit, "experience");
        }
        return experience;
    }

    /** The archer, who leads both stages, climbs to the flag on the hill and rests there. */
    static void winStageTwo(Object battle) throws Exception {
        moveUnit(battle, ((Object[]) get(battle, "playerUnits"))[0], UP, 2);
        // Resting on the flag wins at once: scene 16 follows FIRE without a wait.
        pickCommand(battle, 3);
        press(FIRE);
        assertEquals(16, num(battle, "scene"));
        await("the victory dialog", 5, () -> num(battle, "scene") == 18);
    }
}
