package com.google.android.maps;

import java.util.ArrayList;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for Google Maps v1's com.google.android.maps.ItemizedOverlay: an overlay of items a
 * subclass supplies through size() and createItem(i), read again by populate().
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final ArrayList<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
	}

	/** Sets the drawable's bounds so that the middle of its bottom edge is at (0, 0). */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		d.setBounds(-w / 2, -d.getIntrinsicHeight(), w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}
}
