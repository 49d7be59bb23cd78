/*
 * Base canvas that draws through one off-screen image shared by all instances, paints a soft-key
 * bar with two labels at the bottom, and turns key events into a bit mask. Subclasses draw into
 * getBufferGraphics and paint copies that image to the screen; paintSoftKeys overlays the bar and,
 * once a timed bar expires, slides it off one step per call. keyPressed sets bits at once while
 * keyReleased only queues the code, and consumeKeys returns the mask before applying the queued
 * releases, so a key pressed and released between two polls is still seen once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SoftKeyCanvas extends Canvas {
  public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /**
   * Bar height in pixels; slideSpeed defaults to it, so a slide moves one pixel per step.
   */
  public static int barHeight = 17;
  public static int lineColor = rgb(0, 0, 0);
  public static int barColor = rgb(200, 0, 0);
  public static int textColor = rgb(255, 255, 255);
  public static int buttonColor = barColor;
  /**
   * Milliseconds a timed bar stays up before it slides away.
   */
  public static int messageDuration = 5000;
  public static boolean timedBarEnabled = false;
  public static int slideSpeed = barHeight;

  public Command leftCommand = null;
  public Command rightCommand = null;
  // bit mask of the keys currently held down
  private int keyState;
  private CommandListener commandListener = null;
  /**
   * Static, so every canvas draws into the same image, sized from the first canvas built.
   */
  public static Image buffer = null;
  /**
   * 0 means no timer has been set, and the bar then stays in place.
   */
  private long timerEnd = 0;
  private int slideSteps = 1;
  private int slideStep = 0;
  private int leftPadding = 5;
  private int rightPadding = 5;

  /**
   * Keys to press in this order to set cheatActivated; progress is static and shared by all
   * canvases.
   */
  public static final int[] cheatCode = new int[] { 11, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_STAR };
  public static int cheatIndex = 0;
  public static boolean cheatActivated = false;
  public boolean screenLocked = false;
  /**
   * Up to three released key codes waiting for the next consumeKeys.
   */
  public int[] pendingKeys = new int[3];

  public SoftKeyCanvas() {
    super();
    if (buffer == null) {
      buffer = Image.createImage(getWidth(), getHeight());
    }
    resetKeyState();
  }


  /**
   * type 0 sets the left label and 1 the right; a null label clears it. A new Command is made only
   * when the label differs, and only then is the timed bar shown again.
   */
  public final void setCommand(int type, String label) {
    if (type == 0) {
      if (label == null) {
        leftCommand = null;
      } else {
        if (leftCommand == null) {
          leftCommand = new Command(label, Command.SCREEN, 1);
          if (timedBarEnabled) {
            showTimedBar(messageDuration, slideSpeed);
          }
        } else if (!leftCommand.getLabel().equals(label)) {
          leftCommand = new Command(label, Command.SCREEN, 1);
          if (timedBarEnabled) {
            showTimedBar(messageDuration, slideSpeed);
          }
        }
      }
    } else if (type == 1) {
      if (label == null) {
        rightCommand = null;
      } else {
        if (rightCommand == null) {
          rightCommand = new Command(label, Command.SCREEN, 2);
          if (timedBarEnabled) {
            showTimedBar(messageDuration, slideSpeed);
          }
        } else if (!rightCommand.getLabel().equals(label)) {
          rightCommand = new Command(label, Command.SCREEN, 2);
          if (timedBarEnabled) {
            showTimedBar(messageDuration, slideSpeed);
          }
        }
      }
    }
   }


  /**
   * keys is copied before the releases are applied, so the caller still sees keys released since
   * the last call.
   */
  public final int consumeKeys() {
    int keys = keyState;

    for (int i = 0; i < pendingKeys.length; i++) {
      if (pendingKeys[i] != 0) {
        setKeyBit(pendingKeys[i], false);
      }
      pendingKeys[i] = 0;
    }    
   
    // The bits for key codes -1 and -4 are cleared on every call, so each press of those keys is
    // reported once.
    if ((keyState & 0x200000) != 0) {
      keyState &= ~0x200000;
    }

    if ((keyState & 0x400000) != 0) {
      keyState &= ~0x400000;
    }

    return keys;
  }


  public final void resetKeyState() {
    keyState = 0;
  } 


  public final Graphics getBufferGraphics() {
    if (buffer == null) {
      buffer = Image.createImage(getWidth(), getHeight());
    }

    return buffer.getGraphics();
  }

  

  public void paint(Graphics g) { 
    g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
  }


  public void paintSoftKeys(Graphics g) {
    int y;

    // With the timed bar enabled, the bar is drawn only while a label is non-empty; with it
    // disabled, the bar is always drawn.
    if (((leftCommand != null) && (leftCommand.getLabel().length() != 0)) ||
        ((rightCommand != null) && (rightCommand.getLabel().length() != 0)) ||
        !timedBarEnabled) {
      // Resets any translation left on g so the bar is placed in screen coordinates.
      g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());

      // After the timer expires, each call moves the bar down one step, and once slideStep passes
      // slideSteps the bar is no longer drawn; the slide speed therefore depends on how often
      // paint runs.
      if ((timerEnd != 0) && (System.currentTimeMillis() > timerEnd)) {
        slideStep += 1;
        if (slideStep > slideSteps) {
          return;
        }
      }    

      // With slideSteps 17 and barHeight 17, step 5 puts the bar 5 pixels below its resting place.
      y = getHeight() - barHeight + (slideStep * barHeight) / slideSteps;

      g.setColor(barColor);
      g.fillRect(0, y + 1, getWidth(), barHeight);

      g.setColor(buttonColor);
      if (leftCommand != null) {
        // Each button is as wide as its label plus padding on both sides.
        g.fillRect(0, y + 1, (smallFont.stringWidth(leftCommand.getLabel())) + 2 * leftPadding, barHeight);
      }
      if (rightCommand != null) {
        int w = smallFont.stringWidth(rightCommand.getLabel());
         g.fillRect(getWidth() - w - 2 * rightPadding, y + 1, w + 2 * rightPadding, barHeight);
      }

      g.setColor(lineColor);
      g.drawLine(0, y + 1, getWidth(), y + 1);

      paintLabels(g, y);
    }
  } 


  public void paintLabels(Graphics g, int y) {
    g.setFont(smallFont);
    g.setColor(textColor);
    if (leftCommand != null) {
      g.drawString(leftCommand.getLabel(), leftPadding, y + 4, Graphics.LEFT | Graphics.TOP);
    }
    if (rightCommand != null) {
      g.drawString(rightCommand.getLabel(), getWidth() - rightPadding, y + 4, Graphics.RIGHT | Graphics.TOP);
    }
  }


  public void setPadding(int left, int right) {
    leftPadding = left;
    rightPadding = right;
  }


  /**
   * steps of zero or less keeps the previous slideSteps, which starts at 1, so the division in
   * paintSoftKeys never sees zero.
   */
  public void showTimedBar(long time, int steps) {
    timerEnd = System.currentTimeMillis() + time;
    if (steps > 0) {
      slideSteps = steps;
    }
    slideStep = 0;
    repaint();
  }


  public void resetCheat() {
    SoftKeyCanvas.cheatActivated = false;
    SoftKeyCanvas.cheatIndex = 0;
  }


  public final void keyPressed(int keyCode) {
    // A key that does not match the next code leaves cheatIndex where it is, so other keys may
    // come between the sequence's keys.
    if (!cheatActivated && (keyCode == cheatCode[cheatIndex])) {
      cheatIndex += 1;
      if (cheatIndex == cheatCode.length) {
        cheatActivated = true;
      }
    }
    setKeyBit(keyCode, true);
  }


  public final void keyReleased(int keyCode) {
    if (keyCode == -1) {
      keyCode = 21;
    } else if (keyCode == -4) {
      keyCode = 22;
    }
    // The code goes in the first free slot; if all three are taken, the release is not recorded.
    for (int i = 0; i < pendingKeys.length; i++) {
      if (pendingKeys[i] == 0) {
        pendingKeys[i] = keyCode; 
        break;
      }
    }
  }


  /**
   * Digit keys, star and code 11 get their own bits from 0x1 to 0x800; codes -1 and -4 use
   * 0x200000 and 0x400000. Anything else is mapped through getGameAction to LEFT 0x10000, UP
   * 0x20000, RIGHT 0x40000, DOWN 0x80000 or FIRE 0x100000. Digits never reach getGameAction, so a
   * digit that a device also maps to a direction sets only its digit bit.
   */
  private void setKeyBit(int keyCode, boolean pressed) {
    switch (keyCode) {
      case Canvas.KEY_NUM0:      
        if (pressed) {
          keyState |= 0x1;
        } else {
          keyState &= ~0x1;
        }
        break;
      case Canvas.KEY_NUM1:
        if (pressed) {
          keyState |= 0x2;
        } else {
          keyState &= ~0x2;
        }
        break;
      case Canvas.KEY_NUM2:
        if (pressed) {
          keyState |= 0x4;
        } else {
          keyState &= ~0x4;
        }
        break;
      case Canvas.KEY_NUM3:
        if (pressed) {
          keyState |= 0x8;
        } else {
          keyState &= ~0x8;
        }
        break;
      case Canvas.KEY_NUM4:
        if (pressed) {
          keyState |= 0x10;
        } else {
          keyState &= ~0x10;
        }
        break;
      case Canvas.KEY_NUM5:
        if (pressed) {
          keyState |= 0x20;
        } else {
          keyState &= ~0x20;
        }
        break;
      case Canvas.KEY_NUM6:
        if (pressed) {
          keyState |= 0x40;
        } else {
          keyState &= ~0x40;
        }
        break;
      case Canvas.KEY_NUM7:
        if (pressed) {
          keyState |= 0x80;
        } else {
          keyState &= ~0x80;
        }
        break;
      case Canvas.KEY_NUM8:
        if (pressed) {
          keyState |= 0x100;
        } else {
          keyState &= ~0x100;
        }
        break;
      case Canvas.KEY_NUM9:
        if (pressed) {
          keyState |= 0x200;
        } else {
          keyState &= ~0x200;
        }
        break;
      case Canvas.KEY_STAR:
        if (pressed) {
          keyState |= 0x400;
        } else {
          keyState &= ~0x400;
        }
        break;
      case 11:
        if (pressed) {
          keyState |= 0x800;
        } else {
          keyState &= ~0x800;
        }
        break;
      case -1:
        if (pressed) {
          keyState |= 0x200000;
        } else {
          keyState &= ~0x200000;
        }
        break;
      case -4:
        if (pressed) {
          keyState |= 0x400000;
        } else {
          keyState &= ~0x400000;
        }
        break;
      default:
        int gameCode = 0;
        // getGameAction can throw for codes with no game action; gameCode then stays 0 and no bit
        // changes.
        try { gameCode = getGameAction(keyCode); } catch (Exception exc) {}
        switch(gameCode) {
          case Canvas.FIRE: 
            if (pressed) {
              keyState |= 0x100000;
            } else {
              keyState &= ~0x100000;
            }
            break;
          case Canvas.DOWN:
            if (pressed) {
              keyState |= 0x80000;
            } else {
              keyState &= ~0x80000;
            }
            break;
          case Canvas.UP:
            if (pressed) {
              keyState |= 0x20000;
            } else {
              keyState &= ~0x20000;
            }
            break;
          case Canvas.RIGHT:
            if (pressed) {
              keyState |= 0x40000;
            } else {
              keyState &= ~0x40000;
            }
            break;
          case Canvas.LEFT:
            if (pressed) {
              keyState |= 0x10000;
            } else {
              keyState &= ~0x10000;
            }
            break;
        }
    }
  }


  /**
   * Packs the channels as 0xRRGGBB, each masked to 8 bits; rgb(200, 0, 0) is 0xC80000.
   */
  public static int rgb(int r, int g, int b) {
    return ((r & 0xff) << 16) + ((g & 0xff) << 8) + (b & 0xff);
  }
}
