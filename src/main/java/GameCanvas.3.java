/*
 * Draws one frame of whichever screen is active onto the shared Graphics `g`, which covers a
 * 120×120 area. Fields vF and sF pick the screen and its sub-state, and oElem picks an overlay
 * drawn on top. The drawing reads the shared arrays state, dif, player, actors and cam, which
 * other code fills. It is not purely a renderer: some branches move sF forward, clear oElem, set
 * t[2] or the soft keys, and load missing images on demand. Every call, whatever screen is shown,
 * ends by counting cooldown down toward zero.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public class GameCanvas extends SoftKeyCanvas {
    public boolean pNow = false;
    public boolean mRun = true;
    /** Extended menu flag: shows the additional options on the settings screen */
    public boolean mMenu = false;
    /** Allows the stage theme strip to be drawn on the stage intro screen */
    public boolean appActive = true;
    public boolean gameActive = false;
    public boolean rp = false;
    public boolean canShow = true;
    /** Settings toggle, second option row */
    public boolean animate = true;
    /** Settings toggle, third option row */
    public boolean showTimer = true;
    /** Resource loader for texts */
    public static ResourceLoader res;
    /** Tutorial text lines */
    public static String[] tl = null;
    /** Tutorial scroll position */
    public static int tp = 0;
    /** Tutorial visible line count */
    public static int lx = 6;
    /** When set, the tutorial screen shows its text box */
    public boolean showHelp;
    /** Frame counter for the splash screen */
    public int frm = 0;

    /** Predefined color constants */
    public final int cBLK = rgb(0, 0, 0),
                               cWHI = rgb(255, 255, 255),
                               cRed = rgb(255, 0, 0),
                               cLBL = rgb(147, 201, 255);
    /** Current drawing target */
    public Graphics g;
    /** Sprite images for all game elements */
    public Image[] img;

    // ======================================================================
    /** Background tile image */
    public Image imB;
    /** Logo image on the splash screen */
    public Image gl;
    /** Font for the tile legend */
    public Font fntHelp;
    // ======================================================================

    /** Overlay selector of the current screen */
    public int oElem;
    /** Score shown on the main menu */
    public int msc;
    /** Timer array */
    public long[] t = {0L, 0L, 0L};
    /** Flag bits, [0] hides parts of the editor overlay */
    public int[] flags = new int[11];
    /** Current screen */
    public int vF;
    /** Sub-state of the current screen */
    public int sF;
    /** Random generator */
    public Random r = new Random();
    /** Settings toggle, first option row */
    public boolean sounds = true;
    /** Setting shown on the settings screen; also selects the sprite set */
    public byte difficulty;
    /** Selected row on the settings screen */
    public int optSel;
    /** Menu and cursor values of the current screen */
    public int[] state = new int[8];
    /** Text index per stage */
    public int[] stageMap;
    /** Two text lines shown on the splash and menu screens */
    public String[] txt = new String[2];
    /** Game values: [1]=score, [2]=stage, [3]=stage theme, [8]=remaining gold */
    public int[] dif = new int[13];
    /** Countdown, decremented once per frame down to 0 */
    public byte cooldown;
    /** Map size in tiles */
    public short[] mapSize = new short[2];
    /** Camera offset */
    public int[] cam = new int[2];
    /** Player data */
    public int[] player = new int[17];
    /** Actor data */
    public int[][] actors;

    // ======================================================================
    // --- Drawing ---
    // ======================================================================
    public void drawScr() {
        // The splash screen redraws on every frame while sF < 2; after that it redraws only when
        // frm is a multiple of 5. frm++ runs only when vF is 0, so a skipped frame draws nothing,
        // because every later branch also tests vF. Example: frm 0 draws, 1 to 4 skip, 5 draws.
        if (vF == 0
            && (frm++ % 5 == 0 || sF < 2)) {
            // With state[3] below 3, 100 background tiles of 12 px fill a 10×10 grid over the
            // whole 120×120 area. Otherwise only three tiles are redrawn: columns 4 to 6 of row 8,
            // which is x 48 to 83 at y 96. That is the band where txt[1] is drawn at y 97.
            if (state[3] < 3) {
                for (int kx = 0; kx < 100; kx++) {
                    drawSprite(g, imB,
                        12 * (kx % 10), 12 * (kx / 10));
                }
            } else {
                for (int kx = 0; kx < 3; kx++) {
                    drawSprite(g, imB,
                        12 * (4 + (kx % 8)), 12 * (8 + (kx / 8)));
                }
            }
            // (120 - width) >> 1 centres an image horizontally. For example, a 80 px logo lands at
            // x 20.
            if (gl != null && state[3] < 3) {
                drawSprite(g, gl,
                    (120 - getImageWidth(gl)) >> 1, 4);
            }
            if (state[3] < 3) {
                // Text width is estimated as 6 px per byte of the default encoding. "PRESS 5" is 7
                // bytes, which gives 42 px and x = (120 - 42) >> 1 = 39. Characters that take more
                // than one byte make the estimate wider.
                drawOutlinedText(txt[0],
                    (120 - txt[0].getBytes().length * 6) >> 1, 78);
            }
            // txt[1] is always drawn on the splash screen, even when state[3] >= 3 hides the logo
            // and txt[0].
            drawOutlinedText(txt[1],
                (120 - txt[1].getBytes().length * 6) >> 1, 97);
        } else if (vF == 1) {
            // The main menu clears the whole area with background tiles before drawing its parts,
            // so nothing from the previous frame remains.
            for (int kx = 0; kx < 100; kx++) {
                drawSprite(g, imB,
                    12 * (kx % 10), 12 * (kx / 10));
            }
            drawSprite(g, img[96], 0, 1);
            // state[0] selects the menu item, so its title sprite is read from slot 100 +
            // state[0].
            drawSprite(g, img[100 + state[0]], (120 - getImageWidth(img[100 + state[0]])) >> 1, 45);
            // The left and right arrows are shifted sideways by state[2] and state[3] from their
            // base x of 2 and 106.
            drawSprite(g, img[94], 2 + state[2], 50);
            drawSprite(g, img[93], 106 + state[3], 50);
            if (state[0] == 0) {
                drawSprite(g, img[97], (120 - getImageWidth(img[97])) >> 1, 72);
            } else if (state[0] == 2) {
                drawSprite(g, img[98], (120 - getImageWidth(img[98])) >> 1, 72);
            } else if (state[0] == 3) {
                drawSprite(g, img[99], (120 - getImageWidth(img[99])) >> 1, 72);
            } else if (state[0] == 1) {
                // For item 1, state[4] == 0 shows msc as eight digits; any other value shows the
                // two txt lines instead.
                if (state[4] == 0) {
                    int sco1 = msc;
                    // Writes eight digits from right to left, starting at x 90 and stepping 10 px
                    // left each time. The sprite index is 83 plus the lowest digit, and each step
                    // then divides the value by 10. msc = 1234 draws 4, 3, 2, 1 at x 90, 80, 70,
                    // 60, then zeros at x 50 down to 20. Digits beyond the eighth are not shown.
                    for (int k1 = 7, f5 = 90; k1 >= 0; k1--, f5 -= 10, sco1 /= 10) {
                        drawSprite(g, img[83 + (sco1 % 10)], f5, 72);
                    }
                } else {
                    // The two text lines sit at y state[5] and state[5] + 12, so changing state[5]
                    // moves them together.
                    drawOutlinedText(txt[0],
                        (120 - txt[0].getBytes().length * 6) >> 1, state[5]);
                    drawOutlinedText(txt[1],
                        (120 - txt[1].getBytes().length * 6) >> 1, state[5] + 12);
                }
            }
            drawSprite(g, img[104], (120 - getImageWidth(img[104])) >> 1, 90);
            drawSprite(g, img[105], (120 - getImageWidth(img[105])) >> 1, 100);
        } else if (vF == 2) {
            // yR is the vertical step between settings rows and xR is their left margin. Row n is
            // drawn at y 20 + 19n, which gives 39, 58 and 77.
            int yR = 19, xR = 4;
            if (showHelp) {
                    // The text box is built from three nested fills in black, white and black.
                    // Each fill moves 1 further in on its first two arguments and is 2 smaller on
                    // both sizes. The first is (2, 14, 116, 103), then (3, 15, 114, 101), then (4,
                    // 16, 112, 99), which leaves a one-pixel white border.
                    int sx = 16, sy = 4;
                    int size = 14,
                        sw = 120,
                        sh = 120;
                    g.setColor(0);
                    fillTileRect(g, sy-2, sx-2, sw-(sy-2)*2, sh-(sx-2)*2+11);
                    g.setColor(255, 255, 255);
                    fillTileRect(g, sy-1, sx-1, sw-(sy-1)*2, sh-(sx-1)*2+11);
                    g.setColor(0, 0, 0);
                    fillTileRect(g, sy, sx, sw-sy*2, sh-sx*2+11);
                    // sx drops to 11 here, so line kx lands at y 25 + 14·kx, plus half of any
                    // screen height above 120.
                    g.setColor(255, 255, 255); sx-=5;
                    for (int kx = 0; kx < lx; kx++) {
                        // Draws at most lx lines starting from the scroll position tp, and stops
                        // at the end of tl when fewer lines remain.
                        if (tp + kx < tl.length) {
                        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each line is centred on
                        // getWidth()/2.
                        g.drawString(tl[tp+kx], getWidth()/2, sx*2+3+kx*size+ (getHeight()-120)/2, 17);
                        }
                    }
                    // sx becomes 22 here, and both scroll arrows are placed from that base.
                    sx+=11;
                    // scroll arrows
                    if (tp != 0 && tl.length > lx) {
                        drawTileLine(g, sw/2-2, sx+8-2-7, sw/2+3, sx+8-2-7);
                        drawTileLine(g, sw/2-1, sx+8-3-7, sw/2+2, sx+8-3-7);
                        drawTileLine(g, sw/2, sx+8-4-7, sw/2+1, sx+8-4-7);
                    }
                    // The down arrow shows while lines remain below the window. With lx = 6 its
                    // strokes sit at y 108, 109 and 110 and narrow downward.
                    if (tp < tl.length - lx) {
                        drawTileLine(g, sw/2-2, sx+size*lx+2, sw/2+3, sx+size*lx+2);
                        drawTileLine(g, sw/2-1, sx+size*lx+3, sw/2+2, sx+size*lx+3);
                        drawTileLine(g, sw/2, sx+size*lx+4, sw/2+1, sx+size*lx+4);
                    }
            } else {
                for (int kx = 0; kx < 100; kx++) {
                    drawSprite(g, imB,
                        12*(kx%10), 12*(kx/10));
                }
                // The last five img slots belong to the settings page. They hold the row-1 label
                // at length-5, the "on" sprite at length-4 with its alternate at length-3, and the
                // row-2 and row-3 labels at length-2 and length-1. A toggle draws ons when it is
                // true and ons + 1 when it is false.
                int key = 106, cho = 109,
                    cho1 = img.length-5, cho2 = img.length-2,
                    cho3 = img.length-1, ons = img.length-4,
                    offs = img.length-3;
                drawSprite(g, img[key], xR, 7);
                // When difficulty is 0 the value sprite is slot 108; any other difficulty uses
                // slot 110.
                drawSprite(g, img[108+(difficulty==0?0:2)], 65, 7);
                drawSprite(g, img[cho1], xR, 20+yR);
                // Rows 2 and 3, with their labels and toggles, are drawn only when mMenu is set.
                if (mMenu) {
                    drawSprite(g, img[cho2], xR, 20+yR*2);
                }
                if (mMenu) {
                    drawSprite(g, img[cho3], xR, 20+yR*3);
                }
                drawSprite(g, img[ons+(!sounds?1:0)], 90, 20+yR);
                if (mMenu) {
                    drawSprite(g, img[ons+(!animate?1:0)], 90, 20+yR*2);
                }
                if (mMenu) {
                    drawSprite(g, img[ons+(!showTimer?1:0)], 90, 20+yR*3);
                }
                drawSprite(g, img[cho], 60 - getImageWidth(img[cho])/2, 99);
                // optSel 0 puts the arrows around the difficulty value at the top. optSel 4, or
                // any row above 1 while rows 2 and 3 are hidden, frames the bottom item. The left
                // arrow sits 14 px before its left edge and the right arrow 4 px after its right
                // edge. Any other row puts the arrows at y 21 + optSel·19; for example, optSel 1
                // gives y 40.
                if(optSel==0){
                drawSprite(g, img[94], 50+state[0], 8);
                drawSprite(g, img[93], 108+state[1], 8);
                } else if(optSel==4 || (optSel>1 && !mMenu)){
                drawSprite(g, img[94], 60 - getImageWidth(img[cho])/2+state[0]-14, 100);
                drawSprite(g, img[93], 60 + getImageWidth(img[cho])/2+state[1]+4, 100);
                } else {
                drawSprite(g, img[94], 75+state[0], 21+optSel*yR);
                drawSprite(g, img[93], 110+state[1], 21+optSel*yR);
                }
            }
        } else if (vF == 3) {
            g.setColor(cBLK);
            // The stage theme strip tiles 10 columns at y 0 with two alternating sprites. Each
            // theme owns a block of 17 slots starting at 15, and the strip uses offsets 10 and 11
            // of that block. For dif[3] = 2 that means 15 + 17 + 10, so slots 42 and 43 alternate.
            if (dif[3] != 0 && appActive) {
                for (int xx = 0; xx < 10; xx++) {
                    drawSprite(g, img[15 + (dif[3] - 1) * 17 + 10 + (xx & 1)],
                        xx * 12, 0);
                }
            }
            drawSprite(g, img[94], 30+state[0], 42);
            drawSprite(g, img[93], 78+state[1], 42);
            drawSprite(g, img[113], 24,  30);
            drawSprite(g, img[114], 60, 30);
            // The stage is shown 1-based as two digits at x 60 and 50. dif[2] = 4 displays 05.
            int sco1 = dif[2] + 1;
            for (int k1 = 1, f5 = 60; k1 >= 0; k1--, f5 -= 10, sco1 /= 10) {
                drawSprite(g, img[83 + (sco1 % 10)], f5, 42);
            }
            drawSprite(g, img[112], (120 - getImageWidth(img[112])) >> 1, 60);
            int sco0 = dif[1];
            for (int k0 = 7, f4 = 90; k0 >= 0; k0--, f4 -= 10, sco0 /= 10) {
                drawSprite(g, img[83 + (sco0 % 10)], f4,  72);
            }
            drawSprite(g, img[111], (120 - getImageWidth(img[111])) >> 1, 88);
            // When dif[5] is zero or more, its three digits are drawn right-aligned ending at x
            // 53, along with the slot 213 header at the top. A negative dif[5] shows three slot
            // 116 sprites instead.
            if (dif[5] >= 0) {
                drawSprite(g, img[213], (120 - getImageWidth(img[213])) >> 1, 2);
                int sco2 = dif[5];
                for (int k2 = 2, f6 = 53; k2 >= 0; k2--, f6 -= 10, sco2 /= 10) {
                    drawSprite(g, img[83 + (sco2 % 10)], f6, 100);
                }
            } else {
                drawSprite(g, img[116], 37, 100);
                drawSprite(g, img[116], 45, 100);
                drawSprite(g, img[116], 53, 100);
            }
            drawSprite(g, img[115], 67, 102);
            // Overlay 1 draws the two-line back message on top of the finished intro screen.
            if (oElem == 1) {
                drawMenu(new String[] {res.getEntry("game.back"),
                    res.getEntry("game.back2")}, -1);
            }
        } else if (vF == 4) {
            // The map is drawn first so the player and actors appear over it.
            drawMap(0);
            // Player sprites form a block of 20 per difficulty starting at slot 119, with
            // player[9] as the frame. player[0] and player[1] are centre coordinates, so
            // subtracting the camera and 6 gives the top-left of a 12 px sprite. A player at (50,
            // 30) with cam (12, 0) is drawn at (32, 24).
            drawSprite(g, img[119 + 20 * difficulty+ player[9]],
                player[0] - cam[0] - 6,
                player[1] - cam[1] - 6);
            for (int kx = 0; kx < actors.length; kx++) {
                // Actors are skipped unless their 12 px span overlaps the 120 px width
                // horizontally; there is no vertical test.
                if (actors[kx][0] + 6 - cam[0] >= 0 && actors[kx][0] - 6 - cam[0] <= 120) {
                    // Actor sprites form a block of 26 per difficulty starting at slot 159. When
                    // actors[kx][8] is 0, a non-zero actors[kx][11] moves to the second group of
                    // 13 frames. When [8] is 1 the first group is always used. Any other value of
                    // [8] draws nothing.
                    if (actors[kx][8] == 0) {
                        if (actors[kx][11] == 0) {
                            drawSprite(g, img[159 + 26 * difficulty+ actors[kx][9]],
                                actors[kx][0] - cam[0] - 6,
                                actors[kx][1] - cam[1] - 6);
                        } else {
                            drawSprite(g,
                                img[159 + 26 * difficulty + 13 + actors[kx][9]],
                                actors[kx][0] - cam[0] - 6,
                                actors[kx][1] - cam[1] - 6);
                        }
                    } else if (actors[kx][8] == 1) {
                        drawSprite(g, img[159 + 26 * difficulty + actors[kx][9]],
                            actors[kx][0] - cam[0] - 6,
                            actors[kx][1] - cam[1] - 6);
                    }
                }
            }
            // Slot 118 is drawn at (23, 2), shifted by state[0] and state[1].
            drawSprite(g, img[118], 23 + state[0], 2 + state[1]);

        } else if (vF == 5) {
            // Sub-state 0 draws the stage summary in one frame. It then sets t[2] to 2000 and
            // moves sF to 1, so the next call shows the play view.
            if (sF == 0) {
                g.setColor(cBLK);
                if (dif[3] != 0) {
                        for (int xx = 0; xx < 10; xx++) {
                            drawSprite(g, img[15 + (dif[3] - 1) * 17 + 10 + (xx & 1)],
                                xx * 12, 0);
                        }
                }
                drawSprite(g, img[113], 28, 24);
                int sco1 = dif[2] + 1;
                for (int k1 = 1, f5 = 80; k1 >= 0; k1--, f5 -= 10, sco1 /= 10) {
                    drawSprite(g, img[83 + (sco1 % 10)], f5, 24);
                }
                // Frame 0 of the player sprite set is followed by slot 117 and a single digit of
                // dif[0]. Only its last digit shows, so dif[0] = 12 displays 2.
                drawSprite(g, img[119 + 20 * difficulty], 40, 38);
                drawSprite(g, img[117], 56, 40);
                drawSprite(g, img[83 + (dif[0] % 10)], 66, 38);
                drawSprite(g, img[112], (120 - img[112].getWidth()) >> 1, 60);
                int sco0 = dif[1];
                for (int k0 = 7, f4 = 90; k0 >= 0; k0--, f4 -= 10, sco0 /= 10) {
                    drawSprite(g, img[83 + (sco0 % 10)], f4,  72);
                }
                drawSprite(g, img[111], (120 - getImageWidth(img[111])) >> 1, 88);
                if (dif[5] >= 0) {
                    int sco2 = dif[5];
                    for (int k2 = 2, f6 = 53; k2 >= 0;
                            k2--, f6 -= 10, sco2 /= 10) {
                        drawSprite(g, img[83 + (sco2 % 10)], f6, 100);
                    }
                } else {
                    drawSprite(g, img[116], 37, 100);
                    drawSprite(g, img[116], 45, 100);
                    drawSprite(g, img[116], 53, 100);
                }
                drawSprite(g, img[115], 67, 102);
                t[2] = 2000L;
                sF = 1;
            } else if (sF > 0 && sF <= 20) {
                drawMap(0);
                drawSprite(g, img[119 + 20 * difficulty+ player[9]],
                    player[0] - cam[0] - 6,
                    player[1] - cam[1] - 6);
                for (int kx = 0; kx < actors.length; kx++) {
                    if (actors[kx][0] + 6 - cam[0] >= 0 && actors[kx][0] - 6 - cam[0] <= 120) {
                        if (actors[kx][8] == 0) {
                            if (actors[kx][11] == 0) {
                                drawSprite(g, img[159 + 26 * difficulty+ actors[kx][9]],
                                    actors[kx][0] - cam[0] - 6,
                                    actors[kx][1] - cam[1] - 6);
                            } else {
                                drawSprite(g, img[159 + 26 * difficulty + 13 + actors[kx][9]],
                                    actors[kx][0] - cam[0] - 6,
                                    actors[kx][1] - cam[1] - 6);
                            }
                        } else if (actors[kx][8] == 1) {
                            drawSprite(g, img[159 + 26 * difficulty + actors[kx][9]],
                                actors[kx][0] - cam[0] - 6,
                                actors[kx][1] - cam[1] - 6);
                        }
                    }
                }
                // The prompt blinks in steps of 8 once state[5] reaches 40. It shows for 40 to 47,
                // hides for 48 to 55, and so on.
                if (oElem == 0 && state[5] >= 40 && (state[5] / 8 & 1) == 0) {
                    drawSprite(g, img[83], 78, 108);
                    drawSprite(g, img[95], 88, 108);
                }
                if (oElem == 1) {
                    // The third line reads the "all collected" text when dif[8] is zero or less.
                    // Otherwise it shows dif[8] followed by the remaining-gold text.
                    if (dif[8] <= 0) {
                    drawMenu(new String[] {
                        res.getEntry("game.stage").toUpperCase() + " "
                        + padNumber(dif[2] + 1, 2),
                        res.getEntry("game.score").toUpperCase() + " "
                        + padNumber(dif[1], 8),
                        res.getEntry("game.allcollected"),
                        "LINE", res.getLines("gamemenu")[state[0]]},
                        4);
                    } else {
                    drawMenu(new String[] {
                        res.getEntry("game.stage").toUpperCase() + " "
                        + padNumber(dif[2] + 1, 2),
                        res.getEntry("game.score").toUpperCase() + " "
                        + padNumber(dif[1], 8),
                        dif[8] + " " + res.getEntry("game.remaingold"),
                        "LINE", res.getLines("gamemenu")[state[0]]},
                        4);
                    }
                } else if (oElem == 2) {
                    // scroll arrows
                    if (cam[0] > 0) {
                        drawSprite(g, img[94], 2, (getHeight() >> 1) - 6);
                    }
                    // The right arrow shows while cam[0] is below (mapSize[0] - 10)·12, the
                    // largest offset that still fills 10 tiles of 12 px. For a map 25 tiles wide
                    // that limit is 180.
                    if (cam[0] < (mapSize[0] - 10) * 12) {
                        drawSprite(g, img[93],
                                106, (getHeight() >> 1) - 6);
                    }
                } else if (oElem == 4) {
                    drawMenu(new String[] {
                        res.getEntry("game.stage").toUpperCase() + " "
                        + padNumber(dif[2] + 1, 2),
                        res.getEntry("game.score").toUpperCase() + " "
                        + padNumber(dif[1], 8),
                        "LINE",
                        res.getEntry("game.back"),
                        res.getEntry("game.back2")},
                        -1);
                }
            } else if (sF >= 50 && sF < 55) {
                for (int kx = 0; kx < 100; kx++) {
                    drawSprite(g, imB,
                        12*(kx%10), 12*(kx/10));
                }
                // The image is loaded only the first time this screen needs it, and is then kept
                // in img[216].
                if (img[216] == null) {
                    loadImageBlock(8, 0, 1);
                }
                drawSprite(g, img[216], (120 - getImageWidth(img[216])) >> 1, 28);
                drawSprite(g, img[213], (120 - getImageWidth(img[213])) >> 1, 2);
                drawSprite(g, img[112], 27, 71);
                int sco0 = dif[1];
                for (int k0 = 7, f4 = 90; k0 >= 0; k0--, f4 -= 10, sco0 /= 10) {
                    drawSprite(g, img[83 + (sco0 % 10)], f4,  85);
                }
                int sco2 = dif[5];
                // dif[5] is drawn as three digits ending at x 72. The loop does not test for a
                // negative value.
                for (int k2 = 2, f6 = 72; k2 >= 0; k2--, f6 -= 10, sco2 /= 10) {
                    drawSprite(g, img[83 + (sco2 % 10)], f6, 104);
                }
                drawSprite(g, img[115], 86, 106);
            } else if (sF == 9999) {
                for (int kx = 0; kx < 100; kx++) {
                    drawSprite(g, imB,
                            12*(kx%10), 12*(kx/10));
                }
            }
        } else if (vF == 6) {
            for (int kx = 0; kx < 100; kx++) {
                drawSprite(g, imB,
                        12*(kx%10), 12*(kx/10));
            }
            if (img[217] == null) {
                loadImageBlock(9, 0, 1);
            }
            // picture drawn with a small random shake
            int sx = (120 - getImageWidth(img[217])) >> 1;
            int sy = 0;
            sx += r.nextInt() % 3;
            sy += r.nextInt() % 3;
            drawSprite(g, img[217], sx, sy);
            g.setColor(cBLK);
            drawSprite(g, img[112], (120 - getImageWidth(img[112])) >> 1, 85);
            int sco0 = dif[1];
            for (int k0 = 7, f4 = 90; k0 >= 0; k0--, f4 -= 10, sco0 /= 10) {
                drawSprite(g, img[83 + (sco0 % 10)], f4,  100);
            }
        } else if (vF == 7) {
            for (int kx = 0; kx < 100; kx++) {
                drawSprite(g, imB,
                        12*(kx%10), 12*(kx/10));
            }
            if (img[218] == null) {
                loadImageBlock(10, 0, 1);
            }
            drawSprite(g, img[218], (120 - getImageWidth(img[218])) >> 1, 0);
            drawSprite(g, img[215], (120 - getImageWidth(img[215])) >> 1, 65);
            // While state[0] is 1, slot 214 and the score take turns every 16 counts of state[1].
            // Values 0 to 15 show slot 214 and 16 to 31 show the score.
            if (state[0] == 1 && (state[1] / 16 & 1) == 0) {
                drawSprite(g, img[214], (120 - getImageWidth(img[214])) >> 1, 92);
            } else {
                drawSprite(g, img[112], (120 - getImageWidth(img[112])) >> 1, 90);
                int sco0 = dif[1];
                for (int k0 = 7, f4 = 90; k0 >= 0; k0--, f4 -= 10, sco0 /= 10) {
                    drawSprite(g, img[83 + (sco0 % 10)], f4,  104);
                }
            }
        } else if (vF == 8) {
            drawMap(0);
            if (sF == 0) {
                if (oElem == 0) {
                    g.setColor(cWHI);
                    // The cursor frame is two nested outlines on tile (state[0], state[1]). The
                    // second is 1 px further in and 2 px smaller. Tile (3, 2) gives (36, 24) at
                    // 12×12 and (37, 25) at 10×10.
                    for (int s1 = 0; s1 < 2; s1++) {
                        drawTileRect(g, ((state[0]) * 12) + s1, ((state[1]) * 12) + s1,
                                12 - s1 * 2, 12 - s1 * 2);
                    }
                // tile legend on the left or right edge
                if ((flags[0] & 0x100000) == 0) {
                    if (dif[3] == 0) {
                        if (state[3] == 0) {
                            g.setFont(fntHelp);
                            g.setColor(cLBL);
                            fillTileRect(g, 0, 0, 20, 120);
                            g.setColor(cRed);
                            for (int kl = 0; kl <= 6; kl++) {
                                // Entries 1 to 7 are stacked 13 px apart from y 2 to y 80, and
                                // entries 8 and 9 follow at y 93 and 106.
                                drawText(g, "" + (kl + 1), 1, 2 + kl * 13);
                                drawSprite(g, img[0 + kl], 7, 2 + kl * 13);
                            }
                            drawText(g, "8", 1, 93);
                            drawSprite(g, img[159], 7, 93);
                            drawText(g, "9", 1, 106);
                            drawSprite(g, img[119], 7, 106);
                        } else if (state[3] == 1) {
                            g.setFont(fntHelp);
                            g.setColor(cLBL);
                            fillTileRect(g, 100, 0, 20, 120);
                            g.setColor(cRed);
                            for (int kl = 0; kl <= 6; kl++) {
                                drawText(g, "" + (kl + 1), 101, 2 + kl * 13);
                                drawSprite(g, img[0 + kl], 107, 2 + kl * 13);
                            }
                            drawText(g, "8", 101, 93);
                            drawSprite(g, img[159], 107, 93);
                            drawText(g, "9", 101, 106);
                            drawSprite(g, img[119], 107, 106);
                        }
                    } else {
                        if (state[3] == 0) {
                            g.setFont(fntHelp);
                            g.setColor(cLBL);
                            fillTileRect(g, 0, 0, 20, 120);
                            g.setColor(cRed);
                            for (int kl = 0; kl <= 6; kl++) {
                                drawText(g, "" + (kl + 1), 1, 2 + kl * 13);
                                drawSprite(g, img[15 + kl], 7, 2 + kl * 13);
                            }
                            drawText(g, "8", 1, 93);
                            drawSprite(g, img[185], 7, 93);
                            drawText(g, "9", 1, 106);
                            drawSprite(g, img[139], 7, 106);
                        } else if (state[3] == 1) {
                            g.setFont(fntHelp);
                            g.setColor(cLBL);
                            fillTileRect(g, 100, 0, 20, 120);
                            g.setColor(cRed);
                            for (int kl = 0; kl <= 6; kl++) {
                                drawText(g, "" + (kl + 1), 101, 2 + kl * 13);
                                drawSprite(g, img[15 + kl], 107, 2 + kl * 13);
                            }
                            drawText(g, "8", 101, 93);
                            drawSprite(g, img[185], 107, 93);
                            drawText(g, "9", 101, 106);
                            drawSprite(g, img[139], 107, 106);
                        }
                    }
                }
                } else if (oElem == 1) {
                    // The three text lines are picked by state[2] from the "menu1", "menu2" and
                    // "menu3" lists.
                    drawMenu(new String[] {
                        res.getLines("menu1")[state[2]],
                        "LINE", res.getLines("menu2")[state[2]],
                        res.getLines("menu3")[state[2]]
                    }, 0);
                } else if (oElem == 2) {
                    drawMenu(new String[] {
                        res.getEntry("game.back"),
                        res.getEntry("game.back2")}, -1);
                } else if (oElem == 3) {
                    // Bit 0x200000 of flags[0] suppresses this panel. It shows the stage as
                    // state[4] + 1 and the "data" line that stageMap gives for it.
                    if ((flags[0] & 0x200000) == 0) {
                    drawMenu(new String[] {
                        res.getLines("menu1")[state[2]],
                        res.getEntry("game.stage").toUpperCase() + " "
                        + (state[4] + 1),
                        res.getLines("data")[stageMap[state[4]]]
                        }, 1);
                    }
                } else if (oElem == 4) {
                    // oElem is reset before drawing, so the message appears for this one frame.
                    // t[2] and the soft keys are set at the same time.
                    oElem = 0;
                    drawMenu(new String[] {
                        res.getEntry("game.stage"),
                        res.getEntry("game.saved")}, -1);
                    t[2] = 1000L;
                    setSoftKeys(res.getEntry("cmd.play"),
                        res.getEntry("cmd.menu"));
                } else if (oElem == 5) {
                    oElem = 0;
                    drawMenu(new String[] {
                        res.getEntry("game.stage"),
                        res.getEntry("game.read")}, -1);
                    t[2] = 1000L;
                    setSoftKeys(res.getEntry("cmd.play"),
                        res.getEntry("cmd.menu"));
                }
            } else if (sF == 1 && oElem == 1) {
                oElem = 0;
                drawMenu(new String[] {
                    res.getEntry("game.map"),
                    res.getEntry("game.cannotplay")}, -1);
                t[2] = 1000L;
                sF = 2;
            }

            // Sub-states 10 to 20 draw the player and actors over the editor map, with the same
            // culling and frame choice as the play view.
            if (sF >= 10 && sF <= 20) {
                drawSprite(g, img[119 + 20 * difficulty+ player[9]],
                    player[0] - cam[0] - 6,
                    player[1] - cam[1] - 6);
                for (int kx = 0; kx < actors.length; kx++) {
                    if (actors[kx][0] + 6 - cam[0] >= 0 && actors[kx][0] - 6 - cam[0] <= 120) {
                        if (actors[kx][8] == 0) {
                            if (actors[kx][11] == 0) {
                                drawSprite(g, img[159 + 26 * difficulty+ actors[kx][9]],
                                    actors[kx][0] - cam[0] - 6,
                                    actors[kx][1] - cam[1] - 6);
                            } else {
                                drawSprite(g, img[159 + 26 * difficulty + 13 + actors[kx][9]],
                                    actors[kx][0] - cam[0] - 6,
                                    actors[kx][1] - cam[1] - 6);
                            }
                        } else if (actors[kx][8] == 1) {
                            drawSprite(g, img[159 + 26 * difficulty + actors[kx][9]],
                                actors[kx][0] - cam[0] - 6,
                                actors[kx][1] - cam[1] - 6);
                        }
                    }
                }
            } else if (sF == 50 || sF == 51) {
                for (int kx = 0; kx < 100; kx++) {
                    drawSprite(g, imB,
                            12*(kx%10), 12*(kx/10));
                }
                if (img[216] == null) {
                    loadImageBlock(8, 0, 1);
                }
                drawSprite(g, img[216], (120 - getImageWidth(img[216])) >> 1, 28);
                drawSprite(g, img[213], (120 - getImageWidth(img[213])) >> 1, 2);
                drawSprite(g, img[112], 27, 71);
                int sco0 = dif[1];
                for (int k0 = 7, f4 = 90; k0 >= 0; k0--, f4 -= 10, sco0 /= 10) {
                    drawSprite(g, img[83 + (sco0 % 10)], f4,  85);
                }
                // This result screen shows dif[4] where the play screen uses dif[5]. Sub-state 51
                // goes back to 2 right after drawing.
                int sco2 = dif[4];
                for (int k2 = 2, f6 = 72; k2 >= 0; k2--, f6 -= 10, sco2 /= 10) {
                    drawSprite(g, img[83 + (sco2 % 10)], f6, 104);
                }
                drawSprite(g, img[115], 86, 106);
                if (sF == 51) {
                    sF = 2;
                }
            }


        }
        // Runs on every call, whichever screen was drawn, and clamps at 0. A cooldown of 3
        // therefore reaches 0 after three frames and then stays there.
        if (--cooldown < 0) {
            cooldown = 0;
        }
    }
}
