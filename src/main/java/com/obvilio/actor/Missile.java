/*
 * Drives several kinds of actor from one class, chosen by typeId: fighters of types 33, 40 and 41,
 * a short-lived knockback hazard of type 62, a chest of type 76, and a multi-purpose effect or
 * projectile of type 80. load or reset fills in per-type stats first. update then advances one
 * step of a state machine on each call, keyed on subState for fighters and the chest and on
 * stateIndex for type 80. Incoming hits arrive through attack, launch and onStruck. These move a
 * fighter into hurt subState 3, airborne subState 11 or defeat subState 13, and update plays each
 * one out and finally calls onLeave from subState 12. Type 80 actors are tied back to other actors
 * through target, owner, targetSlot or armDrop. Positions and speeds use 10 fractional bits, so
 * 1024 units equal one pixel and hitbox offsets are shifted left by 10 to match.
 */
package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.GameView;
import com.obvilio.engine.Sprite;
import com.obvilio.render.ResourceLoader;

/**
 * Many fields serve only one typeId group. The fighter fields are unused by the chest, and the
 * drop and link fields are used only by type 80 or by summoned fighters.
 */
public final class Missile extends FighterBase {

    /**
     * Read when a type 80 actor finishes state 28. 0 sets GameScreen.viewLock. Any other value
     * sets arenaLock, and the value 1 also records the spawned actor in removedSpawns and starts
     * its recovery.
     */
    int lockMode;
    /**
     * For a fighter, this is an actor it holds while in subState 10, released with onLeave when a
     * hit arrives or the hold ends. For type 80 it is the actor that states 1 and 5 follow; a
     * landing fighter sets it on the effect it spawns.
     */
    Actor target;
    /**
     * Read by type 80 state 12 at subStep 3. When true, the actor hands its x position to the
     * BossEnemy owner and leaves; otherwise it replays state 13. It is set from outside.
     */
    public boolean finished;
    /**
     * Countdown for type 80 state 25. State 24 sets it to 15, and state 25 decrements it before
     * testing for a value below zero, so the player is pinned for 16 ticks (14, 13, ... 0, -1).
     */
    private int delay = 0;
    /**
     * Horizontal distance at which an unseen idle fighter notices the player. 122880 is 120
     * pixels. initCharge and the first sighting widen it to 184320, or 180 pixels.
     */
    private int chaseRange = 122880;
    /**
     * Counts the completed attack animation loops in subState 2. onAttackStart seeds it with 0 or
     * a random value, so a random seed means fewer loops.
     */
    private int attackLoopCount = 0;
    /**
     * Increased by one on each launch. load clears it for every type except the chest.
     */
    private int launchCount = 0;
    private boolean pending = false;
    /**
     * Wall and ceiling bounces of a type 80 drop in state 15 or 16. Reaching 5 ends the bouncing
     * phase; floor bounces in stopMoving do not add to it.
     */
    private int bounceCount = 0;
    /**
     * dropX and landingY are the x position where a type 80 drop reappears and the y position it
     * lands on. Both come from armDrop.
     */
    private int dropX;
    private int landingY;
    /**
     * Set through setOwner. Type 80 states 7, 12, 15 and 16 read it, and states 12, 15 and 16 cast
     * it to BossEnemy to share progress flags.
     */
    private FighterBase owner;
    /**
     * Sprite slot of the ChaseSprite that type 80 states 23 and 24 look up on every tick. When the
     * lookup returns null, the slot is released.
     */
    private int targetSlot;
    /**
     * spawnedLevel, spawnedFacing and spawnedDropTable are copied onto the actor spawned when
     * state 28 ends.
     */
    int spawnedLevel;
    int spawnedFacing;
    int spawnedDropTable;
    /**
     * Player x recorded when a fighter last aimed. Case 1 of update compares the fighter's own
     * posX against it to tell whether it has walked more than 8 pixels since.
     */
    private int lastTargetX;
    /**
     * typeId passed to world.spawnSprite when a type 80 actor finishes state 28.
     */
    int spawnedType;
    /**
     * Sprite slot released when state 28 spawns its actor; a negative value releases nothing.
     */
    int removeIndex;
    /**
     * Lowered at the end of every fighter tick outside stage events, and lowered again in subState
     * 8. subState 8 may start an attack only once it is negative.
     */
    private int attackCooldown;
    /**
     * General per-tick timer. For fighters it drops by one each tick down to 0, and subStates 0,
     * 8, 9 and 10 act when it reaches 0. Type 62 uses it as its lifetime in state 1.
     */
    private int actionTimer;
    /**
     * While above zero, onStruck does nothing. update lowers it by one per fighter tick.
     */
    private int stunTimer;
    /**
     * Together with linkedIndex, set by linkTo and consumed by releaseLink when a summoned fighter
     * is removed.
     */
    private int linkType;
    /**
     * Makes the half-health vanish of a kind 1 fighter happen once per action. onActionBegin
     * clears it, and it is set when the vanish starts.
     */
    private boolean retried;
    /**
     * Cleared for the chest on load.
     */
    private int phase7;
    /**
     * While true, render draws the swing frame for the chest until drawSwingFrame reports it is
     * done.
     */
    private boolean showingSwing;
    private int linkedIndex;
    int spawnDelay;
    /**
     * Drop table of a chest, taken from data[7] of its record and passed to spawnDefeatDrops when
     * the chest opens.
     */
    private int chestDropTable;
    /**
     * Hold time for type 80 state 22. State 21 sets it to 20, and the actor leaves on the 20th
     * tick it is decremented.
     */
    private int countdown = 0;

    public Missile(int type, Sprite sprite) {
        super(type, sprite);
    }

    /**
     * Shared setup for fighter types 33, 40 and 41. It sets ground motion modes, keeps the actor
     * inside the view and returns it to idle. It then widens chaseRange to 180 pixels and lets
     * onActionBegin pick walkSpeed. load and reset set walkSpeed to 4096 again right after calling
     * this.
     */
    private void initCharge() {
        stepMode = 0;
        phase = 1;
        airMode = 1;
        groundMode = 0;
        setClampToView(true);
        resetIdle();
        chaseRange = 184320;
        onActionBegin();
    }

    /**
     * Setup for type 62. actionTimer 10 is its lifetime in state 1, where it counts down 10 times
     * and leaves on the next tick.
     */
    private void initSpecial() {
        actionParam = 11;
        actionTimer = 10;
    }

    /**
     * Returns a fighter to idle subState 0 and state 0, keeping the stateFlags bits. visible is
     * cleared so that case 0 of update checks chaseRange again before waking. Callers that want
     * the fighter to act at once set visible back to true afterwards. The random actionTimer
     * staggers the next chase.
     */
    private final void resetIdle() {
        subState = 0;
        setState(stateFlags | 0);
        velX = 0;
        visible = false;
        actionTimer = ResourceLoader.random(5);
        attackLoopCount = 0;
        actionParam = 9;
    }

    /**
     * subState 8 waits for attackCooldown before it may attack; see the case 8 handling in update.
     * States 0 and 6 are left alone so an idle or hurt animation is not restarted.
     */
    private void enterEscape() {
        subState = 8;
        if (stateIndex != 0 && stateIndex != 6) {
            setState(stateFlags | 0);
        }
        // In subState 8 this delays an attack by 8 ticks, but only when attackCooldown is already
        // negative. Otherwise case 8 sends the fighter straight back to subState 9 with
        // actionTimer 0.
        actionTimer = 8;
        velX = 0;
    }

    /**
     * Used when actionTimer reaches 0 in subStates 0, 9 and 10. Touching the player turns this
     * into an escape. Otherwise the fighter acts only while atRest, so an airborne fighter just
     * waits. It then starts walking toward the player and enters subState 1.
     */
    private void chaseTarget() {
        Actor player = StageManager.getPlayer();
        if (overlaps(player, 0)) {
            enterEscape();
        } else if (atRest) {
            subState = 1;
            // Compares hitbox edges rather than centres. For example, at 200 pixels with hitLeft
            // -8, the left edge is at 192 pixels. With the player at 150 pixels and hitRight 8,
            // the player's right edge is at 158 pixels; 192 > 158, so the fighter walks left. When
            // the boxes overlap horizontally, neither branch runs and velX stays as it was.
            if (this.posX + (this.hitLeft << 10) > player.posX
                    + (player.hitRight << 10)) {
                // -2147483647 is state 1 with bit 31 set. This code pairs that bit with leftward
                // motion, as in case 1 of update, where a mirrored fighter uses the same value.
                setState(-2147483647);
                velX = -walkSpeed;
            } else if (this.posX + (this.hitRight << 10) < player.posX
                    + (player.hitLeft << 10)) {
                setState(1);
                velX = walkSpeed;
            }
            // Remembered so that case 1 in update can tell how far the actor has walked since
            // it last aimed.
            lastTargetX = player.posX;
            actionTimer = 0;
        }
    }

    private void countBounce() {
        // Read by subStep 0 of type 80 states 15 and 16. Only wall and ceiling hits call this.
        ++bounceCount;
    }

    /**
     * Undoes the link set by linkTo. linkType 1 re-enables the linked sprite at this actor's
     * position, so it takes over where this one fell. linkType 2 lowers the ChaseSprite's
     * burstCount by one. linkedIndex -1 means there is no link. update calls this only for
     * summoned fighters (summonedBy non-zero) that are being removed in subState 12.
     */
    private void releaseLink() {
        if (linkedIndex != -1) {
            switch (linkType) {
                case 1:
                    StageManager.sprites[linkedIndex].initialized = true;
                    StageManager.sprites[linkedIndex].posX = this.posX;
                    StageManager.sprites[linkedIndex].posY = this.posY;
                    break;
                case 2:
                    // The ChaseSprite may be gone by now.
                    ChaseSprite chase = (ChaseSprite) StageManager.getActiveSprite(linkedIndex);
                    if (chase != null) {
                        chase.burstCount--;
                    }
            }
        }
    }

    /**
     * Only fighter types react. The first lethal hit moves the fighter to defeat subState 13 and
     * grants the reward when it was not summoned. Later hits while it is already in subState 12 or
     * 13 still update the hit state and reaction, but do not grant the reward again. The wait is
     * raised to at least 6. For example, a wait counter of 2 becomes 6, while 9 stays 9.
     */
    private final void beginDefeat(int hitCode) {
        switch (typeId) {
            case 33:
            case 40:
            case 41:
                if (subState != 12 && subState != 13) {
                    setSubState(13);
                    if (summonedBy == 0) {
                        grantReward();
                    }
                }
                updateHitState(hitCode);
                reactToHit(hitCode);
                if (this.getWaitCounter() <= 6) {
                    this.setWaitTime(6);
                }
        }
    }

    @Override
    public final void onStruck() {
        // Runs only when the actor is not defeated and not stunned. With hitPoints at or
        // below zero it goes to the defeat path in beginDefeat. Otherwise it plays hurt state 6 and
        // enters subState 3.
        if (!isDefeated() && stunTimer == 0) {
            switch (typeId) {
                case 33:
                case 40:
                case 41:
                    // Both branches here call beginDefeat with the same code, whichever side the
                    // hero is on.
                    if (hitPoints <= 0) {
                        if (getHero().posX < this.posX) {
                            beginDefeat(2);
                        } else {
                            beginDefeat(2);
                        }
                    } else {
                        reactToHit(2);
                        this.setState(stateFlags | 6);
                        if (subState != 3) {
                            subState = 3;
                            return;
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public final void stopMoving() {
        // Runs when vertical motion stops. A type 80 drop in state 15 or 16 reverses velY to
        // bounce off the floor and returns before atRest is set. Any other type 80 state just
        // stops falling.
        switch (typeId) {
            case 80:
                if ((stateIndex == 15) || (stateIndex == 16)) {
                    velY = -velY;
                    return;
                }
                velY = 0;
                break;

            default:
                velY = 0;
                // A fighter launched into subState 11 that lands while still in hurt state 6
                // switches to landing state 8 and loses its horizontal speed. Case 11 of update
                // then handles state 8.
                if (subState == 11) {
                    if (((typeId == 33) || (typeId == 41) || (typeId == 40)) && stateIndex == 6) {
                        this.setState(stateFlags | 8);
                    }
                    velX = 0;
                }
                break;
        }
        // Setting atRest lets chaseTarget and the landing checks in update see that the actor is
        // on the ground.
        atRest = true;
    }

    @Override
    public final void reset() {
        // Clears the effect and swing display and the motion modes before the per-type block, so
        // every type starts from the same base.
        super.reset();
        stopEffect();
        showingSwing = false;
        damageShowing = false;
        resetMotionModes();
        switch (typeId) {
            case 33:
                initCharge();
                // Type 33 takes its hit points from calcHitPoints(150). Types 40 and 41 use the
                // fixed values 335 and 735.
                hitPoints = calcHitPoints(150);
                walkSpeed = 4096;
                uid = calcAttackPower(0);
                break;
            case 40:
                initCharge();
                hitPoints = 335;
                // summonedBy 1 gives type 40 a different attack power. The same split appears in load,
                // applySpawnStats and type 80 state 20.
                if (summonedBy == 1) {
                    uid = calcAttackPower(575);
                } else {
                    uid = calcAttackPower(0);
                }
                // Only type 40 copies fallAccel into gravity here. load does it for every type
                // except the chest.
                gravity = fallAccel;
                walkSpeed = 4096;
                break;
            case 41:
                initCharge();
                hitPoints = 735;
                uid = calcAttackPower(0);
                walkSpeed = 4096;
                break;
            case 62:
                initSpecial();
                stepMode = 0;
                phase = 0;
                airMode = 0;
                break;
            case 80:
                // Type 80 uses the same timer values as initSpecial. It also sets its own motion
                // modes and is not clamped to the view, so it can leave the screen.
                actionParam = 11;
                actionTimer = 10;
                stepMode = 0;
                phase = 0;
                airMode = 0;
                setClampToView(false);
                break;
            default:
                break;
        }
        // Set after the switch, so maxHitPoints matches the hit points chosen above. It is also
        // the base for the half-health check in update.
        maxHitPoints = hitPoints;
    }

    @Override
    public final void onEvent(int x, int y) {
        // Makes the actor visible and clears offsetX. For fighters this also bypasses the range
        // check in case 0, so a fighter restarted here acts on its next timer without waiting for
        // the player to come near.
        visible = true;
        offsetX = 0;
        switch (typeId) {
            case 33:
            case 40:
            case 41:
                setSubState(0);
                break;
        }
    }

    @Override
    protected final void attack(int hitKind, int x, int y, int hitCode) {
        // The player's damage is applied before isHittable is checked. The hit point loss
        // therefore happens even when the reaction below is skipped.
        applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());
        if (isHittable()) {
            switch (typeId) {
                case 33:
                case 40:
                case 41:
                    // A lethal hit goes straight to beginDefeat, which handles both the first and
                    // repeated lethal hits.
                    if (hitPoints <= 0) {
                        beginDefeat(hitCode);
                        this.posX = this.posX;
                        this.posY = this.posY;
                    } else {
                        // A fighter holding a target in subState 10 lets go when hit, so the held
                        // actor is not left attached.
                        if (subState == 10 && target != null) {
                            target.onLeave();
                            target = null;
                        }

                        // While the fighter is already in hurt state 6, the hit skips all
                        // reactions and only sets subState 3 below.
                        if (stateIndex != 6) {
                            // hitKind 1 reacts without starting the 20-tick cooldown. Other kinds
                            // start it, and when updateHitState returns false they play stagger
                            // animation 3 with a wait of 3 instead of an attack choice.
                            switch (hitKind) {
                                case 1:
                                    updateHitState(hitCode);
                                    reactToHit(hitCode);
                                    break;
                                default:
                                    startCooldown(20);
                                    if (updateHitState(hitCode)) {
                                        reactToHit(hitCode);
                                    } else {
                                        velX = 0;
                                        playAnimation(3, true);
                                        this.setWaitTime(3);
                                    }

                                    // After updateHitState, hitState 1 adds another reaction. When
                                    // countHit also agrees, the fighter is set to subState 11 with
                                    // motion 5, 9.
                                    if (hitState == 1) {
                                        reactToHit(hitCode);
                                        if (countHit(hitCode)) {
                                            subState = 11;
                                            this.setMotion(5, 9);
                                        }
                                    }
                            }
                        }

                        // Every non-lethal hit that reaches this point leaves the fighter in
                        // subState 3. Case 3 of update then waits for the animation and wait time
                        // before it returns to idle.
                        subState = 3;
                    }
            }
        }
    }

    @Override
    public final void render(Graphics g, int viewX, int viewY) {
        // Type 76 is skipped while invisible and otherwise falls into the default branch along
        // with every other type.
        switch (typeId) {
            case 76:
                if (!visible) {
                    return;
                }
            default:
                if (typeId != 33 && typeId != 40 && typeId != 41) {
                    super.render(g, viewX, viewY);
                } else {
                    // The fighter sprite is hidden while the effect is not ready and during the
                    // vanish in subState 15, but the effect is drawn in either case.
                    if (isEffectReady() && subState != 15) {
                        super.render(g, viewX, viewY);
                    }

                    drawEffect(g, viewX, viewY);
                }

                switch (typeId) {
                    case 76:
                        // After the chest has opened (showingSwing), the player frame is drawn
                        // here until drawSwingFrame reports it is done.
                        if (showingSwing && subState != 3) {
                            if (world.drawSwingFrame(g, posX, posY, mirrored, viewX, viewY, typeId)) {
                                showingSwing = false;
                            }
                        }
                }
        }
    }

    @Override
    public final void setOwner(FighterBase owner) {
        this.owner = owner;
    }

    @Override
    public final void launch(boolean fromLeft, int speedX, int speedY) {
        // As in attack, the player's damage is applied first. Only fighter types are then
        // launched.
        applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());
        ++launchCount;
        switch (typeId) {
            case 33:
            case 40:
            case 41:
                // subState 11 makes update follow the airborne states 5 to 9 until the fighter
                // lands. fromLeft gives state 5 with bit 31 set and a positive velX, so the
                // fighter flies right. Otherwise it gets plain state 5 and flies left.
                subState = 11;
                this.velY = speedY;
                if (fromLeft) {
                    setState(-2147483643);
                    this.velX = speedX;
                } else {
                    this.setState(5);
                    this.velX = -speedX;
                }
        }
    }

    @Override
    public final boolean load(byte[] data) {
        super.load(data);
        stopEffect();
        showingSwing = false;
        // The chest keeps its effect and motion fields. Every other type starts from a fresh fall
        // and hit state.
        if (typeId != 76) {
            damageShowing = false;
            gravity = fallAccel;
            stunTimer = 0;
            launchCount = 0;
            pending = false;
        }

        // Bytes 7 to 9 are read only when the record is at least 10 bytes long, and only for
        // fighter types. enemyLevel is data[7], plus a random extra when data[9] is non-zero.
        // dropTableIndex is data[8]. Shorter records get enemyLevel 1 and dropTableIndex -1.
        if (data.length >= 10 && (typeId == 33 || typeId == 40 || typeId == 41)) {
            int levelSpread = data[9];
            // Example: data[7] = 3 and data[9] = 2 give 3 plus ResourceLoader.random(2) + 1, while
            // data[9] = 0 gives exactly 3. Java bytes are signed, so record values above 127 read
            // as negative numbers.
            enemyLevel = levelSpread != 0 ? (ResourceLoader.random(levelSpread) + 1) + data[7] : levelSpread + data[7];
            dropTableIndex = data[8];
        } else {
            enemyLevel = 1;
            dropTableIndex = -1;
        }

        switch (typeId) {
            case 33:
                initCharge();
                hitPoints = calcHitPoints(150);
                walkSpeed = 4096;
                uid = calcAttackPower(0);
                break;

            case 40:
                initCharge();
                hitPoints = 335;
                if (summonedBy == 1) {
                    uid = calcAttackPower(575);
                } else {
                    uid = calcAttackPower(0);
                }
                walkSpeed = 4096;
                break;

            case 41:
                initCharge();
                hitPoints = 735;
                uid = calcAttackPower(0);
                walkSpeed = 4096;
                break;

            case 62:
                initSpecial();
                break;

            case 76:
                // The chest is set up facing right and waits in subState 0 for the player to press
                // a key while standing on it. data[7] selects its drop table.
                hitPoints = 100;
                phase7 = 0;
                faceRight();
                chestDropTable = data[7];
                subState = 0;
                visible = true;
        }

        // Set last, so maxHitPoints matches whatever hitPoints the case above chose. Types without a
        // case keep the inherited hitPoints.
        maxHitPoints = hitPoints;
        return true;
    }

    /**
     * Turns a walking fighter around in place by reversing both velX and mirrored and restarting
     * action 1. In any other subState it does nothing, so a hurt or airborne fighter is not turned
     * by a wall.
     */
    @Override
    protected final void onStall() {
        if (subState == 1) {
            this.velX = -velX;
            this.mirrored = !this.mirrored;
            setAction(1, false);
        }

    }

    @Override
    protected final void onAttackStart() {
        // Runs only on the way into subState 2, so repeated calls do not restart the attack.
        if (subState != 2) {
            subState = 2;
            // If tryLatchAction succeeds, the count starts at 0 and the attack plays all
            // attackLoops loops. Otherwise it starts at a random value, and fewer loops remain
            // before the check in case 2 ends the attack.
            if (tryLatchAction()) {
                this.attackLoopCount = 0;
            } else {
                this.attackLoopCount = ResourceLoader.random(attackLoops);
            }

            // Faces the player: plain state 2 when the player is to the right, and state 2 with
            // bit 31 set otherwise. actionTimer 5 is then counted down alongside the attack.
            if (this.posX < StageManager.getPlayer().posX) {
                this.setState(2);
            } else {
                this.setState(-2147483646);
            }

            actionTimer = 5;
        }
    }

    @Override
    public final void onActionBegin() {
        retried = false;
        // 4096 is 4 pixels per tick. A kind 1 fighter gets 6144, or 6 pixels.
        walkSpeed = 4096;
        if (kind == 1) {
            walkSpeed = 6144;
        }
    }

    @Override
    protected final boolean onTileHit(int tile) {
        switch (typeId) {
            case 33:
            case 40:
            case 41:
                // Tile code 0 turns a fighter around. While the view is still or a fight is
                // running, it always turns. While the view scrolls, a fighter spawned after the
                // start turns only when it is heading away from the player. Other fighters turn at
                // once. Returning true tells the caller the tile was handled.
                if (!stage.canvas.isMoving() || world.fightRunning) {
                    if (tile == 0) {
                        onStall();
                        return true;
                    }
                } else if (isSpawnedAfterStart()) {
                    Actor player = StageManager.getPlayer();
                    // Example: a fighter whose right edge is left of the player's left edge,
                    // moving with velX < 0, is walking away from the player, so it turns. The same
                    // fighter moving right keeps going.
                    if (tile == 0
                            && ((this.posX + (this.hitRight << 10) < player.posX + (player.hitLeft << 10) && velX < 0)
                            || (this.posX + (this.hitLeft << 10) > player.posX + (player.hitRight << 10) && velX > 0))) {
                        onStall();
                        return true;
                    }
                } else if (tile == 0) {
                    onStall();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    protected final boolean isSolidTile(int code) {
        boolean ok = true;
        if (typeId == 80) {
            // In these type 80 states, only tile code 1 is solid, so the actor passes through
            // everything else. Other states and types use the inherited rule.
            if (stateIndex == 17 || stateIndex == 20 || stateIndex == 21 || stateIndex == 23) {
                if (code != 1) {
                    ok = false;
                }
                return ok;
            }
        }

        ok = super.isSolidTile(code);
        return ok;
    }

    @Override
    public final void setTargetSlot(int targetSlot) {
        this.targetSlot = targetSlot;
    }

    @Override
    protected final boolean handleEdgeCollision() {
        // Fighters spawned after the start, and any actor that entered a locked view, use the
        // inherited edge rule.
        if (isSpawnedAfterStart() || enteredLockedView == 1) {
            return super.handleEdgeCollision();
        }
        switch (typeId) {
            case 33:
            case 40:
            case 41:
                GameView view = world.getView();
                // Only while the view scrolls and the fighter is airborne (11) or being removed
                // (12) is it kept inside the view. A fighter walking normally is not checked here.
                if (view.isMoving() && (subState == 11 || subState == 12)) {
                    if (velX > 0) {
                        int rightEdge = this.posX + (hitRight << 10);
                        // 5 * 65536 is 327680, or 320 pixels, used here as the view width.
                        // Example: with scrollX at 1000 pixels and hitRight 12, the limit is 1320
                        // pixels, so posX is clamped to 1308 pixels and onHitRightWall is called.
                        int limitX = view.scrollX + 5 * 65536;
                        if (rightEdge >= limitX) {
                            this.posX = limitX - (hitRight << 10);
                            onHitRightWall();
                            return true;
                        }
                    } else if (velX < 0) {
                        int leftEdge = this.posX + (hitLeft << 10);
                        int scrollX = view.scrollX;
                        // The left edge is the view's scrollX itself. posX is placed so the
                        // hitbox's left edge sits exactly on it.
                        if (leftEdge <= scrollX) {
                            this.posX = scrollX - (hitLeft << 10);
                            onHitLeftWall();
                            return true;
                        }
                    }
                }
                return false;

            default:
                return super.handleEdgeCollision();
        }
    }

    @Override
    public final void update() {
        // Index into stage.removedSpawns, used only by the lockMode 1 branch of type 80 state 28.
        int idx = 0;
        Hero hero;
        switch (typeId) {
            case 33:
            case 40:
            case 41:
                hero = StageManager.getPlayer();
                if (stunTimer > 0) {
                    --stunTimer;
                }

                // A stage event freezes every living fighter in subState 0. Event codes 8, 20, 4
                // and 9 keep the current animation, and the others force state 0. The timers at
                // the end of the fighter block are in the else branch, so actionTimer and
                // attackCooldown stop counting during any event.
                if (StageManager.eventCode != 0 && hitPoints > 0) {
                    subState = 0;
                    velX = 0;
                    if (StageManager.eventCode != 8
                            && StageManager.eventCode != 20
                            && StageManager.eventCode != 4
                            && StageManager.eventCode != 9
                            && stateIndex != 0) {
                        this.setState(stateFlags | 0);
                    }
                } else {
                    // A kind 1 fighter vanishes once at half health. Integer division rounds down,
                    // so with maxHitPoints 735 this triggers at 367 or below. resetIdle clears the
                    // current action before subState 15 plays the vanish and reappear.
                    if (kind == 1 && !retried && hitPoints <= maxHitPoints / 2) {
                        retried = true;
                        this.resetIdle();
                        this.setSubState(15);
                    }

                    switch (subState) {
                        case 0:
                            velX = 0;
                            if (!visible) {
                                // Player still out of range: skip the timer updates too
                                if (Math.abs(hero.posX - this.posX) >= chaseRange) {
                                    return;
                                }

                                // On the first sighting the fighter faces the player, keeps
                                // chaseRange at 180 pixels and waits a random number of ticks
                                // before chasing.
                                visible = true;
                                chaseRange = 184320;
                                if (hero.posX < this.posX) {
                                    this.setState(Integer.MIN_VALUE);
                                } else {
                                    this.setState(0);
                                }

                                actionTimer = ResourceLoader.random(5);
                            }

                            if (actionTimer == 0) {
                                this.chaseTarget();
                            }
                            break;
                        case 1:
                            // When isNearVertical() holds and the fighter has walked more than
                            // 8192 (8 pixels) since aiming without touching the player, it renews
                            // its walk only when the player is within 131072 (128 pixels). For a
                            // type 33 of any kind other than 1, the range is 92160 (90 pixels).
                            // Having walked 8 pixels or less, or touching the player, leads to
                            // enterEscape instead.
                            if (isNearVertical()) {
                                if (Math.abs(this.posX - lastTargetX) > 8192 && !this.overlaps(StageManager.getPlayer(), 0)) {
                                    if (typeId == 40 || typeId == 41) {
                                        if (isNearPlayer(131072)) {
                                            this.setAction(stateIndex, true);
                                            this.setSpeedX(walkSpeed);
                                        }
                                    } else {
                                        if (kind == 1) {
                                            if (isNearPlayer(131072)) {
                                                this.setAction(stateIndex, true);
                                                this.setSpeedX(walkSpeed);
                                            }
                                        } else if (isNearPlayer(92160)) {
                                            this.setAction(stateIndex, true);
                                            this.setSpeedX(walkSpeed);
                                        }
                                    }
                                } else {
                                    this.enterEscape();
                                }
                            } else {
                                // Otherwise the fighter re-aims and, if it has stopped, walks on
                                // in the direction it faces.
                                lastTargetX = hero.posX;
                                if (this.mirrored) {
                                    if (velX == 0) {
                                        velX = -walkSpeed;
                                        if (stateCode != -2147483647) {
                                            this.setState(-2147483647);
                                        }
                                    }
                                } else if (velX == 0) {
                                    velX = walkSpeed;
                                    if (stateCode != 1) {
                                        this.setState(1);
                                    }
                                }
                            }

                            scanTiles();
                            break;
                        case 2:
                            velX = 0;
                            // The count advances only on ticks where the animation loop has ended.
                            // For example, with attackLoops = 3 and attackLoopCount 0, the checks see 0,
                            // 1 and then 2, so the attack ends after the third loop. It then waits
                            // 5 ticks in subState 9 with attackCooldown at 20.
                            if (this.isFrameEnded() && this.attackLoopCount++ >= attackLoops - 1) {
                                subState = 9;
                                actionTimer = 5;
                                if (stateIndex != 0) {
                                    this.setState(stateFlags | 0);
                                }

                                attackCooldown = 20;
                            }

                            // Each tick the attack box touches the hero, the hero is hit with uid
                            // as its power. This actor's own hit counters are cleared at the same
                            // time.
                            if (this.overlaps(hero, 1)) {
                                hitState = 0;
                                groundHitCount = 0;
                                hitCount = 0;
                                hero.attack(uid, this.mirrored ? false : true);
                            }
                            break;
                        case 3:
                            // While airborne and not carried, a hurt fighter only waits. Once it
                            // is falling and its wait is over, it switches to landing state 8.
                            if (!atRest && !carried) {
                                if (velY >= 0) {
                                    if (isWaitOver()) {
                                        this.setState(stateFlags | 8);
                                        this.setWaitTime(0);
                                    }
                                }
                                break;
                            }

                            if (!keepSliding) {
                                velX = 0;
                            }

                            if (paused) {
                                paused = false;
                            }

                            // The hit counters are cleared once the cooldown from startCooldown
                            // has passed, so later hits start a fresh count.
                            if (isCooldownOver()) {
                                hitState = 0;
                                groundHitCount = 0;
                                hitCount = 0;
                            }

                            // After the animation and wait both end, state 8 moves on to state 9,
                            // and any other state returns to idle. resetIdle sets state 0, so the
                            // state 9 path also reaches the second resetIdle below.
                            if (this.isFrameEnded() && isWaitOver()) {
                                velX = 0;
                                keepSliding = false;
                                if (stateIndex == 9) {
                                    this.resetIdle();
                                    visible = true;
                                }

                                if (stateIndex == 8) {
                                    this.setState(stateFlags | 9);
                                } else {
                                    this.resetIdle();
                                    visible = true;
                                }
                            } else if (this.isFrameEnded()) {
                                // Holds the last frame of the animation until the wait is over, so
                                // the pose does not loop.
                                frame = sprite.getPartCount(stateIndex) - 1;
                            }
                            break;
                        case 8:
                            velX = 0;
                            // An escape turns into an attack only after attackCooldown has gone
                            // negative and actionTimer is 0. Until then it drops back to chasing
                            // in subState 9.
                            --attackCooldown;
                            if (attackCooldown < 0) {
                                if (actionTimer == 0) {
                                    this.onAttackStart();
                                }
                            } else {
                                subState = 9;
                                actionTimer = 0;
                                if (stateIndex != 0 && stateIndex != 6) {
                                    this.setState(stateFlags | 0);
                                }
                            }
                            break;
                        case 9:
                            // subStates 9 and 10 both re-chase when actionTimer reaches 0.
                            // subState 10 also releases any target it holds.
                            if (actionTimer == 0) {
                                this.chaseTarget();
                            }
                            break;
                        case 10:
                            if (actionTimer == 0) {
                                this.chaseTarget();
                                if (this.target != null) {
                                    target.onLeave();
                                }

                                target = null;
                            }
                            break;
                        case 11:
                            switch (stateIndex) {
                                case 5:
                                case 6:
                                case 7:
                                    if (this.isFrameEnded()) {
                                        this.setState(stateFlags | 8);
                                    }
                                    break;
                                case 8:
                                    // Landing is handled only once the fighter is on the ground or
                                    // carried.
                                    if (!atRest && !carried) {
                                        break;
                                    }
                                    // Defeated: lootComboMin -1 marks that no loot roll is pending, and
                                    // blinkTimer starts the fade before removal in subState 12.
                                    if (hitPoints <= 0) {
                                        lootComboMin = -1;
                                        lootComboMax = world.peakCombo;
                                        super.blinkTimer = defeatBlinkTicks;
                                        this.setSubState(12);
                                    }
                                    velX = 0;
                                    this.setState(stateFlags | 9);
                                    // Each landing spawns a type 80 effect in state 1 at the
                                    // fighter's position with target set to this fighter. In state
                                    // 1 the effect follows it on frame 0 and leaves when its
                                    // animation ends.
                                    Missile missile = (Missile) world.spawnSprite(80, -1);
                                    if (missile != null) {
                                        missile.posX = this.posX;
                                        missile.posY = this.posY;
                                        missile.setState(1);
                                        missile.target = this;
                                    }
                                    break;
                                case 9:
                                    velX = 0;
                                    if (this.isFrameEnded()) {
                                        this.resetIdle();
                                        visible = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 12:
                            velX = 0;
                            if (stateIndex == 9) {
                                // Removal waits for the blink to finish in state 9, or for the
                                // effect to end otherwise. Linked sprites are released only when
                                // summonedBy is non-zero.
                                if (super.blinkTimer == 0) {
                                    if (summonedBy == 0) {
                                        onLeave();
                                        hitState = 0;
                                    } else {
                                        releaseLink();
                                        onLeave();
                                        hitState = 0;
                                    }
                                }
                            } else if (!effectActive) {
                                if (summonedBy == 0) {
                                    onLeave();
                                    hitState = 0;
                                } else {
                                    releaseLink();
                                    onLeave();
                                    hitState = 0;
                                }
                            }
                            break;
                        case 13:
                            // The combo drop flag is updated on every defeat tick, before the
                            // landing checks below.
                            this.updateComboDropFlag();
                            if (atRest || carried) {
                                if (!keepSliding) {
                                    velX = 0;
                                }

                                if (paused) {
                                    paused = false;
                                }
                            } else if (velY >= 0) {
                                this.setState(stateFlags | 8);
                                this.setWaitTime(0);
                            }

                            // When the wait is over in a fall or land state and the actor is on
                            // the ground, this settles the defeat. lootComboMin other than -1 drops
                            // loot. Otherwise the action is reported and the defeat drops of
                            // dropTableIndex are spawned. Both happen only when summonedBy is 0. Landing state 8 then
                            // blinks out, and the other states play the effect.
                            if (isWaitOver()) {
                                switch (stateIndex) {
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 8:
                                        if (!atRest && !carried) {
                                            break;
                                        }
                                        velX = 0;
                                        keepSliding = false;
                                        lootComboMax = world.peakCombo;
                                        if (lootComboMin != -1) {
                                            if (summonedBy == 0) {
                                                dropLoot(dropTableIndex, lootComboMin, lootComboMax);
                                            }
                                        } else if (summonedBy == 0) {
                                            world.notifyAction(typeId);
                                            this.spawnDefeatDrops(dropTableIndex, lootComboMax);
                                        }

                                        if (stateIndex == 8) {
                                            this.setState(stateFlags | 9);
                                            super.blinkTimer = defeatBlinkTicks;
                                        } else {
                                            this.startEffect();
                                        }

                                        this.setSubState(12);
                                        break;
                                    case 6:
                                    case 7:
                                        if (this.isFrameEnded()) {
                                            this.setState(stateFlags | 8);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 15:
                            switch (subStep) {
                                case 0:
                                    // subStep 0 starts the vanish effect, and subStep 1 waits for
                                    // it to end before placing the fighter.
                                    this.startEffect();
                                    ++subStep;
                                    break;
                                case 1:
                                    if (!effectActive) {
                                        int viewLeft = this.world.getView().scrollX >> 10;
                                        int playerX = (StageManager.getPlayer().posX) >> 10;
                                        // Reappear on the side the player is facing, unless that is off screen
                                        if (StageManager.getPlayer().mirrored) {
                                            // Example: with the player at 500 pixels and mirrored,
                                            // the fighter goes to 590 pixels. With viewLeft 300,
                                            // the screen's right side is at 620. If hitRight is
                                            // 15, edgeX is 615, so the fighter stays. With the
                                            // player at 520, edgeX becomes 635, which is 620 or
                                            // more, so it goes to 430 pixels instead.
                                            posX = (playerX + 90) << 10;
                                            int edgeX = (posX >> 10) + hitRight + 10;
                                            viewLeft += 320;
                                            if (edgeX >= viewLeft) {
                                                posX = (playerX - 90) << 10;
                                            }
                                        } else {
                                            posX = (playerX - 90) << 10;
                                            if ((posX >> 10) + hitLeft - 10 <= viewLeft) {
                                                posX = (playerX + 90) << 10;
                                            }
                                        }

                                        // If neither side fits, the fighter goes to scrollX plus
                                        // 163840, which is 160 pixels, or the middle of the
                                        // 320-pixel view.
                                        if (posX >= this.world.getView().scrollX + 5 * 65536 || posX <= this.world.getView().scrollX) {
                                            posX = this.world.getView().scrollX + 65536 * 2 + 65536 / 2;
                                        }

                                        this.startEffect();
                                        ++subStep;
                                    }
                                    break;
                                case 2:
                                    // When the reappear effect ends, the fighter restarts idle at
                                    // subState 0 and can latch actions again.
                                    if (!effectActive) {
                                        this.playAnimation(0, true);
                                        this.setSubState(0);
                                        actionLatched = false;
                                    }
                            }
                    }

                    // The timers tick after the subState work. Once attackCooldown is below zero
                    // it drops by two per tick, so it stays negative until case 2 sets it to 20
                    // again.
                    if (actionTimer > 0) {
                        --actionTimer;
                    }

                    --attackCooldown;
                    if (attackCooldown < 0) {
                        --attackCooldown;
                    }
                }
                break;
            case 62:
                switch (stateIndex) {
                    case 0:
                        // State 0 of type 62 is a one-shot animation. State 1 lives for
                        // actionTimer ticks and pushes the hero on contact.
                        if (isFrameEnded()) {
                            this.onLeave();
                        }
                        break;
                    case 1:
                        if (actionTimer == 0) {
                            this.onLeave();
                        } else {
                            --actionTimer;
                        }

                        hero = StageManager.getPlayer();
                        if (this.overlaps(hero, 1)) {
                            // hitVariant picks the knockback: 1 pushes toward the actor's facing with
                            // strength 840, while 2 and 3 push away from it with strength 280 and
                            // 560.
                            switch (hitVariant) {
                                case 1:
                                    hero.startKnockback(!this.mirrored, 840);
                                    break;
                                case 2:
                                    hero.startKnockback(this.mirrored ? false : true, 280);
                                    break;
                                case 3:
                                    hero.startKnockback(this.mirrored ? false : true, 560);
                                    break;
                            }

                            // Clearing the hit counters after each contact lets the next touch
                            // push the hero again.
                            hitState = 0;
                            groundHitCount = 0;
                            hitCount = 0;
                        }
                    default:
                        break;
                }
                break;
            case 76:
                // The last key is read once per tick. The chest reacts only to key code 16 while
                // it overlaps the player.
                int lastKey = stage.canvas.getLastKey();
                switch (subState) {
                    case 0:
                        if (this.overlaps(StageManager.getPlayer(), 0) && lastKey == 16) {
                            ++subState;
                            // facing 2 marks the chest as opened directly. Other facings ask the
                            // stage through openKeyChest, and case 1 then waits for its answer.
                            if (facing == 2) {
                                stage.chestOpened = 2;
                            } else {
                                stage.openKeyChest(facing);
                            }

                            // The key is cleared so that the same press is not counted again on
                            // later ticks.
                            stage.canvas.clearLastKey();
                        }
                        break;
                    case 1:
                        // Waits for the stage to report the item as given (1 or 2). chestRefused
                        // sends it back to waiting for a key press.
                        if (stage.chestOpened == 1 || stage.chestOpened == 2) {
                            // Drops come from chestDropTable with 100 passed as the combo value.
                            // The swing trail and showingSwing then let render draw the player
                            // frame.
                            this.spawnDefeatDrops(chestDropTable, 100);
                            if (!this.mirrored) {
                                this.setState(1);
                            } else {
                                this.setState(-2147483647);
                            }
                            world.setSwingTrail(posX, posY, this.mirrored, 10, 10);
                            this.showingSwing = true;
                            ++subState;
                        }

                        if (stage.chestRefused == 1) {
                            subState = 0;
                            stage.chestRefused = 0;
                        }
                        break;
                    case 2:
                        // When the opening animation ends, the chest shows state 2 and stays in
                        // subState 3 for good. chestOpened is reset so the next chest starts
                        // clean.
                        if (this.isFrameEnded()) {
                            if (!this.mirrored) {
                                this.setState(2);
                            } else {
                                this.setState(-2147483646);
                            }
                            ++subState;
                            stage.chestOpened = 0;
                        }
                }
                break;
            case 80:
                // Type 80 behaviour is chosen by stateIndex. Most states either follow an actor or
                // hurt the player on contact, and each leaves through onLeave.
                switch (stateIndex) {
                    case 0:
                        // State 0 ends when the hero's chain stops running or its animation
                        // finishes.
                        if (!(this.getHero()).isChainRunning() || this.isFrameEnded()) {
                            this.onLeave();
                        }
                        break;
                    case 1:
                        if (this.isFrameEnded()) {
                            this.onLeave();
                        } else if (frame == 0 && this.target != null) {
                            this.posX = this.target.posX;
                            this.posY = this.target.posY;
                        }
                        break;
                    case 2:
                        // States 2, 3, 4, 6, 10 and 26 are one-shot animations that leave when
                        // they end.
                        if (this.isFrameEnded()) {
                            this.onLeave();
                        }
                        break;
                    case 3:
                        if (this.isFrameEnded()) {
                            this.onLeave();
                        }
                        break;
                    case 4:
                        if (this.isFrameEnded()) {
                            this.onLeave();
                        }
                        break;
                    case 5:
                        RunLevel host;
                        // A host that is gone or no longer initialized ends the attachment at
                        // once.
                        if (this.target != null && this.target.initialized) {
                            host = (RunLevel) this.target;
                            // Stay attached above the host while it is active
                            this.posX = this.target.posX;
                            // 56320 is 55 pixels above the host's position.
                            this.posY = this.target.posY - 56320;
                            // The actor leaves when the host's cooldown runs out or the host is
                            // being removed in subState 12. When the host turns, this actor takes
                            // the host's stateFlags so it faces the same way.
                            if (host.cooldown <= 0 || host.subState == 12) {
                                this.onLeave();
                            } else if (this.mirrored != host.mirrored) {
                                this.setState(host.stateFlags | 5);
                                return;
                            }
                        } else {
                            this.onLeave();
                        }
                        break;
                    case 6:
                        if (this.isFrameEnded()) {
                            this.onLeave();
                        }
                        break;
                    case 7:
                        // Follows the owner at the top of its hitbox, using hitTop shifted into
                        // position units. It leaves when either its own or the owner's animation
                        // ends.
                        if (owner != null) {
                            this.posX = owner.posX;
                            this.posY = owner.posY + (owner.hitTop << 10);
                        }

                        if (this.isFrameEnded()|| owner.isFrameEnded()) {
                            this.onLeave();
                        }
                        break;
                    case 9:
                        // getSpriteList reports the number of valid entries through count[0]. The
                        // loop does not go past that count.
                        int[] count = {0};
                        Actor[] targets = StageManager.getSpriteList(count);
                        for (int k = 0; k < (count[0]); ++k) {
                            if (targets[k] != this && targets[k] != null && Actor.isBlockingType(targets[k]) && this.overlaps(targets[k], 0)) {
                                if (targets[k].typeId == 37) {
                                    // A type 37 target facing into the sweep, such as a mirrored
                                    // target hit by an actor moving right, blocks it. It enters
                                    // subState 7 and state 3 and stops. Otherwise it takes the
                                    // player's damage and the combo grows.
                                    if (velX > 0 && targets[k].mirrored || velX < 0 && !targets[k].mirrored) {
                                        ((FighterBase) targets[k]).setSubState(7);
                                        targets[k].setState((targets[k]).stateFlags | 3);
                                        targets[k].velX = 0;
                                    } else {
                                        ((FighterBase) targets[k]).applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());
                                        world.incCombo();
                                    }
                                } else {
                                    ((FighterBase) targets[k]).attack(0, 0, 0, 6);
                                    world.incCombo();
                                }

                                // Every overlapping actor is handled in the same tick before the
                                // switch to state 3, so one sweep can hit several targets.
                                this.setState(3);
                            }
                        }
                        this.checkScreenBounds();
                        break;
                    case 10:
                        if (this.isFrameEnded()) {
                            this.onLeave();
                        }
                        break;
                    case 11:
                        // State 11 hits the player once with calcAttackPower(0), then switches to
                        // state 3 and stops falling. Landing without a hit switches to state 1
                        // instead.
                        if (this.overlaps(StageManager.getPlayer(), 0)) {
                            StageManager.getPlayer().attack(this.calcAttackPower(0),this.mirrored ? false : true);
                            hitState = 0;
                            groundHitCount = 0;
                            hitCount = 0;
                            this.setState(3);
                            gravity = 0;
                            velY = 0;
                        } else if (atRest) {
                            this.setState(1);
                        }
                        break;
                    case 12:
                        // During subSteps 0 and 1, touching the player deals 170 on level 2 or 680
                        // on level 20 and switches to state 14. On other levels there is no
                        // damage, but the state still changes.
                        if ((subStep == 0 || subStep == 1) && this.overlaps(StageManager.getPlayer(), 0)) {
                            if (GameScreen.currentLevel == 2) {
                                StageManager.getPlayer().attack(170, this.mirrored ? false : true);
                            } else if (GameScreen.currentLevel == 20) {
                                StageManager.getPlayer().attack(680, this.mirrored ? false : true);
                            }
                            this.setState(14);
                            gravity = 0;
                            velY = 0;
                            break;
                        }
                        // subStep 0 waits for landing and then freezes in place. Flag 1 switches
                        // to state 13, which shakes the view. Flag 2 waits for the next landing.
                        // Flag 3 either hands its x position to the BossEnemy owner and leaves, or
                        // goes back to state 13.
                        switch (subStep) {
                            case 0:
                                if (atRest) {
                                    ++subStep;
                                    gravity = 0;
                                    velX = 0;
                                    velY = 0;
                                    this.checkScreenBounds();
                                }
                                return;
                            case 1:
                                this.setState(13);
                                break;
                            case 2:
                                if (atRest) {
                                    ++subStep;
                                    gravity = 0;
                                    velX = 0;
                                    velY = 0;
                                }
                                return;
                            case 3:
                                if (finished) {
                                    ((BossEnemy) owner).placeAt(this.posX);
                                    this.onLeave();
                                } else {
                                    setState(13);
                                }
                                break;
                            default:
                                return;
                        }
                        // The view shakes on subStep 1 and on subStep 3, including the tick where
                        // the actor hands off to its owner and leaves.
                        world.getView().setShake(5, 3);
                        break;
                    case 13:
                        // State 13 deals 175 on level 2 or 700 on level 20 on every tick it
                        // overlaps the player, until its animation ends.
                        if (this.overlaps(StageManager.getPlayer(), 0)) {
                            if (GameScreen.currentLevel == 2) {
                                StageManager.getPlayer().attack(175, this.mirrored ? false : true);
                            } else if (GameScreen.currentLevel == 20) {
                                StageManager.getPlayer().attack(700, this.mirrored ? false : true);
                            }
                        }

                        if (this.isFrameEnded()) {
                            this.onLeave();
                        }
                        break;
                    case 14:
                        if (this.isFrameEnded()) {
                            this.onLeave();
                            return;
                        }
                        break;
                    case 15:
                        if (this.overlaps(StageManager.getPlayer(), 0)) {
                            if (GameScreen.currentLevel == 2) {
                                StageManager.getPlayer().attack(185, !this.mirrored);
                            } else if (GameScreen.currentLevel == 20) {
                                StageManager.getPlayer().attack(740, !this.mirrored);
                            }
                        }
                        // The drop sequence is armed by armDrop. It bounces until
                        // bounceCount reaches 5, then is set not to bounce and waits to leave the
                        // screen. It then waits for the owner flag set by state 16 before falling
                        // from dropX. The whole sequence ends at once if the owner's hitPoints
                        // drops to zero or below.
                        this.gravity = 0;
                        // The owner's defeat frees this actor's slot at once, whatever the
                        // subStep.
                        if (owner.hitPoints <= 0) {
                            this.releaseSlot();
                        } else {
                            switch (subStep) {
                                case 0:
                                    if (bounceCount >= 5) {
                                        setClampToView(false);
                                        ++subStep;
                                    }
                                    break;

                                case 1:
                                    if (this.isOffScreen()) {
                                        ((BossEnemy) owner).firstDropOffScreen = true;
                                        ++subStep;
                                        velY = 0;
                                        velX = 0;
                                    }
                                    break;

                                case 2:
                                    // Each of the two drops marks its own flag when it leaves the
                                    // screen and waits for the other's. Neither falls until both
                                    // are off screen.
                                    if (((BossEnemy) owner).secondDropOffScreen) {
                                        this.posX = dropX;
                                        // 1024 * 16 is a fall speed of 16 pixels per tick, with
                                        // gravity held at 0 so the speed stays constant.
                                        this.velY = 1024 * 16;
                                        this.setState(owner.stateFlags | 15);
                                        ++subStep;
                                    }
                                    break;

                                case 3:
                                    // Lands on the tick the next step would reach landingY and
                                    // snaps exactly to it, so it never overshoots.
                                    if (posY + velY < landingY) {
                                        break;
                                    }

                                    velY = 0;
                                    gravity = 0;
                                    posY = landingY;
                                    ((BossEnemy) owner).firstDropLanded = true;
                                    world.getView().setShake(2, 3);
                                    ++subStep;
                                    break;
                                case 4:
                                    // After landing, the drop waits for the owner's dropsDone
                                    // before it leaves.
                                    if (((BossEnemy) owner).dropsDone) {
                                        this.onLeave();
                                    }
                            }
                        }
                        return;
                    case 16:
                        // State 16 mirrors state 15 with the first and second flags swapped, using
                        // the same damage and the same bounce, drop and landing steps.
                        if (this.overlaps(StageManager.getPlayer(), 0)) {
                            if (GameScreen.currentLevel == 2) {
                                StageManager.getPlayer().attack(185, !this.mirrored);
                            } else if (GameScreen.currentLevel == 20) {
                                StageManager.getPlayer().attack(740, !this.mirrored);
                            }
                        }

                        gravity = 0;
                        if (owner.hitPoints <= 0) {
                            this.releaseSlot();
                        } else {
                            switch (subStep) {
                                case 0:
                                    if (bounceCount >= 5) {
                                        setClampToView(false);
                                        ++subStep;
                                    }
                                    break;

                                case 1:
                                    if (isOffScreen()) {
                                        ((BossEnemy) owner).secondDropOffScreen = true;
                                        ++subStep;
                                        velY = 0;
                                        velX = 0;
                                    }
                                    break;

                                case 2:
                                    if (((BossEnemy) owner).firstDropOffScreen) {
                                        posX = dropX;
                                        velY = 16384;
                                        this.setState(owner.stateFlags | 16);
                                        ++subStep;
                                    }
                                    break;

                                case 3:
                                    if (posY + velY < landingY) {
                                        break;
                                    }
                                    velY = 0;
                                    posY = landingY;
                                    gravity = 0;
                                    ((BossEnemy) owner).secondDropLanded = true;
                                    world.getView().setShake(2, 3);
                                    ++subStep;
                                    break;
                                case 4:

                                    if (((BossEnemy) owner).dropsDone) {
                                        onLeave();
                                    }
                                    break;
                            }
                        }
                        return;
                    case 17:
                        // Stage events pause this state entirely, including the screen bounds
                        // check.
                        if (StageManager.eventCode != 0) {
                            break;
                        }
                        if (this.overlaps(StageManager.getPlayer(), 0)) {
                            // hitVariant 4 adds 575 to the attack power, and every other value adds 15.
                            if (hitVariant == 4) {
                                StageManager.getPlayer().attack(this.calcAttackPower(575),this.mirrored ? false : true);
                            } else {
                                StageManager.getPlayer().attack(this.calcAttackPower(15),this.mirrored ? false : true);
                            }

                            hitState = 0;
                            groundHitCount = 0;
                            hitCount = 0;
                            this.setState(3);
                            gravity = 0;
                            velY = 0;
                        }

                        this.checkScreenBounds();
                        break;
                    case 19:
                        // State 19 does not change state on contact, so it hits on every tick it
                        // overlaps the player.
                        if (this.overlaps(StageManager.getPlayer(), 0)) {
                            if (GameScreen.currentLevel == 2) {
                                StageManager.getPlayer().attack(190, this.mirrored ? false : true);
                            } else if (GameScreen.currentLevel == 20) {
                                StageManager.getPlayer().attack(760, this.mirrored ? false : true);
                            }
                        }

                        this.checkScreenBounds();
                        break;
                    case 20:
                        if (StageManager.eventCode != 0) {
                            break;
                        }
                        if (this.overlaps(StageManager.getPlayer(), 0)) {
                            // State 20 hits once and leaves. A summonedBy value of 1 raises the
                            // power as for type 40 fighters.
                            if (summonedBy == 1) {
                                StageManager.getPlayer().attack(this.calcAttackPower(575),this.mirrored ? false : true);
                            } else {
                                StageManager.getPlayer().attack(this.calcAttackPower(0),this.mirrored ? false : true);
                            }

                            hitState = 0;
                            groundHitCount = 0;
                            hitCount = 0;
                            this.onLeave();
                        }

                        this.checkScreenBounds();
                        break;
                    case 21:
                        if (StageManager.eventCode != 0) {
                            break;
                        }
                        // State 21 grabs: on contact it hits the player, then moves to state 22
                        // for 20 ticks with gravity and velY cleared.
                        if (this.overlaps(StageManager.getPlayer(), 0)) {
                            StageManager.getPlayer().attack(this.calcAttackPower(0),this.mirrored ? false : true);
                            hitState = 0;
                            groundHitCount = 0;
                            hitCount = 0;
                            this.setState(22);
                            countdown =20;
                            gravity = 0;
                            velY = 0;
                        }

                        this.checkScreenBounds();
                        break;

                    case 22:
                        if (StageManager.eventCode != 0) {
                            break;
                        }
                        // Each tick this pins itself to the player and cancels the player's
                        // action. At 0 it leaves and gives the player a gravity of 10.
                        --countdown;
                        this.posX = StageManager.getPlayer().posX;
                        this.posY = StageManager.getPlayer().posY;
                        StageManager.getPlayer().cancelAction();
                        if (countdown == 0) {
                            this.onLeave();
                            StageManager.getPlayer().gravity = 10;
                        }
                    default:
                        break;
                    case 23:

                        ChaseSprite chase = (ChaseSprite) StageManager.getActiveSprite(targetSlot);
                        if (chase == null) {
                            this.releaseSlot();
                        } else {
                            // The ChaseSprite's subState drives this actor. At 15 it hits the
                            // player for 950 on contact. At 14 it moves on to state 24 once its
                            // own animation ends.
                            if (chase.subState == 15) {
                                if (this.overlaps(StageManager.getPlayer(), 0)) {
                                    StageManager.getPlayer().attack(950, this.mirrored ? false : true);
                                    this.setState(3);
                                    gravity = 0;
                                    velY = 0;
                                } else {
                                    this.checkScreenBounds();
                                }
                            } else if (chase.subState == 14 && this.isFrameEnded()) {
                                this.setState(24);
                            }
                        }
                        break;
                    case 24:
                        // As in state 23, a missing ChaseSprite releases the slot.
                        chase = (ChaseSprite) StageManager.getActiveSprite(targetSlot);
                        if (chase == null) {
                            this.releaseSlot();
                        } else if (this.isFrameEnded()) {
                            this.setState(25);
                            delay = 15;
                            // Setting finished on the ChaseSprite tells it the hold has begun, and
                            // state 25 then holds the player for delay ticks.
                            chase.finished = 1;
                            return;
                        }
                        break;
                    case 25:
                        this.posX = StageManager.getPlayer().posX;
                        this.posY = StageManager.getPlayer().posY;
                        StageManager.getPlayer().cancelAction();
                        --delay;
                        if (delay < 0) {
                            this.onLeave();
                        }
                        break;
                    case 26:
                        if (this.isFrameEnded()) {
                            this.onLeave();
                        }
                        break;
                    case 28:
                        // On the last frame this actor leaves and spawns actor spawnedType where it
                        // stood, at the hero's height. enemyLevel, dropTableIndex and facing come
                        // from spawnedLevel, spawnedDropTable and spawnedFacing.
                        if (this.isFrameEnded()) {
                            this.onLeave();
                            FighterBase spawned = (FighterBase) world.spawnSprite(spawnedType, -1);
                            if (spawned != null) {
                                spawned.releasesViewLock = true;
                                // Re-applying the current scroll position before the lock flag is
                                // set pins the view where it is.
                                world.getView().moveTo(world.getView().scrollX, world.getView().scrollY);

                                // lockMode 0 sets GameScreen.viewLock, and any other lockMode sets
                                // arenaLock.
                                if (lockMode == 0) {
                                    GameScreen.viewLock = 1;
                                } else {
                                    GameScreen.arenaLock = 1;
                                }

                                spawned.reset();
                                spawned.posX = this.posX;
                                spawned.posY = this.getHero().posY;
                                spawned.gravity = 1024 * 5;
                                spawned.enemyLevel = spawnedLevel;
                                spawned.dropTableIndex = spawnedDropTable;
                                // The same spawn stats are applied to this actor and to the
                                // spawned one, so both end with matching level, drop table and hit
                                // points.
                                applySpawnStats(spawnedLevel, spawnedDropTable, 0);
                                spawned.applySpawnStats(spawnedLevel, spawnedDropTable, 0);
                                spawned.facing = spawnedFacing;
                                spawned.setClampToView(true);
                                airMode = 5;
                                clampToView = true;
                                // A non-negative removeIndex frees that sprite slot, keeps the new
                                // actor hidden and sets the player's state to 0.
                                if (removeIndex >= 0) {
                                    spawned.visible = false;
                                    StageManager.getPlayer().state = 0;
                                    StageManager.releaseSprite(removeIndex);
                                }

                                if (lockMode == 1) {
                                    // Records the new actor's spawnId in the first free (zero)
                                    // entry of removedSpawns. If every entry is taken, nothing is
                                    // recorded.
                                    for (; idx < stage.removedSpawns.length; ++idx) {
                                        if (stage.removedSpawns[idx] == 0) {
                                            stage.removedSpawns[idx] = spawned.spawnId;
                                            break;
                                        }
                                    }

                                    spawned.beginRecovery();
                                }

                                // Restarts the spawned actor's current action so that it begins
                                // cleanly after the stats and position have been set.
                                spawned.setAction(spawned.stateIndex, true);
                            }
                        }
                }

                return;
        }

    }

    @Override
    protected final void applySpawnStats(int enemyLevel, int dropTableIndex, int motionStep) {
        // The level and drop table are stored before the per-type block, so calcHitPoints and
        // calcAttackPower below can use them. Type 41 keeps its current uid, and type 33 keeps its
        // current walkSpeed.
        this.motionStep = motionStep;
        this.enemyLevel = enemyLevel;
        this.dropTableIndex = dropTableIndex;
        switch (typeId) {
            case 33:
                hitPoints = calcHitPoints(150);
                uid = calcAttackPower(0);
                break;
            case 40:
                hitPoints = 335;
                if (summonedBy == 1) {
                    uid = calcAttackPower(575);
                } else {
                    uid = calcAttackPower(0);
                }
                walkSpeed = 4096;
                break;
            case 41:
                hitPoints = 735;
                walkSpeed = 4096;
        }

        // As in load and reset, maxHitPoints is set last and then matches the hit points chosen
        // above.
        maxHitPoints = hitPoints;
    }

    /**
     * Arms the type 80 drop sequence. It clears the bounce count, sets the landing point and
     * restarts subStep at 0.
     */
    public final void armDrop(int targetX, int targetY) {
        bounceCount = 0;
        dropX = targetX;
        landingY = targetY;
        subStep = 0;
    }

    @Override
    protected final void onHitRightWall() {
        switch (typeId) {
            case 33:
            case 40:
            case 41:
                // A fighter hitting either wall calls onStall, which turns it only while walking
                // in subState 1.
                this.onStall();
                break;
            case 80:
                switch (stateIndex) {
                    case 15:
                    case 16:
                        // A drop in state 15 or 16 counts the bounce and reverses velX. The right
                        // wall sets bit 31 on the state, while the left wall below clears it, so
                        // the facing follows the new direction. State 17 switches to state 3 on
                        // impact, and states 20 and 21 leave.
                        countBounce();
                        this.setState(stateIndex | Integer.MIN_VALUE);
                        velX = -velX;
                        break;
                    case 17:
                        this.setState(3);
                        break;
                    case 20:
                    case 21:
                        this.onLeave();
                        break;
                }
                break;
        }
    }

    @Override
    protected final void onHitLeftWall() {
        switch (typeId) {
            case 33:
            case 40:
            case 41:
                this.onStall();
                break;
            case 80:
                switch (stateIndex) {
                    case 15:
                    case 16:
                        this.countBounce();
                        this.setState(stateIndex);
                        velX = -velX;
                        break;
                    case 17:
                        this.setState(3);
                        break;
                    case 20:
                    case 21:
                        this.onLeave();
                        break;
                }
                break;
        }
    }

    @Override
    public final void onHitCeiling() {
        switch (typeId) {
            case 33:
            case 40:
            case 41:
                // A walking fighter that hits a ceiling stops moving sideways. A type 80 drop in
                // state 15 or 16 bounces down and counts the bounce toward the limit of 5.
                if (subState == 1) {
                    velX = 0;
                }
                break;
            case 80:
                if ((stateIndex == 15) || (stateIndex == 16)) {
                    velY = -velY;
                    countBounce();
                }
                break;
        }

    }

    /**
     * Records the sprite that releaseLink acts on when this fighter is removed. Only linkType
     * values 1 and 2 have an effect there.
     */
    public final void linkTo(int index, int linkType) {
        linkedIndex = index;
        this.linkType = linkType;
    }
}
