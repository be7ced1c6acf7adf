/*
 * Wraps a record parsed from a block. parseHeader chooses DirectoryRecord or FileRecord from the
 * first two bytes, and the other methods delegate to that record. parseHeader must therefore
 * succeed first; only getLength tolerates its absence and returns 0.
 */
package kr.co.obbelix.udlink.udf;

import java.util.ArrayList;

import kr.co.obbelix.udlink.udf.base.UdfRecordSource;

public class DiscSource {

    UdfRecordSource impl;

    public int readAt(int index) {
        return impl.getBlockAt(index);
    }

    public ArrayList<UdfExtentAd> getTables() {
        return impl.getExtents();
    }

    public boolean parseHeader(byte[] data) {
        // Bytes 5,1 select a directory record and 10,1 a file record. Anything else returns false
        // and leaves the current record unchanged.
        if (data[0] == 5 && data[1] == 1) {
            impl = new DirectoryRecord(data);
        } else if (data[0] == 10 && data[1] == 1) {
            impl = new FileRecord(data);
        } else {
            return false;
        }
        return true;
    }

    public int getSize() {
        return impl.getBlockSize();
    }

    public void feed(byte[] data) {
        impl.parse(data);
    }

    public UdfLongAd getInfo() {
        return impl.getLongAd();
    }

    public long getLength() {
        return impl == null ? 0 : impl.getSize();
    }

}
