package com.obvilio.engine;

import javax.microedition.lcdui.Display;

import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point.
 * Creates the game view and the platform layer, then runs the main game
 * loop at approximately 90ms per frame (~11 FPS target).
 */
public class GameMIDlet extends MIDlet implements Runnable {

    /** Main game view that is ticked by the game loop. */
    private GameView view;

    /** Platform layer that the game view is attached to. */
    private Display display;

    /** Accumulated elapsed time in milliseconds since the last FPS reset. */
    private long elapsedMs;

    /** Count of frames rendered since the last FPS reset. */
    private int frameCount;

    /** Flag to signal the game loop thread to terminate. */
    private boolean stopRequested = false;

    /**
     * Constructs the MIDlet, queries the device platform, creates the game view
     * and platform layer, then starts the main game loop thread.
     */
    public GameMIDlet() {
        String platformProp = System.getProperty("microedition.platform");
        if (platformProp != null) {
            platformProp.indexOf("N70");
            platformProp.indexOf("N72");
        }

        this.view = new GameView(this);
        this.display = Display.getDisplay(this);

        // Launch the main game loop on a new thread
        new Thread(this).start();
    }

    /**
     * Called when the MIDlet is paused. Delegates to the game view.
     */
    @Override
    protected void pauseApp() {
        this.view.onPause();
    }

    /**
     * Called when the MIDlet is started or resumed.
     * Attaches the game view to the platform layer.
     */
    @Override
    protected void startApp() {
        // Runs on every start and resume, and attaches the same view instance each time.
        this.display.setCurrent(this.view);
        // The view is told that the game goes on.
        this.view.onResume();
    }

    /**
     * Signals the game loop thread to stop on its next iteration.
     */
    public final void requestStop() {
        this.stopRequested = true;
    }

    /**
     * Called when the MIDlet is terminated.
     * Detaches the game view from the platform layer and notifies the
     * application manager that the MIDlet has been destroyed.
     *
     * @param unconditional whether the destruction is unconditional
     */
    @Override
    protected void destroyApp(boolean unconditional) {
        // The view is detached before destruction is reported. destroyApp() is also reached from
        // run() once requestStop() ends the loop.
        this.display.setCurrent(null);
        this.notifyDestroyed();
    }

    /**
     * Main game loop running on a dedicated thread.
     * Each iteration calls tick() on the game view, tracks a rolling
     * frame counter, and sleeps to maintain a ~90ms frame interval
     * (approximately 11 frames per second).
     */
    @Override
    public void run() {
        try {
            long frameStartTime = System.currentTimeMillis();

            while (!this.stopRequested) {
                // The loop only ticks while the view reports idle; otherwise it loops again at
                // once, without sleeping and without counting any frame time.
                if (this.view != null && this.view.isIdle()) {
                    frameStartTime = System.currentTimeMillis();

                    // Execute one game tick (update + render)
                    this.view.tick();

                    // Rolling FPS counter
                    this.frameCount++;
                    long tickDuration = System.currentTimeMillis() - frameStartTime;

                    // Target ~90ms per frame; sleep the remainder to cap frame rate
                    if (tickDuration < 90L) {
                        // Sleeps for the rest of the 90 ms slot. A 30 ms tick sleeps 60 ms, and a
                        // tick of 90 ms or more does not sleep at all.
                        Thread.sleep(90L - tickDuration);
                    }

                    // Update elapsed time; reset the counters once a second has passed
                    this.elapsedMs += System.currentTimeMillis() - frameStartTime;
                    // The elapsed time includes the sleep, so at the target rate the counters
                    // reset after about 11 frames.
                    if (this.elapsedMs >= 1000L) {
                        this.elapsedMs = 0L;
                        this.frameCount = 0;
                    }
                }
            }

            // Game loop ended normally -- perform cleanup
            this.destroyApp(true);
            return;
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, ends the loop here without calling
            // destroyApp().
            e.printStackTrace();
        }
    }
}
