package kr.co.obbelix.udlink.f.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A filtered input stream which maintains a count of the number of bytes read.
 * 바이트를 읽은 횟수를 유지하는 입력 스트림의 필터링된 구현.
 */
public final class CountingInputStream extends FilterInputStream implements Progressable {

    private final long totalLength;
    private long count = 0;
    private long markedCount = 0;


    /**
     * Creates a CountingInputStream which wraps the provided stream and reports the given total length.
     */
    public CountingInputStream(InputStream in, long totalLength) {
        super(in);
        this.totalLength = totalLength;
    }


    /**
     * Returns the number of bytes read.
     *
     * @return The number of bytes read
     */
    @Override
    public synchronized long getPosition() {
        return count;
    }

    @Override
    public long length() {
        return totalLength;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        markedCount = count;
    }

    /**
     * Increments the number of bytes read since instantiation.
     */
    @Override
    public synchronized int read() throws IOException {
        int result = super.read();
        if (result >= 0) {
            count++;
        }
        return result;
    }


    /**
     * Increments the number of read bytes by the count of bytes read.
     *
     * @see java.io.FilterInputStream#read(byte[], int, int)
     */
    @Override
    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
        int result = super.read(buffer, offset, length);
        if (result > 0) {
            count += result;
        }
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @throws IOException if marking is not supported
     */
    @Override
    public synchronized void reset() throws IOException {
        if (!markSupported()) {
            throw new IOException("Mark not supported.");
        }
        super.reset();
        count = markedCount;
    }

    /**
     * Increments the number of read skipped bytes.
     */
    @Override
    public synchronized long skip(long skip) throws IOException {
        long result = super.skip(skip);
        if (result > 0) {
            count += result;
        }
        return result;
    }

}
