/*
 * Loads a packed sprite sheet resource, decodes its run-length, colour-indexed images and draws
 * them with MIDP or Nokia pixel calls. loadFile reads the length-prefixed bytes and parse fills
 * the per-sheet tables. rescale may then resample every image, and initPalettes builds shared
 * palette rows. Drawing nests four levels: draw picks one 5-byte child record of a frame,
 * drawFrame walks that frame's 4-byte part records, drawPart positions one image, and drawSprite
 * decodes, optionally scales and blits it. Static buffers, palette tables and dirty-area fields
 * are shared by every instance, so a decode result must be used before the next decode.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{

    /**
     * Drops the per-sheet tables so they can be collected. pixelData, pixelOffsets and the static
     * fields are not touched here.
     */
    public final void clear()
    {
        frameWidths = null;
        frameHeights = null;
        partCounts = null;
        partOffsets = null;
        partData = null;
        partInfo = null;
        frameSizes = null;
        frameStarts = null;
        frameParts = null;
        if(paletteSets != null)
        {
            for(int i = 0; i < paletteSets.length; i++)
                paletteSets[i] = null;

            paletteSets = null;
        }
    }

    /**
     * Reads the resource, hands the bytes to parse, then applies type-specific post-processing.
     * Any failure, including a resource that cannot be opened, only prints a stack trace and
     * leaves the sheet as far as parsing got.
     */
    public final void loadFile(String fileName)
    {
        // Type 5 on screens wider than 210 pixels loads a different resource whatever fileName was
        // passed.
        if(type == 5 && Game.screenWidth > 210)
            fileName = "/support_supper.bsprite";
        try
        {
            DataInputStream dataInputStream = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
            // The resource begins with a big-endian int giving the byte count, and readFully
            // throws rather than returning fewer bytes.
            byte data[] = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(data);
            parse(data, 0);
            dataInputStream.close();
            // Type 4 scales only horizontally: screenWidth/176 on X and 1/1 on Y. On a
            // 240-pixel-wide screen a 30-pixel image becomes (7200 + 88) / 176 = 41 pixels wide.
            if(type == 4)
                rescale(Game.screenWidth, 176, 1, 1);
            // Types 14 to 18 on screens narrower than 150 pixels scale X by screenWidth/200 and Y
            // by screenHeight/300.
            if(type >= 14 && type <= 18 && Game.screenWidth < 150)
                rescale(Game.screenWidth, 200, Game.screenHeight, 300);
            // initPalettes reads the static basePalette, so it must run after a parse that filled
            // it.
            if(type == 0)
                initPalettes();
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return;
    }

    /**
     * The stored sheet is little-endian and read in this order: frame sizes, part records, part
     * counts with offsets, frame part records, frame sizes with starts, palettes, pixel format, then
     * per-frame RLE pixel data. Any exception ends parsing silently and leaves the sheet half
     * filled.
     */
    public final void parse(byte data[], int iOffset)
    {
        try
        {
            int iDataOffset = iOffset; // バッファの現在の読み取り位置を管理する変数
            Game.freeMemory();
            // ヘッダ部分を読み飛ばす
            iDataOffset += 2;
            iDataOffset += 4;
            // Every count in the stream is an unsigned 16-bit little-endian value, low byte first.
            // Bytes 0x34 0x12 give 0x1234 = 4660.
            frameCount = (data[iDataOffset++] & 0xff) + ((data[iDataOffset++] & 0xff) << 8);
            if(frameCount > 0)
            {
                frameWidths = new byte[frameCount];
                frameHeights = new byte[frameCount];
                for(int i = 0; i < frameCount; i++)
                {
                    // Sizes are stored as signed bytes, and every reader masks them with 0xff to
                    // get 0 to 255.
                    frameWidths[i] = data[iDataOffset++];
                    frameHeights[i] = data[iDataOffset++];
                }

            }
            int iLoopCount;
            // Part records are 4 bytes each (image low byte, x, y, flags) and are copied raw;
            // drawPart decodes them.
            if((iLoopCount = (data[iDataOffset++] & 0xff) + ((data[iDataOffset++] & 0xff) << 8)) > 0)
            {
                partInfo = new byte[iLoopCount << 2];
                System.arraycopy(data, iDataOffset, partInfo, 0, partInfo.length);

                iDataOffset += partInfo.length;
            }
            // Per-frame part lists are 3 bytes each: a part count, then a 16-bit index of the
            // frame's first record in partInfo.
            if((iLoopCount = (data[iDataOffset++] & 0xff) + ((data[iDataOffset++] & 0xff) << 8)) > 0)
            {
                partCounts = new byte[iLoopCount];
                partOffsets = new short[iLoopCount];
                for(int i = 0; i < iLoopCount; i++){
                    partCounts[i] = data[iDataOffset++];
                    partOffsets[i] = (short)((data[iDataOffset++] & 0xff) + ((data[iDataOffset++] & 0xff) << 8));
                }

                // A second block of count * 4 bytes follows the list and is copied into partData.
                iLoopCount <<= 2;
                partData = new byte[iLoopCount];
                for(int i = 0; i < iLoopCount; i++)
                {
                    partData[i] = data[iDataOffset++];
                }

            }
            // Child records for draw are 5 bytes each: child frame low byte, a byte draw does not
            // read, x, y and flags.
            if((iLoopCount = (data[iDataOffset++] & 0xff) + ((data[iDataOffset++] & 0xff) << 8)) > 0)
            {
                frameParts = new byte[iLoopCount * 5];
                System.arraycopy(data, iDataOffset, frameParts, 0, frameParts.length);

                iDataOffset += frameParts.length;
            }
            // Per-frame child lists are 3 bytes each: a child count, then the index of the first
            // 5-byte record in frameParts.
            if((iLoopCount = (data[iDataOffset++] & 0xff) + ((data[iDataOffset++] & 0xff) << 8)) > 0)
            {
                frameSizes = new byte[iLoopCount];
                frameStarts = new short[iLoopCount];
                for(int i = 0; i < iLoopCount; i++)
                {
                    frameSizes[i] = data[iDataOffset++];
                    frameStarts[i] = (short)((data[iDataOffset++] & 0xff) + ((data[iDataOffset++] & 0xff) << 8));
                }

            }
            // A sheet with no frames stops here, before any palette or pixel data is read.
            if(frameCount <= 0)
            {
                Game.freeMemory();
                return;
            }
            short paletteFlag = (short)((data[iDataOffset++] & 0xff) + ((data[iDataOffset++] & 0xff) << 8));
            paletteCount = data[iDataOffset++] & 0xff;
            int colorCount = data[iDataOffset++] & 0xff;

            // The first sheet parsed while the static basePalette is null fills it with ARGB
            // colours stored as little-endian ints. Later sheets never replace it.
            if(basePalette == null)
            {
                basePalette = new int[paletteCount][colorCount];
                int iRgb;
                for(int p = 0; p < paletteCount; p++)
                    for(int c = 0; c < colorCount; c++)
                    {
                        iRgb = (data[iDataOffset++] & 0xff) + ((data[iDataOffset++] & 0xff) << 8)
                                + ((data[iDataOffset++] & 0xff) << 16) + ((data[iDataOffset++] & 0xff) << 24);
                        // A colour whose alpha byte is not 0xff is stored as 0, so partial alpha
                        // becomes fully transparent.
                        if((iRgb & 0xff000000) != 0xff000000)
                            iRgb = 0;
                        basePalette[p][c] = iRgb;
                    }

            } else if(type == 1)
            {
                iDataOffset += paletteCount * colorCount * 4;
            } else
            {
                // Other sheets keep private palettes for getPixels. Colours are read only when
                // paletteFlag is -30584; otherwise the rows stay zero and the read position does
                // not advance.
                paletteSets = new int[paletteCount][];
                for(int p = 0; p < paletteCount; p++)
                {
                    paletteSets[p] = new int[colorCount];
                    if(paletteFlag == -30584)
                        for(int c = 0; c < colorCount; c++)
                            paletteSets[p][c] = (data[iDataOffset++] & 0xff) + ((data[iDataOffset++] & 0xff) << 8)
                                    + ((data[iDataOffset++] & 0xff) << 16) + ((data[iDataOffset++] & 0xff) << 24);

                }

            }
            pixelFormat = (short)((data[iDataOffset++] & 0xff) + ((data[iDataOffset++] & 0xff) << 8));
            // Format 25840 is the run-length layout: the low pixelShift bits of each byte index
            // the palette, and the high bits hold the run length minus one. The loop counts the
            // bits needed for colorCount - 1. For 32 colours that is 31, which takes five shifts,
            // giving pixelMask 31 and pixelShift 5 and leaving three bits for runs of 1 to 8.
            if(pixelFormat == 25840)
            {
                colorCount--;
                pixelMask = 1;
                pixelShift = 0;
                while(colorCount != 0)
                {
                    colorCount >>= 1;
                    pixelMask <<= 1;
                    pixelShift++;
                }
                pixelMask--;
            }
            // Each frame's pixel block is a 16-bit length followed by data. The first pass only
            // sums lengths, to size one packed array and record each frame's start in it. The
            // second pass copies the data without the length prefixes.
            if(frameCount > 0)
            {
                pixelOffsets = new int[frameCount];
                int iTotal = 0;
                int iTmp = iDataOffset;
                for(int i = 0; i < frameCount; i++)
                {
                    int iLength = (data[iTmp++] & 0xff) + ((data[iTmp++] & 0xff) << 8);
                    pixelOffsets[i] = iTotal;
                    iTmp += iLength;
                    iTotal += iLength;
                }

                pixelData = new byte[iTotal];
                for(int i = 0; i < frameCount; i++)
                {
                    iLoopCount = (data[iDataOffset++] & 0xff) + ((data[iDataOffset++] & 0xff) << 8);
                    System.arraycopy(data, iDataOffset, pixelData, pixelOffsets[i], iLoopCount);
                    iDataOffset += iLoopCount;
                }

            }
            Game.freeMemory();
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

   /**
    * Number of child records in frame i, read unsigned.
    */
   public final int getFrameSize(int i)
   { return frameSizes[i] & 0xff; }

    /**
     * Draws one child of frame iFrameId. The 5-byte record at frameStarts[iFrameId] + iPartIndex
     * names another frame, its offset and its flip flags, and drawFrame draws that frame.
     */
    public final void draw(Graphics graphics, int iFrameId, int iPartIndex, int iBaseX, int iBaseY, int iFlags, int iOffsetX, int iOffsetY)
    {
        // An index past the end is clamped to the last child.
        if(iPartIndex >= frameSizes[iFrameId])
            iPartIndex = frameSizes[iFrameId] - 1;
        int iPartBase = (frameStarts[iFrameId] + iPartIndex) * 5;
        // The child frame id has ten bits: the low byte, plus the top two bits of the flags byte
        // moved to bits 8 and 9. Low byte 0x10 with flags 0x40 gives 0x110 = 272.
        int iChildFrame = (frameParts[iPartBase] & 0xff) | (frameParts[iPartBase + 4] & 0xc0) << 2;
        // Bit 1 of iFlags mirrors horizontally and bit 2 vertically; when a bit is set, its offset
        // is added instead of subtracted. X offsets are doubled under doubleCoords, because
        // rescale then leaves them unscaled.
        int iScrX = (iFlags & 1) != 0 ? iOffsetX + (doubleCoords ? frameParts[iPartBase + 2] << 1 : frameParts[iPartBase + 2]) : iOffsetX - (doubleCoords ? frameParts[iPartBase + 2] << 1 : frameParts[iPartBase + 2]);
        int iScrY = (iFlags & 2) != 0 ? iOffsetY + frameParts[iPartBase + 3] : iOffsetY - frameParts[iPartBase + 3];
        // & binds tighter than ^, so only the child's low four flag bits toggle the caller's
        // flags. The child is drawn at the base minus the offset, and the offset is passed on as
        // the anchor.
        drawFrame(graphics, iChildFrame, iBaseX - iScrX, iBaseY - iScrY, iFlags ^ frameParts[iPartBase + 4] & 0xf, iScrX, iScrY);
    }

    /**
     * Draws every part of frame iFrameId at (iBaseX, iBaseY) and leaves a summary of the covered
     * area in lastTop and lastCentreX.
     */
    public final void drawFrame(Graphics graphics, int iFrameId, int iBaseX, int iBaseY, int flags, int anchorX, int anchorY)
    {
        int iParts = partCounts[iFrameId] & 0xff;
        dirtyY = iBaseY;
        dirtyX = iBaseX;
        fullRedraw = true;
        boolean bEnableShadow = false;
        // Bit 0x80 of paletteIndex requests shadow drawing. It is cleared on every call, so the
        // caller must set it again for each shadowed draw.
        if((paletteIndex & 0x80) != 0)
            bEnableShadow = true;
        paletteIndex &= ~0x80;
        // For types 0 and 1, entries 0, 10 and 12 of the current palette row are forced to one of
        // two fixed colour sets chosen by Game.colorScheme.
        if(type == 0 || type == 1)
            if(Game.colorScheme == 1)
            {
                paletteTable[paletteIndex][0] = -8775642;
                paletteTable[paletteIndex][10] = -873436;
                paletteTable[paletteIndex][12] = -754677;
            } else
            {
                paletteTable[paletteIndex][0] = -12895172;
                paletteTable[paletteIndex][10] = -657417;
                paletteTable[paletteIndex][12] = -3750716;
            }
        // Frames 701 to 703 draw nothing, so they return before the shadow blanking.
        if(iFrameId >= 701 && iFrameId <= 703)
            return;
        // Shadow mode saves entries 0, 10 and 12 of rows 2 and 3 in savedColors and zeroes them,
        // so those indices draw transparent. They are restored after the parts are drawn.
        if(bEnableShadow)
        {
            savedColors[0] = paletteTable[2][0];
            savedColors[1] = paletteTable[2][10];
            savedColors[2] = paletteTable[2][12];
            savedColors[3] = paletteTable[3][0];
            savedColors[4] = paletteTable[3][10];
            savedColors[5] = paletteTable[3][12];
            paletteTable[2][0] = 0;
            paletteTable[2][10] = 0;
            paletteTable[2][12] = 0;
            paletteTable[3][0] = 0;
            paletteTable[3][10] = 0;
            paletteTable[3][12] = 0;
        }
        // fullRedraw stays true only for the first part. In its scaled path, drawSprite therefore
        // replaces the dirty values for part 0 and only extends them for later parts.
        for(int iPart = 0; iPart < iParts; iPart++)
        {
            if(iPart != 0)
                fullRedraw = false;
            drawPart(graphics, iFrameId, iPart, iBaseX, iBaseY, flags, anchorX, anchorY);
        }

        if(bEnableShadow)
        {
            paletteTable[2][0] = savedColors[0];
            paletteTable[2][10] = savedColors[1];
            paletteTable[2][12] = savedColors[2];
            paletteTable[3][0] = savedColors[3];
            paletteTable[3][10] = savedColors[4];
            paletteTable[3][12] = savedColors[5];
        }
        // The top of the dirty area and its horizontal centre.
        lastTop = dirtyY;
        // Without scaling the dirty position stays at the base point. dirtyWidth is the width set
        // by the last part drawn, not a union of all parts.
        lastCentreX = dirtyX + dirtyWidth / 2;
    }

    /**
     * Places part partIndex of frame frameId using its 4-byte record: image id, x and y offsets,
     * and flags. On a flip the offset is mirrored and the image's own size subtracted, so the
     * image lands on the mirrored side of the base point.
     */
    public final void drawPart(Graphics graphics, int frameId, int partIndex, int x, int y, int flags, int anchorX, int anchorY) {
        // インデックス計算
        int iIndex = partOffsets[frameId] + partIndex << 2;
        int iPartFlags = partInfo[iIndex + 3] & 255;
        int iImageLow = partInfo[iIndex] & 255;
        // The image id is the low byte plus the flags' top two bits as bits 8 and 9, the same
        // layout as in draw.
        int iImageId = iImageLow | (iPartFlags & 192) << 2;

        // X座標の計算
        int iXOffset;
        if ((flags & 1) != 0) {
            // 反転時の座標計算
            iXOffset = x - (doubleCoords ? partInfo[iIndex + 1] << 1 : partInfo[iIndex + 1]);
        } else {
            // 通常時の座標計算
            iXOffset = x + (doubleCoords ? partInfo[iIndex + 1] << 1 : partInfo[iIndex + 1]);
        }

        // Y座標の計算
        int iYOffset;
        if ((flags & 2) != 0) {
            // 反転時の座標計算
            iYOffset = y - partInfo[iIndex + 2];
        } else {
            // 通常時の座標計算
            iYOffset = y + partInfo[iIndex + 2];
        }

        // 水平反転フラグが立っている場合の調整
        if ((flags & 1) != 0) {
            // Worked example: base x 100, offset 10 and image width 20 draw at 110 to 130
            // unflipped. Flipped, x is 100 - 10 - 20 = 70, covering 70 to 90, the mirror image
            // about x 100.
            iXOffset -= frameWidths[iImageId] & 255;
        }

        // 垂直反転フラグが立っている場合の調整
        if ((flags & 2) != 0) {
            iYOffset -= frameHeights[iImageId] & 255;
        }

        // スプライト描画処理
        drawSprite(graphics, iImageId, iXOffset, iYOffset, flags ^ iPartFlags & 15);
    }

    /**
     * Decodes image imageId with the current palette and blits it, either scaled about its bottom
     * centre or at its native size.
     */
    public final void drawSprite(Graphics graphics, int imageId, int x, int y, int flags) {
        int width = frameWidths[imageId] & 255;
        int height = frameHeights[imageId] & 255;
        // scaledBuffer is reallocated when too small. The old array is nulled before freeMemory
        // and the new allocation, so it is no longer referenced from here while the new one is
        // made.
        if (width * height > scaledBuffer.length) {
            scaledBuffer = null;
            Game.freeMemory();
            scaledBuffer = new int[width * height];
        }

        // dirtyWidth is reset to this image's width on every call.
        dirtyWidth = width;
        // Scaling applies only when it is enabled, only for types 0, 1 and 9 to 12, and only while
        // scaleDen is nonzero, which also guards the divisions below.
        if (Game.scalingEnabled && (type == 0 || type == 1 || type == 9 || type == 10 || type == 11 || type == 12) && scaleDen != 0) {
            if (type != 0 && type != 1) {
                // Both decode calls return the shared static pixelBuffer, so scaledBuffer now
                // refers to that array, not the one sized above.
                scaledBuffer = getPixels(imageId, flags);
            } else {
                scaledBuffer = decodePixels(imageId, flags, paletteTable[paletteIndex]);
            }

            // The scaled size rounds down and then adds one: width 20 at 3/4 gives 15 + 1 = 16.
            // Except for types 2 and 11, the result is at least 4 wide and 6 high.
            int scaledWidth = width * scaleNum / scaleDen + 1;
            int scaledHeight = height * scaleNum / scaleDen + 1;
            if (type != 2 && type != 11) {
                if (scaledWidth < 4) {
                    scaledWidth = 4;
                }

                if (scaledHeight < 6) {
                    scaledHeight = 6;
                }
            }

            if (scaledHeight * scaledWidth > scratchBuffer.length) {
                scratchBuffer = null;
                Game.freeMemory();
                scratchBuffer = new int[scaledHeight * scaledWidth];
            }

            if (scaledWidth > 1 && scaledHeight > 1 && width > 1 && height > 1) {
                Game.scaleImage(width, height, scaledBuffer, scaledWidth, scaledHeight, scratchBuffer);
            }

            // The scaled image is centred horizontally and bottom-aligned. Width 20 scaled to 16
            // shifts x by 2, and height 30 scaled to 23 shifts y by 7, so the bottom edge stays at
            // y + 30.
            int drawX = x + (width - scaledWidth) / 2;
            int drawY = y + (height - scaledHeight);
            // On a frame's first part fullRedraw replaces the dirty values. Later parts keep the
            // smallest x and y and the largest scaled width.
            if (dirtyY >= drawY || fullRedraw) {
                dirtyY = drawY;
            }

            if (dirtyX >= drawX || fullRedraw) {
                dirtyX = drawX;
            }

            if (dirtyWidth <= scaledWidth || fullRedraw) {
                dirtyWidth = scaledWidth;
            }

            // The image is drawn only when part of the scaled rectangle overlaps the screen;
            // drawPixels clips the rest.
            if (scaledWidth > 0 && scaledHeight > 0 && drawX + scaledWidth >= 0 && drawX < Game.screenWidth && drawY + scaledHeight >= 0 && drawY < Game.screenHeight) {
                drawPixels(graphics, scratchBuffer, 0, scaledWidth, drawX, drawY, scaledWidth, scaledHeight, true);
            }
        } else {
            if (width > 0 && height > 0) {
                if (x + width >= 0 && x < Game.screenWidth) {
                    if (y + height >= 0 && y < Game.screenHeight) {
                        // Horizontal flip is applied while decoding. Only types other than 0 and 1
                        // also get the vertical flip, done in place by flipPixels with just bit 2
                        // passed.
                        if (type != 0 && type != 1) {
                            int[] pixels = getPixels(imageId, flags);
                            flipPixels(pixels, width, height, flags & 2);
                            drawPixels(graphics, pixels, 0, width, x, y, width, height, true);
                        } else {
                            drawPixels(graphics, decodePixels(imageId, flags, paletteTable[paletteIndex]), 0, width, x, y, width, height, true);
                        }
                    }

                }
            }
        }
    }

    /**
     * Clips the rectangle to the screen by moving the source offset, then draws ARGB pixels by the
     * route Game.renderMode selects.
     */
    public static final void drawPixels(Graphics graphics, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        // x of -5 with width 20 skips the first 5 source columns: offset grows by 5, width drops
        // to 15 and x becomes 0. y is handled the same way in whole rows of scanlength.
        if (x < 0) {
            offset -= x;
            width += x;
            x = 0;
        }

        if (y < 0) {
            offset -= y * scanlength;
            height += y;
            y = 0;
        }

        // The right and bottom edges are trimmed to the screen size.
        if (x + width >= Game.screenWidth) {
            width = Game.screenWidth - x;
        }

        if (y + height >= Game.screenHeight) {
            height = Game.screenHeight - y;
        }

        if (width > 0 && height > 0) {
            if (Game.renderMode == 1) {
                // On the screen's own Graphics, the Nokia DirectGraphics call draws straight from
                // the array. Format 8888 is its 32-bit ARGB int format, and manipulation 0 means
                // no transform.
                if (graphics == Game.screenGraphics) {
                    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
                    directGraphics.drawPixels(rgb, processAlpha, offset, scanlength, x, y, width, height, 0, 8888);
                } else {
                    // On any other Graphics, an RGB image scanlength pixels wide is built from the
                    // array start down to the last needed row. The clipped region is copied from
                    // column offset % scanlength and row offset / scanlength.
                    Image image = Image.createRGBImage(rgb, scanlength, offset / scanlength + height, processAlpha);
                    graphics.drawRegion(image, offset % scanlength, offset / scanlength, width, height, 0, x, y, 0);
                }
            } else {
                // Other render modes use the standard MIDP drawRGB, which takes the offset and
                // scan length directly.
                graphics.drawRGB(rgb, offset, scanlength, x, y, width, height, processAlpha);
            }

        }
    }

    /**
     * Decodes with this sheet's own palette row paletteSets[paletteIndex] instead of the shared
     * paletteTable.
     */
    public final int[] getPixels(int i, int flags)
    { return decodePixels(i, flags, paletteSets[paletteIndex]); }

    /**
     * Expands image i into ARGB colours in the static pixelBuffer and returns that same array, so
     * the next decode or rescale overwrites the result. Returns null when there is no pixel data
     * or no palette. For a pixel format other than 25840 it returns the buffer unchanged.
     */
    public final int[] decodePixels(int i, int flags, int[] palette)
    {
        if (pixelData == null || pixelOffsets == null) {
            return null;
        }

        int width = frameWidths[i] & 0xff;
        int height = frameHeights[i] & 0xff;
        int[] out = pixelBuffer;
        if (palette == null) {
            return null;
        }

        byte[] bytes = this.pixelData;
        int readPos = pixelOffsets[i];
        int writePos = 0;
        int remaining = width * height;

        if (pixelFormat != 25840) {
            return out;
        }

        // Each byte gives the colour at code & pixelMask, repeated (code >> pixelShift) + 1 times,
        // written row after row.
        if ((flags & 0x1) == 0) {
            while (writePos < remaining) {
                int code = bytes[readPos++] & 0xff;
                int color = palette[code & pixelMask]; // 色

                for (int run = code >> pixelShift; run >= 0; run--) {
                    out[writePos++] = color;
                }
            }
        } else {
            // 水平反転しながら展開する
            int column = width;
            // The flipped decode fills each row from its right end. column counts down from width,
            // and when it reaches 0, writePos moves to the next row. With width 4, a run of 6
            // fills row 0 columns 3 to 0, then row 1 columns 3 and 2. remaining falls by the run
            // value plus one.
            while (remaining > 0) {
                int code = bytes[readPos++] & 0xff;
                int color = palette[code & pixelMask]; // 色

                for (int run = code >> pixelShift; run >= 0; run--) {
                    out[writePos + --column] = color;
                    if (column <= 0) {
                        column = width;
                        writePos += width;
                    }
                }
                remaining -= code >> pixelShift;
                remaining--;
            }

        }

        return out;
    }

    /**
     * Mirrors a w by h pixel block in place: flag bit 1 reverses each row and bit 2 reverses each
     * column. With an odd size, the middle column or row stays where it is.
     */
    public static final void flipPixels(int[] pixels, int w, int h, int flags)
    {
        int iLine = 0;
        int iXIndex = 0;
        int iYIndex = 0;

        int iHalfW = w / 2;
        int iHalfH = h / 2;

        int iTemp;

        if((flags & 1) != 0)
        {
            iXIndex = 0;
            for(iLine = 0; iLine < h; iLine++)
            {
                for(; iXIndex < iHalfW; iXIndex++)
                {
                    iTemp = pixels[iLine * w + iXIndex];
                    pixels[iLine * w + iXIndex] = pixels[iLine * w + (w - 1) - iXIndex];
                    pixels[iLine * w + (w - 1) - iXIndex] = iTemp;
                }

                iXIndex = 0;
            }

        }
        if((flags & 2) != 0)
        {
            iYIndex = 0;
            for(iLine = 0; iLine < w; iLine++)
            {
                for(; iYIndex < iHalfH; iYIndex++)
                {
                    iTemp = pixels[iLine + iYIndex * w];
                    pixels[iLine + iYIndex * w] = pixels[iLine + (h - 1 - iYIndex) * w];
                    pixels[iLine + (h - 1 - iYIndex) * w] = iTemp;
                }

                iYIndex = 0;
            }

        }
    }

    /**
     * Builds paletteTable rows 0 to 5 from the static basePalette, which must already be loaded.
     * The arguments reach basePalette rows up to 20 and colour 31, so it needs at least 21 rows of
     * 32 colours.
     */
    public static final void initPalettes()
    {
        setPalette(0, 19, 0, 0, 0, 0, 0, false, true, 0, 0);
        setPalette(1, 19, 4, 4, 4, 4, 0, false, true, 4, 0);
        setPalette(2, 9, 9, 9, 9, 9, 9, false, false, -1, 0);
        setPalette(3, 9, 9, 9, 9, 9, 9, false, false, -1, 0);
        setPalette(4, 20, 20, 20, 20, 20, 20, false, false, -1, 0);
        setPalette(5, 20, 20, 20, 20, 20, 20, false, false, -1, 0);
    }

    /**
     * Fills paletteTable row slot from ranges of basePalette rows. Negative mainSource values
     * select fill modes. Otherwise later writes override earlier ones, so entries 2, 9, 10 and 12
     * always end with the values set near the end, not the range copies.
     */
    public static final void setPalette(int slot, int mainSource, int source2, int source25, int source22, int source13, int source17,
            boolean useSource17For20, boolean mirror2To9, int source2Override, int source30)
    {
        // Mode -1 makes the first 32 entries opaque black, with entry 31 transparent.
        if(mainSource == -1)
        {
            for(int j = 0; j < 32; j++)
                paletteTable[slot][j] = 0xff000000;

            paletteTable[slot][31] = 0;
            return;
        }
        // Mode -2 makes all 32 entries transparent, then copies entries 2 to 9, 21 to 23 and 24 to
        // 29 from three rows.
        if(mainSource == -2)
        {
            for(int j = 0; j < 32; j++)
                paletteTable[slot][j] = 0;

            System.arraycopy(basePalette[source2], 2, paletteTable[slot], 2, 8);
            System.arraycopy(basePalette[source22], 21, paletteTable[slot], 21, 3);
            System.arraycopy(basePalette[source25], 24, paletteTable[slot], 24, 6);
            return;
        }
        // Mode -3 sets the first 32 entries to one opaque grey, with entry 31 transparent.
        if(mainSource == -3)
        {
            for(int j = 0; j < 32; j++)
                paletteTable[slot][j] = 0xff555555;

            paletteTable[slot][31] = 0;
            return;
        }
        // Main layout: 10 to 12 from mainSource, 13 to 16 from source13, 17 to 19 from source17,
        // 30 from source30, and 31 from mainSource. Then 2 to 8 come from source2, 22 to 24 from
        // source22, and 25 to 29 from source25.
        System.arraycopy(basePalette[mainSource], 10, paletteTable[slot], 10, 3);
        System.arraycopy(basePalette[source13], 13, paletteTable[slot], 13, 4);
        System.arraycopy(basePalette[source17], 17, paletteTable[slot], 17, 3);
        paletteTable[slot][9] = basePalette[mainSource][13];
        paletteTable[slot][30] = basePalette[source30][30];
        paletteTable[slot][31] = basePalette[mainSource][31];
        // Rows 2 and 3 take entry 1 from basePalette row 6; other slots take it from source13.
        if(slot == 2 || slot == 3)
            paletteTable[slot][1] = basePalette[6][1];
        else
            paletteTable[slot][1] = basePalette[source13][1];
        System.arraycopy(basePalette[source2], 2, paletteTable[slot], 2, 7);
        System.arraycopy(basePalette[source22], 22, paletteTable[slot], 22, 3);
        System.arraycopy(basePalette[source25], 25, paletteTable[slot], 25, 5);
        if(useSource17For20)
        {
            paletteTable[slot][20] = basePalette[source17][17];
            paletteTable[slot][21] = basePalette[source17][19];
        } else
        {
            paletteTable[slot][20] = basePalette[mainSource][31];
            paletteTable[slot][21] = basePalette[source2][8];
        }
        // With mirror2To9, entries 2 and 9 share one colour: basePalette[source2Override][2] when
        // the override is not negative, else basePalette[source2][8]. initPalettes passes an
        // override of 0 for slot 0, so both come from basePalette[0][2].
        if(mirror2To9)
            if(source2Override >= 0)
            {
                paletteTable[slot][2] = basePalette[source2Override][2];
                paletteTable[slot][9] = basePalette[source2Override][2];
            } else
            {
                paletteTable[slot][2] = basePalette[source2][8];
                paletteTable[slot][9] = basePalette[source2][8];
            }
        else
        {
            // Otherwise entries 7 and 9 come from source13's colour 14, and only entry 2 follows
            // the override rule.
            paletteTable[slot][7] = basePalette[source13][14];
            paletteTable[slot][9] = basePalette[source13][14];
            if(source2Override >= 0)
                paletteTable[slot][2] = basePalette[source2Override][2];
            else
                paletteTable[slot][2] = basePalette[source2][8];
        }
        // Entries 0, 10 and 12 come from basePalette row 0 under colour scheme 1 and from row 1
        // otherwise, replacing the range copies above.
        if(Game.colorScheme == 1)
        {
            paletteTable[slot][0] = basePalette[0][0];
            paletteTable[slot][10] = basePalette[0][10];
            paletteTable[slot][12] = basePalette[0][12];
        } else
        {
            paletteTable[slot][0] = basePalette[1][0];
            paletteTable[slot][10] = basePalette[1][10];
            paletteTable[slot][12] = basePalette[1][12];
        }
    }

    /**
     * Draws a whole frame, with the flip booleans packed into flag bits 1 and 2 and a zero child
     * anchor.
     */
    public final void drawAt(Graphics graphics, int x, int y, boolean flipH, boolean flipV, int frameId, int palette)
    {
        // In game state 101 the clip leaves 24-pixel bands at the top and bottom; otherwise it
        // covers the whole screen.
        if(Match.gameState == 101)
            graphics.setClip(0, 24, Game.screenWidth, Game.screenHeight - 24 - 24);
        else
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        // Only these types take the palette argument, including its 0x80 shadow bit. Other types
        // keep the previous paletteIndex.
        if(type == 0 || type == 1 || type == 2 || type == 12 || type >= 14 && type <= 18)
            paletteIndex = palette;
        drawFrame(graphics, frameId, x, y, (flipH ? 1 : 0) | (flipV ? 2 : 0), 0, 0);
    }

    /**
     * Uses the same clipping as drawAt but draws a single child record through draw. Types 14 to
     * 18 do not take the palette here.
     */
    public final void drawPaletteFrame(Graphics graphics, int iFrameId, int iPartIndex, int iScreenX, int iScreenY, int iFlags, int iPalette)
    {
        if(Match.gameState == 101)
            graphics.setClip(0, 24, Game.screenWidth, Game.screenHeight - 24 - 24);
        else
            graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        if(type == 0 || type == 1 || type == 2 || type == 12)
            paletteIndex = iPalette;
        draw(graphics, iFrameId, iPartIndex, iScreenX, iScreenY, iFlags, 0, 0);
    }

    /**
     * Scales by numerator/denominator, rounding half up for non-negative products: 7 at 3/4 gives
     * (21 + 2) / 4 = 5. Division truncates toward zero, so -7 at 3/4 gives (-21 + 2) / 4 = -4.
     */
    public static final int scaleValue(int value, int numerator, int denominator)
    {
        return (value * numerator + (denominator >> 1)) / denominator;
    }

    /**
     * Resamples every frame image by numX/denX horizontally and numY/denY vertically, then
     * re-encodes pixelData. It needs parse to have run, and it works on palette indices, not
     * colours.
     */
    public final void rescale(int numX, int denX, int numY, int denY)
    {
        // Above 256 on X the part offsets stay unscaled, and draw and drawPart double X offsets
        // instead. Frame pixels are still resampled.
        if (numX > 256) {
            doubleCoords = true;
        }

        int v2PartCount = 0;

        if (frameParts != null && !doubleCoords) {
            v2PartCount = frameParts.length / 5;
        }

        for (int v2PartIndex = 0; v2PartIndex < v2PartCount; v2PartIndex++) {
            int v2BaseIndex = v2PartIndex * 5;

            frameParts[v2BaseIndex + 2] = (byte) scaleValue(frameParts[v2BaseIndex + 2], numX, denX);
            frameParts[v2BaseIndex + 3] = (byte) scaleValue(frameParts[v2BaseIndex + 3], numY, denY);
        }

        v2PartCount = 0;
        if (partInfo != null && !doubleCoords) {
            v2PartCount = partInfo.length >> 2;
        }

        for (int v2PartIndex = 0; v2PartIndex < v2PartCount; v2PartIndex++) {
            int v2BaseIndex = v2PartIndex << 2;

            partInfo[v2BaseIndex + 1] = (byte) scaleValue(partInfo[v2BaseIndex + 1], numX, denX);
            partInfo[v2BaseIndex + 2] = (byte) scaleValue(partInfo[v2BaseIndex + 2], numY, denY);
        }

        // The temporary buffer is 5120 pixels scaled by both ratios. For type 4 on a
        // 240-pixel-wide screen that is (1228800 + 88) / 176 = 6982.
        int v2TempWidth = scaleValue(5120, numX, denX);

        v2TempWidth = scaleValue(v2TempWidth, numY, denY);

        int[] v2TempBuffer = new int[v2TempWidth];
        int v2OutputBufSize = 0;

        // 1回目: 再エンコード後のサイズを数える
        for (int v2FrameOffset = 0; v2FrameOffset < frameCount; v2FrameOffset++) {
            int width = frameWidths[v2FrameOffset] & 0xff;
            int height = frameHeights[v2FrameOffset] & 0xff;

            byte[] v2PixelData = pixelData;
            int v2CurrentPixelOffset = pixelOffsets[v2FrameOffset];
            int v2PixelOffset = 0;
            int v2TotalPixels = width * height;

            while (v2PixelOffset < v2TotalPixels) {
                int v2Code = v2PixelData[v2CurrentPixelOffset++] & 0xff;
                int v2ColorIndex = v2Code & pixelMask;
                int v2RunLength = v2Code >> pixelShift;

                while (v2RunLength >= 0) {
                    pixelBuffer[v2PixelOffset++] = v2ColorIndex;
                    v2RunLength--;
                }
            }

            int v2RescaledWidth = scaleValue(width, numX, denX);
            int v2RescaledHeight = scaleValue(height, numY, denY);

            for (int v2X = 0; v2X < v2RescaledWidth; v2X++) {
                for (int v2Y = 0; v2Y < v2RescaledHeight; v2Y++) {
                    int v2SourceX = scaleValue(v2X, width, v2RescaledWidth);
                    int v2SourceY = scaleValue(v2Y, height, v2RescaledHeight);

                    v2TempBuffer[v2Y * v2RescaledWidth + v2X] = pixelBuffer[v2SourceY * width + v2SourceX];
                }
            }
            int v2ScaledPixels = v2RescaledWidth * v2RescaledHeight;
            int v2RunCount = 0;

            // A byte holds at most 255 >> pixelShift repeats after the first pixel; with shift 5
            // that is 7, so runs reach 8 pixels.
            int v2MaxRepeat = 255 >> pixelShift;

            int v2RepeatCount = 0;

            // The loop runs one past the last pixel so the final run is closed. A new byte starts
            // whenever the index changes or the run is full.
            for (int v2Index = 1; v2Index < v2ScaledPixels + 1; v2Index++) {
                if (v2Index < v2ScaledPixels && v2TempBuffer[v2Index] == v2TempBuffer[v2Index - 1] && v2RepeatCount < v2MaxRepeat) {
                    v2RepeatCount++;
                    continue;
                }
                v2RunCount++;
                v2RepeatCount = 0;
            }

            v2OutputBufSize += v2RunCount + 1;
        }
        // pixelBuffer grows to the temporary size only after pass one, so later decodePixels calls
        // on enlarged frames fit.
        if (pixelBuffer.length < v2TempBuffer.length) {
            pixelBuffer = new int[v2TempBuffer.length];
        }
        byte[] v2NewPixelData = new byte[v2OutputBufSize];
        int v2NewPixelOffset = 0;

        // 2回目: 縮尺を変えて再エンコードする
        for (int v2FrameOffset = 0; v2FrameOffset < frameCount; v2FrameOffset++) {
            int width = frameWidths[v2FrameOffset] & 0xff;
            int height = frameHeights[v2FrameOffset] & 0xff;

            // The stored sizes are replaced only after this frame's original width and height have
            // been read for decoding.
            frameWidths[v2FrameOffset] = (byte) scaleValue(frameWidths[v2FrameOffset] & 255, numX, denX);
            frameHeights[v2FrameOffset] = (byte) scaleValue(frameHeights[v2FrameOffset] & 255, numY, denY);

            byte[] v2PixelData = pixelData;
            int v2CurrentPixelOffset = pixelOffsets[v2FrameOffset];

            int v2PixelOffset = 0;
            int v2TotalPixels = width * height;

            while (v2PixelOffset < v2TotalPixels) {
                int v2Code = v2PixelData[v2CurrentPixelOffset++] & 0xff;
                int v2ColorIndex = v2Code & pixelMask;
                int v2RunLength = v2Code >> pixelShift;

                while (v2RunLength >= 0) {
                    pixelBuffer[v2PixelOffset++] = v2ColorIndex;
                    v2RunLength--;
                }
            }

            int v2RescaledWidth = scaleValue(width, numX, denX);
            int v2RescaledHeight = scaleValue(height, numY, denY);

            for (int v2X = 0; v2X < v2RescaledWidth; v2X++) {
                for (int v2Y = 0; v2Y < v2RescaledHeight; v2Y++) {
                    int v2SourceX = scaleValue(v2X, width, v2RescaledWidth);
                    int v2SourceY = scaleValue(v2Y, height, v2RescaledHeight);

                    v2TempBuffer[v2Y * v2RescaledWidth + v2X] = pixelBuffer[v2SourceY * width + v2SourceX];
                }
            }

            // Offsets now point into the new packed array.
            pixelOffsets[v2FrameOffset] = v2NewPixelOffset;
            int v2ScaledPixels = v2RescaledWidth * v2RescaledHeight;

            int v2MaxRepeat = 255 >> pixelShift;
            int v2RepeatCount = 0;

            for (int v2Index = 1; v2Index < v2ScaledPixels + 1; v2Index++) {
                if (v2Index < v2ScaledPixels && v2TempBuffer[v2Index] == v2TempBuffer[v2Index - 1] && v2RepeatCount < v2MaxRepeat) {
                    v2RepeatCount++;
                    continue;
                }
                // Worked encoding with shift 5: indices 3, 3, 3, 5 give (2 << 5) | 3 = 67 for
                // three pixels, then 5 for one pixel.
                v2NewPixelData[v2NewPixelOffset++] = (byte) (v2RepeatCount << pixelShift | v2TempBuffer[v2Index - 1]);
                v2RepeatCount = 0;
            }
        }
        // Both passes read the old pixelData, which is replaced only after every frame has been
        // re-encoded.
        pixelData = v2NewPixelData;
    }

    public static SpriteSheet[] sprites;
    /**
     * Shared decode output for every sheet; it holds 5120 pixels until rescale grows it.
     */
    public static int[] pixelBuffer = new int[5120];
    /**
     * Selects per-sheet behaviour in loadFile, parse and drawing: palette source, scaling and
     * post-load resampling.
     */
    public int type;
    public int frameCount;              // アニメーションの枚数
    /**
     * Per-image width and height in pixels, read unsigned.
     */
    public byte frameWidths[];
    public byte frameHeights[];
    /**
     * Per-frame part count and index of the frame's first 4-byte record in partInfo.
     */
    public byte partCounts[];
    public short partOffsets[];
    public byte partData[];
    public byte partInfo[];
    /**
     * Per-frame child count and index of the frame's first 5-byte record in frameParts.
     */
    public byte frameSizes[];
    public short frameStarts[];
    public byte frameParts[];
    public int paletteSets[][];
    public int paletteCount;				// スプライトで出てくるパレットの種類の数
    /**
     * Row in paletteTable, or in paletteSets for getPixels. Bit 0x80 requests shadow drawing and
     * is cleared by drawFrame.
     */
    private int paletteIndex;
    public short pixelFormat;
    /**
     * Set only for format 25840: the colour-index mask, and the bit count above which the run
     * length sits.
     */
    public int pixelMask;
    public int pixelShift;
    public byte pixelData[];
    /**
     * Start of each frame's RLE bytes in pixelData.
     */
    public int pixelOffsets[];
    /**
     * Shared by all sheets, filled by the first parse that finds it null, and read by setPalette.
     */
    public static int basePalette[][];
    /**
     * Palette rows indexed by paletteIndex for types 0 and 1. initPalettes fills the first 32
     * entries of rows 0 to 5.
     */
    public static int paletteTable[][] = new int[50][44];		// 固定サイズで変更不可
    /**
     * Extent drawn in drawSprite's scaled path, reset on each frame's first part.
     */
    public static int dirtyY = 0;
    public static int dirtyX = 0;
    public static int dirtyWidth = 0;
    public static boolean fullRedraw = true;
    /**
     * Scale ratio used by drawSprite; scaling is skipped while scaleDen is 0.
     */
    public static int scaleNum;
    public static int scaleDen;
    public static int savedColors[] = new int[6];        // 固定サイズで変更不可
    public static int scaledBuffer[] = new int[0]; // サイズ変更あり
    public static int scratchBuffer[] = new int[0]; // サイズ変更あり
    public static int lastTop;
    public static int lastCentreX;
    /**
     * Set by rescale when numX exceeds 256. Part X offsets are then doubled at draw time instead
     * of being rescaled.
     */
    public boolean doubleCoords;
}
