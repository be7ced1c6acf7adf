/* Stand-in for the Gracenote SDK (GNSDK), which no registry serves: not app code. See GnMusicId. */
package com.gracenote.gnsdk;

public class GnTitle {
    private final String text;

    GnTitle(String text) { this.text = text == null ? "" : text; }

    public String display() { return text; }
}
