/*
 * Plays the first turn of stage one through each command, then opens turn two. The wizard is
 * inspected, moved and moved back, the knight attacks the scout and takes the counterattack, and
 * the wizard spends MP on Heal. In turn two the wizard is refused a spell it can't pay for, and
 * the knight rests. castHeal is shared with the enemy-turn test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: '9', Status, Move and undo, Attack with counterattack and LV UP, Magic with MP not enough, Rest, Turn ends. */
public class PlayerTurnTest extends GameDriver {
    @Test
    public void playerTurn() throws Exception {
        startToMenu();
        Object battle = startFirstTurn();
        Object[] units = (Object[]) get(battle, "playerUnits");
        Object knight = units[1], wizard = units[2];
        Object scout = ((Object[]) get(battle, "enemyUnits"))[0];

        // Two presses of '9' bring the cursor to the wizard's row.
        press(KEY_9, 2);
        assertEquals(num(wizard, "posY"), num(battle, "cursorY"));
        press(FIRE);
        assertEquals(3, num(battle, "phase"));
        pickCommand(battle, 4);
        press(FIRE);
        assertEquals(13, num(battle, "phase"));
        Object status = get(battle, "windowPanel");
        assertTrue(((String[]) get(status, "lines"))[0].startsWith("Wizards"));
        press(DOWN);
        assertTrue(num(status, "scrollOffset") < 0);
        press(KEY_0);
        assertEquals(3, num(battle, "phase"));

        pickCommand(battle, 0);
        press(FIRE);
        press(RIGHT, 2);
        press(FIRE);
        await("the wizard to move", 5, () -> num(battle, "phase") == 6);
        // Two tiles of 16 px from x=16 give 3*16=48. '0' then puts the wizard back at 16.
        assertEquals(3 * 16, num(wizard, "posX"));
        press(KEY_0);
        assertEquals(16, num(wizard, "posX"));
        assertEquals(4, num(battle, "phase"));
        press(KEY_0);
        press(KEY_0);

        moveUnit(battle, knight, RIGHT, 3);
        assertEquals(1, num(battle, "menuIndex"));
        press(FIRE);
        press(FIRE);
        await("the attack, the counterattack and LV UP", 10, () -> num(battle, "phase") == 9);
        await("the end of the attack", 5, () -> num(battle, "phase") == 0);
        assertTrue(num(scout, "hp") < 16);
        // experience / 100 is read as the level, which is 2 after the LV UP.
        assertEquals(2, num(knight, "experience") / 100);
        assertTrue(num(knight, "hp") < ((short[]) get(knight, "stats"))[0]);
        assertEquals(2, num(knight, "status"));

        castHeal(battle, wizard);
        // Heal costs MP even on an unhurt friend. The wizard ends at 12, and the enemy turn brings
        // it to 15 in turn two.
        assertEquals(12, num(wizard, "mp"));

        press(KEY_9);
        press(FIRE);
        pickCommand(battle, 5);
        press(FIRE);
        await("the enemy turn", 5, () -> num(battle, "scene") == 12);
        await("turn 2", 60, () -> num(battle, "scene") == 21);
        assertEquals(2, num(battle, "turn"));
        press(FIRE);
        assertEquals(15, num(wizard, "mp"));

        selectUnit(battle, wizard);
        pickCommand(battle, 2);
        press(FIRE);
        press(DOWN, 2);
        press(FIRE);
        assertEquals(10, num(battle, "phase"));
        // A spell the wizard can't pay for stops in phase 10 rather than 11, with the message
        // index equal to the selection.
        assertEquals(num(battle, "selection"), num(battle, "messageIndex"));
        press(KEY_0);
        press(KEY_0);

        selectUnit(battle, knight);
        int hp = num(knight, "hp");
        short max = ((short[]) get(knight, "stats"))[0];
        pickCommand(battle, 3);
        press(FIRE);
        // Rest adds 15 percent of the maximum HP in integer arithmetic, capped at the maximum.
        // With max 30 and hp 20, that is 20 + 450/100 = 24.
        assertEquals(Math.min(max, hp + max * 15 / 100), num(knight, "hp"));
        assertEquals(2, num(knight, "status"));
    }

    /** The wizard heals the first friend in reach, who is unhurt: the MP goes, no EXP comes. */
    static void castHeal(Object battle, Object wizard) throws Exception {
        selectUnit(battle, wizard);
        pickCommand(battle, 2);
        press(FIRE);
        assertEquals(10, num(battle, "phase"));
        String[] names = (String[]) get(battle, "skillNames");
        int[] list = (int[]) get(battle, "skillList");
        assertEquals("Heal", names[list[2]]);
        press(DOWN, 2);
        press(FIRE);
        assertEquals(11, num(battle, "phase"));
        press(FIRE);
        await("the magic", 10, () -> num(battle, "phase") == 0);
    }
}
