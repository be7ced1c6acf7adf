/*
 * Callback interface that reports an integer progress value through onProgress.
 */
package kr.co.obbelix.udlink.util;

public interface IntCallback {
    void onProgress(int progress);
}
