/*
 * Holds an icon id, an integer value and a title for list items.
 */
package unnamed;

public class ItemBase
{
    public Integer iconId;
    public int value;
    public String title;
}
