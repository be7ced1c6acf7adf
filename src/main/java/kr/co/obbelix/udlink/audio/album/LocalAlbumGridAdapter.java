/*
 * Builds a grid of local albums by scanning the subfolders of one directory under external
 * storage, then binds each album to a row view. The constructor calls reloadAlbums right away.
 * That method clears the list and adds one LocalAlbumInfo for each subfolder that directly holds a
 * file whose Utils.getFileType code is 500, with the folder's name, path, first artist found and
 * first embedded cover found. All scanning and metadata reading runs synchronously on the calling
 * thread. getView only reads the cached list.
 */
package kr.co.obbelix.udlink.audio.album;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.util.Utils;

public final class LocalAlbumGridAdapter extends BaseAdapter {
    private final String tag = "LocalAlbumGridAdapter";
    private final ArrayList<LocalAlbumInfo> albums = new ArrayList<>();

    public LocalAlbumGridAdapter() {
        this.reloadAlbums();
    }

    /**
     * Returns the artist of the first entry, in listFiles order, for which
     * Utils.getAudioFileArtist gives a non-null value, or null if none does. Every entry is tried,
     * not only those with code 500.
     */
    private final String findArtist(File albumDir) {
        File[] files = albumDir.listFiles();
        for (File audio : files) {
            String artist = Utils.getAudioFileArtist(audio);
            if (artist != null) {
                return artist;
            }
        }
        return null;
    }

    private final Bitmap findCover(File albumDir) {
        for (File audio : albumDir.listFiles()) {
            // A new retriever is made for each file and released in finally, even when
            // setDataSource or reading the picture throws, so one file's retriever is freed before
            // the next is tried.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            HLDS.logDebug(this.tag, audio.getAbsolutePath());
            try {
                retriever.setDataSource(audio.getAbsolutePath());
                byte[] picture = retriever.getEmbeddedPicture();
                if (picture != null) {
                    // The first embedded picture found wins. BitmapFactory returns null for bytes
                    // it can't decode, and getView shows the default image for a null cover.
                    return BitmapFactory.decodeByteArray(picture, 0, picture.length);
                }
            } catch (Exception ex) {
                // A failure on one file is reported and the loop goes on to the next file, so one
                // unreadable file doesn't end the cover search.
                HLDS.onError(ex);
            } finally {
                try {
                    retriever.release();
                } catch (Exception ex) {
                    HLDS.onError(ex);
                }
            }
        }
        return null;
    }

    public final void reloadAlbums() {
        // Clearing first makes a reload replace the list rather than append to it. No change
        // notification is sent here, so a caller reloading an attached grid must call
        // notifyDataSetChanged.
        this.albums.clear();
        String dirPathStr = Environment.getExternalStorageDirectory().toString() + HLDS.getStringById(R.string.dialog_ripper_default_directory);
        File[] albumDirs = (new File(dirPathStr)).listFiles();
        // listFiles returns null when the directory is missing or unreadable, which leaves the
        // album list empty.
        if (albumDirs != null) {
            for (File album : albumDirs) {
                if (album.isDirectory()) {
                    File[] files = album.listFiles();
                    if (files != null) {
                        // a folder counts as an album once it holds an audio file (type 500)
                        for (File audio : files) {
                            if (audio.isFile() && Utils.getFileType(audio.getName()) == 500) {
                                String artist = this.findArtist(album);
                                if (artist == null) {
                                    artist = HLDS.getStringById(R.string.player_unknown_artist);
                                }
                                Bitmap cover = this.findCover(album);
                                ArrayList<LocalAlbumInfo> albumList = this.albums;
                                String albumName = album.getName();
                                String albumPath = album.getAbsolutePath();
                                albumList.add(new LocalAlbumInfo(albumName, artist, albumPath, cover));
                                // Stopping at the first qualifying file means each folder adds at
                                // most one album, however many tracks it holds.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return this.albums.size();
    }

    @Override
    public Object getItem(int position) {
        return this.albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused when one is given. Every field is set again below, so nothing
        // from the previous position carries over.
        if (view == null) {
            view = LayoutInflater.from(parent != null ? parent.getContext() : null).inflate(R.layout.item_album_list, parent, false);
        }

        ImageView imgAlbumCover = (ImageView) view.findViewById(R.id.ivAlbumCoverImg);
        TextView tvAlbumHeader = (TextView) view.findViewById(R.id.tvAlbumName);
        TextView tvAlbumArtist = (TextView) view.findViewById(R.id.tvAlbumArtist);

        LocalAlbumInfo info = this.albums.get(position);

        tvAlbumHeader.setText(info.getAlbumName());
        tvAlbumArtist.setText(info.getArtistName());

        if (info.getCoverImg() == null) {
            imgAlbumCover.setImageResource(R.drawable.img_1920_bg_square);
        } else {
            imgAlbumCover.setImageBitmap(info.getCoverImg());
        }

        imgAlbumCover.setClipToOutline(true);
        View viewAlbumImage = view.findViewById(R.id.layoutAlbumImage);
        ((FrameLayout) viewAlbumImage).setClipToOutline(true);

        return view;
    }
}
