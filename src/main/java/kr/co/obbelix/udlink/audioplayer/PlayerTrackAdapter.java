/*
 * Lists the player's tracks and marks the one at playingIndex, which gets full-opacity text, the
 * selected background and, unless still loading, the equalizer; other rows are drawn at half
 * opacity. getView keeps the playing row's EqualizerView, and setPlayingIndex, startEqualizer and
 * stopEqualizer act on whichever view was stored last. playingIndex starts at 0, so the first row
 * is marked until another index is set.
 */
package kr.co.obbelix.udlink.audioplayer;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.ui.EqualizerView;
import kr.co.obbelix.udlink.util.Utils;

public final class PlayerTrackAdapter extends BaseAdapter {
	private final String tag = "MediaFilePlayerAdapter";
	private int playingIndex;
	private EqualizerView equalizerView;
	private ArrayList<MediaFileItem> mediaFileList = new ArrayList<>();

	/**
	 * Stops the current animation and requests a rebind, then restarts the animation 300 ms later.
	 * The restart uses whatever view getView has stored by then, not the one stopped here. new
	 * Handler() needs a thread with a Looper, such as the UI thread.
	 */
	public final void setPlayingIndex(int index) {
		EqualizerView view = this.equalizerView;
		if (view != null) {
			view.stopBarAnimation();
		}

		this.playingIndex = index;
		this.notifyDataSetChanged();
		(new Handler()).postDelayed((Runnable) (new Runnable() {
			@Override
			public final void run() {
				EqualizerView v = PlayerTrackAdapter.this.equalizerView;
				if (v != null) {
					v.startBarAnimation();
				}

			}
		}), 300L);
	}

	/**
	 * The list reference is replaced without a notification, so the caller must call
	 * notifyDataSetChanged for the list to redraw.
	 */
	public final void setTracks(ArrayList<MediaFileItem> mediaFileList) {
		this.mediaFileList = mediaFileList;
	}

	public final void startEqualizer() {
		EqualizerView view = this.equalizerView;
		if (view != null) {
			view.startBarAnimation();
		}

	}

	public final void stopEqualizer() {
		EqualizerView view = this.equalizerView;
		if (view != null) {
			view.stopBarAnimation();
		}

	}

	@Override
	public int getCount() {
		return this.mediaFileList.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mediaFileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return (long) position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View v = view;
		if (view == null) {
			v = LayoutInflater.from(parent != null ? parent.getContext() : null).inflate(R.layout.item_player_track_list, parent, false);
		}

		TextView tvTrackTitle = (TextView) v.findViewById(R.id.tvTrackTitle);
		TextView tvTrackInfo = (TextView) v.findViewById(R.id.tvTrackInfo);
		TextView tvAudioPlayTrackNumber = (TextView) v.findViewById(R.id.tvAudioPlayTrackNumber);
		EqualizerView equalizerViewItem = (EqualizerView) v.findViewById(R.id.equalizer_view);
		View selectedBg = v.findViewById(R.id.selected_bg);
		if (selectedBg != null) {
			selectedBg.setVisibility(Utils.toVisibility(position == this.playingIndex));
		}

		// Track numbers are 1-based and padded to two digits: position 0 shows "01" and position
		// 99 shows "100".
		Object[] numberArgs = new Object[] {position + 1};
		String trackNumber = String.format("%02d", Arrays.copyOf(numberArgs, numberArgs.length));
		tvAudioPlayTrackNumber.setText(trackNumber);
		MediaFileItem mfItem = this.mediaFileList.get(position);
		View progressView = v.findViewById(R.id.progress_audio_loading);
		((ProgressBar) progressView).setVisibility(Utils.toVisibility(mfItem.isLoading()));
		boolean showEqualizer = false;
		if (this.playingIndex == position && !mfItem.isLoading()) {
			showEqualizer = true;
		}

		equalizerViewItem.setVisibility(Utils.toVisibility(showEqualizer));
		tvTrackTitle.setText(mfItem.getName());
		String trackInfo = mfItem.getDuration();
		boolean hasArtist = false;
		// The artist is appended only when it is non-empty, as in "0:00 | Artist". Drive, Dropbox
		// and URL items keep the empty default artist and show the duration alone.
		if (mfItem.getArtist().length() > 0) {
			hasArtist = true;
		}

		if (hasArtist) {
			trackInfo = trackInfo + " | " + mfItem.getArtist();
		}

		tvTrackInfo.setText(trackInfo);
		if (this.playingIndex == position) {
			this.equalizerView = equalizerViewItem;
		}

		float alpha;
		if (this.playingIndex == position) {
			alpha = 1.0F;
		} else {
			alpha = 0.5F;
		}

		tvTrackTitle.setAlpha(alpha);
		tvTrackInfo.setAlpha(alpha);
		tvAudioPlayTrackNumber.setAlpha(alpha);
		return v;
	}
}
