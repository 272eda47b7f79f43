import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real RollerBallMidlet in MicroEmulator's headless host, drives it through the
 * device's DisplayAccess as a user would, and reads the game's state by reflection from the
 * classes' own loader. One emulator per JVM: surefire gives each test class its own.
 */
final class Game {
    static final int SELECT = -6, BACK = -7;

    static MIDlet midlet;
    static Class<?> canvasClass;

    /** Starts the emulator and waits until the splash shows TOUCH TO CONTINUE. */
    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "360", "640", "RollerBallMidlet"});
        attach();
    }

    /** A new start of the MIDlet, as after leaving the game: fresh classes, the same RMS. */
    static void restart() throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object oldMidlet = midlet;
        ((Common) instance.get(null)).initMIDlet(true);
        waitFor("a new MIDlet", () -> MIDletBridge.getCurrentMIDlet() != oldMidlet);
        attach();
    }

    private static void attach() {
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("RollerBallMidlet"));
        midlet = MIDletBridge.getCurrentMIDlet();
        try {
            canvasClass = midlet.getClass().getClassLoader().loadClass("RollerBallCanvas");
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        waitFor("TOUCH TO CONTINUE", () -> num("gameState") == 0 && num("stateTimer") >= 150);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key, holding it for a few frames. */
    static void key(int code) {
        display().keyPressed(code);
        pause(120);
        display().keyReleased(code);
        pause(80);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        pause(60);
        display().pointerReleased(x, y);
        pause(120);
    }

    /** Touch aim: press beside the ball, drag to (x, y) and let go. */
    static void shoot(int x, int y) {
        int bx = num("ballX"), by = num("ballY");
        display().pointerPressed(bx + Integer.signum(x - bx) * 10, by + Integer.signum(y - by) * 10);
        pause(60);
        display().pointerDragged(x, y);
        pause(60);
        display().pointerReleased(x, y);
        waitFor("the ball to roll", () -> num("ballState") == 2 || num("gameState") != 7);
    }

    /** Leaves the splash with a tap and waits for the main menu. */
    static void menu() {
        tap(180, 320);
        waitForState(2);
    }

    /**
     * The middle of a main menu button: 0 new game, 1 high scores, 2 sound, 3 help, 4 version.
     * With the continue entry above them the rows move down and close up.
     */
    static int menuRow(int button) {
        return num("menuCount") == 6 ? 280 + 70 * button : 210 + 75 * button;
    }

    static void newGame() {
        tap(180, menuRow(0));
        waitForState(7);
    }

    /** Starts level n the way the game does between levels. */
    static void level(int n) {
        set("levelNumber", n);
        call("startLevel");
    }

    /** One straight shot along the start line, towards the side with more room. */
    static void shootAlongLine() {
        int bx = num("ballX");
        shoot(316 - bx >= bx - 44 ? Math.max(0, bx - 100) : Math.min(359, bx + 100), num("ballY"));
    }

    /** Waits until the band of a prompt has slid in; select and back count only then. */
    static void band() {
        waitFor("the band", () -> num("stateTimer") > 18);
    }

    static void waitForState(int state) {
        waitFor("gameState " + state + " (at " + num("gameState") + ")", () -> num("gameState") == state);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(10);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = canvasClass.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of the canvas, static or of the current canvas. */
    static Object get(String name) {
        try {
            return field(name).get(canvas());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(String name) {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            field(name).set(canvas(), value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a private method of the canvas. */
    static Object call(String name, Object... args) {
        try {
            for (Method m : canvasClass.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(canvas(), args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object canvas() {
        try {
            Field screen = midlet.getClass().getField("screen");
            return screen.get(midlet);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
