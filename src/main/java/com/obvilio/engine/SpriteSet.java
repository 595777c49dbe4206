package com.obvilio.engine;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import com.obvilio.actor.GameScreen;
import com.obvilio.render.ResourceLoader;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Sprite sheet of frames cut from one or more packed images. All images share one data buffer, and
 * each later image is produced by patching bytes of it.
 */
public final class SpriteSet extends SpriteBase
{
    private Image[] frames;
    /**
     * Rows are chosen by the rotation bits (flags & 0x3000). Columns are chosen by the flip index
     * 0..3 computed in drawFrame.
     */
    public static final int[][] flipTable;
    private int scaledHeight;
    
    static {
        final int[] array = new int[4];
        array[1] = 2;
        array[2] = 1;
        array[3] = 3;
        final int[] array2 = new int[4];
        array2[0] = 5;
        array2[1] = 4;
        array2[2] = 7;
        array2[3] = 6;
        final int[] array3 = new int[4];
        array3[0] = 3;
        array3[1] = 1;
        array3[2] = 2;
        array3[3] = 0;
        final int[] array4 = new int[4];
        array4[0] = 6;
        array4[1] = 7;
        array4[2] = 4;
        array4[3] = 5;
        flipTable = new int[][] { array, array2, array3, array4 };
    }
    
    private SpriteSet() {
    }
    
    /**
     * Stream layout: one skipped byte, a short frame count, and per frame short srcX, short srcY,
     * byte width and byte height. Then come a byte image count, and a short patch offset and
     * length when there is more than one image, followed by the patch bytes. Any exception returns
     * null.
     */
    protected static SpriteBase loadSprite(final InputStream inputStream, final int id) {
        int firstFrame = 0;
        final SpriteSet set = new SpriteSet();
        try {
            ResourceLoader.readByte(inputStream);
            set.frameCount = ResourceLoader.readShort(inputStream);
            set.srcX = new short[set.frameCount];
            set.srcY = new short[set.frameCount];
            set.width = new short[set.frameCount];
            set.height = new short[set.frameCount];
            for (int i = 0; i < set.frameCount; ++i) {
                set.srcX[i] = ResourceLoader.readShort(inputStream);
                set.srcY[i] = ResourceLoader.readShort(inputStream);
                set.width[i] = (short)ResourceLoader.readByte(inputStream);
                // Sizes are unsigned bytes, so a read of -56 becomes 200 and the range is 0..255.
                if (set.width[i] < 0) {
                    final short[] width = set.width;
                    final int index = i;
                    width[index] += 256;
                }
                set.height[i] = (short)ResourceLoader.readByte(inputStream);
                if (set.height[i] < 0) {
                    final short[] height = set.height;
                    final int index = i;
                    height[index] += 256;
                }
            }
            set.frameIndex = ResourceLoader.readByte(inputStream);
            set.frames = new Image[set.frameIndex];
            short patchOffset = 0;
            short patchLength = 0;
            if (set.frameIndex > 1) {
                patchOffset = ResourceLoader.readShort(inputStream);
                patchLength = ResourceLoader.readShort(inputStream);
            }
            // The image bytes come from pack id/10, entry id%10. For example, id 37 reads entry 7
            // of /res/apng3.bin.
            final int pack = id / 10;
            final int entry = id % 10;
            final byte[] data = ResourceLoader.loadEntry(new StringBuffer().append("/res/apng").append(pack).append(".bin").toString(), entry);
            // Sprite 70 decodes a single image. Outside level 4 that is image 0. At level 4 it is
            // image 1, after its patch, and image 0 stays null.
            if (id == 70) {
                for (int j = 0; j < set.frameIndex; ++j) {
                    if (j > 0) {
                        final byte[] array = new byte[patchLength];
                        new DataInputStream(inputStream).readFully(array);
                        System.arraycopy(array, 0, data, patchOffset, patchLength);
                    }
                    if (GameScreen.currentLevel != 4) {
                        set.frames[j] = Image.createImage(data, 0, data.length);
                        break;
                    }
                    else if (j == 1) {
                        set.frames[1] = Image.createImage(data, 0, data.length);
                        firstFrame = 1;
                        break;
                    }
                }
            }
            else {
                byte[] array2 = null;
                for (int k = 0; k < set.frameIndex; ++k) {
                    // Patches accumulate: image k is the base data with patches 1..k applied in
                    // order.
                    if (k > 0) {
                        if (array2 == null) {
                            array2 = new byte[patchLength];
                        }
                        new DataInputStream(inputStream).readFully(array2);
                        System.arraycopy(array2, 0, data, patchOffset, patchLength);
                    }
                    set.frames[k] = Image.createImage(data, 0, data.length);
                }
            }
            inputStream.close();
            // Reading the size throws if the chosen image is missing, which lands in the catch and
            // returns null.
            set.frames[firstFrame].getWidth();
            set.frames[firstFrame].getHeight();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return set;
    }
    
    @Override
    public final void drawFrame(final Graphics screenGraphics, int x, int y, final int flags, final int image) {
        int transformIndex = 0;
        if (((flags >> 31 & 0x1) ^ (flags >> 15 & 0x1)) != 0) {
            transformIndex = 1;
        }
        if (((flags >> 30 & 0x1) ^ (flags >> 14 & 0x1)) != 0) {
            transformIndex = ((transformIndex > 0) ? 3 : 2);
        }
        final int frame = flags & 0xFFF;
        try {
            short drawWidth = this.width[frame];
            short drawHeight = this.height[frame];
            int transform = 0;
            switch (flags & 0x3000) {
                // The 4096 and 12288 rotations swap the drawn width and height.
                case 4096: {
                    drawWidth = this.height[frame];
                    drawHeight = this.width[frame];
                    transform = SpriteSet.flipTable[3][transformIndex];
                    break;
                }
                case 8192: {
                    transform = SpriteSet.flipTable[2][transformIndex];
                    break;
                }
                case 12288: {
                    drawWidth = this.height[frame];
                    drawHeight = this.width[frame];
                    transform = SpriteSet.flipTable[1][transformIndex];
                    break;
                }
                default: {
                    transform = SpriteSet.flipTable[0][transformIndex];
                    break;
                }
            }
            // With the right or bottom anchor, x or y names the far edge, so the drawn size is
            // subtracted.
            if ((flags & Integer.MIN_VALUE) != 0x0) {
                x -= drawWidth;
            }
            if ((flags & 0x40000000) != 0x0) {
                y -= drawHeight;
            }
            screenGraphics.setClip(x, y, drawWidth, drawHeight);
            // An oversized frame is trimmed to the image and written back into the shared width
            // and height arrays. Every later draw of that frame, on any image, uses the trimmed
            // size.
            if (this.srcX[frame] + this.width[frame] > this.frames[image].getWidth()) {
                this.width[frame] = (short)(this.frames[image].getWidth() - this.srcX[frame]);
                System.out.println(new StringBuffer().append("sptId  \u8d85\u6846W").append(frame).toString());
            }
            if (this.srcY[frame] + this.height[frame] > this.frames[image].getHeight()) {
                this.height[frame] = (short)(this.frames[image].getHeight() - this.srcY[frame]);
                System.out.println(new StringBuffer().append("sptId  \u8d85\u6846H").append(frame).toString());
            }
            if (this.width[frame] < 0) {
                this.width[frame] = 0;
            }
            if (this.height[frame] < 0) {
                this.height[frame] = 0;
            }
            screenGraphics.drawRegion(this.frames[image], this.srcX[frame], this.srcY[frame], this.width[frame], this.height[frame], transform, x, y, 20);
        }
        catch (Exception ex) {
            System.out.println(frame);
            ex.printStackTrace();
        }
    }
    
    @Override
    public final void drawScaled(final Graphics screenGraphics, int x, int y, final int flags, final int scale) {
        final int frame = flags & 0xFFF;
        try {
            SpriteBase.flipFlag = (flags >> 31 & 0x1);
            int mirror;
            if (SpriteBase.flipFlag != 0) {
                x -= this.width[frame] + this.width[frame] * scale * 100 / 1000;
                mirror = 8192;
            }
            else {
                mirror = 0;
            }
            // Skips frames whose scaled box lies fully outside the 320x240 screen.
            if (x > 320 || this.width[frame] + x + this.width[frame] * scale * 100 / 1000 < 0 || y > 240 || this.height[frame] + y + this.height[frame] * scale * 100 / 1000 < 0) {
                return;
            }
            // The height gains one extra row whenever |height*scale| exceeds 5.
            if (this.height[frame] * scale > 100 || this.height[frame] * scale < -100) {
                if (this.height[frame] * scale % 100 <= 5 || this.height[frame] * scale % 100 >= -5) {
                    this.scaledHeight = this.height[frame] + this.height[frame] * scale * 100 / 1000 + 1;
                }
            }
            else if (this.height[frame] * scale > 10 || this.height[frame] * scale < -10) {
                if (this.height[frame] * scale % 10 <= 5 || this.height[frame] * scale % 10 >= -5) {
                    this.scaledHeight = this.height[frame] + this.height[frame] * scale * 100 / 1000 + 1;
                }
            }
            else if (this.height[frame] * scale > 5 || this.height[frame] * scale < -5) {
                this.scaledHeight = this.height[frame] + this.height[frame] * scale * 100 / 1000 + 1;
            }
            else {
                this.scaledHeight = this.height[frame] + this.height[frame] * scale * 100 / 1000;
            }
            final int scaledWidth = this.width[frame] + this.width[frame] * scale * 100 / 1000;
            final int scaledHeight = this.scaledHeight;
            final short srcLeft = this.srcX[frame];
            final short srcTop = this.srcY[frame];
            final short srcWidth = this.width[frame];
            final short srcHeight = this.height[frame];
            if (scaledHeight <= 0 || scaledWidth <= 0) {
                return;
            }
            final int[] array = new int[srcWidth * srcHeight];
            final int[] array2 = new int[scaledWidth * scaledHeight];
            this.frames[0].getRGB(array, 0, srcWidth, srcLeft, srcTop, srcWidth, srcHeight);
            // Pixels with the value -14322141 are treated as transparent.
            for (int i = 0; i < scaledHeight; ++i) {
                for (int j = 0; j < scaledWidth; ++j) {
                    // Nearest-neighbour sampling: destination row i reads source row
                    // i*srcHeight/scaledHeight, and column j reads source column
                    // j*srcWidth/scaledWidth.
                    array2[i * scaledWidth + j] = array[i * srcHeight / scaledHeight * srcWidth + j * srcWidth / scaledWidth];
                    if (array2[i * scaledWidth + j] == -14322141) {
                        array2[i * scaledWidth + j] = 0;
                    }
                    if (array2[i * scaledWidth + scaledWidth - j - 1] == -14322141) {
                        array2[i * scaledWidth + scaledWidth - j - 1] = 0;
                    }
                }
            }
            // Mirroring swaps each row's halves in place. On an odd width the middle column stays
            // where it is.
            if ((mirror & 0x2000) != 0x0) {
                for (int i = 0; i < scaledHeight; ++i) {
                    for (int j = 0; j < scaledWidth / 2; ++j) {
                        final int swap = array2[i * scaledWidth + scaledWidth - j - 1];
                        array2[i * scaledWidth + scaledWidth - j - 1] = array2[i * scaledWidth + j];
                        array2[i * scaledWidth + j] = swap;
                        if (array2[i * scaledWidth + j] == -14322141) {
                            array2[i * scaledWidth + j] = 0;
                        }
                        if (array2[i * scaledWidth + scaledWidth - j - 1] == -14322141) {
                            array2[i * scaledWidth + scaledWidth - j - 1] = 0;
                        }
                    }
                }
            }
            screenGraphics.drawImage(Image.createRGBImage(array2, scaledWidth, scaledHeight, true), x, y, 0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(new StringBuffer().append(" SptSetImage::draw() Err: ").append(ex).append(frame).toString());
        }
    }
    
    @Override
    public final void release() {
        this.srcX = null;
        this.srcY = null;
        this.width = null;
        this.height = null;
        for (int i = 0; i < this.frames.length; ++i) {
            this.frames[i] = null;
        }
        this.frames = null;
    }
}
