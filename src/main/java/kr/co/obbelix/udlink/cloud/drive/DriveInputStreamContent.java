package kr.co.obbelix.udlink.cloud.drive;

import java.io.InputStream;

/**
 * Hands out the same stream object on every request, so its content can be read only once.
 */
class DriveInputStreamContent extends e.d.b.a.c.b {

    InputStream inputStream;

    long length;

    public DriveInputStreamContent(String type, InputStream inputStream, long length) {
        super(type);
        this.inputStream = inputStream;
        this.length = length;

    }

    @Override
    public boolean a() {
        return false;
    }

    @Override
    public InputStream d() {
        return inputStream;
    }

    @Override
    public long getLength() {
        return length;
    }

}
