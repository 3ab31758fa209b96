/*
 * Shows a list of pictures as a scrolling grid of fixed square cells and passes taps on a cell to
 * a listener. A subclass supplies the count, each bitmap, its rotation and the item a click
 * reports. The inner BaseAdapter only forwards those calls, and the GridView asks it for cells as
 * they scroll into view. After the subclass's data changes, call refresh so the grid asks for the
 * count and cells again. getView returns the grid to place in a layout.
 */
package com.pelretix.vectordraw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * A scrolling grid of square picture cells, each showing a subclass's bitmap turned by its
 * rotation. Taps and long presses go to an ItemAdapter.ItemClickListener with the cell's item.
 */
public abstract class PictureAdapter {

	private final Context context;
	private final int cellSize;
	private final GridView grid;
	private final BaseAdapter adapter;
	/**
	 * Stays null until setOnItemClickListener is called; until then taps do nothing and long
	 * presses are not consumed.
	 */
	private ItemAdapter.ItemClickListener listener = null;

	/**
	 * @param cellSize width and height of a cell, in pixels
	 * @param spacing gap between cells, in pixels
	 */
	public PictureAdapter(Context context, int cellSize, int spacing) {
		this.context = context;
		this.cellSize = cellSize;
		grid = new GridView(context);
		grid.setColumnWidth(cellSize);
		// AUTO_FIT fits as many cellSize-wide columns as the width allows, and STRETCH_SPACING
		// gives the leftover width to the gaps, so cells stay exactly cellSize wide.
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setStretchMode(GridView.STRETCH_SPACING);
		grid.setHorizontalSpacing(spacing);
		grid.setVerticalSpacing(spacing);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return PictureAdapter.this.getCount();
			}

			@Override
			public Object getItem(int position) {
				return PictureAdapter.this.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				// There are no stable ids, so the id is the position; after refresh a position may
				// hold a different picture.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The grid passes back scrolled-off cells as convertView, so one cell is reused
				// for many positions.
				ImageView cell = convertView instanceof ImageView ? (ImageView) convertView : createCell();
				Bitmap bitmap = getBitmap(position);
				// A picture still loading or broken has no bitmap and shows as a grey cell.
				cell.setImageBitmap(bitmap);
				// Set on every bind because a reused cell still has the background of the picture
				// it showed before.
				cell.setBackgroundColor(bitmap == null ? Color.LTGRAY : Color.TRANSPARENT);
				// Rotates the whole cell about its centre, background included, so the grey
				// placeholder turns too.
				cell.setRotation(getRotation(position));
				return cell;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem is the subclass's method, called again at tap time, so it must still be
				// valid for that position.
				if (listener != null) listener.onItemClick(position, getItem(position));
			}
		});
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false leaves the long press unconsumed, both with no listener and when
				// the listener declines it.
				return listener != null && listener.onItemLongClick(position, getItem(position));
			}
		});
	}

	private ImageView createCell() {
		ImageView cell = new ImageView(context);
		cell.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// GridView children need AbsListView layout params, and both sides are cellSize, so every
		// cell is square.
		cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
		return cell;
	}

	/** The picture at index, or null while it has none. */
	public abstract Bitmap getBitmap(int index);

	public abstract int getCount();

	/** Clockwise turn of the picture at index, in degrees. */
	public abstract int getRotation(int index);

	/** The value handed to the click listener. */
	public abstract Object getItem(int index);

	public void setOnItemClickListener(ItemAdapter.ItemClickListener listener) {
		this.listener = listener;
	}

	public View getView() {
		return grid;
	}

	/** Shows the pictures again after the list or a picture changed. */
	public void refresh() {
		// Makes the grid call getCount and getView again for the visible cells, which reloads
		// bitmaps and rotations.
		adapter.notifyDataSetChanged();
	}
}
