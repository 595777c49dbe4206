/*
 * Stand-in for Nokia UI's com.nokia.mid.ui.DirectGraphics, which no registry serves: written from
 * the game's calls only. fillPolygon(...) fills a polygon with an ARGB colour; MIDP has no alpha fill, so
 * the polygon is scan-converted into an ARGB buffer inside the clip and drawn as an RGB image
 * (MicroEmulator's drawRGB does not blend).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nokia UI declares DirectGraphics as an interface with more drawing and pixel methods; this stub
 * is a final class with fillPolygon only.
 */
public final class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(final Graphics graphics) {
        this.graphics = graphics;
    }

    /** Fills the polygon of n points (xs[xOffset..], ys[yOffset..]) with argb, even-odd rule. */
    public void fillPolygon(final int[] xs, final int xOffset, final int[] ys, final int yOffset, final int n, final int argb) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            left = Math.min(left, xs[xOffset + i]);
            right = Math.max(right, xs[xOffset + i]);
            top = Math.min(top, ys[yOffset + i]);
            bottom = Math.max(bottom, ys[yOffset + i]);
        }
        left = Math.max(left, graphics.getClipX());
        top = Math.max(top, graphics.getClipY());
        right = Math.min(right, graphics.getClipX() + graphics.getClipWidth() - 1);
        bottom = Math.min(bottom, graphics.getClipY() + graphics.getClipHeight() - 1);
        if (n < 3 || left > right || top > bottom) {
            return;
        }
        final int width = right - left + 1;
        final int[] pixels = new int[width * (bottom - top + 1)];
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                boolean inside = false;
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    final int xi = xs[xOffset + i], yi = ys[yOffset + i];
                    final int xj = xs[xOffset + j], yj = ys[yOffset + j];
                    if ((yi > y) != (yj > y) && x < xi + (long) (xj - xi) * (y - yi) / (yj - yi)) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    pixels[(y - top) * width + x - left] = argb;
                }
            }
        }
        graphics.drawImage(Image.createRGBImage(pixels, width, bottom - top + 1, true), left, top, 0);
    }
}
