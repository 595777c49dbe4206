package com.obvilio.engine;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import com.obvilio.actor.GameScreen;
import com.obvilio.actor.ParticleField;
import com.obvilio.render.PaletteLoader;
import com.obvilio.render.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * TileMap is the core tile-based level rendering engine. It loads tile data
 * from binary resources, manages the scrolling viewport, wrap-around buffered
 * tile rendering with animated tiles, background scrolling, and
 * collision attribute queries.
 */
public final class TileMap {

   /** Screen mode whose background is currently loaded (-1 = none). */
   private static int lastBackgroundMode = -1;

   /** Current screen/level mode determining which background to load. */
   private static int backgroundMode;

   /** Current buffer width in pixels for tile rendering. */
   private static int bufferWidth;

   /** Current buffer height in pixels for tile rendering. */
   private static int bufferHeight;

   /** Static background image for the current level mode. */
   public static Image backgroundImage;

   /** Palette / pixel-indexed tile sheet image loaded from .pix file. */
   private static PaletteLoader tileSheet;

   /** Wrap-around pixel buffer holding the rendered tiles around the viewport. */
   private static int[] pixelBuffer;

   /** Height of a collision cell in pixels. */
   public int cellHeight;

   /** Width of a collision cell in pixels. */
   public int cellWidth;

   /** Number of rows in the tile map grid. */
   private int mapRows;

   /** Number of columns in the tile map grid. */
   private int mapCols;

   /** Width of a single tile in pixels. */
   private int tileWidth;

   /** Height of a single tile in pixels. */
   private int tileHeight;

   /** Number of tiles per row in the tile sheet image. */
   private int tilesPerRow;

   /** Horizontal viewport position in pixels. */
   private int viewX;

   /** Vertical viewport position in pixels. */
   private int viewY;

   /** Background horizontal scroll offset in pixels. */
   private int scrollX;

   /** Background vertical scroll offset in pixels. */
   private int scrollY;

   /** Cached buffer origin X from previous frame. */
   private int cachedStartX;

   /** Cached buffer origin Y from previous frame. */
   private int cachedStartY;

   /** Global animation tick counter used for animated tiles. */
   private int animTick;

   /** Packed tile flip flags, 2 bits per tile, 4 tiles per byte. */
   private byte[] attributeData;

   /** Tile index data: one byte per tile in the level layout grid. */
   private byte[] tileIndices;

   /** Animation frame table: each entry holds step duration + frame indices. */
   private byte[][] animFrames;

   /** Background particle overlay effect. */
   private ParticleField overlay;

   /** Indices of the animated tiles currently inside the buffered region. */
   private OrderedMap visibleTiles;

   /** Per-row collision cell data: column collision flags for each map row. */
   private byte[][] rowData;

   /**
    * Expanded collision rows for direct lookups via cellAt().
    * Built by loadLevel(), null before the first load.
    */
   private byte[][] rowCache;

   /** Pixel width of the map viewport area (usually 320). */
   private int viewWidth = 320;

   /** Pixel height of the map viewport area (usually 215). */
   private int viewHeight = 215;

   /** Cached right edge of the buffered region on the previous frame. */
   private int cachedEndX;

   /** Cached bottom edge of the buffered region on the previous frame. */
   private int cachedEndY;

   /**
    * Constructs an empty TileMap. Does not allocate buffers or load data;
    * call {@link #setLevel(int, int)} to configure.
    *
    * @param unused1 unused parameter
    * @param unused2 unused parameter
    */
   public TileMap(int unused1, int unused2) {
      this.visibleTiles = new OrderedMap(100);
   }

   /**
    * Expands the per-row collision data into full rows.
    * Called after map data is loaded from binary resources.
    */
   private void buildRowCache() {
      this.rowCache = new byte[this.rowData.length][];
      // There is one collision cell per cellWidth pixels of map width, plus a leading type byte.
      // For example, 40 tiles of 8 px with 16 px cells give 20 cells and 21-byte rows.
      int dataWidth = this.getPixelWidth() / this.cellWidth;
      byte[] defaultRow = new byte[dataWidth + 1];
      for (int rowIdx = 0; rowIdx < this.rowData.length; rowIdx++) {
         // All empty rows share this single zero array, so a cached row must never be written
         // through.
         if (this.rowData[rowIdx][0] == 1) {
            // A raw row already holds one cell a byte after its type byte.
            this.rowCache[rowIdx] = this.rowData[rowIdx];
         } else if (this.rowData[rowIdx][0] == 0) {
            // Row is all empty -- use a reference to the shared default row
            this.rowCache[rowIdx] = defaultRow;
         } else {
            // Pre-fill this row with collision cell values expanded by run-length metadata
            byte[] expandedRow = new byte[dataWidth + 1];
            // Index 0 keeps the row type, so cell c sits at index c + 1, which is the offset
            // cellAt() reads.
            expandedRow[0] = this.rowData[rowIdx][0];
            int cellIdx = 0;
            int runStart = 0;
            for (int colOffset = 1; colOffset <= dataWidth; colOffset++) {
               // Runs are (value, length) pairs starting at index 2, and runStart is the last
               // column covered so far. Runs (5,3),(0,2) give columns 1-3 = 5 and 4-5 = 0. The
               // lengths must cover all dataWidth columns, or the read runs past the row array.
               if (colOffset > runStart) {
                  cellIdx += 2;
                  // Length bytes are read unsigned, 0 to 255.
                  runStart += this.rowData[rowIdx][cellIdx + 1] & 255;
               }
               expandedRow[colOffset] = this.rowData[rowIdx][cellIdx];
            }
            this.rowCache[rowIdx] = expandedRow;
         }
      }
   }

   /**
    * Loads level map data from binary resources including:
    * - Header (tile sheet index, grid size, tile size)
    * - Tile layout index grid
    * - Flip flag array
    * - Animation frame table
    * - Tile sheet image (palette loader)
    * - Collision row cell data (with run-length compression)
    *
    * @param levelId level identifier for resource lookup
    * @throws IOException if resource loading fails
    */
   private void loadLevel(int levelId) throws IOException {
      InputStream stream = ResourceLoader.openStream("/res/m.bin", levelId);
      // Only a leading 0 byte loads a level. Any other value leaves every field from the previous
      // load in place.
      if (ResourceLoader.readByte(stream) == 0) {
         byte sheetIndex = ResourceLoader.readByte(stream);  // Tile sheet file index (f1.pix, f2.pix, ...)
         this.mapCols = ResourceLoader.readShort(stream);    // Map columns in tiles
         this.mapRows = ResourceLoader.readShort(stream);    // Map rows in tiles
         this.tileWidth = ResourceLoader.readByte(stream);   // Tile width in pixels
         this.tileHeight = ResourceLoader.readByte(stream);  // Tile height in pixels

         // Read tile layout index grid (mapCols * mapRows bytes)
         this.tileIndices = new byte[this.mapCols * this.mapRows];
         stream.read(this.tileIndices);

         // Optional flip flags: 2 bits per tile, packed 4 per byte
         int readAttr = ResourceLoader.readByte(stream);
         if (readAttr != 0) {
            int totalAttr = this.mapCols * this.mapRows;
            // Four 2-bit entries fit in each byte, rounded up, so 10 tiles need 3 bytes.
            int attrBytes = totalAttr / 4 + (totalAttr % 4 > 0 ? 1 : 0);
            this.attributeData = new byte[attrBytes];
            stream.read(this.attributeData);
         }

         // Optional animation table: per tile a length byte followed by that many bytes
         int readAnimList = ResourceLoader.readByte(stream);
         if (readAnimList != 0) {
            int animListSize = this.mapCols * this.mapRows;
            this.animFrames = new byte[animListSize][];
            for (int i = 0; i < animListSize; i++) {
               // The length byte is signed, so values above 127 read as negative and leave the
               // tile without an animation entry.
               byte frameCount = ResourceLoader.readByte(stream);
               if (frameCount > 0) {
                  this.animFrames[i] = new byte[frameCount];
                  stream.read(this.animFrames[i]);
               }
            }
         }

         // Load the tile sheet image (PaletteLoader) from .pix file
         String tileSheetPath = new StringBuffer("/res/f").append(sheetIndex).append(".pix").toString();
         if (tileSheet == null) {
            tileSheet = new PaletteLoader();
         }
         // The sheet is static and shared, and it is reloaded only when the level names a
         // different file.
         if (tileSheet.path.compareTo(tileSheetPath) != 0) {
            // The old palette and pixels are dropped and collected first, so the old sheet's
            // arrays can be freed before the new ones are allocated.
            PaletteLoader oldSheet = tileSheet;
            oldSheet.palettes = null;
            oldSheet.indices = null;
            System.gc();
            tileSheet.load(tileSheetPath);
         }
         // fillTile() maps tile index i to sheet column i % tilesPerRow and sheet row i /
         // tilesPerRow.
         this.tilesPerRow = tileSheet.width / this.tileWidth;

         System.gc();

         // Read collision grid dimensions
         this.cellWidth = ResourceLoader.readByte(stream);   // Collision grid cell width
         this.cellHeight = ResourceLoader.readByte(stream);  // Collision grid cell height

         // Calculate row dimensions for collision data
         int cellsPerRow = this.tileWidth * this.mapCols / this.cellWidth;
         int cellRows = this.tileHeight * this.mapRows / this.cellHeight;
         this.rowData = new byte[cellRows][];

         // Read per-row collision cell data
         for (int i = 0; i < cellRows; i++) {
            byte rowType = ResourceLoader.readByte(stream);  // 0=empty, 1=full, otherwise run-length
            if (rowType == 0) {
               this.rowData[i] = new byte[1];
               this.rowData[i][0] = 0;
            } else if (rowType == 1) {
               this.rowData[i] = new byte[cellsPerRow + 1];
               stream.read(this.rowData[i], 1, cellsPerRow);
               this.rowData[i][0] = 1;
            } else {
               // The run count is read unsigned, 0 to 255.
               int runCount = ResourceLoader.readByte(stream);
               if (runCount < 0) {
                  runCount += 256;
               }
               // Compressed format: runs begin at +2 (value byte + length byte), 2 bytes per run
               this.rowData[i] = new byte[runCount * 2 + 2];
               stream.read(this.rowData[i], 2, runCount * 2);
               this.rowData[i][0] = 2;
            }
         }

         // Expand collision rows for direct lookups
         this.buildRowCache();
      }
      stream.close();
   }

   /**
    * Determines whether a tile at the given map pixel coordinates is statically
    * rendered (no animation).
    *
    * @param px pixel X coordinate within the map
    * @param py pixel Y coordinate within the map
    * @return true if the tile is static, false if it has animation frames
    */
   private boolean isStaticTile(int px, int py) {
      // Compute the tile index at the given pixel position by wrapping + scaling
      int tileIdx = (px % (this.tileWidth * this.mapCols)) / this.tileWidth + (py % (this.tileHeight * this.mapRows)) / this.tileHeight * this.mapCols;
      // If there is no animation table or this tile has no frames, it's static
      if (this.animFrames == null) {
         return true;
      }
      // Tile lookup wraps modulo the map size. With 40 tiles of 8 px, x = 330 reads column 1.
      return this.animFrames[tileIdx] == null;
   }

   /**
    * Scans a pixel region for animated cells and removes them from the
    * animated tile set, used for regions that leave the buffer.
    *
    * @param startX leftmost pixel X in the scan range
    * @param startY topmost pixel Y in the scan range
    * @param endX   rightmost pixel X in the scan range
    * @param endY   bottommost pixel Y in the scan range
    */
   private void removeVisibleTiles(int startX, int startY, int endX, int endY) {
      for (; startY <= endY; startY += this.tileHeight) {
         for (int x = startX; x <= endX; x += this.tileWidth) {
            if (!this.isStaticTile(x, startY)) {
               // The key is computed without wrapping and must match the one fillTileRegion()
               // stores, or the entry is never removed.
               int cellIdx = x / this.tileWidth + startY / this.tileHeight * this.mapCols;
               this.visibleTiles.remove(new Integer(cellIdx));
            }
         }
      }
   }

   /**
    * Blits a rectangular part of the pixel buffer to the screen.
    *
    * @param g    Graphics drawing context
    * @param srcX source X in the buffer
    * @param srcY source Y in the buffer
    * @param w    width to draw
    * @param h    height to draw
    * @param dstX destination X on screen
    * @param dstY destination Y on screen
    */
   private static void blitBufferRow(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY) {
      if (srcY != 0) {
         --srcY;
      }
      // MicroEmulator's drawRGB neither blends alpha nor clips, so the buffer is drawn as an image.
      g.drawRegion(Image.createRGBImage(pixelBuffer, bufferWidth, bufferHeight, true), srcX, srcY, w, h, 0, dstX, dstY, 0);
   }

   /**
    * Fills a single tile's pixel data into the destination pixel buffer.
    * Applies horizontal and vertical flipping if the flag bits are set.
    *
    * @param targetPixels int[] destination pixel buffer
    * @param stride       pixel stride (row width) of the buffer
    * @param dstX         destination X
    * @param dstY         destination Y
    * @param sheetTile    tile index in the tile sheet
    * @param flipFlags    bit 15: horizontal flip, bit 14: vertical flip
    */
   private void fillTile(int[] targetPixels, int stride, int dstX, int dstY, int sheetTile, int flipFlags) {
      int flipBits = 0;
      if ((flipFlags & 32768) != 0) {
         flipBits = 8192;  // Horizontal mirror (flip X axis)
      }
      if ((flipFlags & 16384) != 0) {
         flipBits |= 16384;  // Vertical mirror (flip Y axis)
      }

      // Calculate source position from the sheet tile
      int srcX = sheetTile % this.tilesPerRow * this.tileWidth;
      int srcY = sheetTile / this.tilesPerRow * this.tileHeight;

      if (flipBits == 0) {
         // Fast path: no flipping, straight copy
         for (int row = 0; row < this.tileHeight; row++) {
            for (int col = 0; col < this.tileWidth; col++) {
               int paletteIdx = tileSheet.indices[srcY + row][srcX + col];
               // Sheet pixels are signed bytes. Adding 256 turns them into palette indices 0 to
               // 255, and only the first palette row is used.
               if (paletteIdx < 0) {
                  paletteIdx += 256;
               }
               targetPixels[(dstY + row) * stride + dstX + col] = tileSheet.palettes[0][paletteIdx];
            }
         }
      } else {
         // Flipped path: determine traversal directions
         int rowStep;
         int rowStart;
         if ((flipBits & 16384) != 0) {
            // Vertical flip: iterate bottom-to-top
            rowStep = -1;
            rowStart = this.tileHeight - 1;
         } else {
            rowStep = 1;
            rowStart = 0;
         }

         int colStep;
         int colStart;
         if ((flipBits & 8192) != 0) {
            // Horizontal flip: iterate right-to-left
            colStep = -1;
            colStart = this.tileWidth - 1;
         } else {
            colStep = 1;
            colStart = 0;
         }

         for (int row = 0; row < this.tileHeight; row++) {
            for (int col = 0; col < this.tileWidth; col++) {
               // With both flips the tile is read from its opposite corner. For 16 px tiles,
               // output (0,0) reads sheet pixel (srcX + 15, srcY + 15).
               int srcY2 = row * rowStep + srcY + rowStart;
               int srcX2 = col * colStep + srcX + colStart;
               int paletteIdx = tileSheet.indices[srcY2][srcX2];
               if (paletteIdx < 0) {
                  paletteIdx += 256;
               }
               targetPixels[(dstY + row) * stride + dstX + col] = tileSheet.palettes[0][paletteIdx];
            }
         }
      }
   }

   /**
    * Fills a region of the pixel buffer with tile data for the given
    * map pixel range. Static tiles are rendered directly; animated tiles
    * are recorded in the visibleTiles map for later per-frame re-rendering.
    *
    * @param targetPixels int[] destination pixel buffer
    * @param startX      leftmost pixel X in the tile region
    * @param startY      topmost pixel Y in the tile region
    * @param endX        rightmost pixel X in the tile region
    * @param endY        bottommost pixel Y in the tile region
    * @param bufW        buffer stride width
    * @param bufH        buffer height
    */
   private void fillTileRegion(int[] targetPixels, int startX, int startY, int endX, int endY, int bufW, int bufH) {
      // The buffer position is the map position modulo the buffer size. Buffer sides are whole
      // numbers of tiles, so tile-aligned map pixels land on tile-aligned buffer slots.
      int bufY = startY % bufH;
      for (; startY <= endY; startY += this.tileHeight) {
         int bufX = startX % bufW;
         for (int x = startX; x <= endX; x += this.tileWidth) {
            if (this.isStaticTile(x, startY)) {
               // Look up the tile index in the layout grid
               int sheetTile;
               try {
                  int colIdx = (x % (this.tileWidth * this.mapCols)) / this.tileWidth;
                  int rowOffset = (startY % (this.tileHeight * this.mapRows)) / this.tileHeight * this.mapCols;
                  sheetTile = this.tileIndices[rowOffset + colIdx];
               } catch (Exception ex) {
                  ex.printStackTrace();
                  continue;
               }
               // -1 stays as the empty-tile marker, and other negative bytes become 128 to 254, so
               // index 255 cannot name a tile.
               if (sheetTile < -1) {
                  sheetTile += 256;
               }
               if (sheetTile != -1) {
                  // Non-empty tile: render to buffer
                  this.fillTile(targetPixels, bufW, bufX, bufY, sheetTile, this.getAttribute(x, startY));
               } else {
                  // Empty tile: fill with black
                  for (int py2 = bufY; py2 < bufY + this.tileHeight; py2++) {
                     for (int px2 = bufX; px2 < bufX + this.tileWidth; px2++) {
                        // This uses the static bufferWidth as stride; drawMap() always passes a
                        // bufW equal to it.
                        targetPixels[py2 * bufferWidth + px2] = 0;
                     }
                  }
               }
            } else {
               // Animated tile: add to visible tiles set for per-frame re-rendering
               int tileIndex = x / this.tileWidth + startY / this.tileHeight * this.mapCols;
               this.visibleTiles.put(new Integer(tileIndex), new Integer(tileIndex));
            }
            // Advance buffer column, wrapping at right edge
            bufX += this.tileWidth;
            // Resetting to 0 matches taking the modulo, because bufW and bufH are whole numbers of
            // tiles.
            if (bufX >= bufW) {
               bufX = 0;
            }
         }
         // Advance buffer row, wrapping at bottom edge
         bufY += this.tileHeight;
         if (bufY >= bufH) {
            bufY = 0;
         }
      }
   }

   /**
    * Gets the flip flags for a pixel position in the map.
    * Extracts the tile's 2-bit pair from the packed attribute byte array.
    *
    * @param px pixel X coordinate
    * @param py pixel Y coordinate
    * @return the attribute byte shifted so that the tile's pair lands on
    *         bits 15 and 14, the flip flags read by fillTile(); 0 when the
    *         level has no flip flag block
    */
   private int getAttribute(int px, int py) {
      // A level without the flip flag block draws every tile unflipped.
      if (this.attributeData == null) {
         return 0;
      }
      int attrIdx = (py % (this.tileHeight * this.mapRows)) / this.tileHeight * this.mapCols + (px % (this.tileWidth * this.mapCols)) / this.tileWidth;
      int byteIdx = attrIdx / 4;  // 4 attribute entries packed per byte
      int bitPos = (attrIdx % 4) << 1;  // 2 bits per entry: shift 0, 2, 4, or 6
      // Because + binds tighter than <<, the shift is bitPos + 8. Entry 0 of a byte moves its bits
      // 7-6 to bits 15-14, and entry 3 moves bits 1-0 there. Sign extension and higher bits
      // remain, but fillTile() tests only bits 15 and 14.
      return this.attributeData[byteIdx] << bitPos + 8;
   }

   /**
    * Returns the collision cell flag at a pixel position by querying
    * the expanded row cache.
    *
    * @param px pixel X coordinate
    * @param py pixel Y coordinate
    * @return collision flag: 0=no collision, 10 outside the map, other values from the map data
    */
   private int cellAt(int px, int py) {
      // Anything outside the map reads as 10, which paint() draws near the map edges.
      if (px < 0 || py < 0 || px >= this.getPixelWidth() || py >= this.getPixelHeight()) {
         return 10;  // Out of bounds
      }
      int colIdx = px / this.cellWidth;
      int rowIdx = py / this.cellHeight;
      // Rows past the collision grid, left over when the map height is not a multiple of
      // cellHeight, read as 0.
      if (rowIdx >= this.rowCache.length) {
         return 0;
      }
      try {
         // The +1 skips the row type byte. A column past the row, left over when the map width is
         // not a multiple of cellWidth, throws and is reported as 10.
         return this.rowCache[rowIdx][colIdx + 1];
      } catch (Exception ex) {
         ex.printStackTrace();
         System.out.println(new StringBuffer().append("x+1=").append(colIdx + 1).toString());
         return 10;
      }
   }

   // =========================================================================
   // Public API
   // =========================================================================

   /**
    * Gets the collision cell flag at a pixel position.
    *
    * @param px pixel X
    * @param py pixel Y
    * @return collision flag value
    */
   public final int getCell(int px, int py) {
      return this.cellAt(px, py);
   }

   /**
    * Updates the viewport position for scrolling and increments
    * the animation tick counter.
    *
    * @param x new horizontal scroll position
    * @param y new vertical scroll position
    */
   public final void setViewport(int x, int y) {
      this.viewX = x;
      this.viewY = y;
      // The animation clock counts viewport updates, not drawn frames; reset() sets it back to 0.
      ++this.animTick;  // Advance animation tick each scroll step
   }

   /**
    * Draws a scaled-down view of the collision cells in a map region.
    *
    * @param g       Graphics drawing context
    * @param mapX    left edge of the map region in pixels
    * @param mapY    top edge of the map region in pixels
    * @param mapW    map region width to draw
    * @param mapH    map region height to draw
    * @param screenX destination X on screen
    * @param screenY destination Y on screen
    * @param shift   right-shift value for zoom factor (0=full, 1=half, 2=quarter)
    */
   public final void paint(Graphics g, int mapX, int mapY, int mapW, int mapH, int screenX, int screenY, int shift) {
      // The clip is the scaled region plus one pixel, so the full-screen fill below clears only
      // that area.
      g.setClip(screenX, screenY, (mapW >> shift) + 1, (mapH >> shift) + 1);
      g.setColor(2239792);  // Clear with background color (RGB)
      g.fillRect(0, 0, 320, 240);

      int cellSize = this.cellWidth;
      int startX = mapX / cellSize * cellSize;  // Snap to nearest collision cell boundary
      int startY = mapY / cellSize * cellSize;

      for (; startX < mapX + mapW; startX += cellSize) {
         for (int y = startY; y < mapY + mapH; y += cellSize) {
            int cellType = this.cellAt(startX, y);
            if (cellType > 0) {
               if (cellType != 10) {
                  // Cells with map-defined collision values
                  g.setColor(96941);
                  // Because - binds tighter than >>, offsets are scaled after subtraction. With
                  // shift 1, a cell 32 px right of mapX lands 16 px right of screenX.
                  g.fillRect((startX - mapX >> shift) + screenX, (y - mapY >> shift) + screenY, cellSize >> shift, cellSize >> shift);
               } else if (y >= -cellSize && y <= this.getPixelHeight() && startX >= -cellSize && startX <= this.getPixelWidth()) {
                  // Cells with value 10 near the map bounds
                  g.setColor(5265752);
                  g.fillRect((startX - mapX >> shift) + screenX, (y - mapY >> shift) + screenY, cellSize >> shift, cellSize >> shift);
               }
            }
            // Scanning stops once a row or column passes the map edge, since everything beyond
            // reads as out of bounds.
            if (y > this.getPixelHeight()) {
               break;
            }
         }
         if (startX > this.getPixelWidth()) {
            break;
         }
      }
   }

   /**
    * Draws the scrolling background, the particle overlay and the tile layer
    * at the current viewport position.
    *
    * @param g Graphics drawing context
    */
   public final void drawMap(Graphics g) {
      g.setClip(0, 0, 320, 215);
      // The background spans two image widths, and the viewport's share of the map width picks the
      // offset within that span's overflow. With a 240 px image, a 320 px view and a 1280 px map,
      // viewX = 640 gives (480 - 320) * 640 / 1280 = 80.
      this.scrollX = (backgroundImage.getWidth() * 2 - this.viewWidth) * this.viewX / this.getPixelWidth();
      this.scrollY = (backgroundImage.getHeight() - this.viewHeight) * this.viewY / this.getPixelHeight();
      // Clamp scroll to avoid background gaps at edges
      this.scrollX = -Math.max(this.viewWidth - backgroundImage.getWidth() * 2, -this.scrollX);
      this.scrollX = -Math.min(0, -this.scrollX);
      this.scrollY = -Math.max(this.viewHeight - backgroundImage.getHeight(), -this.scrollY);
      this.scrollY = -Math.min(0, -this.scrollY);
      // Draw background at first half, offset for scroll
      g.drawImage(backgroundImage, -this.scrollX, -this.scrollY, 0);
      // Draw a second, transformed copy to the right of the first one
      int width = backgroundImage.getWidth();
      int height = backgroundImage.getHeight();
      int flipIdx = SpriteSet.flipTable[0][1];
      // The second copy starts where the first ends, giving the two-width span that the scroll
      // range assumes.
      int drawX = -this.scrollX + backgroundImage.getWidth();
      int drawY = -this.scrollY;
      g.drawRegion(backgroundImage, 0, 0, width, height, flipIdx, drawX, drawY, 0);

      // Render particle overlay
      if (this.overlay != null) {
         // The overlay advances once per draw call.
         this.overlay.update(0, 0);
         this.overlay.render(g);
      }

      // === Wrap-around buffered tile rendering with cache invalidation ===
      int mapPixelX = this.viewX;
      int mapPixelY = this.viewY;
      int viewW = this.viewWidth;
      int viewH = this.viewHeight;
      int bufW = bufferWidth;
      int bufH = bufferHeight;

      // Compute aligned buffer origin (snap to tile grid)
      int alignedX = mapPixelX - mapPixelX % this.tileWidth;
      int alignedY = mapPixelY - mapPixelY % this.tileHeight;
      // This is the start of the last tile column or row that fits in the buffer. With 16 px
      // tiles, a 336 px buffer and viewX = 37, alignedX = 32 and alignedEndX = 352. That is 21
      // columns, exactly bufW / 16.
      int alignedEndX = (mapPixelX + bufW - this.tileWidth) - ((mapPixelX + bufW - this.tileWidth) % this.tileWidth);
      int alignedEndY = (mapPixelY + bufH - this.tileHeight) - ((mapPixelY + bufH - this.tileHeight) % this.tileHeight);

      // reset() sets cachedStartX to -1, which forces this full redraw and clears the
      // animated-tile set.
      if (this.cachedStartX < 0) {
         // First frame: full buffer render
         this.visibleTiles.clear();
         this.fillTileRegion(pixelBuffer, alignedX, alignedY, alignedEndX, alignedEndY, bufW, bufH);
         this.cachedStartX = alignedX;
         this.cachedStartY = alignedY;
         this.cachedEndX = alignedEndX;
         this.cachedEndY = alignedEndY;
      } else {
         // Incremental update: only render new columns/rows
         if (this.cachedStartX != alignedX) {
            int stripStartX;
            int stripEndX;
            if (this.cachedStartX < alignedX) {
               // Scrolling right: drop the columns on the left, fill the new ones on the right
               stripStartX = this.cachedEndX + this.tileWidth;
               // Animated tiles in the columns that scrolled out are removed so they are no longer
               // redrawn.
               this.removeVisibleTiles(this.cachedStartX, this.cachedStartY, alignedX - this.tileWidth, this.cachedEndY);
               stripEndX = alignedEndX;
            } else {
               // Scrolling left: drop the columns on the right, fill the new ones on the left
               stripStartX = alignedX;
               this.removeVisibleTiles(this.tileWidth + alignedEndX, this.cachedStartY, this.cachedEndX, this.cachedEndY);
               stripEndX = this.cachedStartX - this.tileWidth;
            }
            // New columns are filled over the full new row range, so the vertical step below only
            // needs the columns the old and new ranges share.
            this.fillTileRegion(pixelBuffer, stripStartX, alignedY, stripEndX, alignedEndY, bufW, bufH);
         }
         if (this.cachedStartY != alignedY) {
            int fillStartY;
            int clearStartY;
            int clearEndY;
            int fillEndY;
            if (this.cachedStartY < alignedY) {
               // Scrolling down: drop the rows above, fill the new rows below
               fillStartY = this.cachedEndY + this.tileHeight;
               clearStartY = this.cachedStartY;
               clearEndY = alignedY - this.tileHeight;
               fillEndY = alignedEndY;
            } else {
               // Scrolling up: drop the rows below, fill the new rows above
               fillEndY = this.cachedStartY - this.tileHeight;
               clearStartY = alignedEndY + this.tileHeight;
               clearEndY = this.cachedEndY;
               fillStartY = alignedY;
            }
            // cachedStartX still holds the old origin here, so these branches pick the column
            // overlap of the old and new ranges.
            if (this.cachedStartX < alignedX) {
               this.removeVisibleTiles(alignedX, clearStartY, this.cachedEndX, clearEndY);
               this.fillTileRegion(pixelBuffer, alignedX, fillStartY, this.cachedEndX, fillEndY, bufW, bufH);
            } else if (this.cachedStartX > alignedX) {
               this.removeVisibleTiles(this.cachedStartX, clearStartY, alignedEndX, clearEndY);
               this.fillTileRegion(pixelBuffer, this.cachedStartX, fillStartY, alignedEndX, fillEndY, bufW, bufH);
            } else {
               this.removeVisibleTiles(alignedX, clearStartY, alignedEndX, clearEndY);
               this.fillTileRegion(pixelBuffer, alignedX, fillStartY, alignedEndX, fillEndY, bufW, bufH);
            }
            this.cachedStartY = alignedY;
            this.cachedEndY = alignedEndY;
         }
         // The horizontal cache is updated only after the vertical step, because that step needs
         // the old origin.
         this.cachedStartX = alignedX;
         this.cachedEndX = alignedEndX;
      }

      // =========================================================================
      // Re-render animated tiles (visibleTiles cache holds their tile indices)
      // =========================================================================
      for (Enumeration tileEnum = this.visibleTiles.elements(); tileEnum.hasMoreElements();) {
         int tileIdx = ((Integer) tileEnum.nextElement()).intValue();
         // Compute tile pixel position and buffer coordinates
         int mapPixelPosX = tileIdx % this.mapCols * this.tileWidth;
         int mapPixelPosY = tileIdx / this.mapCols * this.tileHeight;
         // This is the tile's buffer slot, found the same way fillTileRegion() places it.
         int renderTargetX = mapPixelPosX % bufW;
         int renderTargetY = mapPixelPosY % bufH;

         // Resolve animation frame for this tile
         int resolvedTileIdx = -1;
         int gridCol = mapPixelPosX % (this.tileWidth * this.mapCols) / this.tileWidth;
         int gridRow = mapPixelPosY % (this.tileHeight * this.mapRows) / this.tileHeight * this.mapCols;
         int gridIndex = gridCol + gridRow;
         byte[] frames = this.animFrames[gridIndex];
         if (frames != null) {
            // frames[0] = animation step duration, frames[1..n] = tile indices
            byte stepDuration = frames[0];
            int frameCount = frames.length;
            // The frame is (animTick / frames[0]) % frames.length. frames[0] is both the step
            // length and the slot for frame 0, which shows the map's own tile. With frames {4, a,
            // b} and animTick 9, 9 / 4 = 2 and 2 % 3 = 2, so frames[2] is drawn.
            int tickStep = this.animTick / stepDuration;
            int currentFrame = tickStep % frameCount;
            if (currentFrame == 0) {
               // Frame 0 uses the original tile index from the map grid
               resolvedTileIdx = this.tileIndices[gridIndex];
            } else {
               resolvedTileIdx = frames[currentFrame];
            }
         }
         // This is the same unsigned conversion as in fillTileRegion(), and -1 still means nothing
         // is drawn.
         if (resolvedTileIdx < -1) {
            resolvedTileIdx += 256;
         }
         if (resolvedTileIdx != -1) {
            this.fillTile(pixelBuffer, bufW, renderTargetX, renderTargetY, resolvedTileIdx, this.getAttribute(mapPixelPosX, mapPixelPosY));
         }
      }
      // Blit buffer to screen with wrapping at viewport boundaries
      int blitSrcX = mapPixelX % bufW;
      int blitSrcY = mapPixelY % bufH;
      // These are the ends of the visible area in buffer coordinates. When an end is not past its
      // start, the view wraps around that buffer edge.
      int blitDstX = (mapPixelX + viewW) % bufW;
      int blitDstY = (mapPixelY + viewH) % bufH;
      // bufW exceeds viewW by at least one tile, so start and end never coincide. With bufW 336,
      // viewW 320 and viewX 20, start is 20 and end is 4. This draws 316 px from x 20, plus 4 px
      // from x 0 placed at screen x 316.
      if (blitDstX > blitSrcX) {
         if (blitDstY > blitSrcY) {
            // No wrapping: single rect
            blitBufferRow(g, blitSrcX, blitSrcY, viewW, viewH, 0, 0);
         } else {
            // Wrap vertically: two rects
            blitBufferRow(g, blitSrcX, blitSrcY, viewW, viewH - blitDstY, 0, 0);
            blitBufferRow(g, blitSrcX, 0, viewW, blitDstY, 0, viewH - blitDstY);
         }
      } else if (blitDstY > blitSrcY) {
         // Wrap horizontally: two rects
         blitBufferRow(g, blitSrcX, blitSrcY, viewW - blitDstX, viewH, 0, 0);
         blitBufferRow(g, 0, blitSrcY, blitDstX, viewH, viewW - blitDstX, 0);
      } else {
         // Wrap both: four rects
         blitBufferRow(g, blitSrcX, blitSrcY, viewW - blitDstX, viewH - blitDstY, 0, 0);
         blitBufferRow(g, blitSrcX, 0, viewW - blitDstX, blitDstY, 0, viewH - blitDstY);
         blitBufferRow(g, 0, blitSrcY, blitDstX, viewH - blitDstY, viewW - blitDstX, 0);
         blitBufferRow(g, 0, 0, blitDstX, blitDstY, viewW - blitDstX, viewH - blitDstY);
      }

      // Reset clip rect
      g.setClip(0, 0, viewW, viewH);
   }

   /**
    * Gets the total pixel width of the map (mapCols * tileWidth).
    *
    * @return pixel width of the full map
    */
   public final int getPixelWidth() {
      return this.mapCols * this.tileWidth;
   }

   /**
    * Gets the total pixel height of the map (mapRows * tileHeight).
    *
    * @return pixel height of the full map
    */
   public final int getPixelHeight() {
      return this.mapRows * this.tileHeight;
   }

   /**
    * Resets the viewport buffer state for a fresh start.
    * Must be called when switching levels or restarting.
    */
   public final void reset() {
      // -1 makes the next drawMap() rebuild the whole buffer, and animTick 0 restarts every
      // animation at its map tile.
      this.cachedStartX = -1;
      this.cachedStartY = -1;
      this.animTick = 0;
   }

   /**
    * Releases the loaded map data to free memory.
    * Called when cleaning up between levels.
    */
   public final void release() {
      int i;
      if (this.rowData != null) {
         for (i = 0; i < this.rowData.length; i++) {
            this.rowData[i] = null;
         }
      }
      if (this.animFrames != null) {
         for (i = 0; i < this.animFrames.length; i++) {
            this.animFrames[i] = null;
         }
      }
      this.rowData = null;
      this.tileIndices = null;
      this.attributeData = null;
      this.animFrames = null;
      this.visibleTiles.clear();
      // Only the constructor creates visibleTiles, so this instance cannot draw again after
      // release().
      this.visibleTiles = null;
      System.gc();
   }

   /**
    * Loads all resources for a level: background image, tile map data,
    * and allocates the tile buffer with padding for smooth scrolling.
    * Errors are caught and printed.
    *
    * @param levelId level number determining the screen mode
    * @param unused  unused parameter
    */
   public final void setLevel(int levelId, int unused) {
      try {
         // Choose screen mode based on level
         switch (levelId) {
            case 0:
            case 6:
            case 9:
            case 10:
            case 21:
               // Level types that use the particle overlay effect
               backgroundMode = 3;
               this.overlay = ParticleField.getInstance(this.viewWidth, this.viewHeight);
               break;
            case 1:
            case 2:
            case 3:
            case 11:
            case 12:
               // These levels pick their mode from GameScreen.currentLevel, not from levelId.
               if (GameScreen.currentLevel != 11 && GameScreen.currentLevel != 12) {
                  backgroundMode = 2;
                  break;
               }
               backgroundMode = -2;
               break;
            case 4:
            case 5:
            case 7:
            case 8:
               backgroundMode = 1;
               break;
            default:
               backgroundMode = 1;
               break;
         }

         // Load background image only when screen mode changes
         if (backgroundMode != lastBackgroundMode || backgroundImage == null) {
            backgroundImage = null;
            switch (backgroundMode) {
               case -2:
                  // -backgroundMode is 2 here, so mode -2 reads the same /res/bpng2.bin as mode 2,
                  // only with other load options.
                  backgroundImage = ResourceLoader.loadImageWithOptions(new StringBuffer().append("/res/bpng").append(-backgroundMode).append(".bin").toString(), 0, 0);
                  break;
               case 2:
                  backgroundImage = ResourceLoader.loadImageWithOptions(new StringBuffer().append("/res/bpng").append(backgroundMode).append(".bin").toString(), 0, -1);
                  break;
               default:
                  backgroundImage = ResourceLoader.loadImage(new StringBuffer().append("/res/bpng").append(backgroundMode).append(".bin").toString(), 0);
                  break;
            }
            lastBackgroundMode = backgroundMode;
         }

         // Load map tile data
         this.loadLevel(levelId);

         // Size the tile buffer with enough padding for seamless scrolling
         int viewportW = this.viewWidth;
         int viewportH = this.viewHeight;
         // Only allocate if buffer hasn't been created yet
         if (pixelBuffer == null) {
            int bufW;
            if (viewportW % this.tileWidth == 0) {
               // An exact fit needs only one extra tile, so 320 px with 16 px tiles gives 336.
               bufW = viewportW + this.tileWidth;
            } else {
               // The view is rounded down to whole tiles, plus two tiles for the partial ones at
               // each side. 215 px with 16 px tiles gives 208 + 32 = 240.
               bufW = viewportW - viewportW % this.tileWidth + 2 * this.tileWidth;
            }
            int bufH;
            if (viewportH % this.tileHeight == 0) {
               bufH = viewportH + this.tileHeight;
            } else {
               bufH = viewportH - viewportH % this.tileHeight + 2 * this.tileHeight;
            }
            pixelBuffer = new int[bufW * bufH];
            bufferWidth = bufW;
            bufferHeight = bufH;
            reset();
         }
      } catch (Exception ex) {
         // Any failure is only printed, and the map keeps whatever was loaded before the error.
         ex.printStackTrace();
      }
   }
}
