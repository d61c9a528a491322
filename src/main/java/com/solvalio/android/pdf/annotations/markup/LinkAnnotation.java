/*
 * Represents a link annotation that draws a border rectangle in the annotation's color and
 * resolves its click target into actions. Border width drives everything: setting it writes a BS
 * dictionary and recomputes the bounds, and the bounds decide what the cached Picture records. The
 * picture is rebuilt when an appearance is recorded or on first request; when it is invisible,
 * nothing is drawn. For the actions, an A dictionary is used first and a Dest entry second.
 */
package com.solvalio.android.pdf.annotations.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Picture;
import android.graphics.RectF;

import com.solvalio.android.graphics.DashedPathEffect;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.annotations.Link;
import com.solvalio.android.pdf.annotations.support.ActionUtil;
import com.solvalio.android.pdf.annotations.support.AnnotationContent;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfProcess.Destinations;
import com.solvalio.android.pdfProcess.PDFPage;
import com.solvalio.android.pdfProcess.PDFPaint;
import com.solvalio.android.pdfProcess.decoding.ContentStreamWriter;
import com.solvalio.android.pdfProcess.decoding.ProcessOptions;
import com.solvalio.android.pdfViewer.actions.Action;
import com.solvalio.android.pdfViewer.actions.GotoPageAction;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.LayerManager;
import com.solvalio.android.pdfViewer.content.PageBounds;
import com.solvalio.android.pdfViewer.content.PageResources;
import com.solvalio.android.drawing.DrawingUtil;
import com.solvalio.android.xml.PdfDict;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A link annotation, drawn as a border rectangle unless it is {@link #isInvisible()}.
 * 
 * 
 */
public class LinkAnnotation extends ActionAnnotation implements Link {

	/** Rectangle the border is drawn on, null when there is no border. */
	private RectF bounds;

	/**
	 * create a new link annotation.
	 * 
	 * @param pageHeight
	 */
	public LinkAnnotation(float pageHeight) {
		// Setting the border width here runs the override below, which computes the initial
		// bounds.
		super(pageHeight);
		setColor(Color.BLACK);
		setBorderWidth(1.0f);
	}
	
	/**
	 * Bounds must be recomputed before recording, because the width may have changed; with no
	 * border, an empty picture is stored so drawing still has a non-null picture.
	 */
	private void rebuildPicture() {
		updateBounds();
		if (bounds != null) {
			drawingPicture = new Picture();
			// The recording size is the rectangle's width and height, so the whole stroke fits.
			Canvas cacheCanvas = drawingPicture.beginRecording((int) rectangle.width(), (int) rectangle.height());			
			if (getBorderPaint() != null) {				
				Paint paint = getBorderPaint();
				paint.setColor(getColor());
				cacheCanvas.drawRect(bounds, paint);
			}
			drawingPicture.endRecording();			
		} else {
			drawingPicture = new Picture();
		}
	}
	
	@Override
	public void setScale(float pageHeight) {	
		super.setScale(pageHeight);		
	}

	@Override
	public void drawContent(Canvas canvas, boolean printMode) {
		if (!isInvisible() && getDrawingPicture() != null) {
			canvas.drawPicture(getDrawingPicture());
		}
	}

	@Override
	protected void recordAppearance(AnnotationContent appearance) {
		// The appearance passed in is not used; the link always draws its own border rectangle.
		rebuildPicture();
	}
	
	@Override
	public void buildAppearanceStream(final ContentStreamWriter content, final ProcessOptions options) {			
		// Inset by half the border width so the stroke stays inside the rectangle; for example,
		// with width 2 and a 100×50 rectangle, the rectangle drawn is at (1,1) and is 98×48.
		content.fillRect(createBorderPaint(),
				getBorderWidth() / 2.0f,
				getBorderWidth() / 2.0f,
				getRectangle().width() - getBorderWidth(),
				getRectangle().height() - getBorderWidth());
	}

	/**
	 * Links have no specific entries to parse.
	 */
	@Override
	protected void parseSpecific(PdfDictionary annot, GraphicsState gs, PageResources resources, Destinations dests,
			float pageHeight) throws PDFException {
	}

	@Override
	protected PdfDict toElement() throws PDFException {
		PdfDict elementLink = new PdfDict("link"); //$NON-NLS-1$
		return elementLink;
	}
	
	protected PDFPaint createBorderPaint() {
		PDFPaint paint = new PDFPaint();
		paint.setStrokeWidth(getBorderWidth());
		paint.setStrokeColor(getColor());
		paint.setStyle(PDFPaint.Style.STROKE);

		// Copies the dash intervals and phase so the written stream matches the on-screen border.
		PathEffect pathEffect = getBorderPaint().getPathEffect();
		if (pathEffect instanceof DashedPathEffect) {
			DashedPathEffect dashPathEffect = (DashedPathEffect) pathEffect;
			paint.setDashStyle(dashPathEffect.getIntervals(), dashPathEffect.getPhase());
		}
		
		paint.setStyle(PDFPaint.Style.STROKE);
		return paint;
	}

	public void updateBounds() {
		// A zero or negative width leaves bounds null, so only an empty picture is recorded.
		bounds = (getBorderWidth() > 0) ? new RectF(getBorderWidth() / 2, getBorderWidth() / 2,
				rectangle.width() - getBorderWidth() / 2, rectangle.height() - getBorderWidth() / 2) : null;
	}

	/**
	 * This function will return a {@link List} of {@link Action} objects that will be executed sequentially for this annotation.
	 * 
	 * @param page
	 *            {@link PDFPage} the action is executed on
	 * @return List object containing the list of the actions to be executed
	 * @throws PDFException
	 */
	@Override
	public List<Action> getActions(PDFPage page) throws PDFException {
		Destinations dests = page.getDocument().getDestinations();
		LayerManager layerManager = page.getDocument().getLayerManager();
		// Both entries are read up front, but Dest is only used when there is no A dictionary.
		PdfObject dest = dictionary.getResolvedExact("Dest"); //$NON-NLS-1$
		PdfDictionary a = (PdfDictionary) dictionary.getResolvedExact("A"); //$NON-NLS-1$

		// When A is present but its action chain is empty, Dest is not consulted, and the method
		// returns null.
		if (a != null) {
			Vector<Action> actionChain = new Vector<Action>();
			ActionUtil.buildActionChain(a, actionChain, dests, layerManager);

			if (actionChain.size() > 0) {
				return new ArrayList<Action>(actionChain);
			}
		} else if (dest != null) {
			// A Dest that does not resolve to a page also gives null.
			PageBounds pageBounds = dests.resolveDest(dest);
			if (pageBounds != null) {
				Vector<Action> actionChain = new Vector<Action>();
				actionChain.add(new GotoPageAction(pageBounds.getPage()));
				return new ArrayList<Action>(actionChain);
			}
		}

		// Special case if no action found
		return null;
	}

	// The picture is built on first use.
	@Override
	public Picture getDrawingPicture() {
		// The picture is built lazily, on first request.
		if (drawingPicture == null) {
			rebuildPicture();
		}
		return drawingPicture;
	}

	@Override
	public String getSubtype() {
		return "Link";
	}

	@Override
	public String getDefaultSubject() {
		return "Link";
	}
	
	@Override
    public void setBorderWidth(float borderWidth) {
        super.setBorderWidth(borderWidth);
        // The dictionary may still be null during construction; in that case only the bounds are
        // updated. A negative width is written as 0.
        if (dictionary != null) {
            dictionary.put("BS", AnnotationUtils.fromPaint(DrawingUtil //$NON-NLS-1$
                    .createStrokePaint((float) Math.max(0.0, borderWidth))));
        }
        updateBounds();
    }
}
