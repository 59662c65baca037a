/*
 * Loads a packed sprite description from a byte array and then draws or measures it on a MIDP
 * Graphics. The description holds modules (rectangular pixel blocks), sequences of frame records
 * that place modules or nested sequences with mirror and rotate bits, animations that place
 * sequences with durations, and palettes with indexed pixel data or one baked image. loadData must
 * run first. buildImages can then cache one Image per palette and module; otherwise drawModule
 * decodes palette indices into the static pixelBuffer on each draw. Text treats sequence 0 as a
 * font whose frame records are glyphs. Static fields such as graphics, textStart/textEnd, the text
 * metrics, lineBounds and the measured bounds are shared by every instance, so one instance's call
 * overwrites what another left there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FrameSource
{
    /**
     * Results of measureText (width and height) and getFittedWidth (width only), in pixels. Being
     * static, they hold only the last call's result.
     */
    static int textWidth;
    static int textHeight;
    /**
     * Extra pixels between text lines, added to the glyph height taken from module 0.
     */
    public int spacing;
    private int reserved = 0;
    /**
     * When >= 0, these limit the character range that drawStringAt, measureText and getFittedWidth
     * walk. -1 means from 0 and up to text.length(). drawWrappedLines sets them for each line and
     * sets them back to -1 afterwards.
     */
    private static int textStart;
    private static int textEnd;
    private int savedPalette;
    private boolean drawing;
    /**
     * Filled by wrapText: entry 2k is the start index of line k and entry 2k+1 its end index
     * (exclusive). The 120 shorts set in the static block give room for 60 lines.
     */
    public static short lineBounds[];
    public static int lineCount;
    /**
     * Scratch array that measure fills as left, top, right, bottom for getRight and getBottom.
     */
    private static int bounds[];
    /**
     * Target of drawModule's painting. drawText, paintSequence and drawAnim set it before they
     * draw anything.
     */
    private static Graphics graphics;
    private static byte marker[];
    /**
     * Shared decode buffer, 16384 ints at start, so a 128x128 module fits. decodePixels returns
     * this array itself when the module fits, so its contents last only until the next decode.
     */
    private static int pixelBuffer[];
    /**
     * Read by mapChar: maps a remapped character code (0..255) to a glyph index within sequence 0.
     * It must be assigned before any text method that reaches mapChar is called.
     */
    byte charMap[];
    /**
     * Number of modules. blockWidths and blockHeights hold each module's size as unsigned bytes
     * (0..255). originX and originY hold its position in the baked sheet.
     */
    private int blockCount;
    private short originX[];
    private short originY[];
    private byte blockWidths[];
    private byte blockHeights[];
    /**
     * For sequence s, its frame records are frameData entries frameStarts[s] through
     * frameStarts[s] + sequenceLengths[s] - 1, with the length read as an unsigned byte.
     */
    private byte sequenceLengths[];
    private short frameStarts[];
    /**
     * Four bytes per sequence, copied as read at load.
     */
    private byte sequenceData[];
    /**
     * Frame records of frameStride bytes each. Byte 0 is a module or sequence id, x starts at byte
     * 1, y at byte 1 + coordOffset, and the flag byte sits at 1 + 2 * coordOffset.
     */
    private byte frameData[];
    private int frameStride;
    private int coordOffset;
    /**
     * The masks let one expression read both layouts. With xMask -1 and yMask 0, (b1 & -1) + ((b2
     * & 0) << 8) keeps b1's sign, giving -128..127. With 255 and 255 it builds a little-endian
     * 16-bit value that the short cast sign-extends. For example, the bytes 0xF6 0xFF give 0xFFF6,
     * which is -10.
     */
    private int xMask;
    private int yMask;
    private byte animLengths[];
    private short animStarts[];
    /**
     * Animation records of animStride bytes. Byte 0 is a sequence id and byte 1 a duration. x
     * starts at byte 2, y at 2 + animOffset, and the flags sit at 2 + 2 * animOffset.
     */
    private byte animData[];
    private int animStride;
    private int animOffset;
    private int animXMask;
    private int animYMask;
    /**
     * Header bits tested in this class: 0x20 module origins present, 0x400 16-bit frame
     * coordinates, 0x40000 16-bit animation coordinates, 0x1000000 palettes with indexed pixels,
     * 0x20000000 one baked image with a colour table per palette.
     */
    private int flags;
    /**
     * palettes[p][c] is the 32-bit ARGB colour c of palette p.
     */
    private int palettes[][];
    /**
     * In baked mode, holds per palette paletteSize * 3 + 4 colour bytes followed by paletteSize +
     * 4 alpha bytes. buildImages splices them into the image bytes.
     */
    private byte bakedData[];
    private int paletteCount;
    private int paletteSize;
    /**
     * Palette used by decodePixels and by image lookup. drawStringAt changes it through the ^ and
     * \001 codes.
     */
    private int currentPalette;
    /**
     * Set at load when any palette entry's alpha is below 0xff. It is passed to drawRGB for every
     * decoded module.
     */
    private boolean hasAlpha;
    /**
     * Code read at load that selects which branch of decodePixels unpacks the pixel data.
     */
    private short compression;
    /**
     * Used only by compression 25840: the low bitShift bits of a byte are a colour index (masked
     * by bitMask), and the remaining high bits are a run count.
     */
    private int bitMask;
    private int bitShift;
    /**
     * Holds the encoded pixels of all modules back to back, with module n starting at
     * pixelOffsets[n]. In baked mode it holds the whole image file's bytes instead.
     */
    private byte pixelIndexData[];
    private int pixelOffsets[];
    /**
     * images[p][n] is the cached Image of module n in palette p. In baked mode only images[p][0]
     * is used, as the whole sheet.
     */
    private Image images[][];
    /**
     * Set to 1 while measure runs, so drawModule only widens the measured bounds instead of
     * painting.
     */
    private static int measureMode = 0;
    private static int measuredLeft;
    private static int measuredTop;
    private static int measuredRight;
    private static int measuredBottom;
    /**
     * Maps this format's transform bits (1 horizontal mirror, 2 vertical mirror, 4 rotate) to
     * Sprite transform constants for drawRegion. Index 1 gives TRANS_MIRROR, 2 gives
     * TRANS_MIRROR_ROT180 (a vertical flip), 3 gives TRANS_ROT180 and 4 gives TRANS_ROT90.
     */
    private static int transformOrder[] = {
        0, 2, 1, 3, 5, 7, 4, 6
    };
    private int pendingPalette;

    final void load(byte data[], int offset)
    {
        loadData(data, offset);
    }

    /**
     * Reads the sections in a fixed order: header, modules, frame records, sequences, animation
     * records, animations, then palette data or the baked image. Multi-byte values are
     * little-endian and assembled byte by byte as offset advances. Any exception, such as running
     * past the array, is caught and printed, leaving the fields filled only up to that point.
     */
    final void loadData(byte data[], int offset)
    {
        try
        {
            System.gc();
            short version;
            // A version other than 991 is only reported, and loading goes on.
            if((version = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8))) != 991)
                System.out.println("ASSERTION FAILED: Invalid BSprite version!");
            flags = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) + ((data[offset++] & 0xff) << 16) + ((data[offset++] & 0xff) << 24);
            blockCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
            if(blockCount > 0)
            {
                if((flags & 0x22) != 0)
                {
                    originX = new short[blockCount];
                    originY = new short[blockCount];
                }
                blockWidths = new byte[blockCount];
                blockHeights = new byte[blockCount];
                // Each module record is four bytes of origin when flag 0x20 is set, followed by
                // one width byte and one height byte.
                for(int n = 0; n < blockCount; n++)
                {
                    if((flags & 0x20) != 0)
                    {
                        originX[n] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                        originY[n] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                    }
                    blockWidths[n] = data[offset++];
                    blockHeights[n] = data[offset++];
                }
            }
            int frameDataCount;
            // A 16-bit count of frame records, followed by count * frameStride raw bytes that are
            // copied unchanged. The layout choice below fixes frameStride before the copy size is
            // known.
            if((frameDataCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0)
            {
                if((flags & 0x400) != 0)
                {
                    frameStride = 6;
                    coordOffset = 2;
                    xMask = 255;
                    yMask = 255;
                } else
                {
                    frameStride = 4;
                    coordOffset = 1;
                    xMask = -1;
                    yMask = 0;
                }
                frameData = new byte[frameDataCount * frameStride];
                System.arraycopy(data, offset, frameData, 0, frameData.length);
                offset += frameData.length;
            }
            int sequenceCount;
            // Each sequence takes three bytes: a length byte, then a 16-bit index of its first
            // frame record. Four more bytes per sequence follow the whole table.
            if((sequenceCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0)
            {
                sequenceLengths = new byte[sequenceCount];
                frameStarts = new short[sequenceCount];
                for(int n = 0; n < sequenceCount; n++)
                {
                    sequenceLengths[n] = data[offset++];
                    frameStarts[n] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                }
                int sequenceDataLength = sequenceCount << 2;
                sequenceData = new byte[sequenceDataLength];
                for(int n = 0; n < sequenceDataLength; n++)
                    sequenceData[n] = data[offset++];
            }
            int animDataCount;
            if((animDataCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0)
            {
                // Same layout choice as frame records: 7-byte records carry 16-bit x and y, 5-byte
                // ones signed bytes. Byte 1 is read by getAnimFrameDuration.
                if((flags & 0x40000) != 0)
                {
                    animStride = 7;
                    animOffset = 2;
                    animXMask = 255;
                    animYMask = 255;
                } else
                {
                    animStride = 5;
                    animOffset = 1;
                    animXMask = -1;
                    animYMask = 0;
                }
                animData = new byte[animDataCount * animStride];
                System.arraycopy(data, offset, animData, 0, animData.length);
                offset += animData.length;
            }
            int animCount;
            // Each animation takes a length byte and a 16-bit index of its first record in
            // animData.
            if((animCount = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) > 0)
            {
                animLengths = new byte[animCount];
                animStarts = new short[animCount];
                for(int n = 0; n < animCount; n++)
                {
                    animLengths[n] = data[offset++];
                    animStarts[n] = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                }

            }
            if((flags & 0x1000000) != 0)
            {
                // Entries are read only for the two format codes tested below. Otherwise the new
                // palette arrays stay zero-filled.
                short paletteFormat = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                paletteCount = data[offset++] & 0xff;
                paletteSize = data[offset++] & 0xff;
                // The size is stored in one byte, so 0 stands for 256 entries.
                if(paletteSize == 0)
                    paletteSize = 256;
                // Always 32 slots, whatever paletteCount is. setPaletteCount relies on this room to
                // grow.
                palettes = new int[32][];
                for(int p = 0; p < paletteCount; p++)
                {
                    palettes[p] = new int[paletteSize];
                    if(paletteFormat == -30584)
                    {
                        // 32-bit ARGB entries
                        for(int c = 0; c < paletteSize; c++)
                        {
                            int color;
                            if(((color = ((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8) + ((data[offset++] & 0xff) << 16)) + ((data[offset++] & 0xff) << 24)) & 0xff000000) != 0xff000000)
                                hasAlpha = true;
                            palettes[p][c] = color;
                        }

                    } else
                    if(paletteFormat == 17476)
                    {
                        // 16-bit ARGB4444 entries, expanded to 32 bits
                        for(int c = 0; c < paletteSize; c++)
                        {
                            int color;
                            // 61440 is 0xF000, a fully opaque alpha nibble.
                            if(((color = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8)) & 0xf000) != 61440)
                                hasAlpha = true;
                            // Each nibble is duplicated into a byte. For example, 0xF80C becomes
                            // 0xFF8800CC: alpha F to FF, red 8 to 88, green 0 to 00, blue C to CC.
                            palettes[p][c] = ((color & 0xf000) << 16) | ((color & 0xf000) << 12) | ((color & 0xf00) << 12) | ((color & 0xf00) << 8) | ((color & 0xf0) << 8) | ((color & 0xf0) << 4) | ((color & 0xf) << 4) | (color & 0xf);
                        }

                    }
                }

                compression = (short)((data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8));
                if(compression == 25840)
                {
                    // Finds the bit count of the highest index, paletteSize - 1, and a mask of
                    // that many ones. For paletteSize 16, remaining goes 15, 7, 3, 1, 0, giving
                    // bitShift 4 and bitMask 15. For 256 the run bits vanish and every byte is one
                    // pixel.
                    int remaining = paletteSize - 1;
                    bitMask = 1;
                    for(bitShift = 0; remaining != 0; bitShift++)
                    {
                        remaining >>= 1;
                        bitMask <<= 1;
                    }

                    bitMask--;
                }
                if(blockCount > 0)
                {
                    // Two passes over the size-prefixed chunks. The first only walks them, to
                    // total their sizes and record each module's start. The second copies them
                    // into one array with the prefixes dropped.
                    pixelOffsets = new int[blockCount];
                    int total = 0;
                    int pos = offset;
                    for(int n = 0; n < blockCount; n++)
                    {
                        int size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                        pixelOffsets[n] = total;
                        pos += size;
                        total += size;
                    }

                    pixelIndexData = new byte[total];
                    for(int n = 0; n < blockCount; n++)
                    {
                        int size = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
                        System.arraycopy(data, offset, pixelIndexData, pixelOffsets[n], size);
                        offset += size;
                    }

                }
            }
            if((flags & 0x20000000) != 0)
            {
                // The baked section is an image of imageLength bytes, then a palette count, a
                // palette size and one colour table per palette.
                int imageLength = (data[offset++] & 0xff) + ((data[offset++] & 0xff) << 8);
                pixelIndexData = new byte[imageLength];
                System.arraycopy(data, offset, pixelIndexData, 0, imageLength);
                int pos = offset + imageLength;
                paletteCount = data[pos++] & 0xff;
                paletteSize = data[pos++] & 0xff;
                if(paletteSize == 0)
                    paletteSize = 256;
                // Bytes per palette entry. For paletteSize 16 this is 52 colour bytes plus 20
                // alpha bytes, 72 in all.
                int entrySize = paletteSize * 3 + 4 + paletteSize + 4;
                bakedData = new byte[paletteCount * entrySize];
                System.arraycopy(data, pos, bakedData, 0, paletteCount * entrySize);
            }
            System.gc();
            return;
        }
        catch(Exception exception)
        {
            System.out.println(exception + " ASprite.Load()");
            exception.printStackTrace();
        }
    }

    /**
     * Fills images[module] for modules first through last inclusive; module selects the palette
     * row, and last -1 means through the final module. With source >= 0, Image references are
     * copied from row source, which must already be built, instead of being decoded. Modules that
     * are empty or fail to decode keep null slots, and drawModule then decodes them on each draw.
     */
    final void buildImages(int module, int first, int last, int source)
    {
        if(blockCount == 0)
            return;
        if(last == -1)
            last = blockCount - 1;
        // 32 slots, as the palettes have, so palettes that setPaletteCount adds later have room.
        if(images == null)
            images = new Image[32][];
        if((flags & 0x1000000) != 0)
        {
            if(images[module] == null)
                images[module] = new Image[blockCount];
            if(source >= 0)
            {
                for(int n = first; n <= last; n++)
                    images[module][n] = images[source][n];

            } else
            {
                // decodePixels reads palettes[currentPalette], so currentPalette is pointed at the
                // target module and restored afterwards.
                int previousModule = currentPalette;
                currentPalette = module;
                System.gc();
                for(int n = first; n <= last;)
                {
                    int width = blockWidths[n] & 0xff;
                    int height = blockHeights[n] & 0xff;
                    int pixels[];
                    if(width > 0 && height > 0 && (pixels = decodePixels(n)) != null)
                    {
                        boolean alpha = false;
                        // Opaque modules get a non-alpha image. The scan stops at the first pixel
                        // whose alpha is below 0xff.
                        for(int p = width * height; --p >= 0;)
                            if((pixels[p] & 0xff000000) != 0xff000000)
                            {
                                alpha = true;
                                break;
                            }

                        images[module][n] = Image.createRGBImage(pixels, width, height, alpha);
                    }
                    n++;
                }

                System.gc();
                currentPalette = previousModule;
            }
        }
        // Copies palette module's colour and alpha tables into the image bytes at positions 41 and
        // 49 + colorsLength, then decodes the result. For paletteSize 16 and module 1:
        // colorsLength is 52 and alphaLength is 20, so bakedData[72..124) goes to 41 and
        // bakedData[124..144) goes to 101. Failures are swallowed and leave the slot null.
        if((flags & 0x20000000) != 0)
            try
            {
                if(images[module] == null)
                    images[module] = new Image[1];
                int colorsLength = paletteSize * 3 + 4;
                int alphaLength = paletteSize + 4;
                System.arraycopy(bakedData, module * (colorsLength + alphaLength), pixelIndexData, 41, colorsLength);
                System.arraycopy(bakedData, module * (colorsLength + alphaLength) + colorsLength, pixelIndexData, 49 + colorsLength, alphaLength);
                images[module][0] = Image.createImage(pixelIndexData, 0, pixelIndexData.length);
            }
            catch(Exception ignored) { }
        System.gc();
    }

    final int getAnimFrameDuration(int anim, int index)
    {
        // Byte 1 of the index-th record of animation anim, read as 0..255.
        return animData[(animStarts[anim] + index) * animStride + 1] & 0xff;
    }

    final int getAnimLength(int anim)
    {
        return animLengths[anim] & 0xff;
    }

    /**
     * Measures the sequence drawn at the origin and returns its right edge. If no module of
     * positive size is reached, the starting value -102400 comes back.
     */
    final int getRight(int sequence)
    {
        measure(bounds, sequence, 0, 0, 0);
        return bounds[2];
    }

    final int getBottom(int sequence)
    {
        measure(bounds, sequence, 0, 0, 0);
        return bounds[3];
    }

    /**
     * Reads the x offset of the index-th frame record of sequence, using the same masks as
     * drawFrame.
     */
    final int getFrameX(int sequence, int index)
    {
        return (short)((frameData[(frameStarts[sequence] + index) * frameStride + 1] & xMask) + ((frameData[(frameStarts[sequence] + index) * frameStride + 2] & yMask) << 8));
    }

    final int getFrameY(int sequence, int index)
    {
        return (short)((frameData[(frameStarts[sequence] + index) * frameStride + 1 + coordOffset] & xMask) + ((frameData[(frameStarts[sequence] + index) * frameStride + 2 + coordOffset] & yMask) << 8));
    }

    /**
     * Walks the sequence at 0, 0 with no transform in measure mode and copies out the extent. The
     * starting values ±102400 make the first module replace them. measureMode is static, so
     * measuring while another instance draws would suppress that drawing.
     */
    private void measure(int result[], int sequence, int x, int y, int transform)
    {
        measuredLeft = 0x19000;
        measuredTop = 0x19000;
        measuredRight = 0xfffe7000;
        measuredBottom = 0xfffe7000;
        measureMode = 1;
        drawSequence(sequence, 0, 0, 0);
        measureMode = 0;
        result[0] = measuredLeft;
        result[1] = measuredTop;
        result[2] = measuredRight;
        result[3] = measuredBottom;
    }

    /**
     * Stores g in the static graphics field that drawModule paints on, then draws.
     */
    final void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        graphics = g;
        drawStringAt(text, x, y, anchor);
    }

    final void paintSequence(Graphics g, int sequence, int x, int y, int transform)
    {
        graphics = g;
        drawSequence(sequence, x, y, transform);
    }

    /**
     * Draws the frame records in order, so later ones land on top. Frames can recurse into other
     * sequences.
     */
    final void drawSequence(int sequence, int x, int y, int transform)
    {
        int length = sequenceLengths[sequence] & 0xff;
        for(int n = 0; n < length; n++)
            drawFrame(sequence, n, x, y, transform);

    }

    /**
     * The low four flag bits are XORed into the child's transform. Bit 0x10 means id names a
     * sequence rather than a module, and flag values 64..67 add 256 to id to reach modules past
     * 255. Mirroring reflects the module's rectangle about the origin. With offsetX 5 and width 10
     * it covers x+5..x+15 unflipped, and x-15..x-5 when transform bit 1 is set. A nested sequence
     * only has its offset negated, because it applies the flip itself. Any exception skips the
     * frame.
     */
    private void drawFrame(int sequence, int index, int x, int y, int transform)
    {
        try
        {
            int base = (frameStarts[sequence] + index) * frameStride;
            int frameFlags = frameData[base + 1 + (coordOffset << 1)] & 0xff;
            int id = frameData[base] & 0xff;
            if(frameFlags >= 64 && frameFlags <= 67)
                id += 256;
            short offsetX = (short)((frameData[base + 1] & xMask) + ((frameData[base + 2] & yMask) << 8));
            short offsetY = (short)((frameData[base + 1 + coordOffset] & xMask) + ((frameData[base + 2 + coordOffset] & yMask) << 8));
            if((transform & 4) != 0)
            {
                // rotated: the offsets swap axes
                if((frameFlags & 0x10) != 0)
                {
                    if((transform & 1) != 0)
                        y -= offsetX;
                    else
                        y += offsetX;
                    if((transform & 2) != 0)
                        x -= offsetY;
                    else
                        x += offsetY;
                } else
                {
                    if((transform & 1) != 0)
                        y -= offsetX + (blockWidths[id] & 0xff);
                    else
                        y += offsetX;
                    if((transform & 2) != 0)
                        x -= offsetY + (blockHeights[id] & 0xff);
                    else
                        x += offsetY;
                }
            } else
            if((frameFlags & 0x10) != 0)
            {
                if((transform & 1) != 0)
                    x -= offsetX;
                else
                    x += offsetX;
                if((transform & 2) != 0)
                    y -= offsetY;
                else
                    y += offsetY;
            } else
            {
                if((transform & 1) != 0)
                    x -= offsetX + (blockWidths[id] & 0xff);
                else
                    x += offsetX;
                if((transform & 2) != 0)
                    y -= offsetY + (blockHeights[id] & 0xff);
                else
                    y += offsetY;
            }
            if((frameFlags & 0x10) != 0)
            {
                drawSequence(id, x, y, transform ^ frameFlags & 0xf);
            } else
            {
                drawModule(id, x, y, transform ^ frameFlags & 0xf);
            }
        }
        catch(Exception ignored)
        {
            return;
        }
    }

    /**
     * In measure mode, only grows the measured bounds. Otherwise it skips modules fully outside
     * the clip, then draws one of three ways: a region of the baked sheet, a cached Image, or
     * pixels decoded now, mirrored in place for transform bits 1 and 2, and drawn with drawRGB.
     * Exceptions are swallowed.
     */
    private void drawModule(int module, int x, int y, int transform)
    {
        try
        {
            int width = blockWidths[module] & 0xff;
            int height = blockHeights[module] & 0xff;
            if(width <= 0 || height <= 0)
                return;
            if(measureMode == 1)
            {
                if(x < measuredLeft)
                    measuredLeft = x;
                if(y < measuredTop)
                    measuredTop = y;
                if(x + width > measuredRight)
                    measuredRight = x + width;
                if(y + height > measuredBottom)
                    measuredBottom = y + height;
                return;
            }
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            if(x + width < clipX || y + height < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight)
                return;
            Image image = null;
            if((flags & 0x20000000) != 0)
            {
                // The baked sheet for the current palette is built on first use.
                if(images == null || images[currentPalette] == null)
                    buildImages(currentPalette, 0, 0, 0);
                Image sheet = images[currentPalette][0];
                switch(measureMode)
                {
                case 0:
                    // Origins are read as 0..255 within the sheet. An anchor of 0 is treated as
                    // TOP|LEFT by Graphics.
                    graphics.drawRegion(sheet, originX[module] & 0xff, originY[module] & 0xff, width, height, transformOrder[transform & 7], x, y, 0);
                    break;
                }
                return;
            }
            // Without palette data nothing is drawn.
            if((flags & 0x1000000) == 0)
                return;
            if(images != null && images[currentPalette] != null)
                image = images[currentPalette][module];
            if(image == null)
            {
                int pixels[];
                if((pixels = decodePixels(module)) == null)
                    return;
                // Horizontal mirror: swaps column col with width - 1 - col in each row. For width
                // 5, columns 0 and 1 swap with 4 and 3, and column 2 stays.
                if((transform & 1) != 0)
                {
                    for(int row = 0; row < height; row++)
                    {
                        for(int col = 0; col < width >> 1; col++)
                        {
                            int left = row * width + col;
                            int right = (row + 1) * width - col - 1;
                            int swap = pixels[left];
                            pixels[left] = pixels[right];
                            pixels[right] = swap;
                        }

                    }

                }
                // Vertical mirror: swaps row r with row height - 1 - r, across the top half.
                if((transform & 2) != 0)
                {
                    for(int row = 0; row < height >> 1; row++)
                    {
                        for(int col = 0; col < width; col++)
                        {
                            int top = row * width + col;
                            int bottom = (height - row - 1) * width + col;
                            int swap = pixels[top];
                            pixels[top] = pixels[bottom];
                            pixels[bottom] = swap;
                        }

                    }

                }
                // clip the pixel block to the visible screen area
                int screenWidth = 208;
                int screenHeight = 208;
                // The bounds are 246x230 while GameScreen.backBuffer is non-null, and 208x208
                // otherwise.
                if(GameScreen.backBuffer != null)
                {
                    screenWidth = 246;
                    screenHeight = 230;
                }
                // start is the offset of the first visible pixel, while the scan length stays
                // width so that rows stay aligned. For x = -3, y = -2 and width 10: start = 3 + 2
                // * 10 = 23, drawWidth = 7, and drawHeight is height - 2.
                if(x < screenWidth && x + width > 0 && y < screenHeight && y + height > 0)
                {
                    int drawWidth = width;
                    int drawHeight = height;
                    int start = 0;
                    if(x <= 0)
                    {
                        start -= x;
                        drawWidth += x;
                        x = 0;
                    }
                    if(x + drawWidth >= screenWidth)
                        drawWidth = screenWidth - x;
                    if(y + drawHeight >= screenHeight)
                        drawHeight = screenHeight - y;
                    if(y <= 0)
                    {
                        start -= y * width;
                        drawHeight += y;
                        y = 0;
                    }
                    graphics.drawRGB(pixels, start, width, x, y, drawWidth, drawHeight, hasAlpha);
                }
            } else
            {
                switch(measureMode)
                {
                case 0:
                    // Transform bit 4 reaches drawRegion only through transformOrder, whose index
                    // 4 gives TRANS_ROT90.
                    if(transform != 0)
                        graphics.drawRegion(image, 0, 0, width, height, transformOrder[transform & 7], x, y, 0);
                    else
                        graphics.drawImage(image, x, y, 0);
                    break;
                }
            }
        }
        catch(Exception ignored) { }
    }

    /**
     * Reallocates only when the size changes, and notifies DataReader after each change. A size <=
     * 0 leaves the buffer null, and decodePixels then throws on pixelBuffer.length.
     */
    public static void setPixelBufferSize(int size)
    {
        if(pixelBuffer == null || pixelBuffer.length != size)
        {
            pixelBuffer = null;
            if(size > 0)
                pixelBuffer = new int[size];
            DataReader.onBufferResized();
        }
    }

    /**
     * Draws the sequence named by the index-th record of animation anim, offset by that record's x
     * and y. The record's whole flag byte is used as the transform. Exceptions are swallowed.
     */
    final void drawAnim(Graphics g, int anim, int index, int x, int y)
    {
        graphics = g;
        try
        {
            int base = (animStarts[anim] + index) * animStride;
            int sequence = animData[base] & 0xff;
            int animFlags = animData[base + 2 + (animOffset << 1)] & 0xff;
            drawSequence(sequence, x + (short)((animData[base + 2] & animXMask) + ((animData[base + 3] & animYMask) << 8)), y + (short)((animData[base + 2 + animOffset] & animXMask) + ((animData[base + 3 + animOffset] & animYMask) << 8)), 0 ^ animFlags);
        }
        catch(Exception ignored) { }
    }

    /**
     * Unpacks one module's indices into ARGB pixels, one row after another. It returns null when
     * there is no indexed data or the current palette slot is null. The result is pixelBuffer
     * unless the module is larger, in which case a fresh array gets 8 spare slots, enough for the
     * packed formats that write up to 8 pixels per byte past count. With an unknown compression
     * code the buffer is returned as it was.
     */
    private int[] decodePixels(int module)
    {
        if(pixelIndexData == null || pixelOffsets == null)
            return null;
        int width = blockWidths[module] & 0xff;
        int height = blockHeights[module] & 0xff;
        if(width * height > pixelBuffer.length)
            System.out.println("ASSERTION FAILED: ERROR: sizeX x sizeY > temp.length (moduleid " + module + " " + width + " x " + height + " = " + (width * height) + " > " + pixelBuffer.length + ") !!!");
        byte source[] = pixelIndexData;
        int offset = pixelOffsets[module];
        int pos = 0;
        int count = width * height;
        int pixels[] = pixelBuffer;
        if(count > pixelBuffer.length)
            pixels = new int[count + 8];
        int palette[];
        // Colors come from palette currentPalette, which is why buildImages switches
        // currentPalette while decoding.
        if((palette = palettes[currentPalette]) == null)
            return null;
        if(compression == 25840)
        {
            // run length in the high bits, color index in the low bits
            while(pos < count)
            {
                // A byte yields run + 1 pixels. With bitShift 4, 0x35 gives colour 5 for 4 pixels.
                int value = source[offset++] & 0xff;
                int color = palette[value & bitMask];
                int run = value >> bitShift;
                while(run-- >= 0)
                    pixels[pos++] = color;
            }

        } else
        if(compression == 10225)
        {
            // values above 127 start a run of one color
            while(pos < count)
            {
                int value;
                // For example, 0x83 followed by index 7 gives three pixels of palette[7], and 0x05
                // alone gives one pixel of palette[5]. 0x80 consumes the next byte and writes
                // nothing.
                if((value = source[offset++] & 0xff) > 127)
                {
                    int color = palette[source[offset++] & 0xff];
                    value -= 128;
                    while(value-- > 0)
                        pixels[pos++] = color;
                } else
                {
                    pixels[pos++] = palette[value];
                }
            }
        } else
        if(compression == 22258)
        {
            // values above 127 start a run of literal indices, others repeat one color
            while(pos < count)
            {
                int value;
                // For example, 0x82 followed by two index bytes gives those two pixels, and 0x04
                // followed by one index gives four pixels of that colour.
                if((value = source[offset++] & 0xff) > 127)
                {
                    value -= 128;
                    while(value-- > 0)
                        pixels[pos++] = palette[source[offset++] & 0xff];
                } else
                {
                    int color = palette[source[offset++] & 0xff];
                    while(value-- > 0)
                        pixels[pos++] = color;
                }
            }
        } else
        if(compression == 5632)
        {
            // Two 4-bit indices per byte, high nibble first. An odd pixel count writes one pixel
            // into the slack.
            while(pos < count)
            {
                pixels[pos++] = palette[source[offset] >> 4 & 0xf];
                pixels[pos++] = palette[source[offset] & 0xf];
                offset++;
            }
        } else
        if(compression == 1024)
        {
            // Four 2-bit indices per byte, most significant pair first.
            while(pos < count)
            {
                pixels[pos++] = palette[source[offset] >> 6 & 3];
                pixels[pos++] = palette[source[offset] >> 4 & 3];
                pixels[pos++] = palette[source[offset] >> 2 & 3];
                pixels[pos++] = palette[source[offset] & 3];
                offset++;
            }
        } else
        if(compression == 512)
        {
            // Eight 1-bit indices per byte, most significant bit first.
            while(pos < count)
            {
                pixels[pos++] = palette[source[offset] >> 7 & 1];
                pixels[pos++] = palette[source[offset] >> 6 & 1];
                pixels[pos++] = palette[source[offset] >> 5 & 1];
                pixels[pos++] = palette[source[offset] >> 4 & 1];
                pixels[pos++] = palette[source[offset] >> 3 & 1];
                pixels[pos++] = palette[source[offset] >> 2 & 1];
                pixels[pos++] = palette[source[offset] >> 1 & 1];
                pixels[pos++] = palette[source[offset] & 1];
                offset++;
            }
        } else
        if(compression == 22018)
        {
            // One full-byte index per pixel.
            while(pos < count)
                pixels[pos++] = palette[source[offset++] & 0xff];
        }
        return pixels;
    }

    final int getSpacing()
    {
        return spacing;
    }

    final void setSpacing(int value)
    {
        spacing = value;
    }

    final void resetSpacing()
    {
        // Half of module 0's height. A height of 12 gives 6.
        spacing = (blockHeights[0] & 0xff) >> 1;
    }

    final int getHeight()
    {
        return blockHeights[0] & 0xff;
    }

    private int getGlyphWidth(int glyph)
    {
        // glyph indexes the frame records of sequence 0. Its width is that of the module the
        // record places.
        int module = frameData[(frameStarts[0] + glyph) * frameStride] & 0xff;
        return blockWidths[module] & 0xff;
    }

    /**
     * Draws text through glyph frames of sequence 0. ^d selects palette d - '0'. | returns the pen
     * to x and moves it down a line. \001 followed by a char selects that palette, or restores the
     * saved one when the char is 255. \002 followed by a char draws that raw glyph index. Other
     * chars below space are skipped. Anchor bits follow Graphics: RIGHT 8 and HCENTER 1 shift x;
     * BOTTOM 0x20 and VCENTER 2 shift the top. An exception, such as a control code at the end of
     * the text, stops drawing.
     */
    final void drawStringAt(String text, int x, int y, int anchor)
    {
        try
        {
            boolean wasDrawing = drawing;
            drawing = true;
            // Subtracts frame 0's y offset so the glyph tops land at y.
            int top = y - (short)((frameData[0 * frameStride + 1 + coordOffset] & xMask) + ((frameData[0 * frameStride + 2 + coordOffset] & yMask) << 8));
            if((anchor & 0x2b) != 0)
            {
                measureText(text);
                if((anchor & 8) != 0)
                    x -= textWidth;
                else
                if((anchor & 1) != 0)
                    x -= textWidth >> 1;
                if((anchor & 0x20) != 0)
                    top -= textHeight;
                else
                if((anchor & 2) != 0)
                    top -= textHeight >> 1;
            }
            int penX = x;
            int penY = top;
            // drawing is set true here and stays so. On every call after the first, the palette in
            // force at entry is saved and restored at the end, undoing ^ and \001 changes.
            if(wasDrawing)
                savedPalette = currentPalette;
            int start = textStart >= 0 ? textStart : 0;
            int end = textEnd >= 0 ? textEnd : text.length();
            for(int n = start; n < end; n++)
            {
                char c;
                if((c = text.charAt(n)) == '^')
                {
                    currentPalette = text.charAt(++n) - 48;
                } else
                if(c == '|')
                {
                    penX = x;
                    penY += spacing + (blockHeights[0] & 0xff);
                } else
                {
                    int glyph;
                    if(c >= ' ')
                    {
                        glyph = mapChar(c);
                    } else
                    {
                        if(c == '\001')
                        {
                            int module;
                            if((module = text.charAt(++n) & 0xff) == 255)
                            {
                                currentPalette = savedPalette;
                                continue;
                            }
                            if(module < paletteCount)
                                currentPalette = module;
                            continue;
                        }
                        if(c != '\002')
                            continue;
                        glyph = text.charAt(++n) & 0xff;
                    }
                    drawFrame(0, glyph, penX, penY, 0);
                    // The pen advances by the module width, plus this glyph's own x offset, plus
                    // frame 0's x offset, which acts as tracking between glyphs.
                    penX += getGlyphWidth(glyph) + (short)((frameData[glyph * frameStride + 1] & xMask) + ((frameData[glyph * frameStride + 2] & yMask) << 8)) + (short)((frameData[0 * frameStride + 1] & xMask) + ((frameData[0 * frameStride + 2] & yMask) << 8));
                }
            }

            if(wasDrawing)
                currentPalette = savedPalette;
            return;
        }
        catch(Exception ignored)
        {
            return;
        }
    }

    public final int getStringWidth(String text)
    {
        measureText(text);
        return textWidth;
    }

    final int getLineHeight()
    {
        return spacing + (blockHeights[0] & 0xff);
    }

    /**
     * Width of the widest line, splitting at '\n'. Height is module 0's height, plus height +
     * spacing per extra line: height 10 and spacing 2 give 22 for "a\nb". Control chars with an
     * argument skip it. Other chars below space add nothing.
     */
    final void measureText(String text)
    {
        textWidth = 0;
        textHeight = blockHeights[0] & 0xff;
        int lineWidth = 0;
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        for(int n = start; n < end; n++)
        {
            char c;
            if((c = text.charAt(n)) == '^')
                n++;
            else
            {
                int glyph;
                if(c >= ' ')
                {
                    glyph = mapChar(c);
                } else
                {
                    if(c == '\n')
                    {
                        if(lineWidth > textWidth)
                            textWidth = lineWidth;
                        lineWidth = 0;
                        textHeight += spacing + (blockHeights[0] & 0xff);
                        continue;
                    }
                    if(c == '\001')
                    {
                        n++;
                        continue;
                    }
                    if(c != '\002')
                        continue;
                    glyph = text.charAt(++n);
                }
                lineWidth += getGlyphWidth(glyph) + (short)((frameData[glyph * frameStride + 1] & xMask) + ((frameData[glyph * frameStride + 2] & yMask) << 8)) + (short)((frameData[0 * frameStride + 1] & xMask) + ((frameData[0 * frameStride + 2] & yMask) << 8));
            }
        }

        // The last glyph added one tracking step too many, so one is removed. Glyphs 6 and 7 wide
        // with tracking 1 give 7 + 8 - 1 = 14.
        if(lineWidth > textWidth)
            textWidth = lineWidth;
        if(textWidth > 0)
            textWidth -= (short)((frameData[0 * frameStride + 1] & xMask) + ((frameData[0 * frameStride + 2] & yMask) << 8));
    }

    /**
     * Like measureText on a single line ('\n' adds nothing), except that each glyph's own x offset
     * is subtracted rather than added. textHeight is left untouched. The width is both stored in
     * textWidth and returned.
     */
    final int getFittedWidth(String text)
    {
        textWidth = 0;
        int lineWidth = 0;
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        for(int n = start; n < end; n++)
        {
            char c;
            if((c = text.charAt(n)) == '^')
                n++;
            else
            {
                int glyph;
                if(c >= ' ')
                {
                    glyph = mapChar(c);
                } else
                {
                    if(c == '\001')
                    {
                        n++;
                        continue;
                    }
                    if(c != '\002')
                        continue;
                    glyph = text.charAt(++n);
                }
                lineWidth += getGlyphWidth(glyph) - (short)((frameData[glyph * frameStride + 1] & xMask) + ((frameData[glyph * frameStride + 2] & yMask) << 8)) + (short)((frameData[0 * frameStride + 1] & xMask) + ((frameData[0 * frameStride + 2] & yMask) << 8));
            }
        }

        if(lineWidth > textWidth)
            textWidth = lineWidth;
        if(textWidth > 0)
            textWidth -= (short)((frameData[0 * frameStride + 1] & xMask) + ((frameData[0 * frameStride + 2] & yMask) << 8));
        return textWidth;
    }

    /**
     * Splits text into lineBounds, counting only module widths of glyphs. '\n' always ends a line.
     * Once the width passes maxWidth, a space breaks there, and punctuation breaks there if the
     * overflow is at most half of maxWidth. Otherwise the last earlier candidate is used. Without
     * any candidate the line keeps growing. maxWidth <= 0 splits only at '\n'.
     */
    public final void wrapText(String text, int maxWidth)
    {
        int length = text.length();
        int lineStart = 0;
        lineCount = 0;
        int lineWidth = 0;
        int breakAt = -1;
        for(int n = 0; n < length; n++)
        {
            char c = text.charAt(n);
            boolean lineEnded = false;
            if(c == '\n')
            {
                lineBounds[lineCount << 1] = (short)lineStart;
                lineBounds[(lineCount << 1) + 1] = (short)n;
                lineStart = n + 1;
                lineEnded = true;
            } else
            if(maxWidth > 0)
            {
                // Chars below space count as glyph 0's width.
                int glyph = 0;
                if(c >= ' ')
                    glyph = mapChar(c);
                lineWidth += blockWidths[frameData[glyph * frameStride] & 0xff] & 0xff;
                int overflow;
                if((overflow = (lineWidth - maxWidth)) > 0)
                {
                    if(c == '.' || c == '?' || c == '!' || c == ',')
                    {
                        if(overflow <= maxWidth >> 1)
                            breakAt = n;
                    } else
                    if(c == ' ')
                        breakAt = n;
                    // Scanning restarts just after the break. For 6-wide glyphs and maxWidth 20,
                    // "ab cd" overflows at c (24), breaks at the space at 2, and gives lines [0,2)
                    // and [3,5).
                    if(breakAt >= 0)
                    {
                        n = breakAt;
                        lineBounds[lineCount << 1] = (short)lineStart;
                        lineStart = breakAt + 1;
                        // A punctuation break keeps the mark on its line (end = breakAt + 1). A
                        // space break leaves the space out (end = breakAt).
                        if(text.charAt(breakAt) != ' ')
                            lineBounds[(lineCount << 1) + 1] = (short)lineStart;
                        else
                            lineBounds[(lineCount << 1) + 1] = (short)breakAt;
                        lineEnded = true;
                    }
                } else
                if(c == ' ' || c == '.' || c == '?' || c == '!' || c == ',')
                    breakAt = n;
            }
            if(lineEnded)
            {
                lineCount++;
                breakAt = -1;
                lineWidth = 0;
                // One leading space of the next line is skipped.
                if(lineStart < length && text.charAt(lineStart) == ' ')
                    lineStart++;
            }
        }

        // The text after the last break becomes the final line, unless it is empty.
        if(lineStart < length)
        {
            lineBounds[lineCount << 1] = (short)lineStart;
            lineBounds[(lineCount << 1) + 1] = (short)length;
            lineCount++;
        }
    }

    public final void drawWrapped(Graphics g, String text, int x, int y, int anchor, int maxWidth)
    {
        drawWrappedLines(g, text, x, y, anchor, maxWidth, true);
    }

    /**
     * With wrap false, the lineBounds and lineCount left by an earlier wrapText are reused, and
     * lineCount is kept afterwards. BOTTOM lifts the block by lineCount - 1 line heights, and
     * VCENTER by half that; 3 lines of height 12 with BOTTOM move up by 24. Each line is then
     * drawn through drawText with the same anchor, restricted to its range by textStart and
     * textEnd.
     */
    public final void drawWrappedLines(Graphics g, String text, int x, int y, int anchor, int maxWidth, boolean wrap)
    {
        if(wrap)
            wrapText(text, maxWidth);
        int lineHeight = spacing + (blockHeights[0] & 0xff);
        if((anchor & 0x20) != 0)
            y -= lineHeight * (lineCount - 1);
        else
        if((anchor & 2) != 0)
            y -= (lineHeight * (lineCount - 1)) >> 1;
        for(int n = 0; n < lineCount; n++)
        {
            textStart = lineBounds[n << 1];
            textEnd = lineBounds[(n << 1) + 1];
            drawText(g, text, x, y + n * lineHeight, anchor);
        }

        textStart = -1;
        textEnd = -1;
        if(wrap)
            lineCount = 0;
    }

    public final void drawTextBlock(Graphics g, String text, int x, int y, int anchor)
    {
        // maxWidth -1 breaks lines only at '\n'.
        drawWrapped(g, text, x, y, anchor, -1);
    }

    /**
     * Growing adds zero-filled palettes as long as palette 0. Shrinking nulls the top slots.
     * palettes has 32 slots, so count must stay within 32. Cached image rows are left as they are.
     */
    public final void setPaletteCount(int count)
    {
        if(count > paletteCount)
        {
            for(int n = 0; n < count - paletteCount; n++)
                palettes[paletteCount + n] = new int[palettes[0].length];

        } else
        if(count < paletteCount)
        {
            for(int n = 0; n < paletteCount - count; n++)
                palettes[paletteCount - 1 - n] = null;

        }
        paletteCount = count;
    }

    /**
     * Copies min(palette length, colors.length) entries into palette module, where -1 means the
     * current palette. It then clears that palette's cached images so that the next draws decode
     * with the new colours.
     */
    public final void setPalette(int colors[], int module, int secondary[])
    {
        if(module == -1)
            module = currentPalette;
        int count;
        for(int n = count = Math.min(palettes[module].length, colors.length); --n >= 0;)
            palettes[module][n] = colors[n];

        if(images != null && images[module] != null)
        {
            for(int n = 0; n < blockCount; n++)
                images[module][n] = null;

        }
        if(pendingPalette != -1)
        {
            int pending = pendingPalette;
            pendingPalette = -1;
            pendingPalette = pending;
        }
    }

    /**
     * Returns the palette array itself, so writes to it change colours without clearing cached
     * images. -1 means the current palette.
     */
    public final int[] getPalette(int module)
    {
        if(module == -1)
            module = currentPalette;
        return palettes[module];
    }

    /**
     * Indices at or above paletteCount are ignored.
     */
    final void selectPalette(int index)
    {
        if(index < paletteCount)
            currentPalette = index;
    }

    final int getPaletteIndex()
    {
        return currentPalette;
    }

    /**
     * After this, decodePixels returns null, so only modules with cached images are still drawn.
     */
    public final void releaseData()
    {
        palettes = null;
        pixelIndexData = null;
        pixelOffsets = null;
        System.gc();
    }

    public FrameSource()
    {
        spacing = 0;
    }

    /**
     * Moves the listed Latin Extended-A letters to fixed font slots 150..171 and four Latin-1
     * codes to 129..132. Any other code of 256 or more becomes 0, and codes below 256 pass
     * through. The result indexes charMap: 'Ł' (321) becomes 159 and reads charMap[159].
     */
    private int mapChar(int c)
    {
        int index = c;
        switch(c)
        {
        case 260: // '\u0104'
            index = 153;
            break;

        case 261: // '\u0105'
            index = 164;
            break;

        case 262: // '\u0106'
            index = 156;
            break;

        case 263: // '\u0107'
            index = 167;
            break;

        case 280: // '\u0118'
            index = 154;
            break;

        case 281: // '\u0119'
            index = 165;
            break;

        case 321: // 'Ł'
            index = 159;
            break;

        case 322: // 'ł'
            index = 170;
            break;

        case 323: // 'Ń'
            index = 160;
            break;

        case 324: // 'ń'
            index = 171;
            break;

        case 346: // 'Ś'
            index = 155;
            break;

        case 347: // 'ś'
            index = 166;
            break;

        case 377: // 'Ź'
            index = 157;
            break;

        case 378: // 'ź'
            index = 168;
            break;

        case 379: // 'Ż'
            index = 158;
            break;

        case 380: // 'ż'
            index = 169;
            break;

        case 350: 
            index = 151;
            break;

        case 351: 
            index = 162;
            break;

        case 286: 
            index = 150;
            break;

        case 287: 
            index = 161;
            break;

        case 304: 
            index = 152;
            break;

        case 305: 
            index = 163;
            break;
        }
        if(c == 169)
            index = 129;
        if(c == 170)
            index = 131;
        if(c == 186)
            index = 130;
        if(c == 161)
            index = 132;
        if(index >= 256)
            index = 0;
        return charMap[index] & 0xff;
    }

    /**
     * Text ranges start unrestricted (-1), and lineBounds gets room for 60 lines.
     */
    static 
    {
        textWidth = 0;
        textHeight = 0;
        textStart = -1;
        textEnd = -1;
        lineBounds = new short[120];
        lineCount = 0;
        bounds = new int[4];
        marker = new byte[1];
        marker[0] = 90;
        pixelBuffer = new int[16384];
    }
}
