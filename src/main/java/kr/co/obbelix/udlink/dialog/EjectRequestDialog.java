/*
 * Asks whether to play the disc. Yes calls discController.load() and, on success, runs yesListener
 * unless checkRequired is set and the controller reports the disc is not loaded. No and failed
 * loads only close the dialog; a failure also logs its message.
 */
package kr.co.obbelix.udlink.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.explorer.loader.InfoLoader;
import kr.co.obbelix.udlink.explorer.loader.LoadResult;
import kr.co.obbelix.udlink.util.VoidCallback;

public class EjectRequestDialog extends ContainerDialog implements View.OnClickListener
{
	Button btnYes;
	Button btnNo;
	TextView tvTitle;
	TextView tvText;
	InfoLoader discController;
	boolean checkRequired;
	VoidCallback yesListener = null;

	public EjectRequestDialog(Context context, InfoLoader discController, boolean checkRequired, VoidCallback yesListener)
	{
		super(context);
		
		this.setCanceledOnTouchOutside(false);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_eject_request);
		
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		btnYes = (Button) findViewById(R.id.btnYes);
		btnNo = (Button) findViewById(R.id.btnNo);
		
		btnYes.setOnClickListener(this);
		btnNo.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.tvEject_DialogTitle);
		tvTitle.setText(HLDS.getStringById(R.string.dialog_explorer_DVD_title));

		tvText = (TextView) findViewById(R.id.tvEject_Text);
		tvText.setText(HLDS.getStringById(R.string.dialog_explorer_DVD_play));

		this.discController = discController;
		this.checkRequired = checkRequired;
		this.yesListener = yesListener;
	}

	private void notifyConfirm() {
		if(yesListener != null) {
			yesListener.onComplete();
		}
	}

	/**
	 * With checkRequired false, any successful load confirms; otherwise discController.isLoaded()
	 * must also be true.
	 */
	private void confirmIfAllowed() {
		if(checkRequired == false || discController.isLoaded()) {
			notifyConfirm();
		}
	}
	
	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.btnYes)
		{
			LoadResult result = discController.load();
			if(result.success)
			{
				confirmIfAllowed();
			}
			else
			{
				HLDS.logDebug("DvdTitleAlertDialog", "error " + result.message);
			}
		}
		// Both buttons end here, so the dialog closes after the load attempt whatever it returns.
		dismiss();
	}
}
