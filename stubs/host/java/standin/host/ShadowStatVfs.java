/*
 * Stand-in for the kernel's fstatvfs under Robolectric (not app code): Os.fstatvfs on a folder that
 * LocalDocuments opened answers that folder's file system space, as statvfs(2) does on a device.
 * It takes the place of Robolectric's ShadowOs, whose members it hands on. Use with @Config(shadows = ...).
 */
package standin.host;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStatVfs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileDescriptor;

@Implements(value = android.system.Os.class, isInAndroidSdk = false)
public class ShadowStatVfs {
    @Implementation
    protected static StructStatVfs fstatvfs(FileDescriptor fd) throws ErrnoException {
        File f = LocalDocuments.openFolders.get(fd);
        if (f == null) throw new ErrnoException("fstatvfs", OsConstants.EBADF);
        long b = 4096;
        return new StructStatVfs(b, b, f.getTotalSpace() / b, f.getFreeSpace() / b, f.getUsableSpace() / b, 0, 0, 0, 0, 0, 255);
    }

    @Implementation
    protected static long sysconf(int name) {
        return ReflectionHelpers.callStaticMethod(ShadowOs.class, "sysconf", ClassParameter.from(int.class, name));
    }

    @Implementation
    protected static long lseek(FileDescriptor fd, long offset, int whence) throws ErrnoException {
        return ReflectionHelpers.callStaticMethod(ShadowOs.class, "lseek", ClassParameter.from(FileDescriptor.class, fd),
                ClassParameter.from(long.class, offset), ClassParameter.from(int.class, whence));
    }
}
