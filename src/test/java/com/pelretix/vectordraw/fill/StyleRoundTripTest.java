/*
 * Writes fills, strokes and effects to text with their own writers, reads them back through the
 * readers the page loader uses, and checks each equals the one written. Each value is first edited
 * through its parameter rows, as the style dialogs do, so the edited fields are what gets written.
 * reader wraps the written text in the closing tags of a page file and sets the writer version as
 * the mark, which the readers consult. The tests also cover the "None" fill type, unknown type
 * names, odd dash counts, the old edge blur name, and how a picture fill refers to its picture.
 */
package com.pelretix.vectordraw.fill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.drawing.Document;
import com.pelretix.vectordraw.drawing.ImageSource;
import com.pelretix.vectordraw.drawing.ObjectRegistry;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ParameterSet;
import com.pelretix.vectordraw.effects.EdgeBlurEffect;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.effects.GlowEffect;
import com.pelretix.vectordraw.effects.ShadowEffect;
import com.pelretix.vectordraw.file.AppStorage;
import com.pelretix.vectordraw.fill.StretchModes.StretchMode;
import com.pelretix.vectordraw.fill.TileModes.TileModeKind;
import com.pelretix.vectordraw.stroke.DashPattern;
import com.pelretix.vectordraw.stroke.SolidStroke;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.units.AngleUtil;
import com.pelretix.vectordraw.units.Length.LengthUnit;
import com.pelretix.vectordraw.units.LengthUtil;
import com.pelretix.vectordraw.units.NumberUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;

/**
 * Fills, strokes and effects written with their own writeType/writeText into an XmlWriter and
 * read back with Fill.read, Stroke.read and Effect.readEffect from a TokenReader whose mark is the
 * drawing file's writer version, as the page reader does.
 */
@RunWith(RobolectricTestRunner.class)
public class StyleRoundTripTest {

    /** The WriterVersion DocWriter stores and DocReader hands to the page reader as the mark. */
    private static final int WRITER_VERSION = 19;

    @Test
    public void solidGradientAndPictureFillsReadBackEqual() throws Exception {
        ObjectRegistry registry = new Document().getSettings();

        SolidFill solid = new SolidFill(0x80336699);
        // A solid colour with alpha below full must come back equal.
        assertEquals(solid, Fill.read(reader(solid.writeType(new XmlWriter(64)).toString()), registry));

        // Edited as GradientDialog does: the type, tile and stretch choices, then the rows.
        FillGradient gradient = FillGradient.createDefault();
        gradient.setType(FillGradient.GradientType.Radial);
        gradient.setTileMode(TileModeKind.Mirror);
        gradient.setStretchMode(StretchMode.StretchHorizontal);
        gradient.setStops(new int[]{Color.RED, Color.GREEN, Color.BLUE}, new float[]{0f, 0.25f, 1f});
        // Rows 3, 5, 6 and 7 set an offset, an angle and two scales; floats are packed with
        // NumberUtil and the angle with AngleUtil before they go into a row.
        edit(gradient, 3, NumberUtil.packFloat(-12.5f));
        edit(gradient, 5, AngleUtil.floatToAngle(30f));
        edit(gradient, 6, NumberUtil.packFloat(150f));
        edit(gradient, 7, NumberUtil.packFloat(75f)); // two scales: the version 19 layout
        Fill gradientBack = Fill.read(reader(gradient.writeType(new XmlWriter(64)).toString()), registry);
        assertEquals(gradient, gradientBack);
        // Row 3's -12.5 reads back as the x offset, and row 7's 75 as the y scale.
        assertEquals(-12.5f, ((FillGradient) gradientBack).getOffsetX(), 0f);
        assertEquals(75f, ((FillGradient) gradientBack).getScaleY(), 0f);

        // A picture fill refers to its picture by the index in the document's picture cache.
        File png = new File(AppStorage.getCacheDir(), "tile.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This first picture takes index 0, so the fill's own picture below gets index 1, and the
        // reload must keep that 1 rather than fall back to 0.
        registry.getBinding().addPicture(ImageSource.fromFilePath(png.getPath()), 0, false); // index 0
        PictureFill picture = PictureFill.createEmpty();
        picture.setPicture(registry.getBinding().addPicture(ImageSource.fromFilePath(png.getPath()), 0, false));
        picture.setTileModeX(TileModeKind.Clamp);
        picture.setStretchMode(StretchMode.StretchVertical);
        edit(picture, 4, NumberUtil.packFloat(40f));
        edit(picture, 5, AngleUtil.floatToAngle(-45f));
        edit(picture, 6, NumberUtil.packFloat(200f));
        PictureFill pictureBack = (PictureFill) Fill.read(reader(picture.writeType(new XmlWriter(64)).toString()), registry);
        assertEquals(picture, pictureBack);
        // The fill read back refers to the registry's picture at index 1, the one the fill was
        // given.
        assertEquals(1, pictureBack.getBitmap().getIndex());

        // The None type stands for no fill; an unknown type name is an error.
        assertNull(Fill.read(reader("None:"), registry));
        // The closing tags reader adds come after the bad name, so the IOException comes from the
        // type name, not from the text running out.
        assertThrows(IOException.class, () -> Fill.read(reader("Hatched:{1}"), registry));
    }

    @Test
    public void solidStrokeWithDashPatternReadsBackEqual() throws Exception {
        // As StrokeDialog builds it, with a dash preset of DashPresetPicker.
        SolidStroke stroke = new SolidStroke(false, 1.5f, Paint.Cap.SQUARE, Paint.Join.MITER, 6f, 0xFF102030);
        // A four-part dash pattern is set, and after the read it must still build a path effect.
        stroke.setDashEffect(DashPattern.createFour(0.5f, 1.5f, 2.0f, 1.0f, 2.0f));
        Stroke back = Stroke.read(reader(stroke.writeType(new XmlWriter(64)).toString()));
        assertEquals(stroke, back);
        assertNotNull(back.getDashEffect().createEffect());
        // Dashes and gaps go in pairs, so a stored odd segment count is an error.
        assertThrows(IOException.class, () -> DashPattern.read(reader("{true,1,0,3,1,2,3}")));

        // Without a dash pattern the slot stays empty and reads back as none.
        SolidStroke plain = SolidStroke.createDefault();
        Stroke plainBack = Stroke.read(reader(plain.writeType(new XmlWriter(64)).toString()));
        assertEquals(plain, plainBack);
        assertNull(plainBack.getDashEffect());
    }

    @Test
    public void shadowGlowAndEdgeBlurReadBackEqual() throws Exception {
        // One blur radius of 1.5 mm starts both the shadow and the glow.
        int blur = LengthUtil.packLength(LengthUnit.uMillimetre, 1.5f);

        // As FxShadowDialog starts it, then with a shadow cast up and to the left.
        ShadowEffect shadow = ShadowEffect.fromBlurRadius(blur);
        edit(shadow, 0, 0xFF3050A0);
        edit(shadow, 1, NumberUtil.packFloat(120f));
        // The two offsets are negative and in different units, mm and pt, so the read must keep
        // each sign and unit.
        edit(shadow, 3, LengthUtil.packLength(LengthUnit.uMillimetre, -2f));
        edit(shadow, 4, LengthUtil.packLength(LengthUnit.uPoint, -3f));
        assertEquals(shadow, readEffect(shadow));

        GlowEffect glow = GlowEffect.fromBlurRadius(blur);
        edit(glow, 0, 0xFFFFD700);
        // Row 2 of the glow takes a length in inches.
        edit(glow, 2, LengthUtil.packLength(LengthUnit.uInch, 0.25f));
        assertEquals(glow, readEffect(glow));

        EdgeBlurEffect edgeBlur = EdgeBlurEffect.forRadius(LengthUtil.packLength(LengthUnit.uCentimetre, 0.4f));
        assertEquals(edgeBlur, readEffect(edgeBlur));

        // Files of older versions name the edge blur "Blur".
        assertEquals(edgeBlur, Effect.readEffect(reader(readEffectText(edgeBlur).replace("EdgeBlur:", "Blur:"))));
    }

    /**
     * Checks the class as well as equality, so a reader that returns another effect type with
     * matching fields still fails.
     */
    private static Effect readEffect(Effect effect) throws IOException {
        Effect back = Effect.readEffect(reader(readEffectText(effect)));
        assertEquals(effect.getClass(), back.getClass());
        return back;
    }

    /**
     * Writes the effect's text form.
     */
    private static String readEffectText(Effect effect) {
        return effect.writeText(new XmlWriter(64)).toString();
    }

    /** Changes one row the way the parameter panel does: set the row's value, then store it. */
    private static void edit(ParameterSet set, int id, int value) {
        Parameter row = set.getParameter(id);
        row.setInt2(value);
        set.storeParameter(row);
    }

    /** As in a page file, closing tags follow the style (the reader looks ahead for its layout). */
    private static TokenReader reader(String text) {
        // The closing tags are appended, not written by the styles themselves; the reader's
        // lookahead needs them so it does not run off the end of the text.
        TokenReader tokens = new TokenReader(new StringReader(text + "</fill></item></group></layer></drawing>"));
        // The mark tells the readers which writer version produced the text.
        tokens.setMark(WRITER_VERSION);
        return tokens;
    }
}
