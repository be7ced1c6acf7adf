/*
 * Runs a shared backup screen that copies the selected items to a disc, a cloud account or device
 * storage, and shows space and progress. Worker threads and the cloud provider only post messages
 * to a main-looper Handler, which owns the byte counters and updates every dialog and progress
 * view. A size check runs per destination and reports back through message 100, which sets the
 * capacity ring and may open the space dialog. A backup goes through startBackup, then
 * canStartBackup, then a per-destination start method, and each run ends when the handler
 * processes BACKUP_PROGRESS_DONE.
 */
package kr.co.obbelix.udlink.backup3

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper
import kr.co.obbelix.udlink.dropbox.DbxAuth
import kr.co.obbelix.udlink.dialog.CommonMsgDialog
import kr.co.obbelix.udlink.dialog.FileSizeErrorDialog
import kr.co.obbelix.udlink.onboarding.CategoryFragment
import kr.co.obbelix.udlink.backup2.BackupItem
import kr.co.obbelix.udlink.cloud.backup.BackupProvider
import kr.co.obbelix.udlink.backup.dialog.BackupErrorDialog
import kr.co.obbelix.udlink.backup.dialog.BackupProgressDialog
import kr.co.obbelix.udlink.ui.CircularProgressView
import kr.co.obbelix.udlink.util.FileUtils
import kr.co.obbelix.udlink.util.ObjectCallback
import kr.co.obbelix.udlink.util.Utils
import kr.co.obbelix.udlink.util.VoidCallback
import java.io.File
import java.util.ArrayList

/**
 * 백업 feature의 공통 Fragment 베이스.
 * 카테고리별 백업 Fragment가 상속받아 사용한다.
 */
abstract class BackupBaseFragment(layoutResId: Int) : CategoryFragment(layoutResId) {
    /**
     * Carries one space check result from a worker thread to the handler: the summed size of the
     * top-level selected items and the free space on the current destination, both in bytes.
     */
    data class BackupSizeInfo(val backupTotalSize: Long, var backupMediumUsableSize: Long)

    // 하단 패널 컨트롤
    var tvBackupToDisc: TextView? = null
    var tvBackupToCloud: TextView? = null
    var tvBackupToStorage: TextView? = null
    var unlockSlider: SeekBar? = null
    var tvSliderLabel: TextView? = null
    var btnBackupStart: View? = null
    @JvmField var tvCapacityInfo: TextView? = null
    @JvmField var tvBackupSize: TextView? = null

    @JvmField var circularProgress: CircularProgressView? = null

    private var categoryTabLayout: LinearLayout? = null

    /**
     * Set true by startBackup and cleared by the DONE and MEDIA_SPACE_ERROR messages; the copy
     * loops skip their remaining items once it turns false.
     */
    @JvmField var backupRunning = false

    /**
     * Written by backupItem on the copy thread and read on the main thread when MEDIA_SPACE_ERROR
     * arrives, so the partly written file can be deleted.
     */
    private var targetFile: File? = null
    private var currentItem: BackupItem? = null
    /**
     * Volatile because the copy thread writes it and the main thread reads it while handling DONE;
     * a non-null value replaces the success text, and DONE clears it.
     */
    @Volatile private var copyError: String? = null
    /**
     * Assigned in onActivityCreated and given the handler, so the provider reports progress
     * through the same message codes.
     */
    var cloudHelper: BackupProvider? = null
        private set

    /* ==================================================================== *
     * UI 컨트롤
     * ==================================================================== */

    // 상단 백업 대상 라벨
    private var tvDestinationName: TextView? = null

    /**
     * Root folder for a device-storage backup; when it is null the storage thread sends DONE at
     * once and copies nothing.
     */
    abstract val backupDirectory: File?

    @JvmField var selectedItems: ArrayList<BackupItem> = ArrayList()

    val hostFragment: BackupFragment?
        get() = parentFragment as? BackupFragment

    /**
     * Falls back to DISC while there is no parent BackupFragment, so every destination switch
     * below also sees DISC in that case.
     */
    open val destinationType: SourceType
        get() = hostFragment?.backupTarget ?: SourceType.DISC

    /** 기본 선택 탭 */
    abstract val defaultTabIndex: Int
    /**
     * Tab titles in the same index order as categoryListeners; index 2 is the tab hidden in
     * onActivityCreated.
     */
    val titleIds: Array<Int> = arrayOf(
        R.string.title_backup_file,
        R.string.title_backup_cloud,
        R.string.title_backup_sns,
        R.string.title_backup_photo,
        R.string.title_backup_disc
    )

    /** 탭 5개에 대응하는 클릭 리스너 */
    val categoryListeners: Array<View.OnClickListener> = arrayOf(
        View.OnClickListener { hostFragment?.openDiscBackup() },
        View.OnClickListener { hostFragment?.openCloudBackup() },
        View.OnClickListener { hostFragment?.openSnsBackup() },
        View.OnClickListener { hostFragment?.openPhotoBackup() },
        View.OnClickListener { hostFragment?.openDeviceBackup() }
    )

    /**
     * When true, onViewCreated leaves focus alone instead of moving it to the default tab.
     */
    var skipFocus: Boolean = false

    @JvmField var leftAdapter: BackupItemAdapter? = null
    @JvmField var rightAdapter: BackupItemAdapter? = null

    var scrollView: ScrollView? = null

    /**
     * 백업 알림(NotificationManager)을 취소하기 위한 콜백.
     */
    @JvmField var notificationCanceller: VoidCallback? = null

    /**
     * Built on first access with the destination and canceller current at that moment; a later
     * destination change does not reach a dialog that already exists.
     */
    var progressDialog: BackupProgressDialog? = null
        get() {
            if (field == null) {
                field = BackupProgressDialog(containerActivity, notificationManager, destinationType, notificationCanceller)
            }
            return field
        }
        private set

    var alertDialog: BackupErrorDialog? = null
        get() {
            if (field == null) {
                field = BackupErrorDialog(containerActivity)
            }
            return field
        }
        private set

    /**
     * Stays null and is retried on the next access while containerActivity is null, which is why
     * callers use ?.show().
     */
    var spaceDialog: FileSizeErrorDialog? = null
        get() {
            if (field == null && containerActivity != null) {
                field = FileSizeErrorDialog(containerActivity)
            }
            return field
        }
        private set

    /**
     * Bound to the main looper, so every view change below runs on the UI thread even when a copy
     * or size thread sends the message; the three counters are shared by all cases.
     */
    val handler: Handler = object : Handler(Looper.getMainLooper()) {
        private var totalSize: Long = 0
        private var usableSize: Long = 0
        private var copiedBytes: Long = 0

        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Space check result posted by postSizeInfo. The capacity views are refreshed
                // every time; the space dialog opens only when the selection is larger than the
                // free space.
                100 -> {
                    val size = msg.obj as BackupSizeInfo
                    totalSize = size.backupTotalSize
                    usableSize = size.backupMediumUsableSize

                    // 백업 대상 사이즈가 크면 dialog
                    if (totalSize > usableSize) {
                        spaceDialog?.show()

                        // 부족 했을 때 텍스트 code
                        val messageResId = if (destinationType == SourceType.CLOUD) {
                            R.string.dialog_explorer_insufficient_space_cloud
                        } else {
                            R.string.dialog_explorer_insufficient_space
                        }
                        spaceDialog?.infoText?.setText(messageResId)
                    }
                    // Fills the ring with the share of free space the backup would use, for
                    // example 3 GB over 4 GB gives 75.
                    val percent = (totalSize.toDouble() / usableSize.toDouble()) * 100
                    circularProgress?.setProgress(percent.toInt(), 0, true)
                    tvBackupSize?.text = Utils.formatSize(totalSize.toDouble())
                    tvCapacityInfo?.text = "/" + Utils.formatSize(usableSize.toDouble())
                }

                BACKUP_PROGRESS_SIZE -> {
                    // arg1 is added to the bytes counted so far. Only storage stores the new
                    // total; other destinations count whole items at FINISH, so for them arg1 is
                    // read against the last finished total.
                    var currentCopied = copiedBytes + msg.arg1

                    if (destinationType == SourceType.STORAGE) {
                        copiedBytes = currentCopied
                    }

                    // Scaled to 0–10000 to match the bar max set at INIT. For example, 80 of 200
                    // bytes gives 4000, and the percent text shows 40.
                    val progress = ((currentCopied.toDouble() / totalSize.toDouble()) * 10000).toInt()
                    progressDialog?.let {
                        it.progressBar.progress = progress
                        it.percentText.text = (progress / 100).toString()
                    }
                }

                // Resets the byte counter and switches the progress dialog into running mode; disc
                // backups hide the cancel button, other destinations show it with the cancel
                // label.
                BACKUP_PROGRESS_INIT -> {
                    copiedBytes = 0
                    progressDialog?.let { dialog ->
                        dialog.show()

                        // 다이얼로그 초기 상태 설정
                        dialog.cleanupLayout.visibility = View.INVISIBLE

                        if (destinationType == SourceType.DISC) {
                            dialog.cancelButton.visibility = View.INVISIBLE

                        } else {
                            dialog.cancelButton.visibility = View.VISIBLE
                            (dialog.cancelButton as? Button)?.setText(R.string.common_cancel)
                        }

                        dialog.screenOnView.visibility = View.VISIBLE
                        dialog.prepareLayout.visibility = View.INVISIBLE

                        // 진행 UI 노출
                        dialog.progressLayout.visibility = View.VISIBLE
                        dialog.percentTitleText?.visibility = View.VISIBLE
                        dialog.progressBar.progress = 0
                        dialog.progressBar.max = 10000
                        dialog.progressBar.visibility = View.VISIBLE
                        dialog.detailLayout?.visibility = View.VISIBLE

                        // 안내 문구는 숨김
                        dialog.infoText.visibility = View.INVISIBLE

                        // 선택 항목 요약
                        dialog.filesCountText?.text = BackupItem.summarize(selectedItems, false)

                        dialog.percentText.visibility = View.VISIBLE
                        dialog.percentText.text = "0"

                        // 처리 중 파일명 초기화
                        dialog.fileNameText?.text = ""
                    }
                }

                // Shows the name of the item about to be copied and remembers it, so a space error
                // can close its stream.
                BACKUP_PROGRESS_NEXT -> {
                    (msg.obj as? BackupItem)?.let { item ->
                        progressDialog?.fileNameText?.text = item.displayName
                        currentItem = item
                    }
                }

                // Closes the item's source once it is finished; destinations other than storage
                // add the item's full size here, because their SIZE messages do not accumulate.
                BACKUP_PROGRESS_FINISH -> {
                    val item = msg.obj as BackupItem
                    if (destinationType != SourceType.STORAGE) {
                        copiedBytes += item.size
                    }
                    item.close()
                }

                // Ends the run. The dialog moves to its finished layout, and then all counters,
                // the target file and the error are reset so the next run starts from zero.
                BACKUP_PROGRESS_DONE -> {
                    backupRunning = false
                    progressDialog?.let { dialog ->
                        // 준비 뷰 → 진행 뷰
                        dialog.prepareLayout.visibility = View.INVISIBLE
                        dialog.progressLayout.visibility = View.VISIBLE
                        dialog.percentText.text = "100"
                        dialog.cleanupLayout.visibility = View.VISIBLE

                        if (dialog.cancelButton != null) {
                            val isLandscape = HLDS.getAppContext().resources.getBoolean(R.bool.landscape_mode)
                            dialog.cancelButton.visibility = if (isLandscape) View.INVISIBLE else View.GONE
                        }

                        dialog.infoText.visibility = View.VISIBLE
                        dialog.infoText.setText(R.string.dialog_backup_done)
                        // A recorded copy error replaces the done text with the error label and
                        // the exception text in brackets.
                        copyError?.let { dialog.infoText.text = getString(R.string.backup_backup_error) + "(" + it + ")" }
                        dialog.cleanupCancelButton?.visibility = View.GONE

                        dialog.screenOnView.visibility = View.GONE
                        dialog.percentTitleText?.visibility = View.INVISIBLE
                        dialog.progressBar.visibility = View.GONE
                        dialog.detailLayout?.visibility = View.GONE

                        dialog.fileNameText?.text = ""
                    }
                    copiedBytes = 0
                    usableSize = 0
                    totalSize = 0
                    targetFile = null
                    copyError = null
                }

                // Stops the run. For storage it closes the current source and deletes the partly
                // written target file; for cloud it closes the source and calls abort on the
                // provider.
                BACKUP_MEDIA_SPACE_ERROR -> {
                    backupRunning = false
                    if (destinationType == SourceType.STORAGE) {
                        HLDS.logDebug("BackupBaseFragment", "copyTargetFile : " + targetFile?.name)
                        currentItem?.close()
                        targetFile?.delete()
                    } else if (destinationType == SourceType.CLOUD) {
                        currentItem?.close()
                        cloudHelper?.abort()
                    }
                    targetFile = null
                }

                // Posted one second after onActivityCreated. It checks space quietly, and
                // updateDestinationViews then runs a second check for the current selection.
                130 -> {
                    dispatchSizeCheck(false)
                    updateDestinationViews()
                }
            }
        }
    }

    /* ==================================================================== *
     * 초기화
     * ==================================================================== */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The category tab layout is already bound here, since onViewCreated runs before
        // onActivityCreated.
        super.onActivityCreated(savedInstanceState)

        // 조건에 따라 세 번째 탭(SNS)을 숨긴다
        if (isContainerReady()) {
            categoryTabLayout?.let {
                val snsTabIndex = 2
                val snsTab = it.getChildAt(snsTabIndex)
                snsTab.visibility = View.GONE
            }
        }

        // 백업 알림 취소 콜백 등록
        notificationCanceller = object : VoidCallback {
            // Uses BACKUP_NOTI_ID to cancel the backup notification; notificationManager is
            // asserted non-null when this callback runs.
            override fun onComplete() {
                notificationManager!!.cancel(BACKUP_NOTI_ID)
            }
        }

        // The delay lets the views and the parent fragment settle before the first size check and
        // the destination refresh.
        postMessageDelayed(handler, 130, 1000L)

        cloudHelper = BackupProvider.factory.create(handler, containerActivity)
    }


    /**
     * Returning true makes canStartBackup refuse to start; the show flag is passed on from the
     * caller.
     */
    abstract fun checkDiscSize(show: Boolean): Boolean

    override fun getSelectedTextColorRes(): Int =
        R.color.selector_backup_category_selected

    override fun getSelectedBackgroundRes(): Int =
        R.drawable.selector_backup_category_selected

    override fun getBackgroundRes(): Int =
        R.drawable.selector_backup_category

    override fun getLightTextColorRes(): Int =
        R.color.selector_backup_category

    /** 백업 대상 목록 */
    open fun getBackupList(): ArrayList<BackupItem>? {
        // Subclasses may return another list or null; null skips the empty-list check in
        // canStartBackup and counts as zero bytes in postSizeInfo.
        return selectedItems
    }

    /**
     * The flag is raised only after every precondition passes and before dispatch, because the
     * copy loops check it for each item.
     */
    fun startBackup() {

        if (!canStartBackup()) {
            return
        }

        backupRunning = true
        when (destinationType) {
            SourceType.DISC -> {
                startDiscBackup()
            }
            SourceType.CLOUD -> {
                startCloudBackup()
            }
            SourceType.STORAGE -> {
                startStorageBackup()
            }
        }
    }

    abstract fun startDiscBackup()

    /**
     * Sends INIT and then hands the list to the provider. The callback copies each item with the
     * object the provider returns and sends DONE once the loop finishes, even if the run was
     * stopped partway.
     */
    fun startCloudBackup() {
        val backupFiles = getBackupList()

        if (backupFiles != null && backupFiles.size > 0) {
            handler.sendEmptyMessage(BACKUP_PROGRESS_INIT)

            val callback: ObjectCallback = object : ObjectCallback {
                override fun onResult(obj: Any) {
                    for (item in backupFiles) {
                        if (!backupRunning) {
                            continue
                        }
                        // Items marked isRoot go through downloadItem and all others through
                        // copyItem, both given the provider's result object.
                        if (item.isRoot) {
                            cloudHelper?.downloadItem(item, obj)
                        } else {
                            cloudHelper?.copyItem(item, obj)
                        }
                    }
                    handler.sendEmptyMessage(BACKUP_PROGRESS_DONE)
                }
            }
            cloudHelper?.startCopy(backupFiles, callback, this)
        } else {
            containerActivity?.let {
                val dialog = CommonMsgDialog(it)
                dialog.show()
                dialog.setDialogTitle("")
                dialog.setMessage(HLDS.getStringById(R.string.cd_insert_data_disc))
            }
        }
    }

    /**
     * INIT is queued before the worker thread starts, so the dialog is set up before any progress
     * message from the copy reaches the main queue.
     */
    private fun startStorageBackup() {
        handler.sendEmptyMessage(BACKUP_PROGRESS_INIT)

        val runnable: Runnable = object : Runnable {
            override fun run() {
                val currDir = backupDirectory
                if (currDir == null) {
                    handler.sendEmptyMessage(BACKUP_PROGRESS_DONE)
                    return
                }

                val selectedList = getBackupList()
                if (selectedList != null) {
                    // An exception here stops the remaining items and is stored in copyError; DONE
                    // is still sent afterwards, so the dialog always reaches its finished state.
                    try {
                        for (item in selectedList) {
                            if (!backupRunning) {
                                continue
                            }
                            // isRoot items are copied straight into the backup folder; other items
                            // become a subfolder named after displayName and are copied
                            // recursively.
                            if (item.isRoot) { // 파일 복사
                                backupItem(item, currDir)
                            } else { // 폴더 복사
                                val parentDir = File(currDir, item.displayName)
                                copyItemTree(item, parentDir)
                            }
                        }
                    } catch (e: Exception) {
                        HLDS.onError(e)
                        copyError = e.toString()
                    }
                }
                handler.sendEmptyMessage(BACKUP_PROGRESS_DONE)
            }
        }
        Thread(runnable).start()
    }

    /**
     * Mirrors the item tree on disk, creating each folder before its children are copied. File
     * children use backupItem and folder children recurse one level deeper.
     */
    private fun copyItemTree(parentItem: BackupItem, parentDir: File) {
        if (!parentDir.exists()) {
            parentDir.mkdirs()
        }

        for (item in parentItem.children) {
            if (item.isRoot) {
                backupItem(item, parentDir) // 파일 복사
            } else {
                val dir = File(parentDir, item.displayName)
                copyItemTree(item, dir) // 디렉토리 복사
            }
        }
    }

    /**
     * Brackets each file with NEXT and FINISH. FINISH is sent even when the file is skipped or
     * fails, so the source stream is closed in every case.
     */
    private fun backupItem(item: BackupItem, parentDir: File) {
        handler.obtainMessage(BACKUP_PROGRESS_NEXT, item).sendToTarget()

        val targetFile = File(parentDir, item.displayName)
        this.targetFile = targetFile
        this.currentItem = item
        // An existing file with the same name is kept as it is and not overwritten; only a debug
        // line is logged.
        if (targetFile.exists()) {
            HLDS.logDebug("BackupBaseFragment", "file exists " + targetFile.name)
        } else {
            try {
                // A false return from copyStream is turned into an IOException, so it takes the
                // same path as a thrown error: the partial file is deleted, the error is stored,
                // and the loop goes on.
                if (!FileUtils.copyStream(item.openStream(containerActivity), targetFile, handler, BACKUP_PROGRESS_SIZE))
                    throw java.io.IOException(targetFile.name)
            } catch (e: Exception) {
                HLDS.onError(e)
                targetFile.delete()
                copyError = e.toString()
            }
        }
        handler.obtainMessage(BACKUP_PROGRESS_FINISH, item).sendToTarget()
    }

    open fun onBackupStart() {

    }

    /**
     * Stores the choice on the parent fragment first, because destinationType reads it back, then
     * lets subclasses react and redraws the views.
     */
    private fun setDestination(target: SourceType) {
        hostFragment?.backupTarget = target
        onDestinationChanged()
        updateDestinationViews()
    }

    open fun onDestinationChanged() {}
    /**
     * The disc and storage buttons switch at once; the cloud button switches only when the
     * activity reports a signed-in cloud account and otherwise shows a long toast.
     */
    private fun bindDestinationButtons(view: View) {
        tvBackupToDisc = view.findViewById(R.id.tvBackupToDisc)
        tvBackupToCloud = view.findViewById(R.id.tvBackupToCloud)
        tvBackupToStorage = view.findViewById(R.id.tvBackupToStorage)

        tvBackupToDisc?.setOnClickListener {
            setDestination(SourceType.DISC)
        }

        tvBackupToCloud?.setOnClickListener {
            containerActivity?.let { activity ->
                if (activity.isCloudSignedIn) {
                    setDestination(SourceType.CLOUD)
                } else {
                    Toast.makeText(activity, R.string.cloud_login_no_signedin_message, Toast.LENGTH_LONG).show()
                }
            }
        }

        tvBackupToStorage?.setOnClickListener {
            setDestination(SourceType.STORAGE)
        }
    }


    /**
     * The checks run in order: activity, read-storage permission, a non-empty list, then space. A
     * missing activity or permission returns false with no message; an empty list opens the error
     * dialog.
     */
    private fun canStartBackup(): Boolean {
        if (containerActivity == null) {
            return false
        }

        if (!Utils.hasPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return false
        }

        val backupList = getBackupList()
        if (backupList != null) {
            if (backupList.size == 0) {
                alertDialog?.show()
                alertDialog?.showError(getString(R.string.backup_add_file_required))
                return false
            }

            if (containerActivity != null) {
                containerActivity?.restartAudioCd()
            }
        }

        // checkStorageSize and checkCloudSize always return false, so only a disc subclass can
        // block here synchronously; the other destinations report a shortage later through message
        // 100.
        if (dispatchSizeCheck(true)) return false
        return true
    }


    /**
     * Reads free space on external storage on a background thread and returns false at once; the
     * result reaches the UI only through postSizeInfo.
     */
    private fun checkStorageSize(show: Boolean): Boolean {
        Thread {
            val rootDir = Environment.getExternalStorageDirectory()
            val availableSize = Utils.getAvailableSize(rootDir.path)
            postSizeInfo(availableSize)
        }.start()
        return false
    }

    /**
     * Runs on the calling worker thread and adds up item.size of the top-level list only. For
     * example, items of 100 and 250 bytes give a total of 350, which is posted as message 100.
     */
    private fun postSizeInfo(mediumUsableSize: Long) {
        var backupTotalSize: Long = 0

        val backupList = getBackupList()
        if (backupList != null) {
            for (item in backupList) {
                backupTotalSize += item.size
            }
        }
        val info = BackupSizeInfo(backupTotalSize, mediumUsableSize)
        handler.obtainMessage(100, info).sendToTarget()
    }

    /**
     * A Google account is checked first and Dropbox second; with neither linked, no message is
     * posted. A quota result that is not a Long counts as 0 bytes free.
     */
    private fun checkCloudSize(show: Boolean): Boolean {
        Thread {
            if(GoogleSignIn.getLastSignedInAccount(HLDS.getAppContext()) != null) {
                // 구글 로그인 시
                val helper = DriveServiceHelper.newInstance()
                val availableSize = helper.freeSpace
                postSizeInfo(availableSize)
            } else if(DbxAuth.isLinked()) {
                DbxAuth.fetchQuota(object : ObjectCallback {
                    override fun onResult(obj: Any) {
                        val availableSize = obj as? Long ?: 0L
                        postSizeInfo(availableSize)
                    }
                })
            }
        }.start()
        return false
    }

    /**
     * Highlights the chosen destination in the title, backgrounds and text colors, then re-checks
     * space and shows the dialog only if items are selected.
     */
    fun updateDestinationViews() {
        // 상단 대상 이름 텍스트
        val nameResId = when (destinationType) {
            SourceType.DISC -> R.string.cd_dvd
            SourceType.CLOUD -> R.string.cloud
            SourceType.STORAGE -> R.string.device_storage
        }
        tvDestinationName?.setText(nameResId)

        // 각 대상 버튼의 drawable/color
        tvBackupToDisc?.setBackgroundResource(getDestinationBackground(SourceType.DISC))
        tvBackupToCloud?.setBackgroundResource(getDestinationBackground(SourceType.CLOUD))
        tvBackupToStorage?.setBackgroundResource(getDestinationBackground(SourceType.STORAGE))

        styleDestinationLabel(tvBackupToDisc, SourceType.DISC)
        styleDestinationLabel(tvBackupToCloud, SourceType.CLOUD)
        styleDestinationLabel(tvBackupToStorage, SourceType.STORAGE)

        // 타겟 바뀌면 용량 다시 체크
        dispatchSizeCheck(selectedItems.size > 0)
    }

    /**
     * Chooses the space check for the current destination; true means the backup must not start.
     */
    fun dispatchSizeCheck(show: Boolean): Boolean {
        return when (destinationType) {
            SourceType.DISC -> checkDiscSize(show)
            SourceType.CLOUD -> checkCloudSize(show)
            SourceType.STORAGE -> checkStorageSize(show)
        }
    }

    /**
     * Landscape uses one selected and one normal drawable for all three buttons; portrait uses
     * left, center and right shapes for disc, cloud and storage.
     */
    open fun getDestinationBackground(type: SourceType): Int {
        return if (HLDS.getAppContext().resources.getBoolean(R.bool.landscape_mode)) {
            if (type == destinationType) {
                R.drawable.selector_backup_dest_selected
            } else {
                R.drawable.selector_backup_dest_normal
            }
        } else {
            if (type == destinationType) {
                when (type) {
                    SourceType.DISC -> R.drawable.shape_backup_dest_left_selected
                    SourceType.CLOUD -> R.drawable.shape_backup_dest_center_selected
                    SourceType.STORAGE -> R.drawable.shape_backup_dest_right_selected
                }
            } else {
                when (type) {
                    SourceType.DISC -> R.drawable.shape_backup_dest_left_normal
                    SourceType.CLOUD -> R.drawable.shape_backup_dest_center_normal
                    SourceType.STORAGE -> R.drawable.shape_backup_dest_right_normal
                }
            }
        }
    }

    /* ==================================================================== *
     * View 바인딩
     * ==================================================================== */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Binds all controls here, because later handler messages and destination updates write to
        // these view fields and skip them while they are null.
        super.onViewCreated(view, savedInstanceState)


        // 디스크 꺼내기
        view.findViewById<View?>(R.id.btnDiscEject)?.setOnClickListener {
            containerActivity?.ejectDiscWithMessage()
        }

        view.findViewById<View?>(R.id.btnBackupSelectReStartLand)?.setOnClickListener {
            hostFragment?.resetAndSelectTarget()
        }

        categoryTabLayout = view.findViewById(R.id.layoutAudioCategoryTab)
        categoryTabLayout?.let { layout ->
            // 5개 탭 세팅
            setCategory(layout, defaultTabIndex,titleIds, categoryListeners)
            if(!skipFocus){
                layout.getChildAt(defaultTabIndex).requestFocus()
            }
        }
        // 상단 백업 대상 텍스트 (예: "CD/DVD")
        tvDestinationName = view.findViewById(R.id.tvBackupTargetDesc)

        // 슬라이더
        unlockSlider = view.findViewById(R.id.backupUnlockSlider)
        // The slider is disabled here even though bindSeekBar still attaches its release handler
        // to it.
        unlockSlider?.setEnabled(false)

        tvSliderLabel = view.findViewById(R.id.tvBackupSlider)
        bindSeekBar(unlockSlider, tvSliderLabel)

        btnBackupStart = view.findViewById(R.id.btnBackupStart)
        btnBackupStart?.setOnClickListener {
            startBackup()
        }

        tvCapacityInfo = view.findViewById(R.id.tvBackupCapaInfo)
        tvBackupSize = view.findViewById(R.id.tvBackupSize)

        // 대상 버튼 바인딩
        bindDestinationButtons(view)
    }
    /**
     * On release, a position above 97 starts the backup; the thumb then always slides back to 3
     * over 300 ms, and the label's alpha returns to 1 when the slide ends.
     */
    private fun bindSeekBar(seekBar: SeekBar?, unlockLabel: TextView?) {
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (seekBar.progress > 97) {
                    startBackup()
                }

                val animator = ObjectAnimator.ofInt(seekBar, "progress", 3)
                animator.interpolator = AccelerateDecelerateInterpolator()
                animator.duration = 300
                animator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator) {
                        unlockLabel?.alpha = 1f
                    }

                    override fun onAnimationCancel(animation: Animator) {

                    }

                    override fun onAnimationRepeat(animation: Animator) {

                    }

                    override fun onAnimationStart(animation: Animator) {
                    }

                })
                animator.start()
            }
        })
    }

    /**
     * Only the button matching the current destination gets the selected color; every other button
     * gets the light text color.
     */
    fun styleDestinationLabel(view: TextView?, buttonType: SourceType) {
        if (view == null) return

        if (buttonType == destinationType) {
            view.setTextColor(ContextCompat.getColor(HLDS.getAppContext(), R.color.selector_backup_selected))
        } else {
            view.setTextColor(HLDS.getColorById(R.color.textcolor_light))
        }
    }

    /* ==================================================================== *
     * 스크롤 관리
     * ==================================================================== */

    /**
     * 어댑터 항목 수에 따라 scrollView 표시 여부를 갱신
     */
    fun updateScrollVisibility() {
        // Adds the item counts of both adapters, skipping a null adapter, and shows the scroll
        // view only when the total is above zero.
        var totalCount = 0
        leftAdapter?.let { totalCount += it.count }
        rightAdapter?.let { totalCount += it.count }
        scrollView?.let { sv ->
            sv.visibility = Utils.toVisibility(totalCount > 0)
        }
    }

    /**
     * These codes are distinct from 100 and 130, which the handler also handles, so each message
     * lands in exactly one branch.
     */
    companion object {

        private const val BACKUP_PROGRESS_INIT = 114
        private const val BACKUP_PROGRESS_NEXT = 115
        private const val BACKUP_PROGRESS_SIZE = 116
        private const val BACKUP_PROGRESS_FINISH = 117
        private const val BACKUP_PROGRESS_DONE = 118
        private const val BACKUP_MEDIA_SPACE_ERROR = 123
        private const val BACKUP_NOTI_ID = 1234
    }
}
