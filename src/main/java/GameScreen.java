/*
 * Provides a canvas that runs its own loop thread, updating and painting the current scene from
 * the scenes array at a fixed frame time. Key events, painting, updates and scene changes are
 * synchronized on the screen, so an update never runs in the middle of a paint or a key press.
 * Scenes draw into a 128 by 128 area. When centring is on, paint shifts that area to the middle of
 * the display and fills the bars around it. Subclasses must fill scenes and set sceneId through
 * changeScene before start is called.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen
        extends Canvas
        implements Runnable {

    // =========================================================================
    // INSTANCE FIELDS
    // =========================================================================

    protected Renderer[] scenes;
    /**
     * Index into scenes of the one scene that receives updates, paint and keys.
     */
    protected byte sceneId;
    /**
     * Set by requestStop; the loop then exits and destroys the MIDlet.
     */
    protected boolean finished;
    protected boolean hidden;
    protected boolean needsRestore;
    /**
     * Milliseconds per frame.
     */
    private int frameRate;
    private int frameSkip;
    private boolean fullscreen;
    private int bgColor;
    /**
     * Top-left of the 128 by 128 area on the display; zero when centring is off.
     */
    private int offsetX;
    private int offsetY;

    private SpriteSheet view;
    private MIDlet midlet;

    // =========================================================================
    // STATIC FIELDS
    // =========================================================================

    private static Random random;
    protected static final Font font =
            Font.getFont(Font.FACE_PROPORTIONAL,
                    Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // =========================================================================
    // CONSTRUCTOR
    // =========================================================================

    public GameScreen(MIDlet midlet, short imageCount, short playerCount) {
        this.frameRate = 100;
        this.fullscreen = true;
        this.midlet = midlet;
        this.setFullScreenMode(true);
        this.view = new SpriteSheet(imageCount);
        // The SoundManager constructor stores itself and the display in static fields, so the
        // object is not kept here.
        new SoundManager(playerCount, Display.getDisplay(midlet));
    }

    // =========================================================================
    // INITIALIZATION & GAME LOOP
    // =========================================================================

    public final void start() {
        new Thread(this).start();
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    public abstract void changeScene(byte sceneId);

    // =========================================================================
    // RENDERING
    // =========================================================================

    protected final synchronized void pauseScene() {
        this.scenes[this.sceneId].pause();
    }

    protected final synchronized void paint(Graphics g) {
        g.setFont(font);
        this.view.setGraphics(g);
        this.view.translate(this.offsetX, this.offsetY);
        this.scenes[this.sceneId].paint(this.view);
        // After the scene draws, the translation is undone and the clip widened so the bars can be
        // filled in screen coordinates.
        if (this.offsetY > 0 || this.offsetX > 0) {
            this.view.translate(-this.offsetX, -this.offsetY);
            this.view.setClip(0, 0, this.getWidth(), this.getHeight());
            this.view.setDrawColor(this.bgColor);
        }
        if (this.offsetY > 0) {
            this.view.fillRect(0, 0, this.getWidth(), this.offsetY);
            // The +1 covers an odd leftover: on a 209-pixel-high screen offsetY is 40, and the
            // space below 168 is 41 pixels.
            this.view.fillRect(0, 128 + this.offsetY,
                    this.getWidth(), this.offsetY + 1);
        }
        if (this.offsetX > 0) {
            this.view.fillRect(0, this.offsetY,
                    this.offsetX, 128);
            this.view.fillRect(this.offsetX + 128,
                    this.offsetY,
                    this.offsetX + 1, 128);
        }
    }

    // =========================================================================
    // INPUT
    // =========================================================================

    protected final synchronized void keyReleased(int keyCode) {
        this.scenes[this.sceneId].keyReleased(keyCode);
    }

    protected final synchronized void keyPressed(int keyCode) {
        this.scenes[this.sceneId].keyPressed(keyCode);
    }

    // =========================================================================
    // GAME LOOP
    // =========================================================================

    protected final synchronized void updateScene() {
        this.scenes[this.sceneId].update();
    }

    public final void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public final void run() {
        while (!this.finished) {
            // With frameRate 80 and frameSkip 0 each pass is 80 ms; more skipped frames run extra
            // updates per paint and stretch the frame time to match.
            int frameTime = this.frameRate * (this.frameSkip + 1);
            long start = System.currentTimeMillis();
            if (!this.hidden) {
                if (this.needsRestore)
                    this.needsRestore = false;
                for (int i = 0; i <= this.frameSkip; i++)
                    updateScene();
                this.repaint();
                // serviceRepaints blocks until paint has run, so the frame's measured time
                // includes drawing.
                this.serviceRepaints();
                // Called every visible frame, so the backlight keeps being requested while the
                // game runs.
                SoundManager.flashBacklight();
            }
            long elapsed;
            // Sleeps only for the remainder; a slow frame goes straight into the next one.
            if ((elapsed = System.currentTimeMillis() - start) < frameTime) {
                try {
                    Thread.sleep(frameTime - elapsed);
                } catch (Exception e) {
                }
            }
        }
        this.midlet.notifyDestroyed();
    }

    // =========================================================================
    // ACCESSORS
    // =========================================================================

    public final SpriteSheet getView() {
        return this.view;
    }

    public final int getSceneId() {
        return this.sceneId;
    }

    /**
     * Returns a value from 0 to max - 1: it draws in 0..max, rejects 0 and subtracts 1, so max 6
     * gives 0..5. The generator is seeded from the clock on first use.
     */
    public static final int randomRange(int max) {
        int value;
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        while ((value = Math.abs(random.nextInt()) % (max + 1)) == 0) {
        }
        return value - 1;
    }

    public final void requestStop() {
        this.finished = true;
    }

    // =========================================================================
    // VISIBILITY
    // =========================================================================

    protected final void hideNotify() {
        // Stops updates in run and lets the scene pause itself.
        this.hidden = true;
        this.pauseScene();
    }

    protected final void showNotify() {
        // A show without a prior hide, such as the first one, only recomputes the centring offsets
        // now that the canvas size is known.
        if (!this.hidden) {
            this.setFullscreen(this.fullscreen, this.bgColor);
            return;
        }
        this.hidden = false;
        // run clears this on its next visible pass.
        this.needsRestore = true;
    }

    public final void setFullscreen(boolean fullscreen, int bgColor) {
        this.fullscreen = fullscreen;
        if (this.fullscreen) {
            // Subtraction binds before the shift, so this is half the spare width: a
            // 176-pixel-wide screen gives 24.
            this.offsetX = this.getWidth() - 128 >> 1;
            this.offsetY = this.getHeight() - 128 >> 1;
            this.bgColor = bgColor;
        } else {
            this.offsetX = 0;
            this.offsetY = 0;
        }
    }
}
