/*
 * Process-wide cache of up to 100 sprite sheets indexed by id, with a per-id state that decides
 * what freeUnused may release. load returns the cached sheet or reads it from /res/t.bin through
 * SpriteSet.loadSprite. unlockAll sets every state except 1 to 0, and freeUnused then releases
 * entries still at 0. Sheets still needed must therefore be loaded or touched with a nonzero state
 * between those two calls. Subclasses hold the per-frame source rectangles and do the drawing.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Graphics;
import com.obvilio.render.ResourceLoader;

import java.io.InputStream;

public abstract class SpriteBase
{
    public static SpriteBase[] cache;
    private static int[] cacheState;
    protected int imageCount;
    protected short frameCount;
    protected short[] srcX;
    protected short[] srcY;
    protected short[] width;
    protected short[] height;
    protected static int flipFlag;
    
    static {
        SpriteBase.cache = new SpriteBase[100];
        SpriteBase.cacheState = new int[100];
    }
    
    protected SpriteBase() {
    }
    
    /**
     * id must lie in 0..99. On a hit only touchState runs, so a locked entry stays locked. If
     * loading throws or returns null, the slot stays empty and null is returned, so the next call
     * tries again.
     */
    public static SpriteBase load(final int id, final int state) {
        SpriteBase sprite;
        if (SpriteBase.cache[id] != null) {
            touchState(id, state);
            sprite = SpriteBase.cache[id];
        }
        else {
            try {
                final InputStream stream = ResourceLoader.openStream("/res/t.bin", id);
                // The first byte of the entry is read and discarded before the stream goes to the
                // sprite parser.
                ResourceLoader.readByte(stream);
                SpriteBase.cache[id] = SpriteSet.loadSprite(stream, id);
                SpriteBase.cacheState[id] = state;
                return SpriteBase.cache[id];
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
        return sprite;
    }
    
    // A state of 1 keeps the entry locked in the cache.
    public static final void touchState(final int id, final int state) {
        if (SpriteBase.cacheState[id] != 1) {
            SpriteBase.cacheState[id] = state;
        }
    }
    
    public static final void unlockAll() {
        for (int i = 0; i < SpriteBase.cacheState.length; ++i) {
            if (SpriteBase.cacheState[i] != 1) {
                SpriteBase.cacheState[i] = 0;
            }
        }
    }
    
    public static final SpriteBase getCached(final int id) {
        return SpriteBase.cache[id];
    }
    
    /**
     * Releases each sheet whose state is 0 and empties its slot, so a later load reads it again
     * from the resource.
     */
    public static final void freeUnused() {
        for (int i = 0; i < SpriteBase.cacheState.length; ++i) {
            if (SpriteBase.cacheState[i] == 0 && SpriteBase.cache[i] != null) {
                SpriteBase.cache[i].release();
                SpriteBase.cache[i] = null;
            }
        }
    }
    
    /**
     * Draws from image 0, with flags passed through unchanged.
     */
    public final void draw(final Graphics screenGraphics, final int x, final int y, final int flags) {
        this.drawFrame(screenGraphics, x, y, flags, 0);
    }
    
    public final int getFrameWidth(final int frame) {
        return this.width[frame];
    }
    
    public final int getFrameHeight(final int frame) {
        return this.height[frame];
    }
    
    /**
     * Does nothing in the base class; SpriteSet overrides it.
     */
    public void drawFrame(final Graphics screenGraphics, final int x, final int y, final int flags, final int image) {
    }
    
    public abstract void drawScaled(final Graphics screenGraphics, final int x, final int y, final int flags, final int scale);
    
    public abstract void release();
}
