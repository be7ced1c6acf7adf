/*
 * Wraps a TrackInfo for the ripper track list with selection and active flags and a precomputed
 * duration label. The constructor keeps a clone, so later changes to the caller's object do not
 * reach it. If cloning fails, info stays null but the label is still formatted.
 */
package kr.co.obbelix.udlink.ripper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kr.co.obbelix.udlink.media.TrackInfo;

public final class TrackItem {
    private @Nullable
    TrackInfo info;
    private boolean selected = false;
    private boolean active = false;

    private String duration;

    public TrackItem(@NonNull final TrackInfo i) {
        try {
            info = i.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        // Minutes are not capped at 59. For example, a playTime of 125 gives "02:05" and 3725
        // gives "62:05".
        final int minute = i.playTime / 60,
                second = (i.playTime % 60);
        duration = String.format("%02d:%02d", minute, second);
    }

    public TrackInfo getInfo() {
        return info;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isActive() {
        return active;
    }

    public String getDuration() {
        return duration;
    }
}
