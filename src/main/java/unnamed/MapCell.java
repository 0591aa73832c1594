package unnamed;

/**
 * Holds two nullable counts plus a level and a mode.
 */
public final class MapCell {
    public Integer count;
    public Integer limit;
    public short level;
    public byte mode;
}
