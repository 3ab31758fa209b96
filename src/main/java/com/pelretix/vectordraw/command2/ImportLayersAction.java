/*
 * Imports the layers from the first page of another document into the document open in a
 * LayerPanel, with a dialog that lets the user pick which layers to take. showImportDialog lists
 * each layer name with a checkbox; on the Import entry it calls the controller's importLayers with
 * either null, when all are checked, or a per-layer selection. Apply moves the chosen layers onto
 * the destination's first page, copies any pictures the open document lacks into its cache, and
 * points imported fills at them. Redo re-adds those same layers and pictures, and undo deletes
 * them and reactivates the saved history state.
 */
package com.pelretix.vectordraw.command2;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretix.vectordraw.App;
import com.pelretix.vectordraw.DisplayUtil;
import com.pelretix.vectordraw.drawing.Document;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.history.HistoryState;
import com.pelretix.vectordraw.layer.Layer;
import com.pelretix.vectordraw.layer.LayerPanel;
import com.pelretix.vectordraw.layout.Sizes;
import com.pelretix.vectordraw.cache.PictureCache;
import com.pelretix.vectordraw.cache.PictureCache.CacheEntry;
import com.pelretix.vectordraw.menu.EditorController.Observer;
import com.pelretix.vectordraw.editors.BooleanParameter;
import com.pelretix.vectordraw.editors.Parameter;
import com.pelretix.vectordraw.editors.ToggleRow;
import com.pelretix.vectordraw.view.DialogBuilder;
import com.pelretix.vectordraw.view.ItemListLayout;
import com.pelretix.vectordraw.lists.ItemList;

import java.util.ArrayList;

public class ImportLayersAction extends Action
{
	/**
	 * Registered with the controller in apply; undo removes it only when the saved state is not
	 * the history's current one.
	 */
	final Observer listener = new Observer();

	// Pictures copied into the document's cache
	final ArrayList<CacheEntry> addedItems = new ArrayList<>();
	/**
	 * sourceLayers is the panel's own document, which receives the layers, and targetLayers is the
	 * imported document they come from.
	 */
	final Document sourceLayers;
	final Document targetLayers;
	/**
	 * This is the history state that was active when the action was built; undo activates it
	 * again.
	 */
	final HistoryState history;
	/**
	 * Filled by apply and kept, so that redo and undo act on exactly the same layer objects.
	 */
	final ArrayList<Layer> layersToAdd;
	final LayerPanel document;
	/**
	 * Holds one flag per layer of the imported page, or null to take every layer.
	 */
	final boolean[] selectedFlags;
	final boolean replaceExisting;
	
	public ImportLayersAction(Document targetLayers, LayerPanel document, HistoryState activeLayer, boolean[] selectedFlags, boolean replaceExisting)
	{
		this.document = document;
		this.sourceLayers = document.getController().getDocument();
		this.targetLayers = targetLayers;
		this.history = activeLayer;
		this.selectedFlags = selectedFlags;
		layersToAdd = new ArrayList<>();
		this.replaceExisting = replaceExisting;
	}

	/**
	 * One row of the import dialog: a layer name and whether it is checked, which starts out
	 * checked.
	 */
	public static class ImportItem
	{
		String name;
		boolean checked;
		
		public ImportItem(String name)
		{
			this.name = name;
			checked = true;
		}
		
		public void toggle()
		{
			checked = !checked;
		}
	}	
	
	public static void showImportDialog(Document imported, LayerPanel document)
	{
		if (document == null)
			return;
		
		Context context = document.getPanelContext();
		if (context == null)
			return;
		
		// Only the imported document's first page is listed, with one row per item on that page.
		final Page page = imported.getPage(0);
		ArrayList<ImportItem> items = new ArrayList<>();
		int max = page.getItemCount();
		
		for (int i = 0; i < max; ++i)
			items.add(new ImportItem(page.getItem(i).getName()));
		ImportAdapter adapter = new ImportAdapter(context, items);
		
		DialogBuilder dialog = new DialogBuilder(context);
		ItemListLayout list = new ItemListLayout(context, true);
		// Toggle for grouping objects, off by default. Its value is passed as the third argument
		// to importLayers.
		final BooleanParameter parameter = new BooleanParameter(0, "Group objects", false);
		// bindItem is overridden with an empty body, so the row is not rebound from a list item.
		ToggleRow row = new ToggleRow(context, parameter)
		{
			@Override
			public void bindItem(Parameter parameter)
			{
			}
		};
		
		list.addTextItem("Import");
		list.setListener(new ItemListLayout.OnItemActionListener()
        {
        	@Override
            public boolean onItemClick(ItemListLayout.Item item)
        	{
        		// Only one entry
        		if (item.getIndex() == 0)
        		{
        			// When every row is checked, null is passed instead of a flag array.
        			boolean all = true;
        			
        			for (ImportItem entry: items)
        				if (!entry.checked)
        					all = false;
        			if (all)
        				document.getController().importLayers(imported, null, parameter.getBoolean2());
        			else
        			{
        				int count = items.size();
        				boolean[] selected = new boolean[items.size()];

        				for (int i = 0; i < count; ++i)
        					selected[i] = items.get(i).checked;
        				
        				document.getController().importLayers(imported, selected, parameter.getBoolean2());
        			}
        			
            		dialog.dismiss();
        		}
            	return false;
            }
        });

		dialog.addLabel("Import Layers");
		// The list view is as wide as the adapter's item width and three quarters of that in
		// height. For example, a 70-pixel thumbnail gives 350 by 262.
		dialog.addViewSized(adapter.getView(), adapter.getItemWidth(), adapter.getItemWidth() * 3 / 4);
		dialog.addDivider();
		dialog.addAligned(row.getView(), Gravity.RIGHT);
		dialog.addFullWidth(list);
		dialog.createDialog(true).show();
	}
	
	@Override
    public void apply()
	{
		document.getController().addObserver(listener);
		document.getController().getHistory().commitActive();

		// pageDest comes from the panel's document and pageSrc from the imported one. If either
		// has no first page, no layers are moved, but pictures are still imported below.
		Page pageDest = sourceLayers.getPage(0);
		Page pageSrc = targetLayers.getPage(0);
		if (pageDest != null && pageSrc != null)
		{
			int max = pageSrc.getItemCount();
			
			// A flag array shorter than the page's item count is ignored and every layer is taken.
			// Flags beyond the count are not read.
			if (selectedFlags != null && selectedFlags.length >= max)
			{
				for (int i = 0; i < max; ++i)
				{
					if (selectedFlags[i])
						layersToAdd.add(pageSrc.getItem(i));
				}
			}
			else
			{
				for (int i = 0; i < max; ++i)
					layersToAdd.add(pageSrc.getItem(i));
			}
	    	
			// With replaceExisting set, the shapes of each chosen layer are grouped before the
			// layer is moved.
			if (replaceExisting)
		    	for (Layer layer: layersToAdd)
		    		layer.groupShapes();
	    	
	    	for (Layer layer: layersToAdd)
	    	{
	    		// delete is called on each layer before it is added to the destination page, as
	    		// undo also does when taking it back out.
	    		layer.delete();
	    		pageDest.addItem(layer);
	    	}
	    	
			document.addLayers(layersToAdd);
		}

		PictureCache cacheDest = sourceLayers.getAlignment();
		PictureCache cacheSrc = targetLayers.getAlignment();
		
		// Import pictures
		for (int i = 0; i < cacheSrc.count(); ++i)
		{
			CacheEntry entrySrc = cacheSrc.getPicture(i);
			// An equivalent picture already in the destination is reused rather than copied, and
			// only new copies are recorded for redo and undo.
			CacheEntry entryDest = cacheDest.findEquivalent(entrySrc);
			
			if (entryDest == null)
			{	// Make a copy
				entryDest = cacheDest.copyPicture(entrySrc);
				
				// Point the imported shapes at the copied picture
				for (Layer layer: layersToAdd)
					layer.getShapes().revertFillIf(entrySrc, entryDest);
				
				if (entryDest != null)
					addedItems.add(entryDest);
			}
			else
			{
				for (Layer layer: layersToAdd)
					layer.getShapes().revertFillIf(entrySrc, entryDest);
			}
			
			// Forget the picture on the imported data
			cacheSrc.deletePicture(entrySrc);
		}
		
		// An import with no layers shows one of two messages, chosen by whether any picture copy
		// was recorded.
		if (layersToAdd.size() == 0)
		{	// For nothing being imported, attempt to explain why
			App.showMessage(addedItems.size() > 0 ? "Blank drawing, imported images" : "Blank drawing, nothing imported", false);
		}
	}

	@Override
	public void redo()
	{
		// Redo re-adds the layers kept from apply without reading the imported document again,
		// then restores the recorded pictures and commits the active state.
		Document drawing = sourceLayers;
		Page page = drawing.getPage(0);
		
		for (Layer layer: layersToAdd)
			page.addItem(layer);
		document.addLayers(layersToAdd);
		
		PictureCache cache = sourceLayers.getAlignment();
		
    	for (int i = 0; i < addedItems.size(); ++i)
    		cache.restorePicture(addedItems.get(i));
    	
		document.getController().getHistory().commitActive();
	}

	@Override
	public void undo()
	{
		// Undo reverses apply: the layers are deleted and handed to groupLayers, the recorded
		// picture copies are removed from the cache, the active state is cancelled and the saved
		// state is reactivated.
		for (Layer layer: layersToAdd)
    		layer.delete();
		
		document.groupLayers(layersToAdd);
		
		PictureCache cache = sourceLayers.getAlignment();
		
    	for (int i = 0; i < addedItems.size(); ++i)
    		cache.removePicture(addedItems.get(i));

		document.getController().getHistory().cancelActive();
		if (history != history.getHistory().getCurrent())
			document.getController().removeObserver(listener);
		history.activate();
	}
	
	/**
	 * List adapter over the shared ImportItem list. Rows edit the items directly, so the dialog
	 * reads the user's choices from that same list.
	 */
	public static class ImportAdapter extends ItemList<ImportItem>
    {
        private int thumbnailSize;
        private ArrayList<ImportItem> items;
        private int itemWidth;
        private int padding;
        
    	public ImportAdapter(Context context, ArrayList<ImportItem> items)
    	{
    		super(context, true, true);
    		
    		this.items = items;
        	// Padding is an eighth of the clamped thumbnail size and the row width is five times
        	// it. For example, a thumbnail of 64 gives padding 8 and width 320.
        	thumbnailSize = Sizes.clampToScreenMax(Sizes.getHandleSize(), 7);
        	padding = thumbnailSize / 8;
        	itemWidth = thumbnailSize * 5;
    	}

	    @Override
	    public int getCount()
	    {
	        return items.size();
	    }

	    @Override
	    public ImportItem getItem(int position)
	    {
	        return items.get(position);
	    }
	    
	    public int getItemWidth()
	    {
	    	return itemWidth;
	    }
	    
	    /**
	     * Each row is a horizontal layout with the name on the left and a checkbox on the right.
	     * Clicking either the row or the checkbox updates the bound ImportItem.
	     */
	    private class ImportItemHolder extends ItemList<ImportItem>.ItemHolder implements View.OnClickListener
	    {
	    	private LinearLayout row;
	    	private TextView label;
	    	private CheckBox checkBox;

			public ImportItemHolder(Context context)
			{
				super(new LinearLayout(context));

				row = (LinearLayout)itemView;
				row.setPadding(padding, padding, padding, padding);
				row.setOnClickListener(this);
				label = new TextView(context);
				label.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.dpToPixels(22));
				label.setTextColor(Color.BLACK);
				checkBox = new CheckBox(context);
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
			        @Override
			        public void onCheckedChanged(CompoundButton compoundButton, boolean b)
			        {
			        	((ImportItem) getItem()).checked = b;
			        }
				});
				
				// The label gets the row width minus both paddings and one thumbnail, for example
				// 320 - 16 - 64 = 240, and weight 1 lets it take any space left over.
				int inheritedWidth = itemWidth - padding * 2;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(inheritedWidth - thumbnailSize, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
				params.weight = 1;
				row.addView(label, params);
				params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				row.addView(checkBox, params);
			}
			
			@Override
			public void bindItem()
			{
				ImportItem data = (ImportItem) getItem();
				label.setText(data.name);
				checkBox.setChecked(data.checked);
			}

			/**
			 * Setting the checkbox after the toggle also fires its change listener when the state
			 * differs, and the listener writes the same value back.
			 */
			@Override
			public void onClick(View view)
			{
				ImportItem data = (ImportItem) getItem();
				data.toggle();
				checkBox.setChecked(data.checked);
			}
	    }
	    
		@Override
		public ItemList<ImportItem>.ItemHolder createHolder(ViewGroup parent, int viewType)
		{
			return new ImportItemHolder(parent.getContext());
		}
    }

	/**
	 * True when apply moved any layer or copied any picture.
	 */
	public boolean hasChanges()
	{
		return layersToAdd.size() > 0 || addedItems.size() > 0;
	}
}
