/*
 * Builds a modal, untitled progress dialog for an erase operation. The constructor sets the window
 * options and the layout. onCreate makes the window background transparent and stores the cancel
 * button, progress bar and two info labels in public fields, so other code can update them. The
 * cancel button starts disabled with no text, so it can dismiss the dialog only after other code
 * enables it.
 */
package kr.co.obbelix.udlink.backup.dialog;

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
import kr.co.obbelix.udlink.dialog.ContainerDialog;

public class BackupEraseProgressDialog extends ContainerDialog {

	/**
	 * These view fields are null until onCreate runs, so callers must show the dialog before they
	 * use them.
	 */
	public Button cancelButton;
	public ProgressBar progressBar;
	public TextView completionInfo;
	public TextView preparationInfo;

	public BackupEraseProgressDialog(ContainerActivity activity) {
		super(activity);

		setCanceledOnTouchOutside(false);
		// This must come before setContentView, because the platform rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_backup_erase_progress);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// A ColorDrawable of 0 is fully transparent, so only the layout's own background shows.
		window.setBackgroundDrawable(new ColorDrawable(0));

		cancelButton = (Button) findViewById(R.id.btnBackupEraseCancel);
		cancelButton.setEnabled(false);
		cancelButton.setText("");
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		progressBar = (ProgressBar) findViewById(R.id.progressErase);
		completionInfo = (TextView)findViewById(R.id.tvEraseCompletionInfo);
		preparationInfo = (TextView)findViewById(R.id.tvErasePreparationInfo);

		LinearLayout prepareLayout = (LinearLayout)findViewById(R.id.layoutBackupEraseDialogPrepare);
		LinearLayout completeLayout = (LinearLayout)findViewById(R.id.layoutBackupEraseDialogComplete);

	}
}
