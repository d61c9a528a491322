package com.solvalio.android.pdf;

/** Switches of how annotations and form fields are drawn and created, for the whole library. */
public class PDFRenderHints {
	private static boolean highlightFields = false;
	private static boolean renderDropdown = true;
	private static boolean renderSignatureTag = true;
	private static boolean renderSignatureVerify = true;
	private static String defaultCreator = System.getProperty("user.name", "");

	/** Whether fillable fields are drawn with a highlight (and required ones with a red border). */
	public static boolean isHighlightFields() {
		return highlightFields;
	}

	public static void setHighlightFields(boolean highlight) {
		highlightFields = highlight;
	}

	/** Whether a combo box is drawn with its drop-down arrow. */
	public static boolean isRenderDropdown() {
		return renderDropdown;
	}

	/** Whether an unsigned signature field is drawn with its "sign here" tag. */
	public static boolean isRenderSignatureTag() {
		return renderSignatureTag;
	}

	/** Whether a signed signature field is drawn with the mark of its validation. */
	public static boolean isRenderSignatureVerify() {
		return renderSignatureVerify;
	}

	/** The author (/T) given to new annotations. */
	public static String getDefautlCreator() {
		return defaultCreator;
	}
}
