/*
 * Draws a two-state button and tracks a press that becomes a click. Its size comes from whichever
 * of its two images loads. press marks it down when a point falls inside, and release reports a
 * click only when the release point is inside too. The state indexes both the image pair and the
 * colour pair when painting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Button {
    int posX;
    int posY;
    private int width;
    private int height;
    /**
     * 0 means up and 1 means down; it indexes images and colors, so no other value is valid.
     */
    private byte state = 0;
    /**
     * 1 tests a rectangle; 2 tests a sprite collision against the button's image.
     */
    private byte kind = 1;
    private Image[] images;
    private Sprite sprite;
    /**
     * Fill colour for each state; -1 skips the fill.
     */
    private int[] colors = new int[]{0, 0xFF0000};
    private String label = "button";
    private int index = 0;

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public Button(int x, int y, String imgPath1, String imgPath2) {
        this.posX = x;
        this.posY = y;
        if (this.images == null) {
            this.images = new Image[2];
        }
        try {
            this.images[0] = Image.createImage(imgPath1);
        }
        catch (Exception e) {
            // missing image is tolerated
        }
        try {
            this.images[1] = Image.createImage(imgPath2);
        }
        catch (Exception e) {
            // missing image is tolerated
        }
        // A missing pressed image reuses the normal one, so painting state 1 still shows
        // something.
        if (this.images[1] == null && this.images[0] != null) {
            this.images[1] = this.images[0];
        }
        // If neither image loads, width and height stay 0 and the rectangle test never hits.
        if (this.images[0] != null) {
            this.width = this.images[0].getWidth();
            this.height = this.images[0].getHeight();
        } else if (this.images[1] != null) {
            this.width = this.images[1].getWidth();
            this.height = this.images[1].getHeight();
        }
        this.kind = 1;
        // count is a shared byte, so the suffix runs 1, 2, 3 across buttons and wraps to negative
        // after 127.
        this.label = new StringBuffer().append("button").append(++Button.count).toString();
    }

    public Button() {
        this.images = new Image[2];
    }
    private static byte count = 0;

    public final boolean press(int x, int y) {
        boolean pressed = false;
        // A button that is already down ignores further presses.
        if (this.state == 0) {
            boolean hit;
            if (this.kind == 2 && this.images != null) {
                if (this.sprite == null) {
                    // A 2 by 2 sprite stands for the touch point; it is created once and reused.
                    this.sprite = new Sprite(Image.createImage(2, 2));
                }
                this.sprite.setPosition(x, y);
                hit = this.images[0] != null ? this.sprite.collidesWith(this.images[0], this.posX, this.posY, false) : this.sprite.collidesWith(this.images[1], this.posX, this.posY, false);
            } else {
                // The bounds are strict, so edges miss: with posX 10 and width 100, only x 11 to
                // 109 hits.
                hit = x > this.posX && x < this.posX + this.width && y > this.posY && y < this.posY + this.height;
            }
            pressed = hit;
            if (hit) {
                this.state = 1;
            }
        }
        return pressed;
    }

    public final boolean release(int x, int y) {
        if (this.state == 1) {
            this.state = 0;
            // The state is cleared first because press does nothing unless it is 0; press sets it
            // back to 1 only if the release point is inside.
            this.press(x, y);
            if (this.state == 1) {
                this.state = 0;
                return true;
            }
            return false;
        }
        return false;
    }

    public final void paint(Graphics g) {
        if (this.images != null) {
            if (this.images[this.state] != null) {
                // Anchor 20 is TOP|LEFT, so posX, posY is the image's top-left corner.
                g.drawImage(this.images[this.state], this.posX, this.posY, 20);
            }
        } else {
            if (this.colors[this.state] != -1) {
                g.setColor(this.colors[this.state]);
                g.fillRect(this.posX, this.posY, this.width, this.height);
            }
            g.setColor(0);
            g.drawString(this.label, 0, 0, 20);
        }
    }
}
