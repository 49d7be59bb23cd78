import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the LodeRunner MIDlet in MicroEmulator's headless runner inside the test JVM, with the
 * Siemens key descriptor and an in-memory record store, and presses keys on its canvas the way
 * the phone's keypad does.
 */
public class Phone {
  static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62,
      SELECT = -26, STAR = 42, POUND = 11;

  /** The headless runner's arguments: the Siemens keys, the suite attributes, the MIDlet class. */
  static final String[] ARGS = {"--device", "siemens/device.xml", "--propertiesjad",
      "target/classes/META-INF/MANIFEST.MF", "--appclassloader", "system", "LodeRunner"};

  static GameCanvas game;

  /** A fresh phone: a new emulator and record store, then waits for the title menu. */
  static GameCanvas start() {
    launch();
    return awaitTitle();
  }

  static void launch() {
    stop();
    System.setProperty("java.awt.headless", "true");
    Headless.main(ARGS);
  }

  /** Ends the running MIDlet and starts it again in the same emulator, keeping the record store. */
  static GameCanvas restart() {
    stop();
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    return awaitTitle();
  }

  static GameCanvas awaitTitle() {
    long end = System.currentTimeMillis() + 20000;
    while ((LodeRunner.game == null || LodeRunner.game.state != 1) && System.currentTimeMillis() < end) {
      sleep(5);
    }
    game = LodeRunner.game;
    if (game == null || game.state != 1) {
      throw new AssertionError("the title menu did not show");
    }
    frames(2);
    return game;
  }

  /**
   * Destroys the MIDlet as the host does, ends its loop thread (interrupting it, as the emulator
   * does with a MIDlet's threads) and clears what a new VM would not keep.
   */
  static void stop() {
    if (LodeRunner.game != null && !LodeRunner.game.quit) {
      try {
        access().destroyApp(true);
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      for (StackTraceElement frame : thread.getStackTrace()) {
        if (frame.getClassName().equals("LodeRunner$1")) {
          thread.interrupt();
          try {
            thread.join(5000);
          } catch (InterruptedException e) {
            throw new AssertionError(e);
          }
        }
      }
    }
    LodeRunner.display = null;
    LodeRunner.game = null;
    SoftKeyCanvas.cheatIndex = 0;
    SoftKeyCanvas.cheatActivated = false;
  }

  /** The host's handle on the running MIDlet. */
  static MIDletAccess access() {
    return MIDletBridge.getMIDletAccess(LodeRunner.getInstance());
  }

  static void press(int key) {
    access().getDisplayAccess().keyPressed(key);
  }

  static void release(int key) {
    access().getDisplayAccess().keyReleased(key);
  }

  /** One short press, seen by the game as one new key in one frame. */
  static void tap(int key) {
    press(key);
    release(key);
    frames(2);
  }

  /** The cheat keys in play: #, 5, 6, *. */
  static void cheat() {
    tap(POUND);
    tap('5');
    tap('6');
    tap(STAR);
  }

  static void hold(int key, int frameCount) {
    press(key);
    frames(frameCount);
    release(key);
    frames(2);
  }

  static void frames(int count) {
    int end = game.frameCount + count;
    long limit = System.currentTimeMillis() + 2000L * count + 5000;
    while (game.frameCount < end && System.currentTimeMillis() < limit) {
      sleep(2);
    }
  }

  interface Condition {
    boolean holds();
  }

  /** Waits up to the given number of frames for the condition; fails the test if it never holds. */
  static void await(String what, int frameCount, Condition condition) {
    int end = game.frameCount + frameCount;
    long limit = System.currentTimeMillis() + 200L * frameCount + 10000;
    while (!condition.holds()) {
      if (game.frameCount > end || System.currentTimeMillis() > limit) {
        throw new AssertionError("timed out waiting for " + what + " (state " + game.state + ", subState "
            + game.subState + ", menuState " + game.menuState + ", requestedState " + game.requestedState + ", nextTransition "
            + game.nextTransition + ", transition " + game.transition + ", running " + game.transitionRunning + ", lives "
            + game.stats[0] + ")");
      }
      sleep(2);
    }
  }

  /** Waits for the state with no transition running or pending, so keys reach it. */
  static void settle(int state) {
    await("state " + state, 80, () -> game.state == state && game.requestedState == -1 && game.nextTransition == -1
        && game.transition == -1 && !game.transitionRunning);
  }

  /** Title menu item 0 play, 1 best score, 2 editor, 3 options; select goes through the bars. */
  static void openTitleItem(int item, int state) {
    while (game.scratch[0] != item) {
      tap(RIGHT);
    }
    tap(SELECT);
    settle(state);
  }

  /** From the title: level select, pick the level, then play it (the demo first, skipped). */
  static void playLevel(int level) {
    openTitleItem(0, 3);
    for (int i = 0; i < level; i++) {
      tap(RIGHT);
    }
    tap(SELECT);
    if (game.requestedState == 4 || game.state == 4) {
      await("the demo", 20, () -> game.state == 4 && game.subState == 1);
      tap(SELECT);
    }
    awaitPlay();
  }

  /** Waits for live play: stage set up, no transition, menu or pending state, the player alive. */
  static void awaitPlay() {
    await("play", 300, () -> game.state == 5 && game.subState == 10 && game.menuState == 0 && game.requestedState == -1
        && !game.transitionRunning && game.transition == -1 && game.player[8] == 0);
  }

  /** Walks or climbs with the key held until the player's centre reaches the cell's centre. */
  static void moveTo(int key, int col, int row) {
    press(key);
    await("the player at " + col + "," + row, 200,
        () -> game.player[0] == col * 12 + 6 && game.player[1] == row * 12 + 6);
    release(key);
    frames(2);
  }

  static byte[] record(int id) throws Exception {
    RecordStore store = RecordStore.openRecordStore("lr_store", true);
    try {
      return store.getRecord(id);
    } finally {
      store.closeRecordStore();
    }
  }

  /** The index of the tune the game is playing (its private currentSound), -1 for none. */
  static int tune() throws Exception {
    Field field = GameCanvas.class.getDeclaredField("currentSound");
    field.setAccessible(true);
    return field.getInt(game);
  }

  /** The media players the host has open for the MIDlet. */
  static List openPlayers() throws Exception {
    Field field = MIDletBridge.class.getDeclaredField("players");
    field.setAccessible(true);
    return (List) field.get(null);
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
