/*
 * Checked exception built from a message alone or from a message wrapping an IOException cause.
 */
package com.alvonor.foldergrid.sync;

import java.io.IOException;

public class ConfigurationException extends Exception {
	
	public ConfigurationException(final String message) {
		super(message);
	}
	
	public ConfigurationException(final String message, final IOException ie) {
		super(message, ie);
	}
}
