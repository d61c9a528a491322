package com.solvalio.android.pdf;

/**
 * The user access permissions of a document (the /P entry of its /Encrypt dictionary, bits as in
 * PDF 1.7 table 22), and whether the owner password was given.
 */
public class PDFPermissions {
	public static final int PRINT = 1 << 2;
	public static final int MODIFY = 1 << 3;
	public static final int COPY = 1 << 4;
	public static final int ANNOTATE = 1 << 5;
	public static final int FILL_FORMS = 1 << 8;

	protected final int flags;
	protected final boolean owner;

	/** Everything allowed. */
	public PDFPermissions() {
		this(-1, true);
	}

	public PDFPermissions(int flags, boolean ownerPasswordEntered) {
		this.flags = flags;
		this.owner = ownerPasswordEntered;
	}

	public int getPermFlag() {
		return flags;
	}

	public boolean ownerPasswordEntered() {
		return owner;
	}

	public boolean isFillFormFieldsAllowed() {
		return owner || (flags & (FILL_FORMS | ANNOTATE)) != 0;
	}
}
