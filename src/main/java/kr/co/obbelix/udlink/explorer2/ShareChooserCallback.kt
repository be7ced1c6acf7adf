/*
 * Reacts to a pick in the application chooser dialog by opening the system share chooser for the
 * prepared intent, then closing the dialog.
 */
package kr.co.obbelix.udlink.explorer2

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri

import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.dialog.ChooseApplicationDialog
import kr.co.obbelix.udlink.media.FileEntry

internal class ShareChooserCallback(
    private val intent: Intent,
    private val dialog: ChooseApplicationDialog,
    private val fragment: ExplorerBaseFragment,
    uri: Uri
) : ChooseApplicationDialog.OnPlayerSelectedListener {
    override fun onPlayerSelected(entry: FileEntry, info: ActivityInfo, packageName: String) {
        fragment.startActivity(Intent.createChooser(intent, HLDS.getStringById(R.string.share)))
        // The dialog is dismissed after the share chooser starts, whichever application was
        // picked.
        dialog.dismiss()
    }
}
