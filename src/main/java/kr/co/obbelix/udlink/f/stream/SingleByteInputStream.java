package kr.co.obbelix.udlink.f.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream which overrides the parent's <code>read()</code> implementation.
 *
 */
public abstract class SingleByteInputStream extends InputStream {

    /**
     * {@inheritDoc}
     *
     * @see InputStream#read()
     */
    @Override
    public int read() throws IOException {
        byte[] bytes = new byte[1];
        if (read(bytes) < 0) {
            return -1;
        }
        return (bytes[0] & 0x00FF);
    }

}
