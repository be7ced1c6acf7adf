/*
 * Runs fullScroll(66) on the held scroll view, then requests focus for the fragment's list view if
 * one is set.
 */
package kr.co.obbelix.udlink.explorer2

import android.widget.HorizontalScrollView

internal class ScrollAndFocusRunnable(
    private val view: HorizontalScrollView,
    private val fragment: ExplorerBaseFragment
) : Runnable {
    override fun run() {
        view.fullScroll(66)
        val lv = fragment.listView
        if (lv != null) {
            lv.requestFocus()
        }
    }
}
