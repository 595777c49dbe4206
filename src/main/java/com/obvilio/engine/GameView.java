/*
 * Full-screen Nokia canvas that turns device key presses into bit flags, runs a splash-then-load
 * sequence and moves a fixed-point camera for the active scene. keyPressed writes each mapped flag
 * to lastKey, to the static keyState and to a two-slot static ring buffer that pollKey drains;
 * soft-key flags also go straight to the scene. The scroll position is in pixels shifted left by
 * 10. updateCamera moves it each frame toward the actor or toward a target set by moveTo or panTo,
 * adds shake, then clamps it to the map. paint and update hand off to the scene, which the
 * constructor creates as a GameScreen; updateCamera, onPause and onResume cast it back to that
 * type.
 */
package com.obvilio.engine;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import com.a.a.splash.SplashScreen;
import com.a.a.splash.StatusProvider;
import com.obvilio.actor.Actor;
import com.obvilio.actor.CheatCode;
import com.obvilio.actor.GameScreen;

import java.io.IOException;

public final class GameView extends FullCanvas implements StatusProvider
{
    /**
     * Flag of the latest key press; keyReleased clears lastKey but not this, so it keeps the last
     * pressed flag until the next press.
     */
    public static int keyState;
    /**
     * Screen size in scroll units: 327680 >> 10 = 320 pixels wide and 220160 >> 10 = 215 pixels
     * high, matching the 320 and 215 used by the clamps.
     */
    public int screenWidthFixed;
    public int screenHeightFixed;
    public int scrollX;
    public int scrollY;
    /**
     * Per-frame camera step, rebuilt from zero on each updateCamera call and added to the scroll
     * once.
     */
    private int velX;
    private int velY;
    /**
     * Fixed-point target used while moving is set; which axes it drives depends on moveMode.
     */
    private int targetX;
    private int targetY;
    /**
     * Set by moveTo and panTo and cleared only by snapCameraTo and stopMoving; reaching the target
     * does not clear it.
     */
    public boolean moving;
    private int moveMode;
    public boolean settled;
    /**
     * Frames of shake left, counted down once per updateCamera call; shakeMode picks the axes.
     */
    private int shakeTimer;
    private int shakeMode;
    public GameScene scene;
    public GameMIDlet midlet;
    private boolean painting;
    private int firstFrameDone;
    private int lastKey;
    /**
     * Two slots, with head == tail meaning empty, so at most one unread key is held: pushing A
     * then B leaves head 1 and tail 0, and only B is returned.
     */
    private static int[] keyQueue;
    private static int queueHead;
    private static int queueTail;
    /**
     * 0 before the splash exists, 1 while it is shown, 2 once loading can proceed.
     */
    private int loadStage;
    /**
     * When false, keyPressed drops every key without touching lastKey, keyState or the queue.
     */
    public static boolean keyEnabled;
    public static int fontHeight;
    public Font font;
    private SplashScreen splash;
    
    static {
        GameView.keyQueue = new int[2];
        GameView.queueHead = 0;
        GameView.queueTail = 0;
        GameView.keyEnabled = true;
    }
    
    /**
     * The scene is created here with this view, so it exists before the first paint or key event
     * reaches it.
     */
    protected GameView(final GameMIDlet midlet) {
        this.setFullScreenMode(true);
        this.screenWidthFixed = 327680;
        this.screenHeightFixed = 220160;
        this.midlet = midlet;
        this.scene = new GameScreen(this);
        this.painting = false;
    }
    
    /**
     * Removes and returns the oldest queued flag, or 0 when the queue is empty; unmapped keys are
     * queued as 0 as well, so a 0 result covers both cases.
     */
    public static int pollKey() {
        int key = 0;
        if (GameView.queueTail != GameView.queueHead) {
            key = GameView.keyQueue[GameView.queueHead];
            if (++GameView.queueHead == 2) {
                GameView.queueHead = 0;
            }
        }
        return key;
    }
    
    // Scroll positions are fixed-point values with 10 fractional bits.
    private final void clampScroll(int mapWidth, int mapHeight) {
        final int left = this.scrollX >> 10;
        final int top = this.scrollY >> 10;
        final int nonNegativeLeft = (left < 0) ? 0 : left;
        // Keeps the left edge at most mapWidth - 321 so the 320-pixel view stays inside the map;
        // mapWidth 1000 allows 0..679. For a map narrower than 321 the cap is negative, and the
        // Math.max below pulls it back to 0.
        final int cappedLeft = (nonNegativeLeft > mapWidth - 320 - 1) ? (mapWidth - 320 - 1) : nonNegativeLeft;
        int clampedX = Math.max(Math.min(cappedLeft, mapWidth - 320 - 1), 0);
        // Vertical range is 0..mapHeight - 216 for the 215-pixel view; the shifts also drop the 10
        // fractional bits, so the scroll ends on a whole pixel.
        final int clampedY = Math.max(Math.min(top, mapHeight - 215 - 1), 0);
        this.scrollX = clampedX << 10;
        this.scrollY = clampedY << 10;
    }
    
    public final boolean isMoving() {
        return this.moving;
    }
    
    /**
     * True except while paint is inside scene.render.
     */
    public final boolean isIdle() {
        return !this.painting;
    }
    
    /**
     * Touch input only fetches the shared Singleton and prints x; it sets no key flag.
     */
    @Override
    public final void pointerPressed(final int x, final int y) {
        Singleton.getInstance();
        System.out.println(x);
    }
    
    /**
     * Releasing the pointer clears lastKey, in the same way that keyReleased does.
     */
    @Override
    public final void pointerReleased(final int x, final int y) {
        Singleton.getInstance();
        this.lastKey = 0;
    }
    
    @Override
    public final void pointerDragged(final int x, final int y) {
        Singleton.getInstance();
    }
    
    /**
     * Mode 2: both axes head for the given fixed-point target until stopMoving or snapCameraTo.
     */
    public final void moveTo(final int targetX, final int targetY) {
        this.moveMode = 2;
        this.targetX = targetX;
        this.targetY = targetY;
        this.moving = true;
    }
    
    /**
     * Jumps straight to the actor's framing with no stepping, cancels any target move, and clamps
     * the result.
     */
    public final void snapCameraTo(final Actor actor, final int mapWidth, final int mapHeight) {
        this.moving = false;
        this.scrollX = actor.getCenterX(this.screenWidthFixed);
        this.scrollY = actor.getBottomY(this.screenHeightFixed);
        this.velY = 0;
        this.velX = 0;
        this.clampScroll(mapWidth, mapHeight);
    }
    
    /**
     * Per-frame camera step. It moves at most one step per axis toward the target, then applies
     * shake, clamps and applies the scene manager's jump offset. Velocity is recomputed from zero
     * every call.
     */
    public final void updateCamera(final Actor actor, final int mapWidth, final int mapHeight) {
        this.velY = 0;
        this.velX = 0;
        int targetX;
        int targetY;
        if (this.moving) {
            // Mode 0, set by panTo, holds X at targetX and follows the actor vertically; mode 1
            // holds Y at targetY and follows horizontally; any other mode, such as 2 from moveTo,
            // uses both stored targets.
            switch (this.moveMode) {
                case 0: {
                    targetX = this.targetX;
                    targetY = actor.getBottomY(this.screenHeightFixed);
                    break;
                }
                case 1: {
                    targetX = actor.getCenterX(this.screenWidthFixed);
                    targetY = this.targetY;
                    break;
                }
                default: {
                    targetX = this.targetX;
                    targetY = this.targetY;
                    break;
                }
            }
        }
        else {
            targetX = actor.getCenterX(this.screenWidthFixed);
            targetY = actor.getBottomY(this.screenHeightFixed);
        }
        Actor focus = null;
        if (this.scene != null) {
            focus = ((GameScreen)this.scene).sceneManager.getFocusSprite();
        }
        int speedX;
        // The base speed 8192 is 8 pixels per frame; a focus sprite moving faster raises the speed
        // to its own, so the camera does not fall behind.
        if (focus != null && Math.abs(focus.velX) > 8192) {
            speedX = Math.abs(focus.velX);
        }
        else {
            speedX = 8192;
        }
        // The camera steps by speedX while the gap is larger than one step, then lands exactly on
        // the target: scrollX 0 moving toward 20480 (20 px) goes to 8192, then 16384, then snaps
        // to 20480 on the third frame.
        if (this.scrollX < targetX) {
            if (targetX - this.scrollX > speedX) {
                this.velX = speedX;
            }
            else {
                this.scrollX = targetX;
            }
        }
        else if (this.scrollX > targetX) {
            if (this.scrollX - targetX > speedX) {
                this.velX = -speedX;
            }
            else {
                this.scrollX = targetX;
            }
        }
        int speedY;
        if (focus != null && Math.abs(focus.velY) > 8192) {
            speedY = Math.abs(focus.velY);
        }
        else {
            speedY = 8192;
        }
        if (this.scrollY < targetY) {
            if (targetY - this.scrollY > speedY) {
                this.velY = speedY;
            }
            else {
                this.scrollY = targetY;
            }
        }
        else if (this.scrollY > targetY) {
            if (this.scrollY - targetY > speedY) {
                this.velY = -speedY;
            }
            else {
                this.scrollY = targetY;
            }
        }
        this.scrollX += this.velX;
        this.scrollY += this.velY;
        // The sign flips each frame with the parity of the timer. Mode 3 shakes only Y, by 1.5 px.
        // Otherwise bit 0 shakes X and bit 1 shakes Y, by 3 px each (3072 >> 10). Setting both
        // bits therefore gives the smaller vertical-only shake.
        if (this.shakeTimer > 0) {
            int direction;
            if (this.shakeTimer % 2 == 0) {
                direction = -1;
            }
            else {
                direction = 1;
            }
            if (this.shakeMode == 3) {
                this.scrollY += direction * 1536;
            }
            else {
                if ((this.shakeMode & 0x1) != 0x0) {
                    this.scrollX -= direction * 3072;
                }
                if ((this.shakeMode & 0x2) != 0x0) {
                    this.scrollY += direction * 3072;
                }
            }
            --this.shakeTimer;
        }
        // Clamping after the shake keeps the shake inside the map. The scene manager's
        // applyCameraBound then runs last, so its bound overrides this clamp. That call needs the
        // scene to be a GameScreen.
        this.clampScroll(mapWidth, mapHeight);
        // settled is false only when both axes stepped this frame and scrollX is nonzero; a move
        // on a single axis still counts as settled.
        if (this.velX != 0 && this.velY != 0 && this.scrollX != 0) {
            this.settled = false;
        }
        else {
            this.settled = true;
        }
        ((GameScreen)this.scene).sceneManager.applyCameraBound();
    }
    
    /**
     * Maps a raw key code to a single bit flag. Number keys and their alternative codes also pass
     * the digit to CheatCode.recordKey: code 50 records 2 and gives flag 4. Codes 1, 2, 5 and 6
     * give the same digit and flag as 50, 52, 54 and 56. Unlisted codes become 0 and are still
     * stored and queued.
     */
    @Override
    public final void keyPressed(int keyCode) {
        if (!GameView.keyEnabled) {
            return;
        }
        switch (keyCode) {
            case -7: {
                keyCode = 131072;
                break;
            }
            case 48:
            case 109: {
                CheatCode.recordKey(0);
                keyCode = 128;
                break;
            }
            case 49:
            case 114: {
                CheatCode.recordKey(1);
                keyCode = 256;
                break;
            }
            case 50:
            case 116:
            case -1: {
                CheatCode.recordKey(2);
                keyCode = 4;
                break;
            }
            case 51:
            case 121: {
                CheatCode.recordKey(3);
                keyCode = 1024;
                break;
            }
            case 52:
            case 102:
            case -3: {
                CheatCode.recordKey(4);
                keyCode = 1;
                break;
            }
            case 53:
            case 103:
            case -5: {
                CheatCode.recordKey(5);
                keyCode = 16;
                break;
            }
            case 54:
            case 104:
            case -4: {
                CheatCode.recordKey(6);
                keyCode = 2;
                break;
            }
            case 55:
            case 118: {
                CheatCode.recordKey(7);
                keyCode = 8192;
                break;
            }
            case 56:
            case 98:
            case -2: {
                CheatCode.recordKey(8);
                keyCode = 8;
                break;
            }
            case 57:
            case 110: {
                CheatCode.recordKey(9);
                keyCode = 32768;
                break;
            }
            // The MIDP '*' (42) and '#' (35) codes, their alternatives, and -6 and -7 give flags
            // without recording a cheat digit.
            case 42:
            case 117: {
                keyCode = 32;
                break;
            }
            case 35:
            case 106: {
                keyCode = 64;
                break;
            }
            case -6: {
                keyCode = 65536;
                break;
            }
            case 2: {
                CheatCode.recordKey(4);
                keyCode = 1;
                break;
            }
            case 5: {
                CheatCode.recordKey(6);
                keyCode = 2;
                break;
            }
            case 1: {
                CheatCode.recordKey(2);
                keyCode = 4;
                break;
            }
            case 6: {
                CheatCode.recordKey(8);
                keyCode = 8;
                break;
            }
            default: {
                keyCode = 0;
                break;
            }
        }
        this.lastKey = keyCode;
        GameView.keyState = this.lastKey;
        // A flag matching GameScreen's soft-key flags is sent to the scene at once, and it is
        // queued below as well.
        if (this.lastKey == GameScreen.leftSoftKey()) {
            this.scene.onLeftKey();
        }
        else if (this.lastKey == GameScreen.rightSoftKey()) {
            this.scene.onRightKey();
        }
        GameView.keyQueue[GameView.queueTail] = this.lastKey;
        if (++GameView.queueTail >= 2) {
            GameView.queueTail = 0;
        }
        // When the tail catches up with the head, the head moves on, which drops the older entry
        // so the newest key survives.
        if (GameView.queueTail == GameView.queueHead && ++GameView.queueHead >= 2) {
            GameView.queueHead = 0;
        }
    }
    
    /**
     * Clears only lastKey; keyState and any queued flag keep the pressed key.
     */
    @Override
    public final void keyReleased(final int keyCode) {
        this.lastKey = 0;
    }
    
    public final int getLastKey() {
        return this.lastKey;
    }
    
    /**
     * Exposes lastKey as the StatusProvider status.
     */
    @Override
    public final int getStatus() {
        return this.lastKey;
    }
    
    /**
     * Called repeatedly. Each call paints the 320x240 area white (16777215 is 0xFFFFFF) and then
     * moves the stage on: stage 0 creates the splash, and stage 1 renders it until isFinished.
     * Only the call that creates the splash skips onLoadStep; the call that sees the splash finish
     * already reaches it, and so does every call after.
     */
    public final void drawLoading(final Graphics screenGraphics) throws IOException {
        boolean ready = true;
        screenGraphics.setClip(0, 0, 320, 240);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 320, 240);
        if (this.loadStage == 0) {
            this.splash = SplashScreen.create(3, this, 1, 320, 240, this.midlet);
            ++this.loadStage;
        }
        else if (this.loadStage == 1) {
            this.splash.render(screenGraphics);
            if (this.splash.isFinished()) {
                this.splash = null;
                ++this.loadStage;
            }
        }
        if (this.loadStage < 2) {
            ready = false;
        }
        if (ready) {
            this.scene.onLoadStep();
            this.font = screenGraphics.getFont();
        }
    }
    
    @Override
    protected final void update() {
        this.scene.update();
    }
    
    @Override
    public final void onPause() {
        ((GameScreen)this.scene).pause();
    }

    /** The MIDlet starts, or goes on after a pause. */
    public final void onResume() {
        ((GameScreen)this.scene).resume();
    }
    
    /**
     * The next updateCamera goes back to following the actor on both axes.
     */
    public final void stopMoving() {
        this.moving = false;
    }
    
    /**
     * Empties the queue by resetting both indices to the same slot; keyState is left as it is.
     */
    public final void resetKeys() {
        GameView.queueHead = 0;
        GameView.queueTail = 0;
        this.lastKey = 0;
    }
    
    /**
     * Sets the small plain system font on every frame and publishes its height in the static
     * fontHeight. The painting flag brackets scene.render, so isIdle is false while the scene
     * draws.
     */
    @Override
    public final void paint(final Graphics screenGraphics) {
        this.painting = true;
        if (this.firstFrameDone == 0) {
            ++this.firstFrameDone;
        }
        screenGraphics.setFont(Font.getFont(0, 0, 8));
        this.font = screenGraphics.getFont();
        GameView.fontHeight = screenGraphics.getFont().getHeight();
        this.scene.render(screenGraphics);
        this.painting = false;
    }
    
    /**
     * Applies one-sided limits. Mode 0 keeps the left edge at or beyond boundX. Mode 1 keeps left
     * at most boundX - 321, so boundX 500 allows left up to 179. Both modes cap the top at
     * mapHeight - 216. Other modes only drop the fractional bits, and no lower bound of 0 is
     * applied here.
     */
    public final void clampCamera(final int mode, final int boundX, final int mapHeight) {
        final int left = this.scrollX >> 10;
        final int top = this.scrollY >> 10;
        int newLeft;
        int newTop;
        switch (mode) {
            case 0: {
                newLeft = Math.max(left, boundX);
                newTop = Math.min(top, mapHeight - 215 - 1);
                break;
            }
            case 1: {
                newLeft = Math.min(left, boundX - 320 - 1);
                newTop = Math.min(top, mapHeight - 215 - 1);
                break;
            }
            default: {
                newLeft = left;
                newTop = top;
                break;
            }
        }
        this.scrollX = newLeft << 10;
        this.scrollY = newTop << 10;
    }
    
    /**
     * Mode 0: only targetX is stored and Y keeps following the actor; the y argument is not used.
     */
    public final void panTo(final int y, final int targetX) {
        this.moveMode = 0;
        this.targetX = targetX;
        this.moving = true;
    }
    
    public final void clearLastKey() {
        this.lastKey = 0;
    }
    
    /**
     * shakeTimer is a frame count; shakeMode is read as described in updateCamera.
     */
    public final void setShake(final int shakeTimer, final int shakeMode) {
        this.shakeTimer = shakeTimer;
        this.shakeMode = shakeMode;
    }
}
