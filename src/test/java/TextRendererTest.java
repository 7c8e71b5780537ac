/*
 * Checks TextRenderer.drawText on a 128 by 128 canvas: wrapping at the right edge of its bounds,
 * the flags it returns when lines are skipped above or left out below, where the anchor puts x,
 * and that game texts fit their boxes.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class TextRendererTest {

    private final BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
    private final PaintCanvas canvas = new PaintCanvas(this.image);
    private final TextRenderer text = new TextRenderer();

    @Test
    void aLongLineWrapsAtItsLastWordThatFits() {
        BufferedImage broken = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        this.text.drawText(new PaintCanvas(broken), "steer and\nbrake", 20, 10, 0, 0, 128, 0, 128, 0);
        // This is one pixel narrower than the whole line, so the text must wrap after "and" and
        // match, pixel for pixel, the version broken by hand.
        int right = 20 + this.text.stringWidth("steer and brake") - 1;
        assertEquals(0, this.text.drawText(this.canvas, "steer and brake", 20, 10, 0, 20, right, 10, 128, 0));
        assertArrayEquals(broken.getRGB(0, 0, 128, 128, null, 0, 128), this.image.getRGB(0, 0, 128, 128, null, 0, 128));
    }

    @Test
    void flagsTellOfLinesSkippedAboveAndLeftOutBelow() {
        int height = this.text.lineHeight();
        String lines = "one\ntwo\nthree";
        assertEquals(0, this.text.drawText(this.canvas, lines, 0, 0, 0, 0, 128, 0, 3 * height, 0));
        assertEquals(2, this.text.drawText(this.canvas, lines, 0, 0, 0, 0, 128, 0, 3 * height - 1, 0));
        assertEquals(3, this.text.drawText(this.canvas, lines, 0, 0, 1, 0, 128, 0, height, 0));
        assertEquals(1, this.text.drawText(this.canvas, lines, 0, 0, 1, 0, 128, 0, 2 * height, 0));
    }

    @Test
    void anchorsPutXAtTheLeftCentreOrRightOfALineWhateverTheClip() {
        for(int anchor = 0; anchor < 3; ++anchor) {
            this.canvas.startFrame();
            this.canvas.setColor(0);
            this.canvas.fillRect(0, 0, 128, 128);
            // A one-pixel canvas clip would hide the text unless drawText applies its own bounds,
            // so any lit pixels show that it does.
            this.canvas.setClip(0, 0, 1, 1);
            this.text.drawText(this.canvas, "pause", 64, 50, 0, 0, 128, 0, 128, anchor);
            Rectangle lit = this.litArea();
            int centre = lit.x + lit.width / 2;
            assertTrue(lit.width > 0);
            assertTrue(anchor == 0 ? lit.x >= 64 : anchor == 1 ? Math.abs(centre - 64) <= 2 : lit.x + lit.width <= 64, anchor + ": " + lit);
        }
    }

    @Test
    void resultsAndSoftKeysFitTheirPlacesOnTheScreen() {
        // Three lap times with blank lines between them must fit the results box. A right-anchored
        // "back" near the corner must fit too.
        assertEquals(0, this.text.drawText(this.canvas, "1'01''17\n\n1'01''17\n\n1'01''17", 20, 29, 0, 20, 118, 38, 108, 0));
        assertEquals(0, this.text.drawText(this.canvas, "back", 126, 116, 0, 0, 128, 0, 128, 2));
    }

    private Rectangle litArea() {
        Rectangle lit = null;
        for(int y = 0; y < 128; ++y) {
            for(int x = 0; x < 128; ++x) {
                if ((this.image.getRGB(x, y) & 0xFFFFFF) != 0) {
                    lit = lit == null ? new Rectangle(x, y, 1, 1) : lit.union(new Rectangle(x, y, 1, 1));
                }
            }
        }
        return lit == null ? new Rectangle() : lit;
    }
}
