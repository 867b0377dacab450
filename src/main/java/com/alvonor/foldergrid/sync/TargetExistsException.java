/*
 * An IOException subtype carrying a message, for when a target already exists.
 */
package com.alvonor.foldergrid.sync;

import java.io.IOException;

public class TargetExistsException extends IOException {

	public TargetExistsException(String msg) {
		super(msg);
	}
}
