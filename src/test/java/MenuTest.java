/*
 * Drives the main menu and each screen it opens, by tap and by keypad. Every test has to end back
 * at the menu, because the @Before step only waits for state 2 and does not navigate there. The
 * menu has five entries, or six once a paused game adds continue, which is why rows come from
 * Game.menuRow.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu and the screens it opens: sound, high scores, help, version and the exit prompt. */
public class MenuTest {
    @BeforeClass
    public static void start() {
        Game.start();
        Game.menu();
    }

    @Before
    public void atMenu() {
        Game.waitForState(2);
    }

    @Test
    public void buttonsOpenTheirScreensAndBackReturns() {
        // Screens reached from buttons 1 to 4: high scores 4, sound 3, help 5, version 6.
        int[] states = {4, 3, 5, 6};
        for (int button = 1; button <= 4; button++) {
            Game.tap(180, Game.menuRow(button));
            Game.waitForState(states[button - 1]);
            Game.key(Game.BACK);
            Game.waitForState(2);
        }
        Game.tap(295, 620);
        Game.waitForState(12);
        // BACK counts only once the exit band has slid in, so the test waits for it.
        Game.band();
        Game.key(Game.BACK);
        Game.waitForState(2);
    }

    @Test
    public void keysTwoAndEightMoveTheSelectionAndFiveConfirmsIt() {
        int count = Game.num("menuCount");
        // The selection starts on the first entry, so key 2 wraps it to count - 1. Four presses of
        // 8 then land on 3 for either count: 5→0→1→2→3 or 4→0→1→2→3. One press of 2 brings it to
        // 2.
        Game.key(50);
        assertEquals("2 wraps from the first entry to the last", count - 1, Game.num("menuSelection"));
        Game.key(56);
        Game.key(56);
        Game.key(56);
        Game.key(56);
        Game.key(50);
        assertEquals(2, Game.num("menuSelection"));
        Game.key(53);
        // Without the continue entry the list starts at NEW GAME, one entry later.
        Game.waitForState(count == 5 ? 4 : 3);
        Game.key(Game.BACK);
    }

    @Test
    public void continueIsThereOnlyAfterAPause() {
        assertFalse((Boolean) Game.get("hasContinue"));
        Game.newGame();
        // BACK in play opens the pause menu; key 8 then key 5 leave it for the main menu, which
        // then shows continue.
        Game.key(Game.BACK);
        Game.waitForState(8);
        Game.key(56);
        Game.band();
        Game.key(53);
        Game.waitForState(2);
        assertEquals(6, Game.num("menuCount"));
        Game.tap(180, 210);
        Game.waitForState(7);
        assertEquals(1, Game.num("levelNumber"));
        // Pausing and leaving once more ends the test on the menu, with continue still there.
        Game.key(Game.BACK);
        Game.waitForState(8);
        Game.key(56);
        Game.band();
        Game.key(53);
    }

    @Test
    public void helpPagesTurnByKeysAndArrowsAndWrap() {
        Game.tap(180, Game.menuRow(3));
        Game.waitForState(5);
        assertEquals(0, Game.num("helpPage"));
        // Pairs of key and expected page: 6 turns forward and 4 back through three pages, wrapping
        // at both ends.
        int[][] stepsAndPages = {{54, 1}, {54, 2}, {54, 0}, {52, 2}, {52, 1}};
        for (int[] step : stepsAndPages) {
            Game.key(step[0]);
            assertEquals(step[1], Game.num("helpPage"));
        }
        // From page 1 the left arrow goes to 0, then wraps to 2; the right arrow wraps 2 back to
        // 0.
        Game.tap(170, 600);
        assertEquals("the left arrow", 0, Game.num("helpPage"));
        Game.tap(170, 600);
        assertEquals(2, Game.num("helpPage"));
        Game.tap(225, 600);
        assertEquals("the right arrow", 0, Game.num("helpPage"));
        Game.tap(330, 620);
        Game.waitForState(2);
    }

    @Test
    public void versionScreenOpensAndBackReturns() {
        Game.tap(180, Game.menuRow(4));
        Game.waitForState(6);
        assertNotNull(Game.get("aboutImage"));
        Game.tap(330, 620);
        Game.waitForState(2);
    }

    @Test
    public void exitPromptSavesTheSettingsAndEndsTheMidletOnceTheBandIsIn() throws Exception {
        Game.tap(295, 620);
        Game.waitForState(12);
        Game.key(Game.SELECT);
        assertEquals("select waits for the band", 12, Game.num("gameState"));
        ((byte[]) Game.get("settingsBytes"))[1] = 1;
        Game.band();
        Game.tap(60, 620);
        Game.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Game.midlet);

        Game.restart();
        assertEquals("the saved vibrate flag", 1, ((byte[]) Game.get("settingsBytes"))[1]);
        // The next test's @Before expects the menu of the new MIDlet.
        Game.menu();
    }
}
