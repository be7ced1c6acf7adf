package kr.co.obbelix.udlink.udf;

public class VolumeStructure {
    private byte structureType;
    private byte[] identifier = new byte[5];

    public VolumeStructure(byte[] buffer) {
        structureType = buffer[0];
        System.arraycopy(buffer, 1, identifier, 0, 5);
    }

    /**
     * 볼륨 구조 기술자의 식별자(5바이트)를 리턴
     */
    public byte[] getIdentifier() {
        return identifier;
    }

    /**
     * 이 볼륨 구조 기술자의 첫번째 바이트(구조 타입)를 리턴
     */
    public byte getStructureType() {
        return structureType;
    }
}
