import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Plays one sound at a time, each a clip from the resources under /sounds. Where the machine has
 * no sound output the clips stay silent and the game goes on.
 */
class SoundPlayer {

    // Indexed by sound number; the screen reads crash as 5 and skid as 6.
    private static final String[] soundNames = { "click", "menu", "checkpoint", "finish", "timeup", "crash", "skid" };
    public int currentSound = -1;
    private Clip clip;

    public void playClick() {
        this.play(0, false);
    }

    /**
     * Loops until stop.
     */
    public void playMenuMusic() {
        this.play(1, true);
    }

    public void playCheckpoint() {
        this.play(2, false);
    }

    public void playFinish() {
        this.play(3, false);
    }

    public void playTimeUp() {
        this.play(4, false);
    }

    public void playCrash() {
        this.play(5, false);
    }

    public void playSkid() {
        this.play(6, false);
    }

    /**
     * Ends the sound playing, if any. currentSound keeps the sound last started.
     */
    public void stop() {
        if (this.clip != null) {
            this.clip.close();
            this.clip = null;
        }
    }

    public void vibrate() {
        VibrationMotor.vibrate();
    }

    private void play(int sound, boolean looping) {
        this.stop();
        this.currentSound = sound;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(SoundPlayer.class.getResource("/sounds/" + soundNames[sound] + ".wav"))) {
            Clip next = AudioSystem.getClip();
            next.open(in);
            if (looping) {
                next.loop(Clip.LOOP_CONTINUOUSLY);
            } else {
                next.start();
            }
            this.clip = next;
        } catch (LineUnavailableException | IllegalArgumentException e) {
            // no sound output on this machine: the game goes on silently
        } catch (IOException | UnsupportedAudioFileException e) {
            throw new IllegalStateException(e);
        }
    }
}
