package kr.co.obbelix.udlink.dialog;

import android.content.Context;

/**
 * The same indeterminate wait dialog as LoadingDialog, under the name the cloud, backup and
 * burner screens use.
 */
public class ProgressDialog2 extends LoadingDialog {

	public ProgressDialog2(Context context) {
		super(context);
	}
}
