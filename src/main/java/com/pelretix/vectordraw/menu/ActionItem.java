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
	 * The alternate form of the action (the tools open their style dialogs in fixed mode); does
	 * nothing by default.
	 */
	public void performAlternate() {
	}
	
	/**
	 * perform is skipped while the item is inactive.
	 */
	public void runIfEnabled() {
		if (isActive()) perform();
	}
}
