/*
 * Callback interface that delivers a text message through onMessage.
 */
package kr.co.obbelix.udlink.util;

public interface StringCallback {
    void onMessage(String msg);
}
