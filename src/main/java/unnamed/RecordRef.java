package unnamed;

/**
 * Argument order differs from field order: storeIndex is passed last.
 */
public final class RecordRef {
	public short storeIndex;
	public byte kind;
	public int recordId;
	public int index;
	
	public RecordRef(byte kind, int recordId, int index, int storeIndex) {
		this.kind = kind;
		this.recordId = recordId;
		this.index = index;
		// Only the low 16 bits of storeIndex are stored.
		this.storeIndex = (short)storeIndex;
	}
}
