/*
 * Covers the three ways a level stops: cleared, out of time, and paused. Each test begins in play
 * because the @Before step starts a new game whenever the previous test left the canvas outside
 * state 7. The clock is driven by moving levelStartTime into the past rather than by waiting.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** How a level ends or stops: completed, time up, and the pause menu. */
public class LevelTest {
    @BeforeClass
    public static void start() {
        Game.start();
        Game.menu();
    }

    @Before
    public void playing() {
        if (Game.num("gameState") != 7) {
            Game.waitForState(2);
            Game.newGame();
        }
    }

    private static void timeUp() {
        // Backdating the start by 180 seconds runs the clock out on the next update, which moves
        // the game to state 9.
        Game.set("levelStartTime", System.currentTimeMillis() - 180000);
        Game.waitForState(9);
    }

    private static void clearLevel() {
        Game.shootAlongLine();
        Game.waitForState(10);
        Game.band();
    }

    @Test
    public void aClearedLevelLeadsToTheNextBySelectOrToTheMenuWithContinue() {
        Game.level(1);
        clearLevel();
        Game.key(Game.SELECT);
        Game.waitForState(7);
        assertEquals(2, Game.num("levelNumber"));
        clearLevel();
        Game.key(Game.BACK);
        Game.waitForState(2);
        // BACK from the cleared prompt opens a menu with six entries, the extra one being continue
        // at y 210, above NEW GAME's row at 280.
        assertEquals(6, Game.num("menuCount"));
        Game.tap(180, 210);
        Game.waitForState(7);
        assertEquals("continue starts the next level", 3, Game.num("levelNumber"));
    }

    @Test
    public void timeUpOffersATryAgainWithTheFullTimeOrTheMenuWithContinue() {
        Game.level(2);
        timeUp();
        Game.band();
        // The left button of the time-up band retries the same level; a timeLeft above 170 shows
        // the clock was reset to its full length.
        Game.tap(60, 620);
        Game.waitForState(7);
        assertEquals(2, Game.num("levelNumber"));
        Game.waitFor("the clock", () -> Game.num("timeLeft") > 170);
        timeUp();
        Game.band();
        Game.tap(330, 620);
        Game.waitForState(2);
        Game.tap(180, 210);
        Game.waitForState(7);
        assertEquals(2, Game.num("levelNumber"));
        Game.waitFor("the clock", () -> Game.num("timeLeft") > 170);
    }

    @Test
    public void pauseByHomeSoftKeyOrHideNotifyKeepsTheTimeAndTogglesSound() {
        // Fifty seconds gone leaves 130 of 180 on the clock.
        Game.set("levelStartTime", System.currentTimeMillis() - 50000);
        Game.waitFor("the clock", () -> Game.num("timeLeft") == 130);
        Game.tap(290, 530);
        Game.waitForState(8);
        // Three seconds spent paused must not count: after resuming, at most a second more is
        // gone.
        Game.pause(3000);
        Game.tap(180, 280);
        Game.band();
        Game.tap(180, 280);
        Game.waitForState(7);
        assertTrue("resume keeps the time used: " + Game.num("timeLeft"), Game.num("timeLeft") >= 129);

        Game.key(Game.BACK);
        Game.waitForState(8);
        Game.band();
        assertEquals("sound starts off", 0, ((byte[]) Game.get("settingsBytes"))[0]);
        // The pause menu's sound row turns sound on, and the in-game tune, players[1], has to
        // start.
        Game.tap(180, 355);
        Game.waitFor("the game tune", () -> ((byte[]) Game.get("settingsBytes"))[0] == 1
            && ((Player[]) Game.get("players"))[1] != null
            && ((Player[]) Game.get("players"))[1].getState() == Player.STARTED);
        // Key 8 moves the pause selection and key 5 confirms it, which here resumes play.
        Game.key(56);
        Game.key(53);
        Game.waitForState(7);

        // Hiding the canvas pauses the game at once, just as the soft key does.
        Game.call("hideNotify");
        assertEquals(8, Game.num("gameState"));
        Game.band();
        Game.tap(180, 320);
        Game.waitForState(2);
        assertEquals(6, Game.num("menuCount"));
    }
}
