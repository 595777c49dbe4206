/*
 * Runs two unrelated actor types. Type 77 wanders around its spawn point and flees when touched,
 * and type 78 is a platform that carries the player into another scene. For type 77, load calls
 * onStateEnter to fix the patrol bounds and the flee height from the spawn position. update then
 * counts timer down and, each time it runs out, moves patternStep to the next pose and walk
 * choice. For type 78, onBeforeMove starts the ride on the first landing with eventCode 21 and
 * calls enterStage once the platform has left the screen. Positions use fixed point with 10
 * fraction bits.
 */
package com.obvilio.actor;

import com.obvilio.engine.Sprite;
import com.obvilio.render.ResourceLoader;

public final class PatrollingEnemy extends Actor {

    /**
     * Ticks left in the current pattern step. Once it goes below zero, update picks the next step.
     */
    private int timer;
    private int leftBound;
    private int rightBound;
    private int baseY;
    /**
     * Type 77 pattern step. 0, 1 and 2 are the three choices made by a roll, 3 to 8 are the poses
     * that follow, and 9 means fleeing after contact.
     */
    private int patternStep;
    private int direction;
    private int targetScene;
    /**
     * Ensures the flee reverses direction at most once, at the moment the actor first reaches
     * baseY.
     */
    private boolean turned;

    public PatrollingEnemy(int entityId, Sprite sprite) {
        super(entityId, sprite);
    }

    @Override
    public final boolean load(byte[] data) {
        super.load(data);
        switch (typeId) {
            case 77:
                onStateEnter();
                break;

            case 78:
                this.actionParam = 19;
                // direction 0 makes the platform rise when ridden, and any other value makes it
                // sink. targetScene is the stage entered afterwards.
                this.direction = data[7];
                this.targetScene = data[8];
                this.faceLeft();
                break;
        }
        return true;
    }

    /**
     * Type 78: when landed on, either starts the scene change or, once it runs,
     * enters the target scene after leaving the visible area.
     */
    @Override
    public final void onBeforeMove() {
        switch (this.typeId) {
            case 78:
                // Everything happens only while the player stands on the platform. The first
                // landing starts the ride, and later ticks wait for the platform to leave the
                // screen.
                if (this.landOn(StageManager.getPlayer())) {
                    if (StageManager.eventCode != 21) {
                        // When entry is refused, nothing changes and the next landing tries again.
                        if (!world.isEntryRefused(this.targetScene, 27, 28)) {
                            world.getView().moveTo(world.getView().scrollX, world.getView().scrollY);
                            // eventCode 21 marks the ride as running, so later ticks take the exit
                            // check below instead of restarting the ride.
                            StageManager.eventCode = 21;
                            if (this.direction == 0) {
                                // 10240 units is 10 px per tick in this fixed point.
                                this.velY = -10240;
                            } else {
                                this.velY = 10240;
                            }

                            // The player's movement modes are zeroed and the keys are cleared, so
                            // the rider cannot act during the ride.
                            StageManager.getPlayer().phase = 0;
                            StageManager.getPlayer().airMode = 0;
                            StageManager.getPlayer().groundMode = 0;
                            stage.canvas.clearLastKey();
                            stage.canvas.resetKeys();
                            StageManager.getPlayer().onRespawn();
                        }
                        break;
                    }

                    int screenY = (this.posY >> 10) - (world.getView().scrollY >> 10);
                    // Waits while any part of the hitbox lies between screen y 0 and 240 px. For
                    // example, screenY = 250 with hitTop = -20 gives 230, which is still visible.
                    if (screenY + this.hitBottom >= 0 && screenY + this.hitTop <= 240) {
                        break;
                    }

                    world.enterStage(this.targetScene);
                }
                break;
        }
    }

    /**
     * Type 77: cycles through random idle and walk patterns between its bounds;
     * when touched it jumps away and is released once it leaves the view.
     */
    @Override
    public final void update() {
        if (this.typeId == 77) {
            // Contact starts the flee only once, because patternStep 9 is excluded. The direction
            // is random, at 6 px per tick sideways and 10 px per tick upward; -2147483639 is 9
            // with the high bit set, the same bit used elsewhere with mirrored.
            if (this.overlaps(StageManager.getPlayer(), 0) && this.patternStep != 9) {
                this.patternStep = 9;
                this.mirrored = ResourceLoader.random(2) % 2 == 1;
                if (this.mirrored) {
                    this.setState(-2147483639);
                    this.velX = -6144;
                } else {
                    this.setState(9);
                    this.velX = 6144;
                }

                this.velY = -10240;
            }

            // A timer already below zero fires again every tick. That covers the bound branches of
            // step 8, which leave the timer negative, and step 9, which has no case.
            if (--this.timer < 0) {
                switch (this.patternStep) {
                    case 0:
                        this.patternStep = 3;
                        this.setState(4);
                        this.velX = 0;
                        this.timer = ResourceLoader.random(10);
                        break;
                    case 1:
                        this.patternStep = 6;
                        this.setState(0);
                        this.timer = ResourceLoader.random(10);
                        this.velX = 0;
                        break;
                    case 2:
                        this.patternStep = 7;
                        this.setState(2);
                        this.timer = ResourceLoader.random(10);
                        this.velX = 0;
                        break;
                    case 3:
                        this.patternStep = 4;
                        this.setState(5);
                        // random(3) returning 2 gives 2*10+10 = 30 ticks.
                        this.timer = ResourceLoader.random(3) * 10 + 10;
                        break;
                    case 4:
                        int roll = ResourceLoader.random(10);
                        this.mirrored = ResourceLoader.random(2) % 2 == 1;
                        // roll % 3 picks step 0, 1 or 2 and pose 6, 7 or 8. Only step 1 walks, at
                        // 2048 units (2 px) per tick in the facing direction.
                        this.patternStep = roll % 3;
                        if (this.mirrored) {
                            this.setState(roll % 3 + 6 | 0x80000000);
                            if (roll % 3 == 1) {
                                this.velX = -2048;
                            }
                        } else {
                            this.setState(roll % 3 + 6);
                            if (roll % 3 == 1) {
                                this.velX = 2048;
                            }
                        }

                        this.timer = 10;
                        break;
                    case 5:
                        roll = ResourceLoader.random(10);
                        // At a bound, only the first two choices are offered, and both face back
                        // toward the centre, so the walk cannot continue past the bound.
                        if (this.posX <= this.leftBound) {
                            this.patternStep = roll % 2;
                            this.setState(roll % 2 + 6);
                            if (roll % 2 == 1) {
                                this.velX = 2048;
                            }
                        } else if (this.posX >= this.rightBound) {
                            this.patternStep = roll % 2;
                            this.setState(roll % 2 + 6 | 0x80000000);
                            if (roll % 2 == 1) {
                                this.velX = -2048;
                            }
                        } else {
                            this.mirrored = ResourceLoader.random(2) % 2 == 1;
                            this.patternStep = roll % 3;
                            if (this.mirrored) {
                                this.setState(roll % 3 + 6 | 0x80000000);
                                if (roll % 3 == 1) {
                                    this.velX = -2048;
                                }
                            } else {
                                this.setState(roll % 3 + 6);
                                if (roll % 3 == 1) {
                                    this.velX = 2048;
                                }
                            }
                        }

                        this.timer = 10;
                        break;
                    case 6:
                        this.patternStep = 8;
                        this.setState(1);
                        this.timer = ResourceLoader.random(4) * 10 + 10;
                        break;
                    case 7:
                        this.patternStep = 5;
                        this.setState(3);
                        this.timer = ResourceLoader.random(4) * 10 + 10;
                        break;
                    case 8:
                        roll = ResourceLoader.random(10);
                        if (this.posX <= this.leftBound) {
                            this.patternStep = roll % 2;
                            this.setState(roll % 2 + 6);
                            if (roll % 2 == 1) {
                                this.velX = 2048;
                            }
                        } else if (this.posX >= this.rightBound) {
                            this.patternStep = roll % 2;
                            this.setState(roll % 2 + 6 | 0x80000000);
                            if (roll % 2 == 1) {
                                this.velX = -2048;
                            }
                        } else {
                            this.mirrored = ResourceLoader.random(2) % 2 == 1;
                            this.patternStep = roll % 3;
                            if (this.mirrored) {
                                this.setState(roll % 3 + 6 | 0x80000000);
                                if (roll % 3 == 1) {
                                    this.velX = -2048;
                                }
                            } else {
                                this.setState(roll % 3 + 6);
                                if (roll % 3 == 1) {
                                    this.velX = 2048;
                                }
                            }

                            this.timer = ResourceLoader.random(10) % 3 * 10;
                        }
                }
            } else if (this.patternStep != 9) {
                // Between timer expiries, reaching a bound stops the walk and faces the actor back
                // inward while keeping its animation index.
                if (this.posX <= this.leftBound) {
                    this.setState(this.stateIndex);
                    this.velX = 0;
                } else if (this.posX >= this.rightBound) {
                    this.setState(this.stateIndex | 0x80000000);
                    this.velX = 0;
                }
            }

            if (this.patternStep == 9) {
                // baseY lies 100 px above the spawn, so this fires once the fleeing actor has
                // risen that far.
                if (this.posY <= this.baseY) {
                    if (!this.turned && ResourceLoader.random(3) % 2 == 1) {
                        if (this.velX > 0) {
                            this.setState(this.stateIndex | 0x80000000);
                        } else {
                            this.setState(this.stateIndex);
                        }

                        this.velX = -this.velX;
                    }

                    this.turned = true;
                }

                // Released once it leaves the visible area to either side or above. Below the view
                // it is not released.
                if (this.posX > stage.canvas.scrollX + stage.canvas.screenWidthFixed) {
                    this.releaseSlot();
                } else if (this.posX < stage.canvas.scrollX) {
                    this.releaseSlot();
                }

                if (this.posY < stage.canvas.scrollY) {
                    this.releaseSlot();
                }
            }

        }
    }

    @Override
    public final void onStateEnter() {
        // Resets the patrol, then fixes the bounds 18432 units (18 px) to each side of the current
        // position and baseY 102400 units (100 px) above it.
        this.patternStep = 0;
        this.velX = 0;
        this.velY = 0;
        this.turned = false;
        this.leftBound = this.posX - 18432;
        this.rightBound = this.posX + 18432;
        this.baseY = this.posY - 102400;
    }
}
