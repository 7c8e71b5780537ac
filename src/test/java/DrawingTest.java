import static java.awt.event.KeyEvent.VK_ENTER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the screens draw, read off the host's screen image. Placeholder image 13 and the digit
 * strip, image 5, are flat colours.
 */
class DrawingTest {

    private static final int needleColor = 0xFFAA0000;
    private static final int carFrameColor = 0xFF602020;
    private static final int digitColor = 0xFF404040;
    private static final int arrowColor = 0xFF505050;

    @TempDir
    Path home;

    @Test
    void theNeedleTurnsWithSpeedAndFinishedLapsShowInTheHud() {
        TestGame game = new TestGame(this.home).toRace();
        game.host.paintFrame();
        // the needle runs from the dial's centre, 111, 101, to its rim: lower left at standstill
        assertEquals(needleColor, game.pixel(106, 104));
        int beforeFirstLap = game.pixel(81, 25);
        game.set("speed", 1000);
        game.set("lapNumber", (byte) 2);
        game.host.paintFrame();
        assertEquals(needleColor, game.pixel(117, 100));
        assertNotEquals(needleColor, game.pixel(106, 104));
        assertNotEquals(digitColor, beforeFirstLap);
        assertEquals(digitColor, game.pixel(81, 25));
    }

    @Test
    void regionsAndFramesShowInTheirOwnWindowsWhateverClipWasSet() {
        TestGame game = new TestGame(this.home).toMenu();
        // the main menu's lower arrow, drawn after the text that sets its own clip
        assertEquals(arrowColor, game.pixel(63, 116));
        game.press(VK_ENTER);
        game.press(VK_ENTER);
        // frames are 50 wide, shown centred at 39..88 from y 50
        assertEquals(carFrameColor, game.pixel(64, 60));
        assertNotEquals(carFrameColor, game.pixel(92, 60));
    }
}
