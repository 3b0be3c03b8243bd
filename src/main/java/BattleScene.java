/*
 * Runs one turn-based battle on a tile map, from loading a stage to its closing text, for two
 * sides held in playerUnits and enemyUnits. Each frame, paint draws the map, units and panels, and
 * it also advances tick, the cursor, the walk along a path and the hit animations. update drives a
 * scene state machine, with phase as the sub-state inside a turn, and keyPressed feeds player
 * input into the same steps through confirmAction. The enemy side is planned in update while scene
 * is 12, and the plan is then replayed through the same confirmAction calls a player's keys would
 * make. Occupancy lives in playerGrid and enemyGrid, and reach is computed into the shared
 * moveRange window by markMoveRange, so each caller must read moveRange and mapOffsetX/Y before
 * the next call replaces them. Progress goes to two records of the FB store through saveGame and
 * loadGame.
 */
import java.io.DataInputStream;

/**
 * All state is in public fields shared by the methods. Callers drive the class through init,
 * update, keyPressed, keyReleased, pause and paint, and those reach the other methods. A unit is
 * named everywhere by its side plus its slot. The slot is the unit's index in playerUnits or
 * enemyUnits, and the same number is copied into Creature.slot and into the occupancy grids.
 */
public final class BattleScene implements Renderer
{
    /**
     * Settings and progress shared with the rest of the program. battleState gates ticking and
     * input: 1 and 2 run the battle and 6 is the pause menu opened by pause(). stage, playMode and
     * progressSaved steer loading, progression and saving.
     */
    public SaveData game;
    /**
     * Gives the screen size, the image view (getView) used to load and release images, and
     * changeScene, which this class calls to leave the battle.
     */
    public GameScreen canvas;

    /**
     * Pixel position of the view's top-left corner on the map. centerCameraOn and the scrolling
     * code in paint keep cameraX between -16 and mapWidth*16 - screenWidth + 16, and cameraY
     * between -16 and mapHeight*16 - screenHeight + 32.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Taken once from canvas in the constructor and used for every layout computation after that.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Frame counter. paint increments it only while battleState is 1 or 2, so every timer stored
     * as a tick stamp (sceneStartTick, actionTick, inputTick, deathTick, effectTick, selectTick)
     * stands still while the battle is paused.
     */
    public int tick;
    /**
     * Cursor position in map pixels. It rests on multiples of 16 and sits 8 off while a half step
     * of scrolling is under way. cursorX / 16 and cursorY / 16 give the tile that confirmAction
     * and the panels read from the grids.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Sub-state inside scenes 6 and 12. The values are 0 free cursor, 3 command menu, 4 choosing a
     * move tile, 5 walking the path, 6 menu after a move, 7 choosing an attack target, 8 attack,
     * 22 counterattack, 9 showing a level change, 10 skill list, 11 choosing a skill target, 12
     * skill resolving and 13 status page. While battleState is 6, values 15 to 20 mark pages of
     * the pause menu.
     */
    public byte phase;
    /**
     * The phase that a cancel from the attack-target or skill-list phase returns to.
     * confirmAction(1) stores 3 or 6 here, depending on whether the unit has already moved.
     */
    public byte prevPhase;

    /**
     * Highlighted command. It indexes commands and commandEnabled and is also the value
     * confirmAction(1) dispatches on, so all three must keep the same order.
     */
    public byte menuIndex;
    public String[] commands = {
        "Move", "Attack", "Magic", "Rest", "Status", "Turn ends"
    };
    /**
     * Runs parallel to commands, with 1 meaning selectable; menu keys skip entries at 0. Move and
     * Attack change as a unit is picked or moves, Magic follows whether any skill is learned, and
     * entries 3 to 5 are never changed in this class.
     */
    public byte[] commandEnabled = {
        1, 0, 1, 1, 1, 1
    };
    /**
     * The length of this array, 6, also bounds how many turns scene 21 is shown at the start of
     * the player turn on stage 1 in playMode 0.
     */
    public String[] helpTexts = {
        "Press # to confirm.\nPress 0 to cancel.\n\nPress right soft key for game menu.",
        "Apply attack only if the enemy stands in your active sphere.",
        "Apply magic on your warriors, the enemies and even on yourself! MP retrieved after the turn break.",
        "Select a warrior and press 0 to browse his brief status.",
        "Select 'rest' command and HP retrieved.",
        "Get level up once the EXP reaches 100."
    };

    /**
     * Scroll keys. currentKey is the key held now and is cleared by keyReleased. lastKey is the
     * latest press and is cleared after each cursor step. pendingKey is a direction kept until the
     * cursor lands on a tile boundary. paint ORs the three to choose a direction.
     */
    public int lastKey;
    public int currentKey;
    public int pendingKey;
    /**
     * Tick stamp of the current animation. The walk in phase 5 indexes path by tick - actionTick,
     * and hit animations count from it. Key presses outside phases 5, 8, 12 and 22 also reset it,
     * which makes the cursor take 8-pixel steps for the next 7 ticks.
     */
    public int actionTick;
    /**
     * Tick of the last key press or scroll step. The terrain panel appears 12 ticks after it, and
     * a half-finished scroll snaps back to a tile 3 ticks after it.
     */
    public int inputTick;
    /**
     * Turn number. It is set to 1 on a fresh load and goes up when the enemy side runs out of
     * units to move. It is saved in header byte 6 and compared with winCondition and
     * Creature.startTurn, and at 120 or more it ends the battle through scene 15.
     */
    public byte turn;
    /**
     * Index of the acting unit in the array of the side whose turn it is. evaluateTile also
     * compares it against grid slots.
     */
    public int activeUnit;
    /**
     * One value per entry of targets: negative for HP lost, positive for HP gained. It is rolled
     * when the action is confirmed and is only added to HP later by update, once the animation has
     * finished.
     */
    public int[] damages;
    /**
     * Five level-change markers: entries 0 to 3 belong to the targets and entry 4 to the acting
     * unit. Any entry at 1 sends phase to 9, so the change can be shown before play goes on.
     */
    public byte[] effectFlags;
    /**
     * Reach window filled by markMoveRange. A cell at -100 cannot be reached; any other value is
     * what remains of the range on reaching that cell. Every markMoveRange or hasTargetInRange
     * call replaces the window, so read it before the next such call.
     */
    public byte[][] moveRange;
    /**
     * Tiles as {column, row}, from the first step after the start tile to the destination.
     * computePath fills it, and paint moves the unit along it one entry per tick.
     */
    public byte[][] path;
    /**
     * Map tile of moveRange[0][0]. mapOffsetX and mapOffsetY only mean something together with the
     * moveRange they were computed with.
     */
    public int mapOffsetX;
    public int mapOffsetY;
    /**
     * paint sets it once the hit animation and floating number are done. It is also set up front
     * when no counterattack is possible. update waits on it in phases 8, 12 and 22 before it
     * applies the result.
     */
    public boolean actionDone;
    /**
     * Slots of the units an action hits. targetSides holds, for each entry, 0 for playerUnits or 1
     * for enemyUnits.
     */
    public byte[] targets;
    public byte[] targetSides;
    /**
     * AI destination as a tile {column, row}. targetPos is the unit position being aimed at, in
     * pixels; both reach confirmAction only through the cursor, which update moves onto them.
     */
    public int[] targetTile;
    public int[] targetPos;
    /**
     * Index into skillData picked by the AI. Before the skill is cast, update turns it back into a
     * position in skillList and stores that position in selection.
     */
    public int chosenSkill;
    /**
     * Occupancy by tile [row][column]: the slot of the player unit standing there, or -1 when
     * empty. enemyGrid does the same for enemyUnits. Apart from their setup in update, only
     * updateOccupancy writes to them.
     */
    public byte[][] playerGrid;
    public byte[][] enemyGrid;
    /**
     * Top-level state. 0 to 2 are loading, 3 the opening dialog, 4 and 5 wait for a key, 6 the
     * player turn, 8 the end of the player turn, 12 the enemy turn and 14 the end of the enemy
     * turn. 15 and 17 lead to the retry prompt 19, 16 leads to the closing text 18, and 21 shows
     * the help popup.
     */
    public byte scene;
    /**
     * Tick at which the current scene began. Keys in scene 6 and enemy actions in scene 12 wait 5
     * ticks past it, and scenes 15, 16 and 17 wait 6 ticks.
     */
    public int sceneStartTick;
    /**
     * -1 while the current enemy unit still needs planning. update sets it to the current tick
     * once the unit is planned and sets it back to -1 when the unit hands over to the next one.
     */
    public int selectTick;
    /**
     * Tick of the latest knockout. paint turns status 3 into 4 once 6 ticks have passed since
     * then.
     */
    public int deathTick;
    public int effectTick;
    /**
     * Shared counter with three uses: the loading-screen step (0 to 21) in scenes 0 to 2, the
     * position in skillList while a skill is chosen and used, and a scratch unit slot during enemy
     * planning. A change to one use must allow for the other two.
     */
    public int selection;
    /**
     * Row of the highlighted skill inside the visible part of the list, 0 to 3. It moves with
     * selection until it reaches an edge. skillCount is the number of skills the active unit has
     * learned.
     */
    public byte skillCursor;
    public byte skillCount;
    /**
     * Pause-menu item, 0 to 6, while battleState is 6. Before a jump to another canvas scene it
     * stores the current scene instead, and update restores that scene in scene 2.
     */
    public byte pauseChoice;
    /**
     * Current line of dialogLines in scenes 3 and 18. In the skill list it is -1, or the selected
     * position after a skill was refused for lack of MP.
     */
    public byte messageIndex;
    /**
     * Grow-in animation for highlighted tiles. markMoveRange sets it to -3 in scene 6 and each
     * drawHighlights call adds 1 until it reaches 0. Tiles are drawn 16 + 2*value pixels wide and
     * centred, so they grow from 10 to 16 pixels over three frames.
     */
    public byte highlightPhase;
    /**
     * Ids of the skills the active unit has learned, in skillLevels order. It is non-null from the
     * moment the skill list opens until the skill has been applied or the list is cancelled.
     */
    public int[] skillList;
    /**
     * Pixel position before the last move. A cancel from the menu in phase 6 puts the unit back
     * here.
     */
    public int undoX;
    public int undoY;
    /**
     * Set to 0 when the object is built and on each stage load. It is stored in save header byte 8
     * and restored by loadGame for modes other than 1.
     */
    public byte chapterFlag;

    /**
     * Scrolling text panel that shows the class description on the status page. Keys in phase 13
     * scroll it by 8.
     */
    public ListPanel windowPanel;

    /**
     * The tables from here to skillDescriptions come from the /# resource through loadGameData.
     * The stage fields after them come from the stage resource through loadStage.
     */
    public byte stageCount;
    /**
     * Number of frames across and down in unit images 0 and 1. One frame's size is the image size
     * divided by these counts.
     */
    public int[] tileSize;
    public int[] iconSize;
    /**
     * sheetSize[0] is the number of sprite columns in terrain image 12. It turns a terrain sprite
     * index into a column (index % columns) and a row (index / columns).
     */
    public int[] sheetSize;
    /**
     * Level cutoffs. getAttackRange counts how far a unit's level has passed them to pick its
     * attack range code.
     */
    public byte[] levelThresholds;
    /**
     * Per terrain kind: [0] is the movement cost (99 is shown as --), [1] is a percent bonus
     * applied to the strength and defence of a unit standing there, and [2] is the sprite index in
     * image 12.
     */
    public byte[][] terrainInfo;
    /**
     * Per rule: [0] is the tile kind that gets edges, [1] is the neighbour kind that triggers them
     * (or -1 for any different kind), and [2] is the image holding the edge pieces.
     */
    public int[][] edgeRules;
    public String[] classNames;
    /**
     * Per unit type: [0] is the first icon frame, [1] to [4] are base HP, MP, strength and defence
     * scaled by level in computeUnitStats, [5] is movement, and [6] is the attack animation index.
     */
    public int[][] unitStats;
    /**
     * Per unit type, levelThresholds.length + 1 range codes for markMoveRange mode 3, so the tier
     * returned by getAttackRange always has an entry.
     */
    public byte[][] attackRanges;
    /**
     * Parallel per unit type: skillIds[type][i] counts as learned once the level reaches
     * skillLevels[type][i].
     */
    public byte[][] skillIds;
    public byte[][] skillLevels;
    public String[] classDescriptions;
    /**
     * Parallel per animation: the drawing style drawUnitAnimation uses and the image id it draws.
     */
    public byte[] animationTypes;
    public byte[] animationIds;
    public String[] skillNames;
    /**
     * Per skill: [0] is the MP cost as a percent of maximum MP, [1] is 0 for one tile or 1 for a
     * 2x2 area, [2] is the effect kind handled by applySkill, and [3] is the animation index.
     */
    public byte[][] skillData;
    public String[] skillDescriptions;
    /**
     * Dialog text with one flag per line. A flag of 8 points the camera at the first enemy of type
     * 7. Scene 16 replaces both arrays with the stage's closing text.
     */
    public String[] dialogLines;
    public byte[] dialogFlags;
    public String stageName;
    /**
     * Stage-end rule read by checkStageEnd. -1 and -2 choose a check; any other value is a turn
     * limit.
     */
    public byte winCondition;
    /**
     * Objective rectangle in tiles, edges included, used when winCondition is -2.
     */
    public int objectiveLeft;
    public int objectiveTop;
    public int objectiveRight;
    public int objectiveBottom;
    /**
     * Player units are given at least baseLevel / 10 experience. For example, a baseLevel of 3000
     * gives 300 experience, which is level 3.
     */
    public short baseLevel;
    /**
     * Terrain kind per tile as [row][column]. Each value indexes terrainInfo, and every row has
     * the width read from the stage file.
     */
    public byte[][] mapTiles;
    /**
     * The two sides. tint 0 marks playerUnits and tint 1 enemyUnits, and a unit's slot equals its
     * index in its array.
     */
    public Creature[] playerUnits;
    public Creature[] enemyUnits;

    /**
     * Keeps the screen and the save data, reads the canvas size once and starts with no reach
     * window. The battle data itself is loaded later, in update's scene 1.
     */
    public BattleScene(GameScreen screen, SaveData save)
    {
        chapterFlag = 0;
        this.canvas = screen;
        this.game = save;
        moveRange = null;
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        windowPanel = new ListPanel();
    }

    /**
     * Restarts the scene machine at scene 0, from which update goes through loading. selectTick -1
     * makes the next enemy unit plan afresh.
     */
    public final void init()
    {
        phase = 0;
        scene = 0;
        sceneStartTick = tick;
        selectTick = -1;
        selection = 0;
    }

    /**
     * Opens the pause menu by simulating key -7, unless the game is already paused. The key
     * handler only acts on it in scene 6, in phase 0, with battleState 1.
     */
    public final void pause()
    {
        if (game.battleState != 6) {
            keyPressed(-7);
        }
    }

    /**
     * Rebuilds the stats from the level (experience / 100) and sets HP and MP to the new maximums,
     * so every level change also refills both.
     */
    public final void updateUnitStats(Creature unit)
    {
        unit.stats = computeUnitStats(unit.type, unit.experience / 100);
        unit.hp = unit.stats[0];
        unit.mp = unit.stats[1];
    }

    /**
     * Advances the battle one step for the current scene. Scenes 0 to 2, 8, 14 and 15 to 17 are
     * handled inside the switch and return. Only scenes 6 and 12 reach the phase handlers after
     * it, which finish movement, attacks, counterattacks and skills for both sides.
     */
    public final void update()
    {
        // Aliases for the side on turn. By default the players act (sideFirst, gridA) against the
        // enemies (foe, gridB). sideSecond is the side whose turn ends, and only scenes 8 and 14
        // set it.
        Creature[] sideFirst = playerUnits;
        Creature[] foe = enemyUnits;
        Creature[] sideFirst2 = playerUnits;
        Creature[] sideSecond = playerUnits;
        byte[][] gridA = playerGrid;
        byte[][] gridB = enemyGrid;
        switch (scene) {
            // In the enemy turn every alias is swapped, so the same phase code serves both sides.
            case 12:
                sideFirst = enemyUnits;
                foe = playerUnits;
                sideFirst2 = enemyUnits;
                gridA = enemyGrid;
                gridB = playerGrid;
                break;
            default:
                break;
        }
        switch (scene) {
            // Resets the loading-animation counter that scene 2 waits on.
            case 0:
                selection = 0;
                scene = 1;
                return;

            case 1: {
                // battleState 4 or 5 skips the whole reload and keeps the battle as it was. Any
                // other state rebuilds the battle from the resources.
                if (game.battleState != 4 && game.battleState != 5) {
                    // References are dropped before System.gc, so the old map and units can be
                    // collected before the new ones are read.
                    mapTiles = null;
                    playerUnits = null;
                    enemyUnits = null;
                    System.gc();
                    loadGameData();
                    loadStage(game.stage);
                    chapterFlag = 0;
                    turn = 1;
                    // Both occupancy grids take the map's shape and are filled with -1 for empty.
                    // The inner loops use row 0's width because every row has the same width.
                    playerGrid = new byte[mapTiles.length][];
                    for (int row = 0; row < playerGrid.length; row++) {
                        playerGrid[row] = new byte[mapTiles[row].length];
                        for (int col = 0; col < playerGrid[0].length; col++) {
                            playerGrid[row][col] = -1;
                        }
                    }
                    enemyGrid = new byte[mapTiles.length][];
                    for (int row = 0; row < enemyGrid.length; row++) {
                        enemyGrid[row] = new byte[mapTiles[row].length];
                        for (int col = 0; col < enemyGrid[0].length; col++) {
                            enemyGrid[row][col] = -1;
                        }
                    }
                    // With progress saved, record 2 replaces the stage's own player units with the
                    // carried-over party.
                    if (game.progressSaved == 1) {
                        loadGame((byte) 1);
                    }
                    // allyExp totals the party's experience for the enemy scaling below.
                    int allyExp = 0;
                    // Prepares each player unit. Its slot becomes its index, and units not at
                    // status 4 or 5 become ready (1). Experience is raised to at least baseLevel /
                    // 10, or set to it on a fresh game, and stats are then recomputed.
                    for (int idx = 0; idx < playerUnits.length; idx++) {
                        playerUnits[idx].slot = (byte) idx;
                        if (playerUnits[idx].status != 4 && playerUnits[idx].status != 5) {
                            playerUnits[idx].status = 1;
                        }
                        if (game.progressSaved == 0 || playerUnits[idx].experience < baseLevel / 10) {
                            playerUnits[idx].experience = baseLevel / 10;
                        }
                        updateUnitStats(playerUnits[idx]);
                        // A knockedOut flag carried over from the last stage halves the starting
                        // HP, so a maximum of 41 gives 20. The flag is then cleared.
                        playerUnits[idx].hp = playerUnits[idx].stats[0] / (playerUnits[idx].knockedOut ? 2 : 1);
                        allyExp += playerUnits[idx].experience;
                        playerUnits[idx].knockedOut = false;
                    }
                    // Difficulty shifts enemy experience: 0 takes away 200 (two levels), 2 adds
                    // 100, 3 adds 200, and any other value adds nothing.
                    int enemyBonus = 0;
                    switch (game.battleDifficulty) {
                        case 0:
                            enemyBonus = -200;
                            break;
                        case 2:
                            enemyBonus = 100;
                            break;
                        case 3:
                            enemyBonus = 200;
                            break;
                        default:
                            break;
                    }
                    for (int idx = 0; idx < enemyUnits.length; idx++) {
                        enemyUnits[idx].slot = (byte) idx;
                        if (enemyUnits[idx].status != 4) {
                            enemyUnits[idx].status = 0;
                        }
                        // Enemies are scaled to the party. Their experience moves by the party
                        // average minus baseLevel / 10, plus the difficulty bonus, and is then
                        // held to 0..9900. Example: base 300, party average 450 and an enemy at
                        // 500 on difficulty 2 give 500 + 150 + 100 = 750, which is level 7.
                        enemyUnits[idx].experience = enemyUnits[idx].experience + (allyExp / playerUnits.length - baseLevel / 10) + enemyBonus;
                        if (enemyUnits[idx].experience < 0) {
                            enemyUnits[idx].experience = 0;
                        } else if (enemyUnits[idx].experience > 9900) {
                            enemyUnits[idx].experience = 9900;
                        }
                        updateUnitStats(enemyUnits[idx]);
                        // The sight arrays must exist before the updateOccupancy calls below,
                        // because those calls write into them. foesInSight has 15 entries to match
                        // the 15 player slots of the save layout.
                        enemyUnits[idx].alliesInSight = new byte[enemyUnits.length];
                        enemyUnits[idx].foesInSight = new byte[15];
                    }
                    // battleState 3 then loads the full save from record 1, which also restores
                    // the enemies and the turn.
                    if (game.battleState == 3) {
                        loadGame((byte) 2);
                    }
                    // The sight lists start empty (-1) and are filled by the updateOccupancy calls
                    // that follow.
                    for (int idx = 0; idx < enemyUnits.length; idx++) {
                        for (int col = 0; col < enemyUnits[idx].foesInSight.length; col++) {
                            enemyUnits[idx].foesInSight[col] = -1;
                        }
                        for (int col = 0; col < enemyUnits[idx].alliesInSight.length; col++) {
                            enemyUnits[idx].alliesInSight[col] = -1;
                        }
                    }
                    // Players at status 5 are kept off the map. updateOccupancy itself leaves
                    // units at status 3 or 4 off the grid.
                    for (int idx = 0; idx < playerUnits.length; idx++) {
                        if (playerUnits[idx].status != 5) {
                            updateOccupancy(playerUnits[idx]);
                        }
                    }
                    for (int idx = 0; idx < enemyUnits.length; idx++) {
                        updateOccupancy(enemyUnits[idx]);
                    }
                    // Puts the cursor at the screen's focus point. centerCameraOn keeps this
                    // on-screen offset whenever it moves the view.
                    cursorX = (screenWidth - 16) / 2;
                    cursorY = (screenHeight - 16 - 22) / 2;
                    cameraX = 0;
                    cameraY = 0;
                    phase = 0;
                    centerCameraOn(new int[] {playerUnits[0].posX, playerUnits[0].posY});
                    // Writes the freshly prepared party to record 2 at once.
                    saveGame((byte) 1);
                }
                // Images 0, 1, 12 and 15 are the unit layers, the terrain sheet and the highlight
                // sheet that paint uses on every battle frame.
                int[] preloadImages = {0, 1, 12, 15};
                for (int idx = 0; idx < preloadImages.length; idx++) {
                    canvas.getView().loadImage(preloadImages[idx]);
                }
                scene = 2;
                return;
            }

            case 2:
                // Waits until paint has run the loading animation to its last step, selection 21,
                // which takes at least 21 painted frames.
                if (selection == 21) {
                    SoundManager.stopAll();
                    // A freshly loaded battle starts track 2. It then goes to the opening dialog
                    // (story mode with battleState 2) or straight to scene 4 with phase 15.
                    if (game.battleState != 4 && game.battleState != 5) {
                        SoundManager.playTrack(2, true);
                        if (game.playMode == 0 && game.battleState == 2) {
                            scene = 3;
                            messageIndex = 0;
                            // If the first line is flagged 8, the view opens on the first enemy of
                            // type 7; otherwise it opens on the first player unit.
                            if (dialogFlags[messageIndex] == 8) {
                                for (int idx = 0; idx < enemyUnits.length; idx++) {
                                    if (enemyUnits[idx].type == 7) {
                                        centerCameraOn(new int[] {enemyUnits[idx].posX, enemyUnits[idx].posY});
                                        return;
                                    }
                                }
                                return;
                            }
                            centerCameraOn(new int[] {playerUnits[0].posX, playerUnits[0].posY});
                            return;
                        }
                        scene = 4;
                        phase = 15;
                        return;
                    }
                    // Coming back with battleState 4 or 5, the scene kept in pauseChoice before
                    // leaving resumes, with the music of that side's turn.
                    scene = pauseChoice;
                    sceneStartTick = tick;
                    game.battleState = 1;
                    if (scene == 12) {
                        SoundManager.playTrack(1, true);
                        return;
                    }
                    SoundManager.playTrack(2, true);
                    return;
                }
                return;

            case 6:
                break;

            // End of a side's turn: scene 8 ends the players' turn and scene 14 the enemies'. This
            // step autosaves the party, lets the finished side recover, plans the enemy units when
            // they are about to move, resets statuses and hands the turn over.
            case 8:
            case 14:
                sceneStartTick = tick;
                saveGame((byte) 1);
                // For this step sideFirst becomes the side about to move and sideSecond the side
                // that has just finished.
                switch (scene) {
                    case 8:
                        SoundManager.stopAll();
                        sideFirst = enemyUnits;
                        foe = playerUnits;
                        sideSecond = playerUnits;
                        break;
                    case 14:
                        SoundManager.stopAll();
                        sideSecond = enemyUnits;
                        sideFirst = playerUnits;
                        break;
                    default:
                        break;
                }
                // The side whose turn just ended recovers MP, and HP/MP when it did not act
                for (int idx = 0; idx < sideSecond.length; idx++) {
                    // Living units of the finished side get 10% of max MP. Those still at status 1
                    // (they never acted) and awake also get 15% of max HP and 15% more MP, both
                    // capped. Example: max MP 40 gives 4, plus 6 more for an idle unit.
                    if (sideSecond[idx].status != 3 && sideSecond[idx].status != 4) {
                        sideSecond[idx].mp += sideSecond[idx].stats[1] * 10 / 100;
                        if (sideSecond[idx].status == 1 && sideSecond[idx].sleepTurns <= 0) {
                            sideSecond[idx].hp += sideSecond[idx].stats[0] * 15 / 100;
                            sideSecond[idx].mp += sideSecond[idx].stats[1] * 15 / 100;
                        }
                        if (sideSecond[idx].hp > sideSecond[idx].stats[0]) {
                            sideSecond[idx].hp = sideSecond[idx].stats[0];
                        }
                        if (sideSecond[idx].mp > sideSecond[idx].stats[1]) {
                            sideSecond[idx].mp = sideSecond[idx].stats[1];
                        }
                        // Sleep wears off one turn at a time, counted at the end of the sleeper's
                        // own side's turn.
                        if (sideSecond[idx].sleepTurns > 0) {
                            sideSecond[idx].sleepTurns--;
                        }
                    }
                }
                // Plans are made only for enemy units, just before their turn begins. Player units
                // keep whatever plan field they had.
                if (scene != 14) {
                    for (int idx = 0; idx < sideFirst.length; idx++) {
                        // Plan codes set here: 2 asleep, 3 waiting for startTurn at full HP, 5
                        // heal itself, 6 retreat. Plan 0 leaves the choice to the planning in
                        // scene 12.
                        sideFirst[idx].plan = 0;
                        if (sideFirst[idx].status != 3 && sideFirst[idx].status != 4) {
                            if (sideFirst[idx].sleepTurns > 0) {
                                sideFirst[idx].plan = 2;
                            } else if (sideFirst[idx].targetX >= 0 && sideFirst[idx].targetY >= 0 && sideFirst[idx].startTurn > turn
                                    && sideFirst[idx].hp == sideFirst[idx].stats[0]) {
                                // A unit with a destination that is not due yet, and with full HP,
                                // waits. Scene 12 later turns plan 3 into resting.
                                sideFirst[idx].plan = 3;
                            } else if (sideFirst[idx].hp != sideFirst[idx].stats[0] && sideFirst[idx].hp
                                    + calculateAttackDamage(sideFirst[idx], foe[0], evaluateTile(foe[0], new int[] {
                                        sideFirst[idx].posX / 16, sideFirst[idx].posY / 16
                                    }), (byte) 0) <= 0) {
                                // A damaged unit that one attack from the first opposing unit
                                // could finish heals itself if it has learned and can afford a
                                // healing skill (plan 5); otherwise it retreats (plan 6). The test
                                // uses a random damage roll.
                                int canSkill = 0;
                                byte skillOk = findSkill(sideFirst[idx], (byte) 0);
                                if (-1 != skillOk && sideFirst[idx].mp >= skillData[skillOk][0] * sideFirst[idx].stats[1] / 100) {
                                    canSkill = 1;
                                }
                                if (canSkill != 0) {
                                    sideFirst[idx].plan = 5;
                                } else {
                                    sideFirst[idx].plan = 6;
                                }
                            }
                        }
                    }
                }
                // activeUnit becomes the first living unit of the new side, or 0 when none is
                // alive.
                activeUnit = -1;
                // The finished side's ready (1) and acted (2) units go idle (0). The new side's
                // idle living units become ready.
                for (int idx = 0; idx < sideSecond.length; idx++) {
                    if (sideSecond[idx].status == 2 || sideSecond[idx].status == 1) {
                        sideSecond[idx].status = 0;
                    }
                }
                for (int idx = 0; idx < sideFirst.length; idx++) {
                    if (sideFirst[idx].status != 3 && sideFirst[idx].status != 4) {
                        if (activeUnit == -1) {
                            activeUnit = idx;
                        }
                        if (sideFirst[idx].status == 0) {
                            sideFirst[idx].status = 1;
                        }
                    }
                }
                if (activeUnit == -1) {
                    activeUnit = 0;
                }
                phase = 0;
                sceneStartTick = tick;
                // The enemy turn starts with track 1. A new player turn shows the help popup on
                // stage 1 in playMode 0 for the first helpTexts.length turns, and centres the view
                // on the first living player unit.
                switch (scene) {
                    case 8:
                        SoundManager.stopAll();
                        scene = 12;
                        SoundManager.playTrack(1, true);
                        break;
                    case 14:
                        SoundManager.stopAll();
                        if (turn <= helpTexts.length && game.playMode == 0 && game.stage == 1) {
                            scene = 21;
                        } else {
                            scene = 6;
                        }
                        SoundManager.playTrack(2, true);
                        centerCameraOn(new int[] {sideFirst[activeUnit].posX, sideFirst[activeUnit].posY});
                        break;
                    default:
                        break;
                }
                // checkStageEnd may replace the scene just chosen, for example with 8 when no
                // player unit can act.
                checkStageEnd();
                return;

            case 12: {
                // The enemy turn runs only while the battle is not paused and only once 5 ticks
                // have passed since the turn began.
                if (game.battleState != 1 && game.battleState != 2 || tick - sceneStartTick <= 5) {
                    return;
                }
                int menuChoice = 3;
                // In phases 8, 9, 12 and 22 an action is still resolving, and the phase handlers
                // below finish it first.
                if (phase != 9 && phase != 8 && phase != 12 && phase != 22) {
                    int endFlag = 0;
                    if (selectTick < 0) {
                        // Skips units that have acted (2) or are down (3, 4). Running past the end
                        // of the array ends the enemy turn: scene becomes 14 and turn goes up by
                        // 1.
                        while (sideFirst[activeUnit].status == 2 || sideFirst[activeUnit].status == 4 || sideFirst[activeUnit].status == 3) {
                            activeUnit++;
                            if (activeUnit != sideFirst.length) {
                                continue;
                            }
                            activeUnit = 0;
                            if (scene == 12) {
                                scene = 14;
                                turn++;
                            }
                            endFlag = 1;
                            break;
                        }
                        if (endFlag != 0) {
                            return;
                        }
                        // The camera, and the cursor with it, moves to the unit, so
                        // confirmAction(0) later finds the unit under the cursor.
                        centerCameraOn(new int[] {sideFirst[activeUnit].posX, sideFirst[activeUnit].posY});
                        // Planning for a unit that is awake. It first gathers who it could reach,
                        // then picks a plan code and a destination.
                        if (sideFirst[activeUnit].plan != 2) {
                            // Allies reachable by a supporting skill, now or after moving
                            byte[] moveTargets = new byte[0];
                            // Allies in reach of a support skill: moveTargets from where the unit
                            // stands, moveSides from any free tile it could move to, with no
                            // repeats.
                            byte[] moveSides = new byte[sideFirst2.length];
                            int moveCount = 0;
                            byte moveSkill;
                            // Takes the first skill found among healing (kind 0), waking (kind 1)
                            // and single-target offensive (kind 2) skills. Here the result only
                            // decides whether allies are worth collecting.
                            if ((moveSkill = findSkill(sideFirst[activeUnit], (byte) 0)) == -1
                                    && (moveSkill = findSkill(sideFirst[activeUnit], (byte) 1)) == -1) {
                                moveSkill = findSkill(sideFirst[activeUnit], (byte) 2);
                            }
                            if (moveSkill != -1) {
                                // Skill reach is a radius-2 diamond that includes the caster's own
                                // tile (markMoveRange mode 4 with code 4).
                                markMoveRange(new int[] {sideFirst[activeUnit].posX / 16, sideFirst[activeUnit].posY / 16},
                                        (byte) 4, (byte) 4, sideFirst[activeUnit].tint);
                                if (moveRange != null) {
                                    int cnt = 0;
                                    for (int r1 = 0; r1 < moveRange.length; r1++) {
                                        for (int c1 = 0; c1 < moveRange[0].length; c1++) {
                                            // gridA is the acting side's own grid, so only allies
                                            // count. The first pass counts them to size the array
                                            // and the second fills it.
                                            if (moveRange[r1][c1] >= 0 && gridA[r1 + mapOffsetY][c1 + mapOffsetX] >= 0) {
                                                cnt++;
                                            }
                                        }
                                    }
                                    moveTargets = new byte[cnt];
                                    if (cnt > 0) {
                                        int w1 = 0;
                                        for (int r1 = 0; r1 < moveRange.length; r1++) {
                                            for (int c1 = 0; c1 < moveRange[0].length; c1++) {
                                                if (moveRange[r1][c1] >= 0 && gridA[r1 + mapOffsetY][c1 + mapOffsetX] >= 0) {
                                                    moveTargets[w1++] = gridA[r1 + mapOffsetY][c1 + mapOffsetX];
                                                }
                                            }
                                        }
                                    }
                                }
                                // The movement range from the current tile (mode 1, with movement
                                // points from stats[4]) is taken here, and then kept in copies
                                // below.
                                markMoveRange(new int[] {sideFirst[activeUnit].posX / 16, sideFirst[activeUnit].posY / 16},
                                        (byte) sideFirst[activeUnit].stats[4], (byte) 1, sideFirst[activeUnit].tint);
                                // The copies keep the movement window alive while each free tile
                                // inside it is tested with a fresh skill window, since every
                                // markMoveRange call replaces moveRange and the offsets.
                                byte[][] tempRange = moveRange;
                                int tempMapOffsetX = mapOffsetX;
                                int tempMapOffsetY = mapOffsetY;
                                moveCount = 0;
                                if (tempRange != null) {
                                    for (int r1 = 0; r1 < tempRange.length; r1++) {
                                        for (int c1 = 0; c1 < tempRange[r1].length; c1++) {
                                            // Only tiles with no ally on them are candidate spots
                                            // to move to.
                                            if (tempRange[r1][c1] != -100 && gridA[r1 + tempMapOffsetY][c1 + tempMapOffsetX] == -1) {
                                                markMoveRange(new int[] {c1 + tempMapOffsetX, r1 + tempMapOffsetY}, (byte) 4, (byte) 4,
                                                        sideFirst[activeUnit].tint);
                                                if (moveRange != null) {
                                                    for (int r2 = 0; r2 < moveRange.length; r2++) {
                                                        for (int c2 = 0; c2 < moveRange[r2].length; c2++) {
                                                            if (moveRange[r2][c2] != -100 && gridA[r2 + mapOffsetY][c2 + mapOffsetX] != -1) {
                                                                int dup = 0;
                                                                for (int k1 = 0; k1 < moveTargets.length; k1++) {
                                                                    if (moveTargets[k1] == gridA[r2 + mapOffsetY][c2 + mapOffsetX]) {
                                                                        dup = 1;
                                                                        break;
                                                                    }
                                                                }
                                                                for (int k1 = 0; k1 < moveSides.length && k1 < moveCount; k1++) {
                                                                    if (moveSides[k1] == gridA[r2 + mapOffsetY][c2 + mapOffsetX]) {
                                                                        dup = 1;
                                                                        break;
                                                                    }
                                                                }
                                                                if (dup == 0) {
                                                                    moveSides[moveCount++] = gridA[r2 + mapOffsetY][c2 + mapOffsetX];
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // allyTargets lists the reachable allies, with those in reach from the
                            // current tile first.
                            sideFirst[activeUnit].allyTargets = new byte[moveTargets.length + moveCount];
                            System.arraycopy(moveTargets, 0, sideFirst[activeUnit].allyTargets, 0, moveTargets.length);
                            System.arraycopy(moveSides, 0, sideFirst[activeUnit].allyTargets, moveTargets.length, moveCount);

                            // Opponents reachable by a normal attack, now or after moving
                            byte[] atkTargets = new byte[foe.length];
                            // Opponents a normal attack can hit, first from the current tile and
                            // then from each free tile in movement range. gridB is the opposing
                            // side's grid.
                            int atkCount = 0;
                            // Attack reach comes from getAttackRange, whose code picks the shape
                            // in markMoveRange mode 3.
                            markMoveRange(new int[] {sideFirst[activeUnit].posX / 16, sideFirst[activeUnit].posY / 16},
                                    getAttackRange(sideFirst[activeUnit]), (byte) 3, sideFirst[activeUnit].tint);
                            if (moveRange != null) {
                                for (int r1 = 0; r1 < moveRange.length; r1++) {
                                    for (int c1 = 0; c1 < moveRange[0].length; c1++) {
                                        if (moveRange[r1][c1] != -100 && gridB[r1 + mapOffsetY][c1 + mapOffsetX] != -1) {
                                            atkTargets[atkCount++] = gridB[r1 + mapOffsetY][c1 + mapOffsetX];
                                        }
                                    }
                                }
                            }
                            markMoveRange(new int[] {sideFirst[activeUnit].posX / 16, sideFirst[activeUnit].posY / 16},
                                    (byte) sideFirst[activeUnit].stats[4], (byte) 1, sideFirst[activeUnit].tint);
                            byte[][] tempRange1 = moveRange;
                            int tempOffsetX1 = mapOffsetX;
                            int tempOffsetY1 = mapOffsetY;
                            if (tempRange1 != null) {
                                for (int r1 = 0; r1 < tempRange1.length; r1++) {
                                    for (int c1 = 0; c1 < tempRange1[r1].length; c1++) {
                                        if (tempRange1[r1][c1] != -100 && gridA[r1 + tempOffsetY1][c1 + tempOffsetX1] == -1) {
                                            markMoveRange(new int[] {c1 + tempOffsetX1, r1 + tempOffsetY1},
                                                    getAttackRange(sideFirst[activeUnit]), (byte) 3, sideFirst[activeUnit].tint);
                                            if (moveRange != null) {
                                                for (int r2 = 0; r2 < moveRange.length; r2++) {
                                                    for (int c2 = 0; c2 < moveRange[r2].length; c2++) {
                                                        if (moveRange[r2][c2] != -100 && gridB[r2 + mapOffsetY][c2 + mapOffsetX] != -1) {
                                                            int dup = 0;
                                                            for (int k1 = 0; k1 < atkTargets.length && k1 < atkCount; k1++) {
                                                                if (atkTargets[k1] == gridB[r2 + mapOffsetY][c2 + mapOffsetX]) {
                                                                    dup = 1;
                                                                    break;
                                                                }
                                                            }
                                                            if (dup == 0) {
                                                                atkTargets[atkCount++] = gridB[r2 + mapOffsetY][c2 + mapOffsetX];
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // atkTargets2 trims the scratch array to the hits actually found.
                            byte[] atkTargets2 = new byte[atkCount];
                            System.arraycopy(atkTargets, 0, atkTargets2, 0, atkCount);

                            // Opponents reachable only by an attacking skill
                            byte[] atkSides = new byte[0];
                            // Opponents that only a single-target offensive skill reaches:
                            // atkSides from the current tile and atkSides2 after moving. Each list
                            // leaves out units already listed.
                            byte[] atkSides2 = new byte[foe.length];
                            int atkSideCount = 0;
                            byte skill2;
                            if ((skill2 = findSkill(sideFirst[activeUnit], (byte) 2)) != -1) {
                                markMoveRange(new int[] {sideFirst[activeUnit].posX / 16, sideFirst[activeUnit].posY / 16},
                                        (byte) 4, (byte) 4, sideFirst[activeUnit].tint);
                                if (moveRange != null) {
                                    int cnt2 = 0;
                                    for (int r1 = 0; r1 < moveRange.length; r1++) {
                                        for (int c1 = 0; c1 < moveRange[0].length; c1++) {
                                            if (moveRange[r1][c1] >= 0 && gridB[r1 + mapOffsetY][c1 + mapOffsetX] >= 0) {
                                                int dup = 0;
                                                for (int k1 = 0; k1 < atkTargets2.length; k1++) {
                                                    if (atkTargets2[k1] == gridB[r1 + mapOffsetY][c1 + mapOffsetX]) {
                                                        dup = 1;
                                                        break;
                                                    }
                                                }
                                                if (dup == 0) {
                                                    cnt2++;
                                                }
                                            }
                                        }
                                    }
                                    atkSides = new byte[cnt2];
                                    if (cnt2 > 0) {
                                        int w2 = 0;
                                        for (int r1 = 0; r1 < moveRange.length; r1++) {
                                            for (int c1 = 0; c1 < moveRange[0].length; c1++) {
                                                if (moveRange[r1][c1] >= 0 && gridB[r1 + mapOffsetY][c1 + mapOffsetX] >= 0) {
                                                    int dup = 0;
                                                    for (int k1 = 0; k1 < atkTargets2.length; k1++) {
                                                        if (atkTargets2[k1] == gridB[r1 + mapOffsetY][c1 + mapOffsetX]) {
                                                            dup = 1;
                                                            break;
                                                        }
                                                    }
                                                    if (dup == 0) {
                                                        atkSides[w2++] = gridB[r1 + mapOffsetY][c1 + mapOffsetX];
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                markMoveRange(new int[] {sideFirst[activeUnit].posX / 16, sideFirst[activeUnit].posY / 16},
                                        (byte) sideFirst[activeUnit].stats[4], (byte) 1, sideFirst[activeUnit].tint);
                                byte[][] tempRange2 = moveRange;
                                int tempOffsetX2 = mapOffsetX;
                                int tempOffsetY2 = mapOffsetY;
                                atkSideCount = 0;
                                if (tempRange2 != null) {
                                    for (int r1 = 0; r1 < tempRange2.length; r1++) {
                                        for (int c1 = 0; c1 < tempRange2[r1].length; c1++) {
                                            if (tempRange2[r1][c1] != -100 && gridA[r1 + tempOffsetY2][c1 + tempOffsetX2] == -1) {
                                                markMoveRange(new int[] {c1 + tempOffsetX2, r1 + tempOffsetY2}, (byte) 4, (byte) 4,
                                                        sideFirst[activeUnit].tint);
                                                if (moveRange != null) {
                                                    for (int r2 = 0; r2 < moveRange.length; r2++) {
                                                        for (int c2 = 0; c2 < moveRange[r2].length; c2++) {
                                                            if (moveRange[r2][c2] != -100 && gridB[r2 + mapOffsetY][c2 + mapOffsetX] != -1) {
                                                                int dup = 0;
                                                                for (int k1 = 0; k1 < atkTargets2.length; k1++) {
                                                                    if (atkTargets2[k1] == gridB[r2 + mapOffsetY][c2 + mapOffsetX]) {
                                                                        dup = 1;
                                                                        break;
                                                                    }
                                                                }
                                                                for (int k1 = 0; k1 < atkSides.length; k1++) {
                                                                    if (atkSides[k1] == gridB[r2 + mapOffsetY][c2 + mapOffsetX]) {
                                                                        dup = 1;
                                                                        break;
                                                                    }
                                                                }
                                                                for (int k1 = 0; k1 < atkSides2.length && k1 < atkSideCount; k1++) {
                                                                    if (atkSides2[k1] == gridB[r2 + mapOffsetY][c2 + mapOffsetX]) {
                                                                        dup = 1;
                                                                        break;
                                                                    }
                                                                }
                                                                if (dup == 0) {
                                                                    atkSides2[atkSideCount++] = gridB[r2 + mapOffsetY][c2 + mapOffsetX];
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // foeTargets lists the attack targets first, then skill-only targets
                            // from the current tile, then skill-only targets reached after moving.
                            sideFirst[activeUnit].foeTargets = new byte[atkTargets2.length + atkSides.length + atkSideCount];
                            System.arraycopy(atkTargets2, 0, sideFirst[activeUnit].foeTargets, 0, atkTargets2.length);
                            System.arraycopy(atkSides, 0, sideFirst[activeUnit].foeTargets, atkTargets2.length, atkSides.length);
                            System.arraycopy(atkSides2, 0, sideFirst[activeUnit].foeTargets, atkTargets2.length + atkSides.length,
                                    atkSideCount);
                            // moveRange is cleared so that no window from the planning is left to
                            // draw.
                            moveRange = null;
                            int bestCandidate = 0;
                            int[] pickTile = null;
                            byte bestDamage = 0;
                            // Plan 5 heals the unit itself in place with its best healing skill.
                            if (sideFirst[activeUnit].plan == 5) {
                                chosenSkill = findSkill(sideFirst[activeUnit], (byte) 0);
                                targetPos = new int[] {sideFirst[activeUnit].posX, sideFirst[activeUnit].posY};
                            } else if (sideFirst[activeUnit].plan == 6) {
                                // Retreat to the free tile farthest from the seen opponents
                                markMoveRange(new int[] {sideFirst[activeUnit].posX / 16, sideFirst[activeUnit].posY / 16},
                                        (byte) sideFirst[activeUnit].stats[4], (byte) 1, sideFirst[activeUnit].tint);
                                // Retreat: each free reachable tile is scored, using moveRange
                                // itself as scratch. For every living opponent seen, the score
                                // adds the tile distance weighted by (100 - evaluateTile) / 100.
                                // Example: an opponent 4 tiles away, with one of the retreating
                                // side's units next to the tile (evaluateTile -25), adds 4 * 125 /
                                // 100 = 5.
                                if (moveRange != null) {
                                    for (int r1 = 0; r1 < moveRange.length; r1++) {
                                        for (int c1 = 0; c1 < moveRange[r1].length; c1++) {
                                            if (gridA[r1 + mapOffsetY][c1 + mapOffsetX] == -1 && moveRange[r1][c1] != -100) {
                                                moveRange[r1][c1] = 0;
                                                for (int k1 = 0; k1 < sideFirst[activeUnit].foesInSight.length; k1++) {
                                                    if (sideFirst[activeUnit].foesInSight[k1] != -1) {
                                                        if (sideFirst[activeUnit].tint == 1) {
                                                            foe = playerUnits;
                                                            // In the enemy turn the tint test always holds, so
                                                            // selection takes the seen slot; selection is used
                                                            // here only as scratch.
                                                            selection = sideFirst[activeUnit].foesInSight[k1];
                                                        }
                                                        if (foe[selection].status != 3 && foe[selection].status != 4) {
                                                            moveRange[r1][c1] += (byte) ((Math.abs(foe[selection].posX - (c1 + mapOffsetX) * 16)
                                                                    + Math.abs(foe[selection].posY - (r1 + mapOffsetY) * 16)) / 16
                                                                    * (100 - evaluateTile(foe[0], new int[] {c1 + mapOffsetX, r1 + mapOffsetY}))
                                                                    / 100);
                                                        }
                                                    }
                                                }
                                                // The highest score wins. bestDamage starts at 0, so
                                                // a tile must score above 0; a unit with no such
                                                // tile rests (plan 4).
                                                if (moveRange[r1][c1] > bestDamage) {
                                                    bestDamage = moveRange[r1][c1];
                                                    pickTile = new int[] {c1 + mapOffsetX, r1 + mapOffsetY};
                                                }
                                            }
                                        }
                                    }
                                    if (pickTile != null) {
                                        targetTile = pickTile;
                                    } else {
                                        sideFirst[activeUnit].plan = 4;
                                    }
                                }
                            } else {
                                // For any other plan, a unit with an affordable healing skill
                                // looks for an ally it can see that is hurt and could fall to one
                                // attack from the first opposing unit.
                                int canSkill = 0;
                                byte skill3 = findSkill(sideFirst[activeUnit], (byte) 0);
                                if (-1 != skill3 && sideFirst[activeUnit].mp >= skillData[skill3][0] * sideFirst[activeUnit].stats[1] / 100) {
                                    canSkill = 1;
                                }
                                if (canSkill != 0) {
                                    int foundAlly = 0;
                                    for (int k1 = 0; k1 < sideFirst[activeUnit].alliesInSight.length; k1++) {
                                        if (sideFirst[activeUnit].alliesInSight[k1] != -1) {
                                            if (sideFirst[activeUnit].tint == 1) {
                                                sideFirst2 = enemyUnits;
                                                selection = sideFirst[activeUnit].alliesInSight[k1];
                                            }
                                            if (sideFirst2[selection].status != 3 && sideFirst2[selection].status != 4
                                                    && sideFirst2[selection].hp != sideFirst2[selection].stats[0]
                                                    && sideFirst2[selection].hp + calculateAttackDamage(sideFirst2[selection], foe[0],
                                                        evaluateTile(foe[0], new int[] {sideFirst2[selection].posX / 16, sideFirst2[selection].posY / 16}),
                                                        (byte) 0) <= 0) {
                                                targetTile = new int[] {sideFirst2[selection].posX / 16, sideFirst2[selection].posY / 16};
                                                foundAlly = 1;
                                                break;
                                            }
                                        }
                                    }
                                    // Among allyTargets, the first such ally becomes the target
                                    // and is set to plan 4. If that ally's own turn comes later,
                                    // plan 4 keeps it out of the attack and wake searches. This
                                    // unit takes plan 7 with its healing skill.
                                    if (foundAlly != 0) {
                                        int pickFlag = 0;
                                        int k2 = 0;
                                        while (k2 < sideFirst[activeUnit].allyTargets.length) {
                                            if (sideFirst[activeUnit].tint == 1) {
                                                sideFirst2 = enemyUnits;
                                                selection = sideFirst[activeUnit].allyTargets[k2];
                                            }
                                            if (sideFirst2[selection].status == 3 || sideFirst2[selection].status == 4
                                                    || sideFirst2[selection].hp == sideFirst2[selection].stats[0]
                                                    || sideFirst2[selection].hp + calculateAttackDamage(sideFirst2[selection], foe[0],
                                                        evaluateTile(foe[0], new int[] {sideFirst2[selection].posX / 16, sideFirst2[selection].posY / 16}),
                                                        (byte) 0) > 0) {
                                                k2++;
                                                continue;
                                            }
                                            targetTile = new int[] {sideFirst2[selection].posX / 16, sideFirst2[selection].posY / 16};
                                            targetPos = new int[] {sideFirst2[selection].posX, sideFirst2[selection].posY};
                                            sideFirst2[selection].plan = 4;
                                            pickFlag = 1;
                                            break;
                                        }
                                        if (pickFlag != 0) {
                                            sideFirst[activeUnit].plan = 7;
                                            chosenSkill = findSkill(sideFirst[activeUnit], (byte) 0);
                                        }
                                    }
                                }
                            }
                            // Still at plan 0, a unit with an affordable waking skill (kind 1)
                            // runs the same two-step search for a sleeping ally, which gives plan
                            // 8.
                            if (sideFirst[activeUnit].plan == 0) {
                                int canSkill = 0;
                                byte skill4;
                                if ((skill4 = findSkill(sideFirst[activeUnit], (byte) 1)) != -1
                                        && sideFirst[activeUnit].mp >= skillData[skill4][0] * sideFirst[activeUnit].stats[1] / 100) {
                                    canSkill = 1;
                                }
                                if (canSkill != 0) {
                                    int foundAlly = 0;
                                    for (int k1 = 0; k1 < sideFirst[activeUnit].alliesInSight.length; k1++) {
                                        if (sideFirst[activeUnit].alliesInSight[k1] != -1) {
                                            if (sideFirst[activeUnit].tint == 1) {
                                                sideFirst2 = enemyUnits;
                                                selection = sideFirst[activeUnit].alliesInSight[k1];
                                            }
                                            if (sideFirst2[selection].status != 3 && sideFirst2[selection].status != 4
                                                    && sideFirst2[selection].sleepTurns > 0) {
                                                targetTile = new int[] {sideFirst2[selection].posX / 16, sideFirst2[selection].posY / 16};
                                                foundAlly = 1;
                                                break;
                                            }
                                        }
                                    }
                                    if (foundAlly != 0) {
                                        int pickFlag = 0;
                                        int k2 = 0;
                                        while (k2 < sideFirst[activeUnit].allyTargets.length) {
                                            if (sideFirst[activeUnit].tint == 1) {
                                                sideFirst2 = enemyUnits;
                                                selection = sideFirst[activeUnit].allyTargets[k2];
                                            }
                                            if (sideFirst2[selection].status == 3 || sideFirst2[selection].status == 4
                                                    || sideFirst2[selection].sleepTurns <= 0) {
                                                k2++;
                                                continue;
                                            }
                                            targetTile = new int[] {sideFirst2[selection].posX / 16, sideFirst2[selection].posY / 16};
                                            targetPos = new int[] {sideFirst2[selection].posX, sideFirst2[selection].posY};
                                            sideFirst2[selection].plan = 4;
                                            pickFlag = 1;
                                            break;
                                        }
                                        if (pickFlag != 0) {
                                            sideFirst[activeUnit].plan = 8;
                                            chosenSkill = findSkill(sideFirst[activeUnit], (byte) 1);
                                        }
                                    }
                                }
                            }
                            // Choose which opponent to hit, by attack or by skill
                            byte bestSide = -1;
                            // Target scoring. bestSide is the chosen opponent's slot, priority is
                            // its tier (5, 4 or 3), bestDealt is the damage expected on it,
                            // skillSlot is 3 for attack or 4 for skill, and inPlace tells whether
                            // it can act without moving.
                            byte bestSideType = 0;
                            byte bestSideId = 0;
                            int priority = 0;
                            int bestDealt = 0;
                            int inPlace = 0;
                            int magicInPlace = 0;
                            int skillSlot = 3;
                            // Only units that still have no plan look for an opponent to hit.
                            if (sideFirst[activeUnit].plan == 0) {
                                for (int t1 = 0; t1 < sideFirst[activeUnit].foeTargets.length; t1++) {
                                    int[] probeTile = null;
                                    if (sideFirst[activeUnit].tint == 1) {
                                        foe = playerUnits;
                                        // bestSideId takes the candidate's slot; the tint test
                                        // always holds for enemy units.
                                        bestSideId = sideFirst[activeUnit].foeTargets[t1];
                                    }
                                    if (foe[bestSideId].status != 3 && foe[bestSideId].status != 4) {
                                        int attackDamage = 0;
                                        int attackInPlace = 0;
                                        // First it tries to hit from the current tile.
                                        // attackDamage holds the expected damage as a positive
                                        // number.
                                        markMoveRange(new int[] {sideFirst[activeUnit].posX / 16, sideFirst[activeUnit].posY / 16},
                                                getAttackRange(sideFirst[activeUnit]), (byte) 3, sideFirst[activeUnit].tint);
                                        if (moveRange != null && foe[bestSideId].posX / 16 >= mapOffsetX
                                                && foe[bestSideId].posX / 16 < mapOffsetX + moveRange[0].length
                                                && foe[bestSideId].posY / 16 >= mapOffsetY
                                                && foe[bestSideId].posY / 16 < mapOffsetY + moveRange.length
                                                && moveRange[foe[bestSideId].posY / 16 - mapOffsetY][foe[bestSideId].posX / 16 - mapOffsetX] != -100) {
                                            attackDamage = -calculateAttackDamage(foe[bestSideId], sideFirst[activeUnit],
                                                    evaluateTile(sideFirst[activeUnit], new int[] {foe[bestSideId].posX / 16, foe[bestSideId].posY / 16}),
                                                    (byte) 0);
                                            bestCandidate = 0;
                                            attackInPlace = 1;
                                        }
                                        // Otherwise it searches the free tiles in movement range
                                        // and keeps the one farthest from the target, by tile
                                        // distance, from which the target is still in attack
                                        // range.
                                        if (attackInPlace == 0) {
                                            bestCandidate = -1;
                                            markMoveRange(new int[] {sideFirst[activeUnit].posX / 16, sideFirst[activeUnit].posY / 16},
                                                    (byte) sideFirst[activeUnit].stats[4], (byte) 1, sideFirst[activeUnit].tint);
                                            byte[][] tempRange3 = moveRange;
                                            int tempOffsetX3 = mapOffsetX;
                                            int tempOffsetY3 = mapOffsetY;
                                            if (tempRange3 != null) {
                                                for (int r1 = 0; r1 < tempRange3.length; r1++) {
                                                    for (int c1 = 0; c1 < tempRange3[r1].length; c1++) {
                                                        if (tempRange3[r1][c1] != -100 && gridA[r1 + tempOffsetY3][c1 + tempOffsetX3] == -1) {
                                                            markMoveRange(new int[] {c1 + tempOffsetX3, r1 + tempOffsetY3},
                                                                    getAttackRange(sideFirst[activeUnit]), (byte) 3, sideFirst[activeUnit].tint);
                                                            if (moveRange != null && foe[bestSideId].posX / 16 >= mapOffsetX
                                                                    && foe[bestSideId].posX / 16 < mapOffsetX + moveRange[0].length
                                                                    && foe[bestSideId].posY / 16 >= mapOffsetY
                                                                    && foe[bestSideId].posY / 16 < mapOffsetY + moveRange.length
                                                                    && moveRange[foe[bestSideId].posY / 16 - mapOffsetY][foe[bestSideId].posX / 16 - mapOffsetX] != -100
                                                                    && bestCandidate < Math.abs(c1 + tempOffsetX3 - foe[bestSideId].posX / 16)
                                                                        + Math.abs(r1 + tempOffsetY3 - foe[bestSideId].posY / 16)) {
                                                                attackDamage = -calculateAttackDamage(foe[bestSideId], sideFirst[activeUnit],
                                                                        evaluateTile(sideFirst[activeUnit],
                                                                            new int[] {foe[bestSideId].posX / 16, foe[bestSideId].posY / 16}),
                                                                        (byte) 0);
                                                                bestCandidate = Math.abs(c1 + tempOffsetX3 - foe[bestSideId].posX / 16)
                                                                        + Math.abs(r1 + tempOffsetY3 - foe[bestSideId].posY / 16);
                                                                probeTile = new int[] {c1 + tempOffsetX3, r1 + tempOffsetY3};
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // Then it does the same for the best affordable
                                        // single-target offensive skill. A damage skill (effect 0)
                                        // counts as the caster's MP, and a sleep skill (effect 6)
                                        // on an awake target counts as Integer.MAX_VALUE. The
                                        // skill replaces the attack only when its value is above
                                        // both attackDamage and bestDealt.
                                        int skillDmg = 0;
                                        byte skill5;
                                        if ((skill5 = findSkill(sideFirst[activeUnit], (byte) 2)) != -1) {
                                            magicInPlace = 0;
                                            markMoveRange(new int[] {sideFirst[activeUnit].posX / 16, sideFirst[activeUnit].posY / 16},
                                                    (byte) 4, (byte) 4, sideFirst[activeUnit].tint);
                                            if (moveRange != null && foe[bestSideId].posX / 16 >= mapOffsetX
                                                    && foe[bestSideId].posX / 16 < mapOffsetX + moveRange[0].length
                                                    && foe[bestSideId].posY / 16 >= mapOffsetY
                                                    && foe[bestSideId].posY / 16 < mapOffsetY + moveRange.length
                                                    && moveRange[foe[bestSideId].posY / 16 - mapOffsetY][foe[bestSideId].posX / 16 - mapOffsetX] != -100
                                                    && sideFirst[activeUnit].mp >= skillData[skill5][0] * sideFirst[activeUnit].stats[1] / 100) {
                                                if (skillData[skill5][2] == 0) {
                                                    skillDmg = sideFirst[activeUnit].mp;
                                                } else if (skillData[skill5][2] == 6 && foe[bestSideId].sleepTurns <= 0) {
                                                    skillDmg = Integer.MAX_VALUE;
                                                }
                                                if (skillDmg > attackDamage && skillDmg > bestDealt) {
                                                    chosenSkill = skill5;
                                                    bestCandidate = 0;
                                                    magicInPlace = 1;
                                                    probeTile = new int[] {sideFirst[activeUnit].posX, sideFirst[activeUnit].posY};
                                                }
                                            }
                                            // If the skill cannot be cast from the current tile,
                                            // free tiles in reach are searched, again keeping the
                                            // one farthest from the target.
                                            if (magicInPlace == 0) {
                                                markMoveRange(new int[] {sideFirst[activeUnit].posX / 16, sideFirst[activeUnit].posY / 16},
                                                        (byte) sideFirst[activeUnit].stats[4], (byte) 1, sideFirst[activeUnit].tint);
                                                byte[][] tempRange4 = moveRange;
                                                int tempOffsetX4 = mapOffsetX;
                                                int tempOffsetY4 = mapOffsetY;
                                                if (tempRange4 != null) {
                                                    for (int r1 = 0; r1 < tempRange4.length; r1++) {
                                                        for (int c1 = 0; c1 < tempRange4[r1].length; c1++) {
                                                            if (tempRange4[r1][c1] != -100 && gridA[r1 + tempOffsetY4][c1 + tempOffsetX4] == -1) {
                                                                markMoveRange(new int[] {c1 + tempOffsetX4, r1 + tempOffsetY4}, (byte) 4, (byte) 4,
                                                                        sideFirst[activeUnit].tint);
                                                                if (moveRange != null && foe[bestSideId].posX / 16 >= mapOffsetX
                                                                        && foe[bestSideId].posX / 16 < mapOffsetX + moveRange[0].length
                                                                        && foe[bestSideId].posY / 16 >= mapOffsetY
                                                                        && foe[bestSideId].posY / 16 < mapOffsetY + moveRange.length
                                                                        && moveRange[foe[bestSideId].posY / 16 - mapOffsetY][foe[bestSideId].posX / 16 - mapOffsetX] != -100
                                                                        && sideFirst[activeUnit].mp >= skillData[skill5][0] * sideFirst[activeUnit].stats[1] / 100
                                                                        && bestCandidate < Math.abs(c1 + tempOffsetX4 - foe[bestSideId].posX / 16)
                                                                            + Math.abs(r1 + tempOffsetY4 - foe[bestSideId].posY / 16)) {
                                                                    if (skillData[skill5][2] == 0) {
                                                                        skillDmg = sideFirst[activeUnit].mp;
                                                                    } else if (skillData[skill5][2] == 6 && foe[bestSideId].sleepTurns <= 0) {
                                                                        skillDmg = Integer.MAX_VALUE;
                                                                    }
                                                                    if (skillDmg > attackDamage && skillDmg > bestDealt) {
                                                                        chosenSkill = skill5;
                                                                        bestCandidate = Math.abs(c1 + tempOffsetX4 - foe[bestSideId].posX / 16)
                                                                                + Math.abs(r1 + tempOffsetY4 - foe[bestSideId].posY / 16);
                                                                        probeTile = new int[] {c1 + tempOffsetX4, r1 + tempOffsetY4};
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // bestOfTwo is the larger expected value. A candidate is
                                        // only considered when some tile was found for it.
                                        int bestOfTwo = skillDmg > attackDamage ? skillDmg : attackDamage;
                                        if (probeTile != null && bestOfTwo > 0) {
                                            // When bestOfTwo is Integer.MAX_VALUE, hp + bestOfTwo
                                            // wraps negative for any hp of 1 or more, so sleep
                                            // candidates take this branch. With ordinary damage
                                            // and positive hp the sum stays above 0, so the
                                            // priority-3 test applies. In this branch, role -5
                                            // targets get priority 4 and others priority 5, and a
                                            // candidate with more HP replaces the earlier pick.
                                            if (foe[bestSideId].hp + bestOfTwo <= 0) {
                                                if (foe[bestSideId].role != -5) {
                                                    if (bestSide == -1 || (bestSideType == 1 ? enemyUnits : playerUnits)[sideFirst[activeUnit].tint == 1
                                                            && bestSide >= 15 ? bestSide - 15 : (int) bestSide].hp < foe[bestSideId].hp) {
                                                        bestSide = sideFirst[activeUnit].foeTargets[t1];
                                                        bestSideType = foe[0].tint;
                                                        targetTile = probeTile;
                                                        priority = 5;
                                                        if (skillDmg > attackDamage) {
                                                            skillSlot = 4;
                                                            inPlace = magicInPlace;
                                                        } else {
                                                            inPlace = attackInPlace;
                                                            skillSlot = 3;
                                                        }
                                                        bestDealt = bestOfTwo;
                                                    }
                                                } else if (priority < 4 && (bestSide == -1 || (bestSideType == 1 ? enemyUnits : playerUnits)[sideFirst[activeUnit].tint
                                                        == 1 && bestSide >= 15 ? bestSide - 15 : (int) bestSide].hp < foe[bestSideId].hp)) {
                                                    bestSide = sideFirst[activeUnit].foeTargets[t1];
                                                    bestSideType = foe[0].tint;
                                                    targetTile = probeTile;
                                                    priority = 4;
                                                    if (skillDmg > attackDamage) {
                                                        skillSlot = 4;
                                                        inPlace = magicInPlace;
                                                    } else {
                                                        inPlace = attackInPlace;
                                                        skillSlot = 3;
                                                    }
                                                }
                                            } else if (priority <= 3 && bestOfTwo > bestDealt && (bestSide == -1 || (bestSideType == 1 ? enemyUnits
                                                    : playerUnits)[sideFirst[activeUnit].tint == 1 && bestSide >= 15 ? bestSide - 15 : (int) bestSide].hp
                                                    - bestDealt > foe[bestSideId].hp - bestOfTwo)) {
                                                // Priority 3 replaces the pick when this target
                                                // takes more damage than bestDealt and would be left
                                                // with less HP than the earlier pick after its own
                                                // hit.
                                                bestSide = sideFirst[activeUnit].foeTargets[t1];
                                                bestSideType = foe[0].tint;
                                                targetTile = probeTile;
                                                priority = 3;
                                                bestDealt = bestOfTwo;
                                                if (skillDmg > attackDamage) {
                                                    skillSlot = 4;
                                                    inPlace = magicInPlace;
                                                } else {
                                                    inPlace = attackInPlace;
                                                    skillSlot = 3;
                                                }
                                            }
                                        }
                                    }
                                }
                                // The chosen opponent's pixel position becomes targetPos, and the
                                // plan code encodes the action: 10 attack after moving, 11 attack
                                // in place, 12 skill after moving, 13 skill in place.
                                if (bestSide != -1) {
                                    if (sideFirst[activeUnit].tint == 1) {
                                        foe = playerUnits;
                                        bestSideId = bestSide;
                                    }
                                    targetPos = new int[] {foe[bestSideId].posX, foe[bestSideId].posY};
                                    sideFirst[activeUnit].plan = skillSlot == 4 ? inPlace != 0 ? (byte) 13 : (byte) 12
                                            : inPlace != 0 ? (byte) 11 : (byte) 10;
                                }
                            }
                            // With no action found, the unit walks toward something. A unit with
                            // no destination, or one already standing on it, forgets the
                            // destination; if it sees a living opponent, it heads for that
                            // opponent (plan 9).
                            if (sideFirst[activeUnit].plan == 0) {
                                if (sideFirst[activeUnit].targetX < 0 || sideFirst[activeUnit].targetY < 0
                                        || sideFirst[activeUnit].targetX == sideFirst[activeUnit].posX / 16
                                        && sideFirst[activeUnit].targetY == sideFirst[activeUnit].posY / 16) {
                                    if (sideFirst[activeUnit].targetX >= 0 && sideFirst[activeUnit].targetY >= 0) {
                                        sideFirst[activeUnit].targetX = -1;
                                        sideFirst[activeUnit].targetY = -1;
                                    }
                                    int foundAlive = 0;
                                    for (int k3 = 0; k3 < sideFirst[activeUnit].foesInSight.length; k3++) {
                                        if (sideFirst[activeUnit].foesInSight[k3] != -1) {
                                            if (sideFirst[activeUnit].tint == 1) {
                                                foe = playerUnits;
                                                bestSideId = sideFirst[activeUnit].foesInSight[k3];
                                            }
                                            if (foe[bestSideId].status != 3 && foe[bestSideId].status != 4) {
                                                foundAlive = 1;
                                                break;
                                            }
                                        }
                                    }
                                    if (foundAlive != 0) {
                                        sideFirst[activeUnit].plan = 9;
                                        markMoveRange(new int[] {sideFirst[activeUnit].posX / 16, sideFirst[activeUnit].posY / 16},
                                                (byte) sideFirst[activeUnit].stats[4], (byte) 1, sideFirst[activeUnit].tint);
                                        if (moveRange != null) {
                                            // Each free reachable tile scores 100 - evaluateTile -
                                            // 30 per tile of distance to a seen opponent, and the
                                            // best score over all tiles and opponents picks the
                                            // target. Example: a tile 2 tiles from an opponent,
                                            // with evaluateTile 0, scores 100 - 0 - 60 = 40.
                                            int bestScore = Integer.MIN_VALUE;
                                            for (int r1 = 0; r1 < moveRange.length; r1++) {
                                                for (int c1 = 0; c1 < moveRange[r1].length; c1++) {
                                                    if (gridA[r1 + mapOffsetY][c1 + mapOffsetX] == -1 && moveRange[r1][c1] != -100) {
                                                        for (int k4 = 0; k4 < sideFirst[activeUnit].foesInSight.length; k4++) {
                                                            if (sideFirst[activeUnit].foesInSight[k4] != -1) {
                                                                if (sideFirst[activeUnit].tint == 1) {
                                                                    foe = playerUnits;
                                                                    selection = sideFirst[activeUnit].foesInSight[k4];
                                                                }
                                                                int score;
                                                                if (foe[selection].status != 3 && foe[selection].status != 4 && (score = 100
                                                                        - evaluateTile(foe[0], new int[] {c1 + mapOffsetX, r1 + mapOffsetY}) - 30
                                                                        * (Math.abs(foe[selection].posX / 16 - (c1 + mapOffsetX))
                                                                        + Math.abs(foe[selection].posY / 16 - (r1 + mapOffsetY)))) > bestScore) {
                                                                    bestScore = score;
                                                                    pickTile = new int[] {c1 + mapOffsetX, r1 + mapOffsetY};
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (pickTile != null) {
                                                targetTile = pickTile;
                                            } else {
                                                sideFirst[activeUnit].plan = 4;
                                            }
                                        }
                                    }
                                } else if (sideFirst[activeUnit].startTurn <= turn) {
                                    // A unit with a destination heads there once startTurn has
                                    // arrived.
                                    targetTile = new int[] {sideFirst[activeUnit].targetX, sideFirst[activeUnit].targetY};
                                    sideFirst[activeUnit].plan = 9;
                                }
                            }
                            // Anything still without a plan, and any unit that was waiting, rests.
                            if (sideFirst[activeUnit].plan == 0 || sideFirst[activeUnit].plan == 3) {
                                sideFirst[activeUnit].plan = 4;
                            }
                            // tileCopy keeps the final destination while targetTile is narrowed to
                            // a single move toward it.
                            int[] tileCopy = targetTile;
                            if (sideFirst[activeUnit].plan == 9 || sideFirst[activeUnit].plan == 7 || sideFirst[activeUnit].plan == 8
                                    || sideFirst[activeUnit].plan == 12) {
                                // Step to the reachable free tile closest to the destination
                                int moved = 0;
                                // Plans 9, 7, 8 and 12 move first. The reachable tile that is
                                // empty on both grids and strictly closest to the destination, by
                                // tile distance, becomes targetTile.
                                if (targetTile != null) {
                                    markMoveRange(new int[] {sideFirst[activeUnit].posX / 16, sideFirst[activeUnit].posY / 16},
                                            (byte) sideFirst[activeUnit].stats[4], (byte) 1, sideFirst[activeUnit].tint);
                                    if (moveRange != null) {
                                        // bestStep starts at the current distance, so a chosen
                                        // tile must get strictly closer.
                                        int bestStep = Math.abs(tileCopy[0] - sideFirst[activeUnit].posX / 16)
                                                + Math.abs(tileCopy[1] - sideFirst[activeUnit].posY / 16);
                                        for (int r1 = 0; r1 < moveRange.length; r1++) {
                                            for (int c1 = 0; c1 < moveRange[r1].length; c1++) {
                                                if (moveRange[r1][c1] != -100 && gridA[r1 + mapOffsetY][c1 + mapOffsetX] < 0
                                                        && gridB[r1 + mapOffsetY][c1 + mapOffsetX] == -1 && Math.abs(tileCopy[0]
                                                        - (c1 + mapOffsetX)) + Math.abs(tileCopy[1] - (r1 + mapOffsetY)) < bestStep) {
                                                    bestStep = Math.abs(tileCopy[0] - (c1 + mapOffsetX))
                                                            + Math.abs(tileCopy[1] - (r1 + mapOffsetY));
                                                    targetTile = new int[] {c1 + mapOffsetX, r1 + mapOffsetY};
                                                    moved = 1;
                                                }
                                            }
                                        }
                                        // When no tile gets closer, a healer (plan 7) or waker
                                        // (plan 8) casts from where it stands as plan 15 or 16;
                                        // any other plan rests.
                                        if (moved == 0) {
                                            switch (sideFirst[activeUnit].plan) {
                                                case 7:
                                                    sideFirst[activeUnit].plan = 15;
                                                    break;
                                                case 8:
                                                    sideFirst[activeUnit].plan = 16;
                                                    break;
                                                default:
                                                    sideFirst[activeUnit].plan = 4;
                                                    break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Planning is done. From the next update on, the actions are replayed.
                        selectTick = tick;
                        break;
                    }
                    // The replay makes one confirmAction step every second tick. A unit that
                    // cannot act, or that has finished (status 2), instead hands over to the next
                    // unit.
                    if (tick % 2 == 0) {
                        if (sideFirst[activeUnit].status != 2 && sideFirst[activeUnit].status != 4 && sideFirst[activeUnit].status != 3
                                && sideFirst[activeUnit].plan != 2) {
                            switch (phase) {
                                case 0:
                                    if (sideFirst[activeUnit].plan != 2) {
                                        // confirmAction(0) selects the unit under the cursor,
                                        // which the camera step above placed there. menuChoice
                                        // then maps the plan to a command: 3 rest, 2 magic, 0
                                        // move, 1 attack.
                                        confirmAction((byte) 0);
                                        switch (sideFirst[activeUnit].plan) {
                                            case 4:
                                                menuChoice = 3;
                                                break;
                                            case 5:
                                            case 13:
                                            case 14:
                                            case 15:
                                            case 16:
                                                menuChoice = 2;
                                                break;
                                            case 6:
                                            case 7:
                                            case 8:
                                            case 9:
                                            case 10:
                                            case 12:
                                                menuChoice = 0;
                                                break;
                                            case 11:
                                                menuChoice = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    menuIndex = (byte) menuChoice;
                                    confirmAction((byte) 1);
                                    // For magic, selection is set to chosenSkill's position in the
                                    // skillList that confirmAction(1) has just built, and
                                    // confirmAction(5) opens targeting.
                                    if (menuChoice == 2) {
                                        if (skillList != null) {
                                            for (int k5 = 0; k5 < skillList.length; k5++) {
                                                if (chosenSkill == skillList[k5]) {
                                                    selection = k5;
                                                    break;
                                                }
                                            }
                                        }
                                        confirmAction((byte) 5);
                                    }
                                    break;
                                // Move: the cursor is put on the destination tile, and
                                // confirmAction(2) then computes the path. actionTick starts the
                                // walk.
                                case 4:
                                    centerCameraOn(new int[] {targetTile[0] * 16, targetTile[1] * 16});
                                    confirmAction((byte) 2);
                                    actionTick = tick;
                                    break;
                                // After moving, the plan picks the follow-up command: rest, magic
                                // or attack.
                                case 6:
                                    switch (sideFirst[activeUnit].plan) {
                                        case 4:
                                        case 6:
                                        case 9:
                                            menuChoice = 3;
                                            break;
                                        case 7:
                                        case 8:
                                        case 12:
                                            menuChoice = 2;
                                            break;
                                        case 10:
                                            menuChoice = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    menuIndex = (byte) menuChoice;
                                    confirmAction((byte) 1);
                                    if (menuChoice == 2) {
                                        if (skillList != null) {
                                            for (int k5 = 0; k5 < skillList.length; k5++) {
                                                if (chosenSkill == skillList[k5]) {
                                                    selection = k5;
                                                    break;
                                                }
                                            }
                                        }
                                        confirmAction((byte) 5);
                                    }
                                    break;
                                // Attack and skill targets are chosen by putting the cursor on
                                // targetPos before confirming.
                                case 7:
                                    centerCameraOn(new int[] {targetPos[0], targetPos[1]});
                                    confirmAction((byte) 4);
                                    actionTick = tick;
                                    break;
                                case 11:
                                    centerCameraOn(new int[] {targetPos[0], targetPos[1]});
                                    confirmAction((byte) 3);
                                    actionTick = tick;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // The unit has finished or cannot act, so the turn moves to the next unit
                        // and ends after the last one.
                        selectTick = -1;
                        activeUnit++;
                        if (activeUnit == sideFirst.length) {
                            activeUnit = 0;
                            if (scene == 12) {
                                scene = 14;
                                turn++;
                            }
                        }
                    }
                }
                break;
            }

            case 15:
            case 17:
                // After 6 ticks these scenes go to the retry prompt (19), clearing the knockout
                // flags and saving the party to record 2.
                if (tick - sceneStartTick > 6) {
                    scene = 19;
                    for (int idx = 0; idx < playerUnits.length; idx++) {
                        playerUnits[idx].knockedOut = false;
                    }
                    saveGame((byte) 1);
                }
                return;

            case 16:
                // The closing text is the stage resource's second UTF string, wrapped to 92 pixels
                // and paired two lines per dialog entry with flag 7. Example: 5 wrapped lines give
                // 3 entries, the last holding one line. An exception is ignored, and the scene
                // still moves to 18.
                if (tick - sceneStartTick > 6) {
                    saveGame((byte) 1);
                    try {
                        DataInputStream stream;
                        (stream = RecordStoreUtil.openResource("/" + game.stage)).readUTF();
                        String[] parts = game.font.wrapLines(stream.readUTF().toCharArray(), 92);
                        dialogLines = new String[(parts.length + 1) / 2];
                        dialogFlags = new byte[dialogLines.length];
                        for (int idx = 0; idx < parts.length; idx += 2) {
                            dialogLines[idx / 2] = parts[idx] + (idx < parts.length - 1 ? parts[idx + 1] : "");
                            dialogFlags[idx / 2] = 7;
                        }
                        stream.close();
                    } catch (Exception e) {
                    }
                    scene = 18;
                    messageIndex = 0;
                    centerCameraOn(new int[] {playerUnits[0].posX, playerUnits[0].posY});
                    return;
                }
                return;

            default:
                return;
        }
        // Only scenes 6 and 12 get here. Phase 19 comes from the pause menu, so it is handled
        // before the battleState test below; the full save writes both records and phase 20
        // follows.
        if (phase == 19) {
            saveGame((byte) 2);
            phase = 20;
        }
        if (game.battleState != 1 && game.battleState != 2) {
            return;
        }
        // Reaching 120 turns ends the battle through scene 15.
        if (turn >= 120) {
            scene = 15;
            sceneStartTick = tick;
        }
        switch (phase) {
            case 5:
                // The walk is over once paint has placed the unit on the last path tile. Occupancy
                // is updated only now, so during the walk the grid still shows the start tile.
                if (sideFirst[activeUnit].posX == path[path.length - 1][0] * 16 && sideFirst[activeUnit].posY == path[path.length - 1][1] * 16) {
                    updateOccupancy(sideFirst[activeUnit]);
                    // After moving, Move is disabled and Attack depends on whether an opponent is
                    // now in range. The highlight jumps to the first enabled command.
                    commandEnabled[0] = 0;
                    if (hasTargetInRange(sideFirst[activeUnit])) {
                        commandEnabled[1] = 1;
                    } else {
                        commandEnabled[1] = 0;
                    }
                    for (int idx = 0; idx < commandEnabled.length; idx++) {
                        if (commandEnabled[idx] == 1) {
                            menuIndex = (byte) idx;
                            break;
                        }
                    }
                    path = null;
                    moveRange = null;
                    phase = 6;
                }
                break;

            case 8:
            case 22: {
                // Attack (phase 8) and counterattack (phase 22) share this code; in phase 22 the
                // original defender strikes back at the active unit.
                Creature[] defenders = enemyUnits;
                if (targetSides[0] == 0) {
                    defenders = playerUnits;
                }
                Creature defender = defenders[targets[0]];
                Creature attacker = sideFirst[activeUnit];
                if (phase == 22) {
                    attacker = defenders[targets[0]];
                    defender = sideFirst[activeUnit];
                }
                // Waits for paint to finish the hit animation (actionDone), unless the defender's
                // HP is already 0.
                if (!actionDone && defenders[targets[0]].hp != 0) {
                    break;
                }
                // oldGrowth keeps the attacker's experience before this hit, so a level change
                // shows up as a change in experience / 100.
                int oldGrowth = attacker.experience;
                // damages[0] is negative for a hit, so adding it lowers HP. At 0 or less the unit
                // drops to status 3, leaves the grid and starts the knockout timer.
                defender.hp += damages[0];
                if (defender.hp <= 0) {
                    defender.hp = 0;
                    defender.status = 3;
                    SoundManager.vibrate();
                    defender.knockedOut = true;
                    updateOccupancy(defender);
                    deathTick = tick;
                    actionTick = tick;
                } else if (defender.tint != 1) {
                    int oldG = defender.experience;
                    // A player unit that survives a hit gains experience through addExperience. A
                    // level change refills HP and MP through updateUnitStats and sets a flag:
                    // entry 0 for the unit in targets[0] and entry 4 for the active unit,
                    // whichever phase this is.
                    defender.addExperience(10, -damages[0] * 100 / defender.stats[0], 0, attacker.experience / 100);
                    if (oldG / 100 != defender.experience / 100) {
                        updateUnitStats(defender);
                        if (phase == 22) {
                            effectFlags[4] = 1;
                        } else {
                            effectFlags[0] = 1;
                        }
                        effectTick = tick;
                    }
                }
                // A player-side attacker gains experience as well, with an extra amount passed
                // when the defender fell.
                if (attacker.tint != 1) {
                    attacker.addExperience(30, -damages[0] * 100 / defender.stats[0], defender.hp <= 0 ? 10 : 0, defender.experience / 100);
                    if (oldGrowth / 100 != attacker.experience / 100) {
                        updateUnitStats(attacker);
                        if (phase == 22) {
                            effectFlags[0] = 1;
                        } else {
                            effectFlags[4] = 1;
                        }
                        effectTick = tick;
                    }
                }
                // After the counterattack the active unit is done (status 2) if it is alive. A
                // level change waits in phase 9; otherwise the stage end is checked at once.
                if (phase == 22) {
                    path = null;
                    moveRange = null;
                    if (sideFirst[activeUnit].hp > 0) {
                        sideFirst[activeUnit].status = 2;
                    }
                    phase = 0;
                    for (int idx = 0; idx < effectFlags.length; idx++) {
                        if (effectFlags[idx] == 1) {
                            phase = 9;
                            effectTick = tick;
                        }
                    }
                    if (phase != 9) {
                        checkStageEnd();
                    }
                    break;
                }
                // Counterattack when the defender survived and is able to act
                actionDone = false;
                // Counterattack setup: damages gets a fresh entry of 0, and actionDone is set to
                // true whenever there is no counter, so phase 22 then applies 0 without waiting.
                damages = new int[1];
                // A counter needs the defender alive, awake, and with the attacker's tile inside
                // its own attack range. It deals a third of normal damage (counter flag 1).
                if (defenders[targets[0]].hp > 0 && defenders[targets[0]].sleepTurns <= 0) {
                    actionTick = tick;
                    markMoveRange(new int[] {defenders[targets[0]].posX / 16, defenders[targets[0]].posY / 16},
                            getAttackRange(defenders[targets[0]]), (byte) 3, defenders[targets[0]].tint);
                    // The bounds test keeps the index inside the window when the attacker stands
                    // outside it.
                    if (sideFirst[activeUnit].posY / 16 - mapOffsetY >= 0 && sideFirst[activeUnit].posY / 16 - mapOffsetY < moveRange.length
                            && sideFirst[activeUnit].posX / 16 - mapOffsetX >= 0
                            && sideFirst[activeUnit].posX / 16 - mapOffsetX < moveRange[0].length) {
                        if (moveRange[sideFirst[activeUnit].posY / 16 - mapOffsetY][sideFirst[activeUnit].posX / 16 - mapOffsetX] >= 0) {
                            damages[0] = calculateAttackDamage(sideFirst[activeUnit], defenders[targets[0]], evaluateTile(defenders[targets[0]],
                                    new int[] {sideFirst[activeUnit].posX / 16, sideFirst[activeUnit].posY / 16}), (byte) 1);
                        } else {
                            actionDone = true;
                        }
                    } else {
                        actionDone = true;
                    }
                } else {
                    actionDone = true;
                }
                phase = 22;
                break;
            }

            case 9:
                // After 10 ticks of showing a level change, the action's target data is dropped
                // and the stage end is checked.
                if (tick - effectTick > 10) {
                    effectFlags = null;
                    targets = null;
                    targetSides = null;
                    System.gc();
                    phase = 0;
                    checkStageEnd();
                }
                break;

            case 12:
                // Skill resolution starts once paint has set actionDone. Each target gets
                // applySkill for real, and level changes of surviving targets and of the caster
                // are flagged.
                if (actionDone && skillList != null) {
                    switch (scene) {
                        case 6:
                            sideFirst = playerUnits;
                            break;
                        case 12:
                            sideFirst = enemyUnits;
                            break;
                        default:
                            break;
                    }
                    // oldGrowth2 records the caster's experience before the skill, so a level
                    // change can be detected afterwards.
                    int oldGrowth2 = sideFirst[activeUnit].experience;
                    for (int idx = 0; idx < effectFlags.length; idx++) {
                        effectFlags[idx] = 0;
                    }
                    for (int idx = 0; idx < targets.length; idx++) {
                        switch (targetSides[idx]) {
                            case 0:
                                foe = playerUnits;
                                break;
                            case 1:
                                foe = enemyUnits;
                                break;
                            default:
                                break;
                        }
                        int oldG2 = foe[targets[idx]].experience;
                        // applySkill with apply true changes HP, sleep and experience now. The
                        // damages rolled at confirmation only drove the animation and the number
                        // shown.
                        applySkill(foe[targets[idx]], sideFirst[activeUnit], skillData[skillList[selection]], true);
                        if (foe[targets[idx]].hp > 0 && oldG2 / 100 != foe[targets[idx]].experience / 100) {
                            effectFlags[idx] = 1;
                            updateUnitStats(foe[targets[idx]]);
                            effectTick = tick;
                        }
                    }
                    if (oldGrowth2 / 100 != sideFirst[activeUnit].experience / 100) {
                        effectFlags[4] = 1;
                        updateUnitStats(sideFirst[activeUnit]);
                        effectTick = tick;
                    } else {
                        // MP is charged only when the caster's level did not change; on a level
                        // change updateUnitStats has already refilled it. Example: max MP 40 and a
                        // 25% cost take 10.
                        sideFirst[activeUnit].mp -= sideFirst[activeUnit].stats[1] * skillData[skillList[selection]][0] / 100;
                    }
                    // Clearing skillList ends the skill, and the caster is done (status 2) if it
                    // is alive.
                    skillList = null;
                    path = null;
                    moveRange = null;
                    phase = 0;
                    if (sideFirst[activeUnit].hp > 0) {
                        sideFirst[activeUnit].status = 2;
                    }
                    for (int idx = 0; idx < effectFlags.length; idx++) {
                        if (effectFlags[idx] == 1) {
                            phase = 9;
                            effectTick = tick;
                        }
                    }
                    if (phase != 9) {
                        checkStageEnd();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stops held-key scrolling. In phase 0 it also drops the range preview shown while key 48 is
     * held on a unit, so the next hold rebuilds it.
     */
    public final void keyReleased(int key)
    {
        currentKey = 0;
        if (phase == 0) {
            moveRange = null;
        }
    }

    /**
     * Handles one key press. Pause and menu keys are handled first unless the scene is 15, 16, 17
     * or 19. Keys not used up there go on to the handling for the current scene and phase, which
     * mostly calls confirmAction or moves menu indices. The cursor itself is scrolled in paint
     * from the key fields set here.
     */
    public final void keyPressed(int keyCode)
    {
        if (scene != 19 && scene != 17 && scene != 15 && scene != 16) {
            switch (keyCode) {
                // Key -7 in the player turn pauses the game (battleState 6, item 0) when idle in
                // phase 0; while already paused it acts like key 48.
                case -7:
                    if (scene == 6 && tick - sceneStartTick > 5) {
                        if (game.battleState == 1 && phase == 0) {
                            game.battleState = 6;
                            SoundManager.stopAll();
                            pauseChoice = 0;
                            break;
                        }
                        if (game.battleState == 6) {
                            keyPressed(48);
                        }
                    }
                    break;

                // Key -6 releases all images and leaves for canvas scene 3, remembering the scene
                // in pauseChoice for the return; while paused it acts like key 35.
                case -6:
                    if (scene == 6 && tick - sceneStartTick > 5) {
                        if (game.battleState == 1 && phase == 0) {
                            game.battleState = 7;
                            canvas.getView().releaseAll();
                            System.gc();
                            game.menuSelection = 0;
                            pauseChoice = scene;
                            SoundManager.stopAll();
                            canvas.changeScene((byte) 3);
                            break;
                        }
                        if (game.battleState == 6) {
                            keyPressed(35);
                        }
                    }
                    break;

                // Confirm keys while paused act on the highlighted item. Item 0 resumes with the
                // side's music, 1 to 3 open pages 15, 17 and 18, 4 saves (phase 19 and then page
                // 20), and 5 and 6 leave for canvas scenes 4 and 3. On pages 15, 17 and 20 confirm
                // goes back to the list; on page 18 it ends the battle through scene 15.
                case -5:
                case 35:
                case 53:
                    if (game.battleState == 6) {
                        switch (phase) {
                            case 0:
                                switch (pauseChoice) {
                                    case 0:
                                        game.battleState = 1;
                                        if (scene == 6) {
                                            SoundManager.playTrack(2, true);
                                            return;
                                        }
                                        if (scene == 12) {
                                            SoundManager.playTrack(1, true);
                                            return;
                                        }
                                        return;
                                    case 1:
                                        phase = 15;
                                        return;
                                    case 2:
                                        phase = 17;
                                        return;
                                    case 3:
                                        phase = 18;
                                        return;
                                    case 4:
                                        phase = 19;
                                        return;
                                    case 5:
                                        canvas.getView().releaseAll();
                                        System.gc();
                                        pauseChoice = scene;
                                        canvas.changeScene((byte) 4);
                                        return;
                                    case 6:
                                        game.battleState = 7;
                                        game.menuSelection = 0;
                                        // The scene is kept in pauseChoice so update can resume it
                                        // in scene 2 when play returns.
                                        pauseChoice = scene;
                                        canvas.changeScene((byte) 3);
                                        return;
                                    default:
                                        return;
                                }
                            case 15:
                            case 17:
                            case 20:
                                phase = 0;
                                menuIndex = 0;
                                return;
                            case 18:
                                scene = 15;
                                sceneStartTick = tick;
                                game.battleState = 1;
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                    break;

                // Items wrap around: 6 + 1 gives 0 and 0 - 1 gives 6.
                case -2:
                case 56:
                    if (game.battleState == 6) {
                        pauseChoice++;
                        if (pauseChoice > 6) {
                            pauseChoice = 0;
                        }
                        return;
                    }
                    break;

                case -1:
                case 50:
                    if (game.battleState == 6) {
                        pauseChoice--;
                        if (pauseChoice < 0) {
                            pauseChoice = 6;
                        }
                        return;
                    }
                    break;

                // Key 48 while paused backs out: from the list it resumes play, and from any page
                // it returns to the list.
                case 48:
                    if (game.battleState == 6) {
                        switch (phase) {
                            case 0:
                                game.battleState = 1;
                                if (scene == 6) {
                                    SoundManager.playTrack(2, true);
                                    return;
                                }
                                if (scene == 12) {
                                    SoundManager.playTrack(1, true);
                                }
                                break;
                            case 15:
                            case 17:
                            case 20:
                                phase = 0;
                                menuIndex = 0;
                                return;
                            case 18:
                                phase = 0;
                                menuIndex = 0;
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                    break;

                // Any other key is swallowed while paused.
                default:
                    if (game.battleState == 6) {
                        return;
                    }
                    break;
            }
        }
        // units is the side whose turn it is.
        Creature[] units = playerUnits;
        if (scene == 12) {
            units = enemyUnits;
        }
        // A key press resets both timers except during animation phases, whose timing depends on
        // actionTick.
        if (phase != 5 && phase != 8 && phase != 22 && phase != 12) {
            inputTick = tick;
            actionTick = tick;
        }
        switch (scene) {
            // In the opening dialog, confirm keys and keys -2 and 56 advance one line. After the
            // last line comes scene 4 with phase 15.
            case 3:
                if (keyCode != -5 && keyCode != 53 && keyCode != 35 && keyCode != -2 && keyCode != 56) {
                    break;
                }
                messageIndex++;
                if (messageIndex >= dialogLines.length) {
                    centerCameraOn(new int[] {playerUnits[0].posX, playerUnits[0].posY});
                    scene = 4;
                    phase = 15;
                    return;
                }
                if (dialogFlags[messageIndex] == 8) {
                    for (int idx = 0; idx < enemyUnits.length; idx++) {
                        if (enemyUnits[idx].type == 7) {
                            centerCameraOn(new int[] {enemyUnits[idx].posX, enemyUnits[idx].posY});
                            return;
                        }
                    }
                    break;
                }
                centerCameraOn(new int[] {playerUnits[0].posX, playerUnits[0].posY});
                return;

            // Scenes 4 and 5 each wait for any key. Scene 5 then starts the first player turn,
            // through the help popup on stage 1 in playMode 0.
            case 4:
                scene = 5;
                phase = 17;
                return;

            case 5:
                phase = 0;
                if (game.playMode == 0 && game.stage == 1 && turn <= helpTexts.length) {
                    scene = 21;
                } else {
                    scene = 6;
                }
                sceneStartTick = tick;
                game.battleState = 1;
                return;

            case 6:
                // Keys are ignored for 5 ticks after the turn starts.
                if (tick - sceneStartTick <= 5) {
                    return;
                }
                switch (phase) {
                    case 0:
                        lastKey = keyCode;
                        currentKey = keyCode;
                        prevPhase = phase;
                        switch (keyCode) {
                            case -5:
                            case 35:
                            case 53:
                                // A unit can only be selected while the cursor rests on a tile,
                                // not in the middle of a step.
                                if (cursorX % 16 == 0 && cursorY % 16 == 0) {
                                    confirmAction((byte) 0);
                                }
                                break;
                            case 57: {
                                // Jump to the next unit that can still act
                                int cycle = 0;
                                // Key 57 jumps to the next unit of the side after the one under
                                // the cursor that can still act, wrapping around the array.
                                if (playerGrid[cursorY / 16][cursorX / 16] != -1 && playerGrid[cursorY / 16][cursorX / 16] < 15) {
                                    cycle = playerGrid[cursorY / 16][cursorX / 16];
                                }
                                // The loop skips units that have acted, are down, are off the map
                                // (5) or are asleep.
                                do {
                                    cycle++;
                                    if (cycle == units.length) {
                                        cycle = 0;
                                    }
                                } while (units[cycle].status == 2 || units[cycle].status == 4 || units[cycle].status == 3 || units[cycle].status == 5
                                        || units[cycle].sleepTurns > 0);
                                centerCameraOn(new int[] {units[cycle].posX, units[cycle].posY});
                                break;
                            }
                            default:
                                break;
                        }
                        break;

                    // In the command menu, before (3) or after (6) moving, confirm runs the
                    // command. -4/54 and -3/52 move to the next or previous enabled command,
                    // wrapping around.
                    case 3:
                    case 6:
                        switch (keyCode) {
                            case -5:
                            case 35:
                            case 53:
                                confirmAction((byte) 1);
                                break;
                            case -4:
                            case 54:
                                do {
                                    menuIndex++;
                                    if (menuIndex == commandEnabled.length) {
                                        menuIndex = 0;
                                    }
                                } while (commandEnabled[menuIndex] == 0);
                                break;
                            case -3:
                            case 52:
                                do {
                                    menuIndex--;
                                    if (menuIndex < 0) {
                                        menuIndex = (byte) (commandEnabled.length - 1);
                                    }
                                } while (commandEnabled[menuIndex] == 0);
                                break;
                            case 48:
                                // Key 48 after moving undoes the move. The unit goes back to
                                // undoX/undoY, its grid entry and move range are rebuilt, and the
                                // move tile is chosen again (phase 4). Before moving, the key just
                                // closes the menu.
                                if (phase == 6) {
                                    units[activeUnit].posX = undoX;
                                    units[activeUnit].posY = undoY;
                                    markMoveRange(new int[] {units[activeUnit].posX / 16, units[activeUnit].posY / 16},
                                            (byte) units[activeUnit].stats[4], (byte) 1, units[activeUnit].tint);
                                    updateOccupancy(units[activeUnit]);
                                    centerCameraOn(new int[] {units[activeUnit].posX, units[activeUnit].posY});
                                    menuIndex = 0;
                                    phase = 4;
                                    break;
                                }
                                phase = 0;
                                break;
                            default:
                                break;
                        }
                        break;

                    // Choosing a move tile: confirm tries the cursor tile, and key 48 returns to
                    // the menu with Move enabled again.
                    case 4:
                        lastKey = keyCode;
                        currentKey = keyCode;
                        switch (keyCode) {
                            case -5:
                            case 35:
                            case 53:
                                confirmAction((byte) 2);
                                break;
                            case 48:
                                centerCameraOn(new int[] {units[activeUnit].posX, units[activeUnit].posY});
                                commandEnabled[0] = 1;
                                if (hasTargetInRange(units[activeUnit])) {
                                    commandEnabled[1] = 1;
                                } else {
                                    commandEnabled[1] = 0;
                                }
                                menuIndex = 0;
                                phase = 3;
                                break;
                            default:
                                break;
                        }
                        break;

                    // Choosing an attack target: confirm tries the cursor tile, and key 48 returns
                    // to the menu the attack was opened from.
                    case 7:
                        lastKey = keyCode;
                        currentKey = keyCode;
                        switch (keyCode) {
                            case -5:
                            case 35:
                            case 53:
                                confirmAction((byte) 4);
                                break;
                            case 48:
                                phase = prevPhase;
                                centerCameraOn(new int[] {units[activeUnit].posX, units[activeUnit].posY});
                                menuIndex = 1;
                                break;
                            default:
                                break;
                        }
                        break;

                    // In the skill list, any key hides a refusal message, confirm tries the skill,
                    // and -2/56 and -1/50 move within skillCount.
                    case 10:
                        messageIndex = -1;
                        switch (keyCode) {
                            case -5:
                            case 35:
                            case 53:
                                confirmAction((byte) 5);
                                break;
                            case -2:
                            case 56:
                                // selection moves through the whole list while skillCursor stays
                                // within the four visible rows.
                                if (selection < skillCount - 1) {
                                    selection++;
                                }
                                if (skillCursor < 3 && skillCursor < skillCount - 1) {
                                    skillCursor++;
                                }
                                break;
                            case -1:
                            case 50:
                                if (selection > 0) {
                                    selection--;
                                }
                                if (skillCursor > 0) {
                                    skillCursor--;
                                }
                                break;
                            // Key 48 closes the list and returns to the menu with Magic
                            // highlighted.
                            case 48:
                                menuIndex = 2;
                                phase = prevPhase;
                                skillList = null;
                                break;
                            default:
                                break;
                        }
                        break;

                    // Choosing a skill target: confirm casts, and 48 goes back to the skill list.
                    case 11:
                        lastKey = keyCode;
                        currentKey = keyCode;
                        switch (keyCode) {
                            case -5:
                            case 35:
                            case 53:
                                confirmAction((byte) 3);
                                break;
                            case 48:
                                phase = 10;
                                centerCameraOn(new int[] {units[activeUnit].posX, units[activeUnit].posY});
                                menuIndex = 0;
                                break;
                            default:
                                break;
                        }
                        break;

                    // Status page: confirm keys or 48 close it and return with Status highlighted,
                    // and -2/56 and -1/50 scroll the description.
                    case 13:
                        switch (keyCode) {
                            case -5:
                            case 35:
                            case 48:
                            case 53:
                                phase = prevPhase;
                                targets = null;
                                targetSides = null;
                                menuIndex = 4;
                                break;
                            case -2:
                            case 56:
                                windowPanel.scrollBy(-8);
                                break;
                            case -1:
                            case 50:
                                windowPanel.scrollBy(8);
                                break;
                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                return;

            // Closing text: after the last line the party is saved. Story mode (playMode 0) loads
            // the next stage through scene 0 with battleState 2, or, after the last stage, counts
            // a story clear and leaves for canvas scene 8. Other modes return to canvas scene 3.
            case 18:
                if (keyCode != -5 && keyCode != 53 && keyCode != 35) {
                    break;
                }
                messageIndex++;
                if (messageIndex >= dialogLines.length) {
                    saveGame((byte) 1);
                    if (game.playMode == 0) {
                        if (game.stage < stageCount) {
                            game.stage++;
                            phase = 0;
                            scene = 0;
                            selection = 0;
                            game.battleState = 2;
                            sceneStartTick = tick;
                            selectTick = -1;
                            return;
                        }
                        game.battleState = 0;
                        game.storyClears++;
                        saveGame((byte) 1);
                        canvas.changeScene((byte) 8);
                        return;
                    }
                    game.battleState = 0;
                    canvas.changeScene((byte) 3);
                    return;
                }
                break;

            // Retry prompt: confirm reloads the stage (scene 1 with battleState 2), and 48 leaves
            // for canvas scene 3.
            case 19:
                switch (keyCode) {
                    case -5:
                    case 35:
                    case 53:
                        scene = 1;
                        selection = 0;
                        game.battleState = 2;
                        messageIndex = 0;
                        return;
                    case 48:
                        game.menuSelection = 0;
                        canvas.changeScene((byte) 3);
                        return;
                    default:
                        return;
                }

            // Help popup: confirm starts the player turn.
            case 21:
                if (keyCode != -5 && keyCode != 53 && keyCode != 35) {
                    break;
                }
                sceneStartTick = tick;
                scene = 6;
                return;

            default:
                break;
        }
    }

    /**
     * Draws one frame and also advances the frame-driven state: tick, the walk along path in phase
     * 5, the hit animations that set actionDone, the knockout timers and the cursor scrolling.
     * Layers go map, terrain edges, ranges, units, acted markers, cursor, then panels and popups.
     */
    public final void paint(SpriteSheet lk)
    {
        Creature[] units = playerUnits;
        if (game.battleState == 1 || game.battleState == 2) {
            tick++;
        }
        canvas.setFullscreen(false, 0);
        lk.resetClip();
        lk.setDrawColor(-8114591);
        lk.fillRect(0, 0, screenWidth, screenHeight);
        switch (scene) {
            case 0:
            case 1:
            case 2: {
                // Loading screen: eight dots at x offsets 10 to 59, plus a larger marker that
                // travels along loadSteps out, back and out again, one step per frame.
                int[] loadSteps = {
                    10, 17, 24, 31, 38, 45, 52, 59, 52, 45,
                    38, 31, 24, 17, 10, 17, 24, 31, 38, 45,
                    52, 59
                };
                new ListPanel().drawFrame(lk, (screenWidth - 69) / 2, (screenHeight - 59) / 2, 69, 59);
                lk.resetClip();
                lk.setDrawColor(-6458);
                for (int idx = 0; idx < 8; idx++) {
                    lk.drawRect((screenWidth - 69) / 2 + loadSteps[idx] - 2, (screenHeight - 59) / 2 + 33 - 2, 4, 4);
                }
                lk.drawRect((screenWidth - 69) / 2 + loadSteps[selection] - 3, (screenHeight - 59) / 2 + 33 - 3, 6, 6);
                lk.setDrawColor(-8114591);
                for (int idx = 0; idx < 8; idx++) {
                    lk.fillRect((screenWidth - 69) / 2 + loadSteps[idx] - 1, (screenHeight - 59) / 2 + 33 - 1, 3, 3);
                }
                lk.fillRect((screenWidth - 69) / 2 + loadSteps[selection] - 2, (screenHeight - 59) / 2 + 33 - 2, 5, 5);
                game.font.drawAligned(lk, screenWidth / 2, (screenHeight - 59) / 2 + 22, "Loading", (byte) 1);
                // selection stops at 21, the value update's scene 2 waits for.
                selection++;
                if (selection == loadSteps.length) {
                    selection = loadSteps.length - 1;
                }
                return;
            }
            default:
                break;
        }
        // Visible rows and columns, including one beyond the screen edge, capped at the map size.
        int endRow = mapTiles.length - 1 > (cameraY + screenHeight) / 16 ? (cameraY + screenHeight) / 16 + 1 : mapTiles.length;
        int endCol = mapTiles[0].length - 1 > (cameraX + screenWidth) / 16 ? (cameraX + screenWidth) / 16 + 1 : mapTiles[0].length;
        for (int col = cameraX / 16; col < endCol; col++) {
            if (col >= 0) {
                lk.setClip(col * 16 - cameraX, 0, 16, screenHeight);
                for (int row = cameraY / 16; row < endRow; row++) {
                    if (row >= 0) {
                        // Each column is clipped to 16 pixels, and the whole terrain sheet is
                        // drawn shifted left by 16 pixels per sprite column, so only that tile's
                        // sprite shows. The shift uses terrainInfo[..][2] % sheetSize[0].
                        lk.drawImage(12, col * 16 - cameraX - 16 * (terrainInfo[mapTiles[row][col]][2] % sheetSize[0]), row * 16 - cameraY);
                    }
                }
            }
        }

        // Width, height and source offsets of the terrain edge pieces
        int[][] edgeDraw = {
            {16, 5, 0, -5}, {5, 16, -6, -10}, {16, 5, 0, 0}, {5, 16, -11, -10}, {3, 8, 0, -10},
            {3, 8, -3, -10}, {3, 8, -3, -18}, {3, 8, 0, -18}
        };
        // Terrain edges: for every visible tile whose kind matches a rule, strips and corner
        // pieces from the rule's image are drawn where neighbours trigger it. In edgeDraw, rows 0
        // to 3 serve the top, right, bottom and left strips, and rows 4 to 7 the top-left,
        // top-right, bottom-right and bottom-left corners.
        for (int row = cameraY / 16; row < endRow; row++) {
            if (row >= 0) {
                for (int col = cameraX / 16; col < endCol; col++) {
                    if (col >= 0) {
                        for (int e1 = 0; e1 < edgeRules.length; e1++) {
                            if (mapTiles[row][col] == edgeRules[e1][0]) {
                                if (row > 0) {
                                    // When the tile above does not trigger, only inner corners are
                                    // drawn: a piece at the left or right where that side's
                                    // neighbour is the same kind and the diagonal one triggers.
                                    // Otherwise the full top strip is drawn.
                                    if (mapTiles[row - 1][col] != edgeRules[e1][1]
                                            && (-1 != edgeRules[e1][1] || mapTiles[row - 1][col] == mapTiles[row][col])) {
                                        int flagA = 0;
                                        if (col > 0) {
                                            if (mapTiles[row][col - 1] == mapTiles[row][col]) {
                                                flagA = 1;
                                            }
                                            if (flagA != 0 && (mapTiles[row - 1][col - 1] == edgeRules[e1][1]
                                                    || -1 == edgeRules[e1][1] && mapTiles[row - 1][col - 1] != mapTiles[row][col])) {
                                                lk.drawImageFrame(edgeRules[e1][2], col * 16 - cameraX, row * 16 - cameraY, edgeDraw[4][0],
                                                        edgeDraw[4][1], edgeDraw[4][2], edgeDraw[4][3]);
                                            }
                                        }
                                        int flagB = 0;
                                        if (col < mapTiles[0].length - 1) {
                                            if (mapTiles[row][col + 1] == mapTiles[row][col]) {
                                                flagB = 1;
                                            }
                                            if (flagB != 0 && (mapTiles[row - 1][col + 1] == edgeRules[e1][1]
                                                    || -1 == edgeRules[e1][1] && mapTiles[row - 1][col + 1] != mapTiles[row][col])) {
                                                lk.drawImageFrame(edgeRules[e1][2], (col + 1) * 16 - edgeDraw[5][0] - cameraX, row * 16 - cameraY,
                                                        edgeDraw[5][0], edgeDraw[5][1], edgeDraw[5][2], edgeDraw[5][3]);
                                            }
                                        }
                                    } else {
                                        lk.drawImageFrame(edgeRules[e1][2], col * 16 - cameraX, row * 16 - cameraY, edgeDraw[0][0], edgeDraw[0][1],
                                                edgeDraw[0][2], edgeDraw[0][3]);
                                    }
                                }
                                // The bottom edge works the same way, with the strip placed on the
                                // tile's lower border.
                                if (row < mapTiles.length - 1) {
                                    if (mapTiles[row + 1][col] != edgeRules[e1][1]
                                            && (-1 != edgeRules[e1][1] || mapTiles[row + 1][col] == mapTiles[row][col])) {
                                        int flagA = 0;
                                        if (col > 0) {
                                            if (mapTiles[row][col - 1] == mapTiles[row][col]) {
                                                flagA = 1;
                                            }
                                            if (flagA != 0 && (mapTiles[row + 1][col - 1] == edgeRules[e1][1]
                                                    || -1 == edgeRules[e1][1] && mapTiles[row + 1][col - 1] != mapTiles[row][col])) {
                                                lk.drawImageFrame(edgeRules[e1][2], col * 16 - cameraX,
                                                        row * 16 + edgeDraw[1][1] - edgeDraw[7][1] - cameraY, edgeDraw[7][0],
                                                        edgeDraw[7][1], edgeDraw[7][2], edgeDraw[7][3]);
                                            }
                                        }
                                        int flagB = 0;
                                        if (col < mapTiles[0].length - 1) {
                                            if (mapTiles[row][col + 1] == mapTiles[row][col]) {
                                                flagB = 1;
                                            }
                                            if (flagB != 0 && (mapTiles[row + 1][col + 1] == edgeRules[e1][1]
                                                    || -1 == edgeRules[e1][1] && mapTiles[row + 1][col + 1] != mapTiles[row][col])) {
                                                lk.drawImageFrame(edgeRules[e1][2], (col + 1) * 16 - edgeDraw[6][0] - cameraX,
                                                        row * 16 + edgeDraw[1][1] - edgeDraw[6][1] - cameraY, edgeDraw[6][0],
                                                        edgeDraw[6][1], edgeDraw[6][2], edgeDraw[6][3]);
                                            }
                                        }
                                    } else {
                                        lk.drawImageFrame(edgeRules[e1][2], col * 16 - cameraX, (row + 1) * 16 - edgeDraw[2][1] - cameraY,
                                                edgeDraw[2][0], edgeDraw[2][1], edgeDraw[2][2], edgeDraw[2][3]);
                                    }
                                }
                                // Left and right strips are drawn where that neighbour triggers.
                                if (col > 0 && (mapTiles[row][col - 1] == edgeRules[e1][1]
                                        || -1 == edgeRules[e1][1] && mapTiles[row][col - 1] != mapTiles[row][col])) {
                                    lk.drawImageFrame(edgeRules[e1][2], col * 16 - cameraX, row * 16 - cameraY, edgeDraw[3][0], edgeDraw[3][1],
                                            edgeDraw[3][2], edgeDraw[3][3]);
                                }
                                if (col < mapTiles[0].length - 1 && (mapTiles[row][col + 1] == edgeRules[e1][1]
                                        || -1 == edgeRules[e1][1] && mapTiles[row][col + 1] != mapTiles[row][col])) {
                                    lk.drawImageFrame(edgeRules[e1][2], (col + 1) * 16 - edgeDraw[1][0] - cameraX, row * 16 - cameraY, edgeDraw[1][0],
                                            edgeDraw[1][1], edgeDraw[1][2], edgeDraw[1][3]);
                                }
                                // For rules with -1, outer corners are added where both the side
                                // neighbour and the vertical neighbour are a different kind.
                                if (-1 == edgeRules[e1][1]) {
                                    if (row > 0) {
                                        if (col > 0 && mapTiles[row][col - 1] != mapTiles[row][col]
                                                && mapTiles[row - 1][col] != mapTiles[row][col]) {
                                            lk.drawImageFrame(edgeRules[e1][2], col * 16 - cameraX, row * 16 - cameraY, edgeDraw[4][0], edgeDraw[4][1],
                                                    edgeDraw[4][2], edgeDraw[4][3]);
                                        }
                                        if (col < mapTiles[0].length - 1 && mapTiles[row][col + 1] != mapTiles[row][col]
                                                && mapTiles[row - 1][col] != mapTiles[row][col]) {
                                            lk.drawImageFrame(edgeRules[e1][2], (col + 1) * 16 - edgeDraw[5][0] - cameraX, row * 16 - cameraY,
                                                    edgeDraw[5][0], edgeDraw[5][1], edgeDraw[5][2], edgeDraw[5][3]);
                                        }
                                    }
                                    if (row < mapTiles.length - 1) {
                                        if (col > 0 && mapTiles[row][col - 1] != mapTiles[row][col]
                                                && mapTiles[row + 1][col] != mapTiles[row][col]) {
                                            lk.drawImageFrame(edgeRules[e1][2], col * 16 - cameraX,
                                                    row * 16 + edgeDraw[1][1] - edgeDraw[7][1] - cameraY, edgeDraw[7][0], edgeDraw[7][1],
                                                    edgeDraw[7][2], edgeDraw[7][3]);
                                        }
                                        if (col < mapTiles[0].length - 1 && mapTiles[row][col + 1] != mapTiles[row][col]
                                                && mapTiles[row + 1][col] != mapTiles[row][col]) {
                                            lk.drawImageFrame(edgeRules[e1][2], (col + 1) * 16 - edgeDraw[6][0] - cameraX,
                                                    row * 16 + edgeDraw[1][1] - edgeDraw[6][1] - cameraY, edgeDraw[6][0], edgeDraw[6][1],
                                                    edgeDraw[6][2], edgeDraw[6][3]);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Ranges are drawn under the units: the movement range while a move tile is chosen, the
        // attack or skill range while a target is chosen.
        switch (scene) {
            case 6:
            case 12:
                switch (phase) {
                    case 4:
                        drawHighlights(lk, (byte) 1);
                        break;
                    case 7:
                    case 11:
                        drawHighlights(lk, (byte) 3);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        int tileW = lk.getImageWidth(1) / tileSize[0];
        int tileH = lk.getImageHeight(1) / tileSize[1];
        int tileHBase = lk.getImageHeight(0) / tileSize[1];
        for (int side = 0; side < 2; side++) {
            int blink = 1980;
            switch (side) {
                case 0:
                    units = playerUnits;
                    if (scene == 6) {
                        blink = 1000;
                    }
                    break;
                case 1:
                    units = enemyUnits;
                    if (scene == 12) {
                        blink = 1000;
                    }
                    break;
                default:
                    break;
            }
            for (int u1 = 0; u1 < units.length; u1++) {
                if (units[u1].status == 3 && tick - deathTick >= 6) {
                    units[u1].status = 4;
                    units[u1].knockedOut = true;
                }
                if (units[u1].posX - cameraX + 16 >= 0 && units[u1].posY - cameraY + 16 >= 0 && units[u1].posX - cameraX <= screenWidth
                        && units[u1].posY - cameraY <= screenHeight && units[u1].status != 5 && units[u1].status != 4) {
                    int bob = 0;
                    if (phase != 8 && phase != 12) {
                        if (phase == 22) {
                            int isActive = 0;
                            if (scene == 6 && side == 0) {
                                isActive = 1;
                            } else if (scene == 12 && side == 1) {
                                isActive = 1;
                            }
                            if (isActive != 0 && u1 == activeUnit && tick - actionTick < 6 && !actionDone) {
                                bob = (tick - actionTick) / 2 % 2 * 2;
                            }
                        }
                    } else if (targetSides != null) {
                        for (int t2 = 0; t2 < targetSides.length; t2++) {
                            if (targetSides[t2] == units[u1].tint && u1 == targets[t2] && tick - actionTick < 6) {
                                bob = (tick - actionTick) / 2 % 2 * 2;
                                break;
                            }
                        }
                    }
                    int iconBase = unitStats[units[u1].type][0] + (units[u1].tint == 1 ? 0 : 8);
                    lk.drawImageFrame(0, units[u1].posX - cameraX + bob, units[u1].posY - cameraY + 8, tileW, tileHBase,
                            -(iconBase % tileSize[0]) * tileW, -(iconBase / tileSize[0]) * tileHBase);
                    lk.drawImageFrame(1, units[u1].posX - cameraX + bob,
                            units[u1].posY - cameraY + (System.currentTimeMillis() % blink > blink / 2 ? 1 : 0), tileW, tileH,
                            -(iconBase % tileSize[0]) * tileW, -(iconBase / tileSize[0]) * tileH);
                    if (units[u1].sleepTurns > 0) {
                        lk.drawImage(10, units[u1].posX - cameraX + 16 - lk.getImageWidth(10), units[u1].posY - cameraY);
                    }
                    if (units[u1].status == 3) {
                        drawUnitAnimation(lk, 5, units[u1].posX, units[u1].posY, 0, 0);
                    }
                }
            }
        }

        for (int side = 0; side < 2; side++) {
            switch (side) {
                case 0:
                    units = playerUnits;
                    break;
                case 1:
                    units = enemyUnits;
                    break;
                default:
                    break;
            }
            for (int u2 = 0; u2 < units.length; u2++) {
                if (units[u2].posX - cameraX + 16 >= 0 && units[u2].posY - cameraY + 16 >= 0 && units[u2].posX - cameraX <= screenWidth
                        && units[u2].posY - cameraY <= screenHeight && units[u2].status != 4 && (units[u2].status != 3 || tick % 2 != 0)
                        && units[u2].status == 2) {
                    lk.drawImageFrame(36, units[u2].posX - cameraX + 10, units[u2].posY - cameraY - 7, 12, 12,
                            -12 * ((tick + units[u2].type) % 8 > 3 ? 1 : 0), 0);
                }
            }
        }

        if (phase != 5 && phase != 8 && phase != 22 && phase != 12 && game.battleState != 6) {
            drawHighlights(lk, (byte) 0);
        }
        Creature[] others = enemyUnits;
        switch (scene) {
            case 6:
                units = playerUnits;
                break;
            case 12:
                units = enemyUnits;
                others = playerUnits;
                break;
            default:
                break;
        }
        lk.resetClip();
        panels: {
            switch (scene) {
                case 3:
                case 18:
                    new PopupPainter().drawPopup(lk, (byte) 0, this);
                    break panels;
                case 4:
                case 5:
                case 6:
                case 12: {
                    byte gridPlayer = -1;
                    byte gridEnemy = -1;
                    if (playerGrid[cursorY / 16][cursorX / 16] > -1) {
                        gridPlayer = playerGrid[cursorY / 16][cursorX / 16];
                    }
                    if (enemyGrid[cursorY / 16][cursorX / 16] > -1) {
                        gridEnemy = enemyGrid[cursorY / 16][cursorX / 16];
                    }
                    switch (phase) {
                        case 0: {
                            if (gridPlayer <= -1 && gridEnemy <= -1 || currentKey != 48) {
                                if (tick > inputTick + 12 && game.battleState != 6) {
                                    byte defBonus = terrainInfo[mapTiles[cursorY / 16][cursorX / 16]][1];
                                    lk.resetClip();
                                    new ListPanel().drawFrame(lk, 0, screenHeight - 34, 64, 34);
                                    lk.resetClip();
                                    lk.setDrawColor(-4904394);
                                    lk.drawRect(6, screenHeight - 34 + 8, 17, 17);
                                    lk.drawImageFrame(12, 7, screenHeight - 34 + 9, 16, 16,
                                            -16 * (terrainInfo[mapTiles[cursorY / 16][cursorX / 16]][2] % sheetSize[0]),
                                            -16 * (terrainInfo[mapTiles[cursorY / 16][cursorX / 16]][2] / sheetSize[0]));
                                    game.font.drawString(lk, 26, screenHeight - 34 + 9,
                                            "MOV" + (terrainInfo[mapTiles[cursorY / 16][cursorX / 16]][0] == 99 ? " --"
                                                : "-" + terrainInfo[mapTiles[cursorY / 16][cursorX / 16]][0]));
                                    game.font.drawString(lk, 26, screenHeight - 34 + 18,
                                            "DEF" + (defBonus == 0 ? "@0" : defBonus > 0 ? "+" + defBonus : "" + defBonus) + "%");
                                    break;
                                }
                                if (game.stage == 1 && scene == 6 && game.battleState != 6) {
                                    lk.resetClip();
                                    new ListPanel().drawFrame(lk, 0, screenHeight - 20, 55, 20);
                                    game.font.drawString(lk, 7, screenHeight - 20 + 7, "#:Confirm");
                                }
                                break;
                            }
                            byte drawId = 0;
                            if (gridEnemy > -1) {
                                others = enemyUnits;
                                drawId = gridEnemy;
                            } else if (gridPlayer > -1) {
                                others = playerUnits;
                                drawId = gridPlayer;
                            }
                            if (moveRange == null) {
                                markMoveRange(new int[] {cursorX / 16, cursorY / 16}, (byte) others[drawId].stats[4], (byte) 1,
                                        others[drawId].tint);
                            }
                            drawHighlights(lk, (byte) 1);
                            drawUnitInfoPanel(lk, drawId, others[drawId].tint);
                            break;
                        }
                        case 3:
                        case 6:
                            if (scene != 6) {
                                break;
                            }
                            new PopupPainter().drawPopup(lk, (byte) 12, this);
                            break;
                        case 4:
                            if (game.stage == 1 && scene == 6 && game.battleState != 6) {
                                lk.resetClip();
                                new ListPanel().drawFrame(lk, 0, screenHeight - 27, 55, 27);
                                game.font.drawString(lk, 7, screenHeight - 27 + 7, "#:Confirm");
                                game.font.drawString(lk, 7, screenHeight - 27 + 14, "0:Back");
                            }
                            break;
                        case 5: {
                            int pathIdx;
                            if ((pathIdx = tick - actionTick) - 1 >= 0 && pathIdx - 1 < path.length) {
                                units[activeUnit].posX = path[pathIdx - 1][0] * 16;
                                units[activeUnit].posY = path[pathIdx - 1][1] * 16;
                                centerCameraOn(new int[] {units[activeUnit].posX, units[activeUnit].posY});
                            }
                            drawUnitInfoPanel(lk, activeUnit, units[activeUnit].tint);
                            break;
                        }
                        case 7:
                        case 11: {
                            byte pickId = -1;
                            int pickSide = 0;
                            if (units[activeUnit].tint == 1) {
                                if (playerGrid[cursorY / 16][cursorX / 16] != -1) {
                                    pickId = playerGrid[cursorY / 16][cursorX / 16];
                                    pickSide = 0;
                                }
                                if (phase == 11 && enemyGrid[cursorY / 16][cursorX / 16] != -1) {
                                    pickId = enemyGrid[cursorY / 16][cursorX / 16];
                                    pickSide = 1;
                                }
                                drawUnitInfoPanel(lk, pickId, (byte) pickSide);
                                break;
                            }
                            if (enemyGrid[cursorY / 16][cursorX / 16] > -1) {
                                pickId = enemyGrid[cursorY / 16][cursorX / 16];
                                pickSide = 1;
                            }
                            if (phase == 11 && playerGrid[cursorY / 16][cursorX / 16] > -1) {
                                pickId = playerGrid[cursorY / 16][cursorX / 16];
                                pickSide = 0;
                            }
                            drawUnitInfoPanel(lk, pickId, (byte) pickSide);
                            break;
                        }
                        case 8:
                        case 12:
                        case 22: {
                            int skillIcon = 0;
                            for (int t3 = 0; t3 < targets.length; t3++) {
                                switch (targetSides[t3]) {
                                    case 0:
                                        others = playerUnits;
                                        break;
                                    case 1:
                                        others = enemyUnits;
                                        break;
                                    default:
                                        break;
                                }
                                Creature source = units[activeUnit];
                                Creature target = others[targets[t3]];
                                if (phase == 22) {
                                    source = others[targets[t3]];
                                    target = units[activeUnit];
                                }
                                if (actionDone) {
                                    break;
                                }
                                if (phase != 8 && phase != 22) {
                                    if (skillList != null) {
                                        skillIcon = skillData[skillList[selection]][3];
                                    }
                                } else {
                                    skillIcon = unitStats[source.type][6];
                                }
                                int hitDelay = drawUnitAnimation(lk, skillIcon, target.posX, target.posY, source.posX, source.posY);
                                if (tick - actionTick > hitDelay + 1) {
                                    String s = damages[t3] > 0 ? "+" + damages[t3] : damages[t3] < 0 ? "" + damages[t3] : "@0";
                                    if (phase != 12 || damages[t3] != 0) {
                                        lk.resetClip();
                                        lk.setDrawColor(-2);
                                        lk.fillRect(target.posX - cameraX + 8 - 1 - game.font.measureString(s) / 2,
                                                target.posY - cameraY - (tick - actionTick - hitDelay) - 1, game.font.measureString(s) + 2,
                                                game.font.getGlyphHeight() + 2);
                                        game.font.drawAligned(lk, target.posX - cameraX + 8, target.posY - cameraY - (tick - actionTick - hitDelay), s,
                                                (byte) 1);
                                    }
                                    if (tick - actionTick >= hitDelay + 7 || phase == 12 && damages[t3] == 0) {
                                        if (skillIcon >= 0) {
                                            canvas.getView().releaseImage(animationIds[skillIcon]);
                                        }
                                        centerCameraOn(new int[] {source.posX, source.posY});
                                        actionDone = true;
                                        break;
                                    }
                                }
                            }
                            if (phase != 22) {
                                drawUnitInfoPanel(lk, targets[0], targetSides[0]);
                                break;
                            }
                            drawUnitInfoPanel(lk, activeUnit, units[activeUnit].tint);
                            break;
                        }
                        case 9:
                            new PopupPainter().drawPopup(lk, (byte) 1, this);
                            break;
                        case 10:
                            new PopupPainter().drawPopup(lk, (byte) 2, this);
                            break;
                        case 13:
                            drawUnitStatus(lk);
                            if (game.battleState != 6) {
                                lk.resetClip();
                                new ListPanel().drawFrame(lk, (screenWidth - 55) / 2, screenHeight - 20, 55, 20);
                                game.font.drawAligned(lk, screenWidth / 2, screenHeight - 20 + 7, "0:Back", (byte) 1);
                            }
                            break;
                        case 15:
                            new PopupPainter().drawPopup(lk, (byte) 3, this);
                            break;
                        case 17:
                            new PopupPainter().drawPopup(lk, (byte) 4, this);
                            break;
                        case 18:
                            new PopupPainter().drawPopup(lk, (byte) 5, this);
                            break;
                        case 19:
                        case 20:
                            new PopupPainter().drawPopup(lk, (byte) 6, this);
                            break;
                        default:
                            break;
                    }
                    if (scene != 5 && scene != 4) {
                        break;
                    }
                    break panels;
                }
                case 8:
                case 14:
                    break;
                case 15:
                case 16:
                case 17:
                    new PopupPainter().drawPopup(lk, (byte) 8, this);
                    break panels;
                case 19:
                    new PopupPainter().drawPopup(lk, (byte) 9, this);
                    break panels;
                case 21:
                    new PopupPainter().drawPopup(lk, (byte) 13, this);
                    break panels;
                default:
                    break panels;
            }
            if (tick - sceneStartTick <= 5 || scene == 8 || scene == 14) {
                new PopupPainter().drawPopup(lk, (byte) 7, this);
            }
        }
        if (game.battleState == 6 && phase == 0) {
            new PopupPainter().drawPopup(lk, (byte) 10, this);
        }
        switch (scene) {
            case 6:
                switch (phase) {
                    case 0:
                    case 4:
                    case 7:
                    case 11:
                        // Cursor scrolling: first step moves a whole tile, held keys move in half tiles
                        if ((currentKey | lastKey | pendingKey) != 0) {
                            inputTick = tick;
                            if (currentKey != 0 && lastKey != 0 && currentKey != lastKey) {
                                currentKey = lastKey;
                            }
                            if (currentKey != 0 && pendingKey != 0 && currentKey != pendingKey) {
                                pendingKey = currentKey;
                            }
                            if (pendingKey != 0 && lastKey != 0 && pendingKey != lastKey) {
                                pendingKey = lastKey;
                            }
                        }
                        switch (currentKey | lastKey | pendingKey) {
                            case -4:
                            case 54:
                                if (tick - actionTick > 7 && cursorX % 16 == 0) {
                                    if (cursorX - cameraX >= (screenWidth - 16) / 2) {
                                        cameraX += 16;
                                    }
                                    cursorX += 16;
                                } else {
                                    if (cursorX - cameraX >= (screenWidth - 16) / 2) {
                                        cameraX += 8;
                                    }
                                    cursorX += 8;
                                }
                                if (cursorX > (mapTiles[0].length - 1) * 16) {
                                    cameraX -= cursorX - (cursorX = (mapTiles[0].length - 1) * 16);
                                    cursorX = (mapTiles[0].length - 1) * 16;
                                }
                                if (cursorX % 16 == 0) {
                                    pendingKey = 0;
                                } else {
                                    pendingKey = currentKey | lastKey | pendingKey;
                                }
                                if (cameraX > mapTiles[0].length * 16 - screenWidth + 16) {
                                    cameraX = mapTiles[0].length * 16 - screenWidth + 16;
                                }
                                lastKey = 0;
                                return;

                            case -3:
                            case 52:
                                if (tick - actionTick > 7 && cursorX % 16 == 0) {
                                    if (cursorX - cameraX <= (screenWidth - 16) / 2) {
                                        cameraX -= 16;
                                    }
                                    cursorX -= 16;
                                } else {
                                    if (cursorX - cameraX <= (screenWidth - 16) / 2) {
                                        cameraX -= 8;
                                    }
                                    cursorX -= 8;
                                }
                                if (cursorX < 0) {
                                    cameraX -= cursorX;
                                    cursorX = 0;
                                }
                                if (cursorX % 16 == 0) {
                                    pendingKey = 0;
                                } else {
                                    pendingKey = currentKey | lastKey | pendingKey;
                                }
                                if (cameraX < -16) {
                                    cameraX = -16;
                                }
                                lastKey = 0;
                                return;

                            case -2:
                            case 56:
                                if (tick - actionTick > 7 && cursorY % 16 == 0) {
                                    if (cursorY - cameraY >= (screenHeight - 16 - 22) / 2) {
                                        cameraY += 16;
                                    }
                                    cursorY += 16;
                                } else {
                                    if (cursorY - cameraY >= (screenHeight - 16 - 22) / 2) {
                                        cameraY += 8;
                                    }
                                    cursorY += 8;
                                }
                                if (cursorY > (mapTiles.length - 1) * 16) {
                                    cameraY -= cursorY - (mapTiles.length - 1) * 16;
                                    cursorY = (mapTiles.length - 1) * 16;
                                }
                                if (cursorY % 16 == 0) {
                                    pendingKey = 0;
                                } else {
                                    pendingKey = currentKey | lastKey | pendingKey;
                                }
                                if (cameraY > mapTiles.length * 16 - screenHeight + 32) {
                                    cameraY = mapTiles.length * 16 - screenHeight + 32;
                                }
                                lastKey = 0;
                                return;

                            case -1:
                            case 50:
                                if (tick - actionTick > 7 && cursorY % 16 == 0) {
                                    if (cursorY - cameraY <= (screenHeight - 16 - 22) / 2) {
                                        cameraY -= 16;
                                    }
                                    cursorY -= 16;
                                } else {
                                    if (cursorY - cameraY <= (screenHeight - 16 - 22) / 2) {
                                        cameraY -= 8;
                                    }
                                    cursorY -= 8;
                                }
                                if (cursorY < 0) {
                                    cameraY -= cursorY;
                                    cursorY = 0;
                                }
                                if (cursorY % 16 == 0) {
                                    pendingKey = 0;
                                } else {
                                    pendingKey = currentKey | lastKey | pendingKey;
                                }
                                if (cameraY < -16) {
                                    cameraY = -16;
                                }
                                lastKey = 0;
                                return;

                            case 0:
                                if (tick - inputTick > 3) {
                                    if (cursorX % 16 != 0) {
                                        cameraX -= cursorX % 16;
                                        cursorX -= cursorX % 16;
                                    }
                                    if (cursorY % 16 != 0) {
                                        cameraY -= cursorY % 16;
                                        cursorY -= cursorY % 16;
                                        return;
                                    }
                                }
                                return;

                            default:
                                lastKey = 0;
                                pendingKey = 0;
                                return;
                        }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public final int drawUnitAnimation(SpriteSheet lk, int animIndex, int fromX, int fromY, int toX, int toY)
    {
        if (animIndex < 0) {
            return 2;
        }
        byte animId = animationIds[animIndex];
        int imgW = lk.getImageWidth(animId);
        int imgH = lk.getImageHeight(animId);
        int duration = 6;
        switch (animationTypes[animIndex]) {
            case 0:
                lk.drawImageFrame(animId, fromX - cameraX + (16 - imgW / 2) / 2, fromY - cameraY - (lk.getImageHeight(animId) - 16), imgW / 2, imgH,
                        -imgW / 2 * ((tick - actionTick) / 3), 0);
                break;
            case 1:
                duration = 8;
                if (tick - actionTick <= 8) {
                    lk.drawImageFrame(animId, fromX - cameraX + ((tick - actionTick - 1) / 4 == 0 ? 5 : -5),
                            fromY - cameraY + ((tick - actionTick - 1) / 4 == 0 ? -5 : 5), imgW / 2, imgH,
                            -imgW / 2 * ((tick - actionTick - 1) / 2 % 2), 0);
                }
                break;
            case 2: {
                int dx = fromX - toX;
                int dy;
                int vertical = Math.abs(dy = fromY - toY) > Math.abs(dx) ? 1 : 0;
                if (tick - actionTick <= 6) {
                    if (vertical != 0 && dy > 0 || vertical == 0 && dx < 0) {
                        lk.drawImageFrame(animId, toX - cameraX + dx * (tick - actionTick - 1) / 6,
                                toY - cameraY + dy * (tick - actionTick - 1) / 6 - (lk.getImageHeight(animId) - 16) / 2, imgW / 2, imgH,
                                -imgW / 2 * (vertical != 0 ? 0 : 1), 0);
                    } else {
                        lk.drawImageFrameMirrored(animId, toX - cameraX + dx * (tick - actionTick - 1) / 6,
                                toY - cameraY + dy * (tick - actionTick - 1) / 6 - (lk.getImageHeight(animId) - 16) / 2, imgW / 2, imgH,
                                -imgW / 2 * (vertical != 0 ? 0 : 1), 0, vertical != 0 ? 2 : 1);
                    }
                    centerCameraOn(new int[] {toX + dx * (tick - actionTick - 1) / 6,
                        toY + dy * (tick - actionTick - 1) / 6 - (lk.getImageHeight(animId) - 16) / 2});
                }
                break;
            }
            case 3:
                lk.drawImageFrame(animId, fromX - cameraX, fromY - cameraY - (lk.getImageHeight(animId) - 16), imgW / 3, imgH,
                        -imgW / 3 * ((tick - actionTick - 1) / 2), 0);
                break;
            default:
                break;
        }
        return duration;
    }

    public final void drawUnitInfoPanel(SpriteSheet lk, int unitIdx, byte side)
    {
        int tileW = lk.getImageWidth(1) / tileSize[0];
        int tileH = lk.getImageHeight(1) / tileSize[1];
        int tileHBase = lk.getImageHeight(0) / tileSize[1];
        int panelY = screenHeight - 36;
        if (unitIdx > -1) {
            int panelX = (screenWidth - 128) / 2;
            lk.resetClip();
            int unitRef = unitIdx;
            Creature[] units;
            if (side == 1) {
                units = enemyUnits;
            } else {
                units = playerUnits;
            }
            int iconIdx = unitStats[units[unitRef].type][0] + (units[unitRef].tint == 1 ? 0 : 8);
            new ListPanel().drawFrame(lk, panelX, panelY, 128, 36);
            lk.resetClip();
            lk.setDrawColor(-13434846);
            lk.drawRect(panelX + 8, panelY + 9, 18, 18);
            lk.setDrawColor(-3377238);
            lk.fillRect(panelX + 9, panelY + 10, 17, 17);
            lk.drawImageFrame(1, panelX + 9, panelY + 11, tileW, tileH, -(iconIdx % tileSize[0]) * tileW, -(iconIdx / tileSize[0]) * tileH);
            lk.drawImageFrame(0, panelX + 9, panelY + 11 + 8, tileW, tileHBase, -(iconIdx % tileSize[0]) * tileW,
                    -(iconIdx / tileSize[0]) * tileHBase);
            game.font.drawString(lk, panelX + 30, panelY + 11, "LV:" + units[unitRef].experience / 100);
            game.font.drawString(lk, panelX + 65, panelY + 11, "EXP:" + units[unitRef].experience % 100);
            game.font.drawString(lk, panelX + 30, panelY + 20, "HP:" + units[unitRef].hp + "/" + units[unitRef].stats[0]);
            game.font.drawString(lk, panelX + 78, panelY + 20, "MP:" + units[unitRef].mp + "/" + units[unitRef].stats[1]);
        }
    }

    public final void drawHighlights(SpriteSheet lk, byte kind)
    {
        lk.resetClip();
        switch (kind) {
            case 0: {
                int size = 1;
                int x1 = cursorX - cameraX;
                int y1 = cursorY - cameraY;
                if (phase != 7 && phase != 11) {
                    if (phase == 0 && System.currentTimeMillis() % 800L < 300L) {
                        size = 2;
                    }
                    new ListPanel().drawCorners(lk, x1, y1, size);
                    return;
                }
                if (skillList != null && skillData[skillList[selection]][1] == 1) {
                    lk.setClip(x1 - 1, y1 - 1, 34, 34);
                    lk.setDrawColor(-4521984);
                    lk.drawRect(x1 - 1, y1 - 1, 17, 17);
                    lk.drawRect(x1 - 1 + 16, y1 - 1, 17, 17);
                    lk.drawRect(x1 - 1, y1 - 1 + 16, 17, 17);
                    lk.drawRect(x1 - 1 + 16, y1 - 1 + 16, 17, 17);
                    lk.setDrawColor(-65536);
                    lk.fillRect(x1, y1, 15, 15);
                    lk.fillRect(x1 + 16, y1, 15, 15);
                    lk.fillRect(x1, y1 + 16, 15, 15);
                    lk.fillRect(x1 + 16, y1 + 16, 15, 15);
                    return;
                }
                lk.setClip(x1 - 1, y1 - 1, 18, 18);
                lk.setDrawColor(-4521984);
                lk.drawRect(x1 - 1, y1 - 1, 17, 17);
                lk.setDrawColor(-65536);
                lk.fillRect(x1, y1, 15, 15);
                return;
            }
            case 1:
            case 3:
            case 4:
            case 5:
                if (moveRange != null) {
                    for (int col = mapOffsetX; col < mapOffsetX + moveRange[0].length; col++) {
                        lk.setClip(col * 16 - cameraX, 0, 16, screenHeight);
                        for (int row = mapOffsetY; row < mapOffsetY + moveRange.length; row++) {
                            if (moveRange[row - mapOffsetY][col - mapOffsetX] >= 0
                                    && (kind != 1 || enemyGrid[row][col] < 0 && playerGrid[row][col] < 0)) {
                                if (kind == 1) {
                                    lk.drawImageFrame(15, col * 16 - cameraX - highlightPhase, row * 16 - cameraY - highlightPhase,
                                            16 + highlightPhase * 2, 16 + highlightPhase * 2, -32, 0);
                                } else if (kind == 3) {
                                    lk.drawImageFrame(15, col * 16 - cameraX - highlightPhase, row * 16 - cameraY - highlightPhase,
                                            16 + highlightPhase * 2, 16 + highlightPhase * 2, -16, 0);
                                }
                            }
                        }
                    }
                    if (highlightPhase < 0) {
                        highlightPhase++;
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void drawUnitStatus(SpriteSheet lk)
    {
        lk.setDrawColor(-9293527);
        lk.fillRect(0, 0, screenWidth, screenHeight);
        lk.translate((screenWidth - 128) / 2, (screenHeight - 128) / 2);
        Creature[] units = playerUnits;
        if (targetSides != null && targets != null) {
            switch (targetSides[0]) {
                case 0:
                    units = playerUnits;
                    break;
                case 1:
                    units = enemyUnits;
                    break;
                default:
                    break;
            }
            int tileW = lk.getImageWidth(1) / tileSize[0];
            int tileH = lk.getImageHeight(1) / tileSize[1];
            int tileHBase = lk.getImageHeight(0) / tileSize[1];
            lk.setClip(0, 0, 128, 128);
            new ListPanel().drawFrame(lk, 55, 0, 73, 69);
            lk.setClip(0, 0, 128, 128);
            new ListPanel().drawFrame(lk, 0, 0, 55, 69);
            lk.setClip(0, 0, 128, 128);
            new ListPanel().drawFrame(lk, 0, 63, 128, 69);
            lk.resetClip();
            lk.setDrawColor(-5165255);
            lk.fillRect(15, 9, 24, 24);
            lk.setDrawColor(-2520468);
            lk.drawRect(15, 9, 22, 22);
            lk.setDrawColor(-3247447);
            lk.fillRect(9, 37, 39, 33);
            lk.setDrawColor(-13498860);
            lk.drawRect(17, 11, 19, 19);
            lk.drawRect(14, 8, 25, 25);
            lk.drawRoundRect(8, 36, 40, 34, 3, 3);
            int iconBase = unitStats[units[targets[0]].type][0] + 8;
            lk.drawImage(27 + units[targets[0]].type, 18, 12);
            lk.drawImageFrame(0, 20, 57, tileW, tileHBase, -(iconBase % tileSize[0]) * tileW, -(iconBase / tileSize[0]) * tileHBase);
            lk.drawImageFrame(1, 20, 49, tileW, tileH, -(iconBase % tileSize[0]) * tileW, -(iconBase / tileSize[0]) * tileH);
            byte unitType = units[targets[0]].type;
            game.font.drawAligned(lk, 28, 40, classNames[unitType], (byte) 1);
            game.font.drawString(lk, 68, 10, "HP");
            game.font.drawString(lk, 91, 10, "" + units[targets[0]].hp + "/" + units[targets[0]].stats[0]);
            game.font.drawString(lk, 68, 17, "MP");
            game.font.drawString(lk, 91, 17, "" + units[targets[0]].mp + "/" + units[targets[0]].stats[1]);
            game.font.drawString(lk, 68, 24, "EXP");
            game.font.drawString(lk, 91, 24, "" + units[targets[0]].experience % 100 + "/" + 100);
            game.font.drawString(lk, 68, 31, "LV");
            game.font.drawString(lk, 91, 31, "" + units[targets[0]].experience / 100);
            game.font.drawString(lk, 68, 40, "STR");
            game.font.drawString(lk, 91, 40, "" + units[targets[0]].stats[2]);
            game.font.drawString(lk, 68, 47, "DEF");
            game.font.drawString(lk, 91, 47, "" + units[targets[0]].stats[3]);
            game.font.drawString(lk, 68, 54, "MOV");
            game.font.drawString(lk, 91, 54, "" + units[targets[0]].stats[4]);
            windowPanel.draw(lk);
        }
        lk.translate(-(screenWidth - 128) / 2, -(screenHeight - 128) / 2);
    }

    public final void confirmAction(byte action)
    {
        Creature[] units = playerUnits;
        Creature[] others = enemyUnits;
        byte[][] ownGrid = playerGrid;
        byte[][] otherGrid = enemyGrid;
        switch (scene) {
            case 12:
                units = enemyUnits;
                others = playerUnits;
                ownGrid = enemyGrid;
                otherGrid = playerGrid;
                break;
            default:
                break;
        }
        switch (action) {
            case 0: {
                int pickedSlot = 0;
                switch (scene) {
                    case 6:
                        if (playerGrid[cursorY / 16][cursorX / 16] != -1 && playerGrid[cursorY / 16][cursorX / 16] < 15
                                && units[playerGrid[cursorY / 16][cursorX / 16]].status == 1
                                && units[playerGrid[cursorY / 16][cursorX / 16]].sleepTurns <= 0) {
                            pickedSlot = 1;
                            activeUnit = playerGrid[cursorY / 16][cursorX / 16];
                        }
                        break;
                    case 12:
                        if (enemyGrid[cursorY / 16][cursorX / 16] > -1) {
                            pickedSlot = 1;
                            activeUnit = enemyGrid[cursorY / 16][cursorX / 16];
                        }
                        break;
                    default:
                        break;
                }
                if (pickedSlot != 0) {
                    commandEnabled[0] = 1;
                    if (hasTargetInRange(units[activeUnit])) {
                        commandEnabled[1] = 1;
                    } else {
                        commandEnabled[1] = 0;
                    }
                    int hasSkill = 0;
                    for (int idx = 0; idx < skillLevels[units[activeUnit].type].length; idx++) {
                        if (units[activeUnit].experience / 100 >= skillLevels[units[activeUnit].type][idx]) {
                            hasSkill = 1;
                            break;
                        }
                    }
                    if (hasSkill != 0) {
                        commandEnabled[2] = 1;
                    } else {
                        commandEnabled[2] = 0;
                    }
                    menuIndex = 0;
                    phase = 3;
                    return;
                }
                if (playerGrid[cursorY / 16][cursorX / 16] != -1) {
                    targets = new byte[] {playerGrid[cursorY / 16][cursorX / 16]};
                    targetSides = new byte[] {0};
                    Creature[] allies = playerUnits;
                    skillCursor = 0;
                    windowPanel.setup(game.font.wrapLines(classDescriptions[allies[targets[0]].type].toCharArray(), 110), true,
                            new int[] {(screenWidth - 128) / 2 + 8, 74, 120, 106, 8}, game, true);
                    phase = 13;
                    return;
                }
                break;
            }
            case 1:
                prevPhase = phase;
                skillList = null;
                moveRange = null;
                switch (menuIndex) {
                    case 0:
                        markMoveRange(new int[] {units[activeUnit].posX / 16, units[activeUnit].posY / 16}, (byte) units[activeUnit].stats[4],
                                (byte) 1, units[activeUnit].tint);
                        phase = 4;
                        break;
                    case 1: {
                        markMoveRange(new int[] {units[activeUnit].posX / 16, units[activeUnit].posY / 16}, getAttackRange(units[activeUnit]),
                                (byte) 3, units[activeUnit].tint);
                        phase = 7;
                        int found = 0;
                        for (int r1 = 0; r1 < moveRange.length; r1++) {
                            for (int c1 = 0; c1 < moveRange[r1].length; c1++) {
                                if (moveRange[r1][c1] != -100 && otherGrid[mapOffsetY + r1][mapOffsetX + c1] != -1) {
                                    centerCameraOn(new int[] {(mapOffsetX + c1) * 16, (mapOffsetY + r1) * 16});
                                    found = 1;
                                    break;
                                }
                            }
                            if (found != 0) {
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        selection = 0;
                        skillCursor = 0;
                        skillCount = 0;
                        for (int idx = 0; idx < skillLevels[units[activeUnit].type].length; idx++) {
                            if (units[activeUnit].experience / 100 >= skillLevels[units[activeUnit].type][idx]) {
                                skillCount++;
                            }
                        }
                        skillList = new int[skillCount];
                        int listed = 0;
                        for (int idx = 0; idx < skillLevels[units[activeUnit].type].length; idx++) {
                            if (units[activeUnit].experience / 100 >= skillLevels[units[activeUnit].type][idx]) {
                                skillList[listed] = skillIds[units[activeUnit].type][idx];
                                listed++;
                            }
                        }
                        messageIndex = -1;
                        phase = 10;
                        break;
                    }
                    case 3:
                        phase = 0;
                        units[activeUnit].status = 2;
                        units[activeUnit].hp += units[activeUnit].stats[0] * 15 / 100;
                        units[activeUnit].mp += units[activeUnit].stats[1] * 15 / 100;
                        if (units[activeUnit].hp > units[activeUnit].stats[0]) {
                            units[activeUnit].hp = units[activeUnit].stats[0];
                        }
                        if (units[activeUnit].mp > units[activeUnit].stats[1]) {
                            units[activeUnit].mp = units[activeUnit].stats[1];
                        }
                        checkStageEnd();
                        break;
                    case 4:
                        targets = new byte[] {(byte) activeUnit};
                        targetSides = new byte[] {units[activeUnit].tint};
                        windowPanel.setup(game.font.wrapLines(classDescriptions[units[activeUnit].type].toCharArray(), 110), true,
                                new int[] {(screenWidth - 128) / 2 + 8, 74, 120, 106, 8}, game, true);
                        phase = 13;
                        break;
                    case 5:
                        if (scene == 12) {
                            scene = 14;
                            sceneStartTick = tick;
                        } else if (scene == 6) {
                            scene = 8;
                            sceneStartTick = tick;
                        }
                        phase = 0;
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                path = null;
                if (cursorY / 16 - mapOffsetY >= 0 && cursorY / 16 - mapOffsetY < moveRange.length && cursorX / 16 - mapOffsetX >= 0
                        && cursorX / 16 - mapOffsetX < moveRange[0].length && moveRange[cursorY / 16 - mapOffsetY][cursorX / 16 - mapOffsetX] >= 0
                        && playerGrid[cursorY / 16][cursorX / 16] < 0 && enemyGrid[cursorY / 16][cursorX / 16] < 0) {
                    computePath(units[activeUnit], new int[] {cursorX, cursorY});
                    if (path != null) {
                        undoX = units[activeUnit].posX;
                        undoY = units[activeUnit].posY;
                        phase = 5;
                        return;
                    }
                }
                break;
            case 3: {
                int pickA = 0;
                int pickB = 0;
                byte[] hitIds = new byte[4];
                byte[] hitSides = new byte[4];
                int[] hitValues = new int[4];
                effectFlags = new byte[5];
                targets = null;
                if (skillList != null) {
                    switch (skillData[skillList[selection]][1]) {
                        case 0:
                            if (cursorY / 16 - mapOffsetY >= 0 && cursorY / 16 - mapOffsetY < moveRange.length
                                    && cursorX / 16 - mapOffsetX >= 0 && cursorX / 16 - mapOffsetX < moveRange[0].length
                                    && moveRange[cursorY / 16 - mapOffsetY][cursorX / 16 - mapOffsetX] != -100) {
                                switch (skillData[skillList[selection]][2]) {
                                    case 0:
                                    case 1:
                                    case 5:
                                    case 6:
                                        if (otherGrid[cursorY / 16][cursorX / 16] >= 0) {
                                            targets = new byte[1];
                                            targetSides = new byte[1];
                                            damages = new int[1];
                                            effectFlags = new byte[5];
                                            switch (scene) {
                                                case 6:
                                                    targets[0] = enemyGrid[cursorY / 16][cursorX / 16];
                                                    targetSides[0] = 1;
                                                    others = enemyUnits;
                                                    break;
                                                case 12:
                                                    targets[0] = playerGrid[cursorY / 16][cursorX / 16];
                                                    targetSides[0] = 0;
                                                    others = playerUnits;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            damages[0] = applySkill(others[targets[0]], units[activeUnit], skillData[skillList[selection]], false);
                                        }
                                        // fall through
                                    case 2:
                                    case 3:
                                        if (ownGrid[cursorY / 16][cursorX / 16] >= 0) {
                                            targets = new byte[1];
                                            targetSides = new byte[1];
                                            damages = new int[1];
                                            effectFlags = new byte[5];
                                            switch (scene) {
                                                case 6:
                                                    targets[0] = playerGrid[cursorY / 16][cursorX / 16];
                                                    targetSides[0] = 0;
                                                    others = playerUnits;
                                                    break;
                                                case 12:
                                                    targets[0] = enemyGrid[cursorY / 16][cursorX / 16];
                                                    targetSides[0] = 1;
                                                    others = enemyUnits;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            damages[0] = applySkill(others[targets[0]], units[activeUnit], skillData[skillList[selection]], false);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (targets != null) {
                                    actionDone = false;
                                    phase = 12;
                                }
                            }
                            break;
                        case 1: {
                            // Area skill: the 2x2 block at the cursor must lie fully in range
                            int stepX = cursorX / 16;
                            int stepY = cursorY / 16;
                            for (int dir = 0; dir < 4; dir++) {
                                switch (dir) {
                                    case 1:
                                        stepX = cursorX / 16;
                                        stepY = cursorY / 16 + 1;
                                        break;
                                    case 2:
                                        stepX = cursorX / 16 + 1;
                                        stepY = cursorY / 16;
                                        break;
                                    case 3:
                                        stepX = cursorX / 16 + 1;
                                        stepY = cursorY / 16 + 1;
                                        break;
                                    default:
                                        break;
                                }
                                if (stepY - mapOffsetY >= 0 && stepY - mapOffsetY < moveRange.length && stepX - mapOffsetX >= 0
                                        && stepX - mapOffsetX < moveRange[0].length) {
                                    if (moveRange[stepY - mapOffsetY][stepX - mapOffsetX] >= 0) {
                                        pickA++;
                                    }
                                    switch (skillData[skillList[selection]][2]) {
                                        case 0:
                                        case 1:
                                        case 5:
                                        case 6:
                                            if (otherGrid[stepY][stepX] >= 0) {
                                                switch (scene) {
                                                    case 6:
                                                        hitIds[pickB] = enemyGrid[stepY][stepX];
                                                        hitSides[pickB] = 1;
                                                        others = enemyUnits;
                                                        break;
                                                    case 12:
                                                        hitIds[pickB] = playerGrid[stepY][stepX];
                                                        hitSides[pickB] = 0;
                                                        others = playerUnits;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                hitValues[pickB] = applySkill(others[hitIds[pickB]], units[activeUnit], skillData[skillList[selection]], false);
                                                pickB++;
                                            }
                                            break;
                                        case 2:
                                        case 3:
                                            break;
                                        default:
                                            continue;
                                    }
                                    if (ownGrid[stepY][stepX] >= 0) {
                                        switch (scene) {
                                            case 6:
                                                hitIds[pickB] = playerGrid[stepY][stepX];
                                                hitSides[pickB] = 0;
                                                others = playerUnits;
                                                break;
                                            case 12:
                                                hitIds[pickB] = enemyGrid[stepY][stepX];
                                                hitSides[pickB] = 1;
                                                others = enemyUnits;
                                                break;
                                            default:
                                                break;
                                        }
                                        hitValues[pickB] = applySkill(others[hitIds[pickB]], units[activeUnit], skillData[skillList[selection]], false);
                                        pickB++;
                                    }
                                }
                            }
                            if (pickA == 4 && pickB > 0) {
                                targets = new byte[pickB];
                                targetSides = new byte[pickB];
                                damages = new int[pickB];
                                System.arraycopy(hitIds, 0, targets, 0, pickB);
                                System.arraycopy(hitSides, 0, targetSides, 0, pickB);
                                System.arraycopy(hitValues, 0, damages, 0, pickB);
                                if (targets != null) {
                                    actionDone = false;
                                    phase = 12;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                break;
            }
            case 4:
                if (cursorY / 16 - mapOffsetY >= 0 && cursorY / 16 - mapOffsetY < moveRange.length && cursorX / 16 - mapOffsetX >= 0
                        && cursorX / 16 - mapOffsetX < moveRange[0].length && moveRange[cursorY / 16 - mapOffsetY][cursorX / 16 - mapOffsetX] >= 0
                        && otherGrid[cursorY / 16][cursorX / 16] >= 0) {
                    targets = new byte[1];
                    targetSides = new byte[1];
                    effectFlags = new byte[5];
                    switch (scene) {
                        case 6:
                            targets[0] = enemyGrid[cursorY / 16][cursorX / 16];
                            targetSides[0] = 1;
                            others = enemyUnits;
                            break;
                        case 12:
                            targets[0] = playerGrid[cursorY / 16][cursorX / 16];
                            targetSides[0] = 0;
                            others = playerUnits;
                            break;
                        default:
                            break;
                    }
                    actionDone = false;
                    damages = new int[1];
                    damages[0] = calculateAttackDamage(others[targets[0]], units[activeUnit],
                            evaluateTile(units[activeUnit], new int[] {cursorX / 16, cursorY / 16}), (byte) 0);
                    phase = 8;
                    for (int idx = 0; idx < effectFlags.length; idx++) {
                        effectFlags[idx] = 0;
                    }
                }
                break;
            case 5:
                if (skillList != null && skillList.length > 0) {
                    if (units[activeUnit].mp >= units[activeUnit].stats[1] * skillData[skillList[selection]][0] / 100) {
                        switch (skillData[skillList[selection]][1]) {
                            case 0:
                                markMoveRange(new int[] {units[activeUnit].posX / 16, units[activeUnit].posY / 16}, (byte) 4, (byte) 4,
                                        units[activeUnit].tint);
                                break;
                            case 1:
                                markMoveRange(new int[] {units[activeUnit].posX / 16, units[activeUnit].posY / 16}, (byte) 10, (byte) 5,
                                        units[activeUnit].tint);
                                break;
                            default:
                                break;
                        }
                        switch (skillData[skillList[selection]][2]) {
                            case 0:
                            case 1:
                            case 6: {
                                int found2 = 0;
                                for (int r1 = 0; r1 < moveRange.length; r1++) {
                                    for (int c1 = 0; c1 < moveRange[r1].length; c1++) {
                                        if (moveRange[r1][c1] != -100 && otherGrid[mapOffsetY + r1][mapOffsetX + c1] != -1) {
                                            centerCameraOn(new int[] {(mapOffsetX + c1) * 16, (mapOffsetY + r1) * 16});
                                            found2 = 1;
                                            break;
                                        }
                                    }
                                    if (found2 != 0) {
                                        break;
                                    }
                                }
                                break;
                            }
                            case 2:
                            case 3:
                            case 5: {
                                int found3 = 0;
                                for (int r1 = 0; r1 < moveRange.length; r1++) {
                                    for (int c1 = 0; c1 < moveRange[r1].length; c1++) {
                                        if (moveRange[r1][c1] != -100 && ownGrid[mapOffsetY + r1][mapOffsetX + c1] != -1) {
                                            centerCameraOn(new int[] {(mapOffsetX + c1) * 16, (mapOffsetY + r1) * 16});
                                            found3 = 1;
                                            break;
                                        }
                                    }
                                    if (found3 != 0) {
                                        break;
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        phase = 11;
                        return;
                    }
                    messageIndex = (byte) selection;
                }
                break;
            default:
                break;
        }
    }

    public final boolean hasTargetInRange(Creature unit)
    {
        byte[][] bs = unit.tint == 1 ? playerGrid : enemyGrid;
        markMoveRange(new int[] {unit.posX / 16, unit.posY / 16}, getAttackRange(unit), (byte) 3, unit.tint);
        for (int r1 = mapOffsetY; r1 < moveRange.length + mapOffsetY; r1++) {
            for (int c1 = mapOffsetX; c1 < moveRange[0].length + mapOffsetX; c1++) {
                if (moveRange[r1 - mapOffsetY][c1 - mapOffsetX] >= 0 && bs[r1][c1] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void centerCameraOn(int[] pos)
    {
        cameraX = cursorX - (screenWidth - 16) / 2;
        cameraY = cursorY - (screenHeight - 16 - 22) / 2;
        cameraX = pos[0] - (cursorX - cameraX);
        cameraY = pos[1] - (cursorY - cameraY);
        cursorX = pos[0];
        cursorY = pos[1];
        if (cameraX < -16) {
            cameraX = -16;
        }
        if (cameraX > mapTiles[0].length * 16 - screenWidth + 16) {
            cameraX = mapTiles[0].length * 16 - screenWidth + 16;
        }
        if (cameraY < -16) {
            cameraY = -16;
        }
        if (cameraY > mapTiles.length * 16 - screenHeight + 32) {
            cameraY = mapTiles.length * 16 - screenHeight + 32;
        }
    }

    public final byte getAttackRange(Creature unit)
    {
        byte rank = 0;
        int tier = 0;
        for (int i2 = 0; i2 < levelThresholds.length; i2++) {
            if (unit.experience / 100 > levelThresholds[i2]) {
                tier = i2 + 1;
            }
        }
        if (tier < attackRanges[unit.type].length) {
            rank = attackRanges[unit.type][tier];
        }
        return rank;
    }

    public final int evaluateTile(Creature unit, int[] pos)
    {
        byte[][] bs = playerGrid;
        byte[][] bs1 = enemyGrid;
        switch (unit.tint) {
            case 1:
                bs = enemyGrid;
                bs1 = playerGrid;
                break;
            default:
                break;
        }
        int multiplier = 100;
        int adjEnemies = 0;
        if (pos[1] > 0 && bs[pos[1] - 1][pos[0]] >= 0 && bs[pos[1] - 1][pos[0]] != activeUnit) {
            adjEnemies++;
        }
        if (pos[1] < mapTiles.length - 1 && bs[pos[1] + 1][pos[0]] >= 0 && bs[pos[1] + 1][pos[0]] != activeUnit) {
            adjEnemies++;
        }
        if (pos[0] > 0 && bs[pos[1]][pos[0] - 1] >= 0 && bs[pos[1]][pos[0] - 1] != activeUnit) {
            adjEnemies++;
        }
        if (pos[0] < mapTiles[0].length - 1 && bs[pos[1]][pos[0] + 1] >= 0 && bs[pos[1]][pos[0] + 1] != activeUnit) {
            adjEnemies++;
        }
        multiplier = multiplier * (100 + 33 * adjEnemies) / 100;
        int adjAllies = 0;
        if (pos[1] > 0 && bs1[pos[1] - 1][pos[0]] >= 0) {
            adjAllies++;
        }
        if (pos[1] < mapTiles.length - 1 && bs1[pos[1] + 1][pos[0]] >= 0) {
            adjAllies++;
        }
        if (pos[0] > 0 && bs1[pos[1]][pos[0] - 1] >= 0) {
            adjAllies++;
        }
        if (pos[0] < mapTiles[0].length - 1 && bs1[pos[1]][pos[0] + 1] >= 0) {
            adjAllies++;
        }
        int adj = multiplier * (100 - 25 * adjAllies) / 100;
        adj -= 100;
        return adj;
    }

    public final void computePath(Creature unit, int[] target)
    {
        if (target[0] % 16 == 0 && target[1] % 16 == 0) {
            short steps = unit.stats[4];
            this.path = new byte[steps][];
            tracePath(target, new int[] {unit.posX, unit.posY}, steps, 0);
            byte[][] src = this.path;
            int count = 0;
            for (int i2 = 0; i2 < src.length; i2++) {
                if (src[i2] != null) {
                    count++;
                }
            }
            this.path = new byte[count][];
            int w1 = 0;
            for (int i3 = src.length - 1; i3 >= 0; i3--) {
                if (src[i3] != null) {
                    this.path[w1] = src[i3];
                    w1++;
                }
            }
        }
    }

    public final void tracePath(int[] cur, int[] goal, int remaining, int depth)
    {
        if (cur[0] == goal[0] && cur[1] == goal[1]) {
            return;
        }
        path[depth] = new byte[] {(byte) (cur[0] / 16), (byte) (cur[1] / 16)};
        for (int step = remaining; step >= depth + 1; step--) {
            if (cur[1] / 16 - 1 - mapOffsetY >= 0 && moveRange[cur[1] / 16 - 1 - mapOffsetY][cur[0] / 16 - mapOffsetX] == step) {
                tracePath(new int[] {cur[0], cur[1] - 16}, goal, remaining, depth + 1);
                return;
            }
            if (cur[1] / 16 + 1 - mapOffsetY < moveRange.length && moveRange[cur[1] / 16 + 1 - mapOffsetY][cur[0] / 16 - mapOffsetX] == step) {
                tracePath(new int[] {cur[0], cur[1] + 16}, goal, remaining, depth + 1);
                return;
            }
            if (cur[0] / 16 - 1 - mapOffsetX >= 0 && moveRange[cur[1] / 16 - mapOffsetY][cur[0] / 16 - 1 - mapOffsetX] == step) {
                tracePath(new int[] {cur[0] - 16, cur[1]}, goal, remaining, depth + 1);
                return;
            }
            if (cur[0] / 16 + 1 - mapOffsetX < moveRange[0].length && moveRange[cur[1] / 16 - mapOffsetY][cur[0] / 16 + 1 - mapOffsetX] == step) {
                tracePath(new int[] {cur[0] + 16, cur[1]}, goal, remaining, depth + 1);
                return;
            }
        }
    }

    public final void markMoveRange(int[] origin, byte range, byte mode, byte side)
    {
        byte[][] bs = side == 1 ? playerGrid : enemyGrid;
        byte stepCost = 0;
        switch (mode) {
            case 1:
            case 2:
                stepCost = range;
                break;
            case 3:
            case 4:
                switch (range) {
                    case 0:
                        stepCost = 1;
                        break;
                    case 1:
                    case 2:
                    case 4:
                        stepCost = 2;
                        break;
                    case 3:
                    case 5:
                        stepCost = 3;
                        break;
                    case 6:
                        stepCost = 4;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                if (range == 10) {
                    stepCost = 4;
                }
                break;
            default:
                break;
        }
        mapOffsetX = origin[0] - stepCost;
        mapOffsetY = origin[1] - stepCost;
        int rows = stepCost * 2 + 1;
        int cols = stepCost * 2 + 1;
        if (mapOffsetX < 0) {
            cols += mapOffsetX;
            mapOffsetX = 0;
        }
        if (mapOffsetY < 0) {
            rows += mapOffsetY;
            mapOffsetY = 0;
        }
        if (mapOffsetX + cols > mapTiles[0].length) {
            cols -= mapOffsetX + cols - mapTiles[0].length;
        }
        if (mapOffsetY + rows > mapTiles.length) {
            rows -= mapOffsetY + rows - mapTiles.length;
        }
        moveRange = new byte[rows][];
        for (int r1 = 0; r1 < moveRange.length; r1++) {
            moveRange[r1] = new byte[cols];
            for (int c1 = 0; c1 < moveRange[r1].length; c1++) {
                moveRange[r1][c1] = -100;
            }
        }
        if (origin[0] > 0) {
            int[] nb = {origin[0] - 1, origin[1]};
            if (bs[nb[1]][nb[0]] < 0 || mode != 1) {
                spreadRange(nb, stepCost, mode, side);
            }
        }
        if (origin[0] < mapTiles[0].length - 1) {
            int[] nb = {origin[0] + 1, origin[1]};
            if (bs[nb[1]][nb[0]] < 0 || mode != 1) {
                spreadRange(nb, stepCost, mode, side);
            }
        }
        if (origin[1] > 0) {
            int[] nb = {origin[0], origin[1] - 1};
            if (bs[nb[1]][nb[0]] < 0 || mode != 1) {
                spreadRange(nb, stepCost, mode, side);
            }
        }
        if (origin[1] < mapTiles.length - 1) {
            int[] nb = {origin[0], origin[1] + 1};
            if (bs[nb[1]][nb[0]] < 0 || mode != 1) {
                spreadRange(nb, stepCost, mode, side);
            }
        }
        switch (mode) {
            case 1:
            case 4:
            case 5:
                moveRange[origin[1] - mapOffsetY][origin[0] - mapOffsetX] = (byte) stepCost;
                break;
            case 2:
            case 3:
                moveRange[origin[1] - mapOffsetY][origin[0] - mapOffsetX] = -100;
                break;
            default:
                break;
        }
        // Cut the weapon's dead zones out of the attack range
        shape: switch (mode) {
            case 3:
            case 4:
                switch (range) {
                    case 1:
                        if (origin[1] - mapOffsetY - 2 >= 0) {
                            moveRange[origin[1] - mapOffsetY - 2][origin[0] - mapOffsetX] = -100;
                        }
                        if (origin[1] - mapOffsetY + 2 < moveRange.length) {
                            moveRange[origin[1] - mapOffsetY + 2][origin[0] - mapOffsetX] = -100;
                        }
                        if (origin[0] - mapOffsetX - 2 >= 0) {
                            moveRange[origin[1] - mapOffsetY][origin[0] - mapOffsetX - 2] = -100;
                        }
                        if (origin[0] - mapOffsetX + 2 < moveRange[0].length) {
                            moveRange[origin[1] - mapOffsetY][origin[0] - mapOffsetX + 2] = -100;
                        }
                        break shape;
                    case 2:
                        break;
                    case 3:
                        if (origin[1] - mapOffsetY - 2 >= 0) {
                            if (origin[0] - mapOffsetX - 1 >= 0) {
                                moveRange[origin[1] - mapOffsetY - 2][origin[0] - mapOffsetX - 1] = -100;
                            }
                            if (origin[0] - mapOffsetX + 1 < moveRange[0].length) {
                                moveRange[origin[1] - mapOffsetY - 2][origin[0] - mapOffsetX + 1] = -100;
                            }
                        }
                        if (origin[1] - mapOffsetY + 2 < moveRange.length) {
                            if (origin[0] - mapOffsetX - 1 >= 0) {
                                moveRange[origin[1] - mapOffsetY + 2][origin[0] - mapOffsetX - 1] = -100;
                            }
                            if (origin[0] - mapOffsetX + 1 < moveRange[0].length) {
                                moveRange[origin[1] - mapOffsetY + 2][origin[0] - mapOffsetX + 1] = -100;
                            }
                        }
                        if (origin[1] - mapOffsetY - 1 >= 0) {
                            if (origin[0] - mapOffsetX - 2 >= 0) {
                                moveRange[origin[1] - mapOffsetY - 1][origin[0] - mapOffsetX - 2] = -100;
                            }
                            if (origin[0] - mapOffsetX + 2 < moveRange[0].length) {
                                moveRange[origin[1] - mapOffsetY - 1][origin[0] - mapOffsetX + 2] = -100;
                            }
                        }
                        if (origin[1] - mapOffsetY + 1 < moveRange.length) {
                            if (origin[0] - mapOffsetX - 2 >= 0) {
                                moveRange[origin[1] - mapOffsetY + 1][origin[0] - mapOffsetX - 2] = -100;
                            }
                            if (origin[0] - mapOffsetX + 2 < moveRange[0].length) {
                                moveRange[origin[1] - mapOffsetY + 1][origin[0] - mapOffsetX + 2] = -100;
                            }
                        }
                        break;
                    default:
                        break shape;
                }
                if (origin[1] - mapOffsetY - 1 >= 0) {
                    if (origin[0] - mapOffsetX - 1 >= 0) {
                        moveRange[origin[1] - mapOffsetY - 1][origin[0] - mapOffsetX - 1] = -100;
                    }
                    if (origin[0] - mapOffsetX + 1 < moveRange[0].length) {
                        moveRange[origin[1] - mapOffsetY - 1][origin[0] - mapOffsetX + 1] = -100;
                    }
                }
                if (origin[1] - mapOffsetY + 1 < moveRange.length) {
                    if (origin[0] - mapOffsetX - 1 >= 0) {
                        moveRange[origin[1] - mapOffsetY + 1][origin[0] - mapOffsetX - 1] = -100;
                    }
                    if (origin[0] - mapOffsetX + 1 < moveRange[0].length) {
                        moveRange[origin[1] - mapOffsetY + 1][origin[0] - mapOffsetX + 1] = -100;
                    }
                }
                break;
            case 5:
                if (range == 10) {
                    if (origin[1] - mapOffsetY - 4 >= 0) {
                        moveRange[origin[1] - mapOffsetY - 4][origin[0] - mapOffsetX] = -100;
                    }
                    if (origin[1] - mapOffsetY + 4 < moveRange.length) {
                        moveRange[origin[1] - mapOffsetY + 4][origin[0] - mapOffsetX] = -100;
                    }
                    if (origin[0] - mapOffsetX - 4 >= 0) {
                        moveRange[origin[1] - mapOffsetY][origin[0] - mapOffsetX - 4] = -100;
                    }
                    if (origin[0] - mapOffsetX + 4 < moveRange[0].length) {
                        moveRange[origin[1] - mapOffsetY][origin[0] - mapOffsetX + 4] = -100;
                    }
                }
                break;
            default:
                break;
        }
        if (scene == 6) {
            highlightPhase = -3;
            return;
        }
        highlightPhase = 0;
    }

    public final void spreadRange(int[] origin, int range, int mode, byte side)
    {
        byte[][] bs = side == 1 ? playerGrid : enemyGrid;
        byte cost = 0;
        switch (mode) {
            case 1:
                cost = terrainInfo[mapTiles[origin[1]][origin[0]]][0];
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                cost = 1;
                break;
            default:
                break;
        }
        int remaining;
        if ((remaining = range - cost) < 0) {
            return;
        }
        // Moving next to an opponent ends the movement
        if (mode == 1) {
            if (origin[0] > 0 && bs[origin[1]][origin[0] - 1] >= 0) {
                remaining = 0;
            }
            if (origin[0] < mapTiles[0].length - 1 && bs[origin[1]][origin[0] + 1] >= 0) {
                remaining = 0;
            }
            if (origin[1] > 0 && bs[origin[1] - 1][origin[0]] >= 0) {
                remaining = 0;
            }
            if (origin[1] < mapTiles.length - 1 && bs[origin[1] + 1][origin[0]] >= 0) {
                remaining = 0;
            }
        }
        if (moveRange[origin[1] - mapOffsetY][origin[0] - mapOffsetX] == -100 || remaining > moveRange[origin[1] - mapOffsetY][origin[0]
                - mapOffsetX]) {
            moveRange[origin[1] - mapOffsetY][origin[0] - mapOffsetX] = (byte) remaining;
        }
        if (remaining == 0) {
            return;
        }
        if (origin[0] > 0) {
            int[] nb = {origin[0] - 1, origin[1]};
            if (bs[nb[1]][nb[0]] < 0 || mode != 1) {
                spreadRange(nb, remaining, mode, side);
            }
        }
        if (origin[0] < mapTiles[0].length - 1) {
            int[] nb = {origin[0] + 1, origin[1]};
            if (bs[nb[1]][nb[0]] < 0 || mode != 1) {
                spreadRange(nb, remaining, mode, side);
            }
        }
        if (origin[1] > 0) {
            int[] nb = {origin[0], origin[1] - 1};
            if (bs[nb[1]][nb[0]] < 0 || mode != 1) {
                spreadRange(nb, remaining, mode, side);
            }
        }
        if (origin[1] < mapTiles.length - 1) {
            int[] nb = {origin[0], origin[1] + 1};
            if (bs[nb[1]][nb[0]] < 0 || mode != 1) {
                spreadRange(nb, remaining, mode, side);
            }
        }
    }

    public final short[] computeUnitStats(int type, int level)
    {
        int[] base = unitStats[type];
        int scale = (level - 1) * 2 + 10;
        short[] stats;
        (stats = new short[5])[0] = (short) (base[1] * scale / 10);
        stats[1] = (short) (base[2] * scale / 10);
        stats[2] = (short) (base[3] * scale / 10);
        stats[3] = (short) (base[4] * scale / 10);
        stats[4] = (short) base[5];
        return stats;
    }

    public final void updateOccupancy(Creature unit)
    {
        byte[][] bs = playerGrid;
        byte[] seenBy = null;
        byte slot = unit.slot;
        switch (unit.tint) {
            case 1:
                bs = enemyGrid;
                break;
            default:
                break;
        }
        int found = 0;
        for (int r1 = 0; r1 < bs.length; r1++) {
            for (int c1 = 0; c1 < bs[0].length; c1++) {
                if (bs[r1][c1] == slot) {
                    bs[r1][c1] = -1;
                    found = 1;
                    break;
                }
            }
            if (found != 0) {
                break;
            }
        }
        if (unit.status != 3 && unit.status != 4 && unit.status != 5) {
            bs[unit.posY / 16][unit.posX / 16] = slot;
            // Record which enemy units can see this unit
            for (int idx = 0; idx < enemyUnits.length; idx++) {
                if (enemyUnits[idx].status != 3 && enemyUnits[idx].status != 4) {
                    switch (unit.tint) {
                        case 0:
                            seenBy = enemyUnits[idx].foesInSight;
                            break;
                        case 1:
                            seenBy = enemyUnits[idx].alliesInSight;
                            break;
                        default:
                            break;
                    }
                    seenBy[slot] = -1;
                    int steps = (Math.abs(unit.posX - enemyUnits[idx].posX) + Math.abs(unit.posY - enemyUnits[idx].posY)) / 16;
                    if (enemyUnits[idx].alertRange >= steps) {
                        seenBy[slot] = slot;
                        if (unit.tint == 0) {
                            enemyUnits[idx].alertRange = 127;
                        }
                    }
                }
            }
        }
    }

    public final int calculateAttackDamage(Creature defender, Creature attacker, int bonus, byte counter)
    {
        int dmg;
        if ((dmg = (attacker.stats[2] * (100 + terrainInfo[mapTiles[attacker.posY / 16][attacker.posX / 16]][1]) / 100
                - defender.stats[3] * (100 + terrainInfo[mapTiles[defender.posY / 16][defender.posX / 16]][1]) / 100 / 2) / 2)
                < attacker.experience / 100) {
            dmg = attacker.experience / 100;
        }
        int scaled = dmg * (100 + bonus) / 100;
        if (counter == 1) {
            scaled /= 3;
        }
        return -(scaled + (GameScreen.randomRange(3) + 1));
    }

    public final int applySkill(Creature target, Creature caster, byte[] skill, boolean apply)
    {
        int dmg = 0;
        switch (skill[2]) {
            case 0:
            case 1:
                dmg = -caster.mp * (skill[2] == 1 ? 2 : 1);
                if (apply) {
                    target.hp += dmg;
                    if (target.hp <= 0) {
                        target.hp = 0;
                        target.status = 3;
                        SoundManager.vibrate();
                        target.knockedOut = true;
                        updateOccupancy(target);
                        deathTick = tick;
                        actionTick = tick;
                    } else if (target.tint != 1) {
                        target.addExperience(10, -dmg * 100 / target.stats[0], 0, caster.experience / 100);
                    }
                    if (caster.tint != 1) {
                        caster.addExperience(30, -dmg * 100 / target.stats[0], target.hp <= 0 ? 10 : 0, target.experience / 100);
                    }
                }
                break;
            case 2:
                dmg = target.stats[0] / 2;
                if (apply) {
                    if (target.hp + dmg > target.stats[0]) {
                        dmg = target.stats[0] - target.hp;
                    }
                    target.hp += dmg;
                    if (target.hp > target.stats[0]) {
                        target.hp = target.stats[0];
                    }
                    if (caster.tint != 1) {
                        caster.addExperience(40, dmg * 100 / target.stats[0], 0, target.experience / 100);
                    }
                }
                break;
            case 3:
                dmg = target.stats[0];
                if (apply) {
                    if (target.hp + dmg > target.stats[0]) {
                        dmg = target.stats[0] - target.hp;
                    }
                    target.hp = target.stats[0];
                    if (caster.tint != 1) {
                        caster.addExperience(40, dmg * 100 / target.stats[0], 0, target.experience / 100);
                    }
                }
                break;
            case 5:
                if (apply) {
                    target.sleepTurns = 0;
                    if (target.tint == caster.tint) {
                        target.status = 2;
                    }
                    if (caster.tint != 1) {
                        caster.addExperience(0, 0, 20, target.experience / 100);
                    }
                }
                break;
            case 6:
                if (apply) {
                    if (target.type != 7) {
                        target.sleepTurns = 3;
                    }
                    if (caster.tint != 1) {
                        caster.addExperience(0, 0, 20, target.experience / 100);
                    }
                }
                break;
            default:
                break;
        }
        return dmg;
    }

    public final void loadGameData()
    {
        try {
            DataInputStream stream = RecordStoreUtil.openResource("/#");
            stageCount = stream.readByte();
            tileSize = new int[2];
            tileSize[0] = stream.readByte();
            tileSize[1] = stream.readByte();
            iconSize = new int[2];
            iconSize[0] = stream.readByte();
            iconSize[1] = stream.readByte();
            sheetSize = new int[2];
            sheetSize[0] = stream.readByte();
            sheetSize[1] = stream.readByte();
            levelThresholds = new byte[stream.readByte()];
            for (int idx = 0; idx < levelThresholds.length; idx++) {
                levelThresholds[idx] = stream.readByte();
            }
            terrainInfo = new byte[stream.readByte()][];
            for (int idx = 0; idx < terrainInfo.length; idx++) {
                terrainInfo[idx] = new byte[3];
                for (int col = 0; col < 3; col++) {
                    terrainInfo[idx][col] = stream.readByte();
                }
            }
            edgeRules = new int[stream.readByte()][];
            for (int idx = 0; idx < edgeRules.length; idx++) {
                edgeRules[idx] = new int[3];
                for (int col = 0; col < 3; col++) {
                    edgeRules[idx][col] = stream.readByte();
                }
            }
            unitStats = new int[stream.readByte()][];
            classNames = new String[unitStats.length];
            for (int idx = 0; idx < classNames.length; idx++) {
                classNames[idx] = stream.readUTF();
            }
            for (int idx = 0; idx < unitStats.length; idx++) {
                unitStats[idx] = new int[7];
                for (int col = 0; col < 7; col++) {
                    unitStats[idx][col] = stream.readByte();
                }
            }
            attackRanges = new byte[unitStats.length][];
            for (int idx = 0; idx < attackRanges.length; idx++) {
                attackRanges[idx] = new byte[levelThresholds.length + 1];
                for (int col = 0; col < attackRanges[idx].length; col++) {
                    attackRanges[idx][col] = stream.readByte();
                }
            }
            skillIds = new byte[unitStats.length][];
            skillLevels = new byte[unitStats.length][];
            for (int idx = 0; idx < unitStats.length; idx++) {
                skillIds[idx] = new byte[stream.readByte()];
                for (int col = 0; col < skillIds[idx].length; col++) {
                    skillIds[idx][col] = stream.readByte();
                }
                skillLevels[idx] = new byte[skillIds[idx].length];
                for (int col = 0; col < skillLevels[idx].length; col++) {
                    skillLevels[idx][col] = stream.readByte();
                }
            }
            classDescriptions = new String[unitStats.length];
            for (int idx = 0; idx < classDescriptions.length; idx++) {
                classDescriptions[idx] = stream.readUTF();
            }
            animationTypes = new byte[stream.readByte()];
            for (int idx = 0; idx < animationTypes.length; idx++) {
                animationTypes[idx] = stream.readByte();
            }
            animationIds = new byte[animationTypes.length];
            for (int idx = 0; idx < animationIds.length; idx++) {
                animationIds[idx] = stream.readByte();
            }
            skillData = new byte[stream.readByte()][];
            skillNames = new String[skillData.length];
            skillDescriptions = new String[skillData.length];
            for (int idx = 0; idx < skillNames.length; idx++) {
                skillNames[idx] = stream.readUTF();
            }
            for (int idx = 0; idx < skillData.length; idx++) {
                skillData[idx] = new byte[4];
                for (int col = 0; col < 4; col++) {
                    skillData[idx][col] = stream.readByte();
                }
            }
            for (int idx = 0; idx < skillDescriptions.length; idx++) {
                skillDescriptions[idx] = stream.readUTF();
            }
            stream.close();
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads the dialog, objectives, map and units of a stage from its resource file.
     */
    public final void loadStage(int stageNo)
    {
        try {
            DataInputStream stream;
            (stream = RecordStoreUtil.openResource("/" + stageNo)).readUTF();
            stream.readUTF();
            stream.readUTF();
            stageName = stream.readUTF();
            dialogLines = new String[stream.readByte()];
            dialogFlags = new byte[dialogLines.length];
            for (int idx = 0; idx < dialogLines.length; idx++) {
                dialogLines[idx] = stream.readUTF();
            }
            for (int idx = 0; idx < dialogFlags.length; idx++) {
                dialogFlags[idx] = stream.readByte();
            }
            winCondition = stream.readByte();
            objectiveLeft = stream.readByte();
            objectiveTop = stream.readByte();
            objectiveRight = stream.readByte();
            objectiveBottom = stream.readByte();
            baseLevel = stream.readShort();
            stream.readShort();
            byte readByte = stream.readByte();
            mapTiles = new byte[stream.readByte()][];
            for (int idx = 0; idx < mapTiles.length; idx++) {
                mapTiles[idx] = new byte[readByte];
            }
            for (int idx = 0; idx < mapTiles.length; idx++) {
                for (int col = 0; col < mapTiles[idx].length; col++) {
                    mapTiles[idx][col] = stream.readByte();
                }
            }
            byte[] bs = new byte[9];
            playerUnits = new Creature[stream.readByte()];
            for (int idx = 0; idx < playerUnits.length; idx++) {
                bs[0] = stream.readByte();
                bs[1] = stream.readByte();
                bs[2] = stream.readByte();
                bs[3] = stream.readByte();
                playerUnits[idx] = new Creature(bs);
                playerUnits[idx].tint = 0;
                if (playerUnits[idx].role == 0) {
                    playerUnits[idx].status = 4;
                }
            }
            enemyUnits = new Creature[stream.readByte()];
            for (int idx = 0; idx < enemyUnits.length; idx++) {
                for (int col = 0; col < 3; col++) {
                    bs[col] = stream.readByte();
                }
                bs[3] = -2;
                for (int col = 4; col < 9; col++) {
                    bs[col] = stream.readByte();
                }
                enemyUnits[idx] = new Creature(bs);
                enemyUnits[idx].tint = 1;
            }
            stream.close();
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns the unit's strongest learned skill of the given kind, or -1.
     */
    public final byte findSkill(Creature unit, byte kind)
    {
        int bestPower = 0;
        byte bestId = -1;
        for (int idx = 0; idx < skillLevels[unit.type].length; idx++) {
            if (unit.experience / 100 >= skillLevels[unit.type][idx]) {
                byte skillNo = skillIds[unit.type][idx];
                switch (skillData[skillNo][2]) {
                    case 0:
                    case 6: {
                        if (2 != kind && 3 != kind) {
                            break;
                        }
                        int power;
                        if (skillData[skillNo][2] == 6) {
                            power = 5;
                        } else {
                            power = 3;
                        }
                        if (skillData[skillNo][1] == (3 == kind ? 1 : 0) && bestPower < power) {
                            bestPower = power;
                            bestId = skillNo;
                        }
                        break;
                    }
                    case 2:
                    case 3: {
                        if (0 != kind) {
                            break;
                        }
                        int power;
                        if (skillData[skillNo][2] == 3) {
                            power = 5;
                        } else {
                            power = 4;
                        }
                        if (skillData[skillNo][1] == 0 && bestPower < power) {
                            bestPower = power;
                            bestId = skillNo;
                        }
                        break;
                    }
                    case 5:
                        if (1 != kind || skillData[skillNo][1] != 0) {
                            break;
                        }
                        return skillNo;
                    default:
                        break;
                }
            }
        }
        return bestId;
    }

    public final void checkStageEnd()
    {
        int ended = 0;
        switch (winCondition) {
            default:
                if (turn > winCondition) {
                    ended = 1;
                    break;
                }
                // fall through
            case -2:
                for (int idx = 0; idx < playerUnits.length; idx++) {
                    if ((playerUnits[idx].role == -4 || playerUnits[idx].role == -3) && playerUnits[idx].posX / 16 >= objectiveLeft
                            && playerUnits[idx].posX / 16 <= objectiveRight && playerUnits[idx].posY / 16 >= objectiveTop
                            && playerUnits[idx].posY / 16 <= objectiveBottom) {
                        ended = 1;
                        break;
                    }
                }
                if (ended != 0) {
                    break;
                }
                // fall through
            case -1:
                for (int idx = 0; idx < enemyUnits.length; idx++) {
                    if (enemyUnits[idx].role == -1 || enemyUnits[idx].role == -3) {
                        if (enemyUnits[idx].status == 4 || enemyUnits[idx].status == 3) {
                            ended = 1;
                            break;
                        }
                    } else if (enemyUnits[idx].role == -2 || enemyUnits[idx].role == -4) {
                        if (enemyUnits[idx].status == 0 || enemyUnits[idx].status == 1 || enemyUnits[idx].status == 2) {
                            ended = 0;
                            break;
                        }
                    }
                    if (enemyUnits[idx].role == -2 || enemyUnits[idx].role == -4) {
                        ended = 1;
                    }
                }
                break;
        }
        if (ended == 0) {
            for (int idx = 0; idx < playerUnits.length; idx++) {
                if ((playerUnits[idx].role == -1 || playerUnits[idx].role == -3)
                        && (playerUnits[idx].status == 4 || playerUnits[idx].status == 3)) {
                    ended = 1;
                    break;
                }
                if ((playerUnits[idx].role == -2 || playerUnits[idx].role == -4)
                        && (playerUnits[idx].status == 0 || playerUnits[idx].status == 1 || playerUnits[idx].status == 2)) {
                    ended = 0;
                    break;
                }
                if (playerUnits[idx].role == -2 || playerUnits[idx].role == -4) {
                    ended = 1;
                }
            }
            if (ended != 0) {
                scene = 17;
                sceneStartTick = tick;
            }
        } else {
            scene = 16;
            sceneStartTick = tick;
        }
        if (scene == 6) {
            int anyReady = 0;
            for (int idx = 0; idx < playerUnits.length; idx++) {
                if (playerUnits[idx].sleepTurns <= 0 && playerUnits[idx].status == 1) {
                    anyReady = 1;
                    break;
                }
            }
            if (anyReady == 0) {
                scene = 8;
            }
        }
    }

    public final void saveGame(byte mode)
    {
        // 9 header bytes, then 28 bytes per unit: 15 player slots followed by the enemies
        byte[] bs = new byte[9 + (15 + enemyUnits.length) * 28];
        if (mode == 2) {
            game.savedStage = game.stage;
        }
        game.progressSaved = 1;
        bs[0] = game.storyClears;
        bs[1] = game.savedStage;
        bs[2] = game.progressSaved;
        bs[3] = game.difficulty;
        bs[4] = game.battleDifficulty;
        bs[5] = game.playMode;
        bs[6] = turn;
        bs[7] = (byte) enemyUnits.length;
        bs[8] = chapterFlag;
        for (int idx = 0; idx < playerUnits.length; idx++) {
            System.arraycopy(playerUnits[idx].toBytes(), 0, bs, 9 + idx * 28, 28);
        }
        if (mode == 2) {
            for (int idx = 0; idx < enemyUnits.length; idx++) {
                System.arraycopy(enemyUnits[idx].toBytes(), 0, bs, 9 + (15 + idx) * 28, 28);
            }
        }
        if (mode == 2) {
            RecordStoreUtil.setRecord("FB", 1, bs);
        }
        RecordStoreUtil.setRecord("FB", 2, bs);
    }

    public final void loadGame(byte mode)
    {
        if (!RecordStoreUtil.storeExists("FB")) {
            byte[] bs = new byte[429];
            game.progressSaved = 0;
            game.savedStage = 0;
            game.stage = 1;
            bs[1] = game.savedStage;
            bs[2] = game.progressSaved;
            bs[3] = 1;
            bs[4] = 1;
            RecordStoreUtil.createStore("FB");
            RecordStoreUtil.addRecord("FB", bs);
            RecordStoreUtil.addRecord("FB", bs);
        } else {
            byte[] bs;
            if ((bs = RecordStoreUtil.readRecord("FB", mode != 1 ? 1 : 2)).length == 1) {
                return;
            }
            game.storyClears = bs[0];
            game.savedStage = bs[1];
            game.progressSaved = bs[2];
            if (mode != 1) {
                game.difficulty = bs[3];
                game.battleDifficulty = bs[4];
                game.playMode = bs[5];
                turn = bs[6];
                chapterFlag = bs[8];
            }
            if (mode == 2 || mode == 1) {
                if (playerUnits != null) {
                    for (int idx = 0; idx < playerUnits.length; idx++) {
                        playerUnits[idx].load(bs, 9 + idx * 28, mode, this);
                    }
                }
                if (mode == 2) {
                    for (int idx = 0; idx < enemyUnits.length; idx++) {
                        enemyUnits[idx].load(bs, 9 + (15 + idx) * 28, mode, this);
                    }
                }
            }
        }
        System.gc();
    }
}
