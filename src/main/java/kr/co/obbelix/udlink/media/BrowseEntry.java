/*
 * One row of a file browser, backed by either a filesystem path or a DocumentFile. It carries a
 * name, directory flag, modification time, size and selection and check flags. Constructors read
 * these attributes once, so they are a snapshot taken at creation. listChildren builds rows for
 * the direct children, and the document takes precedence when both backings are set. The static
 * sorts place "..", then directories, ahead of files and order the rest by name or time;
 * sortKeepingParentFirst holds the first row in place.
 */
package kr.co.obbelix.udlink.media;

import android.hardware.usb.UsbDevice;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BrowseEntry {
    public boolean selected = false;
    public boolean checked = false;
    public String name;
    public String path;
    public boolean isDirectory = false;
    public long lastModified = 0;
    public long size = 0;
    public UsbDevice usbDevice = null;
    public DocumentFile document = null;

    public BrowseEntry(String name) {
        this.selected = false;
        this.name = name;
    }

    public BrowseEntry(String name, String path) {
        this.selected = false;
        this.name = name;
        this.path = path;
        this.selected = false;
        this.checked = false;

        // Without a path the entry keeps its defaults: not a directory, time 0 and size 0.
        if (this.path != null) {
            File f = new File(path);
            this.isDirectory = f.isDirectory();
            this.lastModified = f.lastModified();
            this.size = f.length();
        }
    }

    public BrowseEntry(String name, DocumentFile documentFile) {
        this.document = documentFile;
        this.name = name;

        if (this.document != null) {
            this.isDirectory = this.document.isDirectory();
            this.lastModified = this.document.lastModified();
            this.size = this.document.length();
        }
    }

    protected BrowseEntry() {}

    /**
     * Sorts all entries except the first one, which is kept at the top.
     *
     * @param sortOption 1 to order by modification time, otherwise by name
     * @return The resulting ordering
     */
    public static ArrayList<BrowseEntry> sortKeepingParentFirst(ArrayList<BrowseEntry> entries, int sortOption) {
        // Remove the parent entry first ...
        BrowseEntry parent = entries.remove(0);

        // The caller's list is changed in place: it loses its first entry and ends up sorted. The
        // returned list is a new one with that entry back at the top. An empty list makes
        // remove(0) throw.
        BrowseEntry.sortEntries(entries, sortOption);

        // then insert it at the top of the array
        ArrayList<BrowseEntry> list = new ArrayList<>();
        list.add(parent);
        list.addAll(entries);

        return list;
    }

    /**
     * Sorts the entries with "..", then directories first.
     *
     * @param sortOption 1 to order by modification time, otherwise by name
     */
    public static void sortEntries(ArrayList<BrowseEntry> entries, int sortOption) {
        Collections.sort(entries, new Comparator() {
            public int compare(Object obj1, Object obj2) {
                BrowseEntry entry1 = (BrowseEntry) obj1;
                BrowseEntry entry2 = (BrowseEntry) obj2;
                int retVal;

                // When both rows have documents, only directory against file decides early and
                // ".." gets no special place. A pair where only one side has a document uses the
                // name and isDirectory fields.
                if (entry1.document != null && entry2.document != null) {
                    if (entry1.document.isDirectory() && entry2.document.isFile()) {
                        retVal = -1;
                    }
                    else if (entry1.document.isFile() && entry2.document.isDirectory()) {
                        retVal = 1;
                    }
                    else {
                        retVal = 0;
                    }
                    if (retVal != 0) return retVal;
                }
                else {
                    // ".." sorts ahead of everything, and then directories sort ahead of files.
                    if (entry1.name.equals("..") && !entry2.name.equals("..")) {
                        return -1;
                    }
                    else if (!entry1.name.equals("..") && entry2.name.equals("..")) {
                        return 1;
                    }
                    if (entry1.isDirectory && !entry2.isDirectory) {
                        return -1;
                    }
                    else if (!entry1.isDirectory && entry2.isDirectory) {
                        return 1;
                    }
                }

                // Ties fall through to an ascending key: option 1 puts the oldest first, and any
                // other value sorts by name ignoring case. Example: "b.txt", directory "A" and
                // ".." sort as "..", "A", "b.txt".
                if (sortOption == 1) {
                    retVal = Long.compare(entry1.lastModified, entry2.lastModified);
                }
                else {
                    retVal = entry1.name.compareToIgnoreCase(entry2.name);
                }
                return retVal;
            }
        });
    }

    public ArrayList<BrowseEntry> listChildren() {
        ArrayList<BrowseEntry> children = new ArrayList<>();

        if (document != null) {
            if (document.listFiles() != null) {
                for (DocumentFile document :document.listFiles()) {
                    children.add(new BrowseEntry(document.getName(), document));
                }
            }
        }
        else if (path != null) {
            File file = new File(path);
            // listFiles returns null for a non-directory or an I/O error, which yields an empty
            // list. Children come in listing order, unsorted.
            if (file.listFiles() != null) {
                for (File child : file.listFiles()) {
                    children.add(new BrowseEntry(child.getName(), child.getPath()));
                }
            }
        }
        return children;
    }

    public void toggleSelected() {
        this.selected = !this.selected;
    }
}
