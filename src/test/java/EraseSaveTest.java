/*
 * Saves a battle and goes back to title, then uses Erase save from the Start game screen. The
 * right soft key cancels the confirm, and byte 1 of record 1 in the "FB" store stays 1. The left
 * soft key confirms, which zeroes bytes 1 and 2 of both records and puts Story mode back as the
 * first slot.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: Erase save asks first; No keeps the save, Yes clears both records and the Load game entry. */
public class EraseSaveTest extends GameDriver {
    @Test
    public void eraseAsksThenClears() throws Exception {
        startToMenu();
        Object battle = startFirstTurn();
        saveAndBackToTitle(battle);

        press(DOWN);
        press(FIRE);
        String[] slots = (String[]) get(scene(), "saveSlots");
        assertEquals("Load game: Stage 1", slots[0]);
        press(DOWN, 3);
        assertEquals("Erase save", slots[num(scene(), "selected")]);
        press(FIRE);
        assertEquals(3, num(scene(), "subMode"));
        press(RIGHT_SOFT);
        assertEquals(1, num(scene(), "subMode"));
        assertEquals(1, record("FB", 1)[1]);

        press(FIRE);
        press(LEFT_SOFT);
        assertEquals(1, num(scene(), "subMode"));
        assertEquals("Story mode", ((String[]) get(scene(), "saveSlots"))[0]);
        for (int id = 1; id <= 2; id++) {
            assertEquals(0, record("FB", id)[1]);
            assertEquals(0, record("FB", id)[2]);
        }
    }
}
