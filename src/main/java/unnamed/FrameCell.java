package unnamed;

public final class FrameCell {
    public int timestamp;
    public int duration;
    public int height;
    public int width;
    public byte kind;

    /**
     * Reads a 13-byte record from the shared offset: two 4-byte ints, two shorts sign-extended
     * into ints, then one byte. The offset ends 13 bytes further on.
     */
    public FrameCell(byte[] data, IntValue offset) {
        this.timestamp = NetworkClient.readInt(data, offset.value);
        offset.value += 4;
        this.duration = NetworkClient.readInt(data, offset.value);
        offset.value += 4;
        this.width = (short) NetworkClient.readShort(data, offset.value);
        offset.value += 2;
        this.height = (short) NetworkClient.readShort(data, offset.value);
        offset.value += 2;
        this.kind = data[offset.value++];
    }
}
