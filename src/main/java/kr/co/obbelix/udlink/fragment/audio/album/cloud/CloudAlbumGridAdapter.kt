/*
 * Shows cloud albums in a grid for whichever account is available: the Google account found by
 * GoogleSignIn, or otherwise Dropbox. Construction runs loadAlbums, which reads albums from
 * CloudAudioAlbumInfoRepository on a worker thread. It then replaces albumList on the main thread
 * and may notify the caller's handler. getView binds each album's name and text colour, then loads
 * its cover PNG from app storage with Glide.
 */
package kr.co.obbelix.udlink.fragment.audio.album.cloud;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.File;
import java.util.ArrayList;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.dropbox.DbxAuth;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.repository.CloudAudioAlbumRepository;

class CloudAlbumGridAdapter(private val whiteText: Boolean, private var handler: Handler) : BaseAdapter()  {

    private val TAG = "CloudAlbumGridAdapter"

    var albumList = ArrayList<CloudAudioAlbumInfoEntity>()

    init {

        loadAlbums()
    }

    private fun loadImage(ivCover: ImageView, accountId: String, file: String){

        val context = HLDS.getAppContext()
        // Throws if HLDS has no app context yet.
        val rootDir = File( File(context!!.filesDir, "cloud_album_img_root_dir"), accountId )
        val img = File( rootDir, file )
        Glide.with(ivCover)
            .load(img)
            .placeholder(R.drawable.img_1920_bg_square)
            .into(ivCover)
    }

    private fun loadAlbumCover(ivCover: ImageView, entity: CloudAudioAlbumInfoEntity){

        val account = GoogleSignIn.getLastSignedInAccount(HLDS.getAppContext())

        // Covers are keyed by album name, so the album "Live" looks for "Live.png".
        val file = entity.albumName + ".png"

        // A Google account with an id takes precedence. Dropbox's user id is used only otherwise,
        // and with neither, no image request is made.
        when {
            account != null && account.id != null -> {
                loadImage(ivCover, account.id!!, file)
            }
            else -> {
                val accountId = DbxAuth.getUserId() ?: return
                loadImage(ivCover, accountId, file)
            }
        }

    }

    fun loadAlbums() {

        // With neither account present, the list is emptied at once on the calling thread and no
        // worker thread is started.
        if( GoogleSignIn.getLastSignedInAccount(HLDS.getAppContext()) == null
            && DbxAuth.isLinked().not() )
        {
            albumList.clear()
            notifyDataSetChanged()
            return
        }

        // Each call starts a new thread, so overlapping calls can each post a result, and the last
        // post wins.
        Thread(Runnable {

            val repository = CloudAudioAlbumRepository.getInstance(handler)

            // If getInstance returns null, the list and the handler are left untouched.
            repository?.let {

                // The copy means later changes to the repository's returned list do not reach the
                // adapter.
                val albums = ArrayList(
                    it.loadAlbums()
                )

                HLDS.logDebug(TAG, "loadCloudData ${it.isSyncing()}" )

                // The sync flag is read on the worker thread and captured, so the posted block
                // uses the value seen when the albums were read.
                val syncing = it.isSyncing()
                // albumList is swapped and notified together on the main thread, so getCount and
                // getView never see a list the adapter wasn't told about.
                Handler(Looper.getMainLooper()).post {
                    albumList = albums
                    notifyDataSetChanged()

                    // Message 2000 goes out unless a sync is running and nothing was found. For
                    // example, syncing with 0 albums sends nothing, syncing with 3 albums sends
                    // it, and not syncing with 0 albums sends it.
                    if( !syncing || albumList.size != 0 ) {
                        handler.sendEmptyMessage( 2000 )
                    }
                }
            }

        }).start()
    }

    override fun getCount(): Int {
        return albumList.size
    }

    override fun getItem(p0: Int): CloudAudioAlbumInfoEntity {
        return albumList[p0]
    }

    override fun getItemId(p0: Int): Long {
        return p0.toLong()
    }

    /**
     * Reuses the recycled row when given and inflates item_album_list otherwise, without attaching
     * it to parent.
     */
    override fun getView(position: Int, cv: View?, parent: ViewGroup?): View? {
        var v = cv

        if (v == null) {
            v = LayoutInflater.from(parent?.context)
                .inflate(
                    R.layout.item_album_list,
                    parent,
                    false
                )
        }

        // Throws if the row layout lacks either id.
        val ivCover = v!!.findViewById<ImageView>( R.id.ivAlbumCoverImg )!!
        val tvAlbumTitle = v.findViewById<TextView>( R.id.tvAlbumName )!!

        val cloudAudioAlbumInfoEntity = albumList[position]

        tvAlbumTitle.text = cloudAudioAlbumInfoEntity.albumName
        // whiteText, fixed at construction, picks the white or black colour selector for every
        // row.
        tvAlbumTitle.setTextColor(
            HLDS.getColorById(
                if( whiteText ) R.color.selector_item_white
                else R.color.selector_item_black
            )
        )

        loadAlbumCover( ivCover, cloudAudioAlbumInfoEntity )

        // Clips both the cover and its frame to their outlines.
        ivCover.clipToOutline = true
        v.findViewById<FrameLayout>( R.id.layoutAlbumImage )!!.clipToOutline = true

        return v
    }
}
