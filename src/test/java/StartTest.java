/*
 * Checks that the splash waits at TOUCH TO CONTINUE until the player acts, and that key 5 or a tap
 * opens a menu of five entries. A restart over fresh classes must load every button image again.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

public class StartTest {
    /** Every button has its image once the splash says TOUCH TO CONTINUE: the loader ran in full. */
    private static void assertButtonsLoaded() throws Exception {
        String[] names = {"continueButton", "newGameButton", "highScoreButton", "optionsButton", "helpButton",
            "aboutButton", "exitButton", "soundOnButton", "soundOffButton", "vibrateOnButton", "vibrateOffButton",
            "touchMenu"};
        for (String name : names) {
            Object button = Game.get(name);
            // Reads the button's private images array; a null first image means loading stopped
            // early.
            Field images = button.getClass().getDeclaredField("images");
            images.setAccessible(true);
            assertNotNull(name, ((Object[]) images.get(button))[0]);
        }
    }

    @Test
    public void splashRunsToTouchToContinueThenKeyFiveOrATapOpensTheMenu() throws Exception {
        Game.start();
        assertButtonsLoaded();
        Game.pause(300);
        // 300 ms after TOUCH TO CONTINUE the game must still be on the splash.
        assertEquals("the splash waits for the player", 0, Game.num("gameState"));
        Game.key(53);
        Game.waitForState(2);
        assertEquals(5, Game.num("menuCount"));

        Game.restart();
        assertButtonsLoaded();
        // A tap at the corner opens the menu, so the tap need not land at the centre.
        Game.tap(20, 20);
        Game.waitForState(2);
    }
}
