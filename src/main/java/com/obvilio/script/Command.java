/*
 * Base type for script commands: a type code plus one argument string whose fields are joined by
 * "%#%" and read back by position with getArg. Subclasses implement evaluate, while isComplete and
 * reset default to false and doing nothing.
 */
package com.obvilio.script;

public abstract class Command {

    // ==================================================
    // Fields
    //
	
    protected int type;

    /**
     * 用与解析条件参数
     */
    protected String args;

    //
    // Fields
    // ==================================================

    // ==================================================
    // Methods
    //

    public boolean isComplete() {
        return false;
    }

    public abstract boolean evaluate(ScriptContext ctx);

    public void reset() {}

    public final String getArg(int arg) {
        int start = 0;
        while (true) {
            final int end = this.args.indexOf("%#%", start);
            // Example: on "3%#%hi%#%", index 1 gives "hi". An index at or past the trailing
            // separator gives the empty tail.
            if (end < 0 || --arg < 0) {
                return (end < 0) ? this.args.substring(start, this.args.length()) : this.args.substring(start, end); 
            }
            start = end + "%#%".length();
        }
    }

    //
    // Methods
    // ==================================================
}
