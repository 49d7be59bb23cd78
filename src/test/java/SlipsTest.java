/*
 * Checks exact results in several places: best times decoded from record 10, repeat steps while UP
 * or DOWN is held in level select, and editor slot records. It also checks the loop's frame rate,
 * the tune restarting when the canvas shows again, and which images are drawn for a trap and the
 * exit ladder. Each test starts its own phone, and tearDown stops it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The slips mended after the merge: each of these gave a wrong result before.
 */
public class SlipsTest {
  GameCanvas game;

  @After
  public void tearDown() {
    Phone.stop();
  }

  @Test
  public void bestTimesReadBackAsStored() throws Exception {
    game = Phone.start();
    // Room for 80 levels at two bytes each, with 0xFF meaning no time. Level 0 is 0x01F4 = 500 and
    // level 1 is 0x00A6 = 166.
    byte[] times = new byte[160];
    java.util.Arrays.fill(times, (byte) -1);
    times[0] = 0x01;
    times[1] = (byte) 0xF4;
    times[2] = 0x00;
    times[3] = (byte) 0xA6;
    game.recordStore.reopen();
    game.recordStore.saveBytes(10, times);
    game.recordStore.close();
    Phone.openTitleItem(0, 3);
    assertEquals(500, game.stats[5]);
    Phone.tap(Phone.RIGHT);
    assertEquals(166, game.stats[5]);
    Phone.tap(Phone.RIGHT);
    assertEquals(-1, game.stats[5]);
    Phone.tap(Phone.LEFT);
    assertEquals(166, game.stats[5]);
    RecordStore store = RecordStore.openRecordStore("lr_store", false);
    store.deleteRecord(10);
    store.closeRecordStore();
    Phone.tap(Phone.RIGHT);
    // With record 10 deleted, the time reads as -1 rather than failing.
    assertEquals(-1, game.stats[5]);
  }

  @Test
  public void holdingUpOrDownInTheLevelSelectRepeatsTheSameWay() {
    game = Phone.start();
    Phone.openTitleItem(0, 3);
    // Held DOWN from level 0 wraps to 50 (0 - 10 on sixty levels), then steps by ten; held UP must
    // repeat the same way.
    assertEquals(list(50, 40, 30), levelsWhileHolding(Phone.DOWN));
    Phone.tap(Phone.RIGHT);
    int start = game.stats[2];
    List<Integer> up = levelsWhileHolding(Phone.UP);
    assertEquals(list(start + 10, start + 20, start + 30), up.subList(0, 3));
  }

  /**
   * Records each new level number seen over nine frames of holding the key.
   */
  private List<Integer> levelsWhileHolding(int key) {
    List<Integer> seen = new ArrayList<Integer>();
    int before = game.stats[2];
    Phone.press(key);
    int end = game.frameCount + 9;
    while (game.frameCount < end) {
      if (game.stats[2] != before) {
        before = game.stats[2];
        seen.add(before);
      }
      Phone.sleep(2);
    }
    Phone.release(key);
    Phone.frames(2);
    return seen;
  }

  private static List<Integer> list(Integer... values) {
    return java.util.Arrays.asList(values);
  }

  @Test
  public void editorSlotsBeforeTheSavedOneStayEmpty() throws Exception {
    game = Phone.start();
    Phone.openTitleItem(2, 8);
    Phone.tap('9');
    Phone.tap(Phone.SOFT_RIGHT);
    Phone.tap(Phone.SELECT);
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.LEFT);
    // Seven LEFTs move the slot cursor to 3. After saving there, record 11 stays a one-byte
    // placeholder.
    assertEquals(3, game.scratch[4]);
    Phone.tap(Phone.SELECT);
    Phone.await("editing", 30, () -> game.menuState == 0);
    assertEquals(1, Phone.record(11).length);
    Phone.tap(Phone.SOFT_RIGHT);
    // LEFT from the first menu item wraps to exit, whose confirm the left soft key accepts.
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.SELECT);
    Phone.tap(Phone.SOFT_LEFT);
    Phone.settle(1);
    Phone.openTitleItem(2, 8);
    // levelData marks which of the ten slots hold a map: only slot 3.
    assertEquals("[0, 0, 0, 1, 0, 0, 0, 0, 0, 0]", java.util.Arrays.toString(game.levelData));
  }

  @Test
  public void theLoopRunsTenFramesASecond() {
    game = Phone.start();
    int first = game.frameCount;
    Phone.sleep(3000);
    int frames = game.frameCount - first;
    // At most 33 frames in three seconds, about ten a second with some slack.
    assertTrue(frames + " frames in 3 s", frames <= 33);
  }

  @Test
  public void showingTheCanvasAgainRestartsTheTune() throws Exception {
    game = Phone.start();
    Object before = Phone.openPlayers().get(0);
    LodeRunner.display.setCurrent(new Form("away"));
    Phone.sleep(300);
    LodeRunner.display.setCurrent(game);
    Phone.await("the tune again", 20, () -> {
      try {
        // Showing the canvas again must open a new player for tune 1 rather than keep the old one,
        // and leave only that one open.
        return Phone.tune() == 1 && Phone.openPlayers().get(0) != before;
      } catch (Exception e) {
        return false;
      }
    });
    assertEquals(1, Phone.openPlayers().size());
  }

  @Test
  public void aSprungTrapAndTheExitLadderTopAreDrawnAsSuch() {
    game = Phone.start();
    Phone.playLevel(0);
    Phone.moveTo(Phone.RIGHT, 4, 8);
    // Image 31 is the exit ladder top at row 0, column 9. At row 6, column 4, image 15 shows
    // before the fall and image 19 after it.
    Phone.await("the exit ladder top", 10, () -> shows(9, 0, 31));
    Phone.moveTo(Phone.RIGHT, 5, 8);
    Phone.press(Phone.UP);
    Phone.await("the ladder's top", 40, () -> game.player[1] <= 5 * 12 + 6);
    Phone.release(Phone.UP);
    assertTrue(shows(4, 6, 15));
    Phone.press(Phone.LEFT);
    Phone.await("the fall through the trap", 40, () -> game.player[1] >= 8 * 12 + 6);
    Phone.release(Phone.LEFT);
    Phone.await("the sprung trap", 10, () -> shows(4, 6, 19));
  }

  /** Whether the screen shows image slot image at the centre of map cell (col, row). */
  private boolean shows(int col, int row, int image) {
    int[] screen = new int[1];
    int[] tile = new int[1];
    // Compares one pixel: the cell's centre on screen, shifted left by the horizontal camera,
    // against pixel (6, 6) of the tile image, ignoring alpha.
    SoftKeyCanvas.buffer.getRGB(screen, 0, 1, GameCanvas.offsetX + col * 12 + 6 - game.camera[0],
        GameCanvas.offsetY + row * 12 + 6, 1, 1);
    game.images[image].getRGB(tile, 0, 1, 6, 6, 1, 1);
    return (screen[0] & 0xffffff) == (tile[0] & 0xffffff);
  }
}
