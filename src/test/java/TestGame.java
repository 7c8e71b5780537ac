import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Path;

import javax.swing.JPanel;

/**
 * The game joined as GameHost.main joins it, keeping its records under the given home folder,
 * driven by key events through the host, ticks and frames. Its state is read and set by field
 * name.
 */
class TestGame {

    final GameHost host = new GameHost();
    final RoadRacerScreen screen;
    private final JPanel keySource = new JPanel();

    TestGame(Path home) {
        System.setProperty("user.home", home.toString());
        this.screen = new RoadRacerScreen(this.host);
        this.host.screen = this.screen;
    }

    /**
     * Title, start screen, main menu.
     */
    TestGame toMenu() {
        this.ticks(55);
        return this;
    }

    /**
     * Track 1 with car 1, past the intro, every opponent half a lap away.
     */
    TestGame toRace() {
        this.toMenu();
        this.press(KeyEvent.VK_ENTER);
        this.press(KeyEvent.VK_ENTER);
        this.press(KeyEvent.VK_ENTER);
        this.ticks(53);
        this.opponentsAway();
        return this;
    }

    void ticks(int count) {
        for(int tick = 0; tick < count; ++tick) {
            this.screen.tick();
            this.host.paintFrame();
        }
    }

    void press(int keyCode) {
        this.hold(keyCode);
        this.release(keyCode);
        this.host.paintFrame();
    }

    void hold(int keyCode) {
        this.host.keyPressed(new KeyEvent(this.keySource, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    void release(int keyCode) {
        this.host.keyReleased(new KeyEvent(this.keySource, KeyEvent.KEY_RELEASED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    int state() {
        return this.get("screenState");
    }

    int pixel(int x, int y) {
        return TestGame.<BufferedImage>field(this.host, "screenImage").getRGB(x, y);
    }

    /**
     * Puts the car one segment before index, about to pass onto it on the next tick.
     */
    void nextTickReaches(int index) {
        this.set("roadIndex", index - 1);
        this.set("segmentProgress", 999);
        this.set("speed", 500);
    }

    void opponentsAway() {
        int length = this.get("roadLength");
        int[] positions = this.get("opponentPosition");
        for(int opponent = 0; opponent < positions.length; ++opponent) {
            positions[opponent] = ((int) this.get("roadIndex") + length / 2) % length;
        }
    }

    /**
     * One tick with opponent 0 on the next segment, straight ahead, at speed 400, and the car at
     * the given speed with nothing held.
     */
    void contact(int speed) {
        this.opponentsAway();
        this.set("speed", speed);
        this.set("segmentProgress", 0);
        this.<int[]>get("opponentPosition")[0] = (int) this.get("roadIndex") + 1;
        this.<int[]>get("opponentProgress")[0] = 0;
        this.<int[]>get("opponentSpeed")[0] = 400;
        this.<int[]>get("opponentScreenX")[0] = 64;
        this.screen.tick();
    }

    <T> T get(String name) {
        return field(this.screen, name);
    }

    void set(String name, Object value) {
        try {
            Field field = RoadRacerScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(this.screen, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
