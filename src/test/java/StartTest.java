import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 1: the sound prompt, the splash, the title, and a key to the menu. */
public class StartTest extends GameDriver {
    @Test
    public void soundPromptSplashTitleAndMenu() throws Exception {
        startPhone();
        assertEquals(0, sceneId());
        // The right soft key at the prompt stores 0 in the first byte of GameEffect record 1. The
        // left soft key stores 1.
        press(RIGHT_SOFT);
        assertEquals(0, record("GameEffect", 1)[0]);
        awaitScene(2);

        // Restarting brings the prompt back, so the other answer can be checked.
        restartGame();
        assertEquals(0, sceneId());
        press(LEFT_SOFT);
        assertEquals(1, sceneId());
        assertEquals(1, record("GameEffect", 1)[0]);
        awaitScene(2);
        press(KEY_5);
        assertEquals(3, sceneId());

        // a save store whose second record is gone: the game still starts, and a retried stage still loads
        RecordStore store = RecordStore.openRecordStore("FB", false);
        store.deleteRecord(2);
        store.closeRecordStore();
        restartGame();
        toMenu();
        // The battle object's own scene field, not sceneId(), is what reaches 19 at Retry? and 3
        // once the stage starts again.
        Object battle = startFirstTurn();
        press(RIGHT_SOFT);
        press(DOWN, 3);
        press(FIRE);
        press(POUND);
        await("Retry?", 5, () -> num(battle, "scene") == 19);
        press(POUND);
        await("the stage to start again", 10, () -> num(battle, "scene") == 3);
    }
}
