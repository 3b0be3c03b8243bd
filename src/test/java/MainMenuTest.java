/*
 * Browses the main menu, opens Start game, Settings, Instructions and About in turn, and leaves
 * each with the right soft key. It then uses that key on the menu itself to end the MIDlet. Start
 * game must open in sub-mode 1 with Story mode selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the main menu is browsed up and down, each entry opens its screen, Exit ends the MIDlet. */
public class MainMenuTest extends GameDriver {
    @Test
    public void browseOpenEachEntryAndExit() throws Exception {
        startToMenu();
        Object menu = scene();
        String[] items = (String[]) get(menu, "items");
        assertEquals("Start game", items[num(menu, "selected")]);
        press(UP);
        assertEquals(0, num(menu, "selected"));
        press(DOWN, 5);
        assertEquals("About", items[num(menu, "selected")]);

        String[] opened = {"Start game", "Settings", "Instructions", "About"};
        int[] scenes = {3, 4, 5, 6};
        for (int i = 0; i < opened.length; i++) {
            // Three UPs bring the cursor back to the first entry before i DOWNs pick entry i, so
            // each pass starts from the same place. The menu and its items are read again from the
            // current scene after each return.
            press(UP, 3);
            press(DOWN, i);
            assertEquals(opened[i], items[num(scene(), "selected")]);
            press(FIRE);
            assertEquals(scenes[i], sceneId());
            if (i == 0) {
                assertEquals(1, num(scene(), "subMode"));
                assertEquals("Story mode", ((String[]) get(scene(), "saveSlots"))[num(scene(), "selected")]);
            }
            press(RIGHT_SOFT);
            assertEquals(3, sceneId());
            menu = scene();
            items = (String[]) get(menu, "items");
        }

        press(RIGHT_SOFT);
        assertTrue((Boolean) get(screen, "finished"));
        await("the MIDlet to end", 5, () -> !"GameMidlet".equals(
                org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName()));
    }
}
