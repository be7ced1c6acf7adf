/*
 * Shows the held dialog builder when run, so it can be posted to the UI thread.
 */
package kr.co.obbelix.udlink.explorer2

import androidx.appcompat.app.AlertDialog

internal class DialogShowRunnable(
    private val builder: AlertDialog.Builder
) : Runnable {
    override fun run() {
        builder.show()
    }
}
