package kr.co.obbelix.udlink.util;

import e.b.a.g0.o.v;

import java.io.File;

/**
 * Mutable holder for a local File, a d.j.a.a, a Drive file and a v. All start null, and no setter
 * checks its argument.
 */
public final class FileEntry {
    private d.j.a.a documentFile;
    public final d.j.a.a getDocumentFile() {
        return this.documentFile;
    }

    public final void setFile(File file) {
        this.file = file;
    }

    private v info;
    public final void setDocumentFile(d.j.a.a documentFile) {
        this.documentFile = documentFile;
    }

    public final void setInfo(v info) {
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

    public final v getInfo() {
        return this.info;
    }
}
