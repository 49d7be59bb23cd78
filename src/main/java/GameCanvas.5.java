/*
 * Advances one actor of a tile-based level by one tick. It applies gravity, lets the actor pick up
 * a tile of code 7 and later drop it, plans a movement command towards the position in
 * actorState[0..1], carries that command out 2 px at a time, picks an animation frame, and handles
 * a trapped phase and a return to the start position. Each actor is a row of the enemies table,
 * and the grids tileMap, enemyTiles and tileFlags are indexed [row][col] and shared with the rest
 * of the class. The command stored in slot 12 carries over between calls until the actor reaches a
 * cell centre, is blocked or loses its footing; only then is a new one planned, so updateActor is
 * meant to run once per actor per game tick. Touching the target position, being reset or losing a
 * carried tile updates actorState and stats.
 */
import javax.microedition.lcdui.Image;

/**
 * Extends SoftKeyCanvas; the public fields below hold the level and actor state that updateActor
 * reads and writes in place.
 */
public class GameCanvas extends SoftKeyCanvas
{
    public boolean busy = false;
    public boolean running = true;
    public boolean active = true;
    public boolean dirty = false;
    public Image image;
    public int[] actorTimers = new int[11];
    public int mode;
    /**
     * Compared with 4 when an actor is reset: in that state the reset is still counted in
     * stats[10] but adds nothing to stats[1].
     */
    public int lastState;
    /**
     * Only slots 1, 8 and 10 are touched here: slot 1 grows by 10 per reset unless lastState is 4,
     * slot 10 counts resets, and slot 8 drops by one each time a carried code-7 tile is lost.
     */
    public int[] stats = new int[13];
    /**
     * Map size in tiles, width in [0] and height in [1]; column scans stop before mapSize[0], and
     * actor centres are clamped to half a tile inside mapSize[n] * 12.
     */
    public short[] mapSize = new short[2];
    /**
     * Tile codes indexed [row][col]; updateActor clears code 7 when it is picked up, writes 7 back
     * when it is dropped, and writes 1 where an overlay value of 68 or more lies under an actor.
     */
    public byte[][] tileMap;
    /**
     * Indexed [row][col]; cleared to 0 at a cell whose overlay value of 68 or more lies under an
     * actor's feet.
     */
    public byte[][] enemyTiles;
    /**
     * Indexed [row][col]; set to 2 where an actor gets trapped or stands over a high overlay, and
     * set back to 0 when a trapped actor starts to climb out, unless its cell holds code 1.
     */
    public byte[][] tileFlags;
    /**
     * Slots 0 and 1 are the pixel position every actor plans towards. Slot 8 is set to -1 and slot
     * 10 to 0 when an actor touches that position while slot 8 is non-negative. Slots 7 and 10 are
     * also written when a high overlay is met.
     */
    public int[] actorState = new int[17];
    /**
     * One row per actor with at least 17 slots: 0-1 centre, 2-3 start centre, 4 facing bits (bit 0
     * set going down, bit 1 set facing right), 5 held under code 4 at the top edge, 6 touching
     * code 3, 8 respawn wait, 9 frame, 10 frame toggle or respawn counter, 11 carrying code 7, 12
     * command (0 none, 4 up, 8 down, 16 left, 32 right, 64 falling), 13 mode (0 free, 1 trapped, 2
     * reset), 14-15 trapped timer and phase, 16 standing on another actor.
     */
    public int[][] enemies;
    public int currentStage = -1;
    
    // Positions are in pixels, tiles are 12 pixels wide; enemies[id][0..1] is the actor's centre.
    public void updateActor(int id)
    {
        // Slot 16 is cleared at the start of every tick and is set again only when the fall check
        // lands the actor on another actor's head. The final ground test clears it once more.
        // Actors whose slot 8 is 1 skip all of this and only count down their respawn wait.
        enemies[id][16] = 0;
        if (enemies[id][8] == 0)
        {
            // Mode 0 is the free state, where gravity, pickup, planning, movement and animation
            // all run. Mode 1 is the trapped state further down. Mode 2 runs neither branch and
            // goes straight to the reset block.
            if (enemies[id][13] == 0)
            {
                // (x-1)/12 and x/12 are the two columns the centre point can straddle, and
                // (y+6)/12 is the row just below the bottom edge. For x = 18 both give column 1;
                // for x = 24 they give columns 1 and 2, so both cells are checked.
                int actorCol = (enemies[id][0] - 1) / 12;
                int actorRow = (enemies[id][1] + 6) / 12;
                // An overlay value of 68 or more under this foot column is consumed: the enemy
                // tile is cleared, the map cell becomes code 1, its flag becomes 2, and actorState
                // slots 10 and 7 are reset.
                if (getOverlay(actorCol, actorRow) >= 68)
                {
                    enemyTiles[actorRow][actorCol] = 0;
                    tileMap[actorRow][actorCol] = 1;
                    tileFlags[actorRow][actorCol] = 2;
                    actorState[10] = 0;
                    actorState[7] = -1;
                }
                // Repeats the check for the column under x itself, which differs from the first
                // column only while the actor straddles two columns.
                actorCol = enemies[id][0] / 12;
                if (getOverlay(actorCol, actorRow) >= 68)
                {
                    enemyTiles[actorRow][actorCol] = 0;
                    tileMap[actorRow][actorCol] = 1;
                    tileFlags[actorRow][actorCol] = 2;
                    actorState[10] = 0;
                    actorState[7] = -1;
                }
                // Gravity applies only when the actor is neither held under code 4 nor touching
                // code 3. sc and ec sample the row below at the left edge (x-6) and the right edge
                // (x+5).
                if (enemies[id][5] == 0 && enemies[id][6] == 0)
                {
                    byte sc = getTileType((enemies[id][0] - 6) / 12, ((enemies[id][1] + 6) / 12));
                    byte ec = getTileType((enemies[id][0] + 6 - 1) / 12, ((enemies[id][1] + 6) / 12));
                    // Types 0 and 3 under both edges give no support, so the actor drops 2 px and
                    // sets bit 0; one supporting edge is enough to keep it standing.
                    if (((sc == 0) || (sc == 3)) && ((ec == 0) || (ec == 3)))
                    {
                        int i;
                        enemies[id][1] += 2;
                        enemies[id][4] |= 1;
                        // A 12 x 1 strip along the new bottom edge is tested against the top two
                        // pixel rows of every other actor. Java arrays do not override equals, so
                        // the equals test only skips the actor's own row.
                        for (i = 0; i < enemies.length; i++)
                        {
                            if (!enemies[id].equals(enemies[i]))
                            {
                                if (rectsOverlap(enemies[id][0] - 6, enemies[id][1] + 6 - 1, 12, 1, enemies[i][0] - 6, enemies[i][1] - 6, 12, 2) == 1)
                                {
                                    // landed on top of another actor
                                    enemies[id][1] = enemies[i][1] - 12;
                                    // Standing on a head puts the centre exactly 12 px above the
                                    // other centre, so another actor at y = 54 puts this one at y
                                    // = 42. The break leaves i below enemies.length, so no fall
                                    // command is issued.
                                    enemies[id][16] = 1;
                                    break;
                                }
                            }
                        }
                        // When i reaches enemies.length no actor was hit. The actor is centred on
                        // its column (x = 26 becomes 30) and given command 64, which keeps
                        // planning off until it reaches a cell centre or touches code 3.
                        if (i == enemies.length)
                        {
                            enemies[id][0] = enemies[id][0] / 12 * 12 + (6);
                            enemies[id][12] = 64;
                        }
                    }
                    else
                    {
                        // A supported actor is pulled to the centre of its row with y/12*12+6, so
                        // y = 40 and y = 46 both become 42. This keeps vertical positions on the
                        // 12 px grid that the planner and the cell-centre test rely on.
                        enemies[id][1] = enemies[id][1] / 12 * 12 + (6);
                    }
                }
                // Pickup needs the centre exactly on a column centre and y mod 12 equal to 5 or 6:
                // y = 41 qualifies, y = 44 does not.
                if ((enemies[id][0] % 12 == (6)) && ((4 < (enemies[id][1] % 12)) && ((enemies[id][1] % 12) <= (6))))
                {
                    int tx = enemies[id][0] / 12;
                    int ty = enemies[id][1] / 12;
                    // Slot 11 allows only one code-7 tile to be carried at a time, and the tile is
                    // removed from tileMap so no other actor finds it there.
                    if ((enemies[id][11] == 0) && (getTile(tx, ty) == 7))
                    {
                        tileMap[ty][tx] = 0;
                        enemies[id][11] = 1;
                    }
                }
                // choose a new movement direction towards the player
                if (enemies[id][12] == 0)
                {
                    // Planning works in whole cells. Rows grow downwards, since gravity adds to y,
                    // so eRow > pRow means the actor is below its target.
                    int pCol = actorState[0] / 12;
                    int pRow = actorState[1] / 12;
                    int eCol = enemies[id][0] / 12;
                    int eRow = enemies[id][1] / 12;
                    // Same row: first test whether every cell between the actor and the target can
                    // be walked or climbed through; otherwise look for a way round.
                    if (eRow == pRow)
                    {
                        // These variables hold column indexes found by the scans, with -1 meaning
                        // not found. The scan towards the target fills t1, t3, t4 and t5, and the
                        // detour scan away from it fills t2, t6 and t7.
                        int t1 = -1;
                        int t2 = -1;
                        int t3 = -1;
                        int t4 = -1;
                        int t5 = -1;
                        int t6 = -1;
                        int t7 = -1;
                        int t8 = -1;
                        int col;
                        int rs1;
                        int rs2;
                        // Target to the left: scan from the neighbouring column towards the target
                        // column, which is excluded. rs1 stays 1 when the row cell holds code 3 or
                        // 4; rs2 stays 1 when the cell below gives support, meaning it is not an
                        // overlay-free code 0 and not 5 or 6.
                        if (actorState[0] < enemies[id][0])
                        {
                            col = eCol - 1;
                            while (col > pCol)
                            {
                                rs1 = 1;
                                rs2 = 1;
                                byte tile = getTile(col, eRow);
                                byte tile2 = getTile(col, eRow + 1);
                                // Until a blocking cell is met (type 2 or more, or any overlay),
                                // the scan records the first code 3 or 4 in the row (t3), the
                                // first gap or code 7 below (t1), a code 3 or 4 below (t4), and
                                // the blocking column itself (t5).
                                if (t5 < 0)
                                {
                                    if ((tile == 3) || (tile == 4))
                                    {
                                        if (t3 < 0)
                                        {
                                            t3 = col;
                                        }
                                    }
                                    else
                                    {
                                        rs1 = 0;
                                        if ((getTileType(col, eRow) >= 2) || (getOverlay(col, eRow) > 0))
                                        {
                                            t5 = col;
                                        }
                                    }
                                    // rs2 = 0 marks a column with nothing to stand on; the first
                                    // such column before any blocking cell becomes t1.
                                    if (((tile2 == 0) && (getOverlay(col, eRow + 1) == 0)) || (tile2 == 5) || (tile2 == 6))
                                    {
                                        rs2 = 0;
                                        if ((t5 < 0) && (t1 < 0))
                                        {
                                            t1 = col;
                                        }
                                    }
                                    else
                                    {
                                        if ((t5 < 0) && (t1 < 0) && (tile2 == 7))
                                        {
                                            t1 = col;
                                        }
                                        // && binds tighter than ||, so code 4 below sets t4 at
                                        // every such column regardless of t5, while code 3 below
                                        // sets it only once and only before a blocking cell.
                                        if (((t5 < 0) && (t4 < 0) && (tile2 == 3)) || (tile2 == 4))
                                        {
                                            t4 = col;
                                        }
                                    }
                                }
                                else
                                {
                                    // Past a blocking cell nothing more is recorded, and only the
                                    // two passability tests still run.
                                    if ((tile != 3) && (tile != 4))
                                    {
                                        rs1 = 0;
                                    }
                                    if (((tile2 == 0) && (getOverlay(col, eRow + 1) == 0)) || (tile2 == 5) || (tile2 == 6))
                                    {
                                        rs2 = 0;
                                    }
                                }
                                // Both tests at 0 means the actor could neither climb nor stand in
                                // this column, so the straight run ends here.
                                if ((rs1 == 0) && (rs2 == 0))
                                {
                                    break;
                                }
                                col--;
                            }
                            // col equals pCol only when every column in between passed, so the
                            // actor walks straight left (16).
                            if (col == pCol)
                            {
                                enemies[id][12] = 16;
                            }
                            else
                            {
                                byte tile = getTile(eCol, eRow);
                                // Path broken: code 3 directly below sends the actor down (8), and
                                // code 3 in its own cell sends it up (4), before any sideways
                                // detour is considered.
                                if (getTile(eCol, eRow + 1) == 3)
                                {
                                    enemies[id][12] = 8;
                                }
                                else if (tile == 3)
                                {
                                    enemies[id][12] = 4;
                                }
                                else
                                {
                                    // Detour scan away from the target. It stops at the first
                                    // blocking cell or at the first column with a code 3 or 4 in
                                    // the row (t2), a code 3 or 4 below (t6), or a gap, code 7, 5
                                    // or 6 below (t7).
                                    col = eCol + 1;
                                    while (col < mapSize[0])
                                    {
                                        byte c1 = getTile(col, eRow);
                                        byte c2 = getTile(col, eRow + 1);
                                        if (((getTileType(col, eRow) >= 2) || (getOverlay(col, eRow) > 0)))
                                        {
                                            break;
                                        }
                                        // With && binding tighter, code 3 always counts, while
                                        // code 4 counts only when getTileInfo for that cell
                                        // differs from eRow.
                                        if (c1 == 3 || (c1 == 4) && getTileInfo(col, eRow) != eRow)
                                        {
                                            t2 = col;
                                            break;
                                        }
                                        
                                        else if (c2 == 3 || c2 == 4)
                                        {
                                            t6 = col;
                                            break;
                                        }
                                        else if (c2 == 0 && getOverlay(col, eRow + 1) == 0 || c2 == 7 || (c2 == 5) || (c2 == 6))
                                        {
                                            t7 = col;
                                            break;
                                        }
                                        col++;
                                    }
                                    // Neither side has a climbable row cell: fall back in order to
                                    // t4 (left), t6 (right), t1 (left) and t7 (right), or else
                                    // leave 0 so the next tick plans again.
                                    if ((t3 < 0) && (t2 < 0))
                                    {
                                        if (t4 >= 0)
                                        {
                                            enemies[id][12] = 16;
                                        }
                                        else if (t6 >= 0)
                                        {
                                            enemies[id][12] = 32;
                                        }
                                        else if (t1 >= 0)
                                        {
                                            enemies[id][12] = 16;
                                        }
                                        else if (t7 >= 0)
                                        {
                                            enemies[id][12] = 32;
                                        }
                                        else
                                        {
                                            enemies[id][12] = 0;
                                        }
                                    }
                                    else if (t2 < 0)
                                    {
                                        enemies[id][12] = 16;
                                    }
                                    else if (t3 < 0)
                                    {
                                        enemies[id][12] = 32;
                                    }
                                    else // both exist
                                    {
                                        // Both sides offer a climbable cell, so the nearer one
                                        // wins. For eCol 10, t3 8 and t2 13 the distances are 2
                                        // and 3, so the actor goes left. On a tie, right is chosen
                                        // only when code 2 lies below t3 and not below t2.
                                        int diffA = Math.abs(eCol - t3);
                                        int diffB = Math.abs(eCol - t2);
                                        if (diffA < diffB)
                                        {
                                            enemies[id][12] = 16;
                                        }
                                        else if (diffA > diffB)
                                        {
                                            enemies[id][12] = 32;
                                        }
                                        else
                                        {
                                            if ((getTile(t3, eRow + 1) == 2) && (getTile(t2, eRow + 1) != 2))
                                            {
                                                enemies[id][12] = 32;
                                            }
                                            else
                                            {
                                                enemies[id][12] = 16;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            // Target to the right or at the same x: this mirrors the left case,
                            // scanning from eCol+1 up to pCol and swapping 16 and 32 in the
                            // decisions.
                            col = eCol + 1;
                            while (col < pCol)
                            {
                                rs1 = 1;
                                rs2 = 1;
                                byte tile = getTile(col, eRow);
                                byte tile2 = getTile(col, eRow + 1);
                                if (t5 < 0)
                                {
                                    if ((tile == 3) || (tile == 4))
                                    {
                                        if (t3 < 0)
                                        {
                                            t3 = col;
                                        }
                                    }
                                    else
                                    {
                                        rs1 = 0;
                                        if ((getTileType(col, eRow) >= 2) || (getOverlay(col, eRow) > 0))
                                        {
                                            t5 = col;
                                        }
                                    }
                                    if (((tile2 == 0) && (getOverlay(col, eRow + 1) == 0)) || (tile2 == 5) || (tile2 == 6))
                                    {
                                        rs2 = 0;
                                        if ((t5 < 0) && (t1 < 0))
                                        {
                                            t1 = col;
                                        }
                                    }
                                    else
                                    {
                                        if ((t5 < 0) && (t1 < 0) && (tile2 == 7))
                                        {
                                            t1 = col;
                                        }
                                        if (((t5 < 0) && (t4 < 0) && (tile2 == 3)) || (tile2 == 4))
                                        {
                                            t4 = col;
                                        }
                                    }
                                }
                                else
                                {
                                    if ((tile != 3) && (tile != 4))
                                    {
                                        rs1 = 0;
                                    }
                                    if (((tile2 == 0) && (getOverlay(col, eRow + 1) == 0)) || (tile2 == 5) || (tile2 == 6))
                                    {
                                        rs2 = 0;
                                    }
                                }
                                if ((rs1 == 0) && (rs2 == 0))
                                {
                                    break;
                                }
                                col++;
                            }
                            // Reaching pCol means the run is clear, so the actor walks right (32).
                            if (col == pCol)
                            {
                                enemies[id][12] = 32;
                            }
                            else
                            {
                                byte tile = getTile(eCol, eRow);
                                if (getTile(eCol, eRow + 1) == 3)
                                {
                                    enemies[id][12] = 8;
                                }
                                else if (tile == 3)
                                {
                                    enemies[id][12] = 4;
                                }
                                else
                                {
                                    // Detour scan to the left, away from the target, with the same
                                    // stop rules as the rightward detour in the left-target case.
                                    col = eCol - 1;
                                    while (col >= 0)
                                    {
                                        byte c1 = getTile(col, eRow);
                                        byte c2 = getTile(col, eRow + 1);
                                        if (((getTileType(col, eRow) >= 2) || (getOverlay(col, eRow) > 0)))
                                        {
                                            break;
                                        }
                                        if (c1 == 3 || (c1 == 4) && getTileInfo(col, eRow) != eRow)
                                        {
                                            t2 = col;
                                            break;
                                        }
                                        
                                        else if (c2 == 3 || c2 == 4)
                                        {
                                            t6 = col;
                                            break;
                                        }
                                        else if (c2 == 0 && getOverlay(col, eRow + 1) == 0 || c2 == 7 || (c2 == 5) || (c2 == 6))
                                        {
                                            t7 = col;
                                            break;
                                        }
                                        col--;
                                    }
                                    if ((t3 < 0) && (t2 < 0))
                                    {
                                        if (t4 >= 0)
                                        {
                                            enemies[id][12] = 32;
                                        }
                                        else if (t6 >= 0)
                                        {
                                            enemies[id][12] = 16;
                                        }
                                        else if (t1 >= 0)
                                        {
                                            enemies[id][12] = 32;
                                        }
                                        else if (t7 >= 0)
                                        {
                                            enemies[id][12] = 16;
                                        }
                                        else
                                        {
                                            enemies[id][12] = 0;
                                        }
                                    }
                                    else if (t2 < 0)
                                    {
                                        enemies[id][12] = 32;
                                    }
                                    else if (t3 < 0)
                                    {
                                        enemies[id][12] = 16;
                                    }
                                    else // both exist
                                    {
                                        int diffA = Math.abs(eCol - t3);
                                        int diffB = Math.abs(eCol - t2);
                                        if (diffA < diffB)
                                        {
                                            enemies[id][12] = 32;
                                        }
                                        else if (diffA > diffB)
                                        {
                                            enemies[id][12] = 16;
                                        }
                                        else
                                        {
                                            if ((getTile(t3, eRow + 1) == 2) && (getTile(t2, eRow + 1) != 2))
                                            {
                                                enemies[id][12] = 32;
                                            }
                                            else
                                            {
                                                enemies[id][12] = 32;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else if (eRow > pRow)
                    {
                        int s1 = -1; // target ladder column
                        int s2 = -1; // best ladder option target type (1=approx, 2=move away, 0=direct)
                        int r2 = 0; //dist to ladder
                        int s3 = -1; // fallback platform column
                        int col;
                        // Actor below the target. Bit 1 of slot 4 picks the side searched first.
                        // When it is clear, the search runs left from the actor's own column (dist
                        // 0) and then right from eCol+1 (dist 1); when it is set, the order is
                        // reversed, so ties favour the current facing.
                        if (((enemies[id][4] & 2) == 0))
                        {
                            col = eCol;
                            int dist = 0;
                            while (col >= 0)
                            {
                                byte c1 = getTile(col, eRow);
                                byte c2 = getTile(col, eRow + 1);
                                byte tt1 = getTileType(col, eRow);
                                byte tt2 = getTileType(col, eRow + 1);
                                // A cell of type 2 or more in the actor's row ends the search on
                                // that side.
                                if (tt1 >= 2)
                                {
                                    break;
                                }
                                else if (c1 == 3) //ladder found
                                {
                                    // mTy, the getTileExtra value of a code-3 cell, is compared as
                                    // a row with pRow. Equal wins at once (s2 0). Smaller ranks
                                    // next (s2 1), keeping the largest; larger ranks last (s2 2),
                                    // keeping the smallest. With pRow 4 and values 6, 2, 3 met in
                                    // turn, the column holding 3 is kept.
                                    byte mTy = getTileExtra(col, eRow);
                                    if (mTy == pRow) // direct path found. stop now.
                                    {
                                        s1 = col;
                                        s2 = 0;
                                        r2 = dist;
                                        break;
                                    }
                                    else if (mTy < pRow)
                                    {
                                        if ((s2 < 0) || (s2 == 2))
                                        {
                                            s1 = col;
                                            s2 = 1;
                                            r2 = dist;
                                        }
                                        else if (s2 == 1)
                                        {
                                            if (mTy > getTileExtra(s1, eRow))
                                            {
                                                s1 = col;
                                                s2 = 1;
                                                r2 = dist;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (s2 < 0)
                                        {
                                            s1 = col;
                                            s2 = 2;
                                            r2 = dist;
                                        }
                                        else if (s2 == 2)
                                        {
                                            if (mTy < getTileExtra(s1, eRow))
                                            {
                                                s1 = col;
                                                s2 = 2;
                                                r2 = dist;
                                            }
                                        }
                                    }
                                }
                                // A column whose lower cell has a non-negative type other than 2
                                // is a fallback target, and s3 keeps the one with the smallest
                                // getTileInfo value below. The search moves past such a column
                                // only when it has code 3 in or below the row, or code 4 in the
                                // row.
                                if ((tt2 >= 0) && (tt2 != 2))
                                {
                                    if ((s3 < 0) || (getTileInfo(col, eRow + 1) < getTileInfo(s3, eRow + 1)))
                                    {
                                        s3 = col;
                                    }
                                    if ((c2 != 3) && (c1 != 3) && (c1 != 4))
                                    {
                                        break;
                                    }
                                }
                                col--;
                                dist++;
                            }
                            // The second side starts one column away with dist 1. A direct ladder
                            // here replaces the first side's choice only when that choice was not
                            // direct or lay farther away, and either way it ends the search.
                            col = eCol + 1;
                            dist = 1;
                            while (col < mapSize[0])
                            {
                                byte c1 = getTile(col, eRow);
                                byte c2 = getTile(col, eRow + 1);
                                byte tt1 = getTileType(col, eRow);
                                byte tt2 = getTileType(col, eRow + 1);
                                if (tt1 >= 2)
                                {
                                    break;
                                }
                                else if (c1 == 3) //ladder found
                                {
                                    byte mTy = getTileExtra(col, eRow);
                                    if (mTy == pRow)
                                    {
                                        if ((s2 != 0) || (dist < r2))
                                        {
                                            s1 = col;
                                            s2 = 0;
                                            r2 = dist;
                                            break;
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    }
                                    else if (mTy < pRow)
                                    {
                                        if ((s2 < 0) || (s2 == 2))
                                        {
                                            s1 = col;
                                            s2 = 1;
                                            r2 = dist;
                                        }
                                        else if (s2 == 1)
                                        {
                                            if (mTy > getTileExtra(s1, eRow))
                                            {
                                                s1 = col;
                                                s2 = 1;
                                                r2 = dist;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (s2 < 0)
                                        {
                                            s1 = col;
                                            s2 = 2;
                                            r2 = dist;
                                        }
                                        else if (s2 == 2)
                                        {
                                            if (mTy < getTileExtra(s1, eRow))
                                            {
                                                s1 = col;
                                                s2 = 2;
                                                r2 = dist;
                                            }
                                        }
                                    }
                                }
                                if ((tt2 >= 0) && (tt2 != 2))
                                {
                                    if ((s3 < 0) || (getTileInfo(col, eRow + 1) < getTileInfo(s3, eRow + 1)))
                                    {
                                        s3 = col;
                                    }
                                    if ((c2 != 3) && (c1 != 3) && (c1 != 4))
                                    {
                                        break;
                                    }
                                }
                                col++;
                                dist++;
                            }
                        }
                        else
                        {
                            // Facing right: the same two searches run in the opposite order.
                            col = eCol;
                            int dist = 0;
                            while (col < mapSize[0])
                            {
                                byte c1 = getTile(col, eRow);
                                byte c2 = getTile(col, eRow + 1);
                                byte tt1 = getTileType(col, eRow);
                                byte tt2 = getTileType(col, eRow + 1);
                                if (tt1 >= 2)
                                {
                                    break;
                                }
                                else if (c1 == 3) //ladder found
                                {
                                    byte mTy = getTileExtra(col, eRow);
                                    if (mTy == pRow)
                                    {
                                        s1 = col;
                                        s2 = 0;
                                        r2 = dist;
                                        break;
                                    }
                                    else if (mTy < pRow)
                                    {
                                        if ((s2 < 0) || (s2 == 2))
                                        {
                                            s1 = col;
                                            s2 = 1;
                                            r2 = dist;
                                        }
                                        else if (s2 == 1)
                                        {
                                            if (mTy > getTileExtra(s1, eRow))
                                            {
                                                s1 = col;
                                                s2 = 1;
                                                r2 = dist;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (s2 < 0)
                                        {
                                            s1 = col;
                                            s2 = 2;
                                            r2 = dist;
                                        }
                                        else if (s2 == 2)
                                        {
                                            if (mTy < getTileExtra(s1, eRow))
                                            {
                                                s1 = col;
                                                s2 = 2;
                                                r2 = dist;
                                            }
                                        }
                                    }
                                }
                                if ((tt2 >= 0) && (tt2 != 2))
                                {
                                    if ((s3 < 0) || (getTileInfo(col, eRow + 1) < getTileInfo(s3, eRow + 1)))
                                    {
                                        s3 = col;
                                    }
                                    if ((c2 != 3) && (c1 != 3) && (c1 != 4))
                                    {
                                        break;
                                    }
                                }
                                col++;
                                dist++;
                            }
                            col = eCol - 1;
                            dist = 1;
                            while (col >= 0)
                            {
                                byte c1 = getTile(col, eRow);
                                byte c2 = getTile(col, eRow + 1);
                                byte tt1 = getTileType(col, eRow);
                                byte tt2 = getTileType(col, eRow + 1);
                                if (tt1 >= 2)
                                {
                                    break;
                                }
                                else if (c1 == 3) //ladder found
                                {
                                    byte mTy = getTileExtra(col, eRow);
                                    if (mTy == pRow)
                                    {
                                        if ((s2 != 0) || (dist < r2))
                                        {
                                            s1 = col;
                                            s2 = 0;
                                            r2 = dist;
                                            break;
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    }
                                    else if (mTy < pRow)
                                    {
                                        if ((s2 < 0) || (s2 == 2))
                                        {
                                            s1 = col;
                                            s2 = 1;
                                            r2 = dist;
                                        }
                                        else if (s2 == 1)
                                        {
                                            if (mTy > getTileExtra(s1, eRow))
                                            {
                                                s1 = col;
                                                s2 = 1;
                                                r2 = dist;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (s2 < 0)
                                        {
                                            s1 = col;
                                            s2 = 2;
                                            r2 = dist;
                                        }
                                        else if (s2 == 2)
                                        {
                                            if (mTy < getTileExtra(s1, eRow))
                                            {
                                                s1 = col;
                                                s2 = 2;
                                                r2 = dist;
                                            }
                                        }
                                    }
                                }
                                if ((tt2 >= 0) && (tt2 != 2))
                                {
                                    if ((s3 < 0) || (getTileInfo(col, eRow + 1) < getTileInfo(s3, eRow + 1)))
                                    {
                                        s3 = col;
                                    }
                                    if ((c2 != 3) && (c1 != 3) && (c1 != 4))
                                    {
                                        break;
                                    }
                                }
                                col--;
                                dist++;
                            }
                        }
                        // Walk towards the chosen ladder column, or climb (4) when already in it.
                        // Otherwise walk to the fallback column, or go down (8) when already in
                        // it. With neither, leave 0 so the next tick plans again.
                        if (s1 >= 0)
                        {
                            if (s1 < eCol)
                            {
                                enemies[id][12] = 16;
                            }
                            else if (s1 > eCol)
                            {
                                enemies[id][12] = 32;
                            }
                            else
                            {
                                enemies[id][12] = 4;
                            }
                        }
                        else if (s3 >= 0)
                        {
                            if (s3 < eCol)
                            {
                                enemies[id][12] = 16;
                            }
                            else if (s3 > eCol)
                            {
                                enemies[id][12] = 32;
                            }
                            else
                            {
                                enemies[id][12] = 8;
                            }
                        }
                        else
                        {
                            enemies[id][12] = 0;
                        }
                    }
                    else
                    {
                        int s1 = -1; // target ladder x
                        int s2 = -1; // best platform option target type (1=approx, 2=move away, 0=direct)
                        int s3 = -1; // target platform x
                        int s4 = 0; // platform dist
                        int col;
                        // Actor above the target. Code-3 cells only feed the fallback s1, which
                        // keeps the largest getTileExtra value. The main choice s3 comes from
                        // columns whose lower cell is not type 2, ranked by how that cell's
                        // getTileInfo value compares with pCol.
                        if (((enemies[id][4] & 2) == 0))
                        {
                            col = eCol;
                            int dist = 0;
                            while (col >= 0)
                            {
                                byte c1 = getTile(col, eRow);
                                byte c2 = getTile(col, eRow + 1);
                                byte t1 = getTileType(col, eRow);
                                byte t2 = getTileType(col, eRow + 1);
                                if (t1 >= 2)
                                {
                                    break;
                                }
                                else if (c1 == 3) //ladder found
                                {
                                    byte mTy = getTileExtra(col, eRow);
                                    if (s1 < 0)
                                    {
                                        s1 = col;
                                    }
                                    else if (mTy > getTileExtra(s1, eRow))
                                    {
                                        s1 = col;
                                    }
                                }
                                if ((t2 >= 0) && (t2 != 2))
                                {
                                    // mTx is compared as a column. Equal to pCol is direct (s2 0)
                                    // and stops the search; smaller ranks 1, keeping the largest;
                                    // larger ranks 2, keeping the smallest. With pCol 7 and values
                                    // 9, 5, 6 met in turn, the column holding 6 ends up in s3.
                                    byte mTx = getTileInfo(col, eRow + 1);
                                    if (mTx == pCol) // direct path found. stop now.
                                    {
                                        if (s2 != 0)
                                        {
                                            s2 = 0;
                                            s3 = col;
                                            s4 = dist;
                                            break;
                                        }
                                    }
                                    else if (mTx < pCol)
                                    {
                                        if ((s2 < 0) || (s2 == 2))
                                        {
                                            s2 = 1;
                                            s3 = col;
                                            s4 = dist;
                                        }
                                        else if (s2 == 1)
                                        {
                                            if (mTx > getTileInfo(s3, eRow + 1))
                                            {
                                                s2 = 1;
                                                s3 = col;
                                                s4 = dist;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (s2 < 0)
                                        {
                                            s2 = 2;
                                            s3 = col;
                                            s4 = dist;
                                        }
                                        else if (s2 == 2)
                                        {
                                            if (mTx < getTileInfo(s3, eRow + 1))
                                            {
                                                s2 = 2;
                                                s3 = col;
                                                s4 = dist;
                                            }
                                        }
                                    }
                                    // As in the upward search, the search goes on past such a
                                    // column only when it has code 3 in or below the row, or code
                                    // 4 in the row.
                                    if ((c2 != 3) && (c1 != 3) && (c1 != 4))
                                    {
                                        break;
                                    }
                                }
                                col--;
                                dist++;
                            }
                            // The second side starts at eCol+1 with dist 1. A direct hit here wins
                            // when the first side had none or had a longer one. Unlike the upward
                            // search, a direct hit that loses does not stop this search.
                            col = eCol + 1;
                            dist = 1;
                            while (col < mapSize[0])
                            {
                                byte c1 = getTile(col, eRow);
                                byte c2 = getTile(col, eRow + 1);
                                byte t1 = getTileType(col, eRow);
                                byte t2 = getTileType(col, eRow + 1);
                                if (t1 >= 2)
                                {
                                    break;
                                }
                                else if (c1 == 3) //ladder found
                                {
                                    byte mTy = getTileExtra(col, eRow);
                                    if (s1 < 0)
                                    {
                                        s1 = col;
                                    }
                                    else if (mTy > getTileExtra(s1, eRow))
                                    {
                                        s1 = col;
                                    }
                                }
                                if ((t2 >= 0) && (t2 != 2))
                                {
                                    byte mTx = getTileInfo(col, eRow + 1);
                                    if (mTx == pCol) // direct path found. stop now.
                                    {
                                        if ((s2 != 0) || ((s2 == 0) && (dist < s4)))
                                        {
                                            s3 = col;
                                            s2 = 0;
                                            s4 = dist;
                                            break;
                                        }
                                    }
                                    else if (mTx < pCol)
                                    {
                                        if ((s2 < 0) || (s2 == 2))
                                        {
                                            s2 = 1;
                                            s3 = col;
                                            s4 = dist;
                                        }
                                        else if (s2 == 1)
                                        {
                                            if (mTx > getTileInfo(s3, eRow + 1))
                                            {
                                                s2 = 1;
                                                s3 = col;
                                                s4 = dist;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (s2 < 0)
                                        {
                                            s2 = 2;
                                            s3 = col;
                                            s4 = dist;
                                        }
                                        else if (s2 == 2)
                                        {
                                            if (mTx < getTileInfo(s3, eRow + 1))
                                            {
                                                s2 = 2;
                                                s3 = col;
                                                s4 = dist;
                                            }
                                        }
                                    }
                                    if ((c2 != 3) && (c1 != 3) && (c1 != 4))
                                    {
                                        break;
                                    }
                                }
                                col++;
                                dist++;
                            }
                        }
                        else
                        {
                            // Facing right: the right side is searched first from the actor's own
                            // column, then the left from eCol-1.
                            col = eCol;
                            int dist = 0;
                            while (col < mapSize[0])
                            {
                                byte c1 = getTile(col, eRow);
                                byte c2 = getTile(col, eRow + 1);
                                byte t1 = getTileType(col, eRow);
                                byte t2 = getTileType(col, eRow + 1);
                                if (t1 >= 2)
                                {
                                    break;
                                }
                                else if (c1 == 3) //ladder found
                                {
                                    byte mTy = getTileExtra(col, eRow);
                                    if (s1 < 0)
                                    {
                                        s1 = col;
                                    }
                                    else if (mTy > getTileExtra(s1, eRow))
                                    {
                                        s1 = col;
                                    }
                                }
                                if ((t2 >= 0) && (t2 != 2))
                                {
                                    byte mTx = getTileInfo(col, eRow + 1);
                                    if (mTx == pCol) // direct path found. stop now.
                                    {
                                        if (s2 != 0)
                                        {
                                            s2 = 0;
                                            s3 = col;
                                            s4 = dist;
                                            break;
                                        }
                                    }
                                    else if (mTx < pCol)
                                    {
                                        if ((s2 < 0) || (s2 == 2))
                                        {
                                            s2 = 1;
                                            s3 = col;
                                            s4 = dist;
                                        }
                                        else if (s2 == 1)
                                        {
                                            if (mTx > getTileInfo(s3, eRow + 1))
                                            {
                                                s2 = 1;
                                                s3 = col;
                                                s4 = dist;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (s2 < 0)
                                        {
                                            s2 = 2;
                                            s3 = col;
                                            s4 = dist;
                                        }
                                        else if (s2 == 2)
                                        {
                                            if (mTx < getTileInfo(s3, eRow + 1))
                                            {
                                                s2 = 2;
                                                s3 = col;
                                                s4 = dist;
                                            }
                                        }
                                    }
                                    if ((c2 != 3) && (c1 != 3) && (c1 != 4))
                                    {
                                        break;
                                    }
                                }
                                col++;
                                dist++;
                            }
                            col = eCol - 1;
                            dist = 1;
                            while (col >= 0)
                            {
                                byte c1 = getTile(col, eRow);
                                byte c2 = getTile(col, eRow + 1);
                                byte t1 = getTileType(col, eRow);
                                byte t2 = getTileType(col, eRow + 1);
                                if (t1 >= 2)
                                {
                                    break;
                                }
                                else if (c1 == 3) //ladder found
                                {
                                    byte mTy = getTileExtra(col, eRow);
                                    if (s1 < 0)
                                    {
                                        s1 = col;
                                    }
                                    else if (mTy > getTileExtra(s1, eRow))
                                    {
                                        s1 = col;
                                    }
                                }
                                if ((t2 >= 0) && (t2 != 2))
                                {
                                    byte mTx = getTileInfo(col, eRow + 1);
                                    if (mTx == pCol) // direct path found. stop now.
                                    {
                                        if ((s2 != 0) || ((s2 == 0) && (dist < s4)))
                                        {
                                            s3 = col;
                                            s2 = 0;
                                            s4 = dist;
                                            break;
                                        }
                                    }
                                    else if (mTx < pCol)
                                    {
                                        if ((s2 < 0) || (s2 == 2))
                                        {
                                            s2 = 1;
                                            s3 = col;
                                            s4 = dist;
                                        }
                                        else if (s2 == 1)
                                        {
                                            if (mTx > getTileInfo(s3, eRow + 1))
                                            {
                                                s2 = 1;
                                                s3 = col;
                                                s4 = dist;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if (s2 < 0)
                                        {
                                            s2 = 2;
                                            s3 = col;
                                            s4 = dist;
                                        }
                                        else if (s2 == 2)
                                        {
                                            if (mTx < getTileInfo(s3, eRow + 1))
                                            {
                                                s2 = 2;
                                                s3 = col;
                                                s4 = dist;
                                            }
                                        }
                                    }
                                    if ((c2 != 3) && (c1 != 3) && (c1 != 4))
                                    {
                                        break;
                                    }
                                }
                                col--;
                                dist++;
                            }
                        }
                        // Walk towards s3. Once in that column, go down (8) when the actor touches
                        // code 3, is held under code 4, or has code 3 below. Without s3, head for
                        // the ladder s1 or climb it; with nothing found, stay at 0.
                        if (s3 >= 0)
                        {
                            if (s3 < eCol)
                            {
                                enemies[id][12] = 16;
                            }
                            else if (s3 > eCol)
                            {
                                enemies[id][12] = 32;
                            }
                            else if ((enemies[id][6] == 1) || (enemies[id][5] == 1) || (getTile(s3, eRow + 1) == 3))
                            {
                                enemies[id][12] = 8;
                            }
                            else
                            {
                                // In the target column with no way down, the actor keeps walking
                                // in its current facing. That moves it one cell, and the next plan
                                // starts from the neighbouring column.
                                if ((enemies[id][4] & 2) == 0)
                                {
                                    enemies[id][12] = 16;
                                }
                                else
                                {
                                    enemies[id][12] = 32;
                                }
                            }
                        }
                        else if (s1 >= 0)
                        {
                            if (s1 < eCol)
                            {
                                enemies[id][12] = 16;
                            }
                            else if (s1 > eCol)
                            {
                                enemies[id][12] = 32;
                            }
                            else
                            {
                                enemies[id][12] = 4;
                            }
                        }
                        else
                        {
                            enemies[id][12] = 0;
                        }
                    }
                }
                
                // move in the chosen direction unless another actor blocks the way
                if (enemies[id][12] == 4)
                {
                    // Up (4): tUp is the type of the cell 2 px above the top edge, left at -1
                    // above the map so the climb is refused there. Code 3 must also lie in the
                    // cell just above the centre or at the bottom edge.
                    byte tUp = -1;
                    if ((enemies[id][1] - 6 - 2) >= 0)
                    {
                        tUp = getTileType(enemies[id][0] / 12, (enemies[id][1] - 6 - 2) / 12);
                    }
                    if (((tUp == 0) || (tUp == 1)) &&
                            ((getTile(enemies[id][0] / 12, (enemies[id][1] - 1) / 12) == 3) ||
                            (getTile(enemies[id][0] / 12, (enemies[id][1] + 6 - 1) / 12) == 3)))
                    {
                        // Each step snaps x to the column centre and moves 2 px, so moving from
                        // one row centre to the next takes 6 ticks. The moved 12 x 12 box is
                        // tested against every other actor, and only an actor higher up blocks.
                        int newX = enemies[id][0] / 12 * 12 + (6);
                        int newY = enemies[id][1] - 2;
                        int i;
                        for (i = 0; i < enemies.length; i++)
                        {
                            if (!enemies[id].equals(enemies[i]))
                            {
                                if ((rectsOverlap(newX - 6, newY - 6, 12, 12,
                                        enemies[i][0] - 6, enemies[i][1] - 6, 12, 12)) == 1)
                                {
                                    if (enemies[id][1] > enemies[i][1])
                                    {
                                        // A blocked command becomes 0, so the next tick plans
                                        // again instead of pushing into the other actor.
                                        enemies[id][12] = 0;
                                        break;
                                    }
                                }
                            }
                        }
                        if (i == enemies.length)
                        {
                            enemies[id][0] = newX;
                            enemies[id][1] = newY;
                            // Mask 0xFE clears bit 0 and anything above the low byte; bit 1, the
                            // facing, is kept.
                            enemies[id][4] &= 0xFE;
                        }
                    }
                    else
                    {
                        enemies[id][12] = 0;
                    }
                }
                else if (enemies[id][12] == 8)
                {
                    // Down (8) when not held under code 4: stop at a type-2 cell 2 px below the
                    // bottom edge, or when none of three sample points lies on code 3, so a normal
                    // descent needs a ladder.
                    if (enemies[id][5] == 0)
                    {
                        if ((getTileType(enemies[id][0] / 12, (enemies[id][1] + 6 - 1 + 2) / 12) == 2) ||
                                ((getTile(enemies[id][0] / 12, (enemies[id][1] - 1) / 12) != 3) &&
                                (getTile(enemies[id][0] / 12, (enemies[id][1] + 6 - 1) / 12) != 3) &&
                                (getTile(enemies[id][0] / 12, (enemies[id][1] + 6) / 12) != 3)))
                        {
                            enemies[id][12] = 0;
                        }
                        else
                        {
                            int i;
                            int newX = enemies[id][0] / 12 * 12 + (6);
                            int newY = enemies[id][1] + 2;
                            // Only an actor further down blocks a descent.
                            for (i = 0; i < enemies.length; i++)
                            {
                                if (!enemies[id].equals(enemies[i]))
                                {
                                    if (rectsOverlap(newX - 6, newY - 6, 12, 12,
                                            enemies[i][0] - 6, enemies[i][1] - 6, 12, 12) == 1)
                                    {
                                        if (enemies[id][1] < enemies[i][1])
                                        {
                                            enemies[id][12] = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (i == enemies.length)
                            {
                                enemies[id][0] = newX;
                                enemies[id][1] = newY;
                                // Bit 0 marks a downward move; climbing clears it again.
                                enemies[id][4] |= 1;
                            }
                        }
                    }
                    else if (getTileType(enemies[id][0] / 12, (enemies[id][1] + 6 - 1 + 2) / 12) == 2)
                    {
                        enemies[id][12] = 0;
                    }
                    else
                    {
                        // Held under code 4, the actor may drop without code 3 below it; only a
                        // type-2 cell just below stops it.
                        int newX = enemies[id][0] / 12 * 12 + (6);
                        int newY = enemies[id][1] + 2;
                        int i;
                        for (i = 0; i < enemies.length; i++)
                        {
                            if (!enemies[id].equals(enemies[i]))
                            {
                                if ((rectsOverlap(newX - 6, newY - 6, 12, 12,
                                        enemies[i][0] - 6, enemies[i][1] - 6, 12, 12)) == 1)
                                {
                                    if (enemies[id][1] < enemies[i][1])
                                    {
                                        enemies[id][12] = 0;
                                        break;
                                    }
                                }
                            }
                        }
                        if (i == enemies.length)
                        {
                            enemies[id][0] = newX;
                            enemies[id][1] = newY;
                            enemies[id][4] |= 1;
                        }
                    }
                }
                else if (enemies[id][12] == 16)
                {
                    // Left (16): tLeft is the type 2 px beyond the left edge, -1 at the map edge
                    // so the move is refused. y snaps to the row centre so a walk stays on the
                    // grid, and only an actor further left blocks.
                    byte tLeft = -1;
                    if ((enemies[id][0] - (6) - 2) >= 0)
                    {
                        tLeft = getTileType((enemies[id][0] - 6 - 2) / 12, enemies[id][1] / 12);
                    }
                    if ((tLeft == 0) || (tLeft == 1))
                    {
                        int newX = enemies[id][0] - 2;
                        int newY = enemies[id][1] / 12 * 12 + (6);
                        int i;
                        for (i = 0; i < enemies.length; i++)
                        {
                            if (!enemies[id].equals(enemies[i]))
                            {
                                if ((rectsOverlap(newX - 6, newY - 6, 12, 12,
                                        enemies[i][0] - 6, enemies[i][1] - 6, 12, 12)) == 1)
                                {
                                    if (enemies[id][0] > enemies[i][0])
                                    {
                                        enemies[id][12] = 0;
                                        break;
                                    }
                                }
                            }
                        }
                        if (i == enemies.length)
                        {
                            enemies[id][0] = newX;
                            enemies[id][1] = newY;
                            // Mask 0xFD clears bit 1, turning the actor to face left; bit 0 is
                            // kept.
                            enemies[id][4] &= 0xFD;
                        }
                    }
                    else
                    {
                        enemies[id][12] = 0;
                    }
                }
                else if (enemies[id][12] == 32)
                {
                    // Right (32): the probe sits 2 px beyond the right edge (x+5+2) in the
                    // centre's row, and only an actor further right blocks.
                    byte tRight = getTileType((enemies[id][0] + 6 - 1 + 2) / 12, enemies[id][1] / 12);
                    if ((tRight == 0) || (tRight == 1))
                    {
                        int newX = enemies[id][0] + 2;
                        int newY = enemies[id][1];
                        int i;
                        for (i = 0; i < enemies.length; i++)
                        {
                            if (!enemies[id].equals(enemies[i]))
                            {
                                if (rectsOverlap(newX - 6, newY - 6, 12, 12,
                                        enemies[i][0] - 6, enemies[i][1] - 6, 12, 12) == 1)
                                {
                                    if (enemies[id][0] < enemies[i][0])
                                    {
                                        enemies[id][12] = 0;
                                        break;
                                    }
                                }
                            }
                        }
                        if (i == enemies.length)
                        {
                            enemies[id][0] = newX;
                            enemies[id][1] = newY;
                            // Bit 1 set means facing right; the vertical planners' search order,
                            // the idle frames and the trapped climb-out all read it.
                            enemies[id][4] |= 2;
                        }
                    }
                    else
                    {
                        enemies[id][12] = 0;
                    }
                }
                // Clamp the centre to half a tile inside the map on both axes; with mapSize[0] =
                // 20, x stays within 6..234.
                if (enemies[id][0] < (6))
                {
                    enemies[id][0] = (6);
                }
                else if (enemies[id][0] > mapSize[0] * 12 - (6))
                {
                    enemies[id][0] = mapSize[0] * 12 - (6);
                }
                if (enemies[id][1] < (6))
                {
                    enemies[id][1] = (6);
                }
                else if (enemies[id][1] > mapSize[1] * 12 - (6))
                {
                    enemies[id][1] = mapSize[1] * 12 - (6);
                }
                // Slot 5 is set when the top edge lies in the first 2 px of a row with code 4 at
                // either centre column. y is then pulled so the top edge sits on that row's top: y
                // = 43 gives top 37 in row 3, and y becomes 42.
                if ((((enemies[id][1] - (6)) % 12) < 2) && ((getTile((enemies[id][0] - 1) / 12, (enemies[id][1] - (6)) / 12) == 4) || (getTile(enemies[id][0] / 12, (enemies[id][1] - (6)) / 12) == 4)))
                {
                    enemies[id][1] = ((enemies[id][1] - (6)) / 12) * 12 + (6);
                    enemies[id][5] = 1;
                }
                else
                {
                    enemies[id][5] = 0;
                }
                // Slot 6 is set when any of four points (x-1 or x, with y-1 or y+5) lies on code
                // 3; touching code 3 also ends a fall (64).
                if ((getTile((enemies[id][0] - 1) / 12, (enemies[id][1] - 1) / 12) == 3) ||
                        (getTile(enemies[id][0] / 12, (enemies[id][1] - 1) / 12) == 3) ||
                        (getTile((enemies[id][0] - 1) / 12, (enemies[id][1] + 6 - 1) / 12) == 3) ||
                        (getTile(enemies[id][0] / 12, (enemies[id][1] + 6 - 1) / 12) == 3))
                {
                    enemies[id][6] = 1;
                    if (enemies[id][12] == 64)
                    {
                        enemies[id][12] = 0;
                    }
                }
                else
                {
                    enemies[id][6] = 0;
                }
                // Code 1 at the centre switches the actor to mode 2, which the reset block handles
                // in this same tick; any other cell returns it to mode 0.
                if (getTile(enemies[id][0] / 12, enemies[id][1] / 12) == 1)
                {
                    enemies[id][13] = 2;
                }
                else
                {
                    enemies[id][13] = 0;
                }
                // pick the animation frame
                if (enemies[id][12] == 0)
                {
                    // Idle frames: when held under code 4 or touching code 3, the last toggle
                    // value in slot 10 is reused, so the pose freezes. Otherwise frame 2 is used
                    // when bit 1 is clear and frame 0 when it is set.
                    if (enemies[id][5] == 1)
                    {
                        if ((enemies[id][4] & 2) == 0)
                        {
                            enemies[id][9] = 6 + (enemies[id][10] & 1);
                        }
                        else
                        {
                            enemies[id][9] = 11 + (enemies[id][10] & 1);
                        }
                    }
                    else if (enemies[id][6] == 1)
                    {
                        enemies[id][9] = 4 + (enemies[id][10] & 1);
                    }
                    else if ((enemies[id][4] & 2) == 0)
                    {
                        enemies[id][9] = 2;
                    }
                    else
                    {
                        enemies[id][9] = 0;
                    }
                }
                else if (enemies[id][12] == 4)
                {
                    // Each moving tick flips slot 10 between 0 and 1 and adds it to a base frame:
                    // 4 for vertical moves, 2 for left moves, 0 for right moves, and 6 or 11 while
                    // held under code 4.
                    enemies[id][10] = (enemies[id][10] + 1) & 1;
                    enemies[id][9] = 4 + enemies[id][10];
                }
                else if (enemies[id][12] == 8)
                {
                    if (enemies[id][5] == 1)
                    {
                        // Descending while held under code 4 uses frame 10, the same frame as
                        // falling and respawning.
                        enemies[id][9] = 10;
                    }
                    else
                    {
                        enemies[id][10] = (enemies[id][10] + 1) & 1;
                        enemies[id][9] = 4 + enemies[id][10];
                    }
                }
                else if (enemies[id][12] == 16)
                {
                    enemies[id][10] = (enemies[id][10] + 1) & 1;
                    if (enemies[id][5] == 0)
                    {
                        enemies[id][9] = 2 + enemies[id][10];
                    }
                    else
                    {
                        enemies[id][9] = 6 + enemies[id][10];
                    }
                }
                else if (enemies[id][12] == 32)
                {
                    enemies[id][10] = (enemies[id][10] + 1) & 1;
                    if (enemies[id][5] == 0)
                    {
                        enemies[id][9] = 0 + enemies[id][10];
                    }
                    else
                    {
                        enemies[id][9] = 11 + enemies[id][10];
                    }
                }
                else if (enemies[id][12] == 64) // falling
                {
                    enemies[id][9] = 10;
                }
                
                
                // A command ends when the centre lands exactly on a cell centre (both coordinates
                // 6 mod 12), so each command moves the actor a whole cell before planning runs
                // again.
                if (
                (enemies[id][0] % 12 == (6))
                        && (enemies[id][1] % 12 == (6)))
                {
                    // A fall that ends on a cell with any overlay traps the actor: it gets frame 8
                    // or 9 by facing, mode 1 and flag 2 on that cell, and the trapped timer and
                    // phase start from 0.
                    if ((enemies[id][12] == 64)
                            && (getOverlay(
                            enemies[id][0] / 12,
                            enemies[id][1] / 12) > 0))
                    {
                        if ((enemies[id][4] & 2) == 0)
                        {
                            enemies[id][9] = 8;
                        }
                        else
                        {
                            enemies[id][9] = 9;
                        }
                        enemies[id][13] = 1;
                        tileFlags[enemies[id][1] / 12][enemies[id][0] / 12] = 2;
                        enemies[id][14] = 0;
                        enemies[id][15] = 0;
                    }
                    enemies[id][12] = 0;
                }
            }
            else if (enemies[id][13] == 1)
            {
                // Phase 0 waits. A carried code-7 tile is released first: it is placed in the cell
                // above when that cell is code 0 with no overlay, and otherwise it is lost and
                // stats[8] is decremented.
                if (enemies[id][15] == 0)
                {
                    if (enemies[id][11] == 1)
                    {
                        enemies[id][11] = 0;
                        int tx = enemies[id][0] / 12;
                        int ty = enemies[id][1] / 12;
                        if ((getTile(tx, ty - 1) == 0) && (getOverlay(tx, ty - 1) == 0))
                        {
                            tileMap[ty - 1][tx] = 7;
                        }
                        else
                        {
                            stats[8]--;
                        }
                    }
                    // after a while try to climb out to a free side
                    if (++enemies[id][14] >= 40)
                    {
                        // Every 40 ticks the actor tries to leave. The cell above must be type 0
                        // and not code 4; then the side towards actorState[0] is tried first (left
                        // when its x is smaller), and the other side is tried after it.
                        enemies[id][14] = 0;
                        byte t1 = getTile(enemies[id][0] / 12, enemies[id][1] / 12 - 1);
                        byte t2 = getTileType(enemies[id][0] / 12, enemies[id][1] / 12 - 1);
                        if ((t2 == 0) && (t1 != 4))
                        {
                            byte t3 = getTileType(enemies[id][0] / 12 - 1, enemies[id][1] / 12 - 1);
                            byte t4 = getTileType(enemies[id][0] / 12 + 1, enemies[id][1] / 12 - 1);
                            if (actorState[0] < enemies[id][0])
                            {
                                if ((t3 == 0) || (t3 == 1))
                                {
                                    // Leaving clears the cell's flag unless the cell holds code 1,
                                    // sets the facing to left (0) or right (2) and starts phase 1.
                                    // With no free side the timer runs another 40 ticks.
                                    if (getTile(enemies[id][0] / 12, enemies[id][1] / 12) != 1)
                                    {
                                        tileFlags[enemies[id][1] / 12][enemies[id][0] / 12] = 0;
                                    }
                                    enemies[id][4] = 0;
                                    enemies[id][15] = 1;
                                }
                                else if ((t4 == 0) || (t4 == 1))
                                {
                                    if (getTile(enemies[id][0] / 12, enemies[id][1] / 12) != 1)
                                    {
                                        tileFlags[enemies[id][1] / 12][enemies[id][0] / 12] = 0;
                                    }
                                    enemies[id][4] = 2;
                                    enemies[id][15] = 1;
                                }
                            }
                            else
                            {
                                if ((t4 == 0) || (t4 == 1))
                                {
                                    if (getTile(enemies[id][0] / 12, enemies[id][1] / 12) != 1)
                                    {
                                        tileFlags[enemies[id][1] / 12][enemies[id][0] / 12] = 0;
                                    }
                                    enemies[id][4] = 2;
                                    enemies[id][15] = 1;
                                }
                                else if ((t3 == 0) || (t3 == 1))
                                {
                                    if (getTile(enemies[id][0] / 12, enemies[id][1] / 12) != 1)
                                    {
                                        tileFlags[enemies[id][1] / 12][enemies[id][0] / 12] = 0;
                                    }
                                    enemies[id][4] = 0;
                                    enemies[id][15] = 1;
                                }
                            }
                        }
                    }
                }
                else if (enemies[id][15] == 1)
                {
                    // Phase 1 climbs 2 px per tick until the bottom edge enters a new row. From y
                    // = 42 the row (y+5)/12 changes from 3 to 2 at y = 30, six ticks later. Phase
                    // 2 or 3 follows by facing.
                    int tMod = (enemies[id][1] + 6 - 1) / 12;
                    enemies[id][1] -= 2;
                    enemies[id][14]++;
                    // Frames 4 and 5 alternate with the trapped timer's low bit during the climb.
                    enemies[id][9] = 4 + (enemies[id][14] & 1);
                    if (((enemies[id][1] + 6 - 1) / 12) != tMod)
                    {
                        if ((enemies[id][4] & 2) == 0)
                        {
                            enemies[id][15] = 2;
                        }
                        else
                        {
                            enemies[id][15] = 3;
                        }
                    }
                }
                else if (enemies[id][15] == 2)
                {
                    // Phase 2 steps left until the right edge (x+5) changes column; from x = 42
                    // that happens at x = 30, and the actor returns to mode 0.
                    int tMod = (enemies[id][0] + 6 - 1) / 12;
                    enemies[id][0] -= 2;
                    enemies[id][14]++;
                    enemies[id][9] = 2 + (enemies[id][14] & 1);
                    if (((enemies[id][0] + 6 - 1) / 12) != tMod)
                    {
                        enemies[id][13] = 0;
                        enemies[id][15] = 0;
                        // The code-4 hold and code-3 contact flags are recomputed here because the
                        // free-state code that normally sets them did not run while trapped.
                        if ((((enemies[id][1] - (6)) % 12) < 2) &&
                                ((getTile((enemies[id][0] - 1) / 12, (enemies[id][1] - (6)) / 12) == 4) ||
                                (getTile(enemies[id][0] / 12, (enemies[id][1] - (6)) / 12) == 4)))
                        {
                            enemies[id][1] = ((enemies[id][1] - (6)) / 12) * 12 + (6);
                            enemies[id][5] = 1;
                        }
                        else
                        {
                            enemies[id][5] = 0;
                        }
                        if ((getTile((enemies[id][0] - 1) / 12, (enemies[id][1] - 1) / 12) != 3) &&
                                (getTile(enemies[id][0] / 12, (enemies[id][1] - 1) / 12) != 3) &&
                                (getTile((enemies[id][0] - 1) / 12, (enemies[id][1] + 6 - 1) / 12) != 3) &&
                                (getTile(enemies[id][0] / 12, (enemies[id][1] + 6 - 1) / 12) != 3))
                        {
                            enemies[id][6] = 0;
                        }
                        else
                        {
                            enemies[id][6] = 1;
                        }
                    }
                }
                else if (enemies[id][15] == 3)
                {
                    // Phase 3 steps right until the left edge (x-6) changes column, from x = 42 in
                    // column 3 to x = 54 in column 4, then finishes like phase 2.
                    int tMod = (enemies[id][0] - 6) / 12;
                    enemies[id][0] += 2;
                    enemies[id][14]++;
                    enemies[id][9] = 0 + (enemies[id][14] & 1);
                    if (((enemies[id][0] - 6) / 12) != tMod)
                    {
                        enemies[id][13] = 0;
                        enemies[id][15] = 0;
                        if ((((enemies[id][1] - (6)) % 12) < 2) &&
                                ((getTile((enemies[id][0] - 1) / 12, (enemies[id][1] - (6)) / 12) == 4) ||
                                (getTile(enemies[id][0] / 12, (enemies[id][1] - (6)) / 12) == 4)))
                        {
                            enemies[id][1] = ((enemies[id][1] - (6)) / 12) * 12 + (6);
                            enemies[id][5] = 1;
                        }
                        else
                        {
                            enemies[id][5] = 0;
                        }
                        if ((getTile((enemies[id][0] - 1) / 12, (enemies[id][1] - 1) / 12) != 3) &&
                                (getTile(enemies[id][0] / 12, (enemies[id][1] - 1) / 12) != 3) &&
                                (getTile((enemies[id][0] - 1) / 12, (enemies[id][1] + 6 - 1) / 12) != 3) &&
                                (getTile(enemies[id][0] / 12, (enemies[id][1] + 6 - 1) / 12) != 3))
                        {
                            enemies[id][6] = 0;
                        }
                        else
                        {
                            enemies[id][6] = 1;
                        }
                    }
                }
                // Code 1 at the centre sends a trapped or climbing actor to mode 2, as in the free
                // state.
                if (getTile(enemies[id][0] / 12, enemies[id][1] / 12) == 1)
                {
                    enemies[id][13] = 2;
                }
            }
            // Contact test with the position in actorState[0..1], using an 8 x 8 px box ((sx-1)*2)
            // centred on each, smaller than a tile. It runs in both modes, but only while
            // actorState[8] is non-negative.
            int sx = 5;
            int sy = 5;
            if (
                    (actorState[8] >= 0)
                    && (rectsOverlap(
                    enemies[id][0] - (sx - 1),
                    enemies[id][1] - (sy - 1),
                    (sx - 1) * 2, (sy - 1) * 2,
                    actorState[0] - (sx - 1),
                    actorState[1] - (sy - 1),
                    (sx - 1) * 2, (sy - 1) * 2)) != 0)
            {
                actorState[8] = -1;
                actorState[10] = 0;
            }
            // reset the actor to its start position
            if (enemies[id][13] == 2)
            {
                // Reset: slot 8 becomes 1, so the next calls only run the respawn wait; a carried
                // tile is lost from stats[8]; position and flags return to their start values.
                // Slot 10 starts at 2 and counts to 6, so the wait lasts four calls with frame 10.
                enemies[id][8] = 1;
                if (enemies[id][11] == 1)
                {
                    stats[8]--;
                }
                enemies[id][0] = enemies[id][2];
                enemies[id][1] = enemies[id][3];
                enemies[id][4] = 0;
                enemies[id][5] = 0;
                enemies[id][6] = 0;
                enemies[id][7] = -1;
                enemies[id][9] = 10;
                enemies[id][10] = 2;
                enemies[id][11] = 0;
                enemies[id][13] = 0;
                // stats[1] gains 10 unless lastState is 4, while stats[10] counts every reset.
                if (lastState != 4)
                {
                    stats[1] += 10;
                }
                stats[10]++;
            }
            // Ground under both edges (neither type 0 nor 3) clears slot 16, so the head-standing
            // mark survives only while at least one edge is unsupported.
            byte t1 = getTileType((enemies[id][0] - 6) / 12, (enemies[id][1] + 6) / 12);
            byte t2 = getTileType((enemies[id][0] + 6 - 1) / 12, (enemies[id][1] + 6) / 12);
            if ((t1 != 0) && (t1 != 3) && (t2 != 0) && (t2 != 3))
            {
                enemies[id][16] = 0;
            }
        }
        else if (enemies[id][8] == 1)
        {
            // Respawn wait: slot 10 is incremented each call, and the actor returns to active play
            // once it reaches 6.
            if (++enemies[id][10] >= 6)
            {
                enemies[id][8] = 0;
            }
        }
    }
    
}
