/*
 * Wraps a stream and keeps a running total of the bytes consumed through read and skip, which
 * getCount returns at any time.
 */
package se.synenia.media.reader.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads through and counts the bytes read, for download progress.
 */
public class CountingInputStream extends FilterInputStream {
    private long count = 0;

    public CountingInputStream(InputStream in) {
        super(in);
    }

    public long getCount() {
        return count;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // -1 marks the end of the stream and is not a byte, so it is not counted.
        if (b != -1) {
            count++;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = super.read(buffer, offset, length);
        // n is -1 at the end of the stream and may be 0 for a zero length, and neither adds to the
        // count.
        if (n > 0) {
            count += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes count as consumed: skip(100) that returns 40 adds 40.
        long skipped = super.skip(n);
        count += skipped;
        return skipped;
    }
}
