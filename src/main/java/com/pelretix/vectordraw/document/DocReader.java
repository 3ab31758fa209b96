/*
 * Reads a drawing archive, a zip whose named entries hold JSON metadata, serialized pictures and
 * one markup file per page. open must run before any read method, since each one goes through the
 * archive field, and close drops it again. readDocument takes the page count and writer version
 * from document.txt and feeds assets/pictures.txt into the registry's picture cache. It then
 * parses drawings/0.draw, drawings/1.draw and so on through XmlDocumentReader, and finally
 * finishes the cache and the pages. readManifest, readRestoreFilePath and readThumbnail each read
 * one further entry on their own, and each read calls findEntry before openStream or openReader.
 */
package com.pelretix.vectordraw.document;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TimeFormatException;

import com.pelretix.vectordraw.file.ZipFileReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class DocReader  {
    /**
     * Null until open; close resets it to null, so a second close does nothing.
     */
    private ZipFileReader archive = null;
    /**
     * Reused by parsePicture for every picture string, so only one parsed picture is live at a
     * time.
     */
    private StringScanner picture = new StringScanner();


    public DocReader() {
    }


    public void close() throws IOException {
        if( archive!=null ) {
            archive.close();
            archive = null;
        }
    }

    public void open( File filePath ) throws IOException {
        archive = new ZipFileReader();
        archive.open( filePath );
    }

    /**
     * Returns null when the archive was written with a writer version above 19, the value
     * DocWriter stores. With no document.txt both counters stay -1, so the version check passes,
     * the page loop runs zero times and a document with only its pictures loaded is returned.
     */
    public com.pelretix.vectordraw.drawing.Document readDocument() throws IOException {
        String json;
        int createdWithVersion = -1;
        int numDrawings=-1;

        if( archive.findEntry( "document.txt" ) ){
            StringBuilder contents = new StringBuilder();
            InputStream reader=null;
            BufferedReader bufReader=null;

            try {
                reader = archive.openStream();
                // Lines are appended without their breaks; JSON written with toString(2) still
                // parses this way because its line breaks fall only between tokens.
                bufReader = new BufferedReader(new InputStreamReader( reader, "UTF-8"));
                String str = bufReader.readLine();
                while( str!=null ) {
                    contents.append( str );
                    str = bufReader.readLine();
                }
            } finally {
                com.pelretix.vectordraw.util.EnumParser.closeQuietly( reader );
                com.pelretix.vectordraw.util.EnumParser.closeQuietly( bufReader );
            }

            json = contents.toString();
            try {
                JSONObject meta = new JSONObject( json );
                numDrawings = meta.getInt( "NumDrawings" );
                createdWithVersion = meta.getInt( "WriterVersion" );
            } catch( JSONException e ) {
                // A malformed or incomplete document.txt is only printed, and fields read before
                // the failure keep their values; for example NumDrawings 3 with no WriterVersion
                // leaves the version at -1 and still loads three pages.
                e.printStackTrace();
            }
        }
        // written by a newer file format than this reader supports
        if( createdWithVersion > 19 ) {
            com.pelretix.vectordraw.App.showMessage("Please update, drawing was created in newer version", true );
            return null;
        }

        com.pelretix.vectordraw.drawing.Document doc = new com.pelretix.vectordraw.drawing.Document();
        com.pelretix.vectordraw.drawing.ObjectRegistry oCreator = doc.getSettings();

        // Pictures are loaded before any page is parsed, and loadAll runs only after every page
        // has been read.
        loadPictures( oCreator.getBinding() );

        for( int i = 0; i < numDrawings; i++ ) {
            String filePathDrawing = "drawings/" + i + ".draw";
            // The first missing index ends the loop, so with NumDrawings 3 and only
            // drawings/0.draw present, a single page is added.
            if( archive.findEntry( filePathDrawing ) ) {

                XmlDocumentReader docReader = new XmlDocumentReader( archive.openReader() );
                // Each page parser gets the version from document.txt, or -1 when that entry was
                // absent.
                docReader.setVersion( createdWithVersion );

                com.pelretix.vectordraw.drawing.Page drawing = docReader.readDrawing2( oCreator );

                doc.addPage( drawing );
            } else
                break;
        }
        //
        // finish loading pictures
        //
        oCreator.getBinding().loadAll();

        doc.updatePages();
        return doc;
    }

    /**
     * Returns null when the entry is missing, a time fails to parse, or MajorVersion or
     * MinorVersion is absent; an absent EmbedThumbnail defaults to 1. Any other throwable, such as
     * an IOException from the stream, is rethrown unchecked through sneakyThrow even though the
     * method declares none.
     */
    public DrawingDocument.DocumentHeader readManifest() {
        try {
            DrawingDocument.DocumentHeader manifest2=null;
            if( archive.findEntry( "manifest.txt" ) ){

                StringBuilder contents = new StringBuilder();

                InputStream reader=null;
                BufferedReader bufReader=null;
                try {
                    reader = archive.openStream();
                    bufReader = new BufferedReader(new InputStreamReader( reader, "UTF-8"));
                    String str = bufReader.readLine();
                    while( str!=null ) {
                        contents.append( str );
                        str = bufReader.readLine();
                    }
                } finally {
                    try {
                        if( bufReader != null )
                            bufReader.close();
                        if( reader != null )
                            reader.close();
                    } catch( IOException e ) {
                        //
                        // failed to close
                        //
                        throw e;
                    }
                }
                bufReader.close();

                String json = contents.toString();
                try {
                    JSONObject meta = new JSONObject( json );
                    manifest2 = new DrawingDocument.DocumentHeader();

                    try {
                        manifest2.created.parse( meta.getString("TimeCreated"));
                        manifest2.created.normalize( false );
                    } catch( TimeFormatException e ) {
                        e.printStackTrace();
                        manifest2=null;
                        return manifest2;
                    }
                    try {
                        manifest2.modified.parse( meta.getString( "TimeModified"));
                        manifest2.modified.normalize( false );
                    } catch( TimeFormatException e ) {
                        e.printStackTrace();
                        manifest2=null;
                        return manifest2;
                    }
                    manifest2.majorVersion = meta.getInt("MajorVersion");
                    manifest2.minorVersion = meta.getInt("MinorVersion");
                    try {
                        manifest2.embedThumbnail = meta.getInt("EmbedThumbnail");
                    } catch( JSONException e ) {
                        manifest2.embedThumbnail = 1;
                    }
                } catch( JSONException e ) {
                    e.printStackTrace();
                    manifest2=null;
                }
            }
            return manifest2;
        } catch( Throwable t ) {
            // The generic type is inferred as an unchecked one, so the compiler accepts rethrowing
            // a checked Throwable here; the leading throw lets the compiler see that the method
            // ends.
            throw sneakyThrow( t );
        }
    }

    /**
     * Returns null when the entry is missing, empty, a single space (what DocWriter writes for a
     * null path), names a directory, or names a file whose parent directory is absent or does not
     * exist.
     */
    public File readRestoreFilePath() {
        try {
            File f=null;
            if( archive.findEntry("restoreFilePath.txt" ) ) {
                StringBuilder contents = new StringBuilder();

                InputStream reader=null;
                String str=null;
                try {
                    reader = archive.openStream();
                    // Each byte read becomes one char, so the path text is taken byte by byte with
                    // no charset decoding.
                    int ch = reader.read();
                    while( ch != -1 ) {
                        contents.append( (char)ch );
                        ch = reader.read();
                    }
                    str = contents.toString();
                } catch( IOException e ) {
                    // A read failure leaves str null, which makes the method return null below.
                    e.printStackTrace();
                } finally {
                    if( reader != null )
                    try {
                        reader.close();
                    } catch( IOException e ) {
                        e.printStackTrace();
                    }
                }
                if(str == null )
                    return null;

                if( str.length() == 0 )
                    return null;

                if( str.length() == 1 && str.charAt(0) == ' ' )
                    return null;

                f = new File( str );
                if( f.isDirectory() ) {
                    com.pelretix.vectordraw.App.log("DocReader", "readRestoreFilePath, isDirectory" );
                    return null;
                }

                File parent = f.getParentFile();
                // A bare name such as a.txt has no parent component, so getParentFile returns null
                // and the path is rejected.
                if( parent != null && parent.exists() == true ) {
                    //
                    // continue
                    //
                } else {
                    com.pelretix.vectordraw.App.log("DocReader", "readRestoreFilePath, no parent directory" );
                    f = null;
                }
            }
            return f;
        } catch( Throwable t ) {
            throw sneakyThrow( t );
        }
    }

    /**
     * Returns null when there is no thumbnail.png entry or BitmapFactory cannot decode it.
     */
    public Bitmap readThumbnail() throws IOException {
        Bitmap bitmap=null;
        if( archive.findEntry("thumbnail.png" ) ) {
            InputStream reader = archive.openStream();
            bitmap = BitmapFactory.decodeStream(reader);
            reader.close();
        }
        return bitmap;
    }

    /**
     * Expects a JSON object with NumPictures and keys "#0" through "#(n-1)", each value a
     * serialized picture handed to the cache in index order. A JSONException, for example a
     * missing "#2" when NumPictures is 4, is printed and stops the loop, and pictures 0 and 1 stay
     * in the cache.
     */
    private void loadPictures( com.pelretix.vectordraw.cache.PictureCache cache ) throws IOException {
        if( archive.findEntry( "assets/pictures.txt" ) ) {
            StringBuilder contents = new StringBuilder();
            InputStream reader=null;
            BufferedReader bufReader=null;
            try {
                reader = archive.openStream();
                bufReader = new BufferedReader(new InputStreamReader( reader, "UTF-8"));
                String str = bufReader.readLine();

                while( str!=null ) {
                    contents.append( str );
                    str = bufReader.readLine();
                }

            } finally {
                com.pelretix.vectordraw.util.EnumParser.closeQuietly( bufReader );
                com.pelretix.vectordraw.util.EnumParser.closeQuietly( reader );
            }
            try {
                JSONObject jsonObject = new JSONObject( contents.toString() );

                int numPictures = jsonObject.getInt( "NumPictures" );
                for( int i = 0; i < numPictures; i++ ) {
                    //
                    // JSON supports escaping. So no issue with '#' being treated as a comment
                    //
                    String rawStr = jsonObject.getString( "#" + i );

                    StringScanner tr = parsePicture( rawStr );
                    cache.readPicture( tr );
                }
            } catch( JSONException e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resets and returns the shared scanner field, so a later call replaces the text behind a
     * scanner returned earlier.
     */
    public StringScanner parsePicture( String str ) {
        picture.reset( str );
        return picture;
    }

    // rethrows checked exceptions from methods that declare none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown;
    }
}
