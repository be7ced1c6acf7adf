/*
 * Serves as the base for category screens hosted by ContainerActivity. It holds a reference to
 * that container and builds a shared notification builder in onCreate, which must run before
 * showNotification, since the builder is forced non-null there. It starts and stops HLDSService
 * behind a counter, styles a row of category tabs and sends each tab click to the listener at the
 * same index. It also posts Handler messages after a delay from short-lived threads. The container
 * reference is cleared in onDestroyView; while it is null, runWhenReady stores onReady in
 * pendingAction instead of calling it.
 */
package kr.co.obbelix.udlink.onboarding

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import kr.co.obbelix.udlink.HLDS
import kr.co.obbelix.udlink.R
import kr.co.obbelix.udlink.activity.container.ContainerActivity
import kr.co.obbelix.udlink.activity.container.DiscMode
import kr.co.obbelix.udlink.service.HLDSService
import kr.co.obbelix.udlink.util.Utils
import kr.co.obbelix.udlink.util.VoidCallback

abstract class CategoryFragment(layoutId: Int) : Fragment(layoutId) {

    /**
     * Counts starts minus stops made through this fragment; stopHldsService returns early while it
     * is zero or below, so stops never outnumber starts.
     */
    private var serviceStartCount = 0
    /**
     * Set in onCreate and again in onViewCreated, and null after onDestroyView; isContainerReady,
     * notifyContainer and runWhenReady treat null as no container, and showNotification falls back
     * to the app context.
     */
    var containerActivity: ContainerActivity? = null
    // 메모리 캐시 맵 (제네릭 타입 처리를 위해 Any 사용)
    private var valueCache: HashMap<Any, Any?>? = null
    /**
     * Set only by runWhenReady when no container exists; its onComplete runs onReady and then
     * clears itself, so each stored action runs onReady at most once.
     */
    var pendingAction: VoidCallback? = null
    /**
     * Both notification fields are filled in onCreate and stay null before it.
     */
    @JvmField var notificationManager: NotificationManager? = null
    @JvmField var notificationBuilder: Notification.Builder? = null
    // Java subclasses read these both as fields and through these getters.
    fun getNotificationManager(): NotificationManager? = notificationManager
    fun getNotificationBuilder(): Notification.Builder? = notificationBuilder

    // ==========================================
    // 1. Fragment 라이프사이클 (Override)
    // ==========================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = activity
        // The fragment may only be hosted by ContainerActivity; any other host, or no host, fails
        // with a cast exception here.
        containerActivity = context as ContainerActivity

        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // On API 26 and later the builder takes a channel id, and the app package name is passed
        // as that id.
        notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, HLDS.packageName)
        } else {
            Notification.Builder(context)
        }
    }

    /**
     * Runs on a new thread that waits one second before filling the shared builder, so the
     * notification appears about a second after the call; posting with the fixed id 1234 means
     * each call replaces the previous notification rather than adding one.
     */
    protected open fun showNotification(title: String) {
        Thread {
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            notificationBuilder?.setContentTitle(title)
            notificationBuilder?.setContentText(title)
            notificationBuilder?.setSmallIcon(kr.co.obbelix.udlink.R.drawable.ic_launcher) // 작은 아이콘 리소스 설정
            notificationBuilder?.setLargeIcon(BitmapFactory.decodeResource(HLDS.getAppContext().resources, kr.co.obbelix.udlink.R.drawable.ic_launcher)) // 큰 아이콘 설정
            notificationBuilder?.setAutoCancel(true) // 클릭하면 알림 삭제
            notificationBuilder?.setOngoing(false)

            val intent = Intent(containerActivity ?: HLDS.getAppContext(), ContainerActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            // The fixed request code 100 with FLAG_UPDATE_CURRENT makes repeated calls reuse one
            // PendingIntent and update it, rather than creating new ones.
            val pIntent = PendingIntent.getActivity(containerActivity ?: HLDS.getAppContext(), 100, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            notificationBuilder?.setContentIntent(pIntent)

            // Throws on the worker thread if onCreate has not run yet, because the builder is
            // still null then.
            val notification = notificationBuilder!!.build()

            // Styleables 클래스의 패키지명으로 리소스 ID 조회
            val packageName = (R::class.java).`package`?.name

            // The id is looked up by name in the package of R; getIdentifier returns 0 when no
            // such id exists, which the next check relies on.
            val identifier = HLDS.getAppContext().resources.getIdentifier("right_icon", "id", packageName)

            // ID를 찾았다면 오른쪽 아이콘을 숨김
            if (identifier != 0) {
                // contentView can be null, in which case the safe call skips the hiding and the
                // icon stays as built.
                notification.contentView?.setViewVisibility(identifier, View.INVISIBLE)
            }

            // 알림 표시
            notificationManager?.notify(1234, notification)
        }.start()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A view made again after onDestroyView (a pager page coming back) takes its container
        // again; onCreate, which set it first, does not run twice.
        containerActivity = activity as? ContainerActivity
    }

    /**
     * Dropping the container and the cache here keeps the fragment from holding the activity while
     * it has no view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        containerActivity = null
        clearCache()
    }

    // ==========================================
    // 2. HLDS 리스너 및 이벤트
    // ==========================================

    open fun onNetworkChanged(connected: Boolean) {
        // Override in subclasses
    }

    override fun onResume() {
        super.onResume()
        // In landscape layouts every resume registers a log listener that switches the container
        // to its main tab.
        if (HLDS.getAppContext().resources.getBoolean(R.bool.landscape_mode)) {
            HLDS.setLogListener { notifyContainer() }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // In portrait layouts the same listener is registered when the fragment becomes hidden,
        // not on resume.
        if (hidden && HLDS.getAppContext().resources.getBoolean(R.bool.portrait_mode)) {
            HLDS.setLogListener { notifyContainer() }
        }
    }

    open fun onUriChanged(uri: Uri?) {
        // Override in subclasses
    }

    // ==========================================
    // 3. 서비스 관리
    // ==========================================

    protected open fun startHldsService() {
        // A detached fragment starts nothing and leaves the counter unchanged.
        val activity = getActivity() ?: return
        val intent = Intent(activity, HLDSService::class.java)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later a service started this way must call startForeground soon after
            // it starts, or the platform stops it.
            activity.startForegroundService(intent)
        } else {
            activity.startService(intent)
        }
        serviceStartCount++
    }

    protected open fun stopHldsService() {
        val activity = getActivity() ?: return
        if (serviceStartCount <= 0) return

        val intent = Intent(activity, HLDSService::class.java)
        try {
            // The stop runs 500 ms later on the main thread and looks up the activity again then,
            // so a fragment detached in the meantime skips it; the counter below still drops at
            // once.
            Handler(Looper.getMainLooper()).postDelayed({
                getActivity()?.stopService(intent)
            }, 500)
        } catch (e: Exception) {
            HLDS.onError(e)
        }
        serviceStartCount--
    }

    // ==========================================
    // 4. 유틸리티 및 헬퍼 메소드
    // ==========================================

    abstract fun bindContainer(mode: DiscMode)
    abstract fun onReady()
    open fun clearCache() {
        valueCache?.clear()
    }
    open fun setName(name: String) {
        // Override in subclasses
    }
    open fun notifyContainer() {
        containerActivity?.selectMainTab()
    }

    open fun onContainerReady() {
        // Override in subclasses
    }

    fun refreshNetworkState() {
        onNetworkChanged(Utils.isNetworkConnected())
    }
    /**
     * With a container present onReady runs at once; otherwise it waits in pendingAction for
     * whoever completes that callback.
     */
    fun runWhenReady() {
        if (containerActivity == null) {
            pendingAction = object : VoidCallback {
                override fun onComplete() {
                    onReady()
                    pendingAction = null
                }
            }
        } else {
            onReady()
        }
    }


    // ==========================================
    // 5. 스타일링 로직
    // ==========================================

    open fun getSelectedTextColorRes(): Int = R.color.selector_category_text_selected
    open fun getSelectedBackgroundRes(): Int = R.drawable.selector_explorer_category_selected_round
    open fun getLightTextColorRes(): Int = R.color.selector_category_text_light
    open fun getBackgroundRes(): Int = R.drawable.selector_explorer_category_round

    /**
     * Reads the container's externalStorageReady flag and returns false when there is no
     * container.
     */
    protected fun isContainerReady(): Boolean {
        return containerActivity?.externalStorageReady ?: false
    }

    /**
     * 1. setCategory 메소드
     */
    protected fun setCategory(
        layout: LinearLayout,
        selected: Int,
        categoryList: Array<Int>,
        clickListeners: Array<View.OnClickListener>,
        nextFocusDown: View? = null // 기본값 null
    ) {
        // The layout must have at least as many children as categoryList, in the same order; child
        // i gets a click listener bound to index i and the title from categoryList[i].
        for (i in categoryList.indices) {
            val child = layout.getChildAt(i)

            // CategoryClickListener 인스턴스 생성
            child.setOnClickListener(CategoryClickListener(layout, i, categoryList, clickListeners, nextFocusDown, this))

            nextFocusDown?.let {
                child.nextFocusDownId = it.id
            }

            // TextView 찾기
            val titleText = child.findViewById<TextView>(kr.co.obbelix.udlink.R.id.tvCategoryName)!!
            // The forced non-null fails if a child has no tvCategoryName view; in portrait mode
            // the child itself must carry that id, since findViewById on a view also matches the
            // view itself.
            titleText.setText(categoryList[i]) // Array<Int>[i]는 @StringRes Int 값임
        }

        // For example, selected 1 with three categories styles child 1 as selected and children 0
        // and 2 as plain.
        applyCategoryStyles(layout, selected, categoryList)
    }

    /**
     * 2. applyCategoryStyles 메소드
     */
    private fun applyCategoryStyles(layout: LinearLayout, selected: Int, categories: Array<Int>) {
        val resources = resources

        // Landscape expects each child to be a FrameLayout whose first child is the TextView;
        // portrait expects each child to be the TextView itself, and a mismatch fails the cast.
        if (resources.getBoolean(R.bool.landscape_mode)) {
            // 가로 모드: 중첩 뷰(FrameLayout) 처리
            for (i in categories.indices) {
                val child = layout.getChildAt(i) as FrameLayout
                // 첫번째 자식이 텍스트뷰라고 가정
                val textView = child.getChildAt(0) as TextView

                textView.setText(categories[i])

                // Only the index equal to selected is drawn bold with the selected colour and
                // background; a selected value outside the list leaves every tab plain.
                if (i == selected) {
                    textView.setTypeface(null, Typeface.BOLD)
                    textView.setTextColor(HLDS.getAppContext().resources.getColorStateList(getSelectedTextColorRes()))
                    textView.setBackgroundResource(getSelectedBackgroundRes())
                } else {
                    textView.setTypeface(null, Typeface.NORMAL)
                    textView.setTextColor(HLDS.getAppContext().resources.getColorStateList(getLightTextColorRes()))
                    textView.setBackgroundResource(getBackgroundRes())
                }
            }
        } else {
            // 세로 모드: 일반 텍스트뷰
            for (i in categories.indices) {
                val textView = layout.getChildAt(i) as TextView

                if (i == selected) {
                    textView.setTypeface(null, Typeface.BOLD)
                    textView.setTextColor(HLDS.getColorById(R.color.colorAccent))
                    textView.setBackgroundResource(R.drawable.shape_white_bottom_line)
                } else {
                    textView.setTypeface(null, Typeface.NORMAL)
                    val lightColor = getLightTextColorRes()
                    textView.setTextColor(HLDS.getAppContext().resources.getColorStateList(lightColor))

                    // Resource 0 removes the background, so unselected portrait tabs show none.
                    textView.setBackgroundResource(0)
                }
                textView.setText(categories[i])
            }
        }
    }

    /**
     * Each call starts its own thread, which sleeps for delay milliseconds and then sends a
     * message carrying obj to the handler.
     */
    fun postObjectDelayed(handler: Handler, what: Int, obj: Any, delay: Long) {
        Thread(DelayedMessage(delay, handler, what, obj)).start()
    }

    /**
     * Like postObjectDelayed but sends an empty message with only what set.
     */
    fun postMessageDelayed(handler: Handler, what: Int, delay: Long) {
        Thread(DelayedSend(delay, handler, what)).start()
    }

    // --- Nested Classes ---

    /**
     * 3. CategoryClickListener 클래스
     */
    internal class CategoryClickListener(
        var layout: LinearLayout,
        var current: Int,
        var categories: Array<Int>,
        var listeners: Array<View.OnClickListener>,
        var nextFocusDown: View?,
        val fragment: CategoryFragment
    ) : View.OnClickListener  {

        /**
         * A click first restyles the row with this tab's index as selected, then calls the
         * listener at the same index, so listeners must be at least as long as categories.
         */
        override fun onClick(v: View) {
            fragment.applyCategoryStyles(layout, current, categories)

            listeners.get(current).onClick(v)
        }
    }


    /**
     * Obtains a pooled Message with what and obj, then delivers it to the handler's thread after
     * the sleep.
     */
    private class DelayedMessage(
        private val delay: Long,
        private val handler: Handler,

        private val what: Int,
        private val obj: Any
    ) : Runnable {
        override fun run() {
            Thread.sleep(delay)
            Message.obtain(handler, what, obj).sendToTarget()
        }
    }

    /**
     * Sends only the what code after the sleep; no object is carried.
     */
    private class DelayedSend(
        private val delay: Long,
        private val handler: Handler,
        private val what: Int
    ) : Runnable {
        override fun run() {
            Thread.sleep(delay)
            handler.sendEmptyMessage(what)
        }
    }
}
