/*
 * Runs single script ops and an AndGroup against a ScriptContext proxy that logs every call. The
 * tests use the log to check which calls an op makes, in what order and with which arguments.
 */
package com.obvilio.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ScriptOpTest {

    /**
     * A context that records its calls, answers getValue with value and true only to the calls
     * (a name, or a name with its arguments) that yes lists.
     */
    static ScriptContext context(final List<String> calls, final int value, final String... yes) {
        return (ScriptContext) Proxy.newProxyInstance(ScriptContext.class.getClassLoader(),
                new Class[] {ScriptContext.class}, (proxy, method, args) -> {
                    // A call with no arguments logs as its bare name, such as closePrompt; one
                    // with arguments adds them in brackets.
                    final String call = method.getName() + (args == null ? "" : java.util.Arrays.toString(args));
                    calls.add(call);
                    if (method.getReturnType() == int.class) {
                        return value;
                    }
                    // Listing a bare name in yes accepts that method with any arguments.
                    return java.util.Arrays.asList(yes).contains(call) || java.util.Arrays.asList(yes).contains(method.getName());
                });
    }

    @Test
    public void opsReadTheirJoinedArgumentsAndAdvanceOnlyOnSuccess() {
        List<String> calls = new ArrayList<String>();
        ScriptContext ctx = context(calls, 0, "showBlackScreen[gold, 3]");
        // From 3%#%gold%#%, op 0 calls showBlackScreen with gold and then 3. closePrompt follows
        // only after that call succeeds, which is why none follows the call with 4.
        assertTrue(new ScriptOp(0, "3%#%gold%#%").evaluate(ctx));
        assertFalse(new ScriptOp(0, "4%#%gold%#%").evaluate(ctx));
        // Op 9 makes no call and passes.
        assertTrue(new ScriptOp(9, "any").evaluate(ctx));
        assertFalse(new ScriptOp(13, "1%#%20%#%30").evaluate(ctx));
        assertEquals("[showBlackScreen[gold, 3], closePrompt, showBlackScreen[gold, 4], placeSprite[1, 20, 30]]", calls.toString());
    }

    @Test
    public void andGroupEvaluatesEveryChildAndPassesOnlyWhenAllDo() {
        List<String> calls = new ArrayList<String>();
        AndGroup group = new AndGroup(7, "");
        assertTrue(group.evaluate(context(calls, 0, "showBlackScreen[gold, 3]")));
        group.children.addElement(new ScriptOp(13, "1%#%2%#%3"));
        group.children.addElement(new ScriptOp(0, "3%#%gold%#%"));
        // The failing placeSprite does not stop the group: the next child still runs, and the
        // group fails.
        assertFalse(group.evaluate(context(calls, 0, "showBlackScreen[gold, 3]")));
        assertEquals("[placeSprite[1, 2, 3], showBlackScreen[gold, 3], closePrompt]", calls.toString());
    }
}
