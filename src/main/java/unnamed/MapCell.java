package unnamed;

/**
 * Holds a map cell's background and foreground image ids (null for none), its level and its path mark.
 */
public final class MapCell {
    /**
     * Boxed so that null can stand for no image.
     */
    public Integer backgroundId;
    public Integer foregroundId;
    public short level;
    public byte pathMark;
}
