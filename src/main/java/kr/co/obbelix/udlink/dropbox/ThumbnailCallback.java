package kr.co.obbelix.udlink.dropbox;

import e.b.a.g0.o.d0;
import e.b.a.g0.o.h0;
import e.b.a.g0.o.v;

import kr.co.obbelix.udlink.util.IntCallback;

class ThumbnailCallback implements IntCallback {

    final MusicFolderListener owner;
    final h0 entry;
    final int[] counter;
    final d0 data;

    ThumbnailCallback(final MusicFolderListener owner, final h0 entry, final int[] counter, final d0 data) {
        this.owner = owner;
        this.entry = entry;
        this.counter = counter;
        this.data = data;
    }

    @Override
    public void onProgress(final int progress) {
        // Only 1 adds the folder. 2 and 3 still count toward completion.
        if (progress == 1) {
            final v metadata = (v) entry;
            owner.results.add(metadata);
        }
        counter[0] = counter[0] + 1;
        // Finishes when the count equals the number of entries in the listing.
        if (data.a().size() == counter[0]) {
            // Done
            owner.callback.onResult(owner.results);
        }
    }
}
