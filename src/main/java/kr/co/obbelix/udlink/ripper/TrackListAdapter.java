/*
 * Binds TrackItem entries to ripper track rows. Each row shows a two-digit track number, the
 * title, the duration with the artist, and a selection background and checkbox that appear only
 * for selected tracks. Unselected rows are dimmed. setTracks swaps the whole list and redraws.
 */
package kr.co.obbelix.udlink.ripper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.util.Utils;

public final class TrackListAdapter extends BaseAdapter {
    private ArrayList<TrackItem> tracks;

    public TrackListAdapter(@NonNull final ArrayList<TrackItem> list) {
        tracks = list;
    }

    public void setTracks(@NonNull final ArrayList<TrackItem> list) {
        tracks = list;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Object getItem(final int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, final ViewGroup parent) {
        // A recycled row is reused as is, so every field below is reset for the current track.
        if (v == null)
            v = LayoutInflater.from(parent != null ? parent.getContext() : null).inflate(R.layout.item_ripper_track_list, parent, false);

        final TrackItem item = tracks.get(position);
        v.findViewById(R.id.itemRipperSelectedBg).setVisibility(Utils.toVisibility(item.isSelected()));

        final TextView tvNo = (TextView) v.findViewById(R.id.tvAudioRipperTrackNumber);
        // Numbers are 1-based and zero-padded; for example, position 0 shows "01" and position 11
        // shows "12".
        tvNo.setText(String.format("%02d", position+1));

        final TextView tvName = (TextView) v.findViewById(R.id.tvTrackTitle);
        // A track whose clone failed has no info, so both its title and its artist are null.
        tvName.setText(item.getInfo() != null ? item.getInfo().title : null);

        final TextView tvInfo = (TextView) v.findViewById(R.id.tvTrackInfo);
        // Reads as "mm:ss | artist". When info is null, string concatenation turns the artist into
        // "null".
        tvInfo.setText(item.getDuration() + " | " + (item.getInfo() != null ? item.getInfo().artist : null));

        final CheckBox check = (CheckBox) v.findViewById(R.id.checkbox_ripper_item);
        check.setChecked(item.isSelected());
        // The checkbox is both checked and visible only for selected tracks, so it never appears
        // unchecked.
        check.setVisibility(Utils.toVisibility(item.isSelected()));

        // 선택된 것만 문자 색상을 다르게 한다.
        final float focusedAlpha = item.isSelected() ? 1 : .5f;
        tvNo.setAlpha(focusedAlpha);
        tvName.setAlpha(focusedAlpha);
        tvInfo.setAlpha(focusedAlpha);

        return v;
    }

}
