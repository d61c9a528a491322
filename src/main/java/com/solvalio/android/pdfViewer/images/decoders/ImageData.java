/*
 * Base for image sample sources: it holds the image stream, size, bit depth and component count,
 * and paints the rows inside a canvas clip through an ImageRenderer. Subclasses supply only
 * unpackRow. paintRows runs the loop that skips to the first visible row, reads each packed row in
 * full, unpacks it and passes it with the renderer's color map to paintRow. Every read advances
 * the shared input stream, so a later read starts where the previous one stopped.
 */
package com.solvalio.android.pdfViewer.images.decoders;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.solvalio.android.logging.ErrorLogger;
import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PDFStream;
import com.solvalio.android.pdf.support.GeometryUtils;
import com.solvalio.android.pdfViewer.colorspace.RowModel;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class ImageData {
    protected DataInputStream input;
    protected int width;
    protected int height;
    protected int bitsPerComponent;
    protected int components;
    /**
     * Count of rows already returned by readRow in ImageDecoder subclasses; paintRows does not
     * change it.
     */
    protected int rowsRead = 0;

	public ImageData(PDFStream stream, int components) throws PDFException {
		this.input = new DataInputStream(stream.getInputStream());
		this.width = GeometryUtils.toInt(stream.getResolved("Width"));
		this.height = GeometryUtils.toInt(stream.getResolved("Height"));
		this.bitsPerComponent = GeometryUtils.toInt(stream.getResolved("BitsPerComponent"));
		this.components = components;
		// Non-positive sizes are refused before any buffer is sized from them.
		if (width <= 0 || height <= 0) {
			throw new PDFException("Invalid image size: " + width + " x " + height); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Checks bits per row in long arithmetic. For example, width 100000000 with 3 components
		// at 8 bits is 2.4e9, above Integer.MAX_VALUE, and is refused. Math.max keeps a zero count
		// or depth from hiding a huge width.
		if ((long) width * Math.max(components, 1) * Math.max(bitsPerComponent, 1) > Integer.MAX_VALUE) {
			throw new PDFException("Invalid image width: " + width); //$NON-NLS-1$
		}
	}

	/**
	 * Takes the values as given, without the size checks of the stream constructor.
	 */
	public ImageData(DataInputStream stream, int width, int height, int bitsPerComponent, int components) {
		this.input = stream;
		this.width = width;
		this.height = height;
		this.bitsPerComponent = bitsPerComponent;
		this.components = components;
	}


	/**
	 * Single-component images get an ImageDecoder reader, which also offers readRow. Any other
	 * count goes to the interleaved BitDepthDecoder unpackers.
	 */
	public static ImageData selectDecoder(PDFStream stream, int componentCount) throws PDFException {
		if (componentCount == 1) {
			return ImageDecoder.createReader(stream);
		} else {
			return BitDepthDecoder.selectDecoder(stream, componentCount);
		}
	}

	/**
	 * Must fill rows[comp][col] for at least columns startPos to endPos-1 from one packed row.
	 */
	protected abstract void unpackRow(byte[] buf, int[][] rows, int startPos, int endPos);

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getBitsPerComponent() {
		return bitsPerComponent;
	}

	protected Rect clipRect(Canvas canvas) {
		// work out which pixels are on the current clip area, and
		// set the start and end points based on this..if the area
		// is outside the pixmap area, it will be clipped...
		Rect clipRect = canvas.getClipBounds();
		// pad the clip rect by one pixel on each side
		clipRect.top--;
		// Each side is padded by one pixel and clamped to 0..height and 0..width. For example,
		// clip top 0 and bottom 10 on an 8-row image become 0 and 8.
		clipRect.top = clipRect.top < 0 ? 0 : clipRect.top;
		clipRect.bottom++;
		clipRect.bottom = clipRect.bottom > height ? height : clipRect.bottom;
		clipRect.left--;
		clipRect.left = clipRect.left < 0 ? 0 : clipRect.left;
		clipRect.right++;
		clipRect.right = clipRect.right > width ? width : clipRect.right;
		return clipRect;
	}

	public final void paintRows(ImageRenderer imageRenderer, Canvas canvas, Paint paint) {
		try {
			// Packed rows end on a whole byte. For example, width 5, 3 components at 4 bits is 60
			// bits, so (60+7)/8 = 8 bytes.
			byte[] rowByte = new byte[(int) (((long) width * components * bitsPerComponent + 7) / 8)];
			
			int[][] rows = new int[components][];
			for (int comp = 0; comp < components; comp++) {
				rows[comp] = new int[width];
			}
			
			Rect clipRect = clipRect(canvas);

			// skip to first row on current clip
			if (clipRect.top > 0) {
				// skip may return 0 before the end of the stream. A single read then tells a stall
				// from end of stream, and end of stream stops the loop.
				long toSkip = (long) clipRect.top * rowByte.length;
				while (toSkip > 0) {
					long skipped = input.skip(toSkip);
					if (skipped <= 0) {
						if (input.read() < 0) {
							break;
						}
						skipped = 1;
					}
					toSkip -= skipped;
				}
			}
			
			RowModel colorMap = imageRenderer.getColorMap();
			
			for (int y = clipRect.top; y < clipRect.bottom; y++) {
				// A short stream makes readFully throw EOFException, which the catch below
				// handles, so rows before the gap stay painted.
				input.readFully(rowByte);
				unpackRow(rowByte, rows, clipRect.left, clipRect.right);
				imageRenderer.paintRow(y, rows, canvas, paint, colorMap);
			}
		} catch (IOException e) {
			// IO failures are logged and not rethrown, so callers cannot tell a partial paint from
			// a complete one.
			ErrorLogger.logError(e);
		}
	}
}
