/*
 * Makes square icon bitmaps of a given pixel size. create asks findGlyph for a drawn glyph and
 * renders it, otherwise it loads a drawable resource. Since findGlyph returns null for every type,
 * create always takes the resource path. smallSize and largeSize give two standard sizes in
 * pixels.
 */
package com.pelretix.vectordraw.icon2;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.R;
import com.pelretix.vectordraw.util.EnumParser;
import com.pelretix.vectordraw.DisplayUtil;

public class IconFactory {
    public enum IconType {
        File,
        FileDenied,
        Directory,
        DirectoryDenied,
        DirectoryUp,
        Bold,
        Italic,
        Underline,
        LeftAllign,
        CentreAllign,
        RightAllign,
        Plus,
        Spinning
    }

    public static Bitmap create(int size, IconType type) {
        Glyph glyph = findGlyph(type);
        if (glyph != null) {
            return render(size, glyph);
        } else {
            return loadBitmap(size, type);
        }
    }

    /**
     * Types with no case, such as Bold, Italic, Underline and the three alignments, fall back to
     * the placeholder drawable.
     */
    public static Bitmap loadBitmap(int size, IconType type) {
        int resId;
        switch (type) {
            case File:
                resId = R.drawable.icon_file;
                break;
            case FileDenied:
                resId = R.drawable.icon_file_denied;
                break;
            case Directory:
                resId = R.drawable.icon_directory;
                break;
            case DirectoryDenied:
                resId = R.drawable.icon_directory_denied;
                break;
            case DirectoryUp:
                resId = R.drawable.icon_directory_up;
                break;
            case Plus:
                resId = R.drawable.icon_plus;
                break;
            case Spinning:
                resId = R.drawable.icon_spinning;
                break;
            default:
                resId = R.drawable.icon_placeholder;
                break;
        }
        // The decoder is asked for size by size but can return a different width, hence the
        // rescale below.
        Bitmap raw = EnumParser.decodeSampledResource(
                App.getContext().getResources(), resId,
                size, size);
        // Only the width is compared, so a result of the right width but another height is
        // returned unchanged.
        if (raw.getWidth() != size) {
            return Bitmap.createScaledBitmap(raw, size, size, true);
        }
        return raw;
    }

    public static int smallSize() {
        // 32 dp converted to pixels and truncated to int.
        return (int) DisplayUtil.dpToPixels(32.0f);
    }

    public static int largeSize() {
        return (int) DisplayUtil.dpToPixels(48.0f);
    }

    public static Glyph findGlyph(IconType type) {
        return null;
    }

    public static Bitmap render(int size, Glyph glyph) {
        // A new ARGB_8888 bitmap starts fully transparent, so a null glyph gives an empty icon.
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        if (glyph != null) {
            Canvas c = new Canvas(result);
            // The glyph is sized to the whole bitmap before drawing.
            glyph.setSize(size, size);
            glyph.draw(c);
        }
        return result;
    }
}
