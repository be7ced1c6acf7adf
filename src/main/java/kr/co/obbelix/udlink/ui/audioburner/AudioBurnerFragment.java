/*
 * Runs the audio CD burning screen. The user builds a track list and a cover image, and the list
 * is mirrored into the album database as a temporary album keyed "tmp_burn"; a burn turns each
 * track into a raw file and writes those files to a blank disc. validateAndBurn runs its checks in
 * order, then startBurnSession posts message 200 to burnHandler. The handler starts encodeTracks
 * on a worker thread, which reports 112 and then 201, and 201 starts startBurning, whose
 * AudioBurnThread reports back to the same handler. getRawPath is the single mapping from a track
 * path to its raw file, shared by encoding, burning and temp cleanup, while the progress dialog,
 * its polling thread and updateBurnNotification keep a system notification in step with the dialog
 * text.
 */
package kr.co.obbelix.udlink.ui.audioburner;

import android.Manifest;
import android.R;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.audio.container.AudioBaseFragment;
import kr.co.obbelix.udlink.media.Album;
import kr.co.obbelix.udlink.media.Label;
import kr.co.obbelix.udlink.media.MediaFile;
import kr.co.obbelix.udlink.media.TrackInfo;
import kr.co.obbelix.udlink.audioburner.AudioBurnThread;
import kr.co.obbelix.udlink.audioburner.AudioPcmEncoder;
import kr.co.obbelix.udlink.dialog.BlankDiscDialog;
import kr.co.obbelix.udlink.dialog.CommonMsgDialog;
import kr.co.obbelix.udlink.dialog.ContainerDialog;
import kr.co.obbelix.udlink.dialog.FileSelectFragment;
import kr.co.obbelix.udlink.dialog.FileSizeErrorDialog;
import kr.co.obbelix.udlink.dialog.ProgressDialog2;
import kr.co.obbelix.udlink.lookup.AlbumDatabase;
import kr.co.obbelix.udlink.util.FileUtils;
import kr.co.obbelix.udlink.util.SharedHelper;
import kr.co.obbelix.udlink.util.Utils;

import com.squareup.otto.Subscribe;

public class AudioBurnerFragment extends AudioBaseFragment {

    /**
     * Assigned in onViewCreated, which runs before onActivityCreated, where updateCapacityInfo
     * first reads views through it.
     */
    View rootView;
    EditText albumTitleEdit;
    View noFilesView;
    View trackListContainer;
    ListView trackListView;
    TrackListAdapter trackAdapter;
    /**
     * The burn list. The same instance is handed to TrackListAdapter, so any change made here
     * appears in the ListView after notifyDataSetChanged. The encodeTracks worker thread also
     * reads it. A new empty instance is created in requestAudioFocus.
     */
    ArrayList<MediaFile> tracks;
    View deleteButton;
    View deleteAllButton;

    ImageView coverImage;
    /**
     * Snapshot of the "tmp_burn" album taken when message 112 arrives. Message 115 indexes its
     * tracks to label the track being burned, so 115 depends on 112 having been handled first.
     */
    Album burnAlbum = null;
    TextView elapsedText;
    /**
     * Folder for the raw files: the app files directory, plus the default_directory string, plus
     * "/temp". getRawPath prefixes every raw path with it, and encodeTracks creates it when it is
     * missing.
     */
    String tempDirectory;
    BlankDiscDialog blankDiscDialog;
    FileSizeErrorDialog capacityDialog;
    BatteryWarningDialog batteryDialog;
    ProgressDialog2 waitDialog;
    BurnProgressDialog progressDialog;
    BurnFailureDialog errorDialog;
    /**
     * Both buttons are assigned in their dialogs' onCreate rather than at construction, so each
     * stays null until its dialog has been shown once. The text of burningCancelButton also
     * carries the "n/total" track label that updateBurnNotification reads.
     */
    Button errorCancelButton;
    Button burningCancelButton;
    /**
     * Created lazily by updateCapacityInfo once the container's optical drive exists. Its burning
     * flag switches updateCapacityInfo to estimate-only sizing, and startBurning hands it the list
     * of raw files.
     */
    AudioBurnThread pcmBurner = null;
    MediaPlayer mediaPlayer = null;

    /**
     * Staging file for a picked or photographed cover. requestAudioFocus points it at external
     * storage plus default_directory plus "/temp.jpg", and a Label bus event can replace it with
     * another path before loadCoverImage reads it.
     */
    String coverImagePath = "";

    /**
     * The layout id is passed to AudioBaseFragment; newInstance supplies fragment_audio_burner.
     */
    public AudioBurnerFragment(int layoutResourceId) {
        super(layoutResourceId);
    }

    public static AudioBurnerFragment newInstance() {
        return new AudioBurnerFragment(kr.co.obbelix.udlink.R.layout.fragment_audio_burner);
    }

    /**
     * Same index 4 that requestAudioFocus passes to setCategory.
     */
    @Override
    public int getTabPosition() {
        return 4;
    }

    /**
     * Called by the base container. It refreshes the capacity bar and closes an error dialog that
     * is still on screen, for example the insert-blank-CD-R message raised by validateAndBurn.
     */
    @Override
    public void onReady() {
        updateCapacityInfo();
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        rootView = view;
        // Called only after rootView is stored, because every lookup in requestAudioFocus goes
        // through rootView.
        requestAudioFocus();
    }

    /**
     * Sets up the whole screen. It wires the category tab strip, removes the raw files and cover
     * left by an earlier session, sets the cover staging path, and builds the track list and its
     * adapter. It also wires the add, delete and start buttons, the unlock slider and the cover
     * picker. Temp cleanup runs before the new list exists, so it only touches data stored by a
     * previous session.
     */
    public void requestAudioFocus() {

        LinearLayout pl = rootView.findViewById(kr.co.obbelix.udlink.R.id.layoutAudioCategoryTab);
        // Layouts without the tab strip skip the category tabs; nothing else in this method
        // depends on them.
        if (pl != null)
            setCategory(pl, 4, getTabTitleIds(), getTabClickListeners(), null);

        // Must be set before the cleanup below, because clearTempDirectory, and getRawPath as
        // called by deleteTempTracks, both build their paths from it.
        tempDirectory = getActivity().getFilesDir().getAbsolutePath() + getString(kr.co.obbelix.udlink.R.string.default_directory) + "/temp";
        // delete the last temp file
        Album oldTemp = AlbumDatabase.getInstance(getActivity()).loadAlbum("tmp_burn");
        // The temporary album's genre field holds its cover file name: refreshAlbum passes it on
        // as the cover name, and loadTracksFromAlbum compares it with "tempCoverImg.jpg". The old
        // private cover file is therefore deleted by that name before deleteTempTracks clears the
        // rows.
        getActivity().deleteFile(oldTemp.genre);
        deleteTempTracks();

        clearTempDirectory();

        coverImagePath = Environment.getExternalStorageDirectory().toString();
        coverImagePath += getString(kr.co.obbelix.udlink.R.string.default_directory) + "/temp.jpg";

        albumTitleEdit = (EditText) rootView.findViewById(kr.co.obbelix.udlink.R.id.editBurnerAlbumTitle);

        noFilesView = rootView.findViewById(kr.co.obbelix.udlink.R.id.layoutAudioBurnerNoAddedFile);
        trackListContainer = rootView.findViewById(kr.co.obbelix.udlink.R.id.layoutAudioBurningListView);

        // A new list is created on every view creation. Stored draft tracks reach it only later,
        // through request code 105 or the Boolean bus event, and both of these clear it and reload
        // it from the database.
        tracks = new ArrayList<MediaFile>();

        trackListView = (ListView) rootView.findViewById(kr.co.obbelix.udlink.R.id.listViewAudioBurner);

        trackAdapter = new TrackListAdapter(tracks);
        trackListView.setAdapter(trackAdapter);
        // A tap flips the row's checked flag, and the checked rows are the ones that
        // removeSelectedTracks deletes. notifyDataSetChanged redraws the row with its new opacity
        // and checkbox.
        trackListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MediaFile ltrDlg = tracks.get((int) position);
                ltrDlg.toggleChecked();
                trackAdapter.notifyDataSetChanged();
            }
        });

        deleteButton = rootView.findViewById(kr.co.obbelix.udlink.R.id.btnBurnDelete);
        deleteButton.setOnClickListener(actionClickListener);
        coverImage = (ImageView) rootView.findViewById(kr.co.obbelix.udlink.R.id.btnBurnerTakePhoto);

        View addBtn = rootView.findViewById(kr.co.obbelix.udlink.R.id.btnBurnerAdd);
        addBtn.setOnClickListener(actionClickListener);

        Button addLarge = (Button) rootView.findViewById(kr.co.obbelix.udlink.R.id.btnBurnerAddLarge);
        // The large add button exists only in some layouts. When present it shares
        // actionClickListener and opens the same picker as btnBurnerAdd.
        if (addLarge != null) addLarge.setOnClickListener(actionClickListener);

        deleteAllButton = rootView.findViewById(kr.co.obbelix.udlink.R.id.btnBurnDeleteAll);
        deleteAllButton.setOnClickListener(actionClickListener);

        // Starts the same validateAndBurn chain as the unlock slider.
        rootView.findViewById(kr.co.obbelix.udlink.R.id.btnAudioBurnerStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndBurn();
            }
        });

        final TextView sliderLabel = (TextView) rootView.findViewById(kr.co.obbelix.udlink.R.id.tvBurnerSlider);

        // Starts disabled. When released past 97 it runs validateAndBurn, then springs back to 3
        // whether or not the burn started.
        SeekBar seekBar = (SeekBar) rootView.findViewById(kr.co.obbelix.udlink.R.id.burnerUnlockSlider);
        if (seekBar != null) {
            seekBar.setEnabled(false);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Example: releasing at 98 starts the checks; releasing at 97 only triggers
                    // the bounce-back.
                    if (seekBar.getProgress() > 97) {
                        validateAndBurn();
                    }

                    // quick and dirty bounce-back to 3%
                    ObjectAnimator progressive = ObjectAnimator.ofInt(seekBar, "progress", 3);
                    progressive.setInterpolator(new AccelerateDecelerateInterpolator());
                    // The 300 ms bounce runs even when validateAndBurn returned early at a failed
                    // check.
                    progressive.setDuration(300);
                    progressive.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // set the alpha
                            sliderLabel.setAlpha(1.0f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    progressive.start();
                }
            });
        }

        View albumImageSelectButton = rootView.findViewById(kr.co.obbelix.udlink.R.id.btnAudioBurnerImageSelect);
        albumImageSelectButton.setOnClickListener(actionClickListener);
        // Clips the button's content to its outline, so the image follows the background shape.
        albumImageSelectButton.setClipToOutline(true);
    }

    /**
     * Pairs with the register call in onCreate; unregistering before super stops bus events from
     * reaching a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        SharedHelper.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * Marks the container's disc as in use, then posts message 200 instead of calling encodeTracks
     * directly, so startHldsService and encodeTracks start from the handler. It is reached from
     * validateAndBurn and from the Yes button of the battery dialog.
     */
    private void startBurnSession() {

        getContainerActivity().onDiscStateChanged(true);
        burnHandler.sendEmptyMessage(200);
    }

    /**
     * Left empty: a disc-mode change passed in here does not alter this screen.
     */
    @Override
    public void bindContainer(DiscMode discMode) {
    }

    /**
     * btnBurnerAddLarge has no break and falls through to btnBurnerAdd, so both buttons open the
     * file picker. The image button opens FileSelectFragment under the tag "AlbumCreateDialog" on
     * the parent fragment manager.
     */
    View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case kr.co.obbelix.udlink.R.id.btnBurnerAddLarge:

                case kr.co.obbelix.udlink.R.id.btnBurnerAdd:
                    openFilePicker();
                    break;

                case kr.co.obbelix.udlink.R.id.btnBurnDelete:
                    removeSelectedTracks();
                    break;

                case kr.co.obbelix.udlink.R.id.btnBurnDeleteAll:
                    clearTracks();
                    break;

                case kr.co.obbelix.udlink.R.id.btnAudioBurnerImageSelect:
                    String sel = "AlbumCreateDialog";
                    FileSelectFragment dialog = FileSelectFragment.newInstanceFrom(sel);
                    dialog.show(getParentFragmentManager(), sel);
                    break;
            }
        }
    };

    /**
     * For each track of the stored "tmp_burn" album with a non-empty path, deletes the raw file
     * that getRawPath derives from it, then drops the temporary album rows. Example: a stored path
     * "/sdcard/Music/a.mp3" removes tempDirectory + "/a.raw". Empty paths are skipped before
     * getRawPath is called. The local burnAlbum and tracks hide the fields of the same names.
     */
    private void deleteTempTracks() {
        Album burnAlbum = AlbumDatabase.getInstance(getActivity()).loadAlbum("tmp_burn");
        ArrayList<TrackInfo> tracks = burnAlbum.tracks;
        for (TrackInfo track : tracks) {
            if (!track.path.equals("")) {
                String path = getRawPath(track.path);
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }

        AlbumDatabase.getInstance(getActivity()).clearTemporary();
    }

    /**
     * listFiles returns null when tempDirectory does not exist or cannot be read, and the method
     * then returns early. Otherwise each entry name is logged, and the directory itself is passed
     * to File.delete. Any exception is printed and swallowed.
     */
    private void clearTempDirectory() {
        try {
            File dir = new File(tempDirectory);
            File[] list = dir.listFiles();

            if (list == null) {
                return;
            }
            for (int i = 0; i < list.length; i++) {
                HLDS.logDebug("burn", list[i].getName());
            }
            if (dir.exists()) {
                dir.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the pre-burn checks in a fixed order and stops at the first that fails. The container
     * disc mode must be BURNER, the list must not be empty and the tracks must fit the disc. The
     * container and its audioBurner must exist, the media must not be unwritable, external storage
     * needs room for the raw files, and the battery must be at 30 or more. Only when every check
     * passes is startBurnSession called directly; with a low battery the start waits for the
     * battery dialog's Yes.
     */
    private void validateAndBurn() {
        if (((ContainerActivity) getActivity()).getDiscState() != DiscMode.BURNER) {
            // show() comes first because titleText and errorText are assigned in
            // BurnFailureDialog.onCreate, which runs on the first show(). Setting the text before
            // showing would reach those fields while they are still unset.
            errorDialog.show();
            errorDialog.setTitleInfo(getString(kr.co.obbelix.udlink.R.string.title_activity_burnner));
            errorDialog.setErrorInfo(getString(kr.co.obbelix.udlink.R.string.burner_insert_blank_cdr));
            return;
        }

        if (tracks.size() == 0) {
            errorDialog.show();
            errorDialog.setErrorInfo(HLDS.getStringById(kr.co.obbelix.udlink.R.string.burner_add_audio_file_required));
            return;
        }

        // refresh the capacity info first; stop here if the tracks don't fit on the disc
        if (updateCapacityInfo()) {
            return;
        }

        if (getContainerActivity() == null) {
            return;
        }

        if (getContainerActivity().audioBurner == null) {
            return;
        }

        // Check media
        if (!getContainerActivity().audioBurner.isBlankMedia()) {
            if (getContainerActivity().audioBurner.isUnwritableMedia()) {
                errorDialog.show();
                errorDialog.setTitleInfo(getString(kr.co.obbelix.udlink.R.string.title_activity_burnner));
                errorDialog.setErrorInfo(getString(kr.co.obbelix.udlink.R.string.burner_insert_blank_cdr));
                return;
            } else {
                // Erasable media only opens blankDiscDialog. The method does not return here, so
                // the storage and battery checks, and the burn start, still follow while that
                // dialog is open.
                if (getContainerActivity().audioBurner.isErasableMedia()) {
                    blankDiscDialog.show();
                }
            }
        }

        // Check free storage for the decoded tracks
        int seconds = 0;
        // Total play time in seconds across all tracks, checked or not.
        for (MediaFile track : tracks) {
            seconds += track.durationSeconds;
        }

        long availableHardDiskBytes = Environment.getExternalStorageDirectory().getUsableSpace();
        // Each second of play time is budgeted at 176250 bytes of raw output. For example, 3600 s
        // needs 634,500,000 bytes.
        long requiredBytes = seconds * 176250;

        // An exact match with the usable space also counts as too little. The dialog lists the
        // available size and the required size formatted by Utils.formatSize.
        if (requiredBytes >= availableHardDiskBytes) {
            FileSizeErrorDialog fileSize = new FileSizeErrorDialog(getContainerActivity());
            fileSize.show();
            fileSize.titleText.setText(getString(kr.co.obbelix.udlink.R.string.dialog_burning_error));
            fileSize.infoText.setText(getString(kr.co.obbelix.udlink.R.string.dialog_burner_insufficient_space));
            String sizeInfo;
            sizeInfo = getString(kr.co.obbelix.udlink.R.string.burner_available_size) + Utils.formatSize((double) availableHardDiskBytes) + getString(kr.co.obbelix.udlink.R.string.burner_data_size) + Utils.formatSize((double) requiredBytes);
            fileSize.discCapacityText.setText(sizeInfo);

            return;
        }

        // check battery level
        if (Utils.getBatteryLevel(getActivity()) < 30) {
            // A level below 30 shows the warning and returns, leaving the start to the dialog's
            // Yes button; a level of exactly 30 goes straight to startBurnSession. errorText is
            // set after show() because the dialog looks it up in onCreate.
            if (batteryDialog != null) {
                batteryDialog.show();

                String msg = getString(kr.co.obbelix.udlink.R.string.burner_battery_warning);
                batteryDialog.errorText.setText(msg);
                return;
            }
        } else {
            startBurnSession();
        }
    }

    /**
     * Builds the dialogs used by validateAndBurn, updateCapacityInfo and onActivityResult. It runs
     * from onActivityCreated, so these fields are null before then; updateCapacityInfo skips its
     * capacity dialog while capacityDialog is null. progressDialog is not built here but on the
     * first message 112.
     */
    private void initDialogs() {
        capacityDialog = new FileSizeErrorDialog(getContainerActivity());
        batteryDialog = new BatteryWarningDialog();
        waitDialog = new ProgressDialog2(getActivity());
        errorDialog = new BurnFailureDialog();
        blankDiscDialog = new BlankDiscDialog(getActivity());
    }

    // displays an error / warning
    class BurnFailureDialog extends ContainerDialog {

        /**
         * Both fields are filled in onCreate, so setErrorInfo and setTitleInfo depend on the
         * dialog having been shown at least once.
         */
        TextView titleText;
        TextView errorText;

        /**
         * requestWindowFeature must run before setContentView; Android rejects window features
         * requested after content has been added.
         */
        public BurnFailureDialog() {
            super(getActivity());
            setCanceledOnTouchOutside(false);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(kr.co.obbelix.udlink.R.layout.dialog_burning_error);
        }

        public void setErrorInfo(String msg) {
            errorText.setText(msg);
        }

        public void setTitleInfo(String msg) {
            titleText.setText(msg);
        }

        /**
         * The transparent window background lets only the layout's own shape show around the
         * content.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            super.onCreate(savedInstanceState);


            errorCancelButton = (Button) findViewById(kr.co.obbelix.udlink.R.id.btnBurningErrorCancel);
            // The cancel button only closes the dialog; it leaves the disc and the track list
            // untouched.
            errorCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            titleText = (TextView) findViewById(kr.co.obbelix.udlink.R.id.tvBurnTitleInfo);
            errorText = (TextView) findViewById(kr.co.obbelix.udlink.R.id.tvBurnErrorInfo);

            TextView percentText = (TextView) findViewById(kr.co.obbelix.udlink.R.id.tvBurnerrProgressPercent);
            LinearLayout errorLayout = (LinearLayout) findViewById(kr.co.obbelix.udlink.R.id.layoutBurningErrorDialog);
        }
    }

    /**
     * Asks whether to burn despite a low battery. Yes dismisses the dialog and calls
     * startBurnSession; No only dismisses. errorText is looked up in onCreate, which is why
     * validateAndBurn shows the dialog before setting its text.
     */
    public class BatteryWarningDialog extends ContainerDialog implements View.OnClickListener {

        public BatteryWarningDialog() {
            super(getActivity());
            setCanceledOnTouchOutside(false);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(kr.co.obbelix.udlink.R.layout.dialog_burner_battery_warning);
        }

        Button yesButton;
        Button noButton;
        TextView errorText;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            yesButton = (Button) findViewById(kr.co.obbelix.udlink.R.id.btnYes);
            noButton = (Button) findViewById(kr.co.obbelix.udlink.R.id.btnNo);

            errorText = (TextView) findViewById(kr.co.obbelix.udlink.R.id.tvError_Text);

            yesButton.setOnClickListener(this);
            noButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == kr.co.obbelix.udlink.R.id.btnYes) {
                this.dismiss();

                startBurnSession();
            } else if (v.getId() == kr.co.obbelix.udlink.R.id.btnNo) {
                this.dismiss();
            }
        }

        /**
         * Back and cancel both end in dismiss without starting a burn; only the Yes button reaches
         * startBurnSession.
         */
        @Override
        public void onBackPressed() {
            super.onBackPressed();
            super.dismiss();
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }

        @Override
        public void cancel() {
            super.cancel();
            super.dismiss();
        }

        @Override
        protected void onStop() {
            super.onStop();
        }
    }

    /**
     * Returns silently when READ_EXTERNAL_STORAGE is not granted, since no permission request is
     * made here. Otherwise it shows FileSelectFragment, created with "BurnerFragment", on the
     * activity's fragment manager under the tag "FileSelectDlg".
     */
    private void openFilePicker() {
        if (!Utils.hasPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        // Launch the file selection dialog.
        FileSelectFragment.newInstanceFrom("BurnerFragment").show(getActivity().getSupportFragmentManager(), "FileSelectDlg");
    }

    // used to check and uncheck
    // audio files
    class TrackListAdapter extends BaseAdapter {

        /**
         * The same list object as the fragment's tracks field, so no copy has to be kept in sync;
         * a call to notifyDataSetChanged is enough.
         */
        ArrayList<MediaFile> tracks;

        public TrackListAdapter(ArrayList<MediaFile> tracks) {
            this.tracks = tracks;
        }

        @Override
        public int getCount() {
            return tracks.size();
        }

        @Override
        public Object getItem(int position) {
            return tracks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so ids shift whenever a track above is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // Rows are inflated without a parent and reused through convertView; every field
                // is reset below, so a recycled row shows no stale data.
                view = getLayoutInflater().inflate(kr.co.obbelix.udlink.R.layout.item_row_burn_track_list, null);
            }

            MediaFile mediaFile = tracks.get(position);

            TextView beforeTitle = (TextView) view.findViewById(kr.co.obbelix.udlink.R.id.tvBurningIndex);
            TextView title = (TextView) view.findViewById(kr.co.obbelix.udlink.R.id.tvTrackTitle);
            TextView beforeInfo = (TextView) view.findViewById(kr.co.obbelix.udlink.R.id.tvTrackInfo);
            CheckBox checkBox = (CheckBox) view.findViewById(kr.co.obbelix.udlink.R.id.checkbox_audio_burn_item);

            // Shows a 1-based, two-digit index: position 0 shows "01" and position 11 shows "12".
            // From 100 tracks on it grows to three digits.
            beforeTitle.setText(String.format("%02d", position + 1));
            title.setText(mediaFile.name);

            // Starts as the unknown-artist string and is replaced by the track path unless the
            // path is "<unknown>". A null path makes equals throw; the exception is reported
            // through HLDS.onError and the default text stays.
            String info = HLDS.getStringById(kr.co.obbelix.udlink.R.string.player_unknown_artist);
            try {
                if (!mediaFile.path.equals("<unknown>")) {
                    info = mediaFile.path;
                }
            } catch (Exception e) {
                HLDS.onError(e);
            }

            // Produces, for example, "03:25 | </sdcard/Music/a.mp3>".
            beforeInfo.setText(mediaFile.durationText + " | " + "<" + info + ">");

            // Checked rows are drawn at full opacity with the checkbox visible; unchecked rows are
            // drawn at half opacity with the checkbox hidden through Utils.toVisibility.
            float alpha = (mediaFile.isChecked()) ? 1.0f : 0.5f;

            beforeTitle.setAlpha(alpha);
            title.setAlpha(alpha);
            beforeInfo.setAlpha(alpha);
            checkBox.setVisibility(Utils.toVisibility(mediaFile.isChecked()));

            return view;
        }
    }

    /**
     * Walks from the end, so removing index i does not shift the entries still to be visited. For
     * example, [A checked, B, C checked] loses C, then A, and leaves [B]. With nothing checked
     * only a toast appears; otherwise the ListView, the capacity bar and the stored temporary
     * album are all refreshed.
     */
    private void removeSelectedTracks() {

        int deleteCount = 0;
        for (int index = tracks.size() - 1; index >= 0; index--) {
            MediaFile mediaFile = tracks.get(index);
            if (mediaFile.isChecked()) {
                deleteCount++;
                tracks.remove(index);
            }
        }

        if (deleteCount == 0) {
            if (getContainerActivity() != null) {
                Toast.makeText(getContainerActivity(), kr.co.obbelix.udlink.R.string.no_selected_files, Toast.LENGTH_LONG).show();
            }
        } else {
            trackAdapter.notifyDataSetChanged();
            updateCapacityInfo();
            refreshAlbum();
        }
    }

    /**
     * Empties the whole list regardless of checked state. An already empty list only produces a
     * toast, and the capacity bar and stored album are left as they are.
     */
    private void clearTracks() {
        // ensure we have a selected track list
        if (tracks.size() == 0) {
            if (getContainerActivity() != null) {
                Toast.makeText(getContainerActivity(), kr.co.obbelix.udlink.R.string.no_added_files, Toast.LENGTH_LONG).show();
            }
        } else {
            tracks.clear();
            trackAdapter.notifyDataSetChanged();
            updateCapacityInfo();
            refreshAlbum();
        }
    }

    // updates the disc capacity display;
    // returns true when the tracks don't fit on the disc, false otherwise
    private boolean updateCapacityInfo() {

        // Returns false without touching any view when the container or its optical drive is
        // missing. On success it writes the track count, total time, MB used and fill level, and
        // swaps the empty-list view with the list view.
        ContainerActivity activity = getContainerActivity();

        if (activity == null) {
            return false;
        }

        if (getContainerActivity().opticalDrive == null) {
            return false;
        }

        // check if the audio burn thread access has been
        // instantiated
        if (pcmBurner == null) {
            if (getContainerActivity() != null && getContainerActivity().opticalDrive == null) {
                return false;
            }
            // The burn thread is created on the first call that finds a drive and is then reused
            // by startBurning and by later capacity checks.
            pcmBurner = new AudioBurnThread(getContainerActivity().opticalDrive);
        }

        if (getContainerActivity().opticalDrive != null)
            getContainerActivity().opticalDrive.defaultMode = 1;

        ProgressBar progressBar = (ProgressBar) rootView.findViewById(kr.co.obbelix.udlink.R.id.pgbDiscCapa);
        TextView capacityInfo = (TextView) rootView.findViewById(kr.co.obbelix.udlink.R.id.tvBurnInfo);
        TextView capacityRight = (TextView) rootView.findViewById(kr.co.obbelix.udlink.R.id.tvBurnCapaInfo);

        // Defaults used when there is no audioBurner or it reports zero sectors: 703 MB for
        // disc_size, and 359999 sectors (75 × 60 × 80 − 1, that is 80 minutes at 75 sectors per
        // second, less one) for availableSize.
        int disc_size = 703; // default to 80 minute CD
        long totalSeconds = 0;
        for (int i = 0; i < tracks.size(); i++) {
            totalSeconds += tracks.get(i).durationSeconds;
        }

        int cdCapacity = 0;

        double availableSize = 75 * 60 * 80 - 1;
        if (!pcmBurner.burning) {
            // Estimate: 75 sectors per second of play time, times 0.0019 MB per sector. For
            // example, 180 s gives 13500 sectors, 25.65, truncated to 25 MB. When the disc reports
            // a non-zero capacity, sectorsToMegabytes replaces both the disc size and this figure.
            cdCapacity = (int) (0.0019 * (75.0 * (double) totalSeconds)); // precalc size
            if (getContainerActivity() != null && getContainerActivity().audioBurner != null) {
                availableSize = getContainerActivity().audioBurner.getCapacitySectors();
                if (Double.compare(availableSize, 0) != 0) {
                    disc_size = (int) getContainerActivity().audioBurner.sectorsToMegabytes(availableSize);
                    cdCapacity = (int) getContainerActivity().audioBurner.sectorsToMegabytes(75.0 * (double) totalSeconds);
                }
            }
        } else {
            // while burning, only estimate the size
            double cds = 75.0 * (double) totalSeconds;
            cdCapacity = (int) (cds * 0.0019);
        }

        // A first fill value of sectors used over sectors available. For example, 1800 s gives
        // 135000 / 359999 × 100 = 37. Later setProgress calls in this method overwrite it.
        int progress = (int) (((double) (totalSeconds * 75)) / availableSize * 100.0);
        progressBar.setProgress(progress);
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;
        // Example: 5 tracks totalling 1445 s show "5 <burner_tracks> 24:05".
        capacityInfo.setText(String.format("%d %s %02d:%02d", tracks.size(), getString(kr.co.obbelix.udlink.R.string.burner_tracks), minutes, seconds));
        capacityRight.setText(String.valueOf(cdCapacity) + "MB" + "/" + String.valueOf(disc_size) + "MB");

        boolean triggered = false;
        // Only this branch sets the return value to true, and it needs capacityDialog to exist, so
        // before initDialogs an oversized list is not reported.
        if (cdCapacity > disc_size && capacityDialog != null) {
            capacityDialog.show();
            capacityDialog.titleText.setText(getString(kr.co.obbelix.udlink.R.string.dialog_burning_error));
            String info = getString(kr.co.obbelix.udlink.R.string.dialog_burner_insufficient_space);
            capacityDialog.infoText.setText(info);

            String discCapacity = getString(kr.co.obbelix.udlink.R.string.burner_disc_capacity) + disc_size + "MB";
            capacityDialog.discCapacityText.setText(discCapacity);

            progressBar.setProgress(0);
            triggered = true;
        }

        // The bar's final value comes from here. It is 0 when the disc reported zero sectors;
        // otherwise it is cdCapacity as a percent of disc_size, for example 684 × 100 / 703 = 97.
        if (availableSize == 0) {
            progressBar.setProgress(0);
        } else {
            progressBar.setProgress(cdCapacity * 100 / disc_size);
        }

        // The empty-list hint and the list container are mutually exclusive: the hint for zero
        // tracks, the list for one or more.
        if (noFilesView != null) {
            noFilesView.setVisibility(Utils.toVisibility(tracks.size() == 0));
        }

        if (trackListContainer != null){
            trackListContainer.setVisibility(Utils.toVisibility(tracks.size() > 0));
        }

        return triggered;
    }


    /**
     * Every result first closes the wait dialog, including cancelled ones. Only RESULT_OK results
     * act, on request codes 102 to 105; code 105 rebuilds the list from the stored temporary
     * album.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        waitDialog.dismiss();
        if (Activity.RESULT_OK == resultCode) {

            // from gallery / photos
            if (requestCode == 103) {
                // The gallery image is first copied onto coverImagePath, so that the crop activity
                // receives a uri for a file this app can write its output to.
                Uri selectedFileUri = copyImageFromUri(data.getData());
                startCrop(selectedFileUri);
            }

            // from camera
            else if (requestCode == 102) {
                File file = new File(coverImagePath);
                startCrop(Utils.getUriForFile(getActivity(), file));
            }

            // from crop
            else if (requestCode == 104) {
                loadCoverImage(true);
            } else if (requestCode == 105) {
                // The list is cleared before reloading, so stored tracks replace the current
                // entries rather than being appended to them.
                tracks.clear();
                loadTracksFromAlbum();
                trackAdapter.notifyDataSetChanged();
                updateCapacityInfo();
            }
        }
    }

    /**
     * A null discId shows a read-error dialog with the message "toc is null." and saves nothing.
     * Otherwise the title from the edit box, the unknown-artist string, the cover file name and
     * the current tracks are stored under discId. It is called with "tmp_burn" from refreshAlbum
     * and with the burner's disc name after a completed burn.
     */
    private void saveAlbum(String discId, String albumCoverFileName) {
        if (discId == null) {
            CommonMsgDialog dialog = new CommonMsgDialog(getContainerActivity());
            dialog.show();
            dialog.setDialogTitle(getString(kr.co.obbelix.udlink.R.string.dialog_read_error));
            dialog.setMessage("toc is null.");
            return;
        }

        String albumTitle = albumTitleEdit.getText().toString();
        String artistName = getString(kr.co.obbelix.udlink.R.string.player_unknown_artist);
        AlbumDatabase.getInstance(getActivity()).saveTrackList(discId, albumTitle, artistName, albumCoverFileName, tracks);
    }

    /**
     * Renames the private tempCoverImg.jpg to a random UUID name in the same folder. This gives
     * the burned album its own cover file and frees tempCoverImg.jpg for the next draft. The album
     * is then saved under the disc name reported by pcmBurner.
     */
    private void moveCoverImage() {
        String uuid = UUID.randomUUID().toString() + ".jpg";
        File album_image = new File(getActivity().getFilesDir() + "/tempCoverImg.jpg");
        File new_album_image = new File(getActivity().getFilesDir() + "/" + uuid);
        album_image.renameTo(new_album_image);

        saveAlbum(pcmBurner.getDiscName(), uuid);
    }

    /**
     * Records the title and the private cover name "tempCoverImg.jpg" in the temporary album. When
     * the stored album has no tracks a new temporary album is created; otherwise the title and
     * cover name of the existing album are updated.
     */
    private void saveAlbumDraft() {
        Album tempAlbum = AlbumDatabase.getInstance(getActivity()).loadAlbum("tmp_burn");
        String albumTitle = albumTitleEdit.getText().toString();
        if (tempAlbum.tracks.size() == 0) {
            AlbumDatabase.getInstance(getActivity()).saveTemporaryAlbum(albumTitle, "tempCoverImg.jpg");
        } else {
            AlbumDatabase.getInstance(getActivity()).updateTempAlbumTitle(albumTitle);
            AlbumDatabase.getInstance(getActivity()).updateCoverFileName("tempCoverImg.jpg");
            AlbumDatabase.getInstance(getActivity()).loadAlbum("tmp_burn");
        }
    }

    /**
     * Requests a square crop with scaling and writes the result back to the same uri, so the
     * cropped image replaces the input file. Read and write grants let the crop activity open that
     * uri. The result returns as request code 104, which runs loadCoverImage(true).
     */
    private void startCrop(Uri fileUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(fileUri, "image/*");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("scale", true);
        intent.putExtra("output", fileUri);
        startActivityForResult(intent, 104);
    }

    /**
     * Built lazily on message 112 and reused for later burns. The handler switches it between a
     * prepare panel, a per-track progress panel and a cleanup panel, writes percent into it, and
     * updateBurnNotification reads percent back.
     */
    class BurnProgressDialog extends ContainerDialog {

        View screenOnView;

        public BurnProgressDialog() {
            super(getActivity());
            setCanceledOnTouchOutside(false);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(kr.co.obbelix.udlink.R.layout.dialog_burner_progress);
        }

        ProgressBar progressBar;
        TextView titleText;
        TextView percentText;
        TextView preparationText;
        LinearLayout prepareLayout;
        LinearLayout progressLayout;
        LinearLayout cleanupLayout;
        Button cleanupCancelButton;
        Button cleanupOkButton;
        int percent;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            super.onCreate(savedInstanceState);

            screenOnView = findViewById(kr.co.obbelix.udlink.R.id.dialog_burner_view_screen_on);

            // Stays disabled and blank during the burn, while the handler uses its text as the
            // "n/total" label. Message 118 enables it as the OK button; a click then closes the
            // dialog and ejects the disc.
            burningCancelButton = (Button) findViewById(kr.co.obbelix.udlink.R.id.btnBurnerBurningCancel);
            burningCancelButton.setEnabled(false);
            burningCancelButton.setText("");
            burningCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    getContainerActivity().ejectDiscWithMessage();

                }
            });

            progressBar = (ProgressBar) findViewById(kr.co.obbelix.udlink.R.id.progressBarBurningProgress);
            titleText = (TextView) findViewById(kr.co.obbelix.udlink.R.id.tvBurnInfo);
            percentText = (TextView) findViewById(kr.co.obbelix.udlink.R.id.tvBurnerrProgressPercent);
            preparationText = (TextView) findViewById(kr.co.obbelix.udlink.R.id.tvBurnPreparationInfo);
            prepareLayout = (LinearLayout) findViewById(kr.co.obbelix.udlink.R.id.layoutBurnerDialogPrepare);
            progressLayout = (LinearLayout) findViewById(kr.co.obbelix.udlink.R.id.layoutBurnerDialogProgress);
            cleanupLayout = (LinearLayout) findViewById(kr.co.obbelix.udlink.R.id.layoutBurnerCleanup);
            cleanupCancelButton = (Button) findViewById(kr.co.obbelix.udlink.R.id.btnAudioBurnerCleanupCancel);
            cleanupCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            cleanupOkButton = (Button) findViewById(kr.co.obbelix.udlink.R.id.btnAudioBurnerCleanupOK);
            cleanupOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        /**
         * Replaced by a new thread on each show().
         */
        ProgressPollThread pollThread;

        // refreshes the notification while the dialog shows burn progress
        private class ProgressPollThread extends Thread {

            @Override
            public void run() {
                // Loops while the dialog is showing and posts a refresh to burnHandler every 300
                // ms. The posted code checks the panels again on the handler's thread and updates
                // the notification only while the per-track progress panel is up: prepare panel
                // invisible and cleanup panel not visible. An interrupt is printed and the loop
                // carries on.
                while (isShowing()) {
                    burnHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isShowing() && prepareLayout.getVisibility() == View.INVISIBLE &&
                                    cleanupLayout.getVisibility() != View.VISIBLE) {
                                updateBurnNotification();
                            }
                        }
                    });

                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onBackPressed() {
            // back press is ignored while burning
        }

        /**
         * Refreshes the notification at once, then starts a poll thread that stops when the dialog
         * is no longer showing.
         */
        @Override
        public void show() {
            super.show();
            updateBurnNotification();
            pollThread = new ProgressPollThread();
            pollThread.start();
        }
    }

    /**
     * Needs progressDialog and burningCancelButton, which both exist once the dialog has been
     * shown at message 112. While the prepare panel is visible the bar is indeterminate and the
     * text is the preparation message. Otherwise the bar shows percent out of 100 and the text is
     * the label plus the title, for example "3/5 Song".
     */
    private void updateBurnNotification() {

        // update notification content
        getNotificationBuilder().setContentTitle(getString(kr.co.obbelix.udlink.R.string.dialog_burner_cd_burning));

        // The check is against VISIBLE, while the poll thread checks for INVISIBLE; a GONE prepare
        // panel therefore falls into the progress branch here.
        if (progressDialog.prepareLayout.getVisibility() == View.VISIBLE) {
            getNotificationBuilder().setProgress(100, 0, true);
            getNotificationBuilder().setContentText(progressDialog.preparationText.getText());
        } else {
            getNotificationBuilder().setProgress(100, progressDialog.percent, false);

            String track_info = burningCancelButton.getText() + " " + progressDialog.titleText.getText();
            getNotificationBuilder().setContentText(track_info);
        }

        //create the notification
        getNotificationBuilder().setSmallIcon(kr.co.obbelix.udlink.R.drawable.ic_launcher);
        getNotificationBuilder().setLargeIcon(BitmapFactory.decodeResource(getResources(), kr.co.obbelix.udlink.R.drawable.ic_launcher));
        getNotificationBuilder().setAutoCancel(true);
        getNotificationBuilder().setOngoing(false);

        Intent backIntent = new Intent(getContainerActivity(), ContainerActivity.class);
        backIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The tap intent brings ContainerActivity forward. SINGLE_TOP reuses an instance already
        // on top, and FLAG_UPDATE_CURRENT updates the existing pending intent that uses request
        // code 100.
        final int index_code = 100;
        PendingIntent pendingIntent = PendingIntent.getActivity(getContainerActivity(), index_code, backIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        getNotificationBuilder().setContentIntent(pendingIntent);

        Notification notification;
        notification = getNotificationBuilder().build();

        // hide the small icon shown on the right of the content view
        int id_right_icon = getResources().getIdentifier("right_icon", "id", R.class.getPackage().getName());
        // R here is android.R from the imports, so the lookup targets the platform's right_icon id
        // in the "android" package. A result of 0, meaning not found, or a null contentView skips
        // the step.
        if (id_right_icon != 0) {
            if (notification.contentView != null) {
                notification.contentView.setViewVisibility(id_right_icon, View.INVISIBLE);
            }
        }

        // A fixed id of 1234 makes each call replace the same notification rather than add a new
        // one.
        getNotificationManager().notify(1234, notification);
    }

    // handles messages from the encoder and the burn thread
    // and updates the burn progress dialog
    private class BurnerHandler extends Handler {
        // track currently being burned
        TrackInfo currentTrack;
        /**
         * Text such as "3/5" built at message 115 and copied into burningCancelButton.
         */
        String progressLabel;

        @Override
        public void handleMessage(Message msg) {

            // Message flow: 200 starts the service and the encoder thread, which sends 112 before
            // it encodes and 201 after; 201 starts the burn. The remaining codes arrive from the
            // encoder and the burn thread that were given this handler. burnHandler is created
            // with the no-argument Handler constructor, so it runs on the Looper of the thread
            // that builds the fragment, and that is where these view updates run.
            switch (msg.what) {
                case 1: // elapsed playback time
                    if (mediaPlayer == null) return;
                    int duration = mediaPlayer.getCurrentPosition() / 1000;
                    String time2 = String.format("%02d:%02d", duration / 60, duration % 60);
                    elapsedText.setText(time2);
                    break;
                case 112: // decoding started
                    HLDS.logDebug("BurnerFragment", "decoding start");

                    // then retrieve info on the current burn job
                    burnAlbum = AlbumDatabase.getInstance(getActivity()).loadAlbum("tmp_burn");

                    // Reused across burns, so the panel states are reset below on every start.
                    if (progressDialog == null) {
                        progressDialog = new BurnProgressDialog();
                    }

                    // show() comes first because onCreate, which runs on the first show, assigns
                    // the views touched on the following lines.
                    progressDialog.show();
                    progressDialog.cleanupLayout.setVisibility(View.GONE);
                    progressDialog.progressBar.setVisibility(View.VISIBLE);
                    progressDialog.percentText.setVisibility(View.VISIBLE);
                    progressDialog.screenOnView.setVisibility(View.VISIBLE);
                    progressDialog.prepareLayout.setVisibility(View.VISIBLE);
                    progressDialog.progressLayout.setVisibility(View.INVISIBLE);
                    progressDialog.preparationText.setText(getString(kr.co.obbelix.udlink.R.string.burner_preparation));

                    break;

                case 200: // start the burn session
                    // decode the tracks to raw PCM
                    startHldsService();
                    encodeTracks();
                    break;

                case 201: // decoding finished
                    HLDS.logDebug("BurnerFragment", "burning");
                    startBurning();
                    break;

                case 114: // burn preparation
                    HLDS.logDebug("BurnerFragment", "burning prepare");
                    progressDialog.prepareLayout.setVisibility(View.VISIBLE);
                    progressDialog.progressLayout.setVisibility(View.INVISIBLE);
                    break;

                case 8: // burn progress
                case 116:
                    int count = msg.arg1;
                    progressDialog.progressBar.setProgress(count);
                    // Integer percent of the per-track max set by message 115. For example, max
                    // 2000 and count 500 give 25 and show burner_progress plus "25%". Values of 0
                    // or 1 show the burner_progress_1 string instead.
                    progressDialog.percent = (count * 100) / progressDialog.progressBar.getMax();
                    if (progressDialog.percent <= 1) {
                        progressDialog.percentText.setText(getString(kr.co.obbelix.udlink.R.string.burner_progress_1));
                    } else {
                        progressDialog.percentText.setText(getString(kr.co.obbelix.udlink.R.string.burner_progress) + progressDialog.percent + "%");
                    }
                    break;

                case 115: // next track
                    HLDS.logDebug("BurnerFragment", "burning track prepare");
                    // arg1 is the zero-based index into burnAlbum.tracks and arg2 is the progress
                    // max for this track. For example, index 2 of 5 tracks gives the label "3/5".
                    int index = msg.arg1;
                    progressDialog.prepareLayout.setVisibility(View.INVISIBLE);
                    progressDialog.progressLayout.setVisibility(View.VISIBLE);
                    int max = msg.arg2;

                    progressDialog.progressBar.setMax(max);
                    currentTrack = burnAlbum.tracks.get(index);
                    progressLabel = (index + 1) + "/" + burnAlbum.tracks.size();
                    progressDialog.titleText.setText(currentTrack.title);
                    burningCancelButton.setText(progressLabel);
                    progressDialog.percentText.setText(getString(kr.co.obbelix.udlink.R.string.burner_progress_1));
                    break;

                case 117: // closing the session
                    progressDialog.prepareLayout.setVisibility(View.VISIBLE);
                    progressDialog.progressLayout.setVisibility(View.INVISIBLE);
                    progressDialog.preparationText.setText(getString(kr.co.obbelix.udlink.R.string.burner_closing));
                    burningCancelButton.setText("");
                    updateBurnNotification();
                    break;

                case 118: // burn completed
                    // The album is saved under the disc's name before the disc is ejected later in
                    // this case.
                    moveCoverImage();
                    progressDialog.prepareLayout.setVisibility(View.INVISIBLE);
                    progressDialog.progressLayout.setVisibility(View.VISIBLE);
                    progressDialog.cleanupLayout.setVisibility(View.VISIBLE);
                    String complete = HLDS.getStringById(kr.co.obbelix.udlink.R.string.burner_completed) + "\n" + HLDS.getStringById(kr.co.obbelix.udlink.R.string.burner_cleanup_audiocd);
                    progressDialog.titleText.setText(complete);
                    progressDialog.screenOnView.setVisibility(View.GONE);

                    progressDialog.progressBar.setVisibility(View.GONE);
                    progressDialog.percentText.setVisibility(View.GONE);

                    // From here on, the button's click both closes the dialog and runs
                    // ejectDiscWithMessage.
                    burningCancelButton.setEnabled(true);
                    burningCancelButton.setText(getString(kr.co.obbelix.udlink.R.string.burner_ok));

                    getContainerActivity().ejectDiscWithMessage();
                    stopHldsService();
                    updateBurnNotification();

                    showNotification(HLDS.getStringById(kr.co.obbelix.udlink.R.string.burner_completed));
                    break;

                case 119: // burn failed
                    progressDialog.dismiss();
                    errorDialog.show();
                    // msg.obj is cast to String and shown in parentheses after the write-error
                    // text.
                    String burnmsg = getString(kr.co.obbelix.udlink.R.string.burner_write_error) + "(" + (String) msg.obj + ")";
                    errorDialog.errorText.setText(burnmsg);

                    stopHldsService();
                    updateBurnNotification();

                    String error = getString(kr.co.obbelix.udlink.R.string.dialog_burning_error);
                    showNotification(error);
                    // Reverses the onDiscStateChanged(true) made in startBurnSession.
                    getContainerActivity().onDiscStateChanged(false);
                    break;
            }
        }
    }


    /**
     * Built at fragment construction, so it is bound to that thread's Looper, as described for
     * BurnerHandler.
     */
    BurnerHandler burnHandler = new BurnerHandler();

    /**
     * Runs off the handler thread: it reloads the temporary album, turns each stored track path
     * into its raw file path, and hands the list and the handler to pcmBurner. These names must
     * match the files that encodeTracks wrote from each MediaFile's subtitle, since both go
     * through getRawPath.
     */
    private void startBurning() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // retrieve updated file locations from the database
                Album burnAlbum = AlbumDatabase.getInstance(getActivity()).loadAlbum("tmp_burn");

                // retrieve the file paths from the updated track
                String[] filePaths = new String[burnAlbum.tracks.size()];
                // filePaths keeps the album's track order, which is also the index order that
                // message 115 uses to look up titles.
                for (int i = 0; i < burnAlbum.tracks.size(); i++) {
                    TrackInfo ti = burnAlbum.tracks.get(i);
                    filePaths[i] = getRawPath(ti.path);
                }

                // delegate the UI thread handler to our burn instance
                pcmBurner.setTrackFiles(filePaths, burnHandler);

                boolean running = pcmBurner.running;
                // burning is set before the start, so updateCapacityInfo switches to estimate-only
                // sizing. start is called only when the burner reports it is not already running.
                pcmBurner.burning = true;
                if (!running) {
                    pcmBurner.start();
                }
            }
        }).start();
    }

    // returns the image file behind the given uri, null on failure
    private File queryImageFile(Uri uri) {

        // With a null uri the whole external image collection is queried, newest first. The DATA
        // column of the first row becomes the file. A null cursor or zero rows returns null, and
        // the cursor is closed on both paths.
        String[] projection = {MediaStore.Images.Media.DATA};

        if (uri == null) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " desc";

        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, sortOrder);

        // Make sure the Cursor is valid and that the Cursor contains at least one row
        if (cursor == null || cursor.getCount() < 1) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

        // Get the first image (presumably the most recent image in the gallery)
        cursor.moveToFirst();
        String imagePath = cursor.getString(column_index);

        if (cursor != null) {
            cursor.close();
        }

        return new File(imagePath);
    }

    // sets the screen's image
    private void showCoverImage(String imagePath) {
        // imagePath is a file name in app-private storage; openFileInput rejects names that
        // contain a path separator. Exceptions are printed, and the stream is closed in finally.
        Bitmap bitmap = null;
        InputStream fileInputStream = null;
        try {
            fileInputStream = getActivity().openFileInput(imagePath);
            BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
            bitmap = BitmapFactory.decodeStream(bufferedInputStream);

            Bitmap bitmap2 = BitmapFactory.decodeStream(fileInputStream);
            coverImage.setImageBitmap(bitmap2);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The bitmap decoded through the buffered stream is applied last when it is non-null.
        if (bitmap != null) {
            coverImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Appends the stored "tmp_burn" tracks to tracks; its callers clear the list first.
     */
    private void loadTracksFromAlbum() {

        // load updated info
        Album selectedAlbum = AlbumDatabase.getInstance(getActivity()).loadAlbum("tmp_burn");

        // An empty stored album leaves the title size, the cover and the list unchanged.
        if (selectedAlbum.tracks.size() == 0) {
            return;
        }

        // The title text size is set to 20dip when the stored artist differs from the
        // burner_create_album_msg string.
        if (!selectedAlbum.artist.equals(getString(kr.co.obbelix.udlink.R.string.burner_create_album_msg))) {
            albumTitleEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        }

        // The cover is shown only when the stored cover name is the private draft file
        // "tempCoverImg.jpg".
        if (selectedAlbum.genre.equals("tempCoverImg.jpg")) {
            showCoverImage(selectedAlbum.genre);
        }

        // A first track titled "tmp_burn" ends loading before any track is added.
        if (selectedAlbum.tracks.get(0).title.equals("tmp_burn")) {
            return;
        }

        // join the selected tracks into our list
        for (int i = 0; i < selectedAlbum.tracks.size(); i++) {

            TrackInfo track = selectedAlbum.tracks.get(i);

            // once again, factor in CD sectors
            int duration = 0;
            if (getContainerActivity() != null && getContainerActivity().audioBurner != null) {
                // Per-track size: playTime × 75 sectors, converted by sectorsToMegabytes. It is 0
                // when the container has no audioBurner.
                duration = (int) getContainerActivity().audioBurner.sectorsToMegabytes(track.playTime * 75);
            }

            String title = track.title;
            String artist = track.artist;
            // title, artist, playTime, path and the size computed above go to MediaFile in that
            // order.
            MediaFile mediaFile = new MediaFile(title, artist, track.playTime, track.path, duration);
            tracks.add(mediaFile);
        }
    }

    // we need to put images in user visible storage
    public Uri copyImageFromUri(Uri uri) {
        // we need to get a File
        File inputFile = queryImageFile(uri);

        // make sure our image directory exists
        int index = coverImagePath.lastIndexOf("/");
        // The folder is the part of coverImagePath before its last '/'. mkdir creates only that
        // last level, so its parent has to exist already.
        String folderPath = coverImagePath.substring(0, index);
        File dirFile = new File(folderPath);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }

        // copy the file to user visible storage
        File des = null;
        try {
            des = new File(coverImagePath);

            if (inputFile == null) {
                throw new IOException("no image file for uri");
            }
            InputStream inputStream = new FileInputStream(inputFile);
            try {
                FileUtils.copyStream(inputStream, des, null, 0);
            } finally {
                inputStream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // If the image could not be resolved or copied, the IOException is printed and the uri for
        // coverImagePath is still returned.
        return Utils.getUriForFile(getActivity(), des);
    }

    /**
     * The whole encode runs on a new thread. It creates tempDirectory with its parents when
     * missing, gives the encoder burnHandler, sends 112 so the progress dialog appears during
     * encoding, and sends 201 after encodeToFile has returned for the last track.
     */
    private void encodeTracks() {

        new Thread() {

            @Override
            public void run() {
                File file = new File(tempDirectory);
                if (!file.exists()) {
                    file.mkdirs();
                }

                AudioPcmEncoder pcmEncoder = new AudioPcmEncoder(burnHandler);

                burnHandler.sendEmptyMessage(112);

                for (int i = 0; i < tracks.size(); i++) {
                    MediaFile mediaFile = tracks.get(i);
                    // The source path is the MediaFile's subtitle, and getRawPath turns it into
                    // tempDirectory + "/<name>.raw".
                    String savePath = getRawPath(mediaFile.subtitle);

                    // don't re-encode tracks
                    File nl = new File(savePath);
                    // A raw file that already exists, for example one left by an earlier attempt,
                    // is reused as it is.
                    if (!nl.exists()) {
                        String filePath = mediaFile.subtitle;
                        pcmEncoder.encodeToFile(filePath, savePath);
                    }
                }

                burnHandler.sendEmptyMessage(201);
            }
        }.start();
    }

    /**
     * Rewrites the stored temporary album to match tracks. The old cover name (genre) is kept,
     * deleteTempTracks removes every stored track's raw file and the album rows, and the current
     * list is saved under "tmp_burn" with that cover name. Raw files of tracks that stay in the
     * list are removed too, so encodeTracks decodes them again on the next burn.
     */
    private void refreshAlbum() {
        String tempIid = "";
        if (AlbumDatabase.getInstance(getActivity()).hasTracks("tmp_burn")) {
            Album tempAlbum = AlbumDatabase.getInstance(getActivity()).loadAlbum("tmp_burn");
            tempIid = tempAlbum.genre;
        }
        deleteTempTracks();

        // An empty list saves a bare temporary album only when the database still reports tracks
        // for "tmp_burn" after the cleanup above.
        if (tracks.size() > 0) {
            saveAlbum("tmp_burn", tempIid);
        } else {

            if (AlbumDatabase.getInstance(getActivity()).hasTracks("tmp_burn")) {
                String albumTitle = albumTitleEdit.getText().toString();
                AlbumDatabase.getInstance(getActivity()).saveTemporaryAlbum(albumTitle, "tempCoverImg.jpg");
            }
        }
    }

    /**
     * Maps a track path to its raw file. The part from the last '/' up to the last '.' goes under
     * tempDirectory with a ".raw" suffix, so "/sdcard/Music/song.mp3" becomes tempDirectory +
     * "/song.raw". The path needs a '/' before its last '.', otherwise substring throws
     * StringIndexOutOfBoundsException.
     */
    private String getRawPath(String trackPath) {
        int findex = trackPath.lastIndexOf("/");
        int lindex = trackPath.lastIndexOf(".");

        // Two tracks with the same file name in different folders map to the same raw file.
        return tempDirectory + trackPath.substring(findex, lindex) + ".raw";
    }

    /**
     * Does nothing when coverImagePath does not exist. Otherwise it shows the image, re-encodes it
     * as a quality-100 JPEG into the private "tempCoverImg.jpg", and records that name in the
     * draft album through saveAlbumDraft.
     */
    private void loadCoverImage(boolean resetImagePath) {
        File tempFile = new File(coverImagePath);
        if (tempFile.exists()) {
            {
                Bitmap photo = BitmapFactory.decodeFile(tempFile.toString());

                coverImage.setImageBitmap(photo);

                try {
                    FileOutputStream outStream = getActivity().openFileOutput("tempCoverImg.jpg", Context.MODE_PRIVATE);
                    try {
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                        outStream.flush();
                    } finally {
                        outStream.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even when writing the JPEG failed, so the draft may name a cover file that
                // was not updated.
                saveAlbumDraft();
            }

            // true comes from the crop result and deletes the external staging file, then asks the
            // media scanner to rescan the default directory; false comes from the bus event and
            // keeps the source file.
            if (resetImagePath) {
                tempFile.delete();
                String fileName = Environment.getExternalStorageDirectory().toString() + getString(kr.co.obbelix.udlink.R.string.default_directory);
                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileName)));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Dialogs are built before the first capacity update so that capacityDialog can already
        // appear on that call.
        initDialogs();
        updateCapacityInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so bus events reach the @Subscribe
        // methods only while the fragment exists.
        SharedHelper.getInstance().register(this);
    }

    /**
     * The path carried by the Label replaces coverImagePath. It is then loaded without deleting
     * the source file.
     */
    @Subscribe
    public void getAudioAlbumImagePath(Label sendImagePath) {
        coverImagePath = sendImagePath.getText();
        // load coverImage, and set tempImage
        loadCoverImage(false);
    }

    /**
     * The Boolean payload is ignored; each event rebuilds the list from the stored temporary
     * album, the same way as request code 105.
     */
    @Subscribe
    public void getAudioBurnerFileList(Boolean info) {
        tracks.clear();
        loadTracksFromAlbum();
        trackAdapter.notifyDataSetChanged();
        updateCapacityInfo();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            getActivity();
        }

        super.onHiddenChanged(hidden);
    }

}
