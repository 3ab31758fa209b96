/*
 * Wraps an image that lives either at a file path or behind an Android content Uri. It gives the
 * drawing code one way to decode the image, read its size and orientation, find its MIME type and
 * stream it out as a Base64 data URI. Each method switches on sourceType and casts source to
 * match: a String for FileSystem, a Uri for AndroidURI. getBitmapInfo reads only the dimensions,
 * its BitmapInfo helpers turn them into a sample size, and decode takes that size. getPrefixedPath
 * writes the tagged text that fromPrefixedPath parses back.
 */
package com.pelretix.vectordraw.drawing;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.util.EnumParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Locale;

public class ImageSource {

	private final SourceType sourceType;
	
	/**
	 * A String path when sourceType is FileSystem and a Uri when it is AndroidURI; only the two
	 * private constructors set it, and every cast below relies on that pairing.
	 */
	private final Object source;
	
	/**
	 * The prefix is written in front of the serialised source so fromPrefixedPath can tell a path
	 * from a Uri.
	 */
	public static enum SourceType {
	    
	    FileSystem("[FS]"), 
	    AndroidURI("[URI]");
	    
	    public final String prefix;
	    
	    private SourceType(String prefix) {
	        this.prefix = prefix;
	    }
	}
	
	private ImageSource(String source) {
		
	    this.sourceType = SourceType.FileSystem;
		this.source = source;
	}
	
	private ImageSource(Uri source) {
		
	    this.sourceType = SourceType.AndroidURI;
		this.source = source;
	}
	
	/**
	 * Checks the FileSystem tag first, then the Uri tag, and treats text with neither as a path.
	 * For example "[FS]images/a.png" drops four characters and expands "images/a.png" through
	 * AppStorage, while text after "[URI]" goes to Uri.parse. The text must not be null.
	 */
	public static ImageSource fromPrefixedPath(String text) {
	    
	    if (text.startsWith(SourceType.FileSystem.prefix)) {
	        
	        String path = AppStorage.expandPath(
	                text.substring(SourceType.FileSystem.prefix.length()));
	        
	        return new ImageSource(path);
	    }
	    
	    if (text.startsWith(SourceType.AndroidURI.prefix)) {
	        
	        Uri uri = Uri.parse(
	                text.substring(SourceType.AndroidURI.prefix.length()));
	        
	        return new ImageSource(uri);
	    }
	    
	    // No prefix: treat it as a file path.
	    return new ImageSource(AppStorage.expandPath(text));
	}
	
	/**
	 * Runs BitmapFactory with the given options, either on the path or on a read-only descriptor
	 * opened through the content resolver. It returns null when opening or decoding fails.
	 * OutOfMemoryError is logged and rethrown, so the caller sees it instead of a silent null.
	 */
	private Bitmap decodeBitmap(final ObjectRegistry objectRegistry, Options options) {
	    
        switch (this.sourceType) {
        
            case AndroidURI:
            {
                Bitmap bitmap = null;
                ParcelFileDescriptor fd = null;
                
                try {
                    Context context = App.getContext();
                    
                    fd = context.getContentResolver().openFileDescriptor(
                            (Uri) this.source, "r");
                    
                    // A null descriptor means nothing is decoded and null is returned.
                    if (fd != null) {
                        bitmap = BitmapFactory.decodeFileDescriptor(
                                fd.getFileDescriptor(), null, options);
                    }
                }
                catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    throw e;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    
                    // Closed whether decoding worked or not, so a failed decode leaves no
                    // descriptor open.
                    if (fd != null) {
                        
                        try {
                            fd.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                
                return bitmap;
            }
            
            case FileSystem:
            {
                try {
                    // decodeFile returns null rather than throwing when the file can't be decoded
                    // into a bitmap.
                    return BitmapFactory.decodeFile((String)this.source, options);
                }
                catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    throw e;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        return null;
	}
	
	public static ImageSource fromUri(Uri source) {
	    return new ImageSource(source);
	}
	
	/**
	 * Files get their type from the extension alone. Uris ask the content resolver first and fall
	 * back to the extension of the Uri text. Any exception is logged and yields null, as does an
	 * extension MimeTypeMap doesn't know.
	 */
	private String getMimeType() {
	    
	    try {
    	    switch (this.sourceType) {
    	    
        	    case FileSystem:
        	    {
        	        MimeTypeMap typeMap = MimeTypeMap.getSingleton();
                    
                    String extension = EnumParser.getFileExtension((String)this.source);

                    // A fixed locale keeps lower-casing from varying with the device's default
                    // locale.
                    return typeMap.getMimeTypeFromExtension(
                            extension.toLowerCase(Locale.UK));
                }
        	    
        	    case AndroidURI:
        	    {
                    ContentResolver cr = App.getContext().getContentResolver();
                    
                    String mimeType = cr.getType((Uri)this.source);
                    
                    if (mimeType != null) {
                        return mimeType;
                    }
                    
                    MimeTypeMap typeMap = MimeTypeMap.getSingleton();

                    String extension = EnumParser.getFileExtension(((Uri)this.source)
                            .toString());

                    return typeMap.getMimeTypeFromExtension(
                            extension.toLowerCase(Locale.UK));
        	    }
    	    }
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	    }
	    
	    return null;
	}
	
	public static ImageSource fromFilePath(String source) {
	    return new ImageSource(source);
	}
	
	/**
	 * Matches only the same type and the same text: paths compare as strings and Uris by their
	 * toString form, so two Uri objects for one address match. other must not be null.
	 */
	public boolean isSameSource(ImageSource other) {
	    
	    if (this.sourceType != other.sourceType) {
	        return false;
	    }
	    
	    switch (this.sourceType) {
	    
    	    case FileSystem:
    	    {
    	        return ((String)this.source).equals((String)other.source);
    	    }

    	    
    	    case AndroidURI:
    	    {
    	        return ((Uri)this.source).toString().equals(
    	                ((Uri)other.source).toString());
    	    }
	    }
	    
	    return false;
	}
	
	/**
	 * Returns false with nothing written when the writer is null, the stream can't be opened or no
	 * MIME type is found. The stream is opened before the type lookup, so it is closed on that
	 * path too. After the header, an IOException from the writer propagates and leaves partial
	 * output, and the finally block still closes the stream.
	 */
	public boolean writeBase64DataUri(Writer writer)
	        throws IOException {
	    
	    if (writer == null) {
	        return false;
	    }
	    
	    InputStream input = null;
	    
	    try {
    	    switch (this.sourceType) {
    	    
        	    case FileSystem:
        	    {
        	        input = new FileInputStream((String)this.source);
        	        break;
        	    }
        	    
        	    case AndroidURI:
        	    {
                    ContentResolver cr = App.getContext().getContentResolver();
                    
        	        input = cr.openInputStream((Uri)this.source);
        	        
        	        break;
        	    }
    	    }
	    }
	    catch (Exception e) {
	        e.printStackTrace();
	        return false;
	    }
	    
	    if (input == null) {
	        return false;
	    }
	    
        String mimeType = getMimeType();
        
        if (mimeType == null) {
            
            if (input != null) {
                
                try {
                    input.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            return false;
        }
        
        try {
        
            writer.append("data:");
            writer.append(mimeType);
            writer.append(";base64,");
            
            // 114 is a multiple of 3, so each full chunk encodes with no padding and the chunks
            // can be joined. Each chunk is filled completely before encoding, so only the last
            // one can be short and carry '=' padding.
            byte[] data = new byte[114];
            
            int numBytes;
            
            while ((numBytes = EnumParser.readChunk(input, data)) > 0) {
                // With Base64.DEFAULT each full 114-byte chunk becomes two full 76-character
                // lines, each ending in a line break, so the wrapping stays even where chunks
                // join.
                String s = Base64.encodeToString(data, 0, numBytes, Base64.DEFAULT);
                writer.append(s);
            }
            
            return true;
        }
        finally {
        
            if (input != null) {
                
                try {
                    input.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
	}
	
	/**
	 * High quality asks for ARGB_8888 without dithering. Otherwise it asks for ARGB_4444, which
	 * halves memory per pixel, and dithers to soften the reduced colour depth. The sample size is
	 * passed through unchanged; BitmapFactory treats values below 1 as 1.
	 */
	@SuppressLint("NewApi")
	public Bitmap decode(final ObjectRegistry objectRegistry, 
	        int sampleSize, boolean highQuality) {
	    
        Options options = new Options();
        
        options.inPreferredConfig = (highQuality ? 
                Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444);
        
        options.inDither = !highQuality;                    
        
        // inPreferQualityOverSpeed exists only from API level 10, hence this check and the NewApi
        // suppression.
        if (Build.VERSION.SDK_INT >= 10) {
            options.inPreferQualityOverSpeed = true;
        }
        
        options.inSampleSize = sampleSize;
        
        return decodeBitmap(objectRegistry, options);
	}
	
	/**
	 * With inJustDecodeBounds set, BitmapFactory fills outWidth, outHeight and outMimeType without
	 * allocating pixels. BitmapInfo copies these along with the requested config, so
	 * getBytesPerPixel can estimate what a decode with the same quality flag would cost.
	 */
	public BitmapInfo getBitmapInfo(final ObjectRegistry objectRegistry, 
	        int sampleSize, boolean highQuality) {
	    
        if (sampleSize < 1) {
            sampleSize = 1;
        }
        
        Options options = new Options();
        
        options.inPreferredConfig = (highQuality ? 
                Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444);
                                            
        options.inJustDecodeBounds = true;
        
        options.inSampleSize = sampleSize;
        
        decodeBitmap(objectRegistry, options);
        
        return new BitmapInfo(options);
	}
	
    /**
     * config is the requested config, not one read from the image.
     */
    public static final class BitmapInfo {
        
        @SuppressWarnings("unused")
        private String mimeType;
        private Bitmap.Config config;
        private int width;
        private int height;
        @SuppressWarnings("unused")
        private int sampleSize;
        
        public BitmapInfo(Options options) {
            this.width = options.outWidth;
            this.height = options.outHeight;
            this.mimeType = options.outMimeType;
            this.config = options.inPreferredConfig;
            if (this.config == null) {
                this.config = Bitmap.Config.ARGB_8888;
            }
            this.sampleSize = options.inSampleSize;
        }
        
        /**
         * Halves both sides until either side is no longer above requiredSize or the factor
         * reaches 128, then steps back one level. For requiredSize 500 and a 2000 by 1500 image,
         * factor 2 gives 1000 by 750 and factor 4 gives 500 by 375. The loop stops there because
         * 500 is not above 500, so the result is 2. The largest possible result is 64.
         */
        public static int computeSampleSize(
                int requiredSize,
                int actualWidth,
                int actualHeight) {
            
            int roundedExpected = 1;
            
            while (actualWidth  > requiredSize && 
                   actualHeight > requiredSize && 
                   roundedExpected < 128) {
                
                roundedExpected *= 2;
                actualWidth /= 2;
                actualHeight /= 2;
            }
            
            // The largest factor that still keeps both sides above the required size.
            return Math.max(1, roundedExpected / 2);
        }

        /**
         * Any config not listed, including ARGB_8888, costs 4.
         */
        public long getBytesPerPixel() {
            
            if (this.config != null) {
                
                switch (this.config) {
                
                    case ALPHA_8:
                        return 1; // One byte per pixel.
                    
                    case RGB_565:
                    case ARGB_4444:
                        return 2; // Two bytes per pixel.
                }
            }
            
            return 4; // Four bytes per pixel.
        }
        
        public long getByteCount() {
        	return this.width * this.height * this.getBytesPerPixel();
        }
        
        public int getHeight() {
        	return this.height;
        }
        
        public int getWidth() {
        	return this.width;
        }
        
        /**
         * Doubles the sample size, halving both sides each time, until the estimate fits maxBytes
         * or the sample size reaches maxLevels. For a 4000 by 3000 image at 4 bytes per pixel with
         * a 16,000,000-byte limit, the first estimate is 48,000,000 bytes. At 2 the image is 2000
         * by 1500, or 12,000,000 bytes, so the result is 2. A maxLevels of 1 or less gives 1, and
         * results are powers of two, so a maxLevels of 5 can yield 8.
         */
        public int computeSampleSizeForMemory(long maxBytes, int maxLevels) {
            
            int sampleSize = 1;
            
            int resizedWidth = this.width;
            int resizedHeight = this.height;
            
            long bytesPerPixel = this.getBytesPerPixel();
            
            long byteCount = sampleSize * resizedWidth * resizedHeight * bytesPerPixel;
            
            while (byteCount > maxBytes && sampleSize < maxLevels) {
                
                sampleSize *= 2;
                resizedWidth /= 2;
                resizedHeight /= 2;
                
                byteCount = resizedWidth * resizedHeight * bytesPerPixel;
            }
            
            return Math.max(1, sampleSize);
        }
    }
	
	/**
	 * A result of -1 from either EnumParser helper means no value, and that case falls back to 0.
	 */
	public int getOrientation(ObjectRegistry objectRegistry) {
	    
	    switch (this.sourceType) {
	    
    	    case FileSystem:
    	    {
                int orientation = EnumParser.getExifRotation(
                        new File((String)this.source));
                
                if (orientation != -1) {
                    return orientation;
                }
                
                break;
    	    }
    	    
    	    case AndroidURI:
    	    {
    	        Uri uri = (Uri)this.source;
    	        
                int orientation = EnumParser.getImageOrientation(
                        App.getContext(), uri);
                
                if (orientation != -1) {
                    return orientation;
                }
                
                break;
    	    }
	    }
	    
        return 0;
	}
	
	public String getSourceText() {
	    return this.source.toString();
	}

    /**
     * Emits the tag followed by the compacted path or the Uri text. The last line runs only if the
     * stored object's class doesn't match its tag.
     */
    public String getPrefixedPath() {
        
        switch (this.sourceType) {
        
            case FileSystem:
            {
                if (this.source instanceof String) {
                    
                    String path = (String)this.source;
                    
                    return SourceType.FileSystem.prefix + AppStorage
                            .compactPath(path);
                }
                
                break;
            }
        
            case AndroidURI:
            {
                if (this.source instanceof Uri) {
                    
                    Uri uri = (Uri)this.source;
                    
                    return SourceType.AndroidURI.prefix + uri.toString();
                }
            
                break;
            }
        }
        
        return AppStorage.compactPath(this.source.toString());
    }
    
    /**
     * Same text as getSourceText with no type tag, so a path and a Uri with equal text get the
     * same key.
     */
    public String getSourceKey() {
        return source.toString();
    }
}
