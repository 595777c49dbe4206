/*
 * Loads a binary script and steps through it. load() obtains the bytes, either a whole resource or
 * one entry of a packed resource via loadResource. It reads a one-byte and a one-short header,
 * then decodes commands with readCommand until the stream is empty, recursing into nested blocks.
 * Each command keeps its fields as a "%#%"-joined string for Command.getArg. execute() runs the
 * top-level list from cursor against the ScriptContext and stops at the first unfinished command
 * so the next call resumes there, while reset() rewinds cursor and every command's progress.
 */
package com.obvilio.script;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

/**
 * 脚本文件解析与执行
 */
public final class ScriptRunner {

    /**
     * Scratch space for each 4-byte field read in loadResource. It is static, so every instance
     * shares it.
     */
    private static byte[] intBuffer = new byte[4];

    // ==================================================
    // Fields
    //

    private Vector commands = null;
    /**
     * 资源路径
     */
    private String path;

    /**
     * Index into a packed resource, or a negative value to read path itself as the script (see
     * load).
     */
    private int entry;

    /**
     * 判断解析文件中开始的指令位
     */
    private int cursor;

    /**
     * Handed to every evaluate call that execute makes.
     */
    private ScriptContext context;

    //
    // Fields
    // ==================================================

    // ==================================================
    // Constructors
    //

    public ScriptRunner(final String path, final int entry, final ScriptContext ctx) {
        // Construction reads nothing. commands stays null until load() runs, and execute() depends
        // on it.
        this.path = path;
        this.entry = entry;
        this.context = ctx;
    }

    //
    // Constructors
    // ==================================================

    // ==================================================
    // Methods
    //

    /**
     * 以字节流的方式解析文件的结构类型值
     */
    private Command readCommand(final int type, final DataInputStream dis) throws IOException {
        // Stays null for any type without a case. The child loops in cases 5 and 7 use that null
        // as their end marker, after the marker's type byte has already been consumed and nothing
        // more.
        Command cmd = null;
        // Each field is appended as decimal text followed by "%#%" so ScriptOp can fetch it by
        // position with getArg. Some layouts omit the last separator, and getArg handles that by
        // returning the tail.
        final StringBuffer sb = new StringBuffer();
        switch (type) {
            case 0: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(readString(dis));
                sb.append("%#%");
                // readByte is signed, so the count ranges from -128 to 127, and a count of 0 or
                // less reads no triples. Example: short 3, string "hi", count 1 and bytes 1 2 3
                // give "3%#%hi%#%1%#%1%#%2%#%3%#%".
                final int numRequirements = dis.readByte();
                sb.append(numRequirements);
                sb.append("%#%");
                for (int j = 0; j < numRequirements; j++) {
                    sb.append(dis.readByte());
                    sb.append("%#%");
                    sb.append(dis.readByte());
                    sb.append("%#%");
                    sb.append(dis.readByte());
                    sb.append("%#%");
                }
                cmd = new ScriptOp(0, sb.toString());
            }
            break;
            case 1:
                // One short and no separator, so getArg(0) returns the whole string.
                cmd = new ScriptOp(1, sb.append(dis.readShort()).toString());
                break;
            case 2: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(readString(dis));
                sb.append("%#%");
                final int numRequirements = dis.readByte();
                sb.append(numRequirements);
                sb.append("%#%");
                for (int j = 0; j < numRequirements; j++) {
                    sb.append(dis.readByte());
                    sb.append("%#%");
                    sb.append(dis.readByte());
                    sb.append("%#%");
                    sb.append(dis.readByte());
                    sb.append("%#%");
                }
                cmd = new ScriptOp(2, sb.toString());
            }
            break;
            case 3: {
                sb.append(dis.readShort());
                cmd = new ScriptOp(3, sb.toString());
            }
            break;
            case 4: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                cmd = new ScriptOp(4, sb.toString());
            }
            break;
            case 5: {
                sb.append(readString(dis));
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                sb.append(dis.readInt());
                // The header fields become getArg 0, 1 and 2 for ConditionBlock: the name, the
                // operator byte and a 4-byte int, the last with no trailing separator.
                cmd = new ConditionBlock(5, sb.toString());
                final ConditionBlock block = (ConditionBlock) cmd;
                // 读取子指令，直到遇到无法识别的类型（块结束标记）
                while (true) {
                    // Recursion lets blocks nest. Each inner block consumes its own end marker, so
                    // the outer loop continues with the next byte.
                    final int childType = dis.readByte();
                    final Command child = this.readCommand(childType, dis);
                    if (child == null) {
                        break;
                    }
                    block.children.addElement(child);
                }
            }
            break;
            case 7: {
                // An AndGroup has no header fields, and its children are read exactly like a
                // ConditionBlock's.
                cmd = new AndGroup(7, "");
                final AndGroup group = (AndGroup) cmd;
                while (true) {
                    final int childType = dis.readByte();
                    final Command child = this.readCommand(childType, dis);
                    if (child == null) {
                        break;
                    }
                    group.children.addElement(child);
                }
            }
            break;
            case 9: {
                sb.append(readString(dis));
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                cmd = new ScriptOp(9, sb.toString());
            }
            break;
            case 10: {
                // The short must be read even though ScriptOp ignores it, or every later command
                // would be decoded from the wrong offset.
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ScriptOp(10, sb.toString());
            }
            break;
            case 12: {
                // The layout is short, short, byte, short, byte, with no separator after the final
                // byte.
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readByte());
                cmd = new ScriptOp(12, sb.toString());
            }
            break;
            case 13: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ScriptOp(13, sb.toString());
                break;
            }
            case 14: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                cmd = new ScriptOp(14, sb.toString());
            }
            break;
            case 15: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ScriptOp(15, sb.toString());
            }
            break;
            case 16: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                cmd = new ScriptOp(16, sb.toString());
            }
            break;
            case 17: {
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ScriptOp(17, sb.toString());
            }
            break;
            case 18: {
                // The layout is short, short, short, byte, short, matching ScriptOp's five type 18
                // arguments.
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readByte());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ScriptOp(18, sb.toString());
            }
            break;
            case 19: {
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ScriptOp(19, sb.toString());
            }
            break;
            case 20:
                // Consumes no bytes: the argument is the constant 1, not a field from the stream.
                sb.append(1);
                sb.append("%#%");
                cmd = new ScriptOp(20, sb.toString());
                break;
            case 21: {
                // Reads 13 shorts: one id followed by the 12 values that ScriptOp passes to openPanel
                // as an array.
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ScriptOp(21, sb.toString());
            }
            break;
            case 23: {
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ScriptOp(23, sb.toString());
            }
            break;
            case 24: {
                // Five shorts for runFunction, the last with no trailing separator.
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                cmd = new ScriptOp(24, sb.toString());
            }
            break;
            case 25: {
                sb.append(dis.readShort());
                sb.append("%#%");
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ScriptOp(25, sb.toString());
            }
            break;
            case 26: {
                // No payload, so the argument string is just the separator.
                sb.append("%#%");
                cmd = new ScriptOp(26, sb.toString());
            }
            break;
            case 27: {
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ScriptOp(27, sb.toString());
            }
            break;
            case 28: {
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ScriptOp(28, sb.toString());
            }
            break;
            case 29: {
                sb.append(readString(dis));
                sb.append("%#%");
                cmd = new ScriptOp(29, sb.toString());
            }
            break;
            case 30: {
                sb.append(dis.readShort());
                sb.append("%#%");
                cmd = new ScriptOp(30, sb.toString());
            }
            break;
            case 31:
                // Types 31 and 32 have no payload and an empty argument string.
                cmd = new ScriptOp(31, "");
                break;
            case 32:
                cmd = new ScriptOp(32, "");
                break;
            case 33: {
                // Same layout as type 0, but without the leading short.
                sb.append(readString(dis));
                sb.append("%#%");
                final int numRequirements = dis.readByte();
                sb.append(numRequirements);
                sb.append("%#%");
                for (int j = 0; j < numRequirements; j++) {
                    sb.append(dis.readByte());
                    sb.append("%#%");
                    sb.append(dis.readByte());
                    sb.append("%#%");
                    sb.append(dis.readByte());
                    sb.append("%#%");
                }
                cmd = new ScriptOp(33, sb.toString());
            }
            break;
            default:
                // Unknown types consume nothing after their type byte, which is what lets them end
                // a block.
                break;
        }
        return cmd;
    }

    /**
     * 读取以short长度开头的UTF-8文本字段
     */
    private static String readString(final DataInputStream dis) throws IOException {
        // The length is a signed 2-byte value, so text can be at most 32767 bytes. A negative
        // length fails the allocation and a short stream fails readFully, and both reach load()'s
        // catch. The bytes are decoded as standard UTF-8, not the modified UTF-8 of
        // DataInputStream.readUTF.
        final int length = dis.readShort();
        final byte[] data = new byte[length];
        dis.readFully(data);
        return new String(data, "UTF-8");
    }

    /**
     * 按小端序读取4个字节组成的整数
     */
    private static int readInt(final byte[] data, final int offset, final int length) {
        // Little-endian: the loop goes from byte 3 down to byte 0, shifting the total left 8 bits
        // before each OR. Byte 3 keeps its sign and bytes 0 to 2 are masked, so 2C 01 00 00 gives
        // 300 and FF FF FF FF gives -1.
        int n = 0;
        for (int i = 3; i >= 0; i--) {
            n <<= 8;
            if (i == 3) {
                n |= data[3];
            } else {
                n |= (data[i] & 0xff);
            }
        }
        return n;
    }

    /**
     * 读取资源，先解析当前字节的4位读取每段字节下标
     */
    private static byte[] loadResource(final String path, final int entry) {
        // Layout is a 4-byte entry count, then that many 4-byte offsets, then the data. Offsets
        // count from the end of the offset table, because the whole table is read before skipping.
        // Entry i runs from offset i to offset i+1. Example: offsets 0, 40, 100 with entry = 1 skip 40
        // bytes and read 60. The last entry has no following offset, so its length stays 0 and
        // load() returns false; the table therefore needs a closing offset. Any exception gives
        // null.
        byte[] data;
        try {
            int skipBytes = 0;
            int length = 0;
            final DataInputStream in = new DataInputStream(MIDPHelper.b(path.getClass(), path));
            in.readFully(ScriptRunner.intBuffer);
            final int size = readInt(ScriptRunner.intBuffer, 0, 4);
            // An entry at or past the count leaves skipBytes and length at 0, giving an empty
            // array that load() rejects. An offset smaller than the one before it gives a negative
            // length, which throws and makes the method return null.
            for (int i = 0; i < size; i++) {
                in.readFully(ScriptRunner.intBuffer);
                if (i == entry) {
                    skipBytes = readInt(ScriptRunner.intBuffer, 0, 4);
                } else if (i == entry + 1) {
                    length = readInt(ScriptRunner.intBuffer, 0, 4) - skipBytes;
                }
            }
            in.skipBytes(skipBytes);
            in.readFully(data = new byte[length]);
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * 重置当前指令位，0行开始
     */
    public final boolean reset() {
        // Returns whether there is anything to run, so false before load() or after a failed one.
        this.cursor = 0;
        // Each command's reset clears its own progress, and ConditionBlock's also resets its
        // children.
        for (int num = this.commands == null ? 0 : this.commands.size(), i = 0; i < num; i++) {
            final Command cmd = (Command) this.commands.elementAt(i);
            cmd.reset();
        }
        return this.commands != null && this.commands.size() > 0;
    }

    /**
     * 加载配置文件解析
     */
    public final boolean load() throws java.io.IOException {
        final DataInputStream dis;
        if (this.entry < 0) {
            // With a negative entry, the file at path is the script itself.
            dis = new DataInputStream(MIDPHelper.b(this.getClass(), this.path));
        } else {
            final byte[] data = loadResource(this.path, this.entry);
            if (data == null || data.length == 0) {
                return false;
            }
            dis = new DataInputStream(new ByteArrayInputStream(data));
        }
        int type = -1;
        try {
            final int flag = dis.readByte();
            final int count = dis.readShort();
            // count only sizes the Vector; the loop reads until available() reports nothing left,
            // however many commands that is. If decoding throws, commands keeps the entries added
            // before the error.
            this.commands = new Vector(count);
            while (dis.available() > 0) {
                type = dis.readByte();
                final Command cmd = this.readCommand(type, dis);
                this.commands.addElement(cmd);
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            // type holds the last type byte read, or -1 if the header itself failed.
            System.out.println("Error: script's type is " + type);
            // A script cut short or missing does not load.
            return false;
        }
        return true;
    }

    /**
     * Requires load() to have filled commands first. Runs commands from cursor until one returns
     * false without being complete, and cursor stays on that command so the next call evaluates it
     * again.
     */
    public final boolean execute() {
        final int num = this.commands.size();
        for (int i = this.cursor; i < num; i++) {
            final Command cmd = (Command) this.commands.elementAt(i);
            // ScriptOp and AndGroup are never complete. A ConditionBlock is complete once all its
            // children have finished, or at once if it has none.
            if (!cmd.evaluate(this.context) && !cmd.isComplete()) {
                break;
            }
            // A complete command moves cursor to the last command and returns true at once.
            // Example: with three commands, a block at index 1 that finishes sets cursor to 2, and
            // the next call starts at index 2.
            if (cmd.isComplete()) {
                this.cursor = num - 1;
                return this.cursor >= num - 1;
            }
            this.cursor++;
        }
        // True once cursor has passed every command, so an empty list returns true at once.
        return this.cursor >= num;
    }

    //
    // Methods
    // ==================================================
}
