/*
 * Runs the game's main loop on a canvas with soft keys: it picks a localized text file, sizes the
 * play area, loads saved settings and images, then repeatedly polls keys, switches state, updates,
 * draws and paces each frame to about 100 ms. State changes are two-step: code stores a requested
 * value in mode, and setupState() applies it on the next pass by resetting shared scratch data,
 * loading what the state needs and copying mode into state. Images come from packed .bin resources
 * into one shared array, using index ranges per block, with a percentage shown on screen while
 * loading. Settings persist in a record store under small integer keys.
 */
import com.siemens.mp.media.Player;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas
extends SoftKeyCanvas {
    public boolean quit = false;
    public boolean active = true;
    public boolean extendedMenu = false;
    public boolean animate = true;
    public boolean paused = false;
    public boolean dying = false;
    public boolean bonusActive = false;
    public Image spareImage;
    public int selection = -1;
    public boolean frameReady = true;
    public boolean tallScreen;
    public boolean inTransition = false;
    public boolean hidden = false;
    public boolean dirty = true;
    public boolean dirty3 = true;
    public boolean showTimer = true;
    public boolean firstRun = true;
    public byte[][] levelData2;
    private Player[] players;
    private int currentSound = -1;
    public static ResourceLoader res;
    public static String[] instructionLines = null;
    public static int retryCount = 0;
    public static int scrollWindow = 6;
    public boolean keepBackdrop;
    public int frameCount = 0;
    /**
     * Shared left and top offsets that centre a 120-pixel square play area; set once in run().
     */
    public static int offsetX;
    public static int offsetY;
    public final int colorBlack = GameCanvas.rgb(0, 0, 0);
    public final int colorYellow = GameCanvas.rgb(255, 255, 0);
    public final int colorWhite = GameCanvas.rgb(255, 255, 255);
    public final int colorRed = GameCanvas.rgb(255, 0, 0);
    public final int colorLightBlue = GameCanvas.rgb(147, 201, 255);
    public RecordStoreHelper recordStore;
    public Graphics graphics;
    public int playerCol;
    public int playerDir;
    public int playerRow;
    public DataInputStream input;
    public DataOutputStream output;
    public InputStream inputStream;
    public Image[] images;
    public Image logoImage;
    public Image loadingImage;
    public Image frameImage;
    public int animTick;
    public int gameSpeed = 1;
    public int pendingCommand = -1;
    public Font font;
    public boolean busy;
    public int menuState;
    public int displayValue;
    /**
     * Frame timing in milliseconds: [0] is the previous frame's start, [1] the current one, and
     * [2] an extra one-off delay that the loop busy-waits and then clears.
     */
    public long[] timers = new long[]{0L, 0L, 0L};
    /**
     * Input state rebuilt every frame: [0] current key bits, [1] the previous frame's bits, [2]
     * bits newly pressed this frame, and [3] to [10] counts of consecutive frames that a given
     * mask has stayed held.
     */
    public int[] keyStates = new int[11];
    /**
     * Requested next state; -1 means nothing pending, and setupState() copies it into state and
     * resets it to -1.
     */
    public int mode;
    public int state;
    public int subState;
    public int nextState = -1;
    public int lastDirection = -1;
    public int lastCommand;
    public boolean cheatEnabled = false;
    public Random random = new Random();
    public boolean sfxOn = true;
    public byte difficulty;
    public int cursorRow;
    public int[] bonusScores = new int[8];
    public int[] levelData;
    public byte[] boardBackup;
    public String[] messages = new String[2];
    public int[] inventory = new int[8];
    public int[] stats = new int[13];
    public int highestLevel;
    public int levelCount;
    public boolean[] levelCleared = new boolean[80];
    public boolean[] powerUps = new boolean[5];
    public byte gameMode;
    public short[] mapSize = new short[2];
    public byte[][] tileMap;
    public byte[][] enemyTiles;
    public byte[][] tileFlags;
    public byte[][] leftSupport;
    public byte[][] ceilingIndex;
    public int[] playerPos = new int[2];
    public int[] exitPos = new int[2];
    public int[] counters = new int[17];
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
     */
    public final int[] imageCounts = new int[]{46, 61, 46, 17, 17, 17, 17, 27, 1, 1, 1};
    public int cachedLevel = -1;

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
        this.logoImage = null;
        System.gc();
        try {
            // Missing title or frame images are ignored, so drawing code must cope with these
            // fields being null.
            this.logoImage = Image.createImage("/title_back.png");
            if (this.tallScreen) {
                this.frameImage = Image.createImage("/frame.png");
            }
        }
        catch (Throwable throwable) {
        }
        this.loadingImage = null;
        System.gc();
        this.menuState = 0;
        this.busy = false;
        this.font = Font.getFont(64, 0, 8);
        this.graphics.setFont(this.font);
        this.mode = 0;
        // mode is 0 here, so this call only loads the loading image before mode 1 is requested for
        // after the data load.
        this.setupState();
        this.mode = 1;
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
            this.hidden = false;
            // Applies any state change requested during the last frame before updating, so
            // update() and renderState() always see a set-up state.
            this.setupState();
            this.update();
            this.frameReady = true;
            // State 0 and screens that set keepBackdrop keep the previous frame's pixels instead
            // of being cleared.
            if (this.state != 0 && !this.keepBackdrop && this.frameReady) {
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
                this.lastCommand = this.updateTransition();
            }
            catch (Exception exception) {
            }
            this.drawBorders(this.graphics);
            this.paintSoftKeys(this.graphics);
            this.updateSound();
            if (this.frameReady) {
                // dirty is held false only while the repaint is serviced, so paint code can tell a
                // loop-driven repaint from a system one.
                this.dirty = false;
                this.repaint();
                this.serviceRepaints();
                this.dirty = true;
            }
            // Any requested extra delay is spent in a busy wait and then cleared, so it applies to
            // one frame only.
            if (this.timers[2] > 0L) {
                long oldTime = System.currentTimeMillis();
                while (oldTime + this.timers[2] > System.currentTimeMillis()) {
                }
                this.timers[2] = 0L;
            }
            this.timers[1] = this.timers[1] = System.currentTimeMillis();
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
            this.timers[0] = this.timers[1];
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
                // difficulty 1, 6 and 8 zero, 10 a 160-byte table of -1, and 7 a level count of
                // 60.
                this.recordStore.saveBoolean(2, true);
                if (this.extendedMenu) {
                    this.recordStore.saveBoolean(3, true);
                    this.recordStore.saveBoolean(4, true);
                }
                this.recordStore.saveByte(5, (byte) 1);
                this.recordStore.saveInt(6, 0);
                byte[] controlBytes = new byte[160];
                for (int i = 0; i < controlBytes.length; ++i) {
                    controlBytes[i] = -1;
                }
                this.recordStore.saveBytes(10, controlBytes);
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
                this.dirty3 = this.recordStore.readBoolean(3);
                this.showTimer = this.recordStore.readBoolean(4);
                // With the extended menu the saved values are applied through tick() before the
                // remaining settings are read.
                this.tick();
            }
            this.difficulty = this.recordStore.readByte(5);
            this.displayValue = this.recordStore.readInt(6);
            this.highestLevel = this.recordStore.readInt(8);
            this.levelCount = this.recordStore.readInt(7);
        }
        catch (Exception exception) {
        }
        this.recordStore.close();
        this.images = new Image[224];
        // Progress denominator: 224 image slots plus 38 gives 262, so after block 0's 46 images
        // the screen shows 46*100/262 = 17%.
        int totalImageCount = this.images.length + 38;
        // With animate set, every block except 7 is loaded now, each starting where the last one's
        // count ended; otherwise only block 0 is loaded and its own count is the denominator.
        if (this.animate) {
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
        this.players = new Player[20];
        this.levelData2 = new byte[20][];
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
        int index = 0;
        String[] files = new String[]{"menu", "classic", "arrange", "map1", "map2", "map3", "map4"};
        // bonusScores[3] is the running image counter and imageTotal the shared denominator; the
        // progress display reads both.
        this.bonusScores[3] = progress;
        GameCanvas.imageTotal = total;
        if (block == 99) {
            // release every image, updating the progress display as it goes
            GameCanvas.imageTotal = this.images.length;
            this.bonusScores[3] = 0;
            // Clears one slot per step and redraws, so the progress counter runs from 0 up to the
            // array length.
            while (this.bonusScores[3] < this.images.length) {
                this.images[this.bonusScores[3]] = null;
                System.gc();
                this.refreshScreen();
                this.bonusScores[3]++;
            }
            return;
        }
        try {
            if (block < 7) {
                this.messages[1] = this.bonusScores[3] * 100 / GameCanvas.imageTotal + "%";
                this.refreshScreen();
                // Without animate, the classic and arrange sets (blocks 1 and 2) replace each
                // other rather than both staying in memory.
                if (block == 2 && !this.animate) {
                    this.unloadImages(1);
                }
                if (block == 1 && !this.animate) {
                    this.unloadImages(2);
                }
                this.input = new DataInputStream(this.getClass().getResourceAsStream("/" + files[block] + ".bin"));
                // Without animate, loading one map set (blocks 3 to 6) frees the other three
                // first.
                if (block > 2 && !this.animate) {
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
                    this.bonusScores[3]++;
                    this.messages[1] = this.bonusScores[3] * 100 / GameCanvas.imageTotal + "%";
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
     * current difficulty: 1 when difficulty is 0, otherwise 2.
     */
    public void unloadImages(int n) {
        if (n == 50) {
            n = this.difficulty == 0 ? 1 : 2;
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
     * follows the same paint steps and dirty handling as run().
     */
    public void refreshScreen() {
        this.renderState();
        this.drawBorders(this.graphics);
        this.paintSoftKeys(this.graphics);
        this.dirty = false;
        this.repaint();
        this.serviceRepaints();
        this.dirty = true;
    }

    /**
     * Applies the pending mode: it clears shared scratch data, then prepares that state by setting
     * soft-key labels, music and stats and loading data, and finally makes it the current state.
     * If anything throws, mode is left unchanged, so the same setup runs again on the next call.
     */
    public void setupState() {
        if (this.mode < 0) {
            return;
        }
        try {
            this.menuState = 0;
            this.subState = 0;
            int i = 0;
            while (i < this.bonusScores.length) {
                this.bonusScores[i] = 0;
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
            if (this.mode != 0) {
                // Every state except the first loading one starts with a call playing sound -1,
                // before any state-specific sound is chosen.
                this.playSound(-1, 1);
            }
            if (this.mode == 0) {
                this.loadingImage = Image.createImage("/loading.png");
            } else if (this.mode == 1) {
                this.bonusScores[0] = 0;
                this.stats[1] = 0;
                // A saved level index outside 0 to levelCount-1 is reset to the first level.
                if (this.stats[2] < 0 || this.stats[2] >= this.levelCount) {
                    this.stats[2] = 0;
                }
                this.setStatusLines("", GameCanvas.res.getEntry("cmd.exit"));
                this.playSound(0 + this.difficulty, 1);
            } else if (this.mode == 2) {
                this.setStatusLines("", GameCanvas.res.getEntry("cmd.back"));
            } else if (this.mode == 3) {
                // Starting a run sets stats[0] to 3 and clears the counters in 1, 11 and 12.
                this.stats[0] = 3;
                this.stats[1] = 0;
                this.stats[12] = 0;
                this.stats[11] = 0;
                this.bonusScores[2] = 1;
                this.setStatusLines("", GameCanvas.res.getEntry("cmd.back"));
            } else if (this.mode == 4) {
                if (this.difficulty == 0) {
                    this.stats[3] = 0;
                } else {
                    // Sets a four-step cycle that moves every 15 levels, e.g. level 37 gives 37/15
                    // = 2, 2%4 = 2, plus 1 = 3; difficulty 0 always uses 0.
                    this.stats[3] = 1 + this.stats[2] / 15 % 4;
                }
                this.setStatusLines("", "");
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
            } else if (this.mode == 5) {
                if (this.difficulty == 0) {
                    this.stats[3] = 0;
                } else {
                    this.stats[3] = 1 + this.stats[2] / 15 % 4;
                }
                this.stats[10] = 0;
                this.setStatusLines("", "");
            } else if (this.mode == 6) {
                this.playSound(10 + this.difficulty, 1);
                this.setStatusLines(GameCanvas.res.getEntry("cmd.retry"), GameCanvas.res.getEntry("cmd.title"));
            } else if (this.mode == 7) {
                this.playSound(12 + this.difficulty, 1);
                this.setStatusLines("", "");
                // After the last available level: at 60 the count rises to 80 and is saved under
                // key 7; at 80, highestLevel becomes 81 and 80 is saved under key 8.
                if (this.highestLevel == this.levelCount) {
                    this.bonusScores[0] = 1;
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
                        this.highestLevel = 81;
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
            } else if (this.mode == 8) {
                if (this.difficulty == 0) {
                    this.stats[3] = 0;
                } else {
                    this.stats[3] = 1;
                }
                // Frees the current level's tables before probing, since every loadMap call below
                // rebuilds them.
                this.enemies = null;
                this.tileMap = null;
                this.tileFlags = null;
                this.enemyTiles = null;
                this.leftSupport = null;
                this.ceilingIndex = null;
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
                this.playerPos[0] = 0;
                this.playerPos[1] = 0;
                this.exitPos[0] = 0;
                this.exitPos[1] = 0;
                this.playerRow = this.playerPos[0] / 12;
                this.playerCol = this.playerPos[0] % 12;
                this.playerDir = 0;
                this.tileMap = new byte[this.mapSize[1]][this.mapSize[0]];
                this.bonusScores[0] = 5;
                this.bonusScores[1] = 5;
                this.bonusScores[3] = 1;
                this.setStatusLines(GameCanvas.res.getEntry("cmd.play"), GameCanvas.res.getEntry("cmd.menu"));
            }
            // Only once setup has finished without error does the requested mode become the state,
            // and the request is cleared.
            this.state = this.mode;
            this.mode = -1;
        }
        catch (Throwable t) {
        }
    }

}
