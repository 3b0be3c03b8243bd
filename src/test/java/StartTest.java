import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the sound prompt, the splash, the title, and a key to the menu. */
public class StartTest extends GameDriver {
    @Test
    public void soundPromptSplashTitleAndMenu() throws Exception {
        startPhone();
        assertEquals(0, sceneId());
        press(RIGHT_SOFT);
        assertEquals(0, record("GameEffect", 1)[0]);
        awaitScene(2);

        restartGame();
        assertEquals(0, sceneId());
        press(LEFT_SOFT);
        assertEquals(1, sceneId());
        assertEquals(1, record("GameEffect", 1)[0]);
        awaitScene(2);
        press(KEY_5);
        assertEquals(3, sceneId());
    }
}
