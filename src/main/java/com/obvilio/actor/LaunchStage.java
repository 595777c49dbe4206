/*
 * A fighter actor whose update method runs a per-frame state machine keyed by subState, with
 * subStep as the step inside the current state. It starts in a talk state after load, goes idle
 * once onEvent arrives, and walks and swings at the player when in reach. A hit that doesn't kill
 * it leads to a summon of one of three shot types, then a flight to a hover point near the top
 * centre of the view. From there it sweeps a beam across the screen, then drops a fan of three
 * lines to the ground, falls back and idles. Update and render share the beam fields: update moves
 * the beam ends and render computes the fan end points that the next update's hit test reads.
 */
package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.GameView;
import com.obvilio.engine.Sprite;

final public class LaunchStage
                extends FighterBase {

        /**
         * Index into summonTypes for the next summon, moved on by one, mod 3, each time a summon
         * finishes.
         */
        private int summonIndex;

        private int[] summonTypes;

        /**
         * Dialog opened from subState 11, read from data[7] in load.
         */
        private int dialogId;

        /**
         * World pixel row of the ground, snapped in load; the beam code subtracts scrollY >> 10 to
         * turn it into a screen row.
         */
        private int groundY;

        /**
         * Screen pixel origin of the beam, taken 35 px above the actor in the first beam step.
         */
        private int startX;

        private int startY;

        /**
         * Moving end of the beam in screen pixels; it is swept along x and later dropped along y.
         */
        private int endX;

        private int endY;

        /**
         * Three fan end points (x, y) in screen pixels. Render writes them in beam steps 4 to 6,
         * and update's hit test reads them on the following frame.
         */
        private int[][] trailPoints;

        private int triggered;

        /**
         * Part index of the animated beam tip, advanced by one each time a max-power line is
         * drawn.
         */
        private int dotPhase;

        /**
         * Counts plays of the swing action, so a swing plays twice before going idle.
         */
        private int stepCount;

        /**
         * Hover target in fixed-point world units (pixels << 10), set when the flight starts.
         */
        private int hoverX;

        private int hoverY;

        /**
         * Per-frame growth of endY while the fan drops; it rises by 20 each frame.
         */
        private int dropSpeed;

        /**
         * Reset to 0 when a beam starts and raised by one when the sweep reaches the right edge.
         */
        private int loopCount;

        /**
         * While true, render draws the beam for the current beam step.
         */
        private boolean drawTrail;

        public LaunchStage(int typeId, Sprite sprite){
            super(typeId, sprite);
            // summonIndex walks these in order, one per volley, wrapping after the third.
            this.summonTypes = (new int[] {32, 35, 40});
            // Three rows of (x, y); with three points the fan spacing divides 320 by length - 1 =
            // 2, giving 160 px steps.
            this.trailPoints = new int[3][2];
        }

        /**
         * Entered after a stagger ends; stops sideways motion so the summon plays in place.
         */
        private void startSummon() {
            this.setSubState(2);
            this.velX = 0;
        }

        /**
         * The subState check calls grantReward once even if the actor is hit again while already
         * dying. The state keeps the stateFlags bits and sets the low bits to 0xD.
         */
        private void startDefeat() {
            if(this.subState != 12) {
                this.setSubState(12);
                this.grantReward();
            }
            this.setWaitTime(8);
            this.setState(this.stateFlags | 0xD);
        }

        /**
         * Draws a beam thick at the far end: a white centre line, then lines fanned out at the end
         * point by up to 4 px, or 6 px at max power. The outer colour is drawn first and the inner
         * ones last, so inner ones lie on top where lines overlap.
         */
        private void drawAimLine(Graphics g, int x1, int y1, int x2, int y2, boolean maxPower) {
            // steep lines are thickened sideways, flat ones vertically
            if(Math.abs(y2 - y1) > Math.abs(x2 - x1)) {
                g.setColor(0xFFFFFF);
                g.drawLine(x1, y1, x2, y2);
                if(maxPower) {
                    g.setColor(16713728);
                    g.drawLine(x1, y1, x2 - 6, y2);
                    g.drawLine(x1, y1, x2 + 6, y2);
                    g.drawLine(x1, y1, x2 - 5, y2);
                    g.drawLine(x1, y1, x2 + 5, y2);
                }
                g.setColor(16737024);
                g.drawLine(x1, y1, x2 - 3, y2);
                g.drawLine(x1, y1, x2 + 3, y2);
                g.drawLine(x1, y1, x2 - 4, y2);
                g.drawLine(x1, y1, x2 + 4, y2);
                g.setColor(16755968);
                g.drawLine(x1, y1, x2 - 2, y2);
                g.drawLine(x1, y1, x2 + 2, y2);
                g.drawLine(x1, y1, x2 - 1, y2);
                g.drawLine(x1, y1, x2 + 1, y2);
            } else {
                g.setColor(0xFFFFFF);
                g.drawLine(x1, y1, x2, y2);
                if(maxPower) {
                    g.setColor(16713728);
                    g.drawLine(x1, y1, x2, y2 - 6);
                    g.drawLine(x1, y1, x2, y2 + 6);
                    g.drawLine(x1, y1, x2, y2 - 5);
                    g.drawLine(x1, y1, x2, y2 + 5);
                }
                g.setColor(16737024);
                g.drawLine(x1, y1, x2, y2 - 3);
                g.drawLine(x1, y1, x2, y2 + 3);
                g.drawLine(x1, y1, x2, y2 - 4);
                g.drawLine(x1, y1, x2, y2 + 4);
                g.setColor(16755968);
                g.drawLine(x1, y1, x2, y2 - 2);
                g.drawLine(x1, y1, x2, y2 + 2);
                g.drawLine(x1, y1, x2, y2 - 1);
                g.drawLine(x1, y1, x2, y2 + 1);
            }
            if(maxPower) {
                // Tip sprite is drawn 4 px below the end point; dotPhase wraps at the part count
                // of part 27 so the animation loops.
                Sprite.get(80).drawFrame(g, x2, y2 + 4, 27, this.dotPhase, 0);
                this.dotPhase = (this.dotPhase + 1) % Sprite.get(80).getPartCount(27);
            }
        }

        /**
         * Case 0 has no break and falls into case 1, so the overlap test already runs on the setup
         * frame. Action 5 hits with 575 and any other action with 600, both aimed away from this
         * actor's facing. The player is hit on every frame of overlap. After the second play ends,
         * the actor returns to idle with a 10-frame wait.
         */
        private void updateSwing(int action) {
            switch(this.subStep) {
            case 0: {
                this.setAction(action, true);
                this.stepCount = 0;
                this.subStep++;
            }
            case 1: {
                if(action == 5) {
                    if(this.overlaps(StageManager.getPlayer(), 1)) {
                        StageManager.getPlayer().attack(575, !this.mirrored);
                    }
                } else {
                    if(this.overlaps(StageManager.getPlayer(), 1)) {
                        StageManager.getPlayer().attack(600, !this.mirrored);
                    }
                }
                if(this.isFrameEnded()) {
                    if(++this.stepCount < 2) {
                        this.setAction(action, false);
                        return;
                    }
                    this.setSubState(0);
                    this.setAction(0, true);
                    this.setWaitTime(10);
                    return;
                }
            }
            }
        }

        @Override
        protected final boolean isHittable() {
            // Immune while summoning (2), flying to the hover point (3), falling back (7) and in
            // the talk state (11); the beam state 4 can be hit.
            return subState != 2 && subState != 3 && subState != 7 && subState != 11;
        }

        @Override
        protected final void attack(int hitMode, int x, int y, int hitType) {
            // hitMode in this method is the parameter, not the field subState that isHittable and
            // setSubState use.
            if(isHittable()) {
                this.applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());
                // At zero or below the actor dies no matter where the hero stands, since both
                // branches call startDefeat.
                if(this.hitPoints <= 0) {
                    if(this.getHero().posX < this.posX) {
                        this.startDefeat();
                    } else {
                        this.startDefeat();
                    }
                } else {
                    // State 11 keeps its pose when hit. For other states, hitMode 1 always uses
                    // state 8, and any other mode uses 9 only when updateHitState returns true.
                    if(this.stateIndex != 11) {
                        switch(hitMode) {
                        case 1: {
                            this.updateHitState(hitType);
                            this.setState(this.stateFlags | 8);
                            break;
                        }
                        default: {
                            if(this.updateHitState(hitType)) {
                                this.setState(this.stateFlags | 9);
                                break;
                            }
                            this.setState(this.stateFlags | 8);
                            break;
                        }
                        }
                    }
                    // Every hit that doesn't kill sends the actor to subState 8, whose end starts
                    // a summon.
                    this.setSubState(8);
                    this.velX = 0;
                }
            }
        }

        @Override
        protected final void beginAttack() {
            // Exactly zero hit points still passes, so this also reacts at zero.
            if(isHittable() && this.hitPoints >= 0) {
                if(this.stateIndex != 8) {
                    this.setState(this.stateFlags | 8);
                }
                this.setSubState(8);
            }
        }

        @Override
        protected final void onStall() {
            // Only the walking state turns around: it flips facing and speed and restarts the walk
            // action; stalls in other states are ignored.
            switch(this.subState) {
            case 1: {
                this.mirrored = !this.mirrored;
                this.velX = -this.velX;
                this.setAction(this.stateIndex, false);
                return; }
            }
        }

        @Override
        protected final void onHitLeftWall() {
            this.onStall();
        }

        @Override
        protected final void onHitRightWall() {
            this.onStall();
        }

        @Override
        protected final void activate() {
            // Doesn't change subState, so an actor still in load's talk state 11 keeps waiting
            // there.
            this.triggered = 1;
            this.setClampToView(true);
        }

        @Override
        public final void onStruck() {
            Hero player = StageManager.getPlayer();
            if(!this.isDefeated()) {
                // When isDefeated fails, the player's current attack is applied and the actor
                // staggers in state 11.
                this.applyDamage(player.rollDamage(), player.computePower());
                // Enters state 11 with the stateFlags bits kept.
                this.setState(this.stateFlags | 0xB);
                this.velX = 0;
                this.setSubState(8);
            }
        }        

        @Override
        public final void update() {
            // subStep is the step within the current frame, and step 0 does the setup once. In
            // frames 0 and 1, any step past 1 skips the rest of the frame.
            stateSwitch:
            switch(this.subState) {
            case 0: {
                switch(this.subStep) {
                case 0: {
                    this.setAction(0, true);
                    this.subStep++;
                    break;
                }
                case 1: {
                    break;
                }
                default: {
                    break stateSwitch;
                }
                }
                // triggered is set only by activate and onEvent; until then the actor stays in
                // frame 0.
                if(this.triggered == 1 && this.isWaitOver()) {
                    this.setSubState(1);
                    break;
                }
                break;
            }
            // Walks at 640 << 3 = 5120 per frame. Each swing probe leads to the state that plays
            // that same action: probe 5 leads to subState 6, which swings action 5, and probe 6
            // leads to subState 5, which swings action 6.
            case 1: {
                switch(this.subStep) {
                case 0: {
                    this.setAction(2, true);
                    this.setSpeedX(640 << 3);
                    this.subStep++;
                    break;
                }
                case 1: {
                    break;
                }
                default: {
                    break stateSwitch;
                }
                }
                if(this.frameHitsPlayer(5, 3, 3)) {
                    this.setSubState(6);
                    this.velX = 0;
                    break;
                }
                if(this.frameHitsPlayer(6, 3, 3)) {
                    this.setSubState(5);
                    this.velX = 0;
                    break;
                }
                break;
            }
            // Plays action 1, spawns the shot at the end of the first play, replays action 1, and
            // at the end of the second play moves on to the flight. subStep is raised before the
            // spawn, so a failed spawn still reaches step 2.
            case 2: {
                switch(this.subStep) {
                case 0: {
                    this.setAction(1, true);
                    this.subStep++;
                    break;
                }
                case 1: {
                    if(this.isFrameEnded()) {
                        this.subStep++;
                        int summonType = this.summonTypes[this.summonIndex];
                        Actor minion = world.spawnSprite(summonType, -1);
                        // With no free slot no shot is spawned, and the actor, which only the
                        // shot's death shows again, stays shown.
                        if(minion == null) {
                            break;
                        }
                        this.initialized = false;
                        minion.hitVariant = 4;
                        minion.reset();
                        minion.summonedBy = 1;
                        minion.posX = this.posX;
                        minion.posY = this.posY;
                        minion.mirrored = this.mirrored;
                        if(this.mirrored) {
                            // The shot takes this actor's state index; when mirrored the top bit
                            // is set, the same form launch uses for hits from the left.
                            minion.setState(this.stateIndex | Integer.MIN_VALUE);
                        } else {
                            minion.setState(this.stateIndex);
                        }
                        // Type 40 is linked as a Missile and the other shot types as a
                        // MonsterSprite, so any entry in summonTypes must fit one of these casts.
                        if(summonType == 40) {
                            ((Missile)minion).linkTo(this.spawnId, 1);
                        } else {
                            ((MonsterSprite)minion).setSpawnSource(this.spawnId, 1);
                        }
                        minion.setClampToView(true);
                        this.setAction(1, true);
                        break;
                    }
                    break;
                }
                case 2: {
                    if(this.isFrameEnded()) {
                        this.setSubState(3);
                        // summonIndex goes 0, 1, 2, 0, so shots 32, 35 and 40 come in turn.
                        this.summonIndex = (this.summonIndex + 1) % 3;
                        break;
                    }
                    break;
                }
                }
                break;
            }
            case 3: {
                switch(this.subStep) {
                case 0: {
                    GameView view = stage.canvas;
                    // Target is 160 px right of the view's left edge and (20 - hitTop) px below
                    // its top; for example, hitTop -40 gives 60 px. Velocity is a tenth of the
                    // gap, so the trip takes about ten frames.
                    this.hoverX = view.scrollX + (160 << 10);
                    this.hoverY = view.scrollY + (-this.hitTop + 20 << 10);
                    this.velY = (this.hoverY - this.posY) / 10;
                    this.velX = (this.hoverX - this.posX) / 10;
                    // Zero sideways speed counts as mirrored, which the step-2 clamp then treats
                    // as moving left.
                    if(this.velX > 0) {
                        this.mirrored = false;
                    } else {
                        this.mirrored = true;
                    }
                    this.setAction(3, false);
                    this.gravity = 0;
                    this.setWaitTime(1);
                    this.subStep++;
                    break;
                }
                case 1: {
                    this.gravity = 0;
                    if(this.isWaitOver()) {
                        this.setAction(4, false);
                        this.subStep++;
                        break;
                    }
                    break;
                }
                case 2: {
                    this.gravity = 0;
                    // Each axis is clamped so the last move lands on the target. The y test
                    // assumes the actor rises to the hover row. The step moves on only once both
                    // axes are reached.
                    if(this.posY + this.velY <= this.hoverY) {
                        this.velY = this.hoverY - this.posY;
                    }
                    if(this.mirrored) {
                        if(this.posX + this.velX <= this.hoverX) {
                            this.velX = this.hoverX - this.posX;
                        }
                        if(this.posY + this.velY <= this.hoverY && this.posX + this.velX <= this.hoverX) {
                          this.subStep++;
                        }
                        break;
                    }
                    if(this.posX + this.velX >= this.hoverX) {
                        this.velX = this.hoverX - this.posX;
                    }
                    if(this.posY + this.velY <= this.hoverY && this.posX + this.velX >= this.hoverX) {
                        this.subStep++;
                        break;
                    }
                    break;
                }
                // Holds still with gravity off and starts the beam state.
                case 3: {
                    this.velX = 0;
                    this.velY = 0;
                    this.gravity = 0;
                    this.setAction(7, false);
                    this.setSubState(4);
                    break;
                }
                }
                break;
            }
            case 4: {
                // Gravity is cleared every frame so the actor hangs at the hover point. The first
                // switch tests hits with the line positions from the previous frame, before the
                // second switch moves the lines.
                this.gravity = 0;
                // hit the player when a beam line crosses the player's box
                switch(this.subStep) {
                case 1:
                case 2: {
                    GameView view = stage.canvas;
                    // The test needs the line's end below its origin; this also keeps the slope
                    // division off zero.
                    if(endY > startY) {
                        int playerLeft =
                                        (StageManager.getPlayer().posX >> 10) + StageManager.getPlayer().hitLeft - (view.scrollX >> 10);
                        int playerRight =
                                        (StageManager.getPlayer().posX >> 10) + StageManager.getPlayer().hitRight - (view.scrollX >> 10);
                        int playerTop =
                                        (StageManager.getPlayer().posY >> 10) + StageManager.getPlayer().hitTop - (view.scrollY >> 10);
                        int playerBottom =
                                        (StageManager.getPlayer().posY >> 10) + StageManager.getPlayer().hitBottom - (view.scrollY >> 10);
                        // Slope of the beam in 1/1024 px of x per px of y; topCrossX and
                        // bottomCrossX are the beam's x at the player's top and bottom rows. For
                        // example, with start (160,40) and end (260,240) the slope is 512, and at
                        // row 140 the beam is at x 210.
                        int slope = (endX - startX << 10) / (endY - startY);
                        int topCrossX = startX - ((startY - playerTop) * slope >> 10);
                        int bottomCrossX = startX - ((startY - playerBottom) * slope >> 10);
                        // Skipped when the player's box is wholly left or wholly right of the beam
                        // on both its top and bottom rows; any other case counts as crossing and
                        // hits with 610.
                        if(playerLeft > topCrossX && playerRight > topCrossX && playerLeft > bottomCrossX && playerRight > bottomCrossX || playerLeft < topCrossX && playerRight < topCrossX && playerLeft < bottomCrossX && playerRight < bottomCrossX) {
                            break;
                        }
                        StageManager.getPlayer().attack(610, StageManager.getPlayer().mirrored);
                    }
                    break;
                }
                case 4:
                case 5:
                case 6: {
                    // Each of the three fan lines is tested apart, so a player crossing several
                    // lines is hit once per line in a frame.
                    for(int i = 0; i < this.trailPoints.length; ++i) {
                        int lineEndX = this.trailPoints[i][0];
                        int lineEndY = this.trailPoints[i][1];
                        GameView view = stage.canvas;
                        if(lineEndY > startY) {
                            int playerLeft =
                                            (StageManager.getPlayer().posX >> 10) + StageManager.getPlayer().hitLeft - (view.scrollX >> 10);
                            int playerRight =
                                            (StageManager.getPlayer().posX >> 10) + StageManager.getPlayer().hitRight - (view.scrollX >> 10);
                            int playerTop =
                                            (StageManager.getPlayer().posY >> 10) + StageManager.getPlayer().hitTop - (view.scrollY >> 10);
                            int playerBottom =
                                            (StageManager.getPlayer().posY >> 10) + StageManager.getPlayer().hitBottom - (view.scrollY >> 10);
                            int slope = (lineEndX - startX << 10) / (lineEndY - startY);
                            int topCrossX = startX - ((startY - playerTop) * slope >> 10);
                            int bottomCrossX = startX - ((startY - playerBottom) * slope >> 10);
                            if(playerLeft > topCrossX && playerRight > topCrossX && playerLeft > bottomCrossX && playerRight > bottomCrossX || playerLeft < topCrossX && playerRight < topCrossX && playerLeft < bottomCrossX && playerRight < bottomCrossX) {
                                continue;
                            }
                            StageManager.getPlayer().attack(620, StageManager.getPlayer().mirrored);
                        }
                    }
                    break;
                }
                }
                switch(this.subStep) {
                // Coordinates are turned from world fixed point into screen pixels: the origin is
                // above the actor, and the end starts at the screen's left edge on the ground row.
                case 0: {
                    this.drawTrail = true;
                    this.loopCount = 0;
                    GameView gameView = stage.canvas;
                    this.startX = (this.posX >> 10) - (gameView.scrollX >> 10);
                    this.startY = (this.posY >> 10) - (gameView.scrollY >> 10) - 35;
                    this.endY = this.groundY - (gameView.scrollY >> 10);
                    this.endX = 0;
                    this.subStep++;
                    break;
                }
                case 1: {
                    // Sweeps right 10 px per frame: from 0 it passes 320 at 330 after 33 frames,
                    // then returns 10 px per frame until it passes below 0 at -10, then waits 4
                    // frames.
                    this.endX += 10;
                    if(this.endX > 320) {
                        this.subStep++;
                        ++this.loopCount;
                        break;
                    }
                    break;
                }
                case 2: {
                    this.endX -= 10;
                    if(this.endX < 0) {
                        this.subStep++;
                        this.setWaitTime(4);
                        break;
                    }
                    break;
                }
                case 3: {
                    if(this.isWaitOver()) {
                        this.subStep++;
                        // All line ends collapse to the origin row, ready for the fan to drop.
                        this.endX = 0;
                        this.endY = this.startY;
                        this.dropSpeed = 10;
                        break;
                    }
                    break;
                }
                case 4: {
                    // Drop grows 10, 30, 50, 70 px on successive frames. For example, with start
                    // row 40 and ground row 200, endY goes 50, 80, 130, 200 and stops on the
                    // fourth frame, clamped to the ground row.
                    this.endY += this.dropSpeed;
                    this.dropSpeed += 20;
                    if(this.endY >= this.groundY - (world.getView().scrollY >> 10)) {
                        this.endY = this.groundY - (world.getView().scrollY >> 10);
                        this.subStep++;
                        break;
                    }
                    break;
                }
                case 5: {
                    // Holds the fan on the ground for two frames, then hides the beam and falls
                    // back.
                    this.setWaitTime(2);
                    this.subStep++;
                    break;
                }
                case 6: {
                    if(this.isWaitOver()) {
                        this.drawTrail = false;
                        this.setSubState(7);
                        break;
                    }
                    break;
                }
                }
                break;
            }
            case 5: {
                this.updateSwing(6);
                break;
            }
            case 6: {
                this.updateSwing(5);
                break;
            }
            // Falls with starting velY 8192 and gravity 5120 until atRest, then idles.
            case 7: {
                switch(this.subStep) {
                case 0: {
                    this.setAction(4, true);
                    this.velY = 8192;
                    this.gravity = 640 << 3;
                    this.subStep++;
                    break;
                }
                case 1: {
                    if(this.atRest) {
                        this.setAction(0, true);
                        this.setSubState(0);
                        break;
                    }
                    break;
                }
                }
                break;
            }
            case 8: {
                // Sideways motion stops only on the ground or when carried, so an airborne hurt
                // actor keeps drifting until it lands.
                if(this.atRest | this.carried) {
                    this.velX = 0;
                }
                if(this.isFrameEnded() && (this.atRest | this.carried)) {
                    this.startSummon();
                    break;
                }
                break;
            }
            case 9: {
                // Launch chain: states 11 and 13 move to 14 when their animation ends. State 14
                // moves to 15 on landing and spawns effect 80 aimed at this actor. When 15 ends, a
                // summon starts.
                switch(this.stateIndex) {
                case 14: {
                    if(this.atRest | this.carried) {
                        this.velX = 0;
                        this.setState(this.stateFlags | 0xF);
                        Missile effect = (Missile)world.spawnSprite(80, -1);
                        if(effect == null) {
                            break;
                        }
                        effect.posX = this.posX;
                        effect.posY = this.posY;
                        effect.setState(1);
                        effect.target = this;
                        break;
                    }
                    break;
                }
                case 11:
                case 13: {
                    if(this.isFrameEnded()) {
                        this.setState(this.stateFlags | 0xE);
                        break;
                    }
                    break;
                }
                case 15: {
                    this.velX = 0;
                    if(this.isFrameEnded()) {
                        this.startSummon();
                        break;
                    }
                    break;
                }
                }
                break;
            }
            case 10: {
                this.velX = 0;
                // The actor leaves only once blinkTimer, set from defeatBlinkTicks on entering this
                // frame, is 0.
                if(this.blinkTimer == 0) {
                    // On leaving, drops loot across the combo range set in state 12, stops the
                    // view's movement and frees the player from view clamping.
                    this.onLeave();
                    this.dropLoot(-1, this.lootComboMin, this.lootComboMax);
                    world.getView().stopMoving();
                    StageManager.getPlayer().setClampToView(false);
                    break;
                }
                break;
            }
            case 11: {
                this.velX = 0;
                this.setAction(this.stateIndex, true);
                final Hero player = StageManager.getPlayer();
                // This reacts only to key code 16 while the player overlaps. The keys are cleared
                // even when the player is not idle, but only an idle player opens the dialog dialogId.
                if(this.overlaps(player, 0) && stage.canvas.getLastKey() == 16) {
                    if(player.isIdle()) {
                        world.openDialog(this.dialogId);
                    }
                    stage.canvas.clearLastKey();
                    stage.canvas.resetKeys();
                    break;
                }
                break;
            }
            case 12: {
                // Both checks are called every frame because & doesn't short-circuit. Once the
                // animation has ended but the wait hasn't, the last part is held until the wait
                // runs out.
                this.updateComboDropFlag();
                if(this.isFrameEnded() & this.isWaitOver()) {
                    this.setSubState(10);
                    this.setAction(14, false);
                    // The peak combo reached becomes the top of the loot combo range used in state
                    // 10.
                    this.lootComboMax = world.peakCombo;
                    this.blinkTimer = defeatBlinkTicks;
                    this.velX = 0;
                    this.velY = 0;
                    break;
                }
                if(this.isFrameEnded()) {
                    this.frame = this.sprite.getPartCount(this.stateIndex) - 1;
                    break;
                }
                break;
            }
            }
        }

        @Override
        public final boolean load(byte[] data) {
            // Base load runs first, then these fixed settings override it. The actor starts in
            // talk state 11, not triggered, with 2000 hit points.
            super.load(data);
            this.stepMode = 0;
            this.phase = 1;
            this.airMode = 1;
            this.groundMode = 1;
            this.gravity = this.fallAccel;
            this.subStep = 0;
            this.triggered = 0;
            this.setClampToView(true);
            this.setSubState(11);
            this.faceRight();
            // data[7] is a signed byte, so stored values above 127 come back negative.
            this.dialogId = data[7];
            this.drawTrail = false;
            this.hitPoints = 2000;
            this.maxHitPoints = this.hitPoints;
            this.summonIndex = 0;
            // ground line snapped to a 16 pixel grid
            this.groundY = (this.posY >> 10) / 16 << 4;
            return true;
        }

        @Override
        public final void launch(boolean fromLeft, int pushX, int pushY) {
            this.applyDamage(StageManager.getPlayer().rollDamage(), StageManager.getPlayer().computePower());
            // As in attack, both branches call startDefeat.
            if(hitPoints <= 0) {
                if(this.getHero().posX < this.posX) {
                    this.startDefeat();
                } else {
                    this.startDefeat();
                }
            } else {
                // Enters the launch handling of subState 9 with the given upward or downward push.
                this.setSubState(9);
                this.velY = pushY;
                if(fromLeft) {
                    if(this.stateIndex != 11) {
                        // These values are Integer.MIN_VALUE + 13 and Integer.MIN_VALUE + 11, that
                        // is states 13 and 11 with the top bit set, as for a mirrored shot. States
                        // 11 and 13 are the ones that state 9 chains on from.
                        this.setState(-2147483635);
                    } else {
                        this.setState(-2147483637);
                    }
                    // A zero push leaves the current sideways speed as it is.
                    if(pushX != 0) {
                        this.velX = pushX;
                    }
                } else {
                    if(this.stateIndex != 11) {
                        this.setState(13);
                    } else {
                        this.setState(11);
                    }
                    if(pushX != 0) {
                        this.velX = -pushX;
                    }
                }
            }
        }
        
        @Override
        public final void render(Graphics g, int cameraX, int cameraY) {
            super.render(g, cameraX, cameraY);
            if(this.drawTrail) {
                // All beam coordinates are screen pixels, so drawing is clipped to the 320 by 240
                // screen.
                g.setClip(0, 0, 320, 240);
                switch(this.subStep) {
                case 1:
                case 2: {
                    this.drawAimLine(g, this.startX, this.startY, this.endX, this.endY, true);
                    break;
                }
                case 4: {
                    int i = 0;
                    while(i < this.trailPoints.length) {
                        // With three points the spread is (1 - i) * 160 px, scaled by how far the
                        // drop has gone. Halfway down, point 0 ends 80 px left of the origin; at
                        // the ground the ends are origin - 160, origin and origin + 160. These
                        // points feed update's hit test on the next frame.
                        int spreadX = ((this.trailPoints.length - 1) / 2 - i) * 320 / (this.trailPoints.length - 1) * (this.endY - this.startY)
                                        / (this.groundY - (world.getView().scrollY >> 10) - this.startY);
                        this.trailPoints[i][0] = this.startX - spreadX;
                        this.trailPoints[i][1] = this.endY;
                        this.drawAimLine(g, this.startX, this.startY, this.trailPoints[i][0], this.trailPoints[i][1], false);
                        ++i;
                    }
                    break;
                }
                case 5:
                case 6: {
                    for(int n = 0; n < this.trailPoints.length; ++n) {
                        // In steps 5 and 6 the ends sit at endX + 0, 160 and 320. Since step 3 set
                        // endX to 0, they span the full screen width.
                        this.trailPoints[n][0] = this.endX + n * 320 / (this.trailPoints.length - 1);
                        this.trailPoints[n][1] = this.endY;
                        this.drawAimLine(g, this.startX, this.startY, this.trailPoints[n][0], this.trailPoints[n][1], false);
                    }
                    break;
                }
                }
            }
        }

        @Override
        public final void onEvent(int event, int param) {
            // Ignores event and param, moves the view to the scroll position it already has, then
            // leaves the talk state for idle with the trigger set, so idle goes on to walking once
            // its wait is over.
            world.getView().moveTo(world.getView().scrollX, world.getView().scrollY);
            this.setClampToView(true);
            this.triggered = 1;
            this.setSubState(0);
        }
}
