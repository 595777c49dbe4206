/*
 * Stand-in for Nokia UI's com.nokia.mid.ui.DirectUtils, which no registry serves: written from
 * the game's calls only.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils
{
    private DirectUtils() {
    }

    /**
     * Nokia UI's DirectUtils also creates images; this stub only wraps a Graphics.
     */
    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
