/*
 * Base dialog that casts its Context to ContainerActivity, so it must be built from one, and
 * reapplies Utils.updateSystemUi after every dismiss.
 */
package kr.co.obbelix.udlink.dialog;

import android.app.Dialog;
import android.content.Context;

import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.util.Utils;

public class ContainerDialog extends Dialog 
{
	ContainerActivity activity;
	
	public ContainerDialog(Context context)
	{
		super(context);
		activity = (ContainerActivity) context;
	}
	
	public void dismiss()
	{
		super.dismiss();
		Utils.updateSystemUi(activity);
	}

}
