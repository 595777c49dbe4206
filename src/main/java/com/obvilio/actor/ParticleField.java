/*
 * Animates one shared field of 100 small squares that rise from below the view, drift sideways and
 * shift from yellow toward red before respawning. Positions are kept in world coordinates. update
 * stores the view offset each tick, and render subtracts it when drawing.
 */
package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.render.ResourceLoader;

public final class ParticleField {
    // areaWidth, areaHeight: area size; viewX, viewY: view offset
    private int areaWidth;
    private int areaHeight;
    private int viewX;
    private int viewY;
    private int[] xs;
    private int[] ys;
    private int[] drift;
    /**
     * Used as the green channel of the drawn color, counting down by 5 from 255.
     */
    private int[] alpha;

    private static ParticleField instance;

    private ParticleField(final int width, final int height) {
        areaWidth = width;
        areaHeight = height;
        xs = new int[100];
        ys = new int[100];
        drift = new int[100];
        alpha = new int[100];
        for(int i = 0; i < xs.length; i++) {
            resetParticle(i);
        }
    }

    /**
     * Respawns a particle at a random x from viewX across one area width, and a y offset from
     * viewY by twice the area height plus a random remainder of the height, so it rises for a
     * while before becoming visible.
     */
    private void resetParticle(final int index) {
        xs[index] = viewX + (ResourceLoader.nextRandom() % areaWidth);
        ys[index] = (areaHeight << 1) + viewY + (ResourceLoader.nextRandom() % areaHeight);
        alpha[index] = 255;
    }

    /**
     * Only the first call's size takes effect, and later arguments are ignored.
     */
    public static final ParticleField getInstance(final int width, final int height) {
    	if(instance == null)
    	{
            instance = new ParticleField(width, height);
            instance.areaWidth = width;
            instance.areaHeight = height;
        }
    	return instance;
    }

    public final void render(final Graphics graphics) {
    	graphics.setClip(0, 0, areaWidth, areaHeight);
        for(int i = 0; i < xs.length; i++)
        {
        	graphics.setColor(255, alpha[i], 0);
            graphics.fillRect(xs[i] - 1 - viewX, ys[i] - 1 - viewY, 2, 2);
        }
    }

    public final void update(final int offsetX, final int offsetY) {
        viewX = offsetX;
        viewY = offsetY;

        for(int i = 0; i < xs.length; ++i) {
            // drift counts toward zero and its sign sets the drift direction; each tick moves 0–2
            // pixels that way.
            xs[i] += ResourceLoader.random(3) * (drift[i] < 0 ? -1 : (drift[i] == 0 ? 0 : 1));
            ys[i] -= 3;
            // Fading starts only once the particle is above the view's bottom edge. Fifty steps
            // take alpha from 255 to 5, and the next tick respawns the particle after it has risen
            // 150 pixels.
            if(alpha[i] > 5) {
            	if(ys[i] < viewY + areaHeight)
                alpha[i] -= 5;
            } else {
                resetParticle(i);
            }

            if(drift[i] > 0) {
                drift[i]--;
            } else if(drift[i] < 0) {
            	drift[i]++;
            } else {
            	// When the counter reaches zero, a new one is drawn from nextRandom() % 22.
            	drift[i] = ResourceLoader.nextRandom() % 22;
            }

            // The horizontal wrap uses a fixed 320-pixel span from viewX, independent of
            // areaWidth.
            if(xs[i] < viewX) {
            	xs[i] = viewX + 320;
            } else if(xs[i] > viewX + 320) {
            	xs[i] = viewX;
            }
        }
    }
}
