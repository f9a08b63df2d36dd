package app.okey;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that fills the screen with a flat color and draws a label centered.
 */
final class SplashCanvas extends Canvas {

    SplashCanvas(Okeyko midlet) {
    }

    protected final void paint(Graphics graphics) {
        graphics.setColor(30, 150, 150);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(10, 200, 100);
        // Anchor 65 is HCENTER | BASELINE (1 + 64), so the text is horizontally centered with its
        // baseline at mid-height.
        graphics.drawString(Labels.messages[2], getWidth() / 2, getHeight() / 2, 65);
    }
}
