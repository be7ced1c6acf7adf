/*
 * Asks for a backup title and whether to add files, then stores the file-add choice in
 * BackupFragment2's static canBurn flag and signals the caller. The constructor sets the layout,
 * onCreate wires the OK button, and each show() refills a date-based default title and sets the
 * file-add checkbox from BackupFragment2's static space and disc state.
 */
package kr.co.obbelix.udlink.backup.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.backup3.BackupFragment2;
import kr.co.obbelix.udlink.dialog.ContainerDialog;
import kr.co.obbelix.udlink.util.VoidCallback;

public class BackupCreateDialog extends ContainerDialog {

    public EditText titleEdit;
    public CheckBox deleteCheckBox;
    private Button okButton;
    /**
     * Runs after OK dismisses the dialog; when null, OK only closes the dialog.
     */
    private VoidCallback callback = null;

    public BackupCreateDialog(ContainerActivity activity, VoidCallback callback) {
        super(activity);
        this.callback = callback;

        this.setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_backup_create);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        deleteCheckBox = (CheckBox) findViewById(R.id.checkbox_delete);

        okButton = (Button) findViewById(R.id.btnBackupCreateDialogOK);
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String title = ((EditText) findViewById(R.id.editBackupTitle)).getText().toString();
                // canBurn is written before dismiss and the callback, so the callback already sees
                // the choice made here.
                BackupFragment2.canBurn = (((CheckBox) findViewById(R.id.checkbox_file_add)).isChecked());
                BackupCreateDialog.this.dismiss();
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });

    }

    @Override
    public void show() {
        super.show();
        // Views are looked up after super.show(), which leads to onCreate on the first show, so
        // the content exists by now.
        titleEdit = (EditText) findViewById(R.id.editBackupTitle);
        Date dNow = new Date(System.currentTimeMillis());
        // MMddyy gives a two-digit month, day and year, so the default title is UDLINK_ followed
        // by six digits.
        SimpleDateFormat localedateformat = new SimpleDateFormat("MMddyy");
        String mDate = localedateformat.format(dNow);

        titleEdit.setText("UDLINK_" + mDate);
        titleEdit.requestFocus();

        CheckBox cbx = (CheckBox) findViewById(R.id.checkbox_file_add);
        // When any of the three conditions holds, the box is forced checked and locked; otherwise
        // each show resets it to unchecked and editable.
        if (BackupFragment2.insufficientSpace || BackupFragment2.discStatus == 0x15 || BackupFragment2.discStatus == 0x2b) {
            cbx.setChecked(true);
            cbx.setEnabled(false);
        } else {
            cbx.setChecked(false);
            cbx.setEnabled(true);
        }
    }
}
