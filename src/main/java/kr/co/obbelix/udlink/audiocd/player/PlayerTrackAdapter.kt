/*
 * Binds a list of TrackTimeInfo entries to track rows and marks the row at playingPosition as the
 * playing one: full opacity and a visible equalizer, while every other row is dimmed to half
 * opacity with its equalizer hidden. setPlaybackState changes the playing index and animation flag
 * and redraws, and getView then reapplies the marking. getView also remembers the playing row's
 * EqualizerView, so startEqualizer and stopEqualizer can drive it later without a redraw. tracks
 * is the same ArrayList the caller passed in, so clearTracks empties the caller's list too.
 */
package kr.co.obbelix.udlink.audiocd.player

import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.activity.container.ContainerActivity
import kr.co.obbelix.udlink.ui.EqualizerView
import kr.co.obbelix.udlink.util.Utils

class PlayerTrackAdapter(
    mTrackDataInAdapter: ArrayList<TrackTimeInfo>,
    private val activity: ContainerActivity?,
    private var playingPosition: Int
) : BaseAdapter() {
    /**
     * Equalizer of the row last bound as playing; null until such a row is bound, and while null
     * startEqualizer and stopEqualizer do nothing.
     */
    private var equalizerView: EqualizerView? = null
    private val tracks = mTrackDataInAdapter
    /**
     * Decides whether the playing row's equalizer starts animating when that row is bound.
     */
    private var animate = true

    fun clearTracks() {
        tracks.clear()
        notifyDataSetChanged()
    }

    fun setPlaybackState(position:Int, status:Boolean) {
        this.playingPosition = position
        this.animate = status
        notifyDataSetChanged()
    }

    fun startEqualizer() {
        equalizerView?.startBarAnimation()
    }

    fun stopEqualizer() {
        equalizerView?.stopBarAnimation()
    }

    override fun getCount(): Int {
        return tracks.size
    }

    override fun getItem(position: Int): Any {
        return tracks[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are plain positions, so they do not follow an entry after the list changes.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: android.view.ViewGroup?): View {
        var view = convertView

        if (view == null) {
            val inflater = LayoutInflater.from(parent?.context)
            view = inflater.inflate(R.layout.item_player_track_list, parent, false)
        }

        // For a position past the list end, the row is returned with whatever it showed before.
        if (position < tracks.size) {
            val title = view!!.findViewById<TextView>(R.id.tvTrackTitle)!!
            val info = view.findViewById<TextView>(R.id.tvTrackInfo)!!
            val equalizerView = view.findViewById<EqualizerView>(R.id.equalizer_view)!!
            val trackNumber = view.findViewById<TextView>(R.id.tvAudioPlayTrackNumber)!!
            val selectedBg = view.findViewById<View>(R.id.selected_bg)
            selectedBg?.visibility = Utils.toVisibility(position == playingPosition)

            // Numbers are one-based and zero-padded, e.g. position 0 gives "01" and position 11
            // gives "12".
            val pos = String.format("%02d", position + 1)
            trackNumber.text = pos

            val trackInfo = tracks[position]
            title.text = trackInfo.info.title
            // The label is recomputed on every bind and stored on the entry; it is empty when
            // there is no activity or player.
            trackInfo.label = activity?.audioCdPlayer?.formatTrackTime(position) ?: ""
            val artist = if (trackInfo.info.artist.equals(MediaStore.UNKNOWN_STRING)) HLDS.getStringById(R.string.player_unknown_artist) else trackInfo.info.artist
            info.text = "${trackInfo.label} | $artist"

            // 현재 재생 중인 트랙은 alpha 1, 아닌 트랙은 alpha 0.5
            val alpha: Float
            if (position == playingPosition) {
                alpha = 1.0f
                equalizerView.visibility = View.VISIBLE
                if (animate) {
                    equalizerView.startBarAnimation()
                }
                this.equalizerView = equalizerView
            } else {
                alpha = 0.5f
                // A recycled row may last have been the playing one, so its animation is stopped
                // explicitly before it is hidden.
                equalizerView.stopBarAnimation()
                equalizerView.visibility = View.GONE
            }

            title.alpha = alpha
            info.alpha = alpha
            trackNumber.alpha = alpha
        }

        return view
    }
}
