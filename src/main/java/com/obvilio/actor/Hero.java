/*
 * Runs the player character as a per-tick mode machine. update() reads the last key from the stage
 * canvas and switches between idle, walking, airborne, hover, flinch, knockback, death, skill and
 * two chain-attack modes. A chain is an int sequence of entries (a slot combo, a comboTable row or
 * item-panel data). startAction maps each entry to an action id, charges energy and swaps in that
 * action's animation from the static animSets; per-action helpers then move the hero, scan
 * overlapping fighters and spawn effect sprites. Incoming hits go through attack and
 * startKnockback, which spread damage over several ticks with prepareHit and drainDamage. load()
 * must run before update, because it fills animSets, sets drainTicks and captures the idle
 * animation.
 */
package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.GameView;
import com.obvilio.engine.Sprite;
import com.obvilio.engine.SpriteBase;
import com.obvilio.render.IrisTransition;
import com.obvilio.render.ResourceLoader;

/**
 * Positions and velocities are fixed point with 1024 units per pixel, since render shifts them
 * right by 10, so a velX of 8192 is 8 px. setState takes an animation index in the low 16 bits,
 * and codes with bit 31 set, such as -0x7fffffff (0x80000001), are used in pairs with the plain
 * code for the other facing. The mode number in state is separate and changes only through
 * switchState or direct assignment.
 */
public final class Hero
        extends Actor {
    ///////////////////////////////////
    private int prevState;//上一个状态
    /**
     * -1 means no action is running. Values 0 to 13 index animSets and pick the per-tick handler
     * in update modes 5 and 8.
     */
    public int actionId;
    /**
     * Static, so level, exp, animSets and gaugesFilled are shared by every Hero and survive
     * load().
     */
    public static int level;
    /**
     * Twenty slots, of which load() fills 0 to 13. loadAnim skips slots that are already set, so
     * each animation is fetched once for the whole program run.
     */
    private static Sprite[] animSets = new Sprite[20];
    /**
     * Each row is a run of action ids. At the end of a mode-5 chain, a row matches when the
     * chain's first entry maps to the row's first id and the last row.length actions, read
     * backwards from the current one, equal the row. Example: row {12, 0} matches a chain that
     * starts with action 12 and ends with action 12 followed by action 0.
     */
    public static int[][] comboTable = new int[][]{
            {12, 0},
            {0, 12, 10},
            {5, 11, 8, 7},
            {0, 6, 2, 3},
            {6, 10, 11, 0, 2},
            {6, 5, 10, 9},
            {3, 12, 10, 11, 12},
            {8, 0, 11, 12, 6},
            {6, 11, 0, 12, 2, 7},
            {2, 11, 0, 6, 3, 10, 12}
    };
    /**
     * Ten entries, the same count as comboTable rows.
     */
    public static final String[] comboNames = {"\u4e00\u65a9\u5c01\u795e", "\u70c8\u706b\u71ce\u539f",
            "\u6b32\u64d2\u6545\u7eb5", "\u5929\u5d29\u5730\u88c2", "\u96f7\u9706\u4e4b\u6012",
            "\u64bc\u5929\u52a8\u5730", "\u98de\u9f99\u5728\u5929", "\u91d1\u9f99\u5410\u73e0",
            "\u98ce\u5377\u6b8b\u4e91", "\u8840\u6e85\u8f69\u8f95"};
    /**
     * update compares this with expNeeded() each tick and subtracts the needed amount on a level
     * up, so any surplus carries into the next level.
     */
    public static int exp = 0;
    public static boolean gaugesFilled = false;

    /**
     * Decremented once per update. A knockback landing sets it to 20, and while it is above zero a
     * hit causes no flinch or knockback and cancelAction is refused.
     */
    private int cooldown;
    /**
     * The low 16 bits hold the rolled damage, and bit 0x10000 marks a doubled hit for
     * computePower.
     */
    private int damageRoll;
    private int attackPower;
    private int sequenceIndex;
    /**
     * The chain being played. load() replaces this default through setSequence(16), and
     * selectCombo and startSpecial replace it too.
     */
    private int[] sequence = {1, 0, 2, 3};
    /**
     * Holds a move, jump or skill key pressed during a mode-5 action. When the action's animation
     * ends, a non-zero latch aborts the chain. Keys 1 and 256 turn the hero left, and keys 2 and
     * 1024 turn it right.
     */
    private int inputLatch;
    /**
     * A chain key, 16 or 8192, buffered during a chain so that a new chain can start when the
     * current one ends or runs out of entries.
     */
    private int lastInput;
    /**
     * Copied from sequenceIndex on every mode-5 tick and set to -1 in mode 8. computePower scales
     * damage by it.
     */
    private int lastSlot;
    /**
     * Set to holdDefault when a chain key is buffered in mode 5. It drops by one each mode-5 tick,
     * and going below zero drops the buffered key.
     */
    private int holdCounter;
    /**
     * spawnId of the fighter grabbed by action 5. A value of 0 means no target, and startAction
     * resets it.
     */
    private int pulledSpawnId;
    /**
     * Ensures updatePull records a target and skips frames only once per action, on the first
     * resting fighter it hits.
     */
    private boolean targetHit;
    /**
     * Counts how often action 9 has replayed its first index.
     */
    private int recoverRepeats;
    /**
     * startAction sets this to 4 for action 6. updateCharge pre-decrements it on each animation
     * end and replays while the result is above 0, so the index plays four times in all.
     */
    private int repeatCount;
    /**
     * 0 while the extra air jump is still available and 1 once it is used. Landing and every
     * ground or hover jump reset it.
     */
    private int airJumpState;
    /**
     * Set only on the tick updateStrike lands its hit, so the struck fighter's reaction and the
     * spark effects run once per action.
     */
    private boolean freshHit;
    int lastAction = 0;
    Actor linkedActor;
    public boolean climbingUp;
    /**
     * startAction spends it on each entry's cost, the skill key spends 20, and the potion key and
     * a level up refill it.
     */
    public int energy = 100;
    public int maxEnergy = 100;

    // 当前的状态，比如是移动还是攻击或者移动
    public int state;

    /**
     * Action 3 sets this to 100. countdownHold counts it down once per chain tick while charging
     * is true.
     */
    private int chargeFrames;
    /**
     * Cleared at the end of any update where the hero is at rest and not running action 3.
     */
    private boolean charging;
    /**
     * Blocks a second hit within the same action for most handlers. startAction clears it, and so
     * does a combo replay in mode 5.
     */
    private boolean hitLanded = false;
    /**
     * The base animation captured by the first load(). Chain actions swap sprite to an animSets
     * entry, so every return to idle puts this one back.
     */
    private Sprite idleAnim;
    /**
     * The net damage of the last hit. drainDamage takes it off over drainTicks calls, and
     * renderExtra draws it as the floating number.
     */
    private int pendingDamage;
    private int drainStep;
    /**
     * Gates the key-32768 skill, together with at least 20 energy and an elapsed item-panel skill
     * cooldown.
     */
    public static boolean skillReady;
    private int launchRepeats;
    /**
     * Set by air steering. It makes the key-4 double jump keep the full horizontal speed instead
     * of half.
     */
    private boolean dashed;
    /**
     * load() sets this true. inputEnabled also requires that no event is running.
     */
    private boolean inputReady;
    /**
     * Number of chain ticks a buffered chain key survives in mode 5.
     */
    private static int holdDefault = 3;
    /**
     * In mode 8, the chain moves to its next entry only if key 16 was held at some point during
     * the current action.
     */
    private boolean queued;
    /**
     * Static and rewritten by every load() from the part count of animation index 6.
     */
    private static int drainTicks;
    /**
     * The floating damage number starts where the hero stood when hit. damageX and damageY are
     * fixed point, and damageStep drives its motion in renderExtra.
     */
    private boolean damageShown;
    private int damageX;
    private int damageY;
    private int damageStep;
    /**
     * render draws the level-up effect at levelUpY, advancing one part of sprite 79, set 1, per
     * rendered frame.
     */
    private boolean levelUpFx;
    private int levelUpY;
    private int levelFxFrame;
    /**
     * While this is set, attack ignores further hits, so the dodge effect's four rendered frames
     * also act as a short immunity.
     */
    private boolean dodgeFx;
    private int dodgeFxY;
    private int dodgeFxFrame;
    private boolean hitHand;
    public int frameDelay;

    ///////////////////////////////////
    public Hero(int i, Sprite sprite) {
        super(i, sprite);
    }

    ///////////////////////////////////
    private void updateLaunch() {
        switch (stateCode & 0xFFFF) {
            default:
                break;

            case 0:
                launchRepeats = 5;
                if (isFrameEnded()) {

                    // 16384 is 16 px forward. The effect's state code is 4 or 0x80000004
                    // (-0x7ffffffc), picked by facing.
                    if (!mirrored) {
                        velX = 16384;
                    } else {
                        velX = -16384;
                    }
                    // 生成 Missile
                    Missile actor = (Missile) world.spawnSprite(80, -1);
                    if (actor != null) {
                        if (!mirrored) {
                            actor.posX = posX - 10240;
                            actor.setState(4);
                        } else {
                            actor.posX = posX + 10240;
                            actor.setState(-0x7ffffffc);
                        }
                        actor.posY = posY;
                        actor.target = this;
                    }
                }
                break;

            // launchRepeats is 5 when index 1 begins, and it is decremented on every tick, not
            // once per loop. So index 1 restarts on six ticks, 5 down to 0, before velX is zeroed;
            // the zero speed then switches to index 2.
            case 1:
                if (--launchRepeats >= 0) {
                    setState(stateCode);
                } else {
                    velX = 0;
                }
                if (!mirrored) {
                    if (velX <= 0) {
                        setState(-0x7ffffffe);
                    }
                } else if (velX >= 0) {
                    setState(2);
                }
                break;

            // applyAction(8) keeps velX until frame 2, then zeroes it and hits the first
            // overlapping fighter.
            case 2:
                applyAction(8);
                break;
        }
    }

    /**
     * Action 6. hitLanded is cleared at the start of every tick on index 0, so one overlapping
     * fighter can be hit on each tick instead of once per action.
     */
    private void updateCharge() {
        switch (stateCode & 0xFFFF) {
            default:
                break;

            case 0:
                world.fighting = false;
                hitLanded = false;
                final int count[] = new int[1];
                final Actor actors[] = StageManager.getSpriteList(count);
                for (int m = 0; m < count[0]; m++) {
                    final FighterBase e = findTarget(actors, m);
                    if (!hitLanded && e != null) {
                        e.attack(0, 0, 0, actionId);
                        hitLanded = true;
                        world.fighting = true;
                    }
                }

                // On frame 1 a projectile effect starts 38 px ahead and 10 px up, moving 8 px per
                // tick in the facing direction.
                if (frame == 1) {
                    final Actor spr = world.spawnSprite(80, -1);
                    if (spr != null) {
                        StageManager.addSprite(spr);
                        if (mirrored) {
                            spr.posX = posX - 38912;
                        } else {
                            spr.posX = posX + 38912;
                        }
                        spr.posY = posY - 10240;
                        spr.setState(9);
                        if (mirrored) {
                            spr.velX = -8192;
                        } else {
                            spr.velX = 8192;
                        }
                    }
                }

                if (isFrameEnded() && --repeatCount > 0) {
                    setState(stateCode);
                }
                break;
        }
    }

    /**
     * The item panel translates a chain entry into an action id. That id indexes animSets and
     * selects the handler.
     */
    private int lookupAction(int entry) {
        return world.getGame().itemPanel.findSlotIndex(entry);
    }

    /**
     * Action 2, which hits once per action. On the hit tick, the struck fighter's onStruck runs
     * and spark effects spawn around it.
     */
    private void updateStrike() {
        world.fighting = false;
        final int count[] = new int[1];
        final Actor actors[] = StageManager.getSpriteList(count);
        for (int i = 0; i < count[0]; i++) {
            final FighterBase e = findTarget(actors, i);
            if (!hitLanded && e != null) {
                e.attack(0, 0, 0, actionId);
                freshHit = true;
                hitLanded = true;
                world.fighting = true;
            }
            // This check sits inside the loop, so on frame 14 the shake is requested once for each
            // listed sprite.
            if (frame == 14) {
                stage.canvas.setShake(8, 2);
            }
            if ((freshHit || !hitLanded) && e != null) {
                freshHit = false;
                // An invulnerable or unhittable target ends the whole method, so sprites later in
                // the list are not scanned on this tick.
                if (e.isInvulnerable() || !e.canBeHit()) {
                    return;
                }
                e.onStruck();
                Actor spr;
                // Some target types get an extra effect. Types 21, 22 and 30 get it 30 px ahead
                // and 40 px up, and the listed larger types get it centred 44 px up; both are
                // attached to the target with setOwner.
                switch (e.typeId) {
                    case 21:
                    case 22:
                    case 30:
                        spr = world.spawnSprite(80, -1);
                        if (spr != null) {
                            StageManager.addSprite(spr);
                            if (mirrored) {
                                spr.posX = e.posX - 30720;
                            } else {
                                spr.posX = e.posX + 30720;
                            }
                            spr.posY = e.posY - 40960;
                            spr.setState(7);
                            spr.setOwner(e);
                        }
                        break;

                    default:
                        break;

                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 40:
                    case 41:
                    case 44:
                    case 45:
                    case 47:
                    case 49:
                        spr = world.spawnSprite(80, -1);
                        if (spr != null) {
                            StageManager.addSprite(spr);
                            spr.posX = e.posX;
                            spr.posY = e.posY - 45056;
                            spr.setState(7);
                            spr.setOwner(e);
                        }
                        break;
                }
                // Every struck type also gets a state-3 spark 30 px ahead of it and 11 px up,
                // nudged 8 px by shiftByDirection for types 33, 40 and 41.
                spr = world.spawnSprite(80, -1);
                if (spr != null) {
                    StageManager.addSprite(spr);
                    if (mirrored) {
                        spr.posX = e.posX - 30720;
                    } else {
                        spr.posX = e.posX + 30720;
                    }
                    spr.posY = e.posY - 11264;
                    spr.setState(3);
                    shiftByDirection(spr, e.typeId, e.mirrored);
                }
            }
        }
    }

    /**
     * The common way out of a chain. switchState(0) zeroes velocity and shows index 0, gravity
     * comes back after actions 2 and 7 set it to 0, and the fade and canvas keys are cleared so
     * the finished chain's input is not read again.
     */
    private void resetState() {
        sprite = idleAnim;
        switchState(0);
        actionId = -1;
        lastAction = 0;
        sequenceIndex = -1;
        gravity = fallAccel;
        world.clearFade();
        stage.canvas.resetKeys();
    }

    /**
     * Spreads pendingDamage over the next ticks instead of taking it at once. Each call until
     * drainStep reaches drainTicks takes pendingDamage / drainTicks from hitPoints. The call
     * on which drainStep reaches drainTicks also takes the remainder of that division. With
     * pendingDamage 23 and drainTicks 6, that is 3 per call plus 5 on the sixth call. drainTicks is
     * set in load() and must be nonzero before this runs.
     */
    private void drainDamage() {
        if (++drainStep <= drainTicks) {
            hitPoints -= pendingDamage / drainTicks;
            if (drainStep == drainTicks) {
                hitPoints -= pendingDamage - (pendingDamage / drainTicks) * drainTicks;
            }
        }
    }

    /**
     * Anchors the floating damage number at the hero's current position. renderExtra then moves it
     * up and hides it after its wait.
     */
    private void showDamageNumber() {
        damageShown = true;
        damageStep = 0;
        damageX = posX;
        damageY = posY;
    }

    /**
     * Runs when a chain action's last index ends. Action 13 always resets the combo. Otherwise a
     * tick on which the latest hit scan found nothing (world.fighting false) reduces the combo by
     * the part count of the current animation index.
     */
    private void finishAction() {
        if (actionId == 13) {
            world.resetCombo();
        } else if (!world.fighting) {
            world.reduceCombo(sprite.getPartCount(stateIndex));
        }
    }


    /**
     * Returns the fighter only when all of these hold: it is another, non-null blocking actor
     * overlapping this one (margin 1), and isHittable() is true. tryCounterAttack() is asked only
     * for locked fighters, and a true answer makes this hit pass over it.
     */
    private FighterBase findTarget(Actor[] sprites, int i) {
        if (sprites[i] == this || sprites[i] == null || !Actor.isBlockingType(sprites[i]) || !overlaps(sprites[i], 1)) {
            return null;
        }
        // Any actor that passes isBlockingType is cast to FighterBase here and in the callers.
        if (((FighterBase) sprites[i]).isHittable()) {
            if (!((FighterBase) sprites[i]).tryCounterAttack()) {
                return (FighterBase) sprites[i];
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * For target types 33, 40 and 41, moves an effect 8 px. The effect moves right when the target
     * is mirrored and left otherwise; every other type is left in place.
     */
    private static void shiftByDirection(Actor spr, int typeId, boolean mirror) {
        switch (typeId) {
            case 33:
            case 40:
            case 41:
                if (mirror) {
                    spr.posX += 8192;
                } else {
                    spr.posX -= 8192;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cleared by every load(), so the double jump must be enabled again through setDoubleJump
     * after each load.
     */
    private static boolean doubleJump;

    public static void setDoubleJump(boolean doubleJump) {
        Hero.doubleJump = doubleJump;
    }

    /**
     * Guards the one-time max-level message posted at the end of update.
     */
    private static boolean maxLevelShown;

    /**
     * Setting level 49 marks the max-level message as already shown, so update does not post
     * it.
     */
    public static final void setLevel(int newLevel) {
        level = newLevel;
        if (newLevel == 49) {
            maxLevelShown = true;
        } else {
            maxLevelShown = false;
        }
    }

    /**
     * The shared per-tick handler for most actions. It first sets horizontal motion for the
     * current frame, then scans overlapping fighters and applies the type's hit. Finally, for type
     * 0, it may start a second lunge.
     */
    private void applyAction(int type) {
        world.fighting = false;

        // 暴击中：除 8 外清零水平速度，只有 3 继续移动
        boolean move = true;
        // attacking is set by rollDamage when the doubled-damage roll succeeds.
        if (attacking) {
            if (type != 8) {
                velX = 0;
            }
            if (type != 3) {
                move = false;
            }
        }
        if (move) {
            switch (type) {
                // Type 3 steps forward 6 px on frame 1 and jumps upward with velY -26 px on frame
                // 3.
                case 3: // '\003'
                    if (frame == 1) {
                        if (mirrored) {
                            velX = -6144;
                        } else {
                            velX = 6144;
                        }
                    } else {
                        velX = 0;
                    }
                    if (frame == 3) {
                        velY = -26624;
                    }
                    break;

                case 1: // '\001'
                    if (frame == 1) {
                        if (mirrored) {
                            velX = 0;
                        } else {
                            velX = 0;
                        }
                    } else {
                        velX = 0;
                    }
                    break;

                // Type 0 lunges 12 px only on frame 2 of index 0, and stands still otherwise.
                case 0: // '\0'
                    if (stateIndex == 0) {
                        if (frame == 2) {
                            if (mirrored) {
                                velX = -12288;
                            } else {
                                velX = 12288;
                            }
                        } else {
                            velX = 0;
                        }
                    } else {
                        velX = 0;
                    }
                    break;

                // Type 11 keeps advancing 8 px on every frame.
                case 11: // '\013'
                    if (mirrored) {
                        velX = -8192;
                    } else {
                        velX = 8192;
                    }
                    break;

                // Type 8 keeps the launch speed from updateLaunch until frame 2.
                case 8: // '\b'
                    if (frame >= 2) {
                        velX = 0;
                    }
                    break;

                // Type 13 nudges 4 px forward on frame 1.
                case 13: // '\r'
                    if (frame == 1) {
                        if (mirrored) {
                            velX = -4096;
                        } else {
                            velX = 4096;
                        }
                    } else {
                        velX = 0;
                    }
                    break;
            }
        }
        // 已命中过时，只有 9 和 11 继续判定
        boolean scanHits = true;
        if (hitLanded) {
            scanHits = false;
            switch (type) {
                case 11: // '\013'
                case 9: // '\t'
                    scanHits = true;
                    break;
            }
        }
        // Each hit below sets hitLanded. Later ticks then skip the scan, except for types 9 and
        // 11, which keep hitting.
        if (scanHits) {
            int count[] = new int[1];
            Actor actors[] = StageManager.getSpriteList(count);
            for (int j = 0; j < count[0]; j++) {
                FighterBase hitTarget = findTarget(actors, j);
                if (hitTarget == null) {
                    continue;
                }
                switch (type) {
                    case 1: // '\001'
                        hitTarget.attack(0, 0, 0, actionId);
                        hitTarget.applyKnockback(velX);
                        world.fighting = true;
                        break;

                    case 3: // '\003'
                        // updateHitState(3) decides whether the target is thrown upward with the
                        // hero's jump speed or takes an ordinary hit with knockback.
                        if (hitTarget.updateHitState(3)) {
                            hitTarget.launch(!mirrored, 0, -26624);
                        } else {
                            hitTarget.attack(0, 0, 0, actionId);
                            hitTarget.applyKnockback(velX);
                        }
                        world.fighting = true;
                        break;


                    case 4: // '\004'
                        hitTarget.attack(0, 0, 0, actionId);
                        hitTarget.applyKnockback(velX);
                        world.fighting = true;
                        break;

                    // Type 7 throws the target 12 px per tick away from the hero and upward,
                    // without calling attack.
                    case 7: // '\007'
                        hitTarget.launch(!mirrored, 12288, -26624);
                        world.fighting = true;
                        break;

                    case 8: // '\b'
                        hitTarget.attack(0, 0, 0, actionId);
                        world.fighting = true;
                        break;

                    case 13: // '\r'
                        hitTarget.attack(0, 0, 0, actionId);
                        hitTarget.applyKnockback(velX);
                        world.fighting = true;
                        break;

                    case 10: // '\n'
                        hitTarget.attack(1, 0, 0, actionId);
                        hitTarget.applyKnockback(velX);
                        world.fighting = true;
                        break;

                    // Type 11 deals a hit only on even frames and stops the target's horizontal
                    // motion on odd ones, so a target caught in the move is hit every other frame.
                    case 11: // '\013'
                        if (frame % 2 == 0) {
                            hitTarget.attack(0, 0, 0, actionId);
                            world.fighting = true;
                        } else {
                            hitTarget.velX = 0;
                        }
                        if (hitTarget.isCorrectState()) {
                            hitTarget.applyKnockback(velX);
                        }
                        break;

                    case 5: // '\005'
                    case 6: // '\006'
                    case 9: // '\t'
                    case 12: // '\f'
                    default:
                        hitTarget.attack(0, 0, 0, actionId);
                        hitTarget.applyKnockback(velX);
                        world.fighting = true;
                        break;
                }
                // Against a target for which canJump is true, the hero stops and the combo resets.
                // A target for which canInterrupt is false only stops the hero.
                if (hitTarget.canJump()) {
                    velX = 0;
                    world.resetCombo();
                }
                if (!hitTarget.canInterrupt()) {
                    velX = 0;
                }
                // targetX is the target's near edge after its own move this tick. stopAtTarget
                // shortens velX so the hero stops at that edge.
                int hitRel = hitTarget.mirrored ? hitTarget.hitLeft : hitTarget.hitRight;
                int targetX = hitTarget.posX + (hitRel << 10) + hitTarget.velX;
                stopAtTarget(type, targetX);
                hitLanded = true;
                // A target that can flinch gets a spark 30 px above it. Otherwise the combo is
                // reset instead.
                if (hitTarget.canFlinch()) {
                    Actor spr = world.spawnSprite(80, -1);
                    if (spr != null) {
                        StageManager.addSprite(spr);
                        spr.posX = hitTarget.posX;
                        spr.posY = hitTarget.posY - 30720;
                        spr.setState(3);
                        shiftByDirection(spr, hitTarget.typeId, hitTarget.mirrored);
                    }
                } else {
                    world.resetCombo();
                }
            }
        }

        // Runs after the hit scan, so stopAtTarget does not shorten this second lunge. It happens
        // only on the last part of index 0, and only while the selected card type is 0.
        if (type == 0 && stateIndex == 0 && frame == sprite.getPartCount(0) - 1 && world.game.itemPanel.getSelectedCardType() == 0) {
            if (mirrored) {
                velX = -12288;
            } else {
                velX = 12288;
            }
        }
    }

    /**
     * Key 8192 loads slot combo 1, and key 16 loads slot combo 0. Any other key leaves sequence
     * null, and every call in this class passes 16 or 8192. The index goes back to -1 so
     * nextSequenceAction starts at entry 0.
     */
    private void setSequence(int key) {
        sequence = null;
        switch (key) {

            default:
                break;

            case 8192:
                sequence = stage.getSlotCombo(1);
                break;

            case 16: // '\020'
                sequence = stage.getSlotCombo(0);
                break;
        }
        sequenceIndex = -1;
    }

    public static void setSkillReady(boolean ready) {
        skillReady = ready;
    }

    /**
     * Leaves hover. It zeroes velocity and puts phase, groundMode, airMode and gravity back to
     * their normal values before a jump out of mode 9.
     */
    private void resetMotion() {
        velX = 0;
        velY = 0;
        phase = 1;
        groundMode = 1;
        airMode = 1;
        gravity = fallAccel;
    }

    /**
     * entry is an entry of the chain, and lookupAction maps it to an action id through the item
     * panel. Casting is free during events or with freeCast. Otherwise energy must cover
     * questData.getEnergyCost(entry), which is then deducted: energy 30 with cost 25 leaves 5. A
     * refused or -1 entry returns to idle and drops the queue.
     */
    private void startAction(int entry) {
        gravity = fallAccel;
        velX = 0;
        actionId = lookupAction(entry);
        boolean allowed = true;
        if (entry == -1) {
            allowed = false;
        } else if (StageManager.eventCode != 0 || world.freeCast) {
            allowed = true;
        } else if (energy < world.getGame().questData.getEnergyCost(entry)) {
            allowed = false;
        } else {
            energy -= world.getGame().questData.getEnergyCost(entry);
            allowed = true;
        }
        if (!allowed) {
            resetState();
            queued = false;
            return;
        }
        // The fade is cleared here only when the selected card type is something other than 9.
        if (world.game.itemPanel.getSelectedCardType() == 9) {
            if (sequenceIndex == 2) {

            }
        } else {
            world.clearFade();
        }
        // After load(), animSets holds ids 0 to 13. Any other action id leaves sprite null.
        sprite = animSets[actionId];
        // Starts the new animation at index 0, keeping the flag bits of the current code so the
        // facing stays.
        setState(stateFlags | 0);
        // During an event the entry's charge is not consumed, in addition to the energy cost being
        // waived above.
        if (StageManager.eventCode == 0) {
            stage.questData.consumeCharge(entry);
        }
        hitLanded = false;
        targetHit = false;
        inputLatch = 0;
        recoverRepeats = 0;
        pulledSpawnId = 0;
        targetHit = false;
        Actor spr;
        switch (actionId) {
            case 0:
            case 1:
            case 4:
            case 5:
            case 10:
            case 11:
            case 12:
            case 13:
            default:
                break;

            // Four plays of action 6's index; see updateCharge.
            case 6: // '\006'
                repeatCount = 4;
                break;

            // Action 7 places an effect 24 px behind and 32 px up. Gravity and vertical speed are
            // suspended only when the effect spawns, so the hero holds height until resetState
            // restores gravity.
            case 7: // '\007'
                spr = world.spawnSprite(80, -1);
                if (spr != null) {
                    if (mirrored) {
                        spr.posX = posX + 24576;
                    } else {
                        spr.posX = posX - 24576;
                    }
                    spr.posY = posY - 32768;
                    gravity = 0;
                    velY = 0;
                    StageManager.addSprite(spr);
                }
                break;

            case 2: // '\002'
                spr = world.spawnSprite(80, -1);
                if (spr != null) {
                    if (mirrored) {
                        spr.posX = posX + 28672;
                    } else {
                        spr.posX = posX - 28672;
                    }
                    spr.posY = posY - 53248;
                    gravity = 0;
                    velY = 0;
                    StageManager.addSprite(spr);
                }
                break;

            // Arms the 100-tick hold countdown read by countdownHold.
            case 3: // '\003'
                charging = true;
                chargeFrames = 100;
                break;

            case 8: // '\b'
                break;

            case 9: // '\t'
                spawnDust();
                break;


        }
    }

    /**
     * Action 5. The first overlapping fighter is hit if it is at rest and becomes the dragged
     * target, or is thrown 1 px per tick away if airborne. Either way a spark appears 30 px above
     * it.
     */
    private void updatePull() {
        world.fighting = false;
        int count[] = new int[1];
        Actor actors[] = StageManager.getSpriteList(count);
        for (int j = 0; j < count[0]; j++) {
            FighterBase e = findTarget(actors, j);
            if (!hitLanded && e != null) {
                if (e.atRest) {
                    e.attack(0, 0, 0, actionId);
                    if (!targetHit) {
                        pulledSpawnId = e.spawnId;
                        targetHit = true;
                        // The first grab skips ahead in the animation, from frame 1 to 6 or from
                        // frame 2 to 5.
                        switch (frame) {
                            default:
                                break;

                            case 1:
                                frame = 6;
                                break;

                            case 2:
                                frame = 5;
                                break;
                        }
                    }
                } else {
                    e.launch(!mirrored, 1024, 0);
                }
                hitLanded = true;
                Actor spr = world.spawnSprite(80, -1);
                if (spr != null) {
                    StageManager.addSprite(spr);
                    spr.posX = e.posX;
                    spr.posY = e.posY - 30720;
                    spr.setState(3);
                    shiftByDirection(spr, e.typeId, e.mirrored);
                }
                world.fighting = true;
            }
        }

        // On frames 2 to 7 the remembered target is dragged so its near edge sits at the groupRight
        // offset of the next frame's part. It is never pulled past the hero's own edge. Worked,
        // facing right: hero at 100 px, groupRight 30 and target hitLeft 5 put the target's left edge
        // at 130 px. If that were left of the hero's right edge, the target would sit on that edge
        // instead. A type 48 boss in phase 3 is not moved.
        if (pulledSpawnId > 0) {
            FighterBase e2 = (FighterBase) StageManager.getActiveSprite(pulledSpawnId);
            if (e2 != null && e2.atRest) {
                boolean movable = true;
                if (e2.typeId == 48 && ((BossEnemy) e2).getPhase() == 3) {
                    movable = false;
                }
                if (movable) {
                    if (!mirrored) {
                        switch (frame) {
                            default:
                                break;

                            case 2: // '\002'
                            case 3: // '\003'
                            case 4: // '\004'
                            case 5: // '\005'
                            case 6: // '\006'
                            case 7: // '\007'
                                int index = stateCode & 0xFFFF;
                                short part = sprite.getFramePart(index, frame + 1);
                                int heroX = posX >> 10;
                                int reach = sprite.groupRight[part];
                                int push =
                                        ((heroX + reach - e2.hitLeft) << 10) - e2.posX;
                                int edge = e2.posX + push + (e2.hitLeft << 10);
                                int heroEdge = posX + (hitRight << 10);
                                if (edge < heroEdge) {
                                    push = (posX + (hitRight << 10)) - e2.posX - (e2.hitLeft << 10);
                                }
                                e2.applyKnockback(push);
                                break;
                        }
                    } else
                        switch (frame) {
                            default:
                                break;

                            case 2: // '\002'
                            case 3: // '\003'
                            case 4: // '\004'
                            case 5: // '\005'
                            case 6: // '\006'
                            case 7: // '\007'
                                int index = stateCode & 0xFFFF;
                                short part = sprite.getFramePart(index, frame + 1);
                                int heroX = posX >> 10;
                                int reach = sprite.groupRight[part];
                                // The mirrored case mirrors the worked example. The target's right
                                // edge is placed groupRight px left of the hero, but never to the
                                // right of the hero's left edge.
                                int push = ((-reach + heroX - e2.hitRight) << 10) - e2.posX;
                                int edge = e2.posX + push + (e2.hitRight << 10);
                                int heroEdge = posX + (hitLeft << 10);
                                if (edge > heroEdge) {
                                    push = (posX + (hitLeft << 10)) - e2.posX - (e2.hitRight << 10);
                                }
                                e2.applyKnockback(push);
                                break;
                        }
                    // Runs on every tick the remembered target is at rest and movable, whatever
                    // the frame.
                    e2.beginAttack();
                }
            }
        }
    }

    /**
     * Action 9. recoverRepeats starts at 0, so index 0 plays five times in all. Every even frame
     * shakes the screen and raises dust.
     */
    private void updateRecover() {
        if (recoverRepeats < 4 && isFrameEnded()) {
            setState(stateCode);
            recoverRepeats++;
        }
        if (frame % 2 == 0 && stateIndex == 0) {
            stage.canvas.setShake(1, 2);
            spawnDust();
        }
        applyAction(9);
    }

    /**
     * Dust lands 44 px to the side and 6 px below posY. It goes behind the hero on frame 0 and in
     * front on any other frame, whichever way the hero faces.
     */
    private void spawnDust() {
        Actor spr = world.spawnSprite(80, -1);
        if (spr != null) {
            StageManager.addSprite(spr);
            if (!mirrored) {
                if (frame != 0) {
                    spr.posX = posX + 45056;
                } else {
                    spr.posX = posX - 45056;
                }
            } else if (frame == 0) {
                spr.posX = posX + 45056;
            } else {
                spr.posX = posX - 45056;
            }
            spr.posY = posY + 6144;
            spr.setState(10);
        }
    }

    /**
     * Animation set i is sprite id i + 1. A slot that is already filled is not fetched again.
     */
    private static void loadAnim(int i) {
        if (animSets[i] == null) {
            animSets[i] = Sprite.get(i + 1);
        }
    }

    /**
     * Key 8192 runs the chain in state 5, where lastSlot and the combo bonus apply. Any other key
     * uses state 8, where each later action needs a queued press. switchState clears actionId, so it
     * must come before startAction. With no usable entry the hero idles and false is returned.
     */
    private final boolean tryStartSequence(int key) {
        boolean started = false;
        int entry = nextSequenceAction();
        if (entry == -1) {
            sprite = idleAnim;
            switchState(0);
            sequenceIndex = -1;
        } else {
            if (key == 8192) {
                switchState(5);
                startAction(entry);
            } else {
                switchState(8);
                startAction(entry);
                queued = false;
            }
            started = true;
        }
        return started;
    }

    /**
     * Every mode change goes through here. It keeps the previous mode, clears actionId and the
     * action step, then performs the entry setup for modes that need one. Modes with no case keep
     * the current animation and velocity, which startWalk and startJump rely on.
     */
    private void switchState(int newState) {
        prevState = state;
        state = newState;
        actionId = -1;
        resetActionStep();
        switch (newState) {
            default:
                break;

            // Entering the air clears dashed, so a new flight starts with the half-speed double
            // jump.
            case 2: // '\002'
                dashed = false;
                break;

            case 0: // '\0'
                setState(stateFlags | 0);
                // 继续执行 case 10，清零速度
            case 10: // '\n'
                velX = 0;
                velY = 0;
                break;

            // Flinch (3) and cancel (11) both show index 6 with a 4-tick blink, during which
            // attack ignores hits. Mode 6 shows the same index without the blink.
            case 3: // '\003'
                setState(stateFlags | 6);
                blinkTimer = 4;
                break;

            case 11: // '\013'
                setState(stateFlags | 6);
                blinkTimer = 4;
                break;

            case 6: // '\006'
                setState(stateFlags | 6);
                break;
        }
    }

    /**
     * Returns true when the hit is lethal, meaning the damage would take hitPoints to zero or
     * less. The damage taken is damage minus the item bonus, never below 1. Worked: damage 10 with
     * bonus 4 gives 6, and bonus 12 gives -2, raised to 1. The damage is not applied here:
     * showDamageNumber shows the number and drainDamage begins draining it. During an event
     * nothing is shown or drained and the result is false.
     */
    private boolean prepareHit(int damage) {
        boolean lethal = true;
        world.clearFade();
        if (StageManager.eventCode != 0) {
            lethal = false;
        } else {
            pendingDamage = damage - stage.itemPanel.getDefenseTotal();
            if (pendingDamage <= 0) {
                pendingDamage = 1;
            }
            if (hitPoints - pendingDamage <= 0) {
                drainStep = 0;
                showDamageNumber();
                drainDamage();
            } else {
                drainStep = 0;
                showDamageNumber();
                drainDamage();
                lethal = false;
            }
        }
        return lethal;
    }

    /**
     * Skips negative entries and stops at the first non-negative one. That entry is returned only
     * if its questData counter is 0. Otherwise -1 ends the chain, while sequenceIndex stays on that
     * entry. Worked: {-1, 3, 5} from index -1 returns 3 at index 1.
     */
    private final int nextSequenceAction() {
        int action = -1;
        sequenceIndex++;
        // Past the end, the index is left beyond the sequence, so currentAction returns -1 until
        // setSequence or a new chain resets it.
        if (sequenceIndex >= sequence.length) {
            return action;
        }
        while (sequenceIndex < sequence.length) {
            int entry = sequence[sequenceIndex];
            if (entry >= 0) {
                if (stage.questData.getCounter(entry) == 0) {
                    action = entry;
                }
                break;
            }
            sequenceIndex++;
        }
        return action;
    }

    /**
     * Input is ignored during any event, and before load() has set inputReady.
     */
    private boolean inputEnabled() {
        if (StageManager.eventCode != 0) {
            return false;
        } else {
            return inputReady;
        }
    }

    /**
     * The skill enters mode 10 on index 18 (0x12). For its first nine frames, attack, attackWith
     * and startKnockback do nothing.
     */
    private boolean isSpecialWindow() {
        return state == 10 && frame <= 8 && stateIndex == 18;
    }

    /**
     * Reports true only while charging. Outside events, the countdown drops on each call and fires
     * once it goes below zero: from 100, the 101st call returns true, and every later call does
     * too. During events nothing is decremented, and the countdown fires only if it is exactly 0.
     */
    private boolean countdownHold() {
        boolean fired = false;
        if (!charging) {
            return fired;
        }
        if (StageManager.eventCode == 0) {
            if (--chargeFrames < 0) {
                fired = true;
            }
        } else if (chargeFrames == 0) {
            fired = true;
        }
        return fired;
    }

    public static final int getLevel() {
        return level;
    }

    /**
     * Integer formula (4·L³ + 640·L) / 10 + 50. Level 1 needs (4 + 640) / 10 + 50 = 114, and level
     * 10 needs (4000 + 6400) / 10 + 50 = 1090.
     */
    public static int expNeeded() {
        return (level * 4 * level * level + level * 640) / 10 + 50;
    }

    /**
     * right true steps right (velX +8 px), and false steps left. The Missile spawns only when
     * mirrored equals right. State 1 lasts until the matching direction key is no longer the last
     * key.
     */
    private final void startWalk(boolean right) {
        if (!(mirrored ^ right)) {
            Missile actor = (Missile) world.spawnSprite(80, -1);
            if (actor != null) {
                if (!mirrored) {
                    actor.posX = posX + 10240;
                    actor.setState(-0x7ffffffc);
                } else {
                    actor.posX = posX - 10240;
                    actor.setState(4);
                }
                actor.posY = posY;
                actor.target = this;
            }
        }
        if (right) {
            velX = 8192;
            setState(1);
        } else {
            velX = -8192;
            setState(-0x7fffffff);
        }
        // Runs after setState, because mode 1 has no entry case. The chosen walking index and velX
        // therefore survive the mode change.
        switchState(1);
    }

    /**
     * The sign of speedX picks the index 2 variant, and 0 keeps the current flag bits. Dust spawns
     * only when starting from the ground or while carried.
     */
    private final void startJump(int speedX, int speedY) {
        if (speedX > 0) {
            setState(2);
        } else if (speedX < 0) {
            setState(-0x7ffffffe);
        } else {
            setState(stateFlags | 2);
        }
        velX = speedX;
        velY = speedY;
        // Mode 2 only clears dashed, so the velocities set above are kept.
        switchState(2);
        if (atRest || carried) {
            Actor actor = world.spawnSprite(80, -1);
            if (actor != null) {
                actor.posX = posX;
                actor.posY = posY;
                actor.setState(2);
            }
        }
    }

    /**
     * Returns the action id of the entry after index, or -1 past the end. Unlike
     * nextSequenceAction, it does not skip negative entries. Callers use -1 to tell that the
     * current entry is the chain's last.
     */
    private int peekNextAction(int index) {
        index++;
        if (index >= sequence.length) {
            return -1;
        } else {
            return lookupAction(sequence[index]);
        }
    }


    /**
     * Only the lunging types 0, 11 and 13 are limited. If this tick's velX would carry the hero's
     * leading edge past targetX, velX is cut so the edge just reaches it, and it is never
     * reversed. Facing right at 100 px with hitRight 10, velX 12 px and targetX 115 px, the edge
     * would reach 122, so velX becomes 5 px. A targetX of 105 would give -5, which is clamped to
     * 0.
     */
    private void stopAtTarget(int type, int targetX) {
        switch (type) {
            case 0:
            case 11:
            case 13:
                if (mirrored) {
                    if (posX + (hitLeft << 10) + velX < targetX) {
                        velX = targetX - posX - (hitLeft << 10);
                        if (velX > 0) {
                            velX = 0;
                        }
                    }
                    break;
                }
                if (posX + (hitRight << 10) + velX > targetX) {
                    velX = targetX - posX - (hitRight << 10);
                    if (velX < 0) {
                        velX = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Landing resets airJumpState, so doubleJump allows one extra jump per flight.
     */
    @Override
    public final void stopMoving() {
        atRest = true;
        gravity = fallAccel;
        airJumpState = 0;
        switch (state) {
            case 2: {
                int key = stage.canvas.getLastKey();
                // Drops a still-pending jump key, so the idle branch of update does not read
                // it and jump again.
                if (key == 4 || key == 256 || key == 1024) {
                    stage.canvas.clearLastKey();
                }
                velX = 0;
                velY = 0;
                atRest = true;
                switchState(0);
                // The landing effect is placed at the position after this tick's pending deltaX
                // and deltaY.
                Missile missile = (Missile) world.spawnSprite(80, -1);
                if (missile != null) {
                    missile.posX = posX + deltaX;
                    missile.posY = posY + deltaY;
                    missile.setState(1);
                    missile.target = this;
                }
                break;
            }
            // A knockback landing moves index 14 on to 15. On the first ground contact it also
            // spawns a puff and starts 20 ticks of cooldown and blink, so further hits are ignored
            // meanwhile.
            case 7:
                velX = 0;
                if (stateIndex == 14) {
                    setState(stateFlags | 0xF);
                }
                if (!wasAtRest) {
                    Missile missile = (Missile) world.spawnSprite(80, -1);
                    if (missile != null) {
                        missile.posX = posX;
                        missile.posY = posY;
                        missile.setState(1);
                        missile.target = this;
                    }
                    cooldown = 20;
                    blinkTimer = 20;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hits are ignored during the special window, in flinch (3) or knockback (7), and while
     * blinkTimer is above zero. A lethal hit, or one landing with hitPoints already at zero,
     * knocks the hero back. Otherwise the hero flinches, unless cooldown is still running.
     */
    public final void attack(int damage, boolean fromLeft) {
        if (isSpecialWindow() || state == 3 || state == 7 || blinkTimer > 0) {
            return;
        }
        boolean dodged;

        // While the bonus number is still floating (four rendered frames), every further hit is
        // ignored too. A new roll succeeds when random(100) is at most a tenth of dodgeRate
        // plus luck. A total of 50 gives a threshold of 5, and a total of 0 never rolls.
        if (dodgeFx) {
            dodged = true;
        } else {
            int bonus = GameScreen.dodgeRate + world.game.itemPanel.getDodgeTotal();
            if (bonus != 0 && ResourceLoader.random(100) <= bonus / 10) {
                dodgeFx = true;
                dodgeFxFrame = 0;
                dodgeFxY = posY;
                dodged = true;
            } else {
                dodged = false;
            }
        }

        // dodged here means the hit is ignored entirely: no damage and no state change follow.
        if (dodged) {
            return;
        }

        // prepareHit has already started draining by this point. startKnockback is taken for a
        // lethal hit, or when health was already gone.
        if (prepareHit(damage)) {
            startKnockback(fromLeft, damage);
        } else if (hitPoints <= 0) {
            startKnockback(fromLeft, damage);
        } else if (cooldown <= 0) {
            // A flinch drops the chain position and the pending key, so the interrupted chain does
            // not resume.
            sequenceIndex = -1;
            stage.canvas.clearLastKey();
            // A flinch from hover restores the normal movement modes and gravity before entering
            // mode 3.
            if (state == 9) {
                airMode = 1;
                groundMode = 1;
                phase = 1;
                gravity = fallAccel;
                sprite = idleAnim;
                switchState(3);
            } else {
                // In the air, upward speed is cut to zero, so the flinch does not keep rising.
                if (state == 2) {
                    if (velY < 0) {
                        velY = 0;
                    }
                    sprite = idleAnim;
                    switchState(3);
                    velX = 0;
                } else if (state != 3) {
                    sprite = idleAnim;
                    switchState(3);
                    velX = 0;
                }
            }
        }
    }

    /**
     * The hit passes to attack only while grounded, carried, on index 1, or idle on index 0 with
     * no action. Only then are the source's hit counters reset.
     */
    public final void attackWith(int damage, boolean mirror, FighterBase source) {
        if (this.isSpecialWindow())
            return;
        if (this.atRest || this.carried || this.stateIndex == 1 || this.stateIndex == 0 && this.actionId == -1) {
            this.attack(damage, mirror);
            source.hitState = 0;
            source.groundHitCount = 0;
            source.hitCount = 0;
        }
    }

    @Override
    public final void render(Graphics g, int x, int y) {
        super.render(g, x, y);
        // The level-up effect advances one part per rendered frame and ends after the last part of
        // set 1. If the level is 1 at that point, a tip page is also scheduled on the stage.
        if (levelUpFx) {
            int dstX = (posX >> 10) - x;
            int dstY = (levelUpY >> 10) - y;
            Sprite.get(79).drawFrame(g, dstX, dstY, 1, levelFxFrame, 0);
            levelFxFrame++;
            if (levelFxFrame > Sprite.get(79).getPartCount(1) - 1) {
                if (level == 1) {
                    stage.screenState = 22;
                    stage.tipMode = 0;
                    stage.pageOpenedByGame = true;
                    stage.pageDelay = 15;
                    stage.tipPending = 1;
                }
                levelUpFx = false;
            }
        }
        // The dodge effect is frame 21 of sprite 79, centred on the hero. It rises 10 px per
        // rendered frame and stops after four frames.
        if (dodgeFx) {
            int dstX = (posX >> 10) - x - SpriteBase.getCached(79).getFrameWidth(21) / 2;
            int dstY = (dodgeFxY >> 10) - y - SpriteBase.getCached(79).getFrameHeight(21) + hitTop + 3;

            SpriteBase.getCached(79).draw(g, dstX, dstY, 21);
            dodgeFxFrame++;
            dodgeFxY -= 10 * 1024;
            if (dodgeFxFrame >= 4) {
                dodgeFx = false;
            }
        }
    }

    /**
     * Refused in the skill's special window, in flinch and in knockback. The damage is taken even
     * when cooldown blocks the knockback itself.
     */
    public final void startKnockback(boolean mirror, int damage) {
        if (!isSpecialWindow() && state != 3 && state != 7) {
            prepareHit(damage);
            if (cooldown <= 0) {
                stage.canvas.clearLastKey();
                sprite = idleAnim;
                sequenceIndex = -1;
                switchState(7);
                velY = -15360;
                // The hero is thrown 15 px up and 8 px per tick horizontally. With mirror true it
                // moves right on code 0x8000000D (-0x7ffffff3), and otherwise left on index 13;
                // index 13 later chains to 14 and 15.
                if (mirror) {
                    setState(-0x7ffffff3);
                    velX = 8192;
                } else {
                    setState(13);
                    velX = -8192;
                }
            }
        }
    }

    /**
     * gaugesFilled makes health and energy fill only on the first load after start or death (state
     * 4 clears it). Later loads keep the current values. The first load's animation becomes
     * idleAnim, and later loads restore it.
     */
    @Override
    public final boolean load(byte[] data) {
        super.load(data);

        if (!gaugesFilled) {
            // hitPoints is the value that drains and refills, and maxHitPoints is its ceiling. The
            // health item clamps hitPoints to maxHitPoints, and a level up sets hitPoints = maxHitPoints.
            hitPoints = world.getGame().itemPanel.getLifeTotal();
            maxHitPoints = hitPoints;
            maxEnergy = world.getGame().itemPanel.getMagicTotal();
            energy = maxEnergy;
            gaugesFilled = true;
        }
        hitHand = false;
        levelUpFx = false;
        gravity = fallAccel;
        doubleJump = false;
        skillReady = false;
        inputReady = true;
        resetMotionModesAndClamp();
        dashed = false;
        if (idleAnim == null) {
            idleAnim = sprite;
        } else {
            sprite = idleAnim;
        }

        switchState(0);
        frameDelay = 10;
        lastAction = 0;
        freshHit = false;
        world.getGame().itemPanel.resetItems();
        actionId = -1;
        // The default chain after a load is slot combo 0, the one used by key 16.
        setSequence(16);
        // Animation sets 0 to 13 are all loaded here, so startAction and changeAction can index
        // them directly.
        loadAnim(0);
        loadAnim(1);
        loadAnim(2);
        loadAnim(3);
        loadAnim(12);
        loadAnim(11);
        loadAnim(13);
        loadAnim(7);
        loadAnim(5);
        loadAnim(10);
        loadAnim(6);
        loadAnim(8);
        loadAnim(9);
        loadAnim(4);
        // drainTicks divides pendingDamage in drainDamage.
        drainTicks = sprite.getPartCount(6);
        return true;
    }

    /**
     * Makes comboTable row index the chain and starts it in mode 5, as key 8192 would. index must
     * be 0 to 9. The return value is true whether or not the chain started; lastAction records the
     * outcome.
     */
    public final boolean selectCombo(int index) {
        lastInput = 0;
        sequence = null;
        sequence = comboTable[index];
        sequenceIndex = -1;
        stage.setViewMode(8192);
        if (tryStartSequence(8192)) {
            lastAction = 8192;
        } else {
            lastAction = 0;
        }

        return true;
    }

    @Override
    public final int getCenterX(int viewWidth) {
        if (mirrored) {
            return posX - viewWidth / 2;
        }
        return posX - viewWidth / 2;
    }

    /**
     * During a chain, vertical displacement is cancelled except for action 3, so attacks keep
     * their height. While the view scrolls, the hero's hitbox is pushed back inside the strip from
     * scrollX to scrollX + screenWidthFixed.
     */
    @Override
    public final void onBeforeMove() {
        if (actionId != 3 && (state == 5 || state == 8)) {
            deltaY = 0;
        }
        if (stage.canvas.isMoving()) {
            if (posX + (hitLeft << 10) + deltaX <= stage.canvas.scrollX) {
                posX = stage.canvas.scrollX - (hitLeft << 10) - deltaX;
            } else if (posX + (hitRight << 10) + deltaX >= stage.canvas.scrollX + stage.canvas.screenWidthFixed) {
                posX = (stage.canvas.scrollX + stage.canvas.screenWidthFixed) - (hitRight << 10) - deltaX;
            }
        }
    }

    public final boolean isChainRunning() {
        return state == 5 || state == 8;
    }


    /**
     * Asking for mode 0 also requires being at rest. Any other wanted value only has to equal the
     * current mode.
     */
    @Override
    protected final boolean canMove(int wanted) {
        boolean result = true;
        if (wanted == 0) {
            if (!atRest) {
                result = false;
            } else {
                if (state != wanted) {
                    result = false;
                }
            }
        } else {
            if (state != wanted) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected final void renderExtra(Graphics g, int x, int y) {
        int textWidth = 0;
        if (damageShown) {
            // The number is centred on damageX, and label frame 64 is drawn just left of it, 10 px
            // above the hitbox top.
            textWidth = IrisTransition.measureNumber(SpriteBase.getCached(79), pendingDamage, 54, 1);
            SpriteBase.getCached(79).draw(g,
                    (damageX >> 10) - x + textWidth / 2 - textWidth - 2 - SpriteBase.getCached(79).getFrameWidth(64),
                    (damageY >> 10) - y + hitTop - 10, 64);
            IrisTransition.drawNumber(g, SpriteBase.getCached(79), (damageX >> 10) - x + textWidth / 2,
                    (damageY >> 10) - y + hitTop - 10, pendingDamage, false, 54);
            // damageStep 0 falls through to 1, so the number already rises 5 pixels on its first
            // frame. It keeps rising until the 5-tick wait ends.
            switch (damageStep) {
                case 0:
                    setWaitTime(5);
                    damageStep += 1;
                case 1:
                    damageY -= 5 * 1024;
                    if (isWaitOver()) {
                        damageShown = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final int getSlot() {
        return lastSlot;
    }

    /**
     * Returns false only while a doubled-damage roll is active on one of the listed actions (not
     * 0, 2, 6, 7 or 8). That call also clears attacking, so an immediate second call returns true.
     */
    public final boolean isBusy() {
        boolean busy = false;
        if (attacking && (actionId == 5 || actionId == 3 || actionId == 4 || actionId == 12 || actionId == 9
                || actionId == 1 || actionId == 11 || actionId == 10 || actionId == 13)) {
            if (attacking) {
                attacking = false;
            }
        } else {
            busy = true;
        }
        return busy;
    }

    public final boolean isIdle() {
        return state == 0;
    }

    /**
     * Returns the raw chain entry at the current position, not its mapped action id.
     */
    public final int currentAction() {
        if (sequenceIndex >= 0 && sequenceIndex < sequence.length) {
            return sequence[sequenceIndex];
        }
        return -1;
    }

    public final int getSequenceIndex() {
        return sequenceIndex;
    }

    /**
     * Refused in the skill window, during blink and during cooldown. Otherwise the chain is
     * dropped and mode 11 plays index 6 with a short blink before returning to idle.
     */
    public final void cancelAction() {
        if (isSpecialWindow() || blinkTimer > 0 || cooldown > 0) {
            return;
        }
        sequenceIndex = -1;
        stage.canvas.clearLastKey();
        if (state == 9) {
            airMode = 1;
            groundMode = 1;
            phase = 1;
            sprite = idleAnim;
            switchState(11);
        } else {
            if (state == 2 || state == 7) {
                if (velY < 0) {
                    velY = 0;
                }
                sprite = idleAnim;
                switchState(11);
                velX = 0;
            } else {
                sprite = idleAnim;
                switchState(11);
                velX = 0;
            }
        }
    }

    /**
     * The damage base is random exp plus the value of the current chain entry. If that lookup
     * throws, damageRoll keeps its previous value. A limit of 0 to 4 sets bit 0x10000, which
     * computePower doubles. Action 0 draws from 40 instead of 100, and action 6 never sets the
     * bit.
     */
    protected final int rollDamage() {
        attacking = false;
        try {
            damageRoll = world.getGame().rollAttack() + world.getGame().getSkillPower(currentAction());
        } catch (Exception e) {
            e.printStackTrace();
        }
        int limit;
        switch (actionId) {
            default:
            case 3:
            case 5:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                limit = ResourceLoader.random(100);
                break;

            case 6:
                limit = -1;
                break;

            case 0:
                limit = ResourceLoader.random(40);
                break;

            case 2:
            case 8:
                limit = ResourceLoader.random(100);
                break;

            case 4:
            case 1:
                limit = ResourceLoader.random(100);
                break;
        }
        if (limit <= 4 && limit >= 0) {
            damageRoll |= 0x10000;
            attacking = true;
            actionStep = 0;
        }
        // On the chain's last entry, the damage without the doubling flag is passed to the item
        // panel's applyEffect.
        if (peekNextAction(sequenceIndex) == -1) {
            world.getGame().itemPanel.applyEffect(damageRoll & 0xFFFF);
        }

        return damageRoll;
    }

    protected final boolean isNoAction() {
        return actionId == -1;
    }

    public final boolean canControl() {
        if (StageManager.eventCode != 0) {
            return false;
        } else {
            return atRest && state == 0;
        }
    }

    /**
     * Checks for a ceiling only while moving up or not at all. It walks tile-aligned columns from
     * the hitbox's left to its right edge. Example: pixel x 30, hitLeft -5, hitRight 12 and width
     * 16 give columns 16 and 32. Each column is scanned from the current top to the next top.
     */
    @Override
    protected final int findCeiling() {
        if (deltaY <= 0) {
            int tileWidth = tileMap.cellWidth;
            int tileHeight = tileMap.cellHeight;
            int leftX = (((posX + deltaX >> 10) + hitLeft) / tileWidth) * tileWidth;
            int rightX = (((posX + deltaX >> 10) + hitRight) / tileWidth) * tileWidth;
            int topY = (((posY >> 10) + hitTop) / tileHeight) * tileHeight;
            int nextTopY = (((posY + deltaY >> 10) + hitTop) / tileHeight) * tileHeight;
            int hit[] = new int[1];
            // The first pass tests only tiles in solidTileMask and returns 2. The second pass runs
            // with the mask cleared and returns 1. Gravity is restored only when neither pass
            // finds anything.
            setBlockingTiles(Actor.solidTileMask);
            for (int x = leftX; x <= rightX; x += tileWidth) {
                if (scanLine(x, topY, x, nextTopY, 0, -tileHeight, hit)) {
                    return 2;
                }
            }

            setBlockingTiles(null);
            for (; leftX <= rightX; leftX += tileWidth) {
                if (scanLine(leftX, topY, leftX, nextTopY, 0, -tileHeight, hit)) {
                    return 1;
                }
            }
            gravity = fallAccel;
            return 0;
        }
        return 0;
    }

    /**
     * Walking off a ledge switches to airborne mode 2 on index 2, keeping the facing. Jumps, both
     * chain modes and knockback keep their own mode, and a carried hero never changes here.
     */
    @Override
    public final void onFall() {
        if (!carried) {
            switch (state) {

                default:
                    setState(stateFlags | 2);
                    switchState(2);
                    break;

                case 2: // '\002'
                case 5: // '\005'
                case 7: // '\007'
                case 8: // '\b'
                    break;
            }
        }
    }

    /**
     * Does nothing in the air. On the ground, a running action is aborted through resetState, and
     * otherwise the hero idles; the view's keys are cleared in both cases.
     */
    protected final boolean haltIfAtRest() {
        boolean halted = false;
        if (atRest) {
            if (actionId != -1) {
                resetState();
                velX = 0;
                velY = 0;
                queued = false;
            } else {
                switchState(0);
            }
            world.getView().clearLastKey();
            world.getView().resetKeys();
            halted = true;
        }
        return halted;
    }

    /**
     * Scales the rolled damage by chain position. Slot 1 gives half, 3 full, 5 one and a half, and
     * 7 double; any other slot, including mode 8's -1, gives 0. Example: roll 40 with the double
     * flag gives 80, and slot 5 gives 120.
     */
    protected final int computePower() {
        int power = damageRoll;
        // The result is 0x10000 only when bit 16 is the sole bit set among bits 16 to 19. Only the
        // low 16 bits are doubled.
        if ((power & 0xF0000) == 65536) {
            power = (power & 0xFFFF) << 1;
        }
        switch (lastSlot) {
            default:
                attackPower = 0;
                break;

            case 1: // '\001'
                attackPower = power >> 1;
                break;

            case 3: // '\003'
                attackPower = power;
                break;

            case 5: // '\005'
                attackPower = power + (power >> 1);
                break;

            case 7: // '\007'
                attackPower = power << 1;
                break;
        }
        // A pending item boost replaces the computed power once, and is then consumed.
        if (world.getGame().itemPanel.boostAmount > 0) {
            attackPower = world.getGame().itemPanel.boostAmount;
            world.getGame().itemPanel.boostAmount = 0;
        }
        return attackPower;

    }

    public final boolean isIdleOrHovering() {
        return state == 0 || state == 9;
    }

    public final boolean isSpecialAction() {
        return actionId == 11 || actionId == 9;
    }

    /**
     * Same flow as selectCombo, but the chain comes from the item panel's selected data.
     */
    public final boolean startSpecial() {
        lastInput = 0;
        sequence = null;
        sequence = stage.itemPanel.getSelectedData();
        sequenceIndex = -1;
        stage.setViewMode(8192);
        if (tryStartSequence(8192)) {
            lastAction = 8192;
        } else {
            lastAction = 0;
        }
        return true;
    }

    @Override
    public final void update() {
        // Stage input is cleared at the start of every tick, before any mode reads keys.
        stage.clearInput();
        if (cooldown > 0) {
            cooldown = cooldown - 1;
        }
        switch (state) {
            default:
                break;

            case 1: // '\001'
                if (inputEnabled()) {
                    int key = stage.canvas.getLastKey();
                    if (mirrored) {
                        if (key != 1)
                            switchState(0);
                        break;
                    }
                    if (key != 2) {
                        switchState(0);
                    }
                }
                break;

            // 跳跃
            case 2: // '\002'
                // The jump animation moves from index 2 to 3 to 4 as each one ends.
                switch (stateIndex) {
                    default:
                        break;

                    case 2: // '\002'
                        if (isFrameEnded())
                            setState(stateFlags | 0x3);
                        break;

                    case 3: // '\003'
                        if (isFrameEnded())
                            setState(stateFlags | 0x4);
                        break;
                }
                if (inputEnabled()) {
                    int lastKey = stage.canvas.getLastKey();
                    // Air steering. Moving toward the facing side sets 8 px per tick at once.
                    // Moving against it needs velY above fallAccel and gives only 4 px. Both set
                    // dashed.
                    if (lastKey == 1) {
                        if (!mirrored) {
                            if (velY > fallAccel) {
                                velX = -4096;
                                dashed = true;
                            }
                        } else {
                            velX = -8192;
                            dashed = true;
                        }
                    } else if (lastKey == 2) {
                        if (mirrored) {
                            if (velY > fallAccel) {
                                velX = 4096;
                                dashed = true;
                            }
                        } else {
                            velX = 8192;
                            dashed = true;
                        }
                    } else if (lastKey == 4) {
                        // Keys 4 and 8 enter hover state 9 only with airMode 5. Key 4 needs
                        // climbingUp already set, and key 8 needs it clear. Index 16 or 17 is picked
                        // at random.
                        if (climbingUp && airMode == 5) {
                            airMode = 4;
                            groundMode = 4;
                            phase = 4;
                            if (ResourceLoader.random(10) % 2 == 1) {
                                setState(17);
                            } else {
                                setState(16);
                            }
                            state = 9;
                            velX = 0;
                            climbingUp = true;
                            velY = 0;
                            gravity = 0;
                        }
                    } else if (lastKey == 8) {
                        if (!climbingUp && airMode == 5) {
                            airMode = 4;
                            groundMode = 4;
                            phase = 4;
                            state = 9;
                            velX = 0;
                            if (ResourceLoader.random(10) % 2 == 1) {
                                setState(17);
                            } else {
                                setState(16);
                            }
                            climbingUp = false;
                            velY = 0;
                            gravity = 0;
                        }
                    }
                    // One extra jump per flight, only while falling or at the apex (velY >= 0).
                    // Key 4 keeps half the current velX, or all of it after an air dash. startJump
                    // overwrites velX, hence the save and restore.
                    if (doubleJump && state != 9) {
                        GameView canvas = stage.canvas;
                        int key = canvas.getLastKey();
                        if (key == 4) {
                            if (airJumpState == 0 && velY >= 0) {
                                airJumpState = 1;
                                if (!dashed) {
                                    startJump(velX >> 1, -19456);
                                } else {
                                    int savedVelX = velX;
                                    startJump(0, -19456);
                                    velX = savedVelX;
                                }
                            }
                            break;
                        }
                        // Diagonal double jumps go 8 px per tick sideways. The key is cleared so
                        // the same press is not read again next tick.
                        if (key == 256) {
                            if (airJumpState == 0 && velY >= 0) {
                                startJump(-8192, -19456);
                                canvas.clearLastKey();
                                airJumpState = 1;
                            }
                            break;
                        }
                        if (key == 1024 && airJumpState == 0 && velY >= 0) {
                            airJumpState = 1;
                            startJump(8192, -19456);
                            canvas.clearLastKey();
                        }
                    }
                }
                break;

            // 待机
            case 0: // '\0'
                lastInput = 0;
                if (inputEnabled()) {
                    GameView canvas = stage.canvas;
                    int lastKey = canvas.getLastKey();
                    switch (lastKey) {
                        default:
                            break;

                        case 1:
                            startWalk(false);
                            break;

                        case 2:
                            startWalk(true);
                            break;

                        // The skill costs 20 energy and enters mode 10 on index 18, the special
                        // window, and starts the item panel's cooldown. A dust effect is added
                        // when starting from the ground.
                        case 32768:
                            if (skillReady && energy >= 20 && world.getGame().itemPanel.skillCooldown <= 0) {
                                energy -= 20;
                                setState(stateFlags | 0x12);
                                switchState(10);
                                world.getGame().itemPanel.startSkillCooldown();
                                if (atRest || carried) {
                                    Actor spr = world.spawnSprite(80, -1);
                                    if (spr != null) {
                                        spr.posX = posX;
                                        spr.posY = posY;
                                        spr.setState(2);
                                    }
                                }
                            }
                            break;

                        case 4: // '\004'
                            if (climbingUp && airMode == 5) {
                                airMode = 4;
                                groundMode = 4;
                                phase = 4;
                                if (ResourceLoader.random(10) % 2 == 1) {
                                    setState(17);
                                } else {
                                    setState(16);
                                }
                                state = 9;
                                velX = 0;
                                climbingUp = true;
                                velY = 0;
                                gravity = 0;
                                break;
                            }
                            // A plain ground jump starts at velY -23 px, which is higher than the
                            // -19 px double jump.
                            startJump(0, -23552);
                            airJumpState = 0;
                            canvas.clearLastKey();
                            break;

                        case 8:
                            if (!climbingUp && airMode == 5) {
                                airMode = 4;
                                groundMode = 4;
                                phase = 4;
                                state = 9;
                                velX = 0;
                                if (ResourceLoader.random(10) % 2 == 1) {
                                    setState(17);
                                } else {
                                    setState(16);
                                }
                                climbingUp = false;
                                velY = 0;
                                gravity = 0;
                                break;
                            }
                            // With stage.cheatRefill at 1, this key refills both gauges and adds
                            // 1000 exp.
                            if (stage.cheatRefill == 1) {
                                hitPoints = maxHitPoints;
                                energy = maxEnergy;
                                exp += 1000;
                            }
                            break;

                        // Key 16 starts a mode-8 chain from slot combo 0. Keys are cleared so the
                        // press does not also queue the next entry.
                        case 16: // '\020'
                            setSequence(lastKey);
                            stage.setViewMode(16);
                            tryStartSequence(16);
                            canvas.clearLastKey();
                            canvas.resetKeys();
                            break;

                        // Key 8192 starts a mode-5 chain from slot combo 1. lastAction keeps the
                        // key only if the chain really started.
                        case 8192:
                            setSequence(lastKey);
                            stage.setViewMode(lastKey);
                            if (tryStartSequence(lastKey)) {
                                lastAction = lastKey;
                                break;
                            }
                            lastAction = 0;
                            break;

                        case 256:
                            startJump(-8192, -23552);
                            airJumpState = 0;
                            canvas.clearLastKey();
                            break;

                        case 1024:
                            startJump(8192, -23552);
                            airJumpState = 0;
                            canvas.clearLastKey();
                            break;

                        // The health potion needs a stock above 0 and a ready cooldown. Keys are
                        // cleared even when it is refused, so the press is not read again.
                        case 32:
                            if (world.getGame().itemPanel.getItemCount(0) > 0 && world.getGame().itemPanel.isPotionReady(0)) {
                                hitPoints += world.getGame().itemPanel.getPotionAmount(0);
                                world.getGame().itemPanel.startHeal();
                                // Clamped to maxHitPoints, which acts as the ceiling.
                                if (hitPoints > maxHitPoints) {
                                    hitPoints = maxHitPoints;
                                }
                                world.getGame().itemPanel.startPotionCooldown(0);
                                world.getGame().itemPanel.consumeItem(0);
                            }
                            canvas.clearLastKey();
                            canvas.resetKeys();
                            break;

                        case 64: // '\100'
                            if (world.getGame().itemPanel.getItemCount(1) > 0 && world.getGame().itemPanel.isPotionReady(1)) {
                                energy += world.getGame().itemPanel.getPotionAmount(1);
                                world.getGame().itemPanel.startMana();
                                if (energy > maxEnergy) {
                                    energy = maxEnergy;
                                }
                                world.getGame().itemPanel.startPotionCooldown(1);
                                world.getGame().itemPanel.consumeItem(1);
                            }
                            canvas.clearLastKey();
                            canvas.resetKeys();
                            break;

                        // Key 128 moves to the next item-panel slot.
                        case 128: // '\200'
                            world.getGame().itemPanel.selectNextSlot();

                            canvas.clearLastKey();
                            canvas.resetKeys();
                            break;
                    }
                }
                break;

            // Death is requested on every tick spent in mode 4. Clearing gaugesFilled makes the
            // next load() refill health and energy.
            case 4: // '\004'
                world.startDeath();
                gaugesFilled = false;
                break;

            case 5: { // '\005'
                // The chain position read by computePower is updated before the action's hit code
                // runs this tick.
                lastSlot = sequenceIndex;
                switch (actionId) {
                    default:
                        break;

                    case 0: // '\0'
                        applyAction(0);
                        break;

                    case 1: // '\001'
                        applyAction(1);
                        break;

                    case 2: // '\002'
                        updateStrike();
                        break;

                    case 3: // '\003'
                        applyAction(3);
                        break;

                    case 4: // '\004'
                        applyAction(4);
                        break;

                    case 5: // '\005'
                        updatePull();
                        break;

                    case 6: // '\006'
                        updateCharge();
                        break;

                    case 7: // '\007'
                        applyAction(7);
                        break;

                    case 8: // '\b'
                        updateLaunch();
                        break;

                    case 9: // '\t'
                        updateRecover();
                        break;

                    case 10: // '\n'
                        applyAction(10);
                        break;

                    case 11: // '\013'
                        applyAction(11);
                        break;

                    case 12: // '\f'
                        applyAction(12);
                        break;

                    case 13: // '\r'
                        applyAction(13);
                        break;
                }
                GameView canvas = stage.canvas;
                int key1 = 0;
                // A chain key pressed during the action is buffered. With holdDefault 3 the count
                // reads 2, 1 and 0 on the press tick and the next two, and the key is dropped on
                // the third tick after the press.
                if (inputEnabled()) {
                    key1 = canvas.getLastKey();
                    if (key1 == 8192 || key1 == 16) {
                        lastInput = key1;
                        holdCounter = holdDefault;
                        inputLatch = 0;
                    }
                }
                if (--holdCounter < 0 && lastInput != -1) {
                    lastInput = 0;
                }
                if (countdownHold() && lastInput != -1) {
                    lastInput = 0;
                }
                // Only a key read this tick can set the latch. Once set, it stays until the action
                // ends or a chain key clears it.
                if (key1 == 4 || key1 == 1 || key1 == 2 || key1 == 256 || key1 == 1024 || key1 == 32768) {
                    inputLatch = key1;
                }
                if (isFrameEnded()) {
                    int doneAction = actionId;
                    boolean forceRepeat = false;
                    // 序列末尾时检查是否打出了连招表中的组合
                    if (peekNextAction(sequenceIndex) == -1 && world.getGame().itemPanel.isItemReady()) {
                        int row = 0;
                        for (; row < comboTable.length; row++) {
                            int firstAction = sequence.length > 0 ? lookupAction(sequence[0]) : -1;
                            if (firstAction == comboTable[row][0]) {
                                int pos = sequenceIndex;
                                int step = comboTable[row].length - 1;
                                for (int prev = doneAction; step >= 0; step--) {
                                    if (prev != comboTable[row][step]) {
                                        break;
                                    }
                                    prev = pos > 0 ? lookupAction(sequence[pos - 1]) : -1;
                                    pos--;
                                }
                                if (step < 0) {
                                    forceRepeat = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        forceRepeat = false;
                    }
                    // A matched combo row plays the next index of the current animation, if one
                    // exists, with hitLanded cleared so it can hit again.
                    if (forceRepeat && (stateCode & 0xFFFF) + 1 < sprite.getFrameCount()) {
                        setState((stateCode & 0xFFFF) + 1 | stateFlags);
                        hitLanded = false;
                        break;
                    }
                    // Actions 8 and 6 play all of their indices in order before the chain moves
                    // on.
                    if ((stateCode & 0xFFFF) + 1 < sprite.getFrameCount() && (actionId == 8 || actionId == 6)) {
                        setState((stateCode & 0xFFFF) + 1 | stateFlags);
                        break;
                    }
                    finishAction();
                    // The latch is checked before any buffered chain key, so a move or jump press
                    // wins over a chain press.
                    if (inputLatch != 0) {
                        switch (inputLatch) {
                            case 1:
                            case 256:
                                mirrored = true;
                                break;

                            case 2:
                            case 1024:
                                mirrored = false;
                                break;
                        }
                        resetState();
                        break;
                    }
                    // A buffered key 16 starts its chain as soon as the action ends. A buffered
                    // 8192 waits until the current chain runs out of entries.
                    if (lastInput != 0 && lastInput != 8192) {
                        setSequence(lastInput);
                        if (tryStartSequence(lastInput)) {
                            lastAction = lastInput;
                        } else {
                            lastAction = 0;
                        }
                        stage.setViewMode(lastInput);
                        canvas.clearLastKey();
                        canvas.resetKeys();
                        lastInput = 0;
                        break;
                    }

                    // When the chain runs out, a buffered key starts a new chain; with nothing
                    // buffered the hero idles.
                    final int nextAction = nextSequenceAction();
                    if (nextAction == -1) {
                        if (lastInput != 0) {
                            if (lastInput == 16) {
                                setSequence(lastInput);
                                tryStartSequence(lastInput);
                                stage.setViewMode(16);
                                canvas.clearLastKey();
                                canvas.resetKeys();
                            } else {
                                setSequence(lastInput);
                                if (tryStartSequence(lastInput)) {
                                    lastAction = lastInput;
                                } else {
                                    lastAction = 0;
                                }
                                stage.setViewMode(lastInput);
                                canvas.clearLastKey();
                                canvas.resetKeys();
                            }
                            lastInput = 0;
                        } else {
                            resetState();
                        }
                    } else {
                        lastInput = 0;
                        startAction(nextAction);
                    }
                }
                break;
            }

            case 8: { // '\b'
                // With lastSlot -1, computePower yields 0 in mode 8 unless an item boost is
                // pending.
                lastSlot = -1;
                switch (actionId) {
                    default:
                        break;

                    case 0:
                        applyAction(0);
                        break;

                    case 1:
                        applyAction(1);
                        break;

                    case 2:
                        updateStrike();
                        break;

                    case 3:
                        applyAction(3);
                        break;

                    case 4:
                        applyAction(4);
                        break;

                    case 5:
                        updatePull();
                        break;

                    case 6:
                        updateCharge();
                        break;

                    case 7:
                        applyAction(7);
                        break;

                    case 8:
                        updateLaunch();
                        break;

                    case 9:
                        updateRecover();
                        break;

                    case 10:
                        applyAction(10);
                        break;

                    case 11:
                        applyAction(11);
                        break;

                    case 12:
                        applyAction(12);
                        break;

                    case 13:
                        applyAction(13);
                        break;
                }
                GameView canvas = stage.canvas;
                if (inputEnabled()) {
                    // Mode 8 reads the held key state rather than the last key, so holding key 16
                    // through the action queues the next entry.
                    int heldKey = GameView.keyState;
                    if (heldKey == 16) {
                        if (!queued) {
                            queued = true;
                        }
                    } else if (heldKey == 8192) {
                        lastInput = heldKey;
                    }
                }
                if (countdownHold()) {
                    lastInput = 0;
                }
                if (isFrameEnded()) {
                    // Unlike mode 5, every index of the action plays in order here before the
                    // chain continues.
                    if ((stateCode & 0xFFFF) + 1 < sprite.getFrameCount()) {
                        setState((stateCode & 0xFFFF) + 1 | stateFlags);
                        break;
                    }
                    finishAction();
                    if (lastInput != 0) {
                        setSequence(lastInput);
                        if (tryStartSequence(lastInput)) {
                            lastAction = lastInput;
                        } else {
                            lastAction = 0;
                        }
                        stage.setViewMode(lastInput);
                        canvas.clearLastKey();
                        canvas.resetKeys();
                        lastInput = 0;
                        break;
                    }
                    int nextAction = nextSequenceAction();
                    // The chain continues only if an entry remains and key 16 was queued.
                    // Otherwise it ends and the hero idles.
                    if (nextAction != -1 && queued) {
                        startAction(nextAction);
                        canvas.resetKeys();
                        queued = false;
                        break;
                    }
                    resetState();
                    queued = false;
                }
                break;
            }

            // Mode 6 returns to idle when its animation ends. The damage drain keeps running each
            // tick meanwhile.
            case 6: // '\006'
                if (isFrameEnded())
                    switchState(0);
                drainDamage();
                break;

            case 7: // '\007'
                // The combo is reset on every knockback tick. Index 13 moves to 14 here, and 14
                // moves to 15 only on landing in stopMoving.
                world.resetCombo();
                switch (stateIndex) {
                    default:
                        break;

                    case 13:
                        if (isFrameEnded())
                            setState(stateFlags | 0xe);
                        break;

                    case 15:
                        // If index 15 ends with hitPoints gone, the hero goes to state 4. Its next
                        // tick starts the death and clears gaugesFilled.
                        if (isFrameEnded()) {
                            if (hitPoints > 0) {
                                switchState(0);
                            } else {
                                switchState(4);
                                blinkTimer = 0;
                            }
                        }
                        break;
                }
                drainDamage();
                break;

            // Each flinch tick resets the combo and the action step, continues the damage drain,
            // and returns to idle when index 6 ends.
            case 3: // '\003'
                world.resetCombo();
                resetActionStep();
                if (isFrameEnded())
                    switchState(0);
                drainDamage();
                break;

            case 9: { // '\t'
                GameView canvas = stage.canvas;
                // In hover, keys 4 and 8 climb 4 px per tick up or down on index 5. The stateCode
                // check keeps that index from restarting every tick. Diagonal jump keys leave
                // hover through resetMotion, and any other key keeps the current motion.
                switch (canvas.getLastKey()) {
                    default:
                        break;

                    case 4:
                        climbingUp = true;
                        velY = -4096;
                        if (stateCode != 5) {
                            setState(5);
                        }
                        break;

                    case 8:
                        climbingUp = false;
                        velY = 4096;
                        if (stateCode != 5) {
                            setState(5);
                        }
                        break;

                    case 1024:
                        resetMotion();
                        startJump(8192, -23552);
                        airJumpState = 0;
                        canvas.clearLastKey();
                        break;

                    case 256:
                        resetMotion();
                        startJump(-8192, -23552);
                        airJumpState = 0;
                        canvas.clearLastKey();
                        break;

                    // With no key, the hover stops and shows index 16 or 17, choosing one only if
                    // stateCode is neither already.
                    case 0: // '\0'
                        velY = 0;

                        if (stateCode != 16) {
                            if (stateCode != 17) {
                                if (ResourceLoader.random(10) % 2 == 1) {
                                    setState(17);
                                } else {
                                    setState(16);
                                }
                            }
                        }
                        break;
                }
                break;
            }

            case 11: // '\013'
                if (isFrameEnded())
                    switchState(0);
                break;

            case 10: // '\n'
                // The skill pushes the hero 12 px per tick backward, against the facing, on frames
                // 1 to 8. It stops on the other frames and returns to idle when the animation
                // ends.
                if (frame >= 1 && frame <= 8) {
                    if (mirrored) {
                        velX = 12288;
                    } else {
                        velX = -12288;
                    }
                } else {
                    velX = 0;
                }
                if (isFrameEnded())
                    switchState(0);
                break;
        }
        // Landing drops the charge countdown unless action 3 is the one running.
        if (atRest && actionId != 3) {
            charging = false;
        }
        boolean leveledUp = false;
        // At most one level is gained per tick, and none past 49. Example: at level 1 with 130
        // exp, 114 is spent, leaving 16 exp at level 2 with both gauges refilled.
        if (level < 49) {
            int needed = expNeeded();
            if (exp >= needed) {
                exp -= needed;
                level++;
                world.getGame().itemPanel.onLevelUp();
                hitPoints = maxHitPoints;
                energy = maxEnergy;
                leveledUp = true;
            }
        }
        if (leveledUp) {
            levelUpFx = true;
            levelFxFrame = 0;
            levelUpY = posY;
        }
        // Posted once. setLevel(49) marks it as shown, and any other level clears the mark.
        if (level == 49 && !maxLevelShown) {
            stage.postMessage("已经满级", 0);
            maxLevelShown = true;
        }
    }

    @Override
    public final int getBottomY(int viewHeight) {
        return posY - viewHeight / 2;
    }

    /**
     * Lets other code show an animation directly. Type 0 shows the idle animation and forces mode
     * 0. Types 1 to 4 use animSets 0 to 3, and 13 uses animSets 12, without changing the mode. Any
     * other type does nothing.
     */
    public final void changeAction(int type, int code) {
        switch (type) {
            default:
                break;


            case 0:
                sprite = idleAnim;
                setState(code);
                state = 0;
                velX = 0;
                stage.canvas.resetKeys();
                break;
            case 1:
                sprite = animSets[0];
                setState(code);
                velX = 0;
                stage.canvas.resetKeys();
                break;
            case 2:
                sprite = animSets[1];
                setState(code);
                velX = 0;
                stage.canvas.resetKeys();
                break;

            case 3:
                sprite = animSets[2];
                setState(code);
                velX = 0;
                stage.canvas.resetKeys();
                break;

            case 4:
                sprite = animSets[3];
                setState(code);
                velX = 0;
                stage.canvas.resetKeys();
                break;

            case 13:
                sprite = animSets[12];
                setState(code);
                velX = 0;
                stage.canvas.resetKeys();
                break;
        }
    }

    @Override
    protected final void onHitRightWall() {
        // Both chain modes stop horizontally against a wall, and every other mode keeps its velX.
        switch (state) {
            case 5:
            case 8:
                velX = 0;
                break;
            default:
                break;
        }
    }

    @Override
    protected final void onHitLeftWall() {
        switch (state) {
            case 5:
            case 8:
                velX = 0;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onRespawn() {
        // Only the mode number is reset, without switchState, so actionId, the animation and
        // velocity stay as they were.
        state = 0;
    }

    @Override
    public final void onHitCeiling() {
        // Hitting a ceiling puts the hero back in airborne mode 2 on index 2, keeping the facing
        // bits.
        setState(stateFlags | 0x2);
        switchState(2);
    }


}
