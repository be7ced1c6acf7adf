/*
 * Shows an error saying that a file is larger than the disk capacity. Its title is picked from the
 * parent activity's selected menu index each time the dialog is shown. onCreate binds the text
 * views and the close button. show() calls updateErrorMessage after super.show(), so titleText is
 * already bound. The capacity and info views are public so callers can fill them.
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

/**
 * 디스크 용량보다 큰 파일 에러 메시지
 */
public class FileSizeErrorDialog extends ContainerDialog implements View.OnClickListener {
	Button closeButton;
	// 에러 제목
	public TextView titleText;
	// 디스크 용량
	public TextView discCapacityText;
	// 에러 메시지
	public TextView infoText;
	// branch에서 구분되는 리소스메시지를 갱신하기 위해 부모 액티비티 참조
	ContainerActivity activity2;
	public FileSizeErrorDialog(ContainerActivity context) {
		super(context);
		// Kept so that updateErrorMessage can read getSelectedMenuIndex at show time.
		activity2=context;
		setCanceledOnTouchOutside(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_explorer_filesize_error);
	}

	/** 에러 메시지 갱신 */
	private void updateErrorMessage() {
		int selectedMenuIndex = activity2.getSelectedMenuIndex();
		// Index to title: 0 is file copy error, 1 and 3 are data backup, 2 is ripper error, 4 is
		// CD burning. Any index outside 0..4 throws ArrayIndexOutOfBoundsException.
		int[] messages = {R.string.ripper_file_copy_error, R.string.dialog_backup_data_backup, R.string.ripper_error, R.string.dialog_backup_data_backup, R.string.dialog_burner_cd_burning };
		titleText.setText(messages[selectedMenuIndex]);

	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		dismiss();
	}
	public void onClick(View v) {
		dismiss();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ColorDrawable(0) is fully transparent, since alpha is 0.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		discCapacityText = (TextView)findViewById(R.id.tvDiscCapa);
		titleText = (TextView)findViewById(R.id.tvFileSizeErrorTitle);
		infoText = (TextView)findViewById(R.id.tvFileSizeErrorInfo);
		closeButton = (Button)findViewById(R.id.btnFileSizeError);
		// The dialog is its own click listener, and onClick only dismisses.
		closeButton.setOnClickListener(this);
	}

	@Override
	public void show() {
		super.show();
		// This must follow super.show(), because titleText is assigned in onCreate, which the
		// first show triggers.
		updateErrorMessage();
	}
}
