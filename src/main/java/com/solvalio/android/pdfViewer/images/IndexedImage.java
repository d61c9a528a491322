/*
 * Draws a palette image row by row. Each sample is optionally remapped through Decode, clamped to
 * the colour table, and replaced by that table entry. If there is a mask, its writer fills in
 * alpha before the row is drawn. Any failure paints the placeholder instead.
 */
package com.solvalio.android.pdfViewer.images;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdfViewer.colorspace.IndexedColorSpace;
import com.solvalio.android.pdfViewer.colorspace.RowModel;
import com.solvalio.android.pdfViewer.images.decoders.ImageData;
import com.solvalio.android.pdfViewer.images.decoders.ImageRenderer;

/**
 * An image of indexes into a colour table (PDF 1.7, 8.6.6.3). Its samples are used as they are
 * (a Decode array maps them linearly to other indexes), not scaled to 8 bits like colours.
 */
public class IndexedImage extends StreamImage {
	private final int[] lookup;
	private final int bitsPerComponent;

	public IndexedImage(PDFStream image, IndexedColorSpace colorSpace, SoftMask mask) throws PDFException {
		super(image, colorSpace, mask);
		lookup = colorSpace.getLookup();
		bitsPerComponent = com.solvalio.android.pdf.support.GeometryUtils.toInt(image.getResolved("BitsPerComponent"));
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		try {
			ImageData data = createSource();
			final double[] decode = getDecode();
			// The largest sample value; for example, 4 bits per component gives 15.
			final int max = (1 << bitsPerComponent) - 1;
			final PixelWriter alpha = getMask() != null ? getMask().createMaskWriter(getWidth(), getHeight()) : null;
			// One buffer, as wide as the source, is reused for every row.
			final int[] pixels = new int[data.getWidth()];
			data.paintRows(new ImageRenderer() {
				@Override
				public void paintRow(int row, int[][] samples, Canvas c, Paint p, RowModel model) {
					for (int x = 0; x < pixels.length; x++) {
						int i = samples[0][x];
						if (decode != null)
							i = (int) Math.round(decode[0] + i * (decode[1] - decode[0]) / max);
						// An index below 0 takes the first table entry, and one past the end takes
						// the last.
						pixels[x] = lookup[i < 0 ? 0 : i >= lookup.length ? lookup.length - 1 : i];
					}
					if (alpha != null)
						alpha.writeRow(row, samples, pixels);
					// Alpha is honoured only when a mask wrote it; otherwise the table colours are
					// drawn without their alpha.
					c.drawBitmap(pixels, 0, pixels.length, 0, row, pixels.length, 1, alpha != null, p);
				}

				@Override
				public RowModel getColorMap() {
					return null;
				}
			}, canvas, paint);
		} catch (Throwable t) {
			// Rows already drawn before the failure stay on the canvas under the placeholder.
			drawPlaceholder(canvas);
		}
	}
}
