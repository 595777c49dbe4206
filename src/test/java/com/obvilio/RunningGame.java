/*
 * Runs the game headless so tests can drive it and read its state. start must come first: it
 * launches the host, waits for the game's canvas and answers the splash's sound question. After
 * that, get, set, call and make reach the game's objects by reflection. key hands one key event to
 * the emulator and waits until its event thread has taken it; press repeats that until a condition
 * holds, and await is the polling loop under both. equipComboCard, awaitPlay and loadSave chain
 * these into player actions, and stop ends the MIDlet, after which key does nothing.
 */
package com.obvilio;

import static org.junit.Assert.fail;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game run by MicroEmulator's headless host in this JVM, on its own loop thread, with the
 * memory record store. Its classes come from the emulator's MIDlet class loader, so they are
 * reached by name and reflection. Each test class that starts it runs in its own JVM (pom.xml).
 */
public final class RunningGame
{
    public final MIDlet midlet;
    public final Object view;
    public final Object scene;
    public final RecordStoreManager stores;

    private RunningGame(final MIDlet midlet, final Object view) throws Exception {
        this.midlet = midlet;
        this.view = view;
        this.scene = get(view, "scene");
        this.stores = MIDletBridge.getRecordStoreManager();
    }

    /**
     * Starts the MIDlet on the given record stores (null: new, empty ones), waits until the splash
     * asks about sound and answers with the soft key (-6 on, -7 off). Loading then runs.
     */
    public static RunningGame start(final RecordStoreManager stores, final int softKey) throws Exception {
        // The device size and the MIDlet class to run go in as the host's command-line arguments.
        Headless.main(new String[] { "--resizableDevice", "320", "240", "com.obvilio.engine.GameMIDlet" });
        // A given manager is set on the emulator after the host starts; otherwise the stores field
        // holds whatever manager the emulator already has.
        if (stores != null) {
            ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(stores);
        }
        final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // A one-element array lets the lambda keep the canvas it finds.
        final Object[] view = new Object[1];
        await("the game's canvas shown", () -> (view[0] = Display.getDisplay(midlet).getCurrent()) != null);
        final RunningGame game = new RunningGame(midlet, view[0]);
        await("the splash asking about sound", () -> {
            final Object splash = game.get(game.view, "splash");
            return splash != null && game.getInt(splash, "phase") == 2;
        });
        // The key stays down until loadStage reaches 2 and is released only then.
        game.key(softKey, true);
        await("the splash answered", () -> game.getInt(game.view, "loadStage") == 2);
        game.key(softKey, false);
        return game;
    }

    /** The game's class of that name. */
    public Class<?> type(final String name) throws Exception {
        // Loaded through the MIDlet's loader so the class is the one the game uses; the same name
        // loaded by the test's own loader would be a distinct class.
        return this.midlet.getClass().getClassLoader().loadClass(name);
    }

    /** A field of the object, or a static one when target is the game's class name. */
    public Object get(final Object target, final String name) throws Exception {
        // Any String target is taken as a class name, so a String's own fields can't be read this
        // way. The field is found by field(), which searches up the superclasses.
        return target instanceof String ? field(type((String) target), name).get(null) : field(target.getClass(), name).get(target);
    }

    public void set(final Object target, final String name, final Object value) throws Exception {
        if (target instanceof String) {
            field(type((String) target), name).set(null, value);
        }
        else {
            field(target.getClass(), name).set(target, value);
        }
    }

    public int getInt(final Object target, final String name) throws Exception {
        // The field must be an int: Field.get boxes it to Integer, and any other type throws
        // ClassCastException here.
        return (Integer) get(target, name);
    }

    /** The one method of that name on the object, or a static one when target is a class name. */
    public Object call(final Object target, final String name, final Object... args) throws Exception {
        // From the runtime class up through its superclasses, the first method with that name and
        // argument count is taken. Parameter types are not checked, and getDeclaredMethods lists
        // methods in no fixed order, so overloads with the same count are ambiguous.
        for (Class<?> c = target instanceof String ? type((String) target) : target.getClass(); c != null; c = c.getSuperclass()) {
            for (final Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    // A method handle: Method.invoke would soon define its accessor class in the
                    // MIDlet class loader, which cannot load it.
                    m.setAccessible(true);
                    final MethodHandle h = MethodHandles.lookup().unreflect(m);
                    try {
                        // A String target means a static call; otherwise the handle is bound to
                        // the object. invokeWithArguments unboxes the boxed arguments to the
                        // parameter types.
                        return target instanceof String ? h.invokeWithArguments(args) : h.bindTo(target).invokeWithArguments(args);
                    }
                    catch (final Exception | Error e) {
                        // Exceptions and errors pass through unchanged; any other Throwable is
                        // wrapped below, since this method declares only Exception.
                        throw e;
                    }
                    catch (final Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A new object of the game's class of that name, from its one public constructor. */
    public Object make(final String name, final Object... args) throws Exception {
        try {
            // This takes the first entry of getConstructors, whose order is not fixed, so the
            // class should have one public constructor. With none, the index throws
            // ArrayIndexOutOfBoundsException.
            return MethodHandles.lookup().unreflectConstructor(type(name).getConstructors()[0]).invokeWithArguments(args);
        }
        catch (final Exception | Error e) {
            throw e;
        }
        catch (final Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * The key pressed or released as the host hands a key on: put on the emulator's event queue,
     * whose thread also paints, and taken from it before this returns. A MIDlet that has ended
     * takes no key.
     */
    public void key(final int keyCode, final boolean down) throws Exception {
        if (MIDletBridge.getMIDletContext(this.midlet) == null) {
            return;
        }
        final DisplayAccess display = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
        if (down) {
            display.keyPressed(keyCode);
        }
        else {
            display.keyReleased(keyCode);
        }
        // callSerially queues the countdown behind the key on the event thread, so the latch
        // opening means the key was handled. If that takes more than 30 s, the test fails instead.
        final CountDownLatch taken = new CountDownLatch(1);
        Display.getDisplay(this.midlet).callSerially(taken::countDown);
        if (!taken.await(30, TimeUnit.SECONDS)) {
            fail("timed out waiting for the key " + keyCode);
        }
    }

    /**
     * The key pressed until the game shows it took it: once a second, as the game drops a key
     * that comes while a frame is running which clears the keys at its end.
     */
    public void press(final int keyCode, final String what, final Callable<Boolean> taken) throws Exception {
        // An array so the lambda can update it; the starting 0 makes the first poll press at once.
        final long[] next = { 0 };
        await(what, () -> {
            if (System.currentTimeMillis() > next[0]) {
                // Each retry sends a release and then a press, so the game sees a new press every
                // second rather than one key held down.
                key(keyCode, false);
                key(keyCode, true);
                next[0] = System.currentTimeMillis() + 1000;
            }
            return taken.call();
        });
        // The key is left down by the last retry, so it is released once the condition holds.
        key(keyCode, false);
    }

    /**
     * Equips the intro's combo card so that fire attacks: the menu, skills, Down twice onto the
     * card (row 1), fire twice (the option menu's first entry), and the page closed.
     */
    public void equipComboCard() throws Exception {
        // The item panel is read once, before the menu opens, and the row checks below read from
        // this object.
        final Object panel = get(this.scene, "itemPanel");
        press(-6, "the menu", () -> state() == 22);
        press(-2, "the cursor on skills", () -> getInt(this.scene, "cursor") == 1);
        press(-5, "the skills page", () -> state() == 23);
        // The first Down reaches row 0 and the second the card's row 1, each pressed until that
        // row is active.
        press(-2, "the first row", () -> getInt(panel, "activeRow") == 0);
        press(-2, "the card's row", () -> getInt(panel, "activeRow") == 1);
        press(-5, "the option menu", () -> (Boolean) get(panel, "optionMenuOpen"));
        press(-5, "the card equipped", () -> ((int[]) get(panel, "equippedSlots"))[0] == 1);
        press(-7, "the page closed", () -> state() != 23);
    }

    /** The hero, StageManager's player. */
    public Object hero() throws Exception {
        return call("com.obvilio.actor.StageManager", "getPlayer");
    }

    public int state() throws Exception {
        return getInt(this.scene, "screenState");
    }

    /** Waits for play (screenState 5) with no event running: fire pages dialogs on, the right soft key leaves the menu, the left one game over. */
    public void awaitPlay() throws Exception {
        await("play", () -> {
            final int event = getInt("com.obvilio.actor.StageManager", "eventCode");
            // && binds before ||, so a key is sent for state 5 with event 4, for state 22, or for
            // state 8.
            if (state() == 5 && event == 4 || state() == 22 || state() == 8) {
                final int key = state() == 22 ? -7 : state() == 8 ? -6 : -5;
                key(key, true);
                // The key is held for 100 ms before its release, and the condition is read again
                // only after that.
                Thread.sleep(100);
                key(key, false);
            }
            // Only state 5 with eventCode 0 ends the wait; eventCode is the value read at the
            // start of this poll.
            return state() == 5 && event == 0;
        });
    }

    /** The save loaded back as a player loads it: the hero beaten, then game over's left soft key. */
    public void loadSave() throws Exception {
        await("game over", () -> {
            // Each poll while the hero has hit points calls its attack with 100000 and false,
            // until the game reaches state 8.
            if (getInt(hero(), "hitPoints") > 0) {
                call(hero(), "attack", 100000, false);
            }
            return state() == 8;
        });
        // The left soft key is pressed until state 8 ends; awaitPlay then clears any menu or
        // dialog that follows.
        press(-6, "the save loading", () -> state() != 8);
        awaitPlay();
    }

    /** Polls the condition every 20 ms until it holds, failing after 30 s. */
    public static void await(final String what, final Callable<Boolean> condition) throws Exception {
        // The condition is checked before any sleep, so one that already holds returns at once;
        // fail throws, which ends the loop.
        final long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Ends the game loop as the menu's quit does; the MIDlet is then destroyed. */
    public void stop() throws Exception {
        // requestStop is called by reflection, as the MIDlet's class comes from the game's loader.
        call(this.midlet, "requestStop");
        await("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(this.midlet) == null);
    }

    private static Field field(final Class<?> type, final String name) throws Exception {
        // The search starts at the given class, so a field there hides a same-named one in a
        // superclass.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (final NoSuchFieldException e) {
                // a superclass's field
            }
        }
        throw new NoSuchFieldException(name);
    }
}
