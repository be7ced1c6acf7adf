/*
 * Shows a one-button information dialog with a settable title and message. The OK button runs an
 * optional caller listener and then closes the dialog. The constructor installs the layout, so
 * setMessage and setDialogTitle can find their text views right after construction. The OK button
 * itself is wired only in onCreate. Back and cancel both end in a dismiss, and touches outside the
 * dialog are ignored.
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

/**
 * 일반 정보 메시지 표시하기 위한 메시지 다이얼로그
 */
public class CommonMsgDialog extends ContainerDialog {

	Button okButton;
	/**
	 * Optional listener passed to the two-argument constructor; while it is null, OK only
	 * dismisses.
	 */
	View.OnClickListener okListener = null;

	public CommonMsgDialog(Context context) {
		super(context);

		// The cast throws ClassCastException when the context is not a ContainerActivity.
		ContainerActivity containerActivity = (ContainerActivity)context;

		setCanceledOnTouchOutside(false);
		// Window features must be requested before setContentView, because the framework rejects
		// feature requests once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_common_msg);

	}

	public CommonMsgDialog(Context context, View.OnClickListener okClickListener) {
		super(context);

		ContainerActivity containerActivity = (ContainerActivity)context;

		setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_common_msg);

		// Stored for the OK handler, which reads it at click time.
		this.okListener = okClickListener;
	}

	public void setMessage(String msg) {
		TextView tvErrorMsg = (TextView)findViewById(R.id.tvError_Text);
		tvErrorMsg.setText(msg);
	}

	public void setDialogTitle(String title) {
		TextView tvErrorTitle = (TextView)findViewById(R.id.tvError_DialogTitle);
		tvErrorTitle.setText(title);
	}

	@Override
	public void cancel() {
		super.cancel();
		super.dismiss();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		super.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		okButton = (Button)findViewById(R.id.btnok);
		// This local variable shadows the field only inside onCreate; OkClickListener still reads
		// the outer okListener field.
		OkClickListener okListener = new OkClickListener();
		okButton.setOnClickListener(okListener);
	}

	class OkClickListener implements View.OnClickListener {
		public void onClick(View v) {
			if(okListener != null) {
				// The caller's listener runs before dismiss, so it still sees the dialog showing.
				okListener.onClick(v);
			}
			dismiss();
		}

	}
}
