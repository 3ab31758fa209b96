/*
 * Holds a drawing's pages in order, a settings registry built with a reference back to this
 * document, and the file the drawing is tied to. Page lookups use list positions, and refresh and
 * cache-change calls fan out to every page in turn.
 */
package com.pelretix.vectordraw.drawing;

import com.pelretix.vectordraw.cache.PictureCache;
import com.pelretix.vectordraw.document.DrawingDocument;

import java.io.File;
import java.util.ArrayList;

public class Document {

	private final ObjectRegistry settings;
	private DrawingDocument file = null;
	private ArrayList<Page> pages;

	public Document() {
		settings = new ObjectRegistry(this);
		pages = new ArrayList<Page>();
	}

	/**
	 * The page gets its back-reference only once the list has accepted it, so a page is never
	 * pointed at a document that does not hold it.
	 */
	public boolean addPage(Page page) {
		if (pages.add(page)) {
			page.setDocument(this);
			return true;
		}
		return false;
	}

	/**
	 * Replaces any earlier file, writes its header, then links the file back to this drawing
	 * before handing it to the caller.
	 */
	public DrawingDocument openFile(File file) {
		this.file = new DrawingDocument(file);
		this.file.createHeader();
		this.file.setDrawing(this);
		return this.file;
	}

	public ObjectRegistry getSettings() {
		return settings;
	}

	public DrawingDocument getFile() {
		return file;
	}

	/**
	 * Out-of-range indexes, including negatives, give null rather than an exception.
	 */
	public Page getPage(int index) {
		if (index >= 0 && index < pages.size()) {
			return pages.get(index);
		}
		return null;
	}

	public int getPageCount() {
		return pages.size();
	}

	/**
	 * Matches by identity, not equals, so an equal but distinct page gives -1.
	 */
	public int indexOfPage(Page page) {
		int size = pages.size();
		for (int i = 0; i < size; ++i) {
			if (page == pages.get(i)) {
				return i;
			}
		}
		return -1;
	}

	public String getFileName() {
		if (file == null) {
			return null;
		}
		return file.getBaseName();
	}

	public PictureCache getAlignment() {
		return settings.getBinding();
	}

	public void updatePages() {
		for (Page page : pages) {
			page.refreshItems();
		}
	}

	/**
	 * Passes the changed cache entry and field number unchanged to each page to decide what to
	 * invalidate.
	 */
	public void notifyPages(PictureCache.CacheEntry updatedEntry, int updatedField) {
		for (Page page : pages) {
			page.invalidateItems(updatedEntry, updatedField);
		}
	}

	/**
	 * Only swaps the reference; unlike openFile it neither writes a header nor links the file
	 * back.
	 */
	public void setFile(DrawingDocument file) {
		this.file = file;
	}
}
