/*
 * Toggles sound and vibrate on the options screen, saves them with BACK, and reads them back after
 * a restart. settingsBytes[0] is sound and [1] is vibrate. With sound on, the splash tune
 * players[0] and then the game tune players[1] must be started.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SettingsTest {
    private static String flags() {
        byte[] settings = (byte[]) Game.get("settingsBytes");
        return settings[0] + "," + settings[1];
    }

    private static boolean playing(int tune) {
        Player player = ((Player[]) Game.get("players"))[tune];
        // A player that was never created counts as not playing.
        return player != null && player.getState() == Player.STARTED;
    }

    @Test
    public void soundAndVibrateButtonsToggleBackSavesThemAndSoundPlaysTheTunes() throws Exception {
        Game.start();
        Game.menu();
        Game.tap(180, Game.menuRow(2));
        Game.waitForState(3);
        assertEquals("0,0", flags());
        // Sound at y 297, vibrate at y 362: 0,0 becomes 1,1, then 0,1, then 1,1 again before BACK
        // saves it.
        Game.tap(180, 297);
        Game.tap(180, 362);
        assertEquals("1,1", flags());
        Game.tap(180, 297);
        assertEquals("0,1", flags());
        Game.tap(180, 297);
        Game.tap(330, 620);
        Game.waitForState(2);

        Game.restart();
        assertEquals("read back on a new start", "1,1", flags());
        assertTrue("the splash tune", playing(0));
        Game.menu();
        Game.newGame();
        Game.waitFor("the game tune", () -> playing(1));
    }
}
