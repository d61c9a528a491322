/*
 * Acts as the ViewPager's adapter and page listener for the single page mode. When a document
 * opens, the DocumentView builds one scrolled view per page, then the adapter is set and the pager
 * hands those views out as items. The item the pager settles on becomes the current page.
 */
package com.solvalio.viewer.gesture;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.solvalio.viewer.listeners.DocumentListener;

/**
 * The pager's side of HORIZONTAL_SINGLE: gives the ViewPager one scrolled page per item when a
 * document opens, and makes the page it settles on the current one.
 */
public class PagerListener extends PagerAdapter implements DocumentListener, ViewPager.OnPageChangeListener {
	private final PagerController controller;

	public PagerListener(PagerController controller) {
		this.controller = controller;
		controller.getPager().addOnPageChangeListener(this);
	}

	private DocumentView pages() {
		return controller.getDocumentView();
	}

	@Override
	public void documentOpened() {
		pages().loadDocument();
		// Set only after loadDocument, whose clearDoc sets the adapter to null and which builds
		// the views that getCount counts.
		controller.getPager().setAdapter(this);
		controller.getPager().setCurrentItem(pages().getCurrentPageNumber() - 1, false);
	}

	@Override
	public void documentSaved(String path) {
	}

	@Override
	public void zoomChanged(float zoomScale) {
		pages().validate();
	}

	@Override
	public int getCount() {
		return pages().getPageCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages().getScrollView(position);
		// DocumentView keeps and reuses the scrolled view, so it leaves any earlier parent before
		// it is added here.
		if (page.getParent() != null)
			((ViewGroup) page.getParent()).removeView(page);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void onPageSelected(int position) {
		// Position is 0 based; pageShown ignores the page that is already current.
		pages().pageShown(position + 1);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
