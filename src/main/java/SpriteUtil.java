import java.awt.Polygon;
import java.util.Random;

import constants.SpriteRegion;

/**
 * Drawing and number helpers for the screen. A region is drawn as a phone draws one: the clip is
 * set to the region's place on the screen, so it shows whatever clip was set before, and stays set
 * afterwards.
 */
class SpriteUtil {

    private static final Random random = new Random();

    static void drawRegion(PaintCanvas canvas, int imageId, int x, int y, SpriteRegion region) {
        drawRegion(canvas, imageId, x, y, region, false, false);
    }

    /**
     * Mirrored left to right, for cars and signs that face the other way.
     */
    static void drawRegionMirrored(PaintCanvas canvas, int imageId, int x, int y, SpriteRegion region) {
        drawRegion(canvas, imageId, x, y, region, true, false);
    }

    /**
     * Upside down.
     */
    static void drawRegionFlipped(PaintCanvas canvas, int imageId, int x, int y, SpriteRegion region) {
        drawRegion(canvas, imageId, x, y, region, false, true);
    }

    private static void drawRegion(PaintCanvas canvas, int imageId, int x, int y, SpriteRegion region, boolean mirrored, boolean flipped) {
        int right = x + region.width;
        int bottom = y + region.height;
        canvas.setClip(x, y, region.width, region.height);
        // Java2D mirrors the source when the target corners come in reverse order.
        canvas.graphics.drawImage(canvas.image(imageId), mirrored ? right : x, flipped ? bottom : y, mirrored ? x : right, flipped ? y : bottom, region.x, region.y, region.x + region.width, region.y + region.height, null);
    }

    static void setClip(PaintCanvas canvas, int x, int y, int width, int height) {
        canvas.setClip(x, y, width, height);
    }

    static int centered(int total, int size) {
        return (total - size) / 2;
    }

    /**
     * 0 <= r < n.
     */
    static int random(int n) {
        return random.nextInt(n);
    }

    /**
     * Do spans of widths width1 and width2, centred on x1 and x2, overlap?
     */
    static boolean overlaps(int x1, int width1, int x2, int width2) {
        return Math.abs(x1 - x2) * 2 < width1 + width2;
    }

    /**
     * Adds delta to each of red, green and blue, each kept within 0..255.
     */
    static int shadeColor(int rgb, int delta) {
        int red = Math.max(0, Math.min(255, (rgb >> 16 & 0xFF) + delta));
        int green = Math.max(0, Math.min(255, (rgb >> 8 & 0xFF) + delta));
        int blue = Math.max(0, Math.min(255, (rgb & 0xFF) + delta));
        return red << 16 | green << 8 | blue;
    }

    /**
     * Fills the polygon of the first count points, shifted by xOffset and yOffset, in rgb.
     */
    static void fillPolygon(PaintCanvas canvas, int[] xs, int xOffset, int[] ys, int yOffset, int count, int rgb) {
        Polygon polygon = new Polygon();
        for(int point = 0; point < count; ++point) {
            polygon.addPoint(xs[point] + xOffset, ys[point] + yOffset);
        }

        canvas.setColor(rgb);
        canvas.graphics.fillPolygon(polygon);
    }

    /**
     * The outline of the triangle through points a, b and c, in the current colour.
     */
    static void drawPolygonEdge(PaintCanvas canvas, int[] xs, int[] ys, int a, int b, int c) {
        canvas.graphics.drawPolygon(new int[]{xs[a], xs[b], xs[c]}, new int[]{ys[a], ys[b], ys[c]}, 3);
    }
}
