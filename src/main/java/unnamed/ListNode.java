/*
 * Linked list node with a position, style and mark; both constructors start index at -1, and the
 * mark-only one leaves position, style and next unset.
 */
package unnamed;

public final class ListNode
{

    public int left;

    public int top;

    public ListNode next;

    public short style;

    public int index;

    public byte mark;

    public ListNode(int left, int top, short style, ListNode next)
    {
        index = -1;
        this.left = left;
        this.top = top;
        this.style = style;
        this.next = next;
    }

    public ListNode(int mark)
    {
        index = -1;
        this.mark = (byte)mark;
    }
}
