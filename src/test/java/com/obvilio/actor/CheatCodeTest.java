/*
 * Checks CheatCode's buffer of the last six digit keys: six equal digits recorded after
 * startSequence match a code, and a mix of digits matches none.
 */
package com.obvilio.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatCodeTest {

    private static void type(int digit, int times) {
        for (int i = 0; i < times; i++) {
            // recordKey must accept every digit typed.
            assertTrue(CheatCode.recordKey(digit));
        }
    }

    @Test
    public void sixSameDigitsAfterStartMatchTheirCode() {
        CheatCode.startSequence();
        type(3, 6);
        assertEquals(2, CheatCode.matchCheatCode());
        // A match clears the buffer, so the same code does not match twice.
        assertEquals(-1, CheatCode.matchCheatCode());
    }

    @Test
    public void mixedDigitsMatchNothing() {
        CheatCode.startSequence();
        // Five 1s and a 2 fill all six slots.
        type(1, 5);
        type(2, 1);
        assertEquals(-1, CheatCode.matchCheatCode());
        // A seventh key wraps to slot 0: 2,1,1,1,1,2 still matches nothing.
        type(2, 1);
        assertEquals(-1, CheatCode.matchCheatCode());
    }
}
