import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.After;
import org.junit.Test;

/**
 * playSound's index rules: even tunes play the next odd one, the silent ones keep the current
 * tune, a negative index stops it, and with sound off nothing plays.
 */
public class SoundTest {
  GameCanvas game;

  @After
  public void tearDown() {
    Phone.stop();
  }

  @Test
  public void indicesPickTheTuneOrStopIt() throws Exception {
    game = Phone.start();
    assertEquals(1, Phone.tune());
    game.playSound(6, 1);
    assertEquals(7, Phone.tune());
    Object seven = Phone.openPlayers().get(0);
    game.playSound(15, 1);
    game.playSound(18, 1);
    assertEquals(7, Phone.tune());
    assertEquals(seven, Phone.openPlayers().get(0));
    game.playSound(13, 1);
    assertEquals(13, Phone.tune());
    assertNotSame(seven, Phone.openPlayers().get(0));
    game.playSound(-1, 1);
    assertEquals(-1, Phone.tune());
    assertEquals(0, Phone.openPlayers().size());
  }

  @Test
  public void soundOffPlaysNothing() throws Exception {
    game = Phone.start();
    game.playSound(-1, 1);
    game.sfxOn = false;
    game.playSound(3, 1);
    assertEquals(-1, Phone.tune());
    assertEquals(0, Phone.openPlayers().size());
  }
}
