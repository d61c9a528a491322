package com.solvalio.viewer.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvalio.viewer.Location;
import com.solvalio.viewer.tile.ViewUtils;

/**
 * The viewer's toolbar: open, search, zoom in and out, previous and next page, and the page
 * number (a tap asks for a page to go to). It runs along the side it is placed on.
 */
public class Toolbar extends LinearLayout {
	private final ImageButton ibOpen, ibShowSearch, ibZoomIn, ibZoomOut, ibPrev, ibNext;
	private final TextView tvPages;

	public Toolbar(Context context, Location location) {
		super(context);
		setOrientation(location == Location.LEFT || location == Location.RIGHT ? VERTICAL : HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		ibOpen = addButton("open");
		ibShowSearch = addButton("search");
		ibZoomIn = addButton("zoomin");
		ibZoomOut = addButton("zoomout");
		ibPrev = addButton("prev");
		tvPages = new TextView(context);
		tvPages.setTextColor(Color.WHITE);
		tvPages.setPadding(ViewUtils.dpToPx(8, context), 0, ViewUtils.dpToPx(8, context), 0);
		addView(tvPages);
		ibNext = addButton("next");
	}

	/** Adds a button with the named icon (its name is also its description). */
	protected ImageButton addButton(String icon) {
		ImageButton b = new ImageButton(getContext());
		b.setImageBitmap(ViewUtils.loadIcon(icon, getContext(), Toolbar.class));
		b.setContentDescription(icon);
		b.setBackgroundColor(Color.TRANSPARENT);
		addView(b, new LayoutParams(ViewUtils.dpToPx(44, getContext()), ViewUtils.dpToPx(44, getContext())));
		return b;
	}

	public ImageButton getIbOpen() {
		return ibOpen;
	}

	public ImageButton getIbShowSearch() {
		return ibShowSearch;
	}

	public ImageButton getIbZoomIn() {
		return ibZoomIn;
	}

	public ImageButton getIbZoomOut() {
		return ibZoomOut;
	}

	public ImageButton getIbPrev() {
		return ibPrev;
	}

	public ImageButton getIbNext() {
		return ibNext;
	}

	public TextView getTvPages() {
		return tvPages;
	}
}
