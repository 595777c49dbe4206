/*
 * Callbacks through which script commands act on and query the game. Every method except getValue
 * reports whether its step is finished. After a false, execute and ConditionBlock evaluate that
 * same command again on a later call, and AndGroup re-runs all of its children, so an
 * implementation may see the same call repeated.
 */
package com.obvilio.script;

/**
 * Game state queried by ScriptOp and ConditionBlock. ScriptOp calls closePrompt() only after
 * showBlackScreen or showTalk returns true, and it ignores closePrompt()'s own result.
 */
public interface ScriptContext {

    boolean lockCamera();

    boolean unlockCamera();

    boolean postMessage(final String text);

    boolean changeLevel(final int level);

    boolean learnSkill(final int skill);

    boolean useItem(final int item);

    boolean releaseSprite(final int sprite);

    boolean waitFrames(final int frames);

    boolean setPlayerAction(final int action, final int state, final int mirrored);

    boolean focusOnSprite(final int sprite);
    
    boolean scrollText(final int mode);

    boolean showMessage(final String text);

    boolean placeSprite(final int sprite, final int tileX, final int tileY);

    boolean runFunction(final int function, final int argA, final int argB, final int argC, final int argD);

    /**
     * ScriptOp always passes exactly 12 values, parsed from the type 21 payload.
     */
    boolean openPanel(final int panel, final int[] values);

    boolean releaseEffect();

    boolean completeTask();

    boolean toggleBackdrop();

    boolean closePrompt();

    boolean isOutOfView(final int sprite, final int right, final int below);

    boolean placeAtViewEdge(final int sprite, final int state, final int keepState, final int y, final int leftEdge);

    /**
     * This is the only non-boolean query. ConditionBlock compares its result with the block's
     * constant val, which it also passes as the second argument.
     */
    int getValue(final String name, final int val);

    boolean showTalk(final String text, final int portrait);

    boolean showBlackScreen(final String text, final int portrait);

    boolean moveSpriteTo(final int sprite, final int tileX, final int tileY);

    boolean setSpriteState(final int sprite, final int state, final int mirrored);

    boolean spawnEffect(final int state, final int offsetX, final int offsetY);

    boolean acceptTask(final int slot, final int task);
}
