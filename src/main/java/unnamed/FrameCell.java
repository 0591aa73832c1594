/*
 * Decodes one 13-byte record at the caller's offset and moves that offset past it, so repeated
 * calls read consecutive records.
 */
package unnamed;

public final class FrameCell {
    public int actorId;
    public int health;
    public int x;
    public int y;
    public byte kind;

    public FrameCell(byte[] data, IntValue offset) {
        this.actorId = NetworkClient.readInt(data, offset.value);
        offset.value += 4;
        this.health = NetworkClient.readInt(data, offset.value);
        offset.value += 4;
        // Y precedes x in the record; the short cast sign-extends each two-byte value.
        this.y = (short) NetworkClient.readShort(data, offset.value);
        offset.value += 2;
        this.x = (short) NetworkClient.readShort(data, offset.value);
        offset.value += 2;
        this.kind = data[offset.value++];
    }
}
