/*
 * Runs the game's main loop on a canvas with soft keys: it picks a localized text file, sizes the
 * play area, loads saved settings and images, then repeatedly polls keys, switches state, updates,
 * draws and paces each frame to about 100 ms. State changes are two-step: code stores a requested
 * value in requestedState, and setupState() applies it on the next pass by resetting shared scratch data,
 * loading what the state needs and copying requestedState into state. Images come from packed .bin resources
 * into one shared array, using index ranges per block, with a percentage shown on screen while
 * loading. Settings persist in a record store under small integer keys.
 */
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 * Extends SoftKeyCanvas; the public fields below hold the level and actor state that updateActor
 * reads and writes in place.
 */
public class GameCanvas
extends SoftKeyCanvas {
    public boolean quit = false;
    public boolean active = true;
    /** Extended menu flag: shows the additional options on the settings screen */
    public boolean extendedMenu = false;
    /** Allows the stage theme strip to be drawn on the stage intro screen */
    public boolean imagesCached = true;
    public boolean lowMemory = false;
    public boolean dying = false;
    //! When set, the background row of the level is cached in ::stripImage.
    public boolean cacheStrip = false;
    public Image stripImage;
    //! Level whose background row is currently cached in ::stripImage.
    public int stripTheme = -1;
    public boolean frameReady = true;
    public boolean tallScreen;
    public boolean pauseRequested = false;
    public boolean imagesReloaded = false;
    public boolean holdPaint = true;
    /** Settings toggle, second option row */
    public boolean extraOption = true;
    /** Settings toggle, third option row */
    public boolean showTimer = true;
    public boolean firstRun = true;
    public byte[][] soundData;
    /**
     * One slot per sound; loadSounds uses its length as the sound count, so it and soundData must
     * be allocated first.
     */
    private Player[] soundPlayers;
    /**
     * Index of the running player, or -1 when none is running.
     */
    private int currentSound = -1;
    /**
     * Shared text source, static across instances; update reads command labels and instruction text
     * from it by key and also uses it to wrap text.
     * Resource loader for texts
     */
    public static ResourceLoader res;
    /**
     * Wrapped instruction lines. The options screen builds them on first use and they are kept
     * afterwards because the field is static.
     * Tutorial text lines
     */
    public static String[] instructionLines = null;
    /**
     * Index of the first instruction line shown. Opening the page resets it to 0, and the pager
     * keeps it within 0 to instructionLines.length - scrollWindow.
     * Tutorial scroll position
     */
    public static int instructionTop = 0;
    /**
     * Page height used to cap the scroll offset; with 20 wrapped lines the offset stops at 14.
     * Tutorial visible line count
     */
    public static int scrollWindow = 6;
    /** When set, the tutorial screen shows its text box */
    public boolean showInstructions;
    /** Frame counter for the splash screen */
    public int frameCount = 0;
    /**
     * Shared left and top offsets that centre a 120-pixel square play area; set once in run().
     * Offsets that shift every 120x120 drawing call onto the real display.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Predefined color constants
     * Colori di base
     */
    public final int colorBlack = GameCanvas.rgb(0, 0, 0);
    public final int colorYellow = GameCanvas.rgb(255, 255, 0);
    public final int colorWhite = GameCanvas.rgb(255, 255, 255);
    public final int colorRed = GameCanvas.rgb(255, 0, 0);
    public final int colorLightBlue = GameCanvas.rgb(147, 201, 255);
    public RecordStoreHelper recordStore;
    /**
     * Current drawing target
     * Screen's Graphic Context.
     */
    public Graphics graphics;
    public int playerCol;
    public int playerDir;
    public int playerRow;
    public DataInputStream input;
    public DataOutputStream output;
    public InputStream inputStream;
    /** Sprite images for all game elements */
    public Image[] images;
    /** Background tile image */
    public Image backgroundTile;
    /** Logo image on the splash screen */
    public Image loadingImage;
    public Image frameImage;
    public int animTick;
    public int gameSpeed = 1;
    public int pendingCommand = -1;
    /** Font for the tile legend */
    public Font font;
    public boolean resumePending;
    /**
     * Sub-screen inside a state. In play, 0 is running, 1 the pause menu, 2 free look, 3 the view
     * returning and 4 quit confirmation; in the editor, 0 is editing and 1 to 3 are its menu and
     * slot browsers.
     * Overlay selector of the current screen
     */
    public int menuState;
    /**
     * Best stats[1] value so far; each save path writes it to record 6 only when stats[1] is larger.
     * Score shown on the main menu
     */
    public int bestScore;
    /**
     * Frame timing in milliseconds: [0] is the previous frame's start, [1] the current one, and
     * [2] an extra one-off delay that the loop busy-waits and then clears.
     * Only slot 2 is written in this code, set to 2500 when a level is finished.
     * Timer array
     */
    public long[] timers = new long[]{0L, 0L, 0L};
    /**
     * Input state rebuilt every frame: [0] current key bits, [1] the previous frame's bits, [2]
     * bits newly pressed this frame, and [3] to [10] counts of consecutive frames that a given
     * mask has stayed held.
     * Input bits and hold counters: [1] previous keys, [0] current keys, [2] newly pressed keys, and
     * [3] to [10] frame counts for the masks 0x10000, 0x40000, 0x20000, 0x80000, 0x10010, 0x40040,
     * 0x20004 and 0x80100 in that order.
     * Flag bits, [0] hides parts of the editor overlay
     * Per-key bit masks: updatePlayer tests index 0 for up, down, left and right and index 2 for
     * the two dig actions, and any set bit of a mask counts as pressed.
     */
    public int[] keyStates = new int[11];
    /**
     * Requested next state; -1 means nothing pending, and setupState() copies it into state and
     * resets it to -1.
     * Requested screen, written by update and never read back in it.
     */
    public int requestedState;
    /**
     * Selects which screen update runs; 0 is treated as 1.
     * Current screen
     * updatePlayer branches on states 4, 5 and 8 when the player reaches an exit or finishes
     * dying, and gives no pickup score in state 4.
     * Compared with 4 when an actor is reset: in that state the reset is still counted in
     * stats[10] but adds nothing to stats[1].
     * Game state.
     */
    public int state;
    /**
     * Sub-state of the current screen
     * The exit and death paths write subState together with nextTransition or requestedState, e.g.
     * next state 3 with countdown 20.
     * Internal, detailed info about current state.
     */
    public int subState;
    /**
     * Requested follow-up state, written by update and never read in it; -1 at start.
     * Requested transition, picked up by updateTransition().
     */
    public int nextTransition = -1;
    //! Transition in progress. Used with ::nextTransition.
    public int transition = -1;
    /**
     * Id of the transition that finished this frame, or -1, compared with fixed numbers 0, 2, 3, 4
     * and 5 by the handlers that wait for one.
     */
    public int finishedTransition;
    /**
     * While set, most handlers ignore key input and wait for finishedTransition instead, clearing this flag
     * once a transition finishes.
     */
    public boolean transitionRunning = false;
    /** Random generator */
    public Random random = new Random();
    /** Settings toggle, first option row */
    public boolean sfxOn = true;
    /**
     * 0 or 1. It is flipped by XOR on the options screen, added to sound indices, and used to choose
     * image block 1 or 2.
     * Setting shown on the settings screen; also selects the sprite set
     */
    public byte gameStyle;
    /** Selected row on the settings screen */
    public int cursorRow;
    /**
     * Per-state scratch: cursors, one-frame shifts, speeds, counters and flags, reassigned when a
     * state starts.
     * Menu and cursor values of the current screen
     * Slot 6 holds the last exit bonus computed in updatePlayer.
     * scratch[6] holds the score.
     */
    public int[] scratch = new int[8];
    /**
     * Used two ways. In the demo it is a key-bit sequence indexed by the frame counter stats[4]; in
     * the editor each entry 0 to 9 is a slot marker, where a nonzero entry n means loadMap(100 + n)
     * has something to load.
     * Text index per stage
     */
    public int[] levelData;
    /**
     * Row-major copy of tileMap with mapSize[0] bytes per row. It is taken before the editor
     * previews or test-plays a map and copied back afterwards.
     */
    public byte[] boardBackup;
    /** Two text lines shown on the splash and menu screens */
    public String[] messages = new String[2];
    /**
     * updateTransition uses this array as scratch counters and clears it whenever it latches a new
     * transition.
     */
    public int[] transitionProgress = new int[8];
    /**
     * Shared counters: [0] set to 3 before a test play, [1] compared with bestScore, [2] current
     * level index, [3] bonus index 0 to 4, [4] play frame count, [5] stored frame record for the
     * level, [8] one-shot trigger, [10] added into the tile-15 rule.
     * Game values: [1]=score, [2]=stage, [3]=stage theme, [8]=remaining gold
     * Slots used by updatePlayer: 0 drops by one on each finished death in state 5, 1 is the
     * score, 4 is divided by 10 and capped at 999 at an exit, 8 drops on each tile 7 pickup, 10
     * decides the extra exit bonus, 11 counts exits and is reset on death, and 12 scales the exit
     * bonus.
     * Only slots 1, 8 and 10 are touched here: slot 1 grows by 10 per reset unless state is 4,
     * slot 10 counts resets, and slot 8 drops by one each time a carried code-7 tile is lost.
     * Indices used here: [3] is the level (0 has its own tile set), [6] to [9] are tile counts
     * filled by initLevel, and [11] picks the bonus tile.
     */
    public int[] stats = new int[13];
    /**
     * Kept in record 8; raised by one when a level without a stored record is finished.
     */
    public int levelsCleared;
    public int levelCount;
    /**
     * One flag per level index. The first load of a level sets its flag and plays the intro pan;
     * later loads skip the pan.
     */
    public boolean[] introShown = new boolean[80];
    /**
     * Indexed by stats[3] or by the 15-level bonus index, both 0 to 4. The first unlock of an index
     * chooses requestedState 4 and later ones requestedState 5.
     */
    public boolean[] demoShown = new boolean[5];
    /** Countdown, decremented once per frame down to 0 */
    public byte countdown;
    /**
     * [0] is the column count and [1] the row count; every tile grid here is indexed [row][col]
     * within these bounds.
     * Map size in tiles
     * Map width and height in tiles; player centres are clamped to 6 .. size*12-6 pixels.
     * Map size in tiles, width in [0] and height in [1]; column scans stop before mapSize[0], and
     * actor centres are clamped to half a tile inside mapSize[n] * 12.
     * Size of ::tileMap (x,y).
     */
    public short[] mapSize = new short[2];
    /**
     * Tile values indexed [row][column], each cell 12 by 12 pixels; pickups and digs overwrite
     * cells with 0.
     * Tile codes indexed [row][col]; updateActor clears code 7 when it is picked up, writes 7 back
     * when it is dropped, and writes 1 where an overlay value of 68 or more lies under an actor.
     * Tile World array.
     */
    public byte[][] tileMap;
    /**
     * Per-cell countdown. When a positive count reaches 0, that cell is reset to tile 1 with flags
     * 2.
     * Indexed [row][column]; a dig writes 70 into the dug cell.
     * Indexed [row][col]; cleared to 0 at a cell whose overlay value of 68 or more lies under an
     * actor's feet.
     */
    public byte[][] holeTimers;
    /**
     * Per-cell flag bits indexed [row][column]; bit 32 is set when the player stands in a tile 5,
     * and a dig zeroes the whole cell.
     * Indexed [row][col]; set to 2 where an actor gets trapped or stands over a high overlay, and
     * set back to 0 when a trapped actor starts to climb out, unless its cell holds code 1.
     * Per-tile flags derived from ::tileMap in initLevel().
     */
    public byte[][] tileFlags;
    /**
     * Filled only for tile-3 cells, otherwise -1; see initLevel.
     */
    public byte[][] ladderTop;
    /**
     * All grids are indexed [y][x] with dimensions mapSize[1] by mapSize[0].
     */
    public byte[][] landingRow;
    /**
     * Slot 0 is moved as a horizontal view offset by the intro pan and by free look, clamped to 0 up
     * to 12 * (mapSize[0] - 10).
     * Camera offset
     * [0] is the horizontal scroll in pixels and sets which tile columns drawMap shows.
     */
    public int[] camera = new int[2];
    /**
     * Copy of camera taken before each view move, so the value before the move stays available.
     */
    public int[] previousCamera = new int[2];
    /**
     * Slots 4 to 12 and 16 are reset at every level start. Slot 8 below 0 stops enemy updates and
     * the pause key. Slots 2 and 3 divided by 12 give a cell column and row.
     * Player data
     * Player state. 0 and 1 are the pixel centre of a 12 by 12 box, and 4 holds facing bits: 1 is
     * set when moving down and 2 when moving right. 5 is the crouch flag, 6 the near-tile-3 flag
     * and 7 the dig direction or -1. 8 is 0 alive and -1 dying, 9 the animation frame, 10 its
     * counter, 11 a pickup count, 12 this tick's action bit, 13 the hole flag and 16 standing on
     * an enemy.
     * Slots 0 and 1 are the pixel position every actor plans towards. Slot 8 is set to -1 and slot
     * 10 to 0 when an actor touches that position while slot 8 is non-negative. Slots 7 and 10 are
     * also written when a high overlay is met.
     * Player state; [0] and [1] hold the position.
     */
    public int[] player = new int[17];
    /**
     * Only its length is used here, as the number of updateActor calls per frame.
     * Actor data
     * One row per enemy: entries 0 and 1 are the pixel centre of a 12 by 12 box, and the first
     * support test skips rows whose entry 13 is non-zero.
     * One row per actor with at least 17 slots: 0-1 centre, 2-3 start centre, 4 facing bits (bit 0
     * set going down, bit 1 set facing right), 5 held under code 4 at the top edge, 6 touching
     * code 3, 8 respawn wait, 9 frame, 10 frame toggle or respawn counter, 11 carrying code 7, 12
     * command (0 none, 4 up, 8 down, 16 left, 32 right, 64 falling), 13 mode (0 free, 1 trapped, 2
     * reset), 14-15 trapped timer and phase, 16 standing on another actor.
     * One row of 17 ints per enemy; [0],[1] are its pixel centre and [2],[3] start as copies of
     * them.
     */
    public int[][] enemies;
    public static int imageTotal;
    /**
     * Image index ranges per load block, stored as inclusive start/end pairs into images. Block 0,
     * for example, covers 83 to 118, 211 to 215 and 219 to 223, which is 36+5+5 = 46 images and
     * matches imageCounts[0].
     */
    public static final int[][] imageRanges = new int[][]{
        {83, 118, 211, 215, 219, 223},
        {0, 14, 119, 138, 159, 184},
        {139, 158, 185, 210},
        {15, 31},
        {32, 48},
        {49, 65},
        {66, 82},
        {96, 117, 219, 223}
    };
    /**
     * Number of images in each block, used as the progress offset between blocks; entries 8 to 10
     * are the single-image blocks.
     * Image count for each block index passed to loadImageBlock; block 0 holds 46 images and blocks
     * 3 to 6 hold 17 each.
     * Image counts per block; entry 0 (46) is the count reloaded when the player exits in state 4
     * under low memory.
     */
    public final int[] imageCounts = new int[]{46, 61, 46, 17, 17, 17, 17, 27, 1, 1, 1};
    public int stripScroll = -1;

    public void run() {
        try {
            String language = System.getProperty("microedition.locale");
            // A locale such as "en-US" gives "en" and the file text__en.txt; a missing or
            // too-short locale gives an empty code, which is expected to fail and fall back to
            // text.txt.
            String languageCode = language != null && language.length() >= 2 ? language.substring(0, 2).toLowerCase() : "";
            res = new ResourceLoader(LodeRunner.getInstance(), "text__" + languageCode + ".txt");
        }
        catch (Exception e) {
            try {
                res = new ResourceLoader(LodeRunner.getInstance(), "text.txt");
            }
            catch (Exception ex) {
                // Without either text file the game cannot show its strings, so it exits.
                this.exitGame();
            }
        }
        this.tallScreen = this.getHeight() > 140;
        // Centres the 120-pixel area, e.g. a width of 132 gives (132-120)>>1 = 6; a screen
        // narrower than 120 gives a negative offset.
        GameCanvas.offsetX = this.getWidth() - 120 >> 1;
        GameCanvas.offsetY = this.getHeight() - 120 >> 1;
        if (this.tallScreen) {
            // Screens taller than 140 pixels get the frame image, and the area is moved up 8
            // pixels to make room for it.
            GameCanvas.offsetY -= 8;
        }
        this.graphics = this.getBufferGraphics();
        this.loadingImage = null;
        this.backgroundTile = null;
        System.gc();
        try {
            // Missing title or frame images are ignored, so drawing code must cope with these
            // fields being null.
            this.backgroundTile = Image.createImage("/title_back.png");
            if (this.tallScreen) {
                this.frameImage = Image.createImage("/frame.png");
            }
        }
        catch (Throwable throwable) {
        }
        this.loadingImage = null;
        System.gc();
        this.menuState = 0;
        this.resumePending = false;
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.graphics.setFont(this.font);
        this.requestedState = 0;
        // requestedState is 0 here, so this call only loads the loading image before requestedState 1 is requested for
        // after the data load.
        this.setupState();
        this.requestedState = 1;
        this.loadGameData();
        this.loadingImage = null;
        System.gc();
        while (!this.quit) {
            // While state is 4 the key state is not polled, so the previous frame's values,
            // including hold counts, stay frozen.
            if (this.state != 4) {
                // previous keys, current keys, newly pressed keys, then hold counters per direction
                this.keyStates[1] = this.keyStates[0];
                this.keyStates[0] = this.consumeKeys();
                // A bit counts as newly pressed only if it is set now and was clear last frame, so
                // holding a key reports it once.
                this.keyStates[2] = ~this.keyStates[1] & this.keyStates[0];
                if ((this.keyStates[0] & 0x10000) != 0) {
                    // Each counter grows by one per frame while any bit of its mask is held and
                    // drops to 0 on release, letting callers tell a tap from a long hold.
                    this.keyStates[3] = this.keyStates[3] + 1;
                } else {
                    this.keyStates[3] = 0;
                }
                if ((this.keyStates[0] & 0x40000) != 0) {
                    this.keyStates[4] = this.keyStates[4] + 1;
                } else {
                    this.keyStates[4] = 0;
                }
                if ((this.keyStates[0] & 0x20000) != 0) {
                    this.keyStates[5] = this.keyStates[5] + 1;
                } else {
                    this.keyStates[5] = 0;
                }
                if ((this.keyStates[0] & 0x80000) != 0) {
                    this.keyStates[6] = this.keyStates[6] + 1;
                } else {
                    this.keyStates[6] = 0;
                }
                // Counters 7 to 10 each combine one of the masks above with a second key bit, so
                // either key keeps the count running.
                if ((this.keyStates[0] & 0x10010) != 0) {
                    this.keyStates[7] = this.keyStates[7] + 1;
                } else {
                    this.keyStates[7] = 0;
                }
                if ((this.keyStates[0] & 0x40040) != 0) {
                    this.keyStates[8] = this.keyStates[8] + 1;
                } else {
                    this.keyStates[8] = 0;
                }
                if ((this.keyStates[0] & 0x20004) != 0) {
                    this.keyStates[9] = this.keyStates[9] + 1;
                } else {
                    this.keyStates[9] = 0;
                }
                if ((this.keyStates[0] & 0x80100) != 0) {
                    this.keyStates[10] = this.keyStates[10] + 1;
                } else {
                    this.keyStates[10] = 0;
                }
            }
            this.imagesReloaded = false;
            // Applies any state change requested during the last frame before updating, so
            // update() and renderState() always see a set-up state.
            this.setupState();
            this.update();
            this.frameReady = true;
            // State 0 and screens that set showInstructions keep the previous frame's pixels instead
            // of being cleared.
            if (this.state != 0 && !this.showInstructions && this.frameReady) {
                this.clearScreen(this.graphics);
            }
            try {
                if (this.frameReady) {
                    // Drawing and transition errors are swallowed so that one failed frame does
                    // not stop the loop.
                    this.renderState();
                }
            }
            catch (Exception exception) {}
            try {
                this.finishedTransition = this.updateTransition();
            }
            catch (Exception exception) {
            }
            this.drawBorders(this.graphics);
            this.paintSoftKeys(this.graphics);
            this.updateSound();
            if (this.frameReady) {
                // holdPaint is held false only while the repaint is serviced, so paint code can tell a
                // loop-driven repaint from a system one.
                this.holdPaint = false;
                this.repaint();
                this.serviceRepaints();
                this.holdPaint = true;
            }
            // Any requested extra delay is spent in a busy wait and then cleared, so it applies to
            // one frame only.
            if (this.timers[2] > 0L) {
                long oldTime = System.currentTimeMillis();
                while (oldTime + this.timers[2] > System.currentTimeMillis()) {
                }
                this.timers[2] = 0L;
            }
            this.timers[1] = System.currentTimeMillis();
            // Caps the loop at about ten frames per second: if the previous frame started at 1000
            // and this one at 1040, it sleeps 60 ms; a frame slower than 100 ms does not sleep.
            if (this.timers[1] < this.timers[0] + 100L) {
                try {
                    if (this.frameReady) {
                        Thread.sleep(this.timers[0] + 100L - this.timers[1]);
                    }
                }
                catch (Exception exception) {}
            }
            this.timers[0] = System.currentTimeMillis();
            // Forces garbage collection on frames 0, 200, 400 and so on, since frameCount is
            // tested before it is incremented.
            if (this.frameCount++ % 200 == 0) {
                System.gc();
            }
        }
    }

    /**
     * Reads the saved settings (writing defaults first if needed), then loads images and sounds
     * while the loading screen shows progress; run() calls it once, before the main loop.
     */
    public void loadGameData() {
        boolean firstLaunch = false;
        try {
            this.recordStore = new RecordStoreHelper("lr_store");
            firstLaunch = this.recordStore.readBoolean(1);
        }
        catch (Exception exception) {
            // A missing or unreadable store is treated as a first launch so defaults get written.
            firstLaunch = true;
        }
        SoftKeyCanvas.timedBarEnabled = this.getHeight() < 140;
        this.setPadding(GameCanvas.offsetX, GameCanvas.offsetX);
        if (firstLaunch) {
            try {
                this.recordStore.reopen();
                // Defaults by key: 2 sound on, 3 and 4 on only with the extended menu, 5
                // gameStyle 1, 6 and 8 zero, 10 a 160-byte table of -1, and 7 a level count of
                // 60.
                this.recordStore.saveBoolean(2, true);
                if (this.extendedMenu) {
                    this.recordStore.saveBoolean(3, true);
                    this.recordStore.saveBoolean(4, true);
                }
                this.recordStore.saveByte(5, (byte) 1);
                this.recordStore.saveInt(6, 0);
                byte[] bestTimes = new byte[160];
                for (int i = 0; i < bestTimes.length; ++i) {
                    bestTimes[i] = -1;
                }
                this.recordStore.saveBytes(10, bestTimes);
                this.recordStore.saveInt(8, 0);
                this.recordStore.saveInt(7, 60);
            }
            catch (Exception exception) {
            }
            this.recordStore.close();
        }
        // Text shown on the loading screen while images load.
        this.messages[0] = GameCanvas.res.getEntry("init.load");
        try {
            this.recordStore.reopen();
            this.sfxOn = this.recordStore.readBoolean(2);
            if (this.extendedMenu) {
                this.extraOption = this.recordStore.readBoolean(3);
                this.showTimer = this.recordStore.readBoolean(4);
                // With the extended menu the saved values are applied through tick() before the
                // remaining settings are read.
                this.tick();
            }
            this.gameStyle = this.recordStore.readByte(5);
            this.bestScore = this.recordStore.readInt(6);
            this.levelsCleared = this.recordStore.readInt(8);
            this.levelCount = this.recordStore.readInt(7);
        }
        catch (Exception exception) {
        }
        this.recordStore.close();
        this.images = new Image[224];
        // Progress denominator: 224 image slots plus 38 gives 262, so after block 0's 46 images
        // the screen shows 46*100/262 = 17%.
        int totalImageCount = this.images.length + 38;
        // With imagesCached set, every block except 7 is loaded now, each starting where the last one's
        // count ended; otherwise only block 0 is loaded and its own count is the denominator.
        if (this.imagesCached) {
            int offset = 0;
            this.loadImageBlock(0, offset, totalImageCount);
            offset += this.imageCounts[0];
            this.loadImageBlock(1, offset, totalImageCount);
            offset += this.imageCounts[1];
            this.loadImageBlock(2, offset, totalImageCount);
            offset += this.imageCounts[2];
            this.loadImageBlock(3, offset, totalImageCount);
            offset += this.imageCounts[3];
            this.loadImageBlock(4, offset, totalImageCount);
            offset += this.imageCounts[4];
            this.loadImageBlock(5, offset, totalImageCount);
            offset += this.imageCounts[5];
            this.loadImageBlock(6, offset, totalImageCount);
            offset += this.imageCounts[6];
            this.loadImageBlock(8, offset, totalImageCount);
            offset += this.imageCounts[8];
            this.loadImageBlock(9, offset, totalImageCount);
            offset += this.imageCounts[9];
            this.loadImageBlock(10, offset, totalImageCount);
            offset += this.imageCounts[10];
        } else {
            this.loadImageBlock(0, 0, this.imageCounts[0]);
        }
        this.soundPlayers = new Player[20];
        this.soundData = new byte[20][];
        if (this.firstRun) {
            this.loadSounds();
        }
        this.resetKeyState();
    }

    /**
     * Loads one image block into images, keeping the percentage on screen current. progress is the
     * images already done and total the denominator. Block 99 releases every image, blocks 0 to 6
     * read a packed .bin file, and blocks 8 to 10 each load one PNG into a fixed slot.
     */
    public void loadImageBlock(int block, int progress, int total) {
        String[] files = new String[]{"menu", "classic", "arrange", "map1", "map2", "map3", "map4"};
        // scratch[3] is the running image counter and imageTotal the shared denominator; the
        // progress display reads both.
        this.scratch[3] = progress;
        GameCanvas.imageTotal = total;
        if (block == 99) {
            // release every image, updating the progress display as it goes
            GameCanvas.imageTotal = this.images.length;
            this.scratch[3] = 0;
            // Clears one slot per step and redraws, so the progress counter runs from 0 up to the
            // array length.
            while (this.scratch[3] < this.images.length) {
                this.images[this.scratch[3]] = null;
                System.gc();
                this.refreshScreen();
                this.scratch[3]++;
            }
            return;
        }
        try {
            if (block < 7) {
                this.messages[1] = this.scratch[3] * 100 / GameCanvas.imageTotal + "%";
                this.refreshScreen();
                // Without imagesCached, the classic and arrange sets (blocks 1 and 2) replace each
                // other rather than both staying in memory.
                if (block == 2 && !this.imagesCached) {
                    this.unloadImages(1);
                }
                if (block == 1 && !this.imagesCached) {
                    this.unloadImages(2);
                }
                this.input = new DataInputStream(this.getClass().getResourceAsStream("/" + files[block] + ".bin"));
                // Without imagesCached, loading one map set (blocks 3 to 6) frees the other three
                // first.
                if (block > 2 && !this.imagesCached) {
                    for (int j = 3; j < 7; ++j) {
                        if (j == block) {
                            continue;
                        }
                        this.unloadImages(j);
                    }
                }
            } else if (block == 8) {
                this.images[216] = Image.createImage("/stage_clear.png");
                return;
            }
            if (block == 9) {
                this.images[217] = Image.createImage("/game_over_n.png");
                return;
            }
            if (block == 10) {
                this.images[218] = Image.createImage("/ending.png");
                return;
            }
        }
        catch (Exception exception) {
        }
        try {
            // Skips the file's leading int, then reads each image as an int length followed by
            // that many bytes, in the same order as the block's ranges.
            this.input.readInt();
            for (int j = 0; j < imageRanges[block].length / 2; j++) {
                for (int k = imageRanges[block][j * 2]; k <= imageRanges[block][j * 2 + 1]; k++) {
                    try {
                        // Images already in memory are skipped by their stored length, which keeps
                        // the stream in step with the index ranges.
                        if (this.images[k] == null) {
                            byte[] buffer = new byte[this.input.readInt()];
                            this.input.readFully(buffer);
                            this.images[k] = Image.createImage(buffer, 0, buffer.length);
                        } else {
                            this.input.skip(this.input.readInt());
                        }
                    }
                    catch (Exception exception) {
                    }
                    // Progress advances for skipped and failed images too, so the percentage still
                    // reaches the block's full count.
                    this.scratch[3]++;
                    this.messages[1] = this.scratch[3] * 100 / GameCanvas.imageTotal + "%";
                    this.refreshScreen();
                }
            }
            this.input.close();
        }
        catch (Exception exception) {
        }
        this.input = null;
        System.gc();
    }

    /**
     * Frees one image block so memory can be reused. Block 50 stands for the block matching the
     * current gameStyle: 1 when gameStyle is 0, otherwise 2.
     */
    public void unloadImages(int n) {
        if (n == 50) {
            n = this.gameStyle == 0 ? 1 : 2;
        }
        // If the block's first image is already null the block counts as unloaded and nothing is
        // done.
        if (this.images[imageRanges[n][0]] == null) {
            return;
        }
        this.refreshScreen();
        for (int j = 0; j < imageRanges[n].length / 2; j++) {
            for (int i = imageRanges[n][j * 2]; i <= imageRanges[n][j * 2 + 1]; i++) {
                // Slots 119 and 139, the start of block 1's second range and of block 2's first,
                // are always kept.
                if (i == 119 || i == 139) continue;
                this.images[i] = null;
            }
        }
        System.gc();
    }

    /**
     * Draws and shows one frame outside the main loop, so long loads can update the screen; it
     * follows the same paint steps and holdPaint handling as run().
     */
    public void refreshScreen() {
        this.renderState();
        this.drawBorders(this.graphics);
        this.paintSoftKeys(this.graphics);
        this.holdPaint = false;
        this.repaint();
        this.serviceRepaints();
        this.holdPaint = true;
    }

    /**
     * Applies the pending requestedState: it clears shared scratch data, then prepares that state by setting
     * soft-key labels, music and stats and loading data, and finally makes it the current state.
     * If anything throws, requestedState is left unchanged, so the same setup runs again on the next call.
     */
    public void setupState() {
        if (this.requestedState < 0) {
            return;
        }
        try {
            this.menuState = 0;
            this.subState = 0;
            int i = 0;
            while (i < this.scratch.length) {
                this.scratch[i] = 0;
                ++i;
            }
            this.levelData = null;
            this.boardBackup = null;
            this.messages[0] = "";
            this.messages[1] = "";
            this.inputStream = null;
            this.input = null;
            this.output = null;
            System.gc();
            if (this.requestedState != 0) {
                // Every state except the first loading one starts with a call playing sound -1,
                // before any state-specific sound is chosen.
                this.playSound(-1, 1);
            }
            if (this.requestedState == 0) {
                this.loadingImage = Image.createImage("/loading.png");
            } else if (this.requestedState == 1) {
                this.scratch[0] = 0;
                this.stats[1] = 0;
                // A saved level index outside 0 to levelCount-1 is reset to the first level.
                if (this.stats[2] < 0 || this.stats[2] >= this.levelCount) {
                    this.stats[2] = 0;
                }
                this.setSoftKeys("", GameCanvas.res.getEntry("cmd.exit"));
                this.playSound(0 + this.gameStyle, 1);
            } else if (this.requestedState == 2) {
                this.setSoftKeys("", GameCanvas.res.getEntry("cmd.back"));
            } else if (this.requestedState == 3) {
                // Starting a run sets stats[0] to 3 and clears the counters in 1, 11 and 12.
                this.stats[0] = 3;
                this.stats[1] = 0;
                this.stats[12] = 0;
                this.stats[11] = 0;
                this.scratch[2] = 1;
                this.setSoftKeys("", GameCanvas.res.getEntry("cmd.back"));
            } else if (this.requestedState == 4) {
                if (this.gameStyle == 0) {
                    this.stats[3] = 0;
                } else {
                    // Sets a four-step cycle that moves every 15 levels, e.g. level 37 gives 37/15
                    // = 2, 2%4 = 2, plus 1 = 3; gameStyle 0 always uses 0.
                    this.stats[3] = 1 + this.stats[2] / 15 % 4;
                }
                this.setSoftKeys("", "");
                // Selects one 800-byte record in paddata.bin (200 ints); stats[3] = 3 skips 1600
                // bytes, and 0 is clamped so it reads the first record.
                int stage = this.stats[3] - 1;
                if (stage < 0) {
                    stage = 0;
                }
                this.levelData = new int[200];
                DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/paddata.bin"));
                dis.skip(stage * 800);
                int b = 0;
                while (b < 200) {
                    this.levelData[b] = dis.readInt();
                    ++b;
                }
                dis.close();
            } else if (this.requestedState == 5) {
                if (this.gameStyle == 0) {
                    this.stats[3] = 0;
                } else {
                    this.stats[3] = 1 + this.stats[2] / 15 % 4;
                }
                this.stats[10] = 0;
                this.setSoftKeys("", "");
            } else if (this.requestedState == 6) {
                this.playSound(10 + this.gameStyle, 1);
                this.setSoftKeys(GameCanvas.res.getEntry("cmd.retry"), GameCanvas.res.getEntry("cmd.title"));
            } else if (this.requestedState == 7) {
                this.playSound(12 + this.gameStyle, 1);
                this.setSoftKeys("", "");
                // After the last available level: at 60 the count rises to 80 and is saved under
                // key 7; at 80, levelsCleared becomes 81 and 80 is saved under key 8.
                if (this.levelsCleared == this.levelCount) {
                    this.scratch[0] = 1;
                    if (this.levelCount == 60) {
                        this.levelCount = 80;
                        try {
                            this.recordStore.reopen();
                            this.recordStore.saveInt(7, this.levelCount);
                        }
                        catch (Exception exception) {
                        }
                        this.recordStore.close();
                    } else if (this.levelCount == 80) {
                        this.levelsCleared = 81;
                        try {
                            this.recordStore.reopen();
                            this.recordStore.saveInt(8, this.levelCount);
                        }
                        catch (Exception exception) {
                        }
                        this.recordStore.close();
                    }
                }
                // The right command offers the next level while levels remain, otherwise a return
                // to the title.
                if (this.stats[2] < this.levelCount) {
                    this.setCommand(1, GameCanvas.res.getEntry("cmd.next"));
                } else {
                    this.setCommand(1, GameCanvas.res.getEntry("cmd.title"));
                }
            } else if (this.requestedState == 8) {
                if (this.gameStyle == 0) {
                    this.stats[3] = 0;
                } else {
                    this.stats[3] = 1;
                }
                // Frees the current level's tables before probing, since every loadMap call below
                // rebuilds them.
                this.enemies = null;
                this.tileMap = null;
                this.tileFlags = null;
                this.holeTimers = null;
                this.ladderTop = null;
                this.landingRow = null;
                System.gc();
                this.levelData = new int[10];
                // Probes maps 100 to 109 and marks each one 1 if loading left a non-zero width,
                // otherwise 0.
                for (int i2 = 0; i2 < this.levelData.length; ++i2) {
                    this.loadMap(100 + i2);
                    this.levelData[i2] = this.mapSize[0] == 0 ? 0 : 1;
                }
                // After probing, the loaded map's values are replaced by an empty 10 by 10 grid
                // with the player and exit at position 0.
                this.mapSize[0] = 10;
                this.mapSize[1] = 10;
                this.camera[0] = 0;
                this.camera[1] = 0;
                this.previousCamera[0] = 0;
                this.previousCamera[1] = 0;
                this.playerRow = this.camera[0] / 12;
                this.playerCol = this.camera[0] % 12;
                this.playerDir = 0;
                this.tileMap = new byte[this.mapSize[1]][this.mapSize[0]];
                this.scratch[0] = 5;
                this.scratch[1] = 5;
                this.scratch[3] = 1;
                this.setSoftKeys(GameCanvas.res.getEntry("cmd.play"), GameCanvas.res.getEntry("cmd.menu"));
            }
            // Only once setup has finished without error does requestedState become the state,
            // and the request is cleared.
            this.state = this.requestedState;
            this.requestedState = -1;
        }
        catch (Throwable t) {
        }
    }

    /*
     * Runs one frame of a tile-based game's screens through update(), a state machine keyed on
     * state. Its states cover the main menu, an options list with a scrolling instructions page,
     * level selection, a replayed demo, normal play with an intro pan and a pause menu, two end
     * screens and a level editor, each split further by subState and menuState. Input arrives through
     * keyStates as bit masks: slot 0 holds the keys down this frame, slot 2 the keys newly pressed,
     * and slots 3 to 10 count how long each mask has been held. Handlers answer by writing requestedState and
     * nextTransition, loading or unloading image blocks, saving settings and records through recordStore,
     * and changing the shared tile grids. scratch is space reused by every state, so its
     * meaning depends on the state that last wrote it.
     */
  /**
   * Runs one frame for the screen in state. Most branches return after the first key they act
   * on, so at most one action is taken per frame. Any Throwable, including an index error from bad
   * data, is swallowed by the outer catch and simply ends the frame.
   */
  public void update()
  {

    try
    {
      if (state == 0) state = 1;
      if (state == 1)
      {
        // Main menu: scratch[0] is the highlighted item 0 to 3 and [1] keeps the previous one.
        // [2] and [3] record a -3 or +3 shift for a move made this frame and are cleared every
        // frame.
        scratch[2] = 0;
        scratch[3] = 0;
        scratch[1] = scratch[0];
        scratch[5] = 72;
        if (!transitionRunning)
        {
          if (scratch[4] == 0)
          {
            // A move fires on a fresh press, or while held once the hold counter passes 3 and is
            // odd. Holding therefore repeats at counts 5, 7, 9 and so on, every other frame.
            if (((keyStates[2] & 0x10010) != 0)||
                (keyStates[7] > 3 && (keyStates[7] & 1) != 0))
            {
              scratch[0]--;
              // Wrapping from -1 to 3 and from 4 to 0 keeps the selection cycling over four items.
              if (scratch[0] < 0) scratch[0] = 3;
              scratch[2] -= 3;
              return;
            }
            else if (((keyStates[2] & 0x40040) != 0) ||
                     (keyStates[8] > 3 && (keyStates[8] & 1) != 0))
            {
              scratch[0]++;
              if (scratch[0] > 3) scratch[0] = 0;
              scratch[3] += 3;
              return;
            }
            // These bit tests run only in frames with no move, because each move returns first.
            if ((keyStates[2] & 0x400000) != 0)
            {
              exitGame();
              return;
            }
            else if ((keyStates[2] & 0x100020) != 0)
            {
              // Difficulty is saved to record 5 before leaving. A failed open or write is ignored,
              // and close runs either way.
              try
              {
                recordStore.reopen();
                recordStore.saveByte(5, gameStyle);
              }
              catch (Exception e)
              {
              }
              recordStore.close();
              nextTransition = 0;
            }
          }
          else if (scratch[4] == 1 && !active) return;
          else
          {
            // Reached when scratch[4] is nonzero, except the case of 1 while active is false,
            // which keeps the message. Clears both message lines and the flag.
            messages[0] = "";
            messages[1] = "";
            scratch[4] = 0;
            return;
          }
        }
        else
        {
          // With transitionRunning set, the menu waits for the transition: transition 0 acts on the
          // highlighted item, and any other one only clears transitionRunning.
          if (finishedTransition > -1)
          {
            transitionRunning = false;
            if (finishedTransition == 0)
            {
              cursorRow = 0;
              nextTransition = 1;
              // Item 0 maps to requestedState 3, item 2 to 8 and item 3 to 2. Item 1 sets no
              // requestedState, so only cursorRow and nextTransition change.
              if (scratch[0] == 0)
                requestedState = 3;
              else if (scratch[0] == 2)
              {
                if (!imagesCached)
                {
                  imagesReloaded = true;
                  if (lowMemory) unloadImages(7);
                  // Worked example: gameStyle 0 picks block 1, so total is 61 + 17 = 78, block 3
                  // is loaded from slot 0 and block 1 from slot 17. Difficulty 1 gives 46 + 17 =
                  // 63.
                  int block = (gameStyle == 0) ? 1 : 2;
                  int total = imageCounts[block] + imageCounts[3];
                  loadImageBlock(3, 0, total);
                  loadImageBlock(block, imageCounts[3], total);
                }
                requestedState = 8;
              }
              else if (scratch[0] == 3)
                requestedState = 2;
              return;
            }
          }
        }
        return;
      }
      else if (state == 2)
      {
        // Options list while showInstructions is false; when it is true, the instructions pager below takes
        // the input instead.
        if (!showInstructions)
        {
          if (!transitionRunning)
          {
            // Cleared every frame, so the -3 or +3 set on a left or right press lasts one frame
            // only.
            scratch[0] = 0;
            scratch[1] = 0;
            // Three rows normally and five when extendedMenu is set; cursorRow wraps within that
            // count.
            int itemCount = 3 + (extendedMenu ? 2 : 0);
            if (((keyStates[2] & 0x80100) != 0) ||
                (keyStates[10] > 3 && (keyStates[10] & 1) != 0))
            {
              cursorRow++;
              if (cursorRow >= itemCount) cursorRow = 0;
              return;
            }
            else if (((keyStates[2] & 0x20004) != 0) ||
                     (keyStates[9] > 3 && (keyStates[9] & 1) != 0))
            {
              cursorRow--;
              if (cursorRow < 0) cursorRow = itemCount - 1;
              return;
            }
            boolean leftPressed = ((keyStates[2] & 0x10010) != 0) ||
                (keyStates[7] > 3 && (keyStates[7] & 1) != 0);
            boolean rightPressed = ((keyStates[2] & 0x40040) != 0) ||
                (keyStates[8] > 3 && (keyStates[8] & 1) != 0);
            // The 0x100020 bits are known to be clear here, so the 0x500020 test below can only
            // pass on the 0x400000 bits.
            if (!leftPressed && !rightPressed &&
                (keyStates[2] & 0x100020) == 0)
            {
              // Saves gameStyle to record 5 and the sound setting to record 2, then requests
              // nextTransition 0.
              if ((keyStates[2] & 0x500020) != 0)
              {
                try
                {
                  recordStore.reopen();
                  recordStore.saveByte(5, gameStyle);
                  recordStore.saveBoolean(2, sfxOn);
                }
                catch (Exception e)
                {
                }
                recordStore.close();
                nextTransition = 0;
              }
              return;
            }
            // Left, right and the 0x100020 bits all act on the highlighted row; only the one-frame
            // shift in scratch differs.
            if (leftPressed)
              scratch[0] = -3;
            else
              scratch[1] = 3;
            if (cursorRow == 0)
            {
              // XOR with 1 flips between 0 and 1, so gameStyle must already be 0 or 1.
              gameStyle = (byte) (1 ^ gameStyle);
              return;
            }
            else if (cursorRow != 4 && (cursorRow <= 1 || extendedMenu))
            {
              // Rows 1 to 3 toggle settings, while row 4, or row 2 when extendedMenu is off, falls
              // through to the instructions page. For example, with three rows row 2 opens
              // instructions; with five rows row 2 toggles extraOption.
              if (cursorRow == 1)
              {
                // The playing sound is stopped before sound is turned off. Turning sound on plays
                // sound 0 + gameStyle so the change is heard at once.
                if (sfxOn) stopSound();
                sfxOn=!sfxOn;
                if (sfxOn)
                  playSound(0+gameStyle, 1);
              }
              else if (cursorRow == 2)
              {
                extraOption=!extraOption;
              }
              else if (cursorRow == 3)
              {
                showTimer=!showTimer;
                tick();
              }
              return;
            }
            // remaining rows open the instructions screen
            if (instructionLines == null)
              instructionLines =
              res.wrapText(res.getEntry("instruction.instructions") + "\\n\\n" +
              res.getEntry("instruction.text") + "\\n\\n" +
              res.getEntry("instruction.about")+"\\n\\n"+
              "Example Studio presents:\\nLode Runner\\nVersion: "+
              LodeRunner.getInstance().getAppProperty("MIDlet-Version")+
              "\\n(c) Sample Games\\n(c) Jane Doe\\nwww.studio.example",
              font,107);
            instructionTop = 0;
            showInstructions = true;
            return;
          }
          else
          {
            // With transitionRunning set, only transition 0 does anything: it releases level images and
            // requests requestedState 1 and nextTransition 1.
            if (finishedTransition > -1)
            {
              transitionRunning = false;
              if (finishedTransition == 0)
              {
                releaseResources();
                requestedState = 1;
                nextTransition = 1;
              }
            }
            return;
          }
        }
        else
        {
          // Pager: one mask scrolls down and another up, each with the same every-other-frame hold
          // repeat. Any other newly pressed key clears showInstructions and returns to the options list.
          if (((keyStates[2] & 0x80100) != 0) ||
              (keyStates[10] > 3 && (keyStates[10] & 1) != 0))
          {
            // The cap instructionLines.length - scrollWindow keeps the last page full. With fewer
            // than 6 lines the cap is negative and the offset never moves.
            if (instructionTop < instructionLines.length-scrollWindow)
            {
              instructionTop++;
            }
          }
          else if (((keyStates[2] & 0x20004) != 0) ||
                   (keyStates[9] > 3 && (keyStates[9] & 1) != 0))
          {
            if (instructionTop > 0)
            {
              instructionTop--;
            }
          }
          else if (keyStates[2] != 0) showInstructions = false;
          return;
        }
      }
      else if (state == 3)
      {
        scratch[0] = 0;
        scratch[1] = 0;
        // Difficulty 0 always uses index 0. Otherwise the index cycles 1 to 4 every 15 levels; for
        // example, stats[2] = 37 gives 37 / 15 = 2, so the index is 3.
        if (gameStyle == 0)
          stats[3] = 0;
        else stats[3] = 1 + ((stats[2] / 15) % 4);
        if (!transitionRunning)
        {
          // Level picker: left and right step stats[2] by one and the other two masks by ten, all
          // wrapping within levelCount; scratch[2] = 1 marks a change.
          if (menuState == 0)
          {
            if (((keyStates[2] & 0x10010) != 0)||
                (keyStates[7] > 3 && (keyStates[7] & 1) != 0))
            {
              scratch[0] = -3;
              stats[2]--;
              if (stats[2] < 0) stats[2] = levelCount-1;
              scratch[2] = 1;
            }
            else if (((keyStates[2] & 0x40040) != 0) ||
                     (keyStates[8] > 3 && (keyStates[8] & 1) != 0))
            {
              scratch[1] = 3;
              stats[2]++;
              if (stats[2] >= levelCount) stats[2] = 0;
              scratch[2] = 1;
            }
            else if (((keyStates[2] & 0x80100) != 0)||
                     (keyStates[10] > 3 && (keyStates[10] & 1) != 0))
            {
              stats[2] -= 10;
              // Adding levelCount once is enough while it is at least 10; for example, stats[2] =
              // 3 with 75 levels gives -7 + 75 = 68.
              if (stats[2] < 0) stats[2] += levelCount;
              scratch[2] = 1;
            }
          else if (((keyStates[2] & 0x20004) != 0)||
                   (keyStates[9] > 3 && (keyStates[9] & 1) != 0))
            {
              stats[2] += 10;
              if (stats[2] >= levelCount) stats[2] -= levelCount;
              scratch[2] = 1;
            }
            // These checks run even in a frame where the level changed, so a step and a confirm
            // can happen together.
            if ((keyStates[2] & 0x400000) != 0)
            {
              requestedState = 1;
              nextTransition = 1;
            }
            else if ((keyStates[2] & 0x100020) != 0)
            {
              // On gameStyle 0 stats[3] is 0, so demoShown[0] gates that case. The first confirm
              // for an index marks it and chooses requestedState 4; later confirms choose requestedState 5.
              if (!demoShown[stats[3]])
              {
                demoShown[stats[3]] = true;
                requestedState = 4;
              }
              else requestedState = 5;
            }
          }
          else if ((keyStates[2] & 0x200000) != 0){}
          else if ((keyStates[2] & 0x400000) != 0)
            setSoftKeys("",res.getEntry("cmd.back"));
        }
        else
        {
          if (finishedTransition > -1)
          {
            transitionRunning = false;
            if (finishedTransition == 0)
            {
              releaseResources();
              requestedState = 1;
              nextTransition = 1;
            }
          }
        }
        // stats[5] is reloaded for the highlighted level whenever scratch[2] is nonzero. This
        // state never clears scratch[2], so after one change the reload repeats every frame.
        if (scratch[2] != 0)
          stats[5] = readBestTime(stats[2]);
        return;
      }
      else if (state == 4)
      {
        // Demo setup, run once: it resets input, loads stage images when needed, loads map 80 +
        // stage and clears actor and input slots, so the recorded input starts from a known state.
        if (subState == 0)
        {
          resetKeyState();
          if (!imagesCached)
          {
            imagesReloaded = true;
            if (lowMemory) unloadImages(7);
            int block = (gameStyle == 0) ? 1 : 2;
            // stats[3] values 1 to 4 select blocks 3 to 6, each holding 17 images; 0 selects
            // block 3.
            int stageBlock = (stats[3] == 0) ? 3 : 3 + (stats[3]-1);
            int total = imageCounts[block] + imageCounts[stageBlock];
            loadImageBlock(stageBlock, 0, total);
            loadImageBlock(block, imageCounts[stageBlock], total);
          }
          int stage = stats[3]-1;
          // The stage is clamped at 0, so stats[3] = 0 loads map 80.
          if (stage < 0) stage = 0;
          loadMap(80+stage);
          initLevel();
          player[4] = 0;
          player[5] = 0;
          player[6] = 0;
          player[7] = -1;
          player[8] = 0;
          player[9] = 0;
          player[10] = 0;
          player[11] = 0;
          player[12] = 0;
          player[16] = 0;
          keyStates[1] = 0;
          keyStates[0] = 0;
          keyStates[2] = 0;
          keyStates[3] = 0;
          keyStates[4] = 0;
          keyStates[5] = 0;
          keyStates[6] = 0;
          keyStates[7] = 0;
          keyStates[8] = 0;
          keyStates[9] = 0;
          keyStates[10] = 0;
          playSound(0+gameStyle, 1);
          subState = 1;
        }
        else if (subState == 1)
        {
          // replay recorded input
          keyStates[1] = keyStates[0];
          // The recorded bits for frame stats[4] replace live input. Only the 0x100020 bits from
          // consumeKeys are ORed in, so the player can cut the demo short.
          keyStates[0] = levelData[stats[4]];
          keyStates[0] |= (consumeKeys() & 0x100020);
          // Newly pressed bits are those set now and clear last frame; for example, previous 0x10
          // and current 0x30 give 0x20.
          keyStates[2] = (~keyStates[1]) & keyStates[0];
          // Each hold counter grows by one per frame while any bit of its mask is set and drops to
          // 0 otherwise. The repeat tests in the menus read these counters.
          if ((keyStates[0] & 0x10000) != 0)
            keyStates[3]++;
          else keyStates[3] = 0;
          if ((keyStates[0] & 0x40000) != 0)
            keyStates[4]++;
          else keyStates[4] = 0;
          if ((keyStates[0] & 0x20000) != 0)
            keyStates[5]++;
          else keyStates[5] = 0;
          if ((keyStates[0] & 0x80000) != 0)
            keyStates[6]++;
          else keyStates[6] = 0;
          if ((keyStates[0] & 0x10010) != 0)
            keyStates[7]++;
          else keyStates[7] = 0;
          if ((keyStates[0] & 0x40040) != 0)
            keyStates[8]++;
          else keyStates[8] = 0;
          if ((keyStates[0] & 0x20004) != 0)
            keyStates[9]++;
          else keyStates[9] = 0;
          if ((keyStates[0] & 0x80100) != 0)
            keyStates[10]++;
          else keyStates[10] = 0;
          stats[4]++;
          if (stats[4]%5 == 0)
          {
            // Every fifth frame both values get a number from -2 to 2, because Random.nextInt may
            // be negative and % keeps the sign.
            scratch[0] = (random.nextInt() % 3);
            scratch[1] = (random.nextInt() % 3);
          }
          // The player[8] test does not depend on i, so either every enemy is updated this
          // frame or none is.
          for (int i = 0; i < enemies.length; i++)
          {
            if (player[8] >= 0) updateActor(i);
          }
          updatePlayer();
          // stats[8] reaching 0 fires once, because it is set to -1 at once. Every cell whose
          // getTile value is 6 becomes tile 3 with flags 1, top-row cells also get flag 16, and
          // sound 18 plays at most once for the whole sweep.
          if (stats[8] == 0)
          {
            int soundPlayed = 0;
            stats[8] = -1;
            for (int row = 0; row < mapSize[1]; row++)
            {
              for (int col = 0; col < mapSize[0]; col++)
              {
                if (getTile(col, row) == 6) {
                  if (soundPlayed == 0) { playSound(18, 1);soundPlayed = 1;}
                  tileMap[row][col] = 3;
                  tileFlags[row][col] = 1;
                  if (row == 0) tileFlags[row][col] |= 16;
                }
              }
            }
          }
          // Counts down each positive holeTimers cell. A cell starting at 3 is restored to tile 1
          // with flags 2 on the third frame.
          for (short row = 0; row < mapSize[1]; row++)
          {
            for (short col = 0; col < mapSize[0]; col++)
            {
              if (holeTimers[row][col] > 0)
              {
                holeTimers[row][col]--;
                if (holeTimers[row][col] == 0)
                {
                  tileMap[row][col] = 1;
                  tileFlags[row][col] = 2;
                }
              }
            }
          }
          clampScroll();
          // The demo ends when stats[4] reaches 200 or on the 0x100020 bits. It then restores the
          // base image block if level blocks were loaded, and chooses requestedState 5.
          if (stats[4] == 200 || (keyStates[2] & 0x100020) != 0)
          {
            if (!imagesCached)
            {
              if (lowMemory)
              {
                imagesReloaded = true;
                unloadImages(50);
                loadImageBlock(0, 0, imageCounts[0]);
              }
            }
            requestedState = 5;
            return;
          }
          else return;
        }
        else return;
      }
      else if (state == 5)
      {
        // subState 0 only refreshes stats[5] for the current level and leaves subState unchanged.
        if (subState == 0)
        {
          stats[5] = readBestTime(stats[2]);
        }
        else if (subState == 1)
        {
          // Unlike the demo, level blocks are reloaded here only when lowMemory is also set.
          if (!imagesCached)
          {
            if (lowMemory)
            {
              imagesReloaded = true;
              unloadImages(7);
              int block = (gameStyle == 0) ? 1 : 2;
              int stageBlock = (stats[3] == 0) ? 3 : 3 + (stats[3]-1);
              int total = imageCounts[block] + imageCounts[stageBlock];
              loadImageBlock(stageBlock, 0, total);
              loadImageBlock(block, imageCounts[stageBlock], total);
            }
          }
          loadMap(stats[2]);
          initLevel();
          player[4] = 0;
          player[5] = 0;
          player[6] = 0;
          player[7] = -1;
          player[8] = 0;
          player[9] = 0;
          player[10] = 0;
          player[11] = 0;
          player[12] = 0;
          player[16] = 0;
          // The first load of a level plays the intro pan in subState 2; later loads go straight
          // to subState 3 with nextTransition 2.
          if (!introShown[stats[2]])
          {
            introShown[stats[2]] = true;
            subState = 2;
            // Pan setup: [0] is the target view x, [1] the snap tolerance, [2] the signed speed
            // starting at -6, [3] the edge bounce count and [4] a skip flag.
            scratch[0] = camera[0];
            scratch[1] = 6;
            scratch[2] = -scratch[1];
            scratch[3] = 0;
            scratch[4] = 0;
          }
          else
          {
            subState = 3;
            nextTransition = 2;
          }
        }
        else if (subState == 2)
        {
          previousCamera[0] = camera[0];
          previousCamera[1] = camera[1];
          // The pan ends only after two edge bounces, or a skip, and once the view is within
          // tolerance of the target. It then snaps exactly onto the target.
          if (scratch[3] >= 2 &&
              Math.abs(scratch[0] - camera[0]) <= scratch[1])
          {
            camera[0] = scratch[0];
            subState = 3;
            nextTransition = 2;
          }
          else
          {
            camera[0] += scratch[2];
            if (scratch[4] == 0)
            {
              // Clamps to 0 and to 12 * (mapSize[0] - 10); with 28 columns the right limit is 216.
              // Each clamp reverses the speed and counts a bounce.
              if (camera[0] < 0)
              {
                camera[0] = 0;
                scratch[2] *= -1;
                scratch[3]++;
              }
              else if (camera[0] > 12*(mapSize[0]-10))
              {
                camera[0] = 12*(mapSize[0]-10);
                scratch[2] *= -1;
                scratch[3]++;
              }
              // A 0x100020 press skips the pan: speed 12 toward the target, the bounce count
              // forced to 2 so snapping is allowed, and [4] = 1, which turns off further edge
              // handling and skip checks.
              if ((keyStates[2] & 0x100020) != 0)
              {
                scratch[1] = 12;
                scratch[2] = scratch[1];
                scratch[3] = 2;
                if (camera[0] > scratch[0])
                  scratch[2] *= -1;
                scratch[4] = 1;
              }
            }
          }
        }
        else if (subState == 3)
        {
          // Waits for transition 2 to start play: subState 10, soft-key labels, looping sound 2 +
          // gameStyle started with argument 999, and the idle counter reset.
          if (finishedTransition == 2)
          {
            transitionRunning = false;
            subState = 10;
            setSoftKeys(res.getEntry("cmd.left"),res.getEntry("cmd.right"));
            playSound(2+gameStyle,999);
            scratch[5] = 0;
          }
        }
        else if (subState == 10)
        {
          if (!transitionRunning)
          {
            // menuState 0 runs one frame of live play.
            if (menuState == 0)
            {
              // cheatActivated sends play to the finish path at subState 50. That check is a
              // separate if, so the finish runs later in this same call.
              if (cheatActivated)
              {
                subState = 50;
                resetCheat();
              }
              // stats[4] counts play frames and later becomes the stored time. scratch[5]
              // counts frames with no key held.
              stats[4]++;
              scratch[5]++;
              if (keyStates[0] != 0)
                scratch[5] = 0;
              for (int i = 0; i < enemies.length; i++)
              {
                if (player[8] >= 0) updateActor(i);
              }
              updatePlayer();
              if (stats[8] == 0)
              {
                int soundPlayed = 0;
                stats[8] = -1;
                for (int row = 0; row < mapSize[1]; row++)
                {
                  for (int col = 0; col < mapSize[0]; col++)
                  {
                    if (getTile(col, row) == 6)
                    {
                      if (soundPlayed == 0)
                      {
                        playSound(18, 1);
                        soundPlayed = 1;
                      }
                      tileMap[row][col] = 3;
                      tileFlags[row][col] = 1;
                      if (row == 0) tileFlags[row][col] |= 16;
                    }
                  }
                }
                // Worked example: stats[1] = 2340 and stats[10] = 2 give (340 / 100 + 2) % 5 = 0,
                // so the cell at player[2] and [3] divided by 12 becomes tile 15.
                if (((stats[1] % 1000) / 100 + stats[10]) % 5 == 0)
                {
                  int tileX = player[2] / 12;
                  int tileY = player[3] / 12;
                  tileMap[tileY][tileX] = 15;
                }
              }

              for (short row = 0; row < mapSize[1]; row++)
              {
                for (short col = 0; col < mapSize[0]; col++)
                {
                  if (holeTimers[row][col] > 0)
                  {
                    holeTimers[row][col]--;
                    if (holeTimers[row][col] == 0)
                    {
                      tileMap[row][col] = 1;
                      tileFlags[row][col] = 2;
                    }
                  }
                }
              }
              clampScroll();
              // Pause happens on the pauseRequested flag, or on a fresh bit 1 while actors are active. It
              // saves the view x in [1], the free-look speed 6 in [2] and the return speed 9 in
              // [3].
              if (pauseRequested || (player[8] >= 0 && (keyStates[2] & 1) != 0))
              {
                pauseRequested = false;
                stopSound();
                setSoftKeys("",res.getEntry("cmd.back"));
                menuState = 1;
                scratch[0] = 0;
                scratch[1] = camera[0];
                scratch[2] = 6;
                scratch[3] = 9;
                playSound(-3, 1);
              }
            }
            else if (menuState == 1)
            {
              // Pause menu with entries 0 to 2 that wrap, using the same hold-repeat rule.
              if (((keyStates[2] & 0x10010) != 0)||
                  (keyStates[7] > 3 && (keyStates[7] & 1) != 0))
              {
                scratch[0]--;
                if (scratch[0] < 0) scratch[0] = 2;
                return;
              }
              else if (((keyStates[2] & 0x40040) != 0) ||
                       (keyStates[8] > 3 && (keyStates[8] & 1) != 0))
              {
                scratch[0]++;
                if (scratch[0] > 2) scratch[0] = 0;
                return;
              }
              // The 0x200000 bits are ignored here; the 0x400001 bits resume by first returning
              // the view.
              if ((keyStates[2] & 0x200000) != 0){}
              else if ((keyStates[2] & 0x400001) != 0)
              {
                menuState = 3;
                setSoftKeys("","");
              }
              else if ((keyStates[2] & 0x100020) != 0)
              {
                // Entry 0 opens free look. Entry 1 sets player[8] to -1 and resumes, which
                // stops enemy updates and the pause key. Entry 2 asks to quit.
                if (scratch[0] == 0)
                {
                  setSoftKeys("",res.getEntry("cmd.back"));
                  menuState = 2;
                }
                else if (scratch[0] == 1)
                {
                  player[8] = -1;
                  player[10] = 0;
                  menuState = 3;
                  setSoftKeys("","");
                }
                else if (scratch[0] == 2)
                {
                  menuState = 4;
                  setSoftKeys(res.getEntry("cmd.yes"),res.getEntry("cmd.no"));
                }
                return;
              }
            }
            else if (menuState == 2 || menuState == 3)
            {
              previousCamera[0] = camera[0];
              previousCamera[1] = camera[1];
              if (menuState == 2)
              {
                // Free look reads held keys rather than fresh presses, so the view moves 6 per
                // frame while a key is held.
                if ((keyStates[0] & 0x10010) != 0)
                {
                  camera[0] -= scratch[2];
                  if (camera[0] < 0) camera[0] = 0;
                }
                else if ((keyStates[0] & 0x40040) != 0)
                {
                  camera[0] += scratch[2];
                  if (camera[0] > 12*(mapSize[0]-10))
                    camera[0] = 12*(mapSize[0]-10);
                }
                else if ((keyStates[2] & 0x400000) != 0)
                {
                  setSoftKeys("",res.getEntry("cmd.back"));
                  menuState = 1;
                }
              }
              else if (menuState == 3)
              {
                // Returns the view to the saved x at 9 per frame and snaps once within 9; from 130
                // toward 100 it goes 121, 112, 103, then snaps to 100.
                if (Math.abs(scratch[1] - camera[0]) <= scratch[3])
                {
                  camera[0] = scratch[1];
                  menuState = 0;
                  setSoftKeys(res.getEntry("cmd.left"),res.getEntry("cmd.right"));
                  playSound(2+gameStyle,999);
                  // player[12] equal to 64 adds sound 16 + gameStyle on resume.
                  if (player[12] == 64)
                  {
                    playSound(16+gameStyle,1);
                  }
                }
                else
                {
                  if (scratch[1] > camera[0])
                  {
                    camera[0] += scratch[3];
                  }
                  else camera[0] -= scratch[3];
                }
              }
              return;
            }
            else if (menuState == 4)
            {
              // Quit confirmed: stats[1] is written to record 6 only if it beats bestScore,
              // then nextTransition 0 is requested.
              if ((keyStates[2] & 0x200000) != 0)
              {
                if (stats[1] > bestScore)
                {
                  bestScore = stats[1];
                  try
                  {
                    recordStore.reopen();
                    recordStore.saveInt(6, bestScore);
                  }
                  catch (Exception e)
                  {
                  }
                  recordStore.close();
                }
                nextTransition = 0;
              }
              else if ((keyStates[2] & 0x400000) != 0)
              {
                menuState = 1;
                setSoftKeys("",res.getEntry("cmd.back"));
              }
            }
          }
          else if (finishedTransition > -1)
          {
            transitionRunning = false;
            if (finishedTransition == 0)
            {
              releaseResources();
              requestedState = 1;
              nextTransition = 1;
            }
          }
        }
        else if (subState == 20)
        {
          // Transition 3 takes the finish path. Transition 4 chooses requestedState 6 and parks subState at 9999,
          // which no handler in this state matches.
          if (finishedTransition == 3)
          {
            transitionRunning = false;
            subState = 50;
          }
          else if (finishedTransition == 4)
          {
            transitionRunning = false;
            subState = 9999;
            requestedState = 6;
          }
        }
        // Finish path, run once: restores base images when needed, updates the stored records,
        // then moves to subState 51.
        if (subState == 50)
        {
          if (!imagesCached)
          {
            if (lowMemory)
            {
              imagesReloaded = true;
              unloadImages(50);
              loadImageBlock(0, 0, imageCounts[0]);
            }
          }
          // stats[5] below 0 means this level had no stored time, which also raises levelsCleared
          // in record 8. Otherwise the time is replaced only when this run used fewer frames.
          if (stats[5] < 0 || stats[4] < stats[5])
          {
            if (stats[5] < 0)
            {
              levelsCleared++;
              try
              {
                recordStore.reopen();
                recordStore.saveInt(8, levelsCleared);
              }
              catch (Exception e)
              {
              }
              recordStore.close();
            }
            stats[5] = stats[4];
            // Times live in record 10 as two bytes per level, high byte first, so each holds 0 to
            // 65535; 1000 frames is stored as 3 and 232. If readBytes fails, times stays null, the
            // writes below throw, and the outer catch ends the frame.
            byte[] times = null;
            try
            {
              recordStore.reopen();
              times = recordStore.readBytes(10);
            }
            catch (Exception e)
            {
            }
            times[stats[2]*2] = (byte)(stats[5]>>8);
            times[stats[2]*2+1] = (byte)(stats[5]%256);
            try
            {
              recordStore.saveBytes(10, times);
            }
            catch (Exception e)
            {
            }
            recordStore.close();
          }
          // Same best-value update as the quit path, writing to record 6.
          if (stats[1] > bestScore)
          {
            bestScore = stats[1];
            try
            {
              recordStore.reopen();
              recordStore.saveInt(6, bestScore);
            }
            catch (Exception e)
            {
            }
            recordStore.close();
          }
          subState = 51;
          return;
        }
        else if (subState == 51)
        {
          // Next level: plays sound 6 + gameStyle, sets timers[2] to 2500 and advances stats[2].
          playSound(6+gameStyle,1);
          timers[2] = 2500;
          stats[2]++;
          // All levels are done once levelsCleared or the new stats[2] equals levelCount; the end
          // sequence then starts.
          if (levelsCleared == levelCount || stats[2] == levelCount)
          {
            subState = 52;
          }
          else if (gameStyle == 1 && (stats[2] % 15) == 0)
          {
            // On gameStyle 1, every 15th level unlocks a bonus; for example, stats[2] = 30 gives
            // 1 + (2 % 4) = 3.
            int bonus = 1 + ((stats[2] / 15) % 4);
            if (!demoShown[bonus])
            {
              demoShown[bonus] = true;
              requestedState = 4;
            }
            else requestedState = 5;
          }
          else requestedState = 5;
        }
        else if (subState == 52)
        {
          // One step that requests nextTransition 5, after which subState 53 waits for transition 5 to
          // choose requestedState 7.
          subState = 53;
          nextTransition = 5;
        }
        else if (subState == 53)
        {
          if (finishedTransition == 5)
          {
            transitionRunning = false;
            subState = 9999;
            requestedState = 7;
          }
        }
        return;
      }
      else if (state == 6)
      {
        // subState 0 saves the best value once. Later frames choose requestedState 3 on the 0x200000 bits,
        // or release images and choose requestedState 1 on the 0x400000 bits.
        if (subState == 0)
        {
          if (stats[1] > bestScore)
          {
            bestScore = stats[1];
            try
            {
              recordStore.reopen();
              recordStore.saveInt(6, bestScore);
            }
            catch (Exception e)
            {
            }
            recordStore.close();
          }
          subState = 1;
        }
        else
        {
          if ((keyStates[2] & 0x200000) != 0)
          {
            requestedState = 3;
          }
          else if ((keyStates[2] & 0x400000) != 0)
          {
            releaseResources();
            requestedState = 1;
          }
          return;
        }
        return;
      }
      else if (state == 7)
      {
        // scratch[1] counts the frames shown. The 0x500020 bits leave: to requestedState 1 with images
        // released when stats[2] equals levelCount, otherwise to requestedState 5.
        scratch[1]++;
        if ((keyStates[2] & 0x500020) != 0)
        {
          if (stats[2] == levelCount)
          {
            releaseResources();
            requestedState = 1;
            return;
          }
          requestedState = 5;
        }
        return;
      }
      else if (state == 8)
      {
        if (subState == 0)
        {
          // Editor: scratch[0] and [1] are the cursor column and row, each clamped to 0 to 9,
          // so the map needs at least 10 columns and 10 rows.
          if (menuState == 0)
          {
            if (!transitionRunning)
            {
              // Unlike the menus, these repeat every frame once the hold count passes 3, not every
              // other frame.
              if (((keyStates[2] & 0x10000) != 0) ||
                  (keyStates[3] > 3))
              {
                scratch[0]--;
                if (scratch[0] < 0) scratch[0] = 0;
              }
              else if (((keyStates[2] & 0x40000) != 0) ||
                       (keyStates[4] > 3))
              {
                scratch[0]++;
                if (scratch[0] > 9) scratch[0] = 9;
              }
              if (((keyStates[2] & 0x20000) != 0) ||
                  (keyStates[5] > 3))
              {
                scratch[1]--;
                if (scratch[1] < 0) scratch[1] = 0;
              }
              else if (((keyStates[2] & 0x80000) != 0) ||
                       (keyStates[6] > 3))
              {
                scratch[1]++;
                if (scratch[1] > 9) scratch[1] = 9;
              }
              // scratch[3] switches to 1 when the cursor goes below column 3 and back to 0
              // past column 6; from column 3 to 6 it keeps its value.
              if (scratch[3] == 0 && scratch[0] < 3)
              {
                scratch[3] = 1;
              }
              else if (scratch[3] == 1 && scratch[0] > 6)
              {
                scratch[3] = 0;
              }
              // The lowest held bit from 0x1 to 0x200 picks tile 0 to 9. With no such bit the tile
              // stays -1 and nothing is placed.
              byte tile = -1;
              if ((keyStates[0] & 1) != 0)
              {
                tile = 0;
              }
              else if ((keyStates[0] & 2) != 0)
              {
                tile = 1;
              }
              else if ((keyStates[0] & 4) != 0)
              {
                tile = 2;
              }
              else if ((keyStates[0] & 8) != 0)
              {
                tile = 3;
              }
              else if ((keyStates[0] & 0x10) != 0)
              {
                tile = 4;
              }
              else if ((keyStates[0] & 0x20) != 0)
              {
                tile = 5;
              }
              else if ((keyStates[0] & 0x40) != 0)
              {
                tile = 6;
              }
              else if ((keyStates[0] & 0x80) != 0)
              {
                tile = 7;
              }
              else if ((keyStates[0] & 0x100) != 0)
              {
                tile = 8;
              }
              else if ((keyStates[0] & 0x200) != 0)
              {
                tile = 9;
              }
              if (tile >= 0 && tileMap[scratch[1]][scratch[0]] != tile)
              {
                // Tile 9 is unique: placing it first turns every other 9 into tile 0.
                if (tile == 9)
                {
                  for (int row = 0; row < mapSize[1]; row++)
                  {
                    for (int col = 0; col < mapSize[0]; col++)
                    {
                      if (tileMap[row][col] == 9)
                        tileMap[row][col] = 0;
                    }
                  }
                }
                else if (tile == 8)
                {
                  // Tile 8 is capped at eight cells. At the cap, the cell keeps its current tile.
                  int count = 0;
                  for (int row = 0; row < mapSize[1]; row++)
                  {
                    for (int col = 0; col < mapSize[0]; col++)
                    {
                      if (tileMap[row][col] == 8) count++;
                    }
                  }
                  if (count >= 8)
                    tile = tileMap[scratch[1]][scratch[0]];
                }
                tileMap[scratch[1]][scratch[0]] = tile;
              }
              // 0x200000 starts a test play of the edited map. 0x400000 opens the editor menu at
              // entry 0.
              if ((keyStates[2] & 0x200000) != 0)
              {
                subState = 1;
                menuState = 0;
              }
              else if ((keyStates[2] & 0x400000) != 0)
              {
                setSoftKeys("",res.getEntry("cmd.back"));
                scratch[2] = 0;
                menuState = 1;
              }
            }
            else if (finishedTransition > -1)
            {
              transitionRunning = false;
              if (finishedTransition == 0)
              {
                releaseResources();
                requestedState = 1;
                nextTransition = 1;
              }
            }
          }
          else if (menuState == 1)
          {
            // Editor menu entries 0 to 2 wrap. Entry 1 is skipped when every levelData slot is 0,
            // since there is nothing to load.
            if (((keyStates[2] & 0x10010) != 0)||
                (keyStates[7] > 3 && (keyStates[7] & 1) != 0))
            {
              scratch[2]--;
              if (scratch[2] < 0) scratch[2] = 2;
              if (scratch[2] == 1)
              {
                int i = 0;
                while (i < levelData.length)
                {
                  if (levelData[i] == 0)
                    i++;
                  else break;
                }
                if (i == levelData.length) scratch[2] = 0;
              }
            }
            else if (((keyStates[2] & 0x40040) != 0) ||
                     (keyStates[8] > 3 && (keyStates[8] & 1) != 0))
            {
              scratch[2]++;
              if (scratch[2] > 2) scratch[2] = 0;
              if (scratch[2] == 1)
              {
                int i = 0;
                while (i < levelData.length)
                {
                  if (levelData[i] == 0)
                    i++;
                  else break;
                }
                if (i == levelData.length) scratch[2] = 2;
              }
            }
            if ((keyStates[2] & 0x400000) != 0)
            {
              setSoftKeys(res.getEntry("cmd.play"),res.getEntry("cmd.menu"));
              menuState = 0;
            }
            else if ((keyStates[2] & 0x100020) != 0)
            {
              // Entry 0 browses slots to save into. The current board is backed up first, then
              // slot 0 is shown blank if empty or loaded and cleaned if not.
              if (scratch[2] == 0)
              {
                boardBackup = new byte[mapSize[1]*mapSize[0]];
                for (int row = 0; row < mapSize[1]; row++)
                {
                  System.arraycopy(tileMap[row], 0, boardBackup,
                                   (mapSize[0])*row, mapSize[0]);
                }
                scratch[4] = 0;
                if (levelData[scratch[4]] == 0)
                {
                  for (int row = 0; row < mapSize[1]; row++)
                  {
                    for (int col = 0; col < mapSize[0]; col++)
                    {
                      tileMap[row][col] = 0;
                    }
                  }
                }
                else
                {
                  loadMap(100+scratch[4]);
                  for (int row = 0; row < mapSize[1]; row++)
                  {
                    for (int col = 0; col < mapSize[0]; col++)
                    {
                      // Loaded maps may hold values outside the editor's 0 to 9, and those are
                      // turned into 0.
                      if (tileMap[row][col] < 0 ||
                          tileMap[row][col] > 9)
                      {
                        tileMap[row][col] = 0;
                      }
                    }
                  }
                }
                setSoftKeys(res.getEntry("cmd.ok"),res.getEntry("cmd.back"));
                menuState = 3;
              }
              else if (scratch[2] == 1)
              {
                // Entry 1 backs up the board and opens the first nonzero slot. The entry is
                // reachable only when such a slot exists, so the search stops inside levelData.
                boardBackup = new byte[mapSize[1]*mapSize[0]];
                for (int row = 0; row < mapSize[1]; row++)
                {
                  System.arraycopy(tileMap[row], 0, boardBackup,
                                   (mapSize[0])*row, mapSize[0]);
                }
                scratch[4] = 0;
                while (scratch[4] < levelData.length &&
                       levelData[scratch[4]] == 0)
                {
                  scratch[4]++;
                }

                loadMap(100+scratch[4]);
                for (int row = 0; row < mapSize[1]; row++)
                {
                  for (int col = 0; col < mapSize[0]; col++)
                  {
                    if (tileMap[row][col] < 0 ||
                        tileMap[row][col] > 9)
                    {
                      tileMap[row][col] = 0;
                    }
                  }
                }
                setSoftKeys(res.getEntry("cmd.ok"),res.getEntry("cmd.back"));
                menuState = 3;
              }
              else if (scratch[2] == 2)
              {
                setSoftKeys(res.getEntry("cmd.yes"),res.getEntry("cmd.no"));
                menuState = 2;
              }
            }
          }
          else if (menuState == 2)
          {
            // Editor exit confirmation: 0x200000 requests nextTransition 0, and 0x400000 returns to the
            // menu.
            if ((keyStates[2] & 0x200000) != 0)
            {
              nextTransition = 0;
              menuState = 0;
            }
            else if ((keyStates[2] & 0x400000) != 0)
            {
              setSoftKeys("",res.getEntry("cmd.back"));
              menuState = 1;
            }
          }
          else if (menuState == 3)
          {
            // 1: remove invalid tiles from the shown map, 2: blank the shown map
            int mapAction = 0;
            // Save browsing over slots 0 to 9 with wrap; each step previews that slot's contents,
            // or a blank grid for an empty slot.
            if (scratch[2] == 0)
            {
              if (((keyStates[2] & 0x10010) != 0)||
                  (keyStates[7] > 3 && (keyStates[7] & 1) != 0))
              {
                scratch[4]--;
                if (scratch[4] < 0) scratch[4] = 9;
                if (levelData[scratch[4]] == 0)
                  mapAction = 2;
                else
                {
                  loadMap(100+scratch[4]);
                  mapAction = 1;
                }
              }
              else if (((keyStates[2] & 0x40040) != 0) ||
                       (keyStates[8] > 3 && (keyStates[8] & 1) != 0))
              {
                scratch[4]++;
                if (scratch[4] > 9) scratch[4] = 0;
                if (levelData[scratch[4]] == 0)
                  mapAction = 2;
                else
                {
                  loadMap(100+scratch[4]);
                  mapAction = 1;
                }
              }
              else if ((keyStates[2] & 0x400000) != 0)
              {
                // Back restores the backed-up board and drops the backup.
                menuState = 1;
                for (int row = 0; row < mapSize[1]; row++)
                {
                  System.arraycopy(boardBackup, (mapSize[0])*row,
                                   tileMap[row], 0, mapSize[0]);
                }
                boardBackup = null;
                System.gc();
                setSoftKeys("",res.getEntry("cmd.back"));
                mapAction = 1;
              }
              else if ((keyStates[2] & 0x100020) != 0 ||
                        (keyStates[2] & 0x200000) != 0)
              {
                // The preview has replaced tileMap, so the edited board is copied back from the
                // backup before saveMap writes it to the slot, which is then marked as used.
                for (int row = 0; row < mapSize[1]; row++)
                {
                  System.arraycopy(boardBackup, (mapSize[0])*row,
                                   tileMap[row], 0, mapSize[0]);
                }
                boardBackup = null;
                System.gc();
                saveMap(scratch[4]);
                levelData[scratch[4]] = 1;
                menuState = 4;
                mapAction = 1;
                setSoftKeys("","");
              }
              if (mapAction == 1)
              {
                for (int row = 0; row < mapSize[1]; row++)
                {
                  for (int col = 0; col < mapSize[0]; col++)
                  {
                    if (tileMap[row][col] < 0 ||
                        tileMap[row][col] > 9)
                    {
                      tileMap[row][col] = 0;
                    }
                  }
                }
              }
              else if (mapAction == 2)
              {
                for (int row = 0; row < mapSize[1]; row++)
                {
                  for (int col = 0; col < mapSize[0]; col++)
                  {
                    tileMap[row][col] = 0;
                  }
                }
              }
            }
            else if (scratch[2] == 1)
            {
              // Load browsing steps over empty slots. The loops end because at least one slot is
              // nonzero, and on confirm the loaded map stays in tileMap.
              if (((keyStates[2] & 0x10010) != 0)||
                  (keyStates[7] > 3 && (keyStates[7] & 1) != 0))
              {
                scratch[4]--;
                if (scratch[4] < 0) scratch[4] = 9;
                while (true)
                {
                  if (levelData[scratch[4]] == 0)
                    scratch[4]--;
                  else break;
                  if (scratch[4] < 0) scratch[4] = 9;
                }
                loadMap(100+scratch[4]);
                mapAction = 1;
              }
              else if (((keyStates[2] & 0x40040) != 0) ||
                       (keyStates[8] > 3 && (keyStates[8] & 1) != 0))
              {
                scratch[4]++;
                if (scratch[4] > 9) scratch[4] = 0;
                while (levelData[scratch[4]] == 0)
                {
                  scratch[4]++;
                  if (scratch[4] > 9) scratch[4] = 0;
                }
                loadMap(100+scratch[4]);
                mapAction = 1;
              }
              else if ((keyStates[2] & 0x400000) != 0)
              {
                menuState = 1;
                for (int row = 0; row < mapSize[1]; row++)
                {
                  System.arraycopy(boardBackup, (mapSize[0])*row,
                                   tileMap[row], 0, mapSize[0]);
                }
                boardBackup = null;
                System.gc();
                setSoftKeys("",res.getEntry("cmd.back"));
                mapAction = 1;
              }
              else if ((keyStates[2] & 0x100020) != 0 ||
                        (keyStates[2] & 0x200000) != 0)
              {
                setSoftKeys("","");
                menuState = 5;
              }
              if (mapAction == 1)
              {
                for (int row = 0; row < mapSize[1]; row++)
                {
                  for (int col = 0; col < mapSize[0]; col++)
                  {
                    if (tileMap[row][col] < 0 ||
                        tileMap[row][col] > 9)
                    {
                      tileMap[row][col] = 0;
                    }
                  }
                }
              }
            }
          }
        }
        else if (subState == 1)
        {
          // Test play setup: stats[0] = 3, stats[1] and stats[10] cleared, actor slots reset, and
          // the board backed up so subState 2 can restore it. If initLevel returns false, the
          // editor menu is shown instead.
          stats[0] = 3;
          stats[1] = 0;
          stats[10] = 0;
          player[4] = 0;
          player[5] = 0;
          player[6] = 0;
          player[7] = -1;
          player[8] = 0;
          player[9] = 0;
          player[10] = 0;
          player[11] = 0;
          player[12] = 0;
          player[16] = 0;
          boardBackup = new byte[mapSize[1]*mapSize[0]];
          for (int row = 0; row < mapSize[1]; row++)
          {
            System.arraycopy(tileMap[row], 0, boardBackup,
                             (mapSize[0])*row, mapSize[0]);
          }
          if (!initLevel())
          {
            menuState = 1;
          }
          else
          {
            setSoftKeys(res.getEntry("cmd.left"),res.getEntry("cmd.right"));
            playSound(2+gameStyle,999);
            subState = 10;
          }
        }
        else if (subState == 2)
        {
          // End of test play: the board from before the test is restored and cleaned, the editor
          // resumes at menuState 0, and sound -1 plays.
          for (int row = 0; row < mapSize[1]; row++)
          {
            System.arraycopy(boardBackup, (mapSize[0])*row,
                             tileMap[row], 0, mapSize[0]);
          }
          boardBackup = null;
          System.gc();
          for (int row = 0; row < mapSize[1]; row++)
          {
            for (int col = 0; col < mapSize[0]; col++)
            {
              if (tileMap[row][col] < 0 ||
                  tileMap[row][col] > 9)
              {
                tileMap[row][col] = 0;
              }
            }
          }
          setSoftKeys(res.getEntry("cmd.play"),res.getEntry("cmd.menu"));
          menuState = 0;
          subState = 0;
          playSound(-1,1);
        }
        if (subState == 10)
        {
          if (menuState == 0)
          {
            // Test play frame: the same enemy, tile-sweep and countdown steps as normal play,
            // without the pause menu or record keeping; a fresh bit 1 ends the test.
            stats[4]++;
            for (int i = 0; i < enemies.length; i++)
            {
              if (player[8] >= 0) updateActor(i);
            }
            updatePlayer();
            if (stats[8] == 0)
            {
              int soundPlayed = 0;
              stats[8] = -1;
              for (int row = 0; row < mapSize[1]; row++)
              {
                for (int col = 0; col < mapSize[0]; col++)
                {
                  if (getTile(col, row) == 6)
                  {
                    if (soundPlayed == 0)
                    {
                      playSound(18, 1);
                      soundPlayed = 1;
                    }
                    tileMap[row][col] = 3;
                    tileFlags[row][col] = 1;
                    if (row == 0) tileFlags[row][col] |= 16;
                  }
                }
              }
            }
            for (short row = 0; row < mapSize[1]; row++)
            {
              for (short col = 0; col < mapSize[0]; col++)
              {
                if (holeTimers[row][col] > 0)
                {
                  holeTimers[row][col]--;
                  if (holeTimers[row][col] == 0)
                  {
                    tileMap[row][col] = 1;
                    tileFlags[row][col] = 2;
                  }
                }
              }
            }
            if ((keyStates[2] & 1) != 0)
            {
              subState = 2;
            }
            return;
          }
          else return;
        }
        // Reached after a handler sets subState 50; plays the finish sound and sets timers[2] to
        // 2500 before moving to 51.
        if (subState == 50)
        {
          playSound(6+gameStyle,1);
          timers[2] = 2500;
          subState = 51;
          return;
        }
        return;
      }
    }
    catch (Throwable t)
    {
    }

  }

  /**
   * Acts only when imagesCached is false. It clears images 216 to 218; if lowMemory is set, it also unloads
   * blocks 50 and 3 to 6 and reloads block 0's 46 images, setting imagesReloaded while it does so. Play,
   * editor and end screens call it before choosing requestedState 1.
   */
  public void releaseResources()
  {
    if (!imagesCached)
    {
      images[216] = null;
      images[217] = null;
      images[218] = null;
      if (lowMemory)
      {
        imagesReloaded = true;
        unloadImages(50);
        unloadImages(3);
        unloadImages(4);
        unloadImages(5);
        unloadImages(6);
        System.gc();
        loadImageBlock(0, 0, imageCounts[0]);
      }
      System.gc();
    }
  }

    /*
     * Draws one frame of whichever screen is active onto the shared Graphics `graphics`, which covers a
     * 120×120 area. Fields state and subState pick the screen and its sub-state, and menuState picks an overlay
     * drawn on top. The drawing reads the shared arrays scratch, stats, player, enemies and camera, which
     * other code fills. It is not purely a renderer: some branches move subState forward, clear menuState, set
     * timers[2] or the soft keys, and load missing images on demand. Every call, whatever screen is shown,
     * ends by counting countdown down toward zero.
     */
    // ======================================================================
    // --- Drawing ---
    // ======================================================================
    public void renderState() {
        // The splash screen redraws on every frame while subState < 2; after that it redraws only when
        // frameCount is a multiple of 5. frameCount++ runs only when state is 0, so a skipped frame draws nothing,
        // because every later branch also tests state. Example: frameCount 0 draws, 1 to 4 skip, 5 draws.
        if (state == 0
            && (frameCount++ % 5 == 0 || subState < 2)) {
            // With scratch[3] below 3, 100 background tiles of 12 px fill a 10×10 grid over the
            // whole 120×120 area. Otherwise only three tiles are redrawn: columns 4 to 6 of row 8,
            // which is x 48 to 83 at y 96. That is the band where messages[1] is drawn at y 97.
            if (scratch[3] < 3) {
                for (int kx = 0; kx < 100; kx++) {
                    drawSprite(graphics, backgroundTile,
                        12 * (kx % 10), 12 * (kx / 10));
                }
            } else {
                for (int kx = 0; kx < 3; kx++) {
                    drawSprite(graphics, backgroundTile,
                        12 * (4 + (kx % 8)), 12 * (8 + (kx / 8)));
                }
            }
            // (120 - width) >> 1 centres an image horizontally. For example, a 80 px logo lands at
            // x 20.
            if (loadingImage != null && scratch[3] < 3) {
                drawSprite(graphics, loadingImage,
                    (120 - getImageWidth(loadingImage)) >> 1, 4);
            }
            if (scratch[3] < 3) {
                // Text width is estimated as 6 px per byte of the default encoding. "PRESS 5" is 7
                // bytes, which gives 42 px and x = (120 - 42) >> 1 = 39. Characters that take more
                // than one byte make the estimate wider.
                drawOutlinedText(messages[0],
                    (120 - messages[0].getBytes().length * 6) >> 1, 78);
            }
            // messages[1] is always drawn on the splash screen, even when scratch[3] >= 3 hides the logo
            // and messages[0].
            drawOutlinedText(messages[1],
                (120 - messages[1].getBytes().length * 6) >> 1, 97);
        } else if (state == 1) {
            // The main menu clears the whole area with background tiles before drawing its parts,
            // so nothing from the previous frame remains.
            for (int kx = 0; kx < 100; kx++) {
                drawSprite(graphics, backgroundTile,
                    12 * (kx % 10), 12 * (kx / 10));
            }
            drawSprite(graphics, images[96], 0, 1);
            // scratch[0] selects the menu item, so its title sprite is read from slot 100 +
            // scratch[0].
            drawSprite(graphics, images[100 + scratch[0]], (120 - getImageWidth(images[100 + scratch[0]])) >> 1, 45);
            // The left and right arrows are shifted sideways by scratch[2] and scratch[3] from their
            // base x of 2 and 106.
            drawSprite(graphics, images[94], 2 + scratch[2], 50);
            drawSprite(graphics, images[93], 106 + scratch[3], 50);
            if (scratch[0] == 0) {
                drawSprite(graphics, images[97], (120 - getImageWidth(images[97])) >> 1, 72);
            } else if (scratch[0] == 2) {
                drawSprite(graphics, images[98], (120 - getImageWidth(images[98])) >> 1, 72);
            } else if (scratch[0] == 3) {
                drawSprite(graphics, images[99], (120 - getImageWidth(images[99])) >> 1, 72);
            } else if (scratch[0] == 1) {
                // For item 1, scratch[4] == 0 shows bestScore as eight digits; any other value shows the
                // two messages lines instead.
                if (scratch[4] == 0) {
                    int score = bestScore;
                    // Writes eight digits from right to left, starting at x 90 and stepping 10 px
                    // left each time. The sprite index is 83 plus the lowest digit, and each step
                    // then divides the value by 10. bestScore = 1234 draws 4, 3, 2, 1 at x 90, 80, 70,
                    // 60, then zeros at x 50 down to 20. Digits beyond the eighth are not shown.
                    for (int digit = 7, x = 90; digit >= 0; digit--, x -= 10, score /= 10) {
                        drawSprite(graphics, images[83 + (score % 10)], x, 72);
                    }
                } else {
                    // The two text lines sit at y scratch[5] and scratch[5] + 12, so changing scratch[5]
                    // moves them together.
                    drawOutlinedText(messages[0],
                        (120 - messages[0].getBytes().length * 6) >> 1, scratch[5]);
                    drawOutlinedText(messages[1],
                        (120 - messages[1].getBytes().length * 6) >> 1, scratch[5] + 12);
                }
            }
            drawSprite(graphics, images[104], (120 - getImageWidth(images[104])) >> 1, 90);
            drawSprite(graphics, images[105], (120 - getImageWidth(images[105])) >> 1, 100);
        } else if (state == 2) {
            // rowStep is the vertical step between settings rows and rowLeft is their left margin. Row n is
            // drawn at y 20 + 19n, which gives 39, 58 and 77.
            int rowStep = 19, rowLeft = 4;
            if (showInstructions) {
                    // The text box is built from three nested fills in black, white and black.
                    // Each fill moves 1 further in on its first two arguments and is 2 smaller on
                    // both sizes. The first is (2, 14, 116, 103), then (3, 15, 114, 101), then (4,
                    // 16, 112, 99), which leaves a one-pixel white border.
                    int sy = 16, sx = 4;
                    int size = 14,
                        sw = 120,
                        sh = 120;
                    graphics.setColor(colorBlack);
                    fillTileRect(graphics, sx-2, sy-2, sw-(sx-2)*2, sh-(sy-2)*2+11);
                    graphics.setColor(colorWhite);
                    fillTileRect(graphics, sx-1, sy-1, sw-(sx-1)*2, sh-(sy-1)*2+11);
                    graphics.setColor(colorBlack);
                    fillTileRect(graphics, sx, sy, sw-sx*2, sh-sy*2+11);
                    // sy drops to 11 here, so line kx lands at y 25 + 14·kx, plus half of any
                    // screen height above 120.
                    graphics.setColor(colorWhite); sy-=5;
                    for (int kx = 0; kx < scrollWindow; kx++) {
                        // Draws at most scrollWindow lines starting from the scroll position instructionTop, and stops
                        // at the end of instructionLines when fewer lines remain.
                        if (instructionTop + kx < instructionLines.length) {
                        // Each line is centred on getWidth()/2.
                        graphics.drawString(instructionLines[instructionTop+kx], getWidth()/2, sy*2+3+kx*size+ (getHeight()-120)/2, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    // sy becomes 22 here, and both scroll arrows are placed from that base.
                    sy+=11;
                    // scroll arrows
                    if (instructionTop != 0 && instructionLines.length > scrollWindow) {
                        drawTileLine(graphics, sw/2-2, sy+8-2-7, sw/2+3, sy+8-2-7);
                        drawTileLine(graphics, sw/2-1, sy+8-3-7, sw/2+2, sy+8-3-7);
                        drawTileLine(graphics, sw/2, sy+8-4-7, sw/2+1, sy+8-4-7);
                    }
                    // The down arrow shows while lines remain below the window. With scrollWindow = 6 its
                    // strokes sit at y 108, 109 and 110 and narrow downward.
                    if (instructionTop < instructionLines.length - scrollWindow) {
                        drawTileLine(graphics, sw/2-2, sy+size*scrollWindow+2, sw/2+3, sy+size*scrollWindow+2);
                        drawTileLine(graphics, sw/2-1, sy+size*scrollWindow+3, sw/2+2, sy+size*scrollWindow+3);
                        drawTileLine(graphics, sw/2, sy+size*scrollWindow+4, sw/2+1, sy+size*scrollWindow+4);
                    }
            } else {
                for (int kx = 0; kx < 100; kx++) {
                    drawSprite(graphics, backgroundTile,
                        12*(kx%10), 12*(kx/10));
                }
                // The last five images slots belong to the settings page. They hold the row-1 label
                // at length-5, the "on" sprite at length-4 with its alternate at length-3, and the
                // row-2 and row-3 labels at length-2 and length-1. A toggle draws onSprite when it is
                // true and onSprite + 1 when it is false.
                int row0Label = 106, bottomLabel = 109,
                    row1Label = images.length-5, row2Label = images.length-2,
                    row3Label = images.length-1, onSprite = images.length-4;
                drawSprite(graphics, images[row0Label], rowLeft, 7);
                // When gameStyle is 0 the value sprite is slot 108; any other gameStyle uses
                // slot 110.
                drawSprite(graphics, images[108+(gameStyle==0?0:2)], 65, 7);
                drawSprite(graphics, images[row1Label], rowLeft, 20+rowStep);
                // Rows 2 and 3, with their labels and toggles, are drawn only when extendedMenu is set.
                if (extendedMenu) {
                    drawSprite(graphics, images[row2Label], rowLeft, 20+rowStep*2);
                }
                if (extendedMenu) {
                    drawSprite(graphics, images[row3Label], rowLeft, 20+rowStep*3);
                }
                drawSprite(graphics, images[onSprite+(!sfxOn?1:0)], 90, 20+rowStep);
                if (extendedMenu) {
                    drawSprite(graphics, images[onSprite+(!extraOption?1:0)], 90, 20+rowStep*2);
                }
                if (extendedMenu) {
                    drawSprite(graphics, images[onSprite+(!showTimer?1:0)], 90, 20+rowStep*3);
                }
                drawSprite(graphics, images[bottomLabel], 60 - getImageWidth(images[bottomLabel])/2, 99);
                // cursorRow 0 puts the arrows around the gameStyle value at the top. cursorRow 4, or
                // any row above 1 while rows 2 and 3 are hidden, frames the bottom item. The left
                // arrow sits 14 px before its left edge and the right arrow 4 px after its right
                // edge. Any other row puts the arrows at y 21 + cursorRow·19; for example, cursorRow 1
                // gives y 40.
                if(cursorRow==0){
                drawSprite(graphics, images[94], 50+scratch[0], 8);
                drawSprite(graphics, images[93], 108+scratch[1], 8);
                } else if(cursorRow==4 || (cursorRow>1 && !extendedMenu)){
                drawSprite(graphics, images[94], 60 - getImageWidth(images[bottomLabel])/2+scratch[0]-14, 100);
                drawSprite(graphics, images[93], 60 + getImageWidth(images[bottomLabel])/2+scratch[1]+4, 100);
                } else {
                drawSprite(graphics, images[94], 75+scratch[0], 21+cursorRow*rowStep);
                drawSprite(graphics, images[93], 110+scratch[1], 21+cursorRow*rowStep);
                }
            }
        } else if (state == 3) {
            graphics.setColor(colorBlack);
            // The stage theme strip tiles 10 columns at y 0 with two alternating sprites. Each
            // theme owns a block of 17 slots starting at 15, and the strip uses offsets 10 and 11
            // of that block. For stats[3] = 2 that means 15 + 17 + 10, so slots 42 and 43 alternate.
            if (stats[3] != 0 && imagesCached) {
                for (int xx = 0; xx < 10; xx++) {
                    drawSprite(graphics, images[15 + (stats[3] - 1) * 17 + 10 + (xx & 1)],
                        xx * 12, 0);
                }
            }
            drawSprite(graphics, images[94], 30+scratch[0], 42);
            drawSprite(graphics, images[93], 78+scratch[1], 42);
            drawSprite(graphics, images[113], 24,  30);
            drawSprite(graphics, images[114], 60, 30);
            // The stage is shown 1-based as two digits at x 60 and 50. stats[2] = 4 displays 05.
            int stage = stats[2] + 1;
            for (int digit = 1, x = 60; digit >= 0; digit--, x -= 10, stage /= 10) {
                drawSprite(graphics, images[83 + (stage % 10)], x, 42);
            }
            drawSprite(graphics, images[112], (120 - getImageWidth(images[112])) >> 1, 60);
            int score = stats[1];
            for (int digit = 7, x = 90; digit >= 0; digit--, x -= 10, score /= 10) {
                drawSprite(graphics, images[83 + (score % 10)], x,  72);
            }
            drawSprite(graphics, images[111], (120 - getImageWidth(images[111])) >> 1, 88);
            // When stats[5] is zero or more, its three digits are drawn right-aligned ending at x
            // 53, along with the slot 213 header at the top. A negative stats[5] shows three slot
            // 116 sprites instead.
            if (stats[5] >= 0) {
                drawSprite(graphics, images[213], (120 - getImageWidth(images[213])) >> 1, 2);
                int time = stats[5];
                for (int digit = 2, x = 53; digit >= 0; digit--, x -= 10, time /= 10) {
                    drawSprite(graphics, images[83 + (time % 10)], x, 100);
                }
            } else {
                drawSprite(graphics, images[116], 37, 100);
                drawSprite(graphics, images[116], 45, 100);
                drawSprite(graphics, images[116], 53, 100);
            }
            drawSprite(graphics, images[115], 67, 102);
            // Overlay 1 draws the two-line back message on top of the finished intro screen.
            if (menuState == 1) {
                drawMenu(new String[] {res.getEntry("game.back"),
                    res.getEntry("game.back2")}, -1);
            }
        } else if (state == 4) {
            // The map is drawn first so the player and actors appear over it.
            drawMap(0);
            // Player sprites form a block of 20 per gameStyle starting at slot 119, with
            // player[9] as the frame. player[0] and player[1] are centre coordinates, so
            // subtracting the camera and 6 gives the top-left of a 12 px sprite. A player at (50,
            // 30) with camera (12, 0) is drawn at (32, 24).
            drawSprite(graphics, images[119 + 20 * gameStyle+ player[9]],
                player[0] - camera[0] - 6,
                player[1] - camera[1] - 6);
            for (int kx = 0; kx < enemies.length; kx++) {
                // Actors are skipped unless their 12 px span overlaps the 120 px width
                // horizontally; there is no vertical test.
                if (enemies[kx][0] + 6 - camera[0] >= 0 && enemies[kx][0] - 6 - camera[0] <= 120) {
                    // Actor sprites form a block of 26 per gameStyle starting at slot 159. When
                    // enemies[kx][8] is 0, a non-zero enemies[kx][11] moves to the second group of
                    // 13 frames. When [8] is 1 the first group is always used. Any other value of
                    // [8] draws nothing.
                    if (enemies[kx][8] == 0) {
                        if (enemies[kx][11] == 0) {
                            drawSprite(graphics, images[159 + 26 * gameStyle+ enemies[kx][9]],
                                enemies[kx][0] - camera[0] - 6,
                                enemies[kx][1] - camera[1] - 6);
                        } else {
                            drawSprite(graphics,
                                images[159 + 26 * gameStyle + 13 + enemies[kx][9]],
                                enemies[kx][0] - camera[0] - 6,
                                enemies[kx][1] - camera[1] - 6);
                        }
                    } else if (enemies[kx][8] == 1) {
                        drawSprite(graphics, images[159 + 26 * gameStyle + enemies[kx][9]],
                            enemies[kx][0] - camera[0] - 6,
                            enemies[kx][1] - camera[1] - 6);
                    }
                }
            }
            // Slot 118 is drawn at (23, 2), shifted by scratch[0] and scratch[1].
            drawSprite(graphics, images[118], 23 + scratch[0], 2 + scratch[1]);

        } else if (state == 5) {
            // Sub-state 0 draws the stage summary in one frame. It then sets timers[2] to 2000 and
            // moves subState to 1, so the next call shows the play view.
            if (subState == 0) {
                graphics.setColor(colorBlack);
                if (stats[3] != 0) {
                        for (int xx = 0; xx < 10; xx++) {
                            drawSprite(graphics, images[15 + (stats[3] - 1) * 17 + 10 + (xx & 1)],
                                xx * 12, 0);
                        }
                }
                drawSprite(graphics, images[113], 28, 24);
                int stage = stats[2] + 1;
                for (int digit = 1, x = 80; digit >= 0; digit--, x -= 10, stage /= 10) {
                    drawSprite(graphics, images[83 + (stage % 10)], x, 24);
                }
                // Frame 0 of the player sprite set is followed by slot 117 and a single digit of
                // stats[0]. Only its last digit shows, so stats[0] = 12 displays 2.
                drawSprite(graphics, images[119 + 20 * gameStyle], 40, 38);
                drawSprite(graphics, images[117], 56, 40);
                drawSprite(graphics, images[83 + (stats[0] % 10)], 66, 38);
                drawSprite(graphics, images[112], (120 - images[112].getWidth()) >> 1, 60);
                int score = stats[1];
                for (int digit = 7, x = 90; digit >= 0; digit--, x -= 10, score /= 10) {
                    drawSprite(graphics, images[83 + (score % 10)], x,  72);
                }
                drawSprite(graphics, images[111], (120 - getImageWidth(images[111])) >> 1, 88);
                if (stats[5] >= 0) {
                    int time = stats[5];
                    for (int digit = 2, x = 53; digit >= 0;
                            digit--, x -= 10, time /= 10) {
                        drawSprite(graphics, images[83 + (time % 10)], x, 100);
                    }
                } else {
                    drawSprite(graphics, images[116], 37, 100);
                    drawSprite(graphics, images[116], 45, 100);
                    drawSprite(graphics, images[116], 53, 100);
                }
                drawSprite(graphics, images[115], 67, 102);
                timers[2] = 2000L;
                subState = 1;
            } else if (subState > 0 && subState <= 20) {
                drawMap(0);
                drawSprite(graphics, images[119 + 20 * gameStyle+ player[9]],
                    player[0] - camera[0] - 6,
                    player[1] - camera[1] - 6);
                for (int kx = 0; kx < enemies.length; kx++) {
                    if (enemies[kx][0] + 6 - camera[0] >= 0 && enemies[kx][0] - 6 - camera[0] <= 120) {
                        if (enemies[kx][8] == 0) {
                            if (enemies[kx][11] == 0) {
                                drawSprite(graphics, images[159 + 26 * gameStyle+ enemies[kx][9]],
                                    enemies[kx][0] - camera[0] - 6,
                                    enemies[kx][1] - camera[1] - 6);
                            } else {
                                drawSprite(graphics, images[159 + 26 * gameStyle + 13 + enemies[kx][9]],
                                    enemies[kx][0] - camera[0] - 6,
                                    enemies[kx][1] - camera[1] - 6);
                            }
                        } else if (enemies[kx][8] == 1) {
                            drawSprite(graphics, images[159 + 26 * gameStyle + enemies[kx][9]],
                                enemies[kx][0] - camera[0] - 6,
                                enemies[kx][1] - camera[1] - 6);
                        }
                    }
                }
                // The prompt blinks in steps of 8 once scratch[5] reaches 40. It shows for 40 to 47,
                // hides for 48 to 55, and so on.
                if (menuState == 0 && scratch[5] >= 40 && (scratch[5] / 8 & 1) == 0) {
                    drawSprite(graphics, images[83], 78, 108);
                    drawSprite(graphics, images[95], 88, 108);
                }
                if (menuState == 1) {
                    // The third line reads the "all collected" text when stats[8] is zero or less.
                    // Otherwise it shows stats[8] followed by the remaining-gold text.
                    if (stats[8] <= 0) {
                    drawMenu(new String[] {
                        res.getEntry("game.stage").toUpperCase() + " "
                        + padNumber(stats[2] + 1, 2),
                        res.getEntry("game.score").toUpperCase() + " "
                        + padNumber(stats[1], 8),
                        res.getEntry("game.allcollected"),
                        "LINE", res.getLines("gamemenu")[scratch[0]]},
                        4);
                    } else {
                    drawMenu(new String[] {
                        res.getEntry("game.stage").toUpperCase() + " "
                        + padNumber(stats[2] + 1, 2),
                        res.getEntry("game.score").toUpperCase() + " "
                        + padNumber(stats[1], 8),
                        stats[8] + " " + res.getEntry("game.remaingold"),
                        "LINE", res.getLines("gamemenu")[scratch[0]]},
                        4);
                    }
                } else if (menuState == 2) {
                    // scroll arrows
                    if (camera[0] > 0) {
                        drawSprite(graphics, images[94], 2, (getHeight() >> 1) - 6);
                    }
                    // The right arrow shows while camera[0] is below (mapSize[0] - 10)·12, the
                    // largest offset that still fills 10 tiles of 12 px. For a map 25 tiles wide
                    // that limit is 180.
                    if (camera[0] < (mapSize[0] - 10) * 12) {
                        drawSprite(graphics, images[93],
                                106, (getHeight() >> 1) - 6);
                    }
                } else if (menuState == 4) {
                    drawMenu(new String[] {
                        res.getEntry("game.stage").toUpperCase() + " "
                        + padNumber(stats[2] + 1, 2),
                        res.getEntry("game.score").toUpperCase() + " "
                        + padNumber(stats[1], 8),
                        "LINE",
                        res.getEntry("game.back"),
                        res.getEntry("game.back2")},
                        -1);
                }
            } else if (subState >= 50 && subState < 55) {
                for (int kx = 0; kx < 100; kx++) {
                    drawSprite(graphics, backgroundTile,
                        12*(kx%10), 12*(kx/10));
                }
                // The image is loaded only the first time this screen needs it, and is then kept
                // in images[216].
                if (images[216] == null) {
                    loadImageBlock(8, 0, 1);
                }
                drawSprite(graphics, images[216], (120 - getImageWidth(images[216])) >> 1, 28);
                drawSprite(graphics, images[213], (120 - getImageWidth(images[213])) >> 1, 2);
                drawSprite(graphics, images[112], 27, 71);
                int score = stats[1];
                for (int digit = 7, x = 90; digit >= 0; digit--, x -= 10, score /= 10) {
                    drawSprite(graphics, images[83 + (score % 10)], x,  85);
                }
                int time = stats[5];
                // stats[5] is drawn as three digits ending at x 72. The loop does not test for a
                // negative value.
                for (int digit = 2, x = 72; digit >= 0; digit--, x -= 10, time /= 10) {
                    drawSprite(graphics, images[83 + (time % 10)], x, 104);
                }
                drawSprite(graphics, images[115], 86, 106);
            } else if (subState == 9999) {
                for (int kx = 0; kx < 100; kx++) {
                    drawSprite(graphics, backgroundTile,
                            12*(kx%10), 12*(kx/10));
                }
            }
        } else if (state == 6) {
            for (int kx = 0; kx < 100; kx++) {
                drawSprite(graphics, backgroundTile,
                        12*(kx%10), 12*(kx/10));
            }
            if (images[217] == null) {
                loadImageBlock(9, 0, 1);
            }
            // picture drawn with a small random shake
            int sx = (120 - getImageWidth(images[217])) >> 1;
            int sy = 0;
            sx += random.nextInt() % 3;
            sy += random.nextInt() % 3;
            drawSprite(graphics, images[217], sx, sy);
            graphics.setColor(colorBlack);
            drawSprite(graphics, images[112], (120 - getImageWidth(images[112])) >> 1, 85);
            int score = stats[1];
            for (int digit = 7, x = 90; digit >= 0; digit--, x -= 10, score /= 10) {
                drawSprite(graphics, images[83 + (score % 10)], x,  100);
            }
        } else if (state == 7) {
            for (int kx = 0; kx < 100; kx++) {
                drawSprite(graphics, backgroundTile,
                        12*(kx%10), 12*(kx/10));
            }
            if (images[218] == null) {
                loadImageBlock(10, 0, 1);
            }
            drawSprite(graphics, images[218], (120 - getImageWidth(images[218])) >> 1, 0);
            drawSprite(graphics, images[215], (120 - getImageWidth(images[215])) >> 1, 65);
            // While scratch[0] is 1, slot 214 and the score take turns every 16 counts of scratch[1].
            // Values 0 to 15 show slot 214 and 16 to 31 show the score.
            if (scratch[0] == 1 && (scratch[1] / 16 & 1) == 0) {
                drawSprite(graphics, images[214], (120 - getImageWidth(images[214])) >> 1, 92);
            } else {
                drawSprite(graphics, images[112], (120 - getImageWidth(images[112])) >> 1, 90);
                int score = stats[1];
                for (int digit = 7, x = 90; digit >= 0; digit--, x -= 10, score /= 10) {
                    drawSprite(graphics, images[83 + (score % 10)], x,  104);
                }
            }
        } else if (state == 8) {
            drawMap(0);
            if (subState == 0) {
                if (menuState == 0) {
                    graphics.setColor(colorWhite);
                    // The cursor frame is two nested outlines on tile (scratch[0], scratch[1]). The
                    // second is 1 px further in and 2 px smaller. Tile (3, 2) gives (36, 24) at
                    // 12×12 and (37, 25) at 10×10.
                    for (int s1 = 0; s1 < 2; s1++) {
                        drawTileRect(graphics, ((scratch[0]) * 12) + s1, ((scratch[1]) * 12) + s1,
                                12 - s1 * 2, 12 - s1 * 2);
                    }
                // tile legend on the left or right edge
                if ((keyStates[0] & 0x100000) == 0) {
                    if (stats[3] == 0) {
                        if (scratch[3] == 0) {
                            graphics.setFont(font);
                            graphics.setColor(colorLightBlue);
                            fillTileRect(graphics, 0, 0, 20, 120);
                            graphics.setColor(colorRed);
                            for (int kl = 0; kl <= 6; kl++) {
                                // Entries 1 to 7 are stacked 13 px apart from y 2 to y 80, and
                                // entries 8 and 9 follow at y 93 and 106.
                                drawText(graphics, "" + (kl + 1), 1, 2 + kl * 13);
                                drawSprite(graphics, images[0 + kl], 7, 2 + kl * 13);
                            }
                            drawText(graphics, "8", 1, 93);
                            drawSprite(graphics, images[159], 7, 93);
                            drawText(graphics, "9", 1, 106);
                            drawSprite(graphics, images[119], 7, 106);
                        } else if (scratch[3] == 1) {
                            graphics.setFont(font);
                            graphics.setColor(colorLightBlue);
                            fillTileRect(graphics, 100, 0, 20, 120);
                            graphics.setColor(colorRed);
                            for (int kl = 0; kl <= 6; kl++) {
                                drawText(graphics, "" + (kl + 1), 101, 2 + kl * 13);
                                drawSprite(graphics, images[0 + kl], 107, 2 + kl * 13);
                            }
                            drawText(graphics, "8", 101, 93);
                            drawSprite(graphics, images[159], 107, 93);
                            drawText(graphics, "9", 101, 106);
                            drawSprite(graphics, images[119], 107, 106);
                        }
                    } else {
                        if (scratch[3] == 0) {
                            graphics.setFont(font);
                            graphics.setColor(colorLightBlue);
                            fillTileRect(graphics, 0, 0, 20, 120);
                            graphics.setColor(colorRed);
                            for (int kl = 0; kl <= 6; kl++) {
                                drawText(graphics, "" + (kl + 1), 1, 2 + kl * 13);
                                drawSprite(graphics, images[15 + kl], 7, 2 + kl * 13);
                            }
                            drawText(graphics, "8", 1, 93);
                            drawSprite(graphics, images[185], 7, 93);
                            drawText(graphics, "9", 1, 106);
                            drawSprite(graphics, images[139], 7, 106);
                        } else if (scratch[3] == 1) {
                            graphics.setFont(font);
                            graphics.setColor(colorLightBlue);
                            fillTileRect(graphics, 100, 0, 20, 120);
                            graphics.setColor(colorRed);
                            for (int kl = 0; kl <= 6; kl++) {
                                drawText(graphics, "" + (kl + 1), 101, 2 + kl * 13);
                                drawSprite(graphics, images[15 + kl], 107, 2 + kl * 13);
                            }
                            drawText(graphics, "8", 101, 93);
                            drawSprite(graphics, images[185], 107, 93);
                            drawText(graphics, "9", 101, 106);
                            drawSprite(graphics, images[139], 107, 106);
                        }
                    }
                }
                } else if (menuState == 1) {
                    // The three text lines are picked by scratch[2] from the "menu1", "menu2" and
                    // "menu3" lists.
                    drawMenu(new String[] {
                        res.getLines("menu1")[scratch[2]],
                        "LINE", res.getLines("menu2")[scratch[2]],
                        res.getLines("menu3")[scratch[2]]
                    }, 0);
                } else if (menuState == 2) {
                    drawMenu(new String[] {
                        res.getEntry("game.back"),
                        res.getEntry("game.back2")}, -1);
                } else if (menuState == 3) {
                    // Bit 0x200000 of keyStates[0] suppresses this panel. It shows the stage as
                    // scratch[4] + 1 and the "data" line that levelData gives for it.
                    if ((keyStates[0] & 0x200000) == 0) {
                    drawMenu(new String[] {
                        res.getLines("menu1")[scratch[2]],
                        res.getEntry("game.stage").toUpperCase() + " "
                        + (scratch[4] + 1),
                        res.getLines("data")[levelData[scratch[4]]]
                        }, 1);
                    }
                } else if (menuState == 4) {
                    // menuState is reset before drawing, so the message appears for this one frame.
                    // timers[2] and the soft keys are set at the same time.
                    menuState = 0;
                    drawMenu(new String[] {
                        res.getEntry("game.stage"),
                        res.getEntry("game.saved")}, -1);
                    timers[2] = 1000L;
                    setSoftKeys(res.getEntry("cmd.play"),
                        res.getEntry("cmd.menu"));
                } else if (menuState == 5) {
                    menuState = 0;
                    drawMenu(new String[] {
                        res.getEntry("game.stage"),
                        res.getEntry("game.read")}, -1);
                    timers[2] = 1000L;
                    setSoftKeys(res.getEntry("cmd.play"),
                        res.getEntry("cmd.menu"));
                }
            } else if (subState == 1 && menuState == 1) {
                menuState = 0;
                drawMenu(new String[] {
                    res.getEntry("game.map"),
                    res.getEntry("game.cannotplay")}, -1);
                timers[2] = 1000L;
                subState = 2;
            }

            // Sub-states 10 to 20 draw the player and actors over the editor map, with the same
            // culling and frame choice as the play view.
            if (subState >= 10 && subState <= 20) {
                drawSprite(graphics, images[119 + 20 * gameStyle+ player[9]],
                    player[0] - camera[0] - 6,
                    player[1] - camera[1] - 6);
                for (int kx = 0; kx < enemies.length; kx++) {
                    if (enemies[kx][0] + 6 - camera[0] >= 0 && enemies[kx][0] - 6 - camera[0] <= 120) {
                        if (enemies[kx][8] == 0) {
                            if (enemies[kx][11] == 0) {
                                drawSprite(graphics, images[159 + 26 * gameStyle+ enemies[kx][9]],
                                    enemies[kx][0] - camera[0] - 6,
                                    enemies[kx][1] - camera[1] - 6);
                            } else {
                                drawSprite(graphics, images[159 + 26 * gameStyle + 13 + enemies[kx][9]],
                                    enemies[kx][0] - camera[0] - 6,
                                    enemies[kx][1] - camera[1] - 6);
                            }
                        } else if (enemies[kx][8] == 1) {
                            drawSprite(graphics, images[159 + 26 * gameStyle + enemies[kx][9]],
                                enemies[kx][0] - camera[0] - 6,
                                enemies[kx][1] - camera[1] - 6);
                        }
                    }
                }
            } else if (subState == 50 || subState == 51) {
                for (int kx = 0; kx < 100; kx++) {
                    drawSprite(graphics, backgroundTile,
                            12*(kx%10), 12*(kx/10));
                }
                if (images[216] == null) {
                    loadImageBlock(8, 0, 1);
                }
                drawSprite(graphics, images[216], (120 - getImageWidth(images[216])) >> 1, 28);
                drawSprite(graphics, images[213], (120 - getImageWidth(images[213])) >> 1, 2);
                drawSprite(graphics, images[112], 27, 71);
                int score = stats[1];
                for (int digit = 7, x = 90; digit >= 0; digit--, x -= 10, score /= 10) {
                    drawSprite(graphics, images[83 + (score % 10)], x,  85);
                }
                // This result screen shows stats[4] where the play screen uses stats[5]. Sub-state 51
                // goes back to 2 right after drawing.
                int time = stats[4];
                for (int digit = 2, x = 72; digit >= 0; digit--, x -= 10, time /= 10) {
                    drawSprite(graphics, images[83 + (time % 10)], x, 104);
                }
                drawSprite(graphics, images[115], 86, 106);
                if (subState == 51) {
                    subState = 2;
                }
            }


        }
        // Runs on every call, whichever screen was drawn, and clamps at 0. A countdown of 3
        // therefore reaches 0 after three frames and then stays there.
        if (--countdown < 0) {
            countdown = 0;
        }
    }

    /*
     * Advances the player by one game tick, reading key bits from keyStates and the tile, flag and
     * enemy arrays, and writing position, facing, action, animation and life state back into player.
     * That array is the only player state kept between calls, so each tick's checks depend on flags
     * the previous tick left behind. A live player runs in a fixed order: support and falling, item
     * pickup, then the first matching action among dig-left, dig-right, up, down, left and right.
     * After that come map clamping, crouch and tile-3 flags, the hole test and the animation frame. A
     * dying player instead steps a timed death sequence. The code also adds score, adjusts stats
     * and sets state-driven transitions through nextTransition, subState and requestedState.
     */
    /**
     * Expects enemies, tileMap, holeTimers and tileFlags to be allocated for the current
     * map. Every move is 3 px per call, so the game loop must call this once per frame.
     */
    public void updatePlayer()
    {
        // moved lets only the first matching action run each tick, because every later block tests
        // it. wasFalling is 1 when the previous tick ended with the falling mark 64.
        int moved = 0, wasFalling = 0;

        // Read before player[16] is cleared, so last tick's enemy support can be tested again.
        int wasOnEnemy = player[16];

        if(player[12] == 64)
            wasFalling = 1;

        // The action bit and enemy support are rebuilt every tick; leaving either set would make
        // the next tick treat the player as still falling or riding.
        player[12] = 0;

        player[16] = 0;

        // Alive path. When player[8] is -1 the death sequence runs instead, and any other value
        // does nothing.
        if(player[8] == 0)
        {
            // A negative player[7] means no dig is in progress; 0 or 1 means a dig started and the
            // else branch counts it down.
            if(player[7] < 0)
            {
                // Gravity applies only when the player is neither crouched nor next to a tile 3,
                // so those positions hold the player up.
                if(player[5] == 0 && player[6] == 0)
                {

                    // Check for standing on an enemy

                    if(wasFalling == 1 || wasOnEnemy == 1)
                    {
                        // Retested only while falling or already riding, so a player walking on
                        // level ground is never snapped onto an enemy. The player's bottom pixel
                        // row (y+5) is checked against the enemy's top two rows, and a hit puts
                        // the player's centre 12 px above the enemy's so the boxes just touch.
                        for(int enemy = 0; enemy < enemies.length; enemy++)
                        {
                            if(enemies[enemy][13] == 0)
                            {
                                if(rectsOverlap(player[0] - 6, player[1] + 6 - 1, 12, 1, (enemies[enemy][0] - 6), (enemies[enemy][1] - 6), 12, 1 + 1) == 1)
                                {
                                    player[1] = (enemies[enemy][1] - 12);

                                    player[16] = 1;

                                    wasFalling = 0;

                                    break;
                                }
                            }
                        }
                    }

                    // Stays -1 when the left foot would fall left of column 0; -1 is neither open
                    // type, so the map edge supports the player.
                    byte leftType = -1;

                    if(player[0] - 6 >= 0)
                        leftType = getTileType(((player[0] - 6) / 12), (player[1] + 6) / 12);

                    // The feet are sampled at x-6 and x+5, the two columns under the box: x=18
                    // gives column 1 twice, while x=21 gives columns 1 and 2. Types 0 and 3 under
                    // both feet mean nothing supports the player.
                    byte rightType = getTileType(((player[0] + 6 - 1) / 12), (player[1] + 6) / 12);

                    if((leftType == 0 || leftType == 3) && (rightType == 0 || rightType == 3))
                    {
                        // Fall 3 px and set the down-facing bit; landing is tested again at the
                        // new height.
                        player[1] += 3;

                        player[4] |= 1;

                        int i;

                        // This landing test after the step uses a 3 px tall enemy band and no
                        // entry-13 filter, so a fall onto any enemy row stops here.
                        for(i = 0; i < enemies.length; i++)
                        {
                            if(rectsOverlap(player[0] - 6, player[1] + 6 - 1, 12, 1, (enemies[i][0] - 6), (enemies[i][1] - 6), 12, 1 + 2) == 1)
                            {
                                player[1] = (enemies[i][1] - 12);

                                player[16] = 1;

                                break;
                            }
                        }

                        // The loop ran to the end with no enemy catching the player, so this tick
                        // is a real fall.
                        if(i == enemies.length)
                        {
                            // The sound plays only on the first falling tick.
                            if(wasFalling == 0)
                                playSound(16 + gameStyle, 1);

                            // Falling snaps x to its column centre, e.g. x=21 becomes 18, so the
                            // box drops straight through a one-tile gap.
                            player[0] = (player[0] / 12) * 12 + 6;

                            // 64 selects frame 14 below and sets wasFalling on the next tick.
                            player[12] = 64;

                            moved = 1;
                        }
                    }
                    else
                        player[1] = (((player[1] + 6) / 12) - 1) * 12 + 6;
                }

                // The cell under the centre point, taken after any fall this tick.
                int tileX = player[0] / 12;

                int tileY = player[1] / 12;

                byte tile = getTile(tileX, tileY);

                if(tile == 5)
                {
                    // getFlag32 keeps bit 32 from being set twice on the same tile 5 cell.
                    if(getFlag32(tileX, tileY) == 0)
                    {
                        tileFlags[tileY][tileX] |= 32;
                    }
                }
                else
                {
                    // Pickups count only when x is exactly a column centre and y sits 4 to 6 px
                    // into its row, so brushing past a cell does not collect it. For example, y=18
                    // (offset 6) qualifies and y=15 (offset 3) does not.
                    if(player[0] % 12 == 6 && 3 < player[1] % 12 && player[1] % 12 <= 6)
                    {
                        // Collectables: score goes to stats[1]
                        if(tile == 7)
                        {
                            // In state 4 the item is still removed and the sound still plays, but
                            // no score is added.
                            if(state != 4)
                                stats[1] += 300;

                            tileMap[tileY][tileX] = 0;

                            // Only tile 7 also raises player[11] and lowers stats[8].
                            player[11]++;
                            stats[8]--;

                            playSound(19, 1);
                        }
                        else if(tile == 15)
                        {
                            // The other item tiles give fixed scores: 15 gives 15000, 16 gives
                            // 10000, 17 gives 6000 and 18 gives 4000. Any other tile value at the
                            // centre is ignored.
                            if(state != 4)
                                stats[1] += 15000;

                            tileMap[tileY][tileX] = 0;

                            playSound(19, 1);
                        }
                        else if(tile == 16)
                        {
                            if(state != 4)
                                stats[1] += 10000;

                            tileMap[tileY][tileX] = 0;

                            playSound(19, 1);
                        }
                        else if(tile == 17)
                        {
                            if(state != 4)
                                stats[1] += 6000;

                            tileMap[tileY][tileX] = 0;

                            playSound(19, 1);
                        }
                        else if(tile == 18)
                        {
                            if(state != 4)
                                stats[1] += 4000;

                            tileMap[tileY][tileX] = 0;

                            playSound(19, 1);
                        }
                    }
                }

                // DIG BOTTOM LEFT

                if(moved == 0)
                {
                    // Dig down-left targets the cell one column left of the player's column, in
                    // the row under the feet. digY is (y+11)/12, e.g. y=18 gives row 2 while the
                    // player is in row 1.
                    if((keyStates[2] & 0x200402) != 0)
                    {
                        int digX = (player[0] / 12) - 1;

                        int digY = (player[1] + 12 - 1) / 12;

                        // Tile type under the player's own column, used to decide whether the
                        // player is standing on something.
                        byte belowType = getTileType(digX + 1, digY);

                        // Only a tile 1 with an empty displayed tile above it can be dug.
                        if(getDisplayTile(digX, digY - 1) == 0 && getTile(digX, digY) == 1)
                        {
                            int dig;

                            // Digging needs support: the player must be crouched, next to a tile
                            // 3, or standing on type 1 or 2. Otherwise some enemy's top row must
                            // meet the cell under the player's column.
                            if(player[6] == 1 || player[5] == 1 || belowType == 1 || belowType == 2)
                                dig = 1;
                            else
                            {
                                dig = 0;

                                for(int enemy = 0; enemy < enemies.length; enemy++)
                                {
                                    if(rectsOverlap((digX + 1) * 12, digY * 12, 12, 1, enemies[enemy][0] - 6, enemies[enemy][1] - 6, 12, 1) == 1)
                                    {
                                        dig = 1;

                                        break;
                                    }
                                }
                            }

                            if(dig == 1)
                            {
                                // The dug cell is emptied in the tile map and flags, and 70 is
                                // written to holeTimers there.
                                tileMap[digY][digX] = 0;

                                tileFlags[digY][digX] = 0;

                                holeTimers[digY][digX] = 70;

                                // The player is centred on its own column and, unless riding an
                                // enemy, on the row above the hole, so a dig never starts
                                // mid-step.
                                player[0] = (digX + 1) * 12 + 6;

                                if(player[16] == 0)
                                    player[1] = (digY - 1) * 12 + 6;

                                player[12] = 1;

                                // A value of 0 or more enters the dig countdown on the next tick.
                                // The animation code below sets player[10] to 3 this tick, giving
                                // three digging ticks: 3 to 2, 2 to 1, and 1 to 0, which ends the
                                // dig.
                                player[7] = 0;

                                playSound(14 + gameStyle, 1);

                                moved = 1;
                            }
                        }
                    }
                }

                // DIG BOTTOM RIGHT

                if(moved == 0)
                {
                    // Dig down-right mirrors the left dig: (x+11)/12 is the column right of a
                    // centred player (x=18 gives 2), and the player is recentred on digX-1.
                    if((keyStates[2] & 0x400808) != 0)
                    {
                        int digX = (player[0] + 12 - 1) / 12;

                        int digY = (player[1] + 12 - 1) / 12;

                        byte belowType = getTileType(digX - 1, digY);

                        if(getDisplayTile(digX, digY - 1) == 0 && getTile(digX, digY) == 1)
                        {
                            int dig;

                            if(player[6] == 1 || player[5] == 1 || belowType == 1 || belowType == 2)
                                dig = 1;
                            else
                            {
                                dig = 0;

                                for(int enemy = 0; enemy < enemies.length; enemy++)
                                {
                                    if(rectsOverlap((digX - 1) * 12, digY * 12, 12, 1, enemies[enemy][0] - 6, enemies[enemy][1] - 6, 12, 1) == 1)
                                    {
                                        dig = 1;

                                        break;
                                    }
                                }
                            }

                            if(dig == 1)
                            {
                                tileMap[digY][digX] = 0;

                                tileFlags[digY][digX] = 0;

                                holeTimers[digY][digX] = 70;

                                player[0] = (digX - 1) * 12 + 6;

                                if(player[16] == 0)
                                    player[1] = (digY - 1) * 12 + 6;

                                // Direction 1 and mark 2 select the right-hand dig frames below.
                                player[7] = 1;

                                player[12] = 2;

                                playSound(14 + gameStyle, 1);

                                moved = 1;
                            }
                        }
                    }
                }

                // UP

                if(moved == 0)
                {
                    // Climbing up needs player[6], the tile-3 flag computed at the end of the
                    // previous tick.
                    if((keyStates[0] & 0x20004) != 0 && player[6] == 1)
                    {
                        // An exit needs the centre exactly at a cell centre where getFlag16
                        // returns 1.
                        if(getFlag16(player[0] / 12, player[1] / 12) == 1 && player[0] % 12 == 6 && player[1] % 12 == 6)
                        {
                            playSound(-1, 1);

                            // In state 5 the exit bonus is 1000 times stats[12] after its
                            // increment, plus 10000 when stats[10] is 0. For example, the third
                            // exit with stats[10]==0 gives 3000+10000 = 13000, which is added
                            // to the score.
                            if(state == 5)
                            {
                                stats[12]++;

                                scratch[6] = stats[12] * 1000;

                                if(stats[10] == 0)
                                    scratch[6] += 10000;

                                stats[1] += scratch[6];

                                playSound(4 + gameStyle, 1);

                                // Hands control to state 3 through nextTransition with countdown
                                // 20.
                                nextTransition = 3;
                                subState = 20;

                                stats[11]++;

                                // stats[4] is divided by 10 and capped, e.g. 12345 becomes
                                // 1234, which the cap lowers to 999.
                                stats[4] /= 10;

                                if(stats[4] > 999)
                                    stats[4] = 999;

                                setSoftKeys("", "");
                            }
                            else if(state == 8)
                            {
                                // State 8 only sets the countdown and reduces stats[4]; it
                                // computes no bonus and sets no next state.
                                subState = 50;

                                stats[4] /= 10;

                                if(stats[4] > 999)
                                    stats[4] = 999;

                                setSoftKeys("", "");
                            }
                            else if(state == 4)
                            {
                                // State 4 sets requestedState 5. When images are not cached and memory
                                // is low, block 0 is reloaded with the 46 images listed in
                                // imageCounts.
                                requestedState = 5;

                                if(!imagesCached && lowMemory)
                                {
                                    imagesReloaded = true;
                                    unloadImages(50);
                                    loadImageBlock(0, 0, imageCounts[0]);
                                }
                            }
                        }
                        else
                        {
                            // Not at an exit, so pick the column to climb in. Offsets 7..11 give
                            // side 1 and offsets 1..6 give side 2, and both mean the column the
                            // box mostly sits in. On an exact boundary (x%12==0) the right-facing
                            // bit breaks the tie: clear gives the column to the left, set gives
                            // the player's own column.
                            int side = 0;

                            if(player[0] % 12 == 0)
                            {
                                if((player[4] & 2) == 0)
                                    side = 1;
                                else
                                    side = 2;
                            }
                            else if(player[0] % 12 <= 6)
                                side = 2;
                            else
                                side = 1;

                            if(side == 1)
                            {
                                byte edgeType = -1; // Edge left

                                // Probes the row 3 px above the head (y-9), or -1 above the map,
                                // and needs open type 0 or 1 there. Tile 3 must also be at the
                                // head row or the lower-body row.
                                if(player[1] - 6 - 3 >= 0)
                                    edgeType = getTileType(((player[0] - 1) / 12), ((player[1] - 6 - 3) / 12));

                                if((edgeType == 0 || edgeType == 1) && (getTile((player[0] - 1) / 12, (player[1] - 1) / 12) == 3 || getTile((player[0] - 1) / 12, (player[1] + 6 - 1) / 12) == 3))
                                {
                                    // The player climbs only once centred on the column. Otherwise
                                    // x slides up to 3 px toward the centre without overshooting:
                                    // x=20 jumps to 18, x=21 steps to 18 and x=23 steps to 20.
                                    if(player[0] % 12 == 6)
                                        player[1] -= 3;
                                    else
                                    {
                                        int snapX = ((player[0] - 1) / 12) * 12 + 6;

                                        if(player[0] - 3 < snapX)
                                            player[0] = snapX;
                                        else
                                            player[0] -= 3;
                                    }

                                    // Clearing bit 1 marks facing up.
                                    player[4] &= (255 - 1);

                                    player[12] = 4;

                                    moved = 1;
                                }
                            }
                            else if(side == 2)
                            {
                                byte edgeType = -1; // Edge right

                                if(player[1] - 6 - 3 >= 0)
                                    edgeType = getTileType(((player[0] / 12)), ((player[1] - 6 - 3) / 12));

                                if((edgeType == 0 || edgeType == 1) && (getTile(((player[0]) / 12), (player[1] - 1) / 12) == 3 || getTile(((player[0]) / 12), (player[1] + 6 - 1) / 12) == 3))
                                {
                                    // Mirror of the left case, moving right toward the centre:
                                    // x=14 steps to 17, then 17 snaps to 18.
                                    if(player[0] % 12 == 6)
                                        player[1] -= 3;
                                    else
                                    {
                                        int snapX = (player[0] / 12) * 12 + 6;

                                        if(player[0] + 3 > snapX)
                                            player[0] = snapX;
                                        else
                                            player[0] += 3;
                                    }

                                    player[4] &= (255 - 1);

                                    player[12] = 4;

                                    moved = 1;
                                }
                            }
                        }
                    }
                }

                // DOWN

                if(moved == 0)
                {
                    // Down does not need player[6]; the tile-3 test is done inline for each side.
                    if((keyStates[0] & 0x80100) != 0)
                    {
                        // Same column choice as for up: nearest column centre, with the
                        // right-facing bit breaking the tie on a boundary.
                        int side = 0;
                        if(player[0] % 12 == 0)
                        {
                            if((player[4] & 2) == 0)
                                side = 1;
                            else
                                side = 2;
                        }
                        else if(player[0] % 12 <= 6)
                            side = 2;
                        else
                            side = 1;

                        // Standing: the cell 3 px below the feet (y+8) must not be type 2, and
                        // tile 3 must be at the head row, lower-body row or feet row. Then the
                        // player steps down or recentres, as for up.
                        if(player[5] == 0) // NOT CROUCHED
                        {
                            if(side == 1)
                            {
                                if(getTileType((player[0] - 1) / 12, (player[1] + 6 - 1 + 3) / 12) != 2 && (getTile((player[0] - 1) / 12, (player[1] - 1) / 12) == 3 || getTile((player[0] - 1) / 12, (player[1] + 6 - 1) / 12) == 3 || getTile((player[0] - 1) / 12, (player[1] + 6) / 12) == 3))
                                {
                                    if(player[0] % 12 == 6)
                                        player[1] += 3;
                                    else
                                    {
                                        int snapX = ((player[0] - 1) / 12) * 12 + 6;

                                        if(player[0] - 3 < snapX)
                                            player[0] = snapX;
                                        else
                                            player[0] -= 3;
                                    }

                                    // Setting bit 1 marks facing down.
                                    player[4] |= 1;

                                    player[12] = 8;

                                    moved = 1;
                                }
                            }
                            else if(side == 2)
                            {
                                if(getTileType(player[0] / 12, (player[1] + 6 - 1 + 3) / 12) != 2 && (getTile(player[0] / 12, (player[1] - 1) / 12) == 3 || getTile(player[0] / 12, (player[1] + 6 - 1) / 12) == 3 || getTile(player[0] / 12, (player[1] + 6) / 12) == 3))
                                {
                                    if(player[0] % 12 == 6)
                                        player[1] += 3;
                                    else
                                    {
                                        int snapX = (player[0] / 12) * 12 + 6;

                                        if(player[0] + 3 > snapX)
                                            player[0] = snapX;
                                        else
                                            player[0] += 3;
                                    }

                                    player[4] |= 1;

                                    player[12] = 8;

                                    moved = 1;
                                }
                            }
                        }
                        else // Crouching
                        {
                            // Crouched: only the type-2 test applies, and x snaps straight to the
                            // column centre while y moves 3 px in the same tick.
                            if(side == 1 && getTileType((player[0] - 1) / 12, (player[1] + 6 - 1 + 3) / 12) != 2)
                            {
                                player[0] = ((player[0] - 1) / 12) * 12 + 6;

                                player[1] += 3;

                                player[4] |= 1;

                                player[12] = 8;

                                moved = 1;
                            }
                            else if(side == 2 && getTileType(player[0] / 12, (player[1] + 6 - 1 + 3) / 12) != 2)
                            {
                                player[0] = player[0] / 12 * 12 + 6;

                                player[1] += 3;

                                player[4] |= 1;

                                player[12] = 8;

                                moved = 1;
                            }
                        }
                    }
                }

                // LEFT

                if(moved == 0)
                {
                    // Walk left. When standing and not on an enemy, the row is chosen the way up
                    // and down choose a column, from y%12 with the down-facing bit as the
                    // tie-break.
                    if((keyStates[0] & 0x10010) != 0)
                    {
                        if(player[5] == 0) // Not Crouched
                        {
                            if(player[16] == 0)
                            {
                                int side = 0;

                                if(player[1] % 12 == 0)
                                {
                                    if((player[4] & 1) == 0)
                                        side = 1;
                                    else
                                        side = 2;
                                }
                                else if(player[1] % 12 <= 6)
                                    side = 2;
                                else
                                    side = 1;

                                if(side == 1)
                                {
                                    // Probes 3 px past the left edge (x-9), or -1 off the map, at
                                    // the head-side row (y-1); only types 0 and 1 are passable.
                                    // When y is off the row centre, the tick is spent realigning y
                                    // instead of moving x.
                                    byte edgeType = -1; // Top Edge (LEFT)
                                    if(player[0] - 6 - 3 >= 0)
                                        edgeType = getTileType(((player[0] - 6 - 3) / 12), ((player[1] - 1) / 12));

                                    if(edgeType == 0 || edgeType == 1)
                                    {
                                        if(player[1] % 12 == 6)
                                            player[0] -= 3;
                                        else
                                        {
                                            int snapY = ((player[1] - 1) / 12) * 12 + 6;

                                            if(player[1] - 3 < snapY)
                                                player[1] = snapY;
                                            else
                                                player[1] -= 3;
                                        }
                                    }

                                    player[4] &= (255 - 2);

                                    player[12] = 16;

                                    moved = 1;
                                }
                                else if(side == 2)
                                {
                                    // Same probe at row y/12, for a player whose centre sits in
                                    // the upper half of its row.
                                    byte edgeType = -1; // Top Edge (LEFT)
                                    if(player[0] - 6 - 3 >= 0)
                                        edgeType = getTileType(((player[0] - 6 - 3) / 12), ((player[1]) / 12));

                                    if(edgeType == 0 || edgeType == 1)
                                    {
                                        if(player[1] % 12 == 6)
                                            player[0] -= 3;
                                        else
                                        {
                                            // Realigns y downward toward the row centre, at most 3
                                            // px, without overshooting; e.g. y=14 steps to 17,
                                            // then snaps to 18.
                                            int snapY = (player[1] / 12) * 12 + 6;

                                            if(player[1] + 3 > snapY)
                                                player[1] = snapY;
                                            else
                                                player[1] += 3;
                                        }

                                        player[4] &= (255 - 2);

                                        player[12] = 16;

                                        moved = 1;
                                    }
                                }
                            }
                            else
                            {
                                // Riding an enemy: both rows the box covers (y-6 and y+5) must be
                                // open at x-9. y is not realigned because the enemy support sets
                                // it.
                                byte topType = -1; // Top Edge (LEFT)
                                byte bottomType = -1; // Bottom Edge (LEFT)
                                if(player[0] - 6 - 3 >= 0)
                                {
                                    topType = getTileType(((player[0] - 6 - 3) / 12), ((player[1] - 6) / 12));
                                    bottomType = getTileType(((player[0] - 6 - 3) / 12), ((player[1] + 6 - 1) / 12));
                                }

                                if((topType == 0 || topType == 1) && (bottomType == 0 || bottomType == 1))
                                {
                                    player[0] -= 3;

                                    player[4] &= (255 - 2);

                                    player[12] = 16;

                                    moved = 1;
                                }
                            }
                        }
                        else
                        {
                            // Crouched: one probe at the head row and a plain 3 px step, with no
                            // realignment.
                            byte edgeType = -1; // Top Edge (LEFT)
                            if(player[0] - 6 - 3 >= 0)
                                edgeType = getTileType((player[0] - 6 - 3) / 12, (player[1] - 1) / 12);

                            if(edgeType == 0 || edgeType == 1)
                            {
                                player[0] -= 3;

                                player[4] &= (255 - 2);

                                player[12] = 16;

                                moved = 1;
                            }
                        }
                    }
                }

                // RIGHT

                if(moved == 0)
                {
                    // Walk right mirrors left, probing x+8, 3 px past the right edge; setting bit
                    // 2 marks facing right.
                    if((keyStates[0] & 0x40040) != 0)
                    {
                        if(player[5] == 0) // Not Crouched
                        {
                            if(player[16] == 0)
                            {
                                int side = 0;

                                if(player[1] % 12 == 0)
                                {
                                    if((player[4] & 1) == 0)
                                        side = 1;
                                    else
                                        side = 2;
                                }
                                else if(player[1] % 12 <= 6)
                                    side = 2;
                                else
                                    side = 1;

                                if(side == 1)
                                {
                                    // No lower bound check is needed here because the probe lies
                                    // to the right of the player; the clamp below limits x.
                                    byte edgeType = getTileType((player[0] + 6 - 1 + 3) / 12, (player[1] - 1) / 12);

                                    if(edgeType == 0 || edgeType == 1)
                                    {
                                        if(player[1] % 12 == 6)
                                            player[0] += 3;
                                        else
                                        {
                                            int snapY = ((player[1] - 1) / 12) * 12 + 6;

                                            if(player[1] - 3 < snapY)
                                                player[1] = snapY;
                                            else
                                                player[1] -= 3;
                                        }

                                        player[4] |= 2;

                                        player[12] = 32;

                                        moved = 1;
                                    }
                                }
                                else if(side == 2)
                                {
                                    byte edgeType = getTileType((player[0] + 6 - 1 + 3) / 12, (player[1]) / 12);

                                    if(edgeType == 0 || edgeType == 1)
                                    {
                                        if(player[1] % 12 == 6)
                                            player[0] += 3;
                                        else
                                        {
                                            int snapY = (player[1] / 12) * 12 + 6;

                                            if(player[1] + 3 > snapY)
                                                player[1] = snapY;
                                            else
                                                player[1] += 3;
                                        }

                                        player[4] |= 2;

                                        player[12] = 32;

                                        moved = 1;
                                    }
                                }
                            }
                            else
                            {
                                // Riding an enemy: both covered rows must be open at x+8 before
                                // stepping.
                                byte topType = getTileType((player[0] + 6 - 1 + 3) / 12, (player[1] - 6) / 12);
                                byte bottomType = getTileType((player[0] + 6 - 1 + 3) / 12, (player[1] + 6 - 1) / 12);

                                if((topType == 0 || topType == 1) && (bottomType == 0 || bottomType == 1))
                                {
                                    player[0] += 3;

                                    player[4] |= 2;

                                    player[12] = 32;

                                    moved = 1;
                                }
                            }
                        }
                        else
                        {
                            byte edgeType = getTileType((player[0] + 6 - 1 + 3) / 12, (player[1] - 1) / 12);

                            if(edgeType == 0 || edgeType == 1)
                            {
                                player[0] += 3;

                                player[4] |= 2;

                                player[12] = 32;

                                moved = 1;
                            }
                        }
                    }
                }

                // MAP EDGE LIMITATIONS

                if(player[0] < 6)
                    player[0] = 6;
                else if(player[0] > mapSize[0] * 12 - 6)
                    player[0] = (mapSize[0] * 12 - 6);

                // y gets the same clamp as x, keeping the whole box inside the map: with 15 rows,
                // y is limited to 6 .. 174.
                if(player[1] < 6)
                    player[1] = 6;
                else if(player[1] > mapSize[1] * 12 - 6)
                    player[1] = (mapSize[1] * 12 - 6);

                // WALK OFF EDGE LIMITATIONS

                if((player[1] - 6) % 12 < 3 && (getTile((player[0] - 1) / 12, (player[1] - 6) / 12) == 4 || getTile(player[0] / 12, (player[1] - 6) / 12) == 4))
                {
                    // Reached when the top edge is within 3 px of a row start and a tile 4 sits in
                    // that row in either covered column. y snaps to that row's centre and
                    // player[5] is set; e.g. y=20 has (20-6)%12 = 2 and snaps to 18. Any other
                    // position clears the flag, so crouching is recomputed every tick.
                    player[1] = ((player[1] - 6) / 12) * 12 + 6;

                    player[5] = 1;
                }
                else
                    player[5] = 0;

                // PUMP PROXIMITY DETECTION

                if(getTile((player[0] - 1) / 12, (player[1] - 1) / 12) == 3 || getTile((player[0]) / 12, (player[1] - 1) / 12) == 3 ||
                   getTile((player[0] - 1) / 12, (player[1] + 6 - 1) / 12) == 3 || getTile((player[0]) / 12, (player[1] + 6 - 1) / 12) == 3)
                    player[6] = 1;
                else
                    player[6] = 0;

                // Hole detection

                byte centerTile = getTile(player[0] / 12, player[1] / 12);

                // A centre inside a tile 1 sets the hole flag, which starts the death sequence
                // after the dig branch. The player[6] flag above is set from tile 3 at any of the
                // four points x-1 or x by y-1 or y+5, and the next tick's gravity and climb checks
                // read it.
                if(centerTile == 1)
                    player[13] = 2;
                else
                    player[13] = 0;



                // Picking an animation

                if(player[12] == 0)
                {
                    // Idle frames: crouched gives 8 or 18 depending on the right-facing bit, and
                    // next to tile 3 gives 6. The low bit of player[10] adds 0 or 1 without
                    // advancing the counter.
                    if(player[5] == 1) // IS CROUCHED
                    {
                        if((player[4] & 2) == 0)
                            player[9] = 8 + (player[10] & 1);
                        else
                            player[9] = 18 + (player[10] & 1);
                    }
                    else if(player[6] == 1) // PUMPING
                        player[9] = 6 + (player[10] & 1);
                    else
                    {
                        // Only the plain idle case advances the counter, and its frame flips every
                        // 10 ticks, e.g. counter 25 gives (25/10)&1 = 0.
                        player[10]++;

                        player[9] = (player[10] / 10) & 1; /* Idle animation */
                    }
                }
                else if(player[12] == 4)
                {
                    // Moving frames toggle the counter between 0 and 1 each tick, giving a
                    // two-frame cycle.
                    player[10] = (player[10] + 1) & 1;

                    if((player[4] & 2) == 0)
                        player[9] = 6 + player[10];
                    else
                        player[9] = 6 + player[10];
                }
                else if(player[12] == 8)
                {
                    // Moving down while crouched shows the fixed frame 14.
                    if(player[5] == 1) // IS CROUCHED
                    {
                        if((player[4] & 1) == 0)
                            player[9] = 14;
                        else
                            player[9] = 14;
                    }
                    else
                    {
                        player[10] = (player[10] + 1) & 1;

                        if((player[4] & 1) == 0)
                            player[9] = 6 + player[10];
                        else
                            player[9] = 6 + player[10];
                    }
                }
                else if(player[12] == 16)
                {
                    // Moving left cycles frames 8-9 when crouched and 4-5 when standing.
                    if(player[5] == 1) // IS CROUCHED
                    {
                        if((player[4] & 1) == 0)
                        {
                            player[10] = (player[10] + 1) & 1;

                            player[9] = 8 + player[10];
                        }
                        else
                        {
                            player[10] = (player[10] + 1) & 1;

                            player[9] = 8 + player[10];
                        }
                    }
                    else
                    {
                        player[10] = (player[10] + 1) & 1;

                        if((player[4] & 1) == 0)
                            player[9] = 4 + player[10];
                        else
                            player[9] = 4 + player[10];
                    }
                }
                else if(player[12] == 32)
                {
                    // Moving right cycles frames 18-19 when crouched and 2-3 when standing.
                    if(player[5] == 1) // IS CROUCHED
                    {
                        if((player[4] & 2) == 0)
                        {
                            player[10] = (player[10] + 1) & 1;

                            player[9] = 18 + player[10];
                        }
                        else
                        {
                            player[10] = (player[10] + 1) & 1;

                            player[9] = 18 + player[10];
                        }
                    }
                    else
                    {
                        player[10] = (player[10] + 1) & 1;

                        if((player[4] & 2) == 0)
                            player[9] = 2 + player[10];
                        else
                            player[9] = 2 + player[10];
                    }
                }
                else if(player[12] == 1)
                {
                    // Digging left sets the counter to 3, which is the dig countdown length, and
                    // picks frame 8, 13 or 11 from the crouch and tile-3 flags.
                    player[10] = 3;

                    if(player[5] == 1) // IS CROUCHED
                        player[9] = 8;
                    else if(player[6] == 1) // PUMPING
                        player[9] = 13;
                    else
                        player[9] = 11;
                }
                else if(player[12] == 2)
                {
                    // Digging right also sets the countdown to 3 and uses frame 18, 12 or 10.
                    player[10] = 3;

                    if(player[5] == 1) // IS CROUCHED
                        player[9] = 18;
                    else if(player[6] == 1) // PUMPING
                        player[9] = 12;
                    else
                        player[9] = 10;
                }
                else if(player[12] == 64)
                    player[9] = 14;

            }
            else // DIGGING
            {
                // While a dig is in progress no movement, pickups or flag updates run; when the
                // counter reaches 0, player[7] returns to -1.
                player[10]--;

                if(player[10] <= 0)
                    player[7] = -1;
            }

            // player[13] is recomputed only on non-digging ticks, so during a dig the last value
            // still applies. Resetting player[10] starts the death count at 0.
            if(player[13] == 2) // Fell into a hole
            {
                player[8] = -1;

                player[10] = 0;
            }

            // After all movement the support check runs again; when both feet rest on non-open
            // types, the enemy flag is dropped, so landing on ground ends riding.
            byte leftType = getTileType(((player[0] - 6) / 12), ((player[1] + 6) / 12)); // LEFT
            byte rightType = getTileType(((player[0] + 6 - 1) / 12), (player[1] + 6) / 12); // RIGHT

            if(leftType != 0 && leftType != 3 && rightType != 0 && rightType != 3)
                player[16] = 0;
        }
        else if(player[8] == -1) // Death sequence
        {
            // The frame is computed before the increment: counters 0-7 give 15, 8-15 give 16 and
            // 16-23 give 17.
            player[9] = 15 + (player[10] / 8);
            
            player[10]++;
            
            // Counter 1 is the first dying tick, so the sounds start only once.
            if(player[10] == 1)
            {
                playSound(-1, 1);
            
                playSound(8 + gameStyle, 1);
                
            }
            else if(player[10] >= 24)
            {
                // From counter 24 on, state 5 resets stats[11] and decrements stats[0]. At 0
                // or below, state 4 follows with countdown 20; otherwise requestedState becomes 5.
                if(state == 5)
                {
                    stats[11] = 0;
                
                    if(--stats[0] <= 0)
                    {
                        nextTransition = 4;
                        subState = 20;
                    }
                    else
                        requestedState = 5;
                }
                else if(state == 8)
                    subState = 2;
                else if(state == 4)
                    requestedState = 5;
            }
        }
    }

    /*
     * Advances one actor of a tile-based level by one tick. It applies gravity, lets the actor pick up
     * a tile of code 7 and later drop it, plans a movement command towards the position in
     * player[0..1], carries that command out 2 px at a time, picks an animation frame, and handles
     * a trapped phase and a return to the start position. Each actor is a row of the enemies table,
     * and the grids tileMap, holeTimers and tileFlags are indexed [row][col] and shared with the rest
     * of the class. The command stored in slot 12 carries over between calls until the actor reaches a
     * cell centre, is blocked or loses its footing; only then is a new one planned, so updateActor is
     * meant to run once per actor per game tick. Touching the target position, being reset or losing a
     * carried tile updates player and stats.
     */
    // Positions are in pixels, tiles are 12 pixels wide; enemies[id][0..1] is the actor's centre.
    public void updateActor(int id)
    {
        // Slot 16 is cleared at the start of every tick and is set again only when the fall check
        // lands the actor on another actor's head. The final ground test clears it once more.
        // Actors whose slot 8 is 1 skip all of this and only count down their respawn wait.
        enemies[id][16] = 0;
        if (enemies[id][8] == 0)
        {
            // Mode 0 is the free state, where gravity, pickup, planning, movement and animation
            // all run. Mode 1 is the trapped state further down. Mode 2 runs neither branch and
            // goes straight to the reset block.
            if (enemies[id][13] == 0)
            {
                // (x-1)/12 and x/12 are the two columns the centre point can straddle, and
                // (y+6)/12 is the row just below the bottom edge. For x = 18 both give column 1;
                // for x = 24 they give columns 1 and 2, so both cells are checked.
                int actorCol = (enemies[id][0] - 1) / 12;
                int actorRow = (enemies[id][1] + 6) / 12;
                // An overlay value of 68 or more under this foot column is consumed: the enemy
                // tile is cleared, the map cell becomes code 1, its flag becomes 2, and player
                // slots 10 and 7 are reset.
                if (getHoleTimer(actorCol, actorRow) >= 68)
                {
                    holeTimers[actorRow][actorCol] = 0;
                    tileMap[actorRow][actorCol] = 1;
                    tileFlags[actorRow][actorCol] = 2;
                    player[10] = 0;
                    player[7] = -1;
                }
                // Repeats the check for the column under x itself, which differs from the first
                // column only while the actor straddles two columns.
                actorCol = enemies[id][0] / 12;
                if (getHoleTimer(actorCol, actorRow) >= 68)
                {
                    holeTimers[actorRow][actorCol] = 0;
                    tileMap[actorRow][actorCol] = 1;
                    tileFlags[actorRow][actorCol] = 2;
                    player[10] = 0;
                    player[7] = -1;
                }
                // Gravity applies only when the actor is neither held under code 4 nor touching
                // code 3. leftType and rightType sample the row below at the left edge (x-6) and the right edge
                // (x+5).
                if (enemies[id][5] == 0 && enemies[id][6] == 0)
                {
                    byte leftType = getTileType((enemies[id][0] - 6) / 12, ((enemies[id][1] + 6) / 12));
                    byte rightType = getTileType((enemies[id][0] + 6 - 1) / 12, ((enemies[id][1] + 6) / 12));
                    // Types 0 and 3 under both edges give no support, so the actor drops 2 px and
                    // sets bit 0; one supporting edge is enough to keep it standing.
                    if (((leftType == 0) || (leftType == 3)) && ((rightType == 0) || (rightType == 3)))
                    {
                        int i;
                        enemies[id][1] += 2;
                        enemies[id][4] |= 1;
                        // A 12 x 1 strip along the new bottom edge is tested against the top two
                        // pixel rows of every other actor. Java arrays do not override equals, so
                        // the equals test only skips the actor's own row.
                        for (i = 0; i < enemies.length; i++)
                        {
                            if (!enemies[id].equals(enemies[i]))
                            {
                                if (rectsOverlap(enemies[id][0] - 6, enemies[id][1] + 6 - 1, 12, 1, enemies[i][0] - 6, enemies[i][1] - 6, 12, 2) == 1)
                                {
                                    // landed on top of another actor
                                    enemies[id][1] = enemies[i][1] - 12;
                                    // Standing on a head puts the centre exactly 12 px above the
                                    // other centre, so another actor at y = 54 puts this one at y
                                    // = 42. The break leaves i below enemies.length, so no fall
                                    // command is issued.
                                    enemies[id][16] = 1;
                                    break;
                                }
                            }
                        }
                        // When i reaches enemies.length no actor was hit. The actor is centred on
                        // its column (x = 26 becomes 30) and given command 64, which keeps
                        // planning off until it reaches a cell centre or touches code 3.
                        if (i == enemies.length)
                        {
                            enemies[id][0] = enemies[id][0] / 12 * 12 + (6);
                            enemies[id][12] = 64;
                        }
                    }
                    else
                    {
                        // A supported actor is pulled to the centre of its row with y/12*12+6, so
                        // y = 40 and y = 46 both become 42. This keeps vertical positions on the
                        // 12 px grid that the planner and the cell-centre test rely on.
                        enemies[id][1] = enemies[id][1] / 12 * 12 + (6);
                    }
                }
                // Pickup needs the centre exactly on a column centre and y mod 12 equal to 5 or 6:
                // y = 41 qualifies, y = 44 does not.
                if ((enemies[id][0] % 12 == (6)) && ((4 < (enemies[id][1] % 12)) && ((enemies[id][1] % 12) <= (6))))
                {
                    int tx = enemies[id][0] / 12;
                    int ty = enemies[id][1] / 12;
                    // Slot 11 allows only one code-7 tile to be carried at a time, and the tile is
                    // removed from tileMap so no other actor finds it there.
                    if ((enemies[id][11] == 0) && (getTile(tx, ty) == 7))
                    {
                        tileMap[ty][tx] = 0;
                        enemies[id][11] = 1;
                    }
                }
                // choose a new movement direction towards the player
                if (enemies[id][12] == 0)
                {
                    // Planning works in whole cells. Rows grow downwards, since gravity adds to y,
                    // so eRow > pRow means the actor is below its target.
                    int pCol = player[0] / 12;
                    int pRow = player[1] / 12;
                    int eCol = enemies[id][0] / 12;
                    int eRow = enemies[id][1] / 12;
                    // Same row: first test whether every cell between the actor and the target can
                    // be walked or climbed through; otherwise look for a way round.
                    if (eRow == pRow)
                    {
                        // These variables hold column indexes found by the scans, with -1 meaning
                        // not found. The scan towards the target fills gapTowards, climbTowards, climbBelowTowards and blockTowards, and the
                        // detour scan away from it fills climbAway, climbBelowAway and gapAway.
                        int gapTowards = -1;
                        int climbAway = -1;
                        int climbTowards = -1;
                        int climbBelowTowards = -1;
                        int blockTowards = -1;
                        int climbBelowAway = -1;
                        int gapAway = -1;
                        int col;
                        int canClimb;
                        int canStand;
                        // Target to the left: scan from the neighbouring column towards the target
                        // column, which is excluded. canClimb stays 1 when the row cell holds code 3 or
                        // 4; canStand stays 1 when the cell below gives support, meaning it is not an
                        // overlay-free code 0 and not 5 or 6.
                        if (player[0] < enemies[id][0])
                        {
                            col = eCol - 1;
                            while (col > pCol)
                            {
                                canClimb = 1;
                                canStand = 1;
                                byte tile = getTile(col, eRow);
                                byte tile2 = getTile(col, eRow + 1);
                                // Until a blocking cell is met (type 2 or more, or any overlay),
                                // the scan records the first code 3 or 4 in the row (climbTowards), the
                                // first gap or code 7 below (gapTowards), a code 3 or 4 below (climbBelowTowards), and
                                // the blocking column itself (blockTowards).
                                if (blockTowards < 0)
                                {
                                    if ((tile == 3) || (tile == 4))
                                    {
                                        if (climbTowards < 0)
                                        {
                                            climbTowards = col;
                                        }
                                    }
                                    else
                                    {
                                        canClimb = 0;
                                        if ((getTileType(col, eRow) >= 2) || (getHoleTimer(col, eRow) > 0))
                                        {
                                            blockTowards = col;
                                        }
                                    }
                                    // canStand = 0 marks a column with nothing to stand on; the first
                                    // such column before any blocking cell becomes gapTowards.
                                    if (((tile2 == 0) && (getHoleTimer(col, eRow + 1) == 0)) || (tile2 == 5) || (tile2 == 6))
                                    {
                                        canStand = 0;
                                        if ((blockTowards < 0) && (gapTowards < 0))
                                        {
                                            gapTowards = col;
                                        }
                                    }
                                    else
                                    {
                                        if ((blockTowards < 0) && (gapTowards < 0) && (tile2 == 7))
                                        {
                                            gapTowards = col;
                                        }
                                        // && binds tighter than ||, so code 4 below sets climbBelowTowards at
                                        // every such column regardless of blockTowards, while code 3 below
                                        // sets it only once and only before a blocking cell.
                                        if (((blockTowards < 0) && (climbBelowTowards < 0) && (tile2 == 3)) || (tile2 == 4))
                                        {
                                            climbBelowTowards = col;
                                        }
                                    }
                                }
                                else
                                {
                                    // Past a blocking cell nothing more is recorded, and only the
                                    // two passability tests still run.
                                    if ((tile != 3) && (tile != 4))
                                    {
                                        canClimb = 0;
                                    }
                                    if (((tile2 == 0) && (getHoleTimer(col, eRow + 1) == 0)) || (tile2 == 5) || (tile2 == 6))
                                    {
                                        canStand = 0;
                                    }
                                }
                                // Both tests at 0 means the actor could neither climb nor stand in
                                // this column, so the straight run ends here.
                                if ((canClimb == 0) && (canStand == 0))
                                {
                                    break;
                                }
                                col--;
                            }
                            // col equals pCol only when every column in between passed, so the
                            // actor walks straight left (16).
                            if (col == pCol)
                            {
                                enemies[id][12] = 16;
                            }
                            else
                            {
                                byte tile = getTile(eCol, eRow);
                                // Path broken: code 3 directly below sends the actor down (8), and
                                // code 3 in its own cell sends it up (4), before any sideways
                                // detour is considered.
                                if (getTile(eCol, eRow + 1) == 3)
                                {
                                    enemies[id][12] = 8;
                                }
                                else if (tile == 3)
                                {
                                    enemies[id][12] = 4;
                                }
                                else
                                {
                                    // Detour scan away from the target. It stops at the first
                                    // blocking cell or at the first column with a code 3 or 4 in
                                    // the row (climbAway), a code 3 or 4 below (climbBelowAway), or a gap, code 7, 5
                                    // or 6 below (gapAway).
                                    col = eCol + 1;
                                    while (col < mapSize[0])
                                    {
                                        byte rowTile = getTile(col, eRow);
                                        byte belowTile = getTile(col, eRow + 1);
                                        if (((getTileType(col, eRow) >= 2) || (getHoleTimer(col, eRow) > 0)))
                                        {
                                            break;
                                        }
                                        // With && binding tighter, code 3 always counts, while
                                        // code 4 counts only when getLandingRow for that cell
                                        // differs from eRow.
                                        if (rowTile == 3 || (rowTile == 4) && getLandingRow(col, eRow) != eRow)
                                        {
                                            climbAway = col;
                                            break;
                                        }
                                        
                                        else if (belowTile == 3 || belowTile == 4)
                                        {
                                            climbBelowAway = col;
                                            break;
                                        }
                                        else if (belowTile == 0 && getHoleTimer(col, eRow + 1) == 0 || belowTile == 7 || (belowTile == 5) || (belowTile == 6))
                                        {
                                            gapAway = col;
                                            break;
                                        }
                                        col++;
                                    }
                                    // Neither side has a climbable row cell: fall back in order to
                                    // climbBelowTowards (left), climbBelowAway (right), gapTowards (left) and gapAway (right), or else
                                    // leave 0 so the next tick plans again.
                                    if ((climbTowards < 0) && (climbAway < 0))
                                    {
                                        if (climbBelowTowards >= 0)
                                        {
                                            enemies[id][12] = 16;
                                        }
                                        else if (climbBelowAway >= 0)
                                        {
                                            enemies[id][12] = 32;
                                        }
                                        else if (gapTowards >= 0)
                                        {
                                            enemies[id][12] = 16;
                                        }
                                        else if (gapAway >= 0)
                                        {
                                            enemies[id][12] = 32;
                                        }
                                        else
                                        {
                                            enemies[id][12] = 0;
                                        }
                                    }
                                    else if (climbAway < 0)
                                    {
                                        enemies[id][12] = 16;
                                    }
                                    else if (climbTowards < 0)
                                    {
                                        enemies[id][12] = 32;
                                    }
                                    else // both exist
                                    {
                                        // Both sides offer a climbable cell, so the nearer one
                                        // wins. For eCol 10, climbTowards 8 and climbAway 13 the distances are 2
                                        // and 3, so the actor goes left. On a tie, right is chosen
                                        // only when code 2 lies below climbTowards and not below climbAway.
                                        int diffA = Math.abs(eCol - climbTowards);
                                        int diffB = Math.abs(eCol - climbAway);
                                        if (diffA < diffB)
                                        {
                                            enemies[id][12] = 16;
                                        }
                                        else if (diffA > diffB)
                                        {
                                            enemies[id][12] = 32;
                                        }
                                        else
                                        {
                                            if ((getTile(climbTowards, eRow + 1) == 2) && (getTile(climbAway, eRow + 1) != 2))
                                            {
                                                enemies[id][12] = 32;
                                            }
                                            else
                                            {
                                                enemies[id][12] = 16;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Target to the right or at the same x: this mirrors the left case,
                            // scanning from eCol+1 up to pCol and swapping 16 and 32 in the
                            // decisions.
                            col = eCol + 1;
                            while (col < pCol)
                            {
                                canClimb = 1;
                                canStand = 1;
                                byte tile = getTile(col, eRow);
                                byte tile2 = getTile(col, eRow + 1);
                                if (blockTowards < 0)
                                {
                                    if ((tile == 3) || (tile == 4))
                                    {
                                        if (climbTowards < 0)
                                        {
                                            climbTowards = col;
                                        }
                                    }
                                    else
                                    {
                                        canClimb = 0;
                                        if ((getTileType(col, eRow) >= 2) || (getHoleTimer(col, eRow) > 0))
                                        {
                                            blockTowards = col;
                                        }
                                    }
                                    if (((tile2 == 0) && (getHoleTimer(col, eRow + 1) == 0)) || (tile2 == 5) || (tile2 == 6))
                                    {
                                        canStand = 0;
                                        if ((blockTowards < 0) && (gapTowards < 0))
                                        {
                                            gapTowards = col;
                                        }
                                    }
                                    else
                                    {
                                        if ((blockTowards < 0) && (gapTowards < 0) && (tile2 == 7))
                                        {
                                            gapTowards = col;
                                        }
                                        if (((blockTowards < 0) && (climbBelowTowards < 0) && (tile2 == 3)) || (tile2 == 4))
                                        {
                                            climbBelowTowards = col;
                                        }
                                    }
                                }
                                else
                                {
                                    if ((tile != 3) && (tile != 4))
                                    {
                                        canClimb = 0;
                                    }
                                    if (((tile2 == 0) && (getHoleTimer(col, eRow + 1) == 0)) || (tile2 == 5) || (tile2 == 6))
                                    {
                                        canStand = 0;
                                    }
                                }
                                if ((canClimb == 0) && (canStand == 0))
                                {
                                    break;
                                }
                                col++;
                            }
                            // Reaching pCol means the run is clear, so the actor walks right (32).
                            if (col == pCol)
                            {
                                enemies[id][12] = 32;
                            }
                            else
                            {
                                byte tile = getTile(eCol, eRow);
                                if (getTile(eCol, eRow + 1) == 3)
                                {
                                    enemies[id][12] = 8;
                                }
                                else if (tile == 3)
                                {
                                    enemies[id][12] = 4;
                                }
                                else
                                {
                                    // Detour scan to the left, away from the target, with the same
                                    // stop rules as the rightward detour in the left-target case.
                                    col = eCol - 1;
                                    while (col >= 0)
                                    {
                                        byte rowTile = getTile(col, eRow);
                                        byte belowTile = getTile(col, eRow + 1);
                                        if (((getTileType(col, eRow) >= 2) || (getHoleTimer(col, eRow) > 0)))
                                        {
                                            break;
                                        }
                                        if (rowTile == 3 || (rowTile == 4) && getLandingRow(col, eRow) != eRow)
                                        {
                                            climbAway = col;
                                            break;
                                        }
                                        
                                        else if (belowTile == 3 || belowTile == 4)
                                        {
                                            climbBelowAway = col;
                                            break;
                                        }
                                        else if (belowTile == 0 && getHoleTimer(col, eRow + 1) == 0 || belowTile == 7 || (belowTile == 5) || (belowTile == 6))
                                        {
                                            gapAway = col;
                                            break;
                                        }
                                        col--;
                                    }
                                    if ((climbTowards < 0) && (climbAway < 0))
                                    {
                                        if (climbBelowTowards >= 0)
                                        {
                                            enemies[id][12] = 32;
                                        }
                                        else if (climbBelowAway >= 0)
                                        {
                                            enemies[id][12] = 16;
                                        }
                                        else if (gapTowards >= 0)
                                        {
                                            enemies[id][12] = 32;
                                        }
                                        else if (gapAway >= 0)
                                        {
                                            enemies[id][12] = 16;
                                        }
                                        else
                                        {
                                            enemies[id][12] = 0;
                                        }
                                    }
                                    else if (climbAway < 0)
                                    {
                                        enemies[id][12] = 32;
                                    }
                                    else if (climbTowards < 0)
                                    {
                                        enemies[id][12] = 16;
                                    }
                                    else // both exist
                                    {
                                        int diffA = Math.abs(eCol - climbTowards);
                                        int diffB = Math.abs(eCol - climbAway);
                                        if (diffA < diffB)
                                        {
                                            enemies[id][12] = 32;
                                        }
                                        else if (diffA > diffB)
                                        {
                                            enemies[id][12] = 16;
                                        }
                                        else
                                        {
                                            if ((getTile(climbTowards, eRow + 1) == 2) && (getTile(climbAway, eRow + 1) != 2))
                                            {
                                                enemies[id][12] = 16;
                                            }
                                            else
                                            {
                                                enemies[id][12] = 32;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (eRow > pRow)
                    {
                        int ladderCol = -1; // target ladder column
                        int ladderRank = -1; // best ladder option target type (1=approx, 2=move away, 0=direct)
                        int ladderDist = 0; //dist to ladder
                        int fallbackCol = -1; // fallback platform column
                        int col;
                        // Actor below the target. Bit 1 of slot 4 picks the side searched first.
                        // When it is clear, the search runs left from the actor's own column (dist
                        // 0) and then right from eCol+1 (dist 1); when it is set, the order is
                        // reversed, so ties favour the current facing.
                        if (((enemies[id][4] & 2) == 0))
                        {
                            col = eCol;
                            int dist = 0;
                            while (col >= 0)
                            {
                                byte rowTile = getTile(col, eRow);
                                byte belowTile = getTile(col, eRow + 1);
                                byte rowType = getTileType(col, eRow);
                                byte belowType = getTileType(col, eRow + 1);
                                // A cell of type 2 or more in the actor's row ends the search on
                                // that side.
                                if (rowType >= 2)
                                {
                                    break;
                                }
                                else if (rowTile == 3) //ladder found
                                {
                                    // top, the getLadderTop value of a code-3 cell, is compared as
                                    // a row with pRow. Equal wins at once (ladderRank 0). Smaller ranks
                                    // next (ladderRank 1), keeping the largest; larger ranks last (ladderRank 2),
                                    // keeping the smallest. With pRow 4 and values 6, 2, 3 met in
                                    // turn, the column holding 3 is kept.
                                    byte top = getLadderTop(col, eRow);
                                    if (top == pRow) // direct path found. stop now.
                                    {
                                        ladderCol = col;
                                        ladderRank = 0;
                                        ladderDist = dist;
                                        break;
                                    }
                                    else if (top < pRow)
                                    {
                                        if ((ladderRank < 0) || (ladderRank == 2))
                                        {
                                            ladderCol = col;
                                            ladderRank = 1;
                                            ladderDist = dist;
                                        }
                                        else if (ladderRank == 1)
                                        {
                                            if (top > getLadderTop(ladderCol, eRow))
                                            {
                                                ladderCol = col;
                                                ladderRank = 1;
                                                ladderDist = dist;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (ladderRank < 0)
                                        {
                                            ladderCol = col;
                                            ladderRank = 2;
                                            ladderDist = dist;
                                        }
                                        else if (ladderRank == 2)
                                        {
                                            if (top < getLadderTop(ladderCol, eRow))
                                            {
                                                ladderCol = col;
                                                ladderRank = 2;
                                                ladderDist = dist;
                                            }
                                        }
                                    }
                                }
                                // A column whose lower cell has a non-negative type other than 2
                                // is a fallback target, and fallbackCol keeps the one with the smallest
                                // getLandingRow value below. The search moves past such a column
                                // only when it has code 3 in or below the row, or code 4 in the
                                // row.
                                if ((belowType >= 0) && (belowType != 2))
                                {
                                    if ((fallbackCol < 0) || (getLandingRow(col, eRow + 1) < getLandingRow(fallbackCol, eRow + 1)))
                                    {
                                        fallbackCol = col;
                                    }
                                    if ((belowTile != 3) && (rowTile != 3) && (rowTile != 4))
                                    {
                                        break;
                                    }
                                }
                                col--;
                                dist++;
                            }
                            // The second side starts one column away with dist 1. A direct ladder
                            // here replaces the first side's choice only when that choice was not
                            // direct or lay farther away, and either way it ends the search.
                            col = eCol + 1;
                            dist = 1;
                            while (col < mapSize[0])
                            {
                                byte rowTile = getTile(col, eRow);
                                byte belowTile = getTile(col, eRow + 1);
                                byte rowType = getTileType(col, eRow);
                                byte belowType = getTileType(col, eRow + 1);
                                if (rowType >= 2)
                                {
                                    break;
                                }
                                else if (rowTile == 3) //ladder found
                                {
                                    byte top = getLadderTop(col, eRow);
                                    if (top == pRow)
                                    {
                                        if ((ladderRank != 0) || (dist < ladderDist))
                                        {
                                            ladderCol = col;
                                            ladderRank = 0;
                                            ladderDist = dist;
                                            break;
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    }
                                    else if (top < pRow)
                                    {
                                        if ((ladderRank < 0) || (ladderRank == 2))
                                        {
                                            ladderCol = col;
                                            ladderRank = 1;
                                            ladderDist = dist;
                                        }
                                        else if (ladderRank == 1)
                                        {
                                            if (top > getLadderTop(ladderCol, eRow))
                                            {
                                                ladderCol = col;
                                                ladderRank = 1;
                                                ladderDist = dist;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (ladderRank < 0)
                                        {
                                            ladderCol = col;
                                            ladderRank = 2;
                                            ladderDist = dist;
                                        }
                                        else if (ladderRank == 2)
                                        {
                                            if (top < getLadderTop(ladderCol, eRow))
                                            {
                                                ladderCol = col;
                                                ladderRank = 2;
                                                ladderDist = dist;
                                            }
                                        }
                                    }
                                }
                                if ((belowType >= 0) && (belowType != 2))
                                {
                                    if ((fallbackCol < 0) || (getLandingRow(col, eRow + 1) < getLandingRow(fallbackCol, eRow + 1)))
                                    {
                                        fallbackCol = col;
                                    }
                                    if ((belowTile != 3) && (rowTile != 3) && (rowTile != 4))
                                    {
                                        break;
                                    }
                                }
                                col++;
                                dist++;
                            }
                        }
                        else
                        {
                            // Facing right: the same two searches run in the opposite order.
                            col = eCol;
                            int dist = 0;
                            while (col < mapSize[0])
                            {
                                byte rowTile = getTile(col, eRow);
                                byte belowTile = getTile(col, eRow + 1);
                                byte rowType = getTileType(col, eRow);
                                byte belowType = getTileType(col, eRow + 1);
                                if (rowType >= 2)
                                {
                                    break;
                                }
                                else if (rowTile == 3) //ladder found
                                {
                                    byte top = getLadderTop(col, eRow);
                                    if (top == pRow)
                                    {
                                        ladderCol = col;
                                        ladderRank = 0;
                                        ladderDist = dist;
                                        break;
                                    }
                                    else if (top < pRow)
                                    {
                                        if ((ladderRank < 0) || (ladderRank == 2))
                                        {
                                            ladderCol = col;
                                            ladderRank = 1;
                                            ladderDist = dist;
                                        }
                                        else if (ladderRank == 1)
                                        {
                                            if (top > getLadderTop(ladderCol, eRow))
                                            {
                                                ladderCol = col;
                                                ladderRank = 1;
                                                ladderDist = dist;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (ladderRank < 0)
                                        {
                                            ladderCol = col;
                                            ladderRank = 2;
                                            ladderDist = dist;
                                        }
                                        else if (ladderRank == 2)
                                        {
                                            if (top < getLadderTop(ladderCol, eRow))
                                            {
                                                ladderCol = col;
                                                ladderRank = 2;
                                                ladderDist = dist;
                                            }
                                        }
                                    }
                                }
                                if ((belowType >= 0) && (belowType != 2))
                                {
                                    if ((fallbackCol < 0) || (getLandingRow(col, eRow + 1) < getLandingRow(fallbackCol, eRow + 1)))
                                    {
                                        fallbackCol = col;
                                    }
                                    if ((belowTile != 3) && (rowTile != 3) && (rowTile != 4))
                                    {
                                        break;
                                    }
                                }
                                col++;
                                dist++;
                            }
                            col = eCol - 1;
                            dist = 1;
                            while (col >= 0)
                            {
                                byte rowTile = getTile(col, eRow);
                                byte belowTile = getTile(col, eRow + 1);
                                byte rowType = getTileType(col, eRow);
                                byte belowType = getTileType(col, eRow + 1);
                                if (rowType >= 2)
                                {
                                    break;
                                }
                                else if (rowTile == 3) //ladder found
                                {
                                    byte top = getLadderTop(col, eRow);
                                    if (top == pRow)
                                    {
                                        if ((ladderRank != 0) || (dist < ladderDist))
                                        {
                                            ladderCol = col;
                                            ladderRank = 0;
                                            ladderDist = dist;
                                            break;
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    }
                                    else if (top < pRow)
                                    {
                                        if ((ladderRank < 0) || (ladderRank == 2))
                                        {
                                            ladderCol = col;
                                            ladderRank = 1;
                                            ladderDist = dist;
                                        }
                                        else if (ladderRank == 1)
                                        {
                                            if (top > getLadderTop(ladderCol, eRow))
                                            {
                                                ladderCol = col;
                                                ladderRank = 1;
                                                ladderDist = dist;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (ladderRank < 0)
                                        {
                                            ladderCol = col;
                                            ladderRank = 2;
                                            ladderDist = dist;
                                        }
                                        else if (ladderRank == 2)
                                        {
                                            if (top < getLadderTop(ladderCol, eRow))
                                            {
                                                ladderCol = col;
                                                ladderRank = 2;
                                                ladderDist = dist;
                                            }
                                        }
                                    }
                                }
                                if ((belowType >= 0) && (belowType != 2))
                                {
                                    if ((fallbackCol < 0) || (getLandingRow(col, eRow + 1) < getLandingRow(fallbackCol, eRow + 1)))
                                    {
                                        fallbackCol = col;
                                    }
                                    if ((belowTile != 3) && (rowTile != 3) && (rowTile != 4))
                                    {
                                        break;
                                    }
                                }
                                col--;
                                dist++;
                            }
                        }
                        // Walk towards the chosen ladder column, or climb (4) when already in it.
                        // Otherwise walk to the fallback column, or go down (8) when already in
                        // it. With neither, leave 0 so the next tick plans again.
                        if (ladderCol >= 0)
                        {
                            if (ladderCol < eCol)
                            {
                                enemies[id][12] = 16;
                            }
                            else if (ladderCol > eCol)
                            {
                                enemies[id][12] = 32;
                            }
                            else
                            {
                                enemies[id][12] = 4;
                            }
                        }
                        else if (fallbackCol >= 0)
                        {
                            if (fallbackCol < eCol)
                            {
                                enemies[id][12] = 16;
                            }
                            else if (fallbackCol > eCol)
                            {
                                enemies[id][12] = 32;
                            }
                            else
                            {
                                enemies[id][12] = 8;
                            }
                        }
                        else
                        {
                            enemies[id][12] = 0;
                        }
                    }
                    else
                    {
                        int ladderCol = -1; // target ladder x
                        int platformRank = -1; // best platform option target type (1=approx, 2=move away, 0=direct)
                        int platformCol = -1; // target platform x
                        int platformDist = 0; // platform dist
                        int col;
                        // Actor above the target. Code-3 cells only feed the fallback ladderCol, which
                        // keeps the largest getLadderTop value. The main choice platformCol comes from
                        // columns whose lower cell is not type 2, ranked by how that cell's
                        // getLandingRow value compares with pCol.
                        if (((enemies[id][4] & 2) == 0))
                        {
                            col = eCol;
                            int dist = 0;
                            while (col >= 0)
                            {
                                byte rowTile = getTile(col, eRow);
                                byte belowTile = getTile(col, eRow + 1);
                                byte rowType = getTileType(col, eRow);
                                byte belowType = getTileType(col, eRow + 1);
                                if (rowType >= 2)
                                {
                                    break;
                                }
                                else if (rowTile == 3) //ladder found
                                {
                                    byte top = getLadderTop(col, eRow);
                                    if (ladderCol < 0)
                                    {
                                        ladderCol = col;
                                    }
                                    else if (top > getLadderTop(ladderCol, eRow))
                                    {
                                        ladderCol = col;
                                    }
                                }
                                if ((belowType >= 0) && (belowType != 2))
                                {
                                    // landing is compared as a column. Equal to pCol is direct (platformRank 0)
                                    // and stops the search; smaller ranks 1, keeping the largest;
                                    // larger ranks 2, keeping the smallest. With pCol 7 and values
                                    // 9, 5, 6 met in turn, the column holding 6 ends up in platformCol.
                                    byte landing = getLandingRow(col, eRow + 1);
                                    if (landing == pCol) // direct path found. stop now.
                                    {
                                        if (platformRank != 0)
                                        {
                                            platformRank = 0;
                                            platformCol = col;
                                            platformDist = dist;
                                            break;
                                        }
                                    }
                                    else if (landing < pCol)
                                    {
                                        if ((platformRank < 0) || (platformRank == 2))
                                        {
                                            platformRank = 1;
                                            platformCol = col;
                                            platformDist = dist;
                                        }
                                        else if (platformRank == 1)
                                        {
                                            if (landing > getLandingRow(platformCol, eRow + 1))
                                            {
                                                platformRank = 1;
                                                platformCol = col;
                                                platformDist = dist;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (platformRank < 0)
                                        {
                                            platformRank = 2;
                                            platformCol = col;
                                            platformDist = dist;
                                        }
                                        else if (platformRank == 2)
                                        {
                                            if (landing < getLandingRow(platformCol, eRow + 1))
                                            {
                                                platformRank = 2;
                                                platformCol = col;
                                                platformDist = dist;
                                            }
                                        }
                                    }
                                    // As in the upward search, the search goes on past such a
                                    // column only when it has code 3 in or below the row, or code
                                    // 4 in the row.
                                    if ((belowTile != 3) && (rowTile != 3) && (rowTile != 4))
                                    {
                                        break;
                                    }
                                }
                                col--;
                                dist++;
                            }
                            // The second side starts at eCol+1 with dist 1. A direct hit here wins
                            // when the first side had none or had a longer one. Unlike the upward
                            // search, a direct hit that loses does not stop this search.
                            col = eCol + 1;
                            dist = 1;
                            while (col < mapSize[0])
                            {
                                byte rowTile = getTile(col, eRow);
                                byte belowTile = getTile(col, eRow + 1);
                                byte rowType = getTileType(col, eRow);
                                byte belowType = getTileType(col, eRow + 1);
                                if (rowType >= 2)
                                {
                                    break;
                                }
                                else if (rowTile == 3) //ladder found
                                {
                                    byte top = getLadderTop(col, eRow);
                                    if (ladderCol < 0)
                                    {
                                        ladderCol = col;
                                    }
                                    else if (top > getLadderTop(ladderCol, eRow))
                                    {
                                        ladderCol = col;
                                    }
                                }
                                if ((belowType >= 0) && (belowType != 2))
                                {
                                    byte landing = getLandingRow(col, eRow + 1);
                                    if (landing == pCol) // direct path found. stop now.
                                    {
                                        if ((platformRank != 0) || ((platformRank == 0) && (dist < platformDist)))
                                        {
                                            platformCol = col;
                                            platformRank = 0;
                                            platformDist = dist;
                                            break;
                                        }
                                    }
                                    else if (landing < pCol)
                                    {
                                        if ((platformRank < 0) || (platformRank == 2))
                                        {
                                            platformRank = 1;
                                            platformCol = col;
                                            platformDist = dist;
                                        }
                                        else if (platformRank == 1)
                                        {
                                            if (landing > getLandingRow(platformCol, eRow + 1))
                                            {
                                                platformRank = 1;
                                                platformCol = col;
                                                platformDist = dist;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (platformRank < 0)
                                        {
                                            platformRank = 2;
                                            platformCol = col;
                                            platformDist = dist;
                                        }
                                        else if (platformRank == 2)
                                        {
                                            if (landing < getLandingRow(platformCol, eRow + 1))
                                            {
                                                platformRank = 2;
                                                platformCol = col;
                                                platformDist = dist;
                                            }
                                        }
                                    }
                                    if ((belowTile != 3) && (rowTile != 3) && (rowTile != 4))
                                    {
                                        break;
                                    }
                                }
                                col++;
                                dist++;
                            }
                        }
                        else
                        {
                            // Facing right: the right side is searched first from the actor's own
                            // column, then the left from eCol-1.
                            col = eCol;
                            int dist = 0;
                            while (col < mapSize[0])
                            {
                                byte rowTile = getTile(col, eRow);
                                byte belowTile = getTile(col, eRow + 1);
                                byte rowType = getTileType(col, eRow);
                                byte belowType = getTileType(col, eRow + 1);
                                if (rowType >= 2)
                                {
                                    break;
                                }
                                else if (rowTile == 3) //ladder found
                                {
                                    byte top = getLadderTop(col, eRow);
                                    if (ladderCol < 0)
                                    {
                                        ladderCol = col;
                                    }
                                    else if (top > getLadderTop(ladderCol, eRow))
                                    {
                                        ladderCol = col;
                                    }
                                }
                                if ((belowType >= 0) && (belowType != 2))
                                {
                                    byte landing = getLandingRow(col, eRow + 1);
                                    if (landing == pCol) // direct path found. stop now.
                                    {
                                        if (platformRank != 0)
                                        {
                                            platformRank = 0;
                                            platformCol = col;
                                            platformDist = dist;
                                            break;
                                        }
                                    }
                                    else if (landing < pCol)
                                    {
                                        if ((platformRank < 0) || (platformRank == 2))
                                        {
                                            platformRank = 1;
                                            platformCol = col;
                                            platformDist = dist;
                                        }
                                        else if (platformRank == 1)
                                        {
                                            if (landing > getLandingRow(platformCol, eRow + 1))
                                            {
                                                platformRank = 1;
                                                platformCol = col;
                                                platformDist = dist;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (platformRank < 0)
                                        {
                                            platformRank = 2;
                                            platformCol = col;
                                            platformDist = dist;
                                        }
                                        else if (platformRank == 2)
                                        {
                                            if (landing < getLandingRow(platformCol, eRow + 1))
                                            {
                                                platformRank = 2;
                                                platformCol = col;
                                                platformDist = dist;
                                            }
                                        }
                                    }
                                    if ((belowTile != 3) && (rowTile != 3) && (rowTile != 4))
                                    {
                                        break;
                                    }
                                }
                                col++;
                                dist++;
                            }
                            col = eCol - 1;
                            dist = 1;
                            while (col >= 0)
                            {
                                byte rowTile = getTile(col, eRow);
                                byte belowTile = getTile(col, eRow + 1);
                                byte rowType = getTileType(col, eRow);
                                byte belowType = getTileType(col, eRow + 1);
                                if (rowType >= 2)
                                {
                                    break;
                                }
                                else if (rowTile == 3) //ladder found
                                {
                                    byte top = getLadderTop(col, eRow);
                                    if (ladderCol < 0)
                                    {
                                        ladderCol = col;
                                    }
                                    else if (top > getLadderTop(ladderCol, eRow))
                                    {
                                        ladderCol = col;
                                    }
                                }
                                if ((belowType >= 0) && (belowType != 2))
                                {
                                    byte landing = getLandingRow(col, eRow + 1);
                                    if (landing == pCol) // direct path found. stop now.
                                    {
                                        if ((platformRank != 0) || ((platformRank == 0) && (dist < platformDist)))
                                        {
                                            platformCol = col;
                                            platformRank = 0;
                                            platformDist = dist;
                                            break;
                                        }
                                    }
                                    else if (landing < pCol)
                                    {
                                        if ((platformRank < 0) || (platformRank == 2))
                                        {
                                            platformRank = 1;
                                            platformCol = col;
                                            platformDist = dist;
                                        }
                                        else if (platformRank == 1)
                                        {
                                            if (landing > getLandingRow(platformCol, eRow + 1))
                                            {
                                                platformRank = 1;
                                                platformCol = col;
                                                platformDist = dist;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (platformRank < 0)
                                        {
                                            platformRank = 2;
                                            platformCol = col;
                                            platformDist = dist;
                                        }
                                        else if (platformRank == 2)
                                        {
                                            if (landing < getLandingRow(platformCol, eRow + 1))
                                            {
                                                platformRank = 2;
                                                platformCol = col;
                                                platformDist = dist;
                                            }
                                        }
                                    }
                                    if ((belowTile != 3) && (rowTile != 3) && (rowTile != 4))
                                    {
                                        break;
                                    }
                                }
                                col--;
                                dist++;
                            }
                        }
                        // Walk towards platformCol. Once in that column, go down (8) when the actor touches
                        // code 3, is held under code 4, or has code 3 below. Without platformCol, head for
                        // the ladder ladderCol or climb it; with nothing found, stay at 0.
                        if (platformCol >= 0)
                        {
                            if (platformCol < eCol)
                            {
                                enemies[id][12] = 16;
                            }
                            else if (platformCol > eCol)
                            {
                                enemies[id][12] = 32;
                            }
                            else if ((enemies[id][6] == 1) || (enemies[id][5] == 1) || (getTile(platformCol, eRow + 1) == 3))
                            {
                                enemies[id][12] = 8;
                            }
                            else
                            {
                                // In the target column with no way down, the actor keeps walking
                                // in its current facing. That moves it one cell, and the next plan
                                // starts from the neighbouring column.
                                if ((enemies[id][4] & 2) == 0)
                                {
                                    enemies[id][12] = 16;
                                }
                                else
                                {
                                    enemies[id][12] = 32;
                                }
                            }
                        }
                        else if (ladderCol >= 0)
                        {
                            if (ladderCol < eCol)
                            {
                                enemies[id][12] = 16;
                            }
                            else if (ladderCol > eCol)
                            {
                                enemies[id][12] = 32;
                            }
                            else
                            {
                                enemies[id][12] = 4;
                            }
                        }
                        else
                        {
                            enemies[id][12] = 0;
                        }
                    }
                }
                
                // move in the chosen direction unless another actor blocks the way
                if (enemies[id][12] == 4)
                {
                    // Up (4): tUp is the type of the cell 2 px above the top edge, left at -1
                    // above the map so the climb is refused there. Code 3 must also lie in the
                    // cell just above the centre or at the bottom edge.
                    byte tUp = -1;
                    if ((enemies[id][1] - 6 - 2) >= 0)
                    {
                        tUp = getTileType(enemies[id][0] / 12, (enemies[id][1] - 6 - 2) / 12);
                    }
                    if (((tUp == 0) || (tUp == 1)) &&
                            ((getTile(enemies[id][0] / 12, (enemies[id][1] - 1) / 12) == 3) ||
                            (getTile(enemies[id][0] / 12, (enemies[id][1] + 6 - 1) / 12) == 3)))
                    {
                        // Each step snaps x to the column centre and moves 2 px, so moving from
                        // one row centre to the next takes 6 ticks. The moved 12 x 12 box is
                        // tested against every other actor, and only an actor higher up blocks.
                        int newX = enemies[id][0] / 12 * 12 + (6);
                        int newY = enemies[id][1] - 2;
                        int i;
                        for (i = 0; i < enemies.length; i++)
                        {
                            if (!enemies[id].equals(enemies[i]))
                            {
                                if ((rectsOverlap(newX - 6, newY - 6, 12, 12,
                                        enemies[i][0] - 6, enemies[i][1] - 6, 12, 12)) == 1)
                                {
                                    if (enemies[id][1] > enemies[i][1])
                                    {
                                        // A blocked command becomes 0, so the next tick plans
                                        // again instead of pushing into the other actor.
                                        enemies[id][12] = 0;
                                        break;
                                    }
                                }
                            }
                        }
                        if (i == enemies.length)
                        {
                            enemies[id][0] = newX;
                            enemies[id][1] = newY;
                            // Mask 0xFE clears bit 0 and anything above the low byte; bit 1, the
                            // facing, is kept.
                            enemies[id][4] &= 0xFE;
                        }
                    }
                    else
                    {
                        enemies[id][12] = 0;
                    }
                }
                else if (enemies[id][12] == 8)
                {
                    // Down (8) when not held under code 4: stop at a type-2 cell 2 px below the
                    // bottom edge, or when none of three sample points lies on code 3, so a normal
                    // descent needs a ladder.
                    if (enemies[id][5] == 0)
                    {
                        if ((getTileType(enemies[id][0] / 12, (enemies[id][1] + 6 - 1 + 2) / 12) == 2) ||
                                ((getTile(enemies[id][0] / 12, (enemies[id][1] - 1) / 12) != 3) &&
                                (getTile(enemies[id][0] / 12, (enemies[id][1] + 6 - 1) / 12) != 3) &&
                                (getTile(enemies[id][0] / 12, (enemies[id][1] + 6) / 12) != 3)))
                        {
                            enemies[id][12] = 0;
                        }
                        else
                        {
                            int i;
                            int newX = enemies[id][0] / 12 * 12 + (6);
                            int newY = enemies[id][1] + 2;
                            // Only an actor further down blocks a descent.
                            for (i = 0; i < enemies.length; i++)
                            {
                                if (!enemies[id].equals(enemies[i]))
                                {
                                    if (rectsOverlap(newX - 6, newY - 6, 12, 12,
                                            enemies[i][0] - 6, enemies[i][1] - 6, 12, 12) == 1)
                                    {
                                        if (enemies[id][1] < enemies[i][1])
                                        {
                                            enemies[id][12] = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (i == enemies.length)
                            {
                                enemies[id][0] = newX;
                                enemies[id][1] = newY;
                                // Bit 0 marks a downward move; climbing clears it again.
                                enemies[id][4] |= 1;
                            }
                        }
                    }
                    else if (getTileType(enemies[id][0] / 12, (enemies[id][1] + 6 - 1 + 2) / 12) == 2)
                    {
                        enemies[id][12] = 0;
                    }
                    else
                    {
                        // Held under code 4, the actor may drop without code 3 below it; only a
                        // type-2 cell just below stops it.
                        int newX = enemies[id][0] / 12 * 12 + (6);
                        int newY = enemies[id][1] + 2;
                        int i;
                        for (i = 0; i < enemies.length; i++)
                        {
                            if (!enemies[id].equals(enemies[i]))
                            {
                                if ((rectsOverlap(newX - 6, newY - 6, 12, 12,
                                        enemies[i][0] - 6, enemies[i][1] - 6, 12, 12)) == 1)
                                {
                                    if (enemies[id][1] < enemies[i][1])
                                    {
                                        enemies[id][12] = 0;
                                        break;
                                    }
                                }
                            }
                        }
                        if (i == enemies.length)
                        {
                            enemies[id][0] = newX;
                            enemies[id][1] = newY;
                            enemies[id][4] |= 1;
                        }
                    }
                }
                else if (enemies[id][12] == 16)
                {
                    // Left (16): tLeft is the type 2 px beyond the left edge, -1 at the map edge
                    // so the move is refused. y snaps to the row centre so a walk stays on the
                    // grid, and only an actor further left blocks.
                    byte tLeft = -1;
                    if ((enemies[id][0] - (6) - 2) >= 0)
                    {
                        tLeft = getTileType((enemies[id][0] - 6 - 2) / 12, enemies[id][1] / 12);
                    }
                    if ((tLeft == 0) || (tLeft == 1))
                    {
                        int newX = enemies[id][0] - 2;
                        int newY = enemies[id][1] / 12 * 12 + (6);
                        int i;
                        for (i = 0; i < enemies.length; i++)
                        {
                            if (!enemies[id].equals(enemies[i]))
                            {
                                if ((rectsOverlap(newX - 6, newY - 6, 12, 12,
                                        enemies[i][0] - 6, enemies[i][1] - 6, 12, 12)) == 1)
                                {
                                    if (enemies[id][0] > enemies[i][0])
                                    {
                                        enemies[id][12] = 0;
                                        break;
                                    }
                                }
                            }
                        }
                        if (i == enemies.length)
                        {
                            enemies[id][0] = newX;
                            enemies[id][1] = newY;
                            // Mask 0xFD clears bit 1, turning the actor to face left; bit 0 is
                            // kept.
                            enemies[id][4] &= 0xFD;
                        }
                    }
                    else
                    {
                        enemies[id][12] = 0;
                    }
                }
                else if (enemies[id][12] == 32)
                {
                    // Right (32): the probe sits 2 px beyond the right edge (x+5+2) in the
                    // centre's row, and only an actor further right blocks.
                    byte tRight = getTileType((enemies[id][0] + 6 - 1 + 2) / 12, enemies[id][1] / 12);
                    if ((tRight == 0) || (tRight == 1))
                    {
                        int newX = enemies[id][0] + 2;
                        int newY = enemies[id][1];
                        int i;
                        for (i = 0; i < enemies.length; i++)
                        {
                            if (!enemies[id].equals(enemies[i]))
                            {
                                if (rectsOverlap(newX - 6, newY - 6, 12, 12,
                                        enemies[i][0] - 6, enemies[i][1] - 6, 12, 12) == 1)
                                {
                                    if (enemies[id][0] < enemies[i][0])
                                    {
                                        enemies[id][12] = 0;
                                        break;
                                    }
                                }
                            }
                        }
                        if (i == enemies.length)
                        {
                            enemies[id][0] = newX;
                            enemies[id][1] = newY;
                            // Bit 1 set means facing right; the vertical planners' search order,
                            // the idle frames and the trapped climb-out all read it.
                            enemies[id][4] |= 2;
                        }
                    }
                    else
                    {
                        enemies[id][12] = 0;
                    }
                }
                // Clamp the centre to half a tile inside the map on both axes; with mapSize[0] =
                // 20, x stays within 6..234.
                if (enemies[id][0] < (6))
                {
                    enemies[id][0] = (6);
                }
                else if (enemies[id][0] > mapSize[0] * 12 - (6))
                {
                    enemies[id][0] = mapSize[0] * 12 - (6);
                }
                if (enemies[id][1] < (6))
                {
                    enemies[id][1] = (6);
                }
                else if (enemies[id][1] > mapSize[1] * 12 - (6))
                {
                    enemies[id][1] = mapSize[1] * 12 - (6);
                }
                // Slot 5 is set when the top edge lies in the first 2 px of a row with code 4 at
                // either centre column. y is then pulled so the top edge sits on that row's top: y
                // = 43 gives top 37 in row 3, and y becomes 42.
                if ((((enemies[id][1] - (6)) % 12) < 2) && ((getTile((enemies[id][0] - 1) / 12, (enemies[id][1] - (6)) / 12) == 4) || (getTile(enemies[id][0] / 12, (enemies[id][1] - (6)) / 12) == 4)))
                {
                    enemies[id][1] = ((enemies[id][1] - (6)) / 12) * 12 + (6);
                    enemies[id][5] = 1;
                }
                else
                {
                    enemies[id][5] = 0;
                }
                // Slot 6 is set when any of four points (x-1 or x, with y-1 or y+5) lies on code
                // 3; touching code 3 also ends a fall (64).
                if ((getTile((enemies[id][0] - 1) / 12, (enemies[id][1] - 1) / 12) == 3) ||
                        (getTile(enemies[id][0] / 12, (enemies[id][1] - 1) / 12) == 3) ||
                        (getTile((enemies[id][0] - 1) / 12, (enemies[id][1] + 6 - 1) / 12) == 3) ||
                        (getTile(enemies[id][0] / 12, (enemies[id][1] + 6 - 1) / 12) == 3))
                {
                    enemies[id][6] = 1;
                    if (enemies[id][12] == 64)
                    {
                        enemies[id][12] = 0;
                    }
                }
                else
                {
                    enemies[id][6] = 0;
                }
                // Code 1 at the centre switches the actor to mode 2, which the reset block handles
                // in this same tick; any other cell returns it to mode 0.
                if (getTile(enemies[id][0] / 12, enemies[id][1] / 12) == 1)
                {
                    enemies[id][13] = 2;
                }
                else
                {
                    enemies[id][13] = 0;
                }
                // pick the animation frame
                if (enemies[id][12] == 0)
                {
                    // Idle frames: when held under code 4 or touching code 3, the last toggle
                    // value in slot 10 is reused, so the pose freezes. Otherwise frame 2 is used
                    // when bit 1 is clear and frame 0 when it is set.
                    if (enemies[id][5] == 1)
                    {
                        if ((enemies[id][4] & 2) == 0)
                        {
                            enemies[id][9] = 6 + (enemies[id][10] & 1);
                        }
                        else
                        {
                            enemies[id][9] = 11 + (enemies[id][10] & 1);
                        }
                    }
                    else if (enemies[id][6] == 1)
                    {
                        enemies[id][9] = 4 + (enemies[id][10] & 1);
                    }
                    else if ((enemies[id][4] & 2) == 0)
                    {
                        enemies[id][9] = 2;
                    }
                    else
                    {
                        enemies[id][9] = 0;
                    }
                }
                else if (enemies[id][12] == 4)
                {
                    // Each moving tick flips slot 10 between 0 and 1 and adds it to a base frame:
                    // 4 for vertical moves, 2 for left moves, 0 for right moves, and 6 or 11 while
                    // held under code 4.
                    enemies[id][10] = (enemies[id][10] + 1) & 1;
                    enemies[id][9] = 4 + enemies[id][10];
                }
                else if (enemies[id][12] == 8)
                {
                    if (enemies[id][5] == 1)
                    {
                        // Descending while held under code 4 uses frame 10, the same frame as
                        // falling and respawning.
                        enemies[id][9] = 10;
                    }
                    else
                    {
                        enemies[id][10] = (enemies[id][10] + 1) & 1;
                        enemies[id][9] = 4 + enemies[id][10];
                    }
                }
                else if (enemies[id][12] == 16)
                {
                    enemies[id][10] = (enemies[id][10] + 1) & 1;
                    if (enemies[id][5] == 0)
                    {
                        enemies[id][9] = 2 + enemies[id][10];
                    }
                    else
                    {
                        enemies[id][9] = 6 + enemies[id][10];
                    }
                }
                else if (enemies[id][12] == 32)
                {
                    enemies[id][10] = (enemies[id][10] + 1) & 1;
                    if (enemies[id][5] == 0)
                    {
                        enemies[id][9] = 0 + enemies[id][10];
                    }
                    else
                    {
                        enemies[id][9] = 11 + enemies[id][10];
                    }
                }
                else if (enemies[id][12] == 64) // falling
                {
                    enemies[id][9] = 10;
                }
                
                
                // A command ends when the centre lands exactly on a cell centre (both coordinates
                // 6 mod 12), so each command moves the actor a whole cell before planning runs
                // again.
                if (
                (enemies[id][0] % 12 == (6))
                        && (enemies[id][1] % 12 == (6)))
                {
                    // A fall that ends on a cell with any overlay traps the actor: it gets frame 8
                    // or 9 by facing, mode 1 and flag 2 on that cell, and the trapped timer and
                    // phase start from 0.
                    if ((enemies[id][12] == 64)
                            && (getHoleTimer(
                            enemies[id][0] / 12,
                            enemies[id][1] / 12) > 0))
                    {
                        if ((enemies[id][4] & 2) == 0)
                        {
                            enemies[id][9] = 8;
                        }
                        else
                        {
                            enemies[id][9] = 9;
                        }
                        enemies[id][13] = 1;
                        tileFlags[enemies[id][1] / 12][enemies[id][0] / 12] = 2;
                        enemies[id][14] = 0;
                        enemies[id][15] = 0;
                    }
                    enemies[id][12] = 0;
                }
            }
            else if (enemies[id][13] == 1)
            {
                // Phase 0 waits. A carried code-7 tile is released first: it is placed in the cell
                // above when that cell is code 0 with no overlay, and otherwise it is lost and
                // stats[8] is decremented.
                if (enemies[id][15] == 0)
                {
                    if (enemies[id][11] == 1)
                    {
                        enemies[id][11] = 0;
                        int tx = enemies[id][0] / 12;
                        int ty = enemies[id][1] / 12;
                        if ((getTile(tx, ty - 1) == 0) && (getHoleTimer(tx, ty - 1) == 0))
                        {
                            tileMap[ty - 1][tx] = 7;
                        }
                        else
                        {
                            stats[8]--;
                        }
                    }
                    // after a while try to climb out to a free side
                    if (++enemies[id][14] >= 40)
                    {
                        // Every 40 ticks the actor tries to leave. The cell above must be type 0
                        // and not code 4; then the side towards player[0] is tried first (left
                        // when its x is smaller), and the other side is tried after it.
                        enemies[id][14] = 0;
                        byte aboveTile = getTile(enemies[id][0] / 12, enemies[id][1] / 12 - 1);
                        byte aboveType = getTileType(enemies[id][0] / 12, enemies[id][1] / 12 - 1);
                        if ((aboveType == 0) && (aboveTile != 4))
                        {
                            byte upLeftType = getTileType(enemies[id][0] / 12 - 1, enemies[id][1] / 12 - 1);
                            byte upRightType = getTileType(enemies[id][0] / 12 + 1, enemies[id][1] / 12 - 1);
                            if (player[0] < enemies[id][0])
                            {
                                if ((upLeftType == 0) || (upLeftType == 1))
                                {
                                    // Leaving clears the cell's flag unless the cell holds code 1,
                                    // sets the facing to left (0) or right (2) and starts phase 1.
                                    // With no free side the timer runs another 40 ticks.
                                    if (getTile(enemies[id][0] / 12, enemies[id][1] / 12) != 1)
                                    {
                                        tileFlags[enemies[id][1] / 12][enemies[id][0] / 12] = 0;
                                    }
                                    enemies[id][4] = 0;
                                    enemies[id][15] = 1;
                                }
                                else if ((upRightType == 0) || (upRightType == 1))
                                {
                                    if (getTile(enemies[id][0] / 12, enemies[id][1] / 12) != 1)
                                    {
                                        tileFlags[enemies[id][1] / 12][enemies[id][0] / 12] = 0;
                                    }
                                    enemies[id][4] = 2;
                                    enemies[id][15] = 1;
                                }
                            }
                            else
                            {
                                if ((upRightType == 0) || (upRightType == 1))
                                {
                                    if (getTile(enemies[id][0] / 12, enemies[id][1] / 12) != 1)
                                    {
                                        tileFlags[enemies[id][1] / 12][enemies[id][0] / 12] = 0;
                                    }
                                    enemies[id][4] = 2;
                                    enemies[id][15] = 1;
                                }
                                else if ((upLeftType == 0) || (upLeftType == 1))
                                {
                                    if (getTile(enemies[id][0] / 12, enemies[id][1] / 12) != 1)
                                    {
                                        tileFlags[enemies[id][1] / 12][enemies[id][0] / 12] = 0;
                                    }
                                    enemies[id][4] = 0;
                                    enemies[id][15] = 1;
                                }
                            }
                        }
                    }
                }
                else if (enemies[id][15] == 1)
                {
                    // Phase 1 climbs 2 px per tick until the bottom edge enters a new row. From y
                    // = 42 the row (y+5)/12 changes from 3 to 2 at y = 30, six ticks later. Phase
                    // 2 or 3 follows by facing.
                    int startRow = (enemies[id][1] + 6 - 1) / 12;
                    enemies[id][1] -= 2;
                    enemies[id][14]++;
                    // Frames 4 and 5 alternate with the trapped timer's low bit during the climb.
                    enemies[id][9] = 4 + (enemies[id][14] & 1);
                    if (((enemies[id][1] + 6 - 1) / 12) != startRow)
                    {
                        if ((enemies[id][4] & 2) == 0)
                        {
                            enemies[id][15] = 2;
                        }
                        else
                        {
                            enemies[id][15] = 3;
                        }
                    }
                }
                else if (enemies[id][15] == 2)
                {
                    // Phase 2 steps left until the right edge (x+5) changes column; from x = 42
                    // that happens at x = 30, and the actor returns to mode 0.
                    int startCol = (enemies[id][0] + 6 - 1) / 12;
                    enemies[id][0] -= 2;
                    enemies[id][14]++;
                    enemies[id][9] = 2 + (enemies[id][14] & 1);
                    if (((enemies[id][0] + 6 - 1) / 12) != startCol)
                    {
                        enemies[id][13] = 0;
                        enemies[id][15] = 0;
                        // The code-4 hold and code-3 contact flags are recomputed here because the
                        // free-state code that normally sets them did not run while trapped.
                        if ((((enemies[id][1] - (6)) % 12) < 2) &&
                                ((getTile((enemies[id][0] - 1) / 12, (enemies[id][1] - (6)) / 12) == 4) ||
                                (getTile(enemies[id][0] / 12, (enemies[id][1] - (6)) / 12) == 4)))
                        {
                            enemies[id][1] = ((enemies[id][1] - (6)) / 12) * 12 + (6);
                            enemies[id][5] = 1;
                        }
                        else
                        {
                            enemies[id][5] = 0;
                        }
                        if ((getTile((enemies[id][0] - 1) / 12, (enemies[id][1] - 1) / 12) != 3) &&
                                (getTile(enemies[id][0] / 12, (enemies[id][1] - 1) / 12) != 3) &&
                                (getTile((enemies[id][0] - 1) / 12, (enemies[id][1] + 6 - 1) / 12) != 3) &&
                                (getTile(enemies[id][0] / 12, (enemies[id][1] + 6 - 1) / 12) != 3))
                        {
                            enemies[id][6] = 0;
                        }
                        else
                        {
                            enemies[id][6] = 1;
                        }
                    }
                }
                else if (enemies[id][15] == 3)
                {
                    // Phase 3 steps right until the left edge (x-6) changes column, from x = 42 in
                    // column 3 to x = 54 in column 4, then finishes like phase 2.
                    int startCol = (enemies[id][0] - 6) / 12;
                    enemies[id][0] += 2;
                    enemies[id][14]++;
                    enemies[id][9] = 0 + (enemies[id][14] & 1);
                    if (((enemies[id][0] - 6) / 12) != startCol)
                    {
                        enemies[id][13] = 0;
                        enemies[id][15] = 0;
                        if ((((enemies[id][1] - (6)) % 12) < 2) &&
                                ((getTile((enemies[id][0] - 1) / 12, (enemies[id][1] - (6)) / 12) == 4) ||
                                (getTile(enemies[id][0] / 12, (enemies[id][1] - (6)) / 12) == 4)))
                        {
                            enemies[id][1] = ((enemies[id][1] - (6)) / 12) * 12 + (6);
                            enemies[id][5] = 1;
                        }
                        else
                        {
                            enemies[id][5] = 0;
                        }
                        if ((getTile((enemies[id][0] - 1) / 12, (enemies[id][1] - 1) / 12) != 3) &&
                                (getTile(enemies[id][0] / 12, (enemies[id][1] - 1) / 12) != 3) &&
                                (getTile((enemies[id][0] - 1) / 12, (enemies[id][1] + 6 - 1) / 12) != 3) &&
                                (getTile(enemies[id][0] / 12, (enemies[id][1] + 6 - 1) / 12) != 3))
                        {
                            enemies[id][6] = 0;
                        }
                        else
                        {
                            enemies[id][6] = 1;
                        }
                    }
                }
                // Code 1 at the centre sends a trapped or climbing actor to mode 2, as in the free
                // state.
                if (getTile(enemies[id][0] / 12, enemies[id][1] / 12) == 1)
                {
                    enemies[id][13] = 2;
                }
            }
            // Contact test with the position in player[0..1], using an 8 x 8 px box ((sx-1)*2)
            // centred on each, smaller than a tile. It runs in both modes, but only while
            // player[8] is non-negative.
            int sx = 5;
            int sy = 5;
            if (
                    (player[8] >= 0)
                    && (rectsOverlap(
                    enemies[id][0] - (sx - 1),
                    enemies[id][1] - (sy - 1),
                    (sx - 1) * 2, (sy - 1) * 2,
                    player[0] - (sx - 1),
                    player[1] - (sy - 1),
                    (sx - 1) * 2, (sy - 1) * 2)) != 0)
            {
                player[8] = -1;
                player[10] = 0;
            }
            // reset the actor to its start position
            if (enemies[id][13] == 2)
            {
                // Reset: slot 8 becomes 1, so the next calls only run the respawn wait; a carried
                // tile is lost from stats[8]; position and flags return to their start values.
                // Slot 10 starts at 2 and counts to 6, so the wait lasts four calls with frame 10.
                enemies[id][8] = 1;
                if (enemies[id][11] == 1)
                {
                    stats[8]--;
                }
                enemies[id][0] = enemies[id][2];
                enemies[id][1] = enemies[id][3];
                enemies[id][4] = 0;
                enemies[id][5] = 0;
                enemies[id][6] = 0;
                enemies[id][7] = -1;
                enemies[id][9] = 10;
                enemies[id][10] = 2;
                enemies[id][11] = 0;
                enemies[id][13] = 0;
                // stats[1] gains 10 unless state is 4, while stats[10] counts every reset.
                if (state != 4)
                {
                    stats[1] += 10;
                }
                stats[10]++;
            }
            // Ground under both edges (neither type 0 nor 3) clears slot 16, so the head-standing
            // mark survives only while at least one edge is unsupported.
            byte leftType = getTileType((enemies[id][0] - 6) / 12, (enemies[id][1] + 6) / 12);
            byte rightType = getTileType((enemies[id][0] + 6 - 1) / 12, (enemies[id][1] + 6) / 12);
            if ((leftType != 0) && (leftType != 3) && (rightType != 0) && (rightType != 3))
            {
                enemies[id][16] = 0;
            }
        }
        else if (enemies[id][8] == 1)
        {
            // Respawn wait: slot 10 is incremented each call, and the actor returns to active play
            // once it reaches 6.
            if (++enemies[id][10] >= 6)
            {
                enemies[id][8] = 0;
            }
        }
    }

    /*
     * Keeps a tile-based game's level state and drives full-screen transitions, map loading and
     * saving, and map drawing. loadMap fills tileMap and mapSize either from the bundled map.bin
     * resource or from a record store entry. initLevel then reads that map to count key tiles, place
     * the player and enemies, fill tileFlags, and work out per-column landingRow and ladderTop
     * values. drawMap paints the visible window of 12-pixel tiles, shifted by the scroll in
     * camera[0]. updateTransition is called once per frame and paints one step of the requested
     * effect. Both drawing methods paint into graphics, so graphics must be set before either is called.
     */
  /**
   * Paints one frame of the transition in transition and returns -1 while it runs. On the frame
   * the effect ends it returns that effect's id. Each effect keeps its progress in transitionProgress.
   */
  public int updateTransition() {
        int finished = -1;
        
        // A request in nextTransition is latched only while transitionRunning is false. Latching sets it, so
        // later requests wait in nextTransition.
        if(!transitionRunning && nextTransition > -1) {
          transitionRunning = true;
          for(int i = 0; i < transitionProgress.length; i++) {
            transitionProgress[i] = 0;
          }
          transition = nextTransition;
          nextTransition = -1;
        }
        
        // Effect 0 closes two black bars toward the middle. The first call only sets up the bars;
        // each later call adds 12, so the sixth call reaches 60 and returns 0.
        if(transition == 0) {
          if(transitionProgress[0] == 0) {
            transitionProgress[1] = 0;
            transitionProgress[2] = 120;
            transitionProgress[0] = 1;
          } else {
            if(transitionProgress[0] == 1) {
              transitionProgress[1] += 12;
              transitionProgress[2] -= 12;

              if (transitionProgress[1] >= 60) {
                finished = transition;
              }
            }
          }
          graphics.setColor(colorBlack);
          // The top bar is transitionProgress[1] pixels tall; the bottom bar runs from transitionProgress[2] to the
          // 120-pixel edge.
          fillTileRect(graphics, 0, 0, 120, transitionProgress[1]);
          fillTileRect(graphics, 0, transitionProgress[2], 120, 120-transitionProgress[2]);
        } else if(transition == 1) {
          if(transitionProgress[0] == 0) {
            transitionProgress[1] = 60;
            transitionProgress[2] = 60;
            transitionProgress[0] = 1;
          } else {
            if(transitionProgress[0] == 1) {
              transitionProgress[1] -= 12;
              transitionProgress[2] += 12;
              if(transitionProgress[1] <= 0) {
                finished = transition;
              }
            }
          }
          graphics.setColor(colorBlack);
          fillTileRect(graphics, 0, 0, 120, transitionProgress[1]);
          fillTileRect(graphics, 0, transitionProgress[2], 120, 120-transitionProgress[2]);
        } else if(transition == 2) {
          // Effects 2 and 3 show a centred picture for 16 calls, then finish.
          transitionProgress[0]++;
          if (transitionProgress[0] >= 16) {
            finished = transition;
          }
          // Centres the image horizontally as (120 - width) / 2, using a shift.
          drawSprite(graphics, images[17*12+8], (120 - getImageWidth(images[17*12+8])) >> 1, 12*4);
          
        } else if(transition == 3) {
          transitionProgress[0]++;
          if (transitionProgress[0] >= 16) {
            finished = transition;
          }
          drawSprite(graphics, images[17*12+7], (120 - getImageWidth(images[17*12+7])) >> 1, 12*3+4);
          int score = scratch[6];
          // Digits are drawn right to left from x = 75, moving 10 pixels per digit. A score of 305
          // draws 5 at 75, 0 at 65 and 3 at 55. A score of 0 draws no digits.
          int x = 57+18;
          while (score > 0) {
            int digit = score%10;
            drawSprite(graphics, images[83+digit], x, 12*5+8);
            score /= 10;
            x -= 10;
          }
          
        } else if(transition == 4) {
          // Effect 4 fills background rows inward from the top and bottom edges. Call n draws n-1
          // rows at each edge, so the sixth call covers all 10 rows and ends the effect.
          for(int y=0; y<transitionProgress[0]; y++) {
            for(int x=0; x<10; x++) {
              drawSprite(graphics, backgroundTile, x*12, y*12);
              drawSprite(graphics, backgroundTile, x*12, (9-y)*12);
            }
          }
          transitionProgress[0]++;
          if (transitionProgress[0] > 5) {
            finished = transition;
          }
          
        } else if(transition == 5) {
          // Effect 5 draws a staircase of background tiles that shrinks by one column per row,
          // plus its mirror from the opposite corner. The staircase grows each call until
          // transitionProgress[0] reaches 10.
          int count = transitionProgress[0];
          for(int x=0; x<10; x++) {
            for(int y=count; y>=0; y--) {
              drawSprite(graphics, backgroundTile, y*12, x*12);
              drawSprite(graphics, backgroundTile, (10-y)*12, (9-x)*12);
            }
            count--;
          }
          transitionProgress[0]++;
          if (transitionProgress[0] >= 10) {
            finished = transition;
          }
          
        }
        
        // Clearing transition stops the effect, so later calls draw nothing until another
        // request is latched.
        if(finished > -1) {
          transition = -1;
        }
        
        return finished;
      }
  
  /*! Loads a level's map from the JAR, or a custom one from the record store.
   \param[in] level level to load
   */
  public void loadMap(int level) {
    // Clearing tileMap first means a failed load never leaves the previous level's map in place.
    tileMap = null;

    // Garbago prima di partire.
    System.gc();

    try {
      // Le mappe custom (level >= 100) stanno nel record store.
      if (level >= 100) {
        byte[] save = null;
        try {
          recordStore.reopen();
          save = recordStore.readBytes((level - 100) + 11);
        } catch (Exception ex2) {
          // A zero map size signals that the custom record could not be read.
          mapSize[0] = mapSize[1] = 0;
          recordStore.close();
          return;
        }
        recordStore.close();
        ByteArrayInputStream bais = new ByteArrayInputStream(save);
        input = new DataInputStream(bais);

        // Skips the format byte that saveMap writes before the size.
        input.readByte();
      } else {
        // map.bin holds a 4-byte offset for each level after a 2-byte header, so level 3 reads its
        // offset after skipping 14 bytes. The stream is then reopened, because skip only moves
        // forward, and skipped to that absolute offset.
        input = new DataInputStream(this.getClass().getResourceAsStream("/map.bin"));
        input.skip(2 + 4 * level);
        int offset = input.readInt();
        input.close();
        input = new DataInputStream(this.getClass().getResourceAsStream("/map.bin"));
        input.skip(offset);
      }

      // Leggo larghezza e altezza mappa.
      mapSize[0] = input.readShort();
      mapSize[1] = input.readShort();

      // Creo vettore per mappa.
      tileMap = new byte[mapSize[1]][ mapSize[0]];

      // Leggo la mappa e la riproduco su "tileMap".
      for (int y = 0; y < this.mapSize[1]; y++) {
        for (int x = 0; x < this.mapSize[0]; x++) {
          tileMap[y][x] = input.readByte();
        }
      }
      input.close();
      input = null;
      System.gc();
      return;
    } catch (Throwable t) {
      // A record or map that ends early also leaves a zero map size.
      mapSize[0] = mapSize[1] = 0;
      return;
    }
  }
  
  /**
   * Writes tileMap in the custom format loadMap reads: byte 1, then width, height and the rows. It
   * goes to record level + 11.
   */
  public void saveMap(int level) {
    try {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        output = new DataOutputStream(byteArray);

        output.writeByte(1);

        // Scrivo larghezza e altezza mappa.
        output.writeShort(mapSize[0]);
        output.writeShort(mapSize[1]);

        // Scrivo la mappa facendo uso di "tileMap".
        for (int y = 0; y < this.mapSize[1]; y++) {
          for (int x = 0; x < this.mapSize[0]; x++) {
            output.writeByte(tileMap[y][x]);
          }
        }

        // A record store failure is ignored, but the store is still closed below.
        try {
          recordStore.reopen();
          recordStore.saveBytes(level + 11, byteArray.toByteArray());
        } catch (Exception ex2) {
        }
        recordStore.close();
        byteArray.close();
        output.close();
        output = null;
        System.gc();
      return;
    } catch (Throwable t) {
      return;
    }
  }

  /**
   * Expects a map loaded by loadMap. Returns false unless exactly one tile 9 (the player) exists.
   */
  public boolean initLevel() {
    holeTimers = null;
    tileFlags = null;
    ladderTop = null;
    landingRow = null;
    System.gc();
    this.stats[6] = 0;
    this.stats[7] = 0;
    this.stats[8] = 0;
    this.stats[9] = 0;

    tileFlags = new byte[mapSize[1]][ mapSize[0]];
    holeTimers = new byte[mapSize[1]][ mapSize[0]];
    ladderTop = new byte[mapSize[1]][ mapSize[0]];
    landingRow = new byte[mapSize[1]][ mapSize[0]];

    for (int i = 0; i < mapSize[1]; i++) {
      for (int j = 0; j < mapSize[0]; j++) {
        // Resetto i dati.
        holeTimers[i][j] = 0;
        tileFlags[i][j] = 0;
        ladderTop[i][j] = -1;
        landingRow[i][j] = -1;
        
        // Tile 6 is counted only in the top row; tiles 7, 8 and 9 are counted anywhere.
        if(tileMap[i][j] == 6 && i == 0) {
          this.stats[9]++;
        } else if(tileMap[i][j] == 7) {
          this.stats[8]++;
        } else if(tileMap[i][j] == 8) {
          this.stats[7]++;
        } else if(tileMap[i][j] == 9) {
          this.stats[6]++;
        }
      }
    }

    // Controllo le sezioni essenziali per il gioco.
    if (this.stats[6] != 1)
      return false;

    // Sized from the tile-8 count, so the second pass fills every row exactly.
    enemies = new int[this.stats[7]][17];
    int enemyIndex = 0;

    // Inizializzo flags e enemies
    for (int i = 0; i < mapSize[1]; i++) {
      for (int j = 0; j < mapSize[0]; j++) {
        // Tiles 1 and 2 get flag 2, tile 3 gets flag 1 and tile 5 gets flag 3; all other tiles
        // keep 0.
        if (tileMap[i][j] == 1) {
          tileFlags[i][j] = 2;
        } else if (tileMap[i][j] == 2) {
          tileFlags[i][j] = 2;
        } else if (tileMap[i][j] == 3) {
          tileFlags[i][j] = 1;
        } else if (tileMap[i][j] == 5) {
          tileFlags[i][j] = 3;
        } else if (tileMap[i][j] == 8) {
          // Enemy

          enemies[enemyIndex][0] = 12 * j + 6; // X
          enemies[enemyIndex][1] = 12 * i + 6; // Y
          enemies[enemyIndex][2] = enemies[enemyIndex][0];
          enemies[enemyIndex][3] = enemies[enemyIndex][1];

          enemies[enemyIndex][4] = 0;
          enemies[enemyIndex][5] = 0;
          enemies[enemyIndex][6] = 0;
          enemies[enemyIndex][7] = -1;
          enemies[enemyIndex][8] = 0;
          enemies[enemyIndex][9] = 2;
          enemies[enemyIndex][10] = 0;
          enemies[enemyIndex][11] = 0;
          enemies[enemyIndex][13] = 0;
          enemies[enemyIndex][12] = 0;
          enemies[enemyIndex][16] = 0;
          // The spawn marker becomes empty tile 0, so only terrain stays in tileMap.
          tileMap[i][j] = 0;
          enemyIndex++;
        } else if (tileMap[i][j] == 9) {
          // Player
          player[0] = 12 * j + 6;
          player[1] = 12 * i + 6;
          player[2] = player[0];
          player[3] = player[1];
          
          tileMap[i][j] = 0;
        } else if (tileMap[i][j] == 10) {
          tileMap[i][j] = 0;
          
          if(state == 5) {
            if(stats[11] == 3) {
              tileMap[i][j] = 18;
            } else if (stats[11] == 5) {
              tileMap[i][j] = 17;
            } else if (stats[11] == 10) {
              tileMap[i][j] = 16;
              stats[11] = 0;
            }
          }
        }
      }
    }

    // Puts the player 60 pixels from the left edge, the middle of the 120-pixel view, before
    // clamping.
    this.camera[0] = this.player[0] - 60;
    this.camera[1] = 0;

    // Per ogni colonna calcolo landingRow e ladderTop.
    int m = 0;
    // Scans each column upward. Every cell that is not tile 1 or 2 stores the lowest row of its
    // open run, meaning the row just above the next tile 1 or 2 below it, or the bottom row if
    // there is none. With height 10 and a solid tile at row 7, rows 8-9 get 9 and rows 0-6 get 6.
    for (int i = 0; i < mapSize[0]; i++) {
      m = mapSize[1] - 1;
      for (int j = mapSize[1] - 1; j >= 0; j--) {
        if (tileMap[j][i] == 1 || tileMap[j][i] == 2) {
          m = j - 1;
        } else {
          landingRow[j][i] = (byte) m;
        }
      }
      // Every cell in a vertical run of tile 3 stores the row just above the run. If that row is
      // tile 1 or 2 it stores the run's top row instead, and a run starting at row 0 stores 0.
      for (int k = 0; k < mapSize[1]; k++) {
        if (tileMap[k][i] == 3) {
          if (k == 0) {
            ladderTop[k][i] = 0;
          } else if (tileMap[k - 1][i] == 1 || tileMap[k - 1][i] == 2) {
            ladderTop[k][i] = (byte) k;
          } else if (ladderTop[k - 1][i] < 0) {
            ladderTop[k][i] = (byte) (k - 1);
          } else {
            ladderTop[k][i] = ladderTop[k - 1][i];
          }
        }
      }
    }

    this.clampScroll();

    this.stats[4] = 0;
    return true;
  }

  /**
   * Draws 11 columns, one extra for partial scroll, by 10 rows. nc is the first visible column and
   * xt the pixel offset into it. With camera[0] = 30, columns 2-12 are drawn starting at x =
   * -6.
   */
  public void drawMap(int frame) {
    final int xt = (camera[0] % 12);
    final int nc = camera[0] / 12;
    graphics.setColor(colorBlack);
    // The background strip is rebuilt only when the level changes. Each level uses a block of 17
    // images starting at 25 + (stats[3]-1)*17, with two strip images that alternate.
    if(cacheStrip && stripTheme != stats[3]-1) {
      stripImage = Image.createImage(getWidth()+24, getHeight());
      Graphics grx = stripImage.getGraphics();
      for (int i=0; i<11; i++) {
        grx.drawImage(images[25 + (i%2) + (stats[3]-1)*17], i*12, 0, Graphics.TOP | Graphics.LEFT);
      }
      stripTheme = stats[3]-1;
    }
    try {
      // While state is 8 and subState is below 10, tiles 8 and 9 are drawn with their own
      // marker sprites. Table entries below 0 draw a black square.
      if (state == 8 && subState < 10) {
        if (stats[3] == 0) {
          int[] sprites = new int[]{-1, 0, 1, 2, 3, 4, 5, 6, 101, 100, -1, -1, -1, -1, -1, 10, 11, 12, 13, 14};
          for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 11; x++) {
              byte tile = getTile(x + nc, y);
              if (tile >= 0) {
                if (sprites[tile] < 0) {
                  fillTileRect(graphics, -xt % 12 + x * 12, y * 12, 12, 12);
                } else if (sprites[tile] == 100) {
                  drawSprite(graphics, images[119], -xt % 12 + x * 12, y * 12);
                } else if (sprites[tile] == 101) {
                  drawSprite(graphics, images[159], -xt % 12 + x * 12, y * 12);
                } else {
                  drawSprite(graphics, images[0 + sprites[tile]], -xt % 12 + x * 12, y * 12);
                }
              }
            }
          }
        } else {
          int[] sprites = new int[]{-1, 0, 1, 2, 3, 4, 5, 6, 101, 100, -1, -1, -1, 10, 11, 12, 13, 14, 15, 16};
          if(!cacheStrip) {
            for (int i=0; i<11; i++) {
              drawSprite(graphics, images[25 + (i%2) + (stats[3]-1)*17], -xt % 12 + i*12, 0);
            }
          } else
          drawSprite(graphics, stripImage, -xt, 0);
          for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 11; x++) {
              int tile = getTile(x + nc, y);
              if (tile >= 0) {
                if (tile == 0) {
                  // Empty cells alternate between tiles 13 and 14 by column parity.
                  tile = 13 + ((x + nc) & 1);
                }
                if (sprites[tile] < 0) {
                  fillTileRect(graphics, -xt % 12 + x * 12, y * 12, 12, 12);
                } else if (sprites[tile] == 100) {
                  drawSprite(graphics, images[119+20], -xt % 12 + x * 12, y * 12);
                } else if (sprites[tile] == 101) {
                  drawSprite(graphics, images[159+26], -xt % 12 + x * 12, y * 12);
                } else {
                  // Table values 10 and 11 draw nothing here.
                  if(sprites[tile] != 10 && sprites[tile] != 11) {
                    int ii = 15+(stats[3]-1)*17 + sprites[tile];
                    drawSprite(graphics, images[ii], -xt % 12 + x * 12, y * 12);
                  }
                }
              }
            }
          }
        }
      } else {
        if (stats[3] == 0) {
          int[] sprites = new int[]{-1, 0, 1, 2, 3, 4, 5, 6, -1, -1, 7, 8, 9, -1, -1, 10, 11, 12, 13, 14};
          for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 11; x++) {
              int tile = getTile(x + nc, y);
              if (tile >= 0) {
                if (tile == 0) {
                  tile = 13 + ((x + nc) & 1);
                  int tmp;
                  // A positive overlay picks tile 10 for 69 or up to 4, tile 11 for 68 or 5-8, and
                  // tile 12 for 67 or 9-12. For example, 6 gives tile 11.
                  if((tmp = getHoleTimer(x + nc, y)) > 0) {
                    if(tmp == 69 || tmp <= 4) {
                      tile = 10;
                    } else if(tmp == 68 || tmp <= 8) {
                      tile = 11;
                    } else if(tmp == 67 || tmp <= 12) {
                      tile = 12;
                    }
                  }
                } else if (tile == 5) {
                  // Tile 5 is shown as tile 1 while getFlag32 returns 0.
                  tile = getFlag32(x + nc, y) == 0 ? 1 : 5;
                } else if (tile == 6) {
                  // Tile 6 is drawn like empty background.
                  tile = 13 + ((x + nc) & 1);
                } else if (tile == 3 && getFlag16(x + nc, y) == 1) {
                  tile = 19;
                }

                // Level 0 skips cells whose table entry is negative.
                if (sprites[tile] >= 0) {
                  drawSprite(graphics, images[0 + sprites[tile]], -xt % 12 + x * 12, y * 12);
                }
              }
            }
          }
        } else {
          int[] sprites = new int[]{-1, 0, 1, 2, 3, 4, 5, 6, -1, -1, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
          if(!cacheStrip) {
            for (int i=0; i<11; i++) {
              drawSprite(graphics, images[25 + (i%2) + (stats[3]-1)*17], -xt % 12 + i*12, 0);
            }
          } else
          drawSprite(graphics, stripImage, -xt, 0);
          for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 11; x++) {
              int tile = getTile(x + nc, y);
              if (tile >= 0) {
                if (tile == 0) {
                  tile = 13 + ((x + nc) & 1);
                  
                  byte tmp;
                  if((tmp = getHoleTimer(x + nc, y)) > 0) {
                    if(tmp == 69 || tmp <= 4) {
                      tile = 10;
                    } else if(tmp == 68 || tmp <= 8) {
                      tile = 11;
                    } else if(tmp == 67 || tmp <= 12) {
                      tile = 12;
                    }
                  }
                  
                } else if (tile == 5) {
                  tile = getFlag32(x + nc, y) == 0 ? 1 : 5;
                } else if (tile == 6) {
                  tile = 13 + ((x + nc) & 1);
                } else if (tile == 3 && getFlag16(x + nc, y) == 1) {
                  tile = 19;
                }

                if(sprites[tile] != 10 && sprites[tile] != 11) {
                  int f = 15+(stats[3]-1)*17 + sprites[tile];
                  drawSprite(graphics, images[f], -xt % 12 + x * 12, y * 12);
                }
              }
            }
          }
        }
      }
    } catch (Exception exie) {
    }
    // Records the scroll position used while the cached strip is active.
    if(cacheStrip) {
      stripScroll = camera[0];
    }
  }

    /*
     * Provides the drawing, map lookup, menu, sound and lifecycle helpers for a game screen whose play
     * area is a fixed 120 by 120 pixel square, placed on the real display by offsetX and offsetY. Map
     * queries read per-cell byte grids sized by mapSize and return -1 outside the grid, so callers can
     * probe neighbours without their own bounds checks. MIDI data is read once from a resource into
     * soundData, and soundPlayers are built from it on demand. Only one player runs at a time, tracked by
     * currentSound. paint copies an off-screen buffer to the display and does nothing while holdPaint
     * is set.
     */
	/**
	 * The previous scroll position is saved into previousCamera, then camera[0] is kept within 6
	 * pixels of player[0] minus half the 120 pixel view, and clamped to the map. For example,
	 * with mapSize[0] = 28 the upper limit is (28 - 10) * 12 = 216, which keeps a 10-cell wide
	 * view inside the map. Vertical scroll is always forced to 0.
	 */
	public void clampScroll() {
		previousCamera[0] = camera[0];
		previousCamera[1] = camera[1];
        int vw = 120;
        int vc = vw/2;
        int maxMove = 6;
		if (camera[0] > player[0] - vc + maxMove) {
			camera[0] = player[0] - vc + maxMove;
		} else if (camera[0] < player[0] - vc - maxMove) {
			camera[0] = player[0] - vc - maxMove;
		}
		if (camera[0] < 0) {
			camera[0] = 0;
		} else if (camera[0] > (mapSize[0] - 10) * 12) {
			camera[0] = (mapSize[0] - 10) * 12;
		}
		camera[1] = 0;
	}

	public byte getTile(int x, int y) {
		return (x >= 0 && x < mapSize[0]
		&& y >= 0 && y < mapSize[1]) ? tileMap[y][x] : -1;
	}
	/**
	 * Maps stored cells to the tile that is drawn. A 5 shows as 1 while bit 5 of its flags is
	 * clear. A 6 shows as 0. A 3 with bit 4 set shows as 19. Cells outside the map give -1.
	 */
	public byte getDisplayTile(int x, int y) {
        byte ret = -1;
		if (x >= 0 && x < mapSize[0]
		&& y >= 0 && y < mapSize[1]) {
			if (tileMap[y][x] == 5) {
				ret = getFlag32(x, y) == 0 ? (byte) 1 : (byte) 5;
			} else if (tileMap[y][x] == 6) {
				ret = 0;
			} else if (tileMap[y][x] == 3 && getFlag16(x, y) == 1) {
				ret = 19;
			} else {
				ret = tileMap[y][x];
			}
		}
		return ret;
	}
	public byte getHoleTimer(int x, int y) {
		return (x >= 0 && x < mapSize[0]
		&& y >= 0 && y < mapSize[1]) ? holeTimers[y][x] : -1;
	}
	/**
	 * tileFlags packs the type in bits 0-1 and single flags in bit 4 (getFlag16) and bit 5
	 * (getFlag32).
	 */
	public byte getTileType(int x, int y) {
		return (x >= 0 && x < mapSize[0]
		&& y >= 0 && y < mapSize[1]) 
		? (byte) (tileFlags[y][x] & 0x03)
		: -1;
	}
	public byte getFlag16(int x, int y) {
		return (x >= 0 && x < mapSize[0]
		&& y >= 0 && y < mapSize[1]) 
		? (byte) ((tileFlags[y][x] >> 4) & 0x01)
		: -1;
	}
	public byte getFlag32(int x, int y) {
		return (x >= 0 && x < mapSize[0]
		&& y >= 0 && y < mapSize[1]) 
		? (byte) ((tileFlags[y][x] >> 5) & 0x01)
		: -1;
	}
	public byte getLadderTop(int x, int y) {
		return (x >= 0 && x < mapSize[0]
		&& y >= 0 && y < mapSize[1])
		? ladderTop[y][x]
		: -1;
	}
	public byte getLandingRow(int x, int y) {
		return (x >= 0 && x < mapSize[0]
		&& y >= 0 && y < mapSize[1])
		? landingRow[y][x] 
		: -1;
	}
	
	/**
	 * The box height is 4 plus 6 per "LINE" separator and 12 per text entry. For example, three
	 * entries and one separator give 46, so y0 = (120 - 46) / 2 = 37.
	 */
	public void drawMenu(String[] entries, int selected) {
		int height = 4;
		int len = entries.length;
		for (int i = 0; i < len; i++) {
			String txt = entries[i];
	    	if (txt.compareTo("LINE") == 0) {
				height += 6;
			} else {
				height += 12;
			}
		}
		int y0 = (120 - height) >> 1;
        graphics.setColor(colorYellow);
        fillTileRect(graphics, 6, y0, 108, height);
        graphics.setColor(colorWhite);
        fillTileRect(graphics, 8, y0 + 2, 104, height - 4);
		int y = y0 + 2;
		graphics.setColor(colorBlack);
		for (int i = 0; i < len; i++) {
			String txt = entries[i];
	    	if (txt.compareTo("LINE") == 0) {
				drawTileLine(graphics, 8, y + 3, 112, y + 3);
				y += 6;
			} else {
				int width = font.stringWidth(txt);
				drawText(graphics, txt, (120 - width) >> 1, y);
				// The arrow pair marks the selected entry. Each arrow moves 3 pixels outward when
				// its keyStates[2] mask bit is set, or when its counter is above 3 and odd.
				if (i == selected) {
					// frecce spostate verso l'esterno mentre il tasto e' premuto
					if ((keyStates[2] & 0x10010) != 0 || (keyStates[7] > 3 && (keyStates[7] & 1) != 0)) {
						drawSprite(graphics, images[94], 7, y);
					} else {
						drawSprite(graphics, images[94], 10, y);
					}
					if ((keyStates[2] & 0x40040) != 0 || (keyStates[8] > 3 && (keyStates[8] & 1) != 0)) {
						drawSprite(graphics, images[93], 101, y);
					} else {
						drawSprite(graphics, images[93], 98, y);
					}
				}
				y += 12;
			}
		}
	}
	/**
	 * The store is closed whether or not the read succeeded. The result combines the two bytes at
	 * positions index*2 and index*2+1, high byte first and the low byte unsigned, so 0xFF 0xFF
	 * gives -1, as does a record that cannot be read.
	 */
	public int readBestTime(int index) {
		int ret = -1;
        byte[] data = null;
        try {
            recordStore.reopen();
            data = recordStore.readBytes(10);
		} catch (Exception ex) {
		}
		recordStore.close();
		if (data != null)
			ret = (data[index * 2] << 8) + (data[index * 2 + 1] & 0xff);
		return ret;
	}
	/**
	 * Runs only once per resumePending activation, because it clears resumePending and countdown at the
	 * end. With pendingCommand from 6 to 11 the music is stopped; otherwise the current sound is
	 * replayed.
	 */
	public void updateSound() {
		if (!resumePending) return;
		if (state != 0) {
			if (pendingCommand >= 6 && pendingCommand <= 11) {
				playSound(-1, 1);
			} else {
				playSound(currentSound, animTick);
			}
		}
		if (state == 5 && subState == 10) {
			setSoftKeys("", res.getEntry("cmd.back"));
				menuState = 1;
				scratch[0] = 0;
				scratch[1] = camera[0];
				scratch[2] = 6;
				scratch[3] = 9;
				playSound(-3, 1);
			}
		countdown = 0;
		resumePending = false;
	}
	/**
	 * Stops, deallocates and closes the running player and frees its slot. currentSound returns to
	 * -1 only if every step succeeds.
	 */
	public void stopSound() {
		if (!sfxOn) return;
    	if (currentSound < 0) return;
		try {
			soundPlayers[currentSound].stop();
			soundPlayers[currentSound].deallocate();
			soundPlayers[currentSound].close();
			soundPlayers[currentSound] = null;
			System.gc();
			currentSound = -1;
		} catch (Exception ex) {
			System.out.println("ex stop sound: " + currentSound);
		}
	}
    
	/**
	 * The stream begins with an int that is skipped, followed by a length-prefixed block per
	 * sound. Each block adds 2 to scratch[3], shown as a percentage of imageTotal. For
	 * example, 40 out of 80 gives "50%". An exception ends loading at the failing index.
	 */
	public void loadSounds() {
    	int i = 0;
		try {
			input = new DataInputStream(getClass().getResourceAsStream("/snd.bin"));
			input.readInt();
            for (i = 0; i < soundPlayers.length; i++) {
                int size = input.readInt();
				soundData[i] = new byte[size];
                input.readFully(soundData[i]);
                scratch[3] += 2;
				messages[1] = "" + scratch[3] * 100 / imageTotal + "%";
				refreshScreen();
            }
            input.close();
            input = null;
            System.gc();
		} catch (Exception ex) {
    		System.out.println("ex read sound: " + i + ": " + ex.getMessage());
		}
	}
	/**
	 * Only indices below 4 loop forever. If creation fails the slot keeps its old content, and
	 * playSound's outer handler catches the failed start.
	 */
	public void loadPlayer(int i) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(soundData[i]);
				soundPlayers[i] = Manager.createPlayer(bais, "audio/midi");
				// loop infinito solo per i primi quattro brani
				if (i < 4) {
					soundPlayers[i].setLoopCount(-1);
				} else {
					soundPlayers[i].setLoopCount(1);
				}
			} catch (Exception ex) {
			}
	}
	/**
	 * Riproduce una musica MIDI
	 * @param sound numero musica da riprodurre (negativo: ferma la musica)
	 * @param loops ignorato
	 */
    public void playSound(int sound, int loops) {
		if (!sfxOn) return;
		if (sound < 0) {
			stopSound();
			return;
		}
		// i brani pari vengono sostituiti dal successivo
		if ((sound % 2) != 1 && sound < 18) {
			sound++;
		}
        if (sound == 15) return;
        if (sound == 17) return;
        if (sound == 18) return;
        if (sound == 19) return;
        try {
            // The previous player is released before the new one is built, with short pauses
            // around the start. currentSound is updated only after start succeeds.
            stopSound();
		    try {
		        Thread.sleep(100);
		    } catch (Exception ex) {
		    }
            loadPlayer(sound);
			soundPlayers[sound].start();
			try {
			    Thread.sleep(100);
			} catch (Exception ex) {
			}
            currentSound = sound;
        } catch (Exception ex) {
			System.out.println("ex play sound " + sound + ": " + ex.getMessage());
		}
    }	
	public void tick() {
		if (!showTimer) return;
	}
	/**
	 * Returns 1 or 0. The comparisons are strict, so rectangles that only touch do not overlap.
	 * For example, x1 = 0, w1 = 10 and x2 = 10 give 0.
	 */
	public int rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return (x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1) ? 1 : 0;
    }
	/**
	 * Four black copies offset by one pixel form the outline under the white text.
	 */
	public void drawOutlinedText(String text, int x, int y) {
		graphics.setColor(colorBlack);
		drawText(graphics, text, x - 1, y);
		drawText(graphics, text, x + 1, y);
		drawText(graphics, text, x, y - 1);
		drawText(graphics, text, x, y + 1);
		graphics.setColor(colorWhite);
		drawText(graphics, text, x, y);
	}
	/**
	 * Creates a string with the specified length, padding numbers with leading 0s
	 * @param number the number to format
	 * @param i the width desired
	 * @return the formatted string
	 */
	public String padNumber(int number, int i) {
		// For example, padNumber(42, 5) builds "0000000042" and returns its last five characters,
		// "00042".
		StringBuffer padding = new StringBuffer("00000000");
		String s = padding.insert(padding.length(), number).toString();
		return s.substring(s.length() - i);
	}
	public void drawSprite(Graphics g, Image image, int x, int y) {
		// Multiplying by 120 and dividing by 120 leaves in-range values unchanged, so only the
		// offsets move the drawing.
		g.drawImage(image, offsetX + x * 120 / 120, offsetY + y * 120 / 120, Graphics.LEFT | Graphics.TOP);
	}
	public void fillTileRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(offsetX + x * 120 / 120,
		offsetY + y * 120 / 120,
		w * 120 / 120, h * 120 / 120);
	}
	public void drawTileRect(Graphics g, int x, int y, int w, int h) {
		g.drawRect(offsetX + x * 120 / 120,
		offsetY + y * 120 / 120,
		w * 120 / 120, h * 120 / 120);
	}
	public void drawTileLine(Graphics g, int x, int y, int x2, int y2) {
		g.drawLine(offsetX + x * 120 / 120,
		offsetY + y * 120 / 120,
		offsetX + x2 * 120 / 120,
		offsetY + y2 * 120 / 120);
	}
	public void clearScreen(Graphics g) {
		g.setColor(colorBlack);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
	/**
	 * Paints black bands above, below, left and right of the 120x120 area. It then draws
	 * frameImage at the top and 10 pixels plus barHeight above the bottom.
	 */
	public void drawBorders(Graphics g) {
    	g.setColor(colorBlack);
    	g.fillRect(0, 0, getWidth(), offsetY);
    	g.fillRect(0, offsetY + 120, getWidth(), getHeight() - offsetY - 120);
    	g.fillRect(0, 0, offsetX, getHeight());
    	g.fillRect(offsetX + 120, 0, offsetX, getHeight());
    	if (frameImage == null) return;
        g.drawImage(frameImage, getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(frameImage, getWidth() / 2, getHeight() - 10 - barHeight, Graphics.HCENTER | Graphics.TOP);
	}
	public void drawText(Graphics g, String string, int i, int j) {
		g.drawString(string, offsetX + i * 120 / 120,
		offsetY + j * 120 / 120, Graphics.LEFT | Graphics.TOP);
	}
	public void setSoftKeys(String status1, String status2) {
		setCommand(0, status1);
		setCommand(1, status2);
	}
	public int getImageWidth(Image i1) {
		return i1.getWidth();
	}
	public static int rgb(int r, int g, int b) {
		// Each channel is masked to 8 bits before packing. For example, rgb(255, 255, 0) gives
		// 0xFFFF00.
		return ((r & 255) << 16) + ((g & 255) << 8) + (b & 255);
	}
	/**
	 * pauseRequested is raised only in state 5 with subState 10; key state is always reset so no key stays
	 * held.
	 */
	public void hideNotify() {
		if (state == 5 && subState == 10) {
			pauseRequested = true;	
		}
		resetKeyState();
	}
	/**
	 * The host calls it when the canvas is shown again; resumePending lets updateSound resume once.
	 */
	public void showNotify() {
		resumePending = true;
	}
	public void paint(Graphics g) {
		if (buffer == null) return;
		// holdPaint starts true, so nothing reaches the display until it is cleared.
		if (holdPaint) return;
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);		
	}
	/**
	 * Music stops first. When dying is set, imagesReloaded is raised and loadImageBlock(99, 0, 0) runs
	 * before the MIDlet is destroyed.
	 */
	public void exitGame() {
        stopSound();
		if (dying) {
			imagesReloaded = true;
			loadImageBlock(99, 0, 0);
		}
		// The host does not call destroyApp after notifyDestroyed, so the loop is ended here.
		quit = true;
		LodeRunner.getInstance().notifyDestroyed();
	}
}
