/*
 * Fires real shots in a running level and follows the ball through its fields until it stops. Each
 * test restarts a level by number and compares the sequences of values it sees against the
 * geometry and scoring of that level. The @Before step waits for the aiming state and zeroes the
 * score, so every gain is counted from 0.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Aiming, rolling, bouncing and what the ball meets on the way. */
public class PlayTest {
    @BeforeClass
    public static void start() {
        Game.start();
        Game.menu();
        Game.newGame();
    }

    @Before
    public void aiming() {
        Game.waitFor("the ball to stop", () -> Game.num("ballState") == 1);
        Game.set("score", 0);
    }

    /** Samples a value every millisecond until the ball stops, keeping each change. */
    private static List<Integer> watch(IntSupplier value) {
        List<Integer> seen = new ArrayList<>();
        seen.add(value.getAsInt());
        // Sampling ends when ballState leaves 2, the rolling state. Only changes are kept, so the
        // list holds distinct steps with the starting value first.
        while (Game.num("ballState") == 2) {
            int v = value.getAsInt();
            if (v != seen.get(seen.size() - 1)) {
                seen.add(v);
            }
            Game.pause(1);
        }
        return seen;
    }

    /** The first bounce point: a bounce moves the launch point there, and it stays until the next. */
    private static int firstBounce(String launchCoordinate) {
        // Index 1 is the first change; a shot with no bounce has no such element and fails here.
        return watch(() -> Game.num(launchCoordinate)).get(1);
    }

    @Test
    public void keysFourAndSixTurnAndFiveGivesPower() {
        Game.level(1);
        // With the angle at 90, key 6 must raise it and key 4 must lower it again.
        Game.set("ballAngle", 90);
        Game.key(54);
        int right = Game.num("ballAngle");
        assertTrue("6 turns clockwise: " + right, right > 90);
        Game.key(52);
        assertTrue("4 turns back", Game.num("ballAngle") < right);
        // Holding key 5 charges launchPower; releasing it launches the ball away from the start at
        // 180, 280.
        Game.display().keyPressed(53);
        Game.waitFor("power", () -> Game.num("launchPower") >= 6);
        Game.display().keyReleased(53);
        Game.waitFor("the ball to roll away", () -> Game.num("ballX") != 180 || Game.num("ballY") != 280);
    }

    @Test
    public void aDraggedShotSlowsDownBouncesOffTheBorderAndABox() {
        Game.level(1);
        // The ball travels away from the drag, so dragging toward x 0 sends it right with power
        // 25, losing one per step.
        Game.shoot(0, 280);
        List<Integer> power = watch(() -> Game.num("launchPower"));
        assertEquals("the drag gives the full touch power", 25, (int) power.get(0));
        for (int i = 1; i < power.size(); i++) {
            assertEquals("friction takes one at a time", power.get(i - 1) - 1, (int) power.get(i));
        }

        Game.level(1);
        // Dragging right sends the ball left, where it first turns at the border, x 44.
        Game.shoot(359, 280);
        assertEquals("the left border", 44, firstBounce("launchX"));

        Game.level(1);
        Game.shoot(80, 280);
        assertEquals("the box, not the border at 316", 282, firstBounce("launchX"));
        // Taking the box leaves no items in level 1.
        assertEquals(0, Game.num("remainingItems"));
    }

    @Test
    public void aWallCellTurnsTheBallBack() {
        Game.level(1);
        Game.shoot(180, 360);
        // Aiming down sends the ball up into a wall cell, which turns it at y 127, before the
        // border at 98.
        assertEquals("the cell in row 0, not the border at 98", 127, firstBounce("launchY"));
    }

    @Test
    public void itemsScoreCoinTenSingleDiamondEightyDiamondHundredBoxFifty() {
        Game.level(4);
        Game.shoot(0, 297);
        List<Integer> score = watch(() -> Game.num("score"));
        List<Integer> gains = new ArrayList<>();
        for (int i = 1; i < score.size(); i++) {
            gains.add(score.get(i) - score.get(i - 1));
        }
        // Gains are differences between successive scores, so each pickup must show up as its own
        // sample.
        assertEquals("[10, 80, 10, 100, 50]", gains.toString());
    }

    @Test
    public void aHoleCostsAHundredButNotBelowZeroAndPutsTheBallBack() {
        Game.level(4);
        Game.set("score", 50);
        Game.shoot(79, 377);
        // savedX goes negative while the ball is in the hole and positive again once it is put
        // back.
        Game.waitFor("the hole", () -> Game.num("savedX") < 0);
        assertEquals(0, Game.num("score"));
        Game.waitFor("the ball back", () -> Game.num("savedX") > 0);
        assertTrue("put back below the hole: " + Game.num("ballY"), Game.num("ballY") >= 250);
    }

    @Test
    public void aMineCostsAHundredAndBlasts() {
        Game.level(5);
        Game.set("score", 150);
        Game.shoot(75, 202);
        // mineState[0] reads -10 when the blast starts and counts up to -1 when it ends.
        Game.waitFor("the blast", () -> ((byte[]) Game.get("mineState"))[0] == -10);
        assertEquals(50, Game.num("score"));
        Game.waitFor("the blast to end", () -> ((byte[]) Game.get("mineState"))[0] == -1);
    }

    @Test
    public void aFanPushesTheBallOn() {
        Game.level(5);
        Game.shoot(57, 264);
        List<Integer> power = watch(() -> Game.num("launchPower"));
        boolean pushed = false;
        for (int i = 1; i < power.size(); i++) {
            // Friction only lowers the power, so any rise between samples shows the fan's push.
            pushed |= power.get(i) > power.get(i - 1);
        }
        assertTrue("power only rises at the fan: " + power, pushed);
    }
}
