/*
 * FileEntry backed by a UDF disc node and its file entry packet. The name, type and link count
 * come from the packet, and a file's length comes from the node. A directory's size comes from the
 * public size field.
 */
package kr.co.obbelix.udlink.media;

import kr.co.obbelix.udlink.udf.UdfExtentAd;

public class StorageEntry extends FileEntry {
    public kr.co.obbelix.udlink.udf.DiscSource node;
    public kr.co.obbelix.udlink.udf.FileEntryPacket entry;
    public long size;

    @Override
    public int getLinkCount() {
        // The link count is the extent length of the packet's short allocation descriptor.
        return entry.getInfo().shortAd.extentLength;
    }

    @Override
    public int getStartSector() {
        // Takes the length field of the node's first table, which must exist and be a UdfExtentAd.
        int startSector = ((UdfExtentAd) node.getTables().get(0)).length;
        return startSector;
    }

    @Override
    public String getName() {
        // getName tolerates a null entry, but isFile, getSize and getLinkCount need one.
        String name = (entry != null) ? entry.getName() : "";
        return name;
    }

    @Override
    public long getSize() {
        // Directories report the size field, which is 0 unless assigned.
        return (isFile()) ? node.getLength() : this.size;
    }

    @Override
    public boolean isFile() {
        // bit 0x02 of the type marks a directory
        return (entry.getType() & 0x02) == 0x00;
    }
}
