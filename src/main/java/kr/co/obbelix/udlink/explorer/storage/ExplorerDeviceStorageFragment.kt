/*
 * Shows the device's storage volumes and its linked cloud accounts in two list views, and sends
 * each click to the parent ExplorerContainerFragment. loadDeviceItems refills the shared
 * deviceItems list from the primary storage, the extra paths Utils reports and, when a disc is in
 * explorer mode, an optical drive entry. setupDeviceList binds that list to its adapter.
 * initCloudStorage checks Google and Dropbox sign-in on worker threads and reports back through
 * uiHandler codes, which add entries through addItemIfAbsent and toggle the login views. A null
 * URI change starts a one-second poll for a changed volume count, and pollRunnable tracks it so
 * that a new poll or onDestroyView can cancel the pending pass.
 */
package kr.co.obbelix.udlink.explorer.storage

import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.AbsListView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper
import kr.co.obbelix.udlink.dropbox.DbxAccountInfoTask
import kr.co.obbelix.udlink.dropbox.DbxAuth
import kr.co.obbelix.udlink.dropbox.DbxUserClient
import kr.co.obbelix.udlink.onboarding.CategoryFragment
import kr.co.obbelix.udlink.media.BrowseEntry
import kr.co.obbelix.udlink.explorer2.ExplorerContainerFragment
import kr.co.obbelix.udlink.explorer.adapter.FileListAdapter
import kr.co.obbelix.udlink.util.StorageAccessUtils
import kr.co.obbelix.udlink.util.Utils
import java.io.File

/**
 * Lifecycle order matters: onViewCreated finds both list views, and onActivityCreated then builds
 * the buttons and adapters against them. Cloud loading starts only from onContainerReady, which
 * onNetworkChanged also calls when the network comes back.
 */
class ExplorerDeviceStorageFragment : CategoryFragment(R.layout.fragment_explorer_device_storage) {
    /**
     * Created once, on the first setupDeviceList call, and reused after that; later calls only
     * replace its data.
     */
    var deviceAdapter: FileListAdapter? = null
        private set
    /**
     * Null until onViewCreated runs, so every use goes through a safe call.
     */
    var deviceListView: AbsListView? = null
        private set
    private var cloudListView: AbsListView? = null
    /**
     * A new adapter is built on each setupButtons call, so this field always points at the adapter
     * currently bound to cloudListView.
     */
    var cloudAdapter: FileListAdapter? = null
        private set
    /**
     * The same instance is handed to the adapter every time, because loadDeviceItems clears it and
     * refills it in place.
     */
    private val deviceItems = ArrayList<BrowseEntry>()
    /**
     * Grows only through addItemIfAbsent, and is cleared at the start of each initCloudStorage
     * call.
     */
    private val cloudItems = ArrayList<BrowseEntry>()

    // Views of fragment_explorer_device_storage, looked up on each use (null once the view is gone).
    private val tvInternetConnectionExplorer: View? get() = view?.findViewById<View>(R.id.tvInternetConnectionExplorer)
    private val layoutExplorerGoogleLogin: View? get() = view?.findViewById<View>(R.id.layoutExplorerGoogleLogin)
    private val tvNoCloudStorage: View? get() = view?.findViewById<View>(R.id.tvNoCloudStorage)
    /**
     * Unlike its neighbours, this property throws when the view is gone, because it uses
     * requireView and !!.
     */
    private val btnDiscEject: View get() = requireView().findViewById<View>(R.id.btnDiscEject)!!
    private val btnExplorerGoogleLogin: View? get() = view?.findViewById<View>(R.id.btnExplorerGoogleLogin)

    /**
     * Builds the list in a fixed order: primary storage first, then each extra path, then the
     * optical entry. An extra path "/storage/ABCD-1234" becomes an entry named "ABCD-1234" with
     * that full path.
     */
    private fun loadDeviceItems(): ArrayList<BrowseEntry> {
        val paths: List<String>? = Utils.getExternalStoragePaths(activity)
        deviceItems.clear()
        val storageName = Environment.getExternalStorageDirectory().name
        val storagePath = Environment.getExternalStorageDirectory().toString()
        deviceItems.add(BrowseEntry(storageName, storagePath))

        // A null result is treated as having no extra volumes.
        if (paths != null) {
            for (path in paths) {
                val file = File(path)
                deviceItems.add(BrowseEntry(file.name, path))
            }
        }

        val activity = this.containerActivity
        // The label serves as both name and path, and the click handler detects this entry by
        // comparing the path with the same string resource.
        if (activity != null && activity?.opticalDrive != null) {
            if (activity.getDiscState() === DiscMode.EXPLORER) {
                val label = activity.getString(R.string.optical_disc_drive)
                deviceItems.add(BrowseEntry(label, label))
            }
        }

        return deviceItems

    }

    /**
     * Google Drive and Dropbox are checked independently, so either one, both or neither may end
     * up in the list.
     */
    private fun initCloudStorage() {
        cloudItems.clear()
        val activity = containerActivity
        // When offline or detached, the method returns with cloudItems emptied and posts no
        // message.
        if (activity == null || !Utils.isNetworkConnected()) {
            return
        }
        // The Drive call blocks on the network, so it runs on a worker thread and reports its
        // result as a message, because the views may only be changed on the main thread.
        if (GoogleSignIn.getLastSignedInAccount(activity) != null) {
            Thread {
                try {
                    // Create instance of helper
                    val mDriveServiceHelper: DriveServiceHelper = DriveServiceHelper.newInstance()

                    // Get drive info
                    val about = mDriveServiceHelper.about
                    // Reaching about without an exception counts as available (31); any exception
                    // sends 30.
                    uiHandler.sendEmptyMessage(31)
                } catch (e: Exception) {
                    uiHandler.sendEmptyMessage(30)
                }
            }.start()
        }

        if (DbxAuth.isLinked()) {
            // The folders are created on their own thread, and message 32 is sent right away
            // without waiting for them to finish.
            DbxAuth.restoreSession(object : DbxAccountInfoTask.AccountCallback {
                override fun onSuccess(account: com.dropbox.core.v2.users.FullAccount) {
                    Thread {
                        createRemoteFolder("/UDLink/" + "UDLink_Music")
                        createRemoteFolder("/UDLink/" + "UDLink_Video")
                        createRemoteFolder("/UDLink/" + "UDLink_Photo")
                        createRemoteFolder("/UDLink/" + "UDLink_Documents")
                    }.start()
                    uiHandler.sendEmptyMessage(32)
                }

                // No message is sent here, so a failed restore adds no Dropbox entry.
                override fun onError(e: Exception) {
                    HLDS.onError(e)
                }
            })
        }
    }

    // 30: Google Drive unreachable, 31: Google Drive available, 32: Dropbox available
    val uiHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                31 -> {
                    addItemIfAbsent(cloudItems, "Google Drive")
                    tvInternetConnectionExplorer?.visibility = View.GONE
                    layoutExplorerGoogleLogin?.visibility = View.GONE
                }

                30 -> {
                    tvInternetConnectionExplorer?.visibility = View.VISIBLE
                    layoutExplorerGoogleLogin?.visibility = View.GONE
                }

                32 -> {
                    addItemIfAbsent(cloudItems, "Dropbox")
                    tvInternetConnectionExplorer?.visibility = View.GONE
                    layoutExplorerGoogleLogin?.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Can be called many times: it reloads the data and replaces the click listener each time.
     */
    private fun setupDeviceList() {
        if (deviceAdapter == null) {
            deviceAdapter = StorageAdapter(false).also {
                deviceListView?.adapter = it
            }
        }

        deviceAdapter?.setFileData(loadDeviceItems())

        deviceListView?.setOnItemClickListener { _, _, position, _ ->
            val listView = deviceListView
            val item = listView?.getItemAtPosition(position)
            val info = item as BrowseEntry

            HLDS.logDebug(
                "ExplorerDeviceStorageFragment",
                "path : " + info.path
            )

            // The optical drive entry opens the root child; every other path is handled by API
            // level before it falls through to showFolderDetail.
            info.path?.let { path ->
                if (path == getString(R.string.optical_disc_drive)) {
                    val browseContainer = parentFragment as? ExplorerContainerFragment
                    browseContainer?.showRootChild()
                } else {
                    var name = ""
                    // On API 30 and later, the volume name is the last path segment
                    // ("/storage/ABCD-1234" gives "ABCD-1234"). If that volume is missing, tree
                    // access is requested and the method returns whether or not a volume came
                    // back; otherwise it falls through to folder detail.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val activity = containerActivity
                        if (activity != null) {
                            val slash = path.lastIndexOf("/") + 1
                            val volumeName = path.substring(slash)
                            if (StorageAccessUtils.isVolumeMissing(activity, volumeName)) {
                                // The path is stored on the activity before the request, so the
                                // activity knows which volume the request is for.
                                activity.storagePath = path

                                val storageVolume = StorageAccessUtils
                                    .requestTreeAccess(
                                        activity,
                                        path,
                                        5000, null
                                    )
                                if (storageVolume != null) {
                                    val browseContainer =
                                        parentFragment as? ExplorerContainerFragment
                                    browseContainer?.showFileDetail(
                                        path,
                                        storageVolume,
                                        deviceItems[position].name ?: name
                                    )
                                }
                                return@setOnItemClickListener
                            }
                        }
                    } else if (Build.VERSION.SDK_INT == 29) {
                        if (Utils.isRemovableStoragePath(path)) {
                            val activity = containerActivity
                            if (activity != null) {
                                activity.storagePath = path
                                val storageVolume = StorageAccessUtils
                                    .requestTreeAccess(
                                        activity,
                                        path,
                                        5000, null
                                    )

                                if (storageVolume != null) {
                                    val browseContainer =
                                        parentFragment as? ExplorerContainerFragment
                                    browseContainer?.showFileDetail(
                                        path,
                                        storageVolume,
                                        (deviceItems[position].name ?: name)
                                            .let {
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                                    it
                                                } else {
                                                    StorageAccessUtils.getVolumeDescription(
                                                        HLDS.getAppContext(),
                                                        it
                                                    )
                                                }
                                            })
                                }
                                return@setOnItemClickListener
                            }
                        }
                    } else {
                        // Below API 29, access to a removable volume is requested, but the click
                        // still falls through and opens the folder detail.
                        if (Utils.isRemovableStoragePath(path)) {
                            val file = File(path)
                            val activity = containerActivity
                            if (activity != null) {
                                activity.storagePath = path
                            }
                            StorageAccessUtils.requestVolumeAccess(
                                requireActivity(), file,
                                5000, null
                            )
                        }
                    }

                    // Reached by non-removable paths, by volumes that are not missing on API 30
                    // and later, and by every path below API 29.
                    val browseContainer = parentFragment as? ExplorerContainerFragment
                    browseContainer?.showFolderDetail(
                        path,
                        (deviceItems[position].name ?: name)
                            .let {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    it
                                } else {
                                    StorageAccessUtils.getVolumeDescription(
                                        HLDS.getAppContext(),
                                        it
                                    )
                                }
                            })
                }
            }
        }
        // A zero alpha hides the list's pressed highlight.
        deviceListView?.selector?.alpha = 0
    }

    private fun setupButtons() {
        // The eject button shows only when the landscape_mode boolean resource is true.
        btnDiscEject.visibility = Utils.toVisibility(resources.getBoolean(R.bool.landscape_mode))
        btnDiscEject.setOnClickListener {
            this.containerActivity?.ejectDiscWithMessage()
        }

        // The sign-in screen is started from the container activity with request code 9001, so the
        // result goes to that activity and not to this fragment.
        btnExplorerGoogleLogin?.setOnClickListener {
            this.containerActivity?.run {
                this.buildSignInClient()?.let { signInClient ->
                    this.startActivityForResult(signInClient.signInIntent, 9001)
                }
            }
        }

        cloudAdapter = StorageAdapter(true).also {
            cloudListView?.adapter = it
        }
        cloudListView?.setOnItemClickListener { _, _, position, _ ->
            val selectedName = cloudAdapter?.getItemName(position)
            selectedName?.run {
                // "Dropbox" opens the media child, and any other cloud name, such as Google Drive,
                // opens the disc child.
                if (selectedName.equals("Dropbox")) {
                    val browseContainer = parentFragment as? ExplorerContainerFragment
                    browseContainer?.showMediaChild()
                } else {
                    val browseContainer = parentFragment as? ExplorerContainerFragment
                    browseContainer?.showDiscChild()
                }
            }
        }
    }

    /**
     * Scans the list linearly by name, so repeated 31 or 32 messages add just one entry. The
     * adapter is refreshed with cloudItems only when an entry is inserted.
     */
    fun addItemIfAbsent(list: ArrayList<BrowseEntry>, name: String) {
        var insert = true
        for (browseEntry in list)
            if (browseEntry.name == name) insert = false
        if (insert) {
            // Cloud entries carry "root" as their path, and clicks on them dispatch by name.
            list.add(BrowseEntry(name, "root"))
            cloudAdapter?.setFileData(cloudItems)
        }
    }

    override fun onContainerReady() {
        if (!isAdded) return

        // 클라우드 로그인
        val googleSt = GoogleSignIn.getLastSignedInAccount(HLDS.getAppContext())
        // With no Google account the login and no-cloud views are shown, and if there is also no
        // Dropbox user ID the method returns without loading any cloud entries. A Dropbox user
        // hides those views again and continues.
        if (googleSt == null) {
            layoutExplorerGoogleLogin?.visibility = View.VISIBLE
            tvNoCloudStorage?.visibility = View.VISIBLE
            val activity: Activity? = containerActivity
            if (activity == null || DbxAuth.getUserId() == null) {
                return
            }
            activity.findViewById<View>(R.id.layoutExplorerGoogleLogin)?.visibility = View.GONE
            activity.findViewById<View>(R.id.tvNoCloudStorage)?.visibility = View.GONE
        } else {
            layoutExplorerGoogleLogin?.visibility = View.GONE
            tvNoCloudStorage?.visibility = View.GONE
        }

        initCloudStorage()
    }

    /**
     * Reloads the device list after a one-second delay on a fresh handler. This post is not
     * tracked, so onDestroyView does not cancel it, and the null-safe adapter call covers a
     * missing adapter.
     */
    override fun onReady() {
        val handler: Handler = Handler(Looper.getMainLooper())
        val r: Runnable = Runnable { deviceAdapter?.setFileData(loadDeviceItems()) }
        handler.postDelayed(r, 1000)
    }

    override fun onPause() {
        super.onPause()
        val activity = containerActivity
    }

    override fun onUriChanged(uri: Uri?) {
        // A null URI means an unknown volume change, so the list is polled until its size changes.
        // Any earlier pending poll is cancelled first so that only one chain runs.
        if (uri == null) {
            // Wait up to 10 seconds for the storage list to change
            val curSize = deviceItems.size
            // loadDeviceItems mutates deviceItems on every pass, so the size is captured before
            // polling.
            pollRunnable?.let { uiHandler.removeCallbacks(it) }
            pollDeviceItems(curSize, 10)
            return
        } else {
            // Only the last segment is kept, with its slash, and appended to "/storage": a URI
            // ending "/ABCD-1234" is checked as "/storage/ABCD-1234".
            val slashIndex = uri.toString().lastIndexOf("/")
            val uriStr = uri.toString().substring(slashIndex)
            val f = File("/storage$uriStr")
            if (f.exists()) {
                // An existing path is appended straight to deviceItems without a reload; a path
                // that does not exist leads to a full setupDeviceList.
                deviceItems.add(BrowseEntry(f.name, f.path))
                deviceAdapter?.setFileData(deviceItems)
                return
            }
        }
        setupDeviceList()
    }

    private var pollRunnable: Runnable? = null

    /**
     * Each pass reloads the list. Starting from curSize 2 and remaining 10, an unchanged size
     * reschedules up to ten times at one-second gaps, for eleven loads in all. After that, or on
     * the first change, the list is rebuilt.
     */
    private fun pollDeviceItems(curSize: Int, remaining: Int) {
        if (loadDeviceItems().size == curSize && remaining > 0) {
            pollRunnable = Runnable { pollDeviceItems(curSize, remaining - 1) }
                .also { uiHandler.postDelayed(it, 1000) }
            return
        }
        pollRunnable = null
        setupDeviceList()
    }

    /**
     * Both lookups use a nullable cast, so a layout without these IDs leaves the fields null
     * instead of throwing.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        deviceListView = view.findViewById(R.id.adapterViewExplorerDevice) as AbsListView?

        cloudListView = view.findViewById(R.id.adapterViewExplorerCloud) as AbsListView?

    }

    override fun bindContainer(ejectType: DiscMode) {
        val handler: Handler = Handler(Looper.getMainLooper())
        val r: Runnable = Runnable { deviceAdapter?.setFileData(loadDeviceItems()) }
        handler.postDelayed(r, 1000)
    }

    /**
     * Cancels a pending poll so that it cannot reload or rebind lists after the view is destroyed.
     */
    override fun onDestroyView() {
        pollRunnable?.let { uiHandler.removeCallbacks(it) }
        pollRunnable = null
        super.onDestroyView()
    }

    /**
     * setupButtons runs before setupDeviceList, and refreshNetworkState then sets the connection
     * views.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setupButtons()

        setupDeviceList()

        refreshNetworkState()

        val activity = containerActivity
    }

    /**
     * The name argument is ignored; the call only rebuilds the device list.
     */
    override fun setName(name: String) {
        setupDeviceList()
    }

    override fun onResume() {
        super.onResume()

        // Clears the HLDS log listener each time the fragment resumes.
        HLDS.setLogListener(null)
    }

    /**
     * When connected, the offline text is hidden and the login layout shown, and onContainerReady
     * may then hide the login layout again if an account is signed in.
     */
    override fun onNetworkChanged(connected: Boolean) {
        if (!isAdded) return

        tvInternetConnectionExplorer?.visibility = Utils.toVisibility(!connected)
        layoutExplorerGoogleLogin?.visibility = Utils.toVisibility(connected)
        if (connected) {
            onContainerReady()
        }
    }


    /**
     * dropbox
     */
    private fun createRemoteFolder(folderPath: String) {
        // Any exception is ignored, such as one for a folder that already exists, so running this
        // on every restored session does no harm.
        try {
            DbxUserClient.getClient().files().createFolderV2(folderPath)
        } catch (e: Exception) {
        }
    }


    companion object {
        /**
         * Builds the fragment with no arguments bundle; all of its state comes from the container
         * activity.
         */
        fun newInstance(): ExplorerDeviceStorageFragment {
            val fragment = ExplorerDeviceStorageFragment()
            return fragment
        }
    }
}
