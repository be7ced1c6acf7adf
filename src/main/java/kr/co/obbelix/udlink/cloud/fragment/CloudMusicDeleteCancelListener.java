/*
 * Handles the Cancel button of the album delete prompt. It only restores the activity's system UI
 * state and leaves closing the dialog to the platform.
 */
package kr.co.obbelix.udlink.cloud.fragment;

import android.content.DialogInterface;

import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.util.Utils;

final class CloudMusicDeleteCancelListener implements DialogInterface.OnClickListener {
    final ContainerActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Utils.updateSystemUi(this.activity);
    }

    CloudMusicDeleteCancelListener(ContainerActivity activity) {
        this.activity = activity;
    }
}
