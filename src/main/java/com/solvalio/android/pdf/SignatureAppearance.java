package com.solvalio.android.pdf;

import android.graphics.Bitmap;

import com.solvalio.android.pdfProcess.ImageParam;
import com.solvalio.android.pdfProcess.PDFPath;

/**
 * How a signature looks in its field (pdfProcess.signature.SignatureInfo draws it): an image or a
 * hand-drawn path, a left text block (the signer's name when no text is given) and a right block
 * ("Digitally signed by", the certificate's name parts, the date) when no text is given.
 */
public class SignatureAppearance {
	public enum Position {
		LEFT, CENTER, RIGHT
	}

	private String textLeft, textRight;
	private Bitmap image;
	private Position imagePosition = Position.CENTER;
	private int imageCompression = ImageParam.COMPRESSION_FLATE;
	private float imageTransparency = 1;
	private PDFPath customGesture;
	private Position customGesturePosition = Position.CENTER;
	private boolean visibleName = true, visibleMisc = true, visibleDigitallySigned = true, visibleDate = true;
	private boolean visibleCommonName = true, visibleOrgUnit, visibleOrgName = true, visibleLocal, visibleState, visibleCountry, visibleEmail;

	public String getTextLeft() {
		return textLeft;
	}

	public String getTextRight() {
		return textRight;
	}

	/** The image drawn in the field; it is recycled once drawn. */
	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image, Position position, float transparency) {
		this.image = image;
		imagePosition = position;
		imageTransparency = transparency;
	}

	public Position getImagePosition() {
		return imagePosition;
	}

	public int getImageCompression() {
		return imageCompression;
	}

	public float getImageTransparency() {
		return imageTransparency;
	}

	public PDFPath getCustomGesturePDF() {
		return customGesture;
	}

	public Position getCustomGesturePosition() {
		return customGesturePosition;
	}

	public boolean isVisibleName() {
		return visibleName;
	}

	public boolean isVisibleMisc() {
		return visibleMisc;
	}

	public boolean isVisibleDigitallySigned() {
		return visibleDigitallySigned;
	}

	public boolean isVisibleDate() {
		return visibleDate;
	}

	public boolean isVisibleCommonName() {
		return visibleCommonName;
	}

	public boolean isVisibleOrgUnit() {
		return visibleOrgUnit;
	}

	public boolean isVisibleOrgName() {
		return visibleOrgName;
	}

	public boolean isVisibleLocal() {
		return visibleLocal;
	}

	public boolean isVisibleState() {
		return visibleState;
	}

	public boolean isVisibleCountry() {
		return visibleCountry;
	}

	public boolean isVisibleEmail() {
		return visibleEmail;
	}
}
