package com.solvalio.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvalio.viewer.QPDFViewerView.VIEW_MODE;
import com.solvalio.viewer.gesture.DocumentController;
import com.solvalio.viewer.gesture.DocumentView;
import com.solvalio.viewer.tile.Tile;
import com.solvalio.viewer.views.PDFPageView;
import com.solvalio.viewer.views.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The viewer's jobs on a document of three pages of 300 x 400 points, through its own views as a
 * person uses them: pages drawn in tiles, scrolling, paging in each view mode, zooming, going to a
 * page, a link followed; text searched with its hits highlighted. Drawing is checked by the tiles
 * asked for and rendered and the tile bitmaps and highlight paths drawn on a canvas.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewerJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A canvas that counts the tile bitmaps and the paths (search hits) drawn on it. */
	static class RecordingCanvas extends Canvas {
		int tiles, paths;

		RecordingCanvas() {
			super(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
			tiles++;
		}

		@Override
		public void drawPath(Path path, Paint paint) {
			paths++;
		}
	}

	private QPDFViewerView open(VIEW_MODE mode) throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final QPDFViewerView view = ViewerPdfs.show(activity, new QPDFViewerView(activity, mode));
		ViewerPdfs.watch(view.getDocumentController().getPageRenderer());
		view.getDocumentController().openDocumentFromPath(ViewerPdfs.threePages(tmp.getRoot()).getPath());
		ViewerPdfs.settle(() -> view.getDocument() != null);
		return view;
	}

	/** Draws the page view until its tiles in sight are rendered; returns the canvas of the last drawing. */
	private static RecordingCanvas draw(final PDFPageView page) {
		page.draw(new RecordingCanvas());
		ViewerPdfs.settle(() -> {
			for (Tile t : page.getTiles())
				if (t.getBitmapIndex() < 0)
					return false;
			return true;
		});
		RecordingCanvas canvas = new RecordingCanvas();
		page.draw(canvas);
		return canvas;
	}

	private static String pageLabel(DocumentController c) {
		return c.getToolbar2().getTvPages().getText().toString();
	}

	@Test
	public void viewsInTilesScrollsZoomsGoesToAPageAndFollowsALink() throws Exception {
		QPDFViewerView view = open(VIEW_MODE.VERTICAL_CONTINUOUS);
		DocumentController c = view.getDocumentController();
		DocumentView pages = c.getDocumentView();
		Toolbar toolbar = c.getToolbar2().getToolbar();
		// the widest page fits the width: 300 points in 320 pixels
		assertEquals(320 / 300f, c.getZoomScale(), 1e-4);
		assertEquals(320, pages.getPageBounds(pages.getPageView(0)).width());

		// page 1 is drawn in one tile (320 x 427 pixels); pages 2 and 3 are not in sight and not asked for
		PDFPageView first = pages.getPageView(0);
		assertEquals(1, draw(first).tiles);
		for (Object o : c.getPageRenderer().getRequests())
			assertTrue(o == null || ((Tile) o).getPage().getPageIndex() == 0);

		// a finger drags the pages up: they scroll, and page 2 becomes the current one
		ViewerPdfs.drag(view, 160, 340, 160, 20);
		assertTrue(pages.getCurrScrollView().getScrollY() > 200);
		assertEquals("2 / 3", pageLabel(c));

		// next and previous page, then a number past the end typed into the page number dialog: the last page
		toolbar.getIbNext().performClick();
		assertEquals(3, c.getCurrentPageNumber());
		assertEquals(pages.getPageBounds(pages.getPageView(2)).top - pages.getCurrScrollView().getScrollY(), 8);
		toolbar.getIbPrev().performClick();
		toolbar.getIbPrev().performClick();
		assertEquals("1 / 3", pageLabel(c));
		toolbar.getTvPages().performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((ShadowAlertDialog) org.robolectric.Shadows.shadowOf(dialog)).getView()).setText("99");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ViewerPdfs.settle(() -> true);
		assertEquals(3, c.getCurrentPageNumber());

		// zoom in: pages grow by half, and the tiles in sight are asked for at the new zoom
		toolbar.getIbZoomIn().performClick();
		assertEquals(1.6f, c.getZoomScale(), 1e-4);
		assertEquals(480, pages.getPageBounds(pages.getPageView(2)).width());
		PDFPageView third = pages.getPageView(2);
		RecordingCanvas canvas = draw(third);
		List<Tile> tiles = third.getTiles();
		assertFalse(tiles.isEmpty());
		assertEquals(tiles.size(), canvas.tiles);
		for (Tile t : tiles)
			assertEquals(1.6f, t.scale, 1e-4);
		// a double tap zooms back to the width; two fingers moved apart to twice their distance zoom in twice as much
		ViewerPdfs.doubleTap(view, 100, 100);
		assertEquals(c.getFitScale(), c.getZoomScale(), 1e-4);
		ViewerPdfs.pinch(view, 160, 200, 60, 120);
		assertEquals(2 * c.getFitScale(), c.getZoomScale(), 0.05);
		c.zoomTo2(c.getFitScale(), null);

		// a tap on page 1's link goes to page 3
		c.goToPage2(1);
		float zoom = c.getZoomScale();
		ViewerPdfs.tap(view, 100 * zoom, 8 + 80 * zoom);
		ViewerPdfs.settle(() -> true);
		assertEquals(3, c.getCurrentPageNumber());
	}

	@Test
	public void pagesToPageInEachViewMode() throws Exception {
		// one column: a swipe to the left over a page that fits the width shows the next one
		QPDFViewerView column = open(VIEW_MODE.VERTICAL_CONTINUOUS);
		ViewerPdfs.drag(column, 250, 200, 50, 200);
		assertEquals(2, column.getDocumentController().getCurrentPageNumber());

		// one row: next page scrolls to page 2, and dragging to the left on to page 3
		QPDFViewerView row = open(VIEW_MODE.HORIZONTAL_CONTINUOUS);
		DocumentView pages = row.getDocumentController().getDocumentView();
		row.getDocumentController().getToolbar2().getToolbar().getIbNext().performClick();
		assertEquals(2, row.getDocumentController().getCurrentPageNumber());
		assertEquals(pages.getPageBounds(pages.getPageView(1)).left - 8, pages.getCurrScrollView().getScrollX());
		ViewerPdfs.drag(row, 300, 200, 20, 200);
		assertEquals("3 / 3", pageLabel(row.getDocumentController()));

		// one page at a time: the pager shows page 2 after next page
		QPDFViewerView single = open(VIEW_MODE.HORIZONTAL_SINGLE);
		single.getDocumentController().getToolbar2().getToolbar().getIbNext().performClick();
		ViewerPdfs.settle(() -> true);
		ViewPager pager = null;
		for (int i = 0; i < single.getChildCount(); i++)
			if (single.getChildAt(i) instanceof ViewPager)
				pager = (ViewPager) single.getChildAt(i);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(2, single.getDocumentController().getCurrentPageNumber());
		assertTrue(single.getDocumentController().getDocumentView().getCurrScrollView().getParent() == pager);
	}

	@Test
	public void searchesTextWithItsHitsHighlighted() throws Exception {
		QPDFViewerView view = open(VIEW_MODE.VERTICAL_CONTINUOUS);
		final DocumentController c = view.getDocumentController();
		final DocumentView pages = c.getDocumentView();
		c.getToolbar2().getToolbar().getIbShowSearch().performClick();
		LinearLayout bar = c.getToolbar2().getSearchToolbar();
		assertEquals(View.VISIBLE, bar.getVisibility());
		EditText field = (EditText) bar.getChildAt(0);

		// a word that is not there: the viewer says so
		field.setText("zebra");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ViewerPdfs.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals("No matches found.", org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// "hello" is on pages 1 and 2: the first hit is shown selected (filled and outlined)
		field.setText("hello");
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ViewerPdfs.settle(() -> pages.getPageView(1).getTextSearchResults().size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, pages.getPageView(0).getTextSearchResults().size());
		assertEquals(0, pages.getPageView(2).getTextSearchResults().size());
		assertEquals(2, draw(pages.getPageView(0)).paths);
		assertEquals(1, draw(pages.getPageView(1)).paths);

		// next: the hit of page 2 is selected and shown; previous: back to page 1
		bar.getChildAt(2).performClick();
		ViewerPdfs.settle(() -> true);
		assertEquals(2, c.getCurrentPageNumber());
		assertEquals(1, draw(pages.getPageView(0)).paths);
		assertEquals(2, draw(pages.getPageView(1)).paths);
		bar.getChildAt(1).performClick();
		ViewerPdfs.settle(() -> true);
		assertEquals(1, c.getCurrentPageNumber());
	}
}
