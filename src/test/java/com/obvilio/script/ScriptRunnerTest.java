/*
 * Runs ScriptRunner over a script written once into entry 1 of a test pack, with the recording
 * context from ScriptOpTest, and checks where each execute() stops and resumes. A failing command
 * ends a run and is tried again on the next one, a passed block ends its run, and reset() starts
 * over from the first command.
 */
package com.obvilio.script;

import static com.obvilio.script.ScriptOpTest.context;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obvilio.TestResources;

public class ScriptRunnerTest
{
    private static String path;

    /**
     * Pack entry 1: an always-passing op; a block run while "gold" >= 3 with a placeSprite and an
     * showBlackScreen (one requirement triple) inside; an AND of scrollText and toggleBackdrop; lockCamera.
     */
    @BeforeClass
    public static void script() throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DataOutputStream writes shorts and ints high byte first.
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(4);
        out.writeByte(9);
        out.writeShort(2);
        out.writeBytes("hi");
        out.writeByte(1);
        out.writeByte(5);
        out.writeShort(4);
        out.writeBytes("gold");
        out.writeByte(2);
        out.writeInt(3);
        out.write(new byte[] { 13, 0, 1, 0, 2, 0, 3 });
        out.write(new byte[] { 0, 0, 3, 0, 4 });
        out.writeBytes("gold");
        out.write(new byte[] { 1, 7, 8, 9, 99 });
        out.write(new byte[] { 7, 3, 0, 4, 10, 0, 0, 99, 31 });
        path = TestResources.put("script-test.bin", TestResources.pack(new byte[] { 1 }, bytes.toByteArray()));
    }

    @Test
    public void aPassedBlockEndsTheRunAndTheNextRunStartsAtTheLastCommand() throws Exception {
        final List<String> calls = new ArrayList<String>();
        // yes is handed to the proxy as the varargs array itself, so setting yes[1] later changes
        // which calls pass partway through the test.
        final String[] yes = { "showBlackScreen[gold, 3]", "" };
        // getValue answers 5, at least the block's 3, so the block is entered.
        final ScriptRunner runner = new ScriptRunner(path, 1, context(calls, 5, yes));
        assertTrue(runner.load());
        assertTrue(runner.reset());
        // placeSprite is not yet accepted, so the run stops inside the block and returns false.
        assertFalse(runner.execute());
        yes[1] = "placeSprite";
        // The condition is asked again; the block's children run in order, then the AND is skipped.
        assertTrue(runner.execute());
        assertFalse(runner.execute());
        assertEquals("[getValue[gold, 3], placeSprite[1, 2, 3], getValue[gold, 3], placeSprite[1, 2, 3], "
                + "showBlackScreen[gold, 3], closePrompt, lockCamera]", calls.toString());
    }

    @Test
    public void aFalseBlockIsPassedOverAndFailedCommandsAreRetried() throws Exception {
        final List<String> calls = new ArrayList<String>();
        final String[] yes = { "scrollText", "", "" };
        // getValue answers 2, below 3, so the block is passed over and the run goes on to the AND.
        final ScriptRunner runner = new ScriptRunner(path, 1, context(calls, 2, yes));
        assertTrue(runner.load());
        assertTrue(runner.reset());
        assertFalse(runner.execute());
        yes[1] = "toggleBackdrop";
        yes[2] = "lockCamera";
        assertTrue(runner.execute());
        assertEquals("[getValue[gold, 3], scrollText[4], toggleBackdrop, scrollText[4], toggleBackdrop, lockCamera]", calls.toString());
        // reset() runs the script from the start again, the block's condition too.
        runner.reset();
        assertTrue(runner.execute());
        // Op 9 makes no call, so the seventh call, the first after reset, is the block's
        // condition.
        assertEquals("getValue[gold, 3]", calls.get(6));

        // The last entry has no closing offset, a missing pack no entries, and entry 0 ends after
        // its flag byte: none loads.
        assertFalse(new ScriptRunner(path, 2, context(calls, 0)).load());
        assertFalse(new ScriptRunner(path, 0, context(calls, 0)).load());
        assertFalse(new ScriptRunner("/missing.bin", 0, context(calls, 0)).load());
    }
}
