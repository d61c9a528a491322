package com.solvalio.android.pdf;

/**
 * Supplies the passwords to try on an encrypted document, in order.
 */
public interface IPassword {
	String[] getPasswords();
}
