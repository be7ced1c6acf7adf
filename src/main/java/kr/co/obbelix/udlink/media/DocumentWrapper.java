package kr.co.obbelix.udlink.media;

import androidx.documentfile.provider.DocumentFile;

/**
 * A document-tree folder chosen in the file picker, posted on the bus to its caller (the ripper).
 */
public class DocumentWrapper {
    public final DocumentFile document;

    public DocumentWrapper(DocumentFile document) {
        this.document = document;
    }
}
