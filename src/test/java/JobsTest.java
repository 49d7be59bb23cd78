import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * One test for each job of the game, played through the real MIDlet in MicroEmulator.
 */
public class JobsTest {
  GameCanvas game;

  @After
  public void tearDown() {
    Phone.stop();
  }

  @Test
  public void startShowsTheLoadingScreenCountingUpThenTheTitle() {
    List<String> percentages = new ArrayList<String>();
    String loadingText = null;
    Phone.launch();
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end && (LodeRunner.game == null || LodeRunner.game.state != 1)) {
      GameCanvas canvas = LodeRunner.game;
      if (canvas != null && canvas.state == 0 && canvas.messages[1] != null && canvas.messages[1].endsWith("%")) {
        loadingText = canvas.messages[0];
        if (!percentages.contains(canvas.messages[1])) {
          percentages.add(canvas.messages[1]);
        }
      }
    }
    game = Phone.awaitTitle();
    assertEquals("Loading", loadingText);
    assertTrue("percentages seen: " + percentages, percentages.size() >= 3);
    int last = -1;
    for (String percentage : percentages) {
      int value = Integer.parseInt(percentage.substring(0, percentage.length() - 1));
      assertTrue(percentages.toString(), value > last);
      last = value;
    }
    assertEquals(1, game.state);
  }

  @Test
  public void titleMenuMovesOpensThroughTheBarsAndShowsTheBestScore() throws Exception {
    game = Phone.start();
    Phone.tap(Phone.RIGHT);
    assertEquals(1, game.bonusScores[0]);
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.LEFT);
    assertEquals(3, game.bonusScores[0]);
    Phone.tap(Phone.RIGHT);
    Phone.tap(Phone.SELECT);
    assertEquals(0, game.lastDirection);
    Phone.await("level select", 30, () -> game.state == 3);

    game.recordStore.reopen();
    game.recordStore.saveInt(6, 4321);
    game.recordStore.close();
    game = Phone.restart();
    assertEquals(4321, game.displayValue);
  }

  @Test
  public void optionsAreSavedOnLeavingAndReadBackAtTheNextStart() throws Exception {
    game = Phone.start();
    assertEquals(1, game.difficulty);
    assertTrue(game.sfxOn);
    Phone.openTitleItem(3, 2);
    Phone.tap(Phone.RIGHT);
    assertEquals(0, game.difficulty);
    Phone.tap(Phone.DOWN);
    Phone.tap(Phone.SELECT);
    assertFalse(game.sfxOn);
    Phone.tap(Phone.SOFT_RIGHT);
    Phone.settle(1);
    assertEquals(0, Phone.record(5)[0]);
    assertEquals(0, Phone.record(2)[0]);

    game = Phone.restart();
    assertEquals(0, game.difficulty);
    assertFalse(game.sfxOn);
  }

  @Test
  public void instructionsOpenScrollAndClose() {
    game = Phone.start();
    Phone.openTitleItem(3, 2);
    Phone.tap(Phone.UP);
    assertEquals(2, game.cursorRow);
    Phone.tap(Phone.SELECT);
    assertTrue(game.keepBackdrop);
    assertEquals(0, GameCanvas.retryCount);
    String text = String.join(" ", GameCanvas.instructionLines);
    assertTrue(text, text.contains("HOW TO PLAY") && text.contains("Version: 1.0.0"));
    Phone.tap(Phone.DOWN);
    Phone.tap(Phone.DOWN);
    assertEquals(2, GameCanvas.retryCount);
    Phone.tap(Phone.UP);
    assertEquals(1, GameCanvas.retryCount);
    Phone.tap(Phone.SOFT_RIGHT);
    assertFalse(game.keepBackdrop);
    assertEquals(2, game.state);
  }

  @Test
  public void levelSelectStepsByOneAndTenAndGoesBack() {
    game = Phone.start();
    Phone.openTitleItem(0, 3);
    Phone.tap(Phone.RIGHT);
    assertEquals(1, game.stats[2]);
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.LEFT);
    assertEquals(59, game.stats[2]);
    Phone.tap(Phone.UP);
    assertEquals(9, game.stats[2]);
    Phone.tap(Phone.DOWN);
    assertEquals(59, game.stats[2]);
    assertEquals(-1, game.stats[5]);
    Phone.tap(Phone.SOFT_RIGHT);
    Phone.settle(1);
  }

  @Test
  public void exitFromTheTitleEndsTheLoopAndTheMidlet() {
    game = Phone.start();
    Phone.tap(Phone.SOFT_RIGHT);
    Phone.await("the loop to end", 20, () -> game.quit);
    int frame = game.frameCount;
    Phone.sleep(500);
    assertEquals(frame, game.frameCount);
  }

  @Test
  public void destroyAppFromTheHostEndsTheLoop() throws Exception {
    game = Phone.start();
    org.microemu.MIDletBridge.getMIDletAccess().destroyApp(true);
    assertTrue(game.quit);
    Phone.sleep(300);
    int frame = game.frameCount;
    Phone.sleep(500);
    assertEquals(frame, game.frameCount);
  }

  @Test
  public void musicPlaysThroughTheHostAndTheSoundOptionSilencesIt() throws Exception {
    game = Phone.start();
    assertEquals(1, Phone.tune());
    List players = Phone.openPlayers();
    assertEquals(1, players.size());
    Player player = (Player) players.get(0);
    assertEquals("audio/midi", player.getContentType());
    assertEquals(Player.STARTED, player.getState());

    Phone.openTitleItem(3, 2);
    Phone.tap(Phone.DOWN);
    Phone.tap(Phone.SELECT);
    assertEquals(-1, Phone.tune());
    assertEquals(0, Phone.openPlayers().size());
    Phone.tap(Phone.SOFT_RIGHT);
    Phone.settle(1);
    assertEquals(-1, Phone.tune());
  }

  @Test
  public void editorPlacesTilesSavesLoadsTestPlaysAndExits() throws Exception {
    game = Phone.start();
    Phone.openTitleItem(2, 8);
    assertEquals(5, game.bonusScores[0]);
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.UP);
    Phone.tap('9');
    assertEquals(9, game.tileMap[4][4]);
    Phone.tap(Phone.DOWN);
    Phone.tap('2');
    assertEquals(2, game.tileMap[5][4]);

    // save into slot 1
    Phone.tap(Phone.SOFT_RIGHT);
    assertEquals(1, game.menuState);
    Phone.tap(Phone.SELECT);
    assertEquals(3, game.menuState);
    Phone.tap(Phone.RIGHT);
    Phone.tap(Phone.SELECT);
    Phone.await("editing", 30, () -> game.menuState == 0);
    byte[] saved = Phone.record(12);
    assertEquals(1, saved[0]);
    assertEquals(9, saved[5 + 4 * 10 + 4]);

    // test play and back
    Phone.tap(Phone.SOFT_LEFT);
    Phone.await("test play", 20, () -> game.subState == 10);
    assertEquals(4 * 12 + 6, game.counters[0]);
    Phone.tap('0');
    Phone.await("editing", 20, () -> game.subState == 0);
    assertEquals(9, game.tileMap[4][4]);

    // the saved map survives a restart and loads back
    game = Phone.restart();
    Phone.openTitleItem(2, 8);
    assertEquals(0, game.tileMap[4][4]);
    Phone.tap(Phone.SOFT_RIGHT);
    Phone.tap(Phone.RIGHT);
    assertEquals(1, game.bonusScores[2]);
    Phone.tap(Phone.SELECT);
    assertEquals(1, game.bonusScores[4]);
    Phone.tap(Phone.SELECT);
    Phone.await("editing", 30, () -> game.menuState == 0);
    assertEquals(9, game.tileMap[4][4]);
    assertEquals(2, game.tileMap[5][4]);

    // exit with the confirm
    Phone.tap(Phone.SOFT_RIGHT);
    Phone.tap(Phone.RIGHT);
    Phone.tap(Phone.RIGHT);
    Phone.tap(Phone.SELECT);
    assertEquals(2, game.menuState);
    Phone.tap(Phone.SOFT_LEFT);
    Phone.settle(1);
  }

  @Test
  public void editorSaysAMapWithoutAPlayerStartCannotBePlayed() {
    game = Phone.start();
    Phone.openTitleItem(2, 8);
    Phone.tap('2');
    Phone.tap(Phone.SOFT_LEFT);
    Phone.await("the message", 20, () -> game.subState == 2 || game.subState == 0);
    Phone.await("editing", 20, () -> game.subState == 0);
    assertEquals(0, game.menuState);
    assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 2, 0, 0, 0, 0}, game.tileMap[5]);
  }
}
