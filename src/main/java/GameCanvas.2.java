/*
 * Runs one frame of a tile-based game's screens through update(), a state machine keyed on
 * lastState. Its states cover the main menu, an options list with a scrolling instructions page,
 * level selection, a replayed demo, normal play with an intro pan and a pause menu, two end
 * screens and a level editor, each split further by subState and menuState. Input arrives through
 * actorTimers as bit masks: slot 0 holds the keys down this frame, slot 2 the keys newly pressed,
 * and slots 3 to 10 count how long each mask has been held. Handlers answer by writing mode and
 * nextState, loading or unloading image blocks, saving settings and records through recordStore,
 * and changing the shared tile grids. bonusScores is scratch space reused by every state, so its
 * meaning depends on the state that last wrote it.
 */
import com.siemens.mp.media.Player;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends SoftKeyCanvas
{
  public boolean dying = false;
  public boolean running = true;
  public boolean extendedMenu = false;
  public boolean active = true;
  public boolean dirty = false;
  public boolean loaded = false;
  public Image logoImage;
  public int currentStage = -1;
  public boolean firstRun = true;
  public boolean started;
  public boolean hidden = false;
  public boolean busy = false;
  public boolean animate = true;
  public boolean showTimer = true;
  public boolean frameReady = true;
  public byte[][] levelData2;
  private Player[] players;
  private int currentSound = -1;
  /**
   * Shared text source, static across instances; update reads command labels and instruction text
   * from it by key and also uses it to wrap text.
   */
  public static ResourceLoader strings;
  /**
   * Wrapped instruction lines. The options screen builds them on first use and they are kept
   * afterwards because the field is static.
   */
  public static String[] instructionLines = null;
  /**
   * Index of the first instruction line shown. Opening the page resets it to 0, and the pager
   * keeps it within 0 to instructionLines.length - scrollWindow.
   */
  public static int retryCount = 0;
  /**
   * Page height used to cap the scroll offset; with 20 wrapped lines the offset stops at 14.
   */
  public static int scrollWindow = 6;
  public boolean hidden2;
  public RecordStoreHelper recordStore;
  public Image[] images;
  public Font font;
  /**
   * Sub-screen inside a state. In play, 0 is running, 1 the pause menu, 2 free look, 3 the view
   * returning and 4 quit confirmation; in the editor, 0 is editing and 1 to 3 are its menu and
   * slot browsers.
   */
  public int menuState;
  /**
   * Best stats[1] value so far; each save path writes it to record 6 only when stats[1] is larger.
   */
  public int displayValue;
  /**
   * Only slot 2 is written in this code, set to 2500 when a level is finished.
   */
  public long[] timers = { 0, 0, 0 };
  /**
   * Input bits and hold counters: [1] previous keys, [0] current keys, [2] newly pressed keys, and
   * [3] to [10] frame counts for the masks 0x10000, 0x40000, 0x20000, 0x80000, 0x10010, 0x40040,
   * 0x20004 and 0x80100 in that order.
   */
  public int[] actorTimers = new int[11];
  /**
   * Requested screen, written by update and never read back in it.
   */
  public int mode;
  /**
   * Selects which screen update runs; 0 is treated as 1.
   */
  public int lastState;
  public int subState;
  /**
   * Requested follow-up state, written by update and never read in it; -1 at start.
   */
  public int nextState = -1;
  /**
   * Last chosen command index, compared with fixed numbers 0, 2, 3, 4 and 5 by the handlers that
   * wait for one.
   */
  public int lastCommand;
  /**
   * While set, most handlers ignore key input and wait for lastCommand instead, clearing this flag
   * once a command arrives.
   */
  public boolean cheatEnabled = false;
  public Random random = new Random();
  public boolean sfxOn = true;
  /**
   * 0 or 1. It is flipped by XOR on the options screen, added to sound indices, and used to choose
   * image block 1 or 2.
   */
  public byte difficulty;
  public int cursorRow;
  /**
   * Per-state scratch: cursors, one-frame shifts, speeds, counters and flags, reassigned when a
   * state starts.
   */
  public int[] bonusScores = new int[8];
  /**
   * Used two ways. In the demo it is a key-bit sequence indexed by the frame counter stats[4]; in
   * the editor each entry 0 to 9 is a slot marker, where a nonzero entry n means loadMap(100 + n)
   * has something to load.
   */
  public int[] levelData;
  /**
   * Row-major copy of tileMap with mapSize[0] bytes per row. It is taken before the editor
   * previews or test-plays a map and copied back afterwards.
   */
  public byte[] boardBackup;
  public String[] messages = new String[2];
  /**
   * Shared counters: [0] set to 3 before a test play, [1] compared with displayValue, [2] current
   * level index, [3] bonus index 0 to 4, [4] play frame count, [5] stored frame record for the
   * level, [8] one-shot trigger, [10] added into the tile-15 rule.
   */
  public int[] stats = new int[13];
  /**
   * Kept in record 8; raised by one when a level without a stored record is finished.
   */
  public int highestLevel;
  public int levelCount;
  /**
   * One flag per level index. The first load of a level sets its flag and plays the intro pan;
   * later loads skip the pan.
   */
  public boolean[] levelCleared = new boolean[80];
  /**
   * Indexed by stats[3] or by the 15-level bonus index, both 0 to 4. The first unlock of an index
   * chooses mode 4 and later ones mode 5.
   */
  public boolean[] powerUps = new boolean[5];
  /**
   * [0] is the column count and [1] the row count; every tile grid here is indexed [row][col]
   * within these bounds.
   */
  public short[] mapSize = new short[2];
  public byte[][] tileMap;
  /**
   * Per-cell countdown. When a positive count reaches 0, that cell is reset to tile 1 with flags
   * 2.
   */
  public byte[][] enemyTiles;
  public byte[][] tileFlags;
  public byte[][] tileBuffer;
  /**
   * Slot 0 is moved as a horizontal view offset by the intro pan and by free look, clamped to 0 up
   * to 12 * (mapSize[0] - 10).
   */
  public int[] playerPos = new int[2];
  /**
   * Copy of playerPos taken before each view move, so the value before the move stays available.
   */
  public int[] previousPos = new int[2];
  /**
   * Slots 4 to 12 and 16 are reset at every level start. Slot 8 below 0 stops enemy updates and
   * the pause key. Slots 2 and 3 divided by 12 give a cell column and row.
   */
  public int[] actorState = new int[17];
  /**
   * Only its length is used here, as the number of updateActor calls per frame.
   */
  public int[][] enemies;
  /**
   * Image count for each block index passed to loadImageBlock; block 0 holds 46 images and blocks
   * 3 to 6 hold 17 each.
   */
  public final int[] imageCounts = { 46, 61, 46, 17, 17, 17, 17, 27, 1, 1, 1 };
  public int cachedLevel = -1;

  /**
   * Runs one frame for the screen in lastState. Most branches return after the first key they act
   * on, so at most one action is taken per frame. Any Throwable, including an index error from bad
   * data, is swallowed by the outer catch and simply ends the frame.
   */
  public void update()
  {

    try
    {
      if (lastState == 0) lastState = 1;
      if (lastState == 1)
      {
        // Main menu: bonusScores[0] is the highlighted item 0 to 3 and [1] keeps the previous one.
        // [2] and [3] record a -3 or +3 shift for a move made this frame and are cleared every
        // frame.
        bonusScores[2] = 0;
        bonusScores[3] = 0;
        bonusScores[1] = bonusScores[0];
        bonusScores[5] = 72;
        if (!cheatEnabled)
        {
          if (bonusScores[4] == 0)
          {
            // A move fires on a fresh press, or while held once the hold counter passes 3 and is
            // odd. Holding therefore repeats at counts 5, 7, 9 and so on, every other frame.
            if (((actorTimers[2] & 0x10010) != 0)||
                (actorTimers[7] > 3 && (actorTimers[7] & 1) != 0))
            {
              bonusScores[0]--;
              // Wrapping from -1 to 3 and from 4 to 0 keeps the selection cycling over four items.
              if (bonusScores[0] < 0) bonusScores[0] = 3;
              bonusScores[2] -= 3;
              return;
            }
            else if (((actorTimers[2] & 0x40040) != 0) ||
                     (actorTimers[8] > 3 && (actorTimers[8] & 1) != 0))
            {
              bonusScores[0]++;
              if (bonusScores[0] > 3) bonusScores[0] = 0;
              bonusScores[3] += 3;
              return;
            }
            // These bit tests run only in frames with no move, because each move returns first.
            if ((actorTimers[2] & 0x400000) != 0)
            {
              exitGame();
              return;
            }
            else if ((actorTimers[2] & 0x100020) != 0)
            {
              // Difficulty is saved to record 5 before leaving. A failed open or write is ignored,
              // and close runs either way.
              try
              {
                recordStore.open();
                recordStore.setInt(5, difficulty);
              }
              catch (Exception e)
              {
              }
              recordStore.close();
              nextState = 0;
            }
          }
          else if (bonusScores[4] == 1 && !running) return;
          else
          {
            // Reached when bonusScores[4] is nonzero, except the case of 1 while running is false,
            // which keeps the message. Clears both message lines and the flag.
            messages[0] = "";
            messages[1] = "";
            bonusScores[4] = 0;
            return;
          }
        }
        else
        {
          // With cheatEnabled set, the menu waits for a command: command 0 acts on the highlighted
          // item, and any other command only clears cheatEnabled.
          if (lastCommand > -1)
          {
            cheatEnabled = false;
            if (lastCommand == 0)
            {
              cursorRow = 0;
              nextState = 1;
              // Item 0 maps to mode 3, item 2 to mode 8 and item 3 to mode 2. Item 1 sets no mode,
              // so only cursorRow and nextState change.
              if (bonusScores[0] == 0)
                mode = 3;
              else if (bonusScores[0] == 2)
              {
                if (!active)
                {
                  busy = true;
                  if (dirty) unloadImages(7);
                  // Worked example: difficulty 0 picks block 1, so total is 61 + 17 = 78, block 3
                  // is loaded from slot 0 and block 1 from slot 17. Difficulty 1 gives 46 + 17 =
                  // 63.
                  int block = (difficulty == 0) ? 1 : 2;
                  int total = imageCounts[block] + imageCounts[3];
                  loadImageBlock(3, 0, total);
                  loadImageBlock(block, imageCounts[3], total);
                }
                mode = 8;
              }
              else if (bonusScores[0] == 3)
                mode = 2;
              return;
            }
          }
        }
        return;
      }
      else if (lastState == 2)
      {
        // Options list while hidden2 is false; when it is true, the instructions pager below takes
        // the input instead.
        if (!hidden2)
        {
          if (!cheatEnabled)
          {
            // Cleared every frame, so the -3 or +3 set on a left or right press lasts one frame
            // only.
            bonusScores[0] = 0;
            bonusScores[1] = 0;
            // Three rows normally and five when extendedMenu is set; cursorRow wraps within that
            // count.
            int itemCount = 3 + (extendedMenu ? 2 : 0);
            if (((actorTimers[2] & 0x80100) != 0) ||
                (actorTimers[10] > 3 && (actorTimers[10] & 1) != 0))
            {
              cursorRow++;
              if (cursorRow >= itemCount) cursorRow = 0;
              return;
            }
            else if (((actorTimers[2] & 0x20004) != 0) ||
                     (actorTimers[9] > 3 && (actorTimers[9] & 1) != 0))
            {
              cursorRow--;
              if (cursorRow < 0) cursorRow = itemCount - 1;
              return;
            }
            boolean leftPressed = ((actorTimers[2] & 0x10010) != 0) ||
                (actorTimers[7] > 3 && (actorTimers[7] & 1) != 0);
            boolean rightPressed = ((actorTimers[2] & 0x40040) != 0) ||
                (actorTimers[8] > 3 && (actorTimers[8] & 1) != 0);
            // The 0x100020 bits are known to be clear here, so the 0x500020 test below can only
            // pass on the 0x400000 bits.
            if (!leftPressed && !rightPressed &&
                (actorTimers[2] & 0x100020) == 0)
            {
              // Saves difficulty to record 5 and the sound setting to record 2, then requests
              // nextState 0.
              if ((actorTimers[2] & 0x500020) != 0)
              {
                try
                {
                  recordStore.open();
                  recordStore.setInt(5, difficulty);
                  recordStore.setBoolean(2, sfxOn);
                }
                catch (Exception e)
                {
                }
                recordStore.close();
                nextState = 0;
              }
              return;
            }
            // Left, right and the 0x100020 bits all act on the highlighted row; only the one-frame
            // shift in bonusScores differs.
            if (leftPressed)
              bonusScores[0] = -3;
            else
              bonusScores[1] = 3;
            if (cursorRow == 0)
            {
              // XOR with 1 flips between 0 and 1, so difficulty must already be 0 or 1.
              difficulty = (byte) (1 ^ difficulty);
              return;
            }
            else if (cursorRow != 4 && (cursorRow <= 1 || extendedMenu))
            {
              // Rows 1 to 3 toggle settings, while row 4, or row 2 when extendedMenu is off, falls
              // through to the instructions page. For example, with three rows row 2 opens
              // instructions; with five rows row 2 toggles animate.
              if (cursorRow == 1)
              {
                // The playing sound is stopped before sound is turned off. Turning sound on plays
                // sound 0 + difficulty so the change is heard at once.
                if (sfxOn) stopSound();
                sfxOn=!sfxOn;
                if (sfxOn)
                  playSound(0+difficulty, 1);
              }
              else if (cursorRow == 2)
              {
                animate=!animate;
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
              strings.wrapText(strings.getString("instruction.instructions") + "\\n\\n" +
              strings.getString("instruction.text") + "\\n\\n" +
              strings.getString("instruction.about")+"\\n\\n"+
              "Example Studio presents:\\nLode Runner\\nVersion: "+
              ((MIDlet)LodeRunner.getInstance()).getAppProperty("MIDlet-Version")+
              "\\n(c) Sample Games\\n(c) Jane Doe\\nwww.studio.example",
              font,107);
            retryCount = 0;
            hidden2 = true;
            return;
          }
          else
          {
            // With cheatEnabled set, only command 0 does anything: it releases level images and
            // requests mode 1 and nextState 1.
            if (lastCommand > -1)
            {
              cheatEnabled = false;
              if (lastCommand == 0)
              {
                releaseResources();
                mode = 1;
                nextState = 1;
              }
            }
            return;
          }
        }
        else
        {
          // Pager: one mask scrolls down and another up, each with the same every-other-frame hold
          // repeat. Any other newly pressed key clears hidden2 and returns to the options list.
          if (((actorTimers[2] & 0x80100) != 0) ||
              (actorTimers[10] > 3 && (actorTimers[10] & 1) != 0))
          {
            // The cap instructionLines.length - scrollWindow keeps the last page full. With fewer
            // than 6 lines the cap is negative and the offset never moves.
            if (retryCount < instructionLines.length-scrollWindow)
            {
              retryCount++;
            }
          }
          else if (((actorTimers[2] & 0x20004) != 0) ||
                   (actorTimers[9] > 3 && (actorTimers[9] & 1) != 0))
          {
            if (retryCount > 0)
            {
              retryCount--;
            }
          }
          else if (actorTimers[2] != 0) hidden2 = false;
          return;
        }
      }
      else if (lastState == 3)
      {
        bonusScores[0] = 0;
        bonusScores[1] = 0;
        // Difficulty 0 always uses index 0. Otherwise the index cycles 1 to 4 every 15 levels; for
        // example, stats[2] = 37 gives 37 / 15 = 2, so the index is 3.
        if (difficulty == 0)
          stats[3] = 0;
        else stats[3] = 1 + ((stats[2] / 15) % 4);
        if (!cheatEnabled)
        {
          // Level picker: left and right step stats[2] by one and the other two masks by ten, all
          // wrapping within levelCount; bonusScores[2] = 1 marks a change.
          if (menuState == 0)
          {
            if (((actorTimers[2] & 0x10010) != 0)||
                (actorTimers[7] > 3 && (actorTimers[7] & 1) != 0))
            {
              bonusScores[0] = -3;
              stats[2]--;
              if (stats[2] < 0) stats[2] = levelCount-1;
              bonusScores[2] = 1;
            }
            else if (((actorTimers[2] & 0x40040) != 0) ||
                     (actorTimers[8] > 3 && (actorTimers[8] & 1) != 0))
            {
              bonusScores[1] = 3;
              stats[2]++;
              if (stats[2] >= levelCount) stats[2] = 0;
              bonusScores[2] = 1;
            }
            else if (((actorTimers[2] & 0x80100) != 0)||
                     (actorTimers[9] > 3 && (actorTimers[9] & 1) != 0))
            {
              stats[2] -= 10;
              // Adding levelCount once is enough while it is at least 10; for example, stats[2] =
              // 3 with 75 levels gives -7 + 75 = 68.
              if (stats[2] < 0) stats[2] += levelCount;
              bonusScores[2] = 1;
            }
          else if (((actorTimers[2] & 0x20004) != 0)||
                   (actorTimers[10] > 3 && (actorTimers[10] & 1) != 0))
            {
              stats[2] += 10;
              if (stats[2] >= levelCount) stats[2] -= levelCount;
              bonusScores[2] = 1;
            }
            // These checks run even in a frame where the level changed, so a step and a confirm
            // can happen together.
            if ((actorTimers[2] & 0x400000) != 0)
            {
              mode = 1;
              nextState = 1;
            }
            else if ((actorTimers[2] & 0x100020) != 0)
            {
              // On difficulty 0 stats[3] is 0, so powerUps[0] gates that case. The first confirm
              // for an index marks it and chooses mode 4; later confirms choose mode 5.
              if (!powerUps[stats[3]-0])
              {
                powerUps[stats[3]-0] = true;
                mode = 4;
              }
              else mode = 5;
            }
          }
          else if ((actorTimers[2] & 0x200000) != 0){}
          else if ((actorTimers[2] & 0x400000) != 0)
            setStatusLines("",strings.getString("cmd.back"));
        }
        else
        {
          if (lastCommand > -1)
          {
            cheatEnabled = false;
            if (lastCommand == 0)
            {
              releaseResources();
              mode = 1;
              nextState = 1;
            }
          }
        }
        // stats[5] is reloaded for the highlighted level whenever bonusScores[2] is nonzero. This
        // state never clears bonusScores[2], so after one change the reload repeats every frame.
        if (bonusScores[2] != 0)
          stats[5] = readRecordValue(stats[2]);
        return;
      }
      else if (lastState == 4)
      {
        // Demo setup, run once: it resets input, loads stage images when needed, loads map 80 +
        // stage and clears actor and input slots, so the recorded input starts from a known state.
        if (subState == 0)
        {
          resetKeyState();
          if (!active)
          {
            busy = true;
            if (dirty) unloadImages(7);
            int block = (difficulty == 0) ? 1 : 2;
            // stats[3] values 1 to 4 select blocks 3 to 6, each holding 17 images.
            int stageBlock = 3 + (stats[3]-1);
            int total = imageCounts[block] + imageCounts[stageBlock];
            loadImageBlock(stageBlock, 0, total);
            loadImageBlock(block, imageCounts[stageBlock], total);
          }
          int stage = stats[3]-1;
          // The stage is clamped at 0, so stats[3] = 0 loads map 80.
          if (stage < 0) stage = 0;
          loadMap(80+stage);
          initLevel();
          actorState[4] = 0;
          actorState[5] = 0;
          actorState[6] = 0;
          actorState[7] = -1;
          actorState[8] = 0;
          actorState[9] = 0;
          actorState[10] = 0;
          actorState[11] = 0;
          actorState[12] = 0;
          actorState[16] = 0;
          actorTimers[1] = 0;
          actorTimers[0] = 0;
          actorTimers[2] = 0;
          actorTimers[3] = 0;
          actorTimers[4] = 0;
          actorTimers[5] = 0;
          actorTimers[6] = 0;
          actorTimers[7] = 0;
          actorTimers[8] = 0;
          actorTimers[9] = 0;
          actorTimers[10] = 0;
          playSound(0+difficulty, 1);
          subState = 1;
        }
        else if (subState == 1)
        {
          // replay recorded input
          actorTimers[1] = actorTimers[0];
          // The recorded bits for frame stats[4] replace live input. Only the 0x100020 bits from
          // consumeKeys are ORed in, so the player can cut the demo short.
          actorTimers[0] = levelData[stats[4]];
          actorTimers[0] |= (consumeKeys() & 0x100020);
          // Newly pressed bits are those set now and clear last frame; for example, previous 0x10
          // and current 0x30 give 0x20.
          actorTimers[2] = (~actorTimers[1]) & actorTimers[0];
          // Each hold counter grows by one per frame while any bit of its mask is set and drops to
          // 0 otherwise. The repeat tests in the menus read these counters.
          if ((actorTimers[0] & 0x10000) != 0)
            actorTimers[3]++;
          else actorTimers[3] = 0;
          if ((actorTimers[0] & 0x40000) != 0)
            actorTimers[4]++;
          else actorTimers[4] = 0;
          if ((actorTimers[0] & 0x20000) != 0)
            actorTimers[5]++;
          else actorTimers[5] = 0;
          if ((actorTimers[0] & 0x80000) != 0)
            actorTimers[6]++;
          else actorTimers[6] = 0;
          if ((actorTimers[0] & 0x10010) != 0)
            actorTimers[7]++;
          else actorTimers[7] = 0;
          if ((actorTimers[0] & 0x40040) != 0)
            actorTimers[8]++;
          else actorTimers[8] = 0;
          if ((actorTimers[0] & 0x20004) != 0)
            actorTimers[9]++;
          else actorTimers[9] = 0;
          if ((actorTimers[0] & 0x80100) != 0)
            actorTimers[10]++;
          else actorTimers[10] = 0;
          stats[4]++;
          if (stats[4]%5 == 0)
          {
            // Every fifth frame both values get a number from -2 to 2, because Random.nextInt may
            // be negative and % keeps the sign.
            bonusScores[0] = (random.nextInt() % 3);
            bonusScores[1] = (random.nextInt() % 3);
          }
          // The actorState[8] test does not depend on i, so either every enemy is updated this
          // frame or none is.
          for (int i = 0; i < enemies.length; i++)
          {
            if (actorState[8] >= 0) updateActor(i);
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
          // Counts down each positive enemyTiles cell. A cell starting at 3 is restored to tile 1
          // with flags 2 on the third frame.
          for (short row = 0; row < mapSize[1]; row++)
          {
            for (short col = 0; col < mapSize[0]; col++)
            {
              if (enemyTiles[row][col] > 0)
              {
                enemyTiles[row][col]--;
                if (enemyTiles[row][col] == 0)
                {
                  tileMap[row][col] = 1;
                  tileFlags[row][col] = 2;
                }
              }
            }
          }
          clampScroll();
          // The demo ends when stats[4] reaches 200 or on the 0x100020 bits. It then restores the
          // base image block if level blocks were loaded, and chooses mode 5.
          if (stats[4] == 200 || (actorTimers[2] & 0x100020) != 0)
          {
            if (!active)
            {
              if (dirty)
              {
                busy = true;
                unloadImages(50);
                loadImageBlock(0, 0, imageCounts[0]);
              }
            }
            mode = 5;
            return;
          }
          else return;
        }
        else return;
      }
      else if (lastState == 5)
      {
        // subState 0 only refreshes stats[5] for the current level and leaves subState unchanged.
        if (subState == 0)
        {
          stats[5] = readRecordValue(stats[2]);
        }
        else if (subState == 1)
        {
          // Unlike the demo, level blocks are reloaded here only when dirty is also set.
          if (!active)
          {
            if (dirty)
            {
              busy = true;
              unloadImages(7);
              int block = (difficulty == 0) ? 1 : 2;
              int stageBlock = 3 + (stats[3]-1);
              int total = imageCounts[block] + imageCounts[stageBlock];
              loadImageBlock(stageBlock, 0, total);
              loadImageBlock(block, imageCounts[stageBlock], total);
            }
          }
          loadMap(stats[2]);
          initLevel();
          actorState[4] = 0;
          actorState[5] = 0;
          actorState[6] = 0;
          actorState[7] = -1;
          actorState[8] = 0;
          actorState[9] = 0;
          actorState[10] = 0;
          actorState[11] = 0;
          actorState[12] = 0;
          actorState[16] = 0;
          // The first load of a level plays the intro pan in subState 2; later loads go straight
          // to subState 3 with nextState 2.
          if (!levelCleared[stats[2]])
          {
            levelCleared[stats[2]] = true;
            subState = 2;
            // Pan setup: [0] is the target view x, [1] the snap tolerance, [2] the signed speed
            // starting at -6, [3] the edge bounce count and [4] a skip flag.
            bonusScores[0] = playerPos[0];
            bonusScores[1] = 6;
            bonusScores[2] = -1*bonusScores[1];
            bonusScores[3] = 0;
            bonusScores[4] = 0;
          }
          else
          {
            subState = 3;
            nextState = 2;
          }
        }
        else if (subState == 2)
        {
          previousPos[0] = playerPos[0];
          previousPos[1] = playerPos[1];
          // The pan ends only after two edge bounces, or a skip, and once the view is within
          // tolerance of the target. It then snaps exactly onto the target.
          if (bonusScores[3] >= 2 &&
              Math.abs(bonusScores[0] - playerPos[0]) <= bonusScores[1])
          {
            playerPos[0] = bonusScores[0];
            subState = 3;
            nextState = 2;
          }
          else
          {
            playerPos[0] += bonusScores[2];
            if (bonusScores[4] == 0)
            {
              // Clamps to 0 and to 12 * (mapSize[0] - 10); with 28 columns the right limit is 216.
              // Each clamp reverses the speed and counts a bounce.
              if (playerPos[0] < 0)
              {
                playerPos[0] = 0;
                bonusScores[2] *= -1;
                bonusScores[3]++;
              }
              else if (playerPos[0] > 12*(mapSize[0]-10))
              {
                playerPos[0] = 12*(mapSize[0]-10);
                bonusScores[2] *= -1;
                bonusScores[3]++;
              }
              // A 0x100020 press skips the pan: speed 12 toward the target, the bounce count
              // forced to 2 so snapping is allowed, and [4] = 1, which turns off further edge
              // handling and skip checks.
              if ((actorTimers[2] & 0x100020) != 0)
              {
                bonusScores[1] = 12;
                bonusScores[2] = bonusScores[1];
                bonusScores[3] = 2;
                if (playerPos[0] > bonusScores[0])
                  bonusScores[2] *= -1;
                bonusScores[4] = 1;
              }
            }
          }
        }
        else if (subState == 3)
        {
          // Waits for command 2 to start play: subState 10, soft-key labels, looping sound 2 +
          // difficulty started with argument 999, and the idle counter reset.
          if (lastCommand == 2)
          {
            cheatEnabled = false;
            subState = 10;
            setStatusLines(strings.getString("cmd.left"),strings.getString("cmd.right"));
            playSound(2+difficulty,999);
            bonusScores[5] = 0;
          }
        }
        else if (subState == 10)
        {
          if (!cheatEnabled)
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
              // stats[4] counts play frames and later becomes the stored time. bonusScores[5]
              // counts frames with no key held.
              stats[4]++;
              bonusScores[5]++;
              if (actorTimers[0] != 0)
                bonusScores[5] = 0;
              for (int i = 0; i < enemies.length; i++)
              {
                if (actorState[8] >= 0) updateActor(i);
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
                // so the cell at actorState[2] and [3] divided by 12 becomes tile 15.
                if (((stats[1] % 1000) / 100 + stats[10]) % 5 == 0)
                {
                  int tileX = actorState[2] / 12;
                  int tileY = actorState[3] / 12;
                  tileMap[tileY][tileX] = 15;
                }
              }

              for (short row = 0; row < mapSize[1]; row++)
              {
                for (short col = 0; col < mapSize[0]; col++)
                {
                  if (enemyTiles[row][col] > 0)
                  {
                    enemyTiles[row][col]--;
                    if (enemyTiles[row][col] == 0)
                    {
                      tileMap[row][col] = 1;
                      tileFlags[row][col] = 2;
                    }
                  }
                }
              }
              clampScroll();
              // Pause happens on the hidden flag, or on a fresh bit 1 while actors are active. It
              // saves the view x in [1], the free-look speed 6 in [2] and the return speed 9 in
              // [3].
              if (hidden || (actorState[8] >= 0 && (actorTimers[2] & 1) != 0))
              {
                hidden = false;
                stopSound();
                setStatusLines("",strings.getString("cmd.back"));
                menuState = 1;
                bonusScores[0] = 0;
                bonusScores[1] = playerPos[0];
                bonusScores[2] = 6;
                bonusScores[3] = 9;
                playSound(-3, 1);
              }
            }
            else if (menuState == 1)
            {
              // Pause menu with entries 0 to 2 that wrap, using the same hold-repeat rule.
              if (((actorTimers[2] & 0x10010) != 0)||
                  (actorTimers[7] > 3 && (actorTimers[7] & 1) != 0))
              {
                bonusScores[0]--;
                if (bonusScores[0] < 0) bonusScores[0] = 2;
                return;
              }
              else if (((actorTimers[2] & 0x40040) != 0) ||
                       (actorTimers[8] > 3 && (actorTimers[8] & 1) != 0))
              {
                bonusScores[0]++;
                if (bonusScores[0] > 2) bonusScores[0] = 0;
                return;
              }
              // The 0x200000 bits are ignored here; the 0x400001 bits resume by first returning
              // the view.
              if ((actorTimers[2] & 0x200000) != 0){}
              else if ((actorTimers[2] & 0x400001) != 0)
              {
                menuState = 3;
                setStatusLines("","");
              }
              else if ((actorTimers[2] & 0x100020) != 0)
              {
                // Entry 0 opens free look. Entry 1 sets actorState[8] to -1 and resumes, which
                // stops enemy updates and the pause key. Entry 2 asks to quit.
                if (bonusScores[0] == 0)
                {
                  setStatusLines("",strings.getString("cmd.back"));
                  menuState = 2;
                }
                else if (bonusScores[0] == 1)
                {
                  actorState[8] = -1;
                  actorState[10] = 0;
                  menuState = 3;
                  setStatusLines("","");
                }
                else if (bonusScores[0] == 2)
                {
                  menuState = 4;
                  setStatusLines(strings.getString("cmd.yes"),strings.getString("cmd.no"));
                }
                return;
              }
            }
            else if (menuState == 2 || menuState == 3)
            {
              previousPos[0] = playerPos[0];
              previousPos[1] = playerPos[1];
              if (menuState == 2)
              {
                // Free look reads held keys rather than fresh presses, so the view moves 6 per
                // frame while a key is held.
                if ((actorTimers[0] & 0x10010) != 0)
                {
                  playerPos[0] -= bonusScores[2];
                  if (playerPos[0] < 0) playerPos[0] = 0;
                }
                else if ((actorTimers[0] & 0x40040) != 0)
                {
                  playerPos[0] += bonusScores[2];
                  if (playerPos[0] > 12*(mapSize[0]-10))
                    playerPos[0] = 12*(mapSize[0]-10);
                }
                else if ((actorTimers[2] & 0x400000) != 0)
                {
                  setStatusLines("",strings.getString("cmd.back"));
                  menuState = 1;
                }
              }
              else if (menuState == 3)
              {
                // Returns the view to the saved x at 9 per frame and snaps once within 9; from 130
                // toward 100 it goes 121, 112, 103, then snaps to 100.
                if (Math.abs(bonusScores[1] - playerPos[0]) <= bonusScores[3])
                {
                  playerPos[0] = bonusScores[1];
                  menuState = 0;
                  setStatusLines(strings.getString("cmd.left"),strings.getString("cmd.right"));
                  playSound(2+difficulty,999);
                  // actorState[12] equal to 64 adds sound 16 + difficulty on resume.
                  if (actorState[12] == 64)
                  {
                    playSound(16+difficulty,1);
                  }
                }
                else
                {
                  if (bonusScores[1] > playerPos[0])
                  {
                    playerPos[0] += bonusScores[3];
                  }
                  else playerPos[0] -= bonusScores[3];
                }
              }
              return;
            }
            else if (menuState == 4)
            {
              // Quit confirmed: stats[1] is written to record 6 only if it beats displayValue,
              // then nextState 0 is requested.
              if ((actorTimers[2] & 0x200000) != 0)
              {
                if (stats[1] > displayValue)
                {
                  displayValue = stats[1];
                  try
                  {
                    recordStore.open();
                    recordStore.setInt(6, displayValue);
                  }
                  catch (Exception e)
                  {
                  }
                  recordStore.close();
                }
                nextState = 0;
              }
              else if ((actorTimers[2] & 0x400000) != 0)
              {
                menuState = 1;
                setStatusLines("",strings.getString("cmd.back"));
              }
            }
          }
          else if (lastCommand > -1)
          {
            cheatEnabled = false;
            if (lastCommand == 0)
            {
              releaseResources();
              mode = 1;
              nextState = 1;
            }
          }
        }
        else if (subState == 20)
        {
          // Command 3 takes the finish path. Command 4 chooses mode 6 and parks subState at 9999,
          // which no handler in this state matches.
          if (lastCommand == 3)
          {
            cheatEnabled = false;
            subState = 50;
          }
          else if (lastCommand == 4)
          {
            cheatEnabled = false;
            subState = 9999;
            mode = 6;
          }
        }
        // Finish path, run once: restores base images when needed, updates the stored records,
        // then moves to subState 51.
        if (subState == 50)
        {
          if (!active)
          {
            if (dirty)
            {
              busy = true;
              unloadImages(50);
              loadImageBlock(0, 0, imageCounts[0]);
            }
          }
          // stats[5] below 0 means this level had no stored time, which also raises highestLevel
          // in record 8. Otherwise the time is replaced only when this run used fewer frames.
          if (stats[5] < 0 || stats[4] < stats[5])
          {
            if (stats[5] < 0)
            {
              highestLevel++;
              try
              {
                recordStore.open();
                recordStore.setInt(8, highestLevel);
              }
              catch (Exception e)
              {
              }
              recordStore.close();
            }
            stats[5] = stats[4];
            // Times live in record 10 as two bytes per level, high byte first, so each holds 0 to
            // 65535; 1000 frames is stored as 3 and 232. If getBytes fails, scores stays null, the
            // writes below throw, and the outer catch ends the frame.
            byte[] scores = null;
            try
            {
              recordStore.open();
              scores = recordStore.getBytes(10);
            }
            catch (Exception e)
            {
            }
            scores[stats[2]*2] = (byte)(stats[5]>>8);
            scores[stats[2]*2+1] = (byte)(stats[5]%256);
            try
            {
              recordStore.setBytes(10, scores);
            }
            catch (Exception e)
            {
            }
            recordStore.close();
          }
          // Same best-value update as the quit path, writing to record 6.
          if (stats[1] > displayValue)
          {
            displayValue = stats[1];
            try
            {
              recordStore.open();
              recordStore.setInt(6, displayValue);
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
          // Next level: plays sound 6 + difficulty, sets timers[2] to 2500 and advances stats[2].
          playSound(6+difficulty,1);
          timers[2] = 2500;
          stats[2]++;
          // All levels are done once highestLevel or the new stats[2] equals levelCount; the end
          // sequence then starts.
          if (highestLevel == levelCount || stats[2] == levelCount)
          {
            subState = 52;
          }
          else if (difficulty == 1 && (stats[2] % 15) == 0)
          {
            // On difficulty 1, every 15th level unlocks a bonus; for example, stats[2] = 30 gives
            // 1 + (2 % 4) = 3.
            int bonus = 1 + ((stats[2] / 15) % 4);
            if (!powerUps[bonus])
            {
              powerUps[bonus] = true;
              mode = 4;
            }
            else mode = 5;
          }
          else mode = 5;
        }
        else if (subState == 52)
        {
          // One step that requests nextState 5, after which subState 53 waits for command 5 to
          // choose mode 7.
          subState = 53;
          nextState = 5;
        }
        else if (subState == 53)
        {
          if (lastCommand == 5)
          {
            cheatEnabled = false;
            subState = 9999;
            mode = 7;
          }
        }
        return;
      }
      else if (lastState == 6)
      {
        // subState 0 saves the best value once. Later frames choose mode 3 on the 0x200000 bits,
        // or release images and choose mode 1 on the 0x400000 bits.
        if (subState == 0)
        {
          if (stats[1] > displayValue)
          {
            displayValue = stats[1];
            try
            {
              recordStore.open();
              recordStore.setInt(6, displayValue);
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
          if ((actorTimers[2] & 0x200000) != 0)
          {
            mode = 3;
          }
          else if ((actorTimers[2] & 0x400000) != 0)
          {
            releaseResources();
            mode = 1;
          }
          return;
        }
        return;
      }
      else if (lastState == 7)
      {
        // bonusScores[1] counts the frames shown. The 0x500020 bits leave: to mode 1 with images
        // released when stats[2] equals levelCount, otherwise to mode 5.
        bonusScores[1]++;
        if ((actorTimers[2] & 0x500020) != 0)
        {
          if (stats[2] == levelCount)
          {
            releaseResources();
            mode = 1;
            return;
          }
          mode = 5;
        }
        return;
      }
      else if (lastState == 8)
      {
        if (subState == 0)
        {
          // Editor: bonusScores[0] and [1] are the cursor column and row, each clamped to 0 to 9,
          // so the map needs at least 10 columns and 10 rows.
          if (menuState == 0)
          {
            if (!cheatEnabled)
            {
              // Unlike the menus, these repeat every frame once the hold count passes 3, not every
              // other frame.
              if (((actorTimers[2] & 0x10000) != 0) ||
                  (actorTimers[3] > 3))
              {
                bonusScores[0]--;
                if (bonusScores[0] < 0) bonusScores[0] = 0;
              }
              else if (((actorTimers[2] & 0x40000) != 0) ||
                       (actorTimers[4] > 3))
              {
                bonusScores[0]++;
                if (bonusScores[0] > 9) bonusScores[0] = 9;
              }
              if (((actorTimers[2] & 0x20000) != 0) ||
                  (actorTimers[5] > 3))
              {
                bonusScores[1]--;
                if (bonusScores[1] < 0) bonusScores[1] = 0;
              }
              else if (((actorTimers[2] & 0x80000) != 0) ||
                       (actorTimers[6] > 3))
              {
                bonusScores[1]++;
                if (bonusScores[1] > 9) bonusScores[1] = 9;
              }
              // bonusScores[3] switches to 1 when the cursor goes below column 3 and back to 0
              // past column 6; from column 3 to 6 it keeps its value.
              if (bonusScores[3] == 0 && bonusScores[0] < 3)
              {
                bonusScores[3] = 1;
              }
              else if (bonusScores[3] == 1 && bonusScores[0] > 6)
              {
                bonusScores[3] = 0;
              }
              // The lowest held bit from 0x1 to 0x200 picks tile 0 to 9. With no such bit the tile
              // stays -1 and nothing is placed.
              byte tile = -1;
              if ((actorTimers[0] & 1) != 0)
              {
                tile = 0;
              }
              else if ((actorTimers[0] & 2) != 0)
              {
                tile = 1;
              }
              else if ((actorTimers[0] & 4) != 0)
              {
                tile = 2;
              }
              else if ((actorTimers[0] & 8) != 0)
              {
                tile = 3;
              }
              else if ((actorTimers[0] & 0x10) != 0)
              {
                tile = 4;
              }
              else if ((actorTimers[0] & 0x20) != 0)
              {
                tile = 5;
              }
              else if ((actorTimers[0] & 0x40) != 0)
              {
                tile = 6;
              }
              else if ((actorTimers[0] & 0x80) != 0)
              {
                tile = 7;
              }
              else if ((actorTimers[0] & 0x100) != 0)
              {
                tile = 8;
              }
              else if ((actorTimers[0] & 0x200) != 0)
              {
                tile = 9;
              }
              if (tile >= 0 && tileMap[bonusScores[1]][bonusScores[0]] != tile)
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
                    tile = tileMap[bonusScores[1]][bonusScores[0]];
                }
                tileMap[bonusScores[1]][bonusScores[0]] = tile;
              }
              // 0x200000 starts a test play of the edited map. 0x400000 opens the editor menu at
              // entry 0.
              if ((actorTimers[2] & 0x200000) != 0)
              {
                subState = 1;
                menuState = 0;
              }
              else if ((actorTimers[2] & 0x400000) != 0)
              {
                setStatusLines("",strings.getString("cmd.back"));
                bonusScores[2] = 0;
                menuState = 1;
              }
            }
            else if (lastCommand > -1)
            {
              cheatEnabled = false;
              if (lastCommand == 0)
              {
                releaseResources();
                mode = 1;
                nextState = 1;
              }
            }
          }
          else if (menuState == 1)
          {
            // Editor menu entries 0 to 2 wrap. Entry 1 is skipped when every levelData slot is 0,
            // since there is nothing to load.
            if (((actorTimers[2] & 0x10010) != 0)||
                (actorTimers[7] > 3 && (actorTimers[7] & 1) != 0))
            {
              bonusScores[2]--;
              if (bonusScores[2] < 0) bonusScores[2] = 2;
              if (bonusScores[2] == 1)
              {
                int i = 0;
                while (i < levelData.length)
                {
                  if (levelData[i] == 0)
                    i++;
                  else break;
                }
                if (i == levelData.length) bonusScores[2] = 0;
              }
            }
            else if (((actorTimers[2] & 0x40040) != 0) ||
                     (actorTimers[8] > 3 && (actorTimers[8] & 1) != 0))
            {
              bonusScores[2]++;
              if (bonusScores[2] > 2) bonusScores[2] = 0;
              if (bonusScores[2] == 1)
              {
                int i = 0;
                while (i < levelData.length)
                {
                  if (levelData[i] == 0)
                    i++;
                  else break;
                }
                if (i == levelData.length) bonusScores[2] = 2;
              }
            }
            if ((actorTimers[2] & 0x400000) != 0)
            {
              setStatusLines(strings.getString("cmd.play"),strings.getString("cmd.menu"));
              menuState = 0;
            }
            else if ((actorTimers[2] & 0x100020) != 0)
            {
              // Entry 0 browses slots to save into. The current board is backed up first, then
              // slot 0 is shown blank if empty or loaded and cleaned if not.
              if (bonusScores[2] == 0)
              {
                boardBackup = new byte[mapSize[1]*mapSize[0]];
                for (int row = 0; row < mapSize[1]; row++)
                {
                  System.arraycopy(tileMap[row], 0, boardBackup,
                                   (mapSize[0])*row, mapSize[0]);
                }
                bonusScores[4] = 0;
                if (levelData[bonusScores[4]] == 0)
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
                  loadMap(100+bonusScores[4]);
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
                setStatusLines(strings.getString("cmd.ok"),strings.getString("cmd.back"));
                menuState = 3;
              }
              else if (bonusScores[2] == 1)
              {
                // Entry 1 backs up the board and opens the first nonzero slot. The entry is
                // reachable only when such a slot exists, so the search stops inside levelData.
                boardBackup = new byte[mapSize[1]*mapSize[0]];
                for (int row = 0; row < mapSize[1]; row++)
                {
                  System.arraycopy(tileMap[row], 0, boardBackup,
                                   (mapSize[0])*row, mapSize[0]);
                }
                bonusScores[4] = 0;
                while (bonusScores[4] < levelData.length &&
                       levelData[bonusScores[4]] == 0)
                {
                  bonusScores[4]++;
                }

                loadMap(100+bonusScores[4]);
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
                setStatusLines(strings.getString("cmd.ok"),strings.getString("cmd.back"));
                menuState = 3;
              }
              else if (bonusScores[2] == 2)
              {
                setStatusLines(strings.getString("cmd.yes"),strings.getString("cmd.no"));
                menuState = 2;
              }
            }
          }
          else if (menuState == 2)
          {
            // Editor exit confirmation: 0x200000 requests nextState 0, and 0x400000 returns to the
            // menu.
            if ((actorTimers[2] & 0x200000) != 0)
            {
              nextState = 0;
              menuState = 0;
            }
            else if ((actorTimers[2] & 0x400000) != 0)
            {
              setStatusLines("",strings.getString("cmd.back"));
              menuState = 1;
            }
          }
          else if (menuState == 3)
          {
            // 1: remove invalid tiles from the shown map, 2: blank the shown map
            int mapAction = 0;
            // Save browsing over slots 0 to 9 with wrap; each step previews that slot's contents,
            // or a blank grid for an empty slot.
            if (bonusScores[2] == 0)
            {
              if (((actorTimers[2] & 0x10010) != 0)||
                  (actorTimers[7] > 3 && (actorTimers[7] & 1) != 0))
              {
                bonusScores[4]--;
                if (bonusScores[4] < 0) bonusScores[4] = 9;
                if (levelData[bonusScores[4]] == 0)
                  mapAction = 2;
                else
                {
                  loadMap(100+bonusScores[4]);
                  mapAction = 1;
                }
              }
              else if (((actorTimers[2] & 0x40040) != 0) ||
                       (actorTimers[8] > 3 && (actorTimers[8] & 1) != 0))
              {
                bonusScores[4]++;
                if (bonusScores[4] > 9) bonusScores[4] = 0;
                if (levelData[bonusScores[4]] == 0)
                  mapAction = 2;
                else
                {
                  loadMap(100+bonusScores[4]);
                  mapAction = 1;
                }
              }
              else if ((actorTimers[2] & 0x400000) != 0)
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
                setStatusLines("",strings.getString("cmd.back"));
                mapAction = 1;
              }
              else if ((actorTimers[2] & 0x100020) != 0 ||
                        (actorTimers[2] & 0x200000) != 0)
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
                saveMap(bonusScores[4]);
                levelData[bonusScores[4]] = 1;
                menuState = 4;
                mapAction = 1;
                setStatusLines("","");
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
            else if (bonusScores[2] == 1)
            {
              // Load browsing steps over empty slots. The loops end because at least one slot is
              // nonzero, and on confirm the loaded map stays in tileMap.
              if (((actorTimers[2] & 0x10010) != 0)||
                  (actorTimers[7] > 3 && (actorTimers[7] & 1) != 0))
              {
                bonusScores[4]--;
                if (bonusScores[4] < 0) bonusScores[4] = 9;
                while (true)
                {
                  if (levelData[bonusScores[4]] == 0)
                    bonusScores[4]--;
                  else break;
                  if (bonusScores[4] < 0) bonusScores[4] = 9;
                }
                loadMap(100+bonusScores[4]);
                mapAction = 1;
              }
              else if (((actorTimers[2] & 0x40040) != 0) ||
                       (actorTimers[8] > 3 && (actorTimers[8] & 1) != 0))
              {
                bonusScores[4]++;
                if (bonusScores[4] > 9) bonusScores[4] = 0;
                while (levelData[bonusScores[4]] == 0)
                {
                  bonusScores[4]++;
                  if (bonusScores[4] > 9) bonusScores[4] = 0;
                }
                loadMap(100+bonusScores[4]);
                mapAction = 1;
              }
              else if ((actorTimers[2] & 0x400000) != 0)
              {
                menuState = 1;
                for (int row = 0; row < mapSize[1]; row++)
                {
                  System.arraycopy(boardBackup, (mapSize[0])*row,
                                   tileMap[row], 0, mapSize[0]);
                }
                boardBackup = null;
                System.gc();
                setStatusLines("",strings.getString("cmd.back"));
                mapAction = 1;
              }
              else if ((actorTimers[2] & 0x100020) != 0 ||
                        (actorTimers[2] & 0x200000) != 0)
              {
                setStatusLines("","");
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
          actorState[4] = 0;
          actorState[5] = 0;
          actorState[6] = 0;
          actorState[7] = -1;
          actorState[8] = 0;
          actorState[9] = 0;
          actorState[10] = 0;
          actorState[11] = 0;
          actorState[12] = 0;
          actorState[16] = 0;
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
            setStatusLines(strings.getString("cmd.left"),strings.getString("cmd.right"));
            playSound(2+difficulty,999);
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
          setStatusLines(strings.getString("cmd.play"),strings.getString("cmd.menu"));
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
              if (actorState[8] >= 0) updateActor(i);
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
                if (enemyTiles[row][col] > 0)
                {
                  enemyTiles[row][col]--;
                  if (enemyTiles[row][col] == 0)
                  {
                    tileMap[row][col] = 1;
                    tileFlags[row][col] = 2;
                  }
                }
              }
            }
            if ((actorTimers[2] & 1) != 0)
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
          playSound(6+difficulty,1);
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
   * Acts only when active is false. It clears images 216 to 218; if dirty is set, it also unloads
   * blocks 50 and 3 to 6 and reloads block 0's 46 images, setting busy while it does so. Play,
   * editor and end screens call it before choosing mode 1.
   */
  public void releaseResources()
  {
    if (!active)
    {
      images[216] = null;
      images[217] = null;
      images[218] = null;
      if (dirty)
      {
        busy = true;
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
}
