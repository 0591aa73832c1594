/*
 * Item record on top of ItemBase with level, attributes, labels and a count; setValue stores a
 * number together with its decimal text.
 */
package unnamed;

public final class ItemEntry extends ItemBase {
	public static final byte[] LEVEL_CODES = { 11, 14, 13, 9, 10 };
	public byte level;
	public NumberedItem[] attributes;
	public String[] labels;
	public int value2;
	public String text;
	public int count;
	
	public final void setValue(int newValue) {
		value2 = newValue;
		text = String.valueOf(newValue);
	}
}
