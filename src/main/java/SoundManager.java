/*
 * Plays MIDI tracks and drives vibration and the backlight, all through static state shared by the
 * whole game. The constructor sets up the player table and display and records itself as the
 * instance that playTrack hands to a new thread; that thread loads the player for currentTrack on
 * first use and starts it. The sound and vibration switches persist in records 1 and 2 of the
 * GameEffect store and are read when the manager is created. playTrack, stopTrack and run all hold
 * the class lock, so switching tracks and starting playback do not overlap.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
        implements Runnable {

    // =========================================================================
    // FIELDS
    // =========================================================================

    private static Player[] players;
    private static Display display;

    /**
     * The track last requested by playTrack; both the play thread and stopTrack act on it.
     */
    private static int currentTrack;
    private static boolean looping;

    private static boolean soundOn = true;
    private static boolean vibrationOn = true;
    private static boolean backlightOn = true;

    private static SoundManager instance;

    // =========================================================================
    // CONSTRUCTOR
    // =========================================================================

    protected SoundManager(short playerCount, Display display) {
        SoundManager.display = display;
        // One slot per track index, filled on first play by loadPlayer.
        players = new Player[playerCount];
        loadSettings();
        // This must run before playTrack, which starts a thread on instance.
        instance = this;
    }

    // =========================================================================
    // PLAYER CONTROL
    // =========================================================================

    private static void loadPlayer(int trackIndex) {
        try {
            // Track n is loaded from /n.mid; on failure the slot stays null and run skips
            // playback.
            players[trackIndex] = Manager.createPlayer(
                    RecordStoreUtil.openResource("/" + trackIndex + ".mid"),
                    "audio/midi");
        } catch (Exception e) {
        }
    }

    public static final synchronized void playTrack(int trackIndex, boolean loop) {
        if (!soundOn) return;
        try {
            // Stops the current track first; a stopped track is deallocated, so its next start
            // prefetches again.
            stopAll();
            SoundManager.looping = loop;
            currentTrack = trackIndex;
            // Playback runs on a separate thread, which waits for this lock to be released before
            // loading and starting the player.
            new Thread(instance).start();
        } catch (Exception e) {
        }
    }

    public static final synchronized void stopTrack(int trackIndex) {
        try {
            // Only the current track is stopped, so stopAll in effect stops just that one.
            if (currentTrack == trackIndex && players[trackIndex] != null) {
                players[trackIndex].stop();
                players[trackIndex].deallocate();
            }
        } catch (Exception e) {
        }
    }

    public static final void stopAll() {
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                stopTrack(i);
            }
        }
    }

    // =========================================================================
    // EFFECTS (Vibration & Backlight)
    // =========================================================================

    public static final void vibrate() {
        if (!vibrationOn) return;
        try {
            // Vibrates for 500 ms.
            display.vibrate(500);
        } catch (Exception e) {
        }
    }

    public static final void flashBacklight() {
        if (backlightOn) {
            // Requests 10 seconds of backlight; GameScreen calls this every frame.
            display.flashBacklight(10000);
        }
    }

    // =========================================================================
    // SETTINGS LOAD & SAVE
    // =========================================================================

    private static void loadSettings() {
        if (RecordStoreUtil.storeExists("GameEffect")) {
            byte[] soundData = RecordStoreUtil.readRecord("GameEffect", 1);
            byte[] vibData = RecordStoreUtil.readRecord("GameEffect", 2);
            // The setters also write the values back to the same records.
            setSoundOn(soundData[0] != 0);
            setVibrationOn(vibData[0] != 0);
        } else {
            RecordStoreUtil.createStore("GameEffect");
            // Both switches start on, matching the static defaults.
            RecordStoreUtil.addRecord("GameEffect", new byte[]{1});
            RecordStoreUtil.addRecord("GameEffect", new byte[]{1});
        }
    }

    public static final boolean isSoundOn() {
        return soundOn;
    }

    public static final void setSoundOn(boolean on) {
        RecordStoreUtil.setRecord("GameEffect", 1, new byte[]{on ? (byte) 1 : (byte) 0});
        soundOn = on;
        // Turning sound off stops the playing track; turning it back on does not restart one.
        if (!on) stopTrack(currentTrack);
    }

    public static final boolean isVibrationOn() {
        return vibrationOn;
    }

    public static final void setVibrationOn(boolean on) {
        RecordStoreUtil.setRecord("GameEffect", 2, new byte[]{on ? (byte) 1 : (byte) 0});
        vibrationOn = on;
    }

    // =========================================================================
    // THREAD RUNNABLE
    // =========================================================================

    public final void run() {
        // holds the lock that playTrack and stopTrack take, so currentTrack can't change while its player starts
        synchronized (SoundManager.class) {
            try {
                if (players[currentTrack] == null) {
                    loadPlayer(currentTrack);
                }
                if (players[currentTrack] != null) {
                    if (looping) {
                        // A loop count of -1 repeats forever; 1 plays once.
                        players[currentTrack].setLoopCount(-1);
                    } else {
                        players[currentTrack].setLoopCount(1);
                    }
                    // realize and prefetch run before start, and a player that was deallocated
                    // needs them again.
                    players[currentTrack].realize();
                    players[currentTrack].prefetch();
                    players[currentTrack].start();
                }
            } catch (Exception e) {
            }
        }
    }
}
