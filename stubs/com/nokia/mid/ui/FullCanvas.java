/*
 * Stand-in for Nokia UI's com.nokia.mid.ui.FullCanvas, which no registry serves: written from the
 * game's calls only. A MIDP Canvas that hands its events to the hooks GameView overrides and runs
 * one frame in tick().
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas() {
    }

    /** Full-screen mode on or off. */
    public final void l(final boolean fullScreen) {
        setFullScreenMode(fullScreen);
    }

    /** Pointer pressed. */
    public void T(final int x, final int y) {
    }

    /** Pointer released. */
    public void U(final int x, final int y) {
    }

    /** Pointer dragged. */
    public void V(final int x, final int y) {
    }

    /** Key pressed. */
    public void bA(final int keyCode) {
    }

    /** Key released. */
    public void bB(final int keyCode) {
    }

    /** The per-frame update. */
    protected void cY() {
    }

    /** Paints the frame. */
    public void e(final Graphics graphics) {
    }

    /** One frame: the update, then the repaint, finished before it returns. */
    public void tick() {
        cY();
        repaint();
        serviceRepaints();
    }

    /** The MIDlet was paused. */
    public void onPause() {
    }

    protected final void paint(final Graphics graphics) {
        e(graphics);
    }

    protected final void keyPressed(final int keyCode) {
        bA(keyCode);
    }

    protected final void keyReleased(final int keyCode) {
        bB(keyCode);
    }

    protected final void pointerPressed(final int x, final int y) {
        T(x, y);
    }

    protected final void pointerReleased(final int x, final int y) {
        U(x, y);
    }

    protected final void pointerDragged(final int x, final int y) {
        V(x, y);
    }
}
