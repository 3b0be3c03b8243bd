/*
 * Checks three rules from the first player turn of stage one: a move past its cost or onto a unit
 * is refused, area magic needs its whole 2x2 block in reach, and an enemy out of range does not
 * strike back. Each test reads units by index from the players array that the setup fills.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Rules the player's turn rests on: move costs and occupied tiles, the 2x2 area, counterattack range. */
public class BattleRulesTest extends GameDriver {
    private Object battle;
    private Object[] players;

    @Before
    public void firstTurnOfStageOne() throws Exception {
        // The phone is started only for the first test. Later tests restart the game in the same
        // phone, because the static screen stays set between tests.
        if (screen == null) {
            startPhone();
        } else {
            restartGame();
        }
        toMenu();
        battle = startFirstTurn();
        players = (Object[]) get(battle, "playerUnits");
    }

    @Test
    public void moveRefusedPastItsCostOrOntoAUnit() throws Exception {
        Object wizard = players[2];
        selectUnit(battle, wizard);
        press(FIRE);
        press(RIGHT, 3);
        press(FIRE);
        // The phase staying where it was means the chosen tile was refused. Positions are in
        // pixels, 16 per tile, so (16,64) below is tile (1,4), where the wizard started.
        assertEquals("the hill costs 3: (4,4) is 5 away", 4, num(battle, "phase"));
        press(LEFT, 3);
        press(UP);
        press(FIRE);
        assertEquals("the knight stands there", 4, num(battle, "phase"));
        assertEquals(16, num(wizard, "posX"));
        assertEquals(64, num(wizard, "posY"));
    }

    @Test
    public void areaMagicNeedsTheWhole2x2InRange() throws Exception {
        selectUnit(battle, players[2]);
        pickCommand(battle, 2);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(11, num(battle, "phase"));
        press(RIGHT, 3);
        press(FIRE);
        assertEquals("(5,4) and (5,5) are out of reach", 11, num(battle, "phase"));
        assertEquals(30, num(players[2], "mp"));
        assertEquals(24, num(((Object[]) get(battle, "enemyUnits"))[1], "hp"));
    }

    @Test
    public void noCounterattackFromOutOfRange() throws Exception {
        Object archer = players[0];
        Object scout = ((Object[]) get(battle, "enemyUnits"))[0];
        moveUnit(battle, archer, RIGHT, 1);
        assertEquals(1, num(battle, "menuIndex"));
        press(FIRE);
        press(FIRE);
        await("the attack", 10, () -> num(battle, "phase") == 0 && num(archer, "status") == 2);
        assertTrue(num(scout, "hp") < 16);
        // stats[0] is the HP maximum. An archer still at full HP means no counterattack landed.
        assertEquals(((short[]) get(archer, "stats"))[0], num(archer, "hp"));
    }
}
