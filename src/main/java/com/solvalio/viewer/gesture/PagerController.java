/*
 * Shows document pages in a ViewPager subclass added to the viewer, with both backgrounds coloured
 * by notes mode, and registers a pager listener with the document controller. The constructor must
 * create the listener before adding it to the controller's listeners. The inner pager declines to
 * intercept while a drawing tool is set, during zoom, or when a touch hits the selected annotation
 * or moves while one is selected, so those touches reach the page content.
 */
package com.solvalio.viewer.gesture;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;

import java.util.Vector;

public class PagerController extends ViewBase {

	class InterceptPager extends ViewPager{

		public InterceptPager(Context context) {
			super(context);		
		}
		/**
		 * When any of the above conditions holds, it returns false so child views get the event.
		 * Otherwise ViewPager decides, and an exception there yields false.
		 */
		public boolean onInterceptTouchEvent (MotionEvent ev){

			boolean intercept=false;
			if (documentController.getDocument2() != null) {

				Vector<AnnotComponent> selections = documentController.viewer.getSelectedAnnotation();

				if (selections.size() > 0) {
					intercept = selections.get(0).getScreenLocation().contains((int) ev.getX(), (int) ev.getY()) || (ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_MOVE;
				}

				if (documentController.isZooming())
					intercept = true;

				if (documentController.getCurrentDrawingTool() != null)
					intercept = true;
			}

			if (!intercept)
				try{
					return super.onInterceptTouchEvent(ev);
				}catch(Exception e){
					return false;
				}
			else
				return false;
		}

	}

	private ViewPager pager;

	public PagerController(DocumentController docController, QPDFViewerView.VIEW_MODE viewMode) {
		super(docController, viewMode);
		
		setupPager();
		createPagerListener();

		documentController.documentListeners.add(pagerListener);
	}

	@Override
	protected void createPagerListener() {
		pagerListener = new PagerListener(this);
	}

	@Override
	protected void setupPager() {
		int bkColor = (documentController.isNotesMode()) ? notesBackground : defaultBackground;
		pager = new InterceptPager(documentController.viewer.getContext());
		pager.setBackgroundColor(bkColor);
		pager.setAlwaysDrawnWithCacheEnabled(false);
		pager.setAnimationCacheEnabled(false);

		pager.setPageMargin(ViewUtils.dpToPx(3, documentController.viewer.getContext()));
		documentController.viewer.setBackgroundColor(bkColor);

		documentController.viewer.addView(pager);
	}
	
	@Override
	public void updateBackground() {
		int bkColor = (documentController.isNotesMode()) ? notesBackground : defaultBackground;
		pager.setBackgroundColor(bkColor);
		documentController.viewer.setBackgroundColor(bkColor);
	}
	
	public ViewPager getPager() {
		return pager;
	}
	
}
