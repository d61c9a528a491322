package com.solvalio.android.pdf.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.objects.PdfArray;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdfViewer.colorspace.ColorSpace;
import com.solvalio.android.pdfViewer.content.AppearanceDrawable;
import com.solvalio.android.pdfViewer.content.GraphicsState;
import com.solvalio.android.pdfViewer.content.PageResources;

/**
 * A soft mask of a graphics state (SMask of an ExtGState, PDF 1.7, 11.6.5.2): a transparency
 * group whose luminosity (or alpha) gives the opacity of what is drawn while the mask is set.
 * apply() masks a layer holding that drawing.
 */
public class Drawable2 {
	private final AppearanceDrawable group;
	private final boolean luminosity;
	private int backdrop = Color.BLACK;

	public Drawable2(PdfDictionary mask, GraphicsState context, PageResources resources) throws PDFException {
		PdfObject s = mask.getResolved("S");
		luminosity = s == null || !s.isName("Alpha");
		group = context.getFormFactory().create((PDFStream) mask.getResolved("G"), context, resources, null);
		PdfArray bc = (PdfArray) mask.getResolved("BC");
		PdfDictionary g = (PdfDictionary) ((PDFStream) mask.getResolved("G")).getResolved("Group");
		if (luminosity && bc != null && g != null && g.getResolved("CS") != null) {
			ColorSpace cs = context.getColorSpaceFactory().create(g.getResolved("CS"), resources, context);
			float[] c = new float[bc.size()];
			for (int i = 0; i < c.length; i++)
				c[i] = (float) bc.resolveElement(i).doubleValue();
			backdrop = cs.toColor(c);
		}
	}

	/**
	 * Masks what the layer canvas holds: the group is drawn with the canvas's current
	 * transformation over the backdrop, and each pixel keeps the opacity of the group there.
	 */
	public void apply(Canvas layer, Matrix pageMatrix) throws PDFException {
		int w = layer.getWidth(), h = layer.getHeight();
		Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas mc = new Canvas(mask);
		if (luminosity)
			mc.drawColor(backdrop);
		mc.setMatrix(layer.getMatrix());
		group.draw(mc, pageMatrix);
		int[] px = new int[w * h];
		mask.getPixels(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++) {
			int p = px[i];
			int a = luminosity ? (int) (0.3f * Color.red(p) + 0.59f * Color.green(p) + 0.11f * Color.blue(p) + 0.5f)
					: p >>> 24;
			px[i] = a << 24;
		}
		mask.setPixels(px, 0, w, 0, 0, w, h);
		Paint in = new Paint();
		in.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		layer.save();
		layer.setMatrix(new Matrix());
		layer.drawBitmap(mask, 0, 0, in);
		layer.restore();
		mask.recycle();
	}
}
