/*
 * Lets the user pick a backup source from a radio group. On the select button it dismisses and
 * passes the checked radio button's view id to the IntCallback. The SNS option and its description
 * are hidden or shown together, and a tap on a group child checks the radio button just before it
 * through SourceItemClickListener.
 */
package kr.co.obbelix.udlink.backup.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.dialog.ContainerDialog;
import kr.co.obbelix.udlink.util.IntCallback;
import kr.co.obbelix.udlink.util.Utils;

public final class BackupSourceDialog extends ContainerDialog {

    private final boolean hideSns;
    private final IntCallback okCallback;
    private RadioGroup sourceGroup;

    public BackupSourceDialog(Context context, boolean hideSns, IntCallback okCallBack) {
        super(context);
        this.hideSns = hideSns;
        this.okCallback = okCallBack;

        this.setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_backup_source);
    }

    /**
     * Static accessor that the inner OkClickListener uses to reach the callback.
     */
    public static final IntCallback getOkCallback(BackupSourceDialog dialog) {
        return dialog.okCallback;
    }

    public final RadioGroup getSourceGroup() {
        return sourceGroup;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Window window = getWindow();

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final View selectButton = findViewById(R.id.btnBackupSourceSelect);
        sourceGroup = (RadioGroup) findViewById(R.id.radioGroupBackupSource);

        // hideSns ^ true is the negation of hideSns, so the SNS radio and its description both
        // take the visibility Utils derives for "shown" exactly when hideSns is false.
        int visibility = Utils.toVisibility(hideSns ^ true);

        View v = findViewById(R.id.radioBackupSourceSNS);
        v.setVisibility(visibility);
        TextView v1 = (TextView) findViewById(R.id.tvBackupSourceSNSDesc);
        v1.setVisibility(visibility);

        RadioGroup group = sourceGroup;

        if (group != null) {
            int childCount = group.getChildCount();
            // The bound is inclusive, so the last call asks for index childCount. getChildAt
            // returns null there, null fails instanceof, and that index is skipped. RadioButton is
            // itself a TextView, so the radio buttons get a listener too.
            for (int i = 0; i <= childCount; i++) {

                View view = group.getChildAt(i);
                if ((view instanceof TextView)) {
                    view.setOnClickListener(new SourceItemClickListener(group, i));
                }
            }
        }

        selectButton.setOnClickListener(new OkClickListener());
    }

    final class OkClickListener implements View.OnClickListener {
        OkClickListener() {
        }

        @Override
        public final void onClick(View v) {
            dismiss();
            RadioGroup group = getSourceGroup();

            if (group != null) {
                // This is a view id, not a position, and -1 when nothing is checked; the callback
                // receives it as is.
                final int checkedIndex = group.getCheckedRadioButtonId();
                getOkCallback(BackupSourceDialog.this).onProgress(checkedIndex);
            }
        }
    }
}
