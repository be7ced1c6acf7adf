/*
 * One-button read error dialog whose message text is set through setMessage. The layout is
 * installed in the constructor, so setMessage works before show. The OK button runs okListener, if
 * set, and then dismisses. Touches outside the dialog are ignored.
 */
package kr.co.obbelix.udlink.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;

public class ReadErrorDialog extends ContainerDialog {

	Button okButton;
	View.OnClickListener okListener = null;

	public ReadErrorDialog(ContainerActivity context) {
		super(context);

		setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_read_error);

	}

	public void setMessage(String msg) {
		TextView tvErrorMsg = (TextView)findViewById(R.id.tvError_Text);
		// Finds the view on each call instead of caching it.
		tvErrorMsg.setText(msg);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		okButton = (Button)findViewById(R.id.btnok);
		// This local shadows the field only within onCreate; OkClickListener reads the outer
		// okListener field.
		ReadErrorDialog.OkClickListener okListener = new ReadErrorDialog.OkClickListener();
		okButton.setOnClickListener(okListener);
	}

	class OkClickListener implements View.OnClickListener {
		public void onClick(View v) {
			if(okListener != null) {
				// The listener runs before dismiss, and only when the field is non-null.
				okListener.onClick(v);
			}
			dismiss();
		}

	}
}
