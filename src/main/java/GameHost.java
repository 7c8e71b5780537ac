import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The desktop host of a GameScreen: a window showing its 128 by 128 screen three times enlarged,
 * the tick timer, the repaint timer and the keys. Both timers run on the Swing event thread, so
 * ticks and frames never overlap.
 */
public class GameHost extends WindowAdapter implements KeyListener {

    private static final int scale = 3;
    private final BufferedImage screenImage = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
    private final PaintCanvas canvas = new PaintCanvas(this.screenImage);
    // The screen sets both periods.
    private final Timer tickTimer = new Timer(0, e -> this.screen.tick());
    private final Timer timer = new Timer(0, e -> this.paintFrame());
    private final JPanel panel = new JPanel() {
        @Override
        protected void paintComponent(Graphics g) {
            g.drawImage(GameHost.this.screenImage, 0, 0, 128 * scale, 128 * scale, null);
        }
    };
    private JFrame frame;
    GameScreen screen;

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            GameHost host = new GameHost();
            host.screen = new RoadRacerScreen(host);
            host.start();
        });
    }

    /**
     * Opens the window and starts both timers.
     */
    void start() {
        this.frame = new JFrame("Road Racer");
        this.panel.setPreferredSize(new Dimension(128 * scale, 128 * scale));
        this.panel.setFocusable(true);
        this.panel.addKeyListener(this);
        this.frame.add(this.panel);
        this.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        this.frame.addWindowListener(this);
        this.frame.addWindowFocusListener(this);
        this.frame.setResizable(false);
        this.frame.pack();
        this.frame.setLocationRelativeTo(null);
        this.frame.setVisible(true);
        this.panel.requestFocusInWindow();
        this.tickTimer.start();
        this.timer.start();
    }

    PaintCanvas getCanvas() {
        return this.canvas;
    }

    /**
     * The tick period in milliseconds.
     */
    void setFrameInterval(int milliseconds) {
        this.tickTimer.setDelay(milliseconds);
    }

    /**
     * The timer that draws and shows a frame at each of its events.
     */
    Timer getTimer() {
        return this.timer;
    }

    /**
     * Each frame starts with the full clip and no translation, over the pixels of the last one.
     */
    void paintFrame() {
        this.canvas.startFrame();
        this.screen.draw(this.canvas);
        this.panel.repaint();
    }

    /**
     * Ends the program: the window, there once start has opened it, exits as it closes.
     */
    void quit() {
        this.screen.onDestroy();
        this.tickTimer.stop();
        this.timer.stop();
        if (this.frame != null) {
            this.frame.dispose();
        }
    }

    /**
     * Arrow keys, Enter for fire, F1 and F2 for the left and right soft keys, and the digit keys
     * as their characters. Other keys have no phone key, 0, and are not passed on.
     */
    private static int phoneKey(KeyEvent e) {
        switch(e.getKeyCode()) {
            case KeyEvent.VK_UP:
                return -1;
            case KeyEvent.VK_DOWN:
                return -2;
            case KeyEvent.VK_LEFT:
                return -3;
            case KeyEvent.VK_RIGHT:
                return -4;
            case KeyEvent.VK_ENTER:
                return -5;
            case KeyEvent.VK_F1:
                return -6;
            case KeyEvent.VK_F2:
                return -7;
            default:
                return e.getKeyCode() >= KeyEvent.VK_0 && e.getKeyCode() <= KeyEvent.VK_9 ? e.getKeyCode() : 0;
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        int key = phoneKey(e);
        if (key != 0) {
            this.screen.handleKey(key);
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
        int key = phoneKey(e);
        if (key != 0) {
            this.screen.onKeyReleased(key);
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Losing focus or being minimised hides the game, as a call or the menu key does on a phone.
     */
    @Override
    public void windowLostFocus(WindowEvent e) {
        this.screen.pauseIfRacingCheck();
        this.screen.onHide();
    }

    @Override
    public void windowIconified(WindowEvent e) {
        this.windowLostFocus(e);
    }

    @Override
    public void windowClosing(WindowEvent e) {
        this.quit();
    }

    @Override
    public void windowClosed(WindowEvent e) {
        System.exit(0);
    }
}
