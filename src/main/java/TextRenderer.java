import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the game's text, light on the dark screens. Each line is drawn inside a clip of its own,
 * so text shows whatever clip was set before it, as a phone's bitmap font does.
 */
class TextRenderer {

    private static final int textColor = 0xFFFFFF;
    private final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    private final FontMetrics metrics;

    TextRenderer() {
        Graphics2D scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        this.metrics = scratch.getFontMetrics(this.font);
        scratch.dispose();
    }

    int stringWidth(String text) {
        return this.metrics.stringWidth(text);
    }

    int lineHeight() {
        return this.metrics.getHeight();
    }

    /**
     * Breaks the text at '\n' and wraps long lines at words to fit between left and right. The
     * first firstLine lines are skipped, and y is the top of the first line shown. anchor 0 puts x
     * at the left edge of each line, 1 at its centre and 2 at its right edge. Lines that would end
     * below bottom are left out; top cuts nothing off. Returns bit 1 when lines were skipped above
     * and bit 2 when lines were left out below.
     */
    int drawText(PaintCanvas canvas, String text, int x, int y, int firstLine, int left, int right, int top, int bottom, int anchor) {
        List<String> lines = this.wrap(text, right - left);
        int flags = firstLine > 0 ? 1 : 0;
        int lineY = y;
        canvas.setColor(textColor);
        canvas.graphics.setFont(this.font);

        for(int line = firstLine; line < lines.size(); ++line) {
            if (lineY + this.lineHeight() > bottom) {
                flags |= 2;
                break;
            }

            int width = this.stringWidth(lines.get(line));
            int lineX = anchor == 1 ? x - width / 2 : anchor == 2 ? x - width : x;
            canvas.setClip(lineX, lineY, width, this.lineHeight());
            canvas.graphics.drawString(lines.get(line), lineX, lineY + this.metrics.getAscent());
            lineY += this.lineHeight();
        }

        return flags;
    }

    /**
     * A line too wide breaks at its last space that fits, or inside a word that alone is too
     * wide.
     */
    private List<String> wrap(String text, int width) {
        List<String> lines = new ArrayList<>();
        for(String rest : text.split("\n", -1)) {
            while (this.stringWidth(rest) > width) {
                int end = rest.length() - 1;
                while (end > 1 && this.stringWidth(rest.substring(0, end)) > width) {
                    --end;
                }

                int space = rest.lastIndexOf(' ', end);
                if (space > 0) {
                    lines.add(rest.substring(0, space));
                    rest = rest.substring(space + 1);
                } else {
                    lines.add(rest.substring(0, end));
                    rest = rest.substring(end);
                }
            }

            lines.add(rest);
        }

        return lines;
    }
}
