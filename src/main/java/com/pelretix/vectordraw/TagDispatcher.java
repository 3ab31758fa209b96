package com.pelretix.vectordraw;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Routes results to registered receivers by their tag. Results for a receiver
 * that is not registered yet are queued and delivered when it registers.
 */
public abstract class TagDispatcher<E extends ResultReceiver>
{
    /**
     * A result held until a receiver with a matching tag registers.
     */
    private static class PendingResult
    {
        public final AppTag tag;
        public final int code;
        public final Object value;

        public PendingResult(final AppTag tag_, final int code_, final Object value_)
        {
            tag = tag_;
            code = code_;
            value = value_;
        }
    }

    private ArrayList<E> items = new ArrayList<E>();
    private ArrayList<PendingResult> pending = new ArrayList<PendingResult>();

    /**
     * Delivers and removes every queued result matching the tag, in the order they were queued;
     * matches are removed before delivery so a receiver may change the list while handling one.
     */
    private void dispatchPending(final E item, final AppTag tag)
    {
        final ArrayList<PendingResult> matched = new ArrayList<PendingResult>();
        final Iterator<PendingResult> iter = pending.iterator();
        while (iter.hasNext())
        {
            final PendingResult p = iter.next();
            if (p.tag.matches(tag))
            {
                iter.remove();
                matched.add(p);
            }
        }
        for (final PendingResult p : matched)
            item.receiveResult(p.code, p.value);
    }

    /**
     * Returns the first registered item whose tag matches, or null for a null tag or no match.
     */
    public E findItem(final AppTag tag)
    {
        if (tag != null && items != null)
        {
            for (final E item : items)
            {
                if (tag.matches(tagOf(item)))
                    return item;
            }
        }

        return null;
    }

    public abstract AppTag tagOf(final E item);

    /**
     * A result with a null tag and no receiver is dropped rather than queued.
     */
    public void deliverOrQueue(final AppTag tag, final int code, final Object value)
    {
        final E item = findItem(tag);

        if (item != null) item.receiveResult(code, value);
        else if (tag != null) pending.add(new PendingResult(tag, code, value));
    }

    /**
     * Items with a null or invalid tag are never registered, so results for them stay queued. The
     * item is added before pending results are flushed to it.
     */
    public void register(final E item)
    {
        if (item != null)
        {
            final AppTag tag = tagOf(item);
            if (tag != null && tag.isValid())
            {
                items.add(item);
                dispatchPending(item, tag);
            }
        }
    }

    /**
     * Results arriving after this are queued again until the item registers anew.
     */
    public void unregister(final E item)
    {
        if (item != null)
            items.remove(item);
    }
}
