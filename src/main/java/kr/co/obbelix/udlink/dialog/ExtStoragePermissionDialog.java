/*
 * Shows an external storage permission dialog with close, cancel and continue buttons. Close and
 * cancel share closeListener, which dismisses and then runs the confirm callback. Continue
 * dismisses and then runs the continue callback. Both callbacks are optional and are read at click
 * time, so they can be set any time before a press.
 */
package kr.co.obbelix.udlink.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.util.VoidCallback;

public class ExtStoragePermissionDialog extends ContainerDialog {

	private VoidCallback confirmCallback = null;
	private VoidCallback continueCallback = null;

	public ExtStoragePermissionDialog(Context context) {
		super(context);
		// Touching outside does nothing, so only the three buttons close the dialog.
		setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_ext_storage_permission);
	}

	public void setConfirmCallback(VoidCallback callback) {
		confirmCallback = callback;
	}

	public void setContinueCallback(VoidCallback callback) {
		continueCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		findViewById(R.id.btnExtPermissionDlgClose).setOnClickListener(closeListener);
		findViewById(R.id.btnExtPermissionDlgCancel).setOnClickListener(closeListener);
		findViewById(R.id.btnExtPermissionDlgContinue).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The dialog is dismissed before the callback runs, so the callback may
						// open another dialog.
						dismiss();
						if (continueCallback != null) {
							continueCallback.onComplete();
						}
					}
				});
	}

	/**
	 * This is a field initializer, so it runs during construction, before onCreate hands the
	 * listener to both buttons.
	 */
	private View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dismiss();
			if (confirmCallback != null) {
				confirmCallback.onComplete();
			}
		}
	};

}
