package kr.co.obbelix.udlink.util;

import com.dropbox.core.v2.files.FolderMetadata;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Mutable holder for a local File, a DocumentFile, a Drive file and a Dropbox FolderMetadata. All start null, and no setter
 * checks its argument.
 */
public final class FileEntry {
    private DocumentFile documentFile;
    public final DocumentFile getDocumentFile() {
        return this.documentFile;
    }

    public final void setFile(File file) {
        this.file = file;
    }

    private FolderMetadata info;
    public final void setDocumentFile(DocumentFile documentFile) {
        this.documentFile = documentFile;
    }

    public final void setInfo(FolderMetadata info) {
        this.info = info;
    }

    private File file;

    public final void setDriveFile(com.google.api.services.drive.model.File driveFile) {
        this.driveFile = driveFile;
    }

    public final File getFile() {
        return this.file;
    }

    private com.google.api.services.drive.model.File driveFile;
    public final com.google.api.services.drive.model.File getDriveFile() {
        return this.driveFile;
    }

    public final FolderMetadata getInfo() {
        return this.info;
    }
}
