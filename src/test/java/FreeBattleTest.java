/*
 * Checks that Free battle is locked on a fresh save, then finishes the story by winning stages one
 * and two. It then sets Hard, which is only reachable after the story, and picks stage two by
 * name. The free battle opens on the mini-map without dialog and runs in playMode 1. Winning it
 * returns to the main menu without adding a story clear.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 12: Free battles are locked until the story is finished; then a stage is picked by name, and winning it returns to the menu. */
public class FreeBattleTest extends GameDriver {
    @Test
    public void lockedThenPickStageByName() throws Exception {
        startToMenu();
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertEquals(2, num(scene(), "subMode"));
        // An empty left label marks the locked entry. After FIRE the screen is still scene 3 in
        // the same sub-mode.
        assertEquals("", get(scene(), "leftLabel"));
        press(FIRE);
        assertEquals(3, sceneId());
        assertEquals(2, num(scene(), "subMode"));
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);

        Object battle = startFirstTurn();
        StageWinTest.winStageOne(battle);
        await("stage 2", 20, () -> {
            if (num(battle, "scene") == 18) {
                press(FIRE);
            }
            return num(battle, "scene") == 3;
        });
        // Stage two opens with dialog, so FIRE is pressed until the battle reaches the scene of
        // the first move, as in startFirstTurn.
        while (num(battle, "scene") != 6) {
            press(FIRE);
        }
        frames(8);
        StageWinTest.winStageTwo(battle);
        while (sceneId() != 8) {
            press(FIRE);
        }
        press(LEFT_SOFT);
        press(DOWN);
        press(FIRE);
        // Three rights only reach difficulty 2 because the story is now cleared.
        press(RIGHT, 3);
        assertEquals("Hard, once the story is finished", 2, num(game(), "difficulty"));
        press(RIGHT_SOFT);

        press(UP);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        String[] names = (String[]) get(game(), "stageNames");
        assertEquals("01. Royal Plains", names[0]);
        press(DOWN);
        assertEquals("02. Clay's Hill", names[num(scene(), "selected")]);
        press(FIRE);
        awaitScene(9);
        Object free = scene();
        await("the mini-map, with no dialog", 10, () -> num(free, "scene") == 4);
        assertEquals(1, num(game(), "playMode"));
        assertEquals(2, num(game(), "stage"));
        press(FIRE);
        press(FIRE);
        assertEquals(6, num(free, "scene"));
        frames(8);
        StageWinTest.winStageTwo(free);
        while (sceneId() == 9) {
            press(FIRE);
        }
        assertEquals(3, sceneId());
        assertEquals(1, num(game(), "storyClears"));
    }
}
