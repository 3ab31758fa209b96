/*
 * Writes the archive layout that DocReader reads back: document.txt with the page count and writer
 * version 19, assets/pictures.txt with every cached picture, and drawings/i.draw for each page
 * index i. open must run first; writeManifest, writeRestorePath and writeThumbnail add their
 * entries in separate calls. One scratch writer is shared by all pictures and emptied before each
 * one.
 */
package com.pelretix.vectordraw.document;

import android.graphics.Bitmap;

import com.pelretix.vectordraw.file.ZipFileWriter;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DocWriter  {
    private ZipFileWriter archive = null;

    private XmlWriter scratch = new XmlWriter( 250 );


    DocWriter() {
    }


    private XmlWriter resetScratch() {
        scratch.setSize( 0 );
        return scratch;
    }

    /**
     * Holds the cache's lock so reindex, count and every writePicture see the same set; reindexing
     * first makes indices 0 to count-1 line up with the "#i" keys. With no pictures no entry is
     * written, and the reader then skips picture loading.
     */
    private void writePictures( com.pelretix.vectordraw.drawing.ObjectRegistry cr ) throws IOException {
        com.pelretix.vectordraw.App.check( cr != null );

        com.pelretix.vectordraw.cache.PictureCache cache = cr.getBinding();
        synchronized( cache ) {
            cache.reindex();
            int numPictures = cache.count();

            if( numPictures > 0 ) {
                archive.startEntry( "assets/pictures.txt", true );

                JSONObject json = new JSONObject();
                try {
                    json.put( "NumPictures", numPictures );

                    for( int i = 0; i < numPictures; i++ ) {
                        String key = "#" + i;
                        XmlWriter sw = resetScratch();
                        cache.writePicture( i, sw );
                        json.put( key, sw.toString() );
                    }
                    archive.write( json.toString(2) );

                } catch( JSONException e ) {
                    // A JSON error still reaches closeEntry, leaving the entry with whatever was
                    // written before it.
                    e.printStackTrace();
                }
                archive.closeEntry();
            }
        }
    }

    private void writeDrawing( com.pelretix.vectordraw.drawing.Page drawing, int idx ) throws IOException {
        archive.startEntry( "drawings/" + idx + ".draw", true );
        XmlWriter2 xmlw2 = new XmlWriter2( archive );
        xmlw2.writeDocument( drawing );

        archive.closeEntry();
    }


    public void close() throws IOException {
        if( archive!=null ) {
            archive.close();
            archive = null;
        }
    }

    public void open( File filePath ) throws IOException {
        archive = new ZipFileWriter();
        archive.open( filePath );
    }

    /**
     * Page i goes to drawings/i.draw for i from 0 to count-1 with no gaps, because the reader
     * stops at the first missing index.
     */
    public void writeDocument( com.pelretix.vectordraw.drawing.Document doc ) throws IOException {
        int numDrawings = doc.getPageCount();

        archive.startEntry( "document.txt", true );

        JSONObject meta = new JSONObject();
        try {
            meta.put( "NumDrawings", numDrawings );
            // Must stay in step with DocReader.readDocument, which rejects any version above 19.
            meta.put( "WriterVersion", 19 );

            archive.write( meta.toString(2) );
        } catch( JSONException e ) {
            e.printStackTrace();
        }
        archive.closeEntry();

        writePictures( doc.getSettings() );

        for( int i = 0; i < numDrawings; i++ ) {
            writeDrawing( doc.getPage( i ), i );
        }
    }

    public void writeManifest( DrawingDocument.DocumentHeader manifest ) throws IOException {
        archive.startEntry( "manifest.txt", false );
        JSONObject meta = new JSONObject();
        try {
            meta.put( "TimeCreated", manifest.created.format2445() );
            meta.put( "TimeModified", manifest.modified.format2445() );
            meta.put( "MajorVersion", manifest.majorVersion );
            meta.put( "MinorVersion", manifest.minorVersion );
            meta.put( "EmbedThumbnail", manifest.embedThumbnail );
            archive.write( meta.toString(2) );
        } catch( JSONException e ) {
            e.printStackTrace();
        }
        archive.closeEntry();
    }

    public void writeRestorePath( File path ) throws IOException {
        archive.startEntry( "restoreFilePath.txt", false );
        // A null path is stored as one space, which readRestoreFilePath maps back to null.
        if( path==null )
            archive.write( ' ' );
        else
            archive.write( path.toString() );
        archive.closeEntry();
    }

    public void writeThumbnail( Bitmap bitmap ) throws IOException {
        // A null bitmap writes no entry, and readThumbnail then returns null.
        if( bitmap != null )
            archive.writePng( "thumbnail", bitmap );
    }
}
