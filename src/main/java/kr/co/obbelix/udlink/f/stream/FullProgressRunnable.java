package kr.co.obbelix.udlink.f.stream;

import android.os.Handler;
import android.os.Message;

import kr.co.obbelix.udlink.HLDS;

class FullProgressRunnable implements Runnable {

    final Progressable source;
    final Handler target;
    final int messageId;

    /**
     * Creates a task that reports the position of the source every 100 ms until it reaches its length.
     *
     * @param source    The source to track.
     * @param target    The handler the messages are sent to.
     * @param messageId The message to post along with data to the target.
     */
    FullProgressRunnable(Progressable source, Handler target, int messageId) {
        this.source = source;
        this.target = target;
        this.messageId = messageId;
    }

    @Override
    public void run() {
        while (source.length() > source.getPosition()) {
            Message.obtain(target, messageId, (int) source.getPosition(), (int) source.length()).sendToTarget();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                HLDS.onError(ex);
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

}
