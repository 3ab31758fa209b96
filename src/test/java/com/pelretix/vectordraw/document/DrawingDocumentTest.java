/*
 * Saves a drawing built in code to a zip file through DrawingDocument, reads it back and saves it
 * again, then compares the zip entries as text. newDrawing builds the drawing through the same
 * page, layer and ElementAction calls the editor's tools use. entry and count read and search the
 * saved files. A second test covers the backup made when a save overwrites a file, the editor
 * opening the drawing and its backup, and the restore copy that keeps the path of the drawing it
 * came from. A third test covers a text item stored with no box.
 */
package com.pelretix.vectordraw.document;

import static com.pelretix.vectordraw.Steps.first;
import static com.pelretix.vectordraw.Steps.root;
import static com.pelretix.vectordraw.Steps.startEditor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;

import com.pelretix.vectordraw.ActivityDrawingEditor;
import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.MainMenuActivity;
import com.pelretix.vectordraw.arrowhead.LinePath;
import com.pelretix.vectordraw.command2.ElementAction;
import com.pelretix.vectordraw.drawing.Document;
import com.pelretix.vectordraw.drawing.DrawingView;
import com.pelretix.vectordraw.drawing.ImageSource;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.effects.EdgeBlurEffect;
import com.pelretix.vectordraw.effects.GlowEffect;
import com.pelretix.vectordraw.effects.ShadowEffect;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.file.RecentFiles;
import com.pelretix.vectordraw.fill.FillGradient;
import com.pelretix.vectordraw.fill.PictureFill;
import com.pelretix.vectordraw.fill.SolidFill;
import com.pelretix.vectordraw.fill.StretchModes;
import com.pelretix.vectordraw.font.TextBox;
import com.pelretix.vectordraw.layer.Layer;
import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.paintable.PaintableShape;
import com.pelretix.vectordraw.paintable.PaintableText;
import com.pelretix.vectordraw.shape.Shape;
import com.pelretix.vectordraw.shape.ShapeFactory;
import com.pelretix.vectordraw.stroke.DashPattern;
import com.pelretix.vectordraw.stroke.GradientStroke;
import com.pelretix.vectordraw.stroke.SolidStroke;
import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.units.LengthUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.zip.ZipFile;

/** Saving and loading drawing files through DrawingDocument. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingDocumentTest {

    /**
     * Two layers come from the page's first layer plus the one newDrawing adds; three items and
     * three fx come from the shape, path and text, each given one effect.
     */
    @Test
    public void savedDrawingLoadsWithTheSameItemsLayersAndPage() throws Exception {
        File file = new File(AppStorage.getDrawingsDir(), "round" + DrawingDocument.EXTENSION);
        Document drawing = newDrawing();
        // openFile gives the DrawingDocument bound to the file, and that object does the saving.
        drawing.openFile(file).saveDrawingAs(file);

        Document loaded = new DrawingDocument(file).loadDrawing();
        File again = new File(AppStorage.getDrawingsDir(), "again" + DrawingDocument.EXTENSION);
        // The loaded drawing is saved to a second file, so the check below compares what a
        // load-and-save gives with the first save.
        loaded.getFile().saveDrawingAs(again);

        String page = entry(file, "drawings/0.draw");
        assertEquals(2, count(page, "<layer>"));
        assertEquals(3, count(page, "<item>"));
        assertEquals(3, count(page, "<fx>"));
        // Equal page text from both saves shows that loading loses or changes nothing the writer
        // stores.
        assertEquals(page, entry(again, "drawings/0.draw"));
        assertEquals(entry(file, "assets/pictures.txt"), entry(again, "assets/pictures.txt"));
        assertEquals(1, loaded.getPageCount());
        // The thumbnail is read from the saved file on its own, with no load of the drawing first.
        assertNotNull(new DrawingDocument(file).getThumbnail());
    }

    /**
     * Saving over an existing file keeps the earlier contents as a backup file that also opens as
     * a drawing.
     */
    @Test
    public void savingOverAFileKeepsABackupAndTheRestoreCopyPointsBack() throws Exception {
        File file = new File(AppStorage.getDrawingsDir(), "over" + DrawingDocument.EXTENSION);
        Document drawing = newDrawing();
        DrawingDocument doc = drawing.openFile(file);
        doc.saveDrawingAs(file);
        // The page text of the first save is kept to compare with the backup after the second
        // save.
        String first = entry(file, "drawings/0.draw");
        drawing.getPage(0).addNewItem();
        // The second save goes to the same file after a layer was added, so its contents differ
        // from the first save.
        doc.saveDrawingAs(file);

        DrawingDocument backup = new DrawingDocument(doc.getBackupFile());
        assertTrue(backup.isBackup());
        assertFalse(doc.isBackup());
        assertTrue(doc.hasBackup());
        assertEquals(first, entry(backup.getFile(), "drawings/0.draw"));
        // The backup gives the same base name as the drawing, which is how it is tied to that
        // drawing.
        assertEquals(doc.getBaseName(), backup.getBaseName());

        // The editor opens both; only the drawing itself goes into the recent files.
        assertNotNull(first(root(openInEditor(file)), DrawingView.class));
        assertNotNull(first(root(openInEditor(backup.getFile())), DrawingView.class));
        // The count of 1 needs the list to start empty in this test; the backup opened in the
        // editor must not add a second entry.
        RecentFiles recent = App.getRecentFiles();
        assertEquals(1, recent.size());
        assertEquals(file.getPath(), recent.getFile(0).getPath());

        File restore = new File(AppStorage.getRestoreDir(), "restore" + DrawingDocument.EXTENSION);
        // A save into the restore directory stands for the copy kept while editing; reading it
        // back must give the original drawing's path, not the restore file's.
        doc.saveDrawingAs(restore);
        DrawingDocument copy = new DrawingDocument(restore);
        assertNotNull(copy.loadRestoreDrawing());
        assertEquals(file.getPath(), copy.getPath());
    }

    /**
     * A text item with no box must come through a save, a load and a second save with the same
     * page text.
     */
    @Test
    public void textItemWithoutItsBoxIsSavedAndLoaded() throws Exception {
        // A stored text item may lack its box: no Text= part.
        PaintableText boxless = PaintableText.parse(new TokenReader(new StringReader("{10,20,}")));
        Document drawing = new Document();
        drawing.addPage(new Page(PageSize.ofMillimetres("A5", 148, 210)));
        // The boxless item goes into the first layer's shapes through the same action the tools
        // use.
        new ElementAction(drawing.getPage(0).getItem(0).getShapes(), new ItemSingle(0, 0, 0, boxless)).apply();
        File file = new File(AppStorage.getDrawingsDir(), "boxless" + DrawingDocument.EXTENSION);
        drawing.openFile(file).saveDrawingAs(file);

        File again = new File(AppStorage.getDrawingsDir(), "boxless2" + DrawingDocument.EXTENSION);
        new DrawingDocument(file).loadDrawing().getFile().saveDrawingAs(again);
        String page = entry(file, "drawings/0.draw");
        assertEquals(1, count(page, "<item>"));
        assertEquals(page, entry(again, "drawings/0.draw"));
    }

    /**
     * Starts the main menu, asks it to open the editor on the path, and returns the editor
     * activity that was started.
     */
    private static Activity openInEditor(File file) throws Exception {
        Activity menu = Robolectric.setupActivity(MainMenuActivity.class);
        ActivityDrawingEditor.startWithPath(menu, file.getPath());
        return startEditor(menu).get();
    }

    /** A drawing as the editor builds it: a new page, a second layer, items added by the tools' action. */
    private static Document newDrawing() throws Exception {
        // A5 at 148 by 210 mm is the page size; the page gets a radial gradient style from white
        // to blue, with mirror tiling, stretched both ways.
        Document drawing = new Document();
        drawing.addPage(new Page(PageSize.ofMillimetres("A5", 148, 210)));
        Page page = drawing.getPage(0);
        page.setStyle(new FillGradient(FillGradient.GradientType.Radial, new int[]{Color.WHITE, Color.BLUE},
                new float[]{0f, 1f}, Shader.TileMode.MIRROR, StretchModes.StretchMode.StretchBoth));

        // The shape item has a red fill and a black dashed stroke 2 mm wide, and it casts a shadow
        // with a 3 mm blur.
        ItemSingle shape = new ItemSingle(-50, 20, 30,
                new PaintableShape(120, 80, ShapeFactory.createShape(Shape.ShapeType.STANDARD_TYPES[1])));
        shape.setFill(new SolidFill(Color.RED));
        SolidStroke dashed = new SolidStroke(Color.BLACK);
        dashed.setWidthPdu(mm(2));
        dashed.setDashEffect(DashPattern.createTwo(0f, 4f, 2f));
        shape.setStroke(dashed);
        shape.setEffect(ShadowEffect.fromBlurRadius(mm(3)));
        // The shape goes into the page's first layer; the path and text go into a second layer
        // made below.
        new ElementAction(page.getItem(0).getShapes(), shape).apply();

        ItemSingle path = new ItemSingle(10, 10, 0, new PaintablePath(40, 30,
                new LinePath(-20, -15, 20, 15, LinePath.EdgeType.Cubic)));
        path.setStroke(new GradientStroke());
        path.setEffect(GlowEffect.fromBlurRadius(mm(2)));
        ItemSingle text = new ItemSingle(0, -60, 0, new PaintableText(new TextBox("Hello"), 100, 40));
        PictureFill picture = PictureFill.createEmpty();
        // The PNG from picture() is added to the drawing's picture list, and what addPicture
        // returns becomes the text's picture fill.
        picture.setPicture(drawing.getAlignment().addPicture(ImageSource.fromFilePath(picture()), 1, false));
        text.setFill(picture);
        text.setEffect(EdgeBlurEffect.forRadius(mm(1)));
        // The second layer, added as the layer panel does, holds the path and the text.
        Layer layer = page.addNewItem();
        new ElementAction(layer.getShapes(), path).apply();
        new ElementAction(layer.getShapes(), text).apply();
        return drawing;
    }

    /**
     * Packs a length in millimetres into the int form the style setters take, so mm(2) is a 2 mm
     * length and not 2 pixels.
     */
    private static int mm(float length) {
        return LengthUtil.packLength(Length.LengthUnit.uMillimetre, length);
    }

    /**
     * Writes an 8 by 8 green PNG into the app's images directory and returns its path, so the
     * picture fill has a real file to read.
     */
    private static String picture() throws Exception {
        File png = new File(AppStorage.getImagesDir(), "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png.getPath();
    }

    /**
     * Reads one zip entry of a saved drawing as UTF-8 text; the assert, with the entry name as its
     * message, fails when the entry is absent.
     */
    private static String entry(File file, String name) throws Exception {
        try (ZipFile zip = new ZipFile(file)) {
            assertNotNull(name, zip.getEntry(name));
            InputStream in = zip.getInputStream(zip.getEntry(name));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reading stops when read gives 0 or -1.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Counts the places where tag occurs; the search resumes one character after each match, so
     * overlapping matches would also count.
     */
    private static int count(String text, String tag) {
        int n = 0;
        for (int i = text.indexOf(tag); i >= 0; i = text.indexOf(tag, i + 1)) n++;
        return n;
    }
}
