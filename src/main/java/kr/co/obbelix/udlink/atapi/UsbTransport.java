/*
 * Sends the same wrapped command blocks over the USB bulk endpoints of the connection obtained
 * from UsbPermissionHelper. Each command writes the block to the out endpoint, moves any data in
 * 16384-byte slices, then reads a bufferSize-byte status into sectorBuffer whose last byte decides
 * success. The three send methods are synchronized, so commands on one instance never overlap.
 * Failed transfers lead to endpoint control transfers: both endpoints are reset when the status
 * starts with zero or ends with 2, otherwise only the in endpoint gets the stall request.
 */
package kr.co.obbelix.udlink.atapi;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import kr.co.obbelix.udlink.HLDS;
import kr.co.obbelix.udlink.usb.UsbConnection;
import kr.co.obbelix.udlink.usb.UsbPermissionHelper;

public class UsbTransport extends AtapiCommandBase {

    Context context;
    UsbConnection session;
    private int requestType = 0x21;
    private int requestCode = 0xff;
    private int requestValue = 0x01;
    private int failResult = -1;
    private int errorStatus = 2;


    /**
     * Fetches the connection once and connects right away; deviceConnection fetches it again later
     * if it has gone missing.
     */
    public UsbTransport(Context ctx) {
        context = ctx;
        session = UsbPermissionHelper.getInstance(context).getConnection();

        session.isClaimed();

        HLDS.logDebug("CDPlayer", "connect in AtapiCommandService");
        session.connect();
    }


    /**
     * Issues a control transfer with the endpoint address as index and no data stage, using the
     * inherited timeoutMs; the overload below takes the timeout explicitly.
     */
    private void stall(UsbEndpoint ep) {
        HLDS.logDebug("AtapiCommandServiceUsb", "usbStall");
        deviceConnection().controlTransfer(ep.getType(), requestValue, 0, ep.getAddress(), null, 0, timeoutMs);
    }

    private void stall(UsbEndpoint ep, int timeout) {
        HLDS.logDebug("AtapiCommandServiceUsb", "usbStall");
        deviceConnection().controlTransfer(ep.getType(), requestValue, 0, ep.getAddress(), null, 0, timeout);
    }

    /**
     * Sends request 0xff with type 0x21, then the stall request on both endpoints; a
     * NullPointerException from a missing connection or endpoint is ignored so this recovery step
     * does not abort the caller.
     */
    private void resetEndpoints(UsbEndpoint in, UsbEndpoint out) {
        try {
            deviceConnection().controlTransfer(requestType, requestCode, 0, 0, null, 0, timeoutMs);
            stall(in);
            stall(out);
        }
        catch (NullPointerException e) {
        }
    }

    private UsbEndpoint inEndpoint() {
        return session.getInEndpoint();
    }

    private UsbEndpoint outEndpoint() {
        return session.getOutEndpoint();
    }

    /**
     * Every transfer goes through here, so a session or connection that has become null is fetched
     * and connected again before use.
     */
    private UsbDeviceConnection deviceConnection() {
        if (session == null || session.getConnection() == null) {
            session = UsbPermissionHelper.getInstance(context).getConnection();
            session.connect();
        }
        return session.getConnection();
    }

    @Override
    synchronized TransferResult sendCommand(byte[] cmd, int returnSize) {

        // 이전 실행 결과 sectorBuffer 를 초기화
        // 첫번째 시작 실행은 null 이기 때문에 반드시 여기서 초기화
        buffer = new byte[bufferLimit];
        sectorBuffer = new byte[bufferSize];

        int timeoutMillis;
        // Opcode 0xBE gets a fixed 10000 ms timeout; every other command uses timeoutMs.
        if (cmd[0] == (byte) 0xBE) {
            timeoutMillis = 10000; // 10 sec
        } else {
            timeoutMillis = timeoutMs;
        }

        byte[] inBuf = new byte[returnSize];

        // fill in header in buffer
        resetBuffer();
        buffer[headerLength] = (byte) returnSize;
        buffer[headerLength +1] = (byte) (returnSize >> 8);
        buffer[headerLength +2] = (byte) (returnSize >> 16);
        buffer[headerLength +3] = 0x00;

        // set command byte size 세팅
        if (returnSize==0) {
            buffer[commandLength] = 0x00;
        } else {
            buffer[commandLength] = (byte) (0x80);
        }

        buffer[replyLength] = commandSize;

        // copy command bytes to wrap buffer (5th byte)
        for (int i = 0; i < cmd.length; i++) {
            buffer[replyLength + 1 + i] = cmd[i];
        }

        int s = 0;

        try {

            s = deviceConnection().bulkTransfer(outEndpoint(), buffer, bufferLimit, timeoutMillis);

            /* if returnSize > 16384
             * split into several parts */

            if (returnSize!=0) {
                int i = 0;
                // Replies over 16384 bytes are read in 16384-byte slices at rising offsets into
                // inBuf, e.g. 40000 bytes as 16384 at 0, 16384 at 16384 and the last 7232 at
                // 32768. A failed slice stops the loop, and the final read then asks for the
                // remaining size at the current offset.
                while (returnSize > 16384) {
                    int s2 = deviceConnection().bulkTransfer(inEndpoint(), inBuf, i, 16384, timeoutMillis);
                    if (s2 == failResult) {
                        HLDS.onLogsFlushed();
                        HLDS.logDebug("AtapiCommandServiceUsb", "== BULKTRANSFER_FAIL1 " + cmd[0]);

                        stall(inEndpoint(), timeoutMillis);
                        break;
                    }

                    returnSize = returnSize - 16384;
                    i = i + 16384;
                }

                s = deviceConnection().bulkTransfer(inEndpoint(), inBuf, i, returnSize, timeoutMillis);
                if (s == failResult) {
                    HLDS.onLogsFlushed();
                    HLDS.logDebug("AtapiCommandServiceUsb", "== BULKTRANSFER_FAIL2" );
                    stall(inEndpoint(), timeoutMillis);
                }
            }

            // The status read comes last and its result replaces s, so only this read decides the
            // failure branch below.
            s = deviceConnection().bulkTransfer(inEndpoint(), sectorBuffer, bufferSize, timeoutMillis);
        }
        catch (NullPointerException e) {
            // A missing connection or endpoint ends the command as failed with whatever inBuf
            // holds so far.
            return new TransferResult(false, inBuf);
        }

        if (s == failResult) {
            // bulk 에 과정에 에러 발생한 시점에서, sectorBuffer[0] 안에 HEX 값을 체크
            HLDS.onLogsFlushed();
            HLDS.logDebug("AtapiCommandServiceUsb", "== BULKTRANSFER_FAIL3");

            if (sectorBuffer[0] == 0x0) { // sectorBuffer[0] 값이 0 일 때는 endpoint 를 리셋하고 끝낸다.
                resetEndpoints(inEndpoint(), outEndpoint());
                lastStatus = (byte) defaultMode;
                busy = false;
                return new TransferResult(false, inBuf);
            }
            // With a nonzero first byte only the in endpoint gets the stall request, and the
            // status bytes are still judged below.
            stall(inEndpoint(), timeoutMillis);
        }

        if (sectorBuffer[(sectorBuffer.length-1)]==errorStatus) { // errorStatus 0x02
            lastStatus = (byte) defaultMode;
            resetEndpoints(inEndpoint(), outEndpoint());
        } else {
            lastStatus = sectorBuffer[(sectorBuffer.length-1)];
        }

        boolean isSuccess = false;

        if (lastStatus == errorCode) {
            isSuccess = true;
        }

        // busy and the returned flag are the same value, true only when lastStatus equals
        // errorCode.
        busy = isSuccess;

        // 다 쓴 버퍼를 null로 리셋시켜 줌
        buffer = null;

        return new TransferResult(busy, inBuf);
    }


    @Override
    synchronized boolean sendCommandWithData(byte[] cmd, byte[] data) {

        int transferSize = data.length;
        buffer = new byte[bufferLimit];
        sectorBuffer = new byte[bufferSize];

        boolean isSuccess = false;

        byte _3 = (byte)(data.length >> 24);
        byte _2 = (byte)(data.length >> 16);
        byte _1 = (byte)(data.length >> 8);
        byte _0 = (byte)(data.length);

        // fill in header bytes in wrap buffer
        resetBuffer();
        buffer[headerLength] = _0;
        buffer[headerLength +1] = _1;
        buffer[headerLength +2] = _2;
        buffer[headerLength +3] = _3;

        // set command length byte
        buffer[commandLength] = 0x00;

        buffer[replyLength] = commandSize;

        // copy command bytes to wrap buffer (5th byte)
        for (int i = 0; i < cmd.length; i++) {
            buffer[replyLength +1+i] = cmd[i];
        }

        // Timeout 0 makes every bulk transfer in this method wait without limit, and unlike
        // sendCommand there is no NullPointerException guard, so a missing connection reaches the
        // caller.
        int s = deviceConnection().bulkTransfer(outEndpoint(), buffer, bufferLimit, 0);

        /* if transferSize > 16384
         * split into several parts */
        if (transferSize != 0) {

            int i = 0;
            // Same 16384-byte slicing as the reply path in sendCommand, but writing data out; a
            // failed slice gets a stall request on the out endpoint, and the remainder still goes
            // in one final write.
            while (transferSize > 16384) {
                int s2 = deviceConnection().bulkTransfer(outEndpoint(), data, i, 16384, 0);
                if (s2 == failResult) {
                    stall(outEndpoint());
                    break;
                }

                transferSize = transferSize - 16384;
                i = i + 16384;
            }

            int s2 = deviceConnection().bulkTransfer(outEndpoint(), data, i, transferSize, 0);

            if (s2 == failResult) {
                stall(outEndpoint());
            }
        }


        s = deviceConnection().bulkTransfer(inEndpoint(), sectorBuffer, bufferSize, 0);

        if (s == failResult) {

            if (sectorBuffer[0] == 0x0) { // sectorBuffer[0] 값이 0 일 때는 endpoint 를 리셋하고 끝낸다.
                resetEndpoints(inEndpoint(), outEndpoint());
                lastStatus = (byte) defaultMode;
                busy = false;
                return false;
            }

            stall(inEndpoint());
        }

        if (sectorBuffer[(sectorBuffer.length-1)]==errorStatus) {
            resetEndpoints(inEndpoint(), outEndpoint());
            lastStatus = (byte) defaultMode;
        } else {
            lastStatus = sectorBuffer[(sectorBuffer.length-1)];
        }


        if (lastStatus == errorCode) {
            isSuccess = true;
        }

        busy = isSuccess;
        buffer = null;

        return busy;
    }


    @Override
    synchronized boolean sendCommandNoData(byte[] cmd) {

        // 이전 실행 결과 sectorBuffer 를 초기화
        // 첫번째 시작 실행은 null 이기 때문에 반드시 여기서 초기화
        buffer = new byte[bufferLimit];
        sectorBuffer = new byte[bufferSize];

        boolean isSuccess = false;

        // Starting from failResult means a NullPointerException in either transfer leaves s at
        // failure; with sectorBuffer still zeroed its first byte is 0, so the endpoints are reset
        // and false is returned.
        int s = failResult;

        resetBuffer();

        buffer[replyLength] = commandSize;

        // copy command bytes to wrap buffer (5th byte)
        for (int i = 0; i < cmd.length; i++) {
            buffer[replyLength + 1 + i] = cmd[i];
        }

        try {
            s = deviceConnection().bulkTransfer(outEndpoint(), buffer, bufferLimit, timeoutMs);
            s = deviceConnection().bulkTransfer(inEndpoint(), sectorBuffer, bufferSize, timeoutMs);
        } catch (NullPointerException e) {
            HLDS.logDebug("AtapiCommandServiceUsb", "bulkTransfer fail");
            e.printStackTrace();
        }

        if (s == failResult) {

            if (sectorBuffer[0] == 0x0) { // sectorBuffer[0] 값이 0 일 때는 endpoint 를 리셋하고 끝낸다.
                resetEndpoints(inEndpoint(), outEndpoint());
                lastStatus = (byte) defaultMode;
                busy = false;
                return false;
            }

            stall(inEndpoint());
        }

        if (sectorBuffer[(sectorBuffer.length-1)]==errorStatus) {
            resetEndpoints(inEndpoint(), outEndpoint());
            lastStatus = (byte) defaultMode;
        } else {
            lastStatus = sectorBuffer[(sectorBuffer.length-1)];
        }

        if (lastStatus == errorCode) {
            isSuccess = true;
        }

        busy = isSuccess;
        buffer = null;

        return busy;
    }


    /**
     * Holds no sockets or streams of its own, so there is nothing to release here.
     */
    @Override
    public void reset() {

    }

}
