package com.pelretix.vectordraw.util;

/**
 * A class that can return a distinct object instance with the same values as this object, and that can
 * be marked frozen.
 *
 * The default implementations of equals and hash code compare only the frozen flag.
 */
public abstract class Copyable {

    /**
     * Only ever set to true here. copy() is what yields an unfrozen instance.
     */
    private boolean frozen = false;

    /**
     * Create a copy of this object, with the isFrozen() method returning false.
     */
    public abstract Object copy();

    public boolean isFrozen() {
        return frozen;
    }

    /**
     * Returns a copy of this object if it is frozen, otherwise this instance.
     */
    public Object snapshot() {
        // A caller that needs a modifiable instance gets a copy when this one is frozen.
        if(isFrozen())
            return copy();
        return this;
    }

    /**
     * Freeze this instance, returning the current instance with isFrozen() returning true.
     */
    public Object freeze() {
        frozen = true;
        return this;
    }

    /**
     * Freeze the item passed as long as it is Copyable, otherwise return null.
     */
    public static <T> T toFrozen(T ob) {
        // Non-Copyable input, including null, returns null rather than the input.
        if (ob instanceof Copyable) {
            ((Copyable) ob).frozen = true;
            return ob;
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null)
            return false;
        if(this == obj)
            return true;
        if(!(obj instanceof Copyable))
            return false;
        Copyable c = (Copyable) obj;
        // Copyables of any two classes compare equal when their frozen flags match.
        return Equality.booleansEqual(frozen,  c.frozen);
    }

    @Override
    public int hashCode() {
        int result = HashUtil.seed();
        // Freezing changes the hash, from 527 to 528, so freeze an instance before using it as a
        // hash key.
        boolean localFrozen = frozen;
        result = HashUtil.combine(result, HashUtil.hashBoolean(localFrozen));
        return result;
    }
}
