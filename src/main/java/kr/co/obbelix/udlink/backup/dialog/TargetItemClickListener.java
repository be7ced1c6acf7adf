/*
 * Keeps a RadioGroup and a child position so BackupTargetDialog can turn a tap on a group child
 * into checking a radio button in the same group.
 */
package kr.co.obbelix.udlink.backup.dialog;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

final class TargetItemClickListener implements View.OnClickListener {
    final RadioGroup group;
    final int index;

    TargetItemClickListener(RadioGroup group, int i) {
        this.group = group;
        this.index = i;
    }

    // Checks the radio button placed just before the clicked child.
    @Override
    public final void onClick(View v) {
        // For index 0 the lookup asks for -1, getChildAt returns null for it, and nothing gets
        // checked.
        View v2 = this.group.getChildAt(this.index - 1);

        if ((v2 instanceof RadioButton)) {
            ((RadioButton) v2).setChecked(true);
        }
    }
}
