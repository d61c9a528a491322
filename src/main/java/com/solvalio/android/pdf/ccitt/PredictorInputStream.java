/*
 * Undoes the row predictors named in a decode-parameter dictionary and returns one decoded row per
 * fill. The constructor reads Predictor, Columns, Colors and BitsPerComponent, checks them and
 * sizes the rows. decodeRow takes the PNG path, where each row carries its own filter byte, for
 * predictor 10 and up, and the TIFF path otherwise. currentRow and priorRow swap each row. Their
 * leading bytesPerPixel bytes are never written, so the first pixel sees zero as its left
 * neighbours and the first row sees zero above it.
 */
package com.solvalio.android.pdf.ccitt;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.support.GeometryUtils;

import java.io.IOException;
import java.io.InputStream;

public class PredictorInputStream extends AbstractBufferedStream
{
	private int predictor;
	private int colors;
	private int bitsPerComponent;
	private int samplesPerRow;
	private int bytesPerPixel;
	private int rowBytes;
	private byte[] currentRow;
	private byte[] priorRow;

	public PredictorInputStream(InputStream in, PdfDictionary decodeParams) throws PDFException
	{
		super(in);

		predictor = 1;
		colors = 1;
		bitsPerComponent = 8;
		int columns = 1;

		if (decodeParams.getResolved("Predictor") != null)
		{
			predictor = GeometryUtils.toInt(decodeParams.getResolved("Predictor"));
		}
		if (decodeParams.getResolved("Columns") != null)
		{
			columns = GeometryUtils.toInt(decodeParams.getResolved("Columns"));
		}
		if (decodeParams.getResolved("Colors") != null)
		{
			colors = GeometryUtils.toInt(decodeParams.getResolved("Colors"));
		}
		if (decodeParams.getResolved("BitsPerComponent") != null)
		{
			bitsPerComponent = GeometryUtils.toInt(decodeParams.getResolved("BitsPerComponent"));
		}

		if (columns < 1 || colors < 1 || bitsPerComponent < 1 || bitsPerComponent > 16)
		{
			throw new IllegalArgumentException("Invalid predictor parameters");
		}
		// Products are formed in long so oversized parameters are rejected rather than wrapping.
		// For example, 5 columns of 3 colours at 8 bits give bytesPerPixel 3 and rowBytes 15.
		long samples = (long) columns * colors;
		if (samples > Integer.MAX_VALUE)
		{
			throw new IllegalArgumentException("Invalid predictor parameters");
		}
		long pixelBytes = ((long) bitsPerComponent * colors + 7) >> 3;
		long lineBytes = ((long) bitsPerComponent * samples + 7) >> 3;
		if (lineBytes + pixelBytes > Integer.MAX_VALUE)
		{
			throw new IllegalArgumentException("Invalid predictor parameters");
		}

		samplesPerRow = (int) samples;
		bytesPerPixel = (int) pixelBytes;
		rowBytes = (int) lineBytes;
		currentRow = new byte[rowBytes + bytesPerPixel];
		priorRow = new byte[rowBytes + bytesPerPixel];
		// The inherited buffer shrinks or grows to exactly one decoded row.
		buffer = new byte[rowBytes];

	}

	private void unfilterPaeth()
	{
		for (int j = bytesPerPixel; j < rowBytes + bytesPerPixel; j++)
		{
			int left = currentRow[j - bytesPerPixel] & 0xff;
			int up = priorRow[j] & 0xff;
			int upLeft = priorRow[j - bytesPerPixel] & 0xff;
			// Paeth predicts left + up - upLeft and adds whichever neighbour is nearest to it,
			// with ties going to left, then up. For example, left 10, up 20 and upLeft 15 predict
			// 15 and pick upLeft.
			int paeth = left + up - upLeft;
			int pLeft = Math.abs(paeth - left);
			int pUp = Math.abs(paeth - up);
			int pUpLeft = Math.abs(paeth - upLeft);
			if (pLeft <= pUp && pLeft <= pUpLeft)
			{
				currentRow[j] = (byte) (left + currentRow[j]);
			}
			else if (pUp <= pUpLeft)
			{
				currentRow[j] = (byte) (up + currentRow[j]);
			}
			else
			{
				currentRow[j] = (byte) (upLeft + currentRow[j]);
			}
		}

	}

	private boolean readRow() throws IOException {
		byte[] temp = priorRow;
		priorRow = currentRow;
		currentRow = temp;

		// A read shorter than rowBytes ends decoding, and the partial row is not returned.
		int bytes = source.read(currentRow, bytesPerPixel, rowBytes);
		if (bytes < rowBytes) {
			return false;
		}

		return true;
	}

	private void unfilterSub()
	{
		for (int j = bytesPerPixel; j < rowBytes + bytesPerPixel; j++)
		{
			currentRow[j] = (byte) ((currentRow[j - bytesPerPixel] & 0xff) + currentRow[j]);
		}
	}

	private void unfilterAverage()
	{
		for (int j = bytesPerPixel; j < rowBytes + bytesPerPixel; j++)
		{
			currentRow[j] = (byte) ((((currentRow[j - bytesPerPixel] & 0xff) + (priorRow[j] & 0xff)) >> 1) + currentRow[j]);
		}
	}

	private boolean readPngRow() throws IOException {
		int filterByte = source.read();
		if (!readRow()) {
			return false;
		}

		// PNG filter types 1-4 (Sub, Up, Average, Paeth), offset by 10
		switch (filterByte + 10)
		{
		case 11:
		{
			unfilterSub();
			break;
		}
		case 12:
		{
			unfilterUp();
			break;
		}
		case 13:
		{
			unfilterAverage();
			break;
		}
		case 14:
		{
			unfilterPaeth();
			break;
		}
		// Filter type 0 and any unknown value leave the row as read.
		default:
		{
			break;
		}
		}
		return true;
	}

	private boolean readTiffRow() throws IOException {
		if (!readRow()) {
			return false;
		}

		if (predictor == 2) {
			int j;
			if (bitsPerComponent == 1) {
				/* Left over bits: */
				long deltain = currentRow[bytesPerPixel - 1];
				// Each bit is XORed with the bit colors samples earlier; going left to right means
				// that earlier bit is already decoded.
				for (j = colors; j < samplesPerRow; j++) {
					int prevBit = (currentRow[bytesPerPixel + ((j - colors) >> 3)] >> (7 - ((j - colors) & 7))) & 1;
					currentRow[bytesPerPixel + (j >> 3)] ^= prevBit << (7 - (j & 7));
				}
			} else if (bitsPerComponent == 8) {
				for (j = bytesPerPixel; j < rowBytes + bytesPerPixel; j++) {
					// At 8 bits bytesPerPixel equals colors, so the first pixel adds the zero
					// leading bytes; byte addition wraps modulo 256.
					currentRow[j] += currentRow[j - colors];
				}
			} else {
				/*
				 * Even if each dwPixel component isn't 8 bits long, each one should still be aligned on
				 * a byte boundary.
				 */
				int[] lookback = new int[5]; /*
				 * Up to four colors, one for each previous
				 * byte
				 */
				/* deltain and buffer are bit registers. */
				long deltain;
				long buffer;
				int bufferBits, deltainBits;

				deltain = buffer = 0L;
				deltainBits = 0; /* Also buffer bit count */

				/* Enumerate pixels */
				long mask = (1 << bitsPerComponent) - 1;

				int out = bytesPerPixel;
				int in = bytesPerPixel;
				bufferBits = 0;
				// Samples are pulled a byte at a time into deltain, decoded, and packed back into
				// currentRow through buffer; out never passes in, so writing in place never
				// overwrites unread input.
				for (j = 0; j < samplesPerRow; j++) {
					/* Read the components */
					if (deltainBits < bitsPerComponent) {
						deltain = (deltain << 8) | (currentRow[in] & 0xff);
						deltainBits += 8;
						in++;
					}

					lookback[4] = lookback[3];
					lookback[3] = lookback[2];
					lookback[2] = lookback[1];
					lookback[1] = lookback[0];
					// After the shift, lookback[k] holds the sample k positions back, so
					// lookback[colors] is the same component of the previous pixel; the sum is
					// masked to bitsPerComponent bits.
					lookback[0] = ((int) ((deltain >> (deltainBits - bitsPerComponent)) + lookback[colors]) & (
							int) mask);

					/* Move components into the pixel buffer */
					buffer = (buffer << bitsPerComponent) | (long) (lookback[0]);
					deltainBits -= bitsPerComponent;
					bufferBits += bitsPerComponent;

					/* Flush pixel buffer */
					while (bufferBits >= 8) {
						currentRow[out] = (byte) (buffer >> (bufferBits - 8));
						out++;
						bufferBits -= 8;
					}
				}

				/* left over pixels go at the end */
				if (bufferBits > 0) {
					// Leftover bits are left-aligned in the last byte.
					currentRow[out] = (byte) (buffer << (8 - bufferBits));
				}
			}

		}

		return true;

	}

	private void unfilterUp() {
		for (int j = bytesPerPixel; j < rowBytes + bytesPerPixel; j++) {
			currentRow[j] = (byte) ((priorRow[j] & 0xff) + currentRow[j]);
		}

	}

	private boolean decodeRow() throws IOException
	{
		if (predictor >= 10)
		{
			return readPngRow();
		}
		else
		{
			// TIFF style predictors; only predictor 2 changes the row
			return readTiffRow();
		}
	}

	@Override
	protected int fill(byte[] block) throws IOException
	{

		if (decodeRow()) {
			System.arraycopy(currentRow, bytesPerPixel, block, 0, rowBytes);
			return rowBytes;
		}

		// Zero tells the base-class read methods that the stream has ended.
		return 0;
	}

	public void close() throws IOException
	{
		source.close();
	}
}
