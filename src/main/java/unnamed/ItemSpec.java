/*
 * Holds one item's texts and flags, three numbered option arrays and two point counters. The find
 * methods return the first option whose number equals the id, the get methods return by position,
 * and the count methods report array lengths. All of them treat a null array as empty, giving null
 * or 0.
 */
package unnamed;

public final class ItemSpec extends ItemBase
{

    public String name;

    public String subtitle;

    public byte flags;

    public String labels[];

    public String hints[];

    public NumberedItem primaryOptions[];

    public NumberedItem secondaryOptions[];

    public NumberedItem options[];

    public int primaryPoints;

    public int optionPoints;

    public ItemSpec()
    {
    }

    public final NumberedItem findPrimary(int selectId)
    {
        if(primaryOptions != null)
        {
            for(int i = 0; i < primaryOptions.length; i++)
            {
                NumberedItem item = primaryOptions[i];
                if(item.number == selectId)
                    return item;
            }

        }
        return null;
    }

    public final NumberedItem findSecondary(int selectId)
    {
        if(secondaryOptions != null)
        {
            for(int i = 0; i < secondaryOptions.length; i++)
            {
                NumberedItem item = secondaryOptions[i];
                if(item.number == selectId)
                    return item;
            }

        }
        return null;
    }

    public final NumberedItem findOption(int selectId)
    {
        if(options != null)
        {
            for(int i = 0; i < options.length; i++)
            {
                NumberedItem item = options[i];
                if(item.number == selectId)
                    return item;
            }

        }
        return null;
    }

    public final NumberedItem getPrimary(int index)
    {
        // A negative or out-of-range index gives null instead of an exception.
        if(primaryOptions != null && index >= 0 && index < primaryOptions.length)
            return primaryOptions[index];
        else
            return null;
    }

    public final NumberedItem getOption(int index)
    {
        if(options != null && index >= 0 && index < options.length)
            return options[index];
        else
            return null;
    }

    public final int countPrimary()
    {
        return primaryOptions == null ? 0 : primaryOptions.length;
    }

    public final int countSecondary()
    {
        return secondaryOptions == null ? 0 : secondaryOptions.length;
    }

    public final int countOptions()
    {
        return options == null ? 0 : options.length;
    }

    /**
     * Takes one point from optionPoints for each checked option, skipping null slots; the checked
     * flags stay set, so a second call subtracts again.
     */
    public final void clearPending()
    {
        if(options != null)
        {
            for(int i = 0; i < options.length; i++)
                if(options[i] != null && options[i].checked)
                    optionPoints--;

        }
    }

    /**
     * Clears the hint on each option, skipping null slots; the points and checked flags are left
     * as they are.
     */
    public final void resetOptions()
    {
        if(options != null)
        {
            for(int i = 0; i < options.length; i++)
                if(options[i] != null)
                    options[i].hint = null;

        }
    }
}
