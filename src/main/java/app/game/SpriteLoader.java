/*
 * Rebuilds a sprite set from a packed resource. The resource is either one file whose first three
 * characters are "PZX" and whose header gives the offsets of its index, frame and image sections,
 * or three sibling files ending .pza, .pzf and .pzd. loadSprite sets the section arrays, their
 * readers and the shared cursor, reads the three counts, then runs readAnimations, loadFrames and
 * loadSpriteImages in that order and ends with release. Each image becomes a whole PNG in
 * pngBytes, made of the signature, an IHDR built from the record's size, the chunks staged in
 * chunk1 to chunk3 and a fixed IEND, and is then decoded; when transparentIndex is set, an
 * optional .mpl table can replace palette data. The draw and size helpers read the layers, images
 * and region tables of the returned SpriteData, and since all state is static, loads must not
 * overlap.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteLoader {
    /**
     * Maps an image index to an extra image slot at imageCount or above, assigned by readFrame; 0
     * means the image has no extra slot. createImages fills that slot with a second decode of the
     * same PNG.
     */
    public static short[] slotRemap;
    /**
     * Per-part markers for a frame, kept only while imageCount is 0: 2 for a part with extra
     * bytes, 1 for a part without. loadFrames clears it after the last frame.
     */
    public static byte[] slotFlags;
    /**
     * Copy of the sprite's image count that loadFrames uses to size slotRemap and readFrame uses
     * to number the extra slots.
     */
    public static int imageCount;
    /**
     * Number of extra image slots handed out by readFrame; createImages makes its array this much
     * longer than the requested count.
     */
    public static int sharedCount;
    public static String errorLog = "";
    /**
     * High nibble of the frame section's format byte; in readFrame, 0 selects byte-sized box
     * records and 1 selects short-sized ones.
     */
    public static int frameFormat;
    /**
     * Whole PZX file, dropped once it is split into the three section arrays.
     */
    private static byte[] fileData;
    /**
     * Section arrays for index, frame and image data. In PZX mode each one is a copy starting at
     * its section offset, so absolute offsets read from the tables are rebased by subtracting
     * indexOffset, frameOffset or imageOffset.
     */
    private static byte[] indexData;
    private static byte[] frameData;
    private static byte[] imageData;
    private static int indexOffset,
            frameOffset,
            imageOffset;
    /**
     * Little-endian and big-endian views over the section arrays; headerReader is only used for
     * the PZX header.
     */
    private static ByteReader frameReader,
            indexReader,
            imageReader,
            headerReader;
    /**
     * True when the last loaded file started with "PZX"; this decides where each section's offset
     * table starts and whether table offsets are rebased.
     */
    public static boolean pzxFormat;
    /**
     * Default target for the drawing overloads that take no Graphics; set by setGraphics.
     */
    private static Graphics graphics;

    /**
     * Eight-byte PNG signature written at the start of each rebuilt image.
     */
    private static final byte[] pngSignature = {
            (byte) 137, 80, 78, 71, 13, 10, 26, 10
    };
    
    /**
     * Length field and type of the IHDR chunk; the length gives 13 data bytes: four for width,
     * four for height and the five bytes of ihdrTail.
     */
    private static final byte[] ihdrChunkType = {0, 0, 0, 13, 73, 72, 68, 82};
    /**
     * The five IHDR fields after width and height, the same for every rebuilt image.
     */
    private static final byte[] ihdrTail = {8, 3, 0, 0, 0};
    /**
     * Holds the PNG last built by buildPng; it is dropped after each image is decoded.
     */
    public static byte[] pngBytes;
    /**
     * Complete IEND chunk including its CRC, appended to close every PNG.
     */
    private static final byte[] iendChunk = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    
    /**
     * IHDR values for the current image, read from its record before buildPng runs.
     */
    private static int pngWidth, pngHeight, ihdrCrc;
    /**
     * Read position shared by the loaders. loadSprite sets it to 3 for PZX or 7 for separate
     * files, which is where each section's offset table starts, with the count at cursor - 2 and
     * the format byte at cursor - 3. createImages and readColorSprite then move it through the
     * image section.
     */
    private static int cursor;
    
    /**
     * Bits 4 and 6 of the image section's header byte; only colorType 1, or colorType 0 with
     * alphaType 0, can be decoded.
     */
    private static byte colorType, alphaType;
    /**
     * Whole chunks, each with length, type, data and CRC, that buildPng writes after IHDR in this
     * order. Type 1 images share chunk1 and chunk2, type 0 builds both per image, and chunk3 is
     * always per image.
     */
    private static byte[] chunk1, chunk2, chunk3;

    /**
     * Must be called before the drawLayers and drawPart overloads that take no Graphics.
     */
    public static final void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Builds images targetIdx to targetIdx + required - 1 into slots from 0, plus sharedCount
     * extra slots. In strict mode the available count equals required, so targetIdx must be 0.
     * Mode 0 uses Image.createImage and also fills remapped slots, mode 1 uses only createImage,
     * and any other mode uses PngEncoder.decodeImage. A failed decode leaves its slot null, and
     * cursor must sit on the image header byte.
     */
    public static final Image[] createImages(int targetIdx, int required, boolean strictMode, byte mode) {
        int available = strictMode ? required : imageReader.shortLE(5);

        // Example: with 10 images available, targetIdx 8 and required 4 need index 11, so this
        // prints an error and returns null.
        if (available < targetIdx + required) {
            System.out.println("Error! (\u00b7\u00ce\u00b5\u00f9\u00c7\u00cf\u00b7\u00c1\u00b4\u00c2 \u00c0\u00cc\u00b9\u00cc\u00c1\u00f6 \u00bb\u00e7\u00c0\u00cc\u00c1\u00ee(" +
                    (targetIdx + required) + ")\u00b0\u00a1 pzd\u00c6\u00c4\u00c0\u00cf\u00bf\u00a1 \u00c0\u00fa\u00c0\u00e5\u00b5\u00c8 \u00c0\u00cc\u00b9\u00cc\u00c1\u00f6(" +
                    available + ")\u00b0\u00b9\u00bc\u00f6 \u00c3\u00ca\u00b0\u00fa)");
            return null;
        }

        // The extra slots after required get their indices from slotRemap, which counts from
        // imageCount, so the two ranges line up when targetIdx is 0 and required is imageCount.
        Image[] images = new Image[required + sharedCount];
        int chunkStart = 0;
        byte header;
        colorType = (byte) (((header = imageReader.byteAt(cursor)) & 16) >> 4);
        alphaType = (byte) ((header & 64) >> 6);

        int chunkLen;
        // Type 1 copies both shared chunks once here, with their 12 bytes of framing, and reuses
        // them for every image.
        if (colorType == 1) {
            int c = ++cursor;
            chunkLen = imageReader.intBE(c);
            cursor += copyChunk(cursor, chunkLen, 1);
            c = cursor;
            int nextLen = imageReader.intBE(c);
            cursor += copyChunk(cursor, nextLen, 2);
        } else if (colorType == 0 && alphaType == 0) {
            // Type 0 skips the stored chunks without copying them; chunkStart remembers the first
            // chunk so each image can build its own palette from its data and type bytes.
            chunkStart = ++cursor;
            chunkLen = imageReader.intBE(cursor);
            cursor += 12 + chunkLen;
            int nextLen = imageReader.intBE(cursor);
            cursor += 12 + nextLen;
        } else {
            System.out.println("Error! [\u00ba\u00ce\u00ba\u00d0\u00c6\u00c8\u00b7\u00b9\u00c6\u00ae+RGB]\u00c6\u00f7\u00b8\u00cb\u00c0\u00ba \u00c1\u00f6\u00bf\u00f8\u00c7\u00cf\u00c1\u00f6 \u00be\u00ca\u00bd\u00c0\u00b4\u00cf\u00b4\u00d9.. return null");
            return null;
        }

        for (int i = 0; i < available; i++) {
            if (i < targetIdx || i >= targetIdx + required) {
                continue;
            }
            // The offset table starts right after the two stored chunks, with four little-endian
            // bytes per image.
            int entryOffset = cursor + i * 4;
            int recordPos = imageReader.intLE(entryOffset);
            // chunksLength is the byte budget for buildPng, taken from how far cursor moved past the
            // shared chunks. For type 1 without PZX, cursor starts at 7, so cursor - 7 = 1 +
            // chunk1.length + chunk2.length. With PZX the cursor starts at 3, and the +4 below
            // gives the same total.
            int chunksLength = colorType == 0 && alphaType == 0 ? cursor - 20 : cursor - 7;

            // In PZX mode, record offsets count from the file start, while imageData begins at
            // imageOffset.
            if (pzxFormat) {
                chunksLength += 4;
                recordPos -= imageOffset;
            }

            if (colorType == 0 && alphaType == 0) {
                int paletteCount;
                // chunk1 is rebuilt with paletteCount RGB triples, so the big-endian length field
                // written below is 3 * paletteCount. Example: 16 entries give 48 and a 60-byte
                // chunk.
                chunk1 = new byte[12 + (paletteCount = imageData[recordPos] & 255) * 3];
                chunk1[0] = (byte) ((3 * paletteCount >> 24) & 255);
                chunk1[1] = (byte) ((3 * paletteCount >> 16) & 255);
                chunk1[2] = (byte) ((3 * paletteCount >> 8) & 255);
                chunk1[3] = (byte) ((3 * paletteCount) & 255);
                // Copies the four type bytes of the stored first chunk.
                System.arraycopy(imageData, chunkStart + 4, chunk1, 4, 4);

                // When an .mpl palette is selected, copyMplFrame writes the triples and CRC; if it
                // returns false, the stored palette fills them instead.
                if (transparentIndex > -1) {
                    if (copyMplFrame(chunk1, 8, (byte) transparentIndex, i, paletteCount, recordPos, chunkStart)) {
                        recordPos += 4;
                    } else {
                        copyFrameBytes(chunk1, 8, paletteCount, recordPos, chunkStart);
                        recordPos += 4;
                    }
                } else {
                    copyFrameBytes(chunk1, 8, paletteCount, recordPos, chunkStart);
                    recordPos += 4;
                }

                // The frame record is a count byte, paletteCount index bytes and 4 CRC bytes.
                // After the +4, this step and the pre-increment below, recordPos sits at the next
                // chunk's length field.
                recordPos += paletteCount;
                int nextLen = imageReader.intBE(++recordPos);
                // In this format the second chunk is stored per image, right after the palette
                // record.
                recordPos += copyChunk(recordPos, nextLen, 2);
            } else if (transparentIndex > -1) {
                // Type 1 with an .mpl palette rewrites the shared chunk1's data in place from the
                // table, with no per-frame index mapping; this is repeated for each image.
                copyMplFrame(chunk1, 8, (byte) transparentIndex, 0, 0, 0, 0);
            }

            // The record then holds width and height as little-endian shorts, four bytes for the
            // IHDR CRC slot, and then the image-data chunk.
            pngWidth = imageReader.shortLE(recordPos);
            recordPos += 2;
            pngHeight = imageReader.shortLE(recordPos);
            recordPos += 2;
            ihdrCrc = imageReader.intBE(recordPos);
            recordPos += 4;
            // copyChunk returns 12 plus the data length, so the whole chunk is added to the
            // budget.
            chunksLength += copyChunk(recordPos, imageReader.intBE(recordPos), 3);

            if (colorType == 0 && alphaType == 0) {
                // Takes out the stored first chunk's data length and counts the chunk1 built for
                // this image in its place, since only chunk1 goes into the PNG.
                chunksLength -= (chunkLen - chunk1.length);
            }

            // buildPng returns the bytes it actually wrote, and that length is what gets decoded,
            // even when the budget was larger.
            int pngLength = buildPng(i, chunksLength);
            if (mode == 0) {
                try {
                    images[i - targetIdx] = Image.createImage(pngBytes, 0, pngLength);
                } catch (Exception ex) {
                }

                // Mode 0 also decodes this PNG into the extra slot that readFrame assigned to the
                // image, if there is one.
                if (slotRemap.length > 0 && slotRemap[i] != 0) {
                    try {
                        images[slotRemap[i]] = PngEncoder.decodeImage(pngBytes, 0, 1);
                    } catch (Exception ex) {
                    }
                }
            } else if (mode == 1) {
                try {
                    images[i - targetIdx] = Image.createImage(pngBytes, 0, pngLength);
                } catch (Exception ex) {
                }
            } else {
                try {
                    images[i - targetIdx] = PngEncoder.decodeImage(pngBytes, 0, pngLength);
                } catch (Exception ex) {
                }
            }

            // Per-image buffers are dropped here; type 1 keeps chunk1 and chunk2 for the next
            // image.
            pngBytes = null;
            if (colorType == 0) {
                chunk1 = null;
                chunk2 = null;
            }
            chunk3 = null;
        }

        chunk1 = null;
        chunk2 = null;
        // Resetting transparentIndex means an .mpl palette applies to one image batch only.
        transparentIndex = -1;
        return images;
    }

    /**
     * Triggers a collection only for a non-null sprite; the sprite itself is not touched.
     */
    public static final void runGc(SpriteData sprite) {
        if (sprite != null) System.gc();
    }

    /**
     * Draws frame layerIdx on the Graphics set by setGraphics.
     */
    public static final void drawLayers(SpriteData sp, int x, int y, int layerIdx, int anchor) {
        drawLayers(graphics, sp, x, y, layerIdx, anchor);
    }

    /**
     * imageType 4 marks an atlas sprite from readColorSprite. There a part id indexes the
     * region tables, and regionSheets picks the sheet image. Otherwise a part id indexes images directly.
     */
    public static final void drawLayers(Graphics gfx, SpriteData sp, int x, int y, int layerIdx, int anchor) {
        // layerIdx selects a frame from sp.layers; each part is drawn at x, y plus its own offset,
        // in stored order.
        for (int i = 0; i < sp.layers[layerIdx].size; i++) {
            if (sp.imageType == 4) {
                Painter.drawClipImage(gfx,
                        sp.images[sp.regionSheets[sp.layers[layerIdx].partIds[i]]],
                        x + sp.layers[layerIdx].partX[i],
                        y + sp.layers[layerIdx].partY[i],
                        sp.widths[sp.layers[layerIdx].partIds[i]],
                        sp.heights[sp.layers[layerIdx].partIds[i]],
                        sp.xs[sp.layers[layerIdx].partIds[i]],
                        sp.ys[sp.layers[layerIdx].partIds[i]],
                        anchor);
            } else {
                Painter.drawImageAt(gfx,
                        sp.images[sp.layers[layerIdx].partIds[i]],
                        x + sp.layers[layerIdx].partX[i],
                        y + sp.layers[layerIdx].partY[i],
                        anchor);
            }
        }
    }

    /**
     * Draws frame layerIdx on the Graphics set by setGraphics and passes opts through to Painter.
     */
    public static final void drawPart(SpriteData sp, int x, int y, int layerIdx, int anchor, int opts) {
        drawPart(graphics, sp, x, y, layerIdx, anchor, opts);
    }

    /**
     * Unlike drawLayers, this ignores part offsets and draws at x, y. Atlas sprites draw only the
     * first part's region; other sprites draw every part's whole image.
     */
    public static final void drawPart(Graphics gfx, SpriteData sp, int x, int y, int layerIdx, int anchor, int opts) {
        if (sp.imageType == 4) {
            Painter.drawRegionTransformed(gfx,
                    sp.images[sp.regionSheets[sp.layers[layerIdx].partIds[0]]],
                    x, y,
                    sp.xs[sp.layers[layerIdx].partIds[0]],
                    sp.ys[sp.layers[layerIdx].partIds[0]],
                    sp.widths[sp.layers[layerIdx].partIds[0]],
                    sp.heights[sp.layers[layerIdx].partIds[0]],
                    anchor, opts);
        } else {
            for (int i = 0; i < sp.layers[layerIdx].size; i++) {
                Painter.drawRegionTransformed(gfx,
                        sp.images[sp.layers[layerIdx].partIds[i]],
                        x, y, 0, 0,
                        sp.images[sp.layers[layerIdx].partIds[i]].getWidth(),
                        sp.images[sp.layers[layerIdx].partIds[i]].getHeight(),
                        anchor, opts);
            }
        }
    }

    /**
     * Uses the frame's first part only: its region size for atlas sprites, its image size
     * otherwise.
     */
    public static final int getFrameWidth(SpriteData sp, int layerIdx) {
        return sp.imageType == 4 ? sp.widths[sp.layers[layerIdx].partIds[0]] : sp.images[sp.layers[layerIdx].partIds[0]].getWidth();
    }

    public static final int getFrameHeight(SpriteData sp, int layerIdx) {
        return sp.imageType == 4 ? sp.heights[sp.layers[layerIdx].partIds[0]] : sp.images[sp.layers[layerIdx].partIds[0]].getHeight();
    }

    /**
     * This accessor and the ones below read entry 0 of the frame's part or box arrays.
     */
    public static final int getOffsetX(SpriteData sp, int layerIdx) {
        return sp.layers[layerIdx].partX[0];
    }

    public static final int getOffsetY(SpriteData sp, int layerIdx) {
        return sp.layers[layerIdx].partY[0];
    }

    /**
     * Box values are the first box readFrame stored for the frame, read from bytes in format 0 or
     * shorts in format 1.
     */
    public static final int getBoxX(SpriteData sp, int layerIdx) {
        return sp.layers[layerIdx].boxX[0];
    }

    public static final int getBoxY(SpriteData sp, int layerIdx) {
        return sp.layers[layerIdx].boxY[0];
    }

    public static final int getBoxWidth(SpriteData sp, int layerIdx) {
        return sp.layers[layerIdx].boxWidth[0];
    }

    public static final int getBoxHeight(SpriteData sp, int layerIdx) {
        return sp.layers[layerIdx].boxHeight[0];
    }

    /**
     * cursor must sit at the index table start that loadSprite set, because readAnimationParts
     * reads its offsets from there.
     */
    public static final void readAnimations(SpriteData sprite) {
        // animationCount holds the count read by readIndexCount, with one CellData per entry.
        sprite.animations = new CellData[sprite.animationCount];
        for (int i = 0; i < sprite.animationCount; i++) {
            readAnimationParts(sprite, i);
        }
    }

    /**
     * Replaces any earlier entry at idx.
     */
    public static final void allocAnimation(SpriteData sp, int idx, int count) {
        sp.animations[idx] = new CellData(count);
    }

    /**
     * An animation record is a signed count byte followed by 8-byte entries, each a short, a byte
     * and two shorts, all little-endian; the eighth byte of each entry is not read.
     */
    public static final void readAnimationParts(SpriteData sprite, int aniIdx) {
        if (sprite.animationCount <= 0) {
            System.out.println("\u00b7\u00ce\u00b5\u00f9\u00c7\u00d2 \u00be\u00d6\u00b4\u00cf\u00b8\u00de\u00c0\u00cc\u00bc\u00c7 \u00b5\u00a5\u00c0\u00cc\u00c5\u00cd\u00b0\u00a1 \u00be\u00f8\u00bd\u00c0\u00b4\u00cf\u00b4\u00d9 spr.totalAniNum:" + sprite.animationCount);
            return;
        }

        // Example: with separate files, cursor is 7, so animation 2's offset is the int at 7 + 8 =
        // 15.
        int offset = indexReader.intLE(aniIdx * 4 + cursor);
        if (pzxFormat) {
            offset -= indexOffset;
        }

        short partCount = indexData[offset];

        allocAnimation(sprite, aniIdx, partCount);
        for (int i = 0; i < partCount; i++) {
            // Entry i starts at offset + 1 + 8i.
            sprite.animations[aniIdx].shortValues[i] = indexReader.shortLE((offset + 1) + (i * 8));
            sprite.animations[aniIdx].byteValues[i] = indexReader.byteAt((offset + 3) + (i * 8));
            sprite.animations[aniIdx].secondShortValues[i] = indexReader.shortLE((offset + 4) + (i * 8));
            sprite.animations[aniIdx].thirdShortValues[i] = indexReader.shortLE((offset + 6) + (i * 8));
        }
    }

    /**
     * Returns the vertical span of the frame's parts, from the highest top to the lowest bottom;
     * it is not measured from 0.
     */
    public static final int getFrameExtent(SpriteData sp, int layerIdx) {
        int h = 0;
        int minOffsetY = 0;

        if (sp.imageType == 4) {
            h = sp.layers[layerIdx].partY[0] + sp.heights[sp.layers[layerIdx].partIds[0]];
        } else {
            h = sp.layers[layerIdx].partY[0] + sp.images[sp.layers[layerIdx].partIds[0]].getHeight();
        }

        minOffsetY = sp.layers[layerIdx].partY[0];

        for (int i = 1; i < sp.layers[layerIdx].size; i++) {
            if (sp.imageType == 4) {
                h = Math.max(h, sp.layers[layerIdx].partY[i] +
                        sp.heights[sp.layers[layerIdx].partIds[i]]);
            } else {
                h = Math.max(h, sp.layers[layerIdx].partY[i] +
                        sp.images[sp.layers[layerIdx].partIds[i]].getHeight());
            }

            minOffsetY = Math.min(minOffsetY, sp.layers[layerIdx].partY[i]);
        }

        // Both branches subtract minOffsetY. Example: parts at y -10 with height 20 and at y 5
        // with height 30 give a bottom of 35 and a top of -10, so the result is 45.
        return (h + (minOffsetY < 0 ? Math.abs(minOffsetY) : -minOffsetY));
    }

    // Assembles a PNG file: signature, IHDR, the three stored chunks and IEND.
    public static final synchronized int buildPng(int frameIdx, int frameLen) {
        // 45 covers the 8 signature bytes, the 25 IHDR bytes and the 12 IEND bytes; frameLen must
        // cover chunk1, chunk2 and chunk3, or the copies below throw.
        pngBytes = new byte[45 + frameLen];

        System.arraycopy(pngSignature, 0, pngBytes, 0, pngSignature.length);
        int dstPtr = 0 + pngSignature.length;
        dstPtr += writeIhdr(dstPtr);

        // All three chunks must be staged; createImages and readColorSprite set them before
        // calling.
        System.arraycopy(chunk1, 0, pngBytes, dstPtr, chunk1.length);
        dstPtr += chunk1.length;

        System.arraycopy(chunk2, 0, pngBytes, dstPtr, chunk2.length);
        dstPtr += chunk2.length;

        System.arraycopy(chunk3, 0, pngBytes, dstPtr, chunk3.length);
        dstPtr += chunk3.length;

        System.arraycopy(iendChunk, 0, pngBytes, dstPtr, iendChunk.length);
        dstPtr += iendChunk.length;
        // This is the real PNG length, which can be below the allocated size.
        return dstPtr;
    }

    /**
     * dataLen is the chunk's own length field, so the copy takes 4 length bytes, 4 type bytes,
     * dataLen data bytes and 4 CRC bytes. Any other chunkIdx copies nothing but still returns the
     * length.
     */
    private static int copyChunk(int srcStart, int dataLen, int chunkIdx) {
        int totalLen = 12 + dataLen;
        switch (chunkIdx) {
            case 1:
                chunk1 = new byte[totalLen];
                System.arraycopy(imageData, srcStart, chunk1, 0, totalLen);
                break;
            case 2:
                chunk2 = new byte[totalLen];
                System.arraycopy(imageData, srcStart, chunk2, 0, totalLen);
                break;
            case 3:
                chunk3 = new byte[totalLen];
                System.arraycopy(imageData, srcStart, chunk3, 0, totalLen);
        }

        return totalLen;
    }

    /**
     * Writes the 25-byte IHDR chunk at offset in pngBytes and returns 25: 8 header bytes, width
     * and height big-endian, the five fixed fields and four CRC bytes. The 26-byte staging array
     * keeps one spare byte, which is not copied.
     */
    private static int writeIhdr(int offset) {
        byte[] chunk = new byte[26];
        int idx = 0;
        System.arraycopy(ihdrChunkType, 0, chunk, 0, ihdrChunkType.length);

        idx += ihdrChunkType.length;
        chunk[idx++] = (byte) ((pngWidth >> 24) & 255);
        chunk[idx++] = (byte) ((pngWidth >> 16) & 255);
        chunk[idx++] = (byte) ((pngWidth >> 8) & 255);
        chunk[idx++] = (byte) (pngWidth & 255);
        chunk[idx++] = (byte) ((pngHeight >> 24) & 255);
        chunk[idx++] = (byte) ((pngHeight >> 16) & 255);
        chunk[idx++] = (byte) ((pngHeight >> 8) & 255);
        chunk[idx++] = (byte) (pngHeight & 255);

        System.arraycopy(ihdrTail, 0, chunk, idx, ihdrTail.length);
        idx += ihdrTail.length;
        // These four bytes fill the IHDR CRC slot, after length 4, type 4 and data 13. So
        // ihdrCrc carries the four bytes the frame record stores for that slot.
        chunk[idx++] = (byte) ((ihdrCrc >> 24) & 255);
        chunk[idx++] = (byte) ((ihdrCrc >> 16) & 255);
        chunk[idx++] = (byte) ((ihdrCrc >> 8) & 255);
        chunk[idx++] = (byte) (ihdrCrc & 255);

        System.arraycopy(chunk, 0, pngBytes, offset, idx);
        return idx;
    }

    /**
     * Passes gen false, so every section is read.
     */
    public static final SpriteData load(String dataFilename) {
        return loadSprite(dataFilename, false, false);
    }

    /**
     * The steps below must keep their order: counts, then animations, then frames, which set
     * sharedCount and slotRemap, then images, which need both, then release.
     */
    public static final SpriteData loadSprite(String filename, boolean gen, boolean header) {
        fileData = ResourceLoader.readResource(ResourceLoader.getSharedBuffer().append(filename).toString());
        headerReader = new ByteReader(fileData);
        String magic = headerReader.stringAt(0, 3);
        // The name without its last four characters is the base name for the sibling .pza, .pzf,
        // .pzd and .mpl files.
        filename = filename.substring(0, filename.length() - 4);
        mplMode = 0;

        // The .mpl table is loaded only when a palette index is selected.
        if (transparentIndex > -1) {
            loadMpl(filename);
        }

        // A PZX header holds three little-endian offsets at bytes 4, 8 and 12, and the sections
        // lie in the order index, frame, image. Example: image 900, frame 300 and index 16 give
        // index bytes 16 to 299, frame bytes 300 to 899, and image bytes from 900 to the end.
        if (magic.equals("PZX")) {
            pzxFormat = true;
            imageOffset = headerReader.intLE(4);
            frameOffset = headerReader.intLE(8);
            indexOffset = headerReader.intLE(12);
            indexData = new byte[frameOffset - indexOffset];
            System.arraycopy(fileData, indexOffset, indexData, 0, frameOffset - indexOffset);
            frameData = new byte[imageOffset - frameOffset];
            System.arraycopy(fileData, frameOffset, frameData, 0, imageOffset - frameOffset);
            imageData = new byte[fileData.length - imageOffset];
            System.arraycopy(fileData, imageOffset, imageData, 0, fileData.length - imageOffset);
            indexReader = new ByteReader(indexData);
            frameReader = new ByteReader(frameData);
            imageReader = new ByteReader(imageData);
            // Each PZX section has its format byte at 0 and its count at 1, so the table starts at
            // 3.
            cursor = 3;
            fileData = null;
            headerReader = null;
        } else {
            pzxFormat = false;
            headerReader = null;
            indexData = ResourceLoader.readResource(ResourceLoader.getSharedBuffer().append(filename).append(".pza").toString());
            indexReader = new ByteReader(indexData);

            // With gen true, the frame and image files are not read here; readFrame loads the
            // frame file itself when frameData is null.
            if (!gen) {
                frameData = ResourceLoader.readResource(ResourceLoader.getSharedBuffer().append(filename).append(".pzf").toString());
                frameReader = new ByteReader(frameData);
                imageData = ResourceLoader.readResource(ResourceLoader.getSharedBuffer().append(filename).append(".pzd").toString());
                imageReader = new ByteReader(imageData);
            }

            // Separate files carry four more leading bytes, which puts the format byte at 4, the
            // count at 5 and the table at 7.
            cursor = 7;
        }

        SpriteData spr = new SpriteData();
        spr.animationCount = readIndexCount();
        spr.frameCount = readFrameCount();
        spr.imageCount = readImageCount();

        readAnimations(spr);
        // readFrame numbers the extra slots from sharedCount, so it must restart at 0 for each
        // load.
        sharedCount = 0;
        imageCount = spr.imageCount;
        loadFrames(filename, spr);
        loadSpriteImages(spr);
        imageData = null;
        chunk1 = null;
        chunk2 = null;
        chunk3 = null;
        pngBytes = null;
        // release clears slotRemap too, so it must come after createImages, which the order above
        // ensures.
        release();
        return spr;
    }

    /**
     * Clears the loader's static buffers, readers and palette table; the returned SpriteData still
     * holds its own images and tables. Resetting transparentIndex cancels any pending palette
     * selection.
     */
    public static final void release() {
        frameData = null;
        indexData = null;
        indexReader = null;
        frameReader = null;
        imageReader = null;
        slotRemap = null;
        mplData = null;
        mplReader = null;
        transparentIndex = -1;
        System.gc();
        Thread.yield();
    }

    public static final void loadFrames(String name, SpriteData spr) {
        // slotRemap starts all zero, so imageCount must be set before this runs.
        slotRemap = new short[imageCount];
        // Format byte at cursor - 3, which is 0 or 4; masking after the shift keeps just the high
        // four bits even for a negative byte.
        frameFormat = frameReader.byteAt(cursor - 3) >>> 4 & 15;
        
        // With no frames, layers is left unset.
        if (spr.frameCount <= 0) {
            System.out.println("Error! (\u00b7\u00ce\u00b5\u00f9\u00c7\u00d2 \u00c7\u00c1\u00b7\u00b9\u00c0\u00d3 \u00b5\u00a5\u00c0\u00cc\u00c5\u00cd\u00b0\u00a1 \u00be\u00f8\u00bd\u00c0\u00b4\u00cf\u00b4\u00d9  spr.totalFrameNum:" + spr.frameCount + ")");
            return;
        }

        spr.layers = new ChannelBuffer[spr.frameCount];
        for (int i = 0; i < spr.frameCount; i++) {
            spr.layers[i] = readFrame(name, i);
        }
        slotFlags = null;
    }

    /**
     * A frame record is a signed part count, then box data shaped by frameFormat, then 7 bytes per
     * part plus that part's extra bytes.
     */
    public static final ChannelBuffer readFrame(String name, int frameIdx) {
        if (frameData == null) {
            frameData = ResourceLoader.readResource(ResourceLoader.getSharedBuffer().append(name).append(".pzf").toString());
            frameReader = new ByteReader(frameData);
        }

        int boxCount = 0, secondBoxCount = 0, rectCount = 0;
        // Offset table at cursor, four bytes per frame, rebased in PZX mode.
        int fp = frameReader.intLE(cursor + (frameIdx * 4));
        if (pzxFormat) {
            fp -= frameOffset;
        }

        byte partCount = frameData[fp++];
        ChannelBuffer frame = new ChannelBuffer(partCount);
        frame.size = partCount;
        // Any other frameFormat reads no box data, and the part list starts right after the count
        // byte.
        switch (frameFormat) {
            case 0:
                // Format 0 packs two 4-bit counts into one byte. Then come that many boxes of four
                // signed bytes each, first into the boxes and then into the second boxes.
                boxCount = (byte) (frameData[fp] >> 4 & 15);
                secondBoxCount = (byte) (frameData[fp++] & 15);

                if (boxCount > 0 || secondBoxCount > 0) {
                    frame.allocateBothBoxes(boxCount, secondBoxCount);

                    for (int i = 0; i < boxCount; i++) {
                        frame.boxX[i] = frameData[fp++];
                        frame.boxY[i] = frameData[fp++];
                        frame.boxWidth[i] = frameData[fp++];
                        frame.boxHeight[i] = frameData[fp++];
                    }

                    for (int i = 0; i < secondBoxCount; i++) {
                        frame.secondBoxX[i] = frameData[fp++];
                        frame.secondBoxY[i] = frameData[fp++];
                        frame.secondBoxWidth[i] = frameData[fp++];
                        frame.secondBoxHeight[i] = frameData[fp++];
                    }
                } else {
                    fp += (boxCount * 4) + (secondBoxCount * 4);
                }
                break;
            case 1:
                // Format 1 has a signed count byte followed by 8-byte boxes of four little-endian
                // shorts; a count of 2 takes 17 bytes.
                rectCount = frameData[fp++];
                if (rectCount > 0) {
                    frame.allocateBoxes(rectCount);
                    for (int i = 0; i < rectCount; i++) {
                        frame.boxX[i] = frameReader.shortLE(fp);
                        fp += 2;
                        frame.boxY[i] = frameReader.shortLE(fp);
                        fp += 2;
                        frame.boxWidth[i] = frameReader.shortLE(fp);
                        fp += 2;
                        frame.boxHeight[i] = frameReader.shortLE(fp);
                        fp += 2;
                    }
                } else {
                    fp += (rectCount * 8);
                }
        }

        // Allocated with the part count of the first frame that needs it.
        if (slotFlags == null) {
            slotFlags = new byte[partCount];
        }

        int firstExtra = 0, secondExtra = 0, remapFlag = 0;
        byte extraCount = 0;
        // Part i's fixed 7 bytes sit at fp + 7i, where fp has already moved past earlier parts'
        // extras: id, x and y as little-endian shorts, then an extra count. Example: if part 0 at
        // F has 2 extras, fp becomes F + 2 and part 1 starts at F + 9.
        for (int i = 0; i < partCount; i++) {
            remapFlag = 0;
            frame.partIds[i] = frameReader.shortLE(fp + (i * 7));
            frame.partX[i] = frameReader.shortLE(fp + 2 + (i * 7));
            frame.partY[i] = frameReader.shortLE(fp + 4 + (i * 7));
            if ((extraCount = frameData[fp + 6 + (i * 7)]) > 0) {
                firstExtra = frameData[fp + 7 + (i * 7)];
                if (extraCount > 1) {
                    secondExtra = frameData[fp + 8 + (i * 7)];
                }
                // A part is remapped when its first extra byte is below 5, or otherwise its second
                // is; these bytes are signed, so negative values count too.
                if (firstExtra < 5) {
                    remapFlag = 1;
                }
                if (extraCount > 1 && secondExtra < 5 && remapFlag == 0) {
                    remapFlag = 2;
                }

                fp += extraCount;
                // Example: with 10 images, the first remapped use of image 3 gets slot 10 and
                // sharedCount becomes 1; later remapped uses of 3 reuse slot 10, and image 7 would
                // get 11. Part ids must be below imageCount to index slotRemap.
                if (imageCount > 0) {
                    if (remapFlag > 0) {
                        if (slotRemap[frame.partIds[i]] >= imageCount) {
                            frame.partIds[i] = slotRemap[frame.partIds[i]];
                        } else {
                            slotRemap[frame.partIds[i]] = (short) (imageCount + sharedCount);
                            frame.partIds[i] = slotRemap[frame.partIds[i]];
                            if (remapFlag > 0) {
                                ++sharedCount;
                            }
                        }
                    }
                } else {
                    slotFlags[i] = 2;
                }
            } else if (imageCount == 0) {
                slotFlags[i] = 1;
            }

            // With images present, slotFlags is not needed and is dropped.
            if (imageCount > 0) {
                slotFlags = null;
            }
        }
        return frame;
    }

    /**
     * Each count sits at cursor - 2 in its section; a missing reader gives 0.
     */
    public static final short readIndexCount() {
        return (indexReader != null) ? indexReader.shortLE(cursor - 2) : 0x0;
    }

    public static final short readFrameCount() {
        return (frameReader != null) ? frameReader.shortLE(cursor - 2) : 0x0;
    }

    public static final short readImageCount() {
        return (imageReader != null) ? imageReader.shortLE(cursor - 2) : 0x0;
    }
    /**
     * The .mpl palette table loaded by loadMpl.
     */
    private static byte[] mplData;
    private static ByteReader mplReader;
    /**
     * Palette number to pick from the .mpl table, or -1 for none; createImages, readColorSprite
     * and release reset it to -1.
     */
    private static int transparentIndex = -1;
    /**
     * Set to 0 by loadSprite; a value of 1 makes mode 17 refuse while a palette is selected.
     */
    public static int mplMode;

    public static final void loadMpl(String name) {
        mplData = ResourceLoader.readResource(ResourceLoader.getSharedBuffer().append(name).append(".mpl").toString());
        mplReader = new ByteReader(mplData);
    }

    /**
     * Fills dst's palette data from the .mpl table. It returns false when no entry matches the
     * frame or paletteIdx is out of range, and the palette path in createImages then copies the stored
     * palette instead.
     */
    private static boolean copyMplFrame(byte[] dst, int idx, byte paletteIdx, int frameIdx, int plLen, int fp, int chunkStart) {
        int pos = 0;

        // Byte 0 is the table mode; modes 1 and 17 start with an animation lookup, while other
        // modes go straight to the palette count at 1.
        byte mode = mplReader.byteAt(0);
        ++pos;
        if (mode == 1 || mode == 17) {
            // A list of aniCount little-endian shorts starts at 3, followed by aniCount four-byte
            // offsets; a match at list index i ends with pos at 3 + 2 * aniCount + 4i. Example:
            // aniCount 3 and a match at i 1 give pos 7, then 13, and adding (i - 1) * 4 = 0 keeps
            // 13, which is the second offset.
            short aniCount = mplReader.shortLE(1);
            pos += 2;
            int aniOffset = 0;
            for (short i = 0; i < aniCount; i++) {
                aniOffset = mplReader.shortLE(pos);
                pos += 2;
                if (aniOffset == frameIdx) {
                    aniOffset = i - 1;
                    pos += 2 * (aniCount - aniOffset);
                    break;
                } else if (i >= aniCount - 1) {
                    System.out.println("Error! \u00c7\u00d8\u00b4\u00e7 \u00b8\u00f0\u00b5\u00e2\u00c0\u00ba \u00c6\u00c8\u00b7\u00b9\u00c6\u00ae\u00c1\u00a4\u00ba\u00b8\u00b8\u00a6 \u00b0\u00a1\u00c1\u00f6\u00b0\u00ed \u00c0\u00d6\u00c1\u00f6 \u00be\u00ca\u00bd\u00c0\u00b4\u00cf\u00b4\u00d9.. return null");
                    return false;
                }
            }

            pos = pos + (aniOffset * 4);
            aniOffset = mplReader.intLE(pos);
            // Jumps to the absolute offset read from the table.
            pos += (aniOffset - pos);
        }

        byte paletteCount = mplReader.byteAt(pos);
        ++pos;
        if (paletteIdx >= paletteCount) {
            System.out.println("Error! \u00b0\u00a1\u00c1\u00f6\u00b0\u00ed \u00c0\u00d6\u00b4\u00c2 \u00c6\u00c8\u00b7\u00b9\u00c6\u00ae \u00c1\u00be\u00b7\u00f9\u00b8\u00a6 \u00c3\u00ca\u00b0\u00fa\u00c7\u00d5\u00b4\u00cf\u00b4\u00d9.. return null");
            return false;
        }

        int paletteOffset;
        int palette;
        // Mode 33 holds one int offset per palette and jumps straight to the chosen one.
        if (mode == 33) {
            for (palette = 0; palette < paletteCount; palette++) {
                paletteOffset = mplReader.intLE(pos);
                pos += 4;
                if (palette == paletteIdx) {
                    pos += (paletteOffset - pos);
                    break;
                }
            }
        }

        for (palette = 0; palette < paletteCount; palette++) {
            // Mode 1 stores palettes in sequence, each a color count byte, its RGB triples and
            // four CRC bytes; the chosen one fills dst from idx to its end.
            if (mode == 1) {
                byte colorCount = mplReader.byteAt(pos);
                ++pos;
                if (palette == paletteIdx) {
                    System.arraycopy(mplData, pos, dst, idx, dst.length - idx);
                    return true;
                }
                pos += colorCount * 3 + 4;
            } else if (mode == 17) {
                // Mode 17 finishes on its first pass, using paletteIdx to compute where its
                // override set starts rather than scanning.
                if (transparentIndex > -1 && mplMode == 1) {
                    System.out.println("Error! \u00bd\u00ba\u00c6\u00ae\u00b8\u00b2\u00b7\u00ce\u00b5\u00f9 \u00b9\u00e6\u00bd\u00c4\u00bf\u00a1\u00bc\u00ad \u00c0\u00cf\u00ba\u00ce \u00c6\u00c8\u00b7\u00b9\u00c6\u00ae\u00ba\u00af\u00b0\u00e6\u00c0\u00ba \u00c1\u00f6\u00bf\u00f8\u00c7\u00cf\u00c1\u00f6 \u00be\u00ca\u00bd\u00c0\u00b4\u00cf\u00b4\u00d9.. return null");
                    return false;
                }

                byte overrideCount = mplReader.byteAt(pos);
                ++pos;
                int next = pos + ((overrideCount * 4 + 1 + 4) * paletteIdx);

                // Mode 17 overrides are 4-byte records of palette index and RGB. Only the next
                // record is compared, so they must run in ascending index order. Each set is
                // assumed to take overrideCount * 4 + 5 bytes.
                for (int i = 1, cols = overrideCount; i <= plLen; i++) {
                    // An override whose index byte is k replaces triple k, counting from 0.
                    // Example: overrides for 0 and 2 with plLen 3 give override, stored palette,
                    // override.
                    if (cols <= 0 || i != mplReader.byteAt(next) + 1) {
                        int plIdx = imageData[fp + i] & 0xFF;
                        dst[idx++] = imageData[chunkStart + 8 + plIdx * 3];
                        dst[idx++] = imageData[chunkStart + 9 + plIdx * 3];
                        dst[idx++] = imageData[chunkStart + 10 + plIdx * 3];
                    } else {
                        dst[idx++] = mplData[next + 1];
                        dst[idx++] = mplData[next + 2];
                        dst[idx++] = mplData[next + 3];
                        next += 4;
                        --cols;
                    }
                }

                // The four bytes after the last consumed override fill the CRC slot.
                dst[dst.length - 4] = mplReader.byteAt(next++);
                dst[dst.length - 3] = mplReader.byteAt(next++);
                dst[dst.length - 2] = mplReader.byteAt(next++);
                dst[dst.length - 1] = mplReader.byteAt(next);
                return true;
            } else if (mode == 33) {
                // Mode 33 skips one byte at the palette's offset, then copies the triples and CRC.
                ++pos;
                System.arraycopy(mplData, pos, dst, idx, dst.length - idx);
                return true;
            }
        }

        // Modes other than 1, 17 and 33 end here.
        return false;
    }

    /**
     * Writes plLen RGB triples picked by the frame's index bytes from the stored palette, whose
     * data starts 8 bytes into the chunk at chunkStart. Then it puts the frame's 4 CRC bytes into the
     * chunk's last four bytes. Returns idx after the triples.
     */
    private static int copyFrameBytes(byte[] dst, int idx, int plLen, int fp, int chunkStart) {
        // i starts at 1 because fp holds the count byte. Example: with fp 100 and plLen 2, the
        // index bytes are at 101 and 102 and the CRC at 103 to 106; an index byte of 5 copies
        // stored bytes chunkStart + 23 to 25.
        int i = 1;

        for (int j = plLen; i <= j; ++i) {
            int plIdx = imageData[fp + i] & 255;
            dst[idx++] = imageData[chunkStart + 8 + plIdx * 3];
            dst[idx++] = imageData[chunkStart + 9 + plIdx * 3];
            dst[idx++] = imageData[chunkStart + 10 + plIdx * 3];
        }

        dst[dst.length - 4] = imageData[1 + fp + plLen];
        dst[dst.length - 3] = imageData[2 + fp + plLen];
        dst[dst.length - 2] = imageData[3 + fp + plLen];
        dst[dst.length - 1] = imageData[4 + fp + plLen];
        return idx;
    }

    public static final void loadSpriteImages(SpriteData sp) {
        // The type byte is at the section start, 4 for separate files or 0 for PZX.
        int start = !pzxFormat ? 4 : 0;
        byte type;
        
        // Type 4 selects an atlas and sets the imageType the draw helpers check; any other type
        // builds all images from index 0 through createImages, with cursor still at the image
        // header byte.
        if ((type = imageData[start]) == 4) {
            sp.imageType = type;
            sp.images = readColorSprite(sp);
        } else {
            imageReader = new ByteReader(imageData);
            sp.images = createImages(0, sp.imageCount, true, (byte) 0);
        }
    }

    /**
     * Atlas layout: image count short at offs + 1, sheet count byte at offs + 3, then from offs +
     * 5 the two shared chunks and four skipped bytes, then the sheet records, then a 9-byte region
     * entry per image.
     */
    public static final Image[] readColorSprite(SpriteData sp) {

        int offs = !pzxFormat ? 4 : 0;
        int ptr = 0, frameCount = 0, chunkLen = 0, chunkLen2 = 0;
        short imageCount = (short) (((imageData[1 + offs] & 255) << 0) | ((imageData[2 + offs] & 255) << 8));
        frameCount = imageData[3 + offs];
        Image[] sheets = new Image[frameCount];
        int dataLen = 0;
        // Every sheet of the atlas shares chunk1 and chunk2, as type 1 does, so the loop below
        // keeps them.
        colorType = 1;

        cursor = 5 + offs;

        // The big-endian chunk lengths are decoded inline from imageData rather than through
        // imageReader.
        chunkLen = ((imageData[cursor] & 255) << 24) | ((imageData[cursor + 1] & 255) << 16) | ((imageData[cursor + 2] & 255) << 8) | ((imageData[cursor + 3] & 255) << 0);
        cursor += copyChunk(cursor, chunkLen, 1);
        chunkLen2 = ((imageData[cursor] & 255) << 24) | ((imageData[cursor + 1] & 255) << 16) | ((imageData[cursor + 2] & 255) << 8) | ((imageData[cursor + 3] & 255) << 0);
        cursor += copyChunk(cursor, chunkLen2, 2);
        cursor += 4;

        for (int i = 0; i < frameCount; i++) {
            cursor += 4;
            // chunksLength is only a budget. For separate files it comes to 14 + chunk1.length +
            // chunk2.length, so buildPng over-allocates and its return value trims the result.
            int chunksLength = cursor - 7;
            chunksLength += 4;

            if (transparentIndex > -1) {
                copyMplFrame(chunk1, 8, (byte) transparentIndex, 0, 0, 0, 0);
            }

            ptr = cursor;
            // A sheet record holds width and height as little-endian shorts, the IHDR CRC bytes
            // big-endian, and then the image-data chunk.
            pngWidth = (short) (((imageData[ptr] & 255) << 0) | ((imageData[1 + ptr] & 255) << 8));
            ptr += 2;
            pngHeight = (short) (((imageData[ptr] & 255) << 0) | ((imageData[1 + ptr] & 255) << 8));
            ptr += 2;
            ihdrCrc = ((imageData[ptr] & 255) << 24) | ((imageData[ptr + 1] & 255) << 16) | ((imageData[ptr + 2] & 255) << 8) | ((imageData[ptr + 3] & 255) << 0);
            ptr += 4;

            chunkLen2 = ((imageData[ptr] & 255) << 24) | ((imageData[ptr + 1] & 255) << 16) | ((imageData[ptr + 2] & 255) << 8) | ((imageData[ptr + 3] & 255) << 0);
            dataLen = copyChunk(ptr, chunkLen2, 3);

            int pngLength = buildPng(i, chunksLength + dataLen);

            try {
                sheets[i] = Image.createImage(pngBytes, 0, pngLength);
            } catch (Exception e) {
                // A sheet that fails to decode is logged and left null.
                System.out.println(" createImgBaseball() ,i=" + i + ",error,e=" + e);
            }

            pngBytes = null;
            if (colorType == 0) {
                chunk1 = null;
                chunk2 = null;
            }
            chunk3 = null;
        }

        // The region table starts after the last sheet's data chunk.
        ptr = ptr + dataLen;
        sp.allocate(imageCount);


        // Each entry is a signed sheet index byte followed by x, y, width and height as
        // little-endian shorts, 9 bytes in all. Example: 0, 16, 0, 32, 32 is a 32 by 32 region at
        // (16, 0) of sheet 0.
        for (int i = 0; i < imageCount; i++) {
            sp.regionSheets[i] = imageData[ptr];
            ptr += 1;
            sp.xs[i] = (short) (((imageData[ptr] & 255) << 0) | ((imageData[1 + ptr] & 255) << 8));
            ptr += 2;
            sp.ys[i] = (short) (((imageData[ptr] & 255) << 0) | ((imageData[1 + ptr] & 255) << 8));
            ptr += 2;
            sp.widths[i] = (short) (((imageData[ptr] & 255) << 0) | ((imageData[1 + ptr] & 255) << 8));
            ptr += 2;
            sp.heights[i] = (short) (((imageData[ptr] & 255) << 0) | ((imageData[1 + ptr] & 255) << 8));
            ptr += 2;
        }
        chunk1 = null;
        chunk2 = null;
        // As in createImages, a palette selection lasts for one load only.
        transparentIndex = -1;
        return sheets;
    }
}
