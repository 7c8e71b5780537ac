import static java.awt.event.KeyEvent.VK_8;
import static java.awt.event.KeyEvent.VK_DOWN;
import static java.awt.event.KeyEvent.VK_ENTER;
import static java.awt.event.KeyEvent.VK_F1;
import static java.awt.event.KeyEvent.VK_F2;
import static java.awt.event.KeyEvent.VK_LEFT;
import static java.awt.event.KeyEvent.VK_RIGHT;
import static java.awt.event.KeyEvent.VK_UP;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job of the game, played through the host's keys, ticks and frames.
 */
class RoadRacerScreenTest {

    @TempDir
    Path home;

    @Test
    void titleGoesThroughTheStartScreenToTheMainMenuByTicksAlone() {
        TestGame game = new TestGame(this.home);
        assertEquals(58, TestGame.<Timer>field(game.host, "tickTimer").getDelay());
        assertEquals(40, game.host.getTimer().getDelay());
        game.ticks(52);
        assertEquals(0, game.state());
        game.ticks(1);
        assertEquals(1, game.state());
        game.ticks(2);
        assertEquals(9, game.state());
    }

    @Test
    void mainMenuWrapsOpensEachScreenAndExitGameQuits() {
        TestGame game = new TestGame(this.home).toMenu();
        game.press(VK_UP);
        assertEquals((byte) 5, (byte) game.get("mainMenuCursor"));
        game.press(VK_DOWN);
        assertEquals((byte) 0, (byte) game.get("mainMenuCursor"));

        // championship, high scores, settings, instructions, about
        for(int screen : new int[]{3, 13, 12, 10, 11}) {
            game.press(VK_ENTER);
            assertEquals(screen, game.state());
            game.press(VK_F2);
            assertEquals(9, game.state());
            game.press(VK_DOWN);
        }

        game.host.getTimer().setInitialDelay(60000);
        game.host.getTimer().start();
        game.press(VK_ENTER);
        assertFalse(game.host.getTimer().isRunning());
    }

    @Test
    void championshipGoesFromTrackSelectThroughCarSelectAndIntroToTheRace() {
        TestGame game = new TestGame(this.home).toMenu();
        game.press(VK_ENTER);
        game.press(VK_RIGHT);
        game.press(VK_ENTER);
        assertEquals(3, game.state(), "track 2 is locked");
        game.press(VK_RIGHT);
        assertEquals((byte) 0, (byte) game.get("trackIndex"));
        game.press(VK_F1);
        assertEquals(2, game.state());
        game.press(VK_RIGHT);
        assertEquals((byte) 2, (byte) game.get("carType"));
        game.press(VK_LEFT);
        game.press(VK_LEFT);
        assertEquals((byte) 1, (byte) game.get("carType"));
        game.press(VK_ENTER);
        assertEquals(4, game.state());
        game.ticks(52);
        assertEquals(4, game.state());
        game.ticks(1);
        assertEquals(5, game.state());
    }

    @Test
    void throttleBrakeSteeringAndCoastingMoveTheCarAndOpponentsMove() {
        TestGame game = new TestGame(this.home).toRace();
        int[] opponents = game.<int[]>get("opponentPosition").clone();
        game.hold(VK_UP);
        game.ticks(20);
        int speed = game.get("speed");
        assertTrue(speed > 200);
        assertTrue((int) game.get("roadIndex") > 0);
        game.release(VK_UP);
        game.ticks(1);
        assertEquals(speed - 7000 / (speed + 1), (int) game.get("speed"), "coasting");
        speed = game.get("speed");
        game.hold(VK_8);
        game.ticks(1);
        game.release(VK_8);
        assertEquals(speed - 50, (int) game.get("speed"), "brake");
        game.hold(VK_LEFT);
        game.ticks(10);
        game.release(VK_LEFT);
        assertTrue((int) game.get("steerPosition") < 0);
        assertTrue((int) game.get("lateralOffset") < 0);
        assertFalse(Arrays.equals(opponents, game.get("opponentPosition")));
    }

    @Test
    void checkpointsAddTimeAndTimeRunningOutEndsTheRace() {
        TestGame game = new TestGame(this.home).toRace();
        game.nextTickReaches(game.<int[]>get("lapCheckpoints")[0]);
        game.ticks(1);
        assertEquals((byte) (42 + 22), (byte) game.get("timeLeft"));

        game.set("timeLeft", (byte) 1);
        game.set("timerTick", (byte) 0);
        game.ticks(16);
        assertEquals(5, game.state());
        game.ticks(1);
        assertEquals(7, game.state());
        int lastRaceFrame = game.pixel(2, 120);
        game.host.paintFrame();
        assertEquals(lastRaceFrame, game.pixel(2, 120), "the time-over banner stands over the last race frame");
        assertNotEquals(0xFF000000, lastRaceFrame);
        game.press(VK_ENTER);
        assertEquals(9, game.state());
    }

    @Test
    void contactSlowsTheCarAFastOneCrashesItAndTheCarRestarts() {
        TestGame game = new TestGame(this.home).toRace();
        game.contact(500);
        assertEquals(5, game.state());
        assertEquals(300, (int) game.get("speed"));

        game.contact(900);
        assertEquals(15, game.state());
        for(int tick = 0; tick < 60 && game.state() == 15; ++tick) {
            game.ticks(1);
        }
        assertEquals(5, game.state());
        assertEquals(0, (int) game.get("speed"));
    }

    @Test
    void threeLapsFinishTheRaceUnlockTrackTwoAndStoreTheResults() {
        TestGame game = new TestGame(this.home).toRace();
        int length = game.get("roadLength");
        for(int lap = 1; lap <= 3; ++lap) {
            game.nextTickReaches(length);
            game.set("raceTime", 1000 * lap);
            game.opponentsAway();
            game.ticks(1);
        }

        assertEquals(6, game.state());
        assertArrayEquals(new int[]{1000, 2000, 3000}, game.get("lapTimes"));
        game.press(VK_ENTER);
        assertEquals(14, game.state());
        game.press(VK_ENTER);
        assertEquals(3, game.state());
        game.press(VK_RIGHT);
        game.press(VK_ENTER);
        assertEquals(2, game.state(), "track 2 is unlocked");
        game.press(VK_ENTER);
        game.ticks(53);
        game.opponentsAway();
        length = game.get("roadLength");
        for(int lap = 1; lap <= 3; ++lap) {
            game.nextTickReaches(length);
            game.set("raceTime", 5000);
            game.ticks(1);
        }

        TestGame restarted = new TestGame(this.home);
        assertEquals((byte) 2, (byte) restarted.get("unlockedTrack"));
        assertEquals(3000, restarted.screen.bestTimes[0]);
        assertEquals(5000, restarted.screen.bestTimes[1], "track 2 keeps its own, slower best time");
        assertEquals(3 * 100980 - 6000, restarted.<int[]>get("highScores")[0]);
    }

    @Test
    void softKeysAndLosingFocusPauseTheRaceAndPauseLeadsToSettingsAndTitle() {
        TestGame game = new TestGame(this.home).toRace();
        game.press(VK_F1);
        assertEquals(8, game.state());
        int raceTime = game.get("raceTime");
        game.ticks(10);
        assertEquals(raceTime, (int) game.get("raceTime"));
        game.press(VK_ENTER);
        assertEquals(5, game.state());
        game.press(VK_F2);
        assertEquals(8, game.state());
        game.press(VK_F2);
        assertEquals(5, game.state());
        game.host.windowLostFocus(null);
        assertEquals(8, game.state());
        game.press(VK_F2);
        game.host.windowIconified(null);
        assertEquals(8, game.state());

        game.press(VK_DOWN);
        game.press(VK_ENTER);
        assertEquals(12, game.state());
        game.press(VK_F2);
        assertEquals(8, game.state());
        game.press(VK_UP);
        game.press(VK_ENTER);
        assertEquals(9, game.state());
    }

    @Test
    void settingsToggleAndAreReadBackOnTheNextStart() {
        TestGame game = new TestGame(this.home).toMenu();
        game.press(VK_DOWN);
        game.press(VK_DOWN);
        game.press(VK_ENTER);
        game.press(VK_ENTER);
        game.press(VK_DOWN);
        game.press(VK_RIGHT);
        assertFalse(game.screen.soundOn);
        assertFalse(game.screen.vibrationOn);
        game.press(VK_F2);
        assertEquals(9, game.state());

        TestGame restarted = new TestGame(this.home);
        assertFalse(restarted.screen.soundOn);
        assertFalse(restarted.screen.vibrationOn);
    }

    @Test
    void textScreensScrollAsFarAsTheirFlagsAllow() {
        TestGame game = new TestGame(this.home).toMenu();
        // high scores, instructions, about
        for(int downs : new int[]{1, 2, 1}) {
            for(int down = 0; down < downs; ++down) {
                game.press(VK_DOWN);
            }
            game.press(VK_ENTER);
            assertEquals(2, (int) game.get("scrollFlags"), "more below only");
            int steps = 0;
            while ((int) game.get("scrollFlags") == 2 || (int) game.get("scrollFlags") == 3) {
                game.press(VK_DOWN);
                ++steps;
            }
            assertTrue(steps > 0);
            game.press(VK_DOWN);
            assertEquals(steps, (int) game.get("scrollOffset"));
            assertEquals(1, (int) game.get("scrollFlags"), "more above only");
            for(int step = 0; step <= steps; ++step) {
                game.press(VK_UP);
            }
            assertEquals(0, (int) game.get("scrollOffset"));
            assertEquals(2, (int) game.get("scrollFlags"));
            game.press(VK_F2);
        }
    }

    @Test
    void soundAndVibrationFollowTheSettings() {
        TestGame game = new TestGame(this.home).toRace();
        SoundPlayer sound = game.get("sound");
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            game.contact(500);
            assertEquals(5, sound.currentSound);
            assertTrue(printed.toString().contains("vibrate"));

            game.screen.soundOn = false;
            game.screen.vibrationOn = false;
            sound.currentSound = -1;
            printed.reset();
            game.contact(500);
            assertEquals(-1, sound.currentSound);
            assertEquals("", printed.toString());
        } finally {
            System.setErr(err);
        }
    }
}
