/*
 * VolumeSetDescriptor lays out a DString header, several fixed byte fields and an ItemHeader into
 * one 0x1cc-byte little-endian block. It has no tag and no save step.
 */
package kr.co.obbelix.udlink.udf;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.udf.base.UdfBase;

public class VolumeSetDescriptor extends UdfBase {

    public byte[] volumeSetIdentifier; // 128
    public byte[] volumeCharset; // 36
    public byte[] explanatoryCharset; // 36
    public byte[] volumeAbstract; // 36
    public byte[] copyrightNotice; // 128
    public DString header;
    public ItemHeader recordingTime;

    /**
     * Every array is sized to the length serialize copies from it. A replacement of a different
     * size makes serialize throw or truncate.
     */
    public VolumeSetDescriptor() {
        volumeSetIdentifier = new byte[128];
        volumeCharset = new byte[36];
        explanatoryCharset = new byte[36];
        volumeAbstract = new byte[36];
        copyrightNotice = new byte[128];
        header = new DString();
        recordingTime = new ItemHeader();
    }

    public ByteBuffer serialize() {
        ByteBuffer buffer = ByteBuffer.allocate(0x1cc);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(header.serialize());
        buffer.put(volumeSetIdentifier, 0, 128);
        buffer.put(volumeCharset, 0, 36);
        buffer.put(explanatoryCharset, 0, 36);
        buffer.put(volumeAbstract, 0, 36);
        buffer.put(recordingTime.toBytes());
        buffer.put(copyrightNotice, 0, 128);

        ((Buffer) buffer).rewind();
        return buffer;
    }
}
