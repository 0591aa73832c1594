/*
 * Mutable box around one int that callers can pass and change in place.
 */
package unnamed;

public final class IntValue
{
    public int value;

    public IntValue(int value)
    {
        this.value = value;
    }
}
