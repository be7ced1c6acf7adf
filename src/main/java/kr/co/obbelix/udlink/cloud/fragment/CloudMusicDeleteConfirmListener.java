/*
 * Handles the Delete button of the album delete prompt. It starts a background thread that removes
 * the album through the repository and reloads the adapter's albums. It then posts a system UI
 * update back to the activity's UI thread.
 */
package kr.co.obbelix.udlink.cloud.fragment;

import android.content.DialogInterface;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAlbumGridAdapter;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoEntity;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.repository.CloudAudioAlbumRepository;
import kr.co.obbelix.udlink.util.Utils;

final class CloudMusicDeleteConfirmListener implements DialogInterface.OnClickListener {
    final ContainerActivity activity;
    final CloudAudioAlbumInfoEntity item;
    final CloudAlbumGridAdapter adapter;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Thread worker = new Thread(
                new Runnable() {
                    @Override
                    public final void run() {
                        // The repository is fetched with a null argument; if it comes back null,
                        // the delete is skipped but the reload below still runs.
                        CloudAudioAlbumRepository repository = CloudAudioAlbumRepository.Companion.getInstance(null);
                        if (repository != null) {
                            try {
                                repository.deleteAlbum(item);
                            } catch (Exception e) {
                                // A failed delete is reported through HLDS.onError and does not
                                // stop the reload.
                                HLDS.onError(e);
                            }
                        }

                        // This runs on the worker thread, not the UI thread.
                        adapter.loadAlbums();
                        // System UI changes must run on the UI thread, so they are posted there.
                        activity.runOnUiThread((Runnable)(new Runnable() {
                            @Override
                            public final void run() {
                                Utils.updateSystemUi(activity);
                            }
                        }));
                    }
                }
        );
        worker.start();
    }

    CloudMusicDeleteConfirmListener(ContainerActivity activity, CloudAudioAlbumInfoEntity item, CloudAlbumGridAdapter adapter, CloudMusicItemLongClickListener listener, int position) {
        this.activity = activity;
        this.item = item;
        this.adapter = adapter;
    }
}
