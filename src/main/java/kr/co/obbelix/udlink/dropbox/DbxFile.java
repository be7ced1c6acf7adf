package kr.co.obbelix.udlink.dropbox;

import e.b.a.g0.o.d0;
import e.b.a.g0.o.h0;
import e.b.a.g0.o.s;
import e.b.a.g0.o.v;

import java.util.ArrayList;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.cloud.CloudItem;
import kr.co.obbelix.udlink.media.BrowseEntry;
import kr.co.obbelix.udlink.util.VoidCallback;

public class DbxFile extends CloudItem {

    /**
     * Null for root entries built with the second constructor.
     */
    private h0 item;

    public DbxFile(String cloudName, h0 item) {
        name = cloudName;
        this.item = item;
        // Entries of type v count as directories. Only type s entries carry a date and size.
        isDirectory = (item instanceof v);
        if (item instanceof s) {
            s f = (s) item;
            lastModified = f.d().getTime();
            size = f.f();
        }
    }

    public DbxFile(String rootName, String rootType) {
        name = rootName;
        path = rootType;
    }

    @Override
    public String getType() {
        String result;
        if (item != null) {
            result = item.b();
        } else {
            // Root entries give an empty path, which refresh lists.
            result = "";
        }
        return result;
    }

    public h0 getItem() {
        return item;
    }

    @Override
    public void loadChildren(final String parentDir, final ArrayList<BrowseEntry> items, final VoidCallback callback) {

    }

    @Override
    public void refresh(final ArrayList<BrowseEntry> items, final VoidCallback callback) {
        new DbxMusicListTask(DbxUserClient.getClient(), new DbxMusicListTask.MusicListCallback() {
            @Override
            public void onResult(d0 data) {
                for (h0 item : data.a()) {
                    items.add(new DbxFile(item.a(), item));
                }
                callback.onComplete();
            }

            @Override
            public void onError(Exception e) {
                // A failed listing is only reported, and callback is not called.
                HLDS.onError(e);
            }

        }).execute(getType());
    }

}
