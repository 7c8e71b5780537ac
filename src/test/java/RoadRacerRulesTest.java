import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the jobs rest on: reading the settings record, the tracks and their checkpoints.
 */
class RoadRacerRulesTest {

    @TempDir
    Path home;

    @Test
    void aShortRecordSetsItsFieldsAndLeavesTheRestAtTheirDefaults() {
        System.setProperty("user.home", this.home.toString());
        new SettingsStore("N40_EN_RoadRacerExtremeBronze").addRecord("false/");
        TestGame game = new TestGame(this.home);
        assertFalse(game.screen.soundOn);
        assertTrue(game.screen.vibrationOn);
        assertEquals((byte) 0, (byte) game.get("unlockedTrack"));
        assertArrayEquals(new int[]{100980, 100980, 100980}, game.screen.bestTimes);
    }

    @Test
    void aLapOfTrackOnePassesItsFourCheckpointsInOrderAndEndsAtTheStart() {
        TestGame game = new TestGame(this.home).toRace();
        int length = game.get("roadLength");
        assertEquals(1147, length);
        assertArrayEquals(new int[]{930, 990}, game.get("sectionBounds"));
        List<Integer> checkpoints = new ArrayList<>();
        for(int segment = 1; segment <= length; ++segment) {
            game.opponentsAway();
            game.nextTickReaches(segment);
            game.set("steerPosition", game.get("roadOffset"));
            game.set("lateralOffset", 0);
            game.set("timeLeft", (byte) 50);
            game.set("timerTick", (byte) 0);
            game.ticks(1);
            if ((byte) game.get("timeLeft") == 50 + 22) {
                checkpoints.add(game.get("roadIndex"));
            }
        }

        assertEquals(List.of(length / 4, length / 4 * 2, length / 4 * 3, 0), checkpoints);
        assertEquals((byte) 2, (byte) game.get("lapNumber"));
    }

    @Test
    void trackTwoLoadsItsOwnRoadOpponentsAndTime() {
        TestGame game = new TestGame(this.home).toMenu();
        game.set("unlockedTrack", (byte) 1);
        game.press(VK_ENTER);
        game.press(VK_RIGHT);
        game.press(VK_ENTER);
        game.press(VK_ENTER);
        game.ticks(53);
        assertEquals(5, game.state());
        assertEquals(820, (int) game.get("roadLength"));
        assertEquals(12, game.<int[]>get("opponentPosition").length);
        assertEquals((byte) (12 + 20), (byte) game.get("timeLeft"));
    }
}
