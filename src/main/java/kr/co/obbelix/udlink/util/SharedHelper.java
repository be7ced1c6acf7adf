package kr.co.obbelix.udlink.util;

/**
 * getInstance returns a plain e.e.a.b, not a SharedHelper.
 */
public final class SharedHelper extends e.e.a.b {
    private final static e.e.a.b instance = new e.e.a.b();

    public static e.e.a.b getInstance() {
        return instance;
    }
}
