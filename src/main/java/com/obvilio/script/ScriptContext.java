package com.obvilio.script;

/**
 * Game state queried by ScriptOp and ConditionBlock. ScriptOp calls closePrompt() only after showBlackScreen
 * or showTalk returns true, and it ignores closePrompt()'s own result.
 */
public interface ScriptContext {

    boolean lockCamera();

    boolean unlockCamera();

    boolean postMessage(final String name);

    boolean changeLevel(final int gid);

    boolean learnSkill(final int sid);

    boolean useItem(final int gid);

    boolean releaseSprite(final int id);

    boolean waitFrames(final int sid);

    boolean setPlayerAction(final int type, final int num, final int hp);

    boolean focusOnSprite(final int hid);
    
    boolean scrollText(final int hid);

    boolean showMessage(final String name);

    boolean placeSprite(final int hero, final int x, final int y);

    boolean runFunction(final int hero, final int x, final int y, final int w, final int h);

    boolean openPanel(final int hid, final int[] buildingList);

    boolean releaseEffect();

    boolean completeTask();

    boolean toggleBackdrop();

    boolean closePrompt();

    boolean isOutOfView(final int hid, final int type, final int hp);

    boolean placeAtViewEdge(final int hid, final int type, final int hp, final int x, final int y);

    /**
     * ConditionBlock passes its comparison value as val and then compares the returned value
     * against that same number.
     */
    int getValue(final String name, final int val);

    boolean showTalk(final String name, final int val);

    boolean showBlackScreen(final String name, final int val);

    boolean moveSpriteTo(final int hid, final int idx, final int val);

    boolean setSpriteState(final int hid, final int idx, final int val);

    boolean spawnEffect(final int hid, final int tid, final int lv);

    boolean acceptTask(final int hid, final int val);
}
