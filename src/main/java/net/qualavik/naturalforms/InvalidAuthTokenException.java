/*
 * Checked exception that carries only a message string.
 */
package net.qualavik.naturalforms;

public class InvalidAuthTokenException extends Exception {

	private static final long serialVersionUID = -6742396555805742538L;

	public InvalidAuthTokenException(String message) {
		super(message);
	}
		
}
