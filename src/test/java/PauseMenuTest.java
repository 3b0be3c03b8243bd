/*
 * Opens the pause menu with the right soft key, and again by putting another Displayable on the
 * display. From it the test visits the mini-map, the mission, Save, Settings and Retreat. Save
 * must write the "FB" records before the confirmation. Settings must return to the same battle
 * object. '#' at the Retreat question leads to the retreat message and then the retry question.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9: the pause menu, opened by the right soft key and by the phone hiding the game. */
public class PauseMenuTest extends GameDriver {
    @Test
    public void pauseMenuEntries() throws Exception {
        startToMenu();
        Object battle = startFirstTurn();
        press(RIGHT_SOFT);
        assertEquals(6, num(game(), "battleState"));
        press(FIRE);
        assertEquals(1, num(game(), "battleState"));

        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        // Showing a Form hides the game as a phone call would. The game must pause by itself, and
        // the test puts its screen back before pressing more keys.
        display.setCurrent(new Form("Incoming call"));
        await("the pause menu", 5, () -> num(game(), "battleState") == 6);
        display.setCurrent((Displayable) screen);
        frames(3);

        press(DOWN);
        press(FIRE);
        assertEquals("mini-map", 15, num(battle, "phase"));
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals("mission", 17, num(battle, "phase"));
        press(FIRE);
        press(DOWN, 2);
        press(FIRE);
        await("Game saved.", 5, () -> num(battle, "phase") == 20);
        assertEquals(1, record("FB", 1)[1]);
        assertEquals(1, record("FB", 1)[6]);
        press(FIRE);
        assertEquals(0, num(battle, "phase"));

        press(DOWN);
        press(FIRE);
        assertEquals(4, sceneId());
        press(RIGHT_SOFT);
        awaitScene(9);
        await("the battle again", 10, () -> num(battle, "scene") == 6 && num(game(), "battleState") == 1);
        assertEquals(battle, scene());
        frames(8);

        press(RIGHT_SOFT);
        press(DOWN, 3);
        press(FIRE);
        assertEquals("Retreat?", 18, num(battle, "phase"));
        press(POUND);
        assertEquals("YOUR ARMY IS RETREATED", 15, num(battle, "scene"));
        await("Retry?", 5, () -> num(battle, "scene") == 19);
    }
}
