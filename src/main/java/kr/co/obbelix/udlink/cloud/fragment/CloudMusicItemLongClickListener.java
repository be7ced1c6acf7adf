/*
 * Handles long presses on the cloud album grid by asking for confirmation before an album is
 * deleted. With a network connection it shows an alert that has the delete question as its title
 * and the album name as its message. Delete leads to CloudMusicDeleteConfirmListener and Cancel to
 * CloudMusicDeleteCancelListener. Offline, it only shows a toast.
 */
package kr.co.obbelix.udlink.cloud.fragment;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAlbumGridAdapter;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.CloudAudioAlbumInfoEntity;
import kr.co.obbelix.udlink.util.Utils;

final class CloudMusicItemLongClickListener implements AdapterView.OnItemLongClickListener {
    final CloudMusicFragment fragment;

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Without an adapter or an activity nothing is shown, but the press is still consumed
        // below.
        CloudAlbumGridAdapter adapter = CloudMusicFragment.getAdapter(fragment);
        if (adapter != null) {
            ContainerActivity activity = fragment.getContainerActivity();
            if (activity != null) {
                if (Utils.isNetworkConnected()) {
                    // The cast requires every grid item to be a CloudAudioAlbumInfoEntity.
                    CloudAudioAlbumInfoEntity item = (CloudAudioAlbumInfoEntity) adapter.getItem(position);
                    (new AlertDialog.Builder(activity))
                            .setTitle(R.string.common_delete_question)
                            .setMessage(item.getAlbumName())
                            .setPositiveButton(R.string.common_delete,
                                    new CloudMusicDeleteConfirmListener(activity, item, adapter, this, position))
                            .setNegativeButton(R.string.common_cancel,
                                    new CloudMusicDeleteCancelListener(activity)).show();
                } else {
                    Toast.makeText(activity, R.string.checkInternet, Toast.LENGTH_LONG).show();
                }
            }
        }

        // Returning true marks the long press as handled, so no item click follows it.
        return true;
    }

    CloudMusicItemLongClickListener(CloudMusicFragment fragment) {
        this.fragment = fragment;
    }
}
