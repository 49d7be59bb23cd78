/*
 * Keeps a tile-based game's level state and drives full-screen transitions, map loading and
 * saving, and map drawing. loadMap fills tileMap and mapSize either from the bundled map.bin
 * resource or from a record store entry. initLevel then reads that map to count key tiles, place
 * the player and enemies, fill tileFlags, and work out per-column ceilingIndex and leftSupport
 * values. drawMap paints the visible window of 12-pixel tiles, shifted by the scroll in
 * playerPos[0]. updateTransition is called once per frame and paints one step of the requested
 * effect. Both drawing methods paint into g, so g must be set before either is called.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends SoftKeyCanvas {
  public boolean busy = false;
  public boolean running = true;
  public boolean active = true;
  public boolean menus = false;
  public boolean dirty = false;
  //! When set, the background row of the level is cached in ::logoImage.
  public boolean dirty2 = false;
  public Image logoImage;
  //! Level whose background row is currently cached in ::logoImage.
  public int cachedLevel = -1;
  public boolean frameReady = true;
  public boolean paused;
  public final int black = GameCanvas.rgb(0, 0, 0);

  public RecordStoreHelper rs;
  //! Screen's Graphic Context.
  public Graphics g;
  public DataInputStream dis;
  public DataOutputStream dos;
  public Image[] images;
  public Image background;
  public int[] actorTimers =  new int[11];
  public int lastState; //!< Game state.
  public int subState; //!< Internal, detailed info about current state.
  public int nextState = -1; //!< Requested transition, picked up by updateTransition().
  public int lastDirection = -1; //!< Transition in progress. Used with ::nextState.
  public boolean cheatEnabled = false;
  //! bonusScores[6] holds the score.
  public int[] bonusScores = new int[8];
  /**
   * updateTransition uses this array as scratch counters and clears it whenever it latches a new
   * transition.
   */
  public int[] inventory = new int[8];
  /**
   * Indices used here: [3] is the level (0 has its own tile set), [6] to [9] are tile counts
   * filled by initLevel, and [11] picks the bonus tile.
   */
  public int[] stats = new int[13];
  public short[] mapSize = new short[2]; //!< Size of ::tileMap (x,y).
  public byte[][] tileMap; //!< Tile World array.
  public byte[][] enemyTiles;
  //! Per-tile flags derived from ::tileMap in initLevel().
  public byte[][] tileFlags;
  /**
   * Filled only for tile-3 cells, otherwise -1; see initLevel.
   */
  public byte[][] leftSupport;
  public byte[][] ceilingIndex;
  /**
   * [0] is the horizontal scroll in pixels and sets which tile columns drawMap shows.
   */
  public int[] playerPos = new int[2];
  //! Player state; [0] and [1] hold the position.
  public int[] actorState = new int[17];
  /**
   * One row of 17 ints per enemy; [0],[1] are its pixel centre and [2],[3] start as copies of
   * them.
   */
  public int[][] enemies;
  public int pre_stage = -1;

  /**
   * Paints one frame of the transition in lastDirection and returns -1 while it runs. On the frame
   * the effect ends it returns that effect's id. Each effect keeps its progress in inventory.
   */
  public int updateTransition() {
        int stage = -1;
        
        // A request in nextState is latched only while cheatEnabled is false. Latching sets it, so
        // later requests wait in nextState.
        if(!cheatEnabled && nextState > -1) {
          cheatEnabled = true;
          for(int i = 0; i < inventory.length; i++) {
            inventory[i] = 0;
          }
          lastDirection = nextState;
          nextState = -1;
        }
        
        // Effect 0 closes two black bars toward the middle. The first call only sets up the bars;
        // each later call adds 12, so the sixth call reaches 60 and returns 0.
        if(lastDirection == 0) {
          if(inventory[0] == 0) {
            inventory[1] = 0;
            inventory[2] = 120;
            inventory[0] = 1;
          } else {
            if(inventory[0] == 1) {
              inventory[1] += 12;
              inventory[2] -= 12;

              if (inventory[1] >= 60) {
                stage = lastDirection;
              }
            }
          }
          g.setColor(black);
          // The top bar is inventory[1] pixels tall; the bottom bar runs from inventory[2] to the
          // 120-pixel edge.
          fillRect(g, 0, 0, 120, inventory[1]);
          fillRect(g, 0, inventory[2], 120, 120-inventory[2]);
        } else if(lastDirection == 1) {
          if(inventory[0] == 0) {
            inventory[1] = 60;
            inventory[2] = 60;
            inventory[0] = 1;
          } else {
            if(inventory[0] == 1) {
              inventory[1] -= 12;
              inventory[2] += 12;
              if(inventory[1] <= 0) {
                stage = lastDirection;
              }
            }
          }
          g.setColor(black);
          fillRect(g, 0, 0, 120, inventory[1]);
          fillRect(g, 0, inventory[2], 120, 120-inventory[2]);
        } else if(lastDirection == 2) {
          // Effects 2 and 3 show a centred picture for 16 calls, then finish.
          inventory[0]++;
          if (inventory[0] >= 16) {
            stage = lastDirection;
          }
          // Centres the image horizontally as (120 - width) / 2, using a shift.
          drawSprite(g, images[17*12+8], (120 - getImageWidth(images[17*12+8])) >> 1, 12*4);
          
        } else if(lastDirection == 3) {
          inventory[0]++;
          if (inventory[0] >= 16) {
            stage = lastDirection;
          }
          drawSprite(g, images[17*12+7], (120 - getImageWidth(images[17*12+7])) >> 1, 12*3+4);
          int score = bonusScores[6];
          // Digits are drawn right to left from x = 75, moving 10 pixels per digit. A score of 305
          // draws 5 at 75, 0 at 65 and 3 at 55. A score of 0 draws no digits.
          int x = 57+18;
          while (score > 0) {
            int digit = score%10;
            drawSprite(g, images[83+digit], x, 12*5+8);
            score /= 10;
            x -= 10;
          }
          
        } else if(lastDirection == 4) {
          // Effect 4 fills background rows inward from the top and bottom edges. Call n draws n-1
          // rows at each edge, so the sixth call covers all 10 rows and ends the effect.
          for(int y=0; y<inventory[0]; y++) {
            for(int x=0; x<10; x++) {
              drawSprite(g, background, x*12, y*12);
              drawSprite(g, background, x*12, (9-y)*12);
            }
          }
          inventory[0]++;
          if (inventory[0] > 5) {
            stage = lastDirection;
          }
          
        } else if(lastDirection == 5) {
          // Effect 5 draws a staircase of background tiles that shrinks by one column per row,
          // plus its mirror from the opposite corner. The staircase grows each call until
          // inventory[0] reaches 10.
          int count = inventory[0];
          for(int x=0; x<10; x++) {
            for(int y=count; y>=0; y--) {
              drawSprite(g, background, y*12, x*12);
              drawSprite(g, background, (10-y)*12, (9-x)*12);
            }
            count--;
          }
          inventory[0]++;
          if (inventory[0] >= 10) {
            stage = lastDirection;
          }
          
        }
        
        // Clearing lastDirection stops the effect, so later calls draw nothing until another
        // request is latched.
        if(stage > -1) {
          lastDirection = -1;
        }
        
        return stage;
      }
  
  /*! Loads a level's map from the JAR, or a custom one from the record store.
   \param[in] level level to load
   */
  public void loadMap(int level) {
    // Clearing tileMap first means a failed load never leaves the previous level's map in place.
    tileMap = null;

    // Garbago prima di partire.
    System.gc();

    try {
      // Le mappe custom (level >= 100) stanno nel record store.
      if (level >= 100) {
        byte[] save = null;
        try {
          rs.reopen();
          save = rs.readBytes((level - 100) + 11);
        } catch (Exception ex2) {
          // A zero map size signals that the custom record could not be read.
          mapSize[0] = mapSize[1] = 0;
          return;
        }
        rs.close();
        ByteArrayInputStream bais = new ByteArrayInputStream(save);
        dis = new DataInputStream(bais);

        // Skips the format byte that saveMap writes before the size.
        dis.readByte();
      } else {
        // map.bin holds a 4-byte offset for each level after a 2-byte header, so level 3 reads its
        // offset after skipping 14 bytes. The stream is then reopened, because skip only moves
        // forward, and skipped to that absolute offset.
        dis = new DataInputStream(this.getClass().getResourceAsStream("/map.bin"));
        dis.skip(2 + 4 * level);
        int offset = dis.readInt();
        dis.close();
        dis = new DataInputStream(this.getClass().getResourceAsStream("/map.bin"));
        dis.skip(offset);
      }

      // Leggo larghezza e altezza mappa.
      mapSize[0] = dis.readShort();
      mapSize[1] = dis.readShort();

      // Creo vettore per mappa.
      tileMap = new byte[mapSize[1]][ mapSize[0]];

      // Leggo la mappa e la riproduco su "tileMap".
      for (int y = 0; y < this.mapSize[1]; y++) {
        for (int x = 0; x < this.mapSize[0]; x++) {
          tileMap[y][x] = dis.readByte();
        }
      }
      dis.close();
      dis = null;
      System.gc();
      return;
    } catch (Throwable t) {
      return;
    }
  }
  
  /**
   * Writes tileMap in the custom format loadMap reads: byte 1, then width, height and the rows. It
   * goes to record level + 11.
   */
  public void saveMap(int level) {
    try {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        dos = new DataOutputStream(byteArray);

        dos.writeByte(1);

        // Scrivo larghezza e altezza mappa.
        dos.writeShort(mapSize[0]);
        dos.writeShort(mapSize[1]);

        // Scrivo la mappa facendo uso di "tileMap".
        for (int y = 0; y < this.mapSize[1]; y++) {
          for (int x = 0; x < this.mapSize[0]; x++) {
            dos.writeByte(tileMap[y][x]);
          }
        }

        // A record store failure is ignored, but the store is still closed below.
        try {
          rs.reopen();
          rs.saveBytes(level + 11, byteArray.toByteArray());
        } catch (Exception ex2) {
        }
        rs.close();
        byteArray.close();
        dos.close();
        dos = null;
        System.gc();
      return;
    } catch (Throwable t) {
      return;
    }
  }

  /**
   * Expects a map loaded by loadMap. Returns false unless exactly one tile 9 (the player) exists.
   */
  public boolean initLevel() {
    enemyTiles = null;
    tileFlags = null;
    leftSupport = null;
    ceilingIndex = null;
    System.gc();
    this.stats[6] = 0;
    this.stats[7] = 0;
    this.stats[8] = 0;
    this.stats[9] = 0;

    tileFlags = new byte[mapSize[1]][ mapSize[0]];
    enemyTiles = new byte[mapSize[1]][ mapSize[0]];
    leftSupport = new byte[mapSize[1]][ mapSize[0]];
    ceilingIndex = new byte[mapSize[1]][ mapSize[0]];

    for (int i = 0; i < mapSize[1]; i++) {
      for (int j = 0; j < mapSize[0]; j++) {
        // Resetto i dati.
        enemyTiles[i][j] = 0;
        tileFlags[i][j] = 0;
        leftSupport[i][j] = -1;
        ceilingIndex[i][j] = -1;
        
        // Tile 6 is counted only in the top row; tiles 7, 8 and 9 are counted anywhere.
        if(tileMap[i][j] == 6 && i == 0) {
          this.stats[9]++;
        } else if(tileMap[i][j] == 7) {
          this.stats[8]++;
        } else if(tileMap[i][j] == 8) {
          this.stats[7]++;
        } else if(tileMap[i][j] == 9) {
          this.stats[6]++;
        }
      }
    }

    // Controllo le sezioni essenziali per il gioco.
    if (this.stats[6] != 1)
      return false;

    // Sized from the tile-8 count, so the second pass fills every row exactly.
    enemies = new int[this.stats[7]][17];
    int enemyIndex = 0;

    // Inizializzo flags e enemies
    for (int i = 0; i < mapSize[1]; i++) {
      for (int j = 0; j < mapSize[0]; j++) {
        // Tiles 1 and 2 get flag 2, tile 3 gets flag 1 and tile 5 gets flag 3; all other tiles
        // keep 0.
        if (tileMap[i][j] == 1) {
          tileFlags[i][j] = 2;
        } else if (tileMap[i][j] == 2) {
          tileFlags[i][j] = 2;
        } else if (tileMap[i][j] == 3) {
          tileFlags[i][j] = 1;
        } else if (tileMap[i][j] == 5) {
          tileFlags[i][j] = 3;
        } else if (tileMap[i][j] == 8) {
          // Enemy

          enemies[enemyIndex][0] = 12 * j + 6; // X
          enemies[enemyIndex][1] = 12 * i + 6; // Y
          enemies[enemyIndex][2] = enemies[enemyIndex][0];
          enemies[enemyIndex][3] = enemies[enemyIndex][1];

          enemies[enemyIndex][4] = 0;
          enemies[enemyIndex][5] = 0;
          enemies[enemyIndex][6] = 0;
          enemies[enemyIndex][7] = -1;
          enemies[enemyIndex][8] = 0;
          enemies[enemyIndex][9] = 2;
          enemies[enemyIndex][10] = 0;
          enemies[enemyIndex][11] = 0;
          enemies[enemyIndex][13] = 0;
          enemies[enemyIndex][12] = 0;
          enemies[enemyIndex][16] = 0;
          // The spawn marker becomes empty tile 0, so only terrain stays in tileMap.
          tileMap[i][j] = 0;
          enemyIndex++;
        } else if (tileMap[i][j] == 9) {
          // Player
          actorState[0] = 12 * j + 6;
          actorState[1] = 12 * i + 6;
          actorState[2] = actorState[0];
          actorState[3] = actorState[1];
          
          tileMap[i][j] = 0;
        } else if (tileMap[i][j] == 10) {
          tileMap[i][j] = 0;
          
          if(lastState == 5) {
            if(stats[11] == 3) {
              tileMap[i][j] = 18;
            } else if (stats[11] == 5) {
              tileMap[i][j] = 17;
            } else if (stats[11] == 10) {
              tileMap[i][j] = 16;
              stats[11] = 0;
            }
          }
        }
      }
    }

    // Puts the player 60 pixels from the left edge, the middle of the 120-pixel view, before
    // clamping.
    this.playerPos[0] = this.actorState[0] - 60;
    this.playerPos[1] = 0;

    // Per ogni colonna calcolo ceilingIndex e leftSupport.
    int m = 0;
    // Scans each column upward. Every cell that is not tile 1 or 2 stores the lowest row of its
    // open run, meaning the row just above the next tile 1 or 2 below it, or the bottom row if
    // there is none. With height 10 and a solid tile at row 7, rows 8-9 get 9 and rows 0-6 get 6.
    for (int i = 0; i < mapSize[0]; i++) {
      m = mapSize[1] - 1;
      for (int j = mapSize[1] - 1; j >= 0; j--) {
        if (tileMap[j][i] == 1 || tileMap[j][i] == 2) {
          m = j - 1;
        } else {
          ceilingIndex[j][i] = (byte) m;
        }
      }
      // Every cell in a vertical run of tile 3 stores the row just above the run. If that row is
      // tile 1 or 2 it stores the run's top row instead, and a run starting at row 0 stores 0.
      for (int k = 0; k < mapSize[1]; k++) {
        if (tileMap[k][i] == 3) {
          if (k == 0) {
            leftSupport[k][i] = 0;
          } else if (tileMap[k - 1][i] == 1 || tileMap[k - 1][i] == 2) {
            leftSupport[k][i] = (byte) k;
          } else if (leftSupport[k - 1][i] < 0) {
            leftSupport[k][i] = (byte) (k - 1);
          } else {
            leftSupport[k][i] = leftSupport[k - 1][i];
          }
        }
      }
    }

    this.clampScroll();

    this.stats[4] = 0;
    return true;
  }

  /**
   * Draws 11 columns, one extra for partial scroll, by 10 rows. nc is the first visible column and
   * xt the pixel offset into it. With playerPos[0] = 30, columns 2-12 are drawn starting at x =
   * -6.
   */
  public void drawMap(int frame) {
    final int xt = (playerPos[0] % 12);
    final int nc = playerPos[0] / 12;
    g.setColor(black);
    // The background strip is rebuilt only when the level changes. Each level uses a block of 17
    // images starting at 25 + (stats[3]-1)*17, with two strip images that alternate. Anchor 20 is
    // TOP|LEFT.
    if(dirty2 && cachedLevel != stats[3]-1) {
      logoImage = Image.createImage(getWidth()+24, getHeight());
      Graphics grx = logoImage.getGraphics();
      for (int i=0; i<11; i++) {
        grx.drawImage(images[25 + (i%2) + (stats[3]-1)*17], -xt % 12 + i*12, 0, 20);
      }
      cachedLevel = stats[3]-1;
    }
    try {
      // While lastState is 8 and subState is below 10, tiles 8 and 9 are drawn with their own
      // marker sprites. Table entries below 0 draw a black square.
      if (lastState == 8 && subState < 10) {
        if (stats[3] == 0) {
          int[] who = new int[]{-1, 0, 1, 2, 3, 4, 5, 6, 101, 100, -1, -1, -1, -1, -1, 10, 11, 12, 13, 14};
          for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 11; x++) {
              byte tile = getTile(x + nc, y);
              if (tile >= 0) {
                if (who[tile] < 0) {
                  fillRect(g, -xt % 12 + x * 12, y * 12, 12, 12);
                } else if (who[tile] == 100) {
                  drawSprite(g, images[119], -xt % 12 + x * 12, y * 12);
                } else if (who[tile] == 101) {
                  drawSprite(g, images[159], -xt % 12 + x * 12, y * 12);
                } else {
                  drawSprite(g, images[0 + who[tile]], -xt % 12 + x * 12, y * 12);
                }
              }
            }
          }
        } else {
          int[] who = new int[]{-1, 0, 1, 2, 3, 4, 5, 6, 101, 100, -1, -1, -1, 10, 11, 12, 13, 14, 15, 16};
          if(!dirty2) {
            for (int i=0; i<11; i++) {
              drawSprite(g, images[25 + (i%2) + (stats[3]-1)*17], -xt % 12 + i*12, 0);
            }
          } else
          drawSprite(g, logoImage, -xt, 0);
          for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 11; x++) {
              int tile = getTile(x + nc, y);
              if (tile >= 0) {
                if (tile == 0) {
                  // Empty cells alternate between tiles 13 and 14 by column parity.
                  tile = 13 + ((x + nc) & 1);
                }
                if (who[tile] < 0) {
                  fillRect(g, -xt % 12 + x * 12, y * 12, 12, 12);
                } else if (who[tile] == 100) {
                  drawSprite(g, images[119+20], -xt % 12 + x * 12, y * 12);
                } else if (who[tile] == 101) {
                  drawSprite(g, images[159+26], -xt % 12 + x * 12, y * 12);
                } else {
                  // Table values 10 and 11 draw nothing here.
                  if(who[tile] != 10 && who[tile] != 11) {
                    int ii = 15+(stats[3]-1)*17 + who[tile];
                    drawSprite(g, images[ii], -xt % 12 + x * 12, y * 12);
                  }
                }
              }
            }
          }
        }
      } else {
        if (stats[3] == 0) {
          int[] who = new int[]{-1, 0, 1, 2, 3, 4, 5, 6, -1, -1, 7, 8, 9, -1, -1, 10, 11, 12, 13, 14};
          for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 11; x++) {
              int tile = getTile(x + nc, y);
              if (tile >= 0) {
                if (tile == 0) {
                  tile = 13 + ((x + nc) & 1);
                  int tmp;
                  // A positive overlay picks tile 10 for 69 or up to 4, tile 11 for 68 or 5-8, and
                  // tile 12 for 67 or 9-12. For example, 6 gives tile 11.
                  if((tmp = getOverlay(x + nc, y)) > 0) {
                    if(tmp == 69 || tmp <= 4) {
                      tile = 10;
                    } else if(tmp == 68 || tmp <= 8) {
                      tile = 11;
                    } else if(tmp == 67 || tmp <= 12) {
                      tile = 12;
                    }
                  }
                } else if (tile == 5) {
                  // Tile 5 is shown as tile 1 while getFlag16 returns 0.
                  tile = getFlag16(x + nc, y) == 0 ? 1 : 5;
                } else if (tile == 6) {
                  // Tile 6 is drawn like empty background.
                  tile = 13 + ((x + nc) & 1);
                } else if (tile == 3 && getFlag32(x + nc, y) == 1) {
                  tile = 19;
                }

                // Level 0 skips cells whose table entry is negative.
                if (who[tile] >= 0) {
                  drawSprite(g, images[0 + who[tile]], -xt % 12 + x * 12, y * 12);
                }
              }
            }
          }
        } else {
          int[] who = new int[]{-1, 0, 1, 2, 3, 4, 5, 6, -1, -1, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
          if(!dirty2) {
            for (int i=0; i<11; i++) {
              drawSprite(g, images[25 + (i%2) + (stats[3]-1)*17], -xt % 12 + i*12, 0);
            }
          } else
          drawSprite(g, logoImage, -xt, 0);
          for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 11; x++) {
              int tile = getTile(x + nc, y);
              if (tile >= 0) {
                if (tile == 0) {
                  tile = 13 + ((x + nc) & 1);
                  
                  byte tmp;
                  if((tmp = getOverlay(x + nc, y)) > 0) {
                    if(tmp == 69 || tmp <= 4) {
                      tile = 10;
                    } else if(tmp == 68 || tmp <= 8) {
                      tile = 11;
                    } else if(tmp == 67 || tmp <= 12) {
                      tile = 12;
                    }
                  }
                  
                } else if (tile == 5) {
                  tile = getFlag16(x + nc, y) == 0 ? 1 : 5;
                } else if (tile == 6) {
                  tile = 13 + ((x + nc) & 1);
                } else if (tile == 3 && getFlag32(x + nc, y) == 1) {
                  tile = 19;
                }

                if(who[tile] != 10 && who[tile] != 11) {
                  int f = 15+(stats[3]-1)*17 + who[tile];
                  drawSprite(g, images[f], -xt % 12 + x * 12, y * 12);
                }
              }
            }
          }
        }
      }
    } catch (Exception exie) {
    }
    // Records the scroll position used while the cached strip is active.
    if(dirty2) {
      pre_stage = playerPos[0];
    }
  }
}
