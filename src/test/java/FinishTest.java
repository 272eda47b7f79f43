/*
 * Plays a whole game to its end, then checks the name entry, the ranking of the new score and the
 * saved high score table. The table is planted by reflection so that the final score ties an
 * existing entry. The tests run in name order because the second one opens the table that the
 * first one saved, with ACE in third place.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The end of the game, the name entry and the high score table it fills. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FinishTest {
    @BeforeClass
    public static void start() {
        Game.start();
        Game.menu();
    }

    private static String table() {
        // Joins both arrays into one string, so a single assert compares scores and names
        // together.
        return Arrays.toString((int[]) Game.get("highScores")) + Arrays.toString((String[]) Game.get("highScoreNames"));
    }

    private static void command(String field) {
        // Fires the Command stored in the named canvas field straight into the display's command
        // listener, as a press of that soft key would.
        Game.display().commandAction((Command) Game.get(field), Game.current());
        Game.pause(200);
    }

    @Test
    public void allFifteenLevelsEachClearedByOneShotThenTheNameIsEnteredInRankOrder() throws Exception {
        Game.newGame();
        for (int level = 1; level <= 15; level++) {
            assertEquals(level, Game.num("levelNumber"));
            Game.shootAlongLine();
            // After levels 1 to 14 the cleared prompt is state 10; after level 15 the run ends in
            // state 11 instead, and SELECT is not pressed.
            Game.waitForState(level < 15 ? 10 : 11);
            Game.band();
            if (level < 15) {
                Game.key(Game.SELECT);
                Game.waitForState(7);
            }
        }
        int score = Game.num("score");
        // The planted table puts the new score level with the second entry, so the ranking rule
        // for ties decides where ACE goes and E drops off the end.
        Game.set("highScores", new int[] {score + 100, score, score - 50, 1, 0});
        Game.set("highScoreNames", new String[] {"A", "B", "C", "D", "E"});
        Game.key(Game.BACK);
        Game.waitFor("the name box", () -> Game.current() instanceof TextBox);
        command("okCommand");
        assertTrue("an empty name is refused", Game.current() instanceof TextBox);
        ((TextBox) Game.current()).setString("ACE");
        command("okCommand");
        Game.waitForState(2);
        String expected = Arrays.toString(new int[] {score + 100, score, score, score - 50, 1}) + "[A, B, ACE, C, D]";
        assertEquals("a tie ranks below", expected, table());
        // A finished game leaves no continue entry, so the menu keeps five entries.
        assertEquals(5, Game.num("menuCount"));

        Game.set("score", score + 1000);
        // Forcing state 11 with a higher score brings the name prompt back without replaying
        // fifteen levels.
        Game.set("gameState", 11);
        Game.key(Game.BACK);
        Game.waitFor("the name box", () -> Game.current() instanceof TextBox);
        command("cancelCommand");
        Game.waitForState(2);
        assertEquals("CANCEL discards the score", expected, table());

        // A restart loads fresh classes over the same record store, so this table can only come
        // from what was saved.
        Game.restart();
        assertEquals("the saved table", expected, table());
    }

    @Test
    public void highScoreTableShowsTheSavedFiveAndResetClearsThem() throws Exception {
        Game.menu();
        String saved = table();
        Game.tap(180, Game.menuRow(1));
        Game.waitForState(4);
        assertTrue(saved, saved.endsWith("[A, B, ACE, C, D]"));
        // The tap at the bottom left of the table screen resets it and returns to the menu.
        Game.tap(50, 610);
        Game.waitForState(2);
        String cleared = "[0, 0, 0, 0, 0][None, None, None, None, None]";
        assertEquals(cleared, table());
        Game.restart();
        assertEquals(cleared, table());
    }
}
