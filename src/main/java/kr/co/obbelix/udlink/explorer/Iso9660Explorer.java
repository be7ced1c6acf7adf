package kr.co.obbelix.udlink.explorer;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.atapi.TransferResult;
import kr.co.obbelix.udlink.f.format.ByteReader;
import kr.co.obbelix.udlink.f.format.EntryHeader;
import kr.co.obbelix.udlink.f.format.SessionHeader;
import kr.co.obbelix.udlink.f.format.VolumeHeader;
import kr.co.obbelix.udlink.media.DirectoryItem;
import kr.co.obbelix.udlink.media.FileEntry;
import kr.co.obbelix.udlink.media.StorageItem;

/**
 * The ISO9660 file explorer
 */
public class Iso9660Explorer
{
    AtapiCommandBase reader = null;
    int     sessionOffset = 0;
    boolean joliet        = false;

    public Iso9660Explorer( AtapiCommandBase reader )
    {
        this.reader = reader;
    }

    private void readDirectory( FileEntry dir, boolean unicode )
    {
        Set<Integer> ancestors = new HashSet<Integer>();
        ancestors.add( dir.getStartSector() );
        readDirectory( dir, unicode, ancestors );
    }

    private void readDirectory( FileEntry dir, boolean unicode, Set<Integer> ancestors )
    {
        if (dir.getSize() < 0 || dir.getSize() > Integer.MAX_VALUE)
        {
            HLDS.logDebug( "ISO9660Explorer", "Error: Invalid directory size:" + dir.getSize() + " bytes" );
            return;
        }

        byte[] tempSector = new byte[(int) dir.getSize()];
        FileExplorer.readBlocks( dir.getStartSector(), tempSector, reader );
        ByteBuffer dataEntry = ByteBuffer.allocate( tempSector.length );
        dataEntry.order( ByteOrder.LITTLE_ENDIAN );
        dataEntry.put( tempSector );
        dataEntry.flip();
        int position = 0;

        // Skip the "." and ".." entries
        for (int i = 0; i < 2; i++)
        {
            EntryHeader entry = new EntryHeader( dataEntry, position );
            position += entry.type & 0xFF;
        }

        while (position < dir.getSize())
        {
            EntryHeader entry = new EntryHeader( dataEntry, position );

            // Sanity check to prevent buffer overflow
            if (entry.nameLength > 206)
            {
                HLDS.logDebug( "ISO9660Explorer", "Error: Directory record file identifier is too large:" + (int) entry.nameLength + " bytes" );
                return;
            }

            // Skip sector padding
            if (entry.type == 0)
            {
                // How many bytes to read before the next sector starts
                int toSector = 2048 - (position % 2048);

                // Too much room left in this sector to be padding, abort
                if (toSector > 255)
                    break;

                position += toSector;

                // We have reached the end
                if (position > dir.getSize() - 32)
                    break;

                entry = new EntryHeader( dataEntry, position );

                // Record must be invalid, abort
                if (entry.type == 0)
                    break;
            }

            // Move down to account for the length of our entry
            position += entry.type & 0xFF;

            // Skip more padding - entries cannot span multiple sectors
            int toSector = 2048 - (position % 2048);
            if (toSector < 32)
                position += toSector;

            String fileName;

            if (unicode)
            {
                fileName = FileExplorer.decodeString( entry.name, entry.nameLength & 0xFF );
            }
            else
            {
                fileName = new String( entry.name );
            }

            // Construct the node
            StorageItem child = new StorageItem();
            child.setName( fileName );
            child.setLinkCount( (int) ByteReader.readValue( entry.idBytes ) );
            child.setSize( ByteReader.readValue( entry.dateBytes ) );
            child.setFlags( entry.flagB );

            if ((entry.flagB & 2) > 0)
            {
                // Skip directories that refer back to one of their own parents
                if (ancestors.add( child.getStartSector() ))
                {
                    readDirectory( child, unicode, ancestors );
                    ancestors.remove( child.getStartSector() );
                }

                FileExplorer.sortNodes( child.children );

                for (FileEntry c : child.children)
                {
                    child.setSize( child.getSize() + c.getSize() );
                }
            }
            else
            {
                if (fileName.length() > 1)
                {
                    fileName = fileName.substring( 0, (fileName.charAt( fileName.length() - 2 ) == ';') && (fileName.charAt( fileName.length() - 1 ) == '1') ? fileName.length() - 2 : fileName.length() );
                    child.setName( fileName );
                }
            }

            child.parent = dir;

            // Add the node to the directory node
            dir.children.add( child );
        }
    }

    public void extract( FileEntry entry, Handler mHandler, OutputStream mOutStream, AtapiCommandBase atapiReader )
    {
        ByteBuffer tempSector = ByteBuffer.allocate( FileExplorer.chunkBlocks * 2048 );
        tempSector.order( ByteOrder.LITTLE_ENDIAN );

        try
        {
            int blockCount = (int) Math.ceil( ((double) entry.getSize() / 2048.0) );

            // How many blocks left over after chunking some blocks
            int remainder = blockCount % FileExplorer.chunkBlocks;

            // Logical block address on disc
            int source = entry.getStartSector();

            // Number of bytes in this file
            long size = entry.getSize();

            // This loop does the reading and writing
            for (int i = 0; i < (blockCount - remainder); i += FileExplorer.chunkBlocks)
            {
                FileExplorer.writeBlocks( source, i, FileExplorer.chunkBlocks, mHandler, mOutStream, atapiReader, size );
            }

            // Read any remaining blocks that weren't chunked
            if (remainder > 0)
                FileExplorer.writeBlocks( source, blockCount - remainder, remainder, mHandler, mOutStream, atapiReader, size );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // arg2 104 reports the failed copy, as copyWithProgress does.
            if (mHandler != null)
                Message.obtain( mHandler, 102, 0, 104 ).sendToTarget();
        }
        finally
        {
            if (mOutStream != null)
            {
                try
                {
                    mOutStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isIso9660()
    {
        boolean returnValue = true;
        byte[] tempSector = new byte[0x800];
        int sector = 16;
        TransferResult result = reader.readDiscInfo();

        if (result.getSuccess())
        {
            // Get the disc information
            byte[] discInfo = result.getData();

            // Sessions over 1
            if (discInfo[6] != 1)
            {
                if ((discInfo[2] & 0xF) == 1)
                    result = reader.sendReadLba( (byte) 1, discInfo[6] - 1L, 0x20 );
                else
                    result = reader.sendReadLba( (byte) 1, (long) discInfo[6], 0x20 );

                if (result.getSuccess())
                {
                    byte[] tempBuffer = result.getData();
                    byte[] lba = new byte[4];

                    // Get the 4-byte last session LBA data
                    System.arraycopy( tempBuffer, 8, lba, 0, 4 );

                    // Read the LBA as a big-endian integer
                    ByteBuffer buffer = ByteBuffer.allocate( lba.length );
                    buffer.put( lba );
                    buffer.flip();
                    sessionOffset = buffer.getInt();

                    // Move to the last session offset
                    sector += sessionOffset;
                }
            }
        }

        FileExplorer.readBlocks( sector, tempSector, reader );
        VolumeHeader entry = new VolumeHeader( tempSector );

        if (entry.version != 1)
        {
            HLDS.logDebug( "ISO9660Explorer", " Error: Primary volume decsriptor not found at sector 16." );
            returnValue = false;
        }
        else if (entry.mode != 1)
        {
            HLDS.logDebug( "ISO9660Explorer", "Error: Bad primary volume descriptor version." );
            returnValue = false;
        }
        else if (entry.trailer != 1)
        {
            HLDS.logDebug( "ISO9660Explorer", "Error: Bad primary volume descriptor structure version." );
            returnValue = false;
        }
        else
        {
            String identifier = new String( entry.code );

            if (!identifier.equals( "CD001" ))
                returnValue = false;
        }

        return returnValue;
    }

    public FileEntry readRootDirectory()
    {
        byte[] tempBuffer = new byte[2048];
        VolumeHeader volume = null;
        SessionHeader session = null;

        // Scan sectors to find joliet supplemental volume descriptor (if any)
        for (int i = 0; i < 99; i++)
        {
            // Seek to the next volume descriptor
            FileExplorer.readBlocks( i + 17 + sessionOffset, tempBuffer, reader );

            session = new SessionHeader( tempBuffer );

            // Terminator, we are done
            if (session.version == (byte) 0xFF)
                break;

            if (session.version == 1)
                joliet = false;

            if (session.version == 2)
            {
                // Check to see if this is a Joliet filesystem extension
                byte[] escape = session.iv;

                if ((escape[0] == (byte) 0x25) && (escape[1] == (byte) 0x2F))
                {
                    if ((escape[2] == (byte) 0x45) || (escape[2] == (byte) 0x43) || (escape[2] == (byte) 0x40))
                    {
                        HLDS.logDebug( "ISO9660Explorer", "Found Joliet file system extension." );
                        joliet = true;
                        break;
                    }
                }
            }
        }

        int sector;
        int size;
        if (joliet == true)
        {
            // Get the entry for the Joliet root directory
            sector = (int) ByteReader.readValue( session.entry.idBytes );
            size = (int) ByteReader.readValue( session.entry.dateBytes );
        }
        else
        {
            // If we couldn't locate a joliet directory, go back to the primary
            // volume descriptor
            FileExplorer.readBlocks( 16 + sessionOffset, tempBuffer, reader );

            // Read the volume header entry
            volume = new VolumeHeader( tempBuffer );

            // Get the entry for the root directory
            sector = (int) ByteReader.readValue( volume.entry.idBytes );
            size = (int) ByteReader.readValue( volume.entry.dateBytes );
        }

        // Start a node to represent the root directory
        DirectoryItem root = new DirectoryItem();
        root.setLinkCount( sector );
        root.setSize( (long) size );
        String fileName = "";

        if (joliet)
        {
            fileName = FileExplorer.decodeString( session.key, session.key.length );
        }
        else
        {
            fileName = new String( volume.title );
        }

        root.setName( fileName );
        readDirectory( root, joliet );
        FileExplorer.sortNodes( root.children );
        return root;
    }
}
