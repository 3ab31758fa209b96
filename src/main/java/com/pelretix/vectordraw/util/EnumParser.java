/*
 * Collects static helpers for files, images, streams and text input. It covers filename and
 * extension parsing, bitmap header probing and sampled decoding, and image rotation lookup. It
 * also provides enum parsing, quiet closing, a filename input filter and readable byte sizes. The
 * image probes decode with inJustDecodeBounds, so only the header is read, and then judge the
 * result from outWidth, outHeight and outMimeType. Most failures are swallowed and turned into a
 * fallback such as false, -1, an empty string or a default value.
 */
package com.pelretix.vectordraw.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

import com.pelretix.vectordraw.App;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class EnumParser {
    /**
     * Characters that are unsafe in file names; suited as the unallowedChars argument of
     * setFilenameFilter.
     */
    public static final char[] INVALID_FILENAME_CHARS = { '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<',
            '>', '|', '\"', ':' };

    /**
     * Quietly calls setBitmap(null) on canvas; skipped on api <= 10.
     *
     */
    public static void releaseCanvas(Canvas c) {
        if(Build.VERSION.SDK_INT <= 10 || c == null)
            return;
        c.setBitmap(null);
    }

    /**
     * Reads until data is full or the stream ends, so only the last chunk of a stream can be
     * short. Returns the number of bytes read.
     */
    public static int readChunk(InputStream input, byte[] data) throws IOException {
        int total = 0;
        int n;
        // The loop ends when the array is full or when read returns 0 or -1. With a 10-byte array
        // and reads of 4, 4 and -1, it returns 8; at end of stream it returns 0.
        while (total < data.length
                && (n = input.read(data, total, data.length - total)) > 0) {
            total += n;
        }
        return total;
    }

    public static void closeQuietly(Closeable c) {
        if(c == null)
            return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get an enum value or a default value
     *
     * @param name
     * @return the value
     */
    public static <E extends Enum<E>> E enumValueOr(String name, E defaultValue, Class<E> type) {
        try {

            // A null name would make Enum.valueOf throw, so it is answered directly with the
            // default.
            if (name == null) {
                return defaultValue;
            }

            // An unknown name throws IllegalArgumentException, which the catch turns into the
            // default.
            return Enum.valueOf(type, name);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }

    public static boolean isDecodableFile(String path) {
        if (path == null)
            return false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded and no pixels are allocated; the decoder leaves -1 sizes and
        // a null mime type when the file is not a readable image.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeFile(path, options);
            return !(options.outHeight == -1 || options.outWidth == -1 || options.outMimeType == null);
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isDecodableUri(Uri uri) {
        if (uri == null)
            return false;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        ParcelFileDescriptor parcelFileDescriptor = null;

        try {
            // openFileDescriptor may return null; the resulting NullPointerException is caught and
            // yields false.
            parcelFileDescriptor = App.getContext().getContentResolver().openFileDescriptor(uri, "r");
            BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);

            return !(options.outHeight == -1 || options.outWidth == -1 || options.outMimeType == null);

        } catch (Throwable e) {
            return false;
        } finally {
            // The descriptor is closed on every path, including a successful return.
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        // The sample size stays 1 unless the image exceeds the requested size in at least one
        // dimension.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height;
            final int halfWidth = width;

            // The ratio of the shorter side is used and rounded. A 4000x3000 image requested at
            // 1000x1000 takes 3000/1000 = 3.
            if (halfWidth > halfHeight) {
                inSampleSize = Math.round((float) halfHeight / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) halfWidth / (float) reqWidth);
            }
        }

        return inSampleSize;
    }

    public static int compareInts(int x, int y) {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }

    /**
     * Decodes in two passes: first the bounds only, to compute inSampleSize, then the real bitmap
     * at that reduced size.
     */
    public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static String getFileExtension(String absolutePath) {

        // The path must be non-null, since lastIndexOf is called on it directly.
        int p = absolutePath.lastIndexOf('.');
        if (p == -1)
            return "";
        int s = absolutePath.lastIndexOf(File.separatorChar);

        // A dot in a directory name does not count: for "/a.b/c" the dot at 3 lies before the
        // separator at 4, so the result is "". For "x.tar.gz" the result is "gz".
        if (s != -1 && p <= s)
            return "";
        return absolutePath.substring(p + 1, absolutePath.length());

    }

    public static String getFileNameWithoutExtension(String absolutePathOrName) {
        if (absolutePathOrName == null)
            return "";
        String fileName = absolutePathOrName;
        int s = fileName.lastIndexOf(File.separatorChar);
        if (s != -1)
            fileName = fileName.substring(s + 1);

        // Only the last extension is removed, so "dir/a.b.png" gives "a.b".
        return stripExtension(fileName);
    }

    public static String getFileName(String absolutePathOrName) {
        if (absolutePathOrName == null)
            return "";
        String fileName = absolutePathOrName;
        int s = fileName.lastIndexOf(File.separatorChar);
        if (s != -1)
            fileName = fileName.substring(s + 1);
        return fileName;
    }

    public static int getImageOrientation(Context context, Uri imageUri) {
        Cursor cursor = null;
        try {
            // Queries the MediaStore orientation column for this one image; the result is -1 when
            // there is no cursor, when there is not exactly one row, or on any exception.
            cursor = context.getContentResolver().query(imageUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
            if (cursor == null) {
                return -1;
            }

            if (cursor.getCount() != 1) {
                return -1;
            }

            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            // Cursor is Closeable, so the shared quiet close releases it on every path.
            closeQuietly(cursor);
        }
    }

    public static int getExifRotation(File file) {

        ExifInterface exif = null;
        try {
            exif = new ExifInterface(file.toString());
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        // An absent tag reads as -1; normal orientation and the flip values also end as -1 below,
        // so only 90, 180 and 270 are reported.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        }

        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        }

        if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }

        return -1;
    }

    public static String stripExtension(String filename) {
        if (filename == null)
            return "";

        int p = filename.lastIndexOf('.');
        if (p == -1)
            return filename;
        // The dot is treated as an extension only when it follows the last separator: "dir.x/name"
        // keeps the whole string and "dir/name.txt" gives "dir/name".
        int s = filename.lastIndexOf(File.separatorChar);
        if (s == -1)
            return filename.substring(0, p);
        if (p > s)
            return filename.substring(0, p);
        return filename;
    }

    // installs a filter dropping the given chars, plus a length limit
    public static void setFilenameFilter(EditText filenameView, int maxLength, final char[] unallowedChars) {
        if (filenameView == null)
            return;

        // Filters run in array order, so disallowed characters are removed before the length limit
        // is applied.
        filenameView.setFilters(
                new InputFilter[] { new InputFilter() {
                    /**
                     *
                     * Removes disallowed chars,
                     */
                    private StringBuilder buffer = null;

                    private boolean isAllowed(char c) {
                        for (int i = 0; i < unallowedChars.length; i++) {
                            if (c == unallowedChars[i])
                                return false;
                        }
                        return true;
                    }

                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                            int dend) {

                        if (buffer == null) {
                            buffer = new StringBuilder(end - start);
                        } else {
                            buffer.setLength(0);
                        }

                        boolean allValid = true;
                        for (int i = start; i < end; i++) {

                            char currentChar = source.charAt(i);

                            if (isAllowed(currentChar))
                                buffer.append(currentChar);
                            else
                                allValid = false;
                        }
                        // Returning null tells the framework to accept the inserted text
                        // unchanged.
                        if (allValid)
                            return null;

                        // Force consistency when the source has spans on this
                        // character
                        if (source instanceof Spanned) {
                            // Spans from the source are carried over to the filtered text, so
                            // styled input keeps its spans.
                            SpannableString sp = new SpannableString(buffer);
                            TextUtils.copySpansFrom((Spanned) source, start, buffer.length(), null, sp, 0);
                            return sp;
                        } else {
                            return buffer;
                        }

                    }

                }, new InputFilter.LengthFilter(maxLength) });
    }

    @SuppressLint("DefaultLocale")
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        // The exponent is the floor of log base unit. For 1536 bytes with si false, exp = 1,
        // giving "1.5 KiB"; for 1500 bytes with si true, the result is "1.5 kB". Values below the
        // unit stay in plain bytes, such as "512 B".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // Uses the default locale, so the decimal separator follows the device settings.
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

}
