import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 8: the leader down -> YOU LOSE -> Retry? '#' replays the stage with levels kept, '0' goes to the menu. */
public class StageLossTest extends GameDriver {
    @Test
    public void leaderDownLosesAndRetryKeepsLevels() throws Exception {
        startToMenu();
        Object battle = startFirstTurn();
        loseLeader(battle);
        Object wizard = ((Object[]) get(battle, "playerUnits"))[2];
        // The wizard gained a level from the hit.
        assertEquals(2, num(wizard, "experience") / 100);

        press(POUND);
        // '#' restarts the stage at its opening dialog, in turn 1, with the levels kept.
        await("the stage to start again", 10, () -> num(battle, "scene") == 3);
        assertEquals(1, num(battle, "turn"));
        Object[] units = (Object[]) get(battle, "playerUnits");
        assertEquals(2, num(units[2], "experience") / 100);
        assertEquals(1, num(units[0], "experience") / 100);
        while (num(battle, "scene") != 6) {
            press(FIRE);
        }
        frames(8);
        loseLeader(battle);
        // '0' gives up and returns to the main menu.
        press(KEY_0);
        assertEquals(3, sceneId());
    }

    /** The wizard's Fireball hits whoever stands under the cursor: here the archer, who leads stage 1. */
    static void loseLeader(Object battle) throws Exception {
        Object[] units = (Object[]) get(battle, "playerUnits");
        selectUnit(battle, units[2]);
        pickCommand(battle, 2);
        press(FIRE);
        // The first spell is picked.
        press(FIRE);
        assertEquals(11, num(battle, "phase"));
        // The target cursor moves up and right, onto the archer.
        press(UP);
        press(RIGHT);
        press(FIRE);
        await("YOU LOSE", 10, () -> num(battle, "scene") == 17);
        assertEquals(0, num(units[0], "hp"));
        await("Retry?", 5, () -> num(battle, "scene") == 19);
    }
}
