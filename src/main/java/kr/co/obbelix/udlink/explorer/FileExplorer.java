/*
 * Loads the file tree of a disc and copies its files out. load tries UDF and then ISO 9660, keeps
 * the recognized reader and the static fsType, stores the tree in rootNode and adds a ".." entry
 * at index 0 of each visited node. Lookups by name path or by index path walk that tree, and
 * writeNode hands an entry and a stream to the matching reader. Drive and disc state queries go to
 * a DiscProbe on the same device. The static fsType and mode are shared by every instance, and
 * load must succeed before lookups or copies.
 */
package kr.co.obbelix.udlink.explorer;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.atapi.AtapiCommandBase;
import kr.co.obbelix.udlink.atapi.TransferResult;
import kr.co.obbelix.udlink.media.FileEntry;
import kr.co.obbelix.udlink.media.StorageEntry;
import kr.co.obbelix.udlink.media.StorageItem;
import kr.co.obbelix.udlink.util.StorageAccessUtils;
import kr.co.obbelix.udlink.util.Utils;

public class FileExplorer {

    /**
     * Fixed once at class loading from HLDS.isArcDevice, as 32 or 16.
     */
    public static final int chunkBlocks = HLDS.isArcDevice() ? 32 : 16;
    /**
     * Being static, it is shared by all instances. probeFileSystem sets it and writeNode,
     * createRootNode and getVolumeName read it; it keeps its last value when a later probe
     * recognizes neither file system.
     */
    public static FsType fsType = null;
    /**
     * Static job state: isActive accepts 101 or 102 and isDone accepts 104, and writeBlocks does
     * nothing unless the state is active.
     */
    private static int mode = 101;
    /**
     * Null until load succeeds; resolvePath and findNodeByPath return null while it is null, but
     * findNodeByIndices does not check it.
     */
    public FileEntry rootNode = null;
    AtapiCommandBase device;
    /**
     * Created on every probe with a device, even when the disc turns out to be ISO 9660; isoReader
     * is created only when UDF is not recognized.
     */
    UdfReader udfReader = null;
    Iso9660Explorer isoReader = null;
    /**
     * Keeps the drive and media state between polls; see the disc-state members below.
     */
    DiscProbe probe;


    public FileExplorer(AtapiCommandBase atapiDevice) {
        this.device = atapiDevice;
        this.probe = new DiscProbe(atapiDevice);
    }

    /**
     * Polls the drive; true when it reports ready (a disc is in).
     */
    public boolean hasDisc() {
        // Returns the readiness result itself; the probe's flags change only when the drive is not
        // ready.
        return probe.pollStatus();
    }

    /**
     * Probes the inserted disc; true when its file system can be loaded.
     */
    public boolean checkDisc(boolean spinUpAllowed) {
        return probe.probeMedia(spinUpAllowed);
    }

    /**
     * The drive said the disc is becoming ready.
     */
    public boolean isLoading() {
        return probe.isNotReady();
    }

    public boolean isWrongDisc() {
        // True when the last probe marked the disc unreadable.
        return probe.isUnreadable();
    }

    /**
     * The drive said no medium is present.
     */
    public boolean isNoDisc() {
        return probe.isMediaPresent();
    }

    /**
     * The eject button of the drive was pressed.
     */
    public boolean isEjectRequested() {
        return probe.isReady();
    }


    /**
     * Converts raw bytes, two per character, into a trimmed String.
     */
    public static String decodeString(final byte rawData[], final int length) {
        // Bytes are read in pairs, high byte first (ByteBuffer's default order), so 00 41 00 42
        // gives "AB". Characters up to U+0020 are then trimmed from both ends.
        StringBuilder result = new StringBuilder();
        for (int offset = 0; offset < length; offset += 2) {
            ByteBuffer utf16Buf = ByteBuffer.allocate(2);
            utf16Buf.put(rawData, offset, 2);
            ((Buffer) utf16Buf).rewind();
            result.append(utf16Buf.getChar());

        }
        return result.toString().trim();
    }


    /**
     * Linear search by exact, case-sensitive name; the first match wins, and the result is null
     * when none matches.
     */
    private FileEntry findChild(String targetName, FileEntry fe) {


        ArrayList<FileEntry> children = fe.children;
        for (final FileEntry ret : children) {
            if (targetName.equals(ret.getName())) {
                return ret;
            }
        }
        return null;
    }

    /**
     * Static, so one caller's setting changes isActive and isDone for every instance and every
     * running copy.
     */
    public static void setMode(int mode) {
        FileExplorer.mode = mode;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing, and the trailing separator
     * stops "/a/bc" passing as inside "/a/b". base itself does not count as inside, and an
     * IOException counts as outside.
     */
    private static boolean isWithin(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads blockCount sectors and writes them to the stream, cut off at the total length rem.
     */
    public static void writeBlocks(int lbn, int blockNumber, int blockCount,
                                   Handler handler,
                                   OutputStream outStream, AtapiCommandBase device, long rem) throws IOException {

        // Nothing is read or written unless the static mode is 101 or 102.
        if (!isActive())
            return;

        int szReadLength = 2048 * blockCount;

        ByteBuffer dst = ByteBuffer.allocate(szReadLength);

        dst.order(ByteOrder.LITTLE_ENDIAN);

        // lbn + blockNumber is the absolute sector; blockNumber also counts the sectors already
        // delivered, for the rem cut-off.
        TransferResult tr = device.readSectors((lbn + blockNumber), blockCount);
        // A failed read writes nothing and sends no message, so the chunk is skipped without an
        // error.
        if (tr.getSuccess()) {
            dst.put(tr.getData());
            dst.order(ByteOrder.BIG_ENDIAN);
            ((Buffer) dst).flip();

            int length = dst.array().length;

            // Byte offset where this chunk ends in the file. For example, blockNumber 16,
            // blockCount 16 and rem 40000 give size 65536, so r = 32768 - 25536 = 7232, the bytes
            // left after the first 32768.
            long size = 2048L * (blockNumber + blockCount);
            if (size > rem) {

                int r = 2048 * blockCount - (int)(size - rem);
                outStream.write(dst.array(), 0,r);

            } else {
                // Writes the full buffer; if the drive returned fewer bytes, the unfilled tail is
                // zeros.
                outStream.write(dst.array(), 0,length);
            }

            if (handler != null) {
                // arg1 carries the whole buffer length, even when the write above was cut short;
                // the stream is neither flushed nor closed here.
                Message.obtain(handler, 102, dst.array().length, 0).sendToTarget();
            }
        }
    }

    /**
     * Reads blocks of data from the disc into a byte array.
     */
    public static void readBlocks(final int relDiscPos, byte[] buffer, final AtapiCommandBase device) {
        int blockNumber = 0;
        final int bufferLength = buffer.length;
        int totalBlocks = bufferLength / 2048;
        if (bufferLength % 2048 > 0) {
            totalBlocks++;
        }
        /* Read six blocks at a time */
        while (blockNumber < totalBlocks) {
            // relDiscPos is an absolute sector, and each pass asks for six sectors however many
            // remain.
            TransferResult transferResult = device.readSectors(relDiscPos + blockNumber, 6);
            if (transferResult.getSuccess()) {
                int offset = blockNumber * 2048;
                int size = transferResult.getData().length;
                int eBlock = blockNumber + 6;

                int finalSize = eBlock * 2048;

                // For example, a 5000-byte buffer needs 3 blocks. The first read returns 12288
                // bytes, finalSize 12288 exceeds 5000 by 7288, so 5000 bytes are copied and the
                // loop ends. A failed read leaves that part of the buffer unchanged.
                if (finalSize > bufferLength) {
                    int r = finalSize - bufferLength;
                    size = size - r;
                }

                System.arraycopy(transferResult.getData(), 0, buffer, offset, size);
            }
            blockNumber += 6;
        }
    }

    /**
     * Sorts the list in place: directories come before files, and names within each group compare
     * case-insensitively.
     */
    public static void sortNodes(ArrayList<FileEntry> deviceList) {
        Collections.sort(deviceList, new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {

                FileEntry node1 = (FileEntry) lhs;
                FileEntry node2 = (FileEntry) rhs;


                boolean node1IsFile = node1.isFile();
                boolean node2IsFile = node2.isFile();

                if (!node1IsFile && node2IsFile) {
                    return -1;
                } else if (node1IsFile && !node2IsFile) {
                    return 1;
                } else {
                    return node1.getName().compareToIgnoreCase(node2.getName());
                }
            }
        });
    }

    /**
     * Walks the tree depth first. Every child's label is set to its name, and each child of a
     * non-file node, files included, is visited the same way. The visited node then gets a ".."
     * directory at index 0; these entries are added after the loop, so they are never walked
     * themselves.
     */
    private void addParentEntry(FileEntry fe) {

        ArrayList<FileEntry> children = fe.children;

        for (FileEntry child : children) {
            child.label = child.getName();
            if (!fe.isFile()) {
                addParentEntry(child);
            }
        }

        // Parent entry with zero size, sector and link count, reported as a directory.
        FileEntry parentEntry = new FileEntry() {
            @Override
            public int getLinkCount() {
                return 0;
            }

            @Override
            public int getStartSector() {
                return 0;
            }

            @Override
            public String getName() {
                return "..";
            }

            @Override
            public long getSize() {
                return 0;
            }

            @Override
            public boolean isFile() {
                return false;
            }
        };
        fe.children.add(0, parentEntry);
    }

    private void copyChildren(FileEntry node, Handler handler, Context context, File dest) {
        ArrayList<FileEntry> children = node.children;

        for (final FileEntry item : children) {
            // Skips the ".." entries that load inserted.
            if (item.getName().equals("..")) {
                continue;
            }

            File destFile = new File(dest, item.getName());
            // Names that would resolve outside dest are skipped.
            if (!isWithin(dest, destFile)) {
                continue;
            }
            if (item.isFile()) {

                OutputStream os = StorageAccessUtils.openOutputStream2(context, destFile);

                writeNode(item, handler, os);

            } else {
                copyChildren(item, handler, context, destFile);
            }
        }
    }


    private void writeNode(FileEntry node, Handler handler, OutputStream outStream) {

        // Switching on a null fsType throws NullPointerException, so load must have recognized a
        // file system first; this method does not close the stream.
        switch (fsType) {
            case UDF:
                udfReader.streamFile(node, handler, outStream, device);
                break;
            case ISO9660:
                isoReader.extract(node, handler, outStream, device);
                break;
            default:
                break;
        }
    }

    private void extractDirectory(FileEntry node, final Handler handler, String dest) {
        // Creates dest/<name> and rebuilds the subtree under it, opening one FileOutputStream per
        // file.
        File dir = new File(dest, node.getName());
        if (!isWithin(new File(dest), dir)) {
            return;
        }


        if (!dir.exists()) {
            dir.mkdirs();
        }

        ArrayList<FileEntry> children = node.children;
        for (final FileEntry item : children) {
            File destFile = new File(dir.getAbsolutePath(), item.getName());
            // A ".." child resolves to the parent of dir, fails this test and is skipped.
            if (!isWithin(dir, destFile)) {
                continue;
            }
            if (item.isFile()) {
                try {
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(destFile));

                    writeNode(item, handler, os);
                } catch (Exception error) {
                    // A failure opening or writing one file is printed, and the next child is
                    // taken.
                    error.printStackTrace();
                }
            } else {
                extractDirectory(item, handler, dir.getAbsolutePath());
            }
        }
    }

    private FileEntry resolvePath(String relativePath) {
        if (rootNode == null) {
            return null;
        }
        HLDS.logDebug("Explorer", "relativePath : " + relativePath);

        // For example, with rootNode named Vol, "/Vol/music/a.mp3" splits into "", Vol, music and
        // a.mp3; idx starts at 1, skips Vol, then walks music and a.mp3. An empty component from
        // "//" makes the lookup fail, while a trailing "/" is dropped by split.
        String[] pathComponents = relativePath.split("/");
        int numComponents = pathComponents.length;
        int idx = 0;
        if (relativePath.startsWith("/")) {
            idx = 1;
        }
        // A path cut from the stream URL starts with the volume name, which is rootNode itself.
        if (idx < numComponents && pathComponents[idx].equals(rootNode.getName())) {
            idx++;
        }

        ArrayList<FileEntry> currentLevel;
        FileEntry currentNode = rootNode;

        for (; idx < numComponents; idx++) {
            String component = pathComponents[idx];

            if (TextUtils.isEmpty(component)) {
                return null;
            }


            currentLevel = currentNode.children;
            FileEntry next = null;
            for (FileEntry node : currentLevel) {
                if (node.getName().equals(component)) {
                    next = node;
                    break;
                }
            }
            if (next == null) {
                return null;
            }
            currentNode = next;
        }
        HLDS.logDebug("Explorer", "item name : " + currentNode.getName());
        return currentNode;
    }

    public static boolean isDone() {
        return mode == 104;
    }

    public static boolean isActive() {
        return mode == 101 || mode == 102;

    }

    /**
     * Returns an empty node of the class matching fsType, or null before any file system was
     * recognized.
     */
    public static FileEntry createRootNode() {

        if (fsType != null) {
            switch (fsType) {
                case UDF:
                    return new StorageEntry();
                case ISO9660:
                    return new StorageItem();
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * UDF is tried first and ISO 9660 only when UDF is not recognized. fsType is set only on
     * success, so after a failure it keeps the earlier disc's value.
     */
    private FileEntry probeFileSystem() {
        if (device != null) {

            udfReader = new UdfReader(device);

            if (udfReader.recognizeVolume()) {
                fsType = FsType.UDF;
                return udfReader.readRootNode();
            } else {
                isoReader = new Iso9660Explorer(device);
                if (isoReader.isIso9660()) {
                    fsType = FsType.ISO9660;
                    return isoReader.readRootDirectory();
                }

            }
        }
        return null;
    }


    /**
     * Empties the temp directory's direct entries, then copies the resolved entry there under its
     * own name and returns its absolute path. The result is null when the path does not resolve,
     * the name escapes the directory, or the file cannot be opened.
     */
    public String prepareAudioFile(String filePath, Context context) {
        FileEntry node = resolvePath(filePath);
        if (node == null) {
            return null;
        }

        File tempDir = new File(context.getFilesDir(), "TempAudioFilePlay");

        File[] fileList = tempDir.listFiles();

        if (fileList != null) {

            for (File file : fileList) {
                file.delete();
            }
        }
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        File dest = new File(tempDir, node.getName());
        if (!isWithin(tempDir, dest)) {
            return null;
        }
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(dest));
            writeNode(node, null, os);

            HLDS.logDebug("Explorer", "dest.getAbsolutePath(): " + dest.getAbsolutePath());
        } catch (FileNotFoundException error) {
            HLDS.onError(error);
            return null;
        }

        return dest.getAbsolutePath();
    }

    public AtapiCommandBase getDevice() {
        return this.device;
    }

    /**
     * The first char and everything from the last '.' are dropped, leaving slash-separated child
     * positions: "/0/3.mp3" gives root.children[0].children[3]. load puts ".." at index
     * 0 of each directory. Without a '.' after the first char, substring throws.
     */
    public synchronized FileEntry findNodeByIndices(final String indices) {

        String working = indices.substring(1, indices.lastIndexOf("."));
        String[] split = working.split("/");
        FileEntry match = null;

        // Throws NullPointerException before load, and IndexOutOfBoundsException or
        // NumberFormatException for a bad index.
        ArrayList<FileEntry> children = rootNode.children;
        for (int idx = 0; idx < split.length; idx++) {
            int matchIdx = Integer.parseInt(split[idx]);
            match = children.get(matchIdx);
            children = match.children;
        }
        return match;
    }


    /**
     * Writes the entry's data to the given file.
     */
    public void writeToFile(final FileEntry node, final Handler handler, File dest) throws FileNotFoundException {
        // Opening throws FileNotFoundException before any read starts; dest is written as given,
        // whatever the node's name.
        OutputStream os = new BufferedOutputStream(new FileOutputStream(dest));
        writeNode(node, handler, os);
    }

    public void extractTo(final FileEntry node, final Handler handler, String dest, Context context) {

        // On Q with a removable path, or on N and later when isPathVolumeMissing reports true, the
        // copy goes through StorageAccessUtils document files. On Q with a non-removable path
        // nothing happens, and all other cases write plain files through extractDirectory.
        int sdkInt = Build.VERSION.SDK_INT;

        File outDir;
        if (sdkInt == Build.VERSION_CODES.Q) {
            if (Utils.isRemovableStoragePath(dest)) {
                outDir = new File(dest, node.getName());
            } else {
                return;
            }
        } else if (sdkInt >= Build.VERSION_CODES.N) {
            if (StorageAccessUtils.isPathVolumeMissing(context, dest)) {
                outDir = new File(dest, node.getName());
            } else {
                extractDirectory(node, handler, dest);
                return;
            }
        } else {
            extractDirectory(node, handler, dest);
            return;
        }

        if (!isWithin(new File(dest), outDir)) {
            return;
        }

        StorageAccessUtils.findDocumentFile(context, outDir, true);
        // Extract all children of this node to outDir
        copyChildren(node, handler, context, outDir);
    }

    public String getVolumeName() {
        // Empty for ISO 9660 or before any probe; for UDF it reads the reader's volumeId field.
        if (fsType == FsType.UDF) {
            return udfReader.volumeId;
        }
        return "";
    }

    public synchronized FileEntry findNodeByPath(String filePath) {

        if (rootNode == null) {
            return null;
        }
        FileEntry root = rootNode;
        // Components start at index 3. For example, "/a/b/c/d" splits into "", a, b, c and d, so c
        // is looked up under rootNode and d under c. A missing component returns null, and a path
        // with fewer than four parts returns rootNode.
        String[] split = filePath.split("/");
        for (int idx = 3; idx < split.length; idx++) {
            String component = split[idx];
            root = findChild(component, root);
            if (root == null) {
                break;
            }
        }
        return root;
    }

    public void writeToStorage(final FileEntry node, final Handler handler, String targetDir, Context context) throws FileNotFoundException {

        OutputStream os = null;
        File dest = new File(targetDir, node.getName());
        // A name that resolves outside targetDir throws before anything is opened.
        if (!isWithin(new File(targetDir), dest)) {
            throw new FileNotFoundException(dest.getPath());
        }

        // Same split as extractTo, except that on Q with a non-removable path isN can still pick
        // the document route, since Q is at least N.
        boolean isQ = Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && Utils.isRemovableStoragePath(targetDir);
        boolean isN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && StorageAccessUtils.isPathVolumeMissing(context, targetDir);


        if (isQ || isN) {
            os = StorageAccessUtils.openOutputStream2(context, dest);
        } else {
            os = new BufferedOutputStream(new FileOutputStream(dest));
        }


        writeNode(node, handler, os);
    }

    public int getBlockSize() {
        // Returns the UDF reader's partition start; it is 0 only before the first probe with a
        // device, since udfReader is created on every such probe.
        if (udfReader != null) {
            return udfReader.getPartitionStart();
        }
        return 0;
    }


    /**
     * Replaces rootNode on every call, so a failed probe leaves it null; the ".." entries are
     * added only when a file system was recognized.
     */
    public void load() {

        rootNode = probeFileSystem();
        if (rootNode != null) {
            addParentEntry(rootNode);
        }
    }

    public enum FsType {
        UDF, ISO9660,
    }
}
