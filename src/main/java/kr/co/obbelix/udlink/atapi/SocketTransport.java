/*
 * Acts as a command transport over TCP: it listens on three consecutive ports, accepts one client
 * on each, and exchanges the inherited wrapped command blocks over them. Each send method builds
 * the block in buffer and hands it to transferIn, transferOut or transferStatus, which write it on
 * the status socket, wait for a reply there, then request data and a 13-byte status on the data
 * socket by writing a 4-byte length that receive then fulfils. The socket work runs on a one-off
 * executor thread while the caller blocks on a CompletableFuture. The last status byte lands in
 * sectorBuffer and decides lastStatus, success and busy.
 */
package kr.co.obbelix.udlink.atapi;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.util.VoidCallback;

public class SocketTransport extends AtapiCommandBase {
    /**
     * Static, so every instance binds the same ports, basePort+1 to basePort+3 (9002, 9003 and
     * 9004); a second instance opened while the first still holds them fails in connect.
     */
    private static int basePort = 9001;

    ServerSocket commandServer = null;
    ServerSocket dataServer = null;
    ServerSocket statusServer = null;

    String greeting = "Connected\n";

    Socket commandSocket;
    Socket dataSocket;
    Socket statusSocket;

    /**
     * The streams are static and shared by all instances; they stay null until connect has
     * accepted all three connections, and a transfer tried before then fails inside its worker and
     * yields null.
     */
    private static BufferedReader commandReader;
    private static OutputStream commandOut;

    private static OutputStream dataOut;
    private static InputStream dataIn;

    private static OutputStream statusOut;
    private static InputStream statusIn;

    static {
        "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
    }


    /**
     * Returns at once while the accepts run on a background thread, so callers must wait for the
     * callback before sending commands.
     */
    public SocketTransport(VoidCallback callback) {
        connect(callback);
    }

    /**
     * The thread blocks on each accept in turn, command then data then status, and only sets
     * socket options and streams after all three have connected. The callback runs on this
     * background thread, not the caller's, and is skipped on any exception, which goes to
     * HLDS.onError instead.
     */
    private void connect(VoidCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // register receive socket server
                    commandServer = new ServerSocket(basePort+1);
                    dataServer = new ServerSocket(basePort+2);
                    statusServer = new ServerSocket(basePort+3);

                    commandSocket = commandServer.accept();
                    dataSocket = dataServer.accept();
                    statusSocket = statusServer.accept();

                    commandOut = commandSocket.getOutputStream();
                    commandReader = new BufferedReader(new InputStreamReader(commandSocket.getInputStream()));

                    // The data socket carries the large replies, so it gets a larger receive
                    // buffer, and with Nagle's algorithm off the short 4-byte length requests
                    // written here are sent without waiting to coalesce.
                    dataSocket.setTcpNoDelay(true);
                    dataSocket.setReceiveBufferSize(32768);

                    dataOut = dataSocket.getOutputStream();
                    dataIn = dataSocket.getInputStream();

                    statusSocket.setTcpNoDelay(true);
                    statusSocket.setSendBufferSize(32768);

                    statusOut = statusSocket.getOutputStream();
                    statusIn = statusSocket.getInputStream();

                    if (callback!=null) {
                        HLDS.logDebug("AtapiCommandServiceSocket", "callback");
                        callback.onComplete();
                    }

                } catch (Exception se) {
                    HLDS.logDebug("screen on", se.toString());
                    HLDS.onError(se);
                }
            }
        }).start();
    }

    /**
     * Runs one data-in exchange: the wrapped block goes out on the status socket, any reply there
     * is taken as the go-ahead, then return_size bytes and a 13-byte status are requested on the
     * data socket. On success sectorBuffer holds the status and the data is returned; any failure
     * returns null.
     */
    private byte[] transferIn(byte[] cmd, int return_size) {

        try {
            CompletableFuture<InResult> responseFuture = new CompletableFuture<>();
            // A fresh executor per call runs the blocking socket work while this thread waits on
            // the future; shutdown further down lets the submitted task finish and then releases
            // its thread.
            ExecutorService executor = Executors.newCachedThreadPool();
            InResult result;

            // send cmd and status
            executor.submit(() -> {
                try {

                    HLDS.logDebug("AtapiCommandServiceSocket", "In cmd : " + Arrays.toString(cmd) + ",  length " + return_size);
                    InResult res = new InResult();

                    // request transfer data
                    statusOut.write(cmd);

                    byte[] statusBuf = new byte[512];

                    // Only end of stream is checked; the length and content of this reply are not
                    // inspected.
                    int readSize = statusIn.read(statusBuf);
                    if (readSize < 0) {
                        throw new IOException("status socket closed");
                    }

                    // ByteBuffer writes big-endian, so a request for 2048 bytes goes out as 00 00
                    // 08 00.
                    dataOut.write(ByteBuffer.allocate(4).putInt(return_size).array());

                    byte[] inBuf = receive(1, return_size);

                    dataOut.write(ByteBuffer.allocate(4).putInt(13).array());
                    byte[] statusResBuf = receive(1, 13);

                    res.response = inBuf;
                    res.status = statusResBuf;

                    responseFuture.complete(res);

                } catch (Exception se) {
                    HLDS.onError(se);
                    // Completing with null instead of leaving the future pending keeps get() below
                    // from waiting forever when the worker fails.
                    responseFuture.complete(null);
                }

            });

            executor.shutdown();
            // get() has no timeout, so the caller stays blocked for as long as the socket reads
            // inside the task block.
            result = responseFuture.get();

            // A null status covers both a failed worker and a status read that hit end of stream,
            // since receive returns null then.
            if (result == null || result.status == null) {
                return null;
            } else {
                sectorBuffer = result.status;
                return result.response;
            }

        } catch (Exception se) {
            HLDS.onError(se);
        }

        return null;

    }

    /**
     * Unlike transferIn, the payload itself is written on the status socket, each write followed
     * by one status-socket reply; only the final 13-byte status is requested on the data socket,
     * and it becomes both sectorBuffer and the return value.
     */
    private byte[] transferOut(byte[] cmd, byte[] data) {

        try {
            CompletableFuture<OutResult> responseFuture = new CompletableFuture<>();
            ExecutorService executor = Executors.newCachedThreadPool();

            // send data and status
            executor.submit(() -> {
                try {

                    HLDS.logDebug("AtapiCommandServiceSocket", "Out cmd : " + Arrays.toString(cmd) + ",  length " + data.length);
                    OutResult res = new OutResult();

                    statusOut.write(cmd);

                    byte[] statusBuf = new byte[512];
                    int readSize = statusIn.read(statusBuf);
                    if (readSize < 0) {
                        throw new IOException("status socket closed");
                    }

                    // 데이터 전송
                    statusOut.write(data);

                    byte[] statusBuf2 = new byte[512];
                    int stsReadSize = statusIn.read(statusBuf2);
                    if (stsReadSize < 0) {
                        throw new IOException("status socket closed");
                    }

                    dataOut.write(ByteBuffer.allocate(4).putInt(13).array());
                    byte[] outBuf = receive(1, 13);
                    res.data = outBuf;

                    responseFuture.complete(res);

                } catch (Exception se) {
                    HLDS.onError(se);
                    responseFuture.complete(null);
                }

            });

            executor.shutdown();
            OutResult result = responseFuture.get();
            if (result == null) {
                return null;
            }
            sectorBuffer = result.data;
            return sectorBuffer;

        } catch (Exception e) {
            HLDS.onError(e);
        }


        return null;
    }


    /**
     * Runs a command with no data phase: the block and its reply on the status socket, then the
     * 13-byte status fetched over the data socket and returned as is, or null on failure.
     */
    private byte[] transferStatus(byte[] cmd) {

        try {
            CompletableFuture<byte[]> responseFuture = new CompletableFuture<>();
            ExecutorService executor = Executors.newCachedThreadPool();
            byte[] result;

            // send data and status
            executor.submit(() -> {
                try {

                    statusOut.write(cmd);

                    byte[] statusBuf = new byte[512];
                    int ret = statusIn.read(statusBuf);
                    if (ret < 0) {
                        throw new IOException("status socket closed");
                    }

                    dataOut.write(ByteBuffer.allocate(4).putInt(13).array());

                    byte[] statusResBuf = receive(1, 13);

                    responseFuture.complete(statusResBuf);

                } catch (Exception se) {
                    HLDS.onError(se);
                    responseFuture.complete(null);
                }

            });

            executor.shutdown();
            result = responseFuture.get();
            return result;

        } catch (Exception se) {
            HLDS.onError(se);
        }

        return null;

    }


    // type : 0 - text, 1 - blob, return_size : BLOB에서만 사용
    private byte[] receive(int type, int return_size) {

        // Replies are capped at 75264 bytes, so a larger return_size yields at most that many
        // bytes.
        int max_size = 75264;

        byte[] bufBytes = new byte[max_size];
        byte[] tot_bytes = new byte[max_size];

        try {
            char[] buf;

            switch (type) {
                case 0: // text receive
                    buf = new char[max_size];
                    int receivedChars = 0;

                    // Polls every 10 ms until the command reader has input, with no time limit.
                    while (!commandReader.ready()) {
                        try {
                            Thread.sleep(10); // 10 밀리초 동안 슬리프
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    while (commandReader.ready()) {
                        receivedChars = commandReader.read(buf);
                    }

                    return Arrays.copyOfRange(tot_bytes, 0, receivedChars);

                case 1: // blob receive

                    int incomingBytes = 0;
                    int tot_len = 0;

                    while (true) {
                        // Each read asks only for what is still missing, so the total never
                        // exceeds the request: for 13 bytes, if 8 arrive first, the next read asks
                        // for 5. A return_size of 0 makes a zero-length read that returns 0, and
                        // the loop ends with an empty array.
                        int len = dataIn.read(bufBytes, 0, Math.min(max_size, return_size) - incomingBytes);
                        // End of stream before the count is reached discards the partial data and
                        // returns null.
                        if (len < 0) {
                            return null;
                        }
                        if (len > 0) {

                            // bufBytes -> tot_bytes
                            for (int i = 0; i < len; i++) {
                                tot_bytes[incomingBytes] = bufBytes[i];
                                incomingBytes++;
                            }
                        }

                        tot_len = incomingBytes;

                        if (incomingBytes >= return_size || incomingBytes >= max_size) {
                            break;
                        }

                        try {
                            // Sleeps 1 ms between partial reads; the read itself already blocks
                            // until at least one byte arrives.
                            Thread.sleep(1); // 1 밀리초 동안 슬리프
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    return Arrays.copyOfRange(tot_bytes, 0, tot_len);

                default:
                    return Arrays.copyOfRange(tot_bytes, 0, 0);
            }

        } catch (IOException e) {
            return null;
        }
    }



    /**
     * Wraps cmd in the inherited buffer and sends it through transferIn, whose 13-byte status
     * lands in sectorBuffer; the last status byte decides the outcome.
     */
    @Override
    TransferResult sendCommand(byte[] cmd, int returnSize) {

        buffer = new byte[bufferLimit];
        sectorBuffer = new byte[bufferSize];

        boolean isSuccess = false;
        byte opcode = cmd[0];
        byte[] inBuf = new byte[returnSize];

        // fill in header in buffer
        resetBuffer();
        // The expected reply length goes in little-endian order in three bytes with the fourth
        // forced to zero, e.g. 2048 becomes 00 08 00 00; sizes of 16 MiB or more lose their high
        // bits.
        buffer[headerLength] = (byte) returnSize;
        buffer[headerLength+1] = (byte) (returnSize >> 8);
        buffer[headerLength+2] = (byte) (returnSize >> 16);
        buffer[headerLength+3] = 0x00;

        // set command byte size
        if (returnSize==0) {
            buffer[commandLength] = 0x00;
        } else {
            buffer[commandLength] = (byte) (0x80);
        }

        // set command size
        buffer[replyLength] = commandSize;

        // copy command bytes to buffer (5th byte)
        for (int i = 0; i < cmd.length; i++) {
            buffer[replyLength + 1 + i] = cmd[i];
        }

        // CompletableFuture exists only from API level 24 (Android N); below it nothing is sent,
        // inBuf stays the zero-filled array and the status comes from the freshly zeroed
        // sectorBuffer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            inBuf = transferIn(buffer, returnSize);

        }

        if (inBuf == null) {
            return new TransferResult(false, inBuf);
        }

        // A last status byte equal to retryCount is replaced by defaultMode before comparison;
        // success means lastStatus equals errorCode, and busy mirrors that result.
        if (sectorBuffer[sectorBuffer.length-1] == retryCount) {
            lastStatus = (byte) defaultMode;
        } else {
            lastStatus = sectorBuffer[sectorBuffer.length-1];
        }

        if (lastStatus == errorCode) {
            isSuccess = true;
        }

        busy = isSuccess;

        return new TransferResult(isSuccess, inBuf);
    }


    /**
     * The header carries all four bytes of data.length, little-endian, and the flag byte stays 0
     * as no data comes back; below API level 24 nothing is sent and false is returned.
     */
    @Override
    boolean sendCommandWithData(byte[] cmd, byte[] data) {

        buffer = new byte[bufferLimit];
        sectorBuffer = new byte[bufferSize];

        byte lengthByte3 = (byte) (data.length >> 24);
        byte lengthByte2 = (byte) (data.length >> 16);
        byte lengthByte1 = (byte) (data.length >> 8);
        byte lengthByte0 = (byte) (data.length);

        // fill in header bytes in buffer
        resetBuffer();
        buffer[headerLength] = lengthByte0;
        buffer[headerLength+1] = lengthByte1;
        buffer[headerLength+2] = lengthByte2;
        buffer[headerLength+3] = lengthByte3;

        boolean isSuccess = false;

        // set command length byte
        buffer[commandLength] = 0x00;

        // set command size
        buffer[replyLength] = commandSize;

        // copy command bytes to buffer (5th byte)
        for (int i = 0; i < cmd.length; i++) {
            buffer[replyLength +1+i] = cmd[i];
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            byte[] result = transferOut(buffer, data);
            sectorBuffer = result;

            if (sectorBuffer == null) {
                return false;
            }

            if (sectorBuffer[sectorBuffer.length-1] == retryCount) {
                lastStatus = (byte) defaultMode;
            } else {
                lastStatus = sectorBuffer[sectorBuffer.length-1];
            }

            if (lastStatus == errorCode) {
                isSuccess = true;
            }
            busy = isSuccess;

        }

        return isSuccess;
    }


    /**
     * Builds a header with no length field, only the command, then fetches the status through
     * transferStatus; returns false if the transfer failed or the API level is below 24.
     */
    @Override
    boolean sendCommandNoData(byte[] cmd) {

        buffer = new byte[bufferLimit];
        sectorBuffer = new byte[bufferSize];

        boolean isSuccess = false;

        HLDS.logDebug("SendZero", "cmd : " + cmd[0]);

        // fill in header in buffer
        resetBuffer();

        // set command size
        buffer[replyLength] = commandSize;

        // copy command to buffer (5th byte)
        for (int i = 0; i < cmd.length; i++) {
            buffer[replyLength+1+i] = cmd[i];
        }

        // do job
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            byte[] result = transferStatus(buffer);

            sectorBuffer = result;

            if (sectorBuffer == null) {
                return false;
            }

            if (sectorBuffer[sectorBuffer.length-1] == retryCount) {
                lastStatus = (byte) defaultMode;
            } else {
                lastStatus = sectorBuffer[sectorBuffer.length-1];
            }

            if (lastStatus == errorCode) {
                isSuccess = true;
            }
            busy = isSuccess;

        }

        return isSuccess;
    }


    /**
     * All closes share one try, so an exception from one close skips those after it; the static
     * stream fields keep their closed objects.
     */
    @Override
    public void reset() {
        try {

            if (commandSocket != null) commandSocket.close();
            if (dataSocket != null) dataSocket.close();
            if (statusSocket != null) statusSocket.close();

            if (commandReader != null) commandReader.close();
            if (commandOut != null) commandOut.close();

            if (dataIn != null) dataIn.close();
            if (dataOut != null) dataOut.close();

            if (statusIn != null) statusIn.close();
            if (statusOut != null) statusOut.close();

            if (commandServer != null) commandServer.close();
            if (dataServer != null) dataServer.close();
            if (statusServer != null) statusServer.close();

        } catch (Exception e) {
            HLDS.logDebug("screen on", "exception : " + e.toString());
            HLDS.onError(e);
        }
    }


    /**
     * Carries data and status from the worker thread through the future in transferIn; OutResult
     * below does the same for the status in transferOut.
     */
    class InResult {
        byte[] status;
        byte[] response;
    }

    class OutResult {
        byte[] data;
    }



}
