package kr.co.obbelix.udlink.f.stream;

import android.os.Handler;
import android.os.Message;

import kr.co.obbelix.udlink.HLDS;

class DeltaProgressRunnable implements Runnable {

    final Progressable inputStream;
    final Handler target;
    final int messageId;


    /**
     * Creates a task that reports how far the source advanced since the previous message.
     *
     * @param in        The source to track.
     * @param target    The handler the messages are sent to.
     * @param messageId The message id used for the messages.
     */
    DeltaProgressRunnable(Progressable in, Handler target, int messageId) {
        this.inputStream = in;
        this.target = target;
        this.messageId = messageId;
    }

    /**
     * Polls the source every 100 ms until its position reaches its length.
     *
     * @see Runnable#run()
     */
    @Override
    public void run() {
        long lastPosition = 0;
        while (inputStream.length() > inputStream.getPosition()) {
            if (lastPosition != inputStream.getPosition()) {
                long position = inputStream.getPosition();
                long delta = position - lastPosition;
                lastPosition = position;
                Message.obtain(target, messageId, (int) delta, (int) inputStream.length()).sendToTarget();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                HLDS.onError(e);
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
