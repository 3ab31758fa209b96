package com.pelretix.vectordraw.drawing;

import android.graphics.Canvas;
import android.graphics.Matrix;

/**
 * Maps world coordinates (y up) to view pixels (y down); the world point panX,panY sits at the
 * view centre.
 */
public class Viewport {

	private float halfWidth;
	private float halfHeight;
	private float panX = 0;
	private float panY = 0;
	private float scale = 1;
	private float zoom = 1;
	private float fitScale = 1;
	private boolean fitMode = true;
	private Bounds bounds;
	private Matrix matrix = new Matrix();

	/* This indicates whether setDataSize() was run. */
	/* If data size is specified, zoom limits are calculated */
	/* If data size is not specified, there is no limit */
	private boolean hasLimits = false;

	private float minZoom;
	private float maxZoom;
	private float dataWidth;
	private float dataHeight;
	private float dataScale;
	private float dataPadding;

	public Viewport(float viewWidth, float viewHeight){
		halfWidth = viewWidth * .5f;
		halfHeight = viewHeight*.5f;
		bounds = new Bounds();
		updateBounds();
	}

	private void updateScale() {
		// The effective scale is always zoom times fitScale; every change to either must go
		// through here.
		scale = zoom * fitScale;
	}
	/* Set the zoom value of the viewport. */
	/* Zoom is a scale in addition to the fitScale */
	/* Will be modified if limits are set */
	public void setZoom(float zoom) {
		// Clamping applies only after setDataSize; before that, zoom is unbounded.
		if(hasLimits){
			if (zoom< minZoom) {
				zoom = minZoom;
			}else if(zoom >maxZoom){
				zoom = maxZoom;
			}
		}
		this.zoom = zoom;
		updateScale();
	}

	/* Adjust canvas settings to match viewport */
	public void applyToCanvas(Canvas canvas){
		buildMatrix(matrix);
		canvas.concat(matrix);
	}

	public void buildMatrix(Matrix matrix){
		matrix.reset();
		// pre-operations apply in reverse order: a point is panned first, then scaled with y
		// negated, then moved to the view centre.
		matrix.preTranslate(halfWidth, halfHeight);
		matrix.preScale(getScaleX(), getScaleY() * -1);
		matrix.preTranslate(-panX, -panY);
		// Refreshing bounds here keeps getBounds in step with pan and zoom at each draw.
		updateBounds();
	}

	public void updateBounds(){
		float wHalfWidth = toWorldLength(halfWidth);
		float wHalfHeight = toWorldLength(halfHeight);
		bounds.left = panX - wHalfWidth;
		bounds.right = panX + wHalfWidth;
		bounds.top = panY - wHalfHeight;
		bounds.bottom = panY + wHalfHeight;
	}

	public Bounds getBounds(){
		return bounds;
	}

	public float getScaleX(){
		return scale;
	}

	public float getScaleY(){
		return scale;
	}

	/* Converts a length from world coordinates to view coordinates, so it can be visualized on the screen */
	public float toViewLength(float worldLength){
		return worldLength * scale;
	}

	/**Converts the x world coordinates to view coordinates, so it can be visualized on the screen*/
	public float toViewX(float worldX) {
		return (worldX - panX) * scale  + halfWidth  ;
	}

	/** Converts the Y world coordinates to view coordinates, so it can be visualized on the screen*/
	public float toViewY(float worldY){
		return flipY((worldY - panY) * scale  + halfHeight);
	}

	/** Converts a length from view coordinates to world coordinates*/
	public float toWorldLength(float viewLength){
		// Divides by scale, so a zero scale gives infinite lengths.
		return viewLength/scale;
	}

	/** Converts the view coordinates to world coordinates*/
	public float toWorldX(float viewX) {
		return panX + (viewX - halfWidth) / scale;
	}

	/** Converts the view coordinates to world coordinates*/
	public float toWorldY(float y) {
		return panY + (flipY(y) - halfHeight) / scale;
	}

	/** Zooms on the screen pivoting on the screen coordinates provided*/
	public void zoomAt(float viewX, float viewY, float factor) {
		float wx = toWorldX(viewX);
		float wy = toWorldY(viewY);
		zoomBy(factor);
		// Pans by the drift of the world point under the pivot so that point stays at the same
		// pixel after zooming.
		pan(wx - toWorldX(viewX), wy - toWorldY(viewY));
	}

	void zoomBy(float factor) {
		setZoom(getZoom() * factor);
	}

	/** Pans the screen by the screen coordinates provided*/
	public void panScreen(float centerX, float centerY){
		// Screen y points down and world y up, hence the sign change.
		pan(toWorldLength(centerX), toWorldLength(centerY) * -1);
	}

	/** Pans the location by the coordinates provided*/
	public void pan(float viewX, float viewY) {
		panX+= viewX;
		panY+= viewY;
	}

	public void fitToSize(float sizeX, float sizeY){
		if(sizeX ==0 || sizeY ==0) return;
		fitMode = true;
		// A zero-size view uses scale 1 instead of dividing with zero.
		float xScale = halfWidth == 0? 1 : (halfWidth *2)/sizeX;
		float yScale = halfHeight == 0? 1 : (halfHeight *2)/sizeY;
		// Picks the smaller scale so the whole area stays visible on both axes.
		if(xScale <= yScale){
			fitScale = xScale;
		}else{
			fitScale = yScale;
		}
		updateScale();
		updateLimits();
	}

	public void fitToWidth(float sizeX) {
		if(sizeX ==0) return;
		fitMode = true;
		fitScale = halfWidth == 0? 1 : (halfWidth *2)/sizeX;
		updateScale();
		updateLimits();
	}

	public float getFitScale() {
		return fitScale;
	}

	public void resetZoom(){
		fitMode = false;
		fitScale = 1;
		// Limits are refreshed for the new fitScale before setZoom clamps 1 to them.
		updateLimits();
		setZoom (1);
		updateScale();
	}

	public void setFitScale(float scale){
		fitMode = false;
		fitScale = scale;
		updateScale();
		updateLimits();
	}

	/* Converts from screen coordinates being positive down to canvas coordinates being positive up */
	float flipY(float viewY){
		return (halfHeight * 2) - viewY;
	}

	public float getZoom(){
		return zoom;
	}

	public float getPanX() {
		return panX;
	}

	public float getPanY() {
		return panY;
	}

	public void setDataSize(float dataWidth,float dataHeight, float dataScale, float dataPadding) {
		this.dataWidth = dataWidth;
		this.dataHeight = dataHeight;
		this.dataScale = dataScale;
		this.dataPadding = dataPadding;
		hasLimits = true;
		updateLimits();
	}

	public void updateLimits() {
		if(hasLimits) {
			// minZoom fits the data's shorter-side extent, divided by dataScale, into the view's
			// shorter side; fitScale is removed so the limit applies to zoom alone.
			minZoom = Math.min(halfWidth, halfHeight)*2/((halfWidth<halfHeight?dataWidth:dataHeight)/dataScale)/fitScale;
			// maxZoom lets dataPadding world units fill the view's shorter side.
			maxZoom = Math.min(halfWidth, halfHeight)*2/dataPadding/fitScale;
		}
	}

	public boolean updateDataSize(float dataWidth, float dataHeight) {
		if(!hasLimits) return false;
		if(this.dataWidth!=dataWidth || this.dataHeight!=dataHeight){
			this.dataWidth =dataWidth;
			this.dataHeight = dataHeight;
			updateLimits();
			// Reapplies the current zoom so it is clamped to the new limits.
			setZoom(this.zoom);
			return true;
		}
		return false;
	}

	public float getVisibleWidth() {
		return (halfWidth*2)/fitScale;
	}

	public void setViewSize(float sizeX, float sizeY) {
		halfWidth = sizeX*.5f;
		halfHeight = sizeY*.5f;
		updateBounds();
		updateLimits();
	}

	/** Resize the viewport, but maintain the zoom and pan */
	public void resize(float sizeX, float sizeY) {
		// In fit mode the visible world width is kept, so rotating or resizing shows the same
		// horizontal span.
		if(fitMode){
			float oldWidth = getVisibleWidth();
			halfWidth = sizeX*.5f;
			halfHeight = sizeY*.5f;
			fitToWidth(oldWidth);
		}else {
			halfWidth = sizeX * .5f;
			halfHeight = sizeY * .5f;
		}
		updateBounds();
		updateLimits();
	}

	public void copyFrom(Viewport other){
		this.halfWidth = other.halfWidth;
		this.halfHeight = other.halfHeight;
		this.panX = other.panX;
		this.panY = other.panY;
		this.scale = other.scale;
		this.zoom = other.zoom;
		this.fitScale = other.fitScale;
		// fitMode is not copied; the target keeps its own.
		this.hasLimits = other.hasLimits;
		this.dataWidth = other.dataWidth;
		this.dataHeight  = other.dataHeight;
		this.dataScale = other.dataScale;
		this.dataPadding = other.dataPadding;
		this.minZoom= other.minZoom;
		this.maxZoom = other.maxZoom;
		updateBounds();
	}

	public void setScaleFactor(float scale) {
		this.fitScale = scale;
		updateScale();
		updateLimits();
	}

	public void setPan(float x, float y) {
		this.panX = x;
		this.panY = y;
	}
}
