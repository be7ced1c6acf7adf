package kr.co.obbelix.udlink.f.stream;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.atapi.TransferResult;
import kr.co.obbelix.udlink.explorer.FileExplorer;
import kr.co.obbelix.udlink.udf.DiscSource;
import kr.co.obbelix.udlink.udf.UdfExtentAd;
import kr.co.obbelix.udlink.media.FileEntry;
import kr.co.obbelix.udlink.media.IsoItem;
import kr.co.obbelix.udlink.media.StorageEntry;

public class DiscInputStream extends SingleByteInputStream implements Progressable {

    FileExplorer disc;    //드라이브

    FileEntry image;
    protected long size;
    protected long markPosition;
    protected volatile long position;
    ByteBuffer buffer = ByteBuffer.allocate(FileExplorer.chunkBlocks * 2048);


    public DiscInputStream(FileExplorer fileExplorer) {
        disc = fileExplorer;
    }


    /**
     * Prepares the disc for reading the contained file.
     * 디스크를 파일을 읽기 위해 준비를 합니다.
     *
     * @param volume
     *            The file or directory to be read.
     */
    public void open(FileEntry volume) {
        this.position = 0;
        this.markPosition = 0;

        this.image = volume;
        this.size = volume.getSize();
    }

    @Override
    public int available() {
        long available = this.size - this.position;
        return available > Integer.MAX_VALUE - 1 ? Integer.MAX_VALUE - 1 : (int) available;
    }

    @Override
    public long getPosition() {
        return (long) position;
    }

    /**
     * Closes the stream and moves the position to the end.
     *
     * @throws IOException
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException {
        super.close();
        this.position = this.size;
    }

    @Override
    public long length() {
        return this.size;
    }


    /**
     * Remembers the current position.
     *
     * @see java.io.InputStream#mark(int)
     */
    @Override
    public void mark(int readlimit) {
        this.markPosition = this.position;
    }

    /**
     * Always returns true; marking is supported.
     *
     * @see java.io.InputStream#markSupported()
     */
    @Override
    public boolean markSupported() {
        return true;
    }



    @Override
    public synchronized int read(byte[] destinationBuffer, int byteOffset,
                                 int byteCount) throws IOException {

        int initReadSize = 0;


        if (position >= size) {
            HLDS.logDebug("MyInputStream", "return -1 read() pos : " + position + " count : " + size);
            return -1;
        }

        if (this.position + (long) byteCount > this.size)
            byteCount = (int) (this.size - this.position);

        buffer.order(ByteOrder.LITTLE_ENDIAN);

        if (FileExplorer.fsType == FileExplorer.FsType.UDF) {
            if (this.image instanceof IsoItem) {

                initReadSize = readSector(destinationBuffer, byteOffset, byteCount);

            } else {
                initReadSize = readUdf(destinationBuffer, byteOffset, byteCount);
            }
        } else {

            //읽을 위치 까지 read
            initReadSize = readWithBaseOffset(destinationBuffer, byteOffset, byteCount);

        }

        if (initReadSize < 0)
            throw new IOException("Read error at " + position);

        this.position += (long) initReadSize;

        return initReadSize;
    }

    /**
     * Reads from the device starting at the entry's base offset plus the current sector.
     *
     * @param destinationBuffer
     * @param byteOffset
     * @param blockCursor
     * @return the number of bytes copied, or -1 if the device read fails
     */
    private synchronized int readWithBaseOffset(byte[] destinationBuffer, int byteOffset, int blockCursor) {

        int initSector = (int) (this.position / 2048L);
        int initOffset = (int) (this.position - (2048L * initSector));
        // at most up to the end of the chunk read below
        int initLength = Math.min(blockCursor, FileExplorer.chunkBlocks * 2048 - initOffset);
        int chunkBlocks = FileExplorer.chunkBlocks;

        TransferResult tr = this.disc.getDevice().readSectors((long) (image.getBaseOffset() + initSector), chunkBlocks);
        int position = buffer.arrayOffset();
        if (tr.getSuccess()) {
            ((Buffer) buffer).clear();
            buffer.put(tr.getData());
            buffer.order(ByteOrder.BIG_ENDIAN);
            ((Buffer) buffer).flip();
            System.arraycopy(buffer.array(), initOffset + position, destinationBuffer, byteOffset, initLength);
        } else {
            return -1;
        }

        return initLength;
    }

    /**
     * baseoffset 없는 경우
     *
     * @param destinationBuffer
     * @param byteOffset
     * @param blockCursor
     * @return the number of bytes copied, or -1 if the device read fails
     */
    private synchronized int readSector(byte[] destinationBuffer, int byteOffset, int blockCursor) {

        int tempSector = (int) (this.position / 2048L);
        int initOffset = (int) (this.position - (2048L * tempSector));
        int initLength = Math.min(blockCursor, FileExplorer.chunkBlocks * 2048 - initOffset);
        int chunk = FileExplorer.chunkBlocks;

        TransferResult transferResult = this.disc.getDevice().readSectors((long) tempSector, chunk);
        int position = buffer.arrayOffset();
        if (transferResult.getSuccess()) {
            ((Buffer) buffer).clear();
            buffer.put(transferResult.getData());
            buffer.order(ByteOrder.BIG_ENDIAN);
            ((Buffer) buffer).flip();
            System.arraycopy(buffer.array(), initOffset + position, destinationBuffer, byteOffset, initLength);

        } else {
            byte[] data = new byte[3];
            byte[] senseData = this.disc.getDevice().readInquiry().getData();
            data[0] = senseData[2];
            data[1] = senseData[12];
            data[2] = senseData[13];

            HLDS.logDebug("MyInputStream", "Read command NG NG " + tempSector + "  error : " + data[0] + " " + data[1] + " " + data[2]);
            return -1;
        }

        return initLength;
    }

    private synchronized int readUdf(byte[] destinationBuffer, int byteOffset, int blockCursor) {

        char flags = ((StorageEntry) this.image).node.getInfo().uniqueId;
        DiscSource discSource = ((StorageEntry) this.image).node;

        // when the low three flag bits are 3, the data sits inside the file entry itself
        if ((flags & 7) == 3)
            return readEmbedded(destinationBuffer, byteOffset, blockCursor);
        else
            return readExtent(destinationBuffer, byteOffset, blockCursor);

    }

    /**
     * Copies from the file entry's own sector, where the data follows the extended attributes.
     */
    private int readEmbedded(byte[] byArray, int byteOffset, int byteAmount) {
        StorageEntry entry = (StorageEntry) this.image;
        TransferResult tr = this.disc.getDevice().readSectors((long) entry.getLinkCount() + disc.getBlockSize(), 1);
        if (tr.getSuccess()) {
            System.arraycopy(tr.getData(), entry.node.getSize() + (int) this.position, byArray, byteOffset, byteAmount);
        } else {
            return -1;
        }
        return byteAmount;
    }

    private int readExtent(byte[] byArray, int byteOffset, int byteAmount) {
        long device = 0;

        // find the extent that contains the current position
        int i = -1;
        do{
            i++;
            device += ((StorageEntry)this.image).node.getTables().get(i).location2;
        }while (this.position > device-1);

        UdfExtentAd udfExtentAd = ((StorageEntry)this.image).node.getTables().get(i);


        //read in
        int sector = (int) (this.position - (device - ((StorageEntry)this.image).node.getTables().get(i).location2));
        int initSectorOffset  = sector / 2048;
        int initOffset = sector - 2048 * initSectorOffset;
        // at most one chunk, and not past the end of this extent
        int initLength = (int) Math.min(byteAmount, Math.min(FileExplorer.chunkBlocks * 2048 - initOffset, device - this.position));
        if(initLength < 0)
            initLength = (int) (this.size - this.position);

        int chunk = (initOffset + initLength) / 2048;
        if((initOffset + initLength) % 2048 > 0)
            chunk++;
        long inOffset = udfExtentAd.length+ disc.getBlockSize() + initSectorOffset;

        TransferResult tr = this.disc.getDevice().readSectors(inOffset, chunk);
        int position = buffer.arrayOffset();
        if (tr.getSuccess()) {
            ((Buffer) buffer).clear();
            buffer.put(tr.getData());
            buffer.order(ByteOrder.BIG_ENDIAN);
            ((Buffer) buffer).flip();
            System.arraycopy(buffer.array(), initOffset + position, byArray, byteOffset, initLength);

        } else {
            return -1;
        }
        return initLength;
    }


    /**
     * Returns to the marked position.
     *
     * @see java.io.InputStream#reset()
     */
    @Override
    public void reset() {
        this.position = this.markPosition;
    }

    /**
     * Skips the specified amount of bytes.
     *
     * @param byteCount 건너 뛰는 바이트 양.
     * @return The number of bytes successfully skipped.
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(long byteCount) {
        long skipped = byteCount < 0 ? 0 : byteCount;
        skipped = Math.min(this.size - this.position, skipped);
        this.position += skipped;
        return skipped;
    }


}
