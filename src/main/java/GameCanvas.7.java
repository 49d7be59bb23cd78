/*
 * Provides the drawing, map lookup, menu, sound and lifecycle helpers for a game screen whose play
 * area is a fixed 120 by 120 pixel square, placed on the real display by offsetX and offsetY. Map
 * queries read per-cell byte grids sized by mapSize and return -1 outside the grid, so callers can
 * probe neighbours without their own bounds checks. MIDI data is read once from a resource into
 * levelData2, and players are built from it on demand. Only one player runs at a time, tracked by
 * currentSound. paint copies an off-screen buffer to the display and does nothing while suspended
 * is set.
 */
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends SoftKeyCanvas
{
    public boolean busy = false;
    public boolean running = true;
    public boolean active = true;
    public boolean dirty = false;
    public boolean dying = false;
    public boolean frameReady = false;
    public Image backgroundImage;
    public int selectedIndex = -1;
    public boolean animate = true;
    public boolean paused;
    public boolean hidden = false;
    public boolean quitting = false;
    public boolean suspended = true;
    public boolean ready = true;
    public boolean showTimer = true;
    public byte[][] levelData2;
    /**
     * One slot per sound; loadSounds uses its length as the sound count, so it and levelData2 must
     * be allocated first.
     */
    private Player[] players;
    /**
     * Index of the running player, or -1 when none is running.
     */
    private int currentSound = -1;
    public static ResourceLoader strings;
    /**
     * Offsets that shift every 120x120 drawing call onto the real display.
     */
    public static int offsetX;
    public static int offsetY;

    // Colori di base
    public final int colorBlack = rgb(  0,   0,   0);
    public final int colorYellow = rgb(255, 255,   0);
    public final int colorWhite = rgb(255, 255, 255);
    
    public RecordStoreHelper recordStore;
	public Graphics graphics;
	public DataInputStream input;
	public Image[] images;
	public Image frameImage;
	public int animTick;
	public int lastState2 = -1;
	public Font font;
	public boolean menuActive;
	public int menuState;
	public int[] actorTimers = new int[11];
	public int lastState;
	public int subState;
	public boolean sfxOn = true;
	public int[] bonusScores = new int[8];
	public String[] messages = new String[2];
	public byte gameMode;
	public short[] mapSize = new short[2];
	public byte[][] tileMap;
	public byte[][] enemyTiles;
	public byte[][] tileFlags;
	public byte[][] leftSupport;
	/**
	 * All grids are indexed [y][x] with dimensions mapSize[1] by mapSize[0].
	 */
	public byte[][] ceilingIndex;
	public int[] playerPos = new int[2];
	public int[] exitPos = new int[2];
	public int[] actorState = new int[17];
	public static int imageTotal;
	
	/**
	 * The previous scroll position is saved into exitPos, then playerPos[0] is kept within 6
	 * pixels of actorState[0] minus half the 120 pixel view, and clamped to the map. For example,
	 * with mapSize[0] = 28 the upper limit is (28 - 10) * 12 = 216, which keeps a 10-cell wide
	 * view inside the map. Vertical scroll is always forced to 0.
	 */
	public void clampScroll() {
		exitPos[0] = playerPos[0];
		exitPos[1] = playerPos[1];
        int vw = 120;
        int vc = vw/2;
        int maxMove = 6;
		if (playerPos[0] > actorState[0] - vc + maxMove) {
			playerPos[0] = actorState[0] - vc + maxMove;
		} else if (playerPos[0] < actorState[0] - vc - maxMove) {
			playerPos[0] = actorState[0] - vc - maxMove;
		}
		if (playerPos[0] < 0) {
			playerPos[0] = 0;
		} else if (playerPos[0] > (mapSize[0] - 10) * 12) {
			playerPos[0] = (mapSize[0] - 10) * 12;
		}
		playerPos[1] = 0;
	}

	public byte getTile(int x, int y) {
		return (x >= 0 && x < mapSize[0]
		&& y >= 0 && y < mapSize[1]) ? tileMap[y][x] : -1;
	}
	/**
	 * Maps stored cells to the tile that is drawn. A 5 shows as 1 while bit 5 of its flags is
	 * clear. A 6 shows as 0. A 3 with bit 4 set shows as 19. Cells outside the map give -1.
	 */
	public byte getDisplayTile(int x, int y) {
        byte ret = -1;
		if (x >= 0 && x < mapSize[0]
		&& y >= 0 && y < mapSize[1]) {
			if (tileMap[y][x] == 5) {
				boolean z = getFlag32(x, y) == 0;
				ret = z ? (byte) 1 : (byte) 5;
			} else if (tileMap[y][x] == 6) {
				ret = 0;
			} else if (tileMap[y][x] == 3 && getFlag16(x, y) == 1) {
				ret = 19;
			} else {
				ret = tileMap[y][x];
			}
		}
		return ret;
	}
	public byte getOverlay(int x, int y) {
		return (x >= 0 && x < mapSize[0]
		&& y >= 0 && y < mapSize[1]) ? enemyTiles[y][x] : -1;
	}
	/**
	 * tileFlags packs the type in bits 0-1 and single flags in bit 4 (getFlag16) and bit 5
	 * (getFlag32).
	 */
	public byte getTileType(int x, int y) {
		return (x >= 0 && x < mapSize[0]
		&& y >= 0 && y < mapSize[1]) 
		? (byte) (tileFlags[y][x] & 0x03)
		: -1;
	}
	public byte getFlag16(int x, int y) {
		return (x >= 0 && x < mapSize[0]
		&& y >= 0 && y < mapSize[1]) 
		? (byte) ((tileFlags[y][x] >> 4) & 0x01)
		: -1;
	}
	public byte getFlag32(int x, int y) {
		return (x >= 0 && x < mapSize[0]
		&& y >= 0 && y < mapSize[1]) 
		? (byte) ((tileFlags[y][x] >> 5) & 0x01)
		: -1;
	}
	public byte getTileExtra(int x, int y) {
		return (x >= 0 && x < mapSize[0]
		&& y >= 0 && y < mapSize[1])
		? leftSupport[y][x]
		: -1;
	}
	public byte getTileInfo(int x, int y) {
		return (x >= 0 && x < mapSize[0]
		&& y >= 0 && y < mapSize[1])
		? ceilingIndex[y][x] 
		: -1;
	}
	
	/**
	 * The box height is 4 plus 6 per "LINE" separator and 12 per text entry. For example, three
	 * entries and one separator give 46, so y0 = (120 - 46) / 2 = 37.
	 */
	public void drawMenu(String[] strings, int selected) {
		int height = 4;
		int len = strings.length;
		for (int i = 0; i < len; i++) {
			String txt = strings[i];
	    	if (txt.compareTo("LINE") == 0) {
				height += 6;
			} else {
				height += 12;
			}
		}
		int screenMiddle = 120;
		int y0 = (screenMiddle - height) >> 1;
        graphics.setColor(colorYellow);
        fillTileRect(graphics, 6, y0, 108, height);
        graphics.setColor(colorWhite);
        fillTileRect(graphics, 8, y0 + 2, 104, height - 4);
		int y = y0 + 2;
		graphics.setColor(colorBlack);
		for (int i = 0; i < len; i++) {
			String txt = strings[i];
	    	if (txt.compareTo("LINE") == 0) {
				drawTileLine(graphics, 8, y + 3, 112, y + 3);
				y += 6;
			} else {
				int width = font.stringWidth(txt);
				drawText(graphics, txt, (120 - width) >> 1, y);
				// The arrow pair marks the selected entry. Each arrow moves 3 pixels outward when
				// its actorTimers[2] mask bit is set, or when its counter is above 3 and odd.
				if (i == selected) {
					// frecce spostate verso l'esterno mentre il tasto e' premuto
					if ((actorTimers[2] & 0x10010) != 0 || (actorTimers[7] > 3 && (actorTimers[7] & 1) != 0)) {
						drawSprite(graphics, images[94], 7, y);
					} else {
						drawSprite(graphics, images[94], 10, y);
					}
					if ((actorTimers[2] & 0x40040) != 0 || (actorTimers[8] > 3 && (actorTimers[8] & 1) != 0)) {
						drawSprite(graphics, images[93], 101, y);
					} else {
						drawSprite(graphics, images[93], 98, y);
					}
				}
				y += 12;
			}
		}
	}
	/**
	 * The store is closed whether or not the read succeeded. The result combines the two bytes at
	 * positions index*2 and index*2+1.
	 */
	public int readRecordValue(int index) {
		int ret = 0;
        byte[] data = null;
        try {
            recordStore.reopen();
            data = recordStore.readBytes(10);
		} catch (Exception ex) {
		}
		recordStore.close();
		ret = (data[index * 2] >> 8) + data[index * 2 + 1];
		return ret;
	}
	/**
	 * Runs only once per menuActive activation, because it clears menuActive and gameMode at the
	 * end. With lastState2 from 6 to 11 the music is stopped; otherwise the current sound is
	 * replayed.
	 */
	public void updateSound() {
		if (!menuActive) return;
		if (lastState != 0) {
			if (lastState2 >= 6 && lastState2 <= 11) {
				playSound(-1, 1);
			} else {
				playSound(currentSound, animTick);
			}
		}
		if (lastState == 5 && subState == 10) {
			setStatusLines("", strings.getEntry("cmd.back"));
				menuState = 1;
				bonusScores[0] = 0;
				bonusScores[1] = playerPos[0];
				bonusScores[2] = 6;
				bonusScores[3] = 9;
				playSound(-3, 1);
			}
		gameMode = 0;
		menuActive = false;
	}
	/**
	 * Stops, deallocates and closes the running player and frees its slot. currentSound returns to
	 * -1 only if every step succeeds.
	 */
	public void stopSound() {
		if (!sfxOn) return;
    	if (currentSound < 0) return;
		try {
			players[currentSound].stop();
			players[currentSound].deallocate();
			players[currentSound].close();
			players[currentSound] = null;
			System.gc();
			currentSound = -1;
		} catch (Exception ex) {
			System.out.println("ex stop sound: " + currentSound);
		}
	}
    
	/**
	 * The stream begins with an int that is skipped, followed by a length-prefixed block per
	 * sound. Each block adds 2 to bonusScores[3], shown as a percentage of imageTotal. For
	 * example, 40 out of 80 gives "50%". An exception ends loading at the failing index.
	 */
	public void loadSounds() {
    	int i = 0;
		try {
			input = new DataInputStream(getClass().getResourceAsStream("/snd.bin"));
			input.readInt();
            for (i = 0; i < players.length; i++) {
                int size = input.readInt();
				levelData2[i] = new byte[size];
                input.readFully(levelData2[i]);
                bonusScores[3] += 2;
				messages[1] = "" + bonusScores[3] * 100 / imageTotal + "%";
				refreshScreen();
            }
            input.close();
            input = null;
            System.gc();
		} catch (Exception ex) {
    		System.out.println("ex read sound: " + i + ": " + ex.getMessage());
		}
	}
	/**
	 * Only indices below 4 loop forever. If creation fails the slot keeps its old content, and
	 * playSound's outer handler catches the failed start.
	 */
	public void loadPlayer(int i) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(levelData2[i]);
				players[i] = Manager.createPlayer(bais, "audio/midi");
				// loop infinito solo per i primi quattro brani
				if (i < 4) {
					players[i].setLoopCount(-1);
				} else {
					players[i].setLoopCount(1);
				}
			} catch (Exception ex) {
			}
	}
	/**
	 * Riproduce una musica MIDI
	 * @param sound numero musica da riprodurre (negativo: ferma la musica)
	 * @param loops ignorato
	 */
    public void playSound(int sound, int loops) {
		if (!sfxOn) return;
		if (sound < 0) {
			stopSound();
			return;
		}
		// i brani pari vengono sostituiti dal successivo
		if ((sound % 2) != 1 && sound < 18) {
			sound++;
		}
        if (sound == 15) return;
        if (sound == 17) return;
        if (sound == 18) return;
        if (sound == 19) return;
        try {
            // The previous player is released before the new one is built, with short pauses
            // around the start. currentSound is updated only after start succeeds.
            stopSound();
		    try {
		        Thread.sleep(100);
		    } catch (Exception ex) {
		    }
            loadPlayer(sound);
			players[sound].start();
			try {
			    Thread.sleep(100);
			} catch (Exception ex) {
			}
            currentSound = sound;
        } catch (Exception ex) {
			System.out.println("ex play sound " + sound + ": " + ex.getMessage());
		}
    }	
	public void tick() {
		if (!showTimer) return;
	}
	/**
	 * Returns 1 or 0. The comparisons are strict, so rectangles that only touch do not overlap.
	 * For example, x1 = 0, w1 = 10 and x2 = 10 give 0.
	 */
	public int rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return (x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1) ? 1 : 0;
    }
	/**
	 * Four black copies offset by one pixel form the outline under the white text.
	 */
	public void drawOutlinedText(String text, int x, int y) {
		graphics.setColor(colorBlack);
		drawText(graphics, text, x - 1, y);
		drawText(graphics, text, x + 1, y);
		drawText(graphics, text, x, y - 1);
		drawText(graphics, text, x, y + 1);
		graphics.setColor(colorWhite);
		drawText(graphics, text, x, y);
	}
	/**
	 * Creates a string with the specified length, padding numbers with leading 0s
	 * @param number the number to format
	 * @param i the width desired
	 * @return the formatted string
	 */
	public String padNumber(int number, int i) {
		// For example, padNumber(42, 5) builds "0000000042" and returns its last five characters,
		// "00042".
		StringBuffer padding = new StringBuffer("00000000");
		String s = padding.insert(padding.length(), number).toString();
		return s.substring(s.length() - i);
	}
	public void drawSprite(Graphics g, Image image, int x, int y) {
		// Multiplying by 120 and dividing by 120 leaves in-range values unchanged, so only the
		// offsets move the drawing.
		g.drawImage(image, offsetX + x * 120 / 120, offsetY + y * 120 / 120, Graphics.LEFT | Graphics.TOP);
	}
	public void fillTileRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(offsetX + x * 120 / 120,
		offsetY + y * 120 / 120,
		w * 120 / 120, h * 120 / 120);
	}
	public void drawTileRect(Graphics g, int x, int y, int w, int h) {
		g.drawRect(offsetX + x * 120 / 120,
		offsetY + y * 120 / 120,
		w * 120 / 120, h * 120 / 120);
	}
	public void drawTileLine(Graphics g, int x, int y, int x2, int y2) {
		g.drawLine(offsetX + x * 120 / 120,
		offsetY + y * 120 / 120,
		offsetX + x2 * 120 / 120,
		offsetY + y2 * 120 / 120);
	}
	public void clearScreen(Graphics g) {
		g.setColor(colorBlack);
		g.fillRect(0, 0, getWidth(), getHeight());
	}
	/**
	 * Paints black bands above, below, left and right of the 120x120 area. It then draws
	 * frameImage at the top and 10 pixels plus barHeight above the bottom.
	 */
	public void drawBorders(Graphics g) {
    	g.setColor(colorBlack);
    	g.fillRect(0, 0, getWidth(), offsetY);
    	g.fillRect(0, offsetY + 120, getWidth(), getHeight() - offsetY - 120);
    	g.fillRect(0, 0, offsetX, getHeight());
    	g.fillRect(offsetX + 120, 0, offsetX, getHeight());
    	if (frameImage == null) return;
        g.drawImage(frameImage, getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(frameImage, getWidth() / 2, getHeight() - 10 - barHeight, Graphics.HCENTER | Graphics.TOP);
	}
	public void drawText(Graphics g, String string, int i, int j) {
		g.drawString(string, offsetX + i * 120 / 120,
		offsetY + j * 120 / 120, Graphics.LEFT | Graphics.TOP);
	}
	public void setStatusLines(String status1, String status2) {
		setCommand(0, status1);
		setCommand(1, status2);
	}
	public int getImageWidth(Image i1) {
		return i1.getWidth();
	}
	public static int rgb(int r, int g, int b) {
		// Each channel is masked to 8 bits before packing. For example, rgb(255, 255, 0) gives
		// 0xFFFF00.
		return ((r & 255) << 16) + ((g & 255) << 8) + (b & 255);
	}
	/**
	 * hidden is raised only in state 5 with subState 10; key state is always reset so no key stays
	 * held.
	 */
	public void hideNotify() {
		if (lastState == 5 && subState == 10) {
			hidden = true;	
		}
		resetKeyState();
	}
	public void paint(Graphics g) {
		if (buffer == null) return;
		// suspended starts true, so nothing reaches the display until it is cleared.
		if (suspended) return;
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);		
	}
	/**
	 * Music stops first. When dying is set, quitting is raised and loadImageBlock(99, 0, 0) runs
	 * before the MIDlet is destroyed.
	 */
	public void exitGame() {
        stopSound();
		if (dying) {
			quitting = true;
			loadImageBlock(99, 0, 0);
		}
		((MIDlet) LodeRunner.getInstance()).notifyDestroyed();
	}
}
