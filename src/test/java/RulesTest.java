/*
 * Calls the canvas's private arithmetic directly through reflection, inside a running game, and
 * compares the results with worked values. Sines are fixed point with 16384 as 1.0, and angles are
 * whole degrees. Wall and box collisions are tested one step at a time on a grid set up by the
 * test. The level parser is fed a file that the test writes and adds to the MIDlet's class loader.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** The arithmetic and parsing that play rests on, called in a running game. */
public class RulesTest {
    @BeforeClass
    public static void start() {
        Game.start();
        Game.menu();
        Game.newGame();
    }

    @Test
    public void lookupSinFoldsEveryAngleIntoTheQuarterTable() {
        // sin 30 is half of 16384. Angles past 90 fold back: 150 reads as 30, 210 and -30 as -30,
        // and 390 as 30.
        int[][] anglesAndSines = {{0, 0}, {30, 8192}, {90, 16384}, {150, 8192}, {180, 0}, {210, -8192},
            {270, -16384}, {330, -8192}, {-30, -8192}, {390, 8192}};
        for (int[] pair : anglesAndSines) {
            assertEquals("sin " + pair[0], pair[1], (int) Game.call("lookupSin", pair[0]));
        }
    }

    @Test
    public void computeAngleMirrorsIntoEachOctant() {
        // (100, 50) gives 27, since atan 0.5 is about 26.6 rounded. Each other octant mirrors it,
        // e.g. (-50, 100) gives 180 - 63 = 117. A zero delta gives 45.
        int[][] deltasAndAngles = {{100, 50, 27}, {50, 100, 63}, {-50, 100, 117}, {-100, 50, 153},
            {-100, -50, 207}, {-50, -100, 243}, {50, -100, 297}, {100, -50, 333}, {0, 0, 45}, {10, -10, 315}};
        for (int[] d : deltasAndAngles) {
            assertEquals(d[0] + "," + d[1], d[2], (int) Game.call("computeAngle", 0, 0, d[0], d[1]));
        }
    }

    /** Puts the ball at x, y heading along angle, and returns "hit angle x y" after one test. */
    private static String collide(int x, int y, int angle) {
        Game.set("ballX", x);
        Game.set("ballY", y);
        Game.set("ballAngle", angle);
        // One call of handleWallCollisions, with no frame run in between, so the returned angle
        // and position come from this test alone.
        boolean hit = (Boolean) Game.call("handleWallCollisions");
        return hit + " " + Game.num("ballAngle") + " " + Game.num("ballX") + " " + Game.num("ballY");
    }

    @Test
    public void handleWallCollisionsReflectsOffBordersCellFacesAndBoxes() {
        byte[][] grid = new byte[12][10];
        grid[5][4] = 2; // cell spans x 150..180, y 234..264
        Game.set("levelGrid", grid);
        Game.set("boxCount", (byte) 0);
        // Top and bottom borders mirror the angle as 360 - a (300 becomes 60) and clamp y to 98 or
        // 430.
        assertEquals("top border", "true 60 180 98", collide(180, 90, 300));
        assertEquals("bottom border", "true 300 180 430", collide(180, 440, 60));
        // Side borders mirror it as 180 - a, kept in 0..359: 200 becomes 340, and 330 becomes 210.
        // x is clamped to 44 or 316.
        assertEquals("left border, heading up", "true 340 44 300", collide(40, 300, 200));
        assertEquals("left border, heading down", "true 30 44 300", collide(40, 300, 150));
        assertEquals("right border, heading down", "true 150 316 300", collide(320, 300, 30));
        assertEquals("right border, heading up", "true 210 316 300", collide(320, 300, 330));
        // Each face of the cell reflects the angle and pushes the ball one pixel beyond where it
        // stood: x 138 to 137, and y 276 to 277.
        assertEquals("left face", "true 170 137 249", collide(138, 249, 10));
        assertEquals("right face", "true 10 193 249", collide(192, 249, 170));
        assertEquals("bottom face", "true 110 165 277", collide(165, 276, 250));
        assertEquals("top face", "true 280 165 221", collide(165, 222, 80));
        assertEquals("open floor", "false 45 100 150", collide(100, 150, 45));
        assertEquals(0, Game.num("launchStep"));

        Game.set("boxX", new int[] {250});
        Game.set("boxY", new int[] {400});
        Game.set("boxState", new byte[] {0});
        Game.set("boxCount", (byte) 1);
        Game.set("score", 0);
        Game.set("remainingItems", 1);
        // A box reflects like a cell face, pushing x from 225 to 227. It also scores 50, lowers
        // remainingItems and sets the box's state to -10.
        assertEquals("a box's left face", "true 180 227 400", collide(225, 400, 0));
        assertEquals("and it is taken", "50 0 -10", Game.num("score") + " " + Game.num("remainingItems") + " "
            + ((byte[]) Game.get("boxState"))[0]);
    }

    @Test
    public void loadLevelGridReadsOnlyTheDigitsZeroToThree() throws Exception {
        File dir = Files.createTempDirectory("levels").toFile();
        new File(dir, "res360x640").mkdir();
        // The header holds a 9, and every separator "4-5 x" holds a 4 and a 5; none of these may
        // reach the grid.
        StringBuilder text = new StringBuilder("level 9:\r\n");
        for (int i = 0; i < 120; i++) {
            // Digit i is i % 4, ten to a line, so row 1 starts at i = 10 with 2, 3, 0, 1.
            text.append(i % 4).append(i % 10 == 9 ? "\r\n" : "4-5 x");
        }
        text.append("2");
        Files.write(new File(dir, "res360x640/LEVEL99.txt").toPath(), text.toString().getBytes("UTF-8"));
        ((MIDletClassLoader) Game.canvasClass.getClassLoader()).addURL(dir.toURI().toURL());
        Game.call("loadLevelGrid", 99);
        byte[][] grid = (byte[][]) Game.get("levelGrid");
        assertEquals("[0, 1, 2, 3, 0, 1, 2, 3, 0, 1]", Arrays.toString(grid[0]));
        assertEquals("[2, 3, 0, 1, 2, 3, 0, 1, 2, 3]", Arrays.toString(grid[1]));
        // Cell 119 would be 119 % 4 = 3; the trailing 2 replaces it.
        assertEquals("a 121st digit overwrites the last cell", 2, grid[11][9]);
    }
}
