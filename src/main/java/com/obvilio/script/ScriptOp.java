package com.obvilio.script;

/**
 * Leaf condition. Its arguments are the "%#%"-joined fields that ScriptRunner.readCommand wrote
 * for the same type, so each case must read them in that order. A type with no case evaluates
 * false. An argument that is not a number makes parseInt throw NumberFormatException, which passes
 * out of evaluate and out of ScriptRunner.execute.
 */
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
        int result = 0;
        switch (this.type) {
            case 0: {
                final int num = Integer.parseInt(this.getArg(0));
                // Argument 0 is the short and argument 1 is the string. The requirement count and
                // byte triples after them are not read here. closePrompt() is called only when
                // showBlackScreen returns true.
                result = (ctx.showBlackScreen(this.getArg(1), num) ? 1 : 0);
                if (result != 0) {
                    ctx.closePrompt();
                }
            }
            break;
            case 1:
                Integer.parseInt(this.getArg(0));
                break;
            case 2: {
                final int num = Integer.parseInt(this.getArg(0));
                // This uses the same layout as type 0, and closePrompt() is called only when
                // showTalk returns true.
                result = (ctx.showTalk(this.getArg(1), num) ? 1 : 0);
                if (result != 0) {
                    ctx.closePrompt();
                }
            }
            break;
            case 3:
                result = (ctx.scrollText(Integer.parseInt(this.getArg(0))) ? 1 : 0);
                break;
            case 4: {
                final int p1 = Integer.parseInt(this.getArg(0));
                final int p2 = Integer.parseInt(this.getArg(1));
                final int p3 = Integer.parseInt(this.getArg(2));
                final int p4 = Integer.parseInt(this.getArg(3));
                // Arguments 0 and 1 are shorts, and 2 and 3 are bytes. The fourth is parsed but
                // not passed on.
                result = (ctx.setPlayerAction(p1, p2, p3) ? 1 : 0);
            }
            break;
            case 9:
                this.getArg(0);
                // This type always passes.
                result = 1;
                break;
            case 10:
                // No argument is read here, so the short that readCommand stores for this type is
                // ignored.
                result = (ctx.toggleBackdrop() ? 1 : 0);
                break;
            case 12: {
                final int p1 = Integer.parseInt(this.getArg(0));
                final int p2 = Integer.parseInt(this.getArg(1));
                final int p3 = Integer.parseInt(this.getArg(2));
                final int p4 = Integer.parseInt(this.getArg(3));
                final int p5 = Integer.parseInt(this.getArg(4));
                result = (ctx.placeAtViewEdge(p1, p2, p3, p4, p5) ? 1 : 0);
            }
            break;
            case 13:
                result = (ctx.placeSprite(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)), Integer.parseInt(this.getArg(2))) ? 1 : 0);
                break;
            case 14: {
                final int type = Integer.parseInt(this.getArg(0));
                final int num = Integer.parseInt(this.getArg(1));
                final int hp = Integer.parseInt(this.getArg(2));
                result = (ctx.isOutOfView(type, num, hp) ? 1 : 0);
            }
            break;
            case 15: {
                final int p1 = Integer.parseInt(this.getArg(0));
                final int p2 = Integer.parseInt(this.getArg(1));
                final int p3 = Integer.parseInt(this.getArg(2));
                result = (ctx.moveSpriteTo(p1, p2, p3) ? 1 : 0);
            }
            break;
            case 16:
                result = (ctx.setSpriteState(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1)), Integer.parseInt(this.getArg(2))) ? 1 : 0);
                break;
            case 17: {
                final int heroid = Integer.parseInt(this.getArg(0));
                result = (ctx.waitFrames(heroid) ? 1 : 0);
            }
            break;
            case 18: {
                final int p1 = Integer.parseInt(this.getArg(0));
                final int p2 = Integer.parseInt(this.getArg(1));
                final int p3 = Integer.parseInt(this.getArg(2));
                final int p4 = Integer.parseInt(this.getArg(3));
                final int p5 = Integer.parseInt(this.getArg(4));
                // Only arguments 1, 2 and 4 (all shorts) are passed on. Arguments 0 and 3 are
                // parsed but not used.
                result = (ctx.spawnEffect(p2, p3, p5) ? 1 : 0);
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
                final int p1 = Integer.parseInt(this.getArg(0));
                final int[] p2 = new int[12];
                // Arguments 1 to 12 fill the array. readCommand writes 13 shorts for this type, so
                // every index exists.
                for (int i = 0; i < p2.length; i++) {
                    p2[i] = Integer.parseInt(this.getArg(i + 1));
                }
                result = (ctx.openPanel(p1, p2) ? 1 : 0);
            }
            break;
            case 23:
                result = (ctx.changeLevel(Integer.parseInt(this.getArg(0))) ? 1 : 0);
                break;
            case 24: {
                final int p1 = Integer.parseInt(this.getArg(0));
                final int p2 = Integer.parseInt(this.getArg(1));
                final int p3 = Integer.parseInt(this.getArg(2));
                final int p4 = Integer.parseInt(this.getArg(3));
                final int p5 = Integer.parseInt(this.getArg(4));
                result = (ctx.runFunction(p1, p2, p3, p4, p5) ? 1 : 0);
            }
            break;
            case 25:
                result = (ctx.acceptTask(Integer.parseInt(this.getArg(0)), Integer.parseInt(this.getArg(1))) ? 1 : 0);
                break;
            case 26:
                result = (ctx.completeTask() ? 1 : 0);
                break;
            case 27:
                result = (ctx.learnSkill(Integer.parseInt(this.getArg(0))) ? 1 : 0);
                break;
            case 28:
                result = (ctx.useItem(Integer.parseInt(this.getArg(0))) ? 1 : 0);
                break;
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
            case 33:
                result = (ctx.showMessage(this.getArg(0)) ? 1 : 0);
                break;
            default:
                break;
        }
        return result != 0;
    }
}
