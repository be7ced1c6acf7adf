/*
 * Forwards a click on the held frame as a long click, which opens its context menu.
 */
package kr.co.obbelix.udlink.explorer2

import android.view.View
import android.widget.FrameLayout

internal class FrameLongClickRunnable(
    private val layout: FrameLayout
) : View.OnClickListener {
    override fun onClick(view: View) {
        layout.performLongClick()
    }
}
