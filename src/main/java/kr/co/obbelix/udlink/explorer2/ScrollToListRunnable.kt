/*
 * Posted after a navigation entry is added. It runs fullScroll(66) on the bar's scroll view, then
 * focuses the fragment's list view.
 */
package kr.co.obbelix.udlink.explorer2

import android.widget.HorizontalScrollView

internal class ScrollToListRunnable(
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
