/*
 * Callback interface that hands a FileEntry to the implementer through onFileEntry.
 */
package kr.co.obbelix.udlink.util;

public interface FileEntryCallback {
    void onFileEntry(FileEntry entry);
}
