/*
 * Shows a battery warning with yes and no buttons, and the dialog itself is their click listener.
 * Yes dismisses and runs the optional callback, while no, back and cancel only close the dialog.
 */
package kr.co.obbelix.udlink.backup.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.dialog.ContainerDialog;
import kr.co.obbelix.udlink.util.VoidCallback;

public class BatteryWarningDialog extends ContainerDialog implements View.OnClickListener {

    public TextView errorText;
    Button yesButton;
    Button noButton;
    VoidCallback callback = null;

    public BatteryWarningDialog(ContainerActivity activity, VoidCallback callback) {
        super(activity);
        this.setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_backup_battery_warning);
        this.callback = callback;
    }

    @Override
    public void cancel() {
        super.cancel();
        // Dismiss is repeated after cancel, and the callback never runs on this path.
        super.dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Dialog.onBackPressed only cancels a cancelable dialog, so this explicit dismiss closes
        // the dialog on back either way.
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        // The two buttons are told apart by view id, and clicks from any other view do nothing.
        if(view.getId() == R.id.btnYes) {
            dismiss();
            if(callback != null)
                callback.onComplete();
        } else if(view.getId() == R.id.btnNo) {
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        yesButton = (Button) findViewById(R.id.btnYes);
        noButton = (Button) findViewById(R.id.btnNo);
        // errorText is public but null until onCreate, so callers can set its text only after the
        // first show().
        errorText = (TextView) findViewById(R.id.tvError_Text);

        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
