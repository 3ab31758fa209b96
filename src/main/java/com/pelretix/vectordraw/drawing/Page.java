/*
 * Models one page of a drawing: its size, a background fill held by a FillPainter, and an ordered
 * list of layers drawn after that background. Coordinates are centred, with the page spanning from
 * minus half to plus half its width and height around the origin; the background, the mask and
 * resize all assume this. Layers record their owning page, addItem, insertItemAt and removeItem
 * keep that link in step with the list, and most other layer calls assert it. Picture-cache
 * changes arrive through invalidateItems and containsTarget, which check the page fill before the
 * layers.
 */
package com.pelretix.vectordraw.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.anchor.Anchor;
import com.pelretix.vectordraw.colourpicker.Checkerboard;
import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.cache.PictureCache.CacheEntry;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.fill.FillPainter;
import com.pelretix.vectordraw.fill.PictureFill;
import com.pelretix.vectordraw.fill.SolidFill;
import com.pelretix.vectordraw.layer.Layer;
import com.pelretix.vectordraw.layer.LayerRenderer;
import com.pelretix.vectordraw.drawing.paint.PaintFactory;
import com.pelretix.vectordraw.menu.EditorSettings;
import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.util.ListOps;

import java.util.ArrayList;

public class Page {
	
	/**
	 * Draw order is list order, and getItems hands out this same list.
	 */
	private final ArrayList<Layer> items;

	private Document document = null;
	
	private PageSize pageSize;
	
	private float height;
	private float width;
	private FillPainter style = new FillPainter();
	/**
	 * Lazily built checkerboard paint, used where the fill has no paint.
	 */
	private Paint cachedPaint = null;

    /**
     * Width and height must be set before setStyle because the fill is fitted to them. A negative
     * capacity becomes 0.
     */
    public Page(PageSize pageSize, int initialCapacity, Fill style) {
		
        this.items = new ArrayList<Layer>(Math.max(0, initialCapacity));
        this.pageSize = new PageSize(pageSize);
        this.width = pageSize.getWidth();
        this.height = pageSize.getHeight();
        this.setStyle(style);
	}

    public Page(PageSize pageSize) {
        
        this.items = new ArrayList<Layer>();
        this.pageSize = new PageSize(pageSize);
        this.width = pageSize.getWidth();
        this.height = pageSize.getHeight();
        this.setStyle(new SolidFill(Color.WHITE));
        
        this.addNewItem();
    }

    /**
     * Passing a PictureFill back through setStyle refits it to the page; then every layer is
     * reset.
     */
    public void refreshItems() {
        
        if (this.getStyle() instanceof PictureFill) {
            this.setStyle(this.getStyle());
        }
        
        for (Layer item: this.items) {
            item.reset();
        }
    }
    
    /**
     * Only a fill whose bitmap is target is touched. Action 0 clears its picture and refits only
     * when setPicture reports true, and action 1 just refits. Every layer then gets the same
     * target and action.
     */
    public void invalidateItems(CacheEntry target, int action) {

        // The page's own fill may reference the target too.
        if (this.getStyle() instanceof PictureFill) {
            
            PictureFill style = (PictureFill)this.getStyle();
            
            if (style.getBitmap() == target
                    && (action == 0 ? style.setPicture(null) : action == 1)) {
                
                this.setStyle(style);
            }
        }
        
        for (Layer layer: this.items) {
            layer.applyChange(target, action);
        }
    }

    public void attachItem(Layer item) {
        
        App.check(item.getOwner() == this);
        ListOps.moveDown(this.items, item);
    }
    
    public void detachItem(Layer item) {
        
        App.check(item.getOwner() == this);
        ListOps.moveUp(this.items, item);
    }

    /**
     * Clears the layer's owner before removing it, and returns false if the list didn't hold it.
     */
    public boolean removeItem(Layer item) {
        
        App.check(item.getOwner() == this);
        
        item.setOwner(null);
        return this.items.remove(item);
    }
    
    /**
     * Centre leaves shapes where they are, since the page grows or shrinks evenly around the
     * origin. Other anchors move every shape by half the size change times the anchor's factor:
     * widening from 100 to 200 with a horizontal factor of 1 shifts shapes by 50 on x. The fill is
     * refitted last, after the new size is stored.
     */
    public void resize(PageSize newPageSize, Anchor anchor) {
        
        if (anchor == Anchor.Centre) {
            
            this.pageSize = newPageSize;
            this.width = newPageSize.getWidth();
            this.height = newPageSize.getHeight();
        }
        else {
            
            float newWidth = newPageSize.getWidth();
            float newHeight = newPageSize.getHeight();
            
            // Adjust the layers.
            float widthDelta = (newWidth - this.width) * 0.5F;
            float heightDelta = (newHeight - this.height) * 0.5F;
            
            float deltaX = anchor.horizontal.toFactor() * widthDelta;
            float deltaY = anchor.vertical.toFactor() * heightDelta;
            
            for (Layer layer: this.items) {
                layer.moveShapesBy(deltaX, deltaY);
            }
            
            this.pageSize = newPageSize;
            this.width = newWidth;
            this.height = newHeight;
        }
        
        this.setStyle(this.getStyle());
    }

    /**
     * A non-null fill drops the checkerboard paint so getPatternPaint builds it again.
     */
    public void setStyle(Fill style) {
        
        this.style.setFill(style, this.getWidth(), this.getHeight());
        
        if (style != null) {
            this.cachedPaint = null;
        }
    }
    
    /**
     * A page can be given a document only once.
     */
    public void setDocument(Document document) {
        
        App.check(this.document == null);
        this.document = document;
    }
    
    public boolean addItem(Layer item) {
        
        App.check(item.getOwner() == null);
        item.setOwner(this);
        return this.items.add(item);
    }
    
    /**
     * An index equal to the size appends. An out-of-range index returns false and leaves the
     * layer's owner unchanged.
     */
    public boolean insertItemAt(Layer item, int index) {
        
        if (index < 0 || index > this.items.size()) {
            return false;
        }
        
        App.check(item.getOwner() == null);
        item.setOwner(this);
        this.items.add(index, item);
        
        return true;
    }
    
    /**
     * Places item immediately after aboveItem, which must belong to this page, so it draws after
     * it.
     */
    public void insertItemAfter(Layer aboveItem, Layer item) {
        
        App.check(aboveItem.getOwner() == this);
        
        int index = this.indexOfItem(aboveItem) + 1;
        this.items.add(index, item);
        
        item.setOwner(this);
    }
        
    /**
     * An inverse even-odd path around the page rectangle fills everything outside the page with
     * the mask colour.
     */
    public void clipPage(ShapeDrawer drawer, int mask) {
        
        if (EditorSettings.isCachedMaskOutsidePage()) {
            
            // Mask out everything outside the page.
            Path path = drawer.resetPath();
            path.addRect(-this.width * 0.5F, -this.height * 0.5F, 
                    this.width * 0.5F, this.height * 0.5F, 
                    Path.Direction.CCW);

            path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
            
            drawer.setFillStyle();
            drawer.setPaintColor(mask);
            drawer.drawPath(path);
        }
    }

    /**
     * usePaint floods the whole canvas; otherwise only the page rectangle is painted. A fill with
     * no paint draws nothing here, whereas draw shows the checkerboard.
     */
    public void drawPaper(ShapeDrawer drawer, boolean usePaint) {
        
        // Draw the background.
        Paint paint = this.getStylePaint();
        
        if (paint != null) {
            
            if (usePaint) {
                drawer.fillCanvasWithPaint(paint);
            }
            else {
                drawer.getCanvas().drawRect(-this.width * 0.5F, -this.height * 0.5F, 
                        this.width * 0.5F, this.height * 0.5F, paint);
            }
        }
    }

    /**
     * Without a renderer, layers draw in list order, and a false checkVisible draws hidden layers
     * too.
     */
    public void drawItems(LayerRenderer r, ShapeDrawer drawer, 
            boolean checkVisible) {
        
        if (r != null) {
            r.drawLayersFiltered(drawer, this, checkVisible);
        }
        else {
            for (Layer layer: this.items) {
                
                if (checkVisible == false || layer.isVisible()) {
                    
                    layer.draw(drawer);
                }
            }
        }
    }

    public Fill getStyle() {
        return this.style.getFill();
    }
    
    public Paint getStylePaint() {
        return this.style.getPaint();
    }
    
    public Paint getPatternPaint() {
    
        if (this.cachedPaint == null) {
        
            Bitmap checkerboardPattern = Checkerboard.createCheckerBitmap(10);
            
            Shader shader 
                    = new BitmapShader(checkerboardPattern, 
                            Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    
            
            this.cachedPaint = PaintFactory.createPaint();
            
            this.cachedPaint.setShader(shader);
        }
        
        return this.cachedPaint;
    }

    public int getItemCount() {
        return this.items.size();
    }
    
    public Document getDocument() {
        return this.document;
    }
    
    public float getHeight() {
        return this.height;
    }
    
    public int getPageNumber() {
    	return this.pageSize.getHeightPdu();
    }
    
    public int indexOfItem(Layer item) {
        
        App.check(item.getOwner() == this);
        return this.items.indexOf(item);
    }
    
    public Layer getItem(int i) {
        
        if (i < 0 || i >= this.items.size()) {
            return null;
        }
        
        return this.items.get(i);
    }
    
    /**
     * Changes made through this list skip the owner bookkeeping.
     */
    public ArrayList<Layer> getItems() {
    	return this.items;
    }
    
    /**
     * Returns -1 when the page has no document.
     */
    public int getIndexInDocument() {
        
        if (this.document == null) {
            return -1;
        }
        
        return this.document.indexOfPage(this);
    }
    
    public PageSize getPageSize() {
        return this.pageSize;
    }
    
    public float getWidth() {
        return this.width;
    }
    
    public int getPageSizeKind() {
        return this.pageSize.getWidthPdu();
    }
    
    /**
     * Compares by identity, not equals.
     */
    public boolean containsItem(Layer layer) {
        
        for (Layer item: this.items) {
            
            if (item == layer) {
                return true;
            }
        }

        return false;
    }
    
    public boolean containsTarget(CacheEntry target) {

        // The page's own fill may reference the target too.
        if (this.getStyle() instanceof PictureFill) {
            
            PictureFill style = (PictureFill)this.getStyle();
            
            if (style.getBitmap() == target) {
                return true;
            }
        }
        
        for (Layer layer: this.items) {
            
            if (layer.containsShape(target)) {
                return true;
            }
        }
        
        return false;
    }

    public void hideItems() {
        
        for (Layer layer: this.items) {
            layer.setVisible(false);
        }
    }
    
    public void showItems() {
        
        for (Layer layer: this.items) {
            layer.setVisible(true);
        }
    }

    /**
     * Names the layer from the current count, so a page holding two layers passes 2 to layerName.
     */
    public Layer addNewItem() {

        Layer layer = new Layer(true, 
                Layer.layerName(this.items.size()));
        
        if (this.addItem(layer)) {
            return layer;
        }

        return null;
    }

    /**
     * Always paints the page rectangle, using the checkerboard when the fill has no paint. Then it
     * draws the layers against the viewport, through the renderer when one is given.
     */
    public void draw(LayerRenderer r, ShapeDrawer drawer, Viewport viewport) {
        
        // Draw the background.
        Paint paint = this.getStylePaint();
        
        if (paint == null) {
            paint = this.getPatternPaint(); // Show a Transparent Pattern.
        }
        
        // Always have a background.
        if (paint != null) {
            
            drawer.getCanvas()
                    .drawRect(-this.width * 0.5F, -this.height * 0.5F, 
                            this.width * 0.5F, this.height * 0.5F, paint);
        }

        if (r != null) {
            r.drawLayers(drawer, viewport, this);
        }
        else {
            for (Layer layer: this.items) {
                layer.drawIfVisible(drawer, viewport);
            }
        }
    }
}
