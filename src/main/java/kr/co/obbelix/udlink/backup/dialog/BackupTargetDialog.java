/*
 * Lets the user pick a backup target from a radio group. When the select button is pressed, it
 * dismisses and hands the checked radio button's view id to the IntCallback. The cloud target and
 * its description are shown or hidden from the source choice, and a tap on a group child checks
 * the radio button before it through TargetItemClickListener.
 */
package kr.co.obbelix.udlink.backup.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.dialog.ContainerDialog;
import kr.co.obbelix.udlink.util.IntCallback;
import kr.co.obbelix.udlink.util.Utils;

public final class BackupTargetDialog extends ContainerDialog {

    /**
     * It is compared with the source dialog's cloud radio id, so it holds a radio view id of the
     * kind BackupSourceDialog reports.
     */
    private final int sourceSelection;
    private final IntCallback okCallback;
    private RadioGroup targetGroup;

    public BackupTargetDialog(Context context, int sourceSelection, IntCallback okCallBack) {
        super(context);
        this.sourceSelection = sourceSelection;
        this.okCallback = okCallBack;

        this.setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_backup_target);
    }

    public static final IntCallback getOkCallback(BackupTargetDialog dialog) {
        return dialog.okCallback;
    }

    public final RadioGroup getTargetGroup() {
        return targetGroup;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Window window = getWindow();

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final View selectButton = findViewById(R.id.btnBackupTargetSelect);
        targetGroup = (RadioGroup) findViewById(R.id.radioGroupBackupTarget);

        // The cloud target radio and its description share one visibility, taken from whether the
        // selected source differs from the cloud source.
        int visibility = Utils.toVisibility(sourceSelection != R.id.radioBackupSourceCloud);
        RadioButton radioButton = (RadioButton) findViewById(R.id.radioBackupTargetCloud);
        radioButton.setVisibility(visibility);
        TextView textView = (TextView) findViewById(R.id.tvBackupTargetCloudDesc);
        textView.setVisibility(visibility);

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();
                RadioGroup group = getTargetGroup();

                if (group != null) {
                    // A view id rather than an index; it is -1 if no target is checked.
                    final int checkedIndex = group.getCheckedRadioButtonId();
                    getOkCallback(BackupTargetDialog.this).onProgress(checkedIndex);
                }
            }
        });
        RadioGroup group = targetGroup;

        if (group != null) {
            int childCount = group.getChildCount();
            // The bound is inclusive: the last getChildAt call returns null and the instanceof
            // check drops it. Radio buttons are TextViews, so they get listeners as well.
            for (int i = 0; i <= childCount; i++) {
                View view = group.getChildAt(i);

                if ((view instanceof TextView)) {
                    view.setOnClickListener(new TargetItemClickListener(group, i));
                }
            }
        }
    }
}
