/*
 * Runs the per-type behaviour for several actor types that share one class. Type 15 offers a save
 * prompt while touched, the types in update's second case group open dialog scripts chosen from
 * the task slots and hero level, type 82 only draws an effect, and type 84 falls and can be
 * collected as an item. load reads each type's settings from the spawn record, update runs the
 * type's state machine each tick, and render draws the body, then a marker animation above it. The
 * marker is picked each tick by updateItemMarker, updateLevelMarker and checkPlayerTouch in that
 * order, so a later call can replace an earlier call's marker.
 */
package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.Sprite;

/**
 * Actor for the talking and interactive types (15, 51–86, 84). state drives the interaction,
 * marker picks the animation drawn above it, and -1 means no marker.
 */
public final class ChasingEnemy extends Actor {
    /**
     * Sub-step of state, read only by type 15. changeState zeroes it, but code that assigns state
     * directly (checkPlayerTouch, update) leaves it unchanged.
     */
    private int subState;
    /**
     * Animation index in sprite 23. Values set here: 0 when slot 0 is empty and a task chain is
     * found, 1 when slot 0 matches, 3 when a later slot matches, 2 for the level-gated case, 4
     * when a next task exists, and 5 while the player is touching.
     */
    private int marker;
    private int markerFrame;
    /**
     * Talk state for the dialog types: 0 idle, 3 player touching, 2 dialog open, and 6 parked,
     * where the actor only turns toward the player.
     */
    private int state;
    /**
     * Script most recently chosen in update's state 3; -1 after load.
     */
    private int scriptId;
    /**
     * defaultScript, fallbackScript and requiredLevel come from signed bytes 7, 8 and 10 of the
     * spawn record, so a stored 0xFF reads as -1, which the checks in update and updateLevelMarker
     * treat as absent.
     */
    private int defaultScript;
    private int fallbackScript;
    private int requiredLevel;
    /**
     * Animation index inside this actor's own sprite for the side effect, taken from byte 9, or
     * byte 7 for type 82. -1 disables it in render.
     */
    private int effectId;
    private int effectFrame;
    private int effectX;
    /**
     * Horizontal reference set by enterState. onAirTick compares posX against it to pick which
     * side to clip.
     */
    private int limitX;
    private int saveMarkerShown = 0;
    private int wobbleFrame = 0;

    public ChasingEnemy(int spawnId, Sprite sprite) {
        super(spawnId, sprite);
    }

    /**
     * Zeroes subState only on a real change, so calling it again with the current state does not
     * restart a sub-sequence.
     */
    private void changeState(int newState) {
        if (this.state != newState) {
            this.state = newState;
            this.subState = 0;
        }
    }

    /**
     * Restarts the animation only when the marker changes, so setting the same marker every tick
     * keeps it playing smoothly.
     */
    private void setMarker(int newMarker) {
        if (this.marker != newMarker) {
            this.markerFrame = 0;
            this.marker = newMarker;
        }
    }

    /**
     * Moves to state 3 on every overlap and returns true. Marker 5 is added only when no other
     * marker is showing, and it is removed again once contact ends. Other markers survive in both
     * cases.
     */
    private boolean checkPlayerTouch() {
        boolean result = false;
        if (this.overlaps(StageManager.getPlayer(), 0)) {
            if (this.marker == -1) {
                this.setMarker(5);
            }
            this.state = 3;
            result = true;
        } else if (this.marker == 5) {
            this.setMarker(-1);
        }
        return result;
    }

    /**
     * Once the hero reaches requiredLevel, an idle or 5 marker becomes 2 when an empty slot comes
     * before the first slot that matchesTaskKeys accepts. Slot 0 is checked separately
     * afterwards.
     */
    private void updateLevelMarker() {
        // Gate: a requiredLevel of -1 turns the check off, and only an empty or touch marker can
        // be replaced by 2.
        if (requiredLevel != -1 &&
            (this.marker == -1 || this.marker == 5) &&
            Hero.getLevel() >= requiredLevel) {
            // Counts empty slots from index 1 up to the first slot accepted by matchesTaskKeys.
            // For example, slots [x, empty, accepted, empty] give count 1, while [x, accepted,
            // empty] gives 0 because the loop stops at index 1.
            int count = 0;
            for (int i = 1; i < GameDataTable.getTaskSlots().length; i++) {
                if (GameDataTable.isEmptySlot(i)) {
                    count++;
                } else if (stage.questData.matchesTaskKeys(GameScreen.currentLevel, spawnId,
                    GameDataTable.getTaskSlots()[i])) {
                    break;
                }
            }

            if (count > 0) {
                // Resets the animation to the base flags without the high bit, so the body faces
                // its default way while the marker shows. Calling setState only on a difference
                // avoids restarting the animation.
                if (stateCode != (stateFlags | 0)) {
                    this.setState(stateFlags | 0);
                }
                this.setMarker(2);
            }
        }
        // Runs regardless of requiredLevel or the current marker, so when slot 0 is empty and
        // searchTaskChain succeeds, marker 0 replaces whatever was set above in the same tick.
        if (GameDataTable.getTaskSlots()[0] == -1 &&
            stage.questData.searchTaskChain(GameScreen.currentLevel, spawnId, 0)) {
            if (stateCode != (stateFlags | 0)) {
                this.setState(stateFlags | 0);
            }
            this.setMarker(0);
        }
    }

    /**
     * Checks slot tasks 0 to 3 in order. The first match sets marker 1 for slot 0 or 3 for a later
     * slot, then stops. Each non-matching slot before it clears a 1 or 3 marker, so a marker
     * vanishes as soon as its task no longer matches.
     */
    private void updateItemMarker() {
        for (int i = 0; i < 4; i++) {
            if (!stage.questData.matchesTaskSlot(GameScreen.currentLevel, spawnId,
                GameDataTable.getSlotTask(i))) {
                if (this.marker == 1 || this.marker == 3) {
                    this.setMarker(-1);
                }
            } else {
                if (stateCode != (stateFlags | 0)) {
                    this.setState(stateFlags | 0);
                }
                if (i == 0) {
                    this.setMarker(1);
                } else {
                    this.setMarker(3);
                }
                break;
            }
        }
    }

    @Override
    public final void stopMoving() {
        this.velY = 0;
        switch (this.typeId) {
            case 76:
                this.velX = 0;
                break;
        }

        this.atRest = true;
    }

    /**
     * Spawns a type 84 at (x, y), falling under fallAccel. originX becomes the limitX used by
     * onAirTick.
     */
    public final void enterState(int x, int y, int stateValue, boolean flag, int originX) {
        super.reset();
        this.setMarker(-1);
        // Types other than 84 get only the base reset and a cleared marker.
        switch (this.typeId) {
            case 84:
                this.velX = 0;
                this.velY = 0;
                // Same actionParam value PatrollingEnemy's load uses for type 78.
                this.actionParam = 19;
                this.limitX = originX;

                this.posX = x;
                this.posY = y;
                this.setState(stateValue);

                this.gravity = fallAccel;
                this.phase = 1;
                // Starts airborne with gravity, so onAirTick handles the fall until stopMoving
                // sets atRest.
                this.airMode = 5;
                this.changeState(0);
                break;
        }

    }

    @Override
    public final void render(Graphics g, int camX, int camY) {
        super.render(g, camX, camY);
        // Positions are fixed point with 10 fraction bits, so >> 10 gives pixels. The marker sits
        // 8 px above the hitbox top, and its frame wraps with the part count of the current
        // marker.
        if (this.typeId != 84 && this.typeId != 82 && this.typeId != 15 && this.marker >= 0) {
            Sprite.get(23).drawFrame(g, (this.posX >> 10) - camX,
                (this.posY >> 10) + this.hitTop - 8 - camY, this.marker, this.markerFrame, 0);
            this.markerFrame = (this.markerFrame + 1) % Sprite.get(23).getPartCount(this.marker);
        }
        if (this.typeId == 15 && this.saveMarkerShown == 1) {
            // Save prompt for type 15, drawn 0x78 = 120 px above posX/posY, with its own
            // wobbleFrame counter cycling through animation 2 of sprite 16.
            Sprite.get(16).drawFrame(g, (this.posX >> 10) - camX,
                (this.posY >> 10) - camY - 0x78, 2, this.wobbleFrame, 0);
            this.wobbleFrame = (this.wobbleFrame + 1) % Sprite.get(16).getPartCount(2);
        }

        switch (this.typeId) {
            case 52:
                // Type 52 adds an overlay from sprite 78 only while parked in state 6.
                if (this.state == 6) {
                    Sprite.get(78).drawFrame(g, (this.posX >> 10) - camX,
                        (this.posY >> 10) - camY + 3, stateFlags | 0, 0, 0);
                }
                break;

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
            case 85:
            case 86:
                if (this.effectId != -1) {
                    // Effect is drawn at effectX, set at load 32 px in front of the actor.
                    int drawX = (this.effectX >> 10) - camX;
                    int drawY = (this.posY >> 10) - camY;
                    sprite.drawFrame(g, drawX, drawY, this.effectId,
                        this.effectFrame, 0);
                    // The frame advances once per render call, not per update, so the animation
                    // speed follows the drawing rate.
                    this.effectFrame = (this.effectFrame + 1) % sprite.getPartCount(this.effectId);
                }
                break;

            case 82:
                if (this.effectId != -1) {
                    // Type 82 draws at its own position, and this code never advances effectFrame
                    // for it, so it stays on the frame effectFrame already holds.
                    sprite.drawFrame(g, (this.posX >> 10) - camX, (this.posY >> 10) - camY,
                        this.effectId, this.effectFrame, 0);
                }
                break;
        }
    }

    @Override
    public final boolean load(byte[] data) {
        // Base fields, including typeId, posX and mirrored, must be loaded before the switch,
        // because each case reads them.
        super.load(data);
        this.setMarker(-1);
        switch (this.typeId) {
            case 15:
                this.saveMarkerShown = 0;
                this.actionParam = 20;
                this.changeState(0);
                this.faceRight();
                break;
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
            case 85:
            case 86:
                this.scriptId = -1;
                this.defaultScript = data[7];
                this.fallbackScript = data[8];
                this.requiredLevel = data[10];
                // Type 51 takes no effect byte, and render draws no effect for it.
                if (this.typeId != 51) {
                    this.effectId = data[9];
                    this.effectFrame = 0;
                    if (!this.mirrored) {
                        // effectX is computed once here from the spawn position and facing;
                        // nothing in this class updates it later.
                        this.effectX = this.posX + 0x8000;
                    } else {
                        this.effectX = this.posX - 0x8000;
                    }
                }

                this.actionParam = 2;
                this.faceRight();
                // Script -2 parks the actor in state 6, where it only turns toward the player.
                if (this.defaultScript == -2) {
                    this.changeState(6);
                } else {
                    this.changeState(0);
                }
                break;
            case 82:
                this.changeState(0);
                this.effectId = data[7];
                break;

            case 84:
                this.changeState(0);
                // Type 84 starts falling straight away from its spawn position, the same way
                // enterState sets it up.
                this.gravity = fallAccel;
                this.phase = 1;

                break;
        }

        return true;
    }

    @Override
    protected final void onHitRightWall() {
        this.velX = 0;
    }

    @Override
    protected final void onHitLeftWall() {
        this.velX = 0;
    }

    // Clips the horizontal step against solid tiles on the side it is moving to
    @Override
    public final void onAirTick() {
        // Left-side clip. It runs when the actor is left of limitX or moving left, and scans the
        // tile columns the hitbox's left edge crosses this step.
        if (this.posX < this.limitX || this.velX < 0) {
            boolean blocked = true;
            int tileWidth = tileMap.cellWidth;
            int tileHeight = tileMap.cellHeight;
            // Snaps the edge to the tile grid. With 16 px tiles, posX>>10 = 100 and hitLeft = -8,
            // fromX = 92/16*16 = 80.
            int fromX = ((this.posX >> 10) + this.hitLeft) / tileWidth * tileWidth;
            int toX = ((this.posX + this.deltaX >> 10) + this.hitLeft) / tileWidth * tileWidth;
            // Rows run from 2 px below the hitbox top to 2 px above its bottom, so touching a
            // floor or ceiling is not read as a side wall.
            int rowY = ((this.posY + this.deltaY >> 10) + this.hitTop + 2) / tileHeight * tileHeight;
            int lastRowY = ((this.posY + this.deltaY >> 10) + this.hitBottom - 2) / tileHeight * tileHeight;
            // One-element array that scanLine fills with the x where it found a solid tile.
            int[] hitX = new int[]{0};
            this.setBlockingTiles(null);

            while(true) {
                if (rowY > lastRowY) {
                    this.setBlockingTiles(null);
                    blocked = false;
                    break;
                }

                // Scans one row from fromX toward toX in steps of -tileWidth. The first row that
                // hits ends the search.
                if (this.scanLine(fromX, rowY, toX, rowY, -tileWidth, 0, hitX)) {
                    // Sets the step so the left edge ends at hitX[0] - 1. If that step is at least
                    // as far left as velX (for example deltaX -3072 against velX -2048), the step
                    // is zeroed instead.
                    this.deltaX = (hitX[0] - 1 << 10) - (this.posX + (this.hitLeft << 10));
                    if (this.deltaX <= this.velX) {
                        this.deltaX = 0;
                    }
                    break;
                }

                rowY += tileHeight;
            }

            // blocked stays true only when a row hit, and then horizontal speed is dropped. The
            // return skips the right-side check in the same tick.
            if (blocked) {
                this.velX = 0;
            }
            return;
        }

        // Mirror of the left case for the right edge, stepping +tileWidth and stopping the edge at
        // hitX[0] + 1.
        if (this.posX > this.limitX || this.velX > 0) {
            boolean blocked = false;
            int tileWidth = tileMap.cellWidth;
            int tileHeight = tileMap.cellHeight;
            int fromX = ((this.posX >> 10) + this.hitRight) / tileWidth * tileWidth;
            int toX = ((this.posX + this.deltaX >> 10) + this.hitRight) / tileWidth * tileWidth;
            int rowY = ((this.posY + this.deltaY >> 10) + this.hitTop + 2) / tileHeight * tileHeight;
            int lastRowY = ((this.posY + this.deltaY >> 10) + this.hitBottom - 2) / tileHeight * tileHeight;
            int[] hitX = new int[]{0};
            this.setBlockingTiles(null);

            while(true) {
                if (rowY > lastRowY) {
                    blocked = false;
                    break;
                }

                if (this.scanLine(fromX, rowY, toX, rowY, tileWidth, 0, hitX)) {
                    this.deltaX = (hitX[0] + 1 << 10) - (this.posX + (this.hitRight << 10));
                    // Zeroes the step when the clipped move would be at least as large as velX to
                    // the right.
                    if (this.deltaX >= this.velX) {
                        this.deltaX = 0;
                    }

                    blocked = true;
                    break;
                }

                rowY += tileHeight;
            }

            if (blocked) {
                this.velX = 0;
            }
        }
    }

    @Override
    public final void update() {
        Hero player;
        switch (this.typeId) {
            case 15:
                // Type 15: touching the player raises the marker (saveMarkerShown) and waits for key
                // code 4 while the player is idle.
                switch (this.subState) {
                    case 0:
                        if (this.overlaps(StageManager.getPlayer(), 0)) {
                            this.setState(1);
                            this.saveMarkerShown = 1;
                            this.subState++;
                        }
                        break;
                    case 1:
                        if (!this.overlaps(StageManager.getPlayer(), 0)) {
                            this.setState(0);
                            this.subState = 0;
                            this.saveMarkerShown = 0;
                        } else {
                            // Key code 4 with an idle player opens the save question. The key is
                            // then cleared and the keys reset, so the same press cannot fire again
                            // next tick.
                            if (stage.canvas.getLastKey() == 4 && StageManager.getPlayer().isIdle()) {
                                stage.askSave();
                                stage.canvas.clearLastKey();
                                stage.canvas.resetKeys();
                            }
                        }
                        break;
                }
                break;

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
            case 85:
            case 86:
                player = StageManager.getPlayer();
                switch (this.state) {
                    case 0:
                        // Order matters: item markers first, then the level check may override
                        // them, then checkPlayerTouch adds 5 only if nothing else is shown.
                        this.updateItemMarker();
                        this.updateLevelMarker();
                        this.checkPlayerTouch();
                        break;
                    case 2:
                        // While a dialog is open, nothing here changes. Once it closes, the actor
                        // returns to state 0 and drops any marker other than 4.
                        if (world.dialog == null) {
                            if (stateCode != (stateFlags | 0)) {
                                this.setState(stateFlags | 0);
                            }
                            if (this.marker != 4) {
                                this.setMarker(-1);
                            }
                            this.state = 0;
                        }
                        break;
                    case 3:
                        this.updateItemMarker();
                        this.updateLevelMarker();
                        // Out of contact, only an empty or touch marker sends the actor back to
                        // state 0. Markers 0 to 3 keep it in state 3.
                        if (!this.checkPlayerTouch()) {
                            if (this.marker == -1 || this.marker == 5) {
                                this.setMarker(-1);
                                if (stateCode != (stateFlags | 0)) {
                                    this.setState(stateFlags | 0);
                                }
                                this.state = 0;
                            }
                        } else if (stage.canvas.getLastKey() == 16 && player.isIdle()) {
                            this.state = 2;

                            this.setState(this.posX - player.posX <= 0 ? 0 : Integer.MIN_VALUE);
                            this.setMarker(5);
                            stage.canvas.clearLastKey();

                            // Priority: item in slot 0, then empty slot 0 with a unit at index 0,
                            // then the first other slot holding an accepted item, then the
                            // level-gated fallback, else the default script.
                            int slot = GameDataTable.getTaskSlots()[0];
                            if (stage.questData.matchesTaskSlot(GameScreen.currentLevel, spawnId,
                                slot)) {
                                // taskSlot records which slot index produced the chosen script.
                                GameScreen.taskSlot = 0;
                                this.scriptId = stage.questData.getTaskDialog(slot);
                                world.openDialog(this.scriptId);
                            } else if (slot == -1 &&
                                stage.questData.searchTaskChain(GameScreen.currentLevel, spawnId, 0)) {
                                this.scriptId = stage.questData.getTaskDialog(0);
                                world.openDialog(this.scriptId);
                            } else {
                                // Later slots are tried in index order, skipping empty ones. The
                                // return also skips the marker check after the switch for this
                                // tick.
                                for (int i = 1; i < GameDataTable.getTaskSlots().length; i++) {
                                    if (GameDataTable.getTaskSlots()[i] != -1 &&
                                        stage.questData.matchesTaskSlot(GameScreen.currentLevel,
                                            spawnId, GameDataTable.getTaskSlots()[i])) {
                                        world.openDialog(stage.questData.getTaskDialog(GameDataTable.getTaskSlots()[i]));
                                        GameScreen.taskSlot = i;
                                        this.scriptId = stage.questData.getTaskDialog(GameDataTable.getTaskSlots()[i]);
                                        return;
                                    }
                                }
                                // The level-gated choice needs both a fallback script and a
                                // required level set, and the hero at or above that level.
                                if (this.fallbackScript != -1 && this.requiredLevel != -1 &&
                                    Hero.getLevel() >= this.requiredLevel) {
                                    boolean emptySlotSeen = false;
                                    // emptySlotSeen records that some empty slot came before any slot
                                    // matchesTaskKeys accepts. Such a slot runs the default script instead.
                                    for (int i = 1; i < GameDataTable.getTaskSlots().length; i++) {
                                        if (GameDataTable.isEmptySlot(i)) {
                                            if (!emptySlotSeen) {
                                                emptySlotSeen = true;
                                            }
                                        } else if (stage.questData.matchesTaskKeys(GameScreen.currentLevel,
                                            spawnId, GameDataTable.getTaskSlots()[i])) {
                                            world.openDialog(this.defaultScript);
                                            this.scriptId = this.defaultScript;
                                            return;
                                        }
                                    }
                                    // The fallback script plays only when an empty slot came
                                    // before any accepted slot.
                                    if (emptySlotSeen) {
                                        world.openDialog(this.fallbackScript);
                                        this.scriptId = this.fallbackScript;
                                    } else {
                                        world.openDialog(this.defaultScript);
                                        this.scriptId = this.defaultScript;
                                    }
                                } else {
                                    // Without the level gate, the default script opens and
                                    // scriptId keeps its previous value.
                                    world.openDialog(this.defaultScript);
                                }
                            }
                        }
                        break;
                    case 6:
                        // Parked actors keep their animation index and only flip the high bit so
                        // they face the player.
                        if (this.posX > StageManager.getPlayer().posX) {
                            if (this.stateCode != (Integer.MIN_VALUE | this.stateIndex)) {
                                this.setState(Integer.MIN_VALUE | this.stateIndex);
                            }
                        } else if (this.stateCode != this.stateIndex) {
                            this.setState(this.stateIndex);
                        }
                        break;
                }
                // Parked actors skip the marker-4 check entirely.
                if (this.state == 6) {
                    break;
                }
                // Runs after every state except 6. When there is no next task, an empty or 4
                // marker resets state to 0 even from state 3. Otherwise marker 4 is shown.
                if (this.marker == -1 || this.marker == 4) {
                    if (!stage.questData.hasMatchingNextTask(GameScreen.currentLevel,
                        this.spawnId)) {
                        this.setMarker(-1);
                        this.state = 0;
                    } else {
                        if (stateCode != (stateFlags | 0)) {
                            this.setState(stateFlags | 0);
                        }
                        this.setMarker(4);
                    }
                }
                break;

            case 84:
                switch (this.state) {
                    case 0:
                        // Once landed, the pickup stops sliding. Touching the focus sprite
                        // collects it only if addItem accepts stateIndex, and then the actor is
                        // released.
                        if (this.atRest) {
                            this.velX = 0;
                            if (this.overlaps(stage.sceneManager.getFocusSprite(), 0)
                                && world.getGame().addItem(this.stateIndex)) {
                                world.getGame().itemPanel.showHitEffect(this.posX, this.posY);
                                this.releaseSlot();
                                return;
                            }
                        }

                        // Kept while its hitbox overlaps screen x from -160 to 480 px, or always
                        // for equip type 6. For example, screenX = -200 with hitRight = 10 gives
                        // -190, which is outside, so the actor is released.
                        int screenX = (this.posX >> 10) - (world.getView().scrollX >> 10);
                        if ((this.hitRight + screenX >= -160
                                && screenX + this.hitLeft <= 480)
                            || stage.questData.getEquipType(
                            this.stateIndex) == 6 ) {
                            return;
                        }
                        this.releaseSlot();
                        break;
                }
                break;
        }
    }
}
