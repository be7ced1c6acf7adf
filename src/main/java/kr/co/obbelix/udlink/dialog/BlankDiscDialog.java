package kr.co.obbelix.udlink.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import kr.co.obbelix.udlink.R;

/**
 * Indeterminate wait dialog with a bare spinner, shown while the inserted disc is loaded or prepared.
 */
public class BlankDiscDialog extends ContainerDialog {

	public BlankDiscDialog(Context context) {
		super(context);
		setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_blank_disc);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
