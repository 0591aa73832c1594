package unnamed;

/**
 * Shared fields for list entries.
 */
public class ItemBase
{
    public Integer boxedValue;
    public int value;
    public String title;
}
