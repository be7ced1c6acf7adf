package kr.co.obbelix.udlink.backup4;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.DiscMode;
import kr.co.obbelix.udlink.backup2.BackupItem;
import kr.co.obbelix.udlink.backup2.FileBackupItem;
import kr.co.obbelix.udlink.backup3.BackupFragment2;
import kr.co.obbelix.udlink.backup3.BackupItemAdapter;
import kr.co.obbelix.udlink.dialog.FileSelectFragment;
import kr.co.obbelix.udlink.media.BrowseEntry;
import kr.co.obbelix.udlink.util.SharedHelper;

/**
 * Device storage backup screen. Files and folders picked in FileSelectFragment
 * ("BurnerDataBackupFragment") form the left list; the right list shows what the inserted disc
 * already holds, which a disc backup keeps in the new session. Tapping a row marks it, and the
 * delete button drops the marked rows.
 */
public final class BackupFilesFragment extends BackupFragment2 {
    /**
     * True when the fragment is bound alone into the backup container, false for a pager page.
     */
    private static final String ARG_BOUND = "BOUND";

    public BackupFilesFragment() {
        super(R.layout.fragment_backup_file);
    }

    /**
     * A bound fragment moves the focus to its category tab; a pager page leaves the focus alone.
     */
    public static BackupFilesFragment newInstance(boolean bound) {
        BackupFilesFragment fragment = new BackupFilesFragment();
        Bundle argument = new Bundle();
        argument.putBoolean(ARG_BOUND, bound);
        fragment.setArguments(argument);
        return fragment;
    }

    /**
     * Gives a list inside a scroll view the height of all its rows, so the scroll view scrolls
     * the whole list instead of the list scrolling inside it.
     */
    public static void setListHeightToContent(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedHelper.getInstance().register(this);
    }

    @Override
    public void onDestroy() {
        SharedHelper.getInstance().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onReady() {
        // The disc has been loaded: its contents go to the right list.
        updateDiscAdapter();
    }

    @Override
    public void bindContainer(DiscMode discMode) {
        if (this.rightAdapter != null) {
            // The disc list no longer matches the drive once the disc state changes.
            this.rightAdapter.clear();
        }
    }

    @Override
    public int getDefaultTabIndex() {
        return 0;
    }

    /**
     * UDLink/UDLink_Documents/UDLINK_yyyy_MM_dd, the same folder a cloud backup of files uses.
     */
    @Override
    public File getBackupDirectory() {
        File documentFolder = new File(new File(Environment.getExternalStorageDirectory(), "UDLink"), "UDLink_Documents");
        File file = new File(documentFolder, "UDLINK_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()));
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Bundle argument = getArguments();
        // Read by the base while it sets up the category tab.
        setSkipFocus(argument != null && !argument.getBoolean(ARG_BOUND, true));
        super.onViewCreated(view, savedInstanceState);
        setScrollView((ScrollView) view.findViewById(R.id.scrollViewBackup));

        View addButton = view.findViewById(R.id.btnBackupAdd);
        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileSelectFragment.newInstanceFrom("BurnerDataBackupFragment")
                            .show(requireActivity().getSupportFragmentManager(), "FileSelectDlg");
                }
            });
        }

        View deleteButton = view.findViewById(R.id.btnBackupDelete);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Iterator<BackupItem> it = selectedItems.iterator();
                    while (it.hasNext()) {
                        if (it.next().isSelected()) {
                            it.remove();
                        }
                    }
                    refreshList();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (leftAdapter == null) {
            leftAdapter = new BackupItemAdapter(selectedItems);
        }
        if (backupListView != null) {
            backupListView.setAdapter(leftAdapter);
            backupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedItems.get(position).toggleSelected();
                    leftAdapter.notifyDataSetChanged();
                }
            });
            setListHeightToContent(backupListView);
        }
        updateDiscAdapter();
        updateScrollVisibility();
    }

    private void refreshList() {
        leftAdapter.notifyDataSetChanged();
        updateScrollVisibility();
        setListHeightToContent(backupListView);
        dispatchSizeCheck(selectedItems.size() > 0);
    }

    /**
     * FileSelectFragment posts its whole list, ".." row and unmarked rows included. The marked
     * rows are scanned on a worker thread (folders are walked in full); message 111 shows the wait
     * dialog meanwhile and 112 closes it and refreshes the list and the gauge.
     */
    @Subscribe
    public void onFilesSelected(final ArrayList<BrowseEntry> entries) {
        burnHandler.sendEmptyMessage(111);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<BackupItem> added = new ArrayList<>();
                for (BrowseEntry entry : entries) {
                    if (!entry.selected || "..".equals(entry.name)) {
                        continue;
                    }
                    if (entry.document != null) {
                        added.add(new FileBackupItem(entry.document));
                    } else if (entry.path != null && !isListed(entry.path)) {
                        added.add(new FileBackupItem(new File(entry.path)));
                    }
                }
                burnHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        selectedItems.addAll(added);
                        BackupItem.sortFoldersFirst(selectedItems);
                        burnHandler.sendEmptyMessage(112);
                    }
                });
            }
        }).start();
    }

    /**
     * Whether a file or folder at this path is already in the list.
     */
    private boolean isListed(String path) {
        for (BackupItem item : new ArrayList<>(selectedItems)) {
            if (item instanceof FileBackupItem && path.equals(((FileBackupItem) item).getAbsolutePath())) {
                return true;
            }
        }
        return false;
    }
}
