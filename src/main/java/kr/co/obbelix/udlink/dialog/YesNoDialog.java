/*
 * Yes/no dialog whose OK button runs the listener given at construction and then dismisses; the
 * cancel button only dismisses. The title and message setters work before show because the layout
 * is set in the constructor. Back and cancel() both end in a dismiss. show() moves focus to the
 * cancel button, so the focused default is the cancel choice.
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

public class YesNoDialog extends ContainerDialog {
	Button okButton;
	Button cancelButton;
	View.OnClickListener okListener = null;

	public YesNoDialog(Context context, View.OnClickListener okClickListener) {
		super(context);
		// The cast throws ClassCastException when the context is not a ContainerActivity.
		ContainerActivity containerActivity = (ContainerActivity)context;
		setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_yesno);
		// May be null; the OK handler checks before calling it.
		okListener = okClickListener;
	}

	public void setMessage(String msg) {
		TextView tvErrorMsg = (TextView)findViewById(R.id.tvText_Yesno);
		tvErrorMsg.setText(msg);
	}

	public void setDialogTitle(String title) {
		TextView tvErrorTitle = (TextView)findViewById(R.id.tvTitle_Yesno);
		tvErrorTitle.setText(title);
	}

	@Override
	public void cancel() {
		super.cancel();
		// Calls the base dismiss directly, bypassing the dismiss override below.
		super.dismiss();
	}
	@Override
	public void dismiss() {
		super.dismiss();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The base dismiss is also called directly after the back handling.
		super.dismiss();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		okButton = (Button)findViewById(R.id.btnok);
		cancelButton = (Button)findViewById(R.id.btncancel);

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The caller's listener runs before the dialog closes.
				if(okListener != null) {
					okListener.onClick(v);
				}
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel just closes the dialog and notifies nobody.
				dismiss();
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	public void show() {
		super.show();
		// This follows super.show(), because cancelButton is assigned in onCreate, which the first
		// show runs.
		cancelButton.requestFocus();
	}
}
