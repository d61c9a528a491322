package com.solvalio.android.pdf.encryption;

import com.solvalio.android.pdf.PDFPermissions;

/** Permissions of a revision 2 (40-bit) handler, which has no separate form-filling bit. */
public class LegacyPermissions extends PDFPermissions {
	public LegacyPermissions(int flags, boolean ownerPasswordEntered) {
		super(flags, ownerPasswordEntered);
	}

	@Override
	public boolean isFillFormFieldsAllowed() {
		return owner || (flags & ANNOTATE) != 0;
	}
}
