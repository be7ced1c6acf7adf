package kr.co.obbelix.udlink.media;

import androidx.documentfile.provider.DocumentFile;

/**
 * Has no fields or methods of its own, so instances carry no data.
 */
public class DocumentWrapper {

    // the given document is not retained
    public DocumentWrapper(DocumentFile document) {
    }
}
