/*
 * Serves random-access reads of a Drive file to the Android media framework over sequential
 * download streams. The constructor opens one stream from the file request and starts five threads
 * that each open another into a shared queue. readAt reads forward on the current stream, skipping
 * ahead as needed. A backward seek closes that stream and switches to a queued one, or opens a new
 * set when the queue is empty. close marks the source closed and closes the current and queued
 * streams, and prefetch threads that finish later drain the queue themselves.
 */
package kr.co.obbelix.udlink.cloud.drive;

import android.media.MediaDataSource;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import kr.co.obbelix.udlink.HLDS;

/**
 * A MediaDataSource representing the contents of a Drive file
 */
public class DriveMediaDataSource extends MediaDataSource {

    private File file = null;
    private Drive.Files.Get mediaRequest = null;
    private InputStream stream = null;
    /**
     * A concurrent deque because prefetch threads add to it while readAt polls and close drains
     * it.
     */
    private Deque<InputStream> prefetchedStreams = new java.util.concurrent.ConcurrentLinkedDeque<>();
    /**
     * Offset in the current stream of the next byte to be read.
     */
    private long position;
    private long size = -1;
    /**
     * Volatile so that prefetch threads see a close made on another thread.
     */
    private volatile boolean closed = false;

    public DriveMediaDataSource(File driveFile) {
        size = driveFile.getSize();
        file = driveFile;
        mediaRequest = DriveServiceHelper.getInstance().getFileRequest(driveFile);
        openStreams();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        if (stream != null) {
            stream.close();
        }
        // Close all prefetched streams
        closePrefetchedStreams();
    }

    private void closePrefetchedStreams() throws IOException {
        InputStream prefetched;
        while ((prefetched = prefetchedStreams.poll()) != null) {
            prefetched.close();
        }
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public int readAt(long pos, byte[] buffer, int offset, int numBytes) throws IOException {
        int bytesRead = 0;

        // A read that starts at or past the end reports end of stream.
        if (pos >= size) {
            return -1;
        }

        if ((pos + numBytes) > size) {
            // Example: size 100, pos 90 and numBytes 20 give 20 - (110 - 100) = 10, so only the
            // remaining bytes are requested.
            numBytes = (int) (numBytes - ((pos + numBytes) - size));
        }

        // Streams only move forward, so reading before the current offset needs a fresh stream
        // that starts at byte 0.
        if (pos < position) {
            advanceStream();
            position = 0;
        }
        // Covers a failed open in openStreams, which leaves stream null.
        if (stream == null) {
            stream = mediaRequest.executeMediaAsInputStream();
            position = 0;
        }
        // Forward reads skip ahead on the current stream until it reaches pos.
        while (position < pos) {
            long skipped = stream.skip(pos - position);
            // skip may return 0 before end of stream; reading one byte tells real progress apart
            // from end of file.
            if (skipped <= 0) {
                if (stream.read() < 0) {
                    return -1;
                }
                skipped = 1;
            }
            position += skipped;
        }
        bytesRead = stream.read(buffer, offset, numBytes);
        // read may return fewer bytes than asked for; the next call continues from pos plus the
        // bytes read.
        position = pos + bytesRead;

        return bytesRead;
    }

    private void advanceStream() throws IOException {
        HLDS.logDebug("GDMediaDataSource", "new InputStream " + file.getName());

        // Close and advance to next stream
        stream.close();
        // With an empty queue, openStreams opens a new current stream and queues five more.
        if (prefetchedStreams.size() == 0) {
            openStreams();
        }
        else {
            stream = prefetchedStreams.poll();
        }
    }

    private void openStreams() {
        try {
            stream = mediaRequest.executeMediaAsInputStream();
        } catch (IOException e) {
            stream = null;
            e.printStackTrace();
        }

        // Fetch 5 extra streams in background
        for (int i=0; i < 5; i++) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        prefetchedStreams.add(mediaRequest.executeMediaAsInputStream());
                        // Checked after the add, so a stream that arrives after close is drained
                        // rather than left open.
                        if (closed) {
                            closePrefetchedStreams();
                        }
                    } catch (IOException e) {
                        HLDS.onError(e);
                    }
                }
            }).start();
        }
    }

}
