/*
 * Handles the Cancel button of the delete confirmation. It deletes nothing and only refreshes the
 * system UI on the UI thread.
 */
package kr.co.obbelix.udlink.explorer2

import android.content.DialogInterface
import kr.co.obbelix.udlink.activity.container.ContainerActivity
import kr.co.obbelix.udlink.util.Utils

internal class CancelDeleteListener(
    private val activity: ContainerActivity,
    private val fragment: ExplorerBaseFragment
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        activity.runOnUiThread {
            Utils.updateSystemUi(fragment.containerActivity)
        }
    }
}
