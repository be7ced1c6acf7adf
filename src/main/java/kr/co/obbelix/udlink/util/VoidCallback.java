/*
 * Callback interface that signals completion through onComplete, with no result.
 */
package kr.co.obbelix.udlink.util;

public interface VoidCallback {
    void onComplete();
}
