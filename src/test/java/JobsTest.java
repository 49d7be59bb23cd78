/*
 * Drives the LodeRunner MIDlet end to end through Phone. Each test starts an emulator, presses
 * keys on the canvas, then checks the canvas's public fields (state, menuState, subState, scratch,
 * stats, tileMap, player) or the "lr_store" records. The game field is the only state the tests
 * share, and each test sets it from Phone.start or Phone.restart. Restart keeps the record store,
 * so a record seeded through game.recordStore is read back by the next start. Phone.await bounds
 * each wait by a frame count and fails with a dump of the game's state.
 */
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
  /**
   * Reassigned after every restart, because Phone.stop clears LodeRunner.game and a new canvas
   * comes up.
   */
  GameCanvas game;

  @After
  public void tearDown() {
    // Runs even after a failed test, so the next launch finds no loop thread or cheat state left
    // over.
    Phone.stop();
  }

  @Test
  public void startShowsTheLoadingScreenCountingUpThenTheTitle() {
    // Distinct percentage strings in the order first seen; polling may miss some steps of a fast
    // load, hence the at-least-three check rather than an exact list.
    List<String> percentages = new ArrayList<String>();
    String loadingText = null;
    Phone.launch();
    long end = System.currentTimeMillis() + 20000;
    // State 0 is the loading screen and state 1 the title; the 20-second cap matches awaitTitle's.
    while (System.currentTimeMillis() < end && (LodeRunner.game == null || LodeRunner.game.state != 1)) {
      GameCanvas canvas = LodeRunner.game;
      // A second message ending in "%" marks a progress line, and the first message then holds its
      // caption.
      if (canvas != null && canvas.state == 0 && canvas.messages[1] != null && canvas.messages[1].endsWith("%")) {
        if (loadingText == null) {
          loadingText = canvas.messages[0];
        }
        if (!percentages.contains(canvas.messages[1])) {
          percentages.add(canvas.messages[1]);
        }
      }
      Phone.sleep(1);
    }
    game = Phone.awaitTitle();
    assertEquals("Loading", loadingText);
    assertTrue("percentages seen: " + percentages, percentages.size() >= 3);
    int last = -1;
    for (String percentage : percentages) {
      // Drops the trailing "%" before parsing, so "40%" gives 40; each value must be strictly
      // larger than the last, starting above -1.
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
    assertEquals(1, game.scratch[0]);
    // From item 1 two LEFTs reach 3: item 0 wraps to the last of the four title items.
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.LEFT);
    assertEquals(3, game.scratch[0]);
    Phone.tap(Phone.RIGHT);
    Phone.tap(Phone.SELECT);
    // Selecting starts the bar transition at step 0, and level select (state 3) comes only once it
    // has run.
    assertEquals(0, game.transition);
    Phone.await("level select", 30, () -> game.state == 3);

    // The helper is closed between uses, so it must be reopened to write; restart keeps the store,
    // and the new canvas reads 4321 from record 6 as its best score.
    game.recordStore.reopen();
    game.recordStore.saveInt(6, 4321);
    game.recordStore.close();
    game = Phone.restart();
    assertEquals(4321, game.bestScore);
  }

  @Test
  public void optionsAreSavedOnLeavingAndReadBackAtTheNextStart() throws Exception {
    game = Phone.start();
    assertEquals(1, game.gameStyle);
    assertTrue(game.sfxOn);
    // Opens options (item 3, state 2). RIGHT changes the game style from 1 to 0; DOWN then SELECT
    // toggles sound on the next row.
    Phone.openTitleItem(3, 2);
    Phone.tap(Phone.RIGHT);
    assertEquals(0, game.gameStyle);
    Phone.tap(Phone.DOWN);
    Phone.tap(Phone.SELECT);
    assertFalse(game.sfxOn);
    // Leaving with the right soft key writes both settings, style to record 5 and sound to record
    // 2, each 0 here.
    Phone.tap(Phone.SOFT_RIGHT);
    Phone.settle(1);
    assertEquals(0, Phone.record(5)[0]);
    assertEquals(0, Phone.record(2)[0]);

    game = Phone.restart();
    assertEquals(0, game.gameStyle);
    assertFalse(game.sfxOn);
  }

  @Test
  public void instructionsOpenScrollAndClose() {
    game = Phone.start();
    Phone.openTitleItem(3, 2);
    // UP from the first row wraps to row 2, the instructions entry.
    Phone.tap(Phone.UP);
    assertEquals(2, game.cursorRow);
    Phone.tap(Phone.SELECT);
    assertTrue(game.showInstructions);
    // instructionTop is the first visible line; each DOWN or UP moves it by one, so two DOWNs give
    // 2 and one UP gives 1.
    assertEquals(0, GameCanvas.instructionTop);
    String text = String.join(" ", GameCanvas.instructionLines);
    assertTrue(text, text.contains("HOW TO PLAY") && text.contains("Version: 1.0.0"));
    Phone.tap(Phone.DOWN);
    Phone.tap(Phone.DOWN);
    assertEquals(2, GameCanvas.instructionTop);
    Phone.tap(Phone.UP);
    assertEquals(1, GameCanvas.instructionTop);
    Phone.tap(Phone.SOFT_RIGHT);
    assertFalse(game.showInstructions);
    // Closing the instructions returns to options, not the title.
    assertEquals(2, game.state);
  }

  @Test
  public void levelSelectStepsByOneAndTenAndGoesBack() {
    game = Phone.start();
    Phone.openTitleItem(0, 3);
    Phone.tap(Phone.RIGHT);
    // stats[2] is the zero-based selected level. Two LEFTs from 1 wrap through 0 to 59, so sixty
    // levels are selectable.
    assertEquals(1, game.stats[2]);
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.LEFT);
    assertEquals(59, game.stats[2]);
    // UP and DOWN step by ten, wrapping: 59 + 10 wraps to 9, and 9 - 10 wraps back to 59.
    Phone.tap(Phone.UP);
    assertEquals(9, game.stats[2]);
    Phone.tap(Phone.DOWN);
    assertEquals(59, game.stats[2]);
    // -1 here means no best time is stored for the selected level.
    assertEquals(-1, game.stats[5]);
    Phone.tap(Phone.SOFT_RIGHT);
    Phone.settle(1);
  }

  @Test
  public void exitFromTheTitleEndsTheLoopAndTheMidlet() {
    game = Phone.start();
    // On the title the right soft key exits; quit is set once the loop has ended.
    Phone.tap(Phone.SOFT_RIGHT);
    Phone.await("the loop to end", 20, () -> game.quit);
    assertLoopStopped();
  }

  @Test
  public void destroyAppFromTheHostEndsTheLoop() throws Exception {
    game = Phone.start();
    Phone.access().destroyApp(true);
    // destroyApp must set quit before it returns, since this check has no wait.
    assertTrue(game.quit);
    assertLoopStopped();
  }

  /** Once the frame under way is over, no more frames run. */
  private void assertLoopStopped() {
    // The first sleep lets the frame under way finish. A frameCount unchanged over the next 500 ms
    // shows no frame ran; at ten frames a second, about five would otherwise run.
    Phone.sleep(300);
    int frame = game.frameCount;
    Phone.sleep(500);
    assertEquals(frame, game.frameCount);
  }

  @Test
  public void musicPlaysThroughTheHostAndTheSoundOptionSilencesIt() throws Exception {
    game = Phone.start();
    // The title plays tune 1 through a single MIDI player that is already started.
    assertEquals(1, Phone.tune());
    List players = Phone.openPlayers();
    assertEquals(1, players.size());
    Player player = (Player) players.get(0);
    assertEquals("audio/midi", player.getContentType());
    assertEquals(Player.STARTED, player.getState());

    Phone.openTitleItem(3, 2);
    Phone.tap(Phone.DOWN);
    Phone.tap(Phone.SELECT);
    // Turning sound off stops the tune at once and closes its player; leaving options afterwards
    // does not start it again.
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
    // The editor cursor starts at (5, 5). LEFT and UP move it to (4, 4), and a digit key places
    // that tile number, so tileMap is indexed [row][col].
    assertEquals(5, game.scratch[0]);
    Phone.tap(Phone.LEFT);
    Phone.tap(Phone.UP);
    Phone.tap('9');
    assertEquals(9, game.tileMap[4][4]);
    Phone.tap(Phone.DOWN);
    Phone.tap('2');
    assertEquals(2, game.tileMap[5][4]);

    // save into slot 1
    Phone.tap(Phone.SOFT_RIGHT);
    // The right soft key opens the editor menu (menuState 1). SELECT on its first item opens the
    // slot chooser (menuState 3), where RIGHT picks slot 1 and SELECT saves.
    assertEquals(1, game.menuState);
    Phone.tap(Phone.SELECT);
    assertEquals(3, game.menuState);
    Phone.tap(Phone.RIGHT);
    Phone.tap(Phone.SELECT);
    Phone.await("editing", 30, () -> game.menuState == 0);
    // Slot 1 is record 12, whose tiles start at offset 5, ten per row. Cell (4, 4) is therefore
    // byte 5 + 4 * 10 + 4 = 49.
    byte[] saved = Phone.record(12);
    assertEquals(1, saved[0]);
    assertEquals(9, saved[5 + 4 * 10 + 4]);

    // test play and back
    Phone.tap(Phone.SOFT_LEFT);
    Phone.await("test play", 20, () -> game.subState == 10);
    assertEquals(4 * 12 + 6, game.player[0]);
    // '0' ends test play, and the edited map comes back with the start tile still in place.
    Phone.tap('0');
    Phone.await("editing", 20, () -> game.subState == 0);
    assertEquals(9, game.tileMap[4][4]);

    // the saved map survives a restart and loads back
    game = Phone.restart();
    Phone.openTitleItem(2, 8);
    // After a restart the editor opens on an empty map. Load is the menu's second item (scratch[2]
    // 1), and the slot chooser shows slot 1 in scratch[4].
    assertEquals(0, game.tileMap[4][4]);
    Phone.tap(Phone.SOFT_RIGHT);
    Phone.tap(Phone.RIGHT);
    assertEquals(1, game.scratch[2]);
    Phone.tap(Phone.SELECT);
    assertEquals(1, game.scratch[4]);
    Phone.tap(Phone.SELECT);
    Phone.await("editing", 30, () -> game.menuState == 0);
    assertEquals(9, game.tileMap[4][4]);
    assertEquals(2, game.tileMap[5][4]);

    // exit with the confirm
    Phone.tap(Phone.SOFT_RIGHT);
    // Two RIGHTs reach the exit item, and menuState 2 is its confirm; the left soft key accepts,
    // and the test waits for the title.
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
    // With only a brick and no tile 9, test play shows a message (subState 2) and returns to
    // editing. The first wait also accepts 0 in case the message ends between polls.
    Phone.await("the message", 20, () -> game.subState == 2 || game.subState == 0);
    Phone.await("editing", 20, () -> game.subState == 0);
    assertEquals(0, game.menuState);
    // The brick went to row 5, column 5, the cursor's starting cell, and nothing else changed.
    assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 2, 0, 0, 0, 0}, game.tileMap[5]);
  }

  @Test
  public void theDemoReplaysItsInputAndHandsOverToPlay() {
    game = Phone.start();
    Phone.openTitleItem(0, 3);
    Phone.tap(Phone.SELECT);
    // Selecting level 0 first runs the demo on a 12-wide map. The player moving and player[11]
    // reaching 1 show its input being replayed before play (state 5) takes over at level 0.
    Phone.await("the demo", 20, () -> game.state == 4 && game.subState == 1);
    assertEquals(12, game.mapSize[0]);
    int startX = game.player[0];
    Phone.await("the demo's gold", 30, () -> game.player[11] == 1);
    assertTrue(game.player[0] != startX);
    Phone.await("play", 260, () -> game.state == 5);
    assertEquals(200, game.stats[4]);
    assertEquals(0, game.stats[2]);
  }

  @Test
  public void aLevelIsPlayedDugAndClearedWithItsTimeSaved() throws Exception {
    game = Phone.start();
    Phone.playLevel(1);
    // Level 1 starts with three lives in stats[0]; '1' opens the brick at row 9, column 7.
    assertEquals(3, game.stats[0]);
    Phone.tap('1');
    assertEquals(0, game.tileMap[9][7]);
    // A guard falls into the hole, drops its gold one row up as tile 7, and is buried when the
    // hole refills, scoring 10.
    Phone.await("the guard's gold dropped", 80, () -> game.tileMap[8][7] == 7);
    Phone.await("the guard buried", 40, () -> game.tileMap[9][7] == 1 && game.stats[1] == 10);
    Phone.moveTo(Phone.LEFT, 7, 8);
    // Picking up the gold adds 300 (10 to 310). Column 9 then holds tile 3 in every row from 0 to
    // 8, and climbing it clears the stage for 1000 more (1310).
    assertEquals(310, game.stats[1]);
    for (int row = 0; row < 9; row++) {
      assertEquals(3, game.tileMap[row][9]);
    }
    Phone.moveTo(Phone.RIGHT, 9, 8);
    Phone.press(Phone.UP);
    Phone.await("the stage cleared", 60, () -> game.subState >= 20);
    Phone.release(Phone.UP);
    assertEquals(1310, game.stats[1]);
    Phone.await("the next stage", 60, () -> game.state == 5 && game.stats[2] == 2);
    // Record 10 keeps two big-endian bytes per level, so level 1's time is bytes 2 and 3.
    int time = game.stats[5] > 0 ? game.stats[5] : game.readBestTime(1);
    byte[] times = Phone.record(10);
    assertEquals(time, ((times[2] & 0xff) << 8) + (times[3] & 0xff));
    assertTrue(time > 0 && time < 100);
    assertEquals(1, game.levelsCleared);
  }

  @Test
  public void pauseMenuLooksAroundGivesUpAndQuitsWithAConfirm() {
    game = Phone.start();
    Phone.playLevel(4);
    Phone.tap('0');
    // '0' opens the pause menu. SELECT on its first item lets the view scroll (menuState 2), where
    // held LEFT moves camera[0] left; the right soft key goes back.
    assertEquals(1, game.menuState);
    Phone.tap(Phone.SELECT);
    assertEquals(2, game.menuState);
    int view = game.camera[0];
    Phone.hold(Phone.LEFT, 5);
    assertTrue(game.camera[0] < view);
    Phone.tap(Phone.SOFT_RIGHT);
    assertEquals(1, game.menuState);
    Phone.tap(Phone.RIGHT);
    // RIGHT then SELECT gives up, costing a life (3 to 2) before play resumes.
    Phone.tap(Phone.SELECT);
    Phone.await("the view back and the life lost", 100, () -> game.stats[0] == 2);
    Phone.awaitPlay();

    // Hiding the canvas behind a Form and showing it again opens the pause menu by itself.
    LodeRunner.display.setCurrent(new javax.microedition.lcdui.Form("away"));
    Phone.sleep(300);
    LodeRunner.display.setCurrent(game);
    Phone.await("the pause menu", 20, () -> game.menuState == 1);
    Phone.frames(3);
    Phone.tap(Phone.LEFT);
    // LEFT from the first item wraps to 2, the third of three. Its SELECT asks to confirm
    // (menuState 4); the right soft key declines, and the left soft key accepts and returns to the
    // title.
    assertEquals(2, game.scratch[0]);
    Phone.tap(Phone.SELECT);
    assertEquals(4, game.menuState);
    Phone.tap(Phone.SOFT_RIGHT);
    assertEquals(1, game.menuState);
    Phone.tap(Phone.SELECT);
    Phone.tap(Phone.SOFT_LEFT);
    Phone.settle(1);
  }

  @Test
  public void gameOverRetriesOrGoesToTheTitle() {
    game = Phone.start();
    Phone.playLevel(0);
    loseAllLives();
    // After game over the left soft key leads to level select (state 3) to play again; the second
    // time the right soft key goes to the title.
    Phone.tap(Phone.SOFT_LEFT);
    Phone.settle(3);
    Phone.tap(Phone.SELECT);
    Phone.awaitPlay();
    loseAllLives();
    Phone.tap(Phone.SOFT_RIGHT);
    Phone.settle(1);
  }

  private void loseAllLives() {
    // Each pass gives up through the pause menu. Lives fall from 2 to 0, and after the last loss
    // play does not resume, so settle waits for the game-over state 6.
    for (int lives = 2; lives >= 0; lives--) {
      Phone.tap('0');
      Phone.tap(Phone.RIGHT);
      Phone.tap(Phone.SELECT);
      if (lives > 0) {
        Phone.awaitPlay();
        assertEquals(lives, game.stats[0]);
      }
    }
    Phone.settle(6);
  }

  @Test
  public void clearingTheLastLevelShowsTheEndingAndUnlocksTwentyMore() throws Exception {
    game = Phone.start();
    game.recordStore.reopen();
    // Record 8 is set to 59 before the restart reads it.
    game.recordStore.saveInt(8, 59);
    game.recordStore.close();
    game = Phone.restart();
    Phone.playLevel(59);
    Phone.cheat();
    Phone.settle(7);
    // Clearing level 59, the last of sixty, raises levelCount to 80 and stores "80" as text in
    // record 7; after the ending, play goes on at level 60.
    assertEquals(80, game.levelCount);
    assertEquals("80", new String(Phone.record(7)));
    Phone.tap(Phone.SOFT_RIGHT);
    Phone.await("the next level", 60, () -> game.state == 5 && game.stats[2] == 60);
  }

  @Test
  public void theCheatClearsTheStageAtOnce() {
    game = Phone.start();
    Phone.playLevel(0);
    Phone.cheat();
    Phone.await("the next stage", 60, () -> game.state == 5 && game.stats[2] == 1);
    // The cheat keys #, 5, 6, * clear level 0 at once, and the flag is false again once level 1 is
    // running.
    assertFalse(SoftKeyCanvas.cheatActivated);
  }
}
