/*
 * Represents one icon of a set: its codepoint, name, aliases, outline and advance width, plus the
 * manager that owns it. read parses one record from a pak stream, and the manager then registers
 * the result. Equality and hashing combine the owning manager with the codepoint, while ordering
 * uses the codepoint only. Drawing and path building are handed to the wrapped IconShape.
 */
package com.pelretix.vectordraw.icon;

import android.graphics.Path;

import com.pelretix.vectordraw.util.EnumParser;
import com.pelretix.vectordraw.util.Equality;
import com.pelretix.vectordraw.util.HashUtil;
import com.pelretix.vectordraw.shape.VectorPath;

import java.io.DataInputStream;
import java.io.IOException;

public class IconEntry implements Comparable<IconEntry> {
    final int codepoint;
    final String name;
    final String[] aliases;
    final IconShape shape;
    final float width;
    final ShapeIconManager manager;

    public IconEntry(ShapeIconManager manager, int codepoint, String name, String[] aliases, IconShape shape, float width) {
        this.manager = manager;
        this.codepoint = codepoint;
        this.name = name;
        this.aliases = aliases;
        this.shape = shape;
        this.width = width;
    }

    /**
     * Record layout is a UTF name, an int alias count, the aliases, the shape, then a float width.
     * With a shared string table each alias is an int index into strings; without one, each alias
     * is stored inline as UTF.
     */
    public static IconEntry read(ShapeIconManager manager, DataInputStream input, int codepoint, String[] strings) throws IOException {
        String name = input.readUTF();
        int aliasCount = input.readInt();
        String[] aliases = new String[aliasCount];
        if (strings == null) {
            for (int i = 0; i < aliasCount; i++) {
                aliases[i] = input.readUTF();
            }
        } else {
            for (int i = 0; i < aliasCount; i++) {
                int sysIndex = input.readInt();
                aliases[i] = strings[sysIndex];
            }
        }
        IconShape shape = IconShape.read(input);
        float width = input.readFloat();
        IconEntry result = new IconEntry(manager, codepoint, name, aliases, shape, width);

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IconEntry)) return false;
        IconEntry other = (IconEntry)o;
        return Equality.objectsEqual(manager, other.manager) && Equality.longsEqual(codepoint, other.codepoint);
    }

    public Path toPath(Path path) {
        path = shape.toPath(path);
        return path;
    }

    @Override
    public int compareTo(IconEntry other) {
        // Sorts by codepoint alone; the owning manager plays no part in the order.
        return EnumParser.compareInts(codepoint, other.codepoint);
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals compares, so entries that are equal produce the
        // same hash.
        int hc = HashUtil.seed();
        hc = HashUtil.combine(hc, HashUtil.hashObject(manager));
        HashUtil.hashInt(codepoint);
        hc = HashUtil.combine(hc, codepoint);
        return hc;
    }

    public float getWidth() {
        return width;
    }

    public int getCodepoint() {
        return codepoint;
    }

    public String getName() {
        return name;
    }

    public void drawTo(VectorPath dest) {
        shape.copyInto(dest);
    }

    public ShapeIconManager.IconSet getIconSet() {
        // Asks the owning manager, so the set is whichever one the reading manager belongs to.
        return manager.getIconSet();
    }

    public String getDisplayName() {
        // Joins the name and aliases with commas; name home with alias house gives "home, house",
        // and with no aliases just the name.
        StringBuilder sb = new StringBuilder();
        sb.append(name);
        if (aliases.length > 0) {
            for (int i = 0; i < aliases.length; i++) {
                sb.append(", ");
                sb.append(aliases[i]);
            }
        }
        return sb.toString();
    }

    public String[] getAliases() {
        return aliases;
    }
}
