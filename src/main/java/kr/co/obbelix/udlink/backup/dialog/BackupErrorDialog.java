/*
 * Shows a backup error message in a dialog whose one button closes it and tells the hosting
 * ContainerActivity, through onDiscStateChanged(false), that the disc state changed. Callers set
 * the text through showError.
 */
package kr.co.obbelix.udlink.backup.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.dialog.ContainerDialog;

public class BackupErrorDialog extends ContainerDialog {

    public TextView errorText;
    ContainerActivity activity3;

    public BackupErrorDialog(ContainerActivity activity) {
        super(activity);
        activity3 = activity;
        this.setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_backup_error);
    }

    /**
     * errorText is assigned in onCreate, which runs on the first show(), so call this only after
     * the dialog has been shown or it throws a NullPointerException.
     */
    public void showError(String errorTextString) {
        errorText.setText(errorTextString);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        super.onCreate(savedInstanceState);

        Button btnBackupErrorCancel = (Button) findViewById(R.id.btnBackupErrorCancel);
        btnBackupErrorCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The activity is notified after dismiss, so it reacts with the dialog already
                // closing.
                activity3.onDiscStateChanged(false);
            }
        });

        errorText = (TextView) findViewById(R.id.tvBackupErrorInfo);

        TextView tvBackupProgressPercent = (TextView) findViewById(R.id.tvBackupProgressPercent);

        LinearLayout layoutBackupErrorDialog = (LinearLayout) findViewById(R.id.layoutBackupErrorDialog);
    }
}
