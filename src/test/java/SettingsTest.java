/*
 * Answers the sound prompt with the left soft key rather than the right. In Settings it checks
 * that, before the story is finished, difficulty stops at Normal going right and at Easy going
 * left. Each change to sound and vibration must be written at once to records 1 and 2 of the
 * "GameEffect" store, 1 for On and 0 for Off.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: difficulty between Easy and Normal before the story is finished, sound and vibration kept. */
public class SettingsTest extends GameDriver {
    @Test
    public void difficultySoundVibrationAndConfirm() throws Exception {
        startPhone();
        press(LEFT_SOFT);
        awaitScene(2);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(4, sceneId());
        Object settings = scene();
        String[] items = (String[]) get(settings, "items");
        assertEquals("Normal", items[0]);
        press(RIGHT);
        assertEquals("Normal", items[0]);
        assertEquals(1, num(game(), "difficulty"));
        press(LEFT);
        press(LEFT);
        assertEquals("Easy", items[0]);
        assertEquals(0, num(game(), "difficulty"));
        press(RIGHT);
        assertEquals("Normal", items[0]);

        press(DOWN);
        press(FIRE);
        assertEquals("Off", items[1]);
        assertEquals(0, record("GameEffect", 1)[0]);
        press(FIRE);
        assertEquals("On", items[1]);
        assertEquals(1, record("GameEffect", 1)[0]);
        press(DOWN);
        press(LEFT);
        assertEquals("Off", items[2]);
        assertEquals(0, record("GameEffect", 2)[0]);

        press(RIGHT_SOFT);
        assertEquals(3, sceneId());
    }
}
