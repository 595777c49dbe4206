/*
 * Runs one enemy fighter of type 21, 22 or 30 as a per-tick state machine keyed by subState and
 * subStep. load sets hit points and parks the actor in talk substate 14. onEvent or activate
 * starts the fight through the shared running flag and world.fightRunning. From then on, update
 * waits in substate 0 for the player, then cycles through the ground slam (6), the shot (5) or
 * dash (7), the approach (1) and the melee (2). attack and launch take damage from the player and
 * force the stagger (3) or knockback (11) substates, or start the defeat path 13 then 12.
 */
package com.obvilio.actor;

import com.obvilio.engine.GameView;
import com.obvilio.engine.Sprite;
import com.obvilio.render.ResourceLoader;

public final class RunLevel extends FighterBase {
    /**
     * 0 until the player first comes within range, 1 afterwards. returnToIdle clears it, so each
     * caller that recovers from a hit writes 1 again right after.
     */
    private int engaged;
    /**
     * Holds the sprite spawned when a dash starts, so later ticks can move it along and release
     * it; it stays null when no slot was free.
     */
    private Actor partner;
    /**
     * False after load and after the defeat sequence, true after onEvent or activate. Substate 0
     * does nothing while it is false.
     */
    private boolean running;
    /**
     * Uses the same fixed-point units as posX, where hitbox offsets are shifted left by 10, so
     * this is 90 of those 1024-unit steps. The first successful check widens it to 180 and it is
     * never set back.
     */
    private int range = 90*1024;
    /**
     * Taken from byte 7 of the load buffer and handed to world.openDialog in substate 14. Being a
     * signed byte it ranges from -128 to 127.
     */
    private int dialogId;
    /**
     * Counts only those type-30 style decisions in substate 6 that took the likely branch. Its
     * parity picks which attack is likely.
     */
    private int rollCount = 0;

    public RunLevel(int typeId, Sprite sprite) {
        super(typeId, sprite);
    }

    /**
     * setSubState(0) plays the idle action only if the substate actually changes. Zeroing engaged
     * means the next substate 0 tick reruns the proximity check, unless the caller sets engaged
     * back to 1.
     */
    private final void returnToIdle()
    {
        setSubState(0);
        velX = 0;
        engaged = 0;
        actionParam = 9;
    }

    /**
     * Called from attack and launch once hitPoints drops to 0 or below. Substate 13 waits out the
     * 8-tick timer set here before moving on.
     */
    private void startDefeat()
    {
        // Substate 13 and grantReward are entered only once; the wait and state flag 12 are
        // reapplied on every call.
        if (subState != 13) {
            setSubState(13);
            grantReward();
        }
        setWaitTime(8);
        setState(stateFlags | 12);
    }

    @Override
    protected final boolean canBeHit()
    {
        // cooldown is set to 50 by attack and counted down once per tick in update, so hits are
        // refused until it falls back to 0.
        return cooldown <= 0;
    }

    @Override
    public final void onStruck() {
        // Only types 21, 22 and 30 react, and only while alive and not cooling down. subState is
        // written directly, so subStep keeps its old value.
        if (!isDefeated() && cooldown == 0 && (typeId == 21 || typeId == 22 || typeId == 30)) {
            setState(stateFlags | 9);
            velX = 0;
            if (subState != 3) {
                subState = 3;
            }
        }
    }

    @Override
    public final void onEvent(int event, int param) {
        // The event and param arguments do not affect the result; every call starts the fight and
        // resets to substate 0.
        running = true;
        // Same effect as activate; both mark the fight as running in the world.
        world.fightRunning = true;
        setSubState(0);
    }

    @Override
    public final void attack(int hitMode, int x, int y, int hitType) {
        // Damage and power come from the player, whatever hitMode, x, y or hitType are, so a hit
        // always costs hit points before any of the checks below.
        applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());
        if (hitPoints <= 0) {
            startDefeat();
        } else {
            // With skipUpdate set (load sets it), a hit of kind 4, 1 or 13 has a 10% chance of
            // giving 50 ticks of cooldown. canBeHit refuses hits until update counts it back
            // to 0.
            if (skipUpdate && (hitType == 4 || hitType == 1 || hitType == 13) && ResourceLoader.random(100) < 10) {
                cooldown = 50;
                // Effect sprite 80 is placed 55 steps of 1024 above the actor and pointed at it; a
                // null return only skips the effect.
                Missile effect = (Missile) world.spawnSprite(80, -1);
                if (effect != null) {
                    effect.posX = posX;
                    effect.posY = posY - (55*1024);
                    effect.setState(5 | stateFlags);
                    effect.target = this;
                }
            }

            // The reaction below is gated, but the damage above has already been applied.
            if (isHittable()) {
                switch (typeId) {
                    case 21:
                    case 22:
                    case 30:
                        // A hit during substate 10 tells the partner sprite to leave and drops the
                        // reference.
                        if (subState == 10 && partner != null) {
                            partner.onLeave();
                            partner = null;
                        }
                        // In stateIndex 9 no reaction animation or cooldown is started, but the
                        // substate is still forced to 3 below.
                        if (stateIndex != 9) {
                            switch (hitMode) {
                                // Hit mode 1 plays animation 7 and starts no cooldown. Every other
                                // mode goes through the 20-tick cooldown path.
                                case 1:
                                    updateHitState(hitType);
                                    playAnimation(7, true);
                                    break;
                                default:
                                    // Substate 3 polls this through isCooldownOver to clear the
                                    // hit counters.
                                    startCooldown(20);
                                    if (updateHitState(hitType)) {
                                        playAnimation(8, true);
                                    } else if (hitState == 1) {
                                        playAnimation(8, true);
                                        if (countHit(hitType)) {
                                            setSubState(0);
                                            hitState = 0;
                                            this.groundHitCount = 0;
                                            hitCount = 0;
                                        }
                                    } else {
                                        // Neither case applied, so state 7 is set, keeping the
                                        // current flag bits.
                                        setState(stateFlags | 7);
                                    }
                                    break;
                            }
                        }
                        // Written after every branch, including the countHit reset above, so the
                        // actor always ends a reacting hit in substate 3 with subStep untouched.
                        subState = 3;
                        velX = 0;
                        break;
                }
            }
        }
    }

    @Override
    public final void launch(boolean fromLeft, int pushX, int pushY) {
        // Damage is computed exactly as in attack, so launch can also finish the actor.
        applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());

        if (hitPoints <= 0) {
            startDefeat();
        } else {
            switch (typeId) {
                case 21:
                case 22:
                case 30:
                    // Substate 11 drives the knockback sequence in update. velY takes pushY as
                    // given on both sides.
                    subState = 11;
                    velY = pushY;
                    if (fromLeft) {
                        if (stateIndex != 9) {
                            // With fromLeft set, the state gets the top bit (0x80000000) and velX
                            // keeps pushX's sign. Without it, the plain state is used and the sign
                            // is flipped. In stateIndex 9 the 15 variant replaces 12.
                            setState(0x8000000C);
                        } else {
                            setState(0x8000000F);
                        }
                        // A zero pushX keeps the current horizontal speed instead of stopping the
                        // actor.
                        if (pushX != 0) {
                            velX = pushX;
                        }
                    } else {
                        if (stateIndex != 9) {
                            setState(12);
                        } else {
                            setState(15);
                        }
                        if (pushX != 0) {
                            velX = -pushX;
                        }
                    }
            }
        }
    }

    @Override
    public final boolean load(byte[] buf) {
        super.load(buf);
        // Any typeId other than the three below keeps this 9000.
        hitPoints = 9000;
        switch (typeId) {
            case 21:
                hitPoints = 9000;
                break;
            case 22:
                // Worked values: type 22 gets 18000 and type 30 gets 27000, double and triple the
                // base.
                hitPoints = (9000 << 1);
                break;
            case 30:
                hitPoints = (9000 * 3);
                break;
        }
        // Recorded after the type switch, so maxHitPoints always matches the starting value.
        maxHitPoints = hitPoints;

        running = false;
        // attack only rolls for the 50-tick cooldown while this is set.
        skipUpdate = true;
        // Runs before setSubState(14), so engaged is 0 and the idle action has been applied when
        // the talk state begins.
        returnToIdle();
        resetMotionModes();
        // Starts in substate 14, the talk state, until onEvent or activate sets running.
        setSubState(14);
        dialogId = buf[7];
        faceRight();
        // Keeps the actor inside the view; substate 0 also clamps the player when the fight
        // engages.
        setClampToView(true);
        return true;
    }

    @Override
    protected final void setSubState(int state) {
        // Only a real change runs setAction and resets subStep, so each substate's step machine
        // starts at step 0. Writing subState directly, as onStruck, attack and launch do, skips
        // both.
        if (subState != state) {
            // Only substates 0 and 5 get an action here. The others set their own action on step 0
            // or keep the current one.
            switch (state) {
                case 0:
                    setAction(0, true);
                    break;
                case 5:
                    setAction(5, false);
                    break;
            }
            subState = state;
            subStep = 0;
        }
    }

    @Override
    public final void update() {
        // Only the walk branch of substate 1 clears this. Elsewhere mirrored?false:isCollision
        // gives true when facing right and false when mirrored.
        boolean isCollision = true;
        // Stops at 0, so canBeHit turns true exactly on the tick it reaches 0.
        if (cooldown > 0) cooldown--;

        int edgeX;
        int limitX;
        switch (subState) {
            case 0:
                if (subStep == 0) {
                    if (!running) {
                        break;
                    }
                    // The proximity check runs only while engaged is 0. Once triggered, engaged = 1
                    // makes later returns to substate 0 go straight to the 20-tick wait.
                    if (engaged == 0) {
                        if (!isNearVertical()) break;
                        // Worked example: a player 100 steps away gives 102400, which is not below
                        // 92160, so nothing happens; at 80 steps, 81920 triggers the engagement.
                        if ((Math.abs(StageManager.getPlayer().posX - posX) < range ? 1 : 0) != 0) {
                            engaged = 1;
                            range = 180 * 1024;
                            setAction( 0, true);
                            Actor player = StageManager.getPlayer();
                            GameView view = stage.canvas;
                            // The camera moves to the smaller Y of two targets: 53 steps above the
                            // actor, or the player's posY plus hitTop times 2048. scrollX is left
                            // unchanged.
                            int targetY = Math.min(posY - (53 * 1024), player.posY + ((player.hitTop << 1) << 10));
                            view.moveTo(view.scrollX, targetY);
                            // The player stays clamped until the death sequence in substate 12
                            // releases it.
                            player.setClampToView(true);
                            setClampToView(true);
                            setWaitTime( 5);
                            subStep++;
                        }
                        break;
                    } else if (engaged == 1) {
                        setAction( 0, true);
                        setWaitTime( 20);
                        subStep++;
                    }
                    break;
                }

                // Step 1 only waits for the timer from step 0, then starts the ground slam in
                // substate 6.
                if (subStep == 1 && isWaitOver()) {
                    setSubState(6);
                }
                break;
            case 1:
                switch (subStep) {
                    case 0:
                        // If the player is not already overlapping, the actor walks 4096 per tick
                        // toward its facing side for up to 20 ticks. If it is overlapping, it goes
                        // straight to melee.
                        if (!overlaps(StageManager.getPlayer(), 0)) {
                            setAction(2, true);
                            if (mirrored) {
                                velX = -4096;
                            } else {
                                velX = 4096;
                            }
                            isCollision = false;
                        }
                        if (!isCollision) {
                            setWaitTime( 20);
                            subStep++;
                        } else {
                            setSubState(2);
                        }
                        break;
                    case 1:
                        // The walk ends early once frameHitsPlayer reports contact, and speed is
                        // zeroed after the substate change.
                        if (isWaitOver() || frameHitsPlayer(4, 3, 16)) {
                            setSubState(2);
                            velX = 0;
                        }
                        break;
                }
                break;
            case 2:
                // Action 4 plays twice in full: step 1 restarts it when it ends, and step 2
                // returns to idle after the second play.
                switch (subStep) {
                    case 0:
                        velX = 0;
                        setAction(4, true);
                        subStep++;
                        break;
                    case 1:
                        if (isFrameEnded()) {
                            setAction(4, true);
                            subStep++;
                        }
                        break;
                    case 2:
                        if (isFrameEnded()) {
                            setAction(0, true);
                            setSubState(0);
                        }
                        break;
                }
                // Checked on every tick of substate 2, not once per swing. Damage scales with
                // type: 290, 580 and 870 are 290 times 1, 2 and 3.
                if (overlaps(StageManager.getPlayer(), 1)) {
                    switch (typeId) {
                        case 21:
                            StageManager.getPlayer().attack(290, mirrored?false:isCollision);
                            break;
                        case 22:
                            StageManager.getPlayer().attack(580, mirrored?false:isCollision);
                            break;
                        case 30:
                            StageManager.getPlayer().attack(870, mirrored?false:isCollision);
                            break;
                    }

                    // Landing a hit clears the actor's own hit counters, so the player's earlier
                    // combo on it restarts.
                    hitState = 0;
                    groundHitCount = 0;
                    hitCount = 0;
                }
                break;
            case 3:
                // On the ground or while carried, the stagger holds the actor in place.
                if (atRest || carried) {
                    // 非移动状态
                    velX = 0;
                }
                if (isCooldownOver()) {
                    hitState = 0;
                    groundHitCount = 0;
                    hitCount = 0;
                }
                // Recovers from a hit only once the animation ends on the ground or while carried.
                // engaged = 1 skips the approach check afterwards.
                if (isFrameEnded() && (atRest || carried)) {
                    returnToIdle();
                    engaged = 1;
                }
                break;
            case 5:
                switch (subStep) {
                    case 0:
                        // When the shooting animation ends on the ground or while carried, the
                        // actor moves on to the approach in substate 1.
                        if (isFrameEnded() && (atRest || carried)) {
                            setSubState(1);
                        }

                        // The projectile leaves on animation frame 7, 40 steps ahead of the actor
                        // on its facing side, at 16384 per tick.
                        if (frame == 7) {
                            Actor projectile = world.spawnSprite(62, -1);
                            if (projectile != null) {
                                // Unlike the other spawns in this class, this sprite is also
                                // registered through StageManager.addSprite.
                                StageManager.addSprite(projectile);
                                if (mirrored) {
                                    projectile.posX = posX - (40 * 1024);
                                } else {
                                    projectile.posX = posX + (40 * 1024);
                                }
                                projectile.posY = posY;

                                if (!mirrored) {
                                    // The top bit of the state marks a left-moving projectile,
                                    // matching the negative velX.
                                    projectile.setState(0x00000001);
                                    projectile.velX = 16384;
                                } else {
                                    projectile.setState(0x80000001);
                                    projectile.velX = -16384;
                                }

                                // Each type gives the projectile a different hitVariant (21 to 2, 22 to
                                // 3, 30 to 1).
                                switch (typeId) {
                                    case 21:
                                        projectile.hitVariant = 2;
                                        break;
                                    case 22:
                                        projectile.hitVariant = 3;
                                        break;
                                    case 30:
                                        projectile.hitVariant = 1;
                                        break;
                                }
                            }
                        }
                        break;
                }
                break;
            case 6:
                switch (subStep) {
                    case 0:
                        // Step 0 starts slam action 6; step 1 waits for it to end and also strikes
                        // on frame 10.
                        setAction(6, true);
                        subStep++;
                        break;
                    case 1:
                        if (isFrameEnded()) {
                            // choose between the projectile attack (5) and the dash (7)
                            boolean shoot;
                            // roll is nextRandom() % 100. It is compared against 80 below, so most
                            // rolls take the likely branch.
                            int roll = (ResourceLoader.nextRandom() % 100);
                            int parity = (rollCount % 2);

                            // Type 21 always dashes and type 22 always shoots. Other types shoot
                            // when rollCount is even and dash when it is odd, unless roll is 80 or
                            // more, which flips the choice. The inner break leaves the switch
                            // before rollCount++, so parity only advances on the likely branch.
                            // Worked example: rollCount 0 and roll 45 shoot and make rollCount 1.
                            // Then roll 90 also shoots and leaves it at 1. Then roll 30 dashes and
                            // makes it 2.
                            switch (typeId) {
                                case 21:
                                    shoot = false;
                                    break;
                                case 22:
                                    shoot = true;
                                    break;
                                default:
                                    if (parity == 0) {
                                        if (roll >= 80) {
                                            shoot = false;
                                            break;
                                        }
                                        shoot = true;
                                    } else {
                                        if (roll >= 80) {
                                            shoot = true;
                                            break;
                                        }
                                        shoot = false;
                                    }
                                    rollCount++;
                                    break;
                            }
                            if (shoot) {
                                setSubState(5);
                            } else {
                                setSubState(7);
                            }

                        }
                        // Tested separately from the end-of-animation branch above. The slam
                        // shakes the view, spawns an effect at the actor's feet and strikes for
                        // 260, 520 or 780 by type.
                        if (frame == 10) {
                            stage.canvas.setShake(7, 2);
                            Actor projectile = world.spawnSprite(62, -1);
                            if (projectile != null) {
                                projectile.setState(0x00000000);
                                projectile.posX = this.posX;
                                projectile.posY = this.posY;
                            } else {
                                System.out.println("你的光效不够用了，加动态数");
                            }
                            switch (typeId) {
                                case 30:
                                    StageManager.getPlayer().attackWith(780, mirrored?false:isCollision, this);
                                    break;
                                case 22:
                                    StageManager.getPlayer().attackWith(520, mirrored?false:isCollision, this);
                                    break;
                                case 21:
                                    StageManager.getPlayer().attackWith(260, mirrored?false:isCollision, this);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                }
                break;
            case 7:
                if (subStep == 0) {
                    // State 3 keeps the current flag bits, so the facing bit survives the dash.
                    setState(0x00000003 | stateFlags);
                    if (mirrored) {
                        velX = -16384;
                    } else {
                        velX = 16384;
                    }
                    setWaitTime( 15);

                    Actor projectile = world.spawnSprite(62, -1);
                    if (projectile != null) {
                        // Here the top bit goes on when the actor is not mirrored, the reverse of
                        // the projectile set in substate 5.
                        if (mirrored) {
                            projectile.setState(0x00000003);
                        } else {
                            projectile.setState(0x80000003);
                        }
                        projectile.posX = posX;
                        projectile.posY = posY;
                        projectile.actionParam = -1;
                    }
                    // The spawned sprite follows the actor every tick while the dash lasts and is
                    // released when the 15-tick wait ends. With no free slot there is none.
                    partner = projectile;
                    subStep++;
                } else if (subStep == 1) {
                    // When the 15-tick wait ends, the dash turns into the approach in substate 1.
                    if (isWaitOver()) {
                        setSubState(1);
                        if (partner != null) {
                            partner.releaseSlot();
                        }
                    } else if (partner != null) {
                        partner.posX = posX;
                        partner.posY = posY;
                    }

                    // The dash is kept inside the view. The leading hitbox edge after this tick's
                    // move is tested against the screen edge, 320 steps right of scrollX or at
                    // scrollX. Worked example: scrollX 0, hitRight 20, posX 307200 and velX 16384
                    // give an edge of 344064 against a limit of 327680. posX is then snapped to
                    // 307200, the wall callback runs and the view shakes.
                    GameView view = world.getView();
                    if (velX > 0) {
                        edgeX = (posX + (hitRight << 10)) + velX;
                        limitX = view.scrollX + 320*1024;
                        if (edgeX >= limitX) {
                            posX = (limitX - (hitRight << 10));
                            onHitRightWall();
                            view.setShake(2, 1);
                        }
                    } else if (velX < 0) {
                        edgeX = (posX + (hitLeft << 10)) + velX;
                        limitX = view.scrollX;
                        if (edgeX <= limitX) {
                            posX = (limitX - (hitLeft << 10));
                            onHitLeftWall();
                            view.setShake(2, 1);
                        }
                    }
                    // Contact during the dash knocks the player back with 415, 830 or 1245, which
                    // are 415 times the type's tier.
                    if (overlaps(StageManager.getPlayer(), 1)) {
                        switch (typeId) {
                            case 21:
                                StageManager.getPlayer().startKnockback(mirrored?false:isCollision, 415);
                                break;
                            case 22:
                                StageManager.getPlayer().startKnockback(mirrored?false:isCollision, 830);
                                break;
                            case 30:
                                StageManager.getPlayer().startKnockback(mirrored?false:isCollision, 1245);
                                break;
                        }

                        hitState = 0;
                        groundHitCount = 0;
                        hitCount = 0;
                    }
                }
                break;
            case 10:
                switch (subStep) {
                    case 0:
                        // The actor stands still until the wait ends, then approaches again and
                        // frees the partner's slot.
                        velX = 0;
                        if (isWaitOver()) {
                            setSubState(1);
                            partner.releaseSlot();
                        }
                    default:
                        break;
                }
                break;
            case 11:
                // Knockback sequence: 12 or 15 runs to its end, then 13 waits for landing, then 14
                // runs to its end and the actor returns to substate 0 with engaged = 1.
                switch (stateIndex) {
                    case 12:
                    case 15:
                        if (isFrameEnded()) {
                            setState(0xD | stateFlags);
                        }
                    default:
                        break;
                    case 14:
                         if (isFrameEnded()) {
                             returnToIdle();
                             engaged = 1;
                         }
                         break;
                    case 13:
                        // Waits for landing before the recovery state 14. An impact effect spawns
                        // at the actor's feet, linked back to it.
                        if (!atRest && !carried) break;
                        velX = 0;
                        setState(0xE | stateFlags);

                        Missile effect = (Missile) world.spawnSprite(80, -1);
                        if (effect != null) {
                            effect.posX = posX;
                            effect.posY = posY;
                            effect.setState(1);
                            effect.target = this;
                        }
                        break;
                }
                break;
            case 12:
                velX = 0;
                // The death sequence ends only when blinkTimer reaches 0. Then the map, the
                // world's fightRunning flag and the player's flag are released together.
                if (blinkTimer == 0) {
                    // dropLoot reads lootComboMax, which substate 13 filled from world.peakCombo.
                    // stopMoving halts any camera move, such as the one started when the fight
                    // engaged.
                    onLeave();
                    dropLoot(-1, lootComboMin, lootComboMax);
                    world.getView().stopMoving();
                    running = false;
                    world.fightRunning = false;

                    StageManager.getPlayer().setClampToView(false);
                }
                break;
            case 13:
                // Runs every tick while the defeat animation and the 8-tick wait from startDefeat
                // play out.
                updateComboDropFlag();

                if (isFrameEnded() & isWaitOver()) {
                    setSubState(12);
                    setAction(14, false);
                    // Substate 12 is given the world's peakCombo and defeatBlinkTicks before dropLoot
                    // uses lootComboMax.
                    lootComboMax = world.peakCombo;
                    blinkTimer = FighterBase.defeatBlinkTicks;
                    velX = 0;
                    velY = 0;
                } else if (isFrameEnded()) {
                    // Pins the last frame of the current animation so the pose holds until the
                    // wait ends.
                    frame = sprite.getPartCount(stateIndex) - 1;
                }
                break;
            case 14:
                // The talk state keeps the actor still. Outside level 14 it reapplies the current
                // action on each tick.
                velX = 0;
                if (GameScreen.currentLevel != 14) {
                    setAction(stateIndex, true);
                }
                Hero player = StageManager.getPlayer();
                if (overlaps(player, 0)) {
                    // Key 16 while overlapping opens the dialog only if the player is idle. The
                    // keys are cleared either way, so one press cannot trigger it again on a later
                    // tick.
                    if (stage.canvas.getLastKey() == 16) {
                        if (player.isIdle()) {
                            world.openDialog(dialogId);
                        }
                        stage.canvas.resetKeys();
                        stage.canvas.clearLastKey();
                    }
                }
                break;
        }
    }

    @Override
    protected final void activate()
    {
        // Unlike onEvent, subState is not touched, so an actor still in talk substate 14 stays
        // there.
        running = true;
        world.fightRunning = true;
    }
}
