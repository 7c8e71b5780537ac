import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * The drawing surface of the 128 by 128 screen and the store of its numbered images. Image n is
 * the resource /images/n.png; it is read on first use and kept until releaseImages.
 */
class PaintCanvas {

    private final BufferedImage screen;
    private final Map<Integer, BufferedImage> images = new HashMap<>();
    Graphics2D graphics;

    PaintCanvas(BufferedImage screen) {
        this.screen = screen;
        this.startFrame();
    }

    /**
     * Begins a frame as a phone's paint does: the full clip and no translation. The pixels of the
     * last frame stay.
     */
    void startFrame() {
        if (this.graphics != null) {
            this.graphics.dispose();
        }

        this.graphics = this.screen.createGraphics();
        this.graphics.setClip(0, 0, this.screen.getWidth(), this.screen.getHeight());
    }

    BufferedImage image(int id) {
        BufferedImage image = this.images.get(id);
        if (image == null) {
            try (InputStream in = PaintCanvas.class.getResourceAsStream("/images/" + id + ".png")) {
                image = ImageIO.read(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }

            this.images.put(id, image);
        }

        return image;
    }

    public void releaseImages() {
        this.images.clear();
    }

    public int getImageWidth(int id) {
        return this.image(id).getWidth();
    }

    public int getImageHeight(int id) {
        return this.image(id).getHeight();
    }

    public void drawImage(int id, int x, int y) {
        this.graphics.drawImage(this.image(id), x, y, null);
    }

    /**
     * Shows only the width by height window at x, y of the image drawn at x + dx, y + dy. The
     * window replaces the clip for this image alone.
     */
    public void drawImageRegion(int id, int x, int y, int width, int height, int dx, int dy) {
        Graphics2D window = (Graphics2D) this.graphics.create();
        window.setClip(x, y, width, height);
        window.drawImage(this.image(id), x + dx, y + dy, null);
        window.dispose();
    }

    public void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    public void translate(int dx, int dy) {
        this.graphics.translate(dx, dy);
    }

    public void fillRect(int x, int y, int width, int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    /**
     * rgb is 0xRRGGBB; the top byte is ignored.
     */
    public void setColor(int rgb) {
        this.graphics.setColor(new Color(rgb & 0xFFFFFF));
    }

    public void setColor(int red, int green, int blue) {
        this.graphics.setColor(new Color(red, green, blue));
    }

    /**
     * A line in the current colour from the centre of the box to its rim at angle degrees, 0 at
     * three o'clock and counted counter-clockwise. The last argument is not used.
     */
    public void drawNeedle(int x, int y, int width, int height, int angle, int unused) {
        double radians = Math.toRadians(angle);
        int centreX = x + width / 2;
        int centreY = y + height / 2;
        int rimX = centreX + (int) Math.round(Math.cos(radians) * width / 2);
        int rimY = centreY - (int) Math.round(Math.sin(radians) * height / 2);
        this.graphics.drawLine(centreX, centreY, rimX, rimY);
    }
}
