package com.obvilio.actor;

import javax.microedition.lcdui.Graphics;
import com.obvilio.render.ResourceLoader;

/**
 * A shared field of 100 two-pixel particles that rise and fade from yellow to red; the alpha array
 * supplies the green channel.
 */
public final class ParticleField {
    // x, y: area size; x1, y1: view offset
    private int x;
    private int y;
    private int x1;
    private int y1;
    private int[] xs;
    private int[] ys;
    private int[] levelx;
    private int[] alpha;

    private static ParticleField instance;

    private ParticleField(final int width, final int height) {
        x = width;
        y = height;
        xs = new int[100];
        ys = new int[100];
        levelx = new int[100];
        alpha = new int[100];
        for(int i = 0; i < xs.length; i++) {
            resetParticle(i);
        }
    }

    private void resetParticle(final int index) {
        // Spawns between two and three heights below the area top, so particles rise into view
        // from beneath.
        xs[index] = x1 + (ResourceLoader.nextRandom() % x);
        ys[index] = (y << 1) + y1 + (ResourceLoader.nextRandom() % y);
        alpha[index] = 255;
    }

    /**
     * Width and height only take effect on the first call, and both must be nonzero because they
     * are used as modulus divisors.
     */
    public static final ParticleField getInstance(final int width, final int height) {
    	if(instance == null)
    	{
            instance = new ParticleField(width, height);
            instance.x = width;
            instance.y = height;
        }
    	return instance;
    }

    public final void render(final Graphics graphics) {
    	graphics.setClip(0, 0, x, y);
        for(int i = 0; i < xs.length; i++)
        {
        	graphics.setColor(255, alpha[i], 0);
            graphics.fillRect(xs[i] - 1 - x1, ys[i] - 1 - y1, 2, 2);
        }
    }

    public final void update(final int offsetX, final int offsetY) {
        x1 = offsetX;
        y1 = offsetY;

        for(int i = 0; i < xs.length; ++i) {
            // levelx counts toward zero and its sign sets the drift direction; each tick moves 0–2
            // pixels that way.
            xs[i] += ResourceLoader.random(3) * (levelx[i] < 0 ? -1 : (levelx[i] == 0 ? 0 : 1));
            ys[i] -= 3;
            if(alpha[i] > 5) {
            	// Fading only starts once the particle is inside the area. From 255 it takes 50
            	// ticks to reach 5 and respawn.
            	if(ys[i] < y1 + y)
                alpha[i] -= 5;
            } else {
                resetParticle(i);
            }

            if(levelx[i] > 0) {
                levelx[i]--;
            } else if(levelx[i] < 0) {
            	levelx[i]++;
            } else {
            	levelx[i] = ResourceLoader.nextRandom() % 22;
            }

            // The horizontal wrap uses a fixed 320-pixel span, not the area width.
            if(xs[i] < x1) {
            	xs[i] = x1 + 320;
            } else if(xs[i] > x1 + 320) {
            	xs[i] = x1;
            }
        }
    }
}
