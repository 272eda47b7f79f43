/*
 * Fills the canvas's static fields with buttons, images and sprites read from the 360x640 resource
 * folder, then sets the state timer to 50. Button groups are built only while they are still null,
 * so a second run keeps the existing buttons but reloads every other image. Later values depend on
 * earlier ones: the vibrate positions read a sound button's posY, the cell size reads tile 1, and
 * the ball radius reads the ball image.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class ImageLoader
extends Thread {

    /**
     * Loads everything on the calling thread in a fixed order. Any exception ends the run, leaving
     * every later field unset and the state timer never set.
     */
    public final void run() {
        int count;
        try {
            // A single null check guards all seven menu buttons, which are created together.
            if (RollerBallCanvas.continueButton == null) {
                RollerBallCanvas.continueButton = new Button(0, 0, "/res360x640/continue0.png", "/res360x640/continue1.png");
                RollerBallCanvas.newGameButton = new Button(0, 0, "/res360x640/newgame0.png", "/res360x640/newgame1.png");
                RollerBallCanvas.highScoreButton = new Button(0, 0, "/res360x640/highscore0.png", "/res360x640/highscore1.png");
                RollerBallCanvas.optionsButton = new Button(0, 0, "/res360x640/option0.png", "/res360x640/option1.png");
                RollerBallCanvas.helpButton = new Button(0, 0, "/res360x640/help0.png", "/res360x640/help1.png");
                RollerBallCanvas.aboutButton = new Button(0, 0, "/res360x640/about0.png", "/res360x640/about1.png");
                // Every other menu button starts at the origin; only exit gets fixed coordinates.
                RollerBallCanvas.exitButton = new Button(235, 605, "/res360x640/exit0.png", "/res360x640/exit1.png");
            }
            if (RollerBallCanvas.soundOnButton == null) {
                // Subtraction binds tighter than the shift, so this centres a 161 by 106 area: on
                // a 360 by 640 view, x is (360 - 161) >> 1 = 99 and y is (640 - 106) >> 1 = 267.
                RollerBallCanvas.soundOnButton = new Button(RollerBallCanvas.getViewWidth() - 161 >> 1, RollerBallCanvas.getViewHeight() - 106 >> 1, "/res360x640/soundon0.png", "/res360x640/soundon1.png");
                RollerBallCanvas.soundOffButton = new Button(RollerBallCanvas.getViewWidth() - 161 >> 1, RollerBallCanvas.getViewHeight() - 106 >> 1, "/res360x640/soundoff0.png", "/res360x640/soundoff1.png");
                // Centred for a width of 207 and placed 65 below the sound buttons; on a 360-wide
                // view, x is 76 and y is 267 + 65 = 332.
                RollerBallCanvas.vibrateOnButton = new Button(RollerBallCanvas.getViewWidth() - 207 >> 1, RollerBallCanvas.soundOffButton.posY + 65, "/res360x640/vibrationon0.png", "/res360x640/vibrationon1.png");
                RollerBallCanvas.vibrateOffButton = new Button(RollerBallCanvas.getViewWidth() - 207 >> 1, RollerBallCanvas.soundOffButton.posY + 65, "/res360x640/vibrationoff0.png", "/res360x640/vibrationoff1.png");
            }
            RollerBallCanvas.setPrevArrowImage(Image.createImage("/res360x640/leftArrow.png"));
            RollerBallCanvas.setNextArrowImage(Image.createImage("/res360x640/rightArrow.png"));
            // The image is not kept, but a missing file still throws and ends loading.
            Image.createImage("/res360x640/nums.png");
            RollerBallCanvas.setBandImage(Image.createImage("/res360x640/band.png"));
            RollerBallCanvas.setBallImage(Image.createImage("/res360x640/ball.png"));
            // Half the ball width less 2: a 30-pixel ball gives 15 - 2 = 13.
            RollerBallCanvas.setBallRadius((RollerBallCanvas.getBallImage().getWidth() >> 1) - 2);
            RollerBallCanvas.setWallImages(new Image[4]);
            count = RollerBallCanvas.getWallImages().length;
            byte tile = 1;
            // The loop starts at 1, so slot 0 of the four stays null and tile1 to tile3 fill slots
            // 1 to 3.
            while (tile < count) {
                RollerBallCanvas.getWallImages()[tile] = Image.createImage(new StringBuffer().append("/res360x640/tile").append(tile).append(".png").toString());
                ++tile;
            }
            // Cell size follows tile 1.
            RollerBallCanvas.setCellWidth(RollerBallCanvas.getWallImages()[1].getWidth());
            RollerBallCanvas.setCellHeight(RollerBallCanvas.getWallImages()[1].getHeight());
            RollerBallCanvas.setCoinImages(new Image[3]);
            count = RollerBallCanvas.getCoinImages().length;
            byte star = 0;
            while (star < count) {
                RollerBallCanvas.getCoinImages()[star] = Image.createImage(new StringBuffer().append("/res360x640/star").append(star).append(".png").toString());
                ++star;
            }
            RollerBallCanvas.setBoxImages(new Image[3]);
            int boxCount = RollerBallCanvas.getBoxImages().length;
            // Sized from the image array, so both have one slot per box.
            RollerBallCanvas.setBoxSizes(new int[boxCount]);
            byte box = 0;
            while (box < boxCount) {
                RollerBallCanvas.getBoxImages()[box] = Image.createImage(new StringBuffer().append("/res360x640/box").append(box).append(".png").toString());
                // Each boxSizes entry receives the width of the matching box image.
                RollerBallCanvas.getBoxSizes()[box] = RollerBallCanvas.getBoxImages()[box].getWidth();
                ++box;
            }
            // Frames of 29 by 30 pixels are cut from arrow.png.
            RollerBallCanvas.setArrowSprite(new Sprite(Image.createImage("/res360x640/arrow.png"), 29, 30));
            Image.createImage("/res360x640/timeBar.png");
            RollerBallCanvas.setOptionTopSprite(new Sprite(Image.createImage("/res360x640/optionTop.png")));
            RollerBallCanvas.setOptionStripeImage(Image.createImage("/res360x640/optionStripe.png"));
            RollerBallCanvas.setBallShadowImage(Image.createImage("/res360x640/ballShadow.png"));
            // Placed 120 from the right edge and 158 from the bottom: 240, 482 on a 360 by 640
            // view.
            RollerBallCanvas.setTouchMenu(new Button(RollerBallCanvas.getViewWidth() - 120, RollerBallCanvas.getViewHeight() - 158, "/res360x640/home0.png", "/res360x640/home1.png"));
            // Reached only when every resource above has loaded. At 50 the splash state in run
            // starts counting.
            RollerBallCanvas.setStateTimer(50);
            return;
        }
        catch (Exception e) {
            // loading stops silently at the first resource that fails
        }
    }
}
