/*
 * Holds one block of text with its font, size, spacing, alignment and box size, breaks it into
 * positioned line segments, draws them onto a Canvas, and saves or restores itself through a token
 * stream or a Bundle. Setters mostly just mark the box dirty. ensureLayout, draw, setBounds and
 * setBoundsChecked call layout, which measures with one static Paint under a static lock and fills
 * the lines list that draw and the line getters read. CodePointIterator walks the text for layout,
 * finding how many characters fit a width and where a line may break. write and readFrom share one
 * comma-separated field order, so they must change together.
 */
package com.pelretix.vectordraw.font;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.document.TokenReader;
import com.pelretix.vectordraw.document.XmlWriter;
import com.pelretix.vectordraw.menu.EditorSettings;
import com.pelretix.vectordraw.util.BundleUtils;
import com.pelretix.vectordraw.units.Length;
import com.pelretix.vectordraw.units.LengthUtil;
import com.pelretix.vectordraw.units.NumberUtil;

import java.io.IOException;
import java.util.ArrayList;

public class TextBox {

    /**
     * Set by each setter that affects layout and cleared by layout, so ensureLayout can skip
     * relayout when nothing changed; it starts true so a new box is laid out at first use.
     */
    private boolean dirty = true;

    /**
     * Text size bounds in millimetres, converted from 1 point and 2000 points through the packed
     * length helpers; maxTextSize also serves as the default auto-height limit.
     */
    public final static float minTextSize = LengthUtil.toMillimetres(LengthUtil.packLength(Length.LengthUnit.uPoint, 1f));
    public final static float maxTextSize = LengthUtil.toMillimetres(LengthUtil.packLength(Length.LengthUnit.uPoint, 2000f));
    /**
     * One measuring Paint shared by every box: layout configures it and draw strokes the outline
     * with it, both only while holding lock, because each caller changes its typeface, size and
     * style.
     */
    private final static Paint measurePaint = PaintFactory.createPaint();
    @NonNull private final static Object lock = new Object();

    /**
     * A limit of 0 falls back to maxTextSize; any other value caps how tall an auto-height layout
     * grows, for all boxes at once because the field is static.
     */
    public static void setHeightLimit(float heightLimit) {
        synchronized (lock) {
            TextBox.heightLimit = heightLimit == 0f? maxTextSize : heightLimit;
        }
    }

    private static float heightLimit = maxTextSize;

    /**
     * May be null; layout then produces no lines and isEmpty reports true, as it also does for a
     * null font.
     */
    @Nullable private String text = "";
    @Nullable private FontEntry font = App.getFontManager().defaultFont;
    @NonNull private FontEntry.FontStyle style = FontEntry.FontStyle.Regular;
    /**
     * sizePdu is the packed length as stored in files, and size is the same value in millimetres,
     * which is what the Paint gets as text size; setSizePdu and setSize keep the two in step.
     */
    private int sizePdu = App.getSettings().getDefaultTextSize();
    private float size =  LengthUtil.toMillimetres(this.sizePdu);
    /**
     * Extra line spacing as a packed percent, with lineSpacing as the matching fraction: a packed
     * 50 gives 0.5, so each line step is 1.5 times the font height.
     */
    private int lineSpacingPdp = NumberUtil.packFloat(0f);
    private float lineSpacing = NumberUtil.toFloat(this.lineSpacingPdp) / 100f;
    private boolean trimSpaces = true;
    /**
     * Box size. A width of 0, or a height of 0 when autoHeight is off, makes layout skip; with
     * autoHeight on, height is an output written by layout.
     */
    private float width = 0;
    private float height = 0;
    private boolean autoHeight = true;

    private boolean underline = false;

    @NonNull private HorizontalAlignment alignment = HorizontalAlignment.Centred;
    @NonNull private VerticalAlignment verticalAlignment = VerticalAlignment.Centre;

    public enum HorizontalAlignment {
        FlushLeft,
        FlushRight,
        Centred,
        Justify;

        /**
         * Maps an exact constant name to a value and returns null for null or unknown names
         * instead of throwing; readFrom turns that null into an IOException.
         */
        @Nullable
        public static HorizontalAlignment parse(@Nullable String s) {
            if (s == null) {
                return null;
            }
            try {
                return HorizontalAlignment.valueOf(s);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    public enum VerticalAlignment {
        Top,
        Centre,
        Bottom;

        /**
         * The same lookup as the horizontal parse: a null or unknown name gives null, never an
         * exception.
         */
        @Nullable
        public static VerticalAlignment parse(@Nullable String s) {
            if (s == null) {
                return null;
            }
            try {
                return VerticalAlignment.valueOf(s);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    // Precomputed line segments
    public static class LineSegment {
        /**
         * x and y place the start of the segment's baseline inside the box, in the same units as
         * width and height; y already includes the vertical alignment shift.
         */
        float x;  // X position for this line
        float y;  // Y position for this line
        /**
         * start and end are char indices into text, end exclusive, as passed to Canvas.drawText.
         * Under Justify each entry holds a single word, so one visual line can span several
         * entries.
         */
        int start;
        int end;
        /**
         * Measured width of just this segment's characters, read by getMaxLineWidth and
         * getLineWidth.
         */
        float lineWidth;

        public LineSegment(float x, float y, int start, int end, float lineWidth) {
            this.x = x;
            this.y = y;
            this.start = start;
            this.end = end;
            this.lineWidth = lineWidth;
        }

        public LineSegment(@NonNull LineSegment other) {
            this.x = other.x;
            this.y = other.y;
            this.start = other.start;
            this.end = other.end;
            this.lineWidth = other.lineWidth;
        }
    }

    /**
     * Layout output, cleared and rebuilt by every layout call that gets past the size checks.
     */
    private final ArrayList<LineSegment> lines = new ArrayList<>();

    public TextBox() {
    }

    /**
     * Copies every setting and makes a new LineSegment for each line, so a later layout of either
     * box cannot move the other's lines; the string and the font entry are shared references.
     */
    public TextBox(@NonNull TextBox other) {
        dirty = other.dirty;
        text = other.text;
        sizePdu = other.sizePdu;
        size = other.size;
        trimSpaces = other.trimSpaces;
        font = other.font;
        style = other.style;
        width = other.width;
        height = other.height;
        autoHeight = other.autoHeight;
        underline = other.underline;
        lineSpacing = other.lineSpacing;
        lineSpacingPdp = other.lineSpacingPdp;
        alignment = other.alignment;
        verticalAlignment = other.verticalAlignment;

        int size = other.lines.size();
        for (int i = 0; i < size; i++) {
            lines.add(new LineSegment(other.lines.get(i)));
        }
    }

    /**
     * All other settings keep their defaults, and dirty is still true, so the first ensureLayout
     * lays the box out once a width is set.
     */
    public TextBox(@NonNull String text) {
        this.text = text;
    }

    /**
     * Holds this box's monitor while copying, so no synchronized setter can change fields halfway
     * through.
     */
    @NonNull
    public synchronized TextBox copy() {
        return new TextBox(this);
    }

    /**
     * Returns a changed copy and leaves this box untouched; the copy is dirty because setText
     * marks it.
     */
    @NonNull
    public synchronized TextBox withText(@NonNull String text) {
        TextBox copy = copy();
        copy.setText(text);
        return copy;
    }

    /**
     * Returns true and marks dirty only when the text changes; a null current text always counts
     * as a change, and equal text keeps the current layout.
     */
    public synchronized boolean updateText(@NonNull String newText) {
        if (this.text == null || !this.text.equals(newText)) {
            setText(newText);
            return true;
        }
        return false;
    }

    /**
     * A box with no text or no font counts as empty; draw then only outlines it.
     */
    public synchronized boolean isEmpty() {
        return text  == null || text.length() == 0 || font == null;
    }

    /**
     * A text box paints only its glyphs and no background, so it never covers its whole box.
     */
    public boolean isOpaque() {
        return false;
    }

    public synchronized boolean isBold() {
        return style.isBold();
    }

    public synchronized boolean isItalic() {
        return style.isItalic();
    }

    public synchronized boolean isUnderlined() {
        return underline;
    }

    /**
     * Rebuilds lines from the current settings. It fills each line with as much as fits the width,
     * ends it at a newline or backs up to the last space, trims trailing spaces, offsets it for
     * horizontal alignment and finally shifts every line for vertical alignment. With autoHeight
     * it also stores the resulting height. The whole pass holds the static lock because
     * measurePaint is shared.
     */
    @NonNull
    private synchronized TextBox layout() {
        synchronized (lock) {
            // Without a usable width (or height for a fixed box) nothing is laid out and dirty
            // stays set, so a later call retries once the bounds arrive.
            if (autoHeight) {
                if (width  == 0) {
                    return this;
                }
            } else {
                if (width == 0 || height == 0) {
                    return this;
                }
            }
            // Cleared before the text checks, so a null or empty text counts as laid out with no
            // lines.
            dirty = false;
            lines.clear();
            if (null == this.text) {
                return this;
            }
            if (this.text.length() == 0) {
                return this;
            }

            // use a fake Paint to calculate the line breaks
            {
                // Falls back to the platform default typeface when the font manager has none for
                // this font.
                Typeface fontTypeFace = App.getFontManager().getTypeface(font);
                if (fontTypeFace != null) {
                    measurePaint.setTypeface(fontTypeFace);
                } else {
                    measurePaint.setTypeface(Typeface.DEFAULT);
                }
                measurePaint.setTextSize(size);
                measurePaint.setTextAlign(Paint.Align.LEFT);
                measurePaint.setUnderlineText(underline);
                measurePaint.setSubpixelText(true);
                FontEntry.applyStyle(measurePaint, style);
            }

            // localY starts at the first baseline, one ascent below the top; Paint reports ascent
            // as a negative value, hence abs. paintHeight is one line from ascent to descent, and
            // lineHeight adds the spacing: paintHeight 10 with lineSpacing 0.5 gives 15.
            float localY = Math.abs(measurePaint.ascent());
            float paintHeight =  localY + Math.abs(measurePaint.descent());

            float lineHeight = paintHeight * (lineSpacing  + 1f);

            // set only when the fixed height cuts off the remaining text
            boolean constrained = false;

            CodePointIterator it = new CodePointIterator(this.text);

            // Precompute line break positions and X positions
            int stringLength = it.getLength();
            float textHeight = 0;
            while (it.hasNext()) {
                // A fixed box stops once the next line's bottom would pass the height, but never
                // before the first line, since on the first pass localY plus descent equals
                // paintHeight, which is not above paintHeight + 1. With paintHeight 10, lineHeight
                // 12 and height 8, the first line is kept and the second, ending at 22, sets
                // constrained.
                if (!autoHeight) {
                    if (localY + Math.abs(measurePaint.descent()) > height) {
                        if (localY + Math.abs(measurePaint.descent()) > paintHeight + 1) { // never allow zero lines
                            constrained = true;
                            break;
                        }
                    }
                } else {
                    // allow text to be any height up to the height limit
                    if (textHeight > heightLimit) {
                        // textHeight is checked before the next line is added, so the text may end
                        // up to one line taller than heightLimit.
                        break;
                    }
                }

                // Leading spaces of each line are skipped; if only spaces remain, the loop ends
                // without adding an empty line.
                if (this.trimSpaces) {
                    it.skipSpaces(); // skip over spaces
                    if (it.isAtEnd()) {
                        break;
                    }
                }

                // Longest run from the current position whose width stays under the box width. It
                // always holds at least one code point, even one wider than the box, which the
                // check below relies on so the loop always advances.
                CodePointIterator.Fit fit = it.fitChars(measurePaint, width);
                int theseChars = fit.chars;
                float foundWidth = fit.width;

                App.check(theseChars > 0);

                // break on newline as well
                int newlineChars = it.measureLineChars(theseChars);
                // measureLineChars returns fewer chars than fitted only when a CR or LF falls
                // inside the fit; the line then ends there, otherwise it is pulled back to a word
                // break.
                boolean foundNewLine = newlineChars < theseChars;
                if (!foundNewLine) {
                    // For "hello world" with 8 chars fitting ("hello wo"), char 8 is 'r', so the
                    // scan backs up to the space at index 5 and returns 6, giving "hello ".
                    newlineChars = it.wordBreakBefore(theseChars);
                }

                // end is this line's exclusive end; nextPosition is where the next line starts,
                // one past end when a newline was found so that newline char is skipped.
                int end = it.getPosition() + newlineChars;
                int nextPosition = end;
                if (foundNewLine) {
                    nextPosition++;
                } else {
                    // Reaching the end of the text is treated like a newline, which keeps the last
                    // line out of justification.
                    if (end == stringLength) {
                        foundNewLine = true;  // last line
                    }
                }

                // trimming spaces involves extra cost, so conditional to flag
                if (this.trimSpaces) {
                    // Only trailing spaces are removed, never past the line start; in the example
                    // "hello " becomes "hello", while nextPosition still points after the space.
                    int start = it.getPosition();
                    // we have found a complete chunk of characters, now we trim trailing spaces,
                    // not leading spaces or whatever is on the next line
                    // Trim trailing spaces
                    for (int j = end; j > start && text.charAt(j - 1) == ' '; j--)
                        end--;
                }

                // A line that trimmed to nothing and ends neither at a newline nor at the text end
                // would add nothing, so layout stops there.
                boolean firstClause = foundNewLine || (end - it.getPosition()) > 0;

                if (!firstClause) {
                    break;
                }

                float foundLineWidth = it.measureWidth(measurePaint, end - it.getPosition());

                // The leftover width sets the offset: flush right moves by all of it, centred by
                // half, so width 100 and a line of 60 give x 40 or 20. Justify has no case here,
                // so its x stays 0.
                float horAdjust = width - foundLineWidth;

                float x = 0f;
                switch (alignment) {
                    case FlushLeft:
                        x = 0f;
                        break;
                    case FlushRight:
                        x = 0f + horAdjust;
                        break;
                    case Centred:
                        x = 0f + (0.5f * horAdjust);
                        break;
                }

                // Lines ending at a newline or the text end, and every line under the other
                // alignments, are stored as one segment.
                if (foundNewLine || alignment != HorizontalAlignment.Justify) {
                    lines.add(new LineSegment(x, localY, it.getPosition(), end,
                            foundLineWidth));
                } else {
                    // we are not on the last line, so lets justify
                    // find the width of the stripped string holding the spaces
                    int sb = it.getPosition();
                    boolean found = false;
                    int spaceCount = 0;
                    // Counts spaces between the trimmed ends; a line with none, such as one long
                    // word, cannot be stretched and is stored whole.
                    for (int j = sb; j < end; j++) {
                        char c = text.charAt(j);
                        if (c == ' ') {
                            spaceCount += 1;
                        }
                    }
                    if (spaceCount == 0) {
                        lines.add(new LineSegment(x, localY, it.getPosition(), end,
                                foundLineWidth));
                    } else {
                        sb = it.getPosition();
                        found = false;
                        float finalFoundLineWidth = 0f;
                        // Sums the widths of the words alone, a word being a run of non-space
                        // chars, each measured on its own so that no space width is included.
                        for (int j = sb; j < end; j++) {
                            char c = text.charAt(j);
                            if (c == ' ') {
                                if (found) {
                                    finalFoundLineWidth += measurePaint.measureText(text, sb, j);
                                }
                                found = false;
                            } else {
                                if (!found) {
                                    sb = j;
                                    found = true;
                                }
                            }
                        }
                        if (found) {
                            finalFoundLineWidth += measurePaint.measureText(text, sb, end);
                        }

                        // The leftover width is shared equally among all spaces: width 100, words
                        // "ab" and "cd" measuring 20 each and one space give spaceWidth 60.
                        float horFinalAdjust = width - finalFoundLineWidth;
                        float spaceWidth = horFinalAdjust / spaceCount;

                        sb = it.getPosition();
                        found = false;
                        float xAdj = xAdj = x;
                        // Emits one segment per word, advancing by the word width plus spaceWidth
                        // for each space, so in the example the words start at x 0 and 80; a run
                        // of several spaces adds spaceWidth for each.
                        for (int j = sb; j < end; j++) {
                            char c = text.charAt(j);
                            if (c == ' ') {
                                if (found) {
                                    float individualFoundLineWidth = measurePaint.measureText(text, sb, j);
                                    lines.add(new LineSegment(xAdj, localY, sb, j, individualFoundLineWidth));
                                    xAdj += individualFoundLineWidth;
                                }
                                xAdj += spaceWidth;

                                found = false;
                            } else {
                                if (!found) {
                                    sb = j;
                                    found = true;
                                }
                            }
                        }
                        // The last word has no space after it and is emitted here.
                        if (found) {
                            float individualFoundLineWidth = measurePaint.measureText(text, sb, end);
                            lines.add(new LineSegment(xAdj, localY, sb, end, individualFoundLineWidth));
                        }
                    }
                }

                // Moves to the next baseline and the next line start; textHeight grows by one
                // lineHeight for each line laid out.
                localY += lineHeight;
                textHeight += lineHeight;
                it.seek(nextPosition);
            }
            // take off the last line
            float innerTextHeight = textHeight - paintHeight * lineSpacing;
            if (innerTextHeight < 0) {
                innerTextHeight = 0;
            }
            // Only an auto-height box takes the computed height; a fixed box keeps its own.
            if (autoHeight) {
                this.height = innerTextHeight;
            }

            // need to centre
            VerticalAlignment temp = this.verticalAlignment;
            // Top needs no shift, and a constrained box stays top-aligned since its lines already
            // fill the height.
            if (temp != null) {
                if (temp != VerticalAlignment.Top) {
                    if (!constrained) {
                        int lineCount = lines.size();
                        if (lineCount > 0) {
                            // firstY is the top of the first line and lastY the bottom of the
                            // last. Centre moves by half the leftover and Bottom by all of it:
                            // height 50, firstY 0 and lastY 30 give 10 or 20. For an auto-height
                            // box, height equals lastY up to rounding, so the shift is near zero.
                            float firstY = lines.get(0).y - Math.abs(measurePaint.ascent());
                            float lastY = lines.get(lineCount - 1).y + Math.abs(measurePaint.descent());

                            float diff = 0f;
                            switch (temp) {
                                case Centre:
                                    diff = 0.5f * (height - (lastY + firstY));
                                    break;
                                case Bottom:
                                    diff = height - lastY;
                                    break;
                                case Top:
                                    // catch already checked above
                                    break;
                            }

                            for (LineSegment ls : lines) {
                                ls.y += diff;
                            }
                        }
                    }
                }
            }
            // Drops the typeface from the shared Paint once measuring is done; the next layout or
            // draw sets it again.
            measurePaint.setTypeface(null);
            return this;
        }
    }

    /**
     * Starts from a box with default settings, so any key missing from the bundle keeps its
     * default.
     */
    @NonNull
    public static TextBox fromBundle(@NonNull String base, @NonNull Bundle bundle) {
        TextBox box = new TextBox();
        return box.loadFromBundle(base, bundle);
    }

    /**
     * Returns a laid-out box, or null when the stream does not start with '{'; malformed fields
     * after that throw IOException instead.
     */
    @Nullable
    public static TextBox read(@NonNull TokenReader reader) throws IOException {
        TextBox box = new TextBox();
        if (box.readFrom(reader)) {
            return box.layout();
        };
        return null;
    }

    /**
     * Reads fields in the order write emits them. The first integer is the record's own format
     * mark, and 1 or more means a vertical alignment field follows. The line-spacing field is read
     * as a packed decimal when the reader's mark is 9 or more, and as a plain float fraction
     * otherwise.
     */
    private synchronized boolean readFrom(@NonNull TokenReader reader) throws IOException {
        if (!reader.acceptChar('{')) {
            return false;
        }
        int mark = reader.readIntUntil(',');
        text = reader.readWrappedStringUntilChar(',');
        // Goes through setSizePdu so size in millimetres matches the packed value.
        this.setSizePdu(reader.readParsedUntil(','));
        width = reader.readFloatUntil(',');
        height = reader.readFloatUntil(',');
        trimSpaces = reader.readBooleanUntil(',');
        autoHeight = reader.readBooleanUntil(',');
        underline = reader.readBooleanUntil(',');

        if (reader.getMark() >= 9) {
            setLineSpacingPdp(reader.readDecimalUntil(','));
        } else {
            setLineSpacing(reader.readFloatUntil(','));
        }
        style = FontEntry.FontStyle.parse(reader.readUntil(','));
        if (style == null) {
            throw new IOException("Read Text, Style not readable");
        }
        alignment = HorizontalAlignment.parse(reader.readUntil(','));
        if (alignment == null) {
            throw new IOException("Read Text, Alignment not readable");
        }
        if (mark >= 1) {
            // verticalAlignment
            verticalAlignment = VerticalAlignment.parse(reader.readUntil(','));
            if (verticalAlignment == null) {
                throw new IOException("Read Text, Vertical Alignment not readable");
            }
        }
        font = FontEntry.readFrom(reader);
        if (font == null) {
            throw new IOException("Read Text, Font not readable");
        }
        if (!reader.acceptChar('}')) {
            throw new IOException("Read Text, missing closing tag");
        }
        return true;
    }

    /**
     * Lays out if needed, then draws each segment's characters at its baseline. The outline uses
     * the shared static Paint under the lock as a blue stroke, while the glyphs use the caller's
     * Paint, which this method configures and afterwards clears of typeface and style; its colour
     * is left as the caller set it.
     */
    public synchronized void draw(@NonNull Canvas canvas, @NonNull Paint measurePaint) {
        ensureLayout();

        // outline the box when requested or when there is nothing to draw
        boolean isEmpty = isEmpty();
        // The outline appears when the editor setting asks for it, and always for an empty box so
        // the box stays visible.
        boolean edgeTextShow = EditorSettings.isCachedDrawTextOutline() || isEmpty;
        if (edgeTextShow) {
            synchronized (TextBox.lock) {
                TextBox.measurePaint.setStyle(Paint.Style.STROKE);
                TextBox.measurePaint.setColor(Color.BLUE);
                canvas.drawRect(0f, 0f, width, height, TextBox.measurePaint);
            }
        }

        // now return once the debug information is added to the display list
        if (isEmpty) {
            return;
        }

        // set the size with one paint
        Typeface fontTypeFace = App.getFontManager().getTypeface(font);
        measurePaint.setTypeface(fontTypeFace != null ? fontTypeFace : Typeface.DEFAULT );
        measurePaint.setTextSize(size);
        measurePaint.setTextAlign(Paint.Align.LEFT);
        measurePaint.setSubpixelText(true);
        measurePaint.setUnderlineText(underline);
        FontEntry.applyStyle(measurePaint, style);

        // Under Justify each word is its own segment, so this loop draws word by word.
        int len = lines.size();
        for (int i = 0; i < len; i++) {
            LineSegment segment =  lines.get(i);
            canvas.drawText(text,
                    segment.start,
                    segment.end,
                    segment.x,  // Use x-position for current line
                    segment.y,
                    measurePaint);
        }
        measurePaint.setTypeface(null);
        FontEntry.resetStyle(measurePaint);
    }

    /**
     * Each key falls back to the current value when absent, and the keys mirror saveToBundle. size
     * and sizePdu, and lineSpacing and lineSpacingPdp, are read as separate keys rather than
     * derived from one another.
     */
    @NonNull
    public synchronized TextBox loadFromBundle(@NonNull String base, @NonNull Bundle bundle)  {
        text = BundleUtils.getStringOrDefault(bundle, base + ".text", text);
        size =  bundle.getFloat(base + ".size", size);
        sizePdu =  bundle.getInt(base + ".sizePDU", sizePdu);
        width = bundle.getFloat(base + ".width", width);
        height = bundle.getFloat(base + ".height", height);
        trimSpaces = bundle.getBoolean(base + ".trimSpaces", trimSpaces);
        autoHeight = bundle.getBoolean(base + ".autoHeight", autoHeight);
        underline = bundle.getBoolean(base + ".underline", underline);
        lineSpacing = bundle.getFloat(base + ".lineSpacing", lineSpacing);
        lineSpacingPdp = bundle.getInt(base + ".lineSpacingPDP", lineSpacingPdp);
        style = FontEntry.FontStyle.parse(BundleUtils.getStringOrDefault(bundle, base + ".fontStyle", style.toString()));
        alignment = HorizontalAlignment.parse(BundleUtils.getStringOrDefault(bundle, base + ".alignment", alignment.toString()));
        verticalAlignment = VerticalAlignment.parse(BundleUtils.getStringOrDefault(bundle, base + ".verticalAlignment", verticalAlignment.toString()));

        // load font settings
        font = FontEntry.fromBundle(base + ".font", bundle);
        return this;
    }

    /**
     * A null alignment is ignored and the current one kept; setFont and setVerticalAlignment treat
     * null the same way.
     */
    public synchronized void setAlignment(@Nullable HorizontalAlignment alignment) {
        if (alignment != null) {
            this.alignment = alignment;
            this.dirty = true;
        }
    }

    public synchronized void setAutoHeight(boolean autoHeight) {
        this.autoHeight = autoHeight;
        this.dirty = true;
    }

    public synchronized void setFont(@Nullable FontEntry font) {
        if (font != null) {
            this.font = font;
            this.dirty = true;
        }
    }

    /**
     * Keeps both forms in step: 0.25 is stored as the packed value of 25 percent.
     */
    public synchronized void setLineSpacing(float lineSpacing) {
        this.lineSpacing = lineSpacing;
        this.lineSpacingPdp = NumberUtil.packFloat(lineSpacing * 100f);
        this.dirty = true;
    }

    /**
     * The inverse of setLineSpacing: the packed percent is divided by 100 to give the fraction.
     */
    public synchronized void setLineSpacingPdp(int lineSpacingPdp) {
        this.lineSpacingPdp = lineSpacingPdp;
        this.lineSpacing = NumberUtil.toFloat(lineSpacingPdp) / 100f;
        this.dirty = true;
    }

    /**
     * Lays out at once and returns true only when a relevant size changed; in auto-height mode the
     * given height is ignored because layout computes it.
     */
    public synchronized boolean setBoundsChecked(float width, float height) {
        // do not check the height:
        if (autoHeight) {
            if (this.width != width) {
                this.width = width;
                layout();
                return true;
            }
        } else {
            if (this.width != width || this.height != height) {
                this.width = width;
                this.height = height;
                layout();
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike setBoundsChecked this does not compare with the old size. It lays out at once only in
     * auto-height mode; a fixed-height box is marked dirty and laid out at its next use.
     */
    public synchronized void setBounds(float width, float height) {
        if (autoHeight) {
            this.width = width;
            layout();
        } else {
            this.width = width;
            this.height = height;
            this.dirty = true;
        }
    }

    public synchronized void setStyle(@NonNull FontEntry.FontStyle style) {
        this.style = style;
        this.dirty = true;
    }

    public synchronized void setText(@Nullable String text) {
        this.text = text;
        this.dirty = true;
    }

    /**
     * Builds a new packed length from the current one and the new value through
     * LengthUtil.setLengthValue; size is then set to the argument itself, overriding the
     * millimetre value that setSizePdu derived.
     */
    public synchronized void setSize(float size) {
        int pdu2 = LengthUtil.setLengthValue(sizePdu,size);
        setSizePdu(pdu2);
        this.size = size;
        this.dirty = true;
    }

    public synchronized void setSizePdu(int pdu) {
        this.sizePdu = pdu;
        this.size =  LengthUtil.toMillimetres(pdu);
        this.dirty = true;
    }

    public synchronized void setTrimSpaces(boolean trimSpaces) {
        this.trimSpaces = trimSpaces;
        this.dirty = true;
    }

    public synchronized void setUnderline(boolean underline) {
        this.underline = underline;
        this.dirty = true;
    }

    public synchronized void setVerticalAlignment(@Nullable VerticalAlignment verticalAlignment) {
        if (verticalAlignment != null) {
            this.verticalAlignment = verticalAlignment;
            this.dirty = true;
        }
    }

    /**
     * Always writes format mark 1, so the vertical alignment field is always present; line spacing
     * is written in its packed percent form.
     */
    public synchronized void write(@NonNull XmlWriter fileWriter) {
        int mark = 1;
        fileWriter.writeChar('{');
        fileWriter.writeInt(mark);
        fileWriter.writeChar(',');
        fileWriter.writeEscapedString(text);
        fileWriter.writeChar(',');
        fileWriter.writeIntCompact(sizePdu);
        fileWriter.writeChar(',');
        fileWriter.writeFloat(width);
        fileWriter.writeChar(',');
        fileWriter.writeFloat(height);
        fileWriter.writeChar(',');
        fileWriter.writeBoolean(trimSpaces);
        fileWriter.writeChar(',');
        fileWriter.writeBoolean(autoHeight);
        fileWriter.writeChar(',');
        fileWriter.writeBoolean(underline);
        fileWriter.writeChar(',');

        fileWriter.writeIntWide(lineSpacingPdp);
        fileWriter.writeChar(',');
        fileWriter.writeString(style.toString());
        fileWriter.writeChar(',');
        fileWriter.writeString(alignment.toString());
        fileWriter.writeChar(',');
        if (mark >= 1) {
            fileWriter.writeString(verticalAlignment.toString());
            fileWriter.writeChar(',');
        }
        font.writeTo(fileWriter);
        fileWriter.writeChar('}');
    }

    /**
     * Keys are base plus a fixed suffix, so giving each box its own prefix keeps several boxes
     * apart in one Bundle.
     */
    public synchronized void saveToBundle(@NonNull String base, @NonNull Bundle bundle)  {
        bundle.putString(base + ".text", text);
        bundle.putFloat(base + ".size", size);
        bundle.putInt(base + ".sizePDU", sizePdu);
        bundle.putFloat(base + ".width", width);
        bundle.putFloat(base + ".height", height);
        bundle.putBoolean(base + ".trimSpaces", trimSpaces);
        bundle.putBoolean(base + ".autoHeight", autoHeight);
        bundle.putBoolean(base + ".underline", underline);
        bundle.putFloat(base + ".lineSpacing", lineSpacing);
        bundle.putInt(base + ".lineSpacingPDP", lineSpacingPdp);
        bundle.putString(base + ".fontStyle", style.toString());
        bundle.putString(base + ".alignment", alignment.toString());
        bundle.putString(base + ".verticalAlignment", verticalAlignment.toString());

        // save font settings
        font.saveToBundle(base + ".font", bundle);
    }

    // Iterator class for precise control
    public static class CodePointIterator {
        /**
         * pos and length count chars, not code points; codePoint and charCount describe the code
         * point at pos and are refreshed by advance and seek, so a supplementary character spans 2
         * chars.
         */
        String text;
        int pos;
        int length;
        int codePoint;
        int charCount;

        public static class Fit {
            int chars;
            float width;
        }

        /**
         * One Fit per iterator, reused: each fitChars call overwrites and returns this same
         * object.
         */
        final Fit fit = new Fit();

        public CodePointIterator(String text) {
            this.text = text;
            this.pos = 0;
            this.length = text.length();
            if (pos < length) {
                this.codePoint = this.text.codePointAt(pos);
                this.charCount = Character.charCount(codePoint);
            }
            text.codePointCount(0, length); // result is not used
        }

        // Check if we've reached the end
        public boolean isAtEnd() {
            return pos >= length;
        }

        public boolean hasNext() {
            return pos < length;
        }

        /**
         * Returns how many of the next chars come before the first CR or LF, or chars unchanged
         * when none lies among them; for "ab\ncd" with chars 5 it returns 2.
         */
        public int measureLineChars(int chars) {
            int start = pos;
            int end = Math.min(start + chars, length);
            int newLineChars = 0;
            for (int j = start; j < end; j++) {
                char ch = text.charAt(j);
                if (ch == '\r' || ch == '\n') {
                    return newLineChars;
                }
                newLineChars++;
            }
            return chars;
        }

        /**
         * Keeps the fit when it reaches the end of the text or the next char is a space. Otherwise
         * it backs up to the last space after pos and returns the length through that space; with
         * no such space the whole fit is kept, so a word wider than the box is split.
         */
        public int wordBreakBefore(int quickChars) {
            int end = pos + quickChars;
            if (end >= length) {
                return quickChars;
            }
            else if(text.charAt(end) == ' ' ) {
                return quickChars;
            } else {
                end--;
                while (end > pos && text.charAt(end) != ' ') {
                    end--;
                }
                if (end <= pos) {
                    return quickChars;
                }
                return  end - pos + 1;
            }
        }

        /**
         * Grows the run one code point at a time while its width stays strictly below maxWidth,
         * measuring the whole run each time rather than summing per-character widths. The first
         * code point is kept whatever its width.
         */
        public Fit fitChars(@NonNull Paint paint, float maxWidth) {
            int foundChars = getCharCount();

            float foundWidth = paint.measureText(text,
                    pos, pos + foundChars);

            int end = pos + (foundChars);
            while (end < length) {
                int oneMore =  Character.charCount(text.codePointAt(end));
                float moreWidth = paint.measureText(text,
                        pos, pos + (foundChars + oneMore));
                if (moreWidth < maxWidth) {
                    foundWidth = moreWidth;
                    foundChars += oneMore;
                    end += oneMore;
                } else {
                    break;
                }
            }
            fit.chars = foundChars;
            fit.width = foundWidth;
            return fit;
        }

        // Access current code point and its char count
        public int getCharCount() {  // Number of chars for this code point (1 or 2)
            return charCount;
        }

        public int getLength() {  // Total length of the string
            return length;
        }

        public int getPosition() {
            return pos;
        }

        public boolean isSpace() {
            return codePoint == ' ';
        }

        public float measureWidth(@NonNull Paint paint, int wide) {
            return paint.measureText(text, pos, pos + wide);
        }

        // Move to the next code point, returns false if at end
        public boolean advance() {
            // Returns false at the end, leaving codePoint and charCount at their last values.
            pos += charCount;
            if (pos < length) {
                this.codePoint = this.text.codePointAt(pos);
                this.charCount = Character.charCount(codePoint);
                return true;
            }
            return false;
        }

        /**
         * A position at or past the end leaves codePoint and charCount unchanged, and hasNext then
         * reports false.
         */
        public void seek(int position) {
            this.pos = position;
            if (pos < length) {
                this.codePoint = this.text.codePointAt(pos);
                this.charCount = Character.charCount(codePoint);
            }
        }

        /**
         * Advances over ' ' chars only; tabs and other whitespace are kept.
         */
        public void skipSpaces() {
            if (!hasNext()) {
                return;
            }
            while (isSpace() && advance())
                ;
        }
    }

    /**
     * Lays out only when dirty; layout leaves dirty set while the box has no usable size.
     */
    public synchronized void ensureLayout() {
        if (this.dirty) {
            layout();
        }
    }

    @Nullable
    public synchronized HorizontalAlignment getAlignment() {
        return alignment;
    }

    public synchronized boolean isAutoHeight() {
        return autoHeight;
    }

    /**
     * Widest segment of the current layout, or 0 with no lines; it reads lines as they are without
     * calling ensureLayout first.
     */
    public synchronized float getMaxLineWidth() {
        float foundLineWidth = 0;
        for (LineSegment segment : lines) {
            if (segment.lineWidth > foundLineWidth) {
                foundLineWidth = segment.lineWidth;
            }
        }
        return foundLineWidth;
    }

    @Nullable
    public synchronized FontEntry getFont() {
        return font;
    }

    public synchronized float getHeight() {
        return height;
    }

    public synchronized int getLineSpacingPdp() {
        return lineSpacingPdp;
    }

    /**
     * Steps by code points so a surrogate pair is never cut: with maxLength 10 and a 15-char ASCII
     * text it keeps 7 chars plus "...", 10 in all.
     */
    @NonNull
    public synchronized String getTruncatedText(int maxLength) {
        if (text.length() > maxLength) {
            int i;
            for (i = 0; i < maxLength - 3; i += Character.charCount(text.codePointAt(i))) {
            }
            return text.substring(0, i) + "...";
        }
        return text;
    }

    /**
     * index counts segments, so under Justify it selects a single word rather than a whole line.
     */
    @NonNull
    public synchronized String getLineText(int index) {
        LineSegment segment = lines.get(index);
        return text.substring(segment.start, segment.end);
    }

    /**
     * Counts segments, which under Justify can exceed the number of visual lines.
     */
    public synchronized int getLineCount() {
        return lines.size();
    }

    public synchronized float getLineWidth(int index) {
        return lines.get(index).lineWidth;
    }

    public synchronized float getLineX(int index) {
        return lines.get(index).x;
    }

    public synchronized float getLineY(int index) {
        return lines.get(index).y;
    }

    @Nullable
    public synchronized FontEntry.FontStyle getStyle() {
        return style;
    }

    @Nullable
    public synchronized String getText() {
        return text;
    }

    public synchronized float getSize() {
        return size;
    }

    public synchronized int getSizePdu() {
        return sizePdu;
    }

    public synchronized boolean isTrimSpaces() {
        return trimSpaces;
    }

    public synchronized boolean isUnderline() {
        return underline;
    }

    @Nullable
    public synchronized VerticalAlignment getVerticalAlignment() {
        return verticalAlignment;
    }

    public synchronized float getWidth() {
        return width;
    }
}
