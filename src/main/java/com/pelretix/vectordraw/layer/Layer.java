/*
 * Holds one layer of a drawing: a group of shapes plus visibility, name and opacity, and an
 * optional owning page. Ordering, neighbour lookups and deletion all go through the owner and do
 * nothing, or return null or -1, while no owner is set. Both constructors turn off automatic
 * bounds on the group, so bounds change through explicit calls such as recomputeBounds in
 * moveShapesBy.
 */
package com.pelretix.vectordraw.layer;

import com.pelretix.vectordraw.controls.ShapeDrawer;
import com.pelretix.vectordraw.drawing.Page;
import com.pelretix.vectordraw.drawing.Viewport;
import com.pelretix.vectordraw.paintable.DrawableNode;
import com.pelretix.vectordraw.paintable.MatrixHolder;
import com.pelretix.vectordraw.paintable.ShapeGroup;
import com.pelretix.vectordraw.cache.PictureCache.CacheEntry;
import com.pelretix.vectordraw.stroke.Stroke;

public class Layer
{
	private final ShapeGroup shapes;
	/**
	 * Stays null until setOwner is called, so a new layer cannot be navigated, reordered or
	 * deleted until it is linked to a page.
	 */
	private Page owner = null;
	protected boolean visible;
	protected String name;
	/**
	 * Passed to Paint.setAlpha when layers are composited, so 255 (the default in the two-argument
	 * constructor) is fully opaque.
	 */
	protected int opacity;
	
	public Layer(ShapeGroup shapes, boolean visible, String name, int opacity)
	{
		this.shapes = shapes;
		shapes.setAutoBounds(false);
		this.visible = visible;
		this.name = name;
		this.opacity = opacity;
	}
	
	public Layer(boolean visible, String name)
	{
		this.shapes = new ShapeGroup();
		shapes.setAutoBounds(false);
		this.visible = visible;
		this.name = name;
		this.opacity = 255;
	}
	
	/**
	 * Turns a zero-based index into a one-based label, so n=0 gives "Layer 1".
	 */
	public static String layerName(int n)
	{
		return "Layer " + (n+1);
	}

	public void moveShapesBy(float dx, float dy)
	{
		shapes.moveBy(dx, dy);
		// Needed because auto bounds were switched off in the constructor, so moving alone leaves
		// the old bounds in place.
		shapes.recomputeBounds();
	}

	public void endEdit()
	{
		shapes.refreshIfDirty();
	}
	
	public void reorderBefore(Layer nextLayer)
	{
		if(owner!=null)
		{
			// Update layer order
			owner.insertItemAfter(this, nextLayer);
		}
	}
	
	public boolean isOwnerOf(ShapeGroup layerTest)
	{
		if(layerTest!=null)
		{
			// Compares by identity with the root, so a group nested at any depth inside this
			// layer's group counts as owned.
			return (layerTest.getRoot()==shapes);
		}
		return false;
	}
	
	public int getOpacity()
	{
		return opacity;
	}
	
	public Page getOwner()
	{
		return owner;
	}
	
	public ShapeGroup getShapes()
	{
		return shapes;
	}
	
	public ShapeGroup getPreviousShapes()
	{
		if(owner!=null)
		{
			int i = owner.indexOfItem(this);
			// The layer just before this one in the owner's order; a null result gives null here.
			Layer layerLast = owner.getItem(i-1);
			if(layerLast!=null)
			{
				return layerLast.getShapes();
			}
		}
		return null;
	}
	
	public int getIndex()
	{
		if(owner!=null)
		{
			return owner.indexOfItem(this);
		}
		return -1;
	}
	
	public Layer getNext()
	{
		if(owner!=null)
		{
			int i = owner.indexOfItem(this);
			return owner.getItem(i+1);
		}
		return null;
	}
	
	public Layer getPrevious()
	{
		if(owner!=null)
		{
			int i = owner.indexOfItem(this);
			return owner.getItem(i-1);
		}
		return null;
	}

	public String getName()
	{
		return name;
	}
	
	public String copyName()
	{
		// A name already ending in "copy" is returned unchanged, so copying "Sky" gives "Sky
		// copy", and copying that again still gives "Sky copy"; name must not be null.
		if(name.endsWith("copy")) return name;
		return name + " copy";
	}
	
	public boolean hasZeroSizeShape()
	{
		// A final holder is needed because the anonymous visitor can only capture final locals;
		// once the flag is set, later visits skip the stroke check.
		final MatrixHolder.Flags flags = new MatrixHolder.Flags();
		shapes.visitAll(new ShapeGroup.ItemVisitor()
		{
			@Override
			public void visit(DrawableNode root)
			{
				if(!flags.enabled)
				{
					Stroke stroke = root.getStrokeInternal();
					// Shapes with no stroke do not count; only a stroke width of exactly zero sets
					// the flag.
					if((stroke!=null) && (stroke.getStrokeWidth()==0))
					{
						flags.enabled = true;
					}
				}
			}
		});
		return flags.enabled;
	}
	
	public boolean containsShape(CacheEntry shape)
	{
		return shapes.containsLayer(shape);
	}

	public boolean isVisible()
	{
		return visible;
	}
	
	public void draw(ShapeDrawer canvas)
	{
		shapes.draw(canvas);
	}
	
	public void drawIfVisible(ShapeDrawer canvas, Viewport viewport)
	{
		if(visible)
		{
			// Unlike draw, this checks visibility and passes the viewport on to the group.
			shapes.drawContent(canvas, viewport);
		}
	}
	
	public void reset()
	{
		shapes.reapplyFill();
	}
	
	public void applyChange(CacheEntry entry, int code)
	{
		shapes.applyChange(entry, code);		
	}
	
	public void moveUp()
	{
		if(owner!=null)
		{
			owner.attachItem(this);
		}
	}
	
	public void moveDown()
	{
		if(owner!=null)
		{
			owner.detachItem(this);
		}
	}
	
	public void groupShapes()
	{
		int cc = shapes.getChildCount();
		// With zero or one child nothing changes; otherwise the layer ends with a single child,
		// the new group holding all former children.
		if(cc > 1)
		{
			ShapeGroup newGroup = new ShapeGroup();
			for(int i=0; i<cc; i++)
			{
				DrawableNode child = shapes.getChild(i);
				// Each child's parent link is cleared before it is attached to the new group.
				child.setParent(null);
				newGroup.attachChild(child);
			}
			shapes.clearAll();
			shapes.attachChild(newGroup);
		}
	}
	
	public void delete()
	{
		if(owner!=null)
		{
			// The owner field is not cleared here, so getOwner still returns the page afterwards.
			owner.removeItem(this);
		}
	}
	
	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}
	
	public void setOwner(Page owner)
	{
		this.owner = owner;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
}
