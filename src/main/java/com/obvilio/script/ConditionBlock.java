/*
 * Guarded block of child commands: a test comparing a named game value with a constant decides
 * whether the children run. index counts the children finished so far, and failed records a false
 * test. Both persist across evaluate calls until reset(), which also resets every child, so one
 * block can be driven over many calls. isComplete() holds only once index reaches the child count.
 */
package com.obvilio.script;

import java.util.Vector;

import com.obvilio.actor.GameDataTable;

public final class ConditionBlock extends Command {

    // ==================================================
    // Fields
    //

    private boolean failed;

    /**
     * 判断条件语句运行到哪行数
     */
    private int index;

    public Vector children;

    //
    // Fields
    // ==================================================

    // ==================================================
    // Constructors
    //

    public ConditionBlock(final int type, final String arg) {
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
    public final boolean isComplete() {
        return this.index == this.children.size();
    }

    @Override
    public final boolean evaluate(final ScriptContext ctx) {
        // While failed is clear, the test is repeated on every call, so a block stopped part way
        // is abandoned if its condition stops holding. Once failed is set, later calls skip the
        // test and go straight to the child loop.
        if (!this.failed) {
            boolean holds = false;
            final String name = this.getArg(0);
            final int op = Integer.parseInt(this.getArg(1));
            final int val = Integer.parseInt(this.getArg(2));
            // Arguments follow readCommand's type 5 layout: name, operator byte, int. A value of
            // 100 holds when GameDataTable.isAvailable() is false, and a value above 100 holds
            // when it is true.
            if (val > 99) {
                if (val == 100) {
                    holds = !GameDataTable.isAvailable();
                }
                else {
                    holds = GameDataTable.isAvailable();
                }
            }
            else {
                final int varVal = ctx.getValue(name, val);
                // The game value is on the left. Ops 0 to 5 are >, <, >=, <=, == and !=, so op 2
                // with val 5 and a value of 7 holds. Other ops never hold.
                switch (op) {
                    case 0: {
                        holds = (varVal > val);
                        break;
                    }
                    case 1: {
                        holds = (varVal < val);
                        break;
                    }
                    case 2: {
                        holds = (varVal >= val);
                        break;
                    }
                    case 3: {
                        holds = (varVal <= val);
                        break;
                    }
                    case 4: {
                        holds = (varVal == val);
                        break;
                    }
                    case 5: {
                        holds = (varVal != val);
                        break;
                    }
                    default: {
                        holds = false;
                        break;
                    }
                }
            }
            if (!holds) {
                this.failed = true;
                return true;
            }
        }
        // index only moves past children that return true, so a child returning false is evaluated
        // again on the next call. With no children, the block is complete at once.
        for (int size = this.children.size(), i = this.index; i < size; i++) {
            final Command cmd = (Command) this.children.elementAt(i);
            if (!cmd.evaluate(ctx)) {
                break;
            }
            this.index++;
        }
        return this.index >= this.children.size();
    }

    @Override
    public final void reset() {
        this.index = 0;
        this.failed = false;
        for (int num = this.children.size(), i = 0; i < num; i++) {
            final Command cmd = (Command) this.children.elementAt(i);
            cmd.reset();
        }
    }
    //
    // Methods
    // ==================================================
}
