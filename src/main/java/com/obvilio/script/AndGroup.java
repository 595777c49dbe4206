package com.obvilio.script;

import java.util.Vector;

/**
 * Passes only when every child passes; an empty group passes (0 >= 0). Its children are read by
 * ScriptRunner until an unknown type byte appears.
 */
public final class AndGroup extends Command {

    // ==================================================
    // Fields
    //

    public Vector children;

    //
    // Fields
    // ==================================================

    // ==================================================
    // Constructors
    //

    public AndGroup(final int type, final String arg) {
        this.type = type;
        this.args = arg;
        this.children = new Vector(10);
    }

    //
    // Constructors
    // ==================================================

    // ==================================================
    // Methods
    //

    @Override
    public final boolean evaluate(final ScriptContext context) {
        final int size = this.children.size();
        int passed = 0;
        for (int i = 0; i < size; i++) {
            final Command cmd = (Command) this.children.elementAt(i);
            // There is no early exit: every child is evaluated on each call, so side effects such
            // as closePrompt() in later children still run after one fails.
            if (cmd.evaluate(context)) {
                passed++;
            }
        }
        return passed >= size;
    }

    //
    // Methods
    // ==================================================
}
