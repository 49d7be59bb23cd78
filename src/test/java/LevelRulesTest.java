/*
 * Checks the rules play rests on, directly on the canvas and through key presses. It covers
 * loadMap and initLevel for table and editor maps, digging and refilling, and a guard catching the
 * player. Each test starts its own phone, and tearDown stops it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The rules play rests on: maps and their setup, digging and refilling, and guards that kill.
 */
public class LevelRulesTest {
  GameCanvas game;

  @After
  public void tearDown() {
    Phone.stop();
  }

  @Test
  public void mapsLoadFromTheTableOrTheEditorRecordsAndAreChecked() throws Exception {
    game = Phone.start();
    game.loadMap(7);
    byte[][] seven = game.tileMap;
    game.loadMap(2);
    assertEquals(20, game.mapSize[0]);
    assertEquals(10, game.mapSize[1]);
    assertArrayEquals(seven, game.tileMap);
    // Tile 9 at row 8, column 2 is the player start in this 20 by 10 map.
    assertEquals(9, game.tileMap[8][2]);
    // initLevel creates two guards, puts the player at the start cell's centre (2 * 12 + 6 = 30, 8
    // * 12 + 6 = 102), clears that cell and fills tileFlags with a code for each cell.
    assertTrue(game.initLevel());
    assertEquals(2, game.enemies.length);
    assertEquals(5, game.stats[8]);
    assertEquals(2 * 12 + 6, game.player[0]);
    assertEquals(8 * 12 + 6, game.player[1]);
    assertEquals(0, game.tileMap[8][2]);
    assertEquals(2, game.tileFlags[9][0]);
    assertEquals(1, game.tileFlags[8][5]);
    assertEquals(3, game.tileFlags[6][9]);

    // An editor record is a five-byte header then 100 tiles, ten per row; bytes 2 and 4 set to 10
    // make it 10 by 10.
    byte[] noPlayer = new byte[5 + 100];
    noPlayer[0] = 1;
    noPlayer[2] = 10;
    noPlayer[4] = 10;
    noPlayer[5 + 10] = 8;
    game.recordStore.reopen();
    game.recordStore.saveBytes(11, noPlayer);
    game.recordStore.saveBytes(12, new byte[] {1, 0, 10});
    game.recordStore.close();
    // Map 100 reads record 11, whose tile 8 at offset 5 + 10 lands at row 1, column 0. With no
    // tile 9, initLevel returns false.
    game.loadMap(100);
    assertEquals(10, game.mapSize[0]);
    assertEquals(8, game.tileMap[1][0]);
    assertFalse(game.initLevel());
    game.loadMap(101);
    // Map 101 reads the three-byte record 12 and map 105 gives a size of 0 too.
    assertEquals(0, game.mapSize[0]);
    game.loadMap(105);
    assertEquals(0, game.mapSize[0]);
  }

  @Test
  public void digsOpenOnlyBricksAndTheHoleRefills() {
    game = Phone.start();
    Phone.playLevel(0);
    Phone.tap('3');
    // '3' aims at row 9, column 2, which keeps tile 2: no hole opens, and player[7] is -1.
    assertEquals(2, game.tileMap[9][2]);
    assertEquals(-1, game.player[7]);
    Phone.tap('1');
    assertEquals(0, game.tileMap[9][0]);
    assertEquals(0, game.tileFlags[9][0]);
    // '1' opens the brick at row 9, column 0 and clears its flags, with a timer above 60 frames.
    // The refill restores tile 1 and flag 2, and the player is still alive (player[8] 0).
    assertTrue(game.holeTimers[9][0] > 60);
    Phone.await("the refill", 80, () -> game.tileMap[9][0] == 1);
    assertEquals(2, game.tileFlags[9][0]);
    assertEquals(0, game.player[8]);
  }

  @Test
  public void aGuardThatTouchesThePlayerCostsALife() {
    game = Phone.start();
    Phone.playLevel(1);
    // The guard takes the gold from row 8, column 3. Once it catches the player (player[8] -1),
    // the next life starts with 2 lives, the gold back as tile 7 and the score still 0.
    Phone.await("the guard's pick", 40, () -> game.enemies[0][11] == 1);
    assertEquals(0, game.tileMap[8][3]);
    Phone.await("the player caught", 80, () -> game.player[8] == -1);
    Phone.awaitPlay();
    assertEquals(2, game.stats[0]);
    assertEquals(7, game.tileMap[8][3]);
    assertEquals(0, game.stats[1]);
  }
}
