/*
 * Turns raw touches on page views, annotation components and layout containers into document
 * actions: annotation selection, widget form scripts, drawing-tool strokes, pinch zoom, double-tap
 * zoom, horizontal swipes and context menus. onTouch sends each event to actionDown,
 * actionPointerDown, actionMove or actionUp by action type, then passes root-layout events to the
 * scroll view, and finally feeds the GestureDetector. The detector's tap and long-press callbacks
 * then act on m_LastTouchedView, which actionDown sets. m_Mode goes from NORMAL to ZOOM in
 * startZoom and to IGNORE in finishZoom. It returns to NORMAL on the next press on a page view or
 * layout container. Widget scripts run off the UI thread on AsyncTask's serial executor.
 */
package com.solvalio.viewer.gesture;

import android.app.Dialog;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Annotation;
import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.TextAnnotation;
import com.solvalio.android.pdf.annotations.markup.WidgetAnnotation;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.notes.actions.DocumentHost;
import com.solvalio.notes.dialogs.PageContextMenuDialog;
import com.solvalio.notes.views.annotcomps.AnnotComponentHideable;
import com.solvalio.notes.views.annotcomps.AnnotComponentMovable;
import com.solvalio.notes.views.annotcomps.widgets.WidgetComponent;
import com.solvalio.notes.views.annotcomps.drawingtools.AnnotDrawingTool;
import com.solvalio.notes.views.annotcomps.drawingtools.InkDrawingTool;
import com.solvalio.viewer.QPDFViewerView;
import com.solvalio.viewer.listeners.OnGestureListenerExt;
import com.solvalio.viewer.tile.TouchPoints;
import com.solvalio.viewer.tile.ViewUtils;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.annotcomps.AnnotComponent;
import com.solvalio.viewer.views.annotcomps.LinkComponent;
import com.solvalio.viewer.views.scroll.PageScrollView;

import java.util.List;
import java.util.Vector;

public class GestureHandler implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, View.OnTouchListener {
	protected DocumentController m_Handler;
	View mView;
	/**
	 * The target chosen by actionDown that later single-tap, double-tap and long-press callbacks
	 * act on: a drawing tool, an annotation component, a page view, a layout container or null.
	 */
	protected View m_LastTouchedView = null;
	protected GestureDetector m_GestureScanner;
	/**
	 * When true, onSingleTapConfirmed skips toggling the toolbar; actionDown, onSingleTapConfirmed
	 * and selectAnnot set it.
	 */
	protected boolean m_DontShowHideToolbar = false;
	/**
	 * Set by actionDown when a press lands on a different annotation than the selected one; the
	 * first following move clears the selection, and actionUp resets the flag so a plain tap keeps
	 * the selection.
	 */
	private boolean selectionChanged = false;
	
	public GestureHandler(DocumentController handler) {
		m_Handler = handler;
		m_GestureScanner = new GestureDetector(this);
		// Without this registration the detector would never call onDoubleTap, onDoubleTapEvent or
		// onSingleTapConfirmed.
		m_GestureScanner.setOnDoubleTapListener(this);
	}

	/**
	 * Runs a widget's mouse-up and mouse-exit scripts on a background thread, then runs its
	 * actions on the UI thread in onPostExecute. Annotations that are not widgets get neither
	 * scripts nor actions here.
	 */
	private void prepareAnnotAsync(final ActionAnnotation annot){
		AsyncTask<Object, Integer, Object> at = new AsyncTask<Object, Integer, Object>() {
			protected Object doInBackground(Object... params) {
				WidgetAnnotation annotB = (WidgetAnnotation) annot;
				annotB.runMouseUpScripts(false, false);
				annotB.runMouseExitScripts(false, false);
				return null;
			}

			protected void onPostExecute(Object result) {
				handleAnnotActions(annot);
			}
		};

		if (annot instanceof WidgetAnnotation) {
			try {
				at.execute();
			} catch (Exception e) {
			}
		}

	}
	
	/**
	 * Queues the enter, down and focus scripts as one task on the serial executor, so they run in
	 * that order and before any blur task queued later.
	 */
	private void startAnnotThread(final WidgetAnnotation annot){
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable(){

			@Override
			public void run() {

				annot.runMouseEnterScripts(false, false);
				annot.runMouseDownScripts(false, false);
				annot.runFocusScripts();
				
			}
			
		});
	}
	
	
	/**
	 * Runs exactly one action list, by precedence: the annotation's own actions for its page, else
	 * its mouse-up trigger actions, else its mouse-down trigger actions. If none exist, nothing
	 * happens.
	 */
	private void handleAnnotActions(ActionAnnotation annot){
		try {
			List<Action> actions = annot.getActions(annot.getPage());

			if (actions != null){
				m_Handler.getViewer().handleActions(actions);
			} else if (annot.getTriggerActions() != null && annot.getTriggerActions().getMouseUpActions() != null){
				m_Handler.getViewer().handleActions(annot.getTriggerActions().getMouseUpActions());
			} else if (annot.getTriggerActions() != null && annot.getTriggerActions().getMouseDownActions() != null){
				m_Handler.getViewer().handleActions(annot.getTriggerActions().getMouseDownActions());
			}
		} catch (PDFException e) {
			ViewUtils.showError(m_Handler.getActivity(), e);
		}
	}
	
	protected void actionDown(View view, MotionEvent e) {
		// Captured before m_LastTouchedView is overwritten so the previous widget can be blurred
		// at the end.
		WidgetAnnotation lastWidget = null;
		if (m_LastTouchedView instanceof WidgetComponent) {
				lastWidget = ((WidgetComponent) m_LastTouchedView).getWidget();
		}
		
		mView = view;
		
		// A tool whose page view is set has already started, so the press continues the stroke; an
		// ink tool touched on another page or on a non-page view is stopped instead.
		if (drawingTool != null && drawingTool.getPageView() != null) {
			if (view instanceof PDFPageView) {
				// An ink tool keeps drawing only on its own page; touching another page stops it
				if (drawingTool instanceof InkDrawingTool) {
					if (((InkDrawingTool) drawingTool).getPageView() == view) {
						drawingTool.pressed(e);
						m_LastTouchedView = drawingTool;
					} else {
						((InkDrawingTool) drawingTool).stopTool();
					}
				} else {
					drawingTool.pressed(e);
					m_LastTouchedView = drawingTool;
				}
			} else {
				if (drawingTool instanceof InkDrawingTool) {
					((InkDrawingTool) drawingTool).stopTool();
				}
			}
		} else if (drawingTool != null && view instanceof PDFPageView) {
			m_Handler.getViewer().clearAnnotationSelection();
			drawingTool.startDrawing(new PointF(e.getX(), e.getY()), ((PDFPageView) view));
			m_Handler.getDocumentView().getCurrScrollWrapper().addView(drawingTool);
			m_DontShowHideToolbar = true;
			m_LastTouchedView = null;
		} else if (view instanceof FrameLayout || view instanceof LinearLayout || view instanceof RelativeLayout) { // Filter out any UI elements that do not directly modify the document
			m_LastTouchedView = view;
			m_Mode = NORMAL;
		} else if (view instanceof PDFPageView) {
			m_DontShowHideToolbar = false;
			m_Mode = NORMAL;
			m_LastTouchedView = null;
			
			// The selected component is hit-tested before the annotations beneath it, so pressing
			// inside it reaches the component and not the page.
			AnnotComponent annotComp = annotCompAtLocation((PDFPageView)view, e.getX(), e.getY());
			if (annotComp != null){

				m_LastTouchedView = annotComp;
				if (m_LastTouchedView instanceof WidgetComponent){
					startAnnotThread(((WidgetComponent) m_LastTouchedView).getWidget());
				}
			}
			
			if (m_LastTouchedView == null) {
				m_LastTouchedView = view;

				Annotation annot = annotAtLocation(((PDFPageView) m_LastTouchedView).getPage(), e.getX(), e.getY());
				if (annot == null){
					// The result of clearing the selection decides whether the coming single tap
					// skips the toolbar toggle.
					m_DontShowHideToolbar = m_Handler.getViewer().clearAnnotationSelection();
				} else {
					Vector selections = m_Handler.getViewer().getSelectedAnnotation();
					if (selections.size() > 0 && ((AnnotComponent) selections.get(0)).getAnnot() != annot){
						selectionChanged = true; // Postpone processing it until the next actionMove
					}
					if (annot instanceof WidgetAnnotation) {
						startAnnotThread((WidgetAnnotation)annot);
					}
				}
			}
			
			// A movable component receives the press for dragging; otherwise only the start x is
			// stored, and actionUp decides whether a swipe happened.
			if (m_LastTouchedView instanceof AnnotComponentMovable) {
				((AnnotComponentMovable) m_LastTouchedView).pressed(e);
			} else {
				// Track a possible horizontal swipe
				swiping = true;
				swipeStartX = e.getX();
			}			
		} else if (view instanceof WidgetComponent) {
			startAnnotThread(((WidgetComponent) view).getWidget());
		}
		
		// Blur the previously touched widget when something else was touched
		if (lastWidget != null && !(m_LastTouchedView instanceof WidgetComponent && ((WidgetComponent) m_LastTouchedView).getWidget() == lastWidget)) {
			final WidgetAnnotation blurWidget = lastWidget;
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable(){
				@Override
				public void run() {
					blurWidget.runBlurScripts();
				}
			});
		}
	}

	/**
	 * Handles a move by precedence: an active drawing tool drags, else the first selected
	 * component drags if movable, else a pinch rescales. Returns false only when nothing took the
	 * move; onTouch does not use the result.
	 */
	protected boolean actionMove(View view, MotionEvent e) {
		if (selectionChanged){
			m_Handler.getViewer().clearAnnotationSelection();
			selectionChanged = false;
		}
		
		if (drawingTool != null && drawingTool.getPageView() != null) {
			drawingTool.dragged(e);
		} else if (m_Handler.getNotesManager().getSelectedComponents().size() > 0) {
			AnnotComponent ac = (AnnotComponent) m_Handler.getNotesManager().getSelectedComponents().get(0);
			if (ac instanceof AnnotComponentMovable) {
				((AnnotComponentMovable) ac).dragged(e);
			}
		} else if (m_Mode == ZOOM) {
			moveZoom(e);
		} else {
			return false;
		}
		return true;
	}

	protected void actionPointerDown(View view, MotionEvent e) {
		// A second finger starts a pinch only when no drawing tool is set and the touch is on a
		// page view, LinearLayout or FrameLayout.
		if (drawingTool == null && (view instanceof PDFPageView || view instanceof LinearLayout || view instanceof FrameLayout)) {
			startZoom(view, e);
		}
	}

	/**
	 * Also runs for ACTION_POINTER_UP, so lifting either finger of a pinch ends the zoom.
	 */
	protected void actionUp(View view, MotionEvent e) {
		selectionChanged = false;
		if (drawingTool != null && drawingTool.getPageView() != null) {
			drawingTool.released(e);
		}

		if (m_LastTouchedView instanceof AnnotComponentMovable) {
			((AnnotComponentMovable) m_LastTouchedView).released(e);
		}

		if (m_Mode == ZOOM) {
			finishZoom();
		}

		if (swiping) {
			float swipeDistance = swipeStartX - e.getX();
			// The horizontal travel must exceed MIN_DISTANCE. For example, a start at x 500 and
			// release at 350 gives 150, a right-to-left swipe; a start at 200 and release at 260
			// gives -60, which is ignored.
			if (Math.abs(swipeDistance) > MIN_DISTANCE) {
				if (swipeDistance < 0) {
					m_Handler.getViewer().onLeftToRightSwipe();
				}
				if (swipeDistance > 0) {
					m_Handler.getViewer().onRightToLeftSwipe();
				}
			}
		}

		swiping = false;
		
		if (view instanceof PDFPageView) {

			// Releasing over an annotation runs its mouse-up scripts and then its actions, through
			// prepareAnnotAsync.
			Annotation annot = annotAtLocation(((PDFPageView) view).getPage(), e.getX(), e.getY());

			if (annot != null)
				prepareAnnotAsync((ActionAnnotation) annot);
		}
	}

	/**
	 * Scales view coordinates by the inverse zoom before the page converts them into page space.
	 * With an inverse zoom of 0.5, a touch at (400, 300) becomes (200, 150). If no annotation
	 * intersects, text annotations are tested in screen space against the raw touch, and the first
	 * match in list order is returned. A PDFException shows an error and returns whatever was
	 * found before it.
	 */
	protected Annotation annotAtLocation(PDFPage p, float x, float y) {
		float invScale = m_Handler.getInverseZoom();
		PointF coord = new PointF(invScale * x, invScale * y);
		PointF pagePt = p.convPoint(coord.x, coord.y);
		Annotation foundAnnot = null;
		try {
			foundAnnot = p.intersectsAnnot(pagePt.x, pagePt.y);
			if (foundAnnot == null) {
				// check for textAnnot and validate it
				for (Annotation annot : p.getAnnotations()) {
					if (annot instanceof TextAnnotation) {
						RectF drawArea = new RectF(annot.getRectangle());
						ViewUtils.toScreenRect(drawArea, p, m_Handler.getViewer(), 5);
						if (drawArea.contains(x, y)) {
							return (ActionAnnotation) annot;
						}
					}
				}
			}
		} catch (PDFException e) {
			ViewUtils.showError(m_Handler.getActivity(), e);
		}
		return foundAnnot;
	}
	
	/**
	 * Only the first selected component is tested, and only when it lies on the touched page view.
	 * Coordinates are cut to whole pixels before the containment test; otherwise the result is
	 * null.
	 */
	protected AnnotComponent annotCompAtLocation(PDFPageView pageView, float x, float y) {
		if (m_Handler.getNotesManager().getSelectedComponents().size() > 0) {
			AnnotComponent ac = (AnnotComponent) m_Handler.getNotesManager().getSelectedComponents().get(0);
			if (ac.getPageView() == pageView) {
				
				RectF drawArea = ac.getViewRect();
				
				if (drawArea.contains((int)x, (int)y)) {
					return ac;
				}
			}
		}
		
		return null;
		
	}

	/**
	 * A drawing tool or an annotation component takes the double tap. On a page view or
	 * LinearLayout, the point is moved into the scroll view's visible area before zoomToggle: a
	 * tap at x 50 on a view with left 20 and scrollX 10 gives x 60.
	 */
	public boolean onDoubleTap(MotionEvent e) {
		if (gestureListener != null) {
			gestureListener.onDoubleTap(e);
		}

		if (drawingTool != null) {
			drawingTool.doubleTap(e);
			return true;
		} else if (m_LastTouchedView instanceof AnnotComponent) {
			((AnnotComponent) m_LastTouchedView).doubleTap(e);
		} else if ((m_LastTouchedView instanceof LinearLayout) || (m_LastTouchedView instanceof PDFPageView)) {
			PageScrollView ps = m_Handler.getDocumentView().getCurrScrollView();
			float x = e.getX() + m_LastTouchedView.getLeft() - ps.getScrollX();
			float y = e.getY() + m_LastTouchedView.getTop() - ps.getScrollY();
			zoom(new PointF(x, y));
		}
		return true;
	}

	public boolean onDoubleTapEvent(MotionEvent e) {
		if (gestureListener != null) {
			gestureListener.onDoubleTapEvent(e);
		}
		return true;
	}

	public boolean onDown(MotionEvent e) {
		if (gestureListener != null) {
			gestureListener.onDown(e);
		}
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (gestureListener != null) {
			gestureListener.onFling(e1, e2, velocityX, velocityY);
		}
		return true;
	}

	/**
	 * Does nothing more while a drawing tool is set. A hideable component gets its context dialog.
	 * On a page, an annotation under the finger is selected and then tapped (widgets, links) or
	 * pressed (others). Empty page space opens the page context menu, with Paste disabled when
	 * nothing can be pasted.
	 */
	public void onLongPress(MotionEvent e) {
		if (gestureListener != null) {
			gestureListener.onLongPress(e);
		}

		if (drawingTool != null) {
			return;
		}

		if (m_LastTouchedView instanceof AnnotComponentHideable) {
			Dialog dlg = ((DocumentHost) m_Handler.getViewer()).initAnnotContextDialog((AnnotComponent) m_LastTouchedView);

			if (dlg != null) {
				dlg.show();
			}

		} else if (m_LastTouchedView instanceof PDFPageView) {
			Annotation annot = annotAtLocation(((PDFPageView) m_LastTouchedView).getPage(), e.getX(), e.getY());
			if (annot != null) {
				m_LastTouchedView = m_Handler.getViewer().selectAnnotation((ActionAnnotation) annot, ((PDFPageView) m_LastTouchedView).getPage().getPageIndex());
				if (m_LastTouchedView instanceof WidgetComponent|| m_LastTouchedView instanceof LinkComponent) {
					((AnnotComponent)m_LastTouchedView).singleTap(e);
				} else if (m_LastTouchedView instanceof AnnotComponent) {
					((AnnotComponent)m_LastTouchedView).pressed(e);
				}
			} else if (m_Handler.getViewer() instanceof DocumentHost){
				PageContextMenuDialog pcmd =  (PageContextMenuDialog)((DocumentHost) m_Handler.getViewer()).initPageContextDialog((PDFPageView)m_LastTouchedView, new PointF(e.getX(), e.getY()));
				if (pcmd != null && !m_Handler.hasPasteableAnnotation())
					pcmd.getTvPaste().setEnabled(false);
				if (pcmd != null)
					pcmd.show();
			}
		}
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (gestureListener != null) {
			gestureListener.onScroll(e1, e2, distanceX, distanceY);
		}
		return true;
	}

	public void onShowPress(MotionEvent e) {
		if (gestureListener != null) {
			gestureListener.onShowPress(e);
		}
	}

	/**
	 * The toolbar toggles only if neither actionDown nor this method set m_DontShowHideToolbar; a
	 * tap on a component or a selected annotation sets it.
	 */
	public boolean onSingleTapConfirmed(MotionEvent e) {
		if (gestureListener != null) {
			gestureListener.onSingleTapConfirmed(e);
		}

		if (m_LastTouchedView instanceof AnnotComponent) {
			((AnnotComponent) m_LastTouchedView).singleTap(e);
			m_DontShowHideToolbar = true;
		} else if (m_LastTouchedView instanceof PDFPageView) {
			Annotation annot = annotAtLocation(((PDFPageView) m_LastTouchedView).getPage(), e.getX(), e.getY());

			if (annot != null) {
				selectAnnot(annot, e);
			}
		}

		if (!m_DontShowHideToolbar) {
			showHide();
		}
		
		return true;
	}

	public boolean onSingleTapUp(MotionEvent e) {
		if (gestureListener != null) {
			gestureListener.onSingleTapUp(e);
		}
		return true;
	}

	public boolean onTouch(View v, MotionEvent event) {
		// While inactive, every event is consumed and ignored.
		if (!active) {
			return true;
		}
		// Masking drops the pointer-index bits, so the second finger's down and up match the
		// POINTER cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			actionDown(v, event);
			m_IsTwoFingerTap = event.getPointerCount() > 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			actionPointerDown(v, event);
			m_IsTwoFingerTap = event.getPointerCount() > 1;
			break;
		case MotionEvent.ACTION_MOVE:
			actionMove(v, event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			actionUp(v, event);
			break;
		}

		// Root-layout events go to the scroll view only in NORMAL mode, so scrolling does not
		// fight an active or just-finished pinch.
		if (v == m_Handler.getRootLayout()) {
			if (m_Mode == NORMAL) {
				PageScrollView ps = m_Handler.getDocumentView().getCurrScrollView();
				if (ps != null) {
					ps.handleOnTouchEvent(event);
				}
			}
		}

		return m_GestureScanner.onTouchEvent(event);
	}

	/**
	 * Requires m_LastTouchedView to be a page view, since it is cast to read the page index.
	 * Widgets get a single tap on their new component, and other annotations run their actions at
	 * once.
	 */
	protected void selectAnnot(Annotation annot, MotionEvent e) {
		// annotation selected
		QPDFViewerView viewer = m_Handler.getViewer();
		m_LastTouchedView = viewer.selectAnnotation((ActionAnnotation) annot, ((PDFPageView) m_LastTouchedView).getPage().getPageIndex());

		if (m_LastTouchedView != null) {
			if (!(annot instanceof WidgetAnnotation)) {
				handleAnnotActions((ActionAnnotation) annot);
			} else {
				((AnnotComponent)m_LastTouchedView).singleTap(e);
			}
		}

		m_DontShowHideToolbar = true;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * The tool stays unstarted until the next press on a page view, which calls startDrawing.
	 */
	public void setDrawingTool(AnnotDrawingTool addt) {
		drawingTool = addt;
	}

	public AnnotDrawingTool getCurrentDrawingTool() {
		return drawingTool;
	}

	/**
	 * An ink tool is stopped before it is dropped so its drawing ends cleanly.
	 */
	public void clearDrawingTool() {
		if (drawingTool instanceof InkDrawingTool) {
			((InkDrawingTool) drawingTool).stopTool();
		}
		drawingTool = null;
	}

	public void setOnGestureListener(OnGestureListenerExt gl) {
		gestureListener = gl;
	}

	protected void showHide() {
		m_Handler.getViewer().showHideToolbar();
	}

	private OnGestureListenerExt gestureListener;
	private AnnotDrawingTool drawingTool = null;

	protected int m_Mode = NORMAL; // 0 == mode normal, 1 == mode zoom, 2==  ignore event
	protected boolean m_IsTwoFingerTap; // touched by two fingers in one event

	protected float m_StartDistance; // start distance finger to finger
	protected PointF m_MidP = new PointF(); // start mid point between fingers
	protected PointF m_ScreenP = new PointF(); // screen midpoint fingers
	protected View m_ZoomView = null; // view whose scrollview zooms
	protected final static int NORMAL = 0;
	protected final static int ZOOM = 1;
	protected final static int IGNORE = 2;

	/**
	 * Minimum horizontal travel, in event coordinates, that counts as a swipe; the test is
	 * strictly greater.
	 */
	static final int MIN_DISTANCE = 100;
	private float swipeStartX = 0.0f;
	private boolean swiping = false;
	
	private boolean active = true;

	/**
	 * Pinches with fingers 10 or fewer apart are ignored and m_Mode stays unchanged. m_MidP is
	 * kept in m_ZoomView coordinates and m_ScreenP in the visible area of the scroll view. The
	 * preview scale is reset to 1.
	 */
	protected void startZoom(View view, MotionEvent e) {
		m_Handler.getViewer().clearAnnotationSelection();
		TouchPoints tp = TouchPoints.fromEvent(e);
		m_StartDistance = distance(tp);
		if (m_StartDistance > 10) {
			m_Mode = ZOOM;
			float x1 = tp.getX(1);
			float x2 = tp.getX(0);
			float y1 = tp.getY(1);
			float y2 = tp.getY(0);
			// below the fit scale, zoom around the horizontal center of the view
			m_ZoomView = view;
			PageScrollView ps = m_Handler.getDocumentView().getCurrScrollView();
			if (m_Handler.getZoomScale() < m_Handler.getFitScale()) {
				x1 = x2 = m_Handler.getDocumentView().getCurrScrollWrapper().getWidth() / 2;
				// For a pinch on the root layout, y is moved into content coordinates. The zoom
				// view becomes the first page whose bottom lies below pointer 0, and y is made
				// relative to that page; if no page matches, the touched view stays the zoom view.
				if (m_LastTouchedView == m_Handler.getRootLayout()) {
					y2 = y2 + ps.getScrollY();
					y1 = y1 + ps.getScrollY();
					// find selected pdfpageview
					for (int i = 0; i < m_Handler.getDocumentView().getPageCount(); i++) {
						PDFPageView pv = m_Handler.getDocumentView().getPageView(i);
						if (pv.getBottom() > y2) {
							m_ZoomView = pv;
							break;
						}
					}
					y2 = y2 - m_ZoomView.getTop();
					y1 = y1 - m_ZoomView.getTop();
				}
			}
			m_MidP.x = (x1 + x2) / 2;
			m_MidP.y = (y1 + y2) / 2;
			m_StartDistance = distance(tp);
			m_ScreenP.x = m_MidP.x + m_ZoomView.getLeft() - ps.getScrollX();
			m_ScreenP.y = m_MidP.y + m_ZoomView.getTop() - ps.getScrollY();
			// screen midpoint
			ps.startZooming(m_ScreenP.x, m_ScreenP.y);
			ps.setZoomingScale(1);
		}
	}

	/**
	 * The preview scale is the current finger distance over the starting distance: 200 at the
	 * start and 300 now gives 1.5. Distances of 10 or less leave the preview unchanged.
	 */
	protected void moveZoom(MotionEvent e) {
		TouchPoints tp = TouchPoints.fromEvent(e);
		float distance = distance(tp);
		if (distance > 10) {
			float scale = distance / m_StartDistance;
			zoomTo(scale);
		}
	}

	protected float distance(TouchPoints tp) {
		float dx = tp.getX(0) - tp.getX(1);
		float dy = tp.getY(0) - tp.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Sets IGNORE so the remaining moves of this gesture neither scroll nor zoom until the next
	 * press resets the mode. Clamping recomputes os so the scroll matches the applied scale. With
	 * zoom 1.0, preview 3.0 and maximum 2.0, ns and os both become 2.0. When os is 1, no relayout
	 * or scroll happens.
	 */
	protected void finishZoom() {
		m_Mode = IGNORE;
		m_Handler.getDocumentView().getCurrScrollView().stopZooming();
		// calc new CURRENT_SCALE
		float os = m_Handler.getDocumentView().getCurrScrollView().getZoomingScale();
		float ns = m_Handler.getZoomScale() * os;
		if (ns < m_Handler.getDocumentView().getMinimumScale()) {// limits scale
			ns = m_Handler.getDocumentView().getMinimumScale();
			os = ns / m_Handler.getZoomScale();
		}
		if (ns > m_Handler.getDocumentView().getMaximumScale()) {
			ns = m_Handler.getDocumentView().getMaximumScale();
			os = ns / m_Handler.getZoomScale();
		}
		if (os != 1) {
			int x;
			int y;
			m_Handler.zoomTo2(ns, null);
			m_Handler.getDocumentView().validate();
			// Scrolls so the scaled midpoint stays under the fingers. Outside horizontal single
			// mode, the zoom view's position, read after validate(), is added and the wrapper's
			// position subtracted.
			if (m_Handler.getViewMode() == QPDFViewerView.VIEW_MODE.HORIZONTAL_SINGLE) {
				x = Math.round(os * m_MidP.x - m_ScreenP.x);
				y = Math.round(os * m_MidP.y - m_ScreenP.y);
			} else {
				x = Math.round(-m_Handler.getDocumentView().getCurrScrollWrapper().getLeft() + m_ZoomView.getLeft() + os * m_MidP.x - m_ScreenP.x);
				y = Math.round(-m_Handler.getDocumentView().getCurrScrollWrapper().getTop() + m_ZoomView.getTop() + os * m_MidP.y - m_ScreenP.y);
			}
			m_Handler.getDocumentView().getCurrScrollView().scrollTo(x, y);
		}
		m_ZoomView = null;
	}

	protected void zoom(PointF zoomPoint) {
		m_Handler.zoomToggle(zoomPoint);
	}

	protected void zoomTo(float scale) {
		m_Handler.getDocumentView().getCurrScrollView().setZoomingScale(scale);
	}
	
	public View getLastTouchedView(){
		return m_LastTouchedView;
	}

	/**
	 * Returns true for every event while a drawing tool is set. For move events, it also returns
	 * true while a movable component is selected or a pinch is active or just finished (mode ZOOM
	 * or IGNORE).
	 */
	public boolean dontIntercept(MotionEvent event, View view) {
		if (drawingTool != null) {
			return true;
		}
		
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			if (m_Handler.getNotesManager().getSelectedComponents().size() > 0) {
				AnnotComponent ac = (AnnotComponent) m_Handler.getNotesManager().getSelectedComponents().get(0);
				if (ac instanceof AnnotComponentMovable) {
					return true;
				}
			}
			
			if (m_Mode == ZOOM || m_Mode == IGNORE ) {
				return true;
			}
			
		}
		
		return false;
		
	}

	public boolean isActive() {
		return active;
	}

}
