/*
 * Drives several enemy types, picked by typeId, as per-tick state machines. update sends each tick
 * to a per-type branch, which steps through subState and subStep for sight, wander, approach,
 * attack, post-attack walk, hurt, knockdown and death. reset and load run the per-type init, then
 * resetSteering, then copy hitPoints into maxHitPoints. Blows arrive through attack, onStruck and
 * launch, which choose a hurt, block, counter or startDying path. holdTimer, nextDelay, the shared
 * streak counters and the beam fields carry values between the choice helpers and the update
 * branches, and render draws the type 49 beam that updateType49 moves.
 */
package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.TileMap;
import com.obvilio.render.ResourceLoader;

/**
 * Positions and speeds are in 1/1024 px (>> 10 converts them). The constructor ranges are
 * therefore 60 px attack, 100 px chase and alert, 120 px wide attack, 80 px back-off, 70 px look and 40
 * px pounce.
 */
public final class MonsterSprite extends FighterBase {

    /**
     * Type 26 only: attack raises it on each blow that passes canBeHit. The only writes are the
     * constructor's 0 and that increment, so reset and load do not clear it.
     */
    private int hitsTaken;
    /**
     * Type 47 only: below this horizontal distance (60 px) rollCoin chooses between the shot and
     * the lunge.
     */
    private int attackRange;
    /**
     * Type 47 only: at distances from attackRange up to but not including this one (100 px), the
     * choice goes straight to the shot.
     */
    private int chaseRange;
    /**
     * Type 49 only: within this horizontal distance (120 px) it chooses between shot and beam.
     * Substate 8 stops closing in once the player is inside it.
     */
    private int attackRangeWide;
    /**
     * Type 49 spacing countdown for substate 8. It is refilled to 5 each time subStep 1 makes the
     * next attack choice.
     */
    private int spacingTimer;
    /**
     * Type 49 substate 8 moves away from the player while isNearPlayer passes for this range (80
     * px).
     */
    private int backOffRange;
    /**
     * 1 when render should end the beam line at the player's x instead of beamTailX. updateType49
     * recomputes it on every tick the beam is active.
     */
    private int beamToPlayer;
    /**
     * 0 or 1; 1 while the type 49 beam exists. The beam is started only when this is 0, so one
     * sprite has at most one beam at a time.
     */
    private int beamActive;
    /**
     * Beam row in 1/1024 px, fixed at launch 15 px above posY. The hit test and render use this
     * row and the one above it.
     */
    private int beamY;
    /**
     * Per-tick movement of the beam head, signed by facing (28 px per tick at launch). A wall
     * ahead or a hit on the player sets it to 0.
     */
    private int beamSpeed;
    /**
     * Extra per-tick movement of the tail beyond beamSpeed, with the same sign (6 px at launch);
     * this is how the tail catches up with the head. Every beam start replaces the constructor's
     * 1024.
     */
    private int beamShrinkSpeed;
    /**
     * Types 31, 44 and 45: within this horizontal distance (70 px) the approach switches to the
     * dash attack.
     */
    private int lookRange;
    /**
     * Dash progress for types 31, 44 and 45. It is 0 before the first action end, 1 while holding
     * between type 45's two dashes, 2 during its second dash, and 3 only on the tick the attack
     * finishes.
     */
    private int dashPhase;
    /**
     * 1 while the dash pose is pinned to frame 2 between the two dashes of type 45.
     */
    private int charging;
    /**
     * Remaining post-attack steps for kind 1 sprites, drawn by pickBurst. The step phase ends once
     * it drops below 0.
     */
    private int burstCount;
    /**
     * Direction of the kind 1 post-attack walk: 0 gives negative velX, 1 positive.
     */
    private int burstDir;
    /**
     * pickBurst draws above this value send the walk in direction 0.
     */
    private int burstDirThreshold;
    /**
     * Remaining post-attack steps for sprites that are not kind 1, drawn by pickWalk.
     */
    private int walkSteps;
    /**
     * Direction from pickWalk: 0 gives negative velX, 1 positive.
     */
    private int walkDir;
    /**
     * Count of consecutive drawn true results. rollCoin and rollThreeInTen share it, so a streak
     * built by one limits the other.
     */
    private int trueStreak;
    /**
     * Count of consecutive drawn false results, shared by the two roll methods in the same way.
     */
    private int falseStreak;
    /**
     * Type 35: within this distance (40 px) it leaps even when its frameHitsPlayer test fails.
     */
    private int pounceRange;
    /**
     * Type 32: within this distance (100 px) it backs off (kind 1) or shoots.
     */
    private int alertRange;
    /**
     * Type 32 substate 8 tick count; the sprite returns to idle sight when it reaches 10.
     */
    private int idleTicks;
    /**
     * Idle countdown (20 down to -1) between rolls to start a wander walk, for types 31, 44, 45,
     * 47 and 49.
     */
    private int wanderRollTimer;
    /**
     * Walk countdown (40 down to -1) between rolls to stop walking, used by the walk updates of
     * types 31, 44, 45, 47 and 49.
     */
    private int idleRollTimer;

    /**
     * Leading end of the beam in 1/1024 px. It starts 15 px in front of posX on the facing side.
     */
    private int beamHeadX;
    /**
     * Trailing end of the beam. It starts 50 px behind the head and closes on it every tick.
     */
    private int beamTailX;
    /**
     * Type 37 block recovery step: 0 while holding the block pose, 1 while waiting before the next
     * choice.
     */
    private int blockStep;
    /**
     * Countdown with several uses, set by pickAttackTimer, startWindup and startLeapWindup: the
     * rest after an attack, the hold between type 45's dashes, or type 35's landing hold. The
     * start helpers zero it when they enter an attack substate.
     */
    private int holdTimer;
    /**
     * A random(10) draw that becomes the setWaitTime value before the post-attack walk or the next
     * choice.
     */
    private int nextDelay;
    /**
     * Horizontal distance at which updateIdleSight first sets visible: 320 px for most types, 120
     * px for type 35.
     */
    private int sightRange;
    /**
     * Type 36 swoop target x: 32 px past its own x on the player's side.
     */
    private int swoopX;
    /**
     * Type 36 swoop target y: 16 px above the ground under the sprite.
     */
    private int swoopY;
    /**
     * Type 36 spawn height, the y that substate 5 climbs back to.
     */
    private int startY;
    /**
     * Type 36 branch selector in update. 1 is the opening flight toward the player, 0 the patrol
     * and swoop. After init it is only ever set to 0.
     */
    private byte mode;
    /**
     * Type 31 family counter step in substate 7: 0 while holding the pose, 1 while waiting to
     * choose.
     */
    private int counterStep;
    /**
     * Type 26 health threshold for its second phase: half of its starting health, rounded down by
     * the shift.
     */
    private int halfHp;
    /**
     * What spawnIndex refers to: 1 is an entry of StageManager.sprites, 2 an active ChaseSprite.
     * releaseGrab reads it.
     */
    private int spawnType;
    /**
     * Index of the linked spawner, or -1 for none. setSpawnSource sets it, and reset and load
     * clear it to -1.
     */
    private int spawnIndex;

    /**
     * Sets the tuning values shared by all types. Per-spawn fields such as spawnIndex, sightRange
     * and hitPoints are left to reset or load.
     */
    public MonsterSprite(int type, Sprite sprite) {
        super(type, sprite);
        hitsTaken = 0;
        attackRange = 61440;
        chaseRange = 102400;
        attackRangeWide = 122880;
        spacingTimer = 5;
        backOffRange = 81920;
        beamToPlayer = 0;
        beamActive = 0;
        beamY = 0;
        beamSpeed = 0;
        beamShrinkSpeed = 1024;
        lookRange = 71680;
        dashPhase = 0;
        charging = 0;
        burstCount = 0;
        burstDir = 0;
        burstDirThreshold = 20;
        walkSteps = 0;
        walkDir = 0;
        trueStreak = 0;
        falseStreak = 0;
        pounceRange = 40960;
        alertRange = 102400;
        idleTicks = 0;
        wanderRollTimer = 20;
        idleRollTimer = 40;
    }

    /**
     * Shared by reset and load, so every type ends its init with the same steering values,
     * whatever its own init wrote.
     */
    private final void resetSteering() {
        stepMode = 0;
        phase = 1;
        airMode = 1;
        groundMode = 0;
    }

    /**
     * Only kind 1 reacts. When the player overlaps it and the key state reads 16, dialog spawnFlag
     * opens if the player is idle. The keys are then cleared whether or not it opened.
     */
    private void updateCaptured() {
        // While captured the sprite is held in place and its current action is set again each
        // tick; the dialog key test follows.
        velX = 0;
        setAction(stateIndex, true);
        Hero player = StageManager.getPlayer();
        // All three tests must pass, so kinds other than 1 ignore the key entirely.
        if (kind == 1
            && overlaps(player, 0)
            && stage.canvas.getLastKey() == 16) {
            if (player.isIdle()) {
                world.openDialog(spawnFlag);
            }
            stage.canvas.clearLastKey();
            stage.canvas.resetKeys();
        }
    }

    /**
     * Type 26 uses a flat 135 health, not calcHitPoints(135). halfHp is taken from that value: 135 >>
     * 1 = 67.
     */
    private void initType26() {
        hitPoints = 135;
        setSubState(0);
        setAction(0, false);
        // Type 26 falls under the base fall acceleration; substate 0 of update relies on that to
        // land and shake the view.
        gravity = fallAccel;
        cooldown = 0;
        skipUpdate = false;
        // Starts with visible false. Type 26's update never calls updateIdleSight, so onEvent is
        // where it becomes true.
        visible = false;
        halfHp = hitPoints >> 1;
        // 320 px, the same as the other types; type 26's update branch does not read it.
        sightRange = 327680;
        setWaitTime(0);
    }

    /**
     * Prepares type 47 for update: health from calcHitPoints(135), idle substate 0 with action 0,
     * normal gravity, hidden until updateIdleSight sees the player within 320 px, and no pending
     * wait.
     */
    private void initType47() {
        hitPoints = calcHitPoints(135);
        setSubState(0);
        setAction(0, false);
        gravity = fallAccel;
        cooldown = 0;
        skipUpdate = false;
        visible = false;
        sightRange = 327680;
        setWaitTime(0);
    }

    /**
     * AI for type 47. While StageManager.eventCode is nonzero and health remains, it stops and runs no AI.
     */
    private void updateType47() {
        if (StageManager.eventCode != 0
            && hitPoints > 0) {
            // stateIndex is assigned directly here, not through setState.
            stateIndex = 0;
            velX = 0;
            switch (StageManager.eventCode) {
                case 8:
                case 20:
                case 4:
                case 9:
                    break;
                default:
                    if (stateIndex != 0) {
                        setState(stateFlags | 0);
                    }
                    break;
            }
        } else {
            // The states label lets substate 6 leave the whole switch once subStep reaches 2.
            states: switch (subState) {
                // Substate 0 waits for the player to come into sight, then rolls to wander or
                // approach; see updateIdleSight.
                case 0:
                    updateIdleSight();
                    break;
                case 1:
                    // Substate 1 is the wander. subStep 0 watches for the player within 100 px and
                    // starts the approach, and the walk update runs on every tick of this substate
                    // whatever the subStep.
                    switch (subStep) {
                        case 0:
                            if (isNearVertical()
                                && isNearPlayer(102400)) {
                                startApproachType47();
                            }
                            break;
                    }
                    updateWalkType47();
                    break;
                case 2:
                    switch (subStep) {
                        case 0:
                            // Nearest band first. Under 60 px rollCoin picks the shot or the
                            // lunge; from 60 px to under 100 px it shoots; beyond that it keeps
                            // approaching while isNearPlayer(102400) holds, and otherwise goes
                            // back to wandering. Example: with the player 80 px away,
                            // isNear(61440) fails and isNearRange(102400) passes, so
                            // startShotType47 runs.
                            if (isNear(attackRange)
                                && isNearVertical()) {
                                if (rollCoin()) {
                                    startShotType47();
                                } else {
                                    startLunge();
                                }
                            } else if (isNearRange(chaseRange)
                                       && isNearVertical()) {
                                startShotType47();
                            } else if (isNearVertical()
                                       && isNearPlayer(102400)) {
                                // The approach keeps walk action 1 and reuses the walk update for
                                // its steps, its idle roll and its tile scan.
                                setAction(1, true);
                                updateWalkType47();
                            } else {
                                startWalkType47();
                            }
                            break;
                    }
                    break;
                case 3:
                    switch (subStep) {
                        case 0:
                            // The attack does not start while the walk shows frame 2 or 3, the
                            // frames on which updateWalkType47 sets speed; it waits for another frame.
                            if (frame == 2
                                || frame == 3);
                            else {
                                // For type 47, pickAttackTimer starts action 2, sets holdTimer to
                                // 1 + random(2) and draws nextDelay.
                                pickAttackTimer();
                                subStep++;
                            }
                            break;
                        case 1:
                            // The shot leaves when the attack action ends, and the sprite drops to
                            // action 0 at the same moment.
                            if (isFrameEnded()) {
                                // spawnSprite can return null; the attack then goes on without a
                                // shot.
                                Missile shot = (Missile) world.spawnSprite(80, -1);
                                if (shot != null) {
                                    StageManager.addSprite(shot);
                                    shot.mirrored = mirrored;
                                    if (shot.mirrored) {
                                        // The shot starts 40 px ahead of the sprite on its facing
                                        // side and 20 px above posY. It moves 8 px per tick with
                                        // no gravity and copies this sprite's enemyLevel.
                                        shot.posX = posX - 40960;
                                        shot.velX = -8192;
                                    } else {
                                        shot.posX = posX + 40960;
                                        shot.velX = 8192;
                                    }
                                    shot.posY = posY - 20480;
                                    shot.setState(20);
                                    shot.gravity = 0;
                                    shot.enemyLevel = enemyLevel;
                                    shot.airMode = 1;
                                }
                                setAction(0, false);
                            }
                            // Back in action 0, holdTimer counts the rest before the walk.
                            // nextDelay becomes the wait that walk starts with.
                            switch (stateIndex) {
                                case 0 : 
                                    holdTimer--;
                                    // Example: a holdTimer of 2 reads 1, 0 and -1 on three ticks
                                    // in action 0, and the third tick moves on.
                                    if (holdTimer < 0) {
                                        subStep++;
                                        // Kind 1 draws a burst and other kinds a pickWalk walk;
                                        // subStep 2 reads the matching counter.
                                        if (kind == 1) {
                                            pickBurst();
                                        } else {
                                            pickWalk();
                                        }
                                        // The walk restarts at frame 0, and the nextDelay wait
                                        // must run out before the first step.
                                        frame = 0;
                                        setWaitTime(nextDelay);
                                    }
                                    break;
                            }
                            // Contact damage is checked on every tick of subStep 1, both during
                            // the attack and during the rest. summonedBy 1 uses a calcAttackPower
                            // base of 575, any other value 0. The second argument is true when the
                            // sprite is not mirrored.
                            if (overlaps(StageManager.getPlayer(), 1)) {
                                if (summonedBy == 1) {
                                    StageManager.getPlayer().attack(calcAttackPower(575), mirrored ? false : true);
                                } else {
                                    StageManager.getPlayer().attack(calcAttackPower(0), mirrored ? false : true);
                                }
                                // Hitting the player clears this sprite's own hit counters.
                                hitState = 0;
                                groundHitCount = 0;
                                hitCount = 0;
                            }
                            break;
                        case 2:
                            // Kind 1 takes burstCount + 1 steps in the direction pickBurst chose;
                            // other kinds use walkSteps and walkDir from pickWalk. Each
                            // counter stops the walk once it drops below 0, so a draw of 0 still
                            // gives one step.
                            if (kind == 1) {
                                if (isWaitOver()) {
                                    if (burstDir == 0) {
                                        velX = -6144;
                                    } else {
                                        velX = 6144;
                                    }
                                    // clampToGround can zero the step at a ledge. The counter
                                    // still drops, so that step is spent standing still.
                                    clampToGround();
                                    setAction(1, false);
                                    burstCount--;
                                    if (burstCount < 0) {
                                        subStep++;
                                    }
                                }
                            } else if (isWaitOver()) {
                                if (walkDir == 0) {
                                    velX = -6144;
                                } else {
                                    velX = 6144;
                                }
                                clampToGround();
                                setAction(1, false);
                                walkSteps--;
                                if (walkSteps < 0) {
                                    subStep++;
                                }
                            }
                            break;
                        case 3:
                            // After the post-attack walk it chooses again. It first falls back to
                            // wandering when isNearPlayer(102400) fails, then uses the same
                            // distance bands as substate 2.
                            if (!isNearPlayer(102400)) {
                                startWalkType47();
                            } else if (isNear(attackRange)
                                       && isNearVertical()) {
                                if (rollCoin()) {
                                    subStep = 1;
                                    pickAttackTimer();
                                    startShotType47();
                                } else {
                                    subStep = 1;
                                    // The lunge windup is started before startLunge moves the
                                    // sprite into substate 7.
                                    startWindup();
                                    startLunge();
                                }
                            } else if (isNearRange(chaseRange)
                                       && isNearVertical()) {
                                subStep = 1;
                                pickAttackTimer();
                                startShotType47();
                            } else {
                                startApproachType47();
                            }
                            break;
                    }
                    break;
                case 4:
                    updateHurt();
                    break;
                case 5:
                    // updateKnockdown brings the sprite down after a launch, then either gets it
                    // up or starts the death blink.
                    updateKnockdown(6);
                    break;
                case 6:
                    switch (subStep) {
                        case 0:
                            // Action 12 is type 47's death pose. case 0 runs once and falls
                            // through into case 1, so the blink check below also runs on that
                            // first tick.
                            setAction(12, false);
                            subStep++;
                        case 1:
                            break;
                        default:
                            break states;
                    }
                    velX = 0;
                    // It leaves once blinkTimer reaches 0. With summonedBy 0 it drops loot;
                    // otherwise the spawner link is released first.
                    if (blinkTimer == 0) {
                        if (summonedBy == 0) {
                            onLeave();
                            dropLoot(dropTableIndex, lootComboMin, lootComboMax);
                        } else {
                            releaseGrab();
                            onLeave();
                        }
                        hitState = 0;
                    }
                    break;
                case 7:
                    // Substate 7 is the lunge. subStep 0 waits for a frame other than walk frames
                    // 2 and 3 and starts the windup, subStep 1 plays action 10 and rests, subStep
                    // 2 walks, and subStep 3 chooses again.
                    switch (subStep) {
                        case 0:
                            if (frame == 2
                                || frame == 3);
                            else {
                                startWindup();
                                subStep++;
                            }
                            break;
                        case 1:
                            if (isFrameEnded()) {
                                setAction(0, false);
                            }
                            // Frame 6 ends the lunge movement; frames 0 to 5 of action 10 are
                            // driven at 15 px per tick below.
                            if (frame == 6) {
                                velX = 0;
                            }
                            switch (stateIndex) {
                                case 0 : 
                                    holdTimer--;
                                    if (holdTimer < 0) {
                                        subStep++;
                                        if (kind == 1) {
                                            pickBurst();
                                        } else {
                                            pickWalk();
                                        }
                                        frame = 0;
                                        setWaitTime(nextDelay);
                                    }
                                    break;
                                case 10 : 
                                    // 15360 is 15 px per tick toward the facing side, set again on
                                    // each tick of frames 0 to 5.
                                    if (frame < 6) {
                                        if (mirrored) {
                                            velX = -15360;
                                        } else {
                                            velX = 15360;
                                        }
                                    }
                                    break;
                            }
                            // The ledge check runs after the lunge speed is set, so a lunge toward
                            // a missing floor cell has velX zeroed for that tick.
                            clampToGround();
                            if (overlaps(StageManager.getPlayer(), 1)) {
                                if (summonedBy == 1) {
                                    StageManager.getPlayer().attack(calcAttackPower(575), mirrored ? false : true);
                                } else {
                                    StageManager.getPlayer().attack(calcAttackPower(0), mirrored ? false : true);
                                }
                                hitState = 0;
                                groundHitCount = 0;
                                hitCount = 0;
                            }
                            break;
                        case 2:
                            if (kind == 1) {
                                if (isWaitOver()) {
                                    if (burstDir == 0) {
                                        velX = -6144;
                                    } else {
                                        velX = 6144;
                                    }
                                    clampToGround();
                                    setAction(1, false);
                                    burstCount--;
                                    if (burstCount < 0) {
                                        subStep++;
                                    }
                                }
                            } else if (isWaitOver()) {
                                if (walkDir == 0) {
                                    velX = -6144;
                                } else {
                                    velX = 6144;
                                }
                                clampToGround();
                                setAction(1, false);
                                walkSteps--;
                                if (walkSteps < 0) {
                                    subStep++;
                                }
                            }
                            break;
                        case 3:
                            // Same choice as subStep 3 of substate 3, apart from the subStep
                            // values it presets.
                            if (!isNearPlayer(102400)) {
                                startWalkType47();
                            } else if (isNear(attackRange)
                                       && isNearVertical()) {
                                if (rollCoin()) {
                                    subStep = 0;
                                    pickAttackTimer();
                                    startShotType47();
                                } else {
                                    subStep = 0;
                                    startWindup();
                                    startLunge();
                                }
                            } else if (isNearRange(chaseRange)
                                       && isNearVertical()) {
                                subStep = 1;
                                pickAttackTimer();
                                startShotType47();
                            } else {
                                startApproachType47();
                            }
                            break;
                    }
                    break;
                case 8:
                    // The death fall after startDying put the sprite in substate 8.
                    updateDeathFall(6);
                    break;
                case 9:
                    updateCaptured();
                    break;
            }
        }
    }

    /**
     * Stops horizontal movement, starts a wait of 9 + random(10) ticks and moves to the next
     * subStep; type 36's substates 2 and 6 wait that time out there.
     */
    private void startEscape(int delay) {
        velX = 0;
        setWaitTime(ResourceLoader.random(10) + 9);
        subStep++;
    }

    /**
     * Enters the wander substate with action 1 and runs one walk tick at once, so movement and the
     * tile scan begin on the same tick.
     */
    private void startWalkType47() {
        setAction(1, false);
        setSubState(1);
        updateWalkType47();
    }

    /**
     * Each type enters its hit substate only once, and grantReward runs only on that entry. Types
     * 32 and 35 skip it when summonedBy is not 0 (spawned by a boss). The wait is raised to at least
     * 6 ticks and never shortened.
     */
    private final void startDying(int hitPower) {
        // Each target substate is the one whose update branch runs that type's death fall:
        // updateDeathFall for most types, updateDeathFallType36 for 36, and substate 8's
        // frame-ended checks for 37. Types not listed, such as 26, are left as they are.
        switch (typeId) {
            case 31 : 
            case 44 : 
            case 45 : 
                if (subState != 8) {
                    setSubState(8);
                    grantReward();
                }
                // updateHitState and reactToHit run on every call, not only on entry, so later
                // blows during the fall still get the hit reaction.
                updateHitState(hitPower);
                reactToHit(hitPower);
                if (getWaitCounter() <= 6) {
                    setWaitTime(6);
                }
                break;
            case 32 : 
                if (subState != 7) {
                    setSubState(7);
                    if (summonedBy == 0) {
                        grantReward();
                    }
                }
                updateHitState(hitPower);
                reactToHit(hitPower);
                if (getWaitCounter() <= 6) {
                    setWaitTime(6);
                }
                break;
            case 34 : 
                if (subState != 7) {
                    setSubState(7);
                    grantReward();
                }
                updateHitState(hitPower);
                reactToHit(hitPower);
                if (getWaitCounter() <= 6) {
                    setWaitTime(6);
                }
                break;
            case 35 : 
                if (subState != 8) {
                    setSubState(8);
                    if (summonedBy == 0) {
                        grantReward();
                    }
                }
                updateHitState(hitPower);
                reactToHit(hitPower);
                if (getWaitCounter() <= 6) {
                    setWaitTime(6);
                }
                break;
            case 36 : 
                if (subState != 11) {
                    setSubState(11);
                    grantReward();
                }
                // Type 36 only adds state 8 to stateFlags here; it gets no hit state, reaction or
                // wait.
                setState(stateFlags | 8);
                break;
            case 37 : 
                if (subState != 8) {
                    setSubState(8);
                    grantReward();
                }
                // State 4 is one of the two states that type 37's substate 8 waits on to land.
                setState(stateFlags | 4);
                break;
            case 49 : 
                if (subState != 9) {
                    setSubState(9);
                    grantReward();
                }
                updateHitState(hitPower);
                reactToHit(hitPower);
                if (getWaitCounter() <= 6) {
                    setWaitTime(6);
                }
                break;
            case 47 : 
                if (subState != 8) {
                    setSubState(8);
                    grantReward();
                }
                updateHitState(hitPower);
                reactToHit(hitPower);
                if (getWaitCounter() <= 6) {
                    setWaitTime(6);
                }
                break;
        }
    }

    /**
     * Speed is set only on walk frames 2 and 3, so the sprite moves in steps. idleRollTimer runs from
     * 40 to -1, so every 41 calls rollWalkToggle may send it back to idle.
     */
    private void updateWalkType47() {
        switch (frame) {
            case 2 : 
            case 3 : 
                // 6 px per tick on frames 2 and 3; other frames leave velX as it already is.
                setSpeedX(6144);
                break;
        }
        idleRollTimer--;
        if (idleRollTimer < 0) {
            // For type 47, rollWalkToggle returns true on a random(2) draw other than 0.
            if (rollWalkToggle()) {
                setAction(0, false);
                setSubState(0);
                velX = 0;
            }
            idleRollTimer = 40;
        }
        scanTiles();
    }

    private void startApproachType47() {
        setSubState(2);
        setAction(1, true);
    }

    /**
     * Stops and enters substate 3 with holdTimer 0. The real hold is set by pickAttackTimer once
     * subStep 0 sees a frame other than 2 or 3.
     */
    private void startShotType47() {
        velX = 0;
        setSubState(3);
        holdTimer = 0;
    }

    /**
     * Enters type 47's lunge substate 7 standing still, with holdTimer 0.
     */
    private void startLunge() {
        velX = 0;
        setSubState(7);
        holdTimer = 0;
    }

    /**
     * Starts action 10, which carries the lunge movement. Sets a rest of 1 + random(2) ticks after
     * it and a random(10) wait before the next walk.
     */
    private void startWindup() {
        setAction(10, true);
        holdTimer = ResourceLoader.random(2) + 1;
        nextDelay = ResourceLoader.random(10);
    }

    private void releaseGrab() {
        // Nothing happens without a link: reset and load set spawnIndex to -1, and only
        // setSpawnSource gives it another value.
        if (spawnIndex != -1) {
            switch (spawnType) {
                case 1 : 
                    // For spawnType 1, the stored sprite is marked initialized again and moved to
                    // this sprite's position at the moment this sprite leaves.
                    StageManager.sprites[spawnIndex].initialized = true;
                    StageManager.sprites[spawnIndex].posX = posX;
                    StageManager.sprites[spawnIndex].posY = posY;
                    break;
                case 2 : {
                    // The linked ChaseSprite may be gone, so null is checked.
                    ChaseSprite chase = (ChaseSprite) StageManager.getActiveSprite(spawnIndex);
                    if (chase != null) {
                        chase.burstCount--;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Same setup as initType47, for type 49.
     */
    private void initType49() {
        hitPoints = calcHitPoints(135);
        setSubState(0);
        setAction(0, false);
        gravity = fallAccel;
        cooldown = 0;
        skipUpdate = false;
        visible = false;
        sightRange = 327680;
        setWaitTime(0);
    }

    /**
     * AI for type 49, with the same freeze rule as updateType47. The beam advance after the switch
     * runs every tick on which the AI runs, whatever the substate.
     */
    private void updateType49() {
        if (StageManager.eventCode != 0
            && hitPoints > 0) {
            // The beam code sits in the else branch, so the beam does not move during the freeze.
            stateIndex = 0;
            velX = 0;
            if (stateIndex != 0) {
                setState(stateFlags | 0);
            }
        } else {
            states: switch (subState) {
                case 0:
                    updateIdleSight();
                    break;
                case 1:
                    // The same wander rule as type 47, using the type 49 walk update.
                    switch (subStep) {
                        case 0:
                            if (isNearVertical()
                                && isNearPlayer(102400)) {
                                startApproachType49();
                            }
                            break;
                    }
                    updateWalkType49();
                    break;
                case 2:
                    switch (subStep) {
                        case 0:
                            // Within 120 px, rollThreeInTen picks the shot (substate 3) on its
                            // 3-in-10 draws and the beam (substate 7) otherwise, with the streak
                            // limits applied.
                            if (isNearTarget(attackRangeWide)
                                && isNearVertical()) {
                                if (rollThreeInTen()) {
                                    startShotType49();
                                } else {
                                    startBeam();
                                }
                            } else if (isNearVertical()
                                       && isNearPlayer(102400)) {
                                setAction(1, true);
                                updateWalkType49();
                            } else {
                                startWalkType49();
                            }
                            break;
                    }
                    break;
                case 3:
                    // Substate 3 is type 49's close attack. subStep 0 starts action 2 off walk
                    // frames 2 and 3. subStep 1 deals contact damage, fires a shot on frame 11,
                    // and when the action ends moves to spacing substate 8 with action 10.
                    switch (subStep) {
                        case 0:
                            if (frame == 2
                                || frame == 3);
                            else {
                                pickAttackTimer();
                                subStep++;
                            }
                            break;
                        case 1:
                            if (isFrameEnded()) {
                                // Unlike type 47 there is no rest countdown; the spacing substate
                                // takes its place.
                                setSubState(8);
                                setAction(10, false);
                            }
                            if (overlaps(StageManager.getPlayer(), 1)) {
                                StageManager.getPlayer().attack(calcAttackPower(0), !mirrored);
                                hitState = 0;
                                groundHitCount = 0;
                                hitCount = 0;
                            }
                            switch (stateIndex) {
                                case 2 : 
                                    switch (frame) {
                                        // The shot is spawned while frame 11 of action 2 shows. It
                                        // uses Missile state 21 and the same placement as type
                                        // 47's: 40 px ahead, 20 px up, 8 px per tick.
                                        case 11 : {
                                            Missile shot = (Missile) world.spawnSprite(80, -1);
                                            if (shot != null) {
                                                StageManager.addSprite(shot);
                                                shot.mirrored = mirrored;
                                                if (shot.mirrored) {
                                                    shot.posX = posX - 40960;
                                                    shot.velX = -8192;
                                                } else {
                                                    shot.posX = posX + 40960;
                                                    shot.velX = 8192;
                                                }
                                                shot.posY = posY - 20480;
                                                shot.setState(21);
                                                shot.gravity = 0;
                                                shot.airMode = 1;
                                                shot.enemyLevel = enemyLevel;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                            }
                            break;
                    }
                    break;
                case 4:
                    updateHurt();
                    break;
                case 5:
                    updateKnockdown(6);
                    break;
                case 6:
                    // Action 14 is type 49's death pose. case 0 falls through, so the blink check
                    // also runs on the first tick.
                    switch (subStep) {
                        case 0:
                            setAction(14, false);
                            subStep++;
                        case 1:
                            break;
                        default:
                            break states;
                    }
                    velX = 0;
                    if (blinkTimer == 0) {
                        // Type 49 releases its link and leaves without calling dropLoot.
                        releaseGrab();
                        onLeave();
                        hitState = 0;
                    }
                    break;
                case 7:
                    switch (subStep) {
                        case 0:
                            if (frame == 2
                                || frame == 3);
                            else {
                                // Action 13 carries the beam shot, which is launched on its frame
                                // 10 below.
                                setAction(13, true);
                                holdTimer = ResourceLoader.random(1) + 1;
                                nextDelay = ResourceLoader.random(10);
                                subStep++;
                            }
                            break;
                        case 1:
                            if (isFrameEnded()) {
                                // As with the shot, the end of the beam action moves the sprite on
                                // to the spacing substate while the beam itself keeps flying.
                                setSubState(8);
                                setAction(10, false);
                            }
                            if (overlaps(StageManager.getPlayer(), 1)) {
                                // Body contact during the beam action hurts the player but, unlike
                                // the shot substate, leaves this sprite's hit counters alone.
                                StageManager.getPlayer().attack(calcAttackPower(0), !mirrored);
                            }
                            switch (stateIndex) {
                                case 13 : 
                                    switch (frame) {
                                        case 10 : 
                                            // start the beam from the muzzle
                                            if (beamActive == 0) {
                                                if (mirrored) {
                                                    // Mirrored: the head starts 15 px left of posX and
                                                    // the tail 50 px to its right, both moving left.
                                                    // Otherwise it is the same to the right.
                                                    beamHeadX = posX - 15360;
                                                    beamTailX = beamHeadX + 51200;
                                                    beamSpeed = -28672;
                                                    beamShrinkSpeed = -6144;
                                                } else {
                                                    beamHeadX = posX + 15360;
                                                    beamTailX = beamHeadX - 51200;
                                                    beamSpeed = 28672;
                                                    beamShrinkSpeed = 6144;
                                                }
                                                beamY = posY - 15360;
                                                beamActive = 1;
                                            }
                                            break;
                                    }
                                    break;
                            }
                            break;
                    }
                    break;
                case 8:
                    // It keeps the player between 80 px (backOffRange) and 120 px (attackRangeWide)
                    // away. Nearer, it backs off; farther, it closes in at 5 px per tick; in
                    // between, it holds still. Facing is reset toward the player first.
                    switch (subStep) {
                        case 0:
                            if (isNearVertical()) {
                                // A player at exactly the same x counts as being to the right.
                                if (StageManager.getPlayer().posX >= posX) {
                                    mirrored = false;
                                } else {
                                    mirrored = true;
                                }
                                if (isNearPlayer(backOffRange)) {
                                    if (mirrored) {
                                        velX = 5120;
                                    } else {
                                        velX = -5120;
                                    }
                                } else if (!isNearPlayer(attackRangeWide)) {
                                    if (mirrored) {
                                        velX = -5120;
                                    } else {
                                        velX = 5120;
                                    }
                                } else {
                                    velX = 0;
                                }
                            }
                            // The ledge check also runs when isNearVertical fails and velX keeps
                            // its previous value.
                            clampToGround();
                            // spacingTimer counts 5 down to -1, so the spacing step lasts 6 ticks
                            // before the next attack choice.
                            spacingTimer--;
                            if (spacingTimer < 0) {
                                subStep++;
                            }
                            break;
                        case 1:
                            spacingTimer = 5;
                            if (isNearTarget(attackRangeWide)
                                && isNearVertical()) {
                                if (rollThreeInTen()) {
                                    startShotType49();
                                } else {
                                    startBeam();
                                }
                            } else if (isNearVertical()
                                       && isNearPlayer(102400)) {
                                setAction(1, true);
                                updateWalkType49();
                            } else {
                                startWalkType49();
                            }
                            break;
                    }
                    break;
                case 9:
                    updateDeathFall(6);
                    break;
                case 10:
                    updateCaptured();
                    break;
            }
            // advance the beam; it ends at walls, off screen or when it hits the player
            if (beamActive == 1) {
                // The head moves by beamSpeed and the tail by beamSpeed + beamShrinkSpeed, so the tail
                // closes on the head by 6144 each tick. The gap starts at 51200 and reaches 2048
                // after 8 ticks (51200 - 8 * 6144 = 2048), which ends the beam. The tail keeps
                // closing even after a wall or a hit has set beamSpeed to 0, so a stopped beam
                // still shrinks to nothing.
                beamHeadX += beamSpeed;
                beamTailX += beamSpeed + beamShrinkSpeed;
                // Setting beamActive to 0 does not leave this block, so the wall, screen and hit
                // tests below still run once on the tick the beam ends.
                if (Math.abs(beamTailX - beamHeadX) <= 2048) {
                    beamActive = 0;
                }
                // This reads as (beamHeadX + beamSpeed) >> 10, because + binds tighter than >>, so
                // the wall test looks at the pixel the head will reach next tick. Once beamSpeed
                // is 0 the head stays where it is.
                if (isTileBlockedAt(beamHeadX + beamSpeed >> 10, beamY >> 10)) {
                    beamSpeed = 0;
                }
                // Which end is on the left depends on direction: moving right, the head has the
                // larger x. The beam ends only when the whole segment lies left of the camera or
                // starts more than 320 px right of the camera's left edge. 320 is also the width
                // passed to the graphics object in render.
                if (beamHeadX > beamTailX) {
                    if ((beamHeadX >> 10) - (world.getView().scrollX >> 10) < 0
                        || (beamTailX >> 10) - (world.getView().scrollX >> 10) > 320) {
                        beamActive = 0;
                    }
                } else if ((beamTailX >> 10) - (world.getView().scrollX >> 10) < 0
                        || (beamHeadX >> 10) - (world.getView().scrollX >> 10) > 320) {
                    beamActive = 0;
                }
                // This test uses this sprite's own velX, not the beam's speed. beamToPlayer only
                // changes what render draws: when it is 1, the beam is drawn to the player's x
                // instead of to beamTailX.
                if (velX > 0
                    && StageManager.getPlayer().posX > beamTailX) {
                    beamToPlayer = 1;
                } else if (velX < 0
                    && StageManager.getPlayer().posX < beamTailX) {
                    beamToPlayer = 1;
                } else {
                    beamToPlayer = 0;
                }
                // The hit box spans the beam from its smaller to its larger x, over rows beamY - 1
                // and beamY, the same two rows render draws. A hit zeroes beamSpeed, which freezes
                // the head while the tail keeps closing.
                if (beamHeadX > beamTailX) {
                    if (StageManager.getPlayer().overlapsRect(beamTailX >> 10, (beamY >> 10) - 1, beamHeadX >> 10, beamY >> 10)) {
                        beamSpeed = 0;
                        StageManager.getPlayer().attack(calcAttackPower(0), mirrored ? false : true);
                        hitState = 0;
                        groundHitCount = 0;
                        hitCount = 0;
                    }
                } else if (StageManager.getPlayer().overlapsRect(beamHeadX >> 10, (beamY >> 10) - 1, beamTailX >> 10, beamY >> 10)) {
                    beamSpeed = 0;
                    StageManager.getPlayer().attack(calcAttackPower(0), mirrored ? false : true);
                    hitState = 0;
                    groundHitCount = 0;
                    hitCount = 0;
                }
            }
        }
    }

    /**
     * Like startWalkType47, but with the slower type 49 walk.
     */
    private void startWalkType49() {
        setAction(1, false);
        setSubState(1);
        updateWalkType49();
    }

    /**
     * 2 px per tick on frames 2 and 3. The rest matches updateWalkType47, including the 41-tick
     * roll back to idle.
     */
    private void updateWalkType49() {
        switch (frame) {
            case 2 : 
            case 3 : 
                setSpeedX(2048);
                break;
        }
        idleRollTimer--;
        if (idleRollTimer < 0) {
            if (rollWalkToggle()) {
                setAction(0, false);
                setSubState(0);
                velX = 0;
            }
            idleRollTimer = 40;
        }
        scanTiles();
    }

    private void startApproachType49() {
        setSubState(2);
        setAction(1, true);
    }

    // stops horizontal movement when the next step has no floor cell
    private void clampToGround() {
        TileMap tiles = world.getTileMap();
        int cellWidth = world.getTileMap().cellWidth;
        int startX;
        int endX;
        // Only the leading edge is tested: hitLeft when moving toward negative x, hitRight when
        // moving toward positive x. Both are pixel offsets added after the shift.
        if (velX < 0) {
            // posX + velX >> 10 parses as (posX + velX) >> 10, the pixel column after this tick's
            // move. Example: posX 102400 (100 px), velX -6144 and hitLeft -8 give (96256 >> 10) -
            // 8 = 94 - 8 = 86.
            int tileX = posX + velX >> 10;
            startX = hitLeft + tileX;
            endX = (posX + velX >> 10) + hitLeft;
        } else if (velX > 0) {
            int tileX = posX + velX >> 10;
            startX = hitRight + tileX;
            endX = (posX + velX >> 10) + hitRight;
        } else {
            // A sprite with no horizontal speed needs no check.
            return;
        }
        // The row is also taken after this tick's vertical move.
        int tileY = posY + velY >> 10;
        // startX and endX come out equal, so the loop body runs once, for that single column.
        for (; startX <= endX; startX += cellWidth) {
            // A cell value of 0 counts as no floor and zeroes velX.
            if (tiles.getCell(startX, tileY) == 0) {
                velX = 0;
            }
        }
    }

    /**
     * Enters type 49's shot substate standing still; pickAttackTimer sets the real hold later.
     */
    private void startShotType49() {
        velX = 0;
        setSubState(3);
        holdTimer = 0;
    }

    /**
     * Same setup as the other types with a 135 base, for type 34.
     */
    private void initType34() {
        hitPoints = calcHitPoints(135);
        setSubState(0);
        setAction(0, false);
        gravity = fallAccel;
        cooldown = 0;
        skipUpdate = false;
        visible = false;
        sightRange = 327680;
        setWaitTime(0);
    }

    private boolean rollWalkToggle() {
        // The result is used in both directions: from idle, true starts a walk; while walking,
        // true stops it. Types 31, 44 and 45 return true on random(10) >= 3, types 47 and 49 on
        // random(2) != 0, and any other type returns false.
        boolean result = false;
        if (typeId == 31 || typeId == 44 || typeId == 45) {
            if (ResourceLoader.random(10) >= 3) {
                result = true;
            }
        } else if (typeId == 47 || typeId == 49) {
            if (ResourceLoader.random(2) != 0) {
                result = true;
            }
        }
        return result;
    }

    private void updateIdleSight() {
        switch (subStep) {
            case 0:
                // The sprite stands still until it notices the player. A sprite that is already
                // visible, for example after onEvent, skips the distance test.
                velX = 0;
                if (visible) {
                    subStep++;
                } else if (Math.abs(StageManager.getPlayer().posX - posX) < sightRange) {
                    // Only horizontal distance is compared. visible stays true until the next
                    // init, so the test is made at most once per spawn.
                    visible = true;
                    subStep++;
                }
                break;
            case 1:
                // Per-type behaviour starts only after the current wait runs out; the inits set
                // that wait to 0.
                if (isWaitOver()) {
                    switch (typeId) {
                        case 31 : 
                        case 44 : 
                        case 45 : 
                            // wanderRollTimer counts 20 down to -1, so the roll to wander happens
                            // every 21 ticks. A player within 100 px starts the approach and
                            // restarts the count.
                            wanderRollTimer--;
                            if (wanderRollTimer < 0) {
                                if (rollWalkToggle()) {
                                    startWalkType31();
                                }
                                wanderRollTimer = 20;
                            }
                            if (isNearVertical()
                                && isNearPlayer(102400)) {
                                startApproachType31();
                                wanderRollTimer = 20;
                            }
                            break;
                        // Types 32, 34, 35, 36 and 37 go straight into their walk or patrol once
                        // the wait is over, without any roll.
                        case 32 : 
                            startWalkType32();
                            break;
                        case 34 : 
                            startWalkType34();
                            break;
                        case 35 : 
                            startWalkType35();
                            break;
                        case 36 : 
                            startPatrolType36();
                            break;
                        case 37 : 
                            startWalkType37();
                            break;
                        case 47 : 
                            wanderRollTimer--;
                            if (wanderRollTimer < 0) {
                                if (rollWalkToggle()) {
                                    startWalkType47();
                                }
                                wanderRollTimer = 20;
                            }
                            if (isNearVertical()
                                && isNearPlayer(102400)) {
                                startApproachType47();
                                wanderRollTimer = 20;
                            }
                            break;
                        case 49 : 
                            wanderRollTimer--;
                            if (wanderRollTimer < 0) {
                                if (rollWalkToggle()) {
                                    startWalkType49();
                                }
                                wanderRollTimer = 20;
                            }
                            if (isNearVertical()
                                && isNearPlayer(102400)) {
                                startApproachType49();
                                wanderRollTimer = 20;
                            }
                            break;
                    }
                }
                break;
        }
    }

    private void startWalkType34() {
        setAction(1, false);
        setSubState(1);
        updateWalkType34();
    }

    private void startApproachType34() {
        setSubState(2);
        setAction(1, true);
    }

    /**
     * Starts attack action 2 and sets the hold. Types 31, 44 and 45 hold longest, 10 + random(2);
     * the others hold 1 plus a draw. Types without a case keep their action and holdTimer, but
     * nextDelay is still drawn.
     */
    private void pickAttackTimer() {
        switch (typeId) {
            case 31 : 
            case 44 : 
            case 45 : 
                setAction(2, true);
                holdTimer = ResourceLoader.random(2) + 10;
                break;
            case 32 : 
                setAction(2, true);
                holdTimer = ResourceLoader.random(2) + 1;
                break;
            case 34 : 
                setAction(2, true);
                holdTimer = ResourceLoader.random(1) + 1;
                break;
            case 35 : 
                setAction(2, true);
                holdTimer = ResourceLoader.random(1) + 1;
                break;
            case 37 : 
                setAction(2, true);
                holdTimer = ResourceLoader.random(2) + 1;
                break;
            case 49 : 
                setAction(2, true);
                holdTimer = ResourceLoader.random(2) + 1;
                break;
            case 47 : 
                setAction(2, true);
                holdTimer = ResourceLoader.random(2) + 1;
                break;
        }
        // Drawn on every call, after the hold, as the wait before the post-attack walk or choice.
        nextDelay = ResourceLoader.random(10);
    }

    private void returnToIdle() {
        // Puts a type back in idle substate 0 with action 0 and no horizontal speed;
        // updateIdleSight then waits out the drawn time. Types 31, 44 and 45 wait 5 + random(5),
        // the other listed types random(10). Types 26, 36 and 37 have no case, and type 37 uses
        // resetAfterAttack instead.
        switch (typeId) {
            case 31 : 
            case 44 : 
            case 45 : 
                setSubState(0);
                setAction(0, false);
                setWaitTime(ResourceLoader.random(5) + 5);
                velX = 0;
                break;
            case 32 : 
                setSubState(0);
                setAction(0, false);
                setWaitTime(ResourceLoader.random(10));
                velX = 0;
            case 35 : 
                setSubState(0);
                setAction(0, false);
                setWaitTime(ResourceLoader.random(10));
                velX = 0;
                break;
            case 34 : 
                setSubState(0);
                setAction(0, false);
                setWaitTime(ResourceLoader.random(10));
                velX = 0;
                break;
            case 49 : 
                setSubState(0);
                setAction(0, false);
                setWaitTime(ResourceLoader.random(10));
                velX = 0;
                break;
            case 47 : 
                setSubState(0);
                setAction(0, false);
                setWaitTime(ResourceLoader.random(10));
                velX = 0;
                break;
        }
    }

    private void updateHurt() {
        // On the ground (atRest or carried) this settles the hurt; in the air it only switches to
        // state 8 once the sprite falls.
        if (atRest
            || carried) {
            if (!keepSliding) {
                velX = 0;
            }
            if (paused) {
                paused = false;
            }
            // Once the cooldown is over the hit counters are cleared, even while the hurt
            // animation still plays.
            if (isCooldownOver()) {
                groundHitCount = 0;
                hitCount = 0;
                hitState = 0;
            }
            // The hurt ends only when both the wait and the animation are done.
            if (isWaitOver()
                && isFrameEnded()) {
                velX = 0;
                keepSliding = false;
                if (stateIndex == 9) {
                    returnToIdle();
                }
                // State 8 moves on to state 9 and stays in substate 4; any other state goes back
                // to idle.
                if (stateIndex == 8) {
                    setState(stateFlags | 9);
                } else {
                    returnToIdle();
                }
            } else if (isFrameEnded()) {
                // While the wait runs past the animation, frame is pinned to the last part of the
                // current state.
                frame = sprite.getPartCount(stateIndex) - 1;
            }
        } else if (velY >= 0
                   && isWaitOver()) {
            // velY >= 0 means it has stopped rising. The zero wait lets the grounded branch finish
            // as soon as the animation ends.
            setState(stateFlags | 8);
            setWaitTime(0);
        }
    }

    private void updateWalkType34() {
        // Type 34 moves 8 px per tick on frames 2 and 3 and stops on every other frame. The other
        // walks leave velX alone off those frames.
        switch (frame) {
            case 2 : 
            case 3 : 
                setSpeedX(8192);
                break;
            default : 
                setSpeedX(0);
                break;
        }
        scanTiles();
    }

    /**
     * Type 36 starts with gravity 0. startY records the spawn height that substate 5 climbs back
     * to. mode is 1 when the sprite arrives with stateIndex 5, and mode selects which branch of
     * update drives it.
     */
    private void initType36() {
        hitPoints = calcHitPoints(135);
        setSubState(0);
        faceLeft();
        gravity = 0;
        cooldown = 0;
        skipUpdate = false;
        visible = false;
        sightRange = 327680;
        setWaitTime(0);
        // startY is read from posY here, so the position must already be set when reset or load
        // reaches this init.
        startY = posY;
        mode = 0;
        if (stateIndex == 5) {
            mode = 1;
        }
    }

    private void startPatrolType36() {
        // Mode 0 patrols with action 2 and a 10-tick wait, after which substate 1 compares
        // heights. Mode 1 flies with action 5 and leaves the wait as it is.
        if (mode == 0) {
            setAction(2, false);
            setSpeedX(6144);
            setWaitTime(10);
        } else {
            setAction(5, false);
            setSpeedX(6144);
        }
        // Vertical speed is cleared so that a swoop or climb does not carry into the patrol.
        velY = 0;
        setSubState(1);
    }

    /**
     * On the last frame, the current time is stored in lootComboMax for dropLoot, and the sprite moves
     * on to substate 10.
     */
    private void updateDeathFallType36() {
        updateComboDropFlag();
        if (isFrameEnded()) {
            lootComboMax = world.peakCombo;
            velX = 0;
            setSubState(10);
            setAction(10, false);
        }
    }

    /**
     * Type 36's last step: once the action set by updateDeathFallType36 ends, it leaves and drops
     * loot with lootComboMin and lootComboMax.
     */
    private void updateDeathType36() {
        if (isFrameEnded()) {
            onLeave();
            dropLoot(dropTableIndex, lootComboMin, lootComboMax);
        }
    }

    /**
     * Enters type 49's beam substate 7 standing still; subStep 0 there starts action 13.
     */
    private void startBeam() {
        velX = 0;
        setSubState(7);
        holdTimer = 0;
    }

    private void initType37() {
        hitPoints = calcHitPoints(135);
        setSubState(0);
        setAction(0, false);
        gravity = fallAccel;
        cooldown = 0;
        skipUpdate = false;
        visible = false;
        sightRange = 327680;
        setWaitTime(0);
    }

    private void startWalkType37() {
        setAction(1, false);
        setSubState(1);
        updateWalkType37();
    }

    /**
     * 2 px per tick on frames 2 and 3. Type 37 has no roll back to idle while walking.
     */
    private void updateWalkType37() {
        switch (frame) {
            case 2 : 
            case 3 : 
                setSpeedX(2048);
                break;
        }
        scanTiles();
    }

    private void startApproachType37() {
        setSubState(2);
        setAction(1, true);
    }

    /**
     * Type 37's way back to idle: like returnToIdle with a random(10) wait, and it also clears the
     * hit counters.
     */
    private final void resetAfterAttack() {
        setSubState(0);
        setAction(0, false);
        setWaitTime(ResourceLoader.random(10));
        velX = 0;
        groundHitCount = 0;
        hitCount = 0;
        hitState = 0;
    }

    /**
     * Wander start shared by types 31, 44 and 45.
     */
    private void startWalkType31() {
        setAction(1, false);
        setSubState(1);
        updateWalkType31();
    }

    /**
     * Same as updateWalkType47, but at 2 px per tick (2048).
     */
    private void updateWalkType31() {
        switch (frame) {
            case 2 : 
            case 3 : 
                setSpeedX(2048);
                break;
        }
        idleRollTimer--;
        if (idleRollTimer < 0) {
            // For these types rollWalkToggle returns true on random(10) >= 3.
            if (rollWalkToggle()) {
                setAction(0, false);
                setSubState(0);
                velX = 0;
            }
            idleRollTimer = 40;
        }
        scanTiles();
    }

    private void startApproachType31() {
        setSubState(2);
        setAction(1, true);
    }

    private void initType35() {
        // resetSteering writes these four fields again after this init, with the same values.
        stepMode = 0;
        phase = 1;
        airMode = 1;
        groundMode = 0;
        hitPoints = calcHitPoints(135);
        // When isSpawnedAfterStart is true, the sprite starts in the walk substate with action 1
        // and skips the idle sighting step.
        if (!isSpawnedAfterStart()) {
            setSubState(0);
            setAction(0, false);
        } else {
            setSubState(1);
            setAction(1, false);
        }
        gravity = fallAccel;
        cooldown = 0;
        skipUpdate = false;
        visible = false;
        // 120 px, shorter than the 320 px sight of the other types.
        sightRange = 122880;
        setWaitTime(0);
    }

    private void startWalkType35() {
        setAction(1, false);
        setSubState(1);
        updateWalkType35();
    }

    private void updateWalkType35() {
        switch (frame) {
            case 2 : 
            case 3 : 
                setSpeedX(2048);
                break;
        }
        scanTiles();
    }

    private void startApproachType35() {
        setSubState(2);
        setAction(1, true);
    }

    /**
     * burstCount is random(40). The direction comes from the same draw: above burstDirThreshold (20) it
     * walks with negative velX, otherwise positive.
     */
    private void pickBurst() {
        burstCount = ResourceLoader.random(40);
        // Example: a draw of 25 gives burstDir 0 and 26 steps. A draw of 20 is not above 20, so it
        // gives burstDir 1 and 21 steps.
        if (burstCount > burstDirThreshold) {
            burstDir = 0;
        } else {
            burstDir = 1;
        }
    }

    private void pickWalk() {
        // The rollCoin result picks both length and direction. True walks random(20) + 1 steps
        // with negative velX; false walks random(30) + 1 steps with positive velX. This call also
        // moves the streak counters used by the attack choices.
        if (rollCoin()) {
            walkSteps = ResourceLoader.random(20);
            walkDir = 0;
        } else {
            walkSteps = ResourceLoader.random(30);
            walkDir = 1;
        }
    }

    /**
     * Returns true on a random(2) draw of 0, but caps runs of the same result. Once three drawn
     * trues in a row have happened (trueStreak > 2), the next call returns false without drawing;
     * three drawn falses force a true. The forced result resets its own counter without adding to
     * the other one, so a run can reach four.
     */
    private boolean rollCoin() {
        // Example: after three drawn trues trueStreak is 3, so the fourth call returns false
        // without a draw, sets trueStreak to 0 and leaves falseStreak at 0.
        boolean result = false;
        if (trueStreak > 2) {
            trueStreak = 0;
        } else if (falseStreak > 2) {
            falseStreak = 0;
            result = true;
        } else if (ResourceLoader.random(2) == 0) {
            trueStreak++;
            falseStreak = 0;
            result = true;
        } else {
            falseStreak++;
            trueStreak = 0;
        }
        return result;
    }

    /**
     * Same streak rule as rollCoin, but a drawn true needs random(10) < 3, i.e. a draw of 0,
     * 1 or 2.
     */
    private boolean rollThreeInTen() {
        // Example: if type 49 draws 5, 7 and 9, falseStreak reaches 3, so its next call returns
        // true without drawing and picks the shot over the beam.
        boolean result = false;
        if (trueStreak > 2) {
            trueStreak = 0;
        } else if (falseStreak > 2) {
            falseStreak = 0;
            result = true;
        } else if (ResourceLoader.random(10) < 3) {
            trueStreak++;
            falseStreak = 0;
            result = true;
        } else {
            falseStreak++;
            trueStreak = 0;
        }
        return result;
    }

    /**
     * Horizontal only and strict: a player exactly range away is not near. isCloseTo,
     * isNearTarget, isNearRange and isInRange make the same test.
     */
    private boolean isNear(int range) {
        return Math.abs(StageManager.getPlayer().posX - posX) < range;
    }

    /**
     * Enters type 35's strike substate 3 standing still.
     */
    private void startAttackType35() {
        velX = 0;
        setSubState(3);
        holdTimer = 0;
    }

    private boolean isCloseTo(int range) {
        return Math.abs(StageManager.getPlayer().posX - posX) < range;
    }

    private void initByType(int type) {
        // Only types 31, 44 and 45 get health here. Any other type passed in keeps its hitPoints
        // but still gets the shared idle setup below.
        switch (type) {
            case 31 : 
                hitPoints = calcHitPoints(135);
                break;
            case 44 : 
                hitPoints = calcHitPoints(135);
                break;
            case 45 : 
                hitPoints = calcHitPoints(135);
                break;
        }
        setSubState(0);
        setAction(0, false);
        gravity = fallAccel;
        cooldown = 0;
        skipUpdate = false;
        visible = false;
        sightRange = 327680;
        setWaitTime(0);
    }

    /**
     * Enters type 35's leap substate 7 standing still; subStep 0 there starts the windup.
     */
    private void startLeap() {
        velX = 0;
        setSubState(7);
        holdTimer = 0;
    }

    /**
     * AI for types 31, 44 and 45, with the same freeze rule as updateType47. variant only selects
     * the knock case, and all three cases make the same call.
     */
    private void updateType31(int variant) {
        if (StageManager.eventCode != 0
            && hitPoints > 0) {
            stateIndex = 0;
            velX = 0;
            if (stateIndex != 0) {
                setState(stateFlags | 0);
            }
        } else {
            switch (subState) {
                case 0:
                    updateIdleSight();
                    break;
                case 1:
                    switch (subStep) {
                        case 0:
                            // Type 31 approaches only when within 8 px or overlapping. Types 44
                            // and 45 also approach from up to 100 px.
                            if (isNearVertical()) {
                                if (!isNearPlayer(8192)
                                    && !overlaps(StageManager.getPlayer(), 0)) {
                                    if ((typeId == 44 || typeId == 45)
                                        && isNearPlayer(102400)) {
                                        startApproachType31();
                                    }
                                } else {
                                    startApproachType31();
                                }
                            }
                            break;
                    }
                    updateWalkType31();
                    break;
                case 2:
                    switch (subStep) {
                        case 0:
                            // Inside 70 px it enters the dash substate directly, with holdTimer 0
                            // until pickAttackTimer sets 10 + random(2).
                            if (isNearTarget(lookRange)
                                && isNearVertical()) {
                                velX = 0;
                                setSubState(3);
                                holdTimer = 0;
                            } else if (isNearVertical()
                                       && isNearPlayer(102400)) {
                                setAction(1, true);
                                updateWalkType31();
                            } else {
                                startWalkType31();
                            }
                            break;
                    }
                    break;
                // Substate 3 is the dash. subStep 0 starts action 2 off walk frames 2 and 3.
                // subStep 1 plays one dash (types 31 and 44) or two (type 45) and then rests.
                // subStep 2 is the post-attack step, and subStep 3 chooses again.
                case 3:
                    switch (subStep) {
                        case 0:
                            if (frame == 2
                                || frame == 3);
                            else {
                                pickAttackTimer();
                                subStep++;
                            }
                            break;
                        case 1:
                            // While charging is 1, frame is held at 2, so the pose holds between
                            // dashes.
                            if (charging == 1) {
                                frame = 2;
                            }
                            // Frame 4 launches the dash at 35 px per tick toward the facing side,
                            // and frame 6 stops it.
                            if (frame == 4) {
                                if (mirrored) {
                                    velX = -35840;
                                } else {
                                    velX = 35840;
                                }
                            }
                            if (frame == 6) {
                                velX = 0;
                            }
                            clampToGround();
                            // Contact damage counts only on frames 4 to 6, the moving part of the
                            // dash.
                            if (frame >= 4
                                && frame <= 6
                                && overlaps(StageManager.getPlayer(), 1)) {
                                switch (variant) {
                                    case 31 : 
                                        StageManager.getPlayer().attack(calcAttackPower(0), !mirrored);
                                        break;
                                    case 44 : 
                                        StageManager.getPlayer().attack(calcAttackPower(0), !mirrored);
                                        break;
                                    case 45 : 
                                        StageManager.getPlayer().attack(calcAttackPower(0), !mirrored);
                                        break;
                                }
                                hitState = 0;
                                this.groundHitCount = 0;
                                hitCount = 0;
                            }
                            // Example for type 45: the first action end raises dashPhase from 0 to
                            // 1, the hold below sets 2, and the next end raises it to 3. Types 31
                            // and 44 jump to 3 on the first end, so they dash once.
                            if (isFrameEnded()) {
                                if (dashPhase == 3);
                                else if (typeId == 31 || typeId == 44) {
                                    dashPhase = 3;
                                } else {
                                    dashPhase++;
                                }
                            }
                            // After the first dash (phase 1), the pose is held on frame 2 until
                            // holdTimer runs out below.
                            if (isFrameEnded()
                                && dashPhase == 1) {
                                charging = 1;
                            }
                            // This runs after the increment on the same tick, so phase 3 is
                            // cleared to 0 at once and the sprite returns to action 0.
                            if (dashPhase == 3
                                && isFrameEnded()) {
                                dashPhase = 0;
                                setAction(0, false);
                            }
                            // Back in action 0, holdTimer counts the rest before the post-attack
                            // step. velX is held at 0 so the dash speed does not carry into the
                            // rest.
                            switch (stateIndex) {
                                case 0 : 
                                    holdTimer--;
                                    velX = 0;
                                    if (holdTimer < 0) {
                                        // subStep 2 begins with frame 0 and the nextDelay wait,
                                        // and kind 1 also draws its burst. Other kinds choose
                                        // again after the wait instead of walking.
                                        subStep++;
                                        frame = 0;
                                        setWaitTime(nextDelay);
                                        if (kind == 1) {
                                            pickBurst();
                                        }
                                    }
                                    break;
                            }
                            // When the hold ends, holdTimer is refilled with 10 + random(2) and
                            // the animation replays from frame 2. Phase 2 then waits for the
                            // second dash to finish.
                            if (dashPhase == 1) {
                                holdTimer--;
                                if (holdTimer < 0) {
                                    holdTimer = ResourceLoader.random(2) + 10;
                                    frame = 2;
                                    charging = 0;
                                    dashPhase = 2;
                                }
                            }
                            break;
                        case 2:
                            // Kind 1 walks its burst at 2 px per tick; other kinds wait, then make
                            // the same choice as subStep 3.
                            if (kind == 1) {
                                if (isWaitOver()) {
                                    if (burstDir == 0) {
                                        velX = -2048;
                                    } else {
                                        velX = 2048;
                                    }
                                    clampToGround();
                                    setAction(1, false);
                                    burstCount--;
                                    if (burstCount < 0) {
                                        subStep++;
                                    }
                                }
                            } else if (isWaitOver()) {
                                if (!isNearPlayer(102400)) {
                                    startWalkType31();
                                } else if (isNearTarget(lookRange)
                                           && isNearVertical()) {
                                    // A new dash clears the dash state and returns to subStep 1,
                                    // skipping the frame check of subStep 0.
                                    subStep = 1;
                                    dashPhase = 0;
                                    charging = 0;
                                    pickAttackTimer();
                                } else {
                                    startApproachType31();
                                }
                            }
                            break;
                        case 3:
                            if (!isNearPlayer(102400)) {
                                startWalkType31();
                            } else if (isNearTarget(lookRange)
                                       && isNearVertical()) {
                                subStep = 1;
                                dashPhase = 0;
                                charging = 0;
                                pickAttackTimer();
                            } else {
                                startApproachType31();
                            }
                            break;
                    }
                    break;
                case 4:
                    updateHurt();
                    break;
                case 5:
                    updateKnockdown(6);
                    break;
                case 6:
                    // Substate 6 stands still until the death blink ends, then leaves and drops
                    // loot.
                    velX = 0;
                    if (blinkTimer == 0) {
                        onLeave();
                        dropLoot(dropTableIndex, lootComboMin, lootComboMax);
                        hitState = 0;
                    }
                    break;
                case 7:
                    // counterStep holds the pose until holdTimer runs out. It then waits nextDelay
                    // ticks and picks the next move, returning to 0.
                    switch (counterStep) {
                        case 0:
                            if (isFrameEnded()) {
                                holdTimer--;
                                if (holdTimer <= 0) {
                                    counterStep++;
                                    setWaitTime(nextDelay);
                                    setAction(0, false);
                                }
                            }
                            if (overlaps(StageManager.getPlayer(), 1)) {
                                StageManager.getPlayer().attack(calcAttackPower(0), mirrored ? false : true);
                                hitState = 0;
                                this.groundHitCount = 0;
                                hitCount = 0;
                            }
                            break;
                        case 1:
                            if (isWaitOver()) {
                                if (!isNearPlayer(102400)) {
                                    startWalkType31();
                                } else if (frameHitsPlayer(2, 4, 2)
                                           && isNearVertical()) {
                                    subStep = 1;
                                    pickAttackTimer();
                                    setSubState(3);
                                } else {
                                    startApproachType31();
                                }
                                counterStep = 0;
                            }
                            break;
                    }
                    break;
                case 8:
                    updateDeathFall(6);
                    break;
                case 9:
                    updateCaptured();
                    break;
            }
        }
    }

    /**
     * Starts action 10, the take-off of type 35's leap. Sets a landing hold of 1 + random(1) and a
     * random(10) wait for the walk afterward.
     */
    private void startLeapWindup() {
        setAction(10, true);
        holdTimer = ResourceLoader.random(1) + 1;
        nextDelay = ResourceLoader.random(10);
    }

    private boolean isNearTarget(int range) {
        return Math.abs(StageManager.getPlayer().posX - posX) < range;
    }

    /**
     * Type 32 uses a calcHitPoints base of 500 instead of 135.
     */
    private void initType32() {
        hitPoints = calcHitPoints(500);
        setSubState(0);
        setAction(0, false);
        gravity = fallAccel;
        cooldown = 0;
        skipUpdate = false;
        visible = false;
        sightRange = 327680;
        setWaitTime(0);
    }

    private boolean isNearRange(int range) {
        return Math.abs(StageManager.getPlayer().posX - posX) < range;
    }

    private void startWalkType32() {
        setAction(1, false);
        setSubState(1);
        updateWalkType32();
    }

    private boolean isInRange(int range) {
        return Math.abs(StageManager.getPlayer().posX - posX) < range;
    }

    /**
     * 2 px per tick on frames 2 and 3, with no roll back to idle.
     */
    private void updateWalkType32() {
        switch (frame) {
            case 2 : 
            case 3 : 
                setSpeedX(2048);
                break;
        }
        scanTiles();
    }

    private void updateKnockdown(int frames) {
        // Launch states 5 to 7 turn into fall state 8 when their animation ends.
        switch (stateIndex) {
            case 5 : 
            case 6 : 
            case 7 : 
                if (isFrameEnded()) {
                    setState(stateFlags | 8);
                }
                break;
            case 8 : 
                // On landing, a sprite with no health left records the combo range and starts the
                // death blink in substate 6. In either case it shows state 9 and spawns a Missile
                // at its own position, with state 1 and itself as target.
                if (atRest
                    || carried) {
                    if (hitPoints <= 0) {
                        lootComboMin = -1;
                        lootComboMax = world.peakCombo;
                        blinkTimer = defeatBlinkTicks;
                        setSubState(6);
                    }
                    velX = 0;
                    setState(stateFlags | 9);
                    Missile missile = (Missile) world.spawnSprite(80, -1);
                    if (missile != null) {
                        missile.posX = posX;
                        missile.posY = posY;
                        missile.setState(1);
                        missile.target = this;
                    }
                }
                break;
            case 9 : 
                velX = 0;
                if (isFrameEnded()) {
                    // State 9 is the get-up; when its animation ends, the sprite returns to idle.
                    returnToIdle();
                }
                break;
        }
    }

    private void startApproachType32() {
        setSubState(2);
        setAction(1, true);
    }

    /**
     * Airborne and falling, it shows state 8. Once the wait is over and it is on the ground, it
     * spawns a Missile aimed at itself, records the time in lootComboMax and starts the death blink.
     */
    private void updateDeathFall(int frames) {
        updateComboDropFlag();
        if (atRest
            || carried) {
            // On the ground it stops sliding; in the air it shows state 8 once it stops rising.
            velX = 0;
        } else if (velY >= 0) {
            setState(stateFlags | 8);
        }
        if (isWaitOver()) {
            // States 3, 4, 5 and 8 can start the blink once grounded; states 6 and 7 first turn
            // into 8 when they end.
            switch (stateIndex) {
                case 3 : 
                case 4 : 
                case 5 : 
                case 8 : 
                    if (atRest
                        || carried) {
                        velX = 0;
                        lootComboMax = world.peakCombo;
                        setState(stateFlags | 9);
                        Missile missile = (Missile) world.spawnSprite(80, -1);
                        if (missile != null) {
                            missile.posX = posX;
                            missile.posY = posY;
                            missile.setState(1);
                            missile.target = this;
                        }
                        // Each type's substate 6 waits for blinkTimer to reach 0 before the sprite
                        // leaves.
                        blinkTimer = defeatBlinkTicks;
                        setSubState(6);
                    }
                    break;
                case 6 : 
                case 7 : 
                    if (isFrameEnded()) {
                        setState(stateFlags | 8);
                    }
                    break;
            }
        }
    }

    /**
     * Enters type 32's shot substate standing still; onAttackStart uses it too.
     */
    private void startShotType32() {
        velX = 0;
        setSubState(3);
        holdTimer = 0;
    }

    /**
     * While isDefeated is true the strike is ignored. Types 36 and 37 skip reactToHit; the
     * others enter hurt substate 4 with state 6.
     */
    @Override
    public final void onStruck() {
        if (!isDefeated()) {
            // Damage comes first, and no branch below checks the resulting health.
            applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());
            switch (typeId) {
                case 31 : 
                case 44 : 
                case 45 : 
                    reactToHit(2);
                    setState(stateFlags | 6);
                    if (subState != 4) {
                        subState = 4;
                    }
                    velX = 0;
                    break;
                case 32 : 
                    reactToHit(2);
                    setState(stateFlags | 6);
                    if (subState != 4) {
                        subState = 4;
                    }
                    velX = 0;
                    break;
                case 34 : 
                    reactToHit(2);
                    setState(stateFlags | 6);
                    if (subState != 4) {
                        subState = 4;
                    }
                    velX = 0;
                    break;
                case 35 : 
                    reactToHit(2);
                    setState(stateFlags | 6);
                    if (subState != 4) {
                        subState = 4;
                    }
                    velX = 0;
                    break;
                case 36 : 
                    // mode must become 0 because only the mode 0 branch of update has a substate 9
                    // case for the stun.
                    mode = 0;
                    setState(stateFlags | 9);
                    velX = 0;
                    velY = 0;
                    setSubState(9);
                    break;
                case 37 : 
                    // Type 37 shows state 5 and enters its own hurt substate 4 without calling
                    // reactToHit.
                    setState(stateFlags | 5);
                    velX = 0;
                    setSubState(4);
                    break;
                case 47 : 
                    reactToHit(2);
                    setState(stateFlags | 6);
                    if (subState != 4) {
                        subState = 4;
                    }
                    velX = 0;
                    break;
                case 49 : 
                    reactToHit(2);
                    setState(stateFlags | 6);
                    if (subState != 4) {
                        subState = 4;
                    }
                    velX = 0;
                    break;
            }
        }
    }

    @Override
    public final void stopMoving() {
        super.stopMoving();
    }

    @Override
    public final void reset() {
        super.reset();
        // Defaults for a sprite with no spawn record: no spawner link, level 1 and no drop table,
        // the same as a short record in load.
        actionParam = 9;
        actionLatched = false;
        spawnIndex = -1;
        enemyLevel = 1;
        dropTableIndex = -1;
        switch (typeId) {
            case 26 : 
                initType26();
                break;
            case 31 : 
                initByType(31);
            case 44 : 
                initByType(44);
            case 45 : 
                initByType(45);
                break;
            case 32 : 
                initType32();
                break;
            case 34 : 
                initType34();
                break;
            case 35 : 
                initType35();
                break;
            case 36 : 
                initType36();
                break;
            case 37 : 
                initType37();
                break;
            case 47 : 
                initType47();
                break;
            case 49 : 
                initType49();
                break;
        }
        // Must follow the per-type init, which sets hitPoints before maxHitPoints copies it, and
        // whose steering values this call replaces.
        resetSteering();
        groundHitCount = 0;
        hitCount = 0;
        paused = false;
        maxHitPoints = hitPoints;
    }

    @Override
    public final void onEvent(int x, int y) {
        visible = true;
        // offsetX is the back-off counter of types 32 and 34, capped at 15, so an event lets them
        // back off again. Types 26 and 36 become visible but keep their substate.
        offsetX = 0;
        switch (typeId) {
            case 31 : 
            case 44 : 
            case 45 : 
                setSubState(0);
                break;
            case 32 : 
                setSubState(0);
                break;
            case 34 : 
                setSubState(0);
                break;
            case 35 : 
                setSubState(0);
                break;
            case 37 : 
                setSubState(0);
                break;
            case 47 : 
                setSubState(0);
                break;
            case 49 : 
                setSubState(0);
                break;
        }
    }

    @Override
    protected final void attack(int hitType, int hitX, int hitY, int power) {
        // Type 37 takes no damage here: its block test below decides, and it takes the damage only
        // when that test does not block.
        if (typeId != 37) {
            applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());
        }
        if (canBeHit()) {
            // At zero or less health every type except 26 goes to startDying; the attacker's side
            // does not change the call.
            if (hitPoints <= 0 && typeId != 26) {
                if (getHero().posX < posX) {
                    startDying(power);
                } else {
                    startDying(power);
                }
            } else {
                switch (typeId) {
                    case 26 : 
                        // Type 26 switches to substate 2 once health falls below half. With 135 at
                        // start, halfHp is 135 >> 1 = 67, so that happens at 66 or less. hitsTaken
                        // counts these hits for update, which ends the fight after 2 hits at
                        // zero health.
                        if (hitPoints < halfHp) {
                            setState(stateFlags | 1);
                            setSubState(2);
                        }
                        hitsTaken++;
                        break;
                    case 31 : 
                    case 44 : 
                    case 45 : 
                        // Types 31, 44 and 45 skip the reaction while already in hurt state 6 from
                        // onStruck; the damage above still applies.
                        if (stateIndex != 6) {
                            switch (hitType) {
                                // hitType 1 reacts and cancels any dash in progress.
                                case 1 : 
                                    updateHitState(power);
                                    reactToHit(power);
                                    charging = 0;
                                    dashPhase = 0;
                                    break;
                                default : 
                                    // Other hit types start a 20-tick cooldown. updateHitState
                                    // then decides between a full hurt and the two lighter
                                    // outcomes below.
                                    startCooldown(20);
                                    if (updateHitState(power)) {
                                        reactToHit(power);
                                        charging = 0;
                                        dashPhase = 0;
                                        setSubState(4);
                                    } else if (ResourceLoader.random(10) < 3) {
                                        // On a random(10) draw below 3 it counters from substate
                                        // 7, turning toward the player. -2147483638 is
                                        // Integer.MIN_VALUE + 10, state 10 with only the sign bit
                                        // added, and it is used when the player is to the left.
                                        setSubState(7);
                                        if (StageManager.getPlayer().posX < posX && !mirrored) {
                                            setState(-2147483638);
                                        } else if (StageManager.getPlayer().posX < posX && mirrored) {
                                            setState(-2147483638);
                                        } else if (StageManager.getPlayer().posX > posX && mirrored) {
                                            setState(10);
                                        } else if (StageManager.getPlayer().posX > posX && !mirrored) {
                                            setState(10);
                                        }
                                        velX = 0;
                                    } else {
                                        // Otherwise it flinches briefly: animation 3, a 3-tick
                                        // wait and the hurt substate, with the dash cancelled.
                                        playAnimation(3, true);
                                        setWaitTime(3);
                                        setSubState(4);
                                        charging = 0;
                                        dashPhase = 0;
                                        velX = 0;
                                    }
                                    if (hitState == 1) {
                                        reactToHit(power);
                                        if (countHit(power)) {
                                            subState = 11;
                                            setMotion(5, 8);
                                        }
                                        setSubState(4);
                                    }
                                    break;
                            }
                        }
                        break;
                    case 32 : 
                        // processHit is skipped while stateIndex is 6, but substate 4 is entered on
                        // every hit.
                        if (stateIndex != 6) {
                            processHit(hitType, 0, power, 3);
                        }
                        setSubState(4);
                        break;
                    case 34 : 
                        if (stateIndex != 6) {
                            processHit(hitType, 0, power, 3);
                        }
                        setSubState(4);
                        break;
                    case 35 : 
                        // A type 35 hit during the leap also zeroes both speeds, so the leap stops
                        // where it is.
                        if (subState == 7) {
                            velX = 0;
                            velY = 0;
                        }
                        if (stateIndex != 6) {
                            processHit(hitType, 0, power, 3);
                        }
                        setSubState(4);
                        break;
                    case 36 : 
                        // Type 36 falls into state 8 unless it is already in state 9, and goes to
                        // stun substate 9.
                        if (stateIndex != 9) {
                            setState(stateFlags | 8);
                        }
                        setSubState(9);
                        velX = 0;
                        velY = 0;
                        break;
                    case 37 : 
                        // While type 37 shows state 5 from a launch, further blows are ignored.
                        if (stateIndex != 5) {
                            switch (hitType) {
                                case 1 : 
                                    // hitType 1 makes type 37 react with state 4 and substate 4;
                                    // this path makes no applyDamage call.
                                    updateHitState(power);
                                    setState(stateFlags | 4);
                                    setSubState(4);
                                    velX = 0;
                                    break;
                                default : 
                                    // blocks blows that come from the side it faces
                                    if (mirrored && !StageManager.getPlayer().mirrored || !mirrored && StageManager.getPlayer().mirrored
                                            || mirrored && StageManager.getPlayer().mirrored && StageManager.getPlayer().posX + (StageManager.getPlayer().hitLeft << 10) <= posX
                                            || !mirrored && !StageManager.getPlayer().mirrored && StageManager.getPlayer().posX + (StageManager.getPlayer().hitRight << 10) >= posX) {
                                        // A block shows state 3 and uses substate 7, where
                                        // blockStep waits before the next choice.
                                        setSubState(7);
                                        setState(stateFlags | 3);
                                        velX = 0;
                                        break;
                                    }
                                    // Only a blow that is not blocked sets world.fighting.
                                    world.fighting = true;
                                    applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());
                                    if (updateHitState(power)) {
                                        reactToHit(power);
                                    }
                                    setState(stateFlags | 4);
                                    setSubState(4);
                                    if (hitState == 1) {
                                        reactToHit(power);
                                        if (countHit(power)) {
                                            subState = 11;
                                            setMotion(5, 8);
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                    case 47 : 
                        if (stateIndex != 6) {
                            processHit(hitType, 0, power, 3);
                        }
                        setSubState(4);
                        break;
                    case 49 : 
                        if (stateIndex != 6) {
                            processHit(hitType, 0, power, 3);
                        }
                        setSubState(4);
                        break;
                }
            }
        }
    }

    /**
     * Only type 49 draws extra, and only while a beam is active. Each pair of calls uses rows
     * beamY and beamY - 1, the rows the beam hit test covers.
     */
    @Override
    public final void render(Graphics graphics, int camX, int camY) {
        super.render(graphics, camX, camY);
        if (typeId == 49 && beamActive == 1) {
            graphics.setClip(0, 0, 320, 240);
            // 16777215 is 0xFFFFFF, white in the RGB form setColor takes.
            graphics.setColor(16777215);
            if (beamToPlayer == 1) {
                // Both lines start at the head. With beamToPlayer set, the far end is the player's
                // x instead of beamTailX.
                graphics.drawLine((beamHeadX >> 10) - camX, (beamY >> 10) - camY, (StageManager.getPlayer().posX >> 10) - camX, (beamY >> 10) - camY);
                graphics.drawLine((beamHeadX >> 10) - camX, (beamY >> 10) - 1 - camY, (StageManager.getPlayer().posX >> 10) - camX, (beamY >> 10) - 1 - camY);
            } else {
                graphics.drawLine((beamHeadX >> 10) - camX, (beamY >> 10) - camY, (beamTailX >> 10) - camX, (beamY >> 10) - camY);
                graphics.drawLine((beamHeadX >> 10) - camX, (beamY >> 10) - 1 - camY, (beamTailX >> 10) - camX, (beamY >> 10) - 1 - camY);
            }
        }
    }

    @Override
    public final void launch(boolean fromLeft, int pushX, int pushY) {
        // Damage is applied before any per-type reaction, for every type including 26.
        applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());
        switch (typeId) {
            case 31 : 
            case 44 : 
            case 45 : 
                // Knockback for types 31, 44 and 45 uses substate 5 with the push as speed.
                // fromLeft gives -2147483641 (Integer.MIN_VALUE + 7) and velX = pushX; otherwise
                // state 7 and velX = -pushX. A pushX of 0 keeps the current velX.
                setSubState(5);
                this.velY = pushY;
                if (fromLeft) {
                    setState(-2147483641);
                    if (pushX != 0) {
                        this.velX = pushX;
                    }
                    return;
                }
                setState(7);
                if (pushX != 0) {
                    this.velX = -pushX;
                }
                return;
            case 32 : 
                // Types 32, 34 and 35 follow the same scheme with state 5; -2147483643 is
                // Integer.MIN_VALUE + 5.
                setSubState(5);
                this.velY = pushY;
                if (fromLeft) {
                    setState(-2147483643);
                    if (pushX != 0) {
                        this.velX = pushX;
                    }
                    return;
                }
                setState(5);
                if (pushX != 0) {
                    this.velX = -pushX;
                }
                return;
            case 34 : 
                setSubState(5);
                this.velY = pushY;
                if (fromLeft) {
                    setState(-2147483643);
                    if (pushX != 0) {
                        this.velX = pushX;
                    }
                    return;
                }
                setState(5);
                if (pushX != 0) {
                    this.velX = -pushX;
                }
                return;
            case 35 : 
                setSubState(5);
                this.velY = pushY;
                if (fromLeft) {
                    setState(-2147483643);
                    if (pushX != 0) {
                        this.velX = pushX;
                    }
                    return;
                }
                setState(5);
                if (pushX != 0) {
                    this.velX = -pushX;
                }
                return;
            case 36 : 
                // Type 36 takes no knockback and goes to startDying(0) after the switch, whatever
                // its health.
                break;
            case 37 : 
                // At zero or less health, type 37 takes no knockback; both of its paths end in
                // startDying(0).
                if (hitPoints <= 0) {
                    if (getHero().posX >= this.posX) {
                        startDying(0);
                        return;
                    }
                    break;
                }
                // Type 37 takes knockback only when the player stands on the side it faces. A
                // mirrored sprite faces left, as the shot offsets elsewhere in this class show.
                // From the other side it gets the same substate 7 and state 3 response that attack
                // uses.
                if (StageManager.getPlayer().posX < this.posX && mirrored || StageManager.getPlayer().posX > this.posX && !mirrored) {
                    setSubState(5);
                    this.velY = pushY;
                    if (fromLeft) {
                        if (stateIndex != 5) {
                            setState(8);
                        } else {
                            // When the sprite is already in state 5, the state is set again and
                            // frame is restored, so the animation carries on.
                            int savedFrame = this.frame;
                            setState(5);
                            this.frame = savedFrame;
                        }
                        if (pushX != 0) {
                            this.velX = pushX;
                        }
                        return;
                    }
                    if (stateIndex != 5) {
                        setState(8);
                    } else {
                        int savedFrame = this.frame;
                        setState(5);
                        this.frame = savedFrame;
                    }
                    if (pushX != 0) {
                        this.velX = -pushX;
                    }
                    return;
                }
                setSubState(7);
                setState(stateFlags | 3);
                this.velX = 0;
                return;
            case 47 : 
                // Types 47 and 49 use the type 31 scheme with state 7.
                setSubState(5);
                this.velY = pushY;
                if (fromLeft) {
                    setState(-2147483641);
                    if (pushX != 0) {
                        this.velX = pushX;
                    }
                    return;
                }
                setState(7);
                if (pushX != 0) {
                    this.velX = -pushX;
                }
                return;
            case 49 : 
                setSubState(5);
                this.velY = pushY;
                if (fromLeft) {
                    setState(-2147483641);
                    if (pushX != 0) {
                        this.velX = pushX;
                    }
                    return;
                }
                setState(7);
                if (pushX != 0) {
                    this.velX = -pushX;
                }
                return;
            default : 
                // Other types, such as 26, only take the damage.
                return;
        }
        startDying(0);
    }

    @Override
    public final boolean load(byte[] data) {
        super.load(data);
        actionParam = 9;
        actionLatched = false;
        spawnIndex = -1;
        // data[7] to data[9] exist only when the record is at least 10 bytes; shorter records get
        // the same defaults reset uses. Java bytes are signed, so stored values above 127 read as
        // negative. Example: data[7] = 2 and data[9] = 3 give enemyLevel = 3 + random(3); data[9] = 0
        // gives enemyLevel = data[7].
        if (data.length >= 10) {
            int extra = data[9];
            enemyLevel = (extra != 0 ? ResourceLoader.random(extra) + 1 : extra) + data[7];
            dropTableIndex = data[8];
        } else {
            enemyLevel = 1;
            dropTableIndex = -1;
        }
        switch (typeId) {
            case 26 : 
                initType26();
                break;
            case 31 : 
                initByType(31);
            case 44 : 
                initByType(44);
            case 45 : 
                initByType(45);
                break;
            case 32 : 
                initType32();
                break;
            case 34 : 
                initType34();
                break;
            case 35 : 
                initType35();
                break;
            case 36 : 
                initType36();
                break;
            case 37 : 
                initType37();
                break;
            case 47 : 
                initType47();
                break;
            case 49 : 
                initType49();
                break;
        }
        // resetSteering runs after the per-type init and overwrites the steering fields that init
        // may have set. maxHitPoints is copied last, once hitPoints has been computed.
        resetSteering();
        maxHitPoints = hitPoints;
        this.groundHitCount = 0;
        hitCount = 0;
        paused = false;
        return true;
    }

    @Override
    protected final void onStall() {
        // onTileHit calls this on side 0. For every type except 36, it turns only in idle, walk or
        // approach (substates 0 to 2): it reverses velX, flips facing and sets walk action 1
        // again, keeping the frame so the stride is not restarted.
        switch (typeId) {
            case 31 : 
            case 44 : 
            case 45 : 
                switch (subState) {
                    case 0:
                    case 1:
                    case 2: {
                        velX = -velX;
                        mirrored = !mirrored;
                        int savedFrame = this.frame;
                        setAction(1, false);
                        this.frame = savedFrame;
                        break;
                    }
                }
                break;
            case 32 : 
                switch (subState) {
                    case 0:
                    case 1:
                    case 2: {
                        velX = -velX;
                        mirrored = !mirrored;
                        int savedFrame = this.frame;
                        setAction(1, false);
                        this.frame = savedFrame;
                        break;
                    }
                }
                break;
            case 34 : 
                switch (subState) {
                    case 0:
                    case 1:
                    case 2: {
                        velX = -velX;
                        mirrored = !mirrored;
                        int savedFrame = this.frame;
                        setAction(1, false);
                        this.frame = savedFrame;
                        break;
                    }
                }
                break;
            case 35 : 
                switch (subState) {
                    case 0:
                    case 1:
                    case 2: {
                        velX = -velX;
                        mirrored = !mirrored;
                        int savedFrame = this.frame;
                        setAction(1, false);
                        this.frame = savedFrame;
                        break;
                    }
                }
                break;
            case 36 : 
                // Type 36 turns in any substate and sets its current action again without
                // restoring the frame.
                velX = -velX;
                mirrored = mirrored ? false : true;
                setAction(stateIndex, false);
                break;
            case 37 : 
                switch (subState) {
                    case 0:
                    case 1:
                    case 2: {
                        velX = -velX;
                        mirrored = !mirrored;
                        int savedFrame = this.frame;
                        setAction(1, false);
                        this.frame = savedFrame;
                        break;
                    }
                }
                break;
            case 47 : 
                switch (subState) {
                    case 0:
                    case 1:
                    case 2: {
                        velX = -velX;
                        mirrored = !mirrored;
                        int savedFrame = this.frame;
                        setAction(1, false);
                        this.frame = savedFrame;
                        break;
                    }
                }
                break;
            case 49 : 
                switch (subState) {
                    case 0:
                    case 1:
                    case 2: {
                        velX = -velX;
                        mirrored = !mirrored;
                        int savedFrame = this.frame;
                        setAction(1, false);
                        this.frame = savedFrame;
                        break;
                    }
                }
                break;
        }
    }

    @Override
    public final void onFall() {
        // Type 36 keeps gravity at 0 here, as initType36 set it.
        if (typeId == 36) {
            gravity = 0;
        }
    }

    @Override
    protected final void onAttackStart() {
        // Only type 32 reacts, by entering its shot substate.
        if (typeId == 32) {
            startShotType32();
        }
    }

    @Override
    public final void onActionBegin() {
        // Sets the base walk speed per type; kind 1 adds 2048 (2 px per tick) in each case, so
        // type 47 goes from 6144 to 8192. Types 26 and 36 keep their walkSpeed.
        switch (typeId) {
            case 31 : 
            case 44 : 
            case 45 : 
                walkSpeed = 2048;
                if (kind == 1) {
                    walkSpeed = 4096;
                }
                break;
            case 32 : 
                walkSpeed = 2048;
                if (kind == 1) {
                    walkSpeed = 4096;
                }
                break;
            case 34 : 
                walkSpeed = 8192;
                if (kind == 1) {
                    walkSpeed = 10240;
                }
                break;
            case 35 : 
                walkSpeed = 2048;
                if (kind == 1) {
                    walkSpeed = 4096;
                }
                break;
            case 37 : 
                walkSpeed = 2048;
                if (kind == 1) {
                    walkSpeed = 4096;
                }
                break;
            case 47 : 
                walkSpeed = 6144;
                if (kind == 1) {
                    walkSpeed = 8192;
                }
                break;
            case 49 : 
                walkSpeed = 2048;
                if (kind == 1) {
                    walkSpeed = 4096;
                }
                break;
        }
    }

    @Override
    protected final boolean onTileHit(int side) {
        // All listed types share one rule, and true means the hit made the sprite turn. While the
        // canvas reports movement and no fight runs, a side 0 hit turns the sprite only when it is
        // wholly on one side of the player and moving away. Otherwise any side 0 hit turns it.
        // Other sides, and unlisted types such as 26 and 36, return false.
        boolean result = true;
        switch (typeId) {
            case 31 : 
            case 44 : 
            case 45 : 
                if (stage.canvas.isMoving()
                    && !world.fightRunning) {
                    // Hit offsets are pixels, so they are shifted left by 10 before being compared
                    // with positions. Example: posX 102400 and hitRight 12 give a right edge of
                    // 102400 + 12288 = 114688.
                    if (side == 0
                        && (posX + (hitRight << 10) < StageManager.getPlayer().posX + (StageManager.getPlayer().hitLeft << 10)
                                && velX < 0
                            || posX + (hitLeft << 10) > StageManager.getPlayer().posX + (StageManager.getPlayer().hitRight << 10)
                                && velX > 0)) {
                        onStall();
                    } else {
                        result = false;
                    }
                } else if (side == 0) {
                    onStall();
                } else {
                    result = false;
                }
                break;
            case 34 : 
                if (stage.canvas.isMoving()
                    && !world.fightRunning) {
                    if (side == 0
                        && (posX + (hitRight << 10) < StageManager.getPlayer().posX + (StageManager.getPlayer().hitLeft << 10)
                                && velX < 0
                            || posX + (hitLeft << 10) > StageManager.getPlayer().posX + (StageManager.getPlayer().hitRight << 10)
                                && velX > 0)) {
                        onStall();
                    } else {
                        result = false;
                    }
                } else if (side == 0) {
                    onStall();
                } else {
                    result = false;
                }
                break;
            case 32 : 
            case 35 : 
                if (stage.canvas.isMoving()
                    && !world.fightRunning) {
                    if (side == 0
                        && (posX + (hitRight << 10) < StageManager.getPlayer().posX + (StageManager.getPlayer().hitLeft << 10)
                                && velX < 0
                            || posX + (hitLeft << 10) > StageManager.getPlayer().posX + (StageManager.getPlayer().hitRight << 10)
                                && velX > 0)) {
                        onStall();
                    } else {
                        result = false;
                    }
                } else if (side == 0) {
                    onStall();
                } else {
                    result = false;
                }
                break;
            case 37 : 
            case 47 : 
            case 49 : 
                if (stage.canvas.isMoving()
                    && !world.fightRunning) {
                    if (side == 0
                        && (posX + (hitRight << 10) < StageManager.getPlayer().posX + (StageManager.getPlayer().hitLeft << 10)
                                && velX < 0
                            || posX + (hitLeft << 10) > StageManager.getPlayer().posX + (StageManager.getPlayer().hitRight << 10)
                                && velX > 0)) {
                        onStall();
                    } else {
                        result = false;
                    }
                } else if (side == 0) {
                    onStall();
                } else {
                    result = false;
                }
                break;
            default : 
                result = false;
                break;
        }
        return result;
    }

    @Override
    public final void update() {
        // Each type's branch runs once per tick. Types 31, 44, 45, 47 and 49 go through their own
        // methods, and the rest are handled inline.
        types: switch (typeId) {
            case 26 : 
                // Type 26's freeze also calls setState with state 0 on every frozen tick.
                if (StageManager.eventCode != 0
                    && hitPoints > 0) {
                    stateIndex = 0;
                    velX = 0;
                    if (stateIndex != 0) {
                        setState(stateFlags | 0);
                    }
                    setState(stateFlags | 0);
                } else {
                    switch (subState) {
                        case 0:
                            // Substate 0 is the drop. Touching the player on the way deals a flat
                            // 200 and calls releaseSlot; otherwise landing (velY 0) shakes the
                            // view and moves on to substate 1.
                            if (overlaps(StageManager.getPlayer(), 0)) {
                                StageManager.getPlayer().attack(200, !mirrored);
                                releaseSlot();
                            } else if (velY == 0) {
                                world.getView().setShake(5, 3);
                                setSubState(1);
                            }
                            // At rest it stops vertical motion and spawns a Missile with state 1
                            // aimed at itself, carrying this sprite's enemyLevel.
                            if (atRest) {
                                velY = 0;
                                Missile missile = (Missile) world.spawnSprite(80, -1);
                                if (missile != null) {
                                    missile.posX = posX;
                                    missile.posY = posY;
                                    missile.setState(1);
                                    missile.target = this;
                                    missile.enemyLevel = enemyLevel;
                                }
                            }
                            break;
                        case 1: {
                            // Substates 1 and 2 watch the linked sprite, cast to ChaseSprite. When
                            // it reaches its substate 2, this sprite starts the death blink and
                            // goes to substate 3.
                            FighterBase spawner = (ChaseSprite) StageManager.getActiveSprite(spawnIndex);
                            if (spawner != null
                                && spawner.subState == 2) {
                                blinkTimer = defeatBlinkTicks;
                                setSubState(3);
                            }
                            break;
                        }
                        case 2: {
                            FighterBase spawner = (ChaseSprite) StageManager.getActiveSprite(spawnIndex);
                            if (spawner != null
                                && spawner.subState == 2) {
                                blinkTimer = defeatBlinkTicks;
                                setSubState(3);
                            }
                            if (hitsTaken >= 2
                                && hitPoints <= 0) {
                                setSubState(3);
                            }
                            break;
                        }
                        case 3:
                            // Substate 3 calls releaseSlot once the blink has run down.
                            if (blinkTimer == 0) {
                                releaseSlot();
                            }
                            break;
                    }
                }
                break;
            case 31 : 
                updateType31(31);
                break;
            case 44 : 
                updateType31(44);
                break;
            case 45 : 
                updateType31(45);
                break;
            case 32 : 
                if (StageManager.eventCode != 0
                    && hitPoints > 0) {
                    stateIndex = 0;
                    velX = 0;
                    if (stateIndex != 0) {
                        setState(stateFlags | 0);
                    }
                } else {
                    switch (subState) {
                        case 0:
                            updateIdleSight();
                            break;
                        case 1:
                            switch (subStep) {
                                case 0:
                                    if (isNearVertical()
                                        && isNearPlayer(102400)) {
                                        startApproachType32();
                                    }
                                    break;
                            }
                            updateWalkType32();
                            break;
                        case 2:
                            switch (subStep) {
                                case 0:
                                    // Within alertRange (100 px), a kind 1 sprite first steps back
                                    // for up to 15 ticks, counted in offsetX, at 2 px per tick
                                    // away from the player. After that, or for other kinds, it
                                    // shoots.
                                    if (isInRange(alertRange)
                                        && isNearVertical()) {
                                        if (kind == 1
                                            && offsetX < 15) {
                                            offsetX++;
                                            if (StageManager.getPlayer().posX > posX) {
                                                velX = -2048;
                                            } else {
                                                velX = 2048;
                                            }
                                            setAction(1, true);
                                        } else {
                                            startShotType32();
                                        }
                                    } else if (isNearVertical()
                                               && isNearPlayer(102400)) {
                                        setAction(1, true);
                                        updateWalkType32();
                                    } else {
                                        startWalkType32();
                                    }
                                    break;
                            }
                            break;
                        case 3:
                            switch (subStep) {
                                case 0:
                                    if (frame == 2
                                        || frame == 3);
                                    else {
                                        pickAttackTimer();
                                        subStep++;
                                    }
                                    break;
                                case 1:
                                    // Type 32 returns to action 0 when the attack ends and shoots
                                    // on frame 7 of action 2.
                                    if (isFrameEnded()) {
                                        setAction(0, false);
                                    }
                                    // Contact with summonedBy other than 1 uses base 15, the same
                                    // base applySpawnStats gives uid for type 32.
                                    if (overlaps(StageManager.getPlayer(), 1)) {
                                        if (summonedBy == 1) {
                                            StageManager.getPlayer().attack(calcAttackPower(575), !mirrored);
                                        } else {
                                            StageManager.getPlayer().attack(calcAttackPower(15), !mirrored);
                                        }
                                        hitState = 0;
                                        this.groundHitCount = 0;
                                        hitCount = 0;
                                    }
                                    switch (stateIndex) {
                                        case 0 : 
                                            holdTimer--;
                                            if (holdTimer < 0) {
                                                subStep++;
                                                frame = 0;
                                                setWaitTime(nextDelay);
                                                if (kind == 1) {
                                                    pickBurst();
                                                }
                                            }
                                            break;
                                        case 2 : 
                                            switch (frame) {
                                                case 7 : {
                                                    Missile shot = (Missile) world.spawnSprite(80, -1);
                                                    if (shot != null) {
                                                        StageManager.addSprite(shot);
                                                        // The shot state follows this sprite's facing: 17,
                                                        // or -2147483631 (Integer.MIN_VALUE + 17). The shot
                                                        // starts 80 px out on the side shot.mirrored gives
                                                        // and 25 px up, moves 8 px per tick without gravity,
                                                        // and copies hitVariant and enemyLevel.
                                                        if (!mirrored) {
                                                            shot.setState(17);
                                                        } else {
                                                            shot.setState(-2147483631);
                                                        }
                                                        if (shot.mirrored) {
                                                            shot.posX = posX - 81920;
                                                            shot.velX = -8192;
                                                        } else {
                                                            shot.posX = posX + 81920;
                                                            shot.velX = 8192;
                                                        }
                                                        shot.posY = posY - 25600;
                                                        shot.hitVariant = hitVariant;
                                                        shot.gravity = 0;
                                                        shot.enemyLevel = enemyLevel;
                                                        shot.airMode = 1;
                                                    }
                                                    break;
                                                }
                                            }
                                            break;
                                    }
                                    break;
                                case 2:
                                    // Kind 1 walks its burst at 2 px per tick; other kinds wait,
                                    // then choose like subStep 3.
                                    if (kind == 1) {
                                        if (isWaitOver()) {
                                            if (burstDir == 0) {
                                                velX = -2048;
                                            } else {
                                                velX = 2048;
                                            }
                                            clampToGround();
                                            setAction(1, false);
                                            burstCount--;
                                            if (burstCount < 0) {
                                                subStep++;
                                            }
                                        }
                                    } else if (isWaitOver()) {
                                        if (!isNearPlayer(102400)) {
                                            startWalkType32();
                                        } else if (isInRange(alertRange)
                                                   && isNearVertical()) {
                                            subStep = 1;
                                            pickAttackTimer();
                                        } else {
                                            startApproachType32();
                                        }
                                    }
                                    break;
                                case 3:
                                    if (!isNearPlayer(102400)) {
                                        startWalkType32();
                                    } else if (isInRange(alertRange)
                                               && isNearVertical()) {
                                        subStep = 1;
                                        pickAttackTimer();
                                    } else {
                                        startApproachType32();
                                    }
                                    break;
                            }
                            break;
                        case 4:
                            updateHurt();
                            break;
                        case 5:
                            updateKnockdown(6);
                            break;
                        case 6:
                            velX = 0;
                            if (blinkTimer == 0) {
                                // Only an unsummoned type 32 drops loot; a summoned one calls
                                // releaseGrab and releaseSlot instead.
                                if (summonedBy == 0) {
                                    onLeave();
                                    hitState = 0;
                                    dropLoot(dropTableIndex, lootComboMin, lootComboMax);
                                } else {
                                    releaseGrab();
                                    releaseSlot();
                                    hitState = 0;
                                }
                            }
                            break;
                        case 7:
                            updateDeathFall(6);
                            break;
                        case 8:
                            // Substate 8 idles for 10 ticks, then returns to idle sight, and
                            // idleTicks is cleared for the next time.
                            idleTicks++;
                            if (idleTicks == 10) {
                                setSubState(0);
                                idleTicks = 0;
                            }
                            break;
                        case 9:
                            updateCaptured();
                            break;
                    }
                }
                break;
            case 34 : 
                if (StageManager.eventCode != 0
                    && hitPoints > 0) {
                    // Unlike most freezes, this one resets subState to 0, so the sprite starts
                    // again from idle sight when the event ends.
                    subState = 0;
                    velX = 0;
                    if (stateIndex != 0) {
                        setState(stateFlags | 0);
                    }
                    setState(stateFlags | 0);
                } else {
                    switch (subState) {
                        case 0:
                            updateIdleSight();
                            break;
                        case 1:
                            switch (subStep) {
                                case 0:
                                    if (isNearVertical()
                                        && isNearPlayer(102400)) {
                                        startApproachType34();
                                    }
                                    break;
                            }
                            updateWalkType34();
                            break;
                        case 2:
                            switch (subStep) {
                                case 0:
                                    // Type 34 uses frameHitsPlayer(2, 0, 0) as its attack test,
                                    // with the same kind 1 back-off as type 32.
                                    if (frameHitsPlayer(2, 0, 0)) {
                                        if (kind == 1
                                            && offsetX < 15) {
                                            offsetX++;
                                            if (StageManager.getPlayer().posX > posX) {
                                                velX = -2048;
                                            } else {
                                                velX = 2048;
                                            }
                                            setAction(1, true);
                                        } else {
                                            velX = 0;
                                            setSubState(3);
                                            holdTimer = 0;
                                        }
                                    } else if (isNearVertical()
                                               && isNearPlayer(102400)) {
                                        setAction(1, true);
                                        updateWalkType34();
                                    } else {
                                        startWalkType34();
                                    }
                                    break;
                            }
                            break;
                        case 3:
                            switch (subStep) {
                                case 0:
                                    if (frame == 2
                                        || frame == 3);
                                    else {
                                        pickAttackTimer();
                                        subStep++;
                                    }
                                    break;
                                case 1:
                                    // The hold counts down only on ticks where the action has
                                    // ended, and it ends at 0, not below. Example: a holdTimer of
                                    // 1 becomes 0 on the first such tick and the rest ends.
                                    if (isFrameEnded()) {
                                        holdTimer--;
                                        if (holdTimer <= 0) {
                                            subStep++;
                                            setWaitTime(nextDelay);
                                            setAction(0, false);
                                            if (kind == 1) {
                                                pickBurst();
                                            }
                                        }
                                    }
                                    if (overlaps(StageManager.getPlayer(), 1)) {
                                        StageManager.getPlayer().attack(calcAttackPower(0), !mirrored);
                                        hitState = 0;
                                        this.groundHitCount = 0;
                                        hitCount = 0;
                                    }
                                    break;
                                case 2:
                                    if (kind == 1) {
                                        if (isWaitOver()) {
                                            if (burstDir == 0) {
                                                // A kind 1 type 34 bursts at 8 px per tick, matching
                                                // its faster walk.
                                                velX = -8192;
                                            } else {
                                                velX = 8192;
                                            }
                                            clampToGround();
                                            setAction(1, false);
                                            burstCount--;
                                            if (burstCount < 0) {
                                                subStep++;
                                            }
                                        }
                                    } else if (isWaitOver()) {
                                        if (!isNearPlayer(102400)) {
                                            startWalkType34();
                                        } else if (frameHitsPlayer(2, 0, 0)) {
                                            subStep = 1;
                                            pickAttackTimer();
                                        } else {
                                            startApproachType34();
                                        }
                                    }
                                    break;
                                case 3:
                                    if (!isNearPlayer(102400)) {
                                        startWalkType34();
                                    } else if (frameHitsPlayer(2, 0, 0)) {
                                        subStep = 1;
                                        pickAttackTimer();
                                    } else {
                                        startApproachType34();
                                    }
                                    break;
                            }
                            break;
                        case 4:
                            updateHurt();
                            break;
                        case 5:
                            updateKnockdown(6);
                            break;
                        case 6:
                            velX = 0;
                            if (blinkTimer == 0) {
                                hitState = 0;
                                onLeave();
                                dropLoot(dropTableIndex, lootComboMin, lootComboMax);
                            }
                            break;
                        case 7:
                            updateDeathFall(6);
                            break;
                        case 8:
                            updateCaptured();
                            break;
                    }
                }
                break;
            case 35 : 
                if (StageManager.eventCode != 0
                    && hitPoints > 0) {
                    stateIndex = 0;
                    velX = 0;
                    if (stateIndex != 0) {
                        setState(stateFlags | 0);
                    }
                } else {
                    switch (subState) {
                        case 0:
                            updateIdleSight();
                            break;
                        case 1:
                            switch (subStep) {
                                case 0:
                                    if (isNearVertical()
                                        && isNearPlayer(102400)) {
                                        startApproachType35();
                                    }
                                    break;
                            }
                            updateWalkType35();
                            break;
                        case 2:
                            switch (subStep) {
                                case 0:
                                    // Within the frameHitsPlayer(2, 4, 5) range, rollCoin picks
                                    // strike or leap. Otherwise it leaps within 40 px, and beyond
                                    // that it approaches or wanders.
                                    if (frameHitsPlayer(2, 4, 5)
                                        && isNearVertical()) {
                                        if (rollCoin()) {
                                            startAttackType35();
                                        } else {
                                            startLeap();
                                        }
                                    } else if (isNearRange(pounceRange)
                                               && isNearVertical()) {
                                        startLeap();
                                    } else if (isNearVertical()
                                               && isNearPlayer(102400)) {
                                        setAction(1, true);
                                        updateWalkType35();
                                    } else {
                                        startWalkType35();
                                    }
                                    break;
                            }
                            break;
                        case 3:
                            switch (subStep) {
                                case 0:
                                    if (frame == 2
                                        || frame == 3);
                                    else {
                                        pickAttackTimer();
                                        subStep++;
                                    }
                                    break;
                                case 1:
                                    if (isFrameEnded()) {
                                        holdTimer--;
                                        if (holdTimer <= 0) {
                                            subStep++;
                                            setWaitTime(nextDelay);
                                            setAction(0, false);
                                            if (kind == 1) {
                                                pickBurst();
                                            } else {
                                                pickWalk();
                                            }
                                        }
                                    }
                                    if (overlaps(StageManager.getPlayer(), 1)) {
                                        // summonedBy 1 and 2 give contact damage bases of 575 and
                                        // 850; other values use 0.
                                        if (summonedBy == 1) {
                                            StageManager.getPlayer().attack(calcAttackPower(575), mirrored ? false : true);
                                        } else if (summonedBy == 2) {
                                            StageManager.getPlayer().attack(calcAttackPower(850), mirrored ? false : true);
                                        } else {
                                            StageManager.getPlayer().attack(calcAttackPower(0), mirrored ? false : true);
                                        }
                                        hitState = 0;
                                        this.groundHitCount = 0;
                                        hitCount = 0;
                                    }
                                    break;
                                case 2:
                                    // Both kinds wait here first. Kind 1 then walks its burst, and
                                    // other kinds walk walkDir for walkSteps at 2 px per tick.
                                    if (isWaitOver()) {
                                        if (kind == 1) {
                                            if (isWaitOver()) {
                                                if (burstDir == 0) {
                                                    velX = -2048;
                                                } else {
                                                    velX = 2048;
                                                }
                                                clampToGround();
                                                setAction(1, false);
                                                burstCount--;
                                                if (burstCount < 0) {
                                                    subStep++;
                                                }
                                            }
                                        } else {
                                            if (walkDir == 0) {
                                                velX = -2048;
                                            } else {
                                                velX = 2048;
                                            }
                                            setAction(1, false);
                                            walkSteps--;
                                            if (walkSteps < 0) {
                                                subStep++;
                                            }
                                        }
                                    }
                                    break;
                                case 3:
                                    if (!isNearPlayer(102400)) {
                                        startWalkType35();
                                    } else if (frameHitsPlayer(2, 4, 5)
                                               && isNearVertical()) {
                                        if (rollCoin()) {
                                            subStep = 1;
                                            pickAttackTimer();
                                        } else {
                                            subStep = 1;
                                            startLeap();
                                        }
                                    } else if (isNearRange(pounceRange)
                                               && isNearVertical()) {
                                        subStep = 1;
                                        startLeap();
                                    } else {
                                        startApproachType35();
                                    }
                                    break;
                            }
                            break;
                        case 4:
                            updateHurt();
                            break;
                        case 5:
                            updateKnockdown(6);
                            break;
                        case 6:
                            velX = 0;
                            if (blinkTimer == 0) {
                                if (summonedBy == 0) {
                                    onLeave();
                                    hitState = 0;
                                    dropLoot(dropTableIndex, lootComboMin, lootComboMax);
                                } else {
                                    releaseGrab();
                                    releaseSlot();
                                    hitState = 0;
                                }
                            }
                            break;
                        case 7:
                            // Substate 7 is the leap. subStep 0 starts the windup off walk frames
                            // 2 and 3, subStep 1 follows leap actions 10, 11 and 12 by stateIndex,
                            // and subSteps 2 and 3 walk and choose as in substate 3.
                            switch (subStep) {
                                case 0:
                                    if (frame == 2
                                        || frame == 3);
                                    else {
                                        startLeapWindup();
                                        subStep++;
                                    }
                                    break;
                                case 1:
                                    switch (stateIndex) {
                                        case 0 : 
                                            // Back in action 0 after landing, it goes straight to
                                            // the walk step with the nextDelay wait.
                                            subStep++;
                                            if (kind == 1) {
                                                pickBurst();
                                            } else {
                                                pickWalk();
                                            }
                                            setWaitTime(nextDelay);
                                            break;
                                        case 10 : 
                                            // Action 10 sets the take-off speeds on every tick it
                                            // plays: velY -15360, rising 15 px per tick, and 10 px
                                            // per tick toward the facing side.
                                            velY = -15360;
                                            if (mirrored) {
                                                velX = -10240;
                                            } else {
                                                velX = 10240;
                                            }
                                            if (isFrameEnded()) {
                                                if (mirrored) {
                                                    setState(stateFlags | 11);
                                                } else {
                                                    setState(11);
                                                }
                                            }
                                            break;
                                        case 11 : 
                                            // It moves to landing state 12 only once the air
                                            // animation has ended and velY is 0.
                                            if (isFrameEnded()
                                                && velY == 0) {
                                                setState(stateFlags | 12);
                                            }
                                            if (overlaps(StageManager.getPlayer(), 1)) {
                                                if (summonedBy == 1) {
                                                    StageManager.getPlayer().attack(calcAttackPower(575), mirrored ? false : true);
                                                } else if (summonedBy == 2) {
                                                    StageManager.getPlayer().attack(calcAttackPower(850), mirrored ? false : true);
                                                } else {
                                                    StageManager.getPlayer().attack(calcAttackPower(0), mirrored ? false : true);
                                                }
                                                hitState = 0;
                                                this.groundHitCount = 0;
                                                hitCount = 0;
                                            }
                                            break;
                                        case 12 : 
                                            if (isFrameEnded()) {
                                                // The landing hold counts down on ticks where the
                                                // action has ended. It returns to action 0 once the
                                                // hold reaches 0 and the sprite is not moving
                                                // vertically.
                                                holdTimer--;
                                                if (holdTimer <= 0
                                                    && velY == 0) {
                                                    velX = 0;
                                                    setAction(0, true);
                                                }
                                            }
                                            if (overlaps(StageManager.getPlayer(), 1)) {
                                                if (summonedBy == 1) {
                                                    StageManager.getPlayer().attack(calcAttackPower(575), mirrored ? false : true);
                                                } else if (summonedBy == 2) {
                                                    StageManager.getPlayer().attack(calcAttackPower(850), mirrored ? false : true);
                                                } else {
                                                    StageManager.getPlayer().attack(calcAttackPower(0), mirrored ? false : true);
                                                }
                                                hitState = 0;
                                                this.groundHitCount = 0;
                                                hitCount = 0;
                                            }
                                            break;
                                    }
                                    break;
                                case 2:
                                    if (kind == 1) {
                                        if (isWaitOver()) {
                                            if (burstDir == 0) {
                                                velX = -2048;
                                            } else {
                                                velX = 2048;
                                            }
                                            clampToGround();
                                            setAction(1, false);
                                            burstCount--;
                                            if (burstCount < 0) {
                                                subStep++;
                                            }
                                        }
                                    } else if (isWaitOver()) {
                                        if (walkDir == 0) {
                                            velX = -2048;
                                        } else {
                                            velX = 2048;
                                        }
                                        // turn back toward the facing side when there is no floor ahead
                                        if (world.getTileMap().getCell(mirrored ? (posX >> 10) + hitRight : (posX >> 10) + hitLeft, posY + velY >> 10) == 0) {
                                            if (mirrored) {
                                                velX = -2048;
                                            } else {
                                                velX = 2048;
                                            }
                                        }
                                        setAction(1, false);
                                        walkSteps--;
                                        if (walkSteps < 0) {
                                            subStep++;
                                        }
                                    }
                                    break;
                                case 3:
                                    if (!isNearPlayer(102400)) {
                                        startWalkType35();
                                    } else if (frameHitsPlayer(2, 4, 5)
                                               && isNearVertical()) {
                                        if (rollCoin()) {
                                            startAttackType35();
                                        } else {
                                            subStep = 0;
                                            startLeapWindup();
                                        }
                                    } else if (isNearRange(pounceRange)
                                               && isNearVertical()) {
                                        subStep = 0;
                                        startLeapWindup();
                                    } else {
                                        startApproachType35();
                                    }
                                    break;
                            }
                            break;
                        case 8:
                            updateDeathFall(6);
                            break;
                        case 9:
                            updateCaptured();
                            break;
                    }
                }
                break;
            case 36 : 
                // mode 1 runs the opening flight toward the player; mode 0 runs patrol, swoop,
                // charge and climb.
                switch (mode) {
                    case 1 : 
                        // Unlike the other freezes, this one does not skip the substate switch
                        // below. It resets subState to 0 and shows state 5.
                        if (StageManager.eventCode != 0
                            && hitPoints > 0) {
                            subState = 0;
                            velX = 0;
                            if (stateIndex != 5) {
                                setState(stateFlags | 5);
                            }
                        }
                        switch (subState) {
                            case 0:
                                updateIdleSight();
                                break;
                            case 1:
                                switch (subStep) {
                                    case 0:
                                        setAction(5, true);
                                        setSpeedX(6144);
                                        // It flies at 6 px per tick. When the next x would be
                                        // within 6 px of the player, velX becomes the exact gap so
                                        // the sprite arrives on the player's x. Example: 4 px from
                                        // the player, velX becomes that 4096 gap with its sign.
                                        if (Math.abs(posX + velX - StageManager.getPlayer().posX) <= 6144) {
                                            velX = StageManager.getPlayer().posX - posX;
                                            setWaitTime(4);
                                            subStep++;
                                        }
                                        break;
                                    case 1:
                                        // For the 4-tick wait it keeps tracking the player's x,
                                        // then drops the shot in substate 8.
                                        if (posX != StageManager.getPlayer().posX) {
                                            setAction(5, true);
                                            setSpeedX(6144);
                                            if (Math.abs(posX + velX - StageManager.getPlayer().posX) <= 6144) {
                                                velX = StageManager.getPlayer().posX - posX;
                                            }
                                        } else {
                                            velX = 0;
                                        }
                                        if (isWaitOver()) {
                                            setSubState(8);
                                        }
                                        break;
                                }
                                break;
                            case 8:
                                switch (subStep) {
                                    case 0: {
                                        // The shot spawns 20 px (20480) below this sprite, falls
                                        // with gravity 5120 and carries this sprite's enemyLevel.
                                        mode = 0;
                                        startPatrolType36();
                                        Missile shot = (Missile) world.spawnSprite(80, -1);
                                        if (shot != null) {
                                            StageManager.addSprite(shot);
                                            shot.posX = posX;
                                            shot.posY = posY + 20480;
                                            shot.setState(11);
                                            shot.gravity = 5120;
                                            shot.phase = 1;
                                            shot.airMode = 5;
                                            shot.enemyLevel = enemyLevel;
                                        }
                                        break;
                                    }
                                }
                                break;
                            case 10:
                                updateDeathType36();
                                break;
                            case 11:
                                updateDeathFallType36();
                                break;
                        }
                        break;
                    case 0 : 
                        // The mode 0 freeze shows state 2 and, as in mode 1, still runs the
                        // switch.
                        if (StageManager.eventCode != 0
                            && hitPoints > 0) {
                            subState = 0;
                            velX = 0;
                            if (stateIndex != 2) {
                                setState(stateFlags | 2);
                            }
                        }
                        switch (subState) {
                            case 0:
                                updateIdleSight();
                                break;
                            case 1:
                                switch (subStep) {
                                    case 0:
                                        // After each 10-tick patrol leg it compares ground
                                        // heights. Within 16 px of the player's, it prepares a
                                        // swoop; otherwise it turns around for another leg.
                                        if (isWaitOver()) {
                                            Hero player = StageManager.getPlayer();
                                            setBlockingTiles(Actor.getBlockingTiles());
                                            if (Math.abs(getGroundY() - player.getGroundY()) < 16384) {
                                                setSubState(2);
                                            } else {
                                                mirrored = mirrored ? false : true;
                                                setAction(2, false);
                                                setSpeedX(6144);
                                                setWaitTime(10);
                                            }
                                        }
                                        break;
                                }
                                break;
                            case 2:
                                // Substate 2 pauses for 9 + random(10) ticks before the swoop.
                                setAction(2, true);
                                switch (subStep) {
                                    case 0:
                                        startEscape(9);
                                        break;
                                    case 1:
                                        if (isWaitOver()) {
                                            setSubState(3);
                                        }
                                        break;
                                }
                                break;
                            case 3:
                                switch (subStep) {
                                    case 0: {
                                        setAction(2, true);
                                        Hero player = StageManager.getPlayer();
                                        int groundY = getGroundY();
                                        boolean swoopReady;
                                        // The swoop waits while the ground below is more than 240
                                        // px under the camera top; swoopReady stays false and
                                        // this step repeats next tick.
                                        if (groundY - world.getView().scrollY >> 10 > 240) {
                                            swoopReady = false;
                                        } else {
                                            if (posX < player.posX) {
                                                swoopX = posX + 32768;
                                            } else {
                                                swoopX = posX - 32768;
                                            }
                                            swoopY = groundY - 16384;
                                            swoopReady = true;
                                        }
                                        if (!swoopReady);
                                        else {
                                            // Both speeds are a quarter of the distance, set once.
                                            // A 32 px run gives 32768 >> 2 = 8192, i.e. 8 px per
                                            // tick for 4 ticks. swoopX - posX >> 2 reads as (swoopX
                                            // - posX) >> 2.
                                            setSpeedX(Math.abs(swoopX - posX >> 2));
                                            velY = swoopY - posY >> 2;
                                            // Facing follows the sign that setSpeedX gave velX.
                                            if (velX > 0) {
                                                mirrored = false;
                                            } else {
                                                mirrored = true;
                                            }
                                            setAction(3, false);
                                            subStep++;
                                        }
                                        break;
                                    }
                                    case 1:
                                        // The swoop damages the player on contact but does not
                                        // clear this sprite's hit counters.
                                        if (overlaps(StageManager.getPlayer(), 1)) {
                                            StageManager.getPlayer().attack(calcAttackPower(0), mirrored ? false : true);
                                        }
                                        // The last step is clamped, so the sprite stops exactly at
                                        // swoopY.
                                        if (posY + velY >= swoopY) {
                                            velY = swoopY - posY;
                                            subStep++;
                                        }
                                        break;
                                    case 2:
                                        velY = 0;
                                        velX = 0;
                                        // After reaching swoopY: within 64 px of the player it
                                        // charges (substate 4); otherwise it climbs back (substate
                                        // 5).
                                        if (Math.abs(posX - StageManager.getPlayer().posX) < 65536) {
                                            setSubState(4);
                                        } else {
                                            setSubState(5);
                                        }
                                        break;
                                }
                                break;
                            case 4:
                                if (overlaps(StageManager.getPlayer(), 1)) {
                                    StageManager.getPlayer().attack(calcAttackPower(0), !mirrored);
                                    hitState = 0;
                                    this.groundHitCount = 0;
                                    hitCount = 0;
                                }
                                switch (subStep) {
                                    case 0:
                                        // The charge runs at 10 px per tick for 10 ticks. case 0
                                        // falls through, so the wait check runs on its first tick.
                                        setAction(4, true);
                                        setSpeedX(10240);
                                        setWaitTime(10);
                                        subStep++;
                                    case 1:
                                        break;
                                    default:
                                        // With subStep at 2 or more, this leaves the whole
                                        // typeId switch and skips the wait check.
                                        break types;
                                }
                                if (isWaitOver()) {
                                    setSubState(6);
                                }
                                break;
                            case 5:
                                switch (subStep) {
                                    case 0:
                                        setAction(2, true);
                                        setSpeedX(6144);
                                        // velY is a sixth of the climb, set once and truncated
                                        // toward zero. Example: 60 px below startY gives -61440 /
                                        // 6 = -10240, that is 10 px per tick.
                                        velY = (startY - posY) / 6;
                                        subStep++;
                                        break;
                                    case 1:
                                        // The step that would pass startY is shortened to land on
                                        // it, and subStep 2 then resumes the patrol.
                                        if (posY + velY < startY) {
                                            velY = startY - posY;
                                            subStep++;
                                        }
                                        break;
                                    case 2:
                                        startPatrolType36();
                                        break;
                                }
                                break;
                            case 6:
                                switch (subStep) {
                                    // Substate 6 pauses after the charge; substate 7 then patrols
                                    // for 10 ticks before the climb.
                                    case 0:
                                        setAction(2, true);
                                        startEscape(9);
                                        break;
                                    case 1:
                                        if (isWaitOver()) {
                                            setAction(2, true);
                                            setSubState(7);
                                            setSpeedX(6144);
                                            setWaitTime(10);
                                        }
                                        break;
                                }
                                break;
                            case 7:
                                switch (subStep) {
                                    case 0:
                                        if (isWaitOver()) {
                                            setSubState(5);
                                        }
                                        break;
                                }
                                break;
                            case 9:
                                switch (subStep) {
                                    case 0:
                                        // The stun lasts 10 ticks when the strike set state 9 and
                                        // 4 ticks otherwise, then the climb follows.
                                        if (stateIndex == 9) {
                                            setWaitTime(10);
                                        } else {
                                            setWaitTime(4);
                                        }
                                        subStep++;
                                        break;
                                    case 1:
                                        velX = 0;
                                        if (isWaitOver()) {
                                            setSubState(5);
                                        }
                                        break;
                                }
                                break;
                            case 10:
                                updateDeathType36();
                                break;
                            case 11:
                                updateDeathFallType36();
                                break;
                        }
                        break;
                }
                break;
            case 37 : 
                if (StageManager.eventCode != 0
                    && hitPoints > 0) {
                    stateIndex = 0;
                    velX = 0;
                    if (stateIndex != 0) {
                        setState(stateFlags | 0);
                    }
                } else {
                    switch (subState) {
                        case 0:
                            updateIdleSight();
                            break;
                        case 1:
                            switch (subStep) {
                                case 0:
                                    if (isNearVertical()
                                        && isNearPlayer(102400)) {
                                        startApproachType37();
                                    }
                                    break;
                            }
                            updateWalkType37();
                            break;
                        case 2:
                            switch (subStep) {
                                case 0:
                                    if (frameHitsPlayer(2, 7, 2)
                                        && isNearVertical()) {
                                        velX = 0;
                                        setSubState(3);
                                        holdTimer = 0;
                                    } else if (isNearVertical()
                                               && isNearPlayer(102400)) {
                                        setAction(1, true);
                                        updateWalkType37();
                                    } else {
                                        startWalkType37();
                                    }
                                    break;
                            }
                            break;
                        case 3:
                            switch (subStep) {
                                case 0:
                                    if (frame == 2
                                        || frame == 3);
                                    else {
                                        pickAttackTimer();
                                        subStep++;
                                    }
                                    break;
                                case 1:
                                    if (isFrameEnded()) {
                                        setAction(0, false);
                                    }
                                    switch (stateIndex) {
                                        case 0 : 
                                            holdTimer--;
                                            if (holdTimer < 0) {
                                                subStep++;
                                                setWaitTime(nextDelay);
                                                if (kind == 1) {
                                                    pickBurst();
                                                }
                                            }
                                            break;
                                    }
                                    if (overlaps(StageManager.getPlayer(), 1)) {
                                        if (summonedBy == 1) {
                                            StageManager.getPlayer().attack(calcAttackPower(575), mirrored ? false : true);
                                        } else {
                                            StageManager.getPlayer().attack(calcAttackPower(0), mirrored ? false : true);
                                        }
                                        hitState = 0;
                                        this.groundHitCount = 0;
                                        hitCount = 0;
                                    }
                                    break;
                                case 2:
                                    if (kind == 1) {
                                        if (isWaitOver()) {
                                            if (burstDir == 0) {
                                                velX = -2048;
                                            } else {
                                                velX = 2048;
                                            }
                                            clampToGround();
                                            setAction(1, false);
                                            burstCount--;
                                            if (burstCount < 0) {
                                                subStep++;
                                            }
                                        }
                                    } else if (isWaitOver()) {
                                        if (!isNearPlayer(102400)) {
                                            startWalkType37();
                                        } else if (frameHitsPlayer(2, 7, 2)
                                                   && isNearVertical()) {
                                            subStep = 1;
                                            pickAttackTimer();
                                        } else {
                                            startApproachType37();
                                        }
                                    }
                                    break;
                                case 3:
                                    if (!isNearPlayer(102400)) {
                                        startWalkType37();
                                    } else if (frameHitsPlayer(2, 7, 2)
                                               && isNearVertical()) {
                                        subStep = 1;
                                        pickAttackTimer();
                                    } else {
                                        startApproachType37();
                                    }
                                    break;
                            }
                            break;
                        case 4:
                            switch (subStep) {
                                case 0:
                                    // Substate 4 is type 37's own hurt. In the air it shows state
                                    // 9. On the ground, once the action ends, state 9 becomes 10
                                    // and any other state returns to idle through
                                    // resetAfterAttack.
                                    if (atRest
                                        || carried) {
                                        velX = 0;
                                    } else {
                                        // Integer division truncates toward zero, so velX 8192
                                        // becomes 4096, and 5 becomes 2.
                                        velX /= 2;
                                        setState(stateFlags | 9);
                                    }
                                    if (isFrameEnded()
                                        && (atRest
                                                || carried)) {
                                        if (stateIndex == 10) {
                                            resetAfterAttack();
                                        }
                                        if (stateIndex == 9) {
                                            setState(stateFlags | 10);
                                        } else {
                                            resetAfterAttack();
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 5:
                            // Substate 5 is the launch sequence. Falling states 5 and 8 become 9
                            // on landing; 9 on the ground becomes 10 and spawns a Missile aimed at
                            // itself; 10 returns to idle when it ends. This substate makes no
                            // health check.
                            switch (stateIndex) {
                                case 5 : 
                                case 8 : 
                                    if (isFrameEnded()
                                        && velY == 0) {
                                        setState(stateFlags | 9);
                                    }
                                    break;
                                case 9 : 
                                    if (atRest
                                        || carried) {
                                        velX = 0;
                                        setState(stateFlags | 10);
                                        Missile missile = (Missile) world.spawnSprite(80, -1);
                                        if (missile != null) {
                                            missile.posX = posX;
                                            missile.posY = posY;
                                            missile.setState(1);
                                            missile.target = this;
                                        }
                                    }
                                    break;
                                case 10 : 
                                    velX = 0;
                                    if (isFrameEnded()) {
                                        resetAfterAttack();
                                    }
                                    break;
                            }
                            break;
                        case 6:
                            velX = 0;
                            if (blinkTimer == 0) {
                                if (summonedBy == 0) {
                                    onLeave();
                                    dropLoot(dropTableIndex, lootComboMin, lootComboMax);
                                } else {
                                    releaseGrab();
                                    onLeave();
                                }
                                hitState = 0;
                            }
                            break;
                        case 7:
                            // blockStep holds the pose until holdTimer runs out, then waits
                            // 10 + random(2) ticks before choosing again.
                            switch (blockStep) {
                                case 0:
                                    if (isFrameEnded()) {
                                        holdTimer--;
                                        if (holdTimer <= 0) {
                                            blockStep++;
                                            setWaitTime(ResourceLoader.random(2) + 10);
                                        }
                                    }
                                    break;
                                case 1:
                                    // After the block wait it wanders if isNearPlayer(102400)
                                    // fails, strikes if within the frameHitsPlayer range, and
                                    // approaches otherwise.
                                    if (isWaitOver()) {
                                        if (!isNearPlayer(102400)) {
                                            startWalkType37();
                                        } else if (frameHitsPlayer(2, 7, 2)
                                                   && isNearVertical()) {
                                            subStep = 1;
                                            setSubState(3);
                                            pickAttackTimer();
                                        } else {
                                            startApproachType37();
                                        }
                                        blockStep = 0;
                                    }
                                    break;
                            }
                            break;
                        case 8:
                            // Substate 8 is type 37's death fall; its checks run only on ticks
                            // where the current action has ended.
                            updateComboDropFlag();
                            if (isFrameEnded()) {
                                switch (stateIndex) {
                                    case 4 : 
                                    case 9 : 
                                        if (atRest
                                            || carried) {
                                            velX = 0;
                                            lootComboMax = world.peakCombo;
                                            setState(stateFlags | 10);
                                            Missile missile = (Missile) world.spawnSprite(80, -1);
                                            if (missile != null) {
                                                missile.posX = posX;
                                                missile.posY = posY;
                                                missile.setState(1);
                                                missile.target = this;
                                            }
                                            blinkTimer = defeatBlinkTicks;
                                            setSubState(6);
                                        }
                                        break;
                                    case 5 : 
                                    case 8 : 
                                        if (isFrameEnded()
                                            && velY == 0) {
                                            setState(stateFlags | 9);
                                        }
                                        break;
                                }
                            }
                            break;
                        case 9:
                            updateCaptured();
                            break;
                    }
                }
                break;
            case 47 : 
                updateType47();
                break;
            case 49 : 
                updateType49();
                break;
        }
    }

    @Override
    protected final void applySpawnStats(int enemyLevel, int dropTableIndex, int spawnVariant) {
        // maxHitPoints is copied after the per-type hitPoints, so both start equal. Types without a
        // case here, such as 26 and 36, keep their current hitPoints and uid.
        this.motionStep = spawnVariant;
        this.enemyLevel = enemyLevel;
        this.dropTableIndex = dropTableIndex;
        switch (typeId) {
            case 31 : 
                hitPoints = calcHitPoints(135);
                // uid takes calcAttackPower with the same base the type uses for contact damage:
                // 15 for type 32, 0 for the others listed.
                uid = calcAttackPower(0);
                break;
            case 32 : 
                hitPoints = calcHitPoints(500);
                uid = calcAttackPower(15);
                break;
            case 33 : 
                // Type 33 has a case only here, with a calcHitPoints base of 150.
                hitPoints = calcHitPoints(150);
                uid = calcAttackPower(0);
                break;
            case 34 : 
                hitPoints = calcHitPoints(135);
                uid = calcAttackPower(0);
                break;
            case 35 : 
                hitPoints = calcHitPoints(135);
                uid = calcAttackPower(0);
                break;
            case 37 : 
                hitPoints = calcHitPoints(135);
                uid = calcAttackPower(0);
                break;
            case 44 : 
                hitPoints = calcHitPoints(135);
                uid = calcAttackPower(0);
                break;
            case 45 : 
                hitPoints = calcHitPoints(135);
                uid = calcAttackPower(0);
                break;
            case 47 : 
                hitPoints = calcHitPoints(135);
                uid = calcAttackPower(0);
                break;
            case 49 : 
                hitPoints = calcHitPoints(135);
                uid = calcAttackPower(0);
                break;
        }
        maxHitPoints = hitPoints;
    }

    /**
     * Records the link read by releaseGrab and by type 26's update. Call it after reset or load,
     * because both set spawnIndex back to -1.
     */
    public final void setSpawnSource(int spawnIndex, int spawnType) {
        this.spawnIndex = spawnIndex;
        this.spawnType = spawnType;
    }
}
