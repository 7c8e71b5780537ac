/**
 * What the host calls on the screen it shows: time through tick, frames through draw, keys as
 * phone key codes, and the window being hidden or closed.
 */
interface GameScreen {

    void tick();

    void draw(PaintCanvas canvas);

    void handleKey(int key);

    void onKeyReleased(int key);

    void pauseIfRacingCheck();

    void onHide();

    void onDestroy();
}
