package kr.co.obbelix.udlink.util;

/**
 * getInstance returns a plain com.squareup.otto.Bus, not a SharedHelper.
 */
public final class SharedHelper extends com.squareup.otto.Bus {
    private final static com.squareup.otto.Bus instance = new com.squareup.otto.Bus();

    public static com.squareup.otto.Bus getInstance() {
        return instance;
    }
}
