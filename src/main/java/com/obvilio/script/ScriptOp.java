/*
 * Runs one leaf script command. The type code picks a ScriptContext call, the fields that
 * readCommand packed into the argument string are parsed back by position with getArg and
 * Integer.parseInt, and the call's boolean becomes evaluate's result. ScriptOp keeps no state of
 * its own, so a command evaluated again after returning false re-parses its arguments and repeats
 * the same call. Some types parse fields whose values are not passed on.
 */
package com.obvilio.script;

public final class ScriptOp extends Command {

    /**
     * 构造函数，初始化配置文件条件
     */
    public ScriptOp(final int type, final String arg) {

        this.type = type;
        this.args = arg;

    }

    @Override
    public final boolean evaluate(final ScriptContext ctx) {
        // Kept as 0 or 1 and converted at the end. Any path that leaves it at 0, including the
        // default case, makes evaluate return false.
        int result = 0;
        switch (this.type) {
            case 0: {
                final int portrait = Integer.parseInt(this.getArg(0));
                // Argument 0 is the short and argument 1 is the string. The requirement count and
                // byte triples after them are not read here. closePrompt() is called only when
                // showBlackScreen returns true.
                result = (ctx.showBlackScreen(this.getArg(1), portrait) ? 1 : 0);
                if (result != 0) {
                    ctx.closePrompt();
                }
            }
            break;
            // Type 1 parses its short and calls nothing, so it always evaluates to false, which
            // holds execute at that command.
            case 1:
                Integer.parseInt(this.getArg(0));
                break;
            case 2: {
                final int portrait = Integer.parseInt(this.getArg(0));
                // This uses the same layout as type 0, and closePrompt() is called only when
                // showTalk returns true.
                result = (ctx.showTalk(this.getArg(1), portrait) ? 1 : 0);
                if (result != 0) {
                    ctx.closePrompt();
                }
            }
            break;
            case 3:
                result = (ctx.scrollText(Integer.parseInt(this.getArg(0))) ? 1 : 0);
                break;
            // Type 4 carries four fields, two shorts and then two bytes. The fourth is parsed, but
            // only the first three reach setPlayerAction.
            case 4: {
                final int action = Integer.parseInt(this.getArg(0));
                final int state = Integer.parseInt(this.getArg(1));
                final int mirrored = Integer.parseInt(this.getArg(2));
                Integer.parseInt(this.getArg(3));
                result = (ctx.setPlayerAction(action, state, mirrored) ? 1 : 0);
            }
            break;
            // Type 9 holds a string and a byte. It fetches the string without using it and always
            // succeeds.
            case 9:
                this.getArg(0);
                result = 1;
                break;
            // Type 10's stored short is not read here, so the result depends only on
            // toggleBackdrop().
            case 10:
                result = (ctx.toggleBackdrop() ? 1 : 0);
                break;
            case 12: {
                final int sprite = Integer.parseInt(this.getArg(0));
                final int state = Integer.parseInt(this.getArg(1));
                final int keepState = Integer.parseInt(this.getArg(2));
                // Field 4 has no trailing separator in the type 12 layout, so getArg(4) takes the
                // tail branch: for "4%#%2%#%1%#%30%#%0" it returns "0".
                final int y = Integer.parseInt(this.getArg(3));
                final int leftEdge = Integer.parseInt(this.getArg(4));
                result = (ctx.placeAtViewEdge(sprite, state, keepState, y, leftEdge) ? 1 : 0);
            }
            break;
            case 13:
                result = (ctx.placeSprite(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)), Integer.parseInt(this.getArg(2))) ? 1 : 0);
                break;
            case 14: {
                final int sprite = Integer.parseInt(this.getArg(0));
                final int right = Integer.parseInt(this.getArg(1));
                final int below = Integer.parseInt(this.getArg(2));
                result = (ctx.isOutOfView(sprite, right, below) ? 1 : 0);
            }
            break;
            case 15: {
                final int sprite = Integer.parseInt(this.getArg(0));
                final int tileX = Integer.parseInt(this.getArg(1));
                final int tileY = Integer.parseInt(this.getArg(2));
                result = (ctx.moveSpriteTo(sprite, tileX, tileY) ? 1 : 0);
            }
            break;
            case 16:
                result = (ctx.setSpriteState(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)), Integer.parseInt(this.getArg(2))) ? 1 : 0);
                break;
            case 17: {
                final int frames = Integer.parseInt(this.getArg(0));
                result = (ctx.waitFrames(frames) ? 1 : 0);
            }
            break;
            case 18: {
                // Of type 18's five fields, the first and fourth are parsed and dropped. Fields 1,
                // 2 and 4 become state, offsetX and offsetY.
                Integer.parseInt(this.getArg(0));
                final int state = Integer.parseInt(this.getArg(1));
                final int offsetX = Integer.parseInt(this.getArg(2));
                Integer.parseInt(this.getArg(3));
                final int offsetY = Integer.parseInt(this.getArg(4));
                result = (ctx.spawnEffect(state, offsetX, offsetY) ? 1 : 0);
            }
            break;
            case 19:
                result = (ctx.releaseSprite(Integer.parseInt(this.getArg(0))) ? 1 : 0);
                break;
            case 20: {
                // Argument 0 is the constant 1 that readCommand writes for this type. It is
                // parsed, but the result depends only on releaseEffect().
                Integer.parseInt(this.getArg(0));
                result = (ctx.releaseEffect() ? 1 : 0);
            }
            break;
            case 21: {
                final int panel = Integer.parseInt(this.getArg(0));
                // Arguments 1 to 12 fill the array in order. For "7%#%10%#%11%#%...%#%21%#%",
                // panel is 7 and values runs from 10 to 21.
                final int[] values = new int[12];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Integer.parseInt(this.getArg(i + 1));
                }
                result = (ctx.openPanel(panel, values) ? 1 : 0);
            }
            break;
            case 23:
                result = (ctx.changeLevel(Integer.parseInt(this.getArg(0))) ? 1 : 0);
                break;
            case 24: {
                final int function = Integer.parseInt(this.getArg(0));
                final int argA = Integer.parseInt(this.getArg(1));
                final int argB = Integer.parseInt(this.getArg(2));
                final int argC = Integer.parseInt(this.getArg(3));
                final int argD = Integer.parseInt(this.getArg(4));
                result = (ctx.runFunction(function, argA, argB, argC, argD) ? 1 : 0);
            }
            break;
            case 25:
                result = (ctx.acceptTask(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1))) ? 1 : 0);
                break;
            // Type 26's argument string is only a separator, so there is nothing to parse.
            case 26:
                result = (ctx.completeTask() ? 1 : 0);
                break;
            case 27:
                result = (ctx.learnSkill(Integer.parseInt(this.getArg(0))) ? 1 : 0);
                break;
            case 28:
                result = (ctx.useItem(Integer.parseInt(this.getArg(0))) ? 1 : 0);
                break;
            // The text is passed exactly as readString decoded it, with no parsing.
            case 29:
                result = (ctx.postMessage(this.getArg(0)) ? 1 : 0);
                break;
            case 30:
                result = (ctx.focusOnSprite(Integer.parseInt(this.getArg(0))) ? 1 : 0);
                break;
            case 31:
                result = (ctx.lockCamera() ? 1 : 0);
                break;
            case 32:
                result = (ctx.unlockCamera() ? 1 : 0);
                break;
            // Type 33 stores a string, a count and byte triples, and only the string is passed on.
            case 33:
                result = (ctx.showMessage(this.getArg(0)) ? 1 : 0);
                break;
            // Types 5 and 7 are built as ConditionBlock and AndGroup rather than ScriptOp. Any
            // code without a case here returns false.
            default:
                break;
        }
        return result != 0;
    }
}
