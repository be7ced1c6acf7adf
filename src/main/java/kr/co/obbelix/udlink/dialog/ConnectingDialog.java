package kr.co.obbelix.udlink.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import kr.co.obbelix.udlink.R;

/**
 * Indeterminate wait dialog shown while the USB drive is being connected; dismissed once it is ready.
 */
public class ConnectingDialog extends ContainerDialog {

	public ConnectingDialog(Context context) {
		super(context);
		setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_connecting);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
