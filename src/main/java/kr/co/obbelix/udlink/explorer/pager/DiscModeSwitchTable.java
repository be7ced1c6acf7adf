/*
 * Builds a lookup table indexed by DiscMode ordinal, with AUDIO_PLAY mapped to 1, BURNER to 2, and
 * every other mode left at 0.
 */
package kr.co.obbelix.udlink.explorer.pager;

import kr.co.obbelix.udlink.activity.container.DiscMode;

public final class DiscModeSwitchTable {
    public static final int[] $SwitchMap$kr$co$hlds$udlink$activity$container$DiscMode = new int[DiscMode.values().length];

    static {
        $SwitchMap$kr$co$hlds$udlink$activity$container$DiscMode[DiscMode.AUDIO_PLAY.ordinal()] = 1;
        $SwitchMap$kr$co$hlds$udlink$activity$container$DiscMode[DiscMode.BURNER.ordinal()] = 2;
    }
}
