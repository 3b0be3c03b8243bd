/*
 * Runs the game's front-end screens from one object: sound prompt, splash, title, main menu with
 * its start submenu, settings, instructions, about, the intro and ending text scrolls, and a
 * loading screen. It picks its behaviour from the scene id the display reports. init prepares the
 * labels, lists and wrapped text for the current scene, and the other methods rely on it having
 * run. keyPressed records the key and moves cursors or calls selectItem and goBack. update
 * advances timed and held-key scrolling and changes scenes, and paint draws the scene. The shared
 * SaveData carries difficulty, menu cursor, battle state and stage between these screens and the
 * rest of the game, while the ListPanel holds and paints the scrolling text.
 */
import java.io.DataInputStream;

/**
 * Most methods branch on display.getSceneId() first, so the scene-specific fields below only mean
 * something for the scene they were last set up for.
 */
public final class MenuScreen implements Renderer {
    public GameScreen display;
    public SaveData game;
    public int width;
    public int height;
    /**
     * Frame counter reset by init and raised on each paint call, and in scene 10 also by update;
     * scenes 1 and 10 use it to time their hand-off to the next scene.
     */
    public int timer;
    /**
     * Reused per scene: the main menu entries in scene 3, the three settings values in scene 4,
     * and wrapped text lines in scenes 5 to 8.
     */
    public String[] items;
    /**
     * Cursor index; in scene 3 it points into items, saveSlots or game.stageNames depending on
     * subMode, and keyPressed bounds its moves by that list's length.
     */
    public byte selected;
    /**
     * Row of the settings screen (0 difficulty, 1 sound, 2 vibration) that the side arrows mark
     * and selectItem acts on.
     */
    public byte focus;
    /**
     * Soft key captions drawn by drawSoftKeys; an empty string hides that button.
     */
    public String leftLabel;
    public String rightLabel;
    /**
     * Scene 3 sub-state: 0 main list, 1 start submenu from saveSlots, 2 free-battle stage picker,
     * 3 erase confirmation.
     */
    public byte subMode;
    /**
     * Code of the key currently held, or 0 after release; update and paint read it for held-key
     * scrolling and the one-pixel arrow nudge.
     */
    public int lastKey;
    /**
     * Indexed by game.difficulty, which selectItem clamps to 0..3.
     */
    public String[] difficultyNames = {"Easy", "Normal", "Hard", "Super hard"};
    /**
     * Wrapped hint text drawn under the settings rows.
     */
    public String[] helpLines;
    /**
     * Entries of the start submenu; the load entry is present only while a stage is saved.
     */
    public String[] saveSlots;
    /**
     * Scrolling text list and frame painter shared by scenes 2 to 8.
     */
    public ListPanel panel;

    /**
     * Caches the screen size once, so all layout below assumes it stays as read here; per-scene
     * state is left to init.
     */
    public MenuScreen(GameScreen display, SaveData game) {
        this.display = display;
        this.game = game;
        width = display.getWidth();
        height = display.getHeight();
        display.setFullscreen(false, 0);
        panel = new ListPanel();
        timer = 0;
    }

    /**
     * Resets shared state and builds what the current scene needs. Scenes 2 and 3 break out of the
     * switch into the main menu setup at the end, every other handled scene returns early, and
     * unknown ids get only the reset.
     */
    public final void init() {
        // Bounds handed to panel.setup for scenes 7 and 8, starting 20 pixels in from the left and
        // top of the centred 128-pixel square. Its x also sets the wrap width: on a 176-wide
        // screen x is 24+20 = 44, so lines wrap at 176-88 = 88 pixels.
        int[] creditsArea = new int[]{(this.width - 128) / 2 + 20, (this.height - 128) / 2 + 20, (this.width - 128) / 2 + 125, (this.height - 128) / 2 + 105, 9};
        // Full-width text bounds for scenes 4 to 6, starting below the 20-pixel title bar and
        // ending above the 14-pixel soft key row plus a margin; the wrap width is width - 20.
        int[] textArea = new int[]{10, 28, 120, this.height - 14 - 12, 9};

        this.timer = 0;
        // Restores the cursor that selectItem last stored, so returning to the main menu keeps the
        // previous choice.
        this.selected = this.game.menuSelection;
        this.focus = 0;
        this.subMode = 0;
        this.leftLabel = "";
        this.rightLabel = "";
        this.display.setFullscreen(false, 0);
        switch (this.display.getSceneId()) {
            // The sound prompt reads the stage names too, so game.stageNames is filled early;
            // scene 3 reads them again.
            case 0:
                this.loadStageNames();
                this.leftLabel = "Yes";
                this.rightLabel = "No";
                return;
            case 1:
                this.leftLabel = "Yes";
                this.rightLabel = "No";
                return;
            case 2:
                break;
            case 3:
                this.loadStageNames();
                this.subMode = 0;
                this.leftLabel = "Select";
                this.rightLabel = "Exit";
                // The load entry is listed first only when savedStage is positive; selectItem
                // rebuilds this exact label to recognise it, so both strings must stay identical.
                if (this.game.savedStage > 0) {
                    this.saveSlots = new String[]{"Load game: Stage " + Math.abs(this.game.savedStage), "Story mode", "Free battles", "Erase save"};
                } else {
                    this.saveSlots = new String[]{"Story mode", "Free battles", "Erase save"};
                }
                break;
            case 4:
                // Value column of the settings screen, read from the current difficulty and the
                // sound manager so the screen starts in sync with them.
                this.items = new String[]{this.difficultyNames[this.game.difficulty], SoundManager.isSoundOn() ? "On" : "Off", SoundManager.isVibrationOn() ? "On" : "Off"};
                this.helpLines = this.game.font
                        .wrapLines("Select difficulty before game start.".toCharArray(), this.width - textArea[0] * 2);
                this.leftLabel = "Select";
                this.rightLabel = "Confirm";
                return;
            case 5:
            case 6:
                // Scene 6 shows the about text and scene 5 the instructions; both wrap to the text
                // area and offer only a Back label.
                String text = this.display.getSceneId() == 6
                        ? "Gamesoft\nFantasy Battle: Revenge\nV.1.0.0\n\nProgram by Gamesoft.\n(C)Gamesoft 2005.\nAll rights reserved."
                        : "Overcome the challenges by the Royal Troops.\nAccomplish the goal of each level.\n\nStrengthen your attack by encircling an enemy. Stand next to your comrades to help lessen the injury level from the enemies.\n\nYou can attain extra difficulty settings if you have completed all stages.\n\nKeypad:\n2/up: Up\n8/down: Down\n4/left: Left\n6/right: Right\n#/5/fire: Confirm\n0: Cancel\n9: Next warrior\nLEFT SOFT KEY: Main menu\nRIGHT SOFT KEY: Pause menu\n\nHP: Hit point\nMP: Magic point\nLV: Level\nEXP: Experience\nSTR: Strength\nDEF: Defense";

                // Lines are wrapped once here; scrolling and painting work on this array
                // afterwards.
                this.items = this.game.font.wrapLines(text.toCharArray(), this.width - textArea[0] * 2);
                this.panel.setup(this.items, true, textArea, this.game, false);
                this.rightLabel = "Back";
                return;
            case 8:
                // Music stops for the ending, and images 27 to 34 are the eight portraits that
                // paint slides along with the ending credits.
                SoundManager.stopAll();
                this.display.getView().loadImage(27);
                this.display.getView().loadImage(28);
                this.display.getView().loadImage(29);
                this.display.getView().loadImage(30);
                this.display.getView().loadImage(31);
                this.display.getView().loadImage(32);
                this.display.getView().loadImage(33);
                this.display.getView().loadImage(34);
                // falls through: the ending shares the scrolling text setup of the intro
            case 7:
                // Scene 7 is the intro and scene 8 the ending; the nine leading blank lines push
                // the story further down the scrolling list.
                String credits = this.display.getSceneId() == 7
                        ? "\n\n\n\n\n\n\n\n\nThe vengeful demon, Clay was released from the Core of Fantasy World after an earthquake. After being defeated by the Royal troops, Clay is planning to revenge by capturing the Fantasy World. \n\nWith strong skills in magic and attack, Clay is confident he can declare war against the Saintly Priest with his evil troops. \n\nWhat will be the fate of Fantasy World?"
                        : "\n\n\n\n\n\n\n\n\nThe Fantasy World falls into the hands of Clay. The Saintly Priest is fired. The hidden devils are awaken and active now. The World is coloured with blood and darkness. Clay decides to get married and seeks a bride. Many girls are forced to come, including...\n\n\n      (Credits)\n\n      Scouts\n\n\n      Wizards\n\n\n      Fighters\n\n\n      Archers\n\n\n      Knights\n\n\n      Beasts\n\n\n      Dragons\n\n\n      Clay\n\n\nStory by\n  Ada Lam\n  Mei Ho\n\nProgrammer\n  Ken Yip\n  Tom Lo\n\nGraphics Designer\n  Sam Tse\n  Rinko\n\nProduced by\n  GAMESOFT 2005\n\nThank you for playing!";

                this.items = this.game.font.wrapLines(credits.toCharArray(), this.width - creditsArea[0] * 2);
                this.panel.setup(this.items, false, creditsArea, this.game, false);
                // The left soft key skips the scroll: selectItem sends scene 7 to loading and
                // scene 8 back to the main menu.
                this.leftLabel = this.display.getSceneId() == 7 ? "Start" : "Finish";
                return;
            default:
                return;
        }

        // title and main menu: restart the music and build the main menu entries
        if (this.display.getSceneId() == 2 || ((MainScreen) this.display).lastScene == 9) {
            // Music restarts on the title and when coming back from scene 9; the cast only runs
            // when the scene is not 2, so display must then be a MainScreen.
            SoundManager.stopAll();
            SoundManager.playTrack(0, true);
        }
        // battleState 7 puts a Resume entry at the top, which shifts every other main menu index
        // by one; goBack finds Start game by text for this reason.
        if (this.game.battleState == 7) {
            this.items = new String[]{"Resume game", "Start game", "Settings", "Instructions", "About"};
            return;
        }
        // Without a battle to resume, Start game is index 0.
        this.items = new String[]{"Start game", "Settings", "Instructions", "About"};
    }

    /**
     * Per-tick work that does not wait for key events: timed scene changes, held-key scrolling,
     * and ending the text scrolls.
     */
    public final void update() {
        switch (this.display.getSceneId()) {
            case 1:
                // The splash stays until timer passes 37; paint raises timer, so this counts drawn
                // frames before the title appears.
                if (this.timer > 37) {
                    this.display.changeScene((byte) 2);
                }
                break;
            case 2:
            case 3:
            case 4:
            case 6:
            default:
                break;
            case 5:
                // Held-key scrolling for instructions: while lastKey is -2 or '8' (56) the text
                // moves 9 pixels one way each tick, with -1 or '2' (50) the other way; keyReleased
                // clears lastKey and stops it.
                switch (this.lastKey) {
                    case -2:
                    case 56:
                        this.panel.scrollBy(-9);
                        break;
                    case -1:
                    case 50:
                        this.panel.scrollBy(9);
                }
                break;
            case 7:
                // The intro ends in the loading scene once the panel reports its end; the ending
                // returns to the main menu.
                if (this.panel.isScrolledToEnd()) {
                    this.display.changeScene((byte) 10);
                }
                break;
            case 8:
                if (this.panel.isScrolledToEnd()) {
                    this.display.changeScene((byte) 3);
                }
                break;
            case 10:
                // timer is raised here and in paint, so the loading screen lasts only a few ticks
                // before scene 9.
                this.timer++;
                if (this.timer > 3) {
                    this.display.changeScene((byte) 9);
                }
        }

    }

    public final void pause() {
    }

    /**
     * Clears lastKey so held-key scrolling and the arrow nudge stop.
     */
    public final void keyReleased(int keyCode) {
        this.lastKey = 0;
    }

    /**
     * Stores the key first because update and paint read lastKey, then dispatches by scene. Keys
     * come in pairs of a negative device code and a digit code (48 '0', 50 '2', 52 '4', 53 '5', 54
     * '6', 56 '8', 35 '#'), matching the keypad list in the instructions text.
     */
    public final void keyPressed(int keyCode) {
        this.lastKey = keyCode;
        switch (this.display.getSceneId()) {
            case 0:
                // -6 turns sound on and -7 turns it off, matching the Yes and No labels; any other
                // key does nothing and falls through to the break below.
                if (keyCode == -6) {
                    SoundManager.setSoundOn(true);
                    this.display.changeScene((byte) 1);
                    return;
                }

                if (keyCode == -7) {
                    SoundManager.setSoundOn(false);
                    this.display.changeScene((byte) 1);
                }
            case 1:
            default:
                break;
            case 2:
                // Any key leaves the title for the main menu.
                this.display.changeScene((byte) 3);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Shared keys for scenes 3 to 8: -7 or '0' goes back, and -6, -5, '#' or '5'
                // select; goBack does nothing in scenes 7 and 8, and selectItem does nothing in
                // scenes 5 and 6.
                switch (keyCode) {
                    case -7:
                    case 48:
                        this.goBack();
                        break;
                    case -6:
                    case -5:
                    case 35:
                    case 53:
                        this.selectItem();
                        break;
                    // Right (-4 or '6') and left (-3 or '4') act only on the settings screen.
                    case -4:
                    case 54:
                        if (4 == this.display.getSceneId()) {
                            this.selectItem();
                        }
                        break;
                    case -3:
                    case 52:
                        if (4 == this.display.getSceneId()) {
                            // Left on the sound or vibration row toggles it, the same as right; on
                            // the difficulty row it lowers the level and stops at 0.
                            if (this.focus != 0) {
                                this.selectItem();
                            } else if (this.game.difficulty > 0) {
                                this.game.difficulty--;
                                this.items[0] = this.difficultyNames[this.game.difficulty];
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        // Down in subModes 0 and 1 moves along items or saveSlots and moves focus
                        // too, but settings moves only focus. Example: with four main entries and
                        // selected at 3, the test 3 < 3 fails and the cursor stays.
                        switch (this.subMode) {
                            case 0:
                            case 1:
                                if (4 != this.display.getSceneId() && this.selected < (this.subMode == 1 ? this.saveSlots : this.items).length - 1) {
                                    this.selected++;
                                }

                                if (this.focus < (this.subMode == 1 ? this.saveSlots : this.items).length - 1) {
                                    this.focus++;
                                }
                                // In instructions the press also scrolls once, on top of update's
                                // held-key scrolling.
                                if (5 == this.display.getSceneId()) {
                                    this.panel.scrollBy(-9);
                                }
                                break;
                            case 2:
                                // The stage picker is bounded by the number of loaded stage names;
                                // subMode 3 ignores up and down.
                                if (4 != this.display.getSceneId() && this.selected < this.game.stageNames.length - 1) {
                                    this.selected++;
                                }
                                break;
                        }
                        break;
                    case -1:
                    case 50:
                        switch (this.subMode) {
                            case 0:
                            case 1:
                            case 2:
                                // Up shares one block for subModes 0 to 2, lowering selected and
                                // focus but never below 0.
                                if (4 != this.display.getSceneId() && this.selected > 0) {
                                    this.selected--;
                                }

                                if (this.focus > 0) {
                                    this.focus--;
                                }
                                if (5 == this.display.getSceneId()) {
                                    this.panel.scrollBy(9);
                                }
                                break;
                        }
                }
        }

    }

    /**
     * Draws the current scene; timer advances by one on each call.
     */
    public final void paint(SpriteSheet g) {
        this.display.setFullscreen(false, 0);
        int arrowY = 0;
        this.timer++;
        switch (this.display.getSceneId()) {
            case 0:
                // Nothing is drawn on the first frame after init; the prompt appears from the
                // second.
                if (this.timer > 1) {
                    g.setDrawColor(-8114591);
                    g.fillRect(0, 0, this.width, this.height);
                    this.drawSoftKeys(g);
                    g.resetClip();
                    this.panel.drawFrame(g, (this.width - 80) / 2, (this.height - 20) / 2 - 1, 80, 20);
                    this.game.font
                            .drawAligned(g, this.width / 2, this.height / 2 - 4,
                                    "Enable sound?", (byte) 1);
                }
                break;
            case 1:
                // Splash: image 14 is centred on a filled screen, using its own width and height.
                g.setDrawColor(-1);
                g.fillRect(0, 0, this.width, this.height);
                g.drawImage(14, (this.width - g.getImageWidth(14)) / 2,
                        (this.height - g.getImageHeight(14)) / 2);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // The background and logo image 2 are redrawn each frame, except in instructions
                // and about once the panel reports scrolled; those scenes then skip their content
                // as well.
                if ((this.display.getSceneId() != 5 && this.display.getSceneId() != 6
                        || !this.panel.scrolled)) {
                    g.resetClip();
                    g.setDrawColor(-8114591);
                    g.fillRect(0, 0, this.width, this.height);
                    g.drawImage(2, (this.width - 128) / 2, (this.height - 128) / 2);
                }

                g.resetClip();
                switch (this.display.getSceneId()) {
                    case 2:
                        // The box sits 30 pixels above the bottom of the centred 128-pixel square
                        // and is 21 pixels high, centred on the text. Example: height 208 and
                        // glyph height 7 give text y (208+128)/2-30 = 138 and box top 138-1-7 =
                        // 130.
                        this.panel.drawFrame(g, (this.width - 80) / 2,
                                (this.height + 128) / 2 - 30 - 1
                                        - (21 - this.game.font.getGlyphHeight()) / 2,
                                80, 21);
                        // Blinks the prompt: it is drawn only while the millisecond clock modulo
                        // 600 is above 300, so it shows for about half of every 600 ms.
                        if (System.currentTimeMillis() % 600L > 300L) {
                            this.game.font.drawAligned(g, this.width / 2, (this.height + 128) / 2 - 30, "Press any key", (byte) 1);
                        }
                        break;
                    case 3:
                        switch (this.subMode) {
                            // The main list shows one entry at a time in the box, with arrows
                            // above and below when more entries lie in that direction.
                            case 0:
                                this.panel.drawFrame(g, (this.width - 80) / 2,
                                        (this.height + 128) / 2 - 30 - 1
                                                - (21 - this.game.font.getGlyphHeight()) / 2,
                                        80, 21);
                                this.game.font
                                        .drawAligned(g, this.width / 2,
                                                (this.height + 128) / 2 - 30,
                                                this.items[this.selected], (byte) 1);
                                if (this.selected > 0) {
                                    // Up arrow, a mirrored frame of image 16, appears only when an
                                    // earlier entry exists and shifts 1 pixel lower while -1 or
                                    // '2' is held.
                                    g.drawImageFrameMirrored(16, (this.width - 10) / 2,
                                            (this.height + 128) / 2
                                                    - 30 - 1
                                                    - (21 - this.game.font.getGlyphHeight()) / 2
                                                    - 7
                                                    + (this.lastKey != -1 && this.lastKey != 50 ? 0 : 1),
                                            9, 6, -16, -2, 2);
                                }

                                if (this.selected < this.items.length - 1) {
                                    // Down arrow below the box when a later entry exists, nudged 1
                                    // pixel lower while -2 or '8' is held.
                                    g.drawImageFrame(16, (this.width - 10) / 2,
                                            (this.height + 128) / 2
                                                    - 30 - 1
                                                    + (21 + this.game.font.getGlyphHeight()) / 2
                                                    + 1
                                                    + (this.lastKey != -2 && this.lastKey != 56 ? 0 : 1),
                                            9, 6, -16, -2);
                                }
                                break;
                            case 1:
                                // Same layout for the start submenu, with the box widened to 110
                                // pixels.
                                this.panel.drawFrame(g, (this.width - 110) / 2,
                                        (this.height + 128) / 2 - 30 - 1
                                                - (21 - this.game.font.getGlyphHeight()) / 2,
                                        110, 21);
                                this.game.font.drawAligned(g, this.width / 2, (this.height + 128) / 2 - 30, this.saveSlots[this.selected], (byte) 1);
                                if (this.selected > 0) {
                                    g.drawImageFrameMirrored(16, (this.width - 10) / 2, (this.height + 128) / 2 - 30 - 1 - (21 - this.game.font.getGlyphHeight()) / 2 - 7 + (this.lastKey != -1 && this.lastKey != 50 ? 0 : 1), 9, 6, -16, -2, 2);
                                }

                                if (this.selected < this.saveSlots.length - 1) {
                                    g.drawImageFrame(16, (this.width - 10) / 2, (this.height + 128) / 2 - 30 - 1 + (21 + this.game.font.getGlyphHeight()) / 2 + 1 + (this.lastKey != -2 && this.lastKey != 56 ? 0 : 1), 9, 6, -16, -2);
                                }
                                break;
                            case 2:
                                // The stage picker works only after at least one story clear;
                                // otherwise a two-line locked notice is shown, and selectItem
                                // ignores this subMode.
                                if (this.game.storyClears > 0) {
                                    this.panel.drawFrame(g, (this.width - 120) / 2, (this.height + 128) / 2 - 30 - 1 - (21 - this.game.font.getGlyphHeight()) / 2, 120, 21);
                                    // Stage names are drawn left-aligned at a 10-pixel inset, not
                                    // centred, and the arrows here ignore lastKey.
                                    this.game.font.drawString(g, (this.width - 120) / 2 + 10, (this.height + 128) / 2 - 30, this.game.stageNames[this.selected]);
                                    if (this.selected > 0) {
                                        g.drawImageFrameMirrored(16, (this.width - 10) / 2, (this.height + 128) / 2 - 30 - 1 - (21 - this.game.font.getGlyphHeight()) / 2 - 7, 9, 6, -16, -2, 2);
                                    }
                                    if (this.selected < this.game.stageNames.length - 1) {
                                        g.drawImageFrame(16, (this.width - 10) / 2, (this.height + 128) / 2 - 30 - 1 + (21 + this.game.font.getGlyphHeight()) / 2 + 1, 9, 6, -16, -2);
                                    }
                                } else {
                                    this.panel.drawFrame(g, (this.width - 110) / 2, (this.height + 128) / 2 - 30 - 1 - (28 - this.game.font.getGlyphHeight()) / 2, 110, 28);
                                    this.game.font.drawString(g, (this.width - 110) / 2 + 13, (this.height + 128) / 2 - 33, "Finish story mode");
                                    this.game.font.drawString(g, (this.width - 110) / 2 + 13, (this.height + 128) / 2 - 25, "to unlock this.");
                                }
                                break;
                            case 3:
                                this.panel.drawFrame(g, (this.width - 100) / 2, (this.height + 128) / 2 - 15 - 37, 100, 37);
                                String[] warning = new String[]{"This will erase", "saved game,", "Are you sure?"};

                                for (int line = 0; line < warning.length; line++) {
                                    this.game.font
                                            .drawAligned(g, this.width / 2,
                                                    (this.height + 128) / 2 - 15 - 37 + 8 + 8 * line,
                                                    warning[line], (byte) 1);
                                }
                        }
                        break;
                    case 4:
                        // A 90-pixel title bar at the top, then a panel from y 20 down to 14
                        // pixels above the bottom, leaving room for the soft key row.
                        this.panel.drawFrame(g, (this.width - 90) / 2, 0, 90, 20);
                        g.resetClip();
                        this.panel.drawFrame(g, 0, 20, this.width, this.height - 20 - 14);
                        this.game.font.drawAligned(g, this.width / 2, 7, "Settings", (byte) 1);
                        this.game.font.drawAligned(g, this.width / 2 - 30, this.height / 2 - 31, "Difficulty", (byte) 1);
                        this.game.font.drawAligned(g, this.width / 2 + 25, this.height / 2 - 31, this.items[0], (byte) 1);
                        this.game.font.drawAligned(g, this.width / 2 - 30, this.height / 2 - 18, "Sound", (byte) 1);
                        this.game.font.drawAligned(g, this.width / 2 + 25, this.height / 2 - 18, this.items[1], (byte) 1);
                        this.game.font.drawAligned(g, this.width / 2 - 30, this.height / 2 - 5, "Vibration", (byte) 1);
                        this.game.font.drawAligned(g, this.width / 2 + 25, this.height / 2 - 5, this.items[2], (byte) 1);
                        // Each arrow y is 2 pixels above its row's text y; keyPressed keeps focus
                        // within 0..2.
                        switch (this.focus) {
                            case 0:
                                arrowY = this.height / 2 - 33;
                                break;
                            case 1:
                                arrowY = this.height / 2 - 20;
                                break;
                            case 2:
                                arrowY = this.height / 2 - 7;
                        }

                        // The left and right arrows frame the focused value, placed from half its
                        // measured width so they hug short and long values alike.
                        g.drawImageFrameMirrored(16, this.width / 2 + 25 - this.game.font.measureString(this.items[this.focus]) / 2 - 8, arrowY, 6, 9, -25, 0, 1);
                        g.drawImageFrame(16, this.width / 2 + 25 + this.game.font.measureString(this.items[this.focus]) / 2 + 3, arrowY, 6, 9, -25, 0);

                        // Every help line uses the x that centres the first line, so the block is
                        // left-aligned to it.
                        for (int line = 0; line < this.helpLines.length; line++) {
                            this.game.font
                                    .drawString(g, (this.width - this.game.font.measureString(this.helpLines[0])) / 2,
                                            this.height / 2 + 7 + line * 8,
                                            this.helpLines[line]);
                        }

                        this.drawSoftKeys(g);
                        break;
                    case 5:
                    case 6:
                        // Content is drawn only while the panel has not reported scrolled,
                        // matching the background condition above.
                        if (!this.panel.scrolled) {
                            this.panel.drawFrame(g, (this.width - 90) / 2, 0, 90, 20);
                            g.resetClip();
                            this.panel.drawFrame(g, 0, 20, this.width, this.height - 20 - 14);
                            this.panel.draw(g);
                            this.game.font.drawAligned(g, this.width / 2, 7, this.display.getSceneId() == 5 ? "Instructions" : "About", (byte) 1);
                            this.drawSoftKeys(g);
                        }
                        break;
                    case 7:
                    case 8:
                        // Text scrolls inside a 108-pixel box inset 10 pixels into the centred
                        // square.
                        this.panel.drawFrame(g, (this.width - 128) / 2 + 10, (this.height - 128) / 2 + 10, 108, 108);
                        this.panel.draw(g);
                        g.resetClip();
                        g.setDrawColor(-8114591);
                        // Covers text that has scrolled above the square with the background, then
                        // redraws the top 12 rows of image 2 so its strip hides lines leaving the
                        // view.
                        g.fillRect(0, 0, this.width, (this.height - 128) / 2);
                        g.setClip((this.width - 128) / 2, (this.height - 128) / 2, this.width, 20);
                        g.drawImageFrame(2, (this.width - 128) / 2, (this.height - 128) / 2, g.getImageWidth(2), 12, 0, 0);
                        g.resetClip();
                        if (this.display.getSceneId() == 8) {
                            // portraits scroll with the ending text and show only inside the frame
                            if (this.panel.scrollOffset + (this.height - 128) / 2 + 274 > (this.height - 128) / 2 + 20 && this.panel.scrollOffset + (this.height - 128) / 2 + 274 + 18 < (this.height + 128) / 2) {
                                g.drawImage(27, (this.width - 128) / 2 + 20, this.panel.scrollOffset + (this.height - 128) / 2 + 270);
                            }

                            if (this.panel.scrollOffset + (this.height - 128) / 2 + 301 > (this.height - 128) / 2 + 20 && this.panel.scrollOffset + (this.height - 128) / 2 + 301 + 18 < (this.height + 128) / 2) {
                                g.drawImage(28, (this.width - 128) / 2 + 20, this.panel.scrollOffset + (this.height - 128) / 2 + 297);
                            }

                            if (this.panel.scrollOffset + (this.height - 128) / 2 + 328 > (this.height - 128) / 2 + 20 && this.panel.scrollOffset + (this.height - 128) / 2 + 328 + 18 < (this.height + 128) / 2) {
                                g.drawImage(29, (this.width - 128) / 2 + 20, this.panel.scrollOffset + (this.height - 128) / 2 + 324);
                            }

                            if (this.panel.scrollOffset + (this.height - 128) / 2 + 355 > (this.height - 128) / 2 + 20 && this.panel.scrollOffset + (this.height - 128) / 2 + 355 + 18 < (this.height + 128) / 2) {
                                g.drawImage(30, (this.width - 128) / 2 + 20, this.panel.scrollOffset + (this.height - 128) / 2 + 351);
                            }

                            if (this.panel.scrollOffset + (this.height - 128) / 2 + 382 > (this.height - 128) / 2 + 20 && this.panel.scrollOffset + (this.height - 128) / 2 + 382 + 18 < (this.height + 128) / 2) {
                                g.drawImage(31, (this.width - 128) / 2 + 20, this.panel.scrollOffset + (this.height - 128) / 2 + 378);
                            }

                            if (this.panel.scrollOffset + (this.height - 128) / 2 + 409 > (this.height - 128) / 2 + 20 && this.panel.scrollOffset + (this.height - 128) / 2 + 409 + 18 < (this.height + 128) / 2) {
                                g.drawImage(32, (this.width - 128) / 2 + 20, this.panel.scrollOffset + (this.height - 128) / 2 + 405);
                            }

                            if (this.panel.scrollOffset + (this.height - 128) / 2 + 436 > (this.height - 128) / 2 + 20 && this.panel.scrollOffset + (this.height - 128) / 2 + 436 + 18 < (this.height + 128) / 2) {
                                g.drawImage(33, (this.width - 128) / 2 + 20, this.panel.scrollOffset + (this.height - 128) / 2 + 432);
                            }

                            if (this.panel.scrollOffset + (this.height - 128) / 2 + 463 > (this.height - 128) / 2 + 20 && this.panel.scrollOffset + (this.height - 128) / 2 + 463 + 18 < (this.height + 128) / 2) {
                                g.drawImage(34, (this.width - 128) / 2 + 20, this.panel.scrollOffset + (this.height - 128) / 2 + 459);
                            }

                            // Clips to the last 7 pixels of the frame (square top plus 111 to 118)
                            // and redraws it, so portraits crossing the lower edge are cut off by
                            // the frame.
                            g.setClip(0, (this.height - 128) / 2 + 10 + 128 - 20 - 7, this.width, 7);
                            this.panel.drawFrame(g, (this.width - 128) / 2 + 10, (this.height - 128) / 2 + 10, 108, 108);
                        }

                        // Scrolls 1 pixel per frame, or 4 while -2 or '8' is held; update ends the
                        // scene once the panel reports its end.
                        this.panel.scrollBy(-1 - (this.lastKey != 56 && this.lastKey != -2 ? 0 : 3));
                }

                g.resetClip();
                this.drawSoftKeys(g);
                break;
            case 10:
                // X offsets of the loading dots inside the 69-pixel box; the loops read the first
                // eight, 7 pixels apart from 10 to 59.
                int[] dotOffsets = new int[]{10, 17, 24, 31, 38, 45, 52, 59, 52, 45, 38, 31, 24, 17, 10, 17, 24, 31, 38, 45, 52, 59};
                g.setClip(0, 0, this.width, this.height);
                g.setDrawColor(-8114591);
                g.fillRect(0, 0, this.width, this.height);
                (new ListPanel()).drawFrame(g, (this.width - 69) / 2, (this.height - 59) / 2, 69, 59);
                g.setClip(0, 0, this.width, this.height);
                g.setDrawColor(-6458);

                // Each dot gets a 4-pixel outline, and the first also gets a larger 6-pixel one;
                // the fills below follow the same order, so the first dot stands out.
                for (int dot = 0; dot < 8; dot++) {
                    g.drawRect((this.width - 69) / 2 + dotOffsets[dot] - 2, (this.height - 59) / 2 + 33 - 2, 4, 4);
                }

                g.drawRect((this.width - 69) / 2 + dotOffsets[0] - 3, (this.height - 59) / 2 + 33 - 3, 6, 6);
                g.setDrawColor(-8114591);

                for (int dot = 0; dot < 8; dot++) {
                    g.fillRect((this.width - 69) / 2 + dotOffsets[dot] - 1, (this.height - 59) / 2 + 33 - 1, 3, 3);
                }

                g.fillRect((this.width - 69) / 2 + dotOffsets[0] - 2, (this.height - 59) / 2 + 33 - 2, 5, 5);
                // The caption sits 22 pixels into the box, above the dot row at 33.
                this.game.font.drawAligned(g, this.width / 2, (this.height - 59) / 2 + 22, "Loading", (byte) 1);
        }

    }

    /**
     * Lays out two 50x14 soft key buttons at the bottom corners: inside the centred 128-pixel
     * square for scenes 2, 3 and 8, and across the full screen otherwise.
     */
    public final void drawSoftKeys(SpriteSheet g) {
        int left;
        int barWidth;
        int bottom;
        switch (this.display.getSceneId()) {
            case 2:
            case 3:
            case 8:
                left = (this.width - 128) / 2;
                barWidth = 128;
                bottom = (this.height + 128) / 2;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            default:
                left = 0;
                barWidth = this.width;
                bottom = this.height;
        }

        // A label that measures 0 pixels, such as the empty string, skips its button entirely;
        // screens hide a soft key this way.
        if (this.game.font.measureString(this.leftLabel) != 0) {
            g.resetClip();
            g.setDrawColor(-3247447);
            g.fillRoundRect(left, bottom - 14, 50, 14, 8, 8);
            g.setDrawColor(-13432789);
            g.drawRoundRect(left, bottom - 14, 50, 14, 8, 8);
            // Text is centred in the 50-pixel button at x+25 and 5 pixels below its top.
            this.game.font.drawAligned(g, left + 25, bottom - 14 + 5, this.leftLabel, (byte) 1);
        }

        if (this.game.font.measureString(this.rightLabel) != 0) {
            g.resetClip();
            g.setDrawColor(-3247447);
            g.fillRoundRect(left + barWidth - 50, bottom - 14, 50, 14, 8, 8);
            g.setDrawColor(-13432789);
            g.drawRoundRect(left + barWidth - 50, bottom - 14, 50, 14, 8, 8);
            this.game.font.drawAligned(g, left + barWidth - 25, bottom - 14 + 5, this.rightLabel, (byte) 1);
        }

    }

    /**
     * Handles the cancel keys. In scene 3 it steps subMode back one level and calls requestStop
     * from the top level. Settings, instructions and about return to the main menu, and other
     * scenes ignore it.
     */
    public final void goBack() {
        switch (this.display.getSceneId()) {
            case 3:
                // Default labels for the submenus; the top-level branch replaces the right label
                // below.
                this.leftLabel = "Select";
                this.rightLabel = "Back";
                switch (this.subMode) {
                    case 0:
                        this.display.requestStop();
                        break;
                    case 1:
                        // Puts the cursor back on Start game by name, since its index depends on
                        // whether Resume is listed.
                        for (int index = 0; index < this.items.length; index++) {
                            if (this.items[index].equals("Start game")) {
                                this.selected = (byte) index;
                                break;
                            }
                        }

                        this.subMode = 0;
                        this.rightLabel = "Exit";
                        break;
                    case 2:
                    case 3:
                        // From the stage picker or erase prompt, returns to the start submenu on
                        // the entry that opened it, which selectItem stored in menuSelection; this
                        // also restores a Select label blanked for the locked picker.
                        this.subMode = 1;
                        this.selected = this.game.menuSelection;
                }
                break;
            case 4:
                // When settings are left with battleState 6, it becomes 4 and the loading scene
                // follows instead of the main menu.
                if (this.game.battleState == 6) {
                    this.game.battleState = 4;
                    this.display.changeScene((byte) 10);
                } else {
                    this.display.changeScene((byte) 3);
                }
                break;
            case 5:
            case 6:
                this.display.changeScene((byte) 3);
        }

    }

    /**
     * Handles the confirm keys. In scene 3 it runs the chosen entry for the current subMode, and
     * in settings it steps difficulty or toggles sound and vibration. In scenes 7 and 8 it skips
     * the scroll.
     */
    public final void selectItem() {
        switch (this.display.getSceneId()) {
            case 3:
                switch (this.subMode) {
                    case 0:
                        // menuSelection remembers the main list cursor so init can restore it when
                        // the menu returns.
                        String choice = this.items[this.selected];
                        this.game.menuSelection = this.selected;
                        if (choice.equals("Resume game")) {
                            this.game.battleState = 5;
                            this.display.changeScene((byte) 10);
                        } else if (choice.equals("Start game")) {
                            // Start game opens the start submenu on its first entry without
                            // changing scene.
                            this.subMode = 1;
                            this.selected = 0;
                            this.leftLabel = "Select";
                            this.rightLabel = "Back";
                        } else if (choice.equals("Settings")) {
                            this.display.changeScene((byte) 4);
                        } else if (choice.equals("Instructions")) {
                            this.display.changeScene((byte) 5);
                        } else if (choice.equals("About")) {
                            this.display.changeScene((byte) 6);
                        }
                        break;
                    case 1:
                        // menuSelection now holds the submenu index, which goBack uses to return
                        // from the picker or erase prompt; selected restarts at 0 for the next
                        // list.
                        String slot = this.saveSlots[this.selected];
                        this.game.menuSelection = this.selected;
                        this.selected = 0;
                        // The load entry is matched by rebuilding its label; savedStage is copied
                        // into stage before the loading scene.
                        if (slot.equals("Load game: Stage " + Math.abs(this.game.savedStage))) {
                            this.game.battleState = 3;
                            this.game.stage = this.game.savedStage;
                            this.display.changeScene((byte) 10);
                        } else if (slot.equals("Story mode")) {
                            // Story mode starts at stage 1 with the current difficulty copied into
                            // battleDifficulty, and shows the intro (scene 7) first.
                            this.game.playMode = 0;
                            this.game.battleState = 2;
                            this.game.battleDifficulty = this.game.difficulty;
                            this.game.stage = 1;
                            this.game.menuSelection = 0;
                            this.display.changeScene((byte) 7);
                        } else if (slot.equals("Erase save")) {
                            this.subMode = 3;
                            this.leftLabel = "Yes";
                            this.rightLabel = "No";
                        } else if (slot.equals("Free battles")) {
                            // Free battles opens the stage picker; with no story clear the Select
                            // label is blanked because the picker is locked.
                            this.subMode = 2;
                            if (this.game.storyClears <= 0) {
                                this.leftLabel = "";
                            }
                        }
                        break;
                    case 2:
                        if (this.game.storyClears > 0) {
                            this.game.playMode = 1;
                            this.game.battleDifficulty = this.game.difficulty;
                            this.game.battleState = 2;
                            // Stage numbers start at 1, so picker index 0 maps to stage 1.
                            this.game.stage = (byte) (this.selected + 1);
                            this.game.menuSelection = 0;
                            this.display.changeScene((byte) 10);
                        }
                        break;
                    case 3:
                        // Writes only when something is saved; either way the prompt closes back
                        // to the start submenu.
                        if (this.game.savedStage > 0 || this.game.progressSaved == 1) {
                            // overwrite both save records with a fresh state
                            byte[] record = new byte[429];
                            this.game.progressSaved = 0;
                            this.game.savedStage = 0;
                            this.game.stage = 1;
                            // Only the story clear count carries over: saved stage and progress
                            // flag are written as 0, bytes 3 and 4 as 1, and the rest of the 429
                            // bytes stay 0.
                            record[0] = this.game.storyClears;
                            record[1] = this.game.savedStage;
                            record[2] = this.game.progressSaved;
                            record[3] = 1;
                            record[4] = 1;
                            // The same bytes go to records 1 and 2 of the FB store.
                            RecordStoreUtil.setRecord("FB", 1, record);
                            RecordStoreUtil.setRecord("FB", 2, record);
                            // With the save gone the load entry disappears, and the cursor lands
                            // on Erase save, now the last of three entries.
                            this.saveSlots = new String[]{"Story mode", "Free battles", "Erase save"};
                            this.selected = (byte) (this.saveSlots.length - 1);
                        }

                        this.subMode = 1;
                        this.leftLabel = "Select";
                        this.rightLabel = "Back";
                }
                break;
            case 4:
                switch (this.focus) {
                    case 0:
                        // The limit is 1 + storyClears. With no clears only indexes 0 and 1 can be
                        // reached; with two or more, index 3 is reachable and the clamp keeps it
                        // from going higher.
                        if (this.game.difficulty < this.difficultyNames.length - 3
                                + this.game.storyClears) {
                            ++this.game.difficulty;
                            if (this.game.difficulty > 3) {
                                this.game.difficulty = 3;
                            }
                            this.items[0] = this.difficultyNames[this.game.difficulty];
                        }
                        break;
                    case 1:
                        // Playback stops first; switching sound on restarts track 0 looping, and
                        // switching it off leaves it stopped.
                        SoundManager.stopAll();
                        if (SoundManager.isSoundOn()) {
                            this.items[1] = "Off";
                            SoundManager.setSoundOn(false);
                        } else {
                            this.items[1] = "On";
                            SoundManager.setSoundOn(true);
                            SoundManager.playTrack(0, true);
                        }
                        break;
                    case 2:
                        if (SoundManager.isVibrationOn()) {
                            this.items[2] = "Off";
                            SoundManager.setVibrationOn(false);
                        } else {
                            this.items[2] = "On";
                            SoundManager.setVibrationOn(true);
                            // Vibrates once right after vibration is switched on.
                            SoundManager.vibrate();
                        }
                }
                break;
            case 7:
                this.display.changeScene((byte) 10);
                break;
            case 8:
                this.display.changeScene((byte) 3);
        }

    }

    /**
     * Fills game.stageNames from resources: "/#" holds the stage count as one byte, and "/1", "/2"
     * and so on each hold a UTF name. Each name gets a two-digit prefix, so stage 7 becomes "07. "
     * plus its name and stage 12 "12. ".
     */
    public final void loadStageNames() {
        // Starts empty so a failure before the count is read leaves an empty array instead of
        // earlier names.
        this.game.stageNames = new String[0];
        try {
            DataInputStream stream;
            byte count = (stream = RecordStoreUtil.openResource("/#")).readByte();
            stream.close();
            // A negative count byte makes this allocation throw, and the catch below keeps the
            // empty array set above.
            this.game.stageNames = new String[count];

            for (int stage = 1; stage < count + 1; ++stage) {
                DataInputStream entry = RecordStoreUtil.openResource("/" + stage);
                this.game.stageNames[stage - 1] = ((stage < 10 ? "0" : "") + stage) + ". "
                        + entry.readUTF();
                entry.close();
            }

            System.gc();
        } catch (Exception e) {
            // unreadable stage resources leave the names empty or partly filled
        }

    }
}
