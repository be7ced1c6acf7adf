/*
 * Callback interface that delivers an untyped result object through onResult.
 */
package kr.co.obbelix.udlink.util;

public interface ObjectCallback {
    void onResult(Object object);
}
