/*
 * Shows a modal, untitled error notice with a single OK button. The dialog is its own click
 * listener, so pressing OK dismisses it, and touches outside the dialog do not close it.
 */
package kr.co.obbelix.udlink.backup.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.dialog.ContainerDialog;

public class FileNumberErrorDialog extends ContainerDialog implements android.view.View.OnClickListener {
	private Button okButton;

	public FileNumberErrorDialog(ContainerActivity activity) {
		super(activity);

		setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_filenumber_error);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The default back handling cancels the dialog only when it is cancelable, so this
		// explicit dismiss closes it either way.
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// Colour 0 gives a fully transparent window background behind the layout.
		window.setBackgroundDrawable(new ColorDrawable(0));
		okButton = (Button) findViewById(R.id.btnFileNumberError);
		okButton.setOnClickListener(this);
	}
}
