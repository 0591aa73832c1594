package unnamed;

public final class Tile {
	public short flags;
	public byte kind;
	public int column;
	public int row;
	
	public Tile(byte kind, int column, int row, int flags) {
		this.kind = kind;
		this.column = column;
		this.row = row;
		// Only the low 16 bits of flags are stored.
		this.flags = (short)flags;
	}
}
