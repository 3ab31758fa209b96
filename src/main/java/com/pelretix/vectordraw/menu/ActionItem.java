package com.pelretix.vectordraw.menu;

/**
 * Base class for action menu items
 */
public abstract class ActionItem extends MenuItem {
	
	public ActionItem(int id, CharSequence caption) {
		super(id, caption);
	}

	@Override
	public ItemKind getKind() {
		return ItemKind.Action;
	}

	public abstract void perform();
	
	/**
	 * perform is skipped while the item is inactive.
	 */
	public void runIfEnabled() {
		if (isActive()) perform();
	}
}
