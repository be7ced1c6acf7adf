/*
 * Stand-in for how Android lists an app's folders on every mounted storage volume (not app code).
 * Robolectric gives Context.getExternalFilesDirs one folder only; a device gives one per mounted volume,
 * the primary first: <volume>/Android/data/<package>/files. With this shadow (@Config(shadows = ...)), the
 * volumes are those Host.mountStorage and Host.addVolume put in the StorageManager; with none, Robolectric's
 * one folder.
 */
package standin.host;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowVolumes extends ShadowContextImpl {
    @Implementation
    protected File[] getExternalFilesDirs(String type) {
        Context app = RuntimeEnvironment.getApplication();
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        List<File> dirs = new ArrayList<>();
        for (StorageVolume v : sm.getStorageVolumes()) {
            if (!Environment.MEDIA_MOUNTED.equals(v.getState()) || v.getDirectory() == null) continue;
            File d = new File(v.getDirectory(), "Android/data/" + app.getPackageName() + "/files" + (type == null ? "" : "/" + type));
            d.mkdirs();
            if (v.isPrimary()) dirs.add(0, d); else dirs.add(d);
        }
        return dirs.isEmpty() ? super.getExternalFilesDirs(type) : dirs.toArray(new File[0]);
    }
}
