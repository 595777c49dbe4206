/*
 * Sprite sheet that decodes one or more images from packed image data, together with a table of
 * per-frame source rectangles. It draws frames either through drawRegion transforms or by scaling
 * them pixel by pixel. loadSprite parses the frame table from the stream that SpriteBase.load
 * hands over, then builds any extra images by patching bytes of the loaded data before decoding
 * again. drawFrame turns flag bits into a frame index, a rotation and flips; drawScaled resamples
 * a frame into a new RGB image. release drops all arrays and images so the cache can discard the
 * sheet.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import com.obvilio.actor.GameScreen;
import com.obvilio.render.ResourceLoader;

import java.io.DataInputStream;
import java.io.InputStream;

public final class SpriteSet extends SpriteBase
{
    private Image[] images;
    /**
     * Indexed [rotation row][flip index], giving the transform argument for drawRegion as
     * javax.microedition.lcdui.game.Sprite constants. Flip index 0 means none, 1 horizontal, 2
     * vertical and 3 both. Row 0 gives 0 (TRANS_NONE), 2 (TRANS_MIRROR), 1 (TRANS_MIRROR_ROT180, a
     * vertical flip) and 3 (TRANS_ROT180, both flips).
     */
    public static final int[][] flipTable;
    /**
     * Holds the height computed in drawScaled until the same call reads it back.
     */
    private int scaledHeight;
    
    static {
        final int[] unrotated = new int[4];
        unrotated[1] = 2;
        unrotated[2] = 1;
        unrotated[3] = 3;
        final int[] rotated90 = new int[4];
        rotated90[0] = 5;
        rotated90[1] = 4;
        rotated90[2] = 7;
        rotated90[3] = 6;
        final int[] rotated180 = new int[4];
        rotated180[0] = 3;
        rotated180[1] = 1;
        rotated180[2] = 2;
        rotated180[3] = 0;
        final int[] rotated270 = new int[4];
        rotated270[0] = 6;
        rotated270[1] = 7;
        rotated270[2] = 4;
        rotated270[3] = 5;
        flipTable = new int[][] { unrotated, rotated90, rotated180, rotated270 };
    }
    
    private SpriteSet() {
    }
    
    /**
     * Reads, in order: one ignored byte; a short frame count; then for each frame a short srcX, a
     * short srcY, and an unsigned byte each for width and height. Then comes a byte image count,
     * and, only when there are several images, a short patch offset and a short patch length. The
     * patch bytes for each image after the first come last. Returns null if any step throws.
     */
    protected static SpriteBase loadSprite(final InputStream inputStream, final int id) {
        int decodedImage = 0;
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
                set.width[i] = ResourceLoader.readByte(inputStream);
                // Bytes are signed, so adding 256 restores sizes 128..255: a read of -56 becomes
                // 200.
                if (set.width[i] < 0) {
                    set.width[i] += 256;
                }
                set.height[i] = ResourceLoader.readByte(inputStream);
                if (set.height[i] < 0) {
                    set.height[i] += 256;
                }
            }
            set.imageCount = ResourceLoader.readByte(inputStream);
            set.images = new Image[set.imageCount];
            short patchOffset = 0;
            short patchLength = 0;
            if (set.imageCount > 1) {
                patchOffset = ResourceLoader.readShort(inputStream);
                patchLength = ResourceLoader.readShort(inputStream);
            }
            // The image data is entry id % 10 of /res/apng(id / 10).bin, so id 47 reads entry 7 of
            // /res/apng4.bin.
            final int pack = id / 10;
            final int entry = id % 10;
            final byte[] data = ResourceLoader.loadEntry(new StringBuffer().append("/res/apng").append(pack).append(".bin").toString(), entry);
            // Sheet 70 decodes a single image. Normally that is image 0. When
            // GameScreen.currentLevel is 4, it applies the first patch and decodes the result as
            // image 1, leaving image 0 null; decodedImage records which slot is probed below.
            if (id == 70) {
                for (int j = 0; j < set.imageCount; ++j) {
                    if (j > 0) {
                        final byte[] patch = new byte[patchLength];
                        new DataInputStream(inputStream).readFully(patch);
                        System.arraycopy(patch, 0, data, patchOffset, patchLength);
                    }
                    if (GameScreen.currentLevel != 4) {
                        set.images[j] = Image.createImage(data, 0, data.length);
                        break;
                    }
                    else if (j == 1) {
                        set.images[1] = Image.createImage(data, 0, data.length);
                        decodedImage = 1;
                        break;
                    }
                }
            }
            else {
                // Image k is the base data with the k-th patch written over the same offset and
                // length. Because every patch covers that same range, each one replaces the one
                // before, and a single buffer can be reused.
                byte[] patch = null;
                for (int k = 0; k < set.imageCount; ++k) {
                    if (k > 0) {
                        if (patch == null) {
                            patch = new byte[patchLength];
                        }
                        new DataInputStream(inputStream).readFully(patch);
                        System.arraycopy(patch, 0, data, patchOffset, patchLength);
                    }
                    set.images[k] = Image.createImage(data, 0, data.length);
                }
            }
            inputStream.close();
            // If the probed slot is null, these calls throw and loadSprite returns null instead of
            // a sheet.
            set.images[decodedImage].getWidth();
            set.images[decodedImage].getHeight();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return set;
    }
    
    /**
     * Flag layout: bits 0-11 give the frame index and bits 12-13 the rotation. Bits 14 and 30 XOR
     * to a vertical flip, and bits 15 and 31 XOR to a horizontal flip. Bit 31 also moves x left by
     * the drawn width and bit 30 moves y up by the drawn height, anchoring the frame at its right
     * or bottom edge. image selects which decoded image is sampled.
     */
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
            // Rotations 0x1000 and 0x3000 swap the drawn width and height and use rows 3 and 1;
            // 0x2000 uses row 2. Flags 0x1005 with no flip draw frame 5 with transform
            // flipTable[3][0] = 6.
            switch (flags & 0x3000) {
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
            if ((flags & Integer.MIN_VALUE) != 0x0) {
                x -= drawWidth;
            }
            if ((flags & 0x40000000) != 0x0) {
                y -= drawHeight;
            }
            // The clip is the destination rectangle, so only this frame's area of the sheet shows;
            // it is set from the size before the trimming below.
            screenGraphics.setClip(x, y, drawWidth, drawHeight);
            // A frame that reaches past the image edge is trimmed in the shared arrays, so later
            // getFrameWidth and getFrameHeight calls return the trimmed size. With srcX 100 and
            // width 40 on a 120-pixel-wide image, the width becomes 20.
            if (this.srcX[frame] + this.width[frame] > this.images[image].getWidth()) {
                this.width[frame] = (short)(this.images[image].getWidth() - this.srcX[frame]);
                System.out.println(new StringBuffer().append("sptId  \u8d85\u6846W").append(frame).toString());
            }
            if (this.srcY[frame] + this.height[frame] > this.images[image].getHeight()) {
                this.height[frame] = (short)(this.images[image].getHeight() - this.srcY[frame]);
                System.out.println(new StringBuffer().append("sptId  \u8d85\u6846H").append(frame).toString());
            }
            // A source start beyond the image edge makes the trimmed size negative; zero keeps
            // drawRegion's size valid.
            if (this.width[frame] < 0) {
                this.width[frame] = 0;
            }
            if (this.height[frame] < 0) {
                this.height[frame] = 0;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            screenGraphics.drawRegion(this.images[image], this.srcX[frame], this.srcY[frame], this.width[frame], this.height[frame], transform, x, y, 20);
        }
        catch (Exception ex) {
            // Errors such as a frame index past frameCount land here; the frame is skipped after
            // logging.
            System.out.println(frame);
            ex.printStackTrace();
        }
    }
    
    /**
     * scale is in tenths added to the original size: size + size * scale * 100 / 1000. Width 20
     * gives 30 with scale 5 and 10 with scale -5; scale -10 gives 0, which returns without
     * drawing. Only bit 31 acts as a flip, rotation and vertical-flip bits are ignored, and image
     * 0 is always sampled.
     */
    @Override
    public final void drawScaled(final Graphics screenGraphics, int x, int y, final int flags, final int scale) {
        final int frame = flags & 0xFFF;
        try {
            // The flip bit is stored in the static SpriteBase.flipFlag, which is shared by every
            // sprite.
            SpriteBase.flipFlag = (flags >> 31 & 0x1);
            int mirror;
            if (SpriteBase.flipFlag != 0) {
                // A flipped frame is anchored at its right edge by its scaled width.
                x -= this.width[frame] + this.width[frame] * scale * 100 / 1000;
                mirror = 8192;
            }
            else {
                mirror = 0;
            }
            // Frames lying wholly outside the 320x240 screen are skipped.
            if (x > 320 || this.width[frame] + x + this.width[frame] * scale * 100 / 1000 < 0 || y > 240 || this.height[frame] + y + this.height[frame] * scale * 100 / 1000 < 0) {
                return;
            }
            // Every integer is at most 5 or at least -5, so each inner test holds. The height
            // therefore gets one extra pixel whenever |height * scale| > 5, and none otherwise:
            // height 16 with scale 5 gives 16 + 8 + 1 = 25.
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
            // New pixel buffers are allocated on every call, sized from the source frame and from
            // the scaled frame.
            final int[] sourcePixels = new int[srcWidth * srcHeight];
            final int[] scaledPixels = new int[scaledWidth * scaledHeight];
            this.images[0].getRGB(sourcePixels, 0, srcWidth, srcLeft, srcTop, srcWidth, srcHeight);
            // Pixels with the value -14322141 are treated as transparent.
            for (int i = 0; i < scaledHeight; ++i) {
                for (int j = 0; j < scaledWidth; ++j) {
                    // Nearest-neighbour sampling: output row i reads source row i * srcHeight /
                    // scaledHeight, and output column j reads source column j * srcWidth /
                    // scaledWidth. With srcWidth 20 and scaledWidth 30, column 29 reads source
                    // column 19.
                    scaledPixels[i * scaledWidth + j] = sourcePixels[i * srcHeight / scaledHeight * srcWidth + j * srcWidth / scaledWidth];
                    if (scaledPixels[i * scaledWidth + j] == -14322141) {
                        scaledPixels[i * scaledWidth + j] = 0;
                    }
                    if (scaledPixels[i * scaledWidth + scaledWidth - j - 1] == -14322141) {
                        scaledPixels[i * scaledWidth + scaledWidth - j - 1] = 0;
                    }
                }
            }
            // Mirroring reverses each row in place by swapping column j with scaledWidth - 1 - j
            // over half the width; when the width is odd, the middle column stays where it is.
            if ((mirror & 0x2000) != 0x0) {
                for (int i = 0; i < scaledHeight; ++i) {
                    for (int j = 0; j < scaledWidth / 2; ++j) {
                        final int swap = scaledPixels[i * scaledWidth + scaledWidth - j - 1];
                        scaledPixels[i * scaledWidth + scaledWidth - j - 1] = scaledPixels[i * scaledWidth + j];
                        scaledPixels[i * scaledWidth + j] = swap;
                        if (scaledPixels[i * scaledWidth + j] == -14322141) {
                            scaledPixels[i * scaledWidth + j] = 0;
                        }
                        if (scaledPixels[i * scaledWidth + scaledWidth - j - 1] == -14322141) {
                            scaledPixels[i * scaledWidth + scaledWidth - j - 1] = 0;
                        }
                    }
                }
            }
            // With processAlpha true, the zeroed pixels stay fully transparent; MIDP treats anchor
            // 0 as TOP | LEFT.
            screenGraphics.drawImage(Image.createRGBImage(scaledPixels, scaledWidth, scaledHeight, true), x, y, 0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.out.println(new StringBuffer().append(" SptSetImage::draw() Err: ").append(ex).append(frame).toString());
        }
    }
    
    /**
     * After release the sheet's arrays are null, so drawing it again only reaches the catch
     * blocks.
     */
    @Override
    public final void release() {
        this.srcX = null;
        this.srcY = null;
        this.width = null;
        this.height = null;
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }
        this.images = null;
    }
}
