/*
 * Stand-in for Google Maps v1 (com.google.android.maps): an overlay of items that its subclass
 * hands out through size and createItem. The stand-in map draws nothing and can't hit-test, so
 * a tap on an item is the map calling onTap(index).
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public abstract class ItemizedOverlay extends Overlay {

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	/** Sets the drawable's bounds so that its bottom centre sits on the item's point. */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		drawable.setBounds(-width / 2, -height, width - width / 2, 0);
		return drawable;
	}

	protected abstract OverlayItem createItem(int i);

	public abstract int size();

	/** Called after the items change; the stand-in draws nothing, so it has nothing to read. */
	protected final void populate() {
	}

	protected boolean onTap(int index) {
		return false;
	}
}
