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
        // Deletes on a worker thread. The first failed delete sends 109 and stops; items already
        // deleted stay removed from fileItems. 106 carries the summary built when the dialog
        // opened.
        Thread {
            val adapter = fragment.fileAdapter
            if (adapter != null) {
                val iterator = adapter.fileItems.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (entry.selected) {
                        if (!fragment.deleteItem(entry)) {
                            fragment.handler.sendEmptyMessage(109)
                            return@Thread
                        }
                        iterator.remove()
                    }
                }
                fragment.handler.sendMessage(
                    fragment.handler.obtainMessage(106, summary)
                )
                activity.runOnUiThread { Utils.updateSystemUi(fragment.containerActivity) }
            }
        }.start()
    }
}
