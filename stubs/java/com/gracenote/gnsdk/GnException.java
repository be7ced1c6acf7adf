/* Stand-in for the Gracenote SDK (GNSDK), which no registry serves: not app code. See GnMusicId. */
package com.gracenote.gnsdk;

public class GnException extends Exception {
    public GnException(String message) { super(message); }
}
