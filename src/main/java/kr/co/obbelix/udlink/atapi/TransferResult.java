package kr.co.obbelix.udlink.atapi;

/**
 * Pairs the success flag of one command with the bytes it returned; getSuccess and isSuccess read
 * the same flag.
 */
public class TransferResult {

    private boolean success = false;
    private byte[] data = null;

    public TransferResult(boolean isSuccess, byte[] inData) {
        success = isSuccess;
        data = inData;
    }


    public boolean getSuccess() {
        return success;
    }

    public boolean isSuccess() {
        return success;
    }

    public byte[] getData() {
        return data;
    }

}
