/*
 * Drives the game from the menu through the intro and into stage 1, pressing keys and reading
 * named fields of the current scene and battle to check each step up to Turn 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: the intro, Loading, stage 1's dialog, the mini-map, the Mission, the hints and Turn 1. */
public class StoryTest extends GameDriver {
    @Test
    public void introDialogMissionHintsAndFirstTurn() throws Exception {
        startToMenu();
        press(FIRE);
        press(FIRE);
        assertEquals(7, sceneId());
        // The intro scrolls by itself, so waiting for the panel offset to pass -10 proves it moved
        // before the left soft key skips it.
        await("the intro to scroll", 5, () -> num(get(scene(), "panel"), "scrollOffset") < -10);
        press(LEFT_SOFT);
        assertEquals(10, sceneId());
        awaitScene(9);
        Object battle = scene();
        // The battle is captured once; from here its own scene field tracks progress instead of
        // the game's scene id.
        await("the opening dialog", 10, () -> num(battle, "scene") == 3);
        assertEquals("Clay's scouts are on the plains!", ((String[]) get(battle, "dialogLines"))[0]);
        assertArrayEquals(new byte[] {4, 1, 3}, (byte[]) get(battle, "dialogFlags"));
        // Two presses reach the third message, index 2, so the next press leaves the dialog.
        press(FIRE, 2);
        assertEquals(2, num(battle, "messageIndex"));
        press(FIRE);
        assertEquals(4, num(battle, "scene"));
        assertEquals(15, num(battle, "phase"));
        press(FIRE);
        assertEquals(5, num(battle, "scene"));
        assertEquals("Defeat all enemies. Your archer must survive.", get(battle, "stageName"));
        press(FIRE);
        assertEquals(21, num(battle, "scene"));
        press(FIRE);
        assertEquals(6, num(battle, "scene"));
        assertEquals(1, num(battle, "turn"));
        assertEquals(1, num(game(), "battleState"));
    }
}
