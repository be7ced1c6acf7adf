/*
 * Gives the Android media framework random-access reads of a Dropbox file, using one download
 * stream at a time. readAt skips forward on the open stream. A backward seek, or a missing stream,
 * closes the stream and starts a new download from byte 0.
 */
package kr.co.obbelix.udlink.dropbox;

import android.media.MediaDataSource;

import com.dropbox.core.v2.files.FileMetadata;

import java.io.IOException;
import java.io.InputStream;

import kr.co.obbelix.udlink.HLDS;

public class DbxMediaDataSource extends MediaDataSource {

    /**
     * Replaced by each openStream call; holds the current download.
     */
    com.dropbox.core.DbxDownloader<FileMetadata> downloader;
    private FileMetadata entry = null;
    private InputStream stream = null;
    private long position;
    /**
     * Taken from the metadata; readAt clamps every read to it.
     */
    private long size = -1;

    public DbxMediaDataSource(FileMetadata newEntry) {
        entry = newEntry;
        size = entry.getSize();
        openStream();
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
            stream.close();
        }
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public int readAt(long pos, byte[] buffer, int offset, int numBytes) throws IOException {
        int bytesRead = 0;

        if (pos >= size) {
            return -1;
        }

        if ((pos + numBytes) > size) {
            // Example: size 100, pos 95 and numBytes 10 ask for 5 bytes.
            numBytes = (int) (numBytes - ((pos + numBytes) - size));
        }

        if (stream == null || pos < position) {
            reopenStream();
            // A new download always starts at byte 0.
            position = 0;
        }
        if (stream == null) {
            // openStream logs errors instead of throwing, so a failed reopen surfaces here.
            throw new IOException("Download could not be opened: " + entry.getName());
        }
        long toSkip = pos - position;
        while (toSkip > 0) {
            long skipped = stream.skip(toSkip);
            // A zero skip before end of stream is advanced by reading a single byte.
            if (skipped <= 0) {
                if (stream.read() < 0) {
                    return -1;
                }
                skipped = 1;
            }
            toSkip -= skipped;
        }
        bytesRead = stream.read(buffer, offset, numBytes);
        position = pos + bytesRead;

        return bytesRead;
    }

    private void reopenStream() throws IOException {
        HLDS.logDebug("DbxMediaDataSource", "new InputStream " + entry.getName());
        if (stream != null) {
            stream.close();
        }
        openStream();
    }

    private void openStream() {
        // Reset first so that a failed download leaves stream null rather than pointing at the
        // closed old stream.
        stream = null;
        try {
            downloader = DbxUserClient.getClient().files().download(entry.getPathLower());
            stream = downloader.getInputStream();
        } catch (Exception e) {
            HLDS.onError(e);
        }
    }

}
