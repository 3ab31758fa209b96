/*
 * Gives each requester a tag string and an int id, and writes both to a Bundle under keys built
 * from a caller-supplied prefix so they can be read back later. The one-argument constructor draws
 * a fresh id from a process-wide counter, while the two-argument one keeps a restored id.
 * saveToBundle and fromBundle use the same key names, and fromBundle chooses the subclass by which
 * key set is present.
 */
package com.pelretix.vectordraw;

import android.os.Bundle;

/**
 * Identifies a requester by tag and id, so that results can be routed back to it
 * after its state has been saved to and restored from a Bundle.
 */
public abstract class AppTag
{
    /**
     * Guards nextId so that two threads constructing tags at the same time do not get the same id.
     */
    private final static Object idLock = new Object();
    private static int nextId = 0;

    private final String tag;
    private final int id;

    public AppTag(final String tag_)
    {
        App.check(tag_ != null);
        tag = tag_;
        id = allocateId();
    }

    /**
     * Used when restoring, so that matches() still pairs the rebuilt object with results recorded
     * under the saved tag and id.
     */
    public AppTag(final String tag_, final int id_)
    {
        App.check(tag_ != null);
        tag = tag_;
        id = id_;
    }

    public final static int getRequestCode(final String prefix, final Bundle state)
    {
        // Bundle.getInt returns 0 for an absent key, so a missing code and a null bundle both give
        // 0.
        if (state != null)
            return state.getInt(prefix + "Tag.RequestCode");
        else
            return 0;
    }

    public final static AppTag fromBundle(final String prefix, final Bundle state)
    {
        if (state != null)
        {
            // Activity keys are checked first; the dialog keys are read only when no activity tag
            // was saved under this prefix.
            final String activityTag = state.getString(prefix + "Tag.AppActivity.TAG");
            final int activityId = state.getInt(prefix + "Tag.AppActivity.ID");
            if (activityTag != null)
                return new AppActivity.ActivityRequest(activityTag, activityId);

            final String dialogTag = state.getString(prefix + "Tag.AppDialog.TAG");
            final int dialogId = state.getInt(prefix + "Tag.AppDialog.ID");
            if (dialogTag != null)
                return new BaseDialogFragment.DialogState(dialogTag, dialogId);
        }

        return null;
    }

    private static int allocateId()
    {
        synchronized(idLock)
        {
            return nextId++;
        }
    }

    public abstract androidx.fragment.app.FragmentManager createFragment();
    public final void putRequestCode(final String prefix, final int code, final Bundle out)
    {
        if (out != null && isValid())
        {
            // The tag and id go in under the same prefix as the code, so one bundle holds all that
            // fromBundle and getRequestCode need.
            saveToBundle(prefix, out);
            out.putInt(prefix + "Tag.RequestCode", code);
        }
    }

    public final void saveToBundle(final String prefix, final Bundle out)
    {
        if (out != null && isValid())
        {
            // Only these two subclasses are written; any other subclass leaves the bundle
            // unchanged.
            if (this instanceof AppActivity.ActivityRequest)
            {
                out.putString(prefix + "Tag.AppActivity.TAG", tag);
                out.putInt(prefix + "Tag.AppActivity.ID", id);
            }
            else if (this instanceof BaseDialogFragment.DialogState)
            {
                out.putString(prefix + "Tag.AppDialog.TAG", tag);
                out.putInt(prefix + "Tag.AppDialog.ID", id);
            }
        }
    }

    public abstract void deliverResult(int requestCode, Object value);
    public boolean isValid()
    {
        return tag != null;
    }

    public boolean matches(final AppTag other)
    {
        // Both the tag text and the id must be equal, e.g. tag "Save" with id 3 matches "Save" 3
        // but not "Save" 4.
        return tag.equals(other.tag) && id == other.id;
    }

    @Override
    public String toString()
    {
        return tag + " - " + id;
    }
}
