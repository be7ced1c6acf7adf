package kr.co.obbelix.udlink.explorer.loader;

/**
 * Outcome of InfoLoader.load(); message says why a load failed.
 */
public class LoadResult {
    public boolean success;
    public String message;

    public LoadResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
