package com.obvilio.script;

/**
 * Game state queried by ScriptOp and ConditionBlock. ScriptOp calls advance() only after addValue
 * or checkValue returns true, and it ignores advance()'s own result.
 */
public interface ScriptContext {

    boolean isPaused();

    boolean hasWon();

    boolean hasFlag(final String name);

    boolean isUnlocked(final int gid);

    boolean isRecruited(final int sid);

    boolean isSold(final int gid);

    boolean isBuilt(final int id);

    boolean hasHero(final int sid);

    boolean hasItems(final int type, final int num, final int hp);

    boolean isVisited(final int hid);
    
    boolean hasSkill(final int hid);

    boolean hasVar(final String name);

    boolean hasUnitAt(final int hero, final int x, final int y);

    boolean hasAreaAt(final int hero, final int x, final int y, final int w, final int h);

    boolean hasAll(final int hid, final int[] buildingList);

    boolean isVictory();

    boolean isDefeat();

    boolean isTurnOver();

    boolean advance();

    boolean hasCount(final int hid, final int type, final int hp);

    boolean hasCountAt(final int hid, final int type, final int hp, final int x, final int y);

    /**
     * ConditionBlock passes its comparison value as val and then compares the returned value
     * against that same number.
     */
    int getValue(final String name, final int val);

    boolean checkValue(final String name, final int val);

    boolean addValue(final String name, final int val);

    boolean hasResource(final int hid, final int idx, final int val);

    boolean hasStock(final int hid, final int idx, final int val);

    boolean hasTech(final int hid, final int tid, final int lv);

    boolean hasLevel(final int hid, final int val);
}
