/*
 * Lays out added shapes in a wrapping grid of equal cells, draws them inside its own ThingView and
 * turns touches into selection and click callbacks. addItem grows the cell size, and setScale then
 * derives columns, rows and content size from the available width. drawShape and itemAt walk the
 * cells in the same row-by-row order. The selected field ties press, drawing and release together.
 */
package com.pelretix.vectordraw.controls;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.pelretix.vectordraw.thing.ThingView;

import java.util.ArrayList;

public class ItemGrid2 extends ShapeThing{

    private final ThingView view;
    private ArrayList<ShapeThing> items = new ArrayList<>();
    private int rows;
    private int columns;
    private float contentWidth;
    private float contentHeight;
    private float cellWidth = 0;
    private float cellHeight = 0;
    private float padding = 0;
    private float cornerRadius = 0;

    public ItemGrid2(Context context, float padding){
        this.padding = padding;

        view = new ThingView(context, ThingView.SizeMode.MeasureThing);

        view.setMyListener(new TouchListener(false){

            @Override
            public boolean onCancel() {
                return clearSelection();
            }

            @Override
            public boolean onPress(float x, float y, float width, float height){
                return pressAt(x, y);
            }

            @Override
            public boolean onLongPress(float x, float y) {
                return longPressAt(x, y);
            }

            @Override
            public boolean onRelease(float x, float y, float width, float height) {
                return releaseAt(x, y);
            }
        });

        view.setThing(this);
    }

    @Override
    public float getHeight() {
        return contentHeight;
    }

    @Override
    public float getWidth() {
        return contentWidth;
    }

    @Override
    public void setScale(float width, float height) {
        if(items.size() == 0) {
            contentHeight = 0;
            contentWidth = 0;
            return;
        }

        // number of whole cells that fit in the available width
        columns = (int)((width)/cellWidth);
        if(columns == 0) {
            contentWidth = 0;
            return;
        }
        // Rows round up so a partial last row still counts; e.g. width 500 and cellWidth 120 give
        // 4 columns, 10 items then give 3 rows, and the content width is 480.
        rows = (int)Math.ceil((float)items.size()/(float)columns);
        contentWidth = columns * cellWidth;
        contentHeight = rows* cellHeight;
        cornerRadius = Math.min(cellWidth, cellHeight)*.25f;
    }

    ShapeThing selected = null;
    @Override
    public void drawShape(ShapeDrawer sd) {
        int count = items.size();
        int itemPosition= 0;
        // Each item is drawn with the canvas translated to its cell centre, starting half a cell
        // in from the left and from the bottom coordinate; x moves along a row, then y steps down
        // one cell height for the next row.
        float x = getLeft()+ cellWidth *.5f;
        float y = getBottom()- cellHeight*.5f;
        for(int r = 0; r< rows; r++) {
            x = getLeft()+ cellWidth*.5f;
            for (int c = 0; c < columns && itemPosition < count; c++,itemPosition++) {
                sd.saveState();
                sd.translateCanvas(x, y);
                ShapeThing item = items.get(itemPosition);
                // The pressed item gets a green rounded backing the size of a whole cell before it
                // draws itself.
                if(selected== item){
                    sd.setFillStyle();
                    sd.setPaintColor(Color.GREEN);
                    sd.drawRoundRectPathFill(0,0, cellWidth, cellHeight, cornerRadius);
                }
                item.drawShape(sd);
                sd.restoreState();
                x+= cellWidth;
            }
            y-=cellHeight;
        }
    }

    public void addItem(ShapeThing item){
        // Cells only ever grow, so one large item widens every cell; setScale has to run again for
        // columns and rows to reflect the new size.
        cellWidth = Math.max(cellWidth, item.getWidth()+padding);
        cellHeight = Math.max(cellHeight, item.getHeight()+padding);
        items.add(item);
    }

    public ShapeThing itemAt(float x, float y){
        if(x< getLeft())return null;
        if(x> getRight())return null;
        if(y< getTop())return null;
        if(y> getBottom())return null;
        int count = items.size();
        int itemPosition= 0;
        float cX = getLeft();
        float cY = getBottom()- cellHeight;
        for(int r = 0; r< rows; r++) {
            cX = getLeft();
            for (int c = 0; c < columns && itemPosition < count; c++,itemPosition++) {
                ShapeThing item = items.get(itemPosition);
                // A hit must fall within the item's own width and height measured from the cell
                // corner, so the padding between items selects nothing.
                if(y>=cY && y<=cY+item.getHeight() && x>=cX && x<=cX+item.getWidth()){
                    return item;
                }
                cX+= cellWidth;
            }
            cY-=cellHeight;
        }
        return null;
    }

    public View getView(){
        return view;
    }

    public void invalidate(){
        refresh(false);
    }

    /**
     * A data change asks for a new layout so the grid can be re-measured; otherwise only a redraw
     * is requested.
     */
    public void refresh(boolean dataChanged){
        if(dataChanged){
            view.requestLayout();
        }else{
            view.invalidate();
        }
    }

    protected boolean clearSelection(){
        if(selected!=null){
            selected = null;
            invalidate();
        }
        return false;
    }

    protected boolean pressAt(float x, float y){
        selected = itemAt(x, y);
        if(selected!=null){invalidate();}
        return true;
    }

    public void onItemClicked(ShapeThing shape){
        throw null;
    }

    /**
     * Hook for subclasses; it does nothing by default.
     */
    public void onItemLongPress(ShapeThing shape){

    }

    protected boolean longPressAt(float x, float y){
        if(itemAt(x, y)!=null){
            onItemLongPress(itemAt(x, y));
            return true;
        }

        return false;
    }

    protected boolean releaseAt(float x, float y){
        ShapeThing release = itemAt(x, y);
        // A click needs the press and the release on the same non-null item; the selection is
        // cleared either way.
        if(release==selected&& release!=null) {
            onItemClicked(selected);
            invalidate();
        }
        selected = null;
        invalidate();
        return true;
    }

}
