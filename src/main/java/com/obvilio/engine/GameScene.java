/*
 * Callbacks that a scene supplies for drawing, the two soft keys, loading steps and per-frame
 * updates.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Graphics;

public interface GameScene
{
    void render(final Graphics graphics);
    
    void onLeftKey();
    
    void onRightKey();
    
    void onLoadStep();
    
    void update();
}
