package com.solvalio.notes.views.annotcomps.drawingtools;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PointF;

import com.solvalio.android.pdf.annotations.markup.ActionAnnotation;
import com.solvalio.android.pdf.annotations.markup.MarkupAnnotation;
import com.solvalio.android.pdf.text.PdfTextSelection;
import com.solvalio.notes.settings.HighlightAnnotSettings;
import com.solvalio.notes.settings.StrikethroughAnnotSettings;
import com.solvalio.notes.settings.UnderlineAnnotSettings;
import com.solvalio.viewer.tile.ViewUtils;

import java.util.Vector;

/**
 * Marks text: the drag selects the page's text from where it starts to where it ends, and the
 * selection is highlighted, underlined or struck out (subtype Highlight, Underline, StrikeOut).
 * A drag over no text adds nothing.
 */
public class MarkupDrawingTool extends AnnotDrawingTool {
	private final String subtype;

	public MarkupDrawingTool(Activity activity, String subtype) {
		super(activity);
		this.subtype = subtype;
	}

	@Override
	protected ActionAnnotation create() {
		Vector<PointF[]> quads;
		try {
			PdfTextSelection text = pageView.getPage().getTextSelection();
			text.selectAt(new PointF(start.x / zoom(), start.y / zoom()));
			text.extendSelection(new PointF(current.x / zoom(), current.y / zoom()));
			quads = text.getQuadrilaterals();
		} catch (Exception e) {
			ViewUtils.showError(activity, e);
			quads = new Vector<PointF[]>();
		}
		if (quads.isEmpty()) {
			done(null);
			return null;
		}
		// each quadrilateral (lower left, lower right, upper left, upper right as shown) as
		// upper left, upper right, lower left, lower right of the annotations' space
		float[] points = new float[quads.size() * 8];
		int[] order = { 2, 3, 0, 1 };
		for (int i = 0; i < quads.size(); i++)
			for (int k = 0; k < 4; k++) {
				PointF p = pageView.getPage().convPoint(quads.get(i)[order[k]].x, quads.get(i)[order[k]].y);
				points[i * 8 + 2 * k] = p.x;
				points[i * 8 + 2 * k + 1] = p.y;
			}
		MarkupAnnotation mark = new MarkupAnnotation(pageHeight(), null);
		mark.setQuadrilaterals(subtype, points);
		int color = subtype.equals("Highlight") ? HighlightAnnotSettings.COLOR : subtype.equals("Underline") ? UnderlineAnnotSettings.COLOR : StrikethroughAnnotSettings.COLOR;
		int alpha = subtype.equals("Highlight") ? HighlightAnnotSettings.ALPHA : subtype.equals("Underline") ? UnderlineAnnotSettings.ALPHA : StrikethroughAnnotSettings.ALPHA;
		mark.setColor(Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color)));
		mark.setAlpha(alpha);
		return mark;
	}
}
