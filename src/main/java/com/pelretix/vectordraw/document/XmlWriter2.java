/*
 * Writes a Page as nested elements: writeDocument emits the page size, an optional page fill, a
 * layer count hint and each layer. Each layer holds its visibility, name, opacity and root shape
 * group, and groups recurse into child groups and items. Tags and indentation go straight to out.
 * Element bodies produced by model objects go through the shared buffer, which is reset and then
 * flushed before the closing tag, so each body lands between its own tags.
 */
package com.pelretix.vectordraw.document;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.fill.Fill;
import com.pelretix.vectordraw.effects.Effect;
import com.pelretix.vectordraw.layer.Layer;
import com.pelretix.vectordraw.paintable.ShapeGroup;
import com.pelretix.vectordraw.paintable.ItemSingle;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.PaintableBase;
import com.pelretix.vectordraw.paintable.PaintablePath;
import com.pelretix.vectordraw.paintable.PaintableShape;
import com.pelretix.vectordraw.paintable.PaintableText;
import com.pelretix.vectordraw.stroke.Stroke;
import com.pelretix.vectordraw.pagesize.PageSize;
import com.pelretix.vectordraw.units.LengthUtil;

import java.io.IOException;
import java.io.Writer;

/**
 * Serializes a Page as nested tagged elements to one Writer. Each element body is built in the
 * shared XmlWriter buffer, which is cleared before use and flushed to the same Writer, so one
 * element must be fully written before the next starts.
 */
public class XmlWriter2 {

	/**
	 * When false, writeIndent emits nothing, so the whole document is written without newlines or
	 * tabs.
	 */
	boolean indent = true;
	Writer out;
	XmlWriter buffer;
	
	XmlWriter2 (Writer out){
		App.check(out != null);
		this.out = out;
		buffer = new XmlWriter(256, out);
	}
	
	
	/**
	 * Starts a new line followed by one tab per level; depth 3 gives a newline plus three tabs.
	 */
	private void writeIndent(int indent) throws IOException{
		if (this.indent){
			out.write('\n');
			for (int i = 0; i < indent; i++) out.write('\t');
		}
	}
	
	/**
	 * Flushes the built body into out; the check requires the writer returned by a model object to
	 * target this same out.
	 */
	private void finishBuffer(XmlWriter w) throws IOException{
		App.check(w.out == out);
		w.flush();
	}

	/**
	 * Setting the size to zero drops leftovers from the previous element before a new body is
	 * built.
	 */
	private XmlWriter resetBuffer(){
		buffer.setSize(0);
		return buffer;
	}
	
	private void writeIntElement(int value, int indent) throws IOException{
		writeIndent(indent);
		out.write(XmlTags.alphaOpen);
		XmlWriter w = resetBuffer();
		w.writeInt(value);
		finishBuffer(w);
		out.write(XmlTags.alphaClose);
	}
	
	private void writeStroke(Effect effect, int indent) throws IOException {
		if (effect == null) return;
		writeIndent(indent);
		out.write(XmlTags.fxOpen);
		finishBuffer(effect.writeText(resetBuffer()));
		out.write(XmlTags.fxClose);
	}

	private void writeFill(Fill fill, int indent) throws IOException {
		if (fill == null) return;
		writeIndent(indent);
		out.write(XmlTags.fillOpen);
		finishBuffer(fill.writeType(resetBuffer()));
		out.write(XmlTags.fillClose);
	}
	
	private void writeFillInline(Fill fill) throws IOException{
		if (fill == null) return;
		out.write(XmlTags.fillOpen);
		finishBuffer(fill.writeType(resetBuffer()));
		out.write(XmlTags.fillClose);
	}

	private void writeGroup(ShapeGroup group, int indent) throws IOException {
		writeIndent(indent);
		out.write(XmlTags.groupOpen);
		// The placement state is written only for groups with auto-bounds set; other groups go
		// straight to their count and children.
		if (group.getAutoBounds()){
			writeIndent(indent+1);
			out.write(XmlTags.stateOpen);
			XmlWriter w = resetBuffer();
			group.writePlacement(w);
			finishBuffer(w);
			out.write(XmlTags.stateClose);
		}
		int childCount = group.getChildCount();
		// Children and the count sit one level deeper, and the close uses indent-1 to line up with
		// the open. For example, a group at depth 2 with three children opens at 2, writes count 3
		// and the children at 3, and closes at 2.
		indent++;
		writeCount(childCount, indent);
		for (int i = 0; i < childCount; i++){
			DrawableNode node = group.getChild(i);
			// Nodes that are neither single items nor groups are skipped without output.
			if (node instanceof ItemSingle) writeShape((ItemSingle)node, indent);
			else if (node instanceof ShapeGroup) writeGroup((ShapeGroup)node, indent);
		}
		writeIndent(indent-1);
		out.write(XmlTags.groupClose);
	}
	
	private void writeShape(ItemSingle shape, int indent) throws IOException {
		writeIndent(indent);
		out.write(XmlTags.itemOpen);

		indent++;
		
		writeIndent(indent);
		out.write(XmlTags.stateOpen);
		XmlWriter w = resetBuffer();
		shape.writePlacement(w);
		finishBuffer(w);
		out.write(XmlTags.stateClose);
		
		// Paint, fill, stroke and effect each write nothing when null, so an item may carry only
		// its state element.
		writePaint(shape.getPaintable(), indent);
		writeFill(shape.getFillInternal(), indent);
		writeTransform(shape.getStroke(), indent);
		writeStroke(shape.getEffect(), indent);
		
		writeIndent(indent-1);
		out.write(XmlTags.itemClose);
	}

	private void writeLayer(Layer layer) throws IOException{
		writeIndent(1);
		out.write(XmlTags.layerOpen);
		
		// Layer fields sit at depth 2 under the layer at depth 1, and the root group places its
		// contents at depth 3.
		writeBoolean(layer.isVisible(), 2);
		writeString(layer.getName(), 2);
		writeIntElement(layer.getOpacity(), 2);
		writeGroup(layer.getShapes(), 2);
		writeIndent(1);
		out.write(XmlTags.layerClose);
	}
	

	private void writeString(String value, int indent) throws IOException{
		writeIndent(indent);
		out.write(XmlTags.nameOpen);
		XmlWriter w = resetBuffer();
		w.writeEscapedString(value);
		finishBuffer(w);
		out.write(XmlTags.nameClose);
	}

	/**
	 * Only the three listed paintable subclasses produce output; any other non-null type writes
	 * nothing.
	 */
	private void writePaint(PaintableBase paintable, int indent) throws IOException{
		if (paintable == null) return;
		if (paintable instanceof PaintableShape){
			PaintableShape shape = (PaintableShape)paintable;
			writeIndent(indent);
			out.write(XmlTags.shapeOpen);
			XmlWriter w = resetBuffer();
			shape.writeTo(w);
			finishBuffer(w);
			out.write(XmlTags.shapeClose);
		}
		else if (paintable instanceof PaintableText){
			PaintableText text = (PaintableText)paintable;
			writeIndent(indent);
			out.write(XmlTags.textOpen);
			XmlWriter w = resetBuffer();
			text.writeTo(w);
			finishBuffer(w);
			out.write(XmlTags.textClose);
		}
		else if (paintable instanceof PaintablePath){
			PaintablePath path = (PaintablePath)paintable;
			writeIndent(indent);
			out.write(XmlTags.pathOpen);
			XmlWriter w = resetBuffer();
			path.writeTo(w);
			finishBuffer(w);
			out.write(XmlTags.pathClose);
		}		
	}
	
	private void writeCount(int count, int indent) throws IOException{
		// A zero or negative count writes no size hint, so an empty page or group has no count
		// element.
		if (count > 0){
			writeIndent(indent);
			out.write(XmlTags.sizehintOpen);
			out.write(Integer.toString(count));
			out.write(XmlTags.sizehintClose);
		}
	}

	private void writeTransform(Stroke stroke, int indent) throws IOException {
		if (stroke == null) return;
		writeIndent(indent);
		out.write(XmlTags.strokeOpen);
		finishBuffer(stroke.writeType(resetBuffer()));
		out.write(XmlTags.strokeClose);
	}
	
	private void writeBoolean(boolean value, int indent) throws IOException{
		writeIndent(indent);
		out.write(XmlTags.visibleOpen);
		XmlWriter w = resetBuffer();
		w.writeBoolean(value);
		finishBuffer(w);
		out.write(XmlTags.visibleClose);
	}
	
	/**
	 * Formats a length through LengthUtil into the buffer and flushes it inline, with no tags
	 * around it.
	 */
	void writeNumber(int value) throws IOException{
		XmlWriter w = resetBuffer();
		LengthUtil.applyLength(w,  value);
		finishBuffer(w);
	}


	void writeDocument(Page page) throws IOException{
		out.write(XmlTags.drawingOpen);
		// The indent is written before writeFillInline, so a null page fill still leaves an empty
		// indented line.
		writeIndent(1);
		writePageSize(page.getPageSize());
		writeIndent(1);
		writeFillInline(page.getStyle());
		
		int itemCount = page.getItemCount();
		writeCount(itemCount, 1);
		for (int i = 0; i < itemCount; i++){
			writeLayer(page.getItem(i));
		}
		writeIndent(0);
		out.write(XmlTags.drawingClose);
	}
	
	
	/**
	 * Writes the page-size key, width and height inside one element, separated by commas.
	 */
	void writePageSize(PageSize pageSize) throws IOException{
		out.write(XmlTags.pagesizeOpen);
		out.write(pageSize.getKey());
		out.write(',');
		writeNumber(pageSize.getWidthPdu());
		out.write(',');
		writeNumber(pageSize.getHeightPdu());
		out.write(XmlTags.pagesizeClose);
	}

}
