/*
 * Starts the game as a MIDlet: the first startApp shows a new GameCanvas and runs its game loop on
 * a separate thread, and stopGame sets the canvas's quit flag both after that loop returns and
 * from destroyApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class LodeRunner extends MIDlet {

  public static Display display = null;
  public static LodeRunner instance;
  public static GameCanvas game;


  public LodeRunner() {
  }

  public void startApp() {
    // The platform calls startApp again after a pause; returning here keeps a second canvas and
    // thread from starting.
    if (display != null) {
      return;
    }

    display = Display.getDisplay(this);
    instance = this;
    game = new GameCanvas();
    display.setCurrent(game);

    (new Thread() {
      public void run() {
        try {
          game.run();
          stopGame();
        } catch (Exception exc) {
        }
      }
    }).start();
  }


  public void pauseApp() {
  }


  public void stopGame() {
    game.quit = true;
  }


  public static LodeRunner getInstance() {
    return instance;
  }


  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    stopGame();
  }  
}
