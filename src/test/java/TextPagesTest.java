/*
 * Opens Instructions and About from the menu and checks their first line of text, scrolling both
 * ways, and the keys that return to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: Instructions and About open, scroll with up and down, and Back returns to the menu. */
public class TextPagesTest extends GameDriver {
    @Test
    public void instructionsScrollAndAboutBack() throws Exception {
        startToMenu();
        press(DOWN, 2);
        press(FIRE);
        assertEquals(5, sceneId());
        Object panel = get(scene(), "panel");
        String[] lines = (String[]) get(panel, "lines");
        assertEquals("Overcome the challenges by the", lines[0].trim().substring(0, 30));
        // Scrolling down drives the offset negative, and one press up must raise it again.
        press(DOWN, 3);
        int scrolled = num(panel, "scrollOffset");
        assertTrue("scrolled down: " + scrolled, scrolled < 0);
        press(UP);
        assertTrue(num(panel, "scrollOffset") > scrolled);
        press(RIGHT_SOFT);
        assertEquals(3, sceneId());

        press(DOWN);
        press(FIRE);
        assertEquals(6, sceneId());
        assertEquals("Gamesoft", ((String[]) get(get(scene(), "panel"), "lines"))[0].trim());
        // About is left with key 0 rather than the right soft key used on Instructions, and both
        // lead back to scene 3.
        press(KEY_0);
        assertEquals(3, sceneId());
    }
}
