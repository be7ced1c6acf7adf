/*
 * Lists the tracks of the inserted audio CD and rips the selected ones, with all job state changed
 * on the main thread. loadDisc reads the TOC on a worker thread and posts the tracks back through
 * ripHandler, where buildTrackItems pairs each Track with a TrackItem by index. startRipping hands
 * the selected tracks to RipThread. Each track it reports done is queued in pendingEncodes, and
 * encodeNext starts one encoder at a time, chained from MSG_ENCODE_FINISHED. The job ends in
 * finishRipping once the rip has reported its end, the queue is empty and no encoder is running.
 */
package kr.co.obbelix.udlink.fragment.audio.ripper;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.atapi.Track;
import kr.co.obbelix.udlink.audio.container.AudioBaseFragment;
import kr.co.obbelix.udlink.audio.container.AudioContainerFragment;
import kr.co.obbelix.udlink.audiocdplayer.CdPlayer;
import kr.co.obbelix.udlink.audiocdripper.PcmEncoder;
import kr.co.obbelix.udlink.audiocdripper.PcmToFlacEncoder;
import kr.co.obbelix.udlink.audiocdripper.PcmToM4aEncoder;
import kr.co.obbelix.udlink.audiocdripper.PcmToMp3Encoder;
import kr.co.obbelix.udlink.audiocdripper.RipThread;
import kr.co.obbelix.udlink.audiocdripper.TocReader;
import kr.co.obbelix.udlink.audiocdripper.WavFileEncoder;
import kr.co.obbelix.udlink.dialog.FileSelectFragment;
import kr.co.obbelix.udlink.lookup.AlbumDatabase;
import kr.co.obbelix.udlink.media.Album;
import kr.co.obbelix.udlink.media.TrackInfo;
import kr.co.obbelix.udlink.ripper.TrackItem;
import kr.co.obbelix.udlink.ripper.TrackListAdapter;
import kr.co.obbelix.udlink.service.AudioCDService;
import kr.co.obbelix.udlink.util.FileEntry;
import kr.co.obbelix.udlink.util.FileEntryCallback;
import kr.co.obbelix.udlink.util.SharedHelper;
import kr.co.obbelix.udlink.util.Utils;

/**
 * The Ripping tab. Lists the tracks of the inserted audio CD, with the titles the album lookup
 * stored in AlbumDatabase, and rips the chosen ones: RipThread reads each track into
 * "<n>.bin" under the app's files, then one encoder at a time converts it to the chosen format in
 * "<output folder><album>/", or uploads it to the signed-in cloud when a cloud folder was picked.
 * Album fields follow the app's layout of Album: artist holds the album title and albumName the
 * artist.
 */
public class RipperFragment extends AudioBaseFragment {

    private static final String TAG = "RipperFragment";

    /** Format choices, in the order of the format spinner. */
    private static final String[] FORMATS = {"WAV", "MP3", "FLAC", "M4A"};
    /**
     * These are positions in FORMATS and the values that format holds. The switch and the
     * extension choice in encodeNext treat any other value as MP3.
     */
    private static final int FORMAT_WAV = 0;
    private static final int FORMAT_MP3 = 1;
    private static final int FORMAT_FLAC = 2;
    private static final int FORMAT_M4A = 3;

    /** Bitrate choices in kbps, in the order of the bitrate spinner. */
    private static final Integer[] BITRATES = {128, 192, 256, 320};

    // RipThread messages
    private static final int MSG_RIP_PROGRESS = 3;
    /**
     * TRACK_START carries the Track in obj, and PROGRESS carries its progress in arg1, measured
     * against a bar whose maximum is the track's sector count. TRACK_DONE carries the track number
     * in arg1. ALL_DONE and FAILED both end the rip side of the job.
     */
    private static final int MSG_RIP_TRACK_START = 4;
    private static final int MSG_RIP_ALL_DONE = 5;
    private static final int MSG_RIP_FAILED = 15;
    private static final int MSG_RIP_TRACK_DONE = 99;
    // PcmEncoder messages
    private static final int MSG_ENCODE_START = 6;
    /**
     * SIZE sets the bar maximum from arg2, PROGRESS moves the bar with arg1, and UPLOAD_PROGRESS
     * sets both. FINISHED reports a failure as a nonzero arg1 and frees the slot for the next
     * track.
     */
    private static final int MSG_ENCODE_SIZE = 7;
    private static final int MSG_ENCODE_PROGRESS = 8;
    private static final int MSG_ENCODE_CONVERTED = 9;
    private static final int MSG_UPLOAD_PROGRESS = 11;
    private static final int MSG_ENCODE_FINISHED = 12;

    /**
     * Holds one row per entry of discTracks, at the same index. startRipping relies on that
     * pairing, and itemForTrack maps a track number to its row through firstTrack.
     */
    private final ArrayList<TrackItem> trackItems = new ArrayList<>();
    /** Every audio track of the disc, in list order. */
    private final Vector<Track> discTracks = new Vector<>();
    /** Track numbers ripped and waiting for their encoder. */
    private final LinkedList<Integer> pendingEncodes = new LinkedList<>();
    /**
     * Bound to the main looper, so the TOC result and every RipThread and encoder message are
     * handled on the UI thread, where the rest of this fragment's state is changed.
     */
    private final RipHandler ripHandler = new RipHandler(Looper.getMainLooper());

    private TrackListAdapter trackAdapter;
    private Album album = null;
    /**
     * Track number of the first audio track. itemForTrack subtracts it to find a row, so track 5
     * on a disc that starts at track 1 is row 4.
     */
    private int firstTrack = 1;
    /**
     * Local output folder ending with "/", with the album folder name appended to it directly.
     * onViewCreated sets the default only while this is still null, so a chosen folder survives
     * the view being rebuilt.
     */
    private String outputDir;
    private androidx.documentfile.provider.DocumentFile outputDocument;   // a document-tree folder chosen instead of outputDir
    /**
     * True when a cloud folder was picked. Tracks are then encoded into workDir and handed to the
     * encoder with the upload flag, and the album screen is not reloaded afterwards.
     */
    private boolean upload = false;
    /**
     * App-private "rip" folder that holds the raw "<n>.bin" tracks; it is emptied at each start.
     */
    private File workDir;

    private RipThread ripThread = null;
    /**
     * Non-null while a track is being converted. It limits encodeNext to one encoder at a time and
     * hands the progress bar from the rip over to the encoder.
     */
    private PcmEncoder encoder = null;
    private boolean ripping = false;
    /**
     * Set when RipThread reports its end or a failure. Only then can an empty queue end the job.
     */
    private boolean ripDone = false;
    /**
     * Set by a failed rip, a failed encoder or an output document that cannot be made. It picks
     * the error toast in finishRipping, while the queued tracks are still converted.
     */
    private boolean ripFailed = false;
    /**
     * Track number the current encoder works on. The handler reads it for the encoder messages'
     * progress text and row updates.
     */
    private int encodingTrack = 0;
    /**
     * Album name with each "/" turned into "_", so "AC/DC" becomes "AC_DC". It is fixed at start,
     * so every track of one job lands in the same folder.
     */
    private String albumFolder;
    /**
     * Index into FORMATS, matching the FORMAT_ constants.
     */
    private int format = FORMAT_MP3;
    /**
     * In kbps and one of BITRATES. The WAV encoder is built without it.
     */
    private int bitrate = 320;

    private View rootView;

    public RipperFragment() {
        super(R.layout.fragment_audio_ripper);
    }

    public static RipperFragment newInstance() {
        return new RipperFragment();
    }

    @Override
    public int getTabPosition() {
        return 3;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the bus for the picker's folder events, and unregistered in onDestroy.
        SharedHelper.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        SharedHelper.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        if (outputDir == null) {
            outputDir = Environment.getExternalStorageDirectory().toString()
                    + getString(R.string.dialog_ripper_default_directory) + "/";
        }

        ListView listView = view.findViewById(R.id.listViewAudioRipper);
        trackAdapter = new TrackListAdapter(trackItems);
        listView.setAdapter(trackAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The selection is read when a job starts and cleared row by row as tracks finish,
                // so taps are ignored while ripping.
                if (ripping) {
                    return;
                }
                TrackItem item = trackItems.get(position);
                item.setSelected(!item.isSelected());
                trackAdapter.notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.btnRipperSelectAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ripping) {
                    return;
                }
                // Selects every track, or clears the selection when all are already selected.
                boolean allSelected = true;
                // Example: with 10 rows of which 9 are selected, allSelected ends false and all 10
                // become selected; a second tap clears all of them.
                for (TrackItem item : trackItems) {
                    allSelected &= item.isSelected();
                }
                for (TrackItem item : trackItems) {
                    item.setSelected(!allSelected);
                }
                trackAdapter.notifyDataSetChanged();
            }
        });

        final Spinner bitrateSpinner = view.findViewById(R.id.spinnerRipperBitrate);
        ArrayAdapter<Integer> bitrateAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, BITRATES);
        bitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        bitrateSpinner.setAdapter(bitrateAdapter);
        // A bitrate that is not in BITRATES falls back to the last entry, 320.
        bitrateSpinner.setSelection(indexOfBitrate(bitrate));
        bitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                bitrate = BITRATES[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Spinner formatSpinner = view.findViewById(R.id.spinnerRipperFormat);
        ArrayAdapter<String> formatAdapter = new ArrayAdapter<>(requireContext(),
                android.R.layout.simple_spinner_item, FORMATS);
        formatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        formatSpinner.setAdapter(formatAdapter);
        // format is a FORMATS index, so it doubles as the spinner position.
        formatSpinner.setSelection(format);
        formatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                format = position;
                // WAV is uncompressed, so it has no bitrate to choose.
                bitrateSpinner.setEnabled(format != FORMAT_WAV);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        view.findViewById(R.id.btnRipperOutputSelect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ripping) {
                    openFolderPicker();
                }
            }
        });

        view.findViewById(R.id.btnRipperStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRipping();
            }
        });

        view.findViewById(R.id.btnRipperCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelRipping();
            }
        });

        // These read fields that outlive the view, so a rebuilt view shows the chosen folder, the
        // album and a job that is still running.
        showOutputPath();
        showAlbum();
        showProgressViews();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the disc only when no tracks are held yet; onReady reloads when a disc becomes
        // ready.
        if (discTracks.isEmpty()) {
            loadDisc();
        }
    }

    /**
     * Runs once an audio CD is ready in the drive.
     */
    @Override
    public void onReady() {
        loadDisc();
    }

    @Override
    public void bindContainer(DiscMode mode) {
        // Only the audio CD this screen lists is of interest.
        if (mode != DiscMode.AUDIO_PLAY) {
            return;
        }
        // A new audio CD state makes any running job stop and drops the old disc's tracks and
        // titles, so no row refers to the previous disc.
        cancelRipping();
        album = null;
        discTracks.clear();
        trackItems.clear();
        if (trackAdapter != null) {
            trackAdapter.notifyDataSetChanged();
        }
        showAlbum();
    }

    /**
     * New lookup results for the inserted disc, handed on by AudioContainerFragment: the titles
     * are shown from then on. A null album keeps the placeholder titles.
     */
    public void applyAlbumMetadata(Album album) {
        this.album = album;
        // While ripping, the rows are left alone because the job finds them by track number. The
        // new titles show in the header at once, and in the rows on the next rebuild.
        if (!ripping) {
            buildTrackItems();
        }
        showAlbum();
    }

    /**
     * Reads the TOC of the inserted audio CD off the UI thread and lists its audio tracks: each
     * runs from its TOC entry up to the next one (the lead-out for the last).
     */
    private void loadDisc() {
        final ContainerActivity activity = getContainerActivity();
        // A rip in progress keeps the current track list, because reading the TOC now would
        // rebuild rows the job is using.
        if (activity == null || ripping) {
            return;
        }
        if (activity.getDiscState() != DiscMode.AUDIO_PLAY || activity.opticalDrive == null) {
            return;
        }
        final AtapiCommandBase drive = activity.opticalDrive;
        final CdPlayer cdPlayer = activity.audioCdPlayer;

        new Thread(new Runnable() {
            @Override
            public void run() {
                TocReader tocReader = new TocReader(drive);
                tocReader.readToc();
                if (!tocReader.isLoaded()) {
                    HLDS.logDebug(TAG, "toc read failed");
                    return;
                }

                // first is used as a track number, and findLastSector() + 1 - first as the track
                // count, so 1 and 12 give 12 tracks. Track i runs from TOC address i up to address
                // i + 1.
                final int first = tocReader.getFirstSector();
                int count = tocReader.findLastSector() + 1 - first;
                final Vector<Track> tracks = new Vector<>();
                for (int i = 0; i < count; i++) {
                    tracks.add(new Track(first + i, tocReader.getSectorAddress(i), tocReader.getSectorAddress(i + 1)));
                }

                // The lookup stores albums under CdPlayer's TOC string.
                Album stored = null;
                String toc = cdPlayer != null ? cdPlayer.getTocDump() : null;
                // The album is loaded only when the database holds tracks for this TOC; otherwise
                // the rows get placeholder titles.
                if (toc != null && AlbumDatabase.getInstance(activity).hasTracks(toc)) {
                    stored = AlbumDatabase.getInstance(activity).loadAlbum(toc);
                }

                final Album found = stored;
                ripHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A rip may have started while the TOC was being read; in that case its
                        // rows are kept.
                        if (ripping) {
                            return;
                        }
                        firstTrack = first;
                        discTracks.clear();
                        discTracks.addAll(tracks);
                        album = found;
                        buildTrackItems();
                        showAlbum();
                    }
                });
            }
        }).start();
    }

    /**
     * One row per disc track: the stored track info when the album has one for that position,
     * otherwise "Track nn" by an unknown artist. Lengths are in seconds (75 sectors a second).
     */
    private void buildTrackItems() {
        trackItems.clear();
        for (int i = 0; i < discTracks.size(); i++) {
            Track track = discTracks.get(i);
            TrackInfo info;
            // Titles are matched by position: the album's i-th track names the disc's i-th audio
            // track.
            if (album != null && i < album.tracks.size()) {
                info = album.tracks.get(i);
            } else {
                // Example: a track of 13,500 sectors gives 180 seconds.
                int seconds = (int) ((track.getEndSector() - track.getStartSector()) / 75);
                info = new TrackInfo(track.getTrackNumber(), HLDS.getStringById(R.string.player_unknown_artist),
                        HLDS.getStringById(R.string.burner_track) + String.format("%02d", track.getTrackNumber()), seconds, "");
            }
            TrackItem item = new TrackItem(info);
            // New rows start selected, so Start rips the whole disc unless the user deselects
            // tracks.
            item.setSelected(true);
            trackItems.add(item);
        }
        if (trackAdapter != null) {
            trackAdapter.notifyDataSetChanged();
        }
    }

    private void showAlbum() {
        if (rootView == null) {
            return;
        }
        TextView title = rootView.findViewById(R.id.tvRipperAlbumTitle);
        TextView artist = rootView.findViewById(R.id.tvRipperAlbumArtist);
        ImageView cover = rootView.findViewById(R.id.ivRipperCoverImage);
        if (album == null) {
            title.setText(R.string.burner_unknown_album);
            artist.setText(R.string.player_unknown_artist);
            cover.setImageResource(R.drawable.img_1920_bg_square);
        } else {
            title.setText(album.artist);
            artist.setText(album.albumName);
            if (album.cover != null) {
                cover.setImageBitmap(album.cover);
            } else {
                cover.setImageResource(R.drawable.img_1920_bg_square);
            }
        }
        // The no-disc panel and the list swap depending on whether any row exists.
        rootView.findViewById(R.id.layoutNoAudioCd).setVisibility(Utils.toVisibility(trackItems.isEmpty()));
        rootView.findViewById(R.id.listViewAudioRipper).setVisibility(Utils.toVisibility(!trackItems.isEmpty()));
    }

    private void showOutputPath() {
        if (rootView == null) {
            return;
        }
        TextView path = rootView.findViewById(R.id.tvRipperOutputPath);
        // A cloud target shows the cloud label, since there is no local path to show.
        path.setText(upload ? getString(R.string.cloud) : outputDir);
    }

    private void showProgressViews() {
        if (rootView == null) {
            return;
        }
        rootView.findViewById(R.id.layoutRipperProgress).setVisibility(Utils.toVisibility(ripping));
        rootView.findViewById(R.id.btnRipperStart).setEnabled(!ripping);
    }

    private void showProgress(String text, int progress, int max) {
        if (rootView == null) {
            return;
        }
        TextView info = rootView.findViewById(R.id.tvRipperProgressInfo);
        ProgressBar bar = rootView.findViewById(R.id.progressBarRipper);
        // A null text keeps the current line, and a max of 0 keeps the current maximum, so plain
        // progress messages only move the bar.
        if (text != null) {
            info.setText(text);
        }
        if (max > 0) {
            bar.setMax(max);
        }
        bar.setProgress(progress);
    }

    private int indexOfBitrate(int kbps) {
        for (int i = 0; i < BITRATES.length; i++) {
            if (BITRATES[i] == kbps) {
                return i;
            }
        }
        // Example: 256 gives index 2, and a value not in BITRATES gives the last index, 320.
        return BITRATES.length - 1;
    }

    /**
     * The picker opens in the current output folder (its "path" argument must end with "/"). A
     * local folder comes back over the bus as a String; a Google Drive or Dropbox folder comes
     * back through the callback and means the files are uploaded.
     */
    private void openFolderPicker() {
        FileSelectFragment dialog = FileSelectFragment.newInstance("RipperFragment", outputDir);
        dialog.setCallback(new FileEntryCallback() {
            @Override
            public void onFileEntry(FileEntry entry) {
                // Either field being set marks a cloud folder, so the job uploads instead of
                // writing locally.
                if (entry.getDriveFile() != null || entry.getInfo() != null) {
                    upload = true;
                    showOutputPath();
                }
            }
        });
        dialog.show(getParentFragmentManager(), "FileSelectDlg");
    }

    /**
     * A local output folder chosen in the picker, ending with "/".
     */
    @Subscribe
    public void onOutputFolderSelected(String path) {
        // Choosing a local folder drops any document tree and cloud target, so a single
        // destination is active.
        outputDir = path;
        outputDocument = null;
        upload = false;
        showOutputPath();
    }

    /**
     * A document-tree folder chosen in the picker: the files are encoded in the work folder, then
     * written into new documents under it, one folder per album.
     */
    @Subscribe
    public void onOutputDocumentSelected(kr.co.obbelix.udlink.media.DocumentWrapper wrapper) {
        outputDocument = wrapper.document;
        // In this mode outputDir is not used to build file paths; encodeNext writes through
        // outputDocument.
        outputDir = outputDocument.getUri().toString();
        upload = false;
        showOutputPath();
    }

    /** A new document in the chosen tree, in the album's folder, opened for writing; null when it cannot be made. */
    private java.io.OutputStream openOutputDocument(Context context, String name) {
        try {
            // The album folder is looked up for each track and created on the first one, so all
            // tracks of a job share it.
            androidx.documentfile.provider.DocumentFile dir = outputDocument.findFile(albumFolder);
            if (dir == null) {
                dir = outputDocument.createDirectory(albumFolder);
            }
            androidx.documentfile.provider.DocumentFile doc = dir.createFile(Utils.getMimeType(name), name);
            return context.getContentResolver().openOutputStream(doc.getUri());
        } catch (Exception e) {
            HLDS.onError(e);
            // A failure marks the job as failed and returns null; the encoder is still started
            // with that null stream.
            ripFailed = true;
            return null;
        }
    }

    private void startRipping() {
        ContainerActivity activity = getContainerActivity();
        if (ripping || activity == null) {
            return;
        }
        // A job needs a ready audio CD with a read TOC; otherwise the user is asked to insert a
        // disc.
        if (activity.getDiscState() != DiscMode.AUDIO_PLAY || activity.opticalDrive == null || discTracks.isEmpty()) {
            Toast.makeText(activity, R.string.gn_insertDisc, Toast.LENGTH_LONG).show();
            return;
        }

        Vector<Track> selected = new Vector<>();
        // Rows and tracks are paired by index. Bounding the loop by both lists covers a row count
        // that differs from the track count.
        for (int i = 0; i < trackItems.size() && i < discTracks.size(); i++) {
            if (trackItems.get(i).isSelected()) {
                selected.add(discTracks.get(i));
            }
        }
        if (selected.isEmpty()) {
            Toast.makeText(activity, R.string.no_selected_files, Toast.LENGTH_LONG).show();
            return;
        }

        // The drive reads the tracks now, so CD playback stops.
        AudioCDService cdService = activity.audioCdService;
        if (cdService != null) {
            cdService.stop();
        }

        // Uses the same field the header shows as the album title.
        String albumName = album != null ? album.artist : getString(R.string.burner_unknown_album);
        albumFolder = albumName.replace('/', '_');

        workDir = new File(activity.getFilesDir(), "rip");
        workDir.mkdirs();
        // Files from an earlier job are removed, so the folder holds only this job's tracks.
        File[] leftovers = workDir.listFiles();
        if (leftovers != null) {
            for (File f : leftovers) {
                f.delete();
            }
        }

        // Reset before RipThread starts, so its messages find an empty queue and cleared flags.
        ripping = true;
        ripDone = false;
        ripFailed = false;
        pendingEncodes.clear();
        encoder = null;
        showProgressViews();
        // Paired with stopHldsService in finishRipping.
        startHldsService();

        ripThread = new RipThread(activity.opticalDrive);
        ripThread.prepare(ripHandler, workDir.getAbsolutePath(), selected);
        ripThread.start();
    }

    private void cancelRipping() {
        // Only tells the running thread and encoder to stop. ripping stays true until their
        // messages drive encodeNext to finishRipping, so the Start button stays disabled in the
        // meantime.
        if (!ripping) {
            return;
        }
        // Queued tracks are dropped so that no new encoder starts.
        pendingEncodes.clear();
        if (ripThread != null) {
            ripThread.cancelled = true;
        }
        if (encoder != null) {
            encoder.cancelled = true;
        }
    }

    private TrackItem itemForTrack(int trackNumber) {
        // Example: with firstTrack 1, track 5 is row 4; a number outside the rows gives null.
        int index = trackNumber - firstTrack;
        return index >= 0 && index < trackItems.size() ? trackItems.get(index) : null;
    }

    private String titleOf(int trackNumber) {
        TrackItem item = itemForTrack(trackNumber);
        String title = item != null && item.getInfo() != null ? item.getInfo().title : "";
        // Example: track 3 titled "Intro" gives "03 Intro". The result names both the output file
        // and the progress text.
        return String.format("%02d %s", trackNumber, title);
    }

    /**
     * Converts the next ripped track, one at a time. Once the rip has ended and nothing is left,
     * the job ends.
     */
    private void encodeNext() {
        // An encoder is running; MSG_ENCODE_FINISHED calls back here once it ends.
        if (encoder != null) {
            return;
        }
        Integer number = pendingEncodes.poll();
        // With the queue empty, the job ends only if the rip has ended too; otherwise the next
        // MSG_RIP_TRACK_DONE resumes it.
        if (number == null) {
            if (ripDone) {
                finishRipping();
            }
            return;
        }

        ContainerActivity activity = getContainerActivity();
        // Falls back to the application context when the fragment is detached, so the job can go
        // on.
        Context context = activity != null ? activity : HLDS.getAppContext();
        CdPlayer cdPlayer = activity != null ? activity.audioCdPlayer : null;
        TrackItem item = itemForTrack(number);
        TrackInfo info = item != null ? item.getInfo() : null;
        if (item != null) {
            item.setActive(true);
        }

        // Cloud and document-tree targets encode into workDir. A local target writes to outputDir
        // followed by albumFolder, so "…/Music/" and "AC_DC" give "…/Music/AC_DC".
        File destDir = upload || outputDocument != null ? workDir : new File(outputDir + albumFolder);
        destDir.mkdirs();
        // dest is passed without an extension, and any "/" in the title becomes "_" so the title
        // cannot add a folder level.
        String dest = new File(destDir, titleOf(number).replace('/', '_')).getAbsolutePath();

        switch (format) {
            case FORMAT_WAV:
                encoder = new WavFileEncoder(ripHandler, albumFolder, context, cdPlayer);
                break;
            case FORMAT_FLAC:
                encoder = new PcmToFlacEncoder(ripHandler, albumFolder, bitrate, info, context, cdPlayer);
                break;
            case FORMAT_M4A:
                encoder = new PcmToM4aEncoder(ripHandler, albumFolder, bitrate, info, context, cdPlayer);
                break;
            default:
                encoder = new PcmToMp3Encoder(ripHandler, albumFolder, bitrate, info, context, cdPlayer);
                break;
        }
        encodingTrack = number;
        String ext = format == FORMAT_WAV ? ".wav" : format == FORMAT_FLAC ? ".flac" : format == FORMAT_M4A ? ".m4a" : ".mp3";
        // A stream is opened only for a document-tree target, with the extension added to the
        // document name; local and cloud targets get null.
        java.io.OutputStream out = outputDocument == null || upload ? null : openOutputDocument(context, new File(dest).getName() + ext);
        // The encoder reads this track's raw file from workDir.
        encoder.encode(new File(workDir, number + ".bin"), dest, out, upload);
    }

    private void finishRipping() {
        // Reached only through encodeNext, with no encoder running, an empty queue and ripDone
        // set.
        ripping = false;
        ripThread = null;
        encoder = null;
        for (TrackItem item : trackItems) {
            item.setActive(false);
        }
        if (trackAdapter != null) {
            trackAdapter.notifyDataSetChanged();
        }
        showProgressViews();
        stopHldsService();

        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, ripFailed ? R.string.ripper_error : R.string.ripper_completed, Toast.LENGTH_LONG).show();
        }

        // The album screen lists the ripped albums.
        AudioContainerFragment container = getContainerFragment();
        // After a local or document-tree rip, the album screen reloads its albums.
        if (container != null && !upload) {
            container.reloadAlbum();
            container.requestAlbumRefresh();
        }
    }

    /**
     * Messages of RipThread and of the encoders, on the main thread.
     */
    private class RipHandler extends Handler {

        RipHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RIP_TRACK_START: {
                    Track track = (Track) msg.obj;
                    int sectors = (int) (track.getEndSector() - track.getStartSector());
                    // Ripping and conversion overlap. While a track is being converted, the bar
                    // belongs to the encoder, so rip progress is not shown.
                    if (encoder == null) {
                        showProgress(getRipText(R.string.ripper_ripping, track.getTrackNumber()), 0, sectors);
                    }
                    break;
                }
                case MSG_RIP_PROGRESS:
                    if (encoder == null) {
                        showProgress(null, msg.arg1, 0);
                    }
                    break;
                case MSG_RIP_TRACK_DONE:
                    // The track is queued, and it starts at once if no encoder is busy.
                    pendingEncodes.add(msg.arg1);
                    encodeNext();
                    break;
                case MSG_RIP_ALL_DONE:
                    ripDone = true;
                    encodeNext();
                    break;
                case MSG_RIP_FAILED:
                    // A failed rip still converts the tracks already queued, then ends with the
                    // error toast.
                    ripDone = true;
                    ripFailed = true;
                    encodeNext();
                    break;
                case MSG_ENCODE_START:
                    showProgress(getRipText(upload ? R.string.ripper_uploading : R.string.ripper_converting, encodingTrack), 0, 0);
                    break;
                case MSG_ENCODE_SIZE:
                    // arg2 carries the size that becomes the bar maximum.
                    showProgress(null, 0, msg.arg2);
                    break;
                case MSG_ENCODE_PROGRESS:
                    showProgress(null, msg.arg1, 0);
                    break;
                case MSG_ENCODE_CONVERTED:
                    break;
                case MSG_UPLOAD_PROGRESS:
                    showProgress(null, msg.arg1, msg.arg2);
                    break;
                case MSG_ENCODE_FINISHED: {
                    // A nonzero arg1 reports a failed track; the job continues with the next one.
                    if (msg.arg1 != 0) {
                        ripFailed = true;
                    }
                    TrackItem item = itemForTrack(encodingTrack);
                    if (item != null) {
                        item.setActive(false);
                        // Converted and failed tracks alike are deselected, so starting again rips
                        // only what is left selected.
                        item.setSelected(false);
                    }
                    if (trackAdapter != null) {
                        trackAdapter.notifyDataSetChanged();
                    }
                    encoder = null;
                    encodeNext();
                    break;
                }
            }
        }
    }

    private String getRipText(int formatRes, int trackNumber) {
        // Fills the resource's format with the track's "nn title" text.
        return String.format(HLDS.getStringById(formatRes), titleOf(trackNumber));
    }
}
