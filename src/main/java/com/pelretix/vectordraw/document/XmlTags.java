/*
 * Holds the literal tags of the drawing XML as char arrays for XmlDocumentReader to pass to its
 * TokenReader, plus the whitespace characters skipped between elements. Each element has an
 * opening and a closing constant. The fields are package-private, so only classes in this package
 * use them.
 */
package com.pelretix.vectordraw.document;

public class XmlTags {
																	
	/**
	 * Optional count hint inside drawing, layer and group elements. After reading, it is compared
	 * with the number of children actually added, and a mismatch is only logged.
	 */
	final static char[] sizehintOpen=
		"<sizehint>".toCharArray();
	final static char[] sizehintClose=
		"</sizehint>".toCharArray();
	final static char[] visibleOpen=
		"<visible>".toCharArray();
	final static char[] visibleClose=
		"</visible>".toCharArray();
	final static char[] nameOpen=
		"<name>".toCharArray();
	final static char[] nameClose=
			"</name>".toCharArray();
	final static char[] alphaOpen=
		"<alpha>".toCharArray();
	final static char[] alphaClose=
		"</alpha>".toCharArray();
	final static char[] drawingOpen=
		"<drawing>".toCharArray();
	final static char[] drawingClose=
		"</drawing>".toCharArray();
	/**
	 * Width and height are read only for drawings that have no pagesize element.
	 */
	final static char[] widthOpen=
		"<width>".toCharArray();
	final static char[] widthClose=
		"</width>".toCharArray();
	final static char[] heightOpen=
		"<height>".toCharArray();
	final static char[] heightClose=
		"</height>".toCharArray();
	final static char[] layerOpen=
		"<layer>".toCharArray();
	final static char[] layerClose=
		"</layer>".toCharArray();
	final static char[] groupOpen=
		"<group>".toCharArray();
	final static char[] groupClose=
		"</group>".toCharArray();
	final static char[] shapeOpen=
		"<shape>".toCharArray();
	final static char[] shapeClose=
		"</shape>".toCharArray();
	final static char[] textOpen=
		"<text>".toCharArray();
	final static char[] textClose=
		"</text>".toCharArray();
	final static char[] pathOpen=
		"<path>".toCharArray();
	final static char[] pathClose=
		"</path>".toCharArray();
	final static char[] fillOpen=
		"<fill>".toCharArray();
	final static char[] fillClose=
		"</fill>".toCharArray();
	final static char[] strokeOpen=
		"<stroke>".toCharArray();
	final static char[] strokeClose=
		"</stroke>".toCharArray();
	final static char[] fxOpen=
			"<fx>".toCharArray();
	final static char[] fxClose=
			"</fx>".toCharArray();
	final static char[] itemOpen=
		"<item>".toCharArray();
	final static char[] itemClose=
		"</item>".toCharArray();
	/**
	 * A state element holds the placement of an item or group. Items without one use the x, y, r
	 * and flip elements below.
	 */
	final static char[] stateOpen=
		"<state>".toCharArray();
	final static char[] stateClose=
		"</state>".toCharArray();
	final static char[] xOpen=
		"<x>".toCharArray();
	final static char[] xClose=
		"</x>".toCharArray();
	final static char[] yOpen=
		"<y>".toCharArray();
	final static char[] yClose=
		"</y>".toCharArray();
	final static char[] rOpen=
		"<r>".toCharArray();
	final static char[] rClose=
		"</r>".toCharArray();
	final static char[] flipOpen=
		"<flip>".toCharArray();
	final static char[] flipClose=
		"</flip>".toCharArray();
	/**
	 * Passed to skipChars before each element is matched, so these four characters may appear
	 * between any two elements.
	 */
	final static char[] whitespace ={' ','\t','\r','\n'};
	/**
	 * Wraps a comma-separated name, width and height. Drawings that have it do not read the width
	 * and height elements.
	 */
	final static char[] pagesizeOpen = 
			"<pagesize>".toCharArray();
	final static char[] pagesizeClose = 
			"</pagesize>".toCharArray();
	
	
	
	
}
