/*
 * Checks how ImageHeaderParserUtils asks a list of header parsers about streams, file descriptors
 * and byte buffers: the first parser with a known orientation or type decides and later ones go
 * unasked, and every parser asked sees the input from its start. The fake parsers record the first
 * byte they read, so a proper rewind shows as a repeated 7. An empty list or null input gives -1
 * or UNKNOWN.
 */
package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeaderParsersTest {
    /**
     * The pool is passed through, but none of the fake parsers use it.
     */
    private static final ArrayPool POOL = new ArrayPool() { };

    /** Reads two bytes, records the first, answers its orientation and type. */
    static class Parser implements ImageHeaderParser {
        final int orientation;
        final ImageType type;
        /**
         * One entry per stream call on this parser, in call order.
         */
        final List<Integer> firstBytes = new ArrayList<>();

        Parser(int orientation, ImageType type) {
            this.orientation = orientation;
            this.type = type;
        }

        private void read(InputStream is) throws IOException {
            firstBytes.add(is.read());
            // Reads past the start on purpose: a parser handed the same stream without a rewind
            // would record 9 instead of 7.
            is.read();
        }

        public ImageType getType(InputStream is) throws IOException { read(is); return type; }
        /**
         * The buffer variants read nothing, so buffer calls leave firstBytes unchanged.
         */
        public ImageType getType(ByteBuffer buffer) { return type; }
        public int getOrientation(InputStream is, ArrayPool pool) throws IOException { read(is); return orientation; }
        public int getOrientation(ByteBuffer buffer, ArrayPool pool) { return orientation; }
    }

    /** A stream without mark support, so ImageHeaderParserUtils wraps it. */
    private static InputStream stream() {
        return new FilterInputStream(new ByteArrayInputStream(new byte[] {7, 8, 9})) {
            @Override
            public boolean markSupported() {
                return false;
            }
        };
    }

    @Test
    public void firstKnownOrientationAndTypeWinAndEachParserReadsFromTheStart() throws IOException {
        // none answers -1 and UNKNOWN, so six decides and later is never reached.
        Parser none = new Parser(-1, ImageType.UNKNOWN), six = new Parser(6, ImageType.PNG), later = new Parser(3, ImageType.GIF);
        List<ImageHeaderParser> parsers = Arrays.asList(none, six, later);
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, stream(), POOL));
        assertEquals(ImageType.PNG, ImageHeaderParserUtils.getType(parsers, stream(), POOL));
        // Two 7s, one from the orientation call and one from the type call, so the wrapped stream
        // started at byte 0 both times.
        assertEquals(Arrays.asList(7, 7), none.firstBytes);
        assertEquals(Arrays.asList(7, 7), six.firstBytes);
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, ByteBuffer.allocate(1), POOL));
        assertEquals(ImageType.PNG, ImageHeaderParserUtils.getType(parsers, ByteBuffer.allocate(1)));
        // Neither the stream calls nor the buffer calls got to later once six had answered.
        assertEquals(Collections.emptyList(), later.firstBytes);
    }

    /**
     * The same file read through a ParcelFileDescriptorRewinder: each parser again records 7 on
     * both calls.
     */
    @Test
    public void fileDescriptorIsRewoundForEachParser() throws IOException {
        File f = File.createTempFile("img", ".bin");
        Files.write(f.toPath(), new byte[] {7, 8, 9});
        Parser none = new Parser(-1, ImageType.UNKNOWN), six = new Parser(6, ImageType.JPEG);
        ParcelFileDescriptorRewinder rewinder = new ParcelFileDescriptorRewinder(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY));
        assertEquals(6, ImageHeaderParserUtils.getOrientation(Arrays.asList(none, six), rewinder, POOL));
        assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(Arrays.asList(none, six), rewinder, POOL));
        assertEquals(Arrays.asList(7, 7), none.firstBytes);
        assertEquals(Arrays.asList(7, 7), six.firstBytes);
    }

    /** Reads the first byte of a buffer too. */
    static class BufferParser extends Parser {
        BufferParser(int orientation, ImageType type) { super(orientation, type); }
        public ImageType getType(ByteBuffer buffer) { firstBytes.add((int) buffer.get()); return type; }
        public int getOrientation(ByteBuffer buffer, ArrayPool pool) { firstBytes.add((int) buffer.get()); return orientation; }
    }

    @Test
    public void bufferIsRewoundForEachParserAndTheCaller() throws IOException {
        BufferParser none = new BufferParser(-1, ImageType.UNKNOWN), six = new BufferParser(6, ImageType.PNG);
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] {7, 8, 9});
        assertEquals(6, ImageHeaderParserUtils.getOrientation(Arrays.asList(none, six), buffer, POOL));
        assertEquals(ImageType.PNG, ImageHeaderParserUtils.getType(Arrays.asList(none, six), buffer));
        // none read the 7 and moved the position, yet six still read 7, so the buffer was rewound
        // between parsers.
        assertEquals(Arrays.asList(7, 7), six.firstBytes);
        // Position is back at 0 after both calls, so the caller can reuse the buffer.
        assertEquals(0, buffer.position());
    }

    /**
     * No parsers, or a null stream or buffer, yields -1 for orientation and UNKNOWN for type.
     */
    @Test
    public void nothingToReadGivesNoAnswer() throws IOException {
        List<ImageHeaderParser> parsers = Collections.singletonList(new Parser(6, ImageType.PNG));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(Collections.emptyList(), stream(), POOL));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, (InputStream) null, POOL));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, (ByteBuffer) null, POOL));
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(parsers, (InputStream) null, POOL));
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(Collections.emptyList(), ByteBuffer.allocate(1)));
    }
}
