/*
 * Upload content for the Google HTTP client that hands over a caller-supplied stream with a fixed
 * content type and declared length.
 */
package kr.co.obbelix.udlink.cloud.drive;

import java.io.InputStream;

class DriveInputStreamContent extends com.google.api.client.http.AbstractInputStreamContent {

    InputStream inputStream;

    /**
     * Byte count reported by getLength; it is not checked against the stream.
     */
    long length;

    public DriveInputStreamContent(String type, InputStream inputStream, long length) {
        super(type);
        this.inputStream = inputStream;
        this.length = length;

    }

    @Override
    public boolean retrySupported() {
        // The stream can be read only once, so the client must not replay it on a retry.
        return false;
    }

    @Override
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public long getLength() {
        return length;
    }

}
