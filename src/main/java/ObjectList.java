/**
 * A growable list of objects: add appends, doubling the backing array when full (16, then 32, 64),
 * and removeAt shifts later items down one place, so indices after a removal change.
 */
public final class ObjectList
{
    // ---- Contents ----
    public int size;
    private Object[] items = new Object[16];

    public final void add(Object item)
    {
        if(size == items.length)
        {
            Object[] grown = new Object[size << 1];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = item;
    }

    public final Object get(int index)
    {
        return items[index];
    }

    public final void removeAt(int index)
    {
        size--;
        System.arraycopy(items, index + 1, items, index, size - index);
        // Clearing the freed last slot lets the removed object be collected.
        items[size] = null;
    }

    public final void clear()
    {
        while(size > 0)
        {
            items[--size] = null;
        }
    }
}
