package com.obvilio.engine;

import com.platform.ui.graphics.ScreenGraphics;

/**
 * Scene driven by GameView: key callbacks, loading steps, per-frame update and rendering.
 */
public interface GameScene
{
    void render(final ScreenGraphics graphics);
    
    void onLeftKey();
    
    void onRightKey();
    
    void onLoadStep();
    
    void update();
}
