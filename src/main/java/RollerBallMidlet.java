/*
 * Shows the game canvas whenever the platform starts or resumes the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RollerBallMidlet extends MIDlet {

    public RollerBallMidlet() {
        screen = new RollerBallCanvas(this);
        display = Display.getDisplay(this);
    }

    public void startApp() {
        display.setCurrent(screen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * notifyDestroyed does not make the platform call destroyApp, so it is called here first.
     */
    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public Display display;
    public RollerBallCanvas screen;
}
