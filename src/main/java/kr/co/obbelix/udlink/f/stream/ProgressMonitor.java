package kr.co.obbelix.udlink.f.stream;

import android.os.Handler;

public final class ProgressMonitor {

    /**
     * Starts a thread that posts the current position and length of the source to the target every 100 ms.
     *
     * @param inputStream The source to track.
     * @param target      The handler the messages are sent to.
     * @param messageId   The message id used for the messages.
     */
    public static void startFullReporter(Progressable inputStream, Handler target, int messageId) {
        FullProgressRunnable runnable = new FullProgressRunnable(inputStream, target, messageId);
        new Thread(runnable).start();
    }

    /**
     * Starts a thread that posts the number of bytes read since the previous message and the length of the source.
     *
     * @param inputStream
     *            The source to track.
     * @param target
     *            The handler the messages are sent to.
     * @param messageId
     *            The message id used for the messages.
     */
    public static void startDeltaReporter(Progressable inputStream, Handler target, int messageId) {
        DeltaProgressRunnable runnable = new DeltaProgressRunnable(inputStream, target, messageId);
        new Thread(runnable).start();
    }


}
