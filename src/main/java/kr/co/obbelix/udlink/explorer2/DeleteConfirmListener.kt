/*
 * Runs a confirmed deletion. It shows the progress dialog, then deletes the selected items in
 * order on a worker thread. Back on the UI thread it removes the deleted items from the adapter
 * and posts 106 with the summary on full success, or 109 after a failure.
 */
package kr.co.obbelix.udlink.explorer2

import android.content.DialogInterface
import kr.co.obbelix.udlink.activity.container.ContainerActivity
import kr.co.obbelix.udlink.util.Utils

internal class DeleteConfirmListener(
    private val activity: ContainerActivity,
    private val summary: String,
    private val fragment: ExplorerBaseFragment
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        if (fragment.ensureProgressDialog() != null) {
            fragment.progressDialog?.show()
        }
        val adapter = fragment.fileAdapter
        // The selection is captured here, on the calling thread, so later changes do not alter
        // what the worker deletes.
        val selected = adapter?.fileItems?.filter { it.selected }
        Thread {
            if (adapter != null && selected != null) {
                var deletedCount = 0
                for (entry in selected) {
                    // Deletion stops at the first failure. For example, with three selected and
                    // the second failing, only the first is removed.
                    if (!fragment.deleteItem(entry)) {
                        break
                    }
                    deletedCount++
                }
                val deleted = selected.subList(0, deletedCount)
                activity.runOnUiThread {
                    adapter.fileItems.removeAll { item -> deleted.any { it === item } }
                    if (deletedCount < selected.size) {
                        fragment.handler.sendEmptyMessage(109)
                    } else {
                        fragment.handler.sendMessage(
                            fragment.handler.obtainMessage(106, summary)
                        )
                        Utils.updateSystemUi(fragment.containerActivity)
                    }
                }
            }
        }.start()
    }
}
