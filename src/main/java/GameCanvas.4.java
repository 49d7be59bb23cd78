/*
 * Advances the player by one game tick, reading key bits from keyStates and the tile, flag and
 * enemy arrays, and writing position, facing, action, animation and life state back into su_Sus.
 * That array is the only player state kept between calls, so each tick's checks depend on flags
 * the previous tick left behind. A live player runs in a fixed order: support and falling, item
 * pickup, then the first matching action among dig-left, dig-right, up, down, left and right.
 * After that come map clamping, crouch and tile-3 flags, the hole test and the animation frame. A
 * dying player instead steps a timed death sequence. The code also adds score, adjusts ms_Stats
 * and sets pv_Gamestate-driven transitions through pv_NextGamestate, pv_Countdown and subState.
 */
import javax.microedition.lcdui.Image;

/**
 * Tile lookups, rectsOverlap, playSound, setScreenLabels and the image loading calls used below
 * are not declared here, so they come from BaseCanvas or its ancestors.
 */
public class GameCanvas extends BaseCanvas
{
    public boolean paused = false;
    public boolean soundOn = true;
    public boolean imagesCached = true;
    public boolean lowMemory = false;
    public boolean repaintNeeded = false;
    public Image backBuffer;
    public int selectedIndex = -1;
    public boolean imagesReloaded = false;
    /**
     * Per-key bit masks: updatePlayer tests index 0 for up, down, left and right and index 2 for
     * the two dig actions, and any set bit of a mask counts as pressed.
     */
    public int[] keyStates = new int[11];
    public int subState;
    /**
     * updatePlayer branches on states 4, 5 and 8 when the player reaches an exit or finishes
     * dying, and gives no pickup score in state 4.
     */
    public int pv_Gamestate;
    /**
     * The exit and death paths write pv_Countdown together with pv_NextGamestate or subState, e.g.
     * next state 3 with countdown 20.
     */
    public int pv_Countdown;
    public int pv_NextGamestate = -1;
    public byte difficulty;
    /**
     * Slot 6 holds the last exit bonus computed in updatePlayer.
     */
    public int[] ms_BonusScores = new int[8];
    /**
     * Slots used by updatePlayer: 0 drops by one on each finished death in state 5, 1 is the
     * score, 4 is divided by 10 and capped at 999 at an exit, 8 drops on each tile 7 pickup, 10
     * decides the extra exit bonus, 11 counts exits and is reset on death, and 12 scales the exit
     * bonus.
     */
    public int[] ms_Stats = new int[13];
    /**
     * Map width and height in tiles; player centres are clamped to 6 .. size*12-6 pixels.
     */
    public short[] mp_Size = new short[2];
    /**
     * Tile values indexed [row][column], each cell 12 by 12 pixels; pickups and digs overwrite
     * cells with 0.
     */
    public byte[][] tm_Tilemap;
    /**
     * Indexed [row][column]; a dig writes 70 into the dug cell.
     */
    public byte[][] em_EnemyMap;
    /**
     * Per-cell flag bits indexed [row][column]; bit 32 is set when the player stands in a tile 5,
     * and a dig zeroes the whole cell.
     */
    public byte[][] tm_Flags;
    /**
     * Player state. 0 and 1 are the pixel centre of a 12 by 12 box, and 4 holds facing bits: 1 is
     * set when moving down and 2 when moving right. 5 is the crouch flag, 6 the near-tile-3 flag
     * and 7 the dig direction or -1. 8 is 0 alive and -1 dying, 9 the animation frame, 10 its
     * counter, 11 a pickup count, 12 this tick's action bit, 13 the hole flag and 16 standing on
     * an enemy.
     */
    public int[] su_Sus = new int[17];
    /**
     * One row per enemy: entries 0 and 1 are the pixel centre of a 12 by 12 box, and the first
     * support test skips rows whose entry 13 is non-zero.
     */
    public int[][] pv_Enemies;
    /**
     * Image counts per block; entry 0 (46) is the count reloaded when the player exits in state 4
     * under low memory.
     */
    public final int[] ii_TotalImageCounts = {46, 61, 46, 17, 17, 17, 17, 27, 1, 1, 1};
    public int lastSelectedIndex = -1;

    /**
     * Expects pv_Enemies, tm_Tilemap, em_EnemyMap and tm_Flags to be allocated for the current
     * map. Every move is 3 px per call, so the game loop must call this once per frame.
     */
    public void updatePlayer()
    {
        // moved lets only the first matching action run each tick, because every later block tests
        // it. wasFalling is 1 when the previous tick ended with the falling mark 64.
        int moved = 0, wasFalling = 0;

        // Read before su_Sus[16] is cleared, so last tick's enemy support can be tested again.
        int wasOnEnemy = su_Sus[16];

        if(su_Sus[12] == 64)
            wasFalling = 1;

        // The action bit and enemy support are rebuilt every tick; leaving either set would make
        // the next tick treat the player as still falling or riding.
        su_Sus[12] = 0;

        su_Sus[16] = 0;

        // Alive path. When su_Sus[8] is -1 the death sequence runs instead, and any other value
        // does nothing.
        if(su_Sus[8] == 0)
        {
            // A negative su_Sus[7] means no dig is in progress; 0 or 1 means a dig started and the
            // else branch counts it down.
            if(su_Sus[7] < 0)
            {
                // Gravity applies only when the player is neither crouched nor next to a tile 3,
                // so those positions hold the player up.
                if(su_Sus[5] == 0 && su_Sus[6] == 0)
                {

                    // Check for standing on an enemy

                    if(wasFalling == 1 || wasOnEnemy == 1)
                    {
                        // Retested only while falling or already riding, so a player walking on
                        // level ground is never snapped onto an enemy. The player's bottom pixel
                        // row (y+5) is checked against the enemy's top two rows, and a hit puts
                        // the player's centre 12 px above the enemy's so the boxes just touch.
                        for(int enemy = 0; enemy < pv_Enemies.length; enemy++)
                        {
                            if(pv_Enemies[enemy][13] == 0)
                            {
                                if(rectsOverlap(su_Sus[0] - 6, su_Sus[1] + 6 - 1, 12, 1, (pv_Enemies[enemy][0] - 6), (pv_Enemies[enemy][1] - 6), 12, 1 + 1) == 1)
                                {
                                    su_Sus[1] = (pv_Enemies[enemy][1] - 12);

                                    su_Sus[16] = 1;

                                    wasFalling = 0;

                                    break;
                                }
                            }
                        }
                    }

                    // Stays -1 when the left foot would fall left of column 0; -1 is neither open
                    // type, so the map edge supports the player.
                    byte leftType = -1;

                    if(su_Sus[0] - 6 >= 0)
                        leftType = getTileType(((su_Sus[0] - 6) / 12), (su_Sus[1] + 6) / 12);

                    // The feet are sampled at x-6 and x+5, the two columns under the box: x=18
                    // gives column 1 twice, while x=21 gives columns 1 and 2. Types 0 and 3 under
                    // both feet mean nothing supports the player.
                    byte rightType = getTileType(((su_Sus[0] + 6 - 1) / 12), (su_Sus[1] + 6) / 12);

                    if((leftType == 0 || leftType == 3) && (rightType == 0 || rightType == 3))
                    {
                        // Fall 3 px and set the down-facing bit; landing is tested again at the
                        // new height.
                        su_Sus[1] += 3;

                        su_Sus[4] |= 1;

                        int i;

                        // This landing test after the step uses a 3 px tall enemy band and no
                        // entry-13 filter, so a fall onto any enemy row stops here.
                        for(i = 0; i < pv_Enemies.length; i++)
                        {
                            if(rectsOverlap(su_Sus[0] - 6, su_Sus[1] + 6 - 1, 12, 1, (pv_Enemies[i][0] - 6), (pv_Enemies[i][1] - 6), 12, 1 + 2) == 1)
                            {
                                su_Sus[1] = (pv_Enemies[i][1] - 12);

                                su_Sus[16] = 1;

                                break;
                            }
                        }

                        // The loop ran to the end with no enemy catching the player, so this tick
                        // is a real fall.
                        if(i == pv_Enemies.length)
                        {
                            // The sound plays only on the first falling tick.
                            if(wasFalling == 0)
                                playSound(16 + difficulty, 1);

                            // Falling snaps x to its column centre, e.g. x=21 becomes 18, so the
                            // box drops straight through a one-tile gap.
                            su_Sus[0] = (su_Sus[0] / 12) * 12 + 6;

                            // 64 selects frame 14 below and sets wasFalling on the next tick.
                            su_Sus[12] = 64;

                            moved = 1;
                        }
                    }
                    else
                        su_Sus[1] = (((su_Sus[1] + 6) / 12) - 1) * 12 + 6;
                }

                // The cell under the centre point, taken after any fall this tick.
                int tileX = su_Sus[0] / 12;

                int tileY = su_Sus[1] / 12;

                byte tile = getTile(tileX, tileY);

                if(tile == 5)
                {
                    // getFlag32 keeps bit 32 from being set twice on the same tile 5 cell.
                    if(getFlag32(tileX, tileY) == 0)
                    {
                        tm_Flags[tileY][tileX] |= 32;
                    }
                }
                else
                {
                    // Pickups count only when x is exactly a column centre and y sits 4 to 6 px
                    // into its row, so brushing past a cell does not collect it. For example, y=18
                    // (offset 6) qualifies and y=15 (offset 3) does not.
                    if(su_Sus[0] % 12 == 6 && 3 < su_Sus[1] % 12 && su_Sus[1] % 12 <= 6)
                    {
                        // Collectables: score goes to ms_Stats[1]
                        if(tile == 7)
                        {
                            // In state 4 the item is still removed and the sound still plays, but
                            // no score is added.
                            if(pv_Gamestate != 4)
                                ms_Stats[1] += 300;

                            tm_Tilemap[tileY][tileX] = 0;

                            // Only tile 7 also raises su_Sus[11] and lowers ms_Stats[8].
                            su_Sus[11]++;
                            ms_Stats[8]--;

                            playSound(19, 1);
                        }
                        else if(tile == 15)
                        {
                            // The other item tiles give fixed scores: 15 gives 15000, 16 gives
                            // 10000, 17 gives 6000 and 18 gives 4000. Any other tile value at the
                            // centre is ignored.
                            if(pv_Gamestate != 4)
                                ms_Stats[1] += 15000;

                            tm_Tilemap[tileY][tileX] = 0;

                            playSound(19, 1);
                        }
                        else if(tile == 16)
                        {
                            if(pv_Gamestate != 4)
                                ms_Stats[1] += 10000;

                            tm_Tilemap[tileY][tileX] = 0;

                            playSound(19, 1);
                        }
                        else if(tile == 17)
                        {
                            if(pv_Gamestate != 4)
                                ms_Stats[1] += 6000;

                            tm_Tilemap[tileY][tileX] = 0;

                            playSound(19, 1);
                        }
                        else if(tile == 18)
                        {
                            if(pv_Gamestate != 4)
                                ms_Stats[1] += 4000;

                            tm_Tilemap[tileY][tileX] = 0;

                            playSound(19, 1);
                        }
                    }
                }

                // DIG BOTTOM LEFT

                if(moved == 0)
                {
                    // Dig down-left targets the cell one column left of the player's column, in
                    // the row under the feet. digY is (y+11)/12, e.g. y=18 gives row 2 while the
                    // player is in row 1.
                    if((keyStates[2] & 0x200402) != 0)
                    {
                        int digX = (su_Sus[0] / 12) - 1;

                        int digY = (su_Sus[1] + 12 - 1) / 12;

                        // Tile type under the player's own column, used to decide whether the
                        // player is standing on something.
                        byte belowType = getTileType(digX + 1, digY);

                        // Only a tile 1 with an empty displayed tile above it can be dug.
                        if(getDisplayTile(digX, digY - 1) == 0 && getTile(digX, digY) == 1)
                        {
                            int dig;

                            // Digging needs support: the player must be crouched, next to a tile
                            // 3, or standing on type 1 or 2. Otherwise some enemy's top row must
                            // meet the cell under the player's column.
                            if(su_Sus[6] == 1 || su_Sus[5] == 1 || belowType == 1 || belowType == 2)
                                dig = 1;
                            else
                            {
                                dig = 0;

                                for(int enemy = 0; enemy < pv_Enemies.length; enemy++)
                                {
                                    if(rectsOverlap((digX + 1) * 12, digY * 12, 12, 1, pv_Enemies[enemy][0] - 6, pv_Enemies[enemy][1] - 6, 12, 1) == 1)
                                    {
                                        dig = 1;

                                        break;
                                    }
                                }
                            }

                            if(dig == 1)
                            {
                                // The dug cell is emptied in the tile map and flags, and 70 is
                                // written to em_EnemyMap there.
                                tm_Tilemap[digY][digX] = 0;

                                tm_Flags[digY][digX] = 0;

                                em_EnemyMap[digY][digX] = 70;

                                // The player is centred on its own column and, unless riding an
                                // enemy, on the row above the hole, so a dig never starts
                                // mid-step.
                                su_Sus[0] = (digX + 1) * 12 + 6;

                                if(su_Sus[16] == 0)
                                    su_Sus[1] = (digY - 1) * 12 + 6;

                                su_Sus[12] = 1;

                                // A value of 0 or more enters the dig countdown on the next tick.
                                // The animation code below sets su_Sus[10] to 3 this tick, giving
                                // three digging ticks: 3 to 2, 2 to 1, and 1 to 0, which ends the
                                // dig.
                                su_Sus[7] = 0;

                                playSound(14 + difficulty, 1);

                                moved = 1;
                            }
                        }
                    }
                }

                // DIG BOTTOM RIGHT

                if(moved == 0)
                {
                    // Dig down-right mirrors the left dig: (x+11)/12 is the column right of a
                    // centred player (x=18 gives 2), and the player is recentred on digX-1.
                    if((keyStates[2] & 0x400808) != 0)
                    {
                        int digX = (su_Sus[0] + 12 - 1) / 12;

                        int digY = (su_Sus[1] + 12 - 1) / 12;

                        byte belowType = getTileType(digX - 1, digY);

                        if(getDisplayTile(digX, digY - 1) == 0 && getTile(digX, digY) == 1)
                        {
                            int dig;

                            if(su_Sus[6] == 1 || su_Sus[5] == 1 || belowType == 1 || belowType == 2)
                                dig = 1;
                            else
                            {
                                dig = 0;

                                for(int enemy = 0; enemy < pv_Enemies.length; enemy++)
                                {
                                    if(rectsOverlap((digX - 1) * 12, digY * 12, 12, 1, pv_Enemies[enemy][0] - 6, pv_Enemies[enemy][1] - 6, 12, 1) == 1)
                                    {
                                        dig = 1;

                                        break;
                                    }
                                }
                            }

                            if(dig == 1)
                            {
                                tm_Tilemap[digY][digX] = 0;

                                tm_Flags[digY][digX] = 0;

                                em_EnemyMap[digY][digX] = 70;

                                su_Sus[0] = (digX - 1) * 12 + 6;

                                if(su_Sus[16] == 0)
                                    su_Sus[1] = (digY - 1) * 12 + 6;

                                // Direction 1 and mark 2 select the right-hand dig frames below.
                                su_Sus[7] = 1;

                                su_Sus[12] = 2;

                                playSound(14 + difficulty, 1);

                                moved = 1;
                            }
                        }
                    }
                }

                // UP

                if(moved == 0)
                {
                    // Climbing up needs su_Sus[6], the tile-3 flag computed at the end of the
                    // previous tick.
                    if((keyStates[0] & 0x20004) != 0 && su_Sus[6] == 1)
                    {
                        // An exit needs the centre exactly at a cell centre where getFlag16
                        // returns 1.
                        if(getFlag16(su_Sus[0] / 12, su_Sus[1] / 12) == 1 && su_Sus[0] % 12 == 6 && su_Sus[1] % 12 == 6)
                        {
                            playSound(-1, 1);

                            // In state 5 the exit bonus is 1000 times ms_Stats[12] after its
                            // increment, plus 10000 when ms_Stats[10] is 0. For example, the third
                            // exit with ms_Stats[10]==0 gives 3000+10000 = 13000, which is added
                            // to the score.
                            if(pv_Gamestate == 5)
                            {
                                ms_Stats[12]++;

                                ms_BonusScores[6] = ms_Stats[12] * 1000;

                                if(ms_Stats[10] == 0)
                                    ms_BonusScores[6] += 10000;

                                ms_Stats[1] += ms_BonusScores[6];

                                playSound(4 + difficulty, 1);

                                // Hands control to state 3 through pv_NextGamestate with countdown
                                // 20.
                                pv_NextGamestate = 3;
                                pv_Countdown = 20;

                                ms_Stats[11]++;

                                // ms_Stats[4] is divided by 10 and capped, e.g. 12345 becomes
                                // 1234, which the cap lowers to 999.
                                ms_Stats[4] /= 10;

                                if(ms_Stats[4] > 999)
                                    ms_Stats[4] = 999;

                                setScreenLabels("", "");
                            }
                            else if(pv_Gamestate == 8)
                            {
                                // State 8 only sets the countdown and reduces ms_Stats[4]; it
                                // computes no bonus and sets no next state.
                                pv_Countdown = 50;

                                ms_Stats[4] /= 10;

                                if(ms_Stats[4] > 999)
                                    ms_Stats[4] = 999;

                                setScreenLabels("", "");
                            }
                            else if(pv_Gamestate == 4)
                            {
                                // State 4 sets subState 5. When images are not cached and memory
                                // is low, block 0 is reloaded with the 46 images listed in
                                // ii_TotalImageCounts.
                                subState = 5;

                                if(!imagesCached && lowMemory)
                                {
                                    imagesReloaded = true;
                                    unloadImages(50);
                                    loadImageBlock(0, 0, ii_TotalImageCounts[0]);
                                }
                            }
                        }
                        else
                        {
                            // Not at an exit, so pick the column to climb in. Offsets 7..11 give
                            // side 1 and offsets 1..6 give side 2, and both mean the column the
                            // box mostly sits in. On an exact boundary (x%12==0) the right-facing
                            // bit breaks the tie: clear gives the column to the left, set gives
                            // the player's own column.
                            int side = 0;

                            if(su_Sus[0] % 12 == 0)
                            {
                                if((su_Sus[4] & 2) == 0)
                                    side = 1;
                                else
                                    side = 2;
                            }
                            else if(su_Sus[0] % 12 <= 6)
                                side = 2;
                            else
                                side = 1;

                            if(side == 1)
                            {
                                byte edgeType = -1; // Edge left

                                // Probes the row 3 px above the head (y-9), or -1 above the map,
                                // and needs open type 0 or 1 there. Tile 3 must also be at the
                                // head row or the lower-body row.
                                if(su_Sus[1] - 6 - 3 >= 0)
                                    edgeType = getTileType(((su_Sus[0] - 1) / 12), ((su_Sus[1] - 6 - 3) / 12));

                                if((edgeType == 0 || edgeType == 1) && (getTile((su_Sus[0] - 1) / 12, (su_Sus[1] - 1) / 12) == 3 || getTile((su_Sus[0] - 1) / 12, (su_Sus[1] + 6 - 1) / 12) == 3))
                                {
                                    // The player climbs only once centred on the column. Otherwise
                                    // x slides up to 3 px toward the centre without overshooting:
                                    // x=20 jumps to 18, x=21 steps to 18 and x=23 steps to 20.
                                    if(su_Sus[0] % 12 == 6)
                                        su_Sus[1] -= 3;
                                    else
                                    {
                                        int snapX = ((su_Sus[0] - 1) / 12) * 12 + 6;

                                        if(su_Sus[0] - 3 < snapX)
                                            su_Sus[0] = snapX;
                                        else
                                            su_Sus[0] -= 3;
                                    }

                                    // Clearing bit 1 marks facing up.
                                    su_Sus[4] &= (255 - 1);

                                    su_Sus[12] = 4;

                                    moved = 1;
                                }
                            }
                            else if(side == 2)
                            {
                                byte edgeType = -1; // Edge right

                                if(su_Sus[1] - 6 - 3 >= 0)
                                    edgeType = getTileType(((su_Sus[0] / 12)), ((su_Sus[1] - 6 - 3) / 12));

                                if((edgeType == 0 || edgeType == 1) && (getTile(((su_Sus[0]) / 12), (su_Sus[1] - 1) / 12) == 3 || getTile(((su_Sus[0]) / 12), (su_Sus[1] + 6 - 1) / 12) == 3))
                                {
                                    // Mirror of the left case, moving right toward the centre:
                                    // x=14 steps to 17, then 17 snaps to 18.
                                    if(su_Sus[0] % 12 == 6)
                                        su_Sus[1] -= 3;
                                    else
                                    {
                                        int snapX = (su_Sus[0] / 12) * 12 + 6;

                                        if(su_Sus[0] + 3 > snapX)
                                            su_Sus[0] = snapX;
                                        else
                                            su_Sus[0] += 3;
                                    }

                                    su_Sus[4] &= (255 - 1);

                                    su_Sus[12] = 4;

                                    moved = 1;
                                }
                            }
                        }
                    }
                }

                // DOWN

                if(moved == 0)
                {
                    // Down does not need su_Sus[6]; the tile-3 test is done inline for each side.
                    if((keyStates[0] & 0x80100) != 0)
                    {
                        // Same column choice as for up: nearest column centre, with the
                        // right-facing bit breaking the tie on a boundary.
                        int side = 0;
                        if(su_Sus[0] % 12 == 0)
                        {
                            if((su_Sus[4] & 2) == 0)
                                side = 1;
                            else
                                side = 2;
                        }
                        else if(su_Sus[0] % 12 <= 6)
                            side = 2;
                        else
                            side = 1;

                        // Standing: the cell 3 px below the feet (y+8) must not be type 2, and
                        // tile 3 must be at the head row, lower-body row or feet row. Then the
                        // player steps down or recentres, as for up.
                        if(su_Sus[5] == 0) // NOT CROUCHED
                        {
                            if(side == 1)
                            {
                                if(getTileType((su_Sus[0] - 1) / 12, (su_Sus[1] + 6 - 1 + 3) / 12) != 2 && (getTile((su_Sus[0] - 1) / 12, (su_Sus[1] - 1) / 12) == 3 || getTile((su_Sus[0] - 1) / 12, (su_Sus[1] + 6 - 1) / 12) == 3 || getTile((su_Sus[0] - 1) / 12, (su_Sus[1] + 6) / 12) == 3))
                                {
                                    if(su_Sus[0] % 12 == 6)
                                        su_Sus[1] += 3;
                                    else
                                    {
                                        int snapX = ((su_Sus[0] - 1) / 12) * 12 + 6;

                                        if(su_Sus[0] - 3 < snapX)
                                            su_Sus[0] = snapX;
                                        else
                                            su_Sus[0] -= 3;
                                    }

                                    // Setting bit 1 marks facing down.
                                    su_Sus[4] |= 1;

                                    su_Sus[12] = 8;

                                    moved = 1;
                                }
                            }
                            else if(side == 2)
                            {
                                if(getTileType(su_Sus[0] / 12, (su_Sus[1] + 6 - 1 + 3) / 12) != 2 && (getTile(su_Sus[0] / 12, (su_Sus[1] - 1) / 12) == 3 || getTile(su_Sus[0] / 12, (su_Sus[1] + 6 - 1) / 12) == 3 || getTile(su_Sus[0] / 12, (su_Sus[1] + 6) / 12) == 3))
                                {
                                    if(su_Sus[0] % 12 == 6)
                                        su_Sus[1] += 3;
                                    else
                                    {
                                        int snapX = (su_Sus[0] / 12) * 12 + 6;

                                        if(su_Sus[0] + 3 > snapX)
                                            su_Sus[0] = snapX;
                                        else
                                            su_Sus[0] += 3;
                                    }

                                    su_Sus[4] |= 1;

                                    su_Sus[12] = 8;

                                    moved = 1;
                                }
                            }
                        }
                        else // Crouching
                        {
                            // Crouched: only the type-2 test applies, and x snaps straight to the
                            // column centre while y moves 3 px in the same tick.
                            if(side == 1 && getTileType((su_Sus[0] - 1) / 12, (su_Sus[1] + 6 - 1 + 3) / 12) != 2)
                            {
                                su_Sus[0] = ((su_Sus[0] - 1) / 12) * 12 + 6;

                                su_Sus[1] += 3;

                                su_Sus[4] |= 1;

                                su_Sus[12] = 8;

                                moved = 1;
                            }
                            else if(side == 2 && getTileType(su_Sus[0] / 12, (su_Sus[1] + 6 - 1 + 3) / 12) != 2)
                            {
                                su_Sus[0] = su_Sus[0] / 12 * 12 + 6;

                                su_Sus[1] += 3;

                                su_Sus[4] |= 1;

                                su_Sus[12] = 8;

                                moved = 1;
                            }
                        }
                    }
                }

                // LEFT

                if(moved == 0)
                {
                    // Walk left. When standing and not on an enemy, the row is chosen the way up
                    // and down choose a column, from y%12 with the down-facing bit as the
                    // tie-break.
                    if((keyStates[0] & 0x10010) != 0)
                    {
                        if(su_Sus[5] == 0) // Not Crouched
                        {
                            if(su_Sus[16] == 0)
                            {
                                int side = 0;

                                if(su_Sus[1] % 12 == 0)
                                {
                                    if((su_Sus[4] & 1) == 0)
                                        side = 1;
                                    else
                                        side = 2;
                                }
                                else if(su_Sus[1] % 12 <= 6)
                                    side = 2;
                                else
                                    side = 1;

                                if(side == 1)
                                {
                                    // Probes 3 px past the left edge (x-9), or -1 off the map, at
                                    // the head-side row (y-1); only types 0 and 1 are passable.
                                    // When y is off the row centre, the tick is spent realigning y
                                    // instead of moving x.
                                    byte edgeType = -1; // Top Edge (LEFT)
                                    if(su_Sus[0] - 6 - 3 >= 0)
                                        edgeType = getTileType(((su_Sus[0] - 6 - 3) / 12), ((su_Sus[1] - 1) / 12));

                                    if(edgeType == 0 || edgeType == 1)
                                    {
                                        if(su_Sus[1] % 12 == 6)
                                            su_Sus[0] -= 3;
                                        else
                                        {
                                            int snapY = ((su_Sus[1] - 1) / 12) * 12 + 6;

                                            if(su_Sus[1] - 3 < snapY)
                                                su_Sus[1] = snapY;
                                            else
                                                su_Sus[1] -= 3;
                                        }
                                    }

                                    su_Sus[4] &= (255 - 2);

                                    su_Sus[12] = 16;

                                    moved = 1;
                                }
                                else if(side == 2)
                                {
                                    // Same probe at row y/12, for a player whose centre sits in
                                    // the upper half of its row.
                                    byte edgeType = -1; // Top Edge (LEFT)
                                    if(su_Sus[0] - 6 - 3 >= 0)
                                        edgeType = getTileType(((su_Sus[0] - 6 - 3) / 12), ((su_Sus[1]) / 12));

                                    if(edgeType == 0 || edgeType == 1)
                                    {
                                        if(su_Sus[1] % 12 == 6)
                                            su_Sus[0] -= 3;
                                        else
                                        {
                                            // Realigns y downward toward the row centre, at most 3
                                            // px, without overshooting; e.g. y=14 steps to 17,
                                            // then snaps to 18.
                                            int snapY = (su_Sus[1] / 12) * 12 + 6;

                                            if(su_Sus[1] + 3 > snapY)
                                                su_Sus[1] = snapY;
                                            else
                                                su_Sus[1] += 3;
                                        }

                                        su_Sus[4] &= (255 - 2);

                                        su_Sus[12] = 16;

                                        moved = 1;
                                    }
                                }
                            }
                            else
                            {
                                // Riding an enemy: both rows the box covers (y-6 and y+5) must be
                                // open at x-9. y is not realigned because the enemy support sets
                                // it.
                                byte topType = -1; // Top Edge (LEFT)
                                byte bottomType = -1; // Bottom Edge (LEFT)
                                if(su_Sus[0] - 6 - 3 >= 0)
                                {
                                    topType = getTileType(((su_Sus[0] - 6 - 3) / 12), ((su_Sus[1] - 6) / 12));
                                    bottomType = getTileType(((su_Sus[0] - 6 - 3) / 12), ((su_Sus[1] + 6 - 1) / 12));
                                }

                                if((topType == 0 || topType == 1) && (bottomType == 0 || bottomType == 1))
                                {
                                    su_Sus[0] -= 3;

                                    su_Sus[4] &= (255 - 2);

                                    su_Sus[12] = 16;

                                    moved = 1;
                                }
                            }
                        }
                        else
                        {
                            // Crouched: one probe at the head row and a plain 3 px step, with no
                            // realignment.
                            byte edgeType = -1; // Top Edge (LEFT)
                            if(su_Sus[0] - 6 - 3 >= 0)
                                edgeType = getTileType((su_Sus[0] - 6 - 3) / 12, (su_Sus[1] - 1) / 12);

                            if(edgeType == 0 || edgeType == 1)
                            {
                                su_Sus[0] -= 3;

                                su_Sus[4] &= (255 - 2);

                                su_Sus[12] = 16;

                                moved = 1;
                            }
                        }
                    }
                }

                // RIGHT

                if(moved == 0)
                {
                    // Walk right mirrors left, probing x+8, 3 px past the right edge; setting bit
                    // 2 marks facing right.
                    if((keyStates[0] & 0x40040) != 0)
                    {
                        if(su_Sus[5] == 0) // Not Crouched
                        {
                            if(su_Sus[16] == 0)
                            {
                                int side = 0;

                                if(su_Sus[1] % 12 == 0)
                                {
                                    if((su_Sus[4] & 1) == 0)
                                        side = 1;
                                    else
                                        side = 2;
                                }
                                else if(su_Sus[1] % 12 <= 6)
                                    side = 2;
                                else
                                    side = 1;

                                if(side == 1)
                                {
                                    // No lower bound check is needed here because the probe lies
                                    // to the right of the player; the clamp below limits x.
                                    byte edgeType = getTileType((su_Sus[0] + 6 - 1 + 3) / 12, (su_Sus[1] - 1) / 12);

                                    if(edgeType == 0 || edgeType == 1)
                                    {
                                        if(su_Sus[1] % 12 == 6)
                                            su_Sus[0] += 3;
                                        else
                                        {
                                            int snapY = ((su_Sus[1] - 1) / 12) * 12 + 6;

                                            if(su_Sus[1] - 3 < snapY)
                                                su_Sus[1] = snapY;
                                            else
                                                su_Sus[1] -= 3;
                                        }

                                        su_Sus[4] |= 2;

                                        su_Sus[12] = 32;

                                        moved = 1;
                                    }
                                }
                                else if(side == 2)
                                {
                                    byte edgeType = getTileType((su_Sus[0] + 6 - 1 + 3) / 12, (su_Sus[1]) / 12);

                                    if(edgeType == 0 || edgeType == 1)
                                    {
                                        if(su_Sus[1] % 12 == 6)
                                            su_Sus[0] += 3;
                                        else
                                        {
                                            int snapY = (su_Sus[1] / 12) * 12 + 6;

                                            if(su_Sus[1] + 3 > snapY)
                                                su_Sus[1] = snapY;
                                            else
                                                su_Sus[1] += 3;
                                        }

                                        su_Sus[4] |= 2;

                                        su_Sus[12] = 32;

                                        moved = 1;
                                    }
                                }
                            }
                            else
                            {
                                // Riding an enemy: both covered rows must be open at x+8 before
                                // stepping.
                                byte topType = getTileType((su_Sus[0] + 6 - 1 + 3) / 12, (su_Sus[1] - 6) / 12);
                                byte bottomType = getTileType((su_Sus[0] + 6 - 1 + 3) / 12, (su_Sus[1] + 6 - 1) / 12);

                                if((topType == 0 || topType == 1) && (bottomType == 0 || bottomType == 1))
                                {
                                    su_Sus[0] += 3;

                                    su_Sus[4] |= 2;

                                    su_Sus[12] = 32;

                                    moved = 1;
                                }
                            }
                        }
                        else
                        {
                            byte edgeType = getTileType((su_Sus[0] + 6 - 1 + 3) / 12, (su_Sus[1] - 1) / 12);

                            if(edgeType == 0 || edgeType == 1)
                            {
                                su_Sus[0] += 3;

                                su_Sus[4] |= 2;

                                su_Sus[12] = 32;

                                moved = 1;
                            }
                        }
                    }
                }

                // MAP EDGE LIMITATIONS

                if(su_Sus[0] < 6)
                    su_Sus[0] = 6;
                else if(su_Sus[0] > mp_Size[0] * 12 - 6)
                    su_Sus[0] = (mp_Size[0] * 12 - 6);

                // y gets the same clamp as x, keeping the whole box inside the map: with 15 rows,
                // y is limited to 6 .. 174.
                if(su_Sus[1] < 6)
                    su_Sus[1] = 6;
                else if(su_Sus[1] > mp_Size[1] * 12 - 6)
                    su_Sus[1] = (mp_Size[1] * 12 - 6);

                // WALK OFF EDGE LIMITATIONS

                if((su_Sus[1] - 6) % 12 < 3 && (getTile((su_Sus[0] - 1) / 12, (su_Sus[1] - 6) / 12) == 4 || getTile(su_Sus[0] / 12, (su_Sus[1] - 6) / 12) == 4))
                {
                    // Reached when the top edge is within 3 px of a row start and a tile 4 sits in
                    // that row in either covered column. y snaps to that row's centre and
                    // su_Sus[5] is set; e.g. y=20 has (20-6)%12 = 2 and snaps to 18. Any other
                    // position clears the flag, so crouching is recomputed every tick.
                    su_Sus[1] = ((su_Sus[1] - 6) / 12) * 12 + 6;

                    su_Sus[5] = 1;
                }
                else
                    su_Sus[5] = 0;

                // PUMP PROXIMITY DETECTION

                if(getTile((su_Sus[0] - 1) / 12, (su_Sus[1] - 1) / 12) == 3 || getTile((su_Sus[0]) / 12, (su_Sus[1] - 1) / 12) == 3 ||
                   getTile((su_Sus[0] - 1) / 12, (su_Sus[1] + 6 - 1) / 12) == 3 || getTile((su_Sus[0]) / 12, (su_Sus[1] + 6 - 1) / 12) == 3)
                    su_Sus[6] = 1;
                else
                    su_Sus[6] = 0;

                // Hole detection

                byte centerTile = getTile(su_Sus[0] / 12, su_Sus[1] / 12);

                // A centre inside a tile 1 sets the hole flag, which starts the death sequence
                // after the dig branch. The su_Sus[6] flag above is set from tile 3 at any of the
                // four points x-1 or x by y-1 or y+5, and the next tick's gravity and climb checks
                // read it.
                if(centerTile == 1)
                    su_Sus[13] = 2;
                else
                    su_Sus[13] = 0;



                // Picking an animation

                if(su_Sus[12] == 0)
                {
                    // Idle frames: crouched gives 8 or 18 depending on the right-facing bit, and
                    // next to tile 3 gives 6. The low bit of su_Sus[10] adds 0 or 1 without
                    // advancing the counter.
                    if(su_Sus[5] == 1) // IS CROUCHED
                    {
                        if((su_Sus[4] & 2) == 0)
                            su_Sus[9] = 8 + (su_Sus[10] & 1);
                        else
                            su_Sus[9] = 18 + (su_Sus[10] & 1);
                    }
                    else if(su_Sus[6] == 1) // PUMPING
                        su_Sus[9] = 6 + (su_Sus[10] & 1);
                    else
                    {
                        // Only the plain idle case advances the counter, and its frame flips every
                        // 10 ticks, e.g. counter 25 gives (25/10)&1 = 0.
                        su_Sus[10]++;

                        su_Sus[9] = (su_Sus[10] / 10) & 1; /* Idle animation */
                    }
                }
                else if(su_Sus[12] == 4)
                {
                    // Moving frames toggle the counter between 0 and 1 each tick, giving a
                    // two-frame cycle.
                    su_Sus[10] = (su_Sus[10] + 1) & 1;

                    if((su_Sus[4] & 2) == 0)
                        su_Sus[9] = 6 + su_Sus[10];
                    else
                        su_Sus[9] = 6 + su_Sus[10];
                }
                else if(su_Sus[12] == 8)
                {
                    // Moving down while crouched shows the fixed frame 14.
                    if(su_Sus[5] == 1) // IS CROUCHED
                    {
                        if((su_Sus[4] & 1) == 0)
                            su_Sus[9] = 14;
                        else
                            su_Sus[9] = 14;
                    }
                    else
                    {
                        su_Sus[10] = (su_Sus[10] + 1) & 1;

                        if((su_Sus[4] & 1) == 0)
                            su_Sus[9] = 6 + su_Sus[10];
                        else
                            su_Sus[9] = 6 + su_Sus[10];
                    }
                }
                else if(su_Sus[12] == 16)
                {
                    // Moving left cycles frames 8-9 when crouched and 4-5 when standing.
                    if(su_Sus[5] == 1) // IS CROUCHED
                    {
                        if((su_Sus[4] & 1) == 0)
                        {
                            su_Sus[10] = (su_Sus[10] + 1) & 1;

                            su_Sus[9] = 8 + su_Sus[10];
                        }
                        else
                        {
                            su_Sus[10] = (su_Sus[10] + 1) & 1;

                            su_Sus[9] = 8 + su_Sus[10];
                        }
                    }
                    else
                    {
                        su_Sus[10] = (su_Sus[10] + 1) & 1;

                        if((su_Sus[4] & 1) == 0)
                            su_Sus[9] = 4 + su_Sus[10];
                        else
                            su_Sus[9] = 4 + su_Sus[10];
                    }
                }
                else if(su_Sus[12] == 32)
                {
                    // Moving right cycles frames 18-19 when crouched and 2-3 when standing.
                    if(su_Sus[5] == 1) // IS CROUCHED
                    {
                        if((su_Sus[4] & 2) == 0)
                        {
                            su_Sus[10] = (su_Sus[10] + 1) & 1;

                            su_Sus[9] = 18 + su_Sus[10];
                        }
                        else
                        {
                            su_Sus[10] = (su_Sus[10] + 1) & 1;

                            su_Sus[9] = 18 + su_Sus[10];
                        }
                    }
                    else
                    {
                        su_Sus[10] = (su_Sus[10] + 1) & 1;

                        if((su_Sus[4] & 2) == 0)
                            su_Sus[9] = 2 + su_Sus[10];
                        else
                            su_Sus[9] = 2 + su_Sus[10];
                    }
                }
                else if(su_Sus[12] == 1)
                {
                    // Digging left sets the counter to 3, which is the dig countdown length, and
                    // picks frame 8, 13 or 11 from the crouch and tile-3 flags.
                    su_Sus[10] = 3;

                    if(su_Sus[5] == 1) // IS CROUCHED
                        su_Sus[9] = 8;
                    else if(su_Sus[6] == 1) // PUMPING
                        su_Sus[9] = 13;
                    else
                        su_Sus[9] = 11;
                }
                else if(su_Sus[12] == 2)
                {
                    // Digging right also sets the countdown to 3 and uses frame 18, 12 or 10.
                    su_Sus[10] = 3;

                    if(su_Sus[5] == 1) // IS CROUCHED
                        su_Sus[9] = 18;
                    else if(su_Sus[6] == 1) // PUMPING
                        su_Sus[9] = 12;
                    else
                        su_Sus[9] = 10;
                }
                else if(su_Sus[12] == 64)
                    su_Sus[9] = 14;

            }
            else // DIGGING
            {
                // While a dig is in progress no movement, pickups or flag updates run; when the
                // counter reaches 0, su_Sus[7] returns to -1.
                su_Sus[10]--;

                if(su_Sus[10] <= 0)
                    su_Sus[7] = -1;
            }

            // su_Sus[13] is recomputed only on non-digging ticks, so during a dig the last value
            // still applies. Resetting su_Sus[10] starts the death count at 0.
            if(su_Sus[13] == 2) // Fell into a hole
            {
                su_Sus[8] = -1;

                su_Sus[10] = 0;
            }

            // After all movement the support check runs again; when both feet rest on non-open
            // types, the enemy flag is dropped, so landing on ground ends riding.
            byte leftType = getTileType(((su_Sus[0] - 6) / 12), ((su_Sus[1] + 6) / 12)); // LEFT
            byte rightType = getTileType(((su_Sus[0] + 6 - 1) / 12), (su_Sus[1] + 6) / 12); // RIGHT

            if(leftType != 0 && leftType != 3 && rightType != 0 && rightType != 3)
                su_Sus[16] = 0;
        }
        else if(su_Sus[8] == -1) // Death sequence
        {
            // The frame is computed before the increment: counters 0-7 give 15, 8-15 give 16 and
            // 16-23 give 17.
            su_Sus[9] = 15 + (su_Sus[10] / 8);
            
            su_Sus[10]++;
            
            // Counter 1 is the first dying tick, so the sounds start only once.
            if(su_Sus[10] == 1)
            {
                playSound(-1, 1);
            
                playSound(8 + difficulty, 1);
                
            }
            else if(su_Sus[10] >= 24)
            {
                // From counter 24 on, state 5 resets ms_Stats[11] and decrements ms_Stats[0]. At 0
                // or below, state 4 follows with countdown 20; otherwise subState becomes 5.
                if(pv_Gamestate == 5)
                {
                    ms_Stats[11] = 0;
                
                    if(--ms_Stats[0] <= 0)
                    {
                        pv_NextGamestate = 4;
                        pv_Countdown = 20;
                    }
                    else
                        subState = 5;
                }
                else if(pv_Gamestate == 8)
                    pv_Countdown = 2;
                else if(pv_Gamestate == 4)
                    subState = 5;
            }
        }
    }
}
