/*
 * A message-less IOException subtype that callers can catch apart from other I/O failures.
 */
package com.alvonor.foldergrid.sync;

import java.io.IOException;

public class TooManyRequestsException extends IOException {
}
