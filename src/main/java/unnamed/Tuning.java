package unnamed;

/**
 * Holds two nullable counts plus a level and a mode.
 */
public final class Tuning {
    public Integer count;
    public Integer limit;
    public short level;
    public byte mode;
}
