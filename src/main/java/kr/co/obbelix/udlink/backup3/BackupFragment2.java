/*
 * Runs the disc-backup side of the backup screen. startDiscBackup checks the disc, the file count
 * and the battery, then opens the backup-create dialog. That dialog's confirm callback calls
 * checkCloudSize, which builds a BackupManager on a worker thread, gives it burnHandler and starts
 * it. BurnHandler reacts to numeric message codes by moving the shared progress dialog through
 * preparing, writing, closing and finished states, and ProgressWatcher keeps the status-bar
 * notification in step while writing runs. checkDiscSize compares the selected items' total size
 * with DiscCheckThread's disc figures and redraws the capacity text and circular gauge. burner,
 * discInfo, totalBytes and writtenBytes are shared across these paths.
 */
package kr.co.obbelix.udlink.backup3;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.backup.BackupManager;
import kr.co.obbelix.udlink.backup.DiscCheckThread;
import kr.co.obbelix.udlink.backup.dialog.BackupCreateDialog;
import kr.co.obbelix.udlink.backup.dialog.BackupEraseProgressDialog;
import kr.co.obbelix.udlink.backup.dialog.BatteryWarningDialog;
import kr.co.obbelix.udlink.backup.dialog.FileNumberErrorDialog;
import kr.co.obbelix.udlink.backup2.ArchiveBackupItem;
import kr.co.obbelix.udlink.backup2.BackupItem;
import kr.co.obbelix.udlink.backup4.BackupFilesFragment;
import kr.co.obbelix.udlink.dialog.BlankDiscDialog;
import kr.co.obbelix.udlink.dialog.CommonMsgDialog;
import kr.co.obbelix.udlink.dialog.ProgressDialog2;
import kr.co.obbelix.udlink.ui.CircularProgressView;
import kr.co.obbelix.udlink.util.ThumbnailTask;
import kr.co.obbelix.udlink.util.Utils;
import kr.co.obbelix.udlink.util.VoidCallback;

/**
 * Subclasses pass their layout id to the base fragment, which supplies selectedItems, the
 * adapters, the progress and alert dialogs and the notification objects used here.
 */
public abstract class BackupFragment2 extends BackupBaseFragment {

    /**
     * Holds the media type that checkDiscSize last read from DiscCheckThread. It is static, so
     * every instance shares it.
     */
    public static int discStatus;
    public static boolean canBurn = true;
    /**
     * Set by checkDiscSize using a 20 MiB margin below the disc figure. It is static and shared
     * like discStatus.
     */
    public static boolean insufficientSpace = false;
    /**
     * Replaced in updateDiscAdapter by getTrackInfo, which can leave it null. When it is null or
     * has no children, checkCloudSize burns only the selection and passes no existing disc
     * children.
     */
    public ArchiveBackupItem discInfo = new ArchiveBackupItem();
    // Burning
    public ListView backupListView;
    public ListView discListView;
    /**
     * Started in message case 114. It runs only while the progress dialog is showing.
     */
    ProgressWatcher progressWatcher;
    /**
     * Set in case 115 from the message object. It is the denominator for the percentage in case
     * 116.
     */
    long totalBytes = 0;
    /**
     * Running sum of case 116 arg1 values. Case 115 resets it to zero, so each burn starts
     * counting from nothing.
     */
    long writtenBytes = 0;
    /**
     * Created lazily in checkDiscSize and replaced on checkCloudSize's worker thread. While its
     * running flag is set, checkDiscSize skips reading fresh disc figures.
     */
    public BackupManager burner = null;
    /**
     * Built with Handler's no-argument constructor, so it binds to the looper of the thread that
     * constructs the fragment. handleMessage and every Runnable posted to it run there.
     */
    public final BurnHandler burnHandler = new BurnHandler();
    /**
     * The dialog fields below start null and are each created once by their own getter on first
     * use.
     */
    private ProgressDialog2 confirmDialog;
    private BlankDiscDialog noticeDialog;
    private BatteryWarningDialog blankDiscDialog;
    private CommonMsgDialog burnProgressDialog;
    private FileNumberErrorDialog waitDialog;
    private BackupCreateDialog burnDialog;
    private BackupEraseProgressDialog completeDialog;
    /**
     * Stays null until onActivityCreated runs. BackupCreateDialog receives it at construction
     * time.
     */
    public VoidCallback onConfirmCallback = null;

    public BackupFragment2(int layoutId) {
        super(layoutId);
    }
    
    /**
     * Returns the visible file count minus the visible folder count, summed over all items.
     * Example: 10 files and 3 folders give 7. With isAll set, one folder is not counted, giving 10
     * - 2 = 8. Both current callers pass false.
     */
    private int calcRemainingBytes(ArrayList<BackupItem> items, boolean isAll) {
        int totalFolderSize = 0;
        int totalFileSize = 0;
        for (BackupItem item : items) {
            totalFolderSize += item.getVisibleFolderCount();
            totalFileSize += item.getVisibleFileCount();
        }
        // The folderSize > 0 guard keeps the folder count from dropping to -1, which would
        // otherwise add one to the result.
        if (isAll && totalFolderSize > 0) totalFolderSize--;
        return totalFileSize - totalFolderSize;
    }

    @Override
    public void startDiscBackup() {

        // Without a DiscCheckThread there is nothing to check the disc against, so the method does
        // nothing.
        if (getContainerActivity().dataBurner == null) {
            return;
        }
        
        // On a failed check, the alert is shown before its error text is set, and then the disc is
        // ejected.
        if (!getContainerActivity().dataBurner.checkDisc(true, true, getDefaultTabIndex())) {
            getAlertDialog().show();
            getAlertDialog().showError(getString(R.string.backup_insert_blank_disc));
            getContainerActivity().ejectDiscWithMessage();
            return;
        }
        // Stays 0 when there is no disc adapter yet, so only the selection is counted.
        int discNumberOfFiles = 0;
        if (rightAdapter != null) {
             discNumberOfFiles = calcRemainingBytes(rightAdapter.items, false);
        }
        int selectedNumberOfFiles = calcRemainingBytes(selectedItems, false);
        
        // Rejects the backup when the disc entries plus the selected entries exceed 2000. Example:
        // 1500 + 600 = 2100, so the file-number error dialog opens and no other dialog is shown.
        if (selectedNumberOfFiles + discNumberOfFiles > 2000) {
            getWaitDialog().show();            
            return;
        }
        // Below 30 percent battery, the warning dialog opens first, and its confirm opens the
        // create dialog. Otherwise the create dialog opens directly.
        if (Utils.getBatteryLevel(getActivity()) < 30) {
            getBlankDiscDialog().show();
            String warningText = getString(R.string.backup_battery_warning);
            getBlankDiscDialog().errorText.setText(warningText);
        } else {
            startStorageBackup().show();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backupListView = (ListView) view.findViewById(R.id.listViewBackup);
        discListView = (ListView) view.findViewById(R.id.listViewDiscItem);
        circularProgress = (CircularProgressView) view.findViewById(R.id.pgbBackupDiscCapaCircular);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs when the create dialog is confirmed. It passes the dialog's delete checkbox state
        // on to checkCloudSize.
        onConfirmCallback = new VoidCallback() {

            @Override
            public void onComplete() {
                // burnDialog is non-null here because this callback is only handed to the dialog
                // that startStorageBackup builds.
                if (burnDialog.deleteCheckBox.isChecked()) {
                    checkCloudSize(true);
                } else {
                    checkCloudSize(false);
                }
            }
        };
    }

    /**
     * Called from message cases 112 and 113 to close the ProgressDialog2 opened by case 111.
     */
    public void canStartBackup() {
        getConfirmDialog().dismiss();
    }

    /**
     * Builds the dialog once and reuses it after that. If this first runs before
     * onActivityCreated, the dialog holds a null callback. checkCloudSize also reads the backup
     * name from this dialog's titleEdit.
     */
    public BackupCreateDialog startStorageBackup() {
        if (burnDialog == null) {
            burnDialog = new BackupCreateDialog(getContainerActivity(), onConfirmCallback);
        }
        return burnDialog;
    }

    /**
     * Confirming the battery warning continues the backup the same way a healthy battery does, by
     * showing the create dialog.
     */
    public BatteryWarningDialog getBlankDiscDialog() {
        if (blankDiscDialog == null) {
            blankDiscDialog = new BatteryWarningDialog(getContainerActivity(), new VoidCallback() {

                @Override
                public void onComplete() {
                    startStorageBackup().show();
                }

            });
        }
        return blankDiscDialog;
    }

    public BlankDiscDialog getNoticeDialog() {
        if (noticeDialog == null) {
            noticeDialog = new BlankDiscDialog(getContainerActivity());
        }
        return noticeDialog;
    }

    /**
     * rightAdapter is only rebuilt when the disc has children. A null discInfo leaves the old
     * adapter in place even though discInfo itself is overwritten.
     */
    public void updateDiscAdapter() {
        if (getContainerActivity() != null) {
            discInfo = getContainerActivity().getTrackInfo();
            if (discInfo != null && discInfo.getChildren() != null) {
                rightAdapter = new BackupItemAdapter(discInfo.getChildren(), true);
                discListView.setAdapter(rightAdapter);
            }
        }
    }

    public BackupEraseProgressDialog getCompleteDialog() {
        if (completeDialog == null) {
            completeDialog = new BackupEraseProgressDialog(getContainerActivity());
        }
        return completeDialog;
    }
    
    public FileNumberErrorDialog getWaitDialog() {
        if (waitDialog == null) {
            waitDialog = new FileNumberErrorDialog(getContainerActivity());
        }
        return waitDialog;
    }

    /**
     * The title and message are set only when the dialog is first created. Later calls return it
     * unchanged.
     */
    public CommonMsgDialog getProgressDialog2() {

        if (burnProgressDialog == null) {
            burnProgressDialog = new CommonMsgDialog(getContainerActivity());
            burnProgressDialog.setDialogTitle(HLDS.getStringById(R.string.dialog_backup_erase));
            burnProgressDialog.setMessage(HLDS.getStringById(R.string.burner_not_data_cdrw));
        }

        return burnProgressDialog;
    }

    public ProgressDialog2 getConfirmDialog() {

        if (confirmDialog == null) {
            confirmDialog = new ProgressDialog2(getContainerActivity());
        }

        return confirmDialog;
    }

    /** 버너 콜백을 실행할 핸들러 */
    public class BurnHandler extends Handler {
        /**
         * Each case handles one numeric code and does its UI work on this handler's thread.
         */
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Clears backupRunning, ejects the disc and shows the backup error with msg.obj
                // appended in parentheses.
                case 119:
                    backupRunning = false;

                    getContainerActivity().ejectDiscWithMessage();
                    // The dialog calls are wrapped so that a failure there does not stop
                    // stopHldsService and the error notification below.
                    try {
                        getProgressDialog().dismiss();
                        getAlertDialog().show();
                        String text = getString(R.string.backup_backup_error) + "(" + msg.obj + ")";
                        getAlertDialog().errorText.setText(text);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    stopHldsService();

                    showNotification(getString(R.string.dialog_burning_error));
                    break;
                case 120:
                    // Puts the erase-progress dialog into its working state: spinner and
                    // preparation text on, completion text off.
                    getCompleteDialog().show();
                    getCompleteDialog().progressBar.setVisibility(View.VISIBLE);
                    getCompleteDialog().completionInfo.setVisibility(View.GONE);
                    getCompleteDialog().preparationInfo.setVisibility(View.VISIBLE);
                    break;
                case 122:
                    // Switches the same dialog to its finished state, turns the cancel button into
                    // an enabled OK, and ejects the disc.
                    getCompleteDialog().completionInfo.setVisibility(View.VISIBLE);
                    getCompleteDialog().preparationInfo.setVisibility(View.GONE);
                    getCompleteDialog().progressBar.setVisibility(View.GONE);
                    getCompleteDialog().cancelButton.setEnabled(true);
                    getCompleteDialog().cancelButton.setText(R.string.common_ok);
                    getContainerActivity().ejectDiscWithMessage();
                    break;

                case 118:
                    // On tab index 3, the first and last selected items' last-modified times are
                    // saved. get(0) needs selectedItems to be non-empty here.
                    if (getDefaultTabIndex() == 3) {
                        int photoLength = selectedItems.size();

                        // 백업한 사진의 처음과 마지막 수정 시각을 저장한다
                        SharedPreferences prefs = getActivity().getSharedPreferences(
                                "photo_cddvd_backup", Context.MODE_PRIVATE);

                        long start = selectedItems.get(0).getLastModified();
                        long end = selectedItems.get(photoLength - 1).getLastModified();
                        prefs.edit().putLong("start", start).commit();
                        prefs.edit().putLong("end", end).commit();
                    }

                    getContainerActivity().ejectDiscWithMessage();
                    getProgressDialog().prepareLayout.setVisibility(View.INVISIBLE);
                    getProgressDialog().progressLayout.setVisibility(View.VISIBLE);
                    // Setting percentText to "100" is what showBurnNotification tests to choose
                    // its finished branch.
                    getProgressDialog().percentText.setText("100");
                    getProgressDialog().cleanupLayout.setVisibility(View.VISIBLE);
                    if (getProgressDialog().cancelButton != null) {
                        if (getResources().getBoolean(R.bool.landscape_mode)) {
                            getProgressDialog().cancelButton.setVisibility(View.INVISIBLE);
                        } else {
                            getProgressDialog().cancelButton.setVisibility(View.GONE);
                        }
                    }
                    getProgressDialog().infoText.setVisibility(View.VISIBLE);
                    getProgressDialog().infoText.setText(R.string.dialog_backup_done);
                    if (getProgressDialog().screenOnView != null) {
                        getProgressDialog().screenOnView.setVisibility(View.GONE);
                    }
                    getProgressDialog().cleanupCancelButton.setVisibility(View.GONE);
                    if (getProgressDialog().detailLayout != null) {
                        getProgressDialog().detailLayout.setVisibility(View.INVISIBLE);
                    }
                    if (tvBackupSize != null) {
                        tvBackupSize.setText("");
                    }
                    tvCapacityInfo.setText(getString(R.string.backup_0mb));
                    // Cleared here, and also in case 119, so a new backup can be started.
                    backupRunning = false;

                    getProgressDialog().progressBar.setVisibility(View.GONE);
                    if (getProgressDialog().percentTitleText != null) {
                        getProgressDialog().percentTitleText.setVisibility(View.GONE);
                    }
                    stopHldsService();

                    showNotification(getString(R.string.dialog_backup_done));

                    // Puts the preparation text back from the closing text set by case 117, so a
                    // later notification does not take the closing branch.
                    getProgressDialog().burnPrepInfoText.setText(getString(R.string.dialog_backup_preparation));
                    break;
                case 116:

                    // The progress bar max is 10000, so the percentage is kept in hundredths of a
                    // percent. Example: 1,175,000,000 written of 4,700,000,000 gives 0.25 * 10000
                    // = 2500 on the bar and "25" as text. totalBytes must already be set by case
                    // 115.
                    writtenBytes += msg.arg1;
                    int burnPercentage = (int) ((double) writtenBytes / totalBytes * 10000);
                    getProgressDialog().progressBar.setProgress(burnPercentage);

                    // Values up to 100, meaning 1 percent or less, still display "1", so the text
                    // never shows 0 once writing has begun.
                    if (burnPercentage > 100) {
                        String szBurnPercentage = "" + (burnPercentage / 100);
                        getProgressDialog().percentText.setText(szBurnPercentage);
                    } else {
                        getProgressDialog().percentText.setText("1");
                    }
                    break;
                case 114:
                    // Shows the progress dialog before starting ProgressWatcher, because the
                    // watcher's loop ends as soon as isShowing is false.
                    getProgressDialog().show();
                    progressWatcher = new ProgressWatcher();
                    progressWatcher.start();
                    // Preparing state: preparation layout visible, progress layout hidden, cleanup
                    // cancel button shown in place of the normal cancel.
                    getProgressDialog().cleanupLayout.setVisibility(View.INVISIBLE);
                    getProgressDialog().cancelButton.setVisibility(View.INVISIBLE);
                    getProgressDialog().cleanupCancelButton.setVisibility(View.VISIBLE);
                    getProgressDialog().prepareLayout.setVisibility(View.VISIBLE);
                    getProgressDialog().progressLayout.setVisibility(View.INVISIBLE);
                    if (getProgressDialog().detailLayout != null) {
                        getProgressDialog().detailLayout.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 115:

                    getProgressDialog().prepareLayout.setVisibility(View.INVISIBLE);
                    getProgressDialog().progressLayout.setVisibility(View.VISIBLE);
                    if (getProgressDialog().detailLayout != null) {
                        getProgressDialog().detailLayout.setVisibility(View.VISIBLE);
                    }

                    // msg.obj must be a Long total byte count. Any other type makes the unboxing
                    // cast throw.
                    totalBytes = (Long) msg.obj;
                    getProgressDialog().progressBar.setProgress(0);
                    getProgressDialog().progressBar.setMax(10000);
                    getProgressDialog().progressBar.setVisibility(View.VISIBLE);
                    getProgressDialog().percentText.setVisibility(View.VISIBLE);
                    if (getProgressDialog().percentTitleText != null) {
                        getProgressDialog().percentTitleText.setVisibility(View.VISIBLE);
                    }
                    getProgressDialog().infoText.setVisibility(View.INVISIBLE);
                    if (getProgressDialog().filesCountText != null) {
                        getProgressDialog().filesCountText.setText(BackupItem.summarize(selectedItems, false));
                    }
                    getProgressDialog().percentText.setText("1");

                    // The counter is reset only after the bar is set up, so case 116 messages that
                    // follow count from zero.
                    writtenBytes = 0;
                    break;
                case 117:
                    // This text is what showBurnNotification compares against to show an
                    // indeterminate bar. The preparation layout is shown again here, so
                    // ProgressWatcher stops refreshing the notification.
                    getProgressDialog().burnPrepInfoText.setText(getString(R.string.burner_closing));
                    getProgressDialog().prepareLayout.setVisibility(View.VISIBLE);
                    getProgressDialog().progressLayout.setVisibility(View.INVISIBLE);
                    showBurnNotification();
                    break;
                case 502:
                    ThumbnailTask thumbTask1 = (ThumbnailTask) msg.obj;
                    // ThumbnailTask's width field is used as the list position of the row. The
                    // thumbnail is only applied when that row is currently visible in
                    // backupListView.
                    int pos1 = thumbTask1.width;
                    if (backupListView.getFirstVisiblePosition() <= pos1
                            && pos1 <= backupListView.getLastVisiblePosition()) {
                        thumbTask1.thumbView.clearAnimation();
                        thumbTask1.thumbView.setVisibility(View.INVISIBLE);
                        if (thumbTask1.bitmap != null) {
                            thumbTask1.imageView.setImageBitmap(thumbTask1.bitmap);
                        }
                    }
                    break;

                case 501:
                    ThumbnailTask thumbTask2 = (ThumbnailTask) msg.obj;
                    // Same visibility check as case 502, but a loaded bitmap also gets the play
                    // icon overlaid.
                    int pos2 = thumbTask2.width;
                    if (backupListView.getFirstVisiblePosition() <= pos2
                            && pos2 <= backupListView.getLastVisiblePosition()) {
                        thumbTask2.thumbView.clearAnimation();
                        thumbTask2.thumbView.setVisibility(View.INVISIBLE);
                        if (thumbTask2.bitmap != null) {
                            // 썸네일이 있으면 재생 아이콘을 표시한다.
                            thumbTask2.thumbView.setImageResource(android.R.drawable.ic_media_play);
                            thumbTask2.thumbView.setVisibility(View.VISIBLE);
                            thumbTask2.imageView.setImageBitmap(thumbTask2.bitmap);
                        }

                        // selectedItems의 해당 아이템에 썸네일 여부를 표시한다.
                        BackupItem item = selectedItems.get(thumbTask2.width);

                        // The item's expanded flag records whether a thumbnail was found, true for
                        // a bitmap and false otherwise.
                        if (thumbTask2.bitmap != null) {
                            item.setExpanded(true);
                        } else {
                            item.setExpanded(false);
                        }
                    }
                    break;
                case 113:
                    // Dismisses the confirm dialog opened by case 111 before the subclass's
                    // onBackupStart runs.
                    canStartBackup();
                    onBackupStart();
                    break;
                case 112:
                    // 리스너가 별도의 스레드에서 동작했기때문에 여기서 UI를 업데이트
                    canStartBackup();
                    
                    leftAdapter.notifyDataSetChanged();
                    updateScrollVisibility();
                    BackupFilesFragment.setListHeightToContent(backupListView);
                    // The space dialog may appear only when something is selected. checkDiscSize
                    // also refreshes the capacity text and gauge either way.
                    checkDiscSize(selectedItems.size() > 0 ? true : false);
                    break;
                case 14:
                    Toast.makeText(getContainerActivity(), "Loading disc...", Toast.LENGTH_SHORT).show();
                    break;

                case 15:
                    Toast.makeText(getContainerActivity(), "wrong disc...", Toast.LENGTH_SHORT).show();
                    break;
                case 13:
                    // Closes both the erase message dialog and the blank-disc notice together.
                    getProgressDialog2().dismiss();
                    getNoticeDialog().dismiss();
                    break;
                case 111:
                    showConfirmDialog();
                    break;
            }

        }
    }

    /**
     * Polls every 300 ms while the progress dialog is showing. It posts to burnHandler so the view
     * reads and notification updates happen on the handler's thread, not this one.
     */
    private class ProgressWatcher extends Thread {
        @Override
        public void run() {

            while (getProgressDialog().isShowing()) {

                burnHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Refreshes the notification only in the writing phase. Case 115 hides the
                        // preparation layout, and case 118 shows the cleanup layout that ends this
                        // phase.
                        if (getProgressDialog().prepareLayout.getVisibility() == View.INVISIBLE
                                && getProgressDialog().cleanupLayout.getVisibility() != View.VISIBLE) {

                            showBurnNotification();
                        }
                    }
                });

                try {
                    // An interrupt is only printed, and the loop keeps polling until the dialog
                    // closes.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    public void showConfirmDialog() {
        getConfirmDialog().show();
    }

    public void showBurnNotification() {
        // The notification takes one of three states from the progress dialog's text: finished
        // when percentText reads "100", indeterminate while closing, and otherwise the bar's
        // current value.
        String contentText = "";

        // progress
        if (getProgressDialog().percentText.getText().toString().equals("100")) {
            notificationBuilder.setProgress(10000, 10000, false);
            contentText = getString(R.string.dialog_backup_done);
            notificationBuilder.setContentText(contentText);
        } else if (getProgressDialog().burnPrepInfoText.getText().toString()
                .equals(getString(R.string.burner_closing))) {
            // Indeterminate mode ignores the max and progress values given here.
            notificationBuilder.setProgress(100, 0, true);
            notificationBuilder.setContentText(getProgressDialog().burnPrepInfoText.getText());
        } else {
            // Uses the same 0 to 10000 scale as the dialog's bar, so the two stay in step without
            // any conversion.
            notificationBuilder.setProgress(10000, getProgressDialog().progressBar
                    .getProgress(), false);
        }

        notificationBuilder.setContentTitle(getString(R.string.dialog_backup_data_backup));
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher));
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);

        // SINGLE_TOP lets the tap reuse an existing ContainerActivity on top of the stack.
        // FLAG_UPDATE_CURRENT refreshes the extras of the existing pending intent for request code
        // 100.
        Intent intent = new Intent(getContainerActivity(), ContainerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(getContainerActivity(), 100, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);

        Notification notification = notificationBuilder.build();

        // getIdentifier returns 0 when the platform has no view with this name, and contentView
        // can be null. Both cases skip hiding the icon.
        int imageViewId = getResources().getIdentifier("right_icon", "id", "android");

        if (imageViewId != 0 && notification.contentView != null) {
            notification.contentView.setViewVisibility(imageViewId, View.INVISIBLE);
        }

        // The fixed id 1234 makes every call replace the same notification instead of adding a new
        // one.
        notificationManager.notify(1234, notification);
    }

    /**
     * Starts the burn. The UI flags and the service are set on the calling thread, and the
     * BackupManager is built and started on a new worker thread. It returns early without touching
     * any state when no optical drive is present.
     */
    public void checkCloudSize(final boolean isDeleteCloud) {
        if (getContainerActivity() == null || getContainerActivity().opticalDrive == null) {
            return;
        }

        // Case 118 or case 119 sets this back to false when the burn ends.
        backupRunning = true;
        getContainerActivity().blankDiscReady = true;
        getContainerActivity().onDiscStateChanged(true);
        startHldsService();

        new Thread(new Runnable() {

            @Override
            public void run() {
                // stop thread burner

                if (burner != null) {
                    // A previous manager is told to stop through its running flag before the field
                    // is replaced.
                    burner.running = false;
                    burner = null;
                }

                // The activity is read again on the worker thread because the fragment may have
                // been detached since the call began.
                final ContainerActivity activity = getContainerActivity();
                if (activity == null) {
                    return;
                }

                // restart
                burner = new BackupManager(activity.opticalDrive);

                // Copies the selection, so adding disc children to this list does not change
                // selectedItems.
                ArrayList<BackupItem> itemList = new ArrayList<BackupItem>();
                itemList.addAll(selectedItems);
                
                String backupName = startStorageBackup().titleEdit.getText()
                        .toString();
                
                // Without disc contents the selection is prepared alone. Otherwise the disc's
                // children are appended to the list and also passed as the second argument.
                if (discInfo == null || discInfo.getChildren() == null) {
                    burner.prepare(itemList, null, burnHandler, backupName);

                    // When the delete box was checked, prepare is called a second time on the same
                    // manager with only the selected items.
                    if (isDeleteCloud) {
                        burner.prepare(selectedItems, null, burnHandler, backupName);
                    }
                } else {
                    
                    itemList.addAll(discInfo.getChildren());

                    burner.prepare(itemList, discInfo.getChildren(), burnHandler, backupName);

                    if (isDeleteCloud) {
                        burner.prepare(selectedItems, discInfo.getChildren(), burnHandler, backupName);
                    }
                }

                // Started after every prepare call, so the handler only receives messages for the
                // prepared set.
                burner.start();

            }
        }).start();
    }

    /**
     * Returns true when the selection exceeds the disc figure minus 10 MiB. In that case the space
     * dialog is shown too, if type is true. The capacity text and gauge are always refreshed.
     */
    @Override
    public boolean checkDiscSize(boolean type) {
        
        if (getContainerActivity() == null) {
            return false;
        }
        
        final AtapiCommandBase tmpCmd = getContainerActivity().opticalDrive;
        boolean ret = false;

        if (tmpCmd != null) {
            tmpCmd.setSpeed(1);
            if (burner == null) {
                burner = new BackupManager(tmpCmd);
            }
        }

        // Default disc size used when there is no DiscCheckThread or burner, or while a burn is
        // running. The space-check block below can still use it while burning.
        long capacity = 4700372992L;
        long buildCapacity;
        long selected = 0;
        String szCapacity = "0B";
        String szSelected = "0";
        long space = 0;

        for (BackupItem item : selectedItems) {
            selected += item.getSize();
        }

        DiscCheckThread discCheckThread = getContainerActivity().dataBurner;

        if (discCheckThread != null && burner != null) {
            
            // Fresh figures are read only while the manager is not running. Otherwise capacity
            // keeps its default value.
            if (!burner.running) {
                // The used-size figure becomes the value the selection is measured against and the
                // text shown after the slash.
                capacity = discCheckThread.getUsedSize();

                double size = capacity;
                if (Double.compare(size, 0.0) != 0) {
                    szCapacity = Utils.formatSize(size);
                }

                space = discCheckThread.getCapacity();

                int discType = discCheckThread.getDiscType();
                // For disc type 1, the disc's capacity figure is added to the selection before it
                // is compared and shown.
                if (discType == 1) {
                    selected += space;
                }

                discStatus = discCheckThread.getMediaType();

            }
            // Disc type 2 skips both space checks.
            if (getContainerActivity().discLoaded && discCheckThread.getDiscType() != 2) {
                if (capacity == 0) {
                    buildCapacity = capacity;
                } else {
                    // Example: 4,700,372,992 - 20,971,520 = 4,679,401,472. A selection of
                    // 4,690,000,000 exceeds this, so insufficientSpace becomes true.
                    buildCapacity = capacity - 20971520;
                }

                if (selected <= buildCapacity) {
                    insufficientSpace = false;
                    // On tab index 3 the flag is true even when the selection fits.
                    if(getDefaultTabIndex() == 3) {
                        insufficientSpace = true;
                    }
                } else {
                    insufficientSpace = true;
                }

                if (capacity == 0) {
                    buildCapacity = capacity;
                } else {
                    // The second check uses a 10 MiB margin: 4,700,372,992 - 10,485,760 =
                    // 4,689,887,232. 4,690,000,000 is above that too, so ret becomes true.
                    buildCapacity = capacity - 10485760;
                }

                if (selected > buildCapacity) {

                    if (getSpaceDialog() != null && type) {
                        getSpaceDialog().show();
                        getSpaceDialog().infoText.setText(getString(R.string.dialog_backup_insufficient_space));
                    }
                    ret = true;
                }

            }

            // Without a DiscCheckThread or burner, the selected text stays "0" although selected
            // was summed.
            szSelected = Utils.formatSize(selected);
        }

        // With a separate size view, the selection goes there and the capacity view shows only "/"
        // plus the capacity.
        if (tvCapacityInfo != null) {
            String capacityText;
            if (tvBackupSize != null) {
                tvBackupSize.setText(szSelected);
                capacityText = "/" + szCapacity;
            } else {
                capacityText = szSelected + "/" + szCapacity;
            }

            tvCapacityInfo.setText(capacityText);
        }
        if (circularProgress != null) {
            if (capacity == 0) {
                // With no disc figure, the gauge uses a 4.7 GB scale where each percent is 4.7E07
                // bytes. Example: 940,000,000 bytes gives 20. Any non-zero selection under 47 MB
                // is shown as 1.
                int usedProgress = (int) (selected / 4.7E07);
                if (selected > 0 && usedProgress == 0) {
                    usedProgress = 1;
                }
                circularProgress.setProgress(usedProgress, 0, true);
                if (tvCapacityInfo != null) {
                    tvCapacityInfo.setText("/4.7GB");
                }
            } else {
                // Example: 2,350,186,496 selected of 4,700,372,992 gives 50 percent. capacity is
                // non-zero in this branch, so the divisions are defined.
                int usedProgress = (int) (selected * 100 / capacity);
                int spaceProgress = (int) (space * 100 / capacity);
                circularProgress.setProgress(usedProgress, spaceProgress, true);
            }
        }
        return ret;
    }

}
