/*
 * Runs the app's main screen. It builds the player fragment and the navigation drawer, binds three
 * services, and listens for USB, media, screen and connectivity broadcasts. It also drives an
 * optical disc through a polling thread. At startup, onCreate calls initialize, which posts
 * MSG_SETUP_LAYOUT and, five seconds later, runs checkOnboarding; that leads to initUsb and then
 * MSG_DRIVE_READY, which builds a transport and the per-mode disc helpers, waits for USB
 * permission, and finally starts DiscCheckThread through onDriveReady. The thread checks the drive
 * once per second according to discState and posts messages to EventHandler, which shows dialogs,
 * switches the player mode or ejects on the main thread. The polling thread, helper threads and
 * the main thread all read and write the same plain fields: discState, discLoaded, discBusy,
 * loadingBusy and explorerBusy.
 */
package kr.co.obbelix.udlink.activity.container;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.dropbox.core.v2.users.FullAccount;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.onboarding.OnBoardActivity;
import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.atapi.SocketTransport;
import kr.co.obbelix.udlink.atapi.TransferResult;
import kr.co.obbelix.udlink.atapi.UsbTransport;
import kr.co.obbelix.udlink.audioburner.DiscMonitorThread;
import kr.co.obbelix.udlink.audiocdplayer.CdPlayer;
import kr.co.obbelix.udlink.audiocdplayer.RemoteControlReceiver;
import kr.co.obbelix.udlink.cloud.drive.DriveServiceHelper;
import kr.co.obbelix.udlink.dropbox.DbxAccountInfoTask;
import kr.co.obbelix.udlink.dropbox.DbxAuth;
import kr.co.obbelix.udlink.dialog.BlankDiscDialog;
import kr.co.obbelix.udlink.dialog.CommonMsgDialog;
import kr.co.obbelix.udlink.dialog.ConnectingDialog;
import kr.co.obbelix.udlink.dialog.ContainerDialog;
import kr.co.obbelix.udlink.dialog.ReadErrorDialog;
import kr.co.obbelix.udlink.dialog.YesNoDialog;
import kr.co.obbelix.udlink.explorer.DiscProbe;
import kr.co.obbelix.udlink.explorer.FileExplorer;
import kr.co.obbelix.udlink.fragment.audio.album.cloud.repository.CloudAudioAlbumRepository;
import kr.co.obbelix.udlink.service.AudioCDService;
import kr.co.obbelix.udlink.service.AudioFilePlayService;
import kr.co.obbelix.udlink.service.UDLinkServerService;
import kr.co.obbelix.udlink.media.BrowseEntry;
import kr.co.obbelix.udlink.media.FileEntry;
import kr.co.obbelix.udlink.backup2.ArchiveBackupItem;
import kr.co.obbelix.udlink.explorer.pager.ContainerFragment;
import kr.co.obbelix.udlink.explorer.pager.ContainerLandscapeFragment;
import kr.co.obbelix.udlink.explorer.pager.PortraitContainerFragment;
import kr.co.obbelix.udlink.usb.UsbConnection;
import kr.co.obbelix.udlink.usb.UsbPermissionHelper;
import kr.co.obbelix.udlink.util.StorageAccessUtils;
import kr.co.obbelix.udlink.util.Utils;
import kr.co.obbelix.udlink.util.VoidCallback;
import kr.co.obbelix.udlink.viewer.ImageViewerFragment;

/**
 * 앱 컨테이너 화면
 */
public class ContainerActivity extends AppCompatActivity {

    /**
     * Created by registerUsbReceiver; it stays null until then, and initUsb and onDestroy use null
     * to mean "not registered".
     */
    BroadcastReceiver usbReceiver;
    /**
     * Created by registerMediaReceiver; null means not registered, so initUsb registers it at most
     * once and onDestroy skips unregistering when it was never set.
     */
    BroadcastReceiver mediaReceiver;
    // 컨테이너 Main Fragment
    ContainerFragment playerFragment;
    // 컨테이너 Side Drawer
    private DrawerLayout drawerLayout;
    /**
     * Header views are looked up in setupLayout; until then they are null and updateAccountView
     * leaves the header alone.
     */
    ImageView profileImage;
    TextView accountNameText, accountEmailText;
    /**
     * Set by suspendPlayback and cleared in onResume; while true, CHECK_DISC messages are dropped
     * instead of switching the player mode.
     */
    private boolean discHandlingPaused = false;
    /**
     * Reported by isSuspended. Set by suspendPlayback, cleared by clearSuspend and whenever the
     * audio check finds the drive empty.
     */
    boolean cloudLoginActive = false;
    /**
     * Set by switchPlayerMode on the first CHECK_DISC for a disc; while set, further CHECK_DISC
     * messages only close the loading dialog. Cleared on eject, by onDiscStateChanged(false) and
     * by resetDiscState.
     */
    public boolean discBusy = false;
    /**
     * Set in onCreate from Utils.isTvMode. It is passed as a flag to the drive ID and command
     * calls, and it gates the eject toast in ejectDisc.
     */
    public boolean externalStorageReady = false;
    /**
     * sendKeyRepeat does nothing while this is false, which is its initial value.
     */
    public boolean keyInjectionEnabled = false;
    public boolean cloudFlag = false;
    /**
     * Replaced on every getTrackInfo call, and set to null when the disc session has no root node.
     */
    ArchiveBackupItem archiveItem = new ArchiveBackupItem();

    /**
     * onActivityResult passes results it does not handle itself to these listeners, in the order
     * they were added.
     */
    private List<ActivityResultListener> listeners = new ArrayList<>();

    // 광학 드라이브
    public AtapiCommandBase opticalDrive = null;
    // 오디오 CD 플레이어
    public CdPlayer audioCdPlayer = null;
    /**
     * The four helpers below and discInfo are rebuilt together in MSG_DRIVE_READY on the same
     * opticalDrive, and they stay null before the first drive-ready message.
     */
    public FileExplorer discReader = null;
    public DiscMonitorThread audioBurner = null;
    /**
     * Fully qualified because the inner DiscCheckThread class shadows this simple name inside the
     * activity.
     */
    public kr.co.obbelix.udlink.backup.DiscCheckThread dataBurner = null;
    // Media flags (copy protection) of the disc last loaded in explorer mode
    public DiscProbe discInfo = null;
    // Set when a new disc is loaded in explorer mode, cleared by the explorer once it has refreshed
    private boolean discChanged = false;
    // 이벤트 핸들러
    public EventHandler eventHandler = new EventHandler();
    /**
     * Service references are set by the connection callbacks and reset to null on disconnect, so
     * every caller checks for null first.
     */
    public UDLinkServerService serverService = null;
    public UdlinkServerConnection serverConnection = null;
    public AudioFilePlayService audioFileService = null;
    public AudioFilePlayConnection audioFileConnection = null;
    public AudioCDService audioCdService = null;
    public AudioCdConnection audioCdConnection = null;

    /**
     * Registered in onResume and unregistered in onPause, so network changes reach the fragment
     * only while the activity is resumed.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean online = Utils.isNetworkConnected();
            playerFragment.onNetworkChanged(online);
        }
    };

    /**
     * Registered in onCreate for screen on and off. It acts only on ARC devices, and only for the
     * screen-on action.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (HLDS.isArcDevice() && action != null) {
                    // Because the second test requires screen-on, the first test is always met, so
                    // the condition amounts to "action is screen-on".
                    if (!action.equals(Intent.ACTION_SCREEN_OFF) && action.equals(Intent.ACTION_SCREEN_ON)) {
                        HLDS.onScreenOn();
                    }
                }
            }
        }
    };

    /**
     * Guards the permission-wait loop in MSG_DRIVE_READY. Once resetDiscState clears it, that loop
     * exits at once, and onDriveReady runs only if permission was already granted.
     */
    boolean usbLoopRunning = true;
    /**
     * Run condition of DiscCheckThread. resetDiscState clears it, so a running poll ends within
     * about one tick; onUsbAttached sets it again before posting MSG_DRIVE_READY, so the next
     * thread can loop.
     */
    boolean audioLoopRunning = true;

    /**
     * True once a helper's checkDisc has accepted the current disc. It stops checkDisc from being
     * repeated on every tick, and eject requests are only acted on while it is set.
     */
    public boolean discLoaded = false;
    /**
     * Set on every data-backup poll tick and cleared on eject or reset.
     */
    public boolean blankDiscReady = false;
    /**
     * Last snapshot of USB storage paths. After a mass-storage detach, the new list is compared
     * with it to report mounts that disappeared.
     */
    List<String> usbDeviceNames = new ArrayList<>();
    /**
     * Null means no polling thread. onDriveReady and the SocketTransport callback start one only
     * when it is null, and resetDiscState nulls it so the next drive-ready starts a fresh thread.
     */
    DiscCheckThread discCheckThread;
    /**
     * Chooses which check runs on each tick and which menu switchPlayerMode selects; it is NODISC
     * at start and after every eject.
     */
    DiscMode discState = DiscMode.NODISC;
    /**
     * While either busy flag is set, the poll skips its tick. They also decide in
     * MSG_EJECT_REQUEST whether to eject at once or to ask through ejectDialog.
     */
    public boolean explorerBusy = false;
    public boolean loadingBusy = false;

    /**
     * ejectDialog, loadingDialog and connectingDialog are created in setupLayout; waitDialog is
     * created lazily by showWaitDialog.
     */
    EjectDialog ejectDialog;
    BlankDiscDialog loadingDialog;
    ConnectingDialog connectingDialog;
    ReadErrorDialog waitDialog;
    /**
     * Used by handleStorageGrant as the key under which the granted tree URI is saved; it starts
     * empty.
     */
    public String storagePath = "";

    /**
     * Main-looper handler given to CloudAudioAlbumRepository. Its what codes are separate from
     * EventHandler's: 20 here refreshes the account view, while 20 in EventHandler means disc
     * ejected.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 20: {
                    updateAccountView();
                    break;
                }
                case 21: {
                    refreshPlayerView();
                    break;
                }
            }
        }
    };

    /**
     * dispatchKey routes media keys by this value: 1 goes to the audio file service, 2 to the
     * audio CD service, and any other value drops the key.
     */
    public int playMode = 0;

    /**
     * Last bitmap applied to the background; setBackgroundBitmap compares against it by identity
     * to skip reapplying the same instance.
     */
    private Bitmap backgroundBitmap = null;

    /**
     * Polls the drive while audioLoopRunning is true and picks a check by discState. Exceptions
     * are printed and the loop goes on, so a failing check is simply retried on the next tick.
     */
    class DiscCheckThread extends Thread {

        @Override
        public void run() {

            while (audioLoopRunning) {
                try {
                    // Sleeping before the check gives one-second spacing, so the first check runs
                    // one second after start.
                    Thread.sleep(1000);
                    // A skipped tick still sleeps, so polling resumes at most one second after the
                    // busy flags clear.
                    if (explorerBusy || loadingBusy)
                        continue;

                    // NODISC shares the audio check, so an empty drive is probed for an audio disc
                    // first. A wrong disc advances discState with next(), so the next tick tries
                    // another mode's check.
                    switch (discState) {
                        case NODISC:
                        case AUDIO_PLAY:
                            checkAudioDisc();
                            break;
                        case EXPLORER:
                            checkExplorerDisc();
                            break;
                        case BURNER:
                            checkDataBackupDisc();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Only posts to the main thread; MSG_EJECT_REQUEST decides whether to eject or ask first.
         */
        private void requestEject() {
            if (eventHandler != null) {
                HLDS.logDebug("ContainerActivity", "send eject req");
                eventHandler.sendEmptyMessage(EventHandler.MSG_EJECT_REQUEST);
            }
        }

        /**
         * With a disc present and not yet loaded, checkDisc(false) decides whether to load; once
         * loaded, only eject requests are watched. Exactly one branch then posts. Load sets
         * AUDIO_PLAY and sends CHECK_DISC; loading shows the dialog; no disc resets to NODISC; a
         * wrong disc moves to the next mode.
         */
        private void checkAudioDisc() {
            // The player is built in MSG_DRIVE_READY, so ticks before that do nothing.
            if (audioCdPlayer == null)
                return;

            boolean needLoad = false;
            boolean disc = audioCdPlayer.hasDisc();

            if (disc) {
                if (!discLoaded)
                    needLoad = audioCdPlayer.checkDisc(false);
                else if (audioCdPlayer.isEjectRequested())
                    requestEject();
            } else {
                // Clearing discLoaded lets the next inserted disc go through checkDisc again.
                discLoaded = false;
                cloudLoginActive = false;
            }

            if (needLoad) {
                discLoaded = true;
                discState = DiscMode.AUDIO_PLAY;
                HLDS.logDebug("ContainerActivity", "1audioCheckLoop CHECK_DISC");
                eventHandler.sendEmptyMessage(EventHandler.CHECK_DISC);
            } else if (audioCdPlayer.isLoading()) {
                HLDS.logDebug("ContainerActivity", "audio play preparation loading disc");
                eventHandler.sendEmptyMessage(EventHandler.MSG_LOADING_DISC);
            } else if (audioCdPlayer.isWrongDisc() || audioCdPlayer.isNoDisc()) {
                if (audioCdPlayer.isNoDisc()) {
                    discState = DiscMode.NODISC;
                    eventHandler.sendEmptyMessage(EventHandler.MSG_DISC_REMOVED);
                } else if (audioCdPlayer.isWrongDisc())
                    discState = discState.next();
            }
        }

        /**
         * Unlike the audio check, this loads the disc into discSession and probes its media flags
         * on this polling thread before CHECK_DISC. MSG_LOADING_DISC is posted first so the dialog
         * is visible during the load. discChanged tells the explorer to refresh once.
         */
        private void checkExplorerDisc() {

            boolean needLoad = false;
            boolean hasDisc = discReader.hasDisc();
            if (hasDisc) {
                if (!discLoaded)
                    needLoad = discReader.checkDisc(false);
            } else
                discLoaded = false;

            if (needLoad) {
                discLoaded = true;
                eventHandler.sendEmptyMessage(EventHandler.MSG_LOADING_DISC);
                // From here on, getDiscSession, setCloudSessionEnabled and showImageViewer all use
                // the reader that just loaded this disc.
                discSession = discReader;
                discSession.load();
                discInfo.probeMedia(false);
                discChanged = true;
                eventHandler.sendEmptyMessage(EventHandler.CHECK_DISC);
            } else if (discReader.isLoading()) {
                eventHandler.sendEmptyMessage(EventHandler.MSG_LOADING_DISC);
            } else if (discReader.isWrongDisc() || discReader.isNoDisc()) {
                HLDS.logDebug("ContainerActivity", "wrong disc or no disc");
                // Both wrong and empty discs reset HLDS and post MSG_WRONG_DISC, which closes the
                // loading dialog.
                HLDS.resetState();
                eventHandler.sendEmptyMessage(EventHandler.MSG_WRONG_DISC);
                if (discReader.isNoDisc()) {
                    // This method runs only while discState is EXPLORER, so an empty drive posts
                    // one forced eject and switches to NODISC; later ticks run the audio check
                    // instead.
                    if (discState != DiscMode.NODISC)
                        eventHandler.sendEmptyMessage(EventHandler.MSG_NO_DISC);
                    discState = DiscMode.NODISC;
                } else if (discReader.isWrongDisc()) {
                    discState = discState.next();
                }
            }

            // Eject requests are checked after the load handling on every tick, including the tick
            // that just loaded the disc.
            if (discLoaded && discReader.isEjectRequested())
                requestEject();
        }

        /**
         * Unlike the other checks, this calls checkDisc(true, true, 0) on every tick whatever
         * discLoaded is, and marks blankDiscReady true whatever the result.
         */
        private void checkDataBackupDisc() {
            HLDS.logDebug("ContainerActivity", "3 2 databackupCheckLoop CHECK_DISC");
            boolean needLoad = dataBurner.checkDisc(true, true, 0);
            blankDiscReady = true;
            HLDS.logDebug("ContainerActivity", "burn blankDiscReadyForCapa " + blankDiscReady);

            if (needLoad) {
                discLoaded = true;
                HLDS.logDebug("ContainerActivity", "3 databackupCheckLoop CHECK_DISC");
                eventHandler.sendEmptyMessage(EventHandler.CHECK_DISC);
            } else if (dataBurner.isLoading()) {
                HLDS.logDebug("ContainerActivity", "data backup preparation loading disc");
                eventHandler.sendEmptyMessage(EventHandler.MSG_LOADING_DISC);
            } else if (dataBurner.isWrongDisc() || dataBurner.isNoDisc()) {
                HLDS.logDebug("databackupCheckLoop", "Wrong disc");
                // A wrong or missing disc goes straight to NODISC rather than next(), so the audio
                // check takes over on the next tick.
                discState = DiscMode.NODISC;
                discLoaded = false;
            }

            if (discLoaded && dataBurner.isEjectRequested())
                requestEject();
        }
    }

    /**
     * Creates the disc session on demand, then wraps its root node in a new ArchiveBackupItem.
     * When the root is null, for example before any disc is loaded, it clears archiveItem and
     * returns null.
     */
    public ArchiveBackupItem getTrackInfo() {
        if (discSession == null)
            discSession = getDiscSession();

        ArchiveBackupItem result;
        FileEntry rootNode = discSession.rootNode;
        if (rootNode != null) {
            archiveItem = new ArchiveBackupItem(rootNode);
            result = archiveItem;
        } else {
            archiveItem = null;
            result = null;
        }

        return result;
    }

    /**
     * Created during activity construction on the main thread, so messages posted by polling and
     * helper threads are handled on the main thread.
     */
    class EventHandler extends Handler {
        private static final int MSG_DRIVE_READY = 0;
        private static final int MSG_DISC_REMOVED = 10;
        private static final int CHECK_DISC = 11;
        private static final int MSG_LOADING_DISC = 12;
        private static final int MSG_WRONG_DISC = 13;
        private static final int MSG_EJECT_REQUEST = 15;
        private static final int MSG_UNSUPPORTED_DRIVE = 16;
        private static final int MSG_NO_DEVICE = 17;
        private static final int MSG_NO_DISC = 18;
        private static final int MSG_EJECT_FOR_ERROR = 19;
        private static final int MSG_DISC_EJECTED = 20;
        private static final int MSG_CLOUD_ERROR = 30;
        private static final int MSG_SETUP_LAYOUT = 1000;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Closes any previous transport, then builds a socket transport on ARC devices or
                // a USB transport otherwise, and rebuilds all five helpers on it. If a USB device
                // is known, it proceeds at once when permission is held, or requests permission
                // and waits for it.
                case MSG_DRIVE_READY:
                    if (audioCdService != null)
                        audioCdService.setEjectListener(new AudioCDService.OnEjectListener() {
                            @Override
                            public void onEject() {
                                ejectDiscWithMessage();
                            }
                        });

                    if (HLDS.isArcDevice()) {
                        if (opticalDrive != null)
                            opticalDrive.close();

                        // On ARC devices the transport's completion callback closes the connecting
                        // dialog and starts polling itself, if no poll thread exists.
                        opticalDrive = new SocketTransport(new VoidCallback() {
                            @Override
                            public void onComplete() {
                                connectingDialog.dismiss();
                                if (ContainerActivity.this.discCheckThread == null) {
                                    ContainerActivity.this.discCheckThread = new DiscCheckThread();
                                    ContainerActivity.this.discCheckThread.start();
                                }
                            }
                        });
                    } else {
                        if (opticalDrive != null)
                            opticalDrive.close();

                        opticalDrive = new UsbTransport(getApplicationContext());
                    }

                    audioCdPlayer = new CdPlayer(opticalDrive);
                    discReader = new FileExplorer(opticalDrive);
                    audioBurner = new DiscMonitorThread(opticalDrive);
                    dataBurner = new kr.co.obbelix.udlink.backup.DiscCheckThread(opticalDrive);
                    discInfo = new DiscProbe(opticalDrive);

                    // When the helper knows no device, nothing more happens here; initUsb then
                    // posts MSG_NO_DEVICE to show the connecting dialog.
                    final UsbPermissionHelper permission = UsbPermissionHelper.getInstance(ContainerActivity.this);
                    if (permission.getDevice() != null) {
                        if (connectingDialog != null)
                            connectingDialog.dismiss();

                        if (permission.hasPermission())
                            onDriveReady();
                        else {
                            permission.requestPermission();
                            // Waits off the main thread, checking every 300 ms until permission
                            // arrives or usbLoopRunning is cleared. onDriveReady then runs on this
                            // worker thread, not the main thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    while (usbLoopRunning) {
                                        if (permission.hasPermission())
                                            break;
                                        try {
                                            Thread.sleep(300);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (permission.hasPermission())
                                        onDriveReady();
                                }
                            }).start();
                        }
                    }
                    break;
                case MSG_CLOUD_ERROR:
                    // msg.obj must be an Exception, as loadCloudAlbums posts it.
                    HLDS.onActivityError(((Exception) msg.obj).getLocalizedMessage(), ContainerActivity.this);
                    break;
                case MSG_SETUP_LAYOUT:
                    setupLayout();
                    break;
                case MSG_UNSUPPORTED_DRIVE:
                    HLDS.logDebug("ContainerActivity", "Unsupported drive dialog");
                    break;
                case MSG_NO_DEVICE:
                    // Waits for a drive; dismissed once one is ready (MSG_DRIVE_READY, onUsbAttached).
                    if (connectingDialog != null)
                        connectingDialog.show();
                    break;
                // Both messages only close the loading dialog; the state change itself was already
                // made by the polling thread.
                case MSG_DISC_REMOVED:
                case MSG_WRONG_DISC:
                    dismissBusyDialog();
                    break;
                case CHECK_DISC:
                    // A dropped CHECK_DISC is not resent, because discLoaded stays true and no new
                    // CHECK_DISC is posted for that disc.
                    if (!discHandlingPaused)
                        switchPlayerMode();
                    break;
                case MSG_LOADING_DISC:
                    HLDS.logDebug("ContainerActivity", "loading disc...");
                    // dismissDialogs closes the wait, connecting and eject dialogs but not the
                    // loading dialog, which is shown next.
                    dismissDialogs();
                    showLoadingDialog();
                    break;
                case MSG_EJECT_FOR_ERROR:
                    HLDS.logDebug("ContainerActivity", "EJECT_FOR_ERROR");
                    handleEjectError();
                    break;
                case MSG_DISC_EJECTED:
                    // Posted by ejectDisc's worker. The fragment is told which mode was left
                    // before the state resets to NODISC.
                    setServiceEnabled(true);
                    if (playerFragment != null)
                        playerFragment.onDiscEjected(discState);
                    discState = DiscMode.NODISC;
                    break;
                case MSG_EJECT_REQUEST:
                    // Acts only while a disc is loaded. The selected menu index decides: 0 or 1
                    // ejects at once, 2 ejects unless explorerBusy, 3 unless loadingBusy, and
                    // anything else asks. For example, index 2 with explorerBusy shows
                    // ejectDialog, and its Yes button then calls ejectDiscWithMessage.
                    if (discLoaded) {
                        int selMenu = getSelectedMenuIndex();
                        switch (selMenu) {
                            case 0:
                            case 1:
                                ejectDiscWithMessage();
                                break;
                            case 2:
                                if (!explorerBusy)
                                    ejectDiscWithMessage();
                                else
                                    ejectDialog.show();
                                break;
                            case 3:
                                if (!loadingBusy)
                                    ejectDiscWithMessage();
                                else
                                    ejectDialog.show();
                                break;
                            default:
                                ejectDialog.show();
                                break;
                        }
                    }
                    // 요청 처리 후 종료
                    break;
                case MSG_NO_DISC:
                    // Forced eject with no prompt, posted when the explorer check finds the drive
                    // empty.
                    HLDS.logDebug("ContainerActivity", "EJECT_FORCELY");
                    ejectDiscWithMessage();
                    break;
            }
        }

        /**
         * Reads the vendor and product IDs from the CD player and stores them in the "drive"
         * preferences. It returns true if the vendor is supported or the product appears in any of
         * the four product lists.
         */
        private boolean saveDriveIdsAndCheck() {
            boolean supported = false;
            String vendorID = audioCdPlayer.getVendorId(externalStorageReady);
            String productID = audioCdPlayer.getProductId(externalStorageReady);

            SharedPreferences prefs = getSharedPreferences("drive", Activity.MODE_PRIVATE);
            // Two separate edits, each written with commit(), which saves synchronously on
            // whatever thread onDriveReady runs on.
            prefs.edit().putString("vendorID", vendorID).commit();
            prefs.edit().putString("productID", productID).commit();
            HLDS.logDebug("ContainerActivity", "vendorID : " + vendorID + "productID : " + productID);

            if (Utils.isSupportedVendor(vendorID))
                supported = true;
            else if (Utils.isSupportedProduct(productID) || Utils.isSupportedOemProduct(productID) ||
                    Utils.isSupportedExternalProduct(productID) || Utils.isSupportedPortableProduct(productID))
                supported = true;

            return supported;
        }

        /**
         * Starts the polling thread if none exists, except when the drive is not known, a USB
         * device is attached and its IDs are unsupported; then it posts MSG_UNSUPPORTED_DRIVE and
         * no polling starts. It may run on the main thread or on the permission-wait thread, and
         * it always ends by checking storage permission.
         */
        private void onDriveReady() {
            UsbPermissionHelper permission = UsbPermissionHelper.getInstance(ContainerActivity.this);
            final boolean supported = saveDriveIdsAndCheck();

            if (!audioCdPlayer.isKnownDrive()) {
                if (permission.getDevice() != null && !supported) {
                    HLDS.logDebug("ContainerActivity", "Unsupported drive detected");
                    HLDS.resetState();
                    eventHandler.sendEmptyMessage(MSG_UNSUPPORTED_DRIVE);
                } else if (discCheckThread == null) {
                    discCheckThread = new DiscCheckThread();
                    discCheckThread.start();
                }
            } else if (discCheckThread == null) {
                discCheckThread = new DiscCheckThread();
                discCheckThread.start();
            }
            checkStoragePermission();
        }
    }

    /**
     * Marks cloud login as active, pauses CHECK_DISC handling until the next onResume, and stops
     * the drive.
     */
    public void suspendPlayback() {

        cloudLoginActive = true;
        discHandlingPaused = true;
        if (opticalDrive != null) {
            opticalDrive.stop();
        }
    }

    /**
     * Clears only the login flag; discHandlingPaused stays set until onResume.
     */
    public void clearSuspend() {
        cloudLoginActive = false;
    }

    /**
     * The toast appears only when alert and externalStorageReady are both true. The CD service is
     * stopped at once and refreshed one second later. The drive work runs on a new thread: stop
     * the drive, close the eject dialog, clear the flags, post MSG_DISC_EJECTED and reset the
     * player.
     */
    private void ejectDisc(final boolean alert) {
        if (alert && externalStorageReady)
            Toast.makeText(this, R.string.disc_eject, Toast.LENGTH_LONG)
                    .show();

        if (audioCdService != null) {
            audioCdService.stop();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    audioCdService.refresh();
                }
            }, 1000);
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                stopPlayback();
                if (ejectDialog != null)
                    ejectDialog.dismiss();

                discLoaded = false;
                // Dropping the log listener makes the back button fall back to the
                // exit-confirmation logic.
                HLDS.setLogListener(null);

                // Posted before the busy flags below are cleared; the handler runs later on the
                // main thread.
                eventHandler.sendEmptyMessage(EventHandler.MSG_DISC_EJECTED);
                loadingBusy = false;
                explorerBusy = false;
                blankDiscReady = false;
                discBusy = false;
                if (audioCdPlayer != null)
                    audioCdPlayer.reset();
            }
        }).start();
    }

    /**
     * Stops the drive and, unless the audio player reports no disc, sends two control commands,
     * (0, 0) then (0, 2).
     */
    private void stopPlayback() {
        if (opticalDrive != null) {
            opticalDrive.stop();
            if (!audioCdPlayer.isNoDisc()) {
                opticalDrive.sendControl(0, 0);
                opticalDrive.sendControl(0, 2);
            }
        }
    }

    /**
     * Stops and releases the in-app CD player, then hands the drive to the CD service so the
     * service can play from it.
     */
    private void stopAudioPlayback() {
        if (audioCdPlayer != null) {
            audioCdPlayer.stop();
            audioCdPlayer.release();
        }

        if (opticalDrive != null && audioCdService != null)
            audioCdService.setDrive(opticalDrive);
    }

    /**
     * The first CHECK_DISC for a disc sets discBusy and selects the fragment menu for discState;
     * repeats only close the loading dialog. For example, after an audio disc is inserted,
     * checkAudioDisc sets AUDIO_PLAY and posts CHECK_DISC; discBusy is false, so local playback
     * stops, the dialog closes and selectMenuByType(AUDIO_PLAY, true) runs.
     */
    private void switchPlayerMode() {
        if (discBusy)
            dismissBusyDialog();
        else {
            discBusy = true;
            if (discState == DiscMode.AUDIO_PLAY)
                stopAudioPlayback();

            // In explorer mode the loading dialog stays open here; the other modes close it.
            if (discState != DiscMode.EXPLORER)
                dismissBusyDialog();

            playerFragment.selectMenuByType(discState, true);
        }
    }

    public void refreshPlayerView() {
        playerFragment.refresh();
    }

    /**
     * Layout setup is posted through EventHandler from a short thread, so it runs on the main
     * thread after onCreate returns. The onboarding check waits five seconds, and the splash stays
     * until hideSplash.
     */
    private void initialize() {
        // 디스플레이 크기 체크
        logScreenSize();
        // 앱 버전
        showAppVersion();
        new Thread(new Runnable() {
            @Override
            public void run() {
                eventHandler.sendEmptyMessage(EventHandler.MSG_SETUP_LAYOUT);
            }
        }).start();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkOnboarding(true);
            }
        }, 5000);
    }

    private void showAppVersion() {
        TextView text = findViewById(R.id.tvAppVersion);
        text.setText("2.17.1075b");
    }

    /**
     * Only logs the default display size.
     */
    private void logScreenSize() {
        // 디스플레이 사이즈
        Display display = this.getWindowManager().getDefaultDisplay();
        Point screen = new Point();
        display.getSize(screen);
        HLDS.logDebug("ContainerActivity", screen.toString());
    }

    /**
     * Takes the service from the binder. A ClassCastException is reported and the field stays
     * null.
     */
    class AudioFilePlayConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder service) {
            try {

                AudioFilePlayService.PlayerBinder binder = (AudioFilePlayService.PlayerBinder) service;
                audioFileService = binder.getService();
            } catch (ClassCastException e) {
                HLDS.onError(e);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            audioFileService = null;
        }
    }

    /**
     * Unlike the other two connections, this cast has no catch block.
     */
    class AudioCdConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder service) {

            AudioCDService.LocalBinder binder = (AudioCDService.LocalBinder) service;
            audioCdService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            audioCdService = null;
        }
    }

    /**
     * The bind call is made from a helper thread; the platform still delivers the
     * ServiceConnection callbacks on the main thread.
     */
    private void bindAudioFileService() {
        new Thread(new Runnable() {
            public void run() {
                audioFileConnection = new AudioFilePlayConnection();
                Intent intent = new Intent(ContainerActivity.this,
                        AudioFilePlayService.class);
                bindService(intent, audioFileConnection, Context.BIND_AUTO_CREATE);
            }
        }).start();
    }

    private void bindAudioCdService() {
        new Thread(new Runnable() {
            public void run() {
                audioCdConnection = new AudioCdConnection();
                Intent intent = new Intent(ContainerActivity.this,
                        AudioCDService.class);
                bindService(intent, audioCdConnection, Context.BIND_AUTO_CREATE);

            }
        }).start();
    }

    /**
     * Deletes the files directly inside the cloud image download folder on a background thread.
     * File.delete does not remove non-empty subfolders.
     */
    private void clearDownloadCache() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(getFilesDir(), "HLDS_CLOUD_IMG_DOWNLOAD");
                if (dir.exists() && dir.isDirectory()) {
                    if (dir.listFiles() != null) {
                        for (File f : dir.listFiles())
                            f.delete();
                    }
                }
            }
        }).start();
    }

    /**
     * Leaves loadingDialog alone; dismissBusyDialog handles that one.
     */
    private void dismissDialogs() {
        if (waitDialog != null)
            waitDialog.dismiss();

        if (connectingDialog != null)
            connectingDialog.dismiss();

        if (ejectDialog != null)
            ejectDialog.dismiss();
    }

    /**
     * Refreshes the CD service, then stops if no USB device is known; otherwise it shows the wait
     * dialog and ejects with a message.
     */
    private void handleEjectError() {
        audioCdService.refresh();
        if (UsbPermissionHelper.getInstance(this).getDevice() == null)
            return;

        showWaitDialog();
        ejectDiscWithMessage();
    }

    /**
     * Hides the splash; when no USB device is known it posts MSG_NO_DEVICE, which shows the
     * connecting dialog.
     */
    private void hideSplash() {
        findViewById(R.id.layoutSplash).setVisibility(View.GONE);

        if (UsbPermissionHelper.getInstance(this).getDevice() == null)
            handleNoDevice();
    }

    /**
     * Creates the dialogs and picks the fragment from the landscape_mode resource. commitNow
     * attaches it synchronously, so the drawer code and updateAccountView below can use
     * playerFragment. The fragment tag is the current discState label, NODISC at startup.
     */
    private void setupLayout() {
        ejectDialog = new EjectDialog(this);
        loadingDialog = new BlankDiscDialog(this);
        connectingDialog = new ConnectingDialog(this);

        playerFragment = getResources().getBoolean(R.bool.landscape_mode) ?
                ContainerLandscapeFragment.getInstance() : PortraitContainerFragment.newInstance();

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.replace(R.id.container, playerFragment, discState.getLabel());
        transaction.commitNow();

        // Must be looked up before setDefaultBackground, which draws into it.
        playerBackground = findViewById(R.id.player_background);
        setDefaultBackground();

        drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
        NavigationView navigationView = findViewById(R.id.navigationView);
        if (navigationView != null && drawerLayout != null) {
            navigationView.setItemIconTintList(null);
            // Selecting a drawer item checks it, closes the drawer, maps the menu item ID to the
            // fragment's index and selects that page.
            navigationView.setNavigationItemSelectedListener(
                    new NavigationView.OnNavigationItemSelectedListener() {
                        @Override
                        public boolean onNavigationItemSelected(MenuItem menuItem) {
                            menuItem.setChecked(true);
                            drawerLayout.closeDrawers();
                            int index = playerFragment.getMenuIndex(menuItem.getItemId());
                            playerFragment.selectMenu(index, false);
                            return true;
                        }
                    });

            View headerView = navigationView.getHeaderView(0);
            headerView.findViewById(R.id.layoutAccount).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }
            );

            profileImage = headerView.findViewById(R.id.ivLoginAccount);
            accountNameText = headerView.findViewById(R.id.tvLoginAccountName);
            accountEmailText = headerView.findViewById(R.id.tvLoginAccountEmail);

            updateAccountView();

            // No toolbar is passed; the two strings are the open and close descriptions the toggle
            // requires.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, null, R.string.common_open, R.string.common_cancel) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    int index = getSelectedMenuIndex();
                    // Sends DPAD_DOWN index + 1 times, for example three presses when index 2 is
                    // selected; this happens only when keyInjectionEnabled is set.
                    sendKeyRepeat(KeyEvent.KEYCODE_DPAD_DOWN, index + 1);
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);

                    // Keeps the drawer's checked item in step with the fragment's page while the
                    // drawer slides.
                    int menuId = getSelectedMenuIndex();
                    navigationView.getMenu().getItem(menuId).setChecked(true);
                }
            };

            drawerLayout.addDrawerListener(toggle);
        }

    }

    private void registerMediaReceiver() {
        // A mount passes the volume URI to the fragment; unmount, removal, eject and bad removal
        // pass only the URI's last path segment. Broadcasts that arrive before the fragment exists
        // are ignored.
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (playerFragment == null)
                    return;

                String action = intent.getAction();
                if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    playerFragment.onMediaMounted(intent.getData());
                } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) ||
                        action.equals(Intent.ACTION_MEDIA_REMOVED) ||
                        action.equals(Intent.ACTION_MEDIA_EJECT) ||
                        action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {

                    Uri uri = intent.getData();
                    if (uri != null) {

                        String lastNode = uri.getLastPathSegment();
                        playerFragment.onMediaRemoved(lastNode);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry file URIs, so the filter only matches when it declares the "file"
        // scheme.
        filter.addDataScheme("file");

        registerReceiver(mediaReceiver, filter);
    }

    /**
     * Builds the intent for the active playback service chosen by playMode and starts it; with no
     * matching mode the key is dropped.
     */
    private void dispatchKey(int keyCode) {
        Intent intent = null;
        if (playMode == 1)
            intent = AudioFilePlayService.
                    getActionIntent(keyCode, this);
        else if (playMode == 2)
            intent = AudioCDService.
                    intentForAction(keyCode, this);

        if (intent != null)
            startService(intent);
    }

    /**
     * Handles detach, attach and the app's own eject-error action, all on the main thread.
     */
    private void registerUsbReceiver() {

        usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Returns early only when the detached device is a supported drive and no
                    // device is currently held. Unsupported devices always continue to the checks
                    // below.
                    if (UsbConnection.isSupportedDevice(device))
                        if (UsbPermissionHelper.getInstance(ContainerActivity.this).getDevice() == null)
                            return;

                    UsbPermissionHelper permission = UsbPermissionHelper.getInstance(ContainerActivity.this);
                    UsbDevice currentDevice = permission.getDevice();
                    if (currentDevice != null) {
                        int currentId = currentDevice.getDeviceId();
                        // Only detaching the device currently held tears down the drive state.
                        if (device.getDeviceId() == currentId) {
                            ContainerActivity.this.resetDiscState();
                            dismissDialogs();
                        }
                    }

                    // On API levels above 29, a mass-storage detach triggers a path comparison one
                    // second later. Each old path missing from the new list is reported. For
                    // example, old [A, B] and new [A] reports B and stores [A].
                    if (Build.VERSION.SDK_INT > 29) {
                        for (int idx = 0; idx < device.getInterfaceCount(); idx++) {
                            UsbInterface iface = device.getInterface(idx);
                            // 대용량 저장장치(SCSI, Bulk-Only) 인터페이스
                            if (iface.getInterfaceClass() == 8 &&
                                    iface.getInterfaceProtocol() == 80 &&
                                    iface.getInterfaceSubclass() == 6) {
                                // The Handler is created inside onReceive, so it runs on the main
                                // looper one second later.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<String> mounts = Utils.getUsbStoragePaths(ContainerActivity.this);
                                        for (String oldPath : usbDeviceNames) {
                                            boolean exist = false;
                                            for (String newPath : mounts) {
                                                if (oldPath.equals(newPath))
                                                    exist = true;
                                            }

                                            if (!exist)
                                                playerFragment.onMediaRemoved(oldPath);
                                        }

                                        usbDeviceNames = mounts;
                                    }
                                }, 1000);
                            }
                        }
                    }
                } else if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (Build.VERSION.SDK_INT > 29) {
                        for (int idx = 0; idx < usbDevice.getInterfaceCount(); idx++) {
                            UsbInterface iface = usbDevice.getInterface(idx);
                            if (iface.getInterfaceClass() == 8 &&
                                    iface.getInterfaceProtocol() == 80 &&
                                    iface.getInterfaceSubclass() == 6) {

                                // A null URI tells the fragment a mount happened without naming
                                // the volume; the path snapshot is taken at the same moment.
                                playerFragment.onMediaMounted(null);
                                usbDeviceNames = Utils.getUsbStoragePaths(ContainerActivity.this);
                            }
                        }
                    }

                    // Only supported drives restart the drive setup.
                    if (UsbConnection.isSupportedDevice(usbDevice))
                        onUsbAttached();

                } else if (action.equals("kr.co.obbelix.udlink.eject.error")) {
                    if (eventHandler != null) {
                        HLDS.logDebug("ContainerActivity", "UDLINK_ACTION_EJECT");
                        eventHandler.sendEmptyMessage(EventHandler.MSG_EJECT_FOR_ERROR);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction("kr.co.obbelix.udlink.eject.error");

        registerReceiver(usbReceiver, filter);

    }

    /**
     * When onboarding is done, it checks storage permission, runs initUsb and hides the splash.
     * Otherwise it signs out any Google account and launches onboarding with request code 1001;
     * onActivityResult continues from there.
     */
    private void checkOnboarding(boolean startup) {
        SharedPreferences prefs = getSharedPreferences("PREFERENCES_FILE", Context.MODE_PRIVATE);
        boolean onboardingDone = prefs.getBoolean("ONBOARD_DONE", false);

        if (onboardingDone) {
            checkStoragePermission();
            initUsb(startup);
            hideSplash();
        } else {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(ContainerActivity.this);
            if (account != null) {
                GoogleSignInClient client = buildSignInClient();
                client.signOut();
            }

            startActivityForResult(new Intent(ContainerActivity.this, OnBoardActivity.class), 1001);
        }
    }

    /**
     * Returns true below API 23 or when both storage permissions are granted. Otherwise it
     * requests only the missing ones and returns false, and the answer arrives in
     * onRequestPermissionsResult.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT < 23)
            return true;

        ArrayList<String> notGrantedPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            notGrantedPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            notGrantedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (notGrantedPermissions.size() == 0)
            return true;
        else {
            ActivityCompat.requestPermissions(
                    this,
                    notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]),
                    Utils.REQUEST_STORAGE_PERMISSION);

            return false;
        }
    }

    /**
     * Stops both loops and forgets the poll thread, then blocks the caller for one second, the
     * length of a poll tick, so running loops can see the cleared flags. After that it closes and
     * drops the drive, releases the USB helper and ejects without a toast.
     */
    private void resetDiscState() {
        blankDiscReady = false;
        usbLoopRunning = false;
        discLoaded = false;
        audioLoopRunning = false;
        discBusy = false;

        // Nulling the reference does not stop a running thread; that thread ends through
        // audioLoopRunning.
        discCheckThread = null;
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        if (opticalDrive != null)
            opticalDrive.close();

        opticalDrive = null;
        UsbPermissionHelper.getInstance(ContainerActivity.this).release();
        ejectDisc(false);
    }

    /**
     * Resets HLDS and shows the connecting dialog through MSG_NO_DEVICE.
     */
    private void handleNoDevice() {
        HLDS.resetState();
        eventHandler.sendEmptyMessage(EventHandler.MSG_NO_DEVICE);
    }

    private void initUsb(boolean startup) {
        HLDS.logDebug("ContainerActivity", "initUSB1");
        // Returns early when permission is already held and this is not a startup call, as in the
        // onNewIntent path.
        if (UsbPermissionHelper.getInstance(this).hasPermission() && !startup)
            return;

        HLDS.logDebug("ContainerActivity", "initUSB2");

        // On a worker thread it registers the media button receiver and the two receivers, posts
        // MSG_DRIVE_READY, and shows the connecting dialog when no device is known.
        new Thread(new Runnable() {

            @Override
            public void run() {
                AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
                manager.registerMediaButtonEventReceiver(new ComponentName(ContainerActivity.this, RemoteControlReceiver.class));
                // The null checks keep repeat calls from registering the receivers twice.
                if (usbReceiver == null)
                    registerUsbReceiver();

                if (mediaReceiver == null)
                    registerMediaReceiver();

                HLDS.logDebug("ContainerActivity","BIND_SERVICE_CONNECTED 2");
                eventHandler.sendEmptyMessage(EventHandler.MSG_DRIVE_READY);

                if (UsbPermissionHelper.getInstance(ContainerActivity.this).getDevice() == null)
                    handleNoDevice();
            }
        }).start();
    }

    /**
     * Tears down the old state, then a worker waits for permission in 300 ms steps and gives up if
     * the activity is finishing. It then re-arms the poll flag and posts MSG_DRIVE_READY, which
     * rebuilds the transport and starts a new poll.
     */
    private void onUsbAttached() {
        HLDS.logDebug("ContainerActivity", "usbAttachedAction");
        HLDS.resetState();
        connectingDialog.dismiss();
        resetDiscState();

        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!UsbPermissionHelper.getInstance(ContainerActivity.this).hasPermission()) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (ContainerActivity.this.isFinishing())
                        return;
                }

                if (discCheckThread == null) {
                    HLDS.logDebug("ContainerActivity", "thread Run true");
                    // Must be true before the next DiscCheckThread starts, because resetDiscState
                    // cleared it and the new loop would otherwise exit at once.
                    audioLoopRunning = true;
                    HLDS.logDebug("ContainerActivity", "thread start");
                }

                HLDS.logDebug("ContainerActivity","BIND_SERVICE_CONNECTED 1");
                eventHandler.sendEmptyMessage(EventHandler.MSG_DRIVE_READY);
            }
        }).start();
    }

    /**
     * Requests email, profile and the full Drive scope. In this class the client is used for
     * sign-out.
     */
    public GoogleSignInClient buildSignInClient() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
              GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive"))
                .build();

        return GoogleSignIn.getClient(this, gso);
    }

    /**
     * Stores the server service from the binder; a ClassCastException is reported and the field
     * stays null.
     */
    class UdlinkServerConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            try {
                UDLinkServerService.ServerBinder binder = (UDLinkServerService.ServerBinder) service;
                serverService = binder.getService();
            } catch(ClassCastException e) {
                HLDS.onError(e);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serverService = null;
        }
    }

    private ImageView playerBackground;

    /**
     * Set when an image viewer is shown; the next back press pops it and shows the player fragment
     * again.
     */
    boolean imageViewerShown = false;
    public boolean isSuspended() {
        return cloudLoginActive;
    }

    /**
     * A Google account takes precedence over a Dropbox link; with neither, the localized default
     * name is returned.
     */
    public String getCloudStorageName() {
        String name;
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account != null)
            name = "Google Drive";
        else if (DbxAuth.getUserId() != null)
            name = "Dropbox";
        else
            name = HLDS.getStringById(R.string.cloud_storage);

        return name;
    }

    public int getSelectedMenuIndex() {
        // Returns 0 before setupLayout has created the fragment.
        return playerFragment == null ? 0 :
                playerFragment.getSelectedIndex();
    }

    public DiscMode getDiscState() {
        return discState;
    }

    /**
     * Creates a FileExplorer on the current drive on first use. An existing session is returned as
     * it is, even if the drive was replaced; checkExplorerDisc swaps in discReader, and
     * clearDiscSession forces a new one.
     */
    public FileExplorer getDiscSession() {
        if (discSession == null)
            discSession = new FileExplorer(opticalDrive);

        return discSession;
    }

    /**
     * Returns null without a drive. It sends command 1 twice, each followed by a request sense,
     * and runs INQUIRY only if sense data byte 2 is not 5. Bytes 8-15, 16-31 and 32-35 become the
     * vendor, product and firmware strings, decoded with the default charset and padding kept. It
     * returns null on a failed inquiry, and a response shorter than 36 bytes throws.
     */
    public Map<String, String> getDriveIdentity() {
        AtapiCommandBase drive = opticalDrive;
        HashMap<String, String> info = null;
        if (drive == null)
            return null;

        byte[] vendor = new byte[8];
        byte[] product = new byte[16];
        byte[] firmware = new byte[4];
        drive.sendCommand((byte) 1, (byte) -1, (byte) -1, (byte) -1, externalStorageReady);
        opticalDrive.requestSense();
        opticalDrive.sendCommand((byte) 1, (byte) -1, (byte) -1, (byte) -1, externalStorageReady);
        if (opticalDrive.requestSense().getData()[2] != 5) {
            TransferResult result = opticalDrive.inquiry();
            if (result.isSuccess()) {
                // 응답 데이터에서 vendor, product, firmware 문자열 추출
                byte[] data = result.getData();
                for (int i = 0; i < 8; i++)
                    vendor[i] = data[i + 8];
                for (int i = 0; i < 16; i++)
                    product[i] = data[i + 16];
                for (int i = 0; i < 4; i++)
                    firmware[i] = data[i + 32];

                String vendorID = new String(vendor);
                String productID = new String(product);
                String fwVersion = new String(firmware);
                info = new HashMap<>();
                info.put("vendorID", vendorID);
                info.put("productID", productID);
                info.put("fwVersion", fwVersion);
            }
        }

        return info;
    }

    /**
     * Selects the fragment page at index 1.
     */
    public void selectMainTab() {
        if (playerFragment != null)
            playerFragment.selectMenu(1, false);
    }

    /**
     * Signed in means either a last Google account or a Dropbox user ID.
     */
    public boolean isCloudSignedIn() {
        if (GoogleSignIn.getLastSignedInAccount(this) != null)
            return true;

        return DbxAuth.getUserId() != null;
    }

    @Override
    public void onBackPressed() {

        if (imageViewerShown) {
            super.onBackPressed();

            FragmentTransaction transaction = getSupportFragmentManager()
                    .beginTransaction();
            transaction.show(playerFragment);
            transaction.commit();
            imageViewerShown = false;
            return;
        }

        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return;
        }

        HLDS.LogListener logListener = HLDS.logListener;
        if (logListener != null)
            try {
                // A listener exception is reported rather than thrown, and the press goes no
                // further.
                logListener.onEvent();
            } catch (Exception e) {
                HLDS.onError(e);
            }
        else {

            if (activityPaused)
                return;

            // The first press sets exitPending and shows a toast; a second press within three
            // seconds finishes the activity, and after three seconds the flag resets.
            if (!exitPending) {
                exitPending = true;
                Toast.makeText(this, getString(R.string.common_exit), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitPending = false;
                    }
                }, 3000);
            } else
                finish();
        }
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        // On API 30 and above without all-files access, it opens the settings page; any failure is
        // reported rather than thrown.
        if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) {
            try {
                Uri uri = Uri.parse("package:" + this.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
                startActivity(intent);
            } catch (Exception ex) {
                HLDS.onError(ex);
            }
        }

        View v = findViewById(R.id.activityContainer);
        if (v != null)
            v.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        externalStorageReady = Utils.isTvMode(this);
        // The pair of onDestroy's 103: the disc reader reads again for this screen.
        FileExplorer.setMode(101);
        // Runs after setContentView so initialize can find the version text and the splash views.
        initialize();

        try {
            if (getResources().getBoolean(R.bool.portrait_mode)) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }

        } catch (Exception ex) {
            HLDS.onError(ex);
        }

        // A Google account loads cloud albums at once; a linked Dropbox account restores its
        // session first and loads only on success.
        if (GoogleSignIn.getLastSignedInAccount(this) != null)
            loadCloudAlbums();
        else if (DbxAuth.isLinked()) {
            DbxAuth.restoreSession(new DbxAccountInfoTask.AccountCallback() {
                @Override
                public void onSuccess(FullAccount account) {
                    loadCloudAlbums();
                }

                @Override
                public void onError(Exception e) {
                    HLDS.onActivityError("drop box login error", ContainerActivity.this);
                    HLDS.onError(e);
                }
            });
        }

        bindAudioFileService();
        bindAudioCdService();
        // Binds the stream server service, so setCloudSessionEnabled/setServiceEnabled have a service.
        bindUdlinkServer();
        clearDownloadCache();
        onPlaybackIdle();

        // Initial snapshot that the detach handler compares against.
        usbDeviceNames = Utils.getUsbStoragePaths(this);
        Utils.checkPermissions(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);
    }

    public void loadCloudAlbums() {
        // Runs off the main thread and only when the network is connected. Errors are reported and
        // posted as MSG_CLOUD_ERROR. The repository gets the main handler so it can post codes 20
        // and 21.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Utils.isNetworkConnected()) {
                    CloudAudioAlbumRepository repository = CloudAudioAlbumRepository.getInstance(handler);
                    try {
                        repository.load();
                    } catch (Exception e) {
                        HLDS.onError(e);
                        eventHandler.obtainMessage(EventHandler.MSG_CLOUD_ERROR, e).sendToTarget();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (audioFileService != null)
            audioFileService.release(true);

        if (audioCdService != null)
            audioCdService.stop();

        setServiceEnabled(true);
        if (serverConnection != null)
            unbindService(serverConnection);

        stopPlayback();
        if (usbReceiver != null)
            unregisterReceiver(usbReceiver);

        if (mediaReceiver != null)
            unregisterReceiver(mediaReceiver);

        AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        manager.unregisterMediaButtonEventReceiver(new ComponentName(this, RemoteControlReceiver.class));
        FileExplorer.setMode(103);
        resetDiscState();

        if (audioFileConnection != null)
            unbindService(audioFileConnection);

        if (audioCdConnection != null)
            unbindService(audioCdConnection);

        if (screenReceiver != null)
            unregisterReceiver(screenReceiver);

        if (opticalDrive != null)
            opticalDrive.close();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A positive keyCode extra is a media key; a missing extra reads as 0 and re-runs the
        // onboarding check with startup false.
        int command = intent.getIntExtra("keyCode", 0);
        if (command > 0) {
            dispatchKey(command);
        } else {
            checkOnboarding(false);
        }
    }

    /**
     * exitPending marks a pending exit confirmation; activityPaused blocks the back-button exit
     * path from onPause until three seconds after onResume.
     */
    boolean exitPending = false;
    boolean activityPaused = false;

    @SuppressLint("WrongConstant")
    private void handleStorageGrant(Intent data, int result) {
        if (result == RESULT_OK) {
            if (data != null) {
                Uri treeUri = data.getData();
                if (treeUri != null) {
                    StorageAccessUtils.saveTreeUri(this, storagePath, treeUri);
                    // Only the read and write bits are kept from the result flags, as
                    // takePersistableUriPermission accepts.
                    int takeFlags = (data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
                }
            }
        } else
            Toast.makeText(this, getString(R.string.ext_storage_not_support), Toast.LENGTH_LONG).show();

    }

    /**
     * Disc session used for explorer browsing, the stream server and image viewing; it is replaced
     * by checkExplorerDisc and cleared by clearDiscSession.
     */
    private FileExplorer discSession = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5000) {
            handleStorageGrant(data, resultCode);
            return;
        }

        UsbDevice device = UsbPermissionHelper.getInstance(this).getDevice();
        if (device == null && requestCode != 5000 &&
                requestCode != 5001) {
            handleNoDevice();
        }

        if (requestCode == 1001 && resultCode == RESULT_OK) {
            checkStoragePermission();
            initUsb(true);
            hideSplash();
        } else if (requestCode == 9001) {
            if (resultCode == RESULT_OK) {
                loadCloudAlbums();
                updateAccountView();
            } else {
                if (data != null)
                    HLDS.logDebug("ContainerActivity", data.toString());
            }
        } else {
            if (listeners != null) {
                for (int i = 0; i < listeners.size(); i++) {
                    ActivityResultListener listener = listeners.get(i);
                    listener.onActivityResultReceived(requestCode, resultCode, data, this);
                }
            }
        }
    }

    /**
     * The header shows the Google account only when one exists and the network is up; otherwise it
     * shows the default picture and the login text with the email hidden. The fragment is told to
     * update in both cases.
     */
    public void updateAccountView() {

        GoogleSignInAccount googleAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (profileImage != null && accountNameText != null && accountEmailText != null) {
            boolean signInAccount = false;
            if (googleAccount != null && Utils.isNetworkConnected()) {
                signInAccount = true;

                Uri uri = googleAccount.getPhotoUrl();
                if (uri != null) {

                    Glide.with(profileImage)
                            .load(uri)
                            .into(profileImage);
                }

                accountNameText.setText(googleAccount.getDisplayName());
                accountEmailText.setText(googleAccount.getEmail());
            } else {
                profileImage.setImageResource(R.drawable.ic_profile_box);
                accountNameText.setText(R.string.account_login);
            }

            accountEmailText.setVisibility(signInAccount ? View.VISIBLE : View.GONE);
        }

        playerFragment.updateAccount();
    }

    public void showLogoutDialog() {
        // Confirming signs out of Google asynchronously and, on completion, refreshes the view and
        // resets the Drive helper; without a Google account it signs out of Dropbox instead.
        YesNoDialog dialog = new YesNoDialog(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GoogleSignIn.getLastSignedInAccount(ContainerActivity.this) != null) {
                    buildSignInClient().signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            updateAccountView();
                            DriveServiceHelper.reset();
                        }
                    });
                } else {
                    DbxAuth.signOut();
                    updateAccountView();
                }
            }
        });
        dialog.show();
        dialog.setDialogTitle(HLDS.getStringById(R.string.logout));
        dialog.setMessage(HLDS.getStringById(R.string.logout_req));
    }

    /**
     * Touches outside do not cancel it. No dismisses it, and Yes ejects; the dialog is then closed
     * by ejectDisc's worker.
     */
    public class EjectDialog extends ContainerDialog implements View.OnClickListener {

        public EjectDialog(Context context) {
            super(context);
            init();
        }

        private void init() {
            setCanceledOnTouchOutside(false);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_eject_request);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            findViewById(R.id.btnYes).setOnClickListener(this);
            findViewById(R.id.btnNo).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.btnNo)
                dismiss();
            else
                ejectDiscWithMessage();
        }
    }

    /**
     * Binds on the calling thread; serverService stays null until onServiceConnected runs.
     */
    public void bindUdlinkServer() {
        serverConnection = new UdlinkServerConnection();
        Intent intent = new Intent(this, UDLinkServerService.class);
        bindService(intent, serverConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        // The platform's connectivity-change broadcast action.
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, filter);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activityPaused = false;
            }
        }, 3000);

        if (discHandlingPaused) {
            discHandlingPaused = false;
        }

        // Runs only when the manufacturer string matches and a Dropbox sign-in is in progress;
        // albums load only if no new sign-in was requested.
        if (Build.MANUFACTURER.toLowerCase().equals("amazon") && DbxAuth.authInProgress) {
            DbxAuth.restoreSession(new DbxAccountInfoTask.AccountCallback() {
                @Override
                public void onSuccess(FullAccount account) {

                    ContainerActivity.this.updateAccountView();
                    ContainerActivity.this.refreshPlayerView();     // the pages (cloud page) show the linked account
                    if (!DbxAuth.authRequested)
                        ContainerActivity.this.loadCloudAlbums();
                }

                @Override
                public void onError(Exception e) {
                    HLDS.onActivityError("drop box login error", ContainerActivity.this);
                    HLDS.onError(e);
                }
            });
        }

        Utils.checkPermissions(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused = true;
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Starts the stream server over the current disc session; it does nothing if the service is
     * unbound or no session exists.
     */
    public void setCloudSessionEnabled(boolean enabled) {
        if (serverService != null) {
            if (discSession != null)
                serverService.startStreamServer(discSession,
                        enabled);
        }
    }

    /**
     * Passes the flag straight to stopStreamServer; onDestroy and MSG_DISC_EJECTED call it with
     * true.
     */
    public void setServiceEnabled(boolean enabled) {
        if (serverService != null)
            serverService.stopStreamServer(enabled);
    }

    /**
     * Decodes the bundled image on every call and applies it without blur.
     */
    public void setDefaultBackground() {
        Bitmap background = BitmapFactory
                .decodeResource(getResources(), R.drawable.img_1920_bg_8);

        setBackgroundBitmap(background, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == Utils.REQUEST_STORAGE_PERMISSION) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.
                            Builder(this);
                    builder.setTitle(R.string.permission_error);
                    builder.setMessage(R.string.permission_error_desc);
                    builder.setPositiveButton("Goto Settings",
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialogInterface,
                                                  int which) {
                                  Intent intent = new Intent(Settings.
                                        ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package",
                                              getPackageName(), null));
                                  intent.addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK);
                                  startActivity(intent);
                                  Utils.checkPermissions(ContainerActivity.this);
                              }
                          });
                    builder.setNegativeButton("Cancel",
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialogInterface,
                                                  int which) {
                                  Utils.checkPermissions(ContainerActivity.this);
                              }
                          });
                    builder.show();
                    break;
                }
            }
        }
    }

    public void ejectDiscWithMessage() {
        ejectDisc(true);
    }

    /**
     * Restarts the CD service and refreshes it one second later; nothing happens if the service is
     * unbound.
     */
    public void restartAudioCd() {
        if (audioCdService != null) {
            audioCdService.restart();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    audioCdService.refresh();
                }
            }, 1000);
        }
    }

    public ContainerFragment getPlayerFragment() {
        return playerFragment;
    }

    /**
     * Created on first use and never shown twice at once.
     */
    public void showWaitDialog() {
        if (waitDialog == null)
            waitDialog = new ReadErrorDialog(this);

        if (!waitDialog.isShowing())
            waitDialog.show();
    }

    /**
     * The next getDiscSession call builds a fresh session on the current drive.
     */
    public void clearDiscSession() {
        discSession = null;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 1 and 2 are the platform's portrait and landscape orientation constants; this method
        // only logs them.
        switch (newConfig.orientation) {
            case 1:
                HLDS.logDebug("ContainerActivity", "orientation portrait onConfigurationChanged");
                break;
            case 2:
                HLDS.logDebug("ContainerActivity", "orientation landscape onConfigurationChanged");
                break;
        }

    }

    public void onPlaybackIdle() {
    }

    /**
     * Before setupLayout the dialog is null, so this and showLoadingDialog do nothing.
     */
    public void dismissBusyDialog() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    public void showLoadingDialog() {
        if (loadingDialog != null)
            loadingDialog.show();
    }

    /**
     * Builds a new dialog on each call and sets the message after showing it.
     */
    public void showNoDiscDialog() {
        CommonMsgDialog dialog = new CommonMsgDialog(this);
        dialog.show();
        dialog.setMessage(HLDS.getStringById(R.string.cd_insert_data_disc));
    }

    /**
     * Set by checkExplorerDisc after a new disc loads; the explorer reads it and then calls
     * clearDiscChanged.
     */
    public boolean isDiscChanged() {
        return discChanged;
    }

    public void clearDiscChanged() {
        discChanged = false;
    }

    /**
     * Skips the update when the same bitmap instance is already shown. A null bitmap clears the
     * view. With animate true, a blurred copy is drawn through Blurry. For example, calling twice
     * with one bitmap touches the view only the first time.
     */
    public void setBackgroundBitmap(Bitmap bitmap, boolean animate) {

        boolean prepared = true;

        if (backgroundBitmap != null && bitmap != null)
            prepared = backgroundBitmap != bitmap;

        if (prepared) {
            backgroundBitmap = bitmap;
            if (bitmap == null)
                playerBackground.setImageBitmap(null);
            else {
                if (!animate)
                    playerBackground.setImageBitmap(bitmap);
                else
                    jp.wasabeef.blurry.Blurry.with(HLDS.getAppContext())
                            .from(bitmap).into(playerBackground);
            }
        }
    }

    public void updateCurrentTrack(String item1, String item2) {
        if (playerFragment != null)
            playerFragment.updateCurrentTrack(item1, item2);
    }

    /**
     * Opens a viewer over the current disc session in the viewer container with a back-stack
     * entry, sets the light status bar, then hides the player fragment in a second transaction.
     * imageViewerShown lets onBackPressed undo this.
     */
    public void showImageViewer(ArrayList<FileEntry> list, int idx, boolean noCache) {
        ImageViewerFragment viewerFragment =
                ImageViewerFragment.createFromExplorer(discSession, list, idx, noCache);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.replace(R.id.imageviewer_container, viewerFragment, "ImageFileViewer");
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();

        setImmersiveMode(false);

        transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.hide(playerFragment);
        transaction.commit();
        imageViewerShown = true;
    }

    /**
     * When enabled, it clears only the light-status-bar bit and keeps the other decor flags; when
     * disabled, it replaces all decor flags with the light-status-bar bit alone.
     */
    public void setImmersiveMode(boolean enabled) {
        View decorView;
        int uiOptions;
        Window w = getWindow();
        if (enabled) {
            decorView = w.getDecorView();
            uiOptions = decorView.getSystemUiVisibility() &
                    ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        else {
            decorView = getWindow().getDecorView();
            uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }

        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * Same as showImageViewer but built from a browse list, and it leaves the system UI flags
     * unchanged.
     */
    public void showImageViewerForFiles(ArrayList<BrowseEntry> list, int index, boolean noCache) {
        ImageViewerFragment viewerFragment =
                ImageViewerFragment.createFromList(list, index, noCache);

        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        transaction.replace(R.id.imageviewer_container, viewerFragment, "ImageFileViewer");
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();

        transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction.hide(playerFragment);
        transaction.commit();
        imageViewerShown = true;
    }

    /**
     * Injects repeat key presses 30 ms apart through Instrumentation. sendKeyDownUpSync cannot run
     * on the main thread, so the presses go through a worker thread. Nothing happens while
     * keyInjectionEnabled is false.
     */
    void sendKeyRepeat(final int keyCode, final int repeat) {

        if (keyInjectionEnabled) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Instrumentation instru = new Instrumentation();
                    for (int i = 0; i < repeat; i++) {
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        instru.sendKeyDownUpSync(keyCode);
                    }
                }
            }).start();
        }
    }

    /**
     * Listeners receive every activity result that onActivityResult does not handle itself.
     */
    public void addListener(ActivityResultListener listener) {
        if (listeners != null)
            listeners.add(listener);
    }

    /**
     * Removes the first listener that equals the given one.
     */
    public void removeListener(ActivityResultListener listener) {
        if (listeners != null)
            listeners.remove(listener);
    }

    /**
     * Receives forwarded activity results along with this activity.
     */
    public static interface ActivityResultListener {
        public void onActivityResultReceived(int requestCode, int resultCode, Intent data, ContainerActivity activity);
    }

    /**
     * The flag means the disc is busy. True sets loadingBusy, which pauses polling. False also
     * clears it and resets to NODISC, unloaded and not busy, so the next tick detects the disc
     * again.
     */
    public void onDiscStateChanged(boolean discState) {
        loadingBusy = discState;
        if (!discState) {
            this.discState = DiscMode.NODISC;
            discLoaded = false;
            discBusy = false;
        }
    }
}
