/*
 * Stand-in for Nokia UI's com.nokia.mid.ui.FullCanvas, which no registry serves: written from the
 * game's calls only. A MIDP Canvas whose view overrides Canvas's own event methods; it adds the
 * per-frame update hook and runs one frame in tick().
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    /**
     * Empty; Nokia UI's FullCanvas takes the full screen, this sets nothing.
     */
    protected FullCanvas() {
    }

    /** The per-frame update. */
    protected void update() {
    }

    /** One frame: the update, then the repaint, finished before it returns. */
    public void tick() {
        update();
        repaint();
        serviceRepaints();
    }

    /** The MIDlet was paused. */
    public void onPause() {
    }
}
