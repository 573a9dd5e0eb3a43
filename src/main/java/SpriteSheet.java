/*
 * Parses a packed little-endian sprite description into parallel arrays and draws from it. Drawing
 * goes part record → frame group → frame record → piece: each level adds its offsets and XORs its
 * flip bits. Each piece is drawn from a cached Image or by decoding its pixels straight into a
 * 4444 buffer; buildImages makes those Images by encoding each piece as an indexed PNG in a shared
 * static buffer. The same group data measures and draws bitmap-font text and can composite palette
 * indices into a caller's byte canvas. Scratch buffers and results are static and shared by every
 * instance, so calls must not overlap.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet
{

    /**
     * Feature bits read by load and the drawing code: 2 adds per-piece anchors, 0x1000 means the
     * per-sequence extra block is absent, 0x1000000 adds palettes and pixel data, 0x2000000 adds
     * precomputed PNG checksums, and 0x20000000 means a single embedded PNG per palette.
     */
    int flags;

    // Tile graphics data
    static short[] pixelBuffer;
    /**
     * Static scratch rectangles as {left, top, right, bottom}, shared by all instances.
     */
    static int[] tmpBoundsA = new int[4];
    /**
     * Filled by getFrameWidth and getFrameHeight, so a caller that reads them must finish before
     * the next such call.
     */
    static int[] tmpBoundsB = new int[4];
    /**
     * Holds one decoded piece as palette indices; decodePixelIndices, renderPart and overlayPixels
     * all pass it along, and mirrorRows flips it in place.
     */
    static byte[] rowBuffer = new byte[4096];

    // Frames
    int frameCount;
    /**
     * Per-piece arrays indexed by piece number; anchorX and anchorY exist only when flag 2 is set,
     * and a width byte of -1 (read as 255) marks a piece with no pixels whose height stays 0.
     */
    byte anchorX[], anchorY[], widths[], heights[];
    /**
     * Start of each piece's compressed bytes inside pixelData, read unsigned, so offsets reach at
     * most 65535.
     */
    short pixelOffsets[];

    // Sequences
    byte[] boundsCache;
    /**
     * One byte per frame group: 1 once boundsCache holds that group's box, which is stored as four
     * signed bytes at group*4.
     */
    byte[] boundsCached;
    /**
     * Number of 4-byte frame records in each group, read unsigned.
     */
    byte frameCounts[];
    /**
     * Index of each group's first record in frameRecords, counted in records rather than bytes.
     */
    short frameStarts[];

    // Parts
    byte[] frameRecords;
    /**
     * Per part group, the number of 5-byte part records and, below, the index of the first one.
     */
    byte[] partCounts;
    short partStarts[];
    /**
     * Five bytes per part record: byte 0 is a frame group, bytes 2 and 3 are signed x and y
     * offsets, and the low 4 bits of byte 4 are flip bits; byte 1 is not read here.
     */
    byte[] partRecords;

    // Pixel data
    byte[] pixelData;

    // Image Data
    int[][] palettes;
    /**
     * currentPalette selects the palette and Image row that decoding and drawing use; buildImages
     * switches it only while it encodes.
     */
    int paletteCount, currentPalette;
    /**
     * Chosen pixel coding; decodePixels and decodePixelIndices handle only the two values they
     * test for and leave their output buffer untouched for any other.
     */
    short encoding;
    /**
     * Set only for one encoding value: paletteBits is the number of bits needed to hold index
     * palsize-1, and paletteMask is that many low bits.
     */
    int paletteMask, paletteBits;
    /**
     * images[palette][piece]; in embedded-PNG mode each palette row holds a single Image shared by
     * every piece.
     */
    Image[][] images;
    /**
     * When true, buildImages skips pixel decoding and asks encodePng to rewrite only the PLTE
     * chunk of the PNG already held in tmpBuffer.
     */
    static boolean useDefaultPalette;

    // Precomputed PNG chunk checksums
    int frameOffsetsA[], frameOffsetsB[], frameChecksums[];
    /**
     * Read by encodePng in place of computing CRCs and Adler sums; the A and B offset arrays are
     * indexed by palette, and the three frame arrays by piece.
     */
    int frameAdlerA[], frameAdlerB[];

    // Text rendering state
    static int textWidth, textHeight, charCount;
    /**
     * Output of measureText for at most 160 visible glyphs: each glyph's frame group and its pen
     * position relative to the text origin.
     */
    static byte charIndex[] = new byte[160];
    static int charX[] = new int[160];
    static int charY[] = new int[160];
    /**
     * Maps an upper-cased character code to a frame group; it must reach index 164 and the shifted
     * Cyrillic codes 513 to 559, because only the last branch in measureText checks its length.
     */
    short glyphIndex[];
    /**
     * Read by the text code: [0] is added after every glyph, [1] is the gap between lines, [2] is
     * the line height and [3] is the width of a space.
     */
    short textMetrics[];
    /**
     * Set to the current line's span while drawMultilineText draws it, and reset to -1 afterwards.
     */
    static int lineStart = -1;
    static int lineEnd = -1;
    /**
     * When not -1, measureText uses this width for every glyph instead of measuring the glyph's
     * frame group.
     */
    static int fixedCharWidth = -1;

    // PNG encoder
    static byte[] tmpBuffer;
    /**
     * outputPos is the write cursor in tmpBuffer and, after a full encode, the PNG's length;
     * dataStart marks the current chunk's tag, where its CRC starts.
     */
    static int outputPos, dataStart;
    protected static final byte pngSignature[] = {-119, 80, 78, 71, 13, 10, 26, 10};
    protected static final byte tagIhdr[] = {73, 72, 68, 82};
    protected static final byte tagPlte[] = {80, 76, 84, 69};
    protected static final byte tagTrns[] = {116, 82, 78, 83};
    protected static final byte tagIdat[] = {73, 68, 65, 84};
    /**
     * These five bytes follow width and height to complete the 13-byte IHDR body (4 + 4 + 5).
     */
    protected static final byte ihdrTail[] = {8, 3, 0, 0, 0};
    /**
     * Written last, these twelve bytes complete the file after the IDAT chunk.
     */
    protected static final byte iendTrailer[] = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * Built once, on demand, by initCrcTable.
     */
    public static int crcTable[] = null;

    // Immutable data
    static int transforms[] = {
            0, 8192, 16384, 24576, 270, 8282, 16474, 90
    };

    static
    {
        int ai[] = {
                0, 2, 1, 3
        };
    }

    /**
     * Fills a triangle with one-pixel rectangles and loops over its shorter extent. For (0,0),
     * (20,0), (10,5) the height 5 is less than the width 20, so it draws 6 row spans rather than
     * 21 columns.
     */
    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
    {
        // The first branch sorts the corners by y and fills rows; the else branch sorts by x and
        // fills columns.
        if (Math.max(Math.max(y1, y2), y3) - Math.min(Math.min(y1, y2), y3) < Math.max(Math.max(x1, x2), x3) - Math.min(Math.min(x1, x2), x3))
        {
            int x, y, prevy;
            // Three compare-and-swaps sort the corners so that y1 <= y2 <= y3.
            if (y3 < y2)
            {
                x = x2;
                x2 = x3;
                x3 = x;
                y = y2;
                y2 = y3;
                y3 = y;
            }
            if (y2 < y1)
            {
                x = x1;
                x1 = x2;
                x2 = x;
                y = y1;
                y1 = y2;
                y2 = y;
            }
            if (y3 < y2)
            {
                x = x2;
                x2 = x3;
                x3 = x;
                y = y2;
                y2 = y3;
                y3 = y;
            }
            int dy1 = y2 - y1, dy2 = y3 - y2, dy3 = y3 - y1;
            int dx1 = x2 - x1, dx2 = x3 - x2, dx3 = x3 - x1;
            // Upper half: each row runs between edge 1-2 and edge 1-3; when an edge is flat, its
            // far end's offset is used instead of dividing by zero.
            for (y = y1; y <= y2; y++)
            {
                prevy = y - y1;
                x = x1 + ((dy1 != 0) ? ((prevy * dx1) / dy1) : dx1);
                int x5 = x1 + ((dy3 != 0) ? ((prevy * dx3) / dy3) : dx3);
                int w = Math.abs(x - x5) + 1;
                g.fillRect(Math.min(x, x5), y, w, 1);
            }

            // Lower half, walking up from y3 to y2+1; the loop runs only when y3 > y2, so dy2 and
            // dy3 are positive and the divisions are safe.
            for (y = y3; y > y2; y--)
            {
                prevy = y - y3;
                int x6 = x3 + (prevy * dx2) / dy2;
                int x7 = x3 + (prevy * dx3) / dy3;
                int w = Math.abs(x6 - x7) + 1;
                g.fillRect(Math.min(x6, x7), y, w, 1);
            }
        }
        else
        {
            int x, y;
            if (x3 < x2)
            {
                x = y2;
                y2 = y3;
                y3 = x;
                y = x2;
                x2 = x3;
                x3 = y;
            }
            if (x2 < x1)
            {
                x = x1;
                x1 = x2;
                x2 = x;
                y = y1;
                y1 = y2;
                y2 = y;
            }
            if (x3 < x2)
            {
                x = x2;
                x2 = x3;
                x3 = x;
                y = y2;
                y2 = y3;
                y3 = y;
            }
            int dx1 = x2 - x1, dx2 = x3 - x2, dx3 = x3 - x1;
            int dy1 = y2 - y1, dy2 = y3 - y2, dy3 = y3 - y1;
            for (x = x1; x <= x2; x++)
            {
                int prevx = x - x1;
                y = y1 + ((dx1 != 0) ? ((prevx * dy1) / dx1) : dy1);
                int y6 = y1 + ((dx3 != 0) ? ((prevx * dy3) / dx3) : dy3);
                int h = Math.abs(y - y6) + 1;
                g.fillRect(x, Math.min(y, y6), 1, h);
            }
            for (x = x3; x > x2; x--)
            {
                int prevx = x - x3;
                int y7 = y3 + (prevx * dy2) / dx2;
                int y8 = y3 + (prevx * dy3) / dx3;
                int h = Math.abs(y7 - y8) + 1;
                g.fillRect(x, Math.min(y7, y8), 1, h);
            }
        }
    }

    /**
     * Reads the sprite data in sprb from offset sph in this order: flags, pieces, frame records,
     * frame groups, part records, part groups, then palette and pixel blocks. All multi-byte
     * values are little-endian. Any exception, such as an index past the end of truncated data, is
     * caught and ends parsing silently, leaving whatever fields were already set.
     */
    final void load(byte[] sprb, int sph)
    {
        try
        {
            // The two leading bytes are skipped unread.
            ++sph;
            ++sph;
            this.flags = sprb[sph++] & 0xff
                    | (sprb[sph++] & 0xff) << 8
                    | (sprb[sph++] & 0xff) << 16
                    | (sprb[sph++] & 0xff) << 24;
            this.frameCount = sprb[sph++] & 0xff | (sprb[sph++] & 0xff) << 8;
            if (this.frameCount > 0)
            {
                if ((this.flags & 2) != 0)
                {
                    this.anchorX = new byte[this.frameCount];
                    this.anchorY = new byte[this.frameCount];
                }
                this.widths = new byte[this.frameCount];
                this.heights = new byte[this.frameCount];
                for (int k = 0; k < this.frameCount; ++k)
                {
                    if ((this.flags & 2) != 0)
                    {
                        this.anchorX[k] = sprb[sph++];
                        this.anchorY[k] = sprb[sph++];
                    }
                    this.widths[k] = sprb[sph++];
                    // A width byte of -1 has no height byte; six bytes follow it instead, and they
                    // are skipped.
                    if (this.widths[k] != -1)
                    {
                        this.heights[k] = sprb[sph++];
                    }
                    else
                    {
                        sph += 6;
                    }
                }
            }
            int frameRecordCount = sprb[sph++] & 0xff | (sprb[sph++] & 0xff) << 8;
            if (frameRecordCount > 0)
            {
                this.frameRecords = new byte[frameRecordCount << 2];
                System.arraycopy(sprb, sph, this.frameRecords, 0, this.frameRecords.length);
                sph += this.frameRecords.length;
            }
            int seqCount = sprb[sph++] & 0xff | (sprb[sph++] & 0xff) << 8;
            if (seqCount > 0)
            {
                this.frameCounts = new byte[seqCount];
                this.frameStarts = new short[seqCount];
                for (int k = 0; k < seqCount; ++k)
                {
                    this.frameCounts[k] = sprb[sph++];
                    // A padding byte sits between the count and the 16-bit start index; the same
                    // layout is used for part groups below.
                    ++sph;
                    this.frameStarts[k] = (short) ((sprb[sph++] & 0xff) | ((sprb[sph++] & 0xff) << 8));
                }
                if ((this.flags & 0x1000) == 0)
                {
                    sph += seqCount << 2;
                }
            }
            int partRecordCount = sprb[sph++] & 0xff | (sprb[sph++] & 0xff) << 8;
            if (partRecordCount > 0)
            {
                this.partRecords = new byte[partRecordCount * 5];
                System.arraycopy(sprb, sph, this.partRecords, 0, this.partRecords.length);
                sph += this.partRecords.length;
            }
            int partCount = sprb[sph++] & 0xff | (sprb[sph++] & 0xff) << 8;
            if (partCount > 0)
            {
                this.partCounts = new byte[partCount];
                this.partStarts = new short[partCount];
                for (int k = 0; k < partCount; ++k)
                {
                    this.partCounts[k] = sprb[sph++];
                    ++sph;
                    this.partStarts[k] = (short) ((sprb[sph++] & 0xff) | ((sprb[sph++] & 0xff) << 8));
                }
            }
            // With no pieces, nothing after the part groups is read.
            if (this.frameCount <= 0)
            {
                return;
            }
            if ((this.flags & 0x1000000) != 0)
            {
                short type = (short) ((sprb[sph++] & 0xff) | ((sprb[sph++] & 0xff) << 8));
                this.paletteCount = sprb[sph++] & 0xff;
                int palsize = sprb[sph++] & 0xff;
                if (palsize == 0)
                {
                    palsize = 256;
                }
                // Room for 16 palettes is allocated, whatever paletteCount says.
                this.palettes = new int[16][];
                for (int k = 0; k < this.paletteCount; ++k)
                {
                    this.palettes[k] = new int[palsize];
                    if (type == 17476)
                    {
                        // expand 4-bit channels to 8-bit
                        for (int i = 0; i < palsize; ++i)
                        {
                            // Each 16-bit colour holds four nibbles, and each nibble is copied
                            // into both halves of its byte. For example, 0xF84C expands to
                            // 0xFF8844CC.
                            int rgb4 = (sprb[sph++] & 0xff) | ((sprb[sph++] & 0xff) << 8);
                            int r = rgb4 & 61440, g = rgb4 & 3840, b = rgb4 & 240;
                            int a = rgb4 & 15;
                            this.palettes[k][i] = (r << 16) | (r << 12)
                                    | (g << 12) | (g << 8)
                                    | (b << 8) | (b << 4)
                                    | (a << 4) | a;
                        }
                    }
                }
                this.encoding = (short) ((sprb[sph++] & 0xff) | ((sprb[sph++] & 0xff) << 8));
                if (this.encoding == 25840)
                {
                    // For example, palsize 16 gives n = 15, which takes four shifts, so
                    // paletteBits is 4 and paletteMask is 16 - 1 = 15. palsize 1 gives 0 bits and
                    // a mask of 0.
                    int n = palsize - 1;
                    this.paletteMask = 1;
                    for (this.paletteBits = 0; n != 0; this.paletteBits++)
                    {
                        n >>= 1;
                        this.paletteMask <<= 1;
                    }
                    --this.paletteMask;
                }
                if (this.frameCount > 0)
                {
                    this.pixelOffsets = new short[this.frameCount];
                    int off = 0;
                    // First pass: walks the length-prefixed entries through a separate cursor, so
                    // it only sums the offsets and leaves sph at the first entry.
                    int entrybase = sph;
                    for (int k = 0; k < this.frameCount; ++k)
                    {
                        int entrysize = (sprb[entrybase] & 0xff)
                                | ((sprb[entrybase + 1] & 0xff) << 8);
                        entrybase += 2;
                        this.pixelOffsets[k] = (short) off;
                        entrybase += entrysize;
                        off += entrysize;
                    }
                    for (int k = this.frameCount; k < this.frameCount; ++k)
                    {
                        this.pixelOffsets[k] = -1;
                    }
                    this.pixelData = new byte[off];
                    // Second pass: copies each entry's bytes to its offset in pixelData and moves
                    // sph past it.
                    for (int k = 0; k < this.frameCount; ++k)
                    {
                        int entrysize = (sprb[sph] & 0xff)
                                | ((sprb[sph + 1] & 0xff) << 8);
                        sph += 2;
                        if (this.pixelOffsets[k] != -1)
                        {
                            System.arraycopy(sprb, sph, this.pixelData, this.pixelOffsets[k] & 0xffff, entrysize);
                        }
                        sph += entrysize;
                    }
                    if ((this.flags & 0x2000000) != 0)
                    {
                        this.frameOffsetsA = new int[this.paletteCount];
                        this.frameOffsetsB = new int[this.paletteCount];
                        this.frameChecksums = new int[this.frameCount];
                        this.frameAdlerA = new int[this.frameCount];
                        this.frameAdlerB = new int[this.frameCount];
                        // The order of these five tables in the stream must match this order of
                        // reads: PLTE CRC and tRNS CRC per palette, then IHDR CRC, Adler-32 and
                        // IDAT CRC per piece.
                        for (int k = 0; k < this.paletteCount; ++k)
                        {
                            this.frameOffsetsA[k] = (sprb[sph++] & 0xff)
                                    | ((sprb[sph++] & 0xff) << 8)
                                    | ((sprb[sph++] & 0xff) << 16)
                                    | ((sprb[sph++] & 0xff) << 24);
                        }
                        for (int k = 0; k < this.paletteCount; ++k)
                        {
                            this.frameOffsetsB[k] = (sprb[sph++] & 0xff)
                                    | ((sprb[sph++] & 0xff) << 8)
                                    | ((sprb[sph++] & 0xff) << 16)
                                    | ((sprb[sph++] & 0xff) << 24);
                        }
                        for (int k = 0; k < this.frameCount; ++k)
                        {
                            this.frameChecksums[k] = (sprb[sph++] & 0xff)
                                    | ((sprb[sph++] & 0xff) << 8)
                                    | ((sprb[sph++] & 0xff) << 16)
                                    | ((sprb[sph++] & 0xff) << 24);
                        }
                        for (int k = 0; k < this.frameCount; ++k)
                        {
                            this.frameAdlerA[k] = (sprb[sph++] & 0xff)
                                    | ((sprb[sph++] & 0xff) << 8)
                                    | ((sprb[sph++] & 0xff) << 16)
                                    | ((sprb[sph++] & 0xff) << 24);
                        }
                        for (int k = 0; k < this.frameCount; ++k)
                        {
                            this.frameAdlerB[k] = (sprb[sph++] & 0xff)
                                    | ((sprb[sph++] & 0xff) << 8)
                                    | ((sprb[sph++] & 0xff) << 16)
                                    | ((sprb[sph++] & 0xff) << 24);
                        }
                    }
                }
            }
            if ((this.flags & 0x20000000) != 0)
            {
                // Embedded-PNG mode: a length-prefixed PNG file, then the palette count, the
                // colour count (0 means 256) and one PLTE-plus-tRNS body pair per palette.
                int entrysize = (sprb[sph++] & 255)
                        | ((sprb[sph++] & 255) << 8);
                int off = sph;
                this.pixelData = new byte[entrysize];
                System.arraycopy(sprb, sph, this.pixelData, 0, entrysize);
                sph += entrysize;
                this.paletteCount = sprb[sph++] & 255;
                int ncol = sprb[sph++] & 255;
                if (ncol == 0)
                {
                    ncol = 256;
                }
                // Each palette pair holds the PLTE data plus its 4-byte CRC, then the tRNS data
                // plus its CRC. For 16 colours that is 52 + 20 = 72 bytes.
                int tabsz = (ncol * 3 + 4) + (ncol + 4);
                byte[] table = new byte[this.paletteCount * tabsz];
                System.arraycopy(sprb, sph, table, 0, this.paletteCount * tabsz);
                this.images = new Image[this.paletteCount][];
                for (int k = 0; k < this.paletteCount; ++k)
                {
                    // patch the embedded PNG's PLTE and tRNS chunks with each palette
                    int plen = ncol * 3 + 4;
                    int tlen = ncol + 4;
                    // Offset 41 is the 8-byte signature, the 25-byte IHDR chunk and the PLTE
                    // length and tag, so the PLTE data starts there. The tRNS data starts after
                    // the PLTE data and CRC plus tRNS's own length and tag. sprb itself is
                    // overwritten before each palette's Image is created.
                    System.arraycopy(table, k * (plen + tlen), sprb, 41 + off, plen);
                    System.arraycopy(table, k * (plen + tlen) + plen, sprb, 41 + plen + 8 + off, tlen);
                    this.images[k] = new Image[1];
                    this.images[k][0] = Image.createImage(sprb, off, entrysize);
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Fills images[idx] for pieces srcidx to frames inclusive; frames -1 means through the last
     * piece. A quality of 0 or more copies the Image references from palette row quality, which
     * must already be built. A negative quality encodes each piece with palette idx and creates
     * Images from tmpBuffer. idx must be below paletteCount.
     */
    final void buildImages(int idx, int srcidx, int frames, int quality)
    {
        if ((this.flags & 0x20000000) != 0)
        {
            return;
        }
        if (this.frameCount == 0)
        {
            return;
        }
        if (frames == -1)
        {
            frames = this.frameCount - 1;
        }
        if (this.images == null)
        {
            this.images = new Image[this.paletteCount][];
        }
        if (this.images[idx] == null)
        {
            this.images[idx] = new Image[this.frameCount];
        }
        if (quality >= 0)
        {
            for (int k = srcidx; k <= frames; ++k)
            {
                this.images[idx][k] = this.images[quality][k];
            }
        }
        else
        {
            int backup = this.currentPalette;
            this.currentPalette = idx;
            for (int k = srcidx; k <= frames; ++k)
            {
                int width = this.widths[k] & 255;
                int height = this.heights[k] & 255;
                // This skips empty pieces as well as -1 width markers, whose height was left at 0.
                if (width > 0 && height > 0)
                {
                    byte[] pixbuf = null;
                    if (!useDefaultPalette)
                    {
                        // The pieces are decoded into the shared rowBuffer, which encodePng then
                        // reads row by row.
                        pixbuf = decodePixelIndices(k);
                    }
                    byte[] pngdat = encodePng(this.palettes[idx], useDefaultPalette, idx, pixbuf, width, height, false, k);
                    // outputPos holds the PNG length that encodePng left. When only the palette
                    // was rewritten, it is the length restored from the previous full encode.
                    this.images[idx][k] = Image.createImage(pngdat, 0, outputPos);
                }
            }
            this.currentPalette = backup;
        }
    }

    /**
     * Drops the parsing and encoding data once Images exist. It must come after the last
     * buildImages call that encodes, because that call reads palettes and pixel data; after this,
     * decodePixels returns null.
     */
    final void releaseBuffers()
    {
        this.palettes = (int[][]) null;
        this.pixelData = null;
        this.pixelOffsets = null;
        this.frameOffsetsA = null;
        this.frameChecksums = null;
        this.frameAdlerB = null;
        this.frameAdlerA = null;
        this.frameOffsetsB = null;
        tmpBuffer = null;
    }

    /**
     * Reads the count unsigned, so it ranges 0 to 255.
     */
    final int getPartCount(int seq)
    {
        return this.partCounts[seq] & 0xff;
    }

    /**
     * Measures the unoffset box of frame group frm through the shared tmpBoundsB, which makes a
     * later call overwrite the same array.
     */
    final int getFrameWidth(int frm)
    {
        computeFrameBounds(tmpBoundsB, frm, 0, 0, 0);
        return tmpBoundsB[2] - tmpBoundsB[0];
    }

    final int getFrameHeight(int frm)
    {
        computeFrameBounds(tmpBoundsB, frm, 0, 0, 0);
        return tmpBoundsB[3] - tmpBoundsB[1];
    }

    /**
     * Reads byte 1 of record frm in group seq as a signed x offset. getOffsetY below reads byte 2,
     * and the two size getters look up the piece named in byte 0.
     */
    final int getOffsetX(int seq, int frm)
    {
        int basepos = this.frameStarts[seq];
        int off = (basepos + frm) << 2;
        return this.frameRecords[off + 1];
    }

    private int getOffsetY(int seq, int frm)
    {
        int basepos = this.frameStarts[seq];
        int off = (basepos + frm) << 2;
        return this.frameRecords[off + 2];
    }

    private int getSpriteWidth(int seq, int frm)
    {
        int basepos = this.frameStarts[seq];
        int off = (basepos + frm) << 2;
        frm = this.frameRecords[off] & 0xff;
        return this.widths[frm] & 0xff;
    }

    private int getSpriteHeight(int seq, int frm)
    {
        int basepos = this.frameStarts[seq];
        int off = (basepos + frm) << 2;
        frm = this.frameRecords[off] & 0xff;
        return this.heights[frm] & 0xff;
    }

    /**
     * Gives the box of one part record: its group's cached box moved by the call offset plus the
     * record's signed offsets. The flip bits are combined with XOR and passed on.
     */
    private void computePartBounds(int bounds[], int seq, int frm, int xoff, int yoff, int flags)
    {
        int basepos = this.partStarts[seq];
        int off = (basepos + frm) * 5;
        seq = this.partRecords[off] & 255;
        frm = xoff + this.partRecords[off + 2];
        int y = yoff + this.partRecords[off + 3];
        flags = flags ^ this.partRecords[off + 4] & 0xf;
        computeFrameBounds(bounds, seq, frm, y, flags);
    }

    /**
     * Unions the boxes of every part in part group seq. Part 0 is measured before the loop, so the
     * group needs at least one part.
     */
    final void computeSequenceBounds(int[] bounds, int seq, int xoff, int yoff, int flags)
    {
        int n = 0, x, y, w, h, cx, cy;
        int count = this.partCounts[seq] & 0xff;
        computePartBounds(bounds, seq, 0, xoff, yoff, flags);
        x = bounds[0];
        y = bounds[1];
        w = bounds[2] - bounds[0];
        h = bounds[3] - bounds[1];
        // The box grows as x, y, w, h. A part that sticks out left or above moves the origin and
        // widens the box by the overhang; one that reaches further right or down stretches it.
        while (++n < count)
        {
            computePartBounds(bounds, seq, n, xoff, yoff, flags);
            cx = bounds[0];
            if (cx < x)
            {
                w += (x - cx);
                x = cx;
            }
            cy = bounds[1];
            if (cy < y)
            {
                h += (y - cy);
                y = cy;
            }
            cx = bounds[2];
            if (cx > x + w)
            {
                w = (cx - x);
            }
            cy = bounds[3];
            if (cy > y + h)
            {
                h = (cy - y);
            }
        }
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = bounds[0] + w;
        bounds[3] = bounds[1] + h;
    }

    /**
     * Returns the union of the piece boxes in frame group frm, plus xoff and yoff. The box at the
     * origin is computed on first use and cached as signed bytes, so coordinates outside -128 to
     * 127 wrap. An empty group gives an all-zero box.
     */
    final void computeFrameBounds(int[] bounds, int frm, int xoff, int yoff, int flags)
    {
        int seq, x, y, w, h, cx, cy;
        if (this.boundsCache == null)
        {
            // Allocated lazily, with one slot per frame group.
            this.boundsCache = new byte[this.frameCounts.length << 2];
            this.boundsCached = new byte[this.frameCounts.length];
            for (int i = 0; i < this.boundsCached.length; i++)
            {
                this.boundsCached[i] = 0;
            }
        }
        if (this.boundsCached[frm] == 0)
        {
            if ((seq = this.frameCounts[frm] & 255) == 0)
            {
                bounds[3] = bounds[2] = bounds[1] = bounds[0] = 0;
            }
            else
            {
                int n = 0;
                computePartBox(bounds, frm, n, 0, 0);
                x = bounds[0];
                y = bounds[1];
                w = bounds[2] - bounds[0];
                h = bounds[3] - bounds[1];
                // Example: (0,0,10,5) then (-3,2,4,12). The left edge moves to -3 and widens w to
                // 13; the bottom 12 raises h to 12. The result is (-3,0,10,12).
                while (++n < seq)
                {
                    computePartBox(bounds, frm, n, 0, 0);
                    cx = bounds[0];
                    if (cx < x)
                    {
                        w += (x - cx);
                        x = cx;
                    }
                    cy = bounds[1];
                    if (cy < y)
                    {
                        h += (y - cy);
                        y = cy;
                    }
                    cx = bounds[2];
                    if (cx > x + w)
                    {
                        w = (cx - x);
                    }
                    cy = bounds[3];
                    if (cy > y + h)
                    {
                        h = (cy - y);
                    }
                }
                bounds[0] = x;
                bounds[1] = y;
                bounds[2] = bounds[0] + w;
                bounds[3] = bounds[1] + h;
            }
            // The cache holds the box before the offset, so later calls can add any offset to it.
            this.boundsCache[(frm << 2) + 0] = (byte) (bounds[0]);
            this.boundsCache[(frm << 2) + 1] = (byte) (bounds[1]);
            this.boundsCache[(frm << 2) + 2] = (byte) (bounds[2]);
            this.boundsCache[(frm << 2) + 3] = (byte) (bounds[3]);
            this.boundsCached[frm] = 1;
            bounds[0] += xoff;
            bounds[1] += yoff;
            bounds[2] += xoff;
            bounds[3] += yoff;
        }
        else
        {
            bounds[0] = this.boundsCache[(frm << 2) + 0] + xoff;
            bounds[1] = this.boundsCache[(frm << 2) + 1] + yoff;
            bounds[2] = this.boundsCache[(frm << 2) + 2] + xoff;
            bounds[3] = this.boundsCache[(frm << 2) + 3] + yoff;
        }
    }

    private void computePartBox(int bounds[], int frm, int prt, int xoff, int yoff)
    {
        bounds[0] = getOffsetX(frm, prt) + xoff;
        bounds[1] = getOffsetY(frm, prt) + yoff;
        int cx = getSpriteWidth(frm, prt);
        int cy = getSpriteHeight(frm, prt);
        bounds[2] = bounds[0] + cx;
        bounds[3] = bounds[1] + cy;
    }

    /**
     * Draws one part record of part group seq. Flip bit 1 negates the record's x offset and bit 2
     * negates its y offset, so parts mirror around (xoff, yoff). The record's own flip bits are
     * then XORed in.
     */
    final void drawPart(Graphics g, int seq, int frm, int xoff, int yoff, int flags)
    {
        int basepos = this.partStarts[seq];
        int off = (basepos + frm) * 5;
        seq = this.partRecords[off] & 255;
        frm = (flags & 1) != 0 ? xoff - this.partRecords[off + 2]
                : xoff + this.partRecords[off + 2];
        int y = (flags & 2) != 0 ? yoff - this.partRecords[off + 3]
                : yoff + this.partRecords[off + 3];
        flags = flags ^ this.partRecords[off + 4] & 0xf;
        drawFrame(g, seq, frm, y, flags);
    }

    /**
     * Draws every frame record of group seq in order, so later records are painted over earlier
     * ones.
     */
    final void drawFrame(Graphics g, int seq, int xoff, int yoff, int flags)
    {
        int n = this.frameCounts[seq] & 255;
        for (int k = 0; k < n; ++k)
        {
            drawSubPart(g, seq, k, xoff, yoff, flags);
        }
    }

    /**
     * When flip bit 1 is set, the piece's left edge becomes xoff minus (width + offset), which
     * mirrors the piece around xoff. Example: width 10, offset 3 and xoff 100 cover 103 to 113
     * unflipped and 87 to 97 flipped. The y axis works the same way with bit 2.
     */
    private void drawSubPart(Graphics g, int seq, int part, int xoff, int yoff, int flags)
    {
        int basepos = this.frameStarts[seq];
        int off = (basepos + part) << 2;
        part = this.frameRecords[off + 3] & 0xff;
        seq = this.frameRecords[off] & 0xff;
        xoff = (flags & 1) != 0
                ? xoff - ((this.widths[seq] & 0xff) + this.frameRecords[off + 1])
                : xoff + this.frameRecords[off + 1];
        yoff = (flags & 2) != 0
                ? yoff - ((this.heights[seq] & 0xff) + this.frameRecords[off + 2])
                : yoff + this.frameRecords[off + 2];
        flags = flags ^ part & 0xf;
        drawPiece(g, seq, xoff, yoff, flags);
    }

    /**
     * Draws one piece at (xoff, yoff). It uses the piece's Image for the current palette if one
     * exists; otherwise it decodes the pixels and draws them with DirectUtils in 4444 format.
     * Either way, flip bits 0 to 7 pick an entry of transforms.
     */
    private void drawPiece(Graphics g, int frm, int xoff, int yoff, int flip)
    {
        int ax = 0, ay = 0, x, y, cx = 0, cy = 0, cw = 0, ch = 0, w = this.widths[frm] & 0xff;
        int h = this.heights[frm] & 0xff;
        // 255 is the -1 width marker from load, a piece with no pixels.
        if (w == 255)
        {
            return;
        }
        Image scaled = null;
        if ((this.flags & 0x20000000) != 0)
        {
            scaled = this.images[this.currentPalette][0];
        }
        else if (this.images != null && this.images[this.currentPalette] != null)
        {
            scaled = this.images[this.currentPalette][frm];
        }
        if (scaled == null)
        {
            short[] pix = decodePixels(frm, 0);
            if (pix == null)
            {
                return;
            }
            DirectUtils.getDirectGraphics(g).drawPixels(pix, true, 0, w, xoff, yoff, w, h, transforms[flip & 7], 4444);
            return;
        }
        // Anchored pieces are cut from a larger Image. The clip is narrowed to the piece's
        // rectangle and the Image is shifted back by the anchor, which is mirrored when flipped.
        // Example: Image width 40, piece width 10, anchorX 5, flipped: ax = 40 - 5 - 10 = 25. The
        // caller's clip is restored afterwards.
        if ((this.flags & 2) != 0)
        {
            ax = this.anchorX[frm];
            ay = this.anchorY[frm];
            x = scaled.getWidth();
            y = scaled.getHeight();
            if ((flip & 1) != 0)
            {
                ax = x - ax - w;
            }
            if ((flip & 2) != 0)
            {
                ay = y - ay - h;
            }
            cx = g.getClipX();
            cy = g.getClipY();
            cw = g.getClipWidth();
            ch = g.getClipHeight();
            g.clipRect(xoff, yoff, w, h);
            xoff -= ax;
            yoff -= ay;
        }
        DirectUtils.getDirectGraphics(g).drawImage(scaled, xoff, yoff, 0, transforms[flip & 7]);
        if ((this.flags & 2) != 0)
        {
            g.setClip(cx, cy, cw, ch);
        }
    }

    /**
     * Expands piece frm into the shared pixelBuffer from index start, converting each palette
     * entry with packColor. The buffer must hold at least start + w*h entries, plus up to three
     * more for the 2-bit coding, because the last byte always writes four pixels. Returns null
     * when the pixel data or the current palette is absent.
     */
    private short[] decodePixels(int frm, int start)
    {
        if (this.pixelData != null && this.pixelOffsets != null)
        {
            int w = this.widths[frm] & 0xff;
            int h = this.heights[frm] & 0xff;
            short[] output = pixelBuffer;
            int[] palette = this.palettes[this.currentPalette];
            if (palette == null)
            {
                return null;
            }
            byte[] buffer = this.pixelData;
            int bufpos = this.pixelOffsets[frm] & 0xffff;
            int k = start, limit = start + w * h;
            if (this.encoding == 10225)
            {
                // run-length: values above 127 are a repeat count followed by a palette index
                while (k < limit)
                {
                    // Example: bytes 0x83 0x05 write three pixels of palette[5], and a byte of
                    // 0x12 writes a single pixel of palette[18].
                    int index = buffer[bufpos++] & 0xff;
                    if (index > 127)
                    {
                        short color = packColor(palette[buffer[bufpos++] & 0xff]);
                        index -= 128;
                        while (index-- > 0)
                        {
                            output[k++] = color;
                        }
                    }
                    else
                    {
                        output[k++] = packColor(palette[index]);
                    }
                }
            }
            else if (this.encoding == 1024)
            {
                // four 2-bit palette indices per byte
                while (k < limit)
                {
                    // The high bits come first: byte 0xE4 gives indices 3, 2, 1, 0.
                    output[k++] = packColor(palette[buffer[bufpos] >> 6 & 3]);
                    output[k++] = packColor(palette[buffer[bufpos] >> 4 & 3]);
                    output[k++] = packColor(palette[buffer[bufpos] >> 2 & 3]);
                    output[k++] = packColor(palette[buffer[bufpos] & 3]);
                    bufpos++;
                }
            }
            return output;
        }
        return null;
    }

    /**
     * Lays out text[start, end) as glyph frame groups in charIndex, charX and charY. It sets
     * textWidth to the widest line without the trailing spacing, textHeight, and charCount. A
     * negative start means 0 and a negative end means the text length. Control characters other
     * than newline add nothing.
     */
    final void measureText(String text, int start, int end)
    {
        textWidth = 0;
        int width = 0, height = 0;
        int[] bounds = new int[4];
        if (start < 0)
        {
            start = 0;
        }
        if (end < 0)
        {
            end = text.length();
        }
        int k = 0;
        for (int index = start; index < end; ++index)
        {
            int c = text.charAt(index) & 0xFFFF;
            if (c == 165) // yen sign is skipped
            {
                continue;
            }
            if (c > 32)
            {
                if (c >= 97 && c <= 122) // lowercase
                {
                    c -= 32;
                }
                if (c == 8482) // trademark symbol ™
                {
                    c = 164;
                }
                else if (c == 1025 || (c >= 1040 && c <= 1071)) // uppercase cyrillic
                {
                    // Uppercase Cyrillic codes move down by 512, so 1040 looks up glyph 528.
                    c -= 512;
                }
                else if (c >= this.glyphIndex.length) // unknown characters become '?'
                {
                    c = 63;
                }
                int frm = this.glyphIndex[c] & 255;
                charX[k] = width;
                charY[k] = height;
                charIndex[k++] = (byte) frm;
                int charWidth;
                if (fixedCharWidth != -1)
                {
                    charWidth = fixedCharWidth;
                }
                else
                {
                    computeFrameBounds(bounds, frm, 0, 0, 0);
                    charWidth = bounds[2] - bounds[0];
                }
                // Example with spacing 1: glyphs of width 5 and 6 give 5+1+6+1 = 13, and the final
                // step removes the last 1, so textWidth is 12.
                width += charWidth + this.textMetrics[0];
            }
            else if (c == 10) // newline
            {
                if (width > textWidth)
                {
                    textWidth = width;
                }
                width = 0;
                height += this.textMetrics[1] + this.textMetrics[2];
            }
            else if (c == 32) // space
            {
                width += this.textMetrics[3];
            }
        }
        if (width > textWidth)
        {
            textWidth = width;
        }
        if (textWidth > 0)
        {
            textWidth -= this.textMetrics[0];
        }
        // Every newline adds one line height plus the gap; the last line adds only its height.
        textHeight = height + this.textMetrics[2];
        charCount = k;
    }

    /**
     * Measures the whole string, then aligns by flags: 8 puts xoff at the right edge, otherwise 1
     * centres it horizontally; 32 puts yoff at the bottom, otherwise 2 centres it vertically. Then
     * it draws each glyph's frame group unflipped.
     */
    final void drawText(Graphics g, String text, int xoff, int yoff, int flags)
    {
        this.measureText(text, 0, text.length());
        if ((flags & 8) != 0)
        {
            xoff -= textWidth;
        }
        else if ((flags & 1) != 0)
        {
            xoff -= textWidth >> 1;
        }
        if ((flags & 32) != 0)
        {
            yoff -= textHeight;
        }
        else if ((flags & 2) != 0)
        {
            yoff -= textHeight >> 1;
        }
        int n = 0;
        while (n < charCount)
        {
            this.drawFrame(g, charIndex[n] & 0xff, xoff + charX[n], yoff + charY[n], 0);
            ++n;
        }
    }

    /**
     * Splits text at '\n' into at most 100 lines, because indices has 100 slots. It applies
     * vertical alignment once for the whole block, then draws each line with drawText, one line
     * height plus gap apart. Example: 3 lines of height 10 with gap 2 total 34 pixels, so vertical
     * centring moves yoff up by 17.
     */
    final void drawMultilineText(Graphics g, String text, int xoff, int yoff, int flags)
    {
        int lines = 0;
        int length = text.length();
        int[] indices = new int[100];
        for (int i = 0; i < length; ++i)
        {
            if (text.charAt(i) == '\n')
            {
                indices[lines++] = i;
            }
        }
        indices[lines++] = length;
        int lineheight = this.textMetrics[2];
        int lineoffset = this.textMetrics[1];
        int totalheight = lineheight * lines + lineoffset * (lines - 1);
        if ((flags & 32) != 0)
        {
            yoff -= totalheight;
        }
        else if ((flags & 2) != 0)
        {
            yoff -= totalheight >> 1;
        }
        // Keeps bits 1, 4 and 8 and clears bits 2 and 32, because the block was already aligned
        // vertically; it then adds bit 16.
        flags = 16 | (flags & 0xd);
        for (int i = 0; i < lines; ++i)
        {
            int start = (i > 0) ? indices[i - 1] + 1 : 0;
            int l = indices[i];
            SpriteSheet.lineStart = start;
            SpriteSheet.lineEnd = l;
            drawText(g, text.substring(start, l), xoff, yoff + i * (lineheight + lineoffset), flags);
        }
        SpriteSheet.lineStart = -1;
        SpriteSheet.lineEnd = -1;
    }

    /**
     * Copies the whole array to tmpBuffer at outputPos and advances the cursor; the space is not
     * checked, so the output must fit the 4096-byte buffer.
     */
    private static void writeBytes(byte[] b)
    {
        System.arraycopy(b, 0, tmpBuffer, outputPos, b.length);
        outputPos += b.length;
    }

    /**
     * Writes big-endian, as PNG lengths and checksums require.
     */
    private static void writeInt(int i)
    {
        tmpBuffer[outputPos++] = (byte) (i >> 24 & 0xFF);
        tmpBuffer[outputPos++] = (byte) (i >> 16 & 0xFF);
        tmpBuffer[outputPos++] = (byte) (i >> 8 & 0xFF);
        tmpBuffer[outputPos++] = (byte) (i & 0xFF);
    }

    /**
     * Writes a chunk's length and tag. dataStart points at the tag, because a PNG chunk CRC covers
     * the tag and the data but not the length.
     */
    private static void writeChunk(byte[] header, int length)
    {
        writeInt(length);
        dataStart = outputPos;
        writeBytes(header);
    }

    /**
     * Table-driven CRC-32 over len bytes from off; crcTable must be built first. Passing 0 starts
     * a new checksum.
     */
    private static int crc(byte[] b, int off, int len, int crc)
    {
        int c = crc ^ -1, n = 0;
        while (n++ < len)
        {
            c = crcTable[(c ^ b[off++]) & 0xFF] ^ c >>> 8;
        }
        return c ^ -1;
    }

    /**
     * Builds the reflected CRC-32 table for polynomial 0xEDB88320 once. It returns false when the
     * table already exists.
     */
    private static boolean initCrcTable()
    {
        if (crcTable != null)
        {
            return false;
        }
        crcTable = new int[256];
        for (int n = 0; n < 256; ++n)
        {
            int c = n;
            for (int k = 8; k > 0; --k)
            {
                if ((c & 1) == 1)
                {
                    c = 0xEDB88320 ^ c >>> 1;
                }
                else
                {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
        return true;
    }

    /**
     * Adler-32 continuing from a32, which is 1 for a fresh sum: s1 sums the bytes and s2 sums the
     * running s1, both reduced modulo 65521 after each byte.
     */
    private static long adler32(long a32, byte[] b, int o, int l)
    {
        long s1 = a32 & 0xFFFF, s2 = a32 >> 16 & 0xFFFF;
        while (l-- > 0)
        {
            s1 += (b[o++] & 0xFF);
            s2 += s1;
            s1 %= 65521;
            s2 %= 65521;
        }
        return (s2 << 16 | s1);
    }

    /**
     * Builds an 8-bit indexed PNG of input (width*height palette indices) in the shared tmpBuffer.
     * It returns that buffer, and outputPos holds its length. Any checksum precomputed by load is
     * used in place of computing it, unless the useDefaultPalette argument is true, which forces
     * the IHDR, Adler and IDAT sums to be computed. When usePalette is true, only the PLTE chunk
     * is rewritten in place.
     */
    public final byte[] encodePng(int[] palette, boolean usePalette, int paletteIndex, byte[] input, int width, int height, boolean useDefaultPalette, int frame)
    {
        byte[] pngData;
        if (tmpBuffer == null)
        {
            tmpBuffer = new byte[4096];
        }
        initCrcTable();
        int tmpPos = outputPos;
        outputPos = 0;
        // 33 is the 8-byte signature plus the 25-byte IHDR chunk (4 length, 4 tag, 13 data, 4
        // CRC). This mode works only when the last full encode had a palette of the same size, so
        // that PLTE ends where the tRNS chunk begins.
        if (usePalette)
        {
            // only rewrite the PLTE chunk, which follows the signature and IHDR chunk
            outputPos = 33;
        }
        else
        {
            writeBytes(pngSignature);
            writeChunk(tagIhdr, 13);
            writeInt(width);
            writeInt(height);
            writeBytes(ihdrTail);
            int checksum = (!useDefaultPalette && this.frameChecksums != null)
                    ? this.frameChecksums[frame] : crc(tmpBuffer, dataStart, outputPos - dataStart, 0);
            writeInt(checksum);
        }
        writeChunk(tagPlte, palette.length * 3);
        for (int i = 0; i < palette.length; ++i)
        {
            int rgb = palette[i];
            tmpBuffer[outputPos++] = (byte) ((rgb & 0xFF0000) >>> 16);
            tmpBuffer[outputPos++] = (byte) ((rgb & 0xFF00) >>> 8);
            tmpBuffer[outputPos++] = (byte) (rgb & 0xFF);
        }
        int checksum = (this.frameOffsetsA != null && paletteIndex >= 0)
                ? this.frameOffsetsA[paletteIndex] : crc(tmpBuffer, dataStart, outputPos - dataStart, 0);
        writeInt(checksum);
        if (usePalette)
        {
            // Restores the previous PNG length, so callers can use outputPos as if the whole file
            // had been written.
            outputPos = tmpPos;
        }
        else
        {
            writeChunk(tagTrns, palette.length);
            for (int i = 0; i < palette.length; ++i)
            {
                int rgb = palette[i];
                // The tRNS entries take each palette entry's top byte.
                tmpBuffer[outputPos++] = (byte) ((rgb & 0xff000000) >> 24);
            }
            checksum = (this.frameOffsetsB != null && paletteIndex >= 0)
                    ? this.frameOffsetsB[paletteIndex] : crc(tmpBuffer, dataStart, outputPos - dataStart, 0);
            writeInt(checksum);
            // Each row is preceded by a zero filter byte. Example: a 16x8 piece gives size 136 and
            // an IDAT length of 147: 2 header bytes, 5 block-header bytes, the data and 4 Adler
            // bytes.
            int size = width * height + height;
            writeChunk(tagIdat, size + 11);
            // zlib header followed by a single stored deflate block
            tmpBuffer[outputPos++] = 120;
            tmpBuffer[outputPos++] = -100;
            tmpBuffer[outputPos++] = 1;
            // The stored block's length and its one's complement, both little-endian as deflate
            // requires. One stored block can carry at most 65535 bytes.
            tmpBuffer[outputPos++] = (byte) (size);
            tmpBuffer[outputPos++] = (byte) (size >>> 8);
            tmpBuffer[outputPos++] = (byte) ~size;
            tmpBuffer[outputPos++] = (byte) (~size >>> 8);
            int sp = outputPos;
            for (int y = 0; y < height; ++y)
            {
                tmpBuffer[outputPos++] = 0;
                System.arraycopy(input, y * width, tmpBuffer, outputPos, width);
                outputPos += width;
            }
            // The Adler-32 sum covers only the uncompressed rows starting at sp, not the zlib or
            // block headers.
            long asum = (!useDefaultPalette && this.frameAdlerA != null)
                    ? this.frameAdlerA[frame] : adler32(1L, tmpBuffer, sp, size);
            writeInt((int) asum);
            checksum = (this.frameAdlerB != null && !useDefaultPalette)
                    ? this.frameAdlerB[frame] : crc(tmpBuffer, dataStart, outputPos - dataStart, 0);
            writeInt(checksum);
            writeBytes(iendTrailer);
        }
        Thread.yield();
        pngData = tmpBuffer;
        return pngData;
    }

    /**
     * Decodes piece i into the shared rowBuffer as raw palette indices, using the same two codings
     * as decodePixels. The buffer must hold w*h entries plus up to three more for the 2-bit
     * coding. Returns null when pixel data is absent.
     */
    private byte[] decodePixelIndices(int i)
    {
        if (rowBuffer == null)
        {
            rowBuffer = new byte[4096];
        }
        if (this.pixelData != null && this.pixelOffsets != null)
        {
            int w = this.widths[i] & 255;
            int h = this.heights[i] & 255;
            byte[] output = rowBuffer;
            int bval;
            int pos = 0;
            byte[] buffer = this.pixelData;
            int bufpos = this.pixelOffsets[i] & 0xFFFF;
            int k = pos, limit = pos + w * h;
            byte index, inc;
            if (this.encoding == 10225)
            {
                while (k < limit)
                {
                    // As a signed byte, any value above 127 is negative. Example: 0x83 reads as
                    // -125, so inc = 3 copies of the next byte.
                    if ((index = (byte) (buffer[bufpos++] & 255)) < 0)
                    {
                        bval = (byte) (buffer[bufpos++] & 255);
                        inc = (byte) (index + 128);
                        while (inc-- > 0)
                        {
                            output[k++] = (byte) bval;
                        }
                    }
                    else
                    {
                        output[k++] = index;
                    }
                }
            }
            else if (this.encoding == 1024)
            {
                while (k < limit)
                {
                    output[k++] = (byte) (buffer[bufpos] >> 6 & 3);
                    output[k++] = (byte) (buffer[bufpos] >> 4 & 3);
                    output[k++] = (byte) (buffer[bufpos] >> 2 & 3);
                    output[k++] = (byte) (buffer[bufpos] & 3);
                    bufpos++;
                }
            }
            return output;
        }
        return null;
    }

    /**
     * Composites every frame record of group seq into a palette-index canvas of the given stride,
     * in order, so later pieces cover earlier ones.
     */
    final void renderSequence(byte[] output, int stride, int height, int seq, int xoff, int yoff)
    {
        int n = this.frameCounts[seq] & 0xff;
        for (int k = 0; k < n; k++)
        {
            renderPart(output, stride, height, seq, k, xoff, yoff);
        }
    }

    /**
     * Decodes the record's piece into rowBuffer and overlays it at the record's offset; only bit 1
     * of the record's flip bits changes the result.
     */
    private void renderPart(byte[] output, int stride, int height, int seq, int frm, int xoff, int yoff)
    {
        int basepos = this.frameStarts[seq];
        int off = (basepos + frm) << 2;
        frm = this.frameRecords[off + 3] & 0xff;
        seq = this.frameRecords[off] & 0xff;
        xoff = xoff + this.frameRecords[off + 1];
        yoff = yoff + this.frameRecords[off + 2];
        decodePixelIndices(seq);
        overlayPixels(output, stride, rowBuffer, this.widths[seq] & 0xff, this.heights[seq] & 0xff, xoff, yoff, frm);
    }

    /**
     * Copies input onto output at (xoff, yoff); index 0 counts as transparent and is skipped.
     * Writes whose index falls outside output are dropped by the catch. Flip bit 1 mirrors input
     * in place first, so the caller's buffer is changed.
     */
    private void overlayPixels(byte[] output, int stride, byte[] input, int width, int height, int xoff, int yoff, int flip)
    {
        if ((flip & 1) != 0)
        {
            mirrorRows(input, width, height);
        }
        int k = xoff, j = yoff, i = 0, l = 0,
                xlim = width + xoff, ylim = height + yoff;
        while (j < ylim)
        {
            while (k < xlim)
            {
                try
                {
                    // index 0 is transparent
                    if (input[(i * width) + l] != 0)
                    {
                        output[(j * stride) + k] = input[(i * width) + l];
                    }
                }
                catch (Exception ex)
                {
                }
                ++k;
                ++l;
            }
            ++j;
            ++i;
            k = xoff;
            l = 0;
        }
    }

    /**
     * Reverses each row of a width*height array in place; with an odd width the middle pixel stays
     * put. Example: width 5 swaps 0 with 4 and 1 with 3.
     */
    private static void mirrorRows(byte[] prot, int width, int height)
    {
        int len = width * height, k = 0, a, j, t;
        while (k < len)
        {
            for (j = 0, a = width / 2; j < a; ++j)
            {
                t = prot[k + j];
                prot[k + j] = prot[k + width - 1 - j];
                prot[k + width - 1 - j] = (byte) t;
            }
            k += width;
        }
    }

    // packs an ARGB8888 colour into ARGB4444
    private static short packColor(int c)
    {
        // Keeps the high nibble of each of the four bytes, in the same order. Example: 0xFF8844CC
        // becomes 0xF84C, the reverse of the expansion in load.
        short r = (short) ((c & 0xf0000000) >>> 16);
        short g = (short) ((c & 0xf00000) >>> 12);
        short b = (short) ((c & 0xf000) >>> 8);
        short a = (short) ((c & 0xf0) >>> 4);
        return (short) (r + g + b + a);
    }

}
