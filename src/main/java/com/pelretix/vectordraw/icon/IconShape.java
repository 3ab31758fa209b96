/*
 * Wraps a VectorPath read from an icon pak so it can become an Android Path or be copied into
 * another VectorPath.
 */
package com.pelretix.vectordraw.icon;

import android.graphics.Path;

import com.pelretix.vectordraw.shape.VectorPath;

import java.io.DataInputStream;
import java.io.IOException;

public class IconShape
{
    VectorPath shape;

    private IconShape()
    {
    }

    public static IconShape read(DataInputStream input) throws IOException {
        VectorPath spath = VectorPath.read(input);
        // When the stream yields no outline, the result is null rather than an empty shape.
        if (spath == null) return null;

        IconShape result = new IconShape();
        result.shape = spath;
        return result;
    }

    public Path toPath(Path path) {
        // A null argument gets a fresh Path, so callers may pass one in to reuse it.
        if (path == null) path = new Path();
        shape.toAndroidPath(path);
        return path;
    }

    public void copyInto(VectorPath dest) {
        dest.copyFrom(shape);
    }

}
