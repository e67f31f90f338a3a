/*
 * Pooled actors on a 16-pixel tile grid. Each tick, tickAll runs every live creature's update.
 * That state machine moves the creature in pixels through tryAdvance or advance, then updateTile
 * re-derives its tile, and tile actions and nearby creatures may change its mode. refreshAll then
 * re-sorts moved creatures into a list ordered by pixelY, which paintAll walks to draw back to
 * front. Creatures come from a fixed pool of 32 built by init: obtain hands out the next free one
 * and files it in a per-behavior group list that findAt searches, and release swap-removes it from
 * both and unlinks it. probeTile and checkTile decide blocking against the world and other
 * creatures, and beginTurn and moveBy chain a pushed creature as a follower so both move together.
 * init must set the shared world screen before any other call, since setMode and most methods
 * reach it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inherits frames, index, frameShift, loopCount and advance(dt) from FrameSequencer; update treats
 * loopCount above zero as the end of a one-shot sequence in modes 90 to 95.
 */
public final class Creature extends FrameSequencer {
    public static final int[] dirDx = {0, 4, -1, -5};
    public static final int[] dirDy = {-12, -10, -8, -10};
    /**
     * Distance from the centre pixel to the body edge in each facing: 4 up, 6 right, 4 down and 7
     * left. probeTile, tryAdvance and isAt use it to test and snap the leading edge rather than
     * the centre.
     */
    private static final int[] bodyOffX = {0, 6, 0, -7};
    private static final int[] bodyOffY = {-4, 0, 4, 0};
    /**
     * Unit steps per facing: 0 moves up (y-1), 1 right, 2 down, 3 left. Every facing value in this
     * class indexes these four entries, so it must stay in 0..3.
     */
    public static final int[] stepDx = {0, 1, 0, -1};
    public static final int[] stepDy = {-1, 0, 1, 0};
    /**
     * Capacities of the four poolByGroup arrays, indexed by behavior value.
     */
    private static final int[] groupSizes = {6, 16, 10, 15};
    /**
     * The kind indexes both its behavior and its pool group in poolByGroup.
     */
    private static final int[] kindBehavior = {0, 0, 2, 2, 2, 2, 0, 0, 1, 1, 1, 3, 3, 3,
        3, 3, 3, 3, 3, 3, 3, 3, 3};
    /**
     * Pixels moved per tick for kinds 0 to 10; setKind leaves speed 0 for kinds 11 and up, which
     * have no entry.
     */
    private static final int[] kindSpeed = {3, 0, 3, 3, 3, 0, 0, 0, 5, 5, 5};
    /**
     * Which sheet's Sprite each kind draws from; loadFrames stores a sheet's Sprite into
     * kindFrames for every kind listed here with that sheet.
     */
    private static final int[] kindSheet = {0, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 2, 2, 2,
        2, 2, 2, 2, 2, 2, 2, 2, 2};
    /**
     * Frame maps for sheets 0 and 1, handed to Sprite.setFrameMaps by loadFrames; sheets 2 and 3
     * pass null.
     */
    private static final int[][] frameRows = {{0, 1, 2, 3, 4, 5, 6, 7, 8, 3, 4, 5, 9,
        10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 23, 23},
        {0, 1, 2, 3, 4, 5, 2, 3, 6, 7, 8, 9, 10, 11, 8, 9, 12, 13, 14, 15, 16, 17, 14,
            15, 18, 19, 20, 21, 22, 23, 20, 21, 24, 25, 26, 27, 28, 29, 30}, null, null};
    private static final boolean[][] frameFlips = {{false, false, false, false, false,
        false, false, false, false, true, true, true, false, false, false, false,
        false, false, false, false, false, false, false, false, false, false, false},
        {false, false, false, false, false, false, true, true, false, false, false,
            false, false, false, true, true, false, false, false, false, false, false,
            true, true, false, false, false, false, false, false, true, true, false,
            false, false, false, false, false, false}, null, null};
    /**
     * First frame of each kind within its sheet. paintAt adds the current sequence entry and
     * frameShift to it.
     */
    private static final int[] frameBase = {0, 32, 0, 8, 16, 24, 34, 36, 0, 1, 2, 3,
        0, 0, 1, 2, 6, 7, 8, 9, 10, 11, 12};
    /**
     * Holds one row, used by kind 0 in mode 1, so the index from GameCanvas.randomInt(1) must be
     * 0.
     */
    private static final byte[][] frameSeq = {{12, 13, 14, 15, 14, 15, 14, 15, 7, 7,
        7, 7}};
    /**
     * Frame sequences are offsets added on top of frameBase and frameShift. setFrames restarts one
     * only when setMode picks a different array.
     */
    private static final byte[] seqSide = {0, 1};
    private static final byte[] seqWalk = {0, 1, 2, 1};
    private static final byte[] seqFall = {16, 17, 18, 19, 19};
    private static final byte[] seqHurt = {20, 21, 22, 23, 23};
    private static final byte[] seqDie = {24, 25, 26};
    private static final byte[] seqIdle = {0, 0, 0, 0, 0, 0, 0, 1};
    private static final byte[] seqMove = {0, 0, 0, 1, 1, 1};
    private static final byte[] seqAim = {0, 1, 2};
    private static final byte[] seqRun = {0, 0, 0, 1};
    private static final byte[] seqFlap = {0, 1, 2, 1};
    private static final byte[] seqSink = {3, 4, 5};
    /**
     * Used with flag value 5 in mode 90: each frame change adds 4 to animOffset and loops. The
     * drawing therefore keeps sinking 4 pixels per frame until the mode changes.
     */
    private static final int[] fallSteps = {4};
    /**
     * A looping bob sums to 0, so it returns to baseline; pathSteps does too. pathOffsets plays
     * once with no loop flag and leaves animOffset at -15.
     */
    private static final int[] arcOffsets = {0, -1, -2, -1, 0, 1, 2, 1};
    private static final int[] pathSteps = {-1, 0, -1, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, 0, -1, 0, -1};
    /**
     * Stepped every 100 ms by flag value 2: animOffset goes -2, -7, -15, then the flags clear.
     */
    private static final int[] pathOffsets = {-2, -5, -8};
    /**
     * Shared screen, set once by init; nearly every instance method calls through it.
     */
    private static GameScreen world;
    /**
     * Slots 0 to poolCount-1 hold the live creatures. release keeps them packed by swapping, so
     * each poolIndex always matches its slot.
     */
    private static Creature[] pool = new Creature[32];
    /**
     * Per-behavior lists of live creatures, indexed by kindBehavior; findAt searches only the
     * group it is given.
     */
    private static Creature[][] poolByGroup = new Creature[4][];
    private static int poolCount;
    private static int[] poolGroupCount = new int[4];
    /**
     * Drawn by paintAll at its y-position among the creatures, outside the flying pass.
     */
    public static Interpolator focus;
    /**
     * One Sprite per kind, filled by loadFrames.
     */
    public static Sprite[] kindFrames = new Sprite[23];
    public static Sprite deathFrame;
    public static Image shadowImage;
    /**
     * Head of a doubly linked list sorted by ascending pixelY. link places a creature after all
     * those with an equal y, so among equal rows the later one draws on top.
     */
    public static Creature listHead;
    public int kind;
    public int behavior;
    public int poolIndex;
    public int poolGroupIndex;
    /**
     * Current mode from setMode. Values of 90 or more are skipped by updateTile's tile logic,
     * findAt, notice and the shadow test.
     */
    public int state;
    /**
     * Ticks since the last setMode, counted at the top of update.
     */
    public int stateTicks;
    /**
     * Centre pixel; updateTile derives the tile as pixel / 16 and the in-tile offset as the
     * remainder.
     */
    public int pixelX;
    public int pixelY;
    /**
     * facing drives movement, while targetFacing picks the frames in setMode. In mode 4 they
     * differ, so the run keeps its old direction while the sprite shows the new one.
     */
    public int facing;
    public int targetFacing;
    public int speed;
    /**
     * Set by moveBy and spawn, read by updateTile as motion this tick, and cleared by refreshAll
     * after re-sorting.
     */
    public boolean moved;
    /**
     * Tile action last entered, from tileAt or pathAction. Action 10 makes the creature slide, and
     * setAction resets both tick counters.
     */
    public int action;
    public int tileX;
    public int tileY;
    /**
     * Tile at the previous updateTile; when it differs, pathAction is asked for the new action.
     */
    public int lastTileX;
    public int lastTileY;
    /**
     * Pixel offset within the tile, 0 to 15, so 8 is the centre.
     */
    public int subX;
    public int subY;
    /**
     * idleTicks counts ticks on the same tile; stuckTicks counts ticks near the centre without
     * movement.
     */
    public int idleTicks;
    public int stuckTicks;
    public boolean sliding;
    public boolean visible;
    /**
     * Vertical draw offset added in paint, driven by animSeq under animFlags.
     */
    private int animOffset;
    private int[] animSeq;
    private int animFlags;
    private int animCounter;
    private int animIndex;
    /**
     * Direction requested for this tick only, or -1 for none. update reads it and resets it at the
     * end.
     */
    public int pendingDir;
    /**
     * Pixels left in the current run. beginTurn adds 16 per push, and a slide refills it 16 at a
     * time.
     */
    public int moveLeft;
    /**
     * Creature being pushed ahead. moveBy carries it along by the same pixels, and stop releases
     * the chain.
     */
    private Creature follower;
    /**
     * When set, update takes the position from it each tick and releases the creature once it
     * reports finished.
     */
    public Interpolator mover;
    public boolean featured;
    public boolean hidden;
    public boolean flying;
    public Creature prevInList;
    public Creature nextInList;

    /**
     * Only the pool slot is fixed here; setKind configures the object each time obtain hands it
     * out.
     */
    private Creature(int index) {
        this.poolIndex = index;
    }

    /**
     * Pooled objects are reused, so every per-use field is reset here. frames is nulled before
     * setMode(0), so setMode compares against no sequence.
     */
    private void setKind(int kind) {
        this.kind = kind;
        this.behavior = kindBehavior[kind];
        this.pendingDir = -1;
        this.moveLeft = 0;
        this.sliding = false;
        this.follower = null;
        this.mover = null;
        this.frames = null;
        this.flying = false;
        this.featured = false;
        this.hidden = false;
        this.speed = 0;
        // kindSpeed has 11 entries, so higher kinds would index past its end.
        if (kind < 11) {
            this.speed = kindSpeed[kind];
        }
        this.setMode(0);
    }

    /**
     * Centres the creature in the tile: tile (3, 2) gives pixel (56, 40) with offsets (8, 8).
     */
    private void placeAt(int tx, int ty) {
        this.pixelX = tx * 16 + 8;
        this.pixelY = ty * 16 + 8;
        this.subX = 8;
        this.subY = 8;
    }

    private void setAction(int act) {
        this.action = act;
        this.sliding = this.action == 10;
        this.idleTicks = 0;
        this.stuckTicks = 0;
    }

    /**
     * lastTile is set equal to the tile, so the first updateTile does not call pathAction; the
     * action comes straight from tileAt.
     */
    public void spawn(int tx, int ty, int facing) {
        this.placeAt(tx, ty);
        this.targetFacing = facing;
        this.facing = facing;
        this.lastTileX = tx;
        this.tileX = tx;
        this.lastTileY = ty;
        this.tileY = ty;
        this.setAction(world.tileAt(tx, ty));
        this.moved = true;
        this.moveLeft = 0;
        this.setMode(0);
    }

    /**
     * One tick runs in this order: the mode step, the proximity test for behavior 2, the mover,
     * updateTile, animation offset, the end of one-shot modes, and finally clearing pendingDir.
     * Recursive calls return early, so these later steps run once, in the innermost call.
     */
    private void update(int dt) {
        ++this.stateTicks;
        boolean isPlayer = this == world.player;
        switch (this.state) {
            case 0:
                // Case 0 has no break and falls into case 1, so an idle creature also checks for a
                // move this tick. Kind 1 leaves mode 0 at once; a kind 0 player does so after 50
                // idle ticks.
                if (this.kind == 1 || this.kind == 0 && isPlayer && this.stateTicks > 50) {
                    this.setMode(1);
                }
            case 1:
                // A run still in progress keeps its facing as the requested direction.
                if (this.moveLeft > 0) {
                    this.pendingDir = this.facing;
                }

                // Behavior 2 creatures other than the player and kind 5 keep walking their facing
                // without input.
                if (!isPlayer && this.behavior == 2 && this.kind != 5) {
                    this.pendingDir = this.facing;
                }

                if (this.pendingDir != -1) {
                    this.facing = this.targetFacing = this.pendingDir;
                    this.setMode(2);
                    // Re-running update in the new mode starts the walk this same tick instead of
                    // one tick later.
                    this.update(dt);
                    return;
                }
                break;
            case 2:
                // A kind 0 on a sliding tile sets its run to this tile's centre and switches to
                // mode 3. Facing right from subX 4 that is 16-4-8 = 4 pixels.
                if (this.sliding && this.kind == 0) {
                    this.moveLeft = this.distanceTo(this.facing) - 8;
                    this.setMode(3);
                    this.update(dt);
                    return;
                }

                // With no run left, a player with no input goes idle, and a new direction turns it
                // and restarts mode 2's frames.
                if (isPlayer && this.moveLeft == 0) {
                    if (this.pendingDir == -1) {
                        this.setMode(0);
                        break;
                    }

                    if (this.pendingDir != this.facing) {
                        this.facing = this.targetFacing = this.pendingDir;
                        this.setMode(2);
                    }
                }

                // willStop true lets tryAdvance sidestep around a corner or switch to mode 10 at a
                // block.
                boolean stepped = this.tryAdvance(this.speed, true);
                // A move longer than the remaining run leaves moveLeft negative, so it is clamped.
                if (this.moveLeft < 0) {
                    this.moveLeft = 0;
                }

                // Blocked non-players turn: kind 2 to the next facing (up to right), kind 3 to the
                // previous one, and kind 4 reverses. The wrap keeps facing in 0..3.
                if (!isPlayer && !stepped) {
                    switch (this.kind) {
                        case 2:
                            ++this.facing;
                            break;
                        case 3:
                            this.facing += 3;
                            break;
                        case 4:
                            this.facing += 2;
                    }

                    if (this.facing > 3) {
                        this.facing -= 4;
                    }

                    this.targetFacing = this.facing;
                    this.setMode(2);
                }
                break;
            case 3:
            case 4:
                // Behavior 1 runs out its run through advance with burst code 0. A true result
                // means the run ended this tick, and the creature goes idle.
                if (this.behavior == 1) {
                    if (this.advance(this.speed, this.sliding, 0)) {
                        this.moveLeft = 0;
                        this.setMode(0);
                    }
                    break;
                } else {
                    // A player's input while running: none or the same direction keeps mode 3, and
                    // a different one enters mode 4 with only targetFacing changed.
                    if (isPlayer) {
                        if (this.pendingDir == -1) {
                            this.setMode(3);
                        } else if (this.pendingDir == this.facing) {
                            this.targetFacing = this.pendingDir;
                            this.setMode(3);
                        } else if (this.pendingDir != this.targetFacing) {
                            this.targetFacing = this.pendingDir;
                            this.setMode(4);
                        }
                    }

                    // A slide continues until tryAdvance fails; a plain run ends when moveLeft
                    // reaches 0. willStop false means a block ends the run instead of entering
                    // mode 10.
                    if (this.sliding || this.moveLeft != 0) {
                        if (this.tryAdvance(this.speed, false)) {
                            if (this.moveLeft <= 0) {
                                if (this.sliding) {
                                    // A sliding run is refilled one tile at a time, so only a
                                    // block ends it.
                                    this.moveLeft += 16;
                                } else {
                                    this.moveLeft = 0;
                                }
                            }
                        } else {
                            this.moveLeft = 0;
                            this.setMode(0);
                        }
                        break;
                    }

                    // No run left and not sliding, so the creature goes idle.
                    this.setMode(0);
                    break;
                }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            default:
                break;
            case 10:
                // Mode 10 holds the creature at a block. A player keeps it only while pressing
                // into the block; the probe code then chooses walk, wait, a finished tile, or a
                // push.
                if (!isPlayer || this.pendingDir == this.facing) {
                    switch (this.probeTile(this.facing, this.speed, 0) & 7) {
                        case 0:
                        case 3:
                            this.setMode(2);
                            break;
                        case 1:
                            // Only the player facing up claims the tile with code 2; other
                            // creatures resume walking.
                            if (this == world.player) {
                                if (this.facing == 0) {
                                    world.setTileOwner(this, 2, this.tileX, this.tileY);
                                }
                            } else {
                                this.setMode(2);
                            }
                            break;
                        case 2:
                            // setMode reset stateTicks and update counts one each tick, so this
                            // waits until the second tick in mode 10.
                            if (this.stateTicks >= 2) {
                                this.setMode(0);
                                world.onTileDone(this.tileX, this.tileY, this.facing);
                            }
                            break;
                        case 4:
                            if (this.stateTicks >= 2) {
                                // Code 4 starts a push: beginTurn attaches the creature ahead as
                                // follower and adds 16 to the run, then mode 11 moves both this
                                // tick.
                                this.beginTurn(this.facing);
                                this.setMode(11);
                                this.update(dt);
                                return;
                            }
                    }
                } else {
                    this.setMode(0);
                }
                break;
            case 11:
                boolean finishBurst;
                // A non-player always pushes on; a player only while still pressing the facing.
                // Releasing ends the push once moveLeft reaches 0.
                boolean shouldBurst = !isPlayer || this.pendingDir == this.facing;
                if (!shouldBurst && this.moveLeft == 0) {
                    finishBurst = true;
                } else {
                    // Burst code 4 makes advance chain another 16-pixel push when the next tile is
                    // also pushable.
                    finishBurst = this.advance(this.speed, shouldBurst, 4);
                }

                if (finishBurst) {
                    this.moveLeft = 0;
                    // The follower is the creature beginTurn attached; stop unwinds the whole
                    // chain before this one walks again.
                    this.follower.stop();
                    this.follower = null;
                    this.setMode(2);
                }
        }

        // For behavior 2, the Manhattan distance to world.target is reported (except by kind 5).
        // Being within 10 pixels across on the same tile row puts the target into mode 91.
        // Example: x 40 against 48 on one row gives dx 8.
        if (this.behavior == 2 && this.state < 90 && this != world.player) {
            Creature target = world.target;
            int dx = target.pixelX - this.pixelX;
            if (dx < 0) {
                dx = -dx;
            }

            int dy = target.pixelY - this.pixelY;
            if (dy < 0) {
                dy = -dy;
            }

            if (this.kind != 5) {
                world.reportDistance(this, dx + dy);
            }

            if (target.state < 90 && dx <= 10 && this.tileY == target.tileY) {
                target.setMode(91);
            }
        }

        // A mover overrides the position, and release when it finishes takes the creature out of
        // the pool from inside its own update.
        if (this.mover != null) {
            this.mover.advance(dt);
            this.pixelX = this.mover.currentX;
            this.pixelY = this.mover.currentY;
            if (this.mover.finished) {
                release(this);
            }
        }

        this.updateTile();
        boolean frameChanged = this.advance(dt);
        boolean advanceAnim = false;
        // Bit 2 advances every 100 ms, bit 1 advances on ticks whose frame changed, and bit 4 loops.
        // Without the loop bit the animation stops at the end of the sequence.
        if ((this.animFlags & 2) > 0) {
            this.animCounter -= dt;
            if (this.animCounter <= 0) {
                advanceAnim = true;
                this.animCounter += 100;
            }
        } else if (frameChanged && (this.animFlags & 1) > 0) {
            advanceAnim = true;
        }

        if (advanceAnim) {
            // Each step adds the next sequence entry to the draw offset.
            this.animOffset += this.animSeq[this.animIndex];
            ++this.animIndex;
            if (this.animIndex >= this.animSeq.length) {
                if ((this.animFlags & 4) > 0) {
                    this.animIndex = 0;
                } else {
                    this.animFlags = 0;
                }
            }
        }

        // loopCount above zero ends one-shot modes: 90 and 91 become invisible mode 92, 93 and 94
        // release the creature, and 95 holds its last frame as 96.
        if (this.loopCount > 0) {
            switch (this.state) {
                case 90:
                case 91:
                    this.setMode(92);
                    break;
                case 93:
                case 94:
                    release(this);
                    break;
                case 95:
                    this.setMode(96);
            }
        }

        if (isPlayer) {
            world.afterPlayerTick();
        }

        // Input lasts one tick, so setPendingDir must be called before every update that should
        // see it.
        this.pendingDir = -1;
    }

    /**
     * Moves up to steps pixels along facing and returns true when the run ends this tick. Exactly
     * steps left moves once and ends. Fewer left moves just the remainder, unless the probe
     * matches burstMode: then beginTurn extends the run and the full step is taken. Speed 5 with 2
     * left and a burst gives 2+16-5 = 13 left.
     */
    private boolean advance(int steps, boolean allowBurst, int burstMode) {
        boolean ok = false;
        boolean shortStep = false;
        if (this.moveLeft == steps) {
            this.moveBy(this.facing, steps);
            shortStep = true;
        }

        if (this.moveLeft < steps) {
            ok = true;
            if (allowBurst && (this.probeTile(this.facing, steps, 1) & 7) == burstMode) {
                ok = false;
                this.beginTurn(this.facing);
            }

            if (ok) {
                steps = this.moveLeft;
            }
        }

        if (!shortStep) {
            this.moveBy(this.facing, steps);
        }

        return ok;
    }

    /**
     * Moves one tick along facing if probeTile finds the way clear. Otherwise it snaps the body
     * edge to the tile border and, when willStop is set, sidesteps or enters mode 10. Returns
     * false only for a block it cannot turn into either.
     */
    private boolean tryAdvance(int steps, boolean willStop) {
        boolean isPlayer = this == world.player;
        boolean ok = true;
        int probe = this.probeTile(this.facing, steps, 0);
        boolean trigger = (probe & 8) > 0;
        // The trigger bit is kept aside, and the mask leaves the block code plus the sidestep
        // direction in bits 8 to 11.
        probe &= 0xf07;
        if (probe == 0) {
            int dist = this.distanceTo(this.facing);
            // Stops one pixel short of a tile code 17 (for the player) or 11 (for kind 0) when
            // this step would cross into it. Facing right at subX 12 with speed 5: dist 4, so it
            // moves 3 to subX 15.
            if (dist > 1 && dist <= steps) {
                int nx = this.tileX + stepDx[this.facing];
                int ny = this.tileY + stepDy[this.facing];
                int tile = world.tileAt(nx, ny);
                boolean exit = tile == 17 && isPlayer || tile == 11 && this.kind == 0;
                if (exit) {
                    steps = dist - 1;
                    this.moveLeft = 0;
                }
            }

            this.moveBy(this.facing, steps);
            if (trigger) {
                // The trigger bit makes the tile ahead be claimed with code 0 after the step.
                world.setTileOwner(this, 0, this.tileX + stepDx[this.facing], this.tileY + stepDy[this.facing]);
            }
        } else {
            // Places the leading body edge on the last pixel inside the tile. Facing right in tile
            // 2: pixelX = 48-7 = 41, so the edge lies at 47.
            switch (this.facing) {
                case 0:
                    this.pixelY = this.tileY * 16 - bodyOffY[0];
                    break;
                case 1:
                    this.pixelX = (this.tileX + 1) * 16 - (1 + bodyOffX[1]);
                    break;
                case 2:
                    this.pixelY = (this.tileY + 1) * 16 - (1 + bodyOffY[2]);
                    break;
                case 3:
                    this.pixelX = this.tileX * 16 - bodyOffX[3];
            }

            int altDir = probe >> 8;
            int blockCase = probe & 7;
            if (willStop && blockCase == 5) {
                // Code 5 slides one pixel toward the open side, so the creature rounds a corner.
                this.moveBy(altDir, 1);
            } else if (willStop && (isPlayer || blockCase == 4)) {
                // The run ends at the block, so a push that follows starts from an empty run.
                this.moveLeft = 0;
                this.setMode(10);
            } else {
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Pixels needed from the current offset to enter the next tile that way: up from subY 0 takes
     * 1, right from subX 8 takes 8.
     */
    private int distanceTo(int dir) {
        int dist = 0;
        switch (dir) {
            case 0:
                dist = this.subY + 1;
                break;
            case 1:
                dist = 16 - this.subX;
                break;
            case 2:
                dist = 16 - this.subY;
                break;
            case 3:
                dist = this.subX + 1;
        }

        return dist;
    }

    /**
     * Recomputes tile and offset from the pixel position, then applies tile rules. States of 90 or
     * more stop after the recomputation.
     */
    private void updateTile() {
        this.tileX = this.pixelX / 16;
        this.tileY = this.pixelY / 16;
        this.subX = this.pixelX - this.tileX * 16;
        this.subY = this.pixelY - this.tileY * 16;
        if (this.state >= 90) {
            return;
        }
        // Counts ticks spent within 4 pixels of the centre with no movement; moved is still set
        // this tick if moveBy ran.
        boolean centered = this.subX >= 4 && this.subX <= 12 && this.subY >= 4 && this.subY <= 12;
        if (centered && !this.moved) {
            ++this.stuckTicks;
        } else {
            this.stuckTicks = 0;
        }

        if (this.lastTileX == this.tileX && this.lastTileY == this.tileY) {
            ++this.idleTicks;
        } else {
            // Entering a new tile asks the world for its action. The player also touches a group 3
            // creature there, unless that one is hidden and flag 0 is unset.
            int entered = world.pathAction(this, this.lastTileX, this.lastTileY, this.tileX, this.tileY);
            if (this == world.player) {
                Creature item = findAt(this.tileX, this.tileY, 3, null);
                boolean unseen = item != null && item.hidden && !world.flagSet(0);
                if (item != null && !unseen) {
                    world.touchCreature(item);
                }
            }

            this.setAction(entered);
            this.lastTileX = this.tileX;
            this.lastTileY = this.tileY;
        }

        int replacement = -1;
        switch (this.action) {
            case 1:
            case 2:
                // Actions 1 and 2 fire an event for the player only once it rests near the centre
                // in mode 0 or 1.
                if (this == world.player && this.stuckTicks > 0 && (this.state == 0 || this.state == 1)) {
                    world.onTileEvent(this.action, this.tileX, this.tileY);
                }
                break;
            case 8:
                // Tiles 8 and 9 change under an idle kind 9, or under kind 0 after 10 ticks on
                // them. setAction resets idleTicks, so 8 becomes 9 and ten ticks later 9 becomes
                // 17.
                if (this.kind == 9 && this.state == 0 || this.kind == 0 && this.idleTicks >= 10) {
                    replacement = 9;
                }
                break;
            case 9:
                if (this.kind == 9 && this.state == 0 || this.kind == 0 && this.idleTicks >= 10) {
                    replacement = 17;
                }
                break;
            case 11:
                // An idle behavior 1 creature on tile 11 sinks: kind 8 enters mode 93, and kind 10
                // first sets the tile to 0.
                if (this.behavior == 1 && this.state == 0) {
                    if (this.kind == 8) {
                        this.setMode(93);
                    } else if (this.kind == 10) {
                        world.setTileKind(this.tileX, this.tileY, 0);
                        this.setMode(94);
                    }
                } else if (this.kind == 0 && this.state <= 90) {
                    this.setMode(91);
                }
                break;
            case 17:
                // An idle behavior 1 creature on tile 17 is released and replaces the tile, by
                // kind: 10 for kind 10, 3 for kind 8, 4 for the rest. Kinds 0, 2 and 3 instead
                // snap to the centre and enter mode 90.
                if (this.behavior == 1 && this.state == 0) {
                    release(this);
                    world.clearPending();
                    if (this.kind == 10) {
                        replacement = 10;
                    } else if (this.kind == 8) {
                        replacement = 3;
                    } else {
                        replacement = 4;
                    }

                    world.onTileDone(this.tileX, this.tileY);
                } else if (this.state < 90) {
                    if (this.kind == 0 || this.kind == 2 || this.kind == 3) {
                        this.placeAt(this.tileX, this.tileY);
                        this.setMode(90);
                    }

                    if (this.kind == 0) {
                        world.onTileDone(this.tileX, this.tileY);
                    }
                }
        }

        // The new tile code also becomes the action, resetting the tick counters.
        if (replacement >= 0) {
            world.setTileKind(this.tileX, this.tileY, replacement);
            this.setAction(replacement);
        }
    }

    /**
     * Starts a push into the next tile: claims it with code 0 and attaches a group 1 creature
     * there as follower. That follower starts its own push the same way, so a row of them each
     * gain 16 pixels of run.
     */
    private void beginTurn(int dir) {
        int nx = this.tileX + stepDx[dir];
        int ny = this.tileY + stepDy[dir];
        world.setTileOwner(this, 0, nx, ny);
        if (this.follower == null) {
            this.follower = findAt(nx, ny, 1, this);
        }

        if (this.follower != null) {
            this.follower.beginTurn(dir);
            this.follower.setMode(12);
        }

        this.facing = dir;
        this.moveLeft += 16;
    }

    /**
     * Moves this creature and its follower chain by the same pixels. Each follower re-derives its
     * tile at once, so findAt and the probes see it in place within this tick. Each follower's
     * moveLeft counts down with the leader's.
     */
    private void moveBy(int dir, int steps) {
        this.pixelX += stepDx[dir] * steps;
        this.pixelY += stepDy[dir] * steps;
        if (this.follower != null) {
            this.follower.moveBy(dir, steps);
            this.follower.updateTile();
        }

        this.moveLeft -= steps;
        this.moved = true;
    }

    /**
     * Detaches the chain from the far end inward. A sliding creature returns to mode 3 so the
     * slide goes on.
     */
    private void stop() {
        if (this.follower != null) {
            this.follower.stop();
            this.follower = null;
        }

        this.moveLeft = 0;
        if (this.sliding) {
            this.setMode(3);
        } else {
            this.setMode(0);
        }
    }

    // Result: low 3 bits hold the block code, bit 3 marks a trigger tile,
    // and code 5 carries the sidestep direction in bits 8 and up.
    private int probeTile(int dir, int steps, int mode) {
        // Behavior 1 tests the whole next tile and marks any clear result with the trigger bit.
        if (this.behavior == 1) {
            int nx = this.tileX + stepDx[dir];
            int ny = this.tileY + stepDy[dir];
            if (!world.canStep(this.tileX, this.tileY, dir)) {
                return 1;
            }

            return this.checkTile(dir, nx, ny, mode) | 8;
        } else {
            int result = 0;
            int dxSteps = stepDx[dir] * steps;
            int dySteps = stepDy[dir] * steps;
            int subXNext = this.subX + dxSteps;
            int subYNext = this.subY + dySteps;
            // When the centre would cross a tile border, the world's block test for the tile ahead
            // runs first.
            if (subXNext < 0 || subXNext >= 16 || subYNext < 0 || subYNext >= 16) {
                int nx = this.tileX + stepDx[dir];
                int ny = this.tileY + stepDy[dir];
                if (world.probeBlock(this, nx, ny, dir, this.sliding) == 1) {
                    return 1;
                }
            }

            // Leading-edge point before (tx1, ty1) and after (tx2, ty2) the step. Negative pixels
            // are forced to tile -1, because integer division truncates -3 / 16 to 0.
            int px1 = this.pixelX + bodyOffX[dir];
            int py1 = this.pixelY + bodyOffY[dir];
            int tx1 = px1 / 16;
            int ty1 = py1 / 16;
            int px2 = px1 + dxSteps;
            int py2 = py1 + dySteps;
            int tx2 = px2 / 16;
            int ty2 = py2 / 16;
            if (px2 < 0) {
                tx2 = -1;
            }

            if (py2 < 0) {
                ty2 = -1;
            }

            // Only a step that moves the edge into another tile is tested; inside one tile the
            // result stays 0 with no trigger bit.
            if (tx1 != tx2 || ty1 != ty2) {
                if (!world.canStep(tx1, ty1, dir)) {
                    return 1;
                }

                // The two neighbouring facings: for facing up, leftDir is 3 and rightDir is 1.
                int leftDir = dir - 1;
                if (leftDir < 0) {
                    leftDir = 3;
                }

                int rightDir = dir + 1;
                if (rightDir > 3) {
                    rightDir = 0;
                }

                // The two corners of the leading edge after the step. Facing up, they lie 7 pixels
                // left and 6 right of the edge point.
                int lx = (px2 + bodyOffX[leftDir]) / 16;
                int ly = (py2 + bodyOffY[leftDir]) / 16;
                int rx = (px2 + bodyOffX[rightDir]) / 16;
                int ry = (py2 + bodyOffY[rightDir]) / 16;
                if (tx2 < 0) {
                    lx = rx = -1;
                }

                if (ty2 < 0) {
                    ly = ry = -1;
                }

                // When both corners fall in one tile, it is checked once.
                boolean sameSide = rx == lx && ry == ly;
                int leftBlock = this.checkTile(dir, lx, ly, mode);
                int rightBlock;
                if (!sameSide) {
                    rightBlock = this.checkTile(dir, rx, ry, mode);
                } else {
                    rightBlock = leftBlock;
                }

                boolean turnLeft = false;
                boolean turnRight = false;
                boolean sideSplit = false;
                // Both corners pushable: if the corners at the current position sum to the same
                // tile coordinates, it is one push (code 4). Otherwise the edge straddles two
                // pushables and the side is chosen below.
                if (leftBlock == 4 && rightBlock == 4) {
                    int dl = (this.pixelX + bodyOffX[leftDir]) / 16 + (this.pixelY + bodyOffY[leftDir]) / 16;
                    int dr = (this.pixelX + bodyOffX[rightDir]) / 16 + (this.pixelY + bodyOffY[rightDir]) / 16;
                    if (dl - dr == 0) {
                        result = 4;
                    } else {
                        sideSplit = true;
                    }
                } else if (leftBlock == rightBlock) {
                    result = leftBlock;
                    if (!sameSide && leftBlock == 0) {
                        int tLeft = world.tileAt(lx, ly);
                        int tRight = world.tileAt(rx, ry);
                        if (tLeft == 31) {
                            turnLeft = true;
                        } else if (tRight == 31) {
                            turnRight = true;
                        }
                    }

                    if (result == 3) {
                        result = 0;
                    }
                } else if ((leftBlock == 0 || leftBlock == 2) && rightBlock == 1) {
                    turnLeft = true;
                } else if (leftBlock == 1 && (rightBlock == 0 || rightBlock == 2)) {
                    turnRight = true;
                } else if ((leftBlock == 4 || leftBlock == 1) && rightBlock == 3) {
                    turnLeft = true;
                } else if (leftBlock == 3 && (rightBlock == 4 || rightBlock == 1)) {
                    turnRight = true;
                } else if (leftBlock == 4 || rightBlock == 4) {
                    sideSplit = true;
                }

                // The sign of the offset from the centre crossed with the facing picks the side.
                // Facing up at subX 10: relX 2 gives -2, which is negative, so the creature
                // sidesteps left.
                if (sideSplit) {
                    int relX = this.subX - 8;
                    int relY = this.subY - 8;
                    if (relX * stepDy[dir] - relY * stepDx[dir] < 0) {
                        turnLeft = true;
                    } else {
                        turnRight = true;
                    }
                }

                if (turnLeft || turnRight) {
                    // A kind 0 whose target tile holds a kind 1 creature gets a plain block
                    // instead of a sidestep.
                    boolean statueAhead = false;
                    if (this.kind == 0) {
                        Creature blocker = findAt(tx2, ty2, 0, this);
                        if (blocker != null && blocker.kind == 1) {
                            statueAhead = true;
                        }
                    }

                    if (statueAhead) {
                        turnLeft = turnRight = false;
                        result = 1;
                    }
                }

                if (turnLeft) {
                    // A sliding mover refuses the slide when the far corner is the blocked one on
                    // the target tile.
                    if (this.sliding && rx == tx2 && ry == ty2 && rightBlock == 1) {
                        result = 1;
                    } else if ((this.probeTile(leftDir, 1, -1) & 7) == 0) {
                        result = 5 | leftDir << 8;
                    } else {
                        result = 1;
                    }
                } else if (turnRight) {
                    if (this.sliding && lx == tx2 && ly == ty2 && leftBlock == 1) {
                        result = 1;
                    } else if ((this.probeTile(rightDir, 1, -1) & 7) == 0) {
                        result = 5 | rightDir << 8;
                    } else {
                        result = 1;
                    }
                } else {
                    // A straight move into a new tile carries the trigger bit, which makes
                    // tryAdvance claim that tile.
                    result |= 8;
                }
            }

            return result;
        }
    }

    /**
     * Adds creature occupancy and per-kind tile rules to the world's block code. Behavior 1
     * refuses some tiles and any group 3 creature off tile 17; group 2 and group 0 creatures block
     * by the rules below. A group 1 creature may become pushable (code 4) if it can itself move
     * on.
     */
    private int checkTile(int dir, int tx, int ty, int mode) {
        int code = world.probeBlock(this, tx, ty, dir, this.sliding);
        if (code == 0 && this.behavior == 1) {
            switch (this.action) {
                case 8:
                case 9:
                    if (this.kind == 9) {
                        code = 1;
                    }
                    break;
                case 11:
                    if (this.kind == 8 || this.kind == 10) {
                        code = 1;
                    }
                    break;
                case 17:
                    code = 1;
            }
        }

        if (code == 0 && this.behavior == 1 && findAt(tx, ty, 3, this) != null && world.tileAt(tx, ty) != 17) {
            code = 1;
        }

        if (code == 0) {
            Creature blocker = findAt(tx, ty, 2, this);
            if (blocker != null && (this.behavior == 1 || blocker.kind == 5)) {
                code = 1;
            }
        }

        if (code == 0) {
            Creature blocker = findAt(tx, ty, 0, this);
            if (blocker != null && (this.behavior != 2 || blocker.kind == 1)) {
                code = 1;
            }
        }

        // mode counts push depth. An idle block is pushable only at depth 0, and kind 4 never
        // pushes one, so a row of idle blocks stops the push at the second one.
        if (code == 0 || code == 3) {
            Creature blocker = findAt(tx, ty, 1, this);
            boolean wantAdvance = false;
            if (blocker != null) {
                // A blocker already sliding away in the same direction does not block.
                if (blocker == this.follower || blocker.state != 3 || blocker.facing != dir || blocker.moveLeft <= 0) {
                    if (this.sliding && this.kind != 3) {
                        code = 1;
                    } else if (this.kind == 0 && blocker.kind == 9 && !world.flagSet(1)) {
                        code = 1;
                    } else if (blocker == this.follower && (!blocker.sliding || this.kind == 3)) {
                        wantAdvance = true;
                    } else if (blocker.state == 0 && mode < 1 && this.kind != 4) {
                        wantAdvance = true;
                    } else {
                        code = 1;
                    }
                }

                // The blocker is probed one level deeper; if its own way is clear or pushable,
                // this creature gets code 4. Otherwise its block code passes through.
                if (wantAdvance) {
                    ++mode;
                    code = blocker.probeTile(dir, -1, mode) & 7;
                    if (code == 0 || code == 4) {
                        code = 4;
                    }
                }
            }
        }

        return code;
    }

    /**
     * Whether the creature covers a tile beyond its own. Behaviors 0 and 2 count a body edge
     * poking past the border: at tileX 5 and subX 2, 2-7 < 0, so tile 4 counts. Behavior 1 counts
     * a run that reaches into the neighbour.
     */
    private boolean isAt(int tx, int ty) {
        if (this.tileX == tx && this.tileY == ty) {
            return true;
        } else {
            int cx = this.tileX;
            int cy = this.tileY;
            if (this.behavior != 0 && this.behavior != 2) {
                if (this.behavior == 1) {
                    if (cx > tx && this.moveLeft > 0 && this.facing == 3 && this.subX - this.moveLeft < 0) {
                        --cx;
                    } else if (cx < tx && this.moveLeft > 0 && this.facing == 1 && this.subX + this.moveLeft > 16) {
                        ++cx;
                    }

                    if (cy > ty && this.moveLeft > 0 && this.facing == 0 && this.subY - this.moveLeft < 0) {
                        --cy;
                    } else if (cy < ty && this.moveLeft > 0 && this.facing == 2 && this.subY + this.moveLeft > 16) {
                        ++cy;
                    }
                }
            } else {
                if (cx > tx && this.subX + bodyOffX[3] < 0) {
                    --cx;
                } else if (cx < tx && this.subX + bodyOffX[1] >= 16) {
                    ++cx;
                }

                if (cy > ty && this.subY + bodyOffY[0] < 0) {
                    --cy;
                } else if (cy < ty && this.subY + bodyOffY[2] >= 16) {
                    ++cy;
                }
            }

            return cx == tx && cy == ty;
        }
    }

    /**
     * Reacts to a tile the player changed. Kinds 5 and 6 turn toward it and go idle, claiming
     * their own tile when within 2 tiles and world.canReach agrees. Kind 7 within one tile takes a
     * mover and flies off in mode 97.
     */
    private void notice(int tx, int ty) {
        if (this.state < 90) {
            int dx = tx - this.tileX;
            int dy = ty - this.tileY;
            int absDx = dx > 0 ? dx : -dx;
            int absDy = dy > 0 ? dy : -dy;
            if (this.kind != 5 && this.kind != 6) {
                if (this.kind == 7) {
                    int dir = directionOf(dx, dy);
                    if (absDx <= 1 && absDy <= 1) {
                        this.mover = world.makeMover(this.pixelX, this.pixelY, dir);
                        this.setMode(97);
                        this.flying = true;
                    }
                }
            } else {
                this.facing = this.targetFacing = directionOf(dx, dy);
                this.setMode(0);
                if (absDx <= 2 && absDy <= 2 && world.canReach(this.tileX, this.tileY, tx, ty)) {
                    world.setTileOwner(this, 1, this.tileX, this.tileY);
                }
            }
        }
    }

    /**
     * Resets the animation and picks frames for the kind and mode, then stores the mode, zeroes
     * the counters and tells the world. Kind 0 has three frames per facing, and its idle frame is
     * the middle one: targetFacing 2 gives shift 1+6 = 7. Kinds 2 to 5 have two frames per facing.
     */
    public void setMode(int mode) {
        this.frameShift = 0;
        byte[] oldFrames = this.frames;
        byte[] newFrames = null;
        this.visible = true;
        this.animIndex = 0;
        this.animCounter = 0;
        this.animOffset = 0;
        this.animFlags = 0;
        this.animSeq = null;
        if (mode == 92) {
            this.visible = false;
        } else {
            switch (this.kind) {
                case 0:
                    switch (mode) {
                        case 0:
                        case 3:
                            this.frameShift += 1 + this.targetFacing * 3;
                            break;
                        case 1:
                            // GameCanvas.randomInt(1) indexes frameSeq, which holds one row.
                            int randomIndex = GameCanvas.randomInt(1);
                            newFrames = frameSeq[randomIndex];
                            break;
                        case 2:
                        case 4:
                        case 10:
                        case 11:
                            newFrames = seqWalk;
                            this.frameShift += this.targetFacing * 3;
                            break;
                        case 90:
                            newFrames = seqFall;
                            // Flag value 5 is bit 1 plus the loop bit, so fallSteps repeats on
                            // every frame change.
                            this.animFlags = 5;
                            this.animSeq = fallSteps;
                            break;
                        case 91:
                            newFrames = seqHurt;
                            break;
                        case 95:
                            newFrames = seqDie;
                            break;
                        case 96:
                            // Mode 96 holds the last seqDie frame as a fixed shift with no running
                            // sequence.
                            this.frameShift = seqDie[seqDie.length - 1];
                    }
                    break;
                case 1:
                    newFrames = seqIdle;
                    break;
                case 2:
                case 3:
                case 4:
                    this.frameShift += this.targetFacing * 2;
                    if (mode == 0) {
                        ++this.frameShift;
                    } else if (mode == 2 || mode == 10 || mode == 11) {
                        newFrames = seqSide;
                    }

                    if (this.kind == 4) {
                        // Flag value 6 is the 100 ms timer plus the loop bit.
                        this.animFlags = 6;
                        this.animSeq = pathSteps;
                    }
                    break;
                case 5:
                    this.frameShift += this.targetFacing * 2;
                    newFrames = seqRun;
                    break;
                case 6:
                    newFrames = seqMove;
                    break;
                case 7:
                    newFrames = seqFlap;
                    if (mode == 97) {
                        this.animFlags = 2;
                        this.animSeq = pathOffsets;
                    }
                    break;
                case 8:
                    if (mode == 93) {
                        newFrames = seqSink;
                    }
                    break;
                case 10:
                    if (mode == 94) {
                        newFrames = seqSink;
                    }
                    break;
                case 11:
                    newFrames = seqAim;
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                    this.animFlags = 6;
                    this.animSeq = arcOffsets;
            }
        }

        // The sequence restarts only when a different array is chosen, so re-entering a mode with
        // the same one keeps its frame position.
        if (newFrames != oldFrames) {
            this.setFrames(newFrames, 150);
        }

        this.state = mode;
        this.stuckTicks = 0;
        this.idleTicks = 0;
        this.stateTicks = 0;
        world.notifyState(this, this.state);
    }

    public void setPendingDir(int dir) {
        this.pendingDir = dir;
    }

    /**
     * Starts a one-tile run of 16 pixels in the given direction.
     */
    public void startWalk(int dir) {
        this.targetFacing = this.facing = dir;
        this.moveLeft = 16;
        this.setMode(2);
    }

    /**
     * Draws the shadow, then the sprite lifted by animOffset. Hidden creatures are skipped while
     * flag 0 is unset.
     */
    private void paint(Graphics gr) {
        int sx = this.pixelX;
        int sy = this.pixelY;
        boolean unseen = this.hidden && !world.flagSet(0);
        if (this.visible && !unseen) {
            // The bit mask selects the kinds that cast a shadow.
            boolean shadow = this.action != 17 && this.state < 90 && (1 & 8386720 >> this.kind) > 0;
            if (shadow && shadowImage != null) {
                int shadowX = sx - 6;
                int shadowY = sy - 2;
                gr.setClip(shadowX, shadowY, 12, 5);
                gr.drawImage(shadowImage, shadowX, shadowY, Graphics.TOP | Graphics.LEFT);
            }

            this.paintAt(gr, sx, sy + this.animOffset, true);
        }
    }

    /**
     * With cull false, the view and clip culling is skipped.
     */
    public void paintAt(Graphics gr, int px, int py, boolean cull) {
        // States 93 and 94 draw deathFrame moved up-left by 8 and 15, with no frameBase. Kind 0
        // idle facing 2 has no sequence, so the frame is 0 + 7 = 7.
        Sprite sprite;
        int frameOffset = 0;
        if (this.state != 93 && this.state != 94) {
            sprite = kindFrames[this.kind];
            frameOffset += frameBase[this.kind];
        } else {
            sprite = deathFrame;
            px -= 8;
            py -= 15;
        }

        if (cull) {
            int left = px + sprite.offsetX;
            int top = py + sprite.offsetY;
            if (!world.inView(left, top, left + sprite.width, top + sprite.height)) {
                return;
            }

            if (this.hidden && !world.inClip(left, top, left + sprite.width, top + sprite.height)) {
                return;
            }
        }

        if (this.frames != null) {
            frameOffset += this.frames[this.index];
        }

        frameOffset += this.frameShift;
        boolean inHole = false;
        // In mode 90, when the tile below is not code 17, the world's top layer is drawn first and
        // the sprite is masked.
        if (this.state == 90) {
            inHole = world.tileAt(this.tileX, this.tileY + 1) != 17;
            if (inHole) {
                world.drawTop(gr, this.tileY);
            }
        }

        // On actions 6 and 7, the sprite is drawn masked between the world's under and over
        // layers. A behavior 1 creature in the lower half of its tile above a 6 or 7 tile has that
        // tile redrawn over it.
        boolean needMask = this.action == 6 || this.action == 7;
        if (this.hidden) {
            world.drawBackdrop(gr);
        } else if (needMask) {
            world.drawUnder(gr, this.tileX, this.tileY);
        }

        boolean mask = this.hidden || needMask || inHole;
        sprite.drawFrame(gr, px, py, frameOffset, mask);
        if (needMask) {
            world.drawOver(gr, this.tileX, this.tileY, this.action);
        } else if (this.behavior == 1 && this.subY > 8) {
            int lower = world.tileAt(this.tileX, this.tileY + 1);
            if (lower == 6 || lower == 7) {
                world.drawOver(gr, this.tileX, this.tileY + 1, lower);
            }
        }

    }

    /**
     * Must run before obtain or any instance method; it builds the 32 pool objects and the group
     * arrays once.
     */
    public static void init(GameScreen screen) {
        world = screen;

        for (int i = 32; --i >= 0; ) {
            pool[i] = new Creature(i);
        }

        for (int i = 4; --i >= 0; ) {
            poolByGroup[i] = new Creature[groupSizes[i]];
        }

    }

    /**
     * Takes the object at slot poolCount with no bound check and appends it to its behavior group.
     * link here sorts by the pixelY the object still holds, but spawn sets moved, so the next
     * refreshAll re-sorts it.
     */
    public static Creature obtain(int kind) {
        Creature creature = pool[poolCount++];
        creature.setKind(kind);
        int group = kindBehavior[kind];
        if (group >= 0) {
            int index = poolGroupCount[group];
            poolByGroup[group][index] = creature;
            creature.poolGroupIndex = poolGroupCount[group]++;
        }

        link(creature);
        return creature;
    }

    /**
     * Walks from the head past every creature whose pixelY is less than or equal to this one's and
     * inserts before the first larger one.
     */
    private static void link(Creature creature) {
        Creature prev = null;
        Creature next = listHead;

        while (next != null && next.pixelY <= creature.pixelY) {
            prev = next;
            next = next.nextInList;
        }

        creature.prevInList = prev;
        creature.nextInList = next;
        if (prev == null) {
            listHead = creature;
        } else {
            prev.nextInList = creature;
        }

        if (next != null) {
            next.prevInList = creature;
        }

    }

    /**
     * The creature's own links are left as they are; link overwrites them when it is inserted
     * again.
     */
    private static void unlink(Creature creature) {
        if (creature.prevInList != null) {
            creature.prevInList.nextInList = creature.nextInList;
        } else {
            listHead = creature.nextInList;
        }

        if (creature.nextInList != null) {
            creature.nextInList.prevInList = creature.prevInList;
        }

    }

    /**
     * Moves the last live creature into the freed slot and parks the released object in the
     * vacated last slot. With poolCount 5, releasing index 1 puts pool[4] at slot 1 and the
     * released creature at slot 4.
     */
    public static void release(Creature creature) {
        int index = creature.poolIndex;
        int groupIndex = creature.poolGroupIndex;
        if (--poolCount != index) {
            Creature last = pool[poolCount];
            pool[index] = last;
            last.poolIndex = index;
            pool[poolCount] = creature;
            creature.poolIndex = poolCount;
        }

        int group = kindBehavior[creature.kind];
        int lastIndex = --poolGroupCount[group];
        // The same swap-remove is applied to the group list; groupIndex was read before either
        // swap.
        if (lastIndex != groupIndex) {
            Creature other = poolByGroup[group][lastIndex];
            poolByGroup[group][groupIndex] = other;
            other.poolGroupIndex = groupIndex;
        }

        unlink(creature);
    }

    /**
     * Updates creatures in slot order and re-sorts the draw list afterwards.
     */
    public static void tickAll(int dt) {
        for (int i = 0; i < poolCount; ++i) {
            Creature c = pool[i];
            c.update(dt);
            // a creature released in its own update leaves its slot to the last one, not yet updated
            if (pool[i] != c) {
                --i;
            }
        }

        refreshAll();
    }

    /**
     * Moved creatures are all unlinked before any is relinked, so each insertion compares only
     * against creatures already in their final positions.
     */
    public static void refreshAll() {
        int i;
        for (i = poolCount; --i >= 0; ) {
            Creature c = pool[i];
            if (c.moved) {
                unlink(c);
            }
        }

        for (i = poolCount; --i >= 0; ) {
            Creature c = pool[i];
            if (c.moved) {
                link(c);
                c.moved = false;
            }
        }

    }

    /**
     * featuredOnly limits drawing to featured creatures, and flyingPass chooses between flying and
     * ground creatures; each must also pass world.isVisible.
     */
    public static void paintAll(Graphics graphics, boolean featuredOnly, boolean flyingPass) {
        Creature cur = listHead;
        boolean focusDrawn = false;

        for (; cur != null; cur = cur.nextInList) {
            // The focus is drawn once, just before the first creature below it. If none is below,
            // it is not drawn in this call, and never in the flying pass.
            if (focus != null && cur.pixelY > focus.currentY && !focusDrawn && !flyingPass) {
                world.drawFocus(graphics, focus);
                focusDrawn = true;
            }

            if ((!featuredOnly || cur.featured) && cur.flying == flyingPass && world.isVisible(cur)) {
                cur.paint(graphics);
            }
        }

    }

    /**
     * Only the counts, list head and focus are reset; the pooled objects stay for reuse by obtain.
     */
    public static void clearAll() {
        poolCount = 0;

        for (int i = 4; --i >= 0; ) {
            poolGroupCount[i] = 0;
        }

        listHead = null;
        focus = null;
    }

    /**
     * Scans the group from its last entry down and returns the first creature, other than except,
     * in a state below 90 that isAt counts on the tile; returns null if none.
     */
    public static Creature findAt(int tx, int ty, int group, Creature except) {
        Creature found = null;
        Creature[] list = poolByGroup[group];

        int k;
        for (k = poolGroupCount[group]; --k >= 0; ) {
            Creature creature = list[k];
            if (creature != except && creature.state < 90 && creature.isAt(tx, ty)) {
                found = creature;
                break;
            }
        }

        return found;
    }

    public static Creature getHead() {
        return listHead;
    }

    /**
     * Passes a tile change to every listed creature, including the player, but only while the
     * player is kind 0 and in a state below 90.
     */
    public static void onTileChanged(Creature player, int tx, int ty) {
        if (player.kind == 0 && player.state < 90) {
            Creature cur = listHead;

            while (cur != null) {
                cur.notice(tx, ty);
                cur = cur.nextInList;
            }
        }

    }

    /**
     * A sheet is tall if it holds a kind with behavior 1 (kinds 8 to 10, sheet 3).
     */
    public static void loadFrames(Image image, int sheet) {
        // One Sprite serves every kind on the sheet. A tall sheet is 16 by 24 with its anchor 16
        // pixels up; others set only the anchor and keep the Sprite's own size.
        Sprite sprite = new Sprite(image, 16, 16, 8);
        sprite.setFrameMaps(frameRows[sheet], frameFlips[sheet]);
        boolean tall = false;

        int i;
        for (i = 23; --i >= 0; ) {
            if (kindBehavior[i] == 1 && kindSheet[i] == sheet) {
                tall = true;
            }
        }

        if (tall) {
            sprite.offsetX = -8;
            sprite.offsetY = -16;
            sprite.width = 16;
            sprite.height = 24;
        } else {
            sprite.offsetX = -8;
            sprite.offsetY = -15;
        }

        for (i = 0; i < 23; ++i) {
            if (kindSheet[i] == sheet) {
                kindFrames[i] = sprite;
            }
        }

    }

    /**
     * Maps a vector to the facing of its larger axis, with ties going vertical: (3, -3) gives 0,
     * and (0, 0) also gives 0.
     */
    public static int directionOf(int dx, int dy) {
        int absX = dx;
        int absY = dy;
        if (dx < 0) {
            absX = -dx;
        }

        if (dy < 0) {
            absY = -dy;
        }

        int dir;
        if (absX > absY) {
            dir = dx > 0 ? 1 : 3;
        } else {
            dir = dy > 0 ? 2 : 0;
        }

        return dir;
    }
}
