/*
 * Displays backup progress in a dialog whose views are public fields for other code to fill in.
 * Each exit dismisses the dialog. The cancel button and the cleanup OK button or layout also run
 * the shared VoidCallback, and the cleanup cancel button does not. Both cancel buttons also cancel
 * notification 1234 through the given NotificationManager. Back is ignored for a disc backup and
 * otherwise asks for confirmation first.
 */
package kr.co.obbelix.udlink.backup.dialog;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.backup3.SourceType;
import kr.co.obbelix.udlink.dialog.ContainerDialog;
import kr.co.obbelix.udlink.util.VoidCallback;

public class BackupProgressDialog extends ContainerDialog {

    /**
     * These view fields stay null until onCreate runs on the first show(), so code that updates
     * progress must wait until then.
     */
    public TextView infoText;
    public TextView percentText;
    public TextView percentTitleText;
    public TextView burnPrepInfoText;
    public TextView fileNameText;
    public TextView filesCountText;
    public ProgressBar progressBar;
    public Button cleanupOkButton;
    public Button cleanupCancelButton;
    public View cancelButton;
    public View screenOnView;
    public LinearLayout prepareLayout;
    public LinearLayout progressLayout;
    public LinearLayout detailLayout;
    public LinearLayout cleanupLayout;
    NotificationManager notificationManager;
    ContainerActivity activity4;
    SourceType backupMode;
    /**
     * One callback serves both cancelling and finishing cleanup, so it cannot tell which exit was
     * taken.
     */
    private VoidCallback callback = null;

    public BackupProgressDialog(ContainerActivity activity, NotificationManager notificationManager, final SourceType backupMode, VoidCallback callback) {
        super(activity);
        activity4 = activity;
        this.callback = callback;
        this.notificationManager = notificationManager;
        this.backupMode = backupMode;
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_backup_progress);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is never called, so back alone never closes this dialog; for
        // SourceType.DISC it does nothing at all.
        if (backupMode != SourceType.DISC) {
            new AlertDialog.Builder(activity4).setTitle(R.string.backup_cancel).setMessage(R.string.backup_cancel_message).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming closes the progress dialog and runs the callback like the cancel
                    // button, but leaves the notification in place.
                    dismiss();
                    if (callback != null) {
                        callback.onComplete();
                    }

                }
            }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                // Choosing cancel leaves the progress dialog open and unchanged.
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        screenOnView = findViewById(R.id.dialog_backup_view_screen_on);
        cancelButton = findViewById(R.id.btnBackupCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Uses the NotificationManager passed to the constructor; if that was null, this
                // click throws.
                notificationManager.cancel(1234);
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressBarBackupProgress);
        infoText = (TextView) findViewById(R.id.tvBackupInfo);
        percentText = (TextView) findViewById(R.id.tvBackupProgressPercent);
        burnPrepInfoText = (TextView) findViewById(R.id.tvBurnPreparationInfo);
        fileNameText = (TextView) findViewById(R.id.tvBackupFileName);
        prepareLayout = (LinearLayout) findViewById(R.id.layoutBackupDialogPrepare);
        progressLayout = (LinearLayout) findViewById(R.id.layoutBackupDialogProgress);
        filesCountText = (TextView) findViewById(R.id.tvBackupFilesCount);
        percentTitleText = (TextView) findViewById(R.id.tvBackupProgressPercentTitle);
        detailLayout = (LinearLayout) findViewById(R.id.layoutBackupProgressDetailInfo);

        cleanupLayout = (LinearLayout) findViewById(R.id.layoutBurnerCleanup);

        cleanupCancelButton = (Button) findViewById(R.id.btnBurnerCleanupCancel);
        // The cleanup buttons are null-checked, so the layout may omit them; cleanupLayout below
        // is not checked and must exist.
        if (cleanupCancelButton != null) {
            cleanupCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Unlike the other exits, this one runs no callback.
                    notificationManager.cancel(1234);
                }
            });
        }

        // Shared by the cleanup OK button and the whole cleanup layout, so a tap anywhere in that
        // layout ends the dialog as OK does.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callback != null) {
                    callback.onComplete();
                }
            }
        };

        cleanupOkButton = (Button) findViewById(R.id.btnBurnerCleanupOK);
        if (cleanupOkButton != null) {
            cleanupOkButton.setOnClickListener(clickListener);
        }
        cleanupLayout.setOnClickListener(clickListener);
    }
}
