package com.obvilio.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ScriptOpTest {

    /** A context that records its calls and answers true only for addValue("gold", 3). */
    private static ScriptContext context(final List<String> calls) {
        return (ScriptContext) Proxy.newProxyInstance(ScriptContext.class.getClassLoader(),
                new Class[] {ScriptContext.class}, (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : java.util.Arrays.toString(args)));
                    if (method.getReturnType() == int.class) {
                        return 0;
                    }
                    return "addValue".equals(method.getName()) && "gold".equals(args[0]) && (Integer) args[1] == 3;
                });
    }

    @Test
    public void opsReadTheirJoinedArgumentsAndAdvanceOnlyOnSuccess() {
        List<String> calls = new ArrayList<String>();
        ScriptContext ctx = context(calls);
        assertTrue(new ScriptOp(0, "3%#%gold%#%").evaluate(ctx));
        assertFalse(new ScriptOp(0, "4%#%gold%#%").evaluate(ctx));
        assertTrue(new ScriptOp(9, "any").evaluate(ctx));
        assertFalse(new ScriptOp(13, "1%#%20%#%30").evaluate(ctx));
        assertEquals("[addValue[gold, 3], advance, addValue[gold, 4], hasUnitAt[1, 20, 30]]", calls.toString());
    }

    @Test
    public void andGroupEvaluatesEveryChildAndPassesOnlyWhenAllDo() {
        List<String> calls = new ArrayList<String>();
        AndGroup group = new AndGroup(7, "");
        assertTrue(group.evaluate(context(calls)));
        group.children.addElement(new ScriptOp(13, "1%#%2%#%3"));
        group.children.addElement(new ScriptOp(0, "3%#%gold%#%"));
        assertFalse(group.evaluate(context(calls)));
        assertEquals("[hasUnitAt[1, 2, 3], addValue[gold, 3], advance]", calls.toString());
    }
}
