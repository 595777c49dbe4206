/*
 * Drives a frame-by-frame splash: each render call advances tick, and phase together with tick
 * decides what is drawn. The first call loads every image from a packed file. The logo screen with
 * its dot row comes next, then a wait until the StatusProvider reports a status, which may also
 * start sound. After that come a still of three animation frames side by side, the scripted
 * three-column animation in sequence, and a short pause, after which isFinished turns true and the
 * images are dropped. The caller calls render once per frame and polls isFinished.
 */
package com.a.a.splash;

import com.a.a.audio.SoundPlayer;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import com.obvilio.actor.GameScreen;
import com.obvilio.engine.GameMIDlet;

import java.io.IOException;

public final class SplashScreen
{
    /**
     * Static and public, so it outlives the splash; each construction replaces it with a player
     * for /res/sound.bin.
     */
    public static SoundPlayer soundPlayer;
    private StatusProvider source;
    /**
     * Drawing stage from 0 to 5; render moves it forward based on tick and the provider status.
     */
    private int phase;
    private int screenWidth;
    private int screenHeight;
    private boolean finished = false;
    /**
     * Counts render calls. Phases jump it to 60 and 100 so that the equality checks at 65 and 110
     * fire a fixed number of calls later.
     */
    private int tick = 0;
    /**
     * Current row of sequence during phase 4; starting at -1 makes the first increment select row
     * 0.
     */
    private int sequenceIndex = -1;
    /**
     * Centre x of the three animation columns, relative to a 176-pixel-wide area that phase 4
     * centres with ox.
     */
    private int[] columnX = {35, 88, 140};
    /**
     * Vertical offsets added to oy + 100 for ordinary frames in the animation.
     */
    private int[] offsets = {16, 14, 5, 1, -3, -2, 2};
    /**
     * Values that a frame code of 5 compares against to pick iconA, frames[5], iconB, or nothing
     * (rows[3]).
     */
    private int[] rows = {18, 15, -2, 0};
    private static int frameStep = 40;
    /**
     * Each row is one animation frame: three (frame code, y value) pairs for columns 0 to 2, then
     * a seventh value. Code -1 hides the column, 3 and 4 draw at the left or right column
     * position, 5 turns the y value into an image choice, and any other code draws frames[code] at
     * its offset.
     */
    private int[][] sequence = {{2, offsets[2], 0, offsets[2], 1, offsets[2], frameStep}, {2, offsets[1], 0, offsets[1], 1, offsets[1], frameStep},
        {2, offsets[0], 0, offsets[0], 1, offsets[0], frameStep}, {-1, rows[0], -1, rows[0], -1, rows[0], frameStep},
        {-1, rows[0], 5, rows[0], -1, rows[0], frameStep}, {-1, rows[0], 5, rows[1], -1, rows[0], frameStep},
        {-1, rows[0], 5, rows[2], -1, rows[0], frameStep}, {-1, rows[0], 5, rows[3], -1, rows[0], frameStep},
        {-1, rows[0], 5, rows[0], -1, rows[0], frameStep}, {-1, rows[0], 5, rows[1], 5, rows[0], frameStep},
        {-1, rows[0], 5, rows[2], 5, rows[1], frameStep}, {5, rows[0], 5, rows[3], 5, rows[2], frameStep},
        {5, rows[1], 5, rows[0], 5, rows[3], frameStep}, {5, rows[2], 5, rows[1], 5, rows[0], frameStep},
        {5, rows[3], 5, rows[2], 5, rows[1], frameStep}, {5, rows[0], 5, rows[3], 5, rows[2], frameStep},
        {5, rows[1], 5, rows[0], 5, rows[3], frameStep}, {5, rows[2], 2, offsets[0], 5, rows[0], frameStep},
        {5, rows[3], 2, offsets[1], 5, rows[1], frameStep}, {5, rows[0], 2, offsets[2], 5, rows[2], frameStep},
        {5, rows[1], 2, offsets[3], 5, rows[3], frameStep}, {5, rows[2], 2, offsets[4], 5, rows[0], frameStep},
        {5, rows[3], 2, offsets[5], 5, rows[1], frameStep}, {3, offsets[0], 2, offsets[6], 5, rows[2], frameStep},
        {3, offsets[1], 2, offsets[6], 5, rows[3], frameStep}, {3, offsets[2], 2, offsets[6], 5, rows[0], frameStep},
        {3, offsets[3], 2, offsets[6], 5, rows[1], frameStep}, {3, offsets[4], 2, offsets[6], 5, rows[2], frameStep},
        {3, offsets[5], 2, offsets[6], 5, rows[3], frameStep}, {4, offsets[0], 2, offsets[6], 3, offsets[6], frameStep},
        {4, offsets[1], 2, offsets[6], 3, offsets[6], frameStep}, {4, offsets[2], 2, offsets[6], 3, offsets[6], frameStep},
        {4, offsets[6], 2, offsets[6], 3, offsets[6], 1000}};
    private Image titleImage;
    private Image logo;
    private Image overlay;
    private Image dotOff;
    private Image dotOn;
    private Image[] frames;
    private Image iconA = null;
    private Image iconB = null;
    private Image banner = null;
    /**
     * Number of the five dots that drawLogo shows lit.
     */
    private int litDots;

    private SplashScreen(int litDotCount, StatusProvider statusProvider, int modelOffsetX, int width, int height, GameMIDlet game)
    {
        // litDotCount is used as the number of lit dots out of five. The fourth and fifth arguments
        // become the screen width and height.
        litDots = litDotCount;
        source = statusProvider;
        phase = 0;
        screenWidth = width;
        screenHeight = height;
        soundPlayer = SoundPlayer.create(1, "/res/sound.bin", 2);
    }

    public static SplashScreen create(int litDotCount, StatusProvider statusProvider, int modelOffsetX, int width, int height, GameMIDlet game)
    {
        // Ignores its arguments except statusProvider: always three lit dots on a 320x240 screen.
        return new SplashScreen(3, statusProvider, 1, 320, 240, game);
    }

    /**
     * Becomes true only at tick 110 in phase 5.
     */
    public final boolean isFinished()
    {
        return finished;
    }

    public final void render(Graphics g)
            throws IOException
    {
        // Incremented before any check, so the first call sees 1 and loads every image.
        tick += 1;
        if (tick == 1)
        {
            // Entries 0 to 13 of the packed file: logo, overlay, banner, the two dot images, six
            // animation frames, two icons and the title.
            logo = PackedResources.loadImage("/res/logoPng.bin", 0);
            overlay = PackedResources.loadImage("/res/logoPng.bin", 1);
            banner = PackedResources.loadImage("/res/logoPng.bin", 2);
            dotOff = PackedResources.loadImage("/res/logoPng.bin", 3);
            dotOn = PackedResources.loadImage("/res/logoPng.bin", 4);
            frames = new Image[6];
            for (int i = 0; i < 6; i++)
            {
                frames[i] = PackedResources.loadImage("/res/logoPng.bin", i + 5);
            }
            iconA = PackedResources.loadImage("/res/logoPng.bin", 11);
            iconB = PackedResources.loadImage("/res/logoPng.bin", 12);
            titleImage = PackedResources.loadImage("/res/logoPng.bin", 13);
            // Set before the switch, so the very first call already draws the logo screen.
            phase = 1;
        }
        else if (tick == 30)
        {
            phase = 2;
        }
        switch (phase)
        {
            case 0:
                drawLogo(g);
                break;
            case 1:
                drawLogo(g);
                break;
            case 2:
                drawLogo(g);
                // Anchor 36 is BOTTOM|LEFT, pinning the overlay to the lower-left corner.
                g.drawImage(overlay, 0, screenHeight, 36);
                // Any status other than the two below leaves phase 2 in place, so this screen
                // repeats until the provider reports one of them.
                switch (source.getStatus())
                {
                    case 65536:
                        // No break here: after enabling sound and setting the volume to soundLevel
                        // times 20, control falls through to the same transition as 131072.
                        soundPlayer.play(1, 1);
                        GameScreen.soundOn = true;
                        GameScreen.initSound();
                        soundPlayer.setVolume(GameScreen.soundLevel * 20);
                    case 131072:
                        phase = 3;
                        // With tick at 60, phase 3 lasts five calls, as the increments reach 65 on
                        // the fifth call after this one.
                        tick = 60;
                        break;
                }
                break;
            case 3:
                drawBackground(g);
                // Anchor 3 is HCENTER|VCENTER; frames 2, 0 and 1 sit left of, on and right of the
                // screen centre.
                g.drawImage(frames[2], screenWidth / 2 - 52, screenHeight / 2, 3);
                g.drawImage(frames[0], screenWidth / 2, screenHeight / 2, 3);
                g.drawImage(frames[1], screenWidth / 2 + 50, screenHeight / 2, 3);
                if (tick == 65)
                {
                    phase = 4;
                }
                break;
            case 4:
                // Advances one row per frame, from -1 to row 0 on the first frame. Once the index
                // reaches sequence.length, this frame switches to phase 5 without drawing.
                sequenceIndex += 1;
                if (sequenceIndex >= sequence.length)
                {
                    phase = 5;
                    // tick restarts at 100 and phase 5 adds a second increment per call, so 110 is
                    // reached after five calls (102, 104, up to 110).
                    tick = 100;
                    break;
                }
                drawBackground(g);
                // Shift binds looser than minus, so this is (screenWidth - 176) halved; 320 gives
                // 72.
                int ox = screenWidth - 176 >> 1;
                int oy;
                if (screenWidth == 240)
                {
                    oy = 52;
                }
                else
                {
                    if (screenWidth == 320)
                    {
                        oy = 12;
                    }
                    else
                    {
                        oy = 0;
                    }
                }
                for (int j = 0; j < 3; j++)
                {
                    // j << 1 indexes the frame code of column j, and (j << 1) + 1 its y value.
                    if (sequence[sequenceIndex][j << 1] == -1)
                    {
                        continue;
                    }
                    int centerX = columnX[j];
                    if (sequence[sequenceIndex][j << 1] == 3)
                    {
                        centerX = columnX[0];
                    }
                    else
                    {
                        if (sequence[sequenceIndex][j << 1] == 4)
                        {
                            centerX = columnX[2];
                        }
                    }
                    // A code of 5 never uses its y value as an offset; the value only selects the
                    // image, and rows[3] selects none, leaving the column empty that frame.
                    if (sequence[sequenceIndex][j << 1] == 5)
                    {
                        // Nudges the icons one pixel left in the middle and right columns; anchor
                        // 17 is HCENTER|TOP.
                        int[] delta = new int[]{0, -1, -1};
                        if (sequence[sequenceIndex][(j << 1) + 1] == rows[0])
                        {
                            g.drawImage(iconA, centerX + ox + delta[j], oy + 73, 17);
                        }
                        else if (sequence[sequenceIndex][(j << 1) + 1] == rows[1])
                        {
                            g.drawImage(frames[sequence[sequenceIndex][j << 1]], centerX + ox, oy + 100, 3);
                        }
                        else if (sequence[sequenceIndex][(j << 1) + 1] == rows[2])
                        {
                            g.drawImage(iconB, centerX + ox + delta[j], oy + 72, 17);
                        }
                    }
                    else
                    {
                        // Example on a 320-wide screen with row {2, 16, ...}: column 0 draws
                        // frames[2] centred at x 35 + 72 = 107 and y 16 + 12 + 100 = 128.
                        g.drawImage(frames[sequence[sequenceIndex][j << 1]], centerX + ox, sequence[sequenceIndex][(j << 1) + 1] + oy + 100, 3);
                    }
                }
                break;
            case 5:
                tick++;
                // Reached once only; later calls pass 110, so finished stays set.
                if (tick == 110)
                {
                    finished = true;
                    // Dropping every image reference lets their memory be reclaimed; phase stays
                    // 5, so later calls draw nothing and need none of them.
                    titleImage = null;
                    overlay = null;
                    dotOff = null;
                    dotOn = null;
                    logo = null;
                    banner = null;
                    frames = null;
                    iconA = null;
                    iconB = null;
                }
                break;
        }
    }

    private void drawLogo(Graphics g)
    {
        // Clears the whole screen to the dark background, then draws the title centred at a third
        // of the height, 10 pixels higher on 320-wide screens.
        g.setColor(14, 18, 11);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int centerX = screenWidth >> 1;
        int titleY = screenHeight / 3;
        if (screenWidth == 320)
        {
            titleY -= 10;
        }
        g.drawImage(titleImage, centerX, titleY, 3);
        // With litDots at 0, only the title is shown.
        if (litDots > 0)
        {
            int logoWidth = logo.getWidth();
            int logoHeight = logo.getHeight();
            int dotWidth = dotOn.getWidth();
            int dotHeight = dotOn.getHeight();
            int logoX;
            int logoY;
            int dotGap;
            // Per-width layout: logoX places the dot row, logoY the logo and dots, dotGap the
            // spacing; unlisted widths use the 176 values.
            if (screenWidth == 240)
            {
                logoX = 30;
                logoY = 167;
                dotGap = 6;
            }
            else
            {
                if (screenWidth == 320)
                {
                    logoX = 70;
                    logoY = 122;
                    dotGap = 6;
                }
                else
                {
                    if (screenWidth == 176)
                    {
                        logoX = 22;
                        logoY = 108;
                        dotGap = 2;
                    }
                    else
                    {
                        if (screenWidth == 208)
                        {
                            logoX = 28;
                            logoY = 108;
                            dotGap = 4;
                        }
                        else
                        {
                            logoX = 22;
                            logoY = 108;
                            dotGap = 2;
                        }
                    }
                }
            }
            int dotX = logoX + dotGap + logoWidth;
            // Centres each dot vertically against the logo; for example, logo height 20 and dot
            // height 8 give logoY + 6.
            int dotY = logoY + (logoHeight - dotHeight) / 2;
            // The logo's x is centred for a 320-pixel width, whatever logoX is.
            g.drawImage(logo, 320 - logo.getWidth() >> 1, logoY, 20);
            // Example: litDots 3 draws three dotOn images and then two dotOff images, each step
            // moving dotGap + dotWidth to the right.
            for (int i = 0; i < 5; i++)
            {
                if (i < litDots)
                {
                    g.drawImage(dotOn, dotX, dotY, 20);
                }
                else
                {
                    g.drawImage(dotOff, dotX, dotY, 20);
                }
                dotX += dotGap + dotWidth;
            }
        }
    }

    private void drawBackground(Graphics g)
    {
        int bannerY = 0;
        if (screenWidth == 240)
        {
            bannerY = 55;
        }
        else
        {
            if (screenWidth == 320)
            {
                bannerY = 15;
            }
        }
        // Resets the clip to the full screen, so a clip left from earlier drawing cannot cut off
        // the fill or the banner.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(14, 18, 11);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(banner, screenWidth >> 1, bannerY, 17);
    }
}
