/*
 * Holds the shared state and per-tick behaviour of every on-stage actor: fixed-point position and
 * velocity, a per-state hitbox, a per-frame clip box, animation stepping and tile collision.
 * createSprite picks a subclass by type code, attachTo binds the actor to its StageManager, view
 * and tile map, and load or reset fill its starting state. attachTo must come before
 * updatePhysics, render or any view test, since they read world, stage and tileMap. Each tick
 * updatePhysics turns velocity into deltaX and deltaY, trims them against ground, walls, ceilings
 * and view edges, calls the subclass hooks, then adds them to the position, while render draws the
 * current frame and advances the animation. Tile tests go through scanLine and isSolidTile, which
 * read whichever tile list the last collision step stored in blockedTypes.
 */
package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.GameView;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.TileMap;
import com.obvilio.render.ResourceLoader;

/**
 * Positions, velocities and deltas share one fixed-point scale where >> 10 yields pixels; hitbox
 * and clip offsets are plain pixels relative to that pixel position.
 */
public class Actor {

    /**
     * Next uid block: each actor built with a sprite takes the current value and advances it by
     * 1,000,000, and setState then increments uid on every state change, so uids of different
     * actors stay apart until one actor makes a million state changes.
     */
    private static int idSeed = 0;

    /**
     * Tile list {3} that findCeiling tests first; a match returns 2 without moving the actor.
     */
    public static final byte[] solidTileMask = new byte[]{3};

    /**
     * Tile list used by landing scans and getGroundY, so tile 2 stops a fall while wall and
     * ceiling scans, which use the default list, ignore it.
     */
    private static byte[] blockingTiles;

    protected int lootComboMax;

    protected int lastPeakCombo;

    protected int lootComboMin;

    /**
     * Set to 1 by checkInView or the arena branch of updatePhysics while a lock is active, and
     * cleared in updatePhysics on the first tick with neither lock.
     */
    public int enteredLockedView;

    /**
     * Current state as passed to setState: the low 16 bits index the sprite's states, bit 31
     * mirrors horizontally and bit 30 flips vertically.
     */
    public int stateCode;

    /**
     * Low 16 bits of stateCode, written only when setState accepts the index.
     */
    public int stateIndex;

    /**
     * Top four bits of stateCode, kept by setState.
     */
    protected int stateFlags;

    /**
     * Hitbox edges in pixels relative to posX >> 10 and posY >> 10, taken from the sprite's
     * frameHit arrays by setState and negated and swapped for mirrored or flipped states.
     */
    protected int hitLeft;

    /**
     * Countdown for render's attack step; set to 4 at step 0 and decremented only while
     * StageManager.eventCode is 0.
     */
    private int waitTimer;

    /**
     * Blink countdown read by render, which decrements it on each call while it is non-zero.
     */
    private int delayTicks;

    /**
     * Value 4 makes updatePhysics run the hero-linking block at its start; resetMotionModes sets
     * it back to 0.
     */
    protected int stepMode;

    /**
     * Values 1 and 5 run the ground, wall and ceiling pass in updatePhysics; any other value skips
     * that pass, though gravity is still added. On the hero, 5 marks overlap with a stepMode-4
     * actor and 4 is the linked state that holds the hero at that actor's x.
     */
    protected int phase;

    /**
     * Selects what updatePhysics checks on a tick when the actor did not land.
     */
    protected int groundMode;

    /**
     * Runs after the ground pass each tick: 1 repeats the wall snaps, 4 cancels horizontal
     * movement and 5 calls onAirTick.
     */
    protected int airMode;

    protected int actionStep;

    protected int damageTaken;

    protected int subStep;

    /**
     * Movement to apply this tick, in posX units; updatePhysics seeds deltaX and deltaY from
     * velocity, collision steps shrink them, and they are added to the position last.
     */
    public int deltaX;

    public int deltaY;

    /**
     * Velocity in posX units per tick; velY gains gravity every tick and is capped at maxVelY in
     * the direction gravity pulls.
     */
    public int velX;

    public int velY;

    /**
     * Added to velY by every updatePhysics; set to fallAccel when no ground or ceiling is found
     * and to 5120 after a ceiling hit.
     */
    public int gravity;

    /**
     * Gravity restored when the actor is airborne; 5120 is 5 px per tick squared, and load sets 0
     * for type 20.
     */
    protected int fallAccel;

    public int facing;

    public int kind;

    public int spawnFlag;

    /**
     * Decremented by each updatePhysics while positive; render draws only while it is even.
     */
    protected int blinkTimer;

    /**
     * Clip box edges for the current animation frame, in pixels relative to the position, set by
     * loadFrame and used by overlaps in mode 1.
     */
    private int clipRight;

    /**
     * Set to 1 by faceRight and -1 by faceLeft; load presets it for types 36 and 73.
     */
    private int dirState;

    private int clipTop;

    private int clipBottom;

    private int prevMode;

    private int maxVelX;

    /**
     * Cap on the size of velY in the direction of gravity; 15360 is 15 px per tick.
     */
    private int maxVelY;

    /**
     * Target for moveTowardTarget, stored as the argument shifted left by 14, which is 16 times
     * the scale of posX.
     */
    private int targetX;

    private int targetY;

    /**
     * Index of the current animation part, from 0 to frameCount - 1.
     */
    public int frame;

    public int hitVariant;

    public int enemyLevel;

    protected int hitBottom;

    public int spawnId;

    public int posX;

    public int posY;

    /**
     * Set by landOn while the actor stands on another one; updatePhysics then treats the tick as a
     * landing.
     */
    public boolean carried;

    protected int hitRight;

    protected int hitTop;

    /**
     * True while standing: stopMoving sets it and updatePhysics clears it when no ground is found
     * or the actor rises. wasAtRest keeps the previous tick's value.
     */
    public boolean atRest;

    private int clipLeft;

    /**
     * When false, advanceFrame holds the last part instead of wrapping to 0.
     */
    private boolean loopAnim;

    /**
     * True between the first call of moveTowardTarget, which records the target, and the call that
     * reaches it.
     */
    private boolean movingToTarget;

    /**
     * Set when advanceFrame wraps or holds at the end of a state; setState and the next normal
     * step clear it.
     */
    private boolean frameEnded;

    public boolean visible;

    public boolean wasAtRest;

    /**
     * True when any of stateCode's top four bits is set; moveTowardTarget reads it as the
     * direction of travel on the x axis.
     */
    protected boolean mirrored;

    /**
     * Number of parts in the current state, from the sprite's getPartCount.
     */
    private short frameCount;

    protected GameScreen stage;

    public int offsetX;

    public int summonedBy;

    public int actionParam;

    /**
     * When set, onLeave stops the moving locked view and clears viewLock, unless kind is 1.
     */
    public boolean releasesViewLock;

    protected boolean paused;

    protected StageManager world;

    protected TileMap tileMap;

    /**
     * Together with clampPending, decides whether updatePhysics clamps this actor at the view
     * edges each tick.
     */
    protected boolean clampToView = false;

    private boolean clampPending;

    /**
     * Tile list that isSolidTile matches against; null means tiles 1 and 10. Each collision step
     * sets it before scanning and leaves it behind, so isTileBlockedAt uses whatever was set last,
     * for example blockingTiles after getGroundY.
     */
    private byte[] blockedTypes;

    /**
     * attacking or attackReady starts the attack step in render for the types that allow it.
     */
    public boolean attacking;

    public boolean attackReady;

    protected boolean keepSliding;

    protected boolean rewardGiven;

    /**
     * Countdown for isWaitOver, set through setWaitTime.
     */
    private int waitCounter;

    public int hitPoints = 100;

    public int maxHitPoints = 100;

    /**
     * Countdown for isCooldownOver, armed to 20 by startCooldown.
     */
    private int cooldownTimer = 0;

    public int typeId;

    protected Sprite sprite;

    /**
     * Set by attachTo; the constructor clears it.
     */
    public boolean initialized;

    /**
     * Identity number seeded from idSeed and incremented by each setState.
     */
    protected int uid;

    /**
     * Stores type and sprite; only an actor with a sprite claims a uid block. Binding to a stage
     * is left to attachTo, and the starting state to load or reset.
     */
    public Actor(int type, Sprite sprite) {
        try {
            this.typeId = type;
            this.sprite = sprite;
            this.initialized = false;
            if (sprite != null) {
                this.uid = Actor.idSeed;
                Actor.idSeed = Actor.idSeed + 1000000;
            }
        } catch (Exception e) {
            // Any exception is printed with the type and swallowed, so the object is still
            // returned.
            System.out.println("Actor ::构造函数异常！:: type : " + type);
            e.printStackTrace();
        }
    }

    /**
     * Builds the subclass for a type code; codes not listed fall through to a plain Actor. The
     * result is not yet attached, so attachTo must follow before it is updated or drawn.
     */
    public static final Actor createSprite(int type, Sprite sprite) {
        switch (type) {
            case 0:
                return new Hero(type, sprite);

            case 15:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 60:
            case 61:
            case 65:
            case 67:
            case 82:
            case 84:
            case 85:
            case 86:
                return new ChasingEnemy(type, sprite);

            case 21:
            case 22:
            case 30:
                return new RunLevel(type, sprite);

            case 26:
            case 31:
            case 32:
            case 34:
            case 35:
            case 36:
            case 37:
            case 44:
            case 45:
            case 47:
            case 49:
                return new MonsterSprite(type, sprite);

            case 33:
            case 40:
            case 41:
            case 62:
            case 76:
            case 80:
                return new Missile(type, sprite);

            case 38:
                return new LaunchStage(type, sprite);

            case 39:
                return new ChaseSprite(type, sprite);

            case 48:
                return new BossEnemy(type, sprite);

            case 77:
            case 78:
                return new PatrollingEnemy(type, sprite);
        }

        // Plain Actor for every other code, including 9, which the type lists below treat as
        // collidable.
        return new Actor(type, sprite);
    }

    /**
     * True when the hitbox lies horizontally within the 320-px view (327680 is 320 << 10). As a
     * side effect it sets enteredLockedView while viewLock or arenaLock is 1.
     */
    private boolean checkInView() {
        boolean inView = true;
        GameView view = this.world.getView();
        // right and left are in posX units; both are shifted down to pixels before they are
        // compared with the hitbox.
        int right = 327680 + view.scrollX;
        int left = view.scrollX;
        // The hitbox must lie fully inside, with the edges inclusive: at scrollX 0 a hitbox from
        // 315 to 320 px is inside and one from 316 to 321 px is not.
        if ((this.posX >> 10) + this.hitLeft < left >> 10 || (this.posX >> 10) + this.hitRight > right >> 10) {
            inView = false;
        } else if (GameScreen.viewLock == 1 || GameScreen.arenaLock == 1) {
            this.enteredLockedView = 1;
        }
        return inView;
    }

    /**
     * Uses the same type list as isCollidable and is true only while isDefeated is false. Type 9,
     * which createSprite builds as a plain Actor, is never blocking.
     */
    public static boolean isBlockingType(Actor actor) {
        int type = actor.typeId;
        return (type == 30 || type == 21
                || type == 22 || type == 48
                || type == 39 || type == 33
                || type == 41 || type == 40
                || type == 9 || type == 34
                || type == 36 || type == 32
                || type == 35 || type == 31
                || type == 44 || type == 45
                || type == 37 || type == 47
                || type == 49 || type == 38
                || type == 26)
                && actor instanceof FighterBase && !((FighterBase) actor).isDefeated();
    }

    /**
     * Stops leftward movement at the first solid tile (default list 1 and 10) between the hitbox's
     * left edge now and after deltaX. It checks every cell row the hitbox covers at its next y,
     * less 2 px at top and bottom, and on a hit shortens deltaX and returns true.
     */
    private boolean snapToWallLeft() {
        if (this.deltaX >= 0) {
            return false;
        }
        int cellWidth = this.tileMap.cellWidth;
        int cellHeight = this.tileMap.cellHeight;
        // Column of the current left edge, rounded down to a cell boundary.
        int startCol = ((this.posX >> 10) + this.hitLeft) / cellWidth * cellWidth;
        // Division truncates toward zero, so a left edge at -5 px with 16 px cells would land in
        // column 0; forcing -cellWidth keeps it in the column left of 0.
        if (((this.posX >> 10) + this.hitLeft) < 0) {
            startCol = -cellWidth;
        }
        int endCol = ((this.posX + this.deltaX >> 10) + this.hitLeft) / cellWidth * cellWidth;
        if (((this.posX + this.deltaX >> 10) + this.hitLeft) < 0) {
            endCol = -cellWidth;
        }
        int startRow = ((this.posY + this.deltaY >> 10) + this.hitTop + 2) / cellHeight * cellHeight;
        int endRow = ((this.posY + this.deltaY >> 10) + this.hitBottom - 2) / cellHeight * cellHeight;
        // One-slot out parameter that scanLine fills with the x of the first solid cell.
        int[] rowResult = new int[]{0};
        this.blockedTypes = null;
        for (int y = startRow; y <= endRow; y += cellHeight) {
            if (scanLine(startCol, y, endCol, y, -cellWidth, 0, rowResult)) {
                // Puts the left edge flush with the right side of the blocking cell: with 16 px
                // cells, the left edge now at 32 px and the cell at 16 solid, deltaX becomes (16 +
                // 16 - 32) << 10 = 0.
                this.deltaX = (rowResult[0] + cellWidth << 10) - (this.posX + (this.hitLeft << 10));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the shared static array itself, so writes through it change every actor's landing
     * scans.
     */
    protected static byte[] getBlockingTiles() {
        return blockingTiles;
    }

    /**
     * Mirror of snapToWallLeft for rightward movement; columns are walked left to right from the
     * current right edge.
     */
    private boolean snapToWallRight() {
        if (this.deltaX <= 0) {
            return false;
        }
        int cellWidth = this.tileMap.cellWidth;
        int cellHeight = this.tileMap.cellHeight;
        int startCol = ((this.posX >> 10) + this.hitRight) / cellWidth * cellWidth;
        int endCol = ((this.posX + this.deltaX >> 10) + this.hitRight) / cellWidth * cellWidth;
        int startRow = ((this.posY + this.deltaY >> 10) + this.hitTop + 2) / cellHeight * cellHeight;
        int endRow = ((this.posY + this.deltaY >> 10) + this.hitBottom - 2) / cellHeight * cellHeight;
        int[] rowResult = new int[]{0};
        this.blockedTypes = null;
        for (int y = startRow; y <= endRow; y += cellHeight) {
            if (scanLine(startCol, y, endCol, y, cellWidth, 0, rowResult)) {
                // Puts the right edge one pixel left of the blocking cell: a solid cell at 64 px
                // leaves the right edge at 63 px.
                this.deltaX = (rowResult[0] - 1 << 10) - (this.posX + (this.hitRight << 10));
                return true;
            }
        }
        this.blockedTypes = null;
        return false;
    }

    /**
     * True for the 21 type codes listed; unlike isBlockingType it ignores the actor's class and
     * defeat state.
     */
    public static boolean isCollidable(Actor sprite) {
        int type = sprite.typeId;
        return (type == 30)
                || (type == 21)
                || (type == 22)
                || (type == 48)
                || (type == 39)
                || (type == 33)
                || (type == 41)
                || (type == 40)
                || (type == 9)
                || (type == 34)
                || (type == 36)
                || (type == 32)
                || (type == 35)
                || (type == 31)
                || (type == 44)
                || (type == 45)
                || (type == 37)
                || (type == 47)
                || (type == 49)
                || (type == 38)
                || (type == 26);
    }

    /**
     * True for 14 codes, each also accepted by isCollidable; 21, 22, 26, 30, 38, 39 and 48 are
     * collidable but not in this list.
     */
    public static boolean isEnemyType(Actor sprite) {
        int type = sprite.typeId;
        return (type == 33)
                || (type == 41)
                || (type == 40)
                || (type == 9)
                || (type == 34)
                || (type == 36)
                || (type == 32)
                || (type == 35)
                || (type == 31)
                || (type == 44)
                || (type == 45)
                || (type == 37)
                || (type == 47)
                || (type == 49);
    }

    /**
     * Zeroes the three combo fields; reset and load both call it.
     */
    private void clearLootCombos() {
        this.lootComboMax = 0;
        this.lootComboMin = 0;
        this.lastPeakCombo = 0;
    }

    /**
     * Loads the clip box for one frame of a state: getFramePart maps the state index and frame to
     * a part group whose edges come from the sprite's group arrays. Mirroring negates and swaps an
     * edge pair, so a group spanning -4 to 10 becomes -10 to 4.
     */
    private final void loadFrame(int stateCode, int frameIdx) {
        short compIdx = this.sprite.getFramePart(65535 & stateCode, frameIdx);
        // the top bit mirrors horizontally, the next one vertically
        if ((-2147483648 & stateCode) == 0) {
            this.clipLeft = this.sprite.groupLeft[compIdx];
            this.clipRight = this.sprite.groupRight[compIdx];
        } else {
            this.clipLeft = -this.sprite.groupRight[compIdx];
            this.clipRight = -this.sprite.groupLeft[compIdx];
        }
        if ((1073741824 & stateCode) == 0) {
            this.clipTop = this.sprite.groupTop[compIdx];
            this.clipBottom = this.sprite.groupBottom[compIdx];
            return;
        }
        this.clipTop = -this.sprite.groupBottom[compIdx];
        this.clipBottom = -this.sprite.groupTop[compIdx];
    }

    /**
     * Steps the animation by one part. Past the last part a looping state wraps to 0 and a
     * non-looping one stays on the last part; either way frameEnded turns true, and it turns false
     * again on the next normal step.
     */
    private void advanceFrame() {
        this.frame++;
        if (this.frame >= this.frameCount) {
            if (this.loopAnim) {
                // In a single-part state frame becomes 1 here while part 0 is already loaded, so
                // the reload is skipped.
                if (this.frame != 1) {
                    loadFrame(this.stateCode, 0);
                }
                this.frame = 0;
            } else {
                this.frame--;
            }
            this.frameEnded = true;
            return;
        }
        loadFrame(this.stateCode, this.frame);
        this.frameEnded = false;
    }

    /**
     * Maps a single-bit flag to an index: 0 gives -1, and any value not listed, including a
     * combination of bits, gives 0.
     */
    public static final int mapFlagToIndex(int flag) {
        int index = 0;
        switch (flag) {
            case 0:
                index = -1;
                break;

            case 1:
                index = 4;
                break;

            case 2:
                index = 6;
                break;

            case 4:
                index = 2;
                break;

            case 8:
                index = 8;
                break;

            case 16:
                index = 5;
                break;

            case 32:
                index = 10;
                break;

            case 64:
                index = 11;
                break;

            case 256:
                index = 1;
                break;

            case 1024:
                index = 3;
                break;

            case 8192:
                index = 7;
                break;

            case 32768:
                index = 9;
                break;
        }

        return index;
    }

    /**
     * Ends vertical motion only; velX and gravity are left as they are.
     */
    public void stopMoving() {
        this.velY = 0;
        this.atRest = true;
    }

    /**
     * Returns the actor to a default standing state at the origin. Unlike load it keeps
     * damageTaken and leaves the clamp flags alone; type 77 then gets onStateEnter.
     */
    public void reset() {
        this.releasesViewLock = false;
        this.rewardGiven = false;
        this.movingToTarget = false;
        this.paused = false;
        this.keepSliding = false;
        this.subStep = 0;
        this.dirState = 0;
        this.frame = 0;
        this.posX = 0;
        this.posY = 0;
        this.facing = 0;
        this.deltaY = 0;
        this.deltaX = 0;
        this.velY = 0;
        this.velX = 0;
        this.gravity = 0;
        this.prevMode = 0;
        // 15360 is 15 px per tick and 5120 is 5 px per tick squared on the posX scale.
        this.maxVelX = 15360;
        this.maxVelY = 15360;
        this.fallAccel = 5120;
        this.delayTicks = 0;
        clearLootCombos();
        this.atRest = true;
        this.wasAtRest = this.atRest;
        this.loopAnim = true;
        this.fallAccel = 5120;
        this.blinkTimer = 0;
        // setState dereferences sprite, so reset needs a sprite.
        setState(0);
        this.carried = false;
        switch (this.typeId) {
            case 77:
                onStateEnter();
                break;
        }
    }

    /**
     * Switches state only when the code differs, so calling it every tick does not restart the
     * animation. Mode 1 adds the mirror bit. The result is frameEnded, so a caller polling each
     * tick sees true once the animation has finished.
     */
    protected boolean trySetState(int stateIdx, int mode) {
        if (mode == 1) {
            if (this.stateCode != (-2147483648 | stateIdx)) {
                setState( -2147483648 | stateIdx);
            }
        } else {
            if (this.stateCode != stateIdx) {
                setState(stateIdx);
            }
        }
        return this.frameEnded;
    }

    /**
     * Tests one pixel position against the tile list last stored in blockedTypes.
     */
    protected final boolean isTileBlockedAt(int x, int y) {
        return isSolidTile(this.tileMap.getCell(x, y));
    }

    /**
     * Steers toward a target given in a coarser unit than posX, since the arguments are shifted by
     * 14 rather than 10. It only sets velocity and snaps the position on arrival, so updatePhysics
     * must move the actor between calls. The first call stores the target and returns false; a
     * later call returns true once the target is reached, and the call after that starts over.
     */
    protected final boolean moveTowardTarget(int targetX, int targetY) {
        if (this.typeId == 52) {
            if (!this.movingToTarget) {
                this.movingToTarget = true;
                this.targetX = targetX << 14;
                this.targetY = targetY << 14;
                // Type 52 covers the distance on both axes in about 20 ticks: a target 20 px away
                // gives 1 px per tick.
                this.velX = (this.targetX - this.posX) / 20;
                this.velY = (this.targetY - this.posY) / 20;
            } else {

                // Arrival on x is judged by mirrored, not by the sign of velX; an axis that
                // reaches its target is snapped to it and its velocity zeroed.
                if (mirrored) {
                    if (this.posX + this.velX <= this.targetX) {
                        this.posX = this.targetX;
                        this.velX = 0;
                    }
                } else {
                    if (this.posX + this.velX >= this.targetX) {
                        this.posX = this.targetX;
                        this.velX = 0;
                    }
                }

                if (this.velY > 0) {
                    if (this.posY + this.velY >= this.targetY) {
                        this.posY = this.targetY;
                        this.velY = 0;
                    }
                } else {
                    if (this.posY + this.velY <= this.targetY) {
                        this.posY = this.targetY;
                        this.velY = 0;
                    }
                }

                if (this.posX == this.targetX && this.posY == this.targetY) {
                    this.movingToTarget = false;
                    return true;
                }
            }
            return false;
        }
        // Other types move on x only, at a fixed 8 px per tick (8192), and finish when x is
        // reached; y is left to the caller.
        if (!this.movingToTarget) {
            this.movingToTarget = true;
            this.targetX = targetX << 14;
            this.targetY = targetY << 14;
        } else {

            if (this.posX < this.targetX) {
                this.velX = 8192;
            } else {
                this.velX = -8192;
            }

            if (mirrored) {
                if (this.posX + this.velX <= this.targetX) {
                    this.posX = this.targetX;
                    this.velX = 0;
                    this.movingToTarget = false;
                    return true;
                }
            } else {

                if (this.posX + this.velX >= this.targetX) {
                    this.posX = this.targetX;
                    this.velX = 0;
                    this.movingToTarget = false;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Binds the actor to a stage and its spawn slot; world, stage and tileMap are read by
     * collision, view and removal code, so this must run first. Returns this so it can be chained
     * after createSprite.
     */
    public final Actor attachTo(StageManager world, int spawnId) {
        this.spawnId = spawnId;
        this.initialized = true;
        this.world = world;
        this.stage = world.getGame();
        this.tileMap = world.getTileMap();
        return this;
    }

    public void onEvent(int event, int param) {
    }

    /**
     * Draws the current frame at the camera-relative pixel position and advances the animation.
     * The actor is culled against a 320 by 215 area using the sprite's overall bounds; a culled
     * actor still advances one frame but returns before the attack step. delayTicks and blinkTimer
     * make it skip drawing on some calls.
     */
    public void render(Graphics g, int cameraX, int cameraY) {
        // while the delay runs the actor is drawn only on odd ticks
        if (this.delayTicks == 0 || (--this.delayTicks > 0 && (this.delayTicks & 1) != 0)) {
            int x = (this.posX >> 10) - cameraX;
            int y = (this.posY >> 10) - cameraY;
            int mirror = this.stateCode & -2147483648;
            int flip = 1073741824 & this.stateCode;
            int left;
            int right;

            if (mirror != 0) {
                left = -this.sprite.boundRight;
                right = -this.sprite.boundLeft;
            } else {
                left = this.sprite.boundLeft;
                right = this.sprite.boundRight;
            }

            if (x + right < 0 || x + left > 320) {
                advanceFrame();
                return;
            }

            int top, bottom;
            if (flip != 0) {
                top = -this.sprite.boundBottom;
                bottom = -this.sprite.boundTop;
            } else {
                top = this.sprite.boundTop;
                bottom = this.sprite.boundBottom;
            }

            if (y + bottom < 0 || y + top > 215) {
                advanceFrame();
                return;

            }

            if (this.blinkTimer % 2 == 0) {
                this.sprite.drawFrame(g, x, y, this.stateCode, this.frame, this.facing);
            }
        }

        // Screen state 29 skips both the attack step and the frame advance; state 3 skips only the
        // advance.
        if (this.stage.screenState != 29) {
            boolean canAttack = false;
            switch (this.typeId) {
                case 0:
                case 21:
                case 22:
                case 26:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 40:
                case 41:
                case 44:
                case 45:
                case 47:
                case 49:
                case 62:
                case 80:
                    canAttack = true;
                    break;

                case 51:
                case 76:
                case 77:
                case 78:
                case 84:
                    canAttack = false;
                    break;

                default:
                    break;
            }

            // Attack step: step 0 arms a 4-tick wait and advances one frame; step 1 counts it down
            // and clears both attack flags when it runs out. While the player is busy, step 1
            // returns without advancing the frame.
            if (canAttack && (this.attacking || this.attackReady)) {
                switch (this.actionStep) {
                    case 0:
                        this.waitTimer = 4;
                        this.actionStep++;
                        advanceFrame();
                        return;

                    case 1:
                        boolean shouldReset;
                        // With eventCode 0 the timer counts 3, 2, 1, 0, -1 and ends on the fifth
                        // call; with any other eventCode it does not count, and ends only if it is
                        // already 0.
                        if (StageManager.eventCode == 0) {
                            this.waitTimer = this.waitTimer - 1;
                            if (this.waitTimer < 0) {
                                shouldReset = true;
                            } else {
                                shouldReset = false;
                            }
                        } else if (this.waitTimer == 0) {
                            shouldReset = true;
                        } else {
                            shouldReset = false;
                        }
                        if (shouldReset) {
                            this.actionStep = 0;
                            this.attacking = false;
                            this.attackReady = false;
                            break;
                        } else {
                            if (StageManager.getPlayer().isBusy()) {
                                return;
                            }
                            break;
                        }
                }
            }
            if (this.stage.screenState != 3) {
                advanceFrame();
            }
        }
    }

    public void setOwner(FighterBase owner) {
    }

    /**
     * Lets a caller enable clamping with pending set, while the one-argument form always clears
     * pending.
     */
    public final void setClampToView(boolean clampToView, boolean pending) {
        this.clampToView = clampToView;
        this.clampPending = pending;
    }

    /**
     * Walks cells along one axis from (x1, y1) toward x2 or y2 in steps of dx or dy, both ends
     * inclusive, and stores the first solid coordinate in result[0]. A non-zero dx selects a
     * horizontal walk at y1, otherwise a vertical walk at x1; callers here pass a non-zero step
     * matching the sign of the span. If the start is already past the end, no cell is tested and
     * the result is false.
     */
    protected final boolean scanLine(int x1, int y1, int x2, int y2, int dx, int dy, int[] result) {
        if (dx != 0) {
            int x;
            if (dx < 0) {
                for (x = x1; x >= x2; x += dx) {
                    if (isSolidTile(this.tileMap.getCell(x, y1))) {
                        result[0] = x;
                        return true;
                    }
                }
            } else {
                for (x = x1; x <= x2; x += dx) {

                    if (isSolidTile(this.tileMap.getCell(x, y1))) {
                        result[0] = x;
                        return true;
                    }
                }
            }
        } else {
            int y;
            if (dy < 0) {
                for (y = y1; y >= y2; y += dy) {
                    if (isSolidTile(this.tileMap.getCell(x1, y))) {
                        result[0] = y;
                        return true;
                    }
                }
            } else {
                for (y = y1; y <= y2; y += dy) {
                    if (isSolidTile(this.tileMap.getCell(x1, y))) {
                        result[0] = y;
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Tests this actor's hitbox (mode 0) or current clip box (mode 1) against the target's hitbox
     * in pixels; any other mode, or a box with zero width or height, gives false.
     */
    protected final boolean overlaps(Actor target, int mode) {
        boolean result = false;
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        if (mode == 0) {
            left = this.hitLeft;
            right = this.hitRight;
            top = this.hitTop;
            bottom = this.hitBottom;
        } else if (mode == 1) {
            left = this.clipLeft;
            right = this.clipRight;
            top = this.clipTop;
            bottom = this.clipBottom;
        }

        if (left != right && top != bottom) {
            int x1 = (this.posX >> 10) + left;
            int x2 = (this.posX >> 10) + right;
            int y1 = (this.posY >> 10) + top;
            int y2 = (this.posY >> 10) + bottom;
            result = target.overlapsRect(x1, y1, x2, y2);
        }

        return result;
    }

    /**
     * Initialises the actor from a spawn record: x and y are read at offsets 1 and 3 as two-byte
     * values and scaled to posX units, offset 5 holds the state and offset 6 the facing. The state
     * is applied only if a sprite exists, and the per-type setup after it reads stateIndex from
     * that call. It returns true in every case.
     */
    public boolean load(byte[] data) {
        this.releasesViewLock = false;
        this.rewardGiven = false;
        this.movingToTarget = false;
        this.paused = false;
        this.keepSliding = false;
        clearLootCombos();
        this.subStep = 0;
        this.damageTaken = 0;
        this.dirState = 0;
        this.frame = 0;
        this.posX = ResourceLoader.readValue(data, 1, 2) << 10;
        this.posY = ResourceLoader.readValue(data, 3, 2) << 10;
        this.facing = data[6];
        // low six bits pick the state, bits 7 and 6 mirror it
        int state = data[5] & 0x3F;
        // For example, byte 0x85 gives state 5 with the mirror bit set.
        if ((data[5] & 0x80) != 0) {
            state |= -2147483648;
        }

        if ((data[5] & 0x40) != 0) {
            state |= 1073741824;
        }

        if (this.sprite != null) {
            setState(state);
        }
        switch (this.typeId) {
            case 25:
                this.actionParam = 1;
                break;

            case 36:
                this.dirState = -1;
                break;

            case 71:
                if (data[7] == 0) {
                    this.actionParam = 1;
                } else {
                    this.actionParam = 20;
                }
                break;

            case 72:
                // stateIndex comes from the setState call above; with no sprite it keeps its
                // previous value.
                if (this.stateIndex < 5) {
                    this.actionParam = 1;
                } else {
                    this.actionParam = 0;
                }
                break;

            case 73:
                this.stepMode = 4;
                this.dirState = 1;
                break;

            case 84:
                this.actionParam = 19;
                break;

            case 87:
            case 90:
                this.actionParam = 2;
                break;
        }


        this.blinkTimer = 0;
        // Clears clampToView and pending together.
        setClampToView(false);
        this.deltaY = 0;
        this.deltaX = 0;
        this.velY = 0;
        this.velX = 0;
        this.prevMode = 0;
        this.gravity = 0;
        this.maxVelX = 15360;
        this.maxVelY = 15360;
        this.delayTicks = 0;
        this.atRest = true;
        this.wasAtRest = this.atRest;
        this.loopAnim = true;
        if (this.typeId == 20) {
            this.fallAccel = 0;
        } else {
            this.fallAccel = 5120;
        }
        this.carried = false;
        return true;
    }

    /**
     * posX minus half the given width, whichever way the actor faces.
     */
    public int getCenterX(int width) {
        return this.mirrored ? this.posX - (width / 2) : this.posX - (width / 2);
    }

    public void onBeforeMove() {
    }

    public void onAirTick() {
    }

    protected boolean canMove(int x) {
        return true;
    }

    protected final void setWaitTime(int time) {
        this.waitCounter = time;
    }

    protected void renderExtra(Graphics g, int x, int y) {
    }

    public final void resetActionStep() {
        this.actionStep = 0;
    }

    /**
     * Arms the cooldown at 20, so isCooldownOver first returns true on its 21st call while
     * eventCode stays 0.
     */
    protected final void startCooldown(int v) {
        this.cooldownTimer = 20;
    }

    /**
     * Removes the actor from the stage, first releasing any view lock it holds.
     */
    public final void onLeave() {
        // kind 1 actors release the arena lock below instead of the view lock here.
        if (this.releasesViewLock && this.world.lockedView.moving && this.kind != 1) {
            this.world.lockedView.stopMoving();
            this.releasesViewLock = false;
            GameScreen.viewLock = 0;
        }
        // Unless the actor was spawned after start, its spawnId goes into the first zero slot of
        // removedSpawns. With no free slot, nothing is recorded.
        if (this.kind == 1 && !this.world.pendingExit && GameScreen.arenaLock == 1) {
            this.world.getView().stopMoving();
            StageManager.getPlayer().setClampToView(false);
            GameScreen.arenaLock = 0;
            if (!isSpawnedAfterStart()) {
                for (int i = 0; i < this.stage.removedSpawns.length; i++) {
                    if (this.stage.removedSpawns[i] == 0) {
                        this.stage.removedSpawns[i] = this.spawnId;
                        break;
                    }
                }
            }
        }
        // Runs in every case, after the lock handling.
        StageManager.removeSpriteAt(this.spawnId);
    }

    /**
     * Frees the spawn slot through StageManager without the lock handling of onLeave.
     */
    public final void releaseSlot() {
        StageManager.releaseSprite(this.spawnId);
    }

    /**
     * Same as resetMotionModes, but also clears the clampToView and pending flags.
     */
    public final void resetMotionModesAndClamp() {
        this.stepMode = 0;
        this.phase = 1;
        this.airMode = 1;
        this.groundMode = 1;
        this.clampToView = false;
        this.clampPending = false;
    }

    /**
     * Restores the default motion: no stepMode behaviour, the ground pass of phase 1, and the wall
     * and ceiling checks of groundMode and airMode 1.
     */
    public final void resetMotionModes() {
        this.stepMode = 0;
        this.phase = 1;
        this.airMode = 1;
        this.groundMode = 1;
    }

    /**
     * With a list set, only listed tile codes are solid, so 1 and 10 count only if listed;
     * solidTileMask, for example, makes only tile 3 solid.
     */
    protected boolean isSolidTile(int cell) {
        if (this.blockedTypes != null) {
            int len = this.blockedTypes.length;
            for (int i = 0; i < len; i++) {
                if (cell == this.blockedTypes[i]) {
                    return true;
                }
            }
            return false;
        }
        if (cell == 1 || cell == 10) {
            return true;
        }
        return false;
    }

    /**
     * Runs one movement tick. Order matters: hero linking, then deltas from velocity and gravity,
     * then the ground pass for phases 1 and 5, then airMode, view clamping and the lock edges,
     * then onBeforeMove, and last the position update. Each collision step works by shortening
     * deltaX or deltaY, so later steps see the trimmed values.
     */
    public final void updatePhysics() {
        if (this.blinkTimer > 0) {
            this.blinkTimer--;
        }
        switch (this.stepMode) {
            case 4:
                Hero hero = StageManager.getPlayer();
                // heroLeft and heroRight are the sides of the hero's box, narrowed by 12 px
                // on each side.
                int heroLeft = hero.hitLeft + (hero.posX >> 10) + 12;
                int heroRight = hero.hitRight + (hero.posX >> 10) + -12;
                int heroTop = hero.hitTop + (hero.posY >> 10);
                int heroBottom = hero.hitBottom + (hero.posY >> 10);
                int myTop = (this.posY >> 10) + this.hitTop;
                int myBottom = (this.posY >> 10) + this.hitBottom;

                // While the hero overlaps, a hero not in phase 4 is set to phase 5 and linked to
                // this actor on each tick, and a hero in phase 4 is held at this actor's x.
                if (overlapsRect(heroLeft, heroTop, heroRight, heroBottom)) {
                    if (hero.phase != 4) {
                        hero.phase = 5;

                        // climbingUp records whether the hero's top starts below this actor's top.
                        if (heroTop <= myTop) {
                            hero.climbingUp = false;
                        } else {
                            hero.climbingUp = true;
                        }
                        hero.linkedActor = this;
                    } else if (hero.phase == 4) {
                        hero.posX = this.posX;
                    }

                    // A linked hero is released once it leaves through the far end: its bottom at
                    // or above this actor's top when going up, at or below this actor's bottom
                    // when going down. Release restores phase 1, the default modes, gravity and
                    // state 0, then calls onRespawn and clears the keys.
                    if (hero.linkedActor == this && hero.phase == 4) {
                        if (hero.climbingUp) {
                            if (heroBottom <= myTop) {
                                hero.phase = 1;
                                hero.groundMode = 1;
                                hero.airMode = 1;
                                hero.gravity = hero.fallAccel;
                                hero.velY = 0;
                                hero.setState(0);
                                hero.onRespawn();
                                this.stage.canvas.resetKeys();
                            }
                        } else {
                            if (heroBottom >= myBottom) {
                                hero.phase = 1;
                                hero.groundMode = 1;
                                hero.airMode = 1;
                                hero.gravity = hero.fallAccel;
                                hero.velY = 0;
                                hero.setState(0);
                                hero.onRespawn();
                                this.stage.canvas.resetKeys();
                            }
                        }
                    }
                } else if (hero.linkedActor == this && hero.phase == 4) {
                    hero.phase = 1;
                    hero.groundMode = 1;
                    hero.airMode = 1;
                    hero.gravity = hero.fallAccel;
                    hero.setState(0);
                    hero.onRespawn();
                    this.stage.canvas.resetKeys();

                } else if (hero.linkedActor == this && hero.phase == 5) {
                    hero.phase = 1;
                }
                break;

        }
        // deltaY uses velY from before this tick's gravity, so gravity shows in the movement one
        // tick later: at rest with gravity 5120 the first tick moves 0 px and the next 5 px.
        this.deltaX = this.velX;
        this.deltaY = this.velY;
        this.velX = this.velX;
        this.velY += this.gravity;
        // The cap applies only in the direction gravity pulls; with gravity 0 velY is not capped.
        if (this.gravity > 0 && this.velY > this.maxVelY) {
            this.velY = this.maxVelY;
        }
        if (this.gravity < 0 && this.velY < -this.maxVelY) {
            this.velY = -this.maxVelY;
        }
        int cellLeft;
        switch (this.phase) {
            case 1:
            case 5:
                this.wasAtRest = this.atRest;
                boolean landed = false;
                // Landing is searched only when moving down or not at all: each column under the
                // hitbox at its next x, from the right, over the rows between the current and the
                // next bottom plus one pixel, using blockingTiles.
                if (this.deltaY >= 0) {
                    int cellW = this.tileMap.cellWidth;
                    int cellH = this.tileMap.cellHeight;
                    int startX = ((this.posX + this.deltaX >> 10) + this.hitLeft) / cellW * cellW;
                    int endX = ((this.posX + this.deltaX >> 10) + this.hitRight) / cellW * cellW;
                    // For the hero, a column span wider than the hitbox drops the rightmost
                    // column: a 10 px hitbox from 14 to 24 px with 16 px cells spans columns 0 and
                    // 16, so only column 0 is checked.
                    if (this.typeId == 0 && endX - startX > this.hitRight - this.hitLeft) {
                        endX -= cellW;
                    }
                    int startRow = ((this.posY >> 10) + this.hitBottom + 1) / cellH * cellH;
                    int endRow = ((this.posY + this.deltaY >> 10) + this.hitBottom + 1) / cellH * cellH;
                    int[] landResult = new int[]{0};
                    this.blockedTypes = blockingTiles;
                    boolean groundFound = false;
                    for (int x = endX; x >= startX; x -= cellW) {
                        if (scanLine(x, startRow, x, endRow, 0, cellH, landResult)) {
                            groundFound = true;
                            // Sets the bottom edge one pixel inside the ground cell, so next
                            // tick's probe at bottom + 1 finds the same cell and landY comes out
                            // 0. A ground cell at 64 px and a bottom at 60 px give a landY of 5
                            // px.
                            int landY = (landResult[0] + 1 << 10) - (this.posY + (this.hitBottom << 10));
                            // Row just above the ground cell, where the actor will stand; the
                            // ledge test below reads it.
                            int alignedY = ((this.posY + landY >> 10) + this.hitBottom - 2) / cellH * cellH;
                            // ground beside the trailing edge without ground below it is a ledge, not a landing
                            if (this.velX < 0) {
                                if (scanLine(startX, alignedY, startX, alignedY, 0, cellH, landResult)
                                        && !scanLine(startX + cellW, alignedY + cellH, startX + cellW, alignedY + cellH, 0, cellH, landResult)) {
                                    // A ledge leaves landed false but groundFound true, so gravity
                                    // and atRest are left unchanged for this tick.
                                    landed = false;
                                    break;
                                }
                                this.deltaY = landY;
                                this.velY = this.deltaY;
                                landed = true;
                                break;
                            } else {
                                if (scanLine(endX, alignedY, endX, alignedY, 0, cellH, landResult)
                                        && !scanLine(endX - cellW, alignedY + cellH, endX - cellW, alignedY + cellH, 0, cellH, landResult)) {
                                    landed = false;
                                    break;
                                }
                                this.deltaY = landY;
                                this.velY = this.deltaY;
                                landed = true;
                                break;
                            }
                        }
                    }
                    // No ground within this tick's fall, so the actor starts falling with
                    // fallAccel.
                    if (!groundFound) {
                        this.gravity = this.fallAccel;
                        this.atRest = false;
                    }
                } else {
                    landed = false;
                    this.atRest = false;
                }
                // Landing, or riding on another actor, ends the vertical motion and skips the wall
                // and ceiling checks for this tick.
                if (landed || this.carried) {
                    stopMoving();
                    break;
                } else {
                    // groundMode 0 skips walls and ceiling, 1 checks walls then ceiling, and 2
                    // checks the ceiling through findCeiling only.
                    switch (this.groundMode) {
                        case 0:
                            onFall();
                            break;

                        case 1:
                            if (snapToWallRight()) {
                                onHitRightWall();
                            } else if (snapToWallLeft()) {
                                onHitLeftWall();
                            }
                            boolean ceilingHit = false;
                            // The ceiling is scanned only while rising or still, across the hitbox
                            // narrowed by 2 px on each side, from the current top up to the next
                            // top, with tiles 1 and 10.
                            if (this.deltaY <= 0) {
                                int cellW = this.tileMap.cellWidth;
                                int cellH = this.tileMap.cellHeight;
                                cellLeft = ((this.posX + this.deltaX >> 10) + this.hitLeft + 2) / cellW * cellW;
                                int cellRight = ((this.posX + this.deltaX >> 10) + this.hitRight - 2) / cellW * cellW;
                                int startRow = ((this.posY >> 10) + this.hitTop) / cellH * cellH;
                                int endRow = ((this.posY + this.deltaY >> 10) + this.hitTop) / cellH * cellH;
                                int[] ceilingResult = new int[]{0};
                                this.blockedTypes = null;
                                for (int x = cellLeft; x <= cellRight; x += cellW) {
                                    if (scanLine(x, startRow, x, endRow, 0, -cellH, ceilingResult)) {
                                        ceilingHit = true;
                                        this.velY = 0;
                                        this.gravity = 5120;
                                        // Puts the top edge one pixel below the ceiling cell: a
                                        // cell at 32 px with 16 px cells leaves the top at 49 px.
                                        this.deltaY = (ceilingResult[0] + cellH + 1 << 10) - (this.posY + (this.hitTop << 10));
                                        break;
                                    }
                                }
                                if (!ceilingHit) {
                                    this.gravity = this.fallAccel;
                                }
                            }
                            if (ceilingHit) {
                                onHitCeiling();
                                // A ceiling hit also cancels horizontal movement for the tick.
                                this.deltaX = 0;
                                this.velX = 0;
                                break;
                            } else {
                                onFall();
                                break;
                            }

                        case 2:
                            // findCeiling returns 2 for a solidTileMask tile, with no adjustment,
                            // and 1 after snapping; both count as a hit.
                            if (findCeiling() > 0) {
                                onHitCeiling();
                                break;
                            } else {
                                onFall();
                                break;
                            }
                    }
                }

        }
        // airMode 1 repeats the wall snaps with the deltaY left by the ground pass.
        switch (this.airMode) {
            case 1:
                if (snapToWallRight()) {
                    onHitRightWall();
                } else if (snapToWallLeft()) {
                    onHitLeftWall();
                }
                break;

            case 4:
                this.deltaX = 0;
                break;

            case 5:
                onAirTick();
                break;
        }

        // While clampPending is set, the first tick that finds the actor on screen only clears the
        // flag. Every other tick clamps it at the view edges.
        if (this.clampToView) {
            if (this.clampPending && isInScreen()) {
                this.clampPending = false;
            } else {
                handleEdgeCollision();
            }
        }
        boolean edgeHit = false;
        // While viewLock or arenaLock is 1, an actor inside the view is clamped to it. With arenaLock
        // alone, an actor outside the view is instead held 40 px beyond the nearest view edge.
        if (GameScreen.viewLock == 1 || GameScreen.arenaLock == 1) {
            if (GameScreen.viewLock == 1) {
                if (checkInView() && handleEdgeCollision()) {
                    edgeHit = true;
                }
            } else if (GameScreen.arenaLock == 1) {
                if (checkInView()) {
                    if (handleEdgeCollision()) {
                        edgeHit = true;
                    }
                } else {
                    GameView map = this.world.getView();
                    int right = 327680 + map.scrollX;
                    edgeHit = true;
                    int left = map.scrollX;
                    // Any horizontal overlap with the view, even partial, cancels the edge
                    // handling, so only an actor fully outside the view is held.
                    if ((this.posX >> 10) + this.hitLeft < right >> 10 && (this.posX >> 10) + this.hitRight > left >> 10) {
                        edgeHit = false;
                    } else if (GameScreen.arenaLock == 1) {
                        this.enteredLockedView = 1;
                    }
                    if (edgeHit) {
                        map = this.world.getView();
                        boolean leadingPast;
                        if (this.velX > 0) {
                            // Moving right from the left of the view, the right edge is stopped 40
                            // px (40960) before scrollX if this move would carry it past that
                            // line.
                            leadingPast = this.posX + (this.hitRight << 10) + this.deltaX > ((map.scrollX - 40960));
                            if (leadingPast && this.posX + (this.hitLeft << 10) + this.deltaX < ((map.scrollX - 40960))) {
                                this.deltaX = map.scrollX - 40960 - (this.hitRight << 10) - this.posX;
                                onHitRightWall();
                                edgeHit = true;
                                onBeforeMove();
                                // These early exits apply the move themselves and return, so the
                                // enteredLockedView handling below is skipped.
                                this.posX += this.deltaX;
                                this.posY += this.deltaY;
                                return;
                            }
                        } else if (this.velX < 0) {

                            // Moving left from the right of the view, the left edge is stopped 40
                            // px past the view's right edge in the same way.
                            leadingPast = this.posX + (this.hitLeft << 10) + this.deltaX < ((map.scrollX + 327680) + 40960);
                            if (leadingPast && posX + (this.hitRight << 10) + this.deltaX > ((map.scrollX + 327680) + 40960)) {
                                this.deltaX = map.scrollX + 327680 + 40960 - (this.hitLeft << 10) - this.posX;
                                onHitLeftWall();
                                edgeHit = true;
                                onBeforeMove();
                                this.posX += this.deltaX;
                                this.posY += this.deltaY;
                                return;
                            }
                        }

                        // Rising past the top of the view stops the top edge at scrollY.
                        if (this.velY < 0 && this.posY + (this.hitTop << 10) + this.deltaY <= map.scrollY) {
                            this.deltaY = map.scrollY - (this.hitTop << 10) - this.posY;
                            onHitCeiling();
                            edgeHit = true;
                        }
                    }
                }
            }
        } else if (this.enteredLockedView == 1) {
            this.enteredLockedView = 0;
        }
        // onBeforeMove runs before the move is applied, so an override can still change deltaX and
        // deltaY.
        onBeforeMove();
        this.posX += this.deltaX;
        this.posY += this.deltaY;
    }

    public void setTargetSlot(int slot) {
    }

    /**
     * Switches state: stores the code, loads the state's hitbox, part count and part 0, clears
     * frameEnded and increments uid. An index above getFrameCount stores the code but changes
     * nothing else. It reads the sprite's arrays, so it needs a sprite.
     */
    public final void setState(int stateCode) {
        this.stateCode = stateCode;
        int idx = 65535 & stateCode;
        if (idx < 0 || idx > this.sprite.getFrameCount()) {
            return;
        }

        if ((this.stateCode & -2147483648) == 0) {
            this.hitLeft = this.sprite.frameHitLeft[idx];
            this.hitRight = this.sprite.frameHitRight[idx];
        } else {
            this.hitLeft = -this.sprite.frameHitRight[idx];
            this.hitRight = -this.sprite.frameHitLeft[idx];
        }
        if ((this.stateCode & 1073741824) == 0) {
            this.hitTop = this.sprite.frameHitTop[idx];
            this.hitBottom = this.sprite.frameHitBottom[idx];
        } else {
            this.hitTop = -this.sprite.frameHitBottom[idx];
            this.hitBottom = -this.sprite.frameHitTop[idx];
        }

        this.frameCount = this.sprite.getPartCount(idx);
        this.frame = 0;
        loadFrame(this.stateCode, this.frame);
        this.frameEnded = false;
        this.stateIndex = idx;
        // stateFlags keeps the top four bits, and mirrored is true for any of them, not only bit
        // 31.
        this.stateFlags = this.stateCode & -268435456;
        this.mirrored = (this.stateCode & -268435456) != 0 ? true : false;
        this.uid++;

    }

    /**
     * Clears clampPending, so edge clamping runs from the next tick while clampToView.
     */
    public final void setClampToView(boolean clampToView) {
        this.clampToView = clampToView;
        this.clampPending = false;
    }

    /**
     * Clamps this tick's move at the view: a left edge crossing scrollX, or a right edge crossing
     * scrollX + 320 px, is stopped on that line, and a top edge rising to scrollY is stopped
     * there. Crossing means the leading edge reaches the line while the trailing edge is still
     * inside. It returns true on the first clamp, so a horizontal clamp skips the top check that
     * tick.
     */
    protected boolean handleEdgeCollision() {
        GameView map = this.world.getView();
        if (this.typeId == 47 && stateIndex == 10) {
            System.out.println("1");
        }
        if (this.velX <= 0) {
            if (this.velX < 0) {
                int leadingX = this.posX + (this.hitLeft << 10) + this.deltaX;
                int edge = map.scrollX;

                int trailingX = this.posX + (this.hitRight << 10) + this.deltaX;
                if (leadingX <= edge && trailingX > edge) {
                    // For example, with scrollX 100 px, posX 110 px, hitLeft -8 and deltaX -5 px
                    // the left edge would reach 97 px, so deltaX becomes (100 + 8 - 110) px = -2
                    // px.
                    this.deltaX = map.scrollX - (this.hitLeft << 10) - this.posX;
                    onHitLeftWall();
                    return true;
                }
            }
        } else {
            int leadingX = this.posX + (this.hitRight << 10) + this.deltaX;
            int edge = 327680 + map.scrollX;

            int trailingX = this.posX + (this.hitLeft << 10) + this.deltaX;
            if (leadingX >= edge && trailingX < edge) {
                this.deltaX = 327680 + map.scrollX - (this.hitRight << 10) - this.posX;
                onHitRightWall();
                return true;
            }
        }
        if (this.velY < 0 && this.posY + (this.hitTop << 10) + this.deltaY <= map.scrollY) {
            this.deltaY = map.scrollY - (this.hitTop << 10) - this.posY;
            onHitCeiling();
            return true;
        }

        return false;
    }

    public final boolean isFrameEnded() {
        return this.frameEnded;
    }

    /**
     * Same fully-inside test as checkInView, without changing enteredLockedView.
     */
    public final boolean isInScreen() {
        GameView view = this.world.getView();
        int right = 327680 + view.scrollX;
        int left = view.scrollX;
        if ((this.posX >> 10) + this.hitLeft < left >> 10 || (this.posX >> 10) + this.hitRight > right >> 10) {
            return false;
        }
        return true;
    }

    /**
     * onLeave skips recording an actor in removedSpawns when this is true.
     */
    public final boolean isSpawnedAfterStart() {
        return this.spawnId >= StageManager.spriteCount;
    }

    public final Hero getHero() {
        return StageManager.getPlayer();
    }

    protected final int getWaitCounter() {
        return this.waitCounter;
    }

    /**
     * A resting actor returns posY. Otherwise this probes downward from the next position in
     * half-cell steps, with the landing scan's tile list, and returns the cell row in fixed point.
     */
    public final int getGroundY() {
        if (this.atRest) {
            return this.posY;
        }
        this.blockedTypes = blockingTiles;
        TileMap map = this.world.getTileMap();
        int cellSize = this.world.getTileMap().cellWidth;
        // The half-cell step size comes from cellWidth and is used for the vertical walk as well.
        int cellX = (this.posX + this.velX) >> 10;
        int cellY = (this.posY + this.velY) >> 10;
        while (true) {
            // The tile is read before the step, so the returned row is that of the point half a
            // cell below the hit: with 16 px cells, a start at 37 px and a solid tile at 45 px, it
            // returns row 48. blockedTypes is left at blockingTiles afterwards.
            int tile = map.getCell(cellX, cellY);
            cellY += (cellSize >> 1);
            if (isSolidTile(tile)) {
                return (cellY / cellSize * cellSize) << 10;
            }
        }
    }

    public final void faceRight() {
        this.dirState = 1;
    }

    public final void faceLeft() {
        this.dirState = -1;
    }

    public final int getDirState() {
        return this.dirState;
    }

    /**
     * Counts waitCounter down only while StageManager.eventCode is 0 and reports true once it
     * drops below 0, so setWaitTime(3) gives true on the fourth call. With any other eventCode it
     * does not count and is true only at exactly 0.
     */
    protected final boolean isWaitOver() {
        if (StageManager.eventCode == 0) {
            this.waitCounter = this.waitCounter - 1;
            if (this.waitCounter < 0) {
                return true;
            }
            return false;
        }
        if (this.waitCounter == 0) {
            return true;
        }
        return false;
    }

    /**
     * Same counting rule as isWaitOver, applied to cooldownTimer.
     */
    protected final boolean isCooldownOver() {
        if (StageManager.eventCode == 0) {
            this.cooldownTimer = this.cooldownTimer - 1;
            if (this.cooldownTimer < 0) {
                return true;
            }
            return false;
        }
        if (this.cooldownTimer == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 while moving down, without touching gravity. Otherwise it scans the same narrowed
     * columns as the groundMode 1 ceiling check, first for solidTileMask tiles (returns 2, leaving
     * deltaY and blockedTypes as they are), then for tiles 1 and 10 (snaps the top below the cell,
     * sets gravity 5120, returns 1). With neither, gravity returns to fallAccel.
     */
    protected int findCeiling() {
        if (this.deltaY > 0) {
            return 0;
        }
        int cellW = this.tileMap.cellWidth;
        int cellH = this.tileMap.cellHeight;
        int startX = ((this.posX + this.deltaX >> 10) + this.hitLeft + 2) / cellW * cellW;
        int endX = ((this.posX + this.deltaX >> 10) + this.hitRight - 2) / cellW * cellW;
        int startRow = ((this.posY >> 10) + this.hitTop) / cellH * cellH;
        int endRow = ((this.posY + this.deltaY >> 10) + this.hitTop) / cellH * cellH;
        int[] ceilingResult = new int[]{0};
        this.blockedTypes = solidTileMask;
        int x = startX;
        while (x <= endX) {
            if (scanLine(x, startRow, x, endRow, 0, -cellH, ceilingResult)) {
                return 2;
            }
            x += cellW;
        }
        this.blockedTypes = null;
        x = startX;
        while (x <= endX) {
            if (scanLine(x, startRow, x, endRow, 0, -cellH, ceilingResult)) {
                this.velY = 0;
                this.gravity = 5120;
                this.deltaY = (((ceilingResult[0] + cellH) + 1) << 10) - (this.posY + (this.hitTop << 10));
                return 1;
            }
            x += cellW;
        }
        this.gravity = this.fallAccel;
        return 0;
    }

    /**
     * Called by updatePhysics on a tick with no landing and no ceiling hit, in groundMode 0, 1 and
     * 2.
     */
    public void onFall() {
    }

    /**
     * The default update only cancels gravity and vertical velocity.
     */
    public void update() {
        this.gravity = 0;
        this.velY = 0;
    }

    /**
     * Hook that reset calls for type 77.
     */
    public void onStateEnter() {
    }

    /**
     * Edges are inclusive, so boxes that share only a border line still overlap: a hitbox ending
     * at x 20 meets a rectangle starting at 20. A zero-width or zero-height box on either side
     * never overlaps.
     */
    public final boolean overlapsRect(int rx1, int ry1, int rx2, int ry2) {
        if (this.hitLeft == this.hitRight) {
            return false;
        }
        if (this.hitTop == this.hitBottom) {
            return false;
        }
        if (rx1 == rx2) {
            return false;
        }
        if (ry1 == ry2) {
            return false;
        }

        int myLeft = (this.posX >> 10) + this.hitLeft;
        int myRight = (this.posX >> 10) + this.hitRight;
        int myTop = (this.posY >> 10) + this.hitTop;
        int myBottom = (this.posY >> 10) + this.hitBottom;
        if (myRight < rx1 || myLeft > rx2 || myBottom < ry1 || myTop > ry2) {

            return false;
        }
        return true;
    }

    /**
     * Called on a platform actor with a candidate rider: returns true and leaves the rider
     * standing on this actor's top after this actor's move, stopped and carried. carried is
     * cleared first, so a rider stays carried only while each call succeeds.
     */
    public final boolean landOn(Actor rider) {
        if (rider.carried && rider.deltaY > 0) {
            // A rider already carried and moving down is first moved onto this actor's top as it
            // will be after this actor's deltaY.
            rider.posY = this.posY + this.deltaY + (this.hitTop << 10) - (rider.hitBottom << 10);
        }

        rider.carried = false;

        // Rising riders and riders horizontally outside this hitbox are rejected.
        if (rider.deltaY < 0 || rider.velY < 0 || rider.posX + (rider.hitRight << 10) < this.posX + (this.hitLeft << 10) || rider.posX + (rider.hitLeft << 10) > this.posX + (this.hitRight << 10)) {

            return false;
        }
        int riderBottom = (rider.posY >> 10) + rider.hitBottom;
        int myTop = (this.posY >> 10) + this.hitTop;

        // The tolerance is twice the rider's fall this tick in pixels, at least 2: a 3 px fall
        // gives 6.
        int threshold = Math.max(Math.abs(rider.deltaY << 1 >> 10), 2);

        // The rider's bottom must lie within the tolerance of this top, and its next bottom must
        // reach the top.
        if (Math.abs(riderBottom - myTop) <= threshold && (rider.posY + rider.deltaY >> 10) + rider.hitBottom >= myTop) {
            rider.posY = this.posY + this.deltaY + (this.hitTop << 10) - (rider.hitBottom << 10);
            rider.stopMoving();
            rider.carried = true;

            return true;
        }
        return false;
    }

    /**
     * posY minus half of bottom, rounded toward zero: bottom 5 gives posY - 2.
     */
    public int getBottomY(int bottom) {
        return this.posY - (bottom << 1) / 4;
    }

    /**
     * Overrides the tile list until the next collision step replaces it.
     */
    protected final void setBlockingTiles(byte[] tiles) {
        this.blockedTypes = tiles;
    }

    /**
     * Called after a wall or view edge has stopped rightward movement, with deltaX already
     * shortened.
     */
    protected void onHitRightWall() {
    }

    /**
     * Called after a wall or view edge has stopped leftward movement, with deltaX already
     * shortened.
     */
    protected void onHitLeftWall() {
    }

    /**
     * Called on the hero when a stepMode-4 actor releases it.
     */
    public void onRespawn() {
    }

    /**
     * Called after a ceiling or the view top has stopped upward movement.
     */
    public void onHitCeiling() {
    }

    static {
        byte[] bt = new byte[2];
        bt[0] = 4;
        bt[1] = 9;
        bt = new byte[3];
        bt[0] = 1;
        bt[1] = 10;
        bt[2] = 2;
        // The landing list ends as tiles 1, 10 and 2.
        blockingTiles = bt;
        bt = new byte[1];
        bt[0] = 10;
        bt = new byte[1];
        bt[0] = 2;
    }
}
