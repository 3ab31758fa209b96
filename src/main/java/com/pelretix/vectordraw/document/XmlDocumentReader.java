/*
 * Parses the drawing XML into a Page by recursive descent over one TokenReader. readDrawing2 reads
 * the page size, an optional fill, a size hint and then layers. Each layer wraps one group, each
 * group holds items and nested groups, and each item holds a placement, a paintable and optional
 * fill, stroke and effects. Each reader skips whitespace first and returns null or a default when
 * its opening tag is absent, so optional elements are recognised only in the order the methods
 * read them. The version given to setVersion selects legacy handling and must be set before
 * reading.
 */
package com.pelretix.vectordraw.document;

import android.util.Log;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.drawing.ObjectRegistry;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.fill.FillGradient;
import com.pelretix.vectordraw.fill.PictureFill;
import com.pelretix.vectordraw.layer.Layer;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.ItemPlacement;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.PaintableBase;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.paintable.PaintableShape;
import com.pelretix.vectordraw.paintable.PaintableText;
import com.pelretix.vectordraw.paintable.ShapeGroup;
import com.pelretix.vectordraw.stroke.GradientStroke;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.pagesize.PageSize;

import java.io.IOException;
import java.io.Reader;

public class XmlDocumentReader {

    /**
     * The one token source shared by every read method; each call continues where the previous one
     * stopped.
     */
    final TokenReader tokens;

    public XmlDocumentReader(Reader r) {
        tokens = new TokenReader(r);
    }




    private int readAlpha() throws IOException {
        tokens.skipChars(XmlTags.whitespace);
        if (tokens.acceptPrefix(XmlTags.alphaOpen)) {
            int alpha = tokens.readIntBetween(XmlTags.alphaClose);
            return alpha;
        }
        return 255; //default

    }

    private String readLayerName() throws IOException {
        tokens.skipChars(XmlTags.whitespace);
        if (tokens.acceptPrefix(XmlTags.nameOpen)) {
            String layerName = tokens.readWrappedStringUntilSequence(XmlTags.nameClose);
            return layerName;
        }
        return null;
    }

    /**
     * A result of 0 means no hint was stored, and callers then skip the count check.
     */
    private int readSizeHint() throws IOException {
        tokens.skipChars(XmlTags.whitespace);
        if (tokens.acceptPrefix(XmlTags.sizehintOpen)) {

            return tokens.readIntBetween(XmlTags.sizehintClose);
        } else {
            return 0;
        }

    }

    private boolean readVisible() throws IOException {
        tokens.skipChars(XmlTags.whitespace);
        if (tokens.acceptPrefix(XmlTags.visibleOpen)) {

            boolean visible = tokens.readBooleanUntilSequence(XmlTags.visibleClose);
            return visible;

        } else {
            return true;
        }
    }
    /**
     * Returns null rather than throwing when the input does not start with a drawing element,
     * which lets callers tell an absent drawing from a malformed one.
     */
    public Page readDrawing2(ObjectRegistry registry) throws IOException {
        tokens.skipChars(XmlTags.whitespace);
        if (!tokens.acceptPrefix(XmlTags.drawingOpen)) {
            return null;
        }

        // has PageSize, or else the legacy
        // <width>400.000</width>
        // <height>252.000</height>
        PageSize size = readPageSize();

        // Without a pagesize element, the size comes from the legacy width and height elements,
        // read in that order and converted through PageSize.ofPoints.
        if (size==null) { // legacy drawing
            tokens.skipChars(XmlTags.whitespace);
            float width = tokens.readFloatBetween(XmlTags.widthOpen, XmlTags.widthClose);
            tokens.skipChars(XmlTags.whitespace);
            float height = tokens.readFloatBetween(XmlTags.heightOpen, XmlTags.heightClose);
            size = PageSize.ofPoints(width,height);
        }



        Fill fill = readFill(registry); // optional
        int size_hint = readSizeHint();
        // The fill and the size hint must come before the first layer, because the page is built
        // from them before the layer loop starts.
        Page page = new Page(size,size_hint,fill);
        int count=0;
        // layer loop
        Layer layer;
        // Layers are read until the next token is not a layer opening tag. count advances only for
        // layers the page accepts, and it is also passed as the number used to name layers stored
        // without a name.
        while ((layer = readLayer(registry,count))!=null) {
            if (page.addItem(layer)) count++;
        }

        // check the layer's sizehint
        if (size_hint>0 && count!=size_hint) {

            Log.w("XMLReader", "readDrawing() : sizehint incorrect");
        }

        // After the last layer only whitespace may come before the closing drawing tag; anything
        // else throws.
        tokens.skipChars(XmlTags.whitespace);
        if (!tokens.acceptPrefix(XmlTags.drawingClose)) {

            throw (new IOException("Parse Exception, Drawing has no end tag"));
        }

        return page;


    }

    /**
     * Returns null when no fx element follows. Otherwise Effect.readEffect parses the content, and
     * the closing fx tag must follow it.
     */
    public Effect readEffects() throws IOException {
        Effect result = null;
        tokens.skipChars(XmlTags.whitespace);
        if (tokens.acceptPrefix(XmlTags.fxOpen)) {
            result = Effect.readEffect(tokens);
            tokens.skipChars(XmlTags.whitespace);
            if (!tokens.acceptSequence(XmlTags.fxClose)) {
                throw (new IOException("Parse Exception, FX has no end tag"));
            }

        }
        return result;

    }
    /**
     * Like readEffects, this returns null when no fill element follows. The registry is handed on
     * to Fill.read.
     */
    public Fill readFill(ObjectRegistry registry) throws IOException {

        Fill fill = null;
        tokens.skipChars(XmlTags.whitespace);
        if (tokens.acceptPrefix(XmlTags.fillOpen)) {
            fill = Fill.read(tokens,registry);
            tokens.skipChars(XmlTags.whitespace);
            if (!tokens.acceptSequence(XmlTags.fillClose)) {
                throw (new IOException("Parse Exception, Fill has no end tag"));
            }

        }
        return fill;

    }
    /**
     * Reads one group and calls itself for nested groups. It returns null without failing when no
     * group opening tag follows.
     */
    public ShapeGroup readGroup2(ObjectRegistry registry) throws IOException {
        ShapeGroup group=null;
        ItemPlacement state = null; // need to know if state was found

        tokens.skipChars(XmlTags.whitespace);
        boolean groupStartFound=tokens.acceptPrefix(XmlTags.groupOpen);
        if (!groupStartFound) return group;

        // optional group state
        tokens.skipChars(XmlTags.whitespace);
        if (tokens.acceptPrefix(XmlTags.stateOpen)) {

            state=new ItemPlacement();
            state.parse(tokens);
            tokens.skipChars(XmlTags.whitespace);
            if (!tokens.acceptSequence(XmlTags.stateClose)) {
                throw (new IOException("Parse Exception, Group State has no end tag"));
            }
        }


        DrawableNode item;


        // A positive hint is passed to the ShapeGroup constructor and is later compared with the
        // number of children added.
        int size_hint = readSizeHint();
        group = size_hint>0?new ShapeGroup(size_hint):new ShapeGroup();
        // A group with a stored state gets that placement and automatic bounds. A group without
        // one has automatic bounds turned off.
        if (state!=null) {
            if (!group.getAutoBounds()) {
                group.setAutoBounds(true);
            }
            group.setPlacement(state);    // group has a state

        } else {
            group.setAutoBounds(false);
        }
        int count=0;
        // Each pass tries an item first and then a group. Both return null when their opening tag
        // is not next, so the loop ends at the first other element, which must be the closing
        // group tag. Children are counted only when addChild accepts them.
        while((item = readItem(registry))!=null ||
        		(item = readGroup2(registry))!=null	)
        {    // is sub item or group
        	if (group.addChild(item)) count++;
        }

        // check the group's sizehint
        if (size_hint>0 && count!=size_hint) {

            Log.w("XMLReader", "readGroup() : sizehint incorrect");
        }

        tokens.skipChars(XmlTags.whitespace);
        if (!tokens.acceptPrefix(XmlTags.groupClose)) {

            throw (new IOException("Parse Exception, Group has no end tag"));
        }
        return group;

    }
    /** Read an item from the current Xml string, according to the valid
     * xml vocab. An item is by default returned as an ItemSingle
     * @return the item read or null if not found
     * @throws IOException
     */
    public DrawableNode readItem(ObjectRegistry registry) throws IOException {

        // item
        tokens.skipChars(XmlTags.whitespace);
        if (!tokens.acceptPrefix(XmlTags.itemOpen)) {
            return null;
        }

        // Every item gets a placement. Newer files store it in a state element; older ones store
        // separate x, y, r and flip elements.
        ItemPlacement state=new ItemPlacement();

        tokens.skipChars(XmlTags.whitespace);
        PaintableBase paintable;

        if (tokens.acceptPrefix(XmlTags.stateOpen)) { //newer state parameter

            state.parse(tokens);
            tokens.skipChars(XmlTags.whitespace);
            if (!tokens.acceptSequence(XmlTags.stateClose)) {
                throw (new IOException("Parse Exception, Item State has no end tag"));
            }

            paintable = readPaintable();

            if (paintable == null) {
                throw (new IOException("Parse Exception, Item must have a paintable"));
            }


        } else { // older x y r flip params
            // Legacy layout: x, then y, then an optional r (default 0) and an optional flip
            // (default None), in that order.
            tokens.skipChars(XmlTags.whitespace);
            float x = tokens.readFloatBetween(XmlTags.xOpen, XmlTags.xClose);


            tokens.skipChars(XmlTags.whitespace);
            float y = tokens.readFloatBetween(XmlTags.yOpen, XmlTags.yClose);


            tokens.skipChars(XmlTags.whitespace);
            // r is parsed with Float.parseFloat, so a malformed value raises NumberFormatException
            // instead of IOException.
            float r = tokens.acceptPrefix(XmlTags.rOpen) ?
                    Float.parseFloat(tokens.readUntilSequence(XmlTags.rClose))
                    : 0f;
            ItemPlacement.Flip flip = ItemPlacement.Flip.None;
            tokens.skipChars(XmlTags.whitespace);
            if (tokens.acceptPrefix(XmlTags.flipOpen)) {
                String t = tokens.readUntilSequence(XmlTags.flipClose);
                flip = ItemPlacement.Flip.fromString(t, flip);

            }


            state.setX(x);
            state.setY(y);
            state.setRotation(r);
            state.setFlip(flip);


            // state variables done
            paintable = readPaintable();

            if (paintable == null) {
                throw (new IOException("Parse Exception, Item must have a paintable"));
            }

            // legacy items take their state size from the paintable
            state.setWidth(paintable.getWidth());
            state.setHeight(paintable.getHeight());

        }

        Fill fill = readFill(registry);
        Stroke stroke = readStroke(); //could be null

        // When the version mark is below 13, gradient fills, picture fills and gradient strokes
        // are fitted to the item's width and height, which for legacy items come from the
        // paintable. Example: mark 12 with a FillGradient on a 100 by 50 item calls
        // adjustForStretch(100, 50).
        if (tokens.getMark()<13) {
            //stretch the gradient
            if (fill instanceof FillGradient) {
                ((FillGradient)fill).adjustForStretch(state.getWidth(), state.getHeight());
            } else if (fill instanceof PictureFill) {
            	PictureFill pf = (PictureFill)fill;
            	pf.stretchTo(state.getWidth(), state.getHeight());
            }
            if (stroke instanceof GradientStroke) {
                GradientStroke gs = (GradientStroke)stroke;
                gs.getFill().adjustForStretch(state.getWidth(), state.getHeight());
            }
        }

        Effect effect=readEffects();

        tokens.skipChars(XmlTags.whitespace);
        if (!tokens.acceptPrefix(XmlTags.itemClose)) {

            throw (new IOException("Parse Exception, Item has no end tag"));
        }

        // The item is built only after its closing tag is confirmed, so a malformed item raises an
        // exception and no partial item is returned.
        ItemSingle item = new ItemSingle(state, paintable);
        item.setFill(fill);
        item.setStroke(stroke);
        item.setEffect(effect);

        return item;
    }
    public Layer readLayer(ObjectRegistry registry,int number) throws IOException {
        Layer layer=null;
        tokens.skipChars(XmlTags.whitespace);
        boolean layerStartFound=tokens.acceptPrefix(XmlTags.layerOpen);
        if (!layerStartFound) return layer;

        // The layer header elements are optional but must come in this order: sizehint, visible,
        // name, alpha. Missing ones read as 0, true, null and 255.
        int size_hint = readSizeHint();
        boolean visible = readVisible();
        String layerName = readLayerName();
        int alpha=readAlpha();

        // handle old files without names
        if (null==layerName) {
            // Example: an unnamed layer read after two accepted layers gets Layer.layerName(2).
            layerName=Layer.layerName(number);
        }
        // old files: a stored "Layer 2" is read as "Layer 1"
        else if (tokens.getMark()<14) {
	        if ("Layer 2".equals(layerName)) {
	        	layerName = "Layer 1";
	        }
        }
        if (size_hint>1) {
            App.log("XMLReader", "readLayer, sizehint!=1, Layers have only one top level group");
        }

        ShapeGroup group = this.readGroup2(registry);
        if (group == null) {
            throw (new IOException("Parse Exception, Layer has no group"));
        }

        layer = new Layer(group,visible,layerName,alpha);
        group.recomputeBounds();// ENSURE BOUNDS ARE CALCULATED CORRECTLY AT LOAD TIME !!

        tokens.skipChars(XmlTags.whitespace);
        if (!tokens.acceptPrefix(XmlTags.layerClose)) {

            throw (new IOException("Parse Exception, Layer has no end tag"));
        }
        return layer;

    }

	/**
	 * Reads a pagesize element that holds a name, a width and a height separated by commas, such
	 * as <pagesize>Custom,400,252</pagesize>. It returns null when the element is absent, which
	 * sends readDrawing2 to the legacy width and height elements.
	 */
	public PageSize readPageSize() throws IOException {
		PageSize result = null;
		   tokens.skipChars(XmlTags.whitespace);
	        if (tokens.acceptPrefix(XmlTags.pagesizeOpen)) {

	            tokens.skipChars(XmlTags.whitespace);
	            String name = tokens.readUntil(',');
	            
	            tokens.skipChars(XmlTags.whitespace);
	            int width = tokens.readParsedUntil(',');

	            tokens.skipChars(XmlTags.whitespace);
	            int height = tokens.readParsedBetween(XmlTags.pagesizeClose);
	            
	            result = new PageSize(name,width,height);
	        }

	    return result;

	}

	/**
	 * Tries shape, text and path elements in that order and returns null when none follows;
	 * readItem turns that null into an error. Each branch requires its matching closing tag.
	 */
	public PaintableBase readPaintable() throws IOException {

        //paintable
        PaintableBase paintable=null;
        tokens.skipChars(XmlTags.whitespace);
        if (tokens.acceptPrefix(XmlTags.shapeOpen)) {
            paintable = PaintableShape.parse(tokens);

            tokens.skipChars(XmlTags.whitespace);
            if (!tokens.acceptSequence(XmlTags.shapeClose)) {

                throw (new IOException("Parse Exception, Shape has no end tag"));
            }
        }//end

                //text
        else if (tokens.acceptPrefix(XmlTags.textOpen)) {

            paintable = PaintableText.parse(tokens);

            tokens.skipChars(XmlTags.whitespace);
            if (!tokens.acceptSequence(XmlTags.textClose)) {

                throw (new IOException("Parse Exception, Text has no end tag"));
            }
        } //end
        //path
        else if (tokens.acceptPrefix(XmlTags.pathOpen)) { //no spaces between <pathopen

            paintable = PaintablePath.parse(tokens);

            tokens.skipChars(XmlTags.whitespace);
            if (!tokens.acceptSequence(XmlTags.pathClose)) {

                throw (new IOException("Parse Exception, Path has no end tag"));
            }
        } //end

        return paintable;

    }

    /**
     * Like readFill, this returns null when no stroke element follows, but it needs no registry.
     */
    public Stroke readStroke() throws IOException {

        Stroke stroke = null;
        tokens.skipChars(XmlTags.whitespace);
        if (tokens.acceptPrefix(XmlTags.strokeOpen)) {
            stroke = Stroke.read(tokens);
            tokens.skipChars(XmlTags.whitespace);
            if (!tokens.acceptSequence(XmlTags.strokeClose)) {
                throw (new IOException("Parse Exception, Stroke has no end tag"));
            }

        }
        return stroke;

    }

    /**
     * The version is kept as the TokenReader mark. readItem compares it with 13 and readLayer with
     * 14 to choose legacy handling, so it must be set before readDrawing2 is called.
     */
    public void setVersion(int version) {
        tokens.setMark(version);

    }





}
