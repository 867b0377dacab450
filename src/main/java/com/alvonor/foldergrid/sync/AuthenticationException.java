/*
 * Checked exception that carries a text message and no cause.
 */
package com.alvonor.foldergrid.sync;

public class AuthenticationException extends Exception {
                    
	public AuthenticationException(final String message) {
		super(message);
	}
}
