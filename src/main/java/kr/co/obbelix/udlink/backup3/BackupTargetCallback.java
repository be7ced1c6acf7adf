/*
 * Handles the second step of backup setup. It receives the source radio id picked in the source
 * dialog, stores it on the fragment, and opens a target dialog for that source. When a target is
 * picked, it stores the target id, maps it to a SourceType, shows either the pager or the source
 * child, and sets the activity's cloudFlag so that later startOrSelectTarget calls skip both
 * dialogs.
 */
package kr.co.obbelix.udlink.backup3;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.backup.dialog.BackupTargetDialog;
import kr.co.obbelix.udlink.util.IntCallback;

public final class BackupTargetCallback implements IntCallback {
    final ContainerActivity activity;
    final BackupFragment fragment;

    BackupTargetCallback(ContainerActivity activity, BackupFragment fragment)
    {
        this.activity= activity;
        this.fragment = fragment;
    }

    @Override
    public void onProgress(int s)
    {
        // The source is stored before the target dialog opens, because that dialog is built from
        // it.
        BackupFragment.setSourceId(this.fragment, s);
        (new BackupTargetDialog(activity, BackupFragment.getSourceId(fragment), new IntCallback() {
            @Override
            public void onProgress(int target)
            {
                BackupFragment.setTargetId(BackupTargetCallback.this.fragment, target);

                BackupFragment targetFragment = BackupTargetCallback.this.fragment;
                // For example, radioBackupTargetCloud maps to CLOUD, and any unmatched id maps to
                // DISC.
                SourceType type;
                switch (BackupFragment.getTargetId(targetFragment)) {
                    case R.id.radioBackupTargetCloud:
                        type = SourceType.CLOUD;
                        break;
                    case R.id.radioBackupTargetDeviceStorage:
                        type = SourceType.STORAGE;
                        break;
                    default:
                        type = SourceType.DISC;
                }
                targetFragment.backupTarget = type;

                if (BackupFragment.getViewPager(BackupTargetCallback.this.fragment) != null)
                {
                    BackupTargetCallback.this.fragment.setupPager();
                }
                else
                {
                    BackupTargetCallback.this.fragment.showSourceFragment();
                }
                // Set only after a target is chosen; dismissing the dialogs leaves cloudFlag
                // unchanged.
                BackupTargetCallback.this.activity.cloudFlag = true;
            }
        })).show();
    }
}
