/*
 * Two-button confirm dialog with a settable title and message, and optional callbacks for OK and
 * cancel. The layout is installed in the constructor, so the setters can find their text views
 * before show. The buttons are wired in onCreate. Each button runs its callback, if one is set,
 * and then dismisses. Callbacks are read at click time, so they may be set after construction.
 */
package kr.co.obbelix.udlink.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.util.VoidCallback;

public class TwoButtonDialog extends ContainerDialog {

	Button okButton;
	Button cancelButton;

	private VoidCallback confirmCallback = null;
	private VoidCallback cancelCallback = null;

	public TwoButtonDialog(Context context) {
		super(context);

		// The cast throws ClassCastException when the context is not a ContainerActivity.
		ContainerActivity containerActivity = (ContainerActivity)context;

		setCanceledOnTouchOutside(false);
		// This must precede setContentView, because the framework rejects feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.daiglog_two_button);

	}

	public void setMessage(String message) {
		TextView textView = (TextView)findViewById(R.id.tvMessage);
		textView.setText(message);
	}

	public void setCancelCallback(VoidCallback callback) {
		cancelCallback = callback;
	}

	public void setDialogTitle(String title) {
		TextView tvTitleView = (TextView)findViewById(R.id.tvTitle);
		tvTitleView.setText(title);
	}

	public void setConfirmCallback(VoidCallback callback) {
		this.confirmCallback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		okButton = (Button)findViewById(R.id.btnok);
		cancelButton = (Button)findViewById(R.id.btnCancel);

		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The callback runs while the dialog is still showing; dismiss follows.
				if (confirmCallback != null) {
					confirmCallback.onComplete();
				}
				dismiss();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the cancel button triggers cancelCallback; outside touches are disabled.
				if (cancelCallback != null) {
					cancelCallback.onComplete();
				}
				dismiss();
			}
		});
	}
}
