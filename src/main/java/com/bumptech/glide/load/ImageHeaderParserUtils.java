package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Utility methods for running a list of {@link ImageHeaderParser}s.
 */
public abstract class ImageHeaderParserUtils {
    /**
     * Each parser reads through its own buffered stream opened on pfdRewinder.rewindAndGet()'s
     * descriptor. pfdRewinder.rewindAndGet() is called again once the parser finishes, so the next
     * parser and the caller see the same starting state.
     */
    public static int getOrientation(List<ImageHeaderParser> parsers,
            ParcelFileDescriptorRewinder pfdRewinder, final ArrayPool byteArrayPool)
            throws IOException {
        return getOrientationInternal(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                // Read through a fresh buffered stream opened on the rewound file descriptor.
                InputStream wrapped = null;
                try {
                    // If opening throws, wrapped stays null. The finally block then skips close
                    // but still calls pfdRewinder.rewindAndGet().
                    wrapped = new RecyclableBufferedInputStream(
                            new FileInputStream(
                                    pfdRewinder.rewindAndGet().getFileDescriptor()
                            ),
                            byteArrayPool
                    );
                    return parser.getOrientation(wrapped, byteArrayPool);
                } finally {
                    // Close failures are swallowed so they cannot replace the parser's result or
                    // its exception.
                    if (wrapped != null) {
                        //noinspection EmptyCatchBlock
                        try {
                            wrapped.close();
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                    // Rewind again once parsing is done.
                    pfdRewinder.rewindAndGet();
                }
            }
        });
    }


    /**
     * Returns the orientation reported by the first parser that knows it for the image provided by
     * the {@link InputStream}, or {@code -1} if there is no orientation data.
     *
     * @param parsers Parsers of image headers.
     * @param byteArrayPool The shared byte buffer pool used when the stream has to be buffered.
     */
    public static int getOrientation(List<ImageHeaderParser> parsers,
            InputStream is, final ArrayPool byteArrayPool)
            throws IOException {
        // A null stream gives -1 without consulting any parser.
        if (is == null) {
            return -1;
        }

        // reset() below needs mark support, so streams without it are wrapped in a pooled buffer.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // The mark limit is 5 * 1024 * 1024 = 5,242,880 bytes. If a parser reads further than
        // that, reset() may throw IOException.
        is.mark(5 /* megabytes */ * 1024 * 1024);
        final InputStream markedStream = is;
        return getOrientationInternal(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                // Rewind the stream in case any parser consumed some of the stream.
                try {
                    return parser.getOrientation(markedStream, byteArrayPool);
                } finally {
                    // The reset is in finally, so the stream returns to the mark even when a
                    // parser throws. The next parser starts from the same byte.
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * @param buffer Buffer holding the image data.
     */
    public static int getOrientation(List<ImageHeaderParser> parsers,
            final ByteBuffer buffer, final ArrayPool byteArrayPool) throws
            IOException {
        if (buffer == null) {
            return -1;
        }
        return getOrientationInternal(parsers, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser parser) throws IOException {
                // The buffer is rewound after each parser, so the next parser and the caller read
                // from the start.
                try {
                    return parser.getOrientation(buffer, byteArrayPool);
                } finally {
                    buffer.rewind();
                }
            }
        });
    }

    /**
     * A parser answers -1 when it cannot tell the orientation.
     */
    private interface OrientationReader {

        int getOrientation(ImageHeaderParser parser) throws IOException;
    }

    /**
     * The first result other than -1 wins, so list order sets priority. An empty list gives -1,
     * and an exception from one parser stops the remaining ones.
     */
    private static int getOrientationInternal(List<ImageHeaderParser> parsers,
            OrientationReader callback) throws IOException {
        int result;
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            result = callback.getOrientation(parser);
            if (result != -1) {
                return result;
            }
        }

        return -1;
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers,
            ParcelFileDescriptorRewinder pfdRewinder, final ArrayPool byteArrayPool)
            throws IOException {
        return getTypeInternal(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                // Read through a fresh buffered stream opened on the rewound file descriptor.
                InputStream wrapped = null;
                try {
                    wrapped = new RecyclableBufferedInputStream(
                            new FileInputStream(
                                    pfdRewinder.rewindAndGet().getFileDescriptor()
                            ),
                            byteArrayPool
                    );
                    return parser.getType(wrapped);
                } finally {
                    if (wrapped != null) {
                        //noinspection EmptyCatchBlock
                        try {
                            wrapped.close();
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                    // Rewind again once parsing is done.
                    pfdRewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * A null stream gives UNKNOWN without consulting any parser.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers,
            InputStream is,
            final ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        is.mark(5 /* megabytes */ * 1024 * 1024);
        final InputStream markedStream = is;
        return getTypeInternal(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                // Rewind the stream in case any parser consumed some of the stream.
                try {
                    return parser.getType(markedStream);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * @param buffer Buffer holding the image data.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers,
            final ByteBuffer buffer)  throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return getTypeInternal(parsers, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(buffer);
                } finally {
                    buffer.rewind();
                }
            }
        });
    }

    private interface TypeReader {
        ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException;
    }

    /**
     * The first type other than UNKNOWN wins, in list order. An empty list gives UNKNOWN, and an
     * exception stops the search.
     */
    private static ImageHeaderParser.ImageType getTypeInternal(List<ImageHeaderParser> parsers,
            TypeReader callback) throws IOException {
        ImageHeaderParser.ImageType result;
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            result = callback.getType(parser);
            if (result != ImageHeaderParser.ImageType.UNKNOWN) {
                return result;
            }
        }

        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
