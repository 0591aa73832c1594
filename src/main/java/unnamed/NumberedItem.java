package unnamed;

public final class NumberedItem extends ItemBase
{
    public int number;
    public String label;
    public String hint;
    public boolean checked;
    public int level;

    /**
     * With compact true there is no space after the colon; otherwise one space follows it.
     */
    public final String format(boolean compact)
    {
        return compact ? this.title + ':' + this.label : this.title + ':' + ' ' + this.label;
    }

    public final void refreshLabel()
    {
        // Keeps label in step with value; call after value changes.
        this.label = Integer.toString(this.value);
    }
}
