/*
 * Shows a cloud storage hierarchy in a list or grid. It keeps a stack of visited entries and a
 * list of the rows shown for the current level. navigateInto pushes an entry and showCopyFailure
 * pops one, and both rebuild row 0 before loadChildren appends the children that CloudItem.refresh
 * returns. Clicks and back presses read row 0 to decide whether to leave the explorer or go up one
 * level. Setup runs from onActivityCreated, after onViewCreated has stored rootView, which
 * refreshNavigationStyle needs.
 */
package kr.co.obbelix.udlink.cloud.transfer

import android.os.Bundle
import android.view.ContextMenu
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.cloud.CloudItem
import kr.co.obbelix.udlink.dialog.ProgressDialog2
import kr.co.obbelix.udlink.media.BrowseEntry
import kr.co.obbelix.udlink.explorer2.ExplorerBaseFragment
import kr.co.obbelix.udlink.explorer.adapter.ExplorerGridAdapter
import kr.co.obbelix.udlink.explorer.adapter.ExplorerListAdapter
import kr.co.obbelix.udlink.util.Utils

/**
 * Explorer for a cloud storage. Subclasses supply the root item and open the files.
 */
abstract class BaseExplorerFragment :
    ExplorerBaseFragment(R.layout.fragment_explorer) {

    /**
     * Entries from the root to the current level, and the last one is the level on screen.
     * showCopyFailure removes the last entry and then reads the new last one, so it needs at least
     * two entries.
     */
    val pathStack = ArrayList<BrowseEntry>()
    /**
     * The same list object is handed to the adapter through setFileData. loadChildren only appends
     * to it, so callers clear it and put row 0 in first.
     */
    val currentItems =  ArrayList<BrowseEntry>()
    lateinit var rootView: View

    fun navigateInto(item: BrowseEntry) {
        // set UI for navigating mode
        listView?.isEnabled = false
        pathStack.add(item)
        currentItems.clear()
        // At the root, row 0 is the subclass's root item. Elsewhere it is the entry itself renamed
        // "..", and that entry object is also the one just pushed on pathStack.
        if (item.path == "UDLINK_ROOT_PATH") currentItems.add(checkLocalCopySpace()) else {
            item.name = ".."
            currentItems.add(item)
        }

        // Only navigation to the root shows a progress dialog. loadChildren dismisses it and
        // scrolls to the top when the children arrive.
        val dialog = if (item.path == "UDLINK_ROOT_PATH") {
            ProgressDialog2(containerActivity).apply {
                show()
            }
        } else null

        loadChildren(item, dialog)
    }

    override fun notifyContainer() = onBackPressed()

    fun onBackPressed() {
        // Requires at least one row, because getItem returns null for an empty adapter and the
        // cast then throws.
        val level = (fileAdapter?.getItem(0) as BrowseEntry).path
        // the first item tells whether the current page is the root
        if (level == "UDLINK_ROOT_PATH") refreshParentList() else { // go parent directory
            // removeLastExplorerNavigationBarText runs before showCopyFailure, which reloads the level taken from
            // pathStack.
            removeLastExplorerNavigationBarText()
            showCopyFailure()
        }
    }

    /**
     * Inflates the explorer context menu and drops its share entry. The removal runs even when
     * there is no activity.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        val activity = activity
        activity?.let {
            val inflater = it.menuInflater
            inflater?.inflate(R.menu.context_menu_explorer, menu)
        }
        menu.removeItem(R.id.menuItemShare)
    }

    fun showCopyFailure() {
        listView?.isEnabled = false
        // Example: with pathStack [root, A, B], B is removed and A becomes the level shown.
        // Because A is not the root, B, renamed "..", becomes row 0 while A's children load. With
        // [root, A], the parent is the root, so the subclass's root item is row 0.
        val prev: BrowseEntry = pathStack.removeAt(pathStack.size - 1)
        currentItems.clear()
        val parent: BrowseEntry = pathStack.last()
        if (parent.path == "UDLINK_ROOT_PATH") {
            currentItems.add(checkLocalCopySpace())
        } else {
            prev.name = ".."
            currentItems.add(prev)
        }

        loadChildren(parent, null)
    }

    /**
     * Navigation starts before the adapter is built. The adapter is then given the same
     * currentItems list, so the rows appear whether the refresh callback runs before or after this
     * point.
     */
    fun refreshNavigationStyle() {
        navigateInto(checkLocalCopySpace())
        listView = rootView.findViewById(R.id.listViewExplorer)
        // Uses a grid in landscape mode and a list otherwise.
        fileAdapter = if (resources.getBoolean(R.bool.landscape_mode)) ExplorerGridAdapter() else ExplorerListAdapter()
        fileAdapter?.setFileData(currentItems)
        listView?.adapter = fileAdapter
        listView?.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            val item: BrowseEntry = fileAdapter?.getItem(position) as BrowseEntry
            // The checks run in this order. The root item leaves through refreshParentList, and
            // any other row 0 goes up a level. A directory adds a navigation bar entry and
            // descends into it. A file is opened according to Utils.getFileType: 500 calls
            // openFile, 502 calls openImageViewer, and any other value does nothing.
            if (item.path == "UDLINK_ROOT_PATH") {
                refreshParentList()
            } else if (position == 0) {
                removeLastExplorerNavigationBarText()
                showCopyFailure()
            } else if (item.isDirectory) {
                addNavigationItem(item.name)
                navigateInto(item)
            } else {
                when (Utils.getFileType(item.name)) {
                    500 -> openFile(item)
                    502 -> openImageViewer(item)
                }
            }
            isSelectionMode = false
        }
        // A long press toggles the row's selection. Returning true consumes the press, so no click
        // follows it.
        listView?.onItemLongClickListener = AdapterView.OnItemLongClickListener { parent, view, position, id ->
            val adapter = fileAdapter
            adapter?.let {
                val item = adapter.fileItems[position]
                item.selected = !item.selected
                adapter.notifyDataSetChanged()
            }
            true
        }
        val selector = listView?.selector
        // Makes the list's default selector highlight invisible.
        selector?.alpha = 0
    }

    /**
     * Wires the top menu buttons. File info, copy and delete act only when hasSelectedFiles is
     * true, and move and share are hidden. It ends by building the list.
     */
    private fun checkStreamCopySpace() {
        requireView().findViewById<TextView>(R.id.tvExplorerRootName)?.setText(R.string.title_cloud)

        linkFocusDown(requireView().findViewById<LinearLayout>(R.id.layoutTopMenu), requireView().findViewById(R.id.listViewExplorer))
        requireView().findViewById<LinearLayout>(R.id.layoutExplorerCategoryTab)?.visibility = View.GONE
        requireView().findViewById<View>(R.id.layoutExplorerCategoryTabDivider)?.visibility = View.GONE

        requireView().findViewById<ImageView>(R.id.btnDiscEject)?.setOnClickListener {
            containerActivity?.ejectDiscWithMessage()
        }

        requireView().findViewById<ImageView>(R.id.btnFileInfo)?.setOnClickListener {
            if (hasSelectedFiles()) showFileInfo()
        }

        requireView().findViewById<ImageView>(R.id.btnExplorerCopy)?.setOnClickListener {
            if (hasSelectedFiles()) showDestinationPicker()
        }

        requireView().findViewById<ImageView>(R.id.btnExplorerDelete)?.setOnClickListener {
            if (hasSelectedFiles()) startDeleteFlow()
        }

        requireView().findViewById<ImageView>(R.id.btnExplorerDirectory)?.setOnClickListener {
            showCreateDirectoryDialog()
        }

        requireView().findViewById<LinearLayout>(R.id.btnSelectAll)?.setOnClickListener {
            isSelectionMode = !isSelectionMode
        }

        requireView().findViewById<ImageView>(R.id.btnExplorerMove)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.btnFileShare)?.visibility = View.GONE

        refreshNavigationStyle()
    }

    private fun loadChildren(parent: BrowseEntry, dialog: ProgressDialog2?) {
        // An entry that is not a CloudItem loads nothing, and the list stays disabled as its
        // caller left it.
        val cloud = parent as? CloudItem ?: return
        val items = ArrayList<BrowseEntry>()
        // The children are sorted by sortType and appended after row 0, so row 0 stays first.
        cloud.refresh(items) {
            BrowseEntry.sortEntries(items, sortType)
            currentItems.addAll(items)
            fileAdapter?.setFileData(currentItems)
            listView?.isEnabled = true
            listView?.requestFocus()
            isSelectionMode = false
            dialog?.let {
                it.dismiss()
                listView?.setSelection(0)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    @Suppress("DEPRECATION")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // onActivityCreated runs after onViewCreated, so rootView and requireView are both
        // available here.
        checkStreamCopySpace()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootView = view
    }

    override fun findView(id: Int): View? = view?.findViewById(id)

    abstract fun openFile(item: BrowseEntry)
    /**
     * Returns the root item. The code detects the root level by comparing an entry's path with
     * "UDLINK_ROOT_PATH".
     */
    abstract fun checkLocalCopySpace(): CloudItem

    companion object
}
