package constants;

/**
 * A rectangle inside a sprite-sheet image: x and y locate its top-left corner in the image.
 */
public class SpriteRegion {

    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public SpriteRegion(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
