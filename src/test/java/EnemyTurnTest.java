import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the enemies plan and act by the AI, then the player's turn comes back with MP recovered. */
public class EnemyTurnTest extends GameDriver {
    @Test
    public void enemiesPlanActAndTurnComesBack() throws Exception {
        startToMenu();
        Object battle = startFirstTurn();
        Object[] players = (Object[]) get(battle, "playerUnits");
        Object[] enemies = (Object[]) get(battle, "enemyUnits");
        // Spending MP first (down to 12) makes the turn-2 recovery to 15 visible.
        PlayerTurnTest.castHeal(battle, players[2]);
        int scoutX = num(enemies[0], "posX"), scoutY = num(enemies[0], "posY");

        selectUnit(battle, players[0]);
        // Command 5 ends the player's turn.
        pickCommand(battle, 5);
        press(FIRE);
        await("the enemy turn", 5, () -> num(battle, "scene") == 12);
        // The 60 seconds allow for every enemy to plan, move and attack before scene 21 opens the
        // player's turn.
        await("the player's turn", 60, () -> num(battle, "scene") == 21);
        // the scout hunts what it sees and attacks (plans 10-13); the beast holds its post until turn 2
        assertTrue(num(enemies[0], "plan") >= 10);
        assertTrue(num(enemies[0], "posX") != scoutX || num(enemies[0], "posY") != scoutY);
        assertEquals(4, num(enemies[1], "plan"));
        assertEquals(2, num(battle, "turn"));
        assertEquals(15, num(players[2], "mp"));
    }
}
