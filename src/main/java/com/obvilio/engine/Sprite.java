/*
 * Loads sprite definitions from a resource stream into a static cache of 100 slots indexed by
 * sprite id, and draws frames by passing each part to a SpriteBase painter. A sprite holds groups,
 * each a list of part ids with signed x and y byte offsets and optional bounds, and frames, each a
 * hit box plus a list of group indices. load reads the stream once per id and later reuses the
 * cached instance. resetUsage, load and releaseUnused work as a cycle: reset marks states as 0,
 * loading marks what is needed, and release frees what is still 0. State 1 survives resets.
 */
package com.obvilio.engine;

import javax.microedition.lcdui.Graphics;
import com.obvilio.render.ResourceLoader;

import java.io.InputStream;

public final class Sprite {
   public short boundLeft;
   public short boundRight;
   public short boundTop;
   public short boundBottom;
   /**
    * Used only in error output while drawing.
    */
   private int spriteId;
   private SpriteBase painter;
   private short resourceId;
   private byte[][] offsetYList;
   public byte[] groupLeft;
   private short[] partCounts;
   private byte[][] offsetXList;
   private short groupCount;
   private short[][] partIds;
   public byte[] groupRight;
   public byte[] groupTop;
   public byte[] groupBottom;
   /**
    * One array per frame, each entry a group index in 0..255.
    */
   private short[][] frameDefs;
   public byte[] frameHitLeft;
   public byte[] frameHitRight;
   public byte[] frameHitTop;
   public byte[] frameHitBottom;
   private short frameCount;
   private short[] frameSizes;
   /**
    * Per sprite id: 1 keeps a sprite across resetUsage, 0 lets releaseUnused free it, other values
    * are whatever load was given.
    */
   private static int[] usageState = new int[100];
   private static Sprite[] sprites = new Sprite[100];

   private Sprite() {
   }

   /**
    * On a read failure the exception is printed and the partly filled instance is still returned.
    * It is cached only if the failure comes after the bounds are read.
    */
   public static Sprite load(int iSpriteId, int iState) {
      Sprite pSprite = null;
      if(sprites[iSpriteId] == null) {
         pSprite = new Sprite();
         InputStream pInputStream = null;

         try {
            pSprite.spriteId = iSpriteId;
            pInputStream = ResourceLoader.openStream("/res/a.bin", iSpriteId);
            // leading byte is skipped
            ResourceLoader.readByte(pInputStream);
            // Selects the SpriteBase resource loaded for this sprite further down.
            pSprite.resourceId = ResourceLoader.readByte(pInputStream);
            pSprite.groupCount = ResourceLoader.readShort(pInputStream);
            pSprite.partCounts = new short[pSprite.groupCount];
            pSprite.partIds = new short[pSprite.groupCount][];
            pSprite.offsetXList = new byte[pSprite.groupCount][];
            pSprite.offsetYList = new byte[pSprite.groupCount][];
            pSprite.groupLeft = new byte[pSprite.groupCount];
            pSprite.groupRight = new byte[pSprite.groupCount];
            pSprite.groupTop = new byte[pSprite.groupCount];
            pSprite.groupBottom = new byte[pSprite.groupCount];

            int i;
            for(i = 0; i < pSprite.groupCount; ++i) {
               // A positive flag byte means four bound bytes follow; otherwise that group's bounds
               // stay 0.
               if(ResourceLoader.readByte(pInputStream) > 0) {
                  pSprite.groupLeft[i] = ResourceLoader.readByte(pInputStream);
                  pSprite.groupRight[i] = ResourceLoader.readByte(pInputStream);
                  pSprite.groupTop[i] = ResourceLoader.readByte(pInputStream);
                  pSprite.groupBottom[i] = ResourceLoader.readByte(pInputStream);
               }

               pSprite.partCounts[i] = ResourceLoader.readShort(pInputStream);
               pSprite.partIds[i] = new short[pSprite.partCounts[i]];
               pSprite.offsetXList[i] = new byte[pSprite.partCounts[i]];
               pSprite.offsetYList[i] = new byte[pSprite.partCounts[i]];

               int j;
               for(j = 0; j < pSprite.partCounts[i]; ++j) {
                  // Each part is stored as a short id followed by its x and y offset bytes.
                  pSprite.partIds[i][j] = ResourceLoader.readShort(pInputStream);
                  pSprite.offsetXList[i][j] = ResourceLoader.readByte(pInputStream);
                  pSprite.offsetYList[i][j] = ResourceLoader.readByte(pInputStream);
               }
            }

            pSprite.frameCount = ResourceLoader.readShort(pInputStream);
            pSprite.frameHitLeft = new byte[pSprite.frameCount];
            pSprite.frameHitRight = new byte[pSprite.frameCount];
            pSprite.frameHitTop = new byte[pSprite.frameCount];
            pSprite.frameHitBottom = new byte[pSprite.frameCount];
            pSprite.frameSizes = new short[pSprite.frameCount];
            pSprite.frameDefs = new short[pSprite.frameCount][];

            for(i = 0; i < pSprite.frameCount; ++i) {
               pSprite.frameHitLeft[i] = ResourceLoader.readByte(pInputStream);
               pSprite.frameHitRight[i] = ResourceLoader.readByte(pInputStream);
               pSprite.frameHitTop[i] = ResourceLoader.readByte(pInputStream);
               pSprite.frameHitBottom[i] = ResourceLoader.readByte(pInputStream);
               pSprite.frameSizes[i] = ResourceLoader.readShort(pInputStream);
               pSprite.frameDefs[i] = new short[pSprite.frameSizes[i]];

               for(int j = 0; j < pSprite.frameSizes[i]; ++j) {
                  pSprite.frameDefs[i][j] = ResourceLoader.readByte(pInputStream);
                  // stored as unsigned bytes
                  if(pSprite.frameDefs[i][j] < 0) {
                     // Example: a byte read as -3 becomes 253.
                     pSprite.frameDefs[i][j] = (short)(pSprite.frameDefs[i][j] + 256);
                  }
               }
            }

            pSprite.boundLeft = ResourceLoader.readShort(pInputStream);
            pSprite.boundRight = ResourceLoader.readShort(pInputStream);
            pSprite.boundTop = ResourceLoader.readShort(pInputStream);
            pSprite.boundBottom = ResourceLoader.readShort(pInputStream);
            // Cached here, before the trailing bytes and the painter are read.
            sprites[iSpriteId] = pSprite;
            // A count byte followed by that many bytes, all of which are discarded; i is reused as
            // the count.
            i = ResourceLoader.readByte(pInputStream);

            for(int skipped = 0; skipped < i; ++skipped) {
                  ResourceLoader.readByte(pInputStream);
            }

            pSprite.painter = SpriteBase.load(pSprite.resourceId, iState);
            usageState[iSpriteId] = iState;
            pInputStream.close();
         } catch (Exception pException) {
            pException.printStackTrace();
         }
      } else {
          // State 1 is kept; any other state is replaced by the new request.
          if(usageState[iSpriteId] != 1) {
              usageState[iSpriteId] = iState;
          }

          // The painter's state is refreshed even though the definition is reused.
          SpriteBase.touchState(sprites[iSpriteId].resourceId, iState);
          pSprite = sprites[iSpriteId];
      }

      return pSprite;
   }

   public final void drawFrameScaled(Graphics g, int x, int y, int frameIndex, int part, int color, int scale) {
      // Only the low 16 bits pick the frame, so the flip bits are ignored here. part indexes the
      // frame's list and yields a group index.
      int groupIndex = this.frameDefs[frameIndex & '\uffff'][part];
      int partCount = this.partCounts[groupIndex];

      try {
         byte[] offsetX = this.offsetXList[groupIndex];
         byte[] offsetY = this.offsetYList[groupIndex];
         for(int i = 0; i < partCount; ++i) {
            // Example: offset 20 at scale 50 gives 20*50*100/1000 = 100, so the part is drawn at x
            // + 120. For y, 20*50/100 = 10 is not below 5, so oy gets one more, 101.
            int ox = (offsetX[i] * scale * 100 / 1000);
            int oy = offsetY[i] * scale / 100 < 5
                    ? offsetY[i] * scale * 100 / 1000
                    : offsetY[i] * scale * 100 / 1000 + 1;

            this.painter.drawScaled(g, offsetX[i] + ox + x,
                    offsetY[i] + oy + y,
                    (this.partIds[groupIndex][i] & 16777215),
                    scale);
         }

      } catch (Exception pException) {
         pException.printStackTrace();
         System.out.println("ID : " + this.spriteId);
      }
   }

   public final short getFramePart(int iFrame, int i) {
      // Unlike the draw methods, the frame index is used as is, without masking the top bits.
      return this.frameDefs[iFrame][i];
   }

   public static void resetUsage() {
      for(int i = 0; i < usageState.length; ++i) {
         // Every slot not marked 1 becomes 0, so the next releaseUnused frees it unless load marks
         // it again first.
         if(usageState[i] != 1) {
            usageState[i] = 0;
         }
      }
      SpriteBase.unlockAll();
   }

   public final short getPartCount(int iFrame) {
      // The number of group entries in a frame, which is the valid range for the part argument of
      // the draw methods.
      return this.frameSizes[iFrame];
   }


   public final short getFrameCount() {
      return this.frameCount;
   }

   public final void drawFrame(Graphics g, int x, int y, int frameIndex, int part, int color) {
      // the two top bits of frameIndex mirror the frame horizontally and vertically
      int isFlipX = Integer.MIN_VALUE & frameIndex;
      // Bit 31 mirrors horizontally and bit 30 vertically.
      int isFlipY = 1073741824 & frameIndex;
      int groupIndex = this.frameDefs[frameIndex & '\uffff'][part];
      int partCount = this.partCounts[groupIndex];

      try {
         byte[] offsetX = this.offsetXList[groupIndex];
         byte[] offsetY = this.offsetYList[groupIndex];
         for(int i = 0; i < partCount; ++i) {
            int cy;
            // Mirroring negates the offset about the anchor: an offsetY of 7 with bit 30 set draws
            // that part at y - 7.
            if(isFlipY != 0) {
               cy = -offsetY[i];
            } else {
               cy = offsetY[i];
            }

            int cx;
            if(isFlipX != 0) {
               cx = -offsetX[i];
            } else {
               cx = offsetX[i];
            }

            this.painter.drawFrame(g, cx + x,
                    y + cy,
                    isFlipX | isFlipY | (this.partIds[groupIndex][i] & 16777215),
                    color);
         }
      } catch (Exception pException) {
         pException.printStackTrace();
         System.out.println("ID : " + this.spriteId);
      }
   }

   public static Sprite get(int iId) {
      // Null for an id that was never loaded or has been released.
      return sprites[iId];
   }

   public static void releaseUnused() {
      for(int i = 0; i < usageState.length; ++i) {
         // Only slots that hold a cached sprite and have state 0 are freed; their arrays and cache
         // slot are nulled, so a later load rereads the stream.
         if(usageState[i] == 0 && sprites[i] != null) {
            int j = 0;
            Sprite pSprite = sprites[i];
            pSprite.frameHitLeft = null;
            pSprite.frameHitRight = null;
            pSprite.frameHitTop = null;
            pSprite.frameHitBottom = null;

            for(j = 0; j < pSprite.frameDefs.length; ++j) {
               pSprite.frameDefs[j] = null;
            }

            pSprite.frameDefs = null;

            for(j = 0; j < pSprite.partIds.length; ++j) {
               pSprite.partIds[j] = null;
               pSprite.offsetXList[j] = null;
               pSprite.offsetYList[j] = null;
            }

            pSprite.partIds = null;
            pSprite.offsetXList = null;
            pSprite.offsetYList = null;
            pSprite.partCounts = null;
            pSprite.frameSizes = null;
            pSprite.painter = null;
            sprites[i] = null;
         }
      }

      // SpriteBase is asked to free its own unused resources after the sprites are dropped.
      SpriteBase.freeUnused();
   }

    /**
     * Drops slots 88 and 91 from both caches whatever their state; usageState is left as it is.
     */
    public static void releaseSpecial() {
        SpriteBase.cache[88] = null;
        // With the slot empty, the next load for this id rereads the stream instead of reusing the
        // cache.
        sprites[88] = null;
        SpriteBase.cache[91] = null;
        sprites[91] = null;
    }

}
