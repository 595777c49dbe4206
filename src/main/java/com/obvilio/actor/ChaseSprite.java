/*
 * Runs a flying enemy fighter as a state machine keyed on subState, with a fightPhase of 1 to 3
 * that update advances as hitPoints fall below 1500 and then below 800. load parks it in a waiting
 * state where the hero can open a dialog. Once triggered, it loops through planAttack, which moves
 * it directly to a random spot relative to the view, then a start animation in subState 1, then
 * one attack picked per phase: a rain of summoned actors, a burst of spawns, a side shot or a
 * horizontal beam. In phase 3 it instead charges from wall to wall, climbing and hovering between
 * charges. Hits arrive through attack, onStruck and launch, which all check isHittable before
 * applying the player's damage. The beam is not an actor: its state lives in the proj fields,
 * update moves it and tests it against the player, and render draws it.
 */
package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.GameView;
import com.obvilio.engine.Sprite;
import com.obvilio.render.ResourceLoader;

public final class ChaseSprite extends FighterBase {
    /**
     * Animation indexes passed to setAction and setState, several with equal values: ANIM_NONE and
     * ANIM_PAUSE are both 0, and ANIM_SHOOT, ANIM_READY and ANIM_CHARGE are all 12. So a
     * stateIndex == ANIM_READY test also matches a state set through ANIM_CHARGE.
     */
    private static int ANIM_NONE = 0;
    private static int ANIM_START = 1;
    private static int ANIM_RUN = 4;
    private static int ANIM_JUMP = 9;
    private static int ANIM_PAUSE = 0;
    private static int ANIM_HIT = 5;
    private static int ANIM_STAND = 6;
    private static int ANIM_WINDUP = 2;
    private static int ANIM_RECOVER = 7;
    private static int ANIM_TURN = 8;
    public static int ANIM_GUARD = 10;
    public static int ANIM_SHOOT = 12;
    private static int ANIM_DODGE = 11;
    private static int ANIM_READY = 12;
    private static int ANIM_LUNGE = 14;
    private static int ANIM_CHARGE = 12;
    private static int ANIM_DEFEAT = 15;
    private static int ANIM_FLY_A = 28;
    private static int ANIM_FLY_B = 29;
    private static int ANIM_FLY_C = 30;
    private static int ANIM_FLY_D = 31;
    private static int ANIM_FLY_E = 32;
    private static int ANIM_FLY_F = 33;
    private int frameTick;
    private int dialogId;
    /**
     * Phase 1 alternator. At 0 the next attack from subState 1 is the summon in subState 2, and
     * planAttack picks an airborne Y. At 1 it is the beam in subState 7, launched from the ground
     * line.
     */
    private int attackStep;
    /**
     * 1 while a planned position is in force; planAttack does nothing until subState 1 sets this
     * back to 0.
     */
    private int planned = 0;
    /**
     * Phase 2 attack chosen by planAttack once secondWave is set: 1 runs the summon, 2 the side
     * shot in subState 14 and 3 the beam; 1 and 2 also get an airborne position.
     */
    private int choice;
    /**
     * Countdown for subState 2, which spawns at 5 and ends below 0, so starting from 10 the summon
     * state lasts 11 ticks before this is reset to 10.
     */
    private int spawnTimer = 10;
    /**
     * projectileActive controls drawing, and projectileMoving controls movement and hit tests.
     * projX is the beam head and projEndX its trailing end, both in 1024 units per pixel.
     */
    private int projectileActive = 0;
    private int projectileMoving = 0;
    private int projX;
    private int projY;
    private int projVelocity;
    private int projEndX;
    private int sideShotFired = 0;
    /**
     * 0 until the phase 2 burst in subState 8 has run; while 1, planAttack rolls choice instead of
     * placing the fighter on the ground.
     */
    private int secondWave = 0;
    private int climbTimer = 30;
    private int hoverTimer = 20;
    private int pauseTimer = 20;
    /**
     * Set by player proximity, by activate or by onEvent kind 1; subState 0 waits for it before
     * starting the first attack cycle.
     */
    private int triggered;
    private int groundY;
    /**
     * 1 from load, then 2 and 3 as update sees hitPoints cross its thresholds; it never goes back
     * down.
     */
    private int fightPhase;
    /**
     * Public, and set to 3 only in load and subState 8. When planAttack reads 0 here, it clears
     * secondWave so the next phase 2 plan places the fighter on the ground and leads to the burst
     * again.
     */
    public int burstCount = 3;
    public int finished = 0;
    private int cooldown2;
    public ChaseSprite(int typeId, Sprite sprite) {
        super(typeId, sprite);
    }

    // Picks the next position to jump to, depending on the current phase.
    private void planAttack() {
        // Repeat calls do nothing until subState 1 clears planned, so the spot is chosen once per
        // attack cycle even though subStates 0, 9, 10, 17 and 19 all call this.
        if (planned == 0) {
            if (fightPhase == 1) {
                if (attackStep == 0) {
                    // Shift binds looser than minus, so this is (groundY - scrollY) >> 10 in
                    // pixels plus hitTop, and the roll is shifted back to fixed point and measured
                    // from hitTop pixels above the view top. Positions use 1024 units per pixel.
                    posY = ((ResourceLoader.random((groundY - world.getView().scrollY >> 10) + hitTop)) << 10) + world.getView()
                                                                                                            .scrollY - (hitTop << 10);
                } else {
                    // Phase 1 with attackStep 1 comes before the beam, so the beam is fired from
                    // the ground line.
                    posY = groundY;
                }

                // hitRight pixels past the view's left edge plus a roll bounded by hitLeft + 240
                // pixels. Example with hitRight 16, hitLeft 16 and a roll of 100: the result is
                // scrollX + 116 px, that is scrollX + 118784 units.
                posX = world.getView().scrollX + (hitRight << 10) + ((ResourceLoader.random(hitLeft + 240)) << 10);
            } else {
                // The check runs before secondWave is read, so a spent burst sends this plan to
                // the ground branch.
                if (burstCount == 0) {
                    secondWave = 0;
                }

                if (secondWave == 0) {
                    posY = groundY;
                    // The extra 20480 shifts the window 20 px right while the roll bound is 20
                    // smaller, so the window is narrower than in the other branches but ends at
                    // the same right edge.
                    posX = world.getView().scrollX + (hitRight << 10) + 20480 + ((ResourceLoader.random(hitLeft + 220)) << 10);
                } else {
                    // Two separate rolls. The first, under 3, gives choice 1; otherwise a fresh
                    // roll above 5 gives 2, and anything else gives 3.
                    if (ResourceLoader.random(9) < 3) {
                        choice = 1;
                    } else if (ResourceLoader.random(9) > 5) {
                        choice = 2;
                    } else {
                        choice = 3;
                    }

                    // Choices 1 and 2 get an airborne Y from the same formula as phase 1's first
                    // step; choice 3 stays on the ground line for the beam.
                    if (choice == 1 || choice == 2) {
                        posY = ((ResourceLoader.random((groundY - world.getView().scrollY >> 10) + hitTop)) << 10) + world.getView()
                                                                                                                .scrollY - (hitTop << 10);
                        posX = world.getView().scrollX + (hitRight << 10) + ((ResourceLoader.random(hitLeft + 240)) << 10);
                    } else {
                        posY = groundY;
                        posX = world.getView().scrollX + (hitRight << 10) + ((ResourceLoader.random(hitLeft + 240)) << 10);
                    }
                }
            }

            planned = 1;
        }
    }

    private void spawnSideShot() {
        // Spawns a type 80 actor that this fighter owns through setTargetSlot(spawnId) and
        // registers with StageManager, facing the same way as the fighter.
        Actor bullet = world.spawnSprite(80, -1);

        if (bullet != null) {
            bullet.setTargetSlot(spawnId);
            StageManager.addSprite(bullet);
            bullet.mirrored = mirrored;
            // Outside phase 3 the shot hangs still 10 px ahead and 20 px above the fighter with
            // airMode 0. In phase 3 it starts 40 px ahead and flies at 10 px per tick in the
            // facing direction with airMode 1.
            if (fightPhase != 3) {
                if (bullet.mirrored) {
                    bullet.posX = posX - 10240;
                } else {
                    bullet.posX = posX + 10240;
                }

                bullet.velX = 0;
                bullet.posY = posY - 20480;
                bullet.gravity = 0;
                bullet.airMode = 0;
            } else {
                if (bullet.mirrored) {
                    bullet.posX = posX - 40960;
                    bullet.velX = -10240;
                } else {
                    bullet.posX = posX + 40960;
                    bullet.velX = 10240;
                }

                bullet.posY = posY - 20480;
                bullet.airMode = 1;
            }

            // The gravity reset after both branches also covers the phase 3 branch, which does not
            // clear gravity itself.
            bullet.setState(23);
            bullet.gravity = 0;
        }
    }

    /**
     * subState 10 is the recovery state. It restarts its cooldown, and subStep 0 drives its
     * setup.
     */
    private void enterRecovery() {
        setSubState(10);
        velX = 0;
        velY = 0;
        // groundHitCount is cleared the same way as when subStates 17 and 19 finish.
        groundHitCount = 0;
    }

    /**
     * The guard enters 21 and calls grantReward only once, however many hits land after defeat.
     */
    private final void startDefeat() {
        if (subState != 21) {
            setSubState(21);
            grantReward();
        }

        // This runs on every call, so each hit after defeat restarts the READY animation and the
        // 10-tick wait even though the reward is not granted again.
        setAction(ANIM_READY, false);
        setWaitTime(10);
    }

    // Leap backwards: take-off, falling and landing animations in turn.
    private void updateLeap(int takeOffAnim, int fallingAnim, int landingAnim) {
        // Steps advance one way only, 0 to 3; each tick runs just the current step.
        switch (subStep) {
            case 0:
                setAction(takeOffAnim, false);
                // The leap moves against the facing direction: mirrored gives +12 px per tick and
                // unmirrored -12 px, with a starting velY of -30 px per tick.
                if (mirrored) {
                    velX = 12288;
                } else {
                    velX = -12288;
                }

                velY = -30720;
                subStep++;
                break;

            case 1:
                // Advances once velY is no longer negative, so the falling animation starts only
                // after upward motion has stopped.
                if (velY >= 0) {
                    setAction(fallingAnim, false);
                    subStep++;
                }
                break;

            case 2:
                if (atRest) {
                    setAction(landingAnim, false);
                    subStep++;
                    // A 4-tick landing pause, checked in step 3 before recovery.
                    setWaitTime(4);
                }
                break;

            case 3:
                if (isWaitOver()) {
                    enterRecovery();
                }
                break;
        }
    }

    @Override
    public final void onStruck() {
        // isDefeated and isHittable both gate the hit; damage uses the player's rolled damage and
        // power before the phase decides the reaction.
        if (!isDefeated() && isHittable()) {
            applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());
            switch (fightPhase) {
                case 1:
                case 2:
                    // ORing with stateFlags keeps those flag bits while changing the animation
                    // index.
                    setState(ANIM_LUNGE | stateFlags);
                    setSubState(19);
                    break;

                case 3:
                    // ANIM_CHARGE is 12, so subState 13's READY check can later swap this
                    // animation for the charge one.
                    setState(ANIM_CHARGE | stateFlags);
                    setSubState(17);
                    break;
            }

            velX = 0;
        }
    }

    @Override
    protected final boolean isHittable() {
        // Vulnerable only with cooldown spent and outside subStates 1, 2, 4, 5, 7, 8, 10, 11 and
        // 14. For example, subState 9 with cooldown 0 returns true, while subState 10 returns
        // false whatever the cooldown.
        return subState != 10 && cooldown <= 0 && subState != 5 && subState != 11 && subState != 2 && subState != 7 &&
           subState != 14 && subState != 8 && subState != 10 && subState != 1 && subState != 4;
    }

    @Override
    protected final boolean canJump() {
        // Not the exact opposite of isHittable: 16 appears here but not there, and 4 and 8 appear
        // there but not here. So with cooldown 0, subStates 4 and 8 give false from both methods.
        return subState == 10 || cooldown > 0 || subState == 5 || subState == 11 || subState == 2 || subState == 7 ||
           subState == 14 || subState == 16 || subState == 1;
    }

    @Override
    public final void stopMoving() {
        // During the phase 3 climb a stop reverses vertical motion instead of halting it; every
        // other subState uses the base behaviour.
        switch (subState) {
            case 15:
                velY = -velY;
                break;

            default:
                super.stopMoving();
                break;
        }
    }

    @Override
    public final void onEvent(int kind, int value) {
        // kind 0 forces any subState, as update does with 5 and 11 on phase changes. kind 1 starts
        // the fight from subState 0 without the proximity test. Other kinds are ignored.
        switch (kind) {
            case 0:
                setSubState(value);
                break;

            case 1:
                triggered = 1;
                setSubState(0);
                break;
        }
    }

    @Override
    protected final void attack(int hitMode, int x, int y, int hitType) {
        // Hits outside isHittable are dropped entirely, including their damage.
        if (isHittable()) {
            if (fightPhase == 1 || fightPhase == 2) {
                // While the fighter is already in the dodge state, the reaction choice is skipped,
                // but subState 19 and the damage below still apply.
                if (stateIndex != ANIM_DODGE) {
                    // A roll under 2 of random(10) ignores the hit and drops into recovery.
                    if (ResourceLoader.random(10) < 2) {
                        enterRecovery();
                        return;
                    }

                    switch (hitMode) {
                        default:
                            // For ordinary hit modes, updateHitState picks between dodge when it
                            // returns true and guard when it returns false; hitMode 1 always
                            // dodges.
                            if (updateHitState(hitType)) {
                                // After more than 50 on damageTaken the counter clears and
                                // recovery is forced.
                                if (damageTaken > 50) {
                                    damageTaken = 0;
                                    enterRecovery();
                                    return;
                                }

                                if (stateIndex == ANIM_LUNGE) {
                                    setSubState(20);
                                    break;
                                }

                                setState(ANIM_DODGE | stateFlags);
                                break;
                            }

                            setState(ANIM_GUARD | stateFlags);
                            break;

                        case 1:
                            updateHitState(hitType);
                            setState(ANIM_DODGE | stateFlags);
                            break;
                    }
                }

                // A phase 1 or 2 hit that reaches here ends in subState 19, whose case replans
                // once the hit animation ends.
                setSubState(19);
                velX = 0;
                velY = 0;
            }

            if (fightPhase == 3) {
                // Phase 3 keeps its current subState, so a charge or climb continues under the
                // READY animation.
                setAction(ANIM_READY, false);
            }

            // Both early returns into recovery skip this line, so those hits cost no hit points.
            applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());
            // Defeat and the phase thresholds read hitPoints, not maxHitPoints.
            if (hitPoints <= 0) {
                startDefeat();
            }
        }
    }

    // Draws the beam as a bundle of coloured lines.
    @Override
    public final void render(Graphics graphics, int cameraX, int cameraY) {
        // The clip is reset to the full 320 by 240 area after super.render, before the beam is
        // drawn.
        super.render(graphics, cameraX, cameraY);
        graphics.setClip(0, 0, 320, 240);
        if (projectileActive == 1) {
            // Both ends use projY, so the beam is a horizontal segment from the head projX to the
            // trailing projEndX, converted to screen pixels relative to the camera.
            int x1 = (projX >> 10) - cameraX;
            int y1 = (projY >> 10) - cameraY;
            int x2 = (projEndX >> 10) - cameraX;
            int y2 = (projY >> 10) - cameraY;
            int diffX = Math.abs(x2 - x1);
            int diffY = Math.abs(y2 - y1);
            if (diffY > diffX) {
                graphics.setColor(16777215);
                graphics.drawLine(x1, y1, x2, y2);
                graphics.setColor(16737024);
                graphics.drawLine(x1, y1, x2 - 3, y2);
                graphics.drawLine(x1, y1, x2 + 3, y2);
                graphics.drawLine(x1, y1, x2 - 4, y2);
                graphics.drawLine(x1, y1, x2 + 4, y2);
                graphics.setColor(16755968);
                graphics.drawLine(x1, y1, x2 - 2, y2);
                graphics.drawLine(x1, y1, x2 + 2, y2);
                graphics.drawLine(x1, y1, x2 - 1, y2);
                graphics.drawLine(x1, y1, x2 + 1, y2);
            } else {
                graphics.setColor(16777215);
                graphics.drawLine(x1, y1, x2, y2);
                graphics.setColor(16737024);
                graphics.drawLine(x1, y1, x2, y2 - 3);
                graphics.drawLine(x1, y1, x2, y2 + 3);
                graphics.drawLine(x1, y1, x2, y2 - 4);
                graphics.drawLine(x1, y1, x2, y2 + 4);
                graphics.setColor(16755968);
                graphics.drawLine(x1, y1, x2, y2 - 2);
                graphics.drawLine(x1, y1, x2, y2 + 2);
                graphics.drawLine(x1, y1, x2, y2 - 1);
                graphics.drawLine(x1, y1, x2, y2 + 1);
            }
        }
    }

    @Override
    public final void launch(boolean fromLeft, int pushX, int pushY) {
        // When hittable, this only applies the player's damage; position, velocity and subState
        // stay as they are.
        if (isHittable()) {
            applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());
            switch (fightPhase) {
                case 1:
                case 2:
                    break;

                case 3:
                    break;
            }
        }
    }

    @Override
    public final boolean load(byte[] data) {
        // super.load runs first, and the fighter then overrides the movement settings: no gravity,
        // and clamped to the view.
        super.load(data);
        stepMode = 0;
        phase = 1;
        airMode = 1;
        groundMode = 1;
        gravity = 0;
        subStep = 0;
        triggered = 0;
        setClampToView(true);
        // subState 4 is the pre-fight wait where the hero can talk. Starting at 2000 hit points
        // places the phase thresholds in update at 500 and 1200 points of damage.
        setSubState(4);
        fightPhase = 1;
        hitPoints = 2000;
        maxHitPoints = hitPoints;
        atRest = false;
        // groundY is the ground line from getGroundY. planAttack and subState 15 use it as the floor
        // line.
        groundY = getGroundY();
        atRest = true;
        burstCount = 3;
        secondWave = 0;
        // data[7] is a signed byte, so dialog ids above 127 are read as negative.
        dialogId = data[7];
        faceRight();
        return true;
    }

    @Override
    protected final void applyKnockback(int amount) {
        if (!isHittable()) {
        }
    }

    @Override
    public final void update() {
        // Counts down once every tick here; isHittable and canJump both read it, and subState 10
        // also decrements it.
        if (cooldown > 0) {
            cooldown--;
        }

        if (cooldown2 > 0) {
            cooldown2--;
        }

        frameTick++;
        if (frameTick >= 10) {
            frameTick = 0;
        }

        // Phase changes as health drops.
        if (hitPoints < 1500 && fightPhase == 1) {
            velX = 0;
            setAction(0, true);
            fightPhase = 2;
            onEvent(0, 5);
        }

        // Checked after the phase 2 block in the same tick, so a single hit from above 1500 to
        // below 800, such as 1600 to 700, goes from phase 1 straight to 3 and ends in subState 11.
        // The fighter is then placed 160 px right of and 100 px below the view origin.
        if (hitPoints < 800 && fightPhase == 2) {
            velX = 0;
            setAction(ANIM_WINDUP, true);
            fightPhase = 3;
            posX = (world.getView().scrollX + 163840);
            posY = (world.getView().scrollY + 102400);
            onEvent(0, 11);
        }

        // Strictly below 0. attack() already calls startDefeat at 0.
        if (hitPoints < 0) {
            setSubState(18);
        }

        // It flies, but falls once beaten: subState 21 waits for the ground.
        gravity = subState == 21 ? fallAccel : 0;
        switch (subState) {
            default:
                break;

            case 0:
                switch (subStep) {
                    default:
                        break;

                    case 0:
                        // Proximity trigger: the player within 100 px (102400 units) horizontally
                        // on either side.
                        if (Math.abs(StageManager.getPlayer().posX - posX) < 102400) {
                            triggered = 1;
                        }

                        if (triggered == 1) {
                            planAttack();
                            setAction(ANIM_START, true);
                            setSubState(1);
                            attackStep = 0;
                        } else {
                            setAction(0, false);
                        }
                        break;
                }
                break;

            case 1:
                // Waits for the start animation, then begins the phase's attack. Clearing planned
                // only here lets the next planAttack call pick a new spot.
                if (isFrameEnded()) {
                    switch (fightPhase) {
                        default:
                            break;

                        case 1:
                            // Trace from subState 0: attackStep 0 leads to the summon and then
                            // becomes 1. After subState 9, planAttack places the fighter on the
                            // ground, and attackStep 1 here leads to the beam and resets to 0.
                            if (attackStep == 0) {
                                setAction(ANIM_RUN, false);
                                setSubState(2);
                                attackStep++;
                            } else {
                                setAction(ANIM_JUMP, false);
                                setSubState(7);
                                attackStep = 0;
                            }
                            break;

                        case 2:
                            // secondWave 0 means the burst in subState 8 has not run in this wave;
                            // after it runs, the choice rolled by planAttack picks the attack.
                            if (secondWave == 0) {
                                setAction(ANIM_STAND, false);
                                setSubState(8);
                            } else if (choice == 1) {
                                setAction(ANIM_RUN, false);
                                setSubState(2);
                            } else if (choice == 3) {
                                setAction(ANIM_JUMP, false);
                                setSubState(7);
                            } else {
                                setAction(ANIM_HIT, false);
                                setSubState(14);
                            }
                            break;

                        // Phase 3 never passes through here; its loop runs through subStates 11 to
                        // 15.
                        case 3:
                            break;
                    }
                    planned = 0;
                }
                break;

            case 2:
                spawnTimer--;
                // Spawning happens once, on the tick the countdown reaches 5, halfway through the
                // summon state.
                if (spawnTimer == 5) {
                    ResourceLoader.random(4);
                    GameView view = world.getView();
                    int viewX = view.scrollX;
                    int viewY = view.scrollY;
                    for (int slot = 0; slot < 4; slot++) {
                        Actor actor = world.spawnSprite(26, -1);
                        if (actor != null) {
                            actor.reset();
                            ((MonsterSprite) actor).setSpawnSource(spawnId, 3);
                            // The four actors start along the top edge of the view at 30, 90, 150
                            // and 210 px from its left, falling with velY 8 px and gravity 5 px.
                            actor.posX = (viewX + 30720 + slot * 61440);
                            actor.posY = viewY;
                            actor.velX = 0;
                            actor.velY = 8192;
                            actor.gravity = 5120;
                            actor.phase = 1;
                            actor.setClampToView(true);
                        }
                    }
                }
                // The countdown ends after 11 ticks; the fighter then pauses in subState 9, and
                // the timer is reset for the next summon.
                if (spawnTimer < 0) {
                    setAction(0, false);
                    setSubState(9);
                    spawnTimer = 10;
                }
                break;

            case 4:
                velX = 0;
                // This case never changes subState itself, so leaving the wait needs onEvent or
                // another caller of setSubState.
                setAction(stateIndex, true);
                Hero hero = StageManager.getPlayer();
                // An idle hero opens the dialog dialogId. The keys are cleared either way.
                if (overlaps(hero, 0) && stage.canvas.getLastKey() == 16) {
                    if (hero.isIdle()) {
                        world.openDialog(dialogId);
                    }

                    stage.canvas.clearLastKey();
                    stage.canvas.resetKeys();
                }
                break;

            case 5:
                // Phase 2 entry, called through onEvent(0, 5): a single tick here passes to the
                // pause in subState 9, so the next plan follows phase 2 rules.
                setSubState(9);
                setAction(0, false);
                break;

            case 7:
                // At frame 2 a type 80 effect in state 26 appears 5 px ahead, hitTop pixels plus
                // 40 px below posY.
                if (frame == 2) {
                    Actor bullet = world.spawnSprite(80, -1);
                    if (bullet != null) {

                        StageManager.addSprite(bullet);
                        bullet.mirrored = mirrored;
                        if (bullet.mirrored) {
                            bullet.posX = (posX - 5120);
                        } else {
                            bullet.posX = (posX + 5120);
                        }

                        bullet.velX = 0;
                        bullet.posY = (posY + (hitTop << 10) + 40960);
                        bullet.setState(26);
                        bullet.gravity = 0;
                        bullet.airMode = 0;
                    }
                }

                // At frame 7 the beam starts 13 px ahead of the fighter, moving 10 px per tick in
                // the facing direction, hitTop pixels plus 25 px below posY.
                if (frame == 7) {
                    if (mirrored) {
                        projX = (posX - 13312);
                        projVelocity = -10240;
                    } else {
                        projX = (posX + 13312);
                        projVelocity = 10240;
                    }

                    projY = posY + (hitTop << 10) + 25600;
                    projectileMoving = 1;
                    projectileActive = 1;
                }

                if (isFrameEnded()) {
                    setAction(0, false);
                    setSubState(9);
                }
                break;

            case 8:
                // The burst is spawned at frame 4, and secondWave is set so later phase 2 plans
                // roll a choice.
                if (frame == 4) {
                    burstCount = 3;
                    for (int slot = 0; slot < burstCount; slot++) {
                        Actor actor = world.spawnSprite(35, -1);
                        if (actor != null) {
                            actor.reset();
                            // (slot - 1) * 20 px places the three actors 20 px left of the
                            // fighter, on it, and 20 px right of it.
                            actor.posX = (posX + (slot - 1) * 20480);
                            actor.posY = posY;
                            actor.summonedBy = (2);
                            ((MonsterSprite) actor).setSpawnSource(spawnId, 2);
                            actor.setClampToView(true);
                        }
                    }
                    secondWave = 1;
                }
                if (isFrameEnded()) {
                    setAction(0, false);
                    setSubState(9);
                }
                break;

            case 9:
                // pauseTimer is shared with subState 12, which leaves it at 5. A wait started from
                // there lasts 6 ticks, and later ones last 21.
                pauseTimer--;
                if (pauseTimer < 0) {
                    planAttack();
                    setAction(ANIM_START, true);
                    setSubState(1);
                    pauseTimer = 20;
                }
                break;

            case 10:
                switch (subStep) {
                    default:
                        break;

                    case 0:
                        cooldown = 20;
                        // blinkTimer starts at the same 20 as cooldown when recovery begins.
                        blinkTimer = 20;
                        setAction(0, true);
                        subStep++;
                        break;

                    case 1:
                        // With the extra decrement at the top of update, 20 reaches 0 after
                        // 10 ticks and -1 on the 11th. Only then does it replan.
                        cooldown--;
                        if (cooldown < 0) {
                            planAttack();
                            setAction(ANIM_START, true);
                            setSubState(1);
                            subStep = 0;
                        }
                        break;
                }
                break;

            case 11:
                // Phase 3 entry, called through onEvent(0, 11): one tick here starts the windup,
                // then subState 12 waits out pauseTimer before the first charge.
                setSubState(12);
                setAction(ANIM_WINDUP, false);
                break;

            case 12:
                pauseTimer--;
                if (pauseTimer < 0) {
                    setAction(ANIM_RECOVER, false);
                    setSubState(13);
                    pauseTimer = 5;
                }
                break;

            case 13:
                // ANIM_READY equals ANIM_CHARGE, so this also ends the hit animation set by
                // onStruck or attack in phase 3 and switches to the charge animation.
                if (stateIndex == ANIM_READY && isFrameEnded()) {
                    setState(ANIM_RECOVER | stateFlags);
                }

                // Charges at 10 px per tick in its facing direction until onHitLeftWall or
                // onHitRightWall moves it to subState 15.
                if (mirrored) {
                    velX = -10240;
                } else {
                    velX = 10240;
                }
                break;

            case 14:
                // sideShotFired limits the shot to one per attack. The state ends only when the
                // public finished flag is set to 1.
                if (frame == 2 && sideShotFired == 0) {
                    spawnSideShot();
                    sideShotFired = 1;
                }

                if (finished == 1) {
                    setAction(0, false);
                    setSubState(9);
                    finished = 0;
                    sideShotFired = 0;
                }
                break;

            case 15:
                switch (subStep) {
                    case 0:
                        // Climbs at 10 px per tick. stopMoving and onHitCeiling reverse velY in
                        // this subState, so the fighter comes back down.
                        velY = -10240;
                        subStep++;
                        break;

                    case 1:
                        if (stateIndex == ANIM_READY && isFrameEnded()) {
                            setState(ANIM_TURN | stateFlags);
                        }
                        // Side shots are fired during the climb whenever the animation is on frame
                        // 3; nothing in this case limits how many ticks that takes.
                        if (frame == 3) {
                            spawnSideShot();
                        }
                        climbTimer--;
                        // It needs both the 31-tick timer and posY within 10 px above groundY, or
                        // below it.
                        if (climbTimer < 0 && posY + 10240 > groundY) {
                            subStep++;
                            climbTimer = 30;
                            setAction(ANIM_WINDUP, false);
                        }
                        break;

                    case 2:
                        // Holds its height while hovering.
                        velY = 0;
                        if (stateIndex == ANIM_READY && isFrameEnded()) {
                            setState(ANIM_TURN | stateFlags);
                        }
                        // It hovers for 21 ticks, then charges again with subStep cleared for
                        // the next climb.
                        hoverTimer--;
                        if (hoverTimer < 0) {
                            setAction(ANIM_RECOVER, false);
                            setSubState(13);
                            hoverTimer = 20;
                            subStep = 0;
                        }
                        break;
                }
                break;

            case 17:
            case 19:
                // Post-hit stagger for phases 1 and 2; in phase 3 this case does nothing.
                switch (fightPhase) {
                    default:
                        break;

                    case 1:
                    case 2:
                        velY = 0;
                        // Horizontal drift stops on landing or while carried, and vertical motion
                        // is held at 0 throughout.
                        if (atRest || carried) {
                            velX = 0;
                        }
                        if (isFrameEnded()) {
                            velX = 0;
                            velY = 0;
                            groundHitCount = 0;
                            // Both phases replan the same way once the hit animation ends.
                            switch (fightPhase) {
                                case 1:
                                    planAttack();
                                    setAction(ANIM_START, true);
                                    setSubState(1);
                                    break;

                                case 2:
                                    planAttack();
                                    setAction(ANIM_START, true);
                                    setSubState(1);
                                    break;
                            }
                        }
                        break;
                }
                break;

            case 18:
                // Once defeated, the fighter stops, halts the view's scrolling and releases the
                // player from the view clamp.
                setAction(ANIM_DEFEAT, false);
                velX = 0;
                velY = 0;
                (world.getView()).stopMoving();
                StageManager.getPlayer().setClampToView(false);
                // onLeave and the loot drop wait for blinkTimer to read 0; subState 21 sets it to
                // defeatBlinkTicks before entering this case.
                if (blinkTimer == 0) {
                    onLeave();
                    dropLoot(-1, lootComboMin, lootComboMax);
                }
                break;

            case 20:
                if (fightPhase == 1) {
                    updateLeap(ANIM_FLY_A, ANIM_FLY_B, ANIM_FLY_C);
                } else {
                    updateLeap(ANIM_FLY_D, ANIM_FLY_E, ANIM_FLY_F);
                }
                break;

            case 21:
                updateComboDropFlag();
                // It waits out startDefeat's 10-tick wait and for ground or carrier before the
                // defeat effect.
                if (isWaitOver() && (atRest || carried)) {
                    velX = 0;
                    // lootComboMax takes world.peakCombo and is handed to dropLoot in subState 18.
                    lootComboMax = world.peakCombo;
                    // The effect is cast to Missile, placed on the fighter and started in state 1,
                    // with this fighter as its target.
                    Missile effect = (Missile) world.spawnSprite(80, -1);
                    if (effect != null) {
                        effect.posX = (posX);
                        effect.posY = (posY);
                        effect.setState(1);
                        effect.target = this;
                    }
                    blinkTimer = FighterBase.defeatBlinkTicks;
                    setSubState(18);
                }
                break;
        }

        // Move the beam, drop it once off screen and check it against the player.
        if (projectileMoving == 1) {
            projX += projVelocity;
            if (projVelocity < 0) {
                // projEndX trails 20 px behind the head, opposite to travel. A right-moving beam
                // has projEndX below projX, which is what the projX > projEndX tests below use to
                // tell direction.
                projEndX = (projX + 20480);
            } else {
                projEndX = (projX - 20480);
            }

            // A right-moving beam is dropped when its head is left of the view or its tail is more
            // than 320 px right of it; the left-moving branch swaps the ends. Example moving right
            // with scrollX 0: projX 345 px and projEndX 325 px leave the tail past 320, so the
            // beam is dropped.
            if (projX > projEndX) {
                if ((projX >> 10) - (world.getView().scrollX >> 10) < 0 || (projEndX >> 10) - (world.getView().scrollX >>
                                                                                               10) > 320) {
                    projectileActive = 0;
                    projectileMoving = 0;
                }
            } else if ((projEndX >> 10) - (world.getView().scrollX >> 10) < 0 || (projX >> 10) - (world.getView().scrollX >>
                                                                                                 10) > 320) {
                projectileActive = 0;
                projectileMoving = 0;
            }

            if (projX > projEndX) {
                // The hit box spans from tail to head horizontally, and from 6 px above projY down
                // to projY.
                if (StageManager.getPlayer().overlapsRect(projEndX >> 10, (projY >> 10) - 6, projX >> 10, projY >> 10)) {
                    projectileActive = 0;
                    projectileMoving = 0;
                    // The direction flag is true when the fighter is not mirrored, which is when
                    // the beam travels right.
                    StageManager.getPlayer().attack(920, !mirrored ? true : false);
                    Missile effect = (Missile) world.spawnSprite(80, -1);
                    if (effect != null) {
                        // projX - 10 px is the midpoint of the 20 px beam, where the impact effect
                        // appears; the left-moving branch uses projX + 10 px for the same point.
                        effect.posX = (projX - 10240);
                        effect.posY = (projY);
                        effect.setState(3);
                        effect.target = this;
                    }
                }
            } else if (StageManager.getPlayer().overlapsRect(projX >> 10, (projY >> 10) - 6, projEndX >> 10, projY >> 10)) {
                projectileActive = 0;
                projectileMoving = 0;
                StageManager.getPlayer().attack(920, mirrored ? false : true);
                Missile effect = (Missile) world.spawnSprite(80, -1);
                if (effect != null) {
                    effect.posX = (projX + 10240);
                    effect.posY = (projY);
                    effect.setState(3);
                    effect.target = this;
                }
            }
        }
    }

    @Override
    protected final void activate() {
        // subState 0 reads this on its next tick and starts the first attack cycle.
        triggered = 1;
    }

    @Override
    protected final void onHitRightWall() {
        // Only a rightward charge turns here: facing flips, TURN plays and subState 15 starts the
        // climb. onHitLeftWall mirrors this for leftward charges.
        if (subState == 13 && velX > 0) {
            velX = 0;
            mirrored = !mirrored;
            setAction(ANIM_TURN, false);
            setSubState(15);
        }
    }

    @Override
    protected final void onHitLeftWall() {
        if (subState == 13 && velX < 0) {
            velX = 0;
            mirrored = !mirrored;
            setAction(ANIM_TURN, false);
            setSubState(15);
        }
    }

    @Override
    public final void onHitCeiling() {
        // As in stopMoving, subState 15 reverses velY so the climb turns into a descent; other
        // subStates call the base stopMoving.
        switch (subState) {
            case 15:
                velY = -velY;
                break;

            default:
                super.stopMoving();
                break;
        }
    }
}
