/*
 * Reads one frame record at offset and advances offset past it: a wrapped text, a 2-byte primary
 * id, a kind byte, a 2-byte secondary id, a 4-byte part count, then that many FrameCell records
 * read in turn.
 */
package unnamed;

public final class Frame
{

    public Integer primaryId;

    public Integer secondaryId;

    public String texts[];

    public byte kind;

    public FrameCell parts[];

    public Frame(byte data[], IntValue offset)
    {
        texts = MainCanvas.instance.wrapText(NetworkClient.readString(data, offset), null, -1, null);
        int primary = NetworkClient.readShort(data, offset.value);
        offset.value += 2;
        // 0xffff marks an absent id, left null.
        if(primary != 0xffff)
            primaryId = new Integer(primary);
        kind = data[offset.value++];
        int secondary = NetworkClient.readShort(data, offset.value);
        offset.value += 2;
        if(secondary != 0xffff)
            secondaryId = new Integer(secondary);
        int len = NetworkClient.readInt(data, offset.value);
        offset.value += 4;
        parts = new FrameCell[len];
        for(int i = 0; i < len; i++)
            parts[i] = new FrameCell(data, offset);

    }
}
